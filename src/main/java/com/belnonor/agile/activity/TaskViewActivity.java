/*
 * Abstract base for the task editing screens, handling the title and description fields, optional
 * speech input for each, and an alarm section with date, time and repeat frequency. The alarm
 * moment lives in the shared GregorianCalendar date. It starts cleared, and every check treats the
 * alarm as chosen only when DAY_OF_MONTH is set. toggleAlarm shows the alarm section and starts
 * the date picker with walkthrough true, or hides it and clears the fields. Subclasses implement
 * done() and can call isValidInputAndHighlightErrors and createOrCancelAlarm to validate input and
 * copy alarm time and type into a Task.
 */
package com.belnonor.agile.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.nineoldandroids.view.ViewHelper;
import com.belnonor.agile.AlarmFactory;
import com.belnonor.agile.R;
import com.belnonor.agile.TasklerRequestCodes;
import com.belnonor.agile.fragment.DatePickerFragment;
import com.belnonor.agile.fragment.TimePickerFragment;
import com.belnonor.agile.models.Alarms;
import com.belnonor.agile.models.Task;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public abstract class TaskViewActivity extends SherlockFragmentActivity {
    private static final String TAG = "TaskViewActivity";

    private ImageButton frequencyButton;
    protected LinearLayout spinnerWrapper;
    protected EditText titleText;
    protected EditText descriptionText;
    protected EditText actionDateText;
    protected EditText actionTimeText;
    protected Drawable originalEditTextBackground;
    private TextView alarmToggle;
    private ImageButton alarmRemove;

    private ImageButton getTitleSpeachButton;
    private ImageButton getDescriptionSpeachButton;
    /**
     * Holds the chosen alarm date and time. Whether DAY_OF_MONTH is set marks whether an alarm
     * exists.
     */
    protected GregorianCalendar date = new GregorianCalendar();
    /**
     * Mirrors whether the alarm section is visible; toggleAlarm reads it to choose which way to
     * switch.
     */
    protected boolean alarmActive = false;
    /**
     * Index 0 to 4 matching the frequency context-menu item ids (once, daily, weekly, monthly,
     * yearly). Negative values are handled by the validation and menu code.
     */
    protected int frequencySelection=0;
    private FrameLayout alarmAddWrapper;
    private LinearLayout footerActionBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_task_layout);
        // A fresh GregorianCalendar holds the current time with its fields set, so without
        // clearing it every task would appear to have an alarm.
        date.clear();
        titleText = (EditText) findViewById(R.id.editTitle);
        descriptionText = (EditText) findViewById(R.id.editDescription);

        actionTimeText = (EditText) findViewById(R.id.actionTimeView);
        actionDateText = (EditText) findViewById(R.id.actionDateView);
        frequencyButton = (ImageButton) findViewById(R.id.actionRepeatButton);
        alarmToggle = (TextView) findViewById(R.id.alarmToggle);
        alarmRemove = (ImageButton) findViewById(R.id.alarmRemove);
        spinnerWrapper = (LinearLayout) findViewById(R.id.spinnerWrapper);
        getTitleSpeachButton = (ImageButton) findViewById(R.id.getTitleSpeach);
        getDescriptionSpeachButton = (ImageButton) findViewById(R.id.getDescriptionSpeach);
        footerActionBar = (LinearLayout)findViewById(R.id.footerActionBar);
        alarmAddWrapper = (FrameLayout)findViewById(R.id.alarmAddWrapper);
        actionDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialog(v);
            }
        });
        actionTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePickerDialogClickHandler(v);
            }
        });

        // Dims the title's speech button to half opacity while the title has focus, and restores
        // it on blur.
        titleText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    ViewHelper.setAlpha(getTitleSpeachButton, .5f);
                } else {
                    ViewHelper.setAlpha(getTitleSpeachButton, 1f);
                }
            }
        });

        descriptionText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    ViewHelper.setAlpha(getDescriptionSpeachButton, .5f);
                } else {
                    ViewHelper.setAlpha(getDescriptionSpeachButton, 1f);
                }
            }
        });
        // Saved so the validation can restore the normal look after showing the error border.
        originalEditTextBackground = titleText.getBackground();
        // Starts with the alarm controls hidden and the add-alarm wrapper shown.
        setAlarmInactive();
        registerForContextMenu(frequencyButton);
        // Must run after frequencyButton is looked up, because it sets the button's icon.
        setFrequencyState(0); //set default icon to one time repeat
        titleText.requestFocus();
    }

    public GregorianCalendar getDate() {
        return date;
    }

    /**
     * Replaces the calendar object itself, so later isSet checks read the new object's fields.
     */
    public void setDate(GregorianCalendar date) {
        this.date = date;
    }

    public void showDatePickerDialog(View v) {
        showDatePickerDialogHandler(false);
    }

    /**
     * The timestamp is only passed when a day is set, so for an unset alarm the picker gets just
     * the walkthrough flag.
     */
    public void showDatePickerDialogHandler(boolean walkthrough) {
        SherlockDialogFragment dateFragment = new DatePickerFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("walkthrough", walkthrough);
        if(this.date.isSet(Calendar.DAY_OF_MONTH)){
            bundle.putLong("timestamp", this.date.getTimeInMillis());
            Log.v(TAG, "bundle pass" + bundle);
        }

        dateFragment.setArguments(bundle);
        dateFragment.show(getSupportFragmentManager(), "datePicker");
    }

    public void showTimePickerDialogClickHandler(View v) {
        showTimePickerDialog(false);
    }

    /**
     * Like the date picker, this passes the timestamp only when DAY_OF_MONTH is set, not when time
     * fields alone are set.
     */
    public void showTimePickerDialog(boolean walkthrough) {
        SherlockDialogFragment dateFragment = new TimePickerFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("walkthrough", walkthrough);
        if(this.date.isSet(Calendar.DAY_OF_MONTH)){
            bundle.putLong("timestamp", this.date.getTimeInMillis());
            Log.v(TAG, "bundle pass" + bundle);
        }

        dateFragment.setArguments(bundle);
        dateFragment.show(getSupportFragmentManager(), "timePicker");
    }

    public EditText getActionDateText() {
        return actionDateText;
    }
    public void setActionDateText(EditText actionDateText) {
        this.actionDateText = actionDateText;
    }
    public EditText getActionTimeText() {
        return actionTimeText;
    }
    public void setActionTimeText(EditText actionTimeText) {
        this.actionTimeText = actionTimeText;
    }



    /**
     * After clearing, date.isSet(DAY_OF_MONTH) is false, so createOrCancelAlarm stores no alarm
     * and validation skips the frequency check.
     */
    public void clearAlarmFields(View v) {
        getActionDateText().setText("");
        getActionTimeText().setText("");
        setFrequencyState(0);
        date.clear();
    }

    public void getTitleFromSpeach(View view) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        try {
            // The enum ordinal is the request code, and onActivityResult turns it back into the
            // enum. If no recognizer activity exists, a toast is shown instead.
            startActivityForResult(intent, TasklerRequestCodes.GET_TEXT_FOR_TITLE.ordinal());
        } catch (ActivityNotFoundException a) {
            Toast t = Toast.makeText(getApplicationContext(), "Your device doesn't support Speech to Text", Toast.LENGTH_SHORT);
            t.show();
        }
    }

    /**
     * Turning the alarm on starts the date picker in walkthrough mode, and turning it off also
     * resets date, time and frequency.
     */
    public void toggleAlarm(View view) {
        Log.v(TAG, "toggleAlarm");
        if(!alarmActive) {
            setAlarmActive();
            startAlarmWizard();
        } else {
            setAlarmInactive();
            clearAlarmFields(null);
        }
    }

    public void getDescriptionFromSpeach(View view) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        try {
            startActivityForResult(intent, TasklerRequestCodes.GET_TEXT_FOR_DESCRIPTION.ordinal());
        } catch (ActivityNotFoundException a) {
            Toast t = Toast.makeText(getApplicationContext(), "Your device doesn't support Speech to Text", Toast.LENGTH_SHORT);
            t.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Indexes the enum by the raw request code, so every result this activity receives must
        // carry an ordinal of TasklerRequestCodes.
        TasklerRequestCodes checkedRequestCode = TasklerRequestCodes.values()[requestCode];
        if (checkedRequestCode == TasklerRequestCodes.GET_TEXT_FOR_TITLE && resultCode == RESULT_OK) {
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // Uses the recognizer's first match, then focuses the field and puts the cursor at the
            // end of the text.
            titleText.setText(matches.get(0));
            titleText.requestFocus();
            titleText.setSelection(titleText.length());
        }
        if (checkedRequestCode == TasklerRequestCodes.GET_TEXT_FOR_DESCRIPTION && resultCode == RESULT_OK) {
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            descriptionText.setText(matches.get(0));
            descriptionText.requestFocus();
            descriptionText.setSelection(descriptionText.length());
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets -1 as the no-alarm marker. If a day is set, it schedules the alarm for the task's id at
     * the calendar time and stores that time and type. The stored type is offset by one from the
     * selection; for example, selection 2 (weekly) schedules with getEnumFromSpinner(2) but stores
     * Alarms.values()[3]. The task's id must therefore be known before this is called.
     */
    public Task createOrCancelAlarm(Task t) {
        t.setAlarmTime(-1L);
        if(this.date.isSet(Calendar.DAY_OF_MONTH)) { //check if alarm is set
            Alarms alarmType = Alarms.getEnumFromSpinner(frequencySelection);
            AlarmFactory.createAlarm(t.getId(), this.date.getTimeInMillis(), alarmType, this);
            t.setAlarmTime(this.date.getTimeInMillis());
            t.setAlarmType(Alarms.values()[frequencySelection+1]);
        }
        return t;
    }

    public abstract void done();

    /**
     * Marks both problems at once rather than stopping at the first, and returns false if either
     * the title or the frequency fails.
     */
    public boolean isValidInputAndHighlightErrors(){
        boolean valid = true;
        String title = titleText.getText().toString();
        if(title != null) {
            // Trimming makes a whitespace-only title such as "   " count as empty, and it also
            // writes the trimmed text back into the field.
            titleText.setText(title.trim());
        }

        if (titleText.getText().length() == 0) {
            titleText.setBackgroundDrawable(getResources().getDrawable(R.layout.edittext_border));
            valid = false;
        } else {
            titleText.setBackgroundDrawable(originalEditTextBackground);
        }
        Log.v(TAG, "frequency: " + frequencySelection);
        // Frequency is only checked when an alarm day is set, and a negative selection outlines
        // the spinner wrapper as an error.
        if(date.isSet(Calendar.DAY_OF_MONTH) && frequencySelection < 0) {
            View spinnerView = findViewById(R.id.spinnerWrapper);
            spinnerView.setBackgroundDrawable(getResources().getDrawable(R.layout.edittext_border));
            valid = false;
        } else {
            // Colour 0 is fully transparent, which clears any earlier error border.
            findViewById(R.id.spinnerWrapper).setBackgroundColor(0);
        }
        return valid;
    }

    /**
     * Starts the alarm setup at the date picker with walkthrough true.
     */
    public void startAlarmWizard() {
        showDatePickerDialogHandler(true);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.frequency);
        menu.add(0, 0, 0, R.string.once);
        menu.add(0, 1, 0, R.string.daily);
        menu.add(0, 2, 0, R.string.weekly);
        menu.add(0, 3, 0, R.string.monthly);
        menu.add(0, 4, 0, R.string.yearly);
        // Makes the group single-choice. Item ids equal their positions, so
        // getItem(frequencySelection) finds the current frequency.
        menu.setGroupCheckable(0, true, true);
        if(frequencySelection >= 0) {
            menu.getItem(frequencySelection).setChecked(true);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Log.v(TAG, "onContextItemSelected id pressed " + item.getItemId());
        // The item id 0 to 4 becomes the new frequency selection.
        setFrequencyState(item.getItemId());
        return true;
    }

    public void setFrequencyState(int selection){
        frequencySelection = selection;
        // Values outside 0 to 4 are stored but leave the icon unchanged.
        switch(frequencySelection){
            case 0: frequencyButton.setImageResource(R.drawable.repeat_one_white); break;
            case 1: frequencyButton.setImageResource(R.drawable.repeat_day_white); break;
            case 2: frequencyButton.setImageResource(R.drawable.repeat_week_white); break;
            case 3: frequencyButton.setImageResource(R.drawable.repeat_month_white); break;
            case 4: frequencyButton.setImageResource(R.drawable.repeat_year_white); break;
        }
    }

    /**
     * Opens the context menu registered on frequencyButton in onCreate.
     */
    public void alarmSelector(View v) {
        openContextMenu(v);
    }

    public void openAlarmSelector() {
        alarmSelector(frequencyButton);
    }

    /**
     * Shows the date, time, frequency and remove controls and hides the add-alarm wrapper.
     * setAlarmInactive does the exact reverse.
     */
    public void setAlarmActive() {
        this.alarmActive = true;

        actionDateText.setVisibility(View.VISIBLE);
        actionTimeText.setVisibility(View.VISIBLE);
        frequencyButton.setVisibility(View.VISIBLE);
        spinnerWrapper.setVisibility(View.VISIBLE);

        alarmRemove.setVisibility(View.VISIBLE);

        alarmAddWrapper.setVisibility(View.GONE);
    }

    public void setAlarmInactive() {
        this.alarmActive = false;

        actionDateText.setVisibility(View.GONE);
        actionTimeText.setVisibility(View.GONE);
        frequencyButton.setVisibility(View.GONE);
        spinnerWrapper.setVisibility(View.GONE);

        alarmRemove.setVisibility(View.GONE);

        alarmAddWrapper.setVisibility(View.VISIBLE);
    }
}
