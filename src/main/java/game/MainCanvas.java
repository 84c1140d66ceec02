/*
 * Runs a 176x220 game. run repaints at frameDelay intervals, and paint first loads text tables,
 * sprite sheets and sound players one step per frame behind a progress bar, then drives either the
 * menu screens or play. Menu screens, chosen by activeTab, build item boxes through layoutItems
 * and slide between screens through screenPhase and animStep. Play loads a level in steps, updates
 * objects kept in 8-byte records and draws a ring-buffered tile map over parallax backdrops. Key
 * events go into a 16-slot ring that advanceKeys drains in menus, while latchKeys reads the live
 * key state in play. loadResources must run before the first paint, because it allocates the key
 * ring, the sheet and text tables, the key maps and the save buffer that the rest of the code
 * uses.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * activeTab 0 means play and every other value is a menu screen handled inside paint. nextScreen
 * names the screen a transition will switch to once the slide-out ends.
 */
public class MainCanvas extends GameScreen {
    public long startTime;
    public StringBuffer hintText = null;
    public byte flag;
    public static Font font;
    /**
     * Holds the key bits of the previous frame. latchKeys and advanceKeys compare heldKeys against
     * it to find keys newly pressed, then store heldKeys here for the next frame.
     */
    public int damage;
    public Random rnd;
    public long lastTime;
    public boolean ready = false;
    public StringBuffer textBuffer = null;
    public byte[] byteBuffer;
    public byte byteFlag;
    public StringBuffer[] textLines;
    public int[] intBuffer;
    public int total;
    public int counter;
    public int[] intValues;
    public int height;
    //DECLARACAO DE VARIAVEIS  
    public long frameDelay;
    public int frameCounter = 0;
    public byte[] layerIds;
    /**
     * Read slot of the 16-slot key ring. advanceKeys applies one slot per call, and resetKeys sets
     * it to 15.
     */
    public int queueHead;
    /**
     * Raw key code of the last press. keyPressed compares against it to count repeats, and
     * handleTextInput reads it to pick the digit being tapped.
     */
    public int lastKey;
    /**
     * Number of presses in a row of the same raw key code, reset to 1 when a different key is
     * pressed. handleTextInput uses it as the multi-tap position.
     */
    public int tapCount;
    public int boundBottom;
    public Image tileImage;
    public int[] picksXPos;
    public byte keyState;
    public byte hugePerson;
    public byte fatPerson;
    public byte auxStateUnused;
    public int objCursor;
    public long offsetTime;
    public StringBuffer labelText = null;
    public int screenFrame = 0;
    public byte mainState;
    public byte subState;
    public StringBuffer[] itemLabels;
    public short[] itemCoords;
    public long frameStamp;
    /**
     * Write slot of the key ring. pressKey and releaseKey each take one slot and wrap at 16.
     */
    public int queueTail;
    /**
     * Key bits held at this moment, updated at once by pressKey and releaseKey without waiting for
     * a frame.
     */
    public int keysDown;
    /**
     * Key bits held as rebuilt from the ring by advanceKeys, one event slot per menu frame.
     */
    public int keysLatched;
    /**
     * Key bits pressed (this array) or released (releaseQueue) per ring slot. A slot is cleared
     * once advanceKeys has applied it.
     */
    public int[] pressQueue;
    public int[] releaseQueue;
    /**
     * screenFrame value at the most recent key press.
     */
    public int lastKeyFrame;
    /**
     * Maps the 0 to 34 index from mapKeyCode to key bits. It is switched between menuKeyMap,
     * gameKeyMap and textKeyMap as screens change, so the same physical key can mean different
     * bits.
     */
    public int[] keyMap;
    /**
     * Tile ring size in cells, set to 12 columns by 15 rows by loadStep and loadResources.
     */
    public int ringCols;
    public int ringRows;
    /**
     * Tile ring size in pixels, 16 per cell. paintLayers uses these to know where the ring repeats
     * on screen.
     */
    public int ringWidth;
    public int ringHeight;
    /**
     * Map size in blocks, read as two bytes by loadStep. Each block is 4x4 tiles, 64 px square.
     */
    public int mapBlocksWide;
    public int mapBlocksHigh;
    /**
     * mapBlocksWide times mapBlocksHigh, the length of blockIndexes.
     */
    public int mapBlockCount;
    /**
     * Sixteen tile numbers per block, row by row, so tile (c, r) of block b is at b*16 + r*4 + c.
     */
    public byte[] blockTiles;
    /**
     * Block number of each map block, row by row across mapBlocksWide.
     */
    public byte[] blockIndexes;
    /**
     * Indexed by the unsigned tile number. The low 4 bits of each entry are the collision code
     * that sampleTile returns.
     */
    public byte[] collisionData;
    /**
     * Screen position of the tile view's top-left corner, used by paintLayers for both the clip
     * and the layer position. resetLayerOrigin sets both to 0.
     */
    public int tileCols;
    public int tileRows;
    public TiledLayer tileLayer;
    /**
     * Next step of loadStep: 80 loads the tile image, 20 the blocks, 40 the map and 60 builds the
     * layer. 65 and any other value send it back to 80.
     */
    public int loadState = 80;
    /**
     * Per backdrop layer: image width and height, scroll offset, drawn y, base y and image.
     * allocateSprites sizes all of them to spriteCount.
     */
    public int[] imageWidth;
    public int[] imageHeight;
    public int[] spriteXs;
    public int[] spriteYs;
    public int[] spriteValues;
    public int[] spriteBaseY;
    public Image[] spriteImages;
    /**
     * Number of backdrop layers; level loading sets 1 for worlds 1 to 3 and 2 for later worlds.
     */
    public byte spriteCount;
    /**
     * Scratch values of sampleTile, left as they were by the last call.
     */
    public int sampleCol;
    public int sampleRow;
    public int subCol;
    public int subRow;
    public int blockIdx;
    public int sampleCode;
    /**
     * Offset of the record being hit in objRecords. collideObjects sets it, and hurtObject and
     * hurtEnemy act on the record it names.
     */
    public int objBase;
    public int scoreMod;
    public int flashColor;
    public int levelId;
    public boolean started = false;
    public Random random;
    public int tickCount;
    /**
     * Working copies of record bytes 3, 0, 1, 7, 5 and 4 for the object that updateObjects is
     * handling.
     */
    public byte objFlags;
    public byte objFrame;
    public byte action;
    public byte phase;
    public byte objTimer;
    public byte objCounter;
    /**
     * Raised by one for each action 10 pickup, up to 9.
     */
    public byte itemLevel;
    public int shotIndex;
    /**
     * Offset of the current object's record, written by both updateObjects and collectItem.
     */
    public int recordBase;
    /**
     * 1 while a boss attack runs. attackTimer counts the attack down and clears this at 0.
     */
    public byte bossAttacking;
    public byte attackTimer;
    public byte screenMode;
    public byte[] frameData;
    /**
     * One player per sound, made on demand by prepareSound.
     */
    public Player[] players;
    /**
     * Sound playing on each channel, or -1 for none. loadResources allocates two channels.
     */
    public int[] channelSounds;
    /**
     * Next sound that loadStageThree prepares. showNotify sets it back to 0.
     */
    public int soundStep = 0;
    /**
     * Settings value stored as byte 4 of the save data.
     */
    public int settingsChosen = 0;
    public int pendingAction = 0;
    /**
     * Width of the widest line drawn or measured by the last drawWrappedText call. drawItem sizes
     * its box from it, so it must be read right after the measuring call.
     */
    public static int maxTextWidth;
    public int bestScore;
    public StringBuffer blockPath = null;
    public int[] frameHeights;
    public byte dialogIndex;
    public int levelIndex;
    /**
     * When 1, the next paintScreen sets the clip again, full height if activeTab is 0 and 203 px
     * otherwise, and then clears this.
     */
    public byte clipResetPending;
    public byte cursorMode;
    /**
     * Key map used during name entry. handleTextInput installs it and puts savedKeyMap back on
     * confirm or cancel.
     */
    public int[] textKeyMap;
    /**
     * Added to the cursor frame id, so the cursor steps through frames 0 to 3 while it blinks.
     */
    public byte blinkFrame = 0;
    /**
     * 0 while a menu screen slides in, 1 while it takes input, 2 while it slides out.
     */
    public byte screenPhase = 0;
    /**
     * 0 while layoutItems is still building item boxes, 1 once all of them exist.
     */
    public byte eventIndex = 0;
    /**
     * Frame counter within the current screenPhase. The slide-in uses steps 0 to 10 and the
     * slide-out steps 0 to 5.
     */
    public int animStep = 0;
    /**
     * Cursor row of the current menu.
     */
    public int selectedItem = 1;
    /**
     * Item boxes built so far by layoutItems.
     */
    public int drawnCount = 0;
    /**
     * Bit n set means row n can take the cursor.
     */
    public int selectableMask = 0;
    /**
     * Target x and y of each item, two ints each, for up to 12 items.
     */
    public int[] itemPositions;
    /**
     * Where each item was last drawn, including its slide offset. The cursor marks are placed from
     * these.
     */
    public int[] itemDrawPositions;
    /**
     * Width and height of each item box, including its 2-px shadow.
     */
    public int[] itemSizes;
    /**
     * Cursor row saved for each screen, indexed by activeTab.
     */
    public int[] screenCursors;
    public Image[] itemImages;
    /**
     * Frame ids of the cursor marks drawn left and right of the selected item.
     */
    public int leftCursorFrame;
    public int rightCursorFrame;
    /**
     * Where item boxes slide from: 0 above, 1 below, 2 from the left, 3 from the right.
     */
    public int slideDirection = 2;
    /**
     * Off-screen start position of each item for the slide-in, and the end position of the
     * slide-out.
     */
    public int[] itemStartPositions;
    /**
     * Current vertical shift of the item list and the value it eases toward.
     */
    public int scrollOffsetY;
    public int scrollTarget;
    /**
     * Set when an item reaches below the visible bottom, so layoutItems draws the scroll arrows.
     */
    public boolean scrollHint;
    /**
     * Flags of the current screen from screenOptions[activeTab]. For example 0x10 makes row 0 a
     * heading, 0x20 centres the list and 0x40 turns it into a scrolling text view.
     */
    public int optionFlags = 0;
    /**
     * Caret index within editBuffer during name entry.
     */
    public int caretPos;
    public StringBuffer editBuffer;
    /**
     * animStep at the last key press during name entry, used for the 15-frame automatic caret
     * advance.
     */
    public int lastKeyStep;
    /**
     * Raw key code of the digit being tapped, or 0 when none is.
     */
    public int lastDigit;
    /**
     * keyMap in force before name entry began.
     */
    public int[] savedKeyMap;
    /**
     * Pool index for each of the 11 sheets, or -1 when the sheet is not loaded.
     */
    public byte[] sheetPool;
    /**
     * Per pool and frame: source x, y, width, height and anchor inside the pool's image. Width and
     * height keep a mirror flag in bit 15, so readers mask with 0x7FFF.
     */
    public short[][] frameSrcX;
    public short[][] frameSrcY;
    public short[][] frameWidth;
    public short[][] frameHeight;
    public short[][] frameAnchorX;
    public short[][] frameAnchorY;
    /**
     * Sheet image held by each pool.
     */
    public Image[] poolImages;
    /**
     * Rectangle that drawFrameRegion cuts frames to. setClipRect keeps it apart from the Graphics
     * clip, so both must be set together.
     */
    public int clipLeft;
    public int clipTop;
    public int clipAreaWidth;
    public int clipAreaHeight;
    /**
     * Next sheet that loadNextSheet reloads.
     */
    public int nextSheetIndex = 0;
    /**
     * Language column that loadDat picks from each text index entry.
     */
    public byte textLanguage;
    /**
     * Segment holding each of the 4 text tables, or -1 when the table is not loaded.
     */
    public byte[] tableSegments;
    /**
     * Up to 4 loaded string segments, each an array of strings.
     */
    public StringBuffer[][] textSegments;
    public int nextTextTable = 0;
    /**
     * True between hideNotify and showNotify; run skips painting while it is set.
     */
    public boolean hidden = false;
    /**
     * Bits 1, 2 and 4 mark text tables, sheets and sounds as loaded. paint shows the loading bar
     * until all three are set.
     */
    public int loadedStages = 0;
    public byte initState;
    public byte animList;
    /**
     * Raw bytes of every sound, sliced by soundRanges.
     */
    public byte[] soundData;
    public byte soundCount;
    public byte[] soundTypeIndexes;
    public StringBuffer[] soundContentTypes;
    public short[] soundRanges;
    public int[] valueTable;
    public byte mode;
    public byte option;
    public int tick;
    public byte[] byteTable;
    public short shortValue;
    public short[] shortTable;
    /**
     * Save and load helper bound to this canvas.
     */
    public SaveHandler saveStore;
    public int[] menuKeyMap;
    public int[] gameKeyMap;
    /**
     * Three-letter name of the slot in use.
     */
    public char[] charBuffer;
    /**
     * Three letters per slot for all three slots.
     */
    public char[] slotNames;
    /**
     * Save slot in use, 0 to 2.
     */
    public int saveSlot;
    /**
     * 1 when the chosen slot holds no saved game, as set by SaveHandler.load.
     */
    public byte newGame;
    /**
     * The whole save record; its layout is described in loadResources and SaveHandler.
     */
    public byte[] saveData;
    /**
     * Chosen language, saved as byte 6.
     */
    public byte languageIndex = 0;
    /**
     * Flags of each screen, read from resource D12 and copied into optionFlags when a screen
     * starts.
     */
    public int[] screenOptions;
    /**
     * Item string ids for each of 16 menu pages, read once by getPageIndices.
     */
    public int[][] pageItemIds;
    private GameMidlet midlet;
    /**
     * Set by hideNotify. The next non-loading paint clears the screen, and in play the pause
     * screen opens.
     */
    public boolean gameOver = false;
    /**
     * Texts substituted for %0 to %9 by drawWrappedText.
     */
    public static StringBuffer[] messages;
    /**
     * Counts hideNotify calls; paint compares it before and after a frame.
     */
    public int hideCount = 0;
    /**
     * Loading bar position in steps.
     */
    public int loadProgress = 0;
    public byte inputMode;
    public byte[] resourceData;
    public byte difficulty;
    public short[] unusedShortFlags;
    public int[] enemyData;
    public int[] itemData;
    public int unusedCameraX;
    public int scrollX;
    public int scrollY;
    public byte[] mapData;
    public byte unusedLives;
    public byte unusedHealth;
    public int unusedScore;
    public byte collected;
    public byte[] levelFlags;
    public short energy;
    public short[] animFrames;
    /**
     * 1 once the level is fully loaded; until then each play paint advances levelLoadProgress.
     */
    public int levelLoaded = 0;
    /**
     * When nonzero, play updates stop and only the cancel key is handled.
     */
    public byte gameFrozen;
    /**
     * 1 once the sheets and level data loaded by levelLoadProgress 0 to 18 are ready.
     */
    public byte resourcesReady = 0;
    /**
     * Level loading progress: 0 to 19 for paint's own steps, then the values loadStep returns up
     * to 80, then 100.
     */
    public int levelLoadProgress = 0;
    /**
     * Opens the pause screen on the next play frame.
     */
    public boolean pauseRequested = false;
    /**
     * Shift of the tiled menu background, from 0 to 45 px.
     */
    public int bgScroll;
    /**
     * On screen 1 the index of the splash picture, on screen 16 a frame counter.
     */
    public byte chordState = 0;
    public byte howToPlayPage;
    public byte letterIndex;
    public byte introPage;
    public byte aboutPage;
    /**
     * Which pause choice led to the confirm screen 27, 1 or 2.
     */
    public byte confirmAction;
    /**
     * Cursor row last drawn, so the scene behind the menu is repainted when the row changes.
     */
    public byte drawnCursor;
    /**
     * Time at which the current splash picture was drawn.
     */
    public long lastTickMillis;
    public byte blinkTimer = 0;
    /**
     * activeTab seen by the previous paint.
     */
    public int lastTab = 0;
    /**
     * Screen left at the last transition.
     */
    public int returnScreen;
    /**
     * 1 when the title music should start.
     */
    public int titleMusic;
    /**
     * currentWorld that the world-select label was built for.
     */
    public int lastWorld = 1;
    public int lastCursor = 1;
    public int screenTimer = 0;
    /**
     * Page of items shown by the confirm screen 21.
     */
    public int pendingScreen = 0;

    /**
     * Reads a big-endian int. The first byte is used signed, which is right for the top byte after
     * a 24-bit shift; the other three are masked to 0..255.
     */
    public static int readIntFrom(byte[] data, int offset)
    {
        return (data[offset] << 24) | ((data[offset + 1] & 0xFF) << 16) | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
    }

    /**
     * Writes value as four big-endian bytes, the inverse of readIntFrom.
     */
    public static void writeInt(int value, byte[] data, int offset)
    {
        data[offset] = (byte) (value >> 24);
        data[offset + 1] = (byte) (value >> 16);
        data[offset + 2] = (byte) (value >> 8);
        data[offset + 3] = (byte) value;
    }

    public static int toUnsigned(byte b)
    {
        return b & 0xFF;
    }

    /**
     * Returns null when the image cannot be decoded; the stream is closed in every case.
     */
    public Image loadImage(String name)
    {
        InputStream in = openResource(name);
        try
        {
            return Image.createImage(in);
        } catch (IOException e)
        {
            return null;
        } finally
        {
            closeStream(in);
        }
    }

    // Reads exactly size bytes, the whole packed file, because unpackImage finds its trailer at
    // the end of the array.
    public Image loadImageFromResource(String name, int size, int variant, int segmentIndex)
    {
        byte[] data = new byte[size];
        InputStream in = openResource(name);
        readBytes(in, data, 0, size);
        closeStream(in);
        return unpackImage(data, variant, segmentIndex);
    }

    // Record index 0 is the store's first record (record id 1). Returns null when there is none.
    public byte[] loadRecord(String name, int index)
    {
        try
        {
            // Opening with true creates the store when it does not exist yet.
            RecordStore store = RecordStore.openRecordStore(name, true);
            byte[] data = null;
            // Record ids are taken to run 1, 2, 3 in order, so index n is record id n+1.
            if (store.getNumRecords() > index)
                data = store.getRecord(index + 1);
            store.closeRecordStore();
            return data;
        } catch (Exception e)
        {
            return null;
        }
    }

