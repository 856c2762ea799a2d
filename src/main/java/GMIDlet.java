/*
 * Acts as the MIDlet entry point and as a static store shared by the game: an image table, the
 * sound and level option bits, bitmap font metrics and track records. allocateImages must run
 * before any loader, because it sizes images and imageFlags and fixes the font block that loadFont
 * walks. loadImageFrames and readImage fill image slots from a DataInputStream. loadFont then
 * reads per-font metrics that drawText, measureText and getLineHeight consult. All drawing goes
 * through the static graphics field, which must be non-null before any draw call.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class GMIDlet extends MIDlet implements PlayerListener {
    public static final byte[] keyCodes = new byte[15];
    public static Graphics graphics;
    private static Display display;
    private static MainCanvas gameCanvas;
    /**
     * Both bounds stay at Integer.MAX_VALUE until allocateImages runs, so loadFont computes a font
     * count of 0 and reads no font images if called too early.
     */
    public static int totalImages = Integer.MAX_VALUE;
    public static int imageOffset = Integer.MAX_VALUE;
    public static boolean soundActive = false;
    public static Image[] images;
    /**
     * One entry per image slot: the low bits hold the frame count written by loadImageFrames, and
     * the sign bit is set when the image header has bit 4.
     */
    public static byte[] imageFlags;
    /**
     * Indexed by the sound option value minus one, so values 1, 2 and 3 select 33, 66 and 100.
     */
    public static final byte[] volumeLevels = new byte[] {(byte)33, (byte)66, (byte)100};
    /**
     * 127 starts with the sound option bits (mask 3) at 3, the level bits (mask 48) at 3 and bit
     * 64 set.
     */
    public static byte soundFlags = (byte)127;
    public static Object[] cache;
    private static Player player;
    /**
     * -1 means no player is held; playerUpdate resets it to -1 after releasing the player.
     */
    public static int playerState = -1;
    /**
     * charMapFrom, charMapTo and charMapFlags are parallel: the character at position i of
     * charMapFrom is drawn as the character at i of charMapTo, with accent code charMapFlags[i].
     */
    private static String charMapFrom;
    private static String charMapTo;
    private static byte[] charMapFlags;
    private static String[] charNames;
    /**
     * -1 marks a proportional font whose widths come from charGlyphWidths; any other value is the
     * fixed cell width in pixels.
     */
    private static byte[] charFixedWidth;
    private static byte[] charHeights;
    private static byte[] baseHeights;
    private static byte[] charXOffset;
    private static byte[] charAscent;
    private static byte[] charDescent;
    private static byte[][] charGlyphWidths;
    private static boolean[] uppercaseOnly;
    private static boolean[] charItalic;
    private static byte[] spaceWidths;
    private static byte[] charSpacing;
    /**
     * Five bytes per record: four bytes copied from the stream followed by an absolute image
     * index.
     */
    public static byte[] trackData;

    public final void startApp() throws MIDletStateChangeException {
        // The null check keeps a resume after pauseApp from building and starting a second canvas.
        if(display == null) {
            display = Display.getDisplay(this);
            gameCanvas = new MainCanvas(this);
            gameCanvas.setFullScreenMode(true);
            gameCanvas.start();
        }
    }

    public final void pauseApp() {
        if(gameCanvas != null) {
            gameCanvas.hideNotify();
        }
    }

    public final void destroyApp(boolean unconditional) {
        this.stopPlayback();
    }

    public final void stopPlayback() {
        // The run state is cleared before sounds are stopped.
        MainCanvas.runState = -1;
        stopAllSounds();
    }

    public static final String[] readStringArray(DataInputStream in) throws IOException {
        short count;
        // The count is a signed short read first; a negative value makes the array allocation
        // throw.
        String[] strings = new String[count = in.readShort()];

        for(int index = 0; index < count; ++index) {
            strings[index] = in.readUTF();
        }

        return strings;
    }

    /**
     * Lays the table out as [0, offset) general images, [offset, offset + fontImages) font images,
     * then extra images. Example: offset 10, fontImages 3 and extraImages 5 give 18 slots and
     * totalImages 13.
     */
    public static final void allocateImages(int offset, int fontImages, int extraImages) {
        imageOffset = offset;
        totalImages = offset + fontImages;
        images = new Image[offset + fontImages + extraImages];
        imageFlags = new byte[images.length];
    }

    public static final int getImageWidth(int index) {
        return images[index].getWidth();
    }

    public static final int getImageHeight(int index) {
        return images[index].getHeight();
    }

    /**
     * Reads one image block: a header byte, a short data length, the base image bytes, then for
     * multi-frame blocks a short frame count and one patch list per later frame. A patch list is a
     * count byte (when it is zero, a short count follows) and then three-byte patches, a short
     * offset and a byte value. A negative frameIndex creates every frame in consecutive slots
     * starting at index; otherwise only the requested frame is built into slot index. Either way
     * the whole block is consumed.
     */
    public static final void loadImageFrames(DataInputStream in, int index, int frameIndex) throws IOException {
        byte header = in.readByte();
        short dataLength = in.readShort();
        int singleFrame = 0;
        // With header bit 2 clear the block holds one frame and no frame count, so any requested
        // frame collapses to 0.
        if((header & 2) == 0) {
            singleFrame = 1;
            frameIndex = 0;
        }

        // An empty block returns before reading further and leaves imageFlags untouched.
        if(dataLength == 0) {
            return;
        }

        byte[] baseData = new byte[dataLength];
        in.readFully(baseData);
        short frameCount = 1;
        if(singleFrame == 0) {
            frameCount = in.readShort();
        }

        int current;
        int patchCount;
        int patch;
        if(frameIndex < 0) {
            // every frame is created; later frames are byte patches applied to the first one
            current = index;
            byte[] frameData = new byte[dataLength];
            short frame = 0;

            while(true) {
                if(frame >= frameCount) {
                    break;
                }

                // Each frame restarts from the base bytes, so patches are not cumulative across
                // frames.
                System.arraycopy(baseData, 0, frameData, 0, baseData.length);
                if(frame > 0) {
                    if((patchCount = Actor.toUnsigned(in.readByte())) == 0) {
                        patchCount = in.readShort();
                    }

                    for(patch = 0; patch < patchCount; ++patch) {
                        frameData[in.readShort()] = in.readByte();
                    }
                }

                // Occupied slots are kept as they are, but their patch data has still been read,
                // so the stream stays aligned.
                if(images[current] == null) {
                    Image image = Image.createImage(frameData, 0, frameData.length);
                    images[current] = image;

                    try {
                        // Each image creation is followed by a 50 ms pause.
                        Thread.sleep(50L);
                    } catch (InterruptedException e) {
                    }
                }

                ++current;
                ++frame;
            }
        } else {
            // only the requested frame is created; the patches of the others are skipped
            current = 0;
            // Example frameIndex 3: frames 1 and 2 have their patches skipped, then frame 3's
            // patches are written into baseData and the loop ends with current at 3.
            if(frameIndex > 0) {
                while(true) {
                    ++current;
                    if(current >= frameIndex) {
                        if((patchCount = Actor.toUnsigned(in.readByte())) == 0) {
                            patchCount = in.readShort();
                        }

                        for(patch = 0; patch < patchCount; ++patch) {
                            baseData[in.readShort()] = in.readByte();
                        }
                        break;
                    }

                    if((patchCount = Actor.toUnsigned(in.readByte())) == 0) {
                        patchCount = in.readShort();
                    }

                    // Each patch is a short offset plus a byte value, hence three bytes per patch.
                    in.skipBytes(patchCount * 3);
                }
            }

            if(images[index] == null) {
                Image image = Image.createImage(baseData, 0, baseData.length);

                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                }

                images[index] = image;
            }

            // Skips the patch lists of the frames after the chosen one (from 1 onward when
            // frameIndex is 0), leaving the stream at the end of the block.
            while(true) {
                ++current;
                if(current >= frameCount) {
                    break;
                }

                if((patchCount = Actor.toUnsigned(in.readByte())) == 0) {
                    patchCount = in.readShort();
                }

                in.skipBytes(patchCount * 3);
            }
        }

        imageFlags[index] = (byte)frameCount;
        if((header & 4) != 0) {
            // OR-ing -128 sets the sign bit, marking the image without changing the frame count
            // held in the low bits.
            imageFlags[index] |= -128;
        }
    }

    /**
     * Reads a header byte that is ignored, a short length and the encoded image. A negative index
     * only returns the image and leaves the table alone. A non-negative index clears the slot
     * first, so a length of 0 or less leaves it null and returns null.
     */
    public static final Image readImage(DataInputStream in, int index) throws IOException {
        Image image = null;
        if(index >= 0) {
            images[index] = null;
        }

        in.readByte();
        short length;
        if((length = in.readShort()) > 0) {
            byte[] data = new byte[length];
            in.readFully(data, 0, length);
            image = Image.createImage(data, 0, length);

            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
            }

            if(index >= 0) {
                images[index] = image;
            }
        }

        return image;
    }

    public static final void drawImage(Image image, int x, int y, int anchor) {
        graphics.drawImage(image, x, y, anchor);
    }

    public static final void drawStoredImage(int index, int x, int y, int anchor) {
        graphics.drawImage(images[index], x, y, anchor);
    }

    public static final void drawImageCell(int index, int x, int y, int columns, int rows, int column, int row) {
        Image image = images[index];
        // Cell sizes use integer division, so for a 100-pixel-wide image split into 3 columns the
        // cells are 33 pixels wide and the last pixel column is never drawn.
        int cellWidth = image.getWidth() / columns;
        int cellHeight = image.getHeight() / rows;
        graphics.drawRegion(image, column * cellWidth, row * cellHeight, cellWidth, cellHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static final void drawImageRegion(int index, int x, int y, int srcX, int srcY, int width, int height, int transform) {
        Image image = images[index];
        graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static final int getLevelOption() {
        // Reads bits 4 and 5; with the initial flags 127 this gives (127 & 48) >> 4 = 3.
        return (soundFlags & 48) >> 4;
    }

    public static final void setLevelOption(int level) {
        // -49 is ~48, clearing the two level bits before the new value is OR-ed in; only the low
        // two bits of level are kept, so 5 is stored as 1.
        soundFlags = (byte)(soundFlags & -49);
        soundFlags = (byte)(soundFlags | (level & 3) << 4);
    }

    /**
     * option is a bit mask. For any option other than 3, a non-zero value becomes -1 so that
     * option & value sets exactly the option's bits, and 0 clears them. Option 3 stores value
     * itself in bits 0-1; it must be 0 to 3, since values 1 to 3 index volumeLevels. Example:
     * value 2 stores 2 and sets the default volume to 66, then either retunes the sound that is
     * playing or, with no game state and soundActive set, starts sound 0.
     */
    public static final void setSoundOption(int option, int value) {
        if(option != 3 && value != 0) {
            value = -1;
        }

        soundFlags = (byte)(~option & soundFlags | (byte)(option & value));
        if(option == 3) {
            if(value == 0) {
                stopAllSounds();
            } else {
                SoundPlayer.defaultVolume = volumeLevels[value - 1];
                if(SoundPlayer.currentSound != -1) {
                    SoundPlayer.setVolume(SoundPlayer.currentSound, volumeLevels[value - 1]);
                } else if(MainCanvas.gameState == null && soundActive) {
                    playSound(0);
                }
            }
        }
    }

    public static final int isOptionEnabled(int option) {
        if(option == 3) {
            // Option 3 returns the stored two-bit value (0 to 3); every other option is reduced to
            // 1 or 0.
            return option & soundFlags;
        } else {
            return (option & soundFlags) > 0?1:0;
        }
    }

    public static final void stopAllSounds() {
        SoundPlayer.stopAll();
    }

    public static final void playSound(int sound) {
        // Sound option 0 silences everything.
        if((soundFlags & 3) == 0) {
            return;
        }

        // While screenState is 1, sounds 10 and 11 always pass. Of the others, only 5 through 9
        // pass with bit 64 clear, and only 1 with it set.
        if(MainCanvas.screenState == 1 && sound != 10 && sound != 11) {
            if((soundFlags & 64) == 0) {
                if(sound < 5 || sound > 9) {
                    return;
                }
            } else if(sound != 1) {
                return;
            }
        }

        SoundPlayer.play(sound);
    }

    public final void playerUpdate(Player source, String event, Object eventData) {
        // A state of -1, 0 or 1 keeps the player at end of media; any other state releases it.
        if(event == END_OF_MEDIA && playerState != -1 && playerState != 0 && playerState != 1) {
            // Deallocation and closing each have their own try, so a failure in one still lets the
            // other run and the reference be cleared.
            try {
                player.deallocate();
            } catch (Exception e) {
            }

            try {
                player.close();
            } catch (Exception e) {
            }

            player = null;
            playerState = -1;
        }

    }

    /**
     * Needs allocateImages first, since the font slots are [imageOffset, totalImages). All font
     * images come first, then the character map, accent flags and one record per image: a symbol
     * string followed by tagged properties. Arrays are indexed by font slot relative to
     * imageOffset; a multi-frame image fills several slots that share one record.
     */
    public static final void loadFont(DataInputStream in) throws IOException {
        int fontCount = totalImages - imageOffset;
        int font = 0;

        while(font < fontCount) {
            loadImageFrames(in, imageOffset + font, -1);
            // Advancing by the stored frame count skips the slots that loadImageFrames just filled
            // with later frames of the same image.
            font += imageFlags[imageOffset + font];
        }

        charMapFrom = in.readUTF();
        charMapTo = in.readUTF();
        charMapFlags = new byte[in.readShort()];
        in.readFully(charMapFlags, 0, charMapFlags.length);
        // This short and the one read after the arrays are allocated are read and ignored.
        in.readShort();
        charNames = new String[fontCount];
        charHeights = new byte[fontCount];
        charFixedWidth = new byte[fontCount];
        baseHeights = new byte[fontCount];
        charXOffset = new byte[fontCount];
        charAscent = new byte[fontCount];
        charDescent = new byte[fontCount];
        uppercaseOnly = new boolean[fontCount];
        charItalic = new boolean[fontCount];
        charGlyphWidths = new byte[fontCount][];
        charSpacing = new byte[fontCount];
        spaceWidths = new byte[fontCount];
        in.readShort();

        for(font = 0; font < fontCount; ++font) {
            int imageIndex = font + imageOffset;
            int copies = imageFlags[imageIndex];

            charNames[font] = in.readUTF();
            int nameLength = charNames[font].length();
            baseHeights[font] = charHeights[font] = (byte)images[imageIndex].getHeight();
            // Line height defaults to the glyph height plus a quarter: 16 becomes 16 + 4 = 20,
            // unless property 4 overrides it.
            charHeights[font] = (byte)(charHeights[font] + (charHeights[font] >> 2));
            uppercaseOnly[font] = false;
            charGlyphWidths[font] = null;
            charSpacing[font] = 0;
            int propertyCount = in.readShort();

            // Each property is a tag byte and its value; unknown tags carry no value, and
            // properties absent from the stream keep the zero of the freshly allocated arrays.
            while(--propertyCount >= 0) {
                switch(in.readByte()) {
                    case 0:
                        uppercaseOnly[font] = in.readBoolean();
                        break;
                    case 1:
                        charGlyphWidths[font] = new byte[in.readShort()];
                        in.readFully(charGlyphWidths[font]);
                        break;
                    case 2:
                        charSpacing[font] = in.readByte();
                        break;
                    case 3:
                        charDescent[font] = in.readByte();
                        break;
                    case 4:
                        charHeights[font] = in.readByte();
                        break;
                    case 5:
                        charXOffset[font] = in.readByte();
                        break;
                    case 6:
                        charAscent[font] = in.readByte();
                        break;
                    case 7:
                        charItalic[font] = in.readByte() != 0;
                        break;
                    case 8:
                        spaceWidths[font] = in.readByte();
                }
            }

            // With glyph widths present the font is proportional; a space width that is not
            // positive falls back to the width of glyph 0.
            if(charGlyphWidths[font] != null) {
                charFixedWidth[font] = -1;
                if(spaceWidths[font] <= 0) {
                    spaceWidths[font] = charGlyphWidths[font][0];
                }
            } else if(uppercaseOnly[font]) {
                // Fixed cells are the image width divided by the letter count plus the symbol
                // count: for example 300 / (50 + 10) = 5 pixels with ten symbols.
                charFixedWidth[font] = (byte)(images[imageIndex].getWidth() / (25 + nameLength));
            } else {
                charFixedWidth[font] = (byte)(images[imageIndex].getWidth() / (50 + nameLength));
            }

            // further frames of the same font image share the settings just read
            for(; copies > 1; --copies) {
                ++font;
                charNames[font] = charNames[font - 1];
                charHeights[font] = charHeights[font - 1];
                charFixedWidth[font] = charFixedWidth[font - 1];
                baseHeights[font] = baseHeights[font - 1];
                uppercaseOnly[font] = uppercaseOnly[font - 1];
                charGlyphWidths[font] = charGlyphWidths[font - 1];
                charSpacing[font] = charSpacing[font - 1];
                spaceWidths[font] = spaceWidths[font - 1];
                charXOffset[font] = charXOffset[font - 1];
                charAscent[font] = charAscent[font - 1];
                charDescent[font] = charDescent[font - 1];
                charItalic[font] = charItalic[font - 1];
            }
        }

    }

    public static final void drawText(int font, String text, int x, int y, int anchor) {
        // An out-of-range font slot draws nothing.
        if(imageOffset + font >= images.length) {
            return;
        }

        Image fontImage = images[imageOffset + font];
        byte ascent = charAscent[font];
        byte descent = charDescent[font];
        boolean upperOnly = uppercaseOnly[font];
        // RIGHT and HCENTER shift x by the full or half measured width; BOTTOM and VCENTER shift y
        // by the full or half line height.
        if((anchor & Graphics.RIGHT) != 0) {
            x -= measureText(font, text);
        } else if((anchor & Graphics.HCENTER) != 0) {
            x -= measureText(font, text) >> 1;
        }

        if((anchor & Graphics.BOTTOM) != 0) {
            y -= charHeights[font];
        } else if((anchor & Graphics.VCENTER) != 0) {
            y -= charHeights[font] >> 1;
        }

        int accentY = 0;
        byte spaceAdvance;
        byte glyphWidth = spaceAdvance = charFixedWidth[font] != -1?charFixedWidth[font]:spaceWidths[font];
        byte glyphHeight = baseHeights[font];
        int glyphIndex = 0;
        byte spacing = charSpacing[font];
        int length = text.length();
        // Glyphs are laid out as A-Z at 0-25, a-z at 26-51, then the characters of charNames from
        // 52. Uppercase-only fonts have no lowercase block, so their symbols start at 26.
        int glyphCount = charFixedWidth[font] != -1?0:charGlyphWidths[font].length;
        int symbolBase = 52;
        if(upperOnly) {
            symbolBase = 26;
        }

        for(int position = 0; position < length; ++position) {
            char ch = text.charAt(position);
            if(upperOnly && (ch >= 'A' && ch <= 'Z' || ch >= 'a' && ch <= 'z')) {
                ch = Character.toUpperCase(ch);
            }

            boolean lowerCase = false;
            byte accent = 0;
            // Characters above 'z' found in charMapFrom are drawn as their base character from
            // charMapTo plus the accent code.
            if(ch > 'z') {
                int mapLength = charMapFrom.length();

                for(int mapIndex = 0; mapIndex < mapLength; ++mapIndex) {
                    if(charMapFrom.charAt(mapIndex) == ch) {
                        ch = charMapTo.charAt(mapIndex);
                        accent = charMapFlags[mapIndex];
                        if(upperOnly) {
                            ch = Character.toUpperCase(ch);
                        }
                        break;
                    }
                }
            }

            if(ch >= 'A' && ch <= 'Z') {
                glyphIndex = ch - 'A';
                if(upperOnly) {
                    lowerCase = true;
                }
            } else if(ch >= 'a' && ch <= 'z') {
                lowerCase = true;
                glyphIndex = ch - 'a' + 26;
            } else {
                if(ch == ' ') {
                    // A space draws nothing and advances by the space width plus the spacing.
                    x += spaceAdvance + spacing;
                    continue;
                }

                int symbolCount = charNames[font].length();
                char upper = Character.toUpperCase(ch);
                // A character that matches no symbol falls back to glyph 0.
                glyphIndex = 0;
                if(upperOnly) {
                    if(ch == 223) {
                        upper = 223;
                    } else if(ch == 231) {
                        upper = 199;
                    }
                }

                for(int symbolIndex = 0; symbolIndex < symbolCount; ++symbolIndex) {
                    char symbol;
                    if((symbol = charNames[font].charAt(symbolIndex)) == ch || upperOnly && symbol == upper) {
                        glyphIndex = symbolIndex + symbolBase;
                        break;
                    }
                }
            }

            int srcX;
            if(charFixedWidth[font] == -1) {
                srcX = 0;
                int glyph;

                // Sums the widths of the glyphs before glyphIndex: widths 4, 5, 3 with glyphIndex
                // 2 give srcX 9 and width 3. An index of glyphCount or more leaves the loop at
                // once and draws glyph 0.
                for(glyph = 0; glyphIndex > glyph && glyphIndex < glyphCount; ++glyph) {
                    srcX += charGlyphWidths[font][glyph];
                }

                glyphWidth = charGlyphWidths[font][glyph];
            } else {
                srcX = glyphIndex * glyphWidth;
            }

            graphics.drawRegion(fontImage, srcX, 0, glyphWidth, glyphHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
            if(accent > 0) {
                int accentX = glyphWidth >> 1;
                int accentSlot = 4;
                // The accent code picks a slot counted from the right end of the font image: codes
                // 4-5 use slot 3, 6-7 slot 2, above 7 slot 1, and the remaining codes slot 4.
                if(accent != 4 && accent != 5) {
                    if(accent != 6 && accent != 7) {
                        if(accent > 7) {
                            accentSlot = 1;
                        }
                    } else {
                        accentSlot = 2;
                    }
                } else {
                    accentSlot = 3;
                }

                // accent glyphs are stored at the end of the font image
                byte accentWidth;
                int accentSrcX;
                if(charFixedWidth[font] == -1) {
                    accentWidth = charGlyphWidths[font][glyphCount - accentSlot];
                    accentSrcX = fontImage.getWidth();

                    for(; accentSlot > 0; --accentSlot) {
                        accentSrcX -= charGlyphWidths[font][glyphCount - accentSlot];
                    }
                } else {
                    accentWidth = glyphWidth;
                    // Example with fixed width 6, an image 300 wide and slot 3: the accent starts
                    // at 300 - 18 = 282.
                    accentSrcX = fontImage.getWidth() - accentWidth * accentSlot;
                }

                // Odd codes 3, 5, 7 and 9 take the lower half of the accent cell; the others take
                // the upper half.
                if(accent == 3 || accent == 5 || accent == 7 || accent == 9) {
                    accentY = glyphHeight >> 1;
                }

                if(accent == 2) {
                    accentX += accentWidth >> 1;
                }

                accentX += charXOffset[font];
                // Letters flagged lowercase, and every letter in an uppercase-only font, place the
                // accent from the ascent, the rest from the descent. The HCENTER | BOTTOM anchor
                // puts the accent's bottom one pixel above that offset.
                int accentOffsetY = descent;
                if(lowerCase || upperOnly) {
                    accentOffsetY = ascent;
                }

                --accentOffsetY;
                graphics.drawRegion(fontImage, accentSrcX, accentY, accentWidth, glyphHeight >> 1, 0, x + accentX, y + accentOffsetY, Graphics.HCENTER | Graphics.BOTTOM);
                // Reset so the next accented character starts from the upper half again.
                accentY = 0;
            }

            x += glyphWidth + spacing;
        }

    }

    /**
     * Sums measureChar per character, so an unloaded font yields -1 per character rather than 0.
     */
    public static final int measureText(int font, String text) {
        int width = 0;
        int length = text.length();

        for(int position = 0; position < length; ++position) {
            width += measureChar(font, text.charAt(position));
        }

        return width;
    }

    /**
     * Returns -1 before fonts are loaded or for an out-of-range slot. Fixed-width fonts return the
     * cell width plus spacing. Proportional fonts return one glyph width plus spacing, found with
     * the same glyph layout and character map as drawText; a space returns the space width alone.
     */
    public static final int measureChar(int font, char ch) {
        if(charGlyphWidths != null && font < charGlyphWidths.length) {
            boolean upperOnly = uppercaseOnly[font];
            int width = charFixedWidth[font];
            int glyphIndex = 0;
            if(width == -1) {
                if(ch > 'z') {
                    int mapLength = charMapFrom.length();

                    for(int mapIndex = 0; mapIndex < mapLength; ++mapIndex) {
                        if(charMapFrom.charAt(mapIndex) == ch) {
                            ch = charMapTo.charAt(mapIndex);
                            break;
                        }
                    }
                }

                if(uppercaseOnly[font] && (ch >= 'A' && ch <= 'Z' || ch >= 'a' && ch <= 'z')) {
                    ch = Character.toUpperCase(ch);
                }

                if(ch >= 'A' && ch <= 'Z') {
                    glyphIndex = ch - 'A';
                } else if(ch >= 'a' && ch <= 'z') {
                    glyphIndex = ch - 'a' + 26;
                    if(upperOnly) {
                        glyphIndex -= 26;
                    }
                } else {
                    if(ch == ' ') {
                        return spaceWidths[font];
                    }

                    int symbolCount = charNames[font].length();

                    for(int symbolIndex = 0; symbolIndex < symbolCount; ++symbolIndex) {
                        if(charNames[font].charAt(symbolIndex) == ch) {
                            if(upperOnly) {
                                glyphIndex = symbolIndex + 26;
                            } else {
                                glyphIndex = symbolIndex + 52;
                            }
                            break;
                        }
                    }
                }

                width = charGlyphWidths[font][glyphIndex] + charSpacing[font];
            } else {
                width += charSpacing[font];
            }

            return width;
        } else {
            return -1;
        }
    }

    public static final int getLineHeight(int font) {
        // -1 signals that no font metrics are loaded or the slot is out of range.
        return charHeights != null && font < charHeights.length?charHeights[font]:-1;
    }

    /**
     * A leading short gives the total record count, then a short group count. Each group has a
     * short entry count and a byte image index relative to totalImages, and every entry is four
     * raw bytes. Example: totalImages 13 and a stored 2 give image 15. The entry counts must add
     * up to no more than the total, or the copy runs past the array.
     */
    public static final void loadTrackData(DataInputStream in) throws IOException {
        trackData = new byte[in.readShort() * 5];
        int offset = 0;

        for(int groups = in.readShort(); groups > 0; --groups) {
            short entryCount = in.readShort();
            byte imageIndex = (byte)(in.readByte() + totalImages);

            for(int entry = entryCount; entry > 0; --entry) {
                in.readFully(trackData, offset, 4);
                offset += 4;
                trackData[offset++] = imageIndex;
            }
        }

    }
}
