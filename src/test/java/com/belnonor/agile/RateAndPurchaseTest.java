/*
 * Tests two board features under Robolectric: the Rate App menu item with the rating prompt that
 * waits for enough launches and days, and the billing check at start that reports unpaid until an
 * owning billing helper is put in. The second test reads and writes private TasklerActivity fields
 * through the field helper, then swaps the helper before a pause and resume so that the check runs
 * again against it.
 */
package com.belnonor.agile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.belnonor.agile.activity.TasklerActivity;
import com.belnonor.agile.billing.PaidBilling;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class RateAndPurchaseTest {

    @Test
    public void rateAppOpensTheStorePageAndThePromptComesAfterLaunchesAndDays() {
        TasklerActivity board = Drive.launchBoard();
        // The menu item must start a view intent on the store's market URI for this package.
        Drive.clickMenu(board, "Rate App");
        Intent store = shadowOf(board).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.belnonor.agile", store.getDataString());

        // With the first launch, this makes seven launches, all on the first day, so no prompt may
        // appear yet.
        for (int i = 2; i <= 7; i++) {
            Drive.launchBoard();
        }
        assertNull("7 launches on the first day", ShadowAlertDialog.getLatestAlertDialog());
        SharedPreferences rater = board.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        long first = rater.getLong("date_firstlaunch", 0);
        // Moving the first-launch time back 3 * 24 * 3600 * 1000 = 259,200,000 ms makes the next
        // launch count as three days later, without waiting.
        rater.edit().putLong("date_firstlaunch", first - 3 * 24 * 3600 * 1000L).commit();

        Drive.launchBoard();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals("Rate", prompt.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Later", prompt.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        assertEquals("Never", prompt.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // Choosing Never must stop the prompt for good; the next launch checks this.
        Drive.answer(AlertDialog.BUTTON_NEGATIVE);

        Drive.launchBoard();
        // The earlier dialog must still be the latest one, so any new prompt would replace it and
        // fail this check.
        assertSame("no prompt after Never", prompt, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void purchaseCheckAtStartAnswersUnpaidAndReadsTheInventory() throws Exception {
        // setup() creates, starts and resumes the activity; the idle runs posted work before the
        // fields are read.
        ActivityController<TasklerActivity> started = Robolectric.buildActivity(TasklerActivity.class).setup();
        Drive.idle();
        TasklerActivity board = started.get();
        assertTrue("billing set up", (Boolean) field("isHelperReady").get(board));
        assertFalse("unpaid", (Boolean) field("isPro").get(board));
        // While unpaid, the menu may offer neither the pro item nor the sync item.
        RoboMenu menu = Drive.menu(board);
        for (int i = 0; i < menu.size(); i++) {
            String title = menu.getItem(i).getTitle().toString();
            assertFalse(title, title.contains("Go pro") || title.contains("Enable sync"));
        }
        board.startPurchaseFlow();
        assertNull("a purchase fails", ShadowToast.getLatestToast());

        // The replacement helper's inventory owns the pro item, so the check rerun by pause and
        // resume must set isPro.
        field("mHelper").set(board, PaidBilling.owning(board, "agile_pro_android"));
        started.pause().resume();
        assertTrue("the check reads the inventory", (Boolean) field("isPro").get(board));
        assertEquals(menu.size(), Drive.menu(board).size());
    }

    /**
     * Finds a private TasklerActivity field by name and makes it accessible for get and set; an
     * unknown name throws NoSuchFieldException.
     */
    private static Field field(String name) throws NoSuchFieldException {
        Field field = TasklerActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
