/*
 * Shows the contact screen, wires its button to compose an email and marks drawer entry 4 on
 * resume. The email uses ACTION_SENDTO with a mailto URI whose subject carries the installed
 * version name, offered through a chooser. A static helper builds a profile-view intent.
 */
package com.calsaro.islyamapp;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.calsaro.islyamapp.base.BaseActivity;

/**
 * Activity for user contact - email or facebook
 * 
 * 
 */
public class ContactActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact);
		super.init();

		// Button to send email
		final Button btnSendMail = (Button) findViewById(R.id.sendEmail);
		btnSendMail.setOnClickListener(new View.OnClickListener() {
		@Override
			public void onClick(View arg0) {
				sendEmail();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		drawer_position = 4;
		mDrawerList.setItemChecked(drawer_position, true);
		mDrawerList.setSelection(drawer_position);
	}

	/**
	 * If the package lookup fails, the subject ends with an empty version. Each URI part is
	 * encoded so spaces and non-ASCII subject text survive in the query.
	 */
	protected void sendEmail() {
		String version;
		try {
			version = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			version = "";
		}
		Intent msg = new Intent(Intent.ACTION_SENDTO);
		msg.setData(Uri.parse("mailto:"
				+ Uri.encode("contact@app.example") + "?subject="
				+ Uri.encode("Времена за молитва " + version) + "&body="
				+ Uri.encode("")));

		// An ActivityNotFoundException from starting the chooser is turned into a short toast
		// instead of a crash.
		try {
			startActivity(Intent.createChooser(msg,
					"Използване на завършено действие"));
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(this, "Няма инсталиран имейл клиент.",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * getPackageInfo throws when the named package isn't installed. Any exception yields the web
	 * URL; otherwise the app-scheme URI is returned.
	 */
	public static Intent getOpenFacebookIntent(Context context) {
		try {
			context.getPackageManager().getPackageInfo("com.facebook.katana",
					0);
			return new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/"
					+ "000000000000000"));
		} catch (Exception e) {
			return new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://www.facebook.com/"
							+ "000000000000000"));
		}
	}
}
