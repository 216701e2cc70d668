/*
 * Finds an app directory under external storage, creates it on demand and lists directory contents
 * for browsing. One shared instance keeps the base path given to setBasePath. getAppExternalPath
 * appends that path to the storage root. checkAppExternalPath creates the result if it is missing.
 * getDirContents lists a directory, using that path when none is given: directories first, then
 * files, each group sorted, with a ".." entry when the listed directory lies below the base.
 */
package com.galrorex.android;

import android.os.Environment;

import com.galrorex.android.log.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class StorageHelper {
    private static final String TAG = "StorageHelper";
    private static StorageHelper _instance;
    private String externalBasePath;

    public static synchronized StorageHelper getInstance() {
        if (_instance == null) {
            _instance = new StorageHelper();
        }
        return _instance;
    }

    private StorageHelper() { }

    public StorageHelper setBasePath(String basePath){
        this.externalBasePath = basePath;
        return this;
    }

    /**
     * With no base path set, the storage root itself is returned; a null root is passed back
     * unchanged.
     */
    public File getAppExternalPath() {
        File ext = Environment.getExternalStorageDirectory();
        if (ext != null && externalBasePath != null) {
            ext = new File(ext, externalBasePath);
        }
        return ext;
    }

    /**
     * True when the directory already exists or mkdirs creates it; false, with a warning logged,
     * when creation fails.
     */
    public boolean checkAppExternalPath() {
        File path = getAppExternalPath();
        if (!path.exists()) {
            if (!path.mkdirs()) {
                Log.w(TAG, "Failed creating path:" + path.getPath());
                return false;
            }
        }
        return true;
    }

    public boolean checkExternalStorage() {
        File externalStorage = Environment.getExternalStorageDirectory();
        boolean availableSDCard = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        // A mounted, existing root counts as available even when it is not a directory; that case
        // only logs a warning.
        if (availableSDCard && externalStorage != null && externalStorage.exists()) {
            if (!externalStorage.isDirectory()) {
                Log.w(TAG,"checkExternalStorage Not a directory! path:" + externalStorage.getPath());
            }
            return true;
        }
        return false;
    }


    /**
     * A null dir defaults to the base path. A missing dir returns null. Any exception is logged
     * and returns what has been collected so far, possibly an empty list.
     */
    public ArrayList<File> getDirContents(File dir) {
        ArrayList<File> dirFiles = new ArrayList<File>();
        ArrayList<File> files = new ArrayList<File>();
        ArrayList<File> items = new ArrayList<File>();

        File base = getAppExternalPath();

        try {
            if (dir == null) {
                dir = base;
            }
            if (!dir.exists()) {
                return null;
            }

            // listFiles gives null when dir is not a directory, so the loop throws and the catch
            // returns an empty list.
            File[] dirContents = dir.listFiles();
            for (int i = 0; i < dirContents.length; i++) {
                if (dirContents[i].isDirectory()) {
                    dirFiles.add(dirContents[i]);
                } else if (dirContents[i].isFile()) {
                    files.add(dirContents[i]);
                }
            }

            File[] dirs = dirFiles.toArray(new File[dirFiles.size()]);
            File[] fs = files.toArray(new File[files.size()]);

            // File's natural order compares path names, so each group is sorted by path.
            Arrays.sort(dirs);
            Arrays.sort(fs);

            // For example, with base /sdcard/app and dir /sdcard/app/logs, the list starts with
            // /sdcard/app/logs/..; listing the base itself adds no parent entry.
            if (dir.getAbsolutePath().startsWith(base.getAbsolutePath())) {
                if (!dir.equals(base)){
                    items.add(new File(dir.getPath() + File.separator + ".."));
                }
            }
            for (int i = 0; i < dirs.length; i++) {
                items.add(dirs[i]);
            }

            for (int i = 0; i < fs.length; i++) {
                items.add(fs[i]);
            }

        } catch (Exception e) {
            Log.e(TAG,e.getMessage(),e);
        }
        return items;
    }
}
