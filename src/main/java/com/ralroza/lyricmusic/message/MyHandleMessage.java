package com.ralroza.lyricmusic.message;

import android.app.AlarmManager;
import android.content.Context;
import android.os.SystemClock;

import com.ralroza.lyricmusic.ConstData;
import com.ralroza.lyricmusic.Utils;
import com.ralroza.lyricmusic.activity.main.MainActivity;
import com.ralroza.lyricmusic.common.AudioMode;
import com.ralroza.lyricmusic.common.MicFunction;
import com.ralroza.lyricmusic.common.MsgPrefix;
import com.ralroza.lyricmusic.data.model.bean.TimingData;
import com.ralroza.lyricmusic.manager.ScreenSleepManager;
import com.ralroza.qplay.sdk.QPlayService;
import com.ralroza.lyricmusic.service.device.BluetoothConnectManager;
import com.ralroza.lyricmusic.service.device.DspManager;
import com.ralroza.lyricmusic.service.wifi.WifiController;

import timber.log.Timber;

import utils.ApiUtils;
import utils.ColorTemperature;
import utils.MsgUtils;

/**
 * 命令分发：把伴随进程（UDP）、手机和本机（设置、按键、定时器）发来的命令交给 MainActivity 的处理方法、
 * ConstData 或对应的管理类。fromLocal 为 true 的命令由本机发起，需要回传手机。
 */
public class MyHandleMessage {
    private final MainActivity mActivity;

    public MyHandleMessage(MainActivity activity) {
        mActivity = activity;
    }

