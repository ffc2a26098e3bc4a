/*
 * Stand-in for the face-verification and OCR SDK that the app bundles and that cannot be had
 * here. Called members only.
 * RPC request of the SMS check.
 */
package com.dratelix.livenessverify.network.mpass.biz.model;

public class ZimSMSMobileRequest {
    public String zimId;
    public String mobile;
    public String code;
}
