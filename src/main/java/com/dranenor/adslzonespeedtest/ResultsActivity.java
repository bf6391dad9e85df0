/*
 * Shows the stored speed test history as a list and lets the user open one result, export all of
 * them as CSV by email, or delete them all. Each onResume reloads the results from SpeedTestDB
 * using the unit and sort order saved in SettingsDb. ResultListAdapter builds one row per result,
 * and a row click launches ResultsDetailActivity with the result id and date. The export menu item
 * shows a spinner dialog and starts MakeCsvThread, which reads the same mResultList built on
 * resume and packs the text into a Message posted to makeCsvThreadHandler. The handler runs on the
 * UI thread, dismisses the spinner, and either shows the error dialog or opens an email chooser.
 */
package com.dranenor.adslzonespeedtest;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dranenor.speedtestengine.ConnectionType;
import com.dranenor.speedtestengine.SettingsDb;
import com.dranenor.speedtestengine.SpeedTestDB;
import com.dranenor.speedtestengine.SpeedUnit;
import com.dranenor.speedtestengine.TestResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ResultsActivity extends ListActivity {
		
	/**
	 * Options menu ids; Menu.FIRST is 1, so export is 1 and delete-all is 2, matched again in
	 * onOptionsItemSelected.
	 */
	protected static final int MENU_MAKECSVANDEMAIL_RESULTS = Menu.FIRST;
	protected static final int MENU_DELETEALL_RESULTS = Menu.FIRST+1;

	protected ListView mListView = null;
	/**
	 * Loaded by populateFields and read both by the adapter and by MakeCsvThread's background
	 * loop; each reload assigns a new list rather than changing the old one.
	 */
	protected ArrayList<TestResult> mResultList = null;
	/**
	 * Unit used to format the list rows; the CSV export uses kbps whatever this holds.
	 */
	protected SpeedUnit	mCurrentSpeedUnit = SpeedUnit.kbps;
	protected ListAdapter mResultListAdapter = null;
	protected TextView mResultsMessage = null;
	
	/**
	 * Thread of the most recent export; the handler checks its state when a message arrives.
	 */
	MakeCsvThread makeCsvThread;

	/**
	 * Dialog ids passed to showDialog and built in onCreateDialog, numbered 0, 1 and 2.
	 */
	protected static final int DIALOG_MAKECSV = 0;
	protected static final int DIALOG_MAKECSVERROR = DIALOG_MAKECSV+1;
	protected static final int DIALOG_PROBLEM_LOADING_RESULT_DETAIL = DIALOG_MAKECSVERROR+1;
	ProgressDialog progressDialog;

	/**
	 * Created while the activity is constructed on the UI thread, so handleMessage runs there and
	 * may touch dialogs and start activities.
	 */
	final Handler makeCsvThreadHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			boolean complete = false;
			// Only a finished thread leads to dismissing the spinner; in any other state the
			// dialog stays up.
			if ( makeCsvThread.getRunningState() == MakeCsvThread.STATE_DONE) {
				complete = true;
			}
			// The thread is not running, so take down the progress dialog box and cleanup
			if (complete) {

				dismissDialog(DIALOG_MAKECSV);

				// On error the bundle still carries whatever CSV text was built before the
				// exception, but it is not emailed.
				if ( msg.getData().getBoolean("error")) {
					showDialog(DIALOG_MAKECSVERROR);
				}
				else {
					String csvText = msg.getData().getString("CsvText");

					sendCsvEmail(csvText);
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.results);
		Button closeButton = (Button)findViewById(R.id.closebutton);
		closeButton.setOnClickListener(new View.OnClickListener()
		{	
			public void onClick(View v)
			{
				finish();
			}
		});
		
		// The list view ListActivity requires in the layout; kept so reloads can call
		// invalidateViews on it.
		mListView = (ListView) findViewById(android.R.id.list);
	}
	
	@Override
	protected void onResume()
	{
		// Reloading on every resume picks up results deleted on the detail screen and any changed
		// unit or sort settings.
		populateFields();
		mListView.invalidateViews();
		
		super.onResume();
	}
	
	private void populateFields()
	{		
		// Index 0 is the fallback when the setting is absent; getSpeedUnit maps the stored index
		// to a unit.
		mCurrentSpeedUnit = SpeedUnit.getSpeedUnit(SettingsDb.getSettingInt(this, "speedUnitIndex", 0));
		        
		SpeedTestDB.ResultSortField sortField = SpeedTestDB.ResultSortField.getSortField(SettingsDb.getSettingInt(this, "historySortOrder", 0));
		mResultList = SpeedTestDB.getAllResultsIntoArray(sortField);
		
		// The message view is looked up once and then cached.
		if (mResultsMessage == null) {
			mResultsMessage = (TextView) findViewById(R.id.results_message);
		}
		
		// Setup List Adapter to show results or the error (if no results, if error)
		if (mResultList.size() > 0 ) {
			// A new adapter is set only for a non-empty list; when the list is empty no adapter is
			// set here and the message fades in instead.
			mResultListAdapter =  new ResultListAdapter();
			setListAdapter(mResultListAdapter);
			
			AnimationFactory.fadeOutView(mResultsMessage);
		}
		else {
			AnimationFactory.fadeInView(mResultsMessage);
		}
	}

	// A class to implement our own custom results row layout and onCLick handling
	private class ResultListAdapter extends BaseAdapter {
		public ResultListAdapter() {
		}
		
		/**
		 * The count follows mResultList, so a reload followed by invalidateViews changes the
		 * number of rows.
		 */
		public int getCount() {
			return mResultList.size();
		}
		
		/**
		 * Returns the position itself rather than the TestResult; getView reads the list directly.
		 */
		public Object getItem(int position) {
			return position;
		}
		
		public long getItemId(int position) {
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			// Create view from custom layout
			View v = getActivityLayoutInflater().inflate(R.layout.results_listviewrow, mListView, false);
			// Each call inflates a new row without reusing convertView; the result is final so the
			// row's click listener can use it.
			final TestResult testResult = mResultList.get(position);
			
			ImageView resultConnTypeImageView = (ImageView) v.findViewById(R.id.results_conntype);			
			// Edge, Gprs, Umts and Cell share the cell icon, Wifi gets the wifi icon, and Unknown
			// or any other type hides the icon while keeping its space, since INVISIBLE is used
			// rather than GONE.
			switch (testResult.getConnectionType()) {
				case Edge:
				case Gprs:
				case Umts:
				case Cell:
					resultConnTypeImageView.setImageResource(R.drawable.cell_icon);
					break;
				case Wifi:
					resultConnTypeImageView.setImageResource(R.drawable.wifi_icon);
					break;
				case Unknown:
				default:
					resultConnTypeImageView.setVisibility(View.INVISIBLE);
					break;
			}
			
			TextView resultDateTextView = (TextView) v.findViewById(R.id.results_date);
			// Short date with 12-hour time and an AM/PM marker.
			resultDateTextView.setText(DateFormat.format("MM/dd/yy h:mmaa", testResult.getDate()));
			
			TextView resultDownloadTextView = (TextView) v.findViewById(R.id.results_download);
			// Speeds use the unit read from settings at the last reload.
			resultDownloadTextView.setText(mCurrentSpeedUnit.getSpeedText(testResult.getDownload()));
			
			TextView resultUploadTextView = (TextView) v.findViewById(R.id.results_upload);
			resultUploadTextView.setText(mCurrentSpeedUnit.getSpeedText(testResult.getUpload()));

			v.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					loadResultsDetailActivity(testResult);					
				}
			});
						
			return v;
		}
	}
	
	private LayoutInflater getActivityLayoutInflater() {
		return getLayoutInflater();
	}
	
	protected void loadResultsDetailActivity(TestResult testResult) {
		try {
			
			
			Intent resultsDetailActivityIntent = new Intent(this, ResultsDetailActivity.class);
			
			// The id is the main key; the date in milliseconds is added only when present, and
			// ResultsDetailActivity falls back to it when the id is not above 0.
			resultsDetailActivityIntent.putExtra("testResultId", testResult.getResultId());
			
			Date date = testResult.getDate();
			if (date != null) {
				resultsDetailActivityIntent.putExtra("testDate", date.getTime());
			}
			startActivity(resultsDetailActivityIntent);
		}
		catch (Exception e) {
			// Any failure while building or starting the intent is reported in a dialog instead of
			// ending the activity.
			showDialog(DIALOG_PROBLEM_LOADING_RESULT_DETAIL);
		}
	}
	
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The order argument puts export first (0) and delete-all second (1).
		menu.add(0, MENU_MAKECSVANDEMAIL_RESULTS, 0, getString(R.string.export_csv_email));
		menu.add(0, MENU_DELETEALL_RESULTS, 1, getString(R.string.delete_all_results));
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rc = true;
		
		switch (item.getItemId()) {
		case MENU_MAKECSVANDEMAIL_RESULTS:
			makeCsvAndEmail();
			break;
			
		case MENU_DELETEALL_RESULTS:
			// After deleting, the list is reloaded and redrawn at once; with no results left the
			// empty message fades in.
			SpeedTestDB.removeAllResults();
			populateFields();
			mListView.invalidateViews();
			
			break;
			
		default:
			// Unhandled ids return false so the framework can process them.
			rc = false;
		}
		return rc;
	}
	
	protected void makeCsvAndEmail() {
		
		if (progressDialog != null) {
			progressDialog = null;
		}
		
		// The spinner is shown before the thread starts, so it is already up when the handler
		// dismisses it.
		showDialog(DIALOG_MAKECSV);
		
		// A new thread is made for each export because a Thread can be started only once.
		makeCsvThread = new MakeCsvThread(makeCsvThreadHandler);
		makeCsvThread.start();
	}
	
	/**
	 * Called by showDialog the first time each id is shown; the framework keeps the dialog
	 * afterwards, so later exports reuse the first ProgressDialog without passing through here.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case DIALOG_MAKECSV:
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getString(R.string.export_csv_email));
			dialog = progressDialog;
			break;
		case DIALOG_MAKECSVERROR:
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			
			alertDialog.setMessage(getString(R.string.could_not_export_data));
			alertDialog.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			dialog = alertDialog.create();
			break;
	    case DIALOG_PROBLEM_LOADING_RESULT_DETAIL:
	          AlertDialog.Builder loadAlertDialog = new AlertDialog.Builder(this);
	          
	            loadAlertDialog.setMessage(getString(R.string.cannot_load_result));
	            loadAlertDialog.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int id) {
	                    	dialog.cancel();
	                    }
	            });
	            dialog = loadAlertDialog.create();
	            break;
			default:
				dialog = null;
		}
		return dialog;
	}
	
	protected void sendCsvEmail(String csvText) {
		
		Intent msg = new Intent(Intent.ACTION_SEND);

		// The CSV text follows a fixed introduction line and a blank line.
		String emailBody = String.format("Your results are included in this email in CSV format.\n\n%s", csvText);

		msg.putExtra(Intent.EXTRA_TEXT, emailBody);
		msg.putExtra(Intent.EXTRA_SUBJECT, "Speed test Android Results (CSV Export) ");
		msg.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
		msg.setType("text/plain");

		// The chooser lets the user pick any app that handles a text/plain send.
		startActivity(Intent.createChooser(msg, "Email"));
	}
	
	// Thread for creating a CSV formated string of test results
	protected class MakeCsvThread extends Thread {
		/**
		 * Handler that receives the single result message at the end of run.
		 */
		Handler mHandler;
		/**
		 * STATE_RUNNING while the text is built, STATE_DONE just before the message is sent.
		 */
		int mState;
		int total;

		static final int STATE_DONE = 0;
		static final int STATE_RUNNING = 1;

		MakeCsvThread(Handler h) {
			mHandler = h;
		}
		
		/**
		 * Quotes one CSV field: inner double quotes are doubled and the whole value is wrapped, so
		 * ab"c becomes "ab""c". A null text throws, which run catches and reports as an export
		 * error.
		 */
		private String encodeCsvString(String text) {
			StringBuffer newText = new StringBuffer(text.replace("\"", "\"\""));
			newText.insert(0, "\"");
			newText.append("\"");
			
			return newText.toString();
		}

		public void run() {
			mState = STATE_RUNNING;
			String errorMessage = "";
			boolean error = false;
			
			//      create a CSV string of the data
			StringBuilder csvText = new StringBuilder();
			
			try {
				// Dates are written as year-month-day with 24-hour time, which also sorts
				// correctly as text.
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

				// The ten header names must stay in the same order as the ten fields appended for
				// each row below.
				csvText.append("Date,ConnType,Lat,Lon,Download,Upload,Latency,ServerName,InternalIp,ExternalIp\n");

				// Export speeds are always kbps with the unit's toString text appended, so files
				// match whatever unit the screen shows.
				SpeedUnit speedUnit = SpeedUnit.kbps;
				String speedUnitText = speedUnit.toString();

				for (TestResult testResult: mResultList) {
					csvText.append(encodeCsvString(simpleDateFormat.format(testResult.getDate())));
					csvText.append(String.format(",%s",encodeCsvString(testResult.getConnectionType().toString())));
					csvText.append(String.format(",%s",encodeCsvString(SpeedTestDB.getGeoFormat().format(testResult.getLatitude()))));
					csvText.append(String.format(",%s",encodeCsvString(SpeedTestDB.getGeoFormat().format(testResult.getLongitude()))));
					// Speed fields are not quoted; each is the number text followed by the unit in
					// parentheses.
					csvText.append(String.format(",%s(%s)", speedUnit.getSpeedText(testResult.getDownload())
								, speedUnitText));
					csvText.append(String.format(",%s(%s)", speedUnit.getSpeedText(testResult.getUpload())
								, speedUnitText));
					// Latency is written as a bare integer with no unit.
					csvText.append(String.format(",%d", testResult.getLatency()));
					csvText.append(String.format(",%s", encodeCsvString(testResult.getServerName())));
					csvText.append(String.format(",%s",encodeCsvString(testResult.getInternalIp())));
					csvText.append(String.format(",%s",encodeCsvString(testResult.getExternalIp())));
					csvText.append("\n");
				}
			}
			catch(Exception e) {
				// Any exception ends the loop; rows already built are kept and the error flag
				// makes the handler show the error dialog.
				error = true;
				errorMessage = getString(R.string.could_not_export_data);
				Log.e("CSVCREATE", "Thread Interrupted Exception");
				Log.e("CSVCREATE", String.valueOf(e.getMessage()));
				Log.e("CSVCREATE",e.toString());
			}

			// obtainMessage takes a pooled Message already targeted at this handler.
			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putBoolean("complete", true);
			b.putBoolean("error",error);
			if (error) {
				b.putString("errorMessage", errorMessage);
			}
			b.putString("CsvText", csvText.toString());
			msg.setData(b);
			// Set before sending so handleMessage, which checks the state, sees a finished thread.
			mState = STATE_DONE;
			mHandler.sendMessage(msg);
		}

		public void setRunningState(int state) {
			mState = state;
		}

		public int getRunningState() {
			return mState;
		}
	}
}
