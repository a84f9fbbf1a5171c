// Stand-in for MagicIndicator's FragmentContainerHelper (net.lucode.hackware.magicindicator), from a library no
// registry reached here serves. Written from the app's callers (DeviceAlbumActivity, LocalAlbumFragment): told
// the selected page, it selects it in the indicator and moves the indicator there over the set duration, with
// the set interpolator, as if the pages had been scrolled.
package net.lucode.hackware.magicindicator;

import android.animation.ValueAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

public class FragmentContainerHelper {

    private final MagicIndicator magicIndicator;
    private int selectedIndex;
    private float position;
    private int duration = 150;
    private Interpolator interpolator = new AccelerateDecelerateInterpolator();
    private ValueAnimator animator;

    public FragmentContainerHelper(MagicIndicator magicIndicator) {
        this.magicIndicator = magicIndicator;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator == null ? new AccelerateDecelerateInterpolator() : interpolator;
    }

    public void handlePageSelected(int selectedIndex) {
        if (this.selectedIndex == selectedIndex) return;
        this.selectedIndex = selectedIndex;
        magicIndicator.onPageSelected(selectedIndex);
        // A move still running is stopped where it is, and the new one starts from there.
        if (animator != null) animator.cancel();
        animator = ValueAnimator.ofFloat(position, selectedIndex);
        animator.setDuration(duration);
        animator.setInterpolator(interpolator);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                position = (Float) animation.getAnimatedValue();
                int page = (int) Math.floor(position);
                magicIndicator.onPageScrolled(page, position - page, 0);
            }
        });
        animator.start();
    }
}
