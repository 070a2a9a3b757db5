/*
 * Wraps one MediaRecorder and the microphone-permission flow behind a process-wide singleton, so
 * the plugin and the recording service share the same recorder, output path and listener.
 * checkPermission always ends in one of the FEAudioListener callbacks: either at once, after a
 * permission fragment answers, or after a dialog choice. startRecord stores the path and reports
 * trouble with that one recording to the FEAudioRecordListener it is given. stopRecord always
 * reports completion, with that stored path, to the FEAudioListener set through
 * setFeAudioListener.
 */
package com.ixnobex.sound_record;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.IOException;

public class FEAudioManager {
    /**
     * Set by startRecord, and set back to null by startRecord or stopRecord after release, even
     * when stop, prepare or start threw, so at most one recorder holds the microphone.
     */
    private MediaRecorder mediaRecorder;
    /**
     * Path of the most recent startRecord call. stopRecord passes it to complete, so it stays null
     * until a recording has been started.
     */
    private String path;
    private static FEAudioManager instance;
    private FEAudioListener feAudioListener;

    /**
     * Callbacks for one recording, passed in each startRecord call. recordFinish fires only when
     * the recorder reports its maximum duration reached; recordError fires on recorder errors or
     * setup exceptions.
     */
    public interface FEAudioRecordListener {
        void recordFinish();

        void recordError();
    }

    /**
     * Session-level callbacks held in the shared feAudioListener field. Permission outcomes come
     * from checkPermission, complete comes from stopRecord, and recordError(String) comes from
     * recordError.
     */
    public interface FEAudioListener {
        void permissionReject();

        void settingPermission();

        void readyRecord();

        void recordError(String msg);

        void complete(boolean isActive,String path);
    }

    private FEAudioManager() {
    }

    /**
     * Synchronized so that concurrent first calls cannot create two managers, and every caller
     * sees the same recorder state.
     */
    public static synchronized FEAudioManager getInstance() {
        if (instance == null) {
            instance = new FEAudioManager();
        }
        return instance;
    }

