/*
 * Shows an app-update prompt and, depending on the device vendor, either downloads and installs
 * the new APK itself or passes the job on to DialogAppUpdate2. On the in-place path, pressing OK
 * or calling setForceUpgrade("auto") starts DownloadUpdateZip. That method fetches mUrl on a
 * worker thread into the app's files directory as update.apk, while mOnCallBackHttp moves the seek
 * bar. A successful download goes to Api.installApk, and mOnCallOtaUpgrde shows the installer's
 * verdict. Callers must call setActivity before any download, because every worker result is
 * posted through mActivity. They must also call setUrl before OK can do anything.
 */
package com.ralroza.lyricmusic.ui.dialog.update;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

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

public class DialogAppUpdate <onDismiss > extends Dialog {
    private static final String TAG = "DialogAppUpdate";
    /**
     * Run at the end of every dismiss call; it may stay null, and then closing only logs.
     */
    private OnCallBack mOnCallBack = null;
    /**
     * Download source. OK does nothing while this is null or empty.
     */
    private String mUrl = null;
    /**
     * Version text forwarded to DialogAppUpdate2 on the hand-off path, as adjusted by
     * setTextVersionInfo.
     */
    private String mVersion = null;
    /**
     * Raised when a download starts or a retry begins; in the shown code it is read only by the
     * touch log.
     */
    private boolean mNowWait =false;
    /**
     * Set by the "auto" force mode. It makes a failed download retry after ten seconds instead of
     * bringing the buttons back.
     */
    private boolean mIsAuto = false;
    /**
     * Set once the installer reports back, so the next OK press only dismisses instead of starting
     * another download.
     */
    private boolean mForceExit = false;
    /**
     * Set by both force modes so that neither a button press nor a failed download shows the
     * cancel button again.
     */
    private boolean mHiddenExitButton = false;

    private Context mContext =null;
    /**
     * Must be set before any download. All results from the worker threads reach the UI through
     * its runOnUiThread.
     */
    private Activity mActivity=null;

    /**
     * One hook, run after each dismiss call.
     */
    public interface OnCallBack {
        void ExitDialogBack();
    }

    /**
     * Inflates a per-vendor layout into the window at construction, so findViewById already works
     * before show. onCreate later replaces the content view with its own per-vendor choice.
     */
    public DialogAppUpdate(@NonNull Context context) {
        super(context, R.style.My_Dialog);
        mContext = context;
        if(ConstData.getVendor() != ConstData.Vendor.SANSUI) {
            @SuppressLint("InflateParams") View inflate = LayoutInflater.from(context).inflate(R.layout.update_dialog, null);
            getWindow().setContentView(inflate);
        }
        else {
            @SuppressLint("InflateParams") View inflate = LayoutInflater.from(context).inflate(R.layout.update_dialog2, null);
            getWindow().setContentView(inflate);
        }
    }

    public void setOnCallBack(OnCallBack callBack){
        mOnCallBack = callBack;
    }

    public void setActivity(Activity activity){
        mActivity = activity;
    }

