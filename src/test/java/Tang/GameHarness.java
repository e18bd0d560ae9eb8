package Tang;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/** Starts the real MIDlet in MicroEmulator's headless mode and drives it with keys. */
abstract class GameHarness {
    /**
     * Key codes as the emulator passes them to keyPressed. FIVE is the character code of '5'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7, FIVE = 53;

    /**
     * Shared by all tests because the MIDlet starts only once per JVM. Each test resets the game
     * through title, toTitle or newGame.
     */
    static GameScreen game;
    static StrategyGame battle;
    static WarMap world;

    /** Starts the MIDlet once a JVM; the splash is still running when this returns. */
    static void launch() throws Exception {
        if (game != null) return;
        // Record stores are kept in memory, so saves last only as long as the JVM.
        Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "Tang.CatMID"});
        waitFor(() -> CatMID.game != null);
        game = CatMID.game;
    }

    /** Skips the splash screens and waits for the menus: the title's, or the play's after an earlier test. */
    static void title() throws Exception {
        launch();
        waitFor(() -> {
            // FIVE is pressed only while the countdown is above 1, because one press brings it to
            // 1 or below. No key reaches the menu this way.
            if (num(game, "countdown") > 1) game.keyPressed(FIVE);
            return mode() != 8;
        });
        world = (WarMap) get(game, "world");
        battle = (StrategyGame) get(game, "battle");
    }

    /** Ends the game in play without saving and waits for the title menu. */
    static void toTitle() throws Exception {
        title();
        // Only mode 6 (play) has to be ended; any other mode here is already the title.
        if (mode() != 6) return;
        waitFor(() -> { // an earlier test may have left a question open
            if (battle.isTextActive()) game.keyPressed(FIVE);
            else if (state() != 1) call(battle, "resetTurn");
            return !battle.isWaiting();
        });
        // In play item 1 ends the game. The dialog opens in mode 2, and RIGHT_SOFT answers no, so
        // nothing is saved.
        choose(1);
        waitFor(() -> mode() == 2);
        game.keyPressed(RIGHT_SOFT);
        waitFor(() -> mode() == 7);
    }

    /** Starts a new game from the title and skips its introduction. */
    static void newGame() throws Exception {
        toTitle();
        choose(1);
        waitFor(() -> mode() == 6);
        skipText();
    }

    /** Opens the menu, moves to the item and picks it. */
    static void choose(int item) throws Exception {
        if (mode() == 6) idle();
        if (!(Boolean) get(game, "menuOpen")) game.keyPressed(LEFT_SOFT);
        // At most ten presses, so a grey or missing item makes the following wait time out instead
        // of looping forever.
        for (int i = 0; i < 10 && num(game, "selectedItem") != item; i++) game.keyPressed(DOWN);
        game.keyPressed(LEFT_SOFT);
    }

    /** Waits for the player's turn: the dice roll and no text is showing. */
    static void idle() throws Exception {
        waitFor(() -> {
            if (battle.isTextActive()) game.keyPressed(FIVE);
            return !battle.isWaiting();
        });
    }

    static void skipText() throws Exception {
        waitFor(() -> {
            if (battle.isTextActive()) game.keyPressed(FIVE);
            return !battle.isTextActive();
        });
    }

    /** Waits for a text box and returns what it says. */
    static String text() throws Exception {
        waitFor(battle::isTextActive);
        return (String) get(battle, "textContent");
    }

    static int state() throws Exception {
        return num(battle, "state");
    }

    static int mode() throws Exception {
        return num(game, "screenMode");
    }

    /** Puts the walker on a cell with no steps left, so the turn ends there. */
    static void landOn(int col, int row) throws Exception {
        // The state goes to 0 before the cell is changed and to 2 only after all fields are set,
        // so the walk starts from a complete position.
        idle();
        set(battle, "state", 0);
        set(battle, "cellX", col);
        set(battle, "cellY", row);
        set(battle, "actionsLeft", 0);
        set(battle, "state", 2);
    }

    /** Follows the walker until its steps are used up and returns how many road tiles it walked. */
    static int walk() throws Exception {
        waitFor(() -> state() == 2);
        int[][] grid = (int[][]) get(world, "mapGrid");
        int[] at = {battle.getCellX(), battle.getCellY(), 0};
        waitFor(() -> {
            int x = battle.getCellX(), y = battle.getCellY();
            if (x != at[0] || y != at[1]) {
                // Each observed move must be one step onto a grid cell of value 33.
                assertEquals(1, Math.abs(x - at[0]) + Math.abs(y - at[1]));
                assertEquals(33, grid[y][x]);
                at[0] = x;
                at[1] = y;
                at[2]++;
            }
            // actionsLeft drops below 0 once the walk has used every step.
            return num(battle, "actionsLeft") < 0;
        });
        return at[2];
    }

    /** The map's next random numbers are these; only while the game rolls no dice. */
    static void rig(int... values) throws Exception {
        set(world, "random", new Random() {
            int next;

            public int nextInt() {
                return next < values.length ? values[next++] : super.nextInt();
            }
        });
    }

    /** The record store "tang" as the game wrote it. */
    static DataInputStream saved() throws Exception {
        RecordStore store = RecordStore.openRecordStore("tang", false);
        // The newest record is the one added last; its ID is getNextRecordID() - 1.
        byte[] data = store.getRecord(store.getNextRecordID() - 1);
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    /** The player's gold in the record store. */
    static int savedGold() throws Exception {
        DataInputStream in = saved();
        in.readBoolean();
        assertEquals(0x12345678, in.readInt());
        // map offsets, 38 generals of 14 values, 14 cities of 7, turn count, 9 tactics of 3, 4 abilities
        in.skipBytes(4 * (2 + 38 * 14 + 14 * 7 + 1 + 9 * 3 + 4));
        return in.readInt();
    }

    static void clearSaves() {
        try {
            // Deleting a store that does not exist throws, and that is ignored, so a test may
            // start without a save.
            RecordStore.deleteRecordStore("tang");
        } catch (Exception none) {
        }
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Fails after 20 seconds and polls every 10 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(10);
        }
    }

    static Object get(Object o, String name) throws Exception {
        return field(o, name).get(o);
    }

    static int num(Object o, String name) throws Exception {
        return field(o, name).getInt(o);
    }

    static void set(Object o, String name, Object value) throws Exception {
        field(o, name).set(o, value);
    }

    static Object call(Object o, String name) throws Exception {
        Method m = o.getClass().getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(o);
    }

    private static Field field(Object o, String name) throws Exception {
        // A Class argument reads static fields. getDeclaredField finds only fields declared on
        // that exact class, not inherited ones.
        Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
