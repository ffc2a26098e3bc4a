/*
 * Stand-in for the face-verification and OCR SDK that the app bundles and that cannot be had
 * here. Called members only.
 * An RPC failure; code 1002 is the gateway's rate limit.
 */
package com.dratelix.livenessverify.network.mpass.biz.rpc.exception;

public class RpcException extends RuntimeException implements IRpcException {
    public static final int OVER_RATE = 1002;
    public static final int BAD_REQUEST = 3001;
    private final int code;

    public RpcException(int code, String message) {
        super(message);
        this.code = code;
    }

    @Override
    public int getSourceCode() {
        return code;
    }

    public static boolean hasOverRateException(Throwable e) {
        return e instanceof RpcException && ((RpcException) e).code == OVER_RATE;
    }
}
