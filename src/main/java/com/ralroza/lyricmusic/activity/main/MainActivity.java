/*
 * Runs the main screen of a lyric-display device. It shows a clock, lyrics, album art, a spectrum
 * or an image carousel over a static picture or a looping background video, and walks a first-run
 * activation sequence that is synchronized to a tutorial video. Text commands arrive over UDP and
 * from the settings dialog and are passed to executeCommand and MyHandleMessage; lyric text goes
 * through LyricPreprocess and comes back through sendLyric. Most timed behaviour is driven by
 * mHandler messages, so each KEY_* code works as a named timer that is restarted by removing and
 * re-sending it. The paths share state such as isPlayMusic, the white-noise mode, mAudioMode,
 * mActiveStep and the open settings dialog. mConstData is created in the first onStart, so code
 * that reads it must not run before that point.
 */
package com.ralroza.lyricmusic.activity.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.KeyboardShortcutGroup;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.lyricanimation.view.CLRLine;
import com.ralroza.lyricmusic.ConstData;
import com.ralroza.lyricmusic.Jnilibs;
import com.ralroza.lyricmusic.LyricPreprocess;
import com.ralroza.lyricmusic.R;
import com.ralroza.lyricmusic.ToastUtils;
import com.ralroza.lyricmusic.Utils;
import com.ralroza.lyricmusic.activity.base.BaseMainActivity;
import com.ralroza.lyricmusic.activity.factroy.FactoryTestAct;
import com.ralroza.lyricmusic.common.AlbumType;
import com.ralroza.lyricmusic.common.AudioMode;
import com.ralroza.lyricmusic.common.DevModel;
import com.ralroza.lyricmusic.common.DevSuccess;
import com.ralroza.lyricmusic.common.DevTheme;
import com.ralroza.lyricmusic.common.HxActivate;
import com.ralroza.lyricmusic.common.HxActivate35;
import com.ralroza.lyricmusic.common.HxActivate68;
import com.ralroza.lyricmusic.common.HxActivateR1;
import com.ralroza.lyricmusic.common.HxVideoType;
import com.ralroza.lyricmusic.common.LyricOffsetType;
import com.ralroza.lyricmusic.common.SSBgType;
import com.ralroza.lyricmusic.common.SSBgView;
import com.ralroza.lyricmusic.common.SanSuiActivate;
import com.ralroza.lyricmusic.constant.Constants;
import com.ralroza.lyricmusic.data.model.bean.TimingData;
import com.ralroza.lyricmusic.data.model.bean.WhiteNoiseData;
import com.ralroza.lyricmusic.manager.AppUpdateManager;
import com.ralroza.lyricmusic.manager.ImageManager;
import com.ralroza.lyricmusic.manager.MusicManager;
import com.ralroza.lyricmusic.manager.ScreenSleepManager;
import com.ralroza.lyricmusic.manager.StyleHandoffManage;
import com.ralroza.lyricmusic.manager.VolumeManager;
import com.ralroza.lyricmusic.message.MyHandleMessage;
import com.ralroza.lyricmusic.message.SendMsgUtils;
import com.ralroza.lyricmusic.message.UdpMessageTool;
import com.ralroza.lyricmusic.receiver.SystemVersionReceiver;
import com.ralroza.lyricmusic.service.device.BluetoothConnectManager;
import com.ralroza.lyricmusic.service.media.MusicMediaPlayer;
import com.ralroza.lyricmusic.service.media.VideoPlay;
import com.ralroza.lyricmusic.service.media.VideoPlayListener;
import com.ralroza.lyricmusic.service.network.NginxService;
import com.ralroza.lyricmusic.service.wifi.WifiController;
import com.ralroza.lyricmusic.ui.dialog.activate.DialogActivateComplete;
import com.ralroza.lyricmusic.ui.dialog.activate.DialogUserAgreement;
import com.ralroza.lyricmusic.ui.dialog.base.DialogCommon;
import com.ralroza.lyricmusic.ui.dialog.network.DialogWifi;
import com.ralroza.lyricmusic.ui.dialog.setting.DialogSettings;
import com.ralroza.lyricmusic.ui.dialog.update.DialogAppUpdate;
import com.ralroza.lyricmusic.ui.dialog.update.DialogAppUpdate2;
import com.ralroza.lyricmusic.ui.dialog.volume.DialogVolume;
import com.ralroza.lyricmusic.ui.dialog.volume.HxDialogVolume;
import com.ralroza.lyricmusic.view.album.AlbumBView;
import com.ralroza.lyricmusic.view.album.AlbumInfo;
import com.ralroza.lyricmusic.view.album.AlbumInterface;
import com.ralroza.lyricmusic.view.album.AlbumRecord;
import com.ralroza.lyricmusic.view.album.ArtCoverView;
import com.ralroza.lyricmusic.view.album.BigAlbumBView;
import com.ralroza.lyricmusic.view.album.LocalAlbumSView;
import com.ralroza.lyricmusic.view.album.LocalAlbumView;
import com.ralroza.lyricmusic.view.album.SquareAlbumView;
import com.ralroza.lyricmusic.view.album.art_disc.ArtDiscLayout;
import com.ralroza.lyricmusic.view.album.rec.RecAlbumView;
import com.ralroza.lyricmusic.view.album.vinyl.VinylRecordView;
import com.ralroza.lyricmusic.view.carousel.CarouseLayout;
import com.ralroza.lyricmusic.view.clock.AnalogClockView;
import com.ralroza.lyricmusic.view.clock.LedClockView;
import com.ralroza.lyricmusic.view.clock.LedClockView2;
import com.ralroza.lyricmusic.view.clock.LedClockView3;
import com.ralroza.lyricmusic.view.clock.LedClockView4;
import com.ralroza.lyricmusic.view.clock.LedClockView5;
import com.ralroza.lyricmusic.view.clock.earth.EarthClockView;
import com.ralroza.lyricmusic.view.clock.fixed.QuantumClockView;
import com.ralroza.lyricmusic.view.clock.image.ImageClockView;
import com.ralroza.lyricmusic.view.clock.lattice.LatticeClockLayout;
import com.ralroza.lyricmusic.view.lyric.LyricSlideView;
import com.ralroza.lyricmusic.view.lyric.LyricTranslateView;
import com.ralroza.lyricmusic.view.lyric.LyricTypeView;
import com.ralroza.lyricmusic.view.lyric.SubSurfaceView;
import com.ralroza.lyricmusic.view.lyric.breakdownStyle.LyricBreakdownStyleView;
import com.ralroza.lyricmusic.view.lyric.cast.LyricLeftRightCastView;
import com.ralroza.lyricmusic.view.lyric.circle.LyricCircleView;
import com.ralroza.lyricmusic.view.lyric.cubeRotation.LyricCubeRotationView;
import com.ralroza.lyricmusic.view.lyric.rotationBeat.LyricRotationBeatView;
import com.ralroza.lyricmusic.view.lyric.rtl.LyricRightToLeftView;
import com.ralroza.lyricmusic.view.lyric.squareRotation.LyricSquareRotationView;
import com.ralroza.lyricmusic.view.lyric.word.LyricWordView;
import com.ralroza.lyricmusic.view.spectrum.SpectrumLayout;
import com.ralroza.qplay.sdk.QPlayController;
import com.ralroza.qplay.sdk.QPlayControllerImpl;
import com.ralroza.qplay.sdk.QPlayService;
import com.ralroza.qplay.sdk.TrackMetadata;
import com.ralroza.sdk.Api;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

import utils.MyViewUtil;
import utils.NetworkUtils;

/**
 * Implements LyricPreprocess.LyricSender: sendLyric receives each prepared lyric line and draws it
 * with the currently selected lyric view. The views are bound in initView, and most of their
 * content is filled in later by the lazy-init handler messages.
 */
public class MainActivity extends BaseMainActivity implements LyricPreprocess.LyricSender {
    private final static String TAG = "MainActivity";
    /**
     * The retry counter is incremented before this bound is checked, and a retry is posted while
     * the counter is at most 8. openWifi is therefore tried up to nine times, about one second
     * apart.
     */
    private final static int OPEN_WIFI_CHECK_MAX_COUNT = 8;
    /**
     * Number of KEY_DEVICE_REPORT rounds. Combined with the backoff in the handler, the report
     * query runs six times, waiting 4, 6, 10, 18 and 34 seconds between rounds.
     */
    private final static int DEVICE_REPORT_CHECK_MAX_COUNT = 6 ;
    /**
     * Created in the first onStart rather than in onCreate. It holds the persisted settings
     * (clock, background, lyric style, activation flag) that almost every method reads.
     */
    public ConstData mConstData = null;

    private FrameLayout mLinearLayoutClock = null;
    private LinearLayout mLinearLayoutMask = null;

    private ImageView mBackgroundView =null;
    private AlbumBView mAlbumBView =null ;
    private ArtCoverView mArtCoverView =null;
    private AlbumBView mAlbumCView =null;
    private BigAlbumBView mBigRecordBView =null ;
    private LocalAlbumView localAlbumView = null;
    private SpectrumLayout spectrumLayout = null;
    private SquareAlbumView squareAlbumView = null;
    private RecAlbumView recAlbumView = null;
    private AlbumRecord recordAlbumView = null;
    private VinylRecordView vinylRecordAlbumView = null;
    private ArtDiscLayout artDiscView = null;
    private CarouseLayout mCarouseView = null ;

    private LocalAlbumSView localAlbumSView = null ;

    /**
     * Holds the ten album views that implement AlbumInterface and is filled by initAlbumView.
     * switchAlbum, showLyricBg and the lyric timeout iterate it to show one album type, animate it
     * or clear them all. localAlbumSView, spectrumLayout and mCarouseView are not in the list and
     * are switched separately.
     */
    private ArrayList<AlbumInterface> mAlbums =new ArrayList();

    private FrameLayout mContentLayout = null;

    private SubSurfaceView mSubSurfaceView = null;
    private LyricTypeView mLyricTypeView = null;
    private LyricWordView mLyricWordView = null;
    private LyricSlideView mLyricSlideView = null;
    private LyricLeftRightCastView mLyricLeftRightCastView = null;
    private LyricRotationBeatView mLyricRotationBeatView = null;
    private LyricRightToLeftView mLyricRightToLeftView = null;
    private LyricSquareRotationView mLyricSquareRotationView = null;
    private LyricCircleView mLyricCircleView = null;
    private LyricBreakdownStyleView mLyricBreakdownStyleView = null;
    private LyricCubeRotationView mLyricCubeRotationView = null;
    private LyricTranslateView mLyricTranslateView = null;


    private Context mContext = null;

    private MusicMediaPlayer mMusicMediaPlayer = null;
    private LyricPreprocess mLyricPreprocess;
    private MyHandleMessage mMyHandleMessage;
    private VolumeManager volumeManager;

    /**
     * Message codes for mHandler. Each timed behaviour has its own code, so calling removeMessages
     * and then sending again restarts that timer instead of queuing a second one.
     */
    private final static int KEY_PRESSED_TIMEOUT = 2;
    private final static int KEY_LYRIC_TIMEOUT = 3;
    private final static int KEY_PLAY_TIME = 4;
    private final static int KEY_SEND_ACTIVE = 6;
    private final static int KEY_OPEN_WIFI = 8;
    private final static int KEY_POST_WIFI_INFO = 9;
    private final static int KEY_DEVICE_REPORT = 10;
    private final static int KEY_WIFI_STATE_CHANGE = 11;
    private final static int KEY_BT_STATE_CHANGE = 12;
    private final static int KEY_WIFI_VIEW_HIDE = 13;
    private final static int KEY_BT_VIEW_HIDE = 14;
    private final static int KEY_BLE_CONNECT_CHECK = 15;
    private final static int KEY_ENJOY_ENTER_TRY = 16;
    private final static int KEY_UPDATE_CUSTOM_IMG = 17;
    private final static int KEY_PREVIEW_BACKGROUND_TIMEOUT = 18;
    private final static int KEY_SYSTEM_VOLUME_ADJUST = 19;
    private final static int KEY_WHITE_VOICE_TIMING = 20;
    //初始化界面数据
    private final static int MSG_LAZY_INIT1 = 21;
    /**
     * MSG_LAZY_INIT1 and MSG_LAZY_INIT2 split view setup into two halves 20 ms apart.
     * MSG_INIT_BG_DATA then draws the first background once both halves are done.
     */
    private final static int MSG_LAZY_INIT2 = 22;
    private final static int MSG_INIT_BG_DATA = 33;


    private final static int KEY_OTG_STATE = 23;
    private final static int KEY_OTG_VIEW_HIDE = 24;
    /**
     * Limit used by KEY_SYSTEM_VOLUME_ADJUST. The attempt count is post-incremented and compared
     * with 5, so setMusicVolume is tried five times before the volume manager reference is
     * dropped.
     */
    private final static int TRY_ADJUST_SYSTEM_VOLUME_MAX_COUNT  = 5;



    /**
     * mActiveStep indexes the current step of the activation video. mActiveClick is true while the
     * video is paused waiting for a key. mActiveOK is set by the activation query or by a BLE
     * connection, and lets a paused step resume without a key press.
     */
    private int mActiveStep = 0;
    private boolean mActiveOK = false;
    private boolean mActiveClick = false ;


    private WifiController mWifiController = null;
    private boolean isPlayMusic =false ;

    private View wifiView = null ;
    private View btView =null;
    private View mAUXView = null ;
    private View mOTGView = null;
    public boolean isConnectedBle =false;

    /**
     * Number of skip-key presses at step 0 needed to bypass activation. activateKeyEvent doubles
     * it for the A3/A5 and R1 configurations.
     */
    private static final int SKIP_ACTIVE_THRESHOLD = 10 ;
    /**
     * True while the enjoy video is the chosen background. showBg gives it second priority, after
     * white noise and before the normal background video. readyEnjoyMode clears it as soon as
     * playback resumes or stops.
     */
    private boolean mEnjoyReadyResults = false;


    /**
     * Metadata of the current track. songKey holds the raw album key only when MusicManager could
     * not parse it; otherwise artist and songName are set. picName is the last song picture path.
     * msgLyric is the last accepted lyric and serves as a fallback song name.
     */
    private String songKey ;
    private String artist ;
    private String songName ;
    private String picName ;
    private String msgLyric ;

    /**
     * Last mode passed to switchAudioModel. sendLyric drops incoming lyrics while it is an aux
     * mode.
     */
    private AudioMode mAudioMode = AudioMode.BT ;
    /**
     * When true, the next wifi success or failure is reported back with Utils.sendBleMessage and
     * the flag is cleared, so one phone request gets exactly one reply.
     */
    public boolean isPhoneWifiConnect =false;


    /**
     * Pool of at most four threads, fewer on devices with fewer cores. It runs initOtherData and
     * is shut down in onDestroy.
     */
    private   ExecutorService mExecutorService = Executors.newFixedThreadPool(Math.min(4, Runtime.getRuntime().availableProcessors()));
    /**
     * qPlayEnable becomes true on the first track reported by the QPlay controller and false when
     * its subscription ends or the controller is released. qPlayShowImg stops handleSongPicMessage
     * from replacing the album art while that source is playing. showOTGIcon makes the OTG icon
     * flash once per onShowQPlayIcon.
     */
    public Boolean qPlayEnable = false;
    private Boolean qPlayShowImg = false;
    private Boolean showOTGIcon = false;
    public QPlayService.TransportState qPlayState = QPlayService.TransportState.STOPPED;

    private final VideoPlay mVideoPlay = new VideoPlay();
    /**
     * False until the end of the first onStart. Later onStart calls skip first-time setup and only
     * switch the audio mode back to BT.
     */
    private boolean mInit =false;
    /**
     * Set by lazyInitViewContent2 once every album view has had init() called. showBg and the
     * lyric timeout do not touch album views until then.
     */
    private boolean mLazyInitViewContent = false ;
    /**
     * Counts skip-key presses at activation step 0 and is compared against the activation
     * threshold.
     */
    private int mSkipActive =0;
    private DialogVolume dialogVolume = null;
    private HxDialogVolume hxDialogVolume = null;

    /**
     * Number of system-volume adjustment attempts made so far; see
     * TRY_ADJUST_SYSTEM_VOLUME_MAX_COUNT.
     */
    private int mTryAdjustSystemCount = 0;

