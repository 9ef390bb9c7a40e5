package android.support.v7.widget;

import android.content.Context;
import android.view.View;

/** Stand-in for the support library's LinearLayoutManager: one column in the RecyclerView stand-in. */
public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    /** Brings the item to the top of the list on the next layout. */
    public void scrollToPosition(int position) {
        view.setSelection(position);
    }

    /** The adapter position of the first item shown whole, or NO_POSITION. */
    public int findFirstCompletelyVisibleItemPosition() {
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            if (child.getTop() >= view.getPaddingTop() && child.getBottom() <= view.getHeight() - view.getPaddingBottom())
                return view.getFirstVisiblePosition() + i;
        }
        return RecyclerView.NO_POSITION;
    }
}
