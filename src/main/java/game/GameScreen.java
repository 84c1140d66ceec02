/*
 * Runs the player side of a platform level on a MIDP GameCanvas. It reads level objects from
 * packaged resources into parallel arrays and keeps a short list of objects near the player. It
 * moves the player under gravity, tests the player box against those objects and the tile map, and
 * turns the resulting hit codes into pickups, damage, doors, exits and side switches. loadLevel
 * must run before initGame, which resets per-life state, spawns the player and builds the first
 * active list; updatePlayer turns key bits into steps, and updateWorld resolves them through
 * updateCollisions, checkCollision and applyTileEffect, all sharing state through public fields
 * such as contacts and stateFlags. Drawing needs drawVisibleObjects before drawFrontObjects, and a
 * door switch runs setupSide, then the growing circle that ends in setupStage, then the shrinking
 * circle, with tiles, frames, sound and assets supplied by a subclass through the abstract
 * methods.
 */
package game;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// Tile collision checks, tile effects, item pickup and player movement updates.
public abstract class GameScreen extends GameCanvas implements Runnable {
    /**
     * Passed as the level argument of every playSound call in this class.
     */
    public int soundLevel = 1;
    public int boundRight;
    /**
     * Added to speedY on each falling or jumping update, and also used to look a little further
     * below the feet when sampling the ground.
     */
    public byte gravity;
    public byte maxHealth;
    public byte maxFallSpeed;
    /**
     * Counts falling updates up from -1. Once it passes 2, bit 0x10 of stateFlags selects the
     * falling pose; walking and landing frames put it back to -1.
     */
    public byte airTime = -1;
    /**
     * 3 keeps the player walking right and 1 keeps them walking left after jump was pressed with a
     * direction. Landing, the opposite direction or idleCounter reaching 4 sets it back to 0.
     */
    public byte moveLatch = 0;
    /**
     * When 1, a damaging contact leaves the contact code at 1, so the object still holds the
     * player up. The end of the hurt phase resets it to 0.
     */
    public byte crouchState;
    public int currentTile;
    public int attrIndex;
    /**
     * Player pose: 0 and 1 walk left and right, 2 and 3 airborne left and right, 8 and 7 hurt
     * facing left and right, 12 and 13 stand left and right, and 14 to 19 are the three attacks in
     * pairs. With -1, movement and player drawing are skipped.
     */
    public byte animState;
    /**
     * 0 while nothing is underfoot, 1 on the first update with ground and 2 after that. Starting a
     * jump and dropping from a walking pose to a standing pose both need 2.
     */
    public byte groundContact;
    /**
     * Probe y minus the shape's top, stored as a byte, so differences outside -128..127 wrap
     * around.
     */
    public byte overlap;
    public int speedY;
    public int landingY;
    /**
     * Top y of the tile found by the latest sampleTile call; every caller reads it right after
     * sampling.
     */
    public int tileTopY;
    public byte groundCode;
    /**
     * Number of coin objects (type 196609) not yet taken, counted by initGame. A pickup that
     * brings it to 0 completes the level.
     */
    public byte coinsLeft;
    /**
     * 1 while the player touches a type 65551 object. While it is 1, the attack key switches sides
     * instead of attacking.
     */
    public byte atDoor;
    /**
     * Chooses the attack started by the attack key: 0 lunge, 1 melee, 2 projectile. It also
     * selects which HUD row paintHud draws.
     */
    public byte attackMode;
    /**
     * Raised by each weapon pickup. With 1, attackMode toggles between 0 and 2; with 2, it cycles
     * through 0, 1 and 2.
     */
    public byte ability;
    public byte animCounter;
    public byte outOfLives;
    public byte hintId;
    /**
     * A hit at 0 health costs one life and refills health to maxHealth; below 0 lives, updateWorld
     * ends the game after the hurt phase.
     */
    public byte lives;
    public byte health;
    public byte jumpCount;
    /**
     * Counts the 0x40 hurt phase up to 5 and then the 0x80 recovery phase up to 10, and is reset
     * to 0 after each phase.
     */
    public byte hurtTimer;
    /**
     * One bit per health upgrade taken, indexed by that object's byte +5, so initGame can hide
     * upgrades already taken.
     */
    public byte healthUpgradeMask;
    public byte bombCount;
    public byte eventCode;
    /**
     * Index of the current side's first collectedMask word. Each world has 16 words and each side
     * 8, so world 2, side 1 starts at 24.
     */
    public byte collectedBase;
    public byte highestWorld;
    public byte levelComplete;
    /**
     * Set in checkCollision while the probe is 0 to 6 pixels below a type 196608 top. This keeps
     * the player on that object even when speedY is 0.
     */
    public byte onSpring;
    /**
     * Level 0..3 per attack mode, raised by one each time that mode's gemProgress reaches 25.
     */
    public byte[] attackPower;
    /**
     * Points per attack mode toward the next attackPower level. Each pickup's update leaves it
     * below 25, and paintHud shows it as two digits.
     */
    public byte[] gemProgress;
    /**
     * Player status bits. 0x1 jump in progress; 0x4 cleared with 0x1 on landing; 0x8 facing left;
     * 0x10 falling pose; 0x20 set by initGame and drawEffectShrink, cleared by setupSide and when
     * lives run out; 0x40 hurt; 0x80 recovery after a hit; 0x400 attack running; 0x800 holds the
     * player on the sampled ground and blocks attacks.
     */
    public short stateFlags;
    public int currentCell;
    public int worldX;
    public int worldY;
    public int tileBase;
    public int prevY;
    public int anchorY;
    /**
     * Eight bytes per object, starting at its index shifted left by 3. +0 frame offset, +1 kind,
     * +2 low type byte, +3 flag bits, +4 collectedMask bit index, +5 healthUpgradeMask bit for one
     * type, +6 hitBoxes record, +7 high type part at load time and a runtime state flag after
     * initGame.
     */
    public byte[] objRecords;
    /**
     * Object indices near the player; only the first activeCount entries are valid.
     */
    public byte[] activeObjects;
    /**
     * Sixteen records of four signed bytes each (x offset, y offset, width, height), read from
     * D10.
     */
    public byte[] hitBoxes;
    /**
     * Latest hit codes: [0] the tile under the feet, [1] and [2] the left and right side tiles,
     * [3] and [4] the two object probes of updateCollisions.
     */
    public byte[] contacts;
    /**
     * Spawn positions read by loadLevel. objDX and objDY hold the runtime offsets added for
     * drawing and collision.
     */
    public short[] objX;
    public short[] objY;
    public short[] objDX;
    public short[] objDY;
    /**
     * Bit sets of taken items that persist across initGame. Word offsets within a side: +0, +1 and
     * +2 for three item types, +6 coins and bomb walls, +7 bombs. For world 7, side 1 this reaches
     * word 111.
     */
    public short[] collectedMask;
    /**
     * Type id per object: byte +2 read as a signed byte, plus byte +7 shifted left 16. Bytes 8 and
     * 1 give 65544; bytes -1 and 0 give -1, the spawn point.
     */
    public int[] objTypes;
    /**
     * [0] is the x the probes are built around. [1] is the bottom of the player box, which rises
     * 30 pixels from it.
     */
    public int[] playerPos;
    /**
     * Level number from 1 to 7. It selects the D9 block, the collectedMask words and the
     * sideStyles rows, and 7 also turns on the boss handling.
     */
    public byte currentWorld = 2;
    /**
     * Screen ids set together with nextScreen. drawPlayerSprite advances attacks and the falling
     * animation only while activeTab is 0.
     */
    public int activeTab = 1;
    public int nextScreen = 1;
    public Graphics screenGraphics;
    public Graphics backGraphics;
    public int width;
    public int cameraX;
    public int cameraY;
    /**
     * Starting speedY of a jump; negative values move the player up.
     */
    public byte jumpSpeed;
    public byte firstHitSlot;
    /**
     * Last walk frame before the walk cycle wraps back to 0. hurtFrameLast does the same for the
     * hurt cycle.
     */
    public byte walkFrameLast;
    public byte bossPhase;
    public byte fireRate;
    public byte bulletSpeed;
    public byte hurtFrameLast;
    public byte ammoType;
    /**
     * Base frame ids for each pose, set through setPlayerFrames and offset by animCounter in
     * drawPlayerSprite.
     */
    public int standLeftFrame;
    public int standRightFrame;
    public int walkRightFrame;
    public int walkLeftFrame;
    public int airLeftFrame;
    public int airRightFrame;
    public int hurtRightFrame;
    public int hurtLeftFrame;
    public byte dashTimer2;
    /**
     * circleShrinking and circleGrowing mark which half of the side-switch transition is running.
     */
    public byte circleShrinking;
    public byte circleGrowing;
    public byte[] particleDxs;
    public byte[] particleDys;
    public byte burstFrame;
    /**
     * 0 or 1, selecting which half of the loaded objects, patrol entries and sheets is in use.
     */
    public byte sideIndex;
    /**
     * Number of valid entries in activeObjects.
     */
    public byte activeCount;
    /**
     * Index of the type -1 object the player spawns at.
     */
    public byte spawnObject;
    public byte animTimer;
    public byte coinsCollected;
    public short bgOffsetX;
    /**
     * Per-side counts read from the level block. Side 1's objects and patrol entries follow side
     * 0's in every array.
     */
    public short side0PatrolCount;
    public short side1PatrolCount;
    public short side0ObjectCount;
    public short side1ObjectCount;
    public short objectDataCount;
    /**
     * Grey level of the growing circle. setupSide sets it to 0 or 255, and drawEffectGrow moves it
     * 32 per step.
     */
    public int colorLevel;
    /**
     * Six ints per world, three per side: tile variant, backdrop variant and fill color.
     */
    public int[] sideStyles;
    /**
     * Hit area of the player's current attack: x in shotXs, top and bottom y in shotYs. -1 means
     * no area.
     */
    public int[] shotXs;
    public int[] shotYs;
    public int[] shotSpeeds;
    /**
     * Object index range of the current side, used by the draw passes and collectVisible.
     */
    public int objectStart;
    public int objectEnd;
    public int patrolStart;
    public int patrolEnd;
    public short hintProgress;
    public int enemyIndex;
    public int anchorX;
    public byte[] objectData;
    public byte[] dialogData;
    /**
     * Five shorts per patrol entry, of which loadLevel fills slots 0, 2 and 4.
     */
    public short[] patrolRanges;
    public int[] hintStringIds;
    /**
     * World 7 only: boss marker and boss object indices, filled by initGame.
     */
    public int[] bossMarkers;
    public int[] bossObjects;
    /**
     * Boss phase. Stage 2 and 3 use hitBoxes records 14 and 15 for boss shots, and stage 3 also
     * changes their speed and frames.
     */
    public byte bossStage;
    public byte attackPoseTimer;
    /**
     * x of up to four boss shots, -1 for a free slot. bossShotOffsets holds the distance each has
     * travelled and bossShotY the shared y.
     */
    public short[] bossShotXs;
    public int bossShotY;
    public short[] bossShotOffsets;
    public byte bossShotFrame;
    public byte bossShotTrailFrame;
    public byte gameWon;
    public byte idleCounter2;
    public int cameraTargetX = 64;
    public int cameraTargetY = 150;
    public int tileVariant = 0;
    public int loadedTileVariant = 0;
    public int backdropVariant = 0;
    public int loadedBackdropVariant = 0;
    public int listTopY = 0;
    /**
     * Key bits read by updatePlayer: 0x1 moves left, 0x2 moves right, 0x4 jumps. keyPressed 0x10
     * attacks or uses a door, and 0x2000 changes attackMode.
     */
    public int heldKeys;
    public int keyPressed;
    /**
     * Slot 0 receives the current side's fill color in setupStage.
     */
    public int[] fillColors;
    /**
     * Counts airborne updates with jump released. At 4 it ends the direction latch.
     */
    public byte idleCounter = 0;
    public byte climbStep;
    /**
     * Left x of the last sampled tile, read by drawPlayerShadow next to tileTopY.
     */
    public int tileLeftX;
    /**
     * Set per side by setupStage.
     */
    public byte drawLayer;
    /**
     * Counts the three recovery updates that end an attack once its frame counter is done.
     */
    public byte attackRecovery;
    /**
     * Entry counts written by drawVisibleObjects: stage for dialogData, frontObjectCount for
     * objectData.
     */
    public byte stage;
    public byte frontObjectCount;
    /**
     * Set to 1 when a jump starts. While airborne with jump released it can become 2, or 4 from 3,
     * depending on jumpCount.
     */
    public byte bonusType;
    /**
     * 1 when updatePlayer moved or steered the player this call. 0 lets the walking pose drop to a
     * standing pose.
     */
    public byte horizontalInput;
    /**
     * Must be 0 for drawEffectGrow to repaint the screen. setupSide and the end of the transition
     * set it to 0.
     */
    public short effectState;
    /**
     * Disc radius of the side-switch transition. It is set to 2 at the door, doubles while growing
     * and halves while shrinking.
     */
    public int circleRadius;
    /**
     * Loop index and draw position shared by the two object draw passes.
     */
    public int objIndex;
    public int objDrawX;
    public int objDrawY;
    public int objDataIndex;

