/*
 * Drives the document photo-capture screen. It embeds the camera preview surface supplied by the
 * callback, sizes the preview, the taken-photo image and the mask to the camera's aspect ratio,
 * and switches between capture mode and review mode. The ITakePhotoCallback set through
 * setOCRCallback carries every user action outward, and onCreateView and isFront also read it, so
 * it must be set before the view is created. onSurfaceChanged posts its layout work so that views
 * have measured sizes before initRectMaskUI reads them. setTakenPicture enters review mode and
 * records the crop rectangle that the confirm button later passes back together with the bitmap.
 */
package com.veldavan.face.ocr.ui.Fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldavan.face.ToygerConfig;
import com.veldavan.face.api.IDTUICallBack;
import com.veldavan.face.api.IDTUIListener;
import com.veldavan.face.camera.utils.DisplayUtil;
import com.veldavan.face.log.RecordService;
import com.veldavan.face.ocr.OCRConst;
import com.veldavan.face.ocr.OCRCustomConfigUtil;
import com.veldavan.face.ocr.R;
import com.veldavan.face.ocr.api.IDTOCRTakePhotoFragment;
import com.veldavan.face.ocr.ui.OCRUIUtil;
import com.veldavan.face.ocr.ui.widget.RectMaskView;
import com.veldavan.face.utils.MultiLangUtils;
import com.veldavan.face.utils.ResourceUtil;

/**
 * 拍照页面
 *
 */
public class OCRTakePhotoFragment extends OCRBaseFragment implements IDTOCRTakePhotoFragment {
    /**
     * Resolved lazily by isFront, from the callback or else defaulting to the front side. Once it
     * is non-null it is never read from the callback again, so a value assigned from outside
     * before the first isFront call takes precedence.
     */
    public OCRConst.OCRStage stage;
    /**
     * 自定义拍摄区域的rect
     */
    private RectF rectCrop = null;
    private IDTOCRTakePhotoFragment.ITakePhotoCallback iOCRTakePhotoCallback;
    private SurfaceView surfaceView;
    private View btnFlash;
    /**
     * Holds the state that switchFlash returned, not the state that was requested, so the icon
     * follows what the callback reports.
     */
    private boolean isFlashOpen = false;
    private View viewMask;
    private View viewPhotoRect;
    private View btnTakePhoto;
    private ImageView ivTakenPhoto;
    private View btnRetake;
    private View btnConfirmPhoto;
    private View btnClose;
    /**
     * Set by setTakenPicture and handed to onClickConfirmPhoto. The retake path does not clear it.
     */
    private Bitmap takenPicture;
    /**
     * Default mask opacity in capture mode. initView replaces it with the configured cover alpha,
     * and review mode uses 1.0 instead.
     */
    private double takePhotoAlpha = 0.800000011920929;
    /**
     * Last known screen size in dp, compared against in onConfigurationChanged. It starts at (0,0)
     * and gets its real baseline in onCreateView.
     */
    private Point screenSizeDp = new Point(0, 0);

    /**
     * 调整预览图片和遮罩的宽高
     *
     * @param width  图片rect宽
     * @param height 图片rect高
     */
    private void adjustPictureViews(int width, int height) {
        //预览图片
        ivTakenPhoto = getIvTakenPhoto();
        // Called from initRectMaskUI with the computed frame size, so the review image and the
        // mask cover exactly the same area as the resized preview surface.
        if (ivTakenPhoto != null) {
            ViewGroup.LayoutParams params = ivTakenPhoto.getLayoutParams();
            params.width = width;
            params.height = height;
            ivTakenPhoto.setLayoutParams(params);
        }
        //遮罩背景
        viewMask = getMask();
        if (viewMask != null) {
            ViewGroup.LayoutParams params = viewMask.getLayoutParams();
            params.width = width;
            params.height = height;
            viewMask.setLayoutParams(params);
        }
    }

    /**
     * Toggles take, retake and confirm together. The retake button is looked up by id on every
     * call rather than through the getBtnRetake cache.
     */
    private void enableTakePhotoButtons(boolean isEnable) {
        // 拍照按钮
        btnTakePhoto = getBtnTakePhoto();
        if (null != btnTakePhoto) {
            btnTakePhoto.setEnabled(isEnable);
        }
        // 重拍按钮
        btnRetake = findViewById(R.id.ocr_take_photo_retry);
        if (null != btnRetake) {
            btnRetake.setEnabled(isEnable);
        }
        // 确定按钮
        btnConfirmPhoto = getBtnConfirm();
        if (null != btnConfirmPhoto) {
            btnConfirmPhoto.setEnabled(isEnable);
        }
    }

