package robohost;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Part of the host (Robolectric): its own ViewAnimator shadow keeps the displayed child apart
 * from the real field that ViewSwitcher.getNextView and removeView read, so the spare view of a
 * ViewSwitcher came out wrong. With this shadow the real ViewAnimator code runs.
 */
@Implements(ViewAnimator.class)
public class RealViewAnimator extends ShadowViewGroup {
}
