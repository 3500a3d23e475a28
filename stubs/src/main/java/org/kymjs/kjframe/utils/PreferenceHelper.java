/*
 * Stand-in for KJFrameForAndroid's PreferenceHelper (org.kymjs.kjframe.utils), written from this
 * app's calls: readString(ctx, file, key[, def]), readBoolean(ctx, file, key[, def]),
 * readInt(ctx, file, key, def), write(ctx, file, key, String|boolean|int), clean(ctx, file).
 * Each works on context.getSharedPreferences(file, MODE_PRIVATE); writes are committed before
 * returning. Defaults without a def argument: readString -> null, readBoolean -> false.
 */
package org.kymjs.kjframe.utils;

import android.content.Context;
import android.content.SharedPreferences;

public final class PreferenceHelper {

	private PreferenceHelper() {
	}

	private static SharedPreferences prefs(Context context, String fileName) {
		return context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
	}

	public static String readString(Context context, String fileName, String k) {
		return readString(context, fileName, k, null);
	}

	public static String readString(Context context, String fileName, String k, String defv) {
		return prefs(context, fileName).getString(k, defv);
	}

	public static boolean readBoolean(Context context, String fileName, String k) {
		return readBoolean(context, fileName, k, false);
	}

	public static boolean readBoolean(Context context, String fileName, String k, boolean defBool) {
		return prefs(context, fileName).getBoolean(k, defBool);
	}

	public static int readInt(Context context, String fileName, String k, int defv) {
		return prefs(context, fileName).getInt(k, defv);
	}

	public static void write(Context context, String fileName, String k, String v) {
		prefs(context, fileName).edit().putString(k, v).commit();
	}

	public static void write(Context context, String fileName, String k, boolean v) {
		prefs(context, fileName).edit().putBoolean(k, v).commit();
	}

	public static void write(Context context, String fileName, String k, int v) {
		prefs(context, fileName).edit().putInt(k, v).commit();
	}

	/** Removes every key of the file. */
	public static void clean(Context context, String fileName) {
		prefs(context, fileName).edit().clear().commit();
	}
}
