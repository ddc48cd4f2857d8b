/**
 * Holds one map's start position and heading, colours, world, tile and bounds sizes, entity array,
 * tile flag grid and progress counters as package-visible fields; setupLevel only hands the map to
 * the current game's player through attachToMap.
 */
public final class GameMap
{
    int startX;
    int startY;
    int startHeading;
    int background;
    int skyColor;
    int groundColor;
    int worldWidth;
    int worldHeight;
    int entityCount;
    int fogColor;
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
    int targetCount;
    int destroyedCount;
    int elapsedTicks;
    int touchableCount;
    int touchedCount;
    boolean complete;

    // Places the hero on the rebuilt map
    static void setupLevel(GameMap map)
    {
        CMainApp.instance.game.player.attachToMap(map);
    }
}
