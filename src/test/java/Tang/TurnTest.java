/*
 * Drives whole turns: dice walks, the season budget and attacks, village, school and field visits,
 * tactics, the generals list, and both ways the game ends. Tests land the walker on a column of
 * road row 2 with landOn and wait for the state that place opens. Before a choice they often rig
 * the map's next random numbers, so that results come out as exact amounts. useTactic teaches the
 * player one tactic and fires it from a chosen column, so several effects can be checked in one
 * game.
 */
package Tang;

import static org.junit.Assert.*;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Jobs 10, 14-18 and 20: a turn, the places the walk ends at, tactics, generals and the game's end. */
public class TurnTest extends GameHarness {
    /**
     * Columns on road row ROAD_Y beside each place.
     */
    static final int VILLAGE_X = 10, SCHOOL_X = 18, FIELD_X = 17, HOME_X = 3, CHANGAN_X = 7, ROAD_Y = 2;

    @Test
    public void aTurnWalksAsManyRoadTilesAsTheDiceShow() throws Exception {
        newGame();
        idle();
        set(battle, "stamina", 50);
        // General 38's element 13 starts at 50 and gains 3 over the turn.
        world.getGeneral(38)[13] = 50;
        set(battle, "cellX", 7); // on the road down from 长安, facing down
        set(battle, "cellY", 3);
        set(battle, "facing", 1);
        int year = num(battle, "year");
        game.keyPressed(RIGHT);
        // RIGHT switches to two dice.
        assertTrue((Boolean) get(battle, "twoDice"));
        game.keyPressed(FIVE);
        waitFor(() -> state() == 2);
        // The stored die values start at zero, hence the + 2.
        int dice = num(battle, "firstDie") + num(battle, "secondDie") + 2;
        // walk also checks that each step moves to an adjacent road tile.
        assertEquals(dice, walk());
        assertEquals(year + 1, num(battle, "year"));
        assertTrue(num(battle, "stamina") > 50);
        assertEquals(53, world.getGeneral(38)[13]);
    }

    @Test
    public void everyThirtyTurnsTheSeasonBudgetIsPaid() throws Exception {
        newGame();
        idle();
        set(battle, "turnCount", 30);
        String text = text();
        assertEquals(0, num(battle, "turnCount"));
        Matcher income = Pattern.compile("\\[F\\](\\d+)").matcher(text);
        Matcher expense = Pattern.compile("\\[C\\](\\d+)").matcher(text);
        assertTrue(income.find() && expense.find());
        // Gold is the starting 2000 plus the income and minus the expense, read from the [F] and
        // [C] figures in the text.
        assertEquals(2000 + Integer.parseInt(income.group(1)) - Integer.parseInt(expense.group(1)),
                num(battle, "gold"));
        // The text is still being revealed when first shown; FIVE shows the rest.
        assertTrue(num(battle, "textPos") < text.length());
        game.keyPressed(FIVE);
        waitFor(() -> num(battle, "textPos") == text.length());
    }

    @Test
    public void aStrongFactionAttacksTheWeakestCityAtTheSeasonsEnd() throws Exception {
        newGame();
        idle();
        // Player cities get 10 troops and every other city 300000, so a strong faction finds a
        // weak target.
        for (Commander city : world.getProvinces()) city.getStats()[4] = city.getOwner() == 1 ? 10 : 300000;
        set(battle, "turnCount", 30);
        waitFor(() -> state() == 17);
        assertTrue(text().contains("\u897f\u57df"));
        skipText();
        waitFor(() -> state() != 17);
        // The home city, province 0, now belongs to another faction.
        assertTrue(world.getProvince(0).getOwner() > 1);
    }

    static String visit(int option, int... randoms) throws Exception {
        landOn(VILLAGE_X, ROAD_Y);
        waitFor(() -> state() == 13);
        // Rigged only after landing, once the state is 13, so the numbers go to the visit and not
        // to the landing.
        rig(randoms);
        for (int i = 0; i < option; i++) game.keyPressed(DOWN);
        game.keyPressed(LEFT_SOFT);
        return text();
    }

    @Test
    public void theTaoistAtTheVillageRestoresStamina() throws Exception {
        newGame();
        set(battle, "stamina", 10);
        assertTrue(visit(2, 1).contains("\u5d02\u5c71\u9053\u58eb"));
        assertEquals(100, num(battle, "stamina"));
        // The stamina was restored for 30 gold.
        assertEquals(1970, num(battle, "gold"));
    }

