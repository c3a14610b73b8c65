package cn.com.heaton.blelibrary.ble.callback;

/**
 * 相关权限申请结果回调
 */

public interface IPermissionRequest {

    /**
     * permissionResult is null when PermissionUtils.requestPermissions finds the permissions
     * already granted.
     */
    void onResult(boolean granted, PermissionResult permissionResult);

    enum PermissionResult {
        //权限申请成功
        PERMISSION_GRANTED(0),
        //权限被拒绝
        PERMISSION_DENIED(-1),
        //永久拒绝权限申请
        PERMISSION_ALWAYS_DENIED(-2);

        int value;

        PermissionResult(int value) {
            this.value = value;
        }
    }
}
