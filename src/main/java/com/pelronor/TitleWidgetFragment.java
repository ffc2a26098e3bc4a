/*
 * Fragment that inflates the title-bar layout without a parent and registers click listeners on
 * its two ids before returning the view.
 */
package com.pelronor;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelronor.mdmodule.R;

public class TitleWidgetFragment extends Fragment {


    public static TitleWidgetFragment newInstance() {
        return new TitleWidgetFragment();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable
            Bundle savedInstanceState) {
        // Listeners are bound on the freshly inflated view, because getView is still null while
        // onCreateView runs.
        View v = createContentView(inflater);
        bindClickListeners(v);
        return v;
    }

    private void bindClickListeners(View v) {
        // Setting a click listener also makes each view clickable, so taps on these areas are
        // consumed by them.
        v.findViewById(R.id.ooge_about_ll).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
            }
        });

        v.findViewById(R.id.ooge_close_ll).setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
            }
        });
    }

    private View createContentView(LayoutInflater inflater) {
        // With a null root, the root's layout params are not resolved here; the fragment's
        // container adds the returned view.
        return inflater.inflate(R.layout.layout_widget_title, null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
