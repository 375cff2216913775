/*
 * Hosts one secondary screen (credits, downloads or settings), chosen by the
 * OVERLAPPING_ACTIVITY_FRAGMENT intent extra, under an action bar whose up button simply finishes
 * the activity. The extra is read once in onCreate. Every onResume puts a new fragment into the
 * container and sets the matching title.
 */
package com.zalmenex.development.audiocite.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.zalmenex.development.audiocite.R;

public class OverlappingActivity extends AppCompatActivity {
    private String _requestedFragment = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_overlapping);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        // Null when the extra is missing. showFragment compares with constant.equals(value), so a
        // null or unknown name shows no fragment and keeps the default title.
        _requestedFragment = intent.getStringExtra(MainController.OVERLAPPING_ACTIVITY_FRAGMENT);
    }

    @Override
    protected void onResume() {
        super.onResume();
        showFragment();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case android.R.id.home:
                goBack();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void goBack() {
        finish();
    }

    private void showFragment() {
        if(MainController.OVERLAPPING_ACTIVITY_FRAGMENT_CREDITS.equals(_requestedFragment)) {
            CreditsViewOverlappingFragment fragment = new CreditsViewOverlappingFragment();
            // commitAllowingStateLoss lets the transaction run even after the activity state has
            // been saved, at the cost of losing it on a state restore.
            getSupportFragmentManager().beginTransaction().replace(R.id.overlapping_activity_fragment_container, fragment).commitAllowingStateLoss();
            setTitle(R.string.credits_menu_item);
        } else if(MainController.OVERLAPPING_ACTIVITY_FRAGMENT_DOWNLOADS.equals(_requestedFragment)) {
            DownloadsListViewOverlappingFragment fragment = new DownloadsListViewOverlappingFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.overlapping_activity_fragment_container, fragment).commitAllowingStateLoss();
            setTitle(R.string.downloads_menu_item);
        } else if(MainController.OVERLAPPING_ACTIVITY_FRAGMENT_SETTINGS.equals(_requestedFragment)) {
            SettingsViewOverlappingFragment fragment = new SettingsViewOverlappingFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.overlapping_activity_fragment_container, fragment).commitAllowingStateLoss();
            setTitle(R.string.settings_menu_item);
        }
    }
}
