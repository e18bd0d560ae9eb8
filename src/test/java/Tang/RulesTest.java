/*
 * Unit-tests WarMap, Commander and StrategyGame directly, without starting the emulator: number
 * and text formatting, which cells reach a city, how tactics are listed, how experience levels a
 * skill, and how city revenue, growth and decline change a city's stats.
 */
package Tang;

import static org.junit.Assert.*;

import org.junit.Test;

/** The rules the jobs rest on: numbers and texts, reaching cities, tactic lists, experience, city economy. */
public class RulesTest {
    /**
     * Place arrays passed as the last argument of addTactic; the names give the situation each
     * stands for.
     */
    static final int[] ANYWHERE = {100}, OUTSIDE = {0, 0, 0}, HOME = {0, 0, 4}, ENEMY = {0, 0, 5};

    static Commander city(WarMap map, boolean vertical, int population) {
        Commander city = new Commander(null, null, map, 1);
        // stats are owner 2, the given population, 20, 10, a garrison of 4000 and 40; the same
        // order is checked after develop and decline.
        city.init(0, 0, vertical, new int[]{2, population, 20, 10, 4000, 40}, 0, "x", 0, 0);
        return city;
    }

    @Test
    public void numbersAreWrittenInTenThousandsThousandsAndHundreds() {
        assertEquals("999", Commander.formatNumber(999));
        // 1500 is written as one thousand and five hundred.
        assertEquals("1\u53435\u767e", Commander.formatNumber(1500));
        // With ten-thousands present, the hundreds are dropped: 12345 is written as one
        // ten-thousand and two thousand.
        assertEquals("1\u4e072\u5343", Commander.formatNumber(12345));
        assertEquals("15\u4e07", Commander.formatNumber(150000));
    }

    @Test
    public void textsFillTheirPlaceholdersAndDropMissingOnes() {
        assertEquals("a\u7684b", StrategyGame.format("<0>\u7684<1>", new String[]{"a", "b"}));
        // Placeholders with no value, such as index 2 past the end or a null entry, become empty.
        assertEquals("x", StrategyGame.format("<2>x<1>", new String[]{"a", null}));
        // A '<' with no closing '>' is kept as it is.
        assertEquals("a<", StrategyGame.format("a<", new String[0]));
    }

    @Test
    public void aCityIsReachedFromBesideItAndABigOneFromFurtherAlongItsLength() throws Exception {
        WarMap map = new WarMap();
        Commander small = city(map, false, 20000);
        assertTrue(small.canMoveTo(0, -1) && small.canMoveTo(1, 0));
        // A small city is reached only from the cells beside it.
        assertFalse(small.canMoveTo(1, 1) || small.canMoveTo(2, 0));
        Commander wide = city(map, false, 800000);
        // With 800000 people, a horizontal city is also reached one cell further along its row,
        // and diagonally.
        assertTrue(wide.canMoveTo(1, 1) && wide.canMoveTo(2, 0));
        assertFalse(wide.canMoveTo(0, 2));
        Commander tall = city(map, true, 800000);
        assertTrue(tall.canMoveTo(0, 2));
        // A vertical city extends along its column instead.
        assertFalse(tall.canMoveTo(2, 0));
    }

    @Test
    public void tacticsAreListedBySideAndPlaceAndMergedAcrossTheirUsers() throws Exception {
        WarMap map = new WarMap();
        int[][] list = new int[4][3];
        // Tactic 0 with user 1, tactic 4 with user 0 and tactic 13 are all refused here.
        assertFalse(map.addTactic(list, 0, 1, WarMap.SIDE_ATTACKER, ANYWHERE));
        assertFalse(map.addTactic(list, 4, 0, WarMap.SIDE_ATTACKER, ANYWHERE));
        assertFalse(map.addTactic(list, 13, 1, WarMap.SIDE_ATTACKER, ANYWHERE));
        assertFalse(map.addTactic(list, 7, 1, WarMap.SIDE_ATTACKER, HOME));
        assertTrue(map.addTactic(list, 7, 1, WarMap.SIDE_ATTACKER, ENEMY));
        assertTrue(map.addTactic(list, 4, 2, WarMap.SIDE_ATTACKER, OUTSIDE));
        // A second user of tactic 7 returns false, because no row is added, but it is merged into
        // row 0, whose last value becomes 2; row 1, for tactic 4 with one user, ends in 1.
        assertFalse(map.addTactic(list, 7, 3, WarMap.SIDE_ATTACKER, ENEMY));
        assertArrayEquals(new int[]{7, 4, 2}, list[0]);
        assertArrayEquals(new int[]{4, 2, 1}, list[1]);
    }

    @Test
    public void aSkillLevelsUpWhenItsExperiencePassesTheNextLevelSquared() throws Exception {
        WarMap map = new WarMap();
        int[] general = map.getGeneral(1);
        general[10] = 3;
        general[11] = 1;
        general[12] = 3;
        // Elements 10 to 12 give general 1 skill 3 at level 1 with 3 experience; element 13 pays
        // 28 per use.
        general[13] = 100;
        // Experience goes from 3 to 4, which does not pass the next level squared (2 * 2 = 4), so
        // there is no level-up.
        assertFalse(map.addExperience(3, 1, 28));
        // 5 passes 4, so the level rises to 2 and experience resets to 0; element 13 has paid 28
        // twice, giving 100 - 56 = 44.
        assertTrue(map.addExperience(3, 1, 28));
        assertArrayEquals(new int[]{3, 2, 0, 44}, new int[]{general[10], general[11], general[12], general[13]});
        // General 1 lacks skill 5, so nothing happens and element 13 stays at 44.
        assertFalse(map.addExperience(5, 1, 28));
        assertEquals(44, general[13]);
    }

    @Test
    public void citiesYieldRevenueGrowAndDecline() throws Exception {
        WarMap map = new WarMap();
        Commander city = city(map, false, 20000);
        int[] stats = city.getStats();
        assertEquals(400, city.extractRevenue(false, false));
        assertEquals(20000, stats[1]);
        // With both flags the yield halves to 200 and the population loses a fifth, from 20000 to
        // 16000.
        assertEquals(200, city.extractRevenue(true, true));
        assertEquals(16000, stats[1]);
        assertEquals(810, city.develop(true, 1, 0));
        // Population rises 5% (16000 to 16800), stats 2 and 5 each gain one, and the garrison
        // grows from 4000 to 5242.
        assertArrayEquals(new int[]{2, 16800, 21, 10, 5242, 41}, stats);
        city.decline(0);
        assertArrayEquals(new int[]{2, 16532, 20, 10, 5159, 33}, stats);

        stats[0] = 1;
        stats[4] = 99999;
        stats[1] = 4990000;
        city.develop(true, 1, 0);
        // Growth is capped: the garrison stops at 100000 and the population at 5000000.
        assertEquals(100000, stats[4]);
        assertEquals(5000000, stats[1]);
    }
}
