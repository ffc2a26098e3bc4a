package com.pelronor.hybird.md.engine.bridge;

public interface IPermission {
    void onPermissionGranted();
}
