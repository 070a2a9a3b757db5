/*
 * Contract for a printer connection: connect reports its outcome through one callback and later
 * link losses through the other, and getDeviceStatus answers through its callback rather than a
 * return value.
 */
package com.ixnobex.printer.devices;

import android.content.Context;

import com.ixnobex.printer.devices.callback.IPrintDeviceConnectCallback;
import com.ixnobex.printer.devices.callback.IPrintDeviceDisconnectCallback;
import com.ixnobex.printer.devices.callback.IPrintDeviceStatusCallback;

public interface IPrintDevice {
    void connect(Context context, IPrintDeviceConnectCallback callback, IPrintDeviceDisconnectCallback disconnectCallback);

    void disconnect(Context context);

    boolean isConnected();

    void getDeviceStatus(IPrintDeviceStatusCallback callback);
}
