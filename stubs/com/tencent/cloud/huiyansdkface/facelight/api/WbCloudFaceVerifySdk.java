// Stand-in for the face verification SDK, a sign-in service that no registry serves and that
// needs a camera and its vendor's servers. It checks the request and never passes a face it
// cannot see: a well-formed request ends in a failed verification that carries the request's own
// order number and the reason; a request with a parameter missing fails at login with its error.
package com.tencent.cloud.huiyansdkface.facelight.api;

import android.content.Context;
import android.os.Bundle;

import java.io.Serializable;

public class WbCloudFaceVerifySdk {
    public static final String INPUT_DATA = "inputData";

    private static final WbCloudFaceVerifySdk INSTANCE = new WbCloudFaceVerifySdk();

    private InputData inputData;

    public static WbCloudFaceVerifySdk getInstance() {
        return INSTANCE;
    }

    public void initSdk(Context context, Bundle data, LoginListener listener) {
        InputData input = (InputData) data.getSerializable(INPUT_DATA);
        String missing = input == null ? INPUT_DATA : input.missing();
        if (missing != null) {
            inputData = null;
            listener.onLoginFailed(new FaceError("PARAMS_ERROR", "传入参数有误", missing + " is empty"));
        } else {
            inputData = input;
            listener.onLoginSuccess();
        }
    }

    public void startWbFaceVerifySdk(Context context, ResultListener listener) {
        if (inputData == null) {
            listener.onFinish(new VerifyResult(null, new FaceError("NOT_LOGGED_IN", "未登录", "initSdk has not succeeded")));
            return;
        }
        listener.onFinish(new VerifyResult(inputData.orderNo,
                new FaceError("FACE_NOT_DETECTED", "未检测到人脸", "no camera can see a face here")));
        inputData = null;
    }

    public static class InputData implements Serializable {
        final String faceId, orderNo, appId, nonce, userId, sign, licence;

        public InputData(String faceId, String orderNo, String appId, String nonce, String userId, String sign, String licence) {
            this.faceId = faceId;
            this.orderNo = orderNo;
            this.appId = appId;
            this.nonce = nonce;
            this.userId = userId;
            this.sign = sign;
            this.licence = licence;
        }

        String missing() {
            String[] names = {"faceId", "orderNo", "appId", "nonce", "userId", "sign", "licence"};
            String[] values = {faceId, orderNo, appId, nonce, userId, sign, licence};
            for (int i = 0; i < names.length; i++) {
                if (values[i] == null || values[i].isEmpty()) {
                    return names[i];
                }
            }
            return null;
        }
    }

    public interface LoginListener {
        void onLoginSuccess();

        void onLoginFailed(FaceError error);
    }

    public interface ResultListener {
        void onFinish(VerifyResult result);
    }

    public static class FaceError {
        private final String code, description, reason;

        FaceError(String code, String description, String reason) {
            this.code = code;
            this.description = description;
            this.reason = reason;
        }

        public String getCode() {
            return code;
        }

        public String getDescription() {
            return description;
        }

        public String getReason() {
            return reason;
        }
    }

    public static class VerifyResult {
        private final String orderNo;
        private final FaceError error;

        VerifyResult(String orderNo, FaceError error) {
            this.orderNo = orderNo;
            this.error = error;
        }

        public boolean isSuccess() {
            return error == null;
        }

        public String getOrderNo() {
            return orderNo;
        }

        public FaceError getError() {
            return error;
        }
    }
}
