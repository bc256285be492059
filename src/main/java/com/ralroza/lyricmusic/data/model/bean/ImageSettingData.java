/*
 * Holds the background-image display settings as a mutable bean: a fill or tile flag, an
 * anniversary flag, the carousel duration and a carousel mode value. A new instance is set to
 * tile, no anniversary and mode 0 unless the four-argument constructor supplies other values.
 */
package com.ralroza.lyricmusic.data.model.bean;

/**
 * 背景图片设置数据
 */
public class ImageSettingData {

    /**
     * 标记背景图片填充或平铺
     * 默认平铺/false
     */
    private boolean isPhotoFill = false;

    /**
     * 标记背景图片是否需要纪念日
     * 默认不需要/false
     */
    private boolean isAnniversary = false;

    /**
     * 记录界面轮播时长
     */
    private int carouselTime;

    /**
     * 记录轮播模式
     */
    private int carouselTemp = 0;

    /**
     * The no-argument constructor sets carouselTime to 5, while the single-int constructor stores
     * whatever it is given; neither constructor checks the value's range.
     */
    public ImageSettingData() {
        carouselTime = 5;
    }

    public ImageSettingData(int carouselTime) {
        this.carouselTime = carouselTime;
    }

    public ImageSettingData(boolean isPhotoFill, boolean isAnniversary, int carouselTime, int carouselTemp) {
        this.isPhotoFill = isPhotoFill;
        this.isAnniversary = isAnniversary;
        this.carouselTime = carouselTime;
        this.carouselTemp = carouselTemp;
    }

    public boolean isPhotoFill() {
        return isPhotoFill;
    }

    public void setPhotoFill(boolean photoFill) {
        isPhotoFill = photoFill;
    }

    public boolean isAnniversary() {
        return isAnniversary;
    }

    public void setAnniversary(boolean anniversary) {
        isAnniversary = anniversary;
    }

    public int getCarouselTime() {
        return carouselTime;
    }

    public void setCarouselTime(int carouselTime) {
        this.carouselTime = carouselTime;
    }

    public int getCarouselTemp() {
        return carouselTemp;
    }

    public void setCarouselTemp(int carouselTemp) {
        this.carouselTemp = carouselTemp;
    }
}
