/*
 * Runs a MIDP tile-map game on a 176×208 canvas. It holds the shared game state, loads levels with
 * their sprite, shape, tile and image resources, steps actors and spawners, paints the map,
 * actors, HUD, menus and dialog, turns keys into a bit mask, and keeps settings and high scores in
 * a record store. Menu selections, the pause key and the session callbacks set pendingState, and
 * the next call of run() dispatches it in place of a frame step. Loading runs loadLevel, then
 * loadScreen (which calls clearScreen), then loadEntities, loadSprites and loadSheets, and the
 * 256-slot pools keep resources the new screen still needs. When btEnabled is set and state is 17,
 * a Session swaps keys and the clock each frame for two-player play.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Actor, Layer, Spawner and TileMap reach this canvas through static fields that are set in the
 * constructor and initLoadProgress, so most fields are public and read or written from those
 * classes as well.
 */
public final class GameCanvas extends BaseCanvas implements Runnable, Listener {

    // ==========================================
    // fields
    // ==========================================

    public static Image[] images = new Image[31];

    // game thread
    public GameThread gameThread;

    // menu state
    public boolean inMenu = true;
    /**
     * With inMenu this gives three modes: title demo (both true), pause or session menu (inMenu
     * only), and play (both false).
     */
    public boolean demoMode = true;

    // thread flow (dispatched from run)
    public byte pendingState = 0;
    /**
     * Level index handed to startGame when pendingState is 5 or 6; for 6 it is the 0-based option
     * chosen on menu item 3.
     */
    public byte stateArg;

    /**
     * Stays false until run() completes its first frame, and paint keeps showing the splash until
     * then.
     */
    public boolean hasRun = false;
    public String[] menuLabels;
    public String[][] menuOptions;
    /**
     * Current choice within each item's menuOptions row, as a 0-based index.
     */
    public byte[] optionIndex;
    /**
     * Navigation in menuKey skips items whose flag is false; setMenuItems rewrites the whole array
     * for each menu.
     */
    public boolean[] optionEnabled;
    public byte selectedItem;

    // title sequence
    public byte titleStep;
    public long stepStartTime;

    /**
     * Only drawDialog sets it, while a line with action flag 512 is showing; run() passes it to
     * tileMap.scroll each frame.
     */
    public int cameraX;
    public byte cameraY;
    public boolean jumpPending = false;
    /**
     * Argument for changeScreen when pendingState is 7; changeScreen resets it to -1, which means
     * "search the current screen's exits at the player's position".
     */
    public byte levelIndex = -1;
    public int levelBonus = 0;
    public int pendingLevel = 0;
    public int menuTimer = 0;
    public Font smallFont;
    public Font largeFont;

    // object pool state (shared by game thread and paint)
    public Layer[] spriteBanks;
    /**
     * Sprite ids the current screen needs; clearScreen clears every slot except 0, so the player's
     * sprite bank is never dropped.
     */
    public boolean[] spriteLoaded;
    /**
     * Shape banks indexed by shape id; tileUse holds how many loaded sprite layers refer to each
     * id, and loadSprites frees a bank when its count is zero.
     */
    public Shape[] tileBanks;
    public byte[] tileUse;
    public static Image[] sheetImages;
    public boolean[] sheetLoaded;
    public static Image[] extraImages;
    public static Image[] altImages;
    /**
     * Per sheet: a negative value asks loadSheets for a recoloured copy using palette -value-1,
     * and a positive value is 1 + the slot in extraImages or altImages that holds the copy.
     */
    public byte[] sheetFlags;

    // splash
    public static Image splash;

    public int mapWidth;
    public int mapHeight;
    public boolean flashOn;
    public long flashTime;
    /**
     * Timer for scripted dialog events; 0 means the event has not started, and each event clears
     * it again before it advances the dialog.
     */
    public long messageEnd;
    /**
     * The map being played; it is static because the coordinate helpers below read its pixel
     * height.
     */
    public static TileMap tileMap;
    public int tileMapWidth;
    public int tileMapHeight;
    /**
     * Cache of built maps indexed by map id, so returning to a map reloads only its cell data.
     */
    public static TileMap[] tileMaps;
    public EffectManager renderer;
    /**
     * Slot 0 is always the player; in two-player mode slot 1 is the other player, and the
     * remaining slots belong to spawned actors.
     */
    public Actor[] actors;
    /**
     * Actor indices in draw order, sorted by descending posY and padded at the end with -1;
     * insertActor, resortActor and removeActor keep that order.
     */
    public byte[] actorOrder;
    public static Actor player;
    public Actor cameraTarget;
    public Actor secondFocus;
    public Spawner[] entities;
    public byte entityCount;
    public char[] nameBuffer = null;

    // timers & input
    public long now;
    public int frameDelta;
    /**
     * Total milliseconds spent in pause menus; updateTime subtracts it from the real clock so the
     * game clock does not jump after a pause.
     */
    public int pausedMs;
    public long startTime;
    public boolean hudDirty = true;
    /**
     * Kept in tens: the HUD and the title's high-score list append a trailing "0", and nextDialog
     * adds level bonuses divided by ten.
     */
    public int score = 0;

    // items
    public int bonusCount;
    public int killCount;
    /**
     * Seven score digits plus the trailing zero written by formatScore.
     */
    public char[] digitBuffer = new char[8];
    /**
     * Shown as a single digit in the HUD; set to 2 for solo play and 4 for two-player play.
     */
    public byte tokens = 2;
    /**
     * One count per COLOR_SPRITES entry: a negative value or one above 6 draws six pips, and 0
     * leaves the entry's marker dark unless it is the selected one.
     */
    public byte[] colorStates;
    public byte colorIndex;

    public static String playerName;

    /**
     * Only the array's length is used here, to size colorStates and the loop in startGame.
     */
    public static final byte[] COLOR_SPRITES = {19, 20, 21, 22, 23, 24, 25};
    /**
     * Pairs of x and y offsets (y relative to the HUD top at 160) for the seven colour markers,
     * read from the first entry of /res/aG.
     */
    public byte[] colorPos;

    /**
     * Five scores kept in descending order, stored in tens like score.
     */
    public int[] highScores;

    public String[] strings;
    public String[] itemNames;

    // game level state
    public int levelNumber;
    /**
     * Index of the screen within the current level that loadScreen last loaded; it selects the row
     * of exits and levelOffsets.
     */
    public int currentLevel;
    /**
     * Dialog mode: -1 means no dialog, 0–3 index a list in screenItems, 4 is the level-end tally
     * and 6 shows the session result in playerName.
     */
    public int screen;
    public int dialogLine;
    public StringBuffer messageBuffer;
    /**
     * High byte of the current dialog entry: 256 and 512 pick a HUD icon, and 512 also moves the
     * camera in drawDialog; nextDialog sets -99 when a list ends.
     */
    public short actionFlag = -2;
    public short lastActionFlag = -1;
    public Font currentFont;
    public boolean levelReady;
    /**
     * A time on the game clock; once now passes it, run() queues the title demo and sets it back
     * to -1, which means none.
     */
    public long deadline = -1L;
    /**
     * Input bits: 1 fire, 2 up, 4 down, 8 left, 0x10 right, 0x20 star, 0x40 pound. run() copies
     * them into the controlled actor each frame.
     */
    public byte keyState;
    public int lastKeyCode;
    public int gameAction;
    public String toastText;
    public long toastStart = 0L;
    public int toastSide = 0;
    public boolean toastBig;
    public int toastHeight;
    public int toastMaxHeight;
    public int spawnCol;
    public int spawnRow;
    public Actor focusActor;
    public Session btSession;
    /**
     * Session state: 0 none, 11 hosting, 12 joining, 13 and 14 session menus with and without
     * resume, 17 two-player play.
     */
    public int state;
    public int playerSlot;
    public int randomSeed;
    private String btUrl;
    /**
     * Number of levels unlocked, at least 1; it caps the level choice on menu item 3 and is saved
     * with the records.
     */
    public byte difficulty = 1;
    /**
     * While true, paint draws only the progress bar and keyPressed ignores every key.
     */
    private boolean loading;
    private int loadProgress;
    private int loadTotal;
    /**
     * Picks how changeScreen matches exits; changeScreen clears it after each exit search.
     */
    public boolean exitByColumn;
    /**
     * Limits pendingState 7 to one screen change attempt every 250 ms.
     */
    public long nextTransition;
    public static int frameCount = 0;

    // tilemap & zone
    public byte skillMask;
    public byte startScreen;
    public byte startRow;
    public byte startCol;
    public byte currentMap;
    /**
     * Four dialog lists for the level; each short packs an action flag in its high byte and an
     * index into itemNames in its low byte.
     */
    public short[][] screenItems;
    public byte pointCount;
    /**
     * Per screen, half the entry index of its map record in /res/levels.
     */
    public short[] levelOffsets;
    /**
     * Per screen, its exits packed as column << 16 | target screen << 8 | entry index.
     */
    public int[][] exits;
    public int messageX;
    public int messageY;
    /**
     * Next time the 'L' event text jumps to a new place; the 'A' event also sets it to -1 as a
     * run-once flag, and loadScreen resets it to 0.
     */
    public long nextFlashMove;

    // speech bubble layout cache
    private String lastText;
    /**
     * Layout cached by drawSpeechBubble for lastText; nextDialog clears lastText and lines so the
     * next line is measured again.
     */
    private int textWidth;
    private int textHeight;
    private int[] lineBreaks;
    private String[] lines;

    /**
     * Static back-references are set before anything loads, because actors, layers and spawners
     * read the canvas through them.
     */
    public GameCanvas(Joe midlet) {
        this.midlet = midlet;
        try {
            // If the image fails to load, splash stays null and paint skips it.
            splash = Image.createImage("/res/kj.png");
        } catch (Exception e) {}
        tileMaps = new TileMap[5];
        renderer = new EffectManager(this);
        Actor.world = this;
        Layer.canvas = this;
        Spawner.canvas = this;
        if (btEnabled) {
            btUrl = midlet.getAppProperty("BTServerUrl");
        }
        spriteBanks = new Layer[256];
        spriteLoaded = new boolean[256];
        tileBanks = new Shape[256];
        tileUse = new byte[256];
        sheetImages = new Image[256];
        sheetLoaded = new boolean[256];
        extraImages = new Image[256];
        sheetFlags = new byte[256];
        // Marks sprite 0 as always needed; clearScreen's loop stops before index 0, so this stays
        // set.
        spriteLoaded[0] = true;
        colorStates = new byte[COLOR_SPRITES.length];
        // The first two colour entries start at -1, which the HUD draws as six pips.
        colorStates[0] = -1;
        colorStates[1] = -1;
        actors = new Actor[9];
        actorOrder = new byte[9];
        // Must run before initMenu, which takes the default option indices from difficulty and
        // musicOn read here.
        loadRecords();
        strings = loadStrings(0);
        initMenu();
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        currentFont = smallFont;
        // The toast slides in to the small font's height plus six pixels.
        toastMaxHeight = smallFont.getHeight() + 6;
        // Queues the title demo with sound; nothing loads until run() dispatches it.
        pendingState = 4;
    }

    /**
     * Stops any current thread first so only one GameThread at a time holds this canvas.
     */
    public synchronized void startThread() {
        stopThread();
        gameThread = new GameThread(this, 35);
    }

    public synchronized void stopThread() {
        if (gameThread != null) {
            gameThread.halt();
            Thread.yield();
            gameThread = null;
        }
    }

    public void hideNotify() {
        pause();
    }

    /**
     * In two-player play the pause goes through the session; otherwise the pause menu is queued
     * unless a menu is open or a load is running. keyState is cleared so keys held while hidden do
     * not stay pressed.
     */
    public void pause() {
        if (btEnabled && state == 17) {
            btSession.requestPause();
        } else if (!inMenu && !loading) {
            pendingState = 9;
        }
        keyState = 0;
    }

    public void showNotify() {
        repaint(0, 0, 176, 208);
        keyState = 0;
    }

