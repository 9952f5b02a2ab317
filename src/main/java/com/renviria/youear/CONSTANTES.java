/*
 * Holds app-wide public static settings that are not final, so any code may change them;
 * SDK_VERSION is read once when the class loads.
 */
package com.renviria.youear;

import android.os.Build;

public class CONSTANTES {
	public static int SDK_VERSION = Build.VERSION.SDK_INT;
	public static int HEIGHT_SMALL_SCREEN = 400;
	public static int HEIGHT_MEDIUM_SCREEN = 700;
	public static int TIME_OUT_BUSCAR = 15000;
	public static String PATH_CACHE_IMAGES = "/youear/cache";
	public static Boolean DEBUG = false;
	public static Boolean FORUPTODOWN = false;
}
