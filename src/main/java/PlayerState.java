public final class PlayerState
{
    int   turn;
    byte  level;
    byte  lives;
    short timer;
    short score;
    byte[][] grid = new byte[11][8];

    boolean paused;
    byte  direction;
    short speed;
    byte  cursorX;
    byte  cursorY;
    byte  nextRow;
    byte  nextCol;
    byte  stage;
    byte  difficulty;
    short bonus;
    boolean hasBonus;
    byte  mode;
    byte  colorIndex;
    int   tick;
    short maxScore;
}
