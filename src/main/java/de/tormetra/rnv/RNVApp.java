package de.tormetra.rnv;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import de.ixrolor.baselib.logic.BaseApp;
import de.tormetra.rnv.util.RESTUtil;
import de.tormetra.tafdroid.Log;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * The transit app's Application: fills the app info the library reads and points the REST
 * helpers at the server.
 */
public class RNVApp extends BaseApp {

	public static RNVApp getInstance() {
		return (RNVApp) BaseApp.getInstance();
	}

	@Override
	public void onCreate() {
		// BaseApp.onCreate builds the user agent from appInfo, so appInfo is filled first.
		initAppInfo(new AppBuildSettings());
		appInfo.name = getString(R.string.app_name);
		// The region key that every REST path of this app uses.
		appInfo.internalName = "rnv";
		appInfo.id = getPackageName();
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			appInfo.version = pi.versionName;
			appInfo.internalVersion = String.valueOf(pi.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("RNVApp", "Failed to read the package version", e);
		}
		RESTUtil.setBasisUrl(new AppBuildSettings().getServerURL() + "/ixrolor2/rest");
		super.onCreate();
	}

	@Override
	public URL getRootUrl() throws MalformedURLException {
		return new URL(new AppBuildSettings().getServerURL());
	}

	/**
	 * True when the previous version kept the library's data in ".dat" files, which BaseApp then
	 * moves into the preferences.
	 */
	@Override
	protected boolean isDataTransferUpdate() {
		return new File(getFilesDir(), "version_code.dat").exists();
	}
}
