package game;

import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;

// Tile collision checks, tile effects, item pickup and player movement updates.
public class GameScreen extends GameCanvas implements Runnable {
    public long startTime;
    public StringBuffer hintText = null;
    public int soundLevel = 1;
    public byte flag;
    public static Font font;
    public int damage;
    public int stepSize;
    public Random rnd;
    public int mapWidth;
    public int baseOffset;
    public byte maxHealth;
    public byte gravity;
    public byte maxFallSpeed;
    public byte fallTimer = -1;
    public byte jumpStage = 0;
    public byte crouchState;
    public int currentTile;
    public int attrIndex;
    public byte animState;
    public byte groundContact;
    public byte overlap;
    public int jumpTime;
    public int landingY;
    public int groundY;
    public byte lastHit;
    public byte coinCount;
    public byte onLadder;
    public byte gunIndex;
    public byte ability;
    public byte animTimer;
    public byte gameOver;
    public byte gameState;
    public byte lives;
    public byte health;
    public byte jumpCount;
    public byte waitCounter;
    public byte bonusMask;
    public byte ammo;
    public byte exitTimer;
    public byte gunID;
    public byte bonusLevel;
    public byte bonusFlag;
    public byte onSpring;
    public byte[] magic;
    public byte[] potionCount;
    public short playerState;
    public int activeCell;
    public int x2;
    public int y2;
    public int pos3;
    public int prevY;
    public int ladderAttr;
    public byte[] attr;
    public byte[] bg;
    public byte[] obj;
    public byte[] arr2;
    public short[] tileX;
    public short[] tileY;
    public short[] tileDX;
    public short[] tileDY;
    public short[] keys;
    public int[] tiles;
    public int[] playerPos;
    public byte playerMode = 2;
    public int activeTab = 1;
    public int nextScreen = 1;

