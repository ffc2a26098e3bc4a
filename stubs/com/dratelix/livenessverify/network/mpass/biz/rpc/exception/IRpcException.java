/*
 * Stand-in for the face-verification and OCR SDK that the app bundles and that cannot be had
 * here. Called members only.
 * An error of the RPC layer.
 */
package com.dratelix.livenessverify.network.mpass.biz.rpc.exception;

public interface IRpcException {
    int getSourceCode();
}
