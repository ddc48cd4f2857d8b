public final class VehicleType
{
    int  imageId;
    int  hudImageId;
    byte cycleLength;
    byte pathLength;
    byte maxProgress;
    byte zoomLevel;
    int  maxRange;
    short aimAngle;
    int  baseDamage;
    byte resistance;
    byte labelX;
    byte labelY;
    byte animCount;
    byte[] animFrames = new byte[5];
    int  price;
    byte[][] seatOffsets = new byte[16][2];
    byte[][] pathTable = new byte[32][3];
}
