/*
 * Checks the level list on the real level pack: the grid's item texts come from the "highScores"
 * and "saves" preferences. A level stays locked until the level before it has a stored score, and
 * tapping a locked item starts nothing. Tapping an open item starts GameActivity with the
 * zero-based position as "selectedLevel".
 */
package com.cyrenix.mazinatorfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.cyrenix.mazinatorfree.activities.GameActivity;
import com.cyrenix.mazinatorfree.activities.LevelsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The level list, on the shipped level pack. */
@RunWith(RobolectricTestRunner.class)
public class LevelsActivityTest {

    static String text(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    /** A finger tap on the grid's item at pos. */
    static void tap(GridView grid, int pos) {
        // Touches the centre of the item's on-screen bounds, so the grid must already be laid out.
        View item = grid.getChildAt(pos);
        float x = item.getLeft() + item.getWidth() / 2f, y = item.getTop() + item.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The up comes 50 ms after the down, and idling the main looper for a second lets the
        // grid's queued click handling run before the caller checks for a started activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void listsEveryLevelWithScoreSaveAndLock() throws Exception {
        Activity menu = Start.launch();
        // Written before the list opens, so it builds its items from these values: a best of 4 for
        // level 1 and a save for level 2.
        menu.getSharedPreferences("highScores", Context.MODE_PRIVATE).edit().putInt("l01", 4).commit();
        menu.getSharedPreferences("saves", Context.MODE_PRIVATE).edit().putString("l02", "[0,1,0,0]").commit();
        menu.findViewById(R.id.imageButton1).performClick();
        ActivityController<LevelsActivity> list =
                Robolectric.buildActivity(LevelsActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
        GridView grid = list.get().findViewById(R.id.selectLevelList);

        assertEquals(21, grid.getCount());
        assertEquals("Level 1", text(grid.getChildAt(0), R.id.textLevelName));
        assertEquals("Best: 4", text(grid.getChildAt(0), R.id.textHighScore));
        // The asterisk marks a level with a saved game.
        assertEquals("Level 2*", text(grid.getChildAt(1), R.id.textLevelName));
        // Level 3 is locked because level 2 has no score yet.
        assertEquals(View.VISIBLE, grid.getChildAt(2).findViewById(R.id.tvLocked).getVisibility());

        tap(grid, 2);
        assertNull(shadowOf(list.get()).getNextStartedActivity());

        // level 2 scored while the game was in front: coming back opens level 3
        list.pause();
        list.get().getSharedPreferences("highScores", Context.MODE_PRIVATE).edit().putInt("l02", 2).commit();
        list.resume();
        // Runs the work queued by resume so the grid shows the refreshed items before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, grid.getChildAt(2).findViewById(R.id.tvLocked).getVisibility());
        assertEquals("Level 3", text(grid.getChildAt(2), R.id.textLevelName));

        tap(grid, 2);
        Intent game = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(2, game.getBundleExtra("gameAct").getInt("selectedLevel"));
    }
}
