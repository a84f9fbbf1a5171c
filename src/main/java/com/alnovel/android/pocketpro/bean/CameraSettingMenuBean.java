/*
 * Holds one entry of the camera settings menu: a title given either as a resource id or as text, a
 * content string, an on/off state and a type code. The type code is meant to be one of the four
 * TYPE_ constants.
 */
package com.alnovel.android.pocketpro.bean;

/**
 * 相机设置菜单bean类
 * */
public class CameraSettingMenuBean {
    /**
     * Type codes stored in the type field; neither the constructor nor setType checks that a value
     * is one of these four.
     */
    public static final int TYPE_SWITCH_MENU = 0;
    public static final int TYPE_TEXT_ICO_MENU = 1;
    public static final int TYPE_SINGLE_TEXT_MENU = 2;
    public static final int TYPE_SINGLE_ICO_MENU = 3;
    private int mResMenuTitle;
    private String mMenuTitle;
    private String mMenuContent;
    private boolean isOpened;
    private int type;

    /**
     * Only the title resource id and the type are set here; the text title and content stay null
     * and isOpened stays false until their setters are called.
     */
    public CameraSettingMenuBean(int mResMenuTitle, int type) {
        this.mResMenuTitle = mResMenuTitle;
        this.type = type;
    }

    public int getResMenuTitle() {
        return mResMenuTitle;
    }

    public void setResMenuTitle(int mResMenuTitle) {
        this.mResMenuTitle = mResMenuTitle;
    }

    public String getMenuTitle() {
        return mMenuTitle;
    }

    public void setMenuTitle(String mMenuTitle) {
        this.mMenuTitle = mMenuTitle;
    }

    public String getMenuContent() {
        return mMenuContent;
    }

    public void setMenuContent(String mMenuContent) {
        this.mMenuContent = mMenuContent;
    }

    public boolean isOpened() {
        return isOpened;
    }

    public void setOpened(boolean opened) {
        isOpened = opened;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