    // Tests the player box against one tile shape and returns a hit code.
    public byte checkCollision(int x, int y, byte width, byte objSpeed, byte type, byte arrID) {
        // Each object has 8 record bytes, so object 3 starts at index 24.
        attrIndex = type << 3;
        // Type 196608 uses only its spawn position, so the 4-pixel sink added below moves its
        // drawing but not its hit box. Every other type adds objDX and objDY.
        if (objTypes[type] == 196608) {
            worldX = objX[type];
            worldY = objY[type];
        } else {
            worldX = objX[type] + objDX[type];
            worldY = objY[type] + objDY[type];
        }
        // Each arrID has 4 bytes in hitBoxes: x offset, y offset, width, height. The first two are
        // added to the tile position.
        worldX += hitBoxes[(arrID << 2) + 0];
        worldY += hitBoxes[(arrID << 2) + 1];
        // Example: a probe y of 100 and a shape top of 96 give overlap 4, which with speedY 8
        // falls inside the landing window below.
        overlap = (byte) (y - worldY);
        // Flag 0x40 in byte +3 selects the crossing test that initGame gives to pickups and coins.
        // After a horizontal overlap, it returns 14 when the shape's top or bottom lies strictly
        // between y - objSpeed and y, the 30-pixel box as updateCollisions calls it.
        if ((objRecords[attrIndex + 3] & 0x40) != 0) {
            // The three tests accept the probe's left edge inside the shape, its right edge
            // inside, or the probe covering the whole shape, with ends counted as inside. A probe
            // from 10 to 26 against a shape from 20 to 24 passes only the third test.
            if ((x >= worldX && x <= (worldX + hitBoxes[(arrID << 2) + 2]))
                    || ((x + width) >= worldX && (x + width) <= (worldX + hitBoxes[(arrID << 2) + 2]))
                    || (x < worldX && (x + width) >= (worldX + hitBoxes[(arrID << 2) + 2]))) {
                if (objTypes[type] == 196609) {
                    if ((worldY < y && worldY > (y - objSpeed)) || ((worldY + hitBoxes[(arrID << 2) + 3]) < y && (worldY
                            + hitBoxes[(arrID << 2) + 3]) > (y - objSpeed))) {
                        return 14;
                    }

                } else if ((worldY < y && worldY > (y - objSpeed)) || ((worldY + hitBoxes[(arrID << 2) + 3]) < y && (worldY
                        + hitBoxes[(arrID << 2) + 3]) > (y - objSpeed))) {
                    return 14;
                }
            }
        } else if ((x >= worldX && x <= (worldX + hitBoxes[(arrID << 2) + 2]))
                || ((x + width) >= worldX && (x + width) <= (worldX + hitBoxes[(arrID << 2) + 2]))
                || (x < worldX && (x + width) >= (worldX + hitBoxes[(arrID << 2) + 2]))) {
            // Without onSpring, a player resting on a type 196608 object with speedY 0 would fail
            // the window test, since overlap 3 is not at most 0.
            onSpring = 0;
            if (objTypes[type] == 196608 && overlap <= 6 && overlap >= 0) {
                onSpring = 1;
            }
            // Landing window: the probe may sit up to speedY below the top or up to 5 pixels above
            // it. With speedY 8, overlaps from -5 to 8 are accepted.
            if ((overlap <= speedY && overlap > -6) || onSpring == 1) {
                // left starts a narrower column of half the width. For width 16 it spans
                // playerPos[0]-5 to playerPos[0]+3, so standing needs the middle of the player
                // over the shape, not just the box edge.
                int left = playerPos[0] - 5;
                // A type 65551 object takes the feet to its top and stops vertical speed without
                // the middle-column test.
                if (objTypes[type] == 65551) {
                    playerPos[1] = worldY;
                    speedY = 0;
                    return 18;
                }
                if (objTypes[type] == 65564) {
                    return 20;
                }
                if (((left + (width >> 1)) >= worldX
                        && (left + (width >> 1)) <= (worldX + hitBoxes[(arrID << 2) + 2])) || (left < worldX && (left + (width
                                >> 1)) >= (worldX + hitBoxes[(arrID << 2) + 2]))
                        || (left >= worldX && left <= (worldX + hitBoxes[(arrID << 2) + 2]))
                        || ((left >= worldX && (left + (width >> 1)) <= ((worldX + hitBoxes[(arrID << 2) + 2]))))) {
                    // These types are stood on with code 1. Type 196608 also sinks 4 pixels once,
                    // marks byte +7 as occupied and puts the feet on its top.
                    if (objTypes[type] == 65548 || objTypes[type] == 65549
                            || objTypes[type] == 65550 || objTypes[type] == 131072
                            || objTypes[type] == 196608) {
                        if (objTypes[type] == 196608) {
                            if (objDY[type] == 0) {
                                objDY[type] += 4;
                            }
                            objRecords[attrIndex + 7] = 1;
                            playerPos[1] = worldY;
                            speedY = 0;
                        }
                        // This solid only reports 19 while bombCount is above zero. applyTileEffect
                        // then spends one bomb.
                        if (objTypes[type] == 131072 && bombCount > 0) {
                            return 19;
                        }
                        return 1;

                    }
                    // For type 196615, byte +0 also picks the drawn frame, so it only damages
                    // while that offset is non-zero.
                    if (objTypes[type] == 196615) {
                        if (objRecords[attrIndex + 0] != 0) {
                            return getDamageCode(left);
                        }
                        return 0;

                    }
                    // Code 16 is treated as damage by applyTileEffect.
                    if (objTypes[type] == 262144) {
                        return 16;
                    }
                    // Any other shape flagged 0x8 lets getDamageCode choose the code, using the
                    // narrow column's x.
                    if ((objRecords[attrIndex + 3] & 8) != 0) {
                        return getDamageCode(left);
                    }
                }
            } else if ((worldY < y || worldY < (y - objSpeed)) && ((worldY
                    + hitBoxes[(arrID << 2) + 3]) > y || (worldY + hitBoxes[(arrID << 2) + 3]) > (y - objSpeed))) {
                if (objTypes[type] == 65548 || objTypes[type] == 65549 || objTypes[type] == 65550 || objTypes[type] == 131072) {
                    if (objTypes[type] == 131072 && bombCount > 0) {
                        return 19;
                    }
                    // A probe starting left of the shape puts the player to its left with code 9,
                    // which blocks walking right in updatePlayer. Otherwise the player goes to its
                    // right with code 10, which blocks walking left.
                    if (x < worldX) {
                        return (byte) (placeOnEdge(13, arrID));
                    }
                    return (byte) (placeOnEdge(12, arrID));
                }
                if (objTypes[type] == 65551) {
                    playerPos[1] = worldY;
                    speedY = 0;
                    return 18;
                }
                if (objTypes[type] == 65564) {
                    return 20;
                }
                if (objTypes[type] == 196615) {
                    if (objRecords[attrIndex + 0] != 0) {
                        return getDamageCode(x);
                    }
                    return 0;
                }
                if (objTypes[type] == 262144) {
                    return 16;
                }
                if ((objRecords[attrIndex + 3] & 8) != 0) {
                    return getDamageCode(x);
                }
            }
        }
        // 0 also covers a horizontal miss and a landing overlap whose type matches none of the
        // cases above.
        return 0;
    }

    // Moves the player beside the shape: right of it for state 12, left of it otherwise.
    public int placeOnEdge(int state, int arrID) {
        // Example: a shape at worldX 100 with width 16 puts x at 126 for state 12, so the box's
        // left edge at x - 10 meets the shape's right edge at 116. Any other state puts x at 90.
        int result;
        if (state == 12) {
            playerPos[0] = worldX + hitBoxes[(arrID << 2) + 2] + 10;
            result = 10;
        } else {
            playerPos[0] = worldX - 10;
            result = 9;
        }
        return result;
    }

    /**
     * Acts on the hit code in contacts[arrID] for the object in slot currentCell of activeObjects.
     * Codes: 14 pickups, 20 exit, 19 bomb wall, 18 door, 16 or 17 damage, 1 nothing. Any other
     * code, 0 included, releases a door or a type 196608 object the player has left.
     * updateCollisions calls it after every first-probe test, hit or not, so misses reach that
     * last branch. The parameter currentCell hides the field of the same name.
     */
    public void applyTileEffect(int currentCell, int arrID) {
        currentTile = objTypes[activeObjects[currentCell]];
        tileBase = activeObjects[currentCell] << 3;
        // Resetting the code to 0 after a pickup lets updateCollisions keep scanning as if nothing
        // was hit, and keeps a pickup from counting as ground.
        if (contacts[arrID] == 14) {
            if (currentTile == 65536 || currentTile == 65540
                    || currentTile == 65544 || currentTile == 65558
                    || currentTile == 65556 || currentTile == 65561
                    || currentTile == 65563 || currentTile == 65562) {
                if (objRecords[tileBase + 7] == 1) {
                    playSound(1, 0, soundLevel, 1);
                }

                // The reward is chosen by kind in byte +1, not by type: 1 to 4 a point for that
                // attack mode, 5 a bomb, 6 a health upgrade, 7 to 10 five points for mode kind -
                // 7.
                byte kind = objRecords[tileBase + 1];
                // Items are only taken while objRecords[+7] is 1. Taking one sets bit 0 of
                // objRecords[+3] and clears objRecords[+5].
                if (kind >= 1 && kind <= 4 && objRecords[tileBase + 7] == 1) {
                    objRecords[tileBase + 5] = 0;
                    objRecords[tileBase + 3] |= 1;
                    // Example: gemProgress 24 becomes 25, drops to 0 and raises attackPower by
                    // one, up to 3. At level 3 the points are still used up.
                    gemProgress[kind - 1]++;
                    if (gemProgress[kind - 1] >= 25) {
                        gemProgress[kind - 1] -= 25;
                        if (attackPower[kind - 1] < 3) {
                            attackPower[kind - 1]++;
                        }
                    }

                    if (currentTile == 65536) {
                        // The collectedMask bit at the item's objRecords[+4] index records that the
                        // item was taken. The key slot is picked by collectedBase plus an offset
                        // per item kind.
                        collectedMask[collectedBase + 2] |= (1 << objRecords[tileBase + 4]);
                    }
                    if (currentTile == 65540) {
                        collectedMask[collectedBase + 1] |= (1 << objRecords[tileBase + 4]);
                    }
                    if (currentTile == 65544) {
                        collectedMask[collectedBase + 0] |= (1 << objRecords[tileBase + 4]);
                    }
                } else if (kind == 5 && objRecords[tileBase + 7] == 1) {
                    objRecords[tileBase + 5] = 0;
                    objRecords[tileBase + 3] |= 1;
                    bombCount++;
                    collectedMask[collectedBase + 7] |= (1 << objRecords[tileBase + 4]);
                } else if (kind == 6 && objRecords[tileBase + 7] == 1) {
                    // Byte +5 is not cleared here, because it is this object's bit index into
                    // healthUpgradeMask. maxHealth stops at 4.
                    if (maxHealth < 4) {
                        maxHealth++;
                    }
                    objRecords[tileBase + 3] |= 1;
                    healthUpgradeMask |= (1 << objRecords[tileBase + 5]);
                } else if (kind >= 7 && kind <= 10 && objRecords[tileBase + 7] == 1) {
                    byte index = (byte) (kind - 7);
                    objRecords[tileBase + 5] = 0;
                    objRecords[tileBase + 3] |= 1;
                    gemProgress[index] += 5;
                    // As for gems, 25 points give one level and are used up.
                    if (gemProgress[index] >= 25) {
                        gemProgress[index] -= 25;
                        if (attackPower[index] < 3) {
                            attackPower[index]++;
                        }
                    }

                }
            }
            // Weapon pickups: 327682 selects attack mode 2 and 327681 mode 1, and each one adds to
            // ability, which controls mode switching in updatePlayer.
            if (currentTile == 327682 || currentTile == 327681) {
                playSound(1, 0, soundLevel, 1);
                if (currentTile == 327682) {
                    attackMode = 2;
                } else {
                    attackMode = 1;
                }

                objRecords[tileBase + 5] = 0;
                objRecords[tileBase + 3] |= 1;
                ability++;
            }
            // Coin pickup. Its bit goes into word +6, so loadLevel hides it on later loads.
            if (currentTile == 196609) {
                playSound(1, 0, soundLevel, 1);
                objRecords[tileBase + 5] = 0;
                objRecords[tileBase + 3] |= 1;
                coinsLeft--;
                // Collecting the last coin starts state 18 and screen 28. The highest open world is
                // capped at 7.
                if (coinsLeft == 0) {
                    hintId = 18;
                    nextScreen = 28;
                    activeTab = 28;
                    if (highestWorld < 7) {
                        highestWorld++;
                    }

                    levelComplete = 1;
                }
                collectedMask[collectedBase + 6] |= (1 << objRecords[tileBase + 4]);
            }
            // A health pickup is taken only while health is below maxHealth. At full health it
            // stays in place, since bit 0 is not set.
            if (currentTile == 65559) {
                if (health < maxHealth) {
                    health++;
                    objRecords[tileBase + 3] |= 1;
                    playSound(1, 0, soundLevel, 1);
                }
                if (health > maxHealth) {
                    health = maxHealth;
                }

            }
            contacts[arrID] = 0;
        } else if (contacts[arrID] == 20) {
            eventCode = 10;
            // The exit leads to screen 25 once the level is complete or while coins remain, and to
            // screen 23 only when the level is not complete and no coins remain.
            if (levelComplete == 1 || coinsLeft > 0) {
                nextScreen = 25;
                activeTab = 25;
            }
            if (levelComplete == 0 && coinsLeft == 0) {
                nextScreen = 23;
                activeTab = 23;
            }
        } else if (contacts[arrID] == 19) {
            // The wall gets the hidden bit, and its bit goes into collectedMask word +6, the word
            // coins use, so loadLevel keeps it hidden.
            bombCount--;
            objRecords[tileBase + 3] |= 1;
            contacts[arrID] = 0;
            playSound(1, 0, soundLevel, 1);
            collectedMask[collectedBase + 6] |= (1 << objRecords[tileBase + 4]);
        } else if (contacts[arrID] == 18) {
            // +7 = 1 makes drawVisibleObjects add the overlay frame. anchorY keeps this byte's
            // index so drawEffectShrink can clear it after a side switch. Code 1 then makes the
            // door count as ground in updateWorld.
            objRecords[tileBase + 7] = 1;
            anchorY = tileBase + 7;
            atDoor = 1;
            contacts[arrID] = 1;
        } else if (contacts[arrID] == 16 || contacts[arrID] == 17) {
            // While bit 0x40 is set, further damage contacts have no effect. updateWorld clears
            // the bit after hurtTimer reaches 5.
            if ((stateFlags & 0x40) == 0) {
                stateFlags |= 0x40;
                if ((stateFlags & 8) != 0) {
                    animState = 8;
                } else {
                    animState = 7;
                }
                // With crouchState 0 the damaging object stops holding the player up; with
                // crouchState 1 it still counts as ground.
                if (crouchState == 0) {
                    contacts[arrID] = 0;
                } else {
                    contacts[arrID] = 1;
                }
                // Example: health 1 drops to 0; the next hit with lives 2 leaves lives 1 and
                // refills health. Once lives falls below 0, bit 0x20 is cleared and updateWorld
                // ends the game.
                if (health > 0) {
                    health--;
                } else {
                    lives--;
                    if (lives >= 0) {
                        health = maxHealth;
                    } else {
                        stateFlags &= 0xFFDF;
                    }
                }
            }
        } else if (contacts[arrID] == 1) {
        } else {
            // Leaving a door or a spring resets its contact flag, and the spring's sink offset
            // goes back to zero.
            if (currentTile == 65551) {
                objRecords[tileBase + 7] = 0;
                atDoor = 0;
            }
            if (currentTile == 196608) {
                if (objRecords[tileBase + 7] == 1) {
                    objDY[activeObjects[currentCell]] = 0;
                    objRecords[tileBase + 7] = 0;
                }
            }
        }
    }

