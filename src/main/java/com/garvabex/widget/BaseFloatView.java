/*
 * A full-screen LinearLayout is added to the activity's content frame on show. Its single child,
 * rootView, is a FrameLayout that subclasses fill in addContentView, and it is placed by this
 * layout's gravity plus the child's margins and size. Position, size and dragging all rewrite
 * those layout params through setFrame. onInterceptTouchEvent takes a gesture away from the
 * content's children once it moves past the touch slop. onTouchEvent then moves the content, or
 * declines the event so it reaches the views underneath.
 */
package com.garvabex.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A floating panel over the Unity player. It fills the activity's content frame, and its content
 * (rootView) sits in it by gravity and margins. Touches outside the content always reach the views
 * underneath, those on the content only when it doesn't intercept them; a drag moves the content.
 */
public abstract class BaseFloatView extends LinearLayout implements IHTView {

    public enum DragAxis {
        HORIZONTAL, VERTICAL
    }

    protected View rootView;
    protected IViewCallback nativeViewCallback;
    /**
     * The axis drags keep to; null moves freely.
     */
    protected DragAxis dragAxis;
    private boolean isShow;
    private boolean enableDrag;
    private boolean interceptTouch = true;
    private boolean dragging;
    /**
     * The raw screen point of the last down, reset when a drag starts, and the content's left and
     * top at the start of the drag.
     */
    private float downX, downY, dragLeft, dragTop;
    private View closeView;
    private final int touchSlop;

    public BaseFloatView(Context context) {
        this(context, null);
    }

    public BaseFloatView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseFloatView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Movement up to this distance in px counts as a tap, not a drag.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        rootView = new FrameLayout(context);
        addView(rootView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // This runs from the constructor, before a subclass's own field initializers, so those
        // fields are still unset inside addContentView.
        addContentView((ViewGroup) rootView);
    }

    protected abstract void addContentView(ViewGroup viewGroup);

    /**
     * The activity's content frame, which also holds the Unity player.
     */
    public FrameLayout getWindowView() {
        // The view must be created with an Activity context, or this cast fails.
        return ((Activity) getContext()).findViewById(android.R.id.content);
    }

