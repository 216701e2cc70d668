/*
 * Holds the app's package name, version code and check URL, plus two validation switches that
 * UpdateManager reads when it judges remote info. The Builder fills a single instance. autoInit
 * reads the name and version code from the package manager and stores the Context that
 * UpdateManager uses to start UpdateActivity.
 */
package com.galrorex.android.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The installed application and where and how to check for its update.
 */
public class UpdateSettings {

	public String packageName;
	public int appVersionCode;
	public String checkUrl;
	public boolean validatePackageName;
	public boolean validateApiVersion;
	Context context;

	public static class Builder {

		private final UpdateSettings settings = new UpdateSettings();

		/** Takes the package name and version from the package manager. */
		public Builder autoInit(Context context) {
			settings.context = context;
			settings.packageName = context.getPackageName();
			try {
				PackageInfo info = context.getPackageManager().getPackageInfo(settings.packageName, 0);
				settings.appVersionCode = info.versionCode;
			} catch (PackageManager.NameNotFoundException e) { }
			return this;
		}

		public Builder setCheckUrl(String url) {
			settings.checkUrl = url;
			return this;
		}

		public Builder setValidatePackageName(boolean validate) {
			settings.validatePackageName = validate;
			return this;
		}

		public Builder setValidateApiVersion(boolean validate) {
			settings.validateApiVersion = validate;
			return this;
		}

		public UpdateSettings build() {
			return settings;
		}
	}
}
