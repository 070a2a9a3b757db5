package com.quabetra.flutter.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.os.Looper;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jaltalin.shopkeeper.MainActivity;
import com.quabetra.flutter.scan.analyzer.ScanAnalyzer;
import com.quabetra.flutter.scan.utils.BitmapUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewRegistry;

@RunWith(RobolectricTestRunner.class)
public class ScanViewTest {
    private MainActivity activity;
    private BinaryMessenger dart;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    @After
    public void shutDownCameraX() throws Exception {
        ProcessCameraProvider.shutdown().get(10, TimeUnit.SECONDS);
    }

    @Test
    public void scanViewReportsTheCameraAndTheCodeInsideTheScanArea() throws Exception {
        // The default screen, 320 x 470, analyses 320 x 568: the area maps to [40, 120, 280, 410].
        PlatformView view = dart.createPlatformView("fe/scan_view", Collections.singletonMap("scanArea", Arrays.asList(40, 100, 280, 340)));
        String channel = "fe_flutter_scan/scan/method_0";
        List<MethodCall> toDart = dart.invokedOnDart(channel);
        assertTrue(((ScanView) view.getView()).getChildAt(0) instanceof PreviewView);

        // No camera on this host: the start's failure reaches Dart, and the view stays usable.
        waitFor(() -> toDart.size() == 1);
        assertEquals("onEventException", toDart.get(0).method);
        assertTrue(toDart.get(0).<String>argument("error").contains("No available camera"));
        assertTrue(dart.send(channel, "resume", null).isReplied());
        waitFor(() -> toDart.size() == 2);
        assertTrue(dart.send(channel, "toggleTorchMode", null).isReplied());
        assertTrue(dart.send(channel, "pause", null).isReplied());
        assertTrue(dart.send(channel, "zoom", null).isNotImplemented());

        // A landscape frame turned by 90 degrees, as the camera delivers it.
        ScanAnalyzer analyzer = field(view.getView(), "mAnalyzer");
        AtomicBoolean closed = new AtomicBoolean();
        analyzer.analyze(frame(568, 320, 90, 0, 100, closed));
        waitFor(closed::get);
        assertEquals(2, toDart.size());
        analyzer.analyze(frame(568, 320, 90, 200, 80, closed));
        waitFor(() -> toDart.size() == 3);
        assertEquals("onCaptured", toDart.get(2).method);
        assertEquals("shelf A-01", toDart.get(2).arguments);

        // A frame that gives no picture is released all the same, so CameraX sends the next one.
        AtomicBoolean refused = new AtomicBoolean();
        analyzer.analyze(frame(4, 2, 0, new byte[8], ImageFormat.JPEG, refused));
        assertTrue(refused.get());
        view.dispose();
    }

    @Test
    public void aViewPausedBeforeItsCameraIsReadyStartsItOnlyWhenResumed() throws Exception {
        dart.createPlatformView("fe/scan_view", Collections.singletonMap("scanArea", Arrays.asList(0, 0, 100, 100)));
        String channel = "fe_flutter_scan/scan/method_0";
        dart.send(channel, "pause", null);
        dart.send(channel, "resume", null);

        // Only the resumed start reaches the camera, and so reports its failure once.
        List<MethodCall> toDart = dart.invokedOnDart(channel);
        waitFor(() -> toDart.size() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, toDart.size());
    }

    @Test
    public void scanViewsMadeAfterAConfigurationChangeLiveOnTheNewActivity() throws Exception {
        MainActivity recreated = Robolectric.buildActivity(MainActivity.class).setup().get();
        PlatformViewRegistry registry = new PlatformViewRegistry(recreated);
        FeFlutterScanPlugin plugin = new FeFlutterScanPlugin();
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(recreated.getApplicationContext(), dart, registry));
        plugin.onAttachedToActivity(() -> activity);
        plugin.onDetachedFromActivityForConfigChanges();
        plugin.onReattachedToActivityForConfigChanges(() -> recreated);

