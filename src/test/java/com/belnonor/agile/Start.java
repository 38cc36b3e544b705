/*
 * Launches the board against the backend on loopback, then prints its title, tabs, list rows and
 * menu before drawing the window. Each tab is a custom LinearLayout: child 0 holds the name and
 * child 2 the text shown in parentheses, and the selected tab is put in brackets. Rows come
 * straight from the list adapter, and each one is marked when its alarm icon is visible.
 */
package com.belnonor.agile;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.belnonor.agile.activity.TasklerActivity;
import com.belnonor.sync.backend.SyncBackendStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start (mvn -Pstart test, not part of the test run): starts the sync backend stand-in on
 * loopback, launches the launcher activity under Robolectric, prints what the board shows and writes
 * a PNG of its window to target/board.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        SyncBackendStandIn backend = new SyncBackendStandIn();
        // The root URL is stored before the launch, so the board talks to this backend.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(TasklerApplication.BACKEND_ROOT_URL, backend.start()).commit();
        TasklerActivity board = Drive.launchBoard();

        ActionBar bar = board.getSupportActionBar();
        StringBuilder out = new StringBuilder("\n== " + bar.getTitle() + " ==\n");
        for (int i = 0; i < bar.getTabCount(); i++) {
            LinearLayout tab = (LinearLayout) bar.getTabAt(i).getCustomView();
            // The selected tab prints as [name (text)], and the others are padded with spaces to
            // the same width.
            out.append(i == bar.getSelectedNavigationIndex() ? "[" : " ")
                    .append(((TextView) tab.getChildAt(0)).getText()).append(" (")
                    .append(((TextView) tab.getChildAt(2)).getText()).append(")")
                    .append(i == bar.getSelectedNavigationIndex() ? "] " : "  ");
        }
        ListView list = (ListView) board.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with no convertView builds a fresh row for each item, whether or not it is
            // on screen.
            View row = list.getAdapter().getView(i, null, list);
            out.append("\n  ").append(i + 1).append(". ")
                    .append(((TextView) row.findViewById(android.R.id.text1)).getText())
                    .append(row.findViewById(R.id.alarmIcon).getVisibility() == View.VISIBLE ? " (reminder)" : "");
        }
        out.append("\nMenu:");
        RoboMenu menu = Drive.menu(board);
        for (int i = 0; i < menu.size(); i++) {
            out.append("\n  ").append(menu.getItem(i).getTitle());
        }
        System.out.println(out);

        // lets the rows' fade-in animations end before the window is drawn
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View window = board.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; NATIVE graphics mode makes draw produce
        // real pixels.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // Quality 100 is passed to compress, though PNG output is lossless whatever the quality.
        try (FileOutputStream png = new FileOutputStream("target/board.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Window drawn to target/board.png");
        backend.stop();
    }
}
