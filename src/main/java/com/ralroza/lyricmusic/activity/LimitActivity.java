/*
 * Shows a lock dialog filled with the status, id, reason and time read from intent extras. The
 * dialog and the current activity are kept in static fields, so other code can query, update or
 * close the dialog without holding a reference. onCreate builds the dialog only when none exists;
 * otherwise it just refreshes the text. Hidden and the dialog's exit callback both finish the
 * activity and null both statics, so the next launch builds a fresh dialog.
 */
package com.ralroza.lyricmusic.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralroza.lyricmusic.ui.dialog.DialogLock;

public class LimitActivity extends Activity {
    private static DialogLock mDialogLock;
    private static LimitActivity mLimitActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mLimitActivity = this;
        String id = intent.getStringExtra("id");
        String status = intent.getStringExtra("status");
        String lockReason = intent.getStringExtra("lockReason");
        String lockTime = intent.getStringExtra("lockTime");
        // A dialog that survives from an earlier launch keeps the activity it was created with;
        // only mLimitActivity moves to this instance.
        if (mDialogLock==null){
            mDialogLock = new DialogLock<>(this);
            mDialogLock.setActivity(this);
            mDialogLock.setTextTip(status, id, lockReason, lockTime);
            mDialogLock.setOnCallBack(mOnCallBackLock);
            mDialogLock.getWindow().setWindowAnimations(0);
            mDialogLock.setCanceledOnTouchOutside(false);
            mDialogLock.show();
        } else {
            mDialogLock.setTextTip(status, id, lockReason, lockTime);
        }
    }

    public static boolean isRunning() {
        return mDialogLock != null;
    }

    public static void setTextTip(final String status, final String id, final String lockReason,
                                  final String lockTime) {
        if (mDialogLock != null && mLimitActivity != null) {
            // Posting to the UI thread lets callers on any thread update the text. It does nothing
            // when either static is null.
            mLimitActivity.runOnUiThread(() -> mDialogLock.setTextTip1(status, id, lockReason, lockTime));
        }
    }

    public static void Hidden(){
        new Thread(){
            public void run(){
                try {
                    // Interruption is swallowed, so the close still runs, possibly before the full
                    // 5000 ms.
                    Thread.sleep(5000);
                } catch (InterruptedException ignored) {
                }
                if (mLimitActivity!=null){
                    mLimitActivity.runOnUiThread(() -> {
                        // Both fields are checked again on the UI thread because the exit callback
                        // may have cleared them during the wait.
                        if (mDialogLock != null) {
                            mDialogLock.dismiss();
                            mDialogLock = null;
                        }
                        if (mLimitActivity != null) {
                            mLimitActivity.finish();
                            mLimitActivity = null;
                        }
                    });
                }
            }
        }.start();
    }

    DialogLock.OnCallBack mOnCallBackLock = new DialogLock.OnCallBack() {
        @Override
        public void ExitDialogBack() {
            finish();
            mDialogLock = null;
            mLimitActivity = null;
        }
    };
}
