/*
 * Shows a date picker dialog and, when the fragment detaches, applies the chosen date to the
 * hosting TaskViewActivity by setting its calendar and writing a short locale-formatted date to
 * its date text. A positive timestamp argument sets the starting date. A walkthrough flag makes
 * detaching open a TimePickerFragment with the same flag.
 */
package com.belnonor.agile.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.widget.DatePicker;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.belnonor.agile.R;
import com.belnonor.agile.activity.TaskViewActivity;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DatePickerFragment extends SherlockDialogFragment
      implements DatePickerDialog.OnDateSetListener, DialogInterface.OnCancelListener {

   private static final String TAG = "DatePickerFragment";
   private boolean walkthrough;

   /**
    * -1 marks that onDateSet never ran, so onDetach leaves the activity's date alone if the dialog
    * was cancelled.
    */
   int year=-1,month=-1,day=-1;
   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {

      // Use the current date as the default date in the picker
      Bundle bundle = this.getArguments();

      if(bundle != null) {
         this.walkthrough = bundle.getBoolean("walkthrough", false);
      } else {
         walkthrough = false;
      }
      final Calendar c = Calendar.getInstance();

      // Only a timestamp above zero is used; a missing or non-positive value keeps today's date.
      if (bundle != null && bundle.getLong("timestamp", -1) > 0) {
         Log.v(TAG,"saved"+bundle);
         c.setTimeInMillis(bundle.getLong("timestamp"));
      }

      int year = c.get(Calendar.YEAR);
      int month = c.get(Calendar.MONTH);
      int day = c.get(Calendar.DAY_OF_MONTH);
      DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, year, month, day);
      // The positive button is relabelled with the next string. Passing the dialog as its listener
      // keeps the dialog's own click handling, which reports the date to onDateSet.
      dialog.setButton(DatePickerDialog.BUTTON_POSITIVE,this.getString(R.string.next),dialog);

      // Create a new instance of DatePickerDialog and return it
      return dialog;
   }

   public void onDateSet(DatePicker view, int year, int month, int day) {
      Log.v(TAG,"year: "+year+" month: "+month+" day: "+day);
      this.year=year;
      this.month = month;
      this.day = day;
   }

   @Override
   public void onDetach() {

      super.onDetach();

      // The host must be a TaskViewActivity for these casts. The month stays zero-based, as both
      // the picker and Calendar.set use it.
      if(year>0) {
         ((TaskViewActivity)getActivity()).getDate().set(year, month, day);
         final GregorianCalendar cal = ((TaskViewActivity)getActivity()).getDate();
         DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT,Locale.getDefault());
         df.setCalendar(cal);
         ((TaskViewActivity)getActivity()).getActionDateText().setText(df.format(cal.getTime()));
      }
      // The walkthrough moves on to the time picker even when no date was picked.
      if(walkthrough) {
         SherlockDialogFragment newFragment = new TimePickerFragment();
         Bundle bundle = new Bundle();
         bundle.putBoolean("walkthrough",walkthrough);
         newFragment.setArguments(bundle);
         newFragment.show(getActivity().getSupportFragmentManager(), "timePicker");
      }
   }

}
