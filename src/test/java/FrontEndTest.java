/*
 * Drives the MIDlet's menus on one headless phone through real key presses, then checks the static
 * state of GameScreen, GameData and MenuList and the bytes in the saved record. The phone is
 * started once for the class with sound on, and the tests run in name order, so each test inherits
 * what the one before left. The @After hook backs out to the main menu, and tests that change
 * saved values reset and save GameData before they end. The numbers passed to Phone.choose are
 * positions in whatever menu is open, so they depend on the menu layout.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

// The front end as the MIDlet runs it (start, language, sound, vibrate, reset, high scores, help, credits, quit, pause, saves, cheat), keys fed through GameScreen.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {
    /**
     * One phone serves every test; true answers the sound prompt with SOFT_LEFT, so music is
     * playing before the first test.
     */
    @BeforeClass
    public static void startPhone() {
        Phone.start(true);
    }

    // Each test starts and ends on the main menu
    @After
    public void backToMainMenu() {
        // At most five presses: FIRE dismisses an open prompt (menuState not 0), otherwise
        // SOFT_RIGHT goes back one menu level. The bound stops a screen that never returns from
        // looping forever; the assert then fails instead.
        for (int i = 0; i < 5 && !(GameScreen.menuMode == 0 && GameScreen.instance.menuState == 0); i++)
            Phone.press(GameScreen.instance.menuState != 0 ? Phone.FIRE : Phone.SOFT_RIGHT);
        assertEquals(0, GameScreen.menuMode);
    }

    @Test
    public void startEndsOnTheMainMenuWithTheTheme() {
        // In name order this runs after soundLowNormalAndOff, which ends with music re-enabled, so
        // the music checks hold on either the start-up state or the state left behind.
        assertEquals(2, GameScreen.screenState);
        assertTrue(GameData.musicEnabled);
        assertEquals(38, GameScreen.musicTrack);
        assertEquals("Play", MenuList.secondItems[0]);
    }

    @Test
    public void languageSwitchesEveryTextAndIsSaved() {
        // Main item 3, then item 2 of the submenu it opens: the entry that reads "Langue" once
        // index 1 is chosen.
        Phone.choose(3);
        Phone.choose(2);
        assertEquals(4, GameScreen.menuMode);
        Phone.choose(1);
        assertEquals(1, GameData.languageIndex);
        assertEquals("Langue", MenuList.secondItems[2]);
        // Byte 0 of record 1 holds the language index, and it is written as soon as the choice is
        // made.
        assertEquals(1, Phone.savedRecord()[0]);
        // Going back one level shows main menu items rebuilt in the chosen language.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("Jouer", MenuList.secondItems[0]);
        // Switching back to index 0 restores the English strings that later tests compare against.
        Phone.choose(3);
        Phone.choose(2);
        Phone.choose(0);
        assertEquals(0, Phone.savedRecord()[0]);
    }

    @Test
    public void soundLowNormalAndOff() {
        // Choosing a level returns to the item-3 submenu, so each change first reopens entry 0.
        // Choice 1 keeps music on at volume 0 with the same track, choice 0 turns it off and sets
        // the track to -1, and choice 2 turns it back on.
        Phone.choose(3);
        Phone.choose(0);
        Phone.choose(1);
        assertTrue(GameData.musicEnabled);
        assertEquals(0, GameData.musicVolume);
        assertEquals(38, GameScreen.musicTrack);
        Phone.choose(0);
        Phone.choose(0);
        assertFalse(GameData.musicEnabled);
        assertEquals(-1, GameScreen.musicTrack);
        Phone.choose(0);
        Phone.choose(2);
        assertTrue(GameData.musicEnabled);
        assertEquals(1, Phone.savedRecord()[1]);
    }

    @Test
    public void vibrateOnIsSaved() {
        // Entry 1 of the same submenu is vibrate: choice 1 turns it on and choice 0 turns it off,
        // and each is written at once to byte 2 of the record.
        Phone.choose(3);
        Phone.choose(1);
        Phone.choose(1);
        assertTrue(GameData.vibrateEnabled);
        assertEquals(1, Phone.savedRecord()[2]);
        Phone.choose(1);
        Phone.choose(0);
        assertFalse(GameData.vibrateEnabled);
        assertEquals(0, Phone.savedRecord()[2]);
    }

    @Test
    public void resetGameAsksThenClearsOnlyOnYes() {
        // Values are set directly, so the reset has something to clear and a refused reset has
        // something to keep.
        GameData.highScores[0] = 500;
        GameScreen.highestUnlocked = 3;
        Phone.choose(3);
        Phone.choose(4);
        // menuState 3 is the confirm prompt: SOFT_RIGHT declines and leaves everything as it was,
        // SOFT_LEFT accepts.
        assertEquals(3, GameScreen.instance.menuState);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(500, GameData.highScores[0]);
        assertEquals(3, GameScreen.highestUnlocked);
        Phone.choose(4);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(0, GameData.highScores[0]);
        assertEquals(0, GameScreen.highestUnlocked);
        // Offset 15 is where saveRecordLayout finds highestUnlocked, so the cleared value also
        // reached the store.
        assertEquals(0, GameData.readInt(Phone.savedRecord(), 15));
    }

    @Test
    public void highScoresListTheTopThree() {
        // The scores are read when the screen is opened, so setting them before choose is enough.
        GameData.highScores[0] = 900;
        GameData.highScores[1] = 700;
        GameData.highScores[2] = 100;
        Phone.choose(2);
        assertEquals(2, GameScreen.instance.menuState);
        String text = String.join("|", MenuList.items);
        // Each line reads rank, "/-", two spaces, then the score. The lines are joined with '|' so
        // a failure message shows all of them.
        assertTrue(text, text.contains("1/-  900") && text.contains("2/-  700") && text.contains("3/-  100"));
    }

    @Test
    public void helpShowsControlsAndInstructions() {
        // Help is main item 4. Its item 0 shows the controls and item 1 the brief; FIRE closes
        // each page, and SOFT_RIGHT returns to the main menu with the cursor still on item 4.
        Phone.choose(4);
        Phone.choose(0);
        assertEquals(2, GameScreen.instance.menuState);
        assertTrue(MenuList.items[0].startsWith("Use directional pad"));
        Phone.press(Phone.FIRE);
        Phone.choose(1);
        assertEquals("Your mission's brief:", MenuList.items[0]);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(4, MenuList.selectedIndex);
    }

    @Test
    public void creditsScrollThenReturn() {
        Phone.choose(5);
        // Credits is a separate screenState (6), not a menu, so the test waits for the switch
        // instead of counting presses.
        Phone.waitFor(() -> GameScreen.screenState == 6);
        assertEquals("The Penguin Menace", MenuList.items[0]);
        int before = MenuList.scrollY;
        // Holding DOWN for ten frames must change the scroll offset. After FIRE, three extra
        // frames let the main menu settle before @After runs.
        Phone.hold(Phone.DOWN, 10);
        assertNotEquals(before, MenuList.scrollY);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameScreen.screenState == 2);
        Phone.frames(3);
    }

    @Test
    public void pauseStopsTheMusicAndAKeyResumes() {
        // The platform's pause and resume callbacks are called directly. While paused the player
        // is null, and only the key pressed after showNotify clears paused and restarts the track.
        GameScreen.instance.hideNotify();
        assertTrue(GameScreen.instance.paused);
        assertNull(GameScreen.player);
        GameScreen.instance.showNotify();
        Phone.press(Phone.FIRE);
        assertFalse(GameScreen.instance.paused);
        assertEquals(38, GameScreen.musicTrack);
    }

    @Test
    public void savedSettingsComeBackOnLoad() {
        // a phone whose storage can be made full
        boolean[] full = {false};
        // The emulator's record store manager is replaced by an in-memory one whose free space
        // drops to 0 while full[0] is true. A one-element array lets the anonymous class see the
        // flag change.
        Common phone = (Common) MIDletBridge.getMicroEmulator();
        RecordStoreManager memory = phone.getRecordStoreManager();
        phone.setRecordStoreManager(new MemoryRecordStoreManager() {
            public int getSizeAvailable(RecordStoreImpl store) {
                return full[0] ? 0 : super.getSizeAvailable(store);
            }
        });
        GameData.languageIndex = 2;
        GameData.vibrateEnabled = true;
        GameData.highScores[1] = 4321;
        GameScreen.highestUnlocked = 5;
        // The first save, made with room to spare, holds the values. The fields are then zeroed,
        // so only a load can bring them back.
        GameUtils.saveRecordStore();
        GameData.languageIndex = 0;
        GameData.vibrateEnabled = false;
        GameData.highScores[1] = 0;
        GameScreen.highestUnlocked = 0;
        // a save refused for want of room keeps the one before
        Phone.between(() -> {
            full[0] = true;
            assertFalse(GameUtils.saveRecordStore());
            GameScreen.errorState = false;
        });
        // The load must return the values of the first save, so the refused second save left
        // record 1 untouched.
        assertTrue(GameUtils.loadRecordStore());
        assertEquals(2, GameData.languageIndex);
        assertTrue(GameData.vibrateEnabled);
        assertEquals(4321, GameData.highScores[1]);
        assertEquals(5, GameScreen.highestUnlocked);
        // The original manager and default values are put back and saved, because soundLow,
        // startEnds and vibrateOn run after this test.
        phone.setRecordStoreManager(memory);
        GameData.languageIndex = 0;
        GameData.reset();
        GameUtils.saveRecordStore();
    }

    @Test
    public void cheatOnTheMainMenuUnlocksEveryRoom() {
        GameScreen.highestUnlocked = 0;
        // Twelve * and # keys are typed on the main menu; 11 is the index of the last of the 12
        // rooms counted in RoomDataTest.
        for (char key : "*#**##***###".toCharArray())
            Phone.press(key);
        assertEquals(11, GameScreen.highestUnlocked);
        GameData.reset();
        GameUtils.saveRecordStore();
    }
}
