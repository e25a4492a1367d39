/*
 * Runs a turn-based role-playing game on a 240×320 MIDP canvas. One long-lived thread polls the
 * last key, sends it to the map, battle, title or menu handler chosen by screenState, and paces
 * redraws through waitFrame. Most game state lives in static fields that the key handlers change
 * and that paint reads through the same screenState, menuState and battlePhase values. Chapters
 * are read from resource streams into GameMap objects, whose event scripts move the hero, set
 * flags, open shops and start battles. Battles unpack enemy stats into heroStats slots 20 to 29
 * and take turns through performAction and timers that advance on each paint. Progress, the sound
 * setting and counters are kept in record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Acts as both the screen and its worker: the constructor runs this object's run method on a new
 * thread, and loadChapter starts a second, short-lived thread on the same object that only
 * animates the loading screen.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Wrapped into introLines at width 235 by the constructor, and again after the second message
     * goes out; only screen 111 draws it.
     */
    public String introText = "\u6492\u65e6\u7684\u513f\u5b50\uff0c\u62c5\u8d1f\u7740\u6bc1\u706d\u4eba\u7c7b\u7684\u547d\u8fd0\uff0c\u5730\u72f1\u7537\u7235\u5df2\u7ecf\u88ab\u9ed1\u9b54\u6cd5\u53ec\u5524\u5230\u4e86\u4eba\u95f4\u3002\u4e0d\u8fc7\uff0c\u4e0e\u4f17\u4eba\u60f3\u8c61\u7684\u4e0d\u540c\uff0c\u5730\u72f1\u7537\u7235\u5e76\u6ca1\u6709\u7ad9\u5728\u90aa\u6076\u7684\u4e00\u65b9\uff0c\u4ed6\u52a0\u5165\u4e86\u540c\u76df\u56fd\uff0c\u51ed\u501f\u91d1\u521a\u4e0d\u574f\u4e4b\u8eab\u6240\u5411\u62ab\u9761\uff0c\u4ed6\u4e0e\u9c7c\u4eba\u670b\u53cb\u4e9a\u4f2f(\u9053\u683c\u00b7\u743c\u65af\u9970)\u5c06\u4e00\u5207\u80c6\u6562\u963b\u788d\u6b63\u4e49\u7684\u52bf\u529b\u6253\u5f97\u7c89\u788e\u3002\u53d1\u9001\u77ed\u4fe1\u2026\u2026\u6253\u5230\u6240\u6709\u90aa\u6076\u3002\n\u672c\u6e38\u620f4\u5143\uff0c\u9700\u53d1\u90012\u6761\u77ed\u4fe1\uff0c\u6bcf\u67612\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002";
    public String warDescription = "\u6b27\u6d32\u4e2d\u4e16\u7eaa\u7684\u6218\u4e89\u98ce\u683c\uff0c\u8ba9\u5e7f\u5927\u6218\u4e89\u7c7b\u6e38\u620f\u7231\u597d\u8005\u7231\u4e0d\u91ca\u624b\u3002\u7279\u522b\u662f\u5176\u4e2d\u5404\u79cd\u573a\u666f\u4ee5\u53ca\u5175\u79cd\uff0c\u4eff\u4f5b\u8ba9\u4eba\u91cd\u56de\u91d1\u6208\u94c1\u9a6c\uff0c\u70fd\u70df\u56db\u8d77\u7684\u4e2d\u4e16\u7eaa\u3002\u6e38\u620f\u4e2d\u7684\u5404\u79cd\u5175\u79cd\uff1a\u5341\u5b57\u519b\uff0c\u6559\u7687\u8fd1\u536b\u519b\uff0c\u5feb\u901f\u7684\u9a91\u5175\u7b49\u7b49\uff0c\u90fd\u6784\u6210\u4e86\u4e00\u526f\u5b8c\u7f8e\u7684\u4e2d\u4e16\u7eaa\u201c\u6218\u4e89\u753b\u9762\u201d\uff0c\u8ba9\u4eba\u7559\u8fde\u5fd8\u8fd4\u3002";
    public String roleDescription = "\u5728\u6e38\u620f\u4e2d\uff0c\u4f60\u53ef\u4ee5\u626e\u6f14\u7f57\u9a6c\u3001\u9ad8\u5362\u3001\u65e5\u5c14\u66fc\u7b49\u5f3a\u608d\u82f1\u52c7\u7684\u79cd\u65cf\u7684\u9996\u9886\uff0c\u4e0d\u65ad\u53d1\u5c55\u81ea\u5df1\u7684\u9886\u5730\uff0c\u5f3a\u5316\u81ea\u5df1\u7684\u519b\u4e8b\u529b\u91cf\uff0c\u5e76\u52aa\u529b\u6269\u5c55\u81ea\u5df1\u7684\u9886\u5730\uff0c\u6700\u7ec8\u548c\u4f60\u7684\u76df\u53cb\u4e00\u9053\u8d70\u5411\u80dc\u5229\u3002";
    /**
     * Read as an int from the resource /u.u in the constructor and kept as decimal text; stays
     * null when that resource is missing.
     */
    public String smsNumber;
    /**
     * Kept as one byte in record store starttimeml. While it is 0, the title's first entry leads
     * to screen 111 instead of a new game; it rises by one when the last message is sent there.
     */
    public byte launchCount;
    /**
     * Built in the constructor from a literal prefix, the code returned by readWebId (or NOFILE)
     * and a fixed suffix; it is the text of every message sendSms sends.
     */
    public String smsPayload;
    public Image introImage;
    /**
     * Messages sent so far, 0 to 2. saveSmsProgress stores it in record store rmsml after each
     * success, so a restart resumes at the same count.
     */
    public byte smsSentCount;
    /**
     * Vertical scroll of the intro text on screen 111. The up and down keys move it by 10 pixels,
     * and it resets to 0 once it passes ±3200.
     */
    public int textOffset = 3;
    private Font textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public int helpIndex;
    /**
     * Set by a defeat. Paint shows the defeat message while lostFrameCounter counts paints up to
     * 30, then returns to the title; any key in that time jumps the counter straight to 30.
     */
    private boolean battleLost = false;
    private byte lostFrameCounter = 0;
    /**
     * Idle animation counter for the first hero in battle: frame 0 for counts 0 to 4, frame 1 for
     * 5 to 9, then back to 0.
     */
    private byte idleFrame;
    /**
     * Set when the chosen skill costs more than the acting hero's MP. The message box stays up
     * until the next key, which only clears it.
     */
    private boolean notEnoughMana = false;
    /**
     * Full-width characters that fit in 210 pixels. Two such lines make one page when event text
     * is paged in handleMapKey.
     */
    public static byte charsPerLine;
    /**
     * Index 0 is shown by help screen 13, where -22 flips between both entries; index 1 is also
     * shown alone by about screen 17.
     */
    private static String[] helpTitles = {"\u6309\u952e\u6307\u5bfc", "\u5173\u4e8e\u6b64\u6e38\u620f"};
    private static String[] helpTexts = {"\u4e0d\u540c\u89c6\u89d2\u63a7\u5236\u79fb\u52a8\u65b9\u5411\n 1,4\u952e\u4f5c\u7528\u76f8\u540c\n2,3\u952e\u4f5c\u7528\u76f8\u540c\n 6,9\u952e\u4f5c\u7528\u76f8\u540c\n7,8\u952e\u4f5c\u7528\u76f8\u540c\n\u786e\u8ba4\u952e\uff1a\u89e6\u53d1\u5267\u60c5\n\u5de6\u952e\uff1a\u8c03\u51fa\u9009\u5355\n\u53f3\u952e\uff1a\u8c03\u51fa\u5c5e\u6027\n",
            "\u53d1\u884c\uff1a\u793a\u4f8b\u516c\u53f8\n\u5ba2\u670d\u7535\u8bdd: \n000-55550100\n"};
    /**
     * Counts paints of a wipe. Each wipe runs while the count is at most 120, half the screen
     * width, and the screens that start a wipe set it back to 0.
     */
    private int transitionFrame;
    private String[] helpLines;
    /**
     * Lines of the error text for screen 15, wrapped to 216 pixels in the constructor.
     */
    private String[] errorLines;
    private Image loadingImage;
    /**
     * Enemy sprites of the current chapter. Index enemySprite is the standing pose, and
     * enemySprite plus 1 or 2 are hit poses picked by actionCounts[2].
     */
    private static Image[] battleSprites;
    private static Image[] heroSprites;
    private static Image[] buttonIcons;
    private static Image[] selectIcons;
    private static Image[] effectSprites;
    /**
     * Hero attack-frame offsets indexed by 1 + actionCounts[0]; index 3 is subtracted instead
     * while a spell effect plays.
     */
    private static int[] spriteOffsetX;
    private static int[] spriteOffsetY;
    /**
     * Enemy hit-pose offsets indexed by actionCounts[2], which paintBattle sets to 1 or 2 during
     * an enemy action.
     */
    private static int[] hitOffsetX;
    private static int[] hitOffsetY;
    private static Image[] barSprites;
    private static Image statIcon;
    /**
     * Per-button screen positions, indexed like battleCursor: iconX/iconY place the four command
     * buttons, and highlightX/highlightY place the blinking marker on the selected one.
     */
    private static final int[] highlightX = {196, 215, 196, 215};
    private static final int[] highlightY = {48, 73, 98, 123};
    private static final int[] iconX = {161, 181, 161, 181};
    private static final int[] iconY = {40, 65, 90, 115};
    private Image titleImage;
    private Image fontSheet;
    private static GameMap[] maps;
    private static byte currentMap;
    /**
     * Built from /man.png when run starts. Frames from 12 up show the second hero in battle.
     */
    public static SpriteSheet portraitView;
    /**
     * Hero tile position on the current map. savedX and savedY are copied from it only once a step
     * or walk has finished, and checkEventConditions tests events only while the two pairs agree.
     */
    public byte heroX;
    public byte heroY;
    public static byte savedX;
    public static byte savedY;
    /**
     * Even values 0, 2, 4 and 6 face left, up, right and down. The odd value just above each is
     * the mid-step pose shown during a 200 ms move.
     */
    public static byte heroFacing;
    private static byte mapCount;
    /**
     * Tile in front of the hero when fire was pressed, matched by event condition type 3. It is
     * reset to -1 when an event fires, so a press triggers at most once.
     */
    private static byte targetX;
    private static byte targetY;
    /**
     * Enemy id of the battle just won, matched by event condition type 5 and cleared to -1 when an
     * event fires.
     */
    private static byte triggerId;
    /**
     * Quest text shown by menu state 8. Event action 19 sets it, and saveGame stores it as UTF in
     * record 2.
     */
    private static String dialogText;
    public static byte triggerX;
    public static byte triggerY;
    /**
     * Set to -1 on chapter load, on battle start, and whenever an event changes an object's sprite
     * or state.
     */
    public static byte tileCacheKey;
    /**
     * True after a chapter load or map change, until the first event pass. Condition type 1 needs
     * it, and while it is set handleKey lets the idle code -1000 through, so entry events run
     * without a key press.
     */
    private static boolean mapEntered;
    /**
     * Map-screen mode: 0 walking and events, 1 system menu, 2 character menu, 3 status, 4
     * inventory, 5 item use, 6 skills, 7 skill target, 8 quest text, 9 shop, 10 item detail, 11
     * equipment.
     */
    private static byte menuState;
    /**
     * Script currently paused and its action position; -1 means no script is waiting for input.
     */
    public byte eventIndex;
    public static byte eventStep;
    /**
     * Heroes in the party, 1 or 2. It drops to 1 while a fallen second hero sits out the rest of a
     * battle.
     */
    private static byte partySize;
    /**
     * Page of the dialogue text being shown. In item use (menu state 5) it is reused as the index
     * of the hero who receives the item.
     */
    public static byte textProgress;
    /**
     * Ten slots per actor, actor 0 and 1 the heroes and 2 the enemy: level, max HP, HP, max MP,
     * MP, the physical attack/defense pair, the magical pair, and slot 9, used for evasion and
     * double hits. Slots 30 and 31 hold each hero's total experience.
     */
    private static short[] heroStats = new short[32];
    /**
     * Steps since the last fight, started negative after each reset so a few steps are always free
     * of encounters.
     */
    private static byte stepCounter = 0;
    /**
     * Start values for heroStats 0 to 19, copied by resetGame; the second hero begins at level 3.
     */
    private static byte[] initialStats = {1, 45, 45, 20, 20, 25, 30, 30, 20, 30, 3, 42, 42, 42, 42, 42, 93, 45, 98, 25};
    private static byte menuCursor;
    private static byte listIndex;
    private static byte chapterIndex;
    public static byte sceneFlag = 0;
    private static byte selectedItem;
    private static byte skillTarget;
    /**
     * 1 while the end-of-chapter save runs, so paintGame shows the auto-save box.
     */
    private static byte autoSaving;
    /**
     * 1 when item detail was opened from the shop, 0 when opened from the battle item list; menu
     * state 10 returns to whichever opened it.
     */
    private static byte sellMode;
    private static byte sellItem;
    /**
     * Title menu entry 0 to 5, also the strip drawTitleScroll shows.
     */
    private static byte titleMenuIndex;
    /**
     * Fade overlay strength 0 to 4; each step darkens two more lines in every 8-pixel band.
     */
    private static byte fadeLevel = 0;
    /**
     * Flags 0 to 9 last across chapters; loadChapter clears flags 10 to 63 every time.
     */
    private static boolean[] storyFlags = new boolean[64];
    /**
     * Count per item id. Gains stop at 99; id 0 stands for an empty equipment slot.
     */
    private static byte[] itemCounts = new byte[32];
    /**
     * Equipped item ids: slots 0 to 2 belong to the first hero and 3 to 5 to the second, one per
     * inventory tab 0 to 2, so the slot is tab + 3 × hero.
     */
    private static byte[] equipment = new byte[6];
    public static boolean isRunning = true;
    /**
     * Capped at 9999 by selling and by battle rewards.
     */
    private static short gold;
    private static byte[] listItems;
    /**
     * 1 marks a learned skill; ids 1 to 6 belong to the first hero and 7 to 13 to the second.
     */
    private static byte[] skillUnlocked = new byte[14];
    /**
     * Each entry is the sum of the two before it. levelUp scales gains by
     * levelCurve[n-1]/levelCurve[n], which shrinks as levels rise.
     */
    private static final short[] levelCurve = {1, 1, 2, 3, 5, 8, 13, 21, 34, 55, 89, 144, 233, 377, 610, 987, 1597, 2584, 4181,
            6765, 10946, 17711};
    /**
     * Inclusive item-id ranges, one per shop or inventory tab. Tab 4 spans every id and is used
     * for selling.
     */
    private byte[] categoryStart = {1, 9, 15, 20, 1};
    private byte[] categoryEnd = {8, 14, 19, 29, 30};
    private String[] shopCategories = {"\u8d2d\u4e70\u6b66\u5668", "\u8d2d\u4e70\u8863\u670d", "\u8d2d\u4e70\u9970\u54c1",
            "\u8d2d\u4e70\u836f\u8349", "\u51fa\u552e\u7269\u54c1"};
    /**
     * Indexed by item id; entry 0 names an empty slot.
     */
    private static String[] itemNames = {"\u65e0", "\u7cbe\u94a2\u5251", "\u94f6\u5251", "\u65a9\u94c1\u5251",
            "\u70c8\u7130\u5251", "\u6781\u5149\u5251 ", "\u5c01\u9b54\u5251", "\u72c2\u6c99\u91d1\u5203",
            "\u5c01\u5929\u5723\u5251", "\u94e0\u7532", "\u9a91\u58eb\u94e0", "\u70c8\u7130\u94e0\u7532",
            "\u5723\u7eb9\u9501\u7532", "\u5bc6\u5f71\u76ae\u7532", "\u5723\u4e4b\u94e0\u7532", "\u94f6\u73af\u7ed3",
            "\u6e05\u795e\u73af", "\u971c\u9b42\u9774", "\u795e\u98ce\u7b26", "\u6d51\u5706\u4f69",
            "\u6b62\u8840\u8349", "\u4e07\u7075\u6563", "\u6b62\u8840\u7075", "\u56de\u751f\u836f",
            "\u9b54\u6cd5\u8349", "\u9b54\u6cd5\u5143", "\u9b54\u6cd5\u5143\u6c14", "\u795e\u5723\u836f\u6c34",
            "\u795e\u5947\u836f\u6c34", "\u56de\u590d\u5723\u836f"};
    /**
     * Buying price per item id; selling returns half.
     */
    private static short[] itemPrices = {0, 35, 60, 150, 200, 600, 800, 1000, 3000, 50, 150, 240, 360, 800, 1200, 45, 90, 150,
            400, 900, 20, 70, 200, 600, 30, 120, 250, 500, 300, 1600};
    // Packed item bonuses; unpacked by getStatValue
    private static int[] itemStatBits = {0, 134217728, 335544320, 671088640, 1006632960, 1677721600, 2013270016, 1342197760,
            -1140850688, 6291456, 14680064, 27262976, 46137344, 63242240, 53452800, 4206592, 40960, 19267584, 1097728,
            1765376, 640, 1280, 3200, 4032, 10, 20, 40, 63, 1950, 4095};
    private static String[] itemDescriptions = {"",
            "\u7cbe\u94a2\u6240\u94f8\u4e4b\u5251\uff0c\u4e00\u822c\u4e3a\u6253\u94c1\u5b66\u5f92\u7ec3\u4e60\u6240\u94f8\u3002\u653b\u51fb\u529b+2",
            "\u7eaf\u94f6\u6253\u9020\uff0c\u5df2\u53ef\u79f0\u4e4b\u4e3a\u5251\uff0c\u4f46\u786c\u5ea6\u4e00\u822c\u3002\u653b\u51fb\u529b+5",
            "\u4e00\u628a\u524a\u94c1\u5982\u6ce5\u7684\u5229\u5668\u3002\u653b\u51fb\u529b+10",
            "\u5251\u4e0a\u5e26\u6709\u70c8\u7130\u6548\u679c\uff0c\u914d\u5408\u70c8\u7130\u76d4\u7532\u6548\u679c\u66f4\u4f73\u3002\u653b\u51fb\u529b+15",
            "\u5251\u4e0a\u5e26\u6709\u6781\u5149\u6548\u679c\u3002\u653b\u51fb\u529b+25",
            "\u75af\u9b54\u5229\u5668\uff0c\u4e13\u514b\u90aa\u9b54\u5996\u602a\u3002\u653b\u51fb\u529b+30\uff0c\u654f\u6377-3",
            "\u5251\u4e00\u51fa\u9798\uff0c\u4eff\u4f5b\u522e\u8d77\u72c2\u6c99\u3002\u653b\u51fb\u529b+20\uff0c\u654f\u6377+5",
            "\u5c01\u5929\u5723\u5251\uff0c\u5175\u5668\u4e2d\u7684\u6781\u54c1\u3002\u653b\u51fb\u529b+47",
            "\u4e00\u822c\u7684\u94e0\u7532\uff0c\u5b9e\u7528\u548c\u7f8e\u89c2\u6027\u90fd\u4e00\u822c\u3002\u9632\u5fa1\u529b+3",
            "\u9a91\u58eb\u4f7f\u7528\u7684\u94e0\u7532\uff0c\u9632\u5fa1\u6548\u679c\u66f4\u4f73\u3002\u9632\u5fa1\u529b+7",
            "\u9a91\u58eb\u51fa\u5f81\u65f6\u6240\u7a7f\u4e4b\u62a4\u7532\uff0c\u9632\u5fa1\u6548\u679c\u751a\u4f73\u5e26\u6709\u70c8\u7130\u6548\u679c\u3002\u9632\u5fa1\u529b+13",
            "\u53e4\u4ee3\u67d0\u5723\u9a91\u58eb\u7684\u6218\u888d\uff0c\u6b64\u9a91\u58eb\u7a7f\u6b64\u7532\u4e00\u751f\u672a\u5c1d\u4e00\u8d25\u3002\u9632\u5fa1\u529b+22",
            "\u6740\u624b\u523a\u5ba2\u4e13\u7528\u7684\u94e0\u7532\uff0c\u53ef\u9632\u6697\u5668\uff0c\u7ed3\u5b9e\u8010\u7528\u3002\u9632\u5fa1\u529b+30\uff0c\u9b54\u9632+5",
            "\u795e\u5723\u7684\u94e0\u7532\u3002\u9632\u5fa1\u529b+25\uff0c\u4ed9\u9632+15 \u654f\u6377+10",
            "\u5927\u4f17\u5316\u7684\u9970\u54c1\uff0c\u4ef7\u683c\u4fbf\u5b9c\u3002 \u9632\u5fa1\u529b+2",
            "\u7531\u5f97\u9053\u9ad8\u50e7\u6240\u5236\u7684\u8033\u73af\uff0c\u5e26\u4e0a\u4e4b\u540e\u795e\u6e05\u6c14\u723d\u3002\u654f\u6377+10",
            "\u6b66\u6797\u4eba\u58eb\u6240\u949f\u7231\u7684\u9632\u5177\uff0c\u867d\u4e0d\u663e\u773c\u4f46\u5374\u5f88\u5b9e\u7528\u3002\u9632\u5fa1\u529b+9\uff0c\u4ed9\u9632+6",
            "\u4f20\u8bf4\u5e26\u4e0a\u6b64\u7b26\u53ef\u5065\u6b65\u5982\u98de\u3002\u654f\u6377+12\uff0c\u4ed9\u653b+6",
            "\u4e16\u95f4\u6781\u54c1\u9996\u9970\u3002\u654f\u6377+15\uff0c\u9b54\u653b+10\uff0c\u9b54\u9632+10",
            "\u6709\u6b62\u8840\u7597\u4f24\u8865\u5145\u4f53\u529b\u7684\u529f\u6548\u3002\u5355\u4eba\u751f\u547d\u503c+10",
            "\u540d\u533b\u6240\u5236\u7597\u4f24\u836f\uff0c\u6548\u679c\u751a\u4f73\u3002\u5355\u4eba\u751f\u547d+20",
            "\u4f17\u4eba\u7686\u77e5\u4e4b\u8865\u8840\u4e0a\u54c1\u3002\u5355\u4eba\u751f\u547d+50",
            "\u8865\u8840\u5723\u836f\uff0c\u4e00\u822c\u7687\u5ba4\u624d\u53ef\u4f7f\u7528\u3002\u5355\u4eba\u751f\u547d\u5168\u6ee1",
            "\u96c6\u5929\u5730\u7075\u6c14\u800c\u6210\u7684\u9b54\u6cd5\u8349\uff0c\u8865\u5145\u6cd5\u529b\u7684\u4f5c\u7528\u4f46\u6548\u679c\u4e00\u822c\u3002\u5355\u4eba\u6cd5\u529b\u503c+10",
            "\u9b54\u6cd5\u5143\u6c14\u7684\u7ed3\u5408\u4f53\uff0c\u4f7f\u7528\u53ef\u4ee5\u52a0\u9b54\u6cd5\u503c\u3002\u5355\u4eba\u6cd5\u529b\u503c+20",
            "\u56de\u9b54\u5723\u54c1\u3002\u5355\u4eba\u6cd5\u529b\u503c+40",
            "\u795e\u5947\u7684\u795e\u5723\u4ed9\u836f\u3002\u5355\u4eba\u6cd5\u529b\u503c\u5168\u6ee1",
            "\u96be\u5f97\u4e00\u89c1\u4e4b\u6ecb\u8865\u826f\u836f\u3002\u5355\u4eba\u751f\u547d\u503c+30\uff0c\u6cd5\u529b\u503c+30",
            "\u767e\u5e74\u4e00\u5f97\u4e4b\u56de\u590d\u5723\u836f\uff0c\u4e16\u4e0a\u5e76\u65e0\u51e0\u4e2a\u3002\u5355\u4eba\u751f\u547d\u503c\u5168\u6ee1\uff0c\u6cd5\u529b\u503c\u5168\u6ee1"};
    /**
     * Loading progress 0 to 360. paintChapterTitle divides it by 3 to fill a 120-pixel bar.
     */
    private int loadProgress;
    /**
     * Toggled on every battle paint and every loading-animation tick; it drives the blinking
     * selection and the spell flash.
     */
    private boolean blinkOn;
    private boolean frameReady = true;
    private int[] colorPalette = {3276960, 3276986, 1704106, 4849834};
    /**
     * Label drawn for the highlighted battle command, indexed by battleCursor.
     */
    private String[] battleMenuLabels = {"\u653b\u51fb", "\u6cd5\u672f", "\u7269\u54c1", "\u9003\u8dd1"};
    public static final Font menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int fontHeight = menuFont.getHeight();
    /**
     * Size of the centred panels used by the status, skill, item and shop screens.
     */
    public static int panelWidth = 150;
    public static int panelHeight = 150;
    public static boolean soundOn;
    public static Player musicPlayer;
    public static Image frontBuffer;
    public static Image backBuffer;
    /**
     * False only until run first starts, so later threads running the same object act only as
     * loading animators.
     */
    private boolean threadStarted;
    /**
     * Set by the title's last entry; run then leaves its loop, stops music and destroys the
     * MIDlet.
     */
    private boolean exitRequested;
    public static GameCanvas instance;
    public Image battleBackground;
    /**
     * introLines are painted on screen 111 starting at introY, shifted by textOffset.
     */
    public String[] introLines;
    public int introY = 26;
    private String strWebID = null;
    private String webIdCode = null;
    /**
     * Learned skill ids listed in the skill menu for the hero that menuCursor selects.
     */
    private byte[] availableIds;
    /**
     * Indexed by action code: 1 to 13 are hero skills, and higher codes are used by enemies
     * through enemySpell.
     */
    private static String[] skillNames = {"", "\u5f3a\u529b\u653b\u51fb", "\u7edd\u6280\u653b\u51fb", "\u4f0f\u9b54\u5251",
            "\u70c8\u72f1\u795e\u7130", "\u8f5f\u7130", "\u4f17\u795e\u7684\u5ba1\u5224", "\u81f4\u547d\u5730\u88c2",
            "\u8f6e\u56de\u795e\u6c14", "\u98de\u7389\u6f2b\u5929", "\u5706\u5149\u9644\u4f53", "\u5f3a\u5316",
            "\u91d1\u5149\u62a4\u4f53", "\u7384\u5929\u771f\u6c14", "\u65e0\u6839\u6c34", "\u5bd2\u51b0\u8bc0",
            "\u53f6\u821e\u672f", "\u65e5\u6708\u65e0\u5149", "\u6c34\u6df9\u4e03\u519b", "\u4e09\u6627\u771f\u706b",
            "\u6b8b\u91d1\u788e\u7389", "\u94c1\u6811\u5f00\u82b1", "\u5929\u51b0", "\u94c1\u6811\u5f00\u82b1",
            "\u91d1\u5149\u5203", "\u4e09\u6627\u771f\u706b", "\u571f\u7075\u722a", "\u72c2\u6d6a\u88ad",
            "\u9b54\u7130\u6c14"};
    /**
     * Magic power factor per action code, used only by the magic branch of performAction.
     */
    private static final byte[] skillMultiplier = {0, 0, 0, 0, 1, 2, 3, 1, 2, 3, 0, 0, 0, 0, 1, 2, 2, 2, 3, 3, 3, 3, 3, 3, 2, 2, 2,
            2, 3};
    /**
     * MP charged per action code. performAction takes it from the actor's MP, and the hero menus
     * refuse a skill whose cost is above the hero's MP.
     */
    private static final byte[] skillCost = {0, 15, 25, 45, 5, 20, 40, 10, 30, 50, 5, 25, 30, 50, 20, 25, 25, 30, 40, 60, 50,
            80, 90, 70, 40, 50, 40, 45, 100};
    /**
     * Alternative action code an enemy uses on half of its turns (see startEnemyAction). A value of 0
     * means a plain attack.
     */
    private static final byte[] enemySpell = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 16, 27, 0, 0, 26, 28, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0};
    /**
     * Four stats per enemy, one per byte from the highest: level, max HP, max MP and slot 25.
     * startBattle unpacks them.
     */
    private static final int[] enemyStatsA = {0, 19401231, 36179737, 53945135, 72360754, 89795895, 107886406, 107944269,
            125318992, 143863128, 159330902, 175975779, 194392676, 225323119, 244724347, 246037621, 245775495,
            245064312, 264001683, 262822540, 264335234, 281573536, 280776881, 299003557, 299799466, 317367996,
            127285052, 179587920, 248008851, 264786067, 351782844};
    /**
     * Four more stats per enemy, one per byte from the highest, unpacked by startBattle into slots
     * 26 to 29.
     */
    private static final int[] enemyStatsB = {0, 252316175, 336531225, 672736030, 672736035, 840510765, 1008285480, 1360612407,
            1479365421, 1478710086, 1512265026, 1478710101, 1510954325, 1847814495, 2001433168, 1847814497, 2066576996,
            -2107671212, -2022931878, -1939568796, -1770614417, -1820357021, -2022735249, -1517510536, -1432967856,
            -1501060741, 1294813229, 1682005820, -1941862581, -79612085, -37160760};
    /**
     * Experience each hero in the party gains for a win, indexed by enemy id.
     */
    private static final short[] enemyExp = {0, 6, 5, 6, 7, 8, 8, 10, 8, 10, 10, 12, 14, 14, 15, 15, 22, 28, 47, 30, 35, 73,
            39, 121, 50, 222, 18, 28, 33, 40, 385};
    /**
     * Per enemy: endBattle gives this value divided by 320 as gold and uses it modulo 32 as the id
     * of a possible dropped item.
     */
    private static final short[] enemyGold = {0, 660, 984, 1621, 1621, 1945, 3200, 2582, 3226, 3228, 3862, 3200, 4800, 4800,
            5760, 6400, 8000, 9600, 10679, 12800, 14400, 16027, 17760, 19229, 21312, 32029, 6403, 12811, 19218, 25606,
            32013};
    /**
     * Total experience needed to reach the level used as the index; checkLevelUp compares against
     * the entry for level + 1.
     */
    private static final short[] levelThresholds = {0, 0, 21, 62, 124, 207, 312, 440, 593, 774, 988, 1243, 1552, 1936, 2429, 3086,
            3996, 5303, 7240, 10184, 14745, 21910, 30000};
    private static byte enemyId;
    private static byte partyCount;
    private static byte enemySprite;
    /**
     * 0 command buttons, 1 skill list, 2 item list, 3 target choice, 4 result screen, and -1 while
     * an action animates.
     */
    private static byte battlePhase;
    private static byte battleCursor;
    private static byte lastAction;
    /**
     * side × 3 + kind, where side 0 and 1 are the heroes and 2 the enemy, and kind 0 is damage, 1
     * HP gain and 2 MP gain; -1 hides the number.
     */
    private static byte hitSide;
    private static byte actionTarget;
    private static byte selectedAction;
    /**
     * 0 and 1 are hero turns, 2 the enemy's turn.
     */
    private static byte turnIndex;
    private static byte battleResult;
    /**
     * 1 moves the enemy sprite while an enemy attack targets the second hero.
     */
    private static byte cameraShift;
    private static byte listCursor;
    private static byte effectId;
    /**
     * Animation counters per actor: paintBattle advances entries 0 and 2 as the timers run and
     * draws the matching hit or attack frames.
     */
    private static byte[] actionCounts = {0, 0, 0};
    /**
     * Damage or healing shown for the current action; 0 is drawn as miss.
     */
    private static short lastDamage;
    /**
     * Hero-turn action timer; startAction sets it to -1, and each paint moves it one lower until
     * -15.
     */
    private static int animTimer;
    /**
     * Enemy-turn timer: it counts up as a pause before the enemy acts, then down like animTimer.
     */
    private static int animTimer2;
    private static String[] resultMessages;
    private static byte messageCount;
    private static final int[] colorTable = {13369344, 52224, 204};
    /**
     * Hero whose HP and MP bars are drawn at the top of the battle screen.
     */
    private byte activeSlot;
    /**
     * Set when the second hero drops to 0 HP; on confirming a win the hero returns with at least 1
     * HP.
     */
    private boolean secondHeroFell;
    /**
     * Key waiting for the main thread; -1000 means none.
     */
    private static int lastKey = -1000;
    private static boolean keyIsUp;
    /**
     * Top-level screen: 1 map, 2 battle, 11 title, 12 splash, 13 help, 14 loading, 15 error, 16
     * settings, 17 about, 18 and 19 wipes, 101 title picture, 111 intro with messaging.
     */
    private static byte screenState;
    private static byte splashFrame;
    private static Random random = new Random();

    /**
     * Rewrites record store rmsml from scratch so the count is always record 1, where the
     * constructor reads it. The delete fails quietly when the store does not exist yet.
     */
    public void saveSmsProgress() {
        try {
            RecordStore.deleteRecordStore("rmsml");
        } catch (RecordStoreException e) {
        }
        try {
            RecordStore store = RecordStore.openRecordStore("rmsml", true);
            byte[] data = new byte[1];
            data[0] = smsSentCount;
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }

    public boolean sendSms(String number, String text) {
        MessageConnection conn = null;
        boolean flag = true;
        try {
            String address = "sms://" + number;
            conn = (MessageConnection) Connector.open(address);
            TextMessage msg = (TextMessage) conn.newMessage("text");
            msg.setAddress(address);
            msg.setPayloadText(text);
            conn.send(msg);
        } catch (Throwable e) {
            flag = false;
        }
        if (conn != null) {
            try {
                conn.close();
                return flag;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Reads three big-endian ints from the resource /w.w and joins them as G, the first, W, the
     * second, PS, the third; the first is also kept in strWebID. Returns null when the resource is
     * absent or a read fails partway.
     */
    private String readWebId() {
        String strResult = null;
        InputStream inputstream = getClass().getResourceAsStream("/w.w");
        DataInputStream dis = new DataInputStream(inputstream);
        if (inputstream != null) {
            try {
                strWebID = String.valueOf(dis.readInt());
                strResult = "G" + strWebID + "W" + dis.readInt() + "PS" + dis.readInt();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    dis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        System.out.println("strWebID = " + strResult);
        return strResult;
    }

    /**
     * Keeps the code from readWebId, or NOFILE in both fields when it could not be read.
     */
    private void loadWebId() {
        String strGet = readWebId();
        if (strGet != null) {
            webIdCode = strGet;
        } else {
            strWebID = "NOFILE";
            webIdCode = "NOFILE";
        }
    }

    /**
     * Prepares everything the splash needs, then starts the main thread: the message parts from
     * resources, and the stored message count, launch count and sound setting, each defaulting
     * when its store is missing. It also sets the line width from the font and switches to splash
     * state 12. The thread starts last because run reads these fields at once.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        soundOn = true;
        instance = this;
        introLines = wrapText(introText, 235, textFont, '\n');
        introY = 1;
        InputStream inputstream = getClass().getResourceAsStream("/u.u");
        DataInputStream dis = new DataInputStream(inputstream);
        if (inputstream != null) {
            try {
                smsPayload = "APP_ID";
                smsNumber = String.valueOf(dis.readInt());
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    dis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        loadWebId();
        smsPayload = smsPayload + webIdCode + "PM0";
        try {
            // Record 1 holds a single byte. When the store is missing, RecordStoreException is
            // thrown and the count starts at 0.
            RecordStore store = RecordStore.openRecordStore("rmsml", false);
            smsSentCount = store.getRecord(1)[0];
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            smsSentCount = 0;
        }
        try {
            RecordStore store = RecordStore.openRecordStore("starttimeml", false);
            launchCount = store.getRecord(1)[0];
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            launchCount = 0;
        }
        frontBuffer = Image.createImage(240, 320);
        backBuffer = Image.createImage(240, 320);
        // Example: if a full-width character is 14 pixels wide, 210 / 14 gives 15 characters per
        // line. A zero width falls back to 12.
        if (menuFont.charWidth('\u4e2d') != 0) {
            charsPerLine = (byte) (210 / menuFont.charWidth('\u4e2d'));
        } else {
            charsPerLine = 12;
        }
        // The splash stays up until run shows the title after about 3 seconds, or until keyPressed
        // does so on any key.
        screenState = 12;
        errorLines = wrapText("\u672c\u6e38\u620f\u9700\u8981\u901a\u8fc7GPRS\u7f51\u7edc\u4e0b\u8f7d\u8d44\u6e90\u3002\u5982\u679c\u8d44\u6e90\u4e0b\u8f7d\u5931\u8d25\uff0c\u5219\u53ef\u80fd\u662f\u7531\u4e8e\u60a8\u7684\u7f51\u7edc\u5fd9\u9020\u6210\u7684\u3002\u60a8\u53ef\u4ee5\u91cd\u65b0\u5c1d\u8bd5\u6216\u5728\u7f51\u7edc\u901a\u7545\u65f6\u518d\u8bd5",
                216, menuFont, '\n');
        loadingImage = loadImage("/net.png");
        try {
            RecordStore store = RecordStore.openRecordStore("sound", false);
            soundOn = store.getRecord(1)[0] == 1;
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            soundOn = true;
        }
        new Thread(this).start();
    }

    /**
     * Returns a new game's lasting state to its start: one hero, only skill 4 learned, flags 0 to
     * 9 cleared, no items or equipment, 10000 gold and both heroes' stats from initialStats. Flags
     * 10 to 63 are left to loadChapter, which clears them for every chapter.
     */
    private void resetGame() {
        partySize = 1;
        for (int i = skillUnlocked.length - 1; i >= 0; i--) {
            skillUnlocked[i] = 0;
        }
        // Skill 4 is in the first hero's range, so that hero's skill list is never empty.
        skillUnlocked[4] = 1;
        for (int i = 9; i >= 0; i--) {
            storyFlags[i] = false;
        }
        for (int i = itemCounts.length - 1; i >= 0; i--) {
            itemCounts[i] = 0;
        }
        for (int i = equipment.length - 1; i >= 0; i--) {
            equipment[i] = 0;
        }
        gold = 10000;
        for (int i = 19; i >= 0; i--) {
            heroStats[i] = (short) initialStats[i];
        }
        // Experience totals: the first hero starts at 0 and the second at 62, which is
        // levelThresholds[3] and matches the level 3 in initialStats[10].
        heroStats[30] = 0;
        heroStats[31] = 62;
    }

    /**
     * If /man.png cannot be read, the exception is dropped and portraitView stays as it was.
     */
    private void loadPortrait() {
        try {
            portraitView = new SpriteSheet(1, getClass().getResourceAsStream("/man.png"), 240, 320);
        } catch (IOException e) {
        }
    }

    /**
     * Loads the chapter's battle background and enemy sprites from /b<chapter>/, then reloads the
     * hero, button, selector, bar and effect images from /bm/. The old arrays are dropped and
     * System.gc is requested first, so the two chapters' sets are not held together. A missing
     * image becomes null through loadImageQuiet rather than stopping the load.
     */
    private void loadBattleImages(byte chapter) {
        battleBackground = null;
        battleSprites = null;
        System.gc();
        switch (chapter) {
            case 0:
                battleBackground = loadImageQuiet("/b0/back.png");
                battleSprites = new Image[6];
                for (int i = 0; i < battleSprites.length; i++) {
                    battleSprites[i] = loadImageQuiet("/b0/" + i + ".png");
                }
                break;
            case 1:
                battleBackground = loadImageQuiet("/b1/back.png");
                battleSprites = new Image[9];
                for (int i = 0; i < battleSprites.length; i++) {
                    battleSprites[i] = loadImageQuiet("/b1/" + i + ".png");
                }
                break;
            case 2:
                battleBackground = loadImageQuiet("/b2/back.png");
                battleSprites = new Image[6];
                for (int i = 0; i < battleSprites.length; i++) {
                    battleSprites[i] = loadImageQuiet("/b2/" + i + ".png");
                }
                break;
            case 3:
                battleBackground = loadImageQuiet("/b3/back.png");
                battleSprites = new Image[6];
                for (int i = 0; i < battleSprites.length; i++) {
                    battleSprites[i] = loadImageQuiet("/b3/" + i + ".png");
                }
                break;
            case 4:
                battleBackground = loadImageQuiet("/b4/back.png");
                battleSprites = new Image[6];
                for (int i = 0; i < battleSprites.length; i++) {
                    battleSprites[i] = loadImageQuiet("/b4/" + i + ".png");
                }
                break;
            case 5:
                battleBackground = loadImageQuiet("/b5/back.png");
                battleSprites = new Image[6];
                for (int i = 0; i < battleSprites.length; i++) {
                    battleSprites[i] = loadImageQuiet("/b5/" + i + ".png");
                }
                break;
            case 6:
                battleBackground = loadImageQuiet("/b6/back.png");
                battleSprites = new Image[6];
                for (int i = 0; i < battleSprites.length; i++) {
                    battleSprites[i] = loadImageQuiet("/b6/" + i + ".png");
                }
                break;
            default:
                break;
        }
        heroSprites = new Image[6];
        for (int i = 0; i < heroSprites.length; i++) {
            heroSprites[i] = loadImageQuiet("/bm/r" + i + ".png");
        }
        buttonIcons = new Image[4];
        for (int i = 0; i < buttonIcons.length; i++) {
            buttonIcons[i] = loadImageQuiet("/bm/t" + i + ".png");
        }
        selectIcons = new Image[2];
        for (int i = 0; i < selectIcons.length; i++) {
            selectIcons[i] = loadImageQuiet("/bm/z" + i + ".png");
        }
        barSprites = new Image[3];
        for (int i = 0; i < barSprites.length; i++) {
            barSprites[i] = loadImageQuiet("/bm/hp" + i + ".png");
        }
        effectSprites = new Image[6];
        for (int i = 0; i < effectSprites.length; i++) {
            effectSprites[i] = loadImageQuiet("/bm/mf" + i + ".png");
        }
        // Offsets used by paintBattle when it places hero attack frames and enemy hit poses.
        statIcon = loadImageQuiet("/t0.png");
        hitOffsetX = new int[]{0, 145, 145, 0, 145, 145};
        hitOffsetY = new int[]{0, 65, 75, 0, 70, 70};
        spriteOffsetX = new int[]{0, -138, -165, -145};
        spriteOffsetY = new int[]{0, -74, -110, -10};
    }

    /**
     * Loads chapter levelIndex. It loads the battle images first, shows the loading screen (state
     * 14) and starts a helper thread to animate it, then parses /m<n>.png and builds the tile
     * sheet on this thread. When it returns, the screen is the map (state 1) with every cursor and
     * script pointer reset, and loadGame overwrites position and flags afterwards. An IOException
     * reaches the caller, which shows the error screen.
     */
    private void loadChapter(byte levelIndex) throws IOException {
        chapterIndex = levelIndex;
        GameMap.tileSheet = null;
        loadBattleImages(chapterIndex);
        screenState = 14;
        loadProgress = 0;
        // Draws the loading screen at once, before the helper thread starts and before the slow
        // parse blocks this thread.
        repaint();
        serviceRepaints();
        // The new thread finds threadStarted true, so it repaints every 100 ms only while
        // screenState is 14 and ends once the state becomes 1 below.
        new Thread(this).start();
        autoSaving = 0;
        InputStream mapStream = getClass().getResourceAsStream("/m" + levelIndex + ".png");
        loadProgress = 40;
        // The map file starts with two ignored bytes and a count of maps. Each GameMap reads its
        // own section from the same stream in order, and two bytes after the last map give the
        // hero's starting tile.
        mapStream.skip(2L);
        mapCount = (byte) mapStream.read();
        loadProgress = 50;
        targetX = -1;
        targetY = -1;
        triggerId = -1;
        // Default quest text; event action 19 replaces it.
        dialogText = "\u6253\u8d25\u9b54\u6559";
        maps = new GameMap[mapCount];
        for (byte i = 0; i < mapCount; i++) {
            maps[i] = new GameMap();
            maps[i].load(mapStream, i);
        }
        loadProgress = 110;
        savedX = heroX = (byte) mapStream.read();
        savedY = heroY = (byte) mapStream.read();
        maps[0].viewX = heroX;
        maps[0].viewY = heroY;
        heroFacing = 0;
        mapStream.close();
        InputStream tileStream = null;
        loadProgress = 120;
        // Chapters 2 to 5 share /p2.png; any other chapter number leaves tileStream null.
        switch (levelIndex) {
            case 0:
                tileStream = getClass().getResourceAsStream("/p0.png");
                break;
            case 1:
                tileStream = getClass().getResourceAsStream("/p1.png");
                break;
            case 2:
                tileStream = getClass().getResourceAsStream("/p2.png");
                break;
            case 3:
                tileStream = getClass().getResourceAsStream("/p2.png");
                break;
            case 4:
                tileStream = getClass().getResourceAsStream("/p2.png");
                break;
            case 5:
                tileStream = getClass().getResourceAsStream("/p2.png");
                break;
            default:
                break;
        }
        loadProgress = 160;
        currentMap = 0;
        GameMap.tileSheet = new SpriteSheet(0, tileStream, 240, 320);
        // Flags 10 and up belong to one chapter; flags 0 to 9 are kept, and cleared only by
        // resetGame.
        for (int j = 10; j < storyFlags.length; j++) {
            storyFlags[j] = false;
        }
        tileStream.close();
        loadProgress = 360;
        refreshMapLayer(0);
        screenState = 1;
        menuCursor = 0;
        listIndex = 0;
        menuState = 0;
        // Clearing eventIndex and eventStep means no script is waiting. stepCounter starts at -1,
        // so the first encounter needs at least two steps.
        eventIndex = -1;
        eventStep = -1;
        textProgress = -1;
        triggerX = -1;
        triggerY = -1;
        tileCacheKey = -1;
        stepCounter = -1;
        // Lets the next idle key poll run the first map's entry events.
        mapEntered = true;
    }

    // Keeps only the tile frames used by the given map loaded
    private void refreshMapLayer(int mapIdx) {
        // tileCounts doubles as a use count per sheet frame for the map's objects, sized to the
        // sheet's frame count.
        GameMap map = maps[mapIdx];
        int frameCount = GameMap.tileSheet.getFrameCount();
        byte[] tileCounts = new byte[frameCount];
        // Every frame is released first, so only the frames this map uses stay loaded after a map
        // change.
        for (byte k = 0; k < tileCounts.length; k++) {
            GameMap.tileSheet.releaseFrame(k);
        }
        boolean[] tileUsed = new boolean[8];
        for (byte k = 0; k < map.rows; k++) {
            for (byte m = 0; m < map.cols; m++) {
                // Only a tile's low three bits choose its terrain frame, so a map's terrain draws
                // on frames 0 to 7; the next loop loads those among 0 to 6 that occur.
                tileUsed[map.tiles[k][m] & 7] = true;
            }
        }
        for (byte k = 0; k < 7; k++) {
            if (tileUsed[k]) {
                GameMap.tileSheet.loadFrame(k);
            }
        }
        for (byte k = 0; k < map.objectCount; k++) {
            // Objects whose sprite index lies outside the sheet are skipped rather than counted.
            if (map.objectSprites[k] < tileCounts.length) {
                tileCounts[map.objectSprites[k]]++;
            }
        }
        for (byte k = 0; k < tileCounts.length; k++) {
            if (tileCounts[k] > 0) {
                GameMap.tileSheet.loadFrame(k);
            }
        }
    }

    /**
     * Handles one key on the map screen according to menuState. The key is a MIDP game action (1
     * up, 2 left, 5 right, 6 down, 8 fire), a raw soft-key code -22 or -21, or the idle code
     * -1000. Moving, saving and several script actions call waitFrame, so this runs on the main
     * thread and blocks it while steps animate.
     */
    private void handleMapKey(int keyCode) {
        switch (menuState) {
            case 0:
                // A non-negative eventIndex means a script is paused on a text or wait action, so
                // keys only advance that script.
                if (eventIndex < 0) {
                    int heroMoved = 0;
                    switch (keyCode) {
                        // On the map, -22 opens the system menu (state 1) and -21 the character
                        // menu (state 2); in most submenus -21 steps back.
                        case -22:
                            menuState = 1;
                            menuCursor = 0;
                            break;
                        case -21:
                            menuState = 2;
                            menuCursor = 0;
                            break;
                        case 1:
                            // Each direction moves only when isWalkable accepts the target tile,
                            // then shows the odd mid-step facing for 200 ms before the even one.
                            // The view re-centres even after a blocked move. savedX or savedY is
                            // set only after the pause, so events are not tested mid-step.
                            if (maps[currentMap].isWalkable(heroX, heroY - 1)) {
                                heroY--;
                                stepCounter++;
                                heroMoved = 1;
                            }
                            heroFacing = 3;
                            maps[currentMap].viewX = heroX;
                            maps[currentMap].viewY = heroY;
                            waitFrame(200);
                            heroFacing = 2;
                            savedY = heroY;
                            break;
                        case 2:
                            if (maps[currentMap].isWalkable(heroX - 1, heroY)) {
                                heroX--;
                                stepCounter++;
                                heroMoved = 1;
                            }
                            heroFacing = 1;
                            maps[currentMap].viewX = heroX;
                            maps[currentMap].viewY = heroY;
                            waitFrame(200);
                            heroFacing = 0;
                            savedX = heroX;
                            break;
                        case 5:
                            if (maps[currentMap].isWalkable(heroX + 1, heroY)) {
                                heroX++;
                                stepCounter++;
                                heroMoved = 1;
                            }
                            heroFacing = 5;
                            maps[currentMap].viewX = heroX;
                            maps[currentMap].viewY = heroY;
                            waitFrame(200);
                            heroFacing = 4;
                            savedX = heroX;
                            break;
                        case 6:
                            if (maps[currentMap].isWalkable(heroX, heroY + 1)) {
                                heroY++;
                                stepCounter++;
                                heroMoved = 1;
                            }
                            heroFacing = 7;
                            maps[currentMap].viewX = heroX;
                            maps[currentMap].viewY = heroY;
                            waitFrame(200);
                            heroFacing = 6;
                            savedY = heroY;
                            break;
                        // Picks the tile the hero faces. Example: facing 4 at (5, 3) gives (6, 3);
                        // facing 2 gives (5, 2). The events pass below tests it against condition
                        // type 3.
                        case 8:
                            targetX = (byte) (heroX + (heroFacing == 0 ? -1 : 0) + (heroFacing == 4 ? 1 : 0));
                            targetY = (byte) (heroY + (heroFacing == 2 ? -1 : 0) + (heroFacing == 6 ? 1 : 0));
                            break;
                        default:
                            break;
                    }
                    // Random encounter after enough steps
                    if (randomInt(6) < stepCounter && heroMoved != 0) {
                        // The counter restarts at -5, so a fight needs at least six more steps:
                        // the roll randomInt(6), 0 to 5, must be below the counter. That gives a
                        // 1-in-6 chance when it reaches 1 and a certain fight at 6.
                        stepCounter = -5;
                        // On a map with no encounter list the counter is still reset, and no fight
                        // starts.
                        if (maps[currentMap].encounterCount > 0) {
                            int battleIdx = randomInt(maps[currentMap].encounterCount);
                            startBattle(maps[currentMap].encounterEnemies[battleIdx],
                                    maps[currentMap].encounterSprites[battleIdx]);
                            return;
                        }
                    }
                    // Events are checked after every key in state 0, including the idle code that
                    // handleKey lets through while mapEntered is set. Clearing mapEntered after
                    // that pass limits condition type 1 to the first check after entering a map.
                    if (mapEntered) {
                        runPendingEvents();
                        mapEntered = false;
                        break;
                    }
                    runPendingEvents();
                    break;
                }
                // The paused action's type decides the key: 6 is paged text, 7 and 8 wait, and
                // only fire or -22 moves on.
                switch (maps[currentMap].actionTypes[maps[currentMap].eventActions[eventIndex][eventStep]]) {
                    case 6: {
                        if (keyCode != 8 && keyCode != -22) {
                            break;
                        }
                        byte textIdx = maps[currentMap].actionArg2[maps[currentMap].eventActions[eventIndex][eventStep]];
                        String strText = maps[currentMap].text.substring(maps[currentMap].textStart[textIdx],
                                maps[currentMap].textEnd[textIdx] + 1);
                        if (maps[currentMap].actionArg1[maps[currentMap].eventActions[eventIndex][eventStep]] == 1) {
                            strText = "\u7f57\u4f2f\u7279: " + strText;
                        }
                        if (maps[currentMap].actionArg1[maps[currentMap].eventActions[eventIndex][eventStep]] == 2) {
                            strText = "\u5409\u9c81: " + strText;
                        }
                        // One page holds two lines of charsPerLine characters. Example: 15 per
                        // line gives 30 per page, so a 65-character text has (65 - 1) / 30 = 2 as
                        // its last page index, three pages in all. Fire on the last page resumes
                        // the script.
                        byte maxTextProgress = (byte) ((strText.length() - 1) / (charsPerLine << 1));
                        if (textProgress < maxTextProgress) {
                            textProgress++;
                            break;
                        }
                        // Resuming with autoAdvance true steps past the paused action before
                        // running the next ones.
                        runEventScript(currentMap, true);
                        break;
                    }
                    case 7:
                        if (keyCode != 8 && keyCode != -22) {
                            break;
                        }
                        runEventScript(currentMap, true);
                        break;
                    case 8:
                        if (keyCode != 8 && keyCode != -22) {
                            break;
                        }
                        runEventScript(currentMap, true);
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (keyCode) {
                    case -22:
                    case 8:
                        // System menu: cursor 0 continues, 1 saves, 2 switches music, 3 returns to
                        // the title.
                        if (menuCursor == 0) {
                            menuState = 0;
                        } else if (menuCursor == 1) {
                            // Cursor values -1 and -2 are message states that paintGame draws
                            // while the save runs and just after it. The slot is chapterIndex,
                            // below 100, so the save also keeps the map state.
                            menuCursor = -1;
                            waitFrame(100);
                            saveGame(chapterIndex);
                            menuCursor = -2;
                            waitFrame(200);
                            menuState = 0;
                        } else if (menuCursor == 2) {
                            // The new setting is written to record store sound, then the music
                            // player is rebuilt and started, or closed.
                            soundOn = !soundOn;
                            try {
                                RecordStore.deleteRecordStore("sound");
                            } catch (RecordStoreException e) {
                            }
                            try {
                                RecordStore rs = RecordStore.openRecordStore("sound", true);
                                byte[] data = new byte[1];
                                data[0] = soundOn ? (byte) 1 : (byte) 0;
                                rs.addRecord(data, 0, data.length);
                                rs.closeRecordStore();
                            } catch (RecordStoreException e) {
                            }
                            try {
                                if (soundOn) {
                                    InputStream midiStream = getClass().getResourceAsStream("1.mid");
                                    try {
                                        if (musicPlayer != null) {
                                            musicPlayer.close();
                                            musicPlayer = null;
                                        }
                                        musicPlayer = Manager.createPlayer(midiStream, "audio/midi");
                                        musicPlayer.setLoopCount(-1);
                                        musicPlayer.start();
                                    } catch (Exception e) {
                                    }
                                } else if (musicPlayer != null) {
                                    musicPlayer.close();
                                    musicPlayer = null;
                                    System.gc();
                                }
                            } catch (Exception e) {
                            }
                        } else if (menuCursor == 3) {
                            showTitle();
                        }
                        break;
                    case -21:
                        // The cursor is negative only while the save messages show, so back does
                        // nothing then.
                        if (menuCursor >= 0) {
                            menuState = 0;
                        }
                        break;
                    case 1:
                        // The cursor wraps within the four entries, 3 back to 0 and 0 to 3.
                        menuCursor--;
                        if (menuCursor == -1) {
                            menuCursor = 3;
                        }
                        break;
                    case 6:
                        menuCursor++;
                        if (menuCursor == 4) {
                            menuCursor = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (keyCode) {
                    case -22:
                    case 8:
                        // Character menu: cursor 0 opens status (3), 1 the inventory, 2 equipment
                        // (11), 3 skills (6) and 4 the quest text (8).
                        if (menuCursor == 0) {
                            menuState = 3;
                            menuCursor = 0;
                        } else if (menuCursor == 3) {
                            menuState = 6;
                            menuCursor = 0;
                            collectSkills();
                        } else if (menuCursor == 1) {
                            openInventory(0);
                        } else if (menuCursor == 2) {
                            menuState = 11;
                            menuCursor = 0;
                        } else if (menuCursor == 4) {
                            menuState = 8;
                        }
                        break;
                    case -21:
                        menuState = 0;
                        break;
                    case 1:
                        menuCursor--;
                        if (menuCursor == -1) {
                            menuCursor = 4;
                        }
                        break;
                    case 6:
                        menuCursor++;
                        if (menuCursor == 5) {
                            menuCursor = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 3:
            case 11:
                switch (keyCode) {
                    case -21:
                        // Back returns to the character menu with the cursor on the entry that
                        // opened this panel: 0 for status, 2 for equipment.
                        menuCursor = menuState == 3 ? (byte) 0 : (byte) 2;
                        menuState = 2;
                        break;
                    case 1:
                        menuCursor = 0;
                        break;
                    case 6:
                        // The second hero can be selected only while in the party (partySize 2).
                        if (partySize == 2) {
                            menuCursor = 1;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                switch (keyCode) {
                    case -22:
                    case 8:
                        // The confirm key does nothing on an empty list, which would otherwise
                        // have no entry at listIndex.
                        if (listItems.length > 0) {
                            menuState = 5;
                            textProgress = 0;
                            // textProgress is reused here as the hero receiving the item, starting
                            // with the first.
                            selectedItem = listItems[listIndex];
                        }
                        break;
                    case -21:
                        menuState = 2;
                        menuCursor = 1;
                        break;
                    case 1:
                        if (listIndex > 0) {
                            listIndex--;
                        }
                        break;
                    case 6:
                        if (listIndex < listItems.length - 1) {
                            listIndex++;
                        }
                        break;
                    default:
                        // Other keys go to TabMenu. When the tab changes, the list is rebuilt from
                        // that tab's id range and the cursor goes back to the top.
                        if (TabMenu.handleKey(keyCode)) {
                            listItems = listItemIds(categoryStart[TabMenu.currentTab], categoryEnd[TabMenu.currentTab], false);
                            listIndex = 0;
                        }
                        break;
                }
                break;
            case 5:
                switch (keyCode) {
                    case -22:
                    case 8:
                        // Tab 3 holds medicines, which add the item's HP and MP bonuses to the
                        // chosen hero up to its maxima. Example: a 10-HP herb on a hero at 50 of
                        // 54 HP leaves 54.
                        if (TabMenu.currentTab == 3) {
                            heroStats[2 + 10 * textProgress] += getStatValue(selectedItem, 1);
                            heroStats[4 + 10 * textProgress] += getStatValue(selectedItem, 3);
                            if (heroStats[2 + 10 * textProgress] > heroStats[1 + 10 * textProgress]) {
                                heroStats[2 + 10 * textProgress] = heroStats[1 + 10 * textProgress];
                            }
                            if (heroStats[4 + 10 * textProgress] > heroStats[3 + 10 * textProgress]) {
                                heroStats[4 + 10 * textProgress] = heroStats[3 + 10 * textProgress];
                            }
                        } else {
                            // Other tabs equip. Example: tab 1 for the second hero is slot 4. The
                            // item it replaces goes back to the bag; an empty slot holds 0, whose
                            // count no list shows, since every range starts at 1.
                            byte equipSlot = (byte) (TabMenu.currentTab + 3 * textProgress);
                            itemCounts[equipment[equipSlot]]++;
                            equipment[equipSlot] = selectedItem;
                        }
                        // When the last copy is used, the inventory reopens on the same tab, so
                        // the list never keeps an id with count 0.
                        itemCounts[selectedItem]--;
                        if (itemCounts[selectedItem] == 0) {
                            openInventory(TabMenu.currentTab);
                        }
                        break;
                    case -21:
                        menuState = 4;
                        break;
                    case 1:
                        textProgress = 0;
                        break;
                    case 6:
                        if (partySize == 2) {
                            textProgress = 1;
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Skill menu: menuCursor chooses the hero, left and right switch heroes and rebuild
            // the list, and up and down move through it with selectedItem following.
            case 6:
                switch (keyCode) {
                    case -21:
                        menuState = 2;
                        menuCursor = 3;
                        break;
                    case 1:
                        if (listIndex > 0) {
                            listIndex--;
                            selectedItem = availableIds[listIndex];
                        }
                        break;
                    case 2:
                        if (menuCursor > 0) {
                            menuCursor = 0;
                            collectSkills();
                        }
                        break;
                    case 5:
                        if (partySize == 2 && menuCursor == 0) {
                            menuCursor = 1;
                            collectSkills();
                        }
                        break;
                    case 6:
                        if (listIndex < availableIds.length - 1) {
                            listIndex++;
                            selectedItem = availableIds[listIndex];
                        }
                        break;
                    case 8:
                        // Only heal skills 10 to 13 can be used outside battle, and only when the
                        // selected hero's MP covers the cost.
                        if (selectedItem >= 10 && selectedItem <= 13 && skillCost[selectedItem] <= heroStats[4 + menuCursor * 10]) {
                            menuState = 7;
                            skillTarget = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                switch (keyCode) {
                    case -21:
                        menuState = 6;
                        break;
                    case 1:
                        skillTarget = 0;
                        break;
                    case 6:
                        skillTarget = 1;
                        break;
                    case 8: {
                        // The heal is mul twentieths of max HP: skill 10 gives 4, 11 gives 16, 12
                        // gives 7 to both and 13 gives 12 to both. Example: max HP 54 at 20 HP
                        // with skill 10 gives 20 + 54·4/20 = 30.
                        int mul = 0;
                        if (selectedItem == 10) {
                            mul = 4;
                        }
                        if (selectedItem == 11) {
                            mul = 16;
                        }
                        if (selectedItem == 12) {
                            mul = 7;
                        }
                        if (selectedItem == 13) {
                            mul = 12;
                        }
                        short newHP1 = (short) (heroStats[2] + heroStats[1] * mul / 20);
                        short newHP2 = (short) (heroStats[12] + heroStats[11] * mul / 20);
                        if (newHP1 > heroStats[1]) {
                            newHP1 = heroStats[1];
                        }
                        if (newHP2 > heroStats[11]) {
                            newHP2 = heroStats[11];
                        }
                        // Skills 10 and 11 heal only the hero picked by skillTarget; 12 and 13
                        // heal both.
                        if (selectedItem <= 11) {
                            if (skillTarget == 0) {
                                heroStats[2] = newHP1;
                            } else {
                                heroStats[12] = newHP2;
                            }
                        } else {
                            heroStats[2] = newHP1;
                            heroStats[12] = newHP2;
                        }
                        heroStats[14] -= skillCost[selectedItem];
                        menuState = 6;
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 8:
                switch (keyCode) {
                    case -21:
                    case 8:
                        menuState = 2;
                        menuCursor = 4;
                        break;
                    default:
                        break;
                }
                break;
            case 9:
                switch (keyCode) {
                    case -22:
                    case 8:
                        if (listItems.length == 0) {
                            break;
                        }
                        selectedItem = listItems[listIndex];
                        // menuCursor 4 is the selling tab, set by the event that opened the shop.
                        // A sale pays half price, for example 75 for an item priced 150.
                        if (menuCursor == 4) {
                            gold += itemPrices[selectedItem] / 2;
                            if (gold > 9999) {
                                gold = 9999;
                            }
                            itemCounts[selectedItem]--;
                            // Selling the bottom entry's last copy drops it from the list, so the
                            // cursor moves up onto the entry above it.
                            if (itemCounts[selectedItem] == 0 && listIndex == listItems.length - 1 && listIndex > 0) {
                                listIndex--;
                            }
                            break;
                        }
                        // A purchase needs enough gold and fewer than 99 copies already owned;
                        // otherwise the key does nothing.
                        if (itemPrices[selectedItem] <= gold && itemCounts[selectedItem] < 99) {
                            gold -= itemPrices[selectedItem];
                            itemCounts[selectedItem]++;
                        }
                        break;
                    // Leaving the shop resumes the event script that opened it (action type 14).
                    case -21:
                        menuState = 0;
                        runEventScript(currentMap, true);
                        break;
                    case 1:
                        if (listIndex > 0) {
                            listIndex--;
                        }
                        break;
                    // Right opens the detail view of the highlighted item, which returns to the
                    // shop.
                    case 5:
                        if (listItems.length > 0) {
                            menuState = 10;
                            sellMode = 1;
                            sellItem = listItems[listIndex];
                        }
                        break;
                    case 6:
                        if (listIndex < listItems.length - 1) {
                            listIndex++;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 10:
                switch (keyCode) {
                    case -22:
                    case -21:
                    case 8:
                        // sellMode 1 came from the shop and goes back to it. Otherwise it came
                        // from the battle item list, so it returns to the battle screen with the
                        // map menu closed.
                        if (sellMode == 1) {
                            menuState = 9;
                            break;
                        }
                        screenState = 2;
                        menuState = 0;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fills availableIds with the learned skills of the hero chosen by menuCursor, 1 to 6 for the
     * first and 7 to 13 for the second, in id order, and selects the first. Counting first sizes
     * the array exactly.
     */
    private void collectSkills() {
        byte count = 0;
        if (menuCursor == 0) {
            for (byte i = 1; i <= 6; i++) {
                if (skillUnlocked[i] == 1) {
                    count++;
                }
            }
            availableIds = new byte[count];
            byte next = 0;
            for (byte i = 1; i <= 6; i++) {
                if (skillUnlocked[i] == 1) {
                    availableIds[next++] = i;
                }
            }
        } else {
            for (byte i = 7; i <= 13; i++) {
                if (skillUnlocked[i] == 1) {
                    count++;
                }
            }
            availableIds = new byte[count];
            byte next = 0;
            for (byte i = 7; i <= 13; i++) {
                if (skillUnlocked[i] == 1) {
                    availableIds[next++] = i;
                }
            }
        }
        listIndex = 0;
        selectedItem = availableIds[listIndex];
    }

    /**
     * Opens the inventory (state 4) with four tabs in TabMenu, shows the requested tab, and lists
     * only items whose count is above 0.
     */
    private void openInventory(int category) {
        menuState = 4;
        listIndex = 0;
        TabMenu.init(0, new String[]{"\u6b66\u5668", "\u8eab\u4f53", "\u9970\u54c1", "\u836f\u54c1"}, new int[]{22, 23, 24, 25},
                panelWidth / 5);
        TabMenu.currentTab = category;
        listItems = listItemIds(categoryStart[TabMenu.currentTab], categoryEnd[TabMenu.currentTab], false);
    }

    /**
     * Raises one hero's level by one, never past 20, and grows its stats. Gains scale with
     * levelCurve[n-1]/levelCurve[n] and shrink with the new level n. Example for the first hero
     * reaching level 2 from start stats: max HP 45 + 1·30·13/(2·2·10) = 54, max MP 20 +
     * 1·30·3/(2·2·2) = 31, both refilled, then attack and defense + 54·4/12 = 18, the magic pair +
     * 31/2 = 15, and slot 9 + 2.
     */
    private void levelUp(byte character) {
        if (heroStats[character * 10] >= 20) {
            return;
        }
        heroStats[character * 10]++;
        // The first hero weighs HP gain by 13/10 and MP gain by 3/2; the second by 3/2 and 6/5.
        if (character == 0) {
            heroStats[character * 10 + 1] += levelCurve[heroStats[character * 10] - 1] * Math.max(heroStats[character * 10 + 5], heroStats[character * 10 + 6]) * 13
                    / (levelCurve[heroStats[character * 10]] * heroStats[character * 10] * 10);
            heroStats[character * 10 + 3] += levelCurve[heroStats[character * 10] - 1] * Math.max(heroStats[character * 10 + 7], heroStats[character * 10 + 8]) * 3
                    / (levelCurve[heroStats[character * 10]] * heroStats[character * 10] * 2);
        } else {
            heroStats[character * 10 + 1] += levelCurve[heroStats[character * 10] - 1] * Math.max(heroStats[character * 10 + 5], heroStats[character * 10 + 6]) * 3
                    / (levelCurve[heroStats[character * 10]] * heroStats[character * 10] * 2);
            heroStats[character * 10 + 3] += levelCurve[heroStats[character * 10] - 1] * Math.max(heroStats[character * 10 + 7], heroStats[character * 10 + 8]) * 6
                    / (levelCurve[heroStats[character * 10]] * heroStats[character * 10] * 5);
        }
        // Current HP and MP are refilled to the new maxima before the remaining stats grow from
        // them.
        heroStats[character * 10 + 2] = heroStats[character * 10 + 1];
        heroStats[character * 10 + 4] = heroStats[character * 10 + 3];
        heroStats[character * 10 + 5] += heroStats[character * 10 + 1] * levelCurve[heroStats[character * 10] - 1] * 4 / (levelCurve[heroStats[character * 10]] * heroStats[character * 10] * 3);
        heroStats[character * 10 + 6] += heroStats[character * 10 + 1] * levelCurve[heroStats[character * 10] - 1] * 4 / (levelCurve[heroStats[character * 10]] * heroStats[character * 10] * 3);
        heroStats[character * 10 + 7] += heroStats[character * 10 + 3] / heroStats[character * 10];
        heroStats[character * 10 + 8] += heroStats[character * 10 + 3] / heroStats[character * 10];
        heroStats[character * 10 + 9] += heroStats[character * 10];
    }

    /**
     * Returns item ids from firstIndex to lastIndex inclusive. With shopItemsOnly every id in the
     * range is listed, as a shop's stock; otherwise only ids whose count is above 0, in id order.
     * Example: range 20 to 29 with items 20 and 23 owned gives {20, 23}, and nothing owned gives
     * an empty array.
     */
    private byte[] listItemIds(int firstIndex, int lastIndex, boolean shopItemsOnly) {
        byte[] ids;
        if (shopItemsOnly) {
            ids = new byte[lastIndex - firstIndex + 1];
            for (int i = ids.length - 1; i >= 0; i--) {
                ids[i] = (byte) (i + firstIndex);
            }
            return ids;
        }
        byte count = 0;
        for (int i = firstIndex; i <= lastIndex; i++) {
            if (itemCounts[i] > 0) {
                count++;
            }
        }
        ids = new byte[count];
        byte next = 0;
        for (int i = firstIndex; i <= lastIndex; i++) {
            if (itemCounts[i] > 0) {
                ids[next] = (byte) i;
                next++;
            }
        }
        return ids;
    }

    /**
     * Reads one bonus from an item's packed word. Attack (5) is bits 26 to 31, defense (6) bits 21
     * to 25, magic attack (7) bit 20 times 6 plus 4 for item 19, magic defense (8) bits 16 to 19,
     * and slot 9 bits 12 to 15, where 1 means -3. HP (1, 2) is bits 6 to 11 and MP (3, 4) bits 0
     * to 5, where 63 means 300. Example: (30 << 26) | (1 << 12) gives attack 30 and slot 9 -3, and
     * 640 = 10 << 6 gives 10 HP.
     */
    private short getStatValue(byte itemId, int statType) {
        short value = 0;
        switch (statType) {
            case 1:
            case 2:
                // The shift applies before the mask, so this is (bits >> 6) & 0x3f.
                value = (short) (itemStatBits[itemId] >> 6 & 0x3f);
                if (value == 63) {
                    value = 300;
                }
                break;
            case 3:
            case 4:
                value = (short) (itemStatBits[itemId] & 0x3f);
                if (value == 63) {
                    value = 300;
                }
                break;
            case 5:
                value = (short) (itemStatBits[itemId] >> 26 & 0x3f);
                break;
            case 6:
                value = (short) (itemStatBits[itemId] >> 21 & 0x1f);
                break;
            case 7:
                value = (short) ((itemStatBits[itemId] >> 20 & 1) * 6 + (itemId == 19 ? 4 : 0));
                break;
            case 8:
                value = (short) (itemStatBits[itemId] >> 16 & 0xf);
                break;
            case 9:
                value = (short) (itemStatBits[itemId] >> 12 & 0xf);
                if (value == 1) {
                    value = -3;
                }
                break;
            default:
                break;
        }
        return value;
    }

    /**
     * Returns a stat with equipment included for slots 0 to 19: the base value plus the matching
     * bonus of each of the hero's three equipped items (slots 0 to 2 below index 10, 3 to 5
     * above). Higher indices, the enemy and experience slots, come back unchanged. Example: a
     * first-hero attack of 43 with a +30 weapon reads 73.
     */
    private short getStat(int statIndex) {
        if (statIndex > 19) {
            return heroStats[statIndex];
        }
        return (short) (heroStats[statIndex] + getStatValue(equipment[0 + (statIndex >= 10 ? 3 : 0)], statIndex % 10)
                + getStatValue(equipment[1 + (statIndex >= 10 ? 3 : 0)], statIndex % 10)
                + getStatValue(equipment[2 + (statIndex >= 10 ? 3 : 0)], statIndex % 10));
    }

    /**
     * Draws the current map with the hero, then the overlay for menuState on top.
     */
    private void paintGame(Graphics game) {
        maps[currentMap].draw(game, heroFacing, heroX, heroY);
        switch (menuState) {
            case 0:
                if (autoSaving == 1) {
                    drawMessageBox(game, "\u81ea\u52a8\u5b58\u6863\u4e2d...");
                }
                break;
            case 1:
                if (menuCursor == -1) {
                    drawMessageBox(game, "\u5b58\u6863\u4e2d\u8bf7\u7a0d\u5019");
                    break;
                }
                if (menuCursor == -2) {
                    drawMessageBox(game, "\u5b58\u76d8\u5b8c\u6bd5");
                    break;
                }
                drawMenu(game, new String[]{"\u7ee7\u7eed\u6e38\u620f", "\u4fdd\u5b58\u8fdb\u5ea6",
                        soundOn ? "\u5173\u95ed\u97f3\u4e50" : "\u5f00\u542f\u97f3\u4e50",
                        "\u8fd4\u56de\u4e3b\u83dc\u5355"}, menuCursor, 120, 160, true);
                break;
            case 2: {
                drawMenu(game, new String[]{"\u5c5e\u6027", "\u7269\u54c1", "\u88c5\u5907", "\u6cd5\u672f", "\u4efb\u52a1"},
                        menuCursor, 120, 160, true);
                // Gold sits in the top-right corner, with its label three full-width characters to
                // the left. Each string is drawn four times offset by a pixel in grey, then once
                // in its own colour, giving an outline.
                String goldLabel = "\u91d1\u5e01";
                String strGold = Integer.toString(gold);
                int goldX = 240 - strGold.length() * menuFont.charWidth('0');
                int labelX = goldX - 3 * menuFont.charWidth('\u4e2d');
                game.setColor(192, 192, 192);
                game.drawString(strGold, goldX - 1 - 5, 2, 20);
                game.drawString(strGold, goldX + 1 - 5, 2, 20);
                game.drawString(strGold, goldX - 5, 1, 20);
                game.drawString(strGold, goldX - 5, 3, 20);
                game.drawString(goldLabel, labelX - 1 - 5, 2, 20);
                game.drawString(goldLabel, labelX + 1 - 5, 2, 20);
                game.drawString(goldLabel, labelX - 5, 1, 20);
                game.drawString(goldLabel, labelX - 5, 3, 20);
                game.setColor(16777215);
                game.drawString(strGold, goldX - 5, 2, 20);
                game.setColor(65280);
                game.drawString(goldLabel, labelX - 5, 2, 20);
                break;
            }
            case 3:
                drawStatusPanel(game, menuCursor);
                break;
            case 4:
                drawShopList(game, -1);
                break;
            case 5:
                drawItemDetail(game, true, selectedItem, TabMenu.currentTab);
                break;
            case 6:
                drawSkillPanel(game);
                break;
            case 7:
                drawSkillTargetPanel(game);
                break;
            case 8:
                drawMessageBox(game, dialogText);
                break;
            case 9:
                maps[currentMap].draw(game, heroFacing, heroX, heroY);
                drawShopList(game, menuCursor);
                break;
            case 10:
                drawItemDetail(game, false, sellItem, sellMode == 1 ? -1 : 3);
                break;
            case 11:
                drawEquipPanel(game, menuCursor);
                break;
            default:
                break;
        }
    }

    // Returns bit 1 for the first hero leveling up, bit 2 for the second
    private byte checkLevelUp() {
        byte levelUps = 0;
        // Each call gains at most one level per hero. Example: the first hero at level 1 with 25
        // experience passes levelThresholds[2] = 21 and reaches level 2.
        if (heroStats[30] >= levelThresholds[heroStats[0] + 1]) {
            levelUp((byte) 0);
            levelUps++;
            // Skills unlock by level: the first hero gets skill 1 at level 2, 5 at 4, 2 at 7 and 6
            // at 11. These are checked only on a level gain, and setting a flag again does
            // nothing.
            if (heroStats[0] >= 2) {
                skillUnlocked[1] = 1;
            }
            if (heroStats[0] >= 4) {
                skillUnlocked[5] = 1;
            }
            if (heroStats[0] >= 7) {
                skillUnlocked[2] = 1;
            }
            if (heroStats[0] >= 11) {
                skillUnlocked[6] = 1;
            }
        }
        if (heroStats[31] >= levelThresholds[heroStats[10] + 1]) {
            levelUp((byte) 1);
            levelUps += 2;
            // Second hero: skill 8 at level 8, 9 at 15 and 13 at 16.
            if (heroStats[10] >= 8) {
                skillUnlocked[8] = 1;
            }
            if (heroStats[10] >= 15) {
                skillUnlocked[9] = 1;
            }
            if (heroStats[10] >= 16) {
                skillUnlocked[13] = 1;
            }
        }
        return levelUps;
    }

    /**
     * Fades out over four 100 ms steps, then unpacks the enemy into heroStats 20 to 29, so the
     * per-actor index sums used for heroes (2 + 10 × actor and so on) work with actor 2. Each
     * packed word holds four byte stats from the highest byte: bytes 3, 60, 12, 20 give level 3,
     * 60 max and current HP, 12 max and current MP, and 20 in slot 25. The battle opens with the
     * first hero to act and the cursor on the first command.
     */
    private void startBattle(byte enemy, byte sprite) {
        fadeLevel = 1;
        while (fadeLevel <= 4) {
            waitFrame(100);
            fadeLevel++;
        }
        fadeLevel = 0;
        partyCount = (byte) (partySize - 1);
        enemyId = enemy;
        enemySprite = sprite;
        heroStats[20] = (short) (enemyStatsA[enemy] >> 24 & 0xff);
        heroStats[21] = (short) (enemyStatsA[enemy] >> 16 & 0xff);
        heroStats[22] = heroStats[21];
        heroStats[23] = (short) (enemyStatsA[enemy] >> 8 & 0xff);
        heroStats[24] = heroStats[23];
        heroStats[25] = (short) (enemyStatsA[enemy] & 0xff);
        heroStats[26] = (short) (enemyStatsB[enemy] >> 24 & 0xff);
        heroStats[27] = (short) (enemyStatsB[enemy] >> 16 & 0xff);
        heroStats[28] = (short) (enemyStatsB[enemy] >> 8 & 0xff);
        heroStats[29] = (short) (enemyStatsB[enemy] & 0xff);
        tileCacheKey = -1;
        screenState = 2;
        battlePhase = 0;
        battleCursor = 0;
        effectId = 0;
        turnIndex = 0;
        actionTarget = 0;
        System.gc();
    }

    /**
     * Draws one battle frame and also moves the battle on. Each paint steps animTimer on a hero
     * turn or animTimer2 on the enemy's turn, and the action ends at -15, so with the 100 ms
     * battle loop an action lasts about a second and a half. It also sets selectedAction from the
     * list cursor and clamps listCursor; handleBattleKey then relies on both.
     */
    private void paintBattle(Graphics battle) {
        // Position of the enemy sprite. cameraShift 1 moves it by (-64, -185).
        int enemyX = 25;
        int enemyY = 185;
        switch (turnIndex) {
            case 0:
            case 1:
                // startAction left animTimer at -1, and each paint moves it one lower. At -5 the
                // hero's attack frame advances, and at -15 the action is over and the turn passes
                // on.
                if (battlePhase < 0) {
                    if (animTimer < 0) {
                        animTimer--;
                    }
                    if (animTimer == -15) {
                        battlePhase = 0;
                        actionCounts[0] = 0;
                        selectedAction = 0;
                        advanceBattleTurn();
                        animTimer = 0;
                    }
                    if (animTimer == -5) {
                        actionCounts[0]++;
                    }
                }
                break;
            case 2:
                // On the enemy's turn animTimer2 first counts up from 0, a pause of about 11
                // paints during which keys are ignored. It then goes negative and counts down,
                // with hit poses at -5 and -10 and the turn ending at -15.
                if (battlePhase == 0) {
                    animTimer2++;
                    if (animTimer2 > 10) {
                        animTimer2 = -1;
                        startEnemyAction();
                        battlePhase = -1;
                    }
                    break;
                }
                if (battlePhase < 0) {
                    if (animTimer2 < 0) {
                        animTimer2--;
                    }
                    if (animTimer2 == -15) {
                        battlePhase = 0;
                        actionCounts[2] = 0;
                        advanceBattleTurn();
                        animTimer2 = 0;
                    }
                    if (animTimer2 != -5 && animTimer2 != -10) {
                        break;
                    }
                    actionCounts[2]++;
                }
                break;
            default:
                break;
        }
        // Refreshed from partySize on every paint, so a second hero who falls stops being drawn
        // and stops taking turns.
        partyCount = (byte) (partySize - 1);
        if (cameraShift == 1) {
            enemyX -= 64;
            enemyY -= 185;
        }
        battle.drawImage(battleBackground, 0, 0, 0);
        // Result phase: a banner along the bottom and, after a win, a panel of resultMessages
        // centred vertically, starting at 160 - (line height × count)/2 - 10.
        if (battlePhase == 4) {
            battle.setColor(16777215);
            battle.fillRect(0, 320 - menuFont.getHeight() - 6, 240, menuFont.getHeight() + 6);
            battle.setColor(4095);
            battle.drawLine(0, 320 - menuFont.getHeight() - 6, 239, 320 - menuFont.getHeight() - 6);
            battle.drawLine(239, 319, 239, 320 - menuFont.getHeight() - 6);
            battle.drawLine(0, 320 - menuFont.getHeight() - 6, 0, 319);
            battle.drawLine(0, 319, 239, 319);
            battle.setColor(9800176);
            battle.drawString(battleResult == 0 ? "\u8d62\u5f97\u6218\u6597!"
                    : battleResult == 1 ? "\u53d1\u751f\u610f\u5916" : "\u7a0d\u4e8b\u4f11\u6574", 120, 320 - menuFont.getHeight() - 3,
                    17);
            if (battleResult == 0) {
                drawPanel(battle, 56, 160 - (menuFont.getHeight() + 2) * messageCount / 2 - 10, 184,
                        160 + (menuFont.getHeight() + 2) * messageCount / 2 + 10, true);
                battle.setColor(0);
                for (byte b = 0; b < messageCount; b++) {
                    battle.drawString(resultMessages[b], 120,
                            160 - (menuFont.getHeight() + 2) * messageCount / 2 - 10 + b * (menuFont.getHeight() + 2) + 13, 17);
                }
                return;
            }
            return;
        }
        // The enemy is drawn standing only while no hit pose is shown; the hit poses are drawn
        // further down.
        if (heroStats[22] > 0 && actionCounts[2] == 0 || heroStats[22] <= 0 && actionCounts[2] == 0 && animTimer >= -25) {
            battle.drawImage(battleSprites[enemySprite], enemyX, enemyY, 0);
        }
        // During a spell, the first six paints fill the screen white and black in turn as blinkOn
        // flips, and the effect frames then follow animTimer.
        if (effectId > 0) {
            if (animTimer > -7) {
                if (blinkOn) {
                    battle.setColor(16777215);
                } else {
                    battle.setColor(0);
                }
                battle.fillRect(0, 0, 240, 320);
            }
            if (effectId == 17) {
                if (animTimer > -5) {
                    battle.drawImage(effectSprites[4], enemyX, enemyY, 0);
                } else if (animTimer > -7) {
                    battle.drawImage(effectSprites[4], enemyX, enemyY, 0);
                } else if (animTimer > -9) {
                    battle.drawImage(effectSprites[5], enemyX, enemyY, 0);
                } else if (animTimer > -11) {
                    battle.drawImage(effectSprites[5], enemyX, enemyY, 0);
                } else if (animTimer > -13) {
                    battle.drawImage(effectSprites[4], enemyX, enemyY, 0);
                }
            }
            if (effectId == 16) {
                if (animTimer > -5) {
                    battle.drawImage(effectSprites[0], enemyX - 30, enemyY - 30, 0);
                } else if (animTimer > -9) {
                    battle.drawImage(effectSprites[1], enemyX - 30, enemyY - 30, 0);
                } else if (animTimer > -13) {
                    battle.drawImage(effectSprites[0], enemyX - 30, enemyY - 30, 0);
                }
                if (animTimer > -7) {
                    battle.drawImage(effectSprites[1], enemyX + 30, enemyY - 30, 0);
                } else if (animTimer > -11) {
                    battle.drawImage(effectSprites[0], enemyX + 30, enemyY - 30, 0);
                } else if (animTimer > -12) {
                    battle.drawImage(effectSprites[1], enemyX + 30, enemyY - 30, 0);
                }
            } else if (effectId == 15) {
                if (animTimer > -5) {
                    battle.drawImage(effectSprites[2], enemyX, enemyY, 0);
                } else if (animTimer > -7) {
                    battle.drawImage(effectSprites[2], enemyX, enemyY, 0);
                } else if (animTimer > -9) {
                    battle.drawImage(effectSprites[3], enemyX, enemyY, 0);
                } else if (animTimer > -11) {
                    battle.drawImage(effectSprites[3], enemyX, enemyY, 0);
                } else if (animTimer > -13) {
                    battle.drawImage(effectSprites[2], enemyX, enemyY, 0);
                }
            }
            // In the spell pose, the index-3 offsets are subtracted rather than added.
            battle.drawImage(heroSprites[5], 199 - spriteOffsetX[3], 250 - spriteOffsetY[3], 0);
        } else if (turnIndex != 2) {
            // While the hero acts, frame 2 + actionCounts[0] is drawn with its offsets; otherwise
            // the idle pose changes every five paints.
            if (battlePhase < 0 && selectedAction >= 0) {
                battle.drawImage(heroSprites[2 + actionCounts[0]], 199 + spriteOffsetX[1 + actionCounts[0]],
                        250 + spriteOffsetY[1 + actionCounts[0]] + 20, 0);
            } else {
                idleFrame++;
                if (idleFrame < 5) {
                    battle.drawImage(heroSprites[0], 199, 251, 0);
                } else if (idleFrame < 10) {
                    battle.drawImage(heroSprites[1], 199, 250, 0);
                } else {
                    battle.drawImage(heroSprites[0], 199, 251, 0);
                    idleFrame = 0;
                }
            }
        } else {
            idleFrame++;
            if (idleFrame < 5) {
                battle.drawImage(heroSprites[0], 199, 251, 0);
            } else if (idleFrame < 10) {
                battle.drawImage(heroSprites[1], 199, 250, 0);
            } else {
                battle.drawImage(heroSprites[0], 199, 251, 0);
                idleFrame = 0;
            }
        }
        // With two heroes, the second is drawn from portraitView frame 12, plus its action counter
        // while an action animates.
        if (partyCount == 1) {
            portraitView.drawFrame(battle, (battlePhase >= 0 ? (byte) 0 : actionCounts[1]) + 12, 135, 65);
        }
        // Hit poses are enemySprite + 1 and + 2, the sprites loaded right after the standing one.
        if (heroStats[22] > 0 && actionCounts[2] > 0) {
            battle.drawImage(battleSprites[enemySprite + actionCounts[2]], enemyX + hitOffsetX[actionCounts[2]],
                    enemyY + hitOffsetY[actionCounts[2]] - 20, 0);
        }
        battle.setColor(0);
        battle.fillRect(0, 0, 240, 30);
        // The four command buttons; the marker on the selected one blinks because blinkOn flips on
        // every paint.
        for (int i = 0; i < 4; i++) {
            battle.drawImage(buttonIcons[i], iconX[i], iconY[i], 0);
            if (i == battleCursor && blinkOn) {
                battle.drawImage(selectIcons[1], highlightX[i], highlightY[i], 0);
            }
        }
        blinkOn = !blinkOn;
        battle.setColor(255, 255, 0);
        battle.drawString(battleMenuLabels[battleCursor], 200, 8, 0);
        battle.drawImage(statIcon, 14, 10, 0);
        battle.drawImage(barSprites[0], 36, 10, 0);
        // HP and MP bars are clipped to current/max of 55 pixels. Example: 27 of 54 HP gives
        // 27·55/54 = 27 pixels.
        battle.setClip(49, 15, heroStats[activeSlot * 10 + 2] * 55 / heroStats[activeSlot * 10 + 1], 2);
        battle.drawImage(barSprites[1], 49, 15, 0);
        battle.setClip(49, 20, heroStats[activeSlot * 10 + 4] * 55 / heroStats[activeSlot * 10 + 3], 2);
        battle.drawImage(barSprites[2], 49, 20, 0);
        battle.setClip(0, 0, 240, 320);
        if (battlePhase == 1 || battlePhase == 2) {
            byte learnedCount = 0;
            byte[] ids;
            byte count;
            String[] names;
            byte[] amounts;
            // The skill list shows skills 1 to 6 on the first hero's turn and 7 to 13 on the
            // second's, each with its MP cost. The item list shows owned medicines 20 to 29 with
            // their counts.
            if (battlePhase == 1) {
                if (turnIndex == 0) {
                    for (byte b = 1; b <= 6; b++) {
                        if (skillUnlocked[b] == 1) {
                            learnedCount++;
                        }
                    }
                    ids = new byte[learnedCount];
                    count = 0;
                    for (byte b = 1; b <= 6; b++) {
                        if (skillUnlocked[b] == 1) {
                            ids[count] = b;
                            count++;
                        }
                    }
                } else {
                    for (byte b = 7; b <= 13; b++) {
                        if (skillUnlocked[b] == 1) {
                            learnedCount++;
                        }
                    }
                    ids = new byte[learnedCount];
                    count = 0;
                    for (byte b = 7; b <= 13; b++) {
                        if (skillUnlocked[b] == 1) {
                            ids[count] = b;
                            count++;
                        }
                    }
                }
                names = new String[count];
                amounts = new byte[count];
                for (byte b = 0; b < count; b++) {
                    names[b] = skillNames[ids[b]];
                    amounts[b] = skillCost[ids[b]];
                }
            } else {
                ids = listItemIds(20, 29, false);
                count = (byte) ids.length;
                names = new String[count];
                amounts = new byte[count];
                for (byte b = 0; b < count; b++) {
                    names[b] = itemNames[ids[b]];
                    amounts[b] = itemCounts[ids[b]];
                }
            }
            drawPanel(battle, 240 - panelWidth >> 1, 320 - panelHeight >> 1, (240 - panelWidth >> 1) + panelWidth,
                    (320 - panelHeight >> 1) + panelHeight, true);
            if (count != 0) {
                if (listCursor < 0) {
                    listCursor = 0;
                }
                if (listCursor >= count) {
                    listCursor = (byte) (count - 1);
                }
                // The highlighted row decides selectedAction here, and items are stored negated,
                // so a later confirm acts on the row last drawn and performAction reads a negative
                // code as item -code.
                selectedAction = ids[listCursor];
                if (battlePhase == 2) {
                    selectedAction = (byte) -selectedAction;
                }
                // The first visible row is one above the cursor, clamped to 0 and to count - rows.
                // Example: 14 entries with 10 rows and the cursor on 12 shows rows 4 to 13.
                int rows = (panelHeight - 8) / (menuFont.getHeight() + 2);
                byte first = (byte) (listCursor - 1);
                if (first > count - rows) {
                    first = (byte) (count - rows);
                }
                if (first < 0) {
                    first = 0;
                }
                fillBox(battle, (240 - panelWidth >> 1) + 5, (listCursor - first) * (menuFont.getHeight() + 2) + (320 - panelHeight >> 1) + 6,
                        (240 - panelWidth >> 1) + panelWidth - 10,
                        (listCursor - first) * (menuFont.getHeight() + 2) + (320 - panelHeight >> 1) + 4 + menuFont.getHeight());
                for (byte b = 0; b < rows && first + b < count; b++) {
                    battle.setColor(first + b == listCursor ? 9800176 : 0);
                    // Skills costing more than the acting hero's MP are drawn in another colour.
                    if (battlePhase == 1 && skillCost[ids[first + b]] > heroStats[4 + turnIndex * 10]) {
                        battle.setColor(16275456);
                    }
                    battle.drawString(names[first + b], (240 - panelWidth >> 1) + 9,
                            b * (menuFont.getHeight() + 2) + (320 - panelHeight >> 1) + 7, 20);
                    battle.drawString(String.valueOf(amounts[first + b]), (240 - panelWidth >> 1) + panelWidth - 20,
                            b * (menuFont.getHeight() + 2) + (320 - panelHeight >> 1) + 7, 24);
                    // A small arrow made of three vertical lines marks the highlighted item row.
                    if (battlePhase == 2 && first + b == listCursor) {
                        battle.drawLine((240 - panelWidth >> 1) + panelWidth - 50,
                                b * (menuFont.getHeight() + 2) + (320 - panelHeight >> 1) + (menuFont.getHeight() >> 1) - 1 + 4,
                                (240 - panelWidth >> 1) + panelWidth - 50,
                                b * (menuFont.getHeight() + 2) + (320 - panelHeight >> 1) + (menuFont.getHeight() >> 1) - 1 + 8);
                        battle.drawLine((240 - panelWidth >> 1) + panelWidth - 49,
                                b * (menuFont.getHeight() + 2) + (320 - panelHeight >> 1) + (menuFont.getHeight() >> 1) - 1 + 5,
                                (240 - panelWidth >> 1) + panelWidth - 49,
                                b * (menuFont.getHeight() + 2) + (320 - panelHeight >> 1) + (menuFont.getHeight() >> 1) - 1 + 7);
                        battle.drawLine((240 - panelWidth >> 1) + panelWidth - 48,
                                b * (menuFont.getHeight() + 2) + (320 - panelHeight >> 1) + (menuFont.getHeight() >> 1) - 1 + 6,
                                (240 - panelWidth >> 1) + panelWidth - 48,
                                b * (menuFont.getHeight() + 2) + (320 - panelHeight >> 1) + (menuFont.getHeight() >> 1) - 1 + 6);
                    }
                }
                if (count > rows) {
                    drawScrollBar(battle, (240 - panelWidth >> 1) + panelWidth - 10, 34, 3, (menuFont.getHeight() + 2) * rows,
                            first, count - first - rows, rows);
                }
            } else {
                battle.setColor(0);
                battle.drawString("\u7a7a", (240 - panelWidth >> 1) + (panelWidth >> 1), (320 - panelHeight >> 1) + (panelHeight >> 1), 17);
            }
        }
        // The number appears once either timer passes -10, the last few paints of an action, at
        // the spot for side hitSide / 3: 0 the first hero, 1 the second, 2 the enemy. Damage and
        // healing are drawn alike.
        if (battlePhase < 0 && hitSide >= 0 && (animTimer2 < -10 || animTimer < -10)) {
            // For an enemy's physical attack (code 0), performAction leaves HP untouched. The damage
            // is taken from the hero it targets (hitSide / 3) here, once, when animTimer2 reaches
            // -11. An enemy's spell already took its damage in performAction.
            if (turnIndex == 2 && animTimer2 == -11 && lastAction == 0) {
                heroStats[2 + hitSide / 3 * 10] -= lastDamage;
                if (heroStats[2 + hitSide / 3 * 10] < 0) {
                    heroStats[2 + hitSide / 3 * 10] = 0;
                }
            }
            int numberX;
            int numberY;
            if (hitSide < 3) {
                numberX = 213;
                numberY = 241;
            } else if (hitSide < 6) {
                numberX = 149;
                numberY = 60;
            } else {
                numberX = 39;
                numberY = 180;
            }
            battle.setColor(255, 255, 255);
            String number;
            if (lastDamage == 0) {
                number = "miss";
            } else {
                number = String.valueOf(lastDamage);
            }
            // Four offset copies in white, then the number itself in colorTable[1], give it an
            // outline.
            battle.drawString(number, numberX - 1, numberY, 17);
            battle.drawString(number, numberX, numberY - 1, 17);
            battle.drawString(number, numberX + 1, numberY, 17);
            battle.drawString(number, numberX, numberY + 1, 17);
            battle.setColor(colorTable[1]);
            battle.drawString(number, numberX, numberY, 17);
        }
        if (notEnoughMana) {
            drawMessageBox(battle, "\u6cd5\u529b\u4e0d\u8db3");
        }
    }

    /**
     * Returns null instead of throwing when the image cannot be created for any reason, so a
     * missing battle image only leaves a gap.
     */
    public static Image loadImageQuiet(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            System.out.println("Not find Image " + path);
            return null;
        }
    }

    /**
     * Handles one key in battle according to battlePhase. While an action animates the phase is -1
     * and no case matches, so keys are ignored; they are also ignored while the enemy's opening
     * pause runs (animTimer2 above 0).
     */
    private void handleBattleKey(int keyCode) {
        if (battleLost) {
            // Any key during the defeat message cuts it short; paint then goes to the title.
            lostFrameCounter = 30;
            repaint();
            return;
        }
        if (notEnoughMana) {
            notEnoughMana = false;
            return;
        }
        if (animTimer2 > 0) {
            return;
        }
        switch (battlePhase) {
            case 0:
                switch (keyCode) {
                    case -22:
                    case 8:
                        // Commands: 0 attacks the enemy (target 2) with code 0, 1 opens the skill
                        // list, 2 the item list, and 3 flees, which always succeeds.
                        switch (battleCursor) {
                            case 0:
                                startAction(turnIndex, (byte) 2, (byte) 0);
                                break;
                            case 1:
                                battlePhase = 1;
                                listCursor = 0;
                                break;
                            case 2:
                                battlePhase = 2;
                                listCursor = 0;
                                break;
                            case 3:
                                endBattle(2);
                                break;
                            default:
                                break;
                        }
                        break;
                    // Up and down move the cursor around the four commands, wrapping between 0 and
                    // 3.
                    case 1:
                        if (battleCursor == 0) {
                            battleCursor = 3;
                            break;
                        }
                        if (battleCursor == 1) {
                            battleCursor = 0;
                            break;
                        }
                        if (battleCursor == 2) {
                            battleCursor = 1;
                            break;
                        }
                        if (battleCursor == 3) {
                            battleCursor = 2;
                        }
                        break;
                    case 6:
                        if (battleCursor == 0) {
                            battleCursor = 1;
                            break;
                        }
                        if (battleCursor == 1) {
                            battleCursor = 2;
                            break;
                        }
                        if (battleCursor == 2) {
                            battleCursor = 3;
                            break;
                        }
                        if (battleCursor == 3) {
                            battleCursor = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (keyCode) {
                    case -22:
                    case 8:
                        // selectedAction is the skill paint last highlighted, and its cost is
                        // checked against the acting hero's MP.
                        if (skillCost[selectedAction] > heroStats[4 + turnIndex * 10]) {
                            notEnoughMana = true;
                            break;
                        }
                        // Heal skills 10 to 13 ask for a target; every other skill goes straight
                        // at the enemy.
                        if (selectedAction >= 10 && selectedAction <= 13) {
                            battlePhase = 3;
                            actionTarget = 0;
                            break;
                        }
                        startAction(turnIndex, (byte) 2, selectedAction);
                        break;
                    case -21:
                        battlePhase = 0;
                        break;
                    case 1:
                        listCursor--;
                        break;
                    case 6:
                        listCursor++;
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (keyCode) {
                    case -22:
                    case 8:
                        if (listItemIds(20, 29, false).length == 0) {
                            break;
                        }
                        // With two heroes an item needs a target; alone, it goes to the acting
                        // hero's slot, target 0.
                        if (partyCount == 1) {
                            battlePhase = 3;
                            actionTarget = 0;
                            break;
                        }
                        startAction(turnIndex, (byte) 0, selectedAction);
                        break;
                    case -21:
                        selectedAction = 0;
                        battlePhase = 0;
                        break;
                    case 1:
                        listCursor--;
                        break;
                    case 5:
                        // Right shows the item's detail page through the map screen's state 10.
                        // sellItem is -selectedAction because item codes are stored negated, and
                        // sellMode 0 brings the player back to battle.
                        if (listItemIds(20, 29, false).length > 0) {
                            screenState = 1;
                            menuState = 10;
                            sellMode = 0;
                            sellItem = (byte) -selectedAction;
                        }
                        break;
                    case 6:
                        listCursor++;
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (keyCode) {
                    case -22:
                    case 8:
                        startAction(turnIndex, actionTarget, selectedAction);
                        break;
                    case -21:
                        // A positive selectedAction came from the skill list, so back returns
                        // there; otherwise to the item list.
                        if (selectedAction > 0) {
                            battlePhase = 1;
                            break;
                        }
                        battlePhase = 2;
                        break;
                    case 1:
                    case 5:
                        // Up or right picks the second hero when present; left or down picks the
                        // first. activeSlot follows, so the top bars show the chosen hero.
                        if (partyCount == 1) {
                            actionTarget = 1;
                            activeSlot = 1;
                        }
                        break;
                    case 2:
                    case 6:
                        actionTarget = 0;
                        activeSlot = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                if (keyCode != 8 && keyCode != -22) {
                    break;
                }
                // Confirming a win brings a fallen second hero back with at least 1 HP. Setting
                // triggerId before running events lets condition type 5 start scripts tied to this
                // enemy.
                if (secondHeroFell) {
                    secondHeroFell = false;
                    partySize = 2;
                    if (heroStats[12] == 0) {
                        heroStats[12] = 1;
                    }
                }
                screenState = 1;
                triggerId = enemyId;
                runPendingEvents();
                break;
            default:
                break;
        }
    }

    /**
     * Called by paintBattle when an action's animation ends. After a hero acts: a win if the
     * enemy's HP is 0 or less, otherwise the next hero or, past the last one, the enemy. After the
     * enemy acts: a defeat if the first hero is down, while a downed second hero leaves the turn
     * order until the battle ends.
     */
    private void advanceBattleTurn() {
        switch (turnIndex) {
            case 0:
            case 1:
                if (heroStats[22] <= 0) {
                    endBattle(0);
                } else {
                    turnIndex++;
                    // Example: alone (partyCount 0), the first hero's turn passes to turn 2; with
                    // two heroes it goes 0, 1, then 2.
                    if (turnIndex > partyCount) {
                        turnIndex = 2;
                    } else {
                        actionTarget = turnIndex;
                    }
                }
                // Resets the per-action display so the next hero turn starts with no number,
                // effect or shift showing.
                battleCursor = 0;
                cameraShift = 0;
                hitSide = -1;
                lastAction = 0;
                effectId = 0;
                break;
            case 2:
                if (heroStats[2] <= 0) {
                    endBattle(1);
                    return;
                }
                if (heroStats[12] <= 0) {
                    partySize = 1;
                    secondHeroFell = true;
                }
                turnIndex = 0;
                actionTarget = 0;
                activeSlot = 0;
                cameraShift = 0;
                hitSide = -1;
                lastAction = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Only a hero's turn (0 or 1) starts an action here. The timer and phase are set before
     * performAction, so the next paint begins the animation.
     */
    private void startAction(byte actorIdx, byte target, byte actionCode) {
        // On the enemy's turn (2) nothing happens; enemy actions start in startEnemyAction, which
        // paint calls.
        if (turnIndex != 2) {
            animTimer = -1;
            battlePhase = -1;
            performAction(actorIdx, target, actionCode);
        }
    }

    /**
     * Enemy turn: the target is a random party member. Half the time the action is
     * enemySpell[enemyId] instead of a plain attack.
     */
    private void startEnemyAction() {
        if (turnIndex == 2) {
            // Example: two heroes gives target 0 or 1 with equal odds. An enemy whose enemySpell
            // entry is 0 makes a plain attack either way.
            performAction(2, randomInt(partyCount + 1), randomInt(2) == 0 ? enemySpell[enemyId] : 0);
        }
    }

    // Negative action codes use an item, 0..3 are attacks, 10..13 heal, the rest are magic
    private void performAction(int actorIdx, int target, int actionCode) {
        // paintBattle uses lastAction to see an enemy plain attack, whose damage it applies later.
        lastAction = (byte) actionCode;
        cameraShift = 0;
        hitSide = -1;
        if (actionCode >= 0) {
            // The actor pays the cost even when it is the enemy, whose MP is slot 24; a plain
            // attack costs skillCost[0], which is 0. No MP check happens here.
            heroStats[4 + actorIdx * 10] -= skillCost[actionCode];
        }
        if (actionCode < 0) {
            actionCounts[actorIdx] = 0;
            itemCounts[-actionCode]--;
            // Items heal the target hero, clamped to its max. The number shown is the MP
            // gained if any, otherwise the HP gained.
            short oldHP = heroStats[2 + target * 10];
            short oldMP = heroStats[4 + target * 10];
            heroStats[2 + 10 * target] += getStatValue((byte) -actionCode, 1);
            heroStats[4 + 10 * target] += getStatValue((byte) -actionCode, 3);
            if (heroStats[2 + 10 * target] > heroStats[1 + 10 * target]) {
                heroStats[2 + 10 * target] = heroStats[1 + 10 * target];
            }
            if (heroStats[4 + 10 * target] > heroStats[3 + 10 * target]) {
                heroStats[4 + 10 * target] = heroStats[3 + 10 * target];
            }
            short hpGain = (short) (heroStats[2 + 10 * target] - oldHP);
            short mpGain = (short) (heroStats[4 + 10 * target] - oldMP);
            if (hpGain > 0) {
                lastDamage = hpGain;
                hitSide = (byte) (1 + target * 3);
            }
            if (mpGain > 0) {
                lastDamage = mpGain;
                hitSide = (byte) (2 + target * 3);
            }
        } else if (actionCode <= 3) {
            // The enemy sprite shifts when the second hero is attacked; the camera value for the
            // first hero does not change the drawing.
            if (target == 0) {
                cameraShift = -1;
            }
            if (target == 1) {
                cameraShift = 1;
            }
            actionCounts[actorIdx] = 1;
            hitSide = (byte) (target * 3);
            int damage;
            // Evasion test. Example: an actor with 32 in slot 9 at level 2 against a level-1
            // target draws randomInt(32·3/1 = 96); a target with 15 in slot 9 dodges when the draw
            // is below 15/3 = 5, a 5 in 96 chance.
            if (randomInt(getStat(9 + actorIdx * 10) * (heroStats[actorIdx * 10] + 1) / heroStats[target * 10])
                    < getStat(9 + target * 10) / (heroStats[actorIdx * 10] + 1)) {
                damage = 0;
            } else {
                // Base damage, two formulas. Example: attack 43 against defense 30 differs by 13,
                // so attacker level 2 against target level 1 gives 4·13/3 = 17 plus randomInt(4).
                // Attack 25 against defense 20 differs by less than 10, so it gives 25·25/60 = 10
                // plus the random part.
                if (getStat(5 + actorIdx * 10) - getStat(6 + target * 10) < 10) {
                    damage = getStat(5 + actorIdx * 10) * getStat(5 + actorIdx * 10) / (getStat(6 + target * 10) * 3)
                            + randomInt(heroStats[actorIdx * 10] * 2);
                } else {
                    damage = (heroStats[actorIdx * 10] + 2) * (getStat(5 + actorIdx * 10) - getStat(6 + target * 10))
                            / (heroStats[target * 10] + 2) + randomInt(heroStats[actorIdx * 10] * 2);
                }
                // Skill codes multiply damage: 1 by 4/3, 2 by 8/5, 3 by 23/10. A plain attack
                // doubles with chance slot 9 in 999, for example 32 in 999.
                if (actionCode == 1) {
                    damage = damage * 4 / 3;
                }
                if (actionCode == 2) {
                    damage = damage * 8 / 5;
                }
                if (actionCode == 3) {
                    damage = damage * 23 / 10;
                }
                if (actionCode == 0 && randomInt(999) < getStat(9 + actorIdx * 10)) {
                    damage *= 2;
                }
                // Damage is at least 1, and exactly 1 against a defense above 250.
                if (damage < 1) {
                    damage = 1;
                }
                if (getStat(6 + target * 10) > 250) {
                    damage = 1;
                }
                // Against enemies with id above 26, physical damage in both directions is divided
                // by 3 after the floor, so a 1 becomes 0 and shows as miss.
                if (enemyId > 26) {
                    damage /= 3;
                }
            }
            lastDamage = (short) damage;
            // Hero attacks take effect now; an enemy attack is applied by paintBattle at
            // animTimer2 -11.
            if (actorIdx != 2) {
                heroStats[2 + 10 * target] -= lastDamage;
                if (heroStats[2 + 10 * target] < 0) {
                    heroStats[2 + 10 * target] = 0;
                }
            }
        } else if (actionCode > 9 && actionCode <= 13) {
            // Heal skills. Codes 10 and 11 heal one target by max HP × (1 + (code - 10)·4)/5, a
            // fifth or the whole. Codes 12 and 13 heal both heroes by 7/20 or 12/20. Example: max
            // HP 54 with code 10 adds 10.
            actionCounts[actorIdx] = 2;
            short oldHP1 = heroStats[2];
            short oldHP2 = heroStats[12];
            if (actionCode <= 11) {
                heroStats[2 + 10 * target] += heroStats[1 + 10 * target] * (1 + (actionCode - 10) * 4) / 5;
            } else {
                heroStats[2] += heroStats[1] * (7 + (actionCode - 12) * 5) / 20;
                heroStats[12] += heroStats[11] * (7 + (actionCode - 12) * 5) / 20;
            }
            if (heroStats[2] > heroStats[1]) {
                heroStats[2] = heroStats[1];
            }
            if (heroStats[12] > heroStats[11]) {
                heroStats[12] = heroStats[11];
            }
            // When both heroes gained, the number shown is the second hero's.
            short gain1 = (short) (heroStats[2] - oldHP1);
            short gain2 = (short) (heroStats[12] - oldHP2);
            if (gain1 > 0) {
                lastDamage = gain1;
                hitSide = 1;
            }
            if (gain2 > 0) {
                lastDamage = gain2;
                hitSide = 4;
            }
        } else {
            // Magic. Codes 4 to 9 choose effectId 15 to 20 for the flash and effect frames; enemy
            // spells above 13 leave effectId as it was.
            if (actionCode > 13) {
                cameraShift = 0;
            }
            if (actionCode <= 13) {
                switch (actionCode) {
                    case 4:
                        effectId = 15;
                        break;
                    case 5:
                        effectId = 16;
                        break;
                    case 6:
                        effectId = 17;
                        break;
                    case 7:
                        effectId = 18;
                        break;
                    case 8:
                        effectId = 19;
                        break;
                    case 9:
                        effectId = 20;
                        break;
                    default:
                        break;
                }
            }
            actionCounts[actorIdx]++;
            int damage;
            // Magic damage. Example: magic attack 45 with factor 1 against magic defense 30
            // differs by 15, giving 45·15·2/(30·5) = 9 plus randomInt(level·2). Magic attack 30
            // against 25 differs by 5, below 10, giving 30·30/75 = 12 plus the random part.
            if (getStat(7 + actorIdx * 10) * skillMultiplier[actionCode] - getStat(8 + target * 10) < 10) {
                damage = getStat(7 + actorIdx * 10) * skillMultiplier[actionCode] * getStat(7 + actorIdx * 10)
                        / (getStat(8 + target * 10) * 3) + randomInt(heroStats[actorIdx * 10] * 2);
            } else {
                damage = getStat(7 + actorIdx * 10) * (getStat(7 + actorIdx * 10) * skillMultiplier[actionCode] - getStat(8 + target * 10)) * 2
                        / (getStat(8 + target * 10) * 5) + randomInt(heroStats[actorIdx * 10] * 2);
            }
            // Enemy 30 takes or deals a third of magic damage.
            if (enemyId == 30) {
                damage /= 3;
            }
            lastDamage = (short) damage;
            hitSide = (byte) (target * 3);
            heroStats[2 + 10 * target] -= lastDamage;
            if (heroStats[2 + 10 * target] < 0) {
                heroStats[2 + 10 * target] = 0;
            }
            // Spells above 22 also hit the other side
            if (actionCode > 22) {
                hitSide = (byte) ((1 - target) * 3);
                int otherDamage;
                if (getStat(7 + actorIdx * 10) * skillMultiplier[actionCode] - getStat(8 + (1 - target) * 10) < 10) {
                    otherDamage = getStat(7 + actorIdx * 10) * skillMultiplier[actionCode] * getStat(7 + actorIdx * 10)
                            / (getStat(8 + (1 - target) * 10) * 3) + randomInt(heroStats[actorIdx * 10] * 2);
                } else {
                    otherDamage = getStat(7 + actorIdx * 10) * (getStat(7 + actorIdx * 10) * skillMultiplier[actionCode] - getStat(8 + (1 - target) * 10)) * 2
                            / (getStat(8 + (1 - target) * 10) * 5) + randomInt(heroStats[actorIdx * 10] * 2);
                }
                if (enemyId == 30) {
                    otherDamage /= 3;
                }
                lastDamage = (short) otherDamage;
                heroStats[2 + 10 * (1 - target)] -= lastDamage;
                if (heroStats[2 + 10 * (1 - target)] < 0) {
                    heroStats[2 + 10 * (1 - target)] = 0;
                }
            }
        }
        // Counters set above are cleared; paintBattle advances actionCounts itself from 0 as the
        // timers run.
        actionCounts[actorIdx] = 0;
    }

    /**
     * result is 0 victory, 1 defeat, 2 fled. Fleeing returns to the map at once with both heroes
     * on at least 1 HP. Defeat shows the message for 30 paints, then the title. Victory builds
     * resultMessages and applies the rewards.
     */
    private void endBattle(int result) {
        if (result == -1) {
            partySize = 2;
        }
        battleResult = (byte) result;
        battlePhase = 4;
        // Fleeing leaves battle at once, and a hero left at 0 HP keeps 1.
        if (result == 2) {
            screenState = 1;
            if (heroStats[2] == 0) {
                heroStats[2] = 1;
            }
            if (heroStats[12] == 0) {
                heroStats[12] = 1;
            }
        } else if (result == 1) {
            // Defeat: paint shows the message and then the title.
            battleLost = true;
            repaint();
        } else {
            turnIndex = 0;
            actionTarget = 0;
            activeSlot = 0;
            resultMessages = new String[10];
            messageCount = 0;
            // Victory: the enemy's experience goes to the first hero, and to the second only while
            // it is in the party. Totals are capped at 28000, which fits the two bytes saveGame
            // keeps for each.
            resultMessages[0] = "\u83b7\u5f97" + enemyExp[enemyId] + "\u70b9\u7ecf\u9a8c\u503c";
            heroStats[30] += enemyExp[enemyId];
            if (heroStats[30] > 28000) {
                heroStats[30] = 28000;
            }
            if (partyCount == 1) {
                heroStats[31] += enemyExp[enemyId];
            }
            if (heroStats[31] > 28000) {
                heroStats[31] = 28000;
            }
            // Bit 1 is the first hero and bit 2 the second, so 3 gives both level-up lines.
            byte levelUpCount = checkLevelUp();
            if (levelUpCount % 2 == 1) {
                messageCount++;
                resultMessages[messageCount] = "\u7f57\u4f2f\u7279\u5347\u7ea7";
            }
            if (levelUpCount >= 2) {
                messageCount++;
                resultMessages[messageCount] = "\u5409\u9c81\u5347\u7ea7";
            }
            // Example: a gold entry of 660 gives 660/320 = 2 gold, and 660 % 32 = 20 makes item 20
            // the possible drop.
            gold += enemyGold[enemyId] / 320;
            if (gold > 9999) {
                gold = 9999;
            }
            messageCount++;
            resultMessages[messageCount] = "\u83b7\u5f97" + enemyGold[enemyId] / 320 + "\u91d1\u5e01";
            int itemIdx = enemyGold[enemyId] % itemCounts.length;
            // Item index 0 means no drop. Enemies above id 18 always drop; the others drop 4 times
            // in 10.
            if (itemIdx > 0 && (enemyId > 18 || randomInt(10) < 4)) {
                itemCounts[itemIdx]++;
                if (itemCounts[itemIdx] > 99) {
                    itemCounts[itemIdx] = 99;
                }
                messageCount++;
                resultMessages[messageCount] = "\u83b7\u5f97" + itemNames[itemIdx];
            }
            // The last increment turns the index of the final line into the number of lines, which
            // sets the panel's size.
            messageCount++;
        }
    }

    /**
     * Draws a thin track with a thumb sized visible/(before + after + visible) of the height,
     * placed at before/(before + after) of the free length. Example: height 100, visible 5, before
     * 2, after 3 gives a 50-pixel thumb 20 pixels down.
     */
    private static void drawScrollBar(Graphics g, int x, int y, int width, int height, int before, int after, int visible) {
        int thumbHeight = height * visible / (before + after + visible);
        g.setColor(10608633);
        g.drawLine(x + (width >> 1), y, x + (width >> 1), y + height);
        int thumbOffset = (height - thumbHeight) * before / (before + after);
        g.setColor(4095);
        g.fillRect(x, y + thumbOffset, width, thumbHeight);
    }

    /**
     * Draws the shared framed panel: outer fill, white interior, two outlines and corner squares.
     * With clear it first blacks out the area one pixel wider.
     */
    public static void drawPanel(Graphics g, int left, int top, int right, int bottom, boolean clear) {
        if (clear) {
            g.setColor(0);
            g.fillRect(left, top, right - left + 1, bottom - top);
        }
        g.setColor(4095);
        g.fillRect(left, top, right - left, bottom - top);
        g.setColor(16777215);
        g.fillRect(left + 3, top + 3, right - left - 6, bottom - top - 6);
        g.setColor(7406351);
        g.drawRect(left, top, right - left, bottom - top);
        g.drawRect(left + 3, top + 3, right - left - 6, bottom - top - 6);
        g.fillRect(left - 1, top - 1, 6, 6);
        g.fillRect(right - 4, top - 1, 6, 6);
        g.fillRect(left - 1, bottom - 4, 6, 6);
        g.fillRect(right - 4, bottom - 4, 6, 6);
        g.setColor(4095);
        g.fillRect(left, top, 4, 4);
        g.fillRect(right - 3, top, 4, 4);
        g.fillRect(left, bottom - 3, 4, 4);
        g.fillRect(right - 3, bottom - 3, 4, 4);
    }

    /**
     * Fills the highlight behind a selected row.
     */
    private static void fillBox(Graphics g, int left, int top, int right, int bottom) {
        g.setColor(10295192);
        g.fillRect(left, top, right - left, bottom - top);
    }

    /**
     * Draws a vertical menu centred on (centerX, centerY). Width is the longest label times one
     * full-width character, each row is fontHeight + 4, and the selected row is highlighted and
     * drawn one pixel up-left in another colour. Example: fontHeight 12 gives 16-pixel rows, so
     * four items need a panel 64 + 20 pixels tall.
     */
    public static void drawMenu(Graphics g, String[] items, int selected, int centerX, int centerY, boolean withPanel) {
        int lineH = fontHeight + 4;
        int maxLen = 0;
        for (byte i = 0; i < items.length; i++) {
            if (items[i].length() > maxLen) {
                maxLen = items[i].length();
            }
        }
        int width = maxLen * menuFont.charWidth('\u52c7');
        if (withPanel) {
            drawPanel(g, centerX - (width >> 1) - 11, centerY - (lineH * items.length >> 1) - 10, centerX + (width >> 1) + 10,
                    centerY + (lineH * items.length >> 1) + 10, false);
        }
        int selY = centerY - (lineH * items.length >> 1) - 10 + selected * lineH + 10;
        fillBox(g, centerX - (width >> 1) - 6, selY, centerX + (width >> 1) + 5, selY + lineH + 1);
        for (byte i = 0; i < items.length; i++) {
            int textY = centerY - (lineH * items.length >> 1) - 10 + i * lineH + 13;
            if (i == selected) {
                g.setColor(9800176);
                g.drawString(items[i], centerX - 1, textY - 1, 17);
            } else {
                g.setColor(0);
                g.drawString(items[i], centerX, textY, 17);
            }
        }
    }

    /**
     * Translates to the centred panel and lists the chosen hero's learned skills with their costs,
     * the unaffordable ones in another colour.
     */
    private void drawSkillPanel(Graphics g) {
        g.translate(240 - panelWidth >> 1, 320 - panelHeight >> 1);
        drawPanel(g, -10, 0, panelWidth - 1 + 10, panelHeight - 1, true);
        g.drawImage(statIcon, 5, 8, 0);
        g.setColor(0);
        g.drawString("\u6cd5\u529b:" + heroStats[menuCursor * 10 + 4] + '/' + heroStats[menuCursor * 10 + 3], 82, 26, 20);
        g.setColor(9800176);
        g.drawString(menuCursor == 0 ? "\u7f57\u4f2f\u7279" : "\u5409\u9c81", 82, 6, 20);
        int length = availableIds.length;
        int top = listIndex - 1;
        int areaH = panelHeight - 60;
        int rows = areaH / fontHeight;
        // Rows fit in the list area, with one fewer when the height divides evenly, which leaves
        // space below the last row. Example: a 90-pixel area with fontHeight 15 gives 5 rows of 18
        // pixels; with fontHeight 12 it gives 7 rows of 12.
        if (areaH % fontHeight == 0) {
            rows--;
        }
        int rowH = areaH / rows;
        if (top > length - rows) {
            top = length - rows;
        }
        if (top < 0) {
            top = 0;
        }
        int selY = (listIndex - top) * rowH + 53;
        fillBox(g, 10, selY, panelWidth - 14, selY + rowH + 1);
        for (byte i = 0; i < rows && top + i < length; i++) {
            if (skillCost[availableIds[top + i]] > heroStats[4 + menuCursor * 10]) {
                g.setColor(16275456);
            } else if (top + i == listIndex) {
                g.setColor(9800176);
            } else {
                g.setColor(0);
            }
            g.drawString(skillNames[availableIds[top + i]], 14, i * rowH + 56, 20);
            g.drawString(Integer.toString(skillCost[availableIds[top + i]]), panelWidth - 20, i * rowH + 56, 24);
        }
        if (length > rows) {
            drawScrollBar(g, panelWidth - 10, 54, 3, areaH, listIndex, length - top - rows, rows);
        }
    }

    /**
     * Previews each hero's HP before and after the selected heal skill, using the same twentieths
     * as menu state 7 applies; the highlight covers one row for skills 10 and 11 and both rows for
     * 12 and 13.
     */
    private void drawSkillTargetPanel(Graphics g) {
        g.translate(240 - panelWidth >> 1, 320 - panelHeight >> 1);
        drawPanel(g, -7, 30, panelWidth + 7, panelHeight - 30, true);
        g.setColor(0);
        g.drawString("\u6cd5\u672f", 15, 40, 20);
        g.setColor(9800176);
        g.drawString(skillNames[selectedItem], 60, 40, 20);
        int mul = 0;
        if (selectedItem == 10) {
            mul = 4;
        }
        if (selectedItem == 11) {
            mul = 16;
        }
        if (selectedItem == 12) {
            mul = 7;
        }
        if (selectedItem == 13) {
            mul = 12;
        }
        short newHP1 = (short) (heroStats[2] + heroStats[1] * mul / 20);
        short newHP2 = (short) (heroStats[12] + heroStats[11] * mul / 20);
        if (newHP1 > heroStats[1]) {
            newHP1 = heroStats[1];
        }
        if (newHP2 > heroStats[11]) {
            newHP2 = heroStats[11];
        }
        int lineH = fontHeight + 4;
        if (selectedItem <= 11) {
            int selY = 57 + skillTarget * lineH;
            fillBox(g, -2, selY, panelWidth + 2, selY + fontHeight + 5);
            g.setColor(skillTarget == 0 ? 9800176 : 0);
            g.drawString("\u7f57\u4f2f\u7279 \u547d: " + heroStats[2] + "->" + newHP1, 2, 60, 20);
            g.setColor(skillTarget == 1 ? 9800176 : 0);
            g.drawString("\u5409\u9c81 \u547d: " + heroStats[12] + "->" + newHP2, 2, 60 + lineH, 20);
        } else {
            fillBox(g, -2, 57, panelWidth + 2, 72 + lineH);
            g.setColor(9800176);
            g.drawString("\u7f57\u4f2f\u7279 \u547d:" + heroStats[2] + "->" + newHP1, 2, 60, 20);
            g.drawString("\u54ee\u5929\u72ac \u547d:" + heroStats[12] + "->" + newHP2, 2, 60 + lineH, 20);
        }
    }

    /**
     * Full-screen error panel for state 15 with the wrapped error text; only -21 leaves it, back
     * to the title.
     */
    private void drawErrorScreen(Graphics g) {
        drawPanel(g, 0, 0, 238, 318, true);
        g.setColor(0);
        g.drawString("\u51fa\u9519\u4e86", 120, 9, 17);
        for (int i = 0; i < errorLines.length; i++) {
            g.drawString(errorLines[i], 9, 26 + i * fontHeight, 20);
        }
        g.setColor(9800176);
        g.drawString("\u8fd4\u56de", 3, 317, 40);
    }

    /**
     * Darkens the screen in 41 bands of 8 lines, with 2 × fadeLevel lines filled per band. Level 1
     * covers 2 of every 8 lines, and level 4 covers all 8, a black screen.
     */
    private void drawFadeLines(Graphics g) {
        g.setColor(0);
        for (byte band = 0; band < 41; band++) {
            for (byte line = 0; line <= (fadeLevel << 1) - 1; line++) {
                int y = (band << 3) + line;
                g.drawLine(0, y, 240, y);
            }
        }
    }

    /**
     * Loading screen: chapter number (index + 1), its subtitle, and a bar filled to loadProgress/3
     * of 120 pixels.
     */
    private void paintChapterTitle(Graphics title) {
        title.setColor(0);
        title.fillRect(0, 0, 240, 320);
        title.setColor(16777215);
        title.drawString("\u7b2c" + (chapterIndex + 1) + "\u7ae0\u8282", 120, 80, 17);
        title.drawString((new String[]{"\u6751\u5e84\u7684\u5b81\u9759\u88ab\u6253\u7834",
                "\u88ab\u6050\u6016\u7b3c\u7f69\u7684\u5723\u7ea6\u514b\u5e02",
                "\u5723\u7ea6\u514b\u5e02\u90ca\u5916\u9047\u9669", "\u9b54\u6559\u57fa\u5730\u53e4\u4ee3\u5e99\u5b87",
                "\u9b54\u6559\u5730\u4e0b\u57ce", "\u6050\u6016\u7684\u5927\u9b54\u738b"})[chapterIndex], 120, 80 + fontHeight, 17);
        title.drawString("\u8bf7\u7a0d\u7b49...", 120, 160, 17);
        title.setColor(16777215);
        title.fillRect(60, 230, 120, 7);
        title.setColor(4095);
        title.fillRect(60, 230, loadProgress / 3, 7);
    }

    /**
     * Centres a one-line box sized to the message plus 12 pixels.
     */
    public static void drawMessageBox(Graphics g, String message) {
        drawPanel(g, 240 - menuFont.stringWidth(message) - 12 >> 1, 320 - fontHeight - 10 >> 1,
                240 + menuFont.stringWidth(message) + 12 >> 1, 320 + fontHeight + 10 >> 1, false);
        g.setColor(0);
        g.drawString(message, 120, 320 - fontHeight >> 1, 17);
    }

    /**
     * Shows the three equipped item names of the hero slotIndex, under the shared status header.
     */
    private void drawEquipPanel(Graphics equip, int slotIndex) {
        drawStatusHeader(equip, slotIndex);
        int slotX = 14;
        int slotY = 20;
        equip.setColor(0);
        equip.drawString("\u6b66\u5668:", slotX + 20, slotY + 9, 20);
        equip.drawString("\u8eab\u4f53:", slotX + 20, slotY + 35, 20);
        equip.drawString("\u9970\u54c1:", slotX + 20, slotY + 60, 20);
        equip.setColor(9800176);
        int labelW = menuFont.stringWidth("\u6b66\u5668\uff1a") + 3;
        equip.drawString(itemNames[equipment[0 + slotIndex * 3]], slotX + 9 + labelW, slotY + 9, 20);
        equip.drawString(itemNames[equipment[1 + slotIndex * 3]], slotX + 9 + labelW, slotY + 35, 20);
        equip.drawString(itemNames[equipment[2 + slotIndex * 3]], slotX + 9 + labelW, slotY + 60, 20);
    }

    /**
     * Translates the Graphics to the centred panel's origin and draws the hero names with levels;
     * the second hero appears only when in the party.
     */
    private void drawStatusHeader(Graphics g, int selected) {
        g.translate(240 - panelWidth >> 1, 320 - panelHeight >> 1);
        drawPanel(g, 0, 0, panelWidth, panelHeight, true);
        g.drawImage(statIcon, 5, 8, 0);
        g.setColor(selected == 0 ? 9800176 : 0);
        g.drawString("\u7f57\u4f2f\u7279", 50, 5, 20);
        g.drawString(heroStats[0] + "\u7ea7", panelWidth - 12, 5, 24);
        if (partySize == 2) {
            g.setColor(selected == 1 ? 9800176 : 0);
            g.drawString("\u5409\u9c81", 50, 5 + fontHeight + 1, 20);
            g.drawString(heroStats[10] + "\u7ea7", panelWidth - 12, 5 + fontHeight + 1, 24);
        }
    }

    /**
     * HP and MP show the raw current and maximum, while the other five stats come from getStat and
     * include equipment.
     */
    private void drawStatusPanel(Graphics g, int character) {
        drawStatusHeader(g, character);
        int leftX = 7;
        int rightX = 82;
        int baseY = 42;
        int lineH = 19;
        g.setColor(0);
        g.drawString("\u751f\u547d:" + heroStats[character * 10 + 2] + '/' + heroStats[character * 10 + 1], leftX, baseY + lineH, 20);
        g.drawString("\u6cd5\u529b:" + heroStats[character * 10 + 4] + '/' + heroStats[character * 10 + 3], leftX, baseY + lineH * 2, 20);
        g.drawString("\u653b\u51fb:" + getStat(character * 10 + 5), leftX, baseY + lineH * 3, 20);
        g.drawString("\u9632\u5fa1:" + getStat(character * 10 + 6), leftX, baseY + lineH * 4, 20);
        g.drawString("\u9b54\u653b:" + getStat(character * 10 + 7), rightX, baseY + lineH, 20);
        g.drawString("\u9b54\u9632:" + getStat(character * 10 + 8), rightX, baseY + lineH * 2, 20);
        g.drawString("\u654f\u6377: " + getStat(character * 10 + 9), rightX, baseY + lineH * 3, 20);
    }

    /**
     * Draws an item's name, count, price and wrapped description in the centred panel. Category -1
     * is worked out from the id: below 9 gives 0, below 15 gives 1, below 20 gives 2, otherwise 3,
     * the same split as categoryStart and categoryEnd. equipMode adds an action box naming the
     * first hero.
     */
    private void drawItemDetail(Graphics g, boolean equipMode, byte itemId, int category) {
        g.translate(240 - panelWidth >> 1, 320 - panelHeight >> 1);
        if (category == -1) {
            if (itemId < 9) {
                category = 0;
            } else if (itemId < 15) {
                category = 1;
            } else if (itemId < 20) {
                category = 2;
            } else {
                category = 3;
            }
        }
        drawPanel(g, 0, 0, panelWidth, panelHeight, false);
        int lineH = fontHeight + 1;
        int charWidth = menuFont.charWidth('\u52c7');
        int boxX = 74;
        int boxY = 6;
        int boxW = charWidth * 3 + 10;
        if (equipMode) {
            g.setColor(4095);
            g.drawRect(boxX, boxY, boxW, (fontHeight << 1) + 7);
            g.drawRect(boxX, boxY, boxW, fontHeight + 3);
            g.drawString(category == 3 ? "\u4f7f \u7528" : "\u88c5 \u5907", boxX + (boxW >> 1), 8, 17);
            int selY = boxY + fontHeight + 3;
            fillBox(g, boxX + 2, selY, boxX + boxW - 3, selY + fontHeight + 1);
            g.setColor(9800176);
            g.drawString("\u7f57\u4f2f\u7279", boxX + (boxW >> 1), boxY + fontHeight + 5, 17);
        }
        int textY = 5;
        g.setColor(9800176);
        // With a narrow font the name starts further right.
        if (charWidth < 14) {
            g.drawString(itemNames[itemId], 30, textY, 20);
        } else {
            g.drawString(itemNames[itemId], 15, textY, 20);
        }
        g.setColor(0);
        g.drawString((equipMode ? "\u6570\u91cf:" : "\u62e5\u6709\u6570\u91cf:") + String.valueOf(itemCounts[itemId]),
                5, textY + lineH + 10, 20);
        g.drawString((equipMode ? "\u4ef7\u683c:" : "\u8d2d\u4e70\u4ef7\u683c:") + String.valueOf(itemPrices[itemId]),
                5, textY + (lineH << 1) + 10, 20);
        String[] lines = wrapText(itemDescriptions[itemId], panelWidth - 8, menuFont, '\n');
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 4, i * fontHeight + 70, 20);
        }
    }

    /**
     * Help screen: the title and wrapped text of the current page, and a centre wipe while
     * transitionFrame is 120 or less.
     */
    private void drawHelpScreen(Graphics g) {
        int titleY = 5;
        int lineH = fontHeight + 3;
        g.setColor(16777215);
        g.fillRect(0, 0, 240, 320);
        g.setColor(4095);
        g.fillRect(4, 4, 232, 312);
        g.setColor(16777215);
        g.drawString(helpTitles[helpIndex], 120, titleY, 17);
        for (int i = 0; i < helpLines.length; i++) {
            g.drawString(helpLines[i], 120, 26 + i * fontHeight, 17);
        }
        g.drawString("\u8fd4\u56de", 5, 320 - lineH - 3, 0);
        g.drawString("\u7ffb\u9875", 205, 320 - lineH - 3, 0);
        if (transitionFrame <= 120) {
            drawWipeCenter(g);
        }
    }

    /**
     * Draws the inventory (categoryIdx -1, tabs from TabMenu) or a shop tab (0 to 3 buy, 4 sell).
     * In a shop, listItems is rebuilt on every paint, so the key handler sees the list as last
     * drawn, and a sold-out item drops off at the next paint.
     */
    private void drawShopList(Graphics shop, int categoryIdx) {
        shop.translate(240 - panelWidth >> 1, 320 - panelHeight >> 1);
        if (categoryIdx < 0) {
            TabMenu.paint(shop, false);
        } else {
            listItems = listItemIds(categoryStart[categoryIdx], categoryEnd[categoryIdx], categoryIdx < 4);
            drawPanel(shop, 0, 0, panelWidth - 1, panelWidth - 1, false);
            shop.setColor(4095);
            shop.drawLine(1, fontHeight + 8, panelWidth - 1, fontHeight + 8);
            shop.setColor(0);
            shop.drawString(shopCategories[categoryIdx], 3, 6, 20);
            String goldStr = Integer.toString(gold);
            int goldW = menuFont.stringWidth(goldStr);
            shop.drawString(goldStr, panelWidth - goldW - 5, 6, 20);
        }
        int topIndex = listIndex - 1;
        int areaH = panelHeight - 38;
        int rows = areaH / fontHeight;
        if (areaH % fontHeight == 0) {
            rows--;
        }
        int rowH = areaH / rows;
        if (listItems.length != 0) {
            // The cursor row sits second from the top when it can, clamped so the list fills the
            // visible rows.
            if (topIndex + rows > listItems.length) {
                topIndex = listItems.length - rows;
            }
            if (topIndex < 0) {
                topIndex = 0;
            }
            for (int row = 0; row < rows; row++) {
                int drawY = 32 + row * rowH;
                if (topIndex + row >= listItems.length) {
                    break;
                }
                if (topIndex + row == listIndex) {
                    fillBox(shop, 7, 29 + row * rowH, panelWidth - 5, 29 + row * rowH + fontHeight + 5);
                }
                shop.setColor(topIndex + row == listIndex ? 9800176 : 0);
                if (topIndex + row == listIndex && categoryIdx >= 0) {
                    shop.drawLine(panelWidth - 19, drawY + 4, panelWidth - 19, drawY + 8);
                    shop.drawLine(panelWidth - 18, drawY + 5, panelWidth - 18, drawY + 7);
                    shop.drawLine(panelWidth - 17, drawY + 6, panelWidth - 17, drawY + 6);
                }
                // Items priced above the gold held are drawn in another colour on buying tabs.
                if (categoryIdx >= 0 && categoryIdx < 4 && itemPrices[listItems[topIndex + row]] > gold) {
                    shop.setColor(16275456);
                }
                if (categoryIdx < 0) {
                    shop.drawString(itemNames[listItems[topIndex + row]], 8, drawY, 20);
                    shop.drawString(Integer.toString(itemCounts[listItems[topIndex + row]]), panelWidth - 22, drawY, 20);
                } else {
                    shop.drawString(itemNames[listItems[topIndex + row]] + " (" + itemCounts[listItems[topIndex + row]] + ")",
                            8, drawY, 20);
                    // The selling tab shows half the price, which is what a sale pays.
                    shop.drawString(Integer.toString(categoryIdx == 4 ? itemPrices[listItems[topIndex + row]] >> 1
                            : (int) itemPrices[listItems[topIndex + row]]), panelWidth - 22, drawY, 24);
                }
            }
        } else {
            shop.setColor(0);
            shop.drawString("\u7a7a", panelWidth >> 1, 50, 17);
        }
        if (listItems.length > rows) {
            drawScrollBar(shop, panelWidth - 7, 32, 3, areaH, topIndex, listItems.length - topIndex - 5, 5);
        }
    }

    /**
     * The menu picture stacks six labels, each a sixth of its height. Clipping to one strip at y =
     * 240 and shifting the image up by titleMenuIndex strips shows only the current entry.
     */
    private void drawTitleScroll(Graphics g) {
        int bottomOffset = 80;
        g.drawImage(titleImage, 0, 0, 0);
        g.setClip(30, 320 - bottomOffset, fontSheet.getWidth(), fontSheet.getHeight() / 6);
        g.drawImage(fontSheet, 30, 320 - bottomOffset - titleMenuIndex * fontSheet.getHeight() / 6, 20);
        g.setClip(0, 0, 240, 320);
    }

    private void drawTitleImage(Graphics g) {
        g.drawImage(titleImage, 0, 0, 0);
    }

    /**
     * About screen: the wrapped second help text, left-aligned, with a centre wipe while
     * transitionFrame is 120 or less.
     */
    private void drawAboutScreen(Graphics g) {
        g.setColor(16777215);
        g.fillRect(0, 0, 240, 320);
        g.setColor(4095);
        g.fillRect(4, 4, 232, 312);
        g.setColor(16777215);
        for (int i = 0; i < helpLines.length; i++) {
            g.drawString(helpLines[i], 5, 26 + i * fontHeight, 0);
        }
        g.drawString("\u8fd4\u56de", 35, 320 - fontHeight - 4, 0);
        if (transitionFrame <= 120) {
            drawWipeCenter(g);
        }
    }

    /**
     * Grows white bars from both edges by one pixel per paint; screen 18 switches to the title
     * once the count passes 120.
     */
    public void drawWipeEdges(Graphics g) {
        transitionFrame++;
        g.setColor(16777215);
        g.fillRect(0, 0, transitionFrame, 240);
        g.fillRect(240 - transitionFrame, 0, 240, 320);
    }

    /**
     * Shrinks white bars from the centre outward: at 0 they meet in the middle, at 60 a 120-pixel
     * strip shows, and at 120 the screen is clear.
     */
    public void drawWipeCenter(Graphics g) {
        transitionFrame++;
        g.setColor(16777215);
        g.fillRect(0, 0, 120 - transitionFrame, 320);
        g.fillRect(120 + transitionFrame, 0, 240, 320);
    }

    /**
     * Runs every active event of the current map whose conditions hold, in event order, until one
     * script pauses. Does nothing while a script is already paused.
     */
    private void runPendingEvents() {
        if (eventIndex >= 0) {
            return;
        }
        byte mapIdx = currentMap;
        byte eventCount = maps[mapIdx].eventCount;
        for (byte b = 0; b < eventCount; b++) {
            if (maps[mapIdx].eventStates[b] >= 0 && checkEventConditions(mapIdx, b)) {
                eventIndex = b;
                eventStep = 0;
                // Clears the one-shot interaction and battle triggers before the script runs, so
                // they cannot also start a later event in this pass.
                targetX = -1;
                targetY = -1;
                triggerId = -1;
                if (!runEventScript(mapIdx, false)) {
                    return;
                }
            }
        }
    }

    /**
     * An event fires only when every one of its conditions holds; unknown condition types count as
     * met, and an event with no conditions needs only the hero to be settled on a tile.
     */
    private boolean checkEventConditions(int mapIdx, byte eventIdx) {
        if (savedX == heroX && savedY == heroY) {
            for (byte b = 0; b < maps[mapIdx].eventConditions[eventIdx].length; b++) {
                byte cond = maps[mapIdx].eventConditions[eventIdx][b];
                switch (maps[mapIdx].conditionTypes[cond]) {
                    case 1:
                        if (!mapEntered) {
                            return false;
                        }
                        break;
                    case 2:
                        // Type 2: the hero inside the inclusive rectangle arg1..arg3 by
                        // arg2..arg4. Example: 2, 4, 5, 6 accepts x 2 to 5 and y 4 to 6.
                        if (heroX <= maps[mapIdx].conditionArg3[cond] && heroX >= maps[mapIdx].conditionArg1[cond]
                                && heroY <= maps[mapIdx].conditionArg4[cond] && heroY >= maps[mapIdx].conditionArg2[cond]) {
                            break;
                        }
                        return false;
                    case 3:
                        if (targetX != maps[mapIdx].conditionArg1[cond]) {
                            return false;
                        }
                        if (targetY != maps[mapIdx].conditionArg2[cond]) {
                            return false;
                        }
                        break;
                    case 4:
                        // Type 4: the flag must be set when arg2 is above 0 and clear otherwise.
                        if (storyFlags[maps[mapIdx].conditionArg1[cond]] != maps[mapIdx].conditionArg2[cond] > 0) {
                            return false;
                        }
                        break;
                    case 5:
                        if (triggerId != maps[mapIdx].conditionArg1[cond]) {
                            return false;
                        }
                        break;
                    default:
                        break;
                }
            }
            return true;
        }
        return false;
    }

    // Runs event actions; returns false when the script pauses for input or a scene change
    private boolean runEventScript(int mapIdx, boolean autoAdvance) {
        if (autoAdvance) {
            eventStep++;
        }
        // Steps through the event's actions from eventStep, resetting the text page for each one.
        while (eventStep < maps[mapIdx].eventActions[eventIndex].length) {
            byte actionNo = maps[mapIdx].eventActions[eventIndex][eventStep];
            textProgress = 0;
            switch (maps[mapIdx].actionTypes[actionNo]) {
                case 1:
                    // Action 1 ends the chapter. After the last chapter, index 5, the title is
                    // shown instead.
                    if (chapterIndex == 5) {
                        showTitle();
                        return false;
                    }
                    // Ends the chapter: an auto-save with slot chapterIndex + 101, for example 101
                    // after chapter 0, which loadGame reads back as chapter 1 through % 100.
                    stepCounter = -5;
                    autoSaving = 1;
                    waitFrame(300);
                    saveGame((byte) (chapterIndex + 101));
                    autoSaving = 0;
                    // Fades out in four steps, shows the loading screen, and fades the overlay
                    // back to 0 before the next chapter loads.
                    fadeLevel = 1;
                    while (fadeLevel <= 4) {
                        waitFrame(100);
                        fadeLevel++;
                    }
                    fadeLevel = 0;
                    screenState = 14;
                    GameMap.tileSheet = null;
                    fadeLevel = 4;
                    while (fadeLevel >= 0) {
                        waitFrame(100);
                        fadeLevel--;
                    }
                    try {
                        loadChapter((byte) (chapterIndex + 1));
                    } catch (IOException ex) {
                        screenState = 15;
                    }
                    repaint();
                    return false;
                case 2:
                    storyFlags[maps[mapIdx].actionArg1[actionNo]] = maps[mapIdx].actionArg2[actionNo] != 0;
                    break;
                case 3: {
                    stepCounter = -5;
                    byte oldMapIdx = currentMap;
                    // Map change: its arguments, stored on the old map, give the new map, x, y and
                    // facing.
                    currentMap = maps[oldMapIdx].actionArg1[actionNo];
                    heroX = maps[oldMapIdx].actionArg2[actionNo];
                    heroY = maps[oldMapIdx].actionArg3[actionNo];
                    savedX = heroX;
                    savedY = heroY;
                    heroFacing = maps[oldMapIdx].actionArg4[actionNo];
                    mapEntered = true;
                    refreshMapLayer(currentMap);
                    // A negative x keeps the hero where the map file placed it and uses a fixed
                    // view for maps 1 and 2.
                    if (heroX >= 0) {
                        maps[currentMap].viewX = heroX;
                        maps[currentMap].viewY = heroY;
                    } else if (currentMap == 1) {
                        maps[1].viewX = 3;
                        maps[1].viewY = 4;
                    } else if (currentMap == 2) {
                        maps[2].viewY = 5;
                        maps[2].viewX = 5;
                    }
                    eventIndex = -1;
                    // A new map's entry events run at once, and the script that made the change
                    // ends here.
                    if (oldMapIdx != currentMap) {
                        runPendingEvents();
                    }
                    waitFrame(200);
                    mapEntered = false;
                    return true;
                }
                case 4: {
                    // Walks the hero to (arg1, arg2) one tile at a time, x first then y, each tile
                    // taking two 200 ms pauses with the mid-step facing between them.
                    byte walkX = maps[mapIdx].actionArg1[actionNo];
                    byte walkY = maps[mapIdx].actionArg2[actionNo];
                    waitFrame(200);
                    while (heroX != walkX) {
                        heroFacing = heroX > walkX ? (byte) 1 : (byte) 5;
                        heroX += (walkX - heroX) / Math.abs(walkX - heroX);
                        maps[mapIdx].viewX = heroX;
                        maps[mapIdx].viewY = heroY;
                        waitFrame(200);
                        heroFacing = heroFacing == 1 ? (byte) 0 : (byte) 4;
                        savedX = heroX;
                        waitFrame(200);
                    }
                    while (heroY != walkY) {
                        heroFacing = heroY > walkY ? (byte) 3 : (byte) 7;
                        heroY += (walkY - heroY) / Math.abs(walkY - heroY);
                        maps[mapIdx].viewX = heroX;
                        maps[mapIdx].viewY = heroY;
                        waitFrame(200);
                        heroFacing = heroFacing == 3 ? (byte) 2 : (byte) 6;
                        savedY = heroY;
                        waitFrame(200);
                    }
                    break;
                }
                case 5: {
                    // Pans the view one tile every 200 ms. (-1, -1) targets the hero, and (-1, n)
                    // targets object n.
                    byte panX = maps[mapIdx].actionArg1[actionNo];
                    byte panY = maps[mapIdx].actionArg2[actionNo];
                    if (panX == -1) {
                        if (panY != -1) {
                            panX = maps[mapIdx].objectX[panY];
                            panY = maps[mapIdx].objectY[panY];
                        } else {
                            panX = heroX;
                            panY = heroY;
                        }
                    }
                    while (maps[mapIdx].viewX > panX) {
                        maps[mapIdx].viewX--;
                        waitFrame(200);
                    }
                    while (maps[mapIdx].viewX < panX) {
                        maps[mapIdx].viewX++;
                        waitFrame(200);
                    }
                    while (maps[mapIdx].viewY > panY) {
                        maps[mapIdx].viewY--;
                        waitFrame(200);
                    }
                    while (maps[mapIdx].viewY < panY) {
                        maps[mapIdx].viewY++;
                        waitFrame(200);
                    }
                    break;
                }
                // Types 6, 7 and 8 wait for fire or -22 in handleMapKey, which resumes the script.
                case 6:
                    textProgress = 0;
                    waitFrame(200);
                    return false;
                case 7:
                    textProgress = 0;
                    waitFrame(200);
                    return false;
                case 8:
                    textProgress = 0;
                    waitFrame(200);
                    return false;
                case 9:
                    // Replaces tile (arg1, arg2) with arg3.
                    maps[mapIdx].tiles[maps[mapIdx].actionArg1[actionNo]][maps[mapIdx].actionArg2[actionNo]] = maps[mapIdx].actionArg3[actionNo];
                    waitFrame(200);
                    break;
                case 10:
                    maps[mapIdx].objectSprites[maps[mapIdx].actionArg1[actionNo]] = maps[mapIdx].actionArg2[actionNo];
                    tileCacheKey = -1;
                    waitFrame(200);
                    break;
                case 11:
                    maps[mapIdx].objectStates[maps[mapIdx].actionArg1[actionNo]] = maps[mapIdx].actionArg2[actionNo];
                    tileCacheKey = -1;
                    waitFrame(200);
                    break;
                case 12:
                    // Arguments of 40 and up give gold: (arg - 40) × 10, so 45 gives 50. Smaller
                    // values add one of that item, up to 99.
                    if (maps[mapIdx].actionArg1[actionNo] >= 40) {
                        gold += (maps[mapIdx].actionArg1[actionNo] - 40) * 10;
                        break;
                    }
                    if (itemCounts[maps[mapIdx].actionArg1[actionNo]] < 99) {
                        itemCounts[maps[mapIdx].actionArg1[actionNo]]++;
                    }
                    break;
                case 13:
                    startBattle(maps[mapIdx].actionArg1[actionNo], maps[mapIdx].actionArg2[actionNo]);
                    break;
                case 14:
                    // Opens a shop whose tab is arg1; leaving the shop resumes this script.
                    menuState = 9;
                    menuCursor = maps[mapIdx].actionArg1[actionNo];
                    listIndex = 0;
                    return false;
                case 15:
                    return false;
                case 17:
                    // Argument 99 levels the second hero up to the first hero's level and sets its
                    // experience to that level's threshold; any other value adds arg2 to
                    // heroStats[arg1].
                    if (maps[mapIdx].actionArg1[actionNo] == 99) {
                        while (heroStats[10] < heroStats[0]) {
                            levelUp((byte) 1);
                        }
                        heroStats[31] = levelThresholds[heroStats[10]];
                        break;
                    }
                    heroStats[maps[mapIdx].actionArg1[actionNo]] += maps[mapIdx].actionArg2[actionNo];
                    break;
                case 18:
                    heroFacing = maps[mapIdx].actionArg1[actionNo];
                    break;
                case 19:
                    dialogText = maps[mapIdx].text.substring(maps[mapIdx].textStart[maps[mapIdx].actionArg1[actionNo]],
                            maps[mapIdx].textEnd[maps[mapIdx].actionArg1[actionNo]] + 1);
                    break;
                case 20:
                    skillUnlocked[maps[mapIdx].actionArg1[actionNo]] = 1;
                    break;
                case 21:
                    // Sets the party size to arg1.
                    partySize = maps[mapIdx].actionArg1[actionNo];
                    break;
                default:
                    break;
            }
            eventStep++;
        }
        // State 0 marks a one-time event, now spent; any other active state stays active and can
        // fire again.
        if (maps[mapIdx].eventStates[eventIndex] == 0) {
            maps[mapIdx].eventStates[eventIndex] = -1;
        }
        eventIndex = -1;
        return true;
    }

    // Values >= 100 mark an automatic save taken at the start of a chapter
    private void saveGame(byte slot) {
        // Deleting the store first makes the addRecord calls below produce record ids 1, 2 and 3,
        // which loadGame reads back by number.
        try {
            RecordStore.deleteRecordStore("PlayerSaveRMS");
        } catch (RecordStoreException e) {
        }
        try {
            RecordStore store = RecordStore.openRecordStore("PlayerSaveRMS", true);
            // Record 1 layout: slot, map, position, party size, quest-text length, gold, stats 0
            // to 19, experience, items, equipment, skills, flags, current HP and MP, facing.
            byte[] data = new byte[176];
            data[0] = slot;
            data[1] = currentMap;
            data[2] = heroX;
            data[3] = heroY;
            data[4] = partySize;
            data[5] = (byte) dialogText.getBytes().length;
            // Gold is split into hundreds and remainder, so 9999 becomes 99 and 99; because the
            // hundreds byte is signed, values must stay below 12800.
            data[6] = (byte) (gold / 100);
            data[7] = (byte) (gold % 100);
            for (int i = 0; i < 20; i++) {
                // Each stat is split the same way; 254 becomes 2 and 54.
                data[8 + i * 2] = (byte) (heroStats[i] / 100);
                data[8 + i * 2 + 1] = (byte) (heroStats[i] % 100);
            }
            // Experience runs up to 28000, past what a byte of hundreds holds, so it is kept as a
            // high and a low byte.
            data[48] = (byte) (heroStats[30] >> 8);
            data[49] = (byte) heroStats[30];
            data[50] = (byte) (heroStats[31] >> 8);
            data[51] = (byte) heroStats[31];
            // Item 0 is never listed, so its count is not kept and byte 51 stays the
            // experience's low byte.
            for (int i = 1; i < 32; i++) {
                data[51 + i] = itemCounts[i];
            }
            for (int i = 0; i < 6; i++) {
                data[83 + i] = equipment[i];
            }
            for (int i = 0; i < 14; i++) {
                data[89 + i] = skillUnlocked[i];
            }
            for (int i = 0; i < 64; i++) {
                data[103 + i] = storyFlags[i] ? (byte) 1 : (byte) 0;
            }
            // Current HP and MP of both heroes are written again at fixed offsets; loadGame
            // applies them after stats 0 to 19.
            data[167] = (byte) (heroStats[2] / 100);
            data[168] = (byte) (heroStats[2] % 100);
            data[169] = (byte) (heroStats[4] / 100);
            data[170] = (byte) (heroStats[4] % 100);
            data[171] = (byte) (heroStats[12] / 100);
            data[172] = (byte) (heroStats[12] % 100);
            data[173] = (byte) (heroStats[14] / 100);
            data[174] = (byte) (heroStats[14] % 100);
            data[175] = heroFacing;
            store.addRecord(data, 0, data.length);
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            dataStream.writeUTF(dialogText);
            byte[] textData = byteStream.toByteArray();
            store.addRecord(textData, 0, textData.length);
            // Only manual saves keep map state: for each map, its tiles row by row, then object
            // sprites, object states and event states. Reading it back depends on the same
            // chapter's map sizes.
            if (slot < 100) {
                byteStream.reset();
                for (int i = 0; i < mapCount; i++) {
                    for (byte row = 0; row < maps[i].rows; row++) {
                        for (byte col = 0; col < maps[i].cols; col++) {
                            dataStream.writeByte(maps[i].tiles[row][col]);
                        }
                    }
                    dataStream.write(maps[i].objectSprites);
                    dataStream.write(maps[i].objectStates);
                    dataStream.write(maps[i].eventStates);
                }
                byte[] mapData = byteStream.toByteArray();
                store.addRecord(mapData, 0, mapData.length);
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
        } catch (IOException e) {
        }
    }

    /**
     * loadChapter runs first because it resets position, flags 10..63 and map data; everything
     * read from the save is applied after it. A chapter-start save keeps the start position from
     * the map file and restores only flags 0..9.
     */
    private void loadGame() {
        if (recordStoreExists("PlayerSaveRMS")) {
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore("PlayerSaveRMS", false);
                byte[] record = store.getRecord(1);
                // % 100 maps both kinds of save to a chapter: a manual save of 2 reloads chapter
                // 2, and an auto-save of 103 loads chapter 3 from its start.
                loadChapter((byte) (record[0] % 100));
                if (record[0] < 100) {
                    currentMap = record[1];
                    heroX = record[2];
                    heroY = record[3];
                    for (int i = 0; i < 64; i++) {
                        storyFlags[i] = record[103 + i] == 1;
                    }
                } else {
                    for (int i = 0; i < 10; i++) {
                        storyFlags[i] = record[103 + i] == 1;
                    }
                }
                partySize = record[4];
                gold = (short) (record[6] * 100 + record[7]);
                for (int i = 0; i < 20; i++) {
                    heroStats[i] = (short) (record[8 + i * 2] * 100 + record[8 + i * 2 + 1]);
                }
                // The & 255 undoes the sign of the low byte. Example: 200 was stored as 0 and -56,
                // and 0 << 8 | 200 gives 200.
                heroStats[30] = (short) (record[48] << 8 | record[49] & 255);
                heroStats[31] = (short) (record[50] << 8 | record[51] & 255);
                heroStats[2] = (short) (record[167] * 100 + record[168]);
                heroStats[4] = (short) (record[169] * 100 + record[170]);
                heroStats[12] = (short) (record[171] * 100 + record[172]);
                heroStats[14] = (short) (record[173] * 100 + record[174]);
                heroFacing = record[175];
                for (int i = 1; i < 32; i++) {
                    itemCounts[i] = record[51 + i];
                }
                for (int i = 0; i < 6; i++) {
                    equipment[i] = record[83 + i];
                }
                for (int i = 0; i < 14; i++) {
                    skillUnlocked[i] = record[89 + i];
                }
                byte[] textRecord = store.getRecord(2);
                dialogText = new DataInputStream(new ByteArrayInputStream(textRecord)).readUTF();
                if (record[0] < 100) {
                    byte[] mapRecord = store.getRecord(3);
                    ByteArrayInputStream byteStream = new ByteArrayInputStream(mapRecord);
                    DataInputStream dataStream = new DataInputStream(byteStream);
                    for (int i = 0; i < mapCount; i++) {
                        for (byte row = 0; row < maps[i].rows; row++) {
                            for (byte col = 0; col < maps[i].cols; col++) {
                                maps[i].tiles[row][col] = dataStream.readByte();
                            }
                        }
                        dataStream.read(maps[i].objectSprites);
                        dataStream.read(maps[i].objectStates);
                        dataStream.read(maps[i].eventStates);
                    }
                }
                // Setting the saved position equal to the hero's lets events fire at once. The
                // view is then centred and the current map's frames loaded.
                savedX = heroX;
                savedY = heroY;
                maps[currentMap].viewX = heroX;
                maps[currentMap].viewY = heroY;
                refreshMapLayer(currentMap);
            } catch (IOException e) {
                screenState = 15;
                repaint();
                if (keyIsUp) {
                    lastKey = -1000;
                }
            } catch (RecordStoreException e) {
            } finally {
                try {
                    if (store != null) {
                        store.closeRecordStore();
                    }
                } catch (RecordStoreException e) {
                }
            }
        }
        // The sound setting is read again, and music restarts from the beginning when it is on.
        try {
            RecordStore store = RecordStore.openRecordStore("sound", false);
            soundOn = store.getRecord(1)[0] == 1;
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            soundOn = true;
        }
        try {
            if (soundOn) {
                musicPlayer.setMediaTime(0L);
                musicPlayer.start();
            } else {
                musicPlayer.stop();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Draws whatever screenState selects, then the fade overlay when fadeLevel is above 0. Several
     * painters also change state: paintBattle moves battle timers, the wipes count
     * transitionFrame, and screen 18 switches to the title when its wipe ends, so for those
     * screens each repaint is a game tick.
     */
    protected void paint(Graphics g) {
        g.setFont(menuFont);
        switch (screenState) {
            case 1:
                paintGame(g);
                break;
            case 2:
                paintBattle(g);
                // Defeat shows its message for 30 paints, then the title.
                if (battleLost) {
                    if (lostFrameCounter < 30) {
                        lostFrameCounter++;
                        drawMessageBox(g, "\u6218\u6597\u5931\u8d25");
                    }
                    if (lostFrameCounter == 30) {
                        battleLost = false;
                        lostFrameCounter = 0;
                        showTitle();
                    }
                }
                break;
            case 11:
                drawTitleScroll(g);
                break;
            case 12:
                g.setColor(16777215);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(loadingImage, 120, 160, 3);
                if (splashFrame > 10) {
                    g.drawImage(loadingImage, 120, 160, 3);
                }
                break;
            case 13:
                drawHelpScreen(g);
                break;
            case 14:
                paintChapterTitle(g);
                break;
            case 15:
                drawErrorScreen(g);
                break;
            case 16:
                drawSettingsScreen(g);
                break;
            case 17:
                drawAboutScreen(g);
                break;
            case 18:
                if (transitionFrame <= 120) {
                    drawWipeEdges(g);
                    break;
                }
                transitionFrame = 0;
                screenState = 11;
                break;
            case 19:
                if (transitionFrame <= 120) {
                    drawWipeCenter(g);
                    break;
                }
                transitionFrame = 0;
                break;
            case 101:
                drawTitleImage(g);
                break;
            case 111:
                g.setColor(0);
                g.fillRect(0, 0, 241, 321);
                // Screen 111 uses a proportional, plain, small font; 64, 0 and 8 are the MIDP
                // constants for these.
                textFont = Font.getFont(64, 0, 8);
                g.setColor(16777215);
                g.setFont(textFont);
                g.setColor(0);
                g.setClip(0, 0, 240, 320);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(introImage, 0, 0, 0);
                g.setColor(16777215);
                // Text is clipped above the two footer lines, which show the number of messages
                // sent out of two and the two soft-key labels.
                g.setClip(0, 0, 240, 320 - 2 * fontHeight - 7);
                for (int j = 0; j < introLines.length; j++) {
                    g.drawString(introLines[j], 1, introY + j * fontHeight + textOffset, 0);
                }
                g.setClip(0, 0, 240, 320);
                g.drawString("\u5df2\u53d1\u9001" + smsSentCount + "/2\u6761", 120, 320 - 2 * fontHeight - 4, 17);
                g.drawString("\u786e\u5b9a", 0, 320 - 1 * fontHeight - 1, 0);
                g.drawString("\u8fd4\u56de", 205, 320 - 1 * fontHeight - 1, 0);
                break;
            default:
                break;
        }
        if (fadeLevel > 0) {
            drawFadeLines(g);
        }
    }

    /**
     * Settings screen: the music state with soft-key labels, and a centre wipe while
     * transitionFrame is 120 or less.
     */
    private void drawSettingsScreen(Graphics g) {
        g.setColor(16777215);
        g.fillRect(0, 0, 240, 320);
        g.setColor(4095);
        g.fillRect(4, 4, 232, 312);
        g.setColor(16777215);
        g.drawString("\u97f3\u4e50:    " + (soundOn ? "\u5f00" : "\u5173"), 120, 150, 17);
        g.drawString("\u8fd4\u56de", 5, 320 - fontHeight - 4, 0);
        g.drawString("\u8bbe\u7f6e", 204, 320 - fontHeight - 4, 0);
        if (transitionFrame <= 120) {
            drawWipeCenter(g);
        }
    }

    /**
     * Repeats are stored like presses, so a held direction keeps walking.
     */
    protected void keyRepeated(int keyCode) {
        lastKey = keyCode;
        keyIsUp = false;
    }

    /**
     * Only records the key, which the main thread picks up on its next pass. On the splash a key
     * goes straight to the title, and storing -100 ends run's splash loop, which continues only
     * while lastKey is -1000.
     */
    protected void keyPressed(int keyCode) {
        lastKey = keyCode;
        keyIsUp = false;
        if (screenState == 12) {
            showTitle();
            lastKey = -100;
        }
    }

    /**
     * After the action in progress, handleKey clears lastKey, so a held walk key stops at release.
     */
    protected void keyReleased(int keyCode) {
        keyIsUp = true;
    }

    /**
     * Translates and dispatches one polled key. It returns false only for the idle code -1000 when
     * no map was just entered; otherwise it handles the key, waits 200 ms and returns true. The
     * soft keys and the idle code pass through unchanged, and every other code goes through
     * getGameAction.
     */
    private boolean handleKey(int keyCode) {
        if (keyCode == -1000 && !mapEntered) {
            return false;
        }
        frameReady = true;
        int action = 0;
        if (keyCode != -1000 && keyCode != -22 && keyCode != -21) {
            try {
                action = getGameAction(keyCode);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Number keys 3, 1, 9, 7 map to the four diagonal movement directions
            if (keyCode == KEY_NUM3) {
                action = 1;
            } else if (keyCode == KEY_NUM1) {
                action = 2;
            } else if (keyCode == KEY_NUM9) {
                action = 5;
            } else if (keyCode == KEY_NUM7) {
                action = 6;
            }
        } else {
            action = keyCode;
        }
        // Except when walking on the open map, the key counts as released, so menus act once per
        // press while a held direction repeats on every pass.
        if (screenState != 1 || menuState != 0 || action != 2 && action != 5 && action != 1 && action != 6) {
            keyIsUp = true;
        }
        switch (screenState) {
            case 1:
                handleMapKey(action);
                break;
            case 2:
                handleBattleKey(action);
                break;
            case 11:
                switch (action) {
                    case -22:
                    case 8:
                        switch (titleMenuIndex) {
                            case 0:
                                // While launchCount is 0, the first title entry goes to screen 111
                                // instead of starting a game.
                                if (launchCount == 0) {
                                    try {
                                        introImage = Image.createImage("/1.png");
                                    } catch (Exception e) {
                                    }
                                    screenState = 111;
                                    break;
                                }
                                titleImage = null;
                                System.gc();
                                startNewGame();
                                break;
                            case 1:
                                titleImage = null;
                                System.gc();
                                loadGame();
                                break;
                            case 2:
                                screenState = 16;
                                break;
                            case 3:
                                screenState = 13;
                                helpIndex = 0;
                                helpLines = wrapText(helpTexts[helpIndex], 230, menuFont, '\n');
                                break;
                            case 4:
                                screenState = 17;
                                helpLines = wrapText(helpTexts[1], 230, menuFont, '\n');
                                break;
                            case 5:
                                exitRequested = true;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        // Up and down wrap over the six entries and skip entry 1, which loads a
                        // save, when no save exists. Example: moving up from 2 without a save
                        // lands on 0.
                        titleMenuIndex--;
                        if (titleMenuIndex == 1 && !recordStoreExists("PlayerSaveRMS")) {
                            titleMenuIndex--;
                        }
                        if (titleMenuIndex == -1) {
                            titleMenuIndex = 5;
                        }
                        break;
                    case 5:
                        titleMenuIndex++;
                        if (titleMenuIndex == 1 && !recordStoreExists("PlayerSaveRMS")) {
                            titleMenuIndex++;
                        }
                        if (titleMenuIndex == 6) {
                            titleMenuIndex = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 13: {
                switch (action) {
                    case -22:
                        helpIndex = 1 - helpIndex;
                        helpLines = wrapText(helpTexts[helpIndex], 230, menuFont, '\n');
                        break;
                    case -21:
                        screenState = 11;
                        transitionFrame = 0;
                        break;
                    default:
                        break;
                }
                break;
            }
            case 15:
                if (action == -21) {
                    showTitle();
                }
                break;
            case 16:
                switch (action) {
                    case -22:
                    case 8:
                        soundOn = !soundOn;
                        try {
                            RecordStore.deleteRecordStore("sound");
                        } catch (RecordStoreException e) {
                        }
                        try {
                            RecordStore store = RecordStore.openRecordStore("sound", true);
                            byte[] data = new byte[1];
                            data[0] = soundOn ? (byte) 1 : (byte) 0;
                            store.addRecord(data, 0, data.length);
                            store.closeRecordStore();
                        } catch (RecordStoreException e) {
                        }
                        try {
                            if (soundOn) {
                                InputStream midiStream = getClass().getResourceAsStream("1.mid");
                                try {
                                    if (musicPlayer != null) {
                                        musicPlayer.close();
                                        musicPlayer = null;
                                    }
                                    musicPlayer = Manager.createPlayer(midiStream, "audio/midi");
                                    musicPlayer.setLoopCount(-1);
                                    musicPlayer.start();
                                } catch (Exception e) {
                                }
                            } else if (musicPlayer != null) {
                                musicPlayer.close();
                                musicPlayer = null;
                                System.gc();
                            }
                        } catch (Exception e) {
                        }
                        break;
                    case -21:
                        screenState = 11;
                        transitionFrame = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 17:
                if (action == -21) {
                    transitionFrame = 0;
                    screenState = 11;
                }
                break;
            case 111:
                switch (action) {
                    case -22:
                    case 8:
                        // Sends the messages still missing for a total of two, saving the count
                        // after each success. Reaching two raises and stores launchCount, frees
                        // the intro and title images and starts a new game. A failed send returns
                        // to the title.
                        if (smsSentCount == 0) {
                            if (sendSms(smsNumber, smsPayload)) {
                                smsSentCount++;
                                saveSmsProgress();
                                if (sendSms(smsNumber, smsPayload)) {
                                    smsSentCount++;
                                    saveSmsProgress();
                                    introLines = wrapText(introText, 235, textFont, '\n');
                                    introY = 1;
                                    launchCount++;
                                    try {
                                        RecordStore.deleteRecordStore("starttimeml");
                                    } catch (RecordStoreException e) {
                                    }
                                    try {
                                        RecordStore store = RecordStore.openRecordStore("starttimeml", true);
                                        byte[] data = new byte[1];
                                        data[0] = launchCount;
                                        store.addRecord(data, 0, data.length);
                                        store.closeRecordStore();
                                    } catch (RecordStoreException e) {
                                    }
                                    introImage = null;
                                    titleImage = null;
                                    System.gc();
                                    startNewGame();
                                } else {
                                    showTitle();
                                    transitionFrame = 0;
                                }
                            } else {
                                showTitle();
                                transitionFrame = 0;
                            }
                        }
                        if (smsSentCount == 1) {
                            if (sendSms(smsNumber, smsPayload)) {
                                smsSentCount++;
                                saveSmsProgress();
                                introLines = wrapText(introText, 235, textFont, '\n');
                                introY = 1;
                                launchCount++;
                                try {
                                    RecordStore.deleteRecordStore("starttimeml");
                                } catch (RecordStoreException e) {
                                }
                                try {
                                    RecordStore store = RecordStore.openRecordStore("starttimeml", true);
                                    byte[] data = new byte[1];
                                    data[0] = launchCount;
                                    store.addRecord(data, 0, data.length);
                                    store.closeRecordStore();
                                } catch (RecordStoreException e) {
                                }
                                introImage = null;
                                titleImage = null;
                                System.gc();
                                startNewGame();
                            } else {
                                showTitle();
                                transitionFrame = 0;
                            }
                        }
                        if (smsSentCount == 2) {
                            introImage = null;
                            titleImage = null;
                            System.gc();
                            startNewGame();
                        }
                        break;
                    case -21:
                        showTitle();
                        transitionFrame = 0;
                        break;
                    case 1:
                        // Up and down scroll the intro text by 10 pixels.
                        textOffset += 10;
                        if (textOffset > 3200) {
                            textOffset = 0;
                        }
                        break;
                    case 6:
                        textOffset -= 10;
                        if (textOffset < -3200) {
                            textOffset = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Every handled key is followed by a 200 ms wait that includes a repaint; then the key is
        // cleared if it has been released.
        waitFrame(200);
        if (keyIsUp) {
            lastKey = -1000;
        }
        return true;
    }

    /**
     * Loads the title picture and the strip of menu labels, shows the title and selects its first
     * entry.
     */
    private void showTitle() {
        titleImage = loadImage("/title.png");
        fontSheet = loadImage("/font.png");
        screenState = 11;
        titleMenuIndex = 0;
    }

    /**
     * Resets game state and loads chapter 0, showing the error screen when a resource cannot be
     * read.
     */
    private void startNewGame() {
        resetGame();
        try {
            loadChapter((byte) 0);
        } catch (IOException e) {
            screenState = 15;
            repaint();
        }
    }

    /**
     * The first call is the main thread: it shows the splash, then loops polling lastKey until
     * exit is requested. Later calls come from loadChapter and only repaint the loading screen.
     */
    public void run() {
        try {
            // Secondary threads only animate the loading screen
            if (threadStarted) {
                while (screenState == 14) {
                    repaint();
                    blinkOn = !blinkOn;
                    Thread.sleep(100L);
                }
                return;
            }
            threadStarted = true;
            loadPortrait();
            // The splash lasts up to 40 ticks of 100 ms, or until a key. The image changes at tick
            // 10, and at tick 30 it is freed, music starts and the title appears.
            while (lastKey == -1000 && splashFrame < 40) {
                splashFrame++;
                if (splashFrame == 10) {
                    loadingImage = loadImage("/sp.png");
                }
                repaint();
                Thread.sleep(100L);
                if (splashFrame == 30) {
                    loadingImage = null;
                    System.gc();
                    try {
                        if (soundOn) {
                            InputStream midiStream = getClass().getResourceAsStream("1.mid");
                            try {
                                if (musicPlayer != null) {
                                    musicPlayer.close();
                                    musicPlayer = null;
                                }
                                musicPlayer = Manager.createPlayer(midiStream, "audio/midi");
                                musicPlayer.setLoopCount(-1);
                                musicPlayer.start();
                            } catch (Exception e) {
                            }
                        }
                    } catch (Exception e) {
                    }
                    showTitle();
                }
            }
            // Outside battle, each pass handles the polled key. With no key the pause depends on
            // the screen: 300 ms on the map, 100 ms on the title, 30 ms on help, settings and
            // about so their wipes run, and a plain 100 ms sleep without repaint elsewhere.
            while (!exitRequested) {
                if (screenState != 2) {
                    if (!handleKey(lastKey)) {
                        if (screenState == 1) {
                            waitFrame(300);
                            frameReady = false;
                            continue;
                        }
                        if (screenState != 11 && screenState != 101) {
                            if (screenState != 13 && screenState != 16 && screenState != 17) {
                                Thread.sleep(100L);
                                continue;
                            }
                            waitFrame(30);
                            frameReady = false;
                            continue;
                        }
                        waitFrame(100);
                        frameReady = false;
                    }
                    continue;
                }
                // In battle, paint moves the timers, so every pass handles the key and repaints
                // after about 100 ms.
                handleKey(lastKey);
                waitFrame(100);
            }
            if (soundOn) {
                try {
                    musicPlayer.stop();
                } catch (Exception e) {
                }
                musicPlayer = null;
                System.gc();
            }
            // Leaving the loop stops the music and destroys the MIDlet through its static
            // instance.
            RPGMIDlet.instance.destroyApp(true);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Repaints and waits for the paint to finish, then sleeps the rest of millis, so each call
     * lasts at least that long. Example: a 30 ms paint with waitFrame(200) sleeps 170 ms, and a
     * 250 ms paint does not sleep.
     */
    private void waitFrame(int millis) {
        long start = System.currentTimeMillis();
        repaint();
        serviceRepaints();
        long elapsed = System.currentTimeMillis() - start;
        if (elapsed < millis) {
            try {
                Thread.sleep(millis - elapsed);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * The unsigned shift makes the value non-negative, so the result lies from 0 to bound - 1.
     */
    private static int randomInt(int bound) {
        return (random.nextInt() >>> 1) % bound;
    }

    /**
     * RecordStore.listRecordStores returns null when the MIDlet owns no stores, which counts as
     * not found.
     */
    private static boolean recordStoreExists(String name) {
        String[] names = RecordStore.listRecordStores();
        if (names != null) {
            for (byte i = 0; i < names.length; i++) {
                if (names[i].equals(name)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Returns null and logs the path when the image cannot be read.
     */
    public Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            System.out.println(path + "Not Found");
            return null;
        }
    }

    /**
     * Splits s at each delimiter and wherever the next character would go past maxWidth pixels. A
     * delimiter is dropped, while a width break keeps the next character for the following line.
     * Example: "ab\n\ncd" gives "ab", "", "cd"; if "abc" is too wide but "ab" fits, "abcd" gives
     * "ab" and then continues from "c".
     */
    private static String[] wrapText(String s, int maxWidth, Font f, char delimiter) {
        Vector tempStrs = new Vector();
        int startOffset = 0;
        int totalLen = s.length();
        while (startOffset < totalLen) {
            if (s.charAt(startOffset) == delimiter) {
                tempStrs.addElement("");
                startOffset++;
                continue;
            }
            boolean found = false;
            for (int prefixLen = 1; startOffset + prefixLen < totalLen; prefixLen++) {
                if (s.charAt(startOffset + prefixLen) == delimiter) {
                    tempStrs.addElement(s.substring(startOffset, startOffset + prefixLen));
                    startOffset += prefixLen + 1;
                    found = true;
                    break;
                }
                // Measures the prefix plus one more character, so the line breaks just before the
                // character that would overflow.
                if (f.charsWidth(s.toCharArray(), startOffset, prefixLen + 1) > maxWidth) {
                    tempStrs.addElement(s.substring(startOffset, startOffset + prefixLen));
                    startOffset += prefixLen;
                    found = true;
                    break;
                }
            }
            // No delimiter or overflow before the end: the rest becomes the last line.
            if (!found) {
                tempStrs.addElement(s.substring(startOffset));
                break;
            }
        }
        int resultCount = tempStrs.size();
        String[] finalStrs = new String[resultCount];
        for (int i = 0; i < resultCount; i++) {
            finalStrs[i] = (String) tempStrs.elementAt(i);
        }
        return finalStrs;
    }

    /**
     * Releases the music player while the canvas is hidden and marks the key as released, so a key
     * held at that moment does not keep acting.
     */
    protected void hideNotify() {
        if (musicPlayer != null && soundOn) {
            musicPlayer.close();
            musicPlayer = null;
            System.gc();
        }
        keyIsUp = true;
    }

    /**
     * Restarts music from the beginning, with a new player where hideNotify released the old one,
     * then redraws. The splash starts the music itself.
     */
    protected void showNotify() {
        // The splash starts music itself, so nothing is restarted while it shows.
        if (soundOn && screenState != 12) {
            try {
                if (musicPlayer == null) {
                    musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("1.mid"), "audio/midi");
                    musicPlayer.setLoopCount(-1);
                }
                musicPlayer.setMediaTime(0L);
                musicPlayer.start();
            } catch (Exception e) {
            }
        }
        frameReady = true;
        repaint();
    }
}
