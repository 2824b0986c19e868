/*
 * Opens the "url" extra in a WebView, with a back button that closes the screen. It reuses the PDF
 * screen's layout for the title bar and the web view.
 */
package com.yw.weilishi;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a web command: loads its "url" extra in a WebView.
 */
public class CommandWeb extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_instruction_pdf);
		findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		WebView webView = (WebView) findViewById(R.id.view_web);
		// Pages the command opens stay in this WebView.
		webView.setWebViewClient(new WebViewClient());
		// Loads once in onCreate, after the client is set, so the page's first redirects already
		// stay in this view.
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
