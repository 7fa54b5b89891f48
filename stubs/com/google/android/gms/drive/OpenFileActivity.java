// Stand-in for Google Play services' Drive file picker: lists the titles of the local Drive
// folder's files of the asked MIME types; tapping one returns its DriveId as "response_drive_id".
package com.google.android.gms.drive;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.drive.query.Filter;
import com.google.android.gms.drive.query.SearchableField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class OpenFileActivity extends ListActivity {

    static final String EXTRA_MIME_TYPES = "mime_types";

    private List<Metadata> files;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final List<String> mimeTypes = Arrays.asList(getIntent().getStringArrayExtra(EXTRA_MIME_TYPES));
        // Shows matching files from all folders in one flat list with no folders to browse, unlike
        // the Drive picker.
        files = Drive.find(Drive.folder(this), new Filter() {
            @Override
            public boolean matches(Properties item) {
                return mimeTypes.contains(item.getProperty(SearchableField.MIME_TYPE)) && !Boolean.parseBoolean(item.getProperty(SearchableField.TRASHED));
            }
        }, null);
        List<String> titles = new ArrayList<>();
        for (Metadata file : files) {
            titles.add(file.getTitle());
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        setResult(RESULT_OK, new Intent().putExtra("response_drive_id", files.get(position).getDriveId()));
        finish();
    }
}
