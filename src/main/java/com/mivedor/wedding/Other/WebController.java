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

/** In-app browser: a WebView that loads the "url" extra, under the usual navigation bar. */
public class WebController extends AppCompatActivity {

    WeddingViewHelper helper = new WeddingViewHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webcontroller);
        LinearLayout navigation = findViewById(R.id.navigation);
        TextView navigationTitle = findViewById(R.id.navigationTitle);
        ImageButton backButton = findViewById(R.id.backButton);
        helper.styleNavigationBar(navigation, navigationTitle, backButton, null, null, "Edit", getBaseContext());
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        WebView webView = findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
