/*
 * Loads images and help and about text into static fields, splits '$'-paged text resources, and
 * draws a parchment board frame and dialogue pages clipped from sprite sheets on a 176x220 screen
 * centred on x 88. setBoardSize must come before drawBoard, animateScroll and drawDialogue, since
 * they read rows, columns and panelY. animateScroll moves scrollY, which drawBoard uses as the
 * frame top, while drawDialogue starts at panelY.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameRenderer {
    public static Image tileset;
    public static Image background;
    public static Image overlayImage;
    public static Image parchmentImage;
    public static Image faceImage;
    public static Image playerFrameA;
    public static Image playerFrameB;
    public static Image enemyImage;
    public static Image shotImage;
    public static Image gunImage;
    public static Image arrowImage;
    public static Image tempImage;
    public static Image gadgetsImage;
    public static Image bonusImage;
    public static Image hudFont;
    /**
     * Each entry is one '$'-separated page of the help resource, rebuilt by loadTexts.
     */
    public static String[] helpLines;
    public static String[] aboutLines;
    public boolean loaded;
    /**
     * Top y of the board frame; animateScroll moves it and drawBoard draws from it.
     */
    public int scrollY;
    /**
     * Resting frame top and first text line y, derived from the row count in setBoardSize.
     */
    public int panelY;
    private int columns;
    private int rows;

    GameRenderer() {
        this.loadTexts();
        // All five images share one try, so a failure leaves that image and every later one null.
        try {
            faceImage = Image.createImage("/twarze_1.png");
            parchmentImage = Image.createImage("/pergamin.png");
            background = Image.createImage("/tlo.png");
            gadgetsImage = Image.createImage("/gadzety.png");
            bonusImage = Image.createImage("/bonusy.png");
        }
        catch (Exception exception) {
        }
    }

    public void loadTexts() {
        helpLines = null;
        helpLines = this.readDialogLines("/help.txt");
        aboutLines = null;
        aboutLines = this.readDialogLines("/about.txt");
    }

    // Pages are separated by '$'; a carriage return becomes a '|' line break.
    public String[] readDialogLines(String path) {
        this.loaded = false;
        InputStream is = this.getClass().getResourceAsStream(path);
        int numLines = 0;
        // The first pass only counts '$' bytes to size the array. A missing resource gives a null
        // stream whose read throws, caught here and in the second pass, so the result is a single
        // empty page.
        try {
            int ch;
            do {
                if ((ch = is.read()) == 36) {
                    ++numLines;
                }
            } while (ch != -1);
            is.close();
        }
        catch (Exception exception) {
        }
        // N separators give N+1 pages, e.g. "a$b" yields two entries.
        ++numLines;
        String[] result = new String[numLines];
        // The resource is opened again because the first stream was read to its end and closed.
        InputStream is2 = this.getClass().getResourceAsStream(path);
        int idx = 0;
        StringBuffer sb = new StringBuffer(300);
        try {
            while (true) {
                int ch2;
                if ((ch2 = is2.read()) == 36) {
                    result[idx] = sb.toString();
                    sb.delete(0, sb.length());
                    ++idx;
                    continue;
                }
                if (ch2 == -1) break;
                // Together with the skipped line feed below, a CR LF line end becomes exactly one
                // '|' break.
                if (ch2 == 13) {
                    ch2 = 124;
                }
                // Windows-1250 bytes of Polish letters mapped to their Unicode code points
                if (ch2 == 185) {
                    ch2 = 261;
                } else if (ch2 == 156) {
                    ch2 = 347;
                } else if (ch2 == 234) {
                    ch2 = 281;
                } else if (ch2 == 191) {
                    ch2 = 380;
                } else if (ch2 == 159) {
                    ch2 = 378;
                } else if (ch2 == 230) {
                    ch2 = 263;
                } else if (ch2 == 241) {
                    ch2 = 324;
                } else if (ch2 == 179) {
                    ch2 = 322;
                } else if (ch2 == 243) {
                    ch2 = 243;
                } else if (ch2 == 175) {
                    ch2 = 379;
                } else if (ch2 == 163) {
                    ch2 = 321;
                }
                if (ch2 == 10) continue;
                sb.append((char)ch2);
            }
            is2.close();
        }
        catch (Exception exception) {
        }
        // Text after the last '$' becomes the final page, empty if the file ends with '$'.
        result[idx] = sb.toString();
        return result;
    }

    public void drawText(Graphics g, String text, int x, int y, int color, int anchor) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    public void loadImages() {
        // One try again: a failed image stops the rest, yet loaded still becomes true.
        try {
            overlayImage = null;
            tempImage = null;
            if (WalentyMIDlet.girlMode) {
                playerFrameA = Image.createImage("/boy.png");
                playerFrameB = Image.createImage("/boy1.png");
            } else {
                playerFrameA = Image.createImage("/girl.png");
                playerFrameB = Image.createImage("/girl1.png");
            }
            enemyImage = Image.createImage("/Dewil.png");
            gunImage = Image.createImage("/devil-gun.png");
            shotImage = Image.createImage("/shot.png");
            hudFont = Image.createImage("/fonthud.png");
            arrowImage = Image.createImage("/szczala.png");
        }
        catch (Exception exception) {
        }
        this.loaded = true;
    }

    /**
     * Drops only per-game images; the parchment, bonus and gadget images from the constructor,
     * which drawBoard and drawDialogue use, stay loaded.
     */
    public void unloadImages() {
        tileset = null;
        playerFrameA = null;
        playerFrameB = null;
        enemyImage = null;
        gunImage = null;
        shotImage = null;
        hudFont = null;
        arrowImage = null;
    }

    public void setBoardSize(int cols, int rows) {
        this.columns = cols;
        this.rows = rows;
        // Centres rows*24 on the 220-pixel height and lifts it 16; rows 5 gives (220-120)/2-16 =
        // 34.
        this.panelY = (220 - this.rows * 24) / 2 - 16;
    }

    public void drawBoard(Graphics g) {
        int startY = this.scrollY;
        // The frame is columns cells wide, centred on x 88; columns 6 puts the left corner at 16
        // and the right one at 136.
        int startX = 88 - this.columns * 24 / 2;
        // Each cell clips a 24x24 window and shifts the sheet by 0, 24 or 48 on each axis to
        // choose which piece shows.
        g.setClip(startX, startY, 24, 24);
        g.drawImage(GameRenderer.parchmentImage, startX, startY, Graphics.TOP | Graphics.LEFT);
        startX = 88 + this.columns * 24 / 2 - 24;
        g.setClip(startX, startY, 24, 24);
        g.drawImage(GameRenderer.parchmentImage, startX - 48, startY, Graphics.TOP | Graphics.LEFT);
        // The bottom row sits rows*24 below the top, so the frame is rows+1 cells tall.
        startY = this.scrollY + 24 * this.rows;
        startX = 88 - this.columns * 24 / 2;
        g.setClip(startX, startY, 24, 24);
        g.drawImage(GameRenderer.parchmentImage, startX, startY - 48, Graphics.TOP | Graphics.LEFT);
        startX = 88 + this.columns * 24 / 2 - 24;
        g.setClip(startX, startY, 24, 24);
        g.drawImage(GameRenderer.parchmentImage, startX - 48, startY - 48, Graphics.TOP | Graphics.LEFT);
        // Middle cells fill between the corners; columns 6 gives x 40, 64, 88, 112, and y runs
        // from 24 to 24*(rows-1).
        int i = 88 - this.columns * 24 / 2 + 24;
        while (i < 88 + this.columns * 24 / 2 - 24) {
            for (int j = 24; j < 24 * this.rows; j += 24) {
                g.setClip(i, this.scrollY + j, 24, 24);
                g.drawImage(GameRenderer.parchmentImage, i - 24, this.scrollY + j - 24, Graphics.TOP | Graphics.LEFT);
            }
            i += 24;
        }
        startX = 88 + this.columns * 24 / 2 - 24;
        startY = 88 - this.columns * 24 / 2;
        for (int i2 = 24; i2 < 24 * this.rows; i2 += 24) {
            g.setClip(startY, this.scrollY + i2, 24, 24);
            g.drawImage(GameRenderer.parchmentImage, startY, this.scrollY + i2 - 24, Graphics.TOP | Graphics.LEFT);
            g.setClip(startX, this.scrollY + i2, 24, 24);
            g.drawImage(GameRenderer.parchmentImage, startX - 48, this.scrollY + i2 - 24, Graphics.TOP | Graphics.LEFT);
        }
        int bottomOffset = 24 * this.rows;
        int j = 88 - this.columns * 24 / 2 + 24;
        while (j < 88 + this.columns * 24 / 2 - 24) {
            g.setClip(j, this.scrollY, 24, 24);
            g.drawImage(GameRenderer.parchmentImage, j - 24, this.scrollY, Graphics.TOP | Graphics.LEFT);
            g.setClip(j, this.scrollY + bottomOffset, 24, 24);
            g.drawImage(GameRenderer.parchmentImage, j - 24, this.scrollY + bottomOffset - 48, Graphics.TOP | Graphics.LEFT);
            j += 24;
        }
        g.setClip(0, 0, 176, 220);
    }


    public boolean animateScroll(int action) {
        // Action 1 slides the frame down 11 pixels per call until it reaches panelY; any other
        // action slides it up.
        if (action == 1) {
            if (this.scrollY < this.panelY) {
                this.scrollY += 10;
                ++this.scrollY;
                return false;
            }
            // Overshoot snaps back: starting at 30 with panelY 34, the first call reaches 41, the
            // next sets 34, and only the third returns true.
            if (this.scrollY > this.panelY) {
                this.scrollY = this.panelY;
                return false;
            }
            return true;
        }
        // Stops once the frame, rows+1 cells tall, is wholly above the screen; rows 5 gives -144.
        if (this.scrollY > -(this.rows + 1) * 24) {
            this.scrollY -= 10;
            --this.scrollY;
            return false;
        }
        return true;
    }

    public void loadTileset(int levelType) {
        // Dropping the old tileset and running gc first lets it be reclaimed before the new image
        // is decoded; a failed load leaves tileset null.
        GameRenderer.tileset = null;
        System.gc();
        try {
            if (levelType == 0) {
                GameRenderer.tileset = Image.createImage("/Tile_Las-ingame.png");
            } else {
                GameRenderer.tileset = Image.createImage("/swiat2Tiles_mad.png");
            }
        }
        catch (Exception exception) {
        }
    }

    public void loadPlayerImages() {
        GameRenderer.tileset = null;
        try {
            GameRenderer.tileset = Image.createImage("/Tile_Las-ingame.png");
            playerFrameB = null;
            if (WalentyMIDlet.girlMode) {
                playerFrameB = Image.createImage("/girl.png");
            } else {
                playerFrameB = Image.createImage("/boy.png");
            }
        }
        catch (Exception exception) {
        }
    }

    public void drawDialogue(Graphics g, String[] lines, int lineIdx) {
        int y = this.panelY;
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        int start = 0;
        boolean isSwitch = false;
        for (int i = 0; i < lines[lineIdx].length(); ++i) {
            // A '<' means the next character is an icon code; start moves past both characters, so
            // the next text slice skips them, which holds when the marker begins its line.
            if (lines[lineIdx].charAt(i) == '<') {
                isSwitch = true;
                start += 2;
                continue;
            }
            if (isSwitch) {
                isSwitch = false;
                g.setClip(76, y, 24, 24);
                // Bonus icons A, B, C and G are rows 0, 24, 48 and 72 of the bonus sheet; D, E and
                // F are columns 0, 24 and 48 of the gadget sheet, drawn at x 76 so they centre on
                // 88. Other letters draw nothing but still move y.
                switch (lines[lineIdx].charAt(i)) {
                    case 'A': {
                        g.drawImage(GameRenderer.bonusImage, 76, y, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    case 'B': {
                        g.drawImage(GameRenderer.bonusImage, 76, y - 24, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    case 'C': {
                        g.drawImage(GameRenderer.bonusImage, 76, y - 48, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    case 'D': {
                        g.drawImage(GameRenderer.gadgetsImage, 76, y, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    case 'E': {
                        g.drawImage(GameRenderer.gadgetsImage, 52, y, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    case 'F': {
                        g.drawImage(GameRenderer.gadgetsImage, 28, y, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    case 'G': {
                        g.drawImage(GameRenderer.bonusImage, 76, y - 72, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                }
                g.setClip(0, 0, 176, 220);
                // Net advance is 8: a marker line such as "<A|" then reaches '|', draws an empty
                // slice and adds 16, so the icon row takes 24 in all.
                y += 24;
                y -= 16;
                continue;
            }
            // Text is drawn only when a '|' ends it, so anything after the last '|' is not shown.
            if (lines[lineIdx].charAt(i) != '|') continue;
            this.drawText(g, lines[lineIdx].substring(start, i), 88, y, 0, Graphics.TOP | Graphics.HCENTER);
            start = i + 1;
            y += 16;
        }
    }
}
