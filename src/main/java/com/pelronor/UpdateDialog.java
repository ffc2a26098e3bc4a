/*
 * Shows a resource-update prompt built from a MicResource passed in the fragment arguments, and
 * drives its download. The fragment lifecycle sets the order: onCreate applies the style,
 * onViewCreated finds the views, onActivityCreated reads the arguments, themes and wires the
 * buttons, and onStart configures the window and back key. OK starts the download through
 * MicroApplication, whose callback swaps the buttons for a progress bar, then restarts the app
 * after success or restores the buttons after failure. Update mode 1 is forced: no cancel or
 * close, an exit button shown, and back sends the user home.
 */
package com.pelronor;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lzy.okgo.model.Progress;
import com.pelronor.hybird.md.engine.context.MDApplication;
import com.pelronor.hybird.md.engine.update_app.view.NumberProgressBar;
import com.pelronor.mdmodule.R;
import com.pelronor.microapplication.MicroApplication;
import com.pelronor.microapplication.entity.MicResource;

public class UpdateDialog extends DialogFragment implements View.OnClickListener {
    private Button okButton;
    private Button cancelButton;
    private Button exitButton;
    private NumberProgressBar progressBar;
    private ImageView closeIcon;
    private LinearLayout closeLayout;
    private ImageView topImage;
    private TextView titleText;
    private TextView contentText;
    private TextView ignoreText;
    /**
     * True when the update mode is 1; read by the back-key listener.
     */
    private boolean forceUpdate;

    private MicResource micResource;
    private UpdateInfo updateInfo;
    private int defaultColor = 0xffe94339;
    private int defaultTopRes = R.mipmap.lib_update_app_top_bg;

