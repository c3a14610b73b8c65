/*
 * Bridges a native dialog view to the Unity side. createView builds and positions the dialog,
 * setData applies a JSON object of texts and flags to it, and callbacks are forwarded to it.
 * setData and setDialogCallback both do nothing until createView has run, so the view must be
 * created first. setData applies only the keys that are present and leaves the other fields as
 * they were.
 */
package com.garvabex.widget.unity.common;

import android.content.Context;

import com.garvabex.widget.IHTView;
import com.garvabex.widget.common.CommonDialogView;
import com.garvabex.widget.unity.BaseViewController;
import com.garvabex.widget.unity.NativeViewCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonDialogController extends BaseViewController {
    private CommonDialogView dialogView;

    public CommonDialogController(String viewId) {
        super(viewId);
    }

    @Override
    protected IHTView createView(Context context, int x, int y) {
        dialogView = new CommonDialogView(context);
        dialogView.setPosition(x, y);
        return dialogView;
    }

    @Override
    public void setData(String jsonData) {
        if (dialogView == null) {
            return;
        }
        try {
            // A malformed string is caught and printed, and the dialog stays unchanged. A
            // non-boolean showCloseIcon throws partway through, so the texts already applied stay
            // set and strongButton is skipped.
            JSONObject jsonObject = new JSONObject(jsonData);
            if (jsonObject.has("title")) {
                String title = jsonObject.getString("title");
                dialogView.setTitle(title);
            }
            if (jsonObject.has("content")) {
                String content = jsonObject.getString("content");
                dialogView.setContent(content);
            }

            if (jsonObject.has("cancelText")) {
                String cancelText = jsonObject.getString("cancelText");
                dialogView.setCancelText(cancelText);
            }

            if (jsonObject.has("confirmText")) {
                String confirmText = jsonObject.getString("confirmText");
                dialogView.setConfirmText(confirmText);
            }

            if (jsonObject.has("showCloseIcon")) {
                boolean showCloseIcon = jsonObject.getBoolean("showCloseIcon");
                dialogView.setShowCloseIcon(showCloseIcon);
            }
            if (jsonObject.has("strongButton")) {
                boolean strongButton = jsonObject.getBoolean("strongButton");
                dialogView.setStrongButton(strongButton);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void setNativeViewCallback(NativeViewCallback callback) {
        // Only NativeDialogCallback instances are passed on; any other NativeViewCallback is
        // ignored without notice.
        if (callback instanceof NativeDialogCallback) {
            setDialogCallback((NativeDialogCallback) callback);
        }
    }

    /**
     * If this is called before createView, the callback is dropped rather than kept for later.
     */
    public void setDialogCallback(CommonDialogView.DialogCallback callback) {
        if (dialogView != null) {
            dialogView.setDialogCallback(callback);
        }
    }
}
