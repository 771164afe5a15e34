/*
 * Drives the exam overlay that MainFloat shows under Robolectric through its buttons, its WebView
 * clients and its touch listener, checking which views show, the dialog text and what the WebView
 * loads. setUp makes every start check pass before starting the service, so each test begins on an
 * overlay that has loaded the exam page. The fields hold that overlay and its views for the whole
 * test. click idles the main looper for a second after each tap, so work the overlay posts has run
 * before a test asserts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.time.Duration;

import id.sch.smknbandung.exambrowser.MainFloat;
import id.sch.smknbandung.exambrowser.R;
import id.sch.smknbandung.exambrowser.SplashScreen;

// MainFloat is instrumented so that its System.currentTimeMillis() follows Robolectric's clock.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "id.sch.smknbandung.exambrowser")
public class ExamControlsTest {

	/**
	 * Kept so a test can ask whether the service stopped itself.
	 */
	private ServiceController<MainFloat> service;
	private View overlay;
	private WebView webView;
	private View dialog;

	@Before
	public void setUp() throws Exception {
		// Must come before start: the start checks read the network, overlay permission, pinning,
		// clock and stored settings, and any failing one turns the overlay into a failure message
		// instead of the exam.
		ExamDevice.ready();
		service = ExamDevice.start();
		// overlay() returns the view added last, so it has to be read after start.
		overlay = ExamDevice.overlay();
		webView = overlay.findViewById(R.id.float_webview);
		dialog = overlay.findViewById(R.id.layout_dialog);
	}

	@Test
	public void menuShowsAndHidesRefreshAndClose() {
		// The first tap opens the menu and the second closes it, so the two halves check both
		// states of the same toggle.
		click(R.id.btnMenu);
		for (int id : new int[]{R.id.btnRefresh, R.id.btnClose, R.id.txtRefresh, R.id.txtClose}) {
			assertEquals(View.VISIBLE, overlay.findViewById(id).getVisibility());
		}
		// The menu button's activated state follows the toggle, so a state-list icon can show it.
		assertTrue(overlay.findViewById(R.id.btnMenu).isActivated());

		click(R.id.btnMenu);
		for (int id : new int[]{R.id.btnRefresh, R.id.btnClose, R.id.txtRefresh, R.id.txtClose}) {
			assertEquals(View.GONE, overlay.findViewById(id).getVisibility());
		}
		assertFalse(overlay.findViewById(R.id.btnMenu).isActivated());
	}

	@Test
	public void leaveAsksThenNoReturnsAndYesGoesToSplash() {
		// Close asks first: the confirm dialog shows and the WebView is hidden behind it.
		click(R.id.btnClose);
		assertEquals(View.VISIBLE, dialog.getVisibility());
		assertEquals(overlay.getContext().getString(R.string.dialog_txt), text(R.id.txt_dia));
		assertEquals(View.GONE, webView.getVisibility());

		click(R.id.btn_no);
		assertEquals(View.GONE, dialog.getVisibility());
		assertEquals(View.VISIBLE, webView.getVisibility());

		click(R.id.btnClose);
		click(R.id.btn_yes);
		// Yes leaves for SplashScreen and ends the service itself.
		assertEquals(SplashScreen.class.getName(), shadowOf(ExamDevice.app()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void refreshReloadsOnlyWhileTheChecksPass() {
		SwipeRefreshLayout swipe = overlay.findViewById(R.id.swipe_refresh_layout);
		// The confirm dialog is opened first so the test sees that Refresh also dismisses it.
		click(R.id.btnClose);
		click(R.id.btnRefresh);
		assertEquals(View.GONE, dialog.getVisibility());
		assertEquals(View.VISIBLE, webView.getVisibility());
		assertTrue(swipe.isRefreshing());
		assertEquals(1, shadowOf(webView).getReloadInvocations());

		// With no active network, Refresh must not reload: the count stays at the one reload from
		// before, and the network failure text shows instead.
		ExamDevice.connect(ExamDevice.NO_NETWORK);
		click(R.id.btnRefresh);
		assertEquals(1, shadowOf(webView).getReloadInvocations());
		assertEquals(View.VISIBLE, dialog.getVisibility());
		assertTrue(text(R.id.txt_dia).startsWith("Koneksi perangkat belum aktif"));
	}

	@Test
	public void pageLoadShowsTheLoadingOverlayUntilFinished() {
		// The test calls the client's callbacks directly, so no page is really loaded.
		WebViewClient client = shadowOf(webView).getWebViewClient();
		client.onPageStarted(webView, ExamDevice.EXAM, null);
		assertEquals(View.VISIBLE, dialog.getVisibility());
		assertEquals("Sedang Menyiapkan Data ...", text(R.id.txt_dia));
		// While loading, the dialog background is half transparent, 128 out of 255, and goes back
		// to 255 once the page has finished.
		assertEquals(128, dialog.getBackground().getAlpha());
		assertEquals(View.GONE, overlay.findViewById(R.id.btn_yes).getVisibility());
		assertEquals(View.GONE, overlay.findViewById(R.id.btn_no).getVisibility());
		assertEquals(View.VISIBLE, overlay.findViewById(R.id.progressBar).getVisibility());

		client.onPageFinished(webView, ExamDevice.EXAM);
		assertEquals(View.GONE, dialog.getVisibility());
		assertEquals(255, dialog.getBackground().getAlpha());
		assertEquals(View.VISIBLE, overlay.findViewById(R.id.btnMenu).getVisibility());
	}

	@Test
	public void linksStayInsideAndALoadErrorShowsTheOfflinePicture() {
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// true means the client handled the link by loading it in the same WebView, so it never
		// leaves the overlay.
		assertTrue(client.shouldOverrideUrlLoading(webView, ExamDevice.EXAM + "/soal/2"));
		assertEquals(ExamDevice.EXAM + "/soal/2", shadowOf(webView).getLastLoadedUrl());

		client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", ExamDevice.EXAM);
		// A load error replaces the page with HTML that shows the offline drawable.
		assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("src=\"file:///android_res/drawable/offline.png\""));
		assertEquals(View.VISIBLE, overlay.findViewById(R.id.btnMenu).getVisibility());
	}

	@Test
	public void javaScriptAlertShowsInTheOverlayDialog() {
		View jsDialog = overlay.findViewById(R.id.jsDialog);
		// Runs once per button, so both buttons are shown to close the dialog and the alert can be
		// shown again after closing.
		for (int button : new int[]{R.id.yesDialog, R.id.noDialog}) {
			boolean[] confirmed = {false};
			assertTrue(shadowOf(webView).getWebChromeClient().onJsAlert(webView, ExamDevice.EXAM, "Waktu tinggal 5 menit",
					new JsResult(result -> confirmed[0] = result.getResult())));
			assertEquals(View.VISIBLE, jsDialog.getVisibility());
			assertEquals("Waktu tinggal 5 menit", text(R.id.txtDialog));
			assertEquals(View.GONE, webView.getVisibility());
			// The result is already confirmed right after onJsAlert returns, before either button
			// is tapped.
			assertTrue(confirmed[0]);

			click(button);
			assertEquals(View.GONE, jsDialog.getVisibility());
			assertEquals(View.VISIBLE, webView.getVisibility());
		}
	}

	@Test
	public void overlayIsDraggedOnlyAfterTheFirst300Ms() {
		// The layout params the overlay was added with; a drag moves the window by changing x and
		// y.
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
		// Right after start a drag of 30 by 60 leaves the window at 0, 0.
		drag(30, 60);
		assertEquals(0, params.x);
		assertEquals(0, params.y);

		// Moves the clock 400 ms forward, past 300 ms, so the same drag now moves the window by
		// exactly its delta.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		drag(30, 60);
		assertEquals(30, params.x);
		assertEquals(60, params.y);
	}

	/**
	 * Presses at 100, 100 and moves by dx, dy. Both events carry the same time, so only the clock
	 * advanced between drags moves time forward.
	 */
	private void drag(float dx, float dy) {
		View.OnTouchListener listener = shadowOf(overlay).getOnTouchListener();
		long now = SystemClock.uptimeMillis();
		listener.onTouch(overlay, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
		listener.onTouch(overlay, MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 0));
	}

	private void click(int id) {
		overlay.findViewById(id).performClick();
		// A full second of idling also runs work the overlay posts with a delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private String text(int id) {
		return ((TextView) overlay.findViewById(id)).getText().toString();
	}
}
