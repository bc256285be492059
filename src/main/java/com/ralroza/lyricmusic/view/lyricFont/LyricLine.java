/*
 * Animates one lyric line on a Canvas frame by frame. init resets the timers and picks a
 * horizontal target and the screen size. Each show call then reveals more characters, moves the
 * line aside, slides it away and fades it out. Timing comes from System.currentTimeMillis, but
 * some steps advance a fixed amount per call, such as mMoveValue += 64. Static fields are shared
 * by every instance, so successive lines get different targets and share one wobble. mIsEnd stays
 * true until init runs again.
 */
package com.ralroza.lyricmusic.view.lyricFont;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.ralroza.lyricmusic.ConstData;

import java.util.Arrays;

import timber.log.Timber;

public class LyricLine {
	private static final String TAG = "LyricLine";
	private LyricWord mLyricWords[];			
	private String	mString 		= null;
	private int		mLyricRotation	= 0;
	private int    	mLyricFontSize 	= 0;
	// 歌词显示时间
	private long	mLyricTime		= 0;
	private long	mIntervalTime = 0;
	private int     mMoveValue = 0;
	// 消失时间
	private long	mLyricHiddenTime = 0;
	private int     mHidden = 0;
	private int     mCenterValue = 640;
	private int     mOffsetValueY = 160;
	private int     mRotationValue = 90;
	private int     mRotationValue1 = 0;
	private int     mScale = 0;
	/**
	 * Shared by all lines: mTag cycles the target slot of successive lines, and mIncValue with
	 * mDir drives the wobble of whichever line is drawn as newest.
	 */
	private static int     mTag = 0;
	private static int     mIncValue = 0;
	private static int     mDir = 0;
	private int mStep = 0;
	private boolean mIsEnd = false;
	private int mScreenWidth = 0;
	private int mScreenHeight = 0;
	/**
	 * Static, so each init's vendor branch sets the text size used by every line.
	 */
	private static int FONT_SIZE = 56;

	public void init(String s, int fontSize) {
		// 初始化逐字结构的数组
		mLyricWords = new LyricWord[s.length()];
		// 逐个构造歌词逐字结构
		for(int i = 0; i < mLyricWords.length; i++){
		    mLyricWords[i] = new LyricWord();
		}
		// 初始化逐字
		for (int i = 0; i < s.length(); i++) {
			mLyricWords[i].init(s.charAt(i), fontSize);
		}
		mString = s;
		mLyricFontSize = 0;
		mLyricTime		= System.currentTimeMillis();
		mIntervalTime = mLyricTime;
		mMoveValue = 0;
		// mTag runs 1..15 and then 0, so targets are 600, 560 ... 40 and then 640; for example,
		// mTag 3 gives 640 - 120 = 520.
		mTag++;
		if (mTag >= 16) {
			mTag = 0;
		}
		mCenterValue = 640 - mTag * 40;
		mOffsetValueY = 0;
		mRotationValue = 60;
		Timber.v("mCenterValue = %s", mCenterValue);
		mRotationValue1 = 0;
		// Only the first character shows at first; show adds one more every 160 ms.
		mStep = 1;
		mScale = 0;
		mIsEnd = false;
		
		mHidden = 0;
		mLyricHiddenTime = 0;
	
		if (ConstData.getVendor() == ConstData.Vendor.HUAXV) {
			mScreenWidth = 1024;
			mScreenHeight = 768;
			FONT_SIZE = 56;
		} else if (ConstData.getVendor() == ConstData.Vendor.SANSUI) {
			mScreenWidth = 1280;
			mScreenHeight = 800;
			FONT_SIZE = 96;
		} else {
			mScreenWidth = 1280;
			mScreenHeight = 800;
			FONT_SIZE = 86;
		}
	}
	
	public boolean getIsEnd(){
		return mIsEnd;
	}
	
	public String getString(){
		return mString;
	}
	
	public void setStepFinished() {
		// Backdates the start so at least 2000 ms count as passed, which starts the move phase on
		// the next show; a line already older than 2 s is left alone.
		if (System.currentTimeMillis() - mLyricTime < 2000) {
			mLyricTime = System.currentTimeMillis() - 2000;
		}
	}
	
