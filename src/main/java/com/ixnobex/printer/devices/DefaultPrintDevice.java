/*
 * Fallback IPrintDevice that PrintDeviceFactory returns for any type other than HY; every method
 * does nothing.
 */
package com.ixnobex.printer.devices;

import android.content.Context;

import com.ixnobex.printer.devices.callback.IPrintDeviceConnectCallback;
import com.ixnobex.printer.devices.callback.IPrintDeviceDisconnectCallback;
import com.ixnobex.printer.devices.callback.IPrintDeviceStatusCallback;

public class DefaultPrintDevice implements IPrintDevice {
    @Override
    public void connect(Context context, IPrintDeviceConnectCallback callback, IPrintDeviceDisconnectCallback disconnectCallback) {

    }

    @Override
    public void disconnect(Context context) {

    }

    @Override
    public boolean isConnected() {
        // Always false, so callers that check the connection before printing see this device as
        // never connected.
        return false;
    }

    @Override
    public void getDeviceStatus(IPrintDeviceStatusCallback callback) {

    }
}
