/*
 * Tests the sound-record plugin through the engine messenger. Calls on sound_record get replies,
 * and status events arrive on sound_record_event into events, opened in start(). The tests act as
 * the system by building RecordService from each start intent the plugin asked for. They read
 * FEAudioManager's singleton recorder by reflection to check MediaRecorder state.
 */
package com.ixnobex.sound_record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.jaltalin.shopkeeper.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;

@RunWith(RobolectricTestRunner.class)
public class SoundRecordPluginTest {
    private MainActivity activity;
    private BinaryMessenger dart;
    private List<Object> events;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        // The tests read this list after acting, by index in arrival order, so each index is the
        // nth event of that test.
        events = dart.listen("sound_record_event", null);
    }

    @Test
    public void checkCanRecordReportsReadyOrThePermissionAnswer() {
        dart.send("sound_record", "checkCanRecord", null);
        idle();
        RequestPermissionFragment fragment = (RequestPermissionFragment) activity.getFragmentManager().findFragmentByTag("RequestPermissionFragment");
        // Without the permission, the fragment asks for it; under Robolectric the request shows up
        // as a started ACTION_REQUEST_PERMISSIONS activity naming RECORD_AUDIO.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        assertEquals(Manifest.permission.RECORD_AUDIO, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
        fragment.onRequestPermissionsResult(10, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        // The denial reaches Dart as event 0, with the PERMISSION_DENIED type.
        assertEquals(RecordStatus.PERMISSION_DENIED.getType(), type(0));

        // Refused before: the user may open the settings instead.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        dart.send("sound_record", "checkCanRecord", null);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // With a rationale due, the plugin shows a dialog; its negative button sends
        // SETTING_PERMISSION and opens this app's details settings.
        assertEquals(RecordStatus.SETTING_PERMISSION.getType(), type(1));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        dart.send("sound_record", "checkCanRecord", null);
        // Once the permission is granted, READY_RECORD arrives as event 2 straight from the call,
        // with no dialog and no looper idling.
        assertEquals(RecordStatus.READY_RECORD.getType(), type(2));
    }

    @Test
    public void startAndStopRecordRecordIntoThePathInAForegroundService() throws Exception {
        // The path sits in nested folders under the cache dir; the check below shows the parent
        // exists once recording starts.
        String path = new File(activity.getCacheDir(), "records/new/voice.m4a").getPath();
        Map<?, ?> reply = (Map<?, ?>) dart.send("sound_record", "startRecord", args(path, 60)).getValue();
        // The reply comes before any recording; the recording itself runs in RecordService once
        // that service is started.
        assertEquals(true, reply.get("success"));

        ServiceController<RecordService> service = startService();
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        // The service holds audio focus requested with AUDIOFOCUS_GAIN.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, audioManager().getLastAudioFocusRequest().durationHint);
        assertTrue(new File(path).getParentFile().isDirectory());
        ShadowMediaRecorder recorder = shadowOf(recorder());
        assertEquals(path, recorder.getOutputPath());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        // MAX_DURATION is in seconds: 60 becomes a 60000 ms recorder limit.
        assertEquals(60000, recorder.getMaxDuration());

        reply = (Map<?, ?>) dart.send("sound_record", "stopRecord", null).getValue();
        assertEquals(true, reply.get("success"));
        assertNull(reply.get("msg"));
        // stopRecord reaches the service as another start intent, delivered here as start id 2.
        // The service then sends COMPLETE and stops itself.
        service.withIntent(shadowOf(activity.getApplication()).getNextStartedService()).startCommand(0, 2);
        Map<?, ?> complete = (Map<?, ?>) events.get(0);
        assertEquals(RecordStatus.COMPLETE.getType(), complete.get("type"));
        assertEquals(true, complete.get("isActive"));
        assertEquals(path, complete.get("path"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    /** A recorder stopped before it has received any audio throws, as MediaRecorder does on a device. */
    @Implements(MediaRecorder.class)
    public static class ShadowRecorderWithoutAudio extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void stop() {
            throw new RuntimeException("stop failed: no valid audio data");
        }
    }

    @Test
    @Config(shadows = ShadowRecorderWithoutAudio.class)
    public void aRecordingStoppedAtOnceIsReleasedAndTheNextOneStarts() throws Exception {
        String path = new File(activity.getCacheDir(), "short.m4a").getPath();
        dart.send("sound_record", "startRecord", args(path, null));
        ServiceController<RecordService> service = startService();
        // Keeps the recorder of this first recording to check its state after the failing stop.
        MediaRecorder first = recorder();
        dart.send("sound_record", "stopRecord", null);
        service.withIntent(shadowOf(activity.getApplication()).getNextStartedService()).startCommand(0, 2);
        // Although stop throws under this shadow, an event with isActive true still arrives and
        // the first recorder ends up released.
        assertEquals(true, ((Map<?, ?>) events.get(0)).get("isActive"));
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(first).getState());

        dart.send("sound_record", "startRecord", args(path, null));
        startService();
        // recorder() now returns a fresh recorder that is recording, so the failed stop did not
        // block the next start.
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder()).getState());
        // Starting a recording adds no event: the only one is still the stop's.
        assertEquals(1, events.size());
        // The recorder is shared by the process: no recording is left running for the next test.
        FEAudioManager.getInstance().stopRecord(true);
    }

    @Test
    public void refusedAudioFocusGivesAnErrorEventAndAnEmptyPathIsRefused() {
        // An empty path is refused in the reply itself, and no service is started.
        Map<?, ?> reply = (Map<?, ?>) dart.send("sound_record", "startRecord", args("", 60)).getValue();
        assertEquals(false, reply.get("success"));
        assertEquals("文件路径不能为空", reply.get("msg"));
        assertNull(shadowOf(activity.getApplication()).peekNextStartedService());

        dart.send("sound_record", "startRecord", args(new File(activity.getCacheDir(), "a.m4a").getPath(), null));
        // Queued before the service is built, so the service's focus request is the one refused.
        audioManager().setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        ServiceController<RecordService> service = startService();
        // The refusal becomes an ERROR event, and the service stops itself.
        assertEquals(RecordStatus.ERROR.getType(), type(0));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void getDurationGivesWholeSecondsAndPlatformVersionTheRelease() throws Exception {
        File file = new File(activity.getCacheDir(), "voice.m4a");
        assertTrue(file.createNewFile());
        // The metadata says 2500 ms and the reply below is 2, so the duration is cut to whole
        // seconds rather than rounded to 3.
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2500");

        assertEquals(2, duration(file.getPath()));
        // A file with no metadata, here one that does not exist, gives 0 rather than an error.
        assertEquals(0, duration(new File(activity.getCacheDir(), "missing.m4a").getPath()));
        assertEquals("Android " + Build.VERSION.RELEASE, dart.send("sound_record", "getPlatformVersion", null).getValue());
    }

    private int duration(String path) {
        // Sends getDuration with the path and a null MAX_DURATION, then reads the reply's duration
        // as an int.
        return (int) ((Map<?, ?>) dart.send("sound_record", "getDuration", args(path, null)).getValue()).get("duration");
    }

    /**
     * Builds the argument map with FILE_PATH and MAX_DURATION keys; a null maxDuration is still
     * put, as a null value.
     */
    private static Map<String, Object> args(String path, Integer maxDuration) {
        Map<String, Object> args = new HashMap<>();
        args.put("FILE_PATH", path);
        args.put("MAX_DURATION", maxDuration);
        return args;
    }

    /** The system starts the service the plugin asked for. */
    private ServiceController<RecordService> startService() {
        Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
        // Creates the service and delivers that intent with start id 1; later intents are sent
        // with startCommand on the returned controller.
        return Robolectric.buildService(RecordService.class, intent).create().startCommand(0, 1);
    }

    private org.robolectric.shadows.ShadowAudioManager audioManager() {
        return shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));
    }

    /**
     * Reads FEAudioManager's private mediaRecorder field by reflection. This gives the recorder in
     * use at that moment, which changes between recordings.
     */
    private static MediaRecorder recorder() throws Exception {
        Field field = FEAudioManager.class.getDeclaredField("mediaRecorder");
        field.setAccessible(true);
        return (MediaRecorder) field.get(FEAudioManager.getInstance());
    }

    private int type(int index) {
        // Returns the type code of the event at that index, as an int.
        return (int) ((Map<?, ?>) events.get(index)).get("type");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