    /**
     * Receives text commands from UdpMessageTool and passes them to executeCommand with fromLocal
     * false. While activation is unfinished (getShowUsage true), only the time, shutdown, initial,
     * ble, wifi, bt_info, bt_linked, bt_unlinked and mac_x messages are passed on; every other
     * message is logged and dropped.
     */
    private UdpMessageTool.OnCallBack mOnCallBackMsg = new UdpMessageTool.OnCallBack() {
        @Override
        public void message(String msg) {
            Timber.v("Message ---- > " + msg);
            if (!mConstData.getShowUsage()) {
                executeCommand(msg, false);
            } else if (msg.startsWith("time:") || msg.equals("shutdown") || msg.startsWith("initial:")
                    || msg.startsWith("ble:") || msg.startsWith("wifi:") || msg.startsWith("bt_info:")
                    || msg.startsWith("bt_linked") || msg.startsWith("bt_unlinked") || msg.startsWith("mac_x:")) {
                // 激活流程中只处理这些消息
                executeCommand(msg, false);
            } else {
                Timber.v("xxx ignore message = " + msg);
            }
        }

        @Override
        public void messageByte(byte[] data) {
            // Binary UDP payloads are only logged; no command is taken from them.
            Timber.v("接收到了byte消息");
        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only binds the layout, native assets and views here. mConstData, the UDP listener and
        // the background data are set up in onStart, which runs after onCreate.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        mContext = getApplicationContext();
        Jnilibs.systemInit(getAssets());
        initView();
        mMyHandleMessage = new MyHandleMessage(this);
    }




    public QPlayController qPlayController;
    /**
     * Set when the lyric style changes. The next sendLyric stops every lyric view once before
     * drawing with the new style, so the old style's animation does not stay on screen.
     */
    private boolean mStopFlag = false;

    /**
     * Does nothing unless the device model enables QPlay. It attaches the controller to the
     * configured BT name, renders onto the lyric surface's holder and installs a listener that
     * maps remote playback state onto this screen. It is paired with qplayControllerRelease, and
     * the two are called together to restart the controller after a network or audio-mode change.
     */
    private void qplayControllerInit() {
        if (!DevModel.Companion.isQPlayEnable()) return;
        qPlayController = new QPlayControllerImpl(this);
        qPlayController.attachDevice(Constants.getHX_BT_NAME());
        qPlayController.initialize();
        qPlayController.updateSurfaceHolder(mSubSurfaceView.getHolder());
        qPlayController.addPlaybackListener(new QPlayService.PlaybackListener() {
            @Override
            public void onShowQPlayIcon() {
                Timber.d("onShowQPlayIcon");
                showOTGIcon = true;
                qPlayShowImg = true;
            }

            @Override
            public void onStateChanged(QPlayService.TransportState state) {
                qPlayState = state;
                Timber.v("qPlay is " + state.name());
                // PLAYING notifies peers with "play" and stamps playTime for the pause check in
                // quitPlay. It flashes the OTG icon only if onShowQPlayIcon has fired since the
                // last flash, then enters the playing state through setPlay.
                if (state.name().equals("PLAYING")) {
                    qPlayShowImg = true;
                    Timber.d(" send msg KEY_OTG_STATE");
                    SendMsgUtils.INSTANCE.sendStringMessage("play");
                    playTime = System.currentTimeMillis();
                    if (showOTGIcon) {
                        mHandler.sendEmptyMessage(KEY_OTG_STATE);
                        showOTGIcon = false;
                    }
                    setPlay();

                } else if (state.name().equals("PAUSED_PLAYBACK")) {
                    // PAUSED_PLAYBACK stamps pauseTime before calling quitPlay. The delayed check
                    // in quitPlay stops the vinyl view only if no later play stamp has replaced
                    // this one.
                    qPlayShowImg = false;
                    SendMsgUtils.INSTANCE.sendStringMessage("pause");
                    pauseTime = System.currentTimeMillis();
                    quitPlay();
                } else {
                    qPlayShowImg = false;
                }
            }

            @Override
            public void onPositionChanged(int positionMs, int durationMs) {
            }

            @Override
            public void onTrackChanged(TrackMetadata metadata, int queueIndex, int queueSize) {
                if (null == metadata) {
                    return;
                }
                // On the first track from this source, the device drops the BT link and routes
                // audio to ANDROID. It also reports the OTG mode index to the phone over BLE.
                // Later tracks skip this block until qPlayEnable is cleared again.
                if (!qPlayEnable) {
                    qPlayEnable = true;
                    BluetoothConnectManager.INSTANCE.disconnect();
                    switchAudioModel(AudioMode.ANDROID, true);
                    Utils.sendBleMessage("audiom:" + AudioMode.OTG.getPhotoIndex());
                }

                String albumArtUri = metadata.getAlbumArtURI();
                Timber.d("onTrackChanged albumArtUri = " + albumArtUri);
                if (null == albumArtUri) {
                    return;
                }
                final String finalArtUri = albumArtUri;
                // Passes the art URI to MusicManager on a new thread so this callback returns at
                // once. Any exception is only logged.
                new Thread(() -> {
                    try {
                        MusicManager.INSTANCE.sendCallbackResultImpl(
                                new MusicManager.MusicResult<>(200, finalArtUri)
                        );


                    } catch (Exception e) {
                        Timber.e(e, "sendCallbackResultImpl failed");
                    }
                }).start();
            }

            @Override
            public void onLyricChanged(String lyrics) {
                Timber.v("onLyricChanged");
                if (null == lyrics) {
                    return;
                }
                // Lyrics from this source go through the same LyricPreprocess path as UDP lyrics,
                // so they reach sendLyric in the same way.
                mLyricPreprocess.addLyric(lyrics);
            }

            @Override
            public void onVolumeChanged(int volume, boolean mute) {
            }

            @Override
            public void onEventUnsubscribed(String serviceType, String sid, int subscriberCount) {
                Timber.v("onEventUnsubscribed serviceType=%s sid=%s subscriberCount=%d", serviceType, sid, subscriberCount);
                // Losing the subscription returns the device to BT audio. Sending
                // KEY_WHITE_VOICE_TIMING immediately runs the "whilevoicestop" command, which also
                // stops any white noise.
                qPlayEnable = false;
                qPlayShowImg = false;
                switchAudioModel(AudioMode.BT, true);
                mHandler.removeMessages(KEY_WHITE_VOICE_TIMING);
                mHandler.sendEmptyMessage(KEY_WHITE_VOICE_TIMING);
            }
        });
        qPlayController.start();
    }

    private void quitPlay() {
        // Waits one second before acting. Then it leaves enjoy mode, and stops the vinyl view only
        // if no play arrived after the pause. Example: a pause stamped at 5000 ms and a play at
        // 5400 ms make playTime greater than pauseTime, so the record keeps spinning. Before any
        // pause stamp, playTime is 0 and pauseTime is -1, so nothing is stopped.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            readyEnjoyMode(false);
            if (playTime < pauseTime) {
                vinylRecordAlbumView.setPlayState(false);
            }
        }, 1000);
    }

    /**
     * Resets every QPlay flag and state to its idle value before stopping the controller, so
     * callers such as KEY_WIFI_STATE_CHANGE can call qplayControllerInit right after it.
     */
    public void qplayControllerRelease() {
        if (!DevModel.Companion.isQPlayEnable()) return;
        if (null != qPlayController) {
            qPlayEnable = false;
            qPlayShowImg = false;
            showOTGIcon = false;
            qPlayState = QPlayService.TransportState.STOPPED;
            qPlayController.stop();
            qPlayController.release();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Timber.v("onResume");



    }



    @Override
    protected void onStart() {
        super.onStart();
        Timber.v("onStart");
        isGotoFactoryTest =false;
        // Cancels the delayed UDP close that onStop posts with TAG as its token. Returning to the
        // activity within 300 ms therefore keeps the socket open.
        mHandler.removeCallbacksAndMessages(TAG);
        if(!mInit){
            mConstData = new ConstData(mContext);
            // The background mode is resolved before the clock, so setBgMode can record mBgMode
            // for the settings dialog. While activation is pending, the activation frame is shown
            // instead of a clock.
            setBgMode(mConstData.getCurrentBg());
            if(!mConstData.getShowUsage()){
                selectClockMode();
            }else{
                flActive.setVisibility(View.VISIBLE);
            }
        }

        // The UDP listener is restarted on every start because onStop closes it. The callback is
        // reassigned each time.
        UdpMessageTool.getInstance().start();
        UdpMessageTool.getInstance().Recv(true);
        UdpMessageTool.setOnCallBackMsg(mOnCallBackMsg);

        if(!mInit){
            Utils.sendMessage("app_started");
            mConstData.sendInitConfigMessage();
            // First start only: this kicks off the two-stage lazy view init and runs network,
            // media and update setup on the executor thread.
            mHandler.sendEmptyMessageDelayed(MSG_LAZY_INIT1, 20);
            mExecutorService.execute(this::initOtherData);
        }
        // Only later starts switch back to BT here. The first start leaves the audio mode as
        // ConstData set it.
        if (mInit) switchAudioModel(AudioMode.BT, true);
        mInit = true;


    }

    @Override
    protected void onPause() {
        super.onPause();
        Timber.v("onPause");




    }



    @Override
    protected void onStop() {
        super.onStop();
        Timber.v("onStop");
        BluetoothConnectManager.INSTANCE.disconnect();
        // Any running white noise is stopped through the same command a UDP peer would send. Audio
        // is then routed to ANDROID while the activity is hidden.
        if(whiteNoiseData.getMode()!=0){
            executeCommand("whilevoicestop",true);
        }

        switchAudioModel(AudioMode.ANDROID, true);
        mVideoPlay.stop();
        // Opening the factory test keeps UDP open (gotoFactory sets the flag). Otherwise the
        // socket closes 300 ms later unless onStart cancels the post first.
        if (!isGotoFactoryTest){
           mHandler.postAtTime(()->{
               UdpMessageTool.getInstance().Recv(false);
               UdpMessageTool.getInstance().close();
           }, TAG, SystemClock.uptimeMillis() + 300);
               }


    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        qplayControllerRelease();
        UdpMessageTool.getInstance().Recv(false);
        UdpMessageTool.getInstance().close();

        // Clearing the static flag makes the update-check thread leave its one-second wait loop
        // early.
        mCheckAppUpdateThread =false;
        mVideoPlay.release();
        mExecutorService.shutdown();
        mSubSurfaceView.setVisibility(View.INVISIBLE);

        if(mWifiController!=null){
            mWifiController.unregisterReceivers();
        }
        MusicManager.INSTANCE.destroy();
        Timber.v("onDestroy");
    }

    /**
     * First half of the view setup. It runs from MSG_LAZY_INIT1, and the second half runs 20 ms
     * later, so the main thread returns to its queue between the two halves. Only the second half
     * sets mLazyInitViewContent.
     */
    private void lazyInitViewContent(){
        Timber.v("lazyInitViewContent");
        if(mLazyInitViewContent) return;
        mAlbumBView.init() ;
        mArtCoverView.init() ;
        mAlbumCView.init();
        mBigRecordBView.init();
        localAlbumView.init();
        spectrumLayout.init();
    }

    /**
     * Second half of the view setup. Setting the flag here marks all album views as initialized,
     * which showBg and KEY_LYRIC_TIMEOUT check before touching them.
     */
    private void lazyInitViewContent2(){
        Timber.v("lazyInitViewContent2");
        if(mLazyInitViewContent) return;
        mLazyInitViewContent = true ;
        squareAlbumView.init() ;
        recAlbumView.init() ;
        recordAlbumView.init();
        vinylRecordAlbumView.init();
        artDiscView.init();
        mCarouseView.init();
        localAlbumSView.init();
    }

    /**
     * Registers one listener that keeps both the settings dialog and the wifi dialog (whichever is
     * open) in step with scans and connections. It then starts the KEY_OPEN_WIFI retry loop.
     * Callbacks may come from a non-UI thread, so dialog updates are posted with runOnUiThread.
     */
    private void initWifiSettings(){
        mWifiController = WifiController.getInstance().init(this);
        mWifiController.addWiFiListener(new WifiController.WifiListener() {
            @Override
            public void onScanStarted() {
                runOnUiThread(()->{
                    if(mDialogSettings!=null)
                        mDialogSettings.showWifiLoading();
                    if(dialogWifi!=null){
                        dialogWifi.showWifiLoading();
                    }
                });
            }

            @Override
            public void onScanCompleted(List<WifiController.HandlerWifiInfo> wifiList) {
                runOnUiThread(()->{
                    if(mDialogSettings!=null)
                        mDialogSettings.updateWifiList(wifiList);
                    if(dialogWifi!=null){
                        dialogWifi.updateWifiList(wifiList);
                    }
                });
            }




            @Override
            public void onConnectionFailed(String ssid, WifiController.WifiError error) {
                // A failure is reported to the phone only when the phone started the attempt. A
                // toast is shown in every case.
                Timber.v("wifiConnectError isPhoneWifiConnect: %s",isPhoneWifiConnect);

                if (isPhoneWifiConnect) {
                    Utils.sendBleMessage(error.getPhoneMsg());
                    isPhoneWifiConnect = false;
                }

                runOnUiThread(()->{
                    ToastUtils.INSTANCE.message(MainActivity.this,error.getToastHint());
                });


            }

            @Override
            public void onConnecting(String ssid) {
                Timber.v("wifiConnecting");
                runOnUiThread(()->{
                    if(mDialogSettings!=null)
                        mDialogSettings.showWifiLoading();
                    if(dialogWifi!=null){
                        dialogWifi.showWifiLoading();
                    }
                });
            }

            @Override
            public void onConnectCompleted(String ssid) {
                // mNetWorkType becomes an empty string rather than null, which is what
                // KEY_WIFI_STATE_CHANGE reads as "wifi on". A new scan refreshes the list, and the
                // network name is posted to peers three seconds later.
                if (isPhoneWifiConnect ){
                    Utils.sendBleMessage(DevSuccess.WIFI_CONNECT.getPhoneMsg());
                    isPhoneWifiConnect =false;
                }

                Timber.v( "ssid == %s",ssid);
                mWifiController.startWifiScan();
                mNetWorkType = "";
                mNetWorkName = ssid;

                mHandler.sendEmptyMessage(KEY_WIFI_STATE_CHANGE);
                mHandler.removeMessages(KEY_POST_WIFI_INFO);
                mHandler.sendEmptyMessageDelayed(KEY_POST_WIFI_INFO, 3000);
                runOnUiThread(()->{
                    if(mDialogSettings!=null)
                        mDialogSettings.setNetWorkInfo(mNetWorkType,mNetWorkName);

                    // After activation, a connection triggers an app update check (with dialog)
                    // and a system update query if none has run. During activation on the
                    // isSanSui() branch, the activation request is sent three seconds later
                    // instead.
                    if (!mConstData.getShowUsage()){
                        try{
                            DownloadAppUpdateConfig(true);
                            if(!DialogSettings.isSysCheckUpdate()){
                                DialogSettings.querySystemUpdate(MainActivity.this);
                            }
                        }catch(Exception e){
                            e.printStackTrace() ;
                        }
                    }else{
                        if(ConstData.isSanSui()){
                            mHandler.removeMessages(KEY_SEND_ACTIVE);
                            mHandler.sendEmptyMessageDelayed(KEY_SEND_ACTIVE,3000);
                        }
                    }
                    // On the isHuaxv() branch, each connection starts a device report round that
                    // backs off on its own until ConstData reports success.
                    if(ConstData.isHuaxv()){
                        mHandler.sendEmptyMessage(KEY_DEVICE_REPORT);
                    }
                });
            }

            @Override
            public void onDisconnect() {
                // A null type marks wifi off for KEY_WIFI_STATE_CHANGE. The empty name is posted
                // to peers at once rather than after a delay.
                mNetWorkType = null;
                mNetWorkName = "";

                mHandler.sendEmptyMessage(KEY_WIFI_STATE_CHANGE);
                mHandler.removeMessages(KEY_POST_WIFI_INFO);
                mHandler.sendEmptyMessage(KEY_POST_WIFI_INFO);
                runOnUiThread(()->{
                    if(mDialogSettings!=null)
                        mDialogSettings.setNetWorkInfo(mNetWorkType,mNetWorkName);
                });
            }
        });
        // Starts enabling wifi. KEY_OPEN_WIFI retries every second until openWifi succeeds or the
        // retry count passes its maximum.
        mHandler.removeMessages(KEY_OPEN_WIFI);
        mHandler.sendEmptyMessage(KEY_OPEN_WIFI);
    }

    private void initOtherData(){
        // Runs on the executor thread, not the UI thread. Everything created here is assigned
        // after onStart returns, so fields such as mLyricPreprocess and mMusicMediaPlayer are set
        // some time after the first frame is shown.
        Timber.v("initOtherData");
        mLyricPreprocess = new LyricPreprocess(this, 800L);
        mMusicMediaPlayer = new MusicMediaPlayer();
        initWifiSettings();

        Intent newIt = new Intent(mContext, NginxService.class);
        newIt.setPackage(mContext.getPackageName());
        newIt.setAction(NginxService.ACTION_START_NGINX);
        startService(newIt);
        volumeManager = new VolumeManager(this);
        // Checks the system music volume half a second later; KEY_SYSTEM_VOLUME_ADJUST keeps
        // pushing it to the maximum.
        mHandler.sendEmptyMessageDelayed(KEY_SYSTEM_VOLUME_ADJUST,500);
        MusicManager.INSTANCE.initial(this);
        // When a clock image arrives, the image clock is refreshed and clock index 6 is selected
        // if it was not already. A false result sets the clock carousel time to 0.
        ImageManager.INSTANCE.setClockImageListener(res->{
            ImageClockView imgClockView = findViewById(R.id.v_image_clock);
            imgClockView.refreshImage();
            if(mConstData.getClock() != 6){
                mConstData.setClock(6, false);
                runOnUiThread(this::selectClockMode);
            }
            if(!res){
               mConstData.setClockCarouselTime(0);
            }
        });

        // If the marker file exists, a wifi command with a fixed SSID and password is run locally,
        // as if a peer had sent it.
        if (Utils.isFileExist("/mnt/sdcard/ralroza/wifi_auto.txt")) {
            String wifiInfoStr ="wifi:EXAMPLE_SSID\n" +
                    "EXAMPLE_PASSWORD";
            executeCommand(wifiInfoStr,true);
        }
        // System update progress and results are stored as static state on DialogSettings, so a
        // dialog opened later still sees them. An open dialog is told to refresh.
        SystemVersionReceiver.INSTANCE.addNoticeListener(new SystemVersionReceiver.SysVersionNoticeListener() {
            @Override
            public void onSysUpdateProcessChange(boolean isBegin) {
                Timber.v("onUpdateProcessChange isBegin---> %s", isBegin);
                DialogSettings.setSysIsCheck(isBegin);
                if(mDialogSettings != null)
                    mDialogSettings.SysCheckend();
            }

            @Override
            public void onSysUpdateStateChanged(boolean needUpdate) {
                Timber.v("onUpdateStateChanged needUpdate---> %s", needUpdate);
                DialogSettings.setSysNeedUpdate(needUpdate);
                if(mDialogSettings != null) mDialogSettings.SysCheckend();
            }
        });

    }

    public void updateLyricFontColor(){
        // Pushes one colour index to every lyric view, including the ones not currently shown, so
        // switching style later keeps the same colour.
        int idx = mConstData.getColorIdx();
        mSubSurfaceView.setColorIdx(idx);

        mLyricTypeView.setColorIdx(idx);

        mLyricWordView.setColorIdx(idx);

        mLyricSlideView.setColorIdx(idx);

        mLyricRotationBeatView.setColorIdx(idx);
        mLyricLeftRightCastView.setColorIdx(idx);
        mLyricRightToLeftView.setColorIdx(idx);
        mLyricSquareRotationView.setColorIdx(idx);
        mLyricCircleView.setColorIdx(idx);
        mLyricBreakdownStyleView.setColorIdx(idx);
        mLyricCubeRotationView.setColorIdx(idx);

        mLyricTranslateView.setColorIdx(idx);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Timber.v(  "keyCode = %s", keyCode);
        // During activation, keys in ACTIVATE_MAP are consumed here and never reach the normal
        // shortcuts. Other keys go to the platform default.
        if(mConstData.getShowUsage()){
            if(HxActivate.getACTIVATE_MAP().contains(keyCode)){
                // A step key counts only while the video is paused waiting for input. The handler
                // is chosen by vendor and, on the isHuaxv() branch, by device configuration.
                if(mActiveClick){
                    if(ConstData.isHuaxv()){
                        if(DevModel.Companion.getDevHxType().isA1OrA2Config()){
                            hxActivateKeyEvent(keyCode,event);
                        }else{
                            activateKeyEvent(keyCode,event);
                        }
                    }else if(ConstData.isSanSui()){
                        ssActivateKeyEvent(keyCode,event);
                    }
                }else{
                    // On the isSanSui() branch, key code 21 at step 0 counts toward skipping even
                    // before the video pauses. The tenth press completes activation.
                    if(ConstData.isSanSui()){
                        if(mActiveStep == 0){
                            if(keyCode == 21){
                                if(++mSkipActive >= SKIP_ACTIVE_THRESHOLD){
                                    activateProcedureOk(true);
                                    mHandler.removeMessages(KEY_PLAY_TIME);
                                }
                            }
                        }
                    }
                }
                return true;
            }
            return super.onKeyDown(keyCode, event);

        }
        // Outside activation, key codes 21, 22, 8, 9, 19, 20, 117 and 118 open the volume dialog.
        // The listed codes map to settings, mute, brightness and mode/style switching. False is
        // returned in every case, so the platform's default handling also runs.
        if(keyCode ==21 || keyCode ==22||keyCode ==8||keyCode ==9||keyCode ==19||keyCode==20||keyCode ==117||keyCode==118 ){
            showVolumeSettingDialog(false,true);
        }else if(keyCode == 66){
            enterSettingDialog();
        }else if (keyCode == 82) {
            Timber.v("返回到首页了");
        }else if (keyCode ==10){
            Timber.v("设置静音");
            showVolumeSettingDialog(true,true);
        }else if (keyCode == 4) {
            Timber.v("收到返回键了");
            if(DevModel.Companion.haveBrightHandoffBtn()){
                switchBright();

            }
        }else if ( keyCode == 135) {
            handoffMode(false);
        }else if (keyCode == 136) {
            handoffMode(true);
        }else if (keyCode == 137) {
            handoffStyle(false);
        }else if (keyCode == 138) {
            handoffStyle(true);
        }
       return false;
    }

    //判断是否是mainActivity 启动的音量对话框
    private void showVolumeSettingDialog(boolean isCheckMute,boolean isMainActivity) {
        // On the isHuaxv() branch, HxDialogVolume is used, and the DSP mute state is refreshed
        // first when mute was requested. Other vendors use DialogVolume and pass the mute flag to
        // it. Each dialog is created once and reused.
        if(ConstData.isHuaxv()){
            if(isCheckMute) ConstData.updateDspMute();
            if (hxDialogVolume == null) {
                hxDialogVolume = new HxDialogVolume(this);
            }
            hxDialogVolume.setMainActivity(isMainActivity);
            hxDialogVolume.show();
        }else{
            if (dialogVolume == null) {
                dialogVolume = new DialogVolume(this);
            }
            dialogVolume.setMainActivity(isMainActivity);
            dialogVolume.setCheckMute(isCheckMute);
            dialogVolume.show();
        }

    }

    private void enterSettingDialog(){
        // Opens only one settings dialog at a time. A playing background video is paused and
        // mIsPlayFlag records that, so the dismiss paths restart it. keyTimeUpdate arms the
        // auto-dismiss timer before the dialog is shown.
        if(mDialogSettings ==null){
            if(mVideoPlay.isPlaying()){
                mVideoPlay.pause();
                Timber.v("mMediaPlayer set pause!");
                mIsPlayFlag=true;
            }else{
                Timber.v("mMediaPlayer not need set pause!");
                mIsPlayFlag=false;
            }
            mDialogSettings = new DialogSettings(this,1);
            mDialogSettings.setOnCallBack(mOnCallBackLock);
            mDialogSettings.getWindow().setWindowAnimations(0);
            mDialogSettings.setCanceledOnTouchOutside(false);
            mDialogSettings.getWindow().getDecorView().setPadding(0, 0, 0, 0);
            mDialogSettings.setNetWorkInfo(mNetWorkType, mNetWorkName);
            mDialogSettings.setEffectMode(mEffectMode);
            mDialogSettings.setWhiteNoiseMode(whiteNoiseData.getMode(),whiteNoiseData.getModeLast(),false);
            mDialogSettings.setBgMode(mBgMode);
            mDialogSettings.setLyricStyleIdx(mConstData.getLyricStyleIdx());
            mOnCallBackLock.keyTimeUpdate();
            mDialogSettings.show();
        }

    }

    private void hxActivateKeyEvent(int keyCode,KeyEvent event){
        // Three-key sequence for the A1/A2 configuration: key 66 at step 0, then 21 at step 1,
        // then 22 at step 2. Each press restarts the video and polls KEY_PLAY_TIME 200 ms later.
        // Other keys at step 0 count toward the skip only if they are 21.
        if(mActiveStep ==0){
            if(keyCode == 66){
                mVideoPlay.start();
                mActiveStep=1;
                mActiveClick = false ;
                mHandler.removeMessages(KEY_PLAY_TIME);
                mHandler.sendEmptyMessageDelayed(KEY_PLAY_TIME,200);
            }else{
                if(keyCode == 21){
                    if(++mSkipActive >= SKIP_ACTIVE_THRESHOLD){
                        activateProcedureOk(true);
                        mHandler.removeMessages(KEY_PLAY_TIME);
                    }
                }
            }
        }else if(mActiveStep ==1){
            if(keyCode ==21){
                mVideoPlay.start();
                mActiveStep =2 ;
                mActiveClick = false ;
                mHandler.removeMessages(KEY_PLAY_TIME);
                mHandler.sendEmptyMessageDelayed(KEY_PLAY_TIME,200);
            }
        }else if(mActiveStep ==2){
            if(keyCode == 22){
                mVideoPlay.start();
                mActiveStep =3 ;
                mActiveClick = false ;
                mHandler.removeMessages(KEY_PLAY_TIME);
                mHandler.sendEmptyMessageDelayed(KEY_PLAY_TIME,200);
            }
        }
    }
    private void activateKeyEvent(int keyCode,KeyEvent event){
        // Picks the skip key, the per-step key sets and the skip threshold for this device
        // configuration. Example: on an A3/A5 configuration, key 66 must be pressed 20 times at
        // step 0 to skip.
        int skipKeyCode= 0 ;
        List<Set<Integer>>  lists = null ;
        int threshold = 0; ;
        if(DevModel.Companion.getDevHxType().isA3OrA5Config()){
              skipKeyCode = 66;
              lists = HxActivate35.ACTIVATE_ACTION_LIST;
              threshold = SKIP_ACTIVE_THRESHOLD * 2;
          }else if(DevModel.Companion.getDevHxType().isR1Config()){
              skipKeyCode = 22;
              lists = HxActivateR1.ACTIVATE_ACTION_LIST;
              threshold = SKIP_ACTIVE_THRESHOLD * 2;
          }else{
              skipKeyCode = HxActivate68.ACTIVE_SKIP_KEY_CODE;
              lists = HxActivate68.ACTIVATE_ACTION_LIST;
              threshold = SKIP_ACTIVE_THRESHOLD ;
          }
        // At step 0 the skip key is only counted, never treated as a step key, and the method
        // returns.
        if(mActiveStep == 0 && keyCode == skipKeyCode){
            if(++mSkipActive >= threshold){
                 activateProcedureOk(true);
                 mHandler.removeMessages(KEY_PLAY_TIME);
            }
            return ;
        }

        // A key advances the step only while the video waits and the key is in that step's set.
        // The video restarts and polling resumes at the normal rate.
        if(mActiveClick && lists.get(mActiveStep).contains(keyCode)){
            mActiveClick = false ;
            Timber.v("mActiveStep === %s",++mActiveStep);
            mVideoPlay.start();

            sendActiveDetectMsg(false);
        }
    }

    private void ssActivateKeyEvent(int keyCode,KeyEvent event){
        // Step keys for the isSanSui() branch: 22 for steps 0 to 3, 21 for steps 4 to 6, and 66
        // after that. Each accepted key restarts the video, and handleSSActivateNextStep is polled
        // at once.
        boolean handoffFlag = false ;
        if(mActiveStep<=3){
            if(keyCode == 22){
                mActiveStep++;
                mActiveClick = false ;
                mVideoPlay.start();
                handoffFlag = true ;
            }else{
                if(keyCode == 21){
                    if(++mSkipActive >= SKIP_ACTIVE_THRESHOLD){
                        activateProcedureOk(true);
                        mHandler.removeMessages(KEY_PLAY_TIME);
                    }
                }
            }
        }else if(mActiveStep<=6){
            if(keyCode ==21){
                mActiveStep++;
                mActiveClick = false ;
                mVideoPlay.start();
                handoffFlag = true ;
            }
        }else{
            if(keyCode ==66){
                mActiveStep++;
                mActiveClick = false ;
                mVideoPlay.start();
                handoffFlag = true ;
            }
        }
        if(handoffFlag){
            mHandler.removeMessages(KEY_PLAY_TIME);
            mHandler.sendEmptyMessage(KEY_PLAY_TIME);
        }
    }

    @Override
    public void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> data, Menu menu, int deviceId) {
        super.onProvideKeyboardShortcuts(data, menu, deviceId);
    }

    //查询设备激活状态
    boolean isReqActivate = false;
    /**
     * Posts a signed activation/report request on a new thread. The guard stops a second request
     * while one is in flight or after activation succeeded. The thread waits three seconds first,
     * and uses a 3 s connect and 5 s read timeout. It is called from KEY_SEND_ACTIVE,
     * KEY_DEVICE_REPORT and handleSSActivateNextStep.
     */
    private void queryActivationStatus() {
        if (isReqActivate || mActiveOK) {
            Timber.v( "isReqActivate === %s",isReqActivate);
            return;
        }
        new Thread() {
            @Override
            public void run() {
                isReqActivate = true;
                Timber.v("Activation xxxxxx 1");
                HttpClient httpclient = null;
                try {
                    Timber.v("Activation xxxxxx 2");
                    sleep(3000);
                    BasicHttpParams httpParameter = new BasicHttpParams();
                    // 设置连接超时和 Socket 超时
                    HttpConnectionParams.setConnectionTimeout(httpParameter, 3000);
                    HttpConnectionParams.setSoTimeout(httpParameter, 5000);
                    httpclient = new DefaultHttpClient(httpParameter);
                    // The request body is JSON with msgType "active", the eth0 MAC address, the
                    // current time in milliseconds and a signature from Api.createSign over that
                    // time.
                    String mac = Api.readLine("/sys/class/net/eth0/address");
                    Long timestamp = new Date().getTime() / 1;
                    String sign = Api.createSign(timestamp);
                    String remoteUrl = Constants.getURL_DEVICE_REPORT();
                    StringBuilder build = new StringBuilder();
                    build.append("{");
                    build.append("\"msgType\":\"active\",");
                    build.append("\"mac\":\"").append(mac).append("\",");
                    build.append("\"timestamp\":\"").append(Long.toString(timestamp)).append("\",");
                    build.append("\"sign\":\"").append(sign).append("\"");
                    build.append("}");
                    String activationMsg = build.toString();
                    Timber.v( "Activation uri = %s", remoteUrl);
                    Timber.v( "Activation string = %s", activationMsg);
                    HttpPost httppost = new HttpPost(remoteUrl);
                    httppost.setHeader("Accept", "application/json");
                    httppost.setHeader("Content-Type", "application/json");
                    httppost.setEntity(new StringEntity(activationMsg));
                    HttpResponse response = httpclient.execute(httppost);
                    // Only an HTTP 200 response is parsed. Inside it, code "200" with a data
                    // object is checked with Api.signCheck over the returned timestamp and sign.
                    // Code "500" and any other code are only logged.
                    if (response.getStatusLine().getStatusCode() == 200) {
                        String jsonStr = EntityUtils.toString(response.getEntity(), "utf-8");
                        Timber.v( "Activation ret = %s", jsonStr);
                        JSONObject ojt = new JSONObject(jsonStr);
                        try {
                            if (ojt.has("code")) {
                                String code = ojt.getString("code");
                                if (code.equals("200") && ojt.has("data")) {
                                    JSONObject data = ojt.getJSONObject("data");
                                    sign = data.getString("sign");
                                    timestamp = Long.parseLong(data.getString("timestamp"));
                                    // A verified reply marks the device report done on the
                                    // isHuaxv() branch, which ends the KEY_DEVICE_REPORT retries.
                                    // On other vendors it sets mActiveOK, which lets
                                    // handleSSActivateNextStep leave step 0.
                                    if (Api.signCheck(timestamp, sign)) {
                                        if(ConstData.isHuaxv()){
                                            ConstData.devReportOk();
                                        }else {
                                            mActiveOK = true;
                                        }
                                        Timber.v("Activation 激活校验成功");
                                    } else {
                                        Timber.v("Activation 激活校验失败");
                                        String sysTs = mac;
                                        String content = "激活校验失败,\nID:" + sysTs;
                                    }
                                } else if(code.equals("500")){
                                        String msg = ojt.getString("msg");
                                        Timber.v("Activation msg = %s", msg);
                                        String sysTs = mac;
                                        String content = msg + ",\nID:" + sysTs;
                                 } else {
                                   Timber.v("Activation msg = 未知错误");
                                 }
                            }
                        }catch (JSONException e){
                            Timber.e(e,"Activation msg = 未知错误");
                        }
                    }
                } catch (ClientProtocolException e) {
                    Timber.v(e," ClientProtocolException Activation msg" );
                    e.printStackTrace();
                } catch (IOException e) {
                    Timber.v(e,"IOException Activation msg");
                    e.printStackTrace();
                } catch (Exception e) {
                    Timber.v(e,"Exception Activation msg" );
                    e.printStackTrace();
                } finally {
                    // The connection manager is shut down whether the request succeeded or threw.
                    // isReqActivate is cleared after that, which allows the next attempt.
                    if (httpclient != null) {
                        httpclient.getConnectionManager().shutdown();
                    }
                }
                isReqActivate = false;
            }
        }.start();
    }



    /**
     * Clears the screen for shutdown. It schedules the settings dialog to close at once, dismisses
     * the update and wifi dialogs, stops the video and shows the shutdown layout.
     */
    public void setGone() {
        if(mDialogSettings != null){
            mHandler.sendEmptyMessageDelayed(KEY_PRESSED_TIMEOUT, 1);
        }
        if(mDialogAppUpdate != null){
            mDialogAppUpdate.dismiss();
            mDialogAppUpdate = null ;
        }
        if (mDialogAppUpdate2 != null) {
            mDialogAppUpdate2.dismiss();
        }
        if(dialogWifi != null){
            dialogWifi.dismiss();
        }
        mVideoPlay.stop();

        findViewById(R.id.layout_shutdown).setVisibility(View.VISIBLE);
    }

    /**
     * Set once shutdown starts; sendLyric ignores every lyric after that.
     */
    boolean shutdownFlag = false;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case KEY_PRESSED_TIMEOUT:
                    // Auto-dismiss for the settings dialog. If the marker file exists, the dialog
                    // stays open and the timer is not re-armed. A video that was paused when the
                    // dialog opened is restarted.
                    if (mDialogSettings != null) {
                        if(Utils.isFileExist("/mnt/sdcard/ralroza/show_set.txt")){
                            Timber.v("ignore !!!!!");
                            return;
                        }else{
                            mDialogSettings.dismiss();
                            mDialogSettings =null;
                            if(mIsPlayFlag && !mVideoPlay.isPlaying()){
                                mVideoPlay.start();
                            }
                            mIsPlayFlag=false;
                        }
                    }
                    break;
                // Return to the clock: the clock is shown, the lyric mask hidden, and album views
                // (once initialized), the preprocess queue and every lyric view are cleared.
                case KEY_LYRIC_TIMEOUT:
                    Timber.v("KEY_LYRIC_TIMEOUT");
                    mLinearLayoutClock.setVisibility(View.VISIBLE);
                    if (mLinearLayoutMask.getVisibility() != View.INVISIBLE) {
                        mLinearLayoutMask.setVisibility(View.INVISIBLE);
                    }

                    if (mLazyInitViewContent) {
                        for (AlbumInterface album : mAlbums) {
                            album.clear();
                        }
                    }
                    if(mLyricPreprocess!=null){
                        mLyricPreprocess.clearLyric();
                    }
                    clearLyric();

                    break;
                case KEY_PLAY_TIME:
                    // Activation poll tick. It runs only while activation is pending and the video
                    // player exists, and dispatches to the step handler for this vendor and
                    // configuration. Each handler decides whether and when to post the next tick.
                    if(mConstData.getShowUsage()){
                        if(mVideoPlay.isInitMediaPlayer()){
                            if(ConstData.isHuaxv()){
                                if(DevModel.Companion.getDevHxType().isA3OrA5Config()){
                                    handleHXA3ActivateNextStep();
                                }else  if(DevModel.Companion.isA6OrA8Config()){
                                    handleHxA8ActivateNextStep();
                                }else  if(DevModel.Companion.getDevHxType().isR1Config()){
                                    handleHxR1ActivateNextStep();
                                }else{
                                    handleHXActivateNextStep();
                                }
                            }else if(ConstData.isSanSui()){
                                handleSSActivateNextStep();
                            }

                        }

                    }

                    break;
                case KEY_SEND_ACTIVE:
                    // Sent three seconds after wifi connects during activation on the isSanSui()
                    // branch; it starts the activation request unless activation already
                    // succeeded.
                    if(ConstData.isSanSui()){
                        Timber.v( "有网络了" );
                        if(!mActiveOK){
                            queryActivationStatus();
                        }
                    }
                     break;
                case KEY_OPEN_WIFI:
                    // The counter is incremented before the test, so the loop stops after the
                    // ninth failed attempt. A successful openWifi ends it early.
                    wifiNetCheckCount++;
                    mHandler.removeMessages(KEY_OPEN_WIFI);
                    if (!mWifiController.openWifi()) {
                        if (wifiNetCheckCount <= OPEN_WIFI_CHECK_MAX_COUNT) {
                            mHandler.sendEmptyMessageDelayed(KEY_OPEN_WIFI, 1000);
                        }
                    }
                    break;
                case KEY_POST_WIFI_INFO:
                    // Tells peers the network name (empty when disconnected) and retries the album
                    // art lookup, which may have failed while offline.
                    Utils.sendMessage("network:" + mNetWorkName);
                    restoreAlbumImg();
                    break;
                case KEY_DEVICE_REPORT:
                    // Backoff delay is (2 + 2^n) seconds, where n is the round just completed.
                    // Rounds 1 to 5 give 4, 6, 10, 18 and 34 seconds, and round 6 is not
                    // rescheduled. Reporting success ends the rounds at the next tick.
                    if(ConstData.isDevReportOk()){
                        return;
                    }
                    queryActivationStatus();
                    if(++mCheckDeviceReportCount < DEVICE_REPORT_CHECK_MAX_COUNT){
                         int time = (int)((2+Math.pow(2,mCheckDeviceReportCount*1.0))*1000);
                         mHandler.sendEmptyMessageDelayed(KEY_DEVICE_REPORT ,time);
                    }
                    break;
                case KEY_WIFI_STATE_CHANGE:
                    if (wifiView == null || mWifiController == null) {
                        return;
                    }
                    // Any wifi change tears down QPlay and returns to BT audio. The controller is
                    // rebuilt only when wifi is on, because it needs the network. The icon
                    // reflects the new state for three seconds.
                    boolean wifiOn = mNetWorkType != null ;
                    MainActivity.this.qplayControllerRelease();
                    switchAudioModel(AudioMode.BT, true);
                    Utils.sendBleMessage("audiom:"+AudioMode.BT.getPhotoIndex());
                    if (wifiOn){
                        quitPlay();
                        qplayControllerInit();
                    }
                    if (DevModel.Companion.isWhiteWindowStyle()){
                        wifiView.setBackgroundResource(wifiOn?R.drawable.ic_wifi_on:R.drawable.ic_wifi_off);
                    }else {
                        wifiView.setBackgroundResource(wifiOn?R.drawable.ic_wifi_on_w:R.drawable.ic_wifi_off_w);
                    }
                    wifiView.setVisibility(View.VISIBLE);
                    mHandler.removeMessages(KEY_WIFI_VIEW_HIDE);
                    mHandler.sendEmptyMessageDelayed(KEY_WIFI_VIEW_HIDE, 3000);
                    break;
                case KEY_BT_STATE_CHANGE:
                    // Shows the BT state icon for three seconds, using the asset set that matches
                    // the window style.
                    boolean btOn = BluetoothConnectManager.INSTANCE.isConnected();
                    if (DevModel.Companion.isWhiteWindowStyle()){
                        btView.setBackgroundResource(btOn?R.drawable.ic_bt_on:R.drawable.ic_bt_off);
                    }else {
                        btView.setBackgroundResource(btOn?R.drawable.ic_bt_on_w:R.drawable.ic_bt_off_w);
                    }
                    btView.setVisibility(View.VISIBLE);
                    mHandler.removeMessages(KEY_BT_VIEW_HIDE);
                    mHandler.sendEmptyMessageDelayed(KEY_BT_VIEW_HIDE, 3000);
                    break;
                case KEY_WIFI_VIEW_HIDE:
                    wifiView.setVisibility(View.INVISIBLE);
                    break;
                case KEY_BT_VIEW_HIDE:
                    btView.setVisibility(View.INVISIBLE);
                    break;
                case KEY_BLE_CONNECT_CHECK:
                    // Sent every three seconds by the activation handlers while they wait for a
                    // BLE connection; it asks the peer for a BLE status report.
                    Timber.v("检测BLE是否连接");
                    Utils.sendBleMessage("ble:1");
                    break;
                case KEY_ENJOY_ENTER_TRY:
                    // Fires 20 s after the last playback activity if enjoy mode is still on. It
                    // switches the background to the enjoy video, which showBg picks because
                    // mEnjoyReadyResults is now true.
                    if(!mConstData.isOnEnjoy()) return ;
                    mEnjoyReadyResults = true;
                    runOnUiThread(()->{
                        showBg();
                        clearLyric();
                    });
                    break;
                case KEY_UPDATE_CUSTOM_IMG:
                    mCarouseView.play();
                    break;
                case KEY_PREVIEW_BACKGROUND_TIMEOUT:
                    // Ends the 10 s background preview started by previewVideoBackground and
                    // brings the clock back, unless music started meanwhile.
                    if(isPlayMusic) return ;
                    mContentLayout.setVisibility(View.VISIBLE);
                    mLinearLayoutClock.setVisibility(View.VISIBLE);
                    if (mLinearLayoutMask.getVisibility() != View.INVISIBLE) {
                        mLinearLayoutMask.setVisibility(View.INVISIBLE);
                    }
                    break;
                case KEY_SYSTEM_VOLUME_ADJUST:
                    // Keeps raising system music volume to the maximum every second. Once the
                    // volumes match or five attempts have been made, the manager reference is
                    // nulled, which ends the loop.
                    if(volumeManager == null){
                        Timber.v("已经调节好了");
                        return ;
                    }
                    int maxVolume = volumeManager.getMaxMusicVolume();
                    int curVolume = volumeManager.getCurrentMusicVolume();
                    Timber.v("调节系统音量中  maxVolume === %s  curVolume === %s",maxVolume,curVolume);
                    if(maxVolume != curVolume){
                        int tempCount = mTryAdjustSystemCount++;
                        if(tempCount< TRY_ADJUST_SYSTEM_VOLUME_MAX_COUNT){
                            volumeManager.setMusicVolume(maxVolume);
                            mHandler.sendEmptyMessageDelayed(KEY_SYSTEM_VOLUME_ADJUST,1000);
                        }else
                            volumeManager =null ;
                    }else{
                        volumeManager = null ;
                    }
                    break;
                case KEY_WHITE_VOICE_TIMING:
                    // Fired by the white-noise timer set in updateWvTiming, or at once by QPlay
                    // teardown; it stops white noise through the normal command path.
                    executeCommand("whilevoicestop",true);
                    break;
                case MSG_LAZY_INIT1:
                    long n1 = System.currentTimeMillis();
                    lazyInitViewContent();
                    Timber.v("lazyInitViewContent Time --> %s", (System.currentTimeMillis() - n1));
                    mHandler.sendEmptyMessageDelayed(MSG_LAZY_INIT2, 20);
                    break;
                case MSG_LAZY_INIT2:
                    long n2 = System.currentTimeMillis();
                    lazyInitViewContent2();
                    Timber.v("lazyInitViewContent2 Time --> %s", (System.currentTimeMillis() - n2));
                    mHandler.sendEmptyMessage(MSG_INIT_BG_DATA);
                    break;
                case MSG_INIT_BG_DATA:
                    showBg();
                    break;
                case KEY_OTG_STATE:
                    // Flashes the OTG icon for one second.
                    Timber.d("mOTGView VISIBLE");
                    mOTGView.setVisibility(View.VISIBLE);
                    mHandler.removeMessages(KEY_OTG_VIEW_HIDE);
                    mHandler.sendEmptyMessageDelayed(KEY_OTG_VIEW_HIDE, 1000);
                    break;
                case KEY_OTG_VIEW_HIDE:
                    mOTGView.setVisibility(View.INVISIBLE);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * True only during the showBg call in activateProcedureOk, so a missing background video falls
     * back to dynamic video 1 right after activation.
     */
    boolean mJustActivate = false;

    private void procWhiteVoice(int v,int timeout){
        // -1 stops the background audio only. 0 to 12 first arm the lyric timeout after the given
        // delay. 0 stops the audio and returns to BT if something was playing. 1 to 12 restart
        // QPlay if it was active, play that white-noise audio and route sound to ANDROID. Values
        // outside -1 to 12 are ignored.
        Timber.v("path procWhiteVoice v = %s",v);
        if(v == -1){
            if(mMusicMediaPlayer!=null){
                mMusicMediaPlayer.stopBackMusic();
            }
        }else if(v>=0 && v<=12){
            mHandler.removeMessages(KEY_LYRIC_TIMEOUT);
            mHandler.sendEmptyMessageDelayed(KEY_LYRIC_TIMEOUT,timeout);
            if(v ==0){
                if(mMusicMediaPlayer!=null && mMusicMediaPlayer.stopBackMusic()){
                    switchAudioModel(AudioMode.BT, true);
                }
            }else{
                if (qPlayEnable) {
                    qplayControllerRelease();
                    qplayControllerInit();
                }
                if(mMusicMediaPlayer!=null){
                    String path = mConstData.getWhiteNoiseAudioPath(v);
                    Timber.v("path aac 1 = %s",path);
                    mMusicMediaPlayer.playBackMusic(path);
                }
                switchAudioModel(AudioMode.ANDROID, true);
            }
        }
    }

    public void setConfigValue(final String msg){
        // Applied on the UI thread. The return value of ConstData.setConfigValue selects the
        // refresh: 1 is a background change, which also previews the new background; 2 is a clock
        // change. Any other value changes nothing on screen.
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                Timber.v("setConfigValue value = %s", msg);
                int ret = mConstData.setConfigValue(msg);
                Timber.v("setConfigValue mode = %s", ret);
                if(ret ==1){
                    if(ConstData.isSanSui()){
                        setBgMode(msg);
                    } else {
                        if(mConstData.regulateLyricTxColor()){
                            updateLyricFontColor();
                        }
                        if(DevModel.Companion.isWhiteWindowStyle()){
                            settingLyricShadow(mConstData.isMeditate());
                        }
                    }
                    previewVideoBackground();
                }else if(ret == 2){
                    selectClockMode();
                    // Cached clock images are cleared once the image clock (index 6) is no longer
                    // selected.
                    if(mConstData.getClock() != 6){
                        ImageManager.INSTANCE.clearClockImageData();
                    }
                }
            }
        });

    }


    private void showBg(){
        // Rebuilds the whole backdrop. It sets the static image (custom or built in), switches the
        // album, spectrum and carousel layers for the vendor, and then chooses the video: white
        // noise first, then the enjoy video, then the normal background video. With no video path,
        // the static image is shown instead. Lyric colour, shadow and mask colour are refreshed
        // last.
        Timber.v("showBg");
        isPlayEnjoyVideo = false;
        String custBg = mConstData.getCusBg();
        if(custBg != null){

            try {
                    // The first three characters of the custom background value are skipped to get
                    // the file path. An exception falls back to a black image.
                    final Bitmap bitmap = MyViewUtil.openImage(custBg.substring(3));
                    Timber.tag("MainActivity").v("openImage path === %s", custBg);
                    if (bitmap != null) {
                        mBackgroundView.setImageBitmap(bitmap);
                    }
            } catch (Exception e) {
                e.printStackTrace();
                mBackgroundView.setImageResource(R.drawable.black_k);
            }

        }else{
            Drawable drawable = mConstData.getStaticBgDrawable();

            if(ConstData.isSanSui()){
                mBackgroundView.setScaleType(ImageView.ScaleType.FIT_XY);
            }

            mBackgroundView.setImageDrawable(drawable);

        }
        // Album, spectrum, carousel and offset layers are switched only after activation and after
        // the lazy init has run.
        if(!mConstData.getShowUsage() && mLazyInitViewContent ){
            if(ConstData.getVendor() == ConstData.Vendor.HUAXV){
                switchAlbum();
                switchSpectrum();
                setHxStyleDeviate();
                switchCarouseImage();
            }else if(ConstData.getVendor() == ConstData.Vendor.SANSUI){
                 switchAlbumLocalSView();
            }
        }
        String videoPath = null ;

        Timber.v("mEnjoyReadyResults = %s",mEnjoyReadyResults);
        if (whiteNoiseData.getMode() != 0) {
            videoPath = mConstData.getWhiteNoisePath(whiteNoiseData.getMode());
            // White noise and the enjoy video hide the lyric/album content layer; the normal
            // background video shows it.
            if (mContentLayout.getVisibility() != View.INVISIBLE) {
                mContentLayout.setVisibility(View.INVISIBLE);
            }
            Timber.v("showBg white noise path = %s", videoPath);
        } else if (mEnjoyReadyResults) {
            videoPath = mConstData.getEnjoyVideoPath();
            if (mContentLayout.getVisibility() != View.INVISIBLE) {
                mContentLayout.setVisibility(View.INVISIBLE);
            }
            isPlayEnjoyVideo = true;
            Timber.v("showBg Enjoy path = %s", videoPath);
        } else {
            videoPath = mConstData.getBackgroundVideoPath();
            Timber.v("showBg getDynamicBg path = %s", videoPath);
            if (mContentLayout.getVisibility() != View.VISIBLE) {
                mContentLayout.setVisibility(View.VISIBLE);
            }
        }
        mVideoPlay.setVideoPath(videoPath);
        // Right after activation, a missing video path falls back to dynamic video 1.
        if(mVideoPlay.getVideoPath() == null && mJustActivate){
            mVideoPlay.setVideoPath(mConstData.getBackgroundVideoPath(HxVideoType.DYNAMIC.getPrefix()+ "1"));
        }
        if(null == mVideoPlay.getVideoPath()){
            Timber.v("mTextureView = View.INVISIBLE");
            mVideoPlay.stop();
            mBackgroundView.setVisibility(View.VISIBLE);
        }else{
            // If the surface is already visible, the video restarts at once. If the player exists
            // but the surface is hidden, making the surface visible creates it, and surfaceCreated
            // calls mVideoPlay.init. Otherwise playVideo is called directly.
            if(mSurfaceView.getVisibility() == View.VISIBLE){
                Timber.v("View.VISIBLE 1");
                mVideoPlay.playVideo();
            }else{
                Timber.v("View.VISIBLE 2 mMediaPlayer ---> %s", mVideoPlay);
                if(mVideoPlay.isInitMediaPlayer()){
                    mSurfaceView.setVisibility(View.VISIBLE);
                }else{
                    mVideoPlay.playVideo();
                }
            }
            mBackgroundView.setVisibility(View.INVISIBLE);
        }
        if(mConstData.regulateLyricTxColor()){
            updateLyricFontColor();
        }
        if(DevModel.Companion.isHaveMeditateShadow()){
            settingLyricShadow(mConstData.isMeditate());
        }
        mLinearLayoutMask.setBackgroundResource(mConstData.getMasksColor());

    }


    /**
     * KEY_OPEN_WIFI attempt counter; it is never reset in this class.
     */
    private int wifiNetCheckCount = 0;

    /**
     * Completed KEY_DEVICE_REPORT rounds; it sets the backoff exponent.
     */
    private int mCheckDeviceReportCount = 0;


    private void handleHXActivateNextStep(){
        // Default isHuaxv() activation flow, driven by the video position n in ms. Steps 0 to 2
        // pause at their configured times and wait for a key. Step 3 shows the QR image from 29800
        // ms and pauses at 34000 ms, moving to step 4. Step 4 waits for BLE, hides the QR image at
        // its time and completes at 60000 ms.
        long n = mVideoPlay.getCurrentPosition();
        if(mActiveStep ==0){
            if(n >= HxActivate.Companion.getWAIT_CONFIRM_BTN_TIME()){
                if(!mActiveClick){
                    mVideoPlay.pause();
                    mActiveClick = true;
                }
            }else{
                sendActiveDetectMsg(false);
            }
        }else if(mActiveStep ==1){
            if(n >= HxActivate.Companion.getWAIT_LEFT_BTN_TIME()){
                if(!mActiveClick){
                    mVideoPlay.pause();
                    mActiveClick =true;
                }
            }else{
                sendActiveDetectMsg(false);
            }
        }else if(mActiveStep ==2){
            if(n >= HxActivate.Companion.getWAIT_RIGHT_BTN_TIME()){
                if(!mActiveClick){
                    mVideoPlay.pause();
                    mActiveClick = true ;
                }
            }else{
                sendActiveDetectMsg(false);
            }
        }else if(mActiveStep ==3){
            Timber.v("等待连接ble");
            if(n>= 29800L){
                // The QR image appears only if no key wait is pending. The step advances only
                // while the video is still playing, so the pause happens once.
                if(!mActiveClick){
                    ImageView iv =  findViewById(R.id.huaxv_active);
                    if(iv.getVisibility() != View.VISIBLE){
                        iv.setVisibility(View.VISIBLE);
                    }
                }
                if(n>= 34000L && mVideoPlay.isPlaying()){
                    mVideoPlay.pause();
                    mActiveStep++;
                }
            }
            sendActiveDetectMsg(false);
        }else if(mActiveStep ==4){
            // Once BLE connects, the paused video resumes. Until then a BLE status request is
            // queued every three seconds, and only one is queued at a time.
            if(isConnectedBle){
                if(!mVideoPlay.isPlaying()){
                    mVideoPlay.start();
                }
            }else{
                if(!mHandler.hasMessages(KEY_BLE_CONNECT_CHECK)){
                     mHandler.sendEmptyMessageDelayed(KEY_BLE_CONNECT_CHECK,3000);
                }
            }
            if(n >=HxActivate.Companion.getHIDE_QR_CODE_TIME()){
                ImageView iv = findViewById(R.id.huaxv_active);
                if(iv.getVisibility() == View.VISIBLE){
                     iv.setVisibility(View.GONE);
                }

            }
            // At 60 s the flow completes. Before that, step 4 polls at the slow rate, because
            // sendActiveDetectMsg(true) waits 1000 ms on this vendor.
            if(n >= 60000L){
                hxActivateProcessOk();
                mHandler.removeMessages(KEY_PLAY_TIME);
            }else{
                sendActiveDetectMsg(true);
            }
        }
    }

    /**
     * Non-null while the agreement dialog of the A3/A5 flow is shown, so the step handler does not
     * open it twice.
     */
    DialogUserAgreement dialogUserAgreement;

    private void handleHXA3ActivateNextStep(){
        // A3/A5 flow over steps 0 to 6, with pause times from HxActivate35. Step 4 shows the user
        // agreement and continues when it is accepted. Step 5 waits for BLE. Step 6 completes.
        // Other steps pause for a key from activateKeyEvent.
        if(mActiveStep <=6){
            boolean isPlaying = mVideoPlay.isPlaying();
            long n = mVideoPlay.getCurrentPosition();
            if(isPlaying){
               if(n >= HxActivate35.ACTIVATE_STEP_TIME_LIST.get(mActiveStep)){
                    if(mActiveStep ==6){
                         hxActivateProcessOk();
                         mHandler.removeMessages(KEY_PLAY_TIME);
                         return ;
                    }else if(mActiveStep ==4){
                        if(dialogUserAgreement ==null){
                            // Accepting the agreement advances the step and resumes the video. The
                            // dialog is dismissed and dropped so a later step can show another.
                            dialogUserAgreement = new DialogUserAgreement(this, view -> {
                                mActiveStep++;
                                dialogUserAgreement.dismiss();
                                dialogUserAgreement = null ;
                                mVideoPlay.start();

                            });
                            dialogUserAgreement.show();
                            mVideoPlay.pause();

                        }
                    }else if (!mActiveClick){
                        mActiveClick = true ;
                        mVideoPlay.pause();
                    }
                }
            }else{
                // While paused, mActiveOK lets the flow continue without a key. It becomes true at
                // step 5 once BLE connects, and stays true for the later steps.
                if(mActiveOK){
                    mActiveClick =false ;
                    mVideoPlay.start();
                    mActiveStep++ ;
                }else{
                    if(mActiveStep ==5){
                        Timber.v("等待BLE");
                        if(isConnectedBle){
                            mActiveOK = true ;
                        }else{
                            if(!mHandler.hasMessages(KEY_BLE_CONNECT_CHECK)){
                                mHandler.sendEmptyMessageDelayed(KEY_BLE_CONNECT_CHECK,3000);
                            }
                        }
                    }

                }
            }
            // Polls slowly (1000 ms) while waiting for BLE at step 5, and every 50 ms otherwise.
            sendActiveDetectMsg(mActiveStep == 5);
        }

    }

    private void handleHxA8ActivateNextStep(){
        // A6/A8 flow over steps 0 to 5, with pause times from HxActivate68. At step 3's time the
        // QR image appears and the step advances without pausing. At step 4 the video pauses and
        // waits for BLE. Step 5 completes.
        if(mActiveStep <=5){
            long n = mVideoPlay.getCurrentPosition();
            boolean isPlaying = mVideoPlay.isPlaying();
            if(isPlaying){
                if(n >= HxActivate68.ACTIVATE_STEP_TIME_LIST.get(mActiveStep)){
                    if(mActiveStep ==5){
                        hxActivateProcessOk();
                        mHandler.removeMessages(KEY_PLAY_TIME);
                        return ;
                    }else if(mActiveStep ==3){
                          // mActiveOK is cleared here, so the step 4 pause waits for a fresh BLE
                          // connection rather than an earlier flag.
                          findViewById(R.id.huaxv_active).setVisibility(View.VISIBLE);
                           mActiveOK = false ;
                           mActiveStep ++ ;
                    }else{
                        if(!mActiveClick){
                            mActiveClick = true ;
                            mVideoPlay.pause();
                        }
                    }
                }
            }else{
                // When BLE has set mActiveOK, the video resumes, the step advances and the QR
                // image is hidden.
                if(mActiveOK){
                    mActiveClick =false ;
                    mVideoPlay.start();
                    mActiveStep++ ;
                    findViewById(R.id.huaxv_active).setVisibility(View.GONE);
                }else{
                    if(mActiveStep ==4){
                        Timber.v("等待BLE");
                        if(isConnectedBle){
                            mActiveOK = true ;
                        }else{
                            if(!mHandler.hasMessages(KEY_BLE_CONNECT_CHECK)){
                                mHandler.sendEmptyMessageDelayed(KEY_BLE_CONNECT_CHECK,3000);
                            }
                        }
                    }

                }
            }
            sendActiveDetectMsg(mActiveStep == 4);
        }

    }


    private void handleHxR1ActivateNextStep() {


        if(mActiveStep <=4){
            long n = mVideoPlay.getCurrentPosition();
            boolean isPlaying = mVideoPlay.isPlaying();
            if(isPlaying){
                if(n >= HxActivateR1.ACTIVATE_STEP_TIME_LIST.get(mActiveStep)){
                    if(mActiveStep ==4){
                        hxActivateProcessOk();
                        mHandler.removeMessages(KEY_PLAY_TIME);
                        return ;
                    }else{
                        if(!mActiveClick){
                            mActiveClick = true ;
                            mVideoPlay.pause();
                        }
                    }
                }
            }else{
                if(mActiveOK){
                    mActiveClick =false ;
                    mVideoPlay.start();
                    mActiveStep++ ;
                }else{
                    if(mActiveStep ==3){
                        Timber.v("等待BLE");
                        if(isConnectedBle){
                            mActiveOK = true ;
                        }else{
                            if(!mHandler.hasMessages(KEY_BLE_CONNECT_CHECK)){
                                mHandler.sendEmptyMessageDelayed(KEY_BLE_CONNECT_CHECK,3000);
                            }
                        }
                    }
                }
            }
            sendActiveDetectMsg(mActiveStep == 4);
        }

    }


    private void sendActiveDetectMsg(boolean high){
        // Reschedules the activation poll. The normal delay is 50 ms, 100 ms on the isSanSui()
        // branch and 200 ms on A1/A2. When high is true, the delay is 10 ms on the isSanSui()
        // branch and 1000 ms otherwise.
        mHandler.removeMessages(KEY_PLAY_TIME);
        int t = 50 ;
        if(ConstData.isSanSui()) t = 100 ;
        else if(DevModel.Companion.getDevHxType().isA1OrA2Config()) t = 200 ;
        if(high){
            if(ConstData.isSanSui()) t = 10 ;
            else t = 1000 ;
        }
        mHandler.sendEmptyMessageDelayed(KEY_PLAY_TIME,t);
    }

    private void handleSSActivateNextStep(){
        // isSanSui() activation flow. Step 0 shows the wifi dialog and, while the network is up,
        // keeps requesting activation until mActiveOK lets it advance. Steps 1 to 11 pause the
        // video at ACTIVATE_STEP_TIME_LIST[step - 1] and wait for ssActivateKeyEvent. A step past
        // the list length completes activation without the skip toast.
        if(mActiveStep ==0){
            if(mActiveOK){
                mActiveStep++;
            }else{
                if(dialogWifi ==null){
                    dialogWifi = new DialogWifi(this,mOnCallBackLock);
                    dialogWifi.show();
                }
                if (NetworkUtils.INSTANCE.isNetworkAvailable(this)) {
                    Timber.v( "有网络了" );
                    mActiveOK =false ;
                    // Polled every 10 ms; the request guard in queryActivationStatus makes
                    // repeated calls return until the current request finishes.
                    queryActivationStatus();

                }
            }
            sendActiveDetectMsg(true);
        }else if(mActiveStep <=11){
            boolean isPlaying = mVideoPlay.isPlaying();
            int size = SanSuiActivate.ACTIVATE_STEP_TIME_LIST.size();
            if(isPlaying && mActiveStep <=size){
                // Example: at step 3 the video pauses once its position reaches entry 2 of the
                // list, and the handler then waits for key 22.
                if(mVideoPlay.getCurrentPosition() >= SanSuiActivate.ACTIVATE_STEP_TIME_LIST.get(mActiveStep-1)){
                    Timber.v("mActiveStep === " + mActiveStep);
                    mVideoPlay.pause();
                    mActiveClick = true ;
                }
            }else{
                if(mActiveStep >size){
                    activateProcedureOk(false);
                    return ;
                }
                if(!isPlaying){
                    // The first pause after step 0 closes the wifi dialog and resumes the video.
                    if(dialogWifi != null ){
                        dialogWifi.dismiss();
                        dialogWifi = null;
                        mVideoPlay.start();
                    }

                }

            }
            // Polling continues only while the video plays: every 10 ms through step 6 and every
            // 100 ms after it. A paused video is resumed by the next accepted key, which posts a
            // new tick.
            mHandler.removeMessages(KEY_PLAY_TIME);
            if(mVideoPlay.isPlaying()){
                int delay = 10 ;
                if(mActiveStep>6){
                    delay = 100;
                }
                mHandler.sendEmptyMessageDelayed(KEY_PLAY_TIME,delay);
            }
        }
    }

     private void hxActivateProcessOk(){
         // Shows the completion dialog. Activation is finalized 600 ms after it appears, and the
         // dialog is closed after five seconds if it is still showing.
         Timber.v("hxActivateProcessOk");
        DialogActivateComplete dialogActivateComplete = new DialogActivateComplete(this);
        dialogActivateComplete.setOnShowListener(e -> {
            new Handler(Looper.myLooper()).postDelayed(() -> {
                activateProcedureOk(false);
            }, 600);
        });
        dialogActivateComplete.show();
         new Handler(Looper.myLooper()).postDelayed(() -> {
             if (dialogActivateComplete.isShowing()) dialogActivateComplete.dismiss();
         }, 5000);
     }

    private void activateProcedureOk(boolean isSkip) {
        // Shared end of every activation path. It clears the activation flag, tells the peer
        // "act:1", hides the activation frame, picks the clock and redraws the backdrop. A skip
        // additionally shows a toast.
        Timber.v("activate Procedure Ok  isSkip == %s",isSkip);
        mConstData.clearShowUsage();
        Utils.sendBleMessage("act:1");
        flActive.setVisibility(View.GONE);
        selectClockMode();
        mJustActivate = true;
        showBg();
        mJustActivate = false;
        if (isSkip) ToastUtils.INSTANCE.message(this,R.string.string_huaxv_skip_active);
    }

    private void initView(){
        // Binds every view once. The background SurfaceView's lifetime drives the video player:
        // surface creation initializes it and destruction releases it. The lyric SubSurfaceView is
        // placed above it in Z order.
        initAlbumView();
        mBackgroundView = (ImageView)this.findViewById(R.id.background);
         mLinearLayoutClock = findViewById(R.id.clock_ll);
         mLinearLayoutMask= findViewById(R.id.mask_id);
         localAlbumSView = findViewById(R.id.album_local_s_view);
         mContentLayout = findViewById(R.id.frame_layout);
         wifiView = findViewById(R.id.v_wifi_state);
         btView = findViewById(R.id.v_bt_state);
         mAUXView = findViewById(R.id.iv_aux);
         mOTGView = findViewById(R.id.iv_otg);
        if(DevModel.Companion.getDevHxType().isA6SConfig()){
            findViewById(R.id.huaxv_active).setBackgroundResource(R.drawable.huaxv_active_a6s);
        }
        findViewById(R.id.huaxv_active).setVisibility(View.GONE);
        if(ConstData.isHuaxv() && DevModel.Companion.isCircleScreen()){
            findViewById(R.id.v_cover).setVisibility(View.VISIBLE);
        }

        mSurfaceView = findViewById(R.id.framelayout_main);
        SurfaceHolder holder = mSurfaceView.getHolder();
        holder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Timber.v("surfaceCreated");
                mVideoPlay.init(mSurfaceView,playListener);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Timber.v("surfaceChanged");
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                Timber.v("surfaceDestroyed");
                mVideoPlay.release();
            }
        });


        mSubSurfaceView = findViewById(R.id.sub_surface_view);
        // setZOrderOnTop puts this surface above the window, and so above the video SurfaceView
        // behind it.
        mSubSurfaceView.setZOrderOnTop(true);
        mSubSurfaceView.setFocusable(false);
        mSubSurfaceView.setVisibility(View.VISIBLE);

        mLyricTypeView = findViewById(R.id.lyric_type_view);

        mLyricWordView = findViewById(R.id.lyric_word_view);

        mLyricSlideView = findViewById(R.id.lyric_slide_view);

        mLyricLeftRightCastView = findViewById(R.id.lyric_lr_cast_view);
        // The left/right cast view asks LyricPreprocess whether its lyric queue is empty; the call
        // happens only when the view invokes this callback.
        mLyricLeftRightCastView.setOnCallBack(() -> mLyricPreprocess.isEmptyLyric());

        mLyricRotationBeatView = findViewById(R.id.lyric_rotation_beat_view);

        mLyricRightToLeftView = findViewById(R.id.lyric_right_to_left_view);
        mLyricSquareRotationView = findViewById(R.id.lyric_square_rotation_view);
        mLyricCircleView = findViewById(R.id.lyric_circle_view);
        mLyricBreakdownStyleView = findViewById(R.id.lyric_breakdown_view);
        mLyricCubeRotationView = findViewById(R.id.lyric_cube_rotation_view);
        mLyricTranslateView = findViewById(R.id.lyric_translate_view);

        mCarouseView = findViewById(R.id.content_view);

            flActive = findViewById(R.id.fl_active);
    }

    //专辑
    private void initAlbumView(){
        // Order in mAlbums has no effect on selection; each album is matched by getAlbumType
        // against the configured type.
        mAlbumBView = findViewById(R.id.album_b_view) ;
        mArtCoverView = findViewById(R.id.art_cover_view);
        mBigRecordBView = findViewById(R.id.big_record_view);
        mAlbumCView = findViewById(R.id.album_c_view);
        localAlbumView = findViewById(R.id.local_album_view);
        spectrumLayout = findViewById(R.id.album_spectrum_view);
        squareAlbumView = findViewById(R.id.album_square_view);
        recAlbumView = findViewById(R.id.v_rec_album);
        recordAlbumView = findViewById(R.id.album_record_view);
        vinylRecordAlbumView = findViewById(R.id.v_vinyl_record);
        artDiscView = findViewById(R.id.v_art_disc);

        mAlbums.add(mAlbumBView);
        mAlbums.add(mArtCoverView);
        mAlbums.add(mBigRecordBView);
        mAlbums.add(mAlbumCView);
        mAlbums.add(localAlbumView);
        mAlbums.add(squareAlbumView);
        mAlbums.add(recAlbumView);
        mAlbums.add(recordAlbumView);
        mAlbums.add(vinylRecordAlbumView);
        mAlbums.add(artDiscView);
    }

    /**
     * Static, so it is shared by every instance. It is true while an update check thread runs,
     * blocks a second check, and tells the settings dialog a check is in progress.
     */
    private static boolean mCheckAppUpdateThread = false;
    /**
     * Both update-dialog callbacks return the settings dialog from the "dialog" page to its
     * previous page and drop the dialog reference, so the next launch creates a new one.
     */
    private DialogAppUpdate.OnCallBack mOnCallAppBackUpdate = new DialogAppUpdate.OnCallBack() {
        @Override
        public void ExitDialogBack() {
            if (mDialogSettings != null && mDialogSettings.getCurrentPage().equals("dialog")){
                mDialogSettings.setCurrentPage("huaXuSetSon");
            }
            mDialogAppUpdate =null;
        }
    };

    private DialogAppUpdate2.OnCallBack mOnCallAppBackUpdate2 = new DialogAppUpdate2.OnCallBack() {
        @Override
        public void ExitDialogBack() {
            if (mDialogSettings != null && mDialogSettings.getCurrentPage().equals("dialog")){
                mDialogSettings.setCurrentPage("huaXuSetSon");
            }
            mDialogAppUpdate2 =null;
        }
    };

    private DialogAppUpdate mDialogAppUpdate = null;
    private DialogAppUpdate2 mDialogAppUpdate2 = null;

    /**
     * Static, so update results and listeners registered through addAppUpdateManager are shared by
     * every instance.
     */
    private static final AppUpdateManager appUpdateManager = new AppUpdateManager();


    private void DownloadAppUpdateConfig(boolean showDialog){
        // Checks the update URL on a new thread, up to seven times with a ten-second wait between
        // attempts. The first non-empty reply ends the loop, whatever its content. The "checking"
        // state is held for at least two seconds from the start, and an update dialog is shown
        // only when showDialog is true.
        Timber.v("DownloadAppUpdateConfig mCheckAppUpdateThread ---> %s", mCheckAppUpdateThread);
        if(!mCheckAppUpdateThread){
            mCheckAppUpdateThread = true;
            new Thread() {
                @Override
                public void run() {
                    long t = System.currentTimeMillis();
                    appUpdateManager.notifyUpdateProcessChange(true);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Timber.v("DownloadAppUpdateConfig dddd");
                            if(mDialogSettings !=null){
                                mDialogSettings.AppCheckend(mCheckAppUpdateThread);
                            }
                        }
                    });
                    // count goes 1 to 7 and the loop continues while it is at most 6, giving seven
                    // attempts. Each wait polls the flag every second, so onDestroy ends it early.
                    int count = 0 ;
                    do{
                        String url = Constants.getURL_UPDATE();
                        String json = Utils.getUrlString(mContext, url);
                        Timber.v("url = %s", url);
                        Timber.v("json = %s", json);
                        count++ ;
                        if(json != null && json.length() > 0){
                            try {

                                JSONObject jsonxx = new JSONObject(json);
                                if (jsonxx.has("msg_type") &&
                                        jsonxx.has("vercode") &&
                                        jsonxx.has("version") &&
                                        jsonxx.has("file_size") &&
                                        jsonxx.has("description") &&
                                        jsonxx.has("force_upgrade") &&
                                        jsonxx.has("file_path")) {
                                    String msgType = jsonxx.getString("msg_type");
                                    String vercode = jsonxx.getString("vercode");
                                    String version = jsonxx.getString("version");
                                    String file_path = jsonxx.getString("file_path");
                                    String description = jsonxx.getString("description");
                                    String force_upgrade = jsonxx.getString("force_upgrade");
                                    if (msgType.equals("update")) {
                                        // A newer vercode marks an update as available.
                                        // force_upgrade "disable" suppresses the dialog and stores
                                        // the full version text. Otherwise the text is built on
                                        // the UI thread: the isSanSui() branch gets the full
                                        // old/new text, other vendors get only the current version
                                        // name.
                                        long localVersion = Utils.getAppVersionCode(mContext);
                                        long currentVersion = Long.parseLong(vercode);
                                        Timber.v("appupdate 版本code1 = %s", localVersion);
                                        Timber.v("appupdate 版本code2 = %s", currentVersion);
                                        Timber.v("appupdate force_upgrade = %s", force_upgrade);
                                        if(currentVersion > localVersion){
                                            Timber.v("发现新版本");
                                            String title = mContext.getResources().getString(R.string.string_install_v1);
                                            String messageVer = mContext.getResources().getString(R.string.string_install_v2);
                                            String messageVerSub = "   (" + localVersion + ")";

                                            appUpdateManager.setUrl(file_path);
                                            appUpdateManager.setDescription(description);
                                            appUpdateManager.setForceUpgrade(force_upgrade);
                                            if (!"disable".equals(force_upgrade)) {
                                                runOnUiThread(()-> {
                                                    String t1;
                                                    if(ConstData.getVendor() == ConstData.Vendor.SANSUI){
                                                        t1 = title + Utils.getAppVersionName(mContext) + " -- " + messageVer + version + messageVerSub;
                                                    }else{
                                                        t1 = title + Utils.getAppVersionName(mContext);
                                                    }
                                                    appUpdateManager.setVersion(t1);
                                                    if(showDialog){
                                                        launchAppUpdateDialog(force_upgrade);
                                                    }
                                                });
                                            } else {
                                                appUpdateManager.setVersion(title + Utils.getAppVersionName(mContext) + " -- " + messageVer + version + messageVerSub);
                                                Timber.v("发现新版本,禁止弹窗提示");
                                            }
                                            appUpdateManager.setNeedUpdate(true);
                                        }else{
                                            Timber.v("appupdate 已经是最新版本");
                                            appUpdateManager.setNeedUpdate(false);
                                        }
                                        // Pads to two seconds from the start before reporting the
                                        // end. Example: a reply after 500 ms sleeps 1500 ms.
                                        if(mCheckAppUpdateThread){
                                            long c = System.currentTimeMillis();
                                            if ((c - t) < 2000) {
                                                try {
                                                    Thread.sleep(2000 - (c - t));
                                                } catch (InterruptedException e) {
                                                }
                                            }
                                            mCheckAppUpdateThread =false ;
                                            appUpdateManager.notifyUpdateProcessChange(false);
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if(mDialogSettings !=null){
                                                        mDialogSettings.AppCheckend(mCheckAppUpdateThread);
                                                    }
                                                }
                                            });
                                            break;
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                Timber.v("appupdate update Exception = %s", Log.getStackTraceString(e));
                            }
                            // 拿到了配置内容，无论解析结果如何都结束检查
                            if(mCheckAppUpdateThread){
                                long c = System.currentTimeMillis();
                                if ((c - t) < 2000) {
                                    try {
                                        Thread.sleep(2000 - (c - t));
                                    } catch (InterruptedException e) {
                                    }
                                }
                                mCheckAppUpdateThread =false ;
                                appUpdateManager.notifyUpdateProcessChange(false);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(mDialogSettings !=null){
                                            mDialogSettings.AppCheckend(mCheckAppUpdateThread);
                                        }
                                    }
                                });
                            }
                        }else{
                            Timber.v("appupdate json == null || json.length() == 0");
                        }
                        if(!mCheckAppUpdateThread){
                            break ;
                        }
                        // Ten one-second sleeps between attempts. Each checks the flag, so the
                        // loop stops within about a second of it being cleared.
                        for(int i =0 ;i<10 ; i++){
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                            }
                            if(!mCheckAppUpdateThread){
                                break ;
                            }
                        }
                    }while(count <=6);
                    // Reached after all attempts got empty replies; the check end is reported the
                    // same way.
                    if(mCheckAppUpdateThread){
                        long c = System.currentTimeMillis();
                        if ((c - t) < 2000) {
                            try {
                                Thread.sleep(2000 - (c - t));
                            } catch (InterruptedException e) {
                            }
                        }
                        mCheckAppUpdateThread =false ;
                        appUpdateManager.notifyUpdateProcessChange(false);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(mDialogSettings !=null){
                                    mDialogSettings.AppCheckend(mCheckAppUpdateThread);
                                }
                            }
                        });
                    }
                }
            }.start();


        }
    }

    private void launchAppUpdateDialog(String forceValue) {
        // An "auto" upgrade on the isHuaxv() branch uses DialogAppUpdate2; everything else uses
        // DialogAppUpdate. Calling it while the chosen dialog is open closes it instead, so it
        // toggles.
        if(ConstData.isHuaxv() && appUpdateManager.getForceUpgrade().equals("auto")){
            if(mDialogAppUpdate2 ==null){
                if(mDialogSettings !=null){
                    mDialogSettings.setCurrentPage("dialog");
                }
                mDialogAppUpdate2 = new DialogAppUpdate2(this);
                mDialogAppUpdate2.setActivity(this);
                mDialogAppUpdate2.setOnCallBack(mOnCallAppBackUpdate2);
                mDialogAppUpdate2.getWindow().setWindowAnimations(0);
                mDialogAppUpdate2.setCanceledOnTouchOutside(false);
                mDialogAppUpdate2.show();

                mDialogAppUpdate2.setUrl(appUpdateManager.getUrl());
                mDialogAppUpdate2.setTextVersionInfo(appUpdateManager.getVersion());
            }else{
                mDialogAppUpdate2.dismiss();
                mDialogAppUpdate2 =null;
            }
        }else{
            if(mDialogAppUpdate ==null){
                if(mDialogSettings !=null){
                    mDialogSettings.setCurrentPage("dialog");
                }
                mDialogAppUpdate = new DialogAppUpdate(this);
                mDialogAppUpdate.setActivity(this);
                mDialogAppUpdate.setOnCallBack(mOnCallAppBackUpdate);
                mDialogAppUpdate.getWindow().setWindowAnimations(0);
                mDialogAppUpdate.setCanceledOnTouchOutside(false);
                mDialogAppUpdate.show();

                mDialogAppUpdate.setUrl(appUpdateManager.getUrl());
                mDialogAppUpdate.setTextMessage(appUpdateManager.getDescription());
                mDialogAppUpdate.setTextVersionInfo(appUpdateManager.getVersion());
                mDialogAppUpdate.setForceUpgrade(forceValue);
            }else{
                mDialogAppUpdate.dismiss();
                mDialogAppUpdate =null;
            }
        }

    }

    /**
     * Lets other screens follow the shared update state; pair each add with
     * removeAppUpdateManager.
     */
    public static void addAppUpdateManager(AppUpdateManager.AppUpdateListener listener){
        appUpdateManager.addAppUpdateListener(listener);
    }

    public static void removeAppUpdateManager(AppUpdateManager.AppUpdateListener listener){
        appUpdateManager.removeAppUpdateListener(listener);
    }

    private void selectClockMode(){
        // Does nothing during activation. The stored index is clamped to the vendor's range (4 to
        // 7 on the isSanSui() branch, 1 to 9 otherwise), and the view whose index matches is shown
        // while the others are set GONE.
        Timber.v("selectClockMode");
        if(mConstData.getShowUsage()){
            return ;
        }
        int viewIndex = mConstData.getClock();
        if(ConstData.isSanSui()){
            if(viewIndex <4 || viewIndex >7){
                viewIndex = 4 ;
            }
        }else{
            if(viewIndex <1 || viewIndex >9){
                viewIndex = 1 ;
            }
        }
        // When the lyric mask is not showing, the clock layer is shown. The tv_update text
        // alternates between "1" and "11" so each call changes it.
        if(mLinearLayoutMask.getVisibility() != View.VISIBLE){
            mLinearLayoutClock.setVisibility(View.VISIBLE);

            TextView tv = findViewById(R.id.tv_update);
            String texNt1 = tv.getText().toString();
            String texNt2 = "";
            if (texNt1.length() <= 1) {
                texNt2 = "11";
            } else {
                texNt2 = "1";
            }
            tv.setText(texNt2);

        }
        Timber.v("selectClockModexx idx = %s",viewIndex);
        if(ConstData.isSanSui()){

            View cv1 = findViewById(R.id.clock_flip_v);

            LedClockView3 cv3 = findViewById(R.id.clock_view6);
            LedClockView4 cv4 = findViewById(R.id.clock_view7);
            LedClockView5 cv5 = findViewById(R.id.clock_view8);
            setVisibility(cv1, viewIndex == 4);
            setVisibility(cv3, viewIndex == 5);
            setVisibility(cv4, viewIndex == 6);
            setVisibility(cv5, viewIndex == 7);
        }else{
            LedClockView view3 = findViewById(R.id.clock_view3);
            LedClockView2 view4 = findViewById(R.id.clock_view4);
            AnalogClockView view1 = findViewById(R.id.clock_view1);
            LatticeClockLayout view5 = findViewById(R.id.clock_lattice);
            EarthClockView view6 = findViewById(R.id.clock_earth);
            ImageClockView view7 = findViewById(R.id.v_image_clock);
            QuantumClockView view8 =findViewById(R.id.v_quantum_clock);

            setVisibility( view3,viewIndex ==1);
            setVisibility(view4,viewIndex == 2);
            setVisibility(view1,viewIndex == 3);
            setVisibility(view6,viewIndex ==4);
            setVisibility(view5,viewIndex == 5);
            setVisibility(view7,viewIndex ==6);
            setVisibility(view8,viewIndex == 7);
        }



    }

    private void setVisibility(View view, boolean v){
        view.setVisibility(v? View.VISIBLE:View.GONE);
    }


    private SurfaceView mSurfaceView = null;
    private boolean mIsPlayFlag = false;
    /**
     * Called when a video is prepared. During activation, step 0 is reset and polling starts; on
     * the isSanSui() branch the player is left unstarted there, so the step handler controls it.
     * Otherwise playback starts, and on the isSanSui() branch an open settings dialog is closed
     * while white noise plays.
     */
    private final VideoPlayListener playListener = new VideoPlayListener() {

        @Override
        public void preparedPlay(MediaPlayer mediaPlayer) {
            Timber.v("onPrepared\u30001");
            if(ConstData.isSanSui()){
                if(mConstData.getShowUsage()){
                    mActiveStep = 0 ;
                    mHandler.removeMessages(KEY_PLAY_TIME);
                    mHandler.sendEmptyMessage(KEY_PLAY_TIME);
                    return ;
                }
                mediaPlayer.start();
                Utils.ToastMessage(mContext, null);
                if(whiteNoiseData.getMode() > 0 && mDialogSettings != null){
                    mDialogSettings.dismiss();
                }
            }else{
                mediaPlayer.start();
                Utils.ToastMessage(mContext, null);
                if(mConstData.getShowUsage()){
                    mActiveStep = 0 ;
                    mHandler.removeMessages(KEY_PLAY_TIME);
                    mHandler.sendEmptyMessage(KEY_PLAY_TIME);
                }
            }
            if(mSurfaceView.getVisibility()!= View.VISIBLE){
                mSurfaceView.setVisibility(View.VISIBLE);
                Timber.v("onPrepared\u30003");
            }
        }
    };

    /**
     * mNetWorkType null means wifi off and an empty string means connected; mNetWorkName is the
     * SSID or empty.
     */
    private String mNetWorkType = null;
    private String mNetWorkName = null;

    private void executeCommand(String command, boolean fromLocal) {
        // Single entry for all text commands; fromLocal is true for commands raised on this device
        // and false for UDP ones. Unmatched commands are only logged.
        if (!mMyHandleMessage.handleMessage(command, fromLocal)) {
            Timber.w("未找到匹配的命令处理器: %s", command);
        }
    }

    public void handlerLyricMessage(String lyric) {
        // Placeholder texts are filtered after trimming, case-insensitively. The untrimmed line is
        // kept as msgLyric and queued for display.
        String trimmed = lyric.trim();
        if (!trimmed.equalsIgnoreCase("unknow") && !trimmed.equalsIgnoreCase("Not Provided") && !trimmed.equalsIgnoreCase("正在搜索歌词...")) {
            Timber.i("lyric--->" + trimmed);
            msgLyric = lyric;
            mLyricPreprocess.addLyric(lyric);
        }

    }

    public void handlerFontMessage(String fontMsg) {
        // Integer.parseInt throws NumberFormatException on non-numeric text before anything is
        // posted. Indices 0 to 21 are applied to the view of the current lyric style only; other
        // styles get the font when sendLyric next draws with them.
        int fontIdx = Integer.parseInt(fontMsg);
        runOnUiThread(() -> {
            if (fontIdx >= 0 && fontIdx < 22) {
                if (mConstData.setFontIdx(fontIdx)) {
                    Timber.v("setFontIdx = " + mConstData.getFontIdx() + ", LyricIdx = " + mConstData.getLyricIdx());
                    if (mConstData.getLyricIdx() == 1) {
                        mSubSurfaceView.setFontIdx(mConstData.getFontIdx());
                    } else if (mConstData.getLyricIdx() == 2) {
                        mLyricTypeView.setFontIdx(mConstData.getFontIdx());
                    } else if (mConstData.getLyricIdx() == 3) {
                        mLyricRightToLeftView.setFontIdx(mConstData.getFontIdx(), isPlayMusic);
                    } else if (mConstData.getLyricIdx() == 4) {
                        mLyricSlideView.setFontIdx(mConstData.getFontIdx());
                    } else if (mConstData.getLyricIdx() == 5) {
                        mLyricLeftRightCastView.setFontIdx(mConstData.getFontIdx(), isPlayMusic);
                    } else if (mConstData.getLyricIdx() == 6) {
                        mLyricRotationBeatView.setFontIdx(mConstData.getFontIdx(), isPlayMusic);
                    } else if (mConstData.getLyricIdx() == 7) {
                        mLyricSquareRotationView.setFontIdx(mConstData.getFontIdx(), isPlayMusic);
                    } else if (mConstData.getLyricIdx() == 8) {
                        mLyricCircleView.setFontIdx(mConstData.getFontIdx(), isPlayMusic);
                    } else if (mConstData.getLyricIdx() == 9) {
                        mLyricBreakdownStyleView.setFontIdx(mConstData.getFontIdx());
                    } else if (mConstData.getLyricIdx() == 10) {
                        mLyricCubeRotationView.setFontIdx(mConstData.getFontIdx(), isPlayMusic);
                    } else if (mConstData.getLyricIdx() == 11) {
                        mLyricTranslateView.setFontIdx(mConstData.getFontIdx());
                    }
                } else {
                    Timber.v("B setFontIdx = %s",fontIdx);
                }
            }
        });
    }

    public void handleStyleMessage(String styleMsg, boolean sendBle) {
        // Styles 1 to 11 are accepted. The isSanSui() branch stores lyric and font together. A
        // real change sets mStopFlag so the old style is cleared on the next lyric. When sendBle
        // is true the current style is echoed, even for an out-of-range value.
        Timber.v("setLyricStyleIdx message ==== %s",styleMsg);
        int styleIdx = Integer.parseInt(styleMsg);
        boolean isSanSuiVendor = ConstData.getVendor() == ConstData.Vendor.SANSUI;
        if (styleIdx >= 1 && styleIdx <= 11) {
            boolean changed = isSanSuiVendor ? mConstData.setLyricAndFont(styleIdx) : mConstData.seLyricIdx(styleIdx);
            if (changed) {
                mStopFlag = true;
                runOnUiThread(() -> {
                    if (isSanSuiVendor && mDialogSettings != null) {
                        mDialogSettings.setLyricStyleIdx(mConstData.getLyricStyleIdx());
                    }
                });
            }
        }
        if (sendBle) {
            Utils.sendBleMessage("lf:" + mConstData.getLyricAndFontIdx());
        }
    }

    public void handleTestStyleMessage(String styleMsg) {
        // Only styles 1 to 10 are accepted, and no BLE echo is sent.
        Timber.v("setLyricTestStyle message ==== %s",styleMsg);
        int styleIdx = Integer.parseInt(styleMsg);
        if (styleIdx >= 1 && styleIdx <= 10) {
            boolean changed = mConstData.seLyricIdx(styleIdx);
            if (changed) {
                runOnUiThread(() -> {
                    if (mConstData.getLyricIdx() >= 1 && mConstData.getLyricIdx() <= 10) {
                        mStopFlag = true;
                    }
                    if (mDialogSettings != null) {
                        mDialogSettings.setLyricStyleIdx(mConstData.getLyricStyleIdx());
                    }
                });
            }
        }
    }

    public void handleDspVolume(String volumeMsg) {
        // On the isHuaxv() branch the peer value is scaled by 0.8; for example 100 becomes 80. The
        // result is stored only if it lies in 0 to 100 and differs from the current DSP volume.
        int volume = Integer.parseInt(volumeMsg);
        if (ConstData.isHuaxv()) {
            volume = (int) (volume * 0.8);
        }
        Timber.v("dspvolume === %s", volume);
        if (volume >= 0 && volume <= 100 && ConstData.getDspVolume() != volume) {
            ConstData.setDevVolumeValue(volume, false);
            runOnUiThread(() -> {
                if (hxDialogVolume != null && hxDialogVolume.isShowing()) {
                    hxDialogVolume.updateVolumeView();
                }
            });
        }
    }

    public void handleVolumePMessage(String volumeMsg) {
        // Accepts 0 to 80 without scaling. It is compared with the DSP volume before being stored
        // as the HX volume.
        int volume = Integer.parseInt(volumeMsg);
        Timber.v("volume_p === %s", volume);
        if (volume >= 0 && volume <= 80 && ConstData.getDspVolume() != volume) {
            ConstData.setHxVolume(volume);
            runOnUiThread(() -> {
                if (hxDialogVolume != null && hxDialogVolume.isShowing()) {
                    hxDialogVolume.updateVolumeView();
                }
            });
        }
    }

    public void handleWhiteVoiceStopMessage() {
        // wasPlaying is read before the mode is zeroed, so "v:0" is sent to the peer only when
        // white noise was actually on. The 10 ms lyric timeout returns the screen to the clock.
        boolean wasPlaying = whiteNoiseData.getMode() != 0;
        isStopMusic(true);
        whiteNoiseData.setMode(0);
        runOnUiThread(() -> {
            if (mDialogSettings != null) {
                mDialogSettings.setWhiteNoiseMode(whiteNoiseData.getMode(), whiteNoiseData.getModeLast(), false);
            }
            procWhiteVoice(0, 10);
            showBg();
            selectClockMode();
            whiteNoiseData.setModeLast2(whiteNoiseData.getMode());
        });
        if (wasPlaying) {
            Utils.sendBleMessage("v:0");
        }
    }

    public void handleWhiteVoiceMessage(String modeMsg, boolean sendBle) {
        // Three cases: a non-zero mode shows its video and then plays its audio; a switch to 0
        // from a non-zero mode stops the audio and restores the background and clock; 0 while
        // already off only arms a one-second lyric timeout.
        isStopMusic(true);
        whiteNoiseData.setMode(Integer.parseInt(modeMsg));
        if (sendBle) {
            Utils.sendBleMessage("v:" + whiteNoiseData.getMode());
        }
        runOnUiThread(() -> {
            if (mDialogSettings != null) {
                mDialogSettings.setWhiteNoiseMode(whiteNoiseData.getMode(), whiteNoiseData.getModeLast(), false);
            }
            if (whiteNoiseData.getMode() != 0) {
                showBg();
                procWhiteVoice(whiteNoiseData.getMode(), 0);
            } else if (whiteNoiseData.getModeLast2() != 0) {
                procWhiteVoice(whiteNoiseData.getMode(), 0);
                showBg();
                selectClockMode();
            } else {
                procWhiteVoice(whiteNoiseData.getMode(), 1000);
            }
            whiteNoiseData.setModeLast2(whiteNoiseData.getMode());
        });
    }

    public void handleBtLinked(boolean isSilent) {
        // A BT link while QPlay is active hands audio back to BT and stops white noise. isSilent
        // suppresses the BT icon flash.
        if (qPlayEnable) {
            qPlayShowImg = false;
            switchAudioModel(AudioMode.BT, true);
            mHandler.removeMessages(KEY_WHITE_VOICE_TIMING);
            mHandler.sendEmptyMessage(KEY_WHITE_VOICE_TIMING);
        }

        if (!isSilent) {
            mHandler.sendEmptyMessage(KEY_BT_STATE_CHANGE);
        }
        runOnUiThread(() -> {
            if (mDialogSettings != null) {
                mDialogSettings.updateBtStatus();
            }
        });
    }

    public void handleBtUnlinked(boolean showState) {
        // Stops music state, and outside activation returns to the clock at once. isConnectedBle
        // is also cleared here, so activation waits for a fresh BLE connection.
        Timber.v("message ==== bt_unlinked");
        isConnectedBle = false;
        isStopMusic(true);
        if (!mConstData.getShowUsage()) {
            mHandler.removeMessages(KEY_LYRIC_TIMEOUT);
            mHandler.sendEmptyMessage(KEY_LYRIC_TIMEOUT);
        }
        if (showState) {
            mHandler.sendEmptyMessage(KEY_BT_STATE_CHANGE);
        }
        runOnUiThread(() -> {
            if (mDialogSettings != null) {
                mDialogSettings.updateBtStatus();
            }
        });
    }

    public void handleBtInfoMessage(String info) {
        runOnUiThread(() -> {
            if (mDialogSettings != null) {
                mDialogSettings.updateBtStatus();
            }
        });
    }

    public void handleShutdownMessage() {
        // R1 configurations ignore the shutdown command. Otherwise all later lyrics are blocked,
        // BT is dropped and the shutdown animation plays.
        if(DevModel.Companion.getDevHxType().isR1Config()){
            return ;
        }
        shutdownFlag = true;
        Timber.v("正在关机中...");
        runOnUiThread(() -> {
            BluetoothConnectManager.INSTANCE.disconnect();
            playShutDownAnima();
            Timber.v("关机动画执行完成");
        });
    }

    public void handleAskShutdownMessage() {
        // Asks the user first. Confirming plays the animation and sends "shut_down" to the peer.
        Timber.v("ask_shutdown  showShutDownDialog");
        runOnUiThread(() -> DialogCommon.Companion.showShutDownDialog(this, view -> {
            playShutDownAnima();
            Utils.sendMessage("shut_down");
            Timber.v("关机动画执行完成");
          }));
    }

    public void handleCurrentEffectMessage(String effectMsg) {
        Timber.v("xxxxxxxxxxxxxxx v = %s",effectMsg);
        // Effects 0 to 10 are stored and shown. The settings dialog is closed, and non-isHuaxv()
        // vendors echo the effect index back over BLE.
        int effect = Integer.parseInt(effectMsg);
        if (effect >= 0 && effect <= 10) {
            mEffectMode = effect;
            runOnUiThread(() -> {
                if (mDialogSettings != null) {
                    mDialogSettings.setEffectMode(mEffectMode);
                    mDialogSettings.dismiss();
                }
                Timber.v("mEffectMode = %s",mEffectMode);
                mConstData.setAudioEffectIdx(mEffectMode);
                if(!ConstData.isHuaxv()){
                    Utils.sendBleMessage("eff:" + mConstData.getAudioEffectIdx());
                }
            });
        }
    }


    /**
     * Stamps compared in quitPlay and handleBtPauseMessage. Their starting values make the first
     * delayed pause check find no play after the pause.
     */
    private long playTime = 0L, pauseTime = -1L;

    public void handleBtPauseMessage() {
        Timber.v("bt_status_pause");
        // Same delayed check as quitPlay, for BT pauses.
        pauseTime = System.currentTimeMillis();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            readyEnjoyMode(false);
            if (playTime < pauseTime) {
                vinylRecordAlbumView.setPlayState(false);
            }
        }, 1000);
    }

    public void handleBtPlayMessage() {
        Timber.v("bt_status_play");
        playTime = System.currentTimeMillis();
        // Ignored in aux mode. A play arriving within 500 ms of switching to BT is dropped once;
        // for example, a switch at 10000 ms and a play at 10300 ms give 300 ms, which is dropped.
        if (ConstData.getAudioMode().isAux()) return;
        if(mAUX2AndroidTime != null){
            long t = System.currentTimeMillis()-mAUX2AndroidTime ;
            Timber.v("intervalTime == %s",t);
            mAUX2AndroidTime = null ;
            if(t < 500L){
                Timber.v("不接收播放 ");
                return ;
            }
        }
        setPlay();
    }

    private void setPlay() {
        // Marks music as playing, which shows the lyric backdrop. If the enjoy video was up, the
        // normal backdrop is restored.
        isStopMusic(false);
        runOnUiThread(() -> {
            vinylRecordAlbumView.setPlayState(true);
           if (isPlayEnjoyVideo) {showBg();}
        });
    }

    /**
     * True when the song name shown is the last lyric line rather than parsed metadata.
     */
    private boolean isMsgLyricSongName;

    private static final String UNKNOW = "unknow";


    public void handleAlbumMessage(String albumKey){
        // Ignored on the isSanSui() branch. The fallback flag is reset first, even for "unknow". A
        // parsed key fills artist and song (falling back to the last lyric when the song name is
        // empty); an unparsed key is kept raw in songKey.
        if (ConstData.isSanSui()){return;}
        isMsgLyricSongName = false ;
        if(UNKNOW.equals(albumKey)){
            return ;
        }
        if(!TextUtils.isEmpty(albumKey)){
            MusicManager.AlbumAnalysis mAlbumAnalysis=MusicManager.INSTANCE.handleAlbum(albumKey);
            if(mAlbumAnalysis.isOk()){
                artist = mAlbumAnalysis.getArtist();
                songName = mAlbumAnalysis.getSongName();
               isMsgLyricSongName = TextUtils.isEmpty(songName);
                if(isMsgLyricSongName){
                   songName = msgLyric;
                }
                songKey = null ;
            }else{
                songKey =albumKey;
                artist = null ;
                songName = null ;
                isMsgLyricSongName = false ;
            }
        }

    }

    public void handleSongPicMessage(String picPath){
        if (ConstData.isSanSui()){return;}
        this.picName = picPath;
        // The new picture path is stored and the local album advances. Art is replaced only when
        // the QPlay source has not claimed the image.
        localAlbumView.switchSongs();
        if(!qPlayShowImg){
            switchAlbumImg(this.picName);
        }
    }

    public void handlePlaytimeMessage() {
        // A playtime report starts the playing state only once, while music is not already marked
        // playing.
        if(!isPlayMusic){
            isStopMusic(false);
        }
    }

    public void handleDspCurrentVolMessage(String volumeMsg) {
        // Not used on the isHuaxv() branch. The device reports volume on a 0 to 16 scale, and the
        // stored value is 0 to 100. Example: a stored 50 maps to 8; a report of 10 differs, so 10
        // / 16 × 100 = 62 is stored.
        if (ConstData.isHuaxv()) return;
        int deviceVolume = Integer.parseInt(volumeMsg);
        int dataVolume = (int) (ConstData.getDspVolume() / 100.0 * 16.0);
        Timber.v("dsp_current_vol ==== " + " " + deviceVolume);
        Timber.v("dataDspVolume ==== " + " " + dataVolume);
        if (dataVolume != deviceVolume) {
            dataVolume = (int) (deviceVolume / 16.0 * 100.0);
            Timber.v("volumeVal ==== " + " " + dataVolume);
            ConstData.setDevVolumeValue(dataVolume, true);
            runOnUiThread(() -> {
                if (dialogVolume != null && dialogVolume.isShowing()) {
                    dialogVolume.updateVolumeView();
                }
            });
        }
    }

    public void handleVolumeMessage(String volumeMsg) {
        // Equal values are skipped. Otherwise the value is stored and only the open volume dialog
        // for this vendor refreshes.
        int volume = Integer.parseInt(volumeMsg);
        if (ConstData.getDspVolume() == volume) {
            return;
        }
        ConstData.setDeviceDspVolume(volume);
        runOnUiThread(() -> {
            switch (ConstData.getVendor()) {
                case SANSUI:
                    if (dialogVolume != null && dialogVolume.isShowing()) {
                        dialogVolume.updateVolumeView();
                    }
                    break;
                case HUAXV:
                    if (hxDialogVolume != null && hxDialogVolume.isShowing()) {
                        hxDialogVolume.updateVolumeView();
                    }
                    break;
                default:
                    break;
            }
        });
    }

    /**
     * Activation frame, visible only while activation is pending.
     */
    private FrameLayout flActive ;

    public void handleImgUpdateMessage() {
        // Image updates are debounced: the carousel replays one second after the last update
        // message.
        if(mConstData.isCarouseModel()){
            this.mHandler.removeMessages(KEY_UPDATE_CUSTOM_IMG);
            this.mHandler.sendEmptyMessageDelayed(KEY_UPDATE_CUSTOM_IMG,1000);
        }
    }

    public void updateEnjoyMode() {
        // Re-arms or cancels the enjoy timer from the current play state and setting.
        readyEnjoyMode(isPlayMusic && mConstData.isOnEnjoy());
    }

    public void updateWvTiming() {
        // Converts the stored hour and minute into a one-shot timer. Example: 1 h 30 min gives 90
        // × 60 × 1000 = 5,400,000 ms. A 0:00 timing cancels any pending timer.
        TimingData whiteTimingData= mConstData.getWhiteNoiseTiming();
        int hour = whiteTimingData.getHour();
        int minute = whiteTimingData.getMinute();
        if(hour == 0 && minute == 0){
            mHandler.removeMessages(KEY_WHITE_VOICE_TIMING);
        }else{
            long delay = ((hour*60 + minute)*60)*1000;
            mHandler.removeMessages(KEY_WHITE_VOICE_TIMING);
            mHandler.sendEmptyMessageDelayed(KEY_WHITE_VOICE_TIMING,delay);
        }
    }




    public boolean isPlayWhiteVoiceTiming(){
        return mHandler.hasMessages(KEY_WHITE_VOICE_TIMING);
    }

    private void switchAlbumImg(String picPath) {
        // Small-album types animate through their own view. Every other type asks MusicManager to
        // look the picture up.
        if(UNKNOW.equals(picPath)){
            return ;
        }
        AlbumType albumType = mConstData.getAlbumType() ;
        if(albumType == AlbumType.SMALL_ALBUM){
            mAlbumBView.startSwitchAlbums(new AlbumInfo(songKey,songName,artist,picPath,isMsgLyricSongName));
        }else if(albumType == AlbumType.SMALL_ALBUM_DEVIATE){
            mAlbumCView.startSwitchAlbums(new AlbumInfo(songKey,songName,artist,picPath,isMsgLyricSongName));
        }else{
            MusicManager.INSTANCE.getSongDisplayImg(songKey,songName,artist,picPath,isMsgLyricSongName);
        }
    }

    private void restoreAlbumImg() {
        // Retried on network changes. The lookup is repeated only if MusicManager has no
        // successful result for the current track.
        if(!TextUtils.isEmpty(picName) && !UNKNOW.equals(picName)){
            runOnUiThread(()->{
                 if(!MusicManager.INSTANCE.isReqOkAlbumUrl(songKey,songName,artist,picName)){
                     MusicManager.INSTANCE.getSongDisplayImg(songKey,songName,artist,picName,isMsgLyricSongName);
                 }
            });

        }
    }

    public void switchAudioModel(AudioMode audioMode, boolean ble) {
        // Leaving ANDROID while QPlay is active restarts the controller and stops white noise.
        // Switching to BT stamps mAUX2AndroidTime for the 500 ms play filter. Aux modes stop music
        // and return to the clock after 100 ms.
        Timber.v("switchAudioModel === %s",audioMode);
        if(qPlayEnable && !audioMode.equals(AudioMode.ANDROID)){
            qplayControllerRelease();
            qplayControllerInit();
            mHandler.removeMessages(KEY_WHITE_VOICE_TIMING);
            mHandler.sendEmptyMessage(KEY_WHITE_VOICE_TIMING);
        }
        // The mode is sent to the peer only if the device model has audio modes and ble is true.
        // The system command is sent in every case.
        if (DevModel.Companion.isHaveAudioMode() && ble) SendMsgUtils.INSTANCE.sendStringMessage("audiom:" + audioMode.getPhotoIndex());
        if(audioMode == AudioMode.BT){
            mAUX2AndroidTime = System.currentTimeMillis();
        }
        ConstData.setAudioMode(audioMode);
        SendMsgUtils.INSTANCE.sendSystemStringMessage(audioMode.getCmd());
        mAudioMode = audioMode;
        if(audioMode.isAux()){
           isStopMusic(true);
           mHandler.removeMessages(KEY_LYRIC_TIMEOUT);
           mHandler.sendEmptyMessageDelayed(KEY_LYRIC_TIMEOUT,100);
        }
       runOnUiThread(()-> {
           if(mDialogSettings!=null && mDialogSettings.isShowing()){
               mDialogSettings.switchAudioModeView();
           }
           mAUXView.setVisibility(audioMode == AudioMode.AUX ? View.VISIBLE:View.GONE);
       });
    }

    private void isStopMusic(boolean stop) {
        // Stopping forgets the last lyric and cancels the enjoy timer. Starting shows the lyric
        // backdrop, which also arms the enjoy timer.
        if(stop){
            isPlayMusic =false;
            lastLyric = null;
            readyEnjoyMode(false);
        }else{
            isPlayMusic = true;
            showLyricBg();
        }
    }

    /**
     * Time of the last switch to BT; handleBtPlayMessage reads it once and clears it.
     */
    private Long mAUX2AndroidTime = null;

    private void setBgMode(String curBg){
        // Finds the background type by prefix, then the index of the exact message in SSBgView.
        // That index is stored as mBgMode and sent to an open settings dialog. An unknown type
        // leaves mBgMode unchanged; a known type with no exact match selects index 0.
        SSBgType bgType = null ;
        for(SSBgType type : SSBgType.getEntries()){
            if(curBg.startsWith(type.getPrefix())){
                bgType = type ;
                break;
            }
        }
        if(bgType !=null){
            SSBgView[] values = SSBgView.values();
            int viewIndex = 0 ;
            for(int i =0 ;i<values.length;i++){
                if(values[i].getMsg().equals(curBg)){
                    viewIndex = i ;
                    break;
                }
            }
            if(mDialogSettings!=null)
                mDialogSettings.setBgMode(viewIndex);
            mBgMode = viewIndex ;
        }

    }
    private void playShutDownAnima(){
        setGone();
        ImageView imageView = findViewById(R.id.v_shutdown);
        // The shutdown image's drawable must be an AnimationDrawable for this cast.
        AnimationDrawable rocketAnimation = (AnimationDrawable) imageView.getDrawable();
        rocketAnimation.start();
    }


    private void showLyricBg(){
        // Moves from clock to lyric view: the content layer is shown, the clock hidden, the
        // selected album restarts its animation and the mask is shown. The enjoy timer restarts on
        // each call, so it fires only after 20 s without lyrics or a play event.
        readyEnjoyMode(true);
        if(mContentLayout.getVisibility() != View.VISIBLE){
            Timber.v("fl.getVisibility() != View.VISIBLE" );
            runOnUiThread(()-> mContentLayout.setVisibility(View.VISIBLE));
        }
        if(mLinearLayoutClock.getVisibility() == View.VISIBLE){
            runOnUiThread(()-> {
                mLinearLayoutClock.setVisibility(View.INVISIBLE);
                if(mConstData.isAlbumModel()){
                    setHxStyleDeviate();
                    for(AlbumInterface album : mAlbums){
                        if(mConstData.getAlbumType()== album.getAlbumType()){
                            album.forceStartAnimate();
                        }
                    }
                }
                mLinearLayoutMask.setBackgroundColor(getResources().getColor(mConstData.getMasksColor()));
            });
        }

        if(mLinearLayoutMask.getVisibility() != View.VISIBLE){
            Timber.v("showLyricBg5" );
            runOnUiThread(()-> {
                mLinearLayoutMask.setVisibility(View.VISIBLE);
            });
        }
    }

    /**
     * Index into SSBgView of the current background, passed to the settings dialog.
     */
    private int mBgMode =0 ;
    /**
     * Last line given to sendLyric. Settings exit and offset changes replay it, and stopping music
     * clears it.
     */
    private String lastLyric ;


    @Override
    public void sendLyric(String lyric) {
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                lastLyric = lyric;
                if (shutdownFlag || isShowSettings || whiteNoiseData.getMode()!=0 || mAudioMode.isAux()) return;
                if (mStopFlag) {
                    mStopFlag = false;
                    clearLyric();
                }
                showLyricBg();
                Timber.v("lyric is [" + lyric + "]");
                Timber.v("lyric isShowLyric [" + mConstData.isShowLyric() + "]");
                Timber.v("lyric getLyricIdx [" + mConstData.getLyricIdx() + "]");
                if(mConstData.isShowLyric()){

                    // Only the view for the current style is updated. Colour and font are
                    // reapplied each time, so style changes take effect on the next line.
                    if(mConstData.getLyricIdx() == 1){
                        mSubSurfaceView.setColorIdx(mConstData.getColorIdx());
                        mSubSurfaceView.setFontIdx(mConstData.getFontIdx());
                        mSubSurfaceView.setLyric(lyric);

                    }else if(mConstData.getLyricIdx() == 2){
                        mLyricTypeView.setColorIdx(mConstData.getColorIdx());
                        mLyricTypeView.setFontIdx(mConstData.getFontIdx());
                        mLyricTypeView.setLyric(lyric);
                    }else if(mConstData.getLyricIdx() == 3){
                        mLyricRightToLeftView.setColorIdx(mConstData.getColorIdx());
                        mLyricRightToLeftView.setFontIdx(mConstData.getFontIdx(), false);
                        mLyricRightToLeftView.setLyric(lyric);
                    }else if(mConstData.getLyricIdx() == 4){
                        mLyricSlideView.setColorIdx(mConstData.getColorIdx());
                        mLyricSlideView.setFontIdx(mConstData.getFontIdx());
                        mLyricSlideView.setLyric(lyric);
                    }else if(mConstData.getLyricIdx() == 5){
                        mLyricLeftRightCastView.setColorIdx(mConstData.getColorIdx());
                        mLyricLeftRightCastView.setFontIdx(mConstData.getFontIdx(), false);
                        mLyricLeftRightCastView.setLyric(lyric);
                    }else if(mConstData.getLyricIdx() == 6){
                        mLyricRotationBeatView.setColorIdx(mConstData.getColorIdx());
                        mLyricRotationBeatView.setFontIdx(mConstData.getFontIdx(), false);
                        mLyricRotationBeatView.setLyric(lyric);
                    }else if(mConstData.getLyricIdx() == 7){
                        mLyricSquareRotationView.setColorIdx(mConstData.getColorIdx());
                        mLyricSquareRotationView.setFontIdx(mConstData.getFontIdx(), false);
                        mLyricSquareRotationView.setLyric(lyric);
                    }else if(mConstData.getLyricIdx() == 8){
                        mLyricCircleView.setColorIdx(mConstData.getColorIdx());
                        mLyricCircleView.setFontIdx(mConstData.getFontIdx(), false);
                        mLyricCircleView.setLyric(lyric);
                    }else if(mConstData.getLyricIdx() == 9){
                        mLyricBreakdownStyleView.setColorIdx(mConstData.getColorIdx());
                        mLyricBreakdownStyleView.setFontIdx(mConstData.getFontIdx());
                        mLyricBreakdownStyleView.setLyric(lyric);
                    }else if(mConstData.getLyricIdx() == 10){
                        mLyricCubeRotationView.setColorIdx(mConstData.getColorIdx());
                        mLyricCubeRotationView.setFontIdx(mConstData.getFontIdx(), false);
                        mLyricCubeRotationView.setLyric(lyric);
                    }else if(mConstData.getLyricIdx() == 11){
                        mLyricTranslateView.setColorIdx(mConstData.getColorIdx());
                        mLyricTranslateView.setFontIdx(mConstData.getFontIdx());
                        mLyricTranslateView.setLyric(lyric);
                    }
                }
            }

        });

    }

    private void switchAlbum(){
        // In album mode, only the album whose type matches the setting is shown; the local album
        // also gets its play mode. Outside album mode, every album is hidden.
        if(mConstData.isAlbumModel()){
            for(AlbumInterface album : mAlbums){
                if(album.getAlbumType() != mConstData.getAlbumType()){
                    album.invisibleAlbum();
                }else{
                    if(album == localAlbumView){
                        localAlbumView.setAlbumPlayMode(mConstData.getLocalImgIndex());
                    }
                    Timber.v("showAlbum == %s", album.getAlbumType());
                    album.visibleAlbum();
                }
            }
        }else{
            for(AlbumInterface album : mAlbums){
                album.invisibleAlbum();
            }
        }
    }

    private void switchSpectrum(){
        // The characters after the first seven of the current background value are parsed as the
        // spectrum layout mode.
        Timber.v("switchSpectrum");
        if(mConstData.isSpectrumModel()){
            Timber.v("isSpectrumModel");
            String curBg = mConstData.getCurrentBg();
            int showMode = Integer.parseInt(curBg.substring(7));
            spectrumLayout.setVisibility(View.VISIBLE);
            spectrumLayout.setSpecLayoutMode(showMode);
        }else{
            spectrumLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Offset last applied to the lyric views, so setHxStyleDeviate works only when the album type
     * changes.
     */
    LyricOffsetType mOffsetType = LyricOffsetType.NONE;



    private void setHxStyleDeviate(){
        // Only on album-offset devices. When the album type maps to a new offset, it is set on the
        // lyric view classes' static offsets. During playback, styles 6 and 10 are redrawn, and
        // other styles replay the last lyric so the new position shows at once.
        if(!DevModel.Companion.isAlbumOffsetDev()) return ;
        Timber.v("setHxStyleDeviate DevModel.Companion.isAlbumOffsetDev() ==%s", DevModel.Companion.isAlbumOffsetDev());
        LyricOffsetType type = LyricOffsetType.Companion.getOffsetType(mConstData.getAlbumType());
        if(type == mOffsetType) return ;
        Timber.v("type != mOffsetType  type === %s",type.name());
        mOffsetType = type ;
        LyricRotationBeatView.Companion.setLyricOffset(type);
        LyricCubeRotationView.Companion.setLyricOffset(type);
        LyricSlideView.Companion.setLyricOffset(type);
        LyricTypeView.Companion.setLyricOffset(type);
        CLRLine.Companion.setLyricOffset(type);
        LyricBreakdownStyleView.Companion.setLyricOffset(type);
        int idx = mConstData.getLyricIdx();
        if(isPlayMusic){
            if(idx ==6){
                mLyricRotationBeatView.lyricPostInvalidate();
            }else if(idx ==10){
                mLyricCubeRotationView.lyricPostInvalidate();
            }else{
                if(!TextUtils.isEmpty(lastLyric)){
                    sendLyric(lastLyric);
                }

            }
        }


    }

    public void phoneSpectrumMsgHandler(String param) {

        // The first field switches lines off when 0. Otherwise the rest are line types; for
        // example "1:2:5" sets types [2, 5] and shows the lines.
        String[] spectrumTName = param.split(":");
        if (Integer.parseInt(spectrumTName[0])==0 ) {
            spectrumLayout.setLineVisibility(false);
            return;
        }
        // 第一项只是开关标志，其余为线条类型
        int[] spectrumPName = new int[spectrumTName.length - 1];
        for (int i = 1; i < spectrumTName.length; i++) {
            spectrumPName[i - 1] = Integer.parseInt(spectrumTName[i]);
        }
        spectrumLayout.setLineType(spectrumPName);
        spectrumLayout.setLineVisibility(true);
    }

    private void switchCarouseImage(){
        // In carousel mode, the characters after the first six of the background value are parsed
        // as the carousel time.
        Timber.v("switchCarouseImage");
        if(mConstData.isCarouseModel()){
            String curBg = mConstData.getCurrentBg();
            long time = Long.parseLong(curBg.substring(6));
            Timber.v("time === %s",time);
            mCarouseView.setTimeConfig(time);
            mCarouseView.setVisible();
        }else{
            mCarouseView.setGone();
        }

    }

    private void switchAlbumLocalSView(){
        // The characters after the first five of the background value select the local image set.
        Timber.v("switchAlbumLocalSView");
        if(mConstData.isAlbumLocalSView()){
            String curBg = mConstData.getCurrentBg();
            Timber.v("curBg === %s",curBg);
           int idx = Integer.parseInt(curBg.substring(5));
            localAlbumSView.setAlbumImages(idx);
            localAlbumSView.setVisibility(View.VISIBLE);
        }else{
            localAlbumSView.setVisibility(View.GONE);
        }
    }

    public void handleEnjoyMessage(String msg){
        // If the enjoy video is already up, it is redrawn with the new index. Otherwise, when no
        // music plays, the flag is raised only around previewVideoBackground, so the enjoy video
        // is shown as a preview and the flag is false again afterwards.
        mConstData.setEnJoyIdx(Integer.parseInt(msg));
        runOnUiThread(()->{
            if(mEnjoyReadyResults){
                showBg();
            }else if(!isPlayMusic){
                mEnjoyReadyResults = true;
                previewVideoBackground();
                mEnjoyReadyResults = false;
            }
        });
    }

    private void previewVideoBackground() {
        // Skipped during white noise. If the clock is showing, it is hidden for ten seconds;
        // KEY_PREVIEW_BACKGROUND_TIMEOUT then restores it unless music started.
        if (whiteNoiseData.getMode() != 0) return;
        showBg();
        if(mLinearLayoutClock.getVisibility() == View.VISIBLE){
            mLinearLayoutClock.setVisibility(View.INVISIBLE);
            mLinearLayoutMask.setVisibility(View.VISIBLE);
            mHandler.removeMessages(KEY_PREVIEW_BACKGROUND_TIMEOUT);
            mHandler.sendEmptyMessageDelayed(KEY_PREVIEW_BACKGROUND_TIMEOUT, 10000);
        }
    }

    private void readyEnjoyMode(boolean isOpenMode) {
        // Any active enjoy video is ended first. On white-window devices with enjoy on, the 20 s
        // entry timer is cancelled, and it is re-armed only when opening.
        if(mEnjoyReadyResults){
            mEnjoyReadyResults = false;
            runOnUiThread(()->  showBg());
        }
        if(!DevModel.Companion.isWhiteWindowStyle()) return ;
        if(mEnjoyReadyResults || mConstData.isOnEnjoy()){
            Timber.v("readyEnjoyMode mEnjoyReadyResults--->" + mEnjoyReadyResults);
            mHandler.removeMessages(KEY_ENJOY_ENTER_TRY);
            if(isOpenMode){
                if(mConstData.isOnEnjoy()){
                    mHandler.sendEmptyMessageDelayed(KEY_ENJOY_ENTER_TRY,20000);
                }
            }
        }
    }

    public void clearLyric(){
        // Stops the animated lyric views, whether or not they are the current style.
        mLyricTypeView.stop();
        mLyricWordView.stop();
        mLyricSlideView.stop();
        mLyricLeftRightCastView.stop();
        mLyricRotationBeatView.stop();
        mLyricRightToLeftView.stop();
        mLyricSquareRotationView.stop();
        mLyricCircleView.stop();
        mLyricBreakdownStyleView.stop();
        mLyricCubeRotationView.stop();
        mLyricTranslateView.stop();
    }


    /**
     * Shadow state last applied; settingLyricShadow skips the calls when it is unchanged.
     */
    boolean isShadowLyric = false;

    private void settingLyricShadow(boolean isAddShadow){
        Timber.v("isAddShadow == " + isAddShadow + " isShadowLyric == " + isShadowLyric);
        if(isAddShadow == isShadowLyric ) return ;
        isShadowLyric = isAddShadow ;
        mLyricTypeView.setShadow(isShadowLyric);
        mLyricWordView.setShadow(isShadowLyric);
        mLyricSlideView.setShadow(isShadowLyric);
        mLyricLeftRightCastView.setShadow(isShadowLyric);
        mLyricRotationBeatView.setShadow(isShadowLyric);
        mLyricRightToLeftView.setShadow(isShadowLyric);
        mLyricSquareRotationView.setShadow(isShadowLyric);
        mLyricBreakdownStyleView.setShadow(isShadowLyric);
        mLyricCubeRotationView.setShadow(isShadowLyric);
        mLyricTranslateView.setShadow(isShadowLyric);
    }


    /**
     * Listener for mode changes. Turning white noise off cancels a pending stop timer, zeroes the
     * stored timing and tells the peer "wvtiming:0:0".
     */
    public final WhiteNoiseData whiteNoiseData = new WhiteNoiseData((oldValue, newValue) -> {
        if(newValue == 0){
            if(mHandler.hasMessages(KEY_WHITE_VOICE_TIMING)){
                mHandler.removeMessages(KEY_WHITE_VOICE_TIMING);
                TimingData whiteTimingData= mConstData.getWhiteNoiseTiming();
                whiteTimingData.setMinute(0);
                whiteTimingData.setHour(0);
                Utils.sendBleMessage("wvtiming:0:0");
            }

        }
    });

    /**
     * True while showBg is showing the enjoy video; setPlay reads it to restore the normal video.
     */
    private boolean isPlayEnjoyVideo = false;

    private void switchBright(){

        // Toggles brightness: 0 becomes 100, and any non-zero value becomes 0.
        settingBright(ConstData.getBrightness() == 0?100:0,true);
    }

     public void  settingBright(int bright,boolean isSendMsg){
        // Same value or values outside 0 to 100 are ignored. isSendMsg chooses the ConstData
        // setter that also notifies the device.
        if(ConstData.getBrightness() == bright) return ;
        if(bright >=0 && bright <=100){
            if(isSendMsg){
                ConstData.devSetBrightness(bright);
            }else{
                ConstData.setBrightness(bright);
            }
            runOnUiThread(()->{
               if(mDialogSettings != null && mDialogSettings.isShowing()){
                   mDialogSettings.updateBrightView();
               }
            });
         }
     }


    private void handoffStyle(boolean forward) {
        // Steps the style of the current layer: the white-noise track, the clock face when the
        // clock is visible, or otherwise the background through setConfigValue.
        if(whiteNoiseData.getMode()!=0){
            executeCommand("whilevoice:"+ StyleHandoffManage.INSTANCE.getWNStyle(whiteNoiseData.getMode(),forward),true);
        }else{
            if(mLinearLayoutClock.getVisibility() == View.VISIBLE){
                int handStyle = StyleHandoffManage.INSTANCE.getClockStyle(mConstData.getClock(),forward);
                if(mConstData.setClock(handStyle,true)){
                    selectClockMode();
                }
            }else{
                String currentBg = mConstData.getCurrentBg();
                String handBg = StyleHandoffManage.INSTANCE.getBgStyle(currentBg, forward);
                setConfigValue(handBg);

            }
        }

    }

    private void handoffMode(boolean left){
        // Works out the current theme, then takes its neighbour. Entering white noise resumes the
        // last track (at least 1). Clock sends "stop". Lyric background turns white noise off,
        // returning to BT if audio stopped, and then shows or previews the background.
        DevTheme nextDevTheme = DevTheme.LYRIC_BACKGROUND;
        if(whiteNoiseData.getMode() !=0){
            nextDevTheme = DevTheme.WHITE_NOISE;
        }else{
            if(mLinearLayoutClock.getVisibility() == View.VISIBLE){
                nextDevTheme  = DevTheme.CLOCK;
            }
        }

        Timber.v("curDevTheme === %s", nextDevTheme);
        nextDevTheme = nextDevTheme.getTheme(left);
        Timber.v("handoffTheme === %s", nextDevTheme);
        switch (nextDevTheme){
            case WHITE_NOISE:
                mHandler.removeMessages(KEY_PREVIEW_BACKGROUND_TIMEOUT);
                executeCommand("whilevoice:"+Math.max(1,whiteNoiseData.getModeLast()),true);
                break;
            case CLOCK:
                Utils.sendMessage("stop");
                break;
            case LYRIC_BACKGROUND:
                if(whiteNoiseData.getMode() !=0){
                    whiteNoiseData.setMode(0);
                    whiteNoiseData.setModeLast2(whiteNoiseData.getMode());
                    if(mMusicMediaPlayer!=null && mMusicMediaPlayer.stopBackMusic()){
                        switchAudioModel(AudioMode.BT, true);
                    }
                }
                Timber.v("走这");
                if(isPlayMusic){
                    showBg();
                }else{
                    previewVideoBackground();
                }
                break;
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Timber.i("x ---> %s",event.getX());
        Timber.i("y ---> %s",event.getY());
        Timber.i("up ----> %s",event.getAction() == 1 );
        Timber.i("down ----> %s",event.getAction() == 0 );
        Timber.i("event ----> %s",event);

        return super.onTouchEvent(event);
    }

    @Override
    public void onBackPressed() {
    }

    /**
     * Set while the settings dialog is open on the isSanSui() branch; sendLyric drops lyrics
     * meanwhile.
     */
    private  boolean isShowSettings = false;

    DialogWifi dialogWifi;
    private int mEffectMode =0 ;

    private DialogSettings mDialogSettings = null;

    private boolean isGotoFactoryTest = false;

    /**
     * Receives every action from the settings dialog. Commands it raises go through executeCommand
     * with fromLocal true, and it resets the auto-dismiss timer.
     */
    private final DialogSettings.OnCallBack mOnCallBackLock = new DialogSettings.OnCallBack(){

        @Override
        public void ExitDialogBack() {
            mDialogSettings =null;
            if(mIsPlayFlag && !mVideoPlay.isPlaying()){
               mVideoPlay.start();
            }
            if(ConstData.isSanSui()){
                isShowSettings = false;
                if(isPlayMusic && !TextUtils.isEmpty(lastLyric)){
                    sendLyric(lastLyric);
                }
            }
            mIsPlayFlag =false ;
        }

        @Override
        public void Message(String param) {
            Timber.v("mOnCallBackLock Message ===" + param);
            if(param.isEmpty()) return ;
            // "bg:" changes the background and reports the theme index for default themes.
            // "effect:" is forwarded without its colon, for example "effect:3" becomes "effect3".
            // Wifi commands run even during activation; anything else runs only afterwards.
            if(param.startsWith("bg:")){
                setConfigValue(param);
                if (mConstData.isDefaultTheme()) Utils.sendBleMessage("th:" + mConstData.getCurThemeIndex());
            }else if (param.startsWith("effect:")){
                Utils.sendMessage("effect" + param.substring(7));
            }else if(param.startsWith("wifi:")){
                executeCommand(param,true);
            }else{
                if(!mConstData.getShowUsage()){
                   executeCommand(param,true);
                }else{
                    Timber.v("ignore message = " + param);
                }
            }
        }

        @Override
        public void keyTimeUpdate() {
            // Each key press in the dialog pushes auto-dismiss back: 5 s, or 15 s on the isHuaxv()
            // branch.
            Timber.v("KEY_PRESSED_TIMEOUT");
            mHandler.removeMessages(KEY_PRESSED_TIMEOUT);
            int t = 5;
            if(ConstData.isHuaxv()) t = 15 ;
            mHandler.sendEmptyMessageDelayed(KEY_PRESSED_TIMEOUT, t * 1000);
        }

        @Override
        public void keyTimeUpdate(int t) {
            Timber.v("KEY_PRESSED_LONG_TIMEOUT");
            mHandler.removeMessages(KEY_PRESSED_TIMEOUT);
            mHandler.sendEmptyMessageDelayed(KEY_PRESSED_TIMEOUT, t * 1000);
        }

        @Override
        public void setCheckUpdateApp() {
            // A check from settings updates the state without opening a dialog.
            DownloadAppUpdateConfig(false);
        }

            @Override
        public void launchUpdateApp() {
            launchAppUpdateDialog("disable");

        }



        @Override
        public boolean isHasNewVersion() {
            return appUpdateManager.getNeedUpdate();
        }


        @Override
        public boolean isCheckUpdate() {
            return mCheckAppUpdateThread;
        }


        @Override
        public void scanWifi() {
            mWifiController.startWifiScan();
        }

        @Override
        public void showDialog() {
            if(ConstData.isSanSui()){
                isShowSettings = true;
                clearLyric();
            }

        }

        @Override
        public void skipActivate() {
            mHandler.removeMessages(KEY_PLAY_TIME);
            activateProcedureOk(true);
        }

        @Override
        public void resetApp() {
            Timber.v( "resetApp" );
            SendMsgUtils.INSTANCE.sendSystemStringMessage("reset_data");
            if(ConstData.isSanSui() || DevModel.Companion.isResetAppBoot()){
                executeCommand("shutdown", true);
            }
            mWifiController.removeWifiConfig();
            mConstData.factoryReset();
            BluetoothConnectManager.INSTANCE.cleanData();
            ScreenSleepManager.INSTANCE.cleanData();
            UdpMessageTool.getInstance().sendMessage("clear_private_backgroud_img");
            if(ConstData.isHuaxv()){
                ImageManager.INSTANCE.cleanData();
            }
            if(ConstData.isSanSui() || DevModel.Companion.isResetAppBoot()){
                Api.rebootMachine(4);
            } else {
                showBg();
            }
        }

        @Override
        public void closeAppUpdateDialog() {
            if(mDialogAppUpdate!= null){
                mDialogAppUpdate.dismiss();
                mDialogAppUpdate =null;

            }
            if(mDialogAppUpdate2 != null ){
                mDialogAppUpdate2.dismiss();
                mDialogAppUpdate2 = null;
            }
        }

        @Override
        public void switchAudioMode(AudioMode mode){
            switchAudioModel(mode,true);
        }

        @Override
        public void toBrightSwitch() {
            switchBright();
        }

        @Override
        public void showVolumeDialog(boolean checkMute) {
            showVolumeSettingDialog(checkMute,false);
        }

        @Override
        public void gotoFactory() {
           isGotoFactoryTest =true;
           startActivity(new Intent(MainActivity.this, FactoryTestAct.class));
        }

    };



}
