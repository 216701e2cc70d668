/*
 * Lists the contents of a local directory, starting in the app's external storage path. The user
 * can open folders, view size information, delete items, hand a file to the transfer helper, or
 * extract a zip archive in place. getDirectory refills the shared files list behind the adapter
 * and records currentPath. onStart, deletion and the end of extraction all use currentPath to
 * reload the view. Extraction runs in UnzipTask off the UI thread, which reports entry counts into
 * progressDialog and refreshes the listing when it ends.
 */
package com.galrorex.fcdremote2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galrorex.android.StorageHelper;
import com.galrorex.android.net.http.HttpTransferHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class LocalStorageFragment extends Fragment implements
		View.OnClickListener, View.OnCreateContextMenuListener, AdapterView.OnItemClickListener {
	private static final String TAG = "LocalStorageFragment";
	/**
	 * Context menu item ids; onContextItemSelected switches on these values, so each must stay
	 * distinct.
	 */
	private static final int CONTEXT_MENU_INFO = 0x01;
	private static final int CONTEXT_MENU_TRANSFER = 0x02;
	private static final int CONTEXT_MENU_DELETE = 0x03;
	private static final int CONTEXT_MENU_UNZIP = 0x09;
	
	StorageHelper storageHelper;
	HttpTransferHelper transferHelper;
	
	ListView listView;
	ArrayAdapter<File> dataAdapter;
	ProgressDialog progressDialog;

	TextView textPath;
	
	LayoutInflater layoutInflater;
	
	/**
	 * Backing list of dataAdapter: it is changed in place and followed by notifyDataSetChanged, so
	 * it must never be replaced by another list object.
	 */
	List<File> files = new ArrayList<File>();
	/**
	 * Null means the app's external path; getDirectory overwrites it with the path actually shown,
	 * so the folder survives a stop and restart of the fragment.
	 */
	String currentPath = null;
	/**
	 * Set in onAttach and cleared in onDetach, hence the null check before requesting a tab
	 * switch.
	 */
	TabSwitchListener tabSwitchListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		storageHelper = StorageHelper.getInstance();
		transferHelper = HttpTransferHelper.getInstance();
		layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.dataAdapter = new ArrayAdapter<File>(this.getActivity(), R.layout.item_file, this.files){
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses a recycled row view when one is given and inflates a new one only
				// otherwise.
				View view = convertView;
				if (view == null) {
					view = layoutInflater
						.inflate(R.layout.item_file, null);
				}
				NumberFormat numberFormat = java.text.NumberFormat.getInstance(Locale.US);
				
				File file = this.getItem(position);
				TextView textView;
				String str = "";
				
				ImageView imageView = view.findViewById(R.id.ImageView1);
				// Directory rows show the full path on the second line; file rows show the size
				// with US digit grouping and then the path, e.g. a 1234567-byte file gives
				// "1,234,567bytes | /dir/a.bin".
				if(file.isDirectory()) {
					str = file.getAbsolutePath();
					imageView.setImageResource(android.R.drawable.ic_input_get);
				}else{
					imageView.setImageResource(android.R.drawable.ic_media_ff);
					str += numberFormat.format(file.length()) + "bytes";
					str += " | " + file.getAbsolutePath();
				}
				textView = view.findViewById(R.id.textPath);
				textView.setText(file.getName());
				textView = view.findViewById(R.id.textView2);
				textView.setText(str);

				return view;
			}
			};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_localstorage, container, false);
		this.listView = view.findViewById(R.id.listView1);
		this.listView.setOnItemClickListener(this);
		this.listView.setOnCreateContextMenuListener(this);
		this.listView.setAdapter(dataAdapter);
		
		this.textPath = view.findViewById(R.id.textView1);
		this.textPath.setText("/");
		
		return view;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement TabSwitchListener; otherwise this cast throws
		// ClassCastException on attach.
		tabSwitchListener = (TabSwitchListener) activity;
	}

	@Override
	public void onDetach() {
		tabSwitchListener = null;
		super.onDetach();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// On the first start currentPath is still null, so the app external path loads; later
		// starts reload the last folder shown.
		getDirectory(currentPath);
	}

	/**
	 * When getDirContents returns null, the old list stays on screen, yet the path label and
	 * currentPath still move to the new directory.
	 */
	void getDirectory(String path) {
		File dir;
		if (path == null) {
			dir = storageHelper.getAppExternalPath();
		} else {
			dir = new File(path);
		}
		ArrayList<File> dirlist = storageHelper.getDirContents(dir);
		if (dirlist != null) {
			// Choices are cleared before the contents are swapped, so no checked position carries
			// over into the new listing.
			listView.clearChoices();
			files.clear();
			files.addAll(dirlist);
			dataAdapter.notifyDataSetChanged();
		}
		textPath.setText(dir.getPath());
		currentPath = dir.getPath();
	}
    @Override
	public void onClick(View v) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		File f = files.get(position);
		if (f != null && f.exists() && f.isDirectory()){
			// A ".." entry stands for the parent: for /a/b/.. its parent file is /a/b and that
			// file's parent is /a, one level up.
			if (f.getName().equals("..")) {
				f = new File(f.getParentFile().getParent());
			}
			getDirectory(f.getPath());
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		ListView lv = (ListView) v;
		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
		Log.d(TAG, " +++ onCreateContextMenu item:"+ acmi.position);
		File file = (File) lv.getItemAtPosition(acmi.position);
		menu.setHeaderTitle(file.getName());
		menu.add(0, CONTEXT_MENU_INFO, 0, "info");
		menu.add(0, CONTEXT_MENU_TRANSFER, 0, "transfer");
		menu.add(0, CONTEXT_MENU_DELETE, 0, "delete");
		// The suffix match is case-sensitive, so "archive.ZIP" gets no extract item.
		if (file.getName().endsWith(".zip")){
			menu.add(0, CONTEXT_MENU_UNZIP, 0, "extract here");
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();		
		Log.d(TAG, " +++ onContextItemSelected list item id:" + acmi.id + " menu id:" + item.getItemId() + " title:" + item.getTitle());

		// ArrayAdapter reports an item's position as its id, so acmi.id indexes files directly.
		File file = files.get((int) acmi.id);
		switch (item.getItemId()) {
		
		case CONTEXT_MENU_INFO:
			showLocalItemInfo(file);
			break;
		case CONTEXT_MENU_TRANSFER:
			// The selection is replaced by this single file before the host is asked to show tab
			// 1.
			transferHelper.clearLocalSelection();
			transferHelper.addToLocalSelection(file);
			if (tabSwitchListener != null) {
				tabSwitchListener.requestTabSwitch(1);
			}
			break;
		case CONTEXT_MENU_DELETE:
			// A directory is emptied recursively first, because a non-empty directory cannot be
			// removed by File.delete.
			if (file.isDirectory()){
				showToast("Deleting directory " + file.getName(), Toast.LENGTH_SHORT);
				deleteRecursive(file);
			}
			if (file.delete()) {
				showToast("Deleting " + file.getName(), Toast.LENGTH_SHORT);
				files.remove((int) acmi.id);
				dataAdapter.notifyDataSetChanged();
			}
			// Reloads from disk whatever the delete result, so the list matches storage.
			this.getDirectory(currentPath);
			break;
			
		case CONTEXT_MENU_UNZIP:
			// The dialog is created before the task starts, so onProgressUpdate has a dialog to
			// update.
			showProgressDialog("Extracting archive", file.getName());
			new UnzipTask().execute(file);
			break;
			
		}
		
		return super.onContextItemSelected(item);
	}

	/**
	 * Replaces progressDialog; UnzipTask updates and dismisses whatever dialog this field holds at
	 * the time.
	 */
	void showProgressDialog(String title, String message){
		
		progressDialog = new ProgressDialog(this.getActivity());
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle(title);
		progressDialog.setMessage(message);
		progressDialog.show();
	}

	void showToast(String message, int duration){
		
		Toast.makeText(this.getActivity(), message, duration).show();

	}
	
	void showLocalItemInfo(File f) {
		LocalStorageItemInfo itemInfo = new LocalStorageItemInfo(f);
		itemInfo.process();
		
		String title = f.getName() + (f.isDirectory()? " (folder)":" (file)");
		
		String msg="";
		
		// For a folder, e.g. "Files: 5\nFolders: 3\nSize: " plus the formatted total; a plain file
		// gets only the size line.
		if (f.isDirectory()) {
			msg += "Files: " + itemInfo.getFilesCount() + "\n";
			if (itemInfo.getDirectoriesCount() > 0) {
				msg += "Folders: " + itemInfo.getDirectoriesCount()+ "\n";
			}
		}
		msg += "Size: " + HttpTransferHelper.getSizeString(itemInfo.getTotalSize());
		
		ItemInfoFragment dialog = new ItemInfoFragment();
		dialog.setTitle(title).setMessage(msg).show(this.getActivity().getFragmentManager(), "item_info");
		
	}
	
	/**
	 * Depth first: children are deleted before their parent so the parent is empty when its own
	 * delete runs.
	 */
	void deleteRecursive(File root) {
		if (root.isDirectory())
	        for (File child : root.listFiles())
	            deleteRecursive(child);
		root.delete();
	}
	
	// Classes
	
	private class LocalStorageItemInfo {

		private long totalSize = 0;
		private int files = 0;
		private int directories = 0;
		private File root;
		private long process_time = 0;
		
		public LocalStorageItemInfo(File root) {
			this.root = root;
		}
		
		public int getFilesCount() {
			return files;
		}

		public int getDirectoriesCount() {
			return directories;
		}

		public long getTotalSize() {
			return totalSize;
		}

		/**
		 * A plain file counts as 1 file of its own length; a directory is walked over its whole
		 * tree.
		 */
		public void process(){
			long time = System.currentTimeMillis();
			if (root.isDirectory()) {
				processDirectory(root);
			} else {
				files = 1;
				totalSize = root.length();
			}
			process_time = System.currentTimeMillis() - time;
		}
		
		private void processDirectory(File dir) {
			// The directory itself is counted, so a folder holding two subfolders reports 3
			// directories, and one without subfolders reports 1.
			directories++;
			for (File child : dir.listFiles()) {
				if (child.isDirectory()) {
					processDirectory(child);
				}
				if (child.isFile()) {
					files++;
					totalSize += child.length();
				}
			}
		}
		
	}
	
	/**
	 * Takes the archive as its input and returns the number of entries read, or -1 on an I/O
	 * failure; doInBackground runs on a worker thread and the other callbacks on the UI thread.
	 */
	private class UnzipTask extends AsyncTask<File, Integer, Integer>{
		
		private static final String TAG = "UnzipTask";
		private File zipFile;
		private File targetDir;
		private int archiveEntries = 0;

		public UnzipTask() {
			super();
		}
		
		public UnzipTask setTargetDirectory(File dir){
			this.targetDir = dir;
			return this;
		}
		
		@Override
		protected Integer doInBackground(File... params) {
			
			this.zipFile = params[0];
			
			try {
				// The entry count is read up front only to size the progress bar; if the archive
				// cannot be opened here, it stays 0 and extraction still proceeds.
				ZipFile zf = new ZipFile(zipFile);
				archiveEntries = zf.size();
				zf.close();
			} catch (ZipException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			if (targetDir == null) {
				// Defaults to the archive's own folder, which gives the "extract here" behaviour.
				targetDir = zipFile.getParentFile();
			}
			
			final int BUFFER_SIZE = 8192;

			int count = 0;
			
			ZipInputStream zip = null;
			try {
				zip = new ZipInputStream(
						new BufferedInputStream(new FileInputStream(zipFile)));
				// The trailing separator makes the prefix test match whole path components: with
				// target /d, an entry resolving to /d2/x would pass a bare "/d" prefix but fails
				// "/d/".
				String targetPath = targetDir.getCanonicalPath() + File.separator;
				ZipEntry ze = null;
				while ((ze = zip.getNextEntry()) != null) {
					// Counted before the path check, so skipped entries still advance the progress
					// and the returned total.
					count++;
					String path = ze.getName();
					
					File unzipFile = new File(targetDir, path);
					// skip entries that would be written outside the target directory
					if (!unzipFile.getCanonicalPath().startsWith(targetPath)) {
						continue;
					}
					
					// if dir
					if (ze.isDirectory()) {
						if(!unzipFile.isDirectory()) {
							if (!unzipFile.mkdirs()) {
							  // A failed mkdirs aborts the whole extraction through the
							  // FileNotFoundException handler, which returns -1.
							  throw new FileNotFoundException("Failed to ensure directory: " + 
							                                  unzipFile.getAbsolutePath());
							}
						}
						this.publishProgress(count);
					} else {
						File parentDir = unzipFile.getParentFile();
						if(!parentDir.isDirectory()) {
							if (!parentDir.mkdirs()) {
							  throw new FileNotFoundException("Failed to ensure directory: " + 
							                                  parentDir.getAbsolutePath());
							}
						}
						FileOutputStream out = null;
						try {
							out = new FileOutputStream(unzipFile);
							int read = 0;
							byte[] buffer = new byte[BUFFER_SIZE];
							// ZipInputStream.read returns -1 at the end of the current entry, not
							// the archive, so this loop copies just one entry.
							while ((read = zip.read(buffer)) != -1) {
								out.write(buffer, 0, read);
							}
							this.publishProgress(count);
						} finally {
							if (out != null) {
								out.close();
							}
						}
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return -1;
			} catch (IOException e) {
				e.printStackTrace();
				return -1;
			} finally {
				if (zip != null) {
					try {
						zip.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
			return count;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			if(progressDialog != null){
				// The maximum is set on every update because archiveEntries is only filled in by
				// the background step.
				progressDialog.setMax(this.archiveEntries);
				progressDialog.setProgress(values[0]);
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (result < 0) {
				showToast("Extracting " + zipFile.getName() + " failed", Toast.LENGTH_LONG);
			}
			// Reloads the listing even after a failure, so partly extracted files show up.
			getDirectory(currentPath);
			if(progressDialog!=null){
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
		
	}

	/**
	 * Must stay public and static so the framework can re-create this dialog fragment through its
	 * no-argument constructor.
	 */
	public static class ItemInfoFragment extends DialogFragment {
		private String title;
		private String msg;
		
		/**
		 * The chained setters must be called before show, since onCreateDialog reads these fields
		 * to build the dialog.
		 */
		public ItemInfoFragment setTitle(String title){
			this.title = title;
			return this;
		}

		public ItemInfoFragment setMessage(String msg){
			this.msg = msg;
			return this;
		}

		
		@Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        // Use the Builder class for convenient dialog construction
	        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        builder.setMessage(this.msg)
	               .setTitle(this.title)
	               .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
	                   @Override
	                   public void onClick(DialogInterface dialog, int id) {
	                       // closing is handled by the dialog itself
	                   }
	               });
	        // Create the AlertDialog object and return it
	        return builder.create();
		}
	}

}
