/*
 * Full-screen dialog that downloads an APK update, installs it, and shows the download progress
 * and the install result. setUrl stores the download address. setActivity supplies the Activity
 * whose UI thread receives every progress, result and retry update, so both must be set before a
 * download starts. A download begins from setTextVersionInfo when a URL is present, from
 * setForceUpgrade("auto"), or from the bottom_onclick handler. DownloadUpdateZip works on a worker
 * thread and on success passes the file to Api.installApk; the JSON result it returns sets the
 * title and arms mForceExit.
 */
package com.ralroza.lyricmusic.ui.dialog.update;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralroza.lyricmusic.ConstData;
import com.ralroza.lyricmusic.R;
import com.ralroza.lyricmusic.Utils;
import com.ralroza.lyricmusic.common.DevModel;
import com.ralroza.lyricmusic.constant.Constants;
import com.ralroza.lyricmusic.service.device.BluetoothConnectManager;
import com.ralroza.lyricmusic.service.network.HttpDownloader;
import com.ralroza.sdk.Api;

import org.json.JSONObject;

import timber.log.Timber;

public class DialogAppUpdate2  <onDismiss> extends Dialog {
    private static final String TAG = "DialogAppUpdate";
    /**
     * Notified from dismiss after the window has closed; when null, the dismissal is only logged.
     */
    private OnCallBack mOnCallBack = null;
    /**
     * Download address, read again at the start of each attempt including retries. When null or
     * empty, neither setTextVersionInfo nor the OK handler starts a download.
     */
    private String mUrl = null;
    /**
     * Set when a download is being prepared and cleared by the worker thread after it posts its
     * result; it is only read for logging in onTouchEvent.
     */
    private boolean mNowWait = false;
    /**
     * Starts true in this class, so every failed download schedules another attempt 10 seconds
     * later.
     */
    private boolean mIsAuto = true;
    /**
     * Becomes true once any install callback has run, whether or not its JSON parsed; after that,
     * OK dismisses instead of starting a download.
     */
    private boolean mForceExit = false;
    /**
     * Set when setForceUpgrade has hidden the cancel button, so the OK handler leaves the cancel
     * button and the divider as they are.
     */
    private boolean mHiddenExitButton = false;
    private Context mContext = null;
    /**
     * Every background callback uses this for runOnUiThread. It must be set before a download
     * starts, or those callbacks hit a NullPointerException.
     */
    private Activity mActivity = null;

    /**
     * Listener told after the dialog has been dismissed, through any path that calls dismiss.
     */
    public interface OnCallBack
    {
        public void ExitDialogBack();
    }

    public void setOnCallBack(final OnCallBack _call)
    {
        mOnCallBack = _call;
    }

    public void setActivity (Activity _activity)
    {
        mActivity = _activity;
    }

    /**
     * Closes the window first and then tells the listener, so the listener always sees a dialog
     * that is already gone.
     */
    @Override
    public void dismiss()
    {
        super.dismiss();

        Timber.v("dismiss");

        if (mOnCallBack != null)
        {
            Timber.v("mOnCallBack not null");
            mOnCallBack.ExitDialogBack();
        }
        else
        {
            Timber.v("mOnCallBack is null");
        }
    }

    /**
     * Left empty so the default back handling never closes this dialog; the only back-key exit is
     * the vendor check in onKeyDown.
     */
    @Override
    public void onBackPressed()
    {
    }

    /**
     * On the Huaxv vendor, a back key-down dismisses the dialog. The event is passed on to the
     * base class in every case.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if( ConstData.isHuaxv() )
        {
            if (keyCode == KeyEvent.KEYCODE_BACK)
            {
                dismiss();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        Timber.i("123456 onTouchEvent mNowWait = " + mNowWait);

        return super.onTouchEvent(event);
    }

    /**
     * 設定テキスト
     * @param _text 設定する文字列
     */
    public void setTextMessage(String _text)
    {
        TextView text = findViewById(R.id.dialog_message_text);
        // Null-checked, so a layout without this view makes the call do nothing.
        if (text != null)
        {
            text.setText(_text);
        }
    }

