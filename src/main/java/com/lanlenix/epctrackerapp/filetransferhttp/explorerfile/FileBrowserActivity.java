/*
 * Lets the user walk the file system and pick one file. onCreate picks the start folder,
 * showDirectory rebuilds the list, and onListItemClick either opens the chosen folder or hands its
 * path back and finishes. mEntries and the adapter's names are filled in the same order, so a
 * clicked position indexes straight into mEntries.
 */
package com.lanlenix.epctrackerapp.filetransferhttp.explorerfile;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the folders and files under the extra directoryPath. A folder opens in place, ".." goes up,
 * and a file is returned to the caller (action SELECT_FILE_ACTION) in the extra filePathRet.
 * Unreadable entries are hidden unless the extra showCannotRead is true.
 */
public class FileBrowserActivity extends ListActivity {

    private static final String TAG = "FileBrowserActivity";
    private static final String PARENT = "..";

    private File mDirectory;
    private boolean mShowCannotRead;
    private final List<File> mEntries = new ArrayList<File>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate");
        String path = getIntent().getStringExtra("directoryPath");
        mShowCannotRead = getIntent().getBooleanExtra("showCannotRead", false);
        // Without directoryPath the browser starts in the app's private files folder.
        mDirectory = path != null ? new File(path) : getFilesDir();
        showDirectory(mDirectory);
    }

    private void showDirectory(File directory) {
        mDirectory = directory;
        setTitle(directory.getAbsolutePath());
        mEntries.clear();
        List<String> names = new ArrayList<String>();
        // The root has no parent, so it gets no ".." row.
        if (directory.getParentFile() != null) {
            mEntries.add(directory.getParentFile());
            names.add(PARENT);
        }
        // listFiles returns null for a non-folder or on an I/O error, and then only the ".." row
        // is shown.
        File[] files = directory.listFiles();
        if (files != null) {
            // File sorts by path name, which on Unix is case-sensitive, so "B.txt" comes before
            // "a.txt".
            Arrays.sort(files);
            for (File f : files) {
                if (f.canRead() || mShowCannotRead) {
                    mEntries.add(f);
                    names.add(f.isDirectory() ? f.getName() + "/" : f.getName());
                }
            }
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        File chosen = mEntries.get(position);
        if (chosen.isDirectory()) {
            showDirectory(chosen);
        } else {
            Intent result = new Intent();
            result.putExtra("filePathRet", chosen.getAbsolutePath());
            // Backing out instead leaves the default RESULT_CANCELED with no path.
            setResult(RESULT_OK, result);
            finish();
        }
    }
}
