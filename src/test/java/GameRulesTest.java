/*
 * JUnit checks of stage rules driven through GameHost: damage and critical experience from an aim
 * lock, respawning, sliding along a wall, and stage unlocking. Each test starts a fresh game, sets
 * fields directly, then advances ticks and asserts on fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/* The rules of a stage that the jobs rest on: critical hits, respawns, sliding along walls, unlocks. */
public class GameRulesTest {

    @Test
    public void aCentredLockHitsTwiceAsHardAndAKillWithItCountsCriticalForTripleExp() throws Exception {
        GameHost.cloaked(1);
        Actor hero = GameHost.game().player;
        Entity monster = GameHost.game().level.entities[0];
        // Finds the first entity of kind 4; the loop begins by rereading entities[0].
        for (int i = 0; monster.kind != 4; i++) {
            monster = GameHost.game().level.entities[i];
        }
        GameHost.place(monster.posX - 48, monster.posY, 0);
        GameHost.ticks(1);
        assertEquals(2, hero.aimLock);
        VehicleType pistol = GameHost.game().weaponTypes[0];
        int damage = pistol.baseDamage * GameHost.game().characterClasses[0].damageScale / 100;
        // At range 48 the hit loses 48 * dropOff / maxRange percent, then doubles under the aim
        // lock, with each integer division kept in this order.
        int dealt = (100 - 48 * pistol.dropOff / pistol.maxRange) * damage / 100 * 2;
        GameHost.key(21);
        PlayerState ghoul = GameHost.game().spriteTypes[monster.typeIndex];
        assertEquals(ghoul.maxHp - dealt, monster.hp);
        for (int t = 0; t < 30 && hero.kills == 0; t++) {
            GameHost.key(21);
        }
        assertEquals(1, hero.criticalKills);
        // Experience is the monster's points scaled by the class, tripled for the critical kill.
        assertEquals(ghoul.points * GameHost.game().characterClasses[0].pointScale / 100 * 3, hero.experience);
    }

    @Test
    public void deadMonstersRiseAgainAtTheirPlaceAfterTheirRespawnTimeAndOthersStayDead() throws Exception {
        GameHost.cloaked(8);
        GameMap map = GameHost.game().level;
        Entity rising = null;
        Entity staying = null;
        for (int i = 0; i < map.entityCount; i++) {
            Entity e = map.entities[i];
            // rising is the first monster with a nonzero length, staying the last with length 0.
            if (e.kind == 4 && e.length > 0 && rising == null) {
                rising = e;
            } else if (e.kind == 4 && e.length == 0) {
                staying = e;
            }
        }
        GameHost.kill(rising);
        GameHost.kill(staying);
        GameHost.ticks(10);
        assertEquals(16384, rising.state);
        assertEquals(16384, staying.state);
        // Waiting out length ticks revives only rising, at full hp and back on its stored x and y.
        GameHost.ticks(rising.length);
        assertEquals(0, rising.state);
        assertEquals(GameHost.game().spriteTypes[rising.typeIndex].maxHp, rising.hp);
        assertEquals(rising.x, rising.posX);
        assertEquals(rising.y, rising.posY);
        assertEquals(16384, staying.state);
    }

    @Test
    public void walkingIntoAWallAtAnAngleSlidesAlongIt() throws Exception {
        GameHost.play(1);
        GameHost.place(80, 560, 225);
        GameHost.hold(16, 8);
        assertEquals(48, GameHost.game().player.posX);
        // Heading 225 runs into the wall: posX stops at 48 while posY still falls by more than
        // half of eight full steps.
        assertTrue(GameHost.game().player.posY < 560 - 8 * GameHost.game().moveStep / 2);
    }

    @Test
    public void onlyEveryThirdStageUnlocksTheNextThree() throws Exception {
        EventSink stage = GameHost.play(1);
        GameHost.killAll();
        GameHost.key(20);
        GameHost.ticks(2);
        assertEquals(6, stage.mode);
        byte[] states = CMainApp.instance.playerData.stageStates;
        assertEquals(2, states[1]);
        // Stage 1 ends in state 2 and none of stages 2 to 4 is unlocked.
        assertEquals(0, states[2] + states[3] + states[4]);
    }
}
