/**
 * Holds eight int ids in a fixed-size array; no behaviour.
 */
public final class IconTable
{
    int[] ids = new int[8];
}
