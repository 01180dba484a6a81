/*
 * Runs a card-matching memory game in one activity. onCreate loads sounds and animations through
 * initialize, sizes the title and play button from the screen size, and wires menu buttons that
 * call startNewGame with easy or normal difficulty. startNewGame shuffles image pairs onto a grid
 * of ImageButtons in the TableLayout, and onClick, the listener of every card, turns up two cards
 * and posts a delayed Runnable that either hides the matched pair or turns both back. The click
 * handler and those Runnables share the selections, the two-slot queue and cardsLeft under the
 * static lock, which also guards the sound players that onDestroy releases.
 */
package com.alvirio.racingtrainsmemory;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Random;

/**
 * The activity is itself the click listener for every card button built by startNewGame; the menu,
 * play and win buttons get their own anonymous listeners.
 */
public class MainActivity extends Activity implements View.OnClickListener {

    int cardsCount;          //Number of cards on table
    int[] images;            //Integer array to store image IDs
    int[] imagePresets;      //Images presets to choose from
    /**
     * Must be at least cardsCount / 2, because startNewGame copies the first cardsCount / 2
     * shuffled presets into pairs; normal mode uses all 6 for its 12 cards.
     */
    int imagePresetsCount = 6;
    /**
     * Both selections hold -1 when no card is turned up; otherwise they are indexes into buttons,
     * buttonIds and images.
     */
    int selectedCard1;       //Card 1 index which user has selected
    int selectedCard2;       //Card 2 index which user has selected

    int[] buttonIds;           //To get buttonId by its index
    ImageButton[] buttons;     //To make difference between buttons when we are fliping back cards

    /**
     * Sized for one pair waiting on its delayed Runnable; onClick returns early while the queue is
     * full, so a second pair cannot be queued before the first is resolved.
     */
    int maxQueueSize = 2;
    int[] queue = new int[maxQueueSize]; //Queue for safely finishing delayed threads
    /**
     * Count of valid entries, which always sit at the front of queue starting at index 0.
     */
    int queueSize;

    int cardsLeft;           //Number of cards left
    /**
     * Static, so every instance of the activity shares one monitor with the posted Runnables and
     * onDestroy.
     */
    static private Object lock = new Object();  //Object for Synchronized access to variables
    /**
     * Screen size in density-independent pixels, set by initialize and used to size the title,
     * play button, cards and win button.
     */
    float dpHeight;
    float dpWidth;
    Context context;                    //TableLayout context
    TableLayout mainTable;              //TableLayout
    MediaPlayer mp_start;               //new game started sound
    MediaPlayer mp_click;               //card clicked sound
    MediaPlayer[] mp_clickArray;        //card clicked sound rotation array
    /**
     * Next index into mp_clickArray; playClick wraps it back to 0 after the last player.
     */
    int curClickSound;
    MediaPlayer[] mp_matchArray;        //card match sound rotation array
    int curMatchSound;
    MediaPlayer mp_tada;                //game finished sound
    MediaPlayer mp_flipback;            //cards flipped sound

    //Animations
    Animation flyInFromRightAnimation;
    Animation flyInFromLeftAnimation;
    Animation flyInFromTopAnimation;
    Animation flyAwayToRightAnimation;
    Animation flyAwayToLeftAnimation;
    Animation fadeInAnimation;
    Animation fadeOutAnimation;
    Animation zoomInAnimation;

