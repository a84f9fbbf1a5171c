/*
 * Helpers for the camera app: a Wi-Fi state check, time formatting, background sound playback,
 * SSID quote handling, choosing the local storage directory by device type, recognizing camera
 * access points by SSID prefix, and mapping video paths between full-size and small copies.
 */
package com.selnelor.cameralib.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;

import com.selnelor.cameralib.R;

import java.io.File;
import java.io.IOException;

public class Utility {
	public static final String TAG = "Utility";
    /**
     * Raw resource ids meant for playSound.
     */
    public static final int SOUND_CAMERA_CLICK = R.raw.sound_camera_click;
    public static final int SOUND_VIDEO_RECORD = R.raw.sound_video_record;

	/**
	 * Reports only whether Wi-Fi is switched on, not which network is joined.
	 */
	public static boolean isDeviceAvailable(Context context) {
		boolean isWifiEnabled;
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		isWifiEnabled = wifiManager.isWifiEnabled();
		LogHelper.d(TAG, "isWifiEnabled = " + isWifiEnabled);
		return isWifiEnabled;
	}

	/**
	 * For example, 3725 seconds gives 1 h, 2 min, 5 s, which prints as "01:02:05"; hours are not
	 * wrapped at 24.
	 */
	public static String time2String(int sec) {
		int hour = sec / 3600;
		int min = (sec % 3600) / 60;
		int second = sec % 60;

		return String.format("%02d:%02d:%02d", hour, min, second);
	}

	public static void playSound(final Context context, final int sound) {
		new Thread() {
			@Override
			public void run() {
				// Each call gets its own player on a new thread; the completion listener releases
				// it after playback, and the catch releases it on failure.
				final MediaPlayer player = new MediaPlayer();
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						player.release();
					}
				});
				// Builds an android.resource URI from the package name and the numeric resource
				// id.
				String path = String.format("android.resource://%s/%d", context.getPackageName(), sound);
				try {
					player.setDataSource(context, Uri.parse(path));
					player.prepare();
					player.start();
				} catch (IOException e) {
					e.printStackTrace();
					player.release();
				}
			}
		}.start();
	}

	public static String removeDoubleQuote(String string) {
		if (string == null) {
			return null;
		}
		// Strips one pair only when both ends are quotes, so "\"cam\"" becomes cam, while "\"cam"
		// is returned unchanged.
		if (string.startsWith("\"") && string.endsWith("\"")) {
			return string.substring(1, string.length() - 1);
		}
		return string;
	}

	public static String doubleQuote(String string) {
		if (string == null) {
			return null;
		}
		if (string.startsWith("\"") && string.endsWith("\"")) {
			return string;
		}
		return String.format("\"%s\"", string);
	}

	public static File getLocalDataPath(Context context) {
		File localDataPath;
		// When external storage is not mounted, the app's private files directory is used instead.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			final File externalStorage = Environment.getExternalStorageDirectory();
			switch (DeviceType.getCurrentDevice()) {
			case SPORT_CAMERA:
				localDataPath = new File(externalStorage, "ActionCam");
				break;
			case DRIVING_RECORD:
				localDataPath = new File(externalStorage, "DashCam");
				break;
			case VR_CAMERA:
				localDataPath = new File(externalStorage, "VRCam");
				break;
			default:
				localDataPath = new File(externalStorage, "ActionCam");
				break;
			}
			// mkdir creates only the last path level; a failure is only logged and the path is
			// still returned.
			if (!localDataPath.exists()) {
				if (!localDataPath.mkdir()) {
					LogHelper.d(TAG, localDataPath.getAbsolutePath() + " mkdir() failed");
				}
			}
		} else {
			localDataPath = context.getFilesDir();
		}
		LogHelper.d(TAG, "dataPath = " + localDataPath.getAbsolutePath());

		return localDataPath;
	}

	public static boolean isCameraWifi(String ssid) {
		if (ssid == null) {
			return false;
		}
		// Quotes are stripped so that a quoted SSID matches the same prefixes.
		ssid = removeDoubleQuote(ssid);
		switch (DeviceType.getCurrentDevice()) {
		case SPORT_CAMERA:
			// Sport cameras accept two prefixes; the other device types accept only "himc".
			if (ssid.startsWith("3516A") || ssid.startsWith("himc")) {
				return true;
			}
			break;
		case DRIVING_RECORD:
			if (ssid.startsWith("himc")) {
				return true;
			}
			break;
		case VR_CAMERA:
			if (ssid.startsWith("himc")) {
				return true;
			}
			break;
		default:
			return false;
		}
		return false;
	}

	public static String getSmallFilePath(String srcPath) {
		String appPath = srcPath;
		// Example: "Movie/a.MP4" becomes "Movie_s/a_s.MP4"; paths in neither folder are returned
		// unchanged, and replace rewrites every occurrence.
		if (srcPath.contains("EMR/") || srcPath.contains("Movie/")) {
			appPath = srcPath.replace("EMR/", "EMR_s/").replace("Movie/", "Movie_s/").replace(".MP4", "_s.MP4");
		}
		return appPath;
	}

	public static String getBigFilePath(String srcPath) {
		String appPath = srcPath;
		// Reverses getSmallFilePath, so "EMR_s/b_s.MP4" becomes "EMR/b.MP4".
		if (srcPath.contains("EMR_s/") || srcPath.contains("Movie_s/")) {
			appPath = srcPath.replace("EMR_s/", "EMR/").replace("Movie_s/", "Movie/").replace("_s.MP4", ".MP4");
		}
		return appPath;
	}
}
