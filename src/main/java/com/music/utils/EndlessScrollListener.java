package com.music.utils;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {


    private int visibleThreshold = 10; // The minimum amount of items to have below your current scroll position before loading more.
    private int currentPage = 0; // The current offset index of data you have loaded
    private int previousTotalItemCount = 0; // The total number of items in the dataset after the last load
    private boolean loading = true; // True if we are still waiting for the last set of data to load.
    private int startingPageIndex = 0; // Sets the starting page index

    private LinearLayoutManager mLinearLayoutManager;

    public EndlessScrollListener(LinearLayoutManager linearLayoutManager) {
        mLinearLayoutManager = linearLayoutManager;
    }


    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int lastVisibleItemPosition = mLinearLayoutManager.findLastVisibleItemPosition();
        int totalItemCount = mLinearLayoutManager.getItemCount();

        // A smaller item count means the list was reset, so paging restarts from the starting page
        // index. An empty list sets the loading state again until items arrive; a list that is
        // not empty may load more at once, even if the last load before the reset found no more.
        if (totalItemCount < previousTotalItemCount) {
            this.currentPage = this.startingPageIndex;
            this.previousTotalItemCount = totalItemCount;
            this.loading = totalItemCount == 0;
        }

        // Loading ends once the item count grows past the last recorded total.
        if (loading && (totalItemCount > previousTotalItemCount)) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }


        // More is requested when the last visible position is within 10 items of the end. For
        // example, with 30 items, loading starts once position 20 is visible.
        if (!loading && (totalItemCount <= lastVisibleItemPosition + visibleThreshold)) {
            // End has been reached
            currentPage++;

            onLoadMore(currentPage, totalItemCount);

            // Loading stays set until the item count grows, so the same page is never requested
            // twice.
            loading = true;
        }

    }

    public abstract void onLoadMore(int page, int totalItemsCount);
}
