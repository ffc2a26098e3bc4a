/*
 * Checks under Robolectric that TitleWidgetFragment, once added to a bare FragmentActivity,
 * inflates a view whose about and close areas both carry click listeners.
 */
package com.pelronor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.pelronor.mdmodule.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TitleWidgetFragmentTest {

    @Test
    public void createsTitleViewWithBothClickAreas() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        TitleWidgetFragment fragment = TitleWidgetFragment.newInstance();
        // commitNow runs the transaction at once, so the fragment has created its view before
        // getView is read; a plain commit would leave it pending and the view null.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        View view = fragment.getView();
        assertNotNull(view);
        // hasOnClickListeners only proves a listener is attached, not what it does when clicked.
        assertTrue(view.findViewById(R.id.ooge_about_ll).hasOnClickListeners());
        assertTrue(view.findViewById(R.id.ooge_close_ll).hasOnClickListeners());
    }
}