    /**
     * Advances the player by one physics step: the hurt and recovery timers, then either the jump
     * branch or the ground branch, item collection at the top of the box, and the landing
     * bookkeeping in groundContact. updateCollisions fills contacts[3] and [4] again after they
     * are cleared.
     */
    public void updateWorld() {
        if (animState != -1) {
            // Bit 0x40 lasts until hurtTimer reaches 5, then hands over to bit 0x80 for ten more
            // updates. In world 7, unless crouching, each of the first steps knocks the player 12
            // pixels left.
            if ((stateFlags & 0x40) != 0) {
                if (hurtTimer < 5) {
                    hurtTimer++;
                    if (currentWorld == 7 && crouchState == 0) {
                        if ((stateFlags & 8) != 0) {
                            playerPos[0] -= 12;
                        } else {
                            playerPos[0] -= 12;
                        }
                    }
                } else {
                    stateFlags &= 0xFFBF;
                    stateFlags |= 0x80;
                    hurtTimer = 0;
                    if (crouchState == 1) {
                        crouchState = 0;
                    }
                    // The game ends when lives is below 0, or is 0 with health below 0. For
                    // example, a hit at health 0 and lives 0 leaves lives at -1.
                    if ((lives == 0 && health < 0) || lives < 0) {
                        outOfLives = 1;
                        nextScreen = 26;
                        activeTab = 26;
                    }
                    if ((stateFlags & 1) != 0) {
                        setAirborneState();
                    } else {
                        setIdleState();
                    }
                }
            }
            contacts[3] = 0;
            if ((stateFlags & 0x80) != 0) {
                if (currentWorld == 7) {
                    // During recovery in world 7, contacts[3] starts at 10, which blocks walking
                    // left. Because updateCollisions runs its first probe only on a zero
                    // contacts[3], only the second probe is tested then.
                    contacts[3] = 10;
                }
                if (hurtTimer < 10) {
                    hurtTimer++;
                } else {
                    stateFlags &= 0xFF7F;
                    hurtTimer = 0;
                }
            }
            contacts[4] = 0;
            // Jump branch: objects are probed first, then the ground at where this step plus
            // gravity would put the feet.
            if ((stateFlags & 1) != 0) {
                updateCollisions();
                // Example: boundRight 320 allows x from 15 to 299. Outside that range only the
                // plain ground and side samples are taken.
                if (((playerPos[0] - 6 - 8) > 0) && ((playerPos[0] + 6 + 8) < (boundRight - 6))) {
                    contacts[0] = sampleTile(playerPos[0], playerPos[1] + speedY + gravity);
                    prevY = playerPos[1];
                    // Code 1 always puts the feet on the tile top. Code 8 does so only while
                    // falling, and also slows speedY to 1.
                    if (contacts[0] == 1 || (contacts[0] == 8 && speedY > 0)) {
                        playerPos[1] = tileTopY;
                    }
                    if (contacts[0] == 8) {
                        speedY = 1;
                    }
                    landingY = tileTopY;
                    // Moving onto the ground may drop the feet at most 8 pixels per update: prevY
                    // 100 with a tile top at 120 gives 108.
                    if ((playerPos[1] - prevY) > 8) {
                        playerPos[1] = prevY + 8;
                    }
                    resolveHorizontal();
                } else {
                    contacts[0] = sampleTile(playerPos[0], playerPos[1] + speedY);
                    resolveHorizontal();
                }
                // The step is applied in full while rising, or when the ground and first probe are
                // clear or report side code 9 or 10. Otherwise the feet move down only to
                // landingY, when that distance is within speedY: feet at 105, landingY 110 and
                // speedY 8 give 110.
                if ((contacts[0] == 0 && (contacts[3] == 0 || (contacts[3] == 9 || contacts[3] == 10))) || speedY < 0) {
                    playerPos[1] += speedY;
                } else {
                    if (((landingY - playerPos[1]) <= speedY) && ((landingY - playerPos[1]) > 0)) {
                        playerPos[1] += (landingY - playerPos[1]);
                    }

                }
                // With jumpSpeed -23 and gravity 4 the steps are -23, -19, -15, -11, -7 and -3, so
                // an unblocked jump rises 78 pixels before falling at up to maxFallSpeed 8.
                speedY += gravity;
                if (speedY > maxFallSpeed) {
                    speedY = maxFallSpeed;
                }
            } else {
                // Ground branch: the ground is sampled at the next step, and any hit puts the feet
                // on the tile top.
                if (((playerPos[0] - 6 - 8) > 0) && ((playerPos[0] + 6 + 8) < (boundRight - 6))) {
                    contacts[0] = sampleTile(playerPos[0], playerPos[1] + speedY);
                    if (contacts[0] == 1 || contacts[0] == 8 || (stateFlags & 0x800) != 0) {
                        playerPos[1] = tileTopY;
                    }
                    worldY = tileTopY;

                    // A hit is sampled again one pixel higher. If that sample also hits, its code
                    // replaces the first; if it is 0, the first code is kept.
                    byte firstHit = contacts[0];
                    if (firstHit != 0) {
                        contacts[0] = sampleTile(playerPos[0], playerPos[1] + speedY - 1);
                    }
                    if (contacts[0] == 0) {
                        contacts[0] = firstHit;
                    }
                    groundContact = 2;
                    resolveHorizontal();
                    // Code 8 underfoot is dropped when either side sample is also 8, so the player
                    // falls instead of standing on that column.
                    if (contacts[0] == 8) {
                        if (contacts[1] == 8 || contacts[2] == 8) {
                            contacts[0] = 0;
                        }
                    } else {
                        if (contacts[0] == 0) {
                            contacts[0] = firstHit;
                        }
                    }
                    // Code 2 ground damages the player. hurtTimer 5 makes bit 0x40 end on the next
                    // update, so recovery starts at once.
                    if (contacts[0] == 2 && (stateFlags & 0x40) == 0 && (stateFlags & 0x80) == 0) {
                        stateFlags |= 0x40;
                        if ((stateFlags & 8) != 0) {
                            animState = 8;
                        } else {
                            animState = 7;
                        }
                        animCounter = 0;
                        if (health > 0) {
                            health--;
                        } else {
                            lives--;
                            if (lives >= 0) {
                                health = maxHealth;
                            }
                        }
                        hurtTimer = 5;
                    }
                    updateCollisions();
                } else {
                    contacts[0] = sampleTile(playerPos[0], playerPos[1] + speedY);
                    resolveHorizontal();
                }
                // With nothing underfoot and no probe reporting code 1, the player falls. Here
                // speedY grows before the move, unlike the jump branch.
                if (contacts[0] == 0 && (stateFlags & 0x800) == 0) {
                    if (contacts[4] != 1 && (contacts[3] != 1 || (contacts[3] == 10 || contacts[3] == 9))) {
                        speedY += gravity;
                        playerPos[1] += speedY;
                        if (speedY > maxFallSpeed) {
                            speedY = maxFallSpeed;
                        }
                        // From -1, airTime first exceeds 2 on the fourth falling update, which is
                        // when the falling pose begins.
                        airTime++;
                        if (airTime > 2) {
                            stateFlags |= 0x10;
                        }
                        if ((stateFlags & 0x400) == 0 && (stateFlags & 0x10) != 0) {
                            if ((stateFlags & 8) != 0) {
                                animState = 2;
                            } else {
                                animState = 3;
                            }
                            animCounter++;
                            if (animCounter > 5) {
                                animCounter = 3;
                            }
                        }
                    }
                } else {
                    if ((stateFlags & 0x10) != 0 && (stateFlags & 0x400) == 0) {
                        animCounter = 2;
                    }
                }
            }
        }
        // Items are collected at the top of the player box, 30 pixels above the feet.
        collectItem(playerPos[0], playerPos[1] - 30);
        groundCode = contacts[0];
        // Ground means code 1, 2 or 8 underfoot, or either probe reporting 1.
        if (groundCode != 1 && groundCode != 2 && groundCode != 8 && contacts[3] != 1 && contacts[4] != 1) {
            groundContact = 0;
        } else {
            if (groundContact == 0) {
                groundContact = 1;
            } else {
                groundContact = 2;
            }
            // Only a downward speed counts as landing: bits 0x1 and 0x4 clear, the jump counters
            // reset, and on code 8 the remaining step is applied before speedY stops.
            if (speedY > 0) {
                stateFlags &= ~5;
                jumpCount = 0;
                moveLatch = 0;
                if (groundCode == 8) {
                    playerPos[1] += speedY;
                }
                speedY = 0;
            }
        }
    }

    /**
     * The player box spans playerPos[0]-10 to playerPos[0]+6 and rises 30 pixels from
     * playerPos[1]+speedY.
     */
    public void updateCollisions() {
        int i = 0;
        int j = 0;
        // In world 7, up to four boss shots are tested before the objects. They apply damage
        // directly instead of through a contact code.
        if (currentWorld == 7) {
            for (i = 0; i < 4; i++) {
                if (bossShotXs[i] != -1) {
                    j = 0;
                    // Bytes 2 and 3 of the chosen hitBoxes record give the shot's width and
                    // height.
                    if (bossStage == 2) j = 14;
                    if (bossStage == 3) j = 15;
                    int boxLeft = playerPos[0] - 10;
                    int boxTop = playerPos[1] + speedY;
                    int boxWidth = 16;
                    int boxHeight = 30;
                    // bossShotOffsets is a horizontal offset; paintHud moves it left 6 per call.
                    int shotLeft = bossShotXs[i] + bossShotOffsets[i];
                    int shotTop = bossShotY;
                    // The x tests cover the left edge inside, the right edge inside, or the box
                    // spanning the shot; the y tests need the shot top or bottom strictly within
                    // the box height.
                    if (((boxLeft >= shotLeft && boxLeft <= shotLeft + hitBoxes[(j << 2) + 2])
                            || (boxLeft + boxWidth >= shotLeft && boxLeft + boxWidth <= shotLeft + hitBoxes[(j << 2) + 2])
                            || (boxLeft < shotLeft && boxLeft + boxWidth >= shotLeft + hitBoxes[(j << 2) + 2]))
                            && ((shotTop < boxTop && shotTop > boxTop - boxHeight)
                                || (shotTop + hitBoxes[(j << 2) + 3] < boxTop && shotTop + hitBoxes[(j << 2) + 3] > boxTop - boxHeight))) {
                        // While bit 0x40 stays set no further shot hit counts, in this scan or
                        // later ones.
                        if ((stateFlags & 0x40) == 0) {
                            stateFlags |= 0x40;
                            bossShotOffsets[i] = 0;
                            bossShotXs[i] = -1;
                            if ((stateFlags & 8) != 0) stateFlags &= ~8;
                            animState = 7;
                            // Each hit costs one health; at zero, lives drop by one and health
                            // refills to maxHealth, and once lives falls below zero bit 0x20
                            // is cleared instead. E.g. health 0, lives 0: lives becomes -1
                            // and health stays 0.
                            if (health > 0) health--;
                            else {
                                lives--;
                                if (lives >= 0) health = maxHealth;
                                else stateFlags &= ~0x20;
                            }
                        }
                    }
                }
            }
        }
        // A hit on the first probe restarts the scan so the second probe can be filled
        for (currentCell = 0; currentCell < activeCount; currentCell++) {
            // Objects flagged 0x2 in byte +3, the front-layer ones, are never probed.
            if ((objRecords[(activeObjects[currentCell] << 3) + 3] & 2) == 0) {
                if (contacts[3] == 0) {
                    // The first probe uses the object's own hitBoxes record from byte +6 and
                    // passes 30, the box height, as objSpeed.
                    contacts[3] = checkCollision(playerPos[0] - 10, playerPos[1] + speedY, (byte) 16, (byte) 30, activeObjects[currentCell], objRecords[(activeObjects[currentCell] << 3) + 6]);
                    applyTileEffect(currentCell, 3);
                    if (contacts[3] != 0) {
                        // firstHitSlot keeps the position in activeObjects, not the object index,
                        // so the second probe can skip the entry the first one hit.
                        firstHitSlot = (byte) currentCell;
                        currentCell = -1;
                    }
                } else if (contacts[4] == 0 && firstHitSlot != currentCell) {
                    // The second probe, one pixel higher, is never passed to applyTileEffect.
                    // updateWorld and updatePlayer read its code only as ground (1) or a side
                    // block (9, 10).
                    contacts[4] = checkCollision(playerPos[0] - 10, playerPos[1] + speedY - 1, (byte) 16, (byte) 30, activeObjects[currentCell], objRecords[(activeObjects[currentCell] << 3) + 6]);
                }
                if (contacts[3] != 0 && contacts[4] != 0) break;
            }
        }
        // currentCell is still below activeCount here only when the scan above broke with both
        // probes set; after a full scan it equals activeCount and the pre-increment skips this
        // loop. Only entries after the breaking one are visited.
        if (++currentCell < activeCount) {
            for (; currentCell < activeCount; currentCell++) {
                currentTile = activeObjects[currentCell];
                tileBase = activeObjects[currentCell] << 3;
                // Entries after the break were not probed this update, so any type 196608 still
                // marked occupied is released and set back to its spawn height.
                if (objTypes[currentTile] == 0x30000 && objRecords[tileBase + 7] == 1) {
                    objDY[activeObjects[currentCell]] = 0;
                    objRecords[tileBase + 7] = 0;
                }
            }
        }
    }