    /**
     * Each call either dispatches a queued pendingState and returns, or advances and paints one
     * frame; it swallows any exception, so a failed step is skipped without notice.
     */
    public void run() {
        try {
            if (pendingState != 0) {
                // Kept so the state can be cleared only if no handler queued another one.
                byte current = pendingState;
                switch (pendingState) {
                    case 1:
                    case 3:
                        startDemo();
                        break;
                    case 4:
                        startDemo();
                        playSound(0);
                        break;
                    case 5:
                    case 6:
                        startGame(stateArg);
                        break;
                    case 7:
                        // A request within 250 ms of the last transition does nothing here, and is
                        // then cleared below like any other state.
                        if (now > nextTransition) {
                            nextTransition = now + 250L;
                            changeScreen(levelIndex);
                        }
                        break;
                    case 8:
                        nextLevel();
                        break;
                    case 9:
                        showPauseMenu();
                        break;
                    case 10:
                        resumeGame();
                        break;
                    default:
                        break;
                }
                if (btEnabled) {
                    switch (pendingState) {
                        case 11:
                            startBt(true);
                            break;
                        case 12:
                            startBt(false);
                            break;
                        case 13:
                            showBtMenu(true);
                            break;
                        case 14:
                            showBtMenu(false);
                            break;
                        case 15:
                        case 18:
                            startDemo();
                            break;
                        case 16:
                            resumeGame();
                            break;
                        case 20:
                            state = 17;
                            System.gc();
                            startGame(7);
                            break;
                        default:
                            break;
                    }
                }
                // a handler may have queued a follow-up state
                if (current == pendingState) {
                    pendingState = 0;
                }
                return;
            }
            // Frames are skipped only while a session menu is up, that is btEnabled, a non-zero
            // state and inMenu.
            if (!btEnabled || state == 0 || !inMenu) {
                updateTime();
                if (btEnabled && state == 17) {
                    syncBt();
                } else {
                    actors[0].actionFlags = keyState;
                }
                // The world is frozen while a dialog list is showing; the short-circuit keeps
                // screenItems from being indexed when screen is -1 or 4 and above. Actors and
                // spawners are stepped from the last slot to the first.
                if (demoMode || screen == -1 || screen < 4 && screenItems[screen] == null) {
                    for (int i = actors.length - 1; i >= 0; i--) {
                        Actor actor = actors[i];
                        if (actor != null && actor.alive) {
                            actor.update();
                        }
                    }
                    for (int i = entityCount - 1; i >= 0; i--) {
                        entities[i].update(now);
                    }
                    // Demo and play frames both return here before any repaint while no map is
                    // loaded.
                    if (tileMap == null) {
                        return;
                    }
                }
                if (tileMap != null) {
                    renderer.update(frameDelta, tileMap);
                }
                // Scrolls first, then centres on the camera target's pixel position, then redraws
                // only cells that changed.
                tileMap.scroll(cameraX, cameraY);
                tileMap.focus(toPixelX(cameraTarget.posX), toPixelY(cameraTarget.posY));
                tileMap.refresh(false);
                if (deadline >= 0L && now > deadline) {
                    pendingState = 4;
                    deadline = -1L;
                }
                // toastStart is -1 once the toast has ended, so this runs only while one shows.
                // With toastMaxHeight 20: elapsed 100 gives 8, 1000 gives 20, 2375 gives
                // 20*(250-125)/250 = 10, and above 2500 the toast is cleared.
                if (toastStart > 0L) {
                    // slide in, hold, slide out
                    int elapsed = (int) (now - toastStart);
                    if (elapsed > 2500) {
                        toastHeight = 0;
                        toastStart = -1L;
                        toastText = null;
                    } else if (elapsed < 250) {
                        toastHeight = toastMaxHeight * elapsed / 250;
                    } else if (elapsed < 2250) {
                        toastHeight = toastMaxHeight;
                    } else {
                        toastHeight = toastMaxHeight * (250 - (elapsed - 2250)) / 250;
                    }
                }
            }
            // Marks the first completed frame, which ends the splash in paint.
            hasRun = true;
            repaint();
            // Waits for paint to finish so it never sees state from the next frame.
            serviceRepaints();
        } catch (Exception e) {}
    }

