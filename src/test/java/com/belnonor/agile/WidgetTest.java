/*
 * Robolectric tests that drive the task list's home-screen widget end to end. Each test inserts
 * projects and tasks through the content resolver, stores the widget's list type and project as
 * preferences for widget ID, and places the widget by sending the manifest provider its update
 * broadcast. The tests then read what the widget shows by binding WidgetService and running its
 * RemoteViews factory the way a host would. place() must run before widget() or rows(), because
 * both read the view the manager holds for ID.
 */
package com.belnonor.agile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.support.v4.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.internal.widget.IRemoteViewsFactory;
import com.belnonor.agile.activity.TasklerActivity;
import com.belnonor.agile.activity.WidgetConfigurationActivity;
import com.belnonor.agile.receivers.TaskWidgetProvider;
import com.belnonor.agile.services.WidgetService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The tests share the application, the shadowed widget manager and the single widget id 7, which
 * every binding, preference and lookup in this class uses.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private static final int ID = 7;
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);

    /** RemoteViewsService keeps its factories per process; each test is a new process. */
    @Before
    public void newProcess() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(RemoteViewsService.class, "sRemoteViewFactories")).clear();
    }

    /**
     * Walks the whole loop: place the widget, open its settings, pick the Done list of Work, tap a
     * row to open the board on that tab, and check that leaving the board redraws the widget.
     */
    @Test
    public void placedWidgetShowsItsListIsConfiguredAndOpensTheBoard() throws Exception {
        int work = project("Work");
        task(work, 3, "Call Bob");
        task(work, 3, "Write report");
        task(work, 2, "Ship it");
        // With no preferences stored, the widget comes up on Doing for all projects, so only the
        // type-2 task is listed.
        place();
        assertEquals(Arrays.asList("Doing", "All projects", "Ship it"), widget());

        // The settings button must start an intent that resolves to the configuration activity,
        // which is then built from that very intent.
        shadowOf(manager).getViewFor(ID).findViewById(R.id.setting).performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(WidgetConfigurationActivity.class.getName(),
                app.getPackageManager().resolveActivity(settings, 0).activityInfo.name);
        ActivityController<WidgetConfigurationActivity> configuring = Robolectric.buildActivity(WidgetConfigurationActivity.class, settings).setup();
        WidgetConfigurationActivity config = configuring.get();
        // This appears to choose the Done list; the header asserted after saving reads Done.
        config.findViewById(R.id.done).performClick();
        Spinner spinner = (Spinner) config.findViewById(R.id.projectSpinner);
        List<String> projects = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            projects.add(text(spinner.getAdapter().getView(i, null, spinner)));
        }
        // Each entry joins the project name with its To-do, Doing and Done counts. The
        // all-projects totals are the sums of the rows below, for example 3 = 3 + 0 and 2 = 0 + 2.
        assertEquals(Arrays.asList("All projects 3 1 2", "Life 3 0 0", "Work 0 1 2"), projects);
        // Position 2 is Work, the third entry above.
        spinner.setSelection(2);
        Drive.clickMenu(config, "Done");
        assertEquals(Arrays.asList("Done", "Work", "Write report", "Call Bob"), widget());
        configuring.destroy();
        // Destroying the activity must close the cursor behind the spinner.
        assertTrue(((CursorAdapter) spinner.getAdapter()).getCursor().isClosed());

        // the home screen's list shows the rows; a click merges the row's fill-in into the template
        ListView list = (ListView) shadowOf(manager).getViewFor(ID).findViewById(R.id.words);
        // The host's own adapter yields no child views here, so a plain adapter stands in that
        // inflates the factory's rows.
        final List<RemoteViews> rows = rows();
        ListAdapter host = list.getAdapter();
        list.setAdapter(new BaseAdapter() {
            public int getCount() { return rows.size(); }
            public Object getItem(int p) { return rows.get(p); }
            public long getItemId(int p) { return p; }
            public View getView(int p, View v, ViewGroup parent) { return rows.get(p).apply(app, parent); }
        });
        // Measuring and laying out gives the list real children, so that getChildAt(1), the "Call
        // Bob" row, exists to be clicked.
        list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.performItemClick(list.getChildAt(1), 1, 1);
        // The host's adapter is put back so that later widget() calls find the service intent on
        // it.
        list.setAdapter(host);
        Intent open = shadowOf(app).getNextStartedActivity();
        ActivityController<TasklerActivity> board = Robolectric.buildActivity(TasklerActivity.class, open).setup();
        Drive.idle();
        assertEquals("Work", board.get().getSupportActionBar().getTitle().toString());
        // Tab 2 is the Done tab that the widget showed.
        assertEquals(2, board.get().getCurrentTabPosition());

        // leaving the board refreshes the widget
        app.getContentResolver().update(Taskler.Tasks.getContentUriForProjectWithId(work), values("name", "Office"), null, null);
        board.pause();
        Drive.idle();
        assertEquals(Arrays.asList("Done", "Office", "Write report", "Call Bob"), widget());
    }

    @Test
    public void rowsFollowListTypeAndProjectWithoutDeletedTasks() throws Exception {
        int work = project("Work");
        task(work, 1, "Plan");
        task(work, 2, "Build");
        // The task is inserted and then soft-deleted by setting isDeleted to 1 on its row URI, so
        // the Doing lists below must not show it.
        app.getContentResolver().update(Uri.withAppendedPath(Taskler.Tasks.CONTENT_URI, "" + task(work, 2, "Dropped")),
                values("isDeleted", 1), null, null);

        // All projects also takes in the three To-do tasks of project 1, and they come before
        // Plan.
        assertEquals(Arrays.asList("To-do", "All projects", "Swipe task to move between lists", "Tap to edit",
                "Enable sync to access your tasks on the web", "Plan"), show(0, 0));
        assertEquals(Arrays.asList("To-do", "Work", "Plan"), show(0, work));
        assertEquals(Arrays.asList("Doing", "Work", "Build"), show(1, work));
        assertEquals(Arrays.asList("Doing", "All projects", "Build"), show(1, 0));
        // Project 1 is shown as Life and has no Done tasks, so only the header and the name
        // remain.
        assertEquals(Arrays.asList("Done", "Life"), show(2, 1));
    }

    /**
     * The factory must load its widget's list when it is bound, without onDataSetChanged; 2 is the
     * project id of Work here.
     */
    @Test
    public void factoryStartsWithItsOwnWidgetsList() throws Exception {
        task(project("Work"), 1, "Plan");
        TaskWidgetProvider.setWidgetTaskTypePref(app, 0, ID);
        TaskWidgetProvider.setWidgetProjectPref(app, 2, ID);
        Intent intent = new Intent(app, WidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ID);
        IRemoteViewsFactory factory = IRemoteViewsFactory.Stub.asInterface(
                Robolectric.buildService(WidgetService.class, intent).create().get().onBind(intent));
        assertEquals(1, factory.getCount());
    }

    /**
     * A new intent reaching the running board must switch it to the project and tab the intent
     * names.
     */
    @Test
    public void boardShownOnOneProjectOpensAnotherOnTheSameTab() {
        task(project("Work"), 1, "Plan");
        ActivityController<TasklerActivity> board = Robolectric.buildActivity(TasklerActivity.class).setup();
        Drive.idle();
        board.pause().newIntent(new Intent(app, TasklerActivity.class).putExtra("selectedTab", 0).putExtra("projectId", 2)).resume();
        Drive.idle();
        assertEquals("Work", board.get().getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList("Plan"), Drive.rows(board.get()));
    }

    @Test
    public void deletedProjectShowsProjectDeleted() throws Exception {
        int work = project("Work");
        task(work, 1, "Plan");
        assertEquals(Arrays.asList("To-do", "Work", "Plan"), show(0, work));
        // The soft-delete URI takes the project id as its last segment. Afterwards the widget
        // names no project and lists no rows.
        app.getContentResolver().delete(Uri.parse(Taskler.Tasks.CONTENT_URI_PROJECTS_SOFT_DELETE + "/" + work), null, null);
        assertEquals(Arrays.asList("To-do", "Project deleted"), show(0, work));
    }

    /**
     * Arguments alternate key and value, and each value is stored as its toString(), so
     * values("type", 3) puts "3". An odd count throws on the missing value.
     */
    private static ContentValues values(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], pairs[i + 1].toString());
        }
        return values;
    }

    /**
     * The new row's id is the last path segment of the URI that insert returns.
     */
    private int project(String name) {
        return Integer.parseInt(app.getContentResolver().insert(Taskler.Tasks.CONTENT_URI_PROJECTS, values("name", name)).getLastPathSegment());
    }

    private int task(int project, int type, String title) {
        return Integer.parseInt(app.getContentResolver().insert(Taskler.Tasks.CONTENT_URI,
                values("title", title, "type", type, "project_id", project)).getLastPathSegment());
    }

    /**
     * type is the list index (0 To-do, 1 Doing, 2 Done) and project is a project id, where 0 means
     * all projects.
     */
    private List<String> show(int type, int project) throws Exception {
        TaskWidgetProvider.setWidgetTaskTypePref(app, type, ID);
        TaskWidgetProvider.setWidgetProjectPref(app, project, ID);
        place();
        return widget();
    }

    /** Places the manifest's provider with its app-widget info as a home screen does. */
    private void place() throws Exception {
        PackageManager pm = app.getPackageManager();
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName());
        // Takes the first receiver in the package that handles APPWIDGET_UPDATE, with its metadata
        // loaded so the provider XML can be read.
        ActivityInfo receiver = pm.queryBroadcastReceivers(update, PackageManager.GET_META_DATA).get(0).activityInfo;
        XmlResourceParser info = receiver.loadXmlMetaData(pm, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        // Skips to the root element of the provider XML, where initialLayout sits.
        while (info.next() != XmlPullParser.START_TAG) {
        }
        assertEquals(R.layout.app_widget, info.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0));
        ComponentName provider = new ComponentName(receiver.packageName, receiver.name);
        shadowOf(manager).bindAppWidgetId(ID, provider);
        // The broadcast is made explicit to the provider and carries ID, so the update the
        // provider runs lands on this widget.
        app.sendBroadcast(update.setComponent(provider).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {ID}));
        // Runs the queued broadcast, so the provider's update has been applied before anything is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The widget's header, project and row titles. */
    private List<String> widget() throws Exception {
        View widget = shadowOf(manager).getViewFor(ID);
        List<String> shown = new ArrayList<>(Arrays.asList(text(widget.findViewById(R.id.widget_title)),
                text(widget.findViewById(R.id.widget_projects))));
        for (RemoteViews row : rows()) {
            // Each row is inflated into a throwaway parent just to read its text.
            shown.add(text(row.apply(app, new FrameLayout(app))));
        }
        return shown;
    }

    /** Binds the list's adapter service and runs its factory as the host does. */
    private List<RemoteViews> rows() throws Exception {
        ListView list = (ListView) shadowOf(manager).getViewFor(ID).findViewById(R.id.words);
        // The manager's list adapter keeps the service intent that the provider set on the list,
        // and it is read here by reflection.
        Intent intent = ReflectionHelpers.callInstanceMethod(list.getAdapter(), "getRemoteViewsServiceIntent");
        assertEquals(WidgetService.class.getName(), intent.getComponent().getClassName());
        assertEquals("android.permission.BIND_REMOTEVIEWS",
                app.getPackageManager().getServiceInfo(intent.getComponent(), 0).permission);
        IRemoteViewsFactory factory = IRemoteViewsFactory.Stub.asInterface(
                Robolectric.buildService(WidgetService.class, intent).create().get().onBind(intent));
        // This loads the rows for the current preferences, as a host does before it asks for
        // views.
        factory.onDataSetChanged();
        List<RemoteViews> rows = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            RemoteViews row = factory.getViewAt(i);
            // Marks each row as a collection child, as the host marks the rows it shows in a list.
            row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
            rows.add(row);
        }
        return rows;
    }

    /**
     * Flattens a view to text: a TextView gives its text, and a group joins its children's texts,
     * recursively, with single spaces. For example, a spinner row of "Work", "0", "1" and "2"
     * gives "Work 0 1 2", and an empty group gives "".
     */
    private static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        // Any view that is neither a TextView nor a ViewGroup fails this cast.
        ViewGroup group = (ViewGroup) view;
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < group.getChildCount(); i++) {
            s.append(i > 0 ? " " : "").append(text(group.getChildAt(i)));
        }
        return s.toString();
    }
}
