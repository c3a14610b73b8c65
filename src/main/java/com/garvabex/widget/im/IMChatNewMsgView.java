/*
 * Floating badge that announces new chat messages with a two-stage Lottie animation and opens the
 * chat when tapped. addContentView inflates the layout and binds the views, after which
 * updateNewMsg sets the unread count, showStrongAnim positions the view and calls show, and hide
 * or release stop the animations. show plays the first animation, reveals the message banner
 * shortly after it starts, and swaps to the second animation when the first ends. A tap inside the
 * root view sends a tracking event with the unread count and teacher type, then asks the listener
 * to open the chat.
 */
package com.garvabex.widget.im;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.garvabex.widget.BaseFloatView;
import com.garvabex.widget.R;
import com.garvabex.widget.ViewTextManage;
import com.garvabex.widget.im.listener.OnIMChatAssistListener;
import com.garvabex.widget.unity.NativeHelper;
import com.garvabex.widget.unity.NativeViewConfigManage;

import java.util.HashMap;

public class IMChatNewMsgView extends BaseFloatView {
    private OnIMChatAssistListener listener;
    private LottieAnimationView view_lottie;
    private LottieAnimationView view_lottie2;
    private View view_strong_message;
    private TextView tv_strong_tip, tv_unread_num_strong;
    /**
     * Largest movement in pixels, on each axis, between down and up for a touch to still count as
     * a tap.
     */
    private static final int CLICK_ACTION_THRESHHOLD = 20;
    private float downX, downY;

    /**
     * Kept as a number for the tracking event; input that does not parse stores 0.
     */
    private int currentNewMsgNum;
    private int teacherType;

    public IMChatNewMsgView(Context context) {
        this(context,null);
    }

    public IMChatNewMsgView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public IMChatNewMsgView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    public void setOnIMChatAssistListener(OnIMChatAssistListener listener){
        this.listener = listener;
    }

    @Override
    protected void addContentView(ViewGroup viewGroup) {
        LayoutInflater.from(getContext()).inflate(R.layout.w_view_im_chat_new_msg,viewGroup);
        view_lottie = findViewById(R.id.view_lottie);
        view_lottie2 = findViewById(R.id.view_lottie2);
        view_strong_message = findViewById(R.id.view_strong_message);
        tv_strong_tip = findViewById(R.id.tv_strong_tip);
        tv_unread_num_strong = findViewById(R.id.tv_unread_num_strong);
        tv_strong_tip.setText(ViewTextManage.getInstance().getText("new_message_tip"));
        setEnableDrag(false);
    }
    public void updateNewMsg(String newMessageNum){
        try {
            // Non-numeric input stores 0 for tracking, while the raw string is still displayed
            // unchanged.
            currentNewMsgNum = Integer.parseInt(newMessageNum);
        }catch (Exception e){
            currentNewMsgNum = 0;
        }
        if(tv_unread_num_strong == null){
            return;
        }
        tv_unread_num_strong.setText(newMessageNum);
    }
    public void showStrongAnim(int x, int y) {
        int animWidth = getPx(R.dimen.w_strong_anim_width);
        int animHight = getPx(R.dimen.w_strong_anim_hight);
        // Shifts the view left and up by the animation's size so it ends at the given point,
        // clamped at 0; x = 100 with a width of 300 px places it at 0.
        setPosition(Math.max(0, x - animWidth), Math.max(0,  y - animHight));
        view_strong_message.setVisibility(GONE);
        show();
    }

    @Override
    public void show() {
        super.show();
        if(view_lottie == null){
            return;
        }
        view_lottie.setVisibility(VISIBLE);
        view_lottie2.setVisibility(GONE);
        view_strong_message.setVisibility(GONE);
        view_lottie.pauseAnimation();
        // Drops the listener an earlier show added, so each start and end acts once.
        view_lottie.removeAllAnimatorListeners();
        view_lottie.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // The banner is revealed after a delay of 230 passed to NativeHelper's UI-thread
                // runner, not on the animation's first frame.
                NativeHelper.getInstance().runUIThread(()->{
                    view_strong_message.setVisibility(VISIBLE);
                },230);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // When the first animation finishes, the second replaces it and starts playing.
                view_lottie.setVisibility(GONE);
                view_lottie2.setVisibility(VISIBLE);
                view_lottie2.playAnimation();
            }
        });
        // Playback starts from a posted runnable, after this call and any pending layout work.
        post(() -> view_lottie.playAnimation());
    }


    @Override
    public void hide() {
        super.hide();
        if (view_lottie == null) {
            return;
        }
        // Hides the banner too, since it may have been revealed by the delayed runner.
        view_strong_message.setVisibility(GONE);
        view_lottie.pauseAnimation();
        view_lottie2.pauseAnimation();
        view_lottie.setVisibility(GONE);
        view_lottie2.setVisibility(GONE);
    }

    @Override
    public void release() {
        super.release();
        view_lottie.cancelAnimation();
        view_lottie2.cancelAnimation();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        Rect rect = new Rect();
        rootView.getHitRect(rect);
        // Touches outside the root view return false so they reach the views beneath.
        if (!rect.contains((int) ev.getX(), (int) ev.getY())) {
            return false;
        }
        //判断是否是点击事件
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                // The down event is consumed so the view keeps receiving the rest of the gesture.
                return true;
            case MotionEvent.ACTION_MOVE:
                return true;
            case MotionEvent.ACTION_UP:
                float upX = ev.getX();
                float upY = ev.getY();
                float offsetX = Math.abs(downX - upX);
                float offsetY = Math.abs(downY - upY);
                // Down at (50, 50) and up at (65, 40) moves 15 and 10, both within 20, so it
                // counts as a tap.
                if (offsetX <= CLICK_ACTION_THRESHHOLD && offsetY <= CLICK_ACTION_THRESHHOLD) {
                    if (listener != null) {
                        HashMap<String,Object> jsonMap = new HashMap<>();
                        jsonMap.put("elementType","alert");
                        jsonMap.put("msgUnread",currentNewMsgNum);
                        jsonMap.put("teachertype",teacherType);

                        NativeViewConfigManage.getInstance().onTrackEvent("learning_assist_IM_contactTeacher_click", IMUtils.toJson(jsonMap));

                        listener.openChatView();
                    }
                }
                // Every gesture inside the root view is consumed, whether or not it was a tap.
                return true;
        }
        return true;
    }

    public void setTeacherType(int teacherType){
        this.teacherType = teacherType;
    }
}
