/*
 * Drives the running MIDlet through the player's own cities, enemy cities and battles, using the
 * shared GameHarness statics. Each test calls newGame first, because the game, battle and world
 * objects persist across tests. It then teleports the walker onto a road cell beside a city with
 * landOn and waits for the battle state that landing produces. Finally it presses keys and reads
 * gold, troops, city stats and general records by reflection. siege and landAtChangan bundle
 * sequences that several tests repeat.
 */
package Tang;

import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 11-13: the player's own cities, enemy cities and battles. */
public class CityTest extends GameHarness {
    /**
     * HOME_X and CHANGAN_X are columns on road row ROAD_Y; CHANGAN is a province index, and
     * LI_SHIMIN and QIU are general indices into world.
     */
    static final int HOME_X = 3, CHANGAN_X = 7, ROAD_Y = 2, CHANGAN = 1, LI_SHIMIN = 15, QIU = 37;

    static Commander city(int index) {
        return world.getProvince(index);
    }

    static void landAtChangan() throws Exception {
        landOn(CHANGAN_X, ROAD_Y);
        // The key presses that follow only mean something once the battle has reached state 5, so
        // callers must not press before this returns.
        waitFor(() -> state() == 5);
    }

    @Test
    public void ownCityCollectsTaxes() throws Exception {
        newGame();
        landOn(HOME_X, ROAD_Y);
        waitFor(() -> state() == 4);
        game.keyPressed(DOWN);
        game.keyPressed(LEFT_SOFT);
        assertTrue(text().contains("\u897f\u57df"));
        // The starting 2000 gold rises by 100, and the home city's population (stats[1]) falls to
        // 16000.
        assertEquals(2100, num(battle, "gold"));
        assertEquals(16000, city(0).getStats()[1]);
    }

    @Test
    public void changingTheGovernorMovesGoldBetweenTreasuryAndGarrison() throws Exception {
        newGame();
        landOn(HOME_X, ROAD_Y);
        waitFor(() -> state() == 4);
        for (int i = 0; i < 3; i++) game.keyPressed(DOWN);
        game.keyPressed(LEFT_SOFT);
        waitFor(() -> state() == 15);
        // Element 1 of a general holds the city it governs plus one, so 0 here means none; compare
        // CHANGAN + 1 in the siege test.
        assertEquals(0, world.getGeneral(1)[1]);
        game.keyPressed(DOWN);
        game.keyPressed(RIGHT);
        game.keyPressed(RIGHT);
        // Each RIGHT moves 1000 troops from the player into the city's garrison (stats[4]):
        // 4000/4000 becomes 3000/5000 and then 2000/6000. LEFT moves 1000 back.
        assertEquals(2000, num(battle, "troops"));
        assertEquals(6000, city(0).getStats()[4]);
        game.keyPressed(LEFT);
        assertEquals(3000, num(battle, "troops"));
        assertEquals(5000, city(0).getStats()[4]);
        game.keyPressed(LEFT_SOFT);
        waitFor(() -> state() == 1);
        // Confirming made general 1 governor of city 0, stored as 0 + 1.
        assertEquals(1, world.getGeneral(1)[1]);
        assertEquals(1, city(0).getGovernor());
    }

    static String siege() throws Exception {
        // Element 0 of a general is its owner, so QIU now serves the player. An empty garrison
        // lets the attack take the city.
        world.getGeneral(QIU)[0] = 1;
        city(CHANGAN).getStats()[4] = 0;
        landAtChangan();
        game.keyPressed(DOWN);
        game.keyPressed(DOWN);
        game.keyPressed(LEFT_SOFT);
        waitFor(() -> state() == 8);
        game.keyPressed(LEFT_SOFT);
        return text();
    }

