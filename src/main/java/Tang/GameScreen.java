/*
 * Runs a full-screen game canvas: a background thread repeatedly calls update and repaints, while
 * key events arrive on the UI thread and drive a pop-up menu, confirmation dialogs and the battle
 * logic. Two variables steer everything: state (idle, running, paused, stopped) gates whether
 * update runs, and screenMode picks what update and paint do (loading splash, title, playing,
 * saving, new-game or exit confirmation). Startup runs in order: the splash countdown, then
 * loadResources builds the images, menu layout, dialog, map and battle, then the title menu opens.
 * Progress is stored as one record store record, which loadGame reads back and saveGame rewrites.
 */
package Tang;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

/**
 * Game canvas that drives its own thread through run(); as the CommandListener it also returns
 * from the help form. It owns the map (world) and the battle logic (battle) and passes them the
 * shared images, font and dialog.
 */
public class GameScreen extends FullCanvas implements Runnable, CommandListener {

    // 游戏线程
    private Thread gameThread = null;

    // 线程状态
    public final static byte STATE_IDLE = 0, STATE_RUNNING = 1, STATE_PAUSED = 2, STATE_OPTION_3 = 3, STATE_OPTION_4 = 4, STATE_STOPPED = 5;
    /**
     * Static so that other classes can read the screen size; the constructor overwrites the
     * defaults with the real canvas size.
     */
    public static int screenWidth = 176, screenHeight = 208;
    /**
     * Only the game thread's loop checks this value: it runs update while RUNNING, sleeps while
     * IDLE or PAUSED, and exits once STOPPED.
     */
    protected byte state = STATE_IDLE;
    /**
     * Holds the state that handleAction saw when the menu opened in a non-running state;
     * STATE_STOPPED here means nothing is saved. It starts as IDLE, so the first menu close with
     * nothing saved calls stopState.
     */
    protected byte savedState = STATE_IDLE;
    // 帧延时与开场倒计时
    protected int frameDelay = 0, countdown = 40;
    /**
     * False during the first countdown; update sets it when it switches to the second splash
     * image, so the next countdown end loads the final image.
     */
    private boolean introShown = false;
    private boolean needsRepaint = false;
    /**
     * Values 1 to 5 match the menu item index plus one, which toggleMenu returns on close;
     * MENU_SAVE, MENU_NEW_GAME and MENU_EXIT also serve as screenMode values, next to the three
     * SCREEN_ modes.
     */
    public final static int MENU_CONTINUE = 1, MENU_NEW_GAME = 2, MENU_SAVE = 3, MENU_HELP = 4, MENU_EXIT = 5, SCREEN_PLAYING = 6, SCREEN_TITLE = 7, SCREEN_LOADING = 8;
    /**
     * Indices 0 and 1 are rewritten by refreshMenuLabels depending on whether a game is in
     * progress; index positions must stay in step with menuEnabled and the MENU_ constants.
     */
    private String[] menuItems = {
            "\u7ee7\u7eed\u6e38\u620f", //0
            "\u65b0\u6e38\u620f", // 1
            "\u4fdd\u5b58\u6e38\u620f", // 2
            "\u5e2e\u52a9", // 3
            "\u9000\u51fa"// 4
    };
    /**
     * Parallel to menuItems; selectNext and selectPrevious skip false entries and drawMenuItem
     * draws them gray. Index 2 (save) is switched on only in SCREEN_PLAYING.
     */
    private boolean[] menuEnabled = new boolean[]{
            true, true, false, true, true
    };

    /**
     * Created in loadResources and shared with the battle; update polls its result while
     * screenMode is MENU_NEW_GAME or MENU_EXIT.
     */
    DialogBox dialog; // 对话框
    /**
     * Name of the record store that loadGame opens and saveGame deletes and recreates.
     */
    private String recordStoreName = "tang";
    // 开场背景图片
    private Image backgroundImage;
    // 窗体背景图片:(mbk.png)
    private Image tileImage;
    // 光标图片(sc.png)
    private Image spriteImage;        // 字体
    /**
     * The same font measures menu labels in layoutMenu and draws all text, so layout and drawing
     * agree.
     */
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Starts in SCREEN_LOADING so the first update after the splash countdown runs loadResources.
     */
    private int screenMode = SCREEN_LOADING;
    /**
     * cursorSize stays 0 until layoutMenu sets it; while it is 0, handleAction ignores keys and
     * run skips all menu redraw work, so it also marks that resources are loaded.
     */
    private int menuX, menuY, menuWidth, menuHeight, cursorSize = 0;
    /**
     * Returned by handleAction when the menu is not ready; keyPressed passes any other result
     * through no further key handling.
     */
    private static final int ACTION_NONE = 0;
    private int menuItemHeight, selectedItem = 0;
    // 抖动
    private int[] wobbleTable = {0, -1, -2, -3, -4, -3, -2, -1, 0};
    /**
     * Index into wobbleTable, advanced each frame by advanceWobble while the menu is open, moving
     * the selection cursors back and forth.
     */
    private int wobbleIndex = 0;
    /**
     * fullRedraw asks refresh for one whole-screen repaint after the menu opens or closes;
     * transitionPending is set once the battle reports it is finished, so the next updateBattle
     * returns to the title.
     */
    private boolean menuOpen = false, fullRedraw = true, transitionPending = false;
    /**
     * Tone built in initBattle from bgmData; playSound replays it.
     */
    private Sound sound;
    /**
     * Static and saved as the first boolean of every save record; the pound key toggles it.
     */
    public static boolean soundEnabled = true;
    // 音效数据
    byte[] bgmData = {
            0x02, 0x4A, 0x3A, 0x40, 0x04, 0x00,
            0x11, 0x26, 0x46, 0x24, 0x62, 0x46,
            (byte) 0x84, 0x20, 0x42, (byte) 0x88, 0x23, 0x00,
            0x00
    };
    // 世界地图
    private WarMap world;             //角色移动
    /**
     * Both are created together in initBattle; battle receives world, so map and battle share one
     * map state.
     */
    private StrategyGame battle;      //国战模式


