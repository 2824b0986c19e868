/*
 * Serves the app's form-encoded POST calls from a JSON resource through the JDK HttpServer, bound
 * to a free port on the loopback address. start must run before reload or getBaseUrl, because
 * reload builds voice paths from the bound port. handle decodes the body into a parameter map and
 * calls answer while holding this object's lock, which reload also takes, so a call and a reload
 * never interleave on data. answer finds the caller through login, narrows devices to the
 * account's group tree or the logged-in device, and picks the reply by path name. A null reply or
 * any exception becomes a bodiless 404.
 */
package com.yw.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the tracking server. The real server commands other machines (the trackers), so it
 * is not rebuilt here: this is a plain JDK HttpServer on 127.0.0.1 that answers the app's methods
 * (POST /MethodName, form-encoded) from stubs/tracking-data.json and from each request. Used by the
 * tests and by the start command; the app reaches it through the ServerPath preference.
 */
public class TrackingServer {
	private static final String[] FLAGS = {"IsSOS", "IsVibrate", "IsOffLine", "IsLowbat", "IsPowerOff",
			"IsEnter", "IsExit", "IsExpired", "IsOpen", "IsSound", "IsShake"};
	/** The methods that check the caller's login; any other path answers 404. */
	private static final List<String> METHODS = Arrays.asList("DelManyVoice", "GetDeviceInfo", "GetUserInfo",
			"GetDeviceList2", "GetDeviceSetFormat", "GetCommandSet", "SendCommand", "GetLocation", "GetLocationList",
			"GetAddress", "GetReport", "GetStopReport", "GetAccReport", "GetMessageList");
	private static final String[] PRIVATE = {"Password", "Location", "Mileage", "Stops", "Acc", "Commands", "Voices"};

	/**
	 * The loaded data file; report dates are computed from today and voice records generated at
	 * load. SendCommand stores into a device's "Commands", DelManyVoice removes from "voices", and
	 * a test may change anything here (e.g. add to "messages").
	 */
	public JSONObject data;
	private HttpServer http;

