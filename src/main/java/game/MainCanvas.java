package game;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.TiledLayer;

public class MainCanvas extends GameCanvas implements Runnable{

    public long startTime;
    public long offsetTime;

    public StringBuffer messageText = null;
    public StringBuffer captionText = null;
    public int cursor2 = 0;
    public Graphics screenGraphics;//画布
    public Graphics backGraphics;
    public byte mainState;
    public byte subState;
    public byte[] layerIds;
    public StringBuffer[] itemLabels;
    public short[] itemCoords;
    public int frameCounter = 0;
    public long frameStamp;

    public int cursorX;//按键队列读取位置
    public int queueTail;//按键队列写入位置
    public int hitCount;//当前按住的键
    public int keysLatched;
    public int[] pressQueue;
    public int[] glyphIds;
    public int inputFlags;
    public int damage;//上一帧的按键状态
    public int keyPressed;//本帧新按下的键（整形，利用位判断按下操作）
    public int lastKey;//上一次按下的键
    public int offsetX;
    public int rowCount;//连续按键的次数
    public int[] columnIndices;//键码到按键位的映射

    public int cameraX2;
    public int cameraY;
    public int animFrame4;
    public int levelIndex2;
    public int lives;
    public int score;
    public int mapBlocksWide;
    public int mapBlocksHigh;
    public int boundRight;//地图宽（像素）
    public int cameraX;//地图高（像素）
    public int mapBlockCount;
    public byte[] fontData;
    public byte[] blockIndexes;
    public byte[] collisionData;
    public int tileCols;
    public int tileRows;
    public Image tileImage;
    public TiledLayer tileLayer;
    public StringBuffer labelText = null;
    public StringBuffer hintText = null;
    public int loadState = 80;

    public int[] imageWidth;
    public int[] imageHeight;
    public int[] spriteXs;
    public int[] spriteYs;
    public int[] fillColors;
    public int[] spriteValues;
    public int[] spriteBaseY;
    public Image[] spriteImages;
    public byte spriteCount;

    public int mapWidth;
    public int mapHeight;
    public int subCol;
    public int health2;
    public int blockIdx;
    public int ammo2;
    public int objBase;
    public int checkpointX;
    public int gameMode;
    public int scoreMod;
    public int flashColor;
    public byte[] tileData;
    public byte direction;
    public byte attackMode;
    public byte backCount;
    public byte[] ammo3;
    public int levelId;
    public short stateFlags;
    public int currentCell;
    public int enemyIndex;
    public int worldX;
    public int worldY;
    public int anchorX;
    public byte[] tileFlags;
    public byte[] backIndices;
    public byte[] hitBoxes;
    public short[] objX;
    public short[] objY;
    public short[] objDX;
    public short[] objDY;
    public int[] tileTypes;
    public int levelOffsetX = 0;

    public static Image unpackImage(byte[] data, int k, int l)
    {
        Image image = null;

        // 读取资源包尾部记录的各段偏移地址;
        int imageOffsets[] = new int[3];
        // The last 16 bytes hold three big-endian offsets: the segment to swap, the first
        // selectable segment, and the closing segment. Everything before the closing segment is
        // the shared prefix.
        imageOffsets[0] = readIntFrom(data, data.length - 16);
        imageOffsets[1] = readIntFrom(data, data.length - 12);
        imageOffsets[2] = readIntFrom(data, data.length - 8);

        int offset1 = imageOffsets[2];
        // Each segment starts with a 4-byte big-endian length. "+ 256 & 0xff" turns a signed byte
        // into 0..255, so -1 becomes 255. The +12 covers the length, type and CRC fields around
        // the payload, as in a PNG chunk.
        int size1 = (data[offset1] << 24 | (data[offset1 + 1] + 256 & 0xff) << 16 | (data[offset1 + 2] + 256 & 0xff) << 8 | data[offset1 + 3] + 256 & 0xff) + 12;

        int offset2 = imageOffsets[0];
        int size2 = (data[offset2] << 24 | (data[offset2 + 1] + 256 & 0xff) << 16 | (data[offset2 + 2] + 256 & 0xff) << 8 | data[offset2 + 3] + 256 & 0xff) + 12;

        // 按参数选出要替换的数据段;
        int offset3 = 0;
        if (k == 0)
        {
            offset3 = offset2;
        } else
        {
            // Replacements for the swapped segment sit right after the closing segment. Each must
            // be exactly size2 bytes, because that many bytes are copied in place. k = 0 keeps the
            // segment already in the prefix.
            offset3 = (imageOffsets[2] + size1) + (k - 1) * size2;
        }

        // 跳过前 l 个数据段;
        int offset4 = imageOffsets[1];
        // Selectable segments lie back to back, so the l-th is found by walking the lengths. l is
        // not range-checked.
        for (; l > 0; l--)
        {
            int size4 = (data[offset4] << 24 | (data[offset4 + 1] + 256 & 0xff) << 16 | (data[offset4 + 2] + 256 & 0xff) << 8 | data[offset4 + 3] + 256 & 0xff) + 12;
            offset4 += size4;
        }
        int size4 = (data[offset4] << 24 | (data[offset4 + 1] + 256 & 0xff) << 16 | (data[offset4 + 2] + 256 & 0xff) << 8 | data[offset4 + 3] + 256 & 0xff) + 12;

        // The result is the prefix, then the chosen segment, then the closing segment.
        // Replacements, unchosen segments and the offset trailer are dropped.
        byte abyte1[] = new byte[offset1 + size4 + size1];

        // 拼出新的图片数据;
        System.arraycopy(data, 0, abyte1, 0, offset1);
        // This overwrites part of the prefix, so it must run after the prefix copy.
        System.arraycopy(data, offset3, abyte1, offset2, size2);
        System.arraycopy(data, offset4, abyte1, offset1, size4);
        System.arraycopy(data, offset1, abyte1, offset1 + size4, size1);

        try
        {
            // A decode failure is swallowed, so callers get null.
            image = Image.createImage(abyte1, 0, abyte1.length);
        } catch (Exception exception) { }
        data = null;
        abyte1 = null;
        System.gc();
        return image;
    }

