/*
 * Bridges a Flutter method channel named "printer" to PrintContext. devicePrint reads templateType
 * and printData and starts a print, closePrint disconnects, and any other method is answered with
 * notImplemented. The attached activity serves as the context for printing; on detach the device
 * is disconnected and the activity is dropped. Each handled call replies with a getResponse map.
 * success=true for devicePrint is sent as soon as PrintContext.print returns, and later connection
 * or print failures reach the user only as toasts.
 */
package com.ixnobex.printer;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.ixnobex.printer.devices.model.DeviceType;
import com.ixnobex.printer.print.model.PrintType;
import com.ixnobex.printer.template.TemplateType;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class PrinterPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {

    private MethodChannel channel;

    /**
     * Set in onAttachedToActivity and cleared in onDetachedFromActivity; the config-change
     * callbacks leave it as it is.
     */
    private Activity context;

    /**
     * Created on the first devicePrint and reused afterwards, so its device and print object
     * persist across calls.
     */
    private PrintContext printContext;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "printer");
        channel.setMethodCallHandler(this);
    }

    /**
     * devicePrint while no activity is attached replies success=false, since printing needs the
     * activity.
     */
    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        if (call.method.equals("devicePrint")) {
            if (context != null) {
                if (printContext == null) {
                    printContext = new PrintContext();
                }
                try {
                    if (call.arguments != null) {
                        // A missing key gives null. A value of another type throws
                        // ClassCastException at this assignment, which the catch below turns into
                        // a failure reply.
                        Integer templateType = call.argument("templateType");
                        String printData = call.argument("printData");
                        if (templateType == null || printData == null) {
                            result.success(getResponse(false, "templateType或者printData未传"));
                        } else {
                            // Device and print type are fixed to DeviceType.HY and PrintType.CPCL;
                            // only the template comes from the caller.
                            printContext.print(context, DeviceType.HY, PrintType.CPCL, TemplateType.getType(templateType), printData);
                            result.success(getResponse(true, null));
                        }
                    } else {
                        result.success(getResponse(false, "传参异常"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    result.success(getResponse(false, "运行异常"));
                }
            } else {
                result.success(getResponse(false, "页面未就绪"));
            }
        } else if (call.method.equals("closePrint")) {
            if (context != null && printContext != null) {
                try {
                    printContext.disconnect(context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Replies success even when nothing was disconnected or disconnect threw.
            result.success(getResponse(true, null));
        } else {
            result.notImplemented();
        }
    }

    /**
     * For example, getResponse(false, "x") gives {success=false, msg=x}; with a null msg the key
     * is left out.
     */
    private Map<String, Object> getResponse(boolean success, String msg) {
        Map<String, Object> map = new HashMap<>();
        map.put("success", success);
        if (msg != null) {
            map.put("msg", msg);
        }
        return map;
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        context = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
    }

    @Override
    public void onDetachedFromActivity() {
        // Disconnects while context still holds the departing activity, then drops it, so later
        // devicePrint calls get the not-ready reply.
        if (printContext != null) {
            try {
                printContext.disconnect(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        context = null;
    }
}
