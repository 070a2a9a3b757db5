/*
 * Receives the printer state that IPrintDevice.getDeviceStatus reads.
 */
package com.ixnobex.printer.devices.callback;

import com.ixnobex.printer.devices.model.DeviceStatus;

public interface IPrintDeviceStatusCallback {
    void callback(DeviceStatus status);
}
