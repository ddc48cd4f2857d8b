/**
 * Holds two shorts, health and regenRate, with no behaviour.
 */
public final class Cell {
    short health;
    short regenRate;
}
