package game;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class MainCanvas extends GameCanvas implements Runnable {
    public boolean started = false;
    public StringBuffer textBuffer = null;
    public int cursor2 = 0;
    public Graphics screenGraphics;
    public Graphics backGraphics;
    public int stepSize = 1;
    public static StringBuffer[] textLines;
    public Random random;
    public int cameraX2;
    public int cameraY;
    public byte inputState;
    public byte baseOffset;
    public int currentTile;
    public byte animState;
    public int groundY;
    public int tickCount;
    public byte cellTop;
    public byte animFrame2;
    public byte action;
    public byte phase;
    public byte enemyState;
    public byte enemyType;
    public byte autoScroll;
    public byte dying;
    public byte[] tileData;
    public byte[] hitOffsetY;
    public byte attackState;
    public byte pickupMode;
    public byte ability;
    public byte deathStage;
    public byte itemLevel;
    public byte backCount;
    public byte dataMask;
    public byte bombCount;
    public byte health;
    public byte dashState;
    public byte bonusFlag;
    public byte coinsCollected;
    public byte[] ammo3;
    public byte[] gemProgress;
    public short animFrame;
    public short stateFlags;
    public int[] enemyYs;
    public int[] enemyHealth;
    public int frontBase;
    public int frontLimit;
    public short bonus;
    public int currentCell;
    public int enemyIndex;
    public int shotIndex;
    public int worldX;
    public int worldY;
    public int baseOffset2;
    public byte[] tileFlags;
    public byte[] objectData;
    public byte[] backIndices;
    public byte[] hitBoxes;
    public short[] objX;
    public short[] objY;
    public short[] bossTypes;
    public short[] objDY;
    public short[] collectedMask;
    public short[] doorTypes;
    public int[] tileTypes;
    public int[] playerPos;
    public int[] bossIndices;
    public int[] bossTails;
    public byte bossPhase2;
    public byte bossAttacking;
    public byte attackTimer;
    public byte attackCooldown;
    public short[] exitXs;
    public int exitCount;
    public short[] exitYs;
    public byte lastAction;
    public int respawnX = 64;
    public int respawnY = 150;
    public byte gameState = 2;
    public int nextScreen = 1;
    public int activeTab = 1;

    public void updateSprites() {
        // Two shot slots, where -1 in enemyYs marks an empty slot. The first shot that collides
        // starts a burst and resets all three particle offsets. While a burst is running
        // (attackState non-zero), no new hit is tested.
        for (shotIndex = 0; shotIndex < 2; shotIndex++) {
            if (enemyYs[shotIndex] != -1 && attackState == 0 && collideObjects(enemyYs[shotIndex], enemyHealth[shotIndex]) == 1) {
                for (currentCell = 0; currentCell < 3; currentCell++) {
                    tileData[currentCell] = 0;
                    hitOffsetY[currentCell] = 0;
                }
                attackState = 1;
                break;
            }
        }

        if (attackState > 0) {

            // Bit 8 of stateFlags picks which side the particles fly to. The three particles rise
            // at 1, 2 and 3 px per frame.
            if ((stateFlags & 8) != 0) {
                tileData[0] -= 4;
                hitOffsetY[0]--;
                tileData[1] -= 3;
                hitOffsetY[1] -= 2;
                tileData[2] -= 5;
                hitOffsetY[2] -= 3;
            } else {
                tileData[0] += 4;
                hitOffsetY[0]--;
                tileData[1] += 3;
                hitOffsetY[1] -= 2;
                tileData[2] += 5;
                hitOffsetY[2] -= 3;
            }
            // The impact frame is drawn only on the first burst frame.
            if (attackState < 2) {
                drawFrameRegion(enemyYs[0] - 16 - cameraX2, enemyHealth[0] - 8 - cameraY, 65555, screenGraphics, backGraphics);
            }
            // Particles are drawn for attackState 1 to 5, always relative to shot slot 0. At 6
            // both slots are emptied. After 5 frames the largest offset is 25, which fits in the
            // byte arrays.
            if (attackState < 6) {
                drawFrameRegion(enemyYs[0] + (int) tileData[0] - cameraX2, enemyHealth[0] + hitOffsetY[0] - cameraY, 65554, screenGraphics, backGraphics);
                drawFrameRegion(enemyYs[0] + (int) tileData[1] - cameraX2, enemyHealth[0] + hitOffsetY[1] - cameraY, 65554, screenGraphics, backGraphics);
                drawFrameRegion(enemyYs[0] + (int) tileData[2] - cameraX2, enemyHealth[0] + hitOffsetY[2] - cameraY, 65554, screenGraphics, backGraphics);
                attackState++;
            } else {
                enemyYs[0] = -1;
                enemyHealth[0] = -1;
                enemyYs[1] = -1;
                enemyHealth[1] = -1;
                attackState = 0;
            }

        } else if (animState != 19 && animState != 18) {
            // Without a burst, shots are dropped every frame unless animState is 18 or 19.
            enemyYs[0] = -1;
            enemyHealth[0] = -1;
            enemyYs[1] = -1;
            enemyHealth[1] = -1;

        }

        // Each object owns an 8-byte record in tileFlags at index << 3. Byte 0 is the frame, 1 the
        // action, 3 the flag bits, 4 a second counter, 5 a timer and 7 the phase. The record is
        // unpacked into fields here and written back at the end of the loop, so helpers such as
        // damageSprite must change the fields, not the array.
        for (currentCell = 0; currentCell < backCount; currentCell++) {
            baseOffset2 = (int) backIndices[currentCell] << 3;

            currentTile = (int) backIndices[currentCell];

            cellTop = tileFlags[baseOffset2 + 3];
            animFrame2 = tileFlags[baseOffset2 + 0];
            action = tileFlags[baseOffset2 + 1];
            phase = tileFlags[baseOffset2 + 7];
            enemyState = tileFlags[baseOffset2 + 5];
            enemyType = tileFlags[baseOffset2 + 4];

            worldX = objX[currentTile] + bossTypes[currentTile];
            worldY = objY[currentTile] + objDY[currentTile];

            // Flag 2 excludes the object from all updates, including the write-back.
            if ((cellTop & 2) == 0)
            {
                if (tileTypes[currentTile] == 65536 || tileTypes[currentTile] == 65540 || tileTypes[currentTile] == 65544 || tileTypes[currentTile] == 65556 || tileTypes[currentTile] == 65558
                        || tileTypes[currentTile] == 65561 || tileTypes[currentTile] == 65563 || tileTypes[currentTile] == 65562 || tileTypes[currentTile] == 327702) {
                    // Type 65556 does not animate. For the others, the timer counts to 20, then
                    // frames 1, 2 and 3 show for one tick each before both reset, which gives a
                    // 24-tick cycle.
                    if (tileTypes[currentTile] != 65556) {
                        if (enemyState < 20) {
                            enemyState++;
                        } else {
                            if (animFrame2 < 3) {
                                animFrame2++;
                            } else {
                                enemyState = 0;
                                animFrame2 = 0;
                            }
                        }
                    }
                    // Rises 4 px per frame. Flag 1 is set once the offset passes -40, which takes
                    // 11 frames, ending at -44.
                    if (action != 0 && phase == 0) {
                        objDY[currentTile] -= 4;
                        if (objDY[currentTile] < -40) {
                            cellTop |= 1;
                        }
                    }
                }
                if (tileTypes[currentTile] == 65548 || tileTypes[currentTile] == 65549 || tileTypes[currentTile] == 65550) {
                    // A touch (flag 16) counts only while phase is 0. Otherwise line 244 discards
                    // it so it cannot carry over.
                    if ((cellTop & 16) != 0 && phase == 0) {
                        playSound(1, 0, stepSize, 1);
                        if (tileTypes[currentTile] == 65548) {
                            // collectedMask is a short array, so only enemyType values 0 to 15 can
                            // set a bit.
                            collectedMask[dashState + 4] |= (1 << (int) enemyType);
                        }
                        if (tileTypes[currentTile] == 65549) {
                            collectedMask[dashState + 5] |= (1 << (int) enemyType);
                        }
                        if (tileTypes[currentTile] == 65550) {
                            collectedMask[dashState + 7] |= (1 << (int) enemyType);
                        }
                        if (action >= 1 && action <= 4) {
                            // Actions 1 to 4 map in steps of 4. For example, action 2 gives type
                            // 65540.
                            tileTypes[currentTile] = 65536 + (action - 1) * 4;
                            cellTop |= 64;
                            gemProgress[action - 1]++;
                            // Every 25 progress points give one ammo3, capped at 3. Points past
                            // the cap are still used up.
                            if (gemProgress[action - 1] >= 25) {
                                gemProgress[action - 1] -= 25;
                                if (ammo3[action - 1] < 3) {
                                    ammo3[action - 1]++;
                                }
                            }

                        } else if (action == 5) {
                            tileTypes[currentTile] = 65556;
                            cellTop |= 64;
                            phase = 0;
                            bombCount++;

                        } else if (action == 6) {
                            tileTypes[currentTile] = 65558;
                            cellTop |= 64;
                            if (inputState < 4) {
                                inputState++;
                            }
                            tileFlags[baseOffset2 + 3] |= 1;
                            // Records the byte-5 value of this object as a bit in dataMask.
                            dataMask |= (1 << (int) tileFlags[baseOffset2 + 5]);

                            phase = 0;

                        } else if (action >= 7 && action < 10) {
                            tileTypes[currentTile] = 65561 + (action - 7);
                            // Each of actions 7 to 9 is worth 5 progress points, so five of them
                            // make one ammo.
                            gemProgress[action - 7] += 5;
                            cellTop |= 64;
                            if (gemProgress[action - 7] >= 25) {
                                gemProgress[action - 7] -= 25;
                                if (ammo3[action - 7] < 3) {
                                    ammo3[action - 7]++;
                                }
                            }

                        } else if (action == 10) {
                            tileTypes[currentTile] = 327702;
                            cellTop |= 64;
                            if (itemLevel < 9) {
                                itemLevel++;
                            }
                            tileFlags[baseOffset2 + 3] |= 1;
                            phase = 0;
                        } else {
                            // An action outside 1 to 10 marks the object with flag 1 and drops the
                            // touch.
                            cellTop |= 1;
                            cellTop &= 0xffffffef;
                        }
                    }
                    if ((cellTop & 16) != 0 && phase != 0) {
                        cellTop &= 0xffffffef;
                    }
                }

                if (tileTypes[currentTile] == 65559) {
                    if (animFrame2 == 0) {
                        animFrame2++;
                    } else {
                        animFrame2 = 0;
                    }
                }

                // The offset cycles through 0 to 8, which is 9 positions.
                if (tileTypes[currentTile] == 65564) {
                    bossTypes[currentTile]++;

                    if (bossTypes[currentTile] > 8) {
                        bossTypes[currentTile] = 0;
                    }
                }

                // doorTypes holds 5 shorts per patrol entry. Slot 0 is the object index, 2 the
                // left bound and 4 the right bound. Only entries from frontBase up to frontLimit
                // are searched, and a miss falls back to entry 0, not to frontBase.
                if (tileTypes[currentTile] == 131073 || tileTypes[currentTile] == 131075 || tileTypes[currentTile] == 196611 || tileTypes[currentTile] == 196613) {
                    // find the patrol range entry for this object, falling back to the first one
                    for (enemyIndex = frontBase; enemyIndex < frontLimit && currentTile != doorTypes[enemyIndex * 5 + 0]; enemyIndex++) {
                    }
                    if (enemyIndex == frontLimit) {
                        enemyIndex = 0;
                    }
                    if ((cellTop & 16) != 0)
                    {
                        if (action > 0) {
                            animFrame2 ^= 1;
                            enemyState++;
                            if (enemyState < 4) {

                                // A positive difference means the player is to the right, so the
                                // push goes left. Each push is 8 px, then 8-px steps undo it until
                                // x - 14 is back inside the bounds. enemyState counts 1 to 3
                                // pushes, and the 4th frame ends the hit by clearing flag 16.
                                if (playerPos[0] - worldX > 0)
                                {
                                    bossTypes[currentTile] -= 8;
                                    while (objX[currentTile] + bossTypes[currentTile] - 14 < doorTypes[enemyIndex * 5 + 2]) {
                                        bossTypes[currentTile] += 8;
                                    }
                                } else {
                                    bossTypes[currentTile] += 8;
                                    while (objX[currentTile] + bossTypes[currentTile] - 14 > doorTypes[enemyIndex * 5 + 4]) {
                                        bossTypes[currentTile] -= 8;
                                    }
                                }
                            } else {
                                enemyState = 0;
                                cellTop &= ~16;
                            }
                        } else {
                            // A hit with action 0 knocks the object back 23 px once and marks it
                            // with flags 1 and 32.
                            damageSprite(23, 0);
                        }
                    } else {
                        // The patrol has four phases. Phases 0 and 2 are one-frame pauses. Phase 1
                        // walks left 4 px per frame and phase 3 walks right 4 px per frame, each
                        // until worldX crosses its bound. worldX was taken before this frame's
                        // move, so the object can end up to one step past the bound.
                        animFrame2 ^= 1;
                        if (phase == 0) {
                            phase++;
                        } else if (phase == 1) {
                            // Sets the left-facing type while keeping the object's own family,
                            // 196611/196613 or 131073/131075.
                            if (tileTypes[currentTile] == 196613 || tileTypes[currentTile] == 196611) {
                                tileTypes[currentTile] = 196611;
                            } else {
                                tileTypes[currentTile] = 131073;
                            }

                            if (worldX < doorTypes[enemyIndex * 5 + 2]) {
                                phase = 2;
                            } else {
                                bossTypes[currentTile] -= 4;
                            }
                        } else if (phase == 2) {
                            phase++;
                        } else if (phase == 3) {
                            if (tileTypes[currentTile] == 196613 || tileTypes[currentTile] == 196611) {
                                tileTypes[currentTile] = 196613;
                            } else {
                                tileTypes[currentTile] = 131075;
                            }

                            if (worldX > doorTypes[enemyIndex * 5 + 4]) {
                                phase = 0;
                            } else {
                                bossTypes[currentTile] += 4;
                            }
                        }

                    }
                }
                // phase is used here as a byte timer. Ticks below 30 keep frame 0, ticks 30 to 59
                // open the frame up to 3, and from 60 the frame closes again. Once the frame
                // reaches 0 the timer restarts at 0 and is bumped to 1 the same frame, so the
                // cycle peaks near 63 and stays within the byte range.
                if (tileTypes[currentTile] == 196615) {
                    if ((cellTop & 16) != 0)
                    {
                        // A hit only counts while the frame is open. It pulls the timer back by
                        // 15, and anything below 30 becomes -60, which means about 90 ticks pass
                        // before the frame opens again. The frame shrinks but never drops below 1
                        // here.
                        if (animFrame2 > 0) {
                            phase -= 15;

                            if (phase < 30) {
                                phase = -60;
                            }
                            if (animFrame2 - 1 > 0) {
                                animFrame2--;
                            }
                        }
                        cellTop &= ~16;
                    } else {
                        if (phase < 30) {
                            animFrame2 = 0;
                        } else if (phase >= 30 && phase < 60) {
                            if (animFrame2 < 3) {
                                animFrame2++;
                            }

                        } else if (animFrame2 > 0) {
                            animFrame2--;

                        } else {
                            phase = 0;
                        }
                        phase++;
                    }
                }

                if (tileTypes[currentTile] == 131077 || tileTypes[currentTile] == 131079) {
                    for (enemyIndex = frontBase; enemyIndex < frontLimit && currentTile != doorTypes[enemyIndex * 5 + 0]; enemyIndex++) {
                    }
                    if (enemyIndex == frontLimit) {
                        enemyIndex = 0;
                    }
                    if ((cellTop & 16) != 0)
                    {
                        if (action > 0) {
                            animFrame2 ^= 1;
                            enemyState++;
                            if (enemyState < 4) {

                                if (playerPos[0] - worldX > 0)
                                {
                                    bossTypes[currentTile] -= 16;
                                    // Tile value 8 blocks the 16-px push. The push is undone in
                                    // 16-px steps, probing the edge 14 px ahead on the side it
                                    // moves toward, and only then clamped to the patrol bounds.
                                    while (sampleTile(objX[currentTile] + bossTypes[currentTile] - 14, objY[currentTile]) == 8) {
                                        bossTypes[currentTile] += 16;
                                    }
                                    while (objX[currentTile] + bossTypes[currentTile] - 14 < doorTypes[enemyIndex * 5 + 2]) {
                                        bossTypes[currentTile] += 8;
                                    }
                                } else {
                                    bossTypes[currentTile] += 16;
                                    while (sampleTile(objX[currentTile] + bossTypes[currentTile] + 14, objY[currentTile]) == 8) {
                                        bossTypes[currentTile] -= 16;
                                    }
                                    while (objX[currentTile] + bossTypes[currentTile] - 14 > doorTypes[enemyIndex * 5 + 4]) {
                                        bossTypes[currentTile] -= 8;
                                    }
                                }
                            } else {
                                enemyState = 0;
                                cellTop &= ~16;
                            }
                        } else {
                            damageSprite(14, 0);
                        }
                    } else {
                        // The odd and even frames alternate between 2 px up and 2 px down, so the
                        // bob nets to zero.
                        animFrame2 ^= 1;
                        if ((animFrame2 & 1) != 0) {
                            objDY[currentTile] -= 2;
                        } else {
                            objDY[currentTile] += 2;
                        }
                        if (phase == 0) {
                            phase++;
                        } else if (phase == 1) {
                            tileTypes[currentTile] = 131077;
                            if (worldX < doorTypes[enemyIndex * 5 + 2]) {
                                phase = 2;
                            } else {
                                bossTypes[currentTile] -= 4;
                            }
                        } else if (phase == 2) {
                            phase++;
                        } else if (phase == 3) {
                            tileTypes[currentTile] = 131079;
                            if (worldX > doorTypes[enemyIndex * 5 + 4]) {
                                phase = 0;
                            } else {
                                bossTypes[currentTile] += 4;
                            }
                        }

                    }
                }

                if (tileTypes[currentTile] == 196619 || tileTypes[currentTile] == 196620) {
                    if ((cellTop & 16) == 0)
                    {
                        for (enemyIndex = frontBase; enemyIndex < frontLimit && currentTile != doorTypes[enemyIndex * 5 + 0]; enemyIndex++) {
                        }
                        if (enemyIndex == frontLimit) {
                            enemyIndex = 0;
                        }
                        // This is an 8-frame bob: 4 frames up 2 px, then 4 frames down. At 8 the
                        // counter is set to -1 so the increment below brings it back to 0.
                        if (enemyState >= 0 && enemyState < 4) {
                            objDY[currentTile] -= 2;
                        } else if (enemyState < 8) {
                            objDY[currentTile] += 2;
                        } else {
                            enemyState = -1;
                        }
                        if (phase == 0) {
                            phase++;
                        } else if (phase == 1) {
                            tileTypes[currentTile] = 196619;
                            if (worldX < doorTypes[enemyIndex * 5 + 2])
                            {
                                phase = 2;
                            } else {
                                bossTypes[currentTile] -= 4;
                            }
                        } else if (phase == 2) {
                            phase++;
                        } else if (phase == 3) {
                            tileTypes[currentTile] = 196620;
                            if (worldX > doorTypes[enemyIndex * 5 + 4]) {
                                phase = 0;
                            } else {
                                bossTypes[currentTile] += 4;
                            }
                        }
                        enemyState++;
                    } else {
                        // During a hit, enemyType is the push counter, while enemyState keeps the
                        // bob timer. Pushing left while facing left switches to phase 3, and the
                        // mirror case switches to phase 1. The tile probes are 17 px out.
                        if (action > 0) {
                            enemyType++;
                            if (enemyType < 4) {

                                if (playerPos[0] - worldX > 0) {
                                    bossTypes[currentTile] -= 16;
                                    if (tileTypes[currentTile] == 196619) {
                                        phase = 3;
                                    }
                                    while (sampleTile(objX[currentTile] + bossTypes[currentTile] - 17, objY[currentTile]) == 8) {
                                        bossTypes[currentTile] += 16;
                                    }

                                } else {
                                    bossTypes[currentTile] += 16;
                                    if (tileTypes[currentTile] == 196620) {
                                        phase = 1;
                                    }
                                    while (sampleTile(objX[currentTile] + bossTypes[currentTile] + 17, objY[currentTile]) == 8) {
                                        bossTypes[currentTile] -= 16;
                                    }
                                }

                            } else {
                                enemyType = 0;
                                cellTop &= ~16;
                            }
                        } else {
                            damageSprite(17, 0);
                        }
                    }
                }

                // bossPhase2 counts the stages beaten, from 0 to 3. bossIndices and bossTails are
                // read at index bossPhase2 up to 3, so both need at least 4 entries.
                if (tileTypes[currentTile] == 262144) {
                    for (enemyIndex = frontBase; enemyIndex < frontLimit && currentTile != doorTypes[enemyIndex * 5 + 0]; enemyIndex++) {
                    }
                    if (enemyIndex == frontLimit) {
                        enemyIndex = 0;
                    }
                    if ((cellTop & 16) != 0)
                    {
                        if (action > 0) {
                            enemyType++;
                            if (enemyType < 4) {
                                animFrame2 = 3;

                                if (playerPos[0] - worldX > 0)
                                {
                                    bossTypes[currentTile] -= 16;
                                    while (objX[currentTile] + bossTypes[currentTile] - 29 < doorTypes[enemyIndex * 5 + 2]) {
                                        bossTypes[currentTile] += 8;
                                    }
                                } else {
                                    bossTypes[currentTile] += 16;
                                    while (objX[currentTile] + bossTypes[currentTile] - 29 > doorTypes[enemyIndex * 5 + 4]) {
                                        bossTypes[currentTile] -= 8;
                                    }
                                }
                            } else {
                                enemyType = 0;
                                cellTop &= ~16;
                                animFrame2 = 0;
                            }
                        } else {
                            // Before the last stage, a hit shows flinch frame 3 for up to 4
                            // counts, then frame 0. In the last stage enemyType counts freely and
                            // drives the 20-tick ending below.
                            if (bossPhase2 < 3) {
                                if (enemyType < 4) {
                                    animFrame2 = 3;
                                    enemyType++;
                                    if (enemyType == 4) {
                                        animFrame2 = 0;
                                    }
                                }
                            } else {
                                enemyType++;
                            }
                            if ((cellTop & 32) == 0) {
                                if (bossPhase2 < 3) {
                                    // While the stage object from bossIndices lies right of the
                                    // boss's left edge (worldX - 29), the boss walks right 4 px
                                    // and the respawn point follows it.
                                    if (objX[bossIndices[bossPhase2]] - (worldX - 29) > 0)
                                    {

                                        if (enemyType == 4) {
                                            animFrame2 ^= 1;
                                        }
                                        bossTypes[currentTile] += 4;
                                        stateFlags &= ~32;
                                        respawnX = worldX;
                                        respawnY = worldY;
                                    } else {
                                        respawnX = worldX;
                                        respawnY = worldY;
                                        // The first frame here becomes 3, and the stage ends when
                                        // the frame reaches 6, 4 frames later.
                                        if (animFrame2 <= 2) {
                                            animFrame2 = 2;
                                        }
                                        animFrame2++;
                                        if (animFrame2 == 6) {
                                            cellTop |= 1;
                                            hitBoxes[52] = -29;
                                            hitBoxes[54] = 50;
                                            bossPhase2++;

                                            if (bossPhase2 < 4) {
                                                // This clears flag 1 on the next stage object and on
                                                // the current tail object, and restores the normal
                                                // hitbox values -29 and 50 in entries 52 and 54.
                                                tileFlags[(bossIndices[bossPhase2] << 3) + 3] &= ~1;
                                            }
                                            tileFlags[(bossTails[bossPhase2] << 3) + 3] &= 0xff - 1;

                                            stateFlags |= 0x20;
                                        }
                                    }
                                } else {
                                    bossTypes[currentTile] += 4;
                                    stateFlags &= ~32;
                                    respawnX = worldX;
                                    respawnY = worldY;

                                    // In the last stage the boss flickers between frames 10 and 0
                                    // on cursor2's low bit. After 20 counts it sets flag 1 and
                                    // switches to screen 25 with health 10.
                                    if (enemyType < 20) {
                                        if ((cursor2 & 1) != 0) {
                                            animFrame2 = 10;
                                        } else {
                                            animFrame2 = 0;
                                        }
                                    } else {
                                        enemyType = 0;
                                        cellTop |= 1;
                                        bonusFlag = 1;
                                        lastAction = 1;

                                        health = 10;
                                        activeTab = 25;
                                        nextScreen = 25;
                                    }

                                }
                            }
                        }

                    } else {
                        if (enemyState >= 0 && enemyState < 4) {
                            objDY[currentTile] -= 2;
                        } else if (enemyState < 8) {
                            objDY[currentTile] += 2;
                        } else {
                            enemyState = -1;
                        }
                        // The patrol moves only 2 px per step and freezes while an attack cooldown
                        // is running.
                        if (attackCooldown == 0) {
                            animFrame2 ^= 1;
                            if (phase == 0) {
                                phase++;
                            } else if (phase == 1) {
                                tileTypes[currentTile] = 262144;
                                if (worldX < doorTypes[enemyIndex * 5 + 2])
                                {
                                    phase = 2;
                                } else {
                                    bossTypes[currentTile] -= 2;
                                }
                            } else if (phase == 2) {
                                phase++;
                            } else if (phase == 3) {
                                tileTypes[currentTile] = 262144;
                                if (worldX > doorTypes[enemyIndex * 5 + 4]) {
                                    phase = 0;
                                } else {
                                    bossTypes[currentTile] += 2;
                                }
                            }

                        }
                        if (bossPhase2 == 1 || bossPhase2 == 2 || bossPhase2 == 3) {
                            // A new attack needs both the cooldown and the previous attack to have
                            // finished. For example, in stage 2 the boss holds its attack pose for
                            // 10 frames, and about 41 frames pass before it can attack again.
                            if (attackCooldown == 0 && bossAttacking == 0) {
                                animFrame2 = 2;
                                bossAttacking = 1;
                                if (bossPhase2 == 2) {
                                    attackTimer = 40;
                                    attackCooldown = 10;
                                } else if (bossPhase2 == 3) {
                                    attackTimer = 30;
                                    attackCooldown = 5;
                                } else {
                                    attackTimer = 20;
                                    attackCooldown = 5;
                                }
                                // The attack widens the hitbox in entries 52 and 54 to -59 and 80.
                                // These are set back to -29 and 50 when the cooldown reaches 0.
                                hitBoxes[52] = -59;
                                hitBoxes[54] = 80;

                                if (bossPhase2 == 2) {
                                    for (enemyIndex = 0; enemyIndex < 4; enemyIndex++) {
                                        // A projectile takes the first exitXs slot that is -1, and
                                        // nothing is spawned when all 4 are in use. exitCount is a
                                        // single value shared by every slot.
                                        if (exitXs[enemyIndex] == -1) {
                                            exitXs[enemyIndex] = (short) (objX[currentTile] + (bossTypes[currentTile]) - 29 - 10);
                                            exitCount = (short) (objY[currentTile] + 33);
                                            exitYs[enemyIndex] = 0;
                                            break;
                                        }
                                    }
                                }
                                if (bossPhase2 == 3) {
                                    for (enemyIndex = 0; enemyIndex < 4; enemyIndex++) {
                                        if (exitXs[enemyIndex] == -1) {
                                            // probe downwards below the player until a non-empty tile is hit
                                            byte block = 0;
                                            int probeY = playerPos[1] + groundY + baseOffset;
                                            // Steps down in 16-px rows from the player's feet and
                                            // ends only once sampleTile returns non-zero. After
                                            // the loop probeY is one row past the hit, so
                                            // subtracting 16 and then 4 puts the spawn 4 px above
                                            // the tile that was hit.
                                            while (block == 0) {
                                                block = sampleTile(playerPos[0], probeY);

                                                probeY += 16;
                                            }
                                            exitXs[enemyIndex] = (short) (objX[currentTile] + (bossTypes[currentTile]) - 29 - 10);
                                            exitCount = (short) probeY - 16 - 4;
                                            exitYs[enemyIndex] = 0;
                                            break;
                                        }
                                    }
                                }
                            }
                            if (bossAttacking == 1) {
                                if (attackCooldown > 0) {
                                    attackCooldown--;
                                    if (attackCooldown == 0) {
                                        animFrame2 = 0;
                                        hitBoxes[52] = -29;
                                        hitBoxes[54] = 50;
                                    }
                                } else {
                                    animFrame2 = 0;
                                }

                                if (attackTimer > 0) {
                                    attackTimer--;
                                } else {
                                    bossAttacking = 0;
                                }
                            }
                        }

                        enemyState++;

                    }

                }

                // Write-back of the unpacked fields. It runs only for objects that were updated,
                // because objects with flag 2 skip the whole block. Any direct write to these
                // record bytes earlier in this pass is replaced by the field value here.
                tileFlags[baseOffset2 + 3] = cellTop;
                tileFlags[baseOffset2 + 0] = animFrame2;
                tileFlags[baseOffset2 + 1] = action;
                tileFlags[baseOffset2 + 7] = phase;
                tileFlags[baseOffset2 + 5] = enemyState;
                tileFlags[baseOffset2 + 4] = enemyType;

            }
        }
    }

    /**
     * Acts only on the object currently held in currentCell and cellTop, so it is valid only
     * inside the updateSprites loop. Flag 32 makes it a one-shot. The first call shifts the base
     * position left by i and up by j, sets flags 1 and 32 and resets the frame. Later calls do
     * nothing until flag 32 is cleared.
     */
    public void damageSprite(int i, int j) {
        if ((cellTop & 32) == 0) {
            objX[backIndices[currentCell]] -= i;
            objY[backIndices[currentCell]] -= j;
            cellTop |= 1;
            cellTop |= 32;
            animFrame2 = 0;
        }
    }

    /**
     * Scans animFrame records of 8 bytes in objectData. Bytes 0-1 hold x and bytes 2-3 hold y,
     * byte 4 the width, 5 the height, 6 the kind and 7 the id, and an id of -1 marks an entry as
     * taken. This reuses currentCell, baseOffset2, worldX and worldY, so calling it from inside
     * the updateSprites loop would corrupt that loop.
     */
    public void collectItem(int i, int j) {
        for (currentCell = 0; currentCell < animFrame; currentCell++) {
            baseOffset2 = (currentCell << 3);

            // 16-bit little-endian coordinates
            worldX = toUnsigned(objectData[baseOffset2 + 0]);
            worldX += toUnsigned(objectData[baseOffset2 + 0 + 1]) << 8;

            worldY = toUnsigned(objectData[baseOffset2 + 2]);
            worldY += toUnsigned(objectData[baseOffset2 + 2 + 1]) << 8;

            if (objectData[baseOffset2 + 7] != -1 && isOnScreen(worldX) != 0) {
                // Width is a signed byte, so only widths up to 127 make a usable range. Both edges
                // are excluded.
                if (i > worldX && i < worldX + objectData[baseOffset2 + 4]) {
                    if (gameState == 1 && bonus < 8 && dying == 0 && autoScroll == 0) {
                        if (objectData[baseOffset2 + 6] == 14) {
                            deathStage = (objectData[baseOffset2 + 7]);
                            // Mode 0 accepts at most 4 pickups. Mode 1 needs either ability set or
                            // all 4 pickups already taken.
                            if ((pickupMode == 0 && coinsCollected < 4) || (ability == 0 && pickupMode == 1 && coinsCollected == 4) || (ability == 1 && pickupMode == 1)) {
                                if (pickupMode == 0) {
                                    coinsCollected++;
                                }
                                // In mode 1, id 4 is removed without scoring. The return also
                                // skips every later record in this scan.
                                if (pickupMode == 1 && objectData[baseOffset2 + 7] == 4) {
                                    objectData[baseOffset2 + 7] = -1;
                                    return;
                                }
                                bonus++;
                                objectData[baseOffset2 + 7] = -1;
                                nextScreen = 28;
                                activeTab = 28;
                            }
                        }
                    } else if (gameState == 2 && bonus >= 8 && bonus < 11) {
                        if (j > worldY && j < worldY + objectData[baseOffset2 + 5]) {
                            if (objectData[baseOffset2 + 6] == 14) {
                                deathStage = (objectData[baseOffset2 + 7]);
                                objectData[baseOffset2 + 7] = -1;
                                // Id 7 still counts while bombs are held, but the screen switch to
                                // 28 happens only when bombCount is 0.
                                if (deathStage == 7) {
                                    if (bombCount == 0) {
                                        bonus++;
                                        nextScreen = 28;
                                        activeTab = 28;
                                    } else {
                                        bonus++;
                                    }
                                } else {
                                    bonus++;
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
}
