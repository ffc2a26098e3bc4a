/*
 * Exercises three parts of the bundled face and OCR SDK once each. The first is the photo-taking
 * fragment inside OCRActivity. The second is NetworkPresenter's zimInit request, answered through
 * the SDK's RPC service. The third is ElneDorManager's network error dialog callbacks. Each test
 * first initialises the shared ToygerConfig with its own zim id. The presenter answers on a
 * callback, so answer blocks on a latch until the answer arrives.
 */
package com.veldavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.view.SurfaceView;
import android.view.View;

import com.dratelix.livenessverify.network.NetworkPresenter;
import com.veldavan.face.ToygerConfig;
import com.veldavan.face.network.APICallback;
import com.veldavan.face.ocr.OCRConst;
import com.veldavan.face.ocr.R;
import com.veldavan.face.ocr.api.IDTOCRTakePhotoFragment;
import com.veldavan.face.ocr.api.IOCRCallback;
import com.veldavan.face.ocr.ui.OCRActivity;
import com.veldavan.face.ocr.ui.Fragment.OCRTakePhotoFragment;

import elnedor.ElneDorManager;
import elnedor.NetErrorCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The bundled face/OCR SDK's three parts, each doing its part once against the SDK's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceSdkPartsTest {

    @Test
    public void photoScreenShowsAndItsButtonsAnswer() {
        OCRActivity activity = Robolectric.setupActivity(OCRActivity.class);
        ToygerConfig.getInstance().init(activity, "zim1", false, null);
        final List<String> clicks = new ArrayList<>();
        // The fragment takes its camera preview from getSurfaceView in the callback, and the
        // assertion below checks that the preview was placed into preview_container.
        final SurfaceView preview = new SurfaceView(activity);
        OCRTakePhotoFragment fragment = new OCRTakePhotoFragment();
        fragment.setOCRCallback(new IDTOCRTakePhotoFragment.ITakePhotoCallback() {
            public void onClickTakePhoto() {
                clicks.add("take");
            }

            public void onClickConfirmPhoto(Bitmap picture, RectF rect) {
                clicks.add("confirm");
            }

            public void onClickClose() {
                clicks.add("close");
            }

            public void reTakePhoto() {
                clicks.add("retake");
            }

            public boolean switchFlash(boolean open) {
                clicks.add("flash " + open);
                return open;
            }

            public OCRConst.OCRStage getStage() {
                // Tells the fragment it is at the stage for the front of the card.
                return OCRConst.OCRStage.DTFOCRVerifyFront;
            }

            public SurfaceView getSurfaceView() {
                return preview;
            }
        });
        // commitNow attaches the fragment at once, so getView is ready on the next line.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        View root = fragment.getView();
        assertEquals(preview.getParent(), root.findViewById(R.id.preview_container));
        root.findViewById(R.id.ocr_do_take_picture).performClick();
        // A picture is set before confirm is clicked, and idling the looper for two seconds runs
        // whatever the fragment posts after receiving it.
        fragment.setTakenPicture(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        root.findViewById(R.id.ocr_take_photo_confirm).performClick();
        root.findViewById(R.id.ocr_take_photo_retry).performClick();
        // The check below expects this button to call switchFlash with true.
        root.findViewById(R.id.ocr_take_photo_shark).performClick();
        // onBackPressed reports the press as handled.
        assertTrue(fragment.onBackPressed());
        // The order is not checked, only that each action reached the callback, and the list
        // itself is the failure message.
        assertTrue(clicks.toString(), clicks.containsAll(java.util.Arrays.asList("take", "confirm", "retake", "close")));
        assertTrue(clicks.toString(), clicks.contains("flash true"));
    }

    @Test
    public void presenterRequestsAreAnsweredByTheRpcStandIn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ToygerConfig.getInstance().init(context, "zim2", false, null);
        NetworkPresenter presenter = new NetworkPresenter();
        // Networking is set up with an empty option map before any request is made.
        presenter.initNetwork(context, new HashMap<String, Object>());
        Map<String, Object> init = new HashMap<>();
        init.put("data", "{\"zimId\":\"zim2\"}");
        // A request carrying a zimId succeeds, and its data contains OK_SUCCESS.
        assertTrue(answer(presenter, init, false).contains("OK_SUCCESS"));
        Map<String, Object> noId = new HashMap<>();
        noId.put("data", "{}");
        // With no zimId the request fails, and onError reports code Z1012.
        assertEquals("Z1012", answer(presenter, noId, true));
    }

    /**
     * Runs zimInit and blocks until either callback fires, returning the data text on success or
     * the error code on failure. A one-element array holds the result because the anonymous
     * callback can write only through a final reference.
     */
    private static String answer(NetworkPresenter presenter, Map<String, Object> postData, final boolean error) throws Exception {
        final String[] result = new String[1];
        final CountDownLatch done = new CountDownLatch(1);
        presenter.zimInit(postData, new APICallback<Map<String, Object>>() {
            public void onSuccess(Map<String, Object> ret) {
                result[0] = String.valueOf(ret.get("data"));
                done.countDown();
            }

            public void onError(String code, String message, String obj) {
                result[0] = code;
                done.countDown();
            }
        });
        // The test fails if neither callback comes within five seconds.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        return result[0];
    }

    @Test
    public void networkErrorDialogRetriesOnOkAndEndsOnCancel() {
        final List<String> restarts = new ArrayList<>();
        ElneDorManager manager = new ElneDorManager(RuntimeEnvironment.getApplication(), new IOCRCallback() {
            public void startOCRIdentify(Context verifyContext, String token) {
                restarts.add(token);
            }
        });
        // OK on the dialog restarts identification with the same token, t1.
        new NetErrorCallback(manager, "t1", "Z1012").onOK();
        assertEquals("t1", restarts.get(0));
        new NetErrorCallback(manager, "t1", "Z1028").onCancel();
        // Cancel with Z1028 ends with that code as the result.
        assertEquals("Z1028", manager.resultCode);
        new NetErrorCallback(manager, "t1", "Z9999").onCancel();
        // Cancel with a code outside the handled ones ends with Z1042 instead.
        assertEquals("Z1042", manager.resultCode);
    }
}