    @Test
    public void villageVisitsFollowTheirRules() throws Exception {
        newGame();
        // With random 0 the person is away, and no gold is spent.
        assertTrue(visit(1, 0).contains("\u4e0d\u5728\u5bb6"));
        assertEquals(2000, num(battle, "gold"));
        skipText();

        assertTrue(visit(0, 1, 0).contains("\u4f0d\u4e91\u53ec"));
        assertEquals(1, world.getGeneral(3)[0]);
        // Random 1 then 0 makes general 3 join for 150 gold.
        assertEquals(1850, num(battle, "gold"));
        skipText();

        assertTrue(visit(1, 1, 0, 5).contains("\u4fee\u8eab\u517b\u6027"));
        // With randoms 1, 0, 5, soldierStats[5][0] becomes 6.
        assertEquals(6, ((int[][]) get(battle, "soldierStats"))[5][0]);
        skipText();

        set(battle, "gold", 2000);
        visit(3, 1, 0);
        assertEquals(4333, num(battle, "troops"));
        // 666 gold buys 333 troops: 2000 - 666 = 1334 gold and 4000 + 333 = 4333 troops.
        assertEquals(1334, num(battle, "gold"));
        skipText();

        set(battle, "gold", 2);
        assertTrue(visit(3, 1).contains("\u6751\u957f"));
        // With 2 gold the purchase is refused and the troops stay at 4333.
        assertEquals(4333, num(battle, "troops"));
    }

    @Test
    public void theSchoolRaisesAnAbilityForGold() throws Exception {
        newGame();
        landOn(SCHOOL_X, ROAD_Y);
        waitFor(() -> state() == 14);
        rig(2);
        game.keyPressed(DOWN);
        game.keyPressed(LEFT_SOFT);
        assertTrue(text().contains("\u667a\u529b"));
        // The second option with random 2 raises ability 1 to 93 for 40 gold.
        assertEquals(93, ((int[]) get(battle, "abilities"))[1]);
        assertEquals(1960, num(battle, "gold"));
    }

    @Test
    public void fieldWorkEarnsGoldForStamina() throws Exception {
        newGame();
        landOn(FIELD_X, ROAD_Y);
        waitFor(() -> state() == 3);
        int earned = num(battle, "pendingCost");
        game.keyPressed(LEFT_SOFT);
        waitFor(() -> state() == 1);
        assertEquals(2000 + earned, num(battle, "gold"));
        // Field work costs 28 stamina and sets soldierStats[2][2] to 1.
        assertEquals(100 - 28, num(battle, "stamina"));
        assertEquals(1, ((int[][]) get(battle, "soldierStats"))[2][2]);
    }

    @Test
    public void fieldWorkNeedsStaminaAndTrainsGeneralsWhoKnowTheSkill() throws Exception {
        newGame();
        set(battle, "stamina", 10);
        landOn(FIELD_X, ROAD_Y);
        // With 10 stamina the work is refused and no gold is earned.
        assertTrue(text().contains("\u592a\u75b2\u52b3"));
        assertEquals(2000, num(battle, "gold"));
        skipText();

        int[] hongfu = world.getGeneral(38);
        // General 38 joins the player, with elements 7 and 9 set to 3 and 4.
        hongfu[0] = 1;
        hongfu[7] = 3;
        hongfu[9] = 4;
        set(battle, "stamina", 100);
        landOn(FIELD_X, ROAD_Y);
        waitFor(() -> state() == 3);
        game.keyPressed(LEFT_SOFT);
        assertTrue(text().contains("\u7ea2\u62c2\u5973"));
        assertEquals(2, hongfu[8]);
        // Element 8 rises to 2, and element 13 pays unitCost.
        assertEquals(100 - num(battle, "unitCost"), hongfu[13]);
    }

    @Test
    public void theFreeStepTacticSetsTheDice() throws Exception {
        newGame();
        idle();
        game.keyPressed(RIGHT_SOFT);
        // RIGHT_SOFT opens the tactic list in state 6.
        waitFor(() -> state() == 6);
        String[][] rows = (String[][]) get(battle, "tableRows");
        assertEquals("\u968f\u5fc3\u6b65", rows[0][0]);
        assertEquals("\u65e0\u4e2d\u751f\u6709", rows[1][0]);
        assertEquals(5, rows.length);
        game.keyPressed(RIGHT);
        game.keyPressed(LEFT_SOFT);
        assertTrue(text().contains("2"));
        // Using the tactic halves the starting 100 stamina, and the walk then covers exactly 2
        // tiles.
        assertEquals(50, num(battle, "stamina"));
        skipText();
        assertEquals(2, walk());
    }

    /** Teaches the player the tactic, stands him at the column of road row 2 and uses it. */
    static String useTactic(int col, int id, int... randoms) throws Exception {
        // The tactic replaces the player's slot 4; a stamina of 1000 keeps its cost from blocking
        // it.
        idle();
        ((int[][]) get(battle, "soldierStats"))[4] = new int[]{id, 1, 0}; // in place of 无中生有
        set(battle, "maxStamina", 1000);
        set(battle, "stamina", 1000);
        set(battle, "cellX", col);
        set(battle, "cellY", ROAD_Y);
        game.keyPressed(RIGHT_SOFT);
        waitFor(() -> state() == 6);
        String[][] rows = (String[][]) get(battle, "tableRows");
        // Moves down until the highlighted row carries the tactic's name.
        for (int i = 0; !rows[i][0].equals(world.getTactics()[id][0]); i++) game.keyPressed(DOWN);
        // Rigged just before confirming, so the tactic consumes these numbers first.
        rig(randoms);
        game.keyPressed(LEFT_SOFT);
        String text = text();
        skipText();
        return text;
    }

