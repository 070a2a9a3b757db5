/*
 * Tests the printer plugin end to end through the engine messenger. Each devicePrint call carries
 * a template code and a JSON label list. The tests then play the user and the system: they grant
 * permissions, switch Bluetooth on, broadcast a found device and tap it in the picker. Printed
 * output is read back as the INFO logs under the PrinterHelper tag, one per job. Every test gets a
 * fresh activity from start(), and waitFor polls with real sleeps as well as looper idling, so
 * work off the main thread has time to log.
 */
package com.ixnobex.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixnobex.printer.widget.BleSelectDialog;
import com.ixnobex.printer.widget.ProgressBar;
import com.ixnobex.printer.widget.RequestPermissionFragment;
import com.jaltalin.shopkeeper.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import io.flutter.plugin.common.BinaryMessenger;

@RunWith(RobolectricTestRunner.class)
public class PrinterPluginTest {
    /**
     * Two labels in order: the first test expects job 0 to carry A-01, Apples and NO-1, and job 1
     * to carry B-02, Pears and NO-2.
     */
    private static final String LABELS = "[{\"shelfCode\":\"A-01\",\"name\":\"Apples\",\"orderDate\":\"2024-10-21\",\"code\":\"C-100\",\"orderNo\":\"NO-1\"},"
            + "{\"shelfCode\":\"B-02\",\"name\":\"Pears\",\"orderDate\":\"2024-10-22\",\"code\":\"C-200\",\"orderNo\":\"NO-2\"}]";

