/*
 * Asks for RECORD_AUDIO from a fragment added to the current activity, so the permission result
 * reaches this class rather than the activity. The request starts once the view exists, and the
 * answer goes to the CheckPermissionCallback set beforehand. The fragment then removes itself.
 */
package com.ixnobex.sound_record;

import android.Manifest;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class RequestPermissionFragment extends Fragment {
    private static final int REQUEST_CODE = 10;

    public interface CheckPermissionCallback {
        void resolve();

        void reject();
    }

    private CheckPermissionCallback checkPermissionCallback;


    public void setCheckPermissionCallback(CheckPermissionCallback checkPermissionCallback) {
        this.checkPermissionCallback = checkPermissionCallback;
    }

    /**
     * Returning a view, even an empty one, is what makes onViewCreated run for a fragment added
     * without a container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CODE) return;
        // Any denied entry leads to reject, and so does an empty result array, as when the
        // request is interrupted.
        boolean isReject = grantResults.length == 0;
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                isReject = true;
                break;
            }
        }
        if (checkPermissionCallback != null) {
            if (isReject) {
                checkPermissionCallback.reject();
            } else {
                checkPermissionCallback.resolve();
            }
        }
        // Removes the fragment after each answer, so each checkPermission call adds a fresh one.
        getActivity().getFragmentManager().beginTransaction().remove(this).commit();
    }
}
