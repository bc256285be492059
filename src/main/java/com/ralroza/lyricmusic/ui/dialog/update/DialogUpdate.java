/*
 * Dialog that downloads an update package to /cache/backup/update.zip and shows its progress in
 * seek_bar. The OK button starts a download once setUrl has given a non-empty URL, and
 * setForceUpgrade("auto") hides the buttons and starts one immediately. setActivity must be called
 * first, because every progress and result update is posted through that Activity's UI thread.
 * After a manual attempt the buttons are restored, while a failed auto attempt is retried every 60
 * seconds. A successful download is only logged; nothing here opens or applies the file.
 */
package com.ralroza.lyricmusic.ui.dialog.update;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralroza.lyricmusic.R;
import com.ralroza.lyricmusic.service.network.HttpDownloader;

import timber.log.Timber;

public class DialogUpdate<onDismiss> extends Dialog {
    private static final String TAG = "DialogUpdate";
    private OnCallBack mOnCallBack = null;
    /**
     * Download address, read at the start of each attempt including retries. OK ignores a null or
     * empty value.
     */
    private String mUrl = null;
    private boolean mNowWait = false;
    /**
     * Stays false until setForceUpgrade("auto"). It decides whether a finished attempt restores
     * the buttons or a failed one retries after 60 seconds.
     */
    private boolean mIsAuto = false;
    /**
     * Set when the cancel button has been hidden, so later code neither re-enables nor reshows it
     * or the divider.
     */
    private boolean mHiddenExitButton = false;
    private Context mContext = null;
    /**
     * Each progress, result and retry callback posts through this; it must be set before any
     * download starts.
     */
    private Activity mActivity = null;

    public interface OnCallBack
    {
        void ExitDialogBack();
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
     * The window closes first, and only then is the listener notified.
     */
    @Override
    public void dismiss()
    {
        super.dismiss();

        Timber.i("123456 dismiss");

        if (mOnCallBack != null)
        {
            mOnCallBack.ExitDialogBack();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        Timber.i("123456 onTouchEvent mNowWait = %s", mNowWait);

        return super.onTouchEvent(event);
    }

    /**
     * 텍스트 설정
     */
    public void setTextMessage(String _text)
    {
        TextView text = findViewById(R.id.dialog_message_text);
        // Null-checked, so this does nothing when the view is missing from the layout.
        if (text != null)
        {
            text.setText(_text);
        }
    }

    /**
     * 텍스트 설정
     */
    public void setTextVersionInfo(String _text)
    {
        TextView text = findViewById(R.id.dialog_message_version_info);
        if (text != null)
        {
            text.setText(_text);
        }
    }

    /**
     * _text must be non-null. "true" hides cancel only, "auto" hides every button and downloads at
     * once, and any other value has no effect.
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

            SeekBar seek = findViewById(R.id.seek_bar);
            seek.setVisibility(View.VISIBLE);
            seek.setProgress(0);

            DownloadUpdateZip();

            // Set after the download thread has started. The result handler reads it later on the
            // UI thread, after at least the one-second wait, so a failed auto attempt still
            // retries.
            mIsAuto = true;
            mHiddenExitButton = true;
        }
    }

    public void setUrl(String _text)
    {
        mUrl = _text;
    }

    /**
     * Inflates the layout into the window up front so that views can be found before show.
     */
    public DialogUpdate(Context context)
    {
        super(context,R.style.My_Dialog);
        mContext = context;

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.update_dialog, null);
        getWindow().setContentView(view);        // dialog 에 View 를 설정합니다.

    }

