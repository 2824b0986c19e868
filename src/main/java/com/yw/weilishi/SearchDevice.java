/*
 * Searches the account's stored devices by name and turns a pick into the current selection. Each
 * edit or search tap clears the results, walks the selected group and all its subgroups in the
 * local tables, and shows the matching names. The results list and the adapter share one order, so
 * a tapped row index points straight into found. A pick updates the preferences and the device
 * row, then closes with the result.
 */
package com.yw.weilishi;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.yw.db.CommandStore;
import com.yw.db.UserDao;
import com.yw.model.Device;
import com.yw.model.ListItem;
import com.yw.util.AppPrefs;

import java.util.ArrayList;
import java.util.List;

/**
 * Device search, opened by MainUser for a result. It lists the stored devices of the account
 * whose name holds the typed text; picking one adds it to the selection, makes it the selected
 * device and returns RESULT_OK with "ChangeID" 1, so MainUser reloads the tree and centres on it.
 */
public class SearchDevice extends BaseActivity implements View.OnClickListener {

	private EditText searchInput;
	private ListView resultList;
	/**
	 * Rebuilt on each search; row i of the list is found.get(i).
	 */
	private final List<Device> found = new ArrayList<>();
	private final CommandStore deviceDao = new CommandStore();
	private final UserDao userDao = new UserDao();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_address);

		findViewById(R.id.rl_bg).setOnClickListener(this);
		findViewById(R.id.btn_search).setOnClickListener(this);
		searchInput = (EditText) findViewById(R.id.et_search);
		resultList = (ListView) findViewById(R.id.lv);

		searchInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every edit reruns the full search, so the list follows the text as it is typed.
				showMatches();
			}
		});

		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				pick(found.get(index));
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_search:
			showMatches();
			break;
		// A tap on the background closes the screen without setting a result.
		case R.id.rl_bg:
			finish();
			break;
		}
	}

	private void showMatches() {
		found.clear();
		// The text is trimmed. An empty box matches every device, since every name contains "".
		collect(AppPrefs.getInstance().getInt("SelectUserID"), searchInput.getText().toString().trim());
		List<String> names = new ArrayList<>();
		for (Device device : found) {
			names.add(device.getName());
		}
		resultList.setAdapter(new ArrayAdapter<String>(this, R.layout.search_address_item, R.id.tv, names));
		resultList.setVisibility(View.VISIBLE);
	}

	/**
	 * Adds the matching devices of the group, then those of its subgroups.
	 */
	private void collect(int userId, String text) {
		// contains is case-sensitive, so "abc" does not match "ABC".
		for (ListItem item : deviceDao.getChildItems(userId)) {
			if (item.device.getName().contains(text)) {
				found.add(item.device);
			}
		}
		// The walk is depth-first: each group's own devices come before those of its subgroups.
		for (ListItem item : userDao.getChildItems(userId)) {
			collect(item.user.getId(), text);
		}
	}

	private void pick(Device device) {
		int userId = AppPrefs.getInstance().getInt("SelectUserID");
		String ids = AppPrefs.getInstance().getIndexedString("SelectDevices", userId);
		String id = String.valueOf(device.getId());
		if (TextUtils.isEmpty(ids)) {
			ids = id;
		} else if (!("," + ids + ",").contains("," + id + ",")) {
			ids += "," + id;
		}
		AppPrefs.getInstance().putIndexedString("SelectDevices", userId, ids);
		AppPrefs.getInstance().putInt("SelectDeviceID", device.getId());

		ContentValues values = new ContentValues();
		values.put("IsSelected", "1");
		// The device is also marked selected in its local table row, not only in the preferences.
		deviceDao.update(device.getId(), values);

		Intent data = new Intent();
		data.putExtra("ChangeID", 1);
		setResult(RESULT_OK, data);
		finish();
	}
}
