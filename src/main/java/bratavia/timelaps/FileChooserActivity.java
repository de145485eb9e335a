/*
 * Lets the user walk the folder tree and store one folder path under "saveFolder" in the
 * "loadsettings" preferences. The walk starts from the stored path, or from a folder named after
 * the app under the public Movies directory, and climbs to the nearest folder that exists.
 * showFolder rebuilds two parallel lists: the File objects in folders and their labels in the
 * adapter. A tapped row's position therefore indexes the File to open next. The use button saves
 * whichever folder is shown and finishes. Leaving any other way saves nothing.
 */
package bratavia.timelaps;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Chooses the folder that recordings are saved in and that Play looks in. It opens on the current
 * save folder and lists its subfolders; "Use this folder" stores the shown one as "saveFolder".
 */
public class FileChooserActivity extends Activity {

    /**
     * Kept index for index with the adapter's labels. Entry 0 is the parent whenever the shown
     * folder has one.
     */
    private final List<File> folders = new ArrayList<File>();
    private ArrayAdapter<String> adapter;
    private TextView folderTextView;
    /**
     * The folder currently listed, which is also the one the use button stores.
     */
    private File shownFolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_chooser);

        final SharedPreferences settings = getSharedPreferences("loadsettings", Context.MODE_PRIVATE);
        File folder = new File(settings.getString("saveFolder", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + File.separator + getResources().getString(R.string.app_name)));
        // A folder that does not exist yet opens on its nearest existing parent.
        while (!folder.isDirectory() && folder.getParentFile() != null) {
            folder = folder.getParentFile();
        }

        folderTextView = findViewById(R.id.textview_folder);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView listView = findViewById(R.id.list_folders);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showFolder(folders.get(position));
            }
        });

        findViewById(R.id.button_use_folder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // apply writes to disk in the background. Other readers of the same preferences in
                // this process already see the new value.
                settings.edit().putString("saveFolder", shownFolder.getAbsolutePath()).apply();
                finish();
            }
        });

        showFolder(folder);
    }

    private void showFolder(File folder) {
        shownFolder = folder;
        folderTextView.setText(folder.getAbsolutePath());
        // Both lists are cleared together so their positions stay aligned.
        folders.clear();
        adapter.clear();
        // The ".." row always comes first and maps to the parent. It is omitted for a path that
        // has no parent.
        if (folder.getParentFile() != null) {
            folders.add(folder.getParentFile());
            adapter.add("..");
        }
        // listFiles returns null when the folder cannot be read, which leaves only the ".." row.
        File[] files = folder.listFiles();
        if (files != null) {
            // Files sort by path, so subfolders are listed in name order. Plain files and hidden
            // folders are skipped.
            Arrays.sort(files);
            for (File file : files) {
                if (file.isDirectory() && !file.isHidden()) {
                    folders.add(file);
                    adapter.add(file.getName());
                }
            }
        }
    }
}
