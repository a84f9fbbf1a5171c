// Stand-in for MagicIndicator's IPagerTitleView (net.lucode.hackware.magicindicator), from a library no registry
// reached here serves. Written from the app's callers: a title view (a View) that CommonNavigator tells which page
// is selected and, while the indicator moves, how far the pages have gone.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

public interface IPagerTitleView {

    void onSelected(int index, int totalCount);

    void onDeselected(int index, int totalCount);

    /** This title's page is being left: 0 while it is still fully shown, 1 once it is gone. */
    void onLeave(int index, int totalCount, float leavePercent);

    /** This title's page is coming in: 0 while it is not shown yet, 1 once it is fully shown. */
    void onEnter(int index, int totalCount, float enterPercent);
}
