package com.belvomex.scanapicore;

public final class BuildConfig {



	public static final boolean DEBUG = false;

	public static final String LIBRARY_PACKAGE_NAME = "com.belvomex.scanapicore";

	public static final String BUILD_TYPE = "release";

	public static final String CAPTURE_SERVICE_VERSION = "1.8";

	public static final String CAPTURE_SERVICE_REVISION = "12";

	public static final String INTERFACE_VERSION = "1.6.0";

	public static final String BUILD_DATE = "2024-08-06 01:42:51 +0000 (Tue, 6 Aug 2024)";

	public static final int BUILD_NUMBER = 0;

}
