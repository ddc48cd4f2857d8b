/*
 * Plays stages through GameHost, which starts the game, feeds key codes and ticks, and exposes the
 * running GameScene2, its EventSink and the shown message. Each test reaches a stage with play,
 * stage or cloaked, acts with key, hold, ticks or place, and then checks the hero, the map or
 * stage.mode. In these assertions, mode 1 is play, 2 pause, 3 a failed stage, 4 a clear, 5 the map
 * and 6 the results. Messages are compared with the text page at a given offset.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/* The jobs of a stage: EventSink driving GameScene2, reached from the hub and played with the keys. */
public class StageJobsTest {

    @Test
    public void walkingTurningAndStrafingMoveTheHeroUntilAWallStopsIt() throws Exception {
        GameHost.play(1);
        Actor hero = GameHost.game().player;
        GameHost.hold(16, 10);
        // After ten ticks forward from (80, 560), posX is unchanged and posY has fallen by one
        // moveStep a tick.
        assertEquals(80, hero.posX);
        assertEquals(560 - 10 * GameHost.game().moveStep, hero.posY);
        // Eighty ticks are more than enough to reach the wall, which stops the hero at posY 48.
        GameHost.hold(16, 80);
        assertEquals(48, hero.posY);
        GameHost.hold(17, 2);
        GameHost.hold(2, 2);
        // Only the two ticks of key 2 change posX, by one moveStep each.
        assertEquals(80 - 2 * GameHost.game().moveStep, hero.posX);
        GameHost.hold(15, 5);
        // The heading starts at 270 and key 15 adds one turnStep per tick.
        assertEquals(270 + 5 * GameHost.game().turnStep, hero.heading);
    }

    @Test
    public void leavingThePlayBoundsIsTurnedBack() throws Exception {
        GameHost.play(4);
        GameMap map = GameHost.game().level;
        GameHost.hold(16, 60);
        // Walking out on stage 4 clamps posX to 16 units inside the right bound, minus one, and
        // shows the bounds message.
        assertEquals(map.boundsLeft + map.boundsWidth - 16 - 1, GameHost.game().player.posX);
        assertEquals(GameHost.page(3003), GameHost.message());
    }

    @Test
    public void aLockedShotKillsAMonsterForKillsAndExp() throws Exception {
        GameHost.play(1);
        Actor hero = GameHost.game().player;
        GameHost.hold(16, 10);
        // The hero turns one tick at a time, up to 40 times, until it locks onto a target; owner
        // is then the locked monster.
        for (int t = 0; t < 40 && hero.aimLock == 0; t++) {
            GameHost.hold(15, 1);
        }
        Entity monster = hero.owner;
        for (int t = 0; t < 30 && hero.kills == 0; t++) {
            // Key 21 fires, up to 30 times, until the first kill.
            GameHost.key(21);
        }
        assertEquals(1, hero.kills);
        assertTrue(monster.hp <= 0);
        int points = GameHost.game().spriteTypes[monster.typeIndex].points * GameHost.game().characterClasses[0].pointScale / 100;
        // Experience is the monster's points scaled by class 0's pointScale percent, using integer
        // division, and tripled on a critical kill.
        assertEquals(hero.criticalKills == 1 ? points * 3 : points, hero.experience);
    }

    @Test
    public void hashAndStarSwitchBetweenTheOwnedWeapons() throws Exception {
        GameHost.play(1);
        Actor hero = GameHost.game().player;
        GameHost.key(11);
        // Four ticks let each weapon switch finish before weaponIndex is read.
        GameHost.ticks(4);
        assertEquals(1, hero.weaponIndex);
        GameHost.key(11);
        GameHost.ticks(4);
        assertEquals(0, hero.weaponIndex);
        GameHost.key(12);
        GameHost.ticks(4);
        assertEquals(1, hero.weaponIndex);
    }

    @Test
    public void theScopedWeaponZoomsInAndOut() throws Exception {
        GameHost.title(false);
        GameHost.newGame();
        // Weapon 2 is granted in the profile before the stage loads.
        CMainApp.instance.playerData.weaponsOwned[2] = 1;
        GameHost.stage(1);
        GameHost.key(12);
        GameHost.ticks(4);
        HudState view = GameHost.game().view;
        int zoom = GameHost.game().weaponTypes[2].zoomLevel;
        GameHost.key(21);
        assertEquals(1, GameHost.game().player.scopeMode);
        // Firing with the scoped weapon enters scope mode at zoomLevel times the base focal
        // length; key 16 doubles that, and two presses of 17 return to normal view.
        assertEquals(view.baseFocalLength * zoom, view.focalLength);
        GameHost.key(16);
        assertEquals(view.baseFocalLength * zoom * 2, view.focalLength);
        GameHost.key(17);
        GameHost.key(17);
        assertEquals(0, GameHost.game().player.scopeMode);
        assertEquals(view.baseFocalLength, view.focalLength);
    }

