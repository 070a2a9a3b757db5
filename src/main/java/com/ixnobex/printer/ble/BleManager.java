/*
 * Singleton helper for classic Bluetooth discovery and adapter events. It checks and requests the
 * runtime permissions for the OS version, records in shared preferences that a request was made,
 * and prompts the user to enable Bluetooth. scan registers a receiver for found devices and starts
 * discovery. Found devices are deduplicated by address and type, optionally filtered by name
 * substrings, and the whole accumulated list is handed to the scan callback. One inner receiver
 * class also serves the adapter on/off and connection-loss registrations, each kept in its own
 * field, and every instance reads the listener fields of this singleton.
 */
package com.ixnobex.printer.ble;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class BleManager {

    private static BleManager instance;

    private BleManager() {

    }

    /**
     * Synchronized, so concurrent first calls build only one instance.
     */
    public static synchronized BleManager getInstance() {
        if (instance == null)
            instance = new BleManager();
        return instance;
    }

    /**
     * Below API 23 (M) permissions are granted at install, so the result is true. From 23 through
     * 30 both location permissions are needed. From 31 (S) BLUETOOTH_SCAN, BLUETOOTH_CONNECT and
     * BLUETOOTH_ADVERTISE must also be granted.
     */
    public boolean checkPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            } else {
                return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADVERTISE) == PackageManager.PERMISSION_GRANTED;
            }
        }
    }

    /**
     * Asks for everything checkPermission tests, plus BLUETOOTH. The fragment is used when given;
     * otherwise context must be an Activity or the cast throws ClassCastException. The flag saved
     * records that a request was issued, not that it was granted.
     */
    public void requestPermission(Context context, Fragment fragment, int requestCode) {
        List<String> permissionList = new ArrayList<>();
        permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        permissionList.add(Manifest.permission.BLUETOOTH);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissionList.add(Manifest.permission.BLUETOOTH_ADVERTISE);
            permissionList.add(Manifest.permission.BLUETOOTH_CONNECT);
            permissionList.add(Manifest.permission.BLUETOOTH_SCAN);
        }
        if(fragment!=null){
            fragment.requestPermissions(permissionList.toArray(new String[0]),requestCode);
            getSharedPreferences(fragment.getActivity()).edit().putBoolean(IS_REQUEST_PERMISSION,true).apply();
        }else {
            ActivityCompat.requestPermissions((Activity) context, permissionList.toArray(new String[0]), requestCode);
            getSharedPreferences(context).edit().putBoolean(IS_REQUEST_PERMISSION,true).apply();

        }
    }

    /**
     * Returns the current enabled state. When Bluetooth is off, it only launches the system enable
     * prompt and returns false, so the caller must check again later, for example through
     * registerStateChange.
     */
    public boolean openBle(Context context) {
        boolean isOpen = BluetoothAdapter.getDefaultAdapter().isEnabled();
        if (!isOpen) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            context.startActivity(intent);
        }
        return isOpen;
    }

    public boolean isRequestPermission(Context context){
        // Kept in preferences, so it stays true across app restarts once any request has been
        // made.
        return getSharedPreferences(context).getBoolean(IS_REQUEST_PERMISSION, false);
    }

    public boolean isCanUseBle(Context context) {
        // Tests only the BLE system feature; it says nothing about whether the adapter is on or
        // permissions are granted.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    private static final String IS_REQUEST_PERMISSION = "isRequestPermission";

    private SharedPreferences getSharedPreferences(Context context) {
        // Private preferences file whose only key here is IS_REQUEST_PERMISSION.
        return context.getSharedPreferences("ble_info", Context.MODE_PRIVATE);
    }

    //---------------------------扫描设备--------------------------------------------------
    private List<BluetoothDevice> deviceList;
    /**
     * Cleared by stopScan, so devices found after stopping are still collected but no longer
     * delivered.
     */
    private BleScanCallback bleScanCallback;
    private BluetoothReceiver bluetoothReceiver;

    /**
     * Handed to callers for a BLE scan they run themselves; unlike the discovery receiver, it adds
     * devices without requiring service UUIDs.
     */
    public final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            BluetoothDevice bluetoothDevice = result.getDevice();
            // Devices without a name or address are skipped, and no callback fires for them.
            if (bluetoothDevice != null && bluetoothDevice.getName() != null && bluetoothDevice.getAddress() != null) {
                if (deviceList == null) {
                    deviceList = new ArrayList<>();
                }
                if (!isHaveDevice(bluetoothDevice) && isCanAdd(bluetoothDevice)) {
                    deviceList.add(bluetoothDevice);
                }
                if (bleScanCallback != null) {
                    // The same list object is delivered each time, even when nothing was added, so
                    // a repeated advertisement re-sends the unchanged list.
                    bleScanCallback.callback(deviceList);
                }
            }
        }
    };

    public void scan(Context context, BleScanCallback bleScanCallback) {
        this.bleScanCallback = bleScanCallback;
        // The new callback and an empty list take effect even when discovery is already running
        // and the method returns early; in that case only a receiver still registered by an
        // earlier scan feeds them.
        deviceList = null;
        if (BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        // Only ACTION_FOUND, so this receiver never reacts to the state or connection actions the
        // class also handles.
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        // A scan whose discovery has ended since still has its receiver registered.
        unregisterEarlier(context, bluetoothReceiver);
        bluetoothReceiver = new BluetoothReceiver();
        context.registerReceiver(bluetoothReceiver, filter);
        // startDiscovery returns false when discovery cannot start, for example with the adapter
        // off; the result is only logged, so the caller just sees no devices.
        boolean isStartDiscovery = BluetoothAdapter.getDefaultAdapter().startDiscovery();
        Log.e("TAG", "isStartDiscovery = " + isStartDiscovery);
    }

    /**
     * Unregisters a receiver left from an earlier register call before its field is replaced; one
     * registered on an activity that has been destroyed was unregistered along with it.
     */
    private void unregisterEarlier(Context context, BroadcastReceiver receiver) {
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                // Unregistered already, along with the destroyed activity it was registered on.
            }
        }
    }

    /**
     * Kept across scans until replaced and read for each found device, so a change applies in the
     * middle of a scan.
     */
    private BleScanFilter scanFilter;

    public interface BleScanFilter {
        List<String> getFilters();
    }

    public void setScanFilter(BleScanFilter scanFilter) {
        this.scanFilter = scanFilter;
    }

    /**
     * Clears the callback first so nothing more is delivered, then cancels discovery and
     * unregisters the scan receiver; context must be the one passed to scan.
     */
    public void stopScan(Context context) {
        bleScanCallback = null;
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        if (bluetoothReceiver != null) {
            context.unregisterReceiver(bluetoothReceiver);
            bluetoothReceiver = null;
        }
    }

    /**
     * A duplicate needs the same address and the same getType(), so one address reported once as
     * DEVICE_TYPE_CLASSIC and once as DEVICE_TYPE_DUAL is listed twice.
     */
    private boolean isHaveDevice(BluetoothDevice device) {
        if (deviceList == null || deviceList.isEmpty()) {
            return false;
        }
        for (BluetoothDevice mDevice : deviceList) {
            if (device.getAddress().equals(mDevice.getAddress()) && mDevice.getType() == device.getType()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null filter or a null list admits every device, and an empty list admits none.
     */
    private boolean isCanAdd(BluetoothDevice bluetoothDevice) {
        if (scanFilter != null) {
            List<String> filterList = scanFilter.getFilters();
            if (filterList != null) {
                boolean isCanAdd = false;
                for (String s : filterList) {
                    // Case-sensitive substring match on the name: with filters ["PRN"], "PRN-01"
                    // passes and "prn-01" fails.
                    if (bluetoothDevice.getName().contains(s)) {
                        isCanAdd = true;
                        break;
                    }
                }
                return isCanAdd;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Each instance acts only on the actions its IntentFilter lets through.
     */
    private class BluetoothReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                if (intent.getAction().equals(BluetoothDevice.ACTION_FOUND)) {
                    BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (bluetoothDevice != null && bluetoothDevice.getAddress() != null && bluetoothDevice.getName() != null) {
                        if (deviceList == null) {
                            deviceList = new ArrayList<>();
                        }
                        if (!isHaveDevice(bluetoothDevice) && isCanAdd(bluetoothDevice)) {
                            // Discovery results are added only when their cached service UUIDs are
                            // non-empty; the callback below still fires for devices that are
                            // dropped.
                            if (bluetoothDevice.getUuids() != null && bluetoothDevice.getUuids().length > 0)
                                deviceList.add(bluetoothDevice);
                        }
                        if (bleScanCallback != null) {
                            bleScanCallback.callback(deviceList);
                        }
                    }
                } else if (intent.getAction().equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {
                    if (bleConnectStateChangeListener != null) {
                        // With Integer.MIN_VALUE as default, a missing extra never matches
                        // STATE_DISCONNECTED; getParcelableExtra returns null when the device
                        // extra is absent.
                        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, Integer.MIN_VALUE);
                        if (state == BluetoothAdapter.STATE_DISCONNECTED) {
                            bleConnectStateChangeListener.disconnect(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
                        }
                    }
                } else if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                    if (bleConnectStateChangeListener != null) {
                        // No state check here, so the listener is called once per broadcast when
                        // both this and the connection-state action arrive for the same device.
                        bleConnectStateChangeListener.disconnect(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
                    }
                } else if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    // Intermediate states such as STATE_TURNING_ON and STATE_TURNING_OFF are
                    // ignored; only fully on or off notifies.
                    int bleState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    if (bleStateChangeListener != null) {
                        if (bleState == BluetoothAdapter.STATE_ON) {
                            bleStateChangeListener.stateChange(true);
                        }
                        if (bleState == BluetoothAdapter.STATE_OFF) {
                            bleStateChangeListener.stateChange(false);
                        }
                    }
                }
            }
        }
    }

    public interface BleScanCallback {
        void callback(List<BluetoothDevice> deviceList);
    }

    //------------------蓝牙可用状态变化-----------------------------------------------------------
    private BleStateChangeListener bleStateChangeListener;
    private BluetoothReceiver stateChangeReceiver;

    public interface BleStateChangeListener {
        void stateChange(boolean canUse);
    }

    public void registerStateChange(Context context, BleStateChangeListener bleStateChangeListener) {
        // Drops any earlier state receiver first, so repeated calls keep one receiver and the
        // listener is replaced, not added.
        unregisterEarlier(context, stateChangeReceiver);
        this.bleStateChangeListener = bleStateChangeListener;
        stateChangeReceiver = new BluetoothReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(stateChangeReceiver, intentFilter);
    }

    public void unRegisterChange(Context context) {
        if (stateChangeReceiver != null) {
            // Must be the context given to registerStateChange.
            context.unregisterReceiver(stateChangeReceiver);
            stateChangeReceiver = null;
        }
        // Cleared even when no receiver was registered.
        bleStateChangeListener = null;
    }

    //------------------蓝牙连接状态变化-----------------------------------------------------------

    private BleConnectStateChangeListener bleConnectStateChangeListener;
    private BluetoothReceiver connectChangeReceiver;

    public interface BleConnectStateChangeListener {
        void disconnect(BluetoothDevice bluetoothDevice);
    }

    public void registerConnectChange(Context context, BleConnectStateChangeListener bleConnectStateChangeListener) {
        this.bleConnectStateChangeListener = bleConnectStateChangeListener;
        // Has its own field, apart from scan's, so that stopScan and unRegisterConnectChange
        // each unregister their own receiver.
        connectChangeReceiver = new BluetoothReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        // The receiver maps both the adapter-level connection-state change and the per-device ACL
        // disconnect to the same disconnect listener.
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        context.registerReceiver(connectChangeReceiver, intentFilter);
    }

    public void unRegisterConnectChange(Context context) {
        // Cleared first, so any broadcast handled afterwards by a receiver still registered does
        // nothing.
        bleConnectStateChangeListener = null;
        if (connectChangeReceiver != null) {
            context.unregisterReceiver(connectChangeReceiver);
            connectChangeReceiver = null;
        }
    }

}