    public void resolveHorizontal() {
        // Keeps the player's left edge, 6 pixels left of x, inside the level.
        if (playerPos[0] - 6 <= 0) playerPos[0] = 6;
        // Side samples are taken one pixel above the feet, 6 pixels to either side, or 12 on the
        // left in world 7.
        if (currentWorld == 7) contacts[1] = sampleTile(playerPos[0] - 12, playerPos[1] - 1);
        else contacts[1] = sampleTile(playerPos[0] - 6, playerPos[1] - 1);
        contacts[2] = sampleTile(playerPos[0] + 6, playerPos[1] - 1);
        // Code 8 on a side pushes the player back by 6 pixels, or 12 in world 7 while hurt or
        // recovering.
        if (contacts[1] == 8) {
            if ((currentWorld == 7) && ((stateFlags & 0x40) != 0)) playerPos[0] += 12;
            else if ((currentWorld == 7) && ((stateFlags & 0x80) != 0)) playerPos[0] += 12;
            else playerPos[0] += 6;
        }
        if (contacts[2] == 8) {
            if ((currentWorld == 7) && ((stateFlags & 0x40) != 0)) playerPos[0] -= 12;
            else if ((currentWorld == 7) && ((stateFlags & 0x80) != 0)) playerPos[0] -= 12;
            else playerPos[0] -= 6;
        }
    }

    /**
     * Prepares the switch to sideIndex. It picks the tile and backdrop variants that setupStage
     * will load and moves collectedBase to the new side's words. It also sets colorLevel for the
     * fade in drawEffectGrow: 0 rising toward white for side 0, 255 falling toward black for side
     * 1. Bit 0x20 stays clear until drawEffectShrink finishes.
     */
    public void setupSide() {
        // sideStyles has 6 entries per world and 3 per side: currentWorld 3, sideIndex 1
        // reads entries 15 and 16.
        tileVariant = sideStyles[sideIndex * 3 + ((currentWorld - 1) * 6) + 0];
        backdropVariant = sideStyles[sideIndex * 3 + ((currentWorld - 1) * 6) + 1];
        // Same collectedMask layout as loadLevel: 16 words per world, 8 per side;
        // currentWorld 3, sideIndex 1 gives 40.
        collectedBase = (byte) ((sideIndex << 3) + ((currentWorld - 1) << 4));
        if (sideIndex == 0) colorLevel = 0;
        else colorLevel = 255;
        stateFlags &= ~0x20;
    }

    public void setIdleState() {
        // Walking pose for the current facing, starting at its first frame.
        animCounter = 0;
        if ((stateFlags & 8) != 0) animState = 0;
        else animState = 1;
    }

    public void setAirborneState() {
        // Airborne pose for the current facing, starting at its first frame.
        animCounter = 0;
        if ((stateFlags & 8) != 0) animState = 2;
        else animState = 3;
    }

    /**
     * Reads hitBoxes and hintStringIds, then the current world's block of D9: counts, each side's
     * positions and 8-byte records, the patrol entries, and the trailing objectData bytes.
     * collectedMask and currentWorld must be set first, because items already taken are hidden
     * again while reading.
     */
    public void loadLevel() {
        int colPos;
        InputStream dataStream = openResource("D10");

        // 64 bytes hold 16 hitBoxes records of 4 bytes each.
        hitBoxes = new byte[64];
        readBytes(dataStream, hitBoxes, 0, 64);
        closeStream(dataStream);
        hintStringIds = new int[19];
        dataStream = openResource("D11");
        readInts(dataStream, hintStringIds, 0, 19);
        closeStream(dataStream);
        dataStream = openResource("D9");
        // Byte offset of each level's block in D9. A currentWorld outside 1..7 skips nothing and
        // reads the first block.
        if (currentWorld == 1) skipBytes(dataStream, 0);
        else if (currentWorld == 2) skipBytes(dataStream, 308);
        else if (currentWorld == 3) skipBytes(dataStream, 1338);
        else if (currentWorld == 4) skipBytes(dataStream, 2446);
        else if (currentWorld == 5) skipBytes(dataStream, 3680);
        else if (currentWorld == 6) skipBytes(dataStream, 5052);
        if (currentWorld == 7) skipBytes(dataStream, 6448);
        // Sides 0 and 1 each give their object count and their patrol entry count.
        side0ObjectCount = readShort(dataStream);
        side0PatrolCount = readShort(dataStream);
        side1ObjectCount = readShort(dataStream);
        side1PatrolCount = readShort(dataStream);

        // Each object has an 8-byte record in objRecords at index << 3; each patrol entry has 5
        // shorts in patrolRanges.
        objRecords = new byte[(side0ObjectCount + side1ObjectCount) << 3];
        patrolRanges = new short[(side0PatrolCount + side1PatrolCount) * 5];
        // tileBase briefly holds the total object count to size the per-object arrays.
        tileBase = side0ObjectCount + side1ObjectCount;
        objTypes = new int[tileBase];
        objX = new short[tileBase];
        objY = new short[tileBase];
        objDX = new short[tileBase];
        objDY = new short[tileBase];

        // Part 0 fills objects 0..side0ObjectCount-1 and part 1 follows; collectedBase picks the
        // collectedMask block for each part.
        for (colPos = 0; colPos < 2; colPos++) {
            if (colPos == 0) {
                objectStart = 0;
                objectEnd = side0ObjectCount;
                collectedBase = (byte) ((currentWorld - 1) << 4);
            } else {
                objectStart = side0ObjectCount;
                objectEnd = side0ObjectCount + side1ObjectCount;
                collectedBase = (byte) ((1 << 3) + ((currentWorld - 1) << 4));
            }
            for (currentCell = objectStart; currentCell < objectEnd; currentCell++) {
                objX[currentCell] = readShort(dataStream);
                objY[currentCell] = readShort(dataStream);
                tileBase = currentCell << 3;
                objRecords[tileBase + 0] = readByte(dataStream);
                objRecords[tileBase + 1] = readByte(dataStream);
                objRecords[tileBase + 2] = readByte(dataStream);
                // Byte +7 takes on another meaning in initGame, so the full type is built here
                // while both bytes still hold load data.
                objTypes[currentCell] = objRecords[(currentCell << 3) + 2];
                objRecords[tileBase + 3] = readByte(dataStream);
                objRecords[tileBase + 4] = readByte(dataStream);
                objRecords[tileBase + 5] = readByte(dataStream);
                objRecords[tileBase + 6] = readByte(dataStream);
                objRecords[tileBase + 7] = readByte(dataStream);
                objTypes[currentCell] += objRecords[tileBase + 7] << 16;
                // Items taken on an earlier load get bit 0 in byte +3. The lookup uses the same
                // word offsets applyTileEffect writes: +0 for 65544, +1 for 65540, +2 for 65536,
                // +6 for coins and bomb walls, +7 for bombs.
                if ((objTypes[currentCell] == 0x10008) && ((collectedMask[collectedBase + 0] & (1 << objRecords[tileBase + 4])) != 0)) objRecords[tileBase + 3] |= 1;
                if ((objTypes[currentCell] == 0x10000) && ((collectedMask[collectedBase + 2] & (1 << objRecords[tileBase + 4])) != 0)) objRecords[tileBase + 3] |= 1;
                if ((objTypes[currentCell] == 0x10004) && ((collectedMask[collectedBase + 1] & (1 << objRecords[tileBase + 4])) != 0)) objRecords[tileBase + 3] |= 1;
                if ((objTypes[currentCell] == 0x10008 + 4) && ((collectedMask[collectedBase + 4] & (1 << objRecords[tileBase + 4])) != 0)) objRecords[tileBase + 3] |= 1;
                if ((objTypes[currentCell] == 0x10008 + 5) && ((collectedMask[collectedBase + 5] & (1 << objRecords[tileBase + 4])) != 0)) objRecords[tileBase + 3] |= 1;
                if ((objTypes[currentCell] == 0x10008 + 6 || objTypes[currentCell] == 0x10008 + 0xC) && ((collectedMask[collectedBase + 7] & (1 << objRecords[tileBase + 4])) != 0)) objRecords[tileBase + 3] |= 1;
                if ((objTypes[currentCell] == 0x20000 || objTypes[currentCell] == 0x30001) && ((collectedMask[collectedBase + 6] & (1 << objRecords[tileBase + 4])) != 0)) objRecords[tileBase + 3] |= 1;
            }
            if (colPos == 0) {
                patrolStart = 0;
                patrolEnd = side0PatrolCount;
            } else {
                patrolStart = side0PatrolCount;
                patrolEnd = side0PatrolCount + side1PatrolCount;
            }
            // Only slots 0, 2 and 4 of each 5-short entry are read. Slots 1 and 3 stay zero from
            // the array allocation.
            for (currentCell = patrolStart; currentCell < patrolEnd; currentCell++) {
                patrolRanges[currentCell * 5 + 0] = readShort(dataStream);
                patrolRanges[currentCell * 5 + 2] = readShort(dataStream);
                patrolRanges[currentCell * 5 + 4] = readShort(dataStream);
            }
        }
        // The count is followed by count times 8 bytes.
        objectDataCount = readShort(dataStream);
        objectData = new byte[objectDataCount << 3];
        readBytes(dataStream, objectData, 0, objectDataCount << 3);
        closeStream(dataStream);
    }

    /**
     * Stores the base frame ids that drawPlayerSprite adds animCounter to for each pose.
     */
    public void setPlayerFrames(int standLeft, int standRight, int walkRight, int walkLeft, int airLeft, int airRight, int hurtLeft, int hurtRight) {
        standLeftFrame = standLeft;
        standRightFrame = standRight;
        walkRightFrame = walkRight;
        walkLeftFrame = walkLeft;
        airLeftFrame = airLeft;
        airRightFrame = airRight;
        hurtLeftFrame = hurtLeft;
        hurtRightFrame = hurtRight;
    }

    public void initDefaults() {
        // Movement and animation tuning, restored on every initGame; updateWorld shows the jump
        // height these values give.
        jumpSpeed = -23;
        gravity = 4;
        maxFallSpeed = 8;
        setPlayerFrames(1, 0, 7, 2, 18, 12, 41, 39);
        walkFrameLast = 4;
        bossPhase = 4;
        fireRate = 6;
        bulletSpeed = 6;
        hurtFrameLast = 1;
        ammoType = 1;
    }

    /**
     * Range is inclusive: cameraX 100 accepts 12..276.
     */
    public int isOnScreen(int ex) {
        if (ex < cameraX - 88) return 0;
        if (ex > cameraX + 88 + 88) return 0;
        return 1;
    }

