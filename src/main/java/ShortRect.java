public final class ShortRect
{
    short minX;
    short minY;
    short maxX;
    short maxY;
    short stepX;
    short stepY;
    short offsetX;
    short offsetY;
}
