/*
 * Feeds a RecyclerView of device tiles from a caller-supplied list of DeviceItem, each drawn with
 * one shared layout as an icon loaded through Picasso plus a name. Binding has two modes. In
 * multi-choice mode, position 0 becomes a select-all or deselect-all toggle and every other row
 * shows a checked or unchecked mark from its selected flag. Otherwise the item's type picks the
 * tile: add-device, a device with its config icon, a renewal tile, or an inert tile. Clicks go to
 * the single OnDeviceClickListener, and the mode setters do not notify the adapter, so the caller
 * must refresh the list after changing them.
 */
package com.garretix.cphone.desktop;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garretix.cphone.core.model.ConfigItem;
import com.garretix.cphone.core.model.ConfigList;
import com.garretix.cphone.core.model.DeviceInfo;
import com.garretix.cphone.base.ThisApplication;
import com.garretix.cphonepro.R;
import com.garretix.cphone.widget.ImageTransform;
import com.squareup.picasso.Picasso;

import java.util.List;

class SwitchDeviceAdapter extends RecyclerView.Adapter{

    /**
     * One row: type is returned as the view type (0 to 3 get a holder), device supplies the name
     * and configs, and selected drives the check mark in multi-choice mode.
     */
    public static class DeviceItem {
        int type;
        DeviceInfo device;
        boolean selected;
    }

    /**
     * Held by reference; getItems hands the same list back, so callers edit it in place and then
     * notify the adapter.
     */
    private List<DeviceItem> items;

    private OnDeviceClickListener listener;

    /**
     * When true, binding ignores item types and position 0 is treated as the select-all row.
     */
    private boolean multiChoiceMode;

    SwitchDeviceAdapter(List<DeviceItem> items) {
        this.items = items;
    }

    List<DeviceItem> getItems() {
        return items;
    }

    void setListener(OnDeviceClickListener listener) {
        this.listener = listener;
    }

    public void setMultiChoiceMode(boolean multiChoiceMode) {
        this.multiChoiceMode = multiChoiceMode;
    }

    public void setSelectAll(boolean selectAll) {
        this.selectAll = selectAll;
    }

    public boolean isMultiChoiceMode() {
        return multiChoiceMode;
    }

    public boolean isSelectAll() {
        return selectAll;
    }

