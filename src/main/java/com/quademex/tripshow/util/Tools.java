/*
 * Stateless static helpers for screens: a device id, an MD5 hex digest, a show and hide pair for a
 * loading indicator, and checks on connectivity, location providers and an installed package.
 * Every method takes what it needs as arguments. stopLoading undoes what startLoading does on the
 * same two views. Both skip null views, so a layout without an indicator still works.
 */
package com.quademex.tripshow.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quademex.tripshow.R;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Device, network and loading-indicator helpers.
 */
public class Tools {

	/**
	 * This device's id, the same on every call (see OpenUDID_manager).
	 */
	public static String getUDID(Context context) {
		OpenUDID_manager.sync(context);
		return OpenUDID_manager.getOpenUDID();
	}

	/**
	 * MD5 of the UTF-8 bytes as 32 lower-case hex digits.
	 */
	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff turns the signed byte into 0..255 so that %02x gives exactly two
				// digits; byte -1 becomes 255 and prints "ff". The 16 digest bytes give 32
				// characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Java platforms are required to provide MD5, so this path is not expected. The
			// exception is rethrown unchecked so callers need no throws clause.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Shows the loading layout and turns the loading image round (R.anim.rotate_sync) until
	 * stopLoading.
	 */
	public static void startLoading(Context context, ImageView loadingView, LinearLayout loadingLayout) {
		if (loadingLayout != null) {
			loadingLayout.setVisibility(View.VISIBLE);
		}
		if (loadingView != null) {
			// A new rotation is loaded on every call; clearAnimation in stopLoading is what ends
			// it.
			loadingView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rotate_sync));
		}
	}

	/**
	 * Stops the turning image and hides the loading layout.
	 */
	public static void stopLoading(Context context, ImageView loadingView, LinearLayout loadingLayout) {
		if (loadingView != null) {
			loadingView.clearAnimation();
		}
		if (loadingLayout != null) {
			loadingLayout.setVisibility(View.GONE);
		}
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null ConnectivityManager and the case with no active network both lead to false.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Whether the GPS location provider is switched on.
	 */
	public static boolean isGPSProviderAvaliable(Context context) {
		return isProviderEnabled(context, LocationManager.GPS_PROVIDER);
	}

	/**
	 * Whether the network (Wi-Fi and cell) location provider is switched on.
	 */
	public static boolean isWIFIProviderAvaliable(Context context) {
		return isProviderEnabled(context, LocationManager.NETWORK_PROVIDER);
	}

	private static boolean isProviderEnabled(Context context, String provider) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// A missing LocationManager counts as the provider being switched off.
		return lm != null && lm.isProviderEnabled(provider);
	}

	/**
	 * Whether Google Play services (package com.google.android.gms) is installed.
	 */
	public static boolean checkGoogleService(Context context) {
		try {
			// Flag 0 asks only for the basic package info. An absent package is reported by the
			// exception, not by a null result.
			context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
