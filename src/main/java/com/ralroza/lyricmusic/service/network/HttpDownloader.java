package com.ralroza.lyricmusic.service.network;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import timber.log.Timber;

/**
 * Downloads one URL into a file, blocking the calling thread, and reports the progress in percent.
 * The update dialogs run it on their own thread and call disConnect when it returns.
 */
public class HttpDownloader {

    public interface OnCallBack {
        void setDownloadProgress(int percent);
    }

    private final Context mContext;
    private OnCallBack mOnCallBack = null;
    private HttpURLConnection mConnection = null;

    public HttpDownloader(Context context) {
        mContext = context;
    }

    public void setOnCallBack(OnCallBack callBack) {
        mOnCallBack = callBack;
    }

    /**
     * Saves the body of url as dir/fileName, making dir if needed and replacing an older file.
     * Returns 0 when the whole body was saved; -1 on any other outcome (no folder, a status other
     * than 200, a broken or short transfer), and then no file is left at that path.
     */
    public int downFile(String url, String dir, String fileName) {
        File folder = new File(dir);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            Timber.e("downFile: can't make %s", dir);
            return -1;
        }
        File file = new File(folder, fileName);
        try {
            mConnection = (HttpURLConnection) new URL(url).openConnection();
            mConnection.setConnectTimeout(10000);
            mConnection.setReadTimeout(30000);
            int code = mConnection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            long total = mConnection.getContentLengthLong();
            long done = 0;
            int percent = -1;
            try (InputStream in = mConnection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (total > 0 && (int) (done * 100 / total) != percent) {
                        percent = (int) (done * 100 / total);
                        report(percent);
                    }
                }
            }
            if (total > 0 && done != total) {
                throw new IOException("got " + done + " of " + total + " bytes");
            }
            // A body of unknown length reports only its end.
            if (percent != 100) {
                report(100);
            }
            Timber.v("downFile: %s -> %s (%d bytes)", url, file, done);
            return 0;
        } catch (Exception e) {
            Timber.e(e, "downFile: %s failed", url);
            if (file.exists() && !file.delete()) {
                Timber.e("downFile: can't remove %s", file);
            }
            return -1;
        }
    }

    private void report(int percent) {
        if (mOnCallBack != null) {
            mOnCallBack.setDownloadProgress(percent);
        }
    }

    public void disConnect() {
        if (mConnection != null) {
            mConnection.disconnect();
            mConnection = null;
        }
    }
}
