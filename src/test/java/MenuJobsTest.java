/*
 * Drives the start, title menu and hub through GameHost key presses and ticks, then checks the
 * current screen, fields, record store bytes and screen pixels. As these tests use them, 13
 * selects, 20 goes back, 17 moves down, and 14 and 15 turn hub tabs. Pixels are compared with
 * image resources or fixed colours at fixed points, and the helpers read the store and private tab
 * state directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/* The jobs of the start, the title menu and the hub, driven through CMainApp as GameCanvas drives it. */
public class MenuJobsTest {

    /**
     * Colour of the top-left pixel of resource image id, for comparing with what the screen shows.
     */
    private static int color(int imageId) throws Exception {
        int[] rgb = new int[1];
        Image.createImage("/" + imageId + ".png").getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /**
     * Returns the first record of the game's store whose first byte is type, or null; the store
     * must already exist, since create is false, and it is closed even on failure.
     */
    private static byte[] record(char type) throws Exception {
        RecordStore store = RecordStore.openRecordStore("HKCS.rs", false);
        try {
            RecordEnumeration en = store.enumerateRecords(null, null, false);
            while (en.hasNextElement()) {
                byte[] rec = en.nextRecord();
                if (rec[0] == type) {
                    return rec;
                }
            }
            return null;
        } finally {
            store.closeRecordStore();
        }
    }

    /**
     * Reads the private activeTab of the current screen by reflection.
     */
    private static int tab() throws Exception {
        return ((Integer) GameHost.field(CMainApp.currentScreen, "activeTab")).intValue();
    }

    @Test
    public void startShowsTheLogosThenTheSoundPromptThenTheTitleMenu() throws Exception {
        GameHost.start(false);
        // The centre pixel matches image 5001 at first and image 5002 after 12 ticks.
        assertEquals(color(5001), GameHost.pixel(88, 110));
        GameHost.ticks(12);
        assertEquals(color(5002), GameHost.pixel(88, 110));
        // Back at the sound prompt turns sound off, as the last assertion shows.
        GameHost.key(20);
        GameHost.ticks(60);
        assertTrue(CMainApp.currentScreen instanceof TitleScreen);
        // Image 5020 shows along the bottom row of the title menu.
        assertEquals(color(5020), GameHost.pixel(88, 219));
        GameHost.key(20);
        assertTrue(CMainApp.currentScreen instanceof PlayScreen);
        assertFalse(CMainApp.instance.soundOn);
    }

    @Test
    public void newGameStartsFreshProgressForTheChosenClassInTheHub() throws Exception {
        GameHost.title(false);
        // Experience set before choosing a class must be cleared by the new game.
        CMainApp.instance.playerData.experience = 500;
        GameHost.key(13);
        GameHost.ticks(12);
        // Two downs pick class index 2.
        GameHost.key(17);
        GameHost.key(17);
        GameHost.ticks(4);
        GameHost.key(13);
        GameHost.ticks(14);
        PlayerData p = CMainApp.instance.playerData;
        assertTrue(CMainApp.currentScreen instanceof MenuScreen);
        assertTrue(p.used);
        assertEquals(2, p.classIndex);
        assertEquals(0, p.experience);
        assertEquals(1, p.stageStates[0]);
        // A new game owns the first two weapons and only stage 0 is open.
        assertArrayEquals(new byte[] {1, 1, 0, 0, 0, 0, 0, 0, 0, 0}, p.weaponsOwned);
    }

    @Test
    public void continueLoadsAUsedSlotAndIgnoresAnEmptyOne() throws Exception {
        GameHost.start(false);
        PlayerData[] slots = RankStore.loadSlots();
        // Slot 1 is written straight into the store; title(true) then restarts without deleting
        // it.
        slots[1].used = true;
        slots[1].classIndex = 3;
        slots[1].experience = 41000;
        slots[1].kills = 12;
        slots[1].stageStates[4] = 2;
        slots[1].weaponsOwned[3] = 1;
        slots[1].itemsOwned[1] = 1;
        RankStore.saveSlots(slots);
        GameHost.title(true);
        GameHost.key(17);
        GameHost.ticks(3);
        GameHost.key(13);
        GameHost.ticks(12);
        // Selecting slot 0, which is empty, leaves PlayScreen current.
        GameHost.key(13);
        GameHost.ticks(12);
        assertTrue(CMainApp.currentScreen instanceof PlayScreen);
        GameHost.key(17);
        GameHost.ticks(3);
        GameHost.key(13);
        GameHost.ticks(14);
        PlayerData p = CMainApp.instance.playerData;
        assertTrue(CMainApp.currentScreen instanceof MenuScreen);
        assertEquals(3, p.classIndex);
        assertEquals(41000, p.experience);
        assertEquals(12, p.kills);
        assertEquals(2, p.stageStates[4]);
        assertEquals(1, p.weaponsOwned[3]);
        // Every field written into slot 1 comes back through continue.
        assertEquals(1, p.itemsOwned[1]);
    }

    @Test
    public void titleOptionsToggleTheSoundIntoTheRecordStore() throws Exception {
        GameHost.title(false);
        GameHost.key(17);
        GameHost.key(17);
        GameHost.ticks(3);
        GameHost.key(13);
        GameHost.ticks(12);
        GameHost.key(13);
        assertFalse(CMainApp.instance.soundOn);
        // The 'O' record's second byte holds 'f' or 't' after each toggle.
        assertEquals('f', record('O')[1]);
        GameHost.key(13);
        assertEquals('t', record('O')[1]);
        GameHost.key(20);
        GameHost.ticks(12);
        GameHost.key(13);
        assertTrue(CMainApp.instance.soundOn);
    }

    @Test
    public void howToPlayAndHelpScrollTheirPagesAndBackCloses() throws Exception {
        GameHost.title(false);
        // Two passes: downs is 3, then 1.
        for (int downs = 3; downs > 0; downs -= 2) {
            // how to play is three rows down; help, one row below where back leaves the cursor
            for (int i = 0; i < downs; i++) {
                GameHost.key(17);
            }
            GameHost.ticks(3);
            GameHost.key(13);
            GameHost.ticks(12);
            // This pixel is 0x640000 while a page is open and differs once back has closed it.
            assertEquals(0x640000, GameHost.pixel(150, 60));
            int[] before = new int[GameHost.WIDTH * GameHost.HEIGHT];
            GameHost.screen.getRGB(before, 0, GameHost.WIDTH, 0, 0, GameHost.WIDTH, GameHost.HEIGHT);
            GameHost.key(17);
            int[] after = new int[before.length];
            GameHost.screen.getRGB(after, 0, GameHost.WIDTH, 0, 0, GameHost.WIDTH, GameHost.HEIGHT);
            // Down must scroll, so the whole screen changes.
            assertFalse(java.util.Arrays.equals(before, after));
            GameHost.key(20);
            GameHost.ticks(12);
            assertTrue(0x640000 != GameHost.pixel(150, 60));
        }
    }

    @Test
    public void exitAsksFirstThenSelectCancelsAndBackEndsTheMidlet() throws Exception {
        GameHost.title(false);
        GameHost.key(16);
        GameHost.ticks(3);
        GameHost.key(13);
        // Black at the corner and white low in the centre show the question; select cancels it,
        // and a second select then back end the MIDlet, so tick returns false and no screen
        // remains.
        assertEquals(0, GameHost.pixel(1, 1));
        assertEquals(0xffffff, GameHost.pixel(88, 197));
        GameHost.key(13);
        assertTrue(GameHost.pixel(1, 1) != 0);
        GameHost.key(13);
        GameHost.key(20);
        assertFalse(CMainApp.tick());
        assertNull(CMainApp.currentScreen);
    }

    @Test
    public void hubTabsTurnWithLeftAndRightAndBackJumpsToOptions() throws Exception {
        GameHost.title(false);
        GameHost.newGame();
        // A new game lands on the stages tab; 15 moves on to options then stats and 14 moves back,
        // so three more 14s from stages reach weapons.
        assertEquals(MenuScreen.TAB_STAGES, tab());
        GameHost.key(15);
        assertEquals(MenuScreen.TAB_OPTIONS, tab());
        GameHost.key(15);
        assertEquals(MenuScreen.TAB_STATS, tab());
        GameHost.key(14);
        GameHost.key(14);
        assertEquals(MenuScreen.TAB_STAGES, tab());
        GameHost.key(14);
        GameHost.key(14);
        GameHost.key(14);
        assertEquals(MenuScreen.TAB_WEAPONS, tab());
        // Back from the weapons tab jumps to options.
        GameHost.key(20);
        assertEquals(MenuScreen.TAB_OPTIONS, tab());
    }

    @Test
    public void statisticsShowTheProgress() throws Exception {
        GameHost.title(false);
        GameHost.newGame();
        GameHost.key(15);
        GameHost.key(15);
        // A 60 by 12 block at (110, 60) must redraw when experience changes.
        int[] before = new int[60 * 12];
        GameHost.screen.getRGB(before, 0, 60, 110, 60, 60, 12);
        CMainApp.instance.playerData.experience = 98765;
        GameHost.frame();
        int[] after = new int[before.length];
        GameHost.screen.getRGB(after, 0, 60, 110, 60, 60, 12);
        assertFalse(java.util.Arrays.equals(before, after));
    }

    @Test
    public void weaponShopSellsForExpAndRefusesWithoutEnoughOrWhenOwned() throws Exception {
        GameHost.title(false);
        GameHost.newGame();
        GameHost.key(14);
        GameHost.key(14);
        GameHost.key(14);
        GameHost.key(17);
        GameHost.key(13);
        GameHost.key(13);
        // Weapon 1 is owned from the start, so buying it shows page 2601.
        assertEquals(GameHost.page(2601), GameHost.message());
        GameHost.key(13);
        GameHost.key(17);
        GameHost.key(20);
        GameHost.key(17);
        GameHost.key(13);
        GameHost.key(13);
        // Page 2603 refuses for lack of experience.
        assertEquals(GameHost.page(2603), GameHost.message());
        GameHost.key(13);
        PlayerData p = CMainApp.instance.playerData;
        GameScene2 game = CMainApp.instance.game;
        // The price is the weapon's price scaled by the class percent; price + 7 experience buys
        // it and leaves exactly 7.
        int price = game.weaponTypes[2].price * game.characterClasses[0].priceScale / 100;
        p.experience = price + 7;
        GameHost.key(13);
        assertEquals(GameHost.page(2602), GameHost.message());
        assertEquals(1, p.weaponsOwned[2]);
        assertEquals(7, p.experience);
    }

    @Test
    public void itemShopSellsOneItemAPageForExp() throws Exception {
        GameHost.title(false);
        GameHost.newGame();
        GameHost.key(14);
        GameHost.key(14);
        GameHost.key(17);
        PlayerData p = CMainApp.instance.playerData;
        // The class is switched directly, so the class 2 price scale applies.
        p.classIndex = 2;
        GameScene2 game = CMainApp.instance.game;
        int price = game.items[1].baseCost * game.characterClasses[2].priceScale / 100;
        GameHost.key(13);
        assertEquals(GameHost.page(2603), GameHost.message());
        GameHost.key(13);
        p.experience = price;
        GameHost.key(13);
        assertEquals(GameHost.page(2602), GameHost.message());
        assertArrayEquals(new byte[] {0, 1, 0, 0, 0, 0, 0}, p.itemsOwned);
        // Exactly the price leaves 0, and buying item 1 again shows the owned page 2601.
        assertEquals(0, p.experience);
        GameHost.key(13);
        GameHost.key(13);
        assertEquals(GameHost.page(2601), GameHost.message());
    }

    @Test
    public void dataTabSavesTheProgressThatContinueLoadsAfterARestart() throws Exception {
        GameHost.title(false);
        GameHost.newGame();
        CMainApp.instance.playerData.experience = 77777;
        CMainApp.instance.playerData.stagesPlayed = 5;
        GameHost.key(14);
        GameHost.key(17);
        GameHost.key(17);
        GameHost.key(13);
        // Two downs and select on this tab save into slot 2, confirmed by page 6.
        assertEquals(GameHost.page(6), GameHost.message());
        GameHost.title(true);
        assertTrue(CMainApp.instance.saveSlots[2].used);
        GameHost.key(17);
        GameHost.ticks(3);
        GameHost.key(13);
        GameHost.ticks(12);
        // Continue, then two downs pick slot 2.
        GameHost.key(17);
        GameHost.key(17);
        GameHost.ticks(3);
        GameHost.key(13);
        GameHost.ticks(14);
        assertTrue(CMainApp.currentScreen instanceof MenuScreen);
        assertEquals(77777, CMainApp.instance.playerData.experience);
        assertEquals(5, CMainApp.instance.playerData.stagesPlayed);
    }

    @Test
    public void stagesTabStartsTheChosenUnlockedStage() throws Exception {
        GameHost.title(false);
        GameHost.newGame();
        // Stage 1 is unlocked by hand, then picked with one down on the stages tab.
        CMainApp.instance.playerData.stageStates[1] = 1;
        GameHost.key(15);
        GameHost.key(14);
        GameHost.key(17);
        GameHost.key(13);
        GameHost.key(13);
        GameHost.ticks(14);
        EventSink stage = (EventSink) CMainApp.currentScreen;
        assertEquals(1, stage.stage);
        GameHost.ticks(4);
        // Mode 1 follows four more ticks, with the hero on the map's start.
        assertEquals(1, stage.mode);
        assertEquals(CMainApp.instance.game.level.startX, CMainApp.instance.game.player.posX);
    }

    @Test
    public void hubOptionsReturnToTheTitleMenu() throws Exception {
        GameHost.title(false);
        GameHost.newGame();
        GameHost.key(15);
        GameHost.key(17);
        GameHost.key(13);
        GameHost.ticks(8);
        // Down and select on the options tab return to PlayScreen.
        assertTrue(CMainApp.currentScreen instanceof PlayScreen);
    }
}
