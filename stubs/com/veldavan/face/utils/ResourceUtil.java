/*
 * Stand-in for the face-verification and OCR SDK that the app bundles and that cannot be had
 * here. Called members only.
 * Resources of the app by name: a drawable, else a mipmap; -1 when neither exists.
 */
package com.veldavan.face.utils;

import android.content.Context;

import com.veldavan.face.ToygerConfig;

public class ResourceUtil {
    public static int getResourceID(String name) {
        Context context = ToygerConfig.getInstance().getContext();
        if (context == null) {
            return -1;
        }
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        if (id == 0) {
            id = context.getResources().getIdentifier(name, "mipmap", context.getPackageName());
        }
        return id == 0 ? -1 : id;
    }
}
