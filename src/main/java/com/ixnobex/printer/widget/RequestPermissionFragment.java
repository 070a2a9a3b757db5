/*
 * Invisible fragment that asks for permissions through BleManager as soon as its view exists,
 * reports the outcome, then removes itself. The caller sets a CheckPermissionCallback;
 * onViewCreated starts the request with code 9, and the result handler reports reject if any
 * permission was denied, resolve otherwise. The fragment is removed after the result even when no
 * callback was set.
 */
package com.ixnobex.printer.widget;

import static android.content.pm.PackageManager.PERMISSION_DENIED;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ixnobex.printer.ble.BleManager;

public class RequestPermissionFragment extends Fragment {

    private CheckPermissionCallback checkPermissionCallback;

    public void setCheckPermissionCallback(CheckPermissionCallback checkPermissionCallback) {
        this.checkPermissionCallback = checkPermissionCallback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An empty FrameLayout is returned so that onViewCreated runs, which is where the request
        // starts.
        return new FrameLayout(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Code 9 must match the case in onRequestPermissionsResult, or the result is ignored.
        BleManager.getInstance().requestPermission(null, this, 9);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 9: {
                boolean isReject = false;
                // One denial is enough for reject; an empty grantResults array finds no denial, so
                // resolve is reported.
                for (int i : grantResults) {
                    if (i == PERMISSION_DENIED) {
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
                // The fragment removes itself through the framework fragment manager, which
                // matches the android.app.Fragment it extends.
                getActivity().getFragmentManager()
                        .beginTransaction()
                        .remove(this)
                        .commit();
            }
            break;
        }
    }

    public interface CheckPermissionCallback {
        void resolve();

        void reject();
    }
}
