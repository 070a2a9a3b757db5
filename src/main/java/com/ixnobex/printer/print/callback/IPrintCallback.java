/*
 * Callback that receives a print job's outcome: failure with a message, or success.
 */
package com.ixnobex.printer.print.callback;

public interface IPrintCallback {

    void failed(String error);

    void success();
}
