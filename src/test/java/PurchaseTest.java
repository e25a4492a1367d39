import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

public class PurchaseTest {
    @Before
    public void unpaidAtTheTitle() throws Exception {
        Play.ready();
        Play.deleteStore("rmsml");
        Play.deleteStore("starttimeml");
        // Play.titleNewGame sets this to 1 to start behind the offer; zero brings the offer up.
        Play.game.launchCount = 0;
        Play.game.smsSentCount = 0;
        // Both fields are static and last across tests in the JVM, so each test resets them.
        Connection.deliver = false;
        Connection.sent.removeAllElements();
        Play.call("showTitle");
        Play.press(Play.FIRE);
        assertEquals(111, Play.num("screenState"));
    }

    /**
     * Any failure to read record 1, such as a missing store, counts as absent.
     */
    static boolean exists(String store) {
        try {
            Play.record(store);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void newGameShowsTheOfferWhichScrollsAndGoesBack() throws Exception {
        assertEquals(0, Play.game.smsSentCount);
        Play.press(Play.UP);
        assertEquals(13, Play.game.textOffset);
        Play.press(Play.DOWN, Play.DOWN);
        assertEquals(-7, Play.game.textOffset);
        Play.press(Play.SOFT_LEFT);
        assertEquals(11, Play.num("screenState"));
    }

    @Test
    public void unpaidConfirmCountsNothingAndReturnsToTheTitle() throws Exception {
        Play.press(Play.FIRE);
        assertEquals(0, Connection.sent.size());
        assertEquals(0, Play.game.smsSentCount);
        assertFalse(exists("rmsml"));
        assertEquals(0, Play.game.launchCount);
        assertEquals(11, Play.num("screenState"));
    }

    @Test
    public void paidSendsTwoMessagesStartsTheGameAndIsNotAskedAgain() throws Exception {
        Connection.deliver = true;
        Play.press(Play.FIRE);
        assertEquals(2, Connection.sent.size());
        assertEquals("sms://12345678|APP_IDG1W2PS3PM0", Connection.sent.elementAt(1));
        // The first byte of rmsml matches the two messages sent.
        assertEquals(2, Play.record("rmsml")[0]);
        assertEquals(1, Play.record("starttimeml")[0]);
        Play.settle();
        assertEquals(0, Play.num("chapterIndex"));
        Play.call("showTitle");
        Play.press(Play.FIRE);
        assertEquals(1, Play.num("screenState"));
    }

    @Test
    public void anInterruptedPurchaseSendsOnlyTheSecondMessage() throws Exception {
        // A saved count of 1 stands for one message already delivered, so only one more is sent to
        // reach 2.
        Play.game.smsSentCount = 1;
        Play.game.saveSmsProgress();
        Connection.deliver = true;
        Play.press(Play.FIRE);
        assertEquals(1, Connection.sent.size());
        assertEquals(2, Play.record("rmsml")[0]);
        assertEquals(1, Play.num("screenState"));
    }
}
