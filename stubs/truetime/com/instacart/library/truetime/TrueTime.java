/*
 * Stand-in for Instacart's TrueTime library, which no reachable registry serves. Written from the
 * app's calls only: build(), withNtpHost(), initialize(), isInitialized() and now(). initialize()
 * makes one real SNTP query through commons-net and keeps the clock offset it measures.
 */
package com.instacart.library.truetime;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.time.Duration;
import java.util.Date;

public class TrueTime {

	private static final TrueTime INSTANCE = new TrueTime();
	// Milliseconds to add to the device clock; null until a query has succeeded.
	private static volatile Long offset;
	private String ntpHost = "time.google.com";

	public static TrueTime build() {
		return INSTANCE;
	}

	// "host" or "host:port"; the port defaults to NTP's 123.
	public TrueTime withNtpHost(String ntpHost) {
		this.ntpHost = ntpHost;
		return this;
	}

	public void initialize() throws IOException {
		String host = ntpHost;
		int port = NTPUDPClient.DEFAULT_PORT;
		int colon = host.lastIndexOf(':');
		if (colon >= 0) {
			port = Integer.parseInt(host.substring(colon + 1));
			host = host.substring(0, colon);
		}
		NTPUDPClient client = new NTPUDPClient();
		client.setDefaultTimeout(Duration.ofSeconds(5));
		try {
			client.open();
			TimeInfo info = client.getTime(InetAddress.getByName(host), port);
			info.computeDetails();
			if (info.getOffset() == null) {
				throw new IOException("No clock offset in the answer of " + ntpHost);
			}
			offset = info.getOffset();
		} finally {
			client.close();
		}
	}

	public static boolean isInitialized() {
		return offset != null;
	}

	public static Date now() {
		if (offset == null) {
			throw new IllegalStateException("TrueTime is not initialized");
		}
		return new Date(System.currentTimeMillis() + offset);
	}
}
