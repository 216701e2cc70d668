/*
 * Edits a device-supplied date-time by letting the user change only its hour and minute. On
 * creation, updateData reads the list title and item 1 from the shared DeviceStatus and parses
 * that item into year, month, day, hour and minute; updateUI then shows the title and loads the
 * hour and minute into a 24-hour TimePicker. Accept queues the rebuilt string as a list selection
 * followed by Enter, Cancel queues Exit, and both close the screen. Between onStart and onStop the
 * activity listens for session events and closes when the device reports its main screen. The
 * static _instance points at the live activity from onCreate until onDestroy or finalize.
 */
package com.galrorex.fcdremote2;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;

import com.galrorex.android.log.Log;
import com.galrorex.android.net.fcd.DeviceStatus;
import com.galrorex.android.net.fcd.FcdSessionThread;
import com.galrorex.android.net.fcd.NetServiceManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GenericTimeActivity extends Activity implements View.OnClickListener,
            NetServiceManager.OnNetServiceEventListener
{
    private static final String TAG = "GenericTimeActivity" ;
    /**
     * Matches the device text as year-month-day_hour-minute, for example "1-2-3_4-5" gives groups
     * 1, 2, 3, 4 and 5.
     */
    private final Pattern dateTimePattern = Pattern.compile("(\\d+)-(\\d+)-(\\d+)_(\\d+)-(\\d+)") ;

    /**
     * Set in onCreate and cleared in onDestroy, or in finalize if it still points at this object.
     */
    public static  GenericTimeActivity _instance ;

    NetServiceManager netServiceManager = null ;
    DeviceStatus deviceStatus ;
    int returnValue = -5;

    String title = null ;
    String currentValue = null ;
    String newValue = null ;

    
    /**
     * Filled by updateData; year, month and day are sent back unchanged, while hour and minute are
     * replaced from the picker on Accept.
     */
    int year =0 ;
    int month = 0 ;
    int day = 0 ;
    int hour = 0 ;
    int minute= 0 ;

    TimePicker timePicker ;
    Button btnAccept ;
    Button btnCancel ;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generic_time);

        netServiceManager = NetServiceManager.getInstance() ;
        deviceStatus = DeviceStatus.getInstance() ;

        timePicker = findViewById(R.id.TimePicker1);
        timePicker.setIs24HourView(true);

        btnAccept = findViewById(R.id.btnAccept);
        btnAccept.setOnClickListener(this);
        btnCancel = findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);

        // updateData must run before updateUI, because the picker is loaded from the hour and
        // minute that updateData parses.
        _instance = this;

        updateData() ;
        updateUI();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Registered here and removed in onStop, so session events only reach the activity while
        // it is started.
        netServiceManager.registerListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        netServiceManager.unregisterListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        _instance = null ;
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId() ;

        if (R.id.btnCancel== id)
        {
            netServiceManager.enqueueCommandRequest(FcdSessionThread.DeviceCommand.CMD_PRESS_EXIT, null) ;
            setResult(RESULT_CANCELED);
            finish();
        }
        else if (R.id.btnAccept== id)
        {
            // The chosen value is queued before Enter so the device has the new time selected when
            // the press arrives.
            netServiceManager.enqueueCommandRequest(FcdSessionThread.DeviceCommand.CMD_LIST_ITEM_SELECT, getDateTimeString()) ;
            netServiceManager.enqueueCommandRequest(FcdSessionThread.DeviceCommand.CMD_PRESS_ENTER, null) ;
            finish() ;
        }

    }

    private String getDateTimeString()
    {
        hour = timePicker.getCurrentHour();
        minute = timePicker.getCurrentMinute();

        // With the example above and the picker at 4:05, this gives "0001-02-03 04:05:00 00"; the
        // seconds and the last field are always 0.
        return String.format("%04d-%02d-%02d %02d:%02d:%02d %02d", year, month, day, hour, minute, 0, 0) ;
    }


    /*
     * Update UI from the current title and time
     */
    private void updateUI()
    {
        setTitle(title);

        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
    }

    /*
     * Update Data from the device list title and items
     */
    private void updateData() {


        if (deviceStatus.guiListTitle != null)
        {
            title = deviceStatus.guiListTitle;
        }

        for (DeviceStatus.GuiListItem guiListItem : deviceStatus.guiListItems)
        {
            if (guiListItem.id == 1L)
            {
                currentValue = guiListItem.title ;
            }  else {
                Log.w(TAG, "updateData Unexpected item in guiListItems id:" + guiListItem.id + " val:" + guiListItem.title) ;
            }
        }

        if (currentValue !=null)
        {
            Matcher matcher = dateTimePattern.matcher(currentValue);
            // If nothing matches, group throws IllegalStateException, which is caught below, and
            // every field keeps its previous value (zero at first).
            matcher.find();
            try {
                year =Integer.valueOf(matcher.group(1));
                month =Integer.valueOf(matcher.group(2));
                day =Integer.valueOf(matcher.group(3));
                hour =Integer.valueOf(matcher.group(4));
                minute =Integer.valueOf(matcher.group(5));
            } catch (NumberFormatException | IllegalStateException e)
            {
                Log.e(TAG, e.getMessage()) ;
            }
        }

    }

    @Override
    protected void finalize() throws Throwable
    {
        if (this == _instance)
        {
            _instance = null ;
        }

        super.finalize();
    }


    @Override
    public void onNetServiceEvent(NetServiceManager netServiceManager, int event, Object eventData)
    {
        if (event == NetServiceManager.EVENT_SESSION_STATUS_UPDATE)
        {
            // For EVENT_SESSION_STATUS_UPDATE the event data is expected to be an FcdSessionEvent;
            // other event codes are ignored.
            FcdSessionThread.FcdSessionEvent ev = (FcdSessionThread.FcdSessionEvent) eventData ;
            switch (ev.eventType)
            {

                case STAT_UI_SCREEN_MAIN_OPENED:
                    finish() ;
                    break ;
            }
        }
    }
}
