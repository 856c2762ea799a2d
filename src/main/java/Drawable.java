/*
 * Holds one item of a screen layout, chosen by kind, and paints it or reports its extents. Content
 * comes from value, from MainCanvas.screenTexts through valueIndices, or both, and dependentIndex
 * adds a label that shifts the item down by one line. Kinds 0 and 9 nest Drawables and recurse
 * through paint and the measuring methods. getWidth returns vertical extent (line heights, sprite
 * up and down distances) and getHeight returns horizontal extent (text widths), which is how kind
 * 9 lays out its items side by side.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Vykreslovana polozka (text, obrazek, sprite, cara, pole polozek)
 */
public final class Drawable {
    /** Vykreslovany objekt podle kind: String, String[], Drawable, Drawable[], byte[], Actor, int[] */
    public Object value;
    /** druh polozky */
    public final int kind;
    /** volitelne indexy do MainCanvas.screenTexts */
    public int[] valueIndices;
    /** vybrany prvek z pole hodnot */
    public int index;
    /** index popisku nad polozkou (-1 = zadny) */
    public int dependentIndex;
    /**
     * applyKind sets this to 1 for kinds 0 and 8 and to 2 for every other kind.
     */
    public int fontType; 

    /** y-pozice vykresleni */
    public int offsetY= 1;
    /** x-pozice vykresleni */
    public int offsetX= 0;
    public boolean focusable;
    /** zapisuje se, nikde se necte */
    public int focus;
    /**
     * Menu whose animating flag decides whether a kind 6 sprite updates while painting; kind 6
     * needs this set.
     */
    public ScrollMenu owner;

    /**
     * Takes the index array as given, which may be null, and starts without a label.
     */
    public Drawable(int kind, int[] indexes, Object obj) {
        this.kind= kind;
        valueIndices= indexes;
        this.value= obj;
        dependentIndex= -1;
        applyKind(kind);
    }
    /**
     * A negative index leaves valueIndices null.
     */
    public Drawable(int kind, int index, Object obj) {
        this.kind= kind;
        if (index >= 0) { valueIndices= new int[1]; valueIndices[0]= index; }
        this.value= obj;
        dependentIndex= -1;
        applyKind(kind);
    }
    public Drawable(int kind, int index) {
        this.kind= kind;
        if (index >= 0) { valueIndices= new int[1]; valueIndices[0]= index; }
        this.value= null;
        dependentIndex= -1;
        applyKind(kind);
    }
    /**
     * For kind 6, value must already hold the Actor, because this starts it playing and enables
     * it.
     */
    private final void applyKind(int kind) {
        switch (kind) {
        case 0:
        case 8:
            fontType= 1;
            break;
        case 6:
            ((Actor) value).play();
            ((Actor) value).enabled = true;
            fontType= 2;
            break;
        default:
            fontType= 2;
            break;
        }
    }

