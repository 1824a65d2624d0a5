/*
 * Draws and drives the menu screens around gameplay: splash, main menu, options, pause menu, level
 * and pet selection, and the yes/no and text dialogs. An integer state decides both what paint
 * draws and how keyPressed reacts. setState is the only place that assigns the state; it records
 * the previous state, hides the dialog and prepares labels, images and dialog text for the new
 * screen. Two threads share run(): gameThread loads and times the splash, and the other starts a
 * level when the state reaches 16, then returns to the screen that asked for it. Preferences,
 * progress, scores, text and sound are read from or handled by the midlet.
 */
package unnamed;

import com.lanredex.neopets.client.midp.NeopetsMIDlet;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A canvas layer that handles menu input and rendering
 */
public class GameCanvas extends FullCanvas
	implements Runnable 
{
    /**
     * Screen attributes
     */
    private int screenWidth;
    /**
     * Both sizes are read once in the constructor and are used to clear the splash background,
     * reset the clip and place the soft key labels.
     */
    private int screenHeight;

    /**
     * Cursor variables
     */
    private int menuIndex = 0;
    /**
     * optionIndex runs 0 to 3 on the options screen in state 4 and 0 to 2 in state 5, wrapping at
     * either end. Both screens use it, and setState resets it to 0 on entering the pause menu.
     */
    private int optionIndex = 0;
    /**
     * pauseIndex runs 0 to 3 over Resume, Options, Help and Quit Game, and keeps its value each
     * time the pause menu is entered again.
     */
    private int pauseIndex = 0;

    /**
     * Reference to the main class
     */
    private NeopetsMIDlet midlet = null;

    /**
     * State variables
     */
    private int state;
    /**
     * Holds the state that was current before the last setState call, so goBack and the confirm
     * and credits dialogs can return one step only.
     */
    private int previousState;
    /**
     * Milliseconds of splash shown so far, counted by run() in 100 ms steps while the state is 2.
     */
    private int splashTime;
    /**
     * Level cursor on the level select screen, kept within 1 to 15 so that level - 1 indexes
     * levelNames and the midlet's scores.
     */
    private int level = 1;
    /**
     * Pet cursor 0 to 5 in two rows of three, 0 to 2 on top and 3 to 5 below; index 5 is locked
     * while midlet.stage is below 15.
     */
    private int petIndex = 0;

    /**
     * Image variables
     */
    private Image splashImage = null;
    private Image selectImage = null;
    private Image menuImage = null;
    /**
     * charSelImage and levelSelImage are loaded by setState on entering states 7 and 6, and each
     * of those entries clears the other, so at most one of the two is held.
     */
    private Image charSelImage = null;
    private Image levelSelImage = null;
    private Image neopetsImage = null;
    /**
     * groundTile is drawn in a 5 by 3 grid behind every menu screen and is loaded by loadImages
     * when the splash ends.
     */
    private Image groundTile = null;

    /**
     * Thread variables
     */
    private Thread gameThread = null;
    /**
     * Runs the same run() as gameThread but takes its else branch, which is where levels are
     * started in state 16.
     */
    private Thread backupThread = null;
    /**
     * Written by whichever thread is looping, just before the comparison that decides which half
     * of run() it executes.
     */
    private Thread runningThread = null;

    /**
     * Modal dialog variables
     */
    private boolean dialogVisible = false;

    /**
     * Miscellaneous variables
     */
    private boolean confirmYes = false;
    /**
     * Set by the main menu: true sends pet selection on to level selection, false sends it
     * straight to loading.
     */
    private boolean quickPlay = false;
    /**
     * The question of the open yes/no dialog, kept so UP and DOWN can rebuild the dialog text with
     * the other option marked.
     */
    private String confirmText = "";
    /**
     * showBack and showPetBio are changed only through their setters and read only by paint, which
     * draws the soft key labels from them.
     */
    private boolean showBack = false;
    private boolean showPetBio = false;
    
    /**
     * The universal dialog object
     */
    private BitmapTextBox dialog = null;

    /**
     * Pressing "5" will remove the start menu options hint
     */
    private boolean showHint = true;

    /**
     * Names for the 15 levels
     */
    private String[] levelNames =
    {
        "Pleasant Fields ",
        "Rolling Green ",
        "Hilly Flats ",
        "Vista la Strange ",
        "Emerald Glen ",
        "Rocky View ",
        "Amethyst Cove ",
        "Mynci Beach ",
        "Crystal Shores ",
        "Sandy Shores ",
        "Wocky Woods ",
        "Stormy Plateau ",
        "Woodbury Way ",
        "Dung Derby ",
        "Sandstone Hills "
    };

    /**
     * The dialog is created once, sized to the canvas, and reused for every text and question
     * shown.
     */
    public GameCanvas(NeopetsMIDlet midlet)
    {
        this.midlet = midlet;
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        this.dialog = new BitmapTextBox(this.getWidth(), this.getHeight());
    }

    /**
     * Each thread is created only while its field is null, so repeated calls start no extra loops.
     * The splash timer and state 1 are set before gameThread starts, so its first pass through
     * run() loads the splash image.
     */
    public void start()
    {
        if (gameThread == null)
        {
            splashTime = 0;
            setState(1);
            gameThread = new Thread(this);
            gameThread.start();
        }

        if (backupThread == null)
        {
            backupThread = new Thread(this);
            backupThread.start();
        }
    }

    // Draw menus depending on the current state
    public void paint(Graphics buffer)
    {
        // Each state draws its own screen; states with no branch here, such as 10, 16 or 19, show
        // only the dialog and soft key labels painted at the end.
        if (state == 2)
        {
            if (splashImage != null)
            {
                // Halving is done by a shift: a 100 by 60 image on a 128 by 128 screen lands at
                // (14, 34).
                int centerX = (screenWidth - splashImage.getWidth()) >> 1;
                int centerY = (screenHeight - splashImage.getHeight()) >> 1;
                buffer.setColor(0x000000);
                buffer.fillRect(0, 0, screenWidth, screenHeight);
                buffer.drawImage(splashImage, centerX, centerY, Graphics.LEFT | Graphics.TOP);
            }
        }
        else if (state == 3)
        {
            // The offsets stay 0, so every position below is absolute; the tile grid covers 150 by
            // 135 pixels from five 30 pixel columns and three 45 pixel rows.
            int centerX = 0;
            int centerY = 0;

            // Tile the background
            for (int i = 0; i < 5; i++)
                for (int j = 0; j < 3; j++)
                    buffer.drawImage(groundTile, i * 30, j * 45, Graphics.LEFT | Graphics.TOP);

            BitmapTextBox.fillBox(buffer, 20, 38, 90, 69);

            if (neopetsImage != null)
                buffer.drawImage(neopetsImage, centerX + 8, centerY + 8, Graphics.LEFT | Graphics.TOP);

            // The cursor sits 3 pixels above entries spaced 9 apart: menuIndex 2 gives y 62,
            // beside Options at y 65.
            buffer.drawImage(selectImage, centerX + 27, centerY + menuIndex * 9 + 44, Graphics.LEFT | Graphics.TOP);

            midlet.renderTextAt(buffer, "Quest", centerX + 42, centerY + 47, false);
            midlet.renderTextAt(buffer, "QuickPlay", centerX + 42, centerY + 56, false);
            midlet.renderTextAt(buffer, "Options", centerX + 42, centerY + 65, false);
            midlet.renderTextAt(buffer, "About", centerX + 42, centerY + 74, false);
            midlet.renderTextAt(buffer, "Help", centerX + 42, centerY + 83, false);
            midlet.renderTextAt(buffer, "Exit", centerX + 42, centerY + 92, false);

            // The hint stays until the first FIRE on the main menu clears showHint.
            if (showHint)
                midlet.renderTextAt(buffer, "Press 5 = Select", centerX + 12, centerY + 112, false);
        }
        else if (state == 4 || state == 5 ||
                 state == 12)
        {
            int centerX = 0;
            int centerY = 0;
            String str = "Options";

            // Tile the background
            for (int i = 0; i < 5; i++)
                for (int j = 0; j < 3; j++)
                    buffer.drawImage(groundTile, i * 30, j * 45, Graphics.LEFT | Graphics.TOP);

            BitmapTextBox.fillBox(buffer, 15, 38, 101, 69);

            midlet.renderTextFramed(buffer, str, -1, centerY + 15, false);

            // With optionIndex 3 the cursor is at y 79, beside Credits at y 82 in state 4.
            if (selectImage != null)
                buffer.drawImage(selectImage, centerX + 21, centerY + optionIndex * 9 + 52, Graphics.LEFT | Graphics.TOP);

            // Both settings are read from the midlet on every paint, so a change made by
            // toggleMusic or toggleVibrate shows on the next repaint.
            String musicStr = (midlet.soundEnabled) ? "Music: On" : "Music: Off";
            midlet.renderTextAt(buffer, musicStr, centerX + 35, centerY + 55, false);

            String vibrateStr = (midlet.vibrationEnabled) ? "Vibrate: On" : "Vibrate: Off";
            midlet.renderTextAt(buffer, vibrateStr, centerX + 35, centerY + 64, false);

            // Only state 4, reached from the main menu, lists Reset All, so in state 5 Credits
            // moves up one row to y 73.
            if (state == 4)
            {
                midlet.renderTextAt(buffer, "Reset All", centerX + 35, centerY + 73, false);
                midlet.renderTextAt(buffer, "Credits", centerX + 35, centerY + 82, false);
            }
            else
            {
                midlet.renderTextAt(buffer, "Credits", centerX + 35, centerY + 73, false);
            }
        }
        else if (state == 18)
        {
            int centerX = 0;
            int centerY = 0;
            String str = "Game Paused";

            // Tile the background
            for (int i = 0; i < 5; i++)
                for (int j = 0; j < 3; j++)
                    buffer.drawImage(groundTile, i * 30, j * 45, Graphics.LEFT | Graphics.TOP);

            BitmapTextBox.fillBox(buffer, 20, 38, 90, 64);

            midlet.renderTextFramed(buffer, str, -1, centerY + 15, false);

            // pauseIndex 3 puts the cursor at y 79, beside Quit Game at y 82.
            if (selectImage != null)
                buffer.drawImage(selectImage, centerX + 24, centerY + pauseIndex * 9 + 52, Graphics.LEFT | Graphics.TOP);

            midlet.renderTextAt(buffer, "Resume", centerX + 39, centerY + 55, false);
            midlet.renderTextAt(buffer, "Options", centerX + 39, centerY + 64, false);
            midlet.renderTextAt(buffer, "Help", centerX + 39, centerY + 73, false);
            midlet.renderTextAt(buffer, "Quit Game", centerX + 39, centerY + 82, false);
        }
        else if (state == 6 || state == 14)
        {
            int centerX = 0;
            int centerY = 0;
            
            // Tile the background
            for (int i = 0; i < 5; i++)
                for (int j = 0; j < 3; j++)
                    buffer.drawImage(groundTile, i * 30, j * 45, Graphics.LEFT | Graphics.TOP);

            // State 14 draws this same level screen under the locked level dialog.
            BitmapTextBox.fillBox(buffer, 20, 38, 90, 65);

            String msg = "Select Level";
            String name = "";
            String score = "";

            midlet.renderTextFramed(buffer, msg, -1, centerY + 15, false);

            msg = "Level: " + level + "~";

            // Level 1 is always open; any other level above midlet.stage is shown locked, with no
            // name or score. With stage 3, levels 1 to 3 show their names and level 4 shows ???.
            if (level > midlet.stage && level != 1)
            {
                buffer.setColor(0xff0000);
                name = msg + "~???~(Locked)";
            }

            else
            {
                buffer.setColor(0xffdd33);
                name = msg + levelNames[level - 1];
                // levelNames and scores are indexed from zero, so level 15 reads index 14.
                score = "High Score: " + midlet.scores[level - 1];
            }

            // Reset the clip to the full screen
            buffer.setClip(0, 0, screenWidth, screenHeight);

            // The width limit covers only the name and score lines and is set back to -1 before
            // the two arrow glyphs are drawn.
            midlet.setTextMaxWidth(81);
            midlet.renderTextAt(buffer, name, -1, centerY + 45, false);

            if (score != "")
                midlet.renderTextAt(buffer, score, -1, centerY + 80, false);
                
            midlet.setTextMaxWidth(-1);
            midlet.renderTextAt(buffer, "^", centerX + 28, centerY + 44, false);
            midlet.renderTextAt(buffer, "_", centerX + 96, centerY + 44, false);
        }
        else if (state == 7 || state == 9
                 || state == 13)
        {
            // The selection screen is drawn only once charSelImage has loaded; if loading failed
            // in setState, only the dialog and labels appear.
            if (charSelImage != null)
            {
                int centerX = 0;
                int centerY = 0;

                // Tile the background
                for (int i = 0; i < 5; i++)
                {
                    for (int j = 0; j < 3; j++)
                    {
                        buffer.drawImage(groundTile, i * 30, j * 45, Graphics.LEFT | Graphics.TOP);
                    }
                }
                buffer.drawImage(charSelImage, centerX + 26, centerY + 35, Graphics.LEFT | Graphics.TOP);

                String str = "";

                // Show ??? image
                if (midlet.stage < 15)
                {
                    // The dark square covers the sixth slot: petIndex 5 draws its frame at (75,
                    // 59), one pixel outside this 24 pixel box at (76, 60).
                    buffer.setColor(0x332200);
                    buffer.fillRect(centerX + 76, centerY + 60, 24, 24);
                    midlet.renderTextAt(buffer, "?", centerX + 85, centerY + 67, false);
                }

                buffer.setColor(0xffdd33);

                int posX = 0;
                int posY = 0;

                // posX steps 25 pixels per column; petIndex 4 falls in the second row, giving posX
                // 25 and posY 24, so the frame is drawn at (50, 59).
                posX = petIndex * 25;

                if (petIndex > 2)
                {
                    posX = (petIndex - 3) * 25;
                    posY = 24;
                }

                buffer.drawRect(centerX + 25 + posX, centerY + 35 + posY, 25, 24);

                str = " Select Neopet ";

                midlet.renderTextFramed(buffer, str, -1, centerY + 15, false);

                // Display the name of the Neopet under the sprite
                str = (petIndex == 5 && midlet.stage < 15) ? "???" : NeopetsMIDlet.petSpeciesInfo[petIndex];
                // The locked pet's name stays hidden by the same stage < 15 test used for the ???
                // box and for FIRE in keyPressed.
                midlet.renderTextAt(buffer, str, -1, centerY + 88, true);
                
                buffer.setClip(0, 0, screenWidth, screenHeight);
            }
        }

        // Show any open dialogs
        if (dialogVisible)
        {
            // The dialog is painted after the screen so it lies on top, and the soft key labels
            // are painted after the dialog.
            dialog.paint(buffer, -1, -1, true, false);
        }
        
        // Show soft key text
        if (showBack)
            midlet.renderTextAt(buffer, "Back", 2, screenHeight - 10, false);
        if (showPetBio)
            midlet.renderTextAt(buffer, "Pet Bio", screenWidth - 45, screenHeight - 10, false);
    }

    /**
     * Returns one step only: setState writes the current state into previousState, so two goBack
     * calls in a row swap between the same two states.
     */
    public void goBack()
    {
        setState(previousState);
    }

    /**
     * Every transition records the old state, hides the dialog, then runs the entry work for the
     * new state; branches that show a dialog set dialogVisible again after that reset. It is
     * called from keyPressed and from both threads in run().
     */
    public void setState(int value)
    {
        previousState = state;
        state = value;

        dialogVisible = false;

        if (state == 7)
        {
            // Coming back from the pet bio only shows the Pet Bio label again. Any other entry also
            // shows the Back label.
            if (previousState == 9)
            {
                midlet.showPetBioLabel();
            }
            else
            {
                midlet.showBackLabel();
                midlet.showPetBioLabel();
            }

            // Clear previous images
            levelSelImage = null;

            // The image is loaded once and kept until entering state 6 or unloadImages clears it;
            // a failed load leaves it null and paint skips the selection screen.
            if (charSelImage == null)
            {
                // Load relevant images for character selection
                try { charSelImage = Image.createImage("/charsel1.png"); } catch (Exception e) { }
            }
        }

        else if (state == 9)
        {
            midlet.hidePetBioLabel();

            // Do not show a locked Neopet's description
            if (midlet.stage < 15 && petIndex == 5)
            {
                // Entering 9 with the locked pet redirects to 13, so previousState ends up as 9
                // rather than 7.
                setState(13);
            }

            else
            {
                dialog.setText(midlet.loadPetBioText(petIndex));
                dialogVisible = true;
            }
        }

        else if (state == 13)
        {
            midlet.hidePetBioLabel();
            dialog.setText("That character is not unlocked");
            dialogVisible = true;
        }

        else if (state == 14)
        {
            // Let user know that the level is not unlocked
            dialog.setText("That level is not unlocked");
            dialogVisible = true;
        }

        else if (state == 6)
        {
            // Do not reinitialize
            if (previousState != 14)
            {
                if (previousState == 7)
                {
                    // Arriving from pet selection, the Pet Bio soft key label is hidden.
                    midlet.hidePetBioLabel();
                }

                // Clear previous images
                charSelImage = null;

                if (levelSelImage == null)
                {
                    // Load relevant images for level selection
                    try { levelSelImage = Image.createImage("/levelselection.png"); } catch (Exception e) { }
                }
            }
        }

        else if (state == 3)
        {
            midlet.hideBackLabel();
            midlet.hidePetBioLabel();
        }

        // The query box has two different formats
        else if (state == 12)
        {
            // State 12 is entered from Reset All; the dialog opens with Yes marked and confirmYes
            // true to match it.
            confirmText = midlet.loadQuestion(0);
            dialog.setText( confirmText + "~_Yes^~No" );
            confirmYes = true;
            dialogVisible = true;
        }

        else if ( state == 16 )
        {
            // The dialog stays until backupThread sees state 16 in run(), starts the level and
            // calls setState again.
            dialog.setText("Loading...");
            dialogVisible = true;
        }

        // Pause menu
        else if ( state == 18 )
        {
            // The options cursor is reset so the options screen opened from the pause menu starts
            // on Music.
            optionIndex = 0;
            midlet.hideBackLabel();
            dialogVisible = false;
        }

        // Quit game
        else if ( state == 19 )
        {
            // State 19 is reached from Quit Game on the pause menu; it opens with Yes marked and
            // confirmYes true.
            confirmYes = true;
            confirmText = midlet.loadQuestion(2);
            dialog.setText( confirmText + "~_Yes^~No" );
            dialogVisible = true;
        }
    }

    public int getState()
    {
        return state;
    }

    /**
     * Runs in three steps: the 5 key is mapped to FIRE, the two soft key codes are passed to the
     * midlet, then the current state's branch acts on the game action. Soft keys are not removed
     * from the flow, so the same press can also act as a game action in the state branch.
     */
    public void keyPressed(int keyCode)
    {
        int gameAction = this.getGameAction(keyCode);

        if (keyCode == '5')
        {
            gameAction = Canvas.FIRE;
        }

        // The soft keys are forwarded before the state branch, whatever the state.
        if (keyCode == -6)
        {
            midlet.backKeyPressed();
        }
        else if (keyCode == -7)
        {
            midlet.petBioKeyPressed();
        }

        if (state == 2)
        {
            // FIRE skips the rest of the splash, doing the same work run() does when splashTime
            // reaches 3000.
            if (gameAction == Canvas.FIRE)
            {
                splashImage = null;
                loadImages();
                setState(3);
                repaint();
            }
        }

        else if (state == 3)
        {
            if (gameAction == Canvas.DOWN)
            {
                // While About or Help is open, UP and DOWN scroll the text instead of moving the
                // cursor.
                if (dialogVisible)
                    dialog.scrollDown();
                else
                {
                    // The cursor wraps over the six entries, 0 to 5, in both directions.
                    menuIndex++;
                    if (menuIndex > 5)
                        menuIndex = 0;
                }
            }

            else if (gameAction == Canvas.UP)
            {
                if (dialogVisible)
                    dialog.scrollUp();
                else
                {
                    menuIndex--;
                    if (menuIndex < 0)
                        menuIndex = 5;
                }
            }

            else if (gameAction == Canvas.FIRE)
            {
                showHint = false;

                switch (menuIndex)
                {
                    case 0:
                    {
                        // Quest and QuickPlay both open pet selection; quickPlay decides where
                        // FIRE on that screen leads.
                        quickPlay = false;
                        setState(7);
                        break;
                    }

                    case 1:
                    {
                        quickPlay = true;
                        setState(7);
                        break;
                    }

                    case 2:
                    {
                        midlet.showBackLabel();
                        setState(4);
                        break;
                    }

                    case 3:
                    {
                        // FIRE toggles the About text, so a second FIRE on the same entry closes
                        // it.
                        if (!dialogVisible)
                        {
                            midlet.showBackLabel();
                            dialog.setText(midlet.loadAboutText());
                            dialogVisible = true;
                        }
                        else
                        {
                            midlet.hideBackLabel();
                            dialogVisible = false;
                        }
                        break;
                    }

                    case 4:
                    {
                        if (!dialogVisible)
                        {
                            midlet.showBackLabel();
                            dialog.setText(midlet.loadHelpText());
                            dialogVisible = true;
                        }
                        else
                        {
                            dialogVisible = false;
                            midlet.hideBackLabel();
                        }
                        break;
                    }

                    case 5:
                    {
                        midlet.quitGame();
                        break;
                    }
                }
            }
        }

        else if (state == 5 || state == 4)
        {
            if (gameAction == Canvas.DOWN)
            {
                // DOWN and UP wrap over four rows in state 4 and three in state 5, and hide any
                // open dialog.
                optionIndex++;

                if (state == 4)
                {
                    if (optionIndex > 3)
                        optionIndex = 0;
                }
                else
                {
                    if (optionIndex > 2)
                        optionIndex = 0;
                }

                dialogVisible = false;
            }

            else if (gameAction == Canvas.UP)
            {
                optionIndex--;

                if (state == 4)
                {
                    if (optionIndex < 0)
                        optionIndex = 3;
                }
                else
                {
                    if (optionIndex < 0)
                        optionIndex = 2;
                }

                dialogVisible = false;
            }

            else if (gameAction == Canvas.FIRE)
            {
                // Music and Vibrate are rows 0 and 1 in both option screens; the rows after them
                // differ, so they are handled by state below.
                switch (optionIndex)
                {
                    case 0:
                    {
                        toggleMusic();
                        break;
                    }

                    case 1:
                    {
                        toggleVibrate();
                        break;
                    }
                }

                // Additional options
                if (state == 4)
                {
                    switch (optionIndex)
                    {
                        case 2:
                        {
                            if (!dialogVisible)
                            {
                                midlet.hideBackLabel();
                                // Reset opens the confirm dialog in state 12, whose No path
                                // returns here through previousState.
                                setState(12);
                            }
                            else
                            {
                                dialogVisible = false;
                            }
                            break;
                        }

                        case 3:
                        {
                            if (!dialogVisible)
                            {
                            	// setState(10) has to come before the text and visibility, because
                            	// setState clears dialogVisible. State 10 then scrolls the
                            	// credits, and FIRE returns to 4 through previousState.
                            	setState(10);
                                dialog.setText(midlet.loadCreditsText());
                                dialogVisible = true;
                            }
                            else
                            {
                                dialogVisible = false;
                            }
                            break;
                        }
                    }
                }
                else
                {
                    switch (optionIndex)
                    {
                        case 2:
                        {
                            if (!dialogVisible)
                            {
                                // Row 2 in state 5 is Credits, since Reset All is not offered from
                                // the pause menu.
                                setState(10);
                                dialog.setText(midlet.loadCreditsText());
                                dialogVisible = true;
                            }
                            else
                            {
                                dialogVisible = false;
                            }

                            break;
                        }
                    }
                }
            }
        }

        else if (state == 18)
        {
            if (gameAction == Canvas.DOWN)
            {
                if (dialogVisible)
                    dialog.scrollDown();
                else
                {
                    pauseIndex++;
                    if (pauseIndex > 3)
                        pauseIndex = 0;
                }
            }
            else if (gameAction == Canvas.UP)
            {
                if (dialogVisible)
                    dialog.scrollUp();
                else
                {
                    pauseIndex--;
                    if (pauseIndex < 0)
                        pauseIndex = 3;
                }
            }
            else if (gameAction == Canvas.FIRE)
            {
                switch (pauseIndex)
                {
                    case 0:
                    {
                        midlet.resumeLevel();
                        break;
                    }

                    case 1:
                    {
                        // Options from the pause menu opens state 5, where toggleMusic stops or
                        // replays all sound rather than only the menu sound.
                        midlet.showBackLabel();
                        setState(5);
                        break;
                    }

                    case 2:
                    {
                        if (!dialogVisible)
                        {
                            midlet.showBackLabel();
                            dialog.setText(midlet.loadHelpText());
                            dialogVisible = true;
                        }
                        else
                        {
                            midlet.hideBackLabel();
                            dialogVisible = false;
                        }

                        break;
                    }

                    case 3:
                    {
                        setState(19);
                        break;
                    }
                }
            }
        }

        else if (state == 6)
        {
            if (gameAction == Canvas.LEFT)
            {
                // A left soft key that maps to LEFT does not move the cursor, since that key was
                // already passed to backKeyPressed above.
                if (keyCode != -6)
                {
                    level--;
                    if (level < 1)
                        level = 15;
                }
            }

            else if (gameAction == Canvas.RIGHT)
            {
                // Level wraps from 15 to 1, as LEFT wraps from 1 to 15.
                level++;
                if (level > 15)
                    level = 1;
            }

            else if (gameAction == Canvas.FIRE)
            {
                // Same lock rule as paint: with midlet.stage 3, FIRE on level 4 opens the locked
                // dialog in 14, while level 1 always loads.
                if (level > midlet.stage && level != 1)
                {
                    setState(14);
                }
                else
                {
                    setState(16);
                }
            }
        }

        else if (state == 7)
        {
            if (gameAction == Canvas.LEFT)
            {
                if (keyCode != -6)
                {
                    petIndex--;

                    if (petIndex < 0)
                        petIndex = 5;
                }
            }

            else if (gameAction == Canvas.RIGHT)
            {
                petIndex++;

                if (petIndex > 5)
                    petIndex = 0;
            }

            // Move between the two rows of Neopets
            if (gameAction == Canvas.UP)
            {
                // UP and DOWN switch rows by subtracting or adding 3 and wrapping by 6: petIndex 1
                // goes to 4 and petIndex 4 back to 1.
                petIndex -= 3;

                if (petIndex < 0)
                    petIndex += 6;
            }

            else if (gameAction == Canvas.DOWN)
            {
                petIndex += 3;

                if (petIndex > 5)
                    petIndex -= 6;
            }

            else if (gameAction == Canvas.FIRE)
            {
                // The locked pet opens the message in state 13 instead of going on.
                if (midlet.stage < 15 && petIndex == 5)
                {
                    setState(13);
                }
                else
                {
                    // QuickPlay picks a level next. Quest goes straight to loading, where run()
                    // starts the level.
                    if (quickPlay)
                    {
                        setState(6);
                    }
                    else
                    {
                        setState(16);
                    }
                }
            }
        }

        else if (state == 12)
        {
            if (gameAction == Canvas.UP)
            {
                // UP and DOWN move the mark between Yes and No by rewriting the dialog text;
                // confirmYes records which one FIRE acts on.
                confirmYes = true;
                dialog.setText( confirmText + "~_Yes^~No" );
                repaint();
            }

            else if (gameAction == Canvas.DOWN)
            {
                confirmYes = false;
                dialog.setText( confirmText + "~Yes~_No^" );
                repaint();
            }

            else if (gameAction == Canvas.FIRE)
            {
                if (confirmYes)
                {
                    // After the reset the dialog shows a notice and confirmYes is cleared, so the
                    // next FIRE takes the No path and returns to the options screen.
                    midlet.resetProgress();
                    dialog.setText("Data reset~~(Press SEND to continue)");
                    dialogVisible = true;
                    repaint();
                    confirmYes = false;
                }
                else
                {
                    midlet.showBackLabel();
                    setState(previousState);
                    dialogVisible = false;
                }
            }
        }

        else if (state == 9)
        {
            // FIRE from the bio returns to pet selection; setState(7) then sees previousState 9
            // and shows only the Pet Bio label.
            if (gameAction == Canvas.UP)
                dialog.scrollUp();
            else if (gameAction == Canvas.DOWN)
                dialog.scrollDown();
            else if (gameAction == Canvas.FIRE)
                setState(7);
        }
        else if (state == 13)
        {
            // From 13, setState(7) sees previousState 13, so both the Back and Pet Bio labels are
            // shown again.
            if (gameAction == Canvas.FIRE)
                setState(7);
        }

        else if (state == 10)
        {
            if (gameAction == Canvas.UP)
                dialog.scrollUp();
            else if (gameAction == Canvas.DOWN)
                dialog.scrollDown();
            else if (gameAction == Canvas.FIRE)
                setState(previousState);
        }
        else if (state == 14)
        {
            // Back to level select; setState(6) skips reinitialising because previousState is 14.
            if (gameAction == Canvas.FIRE)
                setState(6);
        }
        else if (state == 19)
        {
            if (gameAction == Canvas.UP)
            {
                confirmYes = true;
                dialog.setText( confirmText + "~_Yes^~No" );
            }
            else if (gameAction == Canvas.DOWN)
            {
                confirmYes = false;
                dialog.setText( confirmText + "~Yes~_No^" );
            }
            else if (gameAction == Canvas.FIRE)
            {
                if (confirmYes)
                {
                    // Yes leaves through the midlet's returnToMainMenu, while No goes back to the
                    // pause menu.
                    midlet.returnToMainMenu();
                }
                else
                {
                    setState(18);
                }
            }
        }

        // Every key press ends with a repaint, so the branches above do not need to request one.
        repaint();
    }

    /**
     * Public wrapper so callers outside the class can request a redraw.
     */
    public void refresh()
    {
        repaint();
    }

    /**
     * Both threads loop here until the state becomes 17. gameThread loads and times the splash and
     * sleeps 100 ms in the listed menu states; the other thread starts levels in state 16 and
     * otherwise sleeps 250 ms or one second. Both read the shared state, so a change made by one
     * thread is picked up on the other's next pass.
     */
    public void run()
    {
        while (true)
        {
            if (state == 17)
                break;

            // The current thread is compared with gameThread to pick the branch, and backupThread
            // takes the else branch.
            runningThread = Thread.currentThread();

            if (runningThread == gameThread)
            {
                switch (state)
                {
                    case 1:
                    {
                        try { splashImage = Image.createImage("/splash.png"); } catch (Exception e) { }
                        // Runs once: a failed load leaves splashImage null, and paint then draws
                        // nothing for state 2.
                        setState(2);
                        break;
                    }

                    case 2:
                    {
                        // The first pass of state 2 requests a repaint so the splash appears;
                        // later passes only count time.
                        if (splashTime == 0)
                            repaint();

                        try { Thread.sleep(100L); } catch (Exception e) { }
                        splashTime += 100;

                        // splashTime climbs from 0 in steps of 100, so it equals 3000 after 30
                        // passes, about three seconds; FIRE in keyPressed can move on sooner.
                        if (splashTime == 3000)
                        {
                            splashImage = null;
                            loadImages();
                            setState(3);
                            repaint();
                        }
                        break;
                    }

                    case 3:
                    case 4:
                    case 6:
                    case 7:
                    case 12:
                    case 15:
                    {
                        try { Thread.sleep(100L); } catch (Exception e) { }
                        break;
                    }
                }
            }
            else
            {
                switch (state)
                {
                    case 7:
                    case 6:
                    {
                        try { Thread.sleep(250L); } catch (Exception e) { }
                        break;
                    }

                    case 16:
                    {
                        // previousState is the screen that chose loading. From 7, quickPlay is
                        // always false and the quest continues at midlet.level + 1. From 6, the
                        // chosen level is played as quick play.
                        if (previousState == 7)
                        {
                            midlet.startLevel(midlet.level + 1, petIndex, quickPlay);
                        }
                        else if (previousState == 6)
                        {
                            midlet.startLevel(level, petIndex, true);
                        }

                        // setState clears the Loading dialog and brings back the screen that chose
                        // loading, with previousState now 16.
                        setState(previousState);
                        break;
                    }

                    default:
                    {
                        // Any other state waits a second between checks.
                        try { Thread.sleep(1000L); } catch (Exception e) { }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Called when the splash ends, from run() or keyPressed; each image loads in its own try, so a
     * missing file leaves only that field null.
     */
    public void loadImages()
    {
        try { selectImage = Image.createImage("/select.png"); } catch (Exception e) { }
        try { menuImage = Image.createImage("/menu.png"); } catch (Exception e) { }
        try { neopetsImage = Image.createImage("/neopets.png"); } catch (Exception e) { }
        try { groundTile = Image.createImage("/tiles/ground.png"); } catch (Exception e) { }
    }

    /**
     * groundTile is kept, so backgrounds still draw their tiles; the selection images reload on
     * the next entry to states 7 and 6.
     */
    public void unloadImages()
    {
        selectImage = null;
        menuImage = null;
        neopetsImage = null;
        levelSelImage = null;
        charSelImage = null;
    }

    /**
     * State 5 is the options screen reached from the pause menu, so there the switch stops or
     * replays all sound; in any other state it stops or starts the menu sound.
     */
    public void toggleMusic()
    {
        // Reverse the user's preference
        midlet.soundEnabled = !midlet.soundEnabled;

        if (!midlet.soundEnabled)
        {
            if (state == 5)
                midlet.stopAllSounds();
            else
                midlet.stopMenuSound();
        }

        else
        {
            if (state == 5)
                midlet.replayLastSound();
            else
                midlet.playMenuSound();
        }
    }

    /**
     * Turning vibration on calls vibrate(250) at once; turning it off calls nothing.
     */
    public void toggleVibrate()
    {
        midlet.vibrationEnabled = !midlet.vibrationEnabled;

        if (midlet.vibrationEnabled)
            midlet.vibrate(250);
    }

    /**
     * Both run() loops stop when they see state 17, so the threads end after their current pass or
     * sleep.
     */
    public void exit()
    {
        this.setState(17);
    }

    public boolean getDialogVisible()
    {
        return dialogVisible;
    }

    /**
     * Unlike the label setters below, this requests a repaint at once.
     */
    public void setDialogVisible( boolean val )
    {
        dialogVisible = val;
        repaint();
    }

    /**
     * Takes effect on the next paint, since no repaint is requested here.
     */
    public void setShowBack( boolean val )
    {
        showBack = val;
    }

    public void setShowPetBio( boolean val )
    {
        showPetBio = val;
    }
}
