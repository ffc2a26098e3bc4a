/*
 * Checks the md bridge's dialogs and window controls on the main activity's root window: toast,
 * alert, confirm, prompt, action sheet, progress, date and time pickers, the privacy notice,
 * status bar, brightness and the script flag. Dialog answers reach the page only after a button or
 * item is clicked and the looper idles, which press and clickSheetItem both do. Callback payloads
 * are then compared as JSON through PageHost.assertData.
 */
package com.pelronor.hybird.md.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelronor.RequestPermissionDialog;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageHost.RecordingWebView.class)
public class DialogsTest {
    private MDMainActivity activity;
    private MDWebview root;

    @Before
    public void setUp() {
        activity = PageHost.startMain();
        root = PageHost.window(activity, "root");
        PageHost.finishLoading(root);
    }

    /**
     * Clicks a button of the most recent AlertDialog, then idles so the resulting callback is
     * delivered before it is asserted.
     */
    private void press(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        PageHost.idle();
    }

    @Test
    public void toastAlertConfirmPromptAndActionSheetAnswerThePage() {
        PageHost.call(root, "md", "toast", "{\"msg\":\"你好\",\"location\":\"middle\"}", null);
        assertEquals("你好", ShadowToast.getTextOfLatestToast());

        PageHost.call(root, "md", "alert", "{\"title\":\"提示\",\"msg\":\"内容\"}", null);
        assertEquals("内容", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());

        PageHost.call(root, "md", "confirm", "{\"msg\":\"删除吗\",\"buttons\":[\"确定\",\"取消\"]}", "401");
        // Buttons are counted from 1 in listed order, and the second one sits on the negative
        // button, hence buttonIndex 2.
        press(DialogInterface.BUTTON_NEGATIVE);
        PageHost.assertData("{\"buttonIndex\":2}", "401");

        PageHost.call(root, "md", "prompt", "{\"title\":\"名字\",\"buttons\":[\"好\"]}", "402");
        findEdit(ShadowDialog.getLatestDialog()).setText("小明");
        press(DialogInterface.BUTTON_POSITIVE);
        PageHost.assertData("{\"buttonIndex\":1,\"text\":\"小明\"}", "402");
        // Given a preset text and no edit, prompt answers with that text unchanged.
        PageHost.call(root, "md", "prompt", "{\"text\":\"draft-7\",\"buttons\":[\"Save\",\"Cancel\"]}", "409");
        press(DialogInterface.BUTTON_POSITIVE);
        PageHost.assertData("{\"buttonIndex\":1,\"text\":\"draft-7\"}", "409");

        PageHost.call(root, "md", "actionSheet", "{\"title\":\"选择\",\"buttons\":[\"拍照\",\"相册\"],\"destructiveTitle\":\"删除\",\"cancelTitle\":\"取消\"}", "403");
        // Sheet buttons count from 1, so the second item gives 2. The destructive entry gives
        // index 0 with destructiveClicked true.
        clickSheetItem("相册");
        PageHost.assertData("{\"cancelClicked\":false,\"destructiveClicked\":false,\"buttonIndex\":2}", "403");
        PageHost.call(root, "md", "actionSheet", "{\"buttons\":[\"拍照\"],\"destructiveTitle\":\"删除\"}", "404");
        clickSheetItem("删除");
        PageHost.assertData("{\"cancelClicked\":false,\"destructiveClicked\":true,\"buttonIndex\":0}", "404");
        // With no buttons at all, no sheet fragment is shown under that tag.
        PageHost.call(root, "md", "actionSheet", "{}", "410");
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("MDMainActivity"));
    }

    @Test
    public void progressPickersAndPrivacyNotice() {
        PageHost.call(root, "md", "showProgress", "{\"content\":\"加载中\"}", null);
        Dialog progress = ShadowProgressDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        PageHost.call(root, "md", "hideProgress", null, null);
        assertFalse(progress.isShowing());

        // The date "2020-05-06" comes back as month 5, with the time fields null; the time picker
        // does the reverse.
        PageHost.call(root, "md", "openPicker", "{\"type\":\"date\",\"date\":\"2020-05-06\"}", "405");
        press(DialogInterface.BUTTON_POSITIVE);
        PageHost.assertData("{\"year\":2020,\"month\":5,\"day\":6,\"hour\":null,\"minute\":null}", "405");
        PageHost.call(root, "md", "openPicker", "{\"type\":\"time\",\"date\":\"08:30\"}", "406");
        press(DialogInterface.BUTTON_POSITIVE);
        PageHost.assertData("{\"year\":null,\"month\":null,\"day\":null,\"hour\":8,\"minute\":30}", "406");

        // The notice opens with its default text, and its confirm button is labelled with the
        // first entry of buttons.
        PageHost.call(root, "md", "permissionAlert", "{\"title\":\"隐私政策\",\"buttons\":[\"同意\"],\"cancelAble\":false}", null);
        RequestPermissionDialog notice = (RequestPermissionDialog) ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertTrue(notice.getContent().startsWith("欢迎使用本应用"));
        TextView ensure = (TextView) notice.findViewById(com.pelronor.mdmodule.R.id.ensure_btn);
        assertEquals("同意", ensure.getText().toString());
        ensure.performClick();
        assertFalse(notice.isShowing());
        // setHideButtons(false) makes the button row visible when the dialog is shown again.
        notice.setHideButtons(false).show();
        assertEquals(View.VISIBLE, notice.findViewById(com.pelronor.mdmodule.R.id.buttonLinearLayout).getVisibility());
        notice.dismiss();
        // With null arguments a new notice is still created and shown.
        PageHost.call(root, "md", "permissionAlert", null, null);
        assertTrue(ShadowDialog.getLatestDialog() != notice && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void statusBarBarsBrightnessAndScriptSwitch() {
        View decor = activity.getWindow().getDecorView();
        // light sets the light-status-bar flag and dark clears it.
        PageHost.call(root, "md", "setStatusBarStyle", "{\"style\":\"light\"}", null);
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        PageHost.call(root, "md", "setStatusBarStyle", "{\"style\":\"dark\"}", null);
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        PageHost.call(root, "md", "setStatusBar", "{\"statusBarColor\":\"#ff0000\",\"statusBarDarkFont\":false}", null);
        assertEquals(Color.RED, activity.getWindow().getStatusBarColor());
        PageHost.call(root, "md", "hideBar", "{\"type\":1}", null);
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);

        PageHost.call(root, "md", "setBrightness", "{\"value\":0.5}", "407");
        // The second call answers with the brightness that was set before it, 0.5, while the
        // window now holds 0.2.
        PageHost.call(root, "md", "setBrightness", "{\"value\":0.2}", "408");
        PageHost.assertData("{\"value\":0.5}", "408");
        assertEquals(0.2f, activity.getWindow().getAttributes().screenBrightness, 0.001f);

        PageHost.call(root, "md", "setWebviewJSStatus", "{\"isContinusRunJS\":true}", null);
        assertTrue(MDConstants.ISCONTINUERUNJS);
        // ISCONTINUERUNJS is static, so it is reset here to keep it from carrying into other
        // tests.
        MDConstants.ISCONTINUERUNJS = false;
    }

    /**
     * Finds the sheet fragment by its tag, searches its dialog's view tree for a TextView with the
     * given text and clicks it; if nothing matches, found.view stays null and performClick throws.
     */
    private void clickSheetItem(String text) {
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("MDMainActivity");
        Found found = new Found();
        find(sheet.getDialog().getWindow().getDecorView(), text, found);
        found.view.performClick();
        PageHost.idle();
    }

    private static class Found {
        View view;
    }

    /**
     * Depth-first search that keeps overwriting found.view, so when several TextViews match, the
     * last one in tree order is kept.
     */
    private static void find(View view, String text, Found found) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            found.view = view;
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), text, found);
            }
        }
    }

    private static EditText findEdit(Dialog dialog) {
        return findEdit(dialog.getWindow().getDecorView());
    }

    /**
     * Depth-first search that returns the first EditText found, or null when the tree has none.
     */
    private static EditText findEdit(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText edit = findEdit(((ViewGroup) view).getChildAt(i));
                if (edit != null) {
                    return edit;
                }
            }
        }
        return null;
    }
}
