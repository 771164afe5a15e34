package id.sch.smknbandung.exambrowser;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.instacart.library.truetime.TrueTime;

import java.io.IOException;

public class HomeActivity extends AppCompatActivity {

	SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		prefs = getSharedPreferences("mypref", MODE_PRIVATE);
		// Either "host" or "host:port". The default applies only while the ntp preference is
		// unset.
		String NTP = prefs.getString("ntp", "time.google.com");
		// The clock sync needs the network, so it runs off the main thread; MainFloat's date
		// message shows while TrueTime is not initialised.
		new Thread(() -> {
			try {
				TrueTime.build().withNtpHost(NTP).initialize();
			} catch (IOException e) {
				// Only logged. The exam can still be started.
				Log.e("HomeActivity", "TrueTime initialisation failed", e);
			}
		}).start();
		findViewById(R.id.btnStart).setOnClickListener(this::startExam);
	}

	private void startExam(View view) {
		// The start checks run in MainFloat. A failing check sends the user back to this activity.
		startService(new Intent(HomeActivity.this, MainFloat.class));
	}
}
