/*
 * Tests SearchAddress, which lists geocoder suggestions as text is typed and finishes with the
 * positions found. setUp gives Robolectric's geocoder two addresses, and the tests rely on it
 * returning both for whatever is typed, so every search or pick ends with the same two positions,
 * in order. The positions come back in the YWLatLngList extra of the result intent.
 */
package com.yw.weilishi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.yw.TestEnv;
import com.yw.model.YWLatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Address search through the platform geocoder (Robolectric's, given two places).
 */
@RunWith(RobolectricTestRunner.class)
public class SearchAddressTest {
	private SearchAddress activity;
	private ListView list;

	@Before
	public void setUp() {
		TestEnv.reset();
		activity = Robolectric.buildActivity(SearchAddress.class).setup().get();
		list = activity.findViewById(R.id.lv);
		// The geocoder sits in the screen's private geoSearcher field and is reached by field
		// names.
		Geocoder geocoder = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "geoSearcher"), "geocoder");
		shadowOf(geocoder).setFromLocation(Arrays.asList(place("1 Harbour Road", 22.28, 114.16),
				place("2 Harbour Road", 22.29, 114.17)));
	}

	@Test
	public void suggestionsThenSearchReturnsPositions() {
		type("Harbour");
		// Suggestions arrive asynchronously, so the test waits until the adapter holds both.
		assertTrue(TestEnv.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
		assertEquals("2 Harbour Road", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tv)).getText());
		// A blank field does nothing
		type("  ");
		activity.findViewById(R.id.btn_search).performClick();
		// Runs queued work so that a finish posted by the blank search would show up.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());
		type("Harbour Road");
		activity.findViewById(R.id.btn_search).performClick();
		assertPositionsReturned();
	}

	@Test
	public void pickingASuggestionReturnsPositions() {
		type("Harb");
		assertTrue(TestEnv.await(() -> list.getAdapter() != null));
		// Picking the first suggestion still returns all the found positions, not only the tapped
		// one.
		list.performItemClick(null, 0, 0);
		assertPositionsReturned();
	}

	@Test
	public void backgroundTapCloses() {
		activity.findViewById(R.id.rl_bg).performClick();
		assertTrue(activity.isFinishing());
	}

	private void assertPositionsReturned() {
		assertTrue(TestEnv.await(() -> activity.isFinishing()));
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		ArrayList<YWLatLng> found = shadowOf(activity).getResultIntent().getParcelableArrayListExtra("YWLatLngList");
		assertEquals(2, found.size());
		// The second position is the second address's coordinates passed on unchanged, hence the
		// zero delta.
		assertEquals(22.29, found.get(1).latitude, 0);
		assertEquals(114.17, found.get(1).longitude, 0);
	}

	private void type(String text) {
		((EditText) activity.findViewById(R.id.et_search)).setText(text);
	}

	private static Address place(String line, double lat, double lng) {
		Address address = new Address(Locale.US);
		address.setAddressLine(0, line);
		address.setLatitude(lat);
		address.setLongitude(lng);
		return address;
	}
}
