/*
 * Starts a new game, seeds item counts, opens the inventory from the main menu, and checks tabs,
 * listing, using a medicine and equipping. listItems holds the item ids shown on the current tab,
 * and TabMenu.currentTab is read directly.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InventoryTest {
    static byte[] items() throws Exception {
        return (byte[]) Play.get("itemCounts");
    }

    static byte[] listed() throws Exception {
        return (byte[]) Play.get("listItems");
    }

    // The main menu's item entry, in a new game with the given items.
    static void openInventory(int[] ids, int[] counts) throws Exception {
        // confirmDialogue passes the entry dialogue so the map keys reach the main menu.
        Play.newGame();
        Play.confirmDialogue();
        for (int i = 0; i < ids.length; i++) {
            items()[ids[i]] = (byte) counts[i];
        }
        // SOFT_LEFT, DOWN and FIRE open the item entry, menuState 4.
        Play.press(Play.SOFT_LEFT, Play.DOWN, Play.FIRE);
    }

    @Test
    public void leftAndRightChangeTabsAndAnEmptyTabListsNothing() throws Exception {
        openInventory(new int[]{1, 20, 22, 15}, new int[]{1, 2, 1, 1});
        assertEquals(4, Play.num("menuState"));
        assertEquals(0, TabMenu.currentTab);
        assertEquals(1, listed()[0]);
        Play.press(Play.RIGHT);
        assertEquals(1, TabMenu.currentTab);
        assertEquals(0, listed().length);
        // FIRE on an empty list does nothing and stays in menuState 4.
        Play.press(Play.FIRE);
        assertEquals(4, Play.num("menuState"));
        // From tab 1, LEFT gives 0, and a second LEFT wraps to (0 + 4 - 1) % 4 = 3, so there are
        // four tabs.
        Play.press(Play.LEFT, Play.LEFT);
        assertEquals(3, TabMenu.currentTab);
        assertEquals(2, listed().length);
        // a new tab's list starts at its first row
        Play.press(Play.DOWN, Play.LEFT, Play.FIRE);
        assertEquals(2, TabMenu.currentTab);
        assertEquals(5, Play.num("menuState"));
        assertEquals(15, Play.num("selectedItem"));
    }

    @Test
    public void aMedicineRestoresUpToTheMaximumAndIsUsedUp() throws Exception {
        openInventory(new int[]{20}, new int[]{2});
        // LEFT from tab 0 wraps to tab 3, where the medicine is listed.
        Play.press(Play.LEFT);
        Play.stats()[2] = 40;
        // From 40 the medicine would pass the maximum, so the hero stops at 45 and one copy is
        // used.
        Play.press(Play.FIRE, Play.FIRE);
        assertEquals(45, Play.stats()[2]);
        assertEquals(1, items()[20]);
        assertEquals(5, Play.num("menuState"));
        // Using the last copy ends the item's use screen and empties the tab's list.
        Play.press(Play.FIRE);
        assertEquals(0, items()[20]);
        assertEquals(4, Play.num("menuState"));
        assertEquals(0, listed().length);
    }

    @Test
    public void equippingSwapsTheSlotAndShowsTheBonus() throws Exception {
        openInventory(new int[]{1, 2}, new int[]{1, 1});
        // Equipping item 1 fills slot 0; equipping item 2 then returns item 1 to the inventory.
        Play.press(Play.FIRE, Play.FIRE);
        byte[] equipment = (byte[]) Play.get("equipment");
        assertEquals(1, equipment[0]);
        assertEquals(4, Play.num("menuState"));
        Play.press(Play.FIRE, Play.FIRE);
        assertEquals(2, equipment[0]);
        assertEquals(1, items()[1]);
        assertEquals(0, items()[2]);
        // getStat is called by reflection; stat 5 with item 2 equipped is 30.
        assertEquals(30, ((Short) Play.call("getStat", int.class, Integer.valueOf(5))).intValue());
        Play.press(Play.SOFT_LEFT, Play.DOWN, Play.FIRE);
        assertEquals(11, Play.num("menuState"));
    }
}
