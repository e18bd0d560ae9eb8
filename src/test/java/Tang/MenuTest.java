/*
 * Checks GameScreen's menu before and during play, together with save, continue, end game, help,
 * rankings and the sound toggle. Each test drives the game with keys and reads private fields by
 * reflection. Saved data is read straight from the record store "tang" through GameHarness.saved
 * and savedGold. Several tests call clearSaves first, so that savedGold reads only what that test
 * wrote.
 */
package Tang;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/** Jobs 2-6, 8, 9 and 19: the game menu, new game, save, continue, end game, help, rankings and sound. */
public class MenuTest extends GameHarness {

    /**
     * Picks menu item 2 and waits for play mode 6 again, which the save returns to.
     */
    static void save() throws Exception {
        choose(2);
        waitFor(() -> mode() == 6);
    }

    @Test
    public void menuSkipsGreyItemsAndChangesInPlay() throws Exception {
        toTitle();
        String[] items = (String[]) get(game, "menuItems");
        boolean[] enabled = (boolean[]) get(game, "menuEnabled");
        assertEquals("\u7ee7\u7eed\u6e38\u620f", items[0]);
        assertEquals("\u65b0\u6e38\u620f", items[1]);
        // On the title, item 2 starts disabled.
        assertFalse(enabled[2]);
        assertTrue((Boolean) get(game, "menuOpen"));
        while (num(game, "selectedItem") != 1) game.keyPressed(UP);
        game.keyPressed(DOWN);
        // From item 1, DOWN lands on 3 because the disabled item 2 is skipped; UP skips it the
        // same way going back.
        assertEquals(3, num(game, "selectedItem"));
        game.keyPressed(UP);
        assertEquals(1, num(game, "selectedItem"));

        game.keyPressed(LEFT_SOFT);
        waitFor(() -> mode() == 6);
        idle();
        game.keyPressed(LEFT_SOFT);
        assertTrue((Boolean) get(game, "menuOpen"));
        // items and enabled were fetched on the title screen, so these checks rely on the menu
        // arrays being rewritten in place in play rather than replaced.
        assertEquals("\u67e5\u8be2\u60c5\u62a5", items[0]);
        assertEquals("\u7ed3\u675f\u6e38\u620f", items[1]);
        assertTrue(enabled[2]);
        game.keyPressed(RIGHT_SOFT);
        assertFalse((Boolean) get(game, "menuOpen"));
        // RIGHT_SOFT closes the menu without changing the battle state.
        assertEquals(1, state());
    }

    @Test
    public void newGameSetsUpTheSuiWorld() throws Exception {
        toTitle();
        choose(1);
        waitFor(() -> mode() == 6);
        assertTrue(text().contains("\u897f\u57df"));
        assertEquals(14, world.getProvinces().length);
        // Index 0 of the general names is not a general, hence the minus one.
        assertEquals(38, world.getGeneralNames().length - 1);
        assertEquals(2000, num(battle, "gold"));
        assertEquals(100, num(battle, "stamina"));
        assertEquals(4000, num(battle, "troops"));
        Commander home = world.findTargetProvince(battle.getCellX(), battle.getCellY());
        assertEquals("\u897f\u57df", home.getTitle());
        assertEquals(1, home.getOwner());
        assertEquals("\u76ae\u76ae", home.getGovernorName());
    }

    @Test
    public void saveWritesSoundFlagMarkerMapAndPlayer() throws Exception {
        newGame();
        clearSaves();
        set(battle, "gold", 1234);
        save();
        // The first value in the record is the sound flag.
        assertEquals(GameScreen.soundEnabled, saved().readBoolean());
        assertEquals(1234, savedGold());
    }

    @Test
    public void continueReadsTheSavedGameBack() throws Exception {
        newGame();
        idle();
        set(battle, "gold", 777);
        set(battle, "year", 3000);
        // Changes made after the save must be undone by continue: gold goes back from 1 to 777,
        // and province 1's owner goes back from 3 to 1.
        world.getProvince(1).getStats()[0] = 1;
        world.getGeneral(5)[13] = 42;
        save();
        set(battle, "gold", 1);
        world.getProvince(1).getStats()[0] = 3;
        toTitle();
        choose(0);
        waitFor(() -> mode() == 6);
        assertEquals(777, num(battle, "gold"));
        assertEquals(3000, num(battle, "year"));
        assertEquals(1, world.getProvince(1).getOwner());
        assertEquals(42, world.getGeneral(5)[13]);
        // Column 3 is the home city's column, where the saved walker stood.
        assertEquals(3, battle.getCellX());
    }

