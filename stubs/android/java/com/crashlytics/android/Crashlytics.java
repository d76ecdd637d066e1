package com.crashlytics.android;

/**
 * Stand-in for the Crashlytics kit (com.crashlytics.android.Crashlytics), which is not served by
 * any Maven repository here. The app only creates it to hand it to Fabric.with, so it holds no
 * state and reports nothing.
 */
public class Crashlytics {
}