    public static void drawProgressBar(int x, int y, int width, int height, int abs, int maxAbs, int strokeColor, int fillColor, Graphics graphics)
    {
        int x2 = width - 4;
        graphics.setColor(0xffffff);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(strokeColor);
        graphics.drawRect(x, y, width - 1, height - 1);
        // The fill scales abs into the inner width. For example, width 100, abs 30 and maxAbs 60
        // give 48 px. maxAbs 0 throws ArithmeticException.
        int d2 = abs * x2 / maxAbs;
        graphics.setColor(fillColor);
        graphics.fillRect(x + 2, y + 2, d2, height - 4);
    }

    /**
     * The result indexes columnIndices, so that array needs at least 35 entries. 34 is used for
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
            // Game actions are consulted only for codes not matched above.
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
        releaseKey(columnIndices[mapKeyCode(keyCode)]);
    }

    public void keyPressed(int keyCode)
    {
        offsetX = cursor2;
        if (lastKey == keyCode)
        {
            rowCount++;
        } else
        {
            rowCount = 1;
        }
        lastKey = keyCode;
        pressKey(columnIndices[mapKeyCode(keyCode)]);
    }

    /**
     * Presses and releases share one 16-slot ring and each event takes its own slot. A press and
     * release between two frames are therefore seen on separate frames, and the press is never
     * lost. hitCount follows held keys at once, outside the ring.
     */
    public void pressKey(int key)
    {
        hitCount |= key;
        pressQueue[queueTail++] |= key;
        queueTail &= 0xf;
    }

    public void releaseKey(int key)
    {
        hitCount &= ~key;
        glyphIds[queueTail++] |= key;
        queueTail &= 0xf;
    }

    public void latchKeys()
    {
        // Reads held keys directly and ignores the ring.
        inputFlags = hitCount;
        // Newly pressed keys are the bits set now but not in the previous latch. For example,
        // previous 0101 and now 0110 give 0010.
        keyPressed = (inputFlags ^ damage) & inputFlags;
        damage = inputFlags;
    }

    public void advanceKeys()
    {
        // Releases in a slot apply before presses. The slot is then emptied so the writer can
        // reuse it after wrapping.
        keysLatched &= ~glyphIds[cursorX];
        keysLatched |= pressQueue[cursorX];
        glyphIds[cursorX] = pressQueue[cursorX] = 0;
        // The reader stops at queueTail, so with nothing pending it rereads the current empty
        // slot.
        if (cursorX != queueTail)
        {
            cursorX = cursorX + 1 & 0xf;
        }
        inputFlags = keysLatched;
        keyPressed = (inputFlags ^ damage) & inputFlags;
        damage = inputFlags;
    }