	private long beginLast2Time = 0;
	
	/**
	 * idx is 1 for the newest line; returns true only when the line ends during this call.
	 */
	public boolean show(Paint paint,Canvas canvas, int idx, int color) {
		boolean bEnd = false;
		int widthEachRow = 8;
		
		canvas.save();
		// Only the newest line wobbles: mIncValue climbs to 30 and back down to 0, one step per
		// frame, shifting the text up to 9 px diagonally; being drawn as newest also stamps
		// beginLast2Time.
		if (idx == 1) {
			if (mDir == 0) {
				mIncValue++;
				if (mIncValue >= 30) {
					mDir = 1;
				}
			}
			if (mDir == 1) {
				--mIncValue;
				if (mIncValue == 0) {
					mDir = 0;
				}
			}
			canvas.translate(mIncValue * 0.3f, mIncValue * 0.3f);
			beginLast2Time = System.currentTimeMillis();
		}
			
		long endLast2Time = System.currentTimeMillis();
		paint.setColor(color);
			
		// Time since the line was last drawn as newest. After 300 ms the alpha is 255 - 0.2 *
		// time, for example 195 at 300 ms and 55 at 1000 ms; past 1275 ms it drops below 0 and the
		// line ends without being drawn.
		long time = endLast2Time - beginLast2Time;
		if (time > 300) {
			int i = (int)(255 - (time * 0.2));
			if (i < 0) {
				canvas.restore();
				mIsEnd = true;
				return true;
			} else {
				paint.setAlpha(i);
			}			
		}
			
		paint.setTextSize(FONT_SIZE);
		long curtime = endLast2Time;
		if ((curtime - mIntervalTime) > 160) {
			if (mStep < mLyricWords.length) {
				mStep ++;
			}							
			mIntervalTime = curtime;
		} 
		// Between 2 s and 36 s after the start, mMoveValue grows by 64 per frame and reaches 640
		// in ten frames. Then mLyricHiddenTime is stamped. From 4 s later, mHidden grows by 36 and
		// the tilt by 2 per frame, until mHidden passes 2000 after 56 frames and the line ends.
		if ((curtime - mLyricTime) < 36000 && (curtime - mLyricTime) > 2000) {
			if (mMoveValue < 640) {
				mMoveValue += 64;
			} else {
				if (mLyricHiddenTime != 0) {
					long hiddenTime = curtime - mLyricHiddenTime;
					if (hiddenTime > 4000) {
						mHidden += 36;
						mRotationValue1 += 2;	
						if (mHidden > 2000) {
							bEnd = true;
							mIsEnd = true;
						}	
					}				
				} else {
					mLyricHiddenTime = curtime;
				}
				
			}

		}

		// mMoveValue / 640 is the share of the move done, so the line shifts right by that share
		// of mCenterValue; mOffsetValueY is 0 after init, so there is no vertical shift.
		if (mMoveValue > 0) {
			canvas.translate(mCenterValue * mMoveValue / 640f,  mMoveValue/ 640f * mOffsetValueY);
			canvas.scale(1 - mMoveValue / mScreenWidth, 1 - mMoveValue / mScreenWidth);
			// Lines with targets below 320 slide out and tilt to the left, the others to the
			// right.
			if (mCenterValue < 320) {
				canvas.rotate(-(mMoveValue / mScreenWidth) * mRotationValue, canvas.getWidth() / 2, canvas.getHeight() / 2);
				if (mHidden != 0) {
					canvas.translate(-mHidden, 0);
					if (mRotationValue1 != 0)
					canvas 
						.rotate(-mRotationValue1, canvas.getWidth() / 2, canvas.getHeight() / 2);		
				}
			} else {
				canvas.rotate(mMoveValue / mScreenWidth * mRotationValue, canvas.getWidth() / 2, canvas.getHeight() / 2);
				if (mHidden != 0) {
					canvas.translate(mHidden, 0);
					if (mRotationValue1 != 0)
					canvas 
						.rotate(mRotationValue1, canvas.getWidth() / 2, canvas.getHeight() / 2);		
				}
			}

			
		}
		
		// Rows hold 8 characters and lineNum rounds up, so 13 characters give 2 rows.
		int lineNum = mString.length() / widthEachRow;
		if (mString.length() % widthEachRow != 0) {
			lineNum++;
		}			
		
		// The block is centred on the width of its first row, at most 8 characters.
		int leftWidth = 0;
		if (mString.length() > 8) {
			leftWidth = (int)paint.measureText(mString.substring(0, widthEachRow));
		} else {
			leftWidth = (int)paint.measureText(mString);
		}
		
		
		for (int m = 0; m < lineNum; m++)	{
			int lineWidth = 0;
			for (int i = 0; i < widthEachRow; i++) {
				// Characters at or beyond mStep are not revealed yet.
				if (i + m * widthEachRow >= mStep)
					break;
				String s = mLyricWords[i + m * widthEachRow].getWordStr();
				// Each getPosX or getPosY call advances the counter of mLyricWords[i]. A character
				// therefore starts at size FONT_SIZE + 19 and settles at FONT_SIZE after about 20
				// frames, while its offset shrinks to 0.
				int xPosOffset = mLyricWords[i].getPosX();
				int yPosOffset = mLyricWords[i].getPosY();
				xPosOffset = (xPosOffset > 20) ? 20:xPosOffset;
				yPosOffset = (yPosOffset > 20) ? 20:yPosOffset;
				
			    paint.setTextSize(FONT_SIZE);
				// The advance is measured at FONT_SIZE, so the spacing does not change while the
				// glyph shrinks.
				float len = (int)paint.measureText(s);
				paint.setTextSize(FONT_SIZE + 20 - xPosOffset);
				Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();  
				float h = fontMetrics.descent - fontMetrics.ascent;
				// sY is the baseline that centres text of height h vertically. Rows sit 150 px
				// apart and the block moves up 75 px per extra row, so 2 rows land at -75 and +75.
				float sY = mScreenHeight - (mScreenHeight - h) / 2.0f - fontMetrics.descent;    
				canvas.drawText(s, (mScreenWidth - leftWidth) / 2 + lineWidth - (20 - xPosOffset) / 2, sY - (20 - yPosOffset) / 2 - ((lineNum - 1) * 75) + m * 150, paint);	
				lineWidth += len;
			}
		}
		
		canvas.restore();					
		
		return bEnd;
	}
	
