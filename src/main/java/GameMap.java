public final class GameMap
{
    int startX;
    int startY;
    int startHeight;
    int background;
    int skyColor;
    int groundColor;
    int worldWidth;
    int worldHeight;
    int entityCount;
    int bgColor;
    int fadeAmount;
    boolean fadeBoost;
    int tileCols;
    int tileRows;
    int timeLimit;
    int levelType;
    int boundsLeft;
    int boundsTop;
    int boundsWidth;
    int boundsHeight;
    int stageExp;
    Entity[] entities;
    byte[][] tileFlags;
    int friendlyCount;
    int destroyedCount;
    int idleTicks;
    int hostileCount;
    int hitCount;
    boolean complete;

    // Places the hero on the rebuilt map
    static void setupLevel(GameMap map)
    {
        CMainApp.instance.game.player.attachToMap(map);
    }
}
