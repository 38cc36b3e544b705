/*
 * Robolectric tests that start the app through its launcher intent with Drive and read back what
 * the board shows. The first test checks a fresh install: the starter project "Life", its three
 * To-do tasks, the tab badges, the rows and the menu titles. The second writes a version-1
 * database by hand before launch and checks that the board opens on that data.
 */
package com.belnonor.agile;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;
import android.widget.LinearLayout;
import android.widget.TextView;


import com.actionbarsherlock.app.ActionBar;
import com.belnonor.agile.activity.TasklerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BoardTest {

    @Test
    public void launcherOpensTheFirstProjectsBoard() {
        TasklerActivity board = Drive.launchBoard();

        ActionBar bar = board.getSupportActionBar();
        assertEquals("Life", bar.getTitle().toString());
        List<String> tabs = new ArrayList<>();
        for (int i = 0; i < bar.getTabCount(); i++) {
            LinearLayout tab = (LinearLayout) bar.getTabAt(i).getCustomView();
            // In each tab's custom view, child 0 holds the list name and child 2 its count; child
            // 1 is not read.
            tabs.add(((TextView) tab.getChildAt(0)).getText() + " " + ((TextView) tab.getChildAt(2)).getText());
        }
        // Only To-do has tasks on a fresh install, and the list shown is To-do, as the next
        // assertion's three rows confirm.
        assertEquals(Arrays.asList("To-do 3", "Doing 0", "Done 0"), tabs);

        assertEquals(Arrays.asList("Swipe task to move between lists", "Tap to edit",
                "Enable sync to access your tasks on the web"), Drive.rows(board));

        RoboMenu menu = Drive.menu(board);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            items.add(menu.getItem(i).getTitle().toString());
        }
        assertEquals(Arrays.asList("New Task", "* Delete all tasks in list", "* Rate App", "* Settings",
                "* Sign in with Google"), items);
    }

    @Test
    public void boardOpensOnADatabaseKeptFromVersionOne() {
        // Mode 0 is private. The database must exist before launch so the app opens this one
        // instead of creating a fresh one.
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("Tasks", 0, null);
        db.execSQL("create table projects (_id integer primary key autoincrement, name text not null)");
        db.execSQL("create table Lists (_id integer primary key, type text not null)");
        db.execSQL("create table tasks (_id integer primary key autoincrement, title text not null, description text,"
                + " type integer, project_id integer, last_modified integer default 0,"
                + " alarm_time integer default -1, alarm_type integer default 0)");
        db.execSQL("insert into projects(name) values('Home')");
        db.execSQL("insert into tasks(title, type, project_id) values('Paint', 1, 1), ('Sweep', 2, 1), ('Fix tap', 1, 1)");
        // Stored as version 1, so the app opens it as a database from that version.
        db.setVersion(1);
        db.close();

        TasklerActivity board = Drive.launchBoard();
        assertEquals("Home", board.getSupportActionBar().getTitle().toString());
        // 'Sweep' has type 2 and is left out of the To-do rows, and no starter tasks appear
        // because the database already existed.
        assertEquals(Arrays.asList("Paint", "Fix tap"), Drive.rows(board));
    }
}