    /**
     * 获取视频预览图中框内的区域，返回值是比例坐标
     *
     * @return cropRect
     */
    private RectF getCropRect() {
        // Falls back to rectCrop when the mask is missing or is not a RectMaskView, which returns
        // null before any picture has been taken. Example: a mask of 1000x2000 with a rect at left
        // 30, top 200, width 940 and height 600 gives left 0.03, top 0.1, right 0.97 and bottom
        // 0.4. The int casts drop fractional pixels. A zero-sized mask yields infinite or NaN
        // ratios rather than an exception.
        RectF cropRect = rectCrop;//默认自定义区域
        //viewMask是默认区域
        if (null == viewMask || !(viewMask instanceof RectMaskView))//无遮罩区域时返回自定义区域
        {
            return cropRect;
        }
        RectMaskView rectViewMask = (RectMaskView) viewMask;
        int screenW = rectViewMask.getWidth();
        int screenH = rectViewMask.getHeight();
        int cropX = (int) rectViewMask.getRectLeft();
        int cropY = (int) rectViewMask.getRectTop();
        int cropW = (int) rectViewMask.getRectWidth();
        int cropH = (int) rectViewMask.getRectHeigth();
        //界面上的所有值要与屏幕坐标转化为成比例的坐标
        cropRect = new RectF();
        cropRect.left = cropX / (float) screenW; //左上角x位置比例值
        cropRect.top = cropY / (float) screenH;  //左上角y位置比例值
        cropRect.right = cropRect.left + cropW / (float) screenW; //右下角x位置比例值;
        cropRect.bottom = cropRect.top + cropH / (float) screenH; //右下角y位置比例值
        return cropRect;
    }

    /**
     * 显示已拍照的照片
     *
     * @param showPicture 是否显示照片
     * @param bitmap      拍照得到的图片
     */
    private void showTakenPicture(boolean showPicture, Bitmap bitmap) {
        // 拍照按钮
        btnTakePhoto = getBtnTakePhoto();
        // 重拍，确认按钮所在容器
        View btnRetryConfirm = findViewById(R.id.ocr_take_photo_button_retry_confirm);
        // 取景矩形
        viewPhotoRect = getPhotoRect();
        // 取景矩形的遮罩
        viewMask = getMask();
        // Stays null when the mask is absent or of another type, and then the alpha step below is
        // skipped.
        RectMaskView rectViewMask = null;
        if (null != viewMask && viewMask instanceof RectMaskView) {
            rectViewMask = (RectMaskView) viewMask;
        }
        // 显示已拍照照片的图片控件
        ivTakenPhoto = getIvTakenPhoto();
        // Review mode swaps the take button and viewfinder for the retake/confirm container and
        // the photo. Capture mode reverses the swap. Invisible rather than gone keeps the layout
        // sizes stable.
        if (showPicture)//点击拍照成功，显示照片
        {
            if (null != ivTakenPhoto) {
                ivTakenPhoto.setImageBitmap(bitmap);
            }
            // 隐藏拍照的按钮和容器
            DisplayUtil.setVisibility(View.INVISIBLE, btnTakePhoto, viewPhotoRect);

            // 显示重拍和确认按钮，及拍照后的预览图
            DisplayUtil.setVisibility(View.VISIBLE, btnRetryConfirm, ivTakenPhoto);
        } else {
            // 隐藏重拍，确定按钮，和预览图
            DisplayUtil.setVisibility(View.INVISIBLE, ivTakenPhoto, btnRetryConfirm);

            // 显示拍照按钮和容器
            DisplayUtil.setVisibility(View.VISIBLE, btnTakePhoto, viewPhotoRect);
        }

        // In capture mode the configured alpha lets the preview show through the mask. In review
        // mode the mask is fully opaque.
        if (rectViewMask != null) {
            //调整遮罩透明度
            float alpha = (float) takePhotoAlpha;
            if (showPicture) {
                alpha = 1.0f;
            }
            rectViewMask.setAlpha(alpha);
        }
    }

