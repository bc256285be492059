/*
 * Provides a dialog for entering a Wi-Fi password with an on-screen DeviceKeyBoard, optionally
 * showing the network name above it. The Builder collects the listeners, the SSID and a show-SSID
 * flag. Its create method inflates the layout, routes keyboard presses into a private buffer, and
 * links focus between the buttons and the keyboard. Pressing the positive button copies the buffer
 * and SSID into the static ssid and password fields before calling the positive listener, so that
 * listener can read them. The dialog itself forwards each key event to an optional listener and
 * fixes its window width in onCreate.
 */
package com.ralroza.lyricmusic.ui.dialog.network;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.ralroza.lyricmusic.R;
import com.ralroza.lyricmusic.view.keyboard.DeviceKeyBoard;
import com.ralroza.lyricmusic.view.keyboard.OnKeyBoardClickListener;

import java.util.Objects;

public class InputWifiPasswordDialog extends Dialog {
    /**
     * Shared by every instance and overwritten on each positive press; they hold the last
     * confirmed entry, not the text currently being typed.
     */
    public static String ssid;
    public static String password;


    /**
     * Upper limit on password length, enforced by addChar.
     */
    public static final int MAX_PWD=63;



    public InputWifiPasswordDialog(Context context) {
        super(context);
    }

    public InputWifiPasswordDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static class Builder {
        private Context context;
        private String mSsid;
        private TextView mSSIDView;
        private TextView mPasswordEditText;
        private StringBuffer pwdSb=new StringBuffer();
        private DialogInterface.OnClickListener mPositiveButtonClickListener;
        private DialogInterface.OnClickListener mNegativeButtonClickListener;
        /**
         * Unboxed in create, so setHasSSid must be called first or create throws a
         * NullPointerException.
         */
        private Boolean mHasSSid;
        private DeviceKeyBoard mDeviceKeyBoard;
        /**
         * Static, so one toast is shared across all builders, and a new message cancels the one
         * still showing.
         */
        private static Toast mToast;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setPositiveButtonClickListener(DialogInterface.OnClickListener listener) {
            this.mPositiveButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButtonClickListener(DialogInterface.OnClickListener listener) {
            this.mNegativeButtonClickListener = listener;
            return this;
        }


        public Builder setHasSSid(Boolean hasSSid){
            this.mHasSSid=hasSSid;
            return this;
        }
        public Builder setSSID(String ssid) {
            this.mSsid = ssid;
            return this;
        }

        public InputWifiPasswordDialog create() {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final InputWifiPasswordDialog dialog = new InputWifiPasswordDialog(context, R.style.My_Dialog);
            View layout = layoutInflater.inflate(R.layout.dialog_input_wifi, null);
            mSSIDView = (TextView) layout.findViewById(R.id.wifi_ssid_tv);
            mPasswordEditText = (TextView) layout.findViewById(R.id.wifi_password_et);
            mDeviceKeyBoard=(DeviceKeyBoard) layout.findViewById(R.id.view_device_keyboard);
            View positiveButton = layout.findViewById(R.id.positive_button);
            View negativeButton = layout.findViewById(R.id.negative_button);
            View capitalBtn=mDeviceKeyBoard.findViewById(R.id.button_capital_type);
            mDeviceKeyBoard.setOnKeyBoardClickListener(new OnKeyBoardClickListener() {
                @Override
                public void addChar(String s, View v) {
                    // The check runs before appending: at 62 characters one more key gives 63, and
                    // every later key is ignored until something is deleted.
                    if(pwdSb.length()<MAX_PWD){
                        pwdSb.append(s);
                        mPasswordEditText.setText(pwdSb);
                    }
                }

                @Override
                public void deleteChar() {
                    if (pwdSb.length() > 0){
                        pwdSb.deleteCharAt(pwdSb.length() - 1);
                    }
                    // Refreshes the display even when the buffer was already empty.
                    mPasswordEditText.setText(pwdSb);
                }

                @Override
                public void confirm() {

                }
            });
            if(mHasSSid){
                mSSIDView.setText(mSsid);
                mSSIDView.setVisibility(View.VISIBLE);
            }else{
                mSSIDView.setVisibility(View.GONE);
            }
            dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            positiveButton.setOnClickListener(v -> {
                // Takes a snapshot of the buffer at press time; later typing does not change these
                // values.
                password=pwdSb.toString();
                ssid=mSsid;
                if (mPositiveButtonClickListener!= null){
                    mPositiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                }
            });
            negativeButton.setOnClickListener(v -> {
                if (mNegativeButtonClickListener != null) {
                    mNegativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                }
            });
            positiveButton.setOnKeyListener((v, keyCode, event) -> {
                // Only key-down events are handled; returning false for key-up lets the default
                // handling continue.
                if (event.getAction() == KeyEvent.ACTION_UP){
                    return false;
                }
                // Left from the confirm button moves focus back into the keyboard
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT){
                    mDeviceKeyBoard.getLastView().requestFocus();
                    return true;
                }
                return false;
            });
            // Links the cancel button and the keyboard's capital key as left and right neighbours,
            // and hands the confirm button's id to the keyboard through setNextId.
            negativeButton.setNextFocusRightId(R.id.button_capital_type);
            capitalBtn.setNextFocusLeftId(R.id.negative_button);
            mDeviceKeyBoard.setNextId(R.id.positive_button);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);
            dialog.setContentView(layout);
            return dialog;
        }

        private void ToastMessage(String message) {
            if (mToast != null) {
                mToast.cancel();
            }
            mToast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
            mToast.setGravity(Gravity.CENTER, 0, 0);
            mToast.show();
        }
    }

    public interface WifiDialogEventListener{
        void dispatchKeyEvent(KeyEvent event);
    }
    public WifiDialogEventListener listener;
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The listener sees every event before the normal dialog handling, and since it returns
        // nothing it cannot consume the event.
        if (listener!=null){
            listener.dispatchKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowManager.LayoutParams layoutParams=new WindowManager.LayoutParams();
        // Copies the current window attributes so that only the width changes; the value 800 is in
        // pixels.
        layoutParams.copyFrom(Objects.requireNonNull(this.getWindow()).getAttributes());
        layoutParams.width=800;
        this.getWindow().setAttributes(layoutParams);


    }
}
