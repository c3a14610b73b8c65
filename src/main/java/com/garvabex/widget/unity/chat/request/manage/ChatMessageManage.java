/*
 * Fetches and pages chat history, marks messages read and sends chat and command messages, passing
 * every result back through the one MessageDataCallback given to setMessageDataCallback. History
 * pages go through transformServer2View, which turns server records into view beans, drops
 * unparseable and AI start/end entries and sorts them newest first. Outgoing chat messages that
 * are neither text nor content starting with http are uploaded first, then sent with the returned
 * URL. The AI identity flag and session id decide which session each send uses. A later page is
 * only requested once a refresh has succeeded.
 */
package com.garvabex.widget.unity.chat.request.manage;

import com.garvabex.upload.HTUploadManager;
import com.garvabex.upload.SimpleUploadListener;
import com.garvabex.widget.WidgetLog;
import com.garvabex.widget.http.RequestCallBack;
import com.garvabex.widget.im.ChatMessageType;
import com.garvabex.widget.im.data.ChatMessageBean;
import com.garvabex.widget.unity.NativeHelper;
import com.garvabex.widget.unity.chat.request.IMHelper;
import com.garvabex.widget.unity.chat.request.IMMessageHelper;
import com.garvabex.widget.unity.chat.request.data.HistoryMessageBean;
import com.garvabex.widget.unity.chat.request.data.MessageBodyBean;
import com.garvabex.widget.unity.chat.request.data.SendResult2Bean;
import com.garvabex.widget.unity.chat.request.model.IMHistoryMessageModel;
import com.garvabex.widget.unity.chat.request.model.IMReadMessageModel;
import com.garvabex.widget.unity.chat.request.model.IMSendMessageModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatMessageManage  implements IDataInterface {


    private MessageDataCallback callback;


    /**
     * Volatile, so a change made by the setters on one thread is seen by the next send on another;
     * aiSessionId is only used while isAiIdentity is true.
     */
    private volatile boolean isAiIdentity = false;
    private volatile long aiSessionId = 0;

    /**
     * hasMoreMsg mirrors the last page's hasNext; isSuccess stays false until a refresh succeeds
     * and drops back on a failed refresh, which makes loadMoreMessages refresh instead of paging.
     */
    private boolean hasMoreMsg = true;
    private boolean isSuccess = false;

    /**
     * Messages waiting for an upload, keyed by msgId; the upload tag is that same msgId, so each
     * listener callback can find and remove its own entry.
     */
    private Map<String, ChatMessageBean> uploadMsg = new HashMap<>();

    private IMHistoryMessageModel historyMessageModel = new IMHistoryMessageModel();

    private IMReadMessageModel readMessageModel = new IMReadMessageModel();

    private IMSendMessageModel sendMessageModel = new IMSendMessageModel();

    /**
     * Turning AI mode off also resets the session id to 0, so the id has to be set again after
     * switching back on; turning it on keeps any id already set.
     */
    public void setAiIdentity(boolean isAiIdentity) {

        this.isAiIdentity = isAiIdentity;
        if(!isAiIdentity){
            aiSessionId = 0;
        }
    }

    public void setAiSessionId(long sessionId) {

        this.aiSessionId = sessionId;
    }

    /**
     * Loads the first page; on success it stores hasNext, marks the load as succeeded and hands
     * the converted list to the callback with isLoadMore false. A failure only clears isSuccess
     * and reports nothing.
     */
    @Override
    public void refreshMessages() {
        if(historyMessageModel == null){
            historyMessageModel = new IMHistoryMessageModel();
        }
        historyMessageModel.getHistoryMessage(new RequestCallBack<HistoryMessageBean>() {
            @Override
            public void onSuccess(HistoryMessageBean historyMessageBean) {
                hasMoreMsg = historyMessageBean.hasNext;
                isSuccess = true;
                if (callback != null) {
                    callback.onMessages(false, transformServer2View(historyMessageBean.getMsgList()));
                }
            }

            @Override
            public void onFailed(int errCode, String errMsg) {
                isSuccess = false;
            }
        });
    }

    /**
     * Until a refresh has succeeded, a load-more call becomes a refresh, whose result arrives with
     * isLoadMore false. Once a page has said hasNext is false, it answers at once with an empty
     * list flagged as load-more and makes no request.
     */
    @Override
    public void loadMoreMessages() {
        if(historyMessageModel == null){
            historyMessageModel = new IMHistoryMessageModel();
        }

        if(!isSuccess){
            refreshMessages();
            return;
        }

        if (!hasMoreMsg) {
            callback.onMessages(true, new ArrayList<>());
            return;
        }

        // Only hasMoreMsg is updated here; isSuccess is left as it was, and a failed page is
        // dropped with no callback.
        historyMessageModel.loadMoreHistoryMessage(new RequestCallBack<HistoryMessageBean>() {
            @Override
            public void onSuccess(HistoryMessageBean historyMessageBean) {
                hasMoreMsg = historyMessageBean.hasNext;
                if (callback != null) {
                    callback.onMessages(true, transformServer2View(historyMessageBean.getMsgList()));
                }
            }

            @Override
            public void onFailed(int errCode, String errMsg) {
            }
        });
    }

    /**
     * Null or empty id lists send no request. On success the same ids are passed back through
     * onReadStatus; failures are silent.
     */
    @Override
    public void updataReadStatus(List<String> msgIds) {
        if (msgIds == null || msgIds.isEmpty()) {
            return;
        }
        readMessageModel.readMessage(msgIds, new RequestCallBack<Object>() {
            @Override
            public void onSuccess(Object data) {
                if (callback != null) {
                    callback.onReadStatus(msgIds);
                }
            }

            @Override
            public void onFailed(int errCode, String errMsg) {
            }
        });
    }

    /**
     * Text goes out directly, and so does any other type whose content already starts with http;
     * anything else is taken as a local file path and uploaded first, so an image whose content is
     * /sdcard/a.jpg is uploaded before it is sent.
     */
    @Override
    public void requestSendChatMessage(ChatMessageBean messageBean) {
        //检测是否本地文件
        WidgetLog.INSTANCE.i("在线课堂 接口上送消息类型:" + messageBean.getMessageType());
        if (messageBean.getMessageType() == ChatMessageType.TXT) {
            sendMessage(messageBean);
        } else {
            if (messageBean.getContent().startsWith("http")) {
                sendMessage(messageBean);
            } else {
                uploadMessage(messageBean);
            }
        }
    }

    /**
     * Wraps the map in a CMD body and sends it in the AI session while AI mode is on, otherwise
     * without one; the null callback means no send status is ever reported for it.
     */
    @Override
    public void requestSendCMDMessage(Map<String, Object> cmdMsg) {
        MessageBodyBean messageBodyBean = new MessageBodyBean();
        messageBodyBean.contentType = "CMD";
        messageBodyBean.cmdMsg = cmdMsg;
        if (sendMessageModel != null) {
            if(isAiIdentity){
                sendMessageModel.sendMessage(messageBodyBean, aiSessionId,null);
            }else{
                sendMessageModel.sendMessage(messageBodyBean, null);
            }
        }
    }


    /**
     * Builds the same CMD body but always uses the session-less overload, whatever the AI mode.
     */
    @Override
    public void requestSendCMDMessageNoSession(Map<String, Object> cmdMsg) {
        MessageBodyBean messageBodyBean = new MessageBodyBean();
        messageBodyBean.contentType = "CMD";
        messageBodyBean.cmdMsg = cmdMsg;
        if (sendMessageModel != null) {
            sendMessageModel.sendMessage(messageBodyBean, null);
        }
    }

    public void setMessageDataCallback(MessageDataCallback callback) {
        this.callback = callback;
    }

    /**
     * Converts the view bean to a request body, adds the AI code and question flag from the bean's
     * extra map, then sends it and reports the outcome through onSendStatus under the bean's
     * msgId.
     */
    private void sendMessage(ChatMessageBean messageBean) {
        MessageBodyBean mb = IMMessageHelper.getHelper().transformCRMData(messageBean);
        if(isAiIdentity){
            // Only outgoing messages in AI mode carry aiCodeMsg; a missing entry is sent as an
            // empty string rather than left unset.
            if(messageBean != null && messageBean.isSender()){
                String aiCodeMsg = "";
                try {
                    Map<String, Object> extra = messageBean.extra;
                    if(extra != null){
                        Object aiObj = extra.get("aiCodeMsg");
                        if(aiObj != null){
                            aiCodeMsg = String.valueOf(aiObj);
                        }
                    }
                }catch (Exception e){
                }
                if(aiCodeMsg == null){
                    aiCodeMsg = "";
                }
                mb.aiCodeMsg = aiCodeMsg;
            }
        }

        // userNote marks the message as a user question; a Boolean is used as is, and any other
        // value counts as true only when its text is "true" in any case or "1", so TRUE and
        // Integer 1 give true while "yes" or 0 give false.
        boolean isQuestion = false;
        try {
            Map<String, Object> extra = messageBean != null ? messageBean.extra : null;
            if(extra != null){
                Object v = extra.get("userNote");//用户问题标记
                if(v instanceof Boolean){
                    isQuestion = (boolean)v;
                }else if(v != null){
                    String tmp = String.valueOf(v);
                    isQuestion = "true".equalsIgnoreCase(tmp) || "1".equals(tmp);
                }
            }
        }catch (Exception e){
        }

        RequestCallBack<SendResult2Bean> requestCallBack = new RequestCallBack<SendResult2Bean>() {
            @Override
            public void onSuccess(SendResult2Bean sendMessageBean) {
                // A reply without a SendResult produces no status callback at all.
                if (sendMessageBean != null && sendMessageBean.SendResult != null) {
                    // Reports the local msgId of the bean, the id its bubble holds, as failure does.
                    callback.onSendStatus(messageBean.getMsgId(), true,sendMessageBean.SendResult.sensitive);
                }
            }

            @Override
            public void onFailed(int errCode, String errMsg) {
                callback.onSendStatus(messageBean.getMsgId(), false,false);
            }
        };

        // Outside AI mode -1 is passed as the session id in place of aiSessionId.
        if(isAiIdentity){
            sendMessageModel.sendMessage(mb, aiSessionId, isQuestion, requestCallBack);
        }else{
            sendMessageModel.sendMessage(mb, -1L, isQuestion, requestCallBack);
        }

    }

    /**
     * Images go to the im/images folder and every other non-text type, not only audio, goes to
     * im/audio; the msgId serves as the upload tag.
     */
    private void uploadMessage(ChatMessageBean messageBean) {
        uploadMsg.put(messageBean.getMsgId(), messageBean);
        HTUploadManager.getInstance().upload(
                NativeHelper.getInstance().getContext(),
                messageBean.getMsgId(), messageBean.getMessageType() == ChatMessageType.IMG ? "im/images" : "im/audio",
                messageBean.getContent(), new SimpleUploadListener() {
                    @Override
                    public void onSuccess(String tag, String url) {
                        // With no pending entry for the tag it falls through to onError, which
                        // then reports failure under an empty id because the entry is already
                        // gone.
                        ChatMessageBean bean = uploadMsg.remove(tag);
                        if (bean != null) {
                            // The URL replaces the local path in the content, so sendMessage sends
                            // the bean like any remote message.
                            messageBean.setContent(url);
                            sendMessage(messageBean);
                        }else{
                            onError(tag, -1, "");
                        }
                    }

                    @Override
                    public void onError(String tag, int errCode, String errMsg) {
                        ChatMessageBean bean = uploadMsg.remove(tag);
                        // The id is empty when no pending entry exists for the tag.
                        callback.onSendStatus(bean != null ? bean.getMsgId() : "", false,false);
                    }
                });
    }

    /**
     * Converts one page of server records into view beans and sorts them newest first; null
     * records are skipped.
     */
    private List<ChatMessageBean> transformServer2View(List<HistoryMessageBean.Messages> msgList) {
        List<ChatMessageBean> chatMessageBeans = new ArrayList<>();
        for (HistoryMessageBean.Messages messages : msgList) {
            if (messages == null) {
                continue;
            }
            MessageBodyBean msgBody = messages.msgBody;
            ChatMessageBean bean = IMMessageHelper.getHelper().transformChatMessage(msgBody);
            // Unparseable bodies and the AI start and end control messages are left out of the
            // list.
            if(bean == null || bean.getMessageType() == ChatMessageType.AI_START || bean.getMessageType() == ChatMessageType.AI_END){
                //解析失败或者关键命令去掉
                continue;

            }
            bean.setMsgId(messages.msgId);
            // Phone messages are always marked read with 1; all others take the server's read
            // status.
            bean.setReadStatus(bean.getMessageType() == ChatMessageType.PHONE ?
                    1 : messages.readStatus);
            bean.setMsgTime(messages.msgTime);
            bean.setMsgTimeMs(messages.msgTimeMs);
            // A message counts as sent by this user when the sender string ends with the current
            // user id.
            bean.setSender(messages.sender.endsWith(IMHelper.getInstance().getUserId()));
            bean.setRecall(msgBody.recall == 1);
            // Incoming text from role 1 becomes an AI assistant message; for other roles the text
            // type stays and no role is set.
            if (!bean.isSender() && bean.getMessageType() == ChatMessageType.TXT) {
                //区分是否AI
                if (messages.role == 1) {
                    bean.setRole(messages.role);
                    if(bean.getRole() == 1){
                        bean.setMessageType(ChatMessageType.AI_ASSISTANT);
                    }
                }
            }
            chatMessageBeans.add(bean);
        }
        // Sorts by msgTime in seconds descending, then by msgTimeMs descending on ties: compare on
        // times 100 and 90 returns 90 - 100 = -10, so the message at 100 comes first.
        Collections.sort(chatMessageBeans, new Comparator<ChatMessageBean>() {
            @Override public int compare(ChatMessageBean p1, ChatMessageBean p2) {
                if(p1.getMsgTime() != p2.getMsgTime()){
                    return p2.getMsgTime() - p1.getMsgTime();
                }else{
                    return Long.compare(p2.getMsgTimeMs(), p1.getMsgTimeMs());
                }
            }
        });
        return chatMessageBeans;
    }
}
