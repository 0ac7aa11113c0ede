/*
 * Runs the game's front end on a fixed 176 by 220 canvas: title screen, main menu, nick entry,
 * options, help, about, high-score table, player choice and a prompt about the saved game, with
 * sliding board transitions between screens. Key events only store a command code in command. A
 * thread created by start runs a loop of about 40 ms per frame that calls updateState to act on
 * that code and change screenState, then repaints. paint draws the current state and also advances
 * the animations that end some states, and because updateState and paint are both synchronized on
 * the canvas they never run at the same time. When thread is cleared, run leaves the loop and uses
 * exitMode to start a new game, load the saved one or close the MIDlet, while recordScore files a
 * score and returns to the main menu.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameScreen extends Canvas implements Runnable {
    /**
     * Command codes stored in command, where 0 means no command; mapKeyToAction and the state
     * handlers use the same numbers as literals.
     */
    public final int actionFire = 1;
    private final int actionLeft = 2;
    private final int actionRight = 3;
    private final int actionUp = 4;
    private final int actionDown = 5;
    public final int actionBack = 6;
    private final WalentyMIDlet midlet;
    /**
     * Set by key events on the UI thread and consumed once per frame by updateState, which clears
     * it at the end; if two keys arrive within one frame, the later one wins.
     */
    public int command;
    /**
     * Screen codes: 0 startup blank, 1 main menu, 2 nick entry, 3 a page with only Back, 4
     * options, 5 help, 6 about, 7 and 8 title, 9 player choice and instructions, 10 slide out to
     * the title, 11 slide out before a new game, 12 prompt about the saved game, 14 slide
     * transition, 15 high scores.
     */
    private int screenState;
    private int tick;
    private int width;
    private int height;
    /**
     * Selected row in the main menu (0 to 6) or options (0 to 4), or the nick slot being edited (0
     * to 3); it is a char but is used as an int index.
     */
    public char cursor;
    /**
     * The loop in run continues only while this still refers to the thread running it, so setting
     * it to null from updateState or paint stops the loop at its next check; volatile makes that
     * write visible to the loop thread.
     */
    private volatile Thread thread = null;
    /**
     * Set before the loop is stopped and read by run afterwards: 1 starts a new game, 2 closes the
     * MIDlet, 3 continues the saved game, 4 calls startGame with midlet.counter, and 0 does
     * nothing.
     */
    private char exitMode;
    private int pendingAction;
    /**
     * Frames since the last key press in nick entry; keyPressed resets it, and updateState moves
     * to the next slot when it reaches 40.
     */
    private char blinkCounter;
    /**
     * Position passed to drawDialogue on the help or about page, changed by the paging code in
     * updateState.
     */
    private int listIndex;
    private boolean active;
    private boolean soundPlaying;
    private boolean blinkOn;
    /**
     * Copy of the four-letter nick taken when editing starts, written back if the edit is
     * cancelled with Back.
     */
    private char[] savedNick;
    /**
     * Digit (0 to 9) of the last multi-tap key in nick entry, or -1 when the slot at cursor is
     * fresh; the same digit or -1 rewrites the current slot, and any other digit moves to the next
     * slot.
     */
    private int lastDigitKey;
    /**
     * Frame counter that flips blinkOn every 4 frames, so the nick cursor block shows for 4 frames
     * and hides for 4.
     */
    private int blinkTimer;
    /**
     * Current x of each of the six background strips, one strip for each 29-pixel row.
     */
    private int[] cloudOffsets;
    /**
     * nextScreen, slideTarget and slideDirection are set by startTransition and used by the
     * state-14 paint code; transitionPhase is 0 while the board slides out and 1 while it slides
     * back in.
     */
    private int nextScreen;
    private int slideTarget;
    private int slideDirection;
    private int transitionPhase;
    /**
     * In state 9, false shows the player choice and true shows the instructions page that follows
     * it.
     */
    private boolean showingInstructions;

    /**
     * Starts at state 0 with cursor and command cleared; width and height come from the overridden
     * getters, so they are always 176 and 220.
     */
    GameScreen(WalentyMIDlet midlet) {
        this.midlet = midlet;
        this.screenState = 0;
        this.tick = 0;
        this.cursor = 0;
        this.command = 0;
        this.width = this.getWidth();
        this.height = this.getHeight();
        this.exitMode = 0;
        this.blinkCounter = 0;
        this.listIndex = 0;
        this.active = true;
        this.soundPlaying = false;
        this.savedNick = new char[4];
        this.cloudOffsets = new int[6];
        this.blinkTimer = 0;
        // Seeded from the clock so the strips start at different places on each launch; nextInt
        // can be negative, so each offset lies in -175 to 175 and some strips start partly off the
        // left edge.
        Random random = new Random(System.currentTimeMillis());

        for(int i = 0; i < 6; ++i) {
            this.cloudOffsets[i] = random.nextInt() % 176;
        }

    }

    /**
     * Translates a key code into a command: codes -6 and -7 give 1 and 6 directly, matching the Ok
     * and Back labels drawn at the bottom left and right. Other keys go through getGameAction,
     * where UP, LEFT, RIGHT, DOWN and FIRE become 4, 2, 3, 5 and 1. A key with no mapping leaves
     * command as it was.
     */
    private void mapKeyToAction(int keyCode) {
        switch (keyCode) {
            case -7:
                this.command = 6;
                return;
            case -6:
                this.command = 1;
                return;
            default:
                // getGameAction can throw IllegalArgumentException for a code that is not a valid
                // key, so any exception is swallowed and the key is ignored.
                try {
                    // During nick entry up, down, right and FIRE produce no command, so digit keys
                    // that the device also reports as those game actions only type letters.
                    if (this.screenState == 2) {
                        // while typing the nick only LEFT (not key 4) deletes
                        if (this.getGameAction(keyCode) == 2 && keyCode != 52) {
                            this.command = 2;
                        }
                    } else {
                        switch (this.getGameAction(keyCode)) {
                            case 1:
                                this.command = 4;
                                break;
                            case 2:
                                this.command = 2;
                                break;
                            case 5:
                                this.command = 3;
                                break;
                            case 6:
                                this.command = 5;
                                break;
                            case 8:
                                this.command = 1;
                        }
                    }
                } catch (Exception e) {
                }

        }
    }

    /**
     * Runs on the UI thread: maps the key to a command, then adds extra handling on the title
     * screen and during nick entry.
     */
    protected void keyPressed(int keyCode) {
        this.mapKeyToAction(keyCode);
        // On the title screen, FIRE from any key other than -6 becomes Back, which updateState
        // turns into the slide to the main menu; -6 keeps command 1, which starts or continues a
        // game.
        if (this.screenState == 8) {
            try {
                if (keyCode != -6 && this.getGameAction(keyCode) == 8) {
                    this.command = 6;
                }
            } catch (Exception e) {
            }
        }

        // multi-tap entry of the nick letters
        if (this.screenState == 2) {
            // Keys 48 to 57 are the keypad digits 0 to 9. A digit that repeats the last key, or
            // lands on a fresh slot (lastDigitKey -1), cycles through its letters and then its
            // digit in the current slot; a different digit moves to the next slot and writes its
            // first letter. Example from a blank nick: 2 gives A, 2 again gives B, then 3 moves to
            // slot 1 and gives D.
            switch (keyCode) {
                case 48:
                    // Key 0 toggles the current slot between a space and 0; after another digit it
                    // moves to the next slot and leaves it as a space.
                    if (this.lastDigitKey == 0 || this.lastDigitKey == -1) {
                        if (this.midlet.nickname[this.cursor] == ' ') {
                            this.midlet.nickname[this.cursor] = '0';
                        } else {
                            this.midlet.nickname[this.cursor] = ' ';
                        }

                        this.lastDigitKey = 0;
                        break;
                    } else {
                        // At the last slot, a different key does nothing: neither the character
                        // nor lastDigitKey changes, so the nick stays at four characters.
                        if (this.cursor < 3) {
                            ++this.cursor;
                            this.midlet.nickname[this.cursor] = ' ';
                            this.lastDigitKey = 0;
                        }

                        break;
                    }
                case 49:
                    // Key 1 has a single character, so repeating it just writes 1 again.
                    if (this.lastDigitKey == 1 || this.lastDigitKey == -1) {
                        this.midlet.nickname[this.cursor] = '1';
                        this.lastDigitKey = 1;
                        break;
                    } else {
                        if (this.cursor < 3) {
                            ++this.cursor;
                            this.midlet.nickname[this.cursor] = '1';
                            this.lastDigitKey = 1;
                        }

                        break;
                    }
                case 50:
                    if (this.lastDigitKey != 2 && this.lastDigitKey != -1) {
                        if (this.cursor < 3) {
                            ++this.cursor;
                            this.midlet.nickname[this.cursor] = 'A';
                            this.lastDigitKey = 2;
                        }

                        break;
                    } else {
                        // A character outside this key's cycle, such as the space of a fresh slot,
                        // starts the cycle at its first letter; after the digit 2 the cycle wraps
                        // back to A.
                        if (this.midlet.nickname[this.cursor] == 'A') {
                            this.midlet.nickname[this.cursor] = 'B';
                        } else if (this.midlet.nickname[this.cursor] == 'B') {
                            this.midlet.nickname[this.cursor] = 'C';
                        } else if (this.midlet.nickname[this.cursor] == 'C') {
                            this.midlet.nickname[this.cursor] = '2';
                        } else {
                            this.midlet.nickname[this.cursor] = 'A';
                        }

                        this.lastDigitKey = 2;
                        break;
                    }
                case 51:
                    if (this.lastDigitKey != 3 && this.lastDigitKey != -1) {
                        if (this.cursor < 3) {
                            ++this.cursor;
                            this.midlet.nickname[this.cursor] = 'D';
                            this.lastDigitKey = 3;
                        }

                        break;
                    } else {
                        if (this.midlet.nickname[this.cursor] == 'D') {
                            this.midlet.nickname[this.cursor] = 'E';
                        } else if (this.midlet.nickname[this.cursor] == 'E') {
                            this.midlet.nickname[this.cursor] = 'F';
                        } else if (this.midlet.nickname[this.cursor] == 'F') {
                            this.midlet.nickname[this.cursor] = '3';
                        } else {
                            this.midlet.nickname[this.cursor] = 'D';
                        }

                        this.lastDigitKey = 3;
                        break;
                    }
                case 52:
                    if (this.lastDigitKey != 4 && this.lastDigitKey != -1) {
                        if (this.cursor < 3) {
                            ++this.cursor;
                            this.midlet.nickname[this.cursor] = 'G';
                            this.lastDigitKey = 4;
                        }

                        break;
                    } else {
                        if (this.midlet.nickname[this.cursor] == 'G') {
                            this.midlet.nickname[this.cursor] = 'H';
                        } else if (this.midlet.nickname[this.cursor] == 'H') {
                            this.midlet.nickname[this.cursor] = 'I';
                        } else if (this.midlet.nickname[this.cursor] == 'I') {
                            this.midlet.nickname[this.cursor] = '4';
                        } else {
                            this.midlet.nickname[this.cursor] = 'G';
                        }

                        this.lastDigitKey = 4;
                        break;
                    }
                case 53:
                    if (this.lastDigitKey != 5 && this.lastDigitKey != -1) {
                        if (this.cursor < 3) {
                            ++this.cursor;
                            this.midlet.nickname[this.cursor] = 'J';
                            this.lastDigitKey = 5;
                        }

                        break;
                    } else {
                        if (this.midlet.nickname[this.cursor] == 'J') {
                            this.midlet.nickname[this.cursor] = 'K';
                        } else if (this.midlet.nickname[this.cursor] == 'K') {
                            this.midlet.nickname[this.cursor] = 'L';
                        } else if (this.midlet.nickname[this.cursor] == 'L') {
                            this.midlet.nickname[this.cursor] = '5';
                        } else {
                            this.midlet.nickname[this.cursor] = 'J';
                        }

                        this.lastDigitKey = 5;
                        break;
                    }
                case 54:
                    if (this.lastDigitKey != 6 && this.lastDigitKey != -1) {
                        if (this.cursor < 3) {
                            ++this.cursor;
                            this.midlet.nickname[this.cursor] = 'M';
                            this.lastDigitKey = 6;
                        }

                        break;
                    } else {
                        if (this.midlet.nickname[this.cursor] == 'M') {
                            this.midlet.nickname[this.cursor] = 'N';
                        } else if (this.midlet.nickname[this.cursor] == 'N') {
                            this.midlet.nickname[this.cursor] = 'O';
                        } else if (this.midlet.nickname[this.cursor] == 'O') {
                            this.midlet.nickname[this.cursor] = '6';
                        } else {
                            this.midlet.nickname[this.cursor] = 'M';
                        }

                        this.lastDigitKey = 6;
                        break;
                    }
                // Keys 7 and 9 carry four letters, so their cycles are one step longer: P Q R S 7
                // and W X Y Z 9.
                case 55:
                    if (this.lastDigitKey != 7 && this.lastDigitKey != -1) {
                        if (this.cursor < 3) {
                            ++this.cursor;
                            this.midlet.nickname[this.cursor] = 'P';
                            this.lastDigitKey = 7;
                        }

                        break;
                    } else {
                        if (this.midlet.nickname[this.cursor] == 'P') {
                            this.midlet.nickname[this.cursor] = 'Q';
                        } else if (this.midlet.nickname[this.cursor] == 'Q') {
                            this.midlet.nickname[this.cursor] = 'R';
                        } else if (this.midlet.nickname[this.cursor] == 'R') {
                            this.midlet.nickname[this.cursor] = 'S';
                        } else if (this.midlet.nickname[this.cursor] == 'S') {
                            this.midlet.nickname[this.cursor] = '7';
                        } else {
                            this.midlet.nickname[this.cursor] = 'P';
                        }

                        this.lastDigitKey = 7;
                        break;
                    }
                case 56:
                    if (this.lastDigitKey != 8 && this.lastDigitKey != -1) {
                        if (this.cursor < 3) {
                            ++this.cursor;
                            this.midlet.nickname[this.cursor] = 'T';
                            this.lastDigitKey = 8;
                        }

                        break;
                    } else {
                        if (this.midlet.nickname[this.cursor] == 'T') {
                            this.midlet.nickname[this.cursor] = 'U';
                        } else if (this.midlet.nickname[this.cursor] == 'U') {
                            this.midlet.nickname[this.cursor] = 'V';
                        } else if (this.midlet.nickname[this.cursor] == 'V') {
                            this.midlet.nickname[this.cursor] = '8';
                        } else {
                            this.midlet.nickname[this.cursor] = 'T';
                        }

                        this.lastDigitKey = 8;
                        break;
                    }
                case 57:
                    if (this.lastDigitKey != 9 && this.lastDigitKey != -1) {
                        if (this.cursor < 3) {
                            ++this.cursor;
                            this.midlet.nickname[this.cursor] = 'W';
                            this.lastDigitKey = 9;
                        }

                        break;
                    }

                    if (this.midlet.nickname[this.cursor] == 'W') {
                        this.midlet.nickname[this.cursor] = 'X';
                    } else if (this.midlet.nickname[this.cursor] == 'X') {
                        this.midlet.nickname[this.cursor] = 'Y';
                    } else if (this.midlet.nickname[this.cursor] == 'Y') {
                        this.midlet.nickname[this.cursor] = 'Z';
                    } else if (this.midlet.nickname[this.cursor] == 'Z') {
                        this.midlet.nickname[this.cursor] = '9';
                    } else {
                        this.midlet.nickname[this.cursor] = 'W';
                    }

                    this.lastDigitKey = 9;
                    break;
            }

            // Any key in nick entry restarts the pause count, so the automatic move to the next
            // slot only follows 40 frames with no key.
            this.blinkCounter = 0;
        }
    }

    private void clearCommand() {
        this.command = 0;
    }

    /**
     * Paints the sky, the drifting strips and the centred logo. It also moves the strips, so they
     * advance once per call, and a frame that calls it twice moves them twice.
     */
    private void drawBackground(Graphics graphics) {
        graphics.setColor(40686);
        graphics.fillRect(0, 0, 176, 220);

        for(int i = 0; i < 6; ++i) {
            graphics.drawImage(GameRenderer.background, this.cloudOffsets[i], 29 * i, 4|16);
            // Strips 0 to 5 move 1, 2, 3, 1, 2 and 3 pixels per call, which gives three speeds.
            this.cloudOffsets[i] -= i % 3 + 1;
            // Once a strip has fully left the left edge, it re-enters at x 176, the right edge;
            // for example, a 60-pixel strip at -61 jumps to 176.
            if (this.cloudOffsets[i] < -GameRenderer.background.getWidth()) {
                this.cloudOffsets[i] = 176;
            }
        }

        // Anchor 2|1 is VCENTER|HCENTER, so the logo is centred on the middle of the 176 by 220
        // screen; overlayImage must already be loaded, which paint does in states 1 and 8 and
        // recordScore also does.
        graphics.drawImage(GameRenderer.overlayImage, 88, 110, 2|1);
    }

    /**
     * Draws the current state with medium bold as the default font, and the helpers switch to
     * large. Some states also change screenState here, because an animation that advances one step
     * per paint decides when they end.
     */
    protected synchronized void paint(Graphics graphics) {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        graphics.setFont(font);
        switch (this.screenState) {
            // State 0 is a plain white frame; updateState then moves to 7.
            case 0:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, this.width, this.height);
                return;
            case 1:
                // The logo is loaded lazily before drawBackground needs it; if loading fails, the
                // message is printed and loading is tried again on the next frame because the
                // image is still null.
                if (GameRenderer.overlayImage == null) {
                    try {
                        GameRenderer.overlayImage = Image.createImage("/logo.png");
                    } catch (Exception e) {
                        System.err.println(e.getMessage());
                    }
                }

                this.drawBackground(graphics);
                this.midlet.renderer.drawBoard(graphics);
                this.drawMainMenu(graphics, this.cursor);
                // Anchor 4|16 is LEFT|TOP and 8|16 is RIGHT|TOP, so these labels sit in the bottom
                // left and right corners, matching commands 1 and 6.
                this.midlet.renderer.drawText(graphics, "Ok", 1, 202, 0, 4|16);
                this.midlet.renderer.drawText(graphics, "Back", 175, 202, 0, 8|16);
                break;
            case 2:
                this.drawBackground(graphics);
                this.midlet.renderer.drawBoard(graphics);
                // The four slots are drawn 10 pixels apart, centred at x 68, 78, 88 and 98.
                int x = this.width >> 1;
                int y = 25 + this.midlet.renderer.panelY;
                graphics.setColor(252, 255, 156);
                this.midlet.renderer.drawText(graphics, "Nick: ", x, y, 0, 16|1);
                y += 16;
                x -= 20;

                for(int i = 0; i < 4; ++i) {
                    String letter = "" + this.midlet.nickname[i];
                    if (this.cursor == i) {
                        this.midlet.renderer.drawText(graphics, letter, x, y, 0, 16|1);
                        if (this.blinkOn) {
                            // The block is one W wide, centred on the slot, and as tall as the
                            // font baseline plus one; it is drawn after the letter, so it covers
                            // the letter while blinkOn is true.
                            graphics.fillRect(x - font.charWidth('W') / 2, y, font.charWidth('W'), font.getBaselinePosition() + 1);
                        }
                    } else {
                        this.midlet.renderer.drawText(graphics, letter, x, y, 0, 16|1);
                    }

                    x += 10;
                }

                this.midlet.renderer.drawText(graphics, "OK", 1, 202, 0, 4|16);
                this.midlet.renderer.drawText(graphics, "Back", 175, 202, 0, 8|16);
                break;
            case 3:
                this.drawBackground(graphics);
                this.midlet.renderer.drawBoard(graphics);
                this.midlet.renderer.drawText(graphics, "Back", 1, 202, 0, 4|16);
                break;
            case 4:
                this.drawBackground(graphics);
                this.midlet.renderer.drawBoard(graphics);
                this.drawOptionsMenu(graphics, this.cursor);
                this.midlet.renderer.drawText(graphics, "Ok", 1, 202, 0, 4|16);
                this.midlet.renderer.drawText(graphics, "Back", 175, 202, 0, 8|16);
                break;
            case 5:
                this.drawBackground(graphics);
                this.midlet.renderer.drawBoard(graphics);
                this.midlet.renderer.drawDialogue(graphics, GameRenderer.helpLines, this.listIndex);
                this.midlet.renderer.drawText(graphics, "Back", 175, 202, 0, 8|16);
                return;
            case 6:
                this.drawBackground(graphics);
                this.midlet.renderer.drawBoard(graphics);
                this.midlet.renderer.drawDialogue(graphics, GameRenderer.aboutLines, this.listIndex);
                this.midlet.renderer.drawText(graphics, "Back", 175, 202, 0, 8|16);
                return;
            case 7:
                // State 7 draws nothing and only switches to the title; updateState reaches it
                // from state 0.
                this.screenState = 8;
                return;
            case 8:
                if (GameRenderer.overlayImage == null) {
                    try {
                        GameRenderer.overlayImage = Image.createImage("/logo.png");
                    } catch (Exception e) {
                        System.err.println(e.getMessage());
                    }
                }

                this.drawBackground(graphics);
                this.drawNewOrContinue(graphics);
                return;
            case 9:
                this.drawBackground(graphics);
                this.midlet.renderer.drawBoard(graphics);
                if (this.showingInstructions) {
                    y = 31 + this.midlet.renderer.panelY;
                    x = this.width >> 1;
                    this.midlet.renderer.drawText(graphics, "Your task is to", x, y, 0, 16|1);
                    y += 16;
                    this.midlet.renderer.drawText(graphics, "colect more magic", x, y, 0, 16|1);
                    y += 16;
                    this.midlet.renderer.drawText(graphics, "hearts for your", x, y, 0, 16|1);
                    y += 16;
                    this.midlet.renderer.drawText(graphics, "valentine than your", x, y, 0, 16|1);
                    y += 16;
                    this.midlet.renderer.drawText(graphics, "opponent in limited", x, y, 0, 16|1);
                    y += 16;
                    this.midlet.renderer.drawText(graphics, "period of time", x, y, 0, 16|1);
                    y += 16;
                    this.midlet.renderer.drawText(graphics, "Continue", 1, 202, 0, 4|16);
                    this.midlet.renderer.drawText(graphics, "Back", 175, 202, 0, 8|16);
                } else {
                    // Without the instructions page, this is the player choice: two faces side by
                    // side with a frame around the chosen one.
                    this.midlet.renderer.drawText(graphics, "Choose player", 88, 25 + this.midlet.renderer.panelY, 0, 16|1);
                    int halfWidth = GameRenderer.faceImage.getWidth() / 2;
                    int halfHeight = GameRenderer.faceImage.getHeight() / 2;
                    y = 57 + this.midlet.renderer.panelY;
                    // each player is one quarter of the face image, picked by clipping
                    graphics.setClip(88 - halfWidth - 5, y, halfWidth, halfHeight);
                    // The first face is drawn at the clip origin, so the clip shows the top-left
                    // quarter; the second is drawn halfHeight higher, so its clip shows the
                    // bottom-left quarter.
                    graphics.drawImage(GameRenderer.faceImage, 88 - halfWidth - 5, y, 4|16);
                    graphics.setClip(93, y, halfWidth, halfHeight);
                    graphics.drawImage(GameRenderer.faceImage, 93, y - halfHeight, 4|16);
                    // The clip must be reset to the whole screen, or the frame and labels drawn
                    // after it would be cut to the second face's area.
                    graphics.setClip(0, 0, 176, 220);
                    // girlMode false frames the left face and true frames the right one, each with
                    // 2 pixels of margin.
                    if (!WalentyMIDlet.girlMode) {
                        graphics.drawRect(88 - halfWidth - 7, y - 2, halfWidth + 4, halfHeight + 4);
                    } else {
                        graphics.drawRect(91, y - 2, halfWidth + 4, halfHeight + 4);
                    }

                    this.midlet.renderer.drawText(graphics, "Ok", 1, 202, 0, 4|16);
                    this.midlet.renderer.drawText(graphics, "Back", 175, 202, 0, 8|16);
                }
                break;
            case 10:
                this.drawBackground(graphics);
                this.midlet.renderer.drawBoard(graphics);
                // State 10 slides the board out and, once animateScroll reports the end, shows the
                // title screen.
                if (this.midlet.renderer.animateScroll(-1)) {
                    this.screenState = 8;
                    return;
                }
                break;
            case 11:
                this.drawBackground(graphics);
                this.midlet.renderer.drawBoard(graphics);
                // State 11 slides the board out, then clears thread so run leaves its loop and
                // starts the game with exitMode 1, which updateState set when it entered this
                // state.
                if (this.midlet.renderer.animateScroll(-1)) {
                    this.drawBackground(graphics);
                    this.thread = null;
                    return;
                }
                break;
            case 12:
                this.drawBackground(graphics);
                y = 31 + this.midlet.renderer.panelY;
                x = this.width >> 1;
                this.midlet.renderer.drawBoard(graphics);
                this.midlet.renderer.drawText(graphics, "Attention!", x, y, 0, 16|1);
                y += 16;
                this.midlet.renderer.drawText(graphics, "Delete last", x, y, 0, 16|1);
                y += 16;
                this.midlet.renderer.drawText(graphics, "saved game ?", x, y, 0, 16|1);
                this.midlet.renderer.drawText(graphics, "Ok", 1, 202, 0, 4|16);
                this.midlet.renderer.drawText(graphics, "Back", 175, 202, 0, 8|16);
                break;
            case 13:
            default:
                break;
            case 14:
                // board slides out, is resized, then slides in to the next screen
                this.drawBackground(graphics);
                this.midlet.renderer.drawBoard(graphics);
                if (this.transitionPhase == 0) {
                    if (this.midlet.renderer.animateScroll(-1)) {
                        // At the end of phase 0, the board is rebuilt and scrollY is set to
                        // -slideDirection*24, for example -144 for 6 or -96 for 4, before phase 1
                        // slides it in. updateState does nothing in state 14 but still clears
                        // command, so keys pressed during a slide are dropped.
                        this.midlet.renderer.setBoardSize(this.slideTarget, this.slideDirection);
                        this.midlet.renderer.scrollY = -this.slideDirection * 24;
                        this.transitionPhase = 1;
                        return;
                    }
                    break;
                }

                if (this.midlet.renderer.animateScroll(1)) {
                    this.screenState = this.nextScreen;
                    return;
                }
                break;
            case 15:
                this.drawBackground(graphics);
                this.midlet.renderer.drawBoard(graphics);
                this.midlet.renderer.drawText(graphics, "High Scores", 88, 25 + this.midlet.renderer.panelY, 0, 16|1);

                // Five rows, 16 pixels apart and starting two rows under the title, with names
                // centred at x 54 and scores at x 122.
                for(int i = 0; i < 5; ++i) {
                    this.midlet.renderer.drawText(graphics, this.midlet.highScoreNames[i], 54, 25 + 16 * (2 + i) + this.midlet.renderer.panelY, 0, 16|1);
                    Integer score = new Integer(this.midlet.highScores[i]);
                    this.midlet.renderer.drawText(graphics, score.toString(), 122, 25 + 16 * (2 + i) + this.midlet.renderer.panelY, 0, 16|1);
                }

                this.midlet.renderer.drawText(graphics, "Back", 175, 202, 0, 8|16);
        }

    }

    /**
     * Title screen labels: the left one follows hasSave, matching what command 1 does on this
     * screen in updateState, and the right one, Menu, matches command 6.
     */
    private void drawNewOrContinue(Graphics graphics) {
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
        int y = 204;
        if (!this.midlet.hasSave()) {
            this.midlet.renderer.drawText(graphics, "New game", 1, y, 0, 4|16);
        } else {
            this.midlet.renderer.drawText(graphics, "Continue", 1, y, 0, 4|16);
        }

        this.midlet.renderer.drawText(graphics, "Menu", 175, y, 0, 8|16);
    }

    /**
     * Clears any stale command, then starts a fresh loop thread; thread is assigned before start,
     * so run sees itself as the current loop thread from its first check.
     */
    public synchronized void start() {
        this.clearCommand();
        this.thread = new Thread(this);
        this.thread.start();
        this.setFullScreenMode(true);
    }

    /**
     * Acts once per frame on command for the current screen, then clears it; paths that must not
     * clear it return early. States 7, 10, 11, 13 and 14 ignore input, because their changes
     * happen in paint.
     */
    private synchronized void updateState() {
        switch (this.screenState) {
            case 0:
                this.screenState = 7;
                break;
            case 1:
                // Title music is started once, and soundPlaying stops it from being started again
                // every frame; the options screen updates the same flag when sound or volume
                // changes.
                if (this.midlet.getSoundOn() && !this.soundPlaying) {
                    this.midlet.sound.setVolume(this.midlet.volume);
                    this.midlet.sound.playMusic(this.midlet.sound.titleMusic);
                    this.soundPlaying = true;
                }

                switch (this.command) {
                    case 1:
                        // Rows 0 to 6 are New game, Continue, High Scores, Options, Help, About
                        // and Exit, in the order drawMainMenu draws them.
                        switch (this.cursor) {
                            case 0:
                                // Without a save, New game goes to the player choice; with a save
                                // it first shows the prompt of state 12. lastScoreSlot -1 makes
                                // the next recordScore insert a new table entry instead of
                                // updating one.
                                if (!this.midlet.hasSave()) {
                                    this.showingInstructions = false;
                                    this.startTransition(9, 7, 6);
                                    this.midlet.lastScoreSlot = -1;
                                } else {
                                    this.startTransition(12, 6, 4);
                                }
                                break;
                            case 1:
                                // Continue only acts when a save exists, matching the other colour
                                // drawMainMenu uses otherwise; it stops the loop so run loads the
                                // save.
                                if (this.midlet.hasSave()) {
                                    this.exitMode = 3;
                                    this.thread = null;
                                }
                                break;
                            case 2:
                                this.screenState = 15;
                                break;
                            case 3:
                                this.screenState = 4;
                                this.cursor = 0;
                                break;
                            case 4:
                                this.listIndex = 0;
                                this.startTransition(5, 6, 6);
                                break;
                            case 5:
                                this.listIndex = 0;
                                this.startTransition(6, 6, 6);
                                break;
                            // Exit stops the loop with exitMode 2, so run closes the MIDlet once
                            // the loop ends.
                            case 6:
                                this.thread = null;
                                this.exitMode = 2;
                        }
                        break;
                    case 4:
                        // Up and down wrap around the seven rows: up from 0 goes to 6, and down
                        // from 6 goes to 0.
                        if (this.cursor > 0) {
                            --this.cursor;
                        } else {
                            this.cursor = 6;
                        }
                        break;
                    case 5:
                        if (this.cursor < 6) {
                            ++this.cursor;
                        } else {
                            this.cursor = 0;
                        }
                        break;
                    case 6:
                        // Back from the main menu slides the board out to the title screen.
                        this.screenState = 10;
                }
                break;
            case 2:
                // Ok keeps the typed nick and Back restores the copy taken on entry; both return
                // to the options screen at row 0.
                if (this.command == 1) {
                    this.screenState = 4;
                    this.cursor = 0;
                } else if (this.command == 6) {
                    for(int i = 0; i < this.midlet.nickname.length; ++i) {
                        this.midlet.nickname[i] = this.savedNick[i];
                    }

                    this.screenState = 4;
                    this.cursor = 0;
                } else {
                    // after a pause in typing, move on to the next letter
                    ++this.blinkCounter;
                    // 40 frames at the 40 ms frame time is about 1.6 seconds. The move happens
                    // once per pause, because lastDigitKey becomes -1, and never goes past slot 3.
                    if (this.blinkCounter == 40) {
                        this.blinkCounter = 0;
                        if (this.lastDigitKey != -1 && this.cursor < 3) {
                            ++this.cursor;
                            this.lastDigitKey = -1;
                        }
                    }

                    // Delete blanks the current slot and steps back one; lastDigitKey -1 lets the
                    // next digit write into the previous slot instead of moving forward. At slot 0
                    // nothing happens.
                    if (this.command == 2 && this.cursor > 0) {
                        this.midlet.nickname[this.cursor] = ' ';
                        --this.cursor;
                        this.lastDigitKey = -1;
                    }
                }
                break;
            case 3:
                // State 3 returns to the main menu on any command.
                if (this.command != 0) {
                    this.screenState = 1;
                }
                break;
            case 4:
                // Option rows are 0 nick, 1 sound, 2 volume, 3 vibration and 4 difficulty, in the
                // order drawOptionsMenu draws them.
                switch (this.command) {
                    case 1:
                        switch (this.cursor) {
                            case 0:
                                // Entering nick edit saves the current nick and blanks all four
                                // slots, with lastDigitKey -1 so the first digit fills slot 0
                                // instead of moving to slot 1.
                                for(int i = 0; i < this.midlet.nickname.length; ++i) {
                                    this.savedNick[i] = this.midlet.nickname[i];
                                    this.midlet.nickname[i] = ' ';
                                }

                                this.lastDigitKey = -1;
                                this.screenState = 2;
                                this.cursor = 0;
                                this.pendingAction = 0;
                                break;
                            case 1:
                                // Toggling sound starts or stops the title music at once and keeps
                                // soundPlaying in step.
                                this.midlet.setSoundOn(!this.midlet.getSoundOn());
                                if (this.midlet.getSoundOn()) {
                                    this.midlet.sound.setVolume(this.midlet.volume);
                                    this.midlet.sound.playMusic(this.midlet.sound.titleMusic);
                                    this.soundPlaying = true;
                                } else {
                                    this.midlet.sound.stopMusic(this.midlet.sound.titleMusic);
                                    this.soundPlaying = false;
                                }
                                break;
                            case 2:
                                // Ok and right raise the volume, wrapping from 10 to 1, and left
                                // lowers it, wrapping from 1 to 10, so it stays in 1 to 10. Each
                                // change is passed to sound, and playMusic is called again when
                                // sound is on.
                                ++this.midlet.volume;
                                if (this.midlet.volume == 11) {
                                    this.midlet.volume = 1;
                                }

                                this.midlet.sound.setVolume(this.midlet.volume);
                                if (this.midlet.getSoundOn()) {
                                    this.midlet.sound.playMusic(this.midlet.sound.titleMusic);
                                    this.soundPlaying = true;
                                } else {
                                    this.midlet.sound.stopMusic(this.midlet.sound.titleMusic);
                                    this.soundPlaying = false;
                                }
                                break;
                            case 3:
                                this.midlet.setVibrationOn(!this.midlet.getVibrationOn());
                                break;
                            case 4:
                                ++this.midlet.difficulty;
                                // difficulty stays in 0 to 2, and drawOptionsMenu shows these as Easy,
                                // Medium and Hard.
                                if (this.midlet.difficulty == 3) {
                                    this.midlet.difficulty = 0;
                                }
                        }
                        break;
                    case 2:
                        // Left changes only volume and difficulty; on the nick, sound and
                        // vibration rows it does nothing.
                        switch (this.cursor) {
                            case 2:
                                --this.midlet.volume;
                                if (this.midlet.volume == 0) {
                                    this.midlet.volume = 10;
                                }

                                this.midlet.sound.setVolume(this.midlet.volume);
                                if (this.midlet.getSoundOn()) {
                                    this.midlet.sound.playMusic(this.midlet.sound.titleMusic);
                                    this.soundPlaying = true;
                                } else {
                                    this.midlet.sound.stopMusic(this.midlet.sound.titleMusic);
                                    this.soundPlaying = false;
                                }
                                break;
                            case 3:
                            default:
                                break;
                            case 4:
                                --this.midlet.difficulty;
                                // Difficulty wraps downward from 0 to 2.
                                if (this.midlet.difficulty == -1) {
                                    this.midlet.difficulty = 2;
                                }
                        }
                        break;
                    case 3:
                        switch (this.cursor) {
                            case 2:
                                ++this.midlet.volume;
                                if (this.midlet.volume == 11) {
                                    this.midlet.volume = 1;
                                }

                                this.midlet.sound.setVolume(this.midlet.volume);
                                if (this.midlet.getSoundOn()) {
                                    this.midlet.sound.playMusic(this.midlet.sound.titleMusic);
                                    this.soundPlaying = true;
                                } else {
                                    this.midlet.sound.stopMusic(this.midlet.sound.titleMusic);
                                    this.soundPlaying = false;
                                }
                                break;
                            case 3:
                            default:
                                break;
                            case 4:
                                ++this.midlet.difficulty;
                                if (this.midlet.difficulty == 3) {
                                    this.midlet.difficulty = 0;
                                }
                        }
                        break;
                    case 4:
                        // The five rows wrap from 0 to 4 and back.
                        if (this.cursor > 0) {
                            --this.cursor;
                        } else {
                            this.cursor = 4;
                        }
                        break;
                    case 5:
                        if (this.cursor < 4) {
                            ++this.cursor;
                        } else {
                            this.cursor = 0;
                        }
                        break;
                    case 6:
                        this.screenState = 1;
                        // Back returns to the main menu with Options (row 3) selected.
                        this.cursor = 3;
                }
                break;
            case 5:
                // Left or up steps back and right or down steps forward through helpLines,
                // wrapping at both ends. A null entry marks the end: stepping forward onto it goes
                // to 0, and wrapping backward skips one trailing null. Example: with five entries
                // and the last one null, back from 0 gives 4, which is null, so the result is 3.
                switch (this.command) {
                    case 2:
                    case 4:
                        --this.listIndex;
                        if (this.listIndex < 0) {
                            this.listIndex = GameRenderer.helpLines.length - 1;
                            if (GameRenderer.helpLines[this.listIndex] == null) {
                                --this.listIndex;
                            }
                        }
                        break;
                    case 3:
                    case 5:
                        ++this.listIndex;
                        if (this.listIndex > GameRenderer.helpLines.length - 1) {
                            this.listIndex = 0;
                        }

                        if (GameRenderer.helpLines[this.listIndex] == null) {
                            this.listIndex = 0;
                        }
                        break;
                    case 6:
                        this.startTransition(1, 5, 6);
                        // Back returns to the main menu with Help (row 4) selected.
                        this.cursor = 4;
                }
                break;
            case 6:
                // Same paging as the help page, over aboutLines.
                switch (this.command) {
                    case 2:
                    case 4:
                        --this.listIndex;
                        if (this.listIndex < 0) {
                            this.listIndex = GameRenderer.aboutLines.length - 1;
                            if (GameRenderer.aboutLines[this.listIndex] == null) {
                                --this.listIndex;
                            }
                        }
                        break;
                    case 3:
                    case 5:
                        ++this.listIndex;
                        if (this.listIndex > GameRenderer.aboutLines.length - 1) {
                            this.listIndex = 0;
                        }

                        if (GameRenderer.aboutLines[this.listIndex] == null) {
                            this.listIndex = 0;
                        }
                        break;
                    case 6:
                        this.startTransition(1, 5, 6);
                        // Back returns to the main menu with About (row 5) selected.
                        this.cursor = 5;
                }
                break;
            case 8:
                if (this.midlet.getSoundOn() && !this.soundPlaying) {
                    this.midlet.sound.setVolume(this.midlet.volume);
                    this.midlet.sound.playMusic(this.midlet.sound.titleMusic);
                    this.soundPlaying = true;
                }

                switch (this.command) {
                    case 1:
                        // Without a save, Ok presets scrollY and slides to the player choice; with
                        // a save, Ok on the title continues it at once, with no prompt.
                        if (!this.midlet.hasSave()) {
                            this.midlet.renderer.scrollY = -144;
                            this.showingInstructions = false;
                            this.startTransition(9, 7, 6);
                            this.midlet.lastScoreSlot = -1;
                        } else {
                            this.exitMode = 3;
                            this.thread = null;
                        }
                        break;
                    case 6:
                        // Back, or FIRE turned into Back by keyPressed, presets scrollY and slides
                        // to the main menu.
                        this.midlet.renderer.scrollY = -220;
                        this.startTransition(1, 5, 6);
                }
                break;

            case 9:
                // On the choice page, left clears girlMode and right sets it, which moves the
                // frame drawn in paint.
                if (!this.showingInstructions) {
                    if (this.command == 2) {
                        WalentyMIDlet.girlMode = false;
                    } else if (this.command == 3) {
                        WalentyMIDlet.girlMode = true;
                    }
                } else if (this.command == 2 || this.command == 4) {
                    this.cursor = 0;
                } else if (this.command == 3 || this.command == 5) {
                    this.cursor = 1;
                }

                if (this.command == 1) {
                    // The first Ok moves from the choice to the instructions and returns at once;
                    // command is cleared by hand because the return skips clearCommand at the end.
                    if (!this.showingInstructions) {
                        this.cursor = 0;
                        this.command = 0;
                        this.showingInstructions = true;
                        return;
                    }

                    // The second Ok slides the board out in state 11 and sets exitMode 1, so run
                    // starts a new game after paint clears thread.
                    this.screenState = 11;
                    this.exitMode = 1;
                } else if (this.command == 6) {
                    this.startTransition(1, 5, 6);
                }
                break;
            case 12:
                // Confirming leads into the same new-game path as the main menu, and Back returns
                // to the main menu.
                if (this.command == 1) {
                    this.showingInstructions = false;
                    this.startTransition(9, 7, 6);
                    this.midlet.lastScoreSlot = -1;
                } else if (this.command == 6) {
                    this.startTransition(1, 5, 6);
                }
                break;
            case 15:
                // Ok or Back leaves the high scores; control then falls into the empty cases
                // below, which do nothing.
                switch (this.command) {
                    case 1:
                    case 6:
                        this.screenState = 1;
                    default:
                }
            case 7:
            case 10:
            case 11:
            case 13:
            case 14:
        }

        // Runs on every path except the early return in state 9, so a command acts for one frame
        // only.
        this.clearCommand();
    }

    /**
     * Frame loop: update, repaint, then wait out the rest of 40 ms, which gives about 25 frames a
     * second when frames are fast; a frame that takes 40 ms or more yields instead of waiting.
     */
    public void run() {
        int frameTime = 40;
        Thread current = Thread.currentThread();

        try {
            while(current == this.thread) {
                long start = System.currentTimeMillis();
                this.updateState();
                this.repaint();
                long elapsed = System.currentTimeMillis() - start;
                // tick counts frames and stays bounded by folding back to 100 once it passes 1000.
                ++this.tick;
                if (this.tick > 1000) {
                    this.tick = 100;
                }

                ++this.blinkTimer;
                if (this.blinkTimer >= 4) {
                    this.blinkTimer = 0;
                    this.blinkOn = !this.blinkOn;
                }

                // wait is called inside synchronized(this) because Object.wait needs the monitor;
                // it releases the monitor while waiting, so paint and updateState are not blocked.
                if (elapsed < frameTime) {
                    synchronized(this) {
                        this.wait(frameTime - elapsed);
                    }
                } else {
                    Thread.yield();
                }
            }
        } catch (InterruptedException e) {
        }

        // Runs on the loop thread after the loop ends. Cases 1, 3 and 4 stop the title music if
        // sound is on and start the game, and case 3 also loads the saved game after startGame(0,
        // 0).
        switch (this.exitMode) {
            case 1:
                if (this.midlet.getSoundOn()) {
                    this.midlet.sound.stopMusic(this.midlet.sound.titleMusic);
                    this.soundPlaying = false;
                }

                this.midlet.startGame(0, 3);
                this.midlet.renderer.loadImages();
                break;
            case 2:
                if (this.midlet.getSoundOn()) {
                    this.midlet.sound.stopMusic(this.midlet.sound.titleMusic);
                    this.soundPlaying = false;
                }

                this.midlet.destroyApp(false);
                break;
            case 3:
                if (this.midlet.getSoundOn()) {
                    this.midlet.sound.stopMusic(this.midlet.sound.titleMusic);
                    this.soundPlaying = false;
                }

                this.midlet.startGame(0, 0);
                this.midlet.loadGame();
                this.midlet.renderer.loadImages();
                break;
            case 4:
                if (this.midlet.getSoundOn()) {
                    this.midlet.sound.stopMusic(this.midlet.sound.titleMusic);
                }

                this.midlet.startGame(this.midlet.counter, 3);
                this.midlet.renderer.loadImages();
                break;
            default:
        }

    }

    /**
     * The highlight frame is placed at 29 + 16*selected + panelY, two pixels above the text of the
     * selected row at 31 + 16*selected + panelY; for Options (3) these are 77 and 79 plus panelY.
     */
    private void drawMainMenu(Graphics graphics, char selected) {
        graphics.setColor(0, 0, 0);
        graphics.drawRect(37, 23 + selected * 16 + 6 + this.midlet.renderer.panelY, 103, 18);
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
        int x = this.width >> 1;
        int y = 31 + this.midlet.renderer.panelY;
        this.midlet.renderer.drawText(graphics, "New game", x, y, 0, 16|1);
        y += 16;
        // Continue is drawn in a different colour when there is no save, and updateState ignores
        // it in that case.
        if (!this.midlet.hasSave()) {
            this.midlet.renderer.drawText(graphics, "Continue", x, y, 11247236, 16|1);
        } else {
            this.midlet.renderer.drawText(graphics, "Continue", x, y, 0, 16|1);
        }

        y += 16;
        this.midlet.renderer.drawText(graphics, "High Scores", x, y, 0, 16|1);
        y += 16;
        this.midlet.renderer.drawText(graphics, "Options", x, y, 0, 16|1);
        y += 16;
        this.midlet.renderer.drawText(graphics, "Help", x, y, 0, 16|1);
        y += 16;
        this.midlet.renderer.drawText(graphics, "About", x, y, 0, 16|1);
        y += 16;
        this.midlet.renderer.drawText(graphics, "Exit", x, y, 0, 16|1);
    }

    /**
     * Rows start two 16-pixel rows under the heading, so the frame uses 2 + selected; for row 0 it
     * is at 55 + panelY, two pixels above the nick line at 57 + panelY.
     */
    private void drawOptionsMenu(Graphics graphics, char selected) {
        int x = this.width >> 1;
        int y = 25 + this.midlet.renderer.panelY;
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
        graphics.setColor(0, 0, 0);
        graphics.drawRect(37, 23 + (2 + selected) * 16 + this.midlet.renderer.panelY, 103, 18);
        this.midlet.renderer.drawText(graphics, "OPTIONS", x, y, 0, 16|1);
        y += 32;
        String nick = "Nick: " + this.midlet.nickname[0] + this.midlet.nickname[1] + this.midlet.nickname[2] + this.midlet.nickname[3];
        this.midlet.renderer.drawText(graphics, nick, x, y, 0, 16|1);
        y += 16;
        if (this.midlet.getSoundOn()) {
            this.midlet.renderer.drawText(graphics, "Sound: On", x, y, 0, 16|1);
        } else {
            this.midlet.renderer.drawText(graphics, "Sound: Off", x, y, 0, 16|1);
        }

        y += 16;
        // One buffer is reused for the volume and difficulty lines; a difficulty outside 0 to 2
        // would leave only the label.
        StringBuffer buffer = new StringBuffer(10);
        buffer.append("Volume: ");
        buffer.append(this.midlet.volume);
        this.midlet.renderer.drawText(graphics, buffer.toString(), x, y, 0, 16|1);
        y += 16;
        if (this.midlet.getVibrationOn()) {
            this.midlet.renderer.drawText(graphics, "Vibrations: On", x, y, 0, 16|1);
        } else {
            this.midlet.renderer.drawText(graphics, "Vibrations: Off", x, y, 0, 16|1);
        }

        y += 16;
        buffer.delete(0, buffer.length());
        buffer.append("Difficulty: ");
        switch (this.midlet.difficulty) {
            case 0:
                buffer.append("Easy");
                break;
            case 1:
                buffer.append("Medium");
                break;
            case 2:
                buffer.append("Hard");
        }

        this.midlet.renderer.drawText(graphics, buffer.toString(), x, y, 0, 16|1);
    }

    /**
     * Files score in the five-entry table, which is sorted high to low, and returns to the main
     * menu. lastScoreSlot -1 means the score is new; otherwise it is the row of this game's
     * earlier entry, which is updated.
     */
    public void recordScore(int score) {
        if (GameRenderer.overlayImage == null) {
            try {
                GameRenderer.overlayImage = Image.createImage("/logo.png");
            } catch (Exception e) {
                System.err.println(e.getMessage());
            }
        }

        if (this.midlet.lastScoreSlot == -1) {
            // new entry: insert it and shift lower scores down
            for(int slot = 0; slot < 5; ++slot) {
                // The new score goes above the first entry it equals or beats, pushing the rest
                // down and dropping the fifth. Example: scores 50 40 30 20 10 and a new 35 give 50
                // 40 35 30 20 with lastScoreSlot 2. A score below all five is not entered, and
                // lastScoreSlot stays -1.
                if (this.midlet.highScores[slot] <= score) {
                    for(int i = 4; i >= slot + 1; --i) {
                        this.midlet.highScoreNames[i] = this.midlet.highScoreNames[i - 1];
                        this.midlet.highScores[i] = this.midlet.highScores[i - 1];
                    }

                    this.midlet.highScores[slot] = score;
                    this.midlet.highScoreNames[slot] = "" + this.midlet.nickname[0] + this.midlet.nickname[1] + this.midlet.nickname[2] + this.midlet.nickname[3];
                    this.midlet.lastScoreSlot = slot;
                    break;
                }
            }
        } else {
            // existing entry: update it and bubble it up
            this.midlet.highScores[this.midlet.lastScoreSlot] = score;

            // The updated score swaps upward past each entry it equals or beats, and lastScoreSlot
            // follows it. Example: 50 40 35 30 20 with row 2 updated to 45 gives 50 45 40 30 20
            // and lastScoreSlot 1. A lower score stays in its row.
            for(int i = this.midlet.lastScoreSlot - 1; i >= 0; --i) {
                if (this.midlet.highScores[i] <= score) {
                    String name = this.midlet.highScoreNames[i + 1];
                    this.midlet.highScoreNames[i + 1] = this.midlet.highScoreNames[i];
                    this.midlet.highScoreNames[i] = name;
                    int value = this.midlet.highScores[i + 1];
                    this.midlet.highScores[i + 1] = this.midlet.highScores[i];
                    this.midlet.highScores[i] = value;
                    this.midlet.lastScoreSlot = i;
                }
            }
        }

        // Resets to the main menu with cursor on New game; the board gets the same setBoardSize(5,
        // 6) used when sliding to the main menu, placed at panelY with no slide.
        this.cursor = 0;
        this.pendingAction = -1;
        this.screenState = 1;
        this.tick = 25;
        this.midlet.renderer.setBoardSize(5, 6);
        this.midlet.renderer.scrollY = this.midlet.renderer.panelY;
    }

    /**
     * Fixed at 176 by 220; the layout coordinates throughout assume this size, whatever the real
     * screen is.
     */
    public int getHeight() {
        return 220;
    }

    public int getWidth() {
        return 176;
    }

    /**
     * Begins a slide to nextScreen; slideTarget and slideDirection are passed to setBoardSize
     * between the two halves, and slideDirection also sets where the incoming board starts.
     */
    private void startTransition(int nextScreen, int slideTarget, int slideDirection) {
        this.nextScreen = nextScreen;
        this.slideTarget = slideTarget;
        this.slideDirection = slideDirection;
        this.screenState = 14;
        this.transitionPhase = 0;
    }

    /**
     * Full-screen mode is requested again each time the canvas is shown.
     */
    protected void showNotify() {
        this.setFullScreenMode(true);
    }
}
