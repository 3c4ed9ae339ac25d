package com.renvedex.erp.android;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.renvedex.erp.android";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String ERP_BASE_URL = "https://backend.example";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "0.2.0-foundation";
}
