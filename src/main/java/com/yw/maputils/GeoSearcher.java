/*
 * Turns free text into address lines or positions with the platform Geocoder. Both public methods
 * pass the text to find, which runs the look-up on one shared worker thread. find hands a list of
 * addresses, empty on any failure, to a Found callback. That callback maps the addresses and posts
 * the result to the main thread through mainHandler.
 */
package com.yw.maputils;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.yw.model.YWLatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Address search over the platform's Geocoder. Each look-up runs off the main thread and answers
 * on the main thread.
 */
public class GeoSearcher {

	public interface SuggestionCallback {
		void onSuggestions(List<String> resultList);
	}

	public interface SearchResultCallback {
		void onResult(ArrayList<YWLatLng> ywLatLngList);
	}

	/** What a look-up found (an empty list when nothing or on a failure), on any thread. */
	private interface Found {
		void onFound(List<Address> addresses);
	}

	private static final int MAX_RESULTS = 10;
	/**
	 * It is static, so look-ups from every instance run one at a time, in the order they were
	 * asked.
	 */
	private static final ExecutorService worker = Executors.newSingleThreadExecutor();

	private final Geocoder geocoder;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public GeoSearcher(Activity activity) {
		geocoder = new Geocoder(activity);
	}

	/**
	 * Answers with the address lines found for the text.
	 */
	public void getSuggestions(String text, final SuggestionCallback callback) {
		find(text, new Found() {
			@Override
			public void onFound(List<Address> addresses) {
				// The list is always posted, even when empty, so a caller can clear old
				// suggestions.
				final List<String> lines = new ArrayList<>();
				for (Address address : addresses) {
					// getMaxAddressLineIndex is -1 when the address has no lines, and then the
					// feature name is used instead.
					lines.add(address.getMaxAddressLineIndex() >= 0
							? address.getAddressLine(0) : address.getFeatureName());
				}
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						callback.onSuggestions(lines);
					}
				});
			}
		});
	}

	/**
	 * Answers with the positions found for the text; when nothing is found there is no answer.
	 */
	public void search(String text, final SearchResultCallback callback) {
		find(text, new Found() {
			@Override
			public void onFound(List<Address> addresses) {
				final ArrayList<YWLatLng> positions = new ArrayList<>();
				for (Address address : addresses) {
					positions.add(new YWLatLng(address.getLatitude(), address.getLongitude()));
				}
				if (!positions.isEmpty()) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onResult(positions);
						}
					});
				}
			}
		});
	}

	private void find(final String text, final Found found) {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// From API 33 the look-up answers through the listener instead of returning a
					// list; both branches end in found.onFound.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // the blocking call is deprecated there
						geocoder.getFromLocationName(text, MAX_RESULTS, new Geocoder.GeocodeListener() {
							@Override
							public void onGeocode(List<Address> addresses) {
								found.onFound(addresses);
							}

							@Override
							public void onError(String message) {
								// An error is passed on as an empty list, so callers behave as
								// they do when nothing matches.
								found.onFound(new ArrayList<Address>());
							}
						});
					} else {
						List<Address> addresses = geocoder.getFromLocationName(text, MAX_RESULTS);
						// A null result becomes an empty list, so the Found callbacks can always
						// loop over it.
						found.onFound(addresses != null ? addresses : new ArrayList<Address>());
					}
				} catch (Exception e) { // no geocoder service or network, or a bad name
					e.printStackTrace();
					// A thrown look-up also ends in an empty list, so found is reached on every
					// path.
					found.onFound(new ArrayList<Address>());
				}
			}
		});
	}
}
