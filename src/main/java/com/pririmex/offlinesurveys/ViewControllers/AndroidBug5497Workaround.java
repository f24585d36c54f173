/*
 * On every global layout the child's height is set to the window's visible height, but only when
 * that height has changed. The stored previous height stops a loop, because the layout this
 * requests fires the listener again.
 */
package com.pririmex.offlinesurveys.ViewControllers;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * Keeps the content above the soft keyboard where adjustResize does not work (full-screen
 * windows, Android issue 5497): on each layout the content's child is resized to the visible
 * frame.
 */
public class AndroidBug5497Workaround {

    private final View child;
    /**
     * Starts at 0, so the first layout with a positive height always resizes the child.
     */
    private int usableHeightPrevious;

    public static void assistActivity(Activity activity) {
        new AndroidBug5497Workaround(activity);
    }

    private AndroidBug5497Workaround(Activity activity) {
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        child = content.getChildAt(0);
        child.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                resizeChild();
            }
        });
    }

    private void resizeChild() {
        Rect visible = new Rect();
        child.getWindowVisibleDisplayFrame(visible);
        // For example, a frame from top 50 to bottom 1200 gives 1150, which shrinks when the
        // keyboard covers part of the window.
        int usableHeight = visible.bottom - visible.top;
        // A height of 0 or less, as before the window has a frame, is skipped.
        if (usableHeight != usableHeightPrevious && usableHeight > 0) {
            ViewGroup.LayoutParams params = child.getLayoutParams();
            params.height = usableHeight;
            child.requestLayout();
            usableHeightPrevious = usableHeight;
        }
    }
}
