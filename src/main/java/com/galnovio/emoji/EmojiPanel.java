package com.galnovio.emoji;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

/** The emoji keyboard: a grid of every emoji image and a delete key, put into a given frame. */
public final class EmojiPanel {

    public interface OnEmojiClickListener {
        void onEmojiSelected(CharSequence text);

        void onDelete();
    }

    private EmojiPanel() {
    }

    public static void setupEmojiPanel(FrameLayout container, final OnEmojiClickListener listener) {
        final Context context = container.getContext();
        final List<String> names = EmojiUtils.names();
        final int cell = (int) (36 * context.getResources().getDisplayMetrics().density);

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);

        GridView grid = new GridView(context);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth(cell);
        grid.setGravity(Gravity.CENTER);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return names.size();
            }

            @Override
            public Object getItem(int position) {
                return names.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
                view.setLayoutParams(new AbsListViewParams(cell));
                view.setPadding(cell / 6, cell / 6, cell / 6, cell / 6);
                view.setImageResource(EmojiUtils.getEmojis().get(names.get(position)));
                return view;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onEmojiSelected(EmojiUtils.toText(names.get(position)));
            }
        });
        panel.addView(grid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        ImageView delete = new ImageView(context);
        delete.setImageResource(R.drawable.emoji_del);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDelete();
            }
        });
        LinearLayout.LayoutParams deleteParams = new LinearLayout.LayoutParams(cell, cell);
        deleteParams.gravity = Gravity.END;
        panel.addView(delete, deleteParams);

        container.removeAllViews();
        container.addView(panel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    private static final class AbsListViewParams extends android.widget.AbsListView.LayoutParams {
        AbsListViewParams(int size) {
            super(size, size);
        }
    }
}
