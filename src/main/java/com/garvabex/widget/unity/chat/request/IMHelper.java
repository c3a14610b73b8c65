/*
 * Singleton bridge between the chat view and a ChatMessageManage instance. It keeps the user and
 * teacher ids, the AI session flags and the registered callbacks. init builds the manager, copies
 * in the current AI settings and turns the manager's read, history and send events into
 * IMRequestCallback calls posted to the UI thread. The request methods either forward to the
 * manager or build a command map (call refusal, screenshot result, recall) and send it without a
 * session. Every request is silently dropped until init has run, so init must come first. For
 * screenshots, the image is saved as a cache JPEG and uploaded, and the resulting URL or error is
 * sent back.
 */
package com.garvabex.widget.unity.chat.request;

import android.content.Context;
import android.graphics.Bitmap;

import com.garvabex.upload.HTUploadManager;
import com.garvabex.upload.SimpleUploadListener;
import com.garvabex.widget.WidgetLog;
import com.garvabex.widget.im.data.ChatMessageBean;
import com.garvabex.widget.unity.NativeHelper;
import com.garvabex.widget.unity.chat.ChatViewCallback;
import com.garvabex.widget.unity.chat.request.manage.ChatMessageManage;
import com.garvabex.widget.unity.chat.request.manage.MessageDataCallback;
import com.garvabex.widget.util.ImageUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IMHelper {
    private static volatile IMHelper sInstance;
    /**
     * Set only through setIMInfo and read back through the getters; they are not passed to
     * dataManage here.
     */
    private String userId, teacherId;
    private IMRequestCallback callback;
    private ChatViewCallback chatViewCallback;
    private ChatMessageManage dataManage;
    //ai 会话
    private boolean isAiIdentity = false;
    /**
     * 0 means no AI session. It is reset to 0 when AI identity is turned off and is copied into
     * the manager when init runs.
     */
    private long aiSessionId = 0;
    //ai 实时互动
    private boolean aiIsThisQuestion = false;

    private IMHelper() {
    }


    /**
     * Creates the shared instance on first use; later calls return the same object.
     */
    public static IMHelper getInstance() {
        if (sInstance == null) {
            sInstance = new IMHelper();
        }
        return sInstance;
    }


    /**
     * Each call replaces dataManage with a new manager seeded with the current AI flags, so AI
     * settings made before init are carried over. Manager events are posted to the UI thread and
     * dropped if no IMRequestCallback is registered when they run.
     */
    public void init(Context context) {
        dataManage = new ChatMessageManage();
        dataManage.setAiIdentity(isAiIdentity);
        dataManage.setAiSessionId(aiSessionId);
        dataManage.setMessageDataCallback(new MessageDataCallback() {

            @Override
            public void onReadStatus(List<String> messageIds) {
                // callback is read inside the posted runnable, so whichever callback is registered
                // when it runs receives the event, not the one present when the event arrived.
                NativeHelper.getInstance().runUIThread(() -> {
                    if (callback != null) {
                        callback.onUpdateReadState(messageIds);
                    }
                });

            }

            @Override
            public void onMessages(boolean isFromMore, List<ChatMessageBean> messages) {
                NativeHelper.getInstance().runUIThread(() -> {
                    if (callback != null) {
                        callback.onHistoryMessage(isFromMore, messages);
                    }
                });
            }

            @Override
            public void onSendStatus(String messageId, boolean success, boolean isSensitiveWord) {
                NativeHelper.getInstance().runUIThread(() -> {
                    if (callback != null) {
                        callback.onUpdateSendState(messageId, success, isSensitiveWord);
                    }
                });
            }
        });
    }


    //设置会话信息
    public void setIMInfo(String userId, String teacherId) {
        this.userId = userId;
        this.teacherId = teacherId;
        // Before init the ids are only stored, and no refresh happens.
        if (dataManage != null) {
            dataManage.refreshMessages();
        }
    }

    //设置当前是否使用AI聊天
    public void setAiIdentity(boolean isAi) {
        isAiIdentity = isAi;
        // Turning AI off clears the session id and question flag locally. Only the isAi flag is
        // forwarded below; the cleared session id is not.
        if (!isAi) {
            aiSessionId = 0;
            aiIsThisQuestion = false;
        }
        if (dataManage != null) {
            dataManage.setAiIdentity(isAi);
        }
    }

    /**
     * Stored locally, and forwarded to the manager once it exists; init also copies the stored
     * value.
     */
    public void setAiSessionId(long sessionId) {
        aiSessionId = sessionId;
        if (dataManage != null) {
            dataManage.setAiSessionId(aiSessionId);
        }
    }

    public void setAiIsThisQuestion(boolean isThisQuestion) {
        aiIsThisQuestion = isThisQuestion;
    }

    public boolean isAiIsThisQuestion() {
        return aiIsThisQuestion;
    }


    public void setChatViewCallback(ChatViewCallback chatViewCallback) {
        this.chatViewCallback = chatViewCallback;
    }


    public void setIMRequestCallback(IMRequestCallback callback) {
        this.callback = callback;
    }

    public void onReceivedMessage(String type, String msg) {

    }


    public String getUserId() {
        return userId;
    }

    public String getTeacherId() {
        return teacherId;
    }

    //下一页消息
    public void requestMoreMessages() {
        // Paging is driven by the manager; the resulting page comes back through onHistoryMessage
        // with isFromMore set.
        if (dataManage != null) {
            dataManage.loadMoreMessages();
        }
    }

    //通知服务端用户查看信息
    public void requestReadState(List<String> messageIds) {
        if (dataManage != null) {
            // The manager answers through onUpdateReadState once the server reports the ids as
            // read.
            dataManage.updataReadStatus(messageIds);
        }
    }

    //告诉老师拒绝通话
    public void requestRefuseCall(String type, long messageId, int status, int errorCode) {
        WidgetLog.INSTANCE.i("[连麦]：发送连麦结束消息，原因：" + status);
        // Uses the same "view_communicate_lose" type that IMMessageHelper reads as a cancelled
        // call, with replyMessageId linking it to the incoming call command.
        Map<String, Object> params = new HashMap<>();
        params.put("type", "view_communicate_lose");
        params.put("status", status);
        params.put("errorCode", errorCode);
        params.put("mediaType", type);
        params.put("replyMessageId", messageId);
        if (dataManage != null) {
            dataManage.requestSendCMDMessageNoSession(params);
        }
    }

    /**
     * The outcome arrives later through onUpdateSendState, keyed by message id.
     */
    public void requestSendMessage(ChatMessageBean messageBean) {
        if (dataManage != null) {
            dataManage.requestSendChatMessage(messageBean);
        }
    }

    //截图的响应
    public void requestScreenshots(long replyMessageId, int errorCode, Bitmap bitmap) {
        // Replies with a non-positive id are ignored, and no message is sent at all.
        if (replyMessageId <= 0) return;
        // A missing bitmap is reported as error 1 and overrides whatever code the caller passed.
        if (bitmap == null) {
            errorCode = 1;
        }
        if (errorCode != 0) {
            //发送 错误信息
            requestScreenshotsMessage(replyMessageId, errorCode, "");
            return;
        }
        Context context = NativeHelper.getInstance().getContext();
        String cachePath = context.getCacheDir().getAbsolutePath();
        // Files are named by the current time in milliseconds, for example <millis>_capture.jpg in
        // the app cache directory.
        String saveFilePath = cachePath + File.separator + System.currentTimeMillis() + "_capture.jpg";
        //保存图片并上传
        ImageUtils.saveBitmap(bitmap, saveFilePath, Bitmap.CompressFormat.JPEG, 100, true);
        // The reply id is carried as the upload tag and parsed back on success or failure; an
        // unparsable tag sends no reply.
        HTUploadManager.getInstance().upload(context, String.valueOf(replyMessageId), "im/images", saveFilePath, new SimpleUploadListener() {
            @Override
            public void onSuccess(String tag, String ossUrl) {
                try {
                    // Shadows the outer parameter; the id comes back from the upload tag.
                    long replyMessageId = Long.parseLong(tag);
                    requestScreenshotsMessage(replyMessageId, 0, ossUrl);
                } catch (NumberFormatException e) {
                }

            }

            @Override
            public void onError(String tag, int code, String message) {
                // A failed upload is answered with error 1, as a missing bitmap is.
                try {
                    requestScreenshotsMessage(Long.parseLong(tag), 1, "");
                } catch (NumberFormatException e) {
                }
            }
        });

    }

    //发送截图结果消息
    public void requestScreenshotsMessage(long replyMessageId, int errorCode, String imgUrl) {
        // The errorCode decides which key is sent. 0 adds "url"; -1 adds "statusCode" 1 and no
        // errorCode; any other value adds "errorCode". For example, a failed upload gives {type:
        // capture_screenshots, replyMessageId: id, errorCode: 1}.
        Map<String, Object> params = new HashMap<>();
        params.put("type", "capture_screenshots");
        params.put("replyMessageId", replyMessageId);
        switch (errorCode) {
            case 0://成功
                params.put("url", imgUrl);
                break;
            case -1:
                params.put("statusCode", 1);
                break;
            default:
                params.put("errorCode", errorCode);
                break;
        }
        if (dataManage != null) {
            dataManage.requestSendCMDMessageNoSession(params);
        }
    }

    //发送撤回消息
    public void requestRecallMessage(String messageId, int errorCode) {
        // The caller's errorCode travels under the key "status", next to the id of the message
        // being recalled.
        Map<String, Object> params = new HashMap<>();
        params.put("type", "recall");
        params.put("msgId", messageId);
        params.put("status", errorCode);
        if (dataManage != null) {
            dataManage.requestSendCMDMessageNoSession(params);
        }
    }
}
