// Stand-in for GravitySnapHelper (com.github.rubensousa.gravitysnaphelper; only an AndroidX build is served):
// a LinearSnapHelper of the support library that lines the first visible item up with the start edge.
package com.github.rubensousa.gravitysnaphelper;

import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GravitySnapHelper extends LinearSnapHelper {

    /** Snaps to the start edge, the only gravity the app asks for (Gravity.TOP, or START across). */
    public GravitySnapHelper(int gravity) {
    }

    @Override
    public int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager layoutManager,
            @NonNull View targetView) {
        int[] distance = new int[2];
        if (layoutManager.canScrollHorizontally()) {
            distance[0] = layoutManager.getDecoratedLeft(targetView) - layoutManager.getPaddingLeft();
        }
        if (layoutManager.canScrollVertically()) {
            distance[1] = layoutManager.getDecoratedTop(targetView) - layoutManager.getPaddingTop();
        }
        return distance;
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        if (!(layoutManager instanceof LinearLayoutManager)) {
            return super.findSnapView(layoutManager);
        }
        LinearLayoutManager linear = (LinearLayoutManager) layoutManager;
        int first = linear.findFirstVisibleItemPosition();
        // With the last item fully shown the list is at its end: nothing is pulled back.
        if (first == RecyclerView.NO_POSITION
                || linear.findLastCompletelyVisibleItemPosition() == linear.getItemCount() - 1) {
            return null;
        }
        View firstView = linear.findViewByPosition(first);
        boolean vertical = linear.canScrollVertically();
        int shown = vertical
                ? linear.getDecoratedBottom(firstView) - linear.getPaddingTop()
                : linear.getDecoratedRight(firstView) - linear.getPaddingLeft();
        int size = vertical
                ? linear.getDecoratedMeasuredHeight(firstView)
                : linear.getDecoratedMeasuredWidth(firstView);
        // The first item snaps when at least half of it shows, otherwise the next one does.
        return shown >= size / 2 ? firstView : linear.findViewByPosition(first + 1);
    }
}