    public void resetKeys()
    {
        // cursor2 is the loop variable and is left at 16.
        for (cursor2 = 0; cursor2 < 16;)
        {
            glyphIds[cursor2] = pressQueue[cursor2] = 0;
            cursor2++;
        }

        offsetX = lastKey = rowCount = keyPressed = damage = inputFlags = keysLatched = hitCount = queueTail = 0;
        // The reader starts one slot behind the writer. The first advance reads empty slot 15,
        // then moves to 0.
        cursorX = 15;
    }

    public void resetTileSet()
    {
        labelText = null;
        hintText = null;
        blockIndexes = null;
        // A blank one-tile set lets the large image be collected while tileLayer still has a valid
        // image. In MIDP, a smaller tile set clears every cell to 0.
        tileImage = Image.createImage(16, 16);
        if (tileLayer != null)
            tileLayer.setStaticTileSet(tileImage, 16, 16);
        System.gc();
    }

    // 分步加载地图，每次调用完成一步并返回新的加载状态
    public int loadStep(StringBuffer s, StringBuffer s1, int i1, StringBuffer s2, int j1, int k1)
    {
        // Steps run 80, 20, 40, 60, 65. Any other value, 65 included, resets to 80.
        if (loadState == 80)
        {
            tileImage = loadImageFromResource(s.toString(), k1, levelOffsetX, 0);
            loadState = 20;
            return 20;
        }
        if (loadState == 20)
        {
            InputStream inputstream;
            inputstream = openResource(s2.toString());
            skipBytes(inputstream, j1);
            // The block count is a signed byte. Each block is 16 bytes: a 4x4 grid of tile
            // numbers, stored row by row.
            byte byte0 = readSignedByte(inputstream);
            fontData = new byte[byte0 * 4 * 4];
            for (int i5 = 0; i5 < byte0; i5++)
                readBytes(inputstream, fontData, i5 * 4 * 4, 16);

            // The table length is stored minus one, giving 1..256 entries, one for each unsigned
            // tile number.
            int j5 = toUnsigned(readSignedByte(inputstream));
            collisionData = new byte[++j5];
            readBytes(inputstream, collisionData, 0, j5);
            closeStream(inputstream);
            loadState = 40;
            return 40;
        }
        if (loadState == 40)
        {
            InputStream inputstream = openResource(s1.toString());
            skipBytes(inputstream, i1);
            // Sizes are in blocks of 4x4 tiles of 16 px, hence 64 px per block. blockIndexes is
            // row-major.
            mapBlocksWide = readSignedByte(inputstream);
            mapBlocksHigh = readSignedByte(inputstream);
            mapBlockCount = mapBlocksWide * mapBlocksHigh;
            blockIndexes = new byte[mapBlockCount];
            readBytes(inputstream, blockIndexes, 0, mapBlockCount);
            closeStream(inputstream);
            boundRight = 64 * mapBlocksWide;
            cameraX = 64 * mapBlocksHigh;
            cameraX2 = 0;
            cameraY = 0;
            loadState = 60;
            return 60;
        }
        if (loadState == 60)
        {
            // tileLayer is used as a 12x15 ring of cells (192x240 px), which covers the 176x220
            // view plus a partly scrolled tile. lives and score keep the ring's pixel width and
            // height.
            animFrame4 = 12;
            lives = 16 * animFrame4;
            tileCols = 0;
            levelIndex2 = 14;
            score = 16 * ++levelIndex2;
            tileRows = 0;
            tileLayer.setStaticTileSet(tileImage, 16, 16);
            loadState = 65;
            return 65;
        } else
        {
            loadState = 80;
            return 80;
        }
    }

    public void loadTileSet(StringBuffer s, int i, int j)
    {
        tileImage = loadImageFromResource(s.toString(), i, j, 0);
        tileLayer.setStaticTileSet(tileImage, 16, 16);
        redrawTiles();
    }

    public void setScroll(int i, int j)
    {
        // 88 and 110 are half the view, which centers the point. Upper clamps run first, so a map
        // smaller than the view pins to 0.
        i -= 88;
        j -= 110;
        if (i > boundRight - 176)
            i = boundRight - 176;
        if (j > cameraX - 220)
            j = cameraX - 220;
        if (i < 0)
            i = 0;
        if (j < 0)
            j = 0;
        cameraX2 = i;
        cameraY = j;
        redrawTiles();
    }

    public void scrollToPointer(int i, int j)
    {
        scrollTowards(i - 88, j - 110);
    }

