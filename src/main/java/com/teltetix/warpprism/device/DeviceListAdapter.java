/*
 * Shows the device list as rows with a name, a type icon and a selection mark, and keeps the
 * current selection in the DeviceManager singleton. Callers push whole lists in through
 * updateDevices, and selectDevice stores a choice there and then redraws. getView reuses row views
 * through a ViewHolder kept in each row's tag, and finds the selected row by comparing device keys
 * rather than references.
 */
package com.teltetix.warpprism.device;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.imp.googlecast.GoogleCastDeviceInfo;
import com.teltetix.ezchannel.R;
import com.teltetix.warpprism.util.AppUtils;

import java.util.List;

public class DeviceListAdapter extends ArrayAdapter<DeviceInfo> {

    /**
     * Row layout resource, kept from the constructor because getView inflates rows itself instead
     * of using ArrayAdapter's default row binding.
     */
    private int itemLayout;

    /**
     * Compares by reference, so passing the object that is already selected does nothing.
     * Otherwise the selection changes in DeviceManager, which tells no listeners about it, so this
     * adapter redraws to move the mark.
     */
    public void selectDevice(DeviceInfo device) {
        if (device != DeviceManager.getInstance().getSelectedDevice()) {
            DeviceManager.getInstance().setSelectedDevice(device);
            notifyDataSetChanged();
        }
    }

    public void updateDevices(List<DeviceInfo> devices) {
        Log.d("EzSdkDeviceAdapter", "EzSdkDeviceAdapter - onDeviceSetChanged");
        // Replaces the whole contents rather than merging, so row order follows the given list
        // exactly.
        clear();
        this.addAll(devices);
        notifyDataSetChanged();
    }

    public DeviceListAdapter(Context context, int resource, List<DeviceInfo> objects) {
        super(context, resource, objects);
        itemLayout = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(itemLayout, null);
            holder = new ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.device_list_row_device_name);
            holder.icon = (ImageView) convertView.findViewById(R.id.device_list_row_icon);
            holder.selectionView = (ImageView) convertView.findViewById(R.id.device_list_row_selection);

            // Storing the holder in the tag lets recycled rows skip the findViewById lookups in
            // the else branch.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.position = position;
        DeviceInfo device = getItem(position);
        holder.nameView.setText(AppUtils.getDeviceName(device));
        holder.icon.setImageResource(iconFor(device));
        // Matches by name-and-vendor key, not by reference. A selected device whose DeviceInfo
        // was replaced by one with an equal key still shows the mark.
        if (position == positionOf(DeviceManager.getInstance().getSelectedDevice())) {
            holder.selectionView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.device_selected));
        } else {
            holder.selectionView.setImageDrawable(null);
        }

        return convertView;
    }

    /**
     * Scans rows in order and returns the first index whose key equals the device's key, or -1 for
     * a null or absent device. Example: NoneDevice has the name "None" and a null vendor, so its
     * key is "None_null", and it matches row 0 when the list came from DeviceManager.getDevices.
     */
    public int positionOf(DeviceInfo device) {
        int position = -1;
        if (device != null) {
            String key = DeviceManager.getInstance().deviceKey(device);
            for (int i = 0; i < getCount(); i++) {
                if (DeviceManager.getInstance().deviceKey(getItem(i)).equals(key)) {
                    position = i;
                    break;
                }
            }
        }
        return position;
    }

    /**
     * Uses the generic cast icon by default; only the NoneDevice placeholder and Google Cast
     * devices get their own icons.
     */
    private int iconFor(DeviceInfo device) {
        int icon = R.drawable.device_cast;
        if (device instanceof NoneDevice) {
            icon = R.drawable.device_phone;
        } else if (device instanceof GoogleCastDeviceInfo) {
            icon = R.drawable.device_chromecast;
        }
        return icon;
    }

    class ViewHolder {
        int position;
        TextView nameView;
        ImageView icon;
        ImageView selectionView;
    }
}
