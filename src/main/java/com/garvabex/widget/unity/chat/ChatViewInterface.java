/*
 * Unity entry point for chat widgets, built on BaseNativeViewInterface, which makes a
 * ChatViewController for each id through createController. Each chat method posts a task through
 * NativeHelper.runUIThread. Inside that task it finds the controller for the id and returns
 * silently if there is none. The arguments are captured by the lambdas, so they are used as they
 * stand when the task runs.
 */
package com.garvabex.widget.unity.chat;

import android.app.Activity;

import com.garvabex.widget.WidgetLog;
import com.garvabex.widget.im.ChatMessageType;
import com.garvabex.widget.im.data.ChatMessageBean;
import com.garvabex.widget.unity.BaseNativeViewInterface;
import com.garvabex.widget.unity.NativeHelper;
import com.garvabex.widget.unity.NativeViewController;

/**
 * IM组件接口
 */
public class ChatViewInterface extends BaseNativeViewInterface {

    public ChatViewInterface(Activity activity) {
        super(activity);
    }

    @Override
    protected NativeViewController createController(String id) {
        // Every widget this interface creates is a ChatViewController, and getController relies on
        // this for its cast.
        return new ChatViewController(id);
    }

    @Override
    protected ChatViewController getController(String id) {
        NativeViewController controller = super.getController(id);
        if (controller == null) {
            return null;
        }
        // The cast fails with ClassCastException if the base holds a different controller type for
        // this id.
        return (ChatViewController) controller;
    }

    public void updateOnlineState(String id, boolean isOnline) {
        // The lookup and the view change both run on the UI thread, so the controller is never
        // touched from Unity's calling thread.
        NativeHelper.getInstance().runUIThread(() -> {
            ChatViewController controller = getController(id);
            if (controller == null) {
                return;
            }
            controller.updateOnlineState(isOnline);
        });
    }

    public void hideIMVC(String id) {
        NativeHelper.getInstance().runUIThread(() -> {
            ChatViewController controller = getController(id);
            if (controller == null) {
                return;
            }
            controller.hideIMView();
        });
    }

    public void showIMVC(String id) {
        NativeHelper.getInstance().runUIThread(() -> {
            ChatViewController controller = getController(id);
            if (controller == null) {
                return;
            }
            controller.showIMView();
        });
    }

    // unity调用发送消息
    public void sendMessage(String id, String json) {
        NativeHelper.getInstance().runUIThread(() -> {
            ChatViewController controller = getController(id);
            if (controller == null) {
                return;
            }
            // The json argument is passed as plain text, and the controller only shows its length.
            controller.sendMessage(json);
        });
    }

    // 显示IM引导图
    public void showIMOnboardingGuide(String id) {
        NativeHelper.getInstance().runUIThread(() -> {
            ChatViewController controller = getController(id);
            if (controller == null) {
                return;
            }
            controller.showIMOnboardingGuide();
        });
    }

    // 隐藏IM引导图
    public void hideIMOnboardingGuide(String id) {
        NativeHelper.getInstance().runUIThread(() -> {
            ChatViewController controller = getController(id);
            if (controller == null) {
                return;
            }
            controller.hideIMOnboardingGuide();
        });
    }

    // IM聊天窗口拖动开关
    public void setIMChatEnableDrag(String id, boolean isDrag) {
        NativeHelper.getInstance().runUIThread(() -> {
            ChatViewController controller = getController(id);
            if (controller == null) {
                return;
            }
            controller.setIMChatEnableDrag(isDrag);
        });
    }

    // 处理CRM发过来的消息数据
    public void receiveMessage(String id, String body) {
        NativeHelper.getInstance().runUIThread(() -> {
            ChatViewController controller = getController(id);
            if (controller == null) {
                return;
            }
            // The controller lookup only decides whether the call happens; the body is handled by
            // the shared IMMessageHelper.
            controller.receiveMessage(body);
        });
    }

    // 通知权限申请结果
    public void notifyPermissionResult(String id, boolean isPass) {
        NativeHelper.getInstance().runUIThread(() -> {
            ChatViewController controller = getController(id);
            if (controller == null) {
                return;
            }
            controller.notifyPermissionResult(isPass);
        });
    }

    // 通知截屏结果
    public void notifyScreenshotResult(String id, byte[] bytes) {
        NativeHelper.getInstance().runUIThread(() -> {
            ChatViewController controller = getController(id);
            if (controller == null) {
                return;
            }
            // The array is read when the task runs, so changing it after this call changes what
            // gets decoded.
            controller.notifyScreenshotResult(bytes);

        });
    }

    // 通知当前代码
    public void notifyCurrentCode(String id, String code) {
        NativeHelper.getInstance().runUIThread(() -> {
            // The log line is written before the lookup, so it appears even when no controller has
            // this id.
            WidgetLog.INSTANCE.i("收到用户代码更新: " + code);
            ChatViewController controller = getController(id);
            if (controller == null) {
                return;
            }
            controller.notifyCurrentCode(code);

        });
    }

    // 设置IM组件事件回调
    public void setChatViewListener(String id, ChatViewCallback chatViewCallback) {
        NativeHelper.getInstance().runUIThread(() -> {
            ChatViewController controller = getController(id);
            if (controller == null) {
                return;
            }
            controller.setChatViewCallback(chatViewCallback);

        });
    }

    public void debugAddAiAssistantMessage(String id, String content) {
        NativeHelper.getInstance().runUIThread(() -> {
            ChatViewController controller = getController(id);
            if (controller == null) {
                return;
            }
            ChatMessageBean bean = new ChatMessageBean();
            // One timestamp feeds the id, the seconds and the milliseconds, so they agree: t =
            // 12345678 gives msgId "12345678", msgTime 12345 and msgTimeMs 12345678. Two calls in
            // the same millisecond get the same msgId.
            long t = System.currentTimeMillis();
            bean.setMsgId(String.valueOf(t));
            bean.setSender(false);
            bean.setMessageType(ChatMessageType.AI_ASSISTANT);
            bean.setContent(content);
            bean.setMsgTime((int) (t / 1000));
            bean.setMsgTimeMs(t);
            controller.debugAddLocalMessage(bean);
        });
    }

    public void setScreenshotListener(String id, ScreenshotCallback callback) {
        NativeHelper.getInstance().runUIThread(() -> {
            ChatViewController controller = getController(id);
            if (controller == null) {
                return;
            }
            controller.setScreenshotListener(callback);
        });
    }
}
