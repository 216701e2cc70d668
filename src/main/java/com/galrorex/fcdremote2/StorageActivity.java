/*
 * Builds an action-bar screen with five tabs, each bound to its own fragment class and tag. On its
 * first selection, a tab's MyTabListener creates its fragment and adds it to the content area
 * under its tag. After that it only attaches and detaches that same instance as tabs change.
 * requestTabSwitch lets other code select a tab by index, following the order the tabs are added:
 * Local 0, FCD 1, Server 2, Transfers 3, Server browser 4.
 */
package com.galrorex.fcdremote2;

import android.app.ActionBar;
import android.app.ActionBar.Tab;
import android.app.ActionBar.TabListener;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;

import com.galrorex.android.net.fcd.NetServiceManager;

public class StorageActivity extends Activity implements TabSwitchListener {

	private static final String TAG = "LocalStorageActivity";
	private NetServiceManager netServiceManager;
	
	ListView listView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		netServiceManager = NetServiceManager.getInstance();
		// The manager is only used here to log the session address.
		Log.v(TAG, "session address:" + netServiceManager.getSessionAddress());
		ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setTitle("FCD Transfer Manager");
		
		// The action bar selects the first tab added, so the Local fragment is created during
		// onCreate.
		ActionBar.Tab tab = actionBar.newTab();
		tab.setText("Local");
		// The tag also serves as the fragment manager tag, so each of the five must differ for a
		// restored fragment to be found again.
		TabListener tabListener = new MyTabListener<LocalStorageFragment>(this, "local", LocalStorageFragment.class); 
		tab.setTabListener(tabListener);
		actionBar.addTab(tab);
		
		ActionBar.Tab tab2 = actionBar.newTab();
		tab2.setText("FCD");
		TabListener tabListener2 = new MyTabListener<FcdRemoteStorageFragment>(this, "fcd", FcdRemoteStorageFragment.class); 		
		tab2.setTabListener(tabListener2);
		actionBar.addTab(tab2);
		
		ActionBar.Tab tab3 = actionBar.newTab();
		tab3.setText("Server");
		TabListener tabListener3 = new MyTabListener<ServerTestFragment>(this, "server", ServerTestFragment.class); 		
		tab3.setTabListener(tabListener3);
		actionBar.addTab(tab3);
		
		ActionBar.Tab tab4 = actionBar.newTab();
		tab4.setText("Transfers");
		TabListener tabListener4 = new MyTabListener<TransfersFragment>(this, "transfers", TransfersFragment.class); 		
		tab4.setTabListener(tabListener4);
		actionBar.addTab(tab4);
		
		ActionBar.Tab tab5 = actionBar.newTab();
		tab5.setText("Server browser");
		TabListener tabListener5 = new MyTabListener<ServerBrowserFragment>(this, "serverbrowser", ServerBrowserFragment.class); 		
		tab5.setTabListener(tabListener5);
		actionBar.addTab(tab5);
		
		actionBar.show();
		// Fragments go into android.R.id.content, the same container this layout fills, not into a
		// view inside this layout.
		setContentView(R.layout.activity_localstorage);
		
		listView = findViewById(R.id.listView1);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	
	/**
	 * The index is zero-based in the order the tabs were added; selecting a tab runs the
	 * listeners' unselect and select callbacks.
	 */
	public void requestTabSwitch(int index) {
		getActionBar().setSelectedNavigationItem(index);
	}
	
	/**
	 * One listener per tab keeps a single fragment instance across selections.
	 */
	public static class MyTabListener<T extends Fragment> implements TabListener {

		private Fragment fragment;
		private Activity activity;
		private String tag;
		private Class cls;

		protected MyTabListener(Activity activity, String tag, Class<T> cls) {
			this.activity = activity;
			this.tag = tag;
			this.cls = cls;
		}
		
		@Override
		public void onTabSelected(Tab tab, FragmentTransaction fragmentTransaction) {
			
			if (fragment == null) {
				// the one the system restored when the activity was recreated
				fragment = this.activity.getFragmentManager().findFragmentByTag(this.tag);
			}
			// If no fragment exists yet, one is created from the class name and added under the
			// tag, which is what the lookup above finds after the activity is recreated.
			if (fragment == null) {
				fragment = Fragment.instantiate(this.activity, cls.getName());
				fragmentTransaction.add(android.R.id.content,  fragment, this.tag);
			}
			else {
				// Reattaching keeps the fragment instance and its state, and rebuilds only its
				// view hierarchy.
				fragmentTransaction.attach(fragment);
			}
			
		}

		@Override
		public void onTabUnselected(Tab tab,
				FragmentTransaction fragmentTransaction) {
			// The fragment is null only if the tab was never selected, and then there is nothing
			// to detach.
			if (fragment != null)
				fragmentTransaction.detach(fragment);
		}

		/**
		 * Reselecting a tab leaves its fragment as it is.
		 */
		@Override
		public void onTabReselected(Tab tab,
				FragmentTransaction fragmentTransaction) {
			
		}
	
	}

}
