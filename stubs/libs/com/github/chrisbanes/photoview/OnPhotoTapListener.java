// Stand-in for PhotoView's OnPhotoTapListener (com.github.chrisbanes.photoview), a library no registry reached
// here serves. Written from the app's callers (PreviewPhotoDelegate, PreviewAdappter).
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

/**
 * Told when a tap lands on the shown photo. x and y are the tap's place within the photo, 0 to 1 from its left
 * and top edges.
 */
public interface OnPhotoTapListener {
    void onPhotoTap(ImageView view, float x, float y);
}