    /**
     * Resets per-life state and rebuilds each object's runtime state from the records loadLevel
     * read, so loadLevel must run first. It marks pickups, enemies and hidden objects, counts
     * coins, fills the first active list, sets up world 7's boss slots and spawns the player on
     * side 0.
     */
    public void initGame() {
        // speedY starts at gravity, so the first update moves the player down onto the ground.
        speedY = gravity;
        playerPos = new int[2];
        contacts = new byte[5];
        particleDxs = new byte[3];
        particleDys = new byte[3];
        shotXs = new int[2];
        shotYs = new int[2];
        shotSpeeds = new int[2];
        coinsLeft = 0;
        moveLatch = 0;
        outOfLives = 0;
        hintId = 0;
        stateFlags = 0;
        animCounter = 0;
        animState = 1;
        activeCount = 0;
        spawnObject = 0;
        animTimer = 0;
        crouchState = 0;
        dashTimer2 = 0;
        levelComplete = 0;
        attackMode = 0;
        circleShrinking = 1;
        circleGrowing = 0;
        bgOffsetX = 0;
        coinsCollected = 0;
        anchorY = 0;
        // A hintProgress of 4 starts the level with four coins collected.
        if (hintProgress == 4) {
            coinsCollected = 4;
        }
        stateFlags |= 0x20;
        // Object indices are stored as bytes in activeObjects, so at most 30 may be listed and
        // indices above 127 turn negative.
        activeObjects = new byte[30];
        dialogData = new byte[30];
        bossMarkers = new int[4];
        bossObjects = new int[4 + 1];
        bossShotXs = new short[4];
        bossShotOffsets = new short[4];
        bossShotFrame = 0;
        bossShotTrailFrame = 1;
        gameWon = 0;
        idleCounter2 = 0;
        attackPoseTimer = 0;
        initDefaults();

        for (currentCell = 0; currentCell < side0ObjectCount + side1ObjectCount; currentCell++) {
            // Runtime offsets and frame offsets are cleared. From here on, byte +7 no longer holds
            // the high type part and serves as a state flag.
            objDX[currentCell] = 0;
            objDY[currentCell] = 0;
            anchorX = currentCell << 3;
            objRecords[anchorX + 0] = 0;
            // Types 65548 to 65550 are active damaging objects. The pickup list below gets the
            // 0x40 crossing test and +7 = 1, the state applyTileEffect needs before it takes an
            // item.
            if (objTypes[currentCell] == 0x10008 + 4) {
                objRecords[anchorX + 7] = 1;
                objRecords[anchorX + 3] |= 0x08;
            } else if (objTypes[currentCell] == 0x10008 + 5) {
                objRecords[anchorX + 7] = 1;
                objRecords[anchorX + 3] |= 0x08;
            } else if (objTypes[currentCell] == 0x10008 + 6) {
                objRecords[anchorX + 7] = 1;
                objRecords[anchorX + 3] |= 0x08;
            } else if (objTypes[currentCell] == 0x10000 || objTypes[currentCell] == 0x10004 || objTypes[currentCell] == 0x10008 || objTypes[currentCell] == 0x10008 + 0xC || objTypes[currentCell] == 0x10008 + 0xE || objTypes[currentCell] == 0x10019 || objTypes[currentCell] == 0x1001B || objTypes[currentCell] == 0x1001A) {
                objRecords[anchorX + 7] = 1;
                objRecords[anchorX + 3] |= 0x40;
            } else {
                // Every other type gets +7 and the kind in +1 cleared, so it gives no pickup
                // reward.
                objRecords[anchorX + 7] = 0;
                objRecords[anchorX + 1] = 0;
            }
            // These types get a kind in +1 and the damaging bit 0x8. 196619 and 262144 also reset
            // +4 to 0, and 262144 clears +7.
            if (objTypes[currentCell] == 0x20001) {
                objRecords[anchorX + 1] = 1;
                objRecords[anchorX + 3] |= 0x08;
            }
            if (objTypes[currentCell] == 0x30003) {
                objRecords[anchorX + 1] = 1;
                objRecords[anchorX + 3] |= 0x08;
            }
            if (objTypes[currentCell] == 0x3000B) {
                objRecords[anchorX + 1] = 3;
                objRecords[anchorX + 4] = 0;
                objRecords[anchorX + 3] |= 0x08;
            }
            if (objTypes[currentCell] == 0x30003 + 4) {
                objRecords[anchorX + 1] = 3;
                objRecords[anchorX + 3] |= 0x08;
            }
            if (objTypes[currentCell] == 0x20001 + 4) {
                objRecords[anchorX + 1] = 2;
                objRecords[anchorX + 3] |= 0x08;
            }
            if (objTypes[currentCell] == 0x40000) {
                objRecords[anchorX + 1] = 4;
                objRecords[anchorX + 4] = 0;
                objRecords[anchorX + 3] |= 0x08;
                objRecords[anchorX + 7] = 0;
            }
            // Damaging objects are shown again on every new life, except types 65548 to 65550,
            // which keep any hidden bit loadLevel restored.
            if ((objRecords[anchorX + 3] & 8) != 0 && objTypes[currentCell] != 0x10008 + 4 && objTypes[currentCell] != 0x10008 + 5 && objTypes[currentCell] != 0x10008 + 6) {
                objRecords[anchorX + 3] &= ~0x01;
            }
            // Weapon pickups and type 65559 use the crossing test. With ability 1, type 327682 is
            // hidden; with ability 2, both weapons are hidden.
            if (objTypes[currentCell] == 0x50002 || objTypes[currentCell] == 0x50001 || objTypes[currentCell] == 0x10008 + 0xF) {
                objRecords[anchorX + 3] |= 0x40;
                if (ability == 1 && objTypes[currentCell] == 0x50002) {
                    objRecords[anchorX + 3] |= 1;
                }
                if (ability == 2 && (objTypes[currentCell] == 0x50002 || objTypes[currentCell] == 0x50001)) {
                    objRecords[anchorX + 3] |= 1;
                }
            }
            // coinsLeft counts only coins not taken yet, so a reloaded level needs only the
            // remaining ones.
            if (objTypes[currentCell] == 0x30001 && (objRecords[anchorX + 3] & 1) == 0) {
                objRecords[anchorX + 3] |= 0x40;
                coinsLeft++;
            }
            // This first list uses only isOnScreen on the spawn x, without the flag and window
            // checks of collectVisible.
            if (isOnScreen(objX[currentCell]) != 0) {
                activeObjects[activeCount] = (byte) currentCell;
                activeCount++;
            }
            // Type -1 marks the spawn point, kept in spawnObject; it is hidden, as is type -2.
            if (objTypes[currentCell] == -1) {
                spawnObject = (byte) currentCell;
                objRecords[anchorX + 3] |= 0x01;
            }
            if (objTypes[currentCell] == -2) {
                objRecords[anchorX + 3] |= 0x01;
            }
            if (objTypes[currentCell] == 0x10008 + 0xE) {
                // Byte 5 is kept only for this type, as a bit index into healthUpgradeMask.
                if ((healthUpgradeMask & (1 << objRecords[anchorX + 5])) != 0) {
                    objRecords[anchorX + 3] |= 1;
                }
            } else {
                objRecords[anchorX + 5] = 0;
            }
        }

        // Part 0 objects fill even slots from 0, part 1 odd slots from 1. With 4 slots in
        // bossMarkers and 5 in bossObjects, part 0 may hold at most 2 markers and 3 boss objects,
        // part 1 at most 2 of each.
        if (currentWorld == 7) {
            byte biPos = 0;
            byte tiPos = 0;
            for (currentCell = 0; currentCell < side0ObjectCount + side1ObjectCount; currentCell++) {
                if (objTypes[currentCell] == 0x10008 + 7) {
                    bossMarkers[biPos] = currentCell;
                    biPos += 2;
                }
                if (objTypes[currentCell] == 0x40000) {
                    bossObjects[tiPos] = currentCell;
                    tiPos += 2;
                }
                if (currentCell == side0ObjectCount - 1) {
                    biPos = 1;
                    tiPos = 1;
                }
            }
            bossStage = 0;
            // Only slot 0 of each starts shown; slots 1 to 3, and boss slot 4, start hidden.
            objRecords[(bossMarkers[0] << 3) + 3] &= ~0x01;
            objRecords[(bossObjects[0] << 3) + 3] &= ~0x01;
            for (currentCell = 0; currentCell < 4; currentCell++) {
                // -1 in bossShotXs marks a free slot.
                bossShotXs[currentCell] = -1;
                bossShotOffsets[currentCell] = 0;
            }
            for (currentCell = 1; currentCell < 4; currentCell++) {
                objRecords[(bossMarkers[currentCell] << 3) + 3] |= 0x01;
                objRecords[(bossObjects[currentCell] << 3) + 3] |= 0x01;
            }
            objRecords[(bossObjects[4] << 3) + 3] |= 0x01;
        }

        // The player starts 22 pixels below the spawn object's y, and the camera target matches.
        // setScroll is given a point another 22 lower.
        cameraTargetX = playerPos[0] = objX[spawnObject];
        cameraTargetY = playerPos[1] = objY[spawnObject] + 22;
        setScroll(cameraTargetX, cameraTargetY + 22);
        redrawTiles();
        // Play always starts on side 0. The loaded variants are set to 0, so a later setupStage
        // loads any side whose variant is not 0.
        sideIndex = 0;
        objectStart = 0;
        objectEnd = side0ObjectCount;
        collectedBase = (byte) ((currentWorld - 1) << 4);
        atDoor = 0;
        patrolStart = 0;
        patrolEnd = side0PatrolCount;
        loadedTileVariant = 0;
        loadedBackdropVariant = 0;
        // -1 marks both attack hit-area slots as unused.
        shotXs[0] = -1;
        shotYs[0] = -1;
        shotXs[1] = -1;
        shotYs[1] = -1;
        burstFrame = 0;
        listTopY = 0;
    }

    /**
     * Rebuilds activeObjects from objectStart..objectEnd-1, using positions plus their runtime
     * offsets; objects with bit 0, 1 or 2 of byte 3 set are left out.
     */
    public void collectVisible() {
        activeCount = 0;
        for (currentCell = objectStart; currentCell < objectEnd; currentCell++) {
            worldX = objX[currentCell] + objDX[currentCell];
            worldY = objY[currentCell] + objDY[currentCell];
            // Example: with the player at x 200, normal worlds keep x 73 to 231 and world 7 keeps
            // 73 to 263, both within 143 pixels of the player's y.
            if (worldX < playerPos[0] + 16 * 4 && worldY > playerPos[1] - 16 * 9 && worldY < playerPos[1] + 16 * 9) {
                tileBase = currentCell << 3;
                if ((objRecords[tileBase + 3] & 1) == 0 && (objRecords[tileBase + 3] & 0x04) == 0) {
                    if (currentWorld == 7) {
                        if (worldX > playerPos[0] - 128 && worldX < playerPos[0] + 128) {
                            if ((objRecords[tileBase + 3] & 2) == 0) {
                                activeObjects[activeCount] = (byte) currentCell;
                                activeCount++;
                            }
                        }
                    } else if (worldX > playerPos[0] - 128 && worldX < playerPos[0] + 32) {
                        if ((objRecords[tileBase + 3] & 2) == 0) {
                            activeObjects[activeCount] = (byte) currentCell;
                            activeCount++;
                        }
                    }
                }
            }
        }
    }

    /**
     * In state 7 this also moves the boss shots, so their speed follows the number of calls.
     */
    public void paintHud() {
        // Frame ids are fixed numbers, and the digit frames are 327691 plus the digit. The HUD
        // shows the attack mode icon, its power pips 11 pixels apart, gemProgress as two digits,
        // lives, health marks 9 pixels apart, the ones digit of coinsLeft and bombCount.
        int baseX = 54, baseY = 2;
        drawFrameRegion(baseX, baseY, 327683, screenGraphics, backGraphics);
        drawFrameRegion(baseX, baseY, 327680 + attackMode, screenGraphics, backGraphics);
        for (currentCell = 0; currentCell < attackPower[attackMode]; currentCell++) {
            drawFrameRegion(baseX + 26 + currentCell * 11, baseY, 327684 + attackMode, screenGraphics, backGraphics);
        }
        drawFrameRegion(baseX + 25, baseY + 10, 327687 + attackMode, screenGraphics, backGraphics);
        // Example: gemProgress 17 draws frames 327692 and 327698.
        int gemTens = gemProgress[attackMode] / 10;
        drawFrameRegion(baseX + 43, baseY + 9, 327691 + gemTens, screenGraphics, backGraphics);
        drawFrameRegion(baseX + 52, baseY + 9, 327691 + (gemProgress[attackMode] - gemTens * 10), screenGraphics, backGraphics);
        drawFrameRegion(0, 0, 327702, screenGraphics, backGraphics);
        // Negative lives draw the same frame as 0.
        if (lives < 0) drawFrameRegion(23, 4, 327691, screenGraphics, backGraphics);
        else drawFrameRegion(23, 4, 327691 + lives, screenGraphics, backGraphics);
        int barOffset = 0;
        // Filled marks up to health, empty marks from there up to maxHealth: health 2 with
        // maxHealth 4 draws two of each. Negative health draws no marks.
        if (health >= 0) {
            for (currentCell = 0; currentCell < health; currentCell++) {
                drawFrameRegion(barOffset + 4 + currentCell * 9, 28, 327703, screenGraphics, backGraphics);
            }
            for (currentCell = health; currentCell < maxHealth; currentCell++) {
                drawFrameRegion(barOffset + 4 + currentCell * 9, 28, 327704, screenGraphics, backGraphics);
            }
        }
        int coinX = 152;
        drawFrameRegion(coinX, baseY, 327701, screenGraphics, backGraphics);
        // Only the ones digit is drawn: coinsLeft 23 draws 327694.
        int coinTens = coinsLeft / 10;
        drawFrameRegion(coinX - 8, baseY, 327691 + (coinsLeft - coinTens * 10), screenGraphics, backGraphics);
        int bombX = 157,
                bombY = 27;
        drawFrameRegion(bombX, bombY, 327690, screenGraphics, backGraphics);
        drawFrameRegion(bombX - 12, bombY, 327691 + bombCount, screenGraphics, backGraphics);
        if (currentWorld == 7) {
            for (enemyIndex = 0; enemyIndex < 4; enemyIndex++) {
                if (bossShotXs[enemyIndex] != -1) {
                    // Stage 3 shots step 6 left per call, cycle frames 0 to 2 with a trail 16
                    // pixels behind, and are freed once the offset passes -128, at -132. Other
                    // stages draw one frame and travel until the offset passes -255.
                    if (bossStage == 3) {
                        if (bossShotOffsets[enemyIndex] > -128) bossShotOffsets[enemyIndex] -= 6;
                        else {
                            bossShotOffsets[enemyIndex] = 0;
                            bossShotXs[enemyIndex] = -1;
                        }
                        if (bossShotFrame < 2) bossShotFrame++;
                        else bossShotFrame = 0;
                        if (bossShotTrailFrame < 2) bossShotTrailFrame++;
                        else bossShotTrailFrame = 0;
                        drawFrameRegion((bossShotXs[enemyIndex] - cameraX) + bossShotOffsets[enemyIndex], bossShotY - cameraY, 262151 + bossShotFrame, screenGraphics, backGraphics);
                        drawFrameRegion((bossShotXs[enemyIndex] - 16 - cameraX) + bossShotOffsets[enemyIndex], bossShotY - cameraY, 262151 + bossShotTrailFrame, screenGraphics, backGraphics);
                    } else {
                        if (bossShotOffsets[enemyIndex] > -255) bossShotOffsets[enemyIndex] -= 6;
                        else {
                            bossShotOffsets[enemyIndex] = 0;
                            bossShotXs[enemyIndex] = -1;
                        }
                        drawFrameRegion((bossShotXs[enemyIndex] - cameraX) + bossShotOffsets[enemyIndex], bossShotY - cameraY, 262150, screenGraphics, backGraphics);
                    }
                }
            }
        }
    }

