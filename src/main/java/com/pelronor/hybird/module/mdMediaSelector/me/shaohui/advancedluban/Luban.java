/*
 * Thin builder over the engine's compressor. compress is the only way to get an instance, because
 * the constructor is private. Each setter forwards its value and returns this so calls can chain,
 * and launch hands the listener to the engine to start the work.
 */
package com.pelronor.hybird.module.mdMediaSelector.me.shaohui.advancedluban;

import android.content.Context;

import java.io.File;

/**
 * 图片压缩，交给引擎的压缩器（com.pelronor.hybird.md.engine.bridge.luban.Luban）完成，
 * 结果写到缓存目录 luban 下
 */
public class Luban {
    private final com.pelronor.hybird.md.engine.bridge.luban.Luban compressor;

    private Luban(com.pelronor.hybird.md.engine.bridge.luban.Luban compressor) {
        this.compressor = compressor;
    }

    public static Luban compress(Context context, File file) {
        // The source file's name gets a millisecond prefix, e.g. <millis>_photo.jpg, so
        // compressing the same file twice at different moments gives two targets instead of one
        // overwritten file.
        File target = new File(new File(context.getCacheDir(), "luban"), System.currentTimeMillis() + "_" + file.getName());
        return new Luban(com.pelronor.hybird.md.engine.bridge.luban.Luban.compress(context, file, target));
    }

    public Luban setMaxSize(int maxSizeKb) {
        compressor.setMaxSize(maxSizeKb);
        return this;
    }

    public Luban setMaxHeight(int height) {
        compressor.setMaxHeight(height);
        return this;
    }

    public Luban setMaxWidth(int width) {
        compressor.setMaxWidth(width);
        return this;
    }

    public Luban putGear(int gear) {
        compressor.putGear(gear);
        return this;
    }

    public void launch(OnCompressListener listener) {
        compressor.launch(listener);
    }
}