    //Analytics
    private static final String PROPERTY_ID = "UA-00000000-0";
    public enum TrackerName {APP_TRACKER}
    /**
     * Cache of created trackers, so each TrackerName gets one Tracker for the activity's lifetime.
     */
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    /**
     * Creates the tracker lazily on first request and caches it; it needs context, so it only
     * works once initialize has set context (initialize calls gaTrackScreenView only after doing
     * so). The session timeout and the local dispatch period are given in seconds.
     */
    synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            Tracker t = analytics.newTracker(PROPERTY_ID);
            t.setSessionTimeout(180);
            analytics.setLocalDispatchPeriod(30);
            mTrackers.put(trackerId, t );
        }
        return mTrackers.get(trackerId);
    }

    private static final String GA_SCR_APP_LAUNCH   = "Application Launch";
    private static final String GA_SCR_EASY_GAME_STARTED   = "Easy Game Started";
    private static final String GA_SCR_NORM_GAME_STARTED   = "Norm Game Started";
    private static final String GA_SCR_EASY_GAME_FINISHED  = "Easy Game Finished";
    private static final String GA_SCR_NORM_GAME_FINISHED  = "Norm Game Finished";

    /**
     * Sets the screen name on the shared tracker and then sends a screen-view hit, so each hit
     * carries the name set just before it.
     */
    private void gaTrackScreenView(String screenName) {
        Tracker t = getTracker(TrackerName.APP_TRACKER);
        t.setScreenName(screenName);
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Appends at position queueSize with no bounds check, so callers must keep queueSize below
     * maxQueueSize; onClick does this by rejecting clicks while the queue is full.
     */
    private void addToQueue(int value)
    {
        synchronized (lock)
        {
            queue[queueSize] = value;
            queueSize++;
        }
    }

    /**
     * Removes and returns the oldest entry, shifting the rest one slot left. Example: queue [3, 7]
     * with size 2 returns 3 and leaves [7] with size 1. An empty queue gives -1, which is never a
     * card index.
     */
    private int getFromQueue()
    {
        synchronized (lock)
        {
            if (queueSize != 0)
            {
                //We return first value
                int returnValue = queue[0];
                queueSize--;

                //and copy left queue values to left
                for (int queueIndex = 0; queueIndex < queueSize; queueIndex++)
                {
                    queue[queueIndex] = queue[queueIndex + 1];
                }
                return returnValue;
            }

            return -1;
        }
    }

    /**
     * Counter for the ids given to generated buttons; it is not reset between games, so each new
     * board continues from the last id handed out.
     */
    int btnId = 10000; //bunch of buttons are added to layout, so that id do not be in text fields range

    //Waits while a view with the next id is still present
    private int getUniqueId()
    {
        btnId++;
        View vInputId = this.findViewById(btnId);
        while (vInputId != null)
        {
            vInputId = this.findViewById(btnId);
        }

        return btnId;
    }

    //Dumb searching buttondex by buttonId
    private int getButtonIndexById(int buttonId)
    {
        for (int i = 0; i < cardsCount; i++)
        {
            if (buttonIds[i] == buttonId)
            {
                return i;
            }
        }

        return -1;
    }

    private static final int DIFF_EASY = 1;
    private static final int DIFF_NORM = 2;

    /**
     * Set by startNewGame and read again by the win button to restart at the same difficulty and
     * by the finish branch to pick the analytics screen name.
     */
    int gameDifficulty;     //1 = easy, 2 = normal
    int rowsCount;
    int colsCount;

    /**
     * Taken under lock so the start cannot overlap onDestroy releasing the player; the null check
     * covers a player that failed to create or was already released.
     */
    private void playSingleClick()
    {
        synchronized (lock)
        {
            if (mp_click != null)
            {
                mp_click.start();
            }
        }
    }

    /**
     * Round-robin over the click players: plays the current one and then advances, so with 4
     * players the index runs 0, 1, 2, 3, 0. Consecutive clicks therefore each use a different
     * player.
     */
    private void playClick()
    {
        synchronized (lock)
        {
            if (mp_clickArray[curClickSound] != null)
            {
                mp_clickArray[curClickSound].start();
            }
            curClickSound++;
            if (curClickSound > mp_clickArray.length - 1) { curClickSound = 0; }
        }
    }

    /**
     * Same round-robin as playClick over the 10 match players, with the index running 0 to 9 and
     * then back to 0.
     */
    private void playMatch()
    {
        synchronized (lock)
        {
            if (mp_matchArray[curMatchSound] != null)
            {
                mp_matchArray[curMatchSound].start();
            }
            curMatchSound++;
            if (curMatchSound > mp_matchArray.length - 1) { curMatchSound = 0; }
        }
    }

    /**
     * Must run after setContentView, since it looks up gameTable and takes the context for every
     * player and view from that table. MediaPlayer.create returns null when a player cannot be
     * created, which is why every start is null-checked.
     */
    private void initialize() {
        //Initialization
        mainTable = findViewById(R.id.gameTable);
        context = mainTable.getContext();
        mp_start = MediaPlayer.create(context, R.raw.start);
        mp_click = MediaPlayer.create(context, R.raw.click);
        mp_tada = MediaPlayer.create(context, R.raw.tada);
        mp_flipback = MediaPlayer.create(context, R.raw.chime);

        mp_clickArray = new MediaPlayer[4];
        mp_clickArray[0] = MediaPlayer.create(context, R.raw.cl01);
        mp_clickArray[1] = MediaPlayer.create(context, R.raw.cl03);
        mp_clickArray[2] = MediaPlayer.create(context, R.raw.cl02);
        mp_clickArray[3] = MediaPlayer.create(context, R.raw.cl03);
        curClickSound = 0;

        mp_matchArray = new MediaPlayer[10];
        mp_matchArray[0] = MediaPlayer.create(context, R.raw.chu1);
        mp_matchArray[1] = MediaPlayer.create(context, R.raw.chu2);
        mp_matchArray[2] = MediaPlayer.create(context, R.raw.chu3);
        mp_matchArray[3] = MediaPlayer.create(context, R.raw.chu4);
        mp_matchArray[4] = MediaPlayer.create(context, R.raw.chu5);
        mp_matchArray[5] = MediaPlayer.create(context, R.raw.chu6);
        mp_matchArray[6] = MediaPlayer.create(context, R.raw.chu7);
        mp_matchArray[7] = MediaPlayer.create(context, R.raw.chu8);
        mp_matchArray[8] = MediaPlayer.create(context, R.raw.chu9);
        mp_matchArray[9] = MediaPlayer.create(context, R.raw.chu10);
        curMatchSound = 0;

        // Converts pixels to dp by dividing by density; for example, 1080 px wide at density 3.0
        // gives 360 dp.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        dpHeight = metrics.heightPixels / metrics.density;
        dpWidth = metrics.widthPixels / metrics.density;

        // Fly-in animations overshoot their end with tension 1; the fly-away ones also pull back
        // before leaving.
        flyInFromRightAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fly_in_from_right_animation);
        flyInFromRightAnimation.setInterpolator(new OvershootInterpolator(1f));
        flyInFromLeftAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fly_in_from_left_animation);
        flyInFromLeftAnimation.setInterpolator(new OvershootInterpolator(1f));
        flyInFromTopAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fly_in_from_top_animation);
        flyInFromTopAnimation.setInterpolator(new OvershootInterpolator(1f));
        flyAwayToRightAnimation= AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fly_away_to_right_animation);
        flyAwayToRightAnimation.setInterpolator(new AnticipateOvershootInterpolator(1f));
        flyAwayToLeftAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fly_away_to_left_animation);
        flyAwayToLeftAnimation.setInterpolator(new AnticipateOvershootInterpolator(1f));
        fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in_animation);
        fadeOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out_animation);
        zoomInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_in_animation);

        //Analytics
        gaTrackScreenView(GA_SCR_APP_LAUNCH);
    }

    /**
     * Turns both difficulty buttons on or off together so a new game cannot be started while cards
     * are animating or a pair is being resolved.
     */
    private void setMenuButtonsClickable(boolean newClickableState)
    {
        ImageButton ib_easyChoice = findViewById(R.id.easyDifficultyButton);
        ImageButton ib_normalChoice = findViewById(R.id.normalDifficultyButton);
        ib_easyChoice.setClickable(newClickableState);
        ib_normalChoice.setClickable(newClickableState);
    }

    /**
     * Resets all per-game state and builds a fresh board; an unknown difficulty returns before any
     * state is touched.
     */
    private void startNewGame(int pGameDifficulty)
    {
        gameDifficulty = pGameDifficulty;

        // Easy gives 3 rows × 2 columns = 6 cards (3 pairs); normal gives 4 × 3 = 12 cards (6
        // pairs).
        if (gameDifficulty == DIFF_EASY)
        {
            //Easy mode 2x3 cards
            rowsCount = 3;
            colsCount = 2;
            gaTrackScreenView(GA_SCR_EASY_GAME_STARTED);
        }
        else if (gameDifficulty == DIFF_NORM)
        {
            //Normal mode 3x4 cards
            rowsCount = 4;
            colsCount = 3;
            gaTrackScreenView(GA_SCR_NORM_GAME_STARTED);
        }
        else
        {
            return;
        }

        cardsCount = rowsCount * colsCount;
        buttons = new ImageButton[cardsCount];

        buttonIds = new int[cardsCount];

        selectedCard1 = -1;
        selectedCard2 = -1;

        cardsLeft = cardsCount;

        // Emptying the queue makes any Runnable still pending from the previous game get -1 from
        // getFromQueue and do nothing.
        queueSize = 0;

        // Only the click rotation restarts; curMatchSound carries over from the previous game.
        curClickSound = 0;

        //Initializing image array and image presets array
        imagePresets = new int[imagePresetsCount];
        // The presets are refilled in the same order each game, so the shuffle below always starts
        // from one known order.
        imagePresets[0] = R.drawable.card1;
        imagePresets[1] = R.drawable.card2;
        imagePresets[2] = R.drawable.card3;
        imagePresets[3] = R.drawable.card4;
        imagePresets[4] = R.drawable.card5;
        imagePresets[5] = R.drawable.card6;

        int imagesCount = cardsCount/2;

        images = new int[cardsCount];

        //Shuffling preset images
        Random random = new Random();
        // Fisher–Yates shuffle: j is drawn from 0..i inclusive. Shuffling the presets decides
        // which images are used, since easy mode takes only the first 3 of the 6.
        for (int i = imagePresets.length - 1; i > 0; --i)
        {
            int j = random.nextInt(i + 1);
            int temp = imagePresets[j];
            imagePresets[j] = imagePresets[i];
            imagePresets[i] = temp;
        }

        //Dumb duplicating preset images to images
        for(int index = 0; index < imagesCount; index++)
        {
            images[index * 2] = imagePresets[index];
            images[index * 2 + 1] = imagePresets[index];
        }

        //Shuffling images
        for (int i = images.length - 1; i > 0; --i)
        {
            int j = random.nextInt(i + 1);
            int temp = images[j];
            images[j] = images[i];
            images[i] = temp;
        }

        //Building board with buttons
        int idx = 0;

        // Clears the previous board, or the win button, before the new rows are added.
        mainTable.removeAllViews();
        // The menu stays disabled until the delayed Runnable below enables it again together with
        // the cards.
        setMenuButtonsClickable(false);

        // Cards are filled row by row, so idx = row × colsCount + column; for example, row 1,
        // column 1 in normal mode is card 4.
        for (int currentRow = 0; currentRow < rowsCount; currentRow++) {

            // Create a new row
            TableRow tableRow = new TableRow(context);
            tableRow.setHorizontalGravity(Gravity.CENTER);
            mainTable.addView(tableRow);

            // Each row gets imageButtons
            for (int currentCol = 0; currentCol < colsCount; currentCol++) {

                // Create a button for each cell
                ImageButton btn = new ImageButton(tableRow.getContext());


                int uniqueBtnId = getUniqueId();  //potentially in loop could execute very long time
                btn.setId(uniqueBtnId);
                // buttonIds[idx] keeps the id so onClick can map a clicked view back to its card
                // index.
                buttonIds[idx] = uniqueBtnId;

                tableRow.addView(btn);

                // Removing the default button background leaves only the card image visible.
                btn.setBackgroundDrawable(null);
                btn.setImageResource(R.drawable.card_bg);

                btn.setSoundEffectsEnabled(false);

                //Size calculation
                TableRow.LayoutParams cellLp = (TableRow.LayoutParams) btn.getLayoutParams();
                // Splits the screen width evenly over the columns and converts dp to px, adding
                // 0.5 to round. Example: 360 dp at density 3 with 2 columns gives 540 px wide, and
                // 540 × 450 / 650 = 373 px high with integer division.
                int cellWidth_px = (int)(dpWidth / colsCount * getResources().getDisplayMetrics().density + 0.5f);
                int cellHeight_px = cellWidth_px * 450 / 650;
                cellLp.width = cellWidth_px;
                cellLp.height = cellHeight_px;

                btn.setLayoutParams(cellLp);
                btn.setPadding(0, 0, 0, 0);
                btn.setScaleType(ImageView.ScaleType.FIT_XY);
                btn.setOnClickListener(this);
                buttons[idx] = btn;

                idx++;

                btn.setClickable(false); //all we disabling all buttons temporarily to resolve possible clicks on them which
                //can be made while table is empty
            }
        }

        if (mp_start!=null)
        {
            // The start sound plays once the board is built but before the cards become clickable.
            mp_start.start();  // no need to call prepare(); create() does that for you
        }

        //fade in cards
        for(int index=0; index < cardsCount ; index++)
        {
            buttons[index].startAnimation(fadeInAnimation);
        }

        //Set all buttons to clickable
        mainTable.postDelayed(new Runnable() {
            public void run() {
                for(int index=0; index < cardsCount ; index++)
                {
                    buttons[index].setClickable(true);
                }
                setMenuButtonsClickable(true);
            }
        }, 1000L);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        initialize();

        //Start of Google Mobile Ads
        AdView adView = this.findViewById(R.id.adView);
        // Builds an ad request that lists test devices and loads it into the AdView from the
        // layout.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("27EA102C4A76396806E402957F7AA54A")
                .addTestDevice("22C2F001ABA71B2B79A254D65F8B57A6")
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .build();
        adView.loadAd(adRequest);
        //End of Google Mobile Ads

        //Start of game options selection forms initializing
        //Easy mode choice button
        ImageButton ib_easyChoice = findViewById(R.id.easyDifficultyButton);

        // Built-in click sounds are turned off on every button because the game plays its own
        // through playSingleClick and playClick.
        ib_easyChoice.setSoundEffectsEnabled(false);
        ib_easyChoice.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                playSingleClick();
                startNewGame(DIFF_EASY);
            }
        });

        //Normal mode choice button
        ImageButton ib_normalChoice = findViewById(R.id.normalDifficultyButton);

        ib_normalChoice.setSoundEffectsEnabled(false);
        ib_normalChoice.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                playSingleClick();
                startNewGame(DIFF_NORM);
            }
        });

        //Exit button
        ImageButton ib_exit = findViewById(R.id.exitButton);

        ib_exit.setSoundEffectsEnabled(false);
        ib_exit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Finishes the activity and then ends the process.
                finish();
                System.exit(0);
            }
        });

        //Adjusting Title Image
        ImageView titleImg = findViewById(R.id.img_menu_title);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) titleImg.getLayoutParams();

        // Title spans the full width and one third of the height; for 360 × 640 dp at density 3
        // that is 1080 × 640 px.
        int imgWidth_px = (int)(dpWidth * getResources().getDisplayMetrics().density + 0.5f);
        int imgHeight_px = (int)(dpHeight / 3f * getResources().getDisplayMetrics().density + 0.5f);

        lp.width = imgWidth_px;
        lp.height = imgHeight_px;
        titleImg.setLayoutParams(lp);

        //Adjusting and appearing play game button
        ImageButton playGame = findViewById(R.id.playGameButton);

        playGame.setSoundEffectsEnabled(false);

        LinearLayout.LayoutParams lpPlay = (LinearLayout.LayoutParams) playGame.getLayoutParams();
        // Play button is half the screen width with a 7:6 height-to-width ratio; 540 px wide gives
        // 540 × 700 / 600 = 630 px high.
        imgWidth_px = (int)(dpWidth / 2f * getResources().getDisplayMetrics().density + 0.5f);
        imgHeight_px = imgWidth_px * 700 / 600;

        lpPlay.width = imgWidth_px;
        lpPlay.height = imgHeight_px;

        playGame.setLayoutParams(lpPlay);

        titleImg.startAnimation(flyInFromLeftAnimation);

        playGame.startAnimation(flyInFromRightAnimation);

        // Enables the play button 1000 ms after its fly-in starts, so it cannot be tapped
        // mid-animation.
        playGame.postDelayed(new Runnable() {
            public void run() {
                //Set Play Game button to clickable
                ImageButton playGame = findViewById(R.id.playGameButton);
                playGame.setClickable(true);
            }
        }, 1000L);

        // Disables itself, flies the title and button away, and after 1000 ms hides both, reveals
        // the two difficulty buttons and starts an easy game.
        playGame.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                final ImageButton playGameBtn = findViewById(R.id.playGameButton);
                final ImageView titleImg = findViewById(R.id.img_menu_title);

                playSingleClick();

                // Disabling the button at once stops a second tap from queuing another transition
                // during the fly-away.
                playGameBtn.setClickable(false);

                playGameBtn.startAnimation(flyAwayToRightAnimation);
                titleImg.startAnimation(flyAwayToLeftAnimation);

                playGameBtn.postDelayed(new Runnable() {
                    public void run() {

                        ImageButton playGameBtn = findViewById(R.id.playGameButton);
                        ImageView titleImg = findViewById(R.id.img_menu_title);
                        ImageButton normalBtn;
                        ImageButton easyBtn;

                        //By default we enable its clickability
                        playGameBtn.setClickable(true);
                        playGameBtn.setVisibility(View.GONE);
                        titleImg.setVisibility(View.GONE);

                        normalBtn = findViewById(R.id.normalDifficultyButton);
                        easyBtn = findViewById(R.id.easyDifficultyButton);

                        //Make invisible Buttons visible
                        easyBtn.setVisibility(View.VISIBLE);
                        normalBtn.setVisibility(View.VISIBLE);

                        easyBtn.startAnimation(flyInFromTopAnimation);
                        normalBtn.startAnimation(flyInFromTopAnimation);

                        // Leaving the intro always drops the player straight into an easy game;
                        // the difficulty buttons then restart at either level.
                        startNewGame(DIFF_EASY);
                    }
                }, 1000L);
            }
        });

        // After setOnClickListener, which makes the button clickable again.
        //Disable click immediately after its visibility changes
        playGame.setClickable(false);
    }

    //synchronized onClick
    @Override
    public void onClick(View v) {
        // Every card click is handled under lock, so it cannot interleave with the delayed
        // Runnables that change the same selections and queue.
        synchronized (lock)
        {
            //New game started and clicks were resolved, so we block them until queue is empty (new cards back side is in place)
            if (queueSize == maxQueueSize) return;

            // Gives -1 when the clicked view is not a card of the current board.
            int currentCard = getButtonIndexById(v.getId());

            // First card of a turn: shows its image and disables the button so it cannot be picked
            // again as the second card.
            if (selectedCard1 == -1)
            {
                selectedCard1 = currentCard;
                playClick();
                ImageButton ib = (ImageButton) v;
                ib.setImageResource(images[selectedCard1]);
                ib.setClickable(false);
            }
            //check, if we are clicking the same card
            else if ((selectedCard1 != -1) && (selectedCard2 == -1) && (selectedCard1 == currentCard))
            {
                return;
            }
            else if ((selectedCard1 != -1) && (selectedCard2 == -1))
            {
                // Second card of a turn: shows its image and locks the menu until the pair is
                // resolved.
                selectedCard2 = currentCard;
                playClick();
                ImageButton ib = (ImageButton) v;
                ib.setImageResource(images[selectedCard2]);
                ib.setClickable(false);
                setMenuButtonsClickable(false);

                // Compares drawable ids; equal ids mean a pair, since each preset appears exactly
                // twice in images.
                if (images[selectedCard1] == images[selectedCard2])
                {
                    //Board reaction is delayed to have effect of players choice

                    addToQueue(selectedCard1);
                    addToQueue(selectedCard2);

                    // Selections are cleared at once so the next turn starts fresh, but the full
                    // queue keeps further clicks out until the Runnable dequeues the pair.
                    selectedCard1 = -1;
                    selectedCard2 = -1;

                    // The Handler is created on the UI thread inside onClick, so its Runnable also
                    // runs there after 1000 ms.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            synchronized (lock)
                            {
                                // Dequeues in click order: c1 is the first card turned up and c2
                                // the second.
                                int c1 = getFromQueue();
                                int c2 = getFromQueue();

                                // Both checks skip the work when the queue was emptied in the
                                // meantime, which startNewGame does by setting queueSize to 0.
                                if ((c1 != -1) && (c2 != -1))
                                {
                                    ImageButton imageButton1;
                                    imageButton1 = findViewById(buttonIds[c2]);
                                    imageButton1.startAnimation(fadeOutAnimation);
                                    // INVISIBLE keeps the cell's space, so the remaining cards do
                                    // not shift in their rows.
                                    imageButton1.setVisibility(View.INVISIBLE);

                                    imageButton1 = findViewById(buttonIds[c1]);
                                    imageButton1.startAnimation(fadeOutAnimation);
                                    imageButton1.setVisibility(View.INVISIBLE);

                                    final ImageButton imgBtn1 = findViewById(buttonIds[c2]);
                                    final ImageButton imgBtn2 = findViewById(buttonIds[c1]);

                                    // After 500 ms the hidden buttons are made clickable again;
                                    // since they stay invisible they still receive no taps.
                                    imgBtn1.postDelayed(new Runnable() {
                                        public void run() {
                                            imgBtn1.setClickable(true);
                                            imgBtn2.setClickable(true);
                                        }
                                    }, 500L);

                                    // Two cards leave per match; in easy mode cardsLeft runs 6, 4,
                                    // 2, 0, and the third pair ends the game.
                                    cardsLeft -= 2;
                                    playMatch();

                                    if (cardsLeft == 0)
                                    {
                                        //Game is finished

                                        Handler handler = new Handler();
                                        // The win screen appears 1000 ms after the last pair is
                                        // hidden, after that pair's fade-out has started.
                                        handler.postDelayed(new Runnable() {
                                            public void run() {
                                                synchronized (lock)
                                                {
                                                    if (gameDifficulty == DIFF_EASY)
                                                    {
                                                        gaTrackScreenView(GA_SCR_EASY_GAME_FINISHED);
                                                    }
                                                    else if (gameDifficulty == DIFF_NORM)
                                                    {
                                                        gaTrackScreenView(GA_SCR_NORM_GAME_FINISHED);
                                                    }

                                                    if (mp_tada!=null)
                                                    {
                                                        mp_tada.start();  // no need to call prepare(); create() does that for you
                                                    }

                                                    // The whole board is replaced by a single win button
                                                    // in one row.
                                                    mainTable.removeAllViews();

                                                    // Create a new row
                                                    TableRow tableRow = new TableRow(context);
                                                    tableRow.setHorizontalGravity(Gravity.CENTER);
                                                    mainTable.addView(tableRow);

                                                    // Create a run button
                                                    ImageButton btn = new ImageButton(tableRow.getContext());

                                                    int uniqueBtnId = getUniqueId();  //potentially in loop could execute very long time
                                                    btn.setId(uniqueBtnId);

                                                    tableRow.addView(btn);

                                                    btn.setBackgroundDrawable(null);
                                                    btn.setImageResource(R.drawable.win);

                                                    btn.setSoundEffectsEnabled(false);

                                                    //Size calculation
                                                    TableRow.LayoutParams cellLp = (TableRow.LayoutParams) btn.getLayoutParams();
                                                    // The win button is a square as wide as the screen,
                                                    // rounded to whole pixels.
                                                    int cellWidth_px = (int) (dpWidth * getResources().getDisplayMetrics().density + 0.5f);
                                                    int cellHeight_px = cellWidth_px;

                                                    cellLp.width = cellWidth_px;
                                                    cellLp.height = cellHeight_px;

                                                    btn.setLayoutParams(cellLp);
                                                    btn.setPadding(10, 10, 10, 10);
                                                    btn.setScaleType(ImageView.ScaleType.FIT_XY);
                                                    // Tapping the win button restarts at the difficulty
                                                    // just finished.
                                                    btn.setOnClickListener(new View.OnClickListener() {
                                                        public void onClick(View v) {
                                                            playSingleClick();
                                                            startNewGame(gameDifficulty);
                                                        }
                                                    });

                                                    //we blocking click on it, and it will be unblocked after 1 second off automatically
                                                    btn.setClickable(false);

                                                    btn.startAnimation(zoomInAnimation);

                                                    // Win button and menu become clickable 1000 ms after
                                                    // the zoom-in starts.
                                                    btn.postDelayed(new Runnable() {
                                                        public void run() {
                                                            btn.setClickable(true);
                                                            setMenuButtonsClickable(true);
                                                        }
                                                    }, 1000L);
                                                }
                                            }
                                        }, 1000L);
                                    }
                                    else
                                    {
                                        // Game continues: the menu is unlocked again once the pair
                                        // has been hidden.
                                        setMenuButtonsClickable(true);
                                    }
                                }
                            }
                        }
                    }, 1000L);
                }
                else
                {
                    //Not paired cards

                    addToQueue(selectedCard1);
                    addToQueue(selectedCard2);

                    selectedCard1 = -1;
                    selectedCard2 = -1;

                    Handler handler = new Handler();
                    // Mismatch: after 1000 ms both cards are turned back face down.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            synchronized (lock)
                            {
                                // The flip-back sound plays even when the queue was emptied
                                // meanwhile, before the dequeue is checked.
                                if (mp_flipback!=null)
                                {
                                    mp_flipback.start();  // no need to call prepare(); create() does that for you
                                }

                                int c1 = getFromQueue();
                                int c2 = getFromQueue();

                                if ((c1 != -1) && (c2 != -1))
                                {
                                    ImageButton imageButton1;

                                    imageButton1 = findViewById(buttonIds[c2]);
                                    // Restoring card_bg turns the card face down again.
                                    imageButton1.setImageResource(R.drawable.card_bg);

                                    imageButton1 = findViewById(buttonIds[c1]);
                                    imageButton1.setImageResource(R.drawable.card_bg);

                                    // Both cards are re-enabled so they can be chosen again in a
                                    // later turn.
                                    imageButton1.setClickable(true);

                                    imageButton1 = findViewById(buttonIds[c2]);
                                    imageButton1.setClickable(true);

                                    setMenuButtonsClickable(true);
                                }
                            }
                        }
                    }, 1000L);
                }
            }
        }
    }

    /**
     * Returns null so callers can write the result back into the same field, leaving a released
     * player null.
     */
    private MediaPlayer releasePlayer(MediaPlayer mp)
    {
        if (mp != null) { mp.release(); }
        return null;
    }

    @Override
    protected void onDestroy() {
        // Released under lock so no posted Runnable or click can start a player while it is being
        // released.
        synchronized (lock)
        {
            // Released players are dropped, so a sound still posted after destroy is skipped by
            // its null check.
            mp_start = releasePlayer(mp_start);
            mp_click = releasePlayer(mp_click);
            mp_tada = releasePlayer(mp_tada);
            mp_flipback = releasePlayer(mp_flipback);
            // Each slot of the rotation arrays is released and cleared, so playClick and playMatch
            // skip them afterwards.
            for (int i = 0; i < mp_clickArray.length; i++) { mp_clickArray[i] = releasePlayer(mp_clickArray[i]); }
            for (int i = 0; i < mp_matchArray.length; i++) { mp_matchArray[i] = releasePlayer(mp_matchArray[i]); }
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu is shown with no items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item selection is left to the default Activity handling.
        return super.onOptionsItemSelected(item);
    }
}
