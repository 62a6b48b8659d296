/*
 * Stand-in for the ad service's SDK (not the real library): it records nothing and goes online for
 * nothing, so the screens run without ads.
 */
package net.youmi.android;

public class AdManager {

	public static void init(String appId, String appSecret, int interval, boolean testMode, String version) {
	}
}