    /**
     * Pushes the title bar and its click area down by the status bar height so they are not drawn
     * beneath it. The casts assume that the title bar sits in a LinearLayout and the click area in
     * a FrameLayout, and that both views exist.
     */
    public void fixImmersiveStyle() {
        getOCRActivity().fixStatusBar(false, false);
        int statusBarHeight = DisplayUtil.getStatusBarHeightPx(ToygerConfig.getInstance().getContext());

        View titleBar = findViewById(R.id.rl_title_bar);
        LinearLayout.LayoutParams barLayoutParams = (LinearLayout.LayoutParams) titleBar.getLayoutParams();
        barLayoutParams.topMargin = statusBarHeight;
        titleBar.setLayoutParams(barLayoutParams);

        View titleClick = findViewById(R.id.rl_title_click);
        FrameLayout.LayoutParams clickLayoutParams = (FrameLayout.LayoutParams) titleClick.getLayoutParams();
        clickLayoutParams.topMargin = statusBarHeight;
        titleClick.setLayoutParams(clickLayoutParams);
    }

    /**
     * 返回按钮
     *
     * @return backButtonView
     */
    public View getBtnClose() {
        // Each getter caches its first non-null lookup. A null result is looked up again on the
        // next call.
        if (null == btnClose) {
            btnClose = findViewById(R.id.ocr_take_photo_close);
        }
        return btnClose;
    }

    /**
     * 确认拍照按钮
     *
     * @return View
     */
    public View getBtnConfirm() {
        if (null == btnConfirmPhoto) {
            btnConfirmPhoto = findViewById(R.id.ocr_take_photo_confirm);
        }
        return btnConfirmPhoto;
    }

    /**
     * 闪光灯按钮
     *
     * @return View
     */
    public View getBtnFlash() {
        if (null == btnFlash) {
            btnFlash = findViewById(R.id.ocr_take_photo_shark);
        }
        return btnFlash;
    }

    /**
     * 重拍按钮
     *
     * @return View
     */
    public View getBtnRetake() {
        if (null == btnRetake) {
            btnRetake = findViewById(R.id.ocr_take_photo_retry);
        }
        return btnRetake;
    }

    /**
     * 拍照按钮
     *
     * @return View
     */
    public View getBtnTakePhoto() {
        if (null == btnTakePhoto) {
            btnTakePhoto = findViewById(R.id.ocr_do_take_picture);
        }
        return btnTakePhoto;
    }

    /**
     * 已拍照的照片预览
     *
     * @return imageView
     */
    public ImageView getIvTakenPhoto() {
        if (null == ivTakenPhoto) {
            ivTakenPhoto = (ImageView) findViewById(R.id.ocr_taken_picture_img);
        }
        return ivTakenPhoto;
    }

    @Override
    public int getLayoutID() {
        return R.layout.dtf_fragment_ocr_take_photo;
    }

    /**
     * 遮罩背景
     *
     * @return mask
     */
    public View getMask() {
        if (null == viewMask) {
            viewMask = findViewById(R.id.ocr_take_photo_rect_mask);
        }
        return viewMask;
    }

    /**
     * 取景矩形布局
     *
     * @return View
     */
    public View getPhotoRect() {
        if (null == viewPhotoRect) {
            viewPhotoRect = findViewById(R.id.ocr_photo_rect);
        }
        return viewPhotoRect;
    }

