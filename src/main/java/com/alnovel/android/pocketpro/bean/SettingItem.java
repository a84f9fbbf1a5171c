/*
 * Holds one item of a settings list: a type code, a name, a mode code, an on/off state and an info
 * string.
 */
package com.alnovel.android.pocketpro.bean;

public class SettingItem {
    private int itemType;
    /**
     * Name and info start as empty strings rather than null, so their getters return non-null text
     * unless a setter is given null.
     */
    private String itemName = "";
    private int itemMode;
    private boolean isSwitch = false;
    private String itemInfo = "";

    public String getItemInfo() {
        return itemInfo;
    }

    public void setItemInfo(String itemInfo) {
        this.itemInfo = itemInfo;
    }

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public int getItemMode() {
        return itemMode;
    }

    public void setItemMode(int itemMode) {
        this.itemMode = itemMode;
    }

    public boolean isSwitch() {
        return isSwitch;
    }

    public void setSwitch(boolean aSwitch) {
        isSwitch = aSwitch;
    }
}
