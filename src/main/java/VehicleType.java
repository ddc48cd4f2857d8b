/**
 * Plain data for one weapon kind: image ids, timing lengths, range, damage with drop-off, flash
 * frames, price, and bob and recoil offset tables.
 */
public final class VehicleType
{
    int  imageId;
    int  hudImageId;
    byte bobLength;
    byte recoilLength;
    byte shotTicks;
    byte zoomLevel;
    int  maxRange;
    short aimAngle;
    int  baseDamage;
    byte dropOff;
    byte flashX;
    byte flashY;
    byte flashCount;
    byte[] flashFrames = new byte[5];
    int  price;
    byte[][] bobOffsets = new byte[16][2];
    byte[][] recoilPath = new byte[32][3];
}
