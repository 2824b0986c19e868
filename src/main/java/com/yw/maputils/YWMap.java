/*
 * Shows markers and an info window as plain views inside a FrameLayout. Each view's latitude and
 * longitude are kept in positions. place converts them into a pixel offset from the container's
 * centre using the camera centre and scale(), and placeAll repeats this after any camera move,
 * zoom change or layout change. Markers are kept by id in two maps, and a tap on one goes through
 * onMarkerTapped to the click listener, whose answer decides whether the info window is shown.
 * Views added before onCreateView wait in positions and are attached when the container is made.
 */
package com.yw.maputils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.yw.model.YWLatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The app's map, a Fragment.
 * <p>
 * STAND-IN for a map SDK, which cannot be had here: it draws no map. There are no tiles and no
 * gestures; the "map" is a plain FrameLayout in which the markers and the info window are
 * ordinary views, placed on a flat projection around the camera centre. The rest is the map's
 * own logic for real: markers by id, the camera (centre and zoom), the info window built by the
 * adapter, taps routed to the listeners, distances (android.location.Location), my location
 * (LocationManager updates) and addresses (android.location.Geocoder, off the main thread). The
 * connection line and the satellite, traffic, gesture and zoom-control switches are only kept.
 */
public class YWMap extends Fragment {

	public interface OnMyLocationListener {
		void onMyLocation(double lat, double lng);
	}

	/**
	 * isChecked tells whether the marker's info window is open. The answer tells whether its info
	 * window is open afterwards.
	 */
	public interface OnMarkerClickListener {
		boolean onMarkerClick(String markerId, boolean isChecked);
	}

	public interface OnMapLoadedListener {
		void onMapLoaded();
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(String markerId);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(int markerId);
	}

	public interface OnAddressListener {
		void onAddress(String address);
	}

	private static final float MIN_ZOOM = 3f;
	private static final float MAX_ZOOM = 20f;
	/** The zoom that moveTo(lat, lng, true) and a one-point fitBounds go to. */
	private static final float STREET_ZOOM = 16f;

	private OnMyLocationListener myLocationListener;
	private OnMarkerClickListener markerClickListener;
	private OnMapLoadedListener mapLoadedListener;
	private InfoWindowAdapter infoWindowAdapter;
	private OnInfoWindowClickListener infoWindowClickListener;

	private FrameLayout container;
	/** Every view on the map with its position {lat, lng}. */
	private final Map<View, double[]> positions = new HashMap<>();
	/**
	 * View markers by id text; the key is the String form of the int that removeMarker and
	 * showInfoWindow take.
	 */
	private final Map<String, View> viewMarkers = new HashMap<>();
	/**
	 * Icon markers by id. The same id may also be in viewMarkers, and showInfoWindow looks there
	 * first.
	 */
	private final Map<String, View> iconMarkers = new HashMap<>();
	private View myLocationMarker;
	private View infoWindow;
	/**
	 * The marker id of the open window; it has meaning only while infoWindow is not null.
	 */
	private int infoWindowId;

	private double centerLat;
	private double centerLng;
	/**
	 * The camera starts at latitude 0, longitude 0, at the minimum zoom.
	 */
	private float zoom = MIN_ZOOM;