    @Override
    public void show() {
        // The view is added only once. Repeated show calls just make it visible again, and after
        // release the next show adds it back.
        if (getParent() == null) {
            getWindowView().addView(this, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        setVisibility(VISIBLE);
        isShow = true;
        if (nativeViewCallback != null) {
            nativeViewCallback.onShow();
        }
    }

    @Override
    public void hide() {
        setVisibility(GONE);
        isShow = false;
        if (nativeViewCallback != null) {
            nativeViewCallback.onHide(false);
        }
    }

    @Override
    public boolean isShow() {
        return isShow;
    }

    @Override
    public void release() {
        isShow = false;
        // release neither calls onHide nor changes visibility; it only detaches the view.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    public void setIViewCallback(IViewCallback callback) {
        this.nativeViewCallback = callback;
    }

    /**
     * A negative coordinate centres the content on that axis.
     */
    @Override
    public void setPosition(int x, int y) {
        LayoutParams params = (LayoutParams) rootView.getLayoutParams();
        // For example, setPosition(-1, 40) gives horizontal centring plus top, with margins 0 and
        // 40. The margin on a centred axis is set to 0, because a vertical LinearLayout still adds
        // it to the centred position.
        int gravity = (x < 0 ? Gravity.CENTER_HORIZONTAL : Gravity.LEFT) | (y < 0 ? Gravity.CENTER_VERTICAL : Gravity.TOP);
        setFrame(gravity, Math.max(x, 0), Math.max(y, 0), params.width, params.height);
    }

    /**
     * Sizes in px; -1 fills the window on that axis.
     */
    public void setSize(int width, int height) {
        LayoutParams params = (LayoutParams) rootView.getLayoutParams();
        params.width = width;
        params.height = height;
        rootView.setLayoutParams(params);
    }

    public void setFrame(int gravity, int x, int y, int width, int height) {
        // The gravity is set on this layout, not on the child. rootView has no layout gravity of
        // its own, so this one places it, and the margins offset it from there.
        setGravity(gravity);
        LayoutParams params = (LayoutParams) rootView.getLayoutParams();
        params.leftMargin = x;
        params.topMargin = y;
        params.width = width;
        params.height = height;
        rootView.setLayoutParams(params);
    }

    @Override
    public void setScale(float scale) {
        rootView.setScaleX(scale);
        rootView.setScaleY(scale);
    }

    public void setCardElevation(int elevation, int radius) {
        rootView.setElevation(elevation);
        rootView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // The rounded rectangle is computed from the view's size each time the outline is
                // built.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
        // Clipping makes the children follow the rounded corners as well as the shadow.
        rootView.setClipToOutline(true);
    }

    public int getPx(int dimenRes) {
        return getResources().getDimensionPixelSize(dimenRes);
    }

    /**
     * False lets touches on the content that no child takes through to the views underneath.
     */
    @Override
    public void setInterceptTouch(boolean intercept) {
        this.interceptTouch = intercept;
    }

    @Override
    public void setEnableDrag(boolean enable) {
        this.enableDrag = enable;
    }

    public void setDragAxis(DragAxis axis) {
        this.dragAxis = axis;
    }

    /**
     * A close button over the anchor's frame (the content when it has none) that hides the view.
     */
    public void showCloseView(boolean show, View anchor) {
        // The button is created only once. Later calls only toggle its visibility, and the anchor
        // is read only on that first call.
        if (closeView == null && show) {
            TextView close = new TextView(getContext());
            close.setText("×");
            close.setTextSize(28);
            close.setTextColor(Color.WHITE);
            close.setPadding(24, 8, 24, 8);
            // Closing goes through hide(), so the callback also gets onHide.
            close.setOnClickListener(v -> hide());
            // Only a FrameLayout parent is used, because the button's params are FrameLayout
            // params with top-end gravity. Otherwise the button goes on the content frame.
            ViewGroup host = anchor != null && anchor.getParent() instanceof FrameLayout
                    ? (ViewGroup) anchor.getParent() : (ViewGroup) rootView;
            host.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
            closeView = close;
        }
        if (closeView != null) {
            closeView.setVisibility(show ? VISIBLE : GONE);
        }
    }

    /**
     * Called with the content's new left and top while it is dragged.
     */
    protected void onDragMove(float x, float y) {
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Downs always return false, so children still receive taps. A move past the slop returns
        // true, which takes the rest of the gesture from the child that had it.
        return enableDrag && trackDrag(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Hit-tests the content's bounds in this view's coordinates. Touches elsewhere on the
        // full-screen layout must not be swallowed.
        boolean inContent = ev.getX() >= rootView.getLeft() && ev.getX() < rootView.getRight()
                && ev.getY() >= rootView.getTop() && ev.getY() < rootView.getBottom();
        // Events after the down only come here when this view took the gesture.
        if (enableDrag && (inContent || ev.getActionMasked() != MotionEvent.ACTION_DOWN)) {
            // A down on the content that no child took starts tracking here, and the later events
            // of that gesture continue it.
            trackDrag(ev);
            return true;
        }
        // Returning false on a down passes the whole gesture to the views below. Touches outside
        // the content always take this path.
        return interceptTouch && inContent;
    }

    private boolean trackDrag(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getRawX();
                downY = ev.getRawY();
                dragging = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getRawX() - downX;
                float dy = ev.getRawY() - downY;
                // The movement is compared with the slop as |dx| + |dy|. For example, with a slop
                // of 16, a move of 10 right and 8 down sums to 18 and starts a drag.
                if (!dragging && Math.abs(dx) + Math.abs(dy) > touchSlop) {
                    dragging = true;
                    // The origin is reset to the current point, so the content does not jump by
                    // the slop distance when the drag starts.
                    dragLeft = rootView.getLeft();
                    dragTop = rootView.getTop();
                    downX = ev.getRawX();
                    downY = ev.getRawY();
                    dx = 0;
                    dy = 0;
                }
                if (dragging) {
                    // A locked axis keeps its value from the start of the drag.
                    float x = dragAxis == DragAxis.VERTICAL ? dragLeft : dragLeft + dx;
                    float y = dragAxis == DragAxis.HORIZONTAL ? dragTop : dragTop + dy;
                    LayoutParams params = (LayoutParams) rootView.getLayoutParams();
                    // Gravity switches to left|top, so the margins become absolute positions. A
                    // centred panel keeps its place on the first move because dragLeft and dragTop
                    // already include the centring offset.
                    setFrame(Gravity.LEFT | Gravity.TOP, (int) x, (int) y, params.width, params.height);
                    onDragMove(x, y);
                }
                return dragging;
            default:
                // Up, cancel and any other action end the drag, and the return value tells whether
                // a drag was in progress.
                boolean wasDragging = dragging;
                dragging = false;
                return wasDragging;
        }
    }
}
