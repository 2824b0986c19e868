/*
 * Shows a PDF inside the pdf.js viewer page bundled in the app assets. The document address is
 * turned into UTF-8 bytes, encoded by Codec and appended as the viewer's "file" query. The WebView
 * client keeps asset pages inside the view, sends every other link to an outside app, and shows
 * the progress bar from page start to page finish. The title bar takes its backgrounds from the
 * current skin.
 */
package com.yw.weilishi;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.yw.util.Codec;

import java.io.UnsupportedEncodingException;

public class InstructionsPDF extends BaseActivity implements View.OnClickListener {
    private WebView webView;
    private String pdfUrl = "http://gps.example/app/sysm/1.pdf";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_instruction_pdf);

        findViewById(R.id.btn_left).setOnClickListener(this);

        webView = (WebView) findViewById(R.id.view_web);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return openUrl(view, url);// 当加载的网页需要重定向的时候就会回调这个函数告知我们应用程序是否需要接管控制网页加载，如果应用程序接管，则返回true
            }

        });

        WebSettings settings = webView.getSettings();
        settings.setSavePassword(false);
        // The pdf.js viewer is built from scripts, so JavaScript must be on.
        settings.setJavaScriptEnabled(true);
        // The viewer only reads its own address and leaves for the document's: no file page
        // reads other files or origins.
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setBuiltInZoomControls(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return openUrl(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // pb shows on every page start and hides on finish, so it also covers pages loaded
                // later through openUrl.
                findViewById(R.id.pb).setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                findViewById(R.id.pb).setVisibility(View.GONE);
            }
        });

        // The PDF address is passed encoded to the bundled pdf.js viewer
        if (!"".equals(pdfUrl)) {
            // b stays null only if UTF-8 is reported unsupported; pdfUrl then keeps its plain
            // text.
            byte[] b = null;
            try {
                b = pdfUrl.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (b != null) {
                // Codec gives Base64 text in lines of 57 input bytes, each full line ending in the
                // system line separator, as CommonUtilsTest checks.
                pdfUrl = new Codec().encode(b);
            }
        }

        applyTheme();
        webView.loadUrl("file:///android_asset/" +
                "pdfjs/web/viewer.html" +
                "?file=" +
                pdfUrl
        );
    }

    /**
     * Always returns true, so the WebView never navigates on its own. Asset URLs without ".." are
     * loaded here again, anything else goes to an ACTION_VIEW activity, and a null URL is dropped.
     */
    private boolean openUrl(WebView view, String url) {
        if (url != null && url.startsWith("file:///android_asset/") && !url.contains("..")) {
            view.loadUrl(url);
        } else if (url != null) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    private void applyTheme() {
        findViewById(R.id.rl_title).setBackgroundResource(App.getInstance().getSkin().getTitleBackground());

        findViewById(R.id.top_line).setBackgroundResource(App.getInstance().getSkin().getTopLineBackground());
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_left) {
            finish();
            // Called right after finish, so the exit uses the push-right animations.
            overridePendingTransition(R.anim.push_right_in,
                    R.anim.push_right_out);
        }
    }
}
