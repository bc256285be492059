/*
 * Keeps the device's display and audio settings and sends changes to the hardware. Display
 * settings (backgrounds, font, lyric style, color, clock, celebration video) are instance fields
 * saved in the "config" preferences. Audio and DSP settings (brightness, volume, mute, effect,
 * microphone, report flag, ring) are static fields saved in "config1". The constructor must run
 * first, because it stores the static context that both preference files need. Until then, every
 * load and save silently does nothing. Setters update a field, then send a UDP and/or BLE message,
 * then commit. A static Handler delays brightness sends and drives the clock-image carousel.
 */
package com.ralroza.lyricmusic;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.ralroza.lyricmusic.common.AlbumType;
import com.ralroza.lyricmusic.common.AudioMode;
import com.ralroza.lyricmusic.common.Color;
import com.ralroza.lyricmusic.common.DevModel;
import com.ralroza.lyricmusic.common.HxVideoType;
import com.ralroza.lyricmusic.common.MsgPrefix;
import com.ralroza.lyricmusic.common.SSBgType;
import com.ralroza.lyricmusic.common.SSBgView;
import com.ralroza.lyricmusic.constant.Constants;
import com.ralroza.lyricmusic.data.model.bean.BgInfo;
import com.ralroza.lyricmusic.data.model.bean.TimingData;
import com.ralroza.lyricmusic.manager.ImageManager;
import com.ralroza.lyricmusic.message.SendMsgUtils;
import com.ralroza.lyricmusic.message.UdpMessageTool;
import com.ralroza.lyricmusic.service.device.DspManager;
import com.ralroza.sdk.Api;

import timber.log.Timber;

public class ConstData {
    private static final String TAG = "ConstData";

    /**
     * Worked out once by getVendor from a system property and then cached in devVendor.
     */
    public enum Vendor {
        SANSUI, HUAXV
    }

    /**
     * Static but set by every constructor call; the static preference getters return null while it
     * is unset.
     */
    private static Context mContext;
    /**
     * Created lazily and cached for the "config1" file; the editor is reused by every static save.
     */
    private static SharedPreferences spConfigS ;
    private static SharedPreferences.Editor editorConfigS;
    /**
     * Created lazily and cached for the "config" file; the instance saves reuse this editor.
     */
    private SharedPreferences spConfig ;
    private SharedPreferences.Editor editorConfig;
    /**
     * Kept in memory only; neither preferences file writes it.
     */
    private static AudioMode mAudioMode = AudioMode.BT;
    private static int mAudioEffectidx = 0;
    /**
     * Held in milliseconds; 0 means the carousel is off. SaveValue stores the millisecond value,
     * and LoadValue divides it by 1000 before calling setClockCarouselTime.
     */
    private static int mClockCarouselTime = 0;
    private static String mBtMac = "";
    /**
     * Loaded only on devices whose type reports isR1Config, and saved only through setRingEnable.
     */
    private static boolean ringEnable = true;

    public static final String ACTIVE_VIDEO_PATH = "/system/media/active.mp4";  //激活提示视频

    public static final int MSG_RELIEVE_BRIGHTNESS_CHANGE = 1002;
    public static final int MSG_CLOCK_CAROUSEL_CHANGE = 1003;

