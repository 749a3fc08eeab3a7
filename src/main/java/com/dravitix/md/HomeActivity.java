/*
 * Builds a one-column list at start from the home_screens array, showing each entry's title
 * string, and starts the activity that the tapped entry names.
 */
package com.dravitix.md;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the screens by their titles and opens the one tapped.
 */
public class HomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private String[] screens;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screens = getResources().getStringArray(R.array.home_screens);
        String[] titles = new String[screens.length];
        for (int i = 0; i < screens.length; i++) {
            // Each entry needs a string resource named entry + "_activity_title". Without one,
            // getIdentifier returns 0 and getString throws.
            titles[i] = getString(getResources().getIdentifier(screens[i] + "_activity_title", "string", getPackageName()));
        }
        ListView list = new ListView(this);
        // Giving the list an id lets the framework save and restore its scroll state.
        list.setId(android.R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // An entry is a class name within the app's package, matched by position to its title row.
        startActivity(new Intent().setClassName(this, getPackageName() + "." + screens[position]));
    }
}
