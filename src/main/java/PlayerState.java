/**
 * Data holder with no methods. It holds an image id, frame count, stride, pivot and an 11 by 8
 * frame table, followed by numeric settings.
 */
public final class PlayerState
{
    int   imageId;
    byte  frameCount;
    byte  stride;
    short pivotX;
    short pivotY;
    byte[][] frames = new byte[11][8];

    boolean isTarget;
    byte  fireRate;
    short sightRange;
    byte  spread;
    byte  moveSpeed;
    byte  cooldownBase;
    byte  cooldownSpread;
    byte  offsetBase;
    byte  offsetSpread;
    short maxHp;
    boolean solid;
    byte  bulletWidth;
    byte  bulletHeight;
    int   points;
    short meleeRange;
}
