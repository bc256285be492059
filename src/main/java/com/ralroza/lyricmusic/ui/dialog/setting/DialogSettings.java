/*
 * Builds and drives a full-screen settings dialog with two layouts, chosen by vendor at
 * construction: a HUAXV row of tiles that swaps one sub-page at a time into sub_settings, and a
 * rotating disc of nine categories (index 0 to 8) whose setting button opens the selected
 * category's page in the same container. All clicks funnel through bottom_onclick, which switches
 * on view id, and remote-control keys go through onKeyDown, which picks an action by probing which
 * page views currently exist. Changes leave through OnCallBack, mostly as "prefix:value" strings
 * to Message, and nearly every interaction restarts the host's idle timer through keyTimeUpdate.
 * Outside code pushes state back in through the public setters and the wifi, Bluetooth and
 * update-finished entry points. setOnCallBack must be called before show, because several paths
 * use mOnCallBack without a null check.
 */
package com.ralroza.lyricmusic.ui.dialog.setting;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.ralroza.lyricmusic.ConstData;
import com.ralroza.lyricmusic.R;
import com.ralroza.lyricmusic.ToastUtils;
import com.ralroza.lyricmusic.Utils;
import com.ralroza.lyricmusic.common.AudioMode;
import com.ralroza.lyricmusic.common.DevModel;
import com.ralroza.lyricmusic.common.SSBgView;
import com.ralroza.lyricmusic.constant.Constants;
import com.ralroza.lyricmusic.constant.SystemConstants;
import com.ralroza.lyricmusic.manager.LyricFontManager;
import com.ralroza.lyricmusic.service.device.BluetoothConnectManager;
import com.ralroza.lyricmusic.service.device.DspManager;
import com.ralroza.lyricmusic.service.network.HttpManager;
import com.ralroza.lyricmusic.service.wifi.WifiController;
import com.ralroza.lyricmusic.ui.adapter.HuaxvWifiAdapter;
import com.ralroza.lyricmusic.ui.adapter.SanSuiWifiAdapter;
import com.ralroza.lyricmusic.ui.dialog.base.DialogCommon;
import com.ralroza.lyricmusic.ui.dialog.network.InputWifiPasswordDialog;
import com.ralroza.lyricmusic.view.DiscListener;
import com.ralroza.lyricmusic.view.DiscView;
import com.ralroza.lyricmusic.view.RotationDirection;
import com.ralroza.lyricmusic.view.TvRecyclerView;
import com.ralroza.lyricmusic.view.bright.BrightView;
import com.ralroza.lyricmusic.view.bright.BrightView2;
import com.ralroza.lyricmusic.view.keyboard.HuaxvDeviceKeyBoard;
import com.ralroza.lyricmusic.view.keyboard.OnKeyBoardClickListener;
import com.ralroza.sdk.Api;

import java.util.List;

import timber.log.Timber;

import utils.ApiUtils;
import utils.NetworkUtils;

public class DialogSettings<onDismiss> extends Dialog {
	private static final String TAG = "DialogSettings";
	/**
	 * Set once in the constructor from the vendor; selects the layout in onCreate and the branch
	 * taken by most public update methods.
	 */
	private boolean mIsHuaXuSetting = false;
	/**
	 * Id of the HUAXV tile opened last, -1 before any; showHuaXvSetting uses it to put focus back
	 * on that tile when the user returns to the tile row.
	 */
	private int mHuaXvSelectId = -1;
	private OnCallBack mOnCallBack = null;
	private Context mContext = null;
	/**
	 * Index of the current lyric font style, kept in 0..8 by onKeyDown's wrap-around and used to
	 * index the font name list.
	 */
	private int mLyricFontStyle = 0;
	/**
	 * Snapshot of mLyricFontStyle taken when the lyric page opens; the page's back button compares
	 * against it to decide between closing the dialog and returning to the disc.
	 */
	private int mLyricFontStyleStart = 0;
	/** 用户点击过的view */
	private View mClickView = null;
	/**
	 * While any of these three flags is true (panel pop animation, disc rotation, font card
	 * animation), bottom_onclick and onKeyDown return early, so views are not rebuilt or
	 * re-skinned mid-animation.
	 */
	private boolean mPopAnimation = false;
	private boolean mZhuanPanAnimation = false;
	private boolean mAnimationFlag = false;
	/**
	 * Tag that backPage dispatches on: "huaXuSet" for the tile row, "huaXuSetSon" for a sub-page,
	 * "huaXuSetSon_pwd" for the password page, "dialog" set from outside; dismiss clears it.
	 */
	private String currentPage = ""; //切换的页面

	/**
	 * Entry point for the start of a wifi scan; it forwards to the variant for the active layout,
	 * and any exception from the view lookups is logged and swallowed instead of reaching the
	 * caller.
	 */
	public void showWifiLoading() {
		try {
			if (mIsHuaXuSetting) {
				showHuaXvWifiLoading();
			} else {
				showSanSuiWifiLoading();
			}
		} catch (Exception e) {
			Timber.e(e, "报错了");
		}

	}

	/**
	 * A null list keeps the previous mWifiList, so the adapter simply redisplays the last results;
	 * the refresh then goes to the active layout's page.
	 */
	public void updateWifiList(List<WifiController.HandlerWifiInfo> wifilist) {
		if (wifilist != null) {
			mWifiList = wifilist;
		}
		if (mIsHuaXuSetting) {
			updateHuaXvWifiInfo();
		} else {
			updateSansSuiWifiInfo();
		}

	}

	/**
	 * Clears the scanning flag before any early return, so arrow keys into the list work again
	 * even if the wifi page is not open. It only updates views while the disc sits on index 2 and
	 * the wlan page exists, with rotateAnimation already created by showSanSuiWifiInfo.
	 */
	private void updateSansSuiWifiInfo() {
		isScanningWifi = false;
		Timber.v("updateSansSuiWifiInfo");
		if (mMainSettingIdx != 2) {
			return;
		}
		View mVRoot = findViewById(R.id.wlan);
		if (mVRoot == null || rotateAnimation == null) {
			Timber.v("view == null || rotateAnimation == null");
			return;
		}
		// The view changes are posted to the main looper, so this method can be called from any
		// thread.
		Handler mHandler = new Handler(Looper.getMainLooper());
		mHandler.post(() -> {
			ImageView v = mVRoot.findViewById(R.id.img_wifi_loading);
			v.clearAnimation();
			v.setVisibility(View.GONE);
			TvRecyclerView recycler = mVRoot.findViewById(R.id.id_sansui_wifi_recycler);
			recycler.setVisibility(View.VISIBLE);

			// The adapter is given the same list object that the item-click handler indexes,
			// keeping clicked positions and list entries in step.
			mWifiAdapter.setWifiList(mWifiList);
			mWifiAdapter.notifyDataSetChanged();
			Button b = mVRoot.findViewById(R.id.backspace_id);
			View refush = findViewById(R.id.sansui_v_wifi_refresh);
			// When the list cannot take focus, focus moves to the back button so it stays on a
			// visible control.
			if (!recycler.isFocusable()) {
				b.requestFocus();
			}
			mOnCallBack.keyTimeUpdate();
		});
	}

	/**
	 * Wires the wlan page that the setting click for index 2 has just added to sub_settings, so it
	 * must run after that addView because every view here is looked up from the dialog. It sets up
	 * the back and refresh buttons, the list and its adapter, then asks for a scan with the
	 * spinner showing.
	 */
	private void showSanSuiWifiInfo() {
		Timber.i("showSanSuiWifiInfo");
		isScanningWifi = false;
		TvRecyclerView recycler = findViewById(R.id.id_sansui_wifi_recycler);
		mWifiAdapter = new SanSuiWifiAdapter();
		View refush = findViewById(R.id.sansui_v_wifi_refresh);
		View backBtn = findViewById(R.id.backspace_id);
		ImageView v = findViewById(R.id.img_wifi_loading);
		// Created lazily and shared with getRotateAnimation: one full counter-clockwise turn (0 to
		// -360 degrees) about the view's centre every 2000 ms, repeating without end.
		if (rotateAnimation == null) {
			RotateAnimation roAni = new RotateAnimation(0, -360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			roAni.setInterpolator(new LinearInterpolator());
			roAni.setRepeatCount(Animation.INFINITE);
			roAni.setDuration(2000);
			rotateAnimation = roAni;
		}
		backBtn.setOnClickListener(bottom_onclick);
		// Key-up events pass through; on key-down, right jumps into the list's first item unless a
		// scan is running (the list is hidden then), and the key is consumed either way so default
		// focus search does not move focus.
		backBtn.setOnKeyListener((v1, keyCode, event) -> {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				return false;
			}
			boolean result = false;
			switch (keyCode) {
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					if (!isScanningWifi) {
						recycler.toFirstItem();
					}
					result = true;
					break;
			}
			if (result && mOnCallBack != null) {
				mOnCallBack.keyTimeUpdate();
			}
			return result;
		});
		refush.setOnClickListener(bottom_onclick);
		// Left from the refresh button jumps to the list's last item; unlike the back button, the
		// key is only consumed when no scan is running.
		refush.setOnKeyListener((v12, keyCode, event) -> {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				return false;
			}
			boolean result = false;
			switch (keyCode) {
				case KeyEvent.KEYCODE_DPAD_LEFT:
					if (!isScanningWifi) {
						if (!isScanningWifi) {
							recycler.toLastItem();
						}
						result = true;
					}
					break;
			}
			if (result && mOnCallBack != null) {
				mOnCallBack.keyTimeUpdate();
			}
			return result;
		});

		// The back button and the refresh button are registered as the list's neighbours on its
		// two ends.
		recycler.setPreviousView(backBtn);
		recycler.setNextView(refush);
		recycler.setLayoutManager(new LinearLayoutManager(mContext));
		recycler.setAdapter(mWifiAdapter);
		// Any key that is not a key-up inside the list restarts the idle timer.
		recycler.setListener(event -> {
			Timber.v("recycler.dispatchKeyEvent");
			if (event == null) {
				return;
			}
			if (event.getAction() != KeyEvent.ACTION_UP) {
				if (mOnCallBack != null) {
					mOnCallBack.keyTimeUpdate();
				}
			}
		});

		// The clicked position indexes mWifiList; the network already connected is ignored and any
		// other opens the password dialog, while an empty list only logs.
		mWifiAdapter.setListener(position -> {
			if (!mWifiList.isEmpty()) {
				WifiController.HandlerWifiInfo info = mWifiList.get(position);
				if (info.getState() != WifiController.WifiState.CONNECT) {
					Timber.v("去输入密码");
					showSanSuiWifiDialog(info);
				} else {
					Timber.v("选中的是当前连接的wifi");
				}
			} else {
				Timber.v("数据表为空 出错啦");
			}
		});