    /**
     * The callback runs after the window is gone. This covers every path that goes through
     * dismiss: the cancel button, OK after an install result, the delayed close after the
     * hand-off, and the back key on one vendor.
     */
    @Override
    public void dismiss () {
        super.dismiss();
        Timber.v("dismiss");
        if(mOnCallBack != null){
            Timber.v("mOnCallBack not null");
            mOnCallBack.ExitDialogBack();
        }else{
            Timber.v("mOnCallBack is null");
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event){
        Timber.v("123456 onTouchEvent mNowWait = " + mNowWait);
        return super.onTouchEvent(event);
    }

    /**
     * Left empty so the back key cannot cancel the dialog through the default path.
     */
    @Override
    public void onBackPressed(){
    }

    @Override
    public boolean onKeyDown(int code, KeyEvent event){
        if(ConstData.isHuaxv()){
            if(code == KeyEvent.KEYCODE_BACK){
                dismiss();
            }
        }
        return super.onKeyDown(code, event);
    }

    /**
     * Does nothing if the current layout has no such text view.
     */
    public void setTextMessage(String message) {
        TextView textView = findViewById(R.id.dialog_message_text);
        if (textView != null) {
            textView.setText(message);
        }
    }

    /**
     * For every vendor but the one tested here, the text passed in is replaced by a fixed label
     * plus Constants.getHX_APP_VERSION_NAME(). That replacement is also what mVersion keeps and
     * later forwards.
     */
    @SuppressLint("SetTextI18n")
    public void setTextVersionInfo(String message) {
        mVersion = message;
        if(ConstData.getVendor() != ConstData.Vendor.SANSUI) {
            message = "当前版本 "+ Constants.getHX_APP_VERSION_NAME();
            mVersion = message;
        }
        TextView textView = findViewById(R.id.dialog_message_version_info);
        if (textView != null) {
            textView.setText(message);
        }
    }

    /**
     * mode must be non-null. "true" hides cancel and its divider; "auto" also hides OK and starts
     * the download at once, so mUrl and mActivity must already be set. Any other value changes
     * nothing.
     */
    public void setForceUpgrade(String mode){
        if(mode.equals("true")) {
            findViewById(R.id.dialog_exit_cancell).setVisibility(View.GONE);
            findViewById(R.id.dialog_view1).setVisibility(View.GONE);
            mHiddenExitButton = true;
        }
        else if(mode.equals("auto")) {
            findViewById(R.id.dialog_exit_cancell).setVisibility(View.GONE);
            findViewById(R.id.dialog_view1).setVisibility(View.GONE);
            findViewById(R.id.dialog_exit_ok).setVisibility(View.GONE);
            mNowWait = true;
            TextView textView = findViewById(R.id.dialog_message_error);
            textView.setText("");
            SeekBar seek = findViewById(R.id.seek_bar);
            seek.setVisibility(View.VISIBLE);
            seek.setProgress(0);
            DownloadUpdateZip();
            mIsAuto = true;
            mHiddenExitButton = true;
        }
    }

    public void setUrl(String str){
        mUrl = str;
    }

    /**
     * Runs on the first show, after the constructor, and sets the content view again, so the
     * layout chosen here is the one in use from then on.
     */
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        ConstData.Vendor v = ConstData.getVendor();

        if(v == ConstData.Vendor.SANSUI) {
            setContentView(R.layout.update_dialog);
        }
        else {
            // For the other vendors, the window goes fullscreen with the navigation bar hidden and
            // is stretched to the full screen before the layout is set.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
            WindowManager manager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dm = new DisplayMetrics();
            manager.getDefaultDisplay().getMetrics(dm);
            ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            );

            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            setContentView(R.layout.update_dialog2);
        }

        // Both buttons share one listener, which decides what to do by view id.
        Button ok = findViewById(R.id.dialog_exit_ok);
        Button ng = findViewById(R.id.dialog_exit_cancell);

