package cn.com.heaton.blelibrary.ble;

import android.app.Fragment;
import android.content.pm.PackageManager;

import cn.com.heaton.blelibrary.ble.callback.IPermissionRequest;
import cn.com.heaton.blelibrary.ble.utils.PermissionUtils;

public class PermissionFragment extends Fragment {

    /**
     * Results with any other request code are ignored.
     */
    private static final int PERMISSION_REQUEST_CODE = 1234;

    private IPermissionRequest mCallback;

    public void requestPermission(String[] permissions, IPermissionRequest callback) {
        this.mCallback = callback;
        requestPermissions(permissions, PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // 1. Build permission result
            IPermissionRequest.PermissionResult permissionResultValue = PermissionUtils.getPermissionResult(this.getActivity(), permissions);

            // Only the first result decides granted; an empty array, as after a cancelled dialog,
            // counts as denied.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            // 2. Deliver result to callback
            if (mCallback != null) {
                mCallback.onResult(granted, permissionResultValue);
            }
            // 3. Remove fragment
            if (getActivity() != null) {
                // State loss is allowed because the result can arrive after the activity has saved
                // its state.
                getActivity().getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
        }
    }
}