    /**
     * Vykresli polozku
     * @param g
     */
    public final void paint(Graphics g, int anchor) {
        // Height of the label band, undone by the translate at the end.
        int len= 0; // posun o popisek
       
        if (dependentIndex != -1) {
            len= GMIDlet.getLineHeight(fontType) +3;
            GMIDlet.drawText(fontType, MainCanvas.screenTexts[dependentIndex], offsetX, offsetY, anchor);
            g.translate(0, len);
        }
        if (this.value != null) {
            switch (kind) {
            case 0:
                // Kind 0 dispatches on the value's type, and index selects the element of an
                // array.
                if (this.value instanceof String)
                    GMIDlet.drawText(fontType, ((String) this.value), offsetX, offsetY, anchor);
                else if (this.value instanceof String[])
                    GMIDlet.drawText(fontType, ((String[]) this.value)[index], offsetX, offsetY, anchor);
                else if (this.value instanceof Drawable)
                    ((Drawable) this.value).paint(g, anchor);
                else
                    ((Drawable[]) this.value)[index].paint(g, anchor);
                break;
            case 1:
                GMIDlet.drawText(fontType, ((String) this.value), offsetX, offsetY, anchor);
                break;
            case 4:
            	// A 2-byte descriptor passes an image id and one parameter to drawStoredImage;
            	// longer ones pass bytes 0 to 4 to drawImageCell.
            	if (this.value instanceof byte[])
	            	if (((byte[]) this.value).length == 2)
	            	    GMIDlet.drawStoredImage( ((byte[]) this.value)[0], offsetX, offsetY, ((byte[]) this.value)[1]);
	            	else
					    GMIDlet.drawImageCell( ((byte[]) this.value)[0], offsetX, offsetY, ((byte[]) this.value)[1],
					    ((byte[]) this.value)[2], ((byte[]) this.value)[3], ((byte[]) this.value)[4]);
                break;
            case 6: {
                // A sprite advances one update per paint only while the owning menu animates.
                if (owner.animating)
                	((Actor) this.value).update();
                // sprite se kresli v absolutnich souradnicich
                int tx= g.getTranslateX(), ty= g.getTranslateY();
                // The translation is cleared and added to the coordinates instead, because drawAt
                // adds posX and posY to the origin it is given; it is restored afterwards.
                g.translate(-tx, -ty);
                ((Actor) this.value).drawAt(tx+offsetX, ty+offsetY);
                g.translate(tx, ty);
                break;
            }
            case 7: {
                // Two strings: the first is left-aligned at offsetX and the second right-aligned
                // at offsetX+index, so index acts as the row width here.
                String line1[]= ((String[]) this.value);
                GMIDlet.drawText(fontType, line1[0], offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
                int shift= 0;
                // pokud se oba texty nevejdou vedle sebe, druhy jde na dalsi radek
                if (GMIDlet.measureText(fontType, line1[0]) + GMIDlet.measureText(fontType, line1[1]) > offsetX+index)
                    shift= GMIDlet.getLineHeight(fontType);
                GMIDlet.drawText(fontType, line1[1], offsetX+index, offsetY+shift, Graphics.TOP | Graphics.RIGHT);
                break;
            }
            case 8: {
                // Lines are spaced by the font's line height plus 3.
                int lineY= offsetY;
                int lHeight= GMIDlet.getLineHeight(fontType) +3;
                for (int a= 0; a<((String[]) this.value).length; a++) {
                	GMIDlet.drawText(fontType, ((String[]) this.value)[a], offsetX, lineY, anchor);
                    lineY+= lHeight;
                }
                break;
            }
            case 9: {
                Drawable t[]= (Drawable[]) this.value;
                // Items are placed left to right, each shifted by its getHeight (text width); the
                // final translate returns to the starting x.
                int startTx= g.getTranslateX();
                for (int i= 0; i<t.length; i++) { Drawable item;
                    (item= t[i]).paint(g, anchor);
                    g.translate(item.getHeight(), 0);
                }
                g.translate(startTx-g.getTranslateX(), 0);
                break;
            }
            case 10: {
                // value holds the length and then the colour; the line is drawn at the current
                // origin, whatever offsetX and offsetY are.
                int line[]= ((int[]) this.value);
                GMIDlet.graphics.setColor(line[1]);
                int lineX= 0;
                int lineLen= line[0];
                // The anchor moves the start: length 40 with HCENTER spans -20 to 20, and with
                // RIGHT it spans -40 to 0.
                if ((anchor &Graphics.RIGHT) != 0)  lineX= -lineLen;
                else if ((anchor &Graphics.HCENTER) != 0) lineX= -(lineLen>>1);
                GMIDlet.graphics.drawLine(lineX, 0, lineX+lineLen, 0);
                break;
            }
            default:
                break;
            }
            // Nested drawables paint their own texts, so valueIndices are skipped, and the label
            // shift is undone before returning.
            if (kind == 0 && (this.value instanceof Drawable || this.value instanceof Drawable[])) {
                g.translate(0, -len);
                return;
            }
        }
        // Texts from screenTexts are drawn even when value was drawn as well.
        if (valueIndices != null)
        switch (kind) {
        case 0:
            // index picks among several indices when it is in range; otherwise the first index is
            // used.
            if (valueIndices.length > 1 && index < valueIndices.length)
                 GMIDlet.drawText(fontType, MainCanvas.screenTexts[valueIndices[index]], offsetX, offsetY, anchor);
            else
            	GMIDlet.drawText(fontType, MainCanvas.screenTexts[valueIndices[0]], offsetX, offsetY, anchor);
            break;
        case 1:
            GMIDlet.drawText(fontType, MainCanvas.screenTexts[valueIndices[0]], offsetX, offsetY, anchor);
            break;
        case 8: {
                int lineY= 0;
                int lHeight= GMIDlet.getLineHeight(fontType) +3;
                for (int a= 0; a<valueIndices.length; a++) {
                    GMIDlet.drawText(fontType, MainCanvas.screenTexts[valueIndices[a]], offsetX, offsetY+lineY, anchor);
                    lineY+= lHeight;
                }
                break;
            }
        default:
            break;
        }
        g.translate(0, -len);
    }
    
    /**
     * Kinds 3, 0, 8 and 9 count as textual.
     */
    public final boolean isTextual() {
        return kind == 3 || kind == 0 || kind == 8 || kind == 9;
    }

    /**
     * Returns vertical extent: text counts by line height and a sprite by its up and down
     * distances, plus line height + 3 when there is a label.
     */
    public final int getWidth() {
         int len= 0;
         if (dependentIndex != -1)
             len= GMIDlet.getLineHeight(fontType) +3;
         if (this.value != null) {
            switch (kind) {
            case 0:
            case 1:
                if (this.value instanceof Drawable)
                    return len+((Drawable) this.value).getWidth();
                if (this.value instanceof Drawable[])
                    return len+((Drawable[]) this.value)[index].getWidth();
                // A single text line of kind 0 or 1 is one line height tall.
                return len+GMIDlet.getLineHeight(fontType);
            // Kind 4 values that are neither byte[] nor Object[] fall through to the sprite case
            // and are measured by the actor's up and down distances.
            case 4:
                if (this.value instanceof byte[]) {
                    if (((byte[]) this.value).length == 2)
                        return len+GMIDlet.getImageWidth( ((byte[]) this.value)[0]);
                    // Cell descriptors divide the image width by byte 2: a 60-pixel image with
                    // byte 2 of 3 gives 20.
                    return len+GMIDlet.getImageWidth( ((byte[]) this.value)[0] )/ ((byte[]) this.value)[2];
                }
                if (this.value instanceof Object[]) { // text vedle obrazku
                    byte[] img= (byte[]) ((Object[]) this.value)[1];
                    // Text beside an image takes the larger of one text line and the image
                    // measure.
                    return len+Math.max(GMIDlet.getLineHeight(fontType), img.length == 2 ? GMIDlet.getImageWidth(img[0]) : GMIDlet.getImageWidth(img[0])/img[2]);
                }
                // jinak pokracuje jako sprite
            case 6: return (len-
            		((Actor) this.value).upDistance()+((Actor) this.value).downDistance());  
            case 7: {
                // Kind 7 starts 2 below the label height and adds a line when the two texts wrap,
                // using the same test as paint.
                len-= 2;
                String[] lines= (String[]) this.value;
                if (GMIDlet.measureText(fontType, lines[0]) + GMIDlet.measureText(fontType, lines[1]) > offsetX+index)
                    len+= GMIDlet.getLineHeight(fontType);
                return len+GMIDlet.getLineHeight(fontType);
            }
            case 8:
                // Each line adds its height plus 3, as paint spaces them: 3 lines of height 10
                // give 39.
                return len+((String[]) this.value).length*(GMIDlet.getLineHeight(fontType)+3);
            case 9: {
                // A row is as tall as its tallest item.
                int max= 0;
                Drawable[] t= ((Drawable[]) this.value);
                for (int i= 0; i<t.length; i++) {
                    int itemLen;
                    if ((itemLen= t[i].getWidth()) > max) max= itemLen;
                }
                return len+max;
            }
            // A line is 1 tall, label or not.
            case 10:  return 1;
            default:
                break;
            }
        }
        // Reached when value is null or its kind has no case above.
        if (valueIndices != null)
        switch (kind) {
        case 0:
        case 1:
            return len+GMIDlet.getLineHeight(fontType);
        case 8:
            return len+valueIndices.length*(GMIDlet.getLineHeight(fontType)+3);
        default:
            break;
        }
        return len;
    }

    /**
     * Returns horizontal extent: text widths from measureText, summed across a kind 9 row, and
     * never less than the label's width.
     */
    public final int getHeight() {
        int len= 0;

        switch (kind) {
        case 0:
        case 1:
            if (value != null) {
            	if (value instanceof String)
                    len= GMIDlet.measureText(fontType, (String) this.value);
                else if (value instanceof String[])
                    len= GMIDlet.measureText(fontType, ((String[]) this.value)[index]);
                else if (value instanceof Drawable)
                    len= ((Drawable) this.value).getHeight();
                else if (value instanceof Drawable[])
                    len= ((Drawable[]) this.value)[index].getHeight();
                // A set value takes precedence over valueIndices.
                break;
        	}
            if (valueIndices != null) {
                if (valueIndices.length > 1 && index < valueIndices.length)
                    len= GMIDlet.measureText(fontType, MainCanvas.screenTexts[valueIndices[index]]);
                else
                    len= GMIDlet.measureText(fontType, MainCanvas.screenTexts[valueIndices[0]]);
            }
            break;
        case 4:
            if (value != null) {
                int textLen= 0;
                byte[] img;
                if (value instanceof byte[])
                    img= ((byte[]) value);
                else {
                    // Object[] values hold the text at 0 and the image descriptor at 1; the text
                    // width is added to the image measure.
                    textLen= GMIDlet.measureText(fontType, (String) ((Object[]) value)[0]);
                    img= ((byte[]) ((Object[]) value)[1]);
                }
                if (img.length == 2)
                   len= textLen+GMIDlet.getImageHeight(img[0]);
                else
                   len= textLen+GMIDlet.getImageHeight(img[0]) /img[1];
            }
            break;
        case 8:
            if (value != null) {
                // The widest line wins.
                String[] lines= (String[]) this.value;
                for (int a= 0; a<lines.length; a++)
                    len= Math.max(len, GMIDlet.measureText(fontType, lines[a]));
            }
            break;
        case 9: {
            Drawable[] t= ((Drawable[]) this.value);
            // Row width is the sum of the item widths, matching the shifts in paint.
            for (int i= 0; i<t.length; i++)
                len+= t[i].getHeight();
            break;
        }
        case 10:
            // A line's extent is its stored length.
            len= ((int[]) this.value)[0];
            break;
		default: break;
        }
        // A label wider than the item widens it.
        if (dependentIndex != -1) 
        	len= Math.max(len, GMIDlet.measureText(fontType, MainCanvas.screenTexts[dependentIndex]));
        return len;
    }
}
