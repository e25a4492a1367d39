import javax.microedition.lcdui.Graphics;

/**
 * The inventory's row of tabs over the item list. LEFT and RIGHT move between tabs, wrapping at
 * either end; the caller rebuilds its list when handleKey reports a change.
 */
public final class TabMenu {
    public static int currentTab;
    private static String[] tabNames;
    private static int tabWidth;

    /**
     * Only the names and the tab width are used; the first value and the ids are kept by no one.
     */
    public static void init(int first, String[] names, int[] ids, int width) {
        tabNames = names;
        tabWidth = width;
    }

    // Takes game actions: LEFT 2, RIGHT 5.
    public static boolean handleKey(int keyCode) {
        if (keyCode == 2) {
            currentTab = (currentTab + tabNames.length - 1) % tabNames.length;
            return true;
        }
        if (keyCode == 5) {
            currentTab = (currentTab + 1) % tabNames.length;
            return true;
        }
        return false;
    }

    /**
     * Draws the panel and the tabs along its top, the current one highlighted. The graphics are
     * already translated to the panel, and the caller draws its rows from y 32 down.
     */
    public static void paint(Graphics g, boolean clear) {
        GameCanvas.drawPanel(g, 0, 0, GameCanvas.panelWidth, GameCanvas.panelHeight, clear);
        int left = GameCanvas.panelWidth - tabWidth * tabNames.length >> 1;
        for (int i = 0; i < tabNames.length; i++) {
            int x = left + i * tabWidth;
            g.setColor(i == currentTab ? 10295192 : 16777215);
            g.fillRect(x, 6, tabWidth, GameCanvas.fontHeight + 4);
            g.setColor(4095);
            g.drawRect(x, 6, tabWidth, GameCanvas.fontHeight + 4);
            g.setColor(i == currentTab ? 9800176 : 0);
            g.drawString(tabNames[i], x + (tabWidth >> 1), 8, 17);
        }
    }
}
