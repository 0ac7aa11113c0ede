import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

class GameCanvas extends Canvas implements Runnable {

    public WalentyMIDlet midlet;

    public int keyState;

    private volatile Thread thread;

    private static long lastTickTime;

    private static int cameraX, cameraY;

    private static int targetCameraX, targetCameraY;

    private static int mapWidth;
    private static int mapRows;

    private static char state;
    public static char exitCode;
    private static byte[][] tiles;
    public static int level;
    private static boolean loaded;

    private static Random random;
    private static Sprite player;
    private static Sprite rival;
    private static Box[] enemies;
    private static Box bonusItem;
    private static int spawnTimer;
    private static int remainingPickups;

    private static int startX;
    private static int startY;

    private static int timeLeft;
    private short heartsA, heartsB;
    private short gemsA, gemsB;
    private short keysA, keysB;


    private static int rivalMode;
    private static int rivalTargetX;
    private static boolean rivalJumped;

    private static boolean followingPath;


    private static PathEdge edges;
    private static int platformCount;
    private static ShortTriple[] platforms;
    private static int[] platformVisited;

    private static PathEdge[] pathEdges;
    private static int pathIndex;

    private static boolean rivalHitWall;

    private static short[] spawnOrder;
    private static int spawnIndex;

    private static int stuckCounter;
    private static int targetPlatform;
    private static int lastPathKey;
    private static int repathCount;


    private static GameRenderer assets;
    private static StringBuffer text;

    private int heartsNeeded;
    private int markedCol;
    private int markedRow;
    private int tileResetTimer;
    private int menuIndex;

    private int stage;
    private int endTimer;

    private static int variant;

    private int solidMax;
    
    private int coinFrame;

    GameCanvas(WalentyMIDlet midlet, int level, int score2) {
        this.midlet = midlet;
        random = new Random(System.currentTimeMillis());
        GameCanvas.level = level;
        text = new StringBuffer(8);
        assets = midlet.renderer;
        loaded = false;
        tileResetTimer = 0;
        markedCol = 0;
        markedRow = 0;
        player = new Sprite(80, 40, 32, 32);
        rival = new Sprite(120, 40, 32, 32);
        bonusItem = new Box(-20, -30, 24, 24);
        bonusItem.layer = 3;
        pathEdges = new PathEdge[40];
        this.score = 0;
        loadLevel();
        setState('\u0000');
        assets.scrollY = -1000;
    }

    public int score;


    public synchronized void start() {
        thread = new Thread(this);
        thread.start();
        setFullScreenMode(true);
    }

    public synchronized void stop() {
        thread = null;
        assets.loaded = false;
        synchronized (this) { notify(); }
    }

    public synchronized void pause() {
        if (state == '\u0000') {
            setState('\u0003');
        }
    }

    public synchronized void resume() {
        if (state == '\u0003') {
            setState('\u0000');
        }
        synchronized (this) { notify(); }
    }