	private YWLatLng[] connectionLine;
	private boolean satellite;
	private boolean traffic;
	private boolean gesturesEnabled = true;
	private boolean zoomControlsVisible = true;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private Geocoder geocoder;

	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (myLocationListener != null) {
				myLocationListener.onMyLocation(location.getLatitude(), location.getLongitude());
			}
		}

		// Not default methods before API 30.
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public YWMap() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		container = new FrameLayout(inflater.getContext());
		// Views put while there was no container exist only in positions, so they are attached
		// here.
		for (View view : positions.keySet()) {
			container.addView(view, wrap());
		}
		container.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
				// Offsets depend on the container's width and height, so every view is placed
				// again whenever the size changes.
				placeAll();
			}
		});
		return container;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// As a real map, "loaded" comes once the view has been laid out: a post to a view not yet
		// attached runs after its first layout.
		view.post(new Runnable() {
			@Override
			public void run() {
				if (mapLoadedListener != null) {
					mapLoadedListener.onMapLoaded();
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		LocationManager manager = (LocationManager) requireContext()
				.getSystemService(Context.LOCATION_SERVICE);
		try {
			// getProviders(true) lists only enabled providers. Each one is asked for updates every
			// 2000 ms, with no minimum distance, delivered on the main looper. A provider turned
			// on later is picked up at the next resume.
			for (String provider : manager.getProviders(true)) {
				manager.requestLocationUpdates(provider, 2000, 0, locationListener,
						Looper.getMainLooper());
			}
		} catch (SecurityException e) {
			// No location permission yet: the next resume, after it is granted, asks again.
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		((LocationManager) requireContext().getSystemService(Context.LOCATION_SERVICE))
				.removeUpdates(locationListener);
	}

	public void setOnMyLocationListener(OnMyLocationListener listener) {
		myLocationListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnMapLoadedListener(OnMapLoadedListener listener) {
		mapLoadedListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	/**
	 * The phone's marker; it has no id and does not answer taps. The last argument of the
	 * add*Marker methods (draggable) is ignored: nothing can be dragged here.
	 */
	public void addMyLocationMarker(double lat, double lng, int drawableRes, String title,
			boolean draggable) {
		// The previous phone marker is taken off the map first, so there is at most one; on the
		// first call remove gets null and does nothing.
		remove(myLocationMarker);
		myLocationMarker = icon(drawableRes);
		myLocationMarker.setContentDescription(title);
		put(myLocationMarker, lat, lng);
	}

	/**
	 * Adds the view as the marker with this id, in place of the one it had.
	 */
	public void addViewMarker(double lat, double lng, View markerView, String markerId,
			boolean draggable) {
		addMarker(viewMarkers, lat, lng, markerView, markerId);
	}

	/**
	 * Adds the drawable as the icon marker with this id, in place of the one it had.
	 */
	public void addIconMarker(double lat, double lng, int drawableRes, String markerId,
			boolean draggable) {
		addMarker(iconMarkers, lat, lng, icon(drawableRes), markerId);
	}

	/**
	 * Puts the marker view under its id in the given set, in place of the one it had; a tap on it
	 * goes to the marker listener.
	 */
	private void addMarker(Map<String, View> markers, double lat, double lng, View markerView,
			final String markerId) {
		// put returns the view that had this id, and remove takes it off the map. For a new id it
		// returns null and remove does nothing.
		remove(markers.put(markerId, markerView));
		markerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onMarkerTapped(markerId);
			}
		});
		put(markerView, lat, lng);
	}

	public void removeMarker(int markerId) {
		// Ids are stored as text, so the int is turned into the same key that addMarker used.
		remove(viewMarkers.remove(String.valueOf(markerId)));
	}

	public void removeMarkerIcon(int markerId) {
		remove(iconMarkers.remove(String.valueOf(markerId)));
	}

	/**
	 * Selecting a marker opens its info window.
	 */
	public void selectMarker(int markerId) {
		showInfoWindow(markerId);
	}

	/**
	 * Shows the adapter's view for this marker at the marker's position; a tap on it goes to the
	 * info window listener.
	 */
	public void showInfoWindow(final int markerId) {
		View marker = viewMarkers.get(String.valueOf(markerId));
		if (marker == null) {
			marker = iconMarkers.get(String.valueOf(markerId));
		}
		if (marker == null || infoWindowAdapter == null) {
			return;
		}
		double[] position = positions.get(marker);
		View window = infoWindowAdapter.getInfoWindow(String.valueOf(markerId));
		// The old window is removed before the new one is put. An adapter that returns the same
		// view object therefore gets it re-added, not removed.
		hideInfoWindow();
		// A null view from the adapter still closes any window that was open.
		if (window == null) {
			return;
		}
		window.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (infoWindowClickListener != null) {
					infoWindowClickListener.onInfoWindowClick(markerId);
				}
			}
		});
		infoWindow = window;
		infoWindowId = markerId;
		// The window gets the same pixel offset as its marker, so the two share their top-left
		// corner.
		put(window, position[0], position[1]);
	}

	public void hideInfoWindow() {
		remove(infoWindow);
		infoWindow = null;
	}

	/**
	 * Removes every marker, the info window and the line.
	 */
	public void clear() {
		// The loop walks a copy because remove deletes from positions while it runs.
		for (View view : new ArrayList<>(positions.keySet())) {
			remove(view);
		}
		viewMarkers.clear();
		iconMarkers.clear();
		myLocationMarker = null;
		// infoWindowId is kept, but with infoWindow null no marker counts as open.
		infoWindow = null;
		connectionLine = null;
	}

	/**
	 * Centres the camera on the point; zoomIn also zooms in to street level.
	 */
	public void moveTo(double lat, double lng, boolean zoomIn) {
		centerLat = lat;
		centerLng = lng;
		if (zoomIn) {
			zoom = STREET_ZOOM;
		}
		placeAll();
	}

	/**
	 * Whether the point is at the camera's centre (within a pixel). The map fills the given
	 * container, so the container's centre is the camera's.
	 */
	public boolean isCentered(double lat, double lng, View mapContainer) {
		// Each axis is checked on its own. At zoom 16 one pixel is about 1/46603 of a degree, so
		// the point must be that close in both latitude and longitude.
		return Math.abs((lat - centerLat) * scale()) < 1 && Math.abs((lng - centerLng) * scale()) < 1;
	}

	/**
	 * Centres the camera on the points and zooms so that all of them fit in the view.
	 */
	public void fitBounds(List<YWLatLng> points) {
		// The bounds start inverted so that the first point sets all four.
		double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
		for (YWLatLng point : points) {
			minLat = Math.min(minLat, point.latitude);
			maxLat = Math.max(maxLat, point.latitude);
			minLng = Math.min(minLng, point.longitude);
			maxLng = Math.max(maxLng, point.longitude);
		}
		// The larger of the latitude and longitude spans is the one fitted.
		double span = Math.max(maxLat - minLat, maxLng - minLng);
		// The smaller side of the container is used, or 256 pixels before the container has been
		// laid out.
		int size = container == null || container.getWidth() == 0 ? 256
				: Math.min(container.getWidth(), container.getHeight());
		centerLat = (minLat + maxLat) / 2;
		centerLng = (minLng + maxLng) / 2;
		// The zoom is chosen so that span times scale() equals size. With size 1024 and a span of
		// 0.1 degree, 1024*360/25.6 = 14400, and log2 of that is about 13.81. A span of 0, from
		// one point or identical points, goes to STREET_ZOOM instead. setZoom then clamps the
		// value and places every view.
		setZoom(span == 0 ? STREET_ZOOM : (float) (Math.log(size * 360 / (256 * span)) / Math.log(2)));
	}

	public float getZoom() {
		return zoom;
	}

	public void setZoom(float zoom) {
		// The zoom is clamped to 3..20, so zoomIn and zoomOut stop at the ends.
		this.zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		placeAll();
	}

	public void zoomIn() {
		setZoom(zoom + 1);
	}

	public void zoomOut() {
		setZoom(zoom - 1);
	}

	public void setZoomControlsVisible(boolean visible) {
		zoomControlsVisible = visible;
	}

	public void setGesturesEnabled(boolean enabled) {
		gesturesEnabled = enabled;
	}

	public void setSatelliteMap(boolean satellite) {
		this.satellite = satellite;
	}

	public void setTrafficEnabled(boolean traffic) {
		this.traffic = traffic;
	}

	public void drawConnectionLine(YWLatLng from, YWLatLng to) {
		connectionLine = new YWLatLng[]{from, to};
	}

	public void removeConnectionLine() {
		connectionLine = null;
	}

	/**
	 * The distance in metres.
	 */
	public double getDistance(YWLatLng from, YWLatLng to) {
		float[] results = new float[1];
		// Location.distanceBetween writes the distance into results[0].
		Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, results);
		return results[0];
	}

	/**
	 * Looks the address of the point up with the Geocoder, in the given locale ("en_US"), off the
	 * main thread, and answers on the main thread when one is found.
	 */
	public void getAddress(final double lat, final double lng, String locale,
			final OnAddressListener listener) {
		// Made once, in the locale of the first call: a locale change makes a new screen and map.
		if (geocoder == null) {
			// "en_US" splits into language en and country US; text without an underscore is taken
			// as a language alone.
			String[] parts = locale.split("_");
			geocoder = new Geocoder(requireContext().getApplicationContext(),
					parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]));
		}
		// Each call starts its own thread, so answers to several calls can arrive in any order.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					List<Address> found = geocoder.getFromLocation(lat, lng, 1);
					// No match means the listener is never called.
					if (found == null || found.isEmpty()) {
						return;
					}
					Address address = found.get(0);
					// Falls back to the feature name when the address has no lines.
					final String line = address.getMaxAddressLineIndex() >= 0
							? address.getAddressLine(0) : address.getFeatureName();
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							listener.onAddress(line);
						}
					});
				} catch (Exception e) { // no geocoder service or network
					e.printStackTrace();
				}
			}
		}).start();
	}

	private void onMarkerTapped(String markerId) {
		if (markerClickListener == null) {
			return;
		}
		// The window counts as open only when one is shown and it belongs to this marker.
		boolean open = infoWindow != null && String.valueOf(infoWindowId).equals(markerId);
		if (markerClickListener.onMarkerClick(markerId, open)) {
			// true rebuilds this marker's window from the adapter, which needs a numeric id. false
			// hides whatever window is open, even one belonging to another marker.
			showInfoWindow(Integer.parseInt(markerId));
		} else {
			hideInfoWindow();
		}
	}

	private View icon(int drawableRes) {
		ImageView view = new ImageView(requireContext());
		view.setImageResource(drawableRes);
		return view;
	}

	private FrameLayout.LayoutParams wrap() {
		return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Without a container the view is only recorded; onCreateView attaches it and the layout
	 * listener places it.
	 */
	private void put(View view, double lat, double lng) {
		positions.put(view, new double[]{lat, lng});
		if (container != null) {
			container.addView(view, wrap());
			place(view);
		}
	}

	private void remove(View view) {
		if (view == null) {
			return;
		}
		positions.remove(view);
		// The view is detached from whichever parent holds it.
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
	}

	/** Pixels per degree at the current zoom (256 pixels span the world at zoom 0). */
	private double scale() {
		// At zoom 0 this is 256/360, about 0.711 pixels per degree. Each zoom step doubles it, so
		// zoom 16 gives about 46603.
		return 256 * Math.pow(2, zoom) / 360;
	}

	private void place(View view) {
		double[] position = positions.get(view);
		view.setTranslationX((float) (container.getWidth() / 2 + (position[1] - centerLng) * scale()));
		// Screen y grows downward, so a point north of the centre is moved up. In a 1080 by 1920
		// container at zoom 16, a point 0.01 degree east and 0.01 degree north of the centre lands
		// at about 540+466 = 1006, 960-466 = 494.
		view.setTranslationY((float) (container.getHeight() / 2 - (position[0] - centerLat) * scale()));
	}

	private void placeAll() {
		if (container != null) {
			for (View view : positions.keySet()) {
				place(view);
			}
		}
	}
}
