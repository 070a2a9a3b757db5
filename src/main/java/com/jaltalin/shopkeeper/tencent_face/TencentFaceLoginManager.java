/*
 * Bridges Dart's face-login request to the face verification SDK and reports back. startFaceLogin
 * packs Dart's parameters into the SDK's input bundle, initialises the SDK on the held activity
 * and, on a successful login, starts verification. Either the verification result or a login
 * failure is turned by outcome into a map, which is sent through flutterApi.
 */
package com.jaltalin.shopkeeper.tencent_face;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.cloud.huiyansdkface.facelight.api.WbCloudFaceVerifySdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs the face verification SDK on the activity with Dart's parameters and hands each outcome,
 * success or failure, to the Flutter API as a map: success, orderNo, and on failure code,
 * description and reason.
 */
public class TencentFaceLoginManager implements TencentFaceLoginPigeon.TencentFaceLoginHostApi {

    private final Activity activity;

    private final TencentFaceLoginPigeon.TencentFaceLoginFlutterApi flutterApi;

    public TencentFaceLoginManager(Activity activity, TencentFaceLoginPigeon.TencentFaceLoginFlutterApi flutterApi) {
        this.activity = activity;
        this.flutterApi = flutterApi;
    }

    @Override
    public void startFaceLogin(Map<String, Object> params) {
        // Read once and kept, because a login failure brings no result of its own and its outcome
        // reuses this order number.
        final String orderNo = param(params, "orderNo");
        Bundle data = new Bundle();
        data.putSerializable(WbCloudFaceVerifySdk.INPUT_DATA, new WbCloudFaceVerifySdk.InputData(
                param(params, "faceId"), orderNo, param(params, "appId"), param(params, "nonce"),
                param(params, "userId"), param(params, "sign"), param(params, "licence")));
        final WbCloudFaceVerifySdk sdk = WbCloudFaceVerifySdk.getInstance();
        sdk.initSdk(activity, data, new WbCloudFaceVerifySdk.LoginListener() {
            @Override
            public void onLoginSuccess() {
                // Here the order number and the error come from the verification result, not from
                // Dart's parameters.
                sdk.startWbFaceVerifySdk(activity, result ->
                        flutterApi.onFaceLoginResult(outcome(result.isSuccess(), result.getOrderNo(), result.getError())));
            }

            @Override
            public void onLoginFailed(WbCloudFaceVerifySdk.FaceError error) {
                flutterApi.onFaceLoginResult(outcome(false, orderNo, error));
            }
        });
    }

    /**
     * A null map or a missing key gives null, and other values are turned into text, so a number 7
     * becomes "7".
     */
    private static String param(Map<String, Object> params, String key) {
        Object value = params == null ? null : params.get(key);
        return value == null ? null : value.toString();
    }

    private static Map<String, Object> outcome(boolean success, String orderNo, WbCloudFaceVerifySdk.FaceError error) {
        Map<String, Object> map = new HashMap<>();
        map.put("success", success);
        map.put("orderNo", orderNo);
        // success and orderNo are always present, orderNo possibly null; the three error keys
        // appear only when there is an error.
        if (error != null) {
            map.put("code", error.getCode());
            map.put("description", error.getDescription());
            map.put("reason", error.getReason());
        }
        return map;
    }
}
