/*
 * Each screen builds its content first and then sets up the action bar. After creation it gets the
 * bar's colours and a delayed call to onDelayedAdLoad. Up goes to the first parent class in
 * getParentClassNamesArray() that resolves to an activity. Subclasses steer all of this by
 * overriding the hooks, which all default to "nothing" or false.
 */
package com.valnedex.bts_songs;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's content through its setContentView() hook, shows the
 * title in the action bar, hands the screen the action bar's colours and goes Up to the first
 * parent screen that exists.
 */
public abstract class AndromoActivity extends Activity {

    /**
     * Caches the first answer; later calls return it whatever activity they pass.
     */
    public static class ParentChecker {
        private Boolean reachable;

        public boolean isReachable(AndromoActivity activity, String style) {
            if (reachable == null) {
                reachable = activity.getParentIntent() != null;
            }
            return reachable;
        }
    }

    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass sets its layout here, before the action bar is read or hidden.
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The Up arrow shows only when a subclass makes isParentReachable() true. Home
                // presses are still handled in onOptionsItemSelected either way.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A theme id of 0 means the attribute is unset. The text colour is then passed as -1.
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary),
                themeId != 0 ? ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId)) : -1);
        // Posting to the decor view runs the call later on the main thread, after the current
        // creation steps finish.
        getWindow().getDecorView().post(this::onDelayedAdLoad);
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Called after onCreate with the action bar's background and text colours; -1 where unknown. */
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
    }

    /**
     * The default empty array makes getParentIntent() return null, so a home press falls through
     * to super.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    public void onDelayedAdLoad() {
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        return showMenu;
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // The framework hook delegates here, so subclasses override only the custom method; null
        // retains nothing.
        return onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent parent = getParentIntent();
            if (parent != null) {
                // CLEAR_TOP brings back an existing parent instance and drops the screens above
                // it. finish() then closes this one.
                parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(parent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** An intent for the first class of getParentClassNamesArray() that this app has, or null. */
    private Intent getParentIntent() {
        // Order matters: the first name that resolves wins, and later names are never checked.
        for (String className : getParentClassNamesArray()) {
            Intent intent = new Intent().setClassName(this, className);
            if (intent.resolveActivity(getPackageManager()) != null) {
                return intent;
            }
        }
        return null;
    }
}