    /**
     * With a null bundle no arguments are set, yet initData reads them unconditionally, so callers
     * must pass a bundle holding micResource.
     */
    public static UpdateDialog newInstance(Bundle bundle) {
        UpdateDialog dialog = new UpdateDialog();
        if (bundle != null) {
            dialog.setArguments(bundle);
        }
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is set in onCreate, before the dialog is built.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.UpdateAppDialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Outside taps never dismiss; back is handled by the listener below.
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                if (i == KeyEvent.KEYCODE_BACK) {
                    // In forced mode back opens the home screen and is consumed, so the dialog
                    // stays; otherwise returning false lets the dialog's default back handling
                    // run.
                    if (forceUpdate) {
                        startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
                        return true;
                    } else {
                        return false;
                    }
                }
                return false;
            }
        });

        Window window = getDialog().getWindow();
        window.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams lp = window.getAttributes();
        // The height is 80% of the screen, truncated; a 1920-pixel display gives 1536.
        lp.height = (int) ((getContext().getResources().getDisplayMetrics().heightPixels) * 0.8f);
        window.setAttributes(lp);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.lib_update_app_dialog, container);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    /**
     * Must run before initData and applyTheme, which use these fields.
     */
    public void initViews(View view) {
        contentText = (TextView) view.findViewById(R.id.tv_update_info);
        titleText = (TextView) view.findViewById(R.id.tv_title);
        titleText.setText("检测到资源更新");
        okButton = (Button) view.findViewById(R.id.btn_ok);
        cancelButton = (Button) view.findViewById(R.id.btn_cancel);
        exitButton = (Button) view.findViewById(R.id.btn_exit);
        progressBar = (NumberProgressBar) view.findViewById(R.id.npb);
        closeIcon = (ImageView) view.findViewById(R.id.iv_close);
        closeLayout = (LinearLayout) view.findViewById(R.id.ll_close);
        topImage = (ImageView) view.findViewById(R.id.iv_top);
        ignoreText = (TextView) view.findViewById(R.id.tv_ignore);
    }


    /**
     * Behaves the same as newInstance.
     */
    public static UpdateDialog newInstance2(Bundle bundle) {
        UpdateDialog dialog = new UpdateDialog();
        if (bundle != null) {
            dialog.setArguments(bundle);
        }
        return dialog;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initData();
    }

    public void initData() {
        // Precondition: the arguments hold a serializable MicResource under "micResource".
        micResource = (MicResource) getArguments().getSerializable("micResource");
        if (micResource.getUpdateMode() == 1) {
            forceUpdate = true;
        }

        applyTheme();
        ignoreText.setVisibility(View.GONE);


        contentText.setText(micResource.getContent());

        // Mode 1 keeps OK and exit; any other mode keeps OK, cancel and close. onUpdateRes
        // restores this same layout after a failure.
        if (micResource.getUpdateMode() == 1) {
            cancelButton.setVisibility(View.GONE);
            closeLayout.setVisibility(View.GONE);
        } else {
            exitButton.setVisibility(View.GONE);
        }

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        exitButton.setOnClickListener(this);

        closeIcon.setOnClickListener(this);

    }

    private void applyTheme() {
        // -1 means the argument was not supplied, so the default is used
        int color = getArguments().getInt("theme_color", -1);
        int resId = getArguments().getInt("top_resId", -1);
        // Each default applies on its own, giving four combinations. Color.WHITE is the int -1, so
        // a white theme_color falls back to defaultColor.
        if (-1 == resId) {
            if (-1 == color) {
                applyColors(defaultColor, defaultTopRes);
            } else {
                applyColors(color, defaultTopRes);
            }
        } else {
            if (-1 == color) {
                applyColors(defaultColor, resId);
            } else {
                applyColors(color, resId);
            }
        }
    }

    /**
     * The parameter shadows the field of the same name and holds the chosen top image. Buttons get
     * a radius from DisplayUtils.dpToPx(4, ...) and a pressed shade from ColorUtils.darken.
     */
    private void applyColors(int themeColor, int defaultTopRes) {
        topImage.setImageResource(defaultTopRes);
        okButton.setBackgroundDrawable(ShapeUtils.createSelectorFromColor(DisplayUtils.dpToPx(4, getActivity()), themeColor));
        cancelButton.setBackgroundDrawable(ShapeUtils.createSelectorFromColor(DisplayUtils.dpToPx(4, getActivity()), themeColor));
        exitButton.setBackgroundDrawable(ShapeUtils.createSelectorFromColor(DisplayUtils.dpToPx(4, getActivity()), themeColor));
        progressBar.setProgressTextColor(themeColor);
        progressBar.setReachedBarColor(themeColor);
        // Text turns black on a light theme and white on a dark one; the default 0xffe94339 scores
        // about 115.5, below 180, so it gets white.
        okButton.setTextColor(ColorUtils.isLight(themeColor) ? 0xff000000 : 0xffffffff);
        cancelButton.setTextColor(ColorUtils.isLight(themeColor) ? 0xff000000 : 0xffffffff);
        exitButton.setTextColor(ColorUtils.isLight(themeColor) ? 0xff000000 : 0xffffffff);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id; close and cancel both only dismiss.
        int vid = v.getId();
        if (vid == R.id.iv_close) {
            dismiss();
        } else if (vid == R.id.btn_cancel) {
            dismiss();
        } else if (vid == R.id.btn_exit) {
            // Exit calls finishAllActivities on MDApplication's stack rather than dismissing.
            MDApplication.getStack().finishAllActivities();
        } else if (vid == R.id.btn_ok) {
            // The result may come after the dialog is closed, when getActivity() is null.
            final android.app.Activity activity = getActivity();
            MicroApplication.DownloadCallback callback = new MicroApplication.DownloadCallback() {

                @Override
                public void onUpdateRes(int isSuccess, String no, int code, String detail, String micVersion) {
                    // isSuccess 0 is the success case; any other value is treated as failure.
                    if (isSuccess == 0) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, "更新成功，即将重启应用", Toast.LENGTH_SHORT).show();
                                // The Handler is created inside runOnUiThread, so it uses the main
                                // looper and the restart runs there 1000 ms after the toast.
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppRestarter.restart(activity);
                                    }
                                }, 1000);
                            }
                        });
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, "更新失败", Toast.LENGTH_SHORT).show();
                                // The progress bar hides and the buttons return to the layout
                                // initData chose for this mode.
                                progressBar.setVisibility(View.GONE);
                                if (micResource.getUpdateMode() == 1) {
                                    cancelButton.setVisibility(View.GONE);
                                    closeLayout.setVisibility(View.GONE);
                                    okButton.setVisibility(View.VISIBLE);
                                    exitButton.setVisibility(View.VISIBLE);

                                } else {
                                    exitButton.setVisibility(View.GONE);
                                    okButton.setVisibility(View.VISIBLE);
                                    closeLayout.setVisibility(View.VISIBLE);
                                    cancelButton.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onUpdating(int status, Object progress, int downloadSize) {
                    // Only status LOADING with a Progress payload moves the bar. Other statuses
                    // and payloads are ignored.
                    if (status == Progress.LOADING) {
                        if (progress instanceof Progress) {
                            // The first progress event swaps all three buttons for the bar.
                            if (progressBar.getVisibility() != View.VISIBLE) {
                                progressBar.setVisibility(View.VISIBLE);
                                okButton.setVisibility(View.GONE);
                                cancelButton.setVisibility(View.GONE);
                                exitButton.setVisibility(View.GONE);
                            }
                            // The percentage is currentSize / totalSize * 100, rounded; for
                            // example, 512 of 2048 gives 25, and 0 of 0 gives NaN, which
                            // Math.round turns into 0.
                            progressBar.setProgress((int) Math.round((((double) ((Progress) progress).currentSize / ((Progress) progress).totalSize) * 100.00)));
                            progressBar.setMax(100);
                        }
                    }
                }
            };


            // Starts the main package download for micResource; results arrive through the
            // callback above.
            MicroApplication.getInstance(getActivity().getApplication()).startDownloadMainPackage(micResource,callback);

        }

    }
}
