/*
 * Wraps the AI-chat HTTP endpoints. Each public request method first checks its required arguments
 * and, if any is empty, reports code -1 with "params empty" to the callback and returns without a
 * request. Otherwise it builds a parameter map and sends a GET or POST to the host from the shared
 * HttpsRequestHelper singleton, naming the response class to parse into. Start and end markers
 * take a different path: sendAiMessage builds a MessageBodyBean and hands it to the
 * IMSendMessageModel created in the constructor, the only state this class keeps.
 */
package com.garvabex.widget.unity.chat.request;

import android.text.TextUtils;

import com.garvabex.widget.http.HttpsRequestHelper;
import com.garvabex.widget.http.RequestCallBack;
import com.garvabex.widget.unity.chat.ChatDataBean;
import com.garvabex.widget.unity.chat.request.data.MessageBodyBean;
import com.garvabex.widget.unity.chat.request.data.SendResult2Bean;
import com.garvabex.widget.unity.chat.request.model.IMSendMessageModel;
import com.garvabex.widget.unity.chat.request.model.bean.AiChatSessionInfoBean;
import com.garvabex.widget.unity.chat.request.model.bean.AiChatTtsBean;
import com.garvabex.widget.unity.chat.request.model.bean.AiTeacherIdentityBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AiChatApi {
    /**
     * Created once per AiChatApi and shared by sendAiStart and sendAiEnd through sendAiMessage.
     */
    private final IMSendMessageModel sendMessageModel;

    public AiChatApi() {
        sendMessageModel = new IMSendMessageModel();
    }

    /**
     * AI老师身份验证
     *
     * @param teacherId
     * @param userImId
     * @param subjectId
     */
    public void getTeacherIdentity(String teacherId, String userImId, String subjectId, String userCurrStatus, RequestCallBack<AiTeacherIdentityBean> callBack) {
        // TextUtils.isEmpty is true for null as well as "", so null ids take this failure path;
        // userCurrStatus is not checked here.
        if (TextUtils.isEmpty(teacherId) || TextUtils.isEmpty(userImId) || TextUtils.isEmpty(subjectId)) {
            if (callBack != null) {
                callBack.onFailed(-1, "params empty");
            }
            return;
        }
        String url = HttpsRequestHelper.getInstance().getHost() + "/im-business/v1/ai/teacher/identity";
        Map<String, String> param = new HashMap<>();
        param.put("teacherId", teacherId);
        param.put("userImId", userImId);
        param.put("subjectId", subjectId);
        // Only null becomes "stop"; an empty string is sent unchanged.
        param.put("imStatus", userCurrStatus != null? userCurrStatus: "stop");

        // from student
        param.put("fromStudent", "true");

        HttpsRequestHelper.getInstance().get(url, param, AiTeacherIdentityBean.class, callBack);
    }

    // 获取会话信息
    public void getSessionInfo(String teacherId, String userImId, RequestCallBack<AiChatSessionInfoBean> callBack) {
        if (TextUtils.isEmpty(teacherId) || TextUtils.isEmpty(userImId)) {
            if (callBack != null) {
                callBack.onFailed(-1, "params empty");
            }
            return;
        }
        String url = HttpsRequestHelper.getInstance().getHost() + "/im-business/v1/ai/chat/getSessionInfo";
        Map<String, String> param = new HashMap<>();
        param.put("teacherId", teacherId);
        param.put("userImId", userImId);
        HttpsRequestHelper.getInstance().get(url, param, AiChatSessionInfoBean.class, callBack);
    }

    /**
     * sendAiStart and sendAiEnd differ only in the contentType they pass, "AI_START" or "AI_END".
     */
    public void sendAiStart(boolean isThisQuestion, long sessionId, ChatDataBean chatDataBean, RequestCallBack<SendResult2Bean> callBack) {
        sendAiMessage("AI_START", isThisQuestion, sessionId, chatDataBean, callBack);
    }

    public void sendAiEnd(boolean isThisQuestion, long sessionId, ChatDataBean chatDataBean, RequestCallBack<SendResult2Bean> callBack) {
        sendAiMessage("AI_END", isThisQuestion, sessionId, chatDataBean, callBack);
    }

    public void scoreAiChat(String teacherId, String chatId, int score, RequestCallBack<Object> callBack) {
        if (TextUtils.isEmpty(teacherId) || TextUtils.isEmpty(chatId)) {
            if (callBack != null) {
                callBack.onFailed(-1, "params empty");
            }
            return;
        }
        String url = HttpsRequestHelper.getInstance().getHost() + "/im-business/v1/ai/student/score";
        Map<String, String> param = new HashMap<>();
        param.put("teacherId", teacherId);
        param.put("chatId", chatId);
        // No range check is made here: any int, including a negative one, is sent as its decimal
        // text, e.g. 5 becomes "5".
        param.put("score", String.valueOf(score));
        HttpsRequestHelper.getInstance().get(url, param, Object.class, callBack);
    }

    /**
     * 重试
     * @param teacherId
     * @param userImId
     * @param msgId
     * @param callBack
     */
    public void retryAiMessage(String teacherId, String userImId, String msgId, RequestCallBack<Object> callBack) {
        if (TextUtils.isEmpty(teacherId) || TextUtils.isEmpty(userImId) || TextUtils.isEmpty(msgId)) {
            if (callBack != null) {
                callBack.onFailed(-1, "params empty");
            }
            return;
        }
        String url = HttpsRequestHelper.getInstance().getHost() + "/im-business/v1/ai/user/retry";
        // The map holds Object values because the POST body mixes numeric and string fields.
        Map<String, Object> param = new HashMap<>();
        try {
            // A numeric id such as "123" is sent as the number 123. Text such as "abc", or a value
            // outside the long range, throws NumberFormatException and is sent as the original
            // string instead.
            param.put("teacherId", Long.parseLong(teacherId));
        } catch (Exception e) {
            param.put("teacherId", teacherId);
        }
        param.put("userImId", userImId);
        param.put("msgId", msgId);
        HttpsRequestHelper.getInstance().post(url, param, Object.class, callBack);
    }

    public void tts(String msgId, String text, RequestCallBack<AiChatTtsBean> callBack) {
        if (TextUtils.isEmpty(msgId) || TextUtils.isEmpty(text)) {
            if (callBack != null) {
                callBack.onFailed(-1, "params empty");
            }
            return;
        }
        String url = HttpsRequestHelper.getInstance().getHost() + "/im-business/v1/ai/chat/student/tts";
        Map<String, Object> param = new HashMap<>();
        param.put("msgId", msgId);
        param.put("text", text);
        HttpsRequestHelper.getInstance().post(url, param, AiChatTtsBean.class, callBack);
    }

    /**
     * 停止AI回复
     * @param teacherId
     * @param userId
     * @param msgIds
     */
    public void terminateStream(String teacherId, String userId, List<String> msgIds, RequestCallBack<Object> callBack) {
        // An empty message-id list is rejected the same way as a null one, so a stop request
        // always names at least one message.
        if (TextUtils.isEmpty(teacherId) || TextUtils.isEmpty(userId)
                || msgIds == null || msgIds.isEmpty()) {
            if (callBack != null) {
                callBack.onFailed(-1, "params empty");
            }
            return;
        }
        String url = HttpsRequestHelper.getInstance().getHost() + "/im-business/v1/ai/user/terminateStream";
        Map<String, Object> param = new HashMap<>();
        try {
            param.put("teacherId", Long.parseLong(teacherId));
        } catch (Exception e) {
            param.put("teacherId", teacherId);
        }
        try {
            // userId gets the same number-or-string fallback as teacherId, so each field is
            // converted independently.
            param.put("userId", Long.parseLong(userId));
        } catch (Exception e) {
            param.put("userId", userId);
        }
        // The list is put into the body as given and sent under the key "messageIds", not
        // "msgIds".
        param.put("messageIds", msgIds);
        HttpsRequestHelper.getInstance().post(url, param, Object.class, callBack);
    }

    private void sendAiMessage(String contentType,
                                boolean isThisQuestion,
                                long sessionId,
                                ChatDataBean chatDataBean,
                                RequestCallBack<SendResult2Bean> callBack) {
        MessageBodyBean messageBodyBean = new MessageBodyBean();
        messageBodyBean.contentType = contentType;
        messageBodyBean.isThisQuestion = isThisQuestion;
        messageBodyBean.sessionId = sessionId;
        // Makes sure extra exists before the put below, whatever MessageBodyBean starts with.
        if (messageBodyBean.extra == null) {
            messageBodyBean.extra = new HashMap<>();
        }
        // With a null chatDataBean the message still goes out, with an empty extra map and no
        // "learningInfo" entry.
        if (chatDataBean != null) {
            messageBodyBean.extra.put("learningInfo", chatDataBean.getExtraInfo());
        }
        // sessionId is passed both inside the body and as a separate argument to sendMessage; the
        // callback receives the SendResult2Bean outcome.
        sendMessageModel.sendMessage(messageBodyBean, sessionId, callBack);
    }

}
