import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class SoundTest {
    // Its own JVM: the second canvas, as at the next start, runs a second game thread.
    @Test
    public void musicTurnedOffStaysOffAtTheNextStart() throws Exception {
        Play.start();
        Play.press(Play.FIRE);
        TitleTest.entry(2);
        if (GameCanvas.soundOn) {
            Play.press(Play.FIRE);
        }
        new GameCanvas();
        assertFalse(GameCanvas.soundOn);
    }
}
