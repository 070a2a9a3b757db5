/*
 * Printer states that getDeviceStatus maps the printer status code onto.
 */
package com.ixnobex.printer.devices.model;

public enum DeviceStatus {
    NONE,
    OPEN_COVER,
    PAGER_END,
    FAILED
}
