/*
 * Chooses the title menu's last entry in a child JVM and expects exit code 0; main reaches that
 * entry with FIRE, LEFT and FIRE.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ExitTest {
    // Run in its own JVM: the emulator ends the process when the MIDlet is destroyed.
    public static void main(String[] args) throws Exception {
        Play.start();
        Play.press(Play.FIRE);
        Play.press(Play.LEFT);
        Play.press(Play.FIRE);
        Thread.sleep(20000);
        // Runs only if the MIDlet did not end the process within 20 seconds, making the exit code
        // 3.
        System.exit(3);
    }

    @Test
    public void theLastTitleEntryEndsTheMidlet() throws Exception {
        Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-cp",
                System.getProperty("java.class.path"), "ExitTest").inheritIO().start();
        p.waitFor(60, TimeUnit.SECONDS);
        assertEquals(0, p.exitValue());
    }
}
