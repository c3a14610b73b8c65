/*
 * Builds a reusable confirm-or-cancel dialog on BaseFloatView. addContentView inflates the layout
 * and keeps references to its text views and close icon. The setters configure those views before
 * the dialog is shown, and the registered DialogCallback hears the user's choice. The cancel
 * button and the close icon share one listener, so a callback cannot tell which of the two was
 * used.
 */
package com.garvabex.widget.common;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvabex.widget.BaseFloatView;
import com.garvabex.widget.R;

/**
 * A dialog with title, content, cancel and confirm. Either button, and the close icon as a
 * cancel, dismisses it and tells the callback.
 */
public class CommonDialogView extends BaseFloatView {
    private TextView tvTitle;
    private TextView tvContent;
    private TextView tvCancel;
    private TextView tvConfirm;
    private View ivClose;
    private DialogCallback dialogCallback;

    public interface DialogCallback {
        void onConfirm();

        void onCancel();
    }

    public CommonDialogView(Context context) {
        super(context);
    }

    @Override
    protected void addContentView(ViewGroup viewGroup) {
        // inflate with a non-null parent and no attach flag attaches the layout to viewGroup, so
        // the findViewById calls below can find its children.
        LayoutInflater.from(getContext()).inflate(R.layout.w_view_common_dialog, viewGroup);
        tvTitle = findViewById(R.id.tv_dialog_title);
        tvContent = findViewById(R.id.tv_dialog_content);
        tvCancel = findViewById(R.id.tv_dialog_cancel);
        tvConfirm = findViewById(R.id.tv_dialog_confirm);
        ivClose = findViewById(R.id.iv_dialog_close);
        // The dialog hides before the callback runs, so a callback that reconfigures the dialog
        // and shows it again is not undone by the hide.
        tvConfirm.setOnClickListener(v -> {
            hide();
            if (dialogCallback != null) {
                dialogCallback.onConfirm();
            }
        });
        OnClickListener cancel = v -> {
            hide();
            if (dialogCallback != null) {
                dialogCallback.onCancel();
            }
        };
        tvCancel.setOnClickListener(cancel);
        ivClose.setOnClickListener(cancel);
    }

    public void setTitle(String title) {
        tvTitle.setText(title);
    }

    public void setContent(String content) {
        tvContent.setText(content);
    }

    public void setCancelText(String text) {
        tvCancel.setText(text);
    }

    public void setConfirmText(String text) {
        tvConfirm.setText(text);
    }

    /**
     * GONE rather than INVISIBLE, so the hidden icon takes no space in the layout.
     */
    public void setShowCloseIcon(boolean show) {
        ivClose.setVisibility(show ? VISIBLE : GONE);
    }

    /**
     * A strong confirm button is filled and bold.
     */
    public void setStrongButton(boolean strong) {
        tvConfirm.setBackgroundResource(strong ? R.drawable.w_bg_dialog_button_strong : R.drawable.w_bg_dialog_button);
        // getColor(int, Theme) needs API level 23 or later; passing a null theme skips resolving
        // theme attributes.
        tvConfirm.setTextColor(getResources().getColor(strong ? R.color.w_dialog_button_strong_text : R.color.w_dialog_button_text, null));
        // With a null typeface, setTypeface picks the default family in the given style, so
        // passing false returns the button to the plain default typeface.
        tvConfirm.setTypeface(null, strong ? Typeface.BOLD : Typeface.NORMAL);
    }

    public void setDialogCallback(DialogCallback callback) {
        this.dialogCallback = callback;
    }
}
