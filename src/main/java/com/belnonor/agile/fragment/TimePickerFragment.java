/*
 * Shows a time-picker dialog for a task's time and writes the chosen time into the hosting
 * TaskViewActivity. The dialog starts at the timestamp argument when it is positive, otherwise at
 * the current time, and follows the device's 12- or 24-hour setting. On set, the activity's date
 * keeps its year, month and day, takes the new hour and minute, and is shown in the activity's
 * time text in the locale time format.
 */
package com.belnonor.agile.fragment;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.TimePicker;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.belnonor.agile.activity.TaskViewActivity;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class TimePickerFragment extends SherlockDialogFragment
							implements TimePickerDialog.OnTimeSetListener {
	private static final String TAG = "TimePickerFragment";
	private boolean walkthrough;
	
	@Override  
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// Use the current time as the default values for the picker  
        Bundle bundle = getArguments();
        // With no arguments, walkthrough defaults to false.
        if (bundle != null){
        	walkthrough = bundle.getBoolean("walkthrough", false);
        } else {
        	walkthrough = false;
        }
        
        Calendar c = Calendar.getInstance();  
        if (bundle != null){
        	// The default of -1 and the > 0 test mean a missing or zero timestamp leaves the
        	// current time in place.
        	if (bundle.getLong("timestamp", -1) > 0) { //if alarm time was already set
        		Log.v(TAG, "saved" + bundle);
        		c.setTimeInMillis(bundle.getLong("timestamp"));       
        	}
        } 
        
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        // Create a new instance of TimePickerDialog and return it
		return new TimePickerDialog(getActivity(), this, hour, minute,
						DateFormat.is24HourFormat(getActivity()));
	}
	   
	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// The hosting activity must be a TaskViewActivity, or this cast throws.
		final TaskViewActivity taskViewActivity = (TaskViewActivity) getActivity();
		GregorianCalendar cal = taskViewActivity.getDate();
		// Year, month and day are read from cal before set() replaces the hour and minute; seconds
		// and milliseconds stay as they were.
		taskViewActivity.getDate().set(  
	                                 cal.get(Calendar.YEAR),  
	                                 cal.get(Calendar.MONTH),  
	                                 cal.get(Calendar.DAY_OF_MONTH),  
	                                 hourOfDay,  
	                                 minute);  
	  
	    java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());  
	    // The formatter uses cal's calendar, so the shown text follows cal's time zone.
	    timeFormat.setCalendar(cal);  
		taskViewActivity.getActionTimeText().setText(timeFormat.format(cal.getTime()));  
		
	}

    /**
     * Only calls through to super.
     */
    public void onDetach() {  
        super.onDetach();  

    }  
    
  
}
