import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import com.instacart.library.truetime.TrueTime;

import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.List;

import helper.AppHelper;
import id.sch.smknbandung.exambrowser.MainFloat;

/** The Robolectric device as the exam expects it, and the start of the exam overlay. */
final class ExamDevice {

	/**
	 * Any fixed value works. Tests compare against it and against encode(DEVICE_ID).
	 */
	static final String DEVICE_ID = "5a3f9c1e7b2d4068";
	/**
	 * Robolectric's WebView only records loaded URLs, so nothing needs to listen on this port.
	 */
	static final String EXAM = "http://127.0.0.1:8080/exam";
	/**
	 * Outside the types used here (TYPE_MOBILE 0, TYPE_WIFI 1).
	 */
	static final int NO_NETWORK = -1;

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return app().getSharedPreferences("mypref", Context.MODE_PRIVATE);
	}

	/** Every check of MainFloat passes: Wi-Fi, overlay allowed, screen pinned, clock in sync, exam settings stored. */
	static void ready() throws IOException {
		connect(ConnectivityManager.TYPE_WIFI);
		ShadowSettings.setCanDrawOverlays(true);
		pin(ActivityManager.LOCK_TASK_MODE_PINNED);
		Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
		// Stored Base64-encoded, as the splash screen stores them: ui the page address, cd the
		// key, tx the token. commit() writes synchronously, so the values are in place before
		// start().
		prefs().edit().putString("ui", AppHelper.encode(EXAM)).putString("cd", AppHelper.encode("key-1"))
				.putString("tx", AppHelper.encode("token-1")).commit();
		// Needs real loopback UDP. Leaves TrueTime initialised with an offset near 0.
		syncClock(0);
	}

	/** Makes a network of this ConnectivityManager type the active one, or none for NO_NETWORK. */
	static void connect(int type) {
		ConnectivityManager connectivityManager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivityManager).setActiveNetworkInfo(type == NO_NETWORK ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	static void pin(int lockTaskModeState) {
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setLockTaskModeState(lockTaskModeState);
	}

	static ServiceController<MainFloat> start() {
		// create(), then onStartCommand with flags 0 and start id 1.
		return Robolectric.buildService(MainFloat.class).create().startCommand(0, 1);
	}

	/** The view last added to the WindowManager: the overlay of the last start. */
	static View overlay() {
		WindowManager windowManager = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
		List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
		// Each start adds another overlay, so the last view is the current one.
		return views.get(views.size() - 1);
	}

	/** Initialises TrueTime against a loopback time server whose clock is skewMillis ahead. */
	static void syncClock(long skewMillis) throws IOException {
		// Closing the socket after initialize() ends the responder thread.
		try (SntpResponder responder = new SntpResponder(skewMillis)) {
			TrueTime.build().withNtpHost(responder.host()).initialize();
		}
	}

	/** A loopback SNTP server, built from commons-net's packet classes, answering with its clock moved by a skew. */
	static final class SntpResponder implements AutoCloseable {
		private final DatagramSocket socket;

		SntpResponder(long skewMillis) throws SocketException {
			// Port 0 takes a free port on the loopback address. host() reports it.
			socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
			Thread thread = new Thread(() -> answer(skewMillis));
			// Daemon, so a thread blocked in receive() never keeps the JVM alive.
			thread.setDaemon(true);
			thread.start();
		}

		String host() {
			return "127.0.0.1:" + socket.getLocalPort();
		}

		private void answer(long skewMillis) {
			try {
				while (true) {
					NtpV3Impl request = new NtpV3Impl();
					DatagramPacket received = request.getDatagramPacket();
					socket.receive(received);
					NtpV3Impl reply = new NtpV3Impl();
					reply.setMode(NtpV3Packet.MODE_SERVER);
					reply.setVersion(NtpV3Packet.VERSION_3);
					reply.setStratum(1);
					// Echoing the client's transmit time lets the client pair the reply. With
					// receive and transmit both set to now+skew and a near-zero loopback delay,
					// the measured offset is about skew: 3,600,000 ms for a skew of 3,600,000.
					reply.setOriginateTimeStamp(request.getTransmitTimeStamp());
					TimeStamp now = TimeStamp.getNtpTime(System.currentTimeMillis() + skewMillis);
					reply.setReceiveTimeStamp(now);
					reply.setTransmitTime(now);
					DatagramPacket answer = reply.getDatagramPacket();
					answer.setSocketAddress(received.getSocketAddress());
					socket.send(answer);
				}
			} catch (IOException closed) {
				// The socket was closed: the responder is done.
			}
		}

		@Override
		public void close() {
			socket.close();
		}
	}
}