	public void copy(LyricLine s) {
		mLyricWords = s.mLyricWords;	
		// The words array is moved, not shared, so s has none until its init runs again;
		// beginLast2Time, mRotationValue1 and the screen size are not copied.
		s.mLyricWords = null;
		mString = s.mString;
		mLyricRotation = s.mLyricRotation;
		mLyricFontSize = s.mLyricFontSize;
		mLyricTime = s.mLyricTime;
		mIntervalTime = s.mIntervalTime;
		mMoveValue = s.mMoveValue;					
		mLyricHiddenTime = s.mLyricHiddenTime;
		mHidden = s.mHidden;
		mCenterValue = s.mCenterValue;
		mOffsetValueY = s.mOffsetValueY;
		mRotationValue = s.mRotationValue;
		mScale = s.mScale;
		mStep = s.mStep;		
		mIsEnd = s.mIsEnd;
	}


	@Override
	public String toString() {
		return "LyricLine{" +
				"mLyricWords=" + Arrays.toString(mLyricWords) +
				", mString='" + mString + '\'' +
				", mLyricRotation=" + mLyricRotation +
				", mLyricFontSize=" + mLyricFontSize +
				", mLyricTime=" + mLyricTime +
				", mIntervalTime=" + mIntervalTime +
				", mMoveValue=" + mMoveValue +
				", mLyricHiddenTime=" + mLyricHiddenTime +
				", mHidden=" + mHidden +
				", mCenterValue=" + mCenterValue +
				", mOffsetValueY=" + mOffsetValueY +
				", mRotationValue=" + mRotationValue +
				", mScale=" + mScale +
				", mStep=" + mStep +
				", mIsEnd=" + mIsEnd +
				'}';
	}
}
