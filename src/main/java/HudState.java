/**
 * Package-visible short view settings plus an int focal length; no behaviour.
 */
public final class HudState
{
    short scale;
    short cameraHeight;
    short floorHeight;
    short horizon;
    short baseFocalLength;
    short shiftBits;
    int   focalLength;
}
