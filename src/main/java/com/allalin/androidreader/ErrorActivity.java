/*
 * Shows an error message in a full-screen activity with a button for mailing a problem report. The
 * static start method logs the message, passes it as an intent extra, launches this activity in a
 * new task and finishes the caller when it is a landing or reader activity. onCreate then shows
 * that extra, wires the report button and colours the top bar from the publication properties.
 */
package com.allalin.androidreader;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;

import java.io.File;

public class ErrorActivity extends Activity {

	public ErrorActivity() {
	}

	/**
	 * Intent extra key that start writes and onCreate reads back.
	 */
	private final static String EXTRA_MESSAGE = "extraErrorMessage";

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TMLog.ed(getClass(), "onCreate");
		setContentView(R.layout.error_layout);

		TextView errorTextView = (TextView) findViewById(R.id.errorLayoutMessage);

		// set the message
		String message = getIntent().getStringExtra(EXTRA_MESSAGE);
		errorTextView.setText(message);

		// put onclick listener on the button
		Button buttonReport = (Button) findViewById(R.id.buttonReport);
		buttonReport.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						reportAProblem();
					}
				});

		initTopbar();
	}

	private void initTopbar() {
		TMLog.ed(getClass(), "initTopbar");

		String navBgColor = PlistProperties.getNavigationBarBackgroundColor();
		String navForegroundColor = PlistProperties
				.getNavigationBarForegroundColor();
		// Both property colours are converted with opacity 1.0 before they are applied to the top
		// bar background and the app name text.
		int navBgColorInt = Util.getColorFromStringWithOpacity(navBgColor, 1.0);
		int navForegroundColorInt = Util.getColorFromStringWithOpacity(
				navForegroundColor, 1.0);

		View topbarView = findViewById(R.id.errorTopbar);
		topbarView.setBackgroundColor(navBgColorInt);

		TextView topbarAppname = (TextView) findViewById(R.id.errorTopbarAppName);
		topbarAppname.setTextColor(navForegroundColorInt);
	}

	public static void start(Activity activityToStartFrom, String message) {
		TMLog.ed(ErrorActivity.class, "start");
		TMLog.e(ErrorActivity.class, message);

		Intent intent = new Intent(activityToStartFrom, ErrorActivity.class);
		intent.putExtra(EXTRA_MESSAGE, message);
		// CLEAR_TASK takes effect only together with NEW_TASK.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activityToStartFrom.startActivity(intent);

		// Only these two caller types are finished here.
		if (activityToStartFrom instanceof LandingActivity
		|| activityToStartFrom instanceof TwixlReaderAndroidActivity) {
			activityToStartFrom.finish();
		}
	}

	private void reportAProblem() {
		// The log is flushed before its file is attached to the mail below.
		TMLog.flush();

		TMLog.i(this.getClass(), "Sending support email: support@reader.example");
		Intent i = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type limits the chooser to apps that handle mail.
		i.setType("message/rfc822");
		i.putExtra(Intent.EXTRA_EMAIL,
				new String[] { "support@reader.example" });
		i.putExtra(
				Intent.EXTRA_SUBJECT,
				"Report a problem: "
						+ getResources().getString(R.string.app_name) + " "
						+ PlistProperties.getAppVersion());

		// The attachment is a fixed log file in the app-specific external files folder, passed as
		// a file URI.
		File logFile = new File(ReaderApplication.getAppContext().getExternalFilesDir(null), "twixl-publisher.log");
		Uri uri = Uri.parse("file://" + logFile);
		i.putExtra(Intent.EXTRA_STREAM, uri);
		// If no app can take the mail, the ActivityNotFoundException is logged and a short toast
		// is shown instead of a crash.
		try {
			startActivity(Intent.createChooser(i, getResources().getString(R.string.debug_report_a_problem)));
		} catch (ActivityNotFoundException ex) {
			TMLog.e(this.getClass(), "There are no email clients installed.", ex);
			Toast.makeText(this, "There are no email clients installed.",
					Toast.LENGTH_SHORT).show();
		}
	}

}
