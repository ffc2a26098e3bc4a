/*
 * Compresses an image file into a JPEG target on a background thread. It first picks a
 * power-of-two sample size from the decoded bounds, then lowers JPEG quality in steps of 10, and
 * once quality reaches its floor halves the bitmap until the output fits. Settings live on the
 * instance and are read by the background thread, so they must be set before launch. Listener
 * callbacks are all posted to the main looper, with onStart always first.
 */
package com.pelronor.hybird.md.engine.bridge.luban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.pelronor.CompressListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 图片压缩：compress(上下文, 原图, 目标文件) 建立任务，setMaxSize(最大 KB)、setMaxWidth(最大宽)、
 * setMaxHeight(最大高)（0 为不限），putGear(模式) 为 JPEG 起始质量的档位（1–4，越大质量越低），
 * launch(监听) 在后台开始压缩。
 * 超过最大 KB 时先降低质量，到最低质量后再缩小尺寸
 */
public class Luban {
    private final File source;
    private final File target;
    private int maxSize;
    private int maxWidth;
    private int maxHeight;
    /**
     * The default gear of 3 gives a starting quality of 70.
     */
    private int gear = 3;

    private Luban(File source, File target) {
        this.source = source;
        this.target = target;
    }

    public static Luban compress(Context context, File source, File target) {
        return new Luban(source, target);
    }

    public Luban setMaxSize(int maxSizeKb) {
        maxSize = maxSizeKb;
        return this;
    }

    public Luban setMaxWidth(int width) {
        maxWidth = width;
        return this;
    }

    public Luban setMaxHeight(int height) {
        maxHeight = height;
        return this;
    }

    public Luban putGear(int gear) {
        // Out-of-range gears are clamped: 0 becomes 1 (quality 90) and 7 becomes 4 (quality 60).
        this.gear = Math.max(1, Math.min(4, gear));
        return this;
    }

    public void launch(final CompressListener listener) {
        // onStart is posted rather than called directly, so it runs on the main thread even when
        // launch is called from another thread.
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onStart();
            }
        });
        // A new thread is started per launch; only IOException is turned into onError, and every
        // result is reported on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    compress();
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(target);
                        }
                    });
                } catch (final IOException e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(e);
                        }
                    });
                }
            }
        }).start();
    }

    private void compress() throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Reads only the dimensions, without allocating pixels, so the sample size can be chosen
        // before the full decode.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source.getPath(), bounds);
        // A file the decoder cannot parse leaves outWidth non-positive and is reported as not
        // being an image.
        if (bounds.outWidth <= 0) {
            throw new IOException("不是图片：" + source);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // The sample size doubles while halving once more would still keep width or height at or
        // above its limit; a limit of 0 is ignored. Example with maxWidth 1000: a 4000-wide image
        // gives 2000, then 1000 (passes), then 500 (stops), so the size is 4. A 1999-wide image is
        // not sampled at all because 1999/2 is 999.
        while ((maxWidth > 0 && bounds.outWidth / (options.inSampleSize * 2) >= maxWidth)
                || (maxHeight > 0 && bounds.outHeight / (options.inSampleSize * 2) >= maxHeight)) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(source.getPath(), options);
        if (bitmap == null) {
            throw new IOException("无法读取图片：" + source);
        }
        // Gears 1 to 4 give starting qualities of 90, 80, 70 and 60.
        int quality = 100 - gear * 10;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        // A maxSize of 0 skips the size check entirely. Otherwise each pass re-encodes into the
        // reset buffer; gear 3 steps down from 70 through 60, 50 and so on to 10 before any
        // scaling.
        while (maxSize > 0 && out.size() > maxSize * 1024) {
            if (quality > 10) {
                quality -= 10;
            } else if (bitmap.getWidth() > 1 && bitmap.getHeight() > 1) {
                bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, true);
            } else {
                break;
            }
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        // Missing parent folders are created; if that fails, opening the FileOutputStream throws
        // an IOException that reaches onError.
        File parent = target.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (OutputStream file = new FileOutputStream(target)) {
            out.writeTo(file);
        }
    }
}
