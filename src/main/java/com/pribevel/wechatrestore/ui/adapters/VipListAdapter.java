/*
 * Shows product plans as rows of name, price and a checkbox, with at most one row checked.
 * selectedIndex holds the checked row. A tap checks that row, redraws all rows and hands the
 * tapped item to the listener. setList clears the choice because the old index would point into
 * the new list.
 */
package com.pribevel.wechatrestore.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribevel.wechatrestore.http.response.ProductData;
import com.pribevel.wechatrestore.ui.R;

import java.util.ArrayList;
import java.util.List;

public class VipListAdapter extends RecyclerView.Adapter<VipListAdapter.VipListItemHolder> {

    public interface OnVipSelectChangedListener {
        void onVipSelectedChanged(ProductData vipListItemData);
    }

    private List<ProductData> list = new ArrayList<>();
    /**
     * -1 means nothing is chosen; getSelectedItem treats any index outside the list as no choice.
     */
    private int selectedIndex = -1;
    private OnVipSelectChangedListener onVipSelectChangedListener;

    @Override
    public VipListItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemview = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.rv_vip_list, parent, false);
        return new VipListItemHolder(itemview);
    }

    @Override
    public void onBindViewHolder(final VipListItemHolder holder, int position) {
        ProductData data = list.get(position);
        holder.tvVipName.setText(data.getName());
        // The currency sign is put before whatever getCurrentprice returns.
        holder.tvVipPrice.setText("￥" + data.getCurrentprice());
        holder.ivVipCheckbox.setImageResource(position == selectedIndex
                ? R.drawable.ic_checked : R.drawable.ic_checkbox_unchecked);
        holder.itemView.setOnClickListener(v -> {
            // Read at click time, since the bound position may no longer match after a data
            // change.
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return;
            selectItem(pos);
            if (onVipSelectChangedListener != null) {
                onVipSelectChangedListener.onVipSelectedChanged(list.get(pos));
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public void setList(List<ProductData> list) {
        // A null list becomes an empty one; otherwise the caller's list is kept as it is, not
        // copied.
        this.list = list == null ? new ArrayList<>() : list;
        selectedIndex = -1;
        notifyDataSetChanged();
    }

    public void selectItem(int position) {
        // Every row is redrawn, so the previous checkmark clears along with the new one appearing.
        selectedIndex = position;
        notifyDataSetChanged();
    }

    public ProductData getSelectedItem() {
        if (selectedIndex < 0 || selectedIndex >= list.size()) return null;
        return list.get(selectedIndex);
    }

    public void setOnVipSelectChangedListener(OnVipSelectChangedListener onVipSelectChangedListener) {
        this.onVipSelectChangedListener = onVipSelectChangedListener;
    }

    public class VipListItemHolder extends RecyclerView.ViewHolder {

        public final TextView tvVipName;
        public final TextView tvVipPrice;
        public final ImageView ivVipCheckbox;

        public VipListItemHolder(View itemView) {
            super(itemView);
            tvVipName = itemView.findViewById(R.id.tvVipName);
            tvVipPrice = itemView.findViewById(R.id.tvVipPrice);
            ivVipCheckbox = itemView.findViewById(R.id.ivVipCheckbox);
        }
    }
}
