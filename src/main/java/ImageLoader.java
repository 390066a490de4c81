/*
 * Returns a cached image before reading /<id>.png. A missing image is never cached, so it is tried
 * again on each call.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

// Loads the image /<id>.png; those asked to be kept are cached for reuse.
public final class ImageLoader {
	private static final Hashtable kept = new Hashtable();

	public static Image load(int id, boolean keep) {
		Integer key = new Integer(id);
		Image image = (Image) kept.get(key);
		if (image == null) {
			image = Device.loadImage(id);
			if (keep && image != null)
				kept.put(key, image);
		}
		return image;
	}
}
