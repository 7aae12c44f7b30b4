package pl.zalvidex.filemanager;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Gives the folder that holds the app's data, by the STORAGE_MODE that MainActivity saves in the
 * AUTHORIZATION preferences (0 there means not chosen yet).
 */
public class FileManager {

	public static final int EXTERNAL = 1;
	public static final int INTERNAL = 2;

	public File getFileRoot(Context context) {
		int mode = context.getSharedPreferences("AUTHORIZATION", Activity.MODE_PRIVATE).getInt("STORAGE_MODE", 0);
		if (mode == INTERNAL) {
			return context.getFilesDir();
		}
		return Environment.getExternalStorageDirectory();
	}

	// Removes a file, or a folder with all it holds.
	public static boolean delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		return file.delete();
	}
}
