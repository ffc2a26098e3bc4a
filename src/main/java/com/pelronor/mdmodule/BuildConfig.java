package com.pelronor.mdmodule;

/**
 * 应用的打包设置，引擎通过反射按字段名读取
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.pelronor.mdmodule";
    /** 为 true 时页面不能访问本地文件 */
    public static final Boolean checkAllowFile = false;
    public static final String releaseTime = "2026-12-15";
    /** 隐私说明，Base64 */
    public static final String PRIVACY_CONTENT = "5qyi6L+O5L2/55So5pys5bqU55So44CC5oiR5Lus5Lya5Zyo5oKo5L2/55So55u45py644CB55u45YaM44CB5L2N572u44CB6YCa6K6v5b2V44CB6bqm5YWL6aOO562J5Yqf6IO95pe255Sz6K+355u45bqU5p2D6ZmQ77yM5LuF55So5LqO5a6e546w6K+l5Yqf6IO977yM5LiN5Lya55So5LqO5YW25LuW55So6YCU44CC5oKo5Y+v5Lul5Zyo57O757uf6K6+572u5Lit6ZqP5pe25YWz6Zet6L+Z5Lqb5p2D6ZmQ44CC";
    /** 打包平台的权限配置（PermissonParams 的 json），Base64 */
    public static final String PERMISS_CONTENT = "eyJ1blNlbGVjdCI6W3sidHlwZSI6IkNBTEVOREFSIiwicGVybWlzc2lvbnMiOlsiYW5kcm9pZC5wZXJtaXNzaW9uLlJFQURfQ0FMRU5EQVIiLCJhbmRyb2lkLnBlcm1pc3Npb24uV1JJVEVfQ0FMRU5EQVIiXX1dfQ==";
}
