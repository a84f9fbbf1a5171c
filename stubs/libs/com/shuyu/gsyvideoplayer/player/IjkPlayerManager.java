// Stand-in for GSYVideoPlayer's IjkPlayerManager (com.shuyu.gsyvideoplayer.player), from a library no registry
// reached here serves. Written from the app's callers (PreviewActivity): it keeps the log level set for the
// ijk player (IjkMediaPlayer.IJK_LOG_*).
package com.shuyu.gsyvideoplayer.player;

public class IjkPlayerManager {

    private static int logLevel;

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static int getLogLevel() {
        return logLevel;
    }
}
