/*
 * Shows one saved speed test result in full and lets the user email or delete it. The result is
 * looked up again on every onResume from the intent extras, by id when it is above 0 and otherwise
 * by date, and its fields are filled in using the speed unit saved in settings. If neither key is
 * usable or no result matches, an alert is shown whose Ok button closes the screen. The email and
 * delete menu actions work on the result loaded by the last onResume.
 */
package com.dranenor.adslzonespeedtest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dranenor.speedtestengine.SettingsDb;
import com.dranenor.speedtestengine.SpeedTestDB;
import com.dranenor.speedtestengine.SpeedUnit;
import com.dranenor.speedtestengine.TestResult;

public class ResultsDetailActivity extends Activity
{	
	/**
	 * Result found in onResume; null before that or when no match was found.
	 */
	protected TestResult mTestResult =null;
	protected SpeedUnit mSpeedUnit = SpeedUnit.kbps;
	
	protected static final int MENU_DELETE_RESULT = Menu.FIRST;
	protected static final int MENU_EMAIL_RESULT = Menu.FIRST+1;
	
	private static final int DIALOG_NO_RESULT_FOUND = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.results_details);	
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;			
		
        // The alert dialog
		switch(id) {
		case DIALOG_NO_RESULT_FOUND:
			// The alert's only action finishes the activity, since there is nothing to show.
			dialog = new AlertDialog.Builder(ResultsDetailActivity.this)
	        .setIcon(android.R.drawable.ic_dialog_alert)
	        .setTitle(getString(R.string.result_not_found))
	        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	            
	            public void onClick(DialogInterface dialog, int whichButton) {
	               closeThisActivity();
	            }})
	        .create();			
			break;
			
		default:
			dialog = null;
		}
		return dialog;
	}
	
	@Override
	protected void onResume()
	{		
		super.onResume();
		
		// -1 is the default when an extra is absent; with neither value above 0 there is nothing
		// to look up, so the not-found dialog is shown.
		int testResultId = getIntent().getIntExtra("testResultId", -1);
		long date = getIntent().getLongExtra("testDate",-1);
		
		if ( (testResultId <= 0) && (date <= 0)) {
			showDialog(DIALOG_NO_RESULT_FOUND);
		}
		else {
			// The id lookup is used for any id above 0; without one it falls back to a date lookup.
			if ( testResultId > 0) {
				mTestResult = SpeedTestDB.getResult(testResultId);
			}
			else {			
				mTestResult = SpeedTestDB.getResultByDate(date);
			}
						
			if ( mTestResult == null) {
				showDialog(DIALOG_NO_RESULT_FOUND);
			}
			else {
				// Index 0 is the fallback unit when the setting is absent, as on the results list.
				mSpeedUnit = SpeedUnit.getSpeedUnit(SettingsDb.getSettingInt(this, "speedUnitIndex", 0));
				
				// The close button is wired only when a result was found; otherwise the dialog's
				// Ok closes the screen.
				Button doneBtn = (Button)findViewById(R.id.closebutton);			
				doneBtn.setOnClickListener(
						new View.OnClickListener() {
							public void onClick(View v)
							{	
								closeThisActivity();
							}});
				
				TextView tv = (TextView)findViewById(R.id.results_details_date);
				// Date and time go into separate views: month abbreviation, day and four-digit
				// year, then 12-hour time with seconds and AM/PM.
				tv.setText(DateFormat.format("MMM d, yyyy", mTestResult.getDate()));
				
				tv = (TextView)findViewById(R.id.results_details_time);
				tv.setText(DateFormat.format("h:mm:ss aa", mTestResult.getDate()));
				
				tv = (TextView)findViewById(R.id.results_details_download);
				tv.setText(String.format("%s %s", 
						mSpeedUnit.getSpeedText(mTestResult.getDownload()),
						mSpeedUnit.toString()));
				
				tv = (TextView)findViewById(R.id.results_details_upload);
				tv.setText(String.format("%s %s", 
						mSpeedUnit.getSpeedText(mTestResult.getUpload()),
						mSpeedUnit.toString()));

				tv = (TextView)findViewById(R.id.results_details_ping);
				// A latency of 0 or below counts as not measured, and the whole parent row is
				// hidden with GONE so it takes no space.
				if (mTestResult.getLatency() > 0) {
					tv.setText(String.format("%d ms", mTestResult.getLatency()));
					
					((ViewGroup)(tv.getParent())).setVisibility(View.VISIBLE);
				}
				else {
					((ViewGroup)(tv.getParent())).setVisibility(View.GONE);
				}
								
				tv = (TextView)findViewById(R.id.results_details_conntype);
				tv.setText(mTestResult.getConnectionType().toString());
				
				tv = (TextView)findViewById(R.id.results_details_server);
				tv.setText(mTestResult.getServerName());

				tv = (TextView)findViewById(R.id.results_details_externalip);
				tv.setText(mTestResult.getExternalIp());

				tv = (TextView)findViewById(R.id.results_details_internalip);
				tv.setText(mTestResult.getInternalIp());

				tv = (TextView)findViewById(R.id.results_details_latitude);
				// Coordinates use the same shared geo format as the CSV export.
				tv.setText(SpeedTestDB.getGeoFormat().format(mTestResult.getLatitude()));

				tv = (TextView)findViewById(R.id.results_details_longitude);
				tv.setText(SpeedTestDB.getGeoFormat().format(mTestResult.getLongitude()));

			}
		}
	}
	
	protected void closeThisActivity() {
		finish();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) { 
		// Both items have order 0, so they appear in the order they are added.
		menu.add(0, MENU_EMAIL_RESULT, 0, "Email Result");
		menu.add(0, MENU_DELETE_RESULT, 0, "Delete Result");
		return true;
	}    
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rc = true;

		switch (item.getItemId()) {
		case MENU_DELETE_RESULT:
			// Deletion uses the same key choice as the lookup, the id when above 0 and otherwise
			// the date in milliseconds; closing then returns to ResultsActivity, which reloads on
			// resume.
			if (mTestResult.getResultId() > 0) {
				SpeedTestDB.removeResult(mTestResult.getResultId());
			}
			else {
				SpeedTestDB.removeResultByDate(mTestResult.getDate().getTime());
			}
			
			closeThisActivity();
			break;
		case MENU_EMAIL_RESULT:
			emailResult();
			break;
		default:
			rc = false;
		}
		return rc;
	}
	
	protected void emailResult() {
		// Unlike the screen, ping is always included, so a latency of 0 is sent as 0 ms.
		String emailBody = String.format("Test Date: %s %s\nConnection Type: %s\nServer: %s\nDownload: %s\nUpload: %s\nPing: %s\n\nExternal IP: %s\nInternal IP: %s\nLatitude: %s\nLongitude: %s\n", 
				DateFormat.format("MMM d, yyyy", mTestResult.getDate()),
				DateFormat.format("h:mm:ss aa", mTestResult.getDate()),
				mTestResult.getConnectionType().toString(),
				mTestResult.getServerName(),
				String.format("%s %s", mSpeedUnit.getSpeedText(mTestResult.getDownload()), mSpeedUnit.toString()),
				String.format("%s %s", mSpeedUnit.getSpeedText(mTestResult.getUpload()), mSpeedUnit.toString()),
				String.format("%d ms", mTestResult.getLatency()),				
				mTestResult.getExternalIp(),
				mTestResult.getInternalIp(),
				SpeedTestDB.getGeoFormat().format(mTestResult.getLatitude()),
				SpeedTestDB.getGeoFormat().format(mTestResult.getLongitude())
				);
		
		Intent msg = new Intent(Intent.ACTION_SEND);
		msg.setType("text/plain");
		msg.putExtra(Intent.EXTRA_TEXT, emailBody);
		msg.putExtra(Intent.EXTRA_SUBJECT, "Speed test Android Result");
		msg.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
		
		// The chooser lets the user pick any app that handles a text/plain send.
		startActivity(Intent.createChooser(msg, "Email"));
	}
}
