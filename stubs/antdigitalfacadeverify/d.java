/*
 * Stand-in for the face-verification and OCR SDK that the app bundles and that cannot be had
 * here. Called members only.
 * The log upload task: it reaches no log server here, so the logs are kept in the app's cache
 * (dtf_upload/<appId>.log) and the answer is {url, size}.
 */
package antdigitalfacadeverify;

import android.content.Context;

import com.veldavan.face.network.APICallback;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class d {
    private final Context context;

    public d(Context context) {
        this.context = context;
    }

    @SuppressWarnings("unchecked")
    public void a(String appId, String url, String logs, APICallback callback) {
        File dir = context == null ? new File(System.getProperty("java.io.tmpdir"), "dtf_upload") : new File(context.getCacheDir(), "dtf_upload");
        dir.mkdirs();
        try (FileWriter out = new FileWriter(new File(dir, appId + ".log"), true)) {
            out.write(logs);
            Map<String, Object> result = new HashMap<>();
            result.put("url", url);
            result.put("size", logs.length());
            callback.onSuccess(result);
        } catch (IOException e) {
            callback.onError("Z7001", e.getMessage(), url);
        }
    }
}