    /**
     * Draws the current side's objects near the camera in the back layer and queues those flagged
     * 0x2 in byte +3 into objectData for drawFrontObjects.
     */
    public void drawVisibleObjects()
    {
        frontObjectCount = 0;
        stage = 0;

        for (objIndex = objectStart; objIndex < objectEnd; ++objIndex)
        {
            // The range test below is decided by its tighter bounds: x within 259 of cameraX and y
            // from cameraY - 145 to cameraY + 219. With cameraX 100, x may be from -159 to 359.
            objDrawX = objX[objIndex];
            objDrawY = objY[objIndex];

			// Add entity draw offsets.
            objDrawX += objDX[objIndex];
            objDrawY += objDY[objIndex];

			// Draw only if inside range.
            if (objDrawY < cameraY + 220 && objDrawY > cameraY - 146 && objDrawX < cameraX + 352 && objDrawX > cameraX - 352 && objDrawX > cameraX - 260 && objDrawX < cameraX + 260)
            {
                // objRecords holds 8 bytes per object. For object 5 that is bytes 40 to 47: +0 is
                // the frame offset, +3 the flags, +7 the overlay frame offset.
                objDataIndex = (objIndex << 3);

				// Objects with bit 2 set are deferred to the front pass.
                if ((objRecords[objDataIndex + 3] & 0x2) == 0)
                {

					// Draw tile.
                    if ((objRecords[objDataIndex + 3] & 0x1) == 0)
                    {

						// Skip tiles with invisible bit set.
                        if ((objRecords[objDataIndex + 3] & 0x1) == 0)
                        {
                            // The frame id is the object's type plus its byte +0 offset.
                            drawFrameRegion(objDrawX - cameraX, objDrawY - cameraY, objTypes[objIndex] + objRecords[objDataIndex + 0], screenGraphics, backGraphics);

							// This object type draws a second frame on top.
                            if (objTypes[objIndex] == 65551 && objRecords[objDataIndex + 7] == 1)
                            {
                                // Byte +7 is 1 here, so the overlay frame is the type plus 1.
                                drawFrameRegion(objDrawX - cameraX, objDrawY - cameraY, objTypes[objIndex] + objRecords[objDataIndex + 7], screenGraphics, backGraphics);
                            }
                        }
                        // dialogData and objectData collect the indices drawn now and those left
                        // for drawFrontObjects. stage and frontObjectCount count them and are reset
                        // at the top of every call.
                        dialogData[stage] = (byte) objIndex;
                        ++stage;
                    }
                }
                else
                {
					// Store tile for deferred drawing.
                    objectData[frontObjectCount] = (byte)objIndex;
                    ++frontObjectCount;
                }
            }
        }
    }

    public void drawFrontObjects()
    {
        // This reads frontObjectCount and objectData as drawVisibleObjects left them, so it must
        // run after that method in the same frame.
        for (objIndex = 0; objIndex < frontObjectCount; ++objIndex)
        {
            // Only entries still flagged 0x2 are drawn, at spawn position plus runtime offsets.
            if ((objRecords[(objectData[objIndex] << 3) + 3] & 0x2) != 0)
            {
                objDrawX = objX[objectData[objIndex]];
                objDrawY = objY[objectData[objIndex]];

				// Add entity draw offsets.
                objDrawX += objDX[objectData[objIndex]];
                objDrawY += objDY[objectData[objIndex]];
                drawFrameRegion(objDrawX - cameraX, objDrawY - cameraY, objTypes[objectData[objIndex]] + objRecords[(objectData[objIndex] << 3) + 0], screenGraphics, backGraphics);
            }
        }
    }

    /**
     * Drops the level and player arrays, unloads sheets 0, 1, 2, 3 and 5, text tables 2 and 3, the
     * tile set and the sprites, then requests garbage collection. The update and draw methods here
     * need these arrays, so they must be rebuilt, as loadLevel and initGame do for most of them,
     * before they run again.
     */
    public void releaseResources()
    {
        playerPos = null;
        contacts = null;
        activeObjects = null;
        objectData = null;
        dialogData = null;
        patrolRanges = null;
        objRecords = null;
        objTypes = null;
        objX = null;
        objY = null;
        objDX = null;
        objDY = null;
        hitBoxes = null;
        hintStringIds = null;
        shotXs = null;
        shotYs = null;
        shotSpeeds = null;
        sideStyles = null;
        bossMarkers = null;
        bossObjects = null;
        bossShotXs = null;
        bossShotOffsets = null;
        particleDxs = null;
        particleDys = null;
        unloadSheet(0);
        unloadSheet(1);
        unloadSheet(2);
        unloadSheet(3);
        unloadSheet(5);
        unloadTextTable(2);
        unloadTextTable(3);
        resetTileSet();
        releaseSprites();
        System.gc();
    }

    /**
     * Turns heldKeys and keyPressed into one step of input: walking or steering 6 pixels, starting
     * a jump, switching attack mode, attacking or using a door, and dropping from walking to
     * standing poses. It reads the contacts left by the last updateWorld, so side codes 8, 9 and
     * 10 decide whether a step is allowed.
     */
    public void updatePlayer()
    {
        horizontalInput = 0;
        // heldKeys bit 0x4 with 0x2 latches rightward movement (moveLatch = 3), and with 0x1
        // latches leftward movement (moveLatch = 1). stateFlags bit 8 is set for leftward facing
        // and cleared for rightward facing.
        if ((heldKeys & 0x4) == 0 && (stateFlags & 1) != 0)
        {
            // While airborne with jump released, bonusType 1 becomes 2 once jumpCount is 2, and 3
            // becomes 4 under the same condition.
            if (bonusType == 1)
            {
                if (jumpCount == 2)
                {
                    bonusType = 2;
                }
                else
                {
                    bonusType = 1;
                }
            }
            if (bonusType == 3 && jumpCount == 2)
            {
                bonusType = 4;
            }
            ++idleCounter;
        }
        if ((heldKeys & 0x4) != 0 && (heldKeys & 0x2) != 0)
        {
            stateFlags &= 0xFFFFFFF7;
            moveLatch = 3;
            idleCounter = 0;
        }
        else if ((heldKeys & 0x4) != 0 && (heldKeys & 0x1) != 0)
        {
            stateFlags |= 8;
            moveLatch = 1;
            idleCounter = 0;
        }
        // The direction latch ends on the fourth such airborne update after the last
        // jump-with-direction, and the jump bit is cleared from heldKeys as well.
        if (idleCounter == 4)
        {
            moveLatch = 0;
            heldKeys &= 0xFFFFFFFB;
        }
        // The right branch needs neither the left key nor latch 1. The else branch below therefore
        // runs for the left key or latch 1, so left wins when both directions are held.
        if ((heldKeys & 0x1) == 0 && moveLatch != 1)
        {
            if ((heldKeys & 0x2) != 0 || moveLatch == 3)
            {
                horizontalInput = 1;
                stateFlags &= 0xFFFFFFF7;
                if (moveLatch == 1)
                {
                    moveLatch = 0;
                }
                // Example: boundRight 320 allows a step while x is below 308; otherwise x is held
                // at 314.
                if (playerPos[0] + 6 < boundRight - 6)
                {
                    if (animState == 1 || animState == 0 || animState == 12 || animState == 13)
                    {
                        animState = 1;
                        // The walk frame cycles from 0 through walkFrameLast inclusive. For
                        // example, walkFrameLast = 3 gives 0, 1, 2, 3, 0.
                        if (animCounter < walkFrameLast)
                        {
                            ++animCounter;
                        }
                        else
                        {
                            animCounter = 0;
                        }
                        if ((stateFlags & 0x10) != 0)
                        {
                            stateFlags &= 0xFFFFFFEF;
                            airTime = -1;
                            animCounter = 0;
                        }
                        moveLatch = 0;
                        if ((contacts[2] != 8 && contacts[3] != 9 && contacts[4] != 9) || contacts[0] == 8)
                        {
                            playerPos[0] += 6;
                        }
                    }
                    // In the air the player steers at the same 6 pixels. On landing frame 1,
                    // outside a jump and with groundContact 2, the pose turns into walking
                    // instead.
                    if (animState == 2 || animState == 3)
                    {
                        if (animCounter == 1 && (stateFlags & 1) == 0)
                        {
                            if (groundContact == 2)
                            {
                                animState = 1;
                                animCounter = 0;
                                stateFlags &= 0xFFFFFFEF;
                                airTime = -1;
                            }
                            else if ((contacts[3] != 9 && contacts[2] != 8 && contacts[4] != 9) || contacts[0] == 8)
                            {
                                stateFlags &= 0xFFFFFFF7;
                                stateFlags &= 0xFFFFFFEF;
                                animState = 3;
                                playerPos[0] += 6;
                            }
                        }
                        else
                        {
                            stateFlags &= 0xFFFFFFF7;
                            animState = 3;
                            if ((contacts[3] != 9 && contacts[2] != 8 && contacts[4] != 9) || contacts[0] == 8)
                            {
                                playerPos[0] += 6;
                            }
                        }
                    }
                }
                else
                {
                    playerPos[0] = boundRight - 6;
                    if ((stateFlags & 0x1) == 0)
                    {
                        animCounter = 0;
                    }
                }
            }
        }
        else
        {
            horizontalInput = 1;
            stateFlags |= 8;
            if (moveLatch == 3)
            {
                moveLatch = 0;
            }
            // Mirror of the right edge: x never goes below 6, so the left edge stays at 0 or more.
            if (playerPos[0] - 6 <= 0)
            {
                playerPos[0] = 6;
            }
            if (playerPos[0] - 6 > 0)
            {
                if (animState == 0 || animState == 1 || animState == 12 || animState == 13)
                {
                    if ((stateFlags & 16) != 0)
                    {
                        stateFlags &= 0xFFFFFFEF;
                        airTime = -1;
                        animCounter = 0;
                    }
                    animState = 0;
                    moveLatch = 0;
                    if (animCounter < walkFrameLast)
                    {
                        ++animCounter;
                    }
                    else
                    {
                        animCounter = 0;
                    }
					 // Check for horizontal collisions if within level boundary.
                    if ((contacts[1] != 8 && contacts[3] != 10 && contacts[4] != 10) || contacts[0] == 8)
                    {
                        playerPos[0] -= 6;
                    }
                }
                if (animState == 2 || animState == 3)
                {
                    if (animCounter == 1 && (stateFlags & 1) == 0)
                    {
                        if (groundContact == 2)
                        {
                            animState = 0;
                            animCounter = 0;
                            stateFlags &= 0xFFFFFFEF;
                            airTime = -1;
                        }
                        else if (contacts[3] != 10 && contacts[1] != 8 && contacts[4] != 10)
                        {
                            animState = 2;
                            stateFlags |= 8;
                            playerPos[0] -= 6;
                        }
                    }
                    else
                    {
                        animState = 2;
                        stateFlags |= 8;
                        if (contacts[3] != 10 && contacts[1] != 8 && contacts[4] != 10)
                        {
                            playerPos[0] -= 6;
                        }
                    }
                }
            }
            else
            {
                playerPos[0] = 6;
                if (animState == 2 || animState == 3)
                {
                    if (animCounter == 1 && (stateFlags & 1) == 0)
                    {
                        if (groundContact == 2)
                        {
                            animState = 0;
                            animCounter = 0;
                        }
                    }
                }
            }
        }
        // Example: with ability 2, attackMode goes 0, 1, 2, 0; with ability 1, it goes 0, 2, 0.
        if ((keyPressed & 0x2000) != 0)
        {
            if (ability == 2)
            {
                if (attackMode < ability)
                {
                    ++attackMode;
                }
                else
                {
                    attackMode = 0;
                }
            }
            else if (ability == 1)
            {
                if (attackMode == 0)
                {
                    attackMode = 2;
                }
                else
                {
                    attackMode = 0;
                }
            }
        }
        if ((heldKeys & 0x4) != 0)
        {
            // A jump needs the player not airborne (stateFlags bit 1) and at least one of
            // contacts[0..3] non-zero. Its sign, taken from jumpSpeed into speedY, chooses the
            // airborne frame in drawPlayerSprite.
            if ((stateFlags & 1) == 0 && (contacts[0] != 0 || contacts[1] != 0 || contacts[2] != 0 || contacts[3] != 0))
            {
                if (groundContact == 2 && (animState == 1 || animState == 0 || animState == 12 || animState == 13))
                {
                    stateFlags |= 1;
                    climbStep = 0;
                    bonusType = 1;
                    contacts[0] = 0;
                    speedY = jumpSpeed;
                    setAirborneState();
                }
                // Jump pressed on landing frame 1 ends the falling pose, and outside an attack
                // returns to walking.
                if (animState == 2 || animState == 3 || animState == 9)
                {
                    if (animCounter == 1)
                    {
                        stateFlags &= 0xFFFFFFEF;
                        airTime = -1;
                        bonusType = 0;
                        if ((stateFlags & 0x400) == 0)
                        {
                            setIdleState();
                        }
                    }
                }
            }
        }
        else if ((keyPressed & 0x10) != 0)
        {
            if ((stateFlags & 0x800) == 0)
            {
                // While at a door, the attack key instead flips sideIndex and starts the circle
                // transition that ends in setupStage.
                if (atDoor == 1)
                {
                    if (sideIndex == 0)
                    {
                        sideIndex = 1;
                    }
                    else
                    {
                        sideIndex = 0;
                    }
                    setupSide();
                    circleGrowing = 1;
                    effectState = 0;
                    circleRadius = 2;
                }
                else
                {
                    if ((stateFlags & 0x400) == 0)
                    {
                    }
                    // Hurt, stand and attack poses clear bit 0x400 first, so the attack key
                    // restarts an attack from any of them.
                    if (animState == 17 || animState == 16 || animState == 19 || animState == 18 || animState == 8 || animState == 7 || animState == 13 || animState == 12)
                    {
                        stateFlags &= 0xFFFFFBFF;
                    }
                    if (animState == 15 || animState == 14)
                    {
                        stateFlags &= 0xFFFFFBFF;
                    }
                    if ((stateFlags & 0x400) == 0)
                    {
                        if (attackMode == 1)
                        {
                            if ((stateFlags & 8) != 0)
                            {
                                animState = 15;
                            }
                            else
                            {
                                animState = 14;
                            }
                            animCounter = 0;
                            stateFlags |= 0x400;
                            attackRecovery = 0;
                        }
                        else if (attackMode == 0)
                        {
                            // The lunge only starts with ground under the player.
                            if (groundContact == 1 || groundContact == 2)
                            {
                                if ((stateFlags & 8) != 0)
                                {
                                    animState = 17;
                                }
                                else
                                {
                                    animState = 16;
                                }
                                animCounter = 0;
                                stateFlags |= 0x400;
                                attackRecovery = 0;
                            }
                        }
                        else
                        {
                            if ((stateFlags & 8) != 0)
                            {
                                animState = 19;
                                animCounter = 23;
                            }
                            else
                            {
                                animState = 18;
                                animCounter = 27;
                            }
                            shotSpeeds[0] = 0;
                            shotSpeeds[1] = 0;
                            // The projectile counter starts at -23 facing left or -27 facing
                            // right. drawPlayerSprite places the shot while the counter is
                            // negative.
                            animCounter = (byte) -animCounter;
                            stateFlags |= 0x400;
                            attackRecovery = 0;
                        }
                    }
                }
            }
        }
        groundCode = contacts[0];
        // Walking states 0 and 1 fall to standing states 12 and 13. This happens when there is no
        // input on ground contacts 1 or 8, or when no horizontal move was made this call
        // (horizontalInput is 0) with groundContact 2.
        if ((heldKeys == 0
                && ((contacts[3] == 1 || groundCode == 1 || groundCode == 8) && (stateFlags & 1) == 0 && (stateFlags & 4) == 0 && (stateFlags & 0x400) == 0)) || (horizontalInput == 0 && groundContact == 2 && (stateFlags & 1) == 0 && (stateFlags & 4) == 0))
        {
            if (animState == 1 || animState == 0)
            {
                animCounter = 0;
                if (animState == 0)
                {
                    animState = 12;
                }
                else
                {
                    animState = 13;
                }
            }
            if (animState == 2 || animState == 3)
            {
                if (animCounter == 1)
                {
                    stateFlags &= 0xFFFFFFEF;
                    airTime = -1;
                    bonusType = 0;
                    stateFlags &= 0xFFFFFFEF;
                    if ((stateFlags & 0x400) == 0)
                    {
                        if ((stateFlags & 8) != 0)
                        {
                            animState = 12;
                        }
                        else
                        {
                            animState = 13;
                        }
                    }
                }
            }
        }
    }

