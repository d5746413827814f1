import javax.microedition.lcdui.Image;

/**
 * One image frame of a sprite. Its offsets place the image centred on the
 * point it is drawn at. Missing art leaves a blank 16x16 frame.
 */
public final class Frame {
    final int id;
    Image image;
    int width = 16;
    int height = 16;
    int offsetX = -8;
    int offsetY = -8;

    public Frame(int id) {
        this.id = id;
        if (Sprites.deferring) {
            Sprites.queue(this);
        } else {
            load();
        }
    }

    final void load() {
        image = Sprites.getImage(id);
        if (image != null) {
            width = image.getWidth();
            height = image.getHeight();
            offsetX = -(width >> 1);
            offsetY = -(height >> 1);
        }
    }
}