    @Test
    public void aSiegeTakesAnEnemyCityWhichThenAsksForAGovernor() throws Exception {
        newGame();
        // After the capture the game sits in state 15, the same state the governor test reached
        // from its menu, and the city's owner is the player.
        assertTrue(siege().contains("\u957f\u5b89"));
        assertEquals(15, state());
        assertEquals(1, city(CHANGAN).getOwner());
        skipText();
        game.keyPressed(LEFT_SOFT);
        waitFor(() -> state() == 1);
        assertEquals(QIU, city(CHANGAN).getGovernor());
        // Accepting the default pick made QIU governor of Changan, recorded as CHANGAN + 1 = 2.
        assertEquals(CHANGAN + 1, world.getGeneral(QIU)[1]);
    }

    @Test
    public void aFactionWithNoCityLeftIsWipedOut() throws Exception {
        newGame();
        for (Commander city : world.getProvinces()) {
            // Hands every other faction-3 city to faction 2, so Changan is faction 3's last city.
            if (city.getOwner() == 3 && city != city(CHANGAN)) city.getStats()[0] = 2;
        }
        assertTrue(siege().contains("\u674e\u6e0a[A]\u706d\u4ea1"));
        // General 0 is skipped, since index 0 is not a general (getGeneralNames has 39 entries for
        // 38 generals).
        for (int i = 1; i < world.getGeneralCount(); i++) assertNotEquals(3, world.getGeneral(i)[0]);
    }

    @Test
    public void tributeIsPaidInGoldThenTroopsAndNothingLeftLosesTheGame() throws Exception {
        newGame();
        landAtChangan();
        // The toll is read before confirming, because confirming spends it.
        int toll = num(battle, "pendingCost");
        game.keyPressed(LEFT_SOFT);
        waitFor(() -> state() == 1);
        assertEquals(2000 - toll, num(battle, "gold"));
        // The gold moves into Changan's garrison, which therefore started at 15000.
        assertEquals(15000 + toll, city(CHANGAN).getStats()[4]);

        set(battle, "gold", 0);
        landAtChangan();
        int second = num(battle, "pendingCost");
        game.keyPressed(LEFT_SOFT);
        assertTrue(text().contains("\u9003\u8dd1"));
        // With no gold, the second toll comes out of the troops instead.
        assertEquals(4000 - second, num(battle, "troops"));
        skipText();

        set(battle, "gold", 0);
        set(battle, "troops", 0);
        landAtChangan();
        game.keyPressed(LEFT_SOFT);
        assertTrue(text().contains("\u5f39\u5c3d\u7cae\u7edd"));
        skipText();
        // With neither gold nor troops the game ends, and mode 7 is the title menu that toTitle
        // waits for.
        waitFor(() -> mode() == 7);
    }

    @Test
    public void aRaidIsABattleWhoseTacticsFireOnTheSoftKeys() throws Exception {
        newGame();
        int[] qiu = world.getGeneral(QIU);
        int[] li = world.getGeneral(LI_SHIMIN);
        qiu[0] = 1;
        // Sums entries 2 to 5 of both generals, so the check after the raid can see that exactly
        // one of them rose by one.
        int skills = qiu[2] + qiu[3] + qiu[4] + qiu[5] + li[2] + li[3] + li[4] + li[5];
        landAtChangan();
        game.keyPressed(DOWN);
        game.keyPressed(LEFT_SOFT);
        waitFor(() -> state() == 7);
        game.keyPressed(LEFT_SOFT);
        waitFor(() -> state() == 9);
        // Entering the raid cost the player 666 troops.
        assertEquals(4000 - 666, num(battle, "troops"));
        game.keyPressed(RIGHT_SOFT);
        assertTrue(text().contains("\u706b\u70e7\u8054\u8425"));
        // Firing the tactic sets element 12 of QIU to 1.
        assertEquals(1, qiu[12]);
        skipText();
        waitFor(() -> state() != 9);
        assertTrue(text().contains("\u5947\u88ad"));
        assertEquals(skills + 1, qiu[2] + qiu[3] + qiu[4] + qiu[5] + li[2] + li[3] + li[4] + li[5]);
        // When the raid ends, the troops of sideTroops[1] are added back to what the player had
        // left.
        assertEquals(4000 - 666 + ((int[]) get(battle, "sideTroops"))[1], num(battle, "troops"));
    }
}
