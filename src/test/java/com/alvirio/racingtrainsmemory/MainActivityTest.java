package com.alvirio.racingtrainsmemory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept so a test can drive the lifecycle past set-up, as the pause, stop and destroy step in
     * startShowsMenuUnderActionBar does.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        // Lets MediaPlayer.create return players, so that the sounds can be heard as started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // setup runs create, start, postCreate, resume and visible, so the menu is laid out and
        // its fly-in animations have started before any test body runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Runs, in time order, every task due within the next millis of simulated time; tests use this
     * instead of sleeping.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    /**
     * Substring match over every entry logged under the tag; false when nothing was logged under
     * it.
     */
    private boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) return true;
        }
        return false;
    }

    /** Plays the intro and taps the difficulty button; the board is tappable on return. */
    private void newGame(int difficultyButton) {
        // Each 1000 ms idle lets one phase end. The play button only takes taps once the intro has
        // flown in, the difficulty buttons only appear after the menu has flown away, and the
        // cards only take taps after the deal.
        idle(1000);
        view(R.id.playGameButton).performClick();
        idle(1000);
        view(difficultyButton).performClick();
        idle(1000);
    }

    /**
     * Row by row, left to right; the tests treat list position i as the card whose face is
     * activity.images[i].
     */
    private List<ImageButton> cards() {
        List<ImageButton> cards = new ArrayList<ImageButton>();
        TableLayout table = (TableLayout) view(R.id.gameTable);
        for (int row = 0; row < table.getChildCount(); row++) {
            TableRow tableRow = (TableRow) table.getChildAt(row);
            for (int col = 0; col < tableRow.getChildCount(); col++) {
                cards.add((ImageButton) tableRow.getChildAt(col));
            }
        }
        return cards;
    }

    /**
     * The resource id the card's drawable was inflated from: R.drawable.card_bg while face down,
     * otherwise the image id stored in activity.images.
     */
    private static int shown(ImageButton card) {
        return shadowOf(card.getDrawable()).getCreatedFromResId();
    }

    /** The two cards of the first pair on the board, or the first two that differ. */
    private ImageButton[] pair(boolean matching) {
        // Card 0 is always the first card. With images {a, b, a, …}, matching yields cards 0 and
        // 2, and non-matching yields cards 0 and 1.
        List<ImageButton> cards = cards();
        for (int second = 1; second < cards.size(); second++) {
            if ((activity.images[0] == activity.images[second]) == matching) {
                return new ImageButton[] {cards.get(0), cards.get(second)};
            }
        }
        throw new AssertionError("no such pair");
    }

    /**
     * Both taps happen without idling, so the pair is left pending and callers can check the state
     * before the delayed outcome runs.
     */
    private ImageButton[] tapPair(boolean matching) {
        ImageButton[] pair = pair(matching);
        pair[0].performClick();
        pair[1].performClick();
        return pair;
    }

    /**
     * Besides the grid shape and every card lying face down, the image counts must show exactly
     * images distinct faces, each dealt twice. For example, easy is 3 × 2 = 6 cards holding 3
     * images.
     */
    private void assertBoard(int rows, int cols, int images) {
        TableLayout table = (TableLayout) view(R.id.gameTable);
        assertEquals(rows, table.getChildCount());
        Map<Integer, Integer> counts = new HashMap<Integer, Integer>();
        for (int row = 0; row < rows; row++) {
            assertEquals(cols, ((TableRow) table.getChildAt(row)).getChildCount());
        }
        List<ImageButton> cards = cards();
        for (int index = 0; index < cards.size(); index++) {
            assertEquals(R.drawable.card_bg, shown(cards.get(index)));
            // Only the first rows × cols entries of images are read, one per card.
            counts.merge(activity.images[index], 1, Integer::sum);
        }
        assertEquals(images, counts.size());
        for (int count : counts.values()) assertEquals(2, count);
    }

    private static void assertAnimated(Animation animation, View view) {
        // Checks by object identity against the animations started on the view, which is why tests
        // pass the activity's own animation fields.
        assertTrue(shadowOf(view).getAnimations().contains(animation));
    }

    private void assertMenuClickable(boolean clickable) {
        // Both difficulty buttons refuse taps while a deal or a turned pair is still pending.
        assertEquals(clickable, view(R.id.easyDifficultyButton).isClickable());
        assertEquals(clickable, view(R.id.normalDifficultyButton).isClickable());
    }

    @Test
    public void startShowsMenuUnderActionBar() {
        assertTrue(activity.getActionBar().isShowing());
        int[] top = new int[2];
        view(R.id.exitButton).getLocationInWindow(top);
        // A top edge at or below the action bar's height means the menu is not drawn beneath the
        // bar.
        assertTrue(top[1] >= activity.getActionBar().getHeight());

        assertAnimated(activity.flyInFromLeftAnimation, view(R.id.img_menu_title));
        assertAnimated(activity.flyInFromRightAnimation, view(R.id.playGameButton));
        assertEquals(View.VISIBLE, view(R.id.exitButton).getVisibility());
        assertFalse(view(R.id.easyDifficultyButton).isShown());
        assertFalse(view(R.id.normalDifficultyButton).isShown());
        assertTrue(logged("AdView", "loadAd"));
        assertTrue(logged("Tracker", "Application Launch"));
        assertTrue(activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, new RoboMenu(activity)));

        // The play button takes taps once it has flown in.
        assertFalse(view(R.id.playGameButton).isClickable());
        idle(1000);
        assertTrue(view(R.id.playGameButton).isClickable());

        // Closing the screen, as a rotation does, releases its sounds.
        MediaPlayer click = activity.mp_click;
        MediaPlayer lastMatch = activity.mp_matchArray[9];
        // END is the state a MediaPlayer reaches after release, so the click player and a match
        // player must both have been released by destroy.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(click).getState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(lastMatch).getState());
    }

    @Test
    public void playHidesMenuAndStartsEasyGame() {
        idle(1000);
        view(R.id.playGameButton).performClick();
        // The click sound starts on the tap itself, before any idling.
        assertTrue(activity.mp_click.isPlaying());
        assertAnimated(activity.flyAwayToLeftAnimation, view(R.id.img_menu_title));
        assertAnimated(activity.flyAwayToRightAnimation, view(R.id.playGameButton));

        idle(1000);
        // GONE rather than INVISIBLE, so the title and play button no longer take up room; by now
        // an easy 3 × 2 board is already dealt.
        assertEquals(View.GONE, view(R.id.img_menu_title).getVisibility());
        assertEquals(View.GONE, view(R.id.playGameButton).getVisibility());
        assertTrue(view(R.id.easyDifficultyButton).isShown());
        assertAnimated(activity.flyInFromTopAnimation, view(R.id.normalDifficultyButton));
        assertBoard(3, 2, 3);
    }

    @Test
    public void easyGameDealsThreeImagesTwiceFaceDown() {
        idle(1000);
        view(R.id.playGameButton).performClick();
        idle(2000);
        // Pausing the start sound first means the isPlaying check below proves the easy button
        // restarted it.
        activity.mp_start.pause();
        view(R.id.easyDifficultyButton).performClick();
        assertBoard(3, 2, 3);
        assertTrue(activity.mp_start.isPlaying());
        // Cards and menu stay locked until the deal animation's 1000 ms have passed.
        assertFalse(cards().get(0).isClickable());
        assertMenuClickable(false);

        idle(1000);
        for (ImageButton card : cards()) assertTrue(card.isClickable());
        assertMenuClickable(true);
    }

    @Test
    public void normalGameDealsAllSixImagesTwice() {
        newGame(R.id.normalDifficultyButton);
        assertBoard(4, 3, 6);
    }

    @Test
    public void matchingPairFadesAway() {
        newGame(R.id.easyDifficultyButton);
        ImageButton[] pair = tapPair(true);
        assertEquals(activity.images[0], shown(pair[0]));
        assertEquals(activity.images[0], shown(pair[1]));
        // The first and second card of a pair play separate click players, index 0 and index 1.
        assertTrue(activity.mp_clickArray[0].isPlaying());
        assertTrue(activity.mp_clickArray[1].isPlaying());
        assertMenuClickable(false);

        idle(1000);
        for (ImageButton card : pair) {
            // INVISIBLE keeps each removed card's space, so the table keeps its shape.
            assertEquals(View.INVISIBLE, card.getVisibility());
            assertAnimated(activity.fadeOutAnimation, card);
        }
        // The first pair matched plays match sound 0.
        assertTrue(activity.mp_matchArray[0].isPlaying());
        assertMenuClickable(true);
    }

    @Test
    public void nonMatchingPairTurnsBack() {
        newGame(R.id.easyDifficultyButton);
        ImageButton[] pair = tapPair(false);
        assertEquals(activity.images[0], shown(pair[0]));
        // While the pair is pending, the second card refuses further taps.
        assertFalse(pair[1].isClickable());
        assertMenuClickable(false);

        idle(1000);
        // After 1000 ms the flip-back sound plays, and both cards are face down, tappable and
        // still visible.
        assertTrue(activity.mp_flipback.isPlaying());
        for (ImageButton card : pair) {
            assertEquals(R.drawable.card_bg, shown(card));
            assertTrue(card.isClickable());
            assertEquals(View.VISIBLE, card.getVisibility());
        }
        assertMenuClickable(true);
    }

    @Test
    public void sameCardTwiceAndThirdCardAreIgnored() {
        newGame(R.id.easyDifficultyButton);
        ImageButton[] pair = pair(false);
        pair[0].performClick();
        // A second tap on the already-turned card does not count as the second card, so click
        // player 1 stays silent.
        pair[0].performClick();
        assertFalse(activity.mp_clickArray[1].isPlaying());

        pair[1].performClick();
        List<ImageButton> others = cards();
        others.removeAll(Arrays.asList(pair));
        ImageButton third = others.get(0);
        // With two cards up, a third tap neither turns the card nor plays click player 2.
        third.performClick();
        assertEquals(R.drawable.card_bg, shown(third));
        assertFalse(activity.mp_clickArray[2].isPlaying());
    }

    @Test
    public void newGameDropsPendingPair() {
        // Runs twice, leaving first a matching and then a non-matching pair pending when the
        // normal game is started before its 1000 ms delay fires.
        for (boolean matching : new boolean[] {true, false}) {
            newGame(R.id.easyDifficultyButton);
            tapPair(matching);
            view(R.id.normalDifficultyButton).performClick();
            List<ImageButton> board = cards();

            idle(1000);
            // Same ImageButton objects in the same order after idling, so the old pair's delayed
            // fade or flip-back neither rebuilt nor touched the new 12-card board.
            assertEquals(board, cards());
            assertBoard(4, 3, 6);
            for (ImageButton card : board) {
                assertEquals(View.VISIBLE, card.getVisibility());
                assertTrue(card.isClickable());
            }
            assertEquals(12, activity.cardsLeft);
            // Builds a fresh activity for the next pass; the previous one is not destroyed.
            start();
        }
    }

    @Test
    public void clearedBoardShowsWinButtonThatReplays() {
        newGame(R.id.easyDifficultyButton);
        List<ImageButton> cards = cards();
        // Taps every pair i < j with equal images, idling 1000 ms after each so the pair has faded
        // before the next. An easy board takes three rounds.
        for (int first = 0; first < cards.size(); first++) {
            for (int second = first + 1; second < cards.size(); second++) {
                if (activity.images[first] == activity.images[second]) {
                    cards.get(first).performClick();
                    cards.get(second).performClick();
                    idle(1000);
                }
            }
        }
        // The win is announced only after a further delay following the last fade.
        assertFalse(activity.mp_tada.isPlaying());

        idle(1000);
        assertTrue(activity.mp_tada.isPlaying());
        assertTrue(logged("Tracker", "Easy Game Finished"));
        List<ImageButton> board = cards();
        // The board is replaced by a single square win card, which takes no taps for 1000 ms and
        // then deals a fresh easy game.
        assertEquals(1, board.size());
        ImageButton win = board.get(0);
        assertEquals(R.drawable.win, shown(win));
        assertEquals(win.getLayoutParams().width, win.getLayoutParams().height);
        assertFalse(win.isClickable());
        assertMenuClickable(false);

        idle(1000);
        assertTrue(win.isClickable());
        assertMenuClickable(true);
        win.performClick();
        assertBoard(3, 2, 3);
    }

    @Test
    public void exitFinishesAndEndsProcess() {
        SecurityManager old = System.getSecurityManager();
        // Allows every permission but turns System.exit into an exception carrying the status, so
        // the test JVM survives. The finally block restores the previous manager.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            view(R.id.exitButton).performClick();
            fail("System.exit was not called");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(old);
        }
        // Because exit threw, nothing after it in the handler ran, so the activity must have
        // called finish before exiting.
        assertTrue(activity.isFinishing());
    }
}
