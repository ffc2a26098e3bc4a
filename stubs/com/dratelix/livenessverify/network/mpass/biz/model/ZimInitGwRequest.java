/*
 * Stand-in for the face-verification and OCR SDK that the app bundles and that cannot be had
 * here. Called members only.
 * RPC request of the verification gateway.
 */
package com.dratelix.livenessverify.network.mpass.biz.model;

public class ZimInitGwRequest {
    public String zimId;
}
