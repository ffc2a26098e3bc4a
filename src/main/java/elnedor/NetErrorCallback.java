/*
 * Handles the buttons of an OCR network-error dialog: OK retries identification through the
 * owner's callback with the stored token, while Cancel logs the cancellation and finishes the
 * owner with a result code.
 */
package elnedor;

import com.veldavan.face.api.IDTUICallBack;
import com.veldavan.face.log.RecordService;
import com.veldavan.face.ocr.api.IOCRCallback;

public class NetErrorCallback implements IDTUICallBack.MessageBoxCallBack{
    public final ElneDorManager owner;
    public final String token;
    public final String errorCode;

    public NetErrorCallback(ElneDorManager owner, String token, String errorCode) {
        this.owner = owner;
        this.token = token;
        this.errorCode = errorCode;
    }

    @Override
    public void onOK() {
        // The owner's callback is read when the button is clicked, so a callback set or cleared
        // after construction takes effect; if it is null, OK neither retries nor finishes.
        IOCRCallback callback = owner.ocrCallback;
        if (callback != null) {
            callback.startOCRIdentify(owner.verifyContext, token);
        }
    }

    @Override
    public void onCancel() {
        RecordService.getInstance().recordEvent(2, "ocrNetError", "status", "user cancel on net error");
        // Keep "Z1028" as the result code, map every other net error to "Z1042"
        owner.finishWithResult(
                "Z1028".equals(errorCode)
                        ? "Z1028"
                        : "Z1042");
    }

}
