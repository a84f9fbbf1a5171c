/*
 * Holds the data for one mode shown in the header view: a mode id, three image resource ids (for
 * the chosen state, the normal view and the large menu image) and a text description. Callers pass
 * all five values to the constructor. Each value has a getter and a setter, so an item can be
 * changed after it is built.
 */
package com.alnovel.android.pocketpro.bean;

/**
 * 头部界面显示
 * */
public class HeadItem {
    /**
     * 是否选定模式Id
     * */
    private int chooseId;
    /**
     * 是与否的图片
     * */
    private int chooseDrawable;
    /**
     * 界面显示图片
     * */
    private int drawable;

    /**
     * 菜单显示的大图片
     * */
    private int bigDrawable;
    /**
     * 界面显示图片描述
     * */
    private String drawableMsg;

    public String getDrawableMsg() {
        return drawableMsg;
    }

    public void setDrawableMsg(String drawableMsg) {
        this.drawableMsg = drawableMsg;
    }

    /**
     * Arguments are stored in order as chooseId, chooseDrawable, drawable, bigDrawable and
     * drawableMsg; the ints are kept as given, with no check that they name real resources, and
     * drawableMsg may be null.
     */
    public HeadItem(int chooseId, int chooseDrawable,int drawable,int bigDrawable,String drawableMsg) {
        this.chooseId = chooseId;
        this.chooseDrawable = chooseDrawable;
        this.drawable = drawable;
        this.bigDrawable = bigDrawable;
        this.drawableMsg = drawableMsg;
    }

    public int getBigDrawable() {
        return bigDrawable;
    }

    public void setBigDrawable(int bigDrawable) {
        this.bigDrawable = bigDrawable;
    }

    public int getChooseId() {
        return chooseId;
    }

    public void setChooseId(int chooseId) {
        this.chooseId = chooseId;
    }

    public int getChooseDrawable() {
        return chooseDrawable;
    }

    public void setChooseDrawable(int chooseDrawable) {
        this.chooseDrawable = chooseDrawable;
    }

    public int getDrawable() {
        return drawable;
    }

    public void setDrawable(int drawable) {
        this.drawable = drawable;
    }
}
