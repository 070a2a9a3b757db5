/*
 * Receives a message text when an established printer connection is lost.
 */
package com.ixnobex.printer.devices.callback;

public interface IPrintDeviceDisconnectCallback {
    void callback(String status);
}
