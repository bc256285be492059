/*
 * Shows a modal lock notice with an ID line, a message built from a reason and a time, and an OK
 * button that closes it. Callers either store the texts with setTextTip before the first show,
 * because onCreate reads them, or push them into the already built views with setTextTip1. Closing
 * runs through dismiss, which then notifies the optional OnCallBack. The back key does nothing, so
 * when the status is "lock" and the OK button is hidden, only code that calls dismiss can close
 * the dialog.
 */
package com.ralroza.lyricmusic.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ralroza.lyricmusic.R;

public class DialogLock<onDismiss> extends Dialog {

    private static final String TAG = "DialogLock";

    public interface OnCallBack{
        // 对话框关闭后回调
        void ExitDialogBack();
    }

    private DialogLock.OnCallBack mOnCallBack = null;
    public void setOnCallBack(DialogLock.OnCallBack cb){
        mOnCallBack = cb;
    }

    private Context mContext = null;
    private Activity mActivity = null;
    public void setActivity(Activity r){
        this.mActivity = r;
    }

    /**
     * Status compared against "lock"; onCreate calls equals on it, so it must be set before the
     * dialog is first shown.
     */
    private String mStatus = null;
    private String mId = null;
    private String mLockReason = null;
    private String mLockTime = null;

    public DialogLock(Context context) {

        super(context, R.style.My_Dialog);
        mContext = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.lock_dialog, null);
        getWindow().setContentView(layout);
    }

    @Override
    public void dismiss() {
        // The callback fires after the window is gone, and on every dismiss call, including the
        // one made by the OK button.
        super.dismiss();
        Log.i(TAG,"123456 dismiss");
        if(mOnCallBack!=null){
            mOnCallBack.ExitDialogBack();
        }
	}
    /**
     * Left empty so the back key cannot close the dialog.
     */
    @Override
    public void onBackPressed() {

    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = super.onTouchEvent(event);
        return ret;
    }

    /**
     * 关闭对话框
     */
    private final View.OnClickListener bottom_onclick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int id = v.getId();
            if (id == R.id.dialog_exit_ok) {
                dismiss();
            } 
        }
    };
    

    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.lock_dialog);

        final View ok = findViewById(R.id.dialog_exit_ok);
        ok.setOnClickListener(bottom_onclick);
        ok.requestFocus();

        final TextView title = (TextView) findViewById(R.id.id1);
        if (title != null) {
            title.setText("ID:" + mId);
        }
        
        TextView text = (TextView) findViewById(R.id.dialog_message_text);
        if (text != null) {
            // For reason "Locked" and time "10:00" the message shows "Locked" and "10:00" on two
            // separate lines.
            text.setText(mLockReason + "\n" + mLockTime);
        }
        if(mStatus.equals("lock")){
            findViewById(R.id.dialog_exit_ok).setVisibility( View.GONE );
        }
    }
    
    /**
     * Only stores the values; nothing on screen changes until onCreate runs at the first show.
     */
    public void setTextTip(String status,String id,String lockReason,String lockTime){
        mStatus = status;
    	mId = id;
    	mLockReason = lockReason;
    	mLockTime = lockTime;
    }
    
    /**
     * Stores the values and writes them into the views at once. Unlike onCreate, it also makes the
     * OK button visible again for any status other than "lock".
     */
    public void setTextTip1(String status,String id,String lockReason,String lockTime){
        mStatus = status;
    	mId = id;
    	mLockReason = lockReason;
    	mLockTime = lockTime;
        if(status.equals("lock")){
            findViewById(R.id.dialog_exit_ok).setVisibility( View.GONE );
        }else{
            findViewById(R.id.dialog_exit_ok).setVisibility( View.VISIBLE );
        }


        final TextView title = (TextView) findViewById(R.id.id1);
        if (title != null) {
            title.setText("ID:" + mId);
        }

        TextView text = (TextView) findViewById(R.id.dialog_message_text);
        if (text != null) {
            text.setText(mLockReason + "\n" + mLockTime);
        }
    }
    
}
