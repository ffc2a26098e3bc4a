/*
 * Stand-in for the face-verification and OCR SDK that the app bundles and that cannot be had
 * here. Called members only.
 * The object-storage upload cannot reach a cloud here: the file is stored under the temporary
 * folder, oss/<bucket>/<fileName>, as the bucket would keep it.
 */
package com.veldavan.face.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class OSSUploadUtils {
    public static class OssInteralCB {
        public boolean success;
        public String errMsg;
    }

    public static OssInteralCB ossUploadFile(String endpoint, String accessKeyId, String accessKeySecret,
                                             String securityToken, String bucketName, String fileName, byte[] content) {
        OssInteralCB result = new OssInteralCB();
        if (bucketName == null || fileName == null || content == null) {
            result.errMsg = "参数为空";
            return result;
        }
        File file = new File(new File(new File(System.getProperty("java.io.tmpdir"), "oss"), bucketName), fileName);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
            result.success = true;
        } catch (IOException e) {
            result.errMsg = e.getMessage();
        }
        return result;
    }
}
