/*
 * Single-screen directory picker. The list behind the adapter is refilled on each step into a
 * directory. Tapping a folder or ".." calls show again with the new current folder. Tapping
 * anything else ends the activity with its absolute path. Back always ends it as cancelled.
 */
package com.pelronor.hybird.module.mdfilebrowser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelronor.mdmodule.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 文件浏览：从 intent 的 path 目录开始，点目录进入（“..” 返回上一级），点文件以 resultPath 返回；
 * 按返回键不返回数据
 */
public class FileBrowser extends Activity {
    private static final String UP = "..";
    private File current;
    /**
     * The adapter wraps this same list, so show clears and refills it in place and then only has
     * to notify the adapter.
     */
    private final List<String> names = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView pathView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_browser);
        pathView = (TextView) findViewById(R.id.tv_path);
        ListView list = (ListView) findViewById(R.id.lv_files);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = names.get(position);
                // ".." resolves against the current folder. It only appears when a parent exists,
                // so getParentFile is never null here.
                File chosen = UP.equals(name) ? current.getParentFile() : new File(current, name);
                // Anything that is not an existing directory, including a path that vanished since
                // listing, is returned as the result.
                if (chosen.isDirectory()) {
                    show(chosen);
                } else {
                    setResult(RESULT_OK, new Intent().putExtra("resultPath", chosen.getAbsolutePath()));
                    finish();
                }
            }
        });
        String path = getIntent().getStringExtra("path");
        // Starts at the root "/" when no path extra is given.
        show(new File(path == null ? "/" : path));
    }

    private void show(File dir) {
        current = dir;
        pathView.setText(dir.getAbsolutePath());
        names.clear();
        // At the root there is no parent, so no ".." row is shown.
        if (dir.getParentFile() != null) {
            names.add(UP);
        }
        // list() returns null for a folder that cannot be read, which leaves only the ".." row.
        String[] children = dir.list();
        if (children != null) {
            // Plain String order, so names with capitals sort before lowercase ones, e.g. "Zoo"
            // before "apps".
            Arrays.sort(children);
            names.addAll(Arrays.asList(children));
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // Finishes at any depth instead of moving up a level, so going up is only possible through
        // the ".." row.
        setResult(RESULT_CANCELED);
        finish();
    }
}
