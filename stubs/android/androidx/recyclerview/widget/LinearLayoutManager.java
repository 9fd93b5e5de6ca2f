// Stand-in for androidx LinearLayoutManager: a marker layout manager (RecyclerView always lays out vertically).
package androidx.recyclerview.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }
}
