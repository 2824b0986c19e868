/*
 * Follows the app's screen chain from launch. Each Activity reached is printed with the elapsed
 * app time and its visible texts. The test then waits for that screen to start another, builds the
 * next one from the started Intent, and repeats. The run ends when a screen starts nothing within
 * the wait.
 */
package com.yw;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.yw.weilishi.Loading;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The program's start: runs the tracking-server stand-in and the launcher screen Loading under
 * Robolectric, prints each screen it reaches (class and shown texts) and follows the screens the
 * app opens. Run: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		TestEnv.reset();
		System.out.println("Tracking server stand-in at " + TestEnv.server().getBaseUrl());
		long start = SystemClock.uptimeMillis();
		// setup takes the activity through create, start and resume, so its layout is in place
		// before the texts are read.
		Activity activity = Robolectric.buildActivity(Loading.class).setup().get();
		while (activity != null) {
			System.out.printf("[%.1f s] %s%n", (SystemClock.uptimeMillis() - start) / 1000.0, activity.getClass().getName());
			printTexts(activity.getWindow().getDecorView());
			// Waits up to 10 s (app time) for the screen to open another one
			Intent next = null;
			for (int i = 0; i < 100 && next == null; i++) {
				// The short real sleep gives background threads wall-clock time, while idleFor
				// moves the main looper's clock 100 ms; 100 rounds make the 10 s.
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				next = shadowOf(activity).getNextStartedActivity();
			}
			if (ShadowToast.getLatestToast() != null) {
				System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
				// Reset so the same toast is not printed again under the next screen.
				ShadowToast.reset();
			}
			activity = next == null ? null : Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
	}

	private static void printTexts(View view) {
		// Buttons and edit fields are TextViews too, so their texts also print. Hidden or empty
		// views are skipped.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			printTexts(((ViewGroup) view).getChildAt(i));
		}
	}
}
