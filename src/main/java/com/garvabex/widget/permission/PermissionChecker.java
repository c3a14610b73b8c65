/*
 * request sorts the given permissions by whether the activity already holds them. When none is
 * missing the callback answers at once; otherwise a RequestFragment gets the missing ones plus the
 * already granted list and is added without a view. Its onCreate asks the system, and
 * onRequestPermissionsResult sorts the answer, removes the fragment and calls back exactly once.
 */
package com.garvabex.widget.permission;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Asks the system for permissions on an activity. Those not yet granted are requested through a
 * headless fragment, which receives the answer; the callback hears which were granted and which
 * refused.
 */
public class PermissionChecker {

    private static final String FRAGMENT_TAG = "garvabex_permission_checker";
    /**
     * Lets the fragment ignore permission answers meant for other requests.
     */
    private static final int REQUEST_CODE = 4321;

    public interface PermissionCallback {
        void onResult(boolean allGranted, List<String> grantedList, List<String> deniedList);
    }

    private final Activity activity;

    public PermissionChecker(Activity activity) {
        this.activity = activity;
    }

    public void request(PermissionCallback callback, String... permissions) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            // Each permission is checked one by one against the activity's current grants.
            boolean isGranted = ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
            (isGranted ? granted : denied).add(permission);
        }
        // An empty permissions argument also ends here: allGranted is true with both lists empty.
        if (denied.isEmpty()) {
            callback.onResult(true, granted, denied);
            return;
        }
        RequestFragment fragment = new RequestFragment();
        // Only the permissions still missing are asked for; granted ones are carried along for the
        // final answer.
        fragment.permissions = denied.toArray(new String[0]);
        fragment.granted = granted;
        fragment.callback = callback;
        // commitAllowingStateLoss lets the fragment be added even after the activity has saved its
        // state.
        activity.getFragmentManager().beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
    }

    /**
     * Public and static so the system can recreate it; its fields are not saved, so a recreated
     * instance has a null callback.
     */
    public static class RequestFragment extends Fragment {
        private String[] permissions;
        private List<String> granted;
        private PermissionCallback callback;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Recreated by the system after the process died: nobody waits for the answer.
            if (callback == null) {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            // Asked through the fragment, so the answer arrives in this fragment's
            // onRequestPermissionsResult.
            requestPermissions(permissions, REQUEST_CODE);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // callback is null again once an answer was delivered, so any repeat delivery is
            // ignored.
            if (requestCode != REQUEST_CODE || callback == null) {
                return;
            }
            List<String> denied = new ArrayList<>();
            for (int i = 0; i < permissions.length; i++) {
                // Guards against a grantResults array shorter than permissions; a missing entry
                // counts as refused.
                boolean isGranted = i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED;
                (isGranted ? granted : denied).add(permissions[i]);
            }
            // A cancelled request answers with no permissions: all of them stay refused.
            if (permissions.length == 0) {
                Collections.addAll(denied, this.permissions);
            }
            // The fragment is removed and the callback cleared before calling back, so the
            // callback runs only once.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            PermissionCallback result = callback;
            callback = null;
            // Example: asking A, B and C with A already held, the user allows B and refuses C:
            // granted is A and B, denied is C, allGranted false.
            result.onResult(denied.isEmpty(), granted, denied);
        }
    }
}