    public synchronized void paint(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));

        if (loaded && assets.loaded) {
            switch (state) {

                case '\u0000':
                    if (GameRenderer.arrowImage != null) {
                        drawGame(g);
                        if (stage == 1) {
                            assets.scrollY = assets.panelY;
                            assets.drawBoard(g);
                            g.setClip(0, 0, 176, 220);
                            text.delete(0, text.length());
                            text.append("Level ");
                            text.append(level + 1);
                            assets.drawText(g, text.toString(), 88,
                                    27 + assets.panelY, 0, Graphics.TOP | Graphics.HCENTER);
                            return;
                        }
                        if (!assets.animateScroll(-1)) {
                            assets.drawBoard(g);
                            return;
                        }
                    }
                    break;

                case '\u0001':
                    g.setClip(0, 0, 176, 220);
                    g.setColor(40686);
                    g.fillRect(0, 0, 176, 220);
                    for (int tx = 0; tx < 3; tx++) {
                        for (int ty = 0; ty < 3; ty++) {
                            g.drawImage(assets.background,
                                    assets.background.getWidth() * tx,
                                    assets.background.getHeight() * ty,
                                    Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    switch (stage) {
                        case 1:
                            assets.drawBoard(g);
                            if (assets.animateScroll(-1)) {
                                stage = 2;
                                assets.setBoardSize(6, 4);
                                assets.scrollY = -120;
                            }
                            return;

                        case 2:
                            assets.drawBoard(g);
                            if (assets.animateScroll(1)) {
                                assets.scrollY = assets.panelY;
                                g.setClip(0, 0, 176, 220);
                                midlet.renderer.drawText(g, "Your opponent got",
                                        88, 41 + assets.panelY,
                                        0, Graphics.TOP | Graphics.HCENTER);
                                midlet.renderer.drawText(g, "more points !",
                                        88, 57 + assets.panelY,
                                        0, Graphics.TOP | Graphics.HCENTER);
                                midlet.renderer.drawText(g, "Try again !",
                                        88, 73 + assets.panelY,
                                        0, Graphics.TOP | Graphics.HCENTER);
                                assets.drawText(g, "Continue", 1, 202,
                                        0, Graphics.TOP | Graphics.LEFT);
                            }
                            return;

                        case 3:
                            assets.drawBoard(g);
                            if (assets.animateScroll(-1)) {
                                stage = 4;
                                return;
                            }
                            return;

                        case 4:
                            return;

                        default:
                            stage = 1;
                            return;
                    }

                case '\u0002':
                    drawGame(g);
                    g.setClip(0, 0, 176, 220);
                    assets.drawBoard(g);
                    if (assets.animateScroll(1)) {
                        midlet.renderer.drawText(g, "GAME OVER", 88,
                                27 + assets.panelY,
                                0, Graphics.TOP | Graphics.HCENTER);
                    }
                    break;

                case '\u0003':
                    if (stage == 1) {
                        setState('\u0000');
                        return;
                    }
                    drawGame(g);
                    g.setClip(0, 0, 176, 220);
                    assets.drawBoard(g);
                    if (assets.animateScroll(1)) {
                        midlet.renderer.drawText(g, "PAUSE", 88,
                                25 + assets.panelY,
                                0, Graphics.TOP | Graphics.HCENTER);
                        midlet.renderer.drawText(g, "Resume", 88,
                                57 + assets.panelY,
                                0, Graphics.TOP | Graphics.HCENTER);
                        midlet.renderer.drawText(g, "Help", 88,
                                73 + assets.panelY,
                                0, Graphics.TOP | Graphics.HCENTER);
                        midlet.renderer.drawText(g, "Menu", 88,
                                89 + assets.panelY,
                                0, Graphics.TOP | Graphics.HCENTER);
                        g.drawRect(63, 23 + (menuIndex + 2) * 16 + assets.panelY,
                                50, 18);
                    }
                    break;

                case '\u0004':
                    drawGame(g);
                    stage = 1;
                    assets.drawBoard(g);
                    if (assets.animateScroll(1)) {
                        midlet.renderer.drawText(g, "End of Level!", 88,
                                27 + assets.panelY,
                                0, Graphics.TOP | Graphics.HCENTER);
                    }
                    break;

                case '\u0005':
                    switch (stage) {
                        case 1:
                            drawGame(g);
                            assets.drawBoard(g);
                            if (!assets.animateScroll(-1)) {
                                break;
                            }
                            assets.setBoardSize(7, 7);
                            stage = 2;
                            break;

                        case 2:
                            drawEndScreen(g);
                            break;

                        default:
                            break;
                    }
                    return;

                case '\u0006':
                    g.setClip(0, 0, 176, 220);
                    g.setColor(40686);
                    g.fillRect(0, 0, 176, 220);
                    for (int tx = 0; tx < 3; tx++) {
                        for (int ty = 0; ty < 3; ty++) {
                            g.drawImage(assets.background,
                                    assets.background.getWidth() * tx,
                                    assets.background.getHeight() * ty,
                                    Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    assets.drawBoard(g);
                    break;

                case '\u0007':
                    drawScene(g);
                    assets.drawBoard(g);
                    if (endTimer == 61) {
                        g.setClip(0, 0, 176, 220);
                        midlet.renderer.drawText(g, "Congratulations", 88,
                                27 + assets.panelY,
                                0, Graphics.TOP | Graphics.HCENTER);
                        if (WalentyMIDlet.girlMode) {
                            midlet.renderer.drawText(g, "You collected", 88,
                                    43 + assets.panelY,
                                    0, Graphics.TOP | Graphics.HCENTER);
                            midlet.renderer.drawText(g, "magic hearts", 88,
                                    59 + assets.panelY,
                                    0, Graphics.TOP | Graphics.HCENTER);
                        } else {
                            midlet.renderer.drawText(g, "You collected", 88,
                                    43 + assets.panelY,
                                    0, Graphics.TOP | Graphics.HCENTER);
                            midlet.renderer.drawText(g, "magic hearts", 88,
                                    59 + assets.panelY,
                                    0, Graphics.TOP | Graphics.HCENTER);
                        }
                        midlet.renderer.drawText(g, "for your", 88,
                                75 + assets.panelY,
                                0, Graphics.TOP | Graphics.HCENTER);
                        midlet.renderer.drawText(g, "valentine!", 88,
                                91 + assets.panelY,
                                0, Graphics.TOP | Graphics.HCENTER);
                    }
                    break;

                case '\b':
                    drawGame(g);
                    g.setClip(0, 0, 176, 220);
                    assets.drawBoard(g);
                    assets.drawDialogue(g, GameRenderer.helpLines, menuIndex);
                    return;
            }
            return;
        }

        g.setColor(40686);
        g.setClip(0, 0, 176, 220);
        g.fillRect(0, 0, 176, 220);
        for (int tx = 0; tx < 3; tx++) {
            for (int ty = 0; ty < 3; ty++) {
                g.drawImage(assets.background,
                        assets.background.getWidth() * tx,
                        assets.background.getHeight() * ty,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
        midlet.renderer.drawText(g, "Loading", 88, 110,
                0, Graphics.TOP | Graphics.HCENTER);
    }

    private void drawScene(Graphics g) {
        g.setClip(0, 0, 176, 220);
        g.setColor(40686);
        g.fillRect(0, 0, 176, 220);

        // Keep the camera centre inside the map
        int halfWidth = 88;
        if (cameraX < 88) {
            cameraX = halfWidth;
        }
        int maxCamLeft = (mapWidth * 24) - halfWidth - 1;
        if (cameraX > maxCamLeft) {
            cameraX = maxCamLeft;
        }

        int halfHeight = 110;
        if (cameraY < halfHeight) {
            cameraY = halfHeight;
        }
        int maxCamTop = (mapRows * 24) - halfHeight - 1;
        if (cameraY > maxCamTop) {
            cameraY = maxCamTop;
        }
        int camLeftX2 = cameraX - 88;
        if (camLeftX2 <= 0) {
            camLeftX2 = 0;
        }
        if (camLeftX2 >= mapWidth * 24 - 1) {
            camLeftX2 = mapWidth * 24 - 1;
        }

        int tileStartPixelX = (176 + 16) - camLeftX2 % 24;
        int tileStartCol = (camLeftX2 / 24) + 8;

        int camTopY2 = cameraY - 110;
        if (camTopY2 <= 0) {
            camTopY2 = 0;
        }
        if (camTopY2 >= mapRows * 24 - 1) {
            camTopY2 = mapRows * 24 - 1;
        }
        int tileStartPixelY = (220 + 20) - camTopY2 % 24;
        int tileStartRow = (camTopY2 / 24) + 10;

        int bgY = -cameraY;
        for (bgY %= (assets.background.getHeight() + 64); bgY < 220; bgY = bgY + assets.background.getHeight() + 64) {
            int bgX = -cameraX;
            for (bgX %= (assets.background.getWidth() + 64); bgX < 176; bgX = bgX + assets.background.getWidth() + 64) {
                g.drawImage(assets.background, bgX, bgY, Graphics.TOP | Graphics.LEFT);
            }
        }

        drawTiles(g, tileStartPixelX, tileStartPixelY, tileStartCol, tileStartRow);
        g.setClip(0, 0, 176, 220);

        int playerRenderY = camTopY2;
        int rivalRenderY = camTopY2;

        try {
            if (tiles[(player.y + 32 + 1) / 24][player.x / 24] == 12
                    || tiles[(player.y + 32 + 1) / 24][(player.x + 32) / 24] == 12) {
                playerRenderY -= 3;
            }
        } catch (Exception ignored) {
        }

        if (player.animFrame > 7) {
            player.animFrame = 0;
        }

        if (player.animFrame <= 3) {
            drawFrame(g, assets.playerFrameA, player.x - camLeftX2,
                    player.y - playerRenderY, player.animFrame, player.direction == 0, 0);
        } else {
            drawFrame(g, assets.playerFrameA, player.x - camLeftX2,
                    player.y - playerRenderY, 3 - (player.animFrame - 4), player.direction == 0, 0);
        }

        try {
            if (tiles[(rival.y + 32 + 1) / 24][rival.x / 24] == 12
                    || tiles[(rival.y + 32 + 1) / 24][(rival.x + 32) / 24] == 12) {
                rivalRenderY -= 3;
            }
        } catch (Exception ignored) {
        }

        if (rival.animFrame > 7) {
            rival.animFrame = 0;
        }

        if (rival.animFrame <= 3) {
            drawFrame(g, assets.playerFrameB, rival.x - camLeftX2,
                    rival.y - rivalRenderY, rival.animFrame, rival.direction == 0, 0);
        } else {
            drawFrame(g, assets.playerFrameB, rival.x - camLeftX2,
                    rival.y - rivalRenderY, 3 - (rival.animFrame - 4), rival.direction == 0, 0);
        }
    }

    private void drawEndScreen(Graphics g) {
        g.setClip(0, 0, 176, 220);
        g.setColor(40686);
        g.fillRect(0, 0, 176, 220);
        for (int tx = 0; tx < 3; tx++) {
            for (int ty = 0; ty < 3; ty++) {
                g.drawImage(assets.background,
                        assets.background.getWidth() * tx,
                        assets.background.getHeight() * ty,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
        assets.drawBoard(g);
        if (assets.animateScroll(1)) {
            int textOff = 12 - g.getFont().getBaselinePosition() / 2;
            int imgW2 = assets.faceImage.getWidth() / 2;
            int imgSrc = WalentyMIDlet.girlMode ? assets.faceImage.getWidth() / 2 : 0;
            int imgSrc2 = 35;
            int imgTop = 24 + assets.panelY;
            g.setClip(imgSrc2, imgTop, imgW2, assets.faceImage.getHeight() / 2);
            g.drawImage(assets.faceImage, imgSrc2,
                    imgTop - imgSrc, Graphics.TOP | Graphics.LEFT);
            g.setClip(103, imgTop, imgW2, assets.faceImage.getHeight() / 2);
            g.drawImage(assets.faceImage, 103 - imgW2,
                    imgTop - imgSrc, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, 176, 220);

            text.delete(0, text.length());
            text.append(heartsA + (gemsA << 1) + (keysA << 2));
            assets.drawText(g, text.toString(), 70, 161 + assets.panelY,
                    0, Graphics.TOP | Graphics.HCENTER);
            text.delete(0, text.length());
            text.append(heartsB + (gemsB << 1) + (keysB << 2));
            assets.drawText(g, text.toString(), 130, 161 + assets.panelY,
                    0, Graphics.TOP | Graphics.HCENTER);

            g.setClip(15, 90 + assets.panelY, 24, 24);
            g.drawImage(assets.bonusImage, 15, 90 + assets.panelY,
                    Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, 176, 220);
            text.delete(0, text.length());
            text.append(heartsA);
            assets.drawText(g, text.toString(), 70, 90 + textOff + assets.panelY,
                    0, Graphics.TOP | Graphics.HCENTER);
            text.delete(0, text.length());
            text.append(heartsB);
            assets.drawText(g, text.toString(), 130, 90 + textOff + assets.panelY,
                    0, Graphics.TOP | Graphics.HCENTER);

            if (player.hearts == 0 && rival.hearts == 0) {
                g.setClip(15, 114 + assets.panelY, 24, 24);
                g.drawImage(assets.bonusImage, 15, 90 + assets.panelY,
                        Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, 176, 220);
                text.delete(0, text.length());
                text.append(gemsA);
                assets.drawText(g, text.toString(), 70, 114 + textOff + assets.panelY,
                        0, Graphics.TOP | Graphics.HCENTER);
                text.delete(0, text.length());
                text.append(gemsB);
                assets.drawText(g, text.toString(), 130, 114 + textOff + assets.panelY,
                        0, Graphics.TOP | Graphics.HCENTER);

                if (player.gems == 0 && rival.gems == 0) {
                    g.setClip(15, 138 + assets.panelY, 24, 24);
                    g.drawImage(assets.bonusImage, 15, 90 + assets.panelY,
                            Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, 176, 220);
                    text.delete(0, text.length());
                    text.append(keysA);
                    assets.drawText(g, text.toString(), 70, 138 + textOff + assets.panelY,
                            0, Graphics.TOP | Graphics.HCENTER);
                    text.delete(0, text.length());
                    text.append(keysB);
                    assets.drawText(g, text.toString(), 130, 138 + textOff + assets.panelY,
                            0, Graphics.TOP | Graphics.HCENTER);

                    if (player.keys == 0 && rival.keys == 0) {
                        assets.drawText(g, "Continue", 1, 202,
                                0, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
    }

    private void drawFrame(Graphics g, Image src, int destX, int destY, int col, boolean flip, int rowOffset) {
        int tileW = 32;
        int tileH = 32;
        g.setClip(destX, destY, tileW, tileH);
        if (flip) {
            int flipCol = src.getWidth() / tileW - 1 - col;
            int flipX = flipCol * tileW;
            if (tileW > src.getHeight()) {
                g.drawRegion(src, flipX, rowOffset, src.getWidth(), src.getHeight(),
                        2, destX, destY, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawRegion(src, flipX, rowOffset, tileW, tileH,
                        2, destX, destY, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            int normX = col * tileW;
            if (tileW > src.getHeight()) {
                g.drawRegion(src, normX, rowOffset, src.getWidth(), src.getHeight(),
                        0, destX, destY, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawRegion(src, normX, rowOffset, tileW, tileH,
                        0, destX, destY, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(0, 0, 176, 220);
    }

    private void drawActor(Sprite actor, Graphics g, int camX, int camTop) {
        int col;
        int row;

        if (actor.stunTimer != 0) {
            col = 0;
            if (actor != player) {
                col = 1;
            }
            drawFrame(g, assets.playerFrameB,
                    actor.x - camX + (actor.stunTimer % 4 - 2),
                    actor.y - camTop, col, false, 64);
            return;
        }
        if (actor.deathY != 0) {
            if (actor.deathY == 1) {
                actor.deathY = actor.y - camTop - 6;
            }
            col = 0;
            if (actor != player) {
                col = 1;
            }
            drawFrame(g, assets.playerFrameB, actor.x - camX,
                    actor.deathY, col, false, 64);
            return;
        }
        if (actor.jumpStep == 0) {
            if (actor.animFrame > 7) {
                actor.animFrame = 0;
            }
            row = 0;
            if (actor != player) {
                row = 64;
            }
            // Shift the sprite when standing on bouncy or sinking tiles
            try {
                if (variant == 0) {
                    if (tiles[(actor.y + 32 + 1) / 24][actor.x / 24] == 12
                            || tiles[(actor.y + 32 + 1) / 24][(actor.x + 32) / 24] == 12) {
                        camTop -= 3;
                    }
                } else if (tiles[(actor.y + 32 + 1) / 24][actor.x / 24] == 17
                        || tiles[(actor.y + 32 + 1) / 24][(actor.x + 32) / 24] == 17) {
                    camTop -= 3;
                }
                if (tiles[(actor.y + 32 - 1) / 24][actor.x / 24] == 45
                        || tiles[(actor.y + 32 - 1) / 24][(actor.x + 16) / 24] == 45
                        || tiles[(actor.y + 32 - 1) / 24][(actor.x + 32) / 24] == 45) {
                    camTop += 3;
                }
                if (tiles[(actor.y + 32 - 1) / 24][actor.x / 24] == 46
                        || tiles[(actor.y + 32 - 1) / 24][(actor.x + 16) / 24] == 46
                        || tiles[(actor.y + 32 - 1) / 24][(actor.x + 32) / 24] == 46) {
                    camTop += 3;
                }
            } catch (Exception ignored) {
            }
            if (actor.animFrame <= 3) {
                drawFrame(g, assets.playerFrameA, actor.x - camX,
                        actor.y - camTop, actor.animFrame, actor.direction == 0, row);
            } else {
                drawFrame(g, assets.playerFrameA, actor.x - camX,
                        actor.y - camTop, 3 - (actor.animFrame - 4), actor.direction == 0, row);
            }
        } else if (actor.power == 1) {
            if (actor.animFrame > 7) {
                actor.animFrame = 0;
            }
            row = 32;
            if (actor != player) {
                row = 96;
            }
            if (actor.animFrame <= 3) {
                drawFrame(g, assets.playerFrameA, actor.x - camX,
                        actor.y - camTop, actor.animFrame, actor.direction == 0, row);
            } else {
                drawFrame(g, assets.playerFrameA, actor.x - camX,
                        actor.y - camTop, 3 - (actor.animFrame - 4), actor.direction == 0, row);
            }
        } else {
            row = 0;
            if (actor != player) {
                row = 32;
            }
            if (actor.jumpStep <= 6) {
                drawFrame(g, assets.playerFrameB, actor.x - camX,
                        actor.y - camTop, 0, actor.direction == 0, row);
            } else {
                drawFrame(g, assets.playerFrameB, actor.x - camX,
                        actor.y - camTop, 1, actor.direction == 0, row);
            }
        }

        if (actor.power == 2) {
            drawFrame(g, assets.shotImage, actor.x - camX, actor.y - camTop,
                    0, actor.direction == 0, 0);
        }
        if (actor.power == 7) {
            g.setClip(actor.x - camX + 4, actor.y - camTop + 4, 24, 24);
            g.drawImage(assets.bonusImage, actor.x - camX + 4 - actor.powerTimer % 3 * 24,
                    actor.y - camTop + 4 - 72,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawTiles(Graphics g, int startScreenX, int startScreenY, int firstMapCol, int firstMapRow) {
        int screenY = startScreenY;
        int mapRow = firstMapRow;
        for (int r = 10; r >= 0; r--) {
            int screenX = startScreenX;
            int mapCol = firstMapCol;
            for (int c = 8; c >= 0; c--) {
                g.setClip(screenX, screenY, 24, 24);
                int tile = 0;
                if (mapCol < mapWidth && mapRow < mapRows) {
                    tile = tiles[mapRow][mapCol];
                }
                if (tile != 0) {
                    g.setClip(screenX, screenY, 24, 24);
                    if (tile < 49 || tile > 51) {
                        int tileIdx = tile - 1;
                        int tileRow = tileIdx / 8;
                        int tileIndex = tileIdx - (tileRow << 3);
                        int offsetX = tileIndex * 24;
                        int offsetY = tileRow * 24;
                        g.drawImage(assets.tileset,
                                screenX - offsetX, screenY - offsetY,
                                Graphics.TOP | Graphics.LEFT);
                    } else {
                        coinFrame++;
                        if (coinFrame == 3) {
                            coinFrame = 0;
                        }
                        g.drawImage(assets.bonusImage,
                                screenX - coinFrame * 24,
                                screenY - (tile - 49) * 24,
                                Graphics.TOP | Graphics.LEFT);
                    }
                }
                screenX -= 24;
                mapCol--;
            }
            screenY -= 24;
            mapRow--;
        }
    }

    private void drawTile(Graphics g, Image src, int destX, int destY, int tileId) {
        int idx = tileId - 1;
        int row = idx / 8;
        int offsetX = (idx - (row << 3)) * 24;
        int offsetY = row * 24;
        g.setClip(destX, destY, 24, 24);
        g.drawImage(src, destX - offsetX, destY - offsetY,
                Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 176, 220);
    }

    private void drawGame(Graphics g) {
        g.setClip(0, 0, 176, 220);
        g.setColor(40686);
        g.fillRect(0, 0, 176, 220);
        // Keep the camera centre inside the map
        int halfWidth = 88;
        if (cameraX < 88) {
            cameraX = halfWidth;
        }
        int maxCamLeft = (mapWidth * 24) - halfWidth - 1;
        if (cameraX > maxCamLeft) {
            cameraX = maxCamLeft;
        }
        int halfHeight = 110;
        if (cameraY < halfHeight) {
            cameraY = halfHeight;
        }
        int maxCamTop = (mapRows * 24) - halfHeight - 1;
        if (cameraY > maxCamTop) {
            cameraY = maxCamTop;
        }
        int camLeftX2 = cameraX - 88;
        if (camLeftX2 <= 0) {
            camLeftX2 = 0;
        }
        if (camLeftX2 >= mapWidth * 24 - 1) {
            camLeftX2 = mapWidth * 24 - 1;
        }
        int tileStartPixelX = (176 + 16) - camLeftX2 % 24;
        int tileStartCol = (camLeftX2 / 24) + 8;
        int camTop = cameraY - 110;
        if (camTop <= 0) {
            camTop = 0;
        }
        if (camTop >= mapRows * 24 - 1) {
            camTop = mapRows * 24 - 1;
        }
        int tileStartPixelY = (220 + 20) - camTop % 24;
        int tileStartRow = (camTop / 24) + 10;
        int bgY = -cameraY;
        for (bgY %= (assets.background.getHeight() + 64); bgY < 220; bgY = bgY + assets.background.getHeight() + 64) {
            int bgX = -cameraX;
            for (bgX %= (assets.background.getWidth() + 64); bgX < 176; bgX = bgX + assets.background.getWidth() + 64) {
                g.drawImage(assets.background, bgX, bgY, Graphics.TOP | Graphics.LEFT);
            }
        }
        drawTiles(g, tileStartPixelX, tileStartPixelY, tileStartCol, tileStartRow);
        g.setClip(0, 0, 176, 220);
        drawActor(player, g, camLeftX2, camTop);
        drawActor(rival, g, camLeftX2, camTop);
        if (player.arrow.x > 0) {
            drawFrame(g, assets.arrowImage, player.arrow.x - camLeftX2,
                    player.arrow.y - camTop, 0, player.arrow.direction == 0, 0);
        }
        if (rival.arrow.x > 0) {
            drawFrame(g, assets.arrowImage, rival.arrow.x - camLeftX2,
                    rival.arrow.y - camTop, 0, rival.arrow.direction == 0, 0);
        }
        for (int i = enemies.length - 1; i >= 0; i--) {
            Box enemy = enemies[i];
            int enemyImgRow = 0;
            switch (enemy.kind) {
                case 52:
                    enemyImgRow = 0;
                    break;
                case 53:
                    enemyImgRow = 0;
                    break;
                case 54:
                    enemyImgRow = 32;
                    break;
            }
            if (enemy.hitCount > 7) {
                enemy.hitCount = 0;
            }
            if (enemy.hitCount <= 3) {
                drawFrame(g, assets.enemyImage, (enemy.x - camLeftX2) - 2 - (enemy.stunTimer % 4),
                        enemy.y - camTop, enemy.hitCount, enemy.direction == 0, enemyImgRow);
            } else {
                drawFrame(g, assets.enemyImage, (enemy.x - camLeftX2) - 2 - (enemy.stunTimer % 4),
                        enemy.y - camTop, 3 - (enemy.hitCount - 4), enemy.direction == 0, enemyImgRow);
            }
            if (enemies[i].shot != null) {
                drawFrame(g, assets.gunImage, enemies[i].shot.x - camLeftX2,
                        enemies[i].shot.y - camTop, 0, enemies[i].shot.direction == 0, 0);
            }
        }
        if (bonusItem.x > 0) {
            switch (bonusItem.hitCount) {
                case 0:
                    break;
                case 1:
                    drawTile(g, assets.gadgetsImage, bonusItem.x - camLeftX2,
                            bonusItem.y - camTop, 1);
                    break;
                case 2:
                    drawTile(g, assets.gadgetsImage, bonusItem.x - camLeftX2,
                            bonusItem.y - camTop, 2);
                    break;
                case 3:
                    drawTile(g, assets.gadgetsImage, bonusItem.x - camLeftX2,
                            bonusItem.y - camTop, 6);
                    break;
                case 4:
                    drawTile(g, assets.gadgetsImage, bonusItem.x - camLeftX2,
                            bonusItem.y - camTop, 3);
                    break;
                case 5:
                    drawTile(g, assets.gadgetsImage, bonusItem.x - camLeftX2,
                            bonusItem.y - camTop, 4 + bonusItem.layer % 2);
                    break;
                case -3:
                    g.setClip(bonusItem.x - camLeftX2, bonusItem.y - camTop, 24, 24);
                    g.drawImage(assets.bonusImage,
                            bonusItem.x - camLeftX2 - timeLeft % 3 * 24,
                            bonusItem.y - camTop - 48,
                            Graphics.TOP | Graphics.LEFT);
                    break;
                case -2:
                    g.setClip(bonusItem.x - camLeftX2, bonusItem.y - camTop, 24, 24);
                    g.drawImage(assets.bonusImage,
                            bonusItem.x - camLeftX2 - timeLeft % 3 * 24,
                            bonusItem.y - camTop - 24,
                            Graphics.TOP | Graphics.LEFT);
                    break;
                case -1:
                    g.setClip(bonusItem.x - camLeftX2, bonusItem.y - camTop, 24, 24);
                    g.drawImage(assets.bonusImage,
                            bonusItem.x - camLeftX2 - timeLeft % 3 * 24,
                            bonusItem.y - camTop,
                            Graphics.TOP | Graphics.LEFT);
                    break;
            }
            g.setClip(bonusItem.x - camLeftX2, bonusItem.y - camTop, 24, 24);
            g.drawImage(assets.bonusImage, bonusItem.x - camLeftX2 - bonusItem.layer % 3 * 24,
                    bonusItem.y - camTop - 72,
                    Graphics.TOP | Graphics.LEFT);
            if (bonusItem.layer > 2) {
                bonusItem.layer = 0;
            } else {
                bonusItem.layer++;
            }
        }
        // Remaining time as minutes, separator, tens and units of seconds
        int digitWidth = assets.hudFont.getWidth();
        int digitHeight = assets.hudFont.getHeight() / 11;
        int digitX = 176 - (digitWidth << 2) - 24;
        int d1 = timeLeft / 60;
        int d2 = 10;
        int d3 = (timeLeft % 60) / 10;
        d3 -= d3 / 10 * 10;
        int d4 = timeLeft % 60;
        d4 -= d4 / 10 * 10;
        int digitY = 219 - digitHeight;

        g.setClip(digitX, digitY, digitWidth, digitHeight);
        g.drawImage(assets.hudFont, digitX, digitY - d1 * digitHeight,
                Graphics.TOP | Graphics.LEFT);
        digitX += digitWidth;
        g.setClip(digitX, digitY, digitWidth, digitHeight);
        g.drawImage(assets.hudFont, digitX, digitY - d2 * digitHeight,
                Graphics.TOP | Graphics.LEFT);
        digitX += digitWidth;
        g.setClip(digitX, digitY, digitWidth, digitHeight);
        g.drawImage(assets.hudFont, digitX, digitY - d3 * digitHeight,
                Graphics.TOP | Graphics.LEFT);
        digitX += digitWidth;
        g.setClip(digitX, digitY, digitWidth, digitHeight);
        g.drawImage(assets.hudFont, digitX, digitY - d4 * digitHeight,
                Graphics.TOP | Graphics.LEFT);
        digitX += digitWidth;
        drawTile(g, assets.gadgetsImage, digitX, 196, 6);
    }


    private synchronized void update() {
        switch (state) {

            case '\u0000':
                updateGame();
                if (System.currentTimeMillis() - lastTickTime > 1000L) {
                    lastTickTime = System.currentTimeMillis();
                    if (timeLeft >= 0) {
                        if (stage != 1) {
                            timeLeft--;
                        }
                        if (timeLeft <= 0) {
                            timeLeft = 0;
                            assets.setBoardSize(5, 2);
                            setState('\u0004');
                            if (midlet.getSoundOn()) {
                                midlet.sound.playMusic(midlet.sound.levelClearMusic);
                            }
                        }
                    }
                }
                break;

            case '\u0003':
                if (System.currentTimeMillis() - lastTickTime > 1000L) {
                    lastTickTime = System.currentTimeMillis();
                }
                return;

            case '\u0004':
                if (keyState != 0) {
                    setState('\u0005');
                }
                return;

            case '\u0005':
                if (stage != 1) {
                    tallyHearts();
                    if (keyState != 0) {
                        bankCollected();
                        return;
                    }
                }
                return;

            case '\u0006':
                if (assets.animateScroll(-1)) {
                    score += heartsA + (gemsA << 1) + (keysA << 2);
                    loadLevel();
                    if (state != '\u0002') {
                        if (level < 16) {
                            setState('\u0000');
                        } else {
                            setState('\u0007');
                            assets.setBoardSize(6, 5);
                            assets.scrollY = -144;
                            if (midlet.getSoundOn()) {
                                midlet.sound.playMusic(midlet.sound.levelEndMusic);
                            }
                        }
                    }
                }
                break;

            case '\u0007':
                updateEnding();
                break;

            case '\b':
                break;

            case '\u0001':
                if (stage == 4) {
                    assets.scrollY = -1000;
                    loadLevel();
                    if (state != '\u0002') {
                        setState('\u0000');
                    }
                    return;
                }
                if (keyState != 0 && stage == 2) {
                    stage = 3;
                }
                break;

            case '\u0002':
                exitCode = '\u0002';
                if (keyState != 0) {
                    try {
                        RecordStore.deleteRecordStore("Save");
                    } catch (Exception ignored) {
                    }
                    stop();
                }
                break;

            default:
                return;
        }
    }

    private void respawn(Sprite target) {
        target.x = startX;
        target.y = startY;
        target.stunTimer = 60;
        target.jumpStep = 13;
        target.springJump = false;
        target.deathY = 0;
        target.power = 7;
        target.powerTimer = 140;
        if (target == player) {
            midlet.vibrate();
            if (midlet.getSoundOn()) {
                midlet.sound.playMusic(midlet.sound.deathMusic);
            }
        }
    }

    private void moveActor(Sprite target) {
        if (target.x < 0) {
            target.x = 0;
        }
        if (target.x + 32 >= mapWidth * 24) {
            target.x = mapWidth * 24 - 32 - 1;
        }
        if ((target.y + target.height - (24 >> 3)) / 24 > mapRows - 1) {
            beginDeath(target);
            return;
        }
        int row;
        if (target.jumpStep > 0) {
            target.jumpStep++;
            if (target.jumpStep > 13) {
                target.jumpStep = 13;
                target.y += 6;
            } else {
                if (!target.springJump) {
                    target.y -= 2 * ((750 - 75 * target.jumpStep) / 100);
                } else {
                    target.y -= 2 * ((1200 - 75 * target.jumpStep) / 100);
                }
            }
            if (target.y <= 0) {
                target.y = 1;
            }
            row = (target.y + target.height - 1) / 24;
            if (row > mapRows - 1) {
                beginDeath(target);
                return;
            }
            if (row >= 0) {
                if (target.jumpStep >= 6) {
                    if (tiles[row][(target.x + 1) / 24] != 0
                            && tiles[row][(target.x + 1) / 24] <= solidMax) {
                        target.y = row * 24 - 32;
                        target.jumpStep = 0;
                        if (target == rival) {
                            rivalHitWall = true;
                        } else {
                            keyState &= 0xFFFFFFFE;
                        }
                    }
                    if (tiles[row][(target.x + target.width - 1) / 24] <= solidMax
                            && tiles[row][(target.x + target.width - 1) / 24] != 0) {
                        target.y = row * 24 - 32;
                        target.jumpStep = 0;
                        if (target == rival) {
                            rivalHitWall = true;
                        } else {
                            keyState &= 0xFFFFFFFE;
                        }
                    }
                }
            }
        }
        // Start falling when there is no solid ground under either foot
        row = (target.y + target.height) / 24;
        if (row >= 0 && target.jumpStep == 0
                && (tiles[row][(target.x + 1) / 24] == 0
                        && tiles[row][(target.x + target.width - 1) / 24] == 0
                        || tiles[row][(target.x + 1) / 24] > solidMax
                        && tiles[row][(target.x + target.width - 1) / 24] > solidMax)) {
            target.jumpStep = 8;
            target.springJump = false;
        }
    }

    private void checkEnemyHit(Sprite target) {
        int i;
        if (target.power == 7) {
            return;
        }
        if (target.deathY != 0) {
            return;
        }
        i = enemies.length - 1;
        while (i >= 0) {
            if (!target.collidesWith(enemies[i]) || enemies[i].stunTimer > 0) {
                if (enemies[i].shot != null) {
                    if (target.collidesWith(enemies[i].shot)) {
                        target.stunTimer = 60;
                        if (target == player) {
                            midlet.vibrate();
                        }
                        target.power = 7;
                        target.powerTimer = 140;
                        return;
                    }
                }
                i--;
            } else {
                target.stunTimer = 60;
                if (target == player) {
                    midlet.vibrate();
                }
                target.power = 7;
                target.powerTimer = 140;
                return;
            }
        }
    }

    private void collectPickups(Sprite target) {
        if (target.deathY != 0) {
            return;
        }
        int col = (target.x + 16) / 24;
        int row = (target.y + 16) / 24;
        switch (tiles[row][col]) {
            case 49:
                target.hearts++;
                break;
            case 50:
                target.gems++;
                break;
            case 51:
                target.keys++;
                break;
            default:
                return;
        }
        tiles[row][col] = 0;
        remainingPickups--;
    }

    private void spawnShot(Sprite target) {
        if (target.power == 2) {
            if (target.arrow.x > 0) {
                return;
            }
            if (target.deathY != 0) {
                return;
            }
            if (target.direction == 0) {
                target.arrow.x = target.x - 24;
                target.arrow.y = target.y + 16 + 3;
                target.arrow.direction = 0;
            } else {
                target.arrow.x = target.x + 32;
                target.arrow.y = target.y + 16 + 3;
                target.arrow.direction = 1;
            }
        }
    }

    private void startJump(Sprite target) {
        int col;
        int row;
        if (target.power == 1) {
            target.jumpStep = 1;
            target.springJump = false;
            return;
        }
        target.jumpStep = 1;
        col = target.x / 24;
        row = (target.y + 32 - 1) / 24;
        // Jumping from a spring tile gives a higher jump and presses the spring down
        target.springJump = tiles[row][col] == 45;
        if (target.springJump) {
            if (tileResetTimer != 0) {
                tiles[markedRow][markedCol] = 45;
            }
            tileResetTimer = 40;
            markedCol = col;
            markedRow = row;
            tiles[markedRow][markedCol] = 46;
            moveActor(target);
            return;
        }
        col = (target.x + 32) / 24;
        target.springJump = tiles[row][col] == 45;
        if (target.springJump) {
            if (tileResetTimer != 0) {
                tiles[markedRow][markedCol] = 45;
            }
            tileResetTimer = 40;
            markedCol = col;
            markedRow = row;
            tiles[markedRow][markedCol] = 46;
            moveActor(target);
            return;
        }
        col = (target.x + 16) / 24;
        target.springJump = tiles[row][col] == 45;
        if (target.springJump) {
            if (tileResetTimer != 0) {
                tiles[markedRow][markedCol] = 45;
            }
            tileResetTimer = 40;
            markedCol = col;
            markedRow = row;
            tiles[markedRow][markedCol] = 46;
            moveActor(target);
            return;
        }
        moveActor(target);
    }

    private void beginDeath(Sprite target) {
        if (target.deathY == 0) {
            target.deathY = 1;
        }
    }

    private void updateGame() {
        int s;

        if (!loaded || GameRenderer.arrowImage == null) {
            return;
        }

        if (remainingPickups == 0) {
            assets.setBoardSize(5, 2);
            setState('\u0004');
            return;
        }
        
        if (stage == 1 && keyState != 0) {
            stage = 0;
        }
        if (stage == 1) {
            return;
        }
        if (player.stunTimer == 0) {
            if ((keyState & 1) != 0 && (player.jumpStep == 0 || player.power == 1)) {
                startJump(player);
            }
            if ((keyState & 4) != 0) {
                player.x -= 4;
                player.direction = 0;
                player.animFrame++;
            }
            if ((keyState & 8) != 0) {
                player.x += 4;
                player.direction = 1;
                player.animFrame++;
            }
            if ((keyState & 16) != 0) {
                spawnShot(player);
            }
        }
        if (player.deathY != 0 && player.deathY < 220) {
            player.deathY += player.deathY / 9 + 1;
            if (player.deathY >= 220) {
                respawn(player);
            }
        }
        if (rival.deathY != 0 && rival.deathY < 220) {
            rival.deathY += rival.deathY / 9 + 1;
            if (rival.deathY >= 220) {
                respawn(rival);
            }
        }
        if (player.stunTimer > 0) {
            player.stunTimer--;
        }
        if (rival.stunTimer > 0) {
            rival.stunTimer--;
        }
        int prevRivalX = rival.x;
        int prevRivalY = rival.y;
        try {
            updateRival();
        } catch (Exception ignored) {
        }
        if (tileResetTimer > 0) {
            tileResetTimer--;
            if (tileResetTimer == 0 && markedRow >= 0 && markedRow < mapRows
                    && markedCol >= 0 && markedCol < mapWidth) {
                tiles[markedRow][markedCol] = 45;
            }
        }
        if (player.powerTimer > 0) {
            player.powerTimer--;
            if (player.powerTimer == 0) {
                player.power = 0;
            }
            if (player.power == 1) {
                player.animFrame++;
            }
        }
        if (rival.powerTimer > 0) {
            rival.powerTimer--;
            if (rival.powerTimer == 0) {
                rival.power = 0;
            }
            if (rival.power == 1) {
                rival.animFrame++;
            }
        }
        moveActor(player);
        collectPickups(player);
        moveActor(rival);
        collectPickups(rival);
        if (targetCameraX != cameraX) {
            cameraX += (targetCameraX - cameraX) * 100 / 300;
        }
        if (targetCameraY != cameraY) {
            cameraY += (targetCameraY - cameraY) * 100 / 300;
        }
        if (player.direction == 0) {
            targetCameraX = player.x - 58 + 32;
        } else {
            targetCameraX = player.x + 58;
        }
        if (player.y != targetCameraY) {
            targetCameraY = player.y;
        }
        for (int i = enemies.length - 1; i >= 0; i--) {
            Box enemy = enemies[i];
            if (enemy.shot != null && enemy.shot.x != -1000) {
                if (enemy.shot.direction == 0) {
                    enemy.shot.x -= 6;
                    if (enemy.shot.x <= enemy.shot.minX) {
                        enemy.shot.x = -1000;
                    }
                } else {
                    enemy.shot.x += 6;
                    if (enemy.shot.x >= enemy.shot.maxX) {
                        enemy.shot.x = -1000;
                    }
                }
            }
            if (enemy.stunTimer > 0) {
                enemy.stunTimer--;
            } else {
                if (enemy.layer > 0 && enemy.shot != null && enemy.shot.x == -1000) {
                    enemy.layer--;
                    if (enemy.layer == 0) {
                        enemy.layer = 20 * (randomInt(5) + 2);
                        enemy.shot.y = enemy.y + enemy.height / 2 - 5 + 2;
                        enemy.shot.x = enemy.x;
                        enemy.shot.direction = enemy.direction;
                    }
                }
                enemy.hitCount++;
                if (enemy.direction == 0) {
                    enemy.x -= 2;
                    if (enemy.x <= enemy.minX) {
                        enemy.x = enemy.minX;
                        enemy.direction = 1;
                    }
                } else {
                    enemy.x += 2;
                    if (enemy.x >= enemy.maxX) {
                        enemy.x = enemy.maxX;
                        enemy.direction = 0;
                    }
                }
                if (enemy.intersects(player.arrow)) {
                    enemy.stunTimer = 80;
                } else if (enemy.intersects(rival.arrow)) {
                    enemy.stunTimer = 80;
                }
            }
        }
        if (player.arrow.x > 0) {
            s = 0;
            if (player.arrow.direction == 0) {
                player.arrow.x -= 6;
                if (player.arrow.x <= 0) {
                    player.arrow.x = -1000;
                    s = 1;
                }
            } else {
                player.arrow.x += 6;
                if (player.arrow.x >= mapWidth * 24 - 1) {
                    player.arrow.x = -1000;
                    s = 1;
                }
            }
            if (s == 0) {
                int tile = tiles[player.arrow.y / 24][player.arrow.x / 24];
                if (tile > 0 && tile <= solidMax) {
                    player.arrow.x = -1000;
                }
            }
        }
        if (rival.arrow.x > 0) {
            s = 0;
            if (rival.arrow.direction == 0) {
                rival.arrow.x -= 6;
                if (rival.arrow.x <= 0) {
                    rival.arrow.x = -1000;
                    s = 1;
                }
            } else {
                rival.arrow.x += 6;
                if (rival.arrow.x >= mapWidth * 24 - 1) {
                    rival.arrow.x = -1000;
                    s = 1;
                }
            }
            if (s == 0) {
                int tile = tiles[rival.arrow.y / 24][rival.arrow.x / 24];
                if (tile > 0 && tile <= solidMax) {
                    rival.arrow.x = -1000;
                }
            }
        }
        applyBonus(player);
        checkEnemyHit(player);
        applyBonus(rival);
        if (midlet.difficulty == 0) {
            checkEnemyHit(rival);
        }
        if (spawnTimer <= 0) {
            spawnTimer = (randomInt(10) + 5) * 20;
            ShortTriple spawn = platforms[randomInt(platformCount)];
            bonusItem.x = (spawn.first + randomInt(spawn.second - spawn.first)) * 24;
            bonusItem.y = (spawn.third - 1) * 24;
            switch (randomInt(9)) {
                case 0:
                    bonusItem.hitCount = -3;
                    break;
                case 1:
                    bonusItem.hitCount = -2;
                    break;
                case 2:
                    bonusItem.hitCount = -1;
                    break;
                case 3:
                    bonusItem.hitCount = 1;
                    break;
                case 4:
                    bonusItem.hitCount = 2;
                    break;
                case 5:
                    bonusItem.hitCount = 3;
                    break;
                default:
                    bonusItem.hitCount = 0;
                    break;
            }
        } else {
            spawnTimer--;
        }
        if (prevRivalX == rival.x && prevRivalY == rival.y) {
            stuckCounter++;
        } else {
            stuckCounter = 0;
        }
        return;
    }

    public void run() {
        Thread thisThread = Thread.currentThread();
        while (thisThread == thread) {
            long frameStart = System.currentTimeMillis();
            update();
            repaint();
            long elapsed = System.currentTimeMillis() - frameStart;
            if (elapsed < 50L) {
                try {
                    synchronized (this) {
                        wait(50L - elapsed);
                    }
                } catch (Exception ignored) {
                }
            } else {
                Thread.yield();
            }
        }
        midlet.onGameEnded();
    }

    private int mapKey(int keyCode) {
        if (keyCode == 49) {
            return 5;
        }
        if (keyCode == 51) {
            return 9;
        }
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (Exception ex) {
            return 0;
        }
        switch (action) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 4;
            case 5:
                return 8;
            case 6:
                return 2;
            case 8:
                return 16;
            default:
                return 0;
        }
    }

    public void keyPressed(int keyCode) {
        keyState |= mapKey(keyCode);
        if (keyCode == -6) {
            keyState = 32;
        }
        if (keyCode == -7) {
            keyState = 64;
        }

        if (state == '\u0003') {
            if (keyState == 64) {
                setState('\u0000');
            }
            if (keyState == 32 || keyCode == 53 || (keyState & 16) != 0) {
                if (menuIndex == 0) {
                    setState('\u0000');
                }
                if (menuIndex == 1) {
                    menuIndex = 0;
                    assets.setBoardSize(6, 6);
                    setState('\b');
                    assets.scrollY = assets.panelY;
                }
                if (menuIndex == 2) {
                    exit();
                    return;
                }
            }
            if ((keyState & 1) != 0) {
                menuIndex--;
            }
            if ((keyState & 2) != 0) {
                menuIndex++;
            }
            if (menuIndex < 0) {
                menuIndex = 2;
            }
            if (menuIndex > 2) {
                menuIndex = 0;
            }
            return;
        }

        if (state == '\b') {
            if ((keyState & 1) != 0 || (keyState & 4) != 0) {
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex = GameRenderer.helpLines.length - 1;
                    if (GameRenderer.helpLines[menuIndex] == null) {
                        menuIndex--;
                    }
                }
            }
            if ((keyState & 2) != 0 || (keyState & 8) != 0) {
                menuIndex++;
                if (menuIndex > GameRenderer.helpLines.length - 1) {
                    menuIndex = 0;
                }
                if (GameRenderer.helpLines[menuIndex] == null) {
                    menuIndex = 0;
                }
            }
            if (keyState == 32 || keyCode == 53 || (keyState & 16) != 0 || keyState == 64) {
                assets.setBoardSize(3, 4);
                menuIndex = 1;
                setState('\u0003');
            }
        }

        if (state == '\u0000' && (keyState == 32 || keyState == 64)) {
            if (stage != 1) {
                assets.setBoardSize(3, 4);
                setState('\u0003');
                return;
            }
            keyState = 1;
        }
    }

    public void keyReleased(int keyCode) {
        keyState &= ~mapKey(keyCode);
        if (keyCode == -6 || keyCode == -7) {
            keyState = 0;
        }
    }

    public void showNotify() {
        setFullScreenMode(true);
        resume();
    }

    public void hideNotify() {
        pause();
    }

    public int randomInt(int max) {
        return Math.abs(random.nextInt() % max);
    }

    private void setState(char newState) {
        state = newState;
        keyState = 0;
    }

    private void exit() {
        exitCode = '\u0000';
        stop();
    }

    public int getHeight() {
        return 220;
    }

    public int getWidth() {
        return 176;
    }

    public void loadLevel() {
        try {
            tiles = null;
            platforms = null;
            spawnOrder = null;
            if (enemies != null) {
                for (int i = 0; i < enemies.length; i++) {
                    enemies[i] = null;
                }
                enemies = null;
            }
            variant = level % 4;
            if (variant != 0 && variant != 1) {
                variant = 1;
            } else {
                variant = 0;
            }
            if (level < 16) {
                assets.loadTileset(variant);
            } else {
                assets.loadPlayerImages();
            }
            if (variant == 0) {
                solidMax = 12;
            } else {
                solidMax = 17;
            }

            text.delete(0, text.length());
            text.append("/");
            text.append(level);
            InputStream is = text.getClass().getResourceAsStream(text.toString());

            mapWidth = is.read();
            mapRows = is.read();
            tiles = new byte[mapRows][mapWidth];
            for (int i = 0; i < mapRows; i++) {
                is.read(tiles[i]);
            }
            int baseTime = is.read() & 255 | (is.read() & 255) << 8;
            timeLeft = baseTime - (midlet.difficulty - 1) * baseTime / 5;
            edges = null;
            int edgeCount = is.read() & 255 | (is.read() & 255) << 8;
            edges = new PathEdge(is);
            edgeCount--;

            PathEdge edgeTail = edges;
            for (int i = 0; i < edgeCount; i++) {
                edgeTail.next = new PathEdge(is);
                edgeTail = edgeTail.next;
            }
            is.close();
        } catch (Exception exc) {
            assets.setBoardSize(5, 2);
            setState('\u0002');
            return;
        }

        for (int i = mapRows - 1; i >= 0; i--) {
            for (int j = mapWidth - 1; j >= 0; j--) {
                if (tiles[i][j] == 255) {
                    tiles[i][j] = 0;
                } else {
                    tiles[i][j]++;
                }
            }
        }
        buildPlatforms();
        spawnOrder = null;
        spawnOrder = new short[platformCount];
        shuffleSpawns();
        cameraX = 88;
        cameraY = 110;
        player.jumpStep = 0;
        int enemyCount = 0;
        remainingPickups = 0;
        heartsNeeded = 0;
        heartsA = 0;
        heartsB = 0;
        gemsA = 0;
        gemsB = 0;
        keysA = 0;
        keysB = 0;

        for (int i = mapRows - 1; i >= 0; i--) {
            for (int j = mapWidth - 1; j >= 0; j--) {
                switch (tiles[i][j]) {
                    case 49:
                        heartsNeeded++;
                        remainingPickups++;
                        break;
                    case 50:
                        heartsNeeded += 2;
                        remainingPickups++;
                        break;
                    case 51:
                        heartsNeeded += 4;
                        remainingPickups++;
                        break;
                    case 52:
                    case 53:
                    case 54:
                        enemyCount++;
                        break;
                    case 55:
                        player.x = j;
                        player.y = i;
                        tiles[i][j] = 0;
                        break;
                }
            }
        }

        enemies = new Box[enemyCount];
        int enemyIdx = 0;
        for (int i = mapRows - 1; i >= 0; i--) {
            for (int j = mapWidth - 1; j >= 0; j--) {
                if (tiles[i][j] == 52 || tiles[i][j] == 53 || tiles[i][j] == 54) {
                    enemies[enemyIdx] = new Box(j * 24, i * 24, 32, 32);
                    enemies[enemyIdx].kind = tiles[i][j];
                    if (enemies[enemyIdx].kind == 53) {
                        enemies[enemyIdx].shot = new Box(-1000, 0, 24, 11);
                    } else {
                        enemies[enemyIdx].shot = null;
                    }
                    tiles[i][j] = 0;
                    enemyIdx++;
                }
            }
        }

        // Work out how far each enemy (and its shot) may travel along its platform
        int ej;
        for (ej = enemyIdx - 1; ej >= 0; ej--) {
            enemies[ej].minX = enemies[ej].x / 24;
            enemies[ej].maxX = enemies[ej].minX;

            for (; enemies[ej].minX != 0; enemies[ej].minX--) {
                boolean s = tiles[(enemies[ej].y / 24) + 1][enemies[ej].minX - 1] <= solidMax;
                s &= tiles[(enemies[ej].y / 24) + 1][enemies[ej].minX - 1] > 0;
                s &= tiles[enemies[ej].y / 24][enemies[ej].minX - 1] == 0
                        || tiles[enemies[ej].y / 24][enemies[ej].minX - 1] > solidMax;

                if (!s) {
                    break;
                }
            }

            while (enemies[ej].maxX != mapWidth - 1) {
                boolean s2 = tiles[(enemies[ej].y / 24) + 1][enemies[ej].maxX + 1] <= solidMax;
                s2 &= tiles[(enemies[ej].y / 24) + 1][enemies[ej].maxX + 1] > 0;
                s2 &= tiles[enemies[ej].y / 24][enemies[ej].maxX + 1] == 0
                        || tiles[enemies[ej].y / 24][enemies[ej].maxX + 1] > solidMax;

                if (!s2) {
                    enemies[ej].maxX++;
                    break;
                }
                enemies[ej].maxX++;
            }

            if (enemies[ej].shot != null) {
                enemies[ej].shot.minX = enemies[ej].x / 24;
                enemies[ej].shot.maxX = enemies[ej].x / 24;
                int halfRow = (enemies[ej].y + enemies[ej].height / 2) / 24;

                while (enemies[ej].shot.minX != 0) {
                    boolean s = tiles[halfRow][enemies[ej].shot.minX - 1] <= solidMax;
                    s &= tiles[halfRow][enemies[ej].shot.minX - 1] > 0;
                    if (s == true) {
                        break;
                    }
                    enemies[ej].shot.minX--;
                }

                while (enemies[ej].shot.maxX != mapWidth - 1) {
                    boolean s2 = tiles[halfRow][enemies[ej].shot.maxX + 1] <= solidMax;
                    s2 &= tiles[halfRow][enemies[ej].shot.maxX + 1] > 0;
                    if (s2 == true) {
                        enemies[ej].shot.maxX++;
                        break;
                    }
                    enemies[ej].shot.maxX++;
                }

                enemies[ej].shot.minX *= 24;
                enemies[ej].shot.maxX *= 24;
                enemies[ej].shot.maxX -= 24;
                enemies[ej].shot.x = -1000;
                enemies[ej].layer = 20 * (randomInt(5) + 2);
            }

            enemies[ej].minX *= 24;
            enemies[ej].maxX *= 24;
            enemies[ej].maxX -= 32;
        }

        for (ej = enemyIdx - 1; ej >= 0; ej--) {
            enemies[ej].y -= 8;
        }

        loaded = true;
        bonusItem.y = -300;
        spawnTimer = (randomInt(10) + 4) * 20;
        player.hearts = 0;
        player.gems = 0;
        player.keys = 0;
        player.stunTimer = 0;
        player.power = 7;
        player.powerTimer = 140;
        player.deathY = 0;
        rival.hearts = 0;
        rival.gems = 0;
        rival.keys = 0;
        rival.stunTimer = 0;
        rival.power = 7;
        rival.powerTimer = 140;
        rival.deathY = 0;
        player.x = player.x * 24;
        player.y = player.y * 24;
        player.y = player.y - 32 - 1;
        player.direction = 1;
        player.jumpStep = 13;
        player.springJump = false;
        rival.x = player.x;
        rival.y = player.y;
        rival.direction = 1;
        rival.jumpStep = 13;
        rival.springJump = false;
        startX = player.x;
        startY = player.y;
        targetCameraX = player.x + 58;
        targetCameraY = player.y;
        cameraX = targetCameraX;
        cameraY = targetCameraY;
        if (level == 16) {
            player.x = 97;
            player.y = 112;
            rival.x = 457;
            rival.y = player.y;
            endTimer = 0;
        }
        if (midlet.getSoundOn()) {
            midlet.sound.playMusic(midlet.sound.startMusic);
        }
        stage = 1;
        assets.setBoardSize(4, 2);
        assets.scrollY = assets.panelY;
        followingPath = false;
        pathIndex = 0;
        rivalMode = 0;
        rivalTargetX = rival.x;
        rivalJumped = false;
        rivalHitWall = false;
        stuckCounter = 0;
        targetPlatform = 0;
        lastPathKey = 0;
        repathCount = 0;
        spawnIndex = 0;
        for (int i = 0; i < 30; i++) {
            pathEdges[i] = null;
        }
    }

    private void checkRivalHit() {
        int i;
        for (i = enemies.length - 1; i >= 0; i--) {
            Box enemy = enemies[i];
            int dh = enemy.x + 32 - rival.x;
            if (dh < 0) {
                dh = -dh;
            }
            if (dh < 24 && enemy.y >= rival.y - 5 && enemy.y <= rival.y + 5) {
                if (rival.power == 2) {
                    if (enemy.x < rival.x) {
                        rival.direction = 0;
                    } else {
                        rival.direction = 1;
                    }
                    spawnShot(rival);
                } else if (rival.jumpStep == 0) {
                    startJump(rival);
                }
                return;
            }
            if (enemy.shot != null) {
                dh = enemy.shot.x + 32 - rival.x;
                if (dh < 0) {
                    dh = -dh;
                }
                if (dh < 24 && enemy.shot.y >= rival.y && enemy.shot.y <= rival.y + 32) {
                    if (rival.jumpStep == 0) {
                        startJump(rival);
                    }
                    return;
                }
            }
        }
        return;
    }

    private void updateRival() {
        if (rival.deathY != 0) {
            return;
        }
        if (rival.stunTimer != 0) {
            return;
        }

        checkRivalHit();

        int col;
        int row;
        col = rival.x / 24;
        row = (rival.y + 32 - 1) / 24;

        // Not moved for a while: drop the path and pick a spot nearby
        if (stuckCounter >= 30) {
            stuckCounter = 15;
            followingPath = false;
            int dir = randomInt(10);
            if (dir >= 5) {
                rivalTargetX = rival.x + 64;
                rival.direction = 1;
            } else {
                rivalTargetX = rival.x - 64;
                rival.direction = -1;
            }
        }
        if (rivalHitWall) {
            if (countPickupsAbove(col, row) != 0) {
                rivalMode = 0;
            }
            rivalHitWall = false;
        }

        switch (rivalMode) {

            case -2:
                if (rival.jumpStep == 0 || rival.power == 1) {
                    if (rivalJumped) {
                        rivalMode = 0;
                        rivalJumped = false;
                        return;
                    } else {
                        startJump(rival);
                        rivalJumped = true;
                    }
                }
                rival.direction = 0;
                rival.x -= 4;
                if (rival.x < 0) {
                    rival.x = 0;
                }
                return;

            case -1:
                if (followingPath && pathEdges[pathIndex].row != row) {
                    retargetPath();
                    return;
                }
                rival.x -= 4;
                if (rival.x < 0) {
                    rival.x = 0;
                }
                rival.direction = 0;
                rival.animFrame++;
                if (rival.x <= rivalTargetX) {
                    rival.x = rivalTargetX;
                    rivalMode = 0;
                    if (followingPath) {
                        // At the end of the current path edge take its follow-up action
                        int edgeX = pathEdges[pathIndex].column * 24;
                        if (edgeX < 0) {
                            edgeX = 0;
                        }
                        if (edgeX > (mapWidth - 1) * 24 - 32 - 1) {
                            edgeX = (mapWidth - 1) * 24 - 32 - 1;
                        }
                        if (rivalTargetX == edgeX) {
                            rivalMode = pathEdges[pathIndex].action;
                            pathIndex--;
                            if (pathIndex < 0) {
                                followingPath = false;
                                return;
                            }
                        }
                    }
                    return;
                }
                col = (rival.x + 16) / 24;
                row = (rival.y + 16) / 24;
                if (row - 1 >= 0) {
                    switch (tiles[row - 1][col]) {
                        case 49:
                        case 50:
                        case 51:
                            rivalMode = 8;
                            break;
                    }
                }
                if (row - 2 >= 0) {
                    switch (tiles[row - 2][col]) {
                        case 49:
                        case 50:
                        case 51:
                            rivalMode = 8;
                            break;
                    }
                    return;
                }
                return;

            case 0:
                if (rival.jumpStep != 0) {
                    return;
                }
                if (followingPath) {
                    startPathMove();
                    return;
                }
                if (countPickupsAbove(col, row) == 0) {
                    pickPathTarget(row);
                    return;
                }
                switch (scanDirection(col, row)) {
                    case 0:
                        pickPathTarget(row);
                        return;

                    case 1:
                        rivalMode = 1;
                        rivalTargetX = (col + 1) * 24;
                        if (rivalTargetX < 0) {
                            rivalTargetX = 0;
                        }
                        if (rivalTargetX > (mapWidth - 1) * 24 - 32 - 1) {
                            rivalTargetX = (mapWidth - 1) * 24 - 32 - 1;
                        }
                        rival.x += 4;
                        if (rival.x + 32 >= mapWidth * 24 - 1) {
                            rival.x = mapWidth * 24 - 32 - 2;
                        }
                        if (rival.x >= rivalTargetX) {
                            rival.x = rivalTargetX;
                            rivalMode = 0;
                        }
                        return;

                    case -1:
                        rivalMode = -1;
                        rivalTargetX = (col - 1) * 24;
                        if (rivalTargetX < 0) {
                            rivalTargetX = 0;
                        }
                        if (rivalTargetX > (mapWidth - 1) * 24 - 32 - 1) {
                            rivalTargetX = (mapWidth - 1) * 24 - 32 - 1;
                        }
                        rival.x -= 4;
                        if (rival.x < 0) {
                            rival.x = 0;
                        }
                        if (rival.x <= rivalTargetX) {
                            rival.x = rivalTargetX;
                            rivalMode = 0;
                        }
                        return;
                }
                return;

            case 1:
                if (followingPath && pathEdges[pathIndex].row != row) {
                    retargetPath();
                    return;
                }
                rival.x += 4;
                if (rival.x + 32 >= mapWidth * 24 - 1) {
                    rival.x = mapWidth * 24 - 32 - 2;
                }
                rival.direction = 1;
                rival.animFrame++;
                if (rival.x >= rivalTargetX) {
                    rival.x = rivalTargetX;
                    rivalMode = 0;
                    if (followingPath) {
                        // At the end of the current path edge take its follow-up action
                        int edgeX = pathEdges[pathIndex].column * 24;
                        if (edgeX < 0) {
                            edgeX = 0;
                        }
                        if (edgeX > (mapWidth - 1) * 24 - 32 - 1) {
                            edgeX = (mapWidth - 1) * 24 - 32 - 1;
                        }
                        if (rivalTargetX == edgeX) {
                            rivalMode = pathEdges[pathIndex].action;
                            pathIndex--;
                            if (pathIndex < 0) {
                                followingPath = false;
                                return;
                            }
                        }
                    }
                    return;
                }
                col = (rival.x + 16) / 24;
                row = (rival.y + 16) / 24;
                if (row - 1 >= 0) {
                    switch (tiles[row - 1][col]) {
                        case 49:
                        case 50:
                        case 51:
                            rivalMode = 8;
                            break;
                    }
                }
                if (row - 2 >= 0) {
                    switch (tiles[row - 2][col]) {
                        case 49:
                        case 50:
                        case 51:
                            rivalMode = 8;
                            break;
                    }
                    return;
                }
                return;

            case 8:
                if (rival.jumpStep == 0 || rival.power == 1) {
                    startJump(rival);
                }
                rivalMode = 0;
                return;

            case 2:
                if (rival.jumpStep == 0 || rival.power == 1) {
                    if (rivalJumped) {
                        rivalMode = 0;
                        rivalJumped = false;
                        return;
                    } else {
                        startJump(rival);
                        rivalJumped = true;
                    }
                }
                rival.x += 4;
                if (rival.x + 32 >= mapWidth * 24 - 1) {
                    rival.x = mapWidth * 24 - 32 - 2;
                }
                rival.direction = 1;
                return;

            default:
                return;
        }
    }

    private void updateEnding() {
        if (!loaded) {
            return;
        }
        if (player.x < 240) {
            player.x += 4;
            player.direction = 1;
            player.animFrame++;
        } else if (endTimer < 60) {
            endTimer++;
        } else if (endTimer == 60) {
            if (!assets.animateScroll(1)) {
                return;
            }
            endTimer = 61;
        } else if (endTimer == 61 && keyState != 0) {
            exitCode = '\u0002';
            stop();
            return;
        }
        if (rival.x > 312) {
            rival.x -= 4;
            rival.direction = 0;
            rival.animFrame++;
        }
        if (targetCameraX != cameraX) {
            cameraX += (targetCameraX - cameraX) * 100 / 300;
        }
        if (targetCameraY != cameraY) {
            cameraY += (targetCameraY - cameraY) * 100 / 300;
        }
        if (player.direction == 0) {
            targetCameraX = player.x - 58 + 32;
        } else {
            targetCameraX = player.x + 58;
        }
        if (player.y != targetCameraY) {
            targetCameraY = player.y;
        }
    }

    private int countPickupsAbove(int col, int row) {
        row++;
        int foundPlatform = -1;
        int count = 0;
        int i;
        ShortTriple p;
        for (i = platformCount - 1; i >= 0; i--) {
            p = platforms[i];
            if (p.third != row) {
                continue;
            }
            if (p.first > col) {
                continue;
            }
            if (p.second < col) {
                continue;
            }
            foundPlatform = i;
            break;
        }
        if (foundPlatform == -1) {
            return 0;
        }
        row--;
        p = platforms[foundPlatform];
        for (int col0 = p.first; col0 <= p.second; col0++) {
            if (tiles[row][col0] == 49 || tiles[row][col0] == 50 || tiles[row][col0] == 51) {
                count++;
            }
            if (row - 1 >= 0 && (tiles[row - 1][col0] == 49 || tiles[row - 1][col0] == 50 || tiles[row - 1][col0] == 51)) {
                count++;
            }
            if (row - 2 >= 0 && (tiles[row - 2][col0] == 49 || tiles[row - 2][col0] == 50 || tiles[row - 2][col0] == 51)) {
                count++;
            }
        }
        return count;
    }

    private int scanDirection(int col, int row) {
        int scanL = col;
        int scanR = col;

        if (tiles[row][scanL] == 49
                || tiles[row][scanL] == 50
                || tiles[row][scanL] == 51) {
            return -1;
        }
        if (row - 1 >= 0) {
            if (tiles[row - 1][scanL] == 49
                    || tiles[row - 1][scanL] == 50
                    || tiles[row - 1][scanL] == 51) {
                return -1;
            }
        }
        if (row - 2 >= 0) {
            if (tiles[row - 2][scanL] == 49
                    || tiles[row - 2][scanL] == 50
                    || tiles[row - 2][scanL] == 51) {
                return -1;
            }
        }

        // Search outwards in both directions for the nearest pickup
        boolean hitRight;
        boolean hitLeft;
        do {
            scanR++;
            hitRight = scanR >= mapWidth;
            if (!hitRight) {
                if (tiles[row][scanR] == 49
                        || tiles[row][scanR] == 50
                        || tiles[row][scanR] == 51) {
                    return 1;
                }
                if (row - 1 >= 0) {
                    if (tiles[row - 1][scanR] == 49
                            || tiles[row - 1][scanR] == 50
                            || tiles[row - 1][scanR] == 51) {
                        return 1;
                    }
                }
                if (row - 2 >= 0) {
                    if (tiles[row - 2][scanR] == 49
                            || tiles[row - 2][scanR] == 50
                            || tiles[row - 2][scanR] == 51) {
                        return 1;
                    }
                }
            }

            scanL--;
            hitLeft = scanL < 0;
            if (!hitLeft) {
                if (tiles[row][scanL] == 49
                        || tiles[row][scanL] == 50
                        || tiles[row][scanL] == 51) {
                    return -1;
                }
                if (row - 1 >= 0) {
                    if (tiles[row - 1][scanL] == 49
                            || tiles[row - 1][scanL] == 50
                            || tiles[row - 1][scanL] == 51) {
                        return -1;
                    }
                }
                if (row - 2 >= 0) {
                    if (tiles[row - 2][scanL] == 49
                            || tiles[row - 2][scanL] == 50
                            || tiles[row - 2][scanL] == 51) {
                        return -1;
                    }
                }
            }
        } while (!hitRight || !hitLeft);
        return 0;
    }

    private void buildPlatforms() {
        platformCount = 0;
        platforms = null;
        boolean contiguous = false;
        int j;
        // First pass counts the runs of solid tiles, second pass records them
        for (int i = 0; i < mapRows; i++) {
            if (contiguous == true) {
                contiguous = false;
                platformCount++;
            }
            for (j = 0; j < mapWidth; j++) {
                if (tiles[i][j] > solidMax || tiles[i][j] <= 0) {
                    if (contiguous == true) {
                        contiguous = false;
                        platformCount++;
                    }
                } else if (contiguous == false) {
                    contiguous = true;
                }
            }
        }

        if (contiguous == true) {
            platformCount++;
        }

        platforms = new ShortTriple[platformCount];
        platformVisited = null;
        platformVisited = new int[platformCount];
        for (j = 0; j < platformCount; j++) {
            platforms[j] = new ShortTriple();
        }

        contiguous = false;
        platformCount = 0;

        for (int i = 0; i < mapRows; i++) {
            if (contiguous == true) {
                contiguous = false;
                platforms[platformCount].second = (short) (mapWidth - 1);
                platforms[platformCount].third = (short) (i - 1);
                platformCount++;
            }
            for (j = 0; j < mapWidth; j++) {
                if (tiles[i][j] <= solidMax && tiles[i][j] > 0) {
                    if (contiguous == false) {
                        contiguous = true;
                        platforms[platformCount].first = (short) j;
                        platforms[platformCount].third = (short) i;
                    }
                } else if (contiguous == true) {
                    contiguous = false;
                    platforms[platformCount].second = (short) j;
                    platforms[platformCount].third = (short) i;
                    platformCount++;
                }
            }
        }

        if (contiguous == true) {
            platforms[platformCount].second = (short) (mapWidth - 1);
            platformCount++;
        }
    }

    private void findPath(int from, int to) {
        targetPlatform = to;

        int i;
        for (i = platformCount - 1; i >= 0; i--) {
            platformVisited[i] = 0;
        }
        platformVisited[from] = 1;

        // Label each platform with its distance from the start
        boolean assumeNoPath;
        int distance = 1;
        do {
            assumeNoPath = true;
            for (i = platformCount - 1; i >= 0; i--) {
                if (platformVisited[i] != distance) {
                    continue;
                }
                PathEdge e = edges;
                while (e != null) {
                    if (e.fromPlatform == i && platformVisited[e.toPlatform] == 0) {
                        platformVisited[e.toPlatform] = distance + 1;
                        assumeNoPath = false;
                    }
                    e = e.next;
                }
            }
            distance++;
        } while (assumeNoPath != true);

        // Walk back from the target, collecting the edges in reverse order
        int curLevel = platformVisited[to];
        int curNode = to;
        int edgeIdx = 0;

        do {
            boolean found = false;
            for (i = platformCount - 1; i >= 0; i--) {
                if (platformVisited[i] != curLevel - 1) {
                    continue;
                }
                PathEdge e = edges;
                while (e != null) {
                    if (e.fromPlatform == i && e.toPlatform == curNode) {
                        pathEdges[edgeIdx] = e;
                        edgeIdx++;
                        curNode = i;
                        found = true;
                        break;
                    }
                    e = e.next;
                }
                if (found == true) {
                    break;
                }
            }
        } while (--curLevel >= 1);
        pathIndex = edgeIdx - 1;
    }

    private void startPathMove() {
        rivalMode = 0;
        if (pathIndex < 0) {
            followingPath = false;
            return;
        }
        rivalTargetX = pathEdges[pathIndex].column * 24;
        if (rivalTargetX < 0) {
            rivalTargetX = 0;
        }
        if (rivalTargetX > (mapWidth - 1) * 24 - 32 - 1) {
            rivalTargetX = (mapWidth - 1) * 24 - 32 - 1;
        }
        if (rival.x < rivalTargetX) {
            rivalMode = 1;
        } else {
            rivalMode = -1;
        }
    }

    private void shuffleSpawns() {
        int i;
        for (i = 0; i < platformCount; i++) {
            spawnOrder[i] = (short) i;
        }
        for (i = 30; i >= 0; i--) {
            int a = randomInt(platformCount);
            int b = randomInt(platformCount);
            short tmp = spawnOrder[a];
            spawnOrder[a] = spawnOrder[b];
            spawnOrder[b] = tmp;
        }
        spawnIndex = 0;
    }

    private void pickPathTarget(int myRow) {
        if (followingPath || rival.jumpStep > 0) {
            return;
        }

        int startPlatform = -1;
        int i;
        ShortTriple p;

        int myCol = rival.x / 24;
        int myColR = (rival.x + 32) / 24;
        myRow++;
        for (i = platformCount - 1; i >= 0; i--) {
            p = platforms[i];
            if (p.third != myRow) {
                continue;
            }
            if (p.first <= myCol && p.second >= myCol) {
                startPlatform = i;
                break;
            }
            if (p.first <= myColR && p.second >= myColR) {
                startPlatform = i;
                break;
            }
        }
        if (startPlatform == -1) {
            return;
        }

        int target;
        do {
            if (spawnIndex >= spawnOrder.length) {
                shuffleSpawns();
            }
            target = spawnOrder[spawnIndex];
            spawnIndex++;
        } while (target == startPlatform);

        findPath(startPlatform, target);
        followingPath = true;
        startPathMove();
    }

    private void retargetPath() {
        if (rival.jumpStep > 0) {
            return;
        }

        int startPlatform = -1;
        int i;
        ShortTriple p;

        int myCol = rival.x / 24;
        int myColR = (rival.x + 32) / 24;
        int myRow = (rival.y + 32 - 1) / 24;
        myRow++;
        for (i = platformCount - 1; i >= 0; i--) {
            p = platforms[i];
            if (p.third != myRow) {
                continue;
            }
            if (p.first <= myCol && p.second >= myCol) {
                startPlatform = i;
                break;
            }
            if (p.first <= myColR && p.second >= myColR) {
                startPlatform = i;
                break;
            }
        }
        if (startPlatform == -1) {
            return;
        }

        // Give up on a target after failing to reach it three times in a row
        if (lastPathKey == startPlatform * 100 + targetPlatform) {
            repathCount++;
            if (repathCount >= 3) {
                followingPath = false;
                pickPathTarget(myRow);
                repathCount = 0;
                return;
            }
        } else {
            repathCount = 0;
            lastPathKey = startPlatform * 100 + targetPlatform;
        }
        findPath(startPlatform, targetPlatform);
        followingPath = true;
        startPathMove();
    }

    private void tallyHearts() {
        if (assets.scrollY < assets.panelY) {
            return;
        }
        boolean moved = false;
        if (player.hearts > 0) {
            player.hearts--;
            heartsA++;
            moved = true;
        }
        if (rival.hearts > 0) {
            rival.hearts--;
            moved = true;
            heartsB++;
        }
        if (moved) {
            return;
        }
        if (player.gems > 0) {
            player.gems--;
            moved = true;
            gemsA++;
        }
        if (rival.gems > 0) {
            rival.gems--;
            moved = true;
            gemsB++;
        }
        if (moved) {
            return;
        }
        if (player.keys > 0) {
            player.keys--;
            keysA++;
        }
        if (rival.keys > 0) {
            rival.keys--;
            keysB++;
        }
    }

    private void bankCollected() {
        assets.scrollY = assets.panelY;
        boolean moved = false;
        if (player.hearts != 0) {
            heartsA += player.hearts;
            player.hearts = 0;
            moved = true;
        }
        if (rival.hearts != 0) {
            heartsB += rival.hearts;
            rival.hearts = 0;
            moved = true;
        }
        if (player.gems != 0) {
            gemsA += player.gems;
            player.gems = 0;
            moved = true;
        }
        if (rival.gems != 0) {
            gemsB += rival.gems;
            rival.gems = 0;
            moved = true;
        }
        if (player.keys != 0) {
            keysA += player.keys;
            player.keys = 0;
            moved = true;
        }
        if (rival.keys != 0) {
            keysB += rival.keys;
            rival.keys = 0;
            moved = true;
        }
        if (moved) {
            return;
        }
        finishLevel();
    }

    private void finishLevel() {
        int pa = heartsA + (gemsA << 1) + (keysA << 2);
        heartsNeeded = heartsB + (gemsB << 1) + (keysB << 2);
        boolean playerWins = false;
        if (pa >= heartsNeeded) {
            playerWins = true;
        }
        if (playerWins) {
            level++;
            setState('\u0006');
        } else {
            stage = 1;
            setState('\u0001');
            if (midlet.getSoundOn()) {
                midlet.sound.playMusic(midlet.sound.gameOverMusic);
            }
        }
    }

    private void applyBonus(Sprite collector) {
        if (collector.deathY == 0) {
            if (collector.collidesWith(bonusItem)) {
                switch (bonusItem.hitCount) {
                    case -3:
                        collector.keys++;
                        break;
                    case -2:
                        collector.gems++;
                        break;
                    case -1:
                        collector.hearts++;
                        break;
                    case 0:
                        collector.power = 7;
                        collector.powerTimer = 200;
                        break;
                    case 1:
                    case 2:
                        collector.power = bonusItem.hitCount;
                        collector.powerTimer = 400;
                        break;
                    case 3:
                        timeLeft += 20;
                        break;
                }
                bonusItem.y = -300;
                bonusItem.kind = 0;
            }
        }
    }
}
