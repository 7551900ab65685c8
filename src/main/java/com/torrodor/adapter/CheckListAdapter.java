/*
 * Supplies a list widget with drop-down options, each row a text label that gets a check drawable
 * on its right when the option's id equals the selected id. A row is also disabled when its option
 * is. The options are copied when the adapter is built, while setSelected can change the selection
 * later; rows show it once the list view redraws them.
 */
package com.torrodor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torrodor.overlay.DropdownOption;
import com.torrodor.ui.R;

import java.util.ArrayList;
import java.util.List;

public final class CheckListAdapter extends BaseAdapter {

    private Context context;
    private List<DropdownOption> items;
    /**
     * Holds an option id, not a row index; the option with id 1 is checked until setSelected is
     * called.
     */
    private int selected = 1;

    /**
     * Constructor.
     *
     * @param context context
     * @param items list of drop-down options
     */
    public CheckListAdapter(Context context, List<DropdownOption> items) {
        this.context = context;
        // Shallow copy: adding or removing options in the caller's list afterwards does not change
        // the rows.
        this.items = new ArrayList<DropdownOption>(items);
    }

    public final void setSelected(int selected) {
        this.selected = selected;
    }

    @Override
    public final int getCount() {
        return this.items.size();
    }

    @Override
    public final Object getItem(int index) {
        return this.items.get(index);
    }

    @Override
    public final long getItemId(int index) {
        return index;
    }

    @Override
    public final View getView(int index, View view, ViewGroup parent) {
        DropdownOption item = (DropdownOption) getItem(index);
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(this.context);
            view = inflater.inflate(R.layout.check_list_item, parent, false);
            TextView text = (TextView) view.findViewById(R.id.check_list_text);
            // The label view is kept as the tag so a recycled row skips the findViewById lookup.
            view.setTag(text);
        }

        TextView text = (TextView) view.getTag();
        text.setText(item.getLabel());

        if (this.selected == item.getId()) {
            text.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    this.context.getResources().getDrawable(R.drawable.allproj_check1), null);
        } else {
            text.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
        view.setEnabled(item.isEnabled());
        return view;
    }
}
