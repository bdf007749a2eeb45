package com.jaldelio.abuchaarikhwan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view through {@link #setContentView()}, sets up the
 * action bar, hands the toolbar colour to {@link #onToolbarSwatchReady(int, int)} and goes up to
 * the first parent screen that exists.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether the app's theme is a given one, by its name.
     */
    public static class ThemeHelper {

        public ThemeHelper() {
        }

        /**
         * True when the resource name of the context's theme contains the name, ignoring case.
         */
        public boolean isThemeEnabled(Context context, String name) {
            // Theme 0 means no application theme is set. The && stops before getResourceEntryName
            // is asked to look up id 0.
            int theme = context.getApplicationInfo().theme;
            return theme != 0 && context.getResources().getResourceEntryName(theme)
                    .toLowerCase().contains(name.toLowerCase());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass's layout is set before the action bar is read, so a bar that the layout
        // installs is the one set up below.
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) actionBar.hide();
            // The Up arrow shows only when a parent is reachable and at least one parent class
            // name is given. With the defaults (false, empty) it stays hidden.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable() && getParentClassNamesArray().length > 0);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // This runs after onCreate, so the subclass's views exist when the colour arrives. The -1
        // means no body colour.
        onToolbarSwatchReady(ThemeUtils.getColorAttr(this, R.attr.colorPrimary), -1);
    }

    protected abstract void setContentView();

    /**
     * Called with the toolbar colour and the body colour once they are known; -1 is no colour.
     */
    protected void onToolbarSwatchReady(int swatchColor, int bodyColor) {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * There is no menu common to all screens, so inflateDefault adds nothing.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateDefault) {
        // inflateDefault is ignored, and the platform's result is returned.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // The names are tried in order. The first class that loads is started and this screen
            // is finished. If none loads, the default handling runs.
            for (String className : getParentClassNamesArray()) {
                try {
                    startActivity(new Intent(this, Class.forName(className)));
                    finish();
                    return true;
                } catch (ClassNotFoundException e) {
                    // not part of this app; try the next one
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Class names of the screens that Up goes to, the first one found first.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /**
     * Screen type for analytics; no analytics are sent.
     */
    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }
}
