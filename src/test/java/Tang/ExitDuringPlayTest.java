package Tang;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 6: exit during play asks whether to save, then ends the MIDlet. */
public class ExitDuringPlayTest extends GameHarness {

    @Test
    public void exitDuringPlaySavesOnYesAndEndsTheMidlet() throws Exception {
        newGame();
        clearSaves();
        set(battle, "gold", 321);
        // Item 4 in play is exit. Mode 5 is its save question, and the left soft key answers yes.
        choose(4);
        waitFor(() -> mode() == 5);
        game.keyPressed(LEFT_SOFT);
        waitFor(() -> CatMID.instance == null);
        assertEquals(321, savedGold());
    }
}
