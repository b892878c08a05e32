/*
 * Holds app-wide constants and a key-value settings store kept as a Properties file named config
 * in the app's private config directory. Every read loads the whole file again through get().
 * Every write is read-modify-write: set and remove load the current properties, change them in
 * memory and rewrite the full file through setProps. The instance from getAppConfig needs a
 * Context, because all file access goes through the stored one.
 */
package com.quademex.tripshow.common;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class AppConfig {
	public static final String SYNC_SERVICE_NAME = "com.quademex.tripshow.service.SyncTripService";
	public static final String HTTP_SOURCE_URL = "http://travel-host.example/";
	public static final String SERVER_HOST = "travel-host.example";
	
	public static final String ABOUT_US_URL = HTTP_SOURCE_URL + "web/term.cfm";
	public static final String ABOUNT_FAQ_URL = HTTP_SOURCE_URL + "web/faq.cfm";
	public static final String ABOUT_PRIVATE_URL = HTTP_SOURCE_URL + "web/privacy.cfm";
	
	public static final int TapAction = 3;

	public static final int ScrollAction = 1;

	public static final int MatrixAction = 2;
	private static final String APP_CONFIG = "config";

	/**
	 * These folder paths are built once, when the class loads, from the external storage root.
	 * Each ends with a slash, so file names can be appended directly.
	 */
	public static final String AUDIO_PATH = Environment.getExternalStorageDirectory().getPath() + "/tripshow/audio/";

	public static final String IMAGE_COVER_DIR = Environment.getExternalStorageDirectory().getPath()
			+ "/tripshow/cover/";
	public static final String IMAGE_MEDIA_DIR = Environment.getExternalStorageDirectory().getPath()
			+ "/tripshow/media/";

	public static final String VOICE_MEIDA_DIR = Environment.getExternalStorageDirectory().getPath()
			+ "/tripshow/voice/";

	public static final String IMAGE_AVATAR_DIR = Environment.getExternalStorageDirectory().getPath()
			+ "/tripshow/avatar/";

	private Context mContext;
	private static AppConfig appConfig;

	/**
	 * Only the first caller's Context is kept; later calls return the same instance and ignore
	 * their argument.
	 */
	public static AppConfig getAppConfig(Context context) {
		if (appConfig == null) {
			appConfig = new AppConfig();
			appConfig.mContext = context;
		}
		return appConfig;
	}

	/**
	 * Reads the file anew on each call. Returns null for a missing key, and also when the file
	 * cannot be read, since get() then yields an empty Properties.
	 */
	public String get(String key) {
		Properties props = get();
		return (props != null) ? props.getProperty(key) : null;
	}

	/**
	 * Any failure to open or parse the file is swallowed and an empty Properties is returned, so a
	 * missing file looks the same as an empty one. The close sits in its own catch because fis is
	 * still null when opening fails.
	 */
	public Properties get() {
		FileInputStream fis = null;
		Properties props = new Properties();
		try {
			// 读取app_config目录下的config
			File dirConf = mContext.getDir(APP_CONFIG, Context.MODE_PRIVATE);
			fis = new FileInputStream(dirConf.getPath() + File.separator
					+ APP_CONFIG);

			props.load(fis);
		} catch (Exception e) {
		} finally {
			try {
				fis.close();
			} catch (Exception e) {
			}
		}
		return props;
	}

	/**
	 * Overwrites the whole file with p. Errors are only printed, so the caller never learns that a
	 * write failed.
	 */
	private void setProps(Properties p) {
		FileOutputStream fos = null;
		try {
			// 把config建在(自定义)app_config的目录下
			File dirConf = mContext.getDir(APP_CONFIG, Context.MODE_PRIVATE);
			File conf = new File(dirConf, APP_CONFIG);
			fos = new FileOutputStream(conf);

			p.store(fos, null);
			fos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				fos.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Merges ps over the stored values: keys absent from ps keep their old values, and keys
	 * present in both take the new ones.
	 */
	public void set(Properties ps) {
		Properties props = get();
		props.putAll(ps);
		setProps(props);
	}

	public void set(String key, String value) {
		Properties props = get();
		props.setProperty(key, value);
		setProps(props);
	}

	/**
	 * Removing an absent key changes nothing, but the file is still rewritten.
	 */
	public void remove(String... key) {
		Properties props = get();
		for (String k : key)
			props.remove(k);
		setProps(props);
	}
}
