/*
 * Outcomes a connect call can report, each carrying a display message; SUCCESS carries an empty
 * message.
 */
package com.ixnobex.printer.devices.model;

public enum ConnectStatus {
    SUCCESS(""),
    PERMISSION_REJECT("权限被拒绝"),
    REQUEST_PERMISSION("权限请求中"),
    BLE_OFF("蓝牙未打开"),
    TIME_OUT("连接超时"),
    FAILED("连接错误"),
    EXCEPTION("连接异常"),
    CANCEL("取消连接");

    public final String msg;

    ConnectStatus(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return this.msg;
    }
}
