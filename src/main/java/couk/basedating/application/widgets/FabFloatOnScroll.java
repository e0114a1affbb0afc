/*
 * Coordinator behavior that slides a floating action button off the bottom edge while the user
 * scrolls forward through nested content, and brings it back when scrolling reverses.
 */
package couk.basedating.application.widgets;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class FabFloatOnScroll extends FloatingActionButton.Behavior {

    /**
     * CoordinatorLayout calls this two-argument constructor when the behavior is named in a layout
     * attribute. The arguments are unused.
     */
    public FabFloatOnScroll(Context context, AttributeSet attrs) {
        super();
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, final FloatingActionButton child, View directTargetChild, View target, int nestedScrollAxes) {
        // Only a purely vertical nested scroll is tracked. Returning false for other axes means
        // onNestedScroll is not delivered for that gesture.
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL;
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, final FloatingActionButton child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        if (dyConsumed > 0) {

            try {
                CoordinatorLayout.LayoutParams p = (CoordinatorLayout.LayoutParams) child.getLayoutParams();
                int fab_bottomMargin = p.bottomMargin;
                // Moves the button down by its height plus its bottom margin so it clears the edge
                // completely, e.g. 56 px tall with a 16 px margin moves 72 px. If the layout
                // params are not CoordinatorLayout ones, the cast throws and this scroll step is
                // ignored.
                child.animate().translationY(child.getHeight() + fab_bottomMargin).setInterpolator(new LinearInterpolator()).start();
            }
            catch (Exception e) {
                return;
            }

        } else if (dyConsumed < 0) {
            // Any backward scroll restores the original position. Zero vertical movement leaves
            // the button where it is.
            child.animate().translationY(0).setInterpolator(new LinearInterpolator()).start();
        }
    }
}