        ok.setOnClickListener( bottom_onclick);
        ng.setOnClickListener( bottom_onclick);
        // Left from cancel and right from OK point back to the same button, so key navigation
        // stops at the ends of the pair.
        ng.setNextFocusLeftId(R.id.dialog_exit_cancell);
        ok.setNextFocusRightId(R.id.dialog_exit_ok);
        // OK starts with focus, so a remote or key press acts on it first.
        ok.requestFocus();
        ok.setPressed(false);
        // On this vendor, the focused button's text is opaque and the unfocused one's is half
        // transparent. The white window style uses dark tones and also restyles the backgrounds;
        // otherwise the tones are white.
        if( v == ConstData.Vendor.HUAXV ){
            boolean checkWindowStyle = DevModel.Companion.isWhiteWindowStyle();
            if (checkWindowStyle) {
                ok.setBackgroundResource(R.drawable.back_xml3);
                ng.setTextColor(Color.parseColor("#80000000"));
                ng.setBackgroundResource(R.drawable.back_xml3);
            }
            ok.setOnFocusChangeListener((view, b) -> {
                if (b) {ok.setTextColor(Color.parseColor(checkWindowStyle ? "#000000" : "#FFFFFF"));
                }else{ok.setTextColor(Color.parseColor(checkWindowStyle ? "#80000000" : "#80FFFFFF"));}
            });
            ng.setOnFocusChangeListener((view, b) -> {
                if (b) {ng.setTextColor(Color.parseColor(checkWindowStyle ? "#000000" : "#FFFFFF"));
                } else {ng.setTextColor(Color.parseColor(checkWindowStyle ? "#80000000" : "#80FFFFFF"));}
            });
            if(checkWindowStyle){
                ((TextView) findViewById(R.id.dialog_message_version_info)).setTextColor(mContext.getColor(R.color.f50black));
                findViewById(R.id.layout_update_hint).setBackgroundColor(mContext.getColor(R.color.white));
                findViewById(R.id.layout_update_content).setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#d7d7d7")));
            }
        }
    }

    /**
     * OK either closes the dialog, downloads in place, or hands off to DialogAppUpdate2. Cancel
     * always dismisses.
     */
    private final View.OnClickListener bottom_onclick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            switch (id) {
                case R.id.dialog_exit_ok: {
                    // Once the installer has replied, OK is relabeled and acts only as a close
                    // button.
                    if(mForceExit){
                        Timber.v("dialog_exit_ok");
                        dismiss();
                    }else {
                        if (mUrl != null && mUrl.length() > 0) {
                            // The in-place path disables OK and shows the wait text. Unless a
                            // force mode already hid cancel, it removes cancel and the divider. It
                            // then clears any old error, shows an empty seek bar and starts the
                            // download.
                            if (ConstData.getVendor() == ConstData.Vendor.SANSUI) {
                                findViewById(R.id.dialog_exit_ok).setEnabled(false);
                                Button btn = findViewById(R.id.dialog_exit_ok);
                                btn.setText(R.string.message_wait);
                                if (!mHiddenExitButton) {
                                    findViewById(R.id.dialog_exit_cancell).setEnabled(false);
                                    findViewById(R.id.dialog_exit_cancell).setVisibility(View.GONE);
                                    findViewById(R.id.dialog_view1).setVisibility(View.GONE);
                                }
                                mNowWait = true;
                                TextView textView = findViewById(R.id.dialog_message_error);
                                textView.setText("");
                                SeekBar seek = findViewById(R.id.seek_bar);
                                seek.setVisibility(View.VISIBLE);
                                seek.setProgress(0);
                                DownloadUpdateZip();
                            } else {
                                // Hand-off path: mContext is cast to Activity, so the dialog must
                                // have been built with an Activity context. The URL and version
                                // are set after dialog2.show(), so they are in place once its
                                // onCreate has run.
                                DialogAppUpdate2 dialog2 = new DialogAppUpdate2(mContext);
                                dialog2.setActivity((Activity) mContext);
                                dialog2.getWindow().setWindowAnimations(0);
                                dialog2.setCanceledOnTouchOutside(false);
                                dialog2.show();
                                dialog2.setUrl(mUrl);
                                dialog2.setTextVersionInfo(mVersion);
                                // This dialog closes 500 ms after the second one appears, and that
                                // close also fires this dialog's OnCallBack.
                                new Handler().postDelayed(() -> dismiss(), 500L);
                            }
                        }
                    }
                    break;
                }
                case R.id.dialog_exit_cancell: {
                    Timber.v("dialog_exit_cancell");
                    dismiss();
                    break;
                }
                default:{
                    break;
                }
            }
        }
    };

    /**
     * Each call starts its own thread, and a return value of 0 from downFile means success. If the
     * download takes less than a second, the thread sleeps for the rest. For example, a 300 ms
     * download waits another 700 ms, so the wait state stays visible for at least one second.
     */
    private void DownloadUpdateZip() {
        new Thread() {
            public void run() {
                String src = mUrl;
                // 開始時間を取得
                long startTime = System.currentTimeMillis();
                HttpDownloader httpDownloader = new HttpDownloader(mContext);
                // Progress reports from the downloader come back on this worker thread and are
                // re-posted to the UI by mOnCallBackHttp.
                httpDownloader.setOnCallBack(mOnCallBackHttp);
                Timber.v("getFilesDir = " + mContext.getFilesDir().getPath());
                // The file always has the same name, so each run targets the same update.apk in
                // getFilesDir.
                int ret = httpDownloader.downFile(src, mContext.getFilesDir().getPath(), "update.apk");
                httpDownloader.disConnect();
                // 終了時間を取得
                long endTime = System.currentTimeMillis();
                // Keep the wait state visible for at least one second
                if((endTime - startTime) < 1000) {
                    try {
                        Thread.sleep(1000 - ((endTime - startTime)));
                    } catch (InterruptedException e) {
                        Timber.e(e, "update Exception");
                    }
                }

                // The result is applied on the UI thread because it changes views.
                mActivity.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            // On success, OK stays visible but disabled with the install text, and
                            // the Bluetooth connection is dropped before installation starts. The
                            // full path is the files directory plus "/update.apk", matching where
                            // downFile wrote the file.
                            if(ret == 0) {
                                Timber.v("download ok = !!!");
                                Timber.v("getFilesDir = " + mContext.getFilesDir().getPath());
                                String path = mContext.getFilesDir().getPath();
                                findViewById(R.id.dialog_exit_ok).setEnabled(false);
                                Button btn = findViewById(R.id.dialog_exit_ok);
                                btn.setText(R.string.message_install);
                                btn.setVisibility(View.VISIBLE);
                                BluetoothConnectManager.INSTANCE.disconnect();
                                Api.installApk(path + "/update.apk", mOnCallOtaUpgrde);
                            }
                            else{
                                Timber.v("download ng = !!!");
                                TextView textView = findViewById(R.id.dialog_message_error);
                                textView.setText(R.string.message_error);
                                SeekBar seek = findViewById(R.id.seek_bar);
                                seek.setProgress(0);
                                seek.setVisibility(View.INVISIBLE);
                                // In auto mode, a separate thread waits ten seconds and then
                                // repeats the whole download on the UI thread. Each later failure
                                // schedules another retry, so this loop ends only when a download
                                // returns 0.
                                if(mIsAuto) {
                                    new Thread() {
                                        public void run() {
                                            try {
                                                Thread.sleep(10000);
                                            } catch (InterruptedException e) {
                                                Timber.e(e, "update Exception");
                                            }
                                            mActivity.runOnUiThread(
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        mNowWait = true;
                                                        TextView textView = findViewById(R.id.dialog_message_error);
                                                        textView.setText("");
                                                        SeekBar seek = findViewById(R.id.seek_bar);
                                                        seek.setVisibility(View.VISIBLE);
                                                        seek.setProgress(0);
                                                        DownloadUpdateZip();
                                                    }
                                                }
                                            );
                                        }
                                    }.start();
                                }
                                else {
                                    // In manual mode, cancel comes back only if no force mode hid
                                    // it. OK is re-enabled, relabeled and focused so the user can
                                    // try again.
                                    if(!mHiddenExitButton) {
                                        Button btn = findViewById(R.id.dialog_exit_cancell);
                                        btn.setText(R.string.action_exit_cancell);
                                        btn.setVisibility(View.VISIBLE);
                                        btn.setEnabled(true);
                                    }
                                    Button btn = findViewById(R.id.dialog_exit_ok);
                                    btn.setText(R.string.action_exit_ok);
                                    btn.setVisibility(View.VISIBLE);
                                    btn.setEnabled(true);
                                    btn.requestFocus();
                                    findViewById(R.id.dialog_view1).setVisibility(View.INVISIBLE);
                                }
                            }
                        }
                    }
                );
                mNowWait =false;
            }
        }.start();
    }

    /**
     * Values from the downloader are applied on the UI thread. SeekBar keeps them within its own
     * range, and the bar is made visible again in case it was hidden.
     */
    HttpDownloader.OnCallBack mOnCallBackHttp = new HttpDownloader.OnCallBack() {
        @Override
        public void setDownloadProgress(int p) {
            mActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        SeekBar seek = findViewById(R.id.seek_bar);
                        seek.setProgress(p);
                        seek.setVisibility(View.VISIBLE);
                    }
                }
            );
        }
    };
    /**
     * Handles the installer's JSON reply on the UI thread. A "result" of "success" shows the
     * success text. "failure" shows the error text, with ":" and msg appended when a msg key
     * exists; for example {"result":"failure","msg":"x"} shows the error text followed by ":x".
     * Any other value shows the unknown-error text.
     */
    Api.onCallBackResult mOnCallOtaUpgrde = new Api.onCallBackResult() {
        @Override
        public void exitFinishedBack(String json) {
            mActivity.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            Timber.v("exitFinishedBack = " + json);
                            try {
                                JSONObject job = new JSONObject(json);
                                // Without a "result" key the message is left unchanged. Parse
                                // errors are only logged, and execution still reaches the button
                                // reset below.
                                if(job.has("result")) {
                                    String str = job.getString("result");
                                    if(str.equals("success")){
                                        Timber.v("app安装成功");
                                        TextView text = findViewById(R.id.dialog_message_error);
                                        text.setText(R.string.string_install_success);
                                    }else if(str.equals("failure")){
                                        if(job.has("msg")) {
                                            Timber.v("app安装失败 = " + job.getString("msg"));
                                            String errString = mContext.getResources().getString(R.string.string_install_error1);
                                            TextView text = findViewById(R.id.dialog_message_error);
                                            text.setText(errString+":"+job.getString("msg"));
                                        }else {
                                            Timber.v("app安装失败");
                                            TextView text = findViewById(R.id.dialog_message_error);
                                            text.setText(R.string.string_install_error1);
                                        }
                                    }else{
                                        Timber.v("app安装:未知错误");
                                        TextView text = findViewById(R.id.dialog_message_error);
                                        text.setText(R.string.string_install_error2);
                                    }
                                }
                            } catch (Exception e) {
                                Timber.e(e, "app安装错误");
                            }
                            // In every case, OK is re-enabled with the close label and mForceExit
                            // is set, so the next press only dismisses.
                            findViewById(R.id.dialog_exit_ok).setEnabled(true);
                            Button btn = findViewById(R.id.dialog_exit_ok);
                            btn.setText(R.string.action_exit_cancell2);
                            btn.setVisibility(View.VISIBLE);
                            mForceExit = true;
                        }
                    }
                );
        }
    };

    @Override
    public void show() {
        // Utils calls wrap super.show(). The window is made non-focusable before it appears, the
        // navigation bar is hidden once it is shown, and then it is made focusable again so the
        // buttons can take key focus.
        Window nonFocusableAndSetSystemUi = getWindow();
        Utils.setNotFocusable(nonFocusableAndSetSystemUi);
        super.show();
        Utils.hideNavigationBar(nonFocusableAndSetSystemUi);
        Utils.clearNotFocusable(nonFocusableAndSetSystemUi);
    }
}
