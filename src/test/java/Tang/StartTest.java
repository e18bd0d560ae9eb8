/*
 * Runs its tests in name order, so job01 goes first in a JVM where launch starts the MIDlet only
 * once. job01 writes a save with sound off while the splash is still showing, skips the splash
 * with a key, and checks that the title menu and the stored sound flag loaded. job07 then exits
 * from the title and checks that the game thread ends.
 */
package Tang;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1 and 7: start-up through the splash to the title menu, loading the saved sound flag, and exit from the title. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends GameHarness {

    @Test
    public void job01StartUpShowsTheSplashAndAKeySkipsItToTheTitleMenu() throws Exception {
        launch();
        // The record must exist before the game loads it after the splash; its single 0 byte is
        // the sound flag, false.
        RecordStore store = RecordStore.openRecordStore("tang", true); // a save with the sound off, before the game loads
        store.addRecord(new byte[]{0}, 0, 1);
        store.closeRecordStore();
        waitFor(() -> get(game, "backgroundImage") != null);
        // Mode 8 is the splash, which title waits to leave.
        assertEquals(8, mode());
        assertTrue(num(game, "countdown") > 1);
        game.keyPressed(FIVE);
        // A key drops the countdown, which skips the splash.
        assertTrue(num(game, "countdown") <= 1);
        title();
        assertEquals(7, mode());
        assertEquals(14, world.getProvinces().length);
        assertFalse(GameScreen.soundEnabled);
        assertArrayEquals(new String[]{"\u7ee7\u7eed\u6e38\u620f", "\u65b0\u6e38\u620f", "\u4fdd\u5b58\u6e38\u620f",
                "\u5e2e\u52a9", "\u9000\u51fa"}, (String[]) get(game, "menuItems"));
        assertArrayEquals(new boolean[]{true, true, false, true, true}, (boolean[]) get(game, "menuEnabled"));
    }

    @Test
    public void job07ExitOnTheTitleStopsTheGameAndEndsTheMidlet() throws Exception {
        title();
        // The thread is fetched before exiting, so the test can still join it after the MIDlet is
        // gone.
        Thread loop = (Thread) get(game, "gameThread");
        choose(4);
        waitFor(() -> CatMID.instance == null);
        loop.join(5000);
        assertFalse(loop.isAlive());
    }
}
