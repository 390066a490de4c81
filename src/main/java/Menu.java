/*
 * Holds up to rowCount rows in parallel arrays indexed by row, where kinds[row] 0 means the row is
 * empty. Rows are filled through addRow and setRow. handleKey moves the selection, scrolls and
 * changes values, and a fired row is reported once through select. arrange measures the label and
 * every row by running drawRow without a Graphics, recording each row's top, height, width and
 * shown flag in rowHeights; paint runs arrange again, then drawRow with the Graphics at those
 * tops. setSize must come first, as it allocates every row array.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Rows of text, values, choices or columns under a label: selection, scrolling, layout and painting.
// kind 2 is drawn over the game picture, 4 and 5 are centred dialogs; type 1 has no game picture
// behind it, 101 no action icons.
public final class Menu {
	/**
	 * Its handleMenuAction receives a fired row's action.
	 */
	static GameCanvas currentCanvas;
	// the soft-key bar at the bottom; its fonts are every new menu's
	static Menu defaultMenu;
	private static final int MARGIN = 4;
	// row kinds
	private static final int PLAIN = 1;
	private static final int VALUE = 2;
	private static final int CHOICE = 3;
	private static final int COLUMNS = 4;

	int type;
	int kind;
	int selected;
	// the number each row reports through select
	int[] slots;
	// the value of each value or choice row
	int[] values;
	// 1 marks a row as not yet won
	int[] enabled;
	// the least width of each choice row's choice column
	int[] widths;
	Sprite[] leftIcons;
	Sprite[] rightIcons;
	boolean hasIcon;
	// a sprite shown instead of the label
	Sprite icon;
	boolean fixedHeight;
	// the first row shown
	int scrollOffset;
	// the label's width with its margins
	int padding;
	int minHeight;
	// the room under the last row
	int bottomGap = MARGIN;
	// set when rows carry the not-won mark, which needs room
	boolean extraSpace;
	int rowCount;
	// 4 ints a row: top, height, width and 1 when shown
	int[] rowHeights;
	int x;
	int y;
	int width;
	int height;
	/**
	 * Styles 0 to 2 index into this array.
	 */
	private TextStyle[] fonts = new TextStyle[3];
	private int style;
	private int spacing;
	private int shown = 9;
	String label;
	private Image labelImage;
	private int labelStyle;
	// the label's lines as the last arrange broke them
	private Vector labelLines = new Vector();
	private int[] kinds;
	private int[] styles;
	private int[] actions;
	private int[] highest;
	String[] texts;
	private Image[][] images;
	/**
	 * Holds a choice row's String[] of choices, or a columns row's {widths, styles, texts, icons}.
	 */
	Object[] cells;
	private boolean chosen;

	public Menu() {
		// The array itself is shared with the bar, not copied.
		if (defaultMenu != null)
			fonts = defaultMenu.fonts;
	}

	// style: the font of value and choice rows; spacing: pixels between rows
	public final void setSize(int style, int rows, int spacing) {
		this.style = style;
		this.spacing = spacing;
		rowCount = rows;
		slots = new int[rows];
		values = new int[rows];
		enabled = new int[rows];
		widths = new int[rows];
		rowHeights = new int[rows << 2];
		leftIcons = new Sprite[rows];
		rightIcons = new Sprite[rows];
		kinds = new int[rows];
		styles = new int[rows];
		actions = new int[rows];
		highest = new int[rows];
		texts = new String[rows];
		images = new Image[rows][];
		cells = new Object[rows];
	}

	public final void setFonts(TextStyle a, TextStyle b, TextStyle c) {
		fonts = new TextStyle[] { a, b, c };
	}

	// the number of rows shown at once
	public final void setCount(int rows) {
		shown = rows;
	}

	public final void setLabel(String text, Image image, int style) {
		label = text;
		labelImage = image;
		labelStyle = style;
	}

	public final void addRow(int row, int style, String text, Sprite icon, int action) {
		put(row, PLAIN, style, text, null, action);
		leftIcons[row] = icon;
	}

	public final void addRow(int row, int style, String text, Image[] icons, int action) {
		put(row, PLAIN, style, text, icons, action);
	}

	// a value row: left and right change values[row] within 0..high
	public final void setRow(int row, String text, Image[] icons, int action, int value, int high) {
		put(row, VALUE, style, text, icons, action);
		values[row] = value;
		highest[row] = high;
	}

	// a choice row: left and right go through the choices
	public final void setRow(int row, String text, Image[] icons, String[] choices, Image[] rightImages, int action) {
		put(row, CHOICE, style, text, icons, action);
		cells[row] = choices;
	}

	// a row of columns, each of its width (-1: its text's), font, text and icon
	public final void setRow(int row, int[] columnWidths, int[] columnStyles, String[] columnTexts, Sprite[] columnIcons) {
		put(row, COLUMNS, 0, null, null, 0);
		cells[row] = new Object[] { columnWidths, columnStyles, columnTexts, columnIcons };
	}

	private void put(int row, int rowKind, int rowStyle, String text, Image[] icons, int action) {
		// While the selected row is still empty, the selection follows each new row: putting row 2
		// and then row 0 leaves row 2 selected.
		if (kinds[selected] == 0)
			selected = row;
		kinds[row] = rowKind;
		styles[row] = rowStyle;
		texts[row] = text;
		images[row] = icons;
		actions[row] = action;
	}

	public final void removeRow(int row) {
		kinds[row] = 0;
	}

	public final void setSelected(int row) {
		selected = row;
		// A row above the view makes the view start at it.
		if (row < scrollOffset)
			scrollOffset = row;
		int rows = 0;
		// Filled rows are counted back from the row; once more than shown would fit, the view
		// starts just after. With shown 3 and rows 0 to 5 filled from offset 0, selecting row 4
		// moves the offset to 2.
		for (int r = row; r >= scrollOffset; r--)
			if (kinds[r] != 0 && ++rows > shown) {
				scrollOffset = r + 1;
				break;
			}
	}

	// up and down move, left and right change a value or choice row, fire or Select chooses
	public final void handleKey(int key, int keyType) {
		if (rowCount == 0)
			return;
		// Keys go through keyToAction; a command counts only when it is Select, which is taken as
		// fire.
		int action = keyType == 0 ? Device.keyToAction(key) : key == DCLobe.SELECT ? Canvas.KEY_NUM5 : 0;
		int rowKind = kinds[selected];
		if (action == Canvas.KEY_NUM2 || action == Canvas.KEY_NUM8) {
			int r = selected;
			// Adding rowCount - 1 steps back one row. Empty rows are skipped, and with no other
			// filled row the selection stays.
			do
				r = (r + (action == Canvas.KEY_NUM2 ? rowCount - 1 : 1)) % rowCount;
			while (kinds[r] == 0 && r != selected);
			setSelected(r);
		} else if ((action == Canvas.KEY_NUM4 || action == Canvas.KEY_NUM6) && (rowKind == VALUE || rowKind == CHOICE)) {
			int value = values[selected] + (action == Canvas.KEY_NUM4 ? -1 : 1);
			if (rowKind == VALUE)
				values[selected] = Math.max(0, Math.min(highest[selected], value));
			else
				values[selected] = (value + ((String[]) cells[selected]).length) % ((String[]) cells[selected]).length;
		} else if (action == Canvas.KEY_NUM5 && rowKind != 0 && rowKind != COLUMNS) {
			currentCanvas.handleMenuAction(actions[selected]);
			// Reported by the next select call.
			chosen = true;
		}
	}

	// {row, slots[row]} once a row was chosen, else null
	public final int[] select(int ms) {
		if (!chosen)
			return null;
		chosen = false;
		// The second value is the row's slot, which DCLobe follows when it is not negative.
		return new int[] { selected, slots[selected] };
	}

	public final void setDisplayed(boolean displayed) {
		chosen = false;
	}

	// the rows go; the menu shows its label alone
	public final void close() {
		// Only kinds is replaced, so the texts and other arrays keep their content and put's
		// selection rule starts over.
		kinds = new int[rowCount];
	}

	public final int measure(int w, int maxHeight) {
		return Math.min(maxHeight, arrange(w));
	}

	public final void layout(int w, int h, boolean keepScroll) {
		if (!keepScroll)
			scrollOffset = 0;
		width = w;
		height = Math.min(h, arrange(w));
	}

	public final void setBounds(int x, int y, int w, int h) {
		this.x = x;
		this.y = y;
		width = w;
		height = h;
	}

	public final int getHeight() {
		return height;
	}

	// places the label and rows for width w; returns the height they take
	private int arrange(int w) {
		int inner = w - 2 * MARGIN;
		int labelWidth = 0;
		int labelHeight = 0;
		labelLines.removeAllElements();
		if (labelImage != null) {
			labelWidth = labelImage.getWidth();
			labelHeight = labelImage.getHeight();
		} else if (icon != null) {
			labelWidth = icon.getFrameWidth();
			labelHeight = icon.getHeight();
		} else if (label != null) {
			labelLines = fonts[labelStyle].wrap(label, inner);
			labelWidth = fonts[labelStyle].stringWidth(label);
			labelHeight = labelLines.size() * fonts[labelStyle].getHeight() + spacing;
		}
		padding = Math.min(labelWidth, inner) + 2 * MARGIN;
		minHeight = 2 * MARGIN + bottomGap;
		extraSpace = false;
		int top = MARGIN + labelHeight;
		int rows = 0;
		for (int r = 0; r < rowCount; r++) {
			int at = r << 2;
			// A row shows when it is filled, at or after scrollOffset, and fewer than shown rows
			// came before it.
			rowHeights[at + 3] = kinds[r] != 0 && r >= scrollOffset && rows < shown ? 1 : 0;
			if (kinds[r] == 0)
				continue;
			extraSpace |= enabled[r] == 1;
			rowHeights[at] = top;
			// Every filled row is measured, shown or not, so each keeps a width; only shown rows
			// move top down.
			rowHeights[at + 1] = drawRow(null, r, 0, 0, inner);
			if (rowHeights[at + 3] == 1) {
				top += rowHeights[at + 1] + spacing;
				rows++;
			}
		}
		// With a two-line label of 12-pixel lines and spacing 2, the first row starts at 4 + 26 =
		// 30. Two shown 12-pixel rows end at 58, and the result is 62 with the default gap.
		return top + bottomGap;
	}

	// draws row r at (left, top) when g is given; sets the row's width and returns its height
	private int drawRow(Graphics g, int r, int left, int top, int w) {
		int rowKind = kinds[r];
		// Every draw below is skipped when g is null, so the same code both measures and paints.
		TextStyle font = fonts[styles[r]];
		int h = font.getHeight();
		int at = left;
		if (rowKind == COLUMNS) {
			Object[] columns = (Object[]) cells[r];
			int[] columnWidths = (int[]) columns[0];
			String[] columnTexts = (String[]) columns[2];
			Sprite[] columnIcons = (Sprite[]) columns[3];
			for (int c = 0; c < columnWidths.length; c++) {
				TextStyle columnFont = fonts[((int[]) columns[1])[c]];
				h = Math.max(h, columnFont.getHeight());
				at += drawIcon(g, columnIcons == null ? null : columnIcons[c], at, top);
				if (columnTexts[c] != null && g != null)
					columnFont.draw(g, columnTexts[c], at, top, Graphics.TOP | Graphics.LEFT);
				// A width of -1 takes the column's text width, or 0 when there is no text.
				at += columnWidths[c] >= 0 ? columnWidths[c] : columnTexts[c] == null ? 0 : columnFont.stringWidth(columnTexts[c]);
			}
		} else {
			at += drawIcon(g, leftIcons[r], at, top);
			// Only the first image of the row's icons is drawn.
			if (images[r] != null && images[r][0] != null) {
				if (g != null)
					g.drawImage(images[r][0], at, top, Graphics.TOP | Graphics.LEFT);
				at += images[r][0].getWidth() + MARGIN;
			}
			int textWidth = 0;
			if (texts[r] != null) {
				// Wrapped to the room left after the icons.
				Vector lines = font.wrap(texts[r], w - (at - left));
				for (int i = 0; i < lines.size(); i++) {
					String line = (String) lines.elementAt(i);
					textWidth = Math.max(textWidth, font.stringWidth(line));
					if (g != null)
						font.draw(g, line, at, top + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
				}
				h = Math.max(h, lines.size() * font.getHeight());
			}
			at += textWidth + MARGIN;
			if (rowKind == VALUE) {
				// a box for each step of the value, filled up to it
				for (int i = 0; i < highest[r]; i++, at += 8)
					if (g != null) {
						g.setColor(0x203060);
						if (i < values[r])
							g.fillRect(at, top + 2, 6, h - 4);
						else
							g.drawRect(at, top + 2, 5, h - 5);
					}
			} else if (rowKind == CHOICE) {
				String choice = ((String[]) cells[r])[values[r]];
				if (g != null)
					font.draw(g, "< " + choice + " >", at, top, Graphics.TOP | Graphics.LEFT);
				// At least widths[r], so rows with different choices can line up.
				at += Math.max(widths[r], font.stringWidth("< " + choice + " >"));
			}
			at += drawIcon(g, rightIcons[r], at, top);
			if (enabled[r] == 1 && g != null) {
				// the not-won mark at the row's right end
				g.setColor(0xc04040);
				// Drawn at the row's right edge rather than after its content.
				g.fillArc(left + w - 6, top + h / 2 - 3, 6, 6, 0, 360);
			}
		}
		rowHeights[(r << 2) + 2] = at - left;
		return h;
	}

	private static int drawIcon(Graphics g, Sprite sprite, int left, int top) {
		if (sprite == null)
			return 0;
		if (g != null)
			sprite.draw(g, left + (sprite.getFrameWidth() >> 1), top + sprite.getHeight());
		return sprite.getFrameWidth() + MARGIN;
	}

	public final void paint(Graphics g) {
		// Rows may have changed since layout, so they are arranged again before drawing.
		arrange(width);
		// Kind 2 gets no background or border, leaving the game picture under it.
		if (kind != 2) {
			g.setColor(0xffffff);
			g.fillRect(x, y, width, height);
			g.setColor(0x4060a0);
			g.drawRect(x, y, width - 1, height - 1);
		}
		// Rows past the bounds are cut, and the clip goes back to the full screen at the end.
		g.setClip(x, y, width, height);
		int inner = width - 2 * MARGIN;
		int centre = x + (width >> 1);
		if (labelImage != null)
			g.drawImage(labelImage, centre, y + MARGIN, Graphics.TOP | Graphics.HCENTER);
		else if (icon != null)
			icon.draw(g, centre, y + MARGIN + icon.getHeight());
		else
			for (int i = 0; i < labelLines.size(); i++)
				fonts[labelStyle].draw(g, (String) labelLines.elementAt(i), centre, y + MARGIN + i * fonts[labelStyle].getHeight(), Graphics.TOP | Graphics.HCENTER);
		for (int r = 0; r < rowCount; r++) {
			int at = r << 2;
			if (rowHeights[at + 3] == 0)
				continue;
			int top = y + rowHeights[at];
			// Columns rows, such as the soft-key bar, get no highlight.
			if (r == selected && kinds[r] != COLUMNS) {
				g.setColor(0xffd060);
				g.fillRect(x + MARGIN - 2, top - 1, inner + 4, rowHeights[at + 1] + 2);
			}
			drawRow(g, r, x + MARGIN, top, inner);
		}
		g.setClip(0, 0, Device.getWidth(), Device.getHeight());
	}

	// fills from (x1, y1) to (x2, y2) going from one colour to the other, downwards for direction 1,
	// else rightwards
	static void fillGradient(Graphics g, int x1, int y1, int x2, int y2, int from, int to, int direction) {
		// Zero or negative steps draw nothing.
		int steps = direction == 1 ? y2 - y1 : x2 - x1;
		for (int i = 0; i < steps; i++) {
			int color = 0;
			for (int shift = 0; shift < 24; shift += 8) {
				int a = from >> shift & 255;
				color |= a + ((to >> shift & 255) - a) * i / steps << shift;
			}
			g.setColor(color);
			if (direction == 1)
				g.drawLine(x1, y1 + i, x2 - 1, y1 + i);
			else
				g.drawLine(x1 + i, y1, x1 + i, y2 - 1);
		}
	}
}
