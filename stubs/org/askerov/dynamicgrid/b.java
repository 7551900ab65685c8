package org.askerov.dynamicgrid;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the base adapter of a fork of DynamicGrid (org.askerov.dynamicgrid), which is not
 * served on Maven Central. It holds its own copy of the items, in the order the grid shows them;
 * the grid reorders them when a cell is dragged onto another. Each change tells the grid.
 */
public abstract class b extends BaseAdapter {
    private final List<Object> items = new ArrayList<Object>();
    private final Context context;

    public b(Context context, List<?> items) {
        this.context = context;
        if (items != null) this.items.addAll(items);
    }

    public Context getContext() {
        return context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public List<Object> getItems() {
        return items;
    }

    public void setImages(List<?> list) {
        items.clear();
        if (list != null) items.addAll(list);
        notifyDataSetChanged();
    }

    public void addImage(Object item) {
        items.add(item);
        notifyDataSetChanged();
    }

    public void removeItem(Object item) {
        items.remove(item);
        notifyDataSetChanged();
    }

    /** Moves the item at from to to, shifting the ones between. */
    void reorder(int from, int to) {
        items.add(to, items.remove(from));
        notifyDataSetChanged();
    }
}
