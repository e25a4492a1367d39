/*
 * Runs battles through Play, which starts a fight with an enemy id and an optional second hero,
 * presses keys and waits until a named game field reaches a value. Each test writes into the live
 * stats array or item counts to force an outcome, then checks the phase, screen, messages and stat
 * changes that follow. A FIRE press on the first menu row attacks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest {
    /**
     * The live item-count array, so writes here change the running game's inventory.
     */
    static byte[] items() throws Exception {
        return (byte[]) Play.get("itemCounts");
    }

    @Test
    public void beatingTheEnemyGivesExperienceLevelGoldAndItsDrop() throws Exception {
        Play.battle(2, false);
        assertEquals(2, Play.num("enemyId"));
        short[] stats = Play.stats();
        // With stats[22] at 1, one attack ends the fight, so the next FIRE reaches battlePhase 4
        // and its result lines.
        stats[22] = 1;
        stats[29] = 1;
        stats[30] = 20;
        Play.set("gold", Short.valueOf((short) 100));
        Play.press(Play.FIRE);
        Play.waitFor("battlePhase", 4);
        String[] lines = (String[]) Play.get("resultMessages");
        assertEquals(4, Play.num("messageCount"));
        assertEquals("\u83b7\u5f975\u70b9\u7ecf\u9a8c\u503c", lines[0]);
        assertEquals("\u7f57\u4f2f\u7279\u5347\u7ea7", lines[1]);
        assertEquals("\u83b7\u5f973\u91d1\u5e01", lines[2]);
        assertEquals("\u83b7\u5f97\u9b54\u6cd5\u8349", lines[3]);
        // stats[30] went from 20 to 25 and gold from 100 to 103, the gains the result lines
        // report; item 24 is the drop.
        assertEquals(25, stats[30]);
        assertEquals(2, stats[0]);
        assertEquals(54, stats[1]);
        assertEquals(103, Play.num("gold"));
        assertEquals(1, items()[24]);
        // Leaving the results returns to screenState 1, the map.
        Play.press(Play.FIRE);
        assertEquals(1, Play.num("screenState"));
    }

    @Test
    public void aSpellNeedsItsManaAndThenHitsTheEnemy() throws Exception {
        Play.battle(2, false);
        ((byte[]) Play.get("skillUnlocked"))[1] = 1;
        // DOWN and FIRE open the spell list; the cursor starts on skill 1 and DOWN moves it to
        // skill 4.
        Play.press(Play.DOWN, Play.FIRE);
        assertEquals(1, Play.num("battlePhase"));
        Play.waitFor("selectedAction", 1);
        Play.press(Play.DOWN);
        Play.waitFor("selectedAction", 4);
        short[] stats = Play.stats();
        // Two mana is too little: FIRE only sets notEnoughMana, the next FIRE clears it, and the
        // phase and mana stay unchanged.
        stats[4] = 2;
        Play.press(Play.FIRE);
        assertEquals(1, Play.num("notEnoughMana"));
        Play.press(Play.FIRE);
        assertEquals(0, Play.num("notEnoughMana"));
        assertEquals(1, Play.num("battlePhase"));
        assertEquals(2, stats[4]);
        // With 20 mana the cast costs 5, leaving 15, and lowers stats[22].
        stats[4] = 20;
        Play.press(Play.FIRE);
        assertEquals(15, stats[4]);
        assertTrue(stats[22] < 40);
    }

    @Test
    public void anItemShowsItsDetailAndHealsTheChosenHero() throws Exception {
        Play.battle(2, true);
        items()[20] = 1;
        items()[24] = 1;
        Play.press(Play.DOWN, Play.DOWN, Play.FIRE);
        // Items appear in the action list as negative ids, here -20 for item 20.
        Play.waitFor("selectedAction", -20);
        // RIGHT opens the shared item-detail screen (screenState 1, menuState 10), and SOFT_LEFT
        // returns to the battle.
        Play.press(Play.RIGHT);
        assertEquals(1, Play.num("screenState"));
        assertEquals(10, Play.num("menuState"));
        assertEquals(20, Play.num("sellItem"));
        Play.press(Play.SOFT_LEFT);
        assertEquals(2, Play.num("screenState"));
        short[] stats = Play.stats();
        stats[12] = 30;
        // UP moves the target to the second hero, whose stats[12] rises from 30 to 40 as item 20
        // is used up.
        Play.press(Play.FIRE, Play.UP, Play.FIRE);
        assertEquals(40, stats[12]);
        assertEquals(0, items()[20]);
    }

    @Test
    public void fleeingReturnsToTheMap() throws Exception {
        Play.battle(2, false);
        // The row above attack is flee, which returns straight to the map.
        Play.press(Play.UP, Play.FIRE);
        assertEquals(1, Play.num("screenState"));
    }

    // Enemy level 1, hard to dodge for the heroes and sure to be hit by them with the fixed 59.
    static void sureHits(int enemyAttack) throws Exception {
        short[] stats = Play.stats();
        stats[20] = 1;
        stats[22] = 999;
        stats[25] = (short) enemyAttack;
        stats[29] = 100;
    }

    @Test
    public void defeatShowsItsMessageThenTheTitle() throws Exception {
        Play.battle(118, false);
        // An enemy attack of 250 against one hit point loses the battle, and the game then falls
        // back to screenState 11.
        sureHits(250);
        Play.stats()[2] = 1;
        Play.press(Play.FIRE);
        Play.waitFor("battleLost", 1);
        Play.waitFor("screenState", 11);
    }

    @Test
    public void theSecondHeroActsAndTheEnemyHitsTheHeroItTargets() throws Exception {
        Play.battle(118, true);
        ((byte[]) Play.get("skillUnlocked"))[10] = 1;
        sureHits(60);
        short[] stats = Play.stats();
        Play.press(Play.FIRE);
        // turnIndex runs 0, 1, then 2 for the enemy's move.
        Play.waitFor("turnIndex", 1);
        int enemyHp = stats[22];
        Play.press(Play.FIRE);
        assertTrue(stats[22] < enemyHp);
        Play.waitFor("turnIndex", 2);
        Play.waitFor("turnIndex", 0);
        // stats[2] is unchanged at 45, so the enemy's blow went to the second hero, whose
        // stats[12] fell from 42 by lastDamage.
        assertEquals(45, stats[2]);
        assertEquals(42 - Play.num("lastDamage"), stats[12]);
        assertTrue(stats[12] < 42);
        int hp = stats[12];
        Play.press(Play.FIRE);
        Play.waitFor("turnIndex", 1);
        Play.press(Play.DOWN, Play.FIRE);
        Play.waitFor("selectedAction", 10);
        Play.press(Play.FIRE, Play.UP, Play.FIRE);
        // Skill 10 heals at most 8, capped at 42, and leaves stats[14] at 37.
        assertEquals(Math.min(42, hp + 8), stats[12]);
        assertEquals(37, stats[14]);
        Play.waitFor("turnIndex", 2);
    }

    @Test
    public void anEnemysSpellTakesTheDamageItShowsOnce() throws Exception {
        Play.battle(118, false);
        sureHits(60);
        short[] stats = Play.stats();
        stats[24] = 100;
        stats[27] = 20;
        // enemy 10 casts spell 16 (25 MP) when randomInt(2) gives 0, as (116 >>> 1) % 2 does
        Play.set("enemyId", Byte.valueOf((byte) 10));
        // Set after the battle starts, so enemy 10's spell choice applies to this fight.
        Play.fixRandom(116);
        Play.press(Play.FIRE);
        Play.waitFor("turnIndex", 2);
        Play.waitFor("turnIndex", 0);
        // Mana falls from 100 to 75, and the damage is taken from stats[2] exactly once.
        assertEquals(75, stats[24]);
        assertTrue(Play.num("lastDamage") > 0);
        assertEquals(45 - Play.num("lastDamage"), stats[2]);
    }
}