    /**
     * Reports readyRecord right away when RECORD_AUDIO is granted or the platform is older than M,
     * which has no runtime permissions. Otherwise context must be an Activity, because the cast
     * below throws for any other context.
     */
    public void checkPermission(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            int checkSelfPermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO);
            if (checkSelfPermission == PackageManager.PERMISSION_GRANTED) {
                if (feAudioListener != null) {
                    feAudioListener.readyRecord();
                }
            } else {
                Activity activity = (Activity) context;
                // shouldShowRequestPermissionRationale is false both before the first request and
                // after the user chose not to be asked again. In that case the system dialog is
                // raised from a fragment, whose answer comes back through resolve or reject.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)) {
                    RequestPermissionFragment requestPermissionFragment = new RequestPermissionFragment();
                    requestPermissionFragment.setCheckPermissionCallback(new RequestPermissionFragment.CheckPermissionCallback() {
                        @Override
                        public void resolve() {
                            if (feAudioListener != null) {
                                feAudioListener.readyRecord();
                            }
                        }

                        @Override
                        public void reject() {
                            if (feAudioListener != null) {
                                feAudioListener.permissionReject();
                            }
                        }
                    });
                    // commitAllowingStateLoss lets the fragment be added even after the activity
                    // has saved its state, where a plain commit would throw.
                    activity.getFragmentManager().beginTransaction().add(requestPermissionFragment, "RequestPermissionFragment").commitAllowingStateLoss();
                } else {
                    // After an earlier refusal the user gets a choice instead. The positive button
                    // reports permissionReject; the negative button reports settingPermission and
                    // opens this app's system settings page.
                    AlertDialog dialog = new AlertDialog.Builder(context).setTitle("提示")
                            .setMessage("是否打开麦克权限?")
                            .setPositiveButton("取消", (dialog1, which) -> {
                                Log.e("TAG", "权限拒绝3");
                                if (feAudioListener != null) {
                                    feAudioListener.permissionReject();
                                }
                            })
                            .setNegativeButton("设置", (dialog1, which) -> {
                                if (feAudioListener != null) {
                                    feAudioListener.settingPermission();
                                }
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                // The package-scheme URI built from this app's package name makes
                                // the details screen open for this app.
                                Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                                intent.setData(uri);
                                context.startActivity(intent);
                            }).create();
                    dialog.show();
                }
            }
        } else {
            if (feAudioListener != null) {
                feAudioListener.readyRecord();
            }
        }
    }


    public void setFeAudioListener(FEAudioListener feAudioListener) {
        this.feAudioListener = feAudioListener;
    }


    /**
     * Returns whole seconds, rounded down, so a file whose metadata says 2500 ms gives 2. A null
     * path or a missing file gives 0.
     */
    public int getDuration(String filePath) {
        if (filePath == null) {
            return 0;
        }
        File soundFile = new File(filePath);
        if (soundFile.exists()) {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                mmr.setDataSource(filePath);
                String durationStr =
                        mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                return (int) Math.floor(Integer.parseInt(durationStr) / 1000D);
            } finally {
                try {
                    mmr.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return 0;
    }

    /**
     * Any previous recorder is stopped and released first. All steps run inside one try block, so
     * a setup or start failure reaches recordError instead of the caller.
     */
    public void startRecord(String path, Integer maxDuration, FEAudioRecordListener feAudioRecordListener) {
        try {
            if (mediaRecorder != null) {
                mediaRecorder.stop();
                mediaRecorder.release();
                mediaRecorder = null;
            }
            // Creates the parent directory of the target file. A path with no '/' makes
            // lastIndexOf return -1, so substring throws, and that ends in recordError.
            String dir = path.substring(0, path.lastIndexOf("/"));
            File dirFile = new File(dir);
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }
            this.path = path;
            mediaRecorder = new MediaRecorder();
            // MediaRecorder needs the source, then the output format, then the encoder, in this
            // order, with the encoder settings applied before prepare. The result is mono AAC at
            // 44.1 kHz and 128 kbps in an MPEG-4 container.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setAudioSamplingRate(44100);
            mediaRecorder.setAudioEncodingBitRate(128000);
            mediaRecorder.setAudioChannels(1);
            mediaRecorder.setOnErrorListener((mediaRecorder, what, extra) -> {
                if (feAudioRecordListener != null) {
                    feAudioRecordListener.recordError();
                }
            });
            // Only the max-duration info becomes recordFinish; every other info event is ignored.
            mediaRecorder.setOnInfoListener((mediaRecorder, what, extra) -> {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    if (feAudioRecordListener != null) {
                        feAudioRecordListener.recordFinish();
                    }
                }
            });
            // Null or -1 means no limit. Otherwise seconds are turned into milliseconds, so 60
            // becomes 60000.
            if (maxDuration != null && maxDuration != -1) {
                mediaRecorder.setMaxDuration(maxDuration * 1000);
            }
            mediaRecorder.setOutputFile(path);
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            if (mediaRecorder != null) {
                mediaRecorder.release();
                mediaRecorder = null;
            }
            if (feAudioRecordListener != null) {
                feAudioRecordListener.recordError();
            }
        }
    }

    /**
     * MediaRecorder pause and resume exist only from API N, so on older devices these calls do
     * nothing and recording goes on.
     */
    public void pause() {
        if (mediaRecorder != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mediaRecorder.pause();
        }
    }

    public void resume() {
        if (mediaRecorder != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mediaRecorder.resume();
        }
    }


    /**
     * Lets other code, such as the service when audio focus is refused, push an error message out
     * through the shared listener.
     */
    public void recordError(String msg) {
        if (feAudioListener!=null){
            feAudioListener.recordError(msg);
        }
    }

    /**
     * The finally block makes complete fire even when stop throws or no recorder exists, always
     * with the last stored path. isActive is passed through unchanged. A recorder whose stop
     * threw, as it does when no audio was received yet, is released all the same.
     */
    public void stopRecord(boolean isActive) {
        try {
            if (mediaRecorder != null) {
                mediaRecorder.stop();
                mediaRecorder.release();
                mediaRecorder = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            mediaRecorder.release();
            mediaRecorder = null;
        } finally {
            if (feAudioListener!=null){
                feAudioListener.complete(isActive,path);
            }
        }
    }

    private SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("sound_record", Context.MODE_PRIVATE);
    }

}
