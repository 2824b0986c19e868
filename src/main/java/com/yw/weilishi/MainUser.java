/*
 * Shows the user's selected tracking devices as markers on a map and keeps them refreshed. A
 * drawer holds a tree of user groups and devices from which devices are picked. The selection is
 * stored in AppPrefs as the comma-separated id string "SelectDevices", indexed by SelectUserID,
 * together with the focused device id "SelectDeviceID". deviceMap caches the latest fetched
 * location of selected devices. While the screen is resumed, a 10-second RefreshTimer calls
 * requestLocationList. Every HTTP request made here reports back to onResponse, which branches on
 * the request type int and then updates deviceMap, the DAOs, App.getListItems() and the map.
 */
package com.yw.weilishi;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.yw.db.CommandStore;
import com.yw.db.DeviceInfoLoader;
import com.yw.db.UserDao;
import com.yw.maputils.YWMap;
import com.yw.model.Device;
import com.yw.model.DeviceInfo;
import com.yw.model.ListItem;
import com.yw.model.User;
import com.yw.model.YWLatLng;
import com.yw.util.AppPrefs;
import com.yw.util.CommonUtils;
import com.yw.util.Ellipsizer;
import com.yw.util.HttpRequest;
import com.yw.views.DeviceMenuDialog;
import com.yw.views.ToastUtil;
import com.yw.weilishi.service.MService;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance handles view clicks, long clicks and HTTP replies. onClick and onLongClick branch
 * on the view id, and onResponse branches on the request type int passed to HttpRequest.
 */
