package com.jaltalin.shopkeeper.tencent_face;

import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

/**
 * Channel glue between Dart and the face login: Dart starts a face login through the host API,
 * and native code sends the outcome back through the Flutter API.
 */
public class TencentFaceLoginPigeon {

    public interface TencentFaceLoginHostApi {
        String CHANNEL = "dev.flutter.pigeon.TencentFaceLoginHostApi";

        /** Starts face verification with Dart's parameters; the outcome arrives later. */
        void startFaceLogin(Map<String, Object> params);

        /** Registers the API's handler on the messenger; nothing is registered without one. */
        @SuppressWarnings("unchecked")
        static void setup(BinaryMessenger binaryMessenger, TencentFaceLoginHostApi api) {
            if (binaryMessenger == null) {
                return;
            }
            new MethodChannel(binaryMessenger, CHANNEL).setMethodCallHandler((call, result) -> {
                if (call.method.equals("startFaceLogin")) {
                    api.startFaceLogin((Map<String, Object>) call.arguments);
                    result.success(null);
                } else {
                    result.notImplemented();
                }
            });
        }
    }

    public static class TencentFaceLoginFlutterApi {
        public static final String CHANNEL = "dev.flutter.pigeon.TencentFaceLoginFlutterApi";

        private final BinaryMessenger binaryMessenger;

        public TencentFaceLoginFlutterApi(BinaryMessenger binaryMessenger) {
            this.binaryMessenger = binaryMessenger;
        }

        /** Sends Dart a face login's outcome. */
        public void onFaceLoginResult(Map<String, Object> result) {
            new MethodChannel(binaryMessenger, CHANNEL).invokeMethod("onFaceLoginResult", result);
        }
    }
}
