public final class PropEntry
{
    short weight;
    int   baseCost;
    boolean blocking;
}
