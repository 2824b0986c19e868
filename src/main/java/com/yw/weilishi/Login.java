/*
 * Collects a name and password for the chosen mode and, once both are filled, hands over to
 * Loading. Nothing here talks to the server; the credentials are only saved.
 */
package com.yw.weilishi;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.yw.util.AppPrefs;
import com.yw.views.ToastUtil;

/**
 * Login form for the mode LoginMode passes as "loginMode" (1 IMEI, 2 account, 3 car plate). It
 * stores the name, password and mode with auto login on, then opens Loading, whose auto login
 * checks them with the server.
 */
public class Login extends BaseActivity implements View.OnClickListener {
	private int loginMode;
	private EditText nameEdit;
	private EditText pwdEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		// Without the extra the mode is 0, which is none of the three modes above.
		loginMode = getIntent().getIntExtra("loginMode", 0);
		nameEdit = (EditText) findViewById(R.id.et_name);
		pwdEdit = (EditText) findViewById(R.id.et_pwd);
		findViewById(R.id.btn_login).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String name = nameEdit.getText().toString();
		String pwd = pwdEdit.getText().toString();
		// Only empty text is refused. Spaces count as text because nothing is trimmed.
		if (TextUtils.isEmpty(name) || TextUtils.isEmpty(pwd)) {
			ToastUtil.makeText(R.string.no_null).show();
			return;
		}
		AppPrefs.getInstance().putString("LoginName", name);
		AppPrefs.getInstance().putString("LoginPwd", pwd);
		AppPrefs.getInstance().putInt("LoginMode", loginMode);
		AppPrefs.getInstance().putBoolean("LoginAuto", true);
		// Loading starts a new task: on a refused login it opens a fresh LoginMode.
		Intent intent = new Intent(this, Loading.class);
		// CLEAR_TASK removes Login and every screen below it, so Back from Loading cannot return
		// to this form.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}
}
