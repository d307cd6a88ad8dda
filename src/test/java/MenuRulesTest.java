/*
 * Checks the menu and save rules by calling MenuList and GameData directly on a phone started with
 * sound off. The checks cover selection moves over null and disabled items, text wrapping, the
 * byte layout of the save record and its round trip, and insertion into the three-entry high-score
 * table.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules the menus and saves rest on: selection, disabled items, text wrapping, the save record, high scores.
public class MenuRulesTest {
    @BeforeClass
    public static void startPhone() {
        Phone.start(false);
    }

    @Test
    public void selectionSkipsEmptyAndDisabledItemsAndChoosesOnFireOrSoftKey() {
        // The screen lock keeps the game thread from drawing or moving the menu while a test menu
        // is swapped in.
        synchronized (GameScreen.instance) {
            String[] menu = MenuList.secondItems;
            // Item 1 is null and item 2 is disabled, so only 0 and 3 can be selected.
            MenuList.initIconMenu(new String[] {"a", null, "b", "c"}, null, null,
                                  new boolean[] {false, false, true, false}, (short) -1, true,
                                  0, 0, 176, 220, 5, GameScreen.font, 0, 0, 0, 1, true);
            // From 0, key bits 2 skip the null and disabled items to 3, and the -1 result means
            // nothing was chosen. Bits 0x20 choose, returning 3, and the next move wraps from 3
            // back to 0, where bits 0x10 also choose.
            assertEquals(-1, MenuList.moveSelection(2, 1));
            assertEquals(3, MenuList.selectedIndex);
            assertEquals(3, MenuList.moveSelection(0x20, 1));
            MenuList.moveSelection(2, 1);
            assertEquals(0, MenuList.selectedIndex);
            assertEquals(0, MenuList.moveSelection(0x10, 1));
            // The real menu and its disabled flags are put back, because the game keeps drawing
            // MenuList after the lock is released.
            MenuList.secondItems = menu;
            MenuList.disabledItems = null;
        }
    }

    @Test
    public void wrapBreaksAtEqualsSignsAndAtTheWidth() {
        // '=' forces a break even though 500 leaves room for the whole text; the second case wraps
        // at the space when one pixel past "aaa bbb" is all that fits.
        assertArrayEquals(new String[] {"one", "two"}, MenuList.wrapText("one=two", 500, GameScreen.font));
        String[] lines = MenuList.wrapText("aaa bbb ccc ddd", GameUtils.getTextWidth(GameScreen.font, "aaa bbb") + 1, GameScreen.font);
        assertArrayEquals(new String[] {"aaa bbb", "ccc ddd"}, lines);
    }

    @Test
    public void saveRecordLayout() {
        GameData.languageIndex = 3;
        GameData.musicVolume = 1;
        GameData.vibrateEnabled = true;
        GameData.highScores = new int[] {70000, 300, 2};
        GameScreen.highestUnlocked = 9;
        byte[] record = new byte[GameData.getSaveSize()];
        GameData.save(record);
        assertEquals(19, record.length);
        // Bytes 0 to 2 are the language, volume and vibrate values, then each int takes four
        // big-endian bytes: 70000 = 0x00011170 gives 0,1,0x11,0x70; 300 = 0x12C gives 0,0,1,0x2c;
        // then 2, then highestUnlocked 9 at offset 15.
        assertArrayEquals(new byte[] {3, 1, 1, 0, 1, 0x11, 0x70, 0, 0, 1, 0x2c, 0, 0, 0, 2, 0, 0, 0, 9}, record);
        GameData.highScores = new int[3];
        GameData.load(record);
        assertEquals(70000, GameData.highScores[0]);
        assertEquals(9, GameScreen.highestUnlocked);
        GameData.languageIndex = 0;
    }

    @Test
    public void highScoresKeepTheTopThreeInOrder() {
        GameData.highScores = new int[] {500, 300, 100};
        // 400 enters above 300, pushing 100 out. A second 400 is refused, as are 200 and 0, which
        // are below the lowest entry. 900 takes the top place and 300 drops out.
        assertTrue(GameData.addHighScore(400));
        assertArrayEquals(new int[] {500, 400, 300}, GameData.highScores);
        assertFalse(GameData.addHighScore(400));
        assertFalse(GameData.addHighScore(200));
        assertFalse(GameData.addHighScore(0));
        assertTrue(GameData.addHighScore(900));
        assertArrayEquals(new int[] {900, 500, 400}, GameData.highScores);
    }
}
