package ua.com.vassiliev.androidfilebrowser;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the androidfilebrowser library's file picker, which no registry serves here. It
 * lists the folders and files from the storage root; ".." goes up, a folder opens, and a file is
 * returned with RESULT_OK in extra filePathRet, beside the extras the picker was started with.
 */
public class FileBrowserActivity extends ListActivity {

	private final File root = Environment.getExternalStorageDirectory();
	private final List<File> entries = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		show(root);
	}

	private void show(File folder) {
		entries.clear();
		List<String> names = new ArrayList<String>();
		if (!folder.equals(root)) {
			entries.add(folder.getParentFile());
			names.add("..");
		}
		File[] files = folder.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				entries.add(file);
				names.add(file.isDirectory() ? file.getName() + "/" : file.getName());
			}
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		File chosen = entries.get(position);
		if (chosen.isDirectory()) {
			show(chosen);
		} else {
			Intent result = new Intent(getIntent());
			result.putExtra("ua.com.vassiliev.androidfilebrowser.filePathRet", chosen.getAbsolutePath());
			setResult(RESULT_OK, result);
			finish();
		}
	}
}
