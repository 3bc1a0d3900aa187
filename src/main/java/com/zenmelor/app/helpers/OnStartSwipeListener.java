package com.zenmelor.app.helpers;

import android.support.v7.widget.RecyclerView;

/**
 * Listener for manual initiation of a swipe.
 */
public interface OnStartSwipeListener {

    /**
     * Called when a view is requesting a start of a swiping event.
     *
     * @param viewHolder The ViewHolder wishing to start the swiping.
     */
    void onStartSwipe(RecyclerView.ViewHolder viewHolder);
}
