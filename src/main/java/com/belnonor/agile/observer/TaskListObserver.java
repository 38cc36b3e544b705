/*
 * Calls the activity's refreshBadgeViews on every change notification it is registered for,
 * whatever selfChange says, running on the given handler's thread when a handler is supplied.
 */
package com.belnonor.agile.observer;

import android.database.ContentObserver;
import android.os.Handler;

import com.belnonor.agile.activity.TasklerActivity;

/**
 * Refreshes the board's badge counts whenever the tasks change.
 */
public class TaskListObserver extends ContentObserver {
    private final TasklerActivity activity;

    public TaskListObserver(Handler handler, TasklerActivity activity) {
        super(handler);
        this.activity = activity;
    }

    @Override
    public void onChange(boolean selfChange) {
        activity.refreshBadgeViews();
    }
}
