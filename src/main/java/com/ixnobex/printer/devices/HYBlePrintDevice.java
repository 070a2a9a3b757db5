/*
 * Connects to a printer over Bluetooth: connect checks permission, turns Bluetooth on or waits for
 * it, and scans into a device picker, and then the chosen device's port is opened on a background
 * thread. executorService runs every port open, close and status read one at a time in submit
 * order, while handler brings connect results back to the main thread for the progress bar and
 * callback. isConnected is shared by both threads. disconnect removes the listeners that connect
 * and deviceConnected register, and it also runs when Bluetooth turns off or the link drops.
 */
package com.ixnobex.printer.devices;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ixnobex.printer.ble.BleManager;
import com.ixnobex.printer.devices.callback.IPrintDeviceConnectCallback;
import com.ixnobex.printer.devices.callback.IPrintDeviceDisconnectCallback;
import com.ixnobex.printer.devices.callback.IPrintDeviceStatusCallback;
import com.ixnobex.printer.devices.model.ConnectStatus;
import com.ixnobex.printer.devices.model.DeviceStatus;
import com.ixnobex.printer.widget.BleSelectDialog;
import com.ixnobex.printer.widget.ProgressBar;
import com.ixnobex.printer.widget.RequestPermissionFragment;

import cpcl.PrinterHelper;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class HYBlePrintDevice implements IPrintDevice {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BleSelectDialog bleSelectDialog;
    private ProgressBar progressBar;
    /**
     * Atomic because the worker thread writes it after opening or closing the port, while other
     * threads read it.
     */
    private final AtomicBoolean isConnected = new AtomicBoolean(false);
    /**
     * Set when connect finds Bluetooth off, so the state listener scans once Bluetooth turns on;
     * it is cleared first so that each request scans once.
     */
    private boolean isRequestOpenBle = false;
    private final BleManager bleManager = BleManager.getInstance();
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    @Override
    public void connect(Context context, IPrintDeviceConnectCallback iPrintDeviceConnectCallback, IPrintDeviceDisconnectCallback iPrintDeviceDisconnectCallback) {
        // Granted permission goes on to Bluetooth. If permission is not granted and
        // isRequestPermission is false, a permission fragment is added; otherwise
        // PERMISSION_REJECT is reported.
        if (bleManager.checkPermission(context)) {
            if (bleManager.openBle(context)) {
                scan(context, iPrintDeviceConnectCallback, iPrintDeviceDisconnectCallback);
            } else {
                isRequestOpenBle = true;
                iPrintDeviceConnectCallback.callback(ConnectStatus.BLE_OFF);
            }

            // Registered whether or not Bluetooth was on. Turning Bluetooth off reports a
            // disconnect only when a port is open, then runs disconnect, which also calls
            // unRegisterChange.
            bleManager.registerStateChange(context, b -> {
                if (b) {
                    if (isRequestOpenBle) {
                        isRequestOpenBle = false;
                        scan(context, iPrintDeviceConnectCallback, iPrintDeviceDisconnectCallback);
                    }
                } else {
                    if (isConnected.get() && iPrintDeviceDisconnectCallback != null) {
                        iPrintDeviceDisconnectCallback.callback("蓝牙已关闭,连接断开");
                    }

                    disconnect(context);
                }
            });
        } else if (!bleManager.isRequestPermission(context)) {
            bleManager.requestPermission(context, null, 9);
            // The fragment reports PERMISSION_REJECT on reject, and on resolve it reruns connect,
            // which checks permission again from the top.
            RequestPermissionFragment fragment = new RequestPermissionFragment();
            fragment.setCheckPermissionCallback(new RequestPermissionFragment.CheckPermissionCallback() {
                @Override
                public void reject() {
                    iPrintDeviceConnectCallback.callback(ConnectStatus.PERMISSION_REJECT);
                }

                @Override
                public void resolve() {
                    HYBlePrintDevice.this.connect(context, iPrintDeviceConnectCallback, iPrintDeviceDisconnectCallback);
                }
            });


            // The fragment needs an Activity's FragmentManager, so any other Context gets
            // EXCEPTION instead.
            if (context instanceof Activity) {
                ((Activity) context).getFragmentManager().beginTransaction().add(fragment, "RequestPermissionFragment")
                        .commitAllowingStateLoss();
            } else {
                iPrintDeviceConnectCallback.callback(ConnectStatus.EXCEPTION);
            }

        } else if (iPrintDeviceConnectCallback != null) {
            iPrintDeviceConnectCallback.callback(ConnectStatus.PERMISSION_REJECT);
        }
    }

    private void showBleSelectDialog(Context context, List<BluetoothDevice> list, IPrintDeviceConnectCallback iPrintDeviceConnectCallback, IPrintDeviceDisconnectCallback iPrintDeviceDisconnectCallback) {
        // Built and shown once; later calls show it again if it was dismissed and replace its
        // callbacks and device list with the newest ones.
        if (bleSelectDialog == null) {
            bleSelectDialog = new BleSelectDialog(context);
            bleSelectDialog.show();
        }

        // Selecting and cancelling both stop the scan first, so the scan does not keep running
        // behind the connect or after the user backs out.
        bleSelectDialog.setSelectCallback(device -> {
            bleManager.stopScan(context);
            connectDevice(context, device, iPrintDeviceConnectCallback, iPrintDeviceDisconnectCallback);
        });

        bleSelectDialog.setCancelCallback(() -> {
            bleManager.stopScan(context);

            if (iPrintDeviceConnectCallback != null) {
                iPrintDeviceConnectCallback.callback(ConnectStatus.CANCEL);
            }
        });

        if (!bleSelectDialog.isShowing()) {
            bleSelectDialog.show();
        }

        bleSelectDialog.setDeviceList(list);
    }

    private void scan(Context context, IPrintDeviceConnectCallback iPrintDeviceConnectCallback, IPrintDeviceDisconnectCallback iPrintDeviceDisconnectCallback) {
        // Each device list that bleManager delivers while scanning goes to the picker dialog.
        bleManager.scan(context, list -> {
            showBleSelectDialog(context, list, iPrintDeviceConnectCallback, iPrintDeviceDisconnectCallback);
        });
    }

    private void connectDevice(Context context, BluetoothDevice device, IPrintDeviceConnectCallback iPrintDeviceConnectCallback, IPrintDeviceDisconnectCallback iPrintDeviceDisconnectCallback) {
        // Created once and reused; it is shown here and hidden on the main thread on success,
        // failure and exception alike.
        if (progressBar == null) {
            progressBar = new ProgressBar(context);
            progressBar.setLoadingText("蓝牙连接中...");
        }

        progressBar.showLoading();

        executorService.submit(() -> {
            try {
                // Closes any earlier port first, so each connect opens from a closed state; the
                // close result is only logged.
                Log.e("TAG", "close = " + PrinterHelper.portClose());
                int portResult = PrinterHelper.portOpenBT(context.getApplicationContext(), device.getAddress());
                // Set on the worker before posting, so isConnected() is already true when the
                // connect callback runs.
                isConnected.set(portResult == 0);
                handler.post(() -> {
                    if (progressBar != null) {
                        progressBar.hideLoading();
                    }

                    if (portResult == 0) {
                        deviceConnected(context, iPrintDeviceDisconnectCallback);
                    }

                    if (iPrintDeviceConnectCallback != null) {
                        // Codes map 0 to SUCCESS, -1 to TIME_OUT and any other value, such as -2,
                        // to FAILED; only 0 registers the link-drop listener above.
                        iPrintDeviceConnectCallback.callback(portResult == 0 ? ConnectStatus.SUCCESS : portResult == -1 ? ConnectStatus.TIME_OUT : ConnectStatus.FAILED);
                    }
                });
            } catch (Exception e) {
                // An exception from portClose or portOpenBT happens before isConnected is set, so
                // it keeps its old value, and EXCEPTION is reported.
                e.printStackTrace();

                handler.post(() -> {
                    if (progressBar != null) {
                        progressBar.hideLoading();
                    }

                    if (iPrintDeviceConnectCallback != null) {
                        iPrintDeviceConnectCallback.callback(ConnectStatus.EXCEPTION);
                    }
                });
            }
        });
    }

    private void deviceConnected(Context context, IPrintDeviceDisconnectCallback iPrintDeviceDisconnectCallback) {
        // Any connection change event is treated as a drop: the user gets a message, and
        // disconnect closes the port and removes this listener.
        bleManager.registerConnectChange(context, device -> {
            if (iPrintDeviceDisconnectCallback != null) {
                iPrintDeviceDisconnectCallback.callback("打印机断开连接,请检查打印机是否断电或手机蓝牙是否关闭");
            }

            disconnect(context);
        });
    }

    /**
     * Marks the device disconnected at once, but the port close is queued behind any pending
     * executor work; a connect queued before it may mark the device connected and register its
     * listener, so both are undone again once the port is closed.
     */
    @Override
    public void disconnect(Context context) {
        // Takes effect on the calling thread, so isConnected() reads false even while the close
        // still waits in the queue.
        isConnected.set(false);
        bleManager.unRegisterConnectChange(context);
        bleManager.unRegisterChange(context);
        executorService.submit(() -> {
            try {
                Log.e("TAG", "isClose = " + PrinterHelper.portClose());
            } catch (Exception e) {
                e.printStackTrace();
            }
            isConnected.set(false);
            handler.post(() -> bleManager.unRegisterConnectChange(context));
        });
    }

    @Override
    public boolean isConnected() {
        return isConnected.get();
    }

    @Override
    public void getDeviceStatus(IPrintDeviceStatusCallback callback) {
        // The status callback runs on the worker thread, not the main thread, and only after any
        // queued connects or closes finish.
        executorService.submit(() -> {
            try {
                int status = PrinterHelper.getPrinterStatus();
                // Zero maps to NONE, and bit 2 is tested before bit 4. So a code of 6 gives
                // PAGER_END, and a nonzero code with neither bit set, such as 1, gives FAILED.
                if (status == 0) {
                    if (callback != null) {
                        callback.callback(DeviceStatus.NONE);
                    }
                } else if ((status & 2) == 2) {
                    if (callback != null) {
                        callback.callback(DeviceStatus.PAGER_END);
                    }
                } else if ((status & 4) == 4) {
                    if (callback != null) {
                        callback.callback(DeviceStatus.OPEN_COVER);
                    }
                } else {
                    if (callback != null) {
                        callback.callback(DeviceStatus.FAILED);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.callback(DeviceStatus.FAILED);
                }
            }
        });
    }
}
