/*
 * Draws text in one font and colour, with an optional outline made of four offset copies drawn
 * under it, and breaks text into lines that fit a pixel width.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// A font with its colour and an outline colour (-1 = no outline).
public final class TextStyle {
	private Font font;
	private int color;
	private int outline;

	public TextStyle(Font font, int color, int outline) throws IOException {
		this.font = font;
		this.color = color;
		this.outline = outline;
	}

	public final int getHeight() {
		return font.getHeight();
	}

	public final int stringWidth(String text) {
		return font.stringWidth(text);
	}

	public final void draw(Graphics g, String text, int x, int y, int anchor) {
		g.setFont(font);
		if (outline != -1) {
			// Java's % keeps the sign, so i = 0..3 gives the offsets (-1,0), (0,-1), (1,0) and
			// (0,1).
			g.setColor(outline);
			// one pixel left, up, right and down
			for (int i = 0; i < 4; i++)
				g.drawString(text, x + (i - 1) % 2, y + (i - 2) % 2, anchor);
		}
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	// the lines of text broken at spaces to fit width
	public final Vector wrap(String text, int width) {
		Vector lines = new Vector();
		int start = 0;
		while (start < text.length()) {
			int end = text.length();
			// This shrinks the line back to the last space before end; without such a space it
			// drops one character at a time. It stops at one character, so a word wider than width
			// is cut and each pass always moves on. For example, if "ab cd" is too wide, end
			// becomes 2 and the line is "ab".
			while (end > start + 1 && font.substringWidth(text, start, end - start) > width) {
				int space = text.lastIndexOf(' ', end - 1);
				end = space > start ? space : end - 1;
			}
			lines.addElement(text.substring(start, end));
			// The spaces at the break are skipped so the next line does not start with them. Empty
			// text gives an empty Vector.
			for (start = end; start < text.length() && text.charAt(start) == ' ';)
				start++;
		}
		return lines;
	}
}
