/*
 * Base Application for the app. On startup it publishes itself as a static singleton and sets up
 * the shared preferences helper, the user agent and the client ID. It then compares the stored and
 * installed version codes, builds the REST client from the subclass's root URL and runs preference
 * migrations when the app was updated. Finally it loads the cached Region, hands its modules to
 * the REST client and loads the user profile. appInfo must be set before onCreate reaches
 * buildUserAgent, which reads it.
 */
package de.ixrolor.baselib.logic;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.webkit.WebView;

import de.ixrolor.baselib.logic.objects.Region;
import de.ixrolor.baselib.logic.objects.UserProfile;
import de.ixrolor.baselib.server.IxroLorRest;
import de.ixrolor.baselib.util.BasePreferencesUtility;
import de.tormetra.tafdroid.Log;
import de.tormetra.tafdroid.RandomCode;
import de.tormetra.tafdroid.file.InternalFile;
import de.tormetra.tafdroid.server.ServerRequest;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseApp extends Application {

    private Map<Class<?>, Class<?>> classMap = new HashMap<Class<?>, Class<?>>();
    /**
     * Static, so getPrefUtility serves the same helper to code that reaches the app through
     * getInstance; it is assigned in onCreate.
     */
    protected static BasePreferencesUtility sharedPrefsUtility;
    protected IxroLorRest ixroLorRest;
    public static class AppInfo {
        public String name;
        public String id;
        public String internalName;
        public String internalVersion;
        public String version;
        public boolean devInfosAvailable = false;
        public String facebookAppid;
        public boolean releaseVersion;
        public String clientType;
    }
    /**
     * Set in onCreate, so getInstance returns null until the Application has been created.
     */
    private static BaseApp instance = null;

    protected AppInfo appInfo;
    protected CampaignManager campaignManager = new CampaignManager(this);
    protected UserProfile userProfile = null;
    protected Region region = null;

    private String user_agent = "";
    private String client_id = "";

    /**
     * Sticky flag: once setNewInstallation(true) has been called, it never returns to false.
     */
    private boolean newInstallation = false;
    private int versionCode = 0;
    /**
     * Both codes stay 0 when unknown; getAppVersionCodes fills them in.
     */
    private int prevVersionCode = 0;

    public BaseApp() {
    }

    public static BaseApp getInstance() {
        return instance;
    }

    /**
     * onCreate builds the REST client from this; a malformed URL is logged and leaves ixroLorRest
     * unset.
     */
    public abstract URL getRootUrl() throws MalformedURLException;

    /**
     * When true during an update, onCreate copies file-stored data into shared preferences.
     */
    protected abstract boolean isDataTransferUpdate();

    public BasePreferencesUtility getPrefUtility() {
        return sharedPrefsUtility;
    }

    /**
     * Sets only the four build flags. buildUserAgent also reads name-independent fields such as
     * id, internalName and the versions, which are not set here.
     */
    protected void initAppInfo(BuildSettings buildSettings) {

        appInfo = new AppInfo();

        appInfo.devInfosAvailable = buildSettings.getDeveloperInfosAvailable();
        appInfo.releaseVersion = buildSettings.getIsReleaseVersion();
        appInfo.facebookAppid = buildSettings.getFacebookAppId();
        appInfo.clientType = buildSettings.getClientType();
    }

    protected String getInternalAppName() {
        return appInfo.internalName;
    }

    protected String getInternalAppVersion() {
        return appInfo.internalVersion;
    }

    public boolean isReleaseVersion() {
        return appInfo.releaseVersion;
    }

    public void setClientID(String client_id) {
        this.client_id = client_id;
    }

    public String getClientID() {
        return client_id;
    }

    public String getUserAgent() {
        Log.i("UserAgent", user_agent);

        return user_agent;
    }

    public void setUserAgent(String user_agent) {
        this.user_agent = user_agent;
    }

    public boolean isNewInstallation() {
        return newInstallation;
    }

    /**
     * ORs the argument into the flag, so false never clears it. While the flag is true, every call
     * rewrites install_date with the current time.
     */
    public void setNewInstallation(boolean newInstallation) {
        this.newInstallation |= newInstallation;
        if(this.newInstallation) {
            Log.i("ixroLor", "new installation detected");
            setInstallDate(System.currentTimeMillis());
        }
    }

    public int getPrevVersionCode() {
        return prevVersionCode;
    }

    /**
     * Example: a previous code of 38 with 40 installed is an update. A fresh install is excluded
     * by the new-installation flag even though its previous code of 0 is lower.
     */
    public boolean isUpdate() {
        return !isNewInstallation() && prevVersionCode < versionCode;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published first, so the later steps and other classes can reach the app through
        // getInstance.
        instance = this;
        sharedPrefsUtility = BasePreferencesUtility.getInstance(this);
        setUserAgent(buildUserAgent());
        // Runs before the update check, because prepareClientID sets the new-installation flag
        // that isUpdate reads.
        setClientID(prepareClientID());

        // Must come before isUpdate, which compares the codes this method fills in.
        getAppVersionCodes();

        try {
            android.util.Log.v("ixroLor", getRootUrl().toString());
            ixroLorRest = new IxroLorRest(getRootUrl());
        } catch (MalformedURLException e) {
            Log.e("ixroLor", "invalid base URL", e);
        }
        ServerRequest.setDefaultTimeout(25000, 25000);

        // The migrations depend on the previous version. Coming from 38 runs both the trim and the
        // split into separate preferences, coming from 39 runs only the split, and from 40 on runs
        // neither.
        if(isUpdate()) {
            Log.i("UPDATE", "TRUE");
            if (isDataTransferUpdate()) {
                // move preferences
                sharedPrefsUtility.writeFileDataToSharedPreferences();
            }
            if (getPrevVersionCode() < 39) {
                sharedPrefsUtility.trimPreferences();
            }
            if (getPrevVersionCode() < 40) {
                sharedPrefsUtility.writePrefsToFiles();
                sharedPrefsUtility.writeImportantToSeperatePrefs();
                sharedPrefsUtility.writeStatisticsToSeperatePrefs();
            }
        } else
            Log.i("UPDATE", "FALSE");

        // getRegion caches its result in region and returns non-null on every path, so
        // region.getModules can be read here.
        getRegion();
        ixroLorRest.setModules(region.getModules());

        // initialize user profile
        userProfile = new UserProfile();
        userProfile.initFromPreferences();
    }

    /**
     * Reuses the stored ID after trimming it. A missing or blank ID is replaced by a new one, and
     * the install is marked new.
     */
    protected String prepareClientID() {
        String client_id = sharedPrefsUtility.getStringFromPreferences("ixrolor_client_id", null);
        if (client_id != null) {
            client_id = client_id.trim();
        }

        if (client_id == null || "".equals(client_id)) {
            client_id = generateClientID();
            setNewInstallation(true);
        }

        return client_id;
    }

    /**
     * Appends the current epoch milliseconds to RandomCode.generateRandomCode(10) and stores the
     * result under ixrolor_client_id, so later starts reuse it.
     */
    protected String generateClientID() {
        String id = RandomCode.generateRandomCode(10) + (new Date().getTime());
        sharedPrefsUtility.writeStringToPreferences("ixrolor_client_id", id);
        return id;
    }

    /**
     * Format: internalName, " Client ", clientType, " v", internalVersion, "_", id, "_", version,
     * a space, then the WebView's default user agent. Any null appInfo field appears as the text
     * null.
     */
    protected String buildUserAgent() {
        WebView m_webview = new WebView(this);
        String userAgentData = m_webview.getSettings().getUserAgentString();
        String userAgent = "";
        userAgent += appInfo.internalName;
        userAgent += " Client ";
        userAgent += appInfo.clientType;
        userAgent += " v";
        userAgent += appInfo.internalVersion;
        userAgent += "_";
        userAgent += appInfo.id;
        userAgent += "_";
        userAgent += appInfo.version;
        userAgent += " ";
        userAgent += userAgentData;
        Log.i("ixroLor", "userAgent = " + userAgent);
        return userAgent;
    }

    /**
     * Reads the previous code from preferences and falls back to version_code.dat; a missing or
     * unparsable value counts as 0. Example: a stored "37" with 40 installed stores "40" and
     * records an update date. Because 37 is at most 37, it also flags needRegionConfigUpdate.
     */
    private void getAppVersionCodes() {
        String prevVersionString = sharedPrefsUtility.getStringFromPreferences("version_code", null);
        if(prevVersionString == null) {
            try {
                prevVersionString = new InternalFile(this).readFile("version_code.dat");
            } catch (IOException e) {
            }
        }
        if(prevVersionString == null) {
            Log.e("ixroLor", "previous version code is not available");
            prevVersionCode = 0;
        } else {
            try {
                prevVersionCode = Integer.parseInt(prevVersionString);
            } catch(Exception e) {
                Log.e("ixroLor", "Failed to parse previous version code: " + prevVersionString);
                prevVersionCode = 0;
            }
        }
        PackageManager pm = getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            versionCode = pi.versionCode;
            // Writes only when the code changed, so a start with an unchanged code leaves
            // preferences alone.
            if (versionCode != prevVersionCode) {
                // update the version code
                sharedPrefsUtility.writeStringToPreferences("version_code", versionCode + "");
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("ixroLor", "Failed to get the application version code");
            versionCode = 0;
        }

        if(versionCode > prevVersionCode) {
            setUpdateDate(System.currentTimeMillis());
        }

        // Also true for a fresh install or an unreadable code, since both give 0.
        if(prevVersionCode <= 37) {
            sharedPrefsUtility.writeBooleanToPreferences("needRegionConfigUpdate", true);
        }

        Log.i("ixroLor", "version codes: previous = " + prevVersionCode + ", current = " + versionCode);
    }

    /**
     * Stored as a decimal string; CampaignManager parses install_date back with Long.parseLong.
     */
    public void setInstallDate(long timestamp) {
        sharedPrefsUtility.writeStringToPreferences("install_date", "" + timestamp);
    }

    public void setUpdateDate(long timestamp) {
        sharedPrefsUtility.writeStringToPreferences("update_date", "" + timestamp);
    }

    public IxroLorRest rest() {
        return ixroLorRest;
    }

    /**
     * Loads the region lazily once and caches it. It first tries the JSON region string, taking
     * modules from the serverModules preference when that JSON has none. Otherwise it builds the
     * region from the separate region and region_id keys.
     */
    public Region getRegion() {
        if (region == null) {
            String regionString = sharedPrefsUtility.getRegionString();
            if (!TextUtils.isEmpty(regionString)) {
                try {
                    // A JSONException here leaves region null, which sends control to the fallback
                    // below.
                    region = RegionJSONParser.getRegion(new JSONObject(regionString));
                    if (region.getModules() == null) {
                        String modulesString = sharedPrefsUtility.getStringFromPreferences("serverModules", null);
                        if (!TextUtils.isEmpty(modulesString)) {
                            try {
                                region.setModules(ServerModulesJSONParser.getServerModules(new JSONArray(modulesString)));
                            } catch (JSONException e) {
                                Log.e("ixroLor", "Failed to retrieve server modules from the prefs", e);
                            }
                        }
                    }
                } catch (JSONException e) {
                    Log.e("ixroLor" ,"Failed to parse region preferences", e);
                }
            }
            if (region == null) {
                // fall back to the separately stored region keys

                String regionShortName = sharedPrefsUtility.getStringFromPreferences("region", null);

                String regionIdString = sharedPrefsUtility.getStringFromPreferences("region_id", null);
                // Example: a region_id of " 12 " gives 12 and an empty value keeps -1. A
                // non-number such as "abc" keeps -1 and also drops the short name.
                int regionID = -1;
                try {
                    if (!TextUtils.isEmpty(regionIdString)) {
                        regionID = Integer.valueOf(regionIdString.trim());
                    }
                } catch (NumberFormatException e) {
                    regionShortName = null;
                }

                region = new Region();
                region.setShortName(regionShortName) ;
                region.setId(regionID);
            }
        }
        return region;
    }


}