		// The scan and spinner start only when a callback is set; the list stays hidden until
		// updateSansSuiWifiInfo shows it.
		if (mOnCallBack != null) {
			mOnCallBack.scanWifi();
			recycler.setVisibility(View.GONE);
			v.setVisibility(View.VISIBLE);
			v.startAnimation(rotateAnimation);
		}

	}

	/**
	 * Opens the password dialog prefilled with the network's SSID. On confirm it sends "wifi:"
	 * plus the SSID and password held in InputWifiPasswordDialog's static fields, separated by a
	 * newline; SSID "Home" and password "abc" give "wifi:Home\nabc". The dialog is kept in
	 * mWifiDialog so dismiss can close it along with this one.
	 */
	private void showSanSuiWifiDialog(WifiController.HandlerWifiInfo info) {

		InputWifiPasswordDialog.Builder builder = new InputWifiPasswordDialog.Builder(mContext);
		builder.setHasSSid(true);
		builder.setSSID(info.getSSID());
		builder.setPositiveButtonClickListener((dialog, which) -> {
			dialog.dismiss();
			if (mOnCallBack != null) {
				String args = "wifi:" + InputWifiPasswordDialog.ssid + "\n" + InputWifiPasswordDialog.password;
				mOnCallBack.Message(args);
			}
			mWifiDialog = null;
			Timber.i("开始连接");
		});
		builder.setNegativeButtonClickListener((dialog, which) -> {
			dialog.dismiss();
			Timber.i("取消连接");
		});
		mWifiDialog = builder.create();
		// Keys typed in the password dialog keep the settings dialog's idle timer alive.
		mWifiDialog.listener = event -> {
			if (event == null) {
				return;
			}
			if (event.getAction() != KeyEvent.ACTION_UP) {
				if (mOnCallBack != null) {
					mOnCallBack.keyTimeUpdate();
				}
			}
		};
		mWifiDialog.show();

	}

	/**
	 * Switches the wlan page to its loading state, but only while the disc is on index 2 and the
	 * page has been built. Setting isScanningWifi blocks the arrow jumps into the list, and
	 * onKeyTimeUpdate asks the host for the long 300 extension for the length of the scan.
	 */
	private void showSanSuiWifiLoading() {
		Timber.v("showSanSuiWifiLoading");
		if (mMainSettingIdx != 2) {
			Timber.v("!mMainSettingIdx==2");
			return;
		}
		View mVRoot = findViewById(R.id.wlan);
		if (mVRoot == null || rotateAnimation == null) {
			Timber.v("view == null || rotateAnimation == null");
			return;
		}
		isScanningWifi = true;
		onKeyTimeUpdate();
		Handler mHandler = new Handler(Looper.getMainLooper());
		mHandler.post(() -> {
			ImageView v = mVRoot.findViewById(R.id.img_wifi_loading);
			v.setVisibility(View.VISIBLE);
			v.startAnimation(rotateAnimation);
			TvRecyclerView recycler = mVRoot.findViewById(R.id.id_sansui_wifi_recycler);
			recycler.setVisibility(View.GONE);

			Button b = mVRoot.findViewById(R.id.backspace_id);
			View refush = findViewById(R.id.sansui_v_wifi_refresh);
			if (!recycler.isFocusable()) {
				b.requestFocus();
			}
		});
		Timber.v("showSanSuiWifiLoading End");
	}

	/**
	 * Stores the network type and name, which showSettingBg also reads, and rewrites the disc
	 * label right away only while the disc sits on the wifi index 2.
	 */
	public void setNetWorkInfo(String type, String name) {
		mNetWorkType = type;
		mNetWorkName = name;
		Timber.i("setNetWorkInfo mNetWorkType = %s", mNetWorkType);
		Timber.i("setNetWorkInfo mNetWorkName = %s", mNetWorkName);

		TextView mTvTag = findViewById(R.id.setting_mainid_bt);
		TextView mTvWifiName = findViewById(R.id.setting_mainid_bt1);
		if (mMainSettingIdx == 2) {
			if (mTvTag != null && mTvWifiName != null) {
				mTvTag.setText(R.string.string_sansui_bt1);
				if (mTvWifiName != null) {
					// The name "Ethernet" shows the LAN string, a null or empty name shows
					// string_blue_status, and any other name is shown as given.
					if (mNetWorkName != null && mNetWorkName.length() > 0) {
						if (mNetWorkName.equals("Ethernet")) {
							mTvWifiName.setText(R.string.string_network_lan);
						} else {
							mTvWifiName.setText(mNetWorkName);
						}
					} else {
						mTvWifiName.setText(mContext.getResources().getString(R.string.string_blue_status));
					}
				}
				mTvTag.setVisibility(View.VISIBLE);
				mTvWifiName.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Shared spinner animation; the wifi loading methods also treat a null value as a sign that no
	 * wifi page has been built yet.
	 */
	RotateAnimation rotateAnimation = null;

	private String mNetWorkType = null;
	private String mNetWorkName = null;

	/**
	 * Rotation start blocks input through mZhuanPanAnimation; rotation end refreshes the label and
	 * panel icon for the new mMainSettingIdx and then releases input.
	 */
	DiscListener discListener = new DiscListener() {
		@Override
		public void rotationEnd(int index) {
			showSettingBg();
			setIconButton();
			mZhuanPanAnimation = false;
		}

		@Override
		public void rotationStart(int index) {
			mZhuanPanAnimation = true;
		}
	};
	private SanSuiWifiAdapter mWifiAdapter = null;
	/**
	 * True between a scan starting and its results arriving; arrow keys from the buttons will not
	 * enter the hidden list, and onKeyDown asks for the long timeout.
	 */
	private boolean isScanningWifi = false;
	private InputWifiPasswordDialog mWifiDialog = null;

	/**
	 * Resets the static system-update flags so results from an earlier dialog do not carry over,
	 * and gives the window the dialog_pop animation style.
	 */
	public DialogSettings(final Context context, int index) {
		super(context, R.style.Lyric_Settings);
		if (ConstData.Vendor.HUAXV == ConstData.getVendor()) {
			mIsHuaXuSetting = true;
		} else {
			mIsHuaXuSetting = false;
		}
		setSysIsCheck(false);
		setSysNeedUpdate(false);
		getWindow().setWindowAnimations(R.style.dialog_pop);
		mContext = context;
	}

	/**
	 * Shared by the background tiles: any key restarts the idle timer, and returning false lets
	 * the key go on to normal focus handling.
	 */
	View.OnKeyListener onKeyListener = (v, keyCode, event) -> {
		if (mOnCallBack != null) {
			mOnCallBack.keyTimeUpdate();
		}
		return false;
	};
	/**
	 * 激活 恢复出厂设置
	 */
	private int mResetActive = 0;
	/**
	 * With mResetActive above, holds the time of the last tap on about item fun1, so only taps
	 * less than 2000 ms apart count toward the deactivation trigger.
	 */
	private long mResetTime = 0;

	/**
	 * 上传日志
	 */
	private int uploadLog = 0;
	/**
	 * With uploadLog above, holds the time of the last tap on about item fun2, counted the same
	 * way toward a log upload.
	 */
	private long mIntervalTime = 0;

	/**
	 * The single click handler for both layouts. It re-arms the refresh message and restarts the
	 * idle timer before the animation guard, so even a click that is ignored counts as activity.
	 */
	private final View.OnClickListener bottom_onclick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Timber.v("onClick!!!");
			refreshTime(RESET_TIME);
			if (mOnCallBack != null) {
				mOnCallBack.keyTimeUpdate();
			}
			if (mZhuanPanAnimation || mPopAnimation || mAnimationFlag) {
				return;
			}
			switch (v.getId()) {
				// Formatting is refused while the update-check card is visible; otherwise the idle
				// time is extended to 10, and on confirmation the dialog closes before resetApp
				// runs.
				case R.id.app_format_id:
					if (findViewById(R.id.card_version).getVisibility() == View.VISIBLE) {
						ToastUtils.INSTANCE.message(mContext, R.string.hint_wait_check_update);
						break;
					}
					mOnCallBack.keyTimeUpdate(10);
					DialogCommon.Companion.showFormatDevDialog(mContext, v1 -> {
						DialogSettings.this.dismiss();
						mOnCallBack.resetApp();
					});
					break;
				// Update checks need a network; without one, only a toast is shown.
				case R.id.app_update_id:
					if (NetworkUtils.INSTANCE.isNetworkAvailable(mContext)) {
						showSanSuiCheckUpdate();
					} else {
						ToastUtils.INSTANCE.message(mContext, R.string.not_network_hint);
					}
					break;
				case R.id.backspace_id:
					showSetting();
					break;
				case R.id.backspace_id1:
					showSetting();
					break;
				// Opens the page for the current disc index: 0 brightness, 1 sound effects, 2
				// wlan, 3 Bluetooth, 4 app, 5 version, 6 white noise, 7 lyric font, 8 background.
				// Each branch calls showSubSetting, inflates its layout into sub_settings and
				// wires the page's back button.
				case R.id.setting:
					Timber.v("mMainSettingIdx=" + "mMainSettingIdx");
					if (mMainSettingIdx == 0) {
						mClickView = v;
						showSubSetting();
						Timber.v("setting1");
						FrameLayout bl = findViewById(R.id.sub_settings);
						LayoutInflater mLayoutInflater = getLayoutInflater();
						View vl = mLayoutInflater.inflate(R.layout.brightness, null);

						bl.addView(vl);
						setBackSpaceFunction(0);
						Button backspace_id = findViewById(R.id.backspace_id);
						backspace_id.requestFocus();
						// The bar is looked up inside the new page; onKeyDown later finds it by id
						// to know the brightness page is open.
						BrightView bright_id = vl.findViewById(R.id.bright_id);
						bright_id.setValue(ConstData.getBrightness());
						bright_id.invalidate();
					}
					// The white-noise layout uses backspace_id1 instead of backspace_id, so
					// setBackSpaceFunction(1) wires that button.
					if (mMainSettingIdx == 6) {
						mClickView = v;
						showSubSetting();
						Timber.v("setting2");
						FrameLayout bl = findViewById(R.id.sub_settings);
						LayoutInflater mLayoutInflater = getLayoutInflater();
						View vl = mLayoutInflater.inflate(R.layout.whitenoise, null);
						bl.addView(vl);

						ImageView imgView1 = vl.findViewById(R.id.whitenoise_id1);
						imgView1.setOnClickListener(bottom_onclick);
						imgView1.setNextFocusLeftId(R.id.backspace_id1);
						imgView1.requestFocus();
						ImageView imgView2 = vl.findViewById(R.id.whitenoise_id2);
						imgView2.setOnClickListener(bottom_onclick);
						// Later requestFocus calls win, so focus ends on the tile of the mode now
						// playing, or on the first tile when nothing or mode 1 plays.
						if (mWhiteNoiseMode == 2) {
							imgView2.requestFocus();
						}
						ImageView imgView3 = vl.findViewById(R.id.whitenoise_id3);
						imgView3.setOnClickListener(bottom_onclick);
						if (mWhiteNoiseMode == 3) {
							imgView3.requestFocus();
						}
						ImageView imgView4 = vl.findViewById(R.id.whitenoise_id4);
						imgView4.setOnClickListener(bottom_onclick);
						imgView4.setNextFocusRightId(R.id.backspace_id1);
						if (mWhiteNoiseMode == 4) {
							imgView4.requestFocus();
						}

						setBackSpaceFunction(1);
						Button backspace_id1 = findViewById(R.id.backspace_id1);
						if (backspace_id1 != null) {
							// Left and right wrap through the back button: back to tile 1 on the
							// right, back to tile 4 on the left.
							backspace_id1.setNextFocusRightId(R.id.whitenoise_id1);
							backspace_id1.setNextFocusLeftId(R.id.whitenoise_id4);
						}
						tagWhiteNoise(vl, mWhiteNoiseMode, mWhiteNoiseModeLast);
					}
					// Effect tiles 1 to 4 stand for mEffectMode 0 to 3, and focus starts on the
					// tile of the current mode.
					if (mMainSettingIdx == 1) {
						mClickView = v;
						showSubSetting();
						Timber.v("setting3");
						FrameLayout bl = findViewById(R.id.sub_settings);
						LayoutInflater mLayoutInflater = getLayoutInflater();
						View vl = mLayoutInflater.inflate(R.layout.soundeffects, null);
						bl.addView(vl);

						ImageView imgView1 = vl.findViewById(R.id.soundeffect_id1);
						imgView1.setOnClickListener(bottom_onclick);
						imgView1.setNextFocusLeftId(R.id.backspace_id);
						if (mEffectMode == 0) {
							imgView1.requestFocus();
						}
						ImageView imgView2 = vl.findViewById(R.id.soundeffect_id2);
						imgView2.setOnClickListener(bottom_onclick);
						if (mEffectMode == 1) {
							imgView2.requestFocus();
						}
						ImageView imgView3 = vl.findViewById(R.id.soundeffect_id3);
						imgView3.setOnClickListener(bottom_onclick);
						if (mEffectMode == 2) {
							imgView3.requestFocus();
						}
						ImageView imgView4 = vl.findViewById(R.id.soundeffect_id4);
						imgView4.setOnClickListener(bottom_onclick);
						imgView4.setNextFocusRightId(R.id.backspace_id);
						if (mEffectMode == 3) {
							imgView4.requestFocus();
						}

						setBackSpaceFunction(0);
						Button backspace_id1 = findViewById(R.id.backspace_id);
						if (backspace_id1 != null) {
							backspace_id1.setNextFocusRightId(R.id.soundeffect_id1);
							backspace_id1.setNextFocusLeftId(R.id.soundeffect_id4);
						}
						tagAudioEffect(vl);
					}
					// Focus starts on the disconnect button when a device is connected, otherwise
					// on the back button; the disconnect button is hidden with no connection.
					if (mMainSettingIdx == 3) {
						mClickView = v;
						showSubSetting();
						Timber.v("setting4");
						FrameLayout bl = findViewById(R.id.sub_settings);
						LayoutInflater mLayoutInflater = getLayoutInflater();
						View vl = mLayoutInflater.inflate(R.layout.bluetooth, null);
						bl.addView(vl);
						Button bt_dis_id = vl.findViewById(R.id.bt_dis_id);
						bt_dis_id.setOnClickListener(bottom_onclick);
						Button backspace_id = vl.findViewById(R.id.backspace_id);
						backspace_id.setOnClickListener(bottom_onclick);
						if (BluetoothConnectManager.INSTANCE.isConnected()) {
							bt_dis_id.requestFocus();
						} else {
							backspace_id.requestFocus();
						}

						TextView tvName = vl.findViewById(R.id.bt_name_id);
						if (tvName != null) {
							if (BluetoothConnectManager.INSTANCE.isConnected()) {
								tvName.setText(BluetoothConnectManager.INSTANCE.getName());
								bt_dis_id.setVisibility(View.VISIBLE);
							} else {
								tvName.setText(mContext.getResources().getString(R.string.string_blue_status));
								bt_dis_id.setVisibility(View.GONE);
							}
						}

					}

					if (mMainSettingIdx == 2) {
						mClickView = v;
						showSubSetting();
						Timber.v("setting5");
						FrameLayout bl = findViewById(R.id.sub_settings);
						LayoutInflater mLayoutInflater = getLayoutInflater();
						View vl = mLayoutInflater.inflate(R.layout.wlan, null);
						bl.addView(vl);
						// Builds the list and starts the scan; this relies on the wlan layout
						// having just been added.
						showSanSuiWifiInfo();
						setBackSpaceFunction(0);
						Button backspace_id = findViewById(R.id.backspace_id);
						if (backspace_id != null) {
							backspace_id.requestFocus();
						}

					}
					if (mMainSettingIdx == 4) {
						mClickView = v;
						showSubSetting();
						Timber.v("setting6");
						// The app page asks the host for an idle time of 12 rather than the
						// default restart.
						mOnCallBack.keyTimeUpdate(12);
						FrameLayout bl = findViewById(R.id.sub_settings);
						LayoutInflater mLayoutInflater = getLayoutInflater();
						View vl = mLayoutInflater.inflate(R.layout.app, null);
						bl.addView(vl);
						setBackSpaceFunction(0);
						Button backspace_id = findViewById(R.id.backspace_id);
						if (backspace_id != null) {
							backspace_id.requestFocus();
						}
					}
					// One tile per SSBgView value; clicking a tile sends that value's message
					// string and closes the dialog, and the back button wraps focus to the first
					// and last tiles.
					if (mMainSettingIdx == 8) {
						mClickView = v;
						showSubSetting();
						Timber.v("setting7");
						FrameLayout bl = findViewById(R.id.sub_settings);
						LayoutInflater mLayoutInflater = getLayoutInflater();
						View vl = mLayoutInflater.inflate(R.layout.background, null);
						bl.addView(vl);
						SSBgView[] ssImgViews = SSBgView.values();
						int size = ssImgViews.length;
						for (int i = 0; i < size; i++) {
							ImageView imgView = vl.findViewById(ssImgViews[i].getId());
							imgView.setOnKeyListener(onKeyListener);
							// Each lambda captures its own message string from this iteration.
							String msg = ssImgViews[i].getMsg();
							imgView.setOnClickListener(v1 -> {
								if (mOnCallBack != null) {
									mOnCallBack.Message(msg);
								}
								DialogSettings.this.dismiss();
							});
							if (i == 0) {
								imgView.setNextFocusLeftId(R.id.backspace_id);
								imgView.requestFocus();
							} else if (i == size - 1) {
								imgView.setNextFocusRightId(R.id.backspace_id);
							}
						}
						Button backspace_id1 = findViewById(R.id.backspace_id);
						if (backspace_id1 != null) {
							backspace_id1.setNextFocusRightId(ssImgViews[0].getId());
							backspace_id1.setNextFocusLeftId(ssImgViews[size - 1].getId());
						}
						setBackSpaceFunction(0);
						tagBg(vl);
					}
					// The three stacked cards style_id3, style_id2 and style_id1 show fonts s+1,
					// s+2 and s+3 for style index s, wrapping after 9; style 7 gives fonts 8, 9
					// and 1.
					if (mMainSettingIdx == 7) {
						mClickView = v;
						showSubSetting();
						Timber.v("setting8");
						FrameLayout bl = findViewById(R.id.sub_settings);
						LayoutInflater mLayoutInflater = getLayoutInflater();
						View vl = mLayoutInflater.inflate(R.layout.lyric, null);
						bl.addView(vl);
						mLyricFontStyleStart = mLyricFontStyle;
						ImageView iv1 = vl.findViewById(R.id.style_id3);
						ImageView iv2 = vl.findViewById(R.id.style_id2);
						ImageView iv3 = vl.findViewById(R.id.style_id1);
						TextView lyric_title = vl.findViewById(R.id.lyric_title);
						lyric_title.setText(LyricFontManager.INSTANCE.getSANSUI_FONT_NAME_LIST().get(mLyricFontStyle));

						if (mLyricFontStyle == 0) {
							iv1.setBackgroundResource(R.drawable.sansui_font_1);
							iv2.setBackgroundResource(R.drawable.sansui_font_2);
							iv3.setBackgroundResource(R.drawable.sansui_font_3);

						} else if (mLyricFontStyle == 1) {
							iv1.setBackgroundResource(R.drawable.sansui_font_2);
							iv2.setBackgroundResource(R.drawable.sansui_font_3);
							iv3.setBackgroundResource(R.drawable.sansui_font_4);

						} else if (mLyricFontStyle == 2) {
							iv1.setBackgroundResource(R.drawable.sansui_font_3);
							iv2.setBackgroundResource(R.drawable.sansui_font_4);
							iv3.setBackgroundResource(R.drawable.sansui_font_5);

						} else if (mLyricFontStyle == 3) {
							iv1.setBackgroundResource(R.drawable.sansui_font_4);
							iv2.setBackgroundResource(R.drawable.sansui_font_5);
							iv3.setBackgroundResource(R.drawable.sansui_font_6);
						} else if (mLyricFontStyle == 4) {
							iv1.setBackgroundResource(R.drawable.sansui_font_5);
							iv2.setBackgroundResource(R.drawable.sansui_font_6);
							iv3.setBackgroundResource(R.drawable.sansui_font_7);
						} else if (mLyricFontStyle == 5) {
							iv1.setBackgroundResource(R.drawable.sansui_font_6);
							iv2.setBackgroundResource(R.drawable.sansui_font_7);
							iv3.setBackgroundResource(R.drawable.sansui_font_8);
						} else if (mLyricFontStyle == 6) {
							iv1.setBackgroundResource(R.drawable.sansui_font_7);
							iv2.setBackgroundResource(R.drawable.sansui_font_8);
							iv3.setBackgroundResource(R.drawable.sansui_font_9);
						} else if (mLyricFontStyle == 7) {
							iv1.setBackgroundResource(R.drawable.sansui_font_8);
							iv2.setBackgroundResource(R.drawable.sansui_font_9);
							iv3.setBackgroundResource(R.drawable.sansui_font_1);
						} else if (mLyricFontStyle == 8) {
							iv1.setBackgroundResource(R.drawable.sansui_font_9);
							iv2.setBackgroundResource(R.drawable.sansui_font_1);
							iv3.setBackgroundResource(R.drawable.sansui_font_2);
						}

						// Fixed positions stack the cards with a 15-unit step on both axes:
						// style_id1 at (716,30), style_id2 at (701,15) and style_id3 at (686,0).
						AbsoluteLayout.LayoutParams param1 = (AbsoluteLayout.LayoutParams) iv3.getLayoutParams();
						param1.x = 716;
						param1.y = 30;
						iv3.setLayoutParams(param1);

						AbsoluteLayout.LayoutParams param2 = (AbsoluteLayout.LayoutParams) iv2.getLayoutParams();
						param2.x = 701;
						param2.y = 15;
						iv2.setLayoutParams(param2);

						AbsoluteLayout.LayoutParams param3 = (AbsoluteLayout.LayoutParams) iv1.getLayoutParams();
						param3.x = 686;
						param3.y = 0;
						iv1.setLayoutParams(param3);

						Button backspace_id = findViewById(R.id.backspace_id);
						backspace_id.requestFocus();
						// If the style changed during this visit the dialog closes; otherwise it
						// returns to the disc.
						backspace_id.setOnClickListener(v1 -> {
							if (mLyricFontStyleStart != mLyricFontStyle)
								DialogSettings.this.dismiss();
							else
								showSetting();
						});
					}
					// Shows the system version from the ro.product.version property, the MAC
					// address and the app version name, with focus on the update button.
					if (mMainSettingIdx == 5) {
						mClickView = v;
						showSubSetting();
						Timber.v("setting9");
						FrameLayout bl = findViewById(R.id.sub_settings);
						LayoutInflater mLayoutInflater = getLayoutInflater();
						View vl = mLayoutInflater.inflate(R.layout.version, null);
						bl.addView(vl);

						TextView tvAppVersion = vl.findViewById(R.id.version_id2);
						TextView tvSystemVersion = vl.findViewById(R.id.firmware_version_id);
						TextView tvMac = vl.findViewById(R.id.id_ss_mac);
						if (tvSystemVersion != null) {
							String ss_about3 = mContext.getResources().getString(R.string.string_ss_about3);
							// Read through the SDK's property accessor; the text is built as the
							// label, a space and the value.
							String buildVersion = Api.getProperties("ro.product.version");
							tvSystemVersion.setText(ss_about3 + " " + buildVersion);
						}
						if (tvMac != null) {
							String hx_about2 = mContext.getResources().getString(R.string.string_huaxv_about2);
							tvMac.setText(hx_about2 + " " + ApiUtils.getMac());
						}
						String ss_about4 = mContext.getResources().getString(R.string.string_ss_about4);
						tvAppVersion.setText(ss_about4 + " " + Utils.getAppVersionName(mContext));

						Button app_update = vl.findViewById(R.id.app_update_id);
						app_update.setOnClickListener(bottom_onclick);
						app_update.requestFocus();
						Button app_format = vl.findViewById(R.id.app_format_id);
						app_format.setOnClickListener(bottom_onclick);
						setBackSpaceFunction(0);
					}
					break;
				// On HUAXV sub-pages the exit button rebuilds the tile row.
				case R.id.id_huaxv_exit:
					showHuaXvSetting();
					Timber.v("v.getid = 返回");
					break;
				// REMIVE_TIME cancels the pending refresh message without arming a new one before
				// the dialog closes.
				case R.id.id_huaxv_backspace:
					Timber.v("v.getid = 退出");
					refreshTime(REMIVE_TIME);
					dismiss();
					break;
				case R.id.id_huaxv_setting_bt:
					Timber.v("v.getid = 蓝牙");
					// Each tile records its id so returning to the tile row puts focus back on it.
					mHuaXvSelectId = v.getId();
					showHuaXvSubSettingBt();
					break;
				case R.id.id_huaxv_setting_match:
					mHuaXvSelectId = v.getId();
					Timber.v("v.getid = 配对");
					showHuaXvSubSettingMatch();
					break;
				case R.id.id_huaxv_setting_lyric:
					mHuaXvSelectId = v.getId();
					Timber.v("v.getid = 歌词");
					showHuaXvSubSettingLyric();
					break;
				case R.id.id_huaxv_setting_audio:
					mHuaXvSelectId = v.getId();
					Timber.v("v.getid = 音频");
					showHuaXvSubSettingAudio();
					break;
				case R.id.id_huaxv_setting_service:
					mHuaXvSelectId = v.getId();
					Timber.v("v.getid = 服务");
					showHuaXvSubSettingService();
					break;
				case R.id.id_huaxv_setting_wifi:
					mHuaXvSelectId = v.getId();
					Timber.v("v.getid = WiFi");
					showHuaXvSubSettingWiFi(false);
					break;
				case R.id.id_huaxv_setting_light:
					mHuaXvSelectId = v.getId();
					Timber.v("v.getid = light");
					showHuaXvSubSettingBright();
					break;
				case R.id.id_huaxv_setting_about:
					mHuaXvSelectId = v.getId();
					Timber.v("v.getid = about");
					showHuaXvSubSettingAbout();
					// Opening About restarts the deactivation tap count.
					mResetActive = 0; //Cancel reset
					break;

				case R.id.id_huaxv_setting_fun1:
					Timber.v("v.getid = 断开蓝牙");
					BluetoothConnectManager.INSTANCE.disconnect();
					break;
				case R.id.id_huaxv_about_fun1:

					long currentTimeMillis = System.currentTimeMillis();
					// A tap within 2000 ms of the previous one increments the count, while a
					// longer gap restarts it at 1; taps at 0, 1500 and 3000 ms count 1, 2, 3, and
					// a further tap at 5500 ms restarts at 1.
					mResetActive = currentTimeMillis - mResetTime <= 2000 ? ++mResetActive : 1;
					mResetTime = currentTimeMillis;

					// The eleventh rapid tap (count above 10) sends "act:0" over BLE, shows a
					// toast and resets the app.
					if (mResetActive > 10) {
						Utils.sendBleMessage("act:0");
						String skip_des = mContext.getResources().getString(R.string.string_huaxv_skip_deactive);
						ToastUtils.INSTANCE.message(mContext, skip_des);
						mOnCallBack.resetApp();
					}
					break;
				case R.id.id_huaxv_about_fun2:

					long ct = System.currentTimeMillis();
					// The same 2000 ms tap counting as fun1; on the eleventh rapid tap the log is
					// uploaded and the count drops to 0, so the next tap counts as 1 again.
					uploadLog = ct - mIntervalTime <= 2000 ? ++uploadLog : 1;
					mIntervalTime  = ct;

					if(uploadLog > 10) {
						HttpManager.INSTANCE.doUploadLog(mContext);
						uploadLog = 0;
					}
					break;
				case R.id.id_huaxv_about_fun3:
					Timber.v("v.getid = 系统检查更新");
					if (NetworkUtils.INSTANCE.isNetworkAvailable(mContext)) {
						cmdSysCheckHxUpdate();
					} else {
						ToastUtils.INSTANCE.message(mContext, R.string.not_network_hint);
					}
					break;
				case R.id.id_huaxv_about_fun4:
					Timber.v("v.getid = 检查更新");
					if (NetworkUtils.INSTANCE.isNetworkAvailable(mContext)) {
						cmdAppCheckHxUpdate();
					} else {
						ToastUtils.INSTANCE.message(mContext, R.string.not_network_hint);
					}
					break;
				// Only asks the host for a new scan; the loading view is switched by
				// showWifiLoading.
				case R.id.sansui_v_wifi_refresh:
					if (mOnCallBack != null) {
						mOnCallBack.scanWifi();
					}
					break;
				case R.id.id_huaxv_lyric:
					// Resets the DSP and confirms with a toast.
					DspManager.INSTANCE.resetDsp();
					ToastUtils.INSTANCE.message("歌词重置成功");
					break;
				// The message value is one more than the mEffectMode the tile stands for: tile 1
				// (mode 0) sends "effect:1".
				case R.id.soundeffect_id1:
					if (mOnCallBack != null)
						mOnCallBack.Message("effect:1");
					break;
				case R.id.soundeffect_id2:
					if (mOnCallBack != null)
						mOnCallBack.Message("effect:2");
					break;
				case R.id.soundeffect_id3:
					if (mOnCallBack != null)
						mOnCallBack.Message("effect:3");
					break;
				case R.id.soundeffect_id4:
					if (mOnCallBack != null)
						mOnCallBack.Message("effect:4");
					break;
				case R.id.bt_dis_id:
					BluetoothConnectManager.INSTANCE.disconnect();
					break;
				// A tile toggles: clicking the mode now playing sends 0 and hides its mark, and
				// any other tile marks itself and sends its own number. With mode 2 playing, tile
				// 2 sends "whilevoice:0" and tile 3 sends "whilevoice:3". mWhiteNoiseMode is not
				// changed here; it follows setWhiteNoiseMode.
				case R.id.whitenoise_id1:
					int mode = mWhiteNoiseMode != 1 ? 1 : 0;
					if (mode == 0) {
						findViewById(R.id.whitenoise_id11).setVisibility(View.INVISIBLE);
					} else {
						tagWhiteNoise(null, mode, mWhiteNoiseMode);
					}
					mOnCallBack.Message("whilevoice:" + mode);
					break;
				case R.id.whitenoise_id2:
					mode = mWhiteNoiseMode != 2 ? 2 : 0;
					if (mode == 0) {
						findViewById(R.id.whitenoise_id22).setVisibility(View.INVISIBLE);
					} else {
						tagWhiteNoise(null, mode, mWhiteNoiseMode);
					}
					mOnCallBack.Message("whilevoice:" + mode);
					break;
				case R.id.whitenoise_id3:
					mode = mWhiteNoiseMode != 3 ? 3 : 0;
					if (mode == 0) {
						findViewById(R.id.whitenoise_id33).setVisibility(View.INVISIBLE);
					} else {
						tagWhiteNoise(null, mode, mWhiteNoiseMode);
					}
					mOnCallBack.Message("whilevoice:" + mode);
					break;
				case R.id.whitenoise_id4:
					mode = mWhiteNoiseMode != 4 ? 4 : 0;
					if (mode == 0) {
						findViewById(R.id.whitenoise_id44).setVisibility(View.INVISIBLE);
					} else {
						tagWhiteNoise(null, mode, mWhiteNoiseMode);
					}
					mOnCallBack.Message("whilevoice:" + mode);
					break;
				default:
					Timber.v("v.getid = " + v.getId());
					break;
			}
		}
	};

	/**
	 * Adapter for the HUAXV wifi list; it survives password-page visits so the list can be shown
	 * again without a new scan.
	 */
	HuaxvWifiAdapter huaxvWifiAdapter = null;
	/**
	 * Last scan results, shared by both layouts' item-click handlers and replaced only by a
	 * non-null updateWifiList argument.
	 */
	List<WifiController.HandlerWifiInfo> mWifiList = null;

	/**
	 * Acts only after the HUAXV wifi page has created its adapter. The list is handed over at
	 * once, while showing the list, stopping the spinner and notifying the adapter are posted to
	 * the main looper.
	 */
	private void updateHuaXvWifiInfo() {
		isScanningWifi = false;
		Timber.v("updateHuaXvWifiInfo");
		if (huaxvWifiAdapter != null) {
			huaxvWifiAdapter.setWifiList(mWifiList);
			Handler mHandler = new Handler(Looper.getMainLooper());
			mHandler.post(() -> {
				ImageView v = findViewById(R.id.img_wifi_loading);
				TvRecyclerView recycler = findViewById(R.id.id_huaxv_wifi_recycler_view);
				if (recycler != null) {
					recycler.setVisibility(View.VISIBLE);
				}
				if (v != null) {
					v.clearAnimation();
					v.setVisibility(View.GONE);
				}
				huaxvWifiAdapter.notifyDataSetChanged();
				View backBtn = findViewById(R.id.id_huaxv_exit);
				if (backBtn != null) {
					backBtn.requestFocus();
				}
			});
			mOnCallBack.keyTimeUpdate();
		}
	}

	/**
	 * Rebuilds the HUAXV wifi page. With showList false it creates a new adapter, shows the
	 * spinner and starts a scan; with true, used on return from the password page, it keeps the
	 * existing adapter and shows the last list without scanning.
	 */
	private void showHuaXvSubSettingWiFi(boolean showList) {
		Timber.v("showHuaXvSubSettingWiFi");
		currentPage = "huaXuSetSon";
		isScanningWifi = false;
		FrameLayout container = findViewById(R.id.sub_settings);
		container.removeAllViews();
		LayoutInflater mLayoutInflater = getLayoutInflater();
		View mVRoot = mLayoutInflater.inflate(R.layout.huaxu_wifi, null);
		container.addView(mVRoot);
		ImageView v = findViewById(R.id.img_wifi_loading);
		TvRecyclerView recycler = findViewById(R.id.id_huaxv_wifi_recycler_view);
		recycler.setListener(event -> {
			Timber.v("recycler.dispatchKeyEvent");
			if (event == null) {
				return;
			}
			if (event.getAction() != KeyEvent.ACTION_UP) {
				if (mOnCallBack != null) {
					mOnCallBack.keyTimeUpdate();
				}
			}
		});

		recycler.setLayoutManager(new LinearLayoutManager(mContext));
		if (!showList) {
			huaxvWifiAdapter = new HuaxvWifiAdapter();
		}
		// Covers a first call with showList true, when no adapter exists yet.
		if (huaxvWifiAdapter == null) {
			huaxvWifiAdapter = new HuaxvWifiAdapter();

		}
		recycler.setAdapter(huaxvWifiAdapter);

		View backBtn = mVRoot.findViewById(R.id.id_huaxv_exit);
		backBtn.setOnClickListener(bottom_onclick);
		backBtn.requestFocus();
		// Right jumps to the first network and left to the last, both only when no scan is
		// running; the key is consumed only when the jump happens.
		backBtn.setOnKeyListener((v1, keyCode, event) -> {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				return false;
			}
			boolean result = false;
			switch (keyCode) {
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					Timber.v("keyCode");
					Timber.v("mWifiAdapter.getItemCount()>0  ==%s", huaxvWifiAdapter.getItemCount() > 0);
					if (!isScanningWifi) {
						recycler.toFirstItem();
						result = true;
					}
					break;
				case KeyEvent.KEYCODE_DPAD_LEFT:
					if (!isScanningWifi) {
						recycler.toLastItem();
						result = true;
					}
					break;
			}
			if (result && mOnCallBack != null) {
				mOnCallBack.keyTimeUpdate();
			}
			return result;
		});

		// The exit button is the list's neighbour on both ends because it is the page's only other
		// control.
		recycler.setPreviousView(backBtn);
		recycler.setNextView(backBtn);

		// Any network except the one already connected opens the on-screen password page.
		huaxvWifiAdapter.setListener(position -> {
			if (mWifiList != null) {
				WifiController.HandlerWifiInfo info = mWifiList.get(position);
				if (info.getState() != WifiController.WifiState.CONNECT) {
					Timber.v("去输入密码");
					showHuaXvSetWifiPwd(info);
				}
			} else {
				Timber.v("数据表为空 出错啦");
			}
		});
		if (!showList) {
			recycler.setVisibility(View.GONE);
			v.setVisibility(View.VISIBLE);
			// getRotateAnimation creates the spinner if needed, which also lets
			// showHuaXvWifiLoading's null check pass later.
			v.startAnimation(getRotateAnimation());
			if (mOnCallBack != null) {
				mOnCallBack.scanWifi();
			}
		} else {
			recycler.setVisibility(View.VISIBLE);
			v.setVisibility(View.GONE);
		}
	}

	/**
	 * Counts right-arrow presses made while brightness is at 100 or more; opening the HUAXV
	 * brightness page and any left-arrow press reset it.
	 */
	private int enterFactoryCount = 0;

	/**
	 * Opens the HUAXV brightness page with the bar set to the stored brightness; onKeyDown changes
	 * it when it finds bright_id2.
	 */
	private void showHuaXvSubSettingBright() {
		currentPage = "huaXuSetSon";
		FrameLayout bl = findViewById(R.id.sub_settings);
		bl.removeAllViews();
		LayoutInflater mLayoutInflater = getLayoutInflater();
		View vl = mLayoutInflater.inflate(R.layout.huaxv_bright, null);
		bl.addView(vl);
		View mVBackBtn = vl.findViewById(R.id.id_huaxv_exit);
		mVBackBtn.setOnClickListener(bottom_onclick);
		mVBackBtn.requestFocus();
		BrightView2 viewById = vl.findViewById(R.id.bright_id2);
		viewById.setProgress(ConstData.getBrightness());
		enterFactoryCount = 0;
	}

	/* Show about in setting. */
	private void showHuaXvSubSettingAbout() {
		// The version is requested before the page is built; fun7 below shows whatever version
		// DspManager holds at build time.
		DspManager.INSTANCE.requestDspVersion();
		currentPage = "huaXuSetSon";
		FrameLayout bl = findViewById(R.id.sub_settings);
		bl.removeAllViews();
		LayoutInflater mLayoutInflater = getLayoutInflater();
		View vl = mLayoutInflater.inflate(R.layout.huaxv_about, null);
		bl.addView(vl);
		TextView version_id11 = vl.findViewById(R.id.id_huaxv_about_app11);
		TextView version_id1 = vl.findViewById(R.id.id_huaxv_about_app1);
		// White-window models force black text on both update status lines.
		if (DevModel.Companion.isWhiteWindowStyle()) {
			version_id11.setTextColor(0xff000000);
			version_id1.setTextColor(0xff000000);
		}
		LinearLayout fun1 = vl.findViewById(R.id.id_huaxv_about_fun1);
		fun1.setOnClickListener(bottom_onclick);
		// Focus runs in a ring: fun1, fun2, fun6 if shown, fun3, fun4, fun7 if shown, exit, then
		// back to fun1; hidden rows are skipped by retargeting their neighbours.
		fun1.setNextFocusRightId(R.id.id_huaxv_about_fun2);
		fun1.setNextFocusLeftId(R.id.id_huaxv_exit);
		LinearLayout log_soft = vl.findViewById(R.id.id_huaxv_about_fun2);
		log_soft.setOnClickListener(bottom_onclick);
		log_soft.setNextFocusRightId(R.id.id_huaxv_about_fun3);
		log_soft.setNextFocusLeftId(R.id.id_huaxv_about_fun1);
		View fun6 = vl.findViewById(R.id.id_huaxv_about_fun6);

		// The Bluetooth MAC row appears only when the device model allows it and a non-empty MAC
		// is known.
		if (DevModel.Companion.isShowBluetoothMac() && !ConstData.getBtMac().isEmpty()) {
			fun6.setVisibility(View.VISIBLE);
		} else {
			fun6.setVisibility(View.GONE);
		}

		if (fun6.getVisibility() == View.VISIBLE) {
			log_soft.setNextFocusRightId(R.id.id_huaxv_about_fun6);
			log_soft.setNextFocusLeftId(R.id.id_huaxv_about_fun1);
			fun6.setNextFocusLeftId(R.id.id_huaxv_about_fun2);
			fun6.setNextFocusRightId(R.id.id_huaxv_about_fun3);
		}
		TextView ss_mac = vl.findViewById(R.id.id_huaxv_about_mac);
		TextView bt_mac = vl.findViewById(R.id.id_huaxv_bt_mac);
		if (ss_mac != null) {
			ss_mac.setText(ApiUtils.getMac());
		}
		if (bt_mac != null) {
			bt_mac.setText(ConstData.getBtMac());
		}
		LinearLayout fun3 = vl.findViewById(R.id.id_huaxv_about_fun3);
		fun3.setOnClickListener(bottom_onclick);
		fun3.setNextFocusRightId(R.id.id_huaxv_about_fun4);
		fun3.setNextFocusLeftId(R.id.id_huaxv_about_fun2);
		if (fun6.getVisibility() == View.VISIBLE) {
			fun3.setNextFocusLeftId(R.id.id_huaxv_about_fun6);

		}

		View fun7 = vl.findViewById(R.id.id_huaxv_about_fun7);
		fun7.setNextFocusRightId(R.id.id_huaxv_exit);
		fun7.setNextFocusLeftId(R.id.id_huaxv_about_fun4);
		String version = DspManager.INSTANCE.getVersion();
		// The DSP version row appears only with a non-null, non-empty version.
		if ((version == null) || version.isEmpty()) {
			fun7.setVisibility(View.GONE);
		} else {
			fun7.setVisibility(View.VISIBLE);
			TextView tv = vl.findViewById(R.id.id_huaxv_dsp_version);
			tv.setText(DspManager.INSTANCE.getVersion());
		}

		LinearLayout fun4 = vl.findViewById(R.id.id_huaxv_about_fun4);
		fun4.setOnClickListener(bottom_onclick);
		fun4.setNextFocusLeftId(R.id.id_huaxv_about_fun3);
		if (fun7.getVisibility() == View.VISIBLE) {
			fun4.setNextFocusRightId(R.id.id_huaxv_about_fun7);
		} else {
			fun4.setNextFocusRightId(R.id.id_huaxv_exit);
		}

		TextView tvSys = vl.findViewById(R.id.id_huaxv_about_sys);
		if (tvSys != null) {
			String hx_about3 = mContext.getResources().getString(R.string.string_huaxv_about3);
			String str_version = Api.getProperties("ro.product.version");
			// The displayed system version is taken from Constants.getHX_SYSTEM_VERSION_NAME().
			str_version = Constants.getHX_SYSTEM_VERSION_NAME();

			tvSys.setText(hx_about3 + " " + str_version);
		}

		// Status line for the system update: one string when a new system version is already
		// known, the other otherwise.
		version_id11.setText(isSysHasNewVersion() ? R.string.string_huaxv_check2 : R.string.string_huaxv_check1);
		TextView tvApp = vl.findViewById(R.id.id_huaxv_about_app);
		if (tvApp != null) {
			String hx_about4 = mContext.getResources().getString(R.string.string_huaxv_about4);
			String str_version = Utils.getAppVersionName(mContext);
			// The displayed app version is taken from Constants.getHX_APP_VERSION_NAME().
			str_version = Constants.getHX_APP_VERSION_NAME();
			tvApp.setText(hx_about4 + " " + str_version);
		}

		version_id1.setText(mOnCallBack.isHasNewVersion() ? R.string.string_huaxv_check2 : R.string.string_huaxv_check1);

		TextView mTVTitle = vl.findViewById(R.id.id_huaxv_dev_name);
		mTVTitle.setText(Constants.getHX_DEVICES_NAME());

		View mIvBack1 = vl.findViewById(R.id.id_huaxv_exit);
		mIvBack1.setOnClickListener(bottom_onclick);
		// The exit button's left neighbour follows fun7's visibility so the focus ring stays
		// closed.
		if (fun7.getVisibility() == View.VISIBLE) {
			mIvBack1.setNextFocusLeftId(R.id.id_huaxv_about_fun7);
		} else {
			mIvBack1.setNextFocusLeftId(R.id.id_huaxv_about_fun4);
		}
		mIvBack1.setNextFocusRightId(R.id.id_huaxv_about_fun1);
		mIvBack1.requestFocus();

	}

	/**
	 * 查询APP检查更新
	 */
	private void cmdAppCheckHxUpdate() {
		// Extends the idle time to 30, launches the updater when a new version is already known,
		// and otherwise starts a check unless one is running; the outcome comes back through
		// AppCheckend.
		mOnCallBack.keyTimeUpdate(30);
		if (mOnCallBack.isHasNewVersion()) {
			mOnCallBack.launchUpdateApp();
		} else {
			if (!mOnCallBack.isCheckUpdate()) {
				mOnCallBack.setCheckUpdateApp();
			}
		}
	}

	/**
	 * Maps the app-update state to one of three texts: new version found, which also launches the
	 * updater, check running, or check finished.
	 */
	private void showTextApp(final TextView tvUpdate) {
		if (mOnCallBack.isHasNewVersion()) {
			Timber.v("发现新版本");
			tvUpdate.setText(R.string.string_huaxv_check2);
			mOnCallBack.launchUpdateApp();
		} else {
			if (mOnCallBack.isCheckUpdate()) {
				Timber.v("检查中");
				tvUpdate.setText(R.string.string_huaxv_check3);
			} else {
				tvUpdate.setText(R.string.string_huaxv_check4);
				Timber.v("检查更新!!!");
			}
		}
	}

	/**
	 * App检查更新结束
	 */
	public void AppCheckend(boolean v) {
		Timber.v("checkend v = %s", v);
		if (mIsHuaXuSetting) {
			TextView version_id1 = findViewById(R.id.id_huaxv_about_app1);
			if (version_id1 != null) {
				showTextApp(version_id1);
				mOnCallBack.keyTimeUpdate(10);
			} else {
				Timber.v("tv is null!");
			}
		} else {
			if (v) {
				Timber.v("还没检查完或刚开始");
			} else {
				showSanSuiCheckUpdateResult();
			}
			mOnCallBack.keyTimeUpdate(8);
		}

	}

	/**
	 * Opens the HUAXV service page and asks for an idle time of 12.
	 */
	private void showHuaXvSubSettingService() {
		currentPage = "huaXuSetSon";
		FrameLayout bl = findViewById(R.id.sub_settings);
		bl.removeAllViews();
		LayoutInflater mLayoutInflater = getLayoutInflater();
		View vl = mLayoutInflater.inflate(R.layout.huaxv_service, null);
		bl.addView(vl);
		View mVBackBtn = vl.findViewById(R.id.id_huaxv_exit);
		mVBackBtn.setOnClickListener(bottom_onclick);
		mVBackBtn.requestFocus();
		if (mOnCallBack != null) {
			mOnCallBack.keyTimeUpdate(12);
		}
	}

	/**
	 * Opens the HUAXV lyric page with the device QR image from Constants and an idle time of 12.
	 */
	private void showHuaXvSubSettingLyric() {
		currentPage = "huaXuSetSon";
		FrameLayout bl = findViewById(R.id.sub_settings);
		bl.removeAllViews();
		LayoutInflater mLayoutInflater = getLayoutInflater();
		View vl = mLayoutInflater.inflate(R.layout.huaxv_lyric, null);
		bl.addView(vl);
		ImageView iv = findViewById(R.id.img_dev_lyric);
		iv.setImageResource(Constants.getIC_QR_DEV_ID());
		View mVBackBtn = vl.findViewById(R.id.id_huaxv_exit);
		mVBackBtn.setOnClickListener(bottom_onclick);
		mVBackBtn.requestFocus();
		if (mOnCallBack != null) {
			mOnCallBack.keyTimeUpdate(12);
		}
	}

	/**
	 * Opens the HUAXV audio-mode page; its tiles are highlighted by switchAudioModeView, and left
	 * or right presses in onKeyDown switch the mode.
	 */
	private void showHuaXvSubSettingAudio() {
		currentPage = "huaXuSetSon";
		FrameLayout bl = findViewById(R.id.sub_settings);
		bl.removeAllViews();
		LayoutInflater mLayoutInflater = getLayoutInflater();
		View vl = mLayoutInflater.inflate(R.layout.huaxv_audio_mode, null);
		bl.addView(vl);
		switchAudioModeView();
	}

	/**
	 * Builds the pairing hint as the head string, the Bluetooth name from Constants and the tail
	 * string.
	 */
	private void showHuaXvSubSettingMatch() {
		currentPage = "huaXuSetSon";
		FrameLayout bl = findViewById(R.id.sub_settings);
		bl.removeAllViews();
		LayoutInflater mLayoutInflater = getLayoutInflater();
		View vl = mLayoutInflater.inflate(R.layout.huaxv_match, null);
		bl.addView(vl);
		TextView mBT = vl.findViewById(R.id.tv_hx_blue_match_b);
		mBT.setText(getContext().getString(R.string.string_blue_match_b_head) + Constants.getHX_BT_NAME() + getContext().getString(R.string.string_blue_match_b_tail));
		View mVBackBtn = vl.findViewById(R.id.id_huaxv_exit);
		mVBackBtn.setOnClickListener(bottom_onclick);
		mVBackBtn.requestFocus();
	}

	/**
	 * Opens the HUAXV Bluetooth page: fun1 disconnects, and the lyric-reset tile appears only on
	 * models with isOpenLyricReset, with the focus ring rerouted around it when hidden.
	 */
	private void showHuaXvSubSettingBt() {
		currentPage = "huaXuSetSon";
		FrameLayout bl = findViewById(R.id.sub_settings);
		bl.removeAllViews();
		LayoutInflater mLayoutInflater = getLayoutInflater();
		View vl = mLayoutInflater.inflate(R.layout.huaxv_bt, null);
		bl.addView(vl);
		View first = vl.findViewById(R.id.id_huaxv_setting_fun1);
		first.setOnClickListener(bottom_onclick);
		first.setNextFocusUpId(R.id.id_huaxv_exit);
		first.setNextFocusLeftId(R.id.id_huaxv_exit);
		View mVBackBtn = vl.findViewById(R.id.id_huaxv_exit);
		mVBackBtn.setOnClickListener(bottom_onclick);
		mVBackBtn.setNextFocusRightId(R.id.id_huaxv_setting_fun1);
		mVBackBtn.setNextFocusDownId(R.id.id_huaxv_setting_fun1);
		mVBackBtn.requestFocus();

		View mv = vl.findViewById(R.id.id_huaxv_lyric);
		mv.setOnClickListener(bottom_onclick);
		mv.setNextFocusLeftId(R.id.id_huaxv_setting_fun1);
		mv.setNextFocusRightId(R.id.id_huaxv_exit);
		if (DevModel.Companion.isOpenLyricReset()) {
			mv.setVisibility(View.VISIBLE);
			first.setNextFocusRightId(R.id.id_huaxv_lyric);
			mVBackBtn.setNextFocusLeftId(R.id.id_huaxv_lyric);
		} else {
			mv.setVisibility(View.GONE);
			first.setNextFocusRightId(R.id.id_huaxv_exit);
			mVBackBtn.setNextFocusLeftId(R.id.id_huaxv_setting_fun1);
		}

		TextView tvLink = vl.findViewById(R.id.tv_dis_bt);
		TextView tvContent = findViewById(R.id.id_huaxv_setting_bt_linked);
		// The name line and the disconnect hint follow the current connection state.
		if (BluetoothConnectManager.INSTANCE.isConnected()) {
			tvContent.setText(BluetoothConnectManager.INSTANCE.getName());
			tvLink.setVisibility(View.VISIBLE);
		} else {
			tvContent.setText(mContext.getResources().getString(R.string.string_blue_status));
			tvLink.setVisibility(View.GONE);
		}
	}

	/**
	 * Rebuilds the tile row in the order Bluetooth, pairing, audio when present, lyric, service,
	 * wifi, light, about, backspace, with left and right wrapping between backspace and Bluetooth.
	 * Focus goes to the last opened tile, or to Bluetooth when none has been opened.
	 */
	private void showHuaXvSetting() {
		currentPage = "huaXuSet";
		FrameLayout mFLContainer = findViewById(R.id.sub_settings);
		mFLContainer.removeAllViews();
		LayoutInflater mLayoutInflater = getLayoutInflater();
		View mVRoot = mLayoutInflater.inflate(R.layout.huaxu_set, null);
		mFLContainer.addView(mVRoot);
		LinearLayout l = mVRoot.findViewById(R.id.id_huaxv_setting_bt);
		l.setOnClickListener(bottom_onclick);
		l.setNextFocusRightId(R.id.id_huaxv_setting_match);
		l.setNextFocusLeftId(R.id.id_huaxv_backspace);
		if (mHuaXvSelectId == -1) {
			l.requestFocus();
		} else {
			if (mHuaXvSelectId == R.id.id_huaxv_setting_bt) {
				l.requestFocus();
			}
		}
		int matchNextRightId;
		int lyricNextLeftId;

		LinearLayout audio = mVRoot.findViewById(R.id.id_huaxv_setting_audio);
		// The audio tile exists only on A6OrA8 configurations; without it, pairing and lyric point
		// at each other.
		if (DevModel.Companion.isA6OrA8Config()) {
			audio.setVisibility(View.VISIBLE);
			audio.setOnClickListener(bottom_onclick);
			audio.setNextFocusLeftId(R.id.id_huaxv_setting_match);
			audio.setNextFocusRightId(R.id.id_huaxv_setting_lyric);
			if (mHuaXvSelectId == R.id.id_huaxv_setting_audio) {
				audio.requestFocus();
			}
			matchNextRightId = R.id.id_huaxv_setting_audio;
			lyricNextLeftId = R.id.id_huaxv_setting_audio;
		} else {
			audio.setVisibility(View.GONE);
			matchNextRightId = R.id.id_huaxv_setting_lyric;
			lyricNextLeftId = R.id.id_huaxv_setting_match;
		}

		LinearLayout l2 = mVRoot.findViewById(R.id.id_huaxv_setting_match);
		l2.setOnClickListener(bottom_onclick);
		l2.setNextFocusLeftId(R.id.id_huaxv_setting_bt);
		l2.setNextFocusRightId(matchNextRightId);
		if (mHuaXvSelectId == R.id.id_huaxv_setting_match) {
			l2.requestFocus();
		}

		LinearLayout l22 = mVRoot.findViewById(R.id.id_huaxv_setting_lyric);
		l22.setOnClickListener(bottom_onclick);
		l22.setNextFocusRightId(R.id.id_huaxv_setting_service);
		l22.setNextFocusLeftId(lyricNextLeftId);
		if (mHuaXvSelectId == R.id.id_huaxv_setting_lyric) {
			l22.requestFocus();
		}
		LinearLayout ls = mVRoot.findViewById(R.id.id_huaxv_setting_service);
		ls.setOnClickListener(bottom_onclick);
		ls.setNextFocusRightId(R.id.id_huaxv_setting_wifi);
		ls.setNextFocusLeftId(R.id.id_huaxv_setting_lyric);
		if (mHuaXvSelectId == R.id.id_huaxv_setting_service) {
			ls.requestFocus();
		}
		LinearLayout l3 = mVRoot.findViewById(R.id.id_huaxv_setting_wifi);
		l3.setOnClickListener(bottom_onclick);
		l3.setNextFocusRightId(R.id.id_huaxv_setting_light);
		l3.setNextFocusLeftId(R.id.id_huaxv_setting_service);
		if (mHuaXvSelectId == R.id.id_huaxv_setting_wifi) {
			l3.requestFocus();
		}
		LinearLayout l4 = mVRoot.findViewById(R.id.id_huaxv_setting_light);
		l4.setOnClickListener(bottom_onclick);
		l4.setNextFocusRightId(R.id.id_huaxv_setting_about);
		l4.setNextFocusLeftId(R.id.id_huaxv_setting_wifi);
		if (mHuaXvSelectId == R.id.id_huaxv_setting_light) {
			l4.requestFocus();
		}
		LinearLayout l5 = mVRoot.findViewById(R.id.id_huaxv_setting_about);
		l5.setOnClickListener(bottom_onclick);
		l5.setNextFocusRightId(R.id.id_huaxv_backspace);
		l5.setNextFocusLeftId(R.id.id_huaxv_setting_light);
		if (mHuaXvSelectId == R.id.id_huaxv_setting_about) {
			l5.requestFocus();
		}
		View mVBackBtn = mVRoot.findViewById(R.id.id_huaxv_backspace);
		mVBackBtn.setOnClickListener(bottom_onclick);
		mVBackBtn.setNextFocusRightId(R.id.id_huaxv_setting_bt);
		mVBackBtn.setNextFocusLeftId(R.id.id_huaxv_setting_about);
	}


	/**
	 * funid 0 wires backspace_id and any other value wires backspace_id1; a missing button is
	 * skipped, since each page has only one of the two.
	 */
	private void setBackSpaceFunction(int funid) {
		int backSpace;
		if (funid == 0) {
			backSpace = R.id.backspace_id;
		} else {
			backSpace = R.id.backspace_id1;
		}
		Button mbt = findViewById(backSpace);
		if (mbt != null)
			mbt.setOnClickListener(bottom_onclick);
	}


	/**
	 * Makes the window full screen with the navigation bar hidden, sizes it to the display, and
	 * inflates the vendor's layout; only the disc layout registers discListener.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window window = getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		int flag = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
		window.getDecorView().setSystemUiVisibility(flag);
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(outMetrics);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		View mVRoot;
		DiscView discView;
		if (mIsHuaXuSetting) {
			mHuaXvSelectId = -1;
			mVRoot = LayoutInflater.from(mContext).inflate(R.layout.dialog_settings_huaxv, null);
		} else {
			mVRoot = LayoutInflater.from(mContext).inflate(R.layout.dialog_settings, null);

			discView = mVRoot.findViewById(R.id.v_disc);
			discView.setDiscListener(discListener);
		}
		setContentView(mVRoot, params);

	}

	private void setIconButton() {
		ImageView iv = findViewById(R.id.sansui_bt_panel);
		if (mMainSettingIdx == 0) {
			iv.setImageResource(R.drawable.sunsui_main11x);
		} else if (mMainSettingIdx == 1) {
			iv.setImageResource(R.drawable.sunsui_main33x);
		} else if (mMainSettingIdx == 2) {
			iv.setImageResource(R.drawable.sunsui_main55x);
		} else if (mMainSettingIdx == 3) { //bt
			iv.setImageResource(R.drawable.sunsui_main44x);
		} else if (mMainSettingIdx == 4) { //app
			iv.setImageResource(R.drawable.sunsui_main66x);
		} else if (mMainSettingIdx == 5) {
			iv.setImageResource(R.drawable.sunsui_main99x);
		} else if (mMainSettingIdx == 6) {
			iv.setImageResource(R.drawable.sunsui_main22x);
		} else if (mMainSettingIdx == 7) {
			iv.setImageResource(R.drawable.sunsui_main88x);
		} else if (mMainSettingIdx == 8) {
			iv.setImageResource(R.drawable.sunsui_main77x);
		}
	}

	/**
	 * The window is made not focusable around super.show(), the navigation bar is hidden, and then
	 * focusability is restored.
	 */
	@Override
	public void show() {
		final Window window = this.getWindow();
		Utils.setNotFocusable(window);
		super.show();
		Utils.hideNavigationBar(window);
		Utils.clearNotFocusable(window);
		// On the disc layout, focus goes to the setting button, the panel pops in at the stored
		// index, and the label and icon follow that index.
		if (!mIsHuaXuSetting) {
			Button g = findViewById(R.id.setting);
			g.requestFocus();
			g.setOnClickListener(bottom_onclick);
			settingNewDisc();
			showSettingBg();
			setIconButton();
		} else {
			showHuaXvSetting();
		}
		refreshTime(RESET_TIME);
		if (mOnCallBack != null) {
			mOnCallBack.showDialog();
		}
		// A scan from an earlier showing does not block the arrow keys.
		isScanningWifi = false;

	}

	/** 主界面索引序号 **/
	private static int mMainSettingIdx = 3;
	/**
	 * With the static mMainSettingIdx above, which keeps the disc's position across dialog
	 * instances and starts at 3, this is the message code that refreshTime re-arms.
	 */
	private static int MSG_REFRESH = 1;
	/**
	 * Plays the pop animation on the panel, blocking input through mPopAnimation until it ends,
	 * and jumps the disc to the stored index. When the animation ends while white noise plays,
	 * "whilevoice:0" is sent 20 ms later.
	 */
	private void settingNewDisc() {
		FrameLayout mContent = findViewById(R.id.panels);
		Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.pop);
		animation.setFillAfter(true);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				Timber.v("动画开始 1");
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				Timber.v("动画结束 1");
				mPopAnimation = false;
				if (mWhiteNoiseMode != 0) {
					new Handler().postDelayed(() -> mOnCallBack.Message("whilevoice:0"), 20);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				Timber.v("动画重复 1");
			}
		});
		mPopAnimation = true;
		DiscView discView = mContent.findViewById(R.id.v_disc);
		discView.discJumpIndex(mMainSettingIdx);
		mContent.startAnimation(animation);
	}

	/**
	 * Hides the setting button and removes it from focus so the D-pad cannot land on it behind the
	 * sub-page.
	 */
	private void showSubSetting() {
		Button mSetting = findViewById(R.id.setting);
		if (mSetting != null) {
			mSetting.setFocusable(false);
			mSetting.setVisibility(View.INVISIBLE);
		}
		FrameLayout mFLContainer = findViewById(R.id.sub_settings);
		if (mFLContainer != null) {
			mFLContainer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * HUAXV pages count as a sub-page at all times; on the disc layout, a visible sub_settings
	 * container means a sub-page is open, and arrow keys then leave the disc alone.
	 */
	private boolean isShowSubSetting() {
		if (mIsHuaXuSetting) {
			return true;
		}
		FrameLayout mFLContainer = findViewById(R.id.sub_settings);
		return mFLContainer.getVisibility() == View.VISIBLE ? true : false;
	}

	/**
	 * Removing the page's views matters: onKeyDown decides which page is open by finding ids such
	 * as bright_id or lyric_title, and they must stop matching once the user is back on the disc.
	 */
	private void showSetting() {
		Button setting = findViewById(R.id.setting);
		if (setting != null) {
			setting.setFocusable(true);
			setting.setVisibility(View.VISIBLE);
			setting.requestFocus();
		}
		FrameLayout bl = findViewById(R.id.sub_settings);
		if (bl != null) {
			bl.removeAllViews();
			bl.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * Codes for refreshTime: RESET_TIME re-arms the 10-second message and REMIVE_TIME only cancels
	 * it.
	 */
	private static final int REMIVE_TIME = 1;
	private static final int RESET_TIME = 0;

	/**
	 * Main-looper handler; only MSG_SANSUI_CHECK_UPDATE leads to work, marking the 3-second
	 * minimum as passed and trying to show the update result. tagBg also posts its scroll here.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Timber.v("msg = %s", msg.what);
			if (msg.what != MSG_REFRESH && msg.what == MSG_SANSUI_CHECK_UPDATE) {
				isWaitCheckUpdateOk = true;
				showSanSuiCheckUpdateResult();
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Timber.v("KeyEvent = %s", KeyEvent.keyCodeToString(keyCode));
		// Returning false during any animation lets the key go unhandled by this dialog.
		if (mZhuanPanAnimation || mPopAnimation || mAnimationFlag) {
			return false;
		}
		if (mOnCallBack != null) {
			// While scanning, the long 300 extension is requested again instead of the plain
			// restart.
			if (isScanningWifi) {
				onKeyTimeUpdate();
			} else {
				mOnCallBack.keyTimeUpdate();
			}
		}
		// Key 3 asks for the volume dialog with true, keys 1 and 2 with false.
		if (keyCode == KeyEvent.KEYCODE_3) {
			mOnCallBack.showVolumeDialog(true);
			return false;
		} else if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
			refreshTime(RESET_TIME);
			if (mIsHuaXuSetting) {
				refreshTime(REMIVE_TIME);
				dismiss();
			} else if (isShowSubSetting()) {
				showSetting();
			} else {
				refreshTime(REMIVE_TIME);
				dismiss();
			}
			Timber.v("Eat onKeyDown");
			return false;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			Timber.v("currentPage的值%s", currentPage);
			// Models with a brightness switch button hand Back to the host; the others go through
			// backPage.
			if (DevModel.Companion.haveBrightHandoffBtn()) {
				mOnCallBack.toBrightSwitch();
				return false;
			} else {
				backPage();
			}
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			View bv = findViewById(ConstData.isHuaxv() ? R.id.bright_id2 : R.id.bright_id);
			if (bv != null) {
				// adjustBrightness returns the new level; the eleventh right press while the level
				// is 100 or more calls gotoFactory.
				int val = ConstData.adjustBrightness(1);
				if (val >= 100) {
					if (++enterFactoryCount > 10) {
						mOnCallBack.gotoFactory();
					}
				}
				if (ConstData.isHuaxv()) {
					((BrightView2) bv).setProgress(val);
				} else {
					((BrightView) bv).setValue(val);
				}
				showSettingBg();
				return false;
			}
			TextView viewById = findViewById(R.id.lyric_title);
			if (viewById != null) {
				// The style index moves forward and wraps from 8 to 0.
				if (++mLyricFontStyle >= 9) {
					mLyricFontStyle = 0;
				}
				showSettingBg();
				mAnimationFlag = true;
				// The front card style_id3 runs font_pop then font_pop1, while the other two cards
				// run font_pop_move; when the second phase ends the cards are re-skinned for the
				// new style.
				ImageView iv = findViewById(R.id.style_id3);
				Animation a = AnimationUtils.loadAnimation(mContext, R.anim.font_pop);
				a.setFillAfter(true);
				a.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						Timber.v("动画开始 x1");
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						Timber.v("动画结束 x1");
						Animation b = AnimationUtils.loadAnimation(mContext, R.anim.font_pop1);
						b.setFillAfter(true);
						b.setAnimationListener(new Animation.AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {
								Timber.v("动画开始 x11");
								ImageView viewById = findViewById(R.id.style_id2);
								ImageView viewById1 = findViewById(R.id.style_id1);
								// bringChildToFront raises style_id1 and then style_id2 above the
								// front card during the second phase.
								viewById1.getParent().bringChildToFront(viewById1);
								viewById.getParent().bringChildToFront(viewById);

							}

							@Override
							public void onAnimationEnd(Animation animation) {
								Timber.v("动画结束 x11 a");
								AbsoluteLayout mTempImage = findViewById(R.id.tmp_img_idxxx);
								// 30 ms after the second phase ends, all three animations are
								// cleared, style_id3 is raised again and the cards are re-skinned
								// in the same s+1, s+2, s+3 pattern used when the page opened.
								mTempImage.postDelayed(new Runnable() {
									@Override
									public void run() {
										ImageView iv0 = findViewById(R.id.style_id3);
										ImageView iv1 = findViewById(R.id.style_id2);
										ImageView iv2 = findViewById(R.id.style_id1);
										iv2.clearAnimation();
										iv1.clearAnimation();
										iv0.clearAnimation();
										iv0.bringToFront();
										if (mLyricFontStyle == 0) {
											iv0.setBackgroundResource(R.drawable.sansui_font_1);
											iv1.setBackgroundResource(R.drawable.sansui_font_2);
											iv2.setBackgroundResource(R.drawable.sansui_font_3);
										} else if (mLyricFontStyle == 1) {
											iv0.setBackgroundResource(R.drawable.sansui_font_2);
											iv1.setBackgroundResource(R.drawable.sansui_font_3);
											iv2.setBackgroundResource(R.drawable.sansui_font_4);
										} else if (mLyricFontStyle == 2) {
											iv0.setBackgroundResource(R.drawable.sansui_font_3);
											iv1.setBackgroundResource(R.drawable.sansui_font_4);
											iv2.setBackgroundResource(R.drawable.sansui_font_5);
										} else if (mLyricFontStyle == 3) {
											iv0.setBackgroundResource(R.drawable.sansui_font_4);
											iv1.setBackgroundResource(R.drawable.sansui_font_5);
											iv2.setBackgroundResource(R.drawable.sansui_font_6);
										} else if (mLyricFontStyle == 4) {
											iv0.setBackgroundResource(R.drawable.sansui_font_5);
											iv1.setBackgroundResource(R.drawable.sansui_font_6);
											iv2.setBackgroundResource(R.drawable.sansui_font_7);
										} else if (mLyricFontStyle == 5) {
											iv0.setBackgroundResource(R.drawable.sansui_font_6);
											iv1.setBackgroundResource(R.drawable.sansui_font_7);
											iv2.setBackgroundResource(R.drawable.sansui_font_8);
										} else if (mLyricFontStyle == 6) {
											iv0.setBackgroundResource(R.drawable.sansui_font_7);
											iv1.setBackgroundResource(R.drawable.sansui_font_8);
											iv2.setBackgroundResource(R.drawable.sansui_font_9);
										} else if (mLyricFontStyle == 7) {
											iv0.setBackgroundResource(R.drawable.sansui_font_8);
											iv1.setBackgroundResource(R.drawable.sansui_font_9);
											iv2.setBackgroundResource(R.drawable.sansui_font_1);
										} else if (mLyricFontStyle == 8) {
											iv0.setBackgroundResource(R.drawable.sansui_font_9);
											iv1.setBackgroundResource(R.drawable.sansui_font_1);
											iv2.setBackgroundResource(R.drawable.sansui_font_2);
										}
									}
								}, 30);
								// Input is released as soon as the second phase ends, before the
								// delayed re-skin runs.
								mAnimationFlag = false;
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
								Timber.v("动画重复 x11");
							}
						});
						b.setFillAfter(true);
						iv.startAnimation(b);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
						Timber.v("动画重复 x1");

					}
				});
				a.setFillAfter(true);
				iv.startAnimation(a);

				ImageView iv2 = findViewById(R.id.style_id2);
				Animation a2 = AnimationUtils.loadAnimation(mContext, R.anim.font_pop_move);
				a2.setFillAfter(true);
				a2.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						Timber.v("动画开始 x2");

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						Timber.v("动画结束 x2");


					}

					@Override
					public void onAnimationRepeat(Animation animation) {
						Timber.v("动画重复 x2");

					}
				});
				a2.setFillAfter(true);
				iv2.startAnimation(a2);

				ImageView iv3 = findViewById(R.id.style_id1);
				Animation a3 = AnimationUtils.loadAnimation(mContext, R.anim.font_pop_move);
				a3.setFillAfter(true);
				a3.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						Timber.v("动画开始 x3");

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						Timber.v("动画结束 x3");

					}

					@Override
					public void onAnimationRepeat(Animation animation) {
						Timber.v("动画重复 x3");

					}
				});
				a3.setFillAfter(true);
				iv3.startAnimation(a3);

				// The title shows the new font name, and the host receives the style as index plus
				// one, so index 8 sends "style:9".
				viewById.setText(LyricFontManager.INSTANCE.getSANSUI_FONT_NAME_LIST().get(mLyricFontStyle));
				if (mOnCallBack != null) {
					mOnCallBack.Message("style:" + (mLyricFontStyle + 1));
				}
				return false;
			}
			// Only does something on the HUAXV audio page; a true result means the key switched
			// the mode.
			if (switchAudioMode()) {
				return false;
			}
			if (!isShowSubSetting()) {
				// Right moves the index down, wrapping from 0 to 8, and turns the disc left;
				// completion is reported through discListener.
				if (--mMainSettingIdx < MAIN_MIN) {
					mMainSettingIdx = MAIN_MAX;
				}
				DiscView discView1 = findViewById(R.id.v_disc);
				discView1.discRotation(RotationDirection.LEFT);
				return false;
			}
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			View bv = findViewById(ConstData.isHuaxv() ? R.id.bright_id2 : R.id.bright_id);
			if (bv != null) {
				// Any left press resets the count toward gotoFactory.
				int val = ConstData.adjustBrightness(-1);
				enterFactoryCount = 0;
				if (ConstData.isHuaxv()) {
					((BrightView2) bv).setProgress(val);
				} else {
					((BrightView) bv).setValue(val);
				}
				showSettingBg();
				return false;
			}
			TextView viewById = findViewById(R.id.lyric_title);
			if (viewById != null) {
				// the back card shows the font of the newly selected style, indexed by the previous one
				int lastStyle = mLyricFontStyle;
				// The style index moves back and wraps from 0 to 8.
				if (--mLyricFontStyle < 0) {
					mLyricFontStyle = 8;
				}
				showSettingBg();
				mAnimationFlag = true;
				// The back card style_id1 runs font_pop_x then font_pop1_x, while the other two
				// run font_pop_move_x, which reverses the right-arrow sequence.
				ImageView iv = findViewById(R.id.style_id1);
				if (lastStyle == 0) {
					iv.setBackgroundResource(R.drawable.sansui_font_9);
				} else if (lastStyle == 1) {
					iv.setBackgroundResource(R.drawable.sansui_font_1);
				} else if (lastStyle == 2) {
					iv.setBackgroundResource(R.drawable.sansui_font_2);
				} else if (lastStyle == 3) {
					iv.setBackgroundResource(R.drawable.sansui_font_3);
				} else if (lastStyle == 4) {
					iv.setBackgroundResource(R.drawable.sansui_font_4);
				} else if (lastStyle == 5) {
					iv.setBackgroundResource(R.drawable.sansui_font_5);
				} else if (lastStyle == 6) {
					iv.setBackgroundResource(R.drawable.sansui_font_6);
				} else if (lastStyle == 7) {
					iv.setBackgroundResource(R.drawable.sansui_font_7);
				} else if (lastStyle == 8) {
					iv.setBackgroundResource(R.drawable.sansui_font_8);
				}

				Animation a = AnimationUtils.loadAnimation(mContext, R.anim.font_pop_x);
				a.setFillAfter(true);
				a.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						Timber.v("动画开始 x1");

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						Timber.v("动画结束 x1");
						Animation b = AnimationUtils.loadAnimation(mContext, R.anim.font_pop1_x);
						b.setFillAfter(true);
						b.setAnimationListener(new Animation.AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {
								Timber.v("动画开始 x11");
								ImageView viewById = findViewById(R.id.style_id1);
								viewById.getParent().bringChildToFront(viewById);

							}

							@Override
							public void onAnimationEnd(Animation animation) {
								Timber.v("动画结束 x11 b");
								Timber.v("动画结束 x11 mAnimationFlag = " + mAnimationFlag);
								AbsoluteLayout mTempImage = findViewById(R.id.tmp_img_idxxx);
								// After the second phase, the cards are cleared and restacked with
								// style_id3 on top of style_id2, then re-skinned for the new style
								// 30 ms later.
								mTempImage.postDelayed(new Runnable() {
									@Override
									public void run() {
										ImageView iv0 = findViewById(R.id.style_id3);
										ImageView iv1 = findViewById(R.id.style_id2);
										ImageView iv2 = findViewById(R.id.style_id1);
										iv2.clearAnimation();
										iv1.clearAnimation();
										iv0.clearAnimation();
										iv1.bringToFront();
										iv0.bringToFront();
										if (mLyricFontStyle == 0) {
											iv0.setBackgroundResource(R.drawable.sansui_font_1);
											iv1.setBackgroundResource(R.drawable.sansui_font_2);
											iv2.setBackgroundResource(R.drawable.sansui_font_3);
										} else if (mLyricFontStyle == 1) {
											iv0.setBackgroundResource(R.drawable.sansui_font_2);
											iv1.setBackgroundResource(R.drawable.sansui_font_3);
											iv2.setBackgroundResource(R.drawable.sansui_font_4);
										} else if (mLyricFontStyle == 2) {
											iv0.setBackgroundResource(R.drawable.sansui_font_3);
											iv1.setBackgroundResource(R.drawable.sansui_font_4);
											iv2.setBackgroundResource(R.drawable.sansui_font_5);
										} else if (mLyricFontStyle == 3) {
											iv0.setBackgroundResource(R.drawable.sansui_font_4);
											iv1.setBackgroundResource(R.drawable.sansui_font_5);
											iv2.setBackgroundResource(R.drawable.sansui_font_6);
										} else if (mLyricFontStyle == 4) {
											iv0.setBackgroundResource(R.drawable.sansui_font_5);
											iv1.setBackgroundResource(R.drawable.sansui_font_6);
											iv2.setBackgroundResource(R.drawable.sansui_font_7);
										} else if (mLyricFontStyle == 5) {
											iv0.setBackgroundResource(R.drawable.sansui_font_6);
											iv1.setBackgroundResource(R.drawable.sansui_font_7);
											iv2.setBackgroundResource(R.drawable.sansui_font_8);
										} else if (mLyricFontStyle == 6) {
											iv0.setBackgroundResource(R.drawable.sansui_font_7);
											iv1.setBackgroundResource(R.drawable.sansui_font_8);
											iv2.setBackgroundResource(R.drawable.sansui_font_9);
										} else if (mLyricFontStyle == 7) {
											iv0.setBackgroundResource(R.drawable.sansui_font_8);
											iv1.setBackgroundResource(R.drawable.sansui_font_9);
											iv2.setBackgroundResource(R.drawable.sansui_font_1);
										} else if (mLyricFontStyle == 8) {
											iv0.setBackgroundResource(R.drawable.sansui_font_9);
											iv1.setBackgroundResource(R.drawable.sansui_font_1);
											iv2.setBackgroundResource(R.drawable.sansui_font_2);
										}
									}
								}, 30);
								mAnimationFlag = false;
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
								Timber.v("动画重复 x11");

							}
						});
						b.setFillAfter(true);
						iv.startAnimation(b);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
						Timber.v("动画重复 x1");

					}
				});
				a.setFillAfter(true);
				iv.startAnimation(a);
				ImageView iv2 = findViewById(R.id.style_id2);
				Animation a2 = AnimationUtils.loadAnimation(mContext, R.anim.font_pop_move_x);
				a2.setFillAfter(true);
				a2.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						Timber.v("动画开始 x2");

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						Timber.v("动画结束 x2");

					}

					@Override
					public void onAnimationRepeat(Animation animation) {
						Timber.v("动画重复 x2");

					}
				});
				a2.setFillAfter(true);
				iv2.startAnimation(a2);

				ImageView iv3 = findViewById(R.id.style_id3);
				Animation a3 = AnimationUtils.loadAnimation(mContext, R.anim.font_pop_move_x);
				a3.setFillAfter(true);
				a3.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						Timber.v("动画开始 x3");

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						Timber.v("动画结束 x3");

					}

					@Override
					public void onAnimationRepeat(Animation animation) {
						Timber.v("动画重复 x3");

					}
				});
				a3.setFillAfter(true);
				iv3.startAnimation(a3);
				viewById.setText(LyricFontManager.INSTANCE.getSANSUI_FONT_NAME_LIST().get(mLyricFontStyle));
				if (mOnCallBack != null) {
					mOnCallBack.Message("style:" + (mLyricFontStyle + 1));
				}
				return false;
			}
			if (switchAudioMode()) {
				return false;
			}
			if (!isShowSubSetting()) {
				// Left moves the index up, wrapping from 8 to 0, and turns the disc right.
				if (++mMainSettingIdx > MAIN_MAX) {
					mMainSettingIdx = MAIN_MIN;
				}
				DiscView discView = findViewById(R.id.v_disc);
				discView.discRotation(RotationDirection.RIGHT);
				return false;
			}
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			// MENU behaves like ESC.
			if (mIsHuaXuSetting) {
				refreshTime(REMIVE_TIME);
				dismiss();
			} else if (isShowSubSetting()) {
				showSetting();
			} else {
				refreshTime(REMIVE_TIME);
				dismiss();
			}
		} else if (keyCode == KeyEvent.KEYCODE_1 || keyCode == KeyEvent.KEYCODE_2) {
			mOnCallBack.showVolumeDialog(false);
		} else if (keyCode == KeyEvent.KEYCODE_ENTER) {
			// On the HUAXV audio page, Enter returns to the tile row.
			View mv = findViewById(R.id.layout_huaxv_bt);
			if (mv != null) {
				showHuaXvSetting();
				return false;
			}
		} else if (keyCode == KeyEvent.KEYCODE_4) {
			backPage();
		}

		// Keys not handled above, and some that are, continue to the dialog's default handling.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Any pending refresh message is always cancelled, and only RESET_TIME posts a new one 10000
	 * ms later.
	 */
	private void refreshTime(int time) {
		mHandler.removeMessages(MSG_REFRESH);
		if (time == RESET_TIME) {
			mHandler.sendEmptyMessageDelayed(MSG_REFRESH, 10000);
		}
	}

	/**
	 * Index range of the nine disc categories, used for wrap-around in onKeyDown.
	 */
	private static final int MAIN_MIN = 0;
	private static final int MAIN_MAX = 8;

	/**
	 * 蓝牙状态
	 */
	public void updateBtStatus() {
		if (mIsHuaXuSetting) {
			TextView mTVName = findViewById(R.id.id_huaxv_setting_bt_linked);
			TextView tvDis = findViewById(R.id.tv_dis_bt);
			if (mTVName != null && tvDis != null) {
				if (BluetoothConnectManager.INSTANCE.isConnected()) {
					mTVName.setText(BluetoothConnectManager.INSTANCE.getName());
					tvDis.setVisibility(View.VISIBLE);
				} else {
					mTVName.setText(mContext.getResources().getString(R.string.string_blue_status));
					tvDis.setVisibility(View.GONE);
				}
			}
		} else {
			if (mMainSettingIdx == 3) {
				TextView tvName = findViewById(R.id.bt_name_id);
				Button bbBt = findViewById(R.id.backspace_id);
				Button btBt = findViewById(R.id.bt_dis_id);
				if (tvName != null && btBt != null) {
					if (BluetoothConnectManager.INSTANCE.isConnected()) {
						btBt.setVisibility(View.VISIBLE);
						tvName.setText(BluetoothConnectManager.INSTANCE.getName());
					} else {
						tvName.setText(mContext.getResources().getString(R.string.string_blue_status));
						btBt.setVisibility(View.GONE);
						bbBt.setFocusable(true);
					}
				}
			}
			TextView mTVName = findViewById(R.id.setting_mainid_bt1);
			if (mTVName != null) {
				if (BluetoothConnectManager.INSTANCE.isConnected()) {
					mTVName.setText(BluetoothConnectManager.INSTANCE.getName());
				} else {
					mTVName.setText(mContext.getResources().getString(R.string.string_blue_status));
				}
			}
		}
	}

	/**
	 * Single-method position callback for list items.
	 */
	public interface OnItemClickListener {
		void onItemClick(int position);
	}

	public void setOnCallBack(OnCallBack callBack) {
		mOnCallBack = callBack;
	}

	/**
	 * Also closes a wifi password dialog still showing and tells the host the dialog has gone
	 * through ExitDialogBack.
	 */
	@Override
	public void dismiss() {
		super.dismiss();
		currentPage ="";
		if (mWifiDialog != null && mWifiDialog.isShowing()) {
			mWifiDialog.dismiss();
		}
		if (mOnCallBack != null) {
			mOnCallBack.ExitDialogBack();
		}
	}

	public void setCurrentPage(String page) {
		currentPage = page;
	}

	public String getCurrentPage() {
		return currentPage;
	}

	/**
	 * Everything the dialog does leaves through this interface. Message takes "prefix:value"
	 * commands such as "effect:2", "whilevoice:0", "style:3", "wifi:<ssid>\n<password>" or a
	 * background message string, and keyTimeUpdate restarts the host's idle timer, or with an
	 * argument sets a longer amount such as 10, 12, 30 or 300.
	 */
	public interface OnCallBack {
		/**
		 * Message.
		 *
		 * @param msg the msg
		 */
		void Message(String msg);

		/**
		 * Show dialog.
		 */
		void showDialog();

		/**
		 * Exit dialog back.
		 */
		void ExitDialogBack();

		/**
		 * Called with true for key 3 and false for keys 1 and 2.
		 */
		void showVolumeDialog(boolean z);

		void keyTimeUpdate(int time);

		void keyTimeUpdate();

		void resetApp();

		/**
		 * True while an app update check is running; used to avoid starting a second one.
		 */
		boolean isCheckUpdate();

		void setCheckUpdateApp();

		/**
		 * True once an app update is known; app update paths launch it through launchUpdateApp.
		 */
		boolean isHasNewVersion();

		void launchUpdateApp();

		/**
		 * Called from backPage when currentPage is "dialog".
		 */
		void closeAppUpdateDialog();

		/**
		 * Results are shown when the host passes them to updateWifiList.
		 */
		void scanWifi();

		void gotoFactory();

		void skipActivate();

		void toBrightSwitch();

		/**
		 * Receives the mode opposite to the one ConstData reports, toggling between BT and AUX.
		 */
		void switchAudioMode(AudioMode mode);
	}

	/**
	 * Stores the effect mode reported by the host, marks its tile if the sound-effects page is
	 * open, and refreshes the disc label.
	 */
	public void setEffectMode(int ft) {
		mEffectMode = ft;
		tagAudioEffect(null);
		showSettingBg();
	}

	/**
	 * With packageDialog true only the state is stored, and the page and label are left unchanged.
	 */
	public void setWhiteNoiseMode(int whiteNoiseMode, int wnml, boolean packageDialog) {
		mWhiteNoiseMode = whiteNoiseMode;
		mWhiteNoiseModeLast = wnml;
		if (!packageDialog) {
			tagWhiteNoise(null, mWhiteNoiseMode, mWhiteNoiseModeLast);
			showSettingBg();
		}
	}

	/**
	 * Stores the background index, marks its tile if the background page is open, and refreshes
	 * the label; out-of-range values show the first background's name.
	 */
	public void setBgMode(int bgMode) {
		Timber.v("setBgMode = %s", bgMode);
		mBgMode = bgMode;
		tagBg(null);
		showSettingBg();
	}

	/**
	 * The index is not range-checked; it must fit the font name list, which showSettingBg indexes
	 * on category 7.
	 */
	public void setLyricStyleIdx(int lyricStyleIdx) {
		Timber.v("setLyricStyleIdx = %s", lyricStyleIdx);
		mLyricFontStyle = lyricStyleIdx;
		showSettingBg();
	}

	/**
	 * Hides both disc labels, then shows them with the text for the selected category; index 4
	 * (app) leaves both hidden.
	 */
	private void showSettingBg() {
		TextView tvTag = findViewById(R.id.setting_mainid_bt);
		TextView tvName = findViewById(R.id.setting_mainid_bt1);
		if (tvTag != null && tvName != null) {
			tvTag.setVisibility(View.INVISIBLE);
			tvName.setVisibility(View.INVISIBLE);
			Timber.v("mMainSettingIdx = %s", mMainSettingIdx);
			if (mMainSettingIdx == 3) { //bt模式
				tvTag.setText(R.string.string_sansui_bt1);
				if (tvName != null) {
					if (BluetoothConnectManager.INSTANCE.isConnected()) {
						tvName.setText(BluetoothConnectManager.INSTANCE.getName());
					} else {
						tvName.setText(mContext.getResources().getString(R.string.string_blue_status));
					}
				}
				tvTag.setVisibility(View.VISIBLE);
				tvName.setVisibility(View.VISIBLE);
			} else if (mMainSettingIdx == 5) { //about
				String appVersion = Utils.getAppVersionName(mContext);
				tvTag.setText(R.string.string_currenversion);
				tvName.setText(appVersion);
				tvTag.setVisibility(View.VISIBLE);
				tvName.setVisibility(View.VISIBLE);
			} else if (mMainSettingIdx == 2) {//wifi
				tvTag.setText(R.string.string_sansui_bt1);
				if (tvName != null) {

					if (mNetWorkName != null && mNetWorkName.length() > 0) {
						if (mNetWorkName.equals("Ethernet")) {
							tvName.setText(R.string.string_network_lan);
						} else {
							tvName.setText(mNetWorkName);
						}
					} else {
						tvName.setText(mContext.getResources().getString(R.string.string_blue_status));
					}
				}
				tvTag.setVisibility(View.VISIBLE);
				tvName.setVisibility(View.VISIBLE);
			} else if (mMainSettingIdx == 1) { //音效
				tvTag.setText(R.string.string_soundeffect);
				if (tvName != null) {
					if (mEffectMode == 0) {
						tvName.setText(R.string.string_soundeffect1);
					} else if (mEffectMode == 1) {
						tvName.setText(R.string.string_soundeffect2);
					} else if (mEffectMode == 2) {
						tvName.setText(R.string.string_soundeffect3);
					} else if (mEffectMode == 3) {
						tvName.setText(R.string.string_soundeffect4);
					} else {
						tvName.setText(R.string.string_soundeffect1);
					}
				}
				tvTag.setVisibility(View.VISIBLE);
				tvName.setVisibility(View.VISIBLE);
			} else if (mMainSettingIdx == 0) {//亮度
				tvTag.setText(R.string.string_lightlevel);
				// The brightness level's text comes from ConstData.
				tvName.setText(ConstData.getLightStrIds());
				tvTag.setVisibility(View.VISIBLE);
				tvName.setVisibility(View.VISIBLE);
			} else if (mMainSettingIdx == 8) {//背景
				tvTag.setText(R.string.string_selected);
				SSBgView[] ssImgViews = SSBgView.values();
				// A background index outside the SSBgView values falls back to the first value's
				// name.
				if (mBgMode >= ssImgViews.length || mBgMode < 0) {
					tvName.setText(ssImgViews[0].getNameId());
				} else {
					tvName.setText(ssImgViews[mBgMode].getNameId());
				}
				tvTag.setVisibility(View.VISIBLE);
				tvName.setVisibility(View.VISIBLE);
			} else if (mMainSettingIdx == 6) {//白噪音
				tvTag.setText(R.string.string_lastselected);
				// The white-noise category shows the last mode played, not the one playing now,
				// with any value other than 1 to 4 showing the whitenoise0 string.
				if (mWhiteNoiseModeLast == 1) {
					tvName.setText(R.string.string_whitenoise1);
				} else if (mWhiteNoiseModeLast == 2) {
					tvName.setText(R.string.string_whitenoise2);
				} else if (mWhiteNoiseModeLast == 3) {
					tvName.setText(R.string.string_whitenoise3);
				} else if (mWhiteNoiseModeLast == 4) {
					tvName.setText(R.string.string_whitenoise4);
				} else {
					tvName.setText(R.string.string_whitenoise0);
				}
				tvTag.setVisibility(View.VISIBLE);
				tvName.setVisibility(View.VISIBLE);
			} else if (mMainSettingIdx == 7) { //style
				tvTag.setText(R.string.string_selected);
				tvName.setText(LyricFontManager.INSTANCE.getSANSUI_FONT_NAME_LIST().get(mLyricFontStyle));
				tvTag.setVisibility(View.VISIBLE);
				tvName.setVisibility(View.VISIBLE);
			}
		}
	}

	private int mEffectMode = 0;

	/**
	 * A null vl searches the whole dialog for an open page, otherwise the newly inflated page. It
	 * returns when any mark is missing, that is when the page is not open, and a mode outside 0..3
	 * leaves all marks hidden and the background unchanged.
	 */
	private void tagAudioEffect(View vl) {
		ImageView iv1;
		ImageView iv2;
		ImageView iv3;
		ImageView iv4;
		FrameLayout bl;
		if (vl == null) {
			iv1 = findViewById(R.id.soundeffect_id11);
			iv2 = findViewById(R.id.soundeffect_id22);
			iv3 = findViewById(R.id.soundeffect_id33);
			iv4 = findViewById(R.id.soundeffect_id44);
			bl = findViewById(R.id.soundeffect);
		} else {
			iv1 = vl.findViewById(R.id.soundeffect_id11);
			iv2 = vl.findViewById(R.id.soundeffect_id22);
			iv3 = vl.findViewById(R.id.soundeffect_id33);
			iv4 = vl.findViewById(R.id.soundeffect_id44);
			bl = vl.findViewById(R.id.soundeffect);
		}
		if (iv1 == null || iv2 == null || iv3 == null || iv4 == null) {
			return;
		}
		iv1.setVisibility(View.INVISIBLE);
		iv2.setVisibility(View.INVISIBLE);
		iv3.setVisibility(View.INVISIBLE);
		iv4.setVisibility(View.INVISIBLE);
		if (mEffectMode == 0) {
			bl.setBackgroundResource(R.drawable.sansui_audio_bg1x);
			iv1.setVisibility(View.VISIBLE);
		} else if (mEffectMode == 1) {
			iv2.setVisibility(View.VISIBLE);
			bl.setBackgroundResource(R.drawable.sansui_audio_bg2x);
		} else if (mEffectMode == 2) {
			iv3.setVisibility(View.VISIBLE);
			bl.setBackgroundResource(R.drawable.sansui_audio_bg3x);
		} else if (mEffectMode == 3) {
			iv4.setVisibility(View.VISIBLE);
			bl.setBackgroundResource(R.drawable.sansui_audio_bg4x);
		}
	}

	/**
	 * Mode playing now, 0 meaning off, and the last mode played, which picks the page background
	 * while nothing plays.
	 */
	private int mWhiteNoiseMode = 0;
	private int mWhiteNoiseModeLast = 0;

	/**
	 * Modes 1 to 4 show that tile's mark and background; any other mode shows no mark and takes
	 * the background from modelast, defaulting to the first, so mode 0 with last 3 shows
	 * background 3.
	 */
	private void tagWhiteNoise(View vl, int mode, int modelast) {
		ImageView iv1;
		ImageView iv2;
		ImageView iv3;
		ImageView iv4;
		FrameLayout bl;
		if (vl == null) {
			iv1 = findViewById(R.id.whitenoise_id11);
			iv2 = findViewById(R.id.whitenoise_id22);
			iv3 = findViewById(R.id.whitenoise_id33);
			iv4 = findViewById(R.id.whitenoise_id44);
			bl = findViewById(R.id.white_noise_id);
		} else {
			iv1 = vl.findViewById(R.id.whitenoise_id11);
			iv2 = vl.findViewById(R.id.whitenoise_id22);
			iv3 = vl.findViewById(R.id.whitenoise_id33);
			iv4 = vl.findViewById(R.id.whitenoise_id44);
			bl = vl.findViewById(R.id.white_noise_id);
		}
		if (iv1 == null || iv2 == null || iv3 == null) {
			return;
		}
		iv1.setVisibility(View.INVISIBLE);
		iv2.setVisibility(View.INVISIBLE);
		iv3.setVisibility(View.INVISIBLE);
		iv4.setVisibility(View.INVISIBLE);
		if (mode == 1) {
			iv1.setVisibility(View.VISIBLE);
			bl.setBackgroundResource(R.drawable.sunsui_whitenoise_bg1);
		} else if (mode == 2) {
			iv2.setVisibility(View.VISIBLE);
			bl.setBackgroundResource(R.drawable.sunsui_whitenoise_bg2);
		} else if (mode == 3) {
			iv3.setVisibility(View.VISIBLE);
			bl.setBackgroundResource(R.drawable.sunsui_whitenoise_bg3);
		} else if (mode == 4) {
			iv4.setVisibility(View.VISIBLE);
			bl.setBackgroundResource(R.drawable.sunsui_whitenoise_bg4);
		} else {
			if (modelast == 1) {
				bl.setBackgroundResource(R.drawable.sunsui_whitenoise_bg1);
			} else if (modelast == 2) {
				bl.setBackgroundResource(R.drawable.sunsui_whitenoise_bg2);
			} else if (modelast == 3) {
				bl.setBackgroundResource(R.drawable.sunsui_whitenoise_bg3);
			} else if (modelast == 4) {
				bl.setBackgroundResource(R.drawable.sunsui_whitenoise_bg4);
			} else {
				bl.setBackgroundResource(R.drawable.sunsui_whitenoise_bg1);
			}
		}
	}

	private int mBgMode = 0;

	/**
	 * Shows the mark on the tile matching mBgMode and, when building the page, focuses it; it
	 * stops at the first missing mark, which happens when the page is not open.
	 */
	private void tagBg(View vl) {
		SSBgView[] ssImgViews = SSBgView.values();
		int size = ssImgViews.length;
		for (int i = 0; i < size; i++) {
			int id = ssImgViews[i].getMarkViewId();
			ImageView mark = vl == null ? findViewById(id) : vl.findViewById(id);
			if (mark == null) {
				return;
			}
			if (mBgMode == i) {
				if (vl != null) {
					vl.findViewById(ssImgViews[i].getId()).requestFocus();
				}
				mark.setVisibility(View.VISIBLE);
			} else {
				mark.setVisibility(View.INVISIBLE);
			}
		}
		// Scrolls 320 units per tile index, capped at 960: index 2 scrolls 640, and index 5 or
		// above scrolls 960.
		int scrollX = Math.min(mBgMode * 320, 960);
		if (vl != null) {
			HorizontalScrollView scrollView = vl.findViewById(R.id.bg_scroll_view);
			// The scroll runs 100 ms after the page is added, and only when the page has just been
			// built.
			mHandler.postDelayed(() -> {
				scrollView.smoothScrollBy(scrollX, 0);
			}, 100);
		}
	}
	//sansui
	public RotateAnimation getRotateAnimation() {
		if (rotateAnimation == null) {
			RotateAnimation roAni = new RotateAnimation(0, -360, Animation.RELATIVE_TO_SELF,
					0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			roAni.setInterpolator(new LinearInterpolator());
			roAni.setRepeatCount(Animation.INFINITE);
			roAni.setDuration(2000);
			rotateAnimation = roAni;
		}
		return rotateAnimation;
	}

	private static int MSG_SANSUI_CHECK_UPDATE = 2;

	/**
	 * Shows the version card with a spinner and refuses to start again while it is visible. The
	 * result is held back for at least 3000 ms by the delayed message. When a system update is
	 * already known, no check starts; otherwise a system query starts unless one is running, and
	 * an app check starts unless one is running.
	 */
	private boolean showSanSuiCheckUpdate() {
		if (mOnCallBack != null) {
			mOnCallBack.keyTimeUpdate(10);
		}
		View mVTipCard = findViewById(R.id.card_version);
		if (mVTipCard == null) {
			return false;
		}
		if (mVTipCard.getVisibility() == View.VISIBLE) {
			return false;
		}
		View v = findViewById(R.id.img_version_loading);
		mVTipCard.setVisibility(View.VISIBLE);

		v.setVisibility(View.VISIBLE);
		v.startAnimation(getRotateAnimation());
		isWaitCheckUpdateOk = false;
		mHandler.sendEmptyMessageDelayed(MSG_SANSUI_CHECK_UPDATE, 3000);
		if (isSysHasNewVersion()) {
			return true;
		}
		if (!isSysCheckUpdate()) {
			querySystemUpdate(mContext);
		}
		if (!mOnCallBack.isCheckUpdate()) {
			mOnCallBack.setCheckUpdateApp();
		}
		return true;
	}

	/**
	 * False from the start of a check until the 3-second message arrives;
	 * showSanSuiCheckUpdateResult waits for it.
	 */
	boolean isWaitCheckUpdateOk = false;

	/**
	 * 检测系统和app按钮都结束后才弹出结果
	 */
	private void showSanSuiCheckUpdateResult() {
		View mVTipCard = findViewById(R.id.card_version);
		if (mVTipCard == null)
			return;
		View v = findViewById(R.id.img_version_loading);
		// Called from the handler, AppCheckend and SysCheckend, this proceeds only after the 3
		// seconds have passed and while neither check is still running. An app check ending at 1 s
		// returns here early, and the 3 s message then shows the result.
		if (!isWaitCheckUpdateOk) {
			return;
		}
		boolean isnew = false;
		if (!isSysCheckUpdate() && !mOnCallBack.isCheckUpdate()) {
			boolean hasnew = isSysHasNewVersion();
			v.clearAnimation();
			v.setVisibility(View.GONE);
			mVTipCard.setVisibility(View.GONE);
			// A system update is preferred over an app update, and with neither a toast reports
			// the newest version.
			if (hasnew) {
				isnew = true;
				laucherSysUpdate();
			} else if (mOnCallBack.isHasNewVersion()) {
				isnew = true;
				mOnCallBack.launchUpdateApp();
			} else {
				isnew = false;
				ToastUtils.INSTANCE.message(mContext, R.string.new_vision_hint);
			}
			if (!isnew) {
				mOnCallBack.keyTimeUpdate();
			}
		}
	}

	/**
	 * Extends the idle time to 30 and launches a known system update; otherwise it starts a query
	 * unless one is running and shows the status text on the About page.
	 */
	private void cmdSysCheckHxUpdate() {

		if (mOnCallBack != null) {
			mOnCallBack.keyTimeUpdate(30);
		}
		if (isSysHasNewVersion()) {
			laucherSysUpdate();
		} else {
			if (!isSysCheckUpdate()) {
				querySystemUpdate(mContext);
				TextView tvUpdate = findViewById(R.id.id_huaxv_about_app11);
				showTextSys(tvUpdate);
			}
		}

	}

	/**
	 * 系统检查更新的文字
	 *
	 * @param tvUpdate
	 */
	private void showTextSys(final TextView tvUpdate) {
		if (isSysHasNewVersion()) {
			Timber.v("发现新版本");
			tvUpdate.setText(R.string.string_huaxv_check2);
			laucherSysUpdate();
			mOnCallBack.keyTimeUpdate();
		} else {
			if (isSysCheckUpdate()) {
				Timber.v("检查中");
				tvUpdate.setText(R.string.string_huaxv_check3);
			} else {
				tvUpdate.setText(R.string.string_huaxv_check4);
				mOnCallBack.keyTimeUpdate();
				Timber.v("检查更新完成!!!");
			}
		}
	}

	/**
	 * 系统升级检查结束
	 */
	public void SysCheckend() {
		if (mIsHuaXuSetting) {
			TextView version_id11 = findViewById(R.id.id_huaxv_about_app11);
			if (version_id11 != null) {
				showTextSys(version_id11);
			} else {
				Timber.v("tv is null!");
			}
		} else {
			if (!isSysCheckUpdate()) {
				showSanSuiCheckUpdateResult();
			}
			if (mOnCallBack != null) {
				mOnCallBack.keyTimeUpdate(8);
			}
		}
	}

	/**
	 * Marks a system check as running before starting it; the flag stays true until
	 * setSysIsCheck(false) is called.
	 */
	public static void querySystemUpdate(Context mContext) {
		mSysIsCheck = true;
		SystemConstants.querySystemUpdate(mContext);
	}

	/**
	 * Static, so they are shared by every instance and by the static setters; the constructor
	 * resets both.
	 */
	private static boolean mSysNeedUpdate = false;
	private static boolean mSysIsCheck = false;

	public boolean isSysHasNewVersion() {
		return mSysNeedUpdate;
	}

	public static boolean isSysCheckUpdate() {
		return mSysIsCheck;
	}

	public void laucherSysUpdate() {
		SystemConstants.launchSysUpdate(mContext);
	}

	public static void setSysIsCheck(boolean status) {
		mSysIsCheck = status;
	}

	public static void setSysNeedUpdate(boolean needUpdate) {
		mSysNeedUpdate = needUpdate;
	}

	/**
	 * On the SanSui layout it refreshes the disc label when index 0 is selected and the bar when
	 * the brightness page is open; otherwise it refreshes the HUAXV bar if present.
	 */
	public void updateBrightView() {
		if (ConstData.isSanSui()) {
			TextView tvTag = findViewById(R.id.setting_mainid_bt);
			TextView tvName = findViewById(R.id.setting_mainid_bt1);
			if (mMainSettingIdx == 0) {
				tvTag.setText(R.string.string_lightlevel);
				tvName.setText(ConstData.getLightStrIds());
			}
			BrightView bv = findViewById(R.id.bright_id);
			if (bv == null) {
				return;
			}
			bv.setValue(ConstData.getBrightness());
			bv.invalidate();
		} else {
			BrightView2 bv = findViewById(R.id.bright_id2);
			if (bv == null) {
				return;
			}
			bv.setProgress(ConstData.getBrightness());
		}
	}

	/**
	 * Requests the long 300 extension used while a wifi scan runs.
	 */
	private void onKeyTimeUpdate() {
		mOnCallBack.keyTimeUpdate(300);
	}

	/**
	 * Only acts on the HUAXV audio page: the tile for the active mode gets huaxv_audio_bg2 and the
	 * other gets huaxv_audio_bg.
	 */
	public void switchAudioModeView() {
		View mv = findViewById(R.id.layout_huaxv_bt);
		if (mv == null) {
			return;
		}
		View mAux = findViewById(R.id.layout_huaxv_aux);
		boolean isAux = ConstData.getAudioMode() == AudioMode.AUX;
		mv.setBackgroundResource(isAux ? R.drawable.huaxv_audio_bg : R.drawable.huaxv_audio_bg2);
		mAux.setBackgroundResource(isAux ? R.drawable.huaxv_audio_bg2 : R.drawable.huaxv_audio_bg);

	}

	/**
	 * Returns true when the key switched the mode. Switching away from any non-AUX mode is refused
	 * with a toast while white noise plays, and then false lets onKeyDown go on.
	 */
	private boolean switchAudioMode() {
		if (findViewById(R.id.layout_huaxv_bt) == null) {
			return false;
		}
		if (ConstData.getAudioMode() != AudioMode.AUX && mWhiteNoiseMode != 0) {
			ToastUtils.INSTANCE.message(mContext, "正在播放白噪声无法切换模式");
			return false;
		}
		mOnCallBack.switchAudioMode(ConstData.getAudioMode() == AudioMode.AUX ? AudioMode.BT : AudioMode.AUX);
		return true;
	}

	/**
	 * Steps back one level according to currentPage: the tile row closes the dialog, a sub-page
	 * returns to the tile row, the password page returns to the wifi list without rescanning, and
	 * "dialog" asks the host to close its update dialog.
	 */
	private void backPage() {
		if (currentPage.equals("huaXuSet")) { //主界面关闭
			if (mIsHuaXuSetting) {
				dismiss();
			} else if (isShowSubSetting()) {
				showSetting();
			} else {
				dismiss();
			}
		} else if (currentPage.equals("huaXuSetSon")) { //二级界面
			showHuaXvSetting();
		} else if (currentPage.equals("huaXuSetSon_pwd")){ //输入wifi密码界面
			showHuaXvSubSettingWiFi(true);
		} else if (currentPage.equals("dialog")){ //升级界面
			if (mOnCallBack != null) {
				mOnCallBack.closeAppUpdateDialog();
			}
		}

	}
	/**
	 * Touches re-arm the refresh message like clicks do.
	 */
	@Override public boolean onTouchEvent(MotionEvent event) {
		refreshTime(RESET_TIME);
		Timber.v("xxxxxxxxxxxxx");
		return super.onTouchEvent(event);
	}

	/**
	 * 华旭系列wif滚动
	 */
	public void showHuaXvWifiLoading() {
		Timber.v("showHuaXvWifiLoading");

		View mVRoot = findViewById(R.id.sub_view);
		if (mVRoot == null || rotateAnimation == null) {
			Timber.v("view == null || rotateAnimation == null");
			return;
		}
		isScanningWifi = true;
		onKeyTimeUpdate();
		ImageView v = mVRoot.findViewById(R.id.img_wifi_loading);
		v.setVisibility(View.VISIBLE);
		v.startAnimation(rotateAnimation);
		TvRecyclerView recycler = mVRoot.findViewById(R.id.id_huaxv_wifi_recycler_view);
		recycler.setVisibility(View.GONE);
		View refush = mVRoot.findViewById(R.id.id_huaxv_exit);
		refush.requestFocus();
		Timber.v("showHuaXvWifiLoading End");
	}

	/**
	 * Empty on purpose so the system back action cannot close the dialog; Back is handled only in
	 * onKeyDown.
	 */
	@Override public void onBackPressed() { }

	/**
	 * Builds the on-screen keyboard page for one network. The password buffer is local to this
	 * call, so each visit starts empty; confirming returns to the wifi list without rescanning and
	 * sends "wifi:<ssid>\n<password>".
	 */
	private void showHuaXvSetWifiPwd(WifiController.HandlerWifiInfo info) {
		currentPage = "huaXuSetSon_pwd";
		FrameLayout container = findViewById(R.id.sub_settings);
		container.removeAllViews();
		LayoutInflater mLayoutInflater = getLayoutInflater();
		View mVRoot = mLayoutInflater.inflate(R.layout.huaxu_wifi_input_pwd, null);
		container.addView(mVRoot);
		HuaxvDeviceKeyBoard keyboard = mVRoot.findViewById(R.id.id_huaxv_keyboard);
		View cancel = mVRoot.findViewById(R.id.id_huaxv_exit);
		TextView tv = mVRoot.findViewById(R.id.id_huaxv_wifi_pwd);
		StringBuffer pwd = new StringBuffer();
		keyboard.setNextId(R.id.id_huaxv_exit);

		cancel.setOnClickListener(v -> {
			showHuaXvSubSettingWiFi(true);
		});
		cancel.requestFocus();
		// Right from cancel focuses the keyboard's first key and left its last key, both consumed
		// so the default focus search does not run.
		cancel.setOnKeyListener((v, keyCode, event) -> {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				return false;
			}
			boolean result = false;
			switch (keyCode) {
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					keyboard.getFirstView().requestFocus();
					result = true;
					break;
				case KeyEvent.KEYCODE_DPAD_LEFT:
					keyboard.getLastView().requestFocus();
					result = true;
					break;
			}
			if (result && mOnCallBack != null) {
				mOnCallBack.keyTimeUpdate();
			}
			return result;
		});

		keyboard.setOnKeyBoardClickListener(new OnKeyBoardClickListener() {
			@Override
			public void addChar(String value, View v) {
				// Input stops at 63 characters; further keys are ignored.
				if (pwd.length() < 63) {
					pwd.append(value);
					tv.setText(pwd.toString());
				}
			}

			@Override
			public void deleteChar() {
				// Deleting on an empty buffer does nothing.
				if (pwd.length() > 0) {
					pwd.deleteCharAt(pwd.length() - 1);
					tv.setText(pwd);
				}
			}

			@Override
			public void confirm() {
				showHuaXvSubSettingWiFi(true);
				if (mOnCallBack != null) {
					String pwdString = pwd.toString();
					String args = "wifi:" + info.getSSID() + "\n" + pwdString;
					mOnCallBack.Message(args);
				}
			}
		});
	}
}
