/*
 * Stand-in for the face-verification and OCR SDK that the app bundles and that cannot be had
 * here. Called members only.
 * The SDK's global state: app context, current zimId, orientation, UI listener, code messages.
 */
package com.veldavan.face;

import android.content.Context;

import com.veldavan.face.api.IDTUIListener;

import java.util.LinkedHashMap;
import java.util.Map;

public class ToygerConfig {
    private static final ToygerConfig instance = new ToygerConfig();
    private final Map<String, String> codeMessages = new LinkedHashMap<>();
    private Context context;
    private String zimId;
    private boolean land;
    private IDTUIListener uiCustomListener;

    public static ToygerConfig getInstance() {
        return instance;
    }

    public void init(Context context, String zimId, boolean land, IDTUIListener listener) {
        this.context = context == null ? null : context.getApplicationContext();
        this.zimId = zimId;
        this.land = land;
        this.uiCustomListener = listener;
    }

    public void addCodeMessage(String code, String message) {
        if (code != null) {
            codeMessages.put(code, message);
        }
    }

    public Context getContext() {
        return context;
    }

    public String getZimId() {
        return zimId;
    }

    public boolean isLand() {
        return land;
    }

    public IDTUIListener getUiCustomListener() {
        return uiCustomListener;
    }
}
