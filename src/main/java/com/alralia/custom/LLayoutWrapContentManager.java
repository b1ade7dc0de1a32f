package com.alralia.custom;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * LinearLayoutManager for a list placed inside a scrolling screen: the list takes the height of
 * its rows (wrap_content) and leaves scrolling to the screen around it.
 */
public class LLayoutWrapContentManager extends LinearLayoutManager {

    public LLayoutWrapContentManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        // Auto-measure lets the list take the height of its rows under wrap_content.
        return true;
    }

    @Override
    public boolean canScrollVertically() {
        // The list never scrolls vertically itself, so vertical drags go to the view around it.
        return false;
    }
}
