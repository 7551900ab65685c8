/*
 * Backs a list of storage plans, showing each plan's size and its monthly or yearly price. The row
 * whose position equals selectedPosition is drawn in the selected color with its check icon
 * visible, and every other row is black with the icon hidden. Callers change the highlight by
 * calling setSelectedPosition and then refreshing the list.
 */
package com.galnovio.wonderfie.payment.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovio.wonderfie.payment.storage.StorageItem;
import com.galnovio.wonderfiepayment.R;

import java.util.List;

public final class StoragePlanAdapter extends BaseAdapter {

    private Context context;

    private LayoutInflater inflater;

    private List<StorageItem> plans;

    /**
     * -1 matches no row, because list positions start at 0, so nothing is highlighted at first.
     */
    private int selectedPosition = -1;

    final class ViewHolder {
        TextView gbText;
        ImageView checkIcon;
        TextView priceText;
    }

    public StoragePlanAdapter(Context context, List<StorageItem> plans) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.plans = plans;
    }

    public final int getSelectedPosition() {
        return selectedPosition;
    }

    public final void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    public final int getCount() {
        return this.plans != null ? this.plans.size() : 0;
    }

    @Override
    public final Object getItem(int position) {
        return this.plans != null ? this.plans.get(position) : null;
    }

    @Override
    public final long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell plans apart.
        return 0L;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row reuses the ViewHolder stored in its tag and skips the findViewById
        // lookups.
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.wf_payment_storage_item, null);
            holder = new ViewHolder();
            holder.gbText = (TextView) convertView.findViewById(R.id.wf_payment_storage_size);
            holder.priceText = (TextView) convertView.findViewById(R.id.wf_payment_storage_price);
            holder.checkIcon = (ImageView) convertView.findViewById(R.id.wf_payment_storage_check);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Both branches set the color and the icon, because a recycled row still carries the look
        // of the plan it showed before.
        if (this.selectedPosition == position) {
            int textColor = this.context.getResources().getColor(R.color.wf_payment_selected);
            holder.gbText.setTextColor(textColor);
            holder.priceText.setTextColor(textColor);
            holder.checkIcon.setVisibility(View.VISIBLE);
        } else {
            holder.gbText.setTextColor(Color.BLACK);
            holder.priceText.setTextColor(Color.BLACK);
            holder.checkIcon.setVisibility(View.INVISIBLE);
        }
        StorageItem plan = this.plans.get(position);
        if (plan != null) {
            // A size value of "50" is shown as "50GB".
            holder.gbText.setText(plan.getStorageSize() + "GB");
            String money = plan.getCurrency()+" "+plan.getPrice();
            String price = context.getString(R.string.wf_payment_space_per_month, money);
            // Only a period unit equal to "m", in any case, keeps the per-month text; for example
            // "M" gives monthly and "y" gives yearly.
            if(!"m".equalsIgnoreCase(plan.getPeriodUnit())){
            	price = context.getString(R.string.wf_payment_space_per_year, money);
            }
            holder.priceText.setText(price);
        }
        return convertView;
    }
}
