package com.pelronor.hybird.md.engine.bridge;

/**
 * 按方法名分发的模块：threadModel 为 1 时在调用线程执行并返回结果，否则在 UI 线程执行
 */
public interface INativieMethod {
    int threadModel(String methodName);

    String callNative(String methodName, String params, String callbackId);
}
