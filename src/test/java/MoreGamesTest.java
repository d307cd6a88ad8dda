/*
 * Writes a temporary JAD containing only "WAP-LINK: no" and starts the phone with it as extra
 * properties. Main item 1 then reads More Games, and choosing it opens menuMode 7 with the
 * selected back label on the right soft key. SOFT_RIGHT returns to the main menu with item 1 still
 * selected.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

// More Games, with WAP-LINK in the JAD that the phone reads.
public class MoreGamesTest {
    @Test
    public void wapLinkNoShowsTheNoLinkPictureWithBack() throws Exception {
        File jad = File.createTempFile("wap", ".jad");
        jad.deleteOnExit();
        try (FileWriter out = new FileWriter(jad)) {
            out.write("WAP-LINK: no\n");
        }
        Phone.start(false, "--propertiesjad", jad.getPath());
        assertEquals("More Games", MenuList.secondItems[1]);
        Phone.choose(1);
        assertEquals(7, GameScreen.menuMode);
        assertEquals(GameUtils.selectString(GameData.backLabels), GameScreen.rightSoftText);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, GameScreen.menuMode);
        assertEquals(1, MenuList.selectedIndex);
    }
}
