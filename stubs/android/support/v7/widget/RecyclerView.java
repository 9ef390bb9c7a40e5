package android.support.v7.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the support library's RecyclerView, built on android.widget.GridView: the adapter is a
 * BaseAdapter whose views come from its view holders (a recycled view keeps its holder), the layout
 * manager sets the column count, item decorations pad each item view by their offsets, and each
 * row starts below the tallest cell of the row above.
 */
public class RecyclerView extends GridView {
    public static final int NO_POSITION = -1;

    final Map<View, ViewHolder> holders = new HashMap<>();
    private final List<ItemDecoration> decorations = new ArrayList<>();

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The grid's size never follows its content here, so there is nothing to note. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layout) {
        layout.view = this;
        setNumColumns(layout.columns());
    }

    @Override
    public Adapter getAdapter() {
        return (Adapter) super.getAdapter();
    }

    public void addItemDecoration(ItemDecoration decoration) {
        decorations.add(decoration);
        requestLayout();
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        alignRows();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        alignRows();
    }

    /** Moves each row below the tallest cell of the row above, as GridLayoutManager places rows. */
    private void alignRows() {
        int columns = Math.max(1, getNumColumns()), count = getChildCount();
        for (int row = columns; row < count; row += columns) {
            int above = Integer.MIN_VALUE, top = Integer.MAX_VALUE;
            for (int i = row - columns; i < row; i++) above = Math.max(above, getChildAt(i).getBottom());
            for (int i = row; i < Math.min(row + columns, count); i++) top = Math.min(top, getChildAt(i).getTop());
            for (int i = row; i < Math.min(row + columns, count); i++) getChildAt(i).offsetTopAndBottom(above + getVerticalSpacing() - top);
        }
    }

    /** Pads the item view by the sum of the decorations' offsets on top of its own padding. */
    void decorate(ViewHolder holder) {
        if (decorations.isEmpty()) return;
        View v = holder.itemView;
        if (holder.padding == null)
            holder.padding = new Rect(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom());
        Rect sum = new Rect(holder.padding), r = new Rect();
        for (ItemDecoration d : decorations) {
            r.setEmpty();
            d.getItemOffsets(r, v, this, new State());
            sum.set(sum.left + r.left, sum.top + r.top, sum.right + r.right, sum.bottom + r.bottom);
        }
        v.setPadding(sum.left, sum.top, sum.right, sum.bottom);
    }

    public abstract static class Adapter<VH extends ViewHolder> extends BaseAdapter {
        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        @Override
        public int getCount() {
            return getItemCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The library's default is NO_ID (-1); here it is the position.
            return position;
        }

        /** Creates a holder for a new view, or takes the recycled view's holder, and binds it. */
        @Override
        @SuppressWarnings("unchecked")
        public View getView(int position, View convertView, ViewGroup parent) {
            RecyclerView list = (RecyclerView) parent;
            VH holder = (VH) list.holders.get(convertView);
            if (holder == null) {
                holder = onCreateViewHolder(parent, getItemViewType(position));
                list.holders.put(holder.itemView, holder);
            }
            holder.position = position;
            onBindViewHolder(holder, position);
            list.decorate(holder);
            return holder.itemView;
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;
        Rect padding;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        /** The position this holder was last bound to. */
        public final int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class LayoutManager {
        RecyclerView view;

        int columns() {
            return 1;
        }
    }

    public abstract static class ItemDecoration {
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            outRect.set(0, 0, 0, 0);
        }
    }

    public static class State {
    }
}
