/*
 * Shows the splash layout and the app version, then after a delay opens NewMultiViewActivity and
 * finishes, or kills the process if external storage is not writable. The delay is 2 seconds on
 * the first launch in a process and 0.5 seconds after that, tracked by a static flag.
 */
package com.tutk.kalay;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * 开机界面， 1.判断外部存储是否可写,不可写则退出；
 */
public class SplashScreenActivity extends SherlockActivity {
	/**
	 * Static, so it survives across splash instances in the same process and is reset only by a
	 * new process.
	 */
	private static boolean firstLaunch = true;

	/**
	 * Bugly 的 App Key
	 */
	public static String BUGLY_KEY="";

	private boolean permissionGranted = true;
	private final Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		// check storage permission
		if (!Util.isExternalStorageWritable()) {// 检测APP外部存储器是否可用
			Toast.makeText(this, this.getText(R.string.txt_permission),
					Toast.LENGTH_SHORT).show();
			permissionGranted = false;
		}

		// get version
		String pkName = this.getPackageName();
		String versionName = "";
		try {
			versionName = this.getPackageManager().getPackageInfo(pkName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package entry just leaves the version label blank.
			versionName = "";
		}
		((TextView) findViewById(R.id.tvVersion)).setText(versionName);

		handler.postDelayed(new Runnable() {// 延迟执行
			@Override
			public void run() {
				// kill me if no permission
				if (!permissionGranted) {
					// Without writable storage the process ends here, after the toast from
					// onCreate has had the delay to show.
					android.os.Process.killProcess(android.os.Process.myPid());
				}
				Intent mainIntent = new Intent(SplashScreenActivity.this,
						NewMultiViewActivity.class);// 若时间到，跳转到NewMultiViewActivity
				SplashScreenActivity.this.startActivity(mainIntent);
				SplashScreenActivity.this.finish();
				SplashScreenActivity.this.overridePendingTransition(
						R.anim.mainfadein, R.anim.splashfadeout);
			}
		}, firstLaunch ? 2000 : 500);// 判断第一次启动SplashScreenActivity延时2秒，否则延时0.5秒

		firstLaunch = false;// 设置第一次启动SplashScreenActivity为false
	}

	/** Leaving the splash before its delay ends also cancels the main screen. */
	@Override
	protected void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	

}
