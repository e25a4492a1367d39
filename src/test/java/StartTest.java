/*
 * Checks the first start in the JVM: the splash (state 12), then the title (11) after at least 30
 * splash frames, with a music player created.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashThenTitleAfterItsFramesWithMusic() throws Exception {
        Play.start();
        assertEquals(12, Play.num("screenState"));
        Play.waitFor("screenState", 11);
        assertTrue(Play.num("splashFrame") >= 30);
        assertNotNull(GameCanvas.musicPlayer);
    }
}