    //初始化设置
    public GameScreen(CatMID midlet) {
        // Any exception leaves the fields partly set; if an image load fails, the thread below is
        // never started.
        try {
            // Milliseconds per frame; run sleeps for the rest of each 60 ms slot, so about 16
            // frames per second.
            frameDelay = 60;//绘图延时
            screenWidth = this.getWidth();
            screenHeight = this.getHeight();
            backgroundImage = Image.createImage("/mt.png");//开场图片
            spriteImage = Image.createImage("/sc.png");
            this.repaint();
            // 启动游戏循环线程
            gameThread = new Thread(this);
            // The thread may loop before startGame runs; while state is still IDLE it only sleeps.
            gameThread.start();
            // 启动游戏
            startGame();
        } catch (Exception e) {
        }
    }

    //切换屏幕方法:控制当前显示的屏幕
    void switchScreen(Displayable screen) {
        // Used both to show the help form and to come back to this canvas.
        Display.getDisplay(CatMID.instance).setCurrent(screen);
    }

    private boolean canSwitchTo(byte nextState) {
        switch (nextState) {
            case STATE_PAUSED:
                if (state != STATE_RUNNING) return false;
                break;
            case STATE_OPTION_4:
                if (state != STATE_PAUSED) return false;
                break;
            case STATE_OPTION_3:
                if (state != STATE_IDLE) return false;
                break;
            case STATE_IDLE:
                if (state != STATE_RUNNING && state != STATE_PAUSED) return false;
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Only PAUSED becomes RUNNING; called from showNotify after the help form or after hideNotify
     * paused the game.
     */
    private boolean resumeState() {
        if (state != STATE_PAUSED) return false;
        state = STATE_RUNNING;
        return true;
    }

    /**
     * Moves any non-idle state to IDLE, which makes run stop calling update until startGame.
     */
    private boolean stopState() {
        if (state == STATE_IDLE) return false;
        state = STATE_IDLE;
        needsRepaint = true;
        return true;
    }

    /**
     * Only a running game is paused; hideNotify calls this when the canvas is hidden.
     */
    boolean pause() {
        if (state != STATE_RUNNING) return false;
        state = STATE_PAUSED;
        needsRepaint = true;
        return true;
    }

    /**
     * Setting STOPPED makes the run loop exit at its next check.
     */
    void terminate() {
        state = STATE_STOPPED;
        gameThread = null;
    }

    protected void hideNotify() {
        pause();
    }

    /**
     * Passes the key to the menu, then lines up state with menu visibility. While the menu is open
     * a non-running state is remembered in savedState and the game is set running; when the menu
     * is closed a remembered IDLE or PAUSED state is restored once and savedState is marked empty
     * with STOPPED. Returns handleMenuKey's result: -1 (key consumed), 0 (not a menu key) or 1 to
     * 5 (chosen item).
     */
    private int handleAction(int keyCode) {
        if (cursorSize <= 0) return ACTION_NONE;
        int action = handleMenuKey(keyCode);
        if (menuOpen) {
            if (state != STATE_RUNNING) {
                savedState = state;
                if (state == STATE_IDLE) startGame();
                else resumeState();
            }
        } else if (savedState != STATE_STOPPED) {
            switch (savedState) {
                case STATE_IDLE:
                    stopState();
                    break;
                case STATE_PAUSED:
                    pause();
                    break;
                default:
                    break;
            }
            savedState = STATE_STOPPED;
        }
        return action;
    }

    /**
     * Starts only from IDLE; a paused game needs resumeState instead.
     */
    private boolean startGame() {
        if (state != STATE_IDLE) return false;
        state = STATE_RUNNING;
        return true;
    }

    /**
     * @override
     */
    public void run() {
        // 记录每次循环的时间（毫秒）
        //System.currentTimeMillis()当前时间
        long lastTimestamp = System.currentTimeMillis();
        // Each pass either redraws the menu or advances the game, then sleeps out the rest of the
        // frame; exceptions are printed and the loop goes on.
        while (state != STATE_STOPPED) {
            try {
                // While the menu is open the game is frozen and only the cursor animation is
                // redrawn; after it closes, one full redraw with the map marked dirty clears the
                // menu area.
                if (cursorSize > 0) {
                    if (menuOpen) {
                        advanceWobble();
                        refresh();
                    } else if (fullRedraw) {
                        world.markDirty();
                        refresh();
                    }
                }
                // Update runs only when the menu is closed or not yet laid out, and only in
                // RUNNING.
                if (cursorSize <= 0 || !menuOpen) {
                    // Idle or paused: sleep one frame and skip the pacing below, so lastTimestamp
                    // stays where it was.
                    if (state != STATE_RUNNING) {
                        needsRepaint = false;
                        if (frameDelay > 0) Thread.sleep(frameDelay);
                        else Thread.sleep(50);// 50毫秒:20 FPS
                        continue;
                    }
                    update();
                }
                // Frame pacing example: with frameDelay 60 and 25 ms spent since lastTimestamp,
                // the thread sleeps 35 ms. A frameDelay of 0 ends the loop by setting STOPPED.
                if (frameDelay > 0) { //等于0不等待
                    long elapsed = System.currentTimeMillis();
                    // 计算本次循环至今共耗时多久
                    if (elapsed - lastTimestamp < frameDelay)
                        Thread.sleep(frameDelay - (elapsed - lastTimestamp));
                    // 计算真实经过时间
                    lastTimestamp = System.currentTimeMillis();
                } else state = STATE_STOPPED;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        needsRepaint = false;
        // Lets terminate and the loop exit leave no thread reference behind.
        gameThread = null; // 标记线程结束
    }

    private void refreshMenuLabels() {

        // SCREEN_PLAYING swaps the first two labels for their in-game versions and enables saving;
        // every other mode shows the title labels.
        boolean playing = screenMode == SCREEN_PLAYING;
        menuItems[0] = (playing ? "\u67e5\u8be2\u60c5\u62a5" : "\u7ee7\u7eed\u6e38\u620f");
        menuItems[1] = (playing ? "\u7ed3\u675f\u6e38\u620f" : "\u65b0\u6e38\u620f");
        menuEnabled[MENU_SAVE - 1] = playing;
        // Key code -6 toggles the menu, so outside a game the menu is reopened whenever it is
        // closed; the title screen therefore always shows it.
        if (!playing && !menuOpen) handleAction(-6);
    }

    void repaintNow() {
        this.repaint(0, 0, screenWidth, screenHeight);
        // serviceRepaints blocks until paint has run, so the game thread waits for the frame to be
        // drawn.
        this.serviceRepaints();//绘制队列消耗结束
    }

    /**
     * Runs on the game thread from update while screenMode is SCREEN_LOADING. If any step throws,
     * screenMode stays LOADING and the whole method, tone included, runs again on the next tick.
     */
    private void loadResources() {
        //开BGM
        byte[] tempData = {
                0x02, 0x4A, 0x3A, 0x40, 0x04, 0x00,
                0x31, 0x26, 0x46, 0x24, 0x62, 0x45,
                (byte) 0xA4, 0x20, (byte) 0x83, 0x0D, 0x21, 0x04,
                (byte) 0x95, (byte) 0x89, 0x58, (byte) 0x95, 0x69, 0x08,
                0x11, 0x69, 0x08, 0x11, (byte) 0x89, 0x58,
                (byte) 0x98, 0x69, 0x08, 0x18, 0x69, 0x08,
                0x16, (byte) 0x89, 0x58, (byte) 0x93, 0x48, 0
        };
        // Tone played once here as the startup tune; it is separate from the sound used by
        // playSound.
        Sound gobgm = new Sound(tempData, Sound.FORMAT_TONE);
        gobgm.setGain(240);
        gobgm.play(1);
        //开bgm结束
        this.repaint();
        try {
            tileImage = Image.createImage("/mbk.png");
            // Must run before refreshMenuLabels, since handleAction ignores keys while cursorSize
            // is 0.
            layoutMenu();
            // The dialog is built before initBattle because the battle receives it.
            dialog = new DialogBox(tileImage, font);
            initBattle();
            // With false, only the sound flag is read; the map and battle keep their fresh state
            // until a saved game is continued.
            loadGame(false);
            world.loadImages();
            // Set before refreshMenuLabels so the title labels are chosen and the menu opens on
            // the title screen.
            screenMode = SCREEN_TITLE;
            refreshMenuLabels();
        } catch (Exception ignored) {
        }
    }

    protected void update() {
        // Splash phase: 40 ticks (about 2.4 s at 60 ms), then 20 more after switching images;
        // nothing else updates until the count reaches 0.
        if (countdown > 0) {
            --countdown;
            try {
                if (countdown == 0) {
                    // Second time the count reaches 0: load the final title image and let the
                    // switch below run from the next tick.
                    if (introShown) backgroundImage = Image.createImage("/st.png");
                    else {
                        introShown = true;
                        countdown = 20;  //加载图片增加时间
                        backgroundImage = Image.createImage("/box.png");
                    }
                }
            } catch (Exception ignored) {
            }
            // Redraws the splash so the shown countdown (countdown / 4) stays current.
            this.repaint();
            return;
        }
        switch (screenMode) {
            case SCREEN_TITLE:
                return;
            case SCREEN_LOADING:
                loadResources();
                return;
            // Saves on the game thread, then drops into the battle update below as a normal
            // playing tick.
            case MENU_SAVE:
                saveGame();
                screenMode = SCREEN_PLAYING;
                break;
            case MENU_NEW_GAME:
            case MENU_EXIT:
                // The dialog answers one of four ways: still waiting (repaint), nothing chosen
                // (try again next tick), yes (save first) or another choice (leave without
                // saving).
                int choice = dialog.pollResult();
                if (choice == DialogBox.RESULT_WAIT) {
                    repaintNow();
                    return;
                }
                if (choice == DialogBox.RESULT_NONE) return;
                if (choice == DialogBox.RESULT_YES) saveGame();
                if (screenMode == MENU_EXIT) {
                    CatMID.exitApp();
                    return;
                }
                // Leaving a game: stopping first and updating labels while screenMode is not
                // PLAYING reopens the menu with title labels before the title screen shows.
                stopState();
                refreshMenuLabels();
                screenMode = SCREEN_TITLE;
                world.markDirty();
                return;
        }
        // Battle logic is frozen while the menu is shown.
        if (menuOpen) return;
        // True one tick after the battle reports it is finished; the game then returns to the
        // title and the menu is reopened.
        if (updateBattle()) {
            stopState();
            screenMode = SCREEN_TITLE;
            refreshMenuLabels();
            this.repaint();
        }
        if (screenMode == SCREEN_PLAYING && menuOpen && battle.isWaiting()) handleAction(-7);
    }

    //文字阴影
    static void drawShadowText(String text, int x, int y, Graphics g) {
        // White copy one pixel down and right, then black on top, gives the text a light shadow.
        g.setColor(0xFFFFFF);
        g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(0x000000);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * promptOnly is true only on the loading screen, where a bottom prompt shows either the skip
     * countdown (countdown / 4, so 40 shows 10) or a waiting message.
     */
    private void drawSplash(Graphics g, boolean promptOnly) {
        //开场界面
        if (countdown > 0) {
            // White background during the countdowns; a lavender background once they are over.
            g.setColor(0xFFFFFF); //选定填充颜色
        } else {
            g.setColor(0xB3A8CA);
        }
        g.fillRect(0, 0, screenWidth, screenHeight);  //填充当前颜色

        if (backgroundImage != null) {
            // 居中绘制背景图
            g.drawImage(backgroundImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (promptOnly) {
            if (countdown > 0) {
                drawShadowText("\u6309\u952e\u7ee7\u7eed(" + (countdown / 4) + ")", 10, screenHeight - 3 - font.getHeight(), g);
            } else {
                drawShadowText("\u8f7d\u5165\u4e2d\uff0c\u8bf7\u7b49\u5f85....", 10, screenHeight - 3 - font.getHeight(), g);
            }
        }
    }

    protected void paint(Graphics g) {
        g.setFont(font);
        // Checked before the switch because world and battle may not exist yet while loading.
        if (screenMode == SCREEN_LOADING) {
            drawSplash(g, true);
            return;
        }
        switch (screenMode) {
            case MENU_SAVE:
            case SCREEN_PLAYING:
                // The second argument is true only with the menu closed; in that case drawWorld
                // draws map, cursor, HUD and text, otherwise only the map under the menu.
                drawWorld(g, !menuOpen);
                // While the battle waits no menu bar or icons are drawn.
                if (battle.isWaiting()) return;
                drawMenuBar(g, 1);
                return;
            case MENU_NEW_GAME:
            case MENU_EXIT:
                // Dialog modes always draw the full game scene under the dialog box.
                drawWorld(g, true);
                dialog.paint(g);
                return;
            case SCREEN_TITLE:
                drawSplash(g, false);
                // navigationMode 0 leaves out the bottom-right icon on the title screen.
                drawMenuBar(g, 0);

        }
    }

    public void commandAction(Command c, Displayable d) {
        // The help form carries the only command; returning to the canvas triggers showNotify,
        // which resumes the paused state.
        switchScreen(this); // 关闭帮助屏幕，回到游戏画布
    }

    // 显示帮助屏幕:
    private void showHelp() {
        // Set directly, so even an idle state becomes PAUSED; showNotify later turns it into
        // RUNNING.
        state = STATE_PAUSED; // 暂停游戏
        // 创建帮助屏幕（Form表单）:
        Form helpForm = new Form("\u5e2e\u52a9");
        StringItem stringItem = new StringItem("", "\u3010\u63cf\u8ff0\u3011\n\u6b6a\u6b6a\u732b\u548c\u76ae\u76ae\u732a\u4e58\u65f6\u7a7a\u673a\u56de\u5230\u4e86\u968b\u5510\u672b\u5e74\uff0c\u9762\u5bf9\u7fa4\u96c4\u5272\u636e\u3001\u6c11\u4e0d\u804a\u751f\u7684\u52a8\u4e71\u5e74\u4ee3\uff0c\u4f60\u80fd\u5426\u4ece\u4e00\u4e2a\u8fb9\u8fdc\u5c0f\u57ce\u5f00\u59cb\uff0c\u62db\u8d24\u7eb3\u58eb\uff0c\u5f81\u5175\u4e70\u9a6c\uff0c\u95ef\u5173\u593a\u57ce\uff0c\u6700\u7ec8\u4e00\u7edf\u5929\u4e0b\u5462\uff1f\u2026\u6e38\u620f\u4e2d\u6570\u5341\u4e2a\u968b\u5510\u540d\u5c06\u767b\u573a\u4eae\u76f8\uff0c\u51e0\u5341\u79cd\u8ba1\u8c0b\u4efb\u4f60\u4f7f\u7528\uff01\u5929\u4e0b\u4e4b\u5927\uff0c\u8c01\u4e0e\u4e89\u950b\uff1f \n\u3010\u89c4\u5219\u3011\n\u6b6a\u6b6a\u7684\u539f\u59cb\u8d44\u672c\u4e3a2000\u91d1\u5e01\u30014000\u5175\u9a6c\u548c\u4e00\u5757\u6839\u636e\u5730\u2014\u2014\u897f\u57df\u3002\u901a\u8fc7\u72e9\u730e\u3001\u6536\u7cae\u548c\u6355\u9c7c\u8d5a\u94b1\uff1b\u5728\u5b66\u5802\u5b66\u4e60\u9738\u738b\u67aa\u6cd5\u589e\u52a0\u6b66\u529b\uff0c\u5b66\u4e60\u4e09\u5341\u516d\u8ba1\u63d0\u9ad8\u667a\u529b\uff0c\u5b66\u4e60\u592a\u516c\u5175\u6cd5\u52a0\u5f3a\u5175\u6cd5\u80fd\u529b\uff0c\u5b66\u4e60\u9f50\u6c11\u8981\u672f\u589e\u5f3a\u5185\u653f\u80fd\u529b\uff1b\u6751\u5e84\u91cc\u7684\u9648\u629f\u8001\u7956\u4f1a\u4ecb\u7ecd\u826f\u5c06\u7ed9\u4f60\uff0c\u8fbe\u6469\u7956\u5e08\u4f1a\u4f20\u6388\u7ed9\u4f60\u5c0f\u8ba1\u8c0b\uff0c\u5d02\u5c71\u9053\u58eb\u7684\u5492\u8bed\u80fd\u4f7f\u8eab\u4f53\u5b8c\u5168\u6062\u590d\uff0c\u6751\u957f\u5219\u4f1a\u4ecb\u7ecd\u4e00\u6279\u5175\u9a6c\u5230\u4f60\u7684\u65d7\u4e0b\uff1b\u4f7f\u7528\u8ba1\u8c0b\u662f\u8981\u8017\u8d39\u4f53\u529b\u7684\uff0c\u800c\u5404\u79cd\u8ba1\u8c0b\u7684\u4f5c\u7528\u4f60\u5c3d\u53ef\u4ee5\u201c\u671b\u6587\u751f\u4e49\u201d\uff1b\u5230\u4e86\u522b\u4eba\u7684\u5730\u76d8\u662f\u9009\u62e9\u4ea4\u94b1\u8fd8\u662f\u8fd8\u4ee5\u989c\u8272\u90a3\u5c31\u8981\u770b\u4f60\u7684\u5b9e\u529b\u4e86^_^\u3002\u7528\u4f60\u7684\u82f1\u660e\u4e0e\u52c7\u6562\u53bb\u7edf\u4e00\u5929\u4e0b\u3001\u6551\u6c11\u6c34\u706b\u5427\uff01\n\u3010\u64cd\u4f5c\u3011\n\u5de6\u529f\u80fd\u952e\u5f39\u51fa\u6e38\u620f\u83dc\u5355\uff0c\u53f3\u529f\u80fd\u952e\u67e5\u770b\u62e5\u6709\u7684\u8ba1\u8c0b\u3002\u4e0a\u952e\u67e5\u770b\u5c06\u519b\u7684\u5404\u79cd\u4fe1\u606f\uff0c\u4e0b\u952e\u6295\u63b7\u9ab0\u5b50\u3002\n\u5de6\u53f3\u952e\u9009\u62e9\u9ab0\u5b50\u7684\u4e2a\u6570\u3002\n\u3010\u63d0\u793a\u3011\n\u591a\u591a\u7ec3\u4e60\u8ba1\u8c0b\uff0c\u5b66\u4e00\u5999\u62db\u80dc\u8fc7\u786c\u6253\u5341\u4ed7\u54e6\uff01\n\u3010\u5ba2\u670d\u3011\n\u7535\u8bdd\uff1a000-00000000\nE-mail \uff1aservice@studio.example");
        helpForm.append(stringItem);
        helpForm.setCommandListener(this);
        // CANCEL type lets the device place it as the back action; commandAction does not check
        // which command fired.
        helpForm.addCommand(new Command("\u4e86\u89e3", Command.CANCEL, 1));

        switchScreen(helpForm); // 切换到帮助屏幕
    }

    /**
     * A key first cuts short a running splash countdown; otherwise it is routed by screenMode.
     * Dialog keys, key -7 on the title and keys the menu does not use are also passed on to
     * handleGameKey at the end; menu results 1 to 5 start the matching action instead, and -1
     * (menu consumed the key) stops there.
     */
    protected void keyPressed(int keyCode) {
        // 如果有正在播放的动画（闪屏）：
        if (countdown > 1) {
            //直接跳过动画
            countdown = 1;
            return;
        }
        switch (screenMode) {
            case MENU_NEW_GAME:
            case MENU_EXIT:
                dialog.handleKey(keyCode);
                break;
            case SCREEN_TITLE:
                if (keyCode == -7) {
                    break;
                }
            default:
                // While the battle waits, the menu keys are bypassed and go to the battle
                // directly.
                if (screenMode != SCREEN_PLAYING || !battle.isWaiting()) {
                    boolean wasMenuOpen = menuOpen;
                    int action = handleAction(keyCode);
                    switch (action) {
                        case MENU_CONTINUE:
                            // In a game the first item opens the battle's ranking view; on the
                            // title it continues the saved game.
                            if (screenMode == SCREEN_PLAYING) {
                                battle.openRankings();
                                repaintNow();
                                return;
                            }
                            // Resets without restart, then loadGame(true) reads the saved map and
                            // battle because screenMode is no longer LOADING.
                            reset(false);
                            loadGame(true);
                            startGame();
                            screenMode = SCREEN_PLAYING;
                            refreshMenuLabels();
                            break;
                        case MENU_NEW_GAME:
                            // In a game, ask whether to save; update then finishes the new-game
                            // flow once the dialog answers.
                            if (screenMode == SCREEN_PLAYING) {
                                screenMode = MENU_NEW_GAME;
                                dialog.setText("\u4fdd\u5b58\u76ee\u524d\u8fdb\u5ea6\uff1f");
                            } else {
                                // On the title, mode and labels change before reset(true) so the
                                // menu stays closed and saving becomes available.
                                screenMode = SCREEN_PLAYING;
                                refreshMenuLabels();
                                reset(true);
                                startGame();
                            }
                            break;
                        case MENU_SAVE:
                            if (screenMode == SCREEN_PLAYING) {
                                // The save itself runs in update on the game thread; the item is
                                // only enabled in a game.
                                screenMode = MENU_SAVE;
                            }
                            break;
                        case MENU_HELP:
                            showHelp();
                            break;
                        case MENU_EXIT:
                            if (screenMode == SCREEN_PLAYING) {
                                screenMode = MENU_EXIT;
                                dialog.setText("\u4fdd\u5b58\u76ee\u524d\u8fdb\u5ea6\uff1f");
                            } else {
                                CatMID.exitApp();
                                return;
                            }
                            break;
                    }
                    // Opening or closing the menu forces the map to redraw fully.
                    if (wasMenuOpen != menuOpen) world.markDirty();
                    if (action != ACTION_NONE) {
                        return;
                    }
                }
                break;
            case SCREEN_LOADING:
                return;
        }
        handleGameKey(keyCode);
    }

    /**
     * Opens or creates the store and reads only the first non-empty record: a boolean sound flag,
     * then, if includeAppState is set and loading is over, the game state. A read failure in the
     * record resets to a new game; any store error leaves everything as it is.
     */
    private void loadGame(boolean includeAppState) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(recordStoreName, true);
            // Record IDs start at 1 and run below getNextRecordID; deleted IDs have no record and
            // are passed over.
            for (int id = 1; id < store.getNextRecordID(); ++id) {
                if (store.getRecordSize(id) > 0) {
                    byte[] data = store.getRecord(id);
                    if (data == null) continue;
                    ByteArrayInputStream bais = new ByteArrayInputStream(data, 0, data.length);
                    DataInputStream dis = new DataInputStream(bais);
                    try {
                        soundEnabled = dis.readBoolean();
                        if (screenMode != SCREEN_LOADING && includeAppState) readState(dis);
                    } catch (Exception ignored) {
                        reset(true);
                    }
                    dis.close();
                    break;
                }
            }
            store.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds the whole record in memory first (sound flag, then writeState's marker, map and
     * battle data), then deletes the store and recreates it holding just this record, which
     * loadGame reads back as the first non-empty one.
     */
    private void saveGame() {
        RecordStore store = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            try {
                dos.writeBoolean(soundEnabled);
                writeState(dos);
                // If the store does not exist yet, the delete fails and the catch lets the save
                // continue.
                RecordStore.deleteRecordStore(recordStoreName);
            } catch (Exception ignored) {
            }
            dos.close();
            byte[] saveData = baos.toByteArray();
            store = RecordStore.openRecordStore(recordStoreName, true);
            store.addRecord(saveData, 0, saveData.length);
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                store.closeRecordStore();
            } catch (Exception ignored) {
            }
        }
    }

    protected void showNotify() {
        // During loading, world does not exist yet, so nothing is resumed or marked.
        if (screenMode == SCREEN_LOADING) return;
        resumeState();
        world.markDirty();
        // On the title this reopens the menu after returning from help or another screen.
        if (!menuOpen) refreshMenuLabels();
    }

    //刷新图象
    private void refresh() {
        // The first refresh after a menu toggle repaints the whole screen; later ones repaint only
        // the menu rectangle for the cursor animation.
        if (fullRedraw) {
            this.repaint(0, 0, screenWidth, screenHeight);
            fullRedraw = false;
        } else this.repaint(menuX, menuY, menuWidth, menuHeight);
    }

    private void layoutMenu() {
        // Also marks the menu as ready (see cursorSize); the value is the icon size in pixels used
        // for clipping.
        cursorSize = 9;//游戏方向箭头
        int maxItemWidth = 0;
        for (int i = 0; i < menuItems.length; ++i) {
            int itemWidth = 0;
            if (menuItems[i].length() > 0) {
                itemWidth = font.stringWidth(menuItems[i]);
            }
            if (maxItemWidth < itemWidth) maxItemWidth = itemWidth;
        }
        // Width fits the widest label plus room for a cursor on each side. Example with a 48-pixel
        // label and a 12-pixel font: width 48 + 17 * 2 + 2 = 84, item height 18, height 4 + 18 * 5
        // = 94.
        menuWidth = maxItemWidth + (cursorSize + 8) * 2 + 2;
        menuItemHeight = 6 + font.getHeight();
        menuHeight = 4 + menuItemHeight * menuItems.length;
        // Subtraction binds before the shift, so this centres the box: (176 - 84) >> 1 = 46 on a
        // 176-pixel screen.
        menuX = screenWidth - menuWidth >> 1;
        menuY = screenHeight - menuHeight >> 1;
    }

    /**
     * Closing returns the selected item number 1 to 5, which matches the MENU_ constants; opening
     * returns -1. Either way the next refresh is a full repaint.
     */
    private int toggleMenu() {
        fullRedraw = true;
        if (menuOpen) {
            menuOpen = false;
            //返回焦点菜单选项
            return selectedItem + 1;
        }
        menuOpen = true;
        return -1;
    }

    /**
     * Wraps from the first item to the last, then walks up past disabled items, stopping at item 0
     * even if it is disabled. Example with save (index 2) disabled: from 3 it goes to 2, then 1.
     */
    private void selectPrevious() {
        --selectedItem;
        if (selectedItem < 0) selectedItem = menuItems.length - 1;
        while (!menuEnabled[selectedItem]) if (selectedItem > 0) --selectedItem;
            else break;
    }

    /**
     * Wraps from the last item to the first, then walks down past disabled items, stopping at the
     * last. Example: from 1 it skips disabled 2 and lands on 3.
     */
    private void selectNext() {
        ++selectedItem;
        if (selectedItem >= menuItems.length) selectedItem = 0;
        while (!menuEnabled[selectedItem]) if (selectedItem + 1 < menuItems.length) ++selectedItem;
            else break;
    }

    private void advanceWobble() {
        if (!menuOpen) return;
        // Cycles through all nine table entries and back to 0.
        if (wobbleIndex + 1 < wobbleTable.length) ++wobbleIndex;
        else wobbleIndex = 0;
    }

    /**
     * Key -6 always toggles the menu; keys -10 and -7 close it (only -10 returns a selection); -2
     * and -1 move the selection. Any key while the menu is open returns -1 so callers treat it as
     * consumed; with the menu closed, other keys return 0.
     */
    private int handleMenuKey(int keyCode) {
        switch (keyCode) {
            case -10: //SEND
                if (menuOpen) {
                    return toggleMenu();
                }
                break;
            case -7: //RIGHT_SOFT
                if (menuOpen) {
                    toggleMenu();
                    return -1;
                }
                break;
            case -6: //LEFT_SOFT
                return toggleMenu();
            case -2: //DOWN
                if (menuOpen) {
                    selectNext();
                    return -1;
                }
                break;
            case -1: //UP
                if (menuOpen) {
                    selectPrevious();
                    return -1;
                }
                break;
            default:
                break;
        }
        return menuOpen ? -1 : 0;
    }

    private void drawMenuBar(Graphics g, int navigationMode) {
        //右下角光标X
        int rightCursorX = screenWidth - 1 - cursorSize;
        //底部光标Y
        int cursorY = screenHeight - 1 - cursorSize;
        //菜单未打开
        if (!menuOpen) {
            //根据座标剪切 (1式)
            g.setClip(1, cursorY, cursorSize, cursorSize);
            // The clip shows one 9 by 9 cell of sc.png; drawing the sheet 2 * cursorSize left and
            // 11 up picks the cell at column 18, row 11.
            g.drawImage(spriteImage, 1 - 2 * cursorSize, cursorY - 11, Graphics.LEFT | Graphics.TOP);
            //恢复座标 (1式)
            g.setClip(0, 0, screenWidth, screenHeight);
        } else {
            //开启菜单（2式）
            //根据座标剪切
            g.setClip(1, cursorY, cursorSize, cursorSize);
            // The menu-open icon comes from column 0 of the same row; the bottom-right icon from
            // column 9.
            g.drawImage(spriteImage, 1 - 0 * cursorSize, cursorY - 11, Graphics.LEFT | Graphics.TOP);
            if (navigationMode != 0) {
                g.setClip(rightCursorX, cursorY, cursorSize, cursorSize);
                g.drawImage(spriteImage, rightCursorX - 1 * cursorSize, cursorY - 11, Graphics.LEFT | Graphics.TOP);
            }
            //恢复座标
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0x3F3F3F);
            // Dark fill shifted by 2 pixels, under the black outline, gives the panel a shadow.
            g.fillRect(menuX + 2, menuY + 2, menuWidth - 2, menuHeight - 2);
            g.setColor(0x000000);
            g.drawRect(menuX, menuY, menuWidth - 3, menuHeight - 3);
            int itemX = menuX + 1, itemY = menuY + 1;
            g.setFont(font);
            for (int i = 0; i < menuItems.length; ++i) {
                // Items are stacked from the top inside the border, each menuItemHeight tall.
                drawMenuItem(itemX, itemY, menuWidth - 4, menuItemHeight, g, i == selectedItem, menuEnabled[i], menuItems[i]);
                itemY += menuItemHeight;
            }
        }
    }

    /**
     * Fills the item, tiles as many whole copies of mbk.png as fit and centres them, then draws a
     * raised bevel for unselected items or two moving cursors for the selected one, and finally
     * the shadowed label.
     */
    private void drawMenuItem(int rectX, int rectY, int rectWidth, int rectHeight, Graphics g, boolean selected, boolean enabled, String label) {
        g.setColor(0xDAAC9A);
        g.fillRect(rectX, rectY, rectWidth, rectHeight);
        int patternWidth = tileImage.getWidth();
        int patternCount = rectWidth / patternWidth;
        // Leftover width is split evenly: a 72-pixel row of three 24-pixel tiles in an 80-pixel
        // item starts 4 pixels in.
        int startX = (rectWidth - patternCount * patternWidth >> 1) + rectX;
        int centerY = rectY + (rectHeight >> 1);
        for (int i = 0; i < patternCount; ++i) {
            g.drawImage(tileImage, startX, centerY, Graphics.LEFT | Graphics.VCENTER);
            startX += patternWidth;
        }
        int labelWidth = label.length() > 0 ? font.stringWidth(label) : 0;
        // Subtraction binds before the shift, so the label is centred in both directions.
        int labelX = rectX + (rectWidth - labelWidth >> 1);
        int labelY = rectY + (rectHeight - font.getHeight() >> 1);
        // draw highlight/shadow or cursors
        if (!selected) {
            // not selected; draw slightly 3D box:
            g.setColor(0xFFE6E6);
            g.drawLine(rectX, rectY + 1, rectX, rectY + rectHeight - 2);
            g.drawLine(rectX + 1, rectY, rectX + rectWidth - 2, rectY);
            g.setColor(0x785A5A);
            g.drawLine(rectX + 1, rectY + rectHeight - 1, rectX + rectWidth - 2, rectY + rectHeight - 1);
            g.drawLine(rectX + rectWidth - 1, rectY + 1, rectX + rectWidth - 1, rectY + rectHeight - 2);
        } else {

            // wobble runs from -3 to -7, so the left cursor sits 12 to 16 pixels left of the
            // label.
            int wobble = -3 + wobbleTable[wobbleIndex];
            int leftCursorX = labelX + wobble - 9;
            int cursorY = labelY + (rectHeight >> 1) - 7;

            g.setClip(leftCursorX, cursorY, cursorSize, cursorSize);
            g.drawImage(spriteImage, leftCursorX - 4 * cursorSize, cursorY - 11, Graphics.LEFT | Graphics.TOP);

            int rightBaseX = labelX + labelWidth + 3;
            // Subtracting the table value moves the right cursor outward by the same amount the
            // left one moves out, so the two widen and narrow together.
            int rightCursorX = rightBaseX - wobbleTable[wobbleIndex];

            g.setClip(rightCursorX, cursorY, 8, cursorSize);
            g.drawImage(spriteImage, rightCursorX - 4 * cursorSize, cursorY - 11, Graphics.LEFT | Graphics.TOP);
            // Restores the full clip so the label is not cut by the cursor clip.
            g.setClip(0, 0, screenWidth, screenHeight);
        }

        g.setColor(0xFFFFFF);
        g.drawString(label, labelX + 1, labelY + 1, Graphics.LEFT | Graphics.TOP);
        // Selected enabled items are dark red, other enabled items black, disabled items gray.
        if (enabled) g.setColor(selected ? 0xBF0000 : 0x000000);
        else g.setColor(0x7F7F7F);
        g.drawString(label, labelX, labelY, Graphics.LEFT | Graphics.TOP);
    }

    private void initBattle() throws Exception {
        // Must run after tileImage and dialog exist, because the battle takes both.
        sound = new Sound(bgmData, Sound.FORMAT_TONE);
        world = new WarMap();
        battle = new StrategyGame(world, this, tileImage, font, dialog, spriteImage);
    }

    protected void playSound() {
        // Toggled by the pound key; when off, nothing plays.
        if (!soundEnabled) return;
        if (sound.getState() == 0) return;// 正在播放时不重复播放
        sound.setGain(240);
        sound.play(1);
    }

    private void readState(DataInputStream dis) throws Exception {
        // The marker written by writeState must come first; any other value starts a new game and
        // ignores the rest of the record.
        if (dis.readInt() != 0x12345678) reset(true);
        else {
            // Reads must mirror writeState's order: map first, then battle.
            world.load(dis);
            battle.readState(dis);
        }
    }

    private void writeState(DataOutputStream dos) throws Exception {
        dos.writeInt(0x12345678);
        world.save(dos);
        battle.writeState(dos);
    }

    /**
     * restart is passed on to the map; the battle always starts a new game and any pending return
     * to the title is cleared.
     */
    private void reset(boolean restart) {
        transitionPending = false;
        world.reset(restart);
        battle.newGame();
        playSound();
    }

    private boolean updateBattle() {
        // While battle text is showing, only the text advances; once it ends, the map is marked
        // dirty so the next frame redraws everything under it.
        if (battle.isTextActive()) {
            battle.updateText();
            if (!battle.isTextActive()) world.markDirty();
            repaintNow();
            return false;
        }
        // Returns true one tick after the battle finishes, after one more repaint, and update then
        // switches to the title.
        if (transitionPending) {
            repaintNow();
            return true;
        }
        // The battle's update result only decides whether this tick is repainted.
        if (battle.update()) repaintNow();
        if (battle.isFinished()) transitionPending = true;
        return false;
    }

    private void drawWorld(Graphics g, boolean isMenuOpen) {
        if (!isMenuOpen) {
            world.paint(g);
            return;
        }
        // Resets the clip to the whole screen, since a partial repaint may have narrowed it.
        g.setClip(0, 0, screenWidth, screenHeight);
        // While text is showing over an unchanged map, map, cursor and HUD are not redrawn and
        // only the text is drawn over the previous frame.
        if (!battle.isTextActive() || world.isDirty()) {
            world.paint(g);
            battle.drawCursor(g);
            battle.drawHud(g);
        }
        battle.drawText(g);
    }

    private void handleGameKey(int keyCode) {
        // The new sound setting is only stored by the next save.
        if (keyCode == KEY_POUND) soundEnabled = !soundEnabled;
        else battle.onKey(keyCode);
    }
}