    private MainActivity activity;
    private BinaryMessenger dart;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    @Test
    public void devicePrintAsksPermissionPicksAPrinterAndPrintsEachLabelThenPrintsAgainOnTheLink() {
        // The reply says success at once, before any permission, Bluetooth or printer step has
        // happened.
        assertEquals(true, print(1, LABELS).get("success"));
        idle();

        // The Bluetooth permissions are asked from the permission fragment; the user grants them.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.BLUETOOTH_CONNECT));
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        // One grant result per requested permission, all granted, handed to the fragment the way
        // the system's answer would be.
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        ((RequestPermissionFragment) activity.getFragmentManager().findFragmentByTag("RequestPermissionFragment"))
                .onRequestPermissionsResult(9, request.requestedPermissions, granted);
        idle();

        // Bluetooth is off: the user is asked to switch it on, and discovery starts once it is on.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals("蓝牙未打开", ShadowToast.getTextOfLatestToast());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The state change is announced by broadcast, and discovery is checked only after that
        // broadcast has been delivered.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());

        BleSelectDialog picker = discover("HY-A300", "00:11:22:33:44:55");
        RecyclerView.ViewHolder row = ((RecyclerView) picker.findViewById(R.id.rv)).findViewHolderForAdapterPosition(0);
        assertEquals("HY-A300", ((TextView) row.itemView.findViewById(R.id.tv_device_name)).getText().toString());
        row.itemView.performClick();
        assertFalse(picker.isShowing());
        // Tapping a row closes the picker, and a ProgressBar dialog is the latest one shown while
        // the jobs go out.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressBar);

        // Waits for one job per label; by then the progress dialog is closed.
        List<String> jobs = waitForJobs(2);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(jobs.get(0).contains("A-01") && jobs.get(0).contains("Apples") && jobs.get(0).contains("订单号:NO-1"));
        assertTrue(jobs.get(1).contains("B-02") && jobs.get(1).contains("Pears") && jobs.get(1).contains("订单号:NO-2"));
        // 608 is the label height in dots, 76 mm at 8 dots per mm. The doubled backslashes mean
        // the logged job holds its line breaks as backslash-n text.
        assertTrue(jobs.get(0).startsWith("! 0 200 200 608 1") && jobs.get(0).endsWith("FORM\\nPRINT\\n"));

        // Connected: the status is checked and the label printed without the picker.
        print(1, "[{\"shelfCode\":\"C-03\",\"name\":\"Plums\",\"orderNo\":\"NO-3\"}]");
        // Index 2 is this third job; the picker from before stays closed.
        assertTrue(waitForJobs(3).get(2).contains("Plums"));
        assertFalse(picker.isShowing());

        print(1, "not json");
        // Unparseable print data is reported by toast, which may only appear after further looper
        // rounds, hence the wait.
        waitFor(() -> "打印异常".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void devicePrintWithoutPrintDataRepliesFailureWithItsMessage() {
        Map<String, Object> args = new HashMap<>();
        args.put("templateType", 1);
        Map<?, ?> reply = (Map<?, ?>) dart.send("printer", "devicePrint", args).getValue();

        assertEquals(false, reply.get("success"));
        assertEquals("templateType或者printData未传", reply.get("msg"));
    }

    @Test
    public void aPrintRepeatedAfterDiscoveryEndedLeavesNoReceiverUnknownTemplatesPrintNothingAndClosePrintDisconnects() {
        // Permissions and Bluetooth are ready up front, so print goes straight to discovery
        // without the grant and enable steps.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        print(1, LABELS);
        idle();
        // Discovery is cancelled before the same print is repeated; the receiver count below shows
        // that the repeat registered no second state receiver.
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        print(1, LABELS);
        idle();
        assertEquals(1, receivers(BluetoothAdapter.ACTION_STATE_CHANGED));
        BleSelectDialog picker = discover("HY-B200", "00:11:22:33:44:66");
        ((RecyclerView) picker.findViewById(R.id.rv)).findViewHolderForAdapterPosition(0).itemView.performClick();
        waitForJobs(2);
        // After a device is picked, no receiver for found devices is left registered.
        assertEquals(0, receivers(BluetoothDevice.ACTION_FOUND));

        // A template code without a template prints nothing, and the next label still prints.
        assertEquals(true, print(7, LABELS).get("success"));
        print(1, "[{\"shelfCode\":\"D-04\"}]");
        assertTrue(waitForJobs(3).get(2).contains("D-04"));

        // closePrint takes no arguments; after it, the next print has to go through discovery and
        // the picker again.
        Map<?, ?> reply = (Map<?, ?>) dart.send("printer", "closePrint", null).getValue();
        assertEquals(true, reply.get("success"));

        print(1, LABELS);
        idle();
        discover("HY-B200", "00:11:22:33:44:66");
        // The same picker object as before is shown again, so the dialog is reused from one
        // connection to the next.
        assertTrue(picker.isShowing());
    }

    /**
     * Returns the plugin's immediate reply map for a devicePrint call with the given template code
     * and JSON text.
     */
    private Map<?, ?> print(int templateType, String printData) {
        Map<String, Object> args = new HashMap<>();
        args.put("templateType", templateType);
        args.put("printData", printData);
        return (Map<?, ?>) dart.send("printer", "devicePrint", args).getValue();
    }

    /** The radio finds a printer; the picker lists it. */
    private BleSelectDialog discover(String name, String address) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        // The device gets a name, which the picker row shows, and a service UUID before
        // ACTION_FOUND is broadcast.
        shadowOf(device).setUuids(new ParcelUuid[]{ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB")});
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
        // Takes the first shown BleSelectDialog; get() throws if none was shown, which fails the
        // test.
        BleSelectDialog picker = (BleSelectDialog) ShadowDialog.getShownDialogs().stream()
                .filter(dialog -> dialog instanceof BleSelectDialog).findFirst().get();
        assertTrue(picker.isShowing());
        return picker;
    }

    /**
     * Counts the application's registered receivers whose filters include the action.
     */
    private long receivers(String action) {
        return shadowOf(activity.getApplication()).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.intentFilter.hasAction(action)).count();
    }

    /** The CPCL jobs sent to the printer so far, once there are count of them. */
    private static List<String> waitForJobs(int count) {
        // Logs of other levels under the same tag are not counted as jobs.
        waitFor(() -> ShadowLog.getLogsForTag("PrinterHelper").stream().filter(log -> log.type == Log.INFO).count() >= count);
        return ShadowLog.getLogsForTag("PrinterHelper").stream().filter(log -> log.type == Log.INFO)
                .map(log -> log.msg).collect(Collectors.toList());
    }

    /**
     * Runs up to 400 rounds of idling plus a 25 ms sleep, about 10 seconds, then makes one last
     * assert, so a condition that is never met fails the test instead of hanging.
     */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Runs the main looper's due tasks, such as delivered broadcasts and posted callbacks.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
