package android.support.v7.widget;

import android.content.Context;

/** Stand-in for the support library's GridLayoutManager: spanCount columns in the RecyclerView stand-in. */
public class GridLayoutManager extends LinearLayoutManager {
    private final int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        super(context);
        this.spanCount = spanCount;
    }

    @Override
    int columns() {
        return spanCount;
    }
}
