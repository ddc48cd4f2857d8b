public final class ShortRect
{
    short baseA;
    short damageScale;
    short baseC;
    short pointScale;
    short baseE;
    short fireScale;
    short cooldownScale;
    short sightScale;
}
