import javax.microedition.lcdui.Image;

public final class ScaledImage {

    public Image image;
    public int scale;
    public ScaledImage[] variants;
    public int index;
}
