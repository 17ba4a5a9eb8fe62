// Stand-in for liblinphone's mediastream Log: joins its arguments and hands them to android.util.Log.
package org.linphone.mediastream;

public final class Log {
	private static final String TAG = "Linphone";

	private static String join(Object... objects) {
		StringBuilder sb = new StringBuilder();
		for (Object o : objects) {
			sb.append(o);
		}
		return sb.toString();
	}

	public static void i(Object... objects) {
		android.util.Log.i(TAG, join(objects));
	}

	public static void d(Object... objects) {
		android.util.Log.d(TAG, join(objects));
	}

	public static void w(Object... objects) {
		android.util.Log.w(TAG, join(objects));
	}

	public static void e(Object... objects) {
		android.util.Log.e(TAG, join(objects));
	}
}
