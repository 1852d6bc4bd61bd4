/*
 * Hosts a WebView under the app's navigation bar and loads the address from the "url" extra, with
 * the host name as the title. A plain WebViewClient keeps followed links inside this WebView. Both
 * the bar's back button and the system back go through onBackPressed, which steps back through the
 * page history before closing the screen.
 */
package com.mivedor.wedding.Other;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.mivedor.wedding.R;
import com.mivedor.wedding.WeddingViewHelper;

/**
 * In-app browser: loads the address given in the "url" extra under the usual navigation bar.
 * Links followed on the page stay in this view; back goes back in the page history first.
 */
public class WebController extends AppCompatActivity {

    WeddingViewHelper helper = new WeddingViewHelper();

    LinearLayout navigation;
    TextView navigationTitle;
    ImageButton backButton;
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webcontroller);

        navigation = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through onBackPressed rather than finish, so the bar button also walks back
                // through page history first.
                onBackPressed();
            }
        });
        helper.styleNavigationBar(navigation, navigationTitle, backButton, null, null, "WebController", getBaseContext());

        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // With a WebViewClient set, followed links load in this WebView rather than being handed
        // to another app.
        webView.setWebViewClient(new WebViewClient());

        String url = getIntent().getStringExtra("url");
        // A missing or empty extra loads nothing and keeps the title set by styleNavigationBar.
        if (url != null && url.length() > 0) {
            // Only the host part of the address is shown as the title, not its path or query.
            navigationTitle.setText(android.net.Uri.parse(url).getHost());
            webView.loadUrl(url);
        }

        helper.setFullscreenSystemUi(getWindow());
    }

    @Override
    public void onBackPressed() {
        // The null check covers a back press that arrives before onCreate has found the WebView.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }
}
