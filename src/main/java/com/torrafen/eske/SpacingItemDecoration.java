package com.torrafen.eske;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Spaces grid items: half the spacing on each side, so neighbours are the full spacing apart.
 */
final class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int halfSpace;

    SpacingItemDecoration(Context context, float dp) {
        // Converts dp to pixels, then halves. 8dp at density 2 is 16px, so halfSpace is 8. The
        // outer edges of the grid get only the half.
        halfSpace = Math.round(dp * context.getResources().getDisplayMetrics().density / 2);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(halfSpace, halfSpace, halfSpace, halfSpace);
    }
}
