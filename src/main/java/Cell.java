public final class Cell {
    short mapX;
    short mapY;
}
