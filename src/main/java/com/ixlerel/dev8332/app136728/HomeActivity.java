/*
 * Fills a plain list with one title per class name, row i titled by AppConfig.getAppName(this, i),
 * so the names and the app names must be in the same order. A tap starts the activity named by the
 * package name plus the tapped class name.
 */
package com.ixlerel.dev8332.app136728;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher's screen: lists the top-level screens of activity_000_classes by their titles and
 * opens the one tapped.
 */
public class HomeActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

    private String[] classNames;

    @Override
    protected void setContentView() {
        setContentView(R.layout.home_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        // Kept in a field so onItemClick can map the tapped position back to its class name.
        classNames = getParentClassNamesArray();
        String[] titles = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            titles[i] = AppConfig.getAppName(this, i);
        }
        ListView list = findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // An entry "X" opens the component getPackageName() + ".X", so entries are class names
        // relative to the package.
        startActivity(new Intent().setComponent(new ComponentName(this, getPackageName() + "." + classNames[position])));
    }
}
