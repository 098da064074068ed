/*
 * Builds one list item per device of dataManager and marks the current one by id. A tap stores the
 * tapped device's id as current and finishes the screen, which returns to the screen that opened
 * it.
 */
package com.garretix.cphone.desktop;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.garretix.cphone.base.BaseActivity;
import com.garretix.cphone.core.model.DeviceInfo;
import com.garretix.cphonepro.R;

import java.util.ArrayList;
import java.util.List;

/** The user's cloud devices; a tap makes one current and returns to the desktop, which shows it. */
public class SwitchDeviceActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        initOnCreate = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switch_device);
        List<SwitchDeviceAdapter.DeviceItem> items = new ArrayList<>();
        for (DeviceInfo device : dataManager.getDevices()) {
            SwitchDeviceAdapter.DeviceItem item = new SwitchDeviceAdapter.DeviceItem();
            item.type = 1;
            item.device = device;
            // A device is marked when its id equals the current device's id. The current device is
            // read again for each item.
            item.selected = device.getDeviceId().equals(dataManager.getCurrentDevice().getDeviceId());
            items.add(item);
        }
        SwitchDeviceAdapter adapter = new SwitchDeviceAdapter(items);
        adapter.setListener(new SwitchDeviceAdapter.OnDeviceClickListener() {
            @Override
            public void onSelectAllClick() {
            }

            @Override
            public void onItemClick(@NonNull String deviceName, @NonNull SwitchDeviceAdapter.DeviceItem item) {
                // Only the id is stored; deviceName is not used.
                dataManager.setCurrentDeviceId(item.device.getDeviceId());
                // Nothing is reloaded here; the screen underneath reads the new current device
                // when it resumes.
                finish();
            }
        });
        RecyclerView list = findViewById(R.id.rv_devices);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
    }
}
