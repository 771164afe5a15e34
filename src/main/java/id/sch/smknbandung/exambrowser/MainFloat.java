/*
 * Shows the exam page in a full-screen overlay window that a service adds over other apps, and
 * lets it be dragged. On each start, bind inflates the view and wires its buttons, addFloatView
 * attaches it, and checkAll runs setup_booting's device checks. Only if every check passes does
 * initWebView load the exam address stored by SplashScreen; otherwise the home screen opens and
 * the service stops. A single panel, dialogLayout, is reused for check failures, page loading and
 * the exit confirmation. The web page itself and the JavaScript alert panel take turns being
 * visible.
 */
package id.sch.smknbandung.exambrowser;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.instacart.library.truetime.TrueTime;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import helper.AppHelper;
import helper.WindowLayoutHelper;
import helper.ViewToggleHelper;

public class MainFloat extends Service {
	/**
	 * Shared with the drag listener, which moves the window by changing x and y and calling
	 * updateViewLayout.
	 */
	WindowManager.LayoutParams layoutParams;
	/**
	 * True while the refresh and close buttons are expanded; togglemenu flips it on every tap.
	 */
	private boolean menu_behavior;
	/**
	 * Icon state handed to ViewToggleHelper; each tap passes the negation and stores what it
	 * returns.
	 */
	private boolean menuIconState = false;
	private View floatView;
	private WebView webView;
	private LinearLayout dialogLayout,jsDialogLayout;
	private TextView t_dialog;
	private TextView t_hgeneral;
	private ProgressBar progressBar;
	private Button btn_no;
	private Button btn_yes;
	private ImageView icon;
	private WindowManager windowManager;
	private Context context;
	private FloatingActionButton menu;
	private FloatingActionButton refreshButton,closeButton;
	private TextView closeTV_;
	private TextView refreshTV_;
	private SwipeRefreshLayout swipeRefreshLayout;
	private Button yesDialog,noDialog;
	private TextView txtDialog,hDialog;
	private ImageView iconDialog;
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;