    /**
     * The no-argument Handler binds to the looper of the thread that loads this class. The
     * brightness case reads mBrightness when the message is delivered, not when it was posted, so
     * several quick changes produce one send of the latest value. The carousel case shows the next
     * image and posts itself again after mClockCarouselTime ms.
     */
    private static final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_RELIEVE_BRIGHTNESS_CHANGE:
                    Timber.v("mDspBrightness === %s",mBrightness);
                    int brightness = mBrightness;
                    String tmp = "bllight:" + brightness;
                    UdpMessageTool.getInstance().sendMessage(tmp);
                    Utils.sendBleMessage("bri:" + getBrightness());
                    SaveConfig();
                    break;
                case MSG_CLOCK_CAROUSEL_CHANGE:
                    if (mClockCarouselTime != 0) {
                        ImageManager.INSTANCE.nextClockImageShow();
                        // The time is checked again after the image change, so the loop stops once
                        // the time has been set to 0.
                        if (mClockCarouselTime != 0) {
                            mHandler.sendEmptyMessageDelayed(MSG_CLOCK_CAROUSEL_CHANGE,mClockCarouselTime);
                        }
                    }
                    break;
            }
        }
    };

 
    /**
     * Background keys are strings such as "bg:static5", "bg:dynamic6" or an image file path;
     * mBgCurrent is the one in use.
     */
    private String mBgStatic = null;
    private String mBgDynamic = null;
    private String mBgCurrent = null; // current bg
    private int mFontIdx = 0;
    private int mLyricIdx = 2;
    private int mColorIdx = 1;
    private int mClockIdx = 0;  

    /**
     * These defaults apply only until LoadConfig reads the saved values; mIsDspMute holds 1 for
     * muted and 0 for unmuted.
     */
    private static int mBrightness = 40;
    private static int mMusicVolume = 20;
    private static int mMicVolume = 10;
    private static int mMicMode =1;
    private static int mRevVol = 20;
    private static int mVocalMode = 1;
    private static int mIsDspMute = 0;

    /**
     * True while the activation video should play. It is saved inverted, as the
     * "persist.sys.actived" system property.
     */
    private boolean mIsShowUsage = true;
    private static boolean mDevReportOk = false;

    /**
     * Set only by factoryReset; after that, getShowUsage returns false for the rest of this
     * instance's life.
     */
    private boolean isCancelActivate = false;

    /**
     * Filled in as a side effect of getAlbumType when the current background is a "bg:salbum" key.
     */
    private int mLocalImgIndex = 0;

    static Vendor devVendor = null;
    private int mEnjoyIdx = 1;//庆祝视频编号

    private boolean isShowLyric = true;
    private boolean isOnEnjoy = false;


    /**
     * Loads the display values before the audio config, and both after mContext is set, since the
     * preference getters need the context.
     */
    public ConstData(Context context) {
        mContext = context;
        LoadValue();
        LoadConfig();
    }

    /**
     * Kept in memory only and never saved to preferences.
     */
    private TimingData mWhiteNoiseTiming = new TimingData();

    /**
     * Writes every display field through the cached editor with a synchronous commit. It also sets
     * "persist.sys.actived" to the opposite of mIsShowUsage, so clearShowUsage and factoryReset
     * persist the activation state through this call.
     */
    public void SaveValue() {
        SharedPreferences.Editor config = getConfigEditor();
        if (null != config) {
            config.putString("bgstatic", mBgStatic);
            config.putString("bgdynamic", mBgDynamic);
            config.putString("bgcurrent", mBgCurrent);
            config.putInt("FontIdx", mFontIdx);
            config.putInt("LyricIdx", mLyricIdx);
            config.putInt("ColorIdx", mColorIdx);
            config.putInt("ClockIdx",mClockIdx);
            config.putInt("EnJoyIdx",mEnjoyIdx);
            config.putBoolean("isOnEnjoy",isOnEnjoy);
            config.putInt("ClockCarouselTime",mClockCarouselTime);
            config.commit();
            if (supportActive()) {
                Api.setProperties("persist.sys.actived", mIsShowUsage ? "false" : "true");
            }
        }
    }

    /**
     * Defaults depend on the vendor: HUAXV uses font 5 and clock 1, SANSUI uses font 1 and clock
     * 4. The saved carousel time is in milliseconds; for example, 30000 becomes
     * setClockCarouselTime(30), which can start the carousel right away. The usage video is shown
     * only when the activation property is not "true".
     */
    public void LoadValue() {
        SharedPreferences config = getConfigSP();
        if (null != config) {
            mBgStatic = config.getString("bgstatic", "bg:static5");
            mBgDynamic = config.getString("bgdynamic", "bg:dynamic6");
            mEnjoyIdx  = config.getInt("EnJoyIdx",1);
            isOnEnjoy  = config.getBoolean("isOnEnjoy",false);

            // The HUAXV default background comes from device flags: "bg:salbum0" for a default
            // local album, else "bg:spec2" if a spectrum album exists, else "bg:album1".
            mBgCurrent = config.getString("bgcurrent", isHuaxv() ? (DevModel.Companion.isDefLocalAlbum() ? "bg:salbum0" :
                    DevModel.Companion.isHaveSpectrumAlbum() ? "bg:spec2" : "bg:album1") : "bg:static5"); // current bg
            if (getVendor() == Vendor.HUAXV) {
                mFontIdx = config.getInt("FontIdx", 5);
                mClockIdx = config.getInt("ClockIdx",1);
            } else if (getVendor() == Vendor.SANSUI) {
                mFontIdx = config.getInt("FontIdx", 1);
                mClockIdx = config.getInt("ClockIdx",4);
            } else {
                mFontIdx = config.getInt("FontIdx", 1);
                mClockIdx = config.getInt("ClockIdx",1);
            }
            mLyricIdx = config.getInt("LyricIdx", 2);
            mColorIdx = config.getInt("ColorIdx", 2);
            int time = config.getInt("ClockCarouselTime", 0);
            setClockCarouselTime(time / 1000);

            if (supportActive() && !Api .getProperties("persist.sys.actived").equals("true")) {
                mIsShowUsage = true;
            } else {
                mIsShowUsage = false;
            }
        }
    }

    /**
     * Saves and returns true only when the index actually changes.
     */
    public boolean setFontIdx(int fontIdx) {
        boolean is_change = (fontIdx != mFontIdx);
        if (is_change) {
            mFontIdx = fontIdx;
            SaveValue();
        }
        return is_change;
    }

    /**
     * The parameter shadows the static field, so the field is reached through the class name.
     */
    public void setAudioEffectIdx(int mAudioEffectidx) {
        if (mAudioEffectidx != ConstData.mAudioEffectidx) {
            ConstData.mAudioEffectidx = mAudioEffectidx;
            SaveConfig();
        }
    }

    public int getAudioEffectIdx() {
        return mAudioEffectidx;
    }

    /**
     * Returns true and saves only when the lyric index differs from the current one.
     */
    public boolean seLyricIdx(int lyricIdx) {
        boolean is_change = false;
        if (lyricIdx != mLyricIdx) {
            mLyricIdx = lyricIdx;
            is_change = true;
            SaveValue();
        }

        return is_change;
    }

    public boolean setColorIdx(int ColorIdx) {
        boolean is_change = false;
        if (ColorIdx != mColorIdx) {
            mColorIdx = ColorIdx;
            is_change = true;
            SaveValue();
        }

        return is_change;
    }

    /**
     * Sends the "c:" BLE message only when setColorIdx reports a change; regulateLyricTxColor uses
     * this to push automatic color choices.
     */
    public boolean devChangeColorIdx(int colorIdx) {
        boolean isChange = setColorIdx(colorIdx);
        if (isChange)
            Utils.sendBleMessage("c:" + colorIdx);
        return isChange;
    }

    public int getFontIdx() {

        return mFontIdx;
    }

    public int getLyricIdx() {
        return mLyricIdx;
    }

    /**
     * Returns the table row whose lyric and font pair both match. For example, lyric 6 with font
     * 18 gives 1. With no match it returns 0, the same as the first row.
     */
    public int getLyricStyleIdx() {
        int result = 0;
        for (int i = 0; i < mSanSuiLyricFontList.length; i++) {
            if (mSanSuiLyricFontList[i][0] == mLyricIdx && mSanSuiLyricFontList[i][1] == mFontIdx) {
                result= i;
                break;
            }
        }
        return result;
    }

    public int getColorIdx() {

        return mColorIdx;
    }

    /**
     * Returns 0 for an unknown or unchanged key, 1 for a background change, and 2 for clock
     * changes. An image path is matched by its lowercased extension but stored as given. That
     * branch returns 1 before SaveValue, so the path is not persisted here.
     */
    public int setConfigValue(String str) {
        String lowerStr = str.toLowerCase();
        if (lowerStr.endsWith(".jpg") || lowerStr.endsWith(".png") || lowerStr.endsWith(".jpeg")) {
            if (!mBgCurrent.equals(str)) {
                mBgCurrent = str;
            }
            return 1;
        }
        int bg_type = 1;
        // Returns 0 only when both the static slot and the current background already hold this
        // key; SaveValue still runs in that case.
        if (str.startsWith("bg:static")) {
            if (!mBgStatic.equals(str)  || !mBgCurrent.equals(str) ) {
                mBgStatic = str;
                mBgCurrent = str;
                Timber.v("setConfigValue mBgStatic = " + mBgStatic);
            } else {
                bg_type = 0;
            }
        } else if (str.startsWith("bg:dynamic")) {
            if (!mBgDynamic.equals(str) || !mBgCurrent.equals(str)) {
                mBgDynamic = str;
                mBgCurrent = str;
            } else {
                bg_type = 0;
            }
        } else if (str.startsWith("bg:clock")) {
            int tmpClock = isHuaxv() ? 1 : 4;
            try {
                tmpClock = Integer.parseInt(str.substring(8));
            } catch (Exception e) {
                Timber.e(e, "key ==%s", str);
            }
            mClockIdx =  tmpClock;
            setClockCarouselTime(0);
            bg_type = 2;
        } else if (str.startsWith("bg:cct")) {
            try {
                int carouselTime = Integer.parseInt(str.substring(6));
                setClockCarouselTime(carouselTime);
                bg_type = 2;
            } catch (Exception e) {
                Timber.e(e, "key ==%s", str);
                bg_type = 0;
            }
        } else if (str.startsWith("bg:album")) {
            mBgCurrent = str;
        } else if (str.startsWith("bg:salbum")) {
            mBgCurrent = str;
        } else if (str.startsWith("bg:spec")) {
            mBgCurrent = str;
        } else if (str.startsWith("bg:ani")) {    //3D轮播动画
            mBgCurrent = str;
        } else if (str.startsWith("bg:cd")) {    //CD
            mBgCurrent = str;
        } else if (str.startsWith("bg:med")) {
            mBgCurrent = str;
        } else {
            bg_type = 0;
        }
        SaveValue();
        return bg_type;
    }

    /**
     * Returns the current image path, or null during activation or when the current background is
     * not an image. The check uses contains and is case-sensitive, unlike setConfigValue.
     */
    public String getCusBg() {
        if (!getShowUsage() && (mBgCurrent.contains(".jpg") || mBgCurrent.contains(".png") || mBgCurrent.contains(".jpeg"))) {
            return mBgCurrent;
        }

        return null;
    }

    public String getCurrentBg() {

        return mBgCurrent;
    }

    /**
     * Uses R.drawable.black_k when the static key is not in the background map.
     */
    public Drawable getStaticBgDrawable() {
        int bgId = R.drawable.black_k;
        if (Constants.getBG_STATIC_MAP().containsKey(mBgStatic)) {
            bgId = ((BgInfo) Constants.getBG_STATIC_MAP().get(mBgStatic)).getBgId();
        }

        return mContext.getDrawable(bgId);
    }

    public String getWhiteNoisePath(int id) {
        return HxVideoType.WHITE_NOISE.getVideoPath(id);
    }

    public String getWhiteNoiseAudioPath(int id) {
        // Pads the id to two digits, so 7 becomes "07" and 12 stays "12". When the assembled file
        // is null, a fixed audio file is used instead; otherwise "/mnt/obb/sj" is put in front of
        // the result.
        String idStr = id < 10 ? "0" + id : String.valueOf(id);
        String res = Constants.getAssembleDeviceFile("audio/audio" + idStr + ".aac");
        if (res == null)
            return "/mnt/obb/sj" + "/vendor/media/lyric/audio/01.aac";

        return "/mnt/obb/sj" + res;
    }

    /**
     * Returns ACTIVE_VIDEO_PATH during activation; otherwise it resolves the video for the current
     * background.
     */
    public String getBackgroundVideoPath() {
        String path = null;
        if (!getShowUsage()) {
            path = HxVideoType.Companion.getBgVideoPath(mBgCurrent);
            Timber.v("mBgCurrent === " + mBgCurrent + "   path === " + path);
        } else {
            path = ACTIVE_VIDEO_PATH;
        }
        return path;
    }
    /**
     * Same as the overload above, but resolves the given key instead of the current background.
     */
    public String getBackgroundVideoPath(String bg) {
        String path = null;
        if (!getShowUsage()) {
            path = HxVideoType.Companion.getBgVideoPath(bg);
            Timber.v("mBgCurrent === " + mBgCurrent + "   path === " + path);
        } else {
            path = ACTIVE_VIDEO_PATH;
        }
        return path;
    }

    public boolean isMeditate() {
        return mBgCurrent != null && mBgCurrent.startsWith(HxVideoType.MEDITATE.getPrefix());
    }

    /**
     * A missing activation video file wins over everything, so no activation screen shows without
     * it even if mIsShowUsage is true.
     */
    public boolean getShowUsage() {
        if (!Utils.isFileExist(ACTIVE_VIDEO_PATH)) {
            Timber.v("%s Not Exist",ACTIVE_VIDEO_PATH);
            return false;
        }
        if (isCancelActivate) {
            Timber.v("CancelActivate");
            return false;
        }
        return mIsShowUsage;
    }

    public void clearShowUsage() {
        mIsShowUsage = false;
        SaveValue();
    }

    /**
     * Marks activation as pending for the saved state, while isCancelActivate keeps this instance
     * from showing it. Both preference sets are reset, and the test-mode property is cleared so
     * getTestMode returns false.
     */
    public void factoryReset() {
        mIsShowUsage = true;
        isCancelActivate = true;
        resetValue();
        resetConfig();
        if (supportActive())
            Api.setProperties("persist.sys.test_update1", "");
    }

    /**
     * Sets the carousel time directly, without going through the Handler, so a pending carousel
     * message finds 0 and stops. mEnjoyIdx is reset only on HUAXV.
     */
    public void resetValue() {
        mBgDynamic = "bg:dynamic6";
        mBgCurrent = "bg:static5";
        mBgStatic = "bg:static5";
        isOnEnjoy = false;
        mFontIdx = 1;
        mClockIdx = 4;
        mClockCarouselTime = 0;
        if (ConstData.isHuaxv()) {
            mBgCurrent = DevModel.Companion.isDefLocalAlbum() ? "bg:salbum0" :
                    DevModel.Companion.isHaveSpectrumAlbum() ? "bg:spec2" : "bg:album1"; // current bg
            mFontIdx = 5;
            mClockIdx = 1;
            mEnjoyIdx = 1;
        }
        mLyricIdx = 2;
        if (DevModel.Companion.isWhiteWindowStyle())
            mColorIdx = 1;
        else
            mColorIdx = 2;

        SaveValue();
    }

    public static void devReportOk() {
        mDevReportOk = true;
        SaveConfig();
    }

    public static boolean isDevReportOk() {
        return mDevReportOk;
    }

    /**
     * Microphone keys are written only on devices with a microphone. ringEnable is not written
     * here; setRingEnable saves it separately.
     */
    public static void SaveConfig() {
        SharedPreferences.Editor config = getConfigEditorS();
        if (null != config) {
            config.putInt("bllight", mBrightness);
            config.putInt("dspvolume", mMusicVolume);
            config.putInt("dspmute", mIsDspMute);
            config.putInt("AudioEffectidx", mAudioEffectidx);
            config.putBoolean("DevReportOk", mDevReportOk);
            if (DevModel.Companion.isHaveMic()) {
                config.putInt("micvolume", mMicVolume);
                config.putInt("micmode", mMicMode);
                config.putInt("micvocal", mVocalMode);
                config.putInt("revvol", mRevVol);
            }
            config.commit();
        }
    }

    /**
     * Changes only the in-memory values and the saved file; nothing is sent to the DSP. Call
     * sendInitConfigMessage to push the new values.
     */
    public static void resetConfig() {
        mBrightness = 40;
        mMusicVolume = 20;
        mIsDspMute = 0;
        mAudioEffectidx = 0;
        mDevReportOk = false;
        if (DevModel.Companion.isHaveMic()) {
            mMicVolume = 20;
            mMicMode = 1;
            mVocalMode = 0;
            mRevVol = 20;
        }
        SaveConfig();
    }

    /**
     * Static, but does nothing until a ConstData instance has set mContext.
     */
    public static void LoadConfig() {
        SharedPreferences config = getConfigSPS();
        if (null != config) {
            mBrightness = config.getInt("bllight", 40);
            mMusicVolume = config.getInt("dspvolume", 20);
            mIsDspMute = config.getInt("dspmute", 0);
            mAudioEffectidx = config.getInt("AudioEffectidx", 0);
            mDevReportOk = config.getBoolean("DevReportOk", false);
            if (DevModel.Companion.isHaveMic()) {
                mMicVolume = config.getInt("micvolume", 20);
                mMicMode = config.getInt("micmode", 1);
                mVocalMode = config.getInt("micvocal", 0);
                mRevVol = config.getInt("revvol", 20);
            }
            if (DevModel.Companion.getDevHxType().isR1Config()) {
                ringEnable = config.getBoolean("ringEnable", true);
            }
        }
    }

    /**
     * Sends the full audio state over UDP. The effect index goes out 1-based ("effect1" for index
     * 0) and the microphone mode 0-based (mode 1 is sent as "huatong_mode:0").
     */
    public void sendInitConfigMessage() {
        UdpMessageTool udpMessageTool = UdpMessageTool.getInstance();
        udpMessageTool.sendMessage("bllight:" + mBrightness);
        udpMessageTool.sendMessage(Constants.getDspVolMsg(mMusicVolume));
        udpMessageTool.sendMessage("mute:" + mIsDspMute);
        udpMessageTool.sendMessage("effect" + (mAudioEffectidx + 1));

        if (DevModel.Companion.isHaveMic()) {
            udpMessageTool.sendMessage("huatong_mode:" + (mMicMode - 1));
            udpMessageTool.sendMessage("huatong_yinliang:" + mMicVolume);
            udpMessageTool.sendMessage("huatong_vocal:" + mVocalMode);
            udpMessageTool.sendMessage("huatong_hunxiang:" + mRevVol);
        }
        if (DevModel.Companion.getDevHxType().isR1Config()) {
            udpMessageTool.sendMessage("em_switch:" + MsgPrefix.booleanToOnOff(ringEnable));
        }

        DspManager.INSTANCE.requestDspVersion();
    }

    public static int getBrightness() {
        return mBrightness;
    }

    /**
     * Maps brightness to five labels by strict thresholds. For example, 40 gives light_level_4 and
     * 41 gives light_level_3.
     */
    public static int getLightStrIds() {
        return mBrightness > 80 ? R.string.light_level_1 : (mBrightness > 60 ? R.string.light_level_2 : (mBrightness > 40 ? R.string.light_level_3 : (mBrightness > 20 ? R.string.light_level_4 : R.string.light_level_5)));
    }
    public static void setBrightness(int brightness) {
        mBrightness = brightness;
        SaveConfig();
    }

    /**
     * Any type of 0 or below steps down by 10, and anything higher steps up. devSetBrightness
     * clamps the result, so 95 plus 10 is stored as 100.
     */
    public static int adjustBrightness(int type) {
        int brightness = mBrightness;
        if (type <= 0) {
            brightness -= 10;
        } else {
            brightness += 10;
        }
        return devSetBrightness(brightness);
    }

    /**
     * Clamps to 0..100 and posts a send only when none is pending. The Handler then sends and
     * saves whatever value is current 200 ms later. The method returns the clamped value at once.
     */
    public static int devSetBrightness(int brightness) {
        brightness = Math.min(100, Math.max(0, brightness));
        if (mBrightness != brightness) {
            mBrightness = brightness;
            if (!mHandler.hasMessages(MSG_RELIEVE_BRIGHTNESS_CHANGE)) {
                mHandler.removeMessages(MSG_RELIEVE_BRIGHTNESS_CHANGE);
                mHandler.sendEmptyMessageDelayed(MSG_RELIEVE_BRIGHTNESS_CHANGE,200);
            }
        }
        return mBrightness;
    }


    public static int getDspVolume() {
        return mMusicVolume;
    }

    /**
     * Sends no UDP volume message. Unmuting sends "mute:0" without its own save, and the final
     * SaveConfig persists both. BLE goes out only on SANSUI when requested.
     */
    public static void setDevVolumeValue(int volume, boolean isSendBleMsg) {
        mMusicVolume = volume;
        cancelDspMute(false);
        if (isSendBleMsg && ConstData.isSanSui()) {
            Utils.sendBleMessage("vol:" + volume);
        }
        SaveConfig();
    }

    public static void setHxVolume(int muiscVolume) {
        mMusicVolume = muiscVolume;
        UdpMessageTool udpMessageTool = UdpMessageTool.getInstance();
        if (udpMessageTool != null) {
            udpMessageTool.sendMessage(Constants.getDspVolMsg(mMusicVolume));
        }
        cancelDspMute(false);
        SaveConfig();
    }

    /**
     * Type 0 steps down by 5 to no lower than 0, type 1 steps up by 5 to no higher than 80, and
     * any other type only rounds. Messages go out only if the rounded value differs.
     */
    public static void setHxDevVolume(int type) {
        // Unmuting is not saved at once. The SaveConfig at the end persists it together with the
        // volume.
        cancelDspMute(false);
        int musicVolume = mMusicVolume;
        if (type == 0)
            musicVolume =  Math.max(0, musicVolume - 5);
        else if (type == 1)
            musicVolume =  Math.min(80, musicVolume + 5);

        // Rounds down to a multiple of 5; for example, 23 plus 5 gives 28, which is stored as 25.
        musicVolume = (musicVolume / 5 ) * 5;

        if (mMusicVolume != musicVolume) {
            mMusicVolume = musicVolume;
            UdpMessageTool udpMessageTool = UdpMessageTool.getInstance();
            udpMessageTool.sendMessage(Constants.getDspVolMsg(mMusicVolume));
            Utils.sendBleMessage("vol:" + mMusicVolume);
        }

        SaveConfig();
    }


    public static void setHxDevVolume2(int musicVolume) {
        // A volume of 0 or below mutes and anything higher unmutes. It is not saved here because
        // SaveConfig follows.
        setMute(musicVolume <= 0, false);
        // The value is not clamped. Volume goes out on the system channel and the "vol:" string on
        // the other SendMsgUtils channel.
        if (musicVolume != mMusicVolume) {
            mMusicVolume = musicVolume;
            SendMsgUtils.INSTANCE.sendSystemStringMessage(Constants.getDspVolMsg(mMusicVolume));
            SendMsgUtils.INSTANCE.sendStringMessage("vol:" + mMusicVolume);
        }
        SaveConfig();
    }


    /**
     * Does nothing unless the mute state changes; the message goes out on the SendMsgUtils system
     * channel, not UDP.
     */
    public static void setMute(boolean isMute, boolean isSave) {
        if (mIsDspMute != (isMute ? 1 : 0)) {
            mIsDspMute = isMute ? 1 : 0;
            SendMsgUtils.INSTANCE.sendSystemStringMessage("mute:" + mIsDspMute);
            if (isSave) {
                SaveConfig();
            }
        }
    }

    /**
     * Always sends the volume and saves, and unmutes inline if needed without calling
     * cancelDspMute.
     */
    public static void setDeviceDspVolume(int musicVolume) {
        mMusicVolume = musicVolume;
        UdpMessageTool udpMessageTool = UdpMessageTool.getInstance();
        if (udpMessageTool != null) {
            udpMessageTool.sendMessage(Constants.getDspVolMsg(mMusicVolume));
        }
        if (mIsDspMute == 1) {
            mIsDspMute = 0;
            if (udpMessageTool != null) {
                udpMessageTool.sendMessage("mute:" + mIsDspMute);
            }
        }
        SaveConfig();
    }
    /**
     * Flips between 0 and 1 and returns true when the device is now muted.
     */
    public static boolean updateDspMute() {
         mIsDspMute = mIsDspMute == 1 ? 0:1;
        UdpMessageTool udpMessageTool = UdpMessageTool.getInstance();
        if (udpMessageTool != null) {
            udpMessageTool.sendMessage("mute:" + mIsDspMute);
        }
        SaveConfig();
        return mIsDspMute == 1;
    }
    /**
     * Returns whether the flag is 0 afterwards. A saved value other than 0 or 1 is left as it is
     * and gives false.
     */
    public static boolean cancelDspMute(boolean isSave) {
        if (mIsDspMute == 1) {
           mIsDspMute = 0;   
            UdpMessageTool udpMessageTool = UdpMessageTool.getInstance();
            if (udpMessageTool != null) {
                udpMessageTool.sendMessage("mute:" + mIsDspMute);
            }
            if (isSave)
                SaveConfig();
        }
        return mIsDspMute == 0;
    }

    /**
     * Steps by 3 within 0..32; any type other than 0 or 1 changes nothing. BLE gets a percentage,
     * so 15 is sent as "mvol:46".
     */
    public static void opMicVolume(int type) {
        int volume = mMicVolume;
        if (type == 0) {
            volume = Math.max(0, mMicVolume - 3);
        } else if (type == 1) {
            volume = Math.min(32, mMicVolume + 3);
        }
        if (mMicVolume != volume) {
            mMicVolume = volume;
            UdpMessageTool udpMessageTool = UdpMessageTool.getInstance();
            if (udpMessageTool != null) {
                udpMessageTool.sendMessage("huatong_yinliang:" + volume);
            }

            Utils.sendBleMessage("mvol:" + (int)(volume / 32.0 * 100));
            SaveConfig();
        }
    }

    /**
     * Converts a percentage to the 0..32 scale; for example, 50 becomes 16. It saves only when the
     * converted value changes.
     */
    public static void setRevVol(int vol, boolean isSendMessage) {
        int value = (int) (vol / 100.0 *  32);
        if (mRevVol != value) {
            mRevVol = value;
            if (isSendMessage) {
                UdpMessageTool udpMessageTool = UdpMessageTool.getInstance();
                if (udpMessageTool != null) {
                    udpMessageTool.sendMessage("huatong_hunxiang:" + value);
                }
            }
            SaveConfig();
        }
    }

    /**
     * Stored 1-based and sent 0-based.
     */
    public static  void setMicMode(int micMode) {
        if (micMode != mMicMode) {
            mMicMode = micMode;
            UdpMessageTool udpMessageTool = UdpMessageTool.getInstance();
            if (udpMessageTool != null) {
                udpMessageTool.sendMessage("huatong_mode:" + (mMicMode - 1));
            }
            SaveConfig();

        }
    }

    /**
     * 1 becomes 0; any other value becomes 1.
     */
    public static void switchVocalMode(boolean isSend) {
        mVocalMode = mVocalMode == 1 ? 0 : 1;
        setMicVocals(mVocalMode, isSend);
    }

    public static void setMicVocals(int micVocals, boolean isSendBleMsg) {
        mVocalMode = micVocals;
        UdpMessageTool udpMessageTool = UdpMessageTool.getInstance();
        if (udpMessageTool != null) {
            udpMessageTool.sendMessage("huatong_vocal:" + mVocalMode);
        }
        if (isSendBleMsg) {
            Utils.sendBleMessage("mvoc:" + mVocalMode);
        }
        SaveConfig();
    }

    /**
     * When isPresent is true, the input is a percentage scaled to 0..32 (75 becomes 24); otherwise
     * it is stored as given.
     */
    public static void setMicVolume(int micVol, boolean isPresent, boolean isSendMessage) {
        int value = micVol;
        if (isPresent) {
            value = (int) (micVol / 100.0 * 32);
        }

        if (mMicVolume != value) {
            mMicVolume = value;
            if (isSendMessage) {
                UdpMessageTool udpMessageTool = UdpMessageTool.getInstance();
                if (udpMessageTool != null) {
                    udpMessageTool.sendMessage("huatong_yinliang:" + value);
                }
            }
            SaveConfig();
        }
    }
    public int getClock() {
        return mClockIdx;
    }

    /**
     * Saves only the ClockIdx key instead of calling SaveValue, and does not touch the carousel.
     */
    public boolean setClock(int clockIdx, boolean isSendBleMsg) {
        boolean isChange = false;
        if (mClockIdx != clockIdx) {
            isChange = true;
            mClockIdx = clockIdx;
            if (isSendBleMsg) {
                Utils.sendBleMessage("clk:" + mClockIdx);
            }
            saveConfigValue("ClockIdx",mClockIdx);
        }
        return  isChange;
    }

    /**
     * Any product version without "-SANSUI-" counts as HUAXV, so the result is always one of the
     * two vendors.
     */
    public static Vendor getVendor() {
        if (devVendor == null) {
            devVendor = Api.getProperties("ro.product.version").contains("-SANSUI-") ? Vendor.SANSUI : Vendor.HUAXV;
        }
        return devVendor;
    }

    public static boolean getTestMode() {
        return Api.getProperties("persist.sys.test_update1").equals("true");
    }

    public static boolean isSanSui() {
        return getVendor() == Vendor.SANSUI;
    }

    public static boolean isHuaxv() {
        return getVendor() == Vendor.HUAXV;
    }

    /**
     * True on every device, since getVendor only ever yields one of these two values.
     */
    public static boolean supportActive() {
        return getVendor() == Vendor.HUAXV || getVendor() == Vendor.SANSUI;
    }

    /**
     * idx is 1-based into mSanSuiLyricFontList, so 1 selects lyric 2 with font 16; 0 or more than
     * 9 throws ArrayIndexOutOfBoundsException. It saves once if either value changed.
     */
    public boolean setLyricAndFont(int idx) {
        Timber.v("setLyricAndFont  id ==== %s",idx);
        boolean is_change = false;
        int lyricIdx = mSanSuiLyricFontList[idx - 1][0];
        int fontIdx = mSanSuiLyricFontList[idx - 1][1];
        if (lyricIdx != mLyricIdx) {
            mLyricIdx = lyricIdx;
            is_change = true;
        }
        if (fontIdx != mFontIdx) {
            mFontIdx = fontIdx;
            is_change = true;
        }
        if (is_change) {
            SaveValue();
        }

        Timber.v("is_change ==== %s",is_change);
        Timber.v("setLyricStyleIdx LyricIdx ==== %s", mLyricIdx);
        return is_change;
    }

    public boolean isAlbumModel() {
        return mBgCurrent != null && ( mBgCurrent.startsWith("bg:album") || mBgCurrent.startsWith("bg:salbum") );
    }

    public boolean isDynamicModel() {
        return mBgCurrent != null && mBgCurrent.startsWith(HxVideoType.DYNAMIC.getPrefix());
    }

    /**
     * Parses the number after the prefix: "bg:salbum0" gives LOCAL_ALBUM and sets mLocalImgIndex
     * to 0, and "bg:album1" passes 1 to phoneIndex2Album. A suffix that is not a number throws
     * NumberFormatException. It returns null outside album mode.
     */
    public AlbumType getAlbumType() {
        AlbumType albumType = null;
        if (isAlbumModel()) {
            if (mBgCurrent.startsWith("bg:salbum")) {
                mLocalImgIndex = Integer.parseInt(mBgCurrent.substring(9));
                albumType = AlbumType.LOCAL_ALBUM;
            } else {
                albumType = AlbumType.Companion.phoneIndex2Album(Integer.parseInt(mBgCurrent.substring(8)));
            }
        }
        return albumType;
    }

    /**
     * Needs a device with a spectrum album; a "bg:spec" key alone is not enough.
     */
    public boolean isSpectrumModel() {
        return DevModel.Companion.isHaveSpectrumAlbum() && mBgCurrent.startsWith("bg:spec");
    }

    public boolean isAlbumLocalSView() {
        return mBgCurrent.startsWith("bg:cd");
    }

    //3D轮播动画
    public boolean isCarouseModel() {
        return mBgCurrent.startsWith("bg:ani");
    }

    // {lyric index, font index} pairs
    int[][] mSanSuiLyricFontList = {
            {2, 16},
            {6, 18},
            {4, 14},
            {7, 17},
            {9, 11},
            {5, 12},
            {3, 19},
            {10,22},
            {11,21},
    };

    /**
     * Returns the position of the SSBgView whose message equals the current background, or 0 when
     * none matches.
     */
    public int getCurThemeIndex() {
        int res = 0;
        SSBgView[] ssBgViews = SSBgView.values();
        for (int i = 0; i < ssBgViews.length; i++) {
            SSBgView ssBgView = ssBgViews[i];
            if (ssBgView.getMsg().equals(mBgCurrent)) {
                res = i;
                break;
            }
        }
        return res;
    }

    /**
     * True when the current background starts with any SSBgType prefix; empty or null is not a
     * default theme.
     */
    public boolean isDefaultTheme() {
        if (TextUtils.isEmpty(mBgCurrent)) {
            return false;
        }
        for(SSBgType type : SSBgType.getEntries()) {
            if (mBgCurrent.startsWith(type.getPrefix()))
                return true;
        }
        return false;
    }

    /**
     * Matches the font only, unlike getLyricStyleIdx. Because each font value appears once in the
     * table, both give the same row whenever the full pair matches.
     */
    public int getLyricAndFontIdx() {
        int idx = 0;
        for (int i = 0; i < mSanSuiLyricFontList.length; i++) {
            int[] levels =  mSanSuiLyricFontList[i];
            int font = levels[1];
            if (font == mFontIdx) {
                idx = i;
                break;
            }
        }
        return idx;
    }

    public int getMasksColor() {
        if (getVendor() == Vendor.SANSUI) {
            return isDefaultTheme() ? R.color.black5 : R.color.black10;
        } else if (getVendor() == Vendor.HUAXV) {
            return R.color.transparent;
        }

        return R.color.f50black;
    }

    public static int getMicVolume() {
        return mMicVolume;
    }

    public static int getMicMode() {
        return mMicMode;
    }

    public int getLocalImgIndex() {
        return mLocalImgIndex;
    }

    public static int getVocalMode() {
        return mVocalMode;
    }

    /**
     * HUAXV only. The checks run in order: dynamic, meditate, static map, then spectrum, and the
     * first match decides. A dynamic background without the white window style returns false. For
     * spectrum, "bg:spec1" selects color 1 and any other number selects 2, so "bg:spec2" gives 2.
     * It returns whether the color changed.
     */
    public boolean regulateLyricTxColor() {
        if (!isHuaxv()) {
            return false;
        }

        if (isDynamicModel()) {
            if (DevModel.Companion.isWhiteWindowStyle())
                return devChangeColorIdx(1);
        } else if (isMeditate()) {
            return devChangeColorIdx(2);
        } else if (Constants.getBG_STATIC_MAP().containsKey(mBgCurrent)) {
            BgInfo bgInfo = (BgInfo) Constants.getBG_STATIC_MAP().get(mBgCurrent);
            Color fontColor = bgInfo.getFontColor();
            if (fontColor != null) {
                return  devChangeColorIdx(fontColor.getTag());
            }
        } else if (isSpectrumModel()) {
            String bg = getCurrentBg();
            return  devChangeColorIdx(Integer.parseInt(bg.substring(7)) == 1 ? 1 : 2);
        }
        return false;
    }
    public static AudioMode getAudioMode() {
        return mAudioMode;
    }

    public static void setAudioMode(AudioMode mAudioMode) {
        ConstData.mAudioMode = mAudioMode;
    }

    /**
     * Stays unsaved until the next SaveValue call.
     */
    public void setEnJoyIdx(int idx) {
        mEnjoyIdx = idx;
    }

    public int getEnJoyIdx() {
        return mEnjoyIdx;
    }

    public String getEnjoyVideoPath() {
        return  HxVideoType.ENJOY.getVideoPath(mEnjoyIdx);    }

    public boolean isShowLyric() {
        return isShowLyric;
    }

    public void setShowLyric(boolean showLyric) {
        isShowLyric = showLyric;
    }

    public boolean isOnEnjoy() {
        return isOnEnjoy;
    }

    /**
     * Saves every display field, not just this flag.
     */
    public void setOnEnjoy(boolean onEnjoy) {
        isOnEnjoy = onEnjoy;
        SaveValue();
    }

    /**
     * Returns null while no context has been set; the callers then skip loading or saving.
     */
    private SharedPreferences getConfigSP() {
        if (spConfig == null) {
            if (mContext != null) {
                spConfig = mContext.getSharedPreferences("config", Context.MODE_PRIVATE);
            }
        }

        return spConfig;
    }

    private SharedPreferences.Editor getConfigEditor() {
        if (editorConfig != null) {
            return editorConfig;
        }

        SharedPreferences config = getConfigSP();
        if (null != config) {
            editorConfig = config.edit();
        }
        return editorConfig;
    }


    /**
     * Commits a single key without rewriting the other display fields.
     */
    private boolean saveConfigValue(String key, int value) {
        SharedPreferences.Editor config = getConfigEditor();
        if (null != config) {
            config.putInt(key, value);
            config.commit();
            return true;
        }

        return false;
    }


    private static SharedPreferences getConfigSPS() {
        if (spConfigS == null) {
            if (mContext != null) {
                spConfigS = mContext.getSharedPreferences("config1", Context.MODE_PRIVATE);
            }
        }

        return spConfigS;
    }

    private static SharedPreferences.Editor getConfigEditorS() {
        if (editorConfigS != null) {
            return editorConfigS;
        }

        SharedPreferences config = getConfigSPS();
        if (null != config) {
            editorConfigS = config.edit();
        }
        return editorConfigS;
    }


    /**
     * Commits a single boolean to "config1"; returns false when no context is set.
     */
    private static boolean SaveConfigSValue(String key, boolean value) {
        SharedPreferences.Editor config = getConfigEditorS();
        if (null != config) {
            config.putBoolean(key, value);
            config.commit();
            return true;
        }

        return false;
    }

    public TimingData getWhiteNoiseTiming() {
        return mWhiteNoiseTiming;
    }

    /**
     * Turning the carousel off clears the clock images unless the clock index is 6. Any pending
     * tick is dropped before a restart. With clock 6, the first change waits one full interval;
     * otherwise it fires at once. For example, 5 seconds on clock 3 changes the image now and then
     * every 5000 ms.
     */
    public void setClockCarouselTime(int second) {
        Timber.v("setClockCarouselTime second : %s",second);
        if (second == 0 && mClockCarouselTime != 0 && mClockIdx != 6) {
            ImageManager.INSTANCE.clearClockImageData();
        }
        mClockCarouselTime = second * 1000;
        mHandler.removeMessages(MSG_CLOCK_CAROUSEL_CHANGE);
        if (mClockCarouselTime != 0){
            long delay = mClockIdx == 6  ? mClockCarouselTime : 0;
            mHandler.sendEmptyMessageDelayed(MSG_CLOCK_CAROUSEL_CHANGE,delay);
        }
    }

    /**
     * Returns milliseconds, not the seconds that setClockCarouselTime takes.
     */
    public static int getClockCarouselTime() {
        return mClockCarouselTime;
    }

    public static String getBtMac() {
        return mBtMac;
    }

    /**
     * Kept in memory only.
     */
    public static void setBtMac(String btMac) {
        mBtMac = btMac;
    }

    public static boolean getRingEnable() {
        return ringEnable;
    }

    /**
     * Saved at once to "config1", separately from SaveConfig.
     */
    public static void setRingEnable(boolean ringEnableFlag) {
        ringEnable = ringEnableFlag;
        SaveConfigSValue("ringEnable",ringEnable);
    }



    public static boolean isDspMute() {
        return mIsDspMute == 1;
    }
}
