/*
 * Stand-in for the face-verification and OCR SDK that the app bundles and that cannot be had
 * here. Called members only.
 * STS credentials for an object-storage upload.
 */
package com.veldavan.face.config;

public class OSSConfig {
    public String OssEndPoint;
    public String AccessKeyId;
    public String AccessKeySecret;
    public String SecurityToken;
    public String BucketName;
}
