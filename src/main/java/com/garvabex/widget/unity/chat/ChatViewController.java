/*
 * Chat widget controller that hands nearly all its work to a ChatViewHelp built with this
 * controller's viewId. createView builds the chat view through the helper and returns the helper's
 * assist view to the base class. The chat view's show, hide and tracking events go to the helper
 * and to NativeViewConfigManage. Other methods pass online state, permission results, code,
 * screenshots and guide visibility to the helper or the chat view.
 */
package com.garvabex.widget.unity.chat;

import android.content.Context;
import android.graphics.Bitmap;

import com.garvabex.widget.IHTView;
import com.garvabex.widget.IViewCallback;
import com.garvabex.widget.im.IMUtils;
import com.garvabex.widget.im.data.ChatMessageBean;
import com.garvabex.widget.unity.BaseViewController;
import com.garvabex.widget.unity.NativeHelper;
import com.garvabex.widget.unity.NativeViewConfigManage;
import com.garvabex.widget.unity.chat.request.IMMessageHelper;
import com.garvabex.widget.unity.chat.request.data.MessageBodyBean;
import com.garvabex.widget.util.ImageUtils;
import com.garvabex.widget.util.ToastHelper;

/**
 * IM组件
 */
public class ChatViewController extends BaseViewController {

    /**
     * Field initialisers run after super(id) returns, so the helper gets the viewId set by the
     * base constructor.
     */
    private ChatViewHelp viewHelp = new ChatViewHelp(viewId);

    public ChatViewController(String id) {
        super(id);
    }

    @Override
    protected IHTView createView(Context context, int px, int py) {
        viewHelp.createView(context, px, py);
        // The callback is attached right after the helper builds the view. Every getChatView()
        // call in this class depends on createView having run.
        viewHelp.getChatView().setIViewCallback(new IViewCallback() {
            @Override
            public void onShow() {
                viewHelp.onChatViewShown();
            }

            @Override
            public void onHide(boolean isBack) {
                viewHelp.onChatViewHidden();
            }

            @Override
            public void onTrackEvent(String event, String json) {
                NativeViewConfigManage.getInstance().onTrackEvent(event, json);
            }
        });
        // The assist view, not the chat view itself, becomes this widget's IHTView.
        return viewHelp.getAssistView();
    }

    @Override
    public void destroy() {
        // Teardown is handled entirely by the helper.
        viewHelp.destroy();
    }

    @Override
    public void setData(String json) {
        ChatDataBean chatDataBean = IMUtils.fromJson(json, ChatDataBean.class);
        // JSON that cannot be parsed leaves the current teacher info unchanged.
        if (chatDataBean == null) {
            return;
        }
        viewHelp.setTeacherInfo(chatDataBean);
        // Runs after setTeacherInfo so that the refresh reads the new teacher data.
        viewHelp.refreshAiIdentity();
    }

    public void updateOnlineState(boolean isOnline) {
        viewHelp.updateOnlineState(isOnline);
    }

    public void notifyPermissionResult(boolean result) {
        viewHelp.getChatView().onPermissionResult(result);
    }

    public void notifyCurrentCode(String code) {
        if (viewHelp != null) {
            viewHelp.notifyCurrentCode(code);
        }
    }

    public void receiveMessage(String json) {
        // The raw CRM JSON is first turned into a MessageBodyBean, then analysed by the shared
        // IMMessageHelper. This controller's id is not passed along.
        MessageBodyBean messageBodyBean = IMMessageHelper.getHelper().preprocessCRMMessage(json);
        IMMessageHelper.getHelper().analyzeIMMessage(messageBodyBean);
    }


    // 截屏成功，返回像素数据
    public void notifyScreenshotResult(byte[] bytes) {
        // Decodes the bytes into a Bitmap before passing it to the helper.
        Bitmap bitmap = ImageUtils.bytes2Bitmap(bytes);
        viewHelp.screenshotSuccess(bitmap);
    }

    public void showIMOnboardingGuide() {
        if (viewHelp != null) {
            viewHelp.showOnboardingGuide();
        }
    }

    public void hideIMOnboardingGuide() {
        if (viewHelp != null) {
            viewHelp.hideOnboardingGuide();
        }
    }

    public void setIMChatEnableDrag(boolean enable) {
        viewHelp.getChatView().setEnableDrag(enable);
    }

    public void setChatViewCallback(ChatViewCallback callback) {
        viewHelp.setChatViewCallback(callback);
    }

    public void setScreenshotListener(ScreenshotCallback callback) {
        viewHelp.setScreenshotListener(callback);
    }

    public void hideIMView() {
        viewHelp.getChatView().hide();
    }

    public void showIMView() {
        viewHelp.getChatView().show();
    }

    // unity调用发送消息，仅提示消息字符数
    public void sendMessage(String text) {
        // Nothing is sent; only a toast shows the length. The length counts UTF-16 code units, so
        // one emoji counts as two.
        ToastHelper.getInstance().show(NativeHelper.getInstance().getContext(), "发送消息字符数:" + text.length());
    }

    /**
     * 仅供Android端Debug模式下使用，直接添加消息到聊天主页
     *
     * @param bean 要添加的消息
     */
    public void debugAddLocalMessage(ChatMessageBean bean) {
        if (viewHelp != null) {
            viewHelp.debugAddLocalMessage(bean);
        }
    }
}
