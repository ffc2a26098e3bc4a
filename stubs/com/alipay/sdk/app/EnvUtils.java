/*
 * Stand-in for the Alipay pay SDK's com.alipay.sdk.app.EnvUtils (billing service, not rebuilt):
 * keeps the environment the app chose.
 */
package com.alipay.sdk.app;

public class EnvUtils {
    public enum EnvEnum {
        ONLINE,
        SANDBOX
    }

    private static EnvEnum env = EnvEnum.ONLINE;

    public static void setEnv(EnvEnum value) {
        env = value;
    }

    public static boolean isSandBox() {
        return env == EnvEnum.SANDBOX;
    }
}
