/*
 * Each call builds a new device: HY gives HYBlePrintDevice, and any other type, null included,
 * gives DefaultPrintDevice.
 */
package com.ixnobex.printer.devices;

import com.ixnobex.printer.devices.model.DeviceType;

public class PrintDeviceFactory {
    public static IPrintDevice getDevice(DeviceType type) {
        if (type == DeviceType.HY) {
            return new HYBlePrintDevice();
        } else {
            return new DefaultPrintDevice();
        }
    }
}