    // 每次最多滚动16像素，并补画新露出的一行和一列
    public void scrollTowards(int i, int j)
    {
        int k;
        int l;
        if (i < 0)
            i = 0;
        if (j < 0)
            j = 0;
        if (i > boundRight - 176)
            i = boundRight - 176;
        if (j > cameraX - 220)
            j = cameraX - 220;
        // Each axis moves at most 16 px per call, so only one exposed tile strip per axis needs
        // painting. k and l are the leading edge: right or bottom when moving forward, left or top
        // when moving back.
        if (cameraX2 <= i)
        {
            if (cameraX2 + 16 < i)
                i = cameraX2 + 16;
            k = i + 176;
        } else
        {
            if (cameraX2 - 16 > i)
                i = cameraX2 - 16;
            k = i;
        }
        cameraX2 = i;
        if (cameraY <= j)
        {
            if (cameraY + 16 < j)
                j = cameraY + 16;
            l = j + 220;
        } else
        {
            if (cameraY - 16 > j)
                j = cameraY - 16;
            l = j;
        }
        cameraY = j;
        // paintTileRow fills a vertical strip of tiles at x = k. paintTileColumn fills a
        // horizontal strip at y = l.
        paintTileRow(k, cameraY);
        paintTileColumn(cameraX2, l, -1);
    }

    public void redrawTiles()
    {
        // Repaints the whole ring in 15 bands of 16 px from cameraY down.
        for (int i = 0; i < levelIndex2; i++)
            paintTileColumn(cameraX2, cameraY + (i << 4), -1);

    }

    public void paintTileRow(int i, int j)
    {
        // Negative coordinates are mirrored, not rejected.
        if (i < 0)
            i = -i;
        if (j < 0)
            j = -j;
        if (i >= boundRight)
            i = boundRight - 1;
        int k = i >> 4;
        // Map column k always goes to ring column k mod 12, which paintLayers relies on.
        int i1 = k % animFrame4;
        int k3 = j >> 4;
        int l3 = k3 % levelIndex2;
        int i4 = k & 3;
        int j4 = k3 & 3;
        // Map tile (k, k3) lies in block (k>>2, k3>>2) at sub-position (k&3, k3&3). For example,
        // tile (5,6) in block number 3 gives l4 = 48 + 1 + 8 = 57.
        int k4 = (k >> 2) + (k3 >> 2) * mapBlocksWide;
        int l4 = (blockIndexes[k4] << 4) + i4 + (j4 << 2);
        // Paints to the map bottom, but at most 15 cells. The subtraction binds before the shift.
        int i5 = cameraX - 1 - j >> 4;
        if (i5 >= levelIndex2)
            i5 = levelIndex2;
        for (int j5 = 0; j5 < i5; j5++)
        {
            setTileCell(i1, l3, fontData[l4]);
            if (++l3 == levelIndex2)
                l3 = 0;
            // Every 4 tiles the walk enters the block one map row lower.
            if (++j4 == 4)
            {
                j4 = 0;
                l4 = (blockIndexes[k4 += mapBlocksWide] << 4) + i4 + (j4 << 2);
            } else
            {
                l4 += 4;
            }
        }

    }

    public void paintTileColumn(int i, int j, int k)
    {
        if (i < 0)
            i = -i;
        if (j < 0)
            j = -j;
        if (j >= cameraX)
            j = cameraX - 1;
        int l = i >> 4;
        int i1 = l % animFrame4;
        int k3 = j >> 4;
        int l3 = k3 % levelIndex2;
        int i4 = l & 3;
        int j4 = (k3 & 3) << 2;
        int k4 = (l >> 2) + (k3 >> 2) * mapBlocksWide;
        int l4 = (blockIndexes[k4] << 4) + i4 + j4;
        int i5;
        if (k == -1)
        {
            // -1 means paint to the map's right edge, capped at 12 cells.
            k = boundRight - 1 - i >> 4;
            if (k >= animFrame4)
                k = animFrame4;
        }
        for (i5 = 0; i5 < k; i5++)
        {
            setTileCell(i1, l3, fontData[l4]);
            if (++i1 == animFrame4)
                i1 = 0;
            if (++i4 == 4)
            {
                i4 = 0;
                l4 = (blockIndexes[++k4] << 4) + i4 + j4;
            } else
            {
                l4++;
            }
        }
    }

    public void setTileCell(int i, int j, int k)
    {
        // Stored bytes are restored to 0..255. The +1 is needed because TiledLayer cell 0 is empty
        // and static tiles start at 1, so the image needs up to 256 tiles.
        if (k < 0)
            k += 256;
        tileLayer.setCell(i, j, k + 1);
    }

