/*
 * One way for screens to close with a chosen transition.
 */
package com.yw.weilishi;

import android.app.Activity;

/**
 * Base of the app's plain screens.
 */
public class BaseActivity extends Activity {

	/**
	 * Closes this screen with the given transition.
	 */
	public void finishWithAnimation(int enterAnim, int exitAnim) {
		finish();
		// Placed right after finish so that this exit uses these animations.
		overridePendingTransition(enterAnim, exitAnim);
	}
}