    @Test
    public void theSpecialItemTurnsOnAndOff() throws Exception {
        GameHost.title(false);
        GameHost.newGame();
        CMainApp.instance.playerData.itemsOwned[2] = 1;
        GameHost.stage(1);
        GameHost.key(8);
        assertTrue(GameHost.game().player.hidden);
        assertEquals(GameHost.page(3012), GameHost.message());
        // Key 20 dismisses the message before the item is toggled back.
        GameHost.key(20);
        GameHost.key(8);
        assertFalse(GameHost.game().player.hidden);
        assertEquals(GameHost.page(3013), GameHost.message());
    }

    @Test
    public void monstersShootTheArmourAwayBeforeTheHealth() throws Exception {
        GameHost.title(false);
        GameHost.newGame();
        CMainApp.instance.playerData.itemsOwned[0] = 1;
        GameHost.stage(1);
        Actor hero = GameHost.game().player;
        int armour = GameHost.game().items[0].armor;
        // Item 0 starts the hero with that item's armour value.
        assertEquals(armour, hero.armor);
        for (int t = 0; t < 2000 && hero.armor > 0; t++) {
            GameHost.ticks(1);
            if (hero.armor > 0) {
                // While any armour is left, health must stay full.
                assertEquals(hero.maxHealth, hero.health);
            }
        }
        for (int t = 0; t < 2000 && hero.health == hero.maxHealth; t++) {
            GameHost.ticks(1);
        }
        assertEquals(0, hero.armor);
        assertTrue(hero.health < hero.maxHealth);
        // Once the armour is gone, hits lower health and add to damageTaken.
        assertTrue(hero.damageTaken > 0);
    }

    @Test
    public void touchingEveryCrystalClearsACollectStage() throws Exception {
        EventSink stage = GameHost.play(2);
        GameMap map = GameHost.game().level;
        for (int i = 0; i < map.entityCount; i++) {
            Entity e = map.entities[i];
            // Kind 4 entities that are not targets are the ones touched on this collect stage.
            if (e.kind == 4 && !GameHost.game().spriteTypes[e.typeIndex].isTarget) {
                // The hero is put 48 units left of the entity, facing 0, and walks four ticks into
                // it.
                GameHost.place(e.x - 48, e.y, 0);
                GameHost.hold(16, 4);
                // A touched entity has state 32768 and shows the touch message.
                assertEquals(32768, e.state);
                assertEquals(GameHost.page(3004), GameHost.message());
                GameHost.key(20);
            }
        }
        assertEquals(map.touchableCount, map.touchedCount);
        GameHost.ticks(2);
        assertEquals(1, stage.mode); // the clear waits 16 ticks, as on destroy stages
        GameHost.ticks(16);
        assertEquals(4, stage.mode);
        assertEquals(GameHost.page(3010), GameHost.message());
    }

    @Test
    public void lastingOutTheTimeClearsASurviveStage() throws Exception {
        EventSink stage = GameHost.cloaked(4);
        // Ticking to one before the time limit leaves the stage still in play.
        GameHost.ticks(GameHost.game().level.timeLimit - GameHost.game().level.elapsedTicks - 1);
        assertEquals(1, stage.mode);
        GameHost.ticks(3);
        assertEquals(GameHost.page(3001), GameHost.message());
    }

    @Test
    public void runningOutOfTimeFailsTheStage() throws Exception {
        EventSink stage = GameHost.play(2);
        GameHost.ticks(GameHost.game().level.timeLimit);
        assertEquals(3, stage.mode);
        assertEquals(GameHost.page(3002), GameHost.message());
        GameHost.key(20);
        GameHost.ticks(12);
        assertTrue(CMainApp.currentScreen instanceof MenuScreen);
        // A failed stage adds no experience to the profile.
        assertEquals(0, CMainApp.instance.playerData.experience);
    }

    @Test
    public void dyingEndsTheStageInGameOver() throws Exception {
        EventSink stage = GameHost.play(1);
        // The hero stands idle, for up to 5000 ticks, until the monsters end the stage.
        for (int t = 0; t < 5000 && stage.mode == 1; t++) {
            GameHost.ticks(1);
        }
        assertEquals(0, GameHost.game().player.health);
        assertEquals(3, stage.mode);
        assertEquals(GameHost.page(3007), GameHost.message());
    }

