/*
 * Checks the main menu's start-up handling of older score data and its start button. An entry in
 * the "demoHighScores" preferences leads to one notice dialog with a Continue button. It also
 * removes that entry and stores "2.0" as the current version. The start button then opens the
 * level list.
 */
package com.cyrenix.mazinatorfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.cyrenix.mazinatorfree.activities.LevelsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/** The main menu. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startOpensLevelListAndOldScoresGetOneNotice() throws Exception {
        SharedPreferences demo = RuntimeEnvironment.getApplication()
                .getSharedPreferences("demoHighScores", Context.MODE_PRIVATE);
        // Written before the menu launches, so the start-up check finds it.
        demo.edit().putInt("487", 12).commit();

        Activity menu = Start.launch();

        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        assertEquals("Continue", notice.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertFalse(demo.contains("487"));
        assertEquals("2.0", menu.getSharedPreferences("version", Context.MODE_PRIVATE).getString("current", null));

        menu.findViewById(R.id.imageButton1).performClick();
        assertEquals(LevelsActivity.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }
}
