/*
 * Lists every Bluetooth device already bonded to the default adapter as "name, newline, address".
 * When the user taps a row, the matching address is set as an OK result under
 * DeviceListActivity.deviceAddressKey and the hosting activity finishes. The only state is an
 * address list that follows the row order, so a tap's position finds its address. With no
 * Bluetooth adapter the list is simply empty.
 */
package th.co.torvenor.thaiid.fragment;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import th.co.torvenor.thaiid.Activity.DeviceListActivity;
import th.co.torvenor.thaiid.R;

/**
 * The paired Bluetooth devices, name and address; a pick returns the address to whoever started
 * DeviceListActivity.
 */
public class DeviceListFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Index i holds the address shown in row i. onCreateView fills it together with the rows, and
     * onItemClick reads it by position.
     */
    private final List<String> addresses = new ArrayList<String>();

    public static DeviceListFragment newInstance() {
        return new DeviceListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_list, container, false);

        List<String> rows = new ArrayList<String>();
        // The view can be built again for the same fragment. Clearing first keeps this list the
        // same length and order as the fresh rows, so positions keep matching.
        addresses.clear();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                rows.add(device.getName() + "\n" + device.getAddress());
                addresses.add(device.getAddress());
            }
        }

        ListView deviceList = (ListView) view.findViewById(R.id.listDevices);
        deviceList.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, rows));
        deviceList.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent result = new Intent();
        // The address comes from the parallel list, not from the row text, so the name part never
        // has to be parsed out.
        result.putExtra(DeviceListActivity.deviceAddressKey, addresses.get(position));
        getActivity().setResult(Activity.RESULT_OK, result);
        getActivity().finish();
    }
}
