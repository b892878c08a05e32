/*
 * Initialises Universal Image Loader once and loads the login state when the application starts.
 * The user lives in AppConfig under the "user.*" keys; login and loginUid are a copy derived from
 * the stored uid by initLoginInfo, which saveLoginInfo re-runs after writing and Logout resets
 * along with removing the keys.
 */
package com.quademex.tripshow.common;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.quademex.tripshow.bean.UserInfo;

import java.io.File;
import java.util.Properties;

/**
 * The application. Keeps the logged-in user in AppConfig (keys "user.*") and sets up Universal
 * Image Loader.
 */
public class AppContext extends Application {
	private static final String KEY_UID = "user.uid";
	private static final String KEY_NAME = "user.name";
	private static final String KEY_EMAIL = "user.email";
	private static final String KEY_PWD = "user.pwd";
	private static final String KEY_AVATAR = "user.avatar";
	private static final String KEY_GENDER = "user.gender";
	private static final String KEY_DISTANCE = "user.distance";

	/**
	 * login and loginUid change together: login is true exactly when loginUid is non-empty.
	 */
	private boolean login;
	private String loginUid = "";

	@Override
	public void onCreate() {
		super.onCreate();
		// The isInited check keeps init from running a second time if the loader was already set
		// up in this process.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		}
		initLoginInfo();
	}

	public boolean isLogin() {
		return login;
	}

	/**
	 * The stored user, read afresh; absent values are "" (0 for distance). Changes to it are kept
	 * only through saveLoginInfo.
	 */
	public UserInfo getLoginInfo() {
		AppConfig config = AppConfig.getAppConfig(this);
		UserInfo user = new UserInfo();
		user.setUid(value(config, KEY_UID));
		user.setName(value(config, KEY_NAME));
		user.setEmail(value(config, KEY_EMAIL));
		user.setPwd(value(config, KEY_PWD));
		user.setAvatar(value(config, KEY_AVATAR));
		user.setGender(value(config, KEY_GENDER));
		try {
			// A stored distance such as "12" gives 12; an empty or non-numeric value, as before
			// any save, throws NumberFormatException and becomes 0.
			user.setDistance(Integer.parseInt(value(config, KEY_DISTANCE)));
		} catch (NumberFormatException e) {
			user.setDistance(0);
		}
		return user;
	}

	/**
	 * Reads the login state from the stored user: logged in when it has a uid.
	 */
	public void initLoginInfo() {
		String uid = getLoginInfo().getUid();
		// uid is never null here, since value() turns a missing key into "".
		login = uid.length() > 0;
		loginUid = uid;
	}

	/**
	 * Stores the user and logs it in. Null fields are stored as "".
	 */
	public void saveLoginInfo(UserInfo user) {
		AppConfig config = AppConfig.getAppConfig(this);
		Properties props = new Properties();
		props.setProperty(KEY_UID, nonNull(user.getUid()));
		props.setProperty(KEY_NAME, nonNull(user.getName()));
		props.setProperty(KEY_EMAIL, nonNull(user.getEmail()));
		props.setProperty(KEY_PWD, nonNull(user.getPwd()));
		props.setProperty(KEY_AVATAR, nonNull(user.getAvatar()));
		props.setProperty(KEY_GENDER, nonNull(user.getGender()));
		props.setProperty(KEY_DISTANCE, String.valueOf(user.getDistance()));
		// initLoginInfo then reads back what was stored, so a user saved with an empty uid leaves
		// the app logged out.
		config.set(props);
		initLoginInfo();
	}

	/**
	 * The logged-in user's id, "" when logged out.
	 */
	public String getLoginUid() {
		return loginUid;
	}

	/**
	 * Removes the stored user.
	 */
	public void Logout() {
		// Only the user keys are removed; other AppConfig entries, such as MainActivity's
		// first_start, stay.
		AppConfig.getAppConfig(this).remove(KEY_UID, KEY_NAME, KEY_EMAIL, KEY_PWD, KEY_AVATAR,
				KEY_GENDER, KEY_DISTANCE);
		login = false;
		loginUid = "";
	}

	/**
	 * Empties the cache directories and Universal Image Loader's memory and disc caches. Safe off
	 * the main thread.
	 */
	public void clearAppCache() {
		deleteContents(getCacheDir());
		deleteContents(getExternalCacheDir());
		ImageLoader loader = ImageLoader.getInstance();
		if (loader.isInited()) {
			loader.clearMemoryCache();
			loader.clearDiscCache();
		}
	}

	/**
	 * This app's package info; null if the package manager does not know it.
	 */
	public PackageInfo getPackageInfo() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	private static String value(AppConfig config, String key) {
		return nonNull(config.get(key));
	}

	private static String nonNull(String s) {
		return s == null ? "" : s;
	}

	private static void deleteContents(File dir) {
		// A null dir, as getExternalCacheDir gives when external storage is unavailable, or a
		// plain file gives null children and ends the recursion.
		File[] children = dir == null ? null : dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			// Children are emptied before being deleted, since File.delete fails on a non-empty
			// directory; the cache directories themselves are kept.
			deleteContents(child);
			child.delete();
		}
	}
}
