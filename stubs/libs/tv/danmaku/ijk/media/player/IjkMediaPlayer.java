// Stand-in for ijkplayer's IjkMediaPlayer (tv.danmaku.ijk.media.player), the native media player under
// GSYVideoPlayer, which no registry reached here serves and which could not run here. Written from the app's
// callers (PreviewActivity): only the option categories and the log level it names.
package tv.danmaku.ijk.media.player;

public final class IjkMediaPlayer {

    /** Options of the demuxer (transport, probing, buffering of the stream). */
    public static final int OPT_CATEGORY_FORMAT = 1;
    /** Options of the player itself. */
    public static final int OPT_CATEGORY_PLAYER = 4;

    /** Log level that prints nothing. */
    public static final int IJK_LOG_SILENT = 8;

    private IjkMediaPlayer() {
    }
}
