/*
 * Checks what MainFloat does at start when every check passes and when one fails, and that
 * HomeActivity syncs TrueTime with the stored NTP host and starts the service. Each failing test
 * breaks one condition that ExamDevice.ready set up; assertFailsWith then expects the failure
 * text, a return to HomeActivity and the service stopping itself. TrueTime's offset is static and
 * outlives a test, so tests that move it sync back to a zero skew in finally.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.instacart.library.truetime.TrueTime;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Field;

import helper.AppHelper;
import id.sch.smknbandung.exambrowser.HomeActivity;
import id.sch.smknbandung.exambrowser.MainFloat;
import id.sch.smknbandung.exambrowser.R;

@RunWith(RobolectricTestRunner.class)
public class ExamStartTest {

	@Before
	public void setUp() throws Exception {
		ExamDevice.ready();
	}

	@Test
	public void homeSyncsTheClockWithTheNtpSettingAndStartsTheExam() throws Exception {
		// One hour, far larger than the one second tolerance used below.
		long skew = 3_600_000;
		try (ExamDevice.SntpResponder responder = new ExamDevice.SntpResponder(skew)) {
			// HomeActivity reads this host from the "ntp" preference.
			ExamDevice.prefs().edit().putString("ntp", responder.host()).commit();
			HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
			// HomeActivity syncs on its own thread, so this polls for up to 10 s. now() does not
			// throw while polling because ready already synced with no skew.
			long deadline = System.currentTimeMillis() + 10000;
			while (Math.abs(TrueTime.now().getTime() - System.currentTimeMillis() - skew) > 1000 && System.currentTimeMillis() < deadline) {
				Thread.sleep(20);
			}
			assertEquals(skew, TrueTime.now().getTime() - System.currentTimeMillis(), 1000);

			home.findViewById(R.id.btnStart).performClick();
			assertEquals(MainFloat.class.getName(), shadowOf(home).getNextStartedService().getComponent().getClassName());
		} finally {
			ExamDevice.syncClock(0);
		}
	}

	@Test
	public void passingChecksLoadTheExamPage() {
		ExamDevice.start();

		WebView webView = ExamDevice.overlay().findViewById(R.id.float_webview);
		// The exam address, key and token are decoded from "ui", "cd" and "tx"; d is the Base64 of
		// the ANDROID_ID.
		assertEquals(ExamDevice.EXAM + "?key=key-1&t=token-1&d=" + AppHelper.encode(ExamDevice.DEVICE_ID), shadowOf(webView).getLastLoadedUrl());
		assertEquals(new WebView(ExamDevice.app()).getSettings().getUserAgentString() + " Exam Browser/1.0 SamsungExamBrowser/2022.11.01.10.47",
				webView.getSettings().getUserAgentString());
	}

	@Test
	public void noNetworkFails() {
		ExamDevice.connect(ExamDevice.NO_NETWORK);
		assertFailsWith("Koneksi perangkat belum aktif");
	}

	@Test
	public void mobileDataFails() {
		ExamDevice.connect(ConnectivityManager.TYPE_MOBILE);
		assertFailsWith("Data Selular masih aktif");
	}

	@Test
	public void overlayNotAllowedFails() {
		ShadowSettings.setCanDrawOverlays(false);
		assertFailsWith("Mode Floating/Draw Over App belum diaktifkan");
	}

	@Test
	public void screenNotPinnedFails() {
		ExamDevice.pin(ActivityManager.LOCK_TASK_MODE_NONE);
		assertFailsWith("Sematan Layar belum diaktifkan");
	}

	@Test
	public void clockMinutesOffFails() throws Exception {
		// Five minutes ahead is enough for the date check to fail.
		ExamDevice.syncClock(5 * 60_000);
		try {
			assertFailsWith("Tanggal perangkat belum sesuai!");
		} finally {
			ExamDevice.syncClock(0);
		}
	}

	@Test
	public void clockNotSyncedFails() throws Exception {
		// Clearing the static offset makes TrueTime count as not initialised, as before any sync.
		Field offset = TrueTime.class.getDeclaredField("offset");
		offset.setAccessible(true);
		offset.set(null, null);
		try {
			assertFailsWith("Tanggal perangkat belum sesuai!");
		} finally {
			ExamDevice.syncClock(0);
		}
	}

	private static void assertFailsWith(String message) {
		ServiceController<MainFloat> service = ExamDevice.start();

		TextView txtDia = ExamDevice.overlay().findViewById(R.id.txt_dia);
		// Passes the shown text as the failure message, so a wrong screen shows what appeared
		// instead.
		assertTrue(txtDia.getText().toString(), txtDia.getText().toString().startsWith(message));
		assertEquals(HomeActivity.class.getName(), shadowOf(ExamDevice.app()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}
}