    @Test
    public void tacticsDoWhatTheirNamesSay() throws Exception {
        newGame();
        Commander home = world.getProvince(0), changan = world.getProvince(1);
        int[] li = world.getGeneral(15);
        assertTrue(useTactic(VILLAGE_X, 6, 1, 0).contains("\u6700\u5927\u4f53\u529b\u589e\u52a01"));
        assertEquals(1001, num(battle, "maxStamina"));
        useTactic(VILLAGE_X, 9, 0);
        // Tactic 9 with random 0 adds 30 gold and 60 troops.
        assertEquals(2030, num(battle, "gold"));
        assertEquals(4060, num(battle, "troops"));
        useTactic(VILLAGE_X, 12);
        // Tactic 12 turns the walker to facing 2.
        assertEquals(2, num(battle, "facing"));
        int people = home.getStats()[1];
        useTactic(HOME_X, 10);
        // Tactic 10 at the player's own city raises its population, and tactic 11 at Changan
        // lowers it.
        assertTrue(home.getStats()[1] > people);
        people = changan.getStats()[1];
        useTactic(CHANGAN_X, 11);
        assertTrue(changan.getStats()[1] < people);
        int troops = changan.getStats()[4];
        useTactic(CHANGAN_X, 7, 50, 0, 0);
        assertEquals(4102, num(battle, "troops"));
        // Tactic 7 with randoms 50, 0, 0 adds 102 troops and costs Changan's garrison 42.
        assertEquals(troops - 42, changan.getStats()[4]);
        li[6] = 20;
        // Setting element 6 of Li to 20 lets tactic 8 take Changan and bring him to the player.
        assertTrue(useTactic(CHANGAN_X, 8, 2, 0).contains("\u5f03\u6697\u6295\u660e"));
        assertEquals(1, changan.getOwner());
        assertEquals(1, li[0]);
    }

    @Test
    public void theSecretPassageJumpsToAChosenCity() throws Exception {
        newGame();
        idle();
        ((int[][]) get(battle, "soldierStats"))[5] = new int[]{5, 1, 0};
        set(battle, "maxStamina", 200);
        set(battle, "stamina", 200);
        game.keyPressed(RIGHT_SOFT);
        waitFor(() -> state() == 6);
        game.keyPressed(DOWN);
        game.keyPressed(DOWN);
        game.keyPressed(LEFT_SOFT);
        // The third tactic opens the city choice in state 11.
        waitFor(() -> state() == 11);
        rig(1);
        game.keyPressed(DOWN);
        game.keyPressed(LEFT_SOFT);
        assertTrue(text().contains("\u957f\u5b89"));
        // Using it costs 180 of the 200 stamina.
        assertEquals(20, num(battle, "stamina"));
        assertEquals(1, num(battle, "facing")); // the road down from 长安 may be taken
        skipText();
        waitFor(() -> state() == 5);
        assertEquals(7, battle.getCellX());
        // The walker arrives beside Changan at (7, 2) in state 5, the same state landAtChangan
        // waits for.
        assertEquals(2, battle.getCellY());
    }

    @Test
    public void upListsThePlayersGenerals() throws Exception {
        newGame();
        idle();
        game.keyPressed(UP);
        // UP lists the player's generals in state 16; at the start the player has only one.
        waitFor(() -> state() == 16);
        String[][] rows = (String[][]) get(battle, "tableRows");
        assertEquals(1, rows.length);
        assertArrayEquals(new String[]{"\u76ae\u76ae", "---", "86", "70", "90", "60", "\u519c/\u4fee"}, rows[0]);
        game.keyPressed(FIVE);
        waitFor(() -> state() == 1);
    }

    @Test
    public void theReignsLastYearEndsTheGame() throws Exception {
        newGame();
        idle();
        set(battle, "year", num(battle, "endYear") + 1);
        assertTrue(text().contains("\u542b\u6068\u53bb\u4e16"));
        skipText();
        waitFor(() -> mode() == 7);
    }

    @Test
    public void owningEveryCityWinsTheGame() throws Exception {
        newGame();
        idle();
        // Giving every city to owner 1 wins the game.
        for (Commander city : world.getProvinces()) city.getStats()[0] = 1;
        assertTrue(text().contains("\u7edf\u4e00\u5929\u4e0b"));
        skipText();
        waitFor(() -> mode() == 7);
    }
}
