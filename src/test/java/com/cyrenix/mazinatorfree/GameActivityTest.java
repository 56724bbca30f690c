/*
 * Drives the game screen end to end on real level data by tapping a level in the level list,
 * starting the game from the intent that tap produces, and swiping on its surface. The shared
 * controller field is replaced by each start, and play and state act on whichever game was started
 * last. Play runs on the game's own thread between surfaceCreated and surfaceDestroyed, so every
 * swipe is followed by a short sleep. Results are read from the "mapstate" list written by
 * saveInstanceState, from dialogs and toasts, and from the "prefs", "highScores" and "saves"
 * preference files.
 */
package com.cyrenix.mazinatorfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.cyrenix.mazinatorfree.activities.GameActivity;
import com.cyrenix.mazinatorfree.activities.LevelsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** The game on the shipped pack: play, finish, tutorial, options, save and resume. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    // level 1 (4 x 3): S.1. / ###a / F...   level 5 (5 x 3): S.A.. / ###.# / F.a.1
    private ActivityController<GameActivity> game;

    /**
     * Uses application-level preferences, so values written here are the same ones the activities
     * read and write under that name.
     */
    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Runs before every test so the tutorial dialog does not appear and become the latest dialog;
     * tutorialShowsOnFirstStartOnly clears this flag to see the dialog.
     */
    @Before
    public void tutorialSeen() {
        prefs("prefs").edit().putBoolean("tutorialShown", true).commit();
    }

    /** Taps the level at pos in the level list and starts the game that the tap asks for. */
    private GameActivity open(int pos) {
        // The item position is also passed as the item id; position 0 is Level 1.
        LevelsActivity list = Robolectric.buildActivity(LevelsActivity.class).setup().get();
        ((GridView) list.findViewById(R.id.selectLevelList)).performItemClick(null, pos, pos);
        return start(shadowOf(list).getNextStartedActivity(), null);
    }

    /**
     * With a Bundle, setup(state) rebuilds the game as after a recreation instead of a fresh
     * start; the controller is kept in the field that play and state use.
     */
    private GameActivity start(Intent intent, Bundle state) {
        game = Robolectric.buildActivity(GameActivity.class, intent);
        game = state == null ? game.setup() : game.setup(state);
        return game.get();
    }

    /** Swipes one cell per letter (L, R, U, D) while the game runs on its surface. */
    private void play(String moves) throws InterruptedException {
        // Takes the board to be the first child of the content view.
        SurfaceView board = (SurfaceView) ((ViewGroup) game.get().findViewById(android.R.id.content)).getChildAt(0);
        FakeSurfaceHolder holder = shadowOf(board).getFakeSurfaceHolder();
        // Creating the surface by hand is what lets the game thread run under Robolectric; it is
        // destroyed again at the end so each call leaves no thread running.
        for (SurfaceHolder.Callback c : holder.getCallbacks()) c.surfaceCreated(holder);
        for (char m : moves.toCharArray()) {
            // Any letter other than L, R, U or D gives zero offsets, so the swipe has no
            // direction.
            int dx = m == 'R' ? 1 : m == 'L' ? -1 : 0, dy = m == 'D' ? 1 : m == 'U' ? -1 : 0;
            long t = SystemClock.uptimeMillis();
            // A down at (500, 500) then a move 400 pixels along one axis, with no up event; "R"
            // moves to (900, 500).
            board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 500, 0));
            board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 500 + dx * 400, 500 + dy * 400, 0));
            Thread.sleep(150); // the game thread slides the player before the next step
        }
        for (SurfaceHolder.Callback c : holder.getCallbacks()) c.surfaceDestroyed(holder);
    }

    /** score, player x, player y, then 1 for each closed door */
    private List<Integer> state() {
        // Reads the game's state through the same save path a real recreation would use; the list
        // is null if "mapstate" is absent.
        Bundle out = new Bundle();
        game.saveInstanceState(out);
        return out.getIntegerArrayList("mapstate");
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void swipesMoveOneCellAndSwitchOpensItsDoor() throws Exception {
        Vibrator vibrator = (Vibrator) open(0).getSystemService(Context.VIBRATOR_SERVICE);
        play("DU");
        // Both swipes are blocked (wall below, edge above), so the state is unchanged from the
        // start of level 1: score 0 at (0, 0) with its one door closed.
        assertEquals(Arrays.asList(0, 0, 0, 1), state());
        assertFalse(shadowOf(vibrator).isVibrating());

        play("RR");
        assertEquals(Arrays.asList(1, 2, 0, 0), state());
        // 15 ms is the default vibration length; the options test shows turning vibration off
        // stores vibLen 0.
        assertEquals(15, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void closedDoorBlocksAndSecondPressClosesAgain() throws Exception {
        // Position 4 is level 5, which has two doors, so the state list has five entries.
        open(4);
        play("RRRDDL");
        assertEquals(Arrays.asList(0, 3, 2, 0, 1), state());
        play("R");
        assertEquals(Arrays.asList(1, 4, 2, 1, 0), state());
        play("LRLL");
        assertEquals(Arrays.asList(2, 3, 2, 0, 1), state());
    }

    @Test
    public void finishKeepsLowestScoreAndOffersNextLevel() throws Exception {
        // The route ends on F of level 1; score 1 becomes the stored best under "l01".
        open(0);
        play("RRRDDLLL");
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals("New high score: 1", text(done, R.id.textView2));
        assertEquals(1, prefs("highScores").getInt("l01", 0));
        done.findViewById(R.id.button_next_level).performClick();
        Intent next = shadowOf(game.get()).getNextStartedActivity();
        // selectedLevel is the zero-based list position, so 1 is the level after level 1.
        assertEquals(1, next.getBundleExtra("gameAct").getInt("selectedLevel"));
        assertTrue(game.get().isFinishing());

        open(0);
        // The longer route scores 3, and the best stays 1: a lower score counts as better.
        play("RRLRLRRDDLLL");
        done = ShadowDialog.getLatestDialog();
        assertEquals("Score: 3\nHighscore: 1", text(done, R.id.textView2));
        assertEquals(1, prefs("highScores").getInt("l01", 0));
        done.findViewById(R.id.button_main_menu).performClick();
        assertTrue(game.get().isFinishing());
    }

    @Test
    public void lastLevelShowsEndTextWithoutNext() throws Exception {
        // Position 20 is the last of the 21 levels.
        open(20);
        play("DDDDRRRRRUUUURR");
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.mazinator_finish), text(done, R.id.textView1));
        assertEquals(View.GONE, done.findViewById(R.id.button_next_level).getVisibility());
    }

    @Test
    public void tutorialShowsOnFirstStartOnly() {
        prefs("prefs").edit().clear().commit();
        open(0);
        Dialog tutorial = ShadowDialog.getLatestDialog();
        assertTrue(tutorial.isShowing());
        tutorial.findViewById(R.id.bStart).performClick();
        assertFalse(tutorial.isShowing());
        assertTrue(prefs("prefs").getBoolean("tutorialShown", false));

        open(0);
        // The shown-dialog list still holds only the tutorial from the first start, so the second
        // start shows nothing.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void optionsRestartOnSecondTapToggleVibrationAndExit() throws Exception {
        open(0);
        play("RR");
        // Pausing and resuming before the back press checks that the options dialog still opens
        // after a resume.
        game.pause().resume();
        game.get().onBackPressed();
        Dialog options = ShadowDialog.getLatestDialog();
        TextView vib = options.findViewById(R.id.bVib);
        assertEquals("Vibrations ON", vib.getText().toString());
        vib.performClick();
        assertEquals("Vibrations OFF", vib.getText().toString());
        // Toggling off stores a length of 0; the fallback of 15 here would only appear if the key
        // were missing.
        assertEquals(0, prefs("prefs").getInt("vibLen", 15));

        // The first tap on bRR only warns with a toast; the second restarts the level to its
        // initial state and leaves no save for it.
        options.findViewById(R.id.bRR).performClick();
        assertEquals("Tap again to restart", ShadowToast.getTextOfLatestToast());
        assertTrue(options.isShowing());
        options.findViewById(R.id.bRR).performClick();
        assertFalse(options.isShowing());
        assertEquals(Arrays.asList(0, 0, 0, 1), state());
        assertFalse(prefs("saves").contains("l01"));

        play("R");
        game.get().onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.bExit).performClick();
        // The save string holds the same values as the "mapstate" list.
        assertEquals("[0,1,0,1]", prefs("saves").getString("l01", null));
        assertTrue(game.get().isFinishing());

        // With no vibrator reported, the vibration button is hidden in the options of the next
        // game.
        shadowOf((Vibrator) game.get().getSystemService(Context.VIBRATOR_SERVICE)).setHasVibrator(false);
        open(0).onBackPressed();
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.bVib).getVisibility());
    }

    @Test
    public void leavingSavesAndReopeningRestores() throws Exception {
        open(0);
        play("RR");
        game.pause().stop().destroy();
        // Leaving the game through the lifecycle saves the level under "l01" without any dialog.
        assertEquals("[1,2,0,0]", prefs("saves").getString("l01", null));

        Intent level1 = open(0).getIntent();
        assertEquals("Game restored", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(1, 2, 0, 0), state());

        play("R");
        Bundle instance = new Bundle();
        game.saveInstanceState(instance);
        // Clearing the saves shows that the recreated state below comes from the instance Bundle,
        // not from preferences.
        prefs("saves").edit().clear().commit();
        start(level1, instance);
        assertEquals(Arrays.asList(1, 3, 0, 0), state());

        // These moves reach F, and finishing the level removes its save.
        play("DDLLL");
        assertFalse(prefs("saves").contains("l01"));
    }
}
