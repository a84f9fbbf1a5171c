// Stand-in for MagicIndicator's IPagerIndicator (net.lucode.hackware.magicindicator), from a library no registry
// reached here serves. Written from the app's callers: an indicator view that CommonNavigator gives the titles'
// places and the pages' scroll position.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

import android.graphics.Rect;

import java.util.List;

public interface IPagerIndicator {

    /** Where each title is, in the navigator's coordinates, in page order. */
    void onPositionDataProvide(List<Rect> titlePositions);

    /** position is the page on the left of the two shown, positionOffset how far (0 to 1) towards the next. */
    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);
}