public class MainUser extends BaseFragmentActivity implements View.OnClickListener,
	View.OnLongClickListener, HttpRequest.ResponseListener {

	@SuppressWarnings("unused")
	private TextView titleText;
	private TextView distanceText;
	private TextView userNameText;
	private TextView timerText;
	private TextView unreadMsgText;
	private TextView clearSelectText;
	private TextView okText;

	private ListView listView;// 查看设备列表

	private ImageView headImage;

	private CheckBox mapTypeCheckBox;

	private ImageButton trafficButton; // 实时交通

	private DrawerLayout drawerLayout;
	private RelativeLayout leftDrawer; // 树形结构

	private RelativeLayout mapContainer; // 地图
	private View drawerCurrent;
	/**
	 * Set to true when the device drawer is opened for picking and false when it is closed.
	 * btn_left reads it to decide whether a tap opens or closes the drawer.
	 */
	private boolean searchMode = false; // 是否左侧打开
	/**
	 * While false, the back key closes drawerCurrent instead of running the press-twice-to-exit
	 * logic. DrawerStateListener clears it on open and sets it on close.
	 */
	private boolean backAllowed = true; // 是否监听返回键

	/**
	 * Stays true until the first location-list reply is handled. Until then refreshMarkers centers
	 * on the focused device, and the value is also passed as the third argument of that moveTo
	 * call. onActivityResult sets it back to true when the search screen reports ChangeID 1.
	 */
	private boolean initialLoad = true;
	/**
	 * Becomes true on the first phone fix. Every place that draws the phone marker, measures
	 * distance or locks onto the phone checks it first, because myLat and myLng have no value
	 * before that.
	 */
	private boolean hasMyLocation = false;
	/**
	 * Decides whether the focused device's info window reopens on each redraw. Tapping the
	 * already-focused marker sets it to !isChecked, and selecting another device or getting a
	 * location reply sets it back to true.
	 */
	private boolean followSelected = true;

	/**
	 * Flipped on each tap of the traffic button. While it is true the next tap turns the traffic
	 * layer on and sets it to false; while false the next tap turns the layer off. It starts true,
	 * so the first tap turns traffic on.
	 */
	private Boolean trafficOn = true;

	private double myLat, myLng; // 手机定位的经纬度

	private TextView stateText;
	private TextView lowerPartText;
	private TextView contentText;
	private SpannableString statusSpan;
	private ForegroundColorSpan statusColorSpan;
	private Button historyButton;
	private Button fenceButton;
	private Button moreButton;
	private ImageView dividerImage;
	private RelativeLayout cleanLayout;
	private ImageView cleanPopImage;

	private View infoWindowView;

	private UserDao userDao;
	private CommandStore deviceDao;
	private DeviceInfoLoader locationDao;
	/**
	 * Maps device id to its latest DeviceInfo. Location-list replies replace entries, and a
	 * single-location reply adds only the focused device. Deselecting a device removes its entry,
	 * and clearSelection empties the map. Marker drawing, distance and navigation all read from
	 * here.
	 */
	private Map<Integer, DeviceInfo> deviceMap;

	private DeviceListAdapter listAdapter;

	/**
	 * Set in onStop and consumed in onResume. After the screen has been fully hidden it triggers
	 * one refocusSelectedDevice.
	 */
	private Boolean pendingRefresh = false;

	private RefreshTimer refreshTimer;

	@SuppressWarnings("deprecation")
	class RefreshTimer extends CountDownTimer {

		public RefreshTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		/**
		 * onFinish goes through the outer refreshTimer field rather than this, so it needs
		 * onCreate to have assigned that field. A direct call from a tap is safe for the same
		 * reason.
		 */
		@Override
		public void onFinish() { // 计时完毕时触发
			requestLocationList();
			refreshTimer.cancel();
			refreshTimer.start();
		}

		@Override
		public void onTick(long millisUntilFinished) { // 计时过程显示
			// Whole seconds are shown with two digits. For example 7400 ms left gives 7400/1000 =
			// 7, shown as "07".
			DecimalFormat df = new DecimalFormat("00");
			timerText.setText(df.format(millisUntilFinished / 1000));
		}
	}

	/**
	 * Gates requestLocationList. It is true only between onResume and onPause (or onDestroy), so
	 * neither polls nor manual refreshes send requests while the screen is hidden.
	 */
	private boolean resumed; // 判定页面是否打开

	/**
	 * When true, updateDistance draws a line between phone and focused device. btn_location_md
	 * toggles it together with the visibility of distanceText.
	 */
	private boolean showDistance = false; // 判定是否显示距离

	private int permissionRequestCode = 1; //Android 6.0+动态权限控制

	/**
	 * Below API 23 the permissions are granted at install, so the method returns. On newer devices
	 * it asks only if at least one of location, write-storage and read-storage is still missing,
	 * but then requests all three together.
	 */
	private void checkPermissions() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return;
		}

		if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED &&
				checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
						== PackageManager.PERMISSION_GRANTED &&
				checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
						== PackageManager.PERMISSION_GRANTED) {
			return;
		}

		requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
						Manifest.permission.WRITE_EXTERNAL_STORAGE,
						Manifest.permission.READ_EXTERNAL_STORAGE},
				permissionRequestCode);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
			@NonNull int[] grantResults) {
	}

	/**
	 * The wiring order matters. initMap must run before the mapView listeners are set, and the
	 * DAOs and adapter are created before the list click handlers that use them. The refresh timer
	 * starts before onResume first calls refreshTimer.onFinish().
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_user);
		// Held as the Context for intents, dialogs, inflating and every HttpRequest made by this
		// screen.
		activity = this;
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_right).setOnClickListener(this);
		findViewById(R.id.btn_location_me).setOnClickListener(this);
		findViewById(R.id.btn_location_device).setOnClickListener(this);
		findViewById(R.id.btn_location_md).setOnClickListener(this);
		findViewById(R.id.tv_setting).setOnClickListener(this);
		findViewById(R.id.rl_search).setOnClickListener(this);
		findViewById(R.id.btn_zoom_in).setOnClickListener(this);
		findViewById(R.id.btn_zoom_out).setOnClickListener(this);
		findViewById(R.id.btn_navi).setOnClickListener(this);
		findViewById(R.id.tv_click_refresh).setOnClickListener(this);
		findViewById(R.id.btn_request_location).setOnClickListener(this);
		findViewById(R.id.ib_realtime).setOnClickListener(this);

		findViewById(R.id.btn_location_me).setOnLongClickListener(this);
		findViewById(R.id.btn_location_device).setOnLongClickListener(this);

		titleText = (TextView) findViewById(R.id.tv_title);
		trafficButton = (ImageButton) findViewById(R.id.ib_traffic);
		trafficButton.setOnClickListener(this);
		headImage = (ImageView) findViewById(R.id.iv_head);
		headImage.setOnClickListener(this);

		distanceText = (TextView) findViewById(R.id.tv_distance);
		userNameText = (TextView) findViewById(R.id.tv_user_name);

		timerText = (TextView) findViewById(R.id.tv_timer);
		timerText.setOnClickListener(this);
		unreadMsgText = (TextView) findViewById(R.id.tv_unread_msg);

		clearSelectText = (TextView) findViewById(R.id.tv_clear_select);
		okText = (TextView) findViewById(R.id.tv_ok);
		clearSelectText.setOnClickListener(this);
		okText.setOnClickListener(this);
		listView = (ListView) findViewById(R.id.lv);

		mapTypeCheckBox = (CheckBox) findViewById(R.id.cb_map_type);
		mapTypeCheckBox.setOnClickListener(this);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		leftDrawer = (RelativeLayout) findViewById(R.id.left_drawer);
		drawerCurrent = leftDrawer;
		mapContainer = (RelativeLayout) findViewById(R.id.rl_map);

		showDistance = false;
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		drawerLayout.setDrawerListener(new DrawerStateListener());
		// Locking the drawer closed stops edge swipes from opening it. openDrawer calls from code,
		// as used by btn_left and onMapLoaded, still open it.
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		// The drawer is stretched to the full screen width, so when open it covers the whole map.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		ViewGroup.LayoutParams lp = leftDrawer.getLayoutParams();
		lp.width = width;
		leftDrawer.setLayoutParams(lp);
		findViewById(R.id.ll_search_device).setOnClickListener(this);

		findViewById(R.id.ib_left).setOnClickListener(this);

		// mapView is null until initMap creates the fragment. Every mapView call below depends on
		// this line running first.
		initMap();

		// On each phone fix the position is stored and the phone marker is redrawn. The map
		// follows only while lockMeMode is on, and the distance label and line are recomputed.
		mapView.setOnMyLocationListener(new YWMap.OnMyLocationListener() {
			@Override public void onMyLocation(double lat, double lng) {
				myLat = lat;
				myLng = lng;
				hasMyLocation = true;
				mapView.addMyLocationMarker(myLat, myLng,
						R.drawable.phone_point, getResources().getString(R.string.my_location),
						false);
				if (lockMeMode) {
					mapView.moveTo(myLat, myLng, false);
				}
				updateDistance();
			}
		});

		// Tapping the focused device's marker only flips followSelected and returns !isChecked.
		// Tapping another marker makes that device the focused one, redraws its markers, selects
		// it and consumes the event by returning true.
		mapView.setOnMarkerClickListener(new YWMap.OnMarkerClickListener() {
			@Override public boolean onMarkerClick(String markerId, boolean isChecked) {

				if (Integer.valueOf(markerId) == AppPrefs.getInstance().getInt("SelectDeviceID")) {
					followSelected = !isChecked;
					return !isChecked;
				}

				AppPrefs.getInstance().putInt("SelectDeviceID", Integer.valueOf(markerId));

				updateRequestButton(false);
				followSelected = true;

				// Each device is drawn as two markers sharing the id string. A view marker carries
				// the name bubble from buildMarkerView, and an icon marker is chosen by
				// markerIconRes from status and course. Both are re-added so the new focused
				// device is drawn with fresh data.
				mapView.addViewMarker(deviceMap.get(AppPrefs.getInstance().getInt("SelectDeviceID"))
						.getLat(), deviceMap.get(AppPrefs.getInstance().getInt("SelectDeviceID"))
						.getLng(), buildMarkerView(deviceMap.get(AppPrefs.getInstance().
						getInt("SelectDeviceID"))),
						String.valueOf(AppPrefs.getInstance().getInt("SelectDeviceID")), false);
				mapView.addIconMarker(deviceMap.get(AppPrefs.getInstance().getInt("SelectDeviceID")).getLat(),
						deviceMap.get(AppPrefs.getInstance().getInt("SelectDeviceID"))
								.getLng(), markerIconRes(deviceMap.get(AppPrefs.getInstance()
								.getInt("SelectDeviceID")).getCarNowStatus(), deviceMap.get(AppPrefs.getInstance()
								.getInt("SelectDeviceID")).getCourse()), String.valueOf(AppPrefs
						.getInstance()
						.getInt("SelectDeviceID")), false);
				mapView.selectMarker(AppPrefs.getInstance().getInt("SelectDeviceID"));

				updateDistance();
				return true;
			}
		});

		locationDao = new DeviceInfoLoader();
		deviceMap = new HashMap<>();
		// The selection is read once here and captured as final for the map-loaded callback. When
		// nothing is selected at startup, the map zooms out to level 3 and the drawer opens so the
		// user can pick devices.
		final String selectedDevices = AppPrefs.getInstance().getIndexedString("SelectDevices",
				AppPrefs.getInstance().getInt("SelectUserID"));
		if (!TextUtils.isEmpty(selectedDevices)) {
			requestLocationList();
		}

		mapView.setOnMapLoadedListener(new YWMap.OnMapLoadedListener() {
			@Override
			public void onMapLoaded() {
				if (TextUtils.isEmpty(selectedDevices)) {
					mapView.setZoom(3.0f);
					drawerLayout.openDrawer(leftDrawer);
					searchMode = true;
					backAllowed = true;

					drawerCurrent = leftDrawer;
				}
				mapView.setZoomControlsVisible(false);
			}
		});

		// The adapter rebuilds infoWindowView on every request through showDeviceInfo. The marker
		// id string is parsed back to the int key of deviceMap.
		mapView.setInfoWindowAdapter(new YWMap.InfoWindowAdapter() {
			@Override
			public View getInfoWindow(String markerId) {

				showDeviceInfo(deviceMap.get(Integer.valueOf(markerId)));

				return infoWindowView;
			}
		});

		// The info-window click listener, which opens the device dialog, is registered only when
		// MapTypeInt is 3. initInfoWindow checks the same value to hide the window's bottom
		// buttons and show a tap prompt instead.
		if (AppPrefs.getInstance().getInt("MapTypeInt") == 3) {
			mapView.setOnInfoWindowClickListener(new YWMap.OnInfoWindowClickListener() {
				@Override
				public void onInfoWindowClick(int markerId) {
					showDeviceDialog(markerId);
				}
			});
		}

		userDao = new UserDao();
		deviceDao = new CommandStore();
		// The adapter reads App.getListItems() directly, so every change to that shared list must
		// be followed by notifyDataSetChanged.
		listAdapter = new DeviceListAdapter(this);
		listView.setAdapter(listAdapter);

		// 单击分组展开或折叠其子分组和设备列表
		// 单击设备时切换选中状态，并向上同步父分组的复选框
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {
				// Type 0 rows are user groups, and any other type is a device row.
				if (App.getListItems().get(i).type == 0) {
					// The last row has no next row to compare levels with, so it is always treated
					// as collapsed and expands. Children come from the local DAOs once the group
					// is loaded. Otherwise requestDeviceList fetches them, and its reply inserts
					// them.
					if (i == App.getListItems().size() - 1) {
						if (App.getListItems().get(i).user.isLoaded()) {

							List<ListItem> userList = userDao.getChildItems(App.getListItems().get(i).user.getId());
							userList.addAll(deviceDao.getChildItems(App.getListItems().get(i).user.getId()));
							App.getListItems().addAll(userList);
							listAdapter.notifyDataSetChanged();

						} else {
							requestDeviceList(App.getListItems().get(i).user.getId(),
									AppPrefs.getInstance()
											.getIndexedString("SelectDevices", AppPrefs
													.getInstance().getInt("SelectUserID")));
						}
					} else {
						// A group counts as expanded exactly when the next row is deeper. For
						// example, a level-1 group followed by a level-2 row gets collapsed, while
						// one followed by another level-1 row gets expanded.
						if (App.getListItems().get(i).level < App.getListItems().get(i + 1).level) {
							collapseGroup(i);
							listAdapter.notifyDataSetChanged();
						} else {
							if (App.getListItems().get(i).user.isLoaded()) { // 展开的逻辑

								List<ListItem> userList = userDao.getChildItems(App.getListItems().get(i).user.getId());
								userList.addAll(deviceDao.getChildItems(App.getListItems().get(i).user.getId()));
								// Child rows go directly after the group row: subgroups first,
								// then devices, as built in userList.
								App.getListItems().addAll(i + 1, userList);
								listAdapter.notifyDataSetChanged();

							} else {
								requestDeviceList(App.getListItems().get(i).user.getId(), AppPrefs.getInstance()
										.getIndexedString("SelectDevices",
												AppPrefs.getInstance().getInt("SelectUserID")));
							}
						}
					}
				} else {
					// Tapping an already-selected device deselects it only if it has no cached
					// location or is already centered in mapContainer. Otherwise the tap just
					// recenters on it and makes it the focused device.
					if (App.getListItems().get(i).selected) { // 点击已选中的设备
						if (deviceMap.get(App.getListItems().get(i).device.getId()) == null ||
								mapView.isCentered(
										deviceMap.get(App.getListItems().get(i).device.getId()).getLat(),
										deviceMap.get(App.getListItems().get(i).device.getId()).getLng(),
										mapContainer)) { // 设备无位置或已在地图中央

							App.getListItems().get(i).device.setIsSelected("0");
							App.getListItems().get(i).selected = false;
							deviceMap.remove(App.getListItems().get(i).device.getId());

							// Markers are redrawn from deviceMap after the removal, and the map
							// centers on the focused device only while lockDeviceMode is on.
							refreshMarkers(lockDeviceMode);

						} else { // 重新定位到当前设备

							mapView.moveTo(deviceMap.get(App.getListItems().get(i).device.getId()).getLat(),
									deviceMap.get(App.getListItems().get(i).device.getId()).getLng(),
									mapView.getZoom() < 12.0F);
							AppPrefs.getInstance().putInt("SelectDeviceID", App.getListItems().get(i).device
									.getId());
							// Both markers of the device are removed and rebuilt so they show its
							// current deviceMap data.
							mapView.removeMarker(App.getListItems().get(i).device.getId());

							mapView.removeMarkerIcon(App.getListItems().get(i).device.getId());

							mapView.addViewMarker(deviceMap.get(App.getListItems().get(i).device.getId()).getLat(),
									deviceMap.get(App.getListItems().get(i).device.getId()).getLng(),
									buildMarkerView(
											deviceMap.get(App.getListItems().get(i).device.getId())), String.valueOf
											(App.getListItems()
													.get(i).device.getId()), false);
							mapView.addIconMarker(deviceMap.get(App.getListItems().get(i).device.getId()).getLat(),
									deviceMap.get(App.getListItems().get(i).device.getId()).getLng(),
									markerIconRes(deviceMap.get(App.getListItems().get(i).device.getId()).getCarNowStatus(),
											deviceMap.get(App.getListItems().get(i).device.getId()).getCourse()),
									String.valueOf(App.getListItems().get(i).device.getId()), false);
							mapView.showInfoWindow(AppPrefs.getInstance().getInt("SelectDeviceID"));
							updateDistance();
							// Returning here skips the database write and id-string update below,
							// because recentering leaves the selection unchanged.
							return;
						}
					} else {
						// The cap counts the ids in the stored string. With 50 ids, for example,
						// split gives 50 entries and the new pick is refused.
						if (AppPrefs.getInstance().getIndexedString("SelectDevices",
								AppPrefs.getInstance().getInt("SelectUserID"))
								.split(",").length >= 50) {
							ToastUtil.makeText(R.string.select_top).show();
							return;
						} else {
							// LoggedOff devices cannot be selected. They only get IsSelected "0"
							// and a toast.
							if (App.getListItems().get(i).device.getCarNowStatus().equals("LoggedOff")) {
								App.getListItems().get(i).device.setIsSelected("0");
								ToastUtil.makeText(getResources()
										.getString(R.string.device_not_installed)).show();
								return;
							} else {
								App.getListItems().get(i).device.setIsSelected("1");
								App.getListItems().get(i).selected = true;
								// SelectDeviceID is written right after the request is issued. The
								// reply handler puts the location into deviceMap only when its
								// DeviceID equals SelectDeviceID.
								requestDeviceLocation(App.getListItems().get(i).device.getId());
								AppPrefs.getInstance().putInt("SelectDeviceID", App.getListItems().get(i).device.getId());
							}
						}
					}

					// 写入数据库
					ContentValues deviceInfoValues = new ContentValues();
					// The row's flag is stored in the device table. syncGroupSelection reads these
					// stored flags through deviceDao, so this write has to come first.
					deviceInfoValues.put("IsSelected", App.getListItems().get(i).selected ? "1" : "0");
					deviceDao.update(App.getListItems().get(i).device.getId(), deviceInfoValues);

					// 保存选中设备列表
					final String deviceIds = AppPrefs.getInstance().getIndexedString("SelectDevices", AppPrefs
							.getInstance().getInt("SelectUserID"));
					boolean deselected = false;
					String ids = "";

					if (!TextUtils.isEmpty(deviceIds)) {
						if (App.getListItems().get(i).selected) { // 点击后需要置为选中
							ids = deviceIds + "," + String.valueOf(App.getListItems().get(i).device.getId());
						} else { // 点击后需要置为非选中
							if (deviceIds.contains(",")) {
								String[] idList = deviceIds.split(",");
								ids = "";
								for (int k = 0; k < idList.length; k++) {
									if (!idList[k].equals(String.valueOf(App.getListItems().get(i).device.getId()))) {
										if (!TextUtils.isEmpty(ids)) {
											ids += "," + idList[k];
										} else {
											ids += idList[k];
										}
									}
								}
							}
							deselected = true;
						}
					} else {
						ids = String.valueOf(App.getListItems().get(i).device.getId());
					}
					AppPrefs.getInstance().putIndexedString("SelectDevices", AppPrefs.getInstance().getInt("SelectUserID"), ids);

					// The request-location button is hidden on deselect. On select it is
					// re-evaluated for the new focused device.
					updateRequestButton(deselected);

					// 更新清除按钮状态
					if (!TextUtils.isEmpty(ids)) {
						clearSelectText.setTextColor(getResources().getColor(R.color.white));
					} else {
						clearSelectText.setTextColor(getResources().getColor(R.color.white));
					}

					// 同步父分组选中状态
					syncGroupSelection(i);
					listAdapter.notifyDataSetChanged();
				}
			}
		});

		// Returning true consumes the long press, so a long press on a row does not also count as
		// an item click.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
				return true;
			}
		});

		// The countdown totals 10 seconds with a tick every second, so timerText counts down each
		// second and locations are fetched every 10 seconds while resumed.
		refreshTimer = new RefreshTimer(10000L, 1000);
		refreshTimer.start();

		// The background MService is started here only when isXgEnabled() is false and the IsNoti
		// preference is true. The logout branch of onResponse stops it under the same
		// isXgEnabled() check.
		if (!AppPrefs.getInstance().isXgEnabled()) {
			if (AppPrefs.getInstance().getBoolean("IsNoti")) {
				Intent serviceIntent = new Intent(this, MService.class);
				startService(serviceIntent);
			}
		}

		// With no focused device, the title bar starts in its search form.
		if (AppPrefs.getInstance().getInt("SelectDeviceID") <= 0) {
			findViewById(R.id.rl_title).setVisibility(View.GONE);
			findViewById(R.id.rl_title_search).setVisibility(View.VISIBLE);
		}

		registerUnreadReceiver();

		checkIntentExtra();

		updateRequestButton(false);

		setupHook();

		checkPermissions(); //Android 6.0+动态权限控制
	}

	/**
	 * Applies the current skin to the title bar and shows the current user's name with Ellipsizer
	 * at 8. That name is copied into the root group row when the row belongs to the same user.
	 */
	private void refreshTitleBar() {

		// 切换主题
		findViewById(R.id.rl_title).setBackgroundResource(App.getInstance().getSkin().getTitleBackground());
		findViewById(R.id.top_line).setBackgroundResource(App.getInstance().getSkin().getTopLineBackground());

		// 刷新清除状态
		if (!TextUtils.isEmpty(AppPrefs.getInstance().getIndexedString("SelectDevices",
				AppPrefs.getInstance().getInt("SelectUserID")))) {
			clearSelectText.setTextColor(getResources().getColor(R.color.white));
		} else {
			clearSelectText.setTextColor(getResources().getColor(R.color.white));
		}

		userNameText.setText(Ellipsizer.ellipsize(8, userDao.getUser(AppPrefs.getInstance().getInt
				("SelectUserID")).getName()));

		// 重新加载账号备注
		for (int i = 0; i < App.getListItems().size(); i++) {
			if (AppPrefs.getInstance().getInt("SelectUserID") ==
					App.getListItems().get(0).user.getId()) {
				App.getListItems().get(0).user.setName(userNameText.getText().toString().trim());
				listAdapter.notifyDataSetChanged();
				break;
			}
		}
	}

	/**
	 * The request-location button shows only when gone is false, some devices are selected, the
	 * focused device is in the local device table and its ShowDW is 1. Every other case hides it.
	 */
	private void updateRequestButton(boolean gone) {

		if (gone) {
			findViewById(R.id.btn_request_location).setVisibility(View.GONE);
			return;
		}

		if (!TextUtils.isEmpty(AppPrefs.getInstance().getIndexedString
				("SelectDevices", AppPrefs.getInstance().getInt("SelectUserID")))
				) {

			Device device = deviceDao.getDevice(AppPrefs.getInstance().getInt("SelectDeviceID"));
			if (device != null) {
				if (device.getShowDW() == 1) {
					findViewById(R.id.btn_request_location).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.btn_request_location).setVisibility(View.GONE);
				}
			} else {
				findViewById(R.id.btn_request_location).setVisibility(View.GONE);
			}
		} else {
			findViewById(R.id.btn_request_location).setVisibility(View.GONE);
		}
	}

	/**
	 * Any "type" extra other than the -1 default opens the message center on top of this screen.
	 */
	private void checkIntentExtra() {
		final Intent intent = getIntent();
		final int type = intent.getIntExtra("type", -1);
		if (type != -1) {
			Intent msgIntent = new Intent(activity, MsgCenter.class);
			startActivity(msgIntent);
		}
	}

	/**
	 * The stored unread count sets the badge. For example, 120 shows "99+", 5 shows "5", and 0 or
	 * less hides it.
	 */
	private void refreshUnreadBadge() {
		if (AppPrefs.getInstance().getLoginModeInt("UnReadMsg", AppPrefs.getInstance()
				.getInt("SelectUserID")) > 0) {
			if (AppPrefs.getInstance().getLoginModeInt("UnReadMsg", AppPrefs.getInstance()
					.getInt("SelectUserID")) > 99) {
				unreadMsgText.setText("99+");
			} else {
				unreadMsgText.setText(String.valueOf(
						AppPrefs.getInstance().getLoginModeInt("UnReadMsg",
								AppPrefs.getInstance().getInt("SelectUserID"))));
			}
			unreadMsgText.setVisibility(View.VISIBLE);
		} else {
			unreadMsgText.setVisibility(View.GONE);
		}
	}

	/**
	 * 未读消息角标监听
	 */
	private BroadcastReceiver unreadReceiver = new BroadcastReceiver() {
		// The badge is refreshed from AppPrefs instead of the intent, so whoever sends the
		// broadcast must store the new count first.
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshUnreadBadge();
		}
	};

	private void registerUnreadReceiver() {
		// The receiver is registered in onCreate and removed in onDestroy. The priority only
		// orders delivery of ordered broadcasts.
		final IntentFilter filter = new IntentFilter("ANZN.BrodcastForUnreadMsg");
		filter.setPriority(5);
		registerReceiver(unreadReceiver, filter);
	}

	private void unregisterUnreadReceiver() {
		// Unregistering a receiver that is not registered throws, so the exception is swallowed.
		try {
			unregisterReceiver(unreadReceiver);
		} catch (Exception ignore) {
		}
	}

	/**
	 * 折叠分组：移除其下所有子分组和设备条目
	 */
	private void collapseGroup(int index) {
		// Rows are removed while their parentId is the group's id, and i is not advanced because
		// removal shifts the next row into place. Subgroups are collapsed first so their own
		// children go too. For example, [G1, G2(parent G1), D(parent G2), D2(parent G1)]
		// collapsing G1 removes D, then G2, then D2.
		int i = index + 1;
		while (i < App.getListItems().size()
				&& App.getListItems().get(i).parentId == App.getListItems().get(index).user.getId()) {
			if (App.getListItems().get(i).type == 0) { collapseGroup(i); }
			App.getListItems().remove(i);
		}
	}

	/**
	 * 根据当前设备的设置，逆向同步父目录状态（单向）
	 */
	private void syncGroupSelection(int i) {

		// Selection spreads upward one level per recursion. A group counts as selected if any of
		// its stored devices or subgroups is selected, and otherwise as not selected. The parent
		// row is searched only among rows above i, and the method returns early when the parent id
		// is not a stored user.
		if (!userDao.contains(App.getListItems().get(i).parentId)) {
			return;
		}

		// The stored children are read through the DAO, not the list rows, so devices inside
		// collapsed subgroups still count.
		List<ListItem> groupDevices = deviceDao.getChildItems(App.getListItems().get(i).parentId);

		for (int n = 0; n < groupDevices.size(); n++) {
			if (groupDevices.get(n).selected) {
				// 当前分组存在选中设备，父分组置为选中
				for (int m = 0; m < i; m++) {

					if (App.getListItems().get(m).type == 0) {
						if (App.getListItems().get(m).user.getId() == App.getListItems().get(i).parentId) {

							ContentValues values = new ContentValues();
							values.put("IsSelected", "1");
							userDao.update(App.getListItems().get(i).parentId, values);

							App.getListItems().get(m).selected = true;
							App.getListItems().get(m).user.setIsSelected("1");

							// The recursion continues from the parent's row index m, which pushes
							// the state further up until a row's parent is not a stored user.
							syncGroupSelection(m);

							break;
						}
					}
				}
				return;
			}
		}

		List<ListItem> users = userDao.getChildItems(App.getListItems().get(i).parentId);

		for (int k = 0; k < users.size(); k++) {
			if (users.get(k).selected) {
				// 当前分组存在选中子分组，父分组置为选中
				for (int m = 0; m < i; m++) {

					if (App.getListItems().get(m).type == 0) {
						if (App.getListItems().get(m).user.getId() == App.getListItems().get(i).parentId) {

							ContentValues values = new ContentValues();
							values.put("IsSelected", "1");
							userDao.update(App.getListItems().get(i).parentId, values);

							App.getListItems().get(m).selected = true;
							App.getListItems().get(m).user.setIsSelected("1");

							syncGroupSelection(m);

							break;
						}
					}
				}
				return;
			}
		}

		// 不存在选中项，父分组置为未选中
		for (int m = 0; m < i; m++) {

			if (App.getListItems().get(m).type == 0) {
				if (App.getListItems().get(m).user.getId() == App.getListItems().get(i).parentId) {
					ContentValues values = new ContentValues();
					values.put("IsSelected", "0");
					userDao.update(App.getListItems().get(i).parentId, values);
					App.getListItems().get(m).selected = false;
					App.getListItems().get(m).user.setIsSelected("0");
					syncGroupSelection(m);
					break;
				}
			}
		}
	}

	/**
	 * A new bubble view is inflated on each call. Offline, Move and Stop get their own background
	 * and text color. Any other status keeps the layout's default look and shows only the name.
	 */
	private View buildMarkerView(DeviceInfo deviceInfo) {
		@SuppressLint("InflateParams") View markerView = activity.getLayoutInflater()
				.inflate(R.layout.marker_pop, null);

		TextView pop = (TextView) markerView.findViewById(R.id.tv);

		if (deviceInfo.getCarNowStatus().equals("Offline")) {
			pop.setBackgroundResource(R.drawable.pop_offline);
			pop.setTextColor(getResources().getColor(R.color.offline));
		} else if (deviceInfo.getCarNowStatus().equals("Move")) {
			pop.setBackgroundResource(R.drawable.pop_sport);
			pop.setTextColor(getResources().getColor(R.color.sport));
		} else if (deviceInfo.getCarNowStatus().equals("Stop")) {
			pop.setBackgroundResource(R.drawable.pop_static);
			pop.setTextColor(getResources().getColor(R.color.stop));
		}
		pop.setText(deviceInfo.getName());

		return markerView;
	}

	/**
	 * 重新绘制所有设备覆盖物，可选择移动至选中设备
	 */
	private void refreshMarkers(boolean focusCenter) {
		// Clearing removes every overlay, including the phone marker, so the phone marker is
		// re-added first. Each cached device is then drawn. The focused one also reopens its info
		// window when followSelected is set, updates the distance, and is centered when
		// focusCenter is true.
		mapView.clear();

		if (hasMyLocation) {
			mapView.addMyLocationMarker(myLat, myLng,
					R.drawable.phone_point, getResources().getString(R.string.my_location),
					false);
		}

		// HashMap order is not defined, so devices are drawn in no particular order.
		Iterator<Map.Entry<Integer, DeviceInfo>> iterator = deviceMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Integer, DeviceInfo> entry = iterator.next();
			DeviceInfo deviceInfo = entry.getValue();
			mapView.addViewMarker(deviceInfo.getLat(), deviceInfo.getLng(),
					buildMarkerView(deviceInfo), String.valueOf(deviceInfo.getId()), false);
			mapView.addIconMarker(deviceInfo.getLat(), deviceInfo.getLng(),
					markerIconRes(deviceInfo.getCarNowStatus(),
							deviceInfo.getCourse()), String.valueOf(deviceInfo.getId()), false);
			if (deviceInfo.getId() == AppPrefs.getInstance().getInt("SelectDeviceID")) {
				if (followSelected) {
					mapView.showInfoWindow(AppPrefs.getInstance().getInt("SelectDeviceID"));
				}
				updateDistance();

				if (focusCenter) {
					mapView.moveTo(deviceInfo.getLat(), deviceInfo.getLng(), initialLoad);
				}
			} else {
				mapView.addViewMarker(deviceInfo.getLat(), deviceInfo.getLng(), buildMarkerView(deviceInfo),
						String.valueOf(deviceInfo.getId()), false);
				mapView.addIconMarker(deviceInfo.getLat(), deviceInfo.getLng(),
						markerIconRes(deviceInfo.getCarNowStatus(), deviceInfo.getCourse()),
						String.valueOf(deviceInfo.getId()), false);
			}
			if (deviceMap.get(AppPrefs.getInstance().getInt("SelectDeviceID")) != null) {
				mapView.addViewMarker(deviceMap.get(AppPrefs.getInstance().getInt("SelectDeviceID")).getLat(),
						deviceMap.get(AppPrefs.getInstance().getInt("SelectDeviceID")).getLng(),
						buildMarkerView(deviceMap.get(AppPrefs.getInstance()
								.getInt("SelectDeviceID"))),
						String.valueOf(AppPrefs.getInstance().getInt("SelectDeviceID")), false);
				mapView.addIconMarker(deviceMap.get(AppPrefs.getInstance().getInt("SelectDeviceID")).getLat(),
						deviceMap.get(AppPrefs.getInstance().getInt("SelectDeviceID")).getLng(),
						markerIconRes(deviceMap.get(AppPrefs.getInstance().getInt("SelectDeviceID"))
								.getCarNowStatus(), deviceMap.get(AppPrefs.getInstance().
								getInt("SelectDeviceID")).getCourse()),
						String.valueOf(AppPrefs.getInstance().getInt("SelectDeviceID")), false);
			}
		}
	}

	private void initInfoWindow() {
		// A fresh view is inflated on each call. contentText, stateText and the other field
		// references therefore point at the newest info window, and the listeners are attached
		// again each time.
		infoWindowView = activity.getLayoutInflater().inflate(R.layout.main_info_window, null);
		contentText = (TextView) infoWindowView.findViewById(R.id.tv_content);
		cleanLayout = (RelativeLayout) infoWindowView.findViewById(R.id.rl_clean);
		cleanLayout.setVisibility(View.VISIBLE);
		dividerImage = (ImageView) infoWindowView.findViewById(R.id.iv_fenge);
		dividerImage.setVisibility(View.VISIBLE);
		stateText = (TextView) infoWindowView.findViewById(R.id.tv_state);

		stateText.setVisibility(View.VISIBLE);
		lowerPartText = (TextView) infoWindowView.findViewById(R.id.tv_lower_part);

		lowerPartText.setVisibility(View.VISIBLE);

		historyButton = (Button) infoWindowView.findViewById(R.id.btn_history);
		fenceButton = (Button) infoWindowView.findViewById(R.id.btn_fence);
		moreButton = (Button) infoWindowView.findViewById(R.id.btn_more);
		cleanPopImage = (ImageView) infoWindowView.findViewById(R.id.iv_clean_pop);

		historyButton.setOnClickListener(this);
		fenceButton.setText(R.string.Tracking);
		fenceButton.setOnClickListener(this);
		moreButton.setOnClickListener(this);
		// The close-bubble image is hidden when MapTypeInt is 3 or 4. When it is 3, the bottom
		// buttons are also hidden and a tap prompt is shown, because that map type uses the device
		// dialog instead.
		if (AppPrefs.getInstance().getInt("MapTypeInt") == 3
				|| AppPrefs.getInstance().getInt("MapTypeInt") == 4
		) {
			cleanPopImage.setVisibility(View.GONE);
		}
		cleanPopImage.setOnClickListener(this);
		if (AppPrefs.getInstance().getInt("MapTypeInt") == 3) {
			infoWindowView.findViewById(R.id.ll_bottom).setVisibility(View.INVISIBLE);
			infoWindowView.findViewById(R.id.tv_click_me).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * These hold the title, status and detail texts from the previous showDeviceInfo call. The
	 * next call first applies them to the new view, then recomputes them for the given device.
	 */
	String popupTitle, popupStatus, popupDetail;

	/**
	 * 重复点击同一Pop窗口仍然会进行刷新
	 */
	private void showDeviceInfo(DeviceInfo deviceInfo) {

		// A new window is built and first filled from the saved texts, then filled again for
		// deviceInfo. deviceInfo must not be null, because its fields are read without checks.
		initInfoWindow();

		if (!TextUtils.isEmpty(popupTitle)) {
			if (!TextUtils.isEmpty(deviceInfo.getAddress())) {
				contentText.setText(popupTitle);
				if (!TextUtils.isEmpty(popupStatus)) {
					stateText.setText(statusSpan);
				}
				lowerPartText.setText(
						popupDetail
								+ getResources().getString(R.string.address)
								+ getResources().getString(R.string.mh)
								+ deviceInfo.getAddress());
			} else {
				contentText.setText(popupTitle);
				if (!TextUtils.isEmpty(popupStatus)) {
					stateText.setText(statusSpan);
				}
				lowerPartText.setText(
						popupDetail
								+ getResources().getString(R.string.address)
								+ getResources().getString(R.string.mh)
								+ getResources().getString(R.string.no_data));
			}
		}

		popupTitle = "";
		popupStatus = "";
		popupDetail = "";

		String direction = "";
		// Course strings are matched exactly. Any other value leaves the direction empty, and the
		// direction line shows only its label.
		if (deviceInfo.getCourse().equals("due north")) {
			direction = getResources().getText(R.string.due_north).toString();
		} else if (deviceInfo.getCourse().equals("northeast")) {
			direction = getResources().getText(R.string.northeast).toString();
		} else if (deviceInfo.getCourse().equals("due east")) {
			direction = getResources().getText(R.string.due_east).toString();
		} else if (deviceInfo.getCourse().equals("southeast")) {
			direction = getResources().getText(R.string.southeast).toString();
		} else if (deviceInfo.getCourse().equals("due south")) {
			direction = getResources().getText(R.string.due_south).toString();
		} else if (deviceInfo.getCourse().equals("southwest")) {
			direction = getResources().getText(R.string.southwest).toString();
		} else if (deviceInfo.getCourse().equals("due west")) {
			direction = getResources().getText(R.string.due_west).toString();
		} else if (deviceInfo.getCourse().equals("northwest")) {
			direction = getResources().getText(R.string.northwest).toString();
		}

		String status = "";
		if (deviceInfo.getCarNowStatus().equals("Offline")) {
			status = getResources().getText(R.string.Offline).toString();
			// For Offline and Stop, a non-zero CarStopTime is appended as a formatted duration in
			// parentheses. The value must parse as a number, or Double.valueOf throws.
			if (Double.valueOf(deviceInfo.getCarStopTime()) != 0) {
				status += "(" + CommonUtils.formatDuration(Double.valueOf(deviceInfo.getCarStopTime())) + ")";
			}
		} else if (deviceInfo.getCarNowStatus().equals("Move")) {
			status = getResources().getText(R.string.Move).toString();
		} else if (deviceInfo.getCarNowStatus().equals("Stop")) {
			status = getResources().getText(R.string.Stop).toString();
			if (Double.valueOf(deviceInfo.getCarStopTime()) != 0) {
				status += "(" + CommonUtils.formatDuration(Double.valueOf(deviceInfo.getCarStopTime())) + ")";
			}
		} else if (deviceInfo.getCarNowStatus().equals("LoggedOff")) {
			status = getResources().getText(R.string.LoggedOff).toString();
		} else if (deviceInfo.getCarNowStatus().equals("Arrears")) {
			status = getResources().getText(R.string.Arrears).toString();
		}

		// 设备名称
		popupTitle = deviceInfo.getName();

		// 设备状态
		try { // 设置状态颜色
			popupStatus = getResources().getString(R.string.status)
					+ getResources().getString(R.string.mh)
					+ status;
			statusSpan = new SpannableString(popupStatus);
			statusColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.black));
			// The color span runs from the end of the status label to the end of the text, so the
			// separator and status value are drawn in black.
			int start = getResources().getString(R.string.status).length();
			int end = popupStatus.length();
			statusSpan.setSpan(statusColorSpan, start,
					end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			stateText.setText(statusSpan);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The detail block is built as: an optional raw Status line, the formatted time, a speed
		// line only when moving at non-zero speed, and the direction. The address or no_data is
		// appended as the last line.
		if (!TextUtils.isEmpty(deviceInfo.getStatus())) {
			popupDetail = deviceInfo.getStatus() + "\n";
		}
		popupDetail += getResources().getString(R.string.time)
				+ getResources().getString(R.string.mh)
				+ CommonUtils.formatUtcTime(deviceInfo.getDeviceUtcDate()) + "\n";

		if (deviceInfo.getCarNowStatus().equals("Move")
				&& Float.valueOf(deviceInfo.getSpeed()) != 0) {
			popupDetail += getResources().getString(R.string.speed)
					+ getResources().getString(R.string.mh)
					+ deviceInfo.getSpeed() + "km/h\n";
		}
		popupDetail += getResources().getString(R.string.direction)
				+ getResources().getString(R.string.mh)
				+ direction + "\n";
		if (TextUtils.isEmpty(deviceInfo.getAddress())) {
			contentText.setText(popupTitle);
			lowerPartText.setText(popupDetail
					+ getResources().getString(R.string.address)
					+ getResources().getString(R.string.mh)
					+ getResources().getString(R.string.no_data));
		} else {
			contentText.setText(popupTitle);
			lowerPartText.setText(popupDetail
					+ getResources().getString(R.string.address)
					+ getResources().getString(R.string.mh)
					+ deviceInfo.getAddress());
		}
	}

	/**
	 * 计算距离
	 */
	void updateDistance() {
		// Returns without changes unless the phone has a fix and the focused device has a cached
		// location. The connecting line follows showDistance, but the label text is always
		// updated.
		if (!hasMyLocation || deviceMap.get(AppPrefs.getInstance().getInt("SelectDeviceID")) ==
				null) { return;}

		double deviceLat = deviceMap.get(AppPrefs.getInstance().getInt("SelectDeviceID")).getLat();
		double deviceLng = deviceMap.get(AppPrefs.getInstance().getInt("SelectDeviceID")).getLng();

		if (showDistance) {
			mapView.drawConnectionLine(new YWLatLng(myLat, myLng), new YWLatLng(deviceLat, deviceLng));
		} else {
			mapView.removeConnectionLine();
		}

		double distance = mapView.getDistance(
				new YWLatLng(myLat, myLng), new YWLatLng(deviceLat, deviceLng));

		// Above 1000 the distance is shown in whole kilometres, rounded half up. For example, 1500
		// gives 1.5 and "2km", and 2499 gives "2km". Up to 1000 it is truncated to whole metres,
		// so 999.9 gives "999m" and exactly 1000 gives "1000m".
		if (distance > 1000) {
			distance /= 1000;
			BigDecimal bg = new BigDecimal(String.valueOf(distance));
			distance = bg.setScale(0, BigDecimal.ROUND_HALF_UP).doubleValue();
			distanceText.setText(getResources().getString(R.string.distance)
					+ getResources().getString(R.string.mh)
					+ String.valueOf((int) distance) + "km");
		} else {
			distanceText.setText(getResources().getString(R.string.distance)
					+ getResources().getString(R.string.mh)
					+ String.valueOf((int) distance) + "m");
		}
	}

	@Override
	public void onClick(View view) {

		// Each case matches one clickable view. Several of them, such as btn_history and
		// btn_fence, come from the info window that initInfoWindow inflates with this as listener.
		switch (view.getId()) {
			case R.id.btn_history: //历史轨迹
				Intent trackIntent = new Intent(activity, HistoryTrack.class);
				startActivity(trackIntent);
				break;
			case R.id.btn_left: //设备列表
				if (drawerCurrent == leftDrawer) {
					if (!searchMode) { // 进行搜索并拨出结构树

						findViewById(R.id.rl_title).setVisibility(View.GONE);
						findViewById(R.id.rl_title_search).setVisibility(View.VISIBLE);
						Intent intent = new Intent();
						// Every path that opens the drawer for search sends this broadcast with
						// isShowTab 0. Every path that closes it (btn_left, ib_left, tv_ok) sends
						// it with isShowTab 1.
						intent.setAction("com.fw.gps.device");
						intent.putExtra("isShowTab", 0);
						sendBroadcast(intent);

						drawerLayout.openDrawer(leftDrawer);
						searchMode = true;

						drawerCurrent = leftDrawer;

					} else { // 推入结构树并取消搜索

						Intent intent1 = new Intent();
						intent1.setAction("com.fw.gps.device");
						intent1.putExtra("isShowTab", 1);
						sendBroadcast(intent1);

						findViewById(R.id.rl_title).setVisibility(View.VISIBLE);
						findViewById(R.id.rl_title_search).setVisibility(View.GONE);

						drawerLayout.closeDrawer(leftDrawer);
						searchMode = false;
					}
				}
				break;
			case R.id.btn_navi: // 导航至设备
				openNavigation(deviceMap.get(AppPrefs.getInstance().getInt("SelectDeviceID")));
				break;
			case R.id.btn_location_me:

				// While the phone lock is on, a tap ends it, restores the three button icons and
				// turns gestures back on. Otherwise the tap just recenters on the phone, unless
				// the device lock is active.
				if (!hasMyLocation) { return;}

				if (lockMeMode) {
					((ImageButton) findViewById(R.id.btn_location_me)).setImageResource
							(R.drawable.btn_location_me);
					((ImageButton) findViewById(R.id.btn_location_device)).setImageResource
							(R.drawable.btn_location_device);
					((ImageButton) findViewById(R.id.btn_location_md)).setImageResource
							(R.drawable.btn_location_md);
					lockMeMode = false;
					mapView.setGesturesEnabled(true);
				} else {
					if (!lockDeviceMode) {
						mapView.moveTo(myLat, myLng,
								mapView.getZoom()
										< 12.0F);
					}
				}

				break;
			case R.id.btn_location_device:

				// While the device lock is on, a tap ends it. Otherwise, unless the phone lock is
				// active, focusSelectedDevice moves to the next selected device in rotation.
				if (lockDeviceMode) {
					((ImageButton) findViewById(R.id.btn_location_me)).setImageResource
							(R.drawable.btn_location_me);
					((ImageButton) findViewById(R.id.btn_location_device)).setImageResource
							(R.drawable.btn_location_device);
					((ImageButton) findViewById(R.id.btn_location_md)).setImageResource
							(R.drawable.btn_location_md);
					lockDeviceMode = false;
					mapView.setGesturesEnabled(true);
				} else {
					if (!lockMeMode) {
						focusSelectedDevice();
					}
				}

				break;
			case R.id.btn_location_md:

				// The distance line and label are toggled together. When no lock is active, the
				// map then fits every cached device plus the phone position.
				showDistance = !showDistance;
				if (distanceText.getVisibility() == View.VISIBLE) {
					distanceText.setVisibility(View.GONE);
				} else {
					distanceText.setVisibility(View.VISIBLE);
				}
				updateDistance();

				if (lockMeMode || lockDeviceMode) {
					return;
				} else {

					Iterator<Map.Entry<Integer, DeviceInfo>> iterator = deviceMap.entrySet().iterator();
					List<YWLatLng> arrayList = new ArrayList<>();
					while (iterator.hasNext()) {
						Map.Entry<Integer, DeviceInfo> entry = iterator.next();
						DeviceInfo deviceInfo = entry.getValue();
						arrayList.add(new YWLatLng(deviceInfo.getLat(), deviceInfo.getLng()));
					}
					arrayList.add(new YWLatLng(myLat, myLng));
					mapView.fitBounds(arrayList);
				}

				break;
			case R.id.ll_search_device: // 设备搜索
				Intent intent = new Intent(activity, SearchDevice.class);
				startActivityForResult(intent, 0);
				break;
			case R.id.ib_realtime: // 实时同屏
				// Real-time view opens only when at least one device location is cached.
				if (deviceMap.size() <= 0) return;
				Intent realTimeIntent = new Intent(activity, MainDevice.class);
				startActivity(realTimeIntent);
				break;
			case R.id.btn_zoom_in:
				mapView.zoomIn();
				break;
			case R.id.btn_zoom_out:
				mapView.zoomOut();
				break;
			case R.id.btn_right: //消息盒子
				// Opening the message box resets the stored unread count for the current user to 0
				// before the next screen shows.
				AppPrefs.getInstance().putLoginModeInt("UnReadMsg", AppPrefs
						.getInstance().getInt("SelectUserID"), 0);
				Intent msgIntent = new Intent(activity, MsgCenter.class);
				startActivity(msgIntent);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				break;
			case R.id.iv_head: // 个人中心
				Intent userInfoIntent = new Intent(activity, UserInfo.class);
				startActivity(userInfoIntent);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				break;
			case R.id.tv_clear_select: // 清除选择
				// Clearing the selection also hides the request-location button, because no device
				// is left to command.
				clearSelection();
				updateRequestButton(true);
				break;
			case R.id.iv_clean_pop: // 关闭气泡

				mapView.hideInfoWindow();
				break;
			case R.id.rl_search: // 设备搜索

				Intent searchIntent = new Intent(activity, SearchDevice.class);
				startActivityForResult(searchIntent, 0);
				break;
			case R.id.ib_left: // 退出设备搜索

				Intent intent1 = new Intent();
				intent1.setAction("com.fw.gps.device");
				intent1.putExtra("isShowTab", 1);
				sendBroadcast(intent1);

				findViewById(R.id.rl_title).setVisibility(View.VISIBLE);
				findViewById(R.id.rl_title_search).setVisibility(View.GONE);

				drawerLayout.closeDrawer(leftDrawer);
				searchMode = false;
				break;
			case R.id.btn_fence:
				startActivity(new Intent(activity, MainDevice.class));
				break;
			case R.id.cb_map_type: // 切换地图类型
				mapView.setSatelliteMap(mapTypeCheckBox.isChecked());
				break;
			case R.id.tv_timer:
				// Calling onFinish directly fetches at once and restarts the 10-second countdown.
				refreshTimer.onFinish();
				break;
			case R.id.tv_click_refresh:
				refreshTimer.onFinish();
				break;
			case R.id.ib_traffic: // 实时交通

				if (!trafficOn) {
					trafficOn = true;
					mapView.setTrafficEnabled(false);

					Toast.makeText(activity, getResources().getString(R.string.traffic_close),
							Toast.LENGTH_SHORT).show();
				} else {
					trafficOn = false;
					mapView.setTrafficEnabled(true);

					Toast.makeText(activity, getResources().getString(R.string.traffic_open),
							Toast.LENGTH_SHORT).show();
				}

				break;
			case R.id.btn_request_location: // 回传
				// Sends command type "CR" with an empty parameter to the focused device. The reply
				// is handled in the commandRequestType branch of onResponse.
				sendCommand("CR", "", 0);

				break;
			case R.id.tv_ok: // 完成
				Intent okIntent = new Intent();
				okIntent.setAction("com.fw.gps.device");
				okIntent.putExtra("isShowTab", 1);
				sendBroadcast(okIntent);

				findViewById(R.id.rl_title).setVisibility(View.VISIBLE);
				findViewById(R.id.rl_title_search).setVisibility(View.GONE);

				drawerLayout.closeDrawer(leftDrawer);
				searchMode = false;
				break;

		}
	}

	/**
	 * A long press sets these locks. While a lock is on, map gestures are disabled. The phone lock
	 * makes each phone fix move the map. The device lock makes location-list refreshes center on
	 * the focused device. A short tap on the same button clears its lock.
	 */
	boolean lockMeMode;
	boolean lockDeviceMode;

	/**
	 * Every branch returns true, so a long press never also fires the short click on these
	 * buttons.
	 */
	@Override
	public boolean onLongClick(View view) {
		switch (view.getId()) {
			case R.id.btn_location_me:
				if (!hasMyLocation) { return true;}
				lockMeMode = true;
				((ImageButton) findViewById(R.id.btn_location_me)).setImageResource(R.drawable
						.ic_locking);
				((ImageButton) findViewById(R.id.btn_location_device)).setImageResource(R.drawable
						.ic_device_no);
				((ImageButton) findViewById(R.id.btn_location_md)).setImageResource
						(R.drawable.ic_connection_no);
				mapView.moveTo(myLat, myLng, mapView.getZoom() < 12.0F);
				mapView.setGesturesEnabled(false);
				break;
			case R.id.btn_location_device:
				DeviceInfo currentDeviceInfo = deviceMap.get(AppPrefs.getInstance().getInt
						("SelectDeviceID"));
				// The device lock needs the focused device to have a cached location. Otherwise
				// the press is consumed and nothing changes.
				if (currentDeviceInfo == null) { return true;}
				lockDeviceMode = true;
				((ImageButton) findViewById(R.id.btn_location_me)).setImageResource(R.drawable
						.ic_phone_no);
				((ImageButton) findViewById(R.id.btn_location_device)).setImageResource(R.drawable.ic_locking);
				((ImageButton) findViewById(R.id.btn_location_md)).setImageResource(R.drawable.ic_connection_no);
				mapView.moveTo(currentDeviceInfo.getLat(), currentDeviceInfo.getLng(), mapView.getZoom() < 12.0F);
				mapView.setGesturesEnabled(false);
				break;
		}
		return true;
	}

	/**
	 * 打开导航
	 */
	private void openNavigation(DeviceInfo currentDeviceInfo) {

		// Builds a "geo:lat,lng" URI from getOLat and getOLng instead of the map coordinates, for
		// example "geo:22.5,113.9". The system picks an app to show it, and if none can handle it
		// a toast asks the user to install one.
		if (currentDeviceInfo == null) return;

		try {
			Uri uri = Uri.parse("geo:" + currentDeviceInfo.getOLat() + "," + currentDeviceInfo.getOLng());
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);

			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			ToastUtil.makeText(R.string.install_navi_first).show();
		}
	}

	/**
	 * 清空当前选择的设备，重置可执行操作
	 */
	private void clearSelection() {

		// Returns at once when nothing is selected. Otherwise it clears the selected flag on the
		// rows now in the list and stores "0" for each group or device that was "1". It then
		// empties SelectDevices and deviceMap, and redraws the map with only the phone marker.
		if (TextUtils.isEmpty(AppPrefs.getInstance().getIndexedString("SelectDevices",
				AppPrefs.getInstance().getInt("SelectUserID")))) {
			return;
		}

		for (int i = 0; i < App.getListItems().size(); i++) {

			App.getListItems().get(i).selected = false;

			if (App.getListItems().get(i).type == 0) { // 分组

				if (App.getListItems().get(i).user.getIsSelected().equals("1")) {
					App.getListItems().get(i).user.setIsSelected("0");
					ContentValues values = new ContentValues();
					values.put("IsSelected", App.getListItems().get(i).user.getIsSelected());
					userDao.update(App.getListItems().get(i).user.getId(), values);
				}

			} else { // 设备

				if (App.getListItems().get(i).device.getIsSelected().equals("1")) {
					App.getListItems().get(i).device.setIsSelected("0");
					ContentValues values = new ContentValues();
					values.put("IsSelected", App.getListItems().get(i).device.getIsSelected());
					deviceDao.update(App.getListItems().get(i).device.getId(), values);
				}
			}
		}

		clearSelectText.setTextColor(getResources().getColor(R.color.white));
		listAdapter.notifyDataSetChanged();

		// 保存字符串
		AppPrefs.getInstance().putIndexedString("SelectDevices", AppPrefs.getInstance()
				.getInt("SelectUserID"), "");

		deviceMap.clear();
		mapView.clear();

		if (hasMyLocation) {
			mapView.addMyLocationMarker(myLat, myLng,
					R.drawable.phone_point, getResources().getString(R.string.my_location),
					false);
		}
	}

	/**
	 * Holds the last dialog so it can be cancelled before a new one opens, leaving at most one
	 * open at a time.
	 */
	DeviceMenuDialog historyDialog;

	private void showDeviceDialog(final int deviceId) {
		if (historyDialog != null) {
			historyDialog.cancel();
		}
		// The dialog title is the device name from deviceMap, so the tapped marker's device must
		// have a cached entry.
		historyDialog = new DeviceMenuDialog(activity, deviceMap.get(deviceId).getName());
		historyDialog.show();
		historyDialog.historyButton.setText(R.string.History);
		historyDialog.trackingButton.setText(R.string.Tracking);
		historyDialog.moreButton.setText(R.string.moreThan);

		historyDialog.historyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				historyDialog.cancel();

				startActivity(new Intent(activity, HistoryTrack.class));
			}
		});
		historyDialog.trackingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				historyDialog.cancel();
				startActivity(new Intent(activity, MainDevice.class));
			}
		});
		historyDialog.moreButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
			}
		});
	}

	/**
	 * 点击定位按钮时依次定位至已选中的设备
	 */
	private void focusSelectedDevice() {
		// With several ids the next located device in rotation becomes focused and its markers are
		// rebuilt. With one id, that id becomes focused. The map then moves there and reopens the
		// info window if followSelected is set. An empty selection does nothing.
		String selectedIds = AppPrefs.getInstance().getIndexedString("SelectDevices", AppPrefs
				.getInstance().getInt("SelectUserID"));

		DeviceInfo currentDeviceInfo;
		if (!TextUtils.isEmpty(selectedIds)) {
			if (selectedIds.contains(",")) {
				String[] idList = selectedIds.split(",");
				currentDeviceInfo = nextRotatingDevice(idList, null);
				// None of them located yet: nothing to move to.
				if (currentDeviceInfo == null) {
					return;
				}
				AppPrefs.getInstance().putInt("SelectDeviceID", currentDeviceInfo.getId());
				updateRequestButton(false);
				mapView.removeMarker(currentDeviceInfo.getId());
				mapView.removeMarkerIcon(currentDeviceInfo.getId());
				mapView.addViewMarker(currentDeviceInfo.getLat(), currentDeviceInfo.getLng(),
						buildMarkerView(currentDeviceInfo),
						String.valueOf(currentDeviceInfo.getId()), false);
				mapView.addIconMarker(currentDeviceInfo.getLat(), currentDeviceInfo.getLng(),
						markerIconRes(currentDeviceInfo.getCarNowStatus(),
								currentDeviceInfo.getCourse()), String.valueOf(currentDeviceInfo.getId()),
						false);
			} else {
				currentDeviceInfo = deviceMap.get(Integer.valueOf(selectedIds));
				AppPrefs.getInstance().putInt("SelectDeviceID", Integer.valueOf(selectedIds));
				updateRequestButton(false);
			}
			updateDistance();
			if (currentDeviceInfo != null) {
				mapView.moveTo(currentDeviceInfo.getLat(), currentDeviceInfo.getLng(),
						mapView.getZoom() < 12.0F);
				if (followSelected) {
					mapView.showInfoWindow(AppPrefs.getInstance().getInt("SelectDeviceID"));
				}
			}
		} else {
			return;
		}
	}

	/**
	 * 返回界面刷新当前定位设备位置
	 */
	private void refocusSelectedDevice() {
		// Takes the same rotation as focusSelectedDevice, so each return to the screen advances it
		// by one device. It only moves the map and reopens the info window, leaving SelectDeviceID
		// and the markers as they are.
		String selectedIds = AppPrefs.getInstance().getIndexedString("SelectDevices", AppPrefs
				.getInstance().getInt("SelectUserID"));

		DeviceInfo currentDeviceInfo;
		if (!TextUtils.isEmpty(selectedIds)) {
			if (selectedIds.contains(",")) {
				String[] idList = selectedIds.split(",");
				currentDeviceInfo = nextRotatingDevice(idList, null);
			} else {
				currentDeviceInfo = deviceMap.get(Integer.valueOf(selectedIds));
			}
		} else {
			return;
		}
		if (currentDeviceInfo != null) {
			mapView.moveTo(currentDeviceInfo.getLat(), currentDeviceInfo.getLng(),
					mapView.getZoom() < 12.0F);
			if (followSelected) {
				mapView.showInfoWindow(AppPrefs.getInstance().getInt("SelectDeviceID"));
			}
		}
	}

	/**
	 * 循环获取下一个有位置信息的已选中设备
	 */
	private int rotateIndex;

	/**
	 * Advances rotateIndex cyclically over ids and returns the first id with an entry in
	 * deviceMap, or null when none has one. For example, with 3 ids and rotateIndex 2, the next
	 * index is 0. The incoming currentDevice value is ignored.
	 */
	private DeviceInfo nextRotatingDevice(String[] ids, DeviceInfo currentDevice) {

		// rotateIndex persists across calls and is never reset when the selection changes. If the
		// list shrinks below it, the else branch wraps it to 0. For example, with rotateIndex 4
		// and 3 ids, the next pick is index 0.
		if (rotateIndex < ids.length - 1) {
			rotateIndex++;
			currentDevice = deviceMap.get(Integer.valueOf(ids[rotateIndex]));
		} else {
			rotateIndex = 0;
			currentDevice = deviceMap.get(Integer.valueOf(ids[rotateIndex]));
		}

		// Ids with no cached location are skipped by trying the next index, while one of them has a
		// location.
		if (currentDevice == null) { // 没有位置信息时继续取下一个
			// The recursion ends because it runs only when at least one id has a location, and
			// each call moves the index one step. For example, with ids [4,9,12], only 12 located
			// and rotateIndex 0, the call tries 9 (missing), recurses and returns 12.
			for (String id : ids) {
				if (deviceMap.get(Integer.valueOf(id)) != null) {
					currentDevice = nextRotatingDevice(ids, currentDevice);
					break;
				}
			}
		}

		return currentDevice;
	}

	/**
	 * The reply arrives as defaultRequestType, which equals locationRequestType.
	 */
	private void requestDeviceLocation(int deviceId) {
		// Sends the stored login name, password, login mode and map type with the device id, and
		// the default locale as language.
		HttpRequest request = new HttpRequest(activity, defaultRequestType, true,
				"GetLocation");
		HashMap<String, Object> params = new HashMap<>();
		params.put("loginName", AppPrefs.getInstance().getString("LoginName"));
		params.put("password", AppPrefs.getInstance().getString("LoginPwd"));
		params.put("deviceId", deviceId);
		params.put("loginType", AppPrefs.getInstance().getInt("LoginMode"));
		params.put("mapType", AppPrefs.getInstance().getString("MapType"));
		params.put("language", Locale.getDefault().toString());
		request.setResponseListener(this);
		request.execute(params);
	}

	private void requestLocationList() {

		// Silently does nothing while the screen is not resumed or no device is selected. Polling
		// therefore stops by itself when the selection is cleared.
		if (!resumed) { return;}

		final String selectedIds = AppPrefs.getInstance().getIndexedString("SelectDevices", AppPrefs
				.getInstance().getInt("SelectUserID"));
		if (TextUtils.isEmpty(selectedIds)) {
			return;
		}
		HttpRequest request = new HttpRequest(activity, locationListRequestType, false,
				"GetLocationList");
		HashMap<String, Object> params = new HashMap<>();
		params.put("loginName", AppPrefs.getInstance().getString("LoginName"));
		params.put("password", AppPrefs.getInstance().getString("LoginPwd"));
		// The whole stored id string goes to the server in one request, for example "3,15,7".
		params.put("deviceIds",
				AppPrefs.getInstance().getIndexedString("SelectDevices",
						AppPrefs.getInstance().getInt("SelectUserID")));
		params.put("loginType", AppPrefs.getInstance().getInt("LoginMode"));
		params.put("mapType", AppPrefs.getInstance().getString("MapType"));
		params.put("language", Locale.getDefault().toString());
		request.setResponseListener(this);
		request.execute(params);
	}

	private void requestDeviceList(int userId, String selectedIds) {

		// The reply replaces the group's row and inserts its children, so callers pass a group
		// that is collapsed or is the last row.
		HttpRequest request = new HttpRequest(activity, deviceListRequestType, true,
				"GetDeviceList2");
		HashMap<String, Object> params = new HashMap<>();
		params.put("loginName", AppPrefs.getInstance().getString("LoginName"));
		params.put("password", AppPrefs.getInstance().getString("LoginPwd"));
		params.put("loginType", AppPrefs.getInstance().getInt("LoginMode"));
		params.put("userId", userId);
		params.put("devices", selectedIds);
		params.put("language", Locale.getDefault().toString());
		request.setResponseListener(this);
		request.execute(params);
	}

	private void requestAddress(final DeviceInfo deviceInfo) {

		// Outside a Chinese UI, a device whose address has not been requested yet is geocoded
		// through the map. Otherwise the server is asked, so in Chinese every call goes to the
		// server. Either way the flag is set afterwards.
		if (!getResources().getConfiguration().locale.getLanguage().equals("zh") &&
				!deviceInfo.isAddressRequested()) { // non-Chinese and mark as not got address yet
			mapView.getAddress(deviceInfo.getLat(), deviceInfo.getLng(), Locale.getDefault().toString(),
					new YWMap.OnAddressListener() {
						@Override
						public void onAddress(String address) {
							// The address is stored on the current deviceMap entry for that id,
							// which may be a newer object than deviceInfo. Only the focused device
							// triggers a redraw, posted through refreshHandler.
							deviceMap.get(deviceInfo.getId()).setAddress(address.trim());
							if (deviceInfo.getId() == AppPrefs.getInstance().getInt("SelectDeviceID")) {
								Message message = new Message();
								message.obj = address;
								refreshHandler.sendMessage(message);
							}
						}
					}
			);
		} else {
			HttpRequest request = new HttpRequest(activity, addressRequestType, false,
					"GetAddress");
			HashMap<String, Object> params = new HashMap<>();
			params.put("loginName", AppPrefs.getInstance().getString("LoginName"));
			params.put("password", AppPrefs.getInstance().getString("LoginPwd"));
			params.put("loginType", AppPrefs.getInstance().getInt("LoginMode"));
			params.put("deviceId", deviceInfo.getId());
			params.put("lat", String.valueOf(deviceInfo.getLat()));
			params.put("lng", String.valueOf(deviceInfo.getLng()));
			params.put("mapType", AppPrefs.getInstance().getString("MapType"));
			params.put("language", Locale.getDefault().toString());
			request.setResponseListener(this);
			request.execute(params);
		}

		deviceInfo.setAddressRequested(true); // flag device address
	}

	/**
	 * The handler is created with the activity, so its messages run on the main thread, where
	 * views can be touched. It rebuilds the focused device's info window and reopens it when
	 * followSelected is set.
	 */
	private Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				showDeviceInfo(deviceMap.get(AppPrefs.getInstance().getInt("SelectDeviceID")));
				if (followSelected) {
					mapView.showInfoWindow(AppPrefs.getInstance().getInt("SelectDeviceID"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	public Activity activity;

	private void sendCommand(String type, String param, int flag) {
		// The command always targets SelectDeviceID at the time of the call, together with the
		// stored credentials and login mode.
		HttpRequest request = new HttpRequest(activity, commandRequestType, true,
				"SendCommand");
		HashMap<String, Object> params = new HashMap<>();
		params.put("loginName", AppPrefs.getInstance().getString("LoginName"));
		params.put("password", AppPrefs.getInstance().getString("LoginPwd"));
		params.put("loginType", AppPrefs.getInstance().getInt("LoginMode"));
		params.put("deviceId", AppPrefs.getInstance().getInt("SelectDeviceID"));
		params.put("commandType", type);
		params.put("commandParam", param);
		request.setResponseListener(this);
		request.execute(params);
	}

	/**
	 * These ints route replies in onResponse. defaultRequestType equals locationRequestType, so
	 * replies to requestDeviceLocation reach the single-location branch.
	 */
	private final int locationRequestType = 0;
	private final int deviceListRequestType = 1;
	private final int locationListRequestType = 2;
	private final int addressRequestType = 3;
	private final int commandRequestType = 4;
	private final int logoutRequestType = 5;
	private final int defaultRequestType = 0;

	@Override
	public void onResponse(String method, int type, String response) {

		// The logout reply is a plain integer, not JSON. Only 0 clears the saved login data, the
		// session and the cached data, stops MService when isXgEnabled() is false, and opens
		// Loading in a new task.
		if (type == logoutRequestType) {
			if (Integer.parseInt(response) == 0) {
				AppPrefs.getInstance().putBoolean("LoginAuto", false);
				AppPrefs.getInstance().putBoolean("IMEIRemPwd", false);
				AppPrefs.getInstance().putBoolean("CarPlateRemPwd", false);
				AppPrefs.getInstance().putBoolean("UserRemPwd", false);
				AppPrefs.getInstance().putString("LoginUser", "");
				AppPrefs.getInstance().putString("LoginUserPwd", "");
				AppPrefs.getInstance().putString("LoginIMEI", "");
				AppPrefs.getInstance().putString("LoginIMEIPwd", "");
				AppPrefs.getInstance().putString("LoginCarPlate", "");
				AppPrefs.getInstance().putString("LoginCarPlatePwd", "");
				AppPrefs.getInstance().putString("Server", "");
				AppPrefs.getInstance().putString("ServerPath", "");

				// The stored selection is also emptied when LoginMode is 2.
				if (AppPrefs.getInstance().getInt("LoginMode") == 2) {
					AppPrefs.getInstance().putIndexedString("SelectDevices", AppPrefs.getInstance()
							.getInt("SelectUserID"), "");
				}

				App.getInstance().clearSession();
				App.resetData();

				if (!AppPrefs.getInstance().isXgEnabled()) {
					Intent serviceIntent = new Intent(activity, MService.class);
					stopService(serviceIntent);
				}

				Intent intent = new Intent(activity, Loading.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
			return;
		}

		try {
			JSONObject jsonObject = new JSONObject(response);
			// Each location reply is saved and drawn. Only the focused device is also centered,
			// put into deviceMap and given an open info window. Any other Code shows the server's
			// Message as a toast.
			if (type == locationRequestType) {
				if (jsonObject.getInt("Code") == 1) {
					DeviceInfo deviceInfo = new DeviceInfo();

					deviceInfo.setId(jsonObject.getInt("DeviceID"));
					deviceInfo.setName(jsonObject.getString("DeviceName"));
					deviceInfo.setDeviceUtcDate(jsonObject.getString("DeviceUtcDate"));
					deviceInfo.setLat(jsonObject.getDouble("Latitude"));
					deviceInfo.setLng(jsonObject.getDouble("Longitude"));
					deviceInfo.setOLat(jsonObject.getDouble("OLat"));
					deviceInfo.setOLng(jsonObject.getDouble("OLng"));
					deviceInfo.setCourse(jsonObject.getString("Course"));
					deviceInfo.setSpeed(jsonObject.getString("Speed"));
					deviceInfo.setCarNowStatus(jsonObject.getString("CarNowStatus"));
					deviceInfo.setStatus(jsonObject.getString("Status"));
					deviceInfo.setCarStopTime(jsonObject.getString("CarStopTime"));

					locationDao.save(deviceInfo);

					mapView.addViewMarker(deviceInfo.getLat(), deviceInfo.getLng(),
							buildMarkerView(deviceInfo), String.valueOf(deviceInfo.getId()),
							false);
					mapView.addIconMarker(deviceInfo.getLat(), deviceInfo.getLng(),
							markerIconRes(deviceInfo.getCarNowStatus(), deviceInfo.getCourse()), String.valueOf(deviceInfo
									.getId()), false);

					if (jsonObject.getInt("DeviceID") == AppPrefs.getInstance().getInt
							("SelectDeviceID")) {

						mapView.moveTo(deviceInfo.getLat(), deviceInfo.getLng(),
								mapView.getZoom()
										< 12.0F);
						deviceMap.put(jsonObject.getInt("DeviceID"), deviceInfo);
						mapView.showInfoWindow(AppPrefs.getInstance().getInt("SelectDeviceID"));
						followSelected = true;
					}
					// The distance is updated from the cached focused entry, and the address
					// lookup for this device starts.
					updateDistance();
					requestAddress(deviceInfo);
				} else {
					ToastUtil.makeText(jsonObject.getString("Message")).show();
				}
			} else if (type == deviceListRequestType) {
				int code = jsonObject.getInt("Code");
				if (code == 1) {
					// The first entry of UserList is taken as the group that was requested. It
					// becomes the replacement row tempItem, and its id selects which stored
					// devices to delete.
					int onlineUserId = 0;

					// 保存返回的分组和设备，并记录第一个分组
					ListItem tempItem = null;
					if (jsonObject.getInt("UserCode") == 1) {
						JSONArray userList = jsonObject.getJSONArray("UserList");
						for (int i = 0; i < userList.length(); i++) {
							JSONObject userObject = userList.getJSONObject(i);
							User userInfo = new User();
							userInfo.setId(userObject.getInt("UserID"));
							userInfo.setName(userObject.getString("UserName"));
							userInfo.setHeadImg(userObject.getString("HeadImg"));
							userInfo.setParentId(userObject.getString("ParentID"));
							userInfo.setIsSelected(userObject.getString("IsSelected"));
							// The level comes from the stored parent user, which must already
							// exist. Other users get the parent level plus one and are saved. The
							// current user's own record is updated in place and keeps the parent's
							// level.
							int level = userDao.getUser(Integer.valueOf(userObject.getString
									("ParentID"))).getLevel();

							if (userObject.getInt("UserID") != AppPrefs.getInstance().getInt
									("SelectUserID")) {
								++level;
								userInfo.setLevel(level);
								userDao.save(userInfo);
							} else {
								userInfo.setLevel(level);
								userDao.update(AppPrefs.getInstance().getInt("SelectUserID"), userInfo);
							}

							if (i == 0) {
								onlineUserId = userInfo.getId();
								tempItem = new ListItem();
								tempItem.type = 0;
								tempItem.user = userInfo;
								tempItem.level = userInfo.getLevel();
								tempItem.parentId = Integer.valueOf(userInfo.getParentId());
								tempItem.selected = userInfo.getIsSelected().equals("1");
							}
						}
					}

					if (jsonObject.getInt("DeviceCode") == 1) {
						JSONArray deviceList = jsonObject.getJSONArray("DeviceList");

						// 清除该分组下原有设备
						if (onlineUserId != 0) {
							// The group's old devices are deleted before the new ones are saved,
							// so devices missing from the reply vanish from the tree. This happens
							// only when UserList supplied a group.
							deviceDao.deleteByParent(onlineUserId);
						}

						for (int i = 0; i < deviceList.length(); i++) {
							JSONObject deviceObject = deviceList.getJSONObject(i);
							Device device = new Device();

							device.setId(deviceObject.getInt("DeviceId"));
							device.setCellPhone(deviceObject.getString("CellPhone"));
							device.setName(deviceObject.getString("DeviceName"));
							device.setSerialNumber(deviceObject.getString("SerialNumber"));
							device.setCarNowStatus(deviceObject.getString("CarNowStatus"));

							if (deviceObject.has("Status")) {
								device.setStatus(deviceObject.getString("Status"));
							}

							if (deviceObject.has("ShowDW")) {
								device.setShowDW(deviceObject.getInt("ShowDW"));
							}
							if (deviceObject.has("Model")) {
								device.setModel(deviceObject.getInt("Model"));
							}

							if (deviceObject.has("ModelName")) {
								device.setModelName(deviceObject.getString("ModelName"));
							}
							if (deviceObject.has("Status")) {
								device.setStatus(deviceObject.getString("Status"));
							}

							device.setParentId(deviceObject.getString("ParentId"));
							device.setIsSelected(deviceObject.getString("IsSelected"));
							// A device sits one level below its stored parent user. The adapter
							// indents it by this level.
							device.setLevel(userDao.getUser(Integer.valueOf(deviceObject.getString
									("ParentId"))).getLevel() + 1);

							deviceDao.save(device);
						}
					}

					// 移除的选中设备
					String removeIds = jsonObject.getString("RemoveDevices");

					// Drops the ids in RemoveDevices from the stored selection and the device
					// table. For example, removing 15 from "3,15,7" gives "3,7", and removing 15
					// from "15,7" gives "7", and both from "15,7" give "". Only whole ids match:
					// removing 1 leaves 15.
					if (!TextUtils.isEmpty(removeIds)) {
						String selectedIds = AppPrefs.getInstance().getIndexedString
								("SelectDevices", AppPrefs.getInstance().getInt("SelectUserID"));
						if (selectedIds.contains(",")) {
							if (removeIds.contains(",")) {
								String[] rIds = removeIds.split(",");
								for (String rId : rIds) {
									if (selectedIds.contains("," + rId + ",") || selectedIds.endsWith("," + rId)) {
										selectedIds = selectedIds.replaceAll("," + rId + "(?=,|$)", "");
									} else {
										selectedIds = selectedIds.replaceAll("^" + rId + "(,|$)", "");
									}
									deviceDao.delete(Integer.valueOf(rId));
								}
							} else {
								if (selectedIds.contains("," + removeIds + ",") || selectedIds.endsWith("," + removeIds)) {
									selectedIds = selectedIds.replaceAll("," + removeIds + "(?=,|$)", "");
								} else {
									selectedIds = selectedIds.replaceAll("^" + removeIds + "(,|$)", "");
								}

								deviceDao.delete(Integer.valueOf(removeIds));
							}
						} else {
							// When only one id is selected, it is removed only on an exact match
							// with RemoveDevices. A list like "15,7" never matches, so nothing
							// changes.
							if (selectedIds.equals(removeIds)) {
								selectedIds = "";
								deviceDao.delete(Integer.valueOf(removeIds));
							}
						}
						AppPrefs.getInstance().putIndexedString("SelectDevices", AppPrefs.getInstance()
								.getInt("SelectUserID"), selectedIds);
					}

					// 用新的分组条目替换列表中的旧条目，并插入其子分组和设备

					if (tempItem != null) {
						// The matching group row is replaced by the fresh tempItem marked as
						// loaded, and its children are inserted after it. No existing children are
						// removed here. Every caller in this file sends the request only for a
						// collapsed or last group, or for a list reset to the root row.
						for (int n = 0; n < App.getListItems().size(); n++) {
							if (App.getListItems().get(n).type == 0 &&
									App.getListItems().get(n).user.getId() == tempItem.user.getId()) {
								tempItem.user.setLoaded(true);
								App.getListItems().remove(n);
								App.getListItems().add(n, tempItem);
								List<ListItem> userList = userDao.getChildItems(App.getListItems().get(n).user.getId());
								userList.addAll(deviceDao.getChildItems(App.getListItems().get(n).user.getId()));
								App.getListItems().addAll(n + 1, userList);
								break;
							}
						}
					}
					listAdapter.notifyDataSetChanged();

				} else if (code == 2) {
					ToastUtil.makeText(R.string.no_data).show();
				} else {
					ToastUtil.makeText(R.string.get_data_fail).show();
				}
			} else if (type == locationListRequestType) {
				// A reply that arrives after the selection was cleared is ignored, so cleared
				// devices are not drawn again.
				if (jsonObject.getInt("Code") == 1) {

					if (TextUtils.isEmpty(AppPrefs.getInstance().getIndexedString
							("SelectDevices", AppPrefs.getInstance().getInt("SelectUserID")))) {
						return;
					}

					JSONArray deviceList = jsonObject.getJSONArray("LocationList");
					for (int i = 0; i < deviceList.length(); i++) {
						JSONObject deviceObject = deviceList.getJSONObject(i);
						DeviceInfo deviceInfo = new DeviceInfo();

						deviceInfo.setId(deviceObject.getInt("DeviceID"));
						deviceInfo.setName(deviceObject.getString("DeviceName"));
						deviceInfo.setDeviceUtcDate(deviceObject.getString("DeviceUtcDate"));
						deviceInfo.setLat(deviceObject.getDouble("Latitude"));
						deviceInfo.setLng(deviceObject.getDouble("Longitude"));
						deviceInfo.setOLat(deviceObject.getDouble("OLat"));
						deviceInfo.setOLng(deviceObject.getDouble("OLng"));
						deviceInfo.setCourse(deviceObject.getString("Course"));
						deviceInfo.setSpeed(deviceObject.getString("Speed"));
						deviceInfo.setCarNowStatus(deviceObject.getString("CarNowStatus"));
						deviceInfo.setStatus(deviceObject.getString("Status"));
						deviceInfo.setCarStopTime(deviceObject.getString("CarStopTime"));

						locationDao.save(deviceInfo);

						// When a device's coordinates are exactly the same as its cached entry and
						// that entry has an address, the address is carried over. Every other case
						// requests a new address.
						if (deviceMap.get(deviceObject.getInt("DeviceID")) != null) {
							if ((deviceMap.get(deviceObject.getInt("DeviceID")).getLat() ==
									deviceObject.getDouble("Latitude"))
									&& (deviceMap.get(deviceObject.getInt("DeviceID")).getLng() ==
									deviceObject.getDouble("Longitude"))) {
								// 位置未变时沿用已有地址
								if (!TextUtils.isEmpty(deviceMap.get(deviceObject.getInt
										("DeviceID")).getAddress())) {
									deviceInfo.setAddress(deviceMap.get(deviceObject
											.getInt("DeviceID")).getAddress());
								} else {
									requestAddress(deviceInfo);
								}
							} else {
								requestAddress(deviceInfo);
							}
						} else {
							requestAddress(deviceInfo);
						}

						// The new object replaces the cached entry after requestAddress, so a
						// later map-geocoder callback writes the address onto this newest entry.
						deviceMap.put(deviceObject.getInt("DeviceID"), deviceInfo);
					}
					// Markers are redrawn from the updated map. The view centers on the focused
					// device on the first load or while the device lock is on, and the first-load
					// flag is then cleared.
					refreshMarkers(initialLoad || lockDeviceMode);
					if (initialLoad) {
						initialLoad = false;
					}
				}
			} else if (type == addressRequestType) {
				// A device dropped from the map while its lookup ran takes no address.
				if (jsonObject.getInt("Code") == 1 && deviceMap.get(jsonObject.getInt("DeviceID")) != null) {
					deviceMap.get(jsonObject.getInt("DeviceID")).setAddress(jsonObject.getString("Address"));
					// The address is stored for any cached device, but only the focused one has
					// its info window rebuilt.
					if (jsonObject.getInt("DeviceID") ==
							AppPrefs.getInstance().getInt("SelectDeviceID")) {
						showDeviceInfo(deviceMap.get(jsonObject.getInt("DeviceID")));
						if (followSelected) {
							mapView.showInfoWindow(AppPrefs.getInstance().getInt("SelectDeviceID"));
						}
					}
				}
			} else if (type == commandRequestType) {
				// Code 1 and code 13 each show their own success-type toast, and any other code
				// shows the send-error toast.
				int code = jsonObject.getInt("Code");
				if (code == 1) {
					ToastUtil.makeText(R.string.commandsendsuccess).show();
				} else if (code == 13) {
					ToastUtil.makeText(R.string.commandsend_save).show();
				} else {
					ToastUtil.makeText(R.string.commandSendError).show();
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 根据行驶方向选取相应的覆盖物图标
	 *
	 * @param status 行驶状态
	 * @param dir    行驶方向
	 */
	private int markerIconRes(String status, String dir) {

		// Move picks the sport icons and Stop the static icons. Every other status, including
		// Offline, LoggedOff and Arrears, picks the offline set. A course outside the eight names
		// falls back to the plain point icon. For example, ("Stop", "southwest") gives
		// m_static_sw.
		int res;

		// 判断设备运行方向
		if (status.equals("Move")) {

			if (dir.equals("due north")) {
				res = R.drawable.m_sport_n;
			} else if (dir.equals("northeast")) {
				res = R.drawable.m_sport_ne;
			} else if (dir.equals("due east")) {
				res = R.drawable.m_sport_e;
			} else if (dir.equals("southeast")) {
				res = R.drawable.m_sport_se;
			} else if (dir.equals("due south")) {
				res = R.drawable.m_sport_s;
			} else if (dir.equals("southwest")) {
				res = R.drawable.m_sport_sw;
			} else if (dir.equals("due west")) {
				res = R.drawable.m_sport_w;
			} else if (dir.equals("northwest")) {
				res = R.drawable.m_sport_nw;
			} else {
				res = R.drawable.point;
			}
		} else if (status.equals("Stop")) {

			if (dir.equals("due north")) {
				res = R.drawable.m_static_n;
			} else if (dir.equals("northeast")) {
				res = R.drawable.m_static_ne;
			} else if (dir.equals("due east")) {
				res = R.drawable.m_static_e;
			} else if (dir.equals("southeast")) {
				res = R.drawable.m_static_se;
			} else if (dir.equals("due south")) {
				res = R.drawable.m_static_s;
			} else if (dir.equals("southwest")) {
				res = R.drawable.m_static_sw;
			} else if (dir.equals("due west")) {
				res = R.drawable.m_static_w;
			} else if (dir.equals("northwest")) {
				res = R.drawable.m_static_nw;
			} else {
				res = R.drawable.point;
			}
		} else {

			if (dir.equals("due north")) {
				res = R.drawable.m_offline_n;
			} else if (dir.equals("northeast")) {
				res = R.drawable.m_offline_ne;
			} else if (dir.equals("due east")) {
				res = R.drawable.m_offline_e;
			} else if (dir.equals("southeast")) {
				res = R.drawable.m_offline_se;
			} else if (dir.equals("due south")) {
				res = R.drawable.m_offline_s;
			} else if (dir.equals("southwest")) {
				res = R.drawable.m_offline_sw;
			} else if (dir.equals("due west")) {
				res = R.drawable.m_offline_w;
			} else if (dir.equals("northwest")) {
				res = R.drawable.m_offline_nw;
			} else {
				res = R.drawable.point;
			}
		}

		return res;
	}

	/**
	 * Created in initMap. Every map call in this activity goes through this fragment.
	 */
	YWMap mapView;

	private void initMap() {
		// The map is added as a fragment into content_frame. A fragment commit runs later, so map
		// readiness is signalled through onMapLoaded.
		mapView = new YWMap();
		Bundle bundle = new Bundle();
		bundle.putString("key", "");
		mapView.setArguments(bundle);
		getSupportFragmentManager().beginTransaction().add(R.id.content_frame, mapView).commit();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// resumed must be set before onFinish, which calls requestLocationList. It also restarts
		// the countdown that onPause cancelled.
		resumed = true;

		// 重新加载
		refreshTimer.onFinish();

		// 刷新标题
		refreshTitleBar();
		refreshUnreadBadge();

		// 刷新回传按钮状态
		updateRequestButton(false);

		// Refocuses only after the screen was stopped, not after a plain pause. As a side effect
		// this advances the device rotation.
		if (pendingRefresh) {
			refocusSelectedDevice();
			pendingRefresh = false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The receiver registered in onCreate is released here.
		resumed = false;
		unregisterUnreadReceiver();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clearing resumed and cancelling the timer stops polling while another screen is on top.
		resumed = false;

		refreshTimer.cancel();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Marks that the next onResume should move the map back to a selected device.
		pendingRefresh = true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both search entry points use request code 0. On RESULT_OK the tree is reset to the
		// current user's root row and reloaded, and the map is emptied if no devices remain
		// selected. ChangeID 1 also restores first-load centering and fetches locations.
		if (requestCode == 0 && resultCode == Activity.RESULT_OK) {

			App.getListItems().clear();
			App.getListItems().add(userDao.getItem(AppPrefs.getInstance().getInt("SelectUserID")));
			requestDeviceList(AppPrefs.getInstance().getInt("SelectUserID"),
					AppPrefs.getInstance().getIndexedString("SelectDevices", AppPrefs.getInstance()
							.getInt("SelectUserID")));

			if (TextUtils.isEmpty(AppPrefs.getInstance().getIndexedString("SelectDevices",
					AppPrefs.getInstance().getInt("SelectUserID")))) {

				deviceMap.clear();
				mapView.clear();
			}

			if (data.getIntExtra("ChangeID", 0) == 1) {
				initialLoad = true;

				requestLocationList();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent e) {
		// With a drawer open, back closes it. Otherwise the first press shows a toast and a second
		// press within 2000 ms ends the process. For example, presses 1.5 s apart exit, while
		// presses 2.5 s apart show the toast again.
		if (keyCode == KeyEvent.KEYCODE_BACK && e.getAction() == KeyEvent.ACTION_DOWN) {
			if (backAllowed) {
				if (System.currentTimeMillis() - lastBackTime > 2000) {
					ToastUtil.makeText(R.string.press_exit).show();
					lastBackTime = System.currentTimeMillis();
				} else {
					finish();
					overridePendingTransition(R.anim.slide_up_in, R.anim.slide_down_out);
					System.exit(0);
					super.onBackPressed();
				}
			} else {
				drawerLayout.closeDrawer(drawerCurrent);
			}
			return true;
		}
		return super.onKeyDown(keyCode, e);
	}

	/**
	 * Starts at 0, so the first back press always falls in the toast branch.
	 */
	private long lastBackTime;

	/**
	 * Caches one list row's child views in the row's tag, so recycled rows skip findViewById.
	 */
	class ViewHolder {

		ImageView moreImage;
		ImageView selectImage;
		ImageView typeImage;
		TextView nameText;
		TextView deviceNameText;
		TextView stateText;
		TextView runStateText;
		ImageButton refreshButton;
		LinearLayout deviceStateLayout;
	}

	/**
	 * Reads the shared App.getListItems() list for every call. getItem returns the position
	 * itself, not the ListItem.
	 */
	private class DeviceListAdapter extends BaseAdapter {
		private Context context;

		public DeviceListAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return App.getListItems().size();
		}

		@Override
		public Object getItem(int i) {
			return i;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {

			ViewHolder holder;

			if (view == null) {

				holder = new ViewHolder();
				view = LayoutInflater.from(context).inflate
						(R.layout.device_list_item, viewGroup, false);

				holder.nameText = (TextView) view.findViewById(R.id.tv_name);
				holder.selectImage = (ImageView) view.findViewById(R.id.iv_is_select);
				holder.typeImage = (ImageView) view.findViewById(R.id.iv_type);
				holder.moreImage = (ImageView) view.findViewById(R.id.iv_more);

				holder.refreshButton = (ImageButton) view.findViewById(R.id.btn_refresh);
				holder.deviceStateLayout = (LinearLayout) view.findViewById(R.id.ll_device_state);
				holder.deviceNameText = (TextView) view.findViewById(R.id.tv_device_name);
				holder.runStateText = (TextView) view.findViewById(R.id.tv_run_state);
				holder.stateText = (TextView) view.findViewById(R.id.tv_state);

				view.setTag(holder);

			} else {
				holder = (ViewHolder) view.getTag();
			}

			holder.refreshButton.setImageResource(R.drawable.ic_nav_refresh);

			if (App.getListItems().get(i).type == 0) {

				holder.nameText.setText(App.getListItems().get(i).user.getName());
				holder.nameText.setTextColor(getResources().getColor(R.color.black));
				holder.typeImage.setImageResource(R.drawable.ic__list_user);
				// Group arrows are indented 12 pixels per level, and device rows use 50 per level
				// further below.
				holder.moreImage.setPadding(App.getListItems().get(i).level * 12, holder.moreImage
								.getPaddingTop(), holder.moreImage.getPaddingEnd(),
						holder.moreImage.getPaddingBottom());

				// The "close" arrow shows only when the next row is deeper, which means the group
				// is expanded. The last row and groups without deeper next rows show "open".
				if (i == App.getListItems().size() - 1) {
					holder.moreImage.setImageResource(R.drawable.btn_list_open);
				} else {
					if (App.getListItems().get(i).level < App.getListItems().get(i + 1).level) {
						holder.moreImage.setImageResource(R.drawable.btn_list_close);
					} else {
						holder.moreImage.setImageResource(R.drawable.btn_list_open);
					}
				}

				if (!App.getListItems().get(i).selected) {
					holder.selectImage.setImageResource(R.drawable.cb_square_null);
				} else {
					holder.selectImage.setImageResource(R.drawable.cb_square_pressed);
				}

				// The group's refresh button always refetches from the server. An expanded group
				// is collapsed first, because the reply inserts children after the row without
				// removing old ones.
				holder.refreshButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (App.getListItems().get(i).type == 0) {
							if (i == App.getListItems().size() - 1) {
								// 获取新的分组和设备列表
								requestDeviceList(App.getListItems().get(i).user.getId(), AppPrefs.getInstance().
										getIndexedString("SelectDevices", AppPrefs.getInstance()
												.getInt("SelectUserID")));

							} else {
								if (App.getListItems().get(i).level < App.getListItems().get(i + 1).level) { // 折叠

									collapseGroup(i);

									// 获取新的用户和设备列表
									requestDeviceList(App.getListItems().get(i).user.getId(), AppPrefs.getInstance()
											.getIndexedString("SelectDevices",
													AppPrefs.getInstance()
															.getInt("SelectUserID")));
								} else { // 展开
									// 获取新的用户和设备列表
									requestDeviceList(App.getListItems().get(i).user.getId(), AppPrefs.getInstance()
											.getIndexedString("SelectDevices",
													AppPrefs.getInstance()
															.getInt("SelectUserID")));
								}
							}
						}
					}
				});

				holder.nameText.setVisibility(View.VISIBLE);
				holder.refreshButton.setVisibility(View.VISIBLE);
				holder.deviceStateLayout.setVisibility(View.GONE);

			} else { // 当前条目为设备

				// Device rows hide the group name and show the state layout. Move and Stop get
				// their own icon and color, and every other status is grey. Only LoggedOff reads
				// "not used"; the rest read Offline.
				holder.nameText.setVisibility(View.GONE);
				holder.deviceStateLayout.setVisibility(View.VISIBLE);

				holder.nameText.setText(App.getListItems().get(i).device.getName());
				holder.deviceNameText.setText(App.getListItems().get(i).device.getName());
				holder.stateText.setText(App.getListItems().get(i).device.getStatus());

				if (App.getListItems().get(i).device.getCarNowStatus().equals("Move")) {
					holder.typeImage.setImageResource(R.drawable.ic_blue_gps);
					holder.nameText.setTextColor(getResources().getColor(R.color.sport));
					holder.deviceNameText.setTextColor(getResources().getColor(R.color.sport));
					holder.stateText.setTextColor(getResources().getColor(R.color.sport));
					holder.runStateText.setText(getResources().getString(R.string.Move));
					holder.runStateText.setTextColor(getResources().getColor(R.color.sport));
				} else if (App.getListItems().get(i).device.getCarNowStatus().equals("Stop")) {
					holder.typeImage.setImageResource(R.drawable.ic_green_gps);
					holder.nameText.setTextColor(getResources().getColor(R.color.stop));
					holder.deviceNameText.setTextColor(getResources().getColor(R.color.stop));
					holder.stateText.setTextColor(getResources().getColor(R.color.stop));
					holder.runStateText.setText(getResources().getString(R.string.Stop));
					holder.runStateText.setTextColor(getResources().getColor(R.color.stop));
				} else {
					holder.typeImage.setImageResource(R.drawable.ic_gray_gps);
					holder.nameText.setTextColor(getResources().getColor(R.color.offline));
					holder.deviceNameText.setTextColor(getResources().getColor(R.color.offline));
					holder.stateText.setTextColor(getResources().getColor(R.color.offline));

					if (App.getListItems().get(i).device.getCarNowStatus().equals("LoggedOff")) {
						holder.runStateText.setText(getResources().getString(R.string.not_used));
					} else {
						holder.runStateText.setText(getResources().getString(R.string.Offline));
					}
					holder.runStateText.setTextColor(getResources().getColor(R.color.offline));
				}

				holder.moreImage.setImageResource(R.drawable.cb_more_null);
				holder.moreImage.setPadding(App.getListItems().get(i).level * 50, holder
								.moreImage.getPaddingTop(), holder.moreImage.getPaddingEnd(),
						holder.moreImage.getPaddingBottom());

				if (App.getListItems().get(i).selected) {
					holder.selectImage.setImageResource(R.drawable.btn_select_pressed);
				} else {
					holder.selectImage.setImageResource(R.drawable.btn_select_normal);
				}

				holder.refreshButton.setVisibility(View.GONE);
			}

			return view;
		}
	}

	/**
	 * Opening any drawer disables the back-to-exit logic so back closes it. Only the left drawer
	 * changes searchMode and refreshes the list when opened.
	 */
	private class DrawerStateListener extends DrawerLayout.SimpleDrawerListener {

		@Override
		public void onDrawerSlide(View view, float v) {
		}

		@Override
		public void onDrawerOpened(View view) {
			backAllowed = false;
			if (view == leftDrawer) {
				searchMode = true;
				listAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onDrawerClosed(View view) {
			backAllowed = true;
			if (view == leftDrawer) {
				searchMode = false;
			}
		}
	}

	private void setupHook() {
	}
}
