/*
 * Backs the search screen's grid of discovered devices. addDevice appends a device only when the
 * list does not already contain it, judged by Device.equals, and clear empties the list. Each real
 * change calls notifyDataSetChanged so the grid redraws. getView inflates a cell, or reuses the
 * one it is given, and fills it from the device at that position.
 */
package com.ralrolio.digiinverter1.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrolio.digiinverter1.R;
import com.ralrolio.digiinverter1.module.Device;

import java.util.ArrayList;
import java.util.List;

/**
 * The search screen's grid: each discovered device once, with its icon (or device_item) and name.
 */
public class DeviceListAdapter extends BaseAdapter {
    /**
     * Insertion order is display order, and the position passed to getItem and getView indexes
     * straight into this list.
     */
    private final List<Device> mDevices = new ArrayList<>();

    public void addDevice(Device device) {
        // A second report of an equal device changes nothing and causes no redraw, so repeated
        // scan results never duplicate a cell.
        if (!mDevices.contains(device)) {
            mDevices.add(device);
            notifyDataSetChanged();
        }
    }

    public void clear() {
        mDevices.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDevices.size();
    }

    @Override
    public Object getItem(int position) {
        return mDevices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.device_grid_item, parent, false);
        }
        Device device = mDevices.get(position);
        ImageView icon = view.findViewById(R.id.device_icon);
        // Both branches set an image, so a recycled cell never keeps the previous device's icon
        // when the new device has no bitmap.
        if (device.getIcon() != null) {
            icon.setImageBitmap(device.getIcon());
        } else {
            icon.setImageResource(R.drawable.device_item);
        }
        ((TextView) view.findViewById(R.id.device_name)).setText(device.getName());
        return view;
    }
}
