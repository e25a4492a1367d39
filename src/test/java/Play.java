import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

/**
 * Starts the real MIDlet once per test JVM in the headless emulator, presses keys on its canvas as
 * the emulator would, and reads the game's private state for the checks.
 */
public class Play {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -21, SOFT_RIGHT = -22;
    static GameCanvas game;

    static void start() throws Exception {
        if (game == null) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[]{"--device", "rpg/device.xml", "--quit", "--appclassloader", "system", "RPGMIDlet"});
            game = GameCanvas.instance;
        }
    }

    static Object get(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(game);
    }

    static int num(String name) throws Exception {
        Object value = get(name);
        return value instanceof Boolean ? ((Boolean) value).booleanValue() ? 1 : 0 : ((Number) value).intValue();
    }

    static void set(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(game, value);
    }

    static short[] stats() throws Exception {
        return (short[]) get("heroStats");
    }

    static GameMap map() throws Exception {
        return ((GameMap[]) get("maps"))[num("currentMap")];
    }

    static void call(String name) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod(name);
        m.setAccessible(true);
        m.invoke(game);
    }

    static Object call(String name, Class type, Object arg) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod(name, new Class[]{type});
        m.setAccessible(true);
        return m.invoke(game, new Object[]{arg});
    }

    // Every randomInt(bound) then gives (value >>> 1) % bound.
    static void fixRandom(final int value) throws Exception {
        set("random", new java.util.Random() {
            public int nextInt() {
                return value;
            }
        });
    }

    // Waits until the game thread has taken the last key and finished with it.
    static void idle() throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (num("lastKey") != -1000) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("key not taken");
            }
            Thread.sleep(20);
        }
    }

    static void press(int... keys) throws Exception {
        for (int i = 0; i < keys.length; i++) {
            idle();
            game.keyPressed(keys[i]);
            game.keyReleased(keys[i]);
            idle();
        }
    }

    static void waitFor(String name, int value) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (num(name) != value) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(name + " is " + num(name) + ", not " + value);
            }
            Thread.sleep(20);
        }
    }

    static void waitEvent(int index) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (game.eventIndex != index) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("event " + game.eventIndex + ", not " + index);
            }
            Thread.sleep(20);
        }
    }

    static byte[] record(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return data;
    }

    static void deleteStore(String store) {
        try {
            RecordStore.deleteRecordStore(store);
        } catch (Exception e) {
        }
    }

    // After a map is entered, the game thread runs its entry events without a key; a key pressed
    // meanwhile would be dropped, so this waits until that thread is idle again.
    static void settle() throws Exception {
        waitFor("screenState", 1);
        waitFor("frameReady", 0);
    }

    // From the title, behind the purchase: a new game up to its entry dialogue.
    static void titleNewGame() throws Exception {
        game.launchCount = 1;
        call("showTitle");
        press(FIRE);
        settle();
        waitEvent(0);
    }

    // From the title, the continue entry: the saved game, once its map is entered.
    static void continueGame() throws Exception {
        call("showTitle");
        press(RIGHT, FIRE);
        settle();
    }

    // Started, with no key pending and no map entry still running.
    static void ready() throws Exception {
        start();
        idle();
        if (num("screenState") == 1) {
            settle();
        }
    }

    // A new game with no save.
    static void newGame() throws Exception {
        ready();
        deleteStore("PlayerSaveRMS");
        titleNewGame();
    }

    // Pages through the dialogue of the running event until it moves past it.
    static void confirmDialogue() throws Exception {
        int event = game.eventIndex;
        int step = GameCanvas.eventStep;
        while (game.eventIndex == event && GameCanvas.eventStep == step) {
            press(FIRE);
        }
    }

    // A random encounter on the village's grass, with the second hero in the party or not.
    static void battle(int random, boolean party) throws Exception {
        newGame();
        confirmDialogue();
        set("partySize", Byte.valueOf((byte) (party ? 2 : 1)));
        fixRandom(random);
        place(5, 10, 6);
        set("stepCounter", Byte.valueOf((byte) 10));
        press(LEFT);
        waitFor("screenState", 2);
    }

    // Steps into the boss's area of the current chapter and beats the boss, up to the win event.
    static void beatBoss() throws Exception {
        map().encounterCount = 0;
        place(15, 3, 4);
        press(FIRE);
        confirmDialogue();
        waitFor("screenState", 2);
        short[] stats = stats();
        stats[22] = 1;
        stats[26] = 1;
        stats[29] = 1;
        stats[5] = 200;
        press(FIRE);
        waitFor("battlePhase", 4);
        press(FIRE);
    }

    // Puts the hero on a tile facing a direction, as if it had walked there.
    static void place(int x, int y, int facing) throws Exception {
        game.heroX = (byte) x;
        game.heroY = (byte) y;
        GameCanvas.savedX = (byte) x;
        GameCanvas.savedY = (byte) y;
        GameCanvas.heroFacing = (byte) facing;
        map().viewX = (byte) x;
        map().viewY = (byte) y;
    }
}
