/*
 * Tests the title menu and the screens it opens by pressing keys on the running canvas and reading
 * its private fields. Play.start starts the game only once per JVM, so the class setup records the
 * state just before and after one FIRE on the splash, and each test then reopens the title through
 * showTitle. Continue (index 1) is offered only while the "PlayerSaveRMS" store exists.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class TitleTest {
    static int beforeKey;
    static int afterKey;

    @BeforeClass
    public static void keyOnSplash() throws Exception {
        Play.start();
        beforeKey = Play.num("screenState");
        Play.press(Play.FIRE);
        afterKey = Play.num("screenState");
    }

    /**
     * Presses RIGHT until the menu index reaches the entry, then confirms it.
     */
    static void entry(int index) throws Exception {
        Play.call("showTitle");
        while (Play.num("titleMenuIndex") != index) {
            Play.press(Play.RIGHT);
        }
        Play.press(Play.FIRE);
    }

    @Test
    public void aKeySkipsTheSplash() {
        assertEquals(12, beforeKey);
        assertEquals(11, afterKey);
    }

    @Test
    public void leftAndRightSkipContinueWhileNoSaveExists() throws Exception {
        Play.deleteStore("PlayerSaveRMS");
        Play.call("showTitle");
        // With no save, RIGHT from 0 skips 1 and wraps from 5 back to 0.
        int[] right = {2, 3, 4, 5, 0};
        for (int i = 0; i < right.length; i++) {
            Play.press(Play.RIGHT);
            assertEquals(right[i], Play.num("titleMenuIndex"));
        }
        // Four LEFT presses from 0 go 5, 4, 3, 2; one more skips 1 and lands on 0.
        Play.press(Play.LEFT, Play.LEFT, Play.LEFT, Play.LEFT);
        assertEquals(2, Play.num("titleMenuIndex"));
        Play.press(Play.LEFT);
        assertEquals(0, Play.num("titleMenuIndex"));
        // An empty store is enough to make continue selectable; it is deleted again so later tests
        // see no save.
        RecordStore.openRecordStore("PlayerSaveRMS", true).closeRecordStore();
        Play.press(Play.RIGHT);
        assertEquals(1, Play.num("titleMenuIndex"));
        Play.deleteStore("PlayerSaveRMS");
    }

    @Test
    public void settingsToggleMusicAndKeepItInTheSoundStore() throws Exception {
        entry(2);
        assertEquals(16, Play.num("screenState"));
        boolean was = GameCanvas.soundOn;
        Play.press(Play.FIRE);
        assertEquals(!was, GameCanvas.soundOn);
        // The sound record's first byte is 1 with sound on and 0 with it off.
        assertEquals(was ? 0 : 1, Play.record("sound")[0]);
        Play.press(Play.FIRE);
        assertEquals(was, GameCanvas.soundOn);
        assertEquals(was ? 1 : 0, Play.record("sound")[0]);
        assertEquals(was, GameCanvas.musicPlayer != null);
        Play.press(Play.SOFT_LEFT);
        assertEquals(11, Play.num("screenState"));
    }

    @Test
    public void helpTurnsItsTwoPagesAndAboutReturns() throws Exception {
        entry(3);
        assertEquals(13, Play.num("screenState"));
        assertEquals(0, Play.game.helpIndex);
        // Help has two pages; a second SOFT_RIGHT wraps back to the first.
        Play.press(Play.SOFT_RIGHT);
        assertEquals(1, Play.game.helpIndex);
        Play.press(Play.SOFT_RIGHT);
        assertEquals(0, Play.game.helpIndex);
        Play.press(Play.SOFT_LEFT);
        assertEquals(11, Play.num("screenState"));
        entry(4);
        assertEquals(17, Play.num("screenState"));
        Play.press(Play.SOFT_LEFT);
        assertEquals(11, Play.num("screenState"));
    }

    @Test
    public void musicIsReleasedWhenHiddenAndRestartedWhenShown() throws Exception {
        Play.call("showTitle");
        // Forced on so that showing the canvas again is expected to restart the music.
        GameCanvas.soundOn = true;
        Display display = Display.getDisplay(RPGMIDlet.instance);
        Form other = new Form("other");
        display.setCurrent(other);
        // Polls up to 100 times 50 ms, 5 seconds, for the form to show and the player to be
        // released.
        for (int i = 0; i < 100 && !(other.isShown() && GameCanvas.musicPlayer == null); i++) {
            Thread.sleep(50);
        }
        assertNull(GameCanvas.musicPlayer);
        display.setCurrent(Play.game);
        for (int i = 0; i < 100 && GameCanvas.musicPlayer == null; i++) {
            Thread.sleep(50);
        }
        assertNotNull(GameCanvas.musicPlayer);
        assertEquals(Player.STARTED, GameCanvas.musicPlayer.getState());
    }
}
