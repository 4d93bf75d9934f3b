package com.tutk.kalay;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the app's name and version, opened from the sliding menu of NewMultiViewActivity.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		// The version is read from the package info, as SplashScreenActivity does.
		String versionName = "";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			versionName = "";
		}
		((TextView) findViewById(R.id.txtAboutVersion)).setText(getString(R.string.txt_about_version, versionName));
	}
}