    /**
     * 現在のバージョンを表示し、URLがあればダウンロードを開始する
     * @param _text 未使用
     */
    public void setTextVersionInfo(String _text)
    {
        TextView text = findViewById(R.id.upgrading_dialog_message_version_info);
        if (text != null)
        {
            text.setText("当前版本: " + Constants.getHX_APP_VERSION_NAME());
        }
        // Same non-empty URL test as the OK handler but without its vendor condition, so calling
        // this after setUrl is enough to start the download.
        if (mUrl != null && mUrl.length() > 0)
        {
            TextView texterr = findViewById(R.id.upgrading_dialog_title);
            texterr.setText(R.string.message_Escalating);

            mNowWait = true;

            // This path uses upgrading_seek_bar, which is the bar that mOnCallBackHttp updates.
            SeekBar seek = findViewById(R.id.upgrading_seek_bar);
            seek.setVisibility(View.VISIBLE);
            seek.setProgress(0);

            DownloadUpdateZip();
        }
    }

    /**
     * _text must be non-null. "true" hides only the cancel path. "auto" also hides OK and starts
     * downloading at once. Any other value changes nothing.
     */
    public void setForceUpgrade(String _text)
    {
        if(_text.equals("true"))
        {
            findViewById(R.id.dialog_exit_cancell).setVisibility(View.GONE);
            findViewById(R.id.dialog_view1).setVisibility(View.GONE);
            mHiddenExitButton = true;
        }
        else
            if(_text.equals("auto"))
            {
                findViewById(R.id.dialog_exit_cancell).setVisibility(View.GONE);
                findViewById(R.id.dialog_view1).setVisibility(View.GONE);
                findViewById(R.id.dialog_exit_ok).setVisibility(View.GONE);

                mNowWait = true;

                TextView texterr = findViewById(R.id.dialog_message_error);
                texterr.setText("");

                // Shows seek_bar; download progress itself is written to upgrading_seek_bar by
                // mOnCallBackHttp.
                SeekBar seek = findViewById(R.id.seek_bar);
                seek.setVisibility(View.VISIBLE);
                seek.setProgress(0);

                DownloadUpdateZip();

                // mIsAuto already starts true here, so failed attempts keep being retried.
                mIsAuto = true;
                mHiddenExitButton = true;
            }
    }

    public void setUrl(String _text)
    {
        mUrl = _text;
    }

    /**
     * The window stays non-focusable while it is shown and while the navigation bar is hidden, and
     * becomes focusable only after both steps.
     */
    @Override
    public void show()
    {
        Window w = getWindow();
        Utils.setNotFocusable(w);
        super.show();
        Utils.hideNavigationBar(w);
        Utils.clearNotFocusable(w);
    }

