package helper;

import android.os.Build;
import android.view.WindowManager;

public class WindowLayoutHelper {

	// Lets the overlay cover the display cutout too, so no strip of the screen stays uncovered.
	public static void configure(WindowManager.LayoutParams layoutParams) {
		// The cutout mode field exists only from Android 9 (API 28). Older versions keep the
		// default.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
		}
	}
}
