package com.pelronor.hybird.module.mdMediaSelector.me.shaohui.advancedluban;

import com.pelronor.CompressListener;

/**
 * 压缩监听，与引擎的 CompressListener 相同
 */
public interface OnCompressListener extends CompressListener {
}
