package com.ralroza.lyricmusic.view.lyric;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ralroza.lyricmusic.view.lyricFont.LyricLine;

import java.util.concurrent.locks.ReentrantLock;

import timber.log.Timber;

public class SubSurfaceView extends SurfaceView implements SurfaceHolder.Callback	{
	private static final String TAG 			= "SubSurfaceView";	
    private Context 			mContext		= null;
	private SurfaceHolder 		mSurfaceHolder	= null;
	private DrawingThread 		mDrawingThread 	= null;
	private int					mWidth			= 0;
	private int 				mHeight			= 0;
	private String				mLyricText		= null;
	private long				mLyricTime		= 0;
	private long				mLyricFontSize	= 0;
	private int					mLyricRotation	= 0;
	private int					mLyricDir	 	= 0;
	private int					mFontIdx		= 0;
	private int					mColorIdx		= 0;
	private boolean 	mFontIdxChange = false;
	private LyricLine[]			mLyricLine		= null;
	private int					mLyricLineCount	= 0;
	private final ReentrantLock mReentrantLock   = new ReentrantLock();
	private int mCount = 0;
	
	class DrawingThread extends Thread {
        boolean mQuit = false;
        SurfaceHolder mSurfaceHolder;
        @Override
        public void run() {
        }
    }
	
	public SubSurfaceView(Context context) {															
		super(context);		
		initSubSurfaceView(context);			
    }
	
	public SubSurfaceView(Context context, AttributeSet set) {		
		super(context, set);
		initSubSurfaceView(context);		
    }
	
	private void initSubSurfaceView(Context context) {		
        setFocusable(true);
        mContext = context;      
        mSurfaceHolder = getHolder();
        mSurfaceHolder.addCallback(this);			
        mSurfaceHolder.setFormat(PixelFormat.TRANSLUCENT);		//设置透明	
    }
	
	/**
	 * Appends to a fixed pool of 100 reused LyricLine objects; once all 100 are used, further
	 * lines are dropped until surfaceCreated resets the count.
	 */
	public void setLyric(String s) {
		mReentrantLock.lock();
		if (mLyricLine == null) {
			mLyricLine = new LyricLine[100];
			for (int i = 0; i < 100; i++) {
				mLyricLine[i] = new LyricLine();
			}
		}
		if (mLyricLineCount < mLyricLine.length) {
			if (mLyricLineCount > 0) {
				// Ages the previous line past its 2-second hold so it starts moving away as the
				// new one arrives.
				mLyricLine[mLyricLineCount-1].setStepFinished();
			}
			// Every LyricWord of the line gets font size 112.
			mLyricLine[mLyricLineCount].init(s, 112);
			mLyricLineCount++;
		}
		mReentrantLock.unlock();
		Timber.i("string = " + s + ",mLyricLineCount = " + mLyricLineCount);
	}
	
	//**********************************************************************************************************************************
	//surface回调函数
	//******************************************************************************************************************************
	@Override		
	public void surfaceCreated(SurfaceHolder holder) {
		Timber.i("surfaceCreated");
		mDrawingThread = new DrawingThread();						
		mDrawingThread.mSurfaceHolder = mSurfaceHolder;
		mReentrantLock.lock();		
		// A new surface starts from an empty list, reset under the same lock setLyric holds; the
		// pooled objects are kept and re-initialised.
		mLyricLineCount = 0;
		mReentrantLock.unlock();
		mDrawingThread.start();		
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder,int format,  int width, int height) {
		Timber.d("surfaceChanged width = " + width + ",height = " + height);
		mWidth = width;
 		mHeight = height;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Timber.d("surfaceDestroyed");
	}

	public void setFontIdx(int i) {
		// The change flag is raised only when the index actually differs.
		if (i != mFontIdx) {
			mFontIdx = i;
			mFontIdxChange = true;
		}		
	}
	
	public void setColorIdx(int i) {
		if (i != mColorIdx) {
			mColorIdx = i;
		}
	}

}
