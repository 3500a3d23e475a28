/*
 * Stand-in for KJFrameForAndroid's FileUtils (org.kymjs.kjframe.utils), written from this app's
 * call: getSDCardPath() -> the absolute path of Environment.getExternalStorageDirectory().
 */
package org.kymjs.kjframe.utils;

import android.os.Environment;

public final class FileUtils {

	private FileUtils() {
	}

	public static String getSDCardPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
}
