// Stand-in for androidx RecyclerView: a vertical LinearLayout holding one bound view per adapter position.
package androidx.recyclerview.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"rawtypes", "unchecked"})
public class RecyclerView extends LinearLayout {
    private Adapter adapter;
    private LayoutManager layoutManager;
    private int itemViewCacheSize = 2;
    private final List<ViewHolder> holders = new ArrayList<>();

    public RecyclerView(Context context) { this(context, null); }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setAdapter(Adapter<?> a) {
        if (adapter != null) adapter.views.remove(this);
        adapter = a;
        if (a != null) a.views.add(this);
        rebuild();
    }

    public Adapter<?> getAdapter() { return adapter; }

    // Stored only; items are always stacked by the vertical LinearLayout, whatever manager is set.
    public void setLayoutManager(LayoutManager lm) { layoutManager = lm; }

    public LayoutManager getLayoutManager() { return layoutManager; }

    // Stored but never read in this stub; the library uses it for its cache of offscreen views.
    public void setItemViewCacheSize(int size) { itemViewCacheSize = size; }

    public void scrollToPosition(int p) {
        if (p < 0 || p >= getChildCount()) return;
        View c = getChildAt(p);
        c.requestRectangleOnScreen(new Rect(0, 0, c.getWidth(), c.getHeight()), true);
    }

    private ViewHolder create(int p) {
        int type = adapter.getItemViewType(p);
        ViewHolder h = adapter.onCreateViewHolder(this, type);
        h.viewType = type;
        adapter.onBindViewHolder(h, p);
        return h;
    }

    private void rebuild() {
        removeAllViews();
        holders.clear();
        if (adapter == null) return;
        // One view is built and bound for every position at once, where the library creates views
        // only for visible ones.
        for (int p = 0, n = adapter.getItemCount(); p < n; p++) inserted(p);
    }

    private void inserted(int p) {
        if (p < 0 || p > holders.size() || p >= adapter.getItemCount()) return;
        ViewHolder h = create(p);
        holders.add(p, h);
        addView(h.itemView, p);
    }

    private void removed(int p) {
        if (p < 0 || p >= holders.size()) return;
        holders.remove(p);
        removeViewAt(p);
    }

    private void changed(int p) {
        if (p < 0 || p >= holders.size() || p >= adapter.getItemCount()) return;
        ViewHolder h = holders.get(p);
        if (h.viewType == adapter.getItemViewType(p)) {
            adapter.onBindViewHolder(h, p);
        } else {
            removed(p);
            inserted(p);
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        final List<RecyclerView> views = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) { return 0; }

        public final void notifyDataSetChanged() { for (RecyclerView v : new ArrayList<>(views)) v.rebuild(); }

        public final void notifyItemInserted(int p) { for (RecyclerView v : new ArrayList<>(views)) v.inserted(p); }

        public final void notifyItemRemoved(int p) { for (RecyclerView v : new ArrayList<>(views)) v.removed(p); }

        public final void notifyItemChanged(int p) { for (RecyclerView v : new ArrayList<>(views)) v.changed(p); }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int viewType;

        public ViewHolder(View itemView) {
            if (itemView == null) throw new IllegalArgumentException("itemView may not be null");
            this.itemView = itemView;
        }
    }

    public abstract static class LayoutManager {
    }
}
