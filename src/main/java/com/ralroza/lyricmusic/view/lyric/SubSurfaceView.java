package com.ralroza.lyricmusic.view.lyric;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ralroza.lyricmusic.manager.LyricFontManager;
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
        volatile boolean mQuit = false;
        SurfaceHolder mSurfaceHolder;
        @Override
        public void run() {
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setTypeface(LyricFontManager.INSTANCE.getTypeface(mFontIdx));
			// One frame about every 16 ms until surfaceDestroyed tells the thread to quit; the
			// line movement in LyricLine.show is counted in frames.
			while (!mQuit) {
				Canvas canvas = mSurfaceHolder.lockCanvas();
				if (canvas != null) {
					try {
						drawLyricLines(canvas, paint);
					} finally {
						mSurfaceHolder.unlockCanvasAndPost(canvas);
					}
				}
				try {
					Thread.sleep(FRAME_TIME);
				} catch (InterruptedException e) {
					return;
				}
			}
        }
    }

	private static final long FRAME_TIME = 16;

	/**
	 * Clears the surface and shows every pooled line, the newest as idx 1 (older ones fade out).
	 * Ended lines leave the pool and the live ones move down in order, so the pool frees up.
	 */
	private void drawLyricLines(Canvas canvas, Paint paint) {
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		if (mFontIdxChange) {
			mFontIdxChange = false;
			paint.setTypeface(LyricFontManager.INSTANCE.getTypeface(mFontIdx));
		}
		// As in the other lyric styles: colour 2 is white, any other black.
		int color = mColorIdx == 2 ? Color.WHITE : Color.BLACK;
		mReentrantLock.lock();
		try {
			for (int i = 0; i < mLyricLineCount; i++) {
				mLyricLine[i].show(paint, canvas, mLyricLineCount - i, color);
			}
			int live = 0;
			for (int i = 0; i < mLyricLineCount; i++) {
				if (!mLyricLine[i].getIsEnd()) {
					LyricLine line = mLyricLine[i];
					mLyricLine[i] = mLyricLine[live];
					mLyricLine[live] = line;
					live++;
				}
			}
			mLyricLineCount = live;
		} finally {
			mReentrantLock.unlock();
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
	 * Appends to a fixed pool of 100 reused LyricLine objects; while all 100 are showing, further
	 * lines are dropped until the drawing thread frees ended ones (or surfaceCreated resets the
	 * count).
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
		// The surface must not be drawn after this returns, so the thread is stopped first.
		if (mDrawingThread != null) {
			mDrawingThread.mQuit = true;
			mDrawingThread.interrupt();
			try {
				mDrawingThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			mDrawingThread = null;
		}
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
