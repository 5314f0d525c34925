/*
 * Plays the game pack's puzzle scenario with the app's classes instrumented, so the app's clock
 * follows the looper and moves only through GamePack.advance, 16 ms frame by frame. Each test
 * opens a module through GamePack.open, acts on it with synthetic touches, drag events or taps on
 * the picture, then presses Continue and Confirm. It reads score and maxScore off the module
 * object the screen played, along with the session's score event and the fragment shown next,
 * which most tests check only after 2000 ms of looper time.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import static net.melvirix.android.jade.ui.fragments.modules.GamePack.advance;
import static net.melvirix.android.jade.ui.fragments.modules.GamePack.open;
import static net.melvirix.android.jade.ui.fragments.modules.ModuleScreens.module;
import static net.melvirix.android.jade.ui.fragments.modules.ModuleScreens.scoreEvent;
import static net.melvirix.android.jade.ui.fragments.modules.ModuleScreens.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.RectF;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.modules.Drag;
import net.melvirix.android.jade.models.modules.DragDropModule;
import net.melvirix.android.jade.models.modules.Drop;
import net.melvirix.android.jade.models.modules.Module;
import net.melvirix.android.jade.models.modules.PuzzlePiece;
import net.melvirix.android.jade.provider.DataProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.DragEventBuilder;

/**
 * Jobs of the picture games of the game pack's puzzle scenario: puzzle, drag and drop, spot the
 * differences and scratch. Time passes only as the tests let it (see {@link GamePack}).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "net.melvirix.android.jade")
public class PuzzleModulesTest {

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are both now, with no meta state: each call is a single
        // instantaneous event.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Presses a view and drags it by (dx, dy) screen pixels in one move, then lifts. */
    private static void drag(View view, float dx, float dy) {
        // Always pressed at (100, 100) in the view's coordinates; offsets of ±10000 reach far past
        // any edge, leaving the piece where the screen clamps it.
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy);
        touch(view, MotionEvent.ACTION_UP, 100 + dx, 100 + dy);
    }

    /**
     * Presses the item shown in the drag queue and drops it on the target, with the drag events
     * the window sends (start, drop at the target's centre, end).
     */
    private static void dropOn(Activity a, View target) {
        // The first child of the drag queue is the item on offer.
        View item = ((ViewGroup) a.findViewById(R.id.drag_container)).getChildAt(0);
        // The press at (1, 1) inside the item comes before the drag events, as a finger's does.
        touch(item, MotionEvent.ACTION_DOWN, 1, 1);
        View window = a.getWindow().getDecorView();
        int[] at = new int[2];
        target.getLocationInWindow(at);
        // Drag events go to the decor view so the hierarchy routes them to the target; the drop
        // position is in window coordinates, e.g. a 200 × 100 target at (40, 300) gets the drop at
        // (140, 350).
        window.dispatchDragEvent(dragEvent(DragEvent.ACTION_DRAG_STARTED, item, 0, 0));
        window.dispatchDragEvent(dragEvent(DragEvent.ACTION_DROP, item, at[0] + target.getWidth() / 2f, at[1] + target.getHeight() / 2f));
        window.dispatchDragEvent(dragEvent(DragEvent.ACTION_DRAG_ENDED, item, 0, 0));
        // Lets the screen's posted work run: 100 ms in frames of 16 ms.
        advance(100);
    }

    private static DragEvent dragEvent(int action, View item, float x, float y) {
        // The dragged view rides along as local state on every event.
        return DragEventBuilder.newBuilder().setAction(action).setLocalState(item).setX(x).setY(y).build();
    }

    /** The drop target a drag item belongs on (or, with right = false, one it does not). */
    private static View dropFor(Activity a, View item, boolean right) {
        // Walks the drops in layout order and returns the first whose id is, or with right = false
        // is not, among the item's answers; an AssertionError if none matches.
        ViewGroup drops = a.findViewById(R.id.drop_container);
        for (int i = 0; i < drops.getChildCount(); i++) {
            View target = drops.getChildAt(i);
            if (((Drag) item.getTag()).answers.contains(((Drop) target.getTag())._id) == right) {
                return target;
            }
        }
        throw new AssertionError("No drop");
    }

    private static View queued(Activity a) {
        // getChildAt returns null once the queue is empty, which the full run's check relies on.
        return ((ViewGroup) a.findViewById(R.id.drag_container)).getChildAt(0);
    }

    /** Taps the picture at a point given as fractions of the picture as it is drawn. */
    private static void tapPicture(Activity a, float left, float top) {
        ImageView picture = a.findViewById(R.id.picture);
        // The drawable's bounds mapped through the image matrix give the rectangle the picture
        // fills in the view, so fractions land on the same picture spot at any scale: with a drawn
        // rectangle at (0, 50) sized 400 × 300, (0.25, 0.25) is (100, 125).
        RectF drawn = new RectF(picture.getDrawable().getBounds());
        picture.getImageMatrix().mapRect(drawn);
        float x = drawn.left + drawn.width() * left;
        float y = drawn.top + drawn.height() * top;
        View container = a.findViewById(R.id.differences_container);
        // The tap goes to the differences container at those coordinates, then 400 ms pass.
        touch(container, MotionEvent.ACTION_DOWN, x, y);
        touch(container, MotionEvent.ACTION_UP, x, y);
        advance(400);
    }

    @Test
    public void puzzlePiecesDraggedHomeScoreTheirPoints() throws Exception {
        AppCompatActivity a = open("sc-puzzles", "m-puzzle");
        ViewGroup pieces = a.findViewById(R.id.piece_container);
        assertEquals(2, pieces.getChildCount());
        // A piece belongs top left or top right of the picture: far drags end clamped there.
        for (View piece : new View[]{pieces.getChildAt(0), pieces.getChildAt(1)}) {
            // A piece with left > 0 goes far right, the other far left, and both far up, so each
            // ends in its own top corner.
            drag(piece, ((PuzzlePiece) piece.getTag()).left > 0 ? 10000 : -10000, -10000);
        }
        a.findViewById(R.id.fab_continue).performClick();
        a.findViewById(R.id.fab_confirm).performClick();

        Module puzzle = module("sc-puzzles", "m-puzzle");
        // Both pieces home: 10 of 10, and a module_score event for the session.
        assertEquals(10, puzzle.score);
        assertEquals(10, puzzle.maxScore);
        assertNotNull(scoreEvent("m-puzzle"));
        advance(2000);
        assertTrue(shown(a) instanceof DragDropModuleFragment);
    }

    @Test
    public void puzzlePieceLeftAwayFromItsPlaceScoresNothing() throws Exception {
        AppCompatActivity a = open("sc-puzzles", "m-puzzle");
        ViewGroup pieces = a.findViewById(R.id.piece_container);
        // Both pieces are dragged to the top left, where only one of them belongs.
        for (View piece : new View[]{pieces.getChildAt(0), pieces.getChildAt(1)}) {
            drag(piece, -10000, -10000);
        }
        a.findViewById(R.id.fab_continue).performClick();
        a.findViewById(R.id.fab_confirm).performClick();
        // One of the two pieces is home: 5 of 10.
        assertEquals(5, module("sc-puzzles", "m-puzzle").score);
    }

    @Test
    public void dragDropItemsOnTheirDropsScoreTheirPoints() throws Exception {
        AppCompatActivity a = open("sc-puzzles", "m-dragdrop");
        // Each call takes the queue's current item to a drop it belongs on.
        dropOn(a, dropFor(a, queued(a), true));
        dropOn(a, dropFor(a, queued(a), true));
        // Two drops empty the queue, so queued() is null.
        assertEquals(null, queued(a));
        a.findViewById(R.id.fab_continue).performClick();
        a.findViewById(R.id.fab_confirm).performClick();

        Module dragDrop = module("sc-puzzles", "m-dragdrop");
        assertEquals(10, dragDrop.score);
        assertEquals(10, dragDrop.maxScore);
        advance(2000);
        assertTrue(shown(a) instanceof DifferencesModuleFragment);
    }

    @Test
    public void dragDropRules() throws Exception {
        AppCompatActivity a = open("sc-puzzles", "m-dragdrop");
        // Normal drops: an item dropped on a taken drop sends the one there back to the queue.
        View first = queued(a);
        // A drop the first item does not belong on; the first item and then the next one both go
        // there.
        View taken = dropFor(a, first, false);
        dropOn(a, taken);
        dropOn(a, taken);
        // The second drop bumps the first item back, so it is queued again.
        assertEquals(((Drag) first.getTag())._id, ((Drag) queued(a).getTag())._id);
        a.findViewById(R.id.fab_continue).performClick();
        a.findViewById(R.id.fab_confirm).performClick();
        DragDropModule dragDrop = (DragDropModule) module("sc-puzzles", "m-dragdrop");
        // 5 of 10 after confirming with one item back in the queue.
        assertEquals(5, dragDrop.score);
        advance(2000);

        // Validated drops score as they land, and the last drop ends the module.
        dragDrop.dropType = "validated";
        // GamePack.scenario reopens the module on the pack already started and runs 1000 ms of
        // both clocks.
        a = GamePack.scenario("sc-puzzles", "m-dragdrop");
        // In validated mode Continue is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.fab_continue).getVisibility());
        dropOn(a, dropFor(a, queued(a), false));
        dropOn(a, dropFor(a, queued(a), true));
        // A wrong drop then a right one: 5 of 10, and with the queue empty the module moves on by
        // itself.
        assertEquals(5, dragDrop.score);
        assertEquals(10, dragDrop.maxScore);
        advance(2000);
        assertTrue(shown(a) instanceof DifferencesModuleFragment);
    }

    @Test
    public void differencesTappedAreFoundOnTheValidationScreen() throws Exception {
        AppCompatActivity a = open("sc-puzzles", "m-differences");
        // Taps at a quarter across and down, then at 75 % across and 60 % down of the drawn
        // picture.
        tapPicture(a, 0.25f, 0.25f);
        tapPicture(a, 0.75f, 0.6f);
        a.findViewById(R.id.fab_continue).performClick();
        a.findViewById(R.id.fab_confirm).performClick();
        advance(100);
        // Confirm leads to the validation screen after 100 ms; its score comes only after a
        // further 2000 ms.
        assertTrue(shown(a) instanceof DifferencesModuleValidationFragment);
        advance(2000);

        Module differences = module("sc-puzzles", "m-differences");
        assertEquals(10, differences.score);
        assertEquals(10, differences.maxScore);
        // Both differences found: 10 of 10.
        assertEquals("Differences found: 2 / 2", ((TextView) a.findViewById(R.id.message)).getText().toString());
        a.findViewById(R.id.fab_continue).performClick();
        advance(100);
        // The score event is checked only after Continue on the validation screen.
        assertNotNull(scoreEvent("m-differences"));
        assertTrue(shown(a) instanceof DifferencesPhotosphereModuleFragment);
    }

    @Test
    public void leavingTheValidationBeforeItsScoreShowsIsSafe() throws Exception {
        AppCompatActivity a = open("sc-puzzles", "m-differences");
        a.findViewById(R.id.fab_continue).performClick();
        a.findViewById(R.id.fab_confirm).performClick();
        advance(100);
        TextView message = a.findViewById(R.id.message);
        // waitUntil runs both the wall clock and the looper, for up to 10 s, until the message
        // reads its result.
        GamePack.waitUntil(() -> message.getText().toString().startsWith("Differences found"));
        // Back from the validation screen returns to the search screen.
        a.onBackPressed();
        advance(2000);
        assertTrue(shown(a) instanceof DifferencesModuleFragment);
    }

    @Test
    public void differencesRules() throws Exception {
        AppCompatActivity a = open("sc-puzzles", "m-differences");
        // Past as many marks as there are differences, the oldest mark goes; a miss counts nothing.
        tapPicture(a, 0.75f, 0.6f);
        tapPicture(a, 0.5f, 0.9f);
        tapPicture(a, 0.25f, 0.25f);
        // The time limit (60 s) ends the search by itself.
        advance(60000);
        assertTrue(shown(a) instanceof DifferencesModuleValidationFragment);
        advance(2000);
        Module differences = module("sc-puzzles", "m-differences");
        // 5 of 10 after the three taps.
        assertEquals(5, differences.score);
        assertEquals(10, differences.maxScore);
    }

    @Test
    public void scratchingToTheObjectiveScoresAndEndsTheScenario() throws Exception {
        AppCompatActivity a = open("sc-puzzles", "m-scratch");
        View scratch = a.findViewById(R.id.scratch);
        // Zigzags over the whole card, a finger's width apart.
        touch(scratch, MotionEvent.ACTION_DOWN, 0, 0);
        // Rows 10 px apart from the top to the bottom edge, the finger going to the right edge on
        // even rows (y = 0, 20, …) and to the left edge on odd ones.
        for (int y = 0; y <= scratch.getHeight(); y += 10) {
            touch(scratch, MotionEvent.ACTION_MOVE, (y / 10) % 2 == 0 ? scratch.getWidth() : 0, y);
        }
        touch(scratch, MotionEvent.ACTION_UP, 0, scratch.getHeight());

        Module card = module("sc-puzzles", "m-scratch");
        // Scratched to the objective: 10 of 10.
        assertEquals(10, card.score);
        assertEquals(10, card.maxScore);
        advance(2000);
        // The last module ends the scenario: the activity finishes with RESULT_OK and the total
        // score reads 10.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
        assertEquals(10, DataProvider.getScore());
    }
}
