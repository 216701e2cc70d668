/*
 * Lets the user set an integer value on the device with a slider, sending each change to the
 * device right away. updateData reads the title and items 1, 2 and 3 from the shared DeviceStatus
 * as the current, minimum and maximum values, and updateDialog shows the title and value and
 * places the slider. Slider positions 0 to 100 are mapped onto the minimum-to-maximum range in
 * both directions. Accept only confirms with Enter, because the value is already selected, and
 * Cancel sends Exit. Between onStart and onStop the screen listens for session events and closes
 * when the main screen opens.
 */
package com.galrorex.fcdremote2;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galrorex.android.log.Log;
import com.galrorex.android.net.fcd.DeviceStatus;
import com.galrorex.android.net.fcd.FcdSessionThread;
import com.galrorex.android.net.fcd.NetServiceManager;

public class GenericValueActivity extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
                       NetServiceManager.OnNetServiceEventListener {

    private static final String TAG = "GenericValueActivity" ;
    NetServiceManager netServiceManager ;
    DeviceStatus deviceStatus ;
 
    /**
     * Defaults that apply when the device list has no item 2 or 3.
     */
    int minValue = 0 ;
    int maxValue = 100 ;
    int currentValue = 0;
    int returnValue = -5;

    String title = null ;

    TextView lbTitle ;
    TextView lbValue ;
    Button btnAccept ;
    Button btnCancel ;
    SeekBar valueSlider ;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.generic_value);

        netServiceManager = NetServiceManager.getInstance() ;
        deviceStatus = DeviceStatus.getInstance() ;

        lbTitle= findViewById(R.id.lbTitle);
        lbValue = findViewById(R.id.lbValue);

        btnAccept = findViewById(R.id.btnAccept);
        btnAccept.setOnClickListener(this);
        btnCancel = findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);

        valueSlider = findViewById(R.id.valueSlider);
        valueSlider.setOnSeekBarChangeListener(this);

        updateData() ;
        updateDialog();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void onStart()
    {
        super.onStart() ;
        netServiceManager.registerListener(this);
    }

    public void onStop()
    {
        super.onStop() ;
        netServiceManager.unregisterListener(this);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy() ;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // updateDialog calls setProgress, which also triggers this callback; the guard stops that
        // from sending the value back to the device again.
        if ( !fromUser)
        {
            // this is a programmatic change
            return ;
        }

        // Integer division truncates, so with min 10, max 30 and progress 55 the value is 10 +
        // 55*20/100 = 21.
        currentValue = minValue + progress * (maxValue-minValue) / 100 ;

        // Each user move is sent right away, so the device follows the slider before Accept or
        // Cancel is pressed.
        netServiceManager.enqueueCommandRequest(FcdSessionThread.DeviceCommand.CMD_LIST_ITEM_SELECT, Integer.toString(currentValue)) ;

        updateDialog() ;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {

    }


    @Override
    public void onClick(View v)
    {
        int id = v.getId() ;
       if (R.id.btnAccept== id)
        {
            // No value is sent here because onProgressChanged has already queued the selection;
            // Enter confirms it.
            netServiceManager.enqueueCommandRequest( FcdSessionThread.DeviceCommand.CMD_PRESS_ENTER, null);
            setResult(RESULT_OK);
            finish();
        }
        else if (R.id.btnCancel== id)
        {
            netServiceManager.enqueueCommandRequest( FcdSessionThread.DeviceCommand.CMD_PRESS_EXIT, null);
            setResult(RESULT_CANCELED);
            finish();
        }

    }
    

    private void updateDialog()
    {
        // This is the inverse of the mapping in onProgressChanged, so value 21 with min 10 and max
        // 30 gives 100*11/20 = 55.
        int progressValue = 100*(currentValue-minValue) / (maxValue-minValue);

        lbTitle.setText(title);
        lbValue.setText(Integer.toString(currentValue));
        valueSlider.setProgress(progressValue);
    }

    private void updateData() {


        if (deviceStatus.guiListTitle != null)
        {
            title = deviceStatus.guiListTitle;
        }

        for (DeviceStatus.GuiListItem guiListItem : deviceStatus.guiListItems)
        {
            if (guiListItem.id == 1L)
            {
                // Item titles must be decimal integers, because Integer.valueOf throws
                // NumberFormatException otherwise and nothing here catches it.
                currentValue = Integer.valueOf(guiListItem.title);
            } else if (guiListItem.id == 2L)
            {
                minValue = Integer.valueOf(guiListItem.title);
            } else if (guiListItem.id == 3L)
            {
                maxValue = Integer.valueOf(guiListItem.title);
            }  else {
                Log.w(TAG, "updateData Unexpected item in guiListItems id:" + guiListItem.id + " val:" + guiListItem.title);
            }
        }

    }

    @Override
    public void onNetServiceEvent(NetServiceManager netServiceManager, int event, Object eventData)
    {
        if (event == NetServiceManager.EVENT_SESSION_STATUS_UPDATE)
        {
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
