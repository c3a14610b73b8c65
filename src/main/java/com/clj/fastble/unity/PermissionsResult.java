/*
 * Outcomes of the environment and permission checks, each with a fixed integer from getValue.
 * UnityMessage maps them to a request type and to a BLEError.
 */
package com.clj.fastble.unity;

public enum PermissionsResult {
    NONE(-1),
    PERMISSIONS_GRANTED(0),
    PERMISSIONS_DENIED(1),
    PERMISSIONS_LOCATION_DENIED(2),
    NOT_SUPPORT_BL(3),
    NOT_SUPPORT_BLE(4),
    NO_OPEN_BLUETOOTH(5),
    NOT_OPEN_GPS(6),
    PERMISSIONS_NEARBY_DENIED(7);

    private int value;

    PermissionsResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
