/**
 * One player's progress: used flag, class index, counters, and per-stage, per-weapon and per-item
 * byte arrays.
 */
public final class PlayerData
{
    boolean used;
    byte classIndex;
    int  kills;
    int  criticalKills;
    int  damageTaken;
    int  gold;
    int  stagesPlayed;
    int  experience;
    byte[] stageStates = new byte[14];
    byte[] weaponsOwned = new byte[10];
    byte[] itemsOwned = new byte[7];
}
