import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A PNG strip of square frames, each as wide as the image is high, numbered from the left. Type 0
 * (map tiles) starts with no frame loaded and draws only those loadFrame has cut out; type 1 (the
 * characters) has every frame ready after construction.
 */
public final class SpriteSheet {
    private Image sheet;
    private Image[] frames;

    public SpriteSheet(int type, InputStream in, int screenWidth, int screenHeight) throws IOException {
        sheet = Image.createImage(in);
        frames = new Image[sheet.getWidth() / sheet.getHeight()];
        if (type == 1) {
            for (byte i = 0; i < frames.length; i++) {
                loadFrame(i);
            }
        }
    }

    public int getFrameCount() {
        return frames.length;
    }

    public void loadFrame(byte frame) {
        if (frame >= 0 && frame < frames.length && frames[frame] == null) {
            int size = sheet.getHeight();
            frames[frame] = Image.createImage(sheet, frame * size, 0, size, size, 0);
        }
    }

    public void releaseFrame(byte frame) {
        if (frame >= 0 && frame < frames.length) {
            frames[frame] = null;
        }
    }

    // A frame that is not loaded draws nothing.
    public void drawFrame(Graphics g, int frame, int x, int y) {
        if (frame >= 0 && frame < frames.length && frames[frame] != null) {
            g.drawImage(frames[frame], x, y, 0);
        }
    }
}
