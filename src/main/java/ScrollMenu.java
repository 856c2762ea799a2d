/*
 * Shows a vertical, scrollable list of Drawable entries with an optional title image and title
 * text, soft key labels at the bottom, and scroll arrows. Entries are added with addItem, addEntry
 * or addEntryWithIcon, and the last two split multi-line text into one kind 1 entry per wrapped
 * line. refresh then works out how many entries fit and selects the first textual one among them.
 * handleKey moves the selection, cycles an entry's choices, or picks the parent or back command
 * and passes it to the listener, while paint draws the window that starts at firstVisible. An
 * animating menu starts a shared thread that repaints the static canvas every 100 ms.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ScrollMenu implements Runnable {

	/**
	 * When set, this ignores up/down movement, the back command, and key 5 used as a shortcut to
	 * the parent command.
	 */
	public boolean locked;
	/**
	 * This command is used by the select keys when the selection gives no command of its own, and
	 * it supplies the left label.
	 */
	public Drawable parentItem;
	/**
	 * This command is used for the key at keyCodes index 12 and supplies the right label, but only
	 * while the selection is absent or not focusable.
	 */
	public Drawable backItem;

	private String leftLabel;
	private String rightLabel;

	/**
	 * The anchor is passed to each entry's paint, and entries draw relative to the origin that
	 * paint moves to centerX and topOffset.
	 */
	public int textAnchor;
	public int centerX;
	public int topOffset;

	/**
	 * Every menu repaints this shared canvas, and it also switches screens for kind 3 commands.
	 */
	public static MainCanvas canvas;

	public Vector items;
	public Drawable selectedItem;
	public int selectedIndex;
	/**
	 * firstVisible is the index of the first entry drawn, and visibleCount is how many entries
	 * from there fit; visibleCount stays -1 until computeVisibleCount first runs.
	 */
	private int firstVisible;
	private int visibleCount = -1;

	public MainCanvas listener;

	public int width;
	public int height;
	/**
	 * When positive, this replaces height minus topOffset as the list area in computeVisibleCount.
	 */
	public int fixedHeight;

	/**
	 * This shared marker is updated on every paint and drawn beside the selected entry unless
	 * flags bit 0x100 is set.
	 */
	public static Actor hint;

	/**
	 * While true, paint keeps the repaint thread running; once false, the next paint clears the
	 * thread so run stops.
	 */
	public boolean animating;

	public static Thread repaintThread;

	public int titleImage;
	public int titleText;

	/**
	 * Bit 0x200 turns off wrap-around at the list ends, bit 0x100 hides the hint, and bit 0x40
	 * shifts the hint by its rightDistance.
	 */
	public int flags;
	/** text nadpisu tabulky poradi */
	public int titleId;

	/**
	 * These draw the horizontal arrow cells beside the vertical scroll arrows in paint.
	 */
	public boolean leftArrow;
	public boolean rightArrow;

	/**
	 * The list height shrinks by the title image height, plus 10 pixels when any title is set; for
	 * example, h=200 with a 30-pixel image gives 160. centerX is half of the full width.
	 */
	public ScrollMenu(int w, int h, int image, int text) {
		textAnchor = Graphics.HCENTER | Graphics.TOP;
		topOffset = 10;
		items = new Vector();
		selectedIndex = -1;
		fixedHeight = -1;
		titleImage = -1;
		titleText = -1;
		width = w;
		height = h;

		if (image >= 0) {
			titleImage = image;
			height -= GMIDlet.getImageHeight(image);
		}
		if (text >= 0) {
			titleText = text;
		}
		if (text >= 0 || image >= 0) {
			height -= 10;
		}
		centerX = w >> 1;
	}

	/**
	 * Marks the item as owned by this menu, which does not happen to the wrapped text lines that
	 * addEntry adds.
	 */
	public final void addItem(Drawable item) {
		items.addElement(item);
		item.owner = this;
	}

	/**
	 * Kind 2 text becomes kind 1 lines and the method returns null, while a String[] adds each
	 * element as its own block. Any other kind, or kind 2 with a null value, gives a single owned
	 * Drawable, which is returned.
	 */
	public final Drawable addEntry(int kind, Object value) {
		Drawable item;

		// kind 2 is a text block: it is split into one kind 1 item per wrapped line
		if (kind == 2 && value != null) {
			if (value instanceof String) {
				int j;
				String text = (String) value;
				int line = 0;
				int eol;

				// An empty string still produces one blank line, so the block keeps its space.
				if (text.length() == 0) {
					Drawable drawable = new Drawable(1, null, " ");
					drawable.offsetY = 0;
					items.addElement(drawable);
					return null;
				}

				if ((eol = text.indexOf("\n")) < 0) {
					eol = text.length();
				}

				// Each segment between newlines is wrapped to width minus 10 in font 2. For
				// "ab\ncd", the segments are 0..2 ("ab") and 3..5 ("cd"), after which line becomes
				// 6 and the loop ends.
				while (line < text.length()) {
					String[] wrapped = wrapText(text.substring(line, eol), width - 10, 2);

					for (j = 0; j < wrapped.length; j++) {
						Drawable drawable = new Drawable(1, null, wrapped[j]);
						drawable.offsetY = 0;
						items.addElement(drawable);
					}
					line = eol + 1;
					if ((eol = text.indexOf("\n", line)) < 0) {
						eol = text.length();
					}
				}
			} else {

				int j;
				for (j = 0; j < ((String[]) value).length; j++) {
					addEntry(2, ((String[]) value)[j]);
				}
			}
			return null;
		}

		item = new Drawable(kind, null, value);
		items.addElement(item);
		item.owner = this;

		return item;
	}

	/**
	 * Works like addEntry, but wraps to the full width, and for kind 2 it also appends the screen
	 * text at imageIdx as more lines. If kind 2 has neither a value nor an index, the line
	 * "Error!" is added instead.
	 */
	public final Drawable addEntryWithIcon(int kind, int imageIdx, Object value) {
		Drawable item;

		if (kind == 2) {
			if (value != null) {
				if (value instanceof String) {
					int line = 0;
					int j;
					String text = (String) value;

					if ((j = text.indexOf("\n")) < 0) {
						j = text.length();
					}
					while (line < text.length()) {
						String[] wrapped = wrapText(text.substring(line, j), width, 2);
						int k;

						for (k = 0; k < wrapped.length; k++) {
							items.addElement(new Drawable(1, null, wrapped[k]));
						}
						line = j + 1;
						if ((j = text.indexOf("\n", line)) < 0) {
							j = text.length();
						}
					}
				} else {

					int j;
					for (j = 0; j < ((String[]) value).length; j++) {
						addEntryWithIcon(2, -1, ((String[]) value)[j]);
					}
				}
			}
			// Here imageIdx indexes MainCanvas.screenTexts, and that text is wrapped the same way
			// after the value's lines.
			if (imageIdx >= 0) {
				int line = 0;
				int j;

				String text = MainCanvas.screenTexts[imageIdx];
				if ((j = text.indexOf("\n")) < 0) {
					j = text.length();
				}
				while (line < text.length()) {
					String[] wrapped = wrapText(text.substring(line, j), width, 2);
					int k;

					for (k = 0; k < wrapped.length; k++) {
						items.addElement(new Drawable(1, null, wrapped[k]));
					}
					line = j + 1;
					if ((j = text.indexOf("\n", line)) < 0) {
						j = text.length();
					}
				}
			} else if (value == null) {
				addEntryWithIcon(2, -1, "Error!");
			}
			return null;
		}

		// The constructor that takes an int is used only when an index is given.
		if (imageIdx != -1) {
			item = new Drawable(kind, imageIdx, value);
		} else {
			item = new Drawable(kind, null, value);
		}
		items.addElement(item);
		item.owner = this;

		return item;
	}

	/**
	 * Resets the window to the top and selects the first textual entry that fits, or the last
	 * fitting entry if none is textual. When nothing fits, selectedIndex ends at -1 and
	 * selectedItem keeps its old value. Until this runs, visibleCount is -1, so paint's countdown
	 * never reaches zero.
	 */
	public final void refresh() {
		int j;

		firstVisible = 0;
		selectedIndex = -1;
		computeVisibleCount();
		j = Math.min(visibleCount, items.size());
		while (++selectedIndex < j && !((Drawable) items.elementAt(selectedIndex)).isTextual())
			;


		if (selectedIndex == j) {
			selectedIndex = j - 1;
		}

		if (selectedIndex >= 0) {
			selectedItem = (Drawable) items.elementAt(selectedIndex);
		}

		updateLabels();
	}

	/**
	 * Adds up getWidth plus offsetY for entries from firstVisible until the total exceeds the
	 * area. For example, with an area of 100 and entries of 30, the totals 30, 60 and 90 fit but
	 * 120 does not, so visibleCount becomes 3.
	 */
	private void computeVisibleCount() {
		int j;
		Drawable item;
		int l = 0;
		int k = items.size();

		int drawOffset = height - topOffset;

		if (fixedHeight > 0) {
			drawOffset = fixedHeight;
		}

		// leave room for the soft key labels at the bottom
		drawOffset -= GMIDlet.getLineHeight(2) + 4;

		for (j = firstVisible; j < k && (l += (item = (Drawable) items.elementAt(j)).getWidth() + item.offsetY) <= drawOffset; j++)
			;


		visibleCount = j - firstVisible;
	}

	/**
	 * Moves to the previous or next textual entry, reaching at most one entry beyond the window,
	 * and scrolls one entry when the selection leaves it. If the selection already sits at the
	 * limit j, it wraps to the other end unless flags bit 0x200 is set.
	 */
	private void moveSelection(boolean goingUp) {
		Drawable prevItem;

		if (items.isEmpty()) {
			return;
		}
		prevItem = selectedItem;
		int j;

		if (goingUp) {
			j = Math.max(0, firstVisible - 1);

			if (selectedIndex == j && (flags & 0x200) == 0) {
				selectedIndex = items.size() - 1;
				selectedItem = (Drawable) items.elementAt(selectedIndex);
				firstVisible = items.size() - visibleCount;
				computeVisibleCount();
				updateLabels();
				return;
			}

			// Steps back until it finds a textual entry. If it reaches j on a non-textual entry
			// while the entry below it is textual, it stays on the textual one.
			for (;selectedIndex > j;) {
				selectedIndex--;
				Drawable item;
				if ((item = (Drawable) items.elementAt(selectedIndex)).isTextual()) {
					break;
				}

				Drawable nextItem = (Drawable) items.elementAt(selectedIndex + 1);
				if (selectedIndex == j && nextItem.isTextual()) {
					selectedIndex++;
					break;
				}
			}

			if (selectedIndex < firstVisible) {
				firstVisible--;
				computeVisibleCount();
			}
		} else {
			// j is the entry just after the window, clamped to the last index.
			j = Math.min(items.size() - 1, firstVisible + visibleCount);

			if (selectedIndex == j && (flags & 0x200) == 0) {
				selectedIndex = 0;
				selectedItem = (Drawable) items.elementAt(selectedIndex);
				firstVisible = 0;
				computeVisibleCount();
				updateLabels();
				return;
			}

			for (;selectedIndex < j;) {
				selectedIndex++;
				Drawable item;
				if ((item = (Drawable) items.elementAt(selectedIndex)).isTextual()) {
					break;
				}
			}

			// The window follows the selection one entry at a time.
			if (selectedIndex >= firstVisible + visibleCount) {
				firstVisible++;
				computeVisibleCount();
			}
		}

		selectedItem = (Drawable) items.elementAt(selectedIndex);
		updateLabels();

		// Sound 2 plays only when moving between two different textual entries; a wrap returns
		// early and stays silent.
		if (prevItem != null) {
			if (prevItem.isTextual() && selectedItem != prevItem && selectedItem.isTextual()) {
				GMIDlet.playSound(2);
			}
		}
	}

	/**
	 * The left label is screen text 15 for kind 8 entries and for kind 0 entries with a String,
	 * Drawable or index-list value and a dependentIndex of -1. Other kind 0 entries get text 16,
	 * and anything else falls back to the parent command's label.
	 */
	public final void updateLabels() {
		leftLabel = null;
		rightLabel = null;

		if (selectedItem != null) {
			if (selectedItem.kind == 0) {
				if ((selectedItem.value instanceof String || selectedItem.value instanceof Drawable || selectedItem.valueIndices != null) && selectedItem.dependentIndex == -1) {
					leftLabel = MainCanvas.screenTexts[15];
				} else {
					leftLabel = MainCanvas.screenTexts[16];
				}

			} else if (selectedItem.kind == 8) {
				leftLabel = MainCanvas.screenTexts[15];
			}
		}

		if (leftLabel == null) {
			leftLabel = labelText(parentItem);
		}

		if (rightLabel == null) {
			if (selectedItem == null || !selectedItem.focusable) {
				rightLabel = labelText(backItem);
			}
		}
	}

	/**
	 * For kind 0, a String value is used directly, otherwise the first of valueIndices into the
	 * screen texts. Kind 3 always uses valueIndices[0], and any other item, or null, gives no
	 * label.
	 */
	private static String labelText(Drawable item) {
		if (item != null) {
			if (item.kind == 0) {
				if (item.value instanceof String) {
					return (String) item.value;
				}

				return MainCanvas.screenTexts[item.valueIndices[0]];

			}
			if (item.kind == 3) {
				return MainCanvas.screenTexts[item.valueIndices[0]];
			}
		}

		return null;
	}

	/**
	 * On a kind 0 or 8 selection, the select keys make that entry the command. A kind 0 entry with
	 * an Object[] value or several value indices also cycles its index, backward for keyCodes[9]
	 * and forward otherwise, wrapping at both ends.
	 */
	public final void handleKey(int key) {
		Drawable cmd;

		cmd = null;

		if ((key == GMIDlet.keyCodes[8] || key == Canvas.KEY_NUM8) && !(locked)) {
			moveSelection(false);
			canvas.repaint();
		} else if ((key == GMIDlet.keyCodes[7] || key == Canvas.KEY_NUM2) && !(locked)) {
			moveSelection(true);
			canvas.repaint();
		} else if (selectedItem != null && (selectedItem.kind == 0 || selectedItem.kind == 8)) {

			if (key == GMIDlet.keyCodes[9] || key == GMIDlet.keyCodes[10] || key == GMIDlet.keyCodes[4] || key == GMIDlet.keyCodes[11] || key == GMIDlet.keyCodes[3] || key == Canvas.KEY_NUM5) {
				cmd = selectedItem;

				// cycle through the item's choices
				if ((selectedItem.value instanceof Object[]) && selectedItem.kind == 0) {
					if (key == GMIDlet.keyCodes[9]) {
						if (--selectedItem.index < 0) {
							selectedItem.index = ((Object[]) selectedItem.value).length - 1;
						}
					} else if (++selectedItem.index == ((Object[]) selectedItem.value).length) {
						selectedItem.index = 0;
					}
				} else if (selectedItem.valueIndices != null && selectedItem.valueIndices.length > 1 && selectedItem.kind == 0) {
					if (key == GMIDlet.keyCodes[9]) {
						if (--selectedItem.index < 0) {
							selectedItem.index = selectedItem.valueIndices.length - 1;
						}
					} else if (++selectedItem.index >= selectedItem.valueIndices.length) {
						selectedItem.index = 0;
					}
				} else if (key == GMIDlet.keyCodes[9] || key == GMIDlet.keyCodes[10]) {
					cmd = null;
				}
			}
			canvas.repaint();
		}

		// If there is still no command, the select keys fall back to the parent command.
		if (cmd == null && (key == GMIDlet.keyCodes[11] || key == GMIDlet.keyCodes[3] || key == GMIDlet.keyCodes[4] || (!(locked) && key == Canvas.KEY_NUM5)) && parentItem != null) {
			cmd = parentItem;
		}

		// This matches the condition under which updateLabels shows the back label.
		if (cmd == null && key == GMIDlet.keyCodes[12] && backItem != null && !(locked)) {
			if (selectedItem == null || !selectedItem.focusable) {
				cmd = backItem;
			}
		}

		// A kind 3 command holds another ScrollMenu as its value. The listener is told first, then
		// the canvas switches to that menu, and no sound plays.
		if (cmd != null && cmd.kind == 3) {
			if (listener != null) {
				listener.handleCommand(cmd, this);
			}
			canvas.setScreen((ScrollMenu) cmd.value);
			cmd = null;
		}

		// Other commands go to the listener and play sound 3.
		if (cmd != null) {
			if (listener != null) {
				listener.handleCommand(cmd, this);
			}
			GMIDlet.playSound(3);
		}
	}

	/**
	 * Draws in order the title, the soft key labels, the arrows, and then the entries.
	 * Translations build up on g, so the title image height and the 10-pixel gap shift everything
	 * after them.
	 */
	public final void paint(Graphics g) {
		int arrowWidth;
		int arrowTopY;
		int j;
		int k;
		int l;
		boolean selected;
		boolean canDown;
		boolean canUp;

		if (animating) {
			if (repaintThread == null) {
				repaintThread = new Thread(this);
				repaintThread.start();
			}
		} else {
			repaintThread = null;
		}

		if (hint != null) {
			hint.update();
		}

		if (titleImage >= 0) {
			GMIDlet.drawStoredImage(titleImage, width >> 1, 10, Graphics.HCENTER | Graphics.TOP);
			g.translate(0, GMIDlet.getImageHeight(titleImage));
		}
		if (titleText >= 0) {
			g.setColor(0xff5900);
			GMIDlet.drawText(2, MainCanvas.screenTexts[titleText], width >> 1, MainCanvas.titleHeight, Graphics.HCENTER | Graphics.TOP);
		}

		if (titleImage >= 0 || titleText >= 0) {
			g.translate(0, 10);
		}

		// Labels sit at height + 4 at the left and right edges, and when keyCodes[11] equals
		// keyCodes[1] the two sides swap.
		if (leftLabel != null || rightLabel != null) {
			j = -g.getTranslateX() + 1;
			int leftAnchor = Graphics.BOTTOM | Graphics.LEFT;
			k = g.getTranslateX() + width - 1;
			int rightAnchor = Graphics.BOTTOM | Graphics.RIGHT;

			if (GMIDlet.keyCodes[11] == GMIDlet.keyCodes[1]) {
				int swap = j;
				j = k;
				k = swap;
				leftAnchor = Graphics.BOTTOM | Graphics.RIGHT;
				rightAnchor = Graphics.BOTTOM | Graphics.LEFT;
			}

			if (leftLabel != null) {
				GMIDlet.drawText(2, leftLabel, j, height + 4, leftAnchor);
			}

			if (rightLabel != null) {
				GMIDlet.drawText(2, rightLabel, k, height + 4, rightAnchor);
			}
		}

		j = width >> 1;
		canDown = canScrollDown();
		canUp = canScrollUp();

		// With both vertical arrows, down sits left of centre and up sits right of it, while a
		// single arrow is centred. The side arrows sit half an arrow width higher.
		if (canDown || canUp || leftArrow || rightArrow) {
			arrowWidth = GMIDlet.getImageWidth(5);
			arrowTopY = height - (GMIDlet.getImageHeight(5) >> 1) - 2;
			if (canDown) {
				GMIDlet.drawImageCell(5, j + (canUp ? -arrowWidth : -(arrowWidth >> 1)), arrowTopY, 1, 2, 0, 1);
				/* down (bottom) */
			}
			if (canUp) {
				GMIDlet.drawImageCell(5, j + (canDown ? 0 : -(arrowWidth >> 1)), arrowTopY, 1, 2, 0, 0);
				/* up */
			}
			l = arrowTopY - (arrowWidth >> 1);
			if (leftArrow) {
				GMIDlet.drawImageCell(5, j - (arrowWidth << 1), l, 2, 1, 0, 0);
				/* left */
			}
			if (rightArrow) {
				GMIDlet.drawImageCell(5, j + arrowWidth + (arrowWidth >> 1), l, 2, 1, 1, 0);
				/* right */
			}
		}

		g.translate(centerX, topOffset);
		j = visibleCount;

		for (k = firstVisible; k < items.size(); k++) {
			Drawable current = (Drawable) items.elementAt(k);

			selected = false;

			if (selectedItem != null && current == selectedItem && (selectedItem.kind == 0 || selectedItem.kind == 8 || selectedItem.kind == 9)) {
				selected = true;
			}

			// The translation is set to MainCanvas.slideOffset horizontally and 0 vertically to
			// draw the hint, then restored to the saved offsets.
			if (hint != null && selected && (flags & 0x100) == 0) {
				int savedX = g.getTranslateX();
				int savedY = g.getTranslateY();

				g.translate(MainCanvas.slideOffset - savedX, -savedY);
				// For example, offsetY 4 and getWidth 20 give 4 + 5 = 9, so hintY becomes savedY +
				// 11. A set dependentIndex adds half of the font-2 line height plus 3.
				int hintOffset = selectedItem.offsetY + (selectedItem.getWidth() >> 2);
				if (selectedItem.dependentIndex != -1) {
					hintOffset += GMIDlet.getLineHeight(2) + 3 >> 1;
				}
				int hintX = 5;
				int hintY = savedY + hintOffset + 2;
				hint.loadImages();

				if ((flags & 0x40) != 0) {
					hintX = -hint.rightDistance() + 5;
				}

				hint.drawAt(hintX, hintY);
				g.translate(savedX - g.getTranslateX(), savedY - g.getTranslateY());
			}
			// Selectable entries use font 2 when selected and font 1 otherwise.
			if (current.kind == 0 || current.kind == 8 || current.kind == 9) {
				if (k == selectedIndex) {
					current.fontType = 2;
				} else {
					current.fontType = 1;
				}
			}

			// The clip is reset to the whole canvas in the current coordinates before each entry.
			g.setClip(-g.getTranslateX(), -g.getTranslateY(), canvas.getWidth(), canvas.getHeight());
			current.paint(g, textAnchor);
			g.translate(0, current.offsetY + current.getWidth());

			// j counts down from visibleCount, and drawing stops once that many entries are done.
			j--;
			if (j == 0) {
				return;
			}
		}

	}

	// Splits text at spaces into lines narrower than maxWidth.
	public static final String[] wrapText(String text, int maxWidth, int font) {
		// Text that fits is returned as a single line. Otherwise end jumps from space to space,
		// and once start..end is too wide, cut steps back one character at a time until the piece
		// fits.
		if (GMIDlet.measureText(font, text) > maxWidth) {
			Vector result = new Vector();
			int start = 0;
			int end = 1;
			int cut = 1;

			while (start < end) {
				if (GMIDlet.measureText(font, text.substring(start, end)) >= maxWidth) {
					for (; GMIDlet.measureText(font, text.substring(start, cut)) >= maxWidth; cut--)
						;

					int space;
					// When no space follows cut, the break moves to just after the last space
					// before cut, but only if that space is more than one character past start.
					if ((space = text.indexOf(' ', cut + 1)) == -1) {
						int pos = cut;

						while (pos > start) {
							pos--;
							if (text.charAt(pos) == ' ') {
								break;
							}
						}

						if (pos > start + 1) {
							cut = pos + 1;
						}

						result.addElement(text.substring(start, cut));
						start = cut;
					} else {
						// Because a space follows, the next line starts one character after cut.
						result.addElement(text.substring(start, cut));
						start = cut + 1;
					}
				} else if (end == text.length()) {
					result.addElement(text.substring(start, end));
					break;
				}

				// cut takes the previous end, while end moves to the next space or to the end of
				// the text.
				cut = end;
				if ((end = text.indexOf(' ', end + 1)) == -1) {
					cut = end = text.length();
				}
			}

			String wrapped[] = new String[result.size()];
			result.copyInto(wrapped);
			return wrapped;
		}

		return new String[] { text };
	}

	/**
	 * Returns true when entries above the window are hidden.
	 */
	public final boolean canScrollUp() {
		if (firstVisible > 0) {
			return true;
		}

		return false;
	}

	public final boolean canScrollDown() {
		if (firstVisible + visibleCount < items.size()) {
			return true;
		}

		return false;
	}

	/**
	 * Repaints the shared canvas every 100 ms until paint clears repaintThread, and the check
	 * after the sleep skips a repaint once the field is cleared.
	 */
	public final void run() {
		while (repaintThread != null) {
			try {
				Thread.sleep(100L);
			} catch (InterruptedException ex) {
			}

			if (repaintThread == null) {
				return;
			}

			canvas.repaint();
		}
	}

}
