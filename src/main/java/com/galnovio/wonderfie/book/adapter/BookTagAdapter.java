/*
 * Shows a list of BookFile tags, each as its url followed by its count, with a selected mark and
 * optional edit and delete buttons. filterType picks the behavior. With 0, the row at
 * selectedIndex is marked. With 1, tags whose position is positive get edit and delete buttons,
 * and tags with a negative position are grayed. Edit calls openBookSelectForTag on the hosting
 * activity. Delete sends the listener a Message carrying the tag and its current index.
 */
package com.galnovio.wonderfie.book.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovio.wonderfie.book.gui.BookTagActivity;
import com.galnovio.wonderfie.book.object.BookFile;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfie.view.MyImageView;
import com.galnovio.wonderfiebook.R;

import java.util.List;

/**
 * 标签列表的适配器
 */
public final class BookTagAdapter extends BaseAdapter {

    final class ViewHolder {
        TextView  name;
        ImageView selectedMark;
        MyImageView editButton;
        MyImageView deleteButton;
    }

    private LayoutInflater inflater;
    private List<BookFile> tags;
    private Context        context;
    private MessageHandler listener;
    /**
     * Any value other than 0 or 1 shows neither the mark nor the buttons, and the text is black.
     */
    private int            filterType    = 0;
    /**
     * -1 means no row is marked.
     */
    private int            selectedIndex = -1;

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public void setListener(MessageHandler listener) {
        this.listener = listener;
    }

    public void setFilterType(int frame) {
        filterType = frame;
    }

    public BookTagAdapter(Context context, List<BookFile> tags) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.tags = tags;
    }

    @Override
    public int getCount() {
        return (this.tags != null) ? this.tags.size() : 0;
    }

    @Override
    public Object getItem(int pos) {
        // Returns null only when the list is null; an index out of range still throws.
        return this.tags != null ? this.tags.get(pos) : null;
    }

    @Override
    public long getItemId(int pos) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder holder = null;
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.book_tag_item, null);
            holder = new ViewHolder();
            holder.name = (TextView) rowView.findViewById(R.id.tv_name);
            holder.selectedMark = (ImageView) rowView.findViewById(R.id.iv_selected);
            holder.editButton = (MyImageView) rowView.findViewById(R.id.iv_edit);
            holder.deleteButton = (MyImageView) rowView.findViewById(R.id.iv_delete);

            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        // The mark appears only in filterType 0, on the one row whose index equals selectedIndex.
        if (filterType == 0 && selectedIndex == position) {
            holder.selectedMark.setVisibility(View.VISIBLE);
        } else {
            holder.selectedMark.setVisibility(View.GONE);
        }
        final BookFile tag = this.tags.get(position);
        // Only tags with a positive position can be edited. A tag at position 0 or below gets no
        // buttons.
        if (filterType == 1 && tag.getPosition() > 0) {
            holder.editButton.setVisibility(View.VISIBLE);
            holder.deleteButton.setVisibility(View.VISIBLE);
            // Listeners are set again on every bind, so a reused row acts on its current tag. The
            // cast at click time requires context to be a BookTagActivity.
            holder.editButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ((BookTagActivity) context).openBookSelectForTag(tag);
                }
            });
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The row index is looked up again at click time, so if the list changed
                    // after binding, the message still carries the tag this row was bound to.
                    final int index = tags.indexOf(tag);
                    // indexOf uses equals and returns -1 once the tag is no longer in the list, in
                    // which case no message is sent.
                    if (index >= 0) {
                        if (listener != null) {
                            Message msg = new Message();
                            msg.obj = tag;
                            // arg1 gives the listener the tag's current index in the list.
                            msg.arg1 = index;
                            listener.handleMessage(msg);
                        }
                    }
                }
            });
        } else {
            holder.editButton.setVisibility(View.GONE);
            holder.deleteButton.setVisibility(View.GONE);
        }
        // Example: a tag with url "Travel" and count 3 shows "Travel(3)".
        holder.name.setText(tag.getUrl() + "(" + tag.getCount() + ")");
        // A negative position is grayed only in filterType 1. The color is set on every bind so a
        // reused row never keeps gray by mistake.
        if (tag.getPosition() < 0) {

            if (filterType == 1) {
                holder.name.setTextColor(Color.GRAY);
            } else {
                holder.name.setTextColor(Color.BLACK);
            }

        } else {

            holder.name.setTextColor(Color.BLACK);
        }

        return rowView;
    }

}
