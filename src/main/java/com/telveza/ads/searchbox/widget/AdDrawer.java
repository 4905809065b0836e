package com.telveza.ads.searchbox.widget;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.telveza.ads.core.model.AdParametersBuilder;

/**
 * App-wall drawer sliding in from the right edge: a tap on its slider handle opens or closes it,
 * and opening loads the app wall into its content until one load has succeeded.
 */
public class AdDrawer extends ViewGroup {
    /**
     * About 60 steps per second.
     */
    private static final int FRAME_MILLIS = 16;
    /** Time an animated toggle takes to cross the whole content width. */
    private static final float SLIDE_MILLIS = 300f;

    /** While set, taps on the handle do nothing. */
    boolean locked;
    /** Taps on the handle animate the toggle when set, and toggle at once when not. */
    boolean animateOnClick = true;
    boolean expanded;
    private boolean animating;
    /** Share of the content width pushed off the right edge: 0 fully open, 1 closed. */
    private float closedFraction = 1f;
    private long frameTime;

    final SliderImageView handle;
    final DrawerContentView content;
    private final DrawerHandler handler = new DrawerHandler(this);
    AppWallLoadTask loadTask;

    public AdDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        handle = new SliderImageView(context);
        handle.setOnClickListener(new DrawerClickListener(this));
        content = new DrawerContentView(context, true);
        // Identifiers come from the manifest meta-data, as for the other ad views.
        content.parameters = AdParametersBuilder.fromContext(context).build();
        addView(handle);
        addView(content);
    }

    /**
     * Advances a running animation by the time passed since the last step and schedules the next
     * step until the drawer is fully open or closed.
     */
    static void doAnimation(AdDrawer drawer) {
        if (!drawer.animating) {
            return;
        }
        final long now = SystemClock.uptimeMillis();
        // Each step moves by measured elapsed time, not by a fixed amount. Example: 16 ms gives
        // 16/300 ≈ 0.053, so a full slide takes about 19 frames, and late frames jump further.
        final float step = (now - drawer.frameTime) / SLIDE_MILLIS;
        drawer.frameTime = now;
        // Clamping holds closedFraction within 0 to 1 and lands exactly on the end value.
        drawer.closedFraction = drawer.expanded ? Math.max(0f, drawer.closedFraction - step)
                : Math.min(1f, drawer.closedFraction + step);
        // Exact float comparison works because the clamp sets exactly 0 or 1.
        if (drawer.closedFraction == (drawer.expanded ? 0f : 1f)) {
            drawer.animating = false;
        } else {
            // Message 1000 is the one animateToggle cancels and posts, so there is a single chain
            // of steps.
            drawer.handler.sendEmptyMessageAtTime(1000, now + FRAME_MILLIS);
        }
        drawer.requestLayout();
    }

    /**
     * Opens a closed drawer or closes an open one at once.
     */
    public void toggle() {
        switchState();
        // doAnimation returns at once while animating is false, so any pending step does nothing.
        animating = false;
        closedFraction = expanded ? 0f : 1f;
        requestLayout();
    }

    /**
     * Opens a closed drawer or closes an open one by sliding it.
     */
    public void animateToggle() {
        switchState();
        animating = true;
        frameTime = SystemClock.uptimeMillis();
        // Removes a pending step, so toggling mid-slide reverses from the current position without
        // starting a second chain.
        handler.removeMessages(1000);
        handler.sendEmptyMessageAtTime(1000, frameTime + FRAME_MILLIS);
    }

    private void switchState() {
        expanded = !expanded;
        // The task is cleared only on failure, so after one successful load later openings do not
        // reload.
        if (expanded && loadTask == null) {
            loadTask = new AppWallLoadTask(this);
            loadTask.start();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        measureChild(handle, widthMeasureSpec, heightMeasureSpec);
        // The content is measured exactly at the width left beside the handle.
        content.measure(MeasureSpec.makeMeasureSpec(width - handle.getMeasuredWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The handle rides on the content's left edge, so a closed drawer shows only the handle.
        int left = Math.round(content.getMeasuredWidth() * closedFraction);
        // The handle is centered vertically in the drawer.
        final int top = (b - t - handle.getMeasuredHeight()) / 2;
        handle.layout(left, top, left + handle.getMeasuredWidth(), top + handle.getMeasuredHeight());
        left += handle.getMeasuredWidth();
        content.layout(left, 0, left + content.getMeasuredWidth(), content.getMeasuredHeight());
    }
}