    @Test
    public void clearingAStageShowsTheResultsAddsExpAndUnlocksTheNextStages() throws Exception {
        GameHost.title(false);
        GameHost.newGame();
        // Class 3 is chosen so that its pointScale sets the stage bonus.
        CMainApp.instance.playerData.classIndex = 3;
        EventSink stage = GameHost.stage(0);
        GameHost.key(13);
        GameHost.killAll();
        assertEquals(4, stage.mode);
        assertEquals(GameHost.page(3008), GameHost.message());
        // The kill experience is read before the results screen adds the stage bonus.
        int kills = GameHost.game().player.experience;
        GameHost.key(20);
        GameHost.ticks(2);
        assertEquals(6, stage.mode);
        PlayerData p = CMainApp.instance.playerData;
        // The profile gains the kill experience plus stageExp times class 3's pointScale percent.
        assertEquals(kills + GameHost.game().level.stageExp * GameHost.game().characterClasses[3].pointScale / 100, p.experience);
        assertEquals(3, p.kills);
        assertEquals(1, p.stagesPlayed);
        // Clearing stage 0 sets its state to 2 and stage 3's state to 1.
        assertEquals(2, p.stageStates[0]);
        assertEquals(1, p.stageStates[3]);
        GameHost.key(13);
        GameHost.ticks(8);
        assertTrue(CMainApp.currentScreen instanceof MenuScreen);
    }

    @Test
    public void theTutorialShowsItsNotesInTheirAreas() throws Exception {
        EventSink stage = GameHost.play(0);
        assertEquals(Boolean.TRUE, GameHost.field(stage, "dialogOpen"));
        TextPager notes = (TextPager) GameHost.field(stage, "textPanel");
        // The tutorial opens with page 2801 in the note panel.
        assertEquals(GameHost.page(2801), GameHost.text(((short[][]) GameHost.field(notes, "pages"))[0]));
        GameHost.key(13);
        assertEquals(Boolean.FALSE, GameHost.field(stage, "dialogOpen"));
        // Placing the hero at (600, 1200), facing 270, brings up page 2811 after one tick.
        GameHost.place(600, 1200, 270);
        GameHost.ticks(1);
        assertEquals(GameHost.page(2811), GameHost.text(((short[][]) GameHost.field(notes, "pages"))[0]));
    }

    @Test
    public void zeroOpensTheMapThatArrowsScroll() throws Exception {
        EventSink stage = GameHost.play(1);
        GameHost.key(1);
        assertEquals(5, stage.mode);
        int x = ((Integer) GameHost.field(stage, "scrollX")).intValue();
        GameHost.hold(15, 3);
        // Each tick of key 15 scrolls the map by 8.
        assertEquals(x + 24, ((Integer) GameHost.field(stage, "scrollX")).intValue());
        // the hero blinks: a red square at its place on the map every other four frames
        int heroX = 80 / 8 - x - 24;
        int heroY = 560 / 8 - ((Integer) GameHost.field(stage, "scrollY")).intValue();
        int seen = GameHost.pixel(heroX + 3, heroY + 3);
        GameHost.ticks(4);
        // Four ticks apart, one sample is red and the other is not lit, so together they give pure
        // red.
        assertEquals(0xff0000, seen | GameHost.pixel(heroX + 3, heroY + 3));
        GameHost.key(13);
        assertEquals(1, stage.mode);
    }

    @Test
    public void thePauseMenuResumesTogglesSoundShowsHelpAndLeaves() throws Exception {
        EventSink stage = GameHost.play(1);
        GameHost.key(20);
        assertEquals(2, stage.mode);
        GameHost.key(13);
        assertEquals(1, stage.mode);
        GameHost.key(13);
        GameHost.key(17);
        // In the pause menu, key 17 moves the selection and key 13 chooses it; three ticks let
        // each move settle.
        GameHost.ticks(3);
        GameHost.key(13);
        assertFalse(CMainApp.instance.soundOn);
        GameHost.key(17);
        GameHost.ticks(3);
        GameHost.key(13);
        assertEquals(Boolean.TRUE, GameHost.field(stage, "showingHelp"));
        GameHost.key(20);
        GameHost.key(17);
        GameHost.ticks(3);
        GameHost.key(13);
        GameHost.ticks(8);
        // The last pause entry leaves the stage; eight ticks return to MenuScreen.
        assertTrue(CMainApp.currentScreen instanceof MenuScreen);
        stage = GameHost.stage(1);
        GameHost.key(13);
        GameHost.key(16);
        GameHost.ticks(3);
        GameHost.key(13);
        GameHost.ticks(8);
        // Starting stage 1 again and choosing after key 16 leads to PlayScreen rather than the
        // menu.
        assertTrue(CMainApp.currentScreen instanceof PlayScreen);
    }
}
