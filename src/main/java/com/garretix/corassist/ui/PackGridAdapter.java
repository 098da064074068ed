/*
 * Binds a list of AssistItem entries to grid cells that show each item's name and an icon loaded
 * by Picasso, with the same fallback drawable used as the placeholder and on load failure. A cell
 * view is inflated only when the widget has no recycled view to pass back, and the row position
 * also serves as the item id.
 */
package com.garretix.corassist.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garretix.corassist.R;
import com.garretix.corassist.model.AssistItem;
import com.garretix.corassist.util.Logger.ErrorLogger;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class PackGridAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<AssistItem> packs;
    /**
     * Reassigned on every getView call, so it holds only the layout of the cell bound most
     * recently.
     */
    public LinearLayout itemLayout;

    public PackGridAdapter(Context context, ArrayList<AssistItem> packs) {
        this.context = context;
        this.packs = packs;
    }

    @Override
    public int getCount() {
        // A null list counts as zero items, so the grid draws empty instead of throwing.
        return packs == null || packs.size() == 0 ? 0 : packs.size();
    }

    @Override
    public Object getItem(int i) {
        return packs.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            // attachToRoot is false because the grid adds the returned view itself; a recycled
            // view skips inflation and is only re-bound.
            view = LayoutInflater.from(context).inflate(R.layout.gv_yun_login_pop_item, viewGroup, false);
        }
        itemLayout = view.findViewById(R.id.lv_item_ll);
        ImageView iconView = view.findViewById(R.id.lv_item_iv);
        TextView nameView = view.findViewById(R.id.lv_item_text);
        AssistItem assist = packs.get(i);
        nameView.setText(assist.getName());

        // 异步加载图标
        String urlStr = assist.getIconUrl();
        // Exceptions thrown while the Picasso request is built are logged, and the cell still
        // shows its name without an icon.
        try {
            Picasso.with(context).load(urlStr)
                    .placeholder(R.drawable.xiaoi_icon).error(R.drawable.xiaoi_icon)
                    .into(iconView);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

}