    public void resolvePlayerState()
    {
      // Returns to the basic pose after an attack: airborne if bit 0x1 is set, otherwise walking,
      // facing set by bit 0x8.
      if ((stateFlags & 1) != 0) {
        if ((stateFlags & 8) != 0){
          animState = 2;
        } else {
          animState = 3;
        }
      } else if ((stateFlags & 8) != 0){
        animState = 0;
      } else {
        animState = 1;
      }
    }

    /**
     * Draws frame 24, 28 pixels wide and 5 high, on the ground below the player. It splits the
     * frame into two clipped parts when the floor under the left and right edges differs. Each
     * search steps down 16 pixels until sampleTile returns non-zero, so it relies on a non-zero
     * tile below every searched column.
     */
    public void drawPlayerShadow()
    {
        // Search downwards below the player's centre until a solid tile is found.
        byte tileCenter = 0;
        int centerYPos = playerPos[1] + speedY + gravity;
        while (tileCenter == 0)
        {
            tileCenter = sampleTile(playerPos[0], centerYPos);
            centerYPos += 16;
        }

        // topBefore, topLeft and topRight take tileTopY right after each search. The
        // comparisons below depend on the value sampleTile leaves there for the column it last
        // sampled.
        int topBefore = tileTopY;
        byte tileLeft = 0;
        int floorYPos = playerPos[1] + speedY + gravity;
        int floorXPos = playerPos[0] - 14;
        // A left edge at x below 0 is not sampled, so topLeft then equals topBefore.
        if (floorXPos >= 0)
        {
            while (tileLeft == 0)
            {
                tileLeft = sampleTile(floorXPos, floorYPos);
                floorYPos += 16;
            }
        }
        int topLeft = tileTopY;

        // Same search below the right edge.
        byte tileRight = 0;
        int rightYPos = playerPos[1] + speedY + gravity;
        int rightXPos = playerPos[0] + 14;
        while (tileRight == 0)
        {
            tileRight = sampleTile(rightXPos, rightYPos);
            rightYPos += 16;
        }

        int topRight = tileTopY;

        // When the two edges agree, one whole draw is made at tileTopY, which equals topRight
        // here. When they differ but topBefore matches neither, nothing is drawn.
        if (topRight != topLeft)
        {
            // The ground differs below the two edges: draw the sprite in two clipped pieces.
            if (topBefore == topLeft)
            {
                // The split column comes from the right edge and tileLeftX. For example, x = 100
                // gives rightXPos = 114, and with tileLeftX = 100 the split is at 28 - 14 - 4 =
                // 10. Both pieces are skipped unless the split lies in 0..28.
                int clipWidth = 28 - (rightXPos - tileLeftX) - 4;
                if (clipWidth <= 28 && clipWidth >= 0)
                {
                    drawFrameRegion(playerPos[0] - cameraX, topLeft - cameraY, 24, screenGraphics, backGraphics, 0, 0, clipWidth, 5);
                }

                if (clipWidth <= 28 && clipWidth >= 0)
                {
                    drawFrameRegion(tileLeftX + 16 - cameraX, topRight - cameraY, 24, screenGraphics, backGraphics, clipWidth, 0, 28, 5);
                }
            }

            if (topBefore == topRight)
            {
                // Here tileLeftX is shifted back by 16 before the split. For example, x = 100
                // and tileLeftX = 110 give 28 - (114 - 94) = 8, while tileLeftX = 100 gives -2
                // and nothing is drawn.
                int clipWidth = 28 - (rightXPos - (tileLeftX - 16));
                if (clipWidth <= 28 && clipWidth >= 0)
                {
                    drawFrameRegion(playerPos[0] - cameraX, topLeft - cameraY, 24, screenGraphics, backGraphics, 0, 0, clipWidth, 5);
                }

                if (clipWidth <= 28 && clipWidth >= 0)
                {
                    drawFrameRegion(tileLeftX - cameraX, topRight - cameraY, 24, screenGraphics, backGraphics, clipWidth, 0, 28, 5);
                }
            }
        }
        else
        {
            // Same floor under both edges: one unclipped draw at the player's x.
            drawFrameRegion(playerPos[0] - cameraX, tileTopY - cameraY, 24, screenGraphics, backGraphics);
        }
    }

    /**
     * Draws the player frame for animState and advances counters that depend on drawing: airborne
     * frames, hurt frames and, while activeTab is 0, the running attack. Attacks end here by
     * clearing 0x400 and calling resolvePlayerState, so attack timing follows the number of draw
     * calls.
     */
    public void drawPlayerSprite()
    {
//      ZONE: Drawing player.
        if (animState != -1)
        {
            if (animState == 1)
            {
                // Walking frames are walkRightFrame or walkLeftFrame plus the counter that
                // updatePlayer cycles up to walkFrameLast.
                drawFrameRegion(playerPos[0] - cameraX, playerPos[1] - cameraY, walkRightFrame + animCounter, screenGraphics, backGraphics);
            }
            else
            {
                if (animState == 0)
                {
                    drawFrameRegion(playerPos[0] - cameraX, playerPos[1] - cameraY, walkLeftFrame + animCounter, screenGraphics, backGraphics);
                }
                else if (animState == 2 || animState == 3)
                {
                    if ((stateFlags & 0x1) != 0)
                    {
                        // A negative speedY shows frame 0. A positive one shows frame 1, then
                        // cycles 3, 4, 5 on later calls while activeTab is 0.
                        if (speedY < 0)
                        {
                            animCounter = 0;
                        }
                        if (speedY > 0)
                        {
                            if ((stateFlags & 0x10) != 0 && activeTab == 0)
                            {
                                ++animCounter;
                                if (animCounter > 5)
                                {
                                    animCounter = 3;
                                }
                            }
                            else
                            {
                                animCounter = 1;
                            }
                            stateFlags |= 16;
                        }
                    }
                    else if (groundContact == 1 || groundContact == 2)
                    {
                        // Outside a jump, a grounded airborne pose shows frame 1, which
                        // updatePlayer treats as the landing frame.
                        animCounter = 1;
                    }
                    if (animState == 2)
                    {
                        drawFrameRegion(playerPos[0] - cameraX, playerPos[1] - cameraY, airLeftFrame + animCounter, screenGraphics, backGraphics);
                    }
                    if (animState == 3)
                    {
                        drawFrameRegion(playerPos[0] - cameraX, playerPos[1] - cameraY, airRightFrame + animCounter, screenGraphics, backGraphics);
                    }
                }
                else 
                if (animState == 12)
                {
                    drawFrameRegion(playerPos[0] - cameraX, playerPos[1] - cameraY, standLeftFrame, screenGraphics, backGraphics);
                }
                else 
                if (animState == 13)
                {
                    drawFrameRegion(playerPos[0] - cameraX, playerPos[1] - cameraY, standRightFrame, screenGraphics, backGraphics);
                }
                else 
                if (animState == 14)
                {
                    // Frames for states 14 to 19 are fixed base ids plus animCounter. State 14 is
                    // drawn in the group above, and 15 to 19 below.
                    drawFrameRegion(playerPos[0] - cameraX, playerPos[1] - cameraY, 25 + animCounter, screenGraphics, backGraphics);
                }
            }
        }
        if (animState == 15)
        {
            drawFrameRegion(playerPos[0] - cameraX, playerPos[1] - cameraY, 28 + animCounter, screenGraphics, backGraphics);
        }
        else if (animState == 16)
        {
            drawFrameRegion(playerPos[0] - cameraX, playerPos[1] - cameraY, 31 + animCounter, screenGraphics, backGraphics);
        }
        else if (animState == 17)
        {
            drawFrameRegion(playerPos[0] - cameraX, playerPos[1] - cameraY, 35 + animCounter, screenGraphics, backGraphics);
        }
        else if (animState == 18)
        {
            drawFrameRegion(playerPos[0] - cameraX, playerPos[1] - cameraY, 43 + animCounter, screenGraphics, backGraphics);
        }
        else if (animState == 19)
        {
            drawFrameRegion(playerPos[0] - cameraX, playerPos[1] - cameraY, 45 + animCounter, screenGraphics, backGraphics);
        }
        else if (animState == 8 || animState == 7)
        {
            // These states cycle 0 through hurtFrameLast and always clear the attack bit.
            if (animCounter < hurtFrameLast)
            {
                ++animCounter;
            }
            else
            {
                animCounter = 0;
            }
            if (animState == 8)
            {
                drawFrameRegion(playerPos[0] - cameraX, playerPos[1] - cameraY, hurtLeftFrame + animCounter, screenGraphics, backGraphics);
            }
            if (animState == 7)
            {
                drawFrameRegion(playerPos[0] - cameraX, playerPos[1] - cameraY, hurtRightFrame + animCounter, screenGraphics, backGraphics);
            }
            stateFlags &= 0xFFFFFBFF;
            attackRecovery = 0;
        }
        // Attack in progress: advance it and place its hit area.
        if ((stateFlags & 0x400) != 0 && activeTab == 0)
        {
            if (animState == 14 || animState == 15)
            {
                // Counter 0 to 1 to 2, then attackRecovery 1 to 3, so this attack lasts five calls.
                // The hit area is set once, at counter 1: 24 pixels left or 32 pixels right of x,
                // from y - 23 to y - 12.
                if (animCounter < 2)
                {
                    ++animCounter;
                    if (animCounter == 1)
                    {
                        if ((stateFlags & 8) != 0)
                        {
                            shotXs[0] = playerPos[0] - 24;
                        }
                        else
                        {
                            shotXs[0] = playerPos[0] + 32;
                        }
                        shotYs[0] = playerPos[1] - 23;
                        shotXs[1] = shotXs[0];
                        shotYs[1] = shotYs[0] + 11;
                    }
                }
                else
                {
                    ++attackRecovery;
                    if (attackRecovery == 3)
                    {
                        attackRecovery = 0;
                        stateFlags &= 0xFFFFFBFF;
                        resolvePlayerState();
                    }
                }
            }
            // This attack lunges 4 pixels every call for six calls (three counter steps plus three
            // attackRecovery steps), 24 pixels in all. The hit area follows at 18 pixels in front.
            if (animState == 17 || animState == 16)
            {
                if ((stateFlags & 8) != 0)
                {
                    playerPos[0] -= 4;
                }
                else
                {
                    playerPos[0] += 4;
                }
                if ((stateFlags & 8) != 0)
                {
                    shotXs[0] = playerPos[0] - 18;
                }
                else
                {
                    shotXs[0] = playerPos[0] + 18;
                }
                shotYs[0] = playerPos[1] - 22;
                shotXs[1] = shotXs[0];
                shotYs[1] = shotYs[0] + 11;
                if (animCounter < 3)
                {
                    ++animCounter;
                }
                else
                {
                    ++attackRecovery;
                    if (attackRecovery == 3)
                    {
                        attackRecovery = 0;
                        stateFlags &= 0xFFFFFBFF;
                        resolvePlayerState();
                    }
                }
            }
            if (animState == 19 || animState == 18)
            {
                // On the first call the counter is negative: the shot starts 26 pixels ahead at y
                // - 44, and the counter jumps to 0. The shot then moves 6 pixels on each of five
                // calls, 30 in all, while the counter reaches 1 and recovery runs 1 to 3.
                if (animCounter < 0)
                {
                    if ((stateFlags & 8) != 0)
                    {
                        shotXs[0] = playerPos[0] - 26;
                        shotSpeeds[0] = -1;
                    }
                    else
                    {
                        shotXs[0] = playerPos[0] + 26;
                        shotSpeeds[0] = 1;
                    }
                    shotYs[0] = playerPos[1] - 44;
                }
                if (animCounter < 1)
                {
                    ++animCounter;
                    if (animCounter < 0)
                    {
                        animCounter = 0;
                    }
                }
                else
                {
                    ++attackRecovery;
                    if (attackRecovery == 3)
                    {
                        attackRecovery = 0;
                        stateFlags &= 0xFFFFFBFF;
                        resolvePlayerState();
                    }
                }
                // Only the sign of shotSpeeds[0] is kept. The projectile moves 6 pixels per
                // frame, and shotXs[0..1] hold its x, shotYs[0..1] its top and bottom y, 21
                // pixels apart.
                if (shotSpeeds[0] < 0)
                {
                    shotSpeeds[0] = -6;
                }
                else
                {
                    shotSpeeds[0] = 6;
                }
                shotXs[0] += shotSpeeds[0];
                shotXs[1] = shotXs[0];
                shotYs[1] = shotYs[0] + 23 - 2;
                if (animCounter >= 0)
                {
                    if (animCounter < 0)
                    {
                        animCounter = 0;
                    }
                    if (shotSpeeds[0] < 0)
                    {
                        drawFrameRegion(shotXs[0] - cameraX, shotYs[0] - cameraY, 49 + animCounter, screenGraphics, backGraphics);
                    }
                    else
                    {
                        drawFrameRegion(shotXs[0] - cameraX, shotYs[0] - cameraY, 47 + animCounter, screenGraphics, backGraphics);
                    }
                }
            }
        }
    }

