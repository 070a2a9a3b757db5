/*
 * Runs recording inside a foreground service that holds audio focus for the whole session. The
 * static startRecord and stopRecord helpers send action intents, and onStartCommand asks for focus
 * before driving the shared FEAudioManager. Every ending path goes through stop, which reports
 * completion and stops the service; these paths are a stop intent, reaching the maximum duration,
 * a recorder error, and focus loss. onCreate posts the foreground notification before any command
 * is handled, which a foreground-service start on O and later requires.
 */
package com.ixnobex.sound_record;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class RecordService extends Service {

    private static final String START_RECORDER = "com.ixnobex.recorder.start";
    private static final String STOP_RECORDER = "com.ixnobex.recorder.stop";

    private static final String CHANNEL_ID = "com.ixnobex.recorder";
    private static final String CHANNEL_NAME = "媒体服务";
    private static final int FOREGROUND_ID = 9;

    private AudioManager audioManager;
    /**
     * Gains need no action because recording is already running. A permanent or transient loss
     * gives up focus and ends the recording as not active. Other focus changes, such as a loss
     * with ducking, match no case and are ignored.
     */
    private final AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (audioManager != null) {
                        audioManager.abandonAudioFocus(this);
                    }
                    stop(false);
                    break;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();


        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setContentTitle("录音服务正在运行")
                .setSmallIcon(R.mipmap.ic_recorder)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        // From O a notification shows only on an existing channel, so the channel is created
        // before startForeground posts the notification built above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            // 调用系统创建通道
            NotificationManager manager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);

        }
        // From R the microphone foreground type is passed, so the service may keep using the
        // microphone while in the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            startForeground(
                    FOREGROUND_ID,
                    builder.build(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            );
        } else {
            startForeground(FOREGROUND_ID, builder.build());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent; the recording it served is gone, so the
        // service stops instead of keeping its notification up.
        if (intent == null || intent.getAction() == null) {
            stopSelf();
            return START_STICKY;
        }
        String action = intent.getAction();
        if (action.equals(START_RECORDER)) {
            audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            // Recording starts only once focus is granted. The intent extras carry the file path
            // and the limit in seconds, with -1 meaning no limit.
            int result = audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                FEAudioManager.getInstance().startRecord(intent.getStringExtra("FILE_PATH"), intent.getIntExtra("MAX_DURATION", -1), new FEAudioManager.FEAudioRecordListener() {
                    @Override
                    public void recordFinish() {
                        // Reaching the limit counts as an active finish and an error counts as not
                        // active; both give up focus first.
                        audioManager.abandonAudioFocus(audioFocusChangeListener);
                        stop(true);
                    }

                    @Override
                    public void recordError() {
                        audioManager.abandonAudioFocus(audioFocusChangeListener);
                        stop(false);
                    }
                });
            } else {
                // When focus is refused, the service stops itself and the plugin receives an error
                // event instead of a completion.
                audioManager.abandonAudioFocus(audioFocusChangeListener);
                stopSelf();
                FEAudioManager.getInstance().recordError("当前不能录音");
            }
        } else if (action.equals(STOP_RECORDER)) {
            if (audioManager != null) {
                audioManager.abandonAudioFocus(audioFocusChangeListener);
            }
            stop(true);
        }
        return START_STICKY;
    }

    /**
     * Fires complete through FEAudioManager before stopSelf, so the listener gets the result while
     * the service shuts down. onDestroy then removes the notification.
     */
    private void stop(boolean isActive) {
        FEAudioManager.getInstance().stopRecord(isActive);
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
    }

    /**
     * A null maxDuration is stored as a null extra, which getIntExtra reads back as the -1
     * default. On O and later startForegroundService is used, and its promise is kept because
     * onCreate always calls startForeground.
     */
    public static void startRecord(Context context, String filePath, Integer maxDuration) {
        Intent intent = new Intent(context, RecordService.class);
        intent.setAction(START_RECORDER);
        intent.putExtra("FILE_PATH", filePath);
        intent.putExtra("MAX_DURATION", maxDuration);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Uses the same kind of start as startRecord. If no service is running, a new one is created,
     * posts its notification, and then ends at once through stop(true).
     */
    public static void stopRecord(Context context) {
        Intent intent = new Intent(context, RecordService.class);
        intent.setAction(STOP_RECORDER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

}
