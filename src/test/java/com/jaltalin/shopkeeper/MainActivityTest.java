package com.jaltalin.shopkeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.TimeZone;

import io.flutter.plugin.common.BinaryMessenger;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private BinaryMessenger dart;
    private TimeZone timeZone;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        timeZone = TimeZone.getDefault();
    }

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(timeZone);
    }

    @Test
    public void moveTaskToBackSendsTheTaskBackAndRepliesNull() {
        BinaryMessenger.Reply reply = dart.send("com.jaltalin.shopkeeper/native", "moveTaskToBack", null);

        assertTrue(reply.isReplied());
        assertNull(reply.getValue());
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void getCompileDateIsTheBuildTimeInTheDevicesZone() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        assertEquals("2024-10-21 02:26:22", dart.send("com.jaltalin.shopkeeper/native", "getCompileDate", null).getValue());

        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        assertEquals("2024-10-21 10:26:22", dart.send("AppConfig", "getCompileDate", null).getValue());
    }

    @Test
    public void navigateToSysWebViewViewsTheUrlAndNothingWithoutOneAndEveryCallIsAnswered() {
        assertTrue(dart.send("com.jaltalin.shopkeeper/native", "navigateToSysWebView", Collections.singletonMap("webUrl", "https://example.com/help")).isReplied());

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/help", intent.getDataString());

        assertTrue(dart.send("com.jaltalin.shopkeeper/native", "navigateToSysWebView", Collections.singletonMap("url", "https://example.com")).isReplied());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(dart.send("AppConfig", "openSettings", null).isNotImplemented());
    }
}