    // Tests the player box against one tile shape and returns a hit code.
    public byte checkCollision(int x, int y, byte width, byte objSpeed, byte type, byte arrID) {
        // Each tile type has 8 attribute bytes, so type 3 starts at index 24.
        attrIndex = type << 3;
        // Type 196608 is tested at its base position without its DX/DY offset, so its sinking does
        // not move its hit box.
        if (tiles[type] == 196608) {
            x2 = tileX[type];
            y2 = tileY[type];
        } else {
            x2 = tileX[type] + tileDX[type];
            y2 = tileY[type] + tileDY[type];
        }
        // Each arrID has 4 bytes in obj: x offset, y offset, width, height. The first two are
        // added to the tile position.
        x2 += obj[(arrID << 2) + 0];
        y2 += obj[(arrID << 2) + 1];
        // The difference is cast to byte, so it wraps once the player is more than 127 pixels
        // above or 128 below the shape's top.
        overlap = (byte) (y - y2);
        // With attribute flag 0x40 the shape only reports 14, and only when its top or bottom edge
        // lies between the previous y (y - objSpeed) and the current y.
        if ((attr[attrIndex + 3] & 0x40) != 0) {
            // The x ranges overlap in three ways: the left edge is inside, the right edge is
            // inside, or the box spans the whole shape.
            if ((x >= x2 && x <= (x2 + obj[(arrID << 2) + 2]))
                    || ((x + width) >= x2 && (x + width) <= (x2 + obj[(arrID << 2) + 2]))
                    || (x < x2 && (x + width) >= (x2 + obj[(arrID << 2) + 2]))) {
                if (tiles[type] == 196609) {
                    if ((y2 < y && y2 > (y - objSpeed)) || ((y2 + obj[(arrID << 2) + 3]) < y && (y2
                            + obj[(arrID << 2) + 3]) > (y - objSpeed))) {
                        return (byte) 14;
                    }

                } else if ((y2 < y && y2 > (y - objSpeed)) || ((y2 + obj[(arrID << 2) + 3]) < y && (y2
                        + obj[(arrID << 2) + 3]) > (y - objSpeed))) {
                    return (byte) 14;
                }
            }
        } else if ((x >= x2 && x <= (x2 + obj[(arrID << 2) + 2]))
                || ((x + width) >= x2 && (x + width) <= (x2 + obj[(arrID << 2) + 2]))
                || (x < x2 && (x + width) >= (x2 + obj[(arrID << 2) + 2]))) {
            onSpring = 0;
            // A spring counts as touched when the player's y is 0 to 6 pixels below its top, even
            // when the fall speed is smaller than that.
            if (tiles[type] == 196608 && overlap <= 6 && overlap >= 0) {
                onSpring = 1;
            }
            // A top contact is accepted when the player's y is no more than this frame's fall
            // distance below the top and less than 6 pixels above it.
            if ((overlap <= jumpTime && overlap > -6) || onSpring == 1) {
                // Top contacts are tested with a narrower box that starts 5 pixels left of the
                // player position and is half the width.
                int left = playerPos[0] - 5;
                if (tiles[type] == 65551) {
                    playerPos[1] = y2;
                    jumpTime = 0;
                    return (byte) 18;
                }
                if (tiles[type] == 65564) {
                    return (byte) 20;
                }
                if (((left + (width >> 1)) >= x2
                        && (left + (width >> 1)) <= (x2 + obj[(arrID << 2) + 2])) || (left < x2 && (left + (width
                                >> 1)) >= (x2 + obj[(arrID << 2) + 2]))
                        || (left >= x2 && left <= (x2 + obj[(arrID << 2) + 2]))
                        || ((left >= x2 && (left + (width >> 1)) <= ((x2 + obj[(arrID << 2) + 2]))))) {
                    if (tiles[type] == 65548 || tiles[type] == 65549
                            || tiles[type] == 65550 || tiles[type] == 131072
                            || tiles[type] == 196608) {
                        if (tiles[type] == 196608) {
                            // The spring sinks by 4 only on the first touch, while its offset is
                            // still zero. applyTileEffect puts the offset back to 0 when the
                            // player leaves.
                            if (tileDY[type] == 0) {
                                tileDY[type] += 4;
                            }
                            attr[attrIndex + 7] = (byte) 1;
                            playerPos[1] = y2;
                            jumpTime = 0;
                        }
                        // This solid only reports 19 while ammo is above zero. applyTileEffect
                        // then spends one unit of ammo.
                        if (tiles[type] == 131072 && ammo > 0) {
                            return (byte) 19;
                        }
                        return (byte) 1;

                    }
                    if (tiles[type] == 196615) {
                        if (attr[attrIndex + 0] != 0) {
                            return getTileStatus(left);
                        }
                        return (byte) 0;

                    }
                    if (tiles[type] == 262144) {
                        return (byte) 16;
                    }
                    if ((attr[attrIndex + 3] & 8) != 0) {
                        return getTileStatus(left);
                    }
                }
            } else if ((y2 < y || y2 < (y - objSpeed)) && ((y2
                    + obj[(arrID << 2) + 3]) > y || (y2 + obj[(arrID << 2) + 3]) > (y - objSpeed))) {
                if (tiles[type] == 65548 || tiles[type] == 65549 || tiles[type] == 65550 || tiles[type] == 131072) {
                    if (tiles[type] == 131072 && ammo > 0) {
                        return (byte) 19;
                    }
                    // A player whose x is left of the shape is pushed out to its left (9).
                    // Otherwise the player goes to its right (10).
                    if (x < x2) {
                        return (byte) (placeOnEdge(13, arrID));
                    }
                    return (byte) (placeOnEdge(12, arrID));
                }
                if (tiles[type] == 65551) {
                    playerPos[1] = y2;
                    jumpTime = 0;
                    return (byte) 18;
                }
                if (tiles[type] == 65564) {
                    return (byte) 20;
                }
                if (tiles[type] == 196615) {
                    if (attr[attrIndex + 0] != 0) {
                        return getTileStatus(x);
                    }
                    return (byte) 0;
                }
                if (tiles[type] == 262144) {
                    return (byte) 16;
                }
                if ((attr[attrIndex + 3] & 8) != 0) {
                    return getTileStatus(x);
                }
            }
        }
        return (byte) 0;
    }

    // Moves the player beside the shape: right of it for state 12, left of it otherwise.
    public int placeOnEdge(int state, int arrID) {
        int result;
        if (state == 12) {
            playerPos[0] = x2 + obj[(arrID << 2) + 2] + 10;
            result = 10;
        } else {
            playerPos[0] = x2 - 10;
            result = 9;
        }
        return result;
    }