    /**
     * Fits the camera frame to the container by covering it: the preview fills one dimension and
     * may overflow the other. It then places the mask's clear rectangle from the viewfinder's
     * measured bounds, so it must run after layout. If the container is missing, all three views
     * are sized to 0x0.
     */
    public void initRectMaskUI(double width, double height, float screenWidth) {
        int frameWidth = 0;
        int frameHeight = 0;
        //拍照区域容器
        View frame = findViewById(R.id.take_photo_screen_frame);
        if (frame != null) {
            int frameLayoutWidth = frame.getWidth();
            int frameLayoutHeight = frame.getHeight();
            double aspectRatio = height / width;
            // Example: camera 1080x1920 gives a ratio of 1.777. A container of 1080x2200 has a
            // ratio of 2.037, which is larger, so the height fills: frameWidth is 2200/1.777 =
            // 1237 and frameHeight is 2200, which is wider than the container.
            if (aspectRatio < frameLayoutHeight / (double) frameLayoutWidth) {//照片高占满容器
                frameWidth = (int) (frameLayoutHeight / aspectRatio);
                frameHeight = frameLayoutHeight;
            } else {//照片宽占满容器
                frameHeight = (int) (frameLayoutWidth * aspectRatio);
                frameWidth = frameLayoutWidth;
            }
        }
        //调整预览宽高
        if (surfaceView != null) {
            ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
            lp.width = frameWidth;
            lp.height = frameHeight;
            surfaceView.setLayoutParams(lp);
        }
        //调整预览图片和遮罩宽高
        adjustPictureViews(frameWidth, frameHeight);

        int rectWidth = 0;
        int rectHeight = 0;
        int rectTop = 0;
        // These sizes come from the last layout pass. They stay 0 if the viewfinder is absent.
        if (viewPhotoRect != null) {
            rectWidth = viewPhotoRect.getWidth();
            rectHeight = viewPhotoRect.getHeight();
            rectTop = viewPhotoRect.getTop();
        }
        // The same margin dimension is used as the left inset and is added below the viewfinder's
        // top.
        int marginLeft = (int) ToygerConfig.getInstance().getContext().getResources().
                getDimension(R.dimen.dtf_comm_margin_size_30);
        int marginTop = (int) (rectTop + ToygerConfig.getInstance().getContext().getResources().
                getDimension(R.dimen.dtf_comm_margin_size_30));

        viewMask = getMask(); //调整遮罩大小
        if (null != viewMask && viewMask instanceof RectMaskView) {
            RectMaskView rectViewMask = (RectMaskView) viewMask;
            rectViewMask.setRectTop(marginTop);

            // In landscape the rect is centred horizontally: with a screenWidth of 2000, the left
            // edge is 500 and the width is 1000. This matches the half-width viewfinder that
            // onSurfaceChanged sets.
            if (ToygerConfig.getInstance().isLand()) {
                marginLeft = (int) (screenWidth * 0.5d * 0.5d);
            }
            rectViewMask.setRectLeft(marginLeft);
            if (ToygerConfig.getInstance().isLand()) {
                rectWidth = (int) (screenWidth * 0.5d);
            }
            rectViewMask.setRectWidth(rectWidth);
            rectViewMask.setRectHeight(rectHeight);

            rectViewMask.setRectRoundCx(1);
            viewMask.setAlpha((float) takePhotoAlpha);
            // Redraws so that the new rect geometry and alpha appear at once.
            rectViewMask.invalidate();
        }
    }

