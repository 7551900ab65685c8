/*
 * Shows magazine templates as list rows, each with a cover image and a title. Recycled row views
 * are reused through a holder stored in each view's tag. Each entry is cast to Magazine for its
 * name and image URL, and the cover is loaded only when an ImageHelper was supplied.
 */
package com.galnovio.wonderfie.source.mag;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovio.wonderfie.util.ImageHelper;
import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfiesource.R;

import java.util.List;

/**
 * 杂志列表的adapter
 */
public final class MagazineAdapter2 extends BaseAdapter {

    private Context context;
    private List<TemplateObject> magazines;

    /**
     * May be null, in which case getView never sets the cover, so a recycled row keeps whatever
     * image it showed before.
     */
    private ImageHelper imageLoader;

    public MagazineAdapter2(Context context, List<TemplateObject> magazines, ImageHelper imageLoader) {
        this.context = context;
        this.imageLoader = imageLoader;
        this.magazines = magazines;
    }

    public final int getCount() {
        return magazines != null ? magazines.size() : 0;
    }

    public final Object getItem(int position) {
        return magazines != null ? magazines.get(position) : null;
    }

    public final long getItemId(int position) {
        // Every row reports id 0, so ids cannot be used to tell rows apart.
        return 0;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {

        MagazineViewHolder holder = null;
        // A new row inflates the layout once and caches its cover and title views in the holder; a
        // recycled row takes them back from its tag instead of looking them up again.
        if (convertView == null) {

            convertView = LayoutInflater.from(context).inflate(R.layout.mag_item, null);
            holder = new MagazineViewHolder();
            convertView.setTag(holder);

            holder.cover = (ImageView) convertView.findViewById(R.id.iv_cover);
            holder.title = (TextView) convertView.findViewById(R.id.tv_title);

        } else {
            holder = (MagazineViewHolder) convertView.getTag();
        }

        // Entries must be Magazine instances even though the list is typed as TemplateObject.
        Magazine mag = (Magazine) magazines.get(position);

        // 标题
        holder.title.setText(mag.getName());

        if (imageLoader != null)
            // 封面图
            imageLoader.display(mag.getImg(), holder.cover);

        return convertView;
    }

    final class MagazineViewHolder {
        ImageView cover; // 封面
        TextView title; // 标题
    }

}
