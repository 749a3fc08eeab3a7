package com.dravitix.md;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets the screen's content, its toolbar with the title and an
 * Up button to the screen's parent, and loads the ad once the screen is shown.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /** Tells whether a screen's parent can be reached with a navigation theme. */
    public static class ThemeHelper {
        /** With the material theme, the toolbar's Up button leads to the first parent class the app has. */
        public boolean isReachable(Context context, String theme) {
            return "material".equals(theme) && context instanceof AndromoActivity && parentClass((AndromoActivity) context) != null;
        }
    }

    protected abstract void setContentView();

    protected abstract boolean isParentReachable();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    public abstract String[] getParentClassNamesArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /** Called once the screen is shown, to load its ad. */
    public void onDelayedAdLoad() {
    }

    /**
     * A colour swatch for the toolbar is ready; -1 means none, and the toolbar theme's colours
     * apply.
     */
    protected void onToolbarSwatchReady(int color, int contrastColor) {
    }

    protected void setToolbarTitle(int title) {
        setTitle(title);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Class<?> parent = parentClass(this);
        if (item.getItemId() == android.R.id.home && parent != null) {
            startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private static Class<?> parentClass(AndromoActivity activity) {
        for (String name : activity.getParentClassNamesArray()) {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                // The next name is tried.
            }
        }
        return null;
    }
}
