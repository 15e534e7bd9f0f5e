package com.crashlytics.android;

/**
 * Stand-in for the crash-reporting kit, which no registry here serves: MainActivity only creates
 * it and hands it to Fabric.with.
 */
public class Crashlytics {
}
