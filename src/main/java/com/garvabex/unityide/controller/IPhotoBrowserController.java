/*
 * Declares how a host opens a size-limited photo chooser and passes Android permission answers
 * back into it.
 */
package com.garvabex.unityide.controller;

import com.garvabex.unityide.unitycall.CallbackObject;

public interface IPhotoBrowserController {

    void openPhotoBrowser(int maxWidth, int maxHeight, CallbackObject callback);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);




}