	/** Starts answering on a free port of 127.0.0.1. */
	public void start() {
		try {
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		http.createContext("/", this::handle);
		http.start();
		reload();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	/** Reads the data file again, with report rows dated from today. */
	public synchronized void reload() {
		try (InputStream in = TrackingServer.class.getResourceAsStream("/tracking-data.json")) {
			data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			LocalDate today = LocalDate.now();
			JSONArray voices = new JSONArray();
			for (JSONObject dev : list(data.getJSONArray("devices"))) {
				for (JSONObject row : list(dev.optJSONArray("Mileage"))) {
					row.put("name", dev.getString("DeviceName"));
					row.put("createDate", today.plusDays(row.getInt("day")).toString());
				}
				for (String key : new String[]{"Stops", "Acc"}) {
					for (JSONObject row : list(dev.optJSONArray(key))) {
						String date = today.plusDays(row.getInt("day")) + " ";
						row.put("startTime", date + row.getString("start"));
						row.put("endTime", date + row.getString("end"));
						row.put("timediffMinute", String.valueOf(Duration.between(LocalTime.parse(row.getString("start")),
								LocalTime.parse(row.getString("end"))).toMinutes()));
					}
				}
				// Newest first, today from 00:00:01 on, one a second
				for (int i = dev.optInt("Voices"); i > 0; i--) {
					voices.put(new JSONObject().put("DeviceID", dev.getInt("DeviceId"))
							.put("VoiceId", String.valueOf(dev.getInt("DeviceId") * 1000 + i))
							.put("HaveRead", i % 2).put("Path", getBaseUrl() + "voice/" + (dev.getInt("DeviceId") * 1000 + i) + ".amr")
							.put("CreateTime", today + String.format(" 00:%02d:%02d", i / 60, i % 60))
							.put("Length", "5").put("Source", String.valueOf(i % 2)));
				}
			}
			data.put("voices", voices);
		} catch (IOException | JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> p = new HashMap<>();
		String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		String body;
		synchronized (this) {
			try {
				body = answer(exchange.getRequestURI().getPath().substring(1), p);
			} catch (JSONException | RuntimeException e) {
				body = null;
			}
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The reply body for one call, or null for an unknown method. */
	private String answer(String method, Map<String, String> p) throws JSONException {
		if (method.equals("GetVoiceListBySearchTime")) {
			return voiceList(p);
		}
		JSONObject who = login(p);
		if (!METHODS.contains(method)) {
			return null;
		} else if (who == null) {
			return method.equals("DelManyVoice") ? "0" : refused();
		}
		List<JSONObject> scope = new ArrayList<>();
		for (JSONObject dev : list(data.getJSONArray("devices"))) {
			if (who.has("UserID") ? groupsOf(who).contains(dev.getString("ParentId")) : dev == who) {
				scope.add(dev);
			}
		}
		JSONObject dev = find(scope, p.get("deviceId") != null ? p.get("deviceId") : p.get("DeviceID"));
		JSONObject out = new JSONObject().put("Code", 1);
		switch (method) {
			case "DelManyVoice":
				if (dev == null) {
					return "0";
				}
				List<String> ids = Arrays.asList(p.get("VoiceIDs").split(","));
				JSONArray voices = data.getJSONArray("voices");
				for (int i = voices.length() - 1; i >= 0; i--) {
					JSONObject v = voices.getJSONObject(i);
					if (v.getInt("DeviceID") == dev.getInt("DeviceId") && ids.contains(v.getString("VoiceId"))) {
						voices.remove(i);
					}
				}
				return "1";
			case "GetDeviceInfo":
				// "0" asks for the logged-in device (IMEI or plate login)
				if ("0".equals(p.get("deviceId")) && !who.has("UserID")) {
					dev = who;
				}
				return dev == null ? refused() : fields(dev, out);
			case "GetUserInfo":
				return who.has("UserID") ? fields(who, out) : refused();
			case "GetDeviceList2":
				return deviceList(who, scope, p);
			case "GetDeviceSetFormat":
				Set<String> models = new HashSet<>();
				JSONArray formats = new JSONArray();
				for (JSONObject d : scope) {
					if (models.add(d.getString("ModelName"))) {
						formats.put(new JSONObject().put("model", d.getString("ModelName")).put("set", data.getJSONArray("formatSet")));
					}
				}
				return out.put("list", formats).toString();
			case "GetCommandSet":
				if (dev == null) {
					return refused();
				}
				JSONArray values = new JSONArray();
				JSONObject commands = dev.getJSONObject("Commands");
				for (String key : keys(commands)) {
					values.put(new JSONObject().put("Command", key).put("Value", commands.getString(key)));
				}
				return out.put("List", values).toString();
			case "SendCommand":
				if (dev == null) {
					return refused();
				}
				dev.getJSONObject("Commands").put(p.get("commandType"), p.get("commandParam"));
				return out.toString();
			case "GetLocation":
				return dev == null ? refused() : location(dev, out).toString();
			case "GetLocationList":
				JSONArray locations = new JSONArray();
				for (String id : p.get("deviceIds").split(",")) {
					JSONObject d = find(scope, id);
					if (d != null) {
						locations.put(location(d, new JSONObject()));
					}
				}
				return out.put("LocationList", locations).toString();
			case "GetAddress":
				String address = p.get("lat") + ", " + p.get("lng");
				for (JSONObject d : scope) {
					JSONObject at = d.getJSONObject("Location");
					if (at.getDouble("Latitude") == Double.parseDouble(p.get("lat"))
							&& at.getDouble("Longitude") == Double.parseDouble(p.get("lng"))) {
						address = at.getString("Address");
					}
				}
				return out.put("DeviceID", Integer.parseInt(p.get("deviceId"))).put("Address", address).toString();
			case "GetReport":
				return report(dev, "Mileage", p);
			case "GetStopReport":
				return report(dev, "Stops", p);
			case "GetAccReport":
				return report(dev, "Acc", p);
			default: // GetMessageList
				JSONArray messages = new JSONArray();
				for (JSONObject m : list(data.getJSONArray("messages"))) {
					if (m.getInt("MsgId") > Integer.parseInt(p.get("lastId"))) {
						messages.put(m);
					}
				}
				return out.put("List", messages).toString();
		}
	}

	/**
	 * The account (loginType 2, by LoginName), or the device (1 by SerialNumber, 3 by CarNum) whose
	 * password matches; null when refused.
	 */
	private JSONObject login(Map<String, String> p) throws JSONException {
		String type = String.valueOf(p.get("loginType"));
		String key = type.equals("2") ? "LoginName" : type.equals("1") ? "SerialNumber" : type.equals("3") ? "CarNum" : null;
		for (JSONObject o : list(data.getJSONArray(type.equals("2") ? "users" : "devices"))) {
			if (key != null && o.optString(key).equals(p.get("loginName")) && o.optString("Password").equals(p.get("password"))) {
				return o;
			}
		}
		return null;
	}

	private String refused() throws JSONException {
		return new JSONObject().put("Code", 0).put("Message", "Refused").toString();
	}

	/** The ids (as strings) of a group and every group below it. */
	private Set<String> groupsOf(JSONObject group) throws JSONException {
		Set<String> ids = new HashSet<>();
		ids.add(String.valueOf(group.getInt("UserID")));
		for (int size = 0; size != ids.size(); ) {
			size = ids.size();
			for (JSONObject u : list(data.getJSONArray("users"))) {
				if (ids.contains(u.getString("ParentID"))) {
					ids.add(String.valueOf(u.getInt("UserID")));
				}
			}
		}
		return ids;
	}

	/** A copy of an account's or device's public fields into out; notification flags default to "1". */
	private String fields(JSONObject from, JSONObject out) throws JSONException {
		for (String key : keys(from)) {
			if (!Arrays.asList(PRIVATE).contains(key)) {
				out.put(key, from.get(key));
			}
		}
		for (String flag : FLAGS) {
			out.put(flag, from.optString(flag, "1"));
		}
		return out.toString();
	}

	/**
	 * The requested group first, then its subgroups and its own devices; IsSelected from the
	 * "devices" param (a group when all its devices are); selected ids the account no longer has
	 * come back in RemoveDevices.
	 */
	private String deviceList(JSONObject who, List<JSONObject> scope, Map<String, String> p) throws JSONException {
		String group = p.get("userId");
		if (!who.has("UserID") || !groupsOf(who).contains(group)) {
			return refused();
		}
		List<String> selected = Arrays.asList(p.get("devices").split(","));
		List<JSONObject> users = new ArrayList<>();
		for (JSONObject u : list(data.getJSONArray("users"))) {
			String id = String.valueOf(u.getInt("UserID"));
			if (id.equals(group) || u.getString("ParentID").equals(group)) {
				boolean all = false;
				for (JSONObject d : scope) {
					if (d.getString("ParentId").equals(id) && !(all = selected.contains(String.valueOf(d.getInt("DeviceId"))))) {
						break;
					}
				}
				JSONObject row = new JSONObject().put("UserID", u.getInt("UserID")).put("UserName", u.getString("UserName"))
						.put("HeadImg", u.getString("HeadImg")).put("ParentID", u.getString("ParentID"))
						.put("IsSelected", all ? "1" : "0");
				users.add(id.equals(group) ? 0 : users.size(), row);
			}
		}
		JSONArray devices = new JSONArray();
		List<String> removed = new ArrayList<>(selected);
		removed.remove("");
		for (JSONObject d : scope) {
			String id = String.valueOf(d.getInt("DeviceId"));
			removed.remove(id);
			if (d.getString("ParentId").equals(group)) {
				JSONObject row = new JSONObject().put("CarNowStatus", d.getJSONObject("Location").getString("CarNowStatus"));
				fields(d, row);
				devices.put(row.put("IsSelected", selected.contains(id) ? "1" : "0"));
			}
		}
		return new JSONObject().put("Code", 1).put("UserCode", 1).put("UserList", new JSONArray(users))
				.put("DeviceCode", devices.length() > 0 ? 1 : 2).put("DeviceList", devices)
				.put("RemoveDevices", String.join(",", removed)).toString();
	}

	/** A device's location in GetLocation's fields, put into out. */
	private JSONObject location(JSONObject dev, JSONObject out) throws JSONException {
		JSONObject at = dev.getJSONObject("Location");
		for (String key : keys(at)) {
			if (!key.equals("Address")) {
				out.put(key, at.get(key));
			}
		}
		return out.put("DeviceID", dev.getInt("DeviceId")).put("DeviceName", dev.getString("DeviceName"));
	}

	/** A device's report rows dated inside StartDates..EndDates; Code 2 when none. */
	private String report(JSONObject dev, String key, Map<String, String> p) throws JSONException {
		if (dev == null) {
			return refused();
		}
		JSONArray rows = new JSONArray();
		for (JSONObject row : list(dev.optJSONArray(key))) {
			if (inside(row.optString("createDate", row.optString("startTime")), p.get("StartDates"), p.get("EndDates"))) {
				rows.put(row);
			}
		}
		return new JSONObject().put("Code", rows.length() > 0 ? 1 : 2).put("reports", rows).toString();
	}

	/** A page of PageCount of the device's voice records inside StartTime..EndTime, newest first. */
	private String voiceList(Map<String, String> p) throws JSONException {
		if (find(list(data.getJSONArray("devices")), p.get("DeviceID")) == null) {
			return new JSONObject().put("state", 2002).toString();
		}
		int count = Integer.parseInt(p.get("PageCount"));
		int skip = (Integer.parseInt(p.get("PageNo")) - 1) * count;
		JSONArray page = new JSONArray();
		for (JSONObject v : list(data.getJSONArray("voices"))) {
			if (String.valueOf(v.getInt("DeviceID")).equals(p.get("DeviceID"))
					&& inside(v.getString("CreateTime"), p.get("StartTime"), p.get("EndTime")) && skip-- <= 0
					&& page.length() < count) {
				page.put(v);
			}
		}
		return new JSONObject().put("state", 0).put("arr", page).toString();
	}

	/** Whether a "yyyy-MM-dd[ HH:mm[:ss]]" time lies in [from, to], missing parts read as zero. */
	private static boolean inside(String time, String from, String to) {
		String zero = "0000-00-00 00:00:00";
		String t = time + zero.substring(Math.min(time.length(), 19));
		return t.compareTo(from + zero.substring(Math.min(from.length(), 19))) >= 0
				&& t.compareTo(to + zero.substring(Math.min(to.length(), 19))) <= 0;
	}

	private static JSONObject find(List<JSONObject> devices, String id) throws JSONException {
		for (JSONObject d : devices) {
			if (String.valueOf(d.getInt("DeviceId")).equals(id)) {
				return d;
			}
		}
		return null;
	}

	private static List<JSONObject> list(JSONArray array) throws JSONException {
		List<JSONObject> items = new ArrayList<>();
		for (int i = 0; array != null && i < array.length(); i++) {
			items.add(array.getJSONObject(i));
		}
		return items;
	}

	private static List<String> keys(JSONObject o) {
		List<String> keys = new ArrayList<>();
		o.keys().forEachRemaining(keys::add);
		return keys;
	}
}
