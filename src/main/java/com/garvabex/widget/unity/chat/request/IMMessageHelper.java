/*
 * Decodes incoming chat payloads, sends them to registered HTMessagesCallback listeners, and
 * converts between the wire form MessageBodyBean and the display form ChatMessageBean.
 * preprocessCRMMessage unwraps a JSON envelope whose msgBody is base64-encoded JSON.
 * analyzeIMMessage then routes by contentType: CMD messages fire call, cancel, recall,
 * teacher-switch or screenshot callbacks based on their "type" field, and other non-CUSTOM
 * messages are converted by transformChatMessage and delivered as chat messages. transformCRMData
 * goes the other way for outgoing TXT, IMG and AUDIO messages. All dispatching iterates one shared
 * listener list in registration order.
 */
package com.garvabex.widget.unity.chat.request;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.garvabex.widget.WidgetLog;
import com.garvabex.widget.im.ChatMessageType;
import com.garvabex.widget.im.IMUtils;
import com.garvabex.widget.im.data.ChatMessageBean;
import com.garvabex.widget.unity.chat.request.data.MessageBodyBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class IMMessageHelper {
    /**
     * Recreated on demand in preprocessCRMMessage if it is ever null.
     */
    private Gson gson = new Gson();

    /**
     * Volatile plus the double check in getHelper make every caller get one instance even when
     * first called from several threads.
     */
    private static volatile IMMessageHelper helper;
    /**
     * add does not check for duplicates, so a listener registered twice is notified twice.
     */
    private List<HTMessagesCallback> callbacks = new ArrayList<>();

    private IMMessageHelper() {
    }

    public static IMMessageHelper getHelper() {
        if (helper == null) {
            synchronized (IMMessageHelper.class) {
                if (helper == null) {
                    helper = new IMMessageHelper();
                }
            }
        }
        return helper;
    }

    //解析融云自身的消息封装，msgBody 为 base64 编码的消息体
    public MessageBodyBean preprocessCRMMessage(String jsonString) {
        // Any failure, such as bad envelope JSON, invalid base64 or a Gson parse error, yields
        // null rather than an exception.
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            String msgB = jsonObject.optString("msgBody");
            if (TextUtils.isEmpty(msgB)) {
                return null;
            }
            //base64 转化为字符串
            String imMessageBody = new String(Base64.decode(msgB.getBytes(), Base64.DEFAULT));
            WidgetLog.INSTANCE.i("融云 预处理:" + imMessageBody);
            if (gson == null) {
                gson = new Gson();
            }
            MessageBodyBean imBody = gson.fromJson(imMessageBody, MessageBodyBean.class);
            // A body with no contentType is rejected here, so callers of analyzeIMMessage only get
            // typed bodies from this path.
            if (imBody == null || TextUtils.isEmpty(imBody.contentType)) {
                return null;
            }
            // Envelope fields overwrite any same-named values from the decoded body; missing ones
            // become "" or 0 through the opt getters.
            imBody.msgId = jsonObject.optString("msgId");
            imBody.msgTime = jsonObject.optInt("msgTime");
            imBody.msgTimeMs = jsonObject.optLong("msgTimeMs");
            imBody.role = jsonObject.optInt("role");
            return imBody;
        } catch (Exception ignored) {
            return null;
        }
    }

    //解析聊天数据
    public void analyzeIMMessage(MessageBodyBean imMessageBody) {
        if (imMessageBody == null || TextUtils.isEmpty(imMessageBody.contentType)) {
            return;
        }
        String contentType = imMessageBody.contentType;
        // Matching is exact and case-sensitive. Anything that is neither CMD nor CUSTOM, including
        // unknown types, takes the chat path, where unknown types map to UNKNOWN.
        if (contentType.equals("CMD")) {//cmd message
            analyzeCMDMessage(imMessageBody);
        } else if (contentType.equals("CUSTOM")) {//custom message
            analyzeCustomMessage(imMessageBody);
        } else {
            analyzeChatMessage(imMessageBody);
        }
    }

    //解析聊天信息
    private void analyzeChatMessage(MessageBodyBean imMessageBody) {
        if (imMessageBody == null || TextUtils.isEmpty(imMessageBody.contentType)) {
            return;
        }
        //解析
        for (HTMessagesCallback callback : callbacks) {
            // Conversion runs once per listener, so each listener gets its own bean; a failed
            // conversion skips that listener.
            ChatMessageBean chatMessageBean = transformChatMessage(imMessageBody);
            if (chatMessageBean != null) {
                callback.receiveChatMessage(chatMessageBean);
            }
        }
    }


    //解析 CMD 消息
    @SuppressWarnings("unchecked")
    private void analyzeCMDMessage(MessageBodyBean imMessageBody) {
        if (imMessageBody == null || TextUtils.isEmpty(imMessageBody.contentType)) {
            return;
        }
        try {
            String cmdType = imMessageBody.contentType;
            if (!"CMD".equals(cmdType)) {
                return;
            }
            //cmd 通知类型
            String notifyType = imMessageBody.cmdMsg.get("type").toString();
            WidgetLog.INSTANCE.i("融云 解析CMD消息:" + notifyType);
            // This is a separate if, so after a start-call command the chain below is still
            // checked, though it matches nothing for this type.
            if ("view_communicate".equals(notifyType)) {//开始连麦
                Object mediaTypeObject = imMessageBody.cmdMsg.get("mediaType");
                // "video" maps to CALL_TYPE_VIDEO; any other or absent mediaType maps to CALL_TYPE_VOICE.
                if (mediaTypeObject != null && "video".equals(mediaTypeObject.toString())) {
                    for (HTMessagesCallback callback : callbacks) {
                        // The channel is read inside the loop, so a missing "channel" throws on
                        // the first listener and none are notified.
                        callback.receiveCallChat(imMessageBody.messageId, imMessageBody.cmdMsg.get("channel").toString(), HTMessagesCallback.CALL_TYPE_VIDEO);
                    }
                } else {
                    for (HTMessagesCallback callback : callbacks) {
                        callback.receiveCallChat(imMessageBody.messageId, imMessageBody.cmdMsg.get("channel").toString(), HTMessagesCallback.CALL_TYPE_VOICE);
                    }
                }
            }
            if ("view_communicate_lose".equals(notifyType)) {//取消连麦
                Object mediaTypeObject = imMessageBody.cmdMsg.get("mediaType");
                if (mediaTypeObject != null && "video".equals(mediaTypeObject.toString())) {
                    for (HTMessagesCallback callback : callbacks) {
                        // The status is converted through objectToInt, so 2.0 gives 2 and a
                        // missing value gives 0.
                        callback.receiveCancelCall(imMessageBody.messageId, objectToInt(imMessageBody.cmdMsg.get("status")), HTMessagesCallback.CALL_TYPE_VIDEO);
                    }
                } else {
                    for (HTMessagesCallback callback : callbacks) {
                        callback.receiveCancelCall(imMessageBody.messageId, objectToInt(imMessageBody.cmdMsg.get("status")), HTMessagesCallback.CALL_TYPE_VOICE);
                    }
                }
            } else if ("recall".equals(notifyType)) {//撤回
                for (HTMessagesCallback callback : callbacks) {
                    // The id comes from the command payload, not from the envelope's msgId.
                    callback.receiveRecallMessage(imMessageBody.cmdMsg.get("msgId").toString());
                }
            } else if ("switch_teacher".equals(notifyType)) {//切换老师
                for (HTMessagesCallback callback : callbacks) {
                    callback.receiveSwitchTeacher();
                }
            } else if ("view_draft".equals(notifyType)) {
                for (HTMessagesCallback callback : callbacks) {
                }
            } else if ("view_light_draft".equals(notifyType)) {
                for (HTMessagesCallback callback : callbacks) {
                }
            } else if ("direct_skip_challenge".equals(notifyType)) {
                for (HTMessagesCallback callback : callbacks) {
                }
            } else if ("capture_screenshots".equals(notifyType)) {
                for (HTMessagesCallback callback : callbacks) {
                    // The command's own messageId is what IMHelper.requestScreenshots later takes
                    // as replyMessageId.
                    callback.receiveScreenshots(imMessageBody.messageId);
                }
            }

        } catch (Exception e) {
            WidgetLog.INSTANCE.e("解析CMD消息失败:" + e);
        }
    }


    //解析自定义消息
    @SuppressWarnings("unchecked")
    private void analyzeCustomMessage(MessageBodyBean imMessageBody) {
        if (imMessageBody == null || TextUtils.isEmpty(imMessageBody.contentType)) {
            return;
        }
        try {
            String messageType = imMessageBody.contentType;
            if (!"CUSTOM".equals(messageType)) {
                return;
            }
            if (imMessageBody.customMsg == null) {
                return;
            }
            // If "msg" is not a map, the cast throws; if it is missing, the next line throws. Both
            // are swallowed silently, without logging.
            Map<String, Object> customMsg = (Map<String, Object>) imMessageBody.customMsg.get("msg");
            // Numbers parsed from JSON may arrive as doubles; objectToInt turns 1.0 into 1 so the
            // comparisons below match.
            int msgType = objectToInt(customMsg.get("msgType"));
            WidgetLog.INSTANCE.i("融云 解析自定义消息:" + msgType);
            if (msgType == 1) {
                String content = customMsg.get("msgText").toString();
                for (HTMessagesCallback callback : callbacks) {
                }
            } else if (msgType == 2) {
                String content = customMsg.get("msgText").toString();
                for (HTMessagesCallback callback : callbacks) {
                }
            } else if (msgType == 6) {
                String exBody = gson.toJson(customMsg.get("expand"));
                for (HTMessagesCallback callback : callbacks) {
                }
            }
        } catch (Exception e) {
        }

    }


    /**
     * Converts a seconds string to milliseconds by truncation: "3.5" gives 3500, "0.0004" gives 0.
     * Empty input, "null" (what String.valueOf gives for a null value) and non-numeric text give
     * 0.
     */
    private int getAudioDuration(String seconds) {
        if (TextUtils.isEmpty(seconds) || seconds.equals("null")) {
            return 0;
        }
        double second;
        try {
            second = Double.valueOf(seconds);
        } catch (Exception e) {
            return 0;
        }
        return (int) (second * 1000);
    }

    //转换成聊天消息 用于显示在聊天界面
    public ChatMessageBean transformChatMessage(MessageBodyBean imBodyBean) {
        // Any missing type-specific map or field throws inside the try and makes the whole
        // conversion return null.
        if (imBodyBean == null) {
            return null;
        }
        try {
            //解析消息类型
            ChatMessageType messageType = transformChatMessageType(imBodyBean.contentType);
            // transformChatMessageType returns UNKNOWN rather than null, so only a thrown
            // exception, such as a null type, ends conversion here.
            if (messageType == null) {
                return null;
            }
            ChatMessageBean chatBean = new ChatMessageBean();
            //基础字段
            chatBean.setMessageType(messageType);
            chatBean.setMsgId(imBodyBean.msgId);
            chatBean.setMsgTime(imBodyBean.msgTime);
            chatBean.setMsgTimeMs(imBodyBean.msgTimeMs);
            if (imBodyBean.sessionId != null) {
                //对话ID
                chatBean.setSessionId(imBodyBean.sessionId);
            }
            //发送者方向标志
            // Every converted message is marked as received, never sent by this user.
            chatBean.setSender(false);
            //解析强提醒字段
            boolean isStrong = this.isStrong(imBodyBean);
            chatBean.setStrong(isStrong);
            // Null when there is no feedbackInfo; it is not an empty list.
            ArrayList<String> preReplyEntityList = this.parseReplyList(imBodyBean);
            chatBean.setPreReplyList(preReplyEntityList);
            //建立不同消息类型的ChatBean对象
            if (messageType == ChatMessageType.TXT) {
                //文本数据
                chatBean.setContent(imBodyBean.txtMsg.get("txt"));
                //TTS链接地址
                String ttsUrl = imBodyBean.ttsUrl;
                if (!TextUtils.isEmpty(ttsUrl)) {
                    chatBean.setTtsUrl(IMUtils.checkScheme(ttsUrl));
                }
                //数值1表示流式消息预告
                chatBean.setFlowStatus(imBodyBean.flowStatus);
                // A flowStatus of 1 is only logged here; the value itself is stored on the bean
                // above.
                if (imBodyBean.flowStatus == 1) {
                    Log.d("IMMessageHelper", "收到流式消息预告: " + imBodyBean.msgId);
                }

            }
            // This chain starts with if, not else-if, so TXT messages also pass through it without
            // matching any branch.
            if (messageType == ChatMessageType.CODE) {
                //代码标题
                chatBean.setContent(imBodyBean.codeMsg.get("title"));
            } else if (messageType == ChatMessageType.IMG) {
                chatBean.setContent(IMUtils.checkScheme(imBodyBean.imgMsg.get("url")));
            } else if (messageType == ChatMessageType.AUDIO) {
                chatBean.setContent(IMUtils.checkScheme(imBodyBean.audioMsg.get("url")));
                //语音时长
                int duration = getAudioDuration(String.valueOf(imBodyBean.extra.get("audioLen")));
                chatBean.setDuration(duration);
            } else if (messageType == ChatMessageType.PHONE) {
                //电话
                int status = objectToInt(imBodyBean.phoneMsg.get("status"));
                // -1 marks "no duration" and is replaced only when a positive duration is found
                // below; for example a duration of 65 becomes 65000 ms.
                chatBean.setDuration(-1);
                //显示文字
                if (imBodyBean.phoneMsg.containsKey("info")) {
                    chatBean.setContent(imBodyBean.phoneMsg.get("info").toString());
                }
                //展示时长
                int duration = getAudioDuration(String.valueOf(imBodyBean.phoneMsg.get("duration")));
                if (duration > 0) {
                    chatBean.setDuration(duration);
                }
                //设置电话状态是已读未读
                chatBean.setReadStatus(1);
                if (imBodyBean.phoneMsg.containsKey("type")) {
                    chatBean.setType(imBodyBean.phoneMsg.get("type").toString());
                }

            } else if (messageType == ChatMessageType.VIDEO) {//视频
                // A missing videoMsg is tolerated: the bean is still returned, just without
                // content or cover.
                if (imBodyBean.videoMsg != null) {
                    chatBean.setContent(IMUtils.checkScheme(imBodyBean.videoMsg.get("url")));
                    chatBean.setVideoCover(IMUtils.checkScheme(imBodyBean.videoMsg.get("backgroundImage")));
                }
            } else if (messageType == ChatMessageType.AUDIO) {
                if (imBodyBean.codeMsg != null) {
                    chatBean.setContent(imBodyBean.codeMsg.get("title"));
                }
            } else if (messageType == ChatMessageType.SPLIT_BAR) {//分割线
                // Split bars take their text from the top-level title rather than a type-specific
                // map.
                chatBean.setContent(imBodyBean.title);
            }

            return chatBean;
        } catch (Exception ignored) {
            return null;
        }
    }

    //解析聊天数据类型
    public ChatMessageType transformChatMessageType(String type) {
        // A switch on a null String throws a NullPointerException; unmatched strings fall through
        // to UNKNOWN.
        switch (type) {
            case "PHONE":
                return ChatMessageType.PHONE;
            case "AUDIO":
                return ChatMessageType.AUDIO;
            case "IMG":
                return ChatMessageType.IMG;
            case "TXT":
                return ChatMessageType.TXT;
            case "CODE":
                return ChatMessageType.CODE;
            case "AI_START":
                return ChatMessageType.AI_START;
            case "AI_END":
                return ChatMessageType.AI_END;
            case "VIDEO":
                return ChatMessageType.VIDEO;
            case "SPLIT_BAR":
                return ChatMessageType.SPLIT_BAR;
        }
        return ChatMessageType.UNKNOWN;
    }

    //判断消息是否是强提醒消息
    private boolean isStrong(MessageBodyBean imBodyBean) {
        boolean isStrong = false;
        try {
            //解析条件和逻辑
            if (imBodyBean.extra != null && imBodyBean.extra.containsKey("isRemind")) {
                // The value must be a Double: 1.0 gives true and 0.0 gives false. Any other type
                // throws, is logged, and leaves the result false.
                isStrong = ((Double) imBodyBean.extra.get("isRemind")) > 0;
            }
        } catch (Exception e) {
            WidgetLog.INSTANCE.e("解析强提醒字段失败，error=" + e.getMessage());
        }
        return isStrong;
    }

    //解析预回复字段
    private ArrayList<String> parseReplyList(MessageBodyBean imBodyBean) {
        try {
            //解析条件和逻辑
            if (imBodyBean.extra != null && imBodyBean.extra.containsKey("feedbackInfo")) {
                // The value's string form must be JSON array text, for example ["Yes","No"], which
                // gives a two-item list. Non-array text throws, is logged, and null is returned.
                String feedbackInfo = imBodyBean.extra.get("feedbackInfo").toString();
                JSONArray replyArray = new JSONArray(feedbackInfo);
                ArrayList<String> replyList = new ArrayList<>();
                for (int i = 0; i < replyArray.length(); i++) {
                    replyList.add(replyArray.getString(i));
                }
                return replyList;
            }
        } catch (Exception e) {
            WidgetLog.INSTANCE.e("解析强提醒字段失败，error=" + e.getMessage());
        }
        return null;
    }

    /**
     * Builds an outgoing body. TXT, IMG and AUDIO get their content map; any other type gets
     * contentType "" from getContentType and no map. extra is always non-null, and the message's
     * extras are copied into it. Ids and times are not set here.
     */
    public MessageBodyBean transformCRMData(ChatMessageBean messageBean) {
        MessageBodyBean crmDataBean = new MessageBodyBean();
        Map<String, String> map = new HashMap<>();
        String msgType = getContentType(messageBean.getMessageType());
        String msgContent = messageBean.getContent();
        crmDataBean.contentType = msgType;
        if (messageBean.getMessageType() == ChatMessageType.TXT) {
            map.put("txt", msgContent);
            crmDataBean.txtMsg = map;
        } else if (messageBean.getMessageType() == ChatMessageType.IMG) {
            map.put("url", msgContent);
            crmDataBean.imgMsg = map;

        } else if (messageBean.getMessageType() == ChatMessageType.AUDIO) {
            map.put("url", msgContent);
            // The duration is passed through unchanged from the bean; its unit is whatever
            // ChatMessageBean holds.
            crmDataBean.setAudioDuration(messageBean.getDuration());
            crmDataBean.audioMsg = map;

        }
        if (crmDataBean.extra == null) {//如果none就创建
            crmDataBean.extra = new HashMap<>();
        }
        if (messageBean.extra != null) {
            crmDataBean.extra.putAll(messageBean.extra);
        }

        return crmDataBean;
    }


    /**
     * The reverse of transformChatMessageType, limited to the three types that can be sent.
     */
    private String getContentType(ChatMessageType messageType) {
        if (messageType == ChatMessageType.TXT) {
            return "TXT";
        }
        if (messageType == ChatMessageType.IMG) {
            return "IMG";
        }
        if (messageType == ChatMessageType.AUDIO) {
            return "AUDIO";
        }
        return "";
    }


    // 注册消息监听者
    public void addHTMessagesCallback(HTMessagesCallback callback) {
        if (null == callback) {
            return;
        }
        // Registration is not de-duplicated; see the callbacks field.
        this.callbacks.add(callback);
    }

    // 注销消息监听者
    public void removeHTMessagesCallback(HTMessagesCallback callback) {
        if (null == callback) {
            return;
        }
        // List.remove drops only the first matching entry, so a listener added twice stays
        // registered once.
        this.callbacks.remove(callback);
    }

    // 注销全部消息监听者
    public void removeAllCallback() {
        this.callbacks.clear();
    }


    /**
     * Parses through the value's string form as a double, then truncates: "3", 3.0 and "3.9" all
     * give 3. Null and non-numeric values give 0.
     */
    private int objectToInt(Object object) {
        if (object == null) {
            return 0;
        }
        double result;
        try {
            result = Double.parseDouble(String.valueOf(object));
        } catch (Exception e) {
            return 0;
        }
        return (int) result;
    }


}
