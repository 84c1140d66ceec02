package game;

import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {
    public long lastTime;
    public boolean ready = false;
    public StringBuffer textBuffer = null;
    public Graphics screenGraphics;
    public Graphics backGraphics;
    public byte[] byteBuffer;
    public byte byteFlag;
    public StringBuffer[] textLines;
    public int[] intBuffer;
    public int total;
    public int width;
    public int cameraX2;
    public int cameraY;
    public int counter;
    public int[] intValues;
    public byte inputState;
    public byte directionX;
    public byte baseOffset;
    public byte actionFlag;
    public byte hitCount2 = 0;
    public byte crouchState;
    public int currentType;
    public byte animState;
    public byte facing;
    public int groundY;
    public int height;
    public byte enemyFlag;
    public byte bossPhase;
    public byte fireRate;
    public byte bulletSpeed;
    public byte frameLimit;
    public byte ammoType;
    public int hitLeft;
    public int hitTop;
    public int hitRight;
    public int hitBottom;
    public int attackLeft;
    public int attackTop;
    public int attackBottom;
    public int attackRight;
    public byte dashTimer2;
    public byte coinCount;
    public byte autoScroll;
    public byte dying;
    public byte[] tileData;
    public byte[] hitOffsetY;
    public byte attackState;
    public byte climbing;
    public byte stageIndex;
    public byte attackMode;
    public byte ability;
    public byte animCounter;
    public byte deathFlag;
    public byte deathStage;
    public byte fireLevel;
    public byte ammo;
    public byte backCount;
    public byte comboState;
    public byte animTimer;
    public byte dataMask;
    public byte bombCount;
    public byte dashState;
    public byte bonusFlag;
    public byte coinsCollected;
    public byte[] ammo3;
    public byte[] gemProgress;
    public short bgOffsetX;
    public short fgOffsetX;
    public short extraCount;
    public short leftBound;
    public short decorCount;
    public short animFrame;
    public short stateFlags;
    public int colorLevel;
    public int[] enemyXs;
    public int[] enemyYs;
    public int[] enemyHealth;
    public int[] enemySpeeds;
    public int firstObject;
    public int bonusPoints;
    public int backBase;
    public int frontBase;
    public short bonus;
    public int currentCell;
    public int enemyIndex;
    public int worldX;
    public int worldY;
    public int tileBase;
    public int anchorX;
    public int anchorY;
    public byte[] tileFlags;
    public byte[] objectData;
    public byte[] backIndices;
    public byte[] dialogData;
    public byte[] hitBoxes;
    public byte[] contacts;
    public short[] objX;
    public short[] objY;
    public short[] bossTypes;
    public short[] objDY;
    public short[] collectedMask;
    public short[] doorTypes;
    public int[] tileTypes;
    public int[] playerPos;
    public int[] distanceTable;
    public int[] bossIndices;
    public int[] bossTails;
    public byte bossPhase2;
    public byte attackCooldown;
    public short[] exitXs;
    public int exitCount;
    public short[] exitYs;
    public byte animFrame3;
    public byte animFrame22;
    public byte lastAction;
    public byte idleCounter2;
    public int respawnX = 64;
    public int respawnY = 150;
    public byte gameState = 2;
    public int levelOffsetX = 0;
    public int noteIndex = 0;
    public int introOffset = 0;
    public int resumeCounter = 0;
    public int gridCount = 0;

    /**
     * The player box spans playerPos[0]-10 to playerPos[0]+6 and rises 30 pixels from
     * playerPos[1]+groundY.
     */
    public void updateCollisions() {
        int i = 0;
        int j = 0;
        if (gameState == 7) {
            for (i = 0; i < 4; i++) {
                if (exitXs[i] != -1) {
                    j = 0;
                    // Bytes 2 and 3 of the chosen hitBoxes record give the exit's width and
                    // height.
                    if (bossPhase2 == 2) j = 14;
                    if (bossPhase2 == 3) j = 15;
                    int boxLeft = playerPos[0] - 10;
                    int boxTop = playerPos[1] + groundY;
                    int boxWidth = 16;
                    int boxHeight = 30;
                    // exitYs acts as a horizontal offset; paintHud moves it left 6 per call.
                    int exitLeft = exitXs[i] + exitYs[i];
                    int exitTop = exitCount;
                    // The x tests cover the left edge inside, the right edge inside, or the box
                    // spanning the exit; the y tests need the exit top or bottom strictly within
                    // the box height.
                    if (((boxLeft >= exitLeft && boxLeft <= exitLeft + hitBoxes[(j << 2) + 2])
                            || (boxLeft + boxWidth >= exitLeft && boxLeft + boxWidth <= exitLeft + hitBoxes[(j << 2) + 2])
                            || (boxLeft < exitLeft && boxLeft + boxWidth >= exitLeft + hitBoxes[(j << 2) + 2]))
                            && ((exitTop < boxTop && exitTop > boxTop - boxHeight)
                                || (exitTop + hitBoxes[(j << 2) + 3] < boxTop && exitTop + hitBoxes[(j << 2) + 3] > boxTop - boxHeight))) {
                        // While bit 0x40 stays set no further exit hit counts, in this scan or
                        // later ones.
                        if ((stateFlags & 0x40) == 0) {
                            stateFlags |= 0x40;
                            exitYs[i] = 0;
                            exitXs[i] = -1;
                            if ((stateFlags & 8) != 0) stateFlags &= ~8;
                            animState = 7;
                            // Each hit uses one ammo; at zero, fireLevel drops by one and ammo
                            // refills to inputState, and once fireLevel falls below zero bit 0x20
                            // is cleared instead. E.g. ammo 0, fireLevel 0: fireLevel becomes -1
                            // and ammo stays 0.
                            if (ammo > 0) ammo--;
                            else {
                                fireLevel--;
                                if (fireLevel >= 0) ammo = inputState;
                                else stateFlags &= ~0x20;
                            }
                        }
                    }
                }
            }
        }
        // A hit on the first probe restarts the scan so the second probe can be filled
        for (currentCell = 0; currentCell < backCount; currentCell++) {
            if ((tileFlags[(backIndices[currentCell] << 3) + 3] & 2) == 0) {
                if (contacts[3] == 0) {
                    // Byte 6 of the entry's record is passed to checkCollision.
                    contacts[3] = checkCollision(playerPos[0] - 10, playerPos[1] + groundY, (byte) 16, (byte) 30, backIndices[currentCell], tileFlags[(backIndices[currentCell] << 3) + 6]);
                    // applyTileEffect runs for every entry the first probe tries, hit or not.
                    applyTileEffect(currentCell, 3);
                    if (contacts[3] != 0) {
                        // facing keeps the position in backIndices, not the object index, so the
                        // second probe can skip the entry the first one hit.
                        facing = (byte) currentCell;
                        currentCell = 0;
                    }
                } else if (contacts[4] == 0 && facing != currentCell) {
                    // Same box one pixel higher.
                    contacts[4] = checkCollision(playerPos[0] - 10, playerPos[1] + groundY - 1, (byte) 16, (byte) 30, backIndices[currentCell], tileFlags[(backIndices[currentCell] << 3) + 6]);
                }
                // Leaving here with both probes set keeps currentCell at this entry, which the
                // loop below starts after.
                if (contacts[3] != 0 && contacts[4] != 0) break;
            }
        }
        // currentCell is still below backCount here only when the scan above broke with both
        // probes set; after a full scan it equals backCount and the pre-increment skips this loop.
        // Only entries after the breaking one are visited.
        if (++currentCell < backCount) {
            for (; currentCell < backCount; currentCell++) {
                currentType = backIndices[currentCell];
                tileBase = backIndices[currentCell] << 3;
                if (tileTypes[currentType] == 0x30000 && tileFlags[tileBase + 7] == 1) {
                    objDY[backIndices[currentCell]] = 0;
                    tileFlags[tileBase + 7] = 0;
                }
            }
        }
    }

    public void resolveHorizontal() {
        if (playerPos[0] - 6 <= 0) playerPos[0] = 6;
        // State 7 samples 12 pixels left instead of 6; both probes sit one pixel above
        // playerPos[1].
        if (gameState == 7) contacts[1] = sampleTile(playerPos[0] - 12, playerPos[1] - 1);
        else contacts[1] = sampleTile(playerPos[0] - 6, playerPos[1] - 1);
        contacts[2] = sampleTile(playerPos[0] + 6, playerPos[1] - 1);
        if (contacts[1] == 8) {
            // In state 7 with bit 0x40 or 0x80 set the push is 12, else 6. When both sides read 8
            // the two pushes cancel.
            if ((gameState == 7) && ((stateFlags & 0x40) != 0)) playerPos[0] += 12;
            else if ((gameState == 7) && ((stateFlags & 0x80) != 0)) playerPos[0] += 12;
            else playerPos[0] += 6;
        }
        if (contacts[2] == 8) {
            if ((gameState == 7) && ((stateFlags & 0x40) != 0)) playerPos[0] -= 12;
            else if ((gameState == 7) && ((stateFlags & 0x80) != 0)) playerPos[0] -= 12;
            else playerPos[0] -= 6;
        }
    }

    public void setupStage2() {
        // enemyXs has 6 entries per gameState and 3 per stage index: gameState 3, stageIndex 1
        // reads entries 15 and 16.
        levelOffsetX = enemyXs[stageIndex * 3 + ((gameState - 1) * 6) + 0];
        introOffset = enemyXs[stageIndex * 3 + ((gameState - 1) * 6) + 1];
        // Same collectedMask layout as loadLevel: 16 words per gameState, 8 per stage index;
        // gameState 3, stageIndex 1 gives 40.
        dashState = (byte) ((stageIndex << 3) + ((gameState - 1) << 4));
        if (stageIndex == 0) colorLevel = 0;
        else colorLevel = 255;
        stateFlags &= ~0x20;
    }

    public void setIdleState() {
        animCounter = 0;
        if ((stateFlags & 8) != 0) animState = 0;
        else animState = 1;
    }

    public void setRunState() {
        animCounter = 0;
        if ((stateFlags & 8) != 0) animState = 2;
        else animState = 3;
    }

    /**
     * The stream is read strictly in order: header, then for each of the two parts its objects and
     * then its doors, then the object data block. Any change to the reads must match the file.
     */
    public void loadLevel() {
        int colPos;
        InputStream dataStream = openResource("D10");

        // 16 records of 4 bytes; updateCollisions reads bytes 2 and 3 of records 0, 14 and 15.
        hitBoxes = new byte[64];
        readBytes(dataStream, hitBoxes, 0, 64);
        closeStream(dataStream);
        distanceTable = new int[19];
        dataStream = openResource("D11");
        readInts(dataStream, distanceTable, 0, 19);
        closeStream(dataStream);
        dataStream = openResource("D9");
        // Byte offset of each level's block in D9. A gameState outside 1..7 skips nothing and
        // reads the first block.
        if (gameState == 1) skip(dataStream, 0);
        else if (gameState == 2) skip(dataStream, 308);
        else if (gameState == 3) skip(dataStream, 1338);
        else if (gameState == 4) skip(dataStream, 2446);
        else if (gameState == 5) skip(dataStream, 3680);
        else if (gameState == 6) skip(dataStream, 5052);
        if (gameState == 7) skip(dataStream, 6448);
        // leftBound and decorCount are the object counts of parts 0 and 1, fgOffsetX and
        // extraCount their door counts.
        leftBound = readShort(dataStream);
        fgOffsetX = readShort(dataStream);
        decorCount = readShort(dataStream);
        extraCount = readShort(dataStream);

        // Each object has an 8-byte record in tileFlags at index << 3; each door has 5 shorts in
        // doorTypes.
        tileFlags = new byte[(leftBound + decorCount) << 3];
        doorTypes = new short[(fgOffsetX + extraCount) * 5];
        tileBase = leftBound + decorCount;
        tileTypes = new int[tileBase];
        objX = new short[tileBase];
        objY = new short[tileBase];
        bossTypes = new short[tileBase];
        objDY = new short[tileBase];

        // Part 0 fills objects 0..leftBound-1 and part 1 follows; dashState picks the
        // collectedMask block for each part.
        for (colPos = 0; colPos < 2; colPos++) {
            if (colPos == 0) {
                firstObject = 0;
                bonusPoints = leftBound;
                dashState = (byte) ((gameState - 1) << 4);
            } else {
                firstObject = leftBound;
                bonusPoints = leftBound + decorCount;
                dashState = (byte) ((1 << 3) + ((gameState - 1) << 4));
            }
            for (currentCell = firstObject; currentCell < bonusPoints; currentCell++) {
                objX[currentCell] = readShort(dataStream);
                objY[currentCell] = readShort(dataStream);
                tileBase = currentCell << 3;
                tileFlags[tileBase + 0] = readByte(dataStream);
                tileFlags[tileBase + 1] = readByte(dataStream);
                tileFlags[tileBase + 2] = readByte(dataStream);
                // Object type is byte 2 plus byte 7 shifted up 16. Byte 2 is signed: byte 2 = 8,
                // byte 7 = 1 gives 0x10008; byte 2 = -1, byte 7 = 0 gives -1.
                tileTypes[currentCell] = tileFlags[(currentCell << 3) + 2];
                tileFlags[tileBase + 3] = readByte(dataStream);
                tileFlags[tileBase + 4] = readByte(dataStream);
                tileFlags[tileBase + 5] = readByte(dataStream);
                tileFlags[tileBase + 6] = readByte(dataStream);
                tileFlags[tileBase + 7] = readByte(dataStream);
                tileTypes[currentCell] += tileFlags[tileBase + 7] << 16;
                // A type whose bit, chosen by byte 4, is set in its collectedMask word starts with
                // bit 0 of byte 3 set, which collectVisible skips.
                if ((tileTypes[currentCell] == 0x10008) && ((collectedMask[dashState + 0] & (1 << tileFlags[tileBase + 4])) != 0)) tileFlags[tileBase + 3] |= 1;
                if ((tileTypes[currentCell] == 0x10000) && ((collectedMask[dashState + 2] & (1 << tileFlags[tileBase + 4])) != 0)) tileFlags[tileBase + 3] |= 1;
                if ((tileTypes[currentCell] == 0x10004) && ((collectedMask[dashState + 1] & (1 << tileFlags[tileBase + 4])) != 0)) tileFlags[tileBase + 3] |= 1;
                if ((tileTypes[currentCell] == 0x10008 + 4) && ((collectedMask[dashState + 4] & (1 << tileFlags[tileBase + 4])) != 0)) tileFlags[tileBase + 3] |= 1;
                if ((tileTypes[currentCell] == 0x10008 + 5) && ((collectedMask[dashState + 5] & (1 << tileFlags[tileBase + 4])) != 0)) tileFlags[tileBase + 3] |= 1;
                if ((tileTypes[currentCell] == 0x10008 + 6 || tileTypes[currentCell] == 0x10008 + 0xC) && ((collectedMask[dashState + 7] & (1 << tileFlags[tileBase + 4])) != 0)) tileFlags[tileBase + 3] |= 1;
                if ((tileTypes[currentCell] == 0x20000 || tileTypes[currentCell] == 0x30001) && ((collectedMask[dashState + 6] & (1 << tileFlags[tileBase + 4])) != 0)) tileFlags[tileBase + 3] |= 1;
            }
            if (colPos == 0) {
                backBase = 0;
                frontBase = fgOffsetX;
            } else {
                backBase = fgOffsetX;
                frontBase = fgOffsetX + extraCount;
            }
            for (currentCell = backBase; currentCell < frontBase; currentCell++) {
                // Only slots 0, 2 and 4 are read; slots 1 and 3 stay zero.
                doorTypes[currentCell * 5 + 0] = readShort(dataStream);
                doorTypes[currentCell * 5 + 2] = readShort(dataStream);
                doorTypes[currentCell * 5 + 4] = readShort(dataStream);
            }
        }
        animFrame = readShort(dataStream);
        objectData = new byte[animFrame << 3];
        readBytes(dataStream, objectData, 0, animFrame << 3);
        closeStream(dataStream);
    }

    public void setBoxes(int hl, int ht, int hr, int hb, int al, int at, int ar, int ab) {
        hitLeft = hl;
        hitTop = ht;
        hitRight = hr;
        hitBottom = hb;
        attackLeft = al;
        attackTop = at;
        attackRight = ar;
        attackBottom = ab;
    }

    public void initDefaults() {
        directionX = -23;
        baseOffset = 4;
        actionFlag = 8;
        setBoxes(1, 0, 7, 2, 18, 12, 41, 39);
        enemyFlag = 4;
        bossPhase = 4;
        fireRate = 6;
        bulletSpeed = 6;
        frameLimit = 1;
        ammoType = 1;
    }

    /**
     * Range is inclusive: cameraX2 100 accepts 12..276.
     */
    public int isOnScreen(int ex) {
        if (ex < cameraX2 - 88) return 0;
        if (ex > cameraX2 + 88 + 88) return 0;
        return 1;
    }

    public void initGame() {
        groundY = baseOffset;
        playerPos = new int[2];
        contacts = new byte[5];
        tileData = new byte[3];
        hitOffsetY = new byte[3];
        enemyYs = new int[2];
        enemyHealth = new int[2];
        enemySpeeds = new int[2];
        coinCount = 0;
        hitCount2 = 0;
        deathFlag = 0;
        deathStage = 0;
        stateFlags = 0;
        animCounter = 0;
        animState = 1;
        backCount = 0;
        comboState = 0;
        animTimer = 0;
        crouchState = 0;
        dashTimer2 = 0;
        bonusFlag = 0;
        attackMode = 0;
        autoScroll = 1;
        dying = 0;
        bgOffsetX = 0;
        coinsCollected = 0;
        anchorY = 0;
        if (bonus == 4) {
            coinsCollected = 4;
        }
        stateFlags |= 0x20;
        // Object indices are stored as bytes in backIndices, so at most 30 may be listed and
        // indices above 127 turn negative.
        backIndices = new byte[30];
        dialogData = new byte[30];
        bossIndices = new int[4];
        bossTails = new int[4 + 1];
        exitXs = new short[4];
        exitYs = new short[4];
        animFrame3 = 0;
        animFrame22 = 1;
        lastAction = 0;
        idleCounter2 = 0;
        attackCooldown = 0;
        initDefaults();

        // Later type checks overwrite bytes 1, 4 and 7 set by earlier ones; type 0x40000 ends with
        // byte 7 = 0.
        for (currentCell = 0; currentCell < leftBound + decorCount; currentCell++) {
            bossTypes[currentCell] = 0;
            objDY[currentCell] = 0;
            anchorX = currentCell << 3;
            tileFlags[anchorX + 0] = 0;
            if (tileTypes[currentCell] == 0x10008 + 4) {
                tileFlags[anchorX + 7] = 1;
                tileFlags[anchorX + 3] |= 0x08;
            } else if (tileTypes[currentCell] == 0x10008 + 5) {
                tileFlags[anchorX + 7] = 1;
                tileFlags[anchorX + 3] |= 0x08;
            } else if (tileTypes[currentCell] == 0x10008 + 6) {
                tileFlags[anchorX + 7] = 1;
                tileFlags[anchorX + 3] |= 0x08;
            } else if (tileTypes[currentCell] == 0x10000 || tileTypes[currentCell] == 0x10004 || tileTypes[currentCell] == 0x10008 || tileTypes[currentCell] == 0x10008 + 0xC || tileTypes[currentCell] == 0x10008 + 0xE || tileTypes[currentCell] == 0x10019 || tileTypes[currentCell] == 0x1001B || tileTypes[currentCell] == 0x1001A) {
                tileFlags[anchorX + 7] = 1;
                tileFlags[anchorX + 3] |= 0x40;
            } else {
                tileFlags[anchorX + 7] = 0;
                tileFlags[anchorX + 1] = 0;
            }
            if (tileTypes[currentCell] == 0x20001) {
                tileFlags[anchorX + 1] = 1;
                tileFlags[anchorX + 3] |= 0x08;
            }
            if (tileTypes[currentCell] == 0x30003) {
                tileFlags[anchorX + 1] = 1;
                tileFlags[anchorX + 3] |= 0x08;
            }
            if (tileTypes[currentCell] == 0x3000B) {
                tileFlags[anchorX + 1] = 3;
                tileFlags[anchorX + 4] = 0;
                tileFlags[anchorX + 3] |= 0x08;
            }
            if (tileTypes[currentCell] == 0x30003 + 4) {
                tileFlags[anchorX + 1] = 3;
                tileFlags[anchorX + 3] |= 0x08;
            }
            if (tileTypes[currentCell] == 0x20001 + 4) {
                tileFlags[anchorX + 1] = 2;
                tileFlags[anchorX + 3] |= 0x08;
            }
            if (tileTypes[currentCell] == 0x40000) {
                tileFlags[anchorX + 1] = 4;
                tileFlags[anchorX + 4] = 0;
                tileFlags[anchorX + 3] |= 0x08;
                tileFlags[anchorX + 7] = 0;
            }
            // Objects given bit 0x08 lose the collected bit set by loadLevel, except types 0x1000C
            // to 0x1000E, which keep it.
            if ((tileFlags[anchorX + 3] & 8) != 0 && tileTypes[currentCell] != 0x10008 + 4 && tileTypes[currentCell] != 0x10008 + 5 && tileTypes[currentCell] != 0x10008 + 6) {
                tileFlags[anchorX + 3] &= ~0x01;
            }
            if (tileTypes[currentCell] == 0x50002 || tileTypes[currentCell] == 0x50001 || tileTypes[currentCell] == 0x10008 + 0xF) {
                tileFlags[anchorX + 3] |= 0x40;
                // ability 1 hides type 0x50002; ability 2 hides both 0x50001 and 0x50002.
                if (ability == 1 && tileTypes[currentCell] == 0x50002) {
                    tileFlags[anchorX + 3] |= 1;
                }
                if (ability == 2 && (tileTypes[currentCell] == 0x50002 || tileTypes[currentCell] == 0x50001)) {
                    tileFlags[anchorX + 3] |= 1;
                }
            }
            if (tileTypes[currentCell] == 0x30001 && (tileFlags[anchorX + 3] & 1) == 0) {
                tileFlags[anchorX + 3] |= 0x40;
                coinCount++;
            }
            if (isOnScreen(objX[currentCell]) != 0) {
                backIndices[backCount] = (byte) currentCell;
                backCount++;
            }
            // Type -1 marks the spawn point, kept in comboState; it is hidden, as is type -2.
            if (tileTypes[currentCell] == -1) {
                comboState = (byte) currentCell;
                tileFlags[anchorX + 3] |= 0x01;
            }
            if (tileTypes[currentCell] == -2) {
                tileFlags[anchorX + 3] |= 0x01;
            }
            if (tileTypes[currentCell] == 0x10008 + 0xE) {
                // Byte 5 is kept only for this type, as a bit index into dataMask.
                if ((dataMask & (1 << tileFlags[anchorX + 5])) != 0) {
                    tileFlags[anchorX + 3] |= 1;
                }
            } else {
                tileFlags[anchorX + 5] = 0;
            }
        }

        // Part 0 objects fill even slots from 0, part 1 odd slots from 1. With 4 slots in
        // bossIndices and 5 in bossTails, part 0 may hold at most 2 heads and 3 tails, part 1 at
        // most 2 of each.
        if (gameState == 7) {
            byte biPos = 0;
            byte tiPos = 0;
            for (currentCell = 0; currentCell < leftBound + decorCount; currentCell++) {
                if (tileTypes[currentCell] == 0x10008 + 7) {
                    bossIndices[biPos] = currentCell;
                    biPos += 2;
                }
                if (tileTypes[currentCell] == 0x40000) {
                    bossTails[tiPos] = currentCell;
                    tiPos += 2;
                }
                if (currentCell == leftBound - 1) {
                    biPos = 1;
                    tiPos = 1;
                }
            }
            bossPhase2 = 0;
            // Only slot 0 of each starts shown; slots 1 to 3, and tail slot 4, start hidden.
            tileFlags[(bossIndices[0] << 3) + 3] &= ~0x01;
            tileFlags[(bossTails[0] << 3) + 3] &= ~0x01;
            for (currentCell = 0; currentCell < 4; currentCell++) {
                // -1 in exitXs marks a free slot.
                exitXs[currentCell] = -1;
                exitYs[currentCell] = 0;
            }
            for (currentCell = 1; currentCell < 4; currentCell++) {
                tileFlags[(bossIndices[currentCell] << 3) + 3] |= 0x01;
                tileFlags[(bossTails[currentCell] << 3) + 3] |= 0x01;
            }
            tileFlags[(bossTails[4] << 3) + 3] |= 0x01;
        }

        respawnX = playerPos[0] = objX[comboState];
        // The player starts 22 below the spawn object's y, and the scroll target 22 further.
        respawnY = playerPos[1] = objY[comboState] + 22;
        setScroll(respawnX, respawnY + 22);
        redrawTiles();
        stageIndex = 0;
        firstObject = 0;
        bonusPoints = leftBound;
        dashState = (byte) ((gameState - 1) << 4);
        climbing = 0;
        backBase = 0;
        frontBase = fgOffsetX;
        noteIndex = 0;
        resumeCounter = 0;
        enemyYs[0] = -1;
        enemyHealth[0] = -1;
        enemyYs[1] = -1;
        enemyHealth[1] = -1;
        attackState = 0;
        gridCount = 0;
    }

    /**
     * Rebuilds backIndices from firstObject..bonusPoints-1, using positions plus their runtime
     * offsets; objects with bit 0, 1 or 2 of byte 3 set are left out.
     */
    public void collectVisible() {
        backCount = 0;
        for (currentCell = firstObject; currentCell < bonusPoints; currentCell++) {
            worldX = objX[currentCell] + bossTypes[currentCell];
            worldY = objY[currentCell] + objDY[currentCell];
            if (worldX < playerPos[0] + 16 * 4 && worldY > playerPos[1] - 16 * 9 && worldY < playerPos[1] + 16 * 9) {
                tileBase = currentCell << 3;
                if ((tileFlags[tileBase + 3] & 1) == 0 && (tileFlags[tileBase + 3] & 0x04) == 0) {
                    if (gameState == 7) {
                        // The outer test already needs worldX below playerPos[0]+64, so the window
                        // is effectively -128..+64 around the player in state 7 and -128..+32
                        // otherwise, and within 144 vertically.
                        if (worldX > playerPos[0] - 128 && worldX < playerPos[0] + 128) {
                            if ((tileFlags[tileBase + 3] & 2) == 0) {
                                backIndices[backCount] = (byte) currentCell;
                                backCount++;
                            }
                        }
                    } else if (worldX > playerPos[0] - 128 && worldX < playerPos[0] + 32) {
                        if ((tileFlags[tileBase + 3] & 2) == 0) {
                            backIndices[backCount] = (byte) currentCell;
                            backCount++;
                        }
                    }
                }
            }
        }
    }

    /**
     * In state 7 this also moves the exit slots, so their speed follows the number of calls.
     */
    public void paintHud() {
        int baseX = 54, baseY = 2;
        drawFrameRegion(baseX, baseY, 327683, screenGraphics, backGraphics);
        drawFrameRegion(baseX, baseY, 327680 + attackMode, screenGraphics, backGraphics);
        for (currentCell = 0; currentCell < ammo3[attackMode]; currentCell++) {
            drawFrameRegion(baseX + 26 + currentCell * 11, baseY, 327684 + attackMode, screenGraphics, backGraphics);
        }
        drawFrameRegion(baseX + 25, baseY + 10, 327687 + attackMode, screenGraphics, backGraphics);
        // Frame 327691 plus a digit; gemProgress 37 draws 327694 and 327698. Only values 0..99
        // keep both digits within 0..9.
        int gemTens = gemProgress[attackMode] / 10;
        drawFrameRegion(baseX + 43, baseY + 9, 327691 + gemTens, screenGraphics, backGraphics);
        drawFrameRegion(baseX + 52, baseY + 9, 327691 + (gemProgress[attackMode] - gemTens * 10), screenGraphics, backGraphics);
        drawFrameRegion(0, 0, 327702, screenGraphics, backGraphics);
        // A negative fireLevel draws the same frame as 0.
        if (fireLevel < 0) drawFrameRegion(23, 4, 327691, screenGraphics, backGraphics);
        else drawFrameRegion(23, 4, 327691 + fireLevel, screenGraphics, backGraphics);
        int barOffset = 0;
        if (ammo >= 0) {
            for (currentCell = 0; currentCell < ammo; currentCell++) {
                drawFrameRegion(barOffset + 4 + currentCell * 9, 28, 327703, screenGraphics, backGraphics);
            }
            for (currentCell = ammo; currentCell < inputState; currentCell++) {
                drawFrameRegion(barOffset + 4 + currentCell * 9, 28, 327704, screenGraphics, backGraphics);
            }
        }
        int coinX = 152;
        drawFrameRegion(coinX, baseY, 327701, screenGraphics, backGraphics);
        // Only the ones digit is drawn: coinCount 23 draws 327694.
        int coinTens = coinCount / 10;
        drawFrameRegion(coinX - 8, baseY, 327691 + (coinCount - coinTens * 10), screenGraphics, backGraphics);
        int bombX = 157,
                bombY = 27;
        drawFrameRegion(bombX, bombY, 327690, screenGraphics, backGraphics);
        drawFrameRegion(bombX - 12, bombY, 327691 + bombCount, screenGraphics, backGraphics);
        if (gameState == 7) {
            for (enemyIndex = 0; enemyIndex < 4; enemyIndex++) {
                if (exitXs[enemyIndex] != -1) {
                    if (bossPhase2 == 3) {
                        // Slots move 6 per call and free once past -128 in phase 3, -255
                        // otherwise; from 0, phase 3 reaches -132 after 22 calls and frees on the
                        // next.
                        if (exitYs[enemyIndex] > -128) exitYs[enemyIndex] -= 6;
                        else {
                            exitYs[enemyIndex] = 0;
                            exitXs[enemyIndex] = -1;
                        }
                        // Both counters cycle 0..2 and step once per active slot, so several
                        // active slots speed them up.
                        if (animFrame3 < 2) animFrame3++;
                        else animFrame3 = 0;
                        if (animFrame22 < 2) animFrame22++;
                        else animFrame22 = 0;
                        drawFrameRegion((exitXs[enemyIndex] - cameraX2) + exitYs[enemyIndex], exitCount - cameraY, 262151 + animFrame3, screenGraphics, backGraphics);
                        drawFrameRegion((exitXs[enemyIndex] - 16 - cameraX2) + exitYs[enemyIndex], exitCount - cameraY, 262151 + animFrame22, screenGraphics, backGraphics);
                    } else {
                        if (exitYs[enemyIndex] > -255) exitYs[enemyIndex] -= 6;
                        else {
                            exitYs[enemyIndex] = 0;
                            exitXs[enemyIndex] = -1;
                        }
                        drawFrameRegion((exitXs[enemyIndex] - cameraX2) + exitYs[enemyIndex], exitCount - cameraY, 262150, screenGraphics, backGraphics);
                    }
                }
            }
        }
    }

}
