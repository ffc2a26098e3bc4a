/*
 * Stand-in for the face-verification and OCR SDK that the app bundles and that cannot be had
 * here. Called members only.
 * RPC answer of the verification gateway.
 */
package com.dratelix.livenessverify.network.mpass.biz.model;

public class ZimValidateGwResponse {
    public String zimId;
    public String retCodeSub;
    public String retMessageSub;

    @Override
    public String toString() {
        return "ZimValidateGwResponse{zimId=" + zimId + ", retCodeSub=" + retCodeSub + ", retMessageSub=" + retMessageSub + "}";
    }
}
