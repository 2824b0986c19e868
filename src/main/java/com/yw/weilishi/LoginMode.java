/*
 * Lets the user choose how to log in: each button opens Login with loginMode 1 (IMEI), 2 (user
 * account) or 3 (car plate). Only in a Chinese locale, it shows a clickable privacy note and,
 * until the user agrees, a consent dialog.
 */
package com.yw.weilishi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.yw.util.AppPrefs;

import java.util.Locale;

public class LoginMode extends BaseActivity implements View.OnClickListener {

	private LoginMode activityContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_mode);

		activityContext = this;
		findViewById(R.id.btn_IMEI_login).setOnClickListener(this);
		findViewById(R.id.btn_user_login).setOnClickListener(this);
		findViewById(R.id.btn_car_plate_login).setOnClickListener(this);

		showPrivacyPolicy();
	}

	private void showPrivacyPolicy() {
		TextView tvPrivacy = (TextView) findViewById(R.id.tv_privacy);
		// The check runs on the full locale string, so "zh_CN" or "zh_TW" both match. In any other
		// locale the note is hidden and no dialog appears.
		if (Locale.getDefault().toString().toLowerCase().contains("zh")) {
			tvPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
			tvPrivacy.setText(Html.fromHtml(getResources().getString(R.string.privacy_content2)));
		} else {
			tvPrivacy.setVisibility(View.GONE);
		}

		if (Locale.getDefault().toString().toLowerCase().contains("zh")) {
			// Only the agree button stores Privacy as true, so the dialog returns on every visit
			// until the user agrees.
			if (!AppPrefs.getInstance().getBoolean("Privacy")) {
				TextView tvContent = new TextView(this);
				tvContent.setPadding(20, 20, 20, 20);
				String str = getResources().getString(R.string.privacy_content);
				tvContent.setMovementMethod(LinkMovementMethod.getInstance());
				tvContent.setText(Html.fromHtml(str));

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.privacy_title);
				builder.setView(tvContent);
				builder.setPositiveButton(R.string.privacy_agree, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AppPrefs.getInstance().putBoolean("Privacy", true);
					}
				});
				builder.setNegativeButton(R.string.privacy_disagree, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Declining closes only this screen and leaves Privacy unset.
						finish();
					}
				});
				AlertDialog dialog = builder.create();
				// Because the dialog cannot be cancelled, Back or an outside tap cannot dismiss it
				// without a choice.
				dialog.setCancelable(false);
				dialog.show();
			}
		}
	}

	@Override
	public void onClick(View v) {
		int i = v.getId();
		if (i == R.id.btn_IMEI_login) {
			Intent intent = new Intent(activityContext, Login.class);
			intent.putExtra("loginMode", 1);
			startActivity(intent);
		} else if (i == R.id.btn_user_login) {
			Intent intent = new Intent(activityContext, Login.class);
			intent.putExtra("loginMode", 2);
			startActivity(intent);
		} else if (i == R.id.btn_car_plate_login) {
			Intent intent = new Intent(activityContext, Login.class);
			intent.putExtra("loginMode", 3);
			startActivity(intent);
		}
	}
}