    /**
     * @return 有处理器处理该命令时返回 true
     */
    public boolean handleMessage(String command, boolean fromLocal) {
        if (command == null) return false;
        Timber.v("handleMessage %s fromLocal = %s", command, fromLocal);
        // 长前缀在前：bg:cct 先于 bg:，shutdown 整串匹配（ask_shutdown 包含它）
        if (command.startsWith(MsgPrefix.LYRIC_S)) {
            mActivity.mConstData.setShowLyric(MsgPrefix.stringToBoolean(value(command, MsgPrefix.LYRIC_S)));
        } else if (command.startsWith(MsgPrefix.LYRIC)) {
            mActivity.handlerLyricMessage(value(command, MsgPrefix.LYRIC));
        } else if (command.startsWith(MsgPrefix.FONT)) {
            mActivity.handlerFontMessage(value(command, MsgPrefix.FONT));
        } else if (command.startsWith(MsgPrefix.STYLE)) {
            mActivity.handleStyleMessage(value(command, MsgPrefix.STYLE), fromLocal);
        } else if (command.startsWith(MsgPrefix.TEST_STYLE)) {
            mActivity.handleTestStyleMessage(value(command, MsgPrefix.TEST_STYLE));
        } else if (command.startsWith(MsgPrefix.COLOR)) {
            int colorIdx = Integer.parseInt(value(command, MsgPrefix.COLOR));
            boolean changed = fromLocal ? mActivity.mConstData.devChangeColorIdx(colorIdx) : mActivity.mConstData.setColorIdx(colorIdx);
            if (changed) mActivity.runOnUiThread(mActivity::updateLyricFontColor);
        } else if (command.startsWith(MsgPrefix.CLOCK_CAROUSEL_TIME) || command.startsWith(MsgPrefix.BG)) {
            mActivity.setConfigValue(command);
        } else if (command.startsWith(MsgPrefix.ALBUM)) {
            mActivity.handleAlbumMessage(value(command, MsgPrefix.ALBUM));
        } else if (command.startsWith(MsgPrefix.SONG_PIC)) {
            String pic = value(command, MsgPrefix.SONG_PIC);
            mActivity.runOnUiThread(() -> mActivity.handleSongPicMessage(pic));
        } else if (command.startsWith(MsgPrefix.PLAYTIME)) {
            mActivity.handlePlaytimeMessage();
        } else if (command.startsWith(MsgPrefix.BT_STATUS_PLAY)) {
            mActivity.handleBtPlayMessage();
        } else if (command.startsWith(MsgPrefix.BT_STATUS_PAUSE)) {
            mActivity.handleBtPauseMessage();
        } else if (command.startsWith(MsgPrefix.BT_LINKED)) {
            BluetoothConnectManager.INSTANCE.updateConnectedState();
            mActivity.handleBtLinked(false);
        } else if (command.startsWith(MsgPrefix.BT_UNLINKED)) {
            BluetoothConnectManager.INSTANCE.updateDisconnectedState();
            mActivity.handleBtUnlinked(true);
        } else if (command.startsWith(MsgPrefix.BT_INFO)) {
            String info = value(command, MsgPrefix.BT_INFO);
            BluetoothConnectManager.INSTANCE.updateConnectedDevice(info);
            // 名单开启时检查新连接的设备：黑名单断开，未知设备加入白名单
            BluetoothConnectManager.INSTANCE.handleConnectionStateChange(mActivity);
            mActivity.handleBtInfoMessage(info);
        } else if (command.startsWith(MsgPrefix.BT_MAC_X)) {
            ConstData.setBtMac(value(command, MsgPrefix.BT_MAC_X));
        } else if (command.equals(MsgPrefix.SHUTDOWN)) {
            mActivity.handleShutdownMessage();
        } else if (command.startsWith(MsgPrefix.ASK_SHUTDOWN)) {
            mActivity.handleAskShutdownMessage();
        } else if (command.startsWith(MsgPrefix.CURRENT_EFFECT)) {
            mActivity.handleCurrentEffectMessage(value(command, MsgPrefix.CURRENT_EFFECT));
        } else if (command.startsWith(MsgPrefix.DSP_VOLUME)) {
            mActivity.handleDspVolume(value(command, MsgPrefix.DSP_VOLUME));
        } else if (command.startsWith(MsgPrefix.VOLUME_P)) {
            mActivity.handleVolumePMessage(value(command, MsgPrefix.VOLUME_P));
        } else if (command.startsWith(MsgPrefix.VOLUME1)) {
            mActivity.handleVolumeMessage(value(command, MsgPrefix.VOLUME1));
        } else if (command.startsWith(MsgPrefix.DSP_CURRENT_VOL)) {
            mActivity.handleDspCurrentVolMessage(value(command, MsgPrefix.DSP_CURRENT_VOL));
        } else if (command.startsWith(MsgPrefix.DSP_VERSION)) {
            DspManager.INSTANCE.setVersion(value(command, MsgPrefix.DSP_VERSION));
        } else if (command.startsWith(MsgPrefix.WHITE_VOICE_STOP)) {
            mActivity.handleWhiteVoiceStopMessage();
        } else if (command.startsWith(MsgPrefix.WHITE_VOICE)) {
            mActivity.handleWhiteVoiceMessage(value(command, MsgPrefix.WHITE_VOICE), fromLocal);
        } else if (command.startsWith(MsgPrefix.WV_TIMING)) {
            // wvtiming:H:M
            String[] hm = value(command, MsgPrefix.WV_TIMING).split(":");
            TimingData timing = mActivity.mConstData.getWhiteNoiseTiming();
            timing.setHour(Integer.parseInt(hm[0]));
            timing.setMinute(Integer.parseInt(hm[1]));
            mActivity.updateWvTiming();
        } else if (command.startsWith(MsgPrefix.ENJOY_ON)) {
            mActivity.mConstData.setOnEnjoy(MsgPrefix.stringToBoolean(value(command, MsgPrefix.ENJOY_ON)));
            mActivity.updateEnjoyMode();
        } else if (command.startsWith(MsgPrefix.ENJOY)) {
            mActivity.handleEnjoyMessage(value(command, MsgPrefix.ENJOY));
        } else if (command.startsWith(MsgPrefix.IMG_UPDATE)) {
            mActivity.handleImgUpdateMessage();
        } else if (command.startsWith(MsgPrefix.SPECTS)) {
            String spects = value(command, MsgPrefix.SPECTS);
            mActivity.runOnUiThread(() -> mActivity.phoneSpectrumMsgHandler(spects));
        } else if (command.startsWith(MsgPrefix.AUDIOM)) {
            AudioMode mode = AudioMode.Companion.getPhotoAudioMode(Integer.parseInt(value(command, MsgPrefix.AUDIOM)));
            mActivity.switchAudioModel(mode, false);
        } else if (command.startsWith(MsgPrefix.BLIGHT)) {
            mActivity.settingBright(Integer.parseInt(value(command, MsgPrefix.BLIGHT)), false);
        } else if (command.startsWith(MsgPrefix.BLE)) {
            mActivity.isConnectedBle = MsgPrefix.stringToBoolean(value(command, MsgPrefix.BLE));
        } else if (command.startsWith(MsgPrefix.WIFI_CLEAR_SSID)) {
            WifiController.getInstance().removeExistingConfig(value(command, MsgPrefix.WIFI_CLEAR_SSID));
        } else if (command.startsWith(MsgPrefix.WIFI_CLEAR_LINK_SSID)) {
            WifiController.getInstance().removeLinkConfig();
        } else if (command.startsWith(MsgPrefix.WIFI_CLEAR_ALL)) {
            WifiController.getInstance().removeWifiConfig();
        } else if (command.startsWith(MsgPrefix.WIFI)) {
            // wifi:SSID\nPWD
            String[] wifi = value(command, MsgPrefix.WIFI).split("\n", 2);
            mActivity.isPhoneWifiConnect = !fromLocal;
            WifiController.getInstance().connectToWifi(wifi[0], wifi.length > 1 ? wifi[1] : "");
        } else if (command.startsWith(MsgPrefix.AUTO_SLEEP)) {
            ScreenSleepManager.INSTANCE.setAutoSleepEnabled(MsgPrefix.stringToBoolean(value(command, MsgPrefix.AUTO_SLEEP)));
        } else if (command.startsWith(MsgPrefix.DEFAULT_SLEEP)) {
            ScreenSleepManager.INSTANCE.setUsingDefaultTime(MsgPrefix.stringToBoolean(value(command, MsgPrefix.DEFAULT_SLEEP)));
        } else if (command.startsWith(MsgPrefix.SLEEP_START_TIME)) {
            ScreenSleepManager.INSTANCE.setCustomStartTime(value(command, MsgPrefix.SLEEP_START_TIME));
        } else if (command.startsWith(MsgPrefix.SLEEP_END_TIME)) {
            ScreenSleepManager.INSTANCE.setCustomEndTime(value(command, MsgPrefix.SLEEP_END_TIME));
        } else if (command.startsWith(MsgPrefix.SCREEN_SLEEP)) {
            ScreenSleepManager.INSTANCE.updateScreenSleep(MsgPrefix.stringToBoolean(value(command, MsgPrefix.SCREEN_SLEEP)));
        } else if (command.startsWith(MsgPrefix.MIC_VOL)) {
            ConstData.setMicVolume(Integer.parseInt(value(command, MsgPrefix.MIC_VOL)), true, true);
        } else if (command.startsWith(MsgPrefix.MIC_REV)) {
            ConstData.setRevVol(Integer.parseInt(value(command, MsgPrefix.MIC_REV)), true);
        } else if (command.startsWith(MsgPrefix.MIC_VOC)) {
            ConstData.setMicVocals(Integer.parseInt(value(command, MsgPrefix.MIC_VOC)), fromLocal);
        } else if (command.startsWith(MsgPrefix.MIC_MODEL)) {
            ConstData.setMicMode(Integer.parseInt(value(command, MsgPrefix.MIC_MODEL)));
        } else if (command.startsWith(MsgPrefix.HUA_TONG_YIN_LIANG)) {
            // 底层上报的麦克风音量（0..32）
            ConstData.setMicVolume(Integer.parseInt(value(command, MsgPrefix.HUA_TONG_YIN_LIANG)), false, false);
        } else if (command.startsWith(MsgPrefix.HUA_TONG_CONTROL)) {
            handleMicControl(value(command, MsgPrefix.HUA_TONG_CONTROL));
        } else if (command.startsWith(MsgPrefix.CONTRAST_VALUE)) {
            ApiUtils.setContrast(Integer.parseInt(value(command, MsgPrefix.CONTRAST_VALUE)));
        } else if (command.startsWith(MsgPrefix.SATURATION_VAL)) {
            ApiUtils.setSaturation(Integer.parseInt(value(command, MsgPrefix.SATURATION_VAL)));
        } else if (command.startsWith(MsgPrefix.HUE_VAL)) {
            ApiUtils.setHue(Integer.parseInt(value(command, MsgPrefix.HUE_VAL)));
        } else if (command.startsWith(MsgPrefix.RESET_SCREEN)) {
            ApiUtils.setColorTemperature(ColorTemperature.NEUTRAL);
        } else if (command.startsWith(MsgPrefix.RING_SWITCH)) {
            boolean ring = MsgPrefix.stringToBoolean(value(command, MsgPrefix.RING_SWITCH));
            ConstData.setRingEnable(ring);
            Utils.sendMessage(MsgPrefix.System.RING_SWITCH + MsgPrefix.booleanToOnOff(ring));
        } else if (command.startsWith(MsgPrefix.BT_ROSTER_ON)) {
            BluetoothConnectManager.INSTANCE.setRosterEnabled(MsgPrefix.stringToBoolean(value(command, MsgPrefix.BT_ROSTER_ON)), mActivity);
        } else if (command.startsWith(MsgPrefix.BT_ROSTER_BLACK)) {
            BluetoothConnectManager.INSTANCE.addToBlackList(deviceInfo(value(command, MsgPrefix.BT_ROSTER_BLACK)));
        } else if (command.startsWith(MsgPrefix.BT_ROSTER_WHITE)) {
            BluetoothConnectManager.INSTANCE.addToWhiteList(deviceInfo(value(command, MsgPrefix.BT_ROSTER_WHITE)));
        } else if (command.startsWith(MsgPrefix.ROSTER_MAC_CLEAR)) {
            BluetoothConnectManager.INSTANCE.removeDevices(value(command, MsgPrefix.ROSTER_MAC_CLEAR));
        } else if (command.startsWith(MsgPrefix.ROSTER_CLEAR)) {
            BluetoothConnectManager.INSTANCE.clearWhiteList();
            BluetoothConnectManager.INSTANCE.clearBlackList();
        } else if (command.startsWith(MsgPrefix.ROSTER_GET)) {
            Utils.sendBleMessage(MsgPrefix.ROSTER_GET + "{\"white\":" + BluetoothConnectManager.INSTANCE.getWhitelistJson()
                    + ",\"black\":" + BluetoothConnectManager.INSTANCE.getBlacklistJson() + "}");
        } else if (command.startsWith(MsgPrefix.TIME_ZONE_MSG)) {
            AlarmManager alarm = (AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE);
            alarm.setTimeZone(MsgUtils.getOlsonIDByOffset(value(command, MsgPrefix.TIME_ZONE_MSG)));
        } else if (command.startsWith(MsgPrefix.TIMESTAMP_MSG)) {
            // ts:毫秒时间戳
            SystemClock.setCurrentTimeMillis(Long.parseLong(value(command, MsgPrefix.TIMESTAMP_MSG)));
        } else if (command.equals(MsgPrefix.PAUSEORPLAY) || command.equals(MsgPrefix.SYS_PLAY) || command.equals(MsgPrefix.SYS_PAUSE)
                || command.equals(MsgPrefix.STOP) || command.equals(MsgPrefix.NEXT) || command.equals(MsgPrefix.PREVIOUS)) {
            // 播放控制只对 QPlay 播放有效
            if (mActivity.qPlayEnable && mActivity.qPlayController != null) controlQPlay(command);
        } else {
            return false;
        }
        return true;
    }

