/*
 * Builds the settings screen from the preferences XML and keeps it in step with AppPreferences,
 * the app's own settings store. onCreate looks up five checkboxes and the device-address text
 * field and gives each a change listener that writes the new value into AppPreferences under its
 * own key; the checkbox listeners also show a toast. onStart reloads AppPreferences and pushes its
 * values back into the widgets, so the screen shows that store's values each time it becomes
 * visible. appPrefs is set in onCreate, before either path uses it.
 */
package com.galrorex.fcdremote2;

import android.os.Bundle;
import android.widget.Toast;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

public class PrefsFragment extends PreferenceFragmentCompat {

    /**
     * Shared by every change listener and by getPrefs; null until onCreate fetches the instance.
     */
    AppPreferences appPrefs = null;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Inflates the tree that findPreference searches; PreferenceFragmentCompat calls this from
        // its own onCreate.
        setPreferencesFromResource(R.xml.preferences, rootKey);
    }

    /**
     * Looked up once in onCreate and used without null checks, so every key must exist in the XML
     * resource.
     */
    CheckBoxPreference prefAutoConnect = null, prefKeepAwake = null, prefDeviceDiscovery = null, prefCheckUpdate = null, prefTestMode = null;
	EditTextPreference prefLastDeviceAddress = null;
	/**
	 * Holds the address last entered or loaded; after getPrefs it is never null.
	 */
	String lastDeviceAddress;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come before the lookups below, because super.onCreate runs onCreatePreferences and
        // builds the preference tree.
        super.onCreate(savedInstanceState);
        prefAutoConnect = findPreference("prefAutoConnect");
        prefKeepAwake = findPreference("prefKeepAwake");
        prefDeviceDiscovery = findPreference("prefDeviceDiscovery");
        prefLastDeviceAddress = findPreference("prefLastDeviceAddress");
        prefCheckUpdate = findPreference("prefCheckUpdate");
        prefTestMode = findPreference("prefTestMode");
        // Uses the fragment's context, so this must run while the fragment is attached.
        appPrefs = AppPreferences.getInstance(getContext());

        // The listener runs before the checkbox changes, so isChecked still reports the old state
        // and the stored value is its inverse; newValue is not read.
        prefAutoConnect.setOnPreferenceChangeListener(
            new Preference.OnPreferenceChangeListener() {
                @Override
				public boolean onPreferenceChange(final Preference preference, Object newValue) {
					final CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
					boolean value = false;
                    String msg;
					// For example, tapping a box that was checked gives isChecked true here, so
					// the toast says OFF and false is stored.
					if (checkBoxPreference.isChecked()) {
                        msg = "The AutoConnect has been set OFF";
						value = false;
					} else {
                        msg = "The AutoConnect has been set ON";
						value = true;
					}
                    Toast toast = Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT);
                    toast.show();
                    // Stored under a key separate from the checkbox's own "prefAutoConnect" key,
                    // which the framework handles once true is returned.
                    appPrefs.storeBoolean("auto_connect", value);
					// Returning true lets the checkbox take the new state; AppPreferences has
					// already been written either way.
					return true;
				}
			});

        // Same inversion as the auto-connect listener, stored under "keep_awake".
        prefKeepAwake.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(final Preference preference, Object newValue) {
                        final CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
                        boolean value = false;
                        String msg;
                        if (checkBoxPreference.isChecked()) {
                            msg = "The KeepAwake has been set OFF";
                            value = false;
                        } else {
                            msg = "The KeepAwake has been set ON";
                            value = true;
                        }
                        Toast toast = Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT);
                        toast.show();
                        appPrefs.storeBoolean("keep_awake", value);
                        return true;
                    }
                });

		// Device Discovery Preference
        prefDeviceDiscovery.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    // Same inversion, stored under "device_discovery".
                    @Override
                    public boolean onPreferenceChange(final Preference preference, Object newValue) {
                        final CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
                        boolean value = false;
                        String msg;
                        if (checkBoxPreference.isChecked()) {
                            msg = "The Device Discovery has been set OFF";
                            value = false;
                        } else {
                            msg = "The Device Discovery has been set ON";
                            value = true;
                        }
                        Toast toast = Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT);
                        toast.show();
                        appPrefs.storeBoolean("device_discovery", value);
                        return true;
                    }
				});

		// Last Device Preference
		
        prefLastDeviceAddress.setOnPreferenceChangeListener(
            new Preference.OnPreferenceChangeListener() {
                @Override
				public boolean onPreferenceChange(final Preference preference, Object newValue) {
					// the preference still holds the old text here, so store the new value
					lastDeviceAddress = (String) newValue;
                    // Stored exactly as entered, with no trimming or format check.
                    appPrefs.storeString("last_device_address", lastDeviceAddress);
					return true;
				}
			});

        // Same inversion, stored under "check_update".
        prefCheckUpdate.setOnPreferenceChangeListener(
            new Preference.OnPreferenceChangeListener() {
                @Override
				public boolean onPreferenceChange(final Preference preference, Object newValue) {
					final CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
					boolean value = false;
                    String msg;
					if (checkBoxPreference.isChecked()) {
                        msg = "Check For Update has been set OFF";
						value = false;
					} else {
                        msg = "Check For Update has been set ON";
						value = true;
					}
                    Toast toast = Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT);
                    toast.show();
                    appPrefs.storeBoolean("check_update", value);
					return true;
				}
			});

        // Same inversion, stored under "test_mode".
        prefTestMode.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(final Preference preference, Object newValue) {
                        final CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
                        boolean value = false;
                        String msg;
                        if (checkBoxPreference.isChecked()) {
                            msg = "Test mode has been set OFF";
                            value = false;
                        } else {
                            msg = "Test mode has been set ON";
                            value = true;
                        }
                        Toast toast = Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT);
                        toast.show();
                        appPrefs.storeBoolean("test_mode", value);
                        return true;
                    }
                });
    }

    @Override
    public void onStart() {
        // Runs after onCreate and again each time the fragment comes back into view, so the
        // widgets are reloaded every time.
        super.onStart();
        getPrefs();
    }

    private void getPrefs() {
        // Called before any of the fields below is read.
        appPrefs.updateValues();
        // A null stored address becomes "", so the text field never receives null.
        lastDeviceAddress = (appPrefs.last_device_address != null ? appPrefs.last_device_address : "");
        // setChecked does not call the change listeners, so reloading neither shows toasts nor
        // writes back to AppPreferences.
        prefAutoConnect.setChecked(appPrefs.auto_connect);
        prefDeviceDiscovery.setChecked(appPrefs.device_discovery);
        prefKeepAwake.setChecked(appPrefs.keep_awake);
        prefCheckUpdate.setChecked(appPrefs.check_update);
        prefTestMode.setChecked(appPrefs.test_mode);
        prefLastDeviceAddress.setText(lastDeviceAddress);
    }
}
