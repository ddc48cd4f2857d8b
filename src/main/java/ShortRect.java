/**
 * Plain data holder of eight short fields, with no methods.
 */
public final class ShortRect
{
    short healthScale;
    short damageScale;
    short regenScale;
    short pointScale;
    short priceScale;
    short fireScale;
    short cooldownScale;
    short sightScale;
}