    public void paint(Graphics graphics) {
        // While a session is connecting, only a message box is drawn: string 12 while hosting, 13
        // while joining.
        if (btEnabled && state != 0 && state != 13 && state != 14 && inMenu) {
            String message;
            if (state == 11) {
                message = strings[12];
            } else if (state == 12) {
                message = strings[13];
            } else {
                message = new StringBuffer().append("invalid state=").append(state).toString();
            }
            drawMessageBox(message, graphics);
            return;
        }
        boolean firstFrame = false;
        // Before the first frame the splash is drawn on white, centred at x 88 with its top at y
        // 64.
        if (!hasRun) {
            firstFrame = true;
            if (splash != null) {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 176, 208);
                graphics.drawImage(splash, 88, 64, 17);
            }
            // When no load is running, the splash shows the bar in its lower position and stops
            // there.
            if (!loading) {
                drawLoading(graphics, firstFrame);
                return;
            }
        }
        if (loading) {
            drawLoading(graphics, firstFrame);
            return;
        }
        // Dropped once the game is drawn; keyPressed also uses null here as the sign that the
        // splash is gone.
        splash = null;
        if (tileMap == null) {
            return;
        }
        tileMap.draw(graphics);
        // Actors and effects are clipped to the 160-pixel play area above the HUD.
        graphics.setClip(0, 0, 176, 160);
        graphics.setColor(16777215);
        renderer.reset();
        // Before each actor, effects whose depth comes before that actor's middle height are
        // drawn, so effects and actors overlap by depth; the last call draws whatever remains.
        for (int i = 0; i < actors.length; i++) {
            if (actorOrder[i] >= 0) {
                Actor actor = actors[actorOrder[i]];
                renderer.drawLayers(graphics, tileMap, actor.posY - (actor.spriteHeight >> 1));
                // On the session result screen (6) the player is not drawn.
                if (actor.alive && (actor != player || screen != 6)) {
                    actor.paint(graphics);
                }
            }
        }
        renderer.drawLayers(graphics, tileMap, 0);
        graphics.setClip(0, 0, 176, 208);
        // The health bar shows only for a living, damaged actor with health above 0; the player's
        // bar shows only in two-player play.
        if (focusActor != null && focusActor.alive && focusActor.health > 0
                && focusActor.health != focusActor.maxHealth && (focusActor != player || state == 17)) {
            // Red when one hit remains and bit 0 of the definition flags is set, green otherwise.
            if (focusActor.health <= 1 && (focusActor.def.flags & 1) == 1) {
                graphics.setColor(16711680);
            } else {
                graphics.setColor(65280);
            }
            int barWidth = 16;
            if (focusActor.spawner != null && focusActor.spawner.isBoss) {
                barWidth = 50;
            }
            // Centres the bar on the actor: for width 16 it starts 6 pixels left of the actor's
            // centre. Health 3 of 10 fills 3*16/10 = 4 pixels.
            int barX = tileMap.toScreenX(toPixelX(focusActor.posX + focusActor.spriteWidth / 2)) - (barWidth / 2 - 2);
            graphics.fillRect(barX, 5, focusActor.health * barWidth / focusActor.maxHealth, 5);
            graphics.setColor(16777215);
            graphics.drawRect(barX - 2, 3, barWidth + 4, 8);
        }
        // Menus repaint the HUD, title and menu every frame; during play the HUD is repainted only
        // when marked dirty.
        if (inMenu) {
            drawHud(graphics);
            if (demoMode) {
                drawTitle(graphics);
            }
            drawMenu(graphics);
        } else {
            if (hudDirty) {
                hudDirty = false;
                drawHud(graphics);
            }
            // The dialog is drawn over the play area, so the HUD is marked dirty to be repainted
            // on the next frame.
            if (screen != -1 && (screen >= 4 || screenItems[screen] != null)) {
                drawDialog(graphics);
                hudDirty = true;
            }
        }
        // Text width plus 10 pixels of margin; a big toast adds six 5-pixel pips, so 40 pixels of
        // text give 50, or 80 with pips.
        if (toastStart > 0L && images[2] != null) {
            int width = smallFont.stringWidth(toastText) + 10;
            if (toastBig) {
                width += 5 * 6;
            }
            graphics.setColor(0);
            int textX;
            // Side 0 puts the toast at the right edge and side 1 at the left, following the
            // player's facing from showToast.
            if (toastSide == 0) {
                graphics.fillRect(176 - width, 0, width, toastHeight + 4);
                graphics.setColor(10066329);
                graphics.fillRect(176 - width, toastHeight + 4, width, 2);
                graphics.setColor(16777215);
                graphics.setFont(smallFont);
                textX = 176 - width + 5;
            } else {
                graphics.fillRect(0, 0, width, toastHeight + 4);
                graphics.setColor(10066329);
                graphics.fillRect(0, toastHeight + 4, width, 2);
                graphics.setColor(16777215);
                graphics.setFont(smallFont);
                textX = 5;
            }
            if (toastBig) {
                int count = 6;
                for (int i = 0; i < count; i++) {
                    graphics.drawImage(images[2], textX, toastHeight + 2, 0x20 | 4);
                    textX += 5;
                }
            }
            graphics.drawString(toastText, textX, toastHeight + 2, 4 | 0x20);
        }
    }

    /**
     * Plans 23 load steps, plus 10 more when the map for this index is not cached. Example: 33
     * steps on a first load, 23 when tileMaps already holds it.
     */
    public void initLoadProgress(int level) {
        TileMap.canvas = this;
        loadTotal = 23;
        loadTotal += 10;
        if (level < tileMaps.length && tileMaps[level] != null) {
            loadTotal -= 10;
        }
    }

    /**
     * Clamps progress to the total and repaints at once, because the load runs inside a single
     * call and the bar would not move otherwise.
     */
    public void advanceLoad(int steps) {
        if (loading) {
            loadProgress += steps;
            if (loadProgress > loadTotal) {
                loadProgress = loadTotal;
            }
            repaint(0, 0, 176, 208);
            serviceRepaints();
        }
    }

    /**
     * Reads entry level of /res/pr: after a skipped first byte come the skill mask, start screen,
     * row and column, then four dialog lists (a count, then count big-endian shorts), then
     * pointCount screens. Each screen is a skipped byte, its level offset, a skipped byte, an exit
     * count, and four bytes per exit of which the first is skipped.
     */
    public void loadLevel(int level) {
        keyState = 0;
        loading = true;
        loadProgress = 0;
        initLoadProgress(level);
        this.levelNumber = level;
        bonusCount = 0;
        killCount = 0;
        if (!renderer.ready) {
            renderer.load();
        }
        ResourceReader reader = new ResourceReader("/res/pr");
        byte[] data = reader.loadEntry(level);
        reader.close();
        int pos = 1;
        advanceLoad(1);
        skillMask = data[pos++];
        startScreen = data[pos++];
        startRow = data[pos++];
        startCol = data[pos++];
        screenItems = new short[4][];
        for (int i = 0; i < 4; i++) {
            byte count = data[pos++];
            if (count > 0) {
                screenItems[i] = new short[count];
                for (int j = 0; j < count; j++) {
                    // Java evaluates left to right, so the first byte read becomes the high byte
                    // and the second, masked, the low byte.
                    screenItems[i][j] = (short) (data[pos++] << 8 | data[pos++] & 0xFF);
                }
            }
        }
        pointCount = data[pos++];
        levelOffsets = new short[pointCount];
        exits = new int[pointCount][];
        for (int i = 0; i < pointCount; i++) {
            pos++;
            byte offset = data[pos++];
            levelOffsets[i] = (short) offset;
            pos++;
            byte exitCount = data[pos++];
            exits[i] = new int[exitCount];
            for (int j = 0; j < exitCount; j++) {
                pos++;
                byte column = data[pos++];
                byte target = data[pos++];
                byte entry = data[pos++];
                // A negative column (-1 or -2) sign-extends over the upper bits here; changeScreen
                // recovers it by masking bits 16–23 and casting back to byte.
                exits[i][j] = column << 16 | target << 8 | entry;
            }
        }
        advanceLoad(1);
        spawnRow = startRow;
        spawnCol = startCol;
        itemNames = loadStrings(1 + level);
        advanceLoad(1);
        // For levels other than 0, the -1 makes loadScreen take its map from tileMaps or build it,
        // not reuse the current one.
        if (level != 0) {
            currentMap = -1;
        }
        loadScreen(startScreen);
        updateTime();
        // Two-player games skip the intro dialog; otherwise dialog list 0 is selected, and outside
        // the demo its first line starts at once.
        if (btEnabled && state == 17) {
            screen = -1;
        } else {
            dialogLine = 0;
            screen = 0;
            if (!demoMode) {
                nextDialog(true);
            }
        }
        loading = false;
    }

    /**
     * Each screen owns two consecutive records in /res/levels, map data and then entity data,
     * hence the offset doubled.
     */
    public void loadScreen(int screenIndex) {
        this.currentLevel = screenIndex;
        clearScreen();
        ResourceReader reader = new ResourceReader("/res/levels");
        byte[] data = reader.loadEntry(levelOffsets[screenIndex] << 1);
        advanceLoad(1);
        byte[] entityData = reader.readNext();
        reader.close();
        advanceLoad(1);
        byte mapId = data[0];
        // Same map as before: only the cell data is reloaded into the existing TileMap.
        if (currentMap == mapId) {
            tileMap.loadMap(data);
            if (TileMap.sharedBuffer != null) {
                tileMap.refresh(true);
            }
            advanceLoad(1);
        } else {
            currentMap = mapId;
            if (tileMaps[mapId] != null) {
                tileMap = tileMaps[mapId];
                tileMap.loadMap(data);
                if (TileMap.sharedBuffer != null) {
                    tileMap.refresh(true);
                }
            } else {
                // Building a new map: the first entry of /res/tl is shared tile data, and maps
                // above 0 add their own entry and the image /res/ti plus the id.
                ResourceReader tileReader = new ResourceReader("/res/tl");
                byte[] tileData = tileReader.readNext();
                byte[] tileSet = null;
                advanceLoad(1);
                if (mapId > 0) {
                    tileSet = tileReader.loadEntry(mapId);
                }
                tileReader.close();
                String tileImage = null;
                if (mapId > 0) {
                    tileImage = new StringBuffer().append("/res/ti").append(mapId).toString();
                }
                System.gc();
                tileMap = new TileMap(0, 0, 176, 160, true, false, false);
                tileMap.loadTileset(tileData, tileSet, data[0], "/res/ti0", tileImage);
                tileMaps[mapId] = tileMap;
                tileMap.loadMap(data);
            }
            System.gc();
            advanceLoad(1);
        }
        // Both use the x scale (16/3 per pixel), giving the map size in world units.
        mapWidth = pixelToWorldX(tileMap.width);
        mapHeight = pixelToWorldX(tileMap.mapPixelHeight);
        // Actors are pointed at the new map before any entities are created.
        Actor.tiles = tileMap;
        tileMapWidth = pixelToWorldX(tileMap.width);
        tileMapHeight = pixelToWorldY(tileMap.mapPixelHeight);
        loadEntities(entityData, 0);
        advanceLoad(1);
        System.gc();
        // The player is placed at the spawn cell set by loadLevel or changeScreen and entered into
        // the draw order.
        player.alive = true;
        player.posX = columnToWorld(spawnCol);
        player.posY = rowToWorld(spawnRow);
        insertActor(0);
        advanceLoad(1);
        // The second player starts 5 columns from the right edge, on row mapRows-4, facing 0.
        if (btEnabled && state == 17) {
            Actor other = actors[1];
            other.alive = true;
            other.posX = columnToWorld(tileMap.mapCols - 5);
            other.posY = rowToWorld(tileMap.mapRows - 4);
            other.facing = 0;
            insertActor(1);
        }
        renderer.clear();
        renderer.reset();
        EffectManager.idle = true;
        advanceLoad(1);
        focusActor = null;
        nextFlashMove = 0L;
        updateTime();
        // Entering the level's last screen starts dialog list 1, if the level defines it.
        if (screenIndex == pointCount - 1 && screenItems[1] != null) {
            screen = 1;
            dialogLine = 0;
            nextDialog(true);
        }
        // The title demo replaces the screen's spawners with one looping spawner of sprite 31
        // (which loadSprites marks in demo mode), 60 pixels right of the player, with two scripts
        // made of a single type-4 event each.
        if (inMenu) {
            // spawner for the title demo
            Spawner spawner = entities[0] = new Spawner();
            entityCount = 1;
            spawner.active = true;
            spawner.looping = true;
            spawner.maxAlive = 2;
            spawner.spawnCount = 2;
            spawner.spriteId = 31;
            spawner.x = (short) (toPixelX(player.posX) + 60);
            spawner.y = (short) toPixelY(player.posY);
            Event command = new Event();
            command.type = 4;
            Behavior script = new Behavior();
            script.firstEvent = command;
            spawner.scripts = new Behavior[2];
            spawner.scripts[0] = script;
            Event secondCommand = new Event();
            secondCommand.type = 4;
            Behavior secondScript = new Behavior();
            secondScript.firstEvent = secondCommand;
            spawner.scripts[1] = secondScript;
        }
    }

    /**
     * Releases the previous screen's spawners, actors and draw order and resets the pool marks;
     * the banks themselves stay until loadSprites drops those no longer marked, so sprites that
     * are needed again are not reread.
     */
    public void clearScreen() {
        Spawner.reset();
        if (entities != null) {
            for (int i = entities.length - 1; i >= 0; i--) {
                entities[i] = null;
            }
            entities = null;
        }
        secondFocus = null;
        for (int i = 1; i < actors.length; i++) {
            Actor actor = actors[i];
            // Actors in group 0 survive a screen change, and slot 0 is never visited.
            if (actor != null && actor.group != 0) {
                actor.def = null;
                actor.frameCurrent = null;
                actor.limbs = null;
                actor.spawner = null;
                actor.dying = false;
                actor.alive = false;
                actor.stunTicks = 0;
                actors[i] = null;
            }
        }
        for (int i = actorOrder.length - 1; i >= 0; i--) {
            actorOrder[i] = -1;
        }
        System.gc();
        for (int i = 255; i > 0; i--) {
            spriteLoaded[i] = false;
        }
        for (int i = 255; i >= 0; i--) {
            tileUse[i] = 0;
        }
        for (int i = 255; i >= 0; i--) {
            sheetLoaded[i] = false;
        }
    }

    /**
     * Builds the player only when none exists or on the level's screen 0. Then it parses spawners,
     * each a flags byte (bit 2 boss, bit 1 respawn, bit 0 active), y in 10-pixel rows, x in
     * 20-pixel columns, spawn count, max alive, delay in seconds, sprite id and a 4-byte trigger,
     * followed by scripts of a 4-byte header, a command count and 5-byte commands. Example: one
     * script with two commands takes 27 bytes.
     */
    public void loadEntities(byte[] data, int offset) {
        if (player == null || currentLevel == 0) {
            player = new Actor();
            player.init(0, 0, 0, 0);
            cameraTarget = player;
            actors[0] = player;
            player.attackKind = colorIndex;
            Behavior.player = player;
            Actor.player = player;
        }
        // Two-player setup: slot 1 uses sprite 27, the camera follows this device's own slot, and
        // tokens become 4.
        if (btEnabled && state == 17) {
            actors[0] = player;
            actors[1] = new Actor();
            actors[1].init(0, 0, 0, 0);
            actors[1].attackKind = 0;
            actors[1].facing = 0;
            spriteLoaded[27] = true;
            cameraTarget = actors[playerSlot];
            tokens = 4;
        }
        advanceLoad(1);
        int pos = offset;
        entityCount = data[pos++];
        entities = new Spawner[entityCount];
        for (int i = 0; i < entityCount; i++) {
            Spawner spawner = entities[i] = new Spawner();
            spawner.isBoss = (data[pos] & 4) != 0;
            spawner.respawn = (data[pos] & 2) != 0;
            spawner.active = (data[pos++] & 1) != 0;
            spawner.y = (short) (data[pos++] * 10);
            spawner.x = (short) (data[pos++] * 20);
            spawner.spawnCount = data[pos++];
            spawner.maxAlive = data[pos++];
            spawner.delay = (short) (data[pos++] * 1000);
            spawner.spriteId = data[pos++];
            // Marking the sprite here is what makes loadSprites load its bank.
            spriteLoaded[spawner.spriteId] = true;
            spawner.trigger = new Behavior(data, pos);
            pos += 4;
            byte scriptCount = data[pos++];
            spawner.scripts = new Behavior[scriptCount];
            for (int j = 0; j < scriptCount; j++) {
                spawner.scripts[j] = new Behavior(data, pos);
                pos += 4;
                byte commandCount = data[pos++];
                // Commands are chained in file order through next, starting from firstEvent.
                Event previous = null;
                for (int k = 0; k < commandCount; k++) {
                    Event command = new Event(null, data, pos);
                    pos += 5;
                    if (previous == null) {
                        spawner.scripts[j].firstEvent = command;
                    } else {
                        previous.next = command;
                    }
                    previous = command;
                }
            }
        }
        advanceLoad(1);
        loadSprites();
    }

    /**
     * Frees unneeded layers before loading anything so memory is released first. It then loads
     * marked layers from /res/sp while counting their shape references, frees shapes with no
     * references, and loads missing shapes from /res/bp.
     */
    public void loadSprites() {
        for (int i = 255; i >= 0; i--) {
            if (!spriteLoaded[i] && spriteBanks[i] != null) {
                spriteBanks[i] = null;
            }
        }
        System.gc();
        if (demoMode) {
            spriteLoaded[31] = true;
        }
        ResourceReader reader = new ResourceReader("/res/sp");
        for (int i = 0; i < 256; i++) {
            if (spriteLoaded[i]) {
                Layer layer = spriteBanks[i];
                if (layer == null) {
                    layer = new Layer(reader, i);
                    // Stored under the kind the layer reports rather than the loop index.
                    spriteBanks[layer.kind] = layer;
                }
                for (int j = layer.count - 1; j >= 0; j--) {
                    tileUse[layer.shapeIds[j]]++;
                }
            }
        }
        reader.close();
        advanceLoad(1);
        for (int i = 255; i >= 0; i--) {
            if (tileUse[i] == 0 && tileBanks[i] != null) {
                tileBanks[i] = null;
            }
        }
        System.gc();
        ResourceReader partReader = new ResourceReader("/res/bp");
        for (int i = 0; i < 256; i++) {
            if (tileUse[i] != 0 && tileBanks[i] == null) {
                tileBanks[i] = new Shape(partReader, i);
            }
        }
        partReader.close();
        advanceLoad(1);
        for (int i = 255; i >= 0; i--) {
            if (spriteLoaded[i]) {
                // Runs only after all shapes are present, since it goes through every loaded
                // layer.
                spriteBanks[i].markTiles();
            }
        }
        // The player's definition is applied once, when its def is still null.
        if (actors[0] != null && actors[0].def == null) {
            actors[0].applyDefinition(spriteBanks[0]);
        }
        // The second player uses bank 27 with 10 health but shares the player's offsets and marks.
        if (btEnabled && state == 17) {
            actors[1].applyDefinition(spriteBanks[27]);
            Actor other = actors[1];
            actors[1].maxHealth = 10;
            other.health = 10;
            actors[1].def.offsets = player.def.offsets;
            actors[1].def.marks = player.def.marks;
        }
        advanceLoad(1);
        loadSheets();
    }

    /**
     * Loads each marked sheet that is not cached or still awaits a recoloured copy. It reads the
     * next /res/spI entry in sequence when the index follows the last one read, and seeks
     * otherwise; for sheets 3, 4 and 7, entries 3 and 7 are sought and 4 is read in sequence.
     */
    public void loadSheets() {
        byte[] buffer = new byte[2096];
        byte[] palette = new byte[64];
        // Palette id cache starts at -1 so the first palette lookup always reads.
        palette[63] = -1;
        int last = -1;
        int base = 0;
        int shift = 5;
        ResourceReader reader = new ResourceReader("/res/spI");
        ResourceReader paletteReader = new ResourceReader("/res/pl");
        advanceLoad(1);
        for (int i = 0; i < 256; i++) {
            if (sheetLoaded[i] && (sheetImages[i] == null || sheetFlags[i] < 0)) {
                int length;
                if (i == last + 1) {
                    length = reader.readInto(buffer);
                } else {
                    length = reader.readEntryInto(i - (base << shift), buffer);
                }
                sheetImages[i] = Image.createImage(buffer, 0, length);
                last = i;
                advanceLoad(1);
                if (sheetFlags[i] < 0) {
                    // The buffer still holds the PNG just decoded, so the recoloured copy is built
                    // from the same bytes.
                    createPalettedImage(i, buffer, length, paletteReader, palette, false);
                }
            }
        }
        if (reader != null) {
            reader.close();
        }
        paletteReader.close();
        advanceLoad(1);
        System.gc();
    }

    /**
     * Palette id is -flag-1, so flag -3 uses palette 2. The palette entry is read only when the id
     * differs from the one cached in palette[63], and patchPalette rewrites the buffer in place
     * before the copy is made.
     */
    public void createPalettedImage(int index, byte[] data, int length, ResourceReader reader, byte[] palette,
            boolean alt) {
        // palette[62] holds the cached palette length, palette[63] its id
        int paletteId = -sheetFlags[index] - 1;
        int paletteLength;
        if (paletteId != palette[63]) {
            paletteLength = reader.readEntryInto(paletteId, palette);
            palette[62] = (byte) paletteLength;
            palette[63] = (byte) paletteId;
        } else {
            paletteLength = palette[62];
        }
        patchPalette(data, palette, 0, paletteLength);
        Image[] targets = alt ? altImages : extraImages;
        int slot;
        // Takes the first empty slot of the target pool and throws Error when all 256 are in use.
        for (slot = 0; slot < 256 && targets[slot] != null; slot++) {}
        if (slot == 256) {
            throw new Error();
        }
        // A positive flag now records slot+1, so loadSheets will not recolour this sheet again.
        sheetFlags[index] = (byte) (slot + 1);
        targets[slot] = Image.createImage(data, 0, length);
    }

    /**
     * Slot 11 is loaded only in demo mode, so it acts as the "already loaded" mark. HUD slots 0–9
     * are released first to make room, and skip() keeps the reader aligned with the slot index for
     * any image not loaded.
     */
    public void loadMenuImages() {
        if (images[11] != null) {
            return;
        }
        for (int i = 0; i < 10; i++) {
            images[i] = null;
        }
        ResourceReader reader = new ResourceReader("/res/aU");
        for (int i = 10; i < 17; i++) {
            if (images[i] == null && (i > 11 || demoMode)) {
                images[i] = Image.createImage(reader.readNext(), 0, reader.buffer.length);
            } else {
                reader.skip();
            }
        }
        reader.close();
    }

    /**
     * The first two entries of /res/aG are data, the colour marker positions and the projectile
     * strengths; ten HUD images follow, each decoded from one shared 4096-byte buffer.
     */
    public void loadHudImages() {
        if (images[0] != null) {
            return;
        }
        ResourceReader reader = new ResourceReader("/res/aG");
        colorPos = reader.readNext();
        EffectManager.projectileStrengths = reader.readNext();
        reader.buffer = null;
        byte[] buffer = new byte[4096];
        for (int i = 0; i < 10; i++) {
            if (images[i] == null) {
                int length = reader.readInto(buffer);
                images[i] = Image.createImage(buffer, 0, length);
            } else {
                reader.skip();
            }
        }
        reader.close();
        System.gc();
    }

    /**
     * Repeats are handled as fresh presses, so holding a key keeps moving the menu or advancing
     * dialog.
     */
    protected void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    protected void keyPressed(int keyCode) {
        this.lastKeyCode = keyCode;
        // Key -7 is never passed to getGameAction; it is the pause key during play.
        if (keyCode != -7) {
            gameAction = getGameAction(keyCode);
        } else {
            gameAction = 0;
        }
        // Keys are ignored while loading and until the splash has given way to the first frame.
        if (!loading && splash == null) {
            if (inMenu) {
                menuKey(keyCode);
            } else if (keyCode != -7 && screen != -1) {
                if (gameAction == FIRE || keyCode == 53 || keyCode == -6) {
                    nextDialog(false);
                }
            } else if (gameAction != 0 && gameAction < 9 && keyCode != 35 && keyCode != 42 && keyCode != -7) {
                switch (gameAction) {
                    case UP:
                        keyState |= 2;
                        break;
                    case LEFT:
                        keyState |= 8;
                        break;
                    case RIGHT:
                        keyState |= 0x10;
                        break;
                    case DOWN:
                        keyState |= 4;
                        break;
                    case FIRE:
                        keyState |= 1;
                        break;
                    default:
                        break;
                }
            } else {
                // Keypad fallback: 2, 4, 6, 8 are directions, 5 is fire, and 1, 3, 7, 9 set two
                // direction bits at once for diagonals.
                switch (keyCode) {
                    case -7:
                        if (btEnabled && state == 17) {
                            btSession.requestPause();
                            break;
                        }
                        pendingState = 9;
                        break;
                    case 35:
                        keyState |= 0x40;
                        break;
                    case 42:
                        keyState |= 0x20;
                        break;
                    case 49:
                        keyState |= 2;
                        keyState |= 8;
                        break;
                    case 50:
                        keyState |= 2;
                        break;
                    case 51:
                        keyState |= 2;
                        keyState |= 0x10;
                        break;
                    case 52:
                        keyState |= 8;
                        break;
                    case 53:
                        keyState |= 1;
                        break;
                    case 54:
                        keyState |= 0x10;
                        break;
                    case 55:
                        keyState |= 4;
                        keyState |= 8;
                        break;
                    case 56:
                        keyState |= 4;
                        break;
                    case 57:
                        keyState |= 4;
                        keyState |= 0x10;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    protected void keyReleased(int keyCode) {
        lastKeyCode = 0;
        gameAction = 0;
        // Bits are cleared in any mode except the menu, so a key released during dialog does not
        // stay set.
        if (!inMenu) {
            int action = 0;
            if (keyCode != -7) {
                action = getGameAction(keyCode);
            }
            // Uses the same exclusions as keyPressed so each release clears the bit its press set.
            if (action != 0 && action < 9 && keyCode != 35 && keyCode != 42 && keyCode != -7) {
                switch (getGameAction(keyCode)) {
                    case UP:
                        keyState &= ~2;
                        break;
                    case LEFT:
                        keyState &= ~8;
                        break;
                    case RIGHT:
                        keyState &= ~0x10;
                        break;
                    case DOWN:
                        keyState &= ~4;
                        break;
                    case FIRE:
                        keyState &= ~1;
                        break;
                    default:
                        break;
                }
            } else if (keyCode == 35) {
                keyState &= ~0x40;
            } else if (keyCode == 42) {
                keyState &= ~0x20;
            } else if (keyCode == 49) {
                keyState &= ~2;
                keyState &= ~8;
            } else if (keyCode == 51) {
                keyState &= ~2;
                keyState &= ~0x10;
            } else if (keyCode == 55) {
                keyState &= ~4;
                keyState &= ~8;
            } else if (keyCode == 57) {
                keyState &= ~4;
                keyState &= ~0x10;
            } else if (keyCode == 50) {
                keyState &= ~2;
            } else if (keyCode == 56) {
                keyState &= ~4;
            } else if (keyCode == 52) {
                keyState &= ~8;
            } else if (keyCode == 54) {
                keyState &= ~0x10;
            } else if (keyCode == 53) {
                keyState &= ~1;
            }
        }
    }

    // writes the score as seven digits plus a trailing zero
    private void formatScore() {
        int value = this.score;
        int digit = 0;
        int pos = 0;
        // Counts each decimal place by repeated subtraction from a million down to one. Example:
        // 1234 gives "0001234" plus the trailing '0', shown as 12340; ten million or more makes
        // the first character go past '9'.
        for (int divisor = 1000000; divisor > 0; divisor /= 10) {
            for (; value >= divisor; value -= divisor) {
                digit++;
            }
            digitBuffer[pos++] = (char) (48 + digit);
            digit = 0;
        }
        digitBuffer[pos] = '0';
    }

    public void menuKey(int keyCode) {
        if (handleBtKey(keyCode)) {
            return;
        }
        hudDirty = true;
        // Key -6 selects the current item directly, whatever action it maps to.
        if (keyCode == -6) {
            selectMenuItem();
        } else if (menuLabels != null) {
            int action = getGameAction(keyCode);
            switch (action) {
                case UP:
                    // Moves up past disabled items, wraps to the last label, then skips disabled
                    // items again. Example: with items 0, 2, 3 and 4 enabled and no session items,
                    // UP from 0 goes to -1, then 7, then down to 4.
                    selectedItem--;
                    while (selectedItem >= 0 && !optionEnabled[selectedItem]) {
                        selectedItem--;
                    }
                    if (selectedItem < 0) {
                        selectedItem = (byte) (menuLabels.length - 1);
                    }
                    while (selectedItem >= 0 && !optionEnabled[selectedItem]) {
                        selectedItem--;
                    }
                    break;
                case LEFT:
                case RIGHT:
                    // Only items with an option list cycle, wrapping at either end.
                    if (menuOptions[selectedItem] != null) {
                        if (action == RIGHT) {
                            if (++optionIndex[selectedItem] >= menuOptions[selectedItem].length) {
                                optionIndex[selectedItem] = 0;
                            }
                        } else if (--optionIndex[selectedItem] < 0) {
                            optionIndex[selectedItem] = (byte) (menuOptions[selectedItem].length - 1);
                        }
                    }
                    // The music item has two choices, so either direction simply toggles music.
                    if (selectedItem == 4) {
                        musicOn = !musicOn;
                        if (musicOn) {
                            playSound(4);
                            break;
                        }
                        stopSound();
                        break;
                    }
                    if (selectedItem == 8) {
                        vibrationOn = !vibrationOn;
                        vibrate(50, 300);
                        break;
                    }
                    // Levels at or above difficulty are locked: with difficulty 3, RIGHT from
                    // option 2 wraps to 0 and LEFT from 0 lands on 2.
                    if (selectedItem == 3 && optionIndex[selectedItem] >= difficulty) {
                        optionIndex[selectedItem] = action == RIGHT ? (byte) 0 : (byte) (difficulty - 1);
                    }
                    break;
                case DOWN:
                    // Same scheme as UP in the other direction, wrapping back to item 0.
                    selectedItem++;
                    while (selectedItem < optionEnabled.length && !optionEnabled[selectedItem]) {
                        selectedItem++;
                    }
                    if (selectedItem >= menuLabels.length) {
                        selectedItem = 0;
                    }
                    while (selectedItem < optionEnabled.length && !optionEnabled[selectedItem]) {
                        selectedItem++;
                    }
                    break;
                case FIRE:
                    selectMenuItem();
                    break;
                default:
                    break;
            }
        }
        // The demo repaints every frame from run(), so only the pause menu needs a repaint here.
        if (!demoMode) {
            repaint(0, 0, 176, 208);
        }
    }

    /**
     * While a session is connecting, every menu key is swallowed; only -7 acts, selecting the
     * current item (close session or exit).
     */
    public boolean handleBtKey(int keyCode) {
        if (btEnabled && state != 0 && state != 13 && state != 14 && inMenu) {
            if (keyCode == -7) {
                selectMenuItem();
            }
            return true;
        }
        return false;
    }

    /**
     * Session pause menus offer only resume (item 1) and cancel (item 0). Otherwise, items 2 and 3
     * queue a game start for run(); resumeGame does nothing in demo mode, so from the title they
     * only queue.
     */
    public void selectMenuItem() {
        if (btEnabled && (state == 13 || state == 14)) {
            if (selectedItem == 1) {
                btSession.resume();
            } else if (selectedItem == 0) {
                btSession.cancel();
            }
        } else {
            switch (selectedItem) {
                case 0:
                    exit();
                    break;
                case 1:
                    resumeGame();
                    break;
                case 2:
                    resumeGame();
                    pendingState = 5;
                    stateArg = 0;
                    break;
                case 3:
                    resumeGame();
                    pendingState = 6;
                    stateArg = optionIndex[selectedItem];
                    break;
                // Selecting the music item steps its choice back one and toggles music, matching a
                // LEFT press.
                case 4:
                    if (--optionIndex[selectedItem] < 0) {
                        optionIndex[selectedItem] = (byte) (menuOptions[selectedItem].length - 1);
                    }
                    musicOn = !musicOn;
                    if (musicOn) {
                        playSound(4);
                        break;
                    }
                    stopSound();
                    break;
                case 8:
                    if (--optionIndex[selectedItem] < 0) {
                        optionIndex[selectedItem] = (byte) (menuOptions[selectedItem].length - 1);
                    }
                    vibrationOn = !vibrationOn;
                    vibrate(50, 300);
                    break;
                default:
                    break;
            }
            if (btEnabled) {
                switch (selectedItem) {
                    case 5:
                        pendingState = 11;
                        break;
                    case 6:
                        pendingState = 12;
                        break;
                    case 7:
                        btSession.close();
                        break;
                    default:
                        break;
                }
                // Menus opened by showPauseMenu or showBtMenu stop the thread, so it must be
                // restarted for run() to dispatch the queued state.
                if (!demoMode) {
                    startThread();
                }
            }
        }
    }

    /**
     * Shows one panel every 4000 ms. It starts with titleStep -1 and stepStartTime 0, so the first
     * frame moves to step 0. Steps 1 and 2 show images 11 and 10, 3 the high scores, 4 and 5 text
     * panels, 6 only the demo, and 7 restarts the cycle.
     */
    public void drawTitle(Graphics graphics) {
        graphics.setColor(0);
        graphics.setFont(smallFont);
        if (now - stepStartTime >= 4000L) {
            titleStep++;
            stepStartTime = now;
        }
        switch (titleStep) {
            case 0:
                // True only on the frame step 0 began, so the player fires and the effect spawns
                // once per cycle.
                if (stepStartTime == now) {
                    player.tryFire();
                    renderer.spawn((short) 1058, 20, player.posX + 300, player.posY - 10);
                }
                break;
            case 1:
                // A missing image skips its step at once, without resetting the timer, so the next
                // step uses the time left.
                if (images[11] == null) {
                    titleStep++;
                    break;
                }
                graphics.drawImage(images[11], 88 - (images[11].getWidth() >> 1), 10, 20);
                break;
            case 2:
                if (images[10] == null) {
                    titleStep++;
                    break;
                }
                graphics.drawImage(images[10], 88, 26, 17);
                break;
            case 3:
                drawOutlined(graphics, strings[18], 88, 5, 17, 16777215);
                for (int i = 0; i < 5; i++) {
                    // Scores are stored in tens, so a "0" is appended: the default 5000 shows as
                    // 50000.
                    drawOutlined(graphics, new StringBuffer().append(String.valueOf(highScores[i])).append("0").toString(),
                            88, 35 + i * 14, 33, 16777215);
                }
                break;
            case 4:
                {
                    int y = 18;
                    drawOutlined(graphics, strings[26], 88, 5, 17, 16777215);
                    drawOutlined(graphics, strings[30], 40, y, 20, 16777215);
                    y += 14;
                    drawOutlined(graphics, strings[32], 40, y, 20, 16777215);
                    y += 14;
                    drawOutlined(graphics, strings[28], 40, y, 20, 16777215);
                    y += 14;
                    drawOutlined(graphics, strings[34], 40, y, 20, 16777215);
                    y += 14;
                    drawOutlined(graphics, strings[31], 40, y, 20, 16777215);
                    y += 14;
                    drawOutlined(graphics, strings[36], 40, y, 20, 16777215);
                    y += 14;
                    drawOutlined(graphics, strings[37], 40, y, 20, 16777215);
                    break;
                }
            case 5:
                drawOutlined(graphics, strings[39], 88, 10, 17, 16777215);
                drawOutlined(graphics, strings[40], 88, 30, 17, 16777215);
                drawOutlined(graphics, strings[41], 88, 45, 17, 16777215);
                drawOutlined(graphics, strings[42], 88, 59, 17, 16777215);
                drawOutlined(graphics, strings[43], 88, 73, 17, 16777215);
                break;
            case 7:
                titleStep = -1;
                stepStartTime = 0L;
                break;
            default:
                break;
        }
    }

    /**
     * Draws the selected label centred at y 178 with any %U replaced by the current option,
     * between images 13 and 14. Arrows 15 and 16 appear when the item has more than one choice;
     * for the level item they need more than one level unlocked.
     */
    public void drawMenu(Graphics graphics) {
        String label = menuLabels[selectedItem];
        if (menuOptions[selectedItem] != null) {
            label = replaceParam(label, menuOptions[selectedItem][optionIndex[selectedItem]]);
        }
        int labelWidth = largeFont.stringWidth(label);
        graphics.setFont(largeFont);
        graphics.setColor(16777215);
        graphics.drawString(label, 88 - (labelWidth >> 1), 178, 20);
        graphics.drawImage(images[13], 88 - (images[13].getWidth() >> 1), 175, 36);
        graphics.drawImage(images[14], 88 - (images[14].getWidth() >> 1), 194, 20);
        if (menuOptions != null && menuOptions[selectedItem] != null && menuOptions[selectedItem].length != 1
                && (selectedItem != 3 || difficulty > 1)) {
            int halfHeight = largeFont.getHeight() >> 1;
            graphics.drawImage(images[15], 88 - (labelWidth >> 1) - 5, 178 + halfHeight, 10);
            graphics.drawImage(images[16], 88 + (labelWidth >> 1) + 3, 178 + halfHeight, 6);
        }
        if (btEnabled) {
            String message = "";
            int show = 0;
            if (state == 11) {
                message = strings[12];
                show = 1;
            } else if (state == 12) {
                message = strings[13];
                show = 1;
            }
            if (show != 0) {
                drawBubble(graphics, 88, 130, message, false);
            }
        }
    }

    /**
     * In menus it draws a black 48-pixel strip below y 160 with border lines and image 12 at both
     * ends. During play it draws the panel, action icon, health meter, score, tokens, pips and
     * colour markers.
     */
    public void drawHud(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        if (inMenu) {
            graphics.setColor(0);
            graphics.fillRect(0, 160, 176, 48);
            graphics.setColor(15649860);
            graphics.drawLine(0, 160, 176, 160);
            graphics.setColor(14505216);
            graphics.drawLine(0, 161, 176, 161);
            graphics.setColor(14513920);
            graphics.drawLine(5, 207, 171, 207);
            graphics.setColor(14505216);
            graphics.drawLine(5, 206, 171, 206);
            graphics.drawImage(images[12], 1, 160, 20);
            graphics.setClip(0, 0, 176, 208);
            drawTransformed(graphics, images[12], 174, 160, 24, 8192);
            return;
        }
        graphics.drawImage(images[0], 0, 160, 20);
        if (screen != -1 && screen < 4) {
            int icon = -1;
            if (actionFlag == 256) {
                icon = 3;
            } else if (actionFlag == 512) {
                icon = 9;
            }
            if (icon != -1) {
                graphics.drawImage(images[icon], 126, 163, 20);
            }
        }
        graphics.setColor(0);
        // Covers the top of the 40-pixel meter by 4 pixels per missing point: health 7 of 10
        // covers 12 pixels.
        graphics.fillRect(168, 164, 7, (10 - cameraTarget.health) * 4);
        formatScore();
        int x = 63;
        for (int i = 0; i < digitBuffer.length; i++) {
            int digit = digitBuffer[i] - 48;
            // Image 1 is a strip of 5-pixel digits; a 5×16 clip window shows one, for example
            // digit 3 is drawn from x-15.
            graphics.setClip(x, 174, 5, 16);
            graphics.drawImage(images[1], x - 5 * digit, 174, 0x10 | 4);
            x += 6;
        }
        graphics.setClip(97, 193, 5, 16);
        graphics.drawImage(images[1], 97 - 5 * tokens, 193, 0x10 | 4);
        graphics.setClip(0, 0, 176, 208);
        if (colorStates != null) {
            // Pips for the selected colour are capped at six, the same as negative counts.
            byte count = colorStates[colorIndex];
            if (count < 0 || count > 6) {
                count = 6;
            }
            for (int i = 0; i < count; i++) {
                graphics.drawImage(images[2], 8 + i * 5, 191, 0x10 | 4);
            }
        }
        int color = 0;
        // The selected colour is green and any other non-zero entry orange; entries at 0 other
        // than the selected one are not drawn.
        for (int i = 0; i < 7; i++) {
            if (i == colorIndex) {
                color = 65280;
            } else if (colorStates[i] != 0) {
                color = 16746496;
            }
            if (color != 0) {
                graphics.setColor(color);
                graphics.fillRect(colorPos[i << 1], 160 + colorPos[(i << 1) + 1], 4, 4);
                color = 0;
            }
        }
    }

    /**
     * Scales progress to a bar up to 155 pixels: 11 of 33 steps gives 51. The bar sits lower while
     * the splash shows and higher afterwards.
     */
    public void drawLoading(Graphics graphics, boolean splashScreen) {
        graphics.setClip(0, 0, 176, 208);
        int barWidth = 0;
        if (loadTotal != 0) {
            barWidth = loadProgress * 155 / loadTotal;
        }
        if (splashScreen) {
            graphics.setColor(16777215);
            graphics.fillRect(5, 157, 166, 18);
            graphics.setColor(0);
            graphics.drawRect(8, 160, 160, 12);
            graphics.fillRect(11, 163, barWidth, 7);
        } else {
            graphics.setColor(16777215);
            graphics.fillRect(5, 127, 166, 18);
            graphics.setColor(0);
            graphics.drawRect(8, 130, 160, 12);
            graphics.fillRect(11, 133, barWidth, 7);
        }
    }

    // handles dialog lines that start with '$': target digit followed by an event code
    public void drawScriptEvent(Graphics graphics, int target, char code) {
        // 'L' moves string 15 to a random spot in the play area every 250 ms and ends after 5
        // seconds.
        if (code == 'L') {
            if (now > nextFlashMove) {
                messageX = 0 + Math.abs(Behavior.random.nextInt()) % 176;
                messageY = 0 + Math.abs(Behavior.random.nextInt()) % 160;
                nextFlashMove = now + 250L;
            }
            graphics.drawString(strings[15], messageX, messageY, 20);
            if (messageEnd == 0L) {
                messageEnd = now + 5000L;
            } else if (now > messageEnd) {
                messageEnd = 0L;
                nextDialog(false);
            }
        } else if (code == 'E') {
            // 'E' on its first frame spawns an effect and adds 8 to the ten cells in rows 2–6,
            // columns 14–15, marking them for redraw; it ends after 3 seconds.
            if (messageEnd == 0L) {
                renderer.spawn((short) 18, 20, pixelToWorldX(302), pixelToWorldY(50));
                for (int row = 2; row <= 6; row++) {
                    for (int col = 14; col <= 15; col++) {
                        tileMap.tileGrid[row][col] += 8;
                        tileMap.markDirty(row, col);
                    }
                }
                messageEnd = now + 3000L;
            } else if (now > messageEnd) {
                flashOn = false;
                messageEnd = 0L;
                nextDialog(false);
            }
        } else {
            // Any other code anchors an icon to an actor: target 0 the camera target, 1
            // secondFocus, 2 the fixed map point (302, 26).
            Actor actor = cameraTarget;
            if (target == 1) {
                actor = secondFocus;
            } else if (target == 2) {
                actor = null;
            }
            if (actor == null) {
                messageX = tileMap.toScreenX(302);
                messageY = tileMap.toScreenY(26);
            } else {
                messageX = tileMap.toScreenX(toPixelX(actor.posX)) + (actor.def.flags >> 1);
                messageY = tileMap.toScreenY(toPixelY(actor.posY)) - actor.def.height;
            }
            int icon = -1;
            switch (code) {
                case '!':
                    icon = 7;
                    break;
                case 'A':
                    {
                        // nextFlashMove set to -1 makes the part-state change run once per event.
                        if (nextFlashMove != -1L) {
                            secondFocus.setPartStates(6, true, false);
                            nextFlashMove = -1L;
                        }
                        secondFocus.advanceAnimation(0);
                        break;
                    }
                case 'M':
                    icon = 4;
                    break;
                case 'P':
                    icon = 5;
                    break;
                case 'S':
                    icon = 4;
                    break;
                default:
                    break;
            }
            Image image = null;
            if (icon >= 0) {
                image = images[icon];
            }
            // Blinks 400 ms on and 100 ms off; the event ends after 3 seconds.
            if (now > flashTime) {
                flashOn = !flashOn;
                flashTime = now + (flashOn ? 400 : 100);
            }
            if (messageEnd == 0L) {
                messageEnd = now + 3000L;
            } else if (now > messageEnd) {
                flashOn = false;
                messageEnd = 0L;
                nextDialog(false);
            }
            if (flashOn && image != null) {
                graphics.drawImage(image, messageX, messageY, 33);
            }
        }
    }

    /**
     * Builds the line text lazily after nextDialog clears it: none for the tally screen, the
     * result text for screen 6, or the item name from the entry's low byte. A text starting with
     * '$' is handled as a script event.
     */
    public void drawDialog(Graphics graphics) {
        if (messageBuffer == null) {
            messageBuffer = new StringBuffer();
            switch (screen) {
                case 4:
                    messageBuffer = null;
                    break;
                case 6:
                    {
                        messageBuffer.append(playerName);
                        break;
                    }
                default:
                    {
                        int index = screenItems[screen][dialogLine] & 0xff;
                        messageBuffer.append(itemNames[index]);
                        break;
                    }
            }
        }
        // Flag 512 moves the camera toward secondFocus, or toward map x 302 when none is set.
        if (actionFlag == 512) {
            if (secondFocus != null) {
                cameraX = toPixelX(player.posX - secondFocus.posX);
            } else {
                cameraX = toPixelX(player.posX) - 302;
            }
        } else {
            cameraTarget.updateBubble();
        }
        if (messageBuffer != null && messageBuffer.length() > 0 && messageBuffer.charAt(0) == '$') {
            drawScriptEvent(graphics, messageBuffer.charAt(1) - 48, messageBuffer.charAt(2));
        } else if (screen == 4) {
            String title = replaceParam(strings[44], String.valueOf(levelNumber + 1));
            int color = 16777215;
            graphics.setFont(smallFont);
            drawOutlined(graphics, title, 88, 15, 17, color);
            // Each bonus and each kill shows 500 points; nextDialog adds the total divided by ten,
            // since score is kept in tens.
            String bonusLabel = replaceParam(strings[45], String.valueOf(bonusCount));
            String bonusPoints = String.valueOf(bonusCount * 500);
            drawOutlined(graphics, bonusLabel, 10, 45, 20, color);
            drawOutlined(graphics, bonusPoints, 166, 45, 24, color);
            String killLabel = replaceParam(strings[46], String.valueOf(killCount));
            String killPoints = String.valueOf(killCount * 500);
            drawOutlined(graphics, killLabel, 10, 60, 20, color);
            drawOutlined(graphics, killPoints, 166, 60, 24, color);
            graphics.setColor(color);
            graphics.fillRect(10, 110, 156, 3);
            drawOutlined(graphics, strings[52], 10, 120, 20, color);
            drawOutlined(graphics, String.valueOf(killCount * 500 + bonusCount * 500), 166, 120, 24, color);
        } else if (messageBuffer != null && messageBuffer.length() > 0) {
            drawSpeechBubble(graphics, 88, 140, messageBuffer.toString(), true, true, 136, 150);
        }
        // Dialog sets the map's scroll step to 12; nextDialog sets it back to 6 when the list
        // ends.
        tileMap.scrollStep = 12;
    }

    /**
     * Wraps the text within 146×125 pixels, centred from y 18, with a 3-pixel gap between lines
     * and a shadow in colour 0, then puts string 5 in the bottom right corner.
     */
    public void drawMessageBox(String text, Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(10, 10, 156, 140);
        graphics.setColor(16777215);
        graphics.drawRect(10, 10, 155, 139);
        drawWrappedText(graphics, text, 88, 18, 146, 125, currentFont, 3, true, 17, 16777215, 0);
        graphics.setColor(16777215);
        graphics.drawString(strings[5], 161, 145, 40);
    }

    // inserts an actor into the draw order, sorted by descending y
    public void insertActor(int index) {
        // Places the index at the first empty slot, or in front of the first actor with a lower
        // posY, moving later entries one slot right until the empty slot is reached. Example: [2,
        // 0, -1] with y 50 and 30, inserting actor 3 at y 40, gives [2, 3, 0, -1].
        int shifting = 0;
        byte carried = -1;
        for (int i = 0; i < actorOrder.length; i++) {
            if (shifting == 0 && actorOrder[i] < 0) {
                actorOrder[i] = (byte) index;
                break;
            }
            if (shifting == 0 && i >= 0 && actors[actorOrder[i]].posY < actors[index].posY) {
                carried = actorOrder[i];
                actorOrder[i] = (byte) index;
                shifting = 1;
            } else if (shifting != 0) {
                byte previous = carried;
                carried = actorOrder[i];
                actorOrder[i] = previous;
                if (previous < 0) {
                    return;
                }
            }
        }
    }

    // moves an actor within the draw order after its y changed
    public void resortActor(int index) {
        // Looks at the actor's neighbours: direction -1 if the one before it has a lower posY, +1
        // if the one after it has a higher posY.
        int direction = 0;
        int pos = -1;
        int y = actors[index].posY;
        for (int i = actors.length - 1; i >= 0; i--) {
            if (actorOrder[i] == index) {
                if (i > 0 && actors[actorOrder[i - 1]].posY < y) {
                    direction = -1;
                    pos = i;
                } else if (i < actors.length - 2 && actorOrder[i + 1] >= 0 && actors[actorOrder[i + 1]].posY > y) {
                    direction = 1;
                    pos = i;
                }
            }
        }
        // Swaps the entry one slot at a time in the chosen direction. It stops at index 0, at
        // length-2, or when the neighbour checks no longer call for another swap.
        while (direction != 0) {
            byte swap = actorOrder[pos];
            actorOrder[pos] = actorOrder[pos + direction];
            actorOrder[pos + direction] = swap;
            pos += direction;
            if (pos != 0 && pos != actors.length - 2) {
                if (actors[actorOrder[pos - 1]].posY >= y) {
                    direction = 0;
                    continue;
                }
                if (actors[actorOrder[pos + 1]].posY > y && actorOrder[pos + 1] >= 0) {
                    continue;
                }
                direction = 0;
                continue;
            }
            direction = 0;
        }
    }

    /**
     * Closes the gap left by the removed index and puts -1 in the last slot; if the index is
     * absent, only the last slot changes.
     */
    public void removeActor(int index) {
        int shifting = 0;
        for (int i = 0; i < actors.length - 1; i++) {
            if (shifting != 0 || actorOrder[i] == index) {
                actorOrder[i] = actorOrder[i + 1];
                shifting = 1;
            }
        }
        actorOrder[actorOrder.length - 1] = -1;
    }

    /**
     * Releases the current map, loads the HUD images and the chosen level, then resets health,
     * tokens and colours. Colour entries 2–6 come from skill mask bits 2–6: 6 pips if the bit is
     * set, otherwise 0, so mask 0x0C unlocks entries 2 and 3.
     */
    public void startGame(int level) {
        if (tileMap != null) {
            tileMap.release();
            System.gc();
        }
        setCommandLabel((String) null);
        messageBuffer = null;
        screen = -1;
        demoMode = false;
        inMenu = false;
        loadHudImages();
        loadLevel(level);
        if (btEnabled && state == 17) {
            tokens = 4;
        } else {
            tokens = 2;
        }
        player.health = 10;
        colorIndex = 0;
        player.attackKind = colorIndex;
        player.setPartStates(0, true, false);
        int mask = 4;
        colorStates[0] = -1;
        if (btEnabled && state == 17) {
            colorStates[1] = 0;
        } else {
            colorStates[1] = -1;
        }
        for (int i = 2; i < COLOR_SPRITES.length; i++) {
            if ((skillMask & mask) == mask) {
                colorStates[i] = 6;
            } else {
                colorStates[i] = 0;
            }
            mask <<= 1;
        }
        setCommandLabel(strings[49]);
        score = 0;
        hudDirty = true;
        levelReady = false;
        deadline = -1L;
        System.gc();
        tileMap.redrawAll();
    }

    /**
     * Resets the session state and loads level 0 behind the title. titleStep -1 with stepStartTime
     * 0 makes drawTitle begin at step 0 on the next paint.
     */
    public void startDemo() {
        setCommandLabels(null, null);
        if (tileMap != null) {
            tileMap.release();
        }
        demoMode = true;
        inMenu = true;
        hudDirty = true;
        state = 0;
        playerSlot = 0;
        loadMenuImages();
        setMenuItems(0);
        tokens = 2;
        score = 0;
        loadLevel(0);
        renderer.clear();
        player.setPartStates(0, true, false);
        System.gc();
        tileMap.redrawAll();
        setCommandLabels(strings[50], strings[5]);
        updateTime();
        stepStartTime = 0L;
        titleStep = -1;
    }

    /**
     * Records when the pause began for resumeGame and paints the menu once, synchronously, before
     * stopping the thread; later repaints come from menuKey.
     */
    public void showPauseMenu() {
        startTime = System.currentTimeMillis();
        loadMenuImages();
        setCommandLabels(strings[50], strings[5]);
        setMenuItems(1);
        inMenu = true;
        demoMode = false;
        hudDirty = true;
        repaint(0, 0, 176, 208);
        serviceRepaints();
        stopThread();
    }

    /**
     * Adds the paused time to pausedMs, so the game clock resumes where it stopped. After a 5000
     * ms pause, now and frameDelta carry on as if no time had passed.
     */
    public void resumeGame() {
        if (!demoMode) {
            loadHudImages();
            inMenu = false;
            hudDirty = true;
            keyState = 0;
            setCommandLabel(strings[49]);
            pausedMs = (int) (pausedMs + (System.currentTimeMillis() - startTime));
            startThread();
        }
    }

    /**
     * A new session reuses the address of the previous one, if there was one; the host plays slot
     * 0 and the joiner slot 1.
     */
    private void startBt(boolean host) {
        setMenuItems(2);
        hudDirty = true;
        state = host ? 11 : 12;
        if (btSession != null) {
            btUrl = btSession.address;
        }
        btSession = new Session(this, host, btUrl);
        playerSlot = host ? 0 : 1;
    }

    /**
     * Menu 4 offers resume and cancel, menu 5 only cancel; like the pause menu it paints once and
     * then stops the thread.
     */
    public void showBtMenu(boolean canResume) {
        startTime = System.currentTimeMillis();
        loadMenuImages();
        if (canResume) {
            setMenuItems(4);
            state = 13;
        } else {
            setMenuItems(5);
            state = 14;
        }
        inMenu = true;
        demoMode = false;
        hudDirty = true;
        repaint(0, 0, 176, 208);
        serviceRepaints();
        stopThread();
    }

    public void exit() {
        midlet.destroyApp(true);
    }

    // target -1 looks for an exit at the player's position; 10 means no change
    public void changeScreen(int target) {
        // The level's last screen and target 10 never change screen.
        if (currentLevel != pointCount - 1 && target != 10) {
            int found = 0;
            int exit = 0;
            if (target == -1) {
                int i = exits[currentLevel].length - 1;
                byte column;
                int col;
                // Searches exits from last to first: column -1 matches when the player is in the
                // left half, -2 in the right half, and with exitByColumn a column at or one to the
                // left of the player's column.
                for (; i >= 0 && found == 0; found = column == -1 && col < tileMap.mapCols >> 1 && !exitByColumn
                        || column == -2 && col > tileMap.mapCols >> 1 && !exitByColumn
                        || column >= col && column <= col + 1 && exitByColumn ? 1 : 0, i--) {
                    exit = exits[currentLevel][i];
                    column = (byte) ((exit & 0xff0000) >> 16);
                    col = columnOf(player.posX);
                }
                exitByColumn = false;
            }
            if (found != 0 || target != -1) {
                // The target screen comes from the exit's middle byte; 10 means the exit leads
                // nowhere.
                int next = target == -1 ? (exit & 0xff00) >> 8 : target;
                if (next == 10) {
                    return;
                }
                keyState = 0;
                int oldY = player.posY;
                loading = true;
                loadProgress = 0;
                // A screen change has its own 10-step progress bar.
                loadTotal = 10;
                loadScreen(next);
                loading = false;
                hudDirty = true;
                // An explicit jump to screen 0 reuses the level's start cell.
                if (next == 0 && target != -1) {
                    spawnCol = startCol;
                    spawnRow = startRow;
                } else {
                    // Otherwise the entry index, from the exit or 0 for an explicit target, picks
                    // an exit of the new screen whose column is the spawn column.
                    int entry = target == -1 ? exit & 0xff : 0;
                    spawnCol = (byte) ((exits[next][entry] & 0xff0000) >> 16);
                    if (spawnCol >= 0) {
                        // first free row in the entry column
                        for (int row = 0; row < tileMap.mapRows; row++) {
                            int tile = tileMap.tileGrid[row][spawnCol] & tileMap.tileMask;
                            byte type = tileMap.tileTypes[tile];
                            if (type == 0) {
                                spawnRow = row;
                                break;
                            }
                        }
                        now = System.currentTimeMillis();
                        keyState = 0;
                    } else {
                        // Column -1 puts the player at column 1 facing 1; any other negative
                        // column puts them at mapCols-2 facing 0.
                        if (spawnCol == -1) {
                            spawnCol = 1;
                            player.facing = 1;
                        } else {
                            spawnCol = tileMap.mapCols - 2;
                            player.facing = 0;
                        }
                        int baseRow = rowOf(oldY);
                        int searchDown = 1;
                        int searchUp = 1;
                        int tile = tileMap.tileGrid[baseRow][spawnCol] & tileMap.tileMask;
                        byte type = tileMap.tileTypes[tile];
                        // Keeps the previous height when that cell is free; otherwise checks rows
                        // alternately below and above by growing offsets (5, 5, then 6, 4, then 7,
                        // 3) until a free cell is found.
                        if (type != 0) {
                            // nearest free row above or below the previous height
                            int offset = 0;
                            while (true) {
                                if (searchDown != 0) {
                                    int row = baseRow + offset;
                                    if (row >= tileMap.mapRows) {
                                        searchDown = 0;
                                    } else {
                                        int rowTile = tileMap.tileGrid[row][spawnCol] & tileMap.tileMask;
                                        byte rowType = tileMap.tileTypes[rowTile];
                                        if (rowType == 0) {
                                            spawnRow = row;
                                            break;
                                        }
                                    }
                                }
                                if (searchUp != 0) {
                                    int row = baseRow - offset;
                                    if (row < 0) {
                                        searchUp = 0;
                                    } else {
                                        int rowTile = tileMap.tileGrid[row][spawnCol] & tileMap.tileMask;
                                        byte rowType = tileMap.tileTypes[rowTile];
                                        if (rowType == 0) {
                                            spawnRow = row;
                                            break;
                                        }
                                    }
                                }
                                offset++;
                            }
                        } else {
                            spawnRow = baseRow;
                        }
                    }
                }
                levelIndex = -1;
                keyState = 0;
                player.alive = true;
                player.posX = columnToWorld(spawnCol);
                player.posY = rowToWorld(spawnRow);
                player.setPartStates(0, true, false);
            }
        }
    }

    /**
     * After the level with index 6, returns to the title and, outside a session, records the
     * score. Otherwise it advances and unlocks the next level: finishing index 2 makes difficulty
     * at least 4.
     */
    public void nextLevel() {
        if (levelNumber >= 6) {
            pendingState = 3;
            if (state == 0) {
                insertHighScore();
            }
        } else {
            levelNumber++;
            if (levelNumber >= difficulty) {
                difficulty = (byte) (levelNumber + 1);
            }
            loadLevel(levelNumber);
            tileMap.redrawAll();
        }
    }

    /**
     * now is the real clock minus paused time, and frameDelta is the game time since the last
     * call.
     */
    public void updateTime() {
        long current = System.currentTimeMillis();
        frameDelta = (int) (current - pausedMs - now);
        now = current - pausedMs;
    }

    /**
     * Only the first "%U" is replaced: "Level %U" with "3" gives "Level 3".
     */
    public static final String replaceParam(String input, String sub) {
        int position = input.indexOf("%U");
        if (position == -1) {
            return input;
        }
        StringBuffer sb = new StringBuffer();
        sb.append(input.substring(0, position)).
                append(sub).
                append(input.substring(position + 2));
        return sb.toString();
    }

    /**
     * Scales by 1/4 - 1/16 = 3/16 using shifts: 160 gives 40 - 10 = 30.
     */
    public static final int toPixelX(int value) {
        return (value >> 2) - (value >> 4);
    }

    /**
     * World y counts up from the map bottom at 3/32 pixel per unit: with a 160-pixel map, 320
     * gives 160 - 30 = 130.
     */
    public static final int toPixelY(int value) {
        return tileMap.mapPixelHeight - ((value >> 3) - (value >> 5));
    }

    public static final int toPixels(int value) {
        return (value >> 2) - (value >> 4);
    }

    /**
     * Columns are 20 pixels wide; 6 world units are added before converting.
     */
    public static final int columnOf(int value) {
        return toPixelX(value + 6) / 20;
    }

    /**
     * Rows are 10 pixels high, counted from the map top.
     */
    public static final int rowOf(int value) {
        return toPixelY(value) / 10;
    }

    public static final int columnToWorld(int column) {
        return pixelToWorldX(column * 20);
    }

    public static final int rowToWorld(int row) {
        return pixelToWorldY(row * 10);
    }

    /**
     * Inverse of toPixelX: 30 pixels give 480 / 3 = 160.
     */
    public static final int pixelToWorldX(int value) {
        return (value << 4) / 3;
    }

    /**
     * Minus binds tighter than the shift, so this is (height - value) << 5, then / 3: pixel 130 on
     * a 160-pixel map gives 320.
     */
    public static final int pixelToWorldY(int value) {
        return (tileMap.mapPixelHeight - value << 5) / 3;
    }

    public static final int toWorldUnits(int value) {
        return (value << 4) / 3;
    }

    /**
     * Draws the text in black at the four diagonal one-pixel offsets, then in the colour on top.
     */
    public void drawOutlined(Graphics graphics, String text, int x, int y, int anchor, int color) {
        graphics.setColor(0);
        graphics.drawString(text, x + 1, y - 1, anchor);
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.drawString(text, x - 1, y - 1, anchor);
        graphics.drawString(text, x - 1, y + 1, anchor);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    // overwrites the PLTE chunk of a PNG image with the given palette data
    public static final byte[] patchPalette(byte[] data, byte[] palette, int offset, int length) {
        // Walks PNG chunks after the 8-byte signature, reading each 4-byte length and 4-byte type
        // and skipping data plus CRC. On a match it copies chunkLength + 4 palette bytes over the
        // chunk data and its CRC, so the palette must match the chunk's size. Returns null when no
        // chunk matches.
        int guard = 0;
        int chunkLength;
        for (int pos = 8; pos < data.length || guard > 20; pos = pos + chunkLength + 4) {
            chunkLength = ((data[pos++] & 0xff) << 24) + ((data[pos++] & 0xff) << 16) + ((data[pos++] & 0xff) << 8)
                    + (data[pos++] & 0xff);
            if (((data[pos++] & 0xff) << 24) + ((data[pos++] & 0xff) << 16) + ((data[pos++] & 0xff) << 8)
                    + (data[pos++] & 0xff) == 1347179589) {
                return copyInto(palette, offset, length, data, pos, chunkLength + 4);
            }
        }
        return null;
    }

    public static final byte[] copyInto(byte[] source, int sourcePos, int unused, byte[] target, int targetPos,
            int length) {
        System.arraycopy(source, sourcePos, target, targetPos, length);
        return target;
    }

    /**
     * Entry ix of /res/en.loc is a short count followed by that many readUTF strings. If a read
     * fails, the strings read so far are returned with the rest null, or null if even the count
     * could not be read.
     */
    public static String[] loadStrings(int ix) {
        ResourceReader resReader = new ResourceReader("/res/en.loc");
        byte[] stream = resReader.loadEntry(ix);
        ByteArrayInputStream byteIn = new ByteArrayInputStream(stream);
        DataInputStream dataIn = new DataInputStream(byteIn);
        String[] strs = null;
        try {
            short length = dataIn.readShort();
            strs = new String[length];
            for (int i = 0; i < length; i++) {
                strs[i] = dataIn.readUTF();
            }
            dataIn.close();
            byteIn.close();
        } catch (IOException e) {
            // returns what was read so far
        } finally {
            resReader.close();
        }
        return strs;
    }

    /**
     * Items 5–7 have labels only when sessions are enabled. Item 3 offers levels "1" to "7" and
     * item 4 two music choices, with option 0 meaning music on.
     */
    private void initMenu() {
        menuLabels = new String[8];
        menuLabels[0] = strings[5];
        menuLabels[1] = strings[1];
        menuLabels[2] = strings[2];
        menuLabels[3] = strings[9];
        menuLabels[4] = strings[7];
        if (btEnabled) {
            menuLabels[5] = strings[10];
            menuLabels[6] = strings[11];
            menuLabels[7] = strings[4];
        }
        menuOptions = new String[8][];
        menuOptions[3] = new String[7];
        for (int i = 0; i <= 6; i++) {
            menuOptions[3][i] = String.valueOf(i + 1);
        }
        menuOptions[4] = new String[2];
        menuOptions[4][0] = strings[16];
        menuOptions[4][1] = strings[17];
        optionIndex = new byte[8];
        optionIndex[3] = (byte) (difficulty > 1 ? 1 : 0);
        optionIndex[4] = (byte) (musicOn ? 0 : 1);
        optionEnabled = new boolean[8];
    }

    /**
     * Menu 0 is the title, 1 pause, 2 session connecting, 4 and 5 session pause with and without
     * resume; every item is disabled first, and each menu sets its starting selection.
     */
    private void setMenuItems(int menu) {
        for (int i = 0; i < optionEnabled.length; i++) {
            optionEnabled[i] = false;
        }
        if (menu == 0) {
            optionEnabled[4] = true;
            optionEnabled[3] = true;
            optionEnabled[2] = true;
            optionEnabled[0] = true;
            if (btEnabled) {
                optionEnabled[6] = true;
                optionEnabled[5] = true;
            }
            selectedItem = 2;
        } else if (menu == 1) {
            optionEnabled[4] = true;
            optionEnabled[3] = true;
            optionEnabled[2] = true;
            optionEnabled[1] = true;
            optionEnabled[0] = true;
            if (btEnabled) {
                // Once a session exists, its host and join items are left disabled in the pause
                // menu.
                if (state == 0) {
                    optionEnabled[6] = true;
                    optionEnabled[5] = true;
                } else {
                    optionEnabled[6] = false;
                    optionEnabled[5] = false;
                }
            }
            selectedItem = 1;
        }
        if (btEnabled) {
            switch (menu) {
                case 2:
                    optionEnabled[0] = true;
                    optionEnabled[7] = true;
                    selectedItem = 7;
                    break;
                case 4:
                    optionEnabled[0] = true;
                    optionEnabled[1] = true;
                    selectedItem = 1;
                    break;
                case 5:
                    optionEnabled[0] = true;
                    selectedItem = 0;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reads the first record: music byte, vibration byte, five int scores and the difficulty byte,
     * 23 bytes in all. With no record or any error the scores reset to 5000 down to 1000, while
     * settings keep whatever was already read.
     */
    public void loadRecords() {
        RecordStore store = null;
        try {
            highScores = new int[5];
            store = RecordStore.openRecordStore("joerms", true);
            if (store != null && store.getNumRecords() > 0) {
                RecordEnumeration records = store.enumerateRecords(null, null, false);
                ByteArrayInputStream byteIn = new ByteArrayInputStream(records.nextRecord());
                DataInputStream dataIn = new DataInputStream(byteIn);
                musicOn = dataIn.readByte() == 1;
                vibrationOn = dataIn.readByte() == 1;
                for (int i = 0; i < 5; i++) {
                    highScores[i] = dataIn.readInt();
                }
                difficulty = dataIn.readByte();
            } else {
                resetHighScores();
            }
        } catch (Exception e) {
            resetHighScores();
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {}
        }
    }

    public void resetHighScores() {
        for (int i = 0; i < 5; i++) {
            highScores[i] = (5 - i) * 1000;
        }
    }

    /**
     * Writes the same 23-byte layout, replacing the first record or adding one; any error is
     * ignored and the store is always closed.
     */
    public void saveRecords() {
        RecordStore store = null;
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);
            dataOut.writeByte((byte) (musicOn ? 1 : 0));
            dataOut.writeByte((byte) (vibrationOn ? 1 : 0));
            for (int i = 0; i < 5; i++) {
                dataOut.writeInt(highScores[i]);
            }
            dataOut.writeByte(difficulty);
            dataOut.close();
            byte[] data = byteOut.toByteArray();
            store = RecordStore.openRecordStore("joerms", true);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            if (store.getNumRecords() > 0) {
                store.setRecord(records.nextRecordId(), data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
        } catch (RecordStoreFullException e) {
        } catch (Exception e) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {}
        }
    }

    // returns the 1-based rank of the current score, or -1
    public int insertHighScore() {
        // A tie does not displace an existing score. Example: 3500 into [5000, 4000, 3000, 2000,
        // 1000] returns 3 and gives [5000, 4000, 3500, 3000, 2000].
        int rank = -1;
        int i = 0;
        while (i < 5) {
            if (score <= highScores[i]) {
                i++;
                continue;
            }
            rank = i + 1;
            int count = highScores.length - (i + 1);
            if (count > 0) {
                System.arraycopy(highScores, i, highScores, i + 1, count);
            }
            highScores[i] = score;
            break;
        }
        return rank;
    }

    public void nextDialog(boolean first) {
        // Clears the bubble cache and the line text so drawDialog rebuilds both for the next line.
        lines = null;
        messageBuffer = null;
        lastText = null;
        // Screens 4 and 6 always take the else branch.
        if (screen < 4 && (first || dialogLine + 1 < screenItems[screen].length)) {
            if (!first) {
                dialogLine++;
            }
            lastActionFlag = actionFlag;
            actionFlag = (short) (screenItems[screen][dialogLine] & 0xff00);
            messageEnd = 0L;
        } else {
            // Ending list 3 opens the tally, ending the tally adds its points and queues the next
            // level, ending the result screen queues the title, and any other list just closes the
            // dialog.
            switch (screen) {
                case 3:
                    screen = 4;
                    playSound(1);
                    break;
                case 4:
                    score += (bonusCount * 500 + killCount * 500) / 10;
                    hudDirty = true;
                    pendingState = 8;
                    break;
                case 6:
                    screen = -1;
                    pendingState = 3;
                    break;
                default:
                    screen = -1;
                    break;
            }
            dialogLine = 0;
            cameraTarget.updateBubble();
            tileMap.scrollStep = 6;
            messageEnd = 0L;
            actionFlag = -99;
        }
    }

    /**
     * True during the first 500 ms of the current toast.
     */
    public boolean isToastNew() {
        return now - toastStart < 500L;
    }

    public void showToast(String text, boolean big) {
        this.toastText = text;
        toastStart = now;
        this.toastBig = big;
        // The toast opens on the side matching the player's facing.
        toastSide = player.facing;
    }

    /**
     * Tail on the left, with its tip 8 pixels below the given point.
     */
    protected void drawBubble(Graphics graphics, int x, int y, String text, boolean tail) {
        drawSpeechBubble(graphics, x, y, text, tail, false, x, y + 8);
    }

    protected void drawSpeechBubble(Graphics graphics, int x, int y, String text, boolean tail, boolean tailRight,
            int tipX, int tipY) {
        // The layout is recomputed only when the text changes; otherwise cached lines and sizes
        // are reused.
        int height = currentFont.getHeight();
        if (lastText == null || !lastText.equals(text)) {
            // pick a line count that keeps the bubble roughly square
            int width = currentFont.stringWidth(text);
            int lineCount = 2;
            int best = Math.abs(width / height - 1);
            // Adds lines while the ratio of line width to block height, minus one, keeps falling
            // and stays positive. Example: width 300, height 12 tries 24, 5, 1, then 0, stops, and
            // settles on 3 lines.
            for (int ratio = Math.abs(width / 2 / (height * 2) - 1); ratio < best && ratio > 0; ratio = Math.abs(width
                    / lineCount / (height * lineCount) - 1)) {
                best = ratio;
                lineCount++;
            }
            lineCount--;
            lineBreaks = new int[lineCount];
            int lastSpace = -1;
            int line = 0;
            int pos = 0;
            int lineWidth = 0;
            // Wraps at the last space once a line exceeds its share of the width; lineBreaks grows
            // if more lines are needed and is trimmed if fewer are used.
            int maxWidth = width / lineCount + 1;
            int length = text.length();
            while (pos < length) {
                if (text.charAt(pos) == ' ') {
                    lastSpace = pos;
                    lineBreaks[line] = lastSpace;
                }
                if (lineWidth > maxWidth && lastSpace >= 0) {
                    if (++line >= lineCount) {
                        lineCount++;
                        int[] grown = new int[lineCount];
                        for (int i = 0; i < lineBreaks.length; i++) {
                            grown[i] = lineBreaks[i];
                        }
                        lineBreaks = grown;
                    }
                    pos = lastSpace + 1;
                    lastSpace = -1;
                    lineWidth = 0;
                    continue;
                }
                lineWidth += currentFont.substringWidth(text, pos, 1);
                pos++;
            }
            if (line < lineCount - 1) {
                lineCount = line + 1;
                int[] trimmed = new int[lineCount];
                System.arraycopy(lineBreaks, 0, trimmed, 0, lineCount);
                lineBreaks = trimmed;
            }
            // The last break is the text end; the width is the widest line and each line excludes
            // its break space.
            lineBreaks[lineCount - 1] = text.length();
            textHeight = lineCount * height;
            textWidth = currentFont.substringWidth(text, 0, lineBreaks[0]);
            int start = lineBreaks[0];
            for (int i = 1; i < lineBreaks.length; i++) {
                int count = lineBreaks[i] - start - 1;
                int currentWidth = count == 0 ? 0 : currentFont.substringWidth(text, start + 1, count);
                start = lineBreaks[i];
                if (currentWidth > textWidth) {
                    textWidth = currentWidth;
                }
            }
            lastText = text;
            lines = new String[lineBreaks.length];
            lines[0] = text.substring(0, lineBreaks[0]);
            for (int i = 1; i < lineBreaks.length; i++) {
                int begin = lineBreaks[i - 1] + 1;
                int end = lineBreaks[i];
                lines[i] = text.substring(begin, end);
            }
        }
        graphics.setFont(currentFont);
        graphics.setColor(16777215);
        // The box adds 4 pixels of padding on each side around the centred text, with its bottom
        // edge at y.
        int boxX = x - (textWidth >> 1) - 4;
        int boxY = y - textHeight - 8;
        int boxWidth = textWidth + 8;
        int boxHeight = textHeight + 8;
        graphics.fillRoundRect(boxX + 1, boxY + 1, boxWidth - 2, boxHeight - 2, 4, 4);
        graphics.setColor(0);
        graphics.drawRoundRect(boxX, boxY, boxWidth, boxHeight, 4, 4);
        // The white line erases the border between the tail's two base points, then two black
        // lines join them to the tip.
        if (tail) {
            int left;
            int bottom;
            int right;
            if (!tailRight) {
                left = boxX + 8;
                bottom = boxY + boxHeight;
                right = boxX + 12;
            } else {
                left = boxX + boxWidth - 8;
                bottom = boxY + boxHeight;
                right = boxX + boxWidth - 12;
            }
            graphics.setColor(16777215);
            graphics.drawLine(left, bottom, right, bottom);
            graphics.setColor(0);
            graphics.drawLine(left, bottom, tipX, tipY);
            graphics.drawLine(right, bottom, tipX, tipY);
        }
        graphics.setColor(0);
        graphics.setFont(smallFont);
        for (int i = 0; i < lines.length; i++) {
            graphics.drawString(lines[i].trim(), x, y - textHeight - 4 + i * height, 0x10 | 1);
        }
    }

    // draws word-wrapped text; with a null graphics it only measures. Returns the height used, or -1 if cut off
    public static int drawWrappedText(Graphics graphics, String text, int x, int y, int maxWidth, int maxHeight,
            Font font, int spacing, boolean wordWrap, int anchor, int color, int shadowColor) {
        // Fills each line until its width reaches maxWidth, the text ends or a newline comes.
        int offsetY = 0;
        int height = font.getHeight();
        int pos = 0;
        while (offsetY < maxHeight) {
            int lineWidth = 0;
            int lastSpace = 0;
            StringBuffer buffer = new StringBuffer("");
            for (; lineWidth < maxWidth && pos < text.length() && text.charAt(pos) != '\n'; pos++) {
                buffer.append(text.charAt(pos));
                lineWidth += font.charWidth(text.charAt(pos));
                if (text.charAt(pos) == ' ') {
                    lastSpace = pos;
                }
            }
            // Stopped on width: with word wrap and a space, it draws up to the last space and
            // resumes after it; otherwise it draws all but the last character and backs up one so
            // that character starts the next line.
            if (pos < text.length() && text.charAt(pos) != '\n') {
                if (lastSpace > 0 && wordWrap) {
                    if (graphics != null) {
                        if (shadowColor != -1) {
                            graphics.setColor(shadowColor);
                            graphics.drawString(buffer.toString().substring(0, buffer.toString().length() - (pos - lastSpace)),
                                    x + 1, y + offsetY + 1, anchor);
                        }
                        graphics.setColor(color);
                        graphics.drawString(buffer.toString().substring(0, buffer.toString().length() - (pos - lastSpace)),
                                x, y + offsetY, anchor);
                    }
                    pos = lastSpace + 1;
                } else {
                    if (graphics != null) {
                        if (shadowColor != -1) {
                            graphics.setColor(shadowColor);
                            graphics.drawString(buffer.toString().substring(0, buffer.toString().length() - 1), x + 1,
                                    y + offsetY + 1, anchor);
                        }
                        graphics.setColor(color);
                        graphics.drawString(buffer.toString().substring(0, buffer.toString().length() - 1), x, y + offsetY,
                                anchor);
                    }
                    pos--;
                }
            } else {
                if (graphics != null) {
                    if (shadowColor != -1) {
                        graphics.setColor(shadowColor);
                        graphics.drawString(buffer.toString(), x + 1, y + offsetY + 1, anchor);
                    }
                    graphics.setColor(color);
                    graphics.drawString(buffer.toString(), x, y + offsetY, anchor);
                }
                if (pos < text.length() && text.charAt(pos) == '\n') {
                    pos++;
                }
            }
            // Returns the height without the last gap: two lines of a 12-pixel font with spacing 3
            // give 27.
            offsetY += height + spacing;
            if (pos >= text.length()) {
                return offsetY - spacing;
            }
        }
        return -1;
    }

    // exchanges keys and, from the host, the game clock with the other player
    private void syncBt() {
        // Buffer byte 1 carries the keys without the pound bit. Bytes 2–9 carry now and 10–13
        // frameDelta, both little-endian, filled only by the host.
        byte keys = (byte) (keyState & ~0x40);
        actors[playerSlot].actionFlags = keys;
        btSession.buffer[1] = keys;
        if (playerSlot == 0) {
            for (int i = 0; i < 8; i++) {
                btSession.buffer[i + 2] = (byte) (now >> i * 8 & 0xffL);
            }
            for (int i = 0; i < 4; i++) {
                btSession.buffer[i + 10] = (byte) (frameDelta >> i * 8 & 0xff);
            }
        }
        btSession.exchange();
        // Each side drives its own slot from local keys and the other slot from the received byte.
        actors[1 - playerSlot].actionFlags = btSession.buffer[1];
        // The joiner takes the host's clock and frame time, so both devices step by the same
        // amounts.
        if (playerSlot == 1) {
            long time = 0L;
            for (int i = 0; i < 8; i++) {
                time += (long) (btSession.buffer[i + 2] & 0xff) << i * 8;
            }
            frameDelta = (int) (time - now);
            now = time;
            int delta = 0;
            for (int i = 0; i < 4; i++) {
                delta += (btSession.buffer[i + 10] & 0xff) << i * 8;
            }
            frameDelta = delta;
        }
    }

    public void finishBt() {
        btSession.finish();
    }

    /**
     * Both sides seed Behavior.random with the shared seed so random events match, then queue
     * state 20, which starts two-player play on level 7.
     */
    public void onSync(int seed) {
        this.randomSeed = seed;
        Behavior.random = new Random(seed);
        pendingState = 20;
    }

    /**
     * Unless the result is showing, returns to the title; the thread is restarted so run()
     * dispatches the state.
     */
    public void onFail(int reason) {
        if (screen != 6) {
            pendingState = 18;
            startThread();
        }
    }

    /**
     * Shows the win or loss text on screen 6; ending that dialog returns to the title.
     */
    public void showResult(boolean won) {
        screen = 6;
        if (won) {
            playerName = strings[53];
        } else {
            playerName = strings[54];
        }
    }

    /**
     * state follows the menu choice so handleBtKey and selectMenuItem treat the keys as the
     * session menu's.
     */
    public void onReply(boolean canResume) {
        pendingState = canResume ? (byte) 13 : (byte) 14;
        state = pendingState;
    }

    /**
     * Queues a resume and restarts the thread, setting state back to two-player play.
     */
    public void onDone() {
        pendingState = 16;
        state = 17;
        startThread();
    }
}
