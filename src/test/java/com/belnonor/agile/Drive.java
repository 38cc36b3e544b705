package com.belnonor.agile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.belnonor.agile.activity.TasklerActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Drives the app the way Android and a user do: launches activities, builds an options menu as the
 * window does, clicks its items and answers dialogs.
 */
public final class Drive {

    private Drive() {
    }

    /**
     * Runs what the main looper has due until the background work of AsyncTasks and of the
     * support loaders has finished and posted its results. A task that the serial executor handed
     * to the pool but that no worker has picked up yet leaves the pool looking quiet, so the serial
     * executor's active task is checked too; it is cleared only after the result is posted.
     */
    public static void idle() {
        try {
            Executor loaders = (Executor) Class.forName("android.support.v4.content.ModernAsyncTask")
                    .getField("THREAD_POOL_EXECUTOR").get(null);
            Field active = AsyncTask.SERIAL_EXECUTOR.getClass().getDeclaredField("mActive");
            active.setAccessible(true);
            for (int i = 0; i < 1000; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                if (quiet(AsyncTask.THREAD_POOL_EXECUTOR) && quiet(loaders) && idleOf(active)) {
                    shadowOf(Looper.getMainLooper()).idle();
                    if (idleOf(active)) {
                        return;
                    }
                }
                Thread.sleep(5);
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("background work did not finish");
    }

    private static boolean idleOf(Field active) throws IllegalAccessException {
        synchronized (AsyncTask.SERIAL_EXECUTOR) {
            return active.get(AsyncTask.SERIAL_EXECUTOR) == null;
        }
    }

    private static boolean quiet(Executor executor) {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
        return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
    }

    /** Launches the app as the home screen does, through the manifest's launcher activity. */
    public static TasklerActivity launchBoard() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(TasklerActivity.class.getName(), launch.getComponent().getClassName());
        TasklerActivity board = Robolectric.buildActivity(TasklerActivity.class, launch).setup().get();
        idle();
        return board;
    }

    /** Starts the activity that the given one started last, with that intent. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** The board's task list. */
    public static ListView list(TasklerActivity board) {
        return (ListView) board.findViewById(android.R.id.list);
    }

    /** The titles of the rows the board's list shows, in order. */
    public static List<String> rows(TasklerActivity board) {
        ListView list = list(board);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(android.R.id.text1))
                    .getText().toString());
        }
        return rows;
    }

    public static RoboMenu menu(Activity activity) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    /** Clicks the options menu item whose title ends with the given text. */
    public static void clickMenu(Activity activity, String title) {
        RoboMenu menu = menu(activity);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().endsWith(title)) {
                ((RoboMenuItem) item).click();
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /**
     * Runs a started service as Android does: creates it, delivers the start and, for an
     * IntentService, waits until its worker has handled the intent; then destroys it.
     */
    public static <T extends Service> T runService(Intent intent, Class<T> type) {
        assertNotNull("no service started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ServiceController<T> service = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        if (service.get() instanceof IntentService) {
            shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
        }
        service.destroy();
        idle();
        return service.get();
    }

    /** Clicks a button (e.g. AlertDialog.BUTTON_POSITIVE) of the dialog shown last. */
    public static void answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog shown", dialog);
        dialog.getButton(button).performClick();
        idle();
    }
}
