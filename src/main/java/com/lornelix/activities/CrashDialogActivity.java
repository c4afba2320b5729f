/*
 * Shows a crash message naming another installed app by its label and by the package given in the
 * "package_name" extra. If that package can't be found, the label stays empty while the package
 * name still appears. A tap on OK just closes the screen.
 */
package com.lornelix.activities;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lornelix.R;

public class CrashDialogActivity extends Activity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crash_dialog);
		String server_package_name = getIntent().getStringExtra("package_name");
		// Empty default, so the message can still be formatted when the package lookup fails.
		String server_app_name = "";
		try {
			server_app_name = getPackageManager().getPackageInfo(server_package_name, 0).applicationInfo.loadLabel(getPackageManager()).toString();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		((TextView) findViewById(R.id.crash_text)).setText(String.format(getString(R.string.crash), server_app_name, server_package_name));
		((Button) findViewById(R.id.crash_ok)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CrashDialogActivity.this.finish();
			}
		});
		
		// Long press reopens the login screen with the same intent extras
		((Button) findViewById(R.id.crash_ok)).setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// setClass changes the target of the very intent that started this screen, so
				// every extra it carried reaches LoginActivity.
				startActivity(getIntent().setClass(getApplicationContext(), LoginActivity.class));
				CrashDialogActivity.this.finish();
				// Returning true consumes the long press, so the plain click handler does not fire
				// as well.
				return true;
			}
		});
	}

}
