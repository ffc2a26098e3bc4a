/*
 * Fragment that shows download progress. onCreateView inflates the loading layout, starts a ripple
 * animation and sets a circular progress bar to zero with the stored sub-content. It also hides
 * the resume button and wires a back arrow that finishes the host activity. updateProgress and
 * setResumeListener act on those views, so the view must exist before they are called.
 */
package com.pelronor;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.pelronor.hybird.md.engine.ui.mob.progressbar.CircleProgressBar;
import com.pelronor.hybird.md.engine.ui.mob.ripple.RippleBackground;
import com.pelronor.mdmodule.R;

public class LoadingFragment extends Fragment {


    CircleProgressBar progressBar;
    /**
     * Read only in createContentView, so setSubContent has an effect only before the view is
     * created.
     */
    String subContent;
    RippleBackground rippleView;
    Button resumeButton;
    ImageView backArrow;

    String hint;

    public void setSubContent(String subContent) {
        this.subContent = subContent;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public static LoadingFragment newInstance() {
        return new LoadingFragment();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable
            Bundle savedInstanceState) {
        View v = createContentView(inflater);
        initViews();
        return v;
    }

    private View createContentView(LayoutInflater inflater) {
        // Inflated with a null root, so the layout's root params are not resolved against a parent
        // here.
        View v = inflater.inflate(R.layout.fragment_loading_widget, null);
        rippleView = v.findViewById(R.id.content);
        rippleView.startRippleAnimation();
        progressBar = v.findViewById(R.id.circle_progress);
        progressBar.setProgress(0);   //默认为0
        progressBar.setMainContentSize(84);
        progressBar.setSubContent(subContent);
        progressBar.setSubContentSize(48);
        resumeButton = v.findViewById(R.id.resume_download);
        resumeButton.setVisibility(View.GONE);
        backArrow = v.findViewById(R.id.iv_back_arrow);

        backArrow.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                getActivity().finish();
                // The same animation is used for both the entering and the exiting side of the
                // transition.
                getActivity().overridePendingTransition(R.anim.down_from_out,
                        R.anim.down_from_out);
            }
        });
        return v;
    }

    private void initViews() {

    }

    public void updateProgress(long total, long fileSize) {
        // Fraction of bytes done, truncated to a whole percent: 512 of 2048 gives 0.25 and 25%,
        // while 2047 of 2048 still shows 99%.
        float progress = (float) total / (float) fileSize;
        int progressValue = (int) (progress * 100);
        progressBar.setProgress(progressValue);
        progressBar.setMainContent(progressValue + "%");
    }

    public void setResumeListener(final ResumeListener listener) {
        // Each click calls the listener and hides the button, so the button shows again only when
        // setResumeListener runs again.
        resumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onResume();
                resumeButton.setVisibility(View.GONE);
            }
        });
        resumeButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    public interface ResumeListener {
        void onResume();
    }
}
