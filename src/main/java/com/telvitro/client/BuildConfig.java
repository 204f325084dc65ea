package com.telvitro.client;

public final class BuildConfig {

    public static final boolean DEBUG = false;

    public static final String APPLICATION_ID = "com.telvitro.client.parisdev";

    public static final String BUILD_TYPE = "release";

    public static final String FLAVOR = "realDevice";

    public static final boolean ENABLE_LOGS = DEBUG;

    public static final String TARGET_PROFILE = "realDevice";

    public static final int VERSION_CODE = 2026111608;

    public static final String VERSION_NAME = "1.0.20261116.8";

}
