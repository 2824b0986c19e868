/*
 * Lets the user type a place name, lists suggestions from GeoSearcher while typing, and returns
 * the coordinates of the chosen place to the calling Activity. Tapping a suggestion and pressing
 * search both call GeoSearcher.search. Its callback puts the YWLatLng list under "YWLatLngList",
 * sets RESULT_OK and finishes. Tapping the background or pressing back finishes without a result.
 */
package com.yw.weilishi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.yw.util.HttpRequest;
import com.yw.maputils.GeoSearcher;
import com.yw.model.YWLatLng;
import com.yw.views.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索地点Activity <br>
 * 
 * 搜索后会把结果返回给父Activity。<br>
 * 
 */
public class SearchAddress extends BaseActivity implements View.OnClickListener,
		HttpRequest.ResponseListener {

	// 当前Activity
	private Activity activity;
	// 搜索框
	private EditText searchInput;
	// 搜索出来的地点列表
	private ListView resultList;
	// 初始请求代码
	private final int initialCode = 0;
	// 用户输入的文本变化时，会返回给联想词
	private ArrayAdapter<String> suggestionAdapter;
	// 地理搜索
	private GeoSearcher geoSearcher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_address);

		App.getInstance().addActivity(this);

		activity = this;

		findViewById(R.id.rl_bg).setOnClickListener(this);
		findViewById(R.id.btn_search).setOnClickListener(this);
		searchInput = (EditText) findViewById(R.id.et_search);
		resultList = (ListView) findViewById(R.id.lv);
		
		// One searcher serves both the suggestion queries and the coordinate lookups.
		geoSearcher = new GeoSearcher(activity);
		
		// 监听搜索框文本变化，返回联想词列表
		searchInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			// Runs after every edit, including edits that leave only spaces, and sends the trimmed
			// text. A null suggestion list keeps the list already shown.
			@Override
			public void afterTextChanged(Editable s) {
				// 获取用户输入的文本
				geoSearcher.getSuggestions(searchInput.getText().toString().trim(), new GeoSearcher.SuggestionCallback() {
					
					@Override
					public void onSuggestions(List<String> resultList) {
						if (resultList != null) {
							// 将返回的联想词显示在列表中
							suggestionAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.search_address_item, R.id.tv, resultList);
							// The callback's parameter shadows the field of the same name, so the
							// ListView is reached through SearchAddress.this.
							SearchAddress.this.resultList.setAdapter(suggestionAdapter);
							suggestionAdapter.notifyDataSetChanged();
							SearchAddress.this.resultList.setVisibility(View.VISIBLE);
						}
					}
				});
			}
		});

		// 点击列表项跳转到父类
		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index,
					long id) {
				// Reads the suggestion text at the tapped row and looks up its coordinates, just
				// as the search button does for typed text.
				String address = suggestionAdapter.getItem(index);
				geoSearcher.search(address, new GeoSearcher.SearchResultCallback() {
					
					@Override
					public void onResult(ArrayList<YWLatLng> ywLatLngList) {
						// 把结果集返回给父类
						Intent returnIntent = new Intent();
						returnIntent.putParcelableArrayListExtra("YWLatLngList", ywLatLngList);
						setResult(RESULT_OK, returnIntent);
						finish();
					}
				});
			}
		});
		applyTheme();
	}

	private void applyTheme() {
		findViewById(R.id.rl_title).setBackgroundResource(
				App.getInstance().getSkin().getTitleBackground());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 搜索地址
		case R.id.btn_search:
			String addr = searchInput.getText().toString().trim();
			// Blank input after trimming sends nothing and leaves the screen open.
			if (!TextUtils.isEmpty(addr)) {
				// 查找地址
				geoSearcher.search(addr, new GeoSearcher.SearchResultCallback() {
					
					@Override
					public void onResult(ArrayList<YWLatLng> ywLatLngList) {
						// 把结果集返回给父类
						Intent returnIntent = new Intent();
						returnIntent.putParcelableArrayListExtra("YWLatLngList", ywLatLngList);
						setResult(RESULT_OK, returnIntent);
						finish();
					}
				});
			}
			break;
		// 点击背景关闭Activity
		case R.id.rl_bg:
			// Finishing without setResult gives the caller RESULT_CANCELED, so no coordinates come
			// back.
			finish();
			break;
		}
	}

	/**
	 * Handles replies with request code 0; when "Code" is not 1, the server's "Message" is shown
	 * as a toast.
	 */
	@Override
	public void onResponse(String tag, int requestCode, String result) {
		try {
			JSONObject json = new JSONObject(result);
			if (requestCode == initialCode) {
				int code = json.getInt("Code");
				if (code != 1)
					ToastUtil.makeText(json.getString("Message")).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Back closes the screen with no animation and no result, as a background tap does.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			finish();
			return true;

		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
