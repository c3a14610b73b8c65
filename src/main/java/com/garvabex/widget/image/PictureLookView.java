/*
 * A full-screen floating viewer that pages through image paths with previous and next arrows and
 * toggles a zoom of at most 2x on double tap. addContentView inflates the layout and then initData
 * creates the path list and wires the handlers, so setImagePaths only has an effect after that.
 * Each page goes through loadImage, which cancels the previous Glide request and posts the result
 * to intoImage. intoImage fits the image to the scroll view's width, records that size as the zoom
 * base and sets zoomScale, and changeImageSize applies sizes and recenters the image's container.
 */
package com.garvabex.widget.image;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.garvabex.widget.BaseFloatView;
import com.garvabex.widget.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片查看组件
 */
public class PictureLookView extends BaseFloatView {

    private ScrollView scroll_view;
    private ImageView iv_prompt_photo;
    private ImageView iv_pre_image;
    private ImageView iv_next_image;

    /**
     * The position in pathsList of the image being shown; the paging methods stop at both ends.
     */
    private int index;
    private List<String> pathsList;

    public PictureLookView(Context context) {
        super(context);
    }

    public PictureLookView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PictureLookView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void addContentView(ViewGroup viewGroup) {
        LayoutInflater.from(getContext()).inflate(R.layout.w_view_picture_look, viewGroup);
        scroll_view = findViewById(R.id.scroll_view);
        iv_prompt_photo = findViewById(R.id.iv_prompt_photo);
        iv_pre_image = findViewById(R.id.iv_pre_image);
        iv_next_image = findViewById(R.id.iv_next_image);
        setPosition(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setInterceptTouch(true);
        setEnableDrag(false);
        showCloseView(true, scroll_view);

        // Must run after the findViewById calls, because it attaches listeners to those views.
        initData();
    }

    protected void initData() {
        pathsList = new ArrayList<>();
        iv_pre_image.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks count only while the arrow is VISIBLE, which matches the state that
                // changeImageStatus sets.
                if (v.getVisibility() != View.VISIBLE) return;
                loadPreImage();
            }
        });
        iv_next_image.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getVisibility() != View.VISIBLE) return;
                loadNextImage();
            }
        });



        // The listener reads mGestureDetector only when a touch arrives, after the detector below
        // exists; an unconsumed event returns false, so the scroll view still scrolls.
        scroll_view.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mGestureDetector.onTouchEvent(event);
            }
        });

        mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Toggles between the fitted size and that size times zoomScale: a 400x300 fit
                // with zoomScale 2 goes to 800x600 on the first tap and back to 400x300 on the
                // next. Before any image has loaded the base is 0x0 and the tap is not consumed.
                int show_width = initImageWidth;
                int show_height = initImageHeight;
                if (initImageWidth != 0 && initImageHeight != 0) {
                    if (isScaleing) {
                        isScaleing = false;
                    } else {
                        isScaleing = true;
                        show_width = (int) (show_width * zoomScale);
                        show_height = (int) (show_height * zoomScale);
                    }
                    changeImageSize(show_width, show_height);
                    return true;
                }
                return false;
            }
        });
    }

    /* ================================== */
    /** 视图加载完成 初始化图片位置 */
    private void initImageIndex(int index) {
        // An empty list leaves the previous image on screen.
        if (pathsList == null || pathsList.isEmpty()) return;
        int _index = index;
        // An index past the end falls back to the first image: index 5 with 3 paths shows path 0.
        if (_index >= pathsList.size()) _index = 0;
        this.index = _index;
        iv_pre_image.setVisibility(View.GONE);
        iv_next_image.setVisibility(View.GONE);
        changeImageStatus();
        loadImage(pathsList.get(_index));
    }

    private void changeImageStatus() {
        // Ends of the list hide arrows as INVISIBLE, keeping their space: with 3 paths, index 0
        // hides previous and index 2 hides next, and a single path hides both.
        if (index <= 0) {
            iv_pre_image.setVisibility(View.INVISIBLE);
        } else iv_pre_image.setVisibility(View.VISIBLE);

        if (index >= pathsList.size() - 1) {
            iv_next_image.setVisibility(View.INVISIBLE);
        } else iv_next_image.setVisibility(View.VISIBLE);
    }

    /** 加载前一页图片 */
    private void loadPreImage() {
        // At the first image this only pins index to 0 and loads nothing.
        if (index <= 0) {
            index = 0;
            return;
        }
        index--;
        loadImage(pathsList.get(index));
        changeImageStatus();
    }

    /** 加载后一页图片 */
    private void loadNextImage() {
        // At the last image this only pins index to the last position and loads nothing.
        if (index >= pathsList.size() - 1) {
            index = pathsList.size() - 1;
            return;
        }
        index++;
        loadImage(pathsList.get(index));
        changeImageStatus();
    }

    /* ================================== */
    /**
     * 设置图片数据
     * @param index      显示的对象
     * @param imagePaths 数据源
     */
    public void setImagePaths(int index, List<String> imagePaths) {
        // pathsList is created in initData, so before the content view is added this call does
        // nothing. The paths are copied into pathsList, so later changes to imagePaths do not
        // reach the viewer, and null leaves it empty.
        if (pathsList == null) return;
        pathsList.clear();
        if (imagePaths!=null){
            pathsList.addAll(imagePaths);
        }
        initImageIndex(index);
    }

    protected void loadImage(String imagePath) {
        // Cancels the previous image's load, so its late result cannot replace this one.
        Glide.with(getContext()).clear(loadTarget);
        loadTarget = Glide.with(getContext())
                .load(imagePath)
                .addListener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        iv_prompt_photo.setImageResource(R.mipmap.w_pic_load_error);
                        return true;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Returning false lets the decoded drawable go on to the target below.
                        return false;
                    }
                })
                .into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        // The work is queued on the view's handler; intoImage reads scroll_view's
                        // width, which is 0 until layout has run.
                        post(() -> intoImage(imagePath, resource));
                    }
                });
    }

    /** Drawable 会先智能缩放并对图片裁剪 */
    private void intoImage(String imagePath, Drawable resource) {

        if (iv_prompt_photo == null || scroll_view == null) return;
        //设置变量初始值
        isScaleing = false;
        // Each new image starts unzoomed, whatever state the previous one left.
        zoomScale = 1;
        boolean isGif = resource instanceof GifDrawable;
        int initWidth = resource.getIntrinsicWidth();
        int initHeight = resource.getIntrinsicHeight();

        // Width is capped at the scroll view's width and height keeps the aspect ratio: a 1200x900
        // image in a 600-wide view shows at 600x450, while a 300x200 image stays 300x200.
        int show_width = Math.min(initWidth, scroll_view.getWidth());
        int show_height = (int) ((1.0f * show_width / initWidth) * initHeight);

        // For the 300-wide image in a 600-wide view this gives 2; for a 500-wide image it gives
        // 1.2; for a capped 600 fit it gives 1, so double tap leaves the size unchanged.
        zoomScale = Math.min(2f, 1.0f * scroll_view.getWidth() / show_width); //图片最大放大2倍
        initImageWidth = show_width;
        initImageHeight = show_height;
        changeImageSize(show_width, show_height);

        // GIFs are loaded again from the path as a GIF, while other images reuse the decoded
        // drawable; both get rounded corners at the fitted size.
        if (isGif) {
            Glide.with(getContext())
                    .asGif()
                    .load(imagePath)
                    .transform(new RoundedCorners((int) getResources().getDimension(R.dimen.w_look_image_radius)))
                    .override(show_width, show_height)
                    .into(iv_prompt_photo);
        } else {
            Glide.with(getContext())
                    .load(resource)
                    .transform(new RoundedCorners((int) getResources().getDimension(R.dimen.w_look_image_radius)))
                    .override(show_width, show_height)
                    .into(iv_prompt_photo);
        }
    }

    // 修改图片显示大小
    private void changeImageSize(int show_width, int show_height) {
        // This cast assumes the image's own parent lays it out as a LinearLayout and fails
        // otherwise.
        LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) iv_prompt_photo.getLayoutParams();
        lParams.width = show_width;
        lParams.height = show_height;
        try {
            ViewGroup layoutPhoto = (ViewGroup) iv_prompt_photo.getParent();
            FrameLayout.LayoutParams scroll_lParams = (FrameLayout.LayoutParams) layoutPhoto.getLayoutParams();
            // An image at least as tall as the scroll view is centered only horizontally, keeping
            // its top reachable by scrolling; a shorter one is centered both ways.
            if (show_height >= scroll_view.getHeight()) scroll_lParams.gravity = Gravity.CENTER_HORIZONTAL;
            else scroll_lParams.gravity = Gravity.CENTER;
        } catch (Exception ignored) {

        }
        // Setting the params requests a new layout, which also picks up the gravity changed above.
        iv_prompt_photo.setLayoutParams(lParams);
    }

    /* ================================== */
    private float zoomScale = 1;
    private boolean isScaleing = false;
    /**
     * The fitted size from intoImage is the double-tap base, and both values are 0 until an image
     * loads.
     */
    private int initImageWidth = 0;
    private int initImageHeight = 0;
    private GestureDetector mGestureDetector;
    /**
     * The target of the latest page load, cleared before the next one starts.
     */
    private Target<Drawable> loadTarget;
}
