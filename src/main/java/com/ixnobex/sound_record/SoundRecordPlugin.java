/*
 * Bridges Flutter to the recorder. Method calls on the "sound_record" channel start permission
 * checks, recordings and duration reads, and the outcomes of those actions arrive later as maps on
 * the "sound_record_event" stream. The plugin registers itself as the FEAudioManager listener when
 * attached to the engine, and each listener callback becomes one event carrying a RecordStatus
 * type code. The activity comes from onAttachedToActivity and must be set before any call that
 * uses it.
 */
package com.ixnobex.sound_record;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * SoundRecordPlugin
 */
public class SoundRecordPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware, EventChannel.StreamHandler, FEAudioManager.FEAudioListener {


    private MethodChannel channel;
    private EventChannel eventChannel;

    private Activity activity;

    /**
     * Null until Dart starts listening, so events raised before then are dropped by the null
     * checks below.
     */
    private EventChannel.EventSink events;


    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "sound_record");
        channel.setMethodCallHandler(this);
        eventChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "sound_record_event");
        eventChannel.setStreamHandler(this);
        FEAudioManager.getInstance().setFeAudioListener(this);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        if (call.method.equals("checkCanRecord")) {
            // The reply only confirms that the check started. The permission outcome arrives later
            // as a READY_RECORD, PERMISSION_DENIED or SETTING_PERMISSION event.
            FEAudioManager.getInstance().checkPermission(activity);
            result.success(getRsp(true, null));
        } else if (call.method.equals("startRecord")) {
            String filePath = call.argument("FILE_PATH");
            // A missing or empty path is answered with success false and never reaches the
            // service.
            if (filePath == null || filePath.isEmpty()) {
                result.success(getRsp(false, "文件路径不能为空"));
                return;
            }
            Integer maxDuration = call.argument("MAX_DURATION");
            Log.e("TAG", "MAX_DURANTION" + maxDuration);
            // The application context is passed so the service start does not depend on the
            // activity. The outcome arrives as a COMPLETE event, or as an ERROR event if audio
            // focus is refused.
            RecordService.startRecord(activity.getApplicationContext(), filePath, maxDuration);
            result.success(getRsp(true, null));
        } else if (call.method.equals("stopRecord")) {
            RecordService.stopRecord(activity.getApplicationContext());
            result.success(getRsp(true, null));
        } else if (call.method.equals("getPlatformVersion")) {
            result.success("Android " + Build.VERSION.RELEASE);
        } else if (call.method.equals("getDuration")) {
            String filePath = call.argument("FILE_PATH");
            // Whole seconds rounded down, and 0 for a null path or a missing file.
            int duration = FEAudioManager.getInstance().getDuration(filePath);
            Map<String, Object> rsp = new HashMap<>();
            rsp.put("duration", duration);
            result.success(rsp);
        } else {
            result.notImplemented();
        }
    }

    /**
     * Common reply shape for action calls: a success flag and an optional message.
     */
    private Map<String, Object> getRsp(boolean success, String msg) {
        Map<String, Object> rsp = new HashMap<>();
        rsp.put("success", success);
        rsp.put("msg", msg);
        return rsp;
    }


    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
        eventChannel.setStreamHandler(null);
        FEAudioManager.getInstance().setFeAudioListener(null);
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {

    }

    @Override
    public void onDetachedFromActivity() {

    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        this.events = events;
    }

    @Override
    public void permissionReject() {
        if (events != null) {
            Map<String, Object> rsp = new HashMap<>();
            rsp.put("type", RecordStatus.PERMISSION_DENIED.getType());
            events.success(rsp);
        }
    }

    @Override
    public void recordError(String msg) {
        if (events != null) {
            Map<String, Object> rsp = new HashMap<>();
            rsp.put("type", RecordStatus.ERROR.getType());
            events.success(rsp);
        }
    }

    @Override
    public void readyRecord() {
        if (events != null) {
            Map<String, Object> rsp = new HashMap<>();
            rsp.put("type", RecordStatus.READY_RECORD.getType());
            events.success(rsp);
        }
    }

    /**
     * isActive is true for a stop request or for reaching the limit, and false for recorder errors
     * or focus loss. path is the file of the last started recording.
     */
    @Override
    public void complete(boolean isActive, String path) {
        if (events != null) {
            Map<String, Object> rsp = new HashMap<>();
            rsp.put("type", RecordStatus.COMPLETE.getType());
            rsp.put("isActive", isActive);
            rsp.put("path", path);
            events.success(rsp);
        }
    }

    @Override
    public void settingPermission() {
        if (events != null) {
            Map<String, Object> rsp = new HashMap<>();
            rsp.put("type", RecordStatus.SETTING_PERMISSION.getType());
            events.success(rsp);
        }
    }

    @Override
    public void onCancel(Object arguments) {

    }


}
