import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * One map of a chapter: its tiles, objects, random encounters and the events that GameCanvas runs
 * from it. Conditions and actions are shared tables that the events refer to by index.
 */
public final class GameMap {
    // Frame size of the tile sheet and of the character sheet; their PNGs are this high.
    private static final int TILE = 24;
    public static SpriteSheet tileSheet;
    public byte viewX;
    public byte viewY;
    public byte rows;
    public byte cols;
    public byte[][] tiles;
    public byte objectCount;
    public byte[] objectX;
    public byte[] objectY;
    public byte[] objectSprites;
    public byte[] objectStates;
    public byte encounterCount;
    public byte[] encounterEnemies;
    public byte[] encounterSprites;
    public byte eventCount;
    public byte[] eventStates;
    public byte[][] eventConditions;
    public byte[] conditionTypes;
    public byte[] conditionArg1;
    public byte[] conditionArg2;
    public byte[] conditionArg3;
    public byte[] conditionArg4;
    public byte[][] eventActions;
    public byte[] actionTypes;
    public byte[] actionArg1;
    public byte[] actionArg2;
    public byte[] actionArg3;
    public byte[] actionArg4;
    public String text;
    public short[] textStart;
    public short[] textEnd;
    private byte index;

    /**
     * Reads one map; every value is a byte unless named otherwise:
     * rows, cols, then rows * cols tile values row by row (low 3 bits the frame 0..6, bit 3 set on
     * a tile that blocks);
     * object count, then x, y, sprite frame and state (0 hidden, 1 shown) per object;
     * encounter count, then enemy id and battle sprite index per encounter;
     * condition count, then type and arg1..arg4 per condition;
     * action count, then type and arg1..arg4 per action;
     * event count, then per event its state (0 runs once, 1 repeats), its condition count and
     * condition indices, its action count and action indices;
     * text count, then each text as a UTF string (DataInputStream.readUTF).
     * index is the map's place in the chapter, which keys the object frames loaded in draw.
     */
    public void load(InputStream in, byte index) throws IOException {
        DataInputStream data = new DataInputStream(in);
        this.index = index;
        rows = data.readByte();
        cols = data.readByte();
        tiles = new byte[rows][cols];
        for (byte r = 0; r < rows; r++) {
            data.readFully(tiles[r]);
        }
        byte[][] table = readTable(data, 4);
        objectCount = (byte) table[0].length;
        objectX = table[0];
        objectY = table[1];
        objectSprites = table[2];
        objectStates = table[3];
        table = readTable(data, 2);
        encounterCount = (byte) table[0].length;
        encounterEnemies = table[0];
        encounterSprites = table[1];
        table = readTable(data, 5);
        conditionTypes = table[0];
        conditionArg1 = table[1];
        conditionArg2 = table[2];
        conditionArg3 = table[3];
        conditionArg4 = table[4];
        table = readTable(data, 5);
        actionTypes = table[0];
        actionArg1 = table[1];
        actionArg2 = table[2];
        actionArg3 = table[3];
        actionArg4 = table[4];
        eventCount = data.readByte();
        eventStates = new byte[eventCount];
        eventConditions = new byte[eventCount][];
        eventActions = new byte[eventCount][];
        for (byte i = 0; i < eventCount; i++) {
            eventStates[i] = data.readByte();
            eventConditions[i] = new byte[data.readByte()];
            data.readFully(eventConditions[i]);
            eventActions[i] = new byte[data.readByte()];
            data.readFully(eventActions[i]);
        }
        byte count = data.readByte();
        textStart = new short[count];
        textEnd = new short[count];
        StringBuffer all = new StringBuffer();
        for (byte i = 0; i < count; i++) {
            textStart[i] = (short) all.length();
            all.append(data.readUTF());
            textEnd[i] = (short) (all.length() - 1);
        }
        text = all.toString();
    }

    // A count, then that many records of the given number of bytes, returned column by column.
    private static byte[][] readTable(DataInputStream data, int fields) throws IOException {
        byte[][] table = new byte[fields][data.readByte()];
        for (int i = 0; i < table[0].length; i++) {
            for (int f = 0; f < fields; f++) {
                table[f][i] = data.readByte();
            }
        }
        return table;
    }

    /**
     * Outside the map, blocking tiles and shown objects cannot be walked on.
     */
    public boolean isWalkable(int x, int y) {
        if (x < 0 || y < 0 || x >= cols || y >= rows || (tiles[y][x] & 8) != 0) {
            return false;
        }
        for (byte i = 0; i < objectCount; i++) {
            if (objectStates[i] != 0 && objectX[i] == x && objectY[i] == y) {
                return false;
            }
        }
        return true;
    }

    /**
     * Draws the map with tile (viewX, viewY) at the centre of the screen, its shown objects, the
     * hero, and the dialogue page while the running event waits on a dialogue action (type 6).
     */
    public void draw(Graphics g, byte facing, byte heroX, byte heroY) {
        // tileCacheKey is cleared when objects change, so frames of new sprite ids get loaded.
        if (GameCanvas.tileCacheKey != index) {
            for (byte i = 0; i < objectCount; i++) {
                tileSheet.loadFrame(objectSprites[i]);
            }
            GameCanvas.tileCacheKey = index;
        }
        int left = 120 - (TILE >> 1) - viewX * TILE;
        int top = 160 - (TILE >> 1) - viewY * TILE;
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        for (int r = Math.max(0, viewY - 7); r < rows && r <= viewY + 7; r++) {
            for (int c = Math.max(0, viewX - 5); c < cols && c <= viewX + 5; c++) {
                tileSheet.drawFrame(g, tiles[r][c] & 7, left + c * TILE, top + r * TILE);
            }
        }
        for (byte i = 0; i < objectCount; i++) {
            if (objectStates[i] != 0) {
                tileSheet.drawFrame(g, objectSprites[i], left + objectX[i] * TILE, top + objectY[i] * TILE);
            }
        }
        GameCanvas.portraitView.drawFrame(g, facing, left + heroX * TILE, top + heroY * TILE);
        byte event = GameCanvas.instance.eventIndex;
        byte step = GameCanvas.eventStep;
        // The event may belong to the map just left while a map change is under way.
        if (event < 0 || event >= eventCount || step < 0 || step >= eventActions[event].length
                || actionTypes[eventActions[event][step]] != 6) {
            return;
        }
        byte action = eventActions[event][step];
        String page = text.substring(textStart[actionArg2[action]], textEnd[actionArg2[action]] + 1);
        if (actionArg1[action] == 1) {
            page = "\u7f57\u4f2f\u7279: " + page;
        }
        if (actionArg1[action] == 2) {
            page = "\u5409\u9c81: " + page;
        }
        int boxTop = 320 - 2 * GameCanvas.fontHeight - 24;
        GameCanvas.drawPanel(g, 5, boxTop, 235, 315, true);
        g.setColor(0);
        for (int line = 0; line < 2; line++) {
            int start = (GameCanvas.textProgress * 2 + line) * GameCanvas.charsPerLine;
            if (start < page.length()) {
                g.drawString(page.substring(start, Math.min(page.length(), start + GameCanvas.charsPerLine)), 15,
                        boxTop + 10 + line * GameCanvas.fontHeight, 20);
            }
        }
    }
}