    /**
     * One step of the disc that covers the screen on a side switch, drawn around the player in
     * grey colorLevel. The grey steps 32 toward black on side 1 (255, 223, down to 31, then 0) or
     * toward white on side 0. The screen is repainted only while bgOffsetX and effectState are
     * both 0.
     */
    public void drawEffectGrow()
    {
        if (bgOffsetX == 0 && effectState == 0)
        {
            paintScreen();
        }
        screenGraphics.setColor(colorLevel, colorLevel, colorLevel);
        if (sideIndex == 1)
        {
            colorLevel -= 32;
            if (colorLevel < 2)
            {
                colorLevel = 0;
            }
        }
        else
        {
            colorLevel += 32;
            if (colorLevel > 255)
            {
                colorLevel = 255;
            }
        }
        circleRadius += circleRadius;
        screenGraphics.fillArc(playerPos[0] - cameraX - circleRadius, playerPos[1] - cameraY - circleRadius, circleRadius << 1, circleRadius << 1, 0, 360);
        // circleRadius doubles every call from the 2 set when the transition starts: 4, 8, ...,
        // 1024. The stage is switched on the ninth call, since 512 itself does not pass the test.
        if (circleRadius > 512)
        {
            setupStage();
            effectState = 0;
        }
    }

    /**
     * Repaints the screen and draws a shrinking disc, black on side 1 and white on side 0. From
     * 1024 the radius halves each call (512, 256, down to 2, then 1), so the tenth call ends it:
     * it clears atDoor and the door's +7 byte through anchorY and sets bit 0x20.
     */
    public void drawEffectShrink()
    {
        paintScreen();
        if (sideIndex == 1)
        {
            screenGraphics.setColor(0);
        }
        else
        {
            screenGraphics.setColor(16777215);
        }
        circleRadius -= circleRadius >> 1;
        screenGraphics.fillArc(playerPos[0] - cameraX - circleRadius, playerPos[1] - cameraY - circleRadius, circleRadius << 1, circleRadius << 1, 0, 360);
        if (circleRadius < 2)
        {
            circleShrinking = 0;
            atDoor = 0;
            circleRadius = 0;
            objRecords[anchorY] = 0;
            stateFlags |= 32;
        }
    }

    /**
     * Completes a side switch once the growing disc has covered the screen. It loads the tile set
     * and backdrop when their variants changed, sets the fill color, switches the object and
     * patrol ranges and the object sheet, then starts the shrinking disc.
     */
    public void setupStage()
    {
        // The tile set and sprites are reloaded only when their offset differs from the one last
        // loaded (loadedTileVariant and loadedBackdropVariant).
        if (tileVariant != loadedTileVariant)
        {
            // Worlds 1 to 3 use one set of resources and worlds 4 to 7 another; the numbers are
            // passed as the size arguments.
            if (currentWorld == 1 || currentWorld == 2 || currentWorld == 3)
            {
                loadTileSet(new StringBuffer("D4"), 13592, tileVariant);
            }
            else
            {
                loadTileSet(new StringBuffer("D6"), 13563, tileVariant);
            }
            loadedTileVariant = tileVariant;
        }
        if (backdropVariant != loadedBackdropVariant)
        {
            if (currentWorld == 1 || currentWorld == 2 || currentWorld == 3)
            {
                loadSprite(new StringBuffer("D1"), 12595, backdropVariant, 0);
            }
            else
            {
                loadSprite(new StringBuffer("D2"), 8438, backdropVariant, 0);
                loadSprite(new StringBuffer("D3"), 1690, backdropVariant, 1);
            }
            loadedBackdropVariant = backdropVariant;
        }
        // sideStyles holds six entries per world and three per side, and this takes the third. For
        // example, currentWorld 2 with sideIndex 1 reads index 3 + 6 + 2 = 11, so currentWorld must
        // be at least 1.
        fillColors[0] = sideStyles[sideIndex * 3 + (currentWorld - 1) * 6 + 2];
        // Side 0 uses objects 0 up to side0ObjectCount and sheet 2. Side 1 uses the next
        // side1ObjectCount objects and sheet 3. The other side's sheet is unloaded first.
        if (sideIndex == 0)
        {
            objectStart = 0;
            objectEnd = side0ObjectCount;
            patrolStart = 0;
            patrolEnd = side0PatrolCount;
            // drawLayer follows the side in worlds 1 to 3. From world 4, side 1 sets it to 0 and
            // side 0 leaves it unchanged.
            if (currentWorld < 4)
            {
                drawLayer = 0;
            }
            unloadSheet(3);
            getSheet(2);
        }
        else
        {
            objectStart = side0ObjectCount;
            objectEnd = side0ObjectCount + side1ObjectCount;
            patrolStart = side0PatrolCount;
            patrolEnd = side0PatrolCount + side1PatrolCount;
            if (currentWorld < 4)
            {
                drawLayer = 1;
            }
            else
            {
                drawLayer = 0;
            }
            unloadSheet(2);
            getSheet(3);
        }
        circleShrinking = 1;
        circleGrowing = 0;
    }

    /**
     * GameCanvas uses the flag to decide whether key events for game keys are delivered. This
     * class reads its input from heldKeys and keyPressed.
     */
    public GameScreen(boolean suppressKeyEvents) {
        super(suppressKeyEvents);
    }

    // Resource helpers. Names resolve against package game, numbers are big-endian, and a read
    // error leaves what was read so far instead of throwing.
    public InputStream openResource(String name) {
        // Class.getResourceAsStream returns null when the named resource is missing.
        return getClass().getResourceAsStream(name);
    }

    public void closeStream(InputStream in) {
        try {
            // A null stream is absorbed too, since the catch covers NullPointerException.
            in.close();
        } catch (Exception e) {
        }
    }

    // InputStream.skip may skip less than asked, so it is repeated until n bytes are gone.
    public void skipBytes(InputStream in, int n) {
        try {
            while (n > 0) {
                long skipped = in.skip(n);
                // When skip makes no progress, one byte is read to move on or to detect the end of
                // the stream.
                if (skipped <= 0) {
                    if (in.read() < 0) {
                        return;
                    }
                    skipped = 1;
                }
                n -= (int) skipped;
            }
        } catch (IOException e) {
        }
    }

    public byte readByte(InputStream in) {
        try {
            // At the end of the stream read returns -1, which becomes byte -1; an IOException
            // gives 0.
            return (byte) in.read();
        } catch (IOException e) {
            return 0;
        }
    }

    public short readShort(InputStream in) {
        // The first byte is sign-extended and the second masked. Bytes 0x01 and 0x34 give 308;
        // bytes 0xFF and 0x80 give -128.
        return (short) ((readByte(in) << 8) | (readByte(in) & 0xFF));
    }

    public void readBytes(InputStream in, byte[] data, int offset, int length) {
        try {
            while (length > 0) {
                // read may return fewer bytes than asked, so the loop continues until length is
                // used up or the stream ends.
                int count = in.read(data, offset, length);
                if (count < 0) {
                    return;
                }
                offset += count;
                length -= count;
            }
        } catch (IOException e) {
        }
    }

    public void readShorts(InputStream in, short[] data, int offset, int length) {
        for (int i = 0; i < length; i++) {
            data[offset + i] = readShort(in);
        }
    }

    public void readInts(InputStream in, int[] data, int offset, int length) {
        for (int i = 0; i < length; i++) {
            // Two shorts make an int, high one first and the low one masked: 0x0001 then 0x8000
            // give 98304.
            data[offset + i] = (readShort(in) << 16) | (readShort(in) & 0xFFFF);
        }
    }

    /**
     * Every call in this class passes 1, 0, soundLevel and 1.
     */
    public abstract void playSound(int n, int channel, int level, int loops);
    /**
     * updateWorld calls it on each update with playerPos[0] and the top of the player box, 30
     * pixels above the feet.
     */
    public abstract void collectItem(int x, int y);
    /**
     * Every caller here passes camera-relative positions and both Graphics fields.
     */
    public abstract void drawFrameRegion(final int posX, final int posY, final int frameId, final Graphics graphics, final Graphics graphics2);
    /**
     * drawPlayerShadow uses this form to draw frame 24 in two parts split at clipWidth.
     */
    public abstract void drawFrameRegion(final int posX, final int posY, final int frameId, final Graphics graphics, final Graphics graphics2, int offsetX, int offsetY, final int clipWidth, final int clipHeight);
    /**
     * setupStage requests sheet 2 for side 0 and sheet 3 for side 1.
     */
    public abstract int getSheet(final int sheet);
    /**
     * The result becomes a probe code; applyTileEffect treats 16 and 17 as damage.
     */
    public abstract byte getDamageCode(int x);
    public abstract int loadSprite(StringBuffer name, int size, int variant, int index);
    public abstract void loadTileSet(StringBuffer imageFile, int size, int variant);
    public abstract void paintScreen();
    public abstract void redrawTiles();
    public abstract void releaseSprites();
    public abstract void resetTileSet();
    /**
     * Callers treat 0 as empty, 1 and 8 as ground, 2 as damaging ground and 8 on a side as a wall.
     * They read tileTopY, and drawPlayerShadow also tileLeftX, right after each call.
     */
    public abstract byte sampleTile(int x, int y);
    /**
     * initGame calls it with the spawn point once the player is placed.
     */
    public abstract void setScroll(int x, int y);
    public abstract void unloadTextTable(final int n);
    public abstract void unloadSheet(final int sheet);
}
