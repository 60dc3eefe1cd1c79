package com.dordetra.KanaCard;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import cybenor.CybeNorKt;

/**
 * Common code needed by all Activity's
 *
 */

public class BaseActivity extends AppCompatActivity {

    /**
     * Tag for the log line printed when a menu id is not handled here.
     */
    private static final String TAG = "BaseActivity";
    /**
     * Static so other classes can read the prefs through getSharedPreferences(); it stays null
     * until some BaseActivity has run onCreate.
     */
    private static SharedPreferences sharedPreferences;
    private static final String prefsFileName = "user_prefs.txt";

    public static SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get handle to Shared Preferences
        sharedPreferences = getSharedPreferences(BaseActivity.prefsFileName, Context.MODE_PRIVATE);
        // The flag defaults to true when the key is absent, so it reads true only before the first
        // write below.
        if (sharedPreferences.getBoolean("firstTimeExecuted", true)) {
            //  write changed value back to SP
            sharedPreferences.edit().putBoolean("firstTimeExecuted", false).apply();  // App's first execution ever
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.main_menu, menu); // add items to the action bar if present.
        String appName = getString(R.string.app_label);
        setTitle(appName);
        return true;
    }

    /**
     * Handles action bar item clicks.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // about menu
            case R.id.build_info:
                return CybeNorKt.buildInfoDialog(this);
            case R.id.menu_about:
                return CybeNorKt.showAboutDialog(this);
            case R.id.release_info_item:
                return CybeNorKt.displayReleaseInfo(this, false);
        }

        // Prints the id as eight hex digits; returning false lets the framework or a subclass
        // handle the item.
        Log.i(TAG, String.format("onOptionsItemSelected: unhandled id: 0x%08x", item.getItemId()));

        return false;
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

   // this method is only invoked upon creation, not re-visited its parents
    @Override
    public void onAttachedToWindow() {
        // Depends on onCreate having set sharedPreferences first.
        super.onAttachedToWindow();

        //  check update version
        int currentVersion = sharedPreferences.getInt("currentVersion", 0);
        Log.d("showUpdateReleaseInfo", String.format("current:%s, new:%s", currentVersion, BuildConfig.VERSION_CODE));
        // The stored code defaults to 0, so a fresh install also shows the release info once;
        // after that it shows only when VERSION_CODE changes.
        if (currentVersion != BuildConfig.VERSION_CODE) {
            // show release info for the new version
            CybeNorKt.displayReleaseInfo(this, true);
            // update current app version
            sharedPreferences.edit().putInt("currentVersion", BuildConfig.VERSION_CODE).apply();
        }
    }

}
