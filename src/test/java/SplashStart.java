import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import helper.AppHelper;
import id.sch.smknbandung.exambrowser.SplashScreen;

/**
 * Starts the app the way its host does, against the exam server's stand-in (stubs/server), and
 * prints the screen it ends on and the exam settings it stored:
 *
 *   mvn -q test -Dtest=SplashStart
 *
 * Robolectric is the device: it gets a Wi-Fi connection and an ANDROID_ID.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashStart {

	@Test
	public void start() throws Exception {
		ExamServer server = new ExamServer(0);
		try {
			// Prints instead of asserting. It is meant to be run by hand.
			launch(server);
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			System.out.println("Screen: " + text(dialog, androidx.appcompat.R.id.alertTitle));
			System.out.println(text(dialog, android.R.id.message));
			SharedPreferences prefs = ExamDevice.prefs();
			for (String key : new String[]{"ui", "cd", "tx"}) {
				System.out.println("Stored " + key + ": " + AppHelper.decode(prefs.getString(key, "")));
			}
		} finally {
			server.stop();
		}
	}

	/** Launches SplashScreen against the server and waits for its answer to be handled. */
	static SplashScreen launch(ExamServer server) throws InterruptedException {
		ExamDevice.connect(ConnectivityManager.TYPE_WIFI);
		Settings.Secure.putString(ExamDevice.app().getContentResolver(), Settings.Secure.ANDROID_ID, ExamDevice.DEVICE_ID);
		// Must be stored before the activity starts, since the request goes to this address.
		ExamDevice.prefs().edit().putString("server", server.authAddress()).commit();
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// Polls for up to 10 s. The main looper has to be idled so the answer posted from the
		// background can run. Stops at the first AlertDialog, and returns without one at the
		// deadline.
		long deadline = System.currentTimeMillis() + 10000;
		while (!(ShadowDialog.getLatestDialog() instanceof AlertDialog) && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return splash;
	}

	static String text(AlertDialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
