/*
 * Tests the app configuration call and the face-login bridge through the engine messenger. The
 * face-login host API answers only after a config call has run. After that, startFaceLogin calls
 * produce outcomes, which are read back from the calls native code made on the Flutter API
 * channel. params() supplies the seven inputs the face-login manager reads.
 */
package com.jaltalin.shopkeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.baidu.mapapi.SDKInitializer;
import com.jaltalin.shopkeeper.tencent_face.TencentFaceLoginPigeon;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.umcrash.UMCrash;
import com.umeng.umeng_common_sdk.UmengCommonSdkPlugin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

@RunWith(RobolectricTestRunner.class)
public class ConfigAndFaceLoginTest {
    private MainActivity activity;
    private BinaryMessenger dart;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    @Test
    public void configSetsUpTheSdksAndTheFaceLoginApi() {
        // Before any config call nothing handles the host channel, so the start is answered as not
        // implemented.
        assertTrue(dart.send(TencentFaceLoginPigeon.TencentFaceLoginHostApi.CHANNEL, "startFaceLogin", params()).isNotImplemented());

        BinaryMessenger.Reply reply = dart.send("AppConfig", "config", null);

        assertTrue(reply.isReplied());
        // The config call is answered, with null as its value.
        assertNull(reply.getValue());
        // After config, the crash SDK logs Java crashes, the app key is set, the common SDK plugin
        // holds this activity, and the map SDK is initialised.
        assertTrue(UMCrash.getConfig().getBoolean("enableJavaLog"));
        assertEquals("YOUR_UMENG_APP_KEY", UMConfigure.getAppKey());
        assertSame(activity, UmengCommonSdkPlugin.getContext());
        assertTrue(SDKInitializer.isInitialized());
        assertFalse(dart.send(TencentFaceLoginPigeon.TencentFaceLoginHostApi.CHANNEL, "startFaceLogin", params()).isNotImplemented());
    }

    @Test
    public void faceLoginSendsDartTheOutcomeAndAMissingParameterAsAFailure() {
        // Config is sent on the native channel here; the outcomes below show that the face-login
        // host API is registered afterwards.
        dart.send("com.jaltalin.shopkeeper/native", "config", null);

        dart.send(TencentFaceLoginPigeon.TencentFaceLoginHostApi.CHANNEL, "startFaceLogin", params());
        Map<String, Object> missingSign = params();
        missingSign.remove("sign");
        // Without the sign key, the manager passes a null sign to the SDK.
        dart.send(TencentFaceLoginPigeon.TencentFaceLoginHostApi.CHANNEL, "startFaceLogin", missingSign);

        List<MethodCall> outcomes = dart.invokedOnDart(TencentFaceLoginPigeon.TencentFaceLoginFlutterApi.CHANNEL);
        // There is one outcome per start call, two in all, and both are failures here.
        assertEquals(2, outcomes.size());
        assertEquals("onFaceLoginResult", outcomes.get(0).method);
        assertEquals(false, outcomes.get(0).argument("success"));
        // The first outcome carries the order number from params().
        assertEquals("order-7", outcomes.get(0).argument("orderNo"));
        assertEquals("FACE_NOT_DETECTED", outcomes.get(0).argument("code"));
        assertEquals(false, outcomes.get(1).argument("success"));
        assertEquals("PARAMS_ERROR", outcomes.get(1).argument("code"));
        // The missing sign is reported as a PARAMS_ERROR whose reason names the empty sign.
        assertEquals("sign is empty", outcomes.get(1).argument("reason"));
    }

    /**
     * Builds a fresh map per call, so removing sign for one start leaves other maps whole; the
     * keys match those the manager reads.
     */
    private static Map<String, Object> params() {
        Map<String, Object> params = new HashMap<>();
        String[] keys = {"faceId", "orderNo", "appId", "nonce", "userId", "sign", "licence"};
        String[] values = {"face-1", "order-7", "app-1", "nonce-1", "user-1", "sign-1", "licence-1"};
        for (int i = 0; i < keys.length; i++) {
            params.put(keys[i], values[i]);
        }
        return params;
    }
}
