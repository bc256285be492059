package com.ralroza.lyricmusic.application;

import android.app.Application;

import com.ralroza.lyricmusic.constant.DeviceConfig;
import com.ralroza.lyricmusic.manager.ImageManager;
import com.ralroza.lyricmusic.manager.ScreenSleepManager;
import com.ralroza.lyricmusic.receiver.SystemVersionReceiver;
import com.ralroza.lyricmusic.service.device.BluetoothConnectManager;

import timber.log.Timber;

import utils.log.FileLoggingTree;

public class App extends Application {
    private static App instance;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // 日志写入文件（Documents/timber_logs），每个进程只保留这一棵树
        Timber.uprootAll();
        Timber.plant(new FileLoggingTree(this));
        DeviceConfig.init();
        BluetoothConnectManager.INSTANCE.init();
        ScreenSleepManager.INSTANCE.init();
        // 图片上传服务（端口1234）与图片数据库
        ImageManager.INSTANCE.init(this);
        SystemVersionReceiver.INSTANCE.init(this);
    }
}
