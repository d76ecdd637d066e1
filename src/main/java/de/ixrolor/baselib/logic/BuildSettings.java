/*
 * Supplies the build flags and identifiers that initAppInfo copies into AppInfo.
 */
package de.ixrolor.baselib.logic;

public interface BuildSettings {

    public boolean getIsReleaseVersion();
    public boolean getDeveloperInfosAvailable();
    public String getFacebookAppId();
    public String getClientType();

}