    private void controlQPlay(String command) {
        switch (command) {
            case MsgPrefix.PAUSEORPLAY:
                if (mActivity.qPlayState == QPlayService.TransportState.PLAYING) mActivity.qPlayController.pause();
                else mActivity.qPlayController.play();
                break;
            case MsgPrefix.SYS_PLAY:
                mActivity.qPlayController.play();
                break;
            case MsgPrefix.SYS_PAUSE:
                mActivity.qPlayController.pause();
                break;
            case MsgPrefix.STOP:
                mActivity.qPlayController.stop();
                break;
            case MsgPrefix.NEXT:
                mActivity.qPlayController.next();
                break;
            default:
                mActivity.qPlayController.previous();
                break;
        }
    }

    private static String value(String command, String prefix) {
        return command.substring(prefix.length());
    }

    /**
     * "地址,名称"，在最后一个逗号处分开；没有逗号时整串作为地址
     */
    private static BluetoothConnectManager.BluetoothDeviceInfo deviceInfo(String value) {
        int comma = value.lastIndexOf(MsgPrefix.DATA_SEPARATOR);
        return comma < 0 ? new BluetoothConnectManager.BluetoothDeviceInfo(value, "")
                : new BluetoothConnectManager.BluetoothDeviceInfo(value.substring(0, comma), value.substring(comma + 1));
    }

    /**
     * 话筒按键：值为 MicFunction 的 tag（可带",按键类型"）
     */
    private static void handleMicControl(String value) {
        MicFunction function = MicFunction.Companion.getMicFEnum(value.split(MsgPrefix.DATA_SEPARATOR)[0]);
        if (function == null) return;
        switch (function) {
            case ADD_MIC_VOLUME:
                ConstData.opMicVolume(1);
                break;
            case SUB_MIC_VOLUME:
                ConstData.opMicVolume(0);
                break;
            case ADD_MUS_VOLUME:
                ConstData.setHxDevVolume(1);
                break;
            case SUB_MUS_VOLUME:
                ConstData.setHxDevVolume(0);
                break;
            case SWITCH_VOCAL_MODE:
                ConstData.switchVocalMode(true);
                break;
            default:
                break;
        }
    }
}
