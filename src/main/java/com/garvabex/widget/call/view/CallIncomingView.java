/*
 * Builds the incoming-call panel on BaseFloatView. addContentView inflates the layout and wires
 * both buttons, showView fills in the caller's name and shows the panel, and closeView hides it
 * through NativeHelper's UI-thread runner. The callback set with setOnCallViewCallback receives
 * the user's choice, and each button asks for the panel to close before telling the callback.
 */
package com.garvabex.widget.call.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvabex.widget.BaseFloatView;
import com.garvabex.widget.R;
import com.garvabex.widget.call.callback.CallViewCallback;
import com.garvabex.widget.unity.NativeHelper;

/**
 * The audio call's incoming panel: who calls, accept and refuse. Either button closes it; refusing
 * reports reason 4, as the video call's refuse button does.
 */
public class CallIncomingView extends BaseFloatView {

    private static final int REASON_REFUSE = 4;

    private TextView tvTeacherName;
    private CallViewCallback callViewCallback;

    public CallIncomingView(Context context) {
        super(context);
    }

    @Override
    protected void addContentView(ViewGroup parent) {
        LayoutInflater.from(getContext()).inflate(R.layout.w_view_call_incoming, parent, true);
        tvTeacherName = findViewById(R.id.tv_call_incoming_name);
        // The callback is null-checked because a button can be tapped before setOnCallViewCallback
        // is called; with no callback the panel still closes.
        findViewById(R.id.tv_call_incoming_accept).setOnClickListener(v -> {
            closeView();
            if (callViewCallback != null) {
                callViewCallback.onAgreeCall();
            }
        });
        findViewById(R.id.tv_call_incoming_refuse).setOnClickListener(v -> {
            closeView();
            if (callViewCallback != null) {
                callViewCallback.onRefuseCall(REASON_REFUSE);
            }
        });
    }

    public void setOnCallViewCallback(CallViewCallback callback) {
        this.callViewCallback = callback;
    }

    /**
     * This touches views directly rather than through runUIThread, so unlike closeView it must run
     * on the UI thread, after the content view has been inflated.
     */
    public void showView(String teacherName) {
        tvTeacherName.setText(teacherName);
        show();
    }

    /**
     * Safe from any thread and when not shown.
     */
    public void closeView() {
        NativeHelper.getInstance().runUIThread(this::hide);
    }
}
