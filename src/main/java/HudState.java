public final class HudState
{
    short scale;
    short cameraHeight;
    short hudHeight;
    short horizon;
    short baseSpeed;
    short shiftBits;
    int   speed;
}
