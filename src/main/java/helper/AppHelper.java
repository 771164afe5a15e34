package helper;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Device, version and network facts the exam screens check, and the Base64 text encoding of the
 * exam server's protocol data.
 */
public class AppHelper {

	/**
	 * Per-device identifier. The exam server issues its key and token against this value, and the
	 * exam URL carries it Base64-encoded as d.
	 */
	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	// Hex SHA-256 of the installed versionName, compared with the version the server accepts.
	public static String getVersionHash(Context context) {
		// A null versionName makes sha256 throw NullPointerException.
		return sha256(getPackageInfo(context).versionName);
	}

	// Hex SHA-256 of the build fingerprint, sent to the server as the device signature.
	public static String getSignature() {
		return sha256(Build.FINGERPRINT);
	}

	public static boolean isNetworkConnected(Context context) {
		NetworkInfo networkInfo = getActiveNetwork(context);
		return networkInfo != null && networkInfo.isConnected();
	}

	public static boolean isMobileDataActive(Context context) {
		NetworkInfo networkInfo = getActiveNetwork(context);
		// Looks only at the active network. While Wi-Fi is the active one, this is false even if
		// mobile data is switched on.
		return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	// True while the screen is pinned or the app runs as a locked task.
	public static boolean isInLockTaskMode(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Both PINNED and LOCKED count as locked.
		return activityManager.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
	}

	public static String encode(String text) {
		// Standard Base64 alphabet, padded, on one line. For example, "key-1" gives "a2V5LTE=".
		return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	public static String decode(String text) {
		// Malformed input throws IllegalArgumentException.
		return new String(Base64.decode(text, Base64.NO_WRAP), StandardCharsets.UTF_8);
	}

	// "<app label>/<versionName>", added to the exam page's user agent.
	public static String getUserAgentTag(Context context) {
		PackageInfo packageInfo = getPackageInfo(context);
		return context.getApplicationInfo().loadLabel(context.getPackageManager()) + "/" + packageInfo.versionName;
	}

	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return connectivityManager.getActiveNetworkInfo();
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// The app's own package is always installed, so this is only wrapped as an unchecked
			// exception.
			throw new IllegalStateException(e);
		}
	}

	private static String sha256(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// A negative byte prints as its unsigned two-digit value, so 32 digest bytes give
				// 64 hex characters.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
