/*
 * Holds one character of a lyric line; each read of its position counts up by one, which LyricLine
 * uses as a per-frame animation clock.
 */
package com.ralroza.lyricmusic.view.lyricFont;

public class LyricWord {
	long	mStartShowTime; 
	private String mTextChar;
	private int mFontSize;
	private int mPosX;
	private int mPosY;
	
	public void init(char c, int fontSize) {
		mTextChar = String.valueOf(c);
		mFontSize = fontSize;		
		mPosX = 0;
		mPosY = 0;
	}
	
	public String getWordStr() {
		return mTextChar;
	}
		
	public int getPosX() {
		++mPosX;
		return mPosX;
	}

	public int getPosY() {
		++mPosY;
		return mPosY;
	}
}
