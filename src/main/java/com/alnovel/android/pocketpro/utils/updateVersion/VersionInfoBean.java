package com.alnovel.android.pocketpro.utils.updateVersion;

import java.util.ArrayList;

/**
 * The camera firmware's release info, as read from the update server's releaseversion.cfg
 * (JSON: version, content).
 */
public class VersionInfoBean {
    // 版本号, eg: 1.2.0
    private String version;
    // 更新内容
    private ArrayList<String> content;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public ArrayList<String> getContent() {
        return content;
    }

    public void setContent(ArrayList<String> content) {
        this.content = content;
    }
}