    /**
     * Only changes the label and icon of the select-all row; it does not touch any item's selected
     * flag.
     */
    private boolean selectAll = false;

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {//初始化view
        DeviceViewHolder holder = null;
        switch (viewType) {
            case 0:
            case 1:
            case 2:
            case 3:
                holder = new DeviceViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.adapter_item_switch_device, parent, false));
                break;

        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final DeviceItem item = items.get(position);
        if (holder instanceof DeviceViewHolder) {
            final DeviceViewHolder viewHolder = (DeviceViewHolder) holder;
            // Multi-choice binding returns early, so the type-based switch below never runs. The
            // item stored at position 0 is not drawn in this mode because its slot holds the
            // toggle.
            if (multiChoiceMode) {
                if (position == 0) {
                    // selectAll true shows the cancel icon and "全不选", false shows "全选"; the click
                    // only reports onSelectAllClick, and the listener decides what to flip.
                    if (selectAll) {
                        Picasso.with(ThisApplication.getInstance().getApplicationContext()).load(R.drawable.cancel_select_all)
                                .transform(new ImageTransform()).into(viewHolder.icon);
                        viewHolder.name.setText("全不选");
                    } else {
                        Picasso.with(ThisApplication.getInstance().getApplicationContext()).load(R.drawable.select_all_icon)
                                .transform(new ImageTransform()).into(viewHolder.icon);
                        viewHolder.name.setText("全选");
                    }
                    viewHolder.icon.setBackgroundResource(R.drawable.shape_btn_bg_switch_device_multiple_choice_select_all);
                    viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (listener != null) {
                                listener.onSelectAllClick();
                            }
                        }
                    });
                    return;
                }

                // Each branch sets icon, background and name together because holders are
                // recycled; the unselected branch clears the background with resource 0.
                if (items.get(position).selected) {
                    Picasso.with(ThisApplication.getInstance().getApplicationContext()).load(R.drawable.choice)
                            .transform(new ImageTransform()).into(viewHolder.icon);
                    viewHolder.icon.setBackgroundResource(R.drawable.shape_btn_bg_switch_device_item);
                    viewHolder.name.setText(item.device.getName());
                } else {
                    Picasso.with(ThisApplication.getInstance().getApplicationContext()).load(R.drawable.not_choice)
                            .transform(new ImageTransform()).into(viewHolder.icon);
                    viewHolder.icon.setBackgroundResource(0);
                    viewHolder.name.setText(item.device.getName());
                }
                // The listener receives the name read back from the bound TextView, which is the
                // device name set above, plus the item itself.
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onItemClick(((TextView) view.findViewById(R.id.tv_device_name)).getText().toString(),item);
                        }
                    }
                });
                return;
            }

            // The view type here equals item.type, so these cases match the types
            // onCreateViewHolder accepts.
            switch (getItemViewType(position)) {
                case 0:
                    Picasso.with(ThisApplication.getInstance().getApplicationContext()).load(R.drawable.device_build)
                            .transform(new ImageTransform()).into(viewHolder.icon);
                    viewHolder.icon.setBackgroundResource(R.drawable.shape_btn_bg_switch_device_item);
                    viewHolder.name.setText("新增设备");
                    // The add-device tile reports through onSelectAllClick, the same callback as
                    // the select-all row, so a listener tells them apart by checking
                    // isMultiChoiceMode().
                    viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (listener != null) {
                                listener.onSelectAllClick();
                            }
                        }
                    });
                    break;
                case 1:
                    // With configs [A unavailable, B available, C available], the loop keeps
                    // overwriting and ends on C. If all are unavailable it takes A. An empty list
                    // leaves configItem null, so the idle icon below is used. The list is
                    // dereferenced directly, so getConfigs() must not return null.
                    boolean foundConfig = false;
                    List<DeviceItem> deviceItem = getItems();
                    DeviceInfo deviceInfo = deviceItem.get(position).device;
                    ConfigList configList = deviceInfo.getConfigs();
                    ConfigItem configItem = null;
                    if (!configList.isEmpty()) {
                        // 取最后一个可用的配置，没有则取第一个
                        for (ConfigItem ci : configList) {
                            if (ci.isAvailable()) {
                                foundConfig = true;
                                configItem = ci;
                            }
                        }

                        if (!foundConfig) {
                            configItem = configList.get(0);
                        }
                    }

                    if (configItem == null) {
                        Picasso.with(ThisApplication.getInstance().getApplicationContext()).load(R.drawable.device_idle)
                                .transform(new ImageTransform()).into(viewHolder.icon);
                        viewHolder.icon.setBackgroundResource(R.drawable.shape_btn_bg_switch_device_item);
                    } else {
                        String iconUrl = configItem.getIconUrl();
                        if (!TextUtils.isEmpty(iconUrl)) {
                            Picasso.with(ThisApplication.getInstance().getApplicationContext()).load(iconUrl)
                                    .transform(new ImageTransform()).into(viewHolder.icon);
                        } else {
                            // No icon: drop a recycled row's image and its pending load.
                            Picasso.with(ThisApplication.getInstance().getApplicationContext()).cancelRequest(viewHolder.icon);
                            viewHolder.icon.setImageDrawable(null);
                        }
                        // A config icon is shown without the tile background.
                        viewHolder.icon.setBackgroundResource(0);
                    }
                    viewHolder.name.setText(item.device.getName());
                    viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (listener != null) {
                                listener.onItemClick(((TextView) view.findViewById(R.id.tv_device_name)).getText().toString(),item);
                            }
                        }
                    });

                    break;
                case 2:
                    Picasso.with(ThisApplication.getInstance().getApplicationContext()).load(R.drawable.device_renewals)
                            .transform(new ImageTransform()).into(viewHolder.icon);
                    viewHolder.icon.setBackgroundResource(R.drawable.shape_btn_bg_switch_device_item);
                    viewHolder.name.setText(item.device.getName());
                    viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (listener != null) {
                                listener.onItemClick(((TextView) view.findViewById(R.id.tv_device_name)).getText().toString(), item);
                            }
                        }
                    });
                    break;
                case 3:
                    Picasso.with(ThisApplication.getInstance().getApplicationContext()).load(R.drawable.device_choose)
                            .transform(new ImageTransform()).into(viewHolder.icon);
                    viewHolder.name.setText(item.device.getName());
                    viewHolder.icon.setBackgroundResource(R.drawable.shape_btn_bg_switch_device_item);
                    // A null listener makes this tile non-clickable and drops any listener left
                    // from a recycled row.
                    viewHolder.itemView.setOnClickListener(null);
                    break;

            }
        }
    }

    /**
     * Looks up the icon and name views once per inflated row so binding does not search the view
     * hierarchy again.
     */
    private class DeviceViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView name;

        DeviceViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.iv_device_icon);
            name = itemView.findViewById(R.id.tv_device_name);
        }
    }

    /**
     * onSelectAllClick fires for the select-all row and the add-device tile. onItemClick fires for
     * device rows, though not for type 3 outside multi-choice mode.
     */
    interface OnDeviceClickListener {
        void onSelectAllClick();

        void onItemClick(@NonNull String deviceName,@NonNull DeviceItem item);
    }
}
