/*
 * Lists magazines with a cover, a title and a check box, and keeps the chosen items in
 * checkedItems. Tapping a cover toggles its check box and adds the magazine to, or removes it
 * from, that list. Checked rows show the cover at full opacity and unchecked rows at half. refresh
 * selects every magazine and redraws, while clearCheckedItems drops the selection entirely.
 */
package com.galnovio.wonderfie.source.mag;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovio.wonderfie.util.ImageHelper;
import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfiesource.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 带复选框的杂志Adapter
 */
public final class SelectableMagazineAdapter extends BaseAdapter {

    private Context context;
    private List<TemplateObject> magazines;
    /**
     * Null until refresh or the first cover tap, and null again after clearCheckedItems, so every
     * reader must handle null.
     */
    private List<TemplateObject> checkedItems;

    private ImageHelper imageLoader;

    public SelectableMagazineAdapter(Context context, List<TemplateObject> magazines) {
        this.context = context;

        this.magazines = magazines;

        ColorDrawable drawable = new ColorDrawable(Color.GRAY);
        // The cover placeholder is a plain gray drawable, and this adapter always builds its own
        // ImageHelper, unlike the other magazine adapters.
        this.imageLoader = new ImageHelper(drawable);
    }

    /**
     * 获得选中的项
     */
    public final List<TemplateObject> getCheckedItems() {
        // Returns the live list, not a copy, and may return null when nothing has been selected
        // yet.
        return checkedItems;
    }

    /**
     * 清除缓存的已选中项
     */
    public final void clearCheckedItems() {
        if (checkedItems != null) {
            // The list is emptied before the field is dropped, so a caller that still holds it
            // from getCheckedItems also sees it empty.
            checkedItems.clear();
            checkedItems = null;
        }
    }

    /**
     * 重设checkedItems为全选新状态，并更新Adapter
     */
    public final void refresh() {
        // The existing list is reused when present, so a reference from getCheckedItems keeps
        // tracking the selection.
        if (checkedItems == null)
            checkedItems = new ArrayList<TemplateObject>();
        else
            checkedItems.clear();
        // Selects every magazine; magazines must be non-null here, unlike in getCount.
        checkedItems.addAll(magazines);
        this.notifyDataSetChanged();
    }

    public final int getCount() {
        return magazines != null ? magazines.size() : 0;
    }

    public final Object getItem(int position) {
        return magazines != null ? magazines.get(position) : null;
    }

    public final long getItemId(int position) {
        return 0;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {

        SelectableViewHolder holder = null;
        if (convertView == null) {

            convertView = LayoutInflater.from(context).inflate(R.layout.mag_select_item, null);
            holder = new SelectableViewHolder();
            convertView.setTag(holder);

            holder.cover = (ImageView) convertView.findViewById(R.id.iv_cover);
            holder.title = (TextView) convertView.findViewById(R.id.tv_title);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.cb_check);

        } else {
            holder = (SelectableViewHolder) convertView.getTag();
        }

        // 当前项的信息
        final Magazine magazine = (Magazine) magazines.get(position);
        // 标题
        holder.title.setText(magazine.getName());
        // 封面图
        imageLoader.display(magazine.getImg(), holder.cover);
        // 是否已选中
        // 若为真，使用1.0f透明度，表示选中
        if (checkedItems != null && checkedItems.contains(magazine)) {
            // Membership is tested with contains, so it depends on Magazine equality; the alpha
            // values 1.0 and 0.5 must match those set by the click handler below.
            holder.checkBox.setChecked(true);
            holder.cover.setAlpha(1.0f);
        } else {
            holder.checkBox.setChecked(false);
            holder.cover.setAlpha(0.5f);
        }

        // Captured so the listener toggles this row's check box. The listener is replaced on every
        // bind, so a recycled row always refers to its current magazine.
        final CheckBox checkBox = holder.checkBox;

        holder.cover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 勾选状态
                checkBox.toggle();

                // Created on demand, so tapping works even before refresh has run.
                if (checkedItems == null)
                    checkedItems = new ArrayList<TemplateObject>();

                // The new state comes from the toggled check box, so list membership and the box
                // always change together.
                if (checkBox.isChecked()) {
                    // 添加当前条目
                    checkedItems.add(magazine);
                    v.setAlpha(1.0f);
                } else {
                    // 移除(不一定存在)
                    checkedItems.remove(magazine);
                    v.setAlpha(0.5f);
                }
            }
        });

        return convertView;
    }

    final class SelectableViewHolder {
        ImageView cover; // 封面
        TextView title; // 标题
        CheckBox checkBox; // 复选
    }

}
