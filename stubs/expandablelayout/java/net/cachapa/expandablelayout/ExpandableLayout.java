/*
 * Stand-in for ExpandableLayout (net.cachapa.expandablelayout), which Maven Central does not
 * serve. A FrameLayout that shows its children at their full height when expanded and takes no
 * room when collapsed; with animate it slides between the two. It starts collapsed.
 */
package net.cachapa.expandablelayout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ExpandableLayout extends FrameLayout {

    private static final long DURATION_MS = 300;

    private boolean expanded;
    // 0 is collapsed, 1 expanded; the measured height is the children's height times this.
    private float expansion;
    private ValueAnimator animator;

    public ExpandableLayout(Context context) {
        super(context);
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void expand(boolean animate) {
        setExpanded(true, animate);
    }

    public void collapse(boolean animate) {
        setExpanded(false, animate);
    }

    private void setExpanded(boolean expand, boolean animate) {
        expanded = expand;
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        float target = expand ? 1f : 0f;
        if (animate) {
            animator = ValueAnimator.ofFloat(expansion, target);
            animator.setDuration(DURATION_MS);
            animator.addUpdateListener(animation -> setExpansion((float) animation.getAnimatedValue()));
            animator.start();
        } else {
            setExpansion(target);
        }
    }

    private void setExpansion(float expansion) {
        this.expansion = expansion;
        setVisibility(expansion == 0f ? GONE : VISIBLE);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), Math.round(getMeasuredHeight() * expansion));
    }
}
