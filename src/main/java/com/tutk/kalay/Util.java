package com.tutk.kalay;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.Camera;
import android.os.Environment;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.EditText;

import java.util.Locale;

/**
 * Small checks and settings the screens share.
 */
public class Util {

	/** True when external storage is mounted for reading and writing (checked by the splash screen). */
	public static boolean isExternalStorageWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** True when the camera can be opened, which the QR code scanner needs. */
	public static boolean cameraIsCanUse() {
		Camera camera = null;
		try {
			camera = Camera.open();
			return camera != null;
		} catch (RuntimeException e) {
			return false;
		} finally {
			if (camera != null)
				camera.release();
		}
	}

	/** True when the app may record audio, which talking to the device needs. */
	public static boolean isHasPermission(Context context) {
		return context.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
	}

	/** The system's language as a language tag, e.g. "en-US". */
	public static String getSystemLang(Context context) {
		return Resources.getSystem().getConfiguration().locale.toLanguageTag();
	}

	/** Sets the app's resources to the language given as a language tag. */
	public static void updateLocalLang(Context context, String lang) {
		Resources res = context.getResources();
		Configuration config = res.getConfiguration();
		config.locale = Locale.forLanguageTag(lang);
		res.updateConfiguration(config, res.getDisplayMetrics());
	}

	/**
	 * The password rule of the password-change screens: letters and digits only, with at least one
	 * of each. The screens check the length (6 to 20) themselves.
	 */
	public static boolean isMuxCharNum(String str) {
		boolean hasLetter = false, hasDigit = false;
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'))
				hasLetter = true;
			else if (c >= '0' && c <= '9')
				hasDigit = true;
			else
				return false;
		}
		return hasLetter && hasDigit;
	}

	/** Keeps spaces out of the field; the field's other filters stay. */
	public static void setEditTextInhibitInputSpace(EditText editText) {
		InputFilter noSpace = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				StringBuilder kept = new StringBuilder();
				for (int i = start; i < end; i++)
					if (source.charAt(i) != ' ')
						kept.append(source.charAt(i));
				return kept.length() == end - start ? null : kept.toString();
			}
		};
		InputFilter[] old = editText.getFilters();
		InputFilter[] filters = new InputFilter[old.length + 1];
		System.arraycopy(old, 0, filters, 0, old.length);
		filters[old.length] = noSpace;
		editText.setFilters(filters);
	}
}
