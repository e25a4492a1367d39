/*
 * Checks that saves in "PlayerSaveRMS" restore chapter, stats, items and story flags when
 * continued from the title, and that beating the last chapter's boss returns to the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SlipTest {
    @Test
    public void theLastChapterEndsAtTheTitle() throws Exception {
        Play.newGame();
        Play.confirmDialogue();
        // The byte becomes the record's first byte; 105 continues in chapter 5, as 101 below
        // continues in chapter 1.
        Play.call("saveGame", byte.class, Byte.valueOf((byte) 105));
        Play.continueGame();
        assertEquals(5, Play.num("chapterIndex"));
        Play.waitEvent(0);
        Play.confirmDialogue();
        Play.beatBoss();
        Play.confirmDialogue();
        Play.waitFor("screenState", 11);
        assertEquals(105, Play.record("PlayerSaveRMS")[0]);
    }

    @Test
    public void aSaveKeepsTheSecondHerosExperienceAndTheItems() throws Exception {
        Play.newGame();
        Play.confirmDialogue();
        byte[] items = (byte[]) Play.get("itemCounts");
        items[1] = 5;
        // The cap, 28000, is past what a signed byte of hundreds holds.
        Play.stats()[31] = 28000;
        // These keys save from the field menu; the values are then cleared in memory, so only the
        // record can bring them back.
        Play.press(Play.SOFT_RIGHT, Play.DOWN, Play.FIRE);
        Play.stats()[31] = 0;
        items[1] = 0;
        Play.continueGame();
        assertEquals(28000, Play.stats()[31]);
        assertEquals(5, items[1]);
    }

    @Test
    public void aChapterAutosaveRestoresFlagNine() throws Exception {
        Play.newGame();
        Play.confirmDialogue();
        boolean[] flags = (boolean[]) Play.get("storyFlags");
        flags[9] = true;
        Play.call("saveGame", byte.class, Byte.valueOf((byte) 101));
        // A new game clears flag 9, which the continue must then restore.
        Play.titleNewGame();
        assertFalse(flags[9]);
        Play.continueGame();
        assertEquals(1, Play.num("chapterIndex"));
        assertTrue(flags[9]);
    }
}
