/**
 * Holds a fixed 22-byte data array and nothing else.
 */
public final class TileSet
{
    byte[] data = new byte[22];
}