    public void applyTileEffect(int currentCell, int arrID) {
        currentTile = tiles[bg[activeCell]];
        pos3 = bg[currentCell] << 3;
        if (arr2[arrID] == 14) {
            if (currentTile == 65536 || currentTile == 65540
                    || currentTile == 65544 || currentTile == 65558
                    || currentTile == 65556 || currentTile == 65561
                    || currentTile == 65563 || currentTile == 65562) {
                if (attr[pos3 + 7] == 1) {
                    playSound(1, 0, soundLevel, 1);
                }

                byte kind = attr[pos3 + 1];
                // Items are only taken while attr[+7] is 1. Taking one sets bit 0 of attr[+3] and
                // clears attr[+5].
                if (kind >= 1 && kind <= 4 && attr[pos3 + 7] == 1) {
                    attr[pos3 + 5] = 0;
                    attr[pos3 + 3] |= 1;
                    potionCount[kind - 1]++;
                    // Every 25 potions give one magic level, up to 3. For example, a count of 24
                    // plus one becomes 0 and raises magic by 1.
                    if (potionCount[kind - 1] >= 25) {
                        potionCount[kind - 1] -= 25;
                        if (magic[kind - 1] < 3) {
                            magic[kind - 1]++;
                        }
                    }

                    if (currentTile == 65536) {
                        // The keys bit at the item's attr[+4] index records that the item was
                        // taken. The key slot is picked by gunID plus an offset per item kind.
                        keys[gunID + 2] |= (1 << attr[pos3 + 4]);
                    }
                    if (currentTile == 65540) {
                        keys[gunID + 1] |= (1 << attr[pos3 + 4]);
                    }
                    if (currentTile == 65544) {
                        keys[gunID + 0] |= (1 << attr[pos3 + 4]);
                    }
                } else if (kind == 5 && attr[pos3 + 7] == 1) {
                    attr[pos3 + 5] = 0;
                    attr[pos3 + 3] |= 1;
                    ammo++;
                    keys[gunID + 7] |= (1 << attr[pos3 + 4]);
                } else if (kind == 6 && attr[pos3 + 7] == 1) {
                    if (maxHealth < 4) {
                        maxHealth++;
                    }
                    attr[pos3 + 3] |= 1;
                    bonusMask |= (1 << attr[pos3 + 5]);
                } else if (kind >= 7 && kind <= 10 && attr[pos3 + 7] == 1) {
                    byte index = (byte) (kind - 7);
                    potionCount[index] += 5;
                    if (potionCount[index] >= 25 && magic[index] < 3) {
                        magic[index]++;
                    }

                }
            }
            if (currentTile == 327682 || currentTile == 327681) {
                playSound(1, 0, soundLevel, 1);
                if (currentTile == 327682) {
                    gunIndex = 2;
                } else {
                    gunIndex = 1;
                }

                attr[pos3 + 5] = 0;
                attr[pos3 + 3] |= 1;
                ability++;
            }
            if (currentTile == 196609) {
                playSound(1, 0, soundLevel, 1);
                attr[pos3 + 5] = 0;
                attr[pos3 + 3] |= 1;
                coinCount--;
                // Collecting the last coin starts state 18 and screen 28. The bonus level is
                // capped at 7.
                if (coinCount == 0) {
                    gameState = 18;
                    nextScreen = 28;
                    activeTab = 28;
                    if (bonusLevel < 7) {
                        bonusLevel++;
                    }

                    bonusFlag = (byte) 1;
                }
                keys[gunID + 6] |= (1 << attr[pos3 + 4]);
            }
            if (currentTile == 65559) {
                // A health pickup is only marked as taken while health is below maximum, so at
                // full health it stays in place.
                if (health < maxHealth) {
                    health++;
                    attr[pos3 + 3] |= 1;
                    playSound(1, 0, soundLevel, 1);
                }
                if (health > maxHealth) {
                    health = maxHealth;
                }

            }
            // The code is cleared so the pickup is handled once per contact.
            arr2[arrID] = (byte) 0;
        } else if (arr2[arrID] == 20) {
            exitTimer = 10;
            // The exit leads to screen 25 once the bonus is earned or while coins remain, and to
            // screen 23 only when no bonus was earned and no coins remain.
            if (bonusFlag == 1 || coinCount > 0) {
                nextScreen = 25;
                activeTab = 25;
            }
            if (bonusFlag == 0 && coinCount == 0) {
                nextScreen = 23;
                activeTab = 23;
            }
        } else if (arr2[arrID] == 19) {
            ammo--;
            attr[pos3 + 3] |= 1;
            arr2[arrID] = (byte) 0;
            playSound(1, 0, soundLevel, 1);
            keys[gunID + 6] |= (1 << attr[pos3 + 4]);
        } else if (arr2[arrID] == 18) {
            attr[pos3 + 7] = (byte) 1;
            ladderAttr = pos3 + 7;
            onLadder = (byte) 1;
            arr2[arrID] = (byte) 1;
        } else if (arr2[arrID] == 16 || arr2[arrID] == 17) {
            // Damage is ignored while the 0x40 hit state is already active. Health is used up
            // before lives. Once lives go negative, bit 0x20 is cleared.
            if ((playerState & 0x40) == 0) {
                playerState |= 0x40;
                if ((playerState & 8) != 0) {
                    animState = 8;
                } else {
                    animState = 7;
                }
                if (crouchState == 0) {
                    arr2[arrID] = (byte) 0;
                } else {
                    arr2[arrID] = (byte) 1;
                }
                if (health > 0) {
                    health--;
                } else {
                    lives--;
                    if (lives >= 0) {
                        health = maxHealth;
                    } else {
                        playerState &= 0xFFDF;
                    }
                }
            }
        } else if (arr2[arrID] == 1) {
        } else {
            // Leaving a ladder or a spring resets its contact flag, and the spring's sink offset
            // goes back to zero.
            if (currentTile == 65551) {
                attr[pos3 + 7] = (byte) 0;
                onLadder = (byte) 0;
            }
            if (currentTile == 196608) {
                if (attr[pos3 + 7] == 1) {
                    tileDY[bg[activeCell]] = 0;
                    attr[pos3 + 7] = (byte) 0;
                }
            }
        }
    }

