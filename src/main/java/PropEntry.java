/**
 * Record of armor, base cost and a hides flag; no behaviour.
 */
public final class PropEntry
{
    short armor;
    int   baseCost;
    boolean hides;
}
