package helper;

import android.view.View;

public class ViewToggleHelper {

	// Marks the view activated for state, so a state-list icon shows which way it is toggled.
	public static boolean toggle(View view, boolean state) {
		view.setActivated(state);
		// Returns state so a caller can store the new state in the same expression.
		return state;
	}
}