	// Runs the device checks, then passes only if every stored check flag equals "1"
	private boolean checkAll() {
		setup_booting();
		prefsEditor = prefs.edit();
		String dateFlag = prefs.getString("date","");
		String overlayFlag = prefs.getString("over","");
		String dataFlag = prefs.getString("data","");
		String lockFlag = prefs.getString("lock","");
		String netFlag = prefs.getString("net","");
		// A set collapses equal values, so a size of one that contains "1" means all five flags
		// are "1". For example, {"1","1","1","1","1"} gives {"1"} and passes; one "0" gives
		// {"1","0"}, size 2, and fails; five missing keys give {""}, size 1, but without "1", so
		// it fails.
		Set < String > flagValues = new HashSet < > ();
		flagValues.add(dateFlag);
		flagValues.add(overlayFlag);
		flagValues.add(dataFlag);
		flagValues.add(lockFlag);
		flagValues.add(netFlag);
		if ( flagValues.size() == 1 && flagValues.contains("1")){
			return true;
		}else{
			return false;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Must be set before addFloatView and before onDestroy can remove the view.
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		// Inflates and wires the views first, because setup_booting, called by checkAll, writes
		// into dialogLayout and t_dialog.
		bind(intent);
		addFloatView();
		// The overlay is already attached here, so a failing check's message is visible until
		// stopSelf leads onDestroy to remove it.
		if(checkAll()){
			initWebView();
		}else{
			Intent openHomeIntent = new Intent(getBaseContext(), HomeActivity.class);
			openHomeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(openHomeIntent);
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
	}

	@Override
	public void onDestroy() {
		// floatView is set only once bind has run, so a service destroyed before any start skips
		// the removal.
		if(floatView != null) {
			windowManager.removeView(floatView);
		}
		super.onDestroy();
	}

	private void bind(Intent intent){
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent because the view's root is the overlay window that addFloatView
		// creates.
		floatView = layoutInflater.inflate(R.layout.activity_mainfloat,null);
		webView = floatView.findViewById(R.id.float_webview);
		dialogLayout = floatView.findViewById(R.id.layout_dialog);
		t_dialog = floatView.findViewById(R.id.txt_dia);
		icon = floatView.findViewById(R.id.imageView);
		t_hgeneral = floatView.findViewById(R.id.txt_hdialog);
		progressBar = floatView.findViewById(R.id.progressBar);
		btn_no = floatView.findViewById(R.id.btn_no);
		btn_yes = floatView.findViewById(R.id.btn_yes);

		jsDialogLayout = floatView.findViewById(R.id.jsDialog);
		txtDialog = floatView.findViewById(R.id.txtDialog);
		iconDialog = floatView.findViewById(R.id.icon);
		hDialog = floatView.findViewById(R.id.hDialog);
		noDialog = floatView.findViewById(R.id.noDialog);
		yesDialog = floatView.findViewById(R.id.yesDialog);

		swipeRefreshLayout = floatView.findViewById(R.id.swipe_refresh_layout);

		menu = floatView.findViewById(R.id.btnMenu);
		refreshButton = floatView.findViewById(R.id.btnRefresh);
		closeButton = floatView.findViewById(R.id.btnClose);
		closeTV_ = floatView.findViewById(R.id.txtClose);
		refreshTV_ = floatView.findViewById(R.id.txtRefresh);

		menu_behavior = false;
		dialogLayout.setVisibility(View.GONE);
		jsDialogLayout.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		icon.setVisibility(View.VISIBLE);
		t_hgeneral.setVisibility(View.VISIBLE);

		swipeRefreshLayout.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE, Color.CYAN);
		swipeRefreshLayout.setDistanceToTriggerSync(300);
		// The swipe layout is used only as a spinner; refreshDialog enables it for one reload and
		// onPageFinished disables it again.
		swipeRefreshLayout.setEnabled(false);

		refreshButton.setVisibility(View.GONE);
		closeButton.setVisibility(View.GONE);
		refreshTV_.setVisibility(View.GONE);
		closeTV_.setVisibility(View.GONE);

		menu.setOnClickListener(this::togglemenu);
		closeButton.setOnClickListener(this::closeDialog);
		refreshButton.setOnClickListener(this::refreshDialog);
		btn_yes.setOnClickListener(this::home);
		btn_no.setOnClickListener(this::cancelDialog);

		yesDialog.setOnClickListener(this::onClickjYes);
		noDialog.setOnClickListener(this::onClickjNo);
	}

	private void initWebView() {
		prefs = getSharedPreferences("mypref",MODE_PRIVATE);
		// Reads the values SplashScreen's ServerCheckTask stored under "ui", "cd" and "tx"; the
		// URL is the decoded address followed by three query parameters.
		String ADDRESS = AppHelper.decode(prefs.getString("ui",""));
		String KEY = AppHelper.decode(prefs.getString("cd",""));
		String APPKEY = AppHelper.decode(prefs.getString("tx",""));
		String DATA = AppHelper.encode(AppHelper.getDeviceId(this));
		String url = ADDRESS+ "?key=" + KEY + "&t=" + APPKEY + "&d=" + DATA;
		String AGENT = AppHelper.getUserAgentTag(this);
		menu.setVisibility(View.GONE);
		webView.setWebViewClient(new MyWebViewClient());
		String userAgent = webView.getSettings().getUserAgentString();
		// JavaScript and DOM storage are enabled because the exam page is expected to run scripts.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setDomStorageEnabled(true);
		webView.requestFocus();
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_INSET);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setUserAgentString(userAgent + " " + AGENT + " SamsungExamBrowser/2022.11.01.10.47");
		webView.loadUrl(url);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				// Replaces the system alert with the in-overlay panel and hides the page behind it
				// until onClickjYes or onClickjNo runs.
				if(dialogLayout.getVisibility() == View.VISIBLE){
					dialogLayout.setVisibility(View.GONE);
				}
				if(webView.getVisibility() == View.VISIBLE){
					webView.setVisibility(View.GONE);
				}
				jsDialogLayout.setVisibility(View.VISIBLE);
				txtDialog.setText(message);
				// The alert is confirmed at once, so the page's script continues while the panel
				// is still shown; returning true keeps the WebView from showing its own dialog.
				result.confirm();
				return true;
			}
		});
	}

	private void togglemenu(View view) {
		if (!menu_behavior){
			// Both branches pass the negated state, so the icon alternates on every tap, whichever
			// way the menu goes.
			menuIconState = ViewToggleHelper.toggle(view, !menuIconState);
			menu_behavior = true;
			refreshButton.show();closeButton.show();
			refreshTV_.setVisibility(View.VISIBLE);
			closeTV_.setVisibility(View.VISIBLE);
		}else{
			menuIconState = ViewToggleHelper.toggle(view, !menuIconState);
			menu_behavior = false;
			refreshButton.hide();closeButton.hide();
			refreshTV_.setVisibility(View.GONE);
			closeTV_.setVisibility(View.GONE);
		}
	}

	private void closeDialog(View view) {
		// Hides any JavaScript alert first, then toggles the exit confirmation: a second tap
		// closes the panel and shows the page again.
		if(jsDialogLayout.getVisibility() == View.VISIBLE){
			jsDialogLayout.setVisibility(View.GONE);
		}
		if(dialogLayout.getVisibility() == View.VISIBLE){
			dialogLayout.setVisibility(View.GONE);
			webView.setVisibility(View.VISIBLE);
		}else{
			dialogLayout.setVisibility(View.VISIBLE);
			webView.setVisibility(View.GONE);
		}
		// Resets the text and buttons, because setup_booting and onPageStarted reuse this panel
		// with other text and hide the buttons.
		t_dialog.setText(R.string.dialog_txt);
		btn_yes.setVisibility(View.VISIBLE);
		btn_no.setVisibility(View.VISIBLE);
	}

	private void addFloatView() {
		int LAYOUT_FLAG;
		// API 25 and lower use TYPE_PHONE; API 26 and higher require TYPE_APPLICATION_OVERLAY for
		// an app's overlay window.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
			LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
		} else {
			LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		}
		layoutParams = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                LAYOUT_FLAG,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_SECURE
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
		{
			layoutParams.gravity = Gravity.TOP | Gravity.START;
			layoutParams.y = 0;
			WindowLayoutHelper.configure(layoutParams);
			// OR-ed in after WindowLayoutHelper.configure, so these screen and keyguard flags are
			// added to whatever that call set rather than replacing it.
			layoutParams.flags |= WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
					| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
					| WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
		}
		windowManager.addView(floatView, layoutParams);
		floatView.setOnTouchListener(new View.OnTouchListener() {
			private int initialX;
			private int initialY;
			private float touchX;
			private float touchY;
			// Taken when the listener is created, which is right after addView.
			long startTime = System.currentTimeMillis();
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Ignore touches during the first 300 ms after the view was added
				if(System.currentTimeMillis() - startTime > 300) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							initialX = layoutParams.x;
							initialY = layoutParams.y;
							touchX = event.getRawX();
							touchY = event.getRawY();
							break;
						case MotionEvent.ACTION_MOVE:
							// The window moves by the finger's offset from where the touch began:
							// a down at raw (100, 200) with x=0, y=0, followed by a move to (150,
							// 260), gives x=50, y=60.
							layoutParams.x = initialX + (int) (event.getRawX() - touchX);
							layoutParams.y = initialY + (int) (event.getRawY() - touchY);
							windowManager.updateViewLayout(floatView, layoutParams);
							break;
					}
					// The event is never consumed here, in either branch.
					return false;
				}else{
					return false;
				}
			}
		});
	}

	private void onClickjYes(View view) {
		// The Yes and No buttons of the alert panel behave the same way: both close it and show
		// the page.
		if(webView.getVisibility() == View.GONE){
			webView.setVisibility(View.VISIBLE);
		}
		jsDialogLayout.setVisibility(View.GONE);
		webView.setVisibility(View.VISIBLE);
	}

	private void onClickjNo(View view) {
		if(webView.getVisibility() == View.GONE){
			webView.setVisibility(View.VISIBLE);
		}
		jsDialogLayout.setVisibility(View.GONE);
		webView.setVisibility(View.VISIBLE);
	}

	private void refreshDialog(View view) {
		// If any check fails, setup_booting has already shown its message, and nothing is
		// reloaded.
		if(checkAll()){
			if(dialogLayout.getVisibility() == View.VISIBLE){
				dialogLayout.setVisibility(View.GONE);
				webView.setVisibility(View.VISIBLE);
			}
			swipeRefreshLayout.setEnabled(true);
			// The spinner is stopped by onPageFinished, or by onReceivedError if the reload fails.
			swipeRefreshLayout.setRefreshing(true);
			webView.reload();
		}
	}

	private void home(View view) {
		webView.setVisibility(View.VISIBLE);
		// The splash screen repeats the server and version check before the exam can be reopened;
		// the service stops so its overlay is removed.
		Intent openSplashIntent = new Intent(getBaseContext(), SplashScreen.class);
		openSplashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(openSplashIntent);
		stopSelf();
	}

	private void cancelDialog(View view) {
		dialogLayout.setVisibility(View.GONE);
		webView.setVisibility(View.VISIBLE);
	}

	private class MyWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Undoes what onPageStarted did: it hides the loading panel, restores full opacity,
			// the icon, the title and the buttons, and shows the menu, which initWebView hid until
			// the first page finished.
			dialogLayout.setVisibility(View.GONE);
			dialogLayout.getBackground().setAlpha(255);
			progressBar.setVisibility(View.GONE);
			icon.setVisibility(View.VISIBLE);
			t_hgeneral.setVisibility(View.VISIBLE);
			t_dialog.setText(R.string.dialog_txt);
			btn_yes.setVisibility(View.VISIBLE);
			btn_no.setVisibility(View.VISIBLE);
			menu.setVisibility(View.VISIBLE);
			swipeRefreshLayout.setRefreshing(false);
			swipeRefreshLayout.setEnabled(false);
		}
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

			// Reuses the panel as a half-transparent loading screen: 128 of 255 alpha, with the
			// icon, title and buttons hidden.
			t_dialog.setText("Sedang Menyiapkan Data ...");
			icon.setVisibility(View.GONE);
			t_hgeneral.setVisibility(View.GONE);
			btn_yes.setVisibility(View.GONE);
			btn_no.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			dialogLayout.getBackground().setAlpha(128);
			dialogLayout.setVisibility(View.VISIBLE);
		}
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every link opens in this same WebView instead of being handed to another app.
			view.loadUrl(url);
			return true;
		}


		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Replaces the failed page with an offline image loaded from the app's drawable
			// resources.
			String data = "<html><body><img width=\"100%\" height=\"100%\" src=\"file:///android_res/drawable/offline.png\"></body></html>";
			view.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);

			swipeRefreshLayout.setRefreshing(false);
			// The menu is shown so that Refresh or Close stays reachable from the error page.
			menu.setVisibility(View.VISIBLE);
		}
	}
	private void setup_booting(){
		prefs = getSharedPreferences("mypref", MODE_PRIVATE);
		prefsEditor = prefs.edit();
		// Without network time both stored values become "0". They then match, so the date check
		// below also tests isInitialized.
		if (!TrueTime.isInitialized()) {
			prefsEditor.putString("tgl1", "0");
			prefsEditor.putString("tgl2", "0");
			prefsEditor.commit();
			dialogLayout.setVisibility(View.VISIBLE);
			t_dialog.setText("Tanggal perangkat belum sesuai! \n\nSilahkan perbaiki pengaturan tanggal di perangkat, pilih Timezone Jakarta dan mode tanggal otomatis !");
			btn_no.setVisibility(View.GONE);
		}else{
			Date TGL_1 = TrueTime.now();
			Date TGL_2 = new Date();
			// Both times are cut to minutes in GMT+07:00, so the date check passes only when they
			// share the same minute. For example, 10:15:40 and 10:15:05 both give "10:15" and
			// match, but 10:15:59 and 10:16:00 do not.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
			formatter.setTimeZone(TimeZone.getTimeZone("GMT+07:00"));
			String MINUTE_1 = formatter.format(TGL_1);
			String MINUTE_2 = formatter.format(TGL_2);
			prefsEditor.putString("tgl1", MINUTE_1);
			prefsEditor.putString("tgl2", MINUTE_2);
			prefsEditor.commit();
		}
		// The pair just stored is compared: network time and device time of this run.
		String TIME_1 = prefs.getString("tgl1", "");
		String TIME_2 = prefs.getString("tgl2", "");
		// The checks run in the order network, mobile data, date, overlay permission, then lock
		// task. The first failure writes "0", shows its message with only the Yes button, and
		// skips the later checks, so their flags keep the values from an earlier run.
		if (!AppHelper.isNetworkConnected(this)) {
			prefsEditor.putString("net" , "0");
			prefsEditor.commit();
			dialogLayout.setVisibility(View.VISIBLE);
			t_dialog.setText("Koneksi perangkat belum aktif\n\nTidak ada koneksi antara perangkat ke server ujian\nSilahkan periksa koneksi perangkat!");
			btn_no.setVisibility(View.GONE);
		}else{
			prefsEditor.putString("net" , "1");
			prefsEditor.commit();
			if (AppHelper.isMobileDataActive(this)) {
				prefsEditor.putString("data" , "0");
				prefsEditor.commit();
				dialogLayout.setVisibility(View.VISIBLE);
				t_dialog.setText("Data Selular masih aktif\n\nTidak DIIJINKAN menggunakan koneksi selular ! \nSilahkan matikan Data Selular dan coba lagi !");
				btn_no.setVisibility(View.GONE);
			}else{
				prefsEditor.putString("data" , "1");
				prefsEditor.commit();
				// Without network time the device clock can't be confirmed, so the check fails.
				if (!TrueTime.isInitialized() || !TIME_1.equals(TIME_2)) {
					prefsEditor.putString("date" , "0");
					prefsEditor.commit();
					dialogLayout.setVisibility(View.VISIBLE);
					t_dialog.setText("Tanggal perangkat belum sesuai! \n\nSilahkan perbaiki pengaturan tanggal di perangkat, pilih Timezone Jakarta dan mode tanggal otomatis !");
					btn_no.setVisibility(View.GONE);
				}else{
					prefsEditor.putString("date" , "1");
					prefsEditor.commit();
					if (!Settings.canDrawOverlays(this)) {
						prefsEditor.putString("over" , "0");
						prefsEditor.commit();
						dialogLayout.setVisibility(View.VISIBLE);
						t_dialog.setText("Mode Floating/Draw Over App belum diaktifkan\n\nSilahkan Aktifkan Mode Floating/Draw Over App ! \nAgar ujian dapat dilaksanakan dengan lancar !");
						btn_no.setVisibility(View.GONE);
					}else{
						prefsEditor.putString("over" , "1");
						prefsEditor.commit();
						if(AppHelper.isInLockTaskMode(this)) {
							prefsEditor.putString("lock" , "1");
							prefsEditor.commit();
						}else{
							prefsEditor.putString("lock" , "0");
							prefsEditor.commit();
							dialogLayout.setVisibility(View.VISIBLE);
							t_dialog.setText("Sematan Layar belum diaktifkan\n\nSilahkan aktifkan Sematan Layar\nAgar ujian dapat dilaksanakan !");
							btn_no.setVisibility(View.GONE);
						}
					}
				}
			}
		}
	}
}