    public void update() {
        if (animState != -1) {
            // The 0x40 hit state lasts 5 frames, then changes to the 0x80 state, which lasts 10
            // frames. Damage code 2 is ignored while either state is set.
            if ((playerState & 0x40) != 0) {
                if (waitCounter < 5) {
                    waitCounter++;
                    if (playerMode == 7 && crouchState == 0) {
                        if ((playerState & 8) != 0) {
                            playerPos[0] -= 12;
                        } else {
                            playerPos[0] -= 12;
                        }
                    }
                } else {
                    playerState &= 0xFFBF;
                    playerState |= 0x80;
                    waitCounter = 0;
                    if (crouchState == 1) {
                        crouchState = 0;
                    }
                    // The game ends when lives go negative, or when lives are 0 and health has
                    // gone below 0.
                    if ((lives == 0 && health < 0) || lives < 0) {
                        gameOver = 1;
                        nextScreen = 26;
                        activeTab = 26;
                    }
                    if ((playerState & 1) != 0) {
                        setRunState();
                    } else {
                        setIdleState();
                    }
                }
            }
            if ((playerState & 0x80) != 0) {
                if (playerMode == 7) {
                    arr2[3] = (byte) 10;
                }
                if (waitCounter < 10) {
                    waitCounter++;
                } else {
                    playerState &= 0xFF7F;
                    waitCounter = (byte) 0;
                }
            }
            arr2[3] = (byte) 0;
            arr2[4] = (byte) 0;
            if ((playerState & 1) != 0) {
                updateCollisions();
                // The detailed ground test runs only when the player is at least 14 pixels from
                // the left edge and more than 20 from the map width.
                if (((playerPos[0] - 6 - 8) > 0) && ((playerPos[0] + 6 + 8) < (mapWidth - 6))) {
                    arr2[0] = sampleTile(playerPos[0], playerPos[1] + jumpTime + gravity);
                    if (arr2[0] == 1 || (arr2[0] == 8 && jumpTime > 0)) {
                        playerPos[1] = groundY;
                    }
                    if (arr2[0] == 8) {
                        jumpTime = 1;
                    }
                    prevY = playerPos[1];
                    landingY = groundY;
                    if ((playerPos[1] - prevY) > 8) {
                        playerPos[1] = prevY + 8;
                    }
                    resolveHorizontal();
                } else {
                    arr2[0] = sampleTile(playerPos[0], playerPos[1] + jumpTime);
                    resolveHorizontal();
                }
                if ((arr2[0] == 0 && (arr2[3] == 0 || (arr2[3] == 9 || arr2[3] == 10))) || jumpTime < 0) {
                    playerPos[1] += jumpTime;
                } else {
                    // The player only moves the rest of the way to landingY when it is within this
                    // frame's fall distance.
                    if (((landingY - playerPos[1]) <= jumpTime) && ((landingY - playerPos[1]) > 0)) {
                        playerPos[1] += (landingY - playerPos[1]);
                    }

                }
                // The fall speed grows by gravity each frame, up to maxFallSpeed.
                jumpTime += gravity;
                if (jumpTime > maxFallSpeed) {
                    jumpTime = maxFallSpeed;
                }
            } else {
                if (((playerPos[0] - 6 - 8) > 0) && ((playerPos[0] + 6 + 8) < (mapWidth - 6))) {
                    arr2[0] = sampleTile(playerPos[0], playerPos[1] + jumpTime);
                    if (arr2[0] == 1 || arr2[0] == 8 || (playerState & 0x800) != 0) {
                        playerPos[1] = groundY;
                    }
                    y2 = groundY;

                    byte firstHit = arr2[0];
                    if (firstHit != 0) {
                        // A nonzero hit is sampled again one pixel higher. If that sample is
                        // empty, the first result is kept.
                        arr2[0] = sampleTile(playerPos[0], playerPos[1] + jumpTime - 1);
                    }
                    if (arr2[0] == 0) {
                        arr2[0] = firstHit;
                    }
                    groundContact = 2;
                    resolveHorizontal();
                    if (arr2[0] == 8) {
                        // A code 8 under the player is ignored when a side sample also reports 8.
                        if (arr2[1] == 8 || arr2[2] == 8) {
                            arr2[0] = (byte) 0;
                        }
                    } else {
                        if (arr2[0] == 0) {
                            arr2[0] = firstHit;
                        }
                    }
                    if (arr2[0] == 2 && (playerState & 0x40) == 0 && (playerState & 0x80) == 0) {
                        playerState |= 0x40;
                        if ((playerState & 8) != 0) {
                            animState = 8;
                        } else {
                            animState = 7;
                        }
                        animTimer = 0;
                        if (health > 0) {
                            health--;
                        } else {
                            lives--;
                            if (lives >= 0) {
                                health = maxHealth;
                            }
                        }
                        // Setting the counter to 5 makes the next frame end the hit state at once
                        // and start the 10-frame 0x80 cooldown, so damage code 2 skips the
                        // knockback frames.
                        waitCounter = 5;
                    }
                    updateCollisions();
                } else {
                    arr2[0] = sampleTile(playerPos[0], playerPos[1] + jumpTime);
                    resolveHorizontal();
                }
                if (arr2[0] == 0 && (playerState & 0x800) == 0) {
                    if (arr2[4] != 1 && (arr2[3] != 1 || (arr2[3] == 10 || arr2[3] == 9))) {
                        jumpTime += gravity;
                        playerPos[1] += jumpTime;
                        if (jumpTime > maxFallSpeed) {
                            jumpTime = maxFallSpeed;
                        }
                        fallTimer++;
                        // The airborne flag 0x10 is set only after more than 2 falling frames. The
                        // falling animation timer then cycles through 3 to 5.
                        if (fallTimer > 2) {
                            playerState |= 0x10;
                        }
                        if ((playerState & 0x400) == 0 && (playerState & 0x10) != 0) {
                            if ((playerState & 8) != 0) {
                                animState = 2;
                            } else {
                                animState = 3;
                            }
                            animTimer++;
                            if (animTimer > 5) {
                                animTimer = 3;
                            }
                        }
                    }
                } else {
                    if ((playerState & 0x10) != 0 && (playerState & 0x400) == 0) {
                        animTimer = 2;
                    }
                }
            }
        }
        // Items are probed 30 pixels above the player's position.
        collectItem(playerPos[0], playerPos[1] - 30);
        lastHit = arr2[0];
        // groundContact is 0 in the air, 1 on the first frame of contact and 2 on later frames.
        if (lastHit != 1 && lastHit != 2 && lastHit != 8 && arr2[3] != 1 && arr2[4] != 1) {
            groundContact = 0;
        } else {
            if (groundContact == 0) {
                groundContact = 1;
            } else {
                groundContact = 2;
            }
            if (jumpTime > 0) {
                // Landing while moving down clears state bits 1 and 4 and resets the jump
                // counters.
                playerState &= ~5;
                jumpCount = 0;
                jumpStage = 0;
                if (lastHit == 8) {
                    playerPos[1] += jumpTime;
                }
                jumpTime = 0;
            }
        }
    }
}
