/*
 * Drives the map screen through Play: chapter loading, dialogue paging, walking, encounters, the
 * village's chain of events, the map menu, saving and continuing, the main menu, shops and the
 * tile sheet's frame cache. Play.place(x, y, facing) moves the hero, and tests read and write
 * GameMap fields directly, so they depend on the village map's layout and event data. Facing
 * values are 0 left, 2 up, 4 right and 6 down.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MapTest {
    static byte[] items() throws Exception {
        return (byte[]) Play.get("itemCounts");
    }

    static boolean[] flags() throws Exception {
        return (boolean[]) Play.get("storyFlags");
    }

    // A new game past its entry dialogue, with no random encounters on the village map.
    static GameMap calmGame() throws Exception {
        Play.newGame();
        Play.confirmDialogue();
        Play.map().encounterCount = 0;
        return Play.map();
    }

    static void walk(int key, int x, int y, int facing) throws Exception {
        Play.press(key);
        assertEquals(x, Play.game.heroX);
        assertEquals(y, Play.game.heroY);
        assertEquals(facing, GameCanvas.heroFacing);
    }

    @Test
    public void newGameLoadsChapterOneAndPagesItsEntryDialogue() throws Exception {
        Play.newGame();
        assertEquals(0, Play.num("chapterIndex"));
        assertEquals(360, Play.num("loadProgress"));
        GameMap map = Play.map();
        // The page holds text 0 plus the speaker-1 prefix that GameMap.draw adds, and each page
        // shows two lines. With charsPerLine 10 and length 45, (45 - 1) / 20 + 1 gives 3 pages.
        int length = map.textEnd[0] - map.textStart[0] + 1 + "\u7f57\u4f2f\u7279: ".length();
        int pages = (length - 1) / (GameCanvas.charsPerLine * 2) + 1;
        for (int page = 0; page < pages; page++) {
            assertEquals(0, Play.game.eventIndex);
            assertEquals(page, GameCanvas.textProgress);
            Play.press(Play.FIRE);
        }
        // After the last page the event ends and eventIndex returns to -1.
        assertEquals(-1, Play.game.eventIndex);
    }

    @Test
    public void walkingMovesTurnsAndStopsAtWallsAndObjects() throws Exception {
        calmGame();
        Play.place(5, 10, 6);
        walk(Play.LEFT, 4, 10, 0);
        walk(Play.UP, 4, 9, 2);
        walk(Play.RIGHT, 5, 9, 4);
        walk(Play.DOWN, 5, 10, 6);
        // The number keys '1', '3', '9' and '7' also move left, up, right and down.
        walk('1', 4, 10, 0);
        walk('3', 4, 9, 2);
        walk('9', 5, 9, 4);
        walk('7', 5, 10, 6);
        Play.place(1, 10, 6);
        // The move into column 0 is blocked, so the hero stays at x 1.
        walk(Play.LEFT, 1, 10, 0);
        Play.place(9, 12, 6);
        walk(Play.RIGHT, 9, 12, 4);
    }

    @Test
    public void enoughStepsMeetOneOfTheChaptersEnemies() throws Exception {
        Play.newGame();
        Play.confirmDialogue();
        Play.place(5, 10, 6);
        // At this count the next step starts a battle with one of the enemies in the village's
        // encounter table.
        Play.set("stepCounter", Byte.valueOf((byte) 10));
        Play.press(Play.LEFT);
        assertEquals(2, Play.num("screenState"));
        int enemy = Play.num("enemyId");
        assertTrue(enemy >= 1 && enemy <= 4);
    }

    @Test
    public void eventsTalkDoorChestJoinSceneBossAndWin() throws Exception {
        GameMap village = calmGame();
        // Facing right from (9,12) and pressing FIRE starts event 1, which shows two dialogue
        // pages.
        Play.place(9, 12, 4);
        Play.press(Play.FIRE);
        assertEquals(1, Play.game.eventIndex);
        Play.confirmDialogue();
        Play.confirmDialogue();
        assertEquals(-1, Play.game.eventIndex);
        Play.place(5, 1, 2);
        // Stepping up from (5,1) enters map 1 at (7,14); stepping down from there returns to the
        // village at y 1.
        Play.press(Play.UP);
        assertEquals(1, Play.num("currentMap"));
        assertEquals(7, Play.game.heroX);
        assertEquals(14, Play.game.heroY);
        Play.press(Play.DOWN);
        assertEquals(0, Play.num("currentMap"));
        assertEquals(1, Play.game.heroY);
        Play.place(4, 12, 0);
        Play.press(Play.FIRE);
        assertEquals(1, items()[20]);
        // The chest gives item 20 and 50 gold on top of the new game's 10000 and changes object
        // 1's sprite to 9.
        assertEquals(10050, Play.num("gold"));
        assertEquals(9, village.objectSprites[1]);
        Play.confirmDialogue();
        Play.place(10, 5, 4);
        Play.press(Play.FIRE);
        Play.confirmDialogue();
        // The join event adds the second hero, unlocks skill 10, sets flag 0 and hides object 2.
        assertEquals(2, Play.num("partySize"));
        assertEquals(1, ((byte[]) Play.get("skillUnlocked"))[10]);
        assertTrue(flags()[0]);
        assertEquals(0, village.objectStates[2]);
        assertEquals(62, Play.stats()[31]);
        // the flag's scene runs at the next key
        Play.press(Play.FIRE);
        assertEquals(12, Play.game.heroX);
        assertEquals(3, Play.game.heroY);
        assertEquals(4, GameCanvas.heroFacing);
        // Tile value 5 has bit 3 clear, so the tile draws frame 5 and no longer blocks.
        assertEquals(5, village.tiles[3][13]);
        assertEquals(28, Play.stats()[5]);
        Play.press(Play.RIGHT, Play.RIGHT, Play.RIGHT);
        assertEquals(6, Play.game.eventIndex);
        Play.confirmDialogue();
        // Event 6 ends in a battle with enemy 5; winning it starts event 7.
        assertEquals(2, Play.num("screenState"));
        assertEquals(5, Play.num("enemyId"));
        assertEquals(14, Play.game.heroX);
        Play.stats()[22] = 1;
        Play.stats()[29] = 0;
        Play.press(Play.FIRE);
        Play.waitFor("battlePhase", 4);
        Play.press(Play.FIRE);
        assertEquals(7, Play.game.eventIndex);
    }

    @Test
    public void mapMenuResumesSavesTogglesMusicAndLeaves() throws Exception {
        Play.newGame();
        Play.confirmDialogue();
        Play.press(Play.SOFT_RIGHT);
        assertEquals(1, Play.num("menuState"));
        Play.press(Play.FIRE);
        assertEquals(0, Play.num("menuState"));
        Play.press(Play.SOFT_RIGHT, Play.DOWN);
        // Called directly instead of through press, so the save's menuCursor values -1 and -2 can
        // be seen before menuState returns to 0.
        Play.game.keyPressed(Play.FIRE);
        Play.waitFor("menuCursor", -1);
        Play.waitFor("menuCursor", -2);
        Play.waitFor("menuState", 0);
        Play.idle();
        assertEquals(0, Play.record("PlayerSaveRMS")[0]);
        Play.press(Play.SOFT_RIGHT, Play.DOWN, Play.DOWN);
        boolean was = GameCanvas.soundOn;
        // The third entry flips soundOn and stores it as 1 or 0 in the "sound" record.
        Play.press(Play.FIRE);
        assertEquals(!was, GameCanvas.soundOn);
        assertEquals(was ? 0 : 1, Play.record("sound")[0]);
        // The fourth entry leaves to screenState 11.
        Play.press(Play.DOWN, Play.FIRE);
        assertEquals(11, Play.num("screenState"));
    }

    @Test
    public void continueRestoresMapPositionEditsAndFlags() throws Exception {
        calmGame();
        Play.place(4, 12, 0);
        Play.press(Play.FIRE);
        Play.confirmDialogue();
        flags()[12] = true;
        Play.place(5, 1, 2);
        // The second UP moves the hero to (7,13) on map 1 before the game is saved.
        Play.press(Play.UP, Play.UP);
        Play.press(Play.SOFT_RIGHT, Play.DOWN, Play.FIRE);
        // A new game clears flag 12, so continuing proves it came from the save.
        Play.titleNewGame();
        assertFalse(flags()[12]);
        Play.continueGame();
        assertEquals(1, Play.num("currentMap"));
        assertEquals(7, Play.game.heroX);
        assertEquals(13, Play.game.heroY);
        GameMap village = ((GameMap[]) Play.get("maps"))[0];
        assertEquals(9, village.objectSprites[1]);
        // Event 3 was loaded as 0 or 1; after it runs, the save keeps it at -1.
        assertEquals(-1, village.eventStates[3]);
        assertEquals(1, items()[20]);
        assertTrue(flags()[12]);
    }

    @Test
    public void mainMenuShowsBothHeroesHealsWithASpellAndShowsTheQuest() throws Exception {
        Play.newGame();
        Play.confirmDialogue();
        Play.set("partySize", Byte.valueOf((byte) 2));
        ((byte[]) Play.get("skillUnlocked"))[10] = 1;
        Play.press(Play.SOFT_LEFT, Play.FIRE);
        assertEquals(3, Play.num("menuState"));
        Play.press(Play.DOWN);
        assertEquals(1, Play.num("menuCursor"));
        // The fourth entry opens the skill list at skill 4; RIGHT moves to skill 10.
        Play.press(Play.SOFT_LEFT, Play.DOWN, Play.DOWN, Play.DOWN, Play.FIRE);
        assertEquals(6, Play.num("menuState"));
        assertEquals(4, Play.num("selectedItem"));
        Play.press(Play.RIGHT);
        assertEquals(10, Play.num("selectedItem"));
        Play.stats()[2] = 10;
        Play.press(Play.FIRE, Play.FIRE);
        // Casting skill 10 raises stats[2] from 10 to 19 and leaves stats[14] at 37.
        assertEquals(19, Play.stats()[2]);
        assertEquals(37, Play.stats()[14]);
        Play.press(Play.SOFT_LEFT, Play.DOWN, Play.FIRE);
        assertEquals(8, Play.num("menuState"));
        assertEquals("\u6253\u8d25\u9b54\u6559", Play.get("dialogText"));
    }

    // A frame draws its colour only while it is loaded.
    static boolean loaded(int frame) {
        Image image = Image.createImage(24, 24);
        GameMap.tileSheet.drawFrame(image.getGraphics(), frame, 0, 0);
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        return (pixel[0] & 0xffffff) != 0xffffff;
    }

    @Test
    public void theTileSheetKeepsOnlyTheCurrentMapsFrames() throws Exception {
        calmGame();
        assertTrue(loaded(0) && loaded(1) && loaded(7) && loaded(8));
        assertFalse(loaded(2) || loaded(10));
        Play.place(5, 1, 2);
        Play.press(Play.UP);
        // Through the door, map 1's frames 2 and 10 are loaded and the village's frames 0, 7 and 8
        // are released.
        assertTrue(loaded(2) && loaded(10));
        assertFalse(loaded(0) || loaded(7) || loaded(8));
    }

    @Test
    public void beatingTheBossAutosavesAndStartsTheNextChapter() throws Exception {
        Play.newGame();
        Play.confirmDialogue();
        Play.set("partySize", Byte.valueOf((byte) 2));
        Play.beatBoss();
        Play.confirmDialogue();
        Play.settle();
        // Beating the boss saves at once, with 101 as the first save byte, and moves to chapter 1.
        assertEquals(101, Play.record("PlayerSaveRMS")[0]);
        assertEquals(1, Play.num("chapterIndex"));
        // Waits for chapter 1's entry event, event 0, to finish before continuing the save.
        Play.waitEvent(0);
        Play.continueGame();
        assertEquals(1, Play.num("chapterIndex"));
        assertEquals(9, Play.game.heroX);
        assertEquals(14, Play.game.heroY);
        assertEquals(2, Play.num("partySize"));
        assertEquals("\u524d\u5f80\u5723\u7ea6\u514b\u5e02", Play.get("dialogText"));
        Play.waitEvent(0);
    }

    // Through the village's door to the merchant standing at x in the shop house.
    static void shop(int x) throws Exception {
        calmGame();
        Play.place(5, 1, 2);
        Play.press(Play.UP);
        Play.place(x, 3, 2);
        // The merchant stands at (x, 2), just above the hero, who faces up.
        Play.press(Play.FIRE);
    }

    @Test
    public void shopsBuySellShowDetailsAndResumeTheirEvent() throws Exception {
        shop(2);
        assertEquals(9, Play.num("menuState"));
        assertEquals(0, Play.num("menuCursor"));
        Play.press(Play.FIRE);
        assertEquals(1, items()[1]);
        // The first entry costs 35 of the 10000 gold.
        assertEquals(10000 - 35, Play.num("gold"));
        Play.press(Play.RIGHT);
        assertEquals(10, Play.num("menuState"));
        assertEquals(1, Play.num("sellItem"));
        Play.press(Play.SOFT_LEFT);
        assertEquals(9, Play.num("menuState"));
        Play.press(Play.SOFT_LEFT);
        assertEquals(0, Play.num("menuState"));
        assertEquals(-1, Play.game.eventIndex);
        items()[2] = 1;
        Play.set("gold", Short.valueOf((short) 0));
        Play.place(10, 3, 2);
        Play.press(Play.FIRE);
        // The second merchant opens its menu with the cursor on entry 4.
        assertEquals(4, Play.num("menuCursor"));
        // Selling the bottom entry's last copy leaves the cursor on the entry above it.
        Play.press(Play.DOWN, Play.FIRE, Play.FIRE);
        assertEquals(0, items()[2]);
        assertEquals(0, items()[1]);
        // Item 2 sells for 30 and item 1 for 17, so gold goes from 0 to 47.
        assertEquals(30 + 17, Play.num("gold"));
    }

    @Test
    public void buyingNeedsTheGoldAndStopsAt99() throws Exception {
        shop(2);
        Play.set("gold", Short.valueOf((short) 34));
        // With 34 gold the 35-gold item is refused, and at 99 copies nothing more is bought.
        Play.press(Play.FIRE);
        assertEquals(0, items()[1]);
        assertEquals(34, Play.num("gold"));
        Play.set("gold", Short.valueOf((short) 100));
        items()[1] = 99;
        Play.press(Play.FIRE);
        assertEquals(99, items()[1]);
        assertEquals(100, Play.num("gold"));
    }

    @Test
    public void onlyInsideFreeTilesWithoutAShownObjectCanBeWalkedOn() throws Exception {
        Play.newGame();
        GameMap village = Play.map();
        // Tiles outside the map, such as x -1, x 20 or y 18, are not walkable, and (0,5) has its
        // blocking bit set.
        assertFalse(village.isWalkable(-1, 5) || village.isWalkable(5, 18) || village.isWalkable(20, 5));
        assertFalse(village.isWalkable(0, 5));
        assertTrue(village.isWalkable(5, 0));
        assertFalse(village.isWalkable(11, 5));
        // Hiding object 2, as the join event does, frees (11,5).
        village.objectStates[2] = 0;
        assertTrue(village.isWalkable(11, 5));
    }
}
