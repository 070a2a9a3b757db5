/*
 * Sends one print job from a JSON string. The first call creates the device from its DeviceType
 * and keeps it, so later calls reuse that device whatever type they pass. When the device is not
 * connected, it connects first and prints from the connect callback. When it is connected, it asks
 * for the device status and prints only if that status is DeviceStatus.NONE. Printing hands the
 * JSON to a template chosen by TemplateType, and failures are posted to the main-thread handler
 * and shown as toasts.
 */
package com.ixnobex.printer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.ixnobex.printer.devices.IPrintDevice;
import com.ixnobex.printer.devices.PrintDeviceFactory;
import com.ixnobex.printer.devices.callback.IPrintDeviceStatusCallback;
import com.ixnobex.printer.devices.model.ConnectStatus;
import com.ixnobex.printer.devices.model.DeviceStatus;
import com.ixnobex.printer.devices.model.DeviceType;
import com.ixnobex.printer.print.IPrint;
import com.ixnobex.printer.print.PrintFactory;
import com.ixnobex.printer.print.callback.IPrintCallback;
import com.ixnobex.printer.print.model.PagerSize;
import com.ixnobex.printer.print.model.PrintType;
import com.ixnobex.printer.template.TemplateFactory;
import com.ixnobex.printer.template.TemplateType;
import com.ixnobex.printer.utils.ToastUtil;

public class PrintContext {

    private IPrintDevice iPrintDevice;

    /**
     * Replaced on each successful connect; on the already-connected path it is only created while
     * still null.
     */
    private IPrint iPrint;

    /**
     * Bound to the main looper, so posted work runs on the UI thread whatever thread the callback
     * arrived on.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void print(final Context context, final DeviceType deviceType, final PrintType printType, final TemplateType templateType, final String jsonStr) {
        Log.e("TAG", jsonStr);
        if (iPrintDevice == null) {
            iPrintDevice = PrintDeviceFactory.getDevice(deviceType);
        }
        if (!iPrintDevice.isConnected()) {
            iPrintDevice.connect(context, status -> {
                if (status == ConnectStatus.SUCCESS) {
                    iPrint = PrintFactory.getPrint(deviceType, printType);
                    realPrint(context, templateType, jsonStr);
                } else {
                    ToastUtil.showToast(context, status.getMsg());
                }
            }, errorMsg -> Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show());
        } else {
            iPrintDevice.getDeviceStatus(new IPrintDeviceStatusCallback() {
                @Override
                public void callback(final DeviceStatus deviceStatus) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (deviceStatus == DeviceStatus.NONE) {
                                if (iPrint == null) {
                                    iPrint = PrintFactory.getPrint(deviceType, printType);
                                }
                                realPrint(context, templateType, jsonStr);
                            } else {
                                ToastUtil.showToast(context, "请检查打印机是否正常连接、缺纸、开盖");
                                // Any status other than NONE shows a fixed message and disconnects
                                // the device instead of printing.
                                iPrintDevice.disconnect(context);
                            }
                        }
                    });

                }
            });
        }
    }


    private void realPrint(final Context context, final TemplateType templateType, final String jsonStr) {
        // Paper size is fixed at PagerSize.PAGER_76 for every template, which is looked up by
        // templateType.getType(). Only failure is acted on; success does nothing.
        TemplateFactory.getTemplate(templateType.getType(), iPrint).print(PagerSize.PAGER_76, jsonStr, new IPrintCallback() {
            @Override
            public void failed(final String errorMsg) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showToast(context, errorMsg);
                    }
                });
            }

            @Override
            public void success() {

            }
        });
    }

    /**
     * Does nothing until a print call has created a device.
     */
    public void disconnect(Context context) {
        if (iPrintDevice != null) {
            iPrintDevice.disconnect(context);
        }
    }
}