    public void paintLayers()
    {
        // With text shown, the clip leaves out the bottom 17 px.
        if (messageText == null && captionText == null)
            screenGraphics.setClip(tileCols, tileRows, 176, 220);
        else
            screenGraphics.setClip(tileCols, tileRows, 176, 203);
        // The ring repeats every 192x240 px, so a copy is also drawn right and below when a seam
        // is in view. For example, cameraX2 300 gives i = 108; the first copy ends at x 84, where
        // the second starts.
        int i = cameraX2 % lives;
        int j = cameraY % score;
        ((Layer)tileLayer).setPosition(tileCols - i, tileRows - j);
        tileLayer.paint(screenGraphics);
        if (lives - i < 176)
        {
            ((Layer)tileLayer).setPosition((tileCols - i) + lives, tileRows - j);
            tileLayer.paint(screenGraphics);
        }
        if (score - j < 220)
        {
            ((Layer)tileLayer).setPosition(tileCols - i, (tileRows - j) + score);
            tileLayer.paint(screenGraphics);
            if (lives - i < 176)
            {
                ((Layer)tileLayer).setPosition((tileCols - i) + lives, (tileRows - j) + score);
                tileLayer.paint(screenGraphics);
            }
        }
    }

    public void allocateSprites(int i)
    {
        // Stored as a byte, so i above 127 wraps negative and allocation fails.
        spriteCount = (byte)i;
        imageWidth = new int[spriteCount];
        imageHeight = new int[spriteCount];
        spriteXs = new int[spriteCount];
        spriteYs = new int[spriteCount];
        fillColors = new int[spriteCount];
        spriteValues = new int[spriteCount];
        spriteBaseY = new int[spriteCount];
        spriteImages = new Image[spriteCount];
    }

    public int loadSprite(StringBuffer s, int i, int j, int k)
    {
        spriteImages[k] = loadImageFromResource(s.toString(), i, j, 0);
        imageWidth[k] = spriteImages[k].getWidth();
        imageHeight[k] = spriteImages[k].getHeight();
        return 100;
    }

    public void paintBackground()
    {
        for (currentCell = 0; currentCell < spriteCount; currentCell++)
        {
            // Brings the offset into the image width, so drawing starts at or left of x 0.
            if (spriteXs[currentCell] < 0)
                spriteXs[currentCell] += imageWidth[currentCell];
            spriteXs[currentCell] %= imageWidth[currentCell];
            for (int j = -spriteXs[currentCell]; j < 176; j += imageWidth[currentCell])
            {
                screenGraphics.drawImage(spriteImages[currentCell], j, spriteYs[currentCell], 16 | 4);
            }

        }

        if (spriteCount > 0 && spriteYs[0] > 0)
        {
            screenGraphics.setColor(fillColors[0]);
            screenGraphics.fillRect(0, 0, 176, spriteYs[0]);
        }
    }

    public void updateParallax(int i, int j, int k)
    {
        for (currentCell = 0; currentCell < spriteCount; currentCell++)
        {
            if (k == 0)
                spriteXs[currentCell] = i + 9 >> spriteCount - currentCell >> 1;
            else
                spriteXs[currentCell] = i >> currentCell + 1 >> 1;
            spriteYs[currentCell] = spriteBaseY[currentCell];
        }

    }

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
    public byte sampleTile(int i, int j)
    {
        // Also leaves the tile's top-left pixel in checkpointX and gameMode. For example, (100,
        // 70) is tile (6,4), giving 96 and 64. Points outside the map are not checked.
        mapWidth = i >> 4;
        mapHeight = j >> 4;
        subCol = mapWidth & 3;
        health2 = mapHeight & 3;
        mapWidth >>= 2;
        mapHeight >>= 2;
        blockIdx = mapWidth + mapHeight * mapBlocksWide;
        ammo2 = (blockIndexes[blockIdx] << 4) + subCol + (health2 << 2);
        ammo2 = fontData[ammo2];
        if (ammo2 < 0)
            ammo2 += 256;
        // Only the low 4 bits of the collision entry are returned.
        ammo2 = collisionData[ammo2] & 0xf;
        gameMode = (mapHeight << 6) + (health2 << 4);
        checkpointX = (mapWidth << 6) + (subCol << 4);
        return (byte)ammo2;
    }

