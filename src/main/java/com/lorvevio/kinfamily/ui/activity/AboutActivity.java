package com.lorvevio.kinfamily.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lorvevio.kinfamily.R;
import com.lorvevio.kinfamily.utils.Constants;

/**
 * FAQ, terms and privacy, each opening its page.
 */
public class AboutActivity extends ParentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setupBackToolbar();
        getSupportActionBar().setTitle("About");
        openOnClick(R.id.btn_faq, Constants.FAQ_URL);
        openOnClick(R.id.btn_terms, Constants.TS_URL);
        openOnClick(R.id.btn_privacy, Constants.PP_URL);
    }

    private void openOnClick(int buttonId, final String url) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AboutActivity.this, WebViewActivity.class);
                intent.putExtra(Constants.WEB_URL, url);
                startActivity(intent);
            }
        });
    }
}
