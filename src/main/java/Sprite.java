/*
 * Plays a strip animation: update advances a millisecond clock, and draw turns that clock into a
 * frame index and cuts that frame out of the image. The frame count comes from the image's size,
 * so every frame is a square whose side is the image height.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// An animation: a horizontal strip of square frames in one image, 100 ms a frame.
public final class Sprite {
	private static final int FRAME_MS = 100;
	private Image image;
	private boolean loop;
	private int elapsed;

	public Sprite(Image image, boolean loop) {
		this.image = image;
		this.loop = loop;
	}

	public final void update(int ms) {
		elapsed += ms;
		if (loop)
			elapsed %= getCount() * FRAME_MS;
	}

	public final boolean isFinished() {
		return !loop && elapsed >= getCount() * FRAME_MS;
	}

	public final void setFrame(int frame) {
		elapsed = frame * FRAME_MS;
	}

	public final int getCount() {
		return image.getWidth() / image.getHeight();
	}

	// draws the current frame with its bottom centre at (x, y)
	public final void draw(Graphics g, int x, int y) {
		int size = getFrameWidth();
		// A sprite that does not loop keeps counting past its end, so the index is clamped to the
		// last frame. With 4 frames and 650 ms elapsed, 6 is clamped to 3.
		int frame = Math.min(elapsed / FRAME_MS, getCount() - 1);
		g.drawRegion(image, frame * size, 0, size, size, 0, x, y, Graphics.HCENTER | Graphics.BOTTOM);
	}

	public final void release() {
		image = null;
	}

	public final int getWidth() {
		return image.getWidth();
	}

	public final int getHeight() {
		return image.getHeight();
	}

	public final int getFrameWidth() {
		return image.getHeight();
	}
}
