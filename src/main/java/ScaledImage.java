/*
 * Holds an image, its size and smaller versions picked by pickVariant.
 */
import javax.microedition.lcdui.Image;

public final class ScaledImage {

    public Image image;
    public int height;
    public ScaledImage[] variants;
    public int width;
}
