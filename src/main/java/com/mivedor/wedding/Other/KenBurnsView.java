/*
 * Shows a slideshow by stacking two full-size ImageViews and trading them. setResourceIds puts the
 * first picture in the front view and posts swapRunnable, which calls swapImage every swapMs and
 * reposts itself. Each swap loads the next picture into the hidden view, fades it in over the old
 * one and starts its zoom-and-drift animation. shownIndex and frontView are shared state, touched
 * only on the main thread, between setResourceIds, swapImage and animateZoom. onDetachedFromWindow
 * stops the cycle.
 */
package com.mivedor.wedding.Other;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen background that shows the given drawables one after another. Each picture zooms and
 * drifts slowly, and every swapMs the next one cross-fades in over fadeInOutMs.
 */
public class KenBurnsView extends FrameLayout {

    /**
     * The two layers that alternate; frontView is the index (0 or 1) of the one currently on top.
     */
    private final ImageView[] imageViews = new ImageView[2];
    private final Handler handler = new Handler(Looper.getMainLooper());
    private List<Integer> resourceIds = new ArrayList<>();
    /**
     * shownIndex is the position in resourceIds of the picture now showing; its parity also sets
     * the drift direction in animateZoom.
     */
    private int swapMs = 10000, fadeInOutMs = 1500, shownIndex = 0, frontView = 0;

    /**
     * Reposts itself after each swap, so one post from setResourceIds keeps the cycle running
     * until removeCallbacks is called. Each repost reads swapMs anew.
     */
    private final Runnable swapRunnable = new Runnable() {
        @Override
        public void run() {
            swapImage();
            handler.postDelayed(this, swapMs);
        }
    };

    public KenBurnsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 0; i < imageViews.length; i++) {
            imageViews[i] = new ImageView(context);
            addView(imageViews[i], new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        // Only the first layer is visible at start; the second stays transparent until the first
        // swap fades it in.
        imageViews[1].setAlpha(0f);
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        for (ImageView imageView : imageViews) {
            imageView.setScaleType(scaleType);
        }
    }

    public void setSwapMs(int swapMs) {
        this.swapMs = swapMs;
    }

    public void setFadeInOutMs(int fadeInOutMs) {
        this.fadeInOutMs = fadeInOutMs;
    }

    public void setResourceIds(List<Integer> resourceIds) {
        // Copying the list means later changes to the caller's list do not alter the running
        // slideshow.
        this.resourceIds = new ArrayList<>(resourceIds);
        // Any pending swap is cancelled before the empty check, so an empty list stops the cycle;
        // the views keep the picture they already show.
        handler.removeCallbacks(swapRunnable);
        if (this.resourceIds.isEmpty()) {
            return;
        }
        // Restarts at the first picture in whichever layer is currently in front; frontView is not
        // reset.
        shownIndex = 0;
        imageViews[frontView].setImageResource(this.resourceIds.get(0));
        animateZoom(imageViews[frontView]);
        // Posted even for a single picture; swapImage then returns early each time, but the
        // runnable keeps reposting.
        handler.postDelayed(swapRunnable, swapMs);
    }

    private void swapImage() {
        if (resourceIds.size() < 2) {
            return;
        }
        // Wraps around: with 3 pictures, shownIndex goes 0, 1, 2, 0.
        shownIndex = (shownIndex + 1) % resourceIds.size();
        ImageView outgoing = imageViews[frontView];
        // Toggles 0 to 1 and 1 to 0, so the hidden layer becomes the front one.
        frontView = 1 - frontView;
        ImageView incoming = imageViews[frontView];
        incoming.setImageResource(resourceIds.get(shownIndex));
        // bringToFront moves the incoming layer above the outgoing one in the FrameLayout, and its
        // alpha is reset to 0 so the fade starts from transparent.
        incoming.bringToFront();
        incoming.setAlpha(0f);
        incoming.animate().alpha(1f).setDuration(fadeInOutMs).start();
        outgoing.animate().alpha(0f).setDuration(fadeInOutMs).start();
        animateZoom(incoming);
    }

    /** Zooms in a little and drifts alternately left and right for the whole time it is shown. */
    private void animateZoom(ImageView imageView) {
        // Even positions drift right, odd ones left, by 4% of screen width: on a 1080-pixel-wide
        // screen that is +43.2 or -43.2 pixels.
        float drift = (shownIndex % 2 == 0 ? 1 : -1) * 0.04f * getResources().getDisplayMetrics().widthPixels;
        // Scale and translation are reset first, because a reused layer still holds the end state
        // of its last zoom.
        imageView.setScaleX(1f);
        imageView.setScaleY(1f);
        imageView.setTranslationX(0f);
        // Lasts swapMs + fadeInOutMs (11500 ms with the defaults), so the picture is still moving
        // while the next swap fades it out.
        imageView.animate().scaleX(1.15f).scaleY(1.15f).translationX(drift).setDuration(swapMs + fadeInOutMs).start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops pending swaps while the view is off screen; the handler would otherwise keep
        // posting to a detached view.
        handler.removeCallbacks(swapRunnable);
        super.onDetachedFromWindow();
    }
}
