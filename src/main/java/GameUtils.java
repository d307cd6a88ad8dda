/*
 * Static helpers for a MIDP game, all sharing state through static fields here and in GameData and
 * GameScreen. Binary resources are read through one shared stream: openResource opens it and reads
 * a 4-byte length header, the private readers decode length-prefixed arrays from it while
 * advancing readPos, and closeStream must end each pass. Save data lives in record 1 of one record
 * store. Images are reference-counted. Indices of 54 and up name sub-regions of loaded images, so
 * acquireImage must come before any draw or size query of an index. Music plays from resource
 * bytes that loadSoundData must cache beforehand.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public final class GameUtils {
    /**
     * Colour of the shadow or outline pass in drawStyledString. Like any int static it starts at 0
     * for each channel until setShadowColor runs.
     */
    public static int shadowRed;
    public static int shadowGreen;
    public static int shadowBlue;
    /**
     * The one stream that every reader here uses. It is null after closeStream.
     */
    public static InputStream inputStream;
    /**
     * Bytes consumed since the header. openResource resets it to 0 after reading the 4 header
     * bytes.
     */
    public static int readPos;
    public static int resourceLength;
    /**
     * Scratch buffer reused by readByte and readShort. Each call overwrites it, so its contents
     * are valid only until the next read.
     */
    private static byte[] readBuffer = new byte[4];
    /**
     * Held only while a load or save is in progress. It is set back to null after closing, so
     * closeRecordStore can tell whether cleanup is still needed.
     */
    public static RecordStore recordStore;
    public static Random random = new Random(System.currentTimeMillis());

    public static void setShadowColor(int red, int green, int blue) {
        shadowRed = red;
        shadowGreen = green;
        shadowBlue = blue;
    }

    /**
     * Loops because InputStream.read may return fewer bytes than asked. It stops once length bytes
     * arrive or a read yields 0 or less. An IOException is swallowed, so the buffer may be only
     * partly filled and keeps its earlier contents beyond that point.
     */
    private static void readFully(InputStream stream, byte[] buffer, int offset, int length) {
        try {
            int total = 0;
            int bytesRead;
            do {
                bytesRead = stream.read(buffer, total + offset, length - total);
                total += bytesRead;
            } while ((bytesRead > 0) && (total < length));
        } catch (IOException e) {
        }
    }

    /**
     * The leading slash resolves the name from the jar root. The 4-byte header is decoded by
     * GameData.readInt and returned as the payload length, so callers such as loadSoundData can
     * size a buffer before reading.
     */
    public static int openResource(int index) {
        inputStream = new DataInputStream(GameScreen.instance.getClass().
            getResourceAsStream("/" + GameData.resourceFileNames[index]));
        byte[] header = new byte[4];
        readFully(inputStream, header, 0, 4);
        resourceLength = GameData.readInt(header, 0);
        readPos = 0;
        return resourceLength;
    }

    /**
     * Nulling the field makes repeated calls harmless.
     */
    public static void closeStream() {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception e) {
            }

            inputStream = null;
        }
    }

    private static byte readByte() {
        readFully(inputStream, readBuffer, 0, 1);
        ++readPos;
        return readBuffer[0];
    }

    /**
     * Byte order comes from GameData.readShort. readPos advances by 2 to match the bytes consumed.
     */
    private static short readShort() {
        readFully(inputStream, readBuffer, 0, 2);
        readPos += 2;
        return GameData.readShort(readBuffer, 0);
    }

    private static void readBytes(byte[] buffer, int offset, int length) {
        readFully(inputStream, buffer, offset, length);
        readPos += length;
    }

    /**
     * A short count precedes one byte per element, and any nonzero byte becomes true. Unlike the
     * other readers, a count of 0 gives an empty array, not null. A negative count throws
     * NegativeArraySizeException.
     */
    public static boolean[] readBooleanArray() throws IOException {
        boolean[] array = new boolean[readShort()];
        for (int i = 0; i < array.length; ++i) {
            array[i] = readByte() != 0;
        }
        return array;
    }

    /**
     * Format is a short count followed by that many shorts, and a count of 0 returns null. For
     * example, count 2 followed by the values 5 and 9 gives {5, 9}.
     */
    public static short[] readShortArray() throws IOException {
        short length;
        if ((length = readShort()) == 0) {
            return null;
        } else {
            short[] array = new short[length];
            for (int i = 0; i < array.length; ++i) {
                array[i] = readShort();
            }
            return array;
        }
    }

    /**
     * The outer count is followed by one full readShortArray record per row, so rows may differ in
     * length or be null. For example, an outer count of 2, then row 0 with count 0 and row 1 with
     * count 3, gives {null, three shorts}.
     */
    public static short[][] readShortArray2D() throws IOException {
        short length;
        if ((length = readShort()) == 0) {
            return null;
        } else {
            short[][] array = new short[length][];
            for (int i = 0; i < array.length; ++i) {
                array[i] = readShortArray();
            }
            return array;
        }
    }

    /**
     * Same scheme one level deeper: each element is a complete 2D record with its own counts.
     */
    public static short[][][] readShortArray3D() throws IOException {
        short length;
        if ((length = readShort()) == 0) {
            return null;
        } else {
            short[][][] array = new short[length][][];
            for (int i = 0; i < array.length; ++i) {
                array[i] = readShortArray2D();
            }
            return array;
        }
    }

    /**
     * A count of 0 returns null. Otherwise one byte is read per element.
     */
    public static byte[] readByteArray() throws IOException {
        short length;
        if ((length = readShort()) == 0) {
            return null;
        } else {
            byte[] array = new byte[length];
            for (int i = 0; i < array.length; ++i) {
                array[i] = readByte();
            }
            return array;
        }
    }

    /**
     * Each row is a complete readByteArray record, so any row may be null.
     */
    public static byte[][] readByteArray2D() throws IOException {
        short length;
        if ((length = readShort()) == 0) {
            return null;
        } else {
            byte[][] array = new byte[length][];
            for (int i = 0; i < array.length; ++i) {
                array[i] = readByteArray();
            }
            return array;
        }
    }

    private static byte[][][] readByteArray3D() throws IOException {
        short length;
        if ((length = readShort()) == 0) {
            return null;
        } else {
            byte[][][] array = new byte[length][][];
            for (int i = 0; i < array.length; ++i) {
                array[i] = readByteArray2D();
            }
            return array;
        }
    }

    private static byte[][][][] readByteArray4D() throws IOException {
        short length;
        if ((length = readShort()) == 0) {
            return null;
        } else {
            byte[][][][] array = new byte[length][][][];
            for (int i = 0; i < array.length; ++i) {
                array[i] = readByteArray3D();
            }
            return array;
        }
    }

    /**
     * Each level nests the one below with its own count, so a zero count at any depth yields null
     * at that position.
     */
    public static byte[][][][][] readByteArray5D() throws IOException {
        short length;
        if ((length = readShort()) == 0) {
            return null;
        } else {
            byte[][][][][] array = new byte[length][][][][];
            for (int i = 0; i < array.length; ++i) {
                array[i] = readByteArray4D();
            }
            return array;
        }
    }

    /**
     * Opens the store without creating it, so a first run lands in the RecordStoreException path
     * and falls back to defaults. Record 1 holds the whole save. The store is closed before
     * GameData.load parses it. A record shorter than getSaveSize counts as a failure. Returns true
     * only when the record was applied; every failure resets GameData instead.
     */
    public static boolean loadRecordStore() {
        boolean error = false;
        try {
            recordStore = RecordStore.openRecordStore("GameTest", false);
            byte[] data = recordStore.getRecord(1);
            recordStore.closeRecordStore();
            recordStore = null;
            if (data.length >= GameData.getSaveSize()) {
                GameData.load(data);
            } else {
                error = true;
            }
        } catch (RecordStoreException e) {
            error = true;
            closeRecordStore();
        }

        if (error) {
            GameData.reset();
        }

        return !error;
    }

    /**
     * Serializes into a buffer of exactly getSaveSize bytes. The store is created if absent. The
     * first save adds the record, and later saves overwrite record 1, matching what
     * loadRecordStore reads.
     */
    public static boolean saveRecordStore() {
        byte[] data = new byte[GameData.getSaveSize()];
        GameData.save(data);
        try {
            recordStore = RecordStore.openRecordStore("GameTest", true);
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(1, data, 0, data.length);
            }

            recordStore.closeRecordStore();
            recordStore = null;
            return true;
        } catch (RecordStoreFullException e) {
            GameScreen.errorState = true;
            GameScreen.errorMessage = GameUtils.selectString(GameData.freeMemoryMessages);
            closeRecordStore();
            return false;
        } catch (RecordStoreException e) {
            closeRecordStore();
            return false;
        }
    }

    // Closes the store that a failed read or write left open
    private static void closeRecordStore() {
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (RecordStoreException e) {
            }
            recordStore = null;
        }
    }


    /**
     * Masking off the top four bits gives a value from 0 to 268435455. Being never negative, it
     * can be used directly with % to pick a range.
     */
    public static int nextRandom() {
        return random.nextInt() & 0x0FFFFFFF;
    }



    /**
     * An out-of-range index returns an empty string instead of throwing.
     */
    public static String getString(int index) {
        if ((index < 0) || (index >= GameData.textTable.length)) {
            return "";
        } else {
            return selectString(GameData.textTable[index]);
        }
    }


    /**
     * Each text entry holds one string per language, picked by GameData.languageIndex.
     */
    public static String selectString(String[] array) {
        return array[GameData.languageIndex];
    }


    public static int getTextWidth(Font font, String text) {
        return font.stringWidth(text);
    }

    public static int getFontHeight(Font font) {
        return font.getHeight();
    }


    /**
     * Style bit 0 enables the shadow pass, and bit 1 turns that pass into a four-way outline; bit
     * 1 alone does nothing. Style 1 draws one copy offset up-left by a pixel. Style 3 draws copies
     * one pixel left, up, right and down. The main text is drawn last so it sits on top. Anchor 0
     * means top-left in MIDP. The Graphics colour is left at the main colour.
     */
    public static void drawStyledString(Graphics g, String text, int x, int y, int red, int green, int blue, int style) {
        boolean shadow = (style & 1) != 0;
        boolean outline = (style & 2) != 0;
        if (shadow) {
            setColorRgb(g, shadowRed, shadowGreen, shadowBlue);
            if (outline) {
                g.drawString(text, x - 1, y, 0);
                g.drawString(text, x, y - 1, 0);
                g.drawString(text, x + 1, y, 0);
                g.drawString(text, x, y + 1, 0);
            } else {
                g.drawString(text, x - 1, y - 1, 0);
            }
        }
        setColorRgb(g, red, green, blue);
        g.drawString(text, x, y, 0);
    }

    /**
     * The packed colour is read with red in the low byte and blue in the high byte, the reverse of
     * Graphics.setColor(int). For example, 0x0000FF gives red 255.
     */
    public static void drawStyledString(Graphics g, String text, int x, int y, int color, int style) {
        drawStyledString(g, text, x, y, color & 0xFF, (color & 0xFF00) >> 8, (color & 0xFF0000) >> 16, style);
    }

    /**
     * Shifts x left by half the text width in the current font. For example, width 40 at x 120
     * draws from x 100.
     */
    public static void drawStyledStringCentered(Graphics g, String text, int x, int y, int red, int green, int blue, int style) {
        drawStyledString(g, text, x - (getTextWidth(g.getFont(), text) >> 1), y, red, green, blue, style);
    }

    public static void drawStyledStringCentered(Graphics g, String text, int x, int y, int color, int style) {
        drawStyledStringCentered(g, text, x, y, color & 0xFF, (color & 0xFF00) >> 8, (color & 0xFF0000) >> 16, style);
    }


    /**
     * Takes the 0xRRGGBB form of Graphics.setColor, unlike the packed form of drawStyledString.
     */
    public static void setColor(Graphics g, int color) {
        g.setColor(color);
    }

    public static void setColorRgb(Graphics g, int red, int green, int blue) {
        g.setColor(red, green, blue);
    }

    public static void fillRect(Graphics g, int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
    }


    /**
     * The resolved image is loaded only when its index is below 36. A region index first maps to
     * its source image through column 0 of its imageRegions row. The regionLoaded flag makes a
     * region count only once against that image however often it is acquired. The file is loaded
     * when the count goes from 0 to 1. A load failure is swallowed, leaving the sprite null.
     */
    public static void acquireImage(int index) {
        if (index < 0) {
            return;
        }

        if (index >= 54) {
            int regionIndex = index - 54;
            index = GameData.imageRegions[regionIndex][0];
            // An already acquired region returns here, before advanceLoading, so it does not
            // advance the loading progress again.
            if (GameData.regionLoaded[regionIndex]) {
                return;
            }
            GameData.regionLoaded[regionIndex] = true;
        }

        if (index < 36) {
            ++GameData.imageRefCounts[index];
            if (GameData.imageRefCounts[index] == 1) {
                try {
                    GameData.sprites[index] = Image.createImage("/" + GameData.resourceFileNames[index]);
                } catch (IOException e) {
                }
            }
        }

        if (GameScreen.loading) {
            GameScreen.advanceLoading();
        }
    }

    /**
     * Mirrors acquireImage. A region releases its image only if it was acquired. The count never
     * drops below 0, and the sprite reference is dropped when the count reaches 0.
     */
    public static void releaseImage(int index) {
        if (index < 0) {
            return;
        }

        if (index >= 54) {
            int regionIndex = index - 54;
            index = GameData.imageRegions[regionIndex][0];
            if (!GameData.regionLoaded[regionIndex]) {
                return;
            }
            GameData.regionLoaded[regionIndex] = false;
        }

        if (GameData.imageRefCounts[index] > 0) {
            --GameData.imageRefCounts[index];
        }

        if (GameData.imageRefCounts[index] == 0) {
            GameData.sprites[index] = null;
        }
    }

    /**
     * Ignores the counts and clears every slot and region flag. It relies on imageRefCounts being
     * at least as long as sprites.
     */
    public static void releaseAllImages() {
        int length = GameData.sprites.length;
        for (int i = 0; i < length; ++i) {
            GameData.sprites[i] = null;
            GameData.imageRefCounts[i] = 0;
        }

        for (int i = 0; i < GameData.regionLoaded.length; ++i) {
            GameData.regionLoaded[i] = false;
        }
    }

    /**
     * A region row holds the image index, srcX, srcY, width, height, flags, and optional x and y
     * offsets that are subtracted from the position. For example, row {2, 16, 0, -1, 8, 1, 4}
     * drawn at x 50 takes image 2 from (16, 0), at full width and 8 high, mirrored, at x 46.
     * Direct indices are drawn whole with a top-left anchor.
     */
    public static void drawImage(Graphics g, int index, int x, int y) {
        if (index < 0) {
            return;
        }

        if (index >= 54) {
            int regionIndex = index - 54;
            index = GameData.imageRegions[regionIndex][0];
            int srcX = GameData.imageRegions[regionIndex][1];
            int srcY = GameData.imageRegions[regionIndex][2];
            int width = GameData.imageRegions[regionIndex][3];
            int height = GameData.imageRegions[regionIndex][4];
            int flags = GameData.imageRegions[regionIndex][5];
            if (GameData.imageRegions[regionIndex].length >= 7) {
                x -= GameData.imageRegions[regionIndex][6];
            }
            if (GameData.imageRegions[regionIndex].length >= 8) {
                y -= GameData.imageRegions[regionIndex][7];
            }

            // A width or height of -1 means the full size of the source image.
            if (width == -1) {
                width = getImageWidth(index);
            }

            if (height == -1) {
                height = getImageHeight(index);
            }

            drawRegionClipped(g, index, x, y, srcX, srcY, width, height, flags);
        } else {
            g.drawImage(GameData.sprites[index], x, y, 0);
        }
    }

    /**
     * A region's stored width wins unless it is -1. Otherwise the loaded image supplies the width,
     * so the image must already be acquired. A negative index gives 0.
     */
    public static int getImageWidth(int index) {
        if (index < 0) {
            return 0;
        }

        if (index >= 54) {
            int regionIndex = index - 54;
            index = GameData.imageRegions[regionIndex][0];
            short width;
            if ((width = GameData.imageRegions[regionIndex][3]) != -1) {
                return width;
            }
        }

        return GameData.sprites[index].getWidth();
    }

    public static int getImageHeight(int index) {
        if (index < 0) {
            return 0;
        }

        if (index >= 54) {
            int regionIndex = index - 54;
            index = GameData.imageRegions[regionIndex][0];
            short height;
            if ((height = GameData.imageRegions[regionIndex][4]) != -1) {
                return height;
            }
        }

        return GameData.sprites[index].getHeight();
    }

    /**
     * Intersects the rectangle with the current clip. With clip (0, 0, 240, 320), a request of
     * (200, 10, 100, 50) has its right edge cut to 240, giving (200, 10, 40, 50) and true. An
     * empty result sets a 1x1 clip at (x, y) and returns false. The previous clip is not saved, so
     * callers must restore it themselves.
     */
    public static boolean setClipRect(Graphics g, int x, int y, int width, int height) {
        int x2 = x + width;
        int y2 = y + height;
        int clipX1 = g.getClipX();
        int clipY1 = g.getClipY();
        int clipX2 = clipX1 + g.getClipWidth();
        int clipY2 = clipY1 + g.getClipHeight();
        int newY1 = clipY1;
        int newX1 = clipX1;
        int newY2 = clipY2;
        int newX2 = clipX2;
        if (x >= clipX1) {
            newX1 = x;
        }

        if (x2 < clipX2) {
            newX2 = x2;
        }

        if (y >= clipY1) {
            newY1 = y;
        }

        if (y2 < clipY2) {
            newY2 = y2;
        }

        width = newX2 - newX1;
        height = newY2 - newY1;
        if ((width > 0) && (height > 0)) {
            g.setClip(newX1, newY1, width, height);
            return true;
        } else {
            g.setClip(x, y, 1, 1);
            return false;
        }
    }

    /**
     * Skips drawing when the destination lies wholly outside the clip, then clamps the source
     * rectangle to the image. Clamping shrinks the size without moving dstX or dstY. For example,
     * srcX -4 with width 20 becomes srcX 0 with width 16, drawn at the same dstX.
     */
    private static void drawRegionClipped(Graphics g, int index, int dstX, int dstY, int srcX, int srcY, int srcWidth, int srcHeight, int flags) {
        if (index >= 54) {
            int regionIndex = index - 54;
            index = GameData.imageRegions[regionIndex][0];
        }

        if ((dstX > g.getClipX() - srcWidth) && (dstY > g.getClipY() - srcHeight) &&
            (dstX < g.getClipX() + g.getClipWidth()) && (dstY < g.getClipY() + g.getClipHeight())) {
            int imageWidth = getImageWidth(index);
            int imageHeight = getImageHeight(index);
            if ((srcX < imageWidth) && (srcY < imageHeight) && (srcX + srcWidth > 0) && (srcY + srcHeight > 0)) {
                if (srcX < 0) {
                    srcWidth += srcX;
                    srcX = 0;
                }

                if (srcY < 0) {
                    srcHeight += srcY;
                    srcY = 0;
                }

                if (srcX + srcWidth > imageWidth) {
                    srcWidth = imageWidth - srcX;
                }

                if (srcY + srcHeight > imageHeight) {
                    srcHeight = imageHeight - srcY;
                }

                // Flag bit 0 gives a horizontal mirror and bit 1 a vertical flip (mirror plus 180°
                // rotation). Bit 0 wins when both are set.
                if ((flags & 1) != 0) {
                    g.drawRegion(GameData.sprites[index], srcX, srcY, srcWidth, srcHeight, Sprite.TRANS_MIRROR, dstX, dstY, 0);
                } else if ((flags & 2) != 0) {
                    g.drawRegion(GameData.sprites[index], srcX, srcY, srcWidth, srcHeight, Sprite.TRANS_MIRROR_ROT180, dstX, dstY, 0);
                } else {
                    g.drawRegion(GameData.sprites[index], srcX, srcY, srcWidth, srcHeight, Sprite.TRANS_NONE, dstX, dstY, 0);
                }

            }
        }
    }


    /**
     * Caches the raw payload after the header in resourceData, so a second call is a no-op. It
     * reuses the shared stream and closes it afterwards.
     */
    public static void loadSoundData(int index) {
        byte[] buffer = GameData.resourceData[index];
        if (buffer == null) {
            buffer = new byte[openResource(index)];
            readBytes(buffer, 0, buffer.length);
            closeStream();
            GameData.resourceData[index] = buffer;
        }
    }

    public static void unloadSoundData(int index) {
        GameData.resourceData[index] = null;
    }


    /**
     * The track and looping flags are cleared first. The player is then stopped, deallocated and
     * closed with errors ignored, and dropped in every case.
     */
    public static void stopMusic() {
        GameScreen.musicTrack = -1;
        GameScreen.looping = false;
        if (GameScreen.player != null) {
            try {
                GameScreen.player.stop();
                GameScreen.player.deallocate();
                GameScreen.player.close();
            } catch (Exception e) {
            }
        }

        GameScreen.player = null;
    }

    /**
     * Does nothing while music is disabled. The index must have been cached by loadSoundData,
     * since startPlayer reads GameData.resourceData.
     */
    public static void playMusic(int index, boolean loop) {
        if (GameData.musicEnabled) {
            if (GameScreen.player != null) {
                stopMusic();
            }

            startPlayer(index, loop);
        }
    }

    /**
     * Exceptions in either block are swallowed. A failed creation therefore leaves nothing playing
     * while musicTrack still records the index.
     */
    private static void startPlayer(int index, boolean loop) {
        byte[] buffer = GameData.resourceData[index];

        try {
            GameScreen.player = Manager.createPlayer(new ByteArrayInputStream(buffer), "audio/midi");
            // A player already PREFETCHED is dropped back to REALIZED here, and the switch below
            // prefetches it again.
            if (GameScreen.player.getState() == Player.PREFETCHED) {
                GameScreen.player.deallocate();
            }

            GameScreen.player.addPlayerListener(GameScreen.instance);
        } catch (Exception e) {
        }

        GameScreen.musicTrack = index;
        GameScreen.musicLoops = loop;
        GameScreen.looping = loop;

        try {
            // The missing breaks are needed so that a player in any earlier state passes through
            // each remaining step, realize then prefetch, before the volume is set and it starts.
            switch (GameScreen.player.getState()) {
                case Player.UNREALIZED:
                    GameScreen.player.realize();
                case Player.REALIZED:
                    GameScreen.player.prefetch();
                case Player.PREFETCHED:
                    VolumeControl volume;
                    (volume = (VolumeControl) GameScreen.player.getControl("VolumeControl")).setLevel(GameData.musicVolume == 0 ? 50 : 100);
                    GameScreen.player.start();
                default:
            }
        } catch (Exception e) {
        }
    }


    /**
     * Any running vibration is cancelled first. The duration is in milliseconds, as
     * Display.vibrate expects.
     */
    public static void vibrate(int duration) {
        stopVibration();
        try {
            Display.getDisplay(GameScreen.midlet).vibrate(duration);
        } catch (Exception e) {
        }
    }

    /**
     * A duration of 0 stops vibration in Display.vibrate.
     */
    public static void stopVibration() {
        try {
            Display.getDisplay(GameScreen.midlet).vibrate(0);
        } catch (Exception e) {
        }
    }

}
