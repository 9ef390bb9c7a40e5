package com.torrafen.eske;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {
    
    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // setStatusBarColor exists only from API 21, so older devices keep the theme's default
        // status bar. The flag is required for the color to be drawn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(ThemeUtils.getThemeColor(this, R.attr.colorPrimaryDark));
        }
        
        setContentView(R.layout.about_layout);

        // A missing toolbar only logs an error. Whether an action bar exists then depends on the
        // theme, which is why the next block checks for null.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        } else {
            Log.e("AndromoAboutActivity", "Could not find toolbar in layout.");
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        TextView versionText = (TextView) findViewById(R.id.app_version);
        // The version comes from DetailNavigator.getAppVersion and is inserted into a resource
        // string that may hold markup, so it goes through Html.fromHtml.
        if (versionText != null)
            versionText.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, DetailNavigator.getAppVersion(this))));
        
        TextView developerText = (TextView) findViewById(R.id.app_developer);
        if (developerText != null) {
            // The bold tags around the developer name only take effect because the result is
            // rendered by Html.fromHtml. The row is then made visible.
            developerText.setText(Html.fromHtml(
                    getString(R.string.about_dialog_developed_by, "<b>Sample Studio</b>")));
            developerText.setVisibility(View.VISIBLE);
        }
        
        TextView buildText = (TextView) findViewById(R.id.build_version);
        if (buildText != null)
            buildText.setText(getString(R.string.about_dialog_build_version, "5.1.2/476"));
        
        TextView copyrightText = (TextView) findViewById(R.id.copyright);
        if (copyrightText != null)
            copyrightText.setText(getString(R.string.about_dialog_copyright, "2019"));
        
        // The notice is shown only while Analytics reports tracking as enabled. Otherwise it is
        // removed from the layout.
        View analyticsNotice = findViewById(R.id.analytics_notice);
        if (analyticsNotice != null)
            analyticsNotice.setVisibility(Analytics.isEnabled() ? View.VISIBLE : View.GONE);
        
        // The separator is forced visible, while the branded and custom-text sections below are
        // set to GONE so they take no space.
        View aboutLine = findViewById(R.id.about_separator);
        if (aboutLine != null)
            aboutLine.setVisibility(View.VISIBLE);
        
        View andromoView = findViewById(R.id.about_andromo);
        if (andromoView != null)
            andromoView.setVisibility(View.GONE);
        
        View logoView = findViewById(R.id.andromo_logo);
        if (logoView != null)
            logoView.setVisibility(View.GONE);
        
        View bannerView = findViewById(R.id.andromo_banner);
        if (bannerView != null)
            bannerView.setVisibility(View.GONE);
        
        TextView customText = (TextView) findViewById(R.id.custom_text);
        if (customText != null)
            customText.setVisibility(View.GONE);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow arrives as android.R.id.home and finishes the activity. The item is still
        // passed to the superclass, whose result is returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    
}
