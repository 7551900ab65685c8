package com.tonicartos.widget.stickygridheaders;

import android.view.View;
import android.widget.ListAdapter;

/**
 * Stand-in for the sectioned adapter of StickyGridHeaders (com.tonicartos:stickygridheaders,
 * StickyGridHeadersBaseAdapter), under the short names the app calls: a(header, convertView) is the
 * header view of a section, b(header) the number of items in it, f() the number of sections. The
 * items themselves come from the ListAdapter side (getView by item index), in section order.
 */
public interface a extends ListAdapter {

    View a(int header, View convertView);

    int b(int header);

    int f();
}
