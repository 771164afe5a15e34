/*
 * Runs SplashScreen against an ExamServer on the loopback address and checks what it stores in
 * "mypref" and which warning it ends on. The three cases are a good server answer, a 403 answer
 * and no network. Each server listens on a free port and is stopped in finally so no test leaves
 * it running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import helper.AppHelper;
import id.sch.smknbandung.exambrowser.SplashScreen;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

	@Test
	public void withNetworkStoresExamSettingsAndRefusesTheVersion() throws Exception {
		// Port 0 lets the system pick a free port.
		ExamServer server = new ExamServer(0);
		try {
			SplashScreen splash = SplashStart.launch(server);

			SharedPreferences prefs = ExamDevice.prefs();
			// The stored values are Base64, so they are decoded before being compared with what
			// the server issued for DEVICE_ID.
			assertEquals(server.examAddress(), AppHelper.decode(prefs.getString("ui", "")));
			assertEquals(server.issuedKey(ExamDevice.DEVICE_ID), AppHelper.decode(prefs.getString("cd", "")));
			assertEquals(server.issuedToken(ExamDevice.DEVICE_ID), AppHelper.decode(prefs.getString("tx", "")));

			// The server answers with an empty hash_version, so the installed version is refused
			// and this warning shows.
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals("Peringatan", SplashStart.text(dialog, androidx.appcompat.R.id.alertTitle));
			assertTrue(SplashStart.text(dialog, android.R.id.message).startsWith("Versi aplikasi ini tidak sesuai atau sudah kadaluarsa."));
			assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
			assertEquals("Keluar", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();

			// OK opens the store page for the app and closes the splash screen.
			assertEquals("market://details?id=id.sch.smknbandung.exambrowser", shadowOf(splash).getNextStartedActivity().getDataString());
			assertTrue(splash.isFinishing());
		} finally {
			server.stop();
		}
	}

	@Test
	public void failedServerAnswerStoresNothing() throws Exception {
		ExamServer server = new ExamServer(0);
		try {
			ExamDevice.connect(ConnectivityManager.TYPE_WIFI);
			Settings.Secure.putString(ExamDevice.app().getContentResolver(), Settings.Secure.ANDROID_ID, ExamDevice.DEVICE_ID);
			// /exam without a key answers 403.
			ExamDevice.prefs().edit().putString("server", server.examAddress()).commit();
			// Here the server address points at /exam, whose 403 answer carries no exam settings.
			Robolectric.buildActivity(SplashScreen.class).setup();
			CountDownLatch answered = new CountDownLatch(1);
			// The serial executor runs tasks in order, so this countdown fires only after the
			// tasks queued before it have finished.
			AsyncTask.SERIAL_EXECUTOR.execute(answered::countDown);
			assertTrue(answered.await(10, TimeUnit.SECONDS));
			// Runs what the finished request posted back to the main thread before the checks.
			shadowOf(Looper.getMainLooper()).idle();

			// The failed answer must leave no exam address stored.
			assertFalse(ExamDevice.prefs().contains("ui"));
			assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
		} finally {
			server.stop();
		}
	}

	@Test
	public void withoutNetworkWarnsAndOpensWifiSettings() {
		ExamDevice.connect(ExamDevice.NO_NETWORK);
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Peringatan", SplashStart.text(dialog, androidx.appcompat.R.id.alertTitle));
		assertTrue(SplashStart.text(dialog, android.R.id.message).startsWith("Tidak ada koneksi ke server ujian"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// OK on the no-network warning opens Wi-Fi settings and closes the splash screen.
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(splash).getNextStartedActivity().getAction());
		assertTrue(splash.isFinishing());
	}
}
