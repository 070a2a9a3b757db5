/*
 * Printer types that both factories switch on; HY is the only one.
 */
package com.ixnobex.printer.devices.model;

public enum DeviceType {
    HY
}