    @Override
    public void initView() {
        super.initView();

        //遮罩层透明度
        takePhotoAlpha = OCRCustomConfigUtil.getDocConfig().getTakePhotoCoverAlpha();
        viewPhotoRect = getPhotoRect(); //透明区域

        //拍照
        btnTakePhoto = getBtnTakePhoto();
        if (null != btnTakePhoto) {
            btnTakePhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Nothing happens without a callback, so the button stays enabled.
                    if (null != iOCRTakePhotoCallback) {
                        // 禁用拍照的按钮
                        btnTakePhoto.setEnabled(false);

                        iOCRTakePhotoCallback.onClickTakePhoto();
                    }
                }
            });

            //外部可能自定义拍照按钮图片资源
            Drawable customDrawable = OCRCustomConfigUtil.getOCRTakePhotoIcon();
            if (null != customDrawable) {
                OCRUIUtil.setViewDrawable(btnTakePhoto, customDrawable);
            }
        }


        //确认拍照图片
        btnConfirmPhoto = getBtnConfirm();
        if (null != btnConfirmPhoto) {
            btnConfirmPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Confirm passes the bitmap and crop rect before closing, so the callback
                    // receives them first. Both may be null if no picture was set.
                    if (null != iOCRTakePhotoCallback) {
                        // 禁用拍照按钮
                        enableTakePhotoButtons(false);

                        iOCRTakePhotoCallback.onClickConfirmPhoto(takenPicture, rectCrop);
                        iOCRTakePhotoCallback.onClickClose();
                    }
                }
            });
            Drawable confirmDrawable = OCRCustomConfigUtil.getOCRConfirmIcon();
            if (null != confirmDrawable) {
                OCRUIUtil.setViewDrawable(btnConfirmPhoto, confirmDrawable);
            } else {
                // Falls back to a resource looked up by name, where -1 means not found. An
                // ImageView gets it as its image, and any other view gets it as its background.
                int confirmId = ResourceUtil.getResourceID("ocr_take_photo_confirm");
                if (confirmId != -1) {
                    if ((btnConfirmPhoto instanceof ImageView)) {
                        ((ImageView) btnConfirmPhoto).setImageResource(confirmId);
                    } else {
                        Drawable d = ToygerConfig.getInstance().getContext().getDrawable(ResourceUtil.
                                getResourceID("ocr_take_photo_confirm"));
                        btnConfirmPhoto.setBackground(d);
                    }
                }
            }
        }
        //重拍图片
        btnRetake = getBtnRetake();
        if (null != btnRetake) {
            btnRetake.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != iOCRTakePhotoCallback) {
                        // The UI is restored even without a callback. The final
                        // enableTakePhotoButtons re-enables all three buttons, including this one
                        // just disabled and the take button disabled on capture.
                        iOCRTakePhotoCallback.reTakePhoto();
                    }

                    // 禁用重拍的按钮
                    btnRetake.setEnabled(false);

                    showTakenPicture(false, null);  //显示原来的拍照界面

                    // 启用拍照的三个按钮
                    enableTakePhotoButtons(true);
                }
            });
            //外部可能自定义重拍按钮图片
            Drawable customRetakeDrawable = OCRCustomConfigUtil.getOCRRetakeTakeIcon();
            if (null != customRetakeDrawable) {
                OCRUIUtil.setViewDrawable(btnRetake, customRetakeDrawable);
            }

        }

        btnClose = getBtnClose();
        if (null != btnClose) {
            //关闭
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OCRTakePhotoFragment.this.onBackPressed();
                }
            });

            //可能外部自定义了关闭按钮的图片
            Drawable customDrawable = OCRCustomConfigUtil.getOCRTakePhotoExitIcon();
            // Passed even when null, leaving that case to OCRUIUtil.
            OCRUIUtil.setViewDrawable(btnClose, customDrawable);

        }
        //闪光灯
        btnFlash = getBtnFlash();
        if (null != btnFlash) {
            // The icon starts in the off state, with the bundled image used when no custom one is
            // configured. viewFlash is captured by the listener below.
            Drawable customOffDrawable = OCRCustomConfigUtil.getOCRFlashOffIcon();
            View viewFlash = findViewById(R.id.ocr_close_shark_img);
            if (null != viewFlash) {
                OCRUIUtil.setViewDrawable(viewFlash, customOffDrawable, R.mipmap.dtf_ocr_close_shark);
            }

            btnFlash.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != iOCRTakePhotoCallback) {
                        // The flag only changes when a callback exists. Otherwise the tap just
                        // redraws the current icon.
                        isFlashOpen = iOCRTakePhotoCallback.switchFlash(!isFlashOpen);
                    }

                    if (null != viewFlash) {
                        Drawable customOnDrawable = OCRCustomConfigUtil.getOCRFlashOnIcon();
                        if (isFlashOpen) {
                            OCRUIUtil.setViewDrawable(viewFlash, customOnDrawable, R.mipmap.dtf_ocr_open_shark);
                        } else {
                            OCRUIUtil.setViewDrawable(viewFlash, customOffDrawable, R.mipmap.dtf_ocr_close_shark);
                        }
                    }
                }
            });
        }

        // Puts close and flash on opposite sides, with close on the left when the listener asks
        // for it.
        IDTUIListener uiListener = ToygerConfig.getInstance().getUiCustomListener();
        if (null != uiListener) {
            boolean closeLeft = uiListener.onIsPageScanCloseImageLeft();
            DisplayUtil.setViewLeft(closeLeft, btnClose, findViewById(R.id.ocr_close_icon));
            DisplayUtil.setViewLeft(!closeLeft, btnFlash, findViewById(R.id.ocr_close_shark_img));

        }

        // Relies on isFront, so a callback set later than this leaves the tip showing the
        // front-side text.
        setTakePhotoTips();
    }

    /**
     * Returns true for the front side. The first call fixes the stage, and later callback changes
     * are ignored.
     */
    public boolean isFront() {
        if (null == stage) {
            stage = OCRConst.OCRStage.DTFOCRVerifyFront;//默认为正面
            if (null != iOCRTakePhotoCallback) {
                stage = iOCRTakePhotoCallback.getStage();
            }
        }
        return OCRConst.OCRStage.DTFOCRVerifyFront == stage;
    }

    @Override
    public boolean onBackPressed() {
        if (null != iOCRTakePhotoCallback) {
            iOCRTakePhotoCallback.onClickClose();
        }

        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //屏幕尺寸变化时直接关闭拍照页面
        Point screenSize = DisplayUtil.getScreenDp(newConfig);
        // Only a change of width closes the screen. A width of 0 is ignored but still stored
        // below, which makes the next valid width count as a change.
        if (screenSize.x != 0 && screenSizeDp.x != screenSize.x) {//宽度有效且发生变化
            //先上报
            RecordService.getInstance().recordEvent(2, "ocrScreenSizeChanged", "screenSize", screenSizeDp.toString(), "newScreenSize", screenSize.toString());
            //close
            if (null != iOCRTakePhotoCallback) {
                iOCRTakePhotoCallback.onClickClose();
            }
        }
        screenSizeDp = screenSize;

    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        AnimatorSet set = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            set = new AnimatorSet();
            if (enter) {
                //获取当前屏幕的大小
                DisplayMetrics dm = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                int width = dm.widthPixels;
                //先移到屏幕右边,再X轴移动到定位 --展现从右边进入效果
                ObjectAnimator animX = ObjectAnimator.ofFloat(getView(), "translationX", width, 0);
                set.setInterpolator(new AccelerateInterpolator());
                set.setDuration(250);
                set.play(animX);

            }
        }

        return set;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        fixImmersiveStyle();

        // Baseline for the width comparison in onConfigurationChanged.
        screenSizeDp = DisplayUtil.getScreenDp(null);

        //surfaceView,设置preview rect
        if (null != iOCRTakePhotoCallback) {
            FrameLayout container_preview = (FrameLayout) findViewById(R.id.preview_container);
            surfaceView = iOCRTakePhotoCallback.getSurfaceView();
            if (null != container_preview && null != surfaceView) {
                // 预览的图像：surfaceView
                container_preview.addView(surfaceView);
            }
        }

        return mRootView;
    }

    @Override
    public boolean onMessageBoxShow(String title, String message, String buttonStyle, String certainInfo, String cancelInfo, IDTUICallBack.MessageBoxCallBack messageBoxCallback) {
        // Returns false, so this fragment shows no message box of its own.
        return false;
    }

    @Override
    public void onSurfaceChanged(final double width, final double height) {

        // Surface changes before the view exists are dropped.
        if (null == mRootView) {
            return;
        }

        // Posted so that the container and viewfinder have measured sizes before initRectMaskUI
        // reads them. The int casts drop fractions from the camera size.
        mRootView.post(new Runnable() {
            @Override
            public void run() {

                // 屏幕宽度
                final float screenWidth = DisplayUtil.getScreenMetrics(ToygerConfig.
                        getInstance().getContext()).x;

                // Landscape needs a second post so that the half-width viewfinder is laid out
                // before its size is read.
                if (ToygerConfig.getInstance().isLand()) {
                    viewPhotoRect = getPhotoRect();
                    ViewGroup.LayoutParams layoutParams = viewPhotoRect.getLayoutParams();
                    layoutParams.width = (int) (screenWidth * 0.5d);
                    viewPhotoRect.setLayoutParams(layoutParams);
                    viewPhotoRect.post(new Runnable() {
                        @Override
                        public void run() {
                            initRectMaskUI((int) width, (int) height, screenWidth);
                        }
                    });
                } else {
                    initRectMaskUI((int) width, (int) height, screenWidth);
                }
            }
        });
    }

    @Override
    public void onVerifyBegin() {

    }

    @Override
    public void onVerifyEnd() {

    }

    @Override
    public void setOCRCallback(ITakePhotoCallback callback) {
        iOCRTakePhotoCallback = callback;
    }

    public void setTakePhotoTips() {
        TextView tvTakePhotoTips = (TextView) findViewById(R.id.ocr_take_photo_rect_frame_tips);
        if (null != tvTakePhotoTips) {
            // The color resource is passed as the default when no tip color is configured.
            int color = OCRCustomConfigUtil.getDocConfig().getTakePhotoTipColor(ToygerConfig.
                            getInstance().getContext(),
                    R.color.dtf_ocr_white);

            tvTakePhotoTips.setTextColor(color);

            // The text key differs by side, with a localized resource as the fallback.
            if (isFront()) {
                tvTakePhotoTips.setText(MultiLangUtils.
                        getDocLanguageValue(ToygerConfig.getInstance().getContext(), R.string.dtf_ocr_take_photo_front_tips, "takeFrontTips"));
            } else {
                tvTakePhotoTips.setText(MultiLangUtils.
                        getDocLanguageValue(ToygerConfig.getInstance().getContext(),
                                R.string.dtf_ocr_take_photo_back_tips, "takeBackTips"));
            }
        }
    }

    @Override
    public void setTakenPicture(Bitmap picture) {
        // showTakenPicture runs first so that the mask reference is refreshed before getCropRect
        // converts its rect into proportional coordinates.
        takenPicture = picture;
        //显示拍照成功的照片，隐藏按钮
        showTakenPicture(true, picture);
        rectCrop = getCropRect();
    }
}
