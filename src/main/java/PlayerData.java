public final class PlayerData
{
    boolean used;
    byte carType;
    int  maxHealth;
    int  health;
    int  collected;
    int  gold;
    int  races;
    int  cash;
    byte[] stageStates = new byte[14];
    byte[] itemOwned = new byte[10];
    byte[] owned = new byte[7];
}