    /**
     * Inflating into the window here lets findViewById find views before show; onCreate later sets
     * the same layout again.
     */
    public DialogAppUpdate2(Context context)
    {
        super(context,R.style.My_Dialog);
        mContext = context;

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.upgrading_dialog, null);
        getWindow().setContentView(view);        // dialog 에 View 를 설정합니다.

    }

    /**
     * Turns the dialog into a full-screen window with the status and navigation bars hidden. For
     * the white window style it recolours the text, logo, background and progress drawable.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ConstData.getVendor();

        //set style
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);

        WindowManager mWM = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        mWM.getDefaultDisplay().getMetrics(displayMetrics);

        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Stretches the dialog window to the full screen width and height.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        setContentView(R.layout.upgrading_dialog);

        if(DevModel.Companion.isWhiteWindowStyle()) {
            ((TextView) findViewById(R.id.upgrading_dialog_message_version_info)).setTextColor(mContext.getColor(R.color.f50black));
            ((ImageView) findViewById(R.id.img_logo)).setImageResource(R.drawable.upgrading_w);
            findViewById(R.id.layout_updating).setBackgroundColor(mContext.getColor(R.color.white));
            ((SeekBar) findViewById(R.id.upgrading_seek_bar)).setProgressDrawable(mContext.getDrawable(R.drawable.seekbar_progress3_b));
        }
    }

    /**
     * Progress arrives on the download thread, so each value is posted to the Activity's UI thread
     * before the SeekBar is touched; percent is passed on unchanged.
     */
    HttpDownloader.OnCallBack mOnCallBackHttp = new HttpDownloader.OnCallBack() {
        @Override
        public void setDownloadProgress(final int percent){
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    SeekBar  bar = findViewById(R.id.upgrading_seek_bar);
                    bar.setProgress(percent);
                    bar.setVisibility(View.VISIBLE);
                }
            });
        }
    };

    /**
     * Receives the install outcome as JSON. For example, {"result":"failure","msg":"x"} sets the
     * title to the install_error1 text followed by ":x".
     */
    Api.onCallBackResult  mOnCallOtaUpgrde = new Api.onCallBackResult() {
        @Override
        public void exitFinishedBack(final String _value)
        {
            mActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run() {
                    //インストール結果取得
                    Timber.v("exitFinishedBack = %s", _value);
                    try
                    {
                        JSONObject obj = new JSONObject(_value);
                        // When the "result" key is missing, the title stays unchanged; a parse
                        // error is only logged.
                        if( obj.has("result") )
                        {
                            String res = obj.getString("result");
                            if( res.equals("success") )
                            {
                                Timber.v("app安装成功");
                                TextView textView = findViewById(R.id.upgrading_dialog_title);
                                textView.setText(R.string.string_install_success);
                            }
                            else
                                if( res.equals("failure") )
                                {
                                    if( obj.has("msg") )
                                    {
                                        Timber.v("app安装失败 = %s", obj.getString("msg"));
                                        String StringErr1 = mContext.getResources().getString(R.string.string_install_error1);
                                        TextView textView = findViewById(R.id.upgrading_dialog_title);
                                        textView.setText(StringErr1 + ":" + obj.getString("msg"));
                                    }
                                    else
                                    {
                                        Timber.v("app安装失败");
                                        TextView textView = findViewById(R.id.upgrading_dialog_title);
                                        textView.setText(R.string.string_install_error1);
                                    }
                                }
                                else
                                {
                                    Timber.v("app安装:未知错误");
                                    TextView textView = findViewById(R.id.upgrading_dialog_title);
                                    textView.setText(R.string.string_install_error2);
                                }
                        }
                    }
                    catch( Exception e)
                    {
                        Timber.v("Exception = %s", Log.getStackTraceString(e));
                    }
                    // Reached after every callback, parsed or not, so the next OK press closes the
                    // dialog.
                    mForceExit = true;
                }
            });
        }
    };

    /**
     * アプリ アップデート (APKをダウンロードしてインストール)
     */
    private void DownloadUpdateZip()
    {
        // Each call starts a fresh thread, and all view changes from it are posted back through
        // mActivity.
        Thread thread = new Thread ()
        {
            @Override
            public void run()
            {
                // mUrl is read once per attempt, so a URL changed mid-download takes effect only
                // on the next attempt.
                String url = mUrl;

                long msec = System.currentTimeMillis();

                HttpDownloader http = new HttpDownloader(mContext);
                http.setOnCallBack (mOnCallBackHttp);

                Timber.v("getFilesDir = %s", mContext.getFilesDir().getPath());
                // The file is written as update.apk in the app files directory, the same path
                // later given to installApk. A return of 0 counts as success; any other value
                // counts as failure.
                int ret = http.downFile(url, mContext.getFilesDir().getPath(), "update.apk");

                http.disConnect();

                // 最低1秒は待つ
                if( (System.currentTimeMillis() - msec) < 1000 )
                {
                    try
                    {
                        // Pads the attempt to one second: an attempt that took 300 ms sleeps 700
                        // ms more. An interrupt only cuts the wait short.
                        long msec3 = ((long) 1000) - (System.currentTimeMillis() - msec);
                        Thread.sleep(msec3);
                    }
                    catch (InterruptedException e)
                    {
                        Timber.v("update Exception = %s", Log.getStackTraceString(e));
                    }
                }

                // Copied into a final local so that the UI-thread runnable can read it.
                final int ok = ret;
                mActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        final String pathFile;
                        if (ok == 0)
                        {
                            Timber.v("download ok = !!!");

                            Timber.v("getFilesDir = %s",mContext.getFilesDir().getPath());

                            pathFile =  mContext.getFilesDir().getPath();

                            TextView textView = findViewById(R.id.upgrading_dialog_title);
                            textView.setText(R.string.message_install);

                            // Bluetooth is disconnected before the APK goes to the installer; the
                            // outcome comes back through mOnCallOtaUpgrde.
                            BluetoothConnectManager.INSTANCE.disconnect();
                            Api.installApk( pathFile + "/update.apk", mOnCallOtaUpgrde);
                        }
                        else
                        {
                            Timber.i("download ng = !!!");
                            TextView textView = findViewById(R.id.upgrading_dialog_title);
                            textView.setText(R.string.message_error);

                            SeekBar  bar = findViewById(R.id.upgrading_seek_bar);
                            bar.setProgress(0);
                            // The 10-second wait runs on its own thread so the UI thread stays
                            // free. The retry then restarts DownloadUpdateZip from the UI thread
                            // with the current mUrl, and the number of attempts has no limit.
                            if(mIsAuto)
                            {
                                // 10秒後にリトライ
                                Thread thread = new Thread()
                                {
                                    @Override
                                    public void run()
                                    {
                                        try
                                        {
                                            Thread.sleep(10000);
                                        }
                                        catch (InterruptedException e)
                                        {
                                            Timber.v("update Exception = %s", Log.getStackTraceString(e));
                                        }

                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mNowWait = true;

                                                TextView texterr = findViewById(R.id.upgrading_dialog_title);
                                                texterr.setText("");

                                                SeekBar seek = findViewById(R.id.upgrading_seek_bar);
                                                seek.setVisibility(View.VISIBLE);
                                                seek.setProgress(0);

                                                DownloadUpdateZip();
                                            }
                                        });
                                    }
                                };
                                thread.start();
                            }
                        }
                    }
                });

                // Runs right after the result is posted, so it may be cleared before the UI
                // runnable above has run.
                mNowWait = false;
            }
        };
        thread.start();
    }


    /**
     * Dispatches by view id. Cancel always dismisses. OK dismisses after an install result;
     * otherwise, for the SANSUI vendor with a URL, it locks the buttons and starts a download.
     */
    private final View.OnClickListener  bottom_onclick = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            switch (view.getId())
            {
                case R.id.dialog_exit_cancell:
                    Timber.v("dialog_exit_cancell");
                    dismiss();
                    break;
                case R.id.dialog_exit_ok:
                    if(mForceExit)
                    {
                        Timber.v("dialog_exit_ok");
                        dismiss();
                        break;
                    }
                    // 更新
                    if (mUrl != null && !mUrl.isEmpty()            //Download URL
                            &&  ConstData.getVendor() == ConstData.Vendor.SANSUI
                    )
                    {
                        //最初のクリックでグレイアウト
                        findViewById(R.id.dialog_exit_ok).setEnabled(false);
                        Button btnok  = findViewById(R.id.dialog_exit_ok);
                        btnok.setText(R.string.message_wait);
                        // When setForceUpgrade has already hidden cancel, it is not touched again.
                        if(mHiddenExitButton == false)
                        {
                            findViewById(R.id.dialog_exit_cancell).setEnabled(false);
                            findViewById(R.id.dialog_exit_cancell).setVisibility(View.GONE);
                            findViewById(R.id.dialog_view1).setVisibility(View.GONE);
                        }
                        mNowWait = true;

                        TextView texterr = findViewById(R.id.dialog_message_error);
                        texterr.setText("");

                        // This path shows seek_bar, not the upgrading_seek_bar that the progress
                        // callback updates.
                        SeekBar seek = findViewById(R.id.seek_bar);
                        seek.setVisibility(View.VISIBLE);
                        seek.setProgress(0);

                        DownloadUpdateZip();
                    }
                    break;
            }
        }
    };
}
