/*
 * Stand-in for the face-verification and OCR SDK that the app bundles and that cannot be had
 * here. Called members only.
 * The verification flow's manager, as NetErrorCallback uses it: its OCR callback, the context
 * the flow runs in, and the end of the flow with a result code.
 */
package elnedor;

import android.app.Activity;
import android.content.Context;

import com.veldavan.face.log.RecordService;
import com.veldavan.face.ocr.api.IOCRCallback;

public class ElneDorManager {
    public IOCRCallback ocrCallback;
    public Context verifyContext;
    public String resultCode;

    public ElneDorManager(Context verifyContext, IOCRCallback ocrCallback) {
        this.verifyContext = verifyContext;
        this.ocrCallback = ocrCallback;
    }

    /**
     * Ends the flow: the code is kept and the flow's activity closes.
     */
    public void finishWithResult(String code) {
        resultCode = code;
        RecordService.getInstance().recordEvent(2, "finishWithResult", "code", code);
        if (verifyContext instanceof Activity) {
            ((Activity) verifyContext).finish();
        }
    }
}
