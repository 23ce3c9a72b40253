/*
 * Feeds a list of Client objects to an Android list view, one text row per client showing its
 * toString; setDeviceList swaps the whole list and tells the view to redraw.
 */
package beet.android.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import beet.android.R;
import beet.android.service.Client;

import java.util.List;

/**
 * One row a connected device, from R.layout.connected_device.
 */
public class ConnectedDevicesAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private List<Client> deviceList;

    public ConnectedDevicesAdapter(Context context, List<Client> deviceList) {
        this.inflater = LayoutInflater.from(context);
        this.deviceList = deviceList;
    }

    public void setDeviceList(List<Client> deviceList) {
        this.deviceList = deviceList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return deviceList.size();
    }

    @Override
    public Client getItem(int position) {
        return deviceList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not tied to a client and change when the list
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused with only its text replaced; a new one is inflated without
        // attaching it to the parent, since the list view attaches it.
        View row = convertView != null ? convertView : inflater.inflate(R.layout.connected_device, parent, false);
        ((TextView) row.findViewById(R.id.textView)).setText(getItem(position).toString());
        return row;
    }
}
