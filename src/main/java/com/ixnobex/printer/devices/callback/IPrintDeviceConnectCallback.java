/*
 * Receives the outcome of IPrintDevice.connect as a ConnectStatus value.
 */
package com.ixnobex.printer.devices.callback;

import com.ixnobex.printer.devices.model.ConnectStatus;

public interface IPrintDeviceConnectCallback {
    void callback(ConnectStatus status);
}
