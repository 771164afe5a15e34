/*
 * Checks the app against the exam server before the exam can start. onCreate sends the device id,
 * the local version hash and a signature to the stored server address through ServerCheckTask. Its
 * JSON answer is stored under the keys that MainFloat reads to build the exam URL, and handler
 * message 0 then runs checkVersion. A matching version opens HomeActivity after two seconds; any
 * other version offers an update or exit.
 */
package id.sch.smknbandung.exambrowser;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import helper.AppHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreen extends AppCompatActivity {

	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	ProgressDialog progressDialog;
	String serverVersionHash, localVersionHash;

	/**
	 * Message 0 is sent by onPostExecute only after the hashes have been committed.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 0:
					// The answer may come after onPause has finished this screen, which then has no
					// window left for a dialog.
					if (!isFinishing()) {
						checkVersion();
					}
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);
		// Blocks screenshots and screen recording of this screen.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		prefs = getSharedPreferences("mypref", MODE_PRIVATE);
		String ID = AppHelper.getDeviceId(this);
		localVersionHash = AppHelper.getVersionHash(this);
		String SGN = AppHelper.getSignature();
		// The server address comes from the "server" preference and falls back to a built-in
		// default; the three values are passed as the q, v and s parameters.
		String URL = prefs.getString("server", "https://exam.example/auth.php") + "?q=" + ID + "&v=" + localVersionHash + "&s=" + SGN;
		if (AppHelper.isNetworkConnected(this)) {
			new ServerCheckTask().execute(URL);
		} else {
			new AlertDialog.Builder(this)
					.setCancelable(false)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle("Peringatan")
					.setMessage("Tidak ada koneksi ke server ujian\nSilahkan aktifkan sambungan internet dan coba lagi.")
					.setPositiveButton("OK", this::onWifiSettingsClick)
					.show();
		}
	}

	private void onWifiSettingsClick(DialogInterface dialog, int which) {
		// Lock task mode is left first, because another app's settings screen is opened next.
		stopLockTask();
		Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
		startActivityForResult(intent, 0);
		finish();
	}

	private void openHome() {
		startActivity(new Intent(SplashScreen.this, HomeActivity.class));
		finish();
	}

	private void onUpdateClick(DialogInterface dialog, int which) {
		stopLockTask();
		final String appPackageName = getPackageName();
		try {
			// Tries the store app's market link; if no activity handles it, the web link is opened
			// instead.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
		} catch (ActivityNotFoundException anfe) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
		}
		finish();
	}

	private void onExitClick(DialogInterface dialog, int which) {
		finish();
		// Ends the whole process, not just this screen.
		System.exit(0);
	}

	private void checkVersion() {
		// serverVersionHash is set only by a successful onPostExecute, which is the only sender of
		// the message that leads here.
		String VERSION = AppHelper.decode(serverVersionHash);
		if (localVersionHash.equals(VERSION)) {
			// The delay keeps the splash visible for two seconds before home opens.
			new Handler().postDelayed(this::openHome, 2000);
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} else {
			new AlertDialog.Builder(this)
					.setCancelable(false)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle("Peringatan")
					.setMessage("Versi aplikasi ini tidak sesuai atau sudah kadaluarsa.\nSilahkan Uninstall dan Install versi yang disarankan atau lebih baru.")
					.setPositiveButton("OK", this::onUpdateClick)
					.setNegativeButton("Keluar", this::onExitClick)
					.show();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Any pause ends this screen, so leaving it restarts the check on the next launch.
		finish();
	}

	private class ServerCheckTask extends AsyncTask < String, String, String > {
		@Override
		protected String doInBackground(String...params) {
			HttpURLConnection urlConnection = null;
			BufferedReader reader = null;
			try {
				URL url = new URL(params[0]);
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.connect();
				InputStream stream = urlConnection.getInputStream();
				reader = new BufferedReader(new InputStreamReader(stream));
				StringBuilder buffer = new StringBuilder();
				String line = "";
				while ((line = reader.readLine()) != null) {
					// readLine strips line endings, so each line is appended with a newline.
					buffer.append(line).append("\n");
				}
				return buffer.toString();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
				try {
					if (reader != null) {
						reader.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// An empty answer is returned on any IOException; the JSON parse in onPostExecute then
			// fails and no hashes are stored.
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			prefsEditor = prefs.edit();
			try {
				// All four values are read before any is stored, so an answer missing any key
				// throws and stores nothing.
				JSONObject jsonResponse = new JSONObject(result).getJSONObject("response");
				String HASH_AUTH = jsonResponse.getString("hash_auth");
				String HASH_PAYLOAD = jsonResponse.getString("hash_payload");
				String HASH_UUID = jsonResponse.getString("hash_uuid");
				serverVersionHash = jsonResponse.getString("hash_version");
				prefsEditor.putString("ui", HASH_UUID);
				prefsEditor.putString("cd", HASH_AUTH);
				prefsEditor.putString("tx", HASH_PAYLOAD);
				prefsEditor.commit();
				handler.sendEmptyMessage(0);
			} catch (JSONException e) {
				e.printStackTrace();
				// The waiting dialog can't be cancelled, so it is closed here for the user to leave.
				if (!isFinishing()) {
					progressDialog.dismiss();
				}
			}
		}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Shown before the request starts and not cancelable, so it stays until
				// checkVersion or the parse failure closes it.
				progressDialog = new ProgressDialog(SplashScreen.this);
				progressDialog.setMessage("Please wait...");
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
	}
}