    public byte getTileStatus(int i)
    {
        // Compares against worldX left by an earlier call. Returns 0 whenever bit 0x40 or 0x80 of
        // stateFlags is set.
        if (i < worldX)
        {
            if ((stateFlags & 0x40) == 0 && (stateFlags & 0x80) == 0)
                return 16;
        } else
        if ((stateFlags & 0x40) == 0 && (stateFlags & 0x80) == 0)
            return 17;
        return 0;
    }

    public int collideObjects(int i, int j)
    {
        // Records are 8 bytes in tileFlags at index<<3, and only those with bit 0x08 of byte 3 are
        // tested. Byte 6 selects a hitBoxes entry: x and y offset, then width and height.
        for (enemyIndex = 0; enemyIndex < backCount; enemyIndex++)
            if ((tileFlags[(backIndices[enemyIndex] << 3) + 3] & 8) != 0)
            {
                // hurtObject and spendObject act on the record at objBase, so it must be set here
                // first.
                worldX = objX[backIndices[enemyIndex]] + objDX[backIndices[enemyIndex]];
                worldY = objY[backIndices[enemyIndex]] + objDY[backIndices[enemyIndex]];
                objBase = backIndices[enemyIndex] << 3;
                anchorX = tileFlags[objBase + 6];
                worldX += hitBoxes[(anchorX << 2) + 0];
                worldY += hitBoxes[(anchorX << 2) + 1];
                // Records with bit 0x10 of byte 3 are skipped. The x test includes both edges; the
                // y test excludes both.
                if ((tileFlags[objBase + 3] & 0x10) == 0 && i >= worldX && i <= worldX + hitBoxes[(anchorX << 2) + 2] && j > worldY && worldY + hitBoxes[(anchorX << 2) + 3] > j)
                {
                    if (tileTypes[backIndices[enemyIndex]] == 65549)
                    {
                        if (ammo3[0] == 2 && attackMode == 0)
                            hurtObject(1);
                        if (ammo3[0] == 3 && attackMode == 0)
                            hurtObject(1);
                    } else
                    if (tileTypes[backIndices[enemyIndex]] == 65548 && attackMode == 0)
                    {
                        hurtObject(1);
                    } else
                    if (tileTypes[backIndices[enemyIndex]] == 65550 && attackMode == 0)
                    {
                        if (ammo3[0] == 3)
                            hurtObject(1);
                    } else
                    if (tileTypes[backIndices[enemyIndex]] == 196619 && attackMode == 2)
                    {
                        if (ammo3[2] == 1)
                            spendObject(1);
                        if (ammo3[2] == 2)
                            spendObject(2);
                        if (ammo3[2] == 3)
                            spendObject(3);
                    } else
                    if (tileTypes[backIndices[enemyIndex]] == 196615 && tileFlags[objBase + 0] > 0 && attackMode == 2)
                    {
                        tileFlags[objBase + 3] |= 0x10;
                    } else
                    if (tileTypes[backIndices[enemyIndex]] == 262144)
                    {
                        if (direction == 1 && attackMode == 2)
                            spendObject(1);
                        if (direction == 0 && attackMode == 1)
                            spendObject(1);
                    } else
                    if (tileFlags[objBase + 1] > 0)
                    {
                        if (direction == 1 && attackMode == 2)
                        {
                            // Byte arithmetic wraps rather than clamping.
                            tileFlags[objBase + 1] -= ammo3[attackMode];
                            tileFlags[objBase + 3] |= 0x10;
                        }
                        if (direction == 0 && attackMode == 1)
                        {
                            tileFlags[objBase + 1] -= ammo3[attackMode];
                            tileFlags[objBase + 3] |= 0x10;
                        }
                    }
                    if (tileTypes[backIndices[enemyIndex]] == 196615 && tileFlags[objBase + 0] == 0)
                        return 0;
                    // Stops at the first object hit. Type 196615 with byte 0 at 0 still reports 0.
                    return 1;
                }
            }

        return 0;
    }

    public void hurtObject(int i)
    {
        // Byte 7 can go below 0 when i exceeds it. At exactly 0 the record is still marked, below
        // 0 it is not.
        if (tileFlags[objBase + 7] > 0)
        {
            tileFlags[objBase + 7] -= i;
            tileFlags[objBase + 3] |= 0x10;
        } else
        if (tileFlags[objBase + 7] == 0)
            tileFlags[objBase + 3] |= 0x10;
    }

    public void spendObject(int i)
    {
        // Byte 1 drops only while positive; otherwise the record stays unmarked.
        if (tileFlags[objBase + 1] > 0)
        {
            tileFlags[objBase + 1] -= i;
            tileFlags[objBase + 3] |= 0x10;
        }
    }

}
