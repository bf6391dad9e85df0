/*
 * Lists speed-test servers sorted by distance and lets the user pick one, with a checkbox on each
 * row. onCreate opens the database if needed and reads the miles setting. It then calls
 * populateFields, which loads servers relative to the stored GPS location, or the IP location when
 * GPS is missing, and installs the adapter. The adapter's getView marks the current server's row
 * and makes a click or a D-pad center press check that row's checkbox. Checking a box unchecks the
 * previous row and writes the new choice to settings at once, so the close button only finishes
 * the activity.
 */
package com.dranenor.adslzonespeedtest;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dranenor.speedtestengine.LatLon;
import com.dranenor.speedtestengine.ServerConfig;
import com.dranenor.speedtestengine.SettingsDb;
import com.dranenor.speedtestengine.SpeedTestDB;

import java.util.ArrayList;
import java.util.Collections;

public class ChangeServerActivity extends ListActivity
{

    protected ListView                 mListView                     = null;
    protected ArrayList<ServerConfig>  mServerList                   = null;
    /**
     * The selection is shared by the adapter and the checkbox handler. The id identifies the
     * chosen server, and the position and row point to its list entry and its inflated view so the
     * old checkbox can be unchecked later.
     */
    protected long                     mCurrentSelectedServerId      = -1;
    protected int                      mCurrentSelectedServerPosition = -1;
    protected View                     mCurrentSelectedServerRow     = null;
    protected boolean                  mCurrentSelectedServerChanged = false;
    /**
     * Loaded from the UseMiles setting in onCreate, with false as the default.
     */
    protected boolean                  mUseMiles                     = false;

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.changeserver);
        Button doneButton = (Button) findViewById(R.id.closebutton);
        doneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                saveAndClose();
            }
        });

        // Make sure the database is open before reading the server list.
        if (!SpeedTestDB.isOpen())
        {
            SpeedTestDB.openDatabase(this);
        }

        mUseMiles = SettingsDb.getSettingBoolean(this, "UseMiles", mUseMiles);

        populateFields();
    }

    /**
     * Nothing is saved here, because each selection is already committed in rowCheckboxChecked as
     * it is made.
     */
    private void saveAndClose()
    {
        finish();
    }

    private void populateFields()
    {
        // Both lookups may yield null, in which case null is passed as the location when the
        // servers are loaded.
        LatLon searchFromLocation = SettingsDb.getSettingLatLon(this, "myCurrentGpsLocation", null);
        if(searchFromLocation == null)
        {
            searchFromLocation = SettingsDb.getSettingLatLon(this, "myCurrentIpLocation", null);
        }

        mServerList = SpeedTestDB.getAllServersIntoArray(searchFromLocation);
        // Sorting puts the nearest server at index 0, which the default selection below relies on.
        Collections.sort(mServerList, ServerConfig.DISTANCE_ASCENDING_ORDER);

        mCurrentSelectedServerId = SettingsDb.getSettingLong(this, "CurrentServerId", -1);
        // With no saved server, the nearest one becomes the selection. With an empty list the id
        // stays -1 and no row is checked. The row reference stays null until getView draws that
        // row.
        if (mCurrentSelectedServerId == -1 && mServerList.size() > 0)
        {
            mCurrentSelectedServerId = mServerList.get(0).getServerId();
            mCurrentSelectedServerPosition = 0;
        }
        ListAdapter serverListAdapter = new ServerListAdapter();
        this.setListAdapter(serverListAdapter);
    }

    private LayoutInflater getActivityLayoutInflater()
    {
        return getLayoutInflater();
    }

    /**
     * Serves mServerList by index, and each row's position doubles as its item and its id.
     */
    private class ServerListAdapter extends BaseAdapter
    {
        public ServerListAdapter()
        {

        }

        @Override
        public int getCount()
        {
            return mServerList.size();
        }

        @Override
        public Object getItem(int position)
        {
            // This returns the position itself, not the ServerConfig; getView reads mServerList
            // directly.
            return position;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            // A new row is inflated on every call and convertView is not used, so each row view
            // carries its own listeners bound to this position.
            final View v = getActivityLayoutInflater().inflate(R.layout.changeserver_listviewrow, mListView, false);
            ServerConfig serverConfig = mServerList.get(position);
            TextView serverNameTextView = (TextView) v.findViewById(R.id.changeserver_servername);
            serverNameTextView.setText(serverConfig.getName());
            TextView serverDistanceTextView = (TextView) v.findViewById(R.id.changeserver_distance);
            double distance = serverConfig.getDistance();
            // A distance of exactly zero hides the label instead of showing it.
            if (distance != 0)
            {
                // Distances are in kilometres. For miles they are divided by 1.609344, so 16.09344
                // km becomes 10 before formatting, and the miles text has no space before its
                // unit.
                if (mUseMiles)
                {
                    // 1.609344 km per mile
                    serverDistanceTextView.setText(String.format("%smi",
                            SpeedTestDB.getDistanceFormat().format(distance / 1.609344)));
                }
                else
                {
                    serverDistanceTextView.setText(String.format("%s km", SpeedTestDB.getDistanceFormat().format(distance)));
                }
            }
            else
            {
                serverDistanceTextView.setVisibility(View.INVISIBLE);
            }

            // set the checkbox
            CheckBox checkBox = ((CheckBox) v.findViewById(R.id.changeserver_checkbox));
            // Drawing the current server's row records that row so a later selection can uncheck
            // it. setChecked runs before the listener is attached, so it does not reach
            // rowCheckboxChecked and writes no settings.
            if (serverConfig.getServerId() == mCurrentSelectedServerId)
            {
                checkBox.setChecked(true);
                ChangeServerActivity.this.mCurrentSelectedServerRow = v;
                ChangeServerActivity.this.mCurrentSelectedServerPosition = position;
                v.invalidate();
            }

            // add the checkbox listener
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    rowCheckboxChecked(position, v, isChecked);
                }
            });

            // add the row's listener(s)
            v.setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    // D-pad center selects the row
                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
                    {
                        rowClicked(position, v);
                    }
                    // Returning false lets the key event go on to default handling.
                    return false;
                }
            });

            v.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    rowClicked(position, v);
                }
            });

            return v;
        }
    }

    private void rowClicked(int position, View v)
    {
        // If the checkbox wasn't checked, let's check it.
        CheckBox checkBox = ((CheckBox) v.findViewById(R.id.changeserver_checkbox));
        // A click only checks a box and never unchecks it, so clicking the row that is already
        // selected changes nothing.
        if (!checkBox.isChecked())
            checkBox.setChecked(true);
    }

    private void rowCheckboxChecked(int position, View v, boolean isChecked)
    {
        // new selection
        if (isChecked)
        {
            // Unchecking the old row fires its listener with isChecked false, which this method
            // ignores.
            if (mCurrentSelectedServerRow != null)
            { // uncheck from the last one selected
                ((CheckBox) mCurrentSelectedServerRow.findViewById(R.id.changeserver_checkbox)).setChecked(false);
            }
            // The flag is set on every new check, even one that picks the server that was already
            // current.
            mCurrentSelectedServerChanged = true;
            mCurrentSelectedServerId = mServerList.get(position).getServerId();
            mCurrentSelectedServerPosition = position;
            mCurrentSelectedServerRow = v;

            // commit to the database
            SettingsDb.setSettingBoolean(this, "CurrentServerChanged", mCurrentSelectedServerChanged);
            // The full ServerConfig is stored alongside its id, read from the list at the position
            // just recorded.
            SettingsDb.setSettingLong(this, "CurrentServerId", mCurrentSelectedServerId);
            SettingsDb.setSettingServerConfig(this, "CurrentServer", mServerList.get(mCurrentSelectedServerPosition));
        }
    }

}
