/*
 * Shows an update dialog from the extras "file_path", "version", "description" and
 * "force_upgrade". The dialog's exit callback finishes the activity. onDestroy dismisses a dialog
 * that is still showing.
 */
package com.ralroza.lyricmusic.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralroza.lyricmusic.ui.dialog.update.DialogUpdate;

public class UpdateActivity extends Activity {
    DialogUpdate.OnCallBack mOnCallBackUpdate = new DialogUpdate.OnCallBack() {
        @Override
        public void ExitDialogBack() {
            finish();
        }
    };

    DialogUpdate mDialogUpdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String url = intent.getStringExtra("file_path");
        String versionInfo = intent.getStringExtra("version");
        String textMessage = intent.getStringExtra("description");
        // A missing extra arrives as null and is passed to the dialog unchanged.
        String forceUpgrade = intent.getStringExtra("force_upgrade");

        mDialogUpdate = new DialogUpdate<>(this);
        mDialogUpdate.setActivity(this);
        mDialogUpdate.setOnCallBack(mOnCallBackUpdate);
        mDialogUpdate.getWindow().setWindowAnimations(0);
        mDialogUpdate.setCanceledOnTouchOutside(false);
        // The dialog is shown before its content is set, so the setters below act on a dialog that
        // is already visible.
        mDialogUpdate.show();
        mDialogUpdate.setUrl(url);
        mDialogUpdate.setTextMessage(textMessage);
        mDialogUpdate.setTextVersionInfo(versionInfo);
        mDialogUpdate.setForceUpgrade(forceUpgrade);
    }

    @Override
    protected void onDestroy() {
        if (mDialogUpdate != null && mDialogUpdate.isShowing()) {
            // Without the exit callback: its finish() here would close a relaunched screen too.
            mDialogUpdate.setOnCallBack(null);
            mDialogUpdate.dismiss();
        }
        super.onDestroy();
    }

}