        PlatformView view = registry.create("fe/scan_view", Collections.singletonMap("scanArea", Arrays.asList(0, 0, 100, 100)));
        assertSame(recreated, field(view.getView(), "mLifecycleOwner"));
        view.dispose();
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp-xxhdpi")
    public void theScanAreaIsScaledFromTheScreenOntoTheAnalysisSize() throws Exception {
        // 1080 x 2400 pixels analyse 1080 x 1920, so the heights scale by 0.8.
        PlatformView view = dart.createPlatformView("fe/scan_view", Collections.singletonMap("scanArea", Arrays.asList(100, 500, 980, 1400)));

        assertEquals(new Rect(100, 400, 980, 1120), field(field(view.getView(), "mAnalyzer"), "cropRect"));
    }

    @Test
    public void framesAreTurnedUprightThenCutToTheCropOrRefused() {
        // A 4 x 2 frame whose luma counts its pixels; turned by 90 degrees it is 2 x 4.
        byte[] luma = {0, 10, 20, 30, 40, 50, 60, 70};
        ImageProxy frame = frame(4, 2, 90, luma, ImageFormat.YUV_420_888, new AtomicBoolean());

        Bitmap upright = BitmapUtils.INSTANCE.imageProxyToBitmap(frame, new Rect(0, 1, 2, 3));
        assertEquals(2, upright.getWidth());
        assertEquals(2, upright.getHeight());
        assertEquals(0xff323232, upright.getPixel(0, 0));
        assertEquals(0xff0a0a0a, upright.getPixel(1, 0));
        assertEquals(0xff3c3c3c, upright.getPixel(0, 1));

        Bitmap clamped = BitmapUtils.INSTANCE.imageProxyToBitmap(frame, new Rect(1, 3, 9, 9));
        assertEquals(1, clamped.getWidth() * clamped.getHeight());
        assertEquals(0xff1e1e1e, clamped.getPixel(0, 0));
        assertNull(BitmapUtils.INSTANCE.imageProxyToBitmap(frame, new Rect(2, 4, 9, 9)));
        assertNull(BitmapUtils.INSTANCE.imageProxyToBitmap(frame(4, 2, 0, luma, ImageFormat.JPEG, new AtomicBoolean()), new Rect(0, 0, 2, 2)));
    }

    /** A frame holding a QR code whose top left corner is at x, y of the frame. */
    private static ImageProxy frame(int width, int height, int rotation, int x, int y, AtomicBoolean closed) throws Exception {
        byte[] luma = new byte[width * height];
        Arrays.fill(luma, (byte) 255);
        BitMatrix code = new QRCodeWriter().encode("shelf A-01", BarcodeFormat.QR_CODE, 100, 100);
        for (int row = 0; row < code.getHeight(); row++) {
            for (int column = 0; column < code.getWidth(); column++) {
                if (code.get(column, row)) {
                    luma[(y + row) * width + x + column] = 0;
                }
            }
        }
        return frame(width, height, rotation, luma, ImageFormat.YUV_420_888, closed);
    }

    /** A YUV_420_888 frame as CameraX hands it to an analyzer: grey chroma, the given luma. */
    private static ImageProxy frame(int width, int height, int rotation, byte[] luma, int format, AtomicBoolean closed) {
        byte[] chroma = new byte[(width / 2) * (height / 2)];
        Arrays.fill(chroma, (byte) 128);
        ImageProxy.PlaneProxy[] planes = {plane(luma, width), plane(chroma, width / 2), plane(chroma, width / 2)};
        ImageInfo info = proxy(ImageInfo.class, name -> name.equals("getRotationDegrees") ? rotation : null);
        return proxy(ImageProxy.class, name -> {
            switch (name) {
                case "getFormat": return format;
                case "getWidth": return width;
                case "getHeight": return height;
                case "getPlanes": return planes;
                case "getImageInfo": return info;
                case "close": closed.set(true); return null;
                default: throw new UnsupportedOperationException(name);
            }
        });
    }

    private static ImageProxy.PlaneProxy plane(byte[] bytes, int rowStride) {
        return proxy(ImageProxy.PlaneProxy.class, name -> name.equals("getBuffer") ? ByteBuffer.wrap(bytes)
                : name.equals("getRowStride") ? rowStride : 1);
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, java.util.function.Function<String, Object> answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> answer.apply(method.getName()));
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