    // Returns length once the record is written, 0 when the store refuses it.
    public int saveRecord(String name, int index, int length, byte[] data)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(name, true);
            // When the store has fewer than index+1 records, addRecord appends, so the data lands
            // at index only when index equals the record count.
            if (store.getNumRecords() > index)
                store.setRecord(index + 1, data, 0, length);
            else
                store.addRecord(data, 0, length);
            store.closeRecordStore();
            return length;
        } catch (Exception e)
        {
            return 0;
        }
    }

    /**
     * Builds a decodable image from a packed resource. The last 16 bytes hold three big-endian
     * offsets, at -16, -12 and -8: the swapped segment, the first selectable segment and the
     * closing segment. Each segment starts with a four-byte big-endian length and takes that
     * length plus 12 bytes. The result is the prefix up to the closing segment, with the swapped
     * segment replaced by the chosen variant, then the chosen selectable segment, then the closing
     * segment.
     */
    public static Image unpackImage(byte[] data, int variant, int segmentIndex)
    {
        Image image = null;

        // 读取资源包尾部记录的各段偏移地址;
        int imageOffsets[] = new int[3];
        imageOffsets[0] = readIntFrom(data, data.length - 16);
        imageOffsets[1] = readIntFrom(data, data.length - 12);
        imageOffsets[2] = readIntFrom(data, data.length - 8);

        int closingOffset = imageOffsets[2];
        int closingSize = (data[closingOffset] << 24 | (data[closingOffset + 1] + 256 & 0xff) << 16 | (data[closingOffset + 2] + 256 & 0xff) << 8 | data[closingOffset + 3] + 256 & 0xff) + 12;

        int swapOffset = imageOffsets[0];
        int swapSize = (data[swapOffset] << 24 | (data[swapOffset + 1] + 256 & 0xff) << 16 | (data[swapOffset + 2] + 256 & 0xff) << 8 | data[swapOffset + 3] + 256 & 0xff) + 12;

        // 按参数选出要替换的数据段;
        int replacementOffset = 0;
        if (variant == 0)
        {
            replacementOffset = swapOffset;
        } else
        {
            // Replacements for the swapped segment sit right after the closing segment. Each must
            // be exactly swapSize bytes, because that many bytes are copied in place. variant = 0
            // keeps the segment already in the prefix.
            replacementOffset = (imageOffsets[2] + closingSize) + (variant - 1) * swapSize;
        }

        // 跳过前 segmentIndex 个数据段;
        int segmentOffset = imageOffsets[1];
        // Selectable segments lie back to back, so the chosen one is found by walking the
        // lengths. segmentIndex is not range-checked.
        for (; segmentIndex > 0; segmentIndex--)
        {
            int segmentSize = (data[segmentOffset] << 24 | (data[segmentOffset + 1] + 256 & 0xff) << 16 | (data[segmentOffset + 2] + 256 & 0xff) << 8 | data[segmentOffset + 3] + 256 & 0xff) + 12;
            segmentOffset += segmentSize;
        }
        int segmentSize = (data[segmentOffset] << 24 | (data[segmentOffset + 1] + 256 & 0xff) << 16 | (data[segmentOffset + 2] + 256 & 0xff) << 8 | data[segmentOffset + 3] + 256 & 0xff) + 12;

        // Example: closingOffset 5000, a chosen segment of 800 bytes and closingSize 12 give a
        // 5812-byte image.
        byte packed[] = new byte[closingOffset + segmentSize + closingSize];

        // 拼出新的图片数据;
        System.arraycopy(data, 0, packed, 0, closingOffset);
        // Overwrites the swapped segment inside the prefix just copied; with variant 0 it copies
        // the segment onto itself.
        System.arraycopy(data, replacementOffset, packed, swapOffset, swapSize);
        System.arraycopy(data, segmentOffset, packed, closingOffset, segmentSize);
        System.arraycopy(data, closingOffset, packed, closingOffset + segmentSize, closingSize);

        try
        {
            // A decode failure is caught, so null is returned.
            image = Image.createImage(packed, 0, packed.length);
        } catch (Exception exception) { }
        data = null;
        packed = null;
        System.gc();
        return image;
    }

    /**
     * Draws a white box with a 1-px border in strokeColor and a bar inset by 2 px on every side.
     */
    public static void drawProgressBar(int x, int y, int width, int height, int value, int maxValue, int strokeColor, int fillColor, Graphics graphics)
    {
        int innerWidth = width - 4;
        graphics.setColor(0xffffff);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(strokeColor);
        graphics.drawRect(x, y, width - 1, height - 1);
        // The fill scales value into the inner width. For example, width 100, value 30 and maxValue
        // 60 give 48 px. maxValue 0 throws ArithmeticException.
        int fillWidth = value * innerWidth / maxValue;
        graphics.setColor(fillColor);
        graphics.fillRect(x + 2, y + 2, fillWidth, height - 4);
    }

    /**
     * The result indexes keyMap, so that array needs at least 35 entries. 34 is used for
     * every unmatched key.
     */
    public int mapKeyCode(int p_keyCode)
    {
        int keyCode = 34;

        if (p_keyCode == KEY_NUM0)//48数字键0
            keyCode = 0;
        else if (p_keyCode == KEY_NUM1)//数字键1
            keyCode = 1;
        else if (p_keyCode == KEY_NUM2)//数字键
            keyCode = 2;
        else if (p_keyCode == KEY_NUM3)//数字键
            keyCode = 3;
        else if (p_keyCode == KEY_NUM4)//数字键
            keyCode = 4;
        else if (p_keyCode == KEY_NUM5)//数字键
            keyCode = 5;
        else if (p_keyCode == KEY_NUM6)//数字键
            keyCode = 6;
        else if (p_keyCode == KEY_NUM7)//数字键
            keyCode = 7;
        else if (p_keyCode == KEY_NUM8)//数字键
            keyCode = 8;
        else if (p_keyCode == KEY_NUM9)//57数字键9
            keyCode = 9;
        else if (p_keyCode == 42)//<*>键
            keyCode = 10;
        else if (p_keyCode == 35)//<#>键
            keyCode = 11;
        else if (p_keyCode == 32768)
            keyCode = 32;
        else if (p_keyCode == 32769)
            keyCode = 33;
        else if (p_keyCode == -3)
            keyCode = 20;
        else if (p_keyCode == -4)
            keyCode = 21;
        else if (p_keyCode == -1)
            keyCode = 18;
        else if (p_keyCode == -2)
            keyCode = 19;
        else if (p_keyCode == -6)
            keyCode = 15;
        else if (p_keyCode == -7)
            keyCode = 16;
        else if (p_keyCode == -8)
            keyCode = 14;
        else
        {
            // Codes not matched above fall back to the platform's game action; an unrecognised
            // action keeps 34.
            int gameAction = getGameAction(p_keyCode);
            if (gameAction == 1) //UP
                keyCode = 23;
            else if (gameAction == 6) //DOWN
                keyCode = 24;
            else if (gameAction == 2) //LEFT
                keyCode = 25;
            else if (gameAction == 5) //RIGHT
                keyCode = 26;
            else if (gameAction == 8) //FIRE
                keyCode = 27;
            else if (gameAction == 9) //GAME_A
                keyCode = 28;
            else if (gameAction == 10) //GAME_B
                keyCode = 29;
            else if (gameAction == 11) //GAME_C
                keyCode = 30;
            else if (gameAction == 12) //GAME_D
                keyCode = 31;
        }
        return keyCode;
    }

    public void keyReleased(int keyCode)
    {
        // The key code goes through mapKeyCode and then keyMap, so the current key map decides
        // which bit is released.
        releaseKey(keyMap[mapKeyCode(keyCode)]);
    }

    public void keyPressed(int keyCode)
    {
        lastKeyFrame = screenFrame;
        // Counts repeated presses of one key, which handleTextInput uses as the multi-tap
        // position.
        if (lastKey == keyCode)
        {
            tapCount++;
        } else
        {
            tapCount = 1;
        }
        lastKey = keyCode;
        pressKey(keyMap[mapKeyCode(keyCode)]);
    }

    /**
     * Presses and releases share one 16-slot ring and each event takes its own slot. A press and
     * release between two frames are therefore seen on separate frames, and the press is never
     * lost. keysDown follows held keys at once, outside the ring.
     */
    public void pressKey(int key)
    {
        keysDown |= key;
        pressQueue[queueTail++] |= key;
        queueTail &= 0xf;
    }

    public void releaseKey(int key)
    {
        keysDown &= ~key;
        releaseQueue[queueTail++] |= key;
        queueTail &= 0xf;
    }

    /**
     * Used in play. It reads keysDown directly, so a key pressed and released between two paints
     * never shows in heldKeys.
     */
    public void latchKeys()
    {
        heldKeys = keysDown;
        // Bits set now that were not set last frame. Example: damage 0x04 and heldKeys 0x14 give
        // keyPressed 0x10.
        keyPressed = (heldKeys ^ damage) & heldKeys;
        damage = heldKeys;
    }

    /**
     * Used in menus. It applies one ring slot per call, releases before presses, so events queued
     * between frames are replayed in order, one per frame.
     */
    public void advanceKeys()
    {
        keysLatched &= ~releaseQueue[queueHead];
        keysLatched |= pressQueue[queueHead];
        releaseQueue[queueHead] = pressQueue[queueHead] = 0;
        // The head stops at the tail, so an empty ring leaves it in place.
        if (queueHead != queueTail)
        {
            queueHead = queueHead + 1 & 0xf;
        }
        heldKeys = keysLatched;
        keyPressed = (heldKeys ^ damage) & heldKeys;
        damage = heldKeys;
    }

    public void resetKeys()
    {
        // screenFrame is the loop variable and is left at 16.
        for (screenFrame = 0; screenFrame < 16;)
        {
            releaseQueue[screenFrame] = pressQueue[screenFrame] = 0;
            screenFrame++;
        }

        // Clears all key state, so a key still held now counts as up until it is pressed again.
        lastKeyFrame = lastKey = tapCount = keyPressed = damage = heldKeys = keysLatched = keysDown = queueTail = 0;
        // With the tail at 0 and the head at 15, the first advanceKeys reads the empty slot 15 and
        // then moves the head to 0.
        queueHead = 15;
    }

    /**
     * Frees the map and the soft-key texts and points the layer at a blank 16x16 image, keeping
     * tileLayer usable.
     */
    public void resetTileSet()
    {
        labelText = null;
        hintText = null;
        blockIndexes = null;
        tileImage = Image.createImage(16, 16);
        if (tileLayer != null)
            tileLayer.setStaticTileSet(tileImage, 16, 16);
        System.gc();
    }

    // 分步加载地图，每次调用完成一步并返回新的加载状态
    public int loadStep(StringBuffer imageFile, StringBuffer mapFile, int mapOffset, StringBuffer blockFile, int blockOffset, int imageSize)
    {
        if (loadState == 80)
        {
            tileImage = loadImageFromResource(imageFile.toString(), imageSize, tileVariant, 0);
            loadState = 20;
            return 20;
        }
        if (loadState == 20)
        {
            InputStream inputstream;
            inputstream = openResource(blockFile.toString());
            skipBytes(inputstream, blockOffset);
            // blockCount is a signed byte, so this format holds at most 127 blocks.
            byte blockCount = readByte(inputstream);
            blockTiles = new byte[blockCount * 4 * 4];
            for (int blockNumber = 0; blockNumber < blockCount; blockNumber++)
                readBytes(inputstream, blockTiles, blockNumber * 4 * 4, 16);

            // The stored count is one less than the table size, so 255 gives 256 entries, one for
            // every tile byte.
            int collisionCount = toUnsigned(readByte(inputstream));
            collisionData = new byte[++collisionCount];
            readBytes(inputstream, collisionData, 0, collisionCount);
            closeStream(inputstream);
            loadState = 40;
            return 40;
        }
        if (loadState == 40)
        {
            InputStream inputstream = openResource(mapFile.toString());
            skipBytes(inputstream, mapOffset);
            mapBlocksWide = readByte(inputstream);
            mapBlocksHigh = readByte(inputstream);
            mapBlockCount = mapBlocksWide * mapBlocksHigh;
            blockIndexes = new byte[mapBlockCount];
            readBytes(inputstream, blockIndexes, 0, mapBlockCount);
            closeStream(inputstream);
            // Each block is 64 px (4 tiles of 16 px), so these are the map size in pixels that the
            // scroll clamps use.
            boundRight = 64 * mapBlocksWide;
            boundBottom = 64 * mapBlocksHigh;
            // The camera starts at the top-left corner of the map.
            cameraX = 0;
            cameraY = 0;
            loadState = 60;
            return 60;
        }
        if (loadState == 60)
        {
            // tileLayer is used as a 12x15 ring of cells (192x240 px), which covers the 176x220
            // view plus a partly scrolled tile. ringWidth and ringHeight keep the ring's pixel
            // width and height.
            ringCols = 12;
            ringWidth = 16 * ringCols;
            tileCols = 0;
            ringRows = 14;
            ringHeight = 16 * ++ringRows;
            tileRows = 0;
            // A new layer, not setStaticTileSet: MicroEmulator 2.0.4's setStaticTileSet keeps
            // the layer's old image and tile count.
            tileLayer = new TiledLayer(ringCols, ringRows, tileImage, 16, 16);
            loadState = 65;
            return 65;
        } else
        {
            loadState = 80;
            return 80;
        }
    }

    /**
     * A new layer starts with empty cells, so every ring row is painted again.
     */
    public void loadTileSet(StringBuffer imageFile, int size, int variant)
    {
        tileImage = loadImageFromResource(imageFile.toString(), size, variant, 0);
        tileLayer = new TiledLayer(ringCols, ringRows, tileImage, 16, 16);
        redrawTiles();
    }

    /**
     * Puts (x, y) at the screen centre (88, 110) as far as the map allows, then repaints every
     * ring row, which suits a jump rather than a scroll.
     */
    public void setScroll(int x, int y)
    {
        x -= 88;
        y -= 110;
        // Upper limits come first, so a map smaller than the screen ends with the camera at 0.
        if (x > boundRight - 176)
            x = boundRight - 176;
        if (y > boundBottom - 220)
            y = boundBottom - 220;
        if (x < 0)
            x = 0;
        if (y < 0)
            y = 0;
        cameraX = x;
        cameraY = y;
        redrawTiles();
    }

    public void scrollToCenter(int x, int y)
    {
        // Aims the camera so that (x, y) would sit at the screen centre.
        scrollTowards(x - 88, y - 110);
    }

    // 每次最多滚动16像素，并补画新露出的一行和一列
    public void scrollTowards(int x, int y)
    {
        int edgeX;
        int edgeY;
        if (x < 0)
            x = 0;
        if (y < 0)
            y = 0;
        if (x > boundRight - 176)
            x = boundRight - 176;
        if (y > boundBottom - 220)
            y = boundBottom - 220;
        // Each axis moves at most 16 px per call, so only one exposed tile strip per axis needs
        // painting. edgeX and edgeY are the leading edge: right or bottom when moving forward,
        // left or top when moving back.
        if (cameraX <= x)
        {
            if (cameraX + 16 < x)
                x = cameraX + 16;
            // Example: cameraX 100 and a target of 150 give x 116 and edgeX 292, the column now at
            // the right edge of the view.
            edgeX = x + 176;
        } else
        {
            if (cameraX - 16 > x)
                x = cameraX - 16;
            edgeX = x;
        }
        cameraX = x;
        if (cameraY <= y)
        {
            if (cameraY + 16 < y)
                y = cameraY + 16;
            edgeY = y + 220;
        } else
        {
            if (cameraY - 16 > y)
                y = cameraY - 16;
            edgeY = y;
        }
        cameraY = y;
        // paintTileColumn fills a vertical strip of tiles at edgeX. paintTileRow fills a
        // horizontal strip at edgeY.
        paintTileColumn(edgeX, cameraY);
        paintTileRow(cameraX, edgeY, -1);
    }

    /**
     * Paints 15 rows starting at the camera, enough to fill the whole ring.
     */
    public void redrawTiles()
    {
        for (int i = 0; i < ringRows; i++)
            paintTileRow(cameraX, cameraY + (i << 4), -1);

    }

    public void paintTileColumn(int x, int y)
    {
        if (x < 0)
            x = -x;
        if (y < 0)
            y = -y;
        if (x >= boundRight)
            x = boundRight - 1;
        int mapCol = x >> 4;
        // Map column mapCol always goes to ring column mapCol mod 12, which paintLayers relies
        // on.
        int ringCol = mapCol % ringCols;
        int mapRow = y >> 4;
        int ringRow = mapRow % ringRows;
        int inBlockCol = mapCol & 3;
        int inBlockRow = mapRow & 3;
        // Map tile (mapCol, mapRow) lies in block (mapCol>>2, mapRow>>2) at sub-position
        // (mapCol&3, mapRow&3). For example, tile (5,6) in block number 3 gives tileIndex =
        // 48 + 1 + 8 = 57.
        int blockIndex = (mapCol >> 2) + (mapRow >> 2) * mapBlocksWide;
        int tileIndex = (blockIndexes[blockIndex] << 4) + inBlockCol + (inBlockRow << 2);
        // Tiles left from y down to the map bottom, capped at the ring height. Example:
        // boundBottom 512 and y 400 give 111 >> 4 = 6.
        int count = boundBottom - 1 - y >> 4;
        if (count >= ringRows)
            count = ringRows;
        for (int n = 0; n < count; n++)
        {
            setTileCell(ringCol, ringRow, blockTiles[tileIndex]);
            if (++ringRow == ringRows)
                ringRow = 0;
            if (++inBlockRow == 4)
            {
                inBlockRow = 0;
                // Past the fourth row of a block, the walk moves to the block below and back to
                // row 0.
                tileIndex = (blockIndexes[blockIndex += mapBlocksWide] << 4) + inBlockCol + (inBlockRow << 2);
            } else
            {
                tileIndex += 4;
            }
        }

    }

    /**
     * Paints count tiles rightward from (x, y). -1 means as many as fit in the ring or reach the
     * map's right edge.
     */
    public void paintTileRow(int x, int y, int count)
    {
        if (x < 0)
            x = -x;
        if (y < 0)
            y = -y;
        if (y >= boundBottom)
            y = boundBottom - 1;
        int mapCol = x >> 4;
        int ringCol = mapCol % ringCols;
        int mapRow = y >> 4;
        int ringRow = mapRow % ringRows;
        int inBlockCol = mapCol & 3;
        int rowOffset = (mapRow & 3) << 2;
        int blockIndex = (mapCol >> 2) + (mapRow >> 2) * mapBlocksWide;
        int tileIndex = (blockIndexes[blockIndex] << 4) + inBlockCol + rowOffset;
        int n;
        if (count == -1)
        {
            count = boundRight - 1 - x >> 4;
            if (count >= ringCols)
                count = ringCols;
        }
        for (n = 0; n < count; n++)
        {
            setTileCell(ringCol, ringRow, blockTiles[tileIndex]);
            if (++ringCol == ringCols)
                ringCol = 0;
            if (++inBlockCol == 4)
            {
                inBlockCol = 0;
                // Past the fourth column of a block, the walk moves to the next block in the row.
                tileIndex = (blockIndexes[++blockIndex] << 4) + inBlockCol + rowOffset;
            } else
            {
                tileIndex++;
            }
        }
    }

    /**
     * Tile bytes are unsigned, and in TiledLayer cell 0 is empty with static tiles numbered from
     * 1, so tile 0 of the data becomes cell value 1.
     */
    public void setTileCell(int col, int row, int tile)
    {
        if (tile < 0)
            tile += 256;
        tileLayer.setCell(col, row, tile + 1);
    }

    public void paintLayers()
    {
        // While a soft-key text is shown, the bottom 17 px are kept for the text bar.
        if (labelText == null && hintText == null)
            screenGraphics.setClip(tileCols, tileRows, 176, 220);
        else
            screenGraphics.setClip(tileCols, tileRows, 176, 203);
        // The ring repeats every 192x240 px, so a copy is also drawn right and below when a seam
        // is in view. For example, cameraX 300 gives i = 108; the first copy ends at x 84, where
        // the second starts.
        int i = cameraX % ringWidth;
        int j = cameraY % ringHeight;
        tileLayer.setPosition(tileCols - i, tileRows - j);
        tileLayer.paint(screenGraphics);
        if (ringWidth - i < 176)
        {
            tileLayer.setPosition((tileCols - i) + ringWidth, tileRows - j);
            tileLayer.paint(screenGraphics);
        }
        if (ringHeight - j < 220)
        {
            tileLayer.setPosition(tileCols - i, (tileRows - j) + ringHeight);
            tileLayer.paint(screenGraphics);
            if (ringWidth - i < 176)
            {
                tileLayer.setPosition((tileCols - i) + ringWidth, (tileRows - j) + ringHeight);
                tileLayer.paint(screenGraphics);
            }
        }
    }

    public void allocateSprites(int count)
    {
        // Stored as a byte, so count above 127 wraps negative and allocation fails.
        spriteCount = (byte)count;
        imageWidth = new int[spriteCount];
        imageHeight = new int[spriteCount];
        spriteXs = new int[spriteCount];
        spriteYs = new int[spriteCount];
        fillColors = new int[spriteCount];
        spriteValues = new int[spriteCount];
        spriteBaseY = new int[spriteCount];
        spriteImages = new Image[spriteCount];
    }

    public int loadSprite(StringBuffer name, int size, int variant, int index)
    {
        // Always reports 100, the completion value level loading expects.
        spriteImages[index] = loadImageFromResource(name.toString(), size, variant, 0);
        imageWidth[index] = spriteImages[index].getWidth();
        imageHeight[index] = spriteImages[index].getHeight();
        return 100;
    }

    /**
     * Draws each backdrop repeated across the 176-px width at its scroll offset, then fills the
     * area above the first layer with fillColors[0].
     */
    public void paintBackground()
    {
        for (currentCell = 0; currentCell < spriteCount; currentCell++)
        {
            if (spriteXs[currentCell] < 0)
                spriteXs[currentCell] += imageWidth[currentCell];
            // Wraps the offset into 0 to width-1. Example: width 100 and offset -30 give 70, so
            // copies are drawn at x -70, 30 and 130.
            spriteXs[currentCell] %= imageWidth[currentCell];
            for (int j = -spriteXs[currentCell]; j < 176; j += imageWidth[currentCell])
            {
                // Anchor 16|4 is TOP|LEFT.
                screenGraphics.drawImage(spriteImages[currentCell], j, spriteYs[currentCell], 16 | 4);
            }

        }

        if (spriteCount > 0 && spriteYs[0] > 0)
        {
            screenGraphics.setColor(fillColors[0]);
            screenGraphics.fillRect(0, 0, 176, spriteYs[0]);
        }
    }

    /**
     * Mode 0 divides x by a power of two that shrinks for later layers, so later layers scroll
     * faster. Example: two layers and x 400 give offsets 409>>2>>1 = 51 and 409>>1>>1 = 102.
     */
    public void updateParallax(int x, int y, int mode)
    {
        for (currentCell = 0; currentCell < spriteCount; currentCell++)
        {
            if (mode == 0)
                spriteXs[currentCell] = x + 9 >> spriteCount - currentCell >> 1;
            else
                spriteXs[currentCell] = x >> currentCell + 1 >> 1;
            // The y positions are reset to the base y from level loading on each call.
            spriteYs[currentCell] = spriteBaseY[currentCell];
        }

    }

    /**
     * Drops every backdrop array; allocateSprites must run again before paintBackground or
     * updateParallax is used.
     */
    public void releaseSprites()
    {
        imageWidth = null;
        imageHeight = null;
        spriteXs = null;
        spriteYs = null;
        fillColors = null;
        spriteValues = null;
        spriteBaseY = null;
        spriteImages = null;
        System.gc();
    }

    // 取像素坐标处图块的碰撞类型
    public byte sampleTile(int x, int y)
    {
        // Also leaves the tile's top-left pixel in tileLeftX and tileTopY. For example, (100,
        // 70) is tile (6,4), giving 96 and 64. Points outside the map are not checked.
        sampleCol = x >> 4;
        sampleRow = y >> 4;
        subCol = sampleCol & 3;
        subRow = sampleRow & 3;
        sampleCol >>= 2;
        sampleRow >>= 2;
        blockIdx = sampleCol + sampleRow * mapBlocksWide;
        sampleCode = (blockIndexes[blockIdx] << 4) + subCol + (subRow << 2);
        sampleCode = blockTiles[sampleCode];
        // Makes the tile byte unsigned before it indexes collisionData.
        if (sampleCode < 0)
            sampleCode += 256;
        sampleCode = collisionData[sampleCode] & 0xf;
        tileTopY = (sampleRow << 6) + (subRow << 4);
        tileLeftX = (sampleCol << 6) + (subCol << 4);
        return (byte)sampleCode;
    }

    /**
     * Compares x with worldX, which must already hold the other position. It returns 16 when x is
     * left of it and 17 otherwise, but 0 whenever flag 0x40 or 0x80 is set in stateFlags.
     */
    public byte getDamageCode(int x)
    {
        if (x < worldX)
        {
            if ((stateFlags & 0x40) == 0 && (stateFlags & 0x80) == 0)
                return 16;
        } else
        if ((stateFlags & 0x40) == 0 && (stateFlags & 0x80) == 0)
            return 17;
        return 0;
    }

    /**
     * Tests a point against every active object and applies a hit. It returns 1 when the point
     * lands in a hitbox not yet flagged as hit, except for a type 196615 object whose byte 0 is 0,
     * which gives 0. The damage depends on attackMode, sideIndex, attackPower and the object type.
     */
    public int collideObjects(int x, int y)
    {
        // Records are 8 bytes in objRecords at index<<3, and only those with bit 0x08 of byte 3 are
        // tested. Byte 6 selects a hitBoxes entry: x and y offset, then width and height.
        for (enemyIndex = 0; enemyIndex < activeCount; enemyIndex++)
            if ((objRecords[(activeObjects[enemyIndex] << 3) + 3] & 8) != 0)
            {
                // hurtObject and hurtEnemy act on the record at objBase, so it must be set here
                // first.
                worldX = objX[activeObjects[enemyIndex]] + objDX[activeObjects[enemyIndex]];
                worldY = objY[activeObjects[enemyIndex]] + objDY[activeObjects[enemyIndex]];
                objBase = activeObjects[enemyIndex] << 3;
                anchorX = objRecords[objBase + 6];
                worldX += hitBoxes[(anchorX << 2) + 0];
                worldY += hitBoxes[(anchorX << 2) + 1];
                // Bit 0x10 marks an object already hit, so one hit counts once until the object's
                // update clears the bit. x is tested with both edges inclusive, y with both edges
                // exclusive.
                if ((objRecords[objBase + 3] & 0x10) == 0 && x >= worldX && x <= worldX + hitBoxes[(anchorX << 2) + 2] && y > worldY && worldY + hitBoxes[(anchorX << 2) + 3] > y)
                {
                    if (objTypes[activeObjects[enemyIndex]] == 65549)
                    {
                        // For this type only attack 0 at power 2 or 3 does any harm.
                        if (attackPower[0] == 2 && attackMode == 0)
                            hurtObject(1);
                        if (attackPower[0] == 3 && attackMode == 0)
                            hurtObject(1);
                    } else
                    if (objTypes[activeObjects[enemyIndex]] == 65548 && attackMode == 0)
                    {
                        hurtObject(1);
                    } else
                    if (objTypes[activeObjects[enemyIndex]] == 65550 && attackMode == 0)
                    {
                        if (attackPower[0] == 3)
                            hurtObject(1);
                    } else
                    if (objTypes[activeObjects[enemyIndex]] == 196619 && attackMode == 2)
                    {
                        // Attack 2 takes 1 to 3 from byte 1, equal to attackPower[2].
                        if (attackPower[2] == 1)
                            hurtEnemy(1);
                        if (attackPower[2] == 2)
                            hurtEnemy(2);
                        if (attackPower[2] == 3)
                            hurtEnemy(3);
                    } else
                    if (objTypes[activeObjects[enemyIndex]] == 196615 && objRecords[objBase + 0] > 0 && attackMode == 2)
                    {
                        // Only marks the hit; no value is reduced.
                        objRecords[objBase + 3] |= 0x10;
                    } else
                    if (objTypes[activeObjects[enemyIndex]] == 262144)
                    {
                        if (sideIndex == 1 && attackMode == 2)
                            hurtEnemy(1);
                        if (sideIndex == 0 && attackMode == 1)
                            hurtEnemy(1);
                    } else
                    if (objRecords[objBase + 1] > 0)
                    {
                        if (sideIndex == 1 && attackMode == 2)
                        {
                            // Other objects lose attackPower[attackMode] from byte 1, but only
                            // when the side and attack match: side 1 with attack 2, or side 0 with
                            // attack 1.
                            objRecords[objBase + 1] -= attackPower[attackMode];
                            objRecords[objBase + 3] |= 0x10;
                        }
                        if (sideIndex == 0 && attackMode == 1)
                        {
                            objRecords[objBase + 1] -= attackPower[attackMode];
                            objRecords[objBase + 3] |= 0x10;
                        }
                    }
                    if (objTypes[activeObjects[enemyIndex]] == 196615 && objRecords[objBase + 0] == 0)
                        return 0;
                    return 1;
                }
            }

        return 0;
    }

    public void hurtObject(int amount)
    {
        // Byte 7 can go below 0 when amount exceeds it. At exactly 0 the record is still marked,
        // below 0 it is not.
        if (objRecords[objBase + 7] > 0)
        {
            objRecords[objBase + 7] -= amount;
            objRecords[objBase + 3] |= 0x10;
        } else
        if (objRecords[objBase + 7] == 0)
            objRecords[objBase + 3] |= 0x10;
    }

    /**
     * Reduces byte 1 only while it is positive, so it can end below 0.
     */
    public void hurtEnemy(int amount)
    {
        if (objRecords[objBase + 1] > 0)
        {
            objRecords[objBase + 1] -= amount;
            objRecords[objBase + 3] |= 0x10;
        }
    }

    public void updateObjects() {
        // Two shot slots, where -1 in shotXs marks an empty slot. The first shot that collides
        // starts a burst and resets all three particle offsets. While a burst is running
        // (burstFrame non-zero), no new hit is tested.
        for (shotIndex = 0; shotIndex < 2; shotIndex++) {
            if (shotXs[shotIndex] != -1 && burstFrame == 0 && collideObjects(shotXs[shotIndex], shotYs[shotIndex]) == 1) {
                for (currentCell = 0; currentCell < 3; currentCell++) {
                    particleDxs[currentCell] = 0;
                    particleDys[currentCell] = 0;
                }
                burstFrame = 1;
                break;
            }
        }

        if (burstFrame > 0) {

            // Flag 8 is the same one that puts the camera target 50 px to the left in paintScreen;
            // when it is set, the particles fly left.
            if ((stateFlags & 8) != 0) {
                particleDxs[0] -= 4;
                particleDys[0]--;
                particleDxs[1] -= 3;
                particleDys[1] -= 2;
                particleDxs[2] -= 5;
                particleDys[2] -= 3;
            } else {
                particleDxs[0] += 4;
                particleDys[0]--;
                particleDxs[1] += 3;
                particleDys[1] -= 2;
                particleDxs[2] += 5;
                particleDys[2] -= 3;
            }
            if (burstFrame < 2) {
                // On the first burst frame the impact frame is drawn 16 px left of and 8 px above
                // shot slot 0.
                drawFrameRegion(shotXs[0] - 16 - cameraX, shotYs[0] - 8 - cameraY, 65555, screenGraphics, backGraphics);
            }
            // Particles are drawn for burstFrame 1 to 5, always relative to shot slot 0. At 6
            // both slots are emptied. After 5 frames the largest offset is 25, which fits in the
            // byte arrays.
            if (burstFrame < 6) {
                drawFrameRegion(shotXs[0] + particleDxs[0] - cameraX, shotYs[0] + particleDys[0] - cameraY, 65554, screenGraphics, backGraphics);
                drawFrameRegion(shotXs[0] + particleDxs[1] - cameraX, shotYs[0] + particleDys[1] - cameraY, 65554, screenGraphics, backGraphics);
                drawFrameRegion(shotXs[0] + particleDxs[2] - cameraX, shotYs[0] + particleDys[2] - cameraY, 65554, screenGraphics, backGraphics);
                burstFrame++;
            } else {
                shotXs[0] = -1;
                shotYs[0] = -1;
                shotXs[1] = -1;
                shotYs[1] = -1;
                burstFrame = 0;
            }

        } else if (animState != 19 && animState != 18) {
            // Outside states 18 and 19 the shots are cleared on every update.
            shotXs[0] = -1;
            shotYs[0] = -1;
            shotXs[1] = -1;
            shotYs[1] = -1;

        }

        // Each object owns an 8-byte record in objRecords at index << 3. Byte 0 is the frame, 1 the
        // action, 3 the flag bits, 4 a second counter, 5 a timer and 7 the phase. The record is
        // unpacked into fields here and written back at the end of the loop, so helpers such as
        // defeatObject must change the fields, not the array.
        for (currentCell = 0; currentCell < activeCount; currentCell++) {
            recordBase = activeObjects[currentCell] << 3;

            currentTile = activeObjects[currentCell];

            objFlags = objRecords[recordBase + 3];
            objFrame = objRecords[recordBase + 0];
            action = objRecords[recordBase + 1];
            phase = objRecords[recordBase + 7];
            objTimer = objRecords[recordBase + 5];
            objCounter = objRecords[recordBase + 4];

            worldX = objX[currentTile] + objDX[currentTile];
            worldY = objY[currentTile] + objDY[currentTile];

            // Objects with flag 2 are skipped entirely, and their record is not written back.
            if ((objFlags & 2) == 0)
            {
                if (objTypes[currentTile] == 65536 || objTypes[currentTile] == 65540 || objTypes[currentTile] == 65544 || objTypes[currentTile] == 65556 || objTypes[currentTile] == 65558
                        || objTypes[currentTile] == 65561 || objTypes[currentTile] == 65563 || objTypes[currentTile] == 65562 || objTypes[currentTile] == 327702) {
                    // Every type in this group except 65556 cycles frames 0 to 3: objTimer climbs
                    // to 20 with the frame held, then the frame moves one step per update to 3,
                    // then both restart.
                    if (objTypes[currentTile] != 65556) {
                        if (objTimer < 20) {
                            objTimer++;
                        } else {
                            if (objFrame < 3) {
                                objFrame++;
                            } else {
                                objTimer = 0;
                                objFrame = 0;
                            }
                        }
                    }
                    // Once action is nonzero and phase is 0, the object rises 4 px per update and
                    // gets flag 1 past -40, that is on the 11th update at -44.
                    if (action != 0 && phase == 0) {
                        objDY[currentTile] -= 4;
                        if (objDY[currentTile] < -40) {
                            objFlags |= 1;
                        }
                    }
                }
                if (objTypes[currentTile] == 65548 || objTypes[currentTile] == 65549 || objTypes[currentTile] == 65550) {
                    // A touch (flag 16) counts only while phase is 0. Otherwise the check below
                    // discards it so it cannot carry over.
                    if ((objFlags & 16) != 0 && phase == 0) {
                        playSound(1, 0, soundLevel, 1);
                        if (objTypes[currentTile] == 65548) {
                            // collectedMask is a short array, so only objCounter values 0 to 15 can
                            // set a bit.
                            collectedMask[collectedBase + 4] |= (1 << objCounter);
                        }
                        if (objTypes[currentTile] == 65549) {
                            collectedMask[collectedBase + 5] |= (1 << objCounter);
                        }
                        if (objTypes[currentTile] == 65550) {
                            collectedMask[collectedBase + 7] |= (1 << objCounter);
                        }
                        if (action >= 1 && action <= 4) {
                            // Each action step adds 4 to the type, so action 1 gives 65536 and
                            // action 2 gives 65540.
                            objTypes[currentTile] = 65536 + (action - 1) * 4;
                            // Flag 64 is set on every object changed by a touch here.
                            objFlags |= 64;
                            gemProgress[action - 1]++;
                            // Every 25 progress points raise the attack power by one, up to 3.
                            // Points past the cap are still used up.
                            if (gemProgress[action - 1] >= 25) {
                                gemProgress[action - 1] -= 25;
                                if (attackPower[action - 1] < 3) {
                                    attackPower[action - 1]++;
                                }
                            }

                        } else if (action == 5) {
                            objTypes[currentTile] = 65556;
                            objFlags |= 64;
                            phase = 0;
                            // Each action 5 pickup adds one bomb.
                            bombCount++;

                        } else if (action == 6) {
                            objTypes[currentTile] = 65558;
                            objFlags |= 64;
                            // maxHealth rises by one, up to 4.
                            if (maxHealth < 4) {
                                maxHealth++;
                            }
                            objRecords[recordBase + 3] |= 1;
                            // Records the byte-5 value of this object as a bit in
                            // healthUpgradeMask.
                            healthUpgradeMask |= (1 << objRecords[recordBase + 5]);

                            phase = 0;

                        } else if (action >= 7 && action < 10) {
                            // Actions 7, 8 and 9 become types 65561, 65562 and 65563.
                            objTypes[currentTile] = 65561 + (action - 7);
                            // Each of actions 7 to 9 is worth 5 progress points, so five of them
                            // raise the attack power by one.
                            gemProgress[action - 7] += 5;
                            objFlags |= 64;
                            if (gemProgress[action - 7] >= 25) {
                                gemProgress[action - 7] -= 25;
                                if (attackPower[action - 7] < 3) {
                                    attackPower[action - 7]++;
                                }
                            }

                        } else if (action == 10) {
                            objTypes[currentTile] = 327702;
                            objFlags |= 64;
                            if (itemLevel < 9) {
                                itemLevel++;
                            }
                            objRecords[recordBase + 3] |= 1;
                            phase = 0;
                        } else {
                            // Any other action sets flag 1 and clears the touch flag.
                            objFlags |= 1;
                            objFlags &= 0xffffffef;
                        }
                    }
                    if ((objFlags & 16) != 0 && phase != 0) {
                        objFlags &= 0xffffffef;
                    }
                }

                if (objTypes[currentTile] == 65559) {
                    if (objFrame == 0) {
                        // Type 65559 toggles between frames 0 and 1 on every update.
                        objFrame++;
                    } else {
                        objFrame = 0;
                    }
                }

                if (objTypes[currentTile] == 65564) {
                    // Type 65564 moves its offset 1 px per update through 1 to 8, then back to 0.
                    objDX[currentTile]++;

                    if (objDX[currentTile] > 8) {
                        objDX[currentTile] = 0;
                    }
                }

                // patrolRanges holds 5 shorts per patrol entry. Slot 0 is the object index, 2 the
                // left bound and 4 the right bound. Only entries from patrolStart up to patrolEnd
                // are searched, and a miss falls back to entry 0, not to patrolEnd.
                if (objTypes[currentTile] == 131073 || objTypes[currentTile] == 131075 || objTypes[currentTile] == 196611 || objTypes[currentTile] == 196613) {
                    // find the patrol range entry for this object, falling back to the first one
                    for (enemyIndex = patrolStart; enemyIndex < patrolEnd && currentTile != patrolRanges[enemyIndex * 5 + 0]; enemyIndex++) {
                    }
                    if (enemyIndex == patrolEnd) {
                        enemyIndex = 0;
                    }
                    if ((objFlags & 16) != 0)
                    {
                        if (action > 0) {
                            // Frames 0 and 1 alternate during the knock-back.
                            objFrame ^= 1;
                            objTimer++;
                            if (objTimer < 4) {

                                // A positive difference means the player is to the right, so the
                                // push goes left. Each push is 8 px, then 8-px steps undo it until
                                // x - 14 is back inside the bounds. objTimer counts 1 to 3
                                // pushes, and the 4th frame ends the hit by clearing flag 16.
                                if (playerPos[0] - worldX > 0)
                                {
                                    objDX[currentTile] -= 8;
                                    while (objX[currentTile] + objDX[currentTile] - 14 < patrolRanges[enemyIndex * 5 + 2]) {
                                        objDX[currentTile] += 8;
                                    }
                                } else {
                                    objDX[currentTile] += 8;
                                    while (objX[currentTile] + objDX[currentTile] - 14 > patrolRanges[enemyIndex * 5 + 4]) {
                                        objDX[currentTile] -= 8;
                                    }
                                }
                            } else {
                                objTimer = 0;
                                objFlags &= ~16;
                            }
                        } else {
                            // With action at 0 the hit defeats the object, moving its base 23 px
                            // left.
                            defeatObject(23, 0);
                        }
                    } else {
                        // Patrol cycle: phases 0 and 2 are one-update pauses, phase 1 walks left 4
                        // px per update until past the left bound, and phase 3 walks right until
                        // past the right bound. The type is switched to the form for each
                        // direction.
                        objFrame ^= 1;
                        if (phase == 0) {
                            phase++;
                        } else if (phase == 1) {
                            if (objTypes[currentTile] == 196613 || objTypes[currentTile] == 196611) {
                                objTypes[currentTile] = 196611;
                            } else {
                                objTypes[currentTile] = 131073;
                            }

                            if (worldX < patrolRanges[enemyIndex * 5 + 2]) {
                                phase = 2;
                            } else {
                                objDX[currentTile] -= 4;
                            }
                        } else if (phase == 2) {
                            phase++;
                        } else if (phase == 3) {
                            if (objTypes[currentTile] == 196613 || objTypes[currentTile] == 196611) {
                                objTypes[currentTile] = 196613;
                            } else {
                                objTypes[currentTile] = 131075;
                            }

                            if (worldX > patrolRanges[enemyIndex * 5 + 4]) {
                                phase = 0;
                            } else {
                                objDX[currentTile] += 4;
                            }
                        }

                    }
                }
                if (objTypes[currentTile] == 196615) {
                    if ((objFlags & 16) != 0)
                    {
                        if (objFrame > 0) {
                            // A hit while the frame is raised takes 15 from phase, and below 30 it
                            // goes to -60, so the frame stays at 0 for the 90 updates phase needs
                            // to climb back to 30.
                            phase -= 15;

                            if (phase < 30) {
                                phase = -60;
                            }
                            if (objFrame - 1 > 0) {
                                objFrame--;
                            }
                        }
                        // The touch flag is cleared at once, so each hit is handled in a single
                        // update.
                        objFlags &= ~16;
                    } else {
                        if (phase < 30) {
                            // Frame 0 while phase is below 30, rising to 3 from 30 to 59, then
                            // falling back to 0, after which phase restarts.
                            objFrame = 0;
                        } else if (phase >= 30 && phase < 60) {
                            if (objFrame < 3) {
                                objFrame++;
                            }

                        } else if (objFrame > 0) {
                            objFrame--;

                        } else {
                            phase = 0;
                        }
                        phase++;
                    }
                }

                if (objTypes[currentTile] == 131077 || objTypes[currentTile] == 131079) {
                    for (enemyIndex = patrolStart; enemyIndex < patrolEnd && currentTile != patrolRanges[enemyIndex * 5 + 0]; enemyIndex++) {
                    }
                    if (enemyIndex == patrolEnd) {
                        enemyIndex = 0;
                    }
                    if ((objFlags & 16) != 0)
                    {
                        if (action > 0) {
                            objFrame ^= 1;
                            objTimer++;
                            if (objTimer < 4) {

                                if (playerPos[0] - worldX > 0)
                                {
                                    objDX[currentTile] -= 16;
                                    // Tile code 8 blocks the push: the 16-px step is undone while
                                    // the probe 14 px ahead lands on it.
                                    while (sampleTile(objX[currentTile] + objDX[currentTile] - 14, objY[currentTile]) == 8) {
                                        objDX[currentTile] += 16;
                                    }
                                    while (objX[currentTile] + objDX[currentTile] - 14 < patrolRanges[enemyIndex * 5 + 2]) {
                                        objDX[currentTile] += 8;
                                    }
                                } else {
                                    objDX[currentTile] += 16;
                                    while (sampleTile(objX[currentTile] + objDX[currentTile] + 14, objY[currentTile]) == 8) {
                                        objDX[currentTile] -= 16;
                                    }
                                    while (objX[currentTile] + objDX[currentTile] - 14 > patrolRanges[enemyIndex * 5 + 4]) {
                                        objDX[currentTile] -= 8;
                                    }
                                }
                            } else {
                                objTimer = 0;
                                objFlags &= ~16;
                            }
                        } else {
                            defeatObject(14, 0);
                        }
                    } else {
                        objFrame ^= 1;
                        // Bobs 2 px up on odd frames and down on even frames.
                        if ((objFrame & 1) != 0) {
                            objDY[currentTile] -= 2;
                        } else {
                            objDY[currentTile] += 2;
                        }
                        if (phase == 0) {
                            phase++;
                        } else if (phase == 1) {
                            objTypes[currentTile] = 131077;
                            if (worldX < patrolRanges[enemyIndex * 5 + 2]) {
                                phase = 2;
                            } else {
                                objDX[currentTile] -= 4;
                            }
                        } else if (phase == 2) {
                            phase++;
                        } else if (phase == 3) {
                            objTypes[currentTile] = 131079;
                            if (worldX > patrolRanges[enemyIndex * 5 + 4]) {
                                phase = 0;
                            } else {
                                objDX[currentTile] += 4;
                            }
                        }

                    }
                }

                if (objTypes[currentTile] == 196619 || objTypes[currentTile] == 196620) {
                    if ((objFlags & 16) == 0)
                    {
                        for (enemyIndex = patrolStart; enemyIndex < patrolEnd && currentTile != patrolRanges[enemyIndex * 5 + 0]; enemyIndex++) {
                        }
                        if (enemyIndex == patrolEnd) {
                            enemyIndex = 0;
                        }
                        // Bob cycle: objTimer 0 to 3 moves up 2 px, 4 to 7 moves down 2 px, and at
                        // 8 it becomes -1, which the increment below turns into 0, so nine updates
                        // bring the object back to its height.
                        if (objTimer >= 0 && objTimer < 4) {
                            objDY[currentTile] -= 2;
                        } else if (objTimer < 8) {
                            objDY[currentTile] += 2;
                        } else {
                            objTimer = -1;
                        }
                        if (phase == 0) {
                            phase++;
                        } else if (phase == 1) {
                            objTypes[currentTile] = 196619;
                            if (worldX < patrolRanges[enemyIndex * 5 + 2])
                            {
                                phase = 2;
                            } else {
                                objDX[currentTile] -= 4;
                            }
                        } else if (phase == 2) {
                            phase++;
                        } else if (phase == 3) {
                            objTypes[currentTile] = 196620;
                            if (worldX > patrolRanges[enemyIndex * 5 + 4]) {
                                phase = 0;
                            } else {
                                objDX[currentTile] += 4;
                            }
                        }
                        objTimer++;
                    } else {
                        // During a hit, objCounter is the push counter, while objTimer keeps the
                        // bob timer. Pushing left while facing left switches to phase 3, and the
                        // mirror case switches to phase 1. The tile probes are 17 px out.
                        if (action > 0) {
                            objCounter++;
                            if (objCounter < 4) {

                                if (playerPos[0] - worldX > 0) {
                                    objDX[currentTile] -= 16;
                                    if (objTypes[currentTile] == 196619) {
                                        phase = 3;
                                    }
                                    while (sampleTile(objX[currentTile] + objDX[currentTile] - 17, objY[currentTile]) == 8) {
                                        objDX[currentTile] += 16;
                                    }

                                } else {
                                    objDX[currentTile] += 16;
                                    if (objTypes[currentTile] == 196620) {
                                        phase = 1;
                                    }
                                    while (sampleTile(objX[currentTile] + objDX[currentTile] + 17, objY[currentTile]) == 8) {
                                        objDX[currentTile] -= 16;
                                    }
                                }

                            } else {
                                objCounter = 0;
                                objFlags &= ~16;
                            }
                        } else {
                            // With action at 0 the hit defeats it, moving its base 17 px left.
                            defeatObject(17, 0);
                        }
                    }
                }

                // bossStage counts the stages beaten, from 0 to 3. bossMarkers and bossObjects are
                // read at index bossStage up to 3, so both need at least 4 entries.
                if (objTypes[currentTile] == 262144) {
                    for (enemyIndex = patrolStart; enemyIndex < patrolEnd && currentTile != patrolRanges[enemyIndex * 5 + 0]; enemyIndex++) {
                    }
                    if (enemyIndex == patrolEnd) {
                        enemyIndex = 0;
                    }
                    if ((objFlags & 16) != 0)
                    {
                        if (action > 0) {
                            objCounter++;
                            if (objCounter < 4) {
                                // Frame 3 shows during the knock-back.
                                objFrame = 3;

                                if (playerPos[0] - worldX > 0)
                                {
                                    objDX[currentTile] -= 16;
                                    while (objX[currentTile] + objDX[currentTile] - 29 < patrolRanges[enemyIndex * 5 + 2]) {
                                        objDX[currentTile] += 8;
                                    }
                                } else {
                                    objDX[currentTile] += 16;
                                    while (objX[currentTile] + objDX[currentTile] - 29 > patrolRanges[enemyIndex * 5 + 4]) {
                                        objDX[currentTile] -= 8;
                                    }
                                }
                            } else {
                                objCounter = 0;
                                objFlags &= ~16;
                                objFrame = 0;
                            }
                        } else {
                            // Before the last stage, a hit shows flinch frame 3 for up to 4
                            // counts, then frame 0. In the last stage objCounter counts freely and
                            // drives the 20-tick ending below.
                            if (bossStage < 3) {
                                if (objCounter < 4) {
                                    objFrame = 3;
                                    objCounter++;
                                    if (objCounter == 4) {
                                        objFrame = 0;
                                    }
                                }
                            } else {
                                objCounter++;
                            }
                            if ((objFlags & 32) == 0) {
                                if (bossStage < 3) {
                                    // While the stage marker from bossMarkers lies right of the
                                    // boss's left edge (worldX - 29), the boss walks right 4 px
                                    // and the camera target follows it.
                                    if (objX[bossMarkers[bossStage]] - (worldX - 29) > 0)
                                    {

                                        if (objCounter == 4) {
                                            objFrame ^= 1;
                                        }
                                        objDX[currentTile] += 4;
                                        stateFlags &= ~32;
                                        // The camera target follows the boss while it walks.
                                        cameraTargetX = worldX;
                                        cameraTargetY = worldY;
                                    } else {
                                        cameraTargetX = worldX;
                                        cameraTargetY = worldY;
                                        if (objFrame <= 2) {
                                            objFrame = 2;
                                        }
                                        // From frame 2 the frame advances each update, and
                                        // reaching 6 ends the stage.
                                        objFrame++;
                                        if (objFrame == 6) {
                                            objFlags |= 1;
                                            hitBoxes[52] = -29;
                                            hitBoxes[54] = 50;
                                            bossStage++;

                                            if (bossStage < 4) {
                                                // This clears flag 1 on the next stage marker and
                                                // on the current boss object, and restores the
                                                // normal hitbox values -29 and 50 in entries 52 and
                                                // 54.
                                                objRecords[(bossMarkers[bossStage] << 3) + 3] &= ~1;
                                            }
                                            objRecords[(bossObjects[bossStage] << 3) + 3] &= 0xff - 1;

                                            // stateFlags bit 0x20 is set when a stage ends and
                                            // cleared while the boss walks; play calls
                                            // collectVisible while it is set.
                                            stateFlags |= 0x20;
                                        }
                                    }
                                } else {
                                    objDX[currentTile] += 4;
                                    stateFlags &= ~32;
                                    cameraTargetX = worldX;
                                    cameraTargetY = worldY;

                                    // In the last stage the boss flickers between frames 10 and 0
                                    // on screenFrame's low bit. After 20 counts it sets flag 1 and
                                    // switches to screen 25 with eventCode 10.
                                    if (objCounter < 20) {
                                        if ((screenFrame & 1) != 0) {
                                            objFrame = 10;
                                        } else {
                                            objFrame = 0;
                                        }
                                    } else {
                                        objCounter = 0;
                                        objFlags |= 1;
                                        // levelComplete and gameWon choose the result text and the
                                        // next screen on screen 25.
                                        levelComplete = 1;
                                        gameWon = 1;

                                        eventCode = 10;
                                        activeTab = 25;
                                        nextScreen = 25;
                                    }

                                }
                            }
                        }

                    } else {
                        if (objTimer >= 0 && objTimer < 4) {
                            objDY[currentTile] -= 2;
                        } else if (objTimer < 8) {
                            objDY[currentTile] += 2;
                        } else {
                            objTimer = -1;
                        }
                        // The patrol moves only 2 px per step and freezes while the boss holds its
                        // attack pose.
                        if (attackPoseTimer == 0) {
                            objFrame ^= 1;
                            if (phase == 0) {
                                phase++;
                            } else if (phase == 1) {
                                objTypes[currentTile] = 262144;
                                if (worldX < patrolRanges[enemyIndex * 5 + 2])
                                {
                                    phase = 2;
                                } else {
                                    objDX[currentTile] -= 2;
                                }
                            } else if (phase == 2) {
                                phase++;
                            } else if (phase == 3) {
                                objTypes[currentTile] = 262144;
                                if (worldX > patrolRanges[enemyIndex * 5 + 4]) {
                                    phase = 0;
                                } else {
                                    objDX[currentTile] += 2;
                                }
                            }

                        }
                        if (bossStage == 1 || bossStage == 2 || bossStage == 3) {
                            // A new attack needs both the attack pose and the previous attack to
                            // have finished. For example, in stage 2 the boss holds its attack pose
                            // for 10 frames, and about 41 frames pass before it can attack again.
                            if (attackPoseTimer == 0 && bossAttacking == 0) {
                                objFrame = 2;
                                bossAttacking = 1;
                                if (bossStage == 2) {
                                    attackTimer = 40;
                                    attackPoseTimer = 10;
                                } else if (bossStage == 3) {
                                    attackTimer = 30;
                                    attackPoseTimer = 5;
                                } else {
                                    attackTimer = 20;
                                    attackPoseTimer = 5;
                                }
                                // The attack widens the hitbox in entries 52 and 54 to -59 and 80.
                                // These are set back to -29 and 50 when attackPoseTimer reaches 0.
                                hitBoxes[52] = -59;
                                hitBoxes[54] = 80;

                                if (bossStage == 2) {
                                    for (enemyIndex = 0; enemyIndex < 4; enemyIndex++) {
                                        // A projectile takes the first bossShotXs slot that is -1,
                                        // and nothing is spawned when all 4 are in use. bossShotY
                                        // is a single value shared by every slot.
                                        if (bossShotXs[enemyIndex] == -1) {
                                            // Shots start 10 px left of the boss's left edge
                                            // (worldX - 29).
                                            bossShotXs[enemyIndex] = (short) (objX[currentTile] + (objDX[currentTile]) - 29 - 10);
                                            bossShotY = (short) (objY[currentTile] + 33);
                                            bossShotOffsets[enemyIndex] = 0;
                                            break;
                                        }
                                    }
                                }
                                if (bossStage == 3) {
                                    for (enemyIndex = 0; enemyIndex < 4; enemyIndex++) {
                                        if (bossShotXs[enemyIndex] == -1) {
                                            // probe downwards below the player until a non-empty tile is hit
                                            byte block = 0;
                                            // Starts from where the player will be after this
                                            // frame's speed and gravity and steps down 16 px until
                                            // a tile with a nonzero collision code is found.
                                            int probeY = playerPos[1] + speedY + gravity;
                                            while (block == 0) {
                                                block = sampleTile(playerPos[0], probeY);

                                                probeY += 16;
                                            }
                                            bossShotXs[enemyIndex] = (short) (objX[currentTile] + (objDX[currentTile]) - 29 - 10);
                                            // After the loop probeY is 16 px past the hit, so the
                                            // shot sits 4 px above the probed point.
                                            bossShotY = (short) probeY - 16 - 4;
                                            bossShotOffsets[enemyIndex] = 0;
                                            break;
                                        }
                                    }
                                }
                            }
                            // attackPoseTimer counts down the pose and restores the normal hitbox,
                            // then attackTimer counts down the rest; only when both reach 0 can a
                            // new attack start.
                            if (bossAttacking == 1) {
                                if (attackPoseTimer > 0) {
                                    attackPoseTimer--;
                                    if (attackPoseTimer == 0) {
                                        objFrame = 0;
                                        hitBoxes[52] = -29;
                                        hitBoxes[54] = 50;
                                    }
                                } else {
                                    objFrame = 0;
                                }

                                if (attackTimer > 0) {
                                    attackTimer--;
                                } else {
                                    bossAttacking = 0;
                                }
                            }
                        }

                        objTimer++;

                    }

                }

                objRecords[recordBase + 3] = objFlags;
                objRecords[recordBase + 0] = objFrame;
                objRecords[recordBase + 1] = action;
                objRecords[recordBase + 7] = phase;
                objRecords[recordBase + 5] = objTimer;
                objRecords[recordBase + 4] = objCounter;

            }
        }
    }

    /**
     * Acts only on the object currently held in currentCell and objFlags, so it is valid only
     * inside the updateObjects loop. Flag 32 makes it a one-shot. The first call shifts the base
     * position left by dx and up by dy, sets flags 1 and 32 and resets the frame. Later calls do
     * nothing until flag 32 is cleared.
     */
    public void defeatObject(int dx, int dy) {
        if ((objFlags & 32) == 0) {
            objX[activeObjects[currentCell]] -= dx;
            objY[activeObjects[currentCell]] -= dy;
            objFlags |= 1;
            objFlags |= 32;
            objFrame = 0;
        }
    }

    /**
     * Scans objectDataCount records of 8 bytes in objectData. Bytes 0-1 hold x and bytes 2-3 hold
     * y, byte 4 the width, 5 the height, 6 the kind and 7 the id, and an id of -1 marks an entry as
     * taken. This reuses currentCell, recordBase, worldX and worldY, so calling it from inside the
     * updateObjects loop would corrupt that loop.
     */
    public void collectItem(int x, int y) {
        for (currentCell = 0; currentCell < objectDataCount; currentCell++) {
            recordBase = (currentCell << 3);

            // 16-bit little-endian coordinates
            worldX = toUnsigned(objectData[recordBase + 0]);
            worldX += toUnsigned(objectData[recordBase + 0 + 1]) << 8;

            worldY = toUnsigned(objectData[recordBase + 2]);
            worldY += toUnsigned(objectData[recordBase + 2 + 1]) << 8;

            if (objectData[recordBase + 7] != -1 && isOnScreen(worldX) != 0) {
                // The x test is strict at both edges.
                if (x > worldX && x < worldX + objectData[recordBase + 4]) {
                    // In world 1 only x is tested, and only while no circle effect runs and fewer
                    // than 8 hints are done.
                    if (currentWorld == 1 && hintProgress < 8 && circleGrowing == 0 && circleShrinking == 0) {
                        if (objectData[recordBase + 6] == 14) {
                            hintId = (objectData[recordBase + 7]);
                            // Side 0 collects up to 4 coins; side 1 needs ability 1, or ability 0
                            // once all 4 coins are collected.
                            if ((sideIndex == 0 && coinsCollected < 4) || (ability == 0 && sideIndex == 1 && coinsCollected == 4) || (ability == 1 && sideIndex == 1)) {
                                if (sideIndex == 0) {
                                    coinsCollected++;
                                }
                                // On side 1 item 4 is only removed, and no hint is shown.
                                if (sideIndex == 1 && objectData[recordBase + 7] == 4) {
                                    objectData[recordBase + 7] = -1;
                                    return;
                                }
                                hintProgress++;
                                objectData[recordBase + 7] = -1;
                                // Screen 28 shows the hint that matches the new hintProgress.
                                nextScreen = 28;
                                activeTab = 28;
                            }
                        }
                    } else if (currentWorld == 2 && hintProgress >= 8 && hintProgress < 11) {
                        // World 2 also tests y, for hints 8 to 10.
                        if (y > worldY && y < worldY + objectData[recordBase + 5]) {
                            if (objectData[recordBase + 6] == 14) {
                                hintId = (objectData[recordBase + 7]);
                                objectData[recordBase + 7] = -1;
                                // Item 7 opens the hint screen only when the player has no bombs;
                                // with bombs the progress still counts.
                                if (hintId == 7) {
                                    if (bombCount == 0) {
                                        hintProgress++;
                                        nextScreen = 28;
                                        activeTab = 28;
                                    } else {
                                        hintProgress++;
                                    }
                                } else {
                                    hintProgress++;
                                    nextScreen = 28;
                                    activeTab = 28;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

	/**
	 * Draws one frame of play from back to front: backdrops, tile map, player shadow, objects,
	 * player, front objects and HUD. Objects are updated only when activeTab is 0, so the pause
	 * and hint screens can repaint the scene without moving it. The camera target is set after the
	 * map is drawn, so it takes effect on the next call, where scrollToCenter moves at most 16 px
	 * toward it.
	 */
	public void paintScreen()
	{
		if (this.clipResetPending == 1)
		{
			if (this.activeTab == 0)
			{
				this.screenGraphics.setClip(0, 0, 176, 220);
				setClipRect(0, 0, 176, 220);
				this.clipResetPending = 0;
			}
			else
			{
				this.screenGraphics.setClip(0, 0, 176, 203);
				setClipRect(0, 0, 176, 203);
				this.clipResetPending = 0;
			}
		}
		updateParallax(this.cameraX, 0, 0);
		paintBackground();
		if (this.dashTimer2 == 1)
		{
			drawFrameRegion(122, -15, 0x30002, this.screenGraphics, this.backGraphics);
		}
		scrollToCenter(this.cameraTargetX, this.cameraTargetY);
		paintLayers();
		drawPlayerShadow();
		drawVisibleObjects();
		// The target leads the player by 50 px to the left when flag 8 is set and to the right
		// otherwise, and sits 20 px above the player.
		if ((this.stateFlags & 0x8) != 0)
			this.cameraTargetX = this.playerPos[0] - 50;
		else
			this.cameraTargetX = this.playerPos[0] + 50;
		this.cameraTargetY = this.playerPos[1] - 20;
		if (this.activeTab == 0)
		{
			updateObjects();
		}
		// While flag 0x80 is set without 0x800, the player is drawn only on odd values of
		// screenFrame, so it flickers.
		if ((this.stateFlags & 0x80) == 0)
			drawPlayerSprite();
		else if ((this.stateFlags & 0x800) != 0)
			drawPlayerSprite();
		else if ((this.screenFrame & 1) != 0)
			drawPlayerSprite();
		drawFrontObjects();
		paintHud();
	}

	/**
	 * Builds the menu one item per call while eventIndex is 0, returning 128 until max items exist.
	 * After that it handles keys. It returns -1 on cancel, the index on select, or index | 0x80
	 * while the cursor moves. A bit in selectableMask marks an item that can be selected, which is
	 * one whose id is not negative.
	 */
	public int layoutItems(final Graphics graphics, final int[] itemIds, final int min, final int max, final int align)
	{
		if (this.eventIndex == 0)
		{
			// The first build step frees old item images and picks the list top: 55 below the
			// header that flag 0x01 draws, otherwise 6. Screens 26, 27 and 28 keep the listTopY
			// they already have.
			if (this.animStep == 0)
			{
				for (int i = 0; i < this.itemImages.length; ++i)
				{
					this.itemImages[i] = null;
				}
				this.drawnCount = 0;
				this.selectableMask = 0;
				this.scrollHint = false;
				System.gc();
				if (this.activeTab == 28 || this.activeTab == 26 || this.activeTab == 27)
				{
				}
				else if ((this.optionFlags & 0x01) != 0x0)
					this.listTopY = 55;
				else
					this.listTopY = 6;
			}
			int itemY = this.listTopY;
			if (this.drawnCount != 0)
			{
				// The next item goes 4 px below the bottom of the previous one; pairs in
				// itemPositions are (x, y) and pairs in itemSizes are (w, h).
				itemY = this.itemPositions[1 + (this.drawnCount - 1 << 1)] + this.itemSizes[1 + (this.drawnCount - 1 << 1)] + 4;
			}
			// Negative ids mark rows that are drawn but cannot take the cursor.
			if (itemIds[this.drawnCount + min] >= 0)
			{
				this.selectableMask |= 1 << this.drawnCount;
			}
			this.drawItem(graphics, itemIds[this.drawnCount + min], this.drawnCount, itemY, align, 166, 176);
			if (++this.drawnCount != max)
				return 128;
			this.eventIndex = 1;
			// Flag 0x10, like align 4, makes row 0 a heading that the cursor skips, and moves a
			// saved cursor of 0 to row 1.
			if ((this.optionFlags & 0x10) != 0x0)
			{
				this.selectableMask &= 0xFFFFFFFE;
				if (this.screenCursors[this.activeTab] == 0)
				{
					this.screenCursors[this.activeTab] = 1;
				}
			}
			if (align == 4)
			{
				this.selectableMask &= 0xFFFFFFFE;
				if (this.screenCursors[this.activeTab] == 0)
				{
					this.screenCursors[this.activeTab] = 1;
				}
			}
			// Flag 0x20 centres the list: half the space between the last item's bottom and y 198
			// is added to each row. Example: a last bottom of 150 leaves 48 px, so the rows move
			// down 24.
			if ((this.optionFlags & 0x20) != 0x0)
			{
				int freeSpace = 198;// 203-5;
				if (this.itemPositions[1 + (this.drawnCount - 1 << 1)] + this.itemSizes[1 + (this.drawnCount - 1 << 1)] < freeSpace)
				{
					int row = 0;
					if ((this.optionFlags & 0x10) != 0x0)
					{
						++row;
					}
					if (align == 4)
					{
						++row;
					}
					freeSpace -= this.itemPositions[1 + (this.drawnCount - 1 << 1)] + this.itemSizes[1 + (this.drawnCount - 1 << 1)];
					while (row < this.drawnCount)
					{
						this.itemPositions[1 + (row << 1)] += freeSpace >> 1;
						if (this.slideDirection == 2 || this.slideDirection == 3)
						{
							// With a sideways slide the start y moves too, or the box would drift
							// vertically while it slides.
							this.itemStartPositions[1 + (row << 1)] += freeSpace >> 1;
						}
						++row;
					}
				}
				if (align == 3)
				{
					this.itemPositions[3] += freeSpace >> 1;
					this.itemStartPositions[3] += freeSpace >> 1;
				}
			}
			this.animStep = 0;
			// The cursor returns to the row saved for this screen.
			this.selectedItem = this.screenCursors[this.activeTab];
			this.scrollOffsetY = 0;
			this.scrollTarget = 0;
		}
		if (this.screenPhase == 1)
		{
			if ((this.optionFlags & 0x40) == 0x0)
			{
				this.scrollTarget = 0;
				if (this.itemPositions[(this.selectedItem << 1) + 1] + this.itemSizes[(this.selectedItem << 1) + 1] > 198)
					this.scrollTarget = 198 - (this.itemPositions[(this.selectedItem << 1) + 1] + this.itemSizes[(this.selectedItem << 1) + 1]);
			}
			// Halves the gap each frame, so a gap of 40 becomes 20, then 10.
			final int distance = this.scrollOffsetY - this.scrollTarget;
			if (distance != 0)
				this.scrollOffsetY -= distance >> 1;
		}
		for (int j = 0; j < this.drawnCount; ++j)
			this.drawItemAt(j);
		if (this.scrollHint)
		{
			drawFrameRegion(159, this.listTopY, 0x80005, graphics, this.backGraphics);
			drawFrameRegion(159, 189, 0x80004, graphics, this.backGraphics);
		}
		if ((this.optionFlags & 0x40) == 0x0)
		{
			int step = 0;
			// Bit 0x80 cancels, 0x8 moves one row down, 0x4 one row up and 0x10 selects.
			if ((this.keyPressed & 0x80) != 0x0)
				return -1;
			if ((this.keyPressed & 0x8) != 0x0)
				step = 1;
			else if ((this.keyPressed & 0x4) != 0x0)
				step = -1;
			else if ((this.keyPressed & 0x10) != 0x0)
				return this.selectedItem;
			// Steps up to max times, wrapping at both ends, until a selectable row is found.
			for (int k = 0; k < max; ++k)
			{
				this.selectedItem += step;
				if (this.selectedItem < 0)
					this.selectedItem = max - 1;
				else if (this.selectedItem == max)
					this.selectedItem = 0;
				if ((this.selectableMask & 1 << this.selectedItem) != 0x0)
					break;
			}
			// Callers test bit 0x80 to tell a cursor move from a final choice.
			return this.selectedItem | 0x80;
		}
		// Flag 0x40 turns the list into scrolling text: a press moves 8 px, a held key 2 px per
		// frame, and any other key returns -1.
		if ((this.keyPressed & 0x4) != 0x0)
			this.scrollTarget += 8;
		else if ((this.keyPressed & 0x8) != 0x0)
			this.scrollTarget -= 8;
		else if ((this.heldKeys & 0x4) != 0x0)
			this.scrollTarget += 2;
		else if ((this.heldKeys & 0x8) != 0x0)
			this.scrollTarget -= 2;
		else if (this.keyPressed != 0)
			return -1;
		// Only text taller than the area scrolls; the target stays between 198 minus the text's
		// bottom and 0.
		if (this.itemSizes[1] > 203 - this.listTopY)
		{
			if (this.scrollTarget + this.itemPositions[1] + this.itemSizes[1] + 5 < 203)
				this.scrollTarget = 198 - this.itemPositions[1] - this.itemSizes[1];
			if (this.scrollTarget > 0)
				this.scrollTarget = 0;
		}
		else
		{
			this.scrollTarget = 0;
		}
		return 128;
	}

	/**
	 * Builds the image for one item box and returns its height. The text is first measured with a
	 * null Graphics, which also sets maxTextWidth, then drawn into a new image with a 0xFFAA00
	 * fill, a white border and a 2-px dark shadow on the right and bottom. It also records the
	 * item's target position, slide start and size.
	 */
	public int drawItem(final Graphics graphics, final int stringId, final int index, final int y, final int align, final int maxWidth, final int areaWidth)
	{
		final int textHeight = this.drawWrappedText(this.getString(stringId), null, 88, 0, 0x11, 0, 0, 0, 0x11, maxWidth, 0, -1, 0, 0, 0xFFAA00);
		final int innerHeight = textHeight + 1;
		final int boxHeight = innerHeight + 4;
		final int textTop = boxHeight - innerHeight >> 1;
		// Width is the text plus 6 px, rounded up to a multiple of 8; for example 100 px of text
		// gives 112.
		int boxWidth = maxTextWidth + 6 + 7 >> 3 << 3;
		// The box is never narrower than the screen minus room for a cursor on each side.
		if (boxWidth < 176 - 2 * this.getFrameWidth(this.leftCursorFrame))
			boxWidth = 176 - 2 * this.getFrameWidth(this.leftCursorFrame);
		// align 0 places the box at x 15, align 2 ends it 5 px before x 166, and any other value
		// centres it in areaWidth.
		if (align == 0)
			this.itemPositions[index << 1] = 15;
		else if (align == 2)
			this.itemPositions[index << 1] = 166 - boxWidth - 5;
		else
			this.itemPositions[index << 1] = areaWidth - boxWidth >> 1;
		this.itemPositions[(index << 1) + 1] = y;
		final int itemWidth = boxWidth + 2;
		final int itemHeight = boxHeight + 2;
		this.itemImages[index] = Image.createImage(itemWidth, itemHeight);
		final Graphics itemGraphics = this.itemImages[index].getGraphics();
		itemGraphics.setColor(0);
		itemGraphics.fillRect(0, 0, this.itemImages[index].getWidth(), this.itemImages[index].getHeight());
		itemGraphics.setColor(0xFFAA00);
		itemGraphics.fillRect(0, 0, this.itemImages[index].getWidth() - 2, this.itemImages[index].getHeight() - 2);
		itemGraphics.setColor(0);
		itemGraphics.setColor(0xFFFFFF);
		itemGraphics.drawRect(0, 0, this.itemImages[index].getWidth() - 1 - 2, this.itemImages[index].getHeight() - 1 - 2);
		this.drawWrappedText(this.getString(stringId), itemGraphics, (this.itemImages[index].getWidth() >> 1) - 2, textTop + 1, 0x11, 0, 0, 0, 0x11, maxWidth, 0, -1, 0, -1, 0xFFAA00);
		this.itemStartPositions[index << 1] = this.itemPositions[index << 1];
		this.itemStartPositions[(index << 1) + 1] = this.itemPositions[(index << 1) + 1];
		// Start position for the slide-in: off the right edge, off the left edge, above the top,
		// or below 203, depending on slideDirection.
		if (this.slideDirection == 3)
		{
			this.itemStartPositions[index << 1] = 10 + areaWidth;
		}
		else if (this.slideDirection == 2)
		{
			this.itemStartPositions[index << 1] = -itemWidth;
		}
		else if (this.slideDirection == 0)
		{
			this.itemStartPositions[(index << 1) + 1] = -itemHeight;
		}
		else if (this.slideDirection == 1)
		{
			this.itemStartPositions[(index << 1) + 1] = 203;
		}
		this.itemSizes[index << 1] = itemWidth;
		this.itemSizes[(index << 1) + 1] = itemHeight;
		return itemHeight;
	}

	public void drawItemAt(int index)
	{
		int x = this.itemPositions[index << 1], y = this.itemPositions[(index << 1) + 1];
		if (this.activeTab != 26)
		{
			if (this.screenPhase == 0)
			{
				// Slides in over 10 steps. Example: start -120, target 20 and animStep 5 give -120
				// + 5*140/10 = -50.
				x = this.itemStartPositions[index << 1] + this.animStep * (x - this.itemStartPositions[index << 1]) / 10;
				y = this.itemStartPositions[(index << 1) + 1] + this.animStep * (y - this.itemStartPositions[(index << 1) + 1]) / 10;
			}
			else if (this.screenPhase == 2)
			{
				// Slides back toward the start over 5 steps.
				x += this.animStep * (this.itemStartPositions[index << 1] - x) / 5;
				y += this.animStep * (this.itemStartPositions[(index << 1) + 1] - y) / 5;
			}
		}
		this.screenGraphics.drawImage(this.itemImages[index], x, y + this.scrollOffsetY, 0);
		this.itemDrawPositions[index << 1] = x;
		this.itemDrawPositions[(index << 1) + 1] = y;
		if (this.screenPhase == 1)
		{
			int visibleBottom = 220;
			// The visible bottom is 203 unless flag 0x800 or 0x200 is set.
			if ((this.optionFlags & 0xA00) == 0x0)
				visibleBottom = 203;
			if (y + this.scrollOffsetY + this.itemSizes[(index << 1) + 1] > visibleBottom)
				this.scrollHint = true;
		}
		else
		{
			this.scrollHint = false;
		}
		if (index == this.selectedItem && (this.optionFlags & 0x8) == 0x0)
		{
			// While sliding out the cursors are hidden once they would leave the screen, and flag
			// 0x80 hides them while sliding in.
			if ((this.screenPhase != 2 || this.itemDrawPositions[index << 1] < 172) && ((this.optionFlags & 0x80) == 0x0 || this.screenPhase != 0))
			{
				// The cursor shifts with the slide offset of its box.
				drawFrameRegion(this.getFrameWidth(this.leftCursorFrame) / 2 + (this.itemDrawPositions[index << 1] - this.itemPositions[index << 1]), y + ((this.itemImages[index].getHeight() >> 1) - this.getFrameWidth(this.leftCursorFrame) / 2) + this.scrollOffsetY, this.leftCursorFrame + this.blinkFrame, this.screenGraphics, this.backGraphics);
			}
			if ((this.screenPhase != 2 || this.itemDrawPositions[index << 1] + this.itemSizes[index << 1] > 4) && ((this.optionFlags & 0x80) == 0x0 || this.screenPhase != 0))
			{
				drawFrameRegion(this.itemImages[index].getWidth() - 1 + this.getFrameWidth(this.rightCursorFrame) / 2 + (this.itemDrawPositions[index << 1] - this.itemPositions[index << 1]), y + ((this.itemImages[index].getHeight() >> 1) - this.getFrameWidth(this.leftCursorFrame) / 2) + this.scrollOffsetY, this.rightCursorFrame + this.blinkFrame, this.screenGraphics, this.backGraphics);
			}
		}
		if ((this.optionFlags & 0x10) != 0x0)
		{
			if (index == 0)
			{
				return;
			}
			index--;
		}
	}

	/**
	 * Multi-tap text editing. The first call copies initialText and swaps in textKeyMap;
	 * savedKeyMap comes back on confirm or cancel. It returns 0 when a character changed, 128
	 * when nothing changed, 1 on confirm and -1 on cancel.
	 */
	public int handleTextInput(final char[] initialText, final int maxLength)
	{
		StringBuffer buffer = null;
		if (this.animStep != 0 || this.screenPhase != 0)
		{
			if (this.keyPressed == 0)
			{
				// After 15 frames without a key, a tapped character is confirmed and the caret
				// moves on, as if another digit had been pressed.
				if (this.animStep - this.lastKeyStep > 15)
				{
					if (this.caretPos < maxLength - 1)
					{
						if (this.lastDigit != 0)
						{
							this.lastDigit = 0;
							this.tapCount = 0;
							++this.caretPos;
						}
					}
				}
				return 128;
			}
			this.lastKeyStep = this.animStep;
			if (this.lastKey >= 48 && this.lastKey <= 57)
			{
				// Digits 0 to 9 read strings 65562 to 65571, the characters that key cycles
				// through.
				buffer = this.getString(this.lastKey - 48 + 65562);
				// Pressing a different digit confirms the current character and moves the caret
				// on. The caret stays within 0 to maxLength-1.
				if (this.lastDigit != this.lastKey)
				{
					if (this.lastDigit != 0)
					{
						if (this.caretPos < maxLength - 1)
							++this.caretPos;
					}
					this.tapCount = 0;
					this.lastDigit = this.lastKey;
				}
				// The first press of a digit shows character 0 of its string, a second press
				// character 1, wrapping at the string length.
				this.editBuffer.setCharAt(this.caretPos, buffer.charAt(this.tapCount % buffer.length()));
				return 0;
			}
			this.lastDigit = 0;
			if ((this.keyPressed & 0x80) != 0x0)
			{
				this.resetKeys();
				this.keyMap = this.savedKeyMap;
				return -1;
			}
			if ((this.keyPressed & 0x10) != 0x0)
			{
				this.resetKeys();
				this.keyMap = this.savedKeyMap;
				return 1;
			}
			// Bit 0x1 moves the caret left and 0x2 moves it right.
			if (this.caretPos > 0 && (this.keyPressed & 0x1) != 0x0)
			{
				--this.caretPos;
			}
			if (this.caretPos < maxLength - 1 && (this.keyPressed & 0x2) != 0x0)
			{
				++this.caretPos;
			}
			if ((this.keyPressed & 0xC) == 0x0)
			{
				return 128;
			}
			// Bits 0x4 and 0x8 step the character through string 65561, with 0x4 alone stepping
			// back. A character not in that string becomes the first one going forward or the last
			// one going back.
			final String string = this.getString(65561).toString();
			int charIndex = string.indexOf(this.editBuffer.charAt(this.caretPos));
			++charIndex;
			if (this.keyPressed == 4)
			{
				charIndex -= 2;
			}
			if (charIndex >= string.length())
			{
				charIndex = 0;
			}
			if (charIndex < 0)
			{
				charIndex = string.length() - 1;
			}
			this.editBuffer.setCharAt(this.caretPos, string.charAt(charIndex));
			return 0;
		}
		else
		{
			// First call: the caret starts at 0 on a copy of initialText, and the current key map
			// is saved unless the text map is already in force.
			this.lastKeyStep = 0;
			this.caretPos = 0;
			this.editBuffer = new StringBuffer().append(initialText);
			if (this.keyMap != this.textKeyMap)
			{
				this.resetKeys();
				this.savedKeyMap = this.keyMap;
				this.keyMap = this.textKeyMap;
			}
			return 0;
		}
	}

	/**
	 * The sound bank read by loadResources holds each sound's bytes in soundData at the offset
	 * and length pairs of soundRanges, with the content type
	 * soundContentTypes[soundTypeIndexes[n]]. One player is made per sound; channelSounds keeps
	 * the sound each channel plays, -1 for none.
	 */
	public void allocatePlayers(int channels, int count)
	{
		// Players start empty and are made by prepareSound.
		players = new Player[count];
		channelSounds = new int[channels];
		for (int i = 0; i < channels; i++)
			channelSounds[i] = -1;
	}

	public int stageThreeSteps()
	{
		// One loading step per sound.
		return players.length;
	}

	// Makes one player per call and returns true once every sound has one.
	public boolean loadStageThree()
	{
		if (soundStep < players.length)
			prepareSound(soundStep++);
		return soundStep >= players.length;
	}

	// A player that has ended is closed, so it is made again before it can play.
	public void prepareSound(int n)
	{
		if (players[n] == null || players[n].getState() == Player.CLOSED)
		{
			try
			{
				// Each player reads its own slice of soundData, with the content type chosen by
				// soundTypeIndexes.
				players[n] = Manager.createPlayer(new ByteArrayInputStream(soundData, soundRanges[n << 1], soundRanges[(n << 1) + 1]), soundContentTypes[soundTypeIndexes[n]].toString());
				players[n].realize();
				players[n].prefetch();
			} catch (Exception e)
			{
				// A failure leaves the slot null, so playSound skips that sound.
				players[n] = null;
			}
		}
	}

	// level is the sound setting: 0 plays nothing. The sound replaces whatever its channel played.
	public void playSound(int n, int channel, int level, int loops)
	{
		if (level == 0 || n >= players.length)
			return;
		// The channel's previous sound is stopped first.
		stopSound(channel);
		prepareSound(n);
		if (players[n] != null)
		{
			try
			{
				players[n].setLoopCount(loops);
				players[n].start();
				// The channel is recorded only after start succeeds.
				channelSounds[channel] = n;
			} catch (Exception e) { }
		}
	}

	public void stopSound(int channel)
	{
		// The channel is cleared before stopping, so it is free even if stop fails.
		int n = channelSounds[channel];
		channelSounds[channel] = -1;
		if (n >= 0 && players[n] != null)
		{
			try
			{
				players[n].stop();
				// Rewinds so the next start plays from the beginning.
				players[n].setMediaTime(0);
			} catch (Exception e) { }
		}
	}

	public void stopVibration()
	{
		// vibrate(0) turns vibration off.
		Display.getDisplay(midlet).vibrate(0);
	}

	public void clearImages()
	{
		for (int i = 0; i < this.itemImages.length; ++i)
		{
			this.itemImages[i] = null;
		}
		System.gc();
	}

	public int getSheetCount()
	{
		// Matches the 11 entries of sheetPool and the frame tables.
		return 11;
	}

	/**
	 * Loads one sheet per call so a loading screen can advance between calls. nextSheetIndex must
	 * be 0 at the start, and true comes back after the 11th sheet. Only sheets that already have a
	 * pool are loaded again.
	 */
	public boolean loadNextSheet()
	{
		if (this.sheetPool[this.nextSheetIndex] >= 0)
			loadSheet(this.nextSheetIndex, this.sheetPool[this.nextSheetIndex]);
		++this.nextSheetIndex;
		return this.nextSheetIndex == getSheetCount();
	}

	public void unloadSheet(final int sheet)
	{
		// sheetPool maps a sheet to its pool; -1 means the sheet is not loaded.
		final byte imageIndex = this.sheetPool[sheet];
		if (imageIndex >= 0)
		{
			this.poolImages[imageIndex] = null;
			this.frameAnchorY[imageIndex] = null;
			this.frameAnchorX[imageIndex] = null;
			this.frameHeight[imageIndex] = null;
			this.frameWidth[imageIndex] = null;
			this.frameSrcY[imageIndex] = null;
			this.frameSrcX[imageIndex] = null;
			this.sheetPool[sheet] = -1;
			System.gc();
		}
	}

	public int getSheet(final int sheet)
	{
		// A sheet already in a pool above 0 is reused; otherwise the first empty pool from 1 up is
		// taken, and pool 0 is the last choice.
		if (this.sheetPool[sheet] > 0)
			return this.sheetPool[sheet];
		for (int i = 1; i < this.poolImages.length; ++i)
		{
			if (this.poolImages[i] == null)
				return loadSheet(sheet, i);
		}
		return loadSheet(sheet, 0);
	}

	/**
	 * Loads the sheet into the pool unless it is already there. Any other sheet mapped to the
	 * pool is unmapped first, so each pool holds only one sheet. Resource D0 starts with 11
	 * shorts of frame counts, one per sheet, followed by 12-byte records of six shorts per frame.
	 */
	public int loadSheet(final int sheet, final int pool)
	{
		if (this.sheetPool[sheet] == (byte) pool && this.poolImages[pool] != null)
			return pool;
		for (int i = 0; i < getSheetCount(); ++i)
		{
			if (this.sheetPool[i] == pool)
				this.sheetPool[i] = -1;
		}
		this.poolImages[pool] = null;
		this.frameAnchorY[pool] = null;
		this.frameAnchorX[pool] = null;
		this.frameHeight[pool] = null;
		this.frameWidth[pool] = null;
		this.frameSrcY[pool] = null;
		this.frameSrcX[pool] = null;
		System.gc();
		// D0 starts with one short per sheet giving its frame count.
		final InputStream resourceAsStream = this.getClass().getResourceAsStream("D0");
		skipBytes(resourceAsStream, 0);
		int skippedFrames = 0;
		// Adds the counts of the sheets before this one, to know how many frame records to skip.
		for (int j = 0; j < sheet; ++j)
		{
			skippedFrames += readShort(resourceAsStream);
		}
		final short frameCount = readShort(resourceAsStream);
		// Skips the remaining counts, two bytes each. Example: sheet 2 reads counts 0 to 2 and
		// skips 8 shorts, 16 bytes.
		for (int k = 0; k < (getSheetCount() - sheet - 1) * 2; ++k)
		{
			readByte(resourceAsStream);
		}
		// Twelve bytes per frame record of six shorts.
		skipBytes(resourceAsStream, skippedFrames * 12);
		this.frameSrcX[pool] = new short[frameCount];
		this.frameSrcY[pool] = new short[frameCount];
		this.frameWidth[pool] = new short[frameCount];
		this.frameHeight[pool] = new short[frameCount];
		this.frameAnchorX[pool] = new short[frameCount];
		this.frameAnchorY[pool] = new short[frameCount];
		for (int l = 0; l < frameCount; ++l)
		{
			this.frameSrcX[pool][l] = readShort(resourceAsStream);
			this.frameSrcY[pool][l] = readShort(resourceAsStream);
			this.frameWidth[pool][l] = readShort(resourceAsStream);
			this.frameHeight[pool][l] = readShort(resourceAsStream);
			this.frameAnchorX[pool][l] = readShort(resourceAsStream);
			this.frameAnchorY[pool][l] = readShort(resourceAsStream);
		}
		closeStream(resourceAsStream);
		// The image for sheet n is resource BS<n>.png.
		this.poolImages[pool] = loadImage("BS" + sheet + ".png");
		this.sheetPool[sheet] = (byte) pool;
		return pool;
	}

	public int getFrameWidth(final int frameId)
	{
		final int sheet = frameId >> 16;
		final int frameIndex = frameId & 0xFFFF;
		int pool = this.sheetPool[sheet];
		if (pool < 0)
			pool = this.loadSheet(sheet, 0);
		// Bit 15 is the mirror flag, so it is masked off.
		return this.frameWidth[pool][frameIndex] & 0x7FFF;
	}

	/**
	 * Stores the rectangle that drawFrameRegion cuts frames to; callers set the Graphics clip
	 * separately.
	 */
	public void setClipRect(final int x, final int y, final int width, final int height)
	{
		this.clipLeft = x;
		this.clipTop = y;
		this.clipAreaWidth = width;
		this.clipAreaHeight = height;
	}

	/**
	 * Draws part of a frame: offsetX and offsetY pixels are skipped from its top-left, and at most
	 * clipWidth by clipHeight are drawn. It edits the frame's table entries, draws through the
	 * five-argument form and restores them, keeping the mirror bit. Example: a 40x30 frame with
	 * offsets 10 and 0 and a 20x30 clip draws source columns 10 to 29.
	 */
	public void drawFrameRegion(final int posX, final int posY, final int frameId, final Graphics graphics, final Graphics graphics2, int offsetX, int offsetY, final int clipWidth, final int clipHeight)
	{
		final int sheet = frameId >> 16;
		final int frameIndex = frameId & 0xFFFF;
		int pool = this.sheetPool[sheet];
		if (pool < 0)
			pool = loadSheet(sheet, 0);
		if (offsetX < 0)
			offsetX = 0;
		if (offsetY < 0)
			offsetY = 0;
		final short savedWidth = this.frameWidth[pool][frameIndex];
		final short savedHeight = this.frameHeight[pool][frameIndex];
		this.frameSrcX[pool][frameIndex] += offsetX;
		this.frameSrcY[pool][frameIndex] += offsetY;
		this.frameWidth[pool][frameIndex] = (short) (this.frameWidth[pool][frameIndex] & 0x8000 | (this.frameWidth[pool][frameIndex] & 0x7FFF) - offsetX);
		this.frameHeight[pool][frameIndex] = (short) (this.frameHeight[pool][frameIndex] & 0x8000 | (this.frameHeight[pool][frameIndex] & 0x7FFF) - offsetY);
		if ((this.frameWidth[pool][frameIndex] & 0x7FFF) > clipWidth)
		{
			this.frameWidth[pool][frameIndex] = (short) (this.frameWidth[pool][frameIndex] & 0x8000 | clipWidth);
		}
		if ((this.frameHeight[pool][frameIndex] & 0x7FFF) > clipHeight)
		{
			this.frameHeight[pool][frameIndex] = (short) (this.frameHeight[pool][frameIndex] & 0x8000 | clipHeight);
		}
		this.drawFrameRegion(posX, posY, frameId, graphics, graphics2);
		this.frameSrcX[pool][frameIndex] -= offsetX;
		this.frameSrcY[pool][frameIndex] -= offsetY;
		this.frameWidth[pool][frameIndex] = savedWidth;
		this.frameHeight[pool][frameIndex] = savedHeight;
	}

	/**
	 * frameId packs the sheet in its high 16 bits and the frame in its low 16, so 0x30002 is sheet
	 * 3, frame 2. A sheet that is not loaded is loaded into pool 0 first. The frame is drawn with
	 * its anchor (frameAnchorX, frameAnchorY) at (posX, posY) and cut to the rectangle stored by
	 * setClipRect.
	 */
	public void drawFrameRegion(final int posX, final int posY, final int frameId, final Graphics graphics, final Graphics graphics2)
	{
		final int sheet = frameId >> 16;
		final int frameIndex = frameId & 0xFFFF;
		int pool = this.sheetPool[sheet];
		if (pool < 0)
			pool = loadSheet(sheet, 0);
		// the high bit of the frame width marks a mirrored frame
		int transform = 0;
		if ((this.frameWidth[pool][frameIndex] & 0x8000) != 0)
			transform = 2;
		final int originX = posX - this.frameAnchorX[pool][frameIndex];
		final int originY = posY - this.frameAnchorY[pool][frameIndex];
		int x = originX;
		int y = originY;
		int width = this.frameWidth[pool][frameIndex] & 0x7FFF;
		int height = this.frameHeight[pool][frameIndex] & 0x7FFF;
		// Trims the frame to the stored rectangle. Example: x 170 and width 20 against a 176-px
		// rectangle at 0 leave 6 px.
		if (x + width > this.clipLeft + this.clipAreaWidth)
			width = this.clipLeft + this.clipAreaWidth - x;
		if (y + height > this.clipTop + this.clipAreaHeight)
			height = this.clipTop + this.clipAreaHeight - y;
		if (x < this.clipLeft)
		{
			width -= this.clipLeft - x;
			x = this.clipLeft;
		}
		if (y < this.clipTop)
		{
			height -= this.clipTop - y;
			y = this.clipTop;
		}
		if (width > 0 && height > 0)
		{
			// A mirrored frame takes its columns from the opposite side of the source. Example:
			// width 40 with 10 px cut on the left and 30 drawn reads source columns 0 to 29.
			if (transform != 0)
				graphics.drawRegion(this.poolImages[pool], this.frameSrcX[pool][frameIndex] + ((this.frameWidth[pool][frameIndex] & 0x7FFF) - x + originX) - width, this.frameSrcY[pool][frameIndex] + y - originY, width, height, transform, x, y, 0);
			else
				graphics.drawRegion(this.poolImages[pool], this.frameSrcX[pool][frameIndex] + x - originX, this.frameSrcY[pool][frameIndex] + y - originY, width, height, transform, x, y, 0);
		}
	}

	/**
	 * The text tables are reloaded only when the language really changes.
	 */
	public void setLanguage(final int language)
	{
		if (this.textLanguage != language)
		{
			this.clearTextTables();
			this.textLanguage = (byte) language;
			this.reloadTextTables();
		}
	}

	public int getTextTableCount()
	{
		// Matches the 4 entries of tableSegments and textSegments.
		return 4;
	}

	/**
	 * Loads one text table per call and returns true after 4 calls. A value of -2 in the first
	 * entry also triggers loadLanguageNames.
	 */
	public boolean loadNextTextTable()
	{
		// Tables with no segment (-1) are skipped.
		if (this.tableSegments[this.nextTextTable] != -1)
			this.loadDat(this.nextTextTable, this.tableSegments[this.nextTextTable]);
		if (this.nextTextTable == 0 && this.tableSegments[0] == -2)
			this.loadLanguageNames();
		++this.nextTextTable;
		return this.nextTextTable == getTextTableCount();
	}

	public void clearTextTables()
	{
		// Frees the strings but keeps tableSegments, so reloadTextTables can load the same tables
		// again.
		if (this.textSegments == null)
			return;
		for (int i = 0; i < 4; ++i)
		{
			if (this.textSegments[i] != null)
			{
				for (int j = 0; j < this.textSegments[i].length; ++j)
				{
					this.textSegments[i][j] = null;
				}
				this.textSegments[i] = null;
			}
		}
		this.textSegments = null;
		System.gc();
	}

	/**
	 * Loads each table recorded in tableSegments back into its segment.
	 */
	public void reloadTextTables()
	{
		for (int i = 0; i < 4; ++i)
		{
			if (this.tableSegments[i] != -1)
				this.loadDat(i, this.tableSegments[i]);
		}
		if (this.tableSegments[0] == -2)
			this.loadLanguageNames();
	}

	public void resetTextTables()
	{
		// Unlike clearTextTables, this also forgets which tables were loaded.
		for (int i = 0; i < 4; ++i)
		{
			this.tableSegments[i] = -1;
			if (this.textSegments[i] != null)
			{
				for (int j = 0; j < this.textSegments[i].length; ++j)
				{
					this.textSegments[i][j] = null;
				}
				this.textSegments[i] = null;
			}
		}
		this.textSegments = null;
		System.gc();
	}

	public void unloadTextTable(final int n)
	{
		// n is a table id; its segment's strings are freed and the table is marked unloaded.
		final byte b = this.tableSegments[n];
		if (b != -1)
		{
			for (int i = 0; i < this.textSegments[b].length; ++i)
			{
				this.textSegments[b][i] = null;
			}
			this.textSegments[b] = null;
			this.tableSegments[n] = -1;
		}
		System.gc();
	}

	/**
	 * Loads the language names into segment 0 and returns their count, 5.
	 */
	public int loadLanguageNames()
	{
		loadDat(-2,0);
		return 5;
	}

	/**
	 * Ids carry the table in the high 16 bits and the string in the low 16, so 65555 is table 1,
	 * string 19. A table that is not loaded is loaded into segment 0 first.
	 */
	public StringBuffer getString(int id)
	{
		int datID=id>>16;
		int seg=tableSegments[datID];
		if( seg<0 )
		{
			seg=loadDat(datID,0);
		}
		return textSegments[seg][id&0xFFFF];
	}

	public int findDat(int datID)
	{
		// Works like getSheet: a table already in a segment above 0 is reused, then the first
		// empty segment from 1 up, then segment 0.
		if( tableSegments[datID]>0 ) return tableSegments[datID];
		for( int s=1; s<4; s++ )
		{
			if( textSegments==null || textSegments[s]==null )
			{
				return loadDat(datID,s);
			}
		}
		return loadDat(datID,0);
	}

	public int loadDat(int id, int seg)
	{
		int i,j,ob;

		if( textSegments==null )
		{
			textSegments=new StringBuffer[4][];
		}
		// Any table already using seg loses it, since seg is about to be replaced.
		for( i=0; i<4; i++ )
		{
			if( tableSegments[i]==seg ) tableSegments[i]=-1;
		}
		if( textSegments[seg]!=null )
		{
			for( j=0; j<textSegments[seg].length; j++ )
			{
				textSegments[seg][j]=null;
			}
			textSegments[seg]=null;
			System.gc();
		}
		// Defaults used by the id -2 path.
		int datID=64;
		int dim=5;
		int offset=64;
		InputStream ins=getClass().getResourceAsStream("D10");
		// The text index starts at byte 9106 of D10.
		skipBytes(ins, 9106);
		// read index
		if (id != -2) {
			// Skips one leading byte. Each index entry is then a count byte followed by five pairs
			// of file byte and offset short. Entries 0 to id are walked and the last one read
			// wins. Within an entry, the pair at position textLanguage is the one kept.
			readByte(ins);
			for (i = 0; i <= id; i++) {
				dim = readByte(ins);
				for (j = 0; j <= textLanguage; j++) {
					datID = readByte(ins);
					offset = readShort(ins);
				}
				for (; j < 5; j++) {
					readByte(ins);
					readShort(ins);
				}
			}
		} else {
			// With id -2 only the file number is read, so dim stays 5 and offset 64. tableSegments
			// is left untouched because id is negative.
			datID = readByte(ins);
		}
		closeStream(ins);
		// The strings live in resource D<datID>, starting at offset.
		ins=getClass().getResourceAsStream("D"+Integer.toString(datID));
		skipBytes(ins, offset);
		textSegments[seg]=new StringBuffer[dim];
		for( i=0; i<dim; i++ )
		{
			textSegments[seg][i]=new StringBuffer();
			// Each string is a run of nonzero bytes ended by 0, each byte taken as one char.
			ob=readByte(ins);
			while( ob!=0 )
			{
				textSegments[seg][i].append((char)ob);
				ob=readByte(ins);
			}
		}
		closeStream(ins);
		// Only real table ids are recorded; the language names (id -2) are not.
		if( id>=0 ) tableSegments[id]=(byte)seg;
		return seg;
	}

	public int[] getPageIndices(int stringID)
	{
		int i,j,value;

		if( pageItemIds==null )
		{
			pageItemIds=new int[16][];
			InputStream fin=getClass().getResourceAsStream("D10");
			// The page list starts at byte 9171 of D10: for each of 16 pages, a count short
			// followed by that many id shorts.
			skipBytes(fin, 9171);
			for( i=0; i<16; i++ )
			{
				j=readShort(fin);
				pageItemIds[i]=new int[j];
				for( j=0; j<pageItemIds[i].length; j++ )
				{
					// Example: 0x0403 becomes 0x10003, table 1 string 3, the form getString
					// expects.
					value=readShort(fin);
					// top 6 bits move up to bit 16, low 10 bits stay in place
					pageItemIds[i][j]=((value&0xFC00)<<6 | value&0x3FF);
				}
			}
			closeStream(fin);
		}
		return pageItemIds[stringID];
	}

	/**
	 * owner is kept for vibration and for the exit check in run.
	 */
	public MainCanvas( GameMidlet owner )
	{
		super( false );
		midlet=owner;
	}

	/**
	 * On hide the text tables are freed and loadedStages is cleared, so paint loads again.
	 * gameOver stays set through that loading, since only the menu and play paths clear it, and in
	 * play the next frame opens the pause screen.
	 */
	public void hideNotify()
	{
		hidden=true;
		clearTextTables();
		loadedStages=0;
		stopVibration();
		gameOver=true;
		this.screenFrame=-1;
		System.gc();
		hideCount++;
	}

	/**
	 * Restarts every loading stage from its first step, so the next paints show the loading screen
	 * again.
	 */
	public void showNotify()
	{
		loadedStages=0;
		loadProgress=0;
		nextSheetIndex=0;
		nextTextTable=0;
		soundStep=0;
		this.screenFrame=-1;
		System.gc();
		hidden=false;
	}

	/**
	 * Reads resource SB: one byte animList, a short byte count and the sound bytes, one byte
	 * soundCount, a content-type index per sound, offset and length shorts per sound, a byte count
	 * of content types, then each type as a zero-ended string. Any exception stops reading and
	 * keeps what was already read.
	 */
	public void loadResources()
	{
		int i,ch;

		this.initState=-1;
		try
		{
			InputStream fin=getClass().getResourceAsStream("SB");

			animList=(byte)(fin.read());
			i=readShort(fin);
			soundData=new byte[i];
			readBytes(fin, soundData, 0, i);

			soundCount=(byte)(fin.read());
			soundTypeIndexes=new byte[soundCount];
			readBytes(fin, soundTypeIndexes, 0, soundCount);
			// Two shorts, offset and length, per sound.
			soundRanges=new short[soundCount<<1];
			readShorts(fin, soundRanges, 0, soundCount<<1);

			i=fin.read();
			soundContentTypes=new StringBuffer[i];
			for( i=0; i<soundContentTypes.length; i++ )
			{
				soundContentTypes[i]=new StringBuffer();
				for( ch=fin.read(); ch!=0; ch=fin.read() ) soundContentTypes[i].append((char)ch);
			}
			fin.close();
		}
		catch( Exception e ) {}
		// Two sound channels and one player slot per sound.
		allocatePlayers(2,soundCount);

		pressQueue=new int[16];
		releaseQueue=new int[16];
		resetKeys();
		setClipRect( 0, 0, 176, 220 );
		sheetPool=new byte[11];
		frameSrcX=new short[11][];
		frameSrcY=new short[11][];
		frameWidth=new short[11][];
		frameHeight=new short[11][];
		frameAnchorX=new short[11][];
		frameAnchorY=new short[11][];
		poolImages=new Image[11];
		for( i=0; i<11; i++ ) sheetPool[i]=-1;
		tableSegments=new byte[4];
		textLanguage=0;
		for( i=0; i<4; i++ ) tableSegments[i]=-1;
		messages=new StringBuffer[20];
		random=new Random();
		menuKeyMap=new int[35];
		gameKeyMap=new int[35];
		textKeyMap=new int[35];
		InputStream fin=openResource("D0");
		// Three key maps of 35 ints each are read from byte 1906 of D0: menus, play and name
		// entry.
		skipBytes(fin, 1906);
		readInts(fin, menuKeyMap, 0, 35);
		readInts(fin, gameKeyMap, 0, 35);
		readInts(fin, textKeyMap, 0, 35);
		closeStream(fin);
		// Menus start with menuKeyMap.
		keyMap=menuKeyMap;
		pressQueue=new int[16];
		releaseQueue=new int[16];
		resetKeys();
    	// A blank 12x15 tile layer exists before any level is loaded.
    	tileImage=Image.createImage( 16, 16 );
    	ringCols=12;
    	ringRows=14;
    	ringRows++;
    	tileLayer=new TiledLayer(ringCols, ringRows,
    		tileImage, 16, 16);
		saveStore = new SaveHandler();
		// One saved cursor per screen number, 0 to 28.
		screenCursors=new int[29];
		itemPositions=new int[24];
		itemStartPositions=new int[24];
		itemDrawPositions = new int[24];
		itemSizes = new int[24];
		// Up to 12 item boxes, two ints each in the position arrays.
		itemImages = new Image[12];
		charBuffer=new char[3];
		slotNames=new char[9];
		// Save buffer layout: bytes 0-3 hold the size marker, 4 settingsChosen, 5 soundLevel, 6
		// languageIndex, then three 186-byte slots starting at 7. The last slot ends at 2*186+192 =
		// 564, hence 565 bytes.
		saveData=new byte[565];
		screenOptions = new int[30];
		fin=openResource("D12");
		readInts(fin, screenOptions, 0, 30);
		closeStream(fin);
		// Room for collectedMask indexes up to 111; reset clears the first 96, and a save stores 7
		// of every 8 for 12 groups.
		collectedMask = new short[112];
		attackPower = new byte[3];
		gemProgress = new byte[3];
		// Must run last, because init writes into saveData, charBuffer and slotNames, which are
		// allocated above.
		saveStore.init();
	}

	/**
	 * Keeps the save buffer in step with the game fields and writes it as record 0 of store S0.
	 * Slot n starts at n*186+7: three name bytes at +0, then currentWorld, highestWorld, lives,
	 * health, maxHealth, healthUpgradeMask, ability and hintProgress at +3 to +10, attack powers
	 * at +11 to +13, gem progress at +14 to +16, 168 bytes of masks, and the saved flag at
	 * n*186+192.
	 */
	class SaveHandler {
		private final MainCanvas game;
		SaveHandler()
		{
			super();
			this.game=MainCanvas.this;
		}
		/**
		 * Sets new-game values in the fields only; saveData is unchanged until save(1).
		 */
		public void reset()
		{
			int i;
			game.currentWorld=1;
			game.highestWorld=1;
			game.lives=2;
			game.health=2;
			game.maxHealth=2;
			game.healthUpgradeMask=0;
			game.hintProgress=0;
			game.attackPower[0]=1;
			game.attackPower[1]=1;
			game.attackPower[2]=1;
			game.gemProgress[0]=0;
			game.gemProgress[1]=0;
			game.gemProgress[2]=0;
			game.ability=0;
			for( i=0; i<96; i++ ) game.collectedMask[i]=0;
			game.newGame=0;
		}

		public void save(int target)
		{
			int i;
			// Target 0 updates only the settings bytes, but both targets write the whole buffer.
			if( target==0 )
			{
				game.saveData[5]=(byte)game.soundLevel;
				game.saveData[4]=(byte)game.settingsChosen;
				game.saveData[6]=game.languageIndex;
			} else if( target==1 )
			{
				for( i=0; i<3; i++ )
				{
					// Name bytes keep only the low 8 bits of each char.
					game.saveData[game.saveSlot*186+7+i]=(byte)game.charBuffer[i];
				}
				game.saveData[game.saveSlot*186+10]=game.currentWorld;
				game.saveData[game.saveSlot*186+11]=game.highestWorld;
				game.saveData[game.saveSlot*186+12]=game.lives;
				game.saveData[game.saveSlot*186+13]=game.health;
				game.saveData[game.saveSlot*186+14]=game.maxHealth;
				game.saveData[game.saveSlot*186+15]=game.healthUpgradeMask;

				game.saveData[game.saveSlot*186+16]=game.ability;
				// Stored as one byte, so only hintProgress values from -128 to 127 come back
				// unchanged. The same holds for settingsChosen at byte 4.
				game.saveData[game.saveSlot*186+17]=(byte)game.hintProgress;
				game.saveData[game.saveSlot*186+18]=game.attackPower[0];
				game.saveData[game.saveSlot*186+19]=game.attackPower[1];
				game.saveData[game.saveSlot*186+20]=game.attackPower[2];
				game.saveData[game.saveSlot*186+21]=game.gemProgress[0];
				game.saveData[game.saveSlot*186+22]=game.gemProgress[1];
				game.saveData[game.saveSlot*186+23]=game.gemProgress[2];
				for( i=0; i<12; i++ )
				{
					// Each mask is stored low byte first, 14 bytes per group of 8 masks; mask 3 of
					// each group is not saved.
					game.saveData[game.saveSlot*186+24+(0+14*i)]=(byte)game.collectedMask[0+8*i];
					game.saveData[game.saveSlot*186+24+(1+14*i)]=(byte)(game.collectedMask[0+8*i]>>>8);
					game.saveData[game.saveSlot*186+24+(2+14*i)]=(byte)game.collectedMask[1+8*i];
					game.saveData[game.saveSlot*186+24+(3+14*i)]=(byte)(game.collectedMask[1+8*i]>>>8);
					game.saveData[game.saveSlot*186+24+(4+14*i)]=(byte)game.collectedMask[2+8*i];
					game.saveData[game.saveSlot*186+24+(5+14*i)]=(byte)(game.collectedMask[2+8*i]>>>8);
					game.saveData[game.saveSlot*186+24+(6+14*i)]=(byte)game.collectedMask[4+8*i];
					game.saveData[game.saveSlot*186+24+(7+14*i)]=(byte)(game.collectedMask[4+8*i]>>>8);
					game.saveData[game.saveSlot*186+24+(8+14*i)]=(byte)game.collectedMask[5+8*i];
					game.saveData[game.saveSlot*186+24+(9+14*i)]=(byte)(game.collectedMask[5+8*i]>>>8);
					game.saveData[game.saveSlot*186+24+(10+14*i)]=(byte)game.collectedMask[6+8*i];
					game.saveData[game.saveSlot*186+24+(11+14*i)]=(byte)(game.collectedMask[6+8*i]>>>8);
					game.saveData[game.saveSlot*186+24+(12+14*i)]=(byte)game.collectedMask[7+8*i];
					game.saveData[game.saveSlot*186+24+(13+14*i)]=(byte)(game.collectedMask[7+8*i]>>>8);
				}

				// Flag 0 marks the slot as saved.
				game.saveData[game.saveSlot*186+192]=0;
			}
			// The size marker lets init reject a record of any other size.
			writeInt(game.saveData.length,game.saveData,0);	// save size
			StringBuffer sb;
			sb=new StringBuffer().append("S").append("0");
			// If the full record cannot be written, a 4-byte record with size 0 is tried, so the
			// next init falls back to defaults.
			if( saveRecord(sb.toString(),0,game.saveData.length,game.saveData) != game.saveData.length )
			{
				writeInt( 0, game.saveData, 0 );
				saveRecord( sb.toString(), 0, 4, game.saveData );
			}
			sb=null;
		}

		public void load(int target)
		{
			int i;
			// A nonzero flag byte means the slot was never saved, so defaults are applied and
			// newGame is set to 1.
			if( game.saveData[target*186+192]==0 )
			{
				// load
				for( i=0; i<3; i++ )
				{
					// The name comes from slotNames, which init fills from the stored bytes,
					// not from saveData.
					game.charBuffer[i]=game.slotNames[target*3+i];
				}
				game.currentWorld=game.saveData[target*186+10];
				game.highestWorld=game.saveData[target*186+11];
				game.lives=game.saveData[target*186+12];
				game.health=game.saveData[target*186+13];
				game.maxHealth=game.saveData[target*186+14];
				game.healthUpgradeMask=game.saveData[target*186+15];

				game.ability=game.saveData[target*186+16];
				game.hintProgress=game.saveData[target*186+17];
				game.attackPower[0]=game.saveData[target*186+18];
				game.attackPower[1]=game.saveData[target*186+19];
				game.attackPower[2]=game.saveData[target*186+20];
				game.gemProgress[0]=game.saveData[target*186+21];
				game.gemProgress[1]=game.saveData[target*186+22];
				game.gemProgress[2]=game.saveData[target*186+23];
				for( i=0; i<12; i++ )
				{
					// Rebuilds each 16-bit mask from its low and high bytes.
					game.collectedMask[0+8*i]=(short)toUnsigned(game.saveData[target*186+24+(0+14*i)]);
					game.collectedMask[0+8*i]+=toUnsigned(game.saveData[target*186+24+(1+14*i)])<<8;
					game.collectedMask[1+8*i]=(short)toUnsigned(game.saveData[target*186+24+(2+14*i)]);
					game.collectedMask[1+8*i]+=toUnsigned(game.saveData[target*186+24+(3+14*i)])<<8;
					game.collectedMask[2+8*i]=(short)toUnsigned(game.saveData[target*186+24+(4+14*i)]);
					game.collectedMask[2+8*i]+=toUnsigned(game.saveData[target*186+24+(5+14*i)])<<8;
					game.collectedMask[4+8*i]=(short)toUnsigned(game.saveData[target*186+24+(6+14*i)]);
					game.collectedMask[4+8*i]+=toUnsigned(game.saveData[target*186+24+(7+14*i)])<<8;
					game.collectedMask[5+8*i]=(short)toUnsigned(game.saveData[target*186+24+(8+14*i)]);
					game.collectedMask[5+8*i]+=toUnsigned(game.saveData[target*186+24+(9+14*i)])<<8;
					game.collectedMask[6+8*i]=(short)toUnsigned(game.saveData[target*186+24+(10+14*i)]);
					game.collectedMask[6+8*i]+=toUnsigned(game.saveData[target*186+24+(11+14*i)])<<8;
					game.collectedMask[7+8*i]=(short)toUnsigned(game.saveData[target*186+24+(12+14*i)]);
					game.collectedMask[7+8*i]+=toUnsigned(game.saveData[target*186+24+(13+14*i)])<<8;
				}

				// The flag byte is 0 here, so newGame becomes 0.
				game.newGame=game.saveData[target*186+192];
			}
			else
			{
				reset();
				game.newGame=1;
			}
		}

		public void init()
		{
			int i,j;
			byte[] data=loadRecord("S"+"0", 0);
			// A missing record, or one whose size marker is not 565, gives defaults: three slots
			// named AAA, each flagged as never saved, and soundLevel 1.
			if( data == null || readIntFrom(data,0)!=game.saveData.length)
			{
				game.soundLevel=1;
				game.settingsChosen=0;
				game.saveSlot=0;
				for( j=0; j<3; j++)
				{
					game.saveData[j*186+7]='A';
					game.saveData[j*186+7+1]='A';
					game.saveData[j*186+7+2]='A';
					game.saveData[j*186+10]=1;
					game.saveData[j*186+11]=1;
					game.saveData[j*186+12]=3;
					game.saveData[j*186+13]=2;
					game.saveData[j*186+14]=2;
					game.saveData[j*186+15]=0;
					game.saveData[j*186+16]=0;
					game.saveData[j*186+17]=0;
					game.saveData[j*186+18]=1;
					game.saveData[j*186+19]=1;
					game.saveData[j*186+20]=1;
					game.saveData[j*186+21]=0;
					game.saveData[j*186+22]=0;
					game.saveData[j*186+23]=0;
					for( i=0; i<12; i++ )
					{
						game.saveData[j*186+0+24+14*i]=0;
						game.saveData[j*186+1+24+14*i]=0;
						game.saveData[j*186+2+24+14*i]=0;
						game.saveData[j*186+3+24+14*i]=0;
						game.saveData[j*186+4+24+14*i]=0;
						game.saveData[j*186+5+24+14*i]=0;
						game.saveData[j*186+6+24+14*i]=0;
						game.saveData[j*186+7+24+14*i]=0;
						game.saveData[j*186+8+24+14*i]=0;
						game.saveData[j*186+9+24+14*i]=0;
						game.saveData[j*186+10+24+14*i]=0;
						game.saveData[j*186+11+24+14*i]=0;
						game.saveData[j*186+12+24+14*i]=0;
						game.saveData[j*186+13+24+14*i]=0;
					}

					// Flag 1 marks the slot as never saved.
					game.saveData[j*186+192]=1;
				}
				for( j=0; j<3; j++ )
				{
					game.charBuffer[j]='A';
					game.slotNames[j*3]='A';
					game.slotNames[j*3+1]='A';
					game.slotNames[j*3+2]='A';
				}
			}
			else
			{
				// Settings come from bytes 4 to 6.
				game.soundLevel=data[5];
				game.settingsChosen=data[4];
				game.languageIndex=data[6];
				// The record is copied whole, so it must be at least 565 bytes long.
				for( i=0; i<game.saveData.length; i++ ) game.saveData[i]=data[i];
				for( j=0; j<3; j++ )
				{
					game.slotNames[j*3]=(char)game.saveData[j*186+7];
					game.slotNames[j*3+1]=(char)game.saveData[j*186+7+1];
					game.slotNames[j*3+2]=(char)game.saveData[j*186+7+2];
				}
			}
			data=null;
		}
	}

	// The game loop: one paint per frame while the canvas is shown, until the MIDlet's state
	// goes to 0 (exit screen or destroyApp).
	public void run()
	{
		while (midlet.state != 0)
		{
			if (!hidden)
			{
				// repaint followed by serviceRepaints makes paint finish before the sleep.
				repaint();
				serviceRepaints();
			}
			try
			{
				// frameDelay is 0 during loading, 55 ms in menus and 100 ms in play.
				Thread.sleep(frameDelay);
			} catch (InterruptedException e) { }
		}
		midlet.notifyDestroyed();
	}

	// hint is the left soft-key text, label the right one.
	public void setTexts(StringBuffer hint, StringBuffer label)
	{
		hintText = hint;
		labelText = label;
	}

	/**
	 * Wraps text to maxWidth and draws lines firstLine on (lineCount -1: all) from y down, in
	 * textColor over a one-pixel shadow in shadowColor, and returns the height they take. "%k"
	 * in the text stands for messages[k]. A null Graphics only measures. maxTextWidth is left at
	 * the widest line.
	 */
	public int drawWrappedText(StringBuffer text, Graphics g, int x, int y, int anchor, int offsetX, int offsetY, int lineGap, int lineAnchor, int maxWidth, int firstLine, int lineCount, int indent, int textColor, int shadowColor)
	{
		StringBuffer full = new StringBuffer();
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			// Only one digit follows %, so only messages 0 to 9 can be used.
			if (c == '%' && i + 1 < text.length() && text.charAt(i + 1) >= '0' && text.charAt(i + 1) <= '9')
			{
				StringBuffer message = messages[text.charAt(++i) - '0'];
				if (message != null)
					full.append(message.toString());
			}
			else
				full.append(c);
		}
		String s = full.toString();
		// Text is always drawn and measured in the medium system font.
		Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		// Splits at spaces and newlines, and a newline ends the line at once. A single word wider
		// than maxWidth stays unbroken on a line of its own.
		for (int i = 0; i <= s.length(); )
		{
			int j = i;
			while (j < s.length() && s.charAt(j) != ' ' && s.charAt(j) != '\n')
				j++;
			String word = s.substring(i, j);
			// A word starts a new line when the line plus a space plus the word would exceed
			// maxWidth.
			if (line.length() > 0 && f.stringWidth(line.toString()) + f.charWidth(' ') + f.stringWidth(word) > maxWidth)
			{
				lines.addElement(line.toString());
				line.setLength(0);
			}
			if (line.length() > 0)
				line.append(' ');
			line.append(word);
			if (j >= s.length() || s.charAt(j) == '\n')
			{
				lines.addElement(line.toString());
				line.setLength(0);
			}
			i = j + 1;
		}
		maxTextWidth = 0;
		int height = 0;
		for (int k = firstLine; k < lines.size() && (lineCount < 0 || k < firstLine + lineCount); k++)
		{
			String l = (String) lines.elementAt(k);
			maxTextWidth = Math.max(maxTextWidth, f.stringWidth(l));
			if (g != null)
			{
				int lx = x + offsetX;
				int a = anchor;
				// Lines after the first are shifted by indent and use lineAnchor.
				if (k > firstLine)
				{
					lx += indent;
					a = lineAnchor;
				}
				g.setFont(f);
				g.setColor(shadowColor);
				g.drawString(l, lx + 1, y + offsetY + height + 1, a);
				g.setColor(textColor);
				g.drawString(l, lx, y + offsetY + height, a);
			}
			// lineGap is added after every line, the last included.
			height += f.getHeight() + lineGap;
		}
		return height;
	}

	// The clip goes back to the whole screen once a frame is drawn.
	public void resetClip()
	{
		screenGraphics.setClip(0, 0, 176, 220);
		setClipRect(0, 0, 176, 220);
	}

	// The menu item images are not needed during play.
	public void startGame()
	{
		clearImages();
	}

	// Play draws the tile layer from the top-left corner of the screen.
	public void resetLayerOrigin()
	{
		tileCols = 0;
		tileRows = 0;
	}

	// Settings byte 4: set once a setting has been chosen; save(0) stores it.
	public void storeSettings(int value)
	{
		settingsChosen = value;
	}

	// Places the background layers for the current camera before the first frame of play.
	public void initLayers()
	{
		updateParallax(cameraX, 0, 0);
	}

	public void paint(Graphics graphicsObj)
	{
		// screenFrame counts paints since the current screen began. Code that wants a fresh first
		// frame sets it to -1, so the increment here makes it 0 and the screenFrame == 0 branches
		// run.
		screenFrame++;
		screenGraphics = graphicsObj;
		backGraphics = graphicsObj;
		// Every paint starts with the full-screen clip, and screens narrow it below.
		screenGraphics.setClip(0, 0, 176, 220);

		// Resources are loaded in three stages before the menus start
		if (loadedStages != 7)
		{
			if (screenFrame == 0)
			{
				// setColor(-1) is white.
				screenGraphics.setColor(-1);
				screenGraphics.fillRect(0, 0, 176, 220);
			}

			long savedDelay = frameDelay;
			// Loading runs with no sleep between paints.
			frameDelay = 0L;

			// Bar total: 11 sheets, one step per sound and 4 text tables.
			int totalSteps = getSheetCount() + stageThreeSteps() + getTextTableCount();

			// Loading is split into stages tracked by bits 1, 2 and 4 of loadedStages, and 7 means
			// all done. Each stage method is called once per paint until it returns true, so the
			// bar is redrawn between steps.
			if ((loadedStages & 1) == 0)
			{
				if (loadNextTextTable())
				{
					// The stage end minus one is stored because the shared increment below adds
					// one. With getTextTableCount() = 4, progress reads 4 after this frame, which
					// is where stage two starts.
					loadProgress = getTextTableCount() - 1;
					loadedStages |= 1;
				}
			}
			else if ((loadedStages & 2) == 0)
			{
				// Makes the bar start stage two at its first step.
				if (loadProgress < getTextTableCount())
					loadProgress = getTextTableCount();

				if (loadNextSheet())
				{
					loadProgress = getSheetCount() - 1;
					loadProgress += getTextTableCount();
					loadedStages |= 2;
				}
			}
			else if ((loadedStages & 4) == 0)
			{
				if (loadProgress < getTextTableCount() + getSheetCount())
					loadProgress = getTextTableCount() + getSheetCount();

				if (loadStageThree())
					loadedStages |= 4;
			}

			if (loadedStages == 7)
			{
				// Reaching 7 pins the bar at the total. screenFrame = -1 makes the first menu paint
				// start with screenFrame == 0.
				loadProgress = totalSteps - 1;
				screenFrame = -1;
				frameDelay = savedDelay;
			}

			loadProgress++;

			// The bar advances by one step per loading paint.
			drawProgressBar(0, 200, 176, 20, loadProgress, totalSteps, 0, 0, screenGraphics);
		}

		else
		{
			int mark = hideCount;

			// The screen is cleared, and in play the pause screen opens.
			if (gameOver)
			{
				screenGraphics.setColor(-1);
				screenGraphics.fillRect(0, 0, 176, 220);

				resetKeys();

				pauseRequested = true;
				screenFrame = 0;
			}

			// A change of activeTab since the last paint clears input and sets screenFrame to 0.
			// The screen's first-frame setup below then runs in this same paint.
			if (lastTab != activeTab)
			{
				resetKeys();
				lastTab = activeTab;

				screenFrame = 0;
			}

			frameDelay = 100L;

			// Menu screens
			if (activeTab != 0)
			{
				// Menus drain the key ring, so taps between frames are not lost.
				advanceKeys();
				frameDelay = 55L;

				if (screenFrame == 0)
				{
					// Reloads the text tables only if the language changed.
					setLanguage(languageIndex);
					animStep = 0;
					eventIndex = 0;
					screenPhase = 0;
				}

				// screenPhase 0 is the screen entering, 1 accepting input, and 2 leaving. The move
				// to 1 needs eventIndex == 1, then waits for 10 frames, a key, or option bit 0x80.
				if (screenPhase == 0)
				{
					optionFlags = screenOptions[activeTab];

					if (eventIndex == 1 && (animStep > 10 || keyPressed != 0 || (optionFlags & 0x80) != 0))
					{
						resetKeys();
						screenPhase = 1;
						// animStep counts the frames of the input phase from here on
						animStep = 0;
						keyPressed = 0;
					}
				}

				else if (screenPhase == 2 && (animStep == 5 || keyPressed != 0 || (optionFlags & 0x100) != 0))
				{
					// Sliding out ends early on a key or on flag 0x100 by jumping to its last
					// step.
					animStep = 5;
					keyPressed = 0;
				}

				int h = 220;

				// Flags 0x800 and 0x200 keep the full height; otherwise 17 px are left for the
				// soft-key bar.
				if ((optionFlags & 0xA00) == 0)
					h = 203;

				setClipRect(0, 0, 176, h);
				screenGraphics.setClip(0, 0, 176, h);

				// Flag 0x02 draws sheet 7 frame 3 on a 45-px grid that drifts one pixel per frame
				// diagonally.
				if ((optionFlags & 0x02) != 0)
				{
					setClipRect(0, 0, 176, 203);
					screenGraphics.setClip(0, 0, 176, 203);

					if (bgScroll < 45)
						bgScroll++;
					else
						bgScroll = 0;

					for (int i = -45; i < 176; i += 45)
					for (int j = 0; j < 265; j += 45)
					{
						drawFrameRegion(i + bgScroll, j - bgScroll, 458755,
							screenGraphics, backGraphics);
					}

					setClipRect(0, 0, 176, h);
					screenGraphics.setClip(0, 0, 176, h);
				}

				if ((optionFlags & 0x01) != 0)
				{
					// Flag 0x01 draws the header frames 0 to 2 of sheet 7.
					drawFrameRegion(88, 25, 458752, screenGraphics, backGraphics);
					drawFrameRegion(0, 0, 458753, screenGraphics, backGraphics);
					drawFrameRegion(176, 0, 458754, screenGraphics, backGraphics);
				}

				blinkTimer++;

				// After 30 frames, blinkFrame steps on frames where screenFrame & 5 is non-zero.
				// Once it passes 3, both counters restart.
				if (blinkTimer > 30)
				{
					if ((screenFrame & 0x05) != 0)
						blinkFrame++;

					if (blinkFrame > 3)
					{
						blinkFrame = 0;
						blinkTimer = 0;
					}
				}

				// Flag 0x800 clips from the top, otherwise from listTopY; without flag 0x200 the
				// bottom 17 px are cut off.
				if ((optionFlags & 0x0800) != 0)
				{
					int hy = 220;

					if ((optionFlags & 0x200) == 0)
						hy -= 17;

					screenGraphics.setClip(0, 0, 176, hy);
					setClipRect(0, 0, 176, hy);
				}

				else
				{
					int hy = 220 - listTopY;

					if ((optionFlags & 0x200) == 0)
						hy -= 17;

					screenGraphics.setClip(0, listTopY, 176, hy);
					setClipRect(0, listTopY, 176, hy);
				}

				// Screen 13 passes straight through to screen 7 or 6, so that screen starts again
				// with its new page.
				if (activeTab == 13)
				{
					if (returnScreen == 7)
					{
						nextScreen = 7;
						activeTab = 7;
					}
					else
					{
						nextScreen = 6;
						activeTab = 6;
					}
				}

				// Screen 18 passes straight through to screen 24 the same way.
				if (activeTab == 18)
				{
					nextScreen = 24;
					activeTab = 24;
				}

				if (activeTab == 1)
				{
					if (animStep == 0)
					{
						// Screen 1 loads sheets 6 to 8 and shows splash pictures from sheet 6 for
						// 2 s each; the cursor frames are sheet 8 frame 0.
						getSheet(6);
						getSheet(7);
						getSheet(8);

						leftCursorFrame = 524288;
						rightCursorFrame = 524288;
					}

					if (chordState == 3)
					{
						chordState = 0;
						// After 3 pictures the flow goes to the language screen 15.
						nextScreen = 15;
						activeTab = 15;
					}
					else if (animStep == 1 && screenPhase == 0)
					{
						// The picture is drawn once; later frames do not clear the screen.
						setTexts(null, null);

						screenGraphics.setColor(16777215);
						screenGraphics.fillRect(0, 0, 176, 220);

						drawFrameRegion(88, 110, 393216 + chordState, screenGraphics, backGraphics);

						lastTickMillis = System.currentTimeMillis();
					}
					else if (animStep > 0 && System.currentTimeMillis() - lastTickMillis >= 2000L)
					{
						chordState++;
						// animStep set to 0 becomes 1 after the increment at the end of the menu
						// path, so the next picture is drawn on the next paint.
						animStep = 0;
					}
				}

				else if (activeTab == 2)
				{
					if (animStep == 0 && screenPhase == 0)
					{
						// No title music after a hide.
						titleMusic = (gameOver) ? 0 : 1;

						getSheet(9);

						setTexts(getString(1), null);

						// Screen 2 has no item list, so eventIndex is set here to let it reach the
						// input phase.
						eventIndex = 1;
					}

					if (titleMusic == 1 && animStep == 10 && screenPhase == 1)
					{
						prepareSound(0);
						// The music starts on the 10th frame of the input phase.
						playSound(0, 0, soundLevel, 1);
					}

					if (animStep == 1 && screenPhase == 1)
					{
						screenGraphics.setColor(0);
						screenGraphics.fillRect(0, 0, 176, 220);
						drawFrameRegion(88, 101, 589824, screenGraphics, backGraphics);
					}

					if ((keyPressed & 0x10) != 0 && animStep > 5)
					{
						stopSound(0);
						titleMusic = 1;

						// Coming back from the main menu the sheet is kept and the normal slide is
						// used; otherwise sheet 9 is freed and the main menu starts at once.
						if (returnScreen == 3)
						{
							nextScreen = 3;
						}
						else
						{
							unloadSheet(9);
							nextScreen = 3;
							activeTab = 3;
						}
					}
				}

				else if (activeTab == 16)
				{
					if (animStep == 0 && screenPhase == 0)
					{
						getSheet(9);

						chordState = 0;
					}

					screenGraphics.setColor(0);

					screenGraphics.fillRect(0, 0, 176, 220);

					drawFrameRegion(88, 101, 589824, screenGraphics, backGraphics);

					drawWrappedText(getString(65555), screenGraphics, 88, 0, 17, 0, 0,
						0, 17, 176, 0, -1,
						0, 0, 16755200);

					// The soft-key text appears after 24 frames, and only then does select set the
					// MIDlet state to 0, which ends the loop in run.
					if (chordState < 24)
						chordState++;
					else
					{
						if (chordState == 24)
						{
							setTexts(getString(3), null);
							chordState++;
						}

						if ((keyPressed & 0x10) != 0)
							midlet.state = 0;
					}
				}
				else if (activeTab == 17)
				{
					if (animStep == 0 && screenPhase == 0)
					{
						setTexts(getString(3), null);
						screenCursors[activeTab] = 0;
					}

					int selected = layoutItems(screenGraphics, getPageIndices(6), 0, getPageIndices(6).length, 1);

					// Row 2 starts a new game through name entry, row 1 goes to slot select.
					if (selected == 2)
					{
						newGame = 1;

						nextScreen = 22;
					} else if (selected == 1)
						nextScreen = 20;
				}
				else if ((activeTab != 14) && (activeTab != 15))
				{
					if (activeTab != 10 && activeTab != 11)
					{
						if (activeTab == 3)
						{
							if (animStep == 0 && screenPhase == 0)
								setTexts(getString(3), getString(4));

							int selected = layoutItems(screenGraphics,
							getPageIndices(0), 0, getPageIndices(0).length, 1);

							// Cancel returns to the title screen.
							if ((keyPressed & 0x80) != 0) nextScreen = 2;
								else
							if (selected == 0) nextScreen = 20;
								else
							if (selected == 1) nextScreen = 8;
								else
							if (selected == 2) nextScreen = 5;
								else
							if (selected == 3)
							{
								nextScreen = 4; aboutPage = 0;
							}
							else
							if (selected == 4)
							{
								// Row 4 asks for confirmation on screen 21 with page 4.
								pendingScreen = 4; nextScreen = 21;
							}
						}

						else if (activeTab == 4)
						{
							if (animStep == 0 && screenPhase == 0)
							{
								setTexts(null, getString(4));

								messages[1] = new StringBuffer().append("1.3.0");

								messages[0] = new StringBuffer().append("Spyro the Dragon");
							}

							layoutItems(screenGraphics, getPageIndices(7), 0, 1, 1);

							if ((keyPressed & 0x80) != 0) nextScreen = 3;
						}

						else if (activeTab == 6)
						{
							if (animStep == 0 && screenPhase == 0)
							{
								setTexts(null, getString(4));

								messages[0] = getString(65547 + letterIndex);
							}

							layoutItems(screenGraphics, getPageIndices(15), 0, 1, 1);

							if ((keyPressed & 0x80) != 0)
							{
								nextScreen = 5;
							}
						}

						else if (activeTab == 7)
						{
							if (animStep == 0 && screenPhase == 0)
							{
								setTexts(getString(3), getString(4));

								messages[0] = getString(65548 + howToPlayPage);
							}

							layoutItems(screenGraphics, getPageIndices(15), 0, 1, 1);

							if ((keyPressed & 0x10) != 0)
							{
								// Each select shows the next page through screen 13; after the
								// second page the help screen follows.
								howToPlayPage++;

								if (howToPlayPage == 2)
								{
									nextScreen = 5;
								}
								else
									nextScreen = 13;
							}

							if ((keyPressed & 0x80) != 0)
							{
								nextScreen = 5;
							}
						}

						else if (activeTab == 20)
						{
							if (animStep == 0 && screenPhase == 0)
							{
								setTexts(getString(3), getString(4));

								// Row 0 is a heading; rows 1 to 3 show each slot's name, or string
								// 65550 for a slot never saved.
								for (int i = 0; i < 4; i++)
								{
									messages[i] = new StringBuffer();

									if (i == 0)
									{
										messages[0].append((Object) getString(65557));
									}
									else
									{
										// Slot names are shown only for slots not flagged in the save data
										if (saveData[(i - 1) * 186 + 192] != 1)
										{
											for (int j = 0; j < 3; j++)
											{
												messages[i].append(slotNames[(i - 1) * 3 + j]);
											}
										}
										else
										{
											messages[i].append((Object) getString(65550));
										}
									}
								}
							}

							int selected = layoutItems(screenGraphics, getPageIndices(15), 0, 4, 1);

							if (selected == -1) nextScreen = 3;
							else
							if (0 <= selected && selected < 4)
							{
								// Row 0 is the heading, so the slot number is the row minus one.
								// slotNames holds 3 characters per slot.
								saveSlot = selected - 1;

								saveStore.load(saveSlot);

								for (int i = 0; i < 3; i++)
								charBuffer[i] = slotNames[saveSlot * 3 + i];

								// A saved slot asks for confirmation on screen 21 with page 5; an
								// empty one goes to name entry.
								if (newGame == 0)
								{
									pendingScreen = 5; nextScreen = 21;
								}
								else
								nextScreen = 22;
							}
						}

						else if (activeTab == 21)
						{
							if (animStep == 0)
							{
								setTexts(getString(3), null);
								screenCursors[activeTab] = 0;
							}

							int selected = layoutItems(screenGraphics, getPageIndices(
									pendingScreen), 0, getPageIndices(pendingScreen).length, 1);

							// Screen 21 acts by the screen that opened it: from the main menu row
							// 1 exits and row 0 returns, and from slot select row 0 opens world
							// select and row 1 screen 17.
							if (returnScreen == 3)
							{
								if (selected == 1)
								{
									nextScreen = 16;
								} else if (selected == 0)
									nextScreen = 3;
							} else if (returnScreen == 8)
							{
								nextScreen = 8;
							} else if (returnScreen == 20)
							{
								if (selected == 0)
								{
									nextScreen = 23;
								} else if (selected == 1)
									nextScreen = 17;
							}
						}

						else if (activeTab == 12)
						{
							if (animStep == 0 && screenPhase == 0)
							{
								setTexts(getString(3), null);

								// Screen 12 shows sheet 10 frame 0 until select returns to the
								// title.
								getSheet(10);
							}

							drawFrameRegion(88, 101, 655360,
									screenGraphics, backGraphics);

							if ((keyPressed & 0x10) != 0)
							{
								nextScreen = 2;

								unloadSheet(10);
							}
						}

						else if (activeTab == 22)
						{
							if (animStep == 0 && screenPhase == 0)
							{
								setTexts(getString(3), getString(4));

								messages[0] = getString(65545);
							}

							layoutItems(screenGraphics, getPageIndices(15), 0, 1, 1);

							// Name entry runs on every frame.
							int input = handleTextInput(charBuffer, 3);

							if (input == 1)
							{
								// The new name goes to both charBuffer and the slot's entry in
								// slotNames.
								for (int i = 0; i < 3; i++)
								{
									charBuffer[i] = editBuffer.charAt(i);
									slotNames[i + saveSlot * 3] = editBuffer.charAt(i);
								}

								// newGame 1 marks the new-game path. The store is cleared and
								// the intro pages follow; otherwise the flow goes to world select.
								if (newGame == 1)
								{
									saveStore.reset();
									nextScreen = 24;
									introPage = 0;
								}
								else
									nextScreen = 23;

								// save(1) is used after progress or names change, and save(0)
								// after settings such as soundLevel and language.
								saveStore.save(1);
							} else if (input == -1) nextScreen = 20;
							else if ((input & 0x80) == 0)
							{
								// On a change, box 1 is rebuilt with the edited text, centred
								// below box 0.
								messages[0] = editBuffer;

								drawItem(screenGraphics, 65581, 1,
										101 + (itemImages[0].getHeight() >> 1), 1, 166, 176);

								eventIndex = 1;
							}

							drawItemAt(1);

							// Blinking caret around the edited character
							if (screenPhase == 1 && (animStep & 0x02) == 0x02)
							{
								font = Font.getFont(Font.FACE_SYSTEM,
								Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

								// The caret box starts at the width of the text before the caret,
								// offset to where the centred text begins.
								int textWidth = font.stringWidth(editBuffer.toString());

								int startx = font.stringWidth(editBuffer.toString().substring(0, caretPos))
										+ ((itemSizes[0] - textWidth >> 1) + itemPositions[0] - 1);

								screenGraphics.setColor(-1);
								screenGraphics.drawRect(startx - 2, 101 +
								(itemImages[0].getHeight() >> 1), font.stringWidth(
								editBuffer.toString().substring(caretPos, caretPos + 1)) + 2, itemSizes[1] - 2);
							}
						}

						else if (activeTab == 24)
						{
							if (animStep == 0)
							{
								setTexts(getString(3), null);
								screenCursors[activeTab] = 0;

								messages[0] = new StringBuffer().append((Object) getString(65548 + introPage));
							}

							layoutItems(screenGraphics, getPageIndices(15), 0, 1, 1);

							if ((keyPressed & 0x10) != 0)
							{
								// The first intro page goes through screen 18 back to 24 for the
								// second page; the second opens world select.
								if (introPage == 0)
								{
									introPage++;
									nextScreen = 18;
								}
								else
									nextScreen = 23;
							}
						}

						else if (activeTab == 25)
						{
							if (animStep == 0 && screenPhase == 0)
							{
								setTexts(getString(3), null);

								screenCursors[activeTab] = 0;

								// Menus need menuKeyMap back after play.
								keyMap = menuKeyMap;

								if (levelComplete == 1)
								{
									if (gameWon == 1)
									{
										messages[0] = new StringBuffer().append((Object) getString(65554));
									} else
									{
										// A completed level that does not finish the game advances
										// currentWorld to the next world before the progress is
										// saved.
										currentWorld++;
										messages[0] = new StringBuffer().append((Object) getString(65553));
									}
								} else if (coinsLeft > 0)
									messages[0] = new StringBuffer().append((Object) getString(65552));

								// Progress is saved every time this screen opens.
								saveStore.save(1);
							}

							layoutItems(screenGraphics, getPageIndices(15), 0, 1, 1);

							if ((keyPressed & 0x10) != 0)
							{
								if (gameWon == 1)
								{
									// A won game shows the ending screen 12; otherwise world
									// select follows.
									nextScreen = 12;
								} else
									nextScreen = 23;
							}
						}

						else if (activeTab == 26)
						{
							if (animStep == 0 && screenPhase == 0)
							{
								setTexts(getString(3), null);

								scrollOffsetY = 0;
								selectedItem = 0;

								keyMap = menuKeyMap;

								drawnCursor = (byte) selectedItem;

								confirmAction = 0;

								screenCursors[activeTab] = 0;

								// The scene is painted once behind the menu.
								paintScreen();

								// The next paintScreen resets the clip.
								clipResetPending = 1;
							}

							// When outOfLives is 1, the pause screen only offers a return. The
							// save is reloaded from saveSlot before going back to world select.
							if (outOfLives == 1)
							{
								if (drawnCursor != selectedItem)
								{
									// Repaints the scene when the cursor row changes, to erase the
									// old cursor.
									drawnCursor = (byte) selectedItem;

									paintScreen();
								}

								layoutItems(screenGraphics, getPageIndices(14), 0, getPageIndices(14).length, 1);

								if ((keyPressed & 0x10) != 0)
								{
									saveStore.load(saveSlot);

									labelText = null;
									hintText = null;

									nextScreen = 23;

									activeTab = 23;
								}
							}

							else
							{
								if (drawnCursor != selectedItem)
								{
									drawnCursor = (byte) selectedItem;

									paintScreen();

									setTexts(getString(3), null);
								}

								int selected = layoutItems(screenGraphics, getPageIndices(13), 0, getPageIndices(13).length, 1);

								if (selected == 0)
								{
									labelText = null;
									hintText = null;

									resetKeys();

									// Resuming switches to gameKeyMap and starts play at once,
									// without a slide.
									keyMap = gameKeyMap;

									nextScreen = 0;

									activeTab = 0;
								}	else
								if (selected == 1)
								{
									// Rows 1 and 2 both go to the confirm screen 27, which reads
									// confirmAction to know which one.
									confirmAction = 1;
									nextScreen = 27;
								} else
								if (selected == 2)
								{
									confirmAction = 2;
									nextScreen = 27;
								}
							}
						}

						else if (activeTab == 28)
						{
							if (animStep == 0 && screenPhase == 0)
							{
								setTexts(getString(3), null);

								keyMap = menuKeyMap;

								screenCursors[activeTab] = 0;

								selectedItem = 0;
								drawnCursor = (byte) selectedItem;

								// The hint is shown over the current scene.
								paintScreen();

								if (hintText != null)
								{
									screenGraphics.setClip(0, 0, 176, 220);

									screenGraphics.setColor(0);

									font = Font.getFont(Font.FACE_SYSTEM,
											Font.STYLE_PLAIN, Font.SIZE_SMALL);

									screenGraphics.setFont(font);

									screenGraphics.drawString(hintText.toString(), 2, 205, 20);
								}

								if (hintId == 2)
								{
									// hintStringIds is indexed from 1. hintId 2 appends a suffix
									// chosen by world and ability, and hintId 18 indexes by
									// hintId itself.
									if (currentWorld == 1 && ability == 0)
										messages[0] = new StringBuffer().append((Object) getString(hintStringIds[hintProgress - 1])).append(" ")
												.append((Object) getString(131078));

									if (currentWorld == 1 && ability == 1)
										messages[0] = new StringBuffer().append((Object) getString(hintStringIds[hintProgress - 1])).append(" ")
												.append((Object) getString(131080));

									if (currentWorld == 2)
										messages[0] = new StringBuffer().append((Object) getString(hintStringIds[hintProgress - 1])).append(" ")
												.append((Object) getString(131079));
								}

								else
								if (hintId == 18)
								{
									messages[0] = getString(hintStringIds[hintId - 1]);
								}

								else
								messages[0] = getString(hintStringIds[hintProgress - 1]);
							}

							if (drawnCursor != selectedItem)
							{
								drawnCursor = (byte) selectedItem;

								paintScreen();
							}

							layoutItems(screenGraphics, getPageIndices(15), 0, 1, 1);

							if ((keyPressed & 0x10) != 0)
							{
								// Select returns to play at once.
								resetKeys();

								keyMap = gameKeyMap;

								labelText = null;
								hintText = null;

								nextScreen = 0;
								activeTab = 0;
							}
						}

						else if (activeTab == 27)
						{
							if (animStep == 0 && screenPhase == 0)
							{
								setTexts(getString(3), null);

								drawnCursor = (byte) selectedItem;

								clipResetPending = 1;

								paintScreen();
							}

							if (drawnCursor != selectedItem)
							{
								drawnCursor = (byte) selectedItem;

								paintScreen();
							}

							int selected = layoutItems(screenGraphics,
									getPageIndices(4), 0, getPageIndices(4).length, 1);

							// confirmAction 1: row 1 quits to the main menu. confirmAction 2: row
							// 1 goes to the exit screen 16. Row 0 returns to the pause screen in
							// both.
							if (confirmAction == 1)
							{
								if (selected == 1)
								{
									// levelLoaded 0 makes the next start of play load a level
									// again.
									levelLoaded = 0;

									releaseResources();

									nextScreen = 3;
									activeTab = 3;
								} else
								if (selected == 0)
								{
									nextScreen = 26;
									activeTab = 26;
								}
							} else
							if (confirmAction == 2)
							{
								if (selected == 0)
								{
									nextScreen = 26;
									activeTab = 26;
								} else
								if (selected == 1)
								{
									levelLoaded = 0;

									releaseResources();

									nextScreen = 16;
								}
							}
						}

						else if (activeTab == 8)
						{
							if (animStep == 0 && screenPhase == 0)
								setTexts(getString(3), getString(4));

							int selected = layoutItems(screenGraphics,
							getPageIndices(3), 0, getPageIndices(3).length, 1);

							// Row 0 opens language screen 14, row 1 sound screen 11.
							if ((keyPressed & 0x80) != 0) nextScreen = 3;
								else
							if (selected == 0) nextScreen = 14;
								else
							if (selected == 1) nextScreen = 11;
						}

						else if (activeTab == 5)
						{
							if (animStep == 0 && screenPhase == 0)
								setTexts(getString(3), getString(4));

							int selected = layoutItems(screenGraphics,
							getPageIndices(2), 0, getPageIndices(2).length, 1);

							// Row 0 opens the how-to pages from page 0, row 1 the letter screen.
							if (selected == -1) nextScreen = 3;
								else
							if (selected == 0)
							{
								howToPlayPage = 0; nextScreen = 7;
							}
							else
							if (selected == 1)
							{
								letterIndex = 0;

								messages[0] = getString(65551);
								nextScreen = 6;
							}
						}

						else if (activeTab == 23)
						{
							// The world label is rebuilt whenever currentWorld differs from
							// lastWorld, as well as on entry. Left and right keep currentWorld
							// between 1 and highestWorld.
							if ((animStep == 0 && screenPhase == 0) || lastWorld != currentWorld)
							{
								if (animStep == 0 && screenPhase == 0)
								{
									setTexts(getString(3), getString(4));

									keyMap = menuKeyMap;

									// A world of 0 is moved to 1.
									if (currentWorld == 0)
										currentWorld++;
								}

								messages[0] = null;
								messages[0] = new StringBuffer().append(currentWorld);

								eventIndex = 0;
								animStep = 0;
								lastWorld = currentWorld;

								// Every change of world is saved.
								saveStore.save(1);
							}

							// Bit 0x2 moves to a later world and 0x1 to an earlier one.
							if ((keyPressed & 0x02) != 0 && currentWorld < highestWorld)
							{
								currentWorld++;
								selectedItem++;
							}

							if ((keyPressed & 0x01) != 0 && currentWorld > 1)
							{
								currentWorld--;
							}

							layoutItems(screenGraphics, getPageIndices(12), 0, 1, 1);

							// Worlds after 3 use a different icon, sheet 7 frame 5 instead of
							// frame 4.
							if (currentWorld > 3)
								drawFrameRegion(88, 101 + (itemImages[0].getHeight() >> 1),
								458757, screenGraphics, backGraphics);
							else
								drawFrameRegion(88, 101 + (itemImages[0].getHeight() >> 1),
									458756, screenGraphics, backGraphics);

							// Arrows are shown only where a move is possible.
							if (currentWorld > 1)
							{
								drawFrameRegion(36, 101 + (itemImages[0].getHeight() >> 1),
									458758, screenGraphics, backGraphics);
							}

							if (currentWorld < highestWorld)
							{
								drawFrameRegion(140, 101 + (itemImages[0].getHeight() >> 1),
									458759, screenGraphics, backGraphics);
							}

							if ((keyPressed & 0x10) != 0)
							{
								resetKeys();

								keyMap = gameKeyMap;

								// Clears the level loading state, so play loads the chosen world
								// from the start.
								resourcesReady = 0;
								levelLoaded = 0;
								levelLoadProgress = 0;
								pauseRequested = false;

								nextScreen = 0;

								activeTab = 0;

								// Frees sheet 7, which the menus above draw from.
								unloadSheet(7);
							}

							if ((keyPressed & 0x80) != 0) nextScreen = 20;
						}
					}

					else
					{
						if (animStep == 0 && screenPhase == 0)
						{
							setTexts(getString(3), null);

							// The settings rows are offset by one for screen 10, so row =
							// soundLevel + 1 there and soundLevel = row - 1 on return. Screen 11
							// uses the row as the value.
							if (activeTab == 10)
								screenCursors[10] = soundLevel + 1;
							else
								screenCursors[11] = soundLevel;
						}

						int selected;

						if (activeTab == 11)
							selected = layoutItems(screenGraphics, getPageIndices(9), 0, getPageIndices(9).length, 1);
						else
							selected = layoutItems(screenGraphics, getPageIndices(8), 0, getPageIndices(8).length, 1);

						// A result without bit 0x80 is a final choice, which is stored and saved.
						if ((selected & 0x80) == 0)
						{
							if (activeTab == 11)
								soundLevel = selectedItem;
							else
								soundLevel = selectedItem - 1;

							if (returnScreen == 8)
								nextScreen = 8;
							else
								nextScreen = 2;

							saveStore.save(0);
						}
					}
				}

				else
				{
					// Language selection
					if (animStep == 0 && screenPhase == 0)
					{
						// Sheet 6, which holds the splash pictures, is freed.
						unloadSheet(6);

						screenCursors[activeTab] = languageIndex;

						// The language names go to segment 0 and are copied into messages 0 to 4
						// for the five rows.
						loadLanguageNames();

						for (int i = 0; i < 5; i++)
							messages[i] = new StringBuffer().append((Object) textSegments[0][i]);

						if (returnScreen == 8)
							setTexts(getString(3), getString(4));
						else
							setTexts(getString(3), null);
					}

					int selected = layoutItems(screenGraphics, getPageIndices(15), 0, 5, 1);

					if ((keyPressed & 0x80) != 0 && returnScreen == 8)
					{
						nextScreen = 8;
					}
					else if ((keyPressed & 0x10) != 0)
					{
						// Bit 0x80 is masked off, though on select layoutItems returns the row
						// without it.
						languageIndex = (byte) (selected & 0x7f);

						storeSettings(1);

						setLanguage(languageIndex);

						// First-time setup goes on to the sound screen 10.
						if (returnScreen == 8)
							nextScreen = 8;
						else
							nextScreen = 10;

						saveStore.save(0);
					}
				}

				// Screen transition
				if (screenPhase == 2)
				{
					// The list scroll is halved on each frame of the slide-out.
					scrollOffsetY >>= 1;

					if (animStep == 5)
					{
						scrollOffsetY = 0;
						eventIndex = 0;
						// returnScreen lets the next screen know where it came from.
						returnScreen = activeTab;
						activeTab = nextScreen;
						animStep = 0;
						screenPhase = 0;
						screenTimer = 0;

						// nextInt() % 4 can be negative (-3 to 3), so the sign is dropped to keep
						// slideDirection in 0 to 3.
						slideDirection = random.nextInt() % 4;

						if (slideDirection < 0)
							slideDirection = -slideDirection;
					}
				}

				if ((optionFlags & 0x200) == 0) {}

				animStep++;

				if (activeTab == 0)
				{
					// optionFlags 0x400 is the play setting.
					optionFlags = 1024;

					screenGraphics.setClip(0, 0, 176, 220);
					setClipRect(0, 0, 176, 220);

					// When returning from the pause screen (26), soft-key texts are kept and
					// screenFrame is not reset, so play resumes without a fresh first frame.
					if (returnScreen != 26)
						setTexts(null, null);

					// Entering play stops the music, frees the menu images and sheet 7, and draws
					// tiles from the screen's corner.
					stopSound(0);
					startGame();
					unloadSheet(7);
					resetLayerOrigin();

					if (returnScreen != 26)
					{
						lastTab = 0;
						screenFrame = -1;
					}
				}
				else if (nextScreen != activeTab)
				{
					// The cursor row is stored per screen in screenCursors before leaving. The
					// transition is started only once.
					screenCursors[activeTab] = selectedItem;

					if (screenPhase != 2)
					{
						screenPhase = 2;
						animStep = 0;
					}
				}
				else if (selectedItem != lastCursor)
				{
					lastCursor = selectedItem;
				}
			}

			// In game
			else
			{
				// Play reads the live key state each frame.
				latchKeys();

				if (levelLoaded == 0)
				{
					keyMap = gameKeyMap;

					if (resourcesReady == 0)
					{
						// One sheet load per paint: sheets 0, 1 and 5, then 2 and 3, taking
						// progress to 16.
						if (levelLoadProgress <= 15)
						{
							if (levelLoadProgress == 0)
							{
								getSheet(0);
								levelLoadProgress += 5;
							}
							else if (levelLoadProgress == 5)
							{
								getSheet(1);
								levelLoadProgress += 5;
							}
							else if (levelLoadProgress == 10)
							{
								getSheet(5);
								levelLoadProgress += 5;
							}
							else if (levelLoadProgress == 15)
							{
								getSheet(2);
								getSheet(3);
								levelLoadProgress++;
							}
						}

						setClipRect(0, 0, 176, 220);

						// The checks run from 18 down to 16, so each paint takes only one of these
						// steps.
						if (levelLoadProgress == 18)
						{
							resourcesReady = 1;
							levelLoadProgress++;
						}

						if (levelLoadProgress == 17)
						{
							// Text table 2 for every world, and table 3 for worlds 1 and 2.
							findDat(2);

							if (currentWorld == 1 || currentWorld == 2)
								findDat(3);

							loadLevel();
							levelLoadProgress++;
						}

						if (levelLoadProgress == 16)
						{
							// Worlds 1 to 3 use tile set 1 and the D4/D5 map files, while later
							// worlds use tile set 2 and D6/D8. The world-select icon below
							// switches at the same boundary (currentWorld > 3).
							if (currentWorld != 1 && currentWorld != 2 && currentWorld != 3)
								allocateSprites(2);
							else
								allocateSprites(1);

							// sideStyles is read again each time a level loads.
							sideStyles = new int[42];

							InputStream stream = openResource("D7");

							readInts(stream, sideStyles, 0, 42);
							closeStream(stream);

							sideIndex = 0;
							// sideStyles holds 6 ints per world and 3 per side, for 7
							// worlds (42 ints). For currentWorld 3 and sideIndex 0 the index is 0*3
							// + 2*6 + 2 = 14.
							fillColors[0] = sideStyles[sideIndex * 3 + (currentWorld - 1) * 6 + 2];

							levelLoadProgress++;
						}
					}

					// loadStep returns the new progress value and is called once per paint
					// until it reaches 80. Only worlds 1 to 7 have an entry here; any other
					// currentWorld leaves progress unchanged.
					if (levelLoadProgress >= 19 && levelLoadProgress < 80)
					{
						if (currentWorld == 1)
						{
							// Each world's map starts at its own offset in D9.
							levelLoadProgress = loadStep(new StringBuffer("D4"), new StringBuffer("D9"), 6638,
								new StringBuffer("D5"), 0, 13592);
						}
						else if (currentWorld == 2)
						{
							levelLoadProgress = loadStep(new StringBuffer("D4"), new StringBuffer("D9"), 6888,
								new StringBuffer("D5"), 0, 13592);
						}
						else if (currentWorld == 3)
						{
							levelLoadProgress = loadStep(new StringBuffer("D4"), new StringBuffer("D9"), 7230,
								new StringBuffer("D5"), 0, 13592);
						}
						else if (currentWorld == 4)
						{
							levelLoadProgress = loadStep(new StringBuffer("D6"), new StringBuffer("D9"), 7642,
								new StringBuffer("D8"), 0, 13563);
						}
						else if (currentWorld == 5)
						{
							levelLoadProgress = loadStep(new StringBuffer("D6"), new StringBuffer("D9"), 8120,
								new StringBuffer("D8"), 0, 13563);
						}
						else if (currentWorld == 6)
						{
							levelLoadProgress = loadStep(new StringBuffer("D6"), new StringBuffer("D9"), 8598,
								new StringBuffer("D8"), 0, 13563);
						}
						else if (currentWorld == 7)
						{
							levelLoadProgress = loadStep(new StringBuffer("D6"), new StringBuffer("D9"), 9080,
								new StringBuffer("D8"), 0, 13563);
						}
					}

					// Checked before the step below, so levelLoaded is set on the next paint and
					// the full bar shows for one frame.
					if (levelLoadProgress == 100)
						levelLoaded = 1;

					if (levelLoadProgress == 80)
					{
						levelLoadProgress = 100;
						screenFrame = -1;

						if (currentWorld != 1 && currentWorld != 2 && currentWorld != 3)
						{
							// backdropVariant picks the swapped segment of each backdrop image.
							loadSprite(new StringBuffer("D2"), 8438, backdropVariant, 0);
							spriteXs[0] = 0;

							loadSprite(new StringBuffer("D3"), 1690, backdropVariant, 1);
							spriteXs[0] = 0;
							spriteXs[1] = 0;
						}
						else
						{
							loadSprite(new StringBuffer("D1"), 12595, backdropVariant, 0);
						}

						if (spriteCount > 1)
						{
							// Layer 1 sits on the screen bottom and layer 0 directly above it.
							// Example: heights 60 and 40 give base y 120 and 180.
							spriteBaseY[0] = 220 - imageHeight[0];
							spriteBaseY[1] = 220 - imageHeight[1];
							spriteBaseY[0] -= imageHeight[1];
						}
						else
						{
							spriteBaseY[0] = 220 - imageHeight[0];
						}

						initLayers();
						// The level's own setup runs after the backdrops are placed.
						initGame();
					}

					gameFrozen = 0;

					drawProgressBar(0, 200, 176, 20, levelLoadProgress, 100, 0, -16776961, screenGraphics);
				}

				else
				{
					if (screenFrame == 0) {}

					if (gameFrozen == 0)
					{
						// Cancel opens the pause screen.
						if ((keyPressed & 0x80) != 0)
						{
							activeTab = 26;
							nextScreen = 26;
						}

						// With flag 0x20 set, collectVisible runs before the player update.
						if ((stateFlags & 0x20) != 0)
							collectVisible();

						if (gameOver || pauseRequested)
						{
							activeTab = 26;
							nextScreen = 26;
							pauseRequested = false;
						}

						updatePlayer();
						updateWorld();

						// A circle effect replaces the normal scene while it runs.
						if (circleShrinking == 1)
							drawEffectShrink();
						else if (circleGrowing == 1)
							drawEffectGrow();
						else
							paintScreen();

						if (eventCode == 10)
						{
							// eventCode 10 is handled once: sound 2 plays and the level's
							// resources are freed.
							eventCode = -1;
							playSound(2, 0, soundLevel, 1);
							releaseResources();
						}
					}
					else if ((keyPressed & 0x80) != 0)
					{
						activeTab = 26;
						nextScreen = 26;
					}
				}

				frameDelay = 100L;
			}

			// gameOver lasts a single paint unless hideCount changes during this frame. Anything
			// that needs the flag kept set must bump hideCount.
			if (mark == hideCount) gameOver = false;
		}

		resetClip();

		// Soft key labels
		if (screenFrame == 0 || (screenFrame == 1 && activeTab != 28))
		{
			// Soft keys are drawn only on a screen's first frame, or also on its second except on
			// screen 28; later frames leave the bar as it is.
			if (labelText != null || hintText != null)
			{
				screenGraphics.setColor(-1);
				// The bar is the bottom 17 px, cleared to white first.
				screenGraphics.setClip(0, 203, 176, 17);
				screenGraphics.fillRect(0, 203, 176, 17);

				screenGraphics.setColor(0);

				font = Font.getFont(Font.FACE_SYSTEM,
						Font.STYLE_PLAIN, Font.SIZE_SMALL);

				screenGraphics.setFont(font);
			}

			// Anchor 24 is TOP|RIGHT at x 174, and anchor 20 is TOP|LEFT at x 2.
			if (labelText != null) screenGraphics.drawString(labelText.toString(), 174, 205, 24);

			if (hintText != null) screenGraphics.drawString(hintText.toString(), 2, 205, 20);
		}

		// The Graphics is valid only during this paint, so the references are dropped.
		screenGraphics = null;
		backGraphics = null;
	}

}