    @Test
    public void endGameAsksWhetherToSave() throws Exception {
        newGame();
        clearSaves();
        set(battle, "gold", 555);
        choose(1);
        waitFor(() -> mode() == 2);
        assertEquals("\u4fdd\u5b58\u76ee\u524d\u8fdb\u5ea6\uff1f", get(game.dialog, "text"));
        game.keyPressed(LEFT_SOFT);
        waitFor(() -> mode() == 7);
        // Answering yes on the left saved the game, so the record now holds 555.
        assertEquals(555, savedGold());

        // Saves are not cleared this time, so a record that still reads 555 after answering no
        // proves no wrote nothing.
        newGame();
        set(battle, "gold", 444);
        choose(1);
        waitFor(() -> mode() == 2);
        game.keyPressed(RIGHT_SOFT);
        waitFor(() -> mode() == 7);
        assertEquals(555, savedGold());
    }

    @Test
    public void dialogAnswersYesOnTheLeftAndNoOnTheRight() throws Exception {
        title();
        DialogBox box = game.dialog;
        int[][] keys = {{LEFT_SOFT, DialogBox.RESULT_YES}, {LEFT, DialogBox.RESULT_YES},
                {RIGHT_SOFT, DialogBox.RESULT_NO}, {RIGHT, DialogBox.RESULT_NO}};
        for (int[] key : keys) {
            box.setText("?");
            // FIVE gives no answer, and the dialog keeps waiting.
            box.handleKey(FIVE);
            assertEquals(DialogBox.RESULT_WAIT, box.pollResult());
            box.handleKey(key[0]);
            int result;
            while ((result = box.pollResult()) == DialogBox.RESULT_WAIT) ;
            assertEquals(key[1], result);
            assertTrue(box.isClosed());
        }
    }

    @Test
    public void helpShowsTheRulesAndReturnsToTheGame() throws Exception {
        newGame();
        choose(3);
        Display display = Display.getDisplay(CatMID.instance);
        waitFor(() -> display.getCurrent() instanceof Form);
        Form help = (Form) display.getCurrent();
        assertTrue(((StringItem) help.get(0)).getText().contains("\u3010\u89c4\u5219\u3011"));
        // getCommands and getCommandListener are not public on the emulator's Displayable, so
        // reflection reaches them to press the help form's only command.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Command ok = (Command) ((Vector<?>) commands.invoke(help)).elementAt(0);
        assertEquals("\u4e86\u89e3", ok.getLabel());
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        ((CommandListener) listener.invoke(help)).commandAction(ok, help);
        waitFor(() -> display.getCurrent() == game && num(game, "state") == GameScreen.STATE_RUNNING);
        idle();
        game.keyPressed(FIVE);
        // After help closes, the game must be running again: FIVE starts a roll and the walk
        // begins in state 2.
        waitFor(() -> state() == 2);
    }

    @Test
    public void rankingsListTheFourteenCities() throws Exception {
        newGame();
        choose(0);
        // In play, item 0 opens the rankings table in state 12.
        waitFor(() -> state() == 12);
        String[][] rows = (String[][]) get(battle, "tableRows");
        assertEquals(14, rows.length);
        // Row 0 is the home city, with its governor, garrison, population and a final value of 40.
        assertArrayEquals(new String[]{"\u897f\u57df(\u6b6a)", "\u76ae\u76ae", "4\u5343", "2\u4e07", "40"}, rows[0]);
        game.keyPressed(FIVE);
        waitFor(() -> state() == 1);
    }

    @Test
    public void hashKeyTogglesSoundWhichIsSaved() throws Exception {
        newGame();
        idle();
        boolean before = GameScreen.soundEnabled;
        // Key code 35 is the '#' key.
        game.keyPressed(35);
        assertEquals(!before, GameScreen.soundEnabled);
        clearSaves();
        save();
        assertEquals(!before, saved().readBoolean());
        // Toggles back, because soundEnabled is static and later tests share it.
        game.keyPressed(35);
    }
}