    /**
     * Sets a freshly inflated layout, wires both buttons to bottom_onclick and gives cancel the
     * initial focus.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.update_dialog);

        findViewById(R.id.dialog_exit_cancell).setOnClickListener(bottom_onclick);
        findViewById(R.id.dialog_exit_ok).setOnClickListener(bottom_onclick);
        findViewById(R.id.dialog_exit_cancell).requestFocus();
    }

    /**
     * Moves each progress value from the download thread onto the UI thread, then shows seek_bar
     * and sets its progress.
     */
    HttpDownloader.OnCallBack mOnCallBackHttp = new HttpDownloader.OnCallBack() {
        @Override
        public void setDownloadProgress(final int percent){
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    Timber.i("123456 kkk setDownloadProgress = %s", percent);

                    SeekBar  bar = findViewById(R.id.seek_bar);
                    bar.setProgress(percent);
                    bar.setVisibility(View.VISIBLE);
                }
            });
        }
    };

    /**
     * ファーウエア　　アップデート
     */
    private void DownloadUpdateZip()
    {
        Thread thread = new Thread ()
        {
            @Override
            public void run()
            {
                String url = mUrl;

                long msec = System.currentTimeMillis();

                // A fixed cache path; the downloader writes update.zip into it.
                String path = "/cache/backup";

                HttpDownloader http = new HttpDownloader(mContext);
                http.setOnCallBack (mOnCallBackHttp);

                // A return of 0 counts as success and any other value as failure.
                int ret = http.downFile(url, path, "update.zip");

                http.disConnect();

                // 最低1秒は待つ
                if( (System.currentTimeMillis() - msec) < 1000 )
                {
                    try
                    {
                        // Tops the attempt up to one second: an attempt that took 400 ms sleeps
                        // 600 ms more. An interrupt is only logged.
                        long msec3 = ((long) 1000) - (System.currentTimeMillis() - msec);
                        Thread.sleep(msec3);
                    }
                    catch (InterruptedException e)
                    {
                        Timber.i(e, " 1 update Exception");
                    }
                }

                final int ok = ret;
                mActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Success is only logged here; for manual downloads the buttons are
                        // restored further down.
                        if (ok == 0)
                        {
                            Timber.i("download ok = !!!");
                        }
                        else
                        {
                            Timber.i("download ng = !!!");
                            TextView textView = findViewById(R.id.dialog_message_error);
                            textView.setText(R.string.message_error);

                            SeekBar bar = findViewById(R.id.seek_bar);
                            bar.setProgress(0);
                            // The bar is hidden on failure and shown again when a retry or an OK
                            // press restarts the download.
                            bar.setVisibility(View.INVISIBLE);
                            // Waits 60 seconds on a separate thread, then restarts from the UI
                            // thread; attempts repeat with no limit while downloads keep failing.
                            if (mIsAuto)
                            {
                                // 60秒後にリトライ
                                Thread thread = new Thread()
                                {
                                    @Override
                                    public void run()
                                    {
                                        try
                                        {
                                            Thread.sleep(60000);
                                        }
                                        catch (InterruptedException e)
                                        {
                                            Timber.e(e, "2 update Exception");
                                        }

                                        mActivity.runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                mNowWait = true;

                                                TextView texterr = findViewById(R.id.dialog_message_error);
                                                texterr.setText("");

                                                SeekBar seek = findViewById(R.id.seek_bar);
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

                        // Runs after both success and failure. For manual downloads it re-enables
                        // OK with its normal label, and brings back cancel and the divider unless
                        // they were hidden.
                        if (mIsAuto == false)
                        {
                            findViewById(R.id.dialog_exit_ok).setEnabled(true);
                            Button btnok = findViewById(R.id.dialog_exit_ok);
                            btnok.setText(R.string.action_exit_ok);
                            if (mHiddenExitButton == false)
                            {
                                findViewById(R.id.dialog_exit_cancell).setEnabled(true);
                                findViewById(R.id.dialog_exit_cancell).setVisibility(View.VISIBLE);
                                findViewById(R.id.dialog_view1).setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });

                // Cleared right after posting, so this may happen before the UI runnable above has
                // run.
                mNowWait = false;
            }
        };
        thread.start();
    }


    /**
     * Cancel dismisses. OK locks the buttons and starts a download, but only when a URL is set.
     */
    private final View.OnClickListener  bottom_onclick = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            switch (view.getId())
            {
                case R.id.dialog_exit_cancell:
                    dismiss();
                    break;
                case R.id.dialog_exit_ok:
                    // Without a URL, OK does nothing and the dialog stays open.
                    if (mUrl != null && !mUrl.isEmpty())            //有効URL
                    {
                        //最初のクリックでグレイアウト
                        findViewById(R.id.dialog_exit_ok).setEnabled(false);
                        Button btnok = findViewById(R.id.dialog_exit_ok);
                        btnok.setText(R.string.message_wait);
                        // When cancel is already hidden, its state is left unchanged; the result
                        // handler uses the same check to decide whether to restore it.
                        if (mHiddenExitButton == false)
                        {
                            findViewById(R.id.dialog_exit_cancell).setEnabled(false);
                            findViewById(R.id.dialog_exit_cancell).setVisibility(View.GONE);
                            findViewById(R.id.dialog_view1).setVisibility(View.GONE);
                        }
                        mNowWait = true;

                        TextView texterr = findViewById(R.id.dialog_message_error);
                        texterr.setText("");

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
