/*
 * Starts its own headless phone with a locale the game has no language for and walks the first
 * start by hand, since Phone.start would press FIRE through the language list. It checks that the
 * list shows every language name, that choosing index 3 clears invalidLanguage and sets the
 * language, and that both the next prompt and the main menu come up in that language.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.app.Headless;

// A phone whose locale matches no language of the game asks for one at the first start.
public class LanguageListTest {
    @Test
    public void unknownLocaleShowsTheLanguageListAndTheChoiceSticks() {
        System.setProperty("microedition.locale", "xx-YY");
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "ThePenguinMenace"});
        Phone.waitFor(() -> GameScreen.instance != null && GameScreen.instance.subState == 1);
        assertTrue(GameData.invalidLanguage);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameScreen.instance.subState == 2);
        assertArrayEquals(GameData.languageNames, MenuList.secondItems);
        Phone.choose(3);
        Phone.waitFor(() -> GameScreen.instance.subState == 3);
        assertEquals(3, GameData.languageIndex);
        assertFalse(GameData.invalidLanguage);
        assertEquals("Audio", MenuList.items[0]);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(() -> GameScreen.screenState == 2 && GameScreen.instance.transitionState == 0);
        Phone.frames(2);
        assertEquals("Gioca", MenuList.secondItems[0]);
    }
}
