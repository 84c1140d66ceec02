package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable
{

    //DECLARACAO DE VARIAVEIS  
    public long frameDelay;
    public long startTime;
    public StringBuffer hintText = null;
    public Graphics screenGraphics;
    public Graphics backGraphics;
    public int frameCounter = 0;
    public byte layerIds[];
    public int cursorX;
    public int inputFlags;
    public int keyPressed;
    public int lastKey;
    public int rowCount;
    public int cameraX2;
    public int cameraY;
    public int boundRight;
    public int cameraX;
    public Image tileImage;
    public int picksXPos[];
    public int menuSizes[];
    public byte keyState;
    public byte directionX;
    public byte baseOffset;
    public byte airTime = -1;
    public byte hitCount2 = 0;
    public byte idleCounter = 0;
    public byte climbStep;
    public byte animState;
    public byte dialogState;
    public byte hugePerson;
    public byte fatPerson;
    public int groundY;
    public int checkpointX;
    public int gameMode;
    public byte groundContact;
    public byte enemyFlag;
    public byte frameLimit;
    public int hitLeft;
    public int hitTop;
    public int hitBottom;
    public int dashTimer2;
    public int attackLeft;
    public int attackTop;
    public int attackBottom;
    public int attackRight;
    public byte drawLayer;
    public byte autoScroll;
    public byte dying;
    public byte tileData[];
    public byte hitOffsetY[];
    public byte climbing;
    public byte sideFlag;
    public byte attackMode;
    public byte ability;
    public byte colState;
    public byte animCounter;
    public byte stage;
    public byte hud;
    public byte bonusType;
    public byte bonusTimer;
    public byte dirInput;
    public byte auxState;
    public short bgOffsetY;
    public short effectState;
    public int bgSpeed;
    public short fgOffsetX;
    public short extraCount;
    public short leftBound;
    public short decorCount;
    public short stateFlags;
    public int colorLevel;
    public int enemyXs[];
    public int enemyYs[];
    public int enemyHealth[];
    public int enemySpeeds[];
    public int firstObject;
    public int bonusPoints;
    public int backBase;
    public int frontBase;
    public int objIndex;
    public int objCursor;
    public int objDrawX;
    public int objDrawY;
    public int objDataIndex;
    public int anchorY;
    public byte tileFlags[];
    public byte dialogData[];
    public byte backIndices[];
    public byte objectData[];
    public byte hitBoxes[];
    public byte contacts[];
    public short objX[];
    public short objY[];
    public short bossTypes[];
    public short objDY[];
    public short doorTypes[];
    public int tileTypes[];
    public int playerPos[];
    public int distanceTable[];
    public int bossIndices[];
    public int bossTails[];
    public short exitXs[];
    public short exitYs[];
    public byte gameState = 2;
    /**
     * levelOffsetX and noteIndex start equal, so the first setupStage loads no tile set unless
     * levelOffsetX has changed.
     */
    public int levelOffsetX = 0;
    public int noteIndex = 0;
    public int introOffset = 0;
    public int resumeCounter = 0;
    public int activeTab = 1;

    public void drawVisibleObjects()
    {
        hud = 0;
        stage = 0;

        for (objIndex = firstObject; objIndex < bonusPoints; ++objIndex)
        {
            objDrawX = objX[objIndex];
            objDrawY = objY[objIndex];

			// Add entity draw offsets.
            objDrawX += bossTypes[objIndex];
            objDrawY += objDY[objIndex];

			// Draw only if inside range.
            if (objDrawY < cameraY + 220 && objDrawY > cameraY - 146 && objDrawX < cameraX2 + 352 && objDrawX > cameraX2 - 352 && objDrawX > cameraX2 - 260 && objDrawX < cameraX2 + 260)
            {
                // tileFlags holds 8 bytes per object. For object 5 that is bytes 40 to 47: +0 is
                // the frame offset, +3 the flags, +7 the overlay frame offset.
                objDataIndex = (objIndex << 3);

				// Objects with bit 2 set are deferred to the front pass.
                if ((tileFlags[objDataIndex + 3] & 0x2) == 0)
                {

					// Draw tile.
                    if ((tileFlags[objDataIndex + 3] & 0x1) == 0)
                    {

						// Skip tiles with invisible bit set.
                        if ((tileFlags[objDataIndex + 3] & 0x1) == 0)
                        {
                            drawFrameRegion(objDrawX - cameraX2, objDrawY - cameraY, tileTypes[objIndex] + tileFlags[objDataIndex + 0], screenGraphics, backGraphics);

							// This object type draws a second frame on top.
                            if (tileTypes[objIndex] == 65551 && tileFlags[objDataIndex + 7] == 1)
                            {
                                drawFrameRegion(objDrawX - cameraX2, objDrawY - cameraY, tileTypes[objIndex] + tileFlags[objDataIndex + 7], screenGraphics, backGraphics);
                            }
                        }
                        // backIndices and objectData collect the indices drawn now and those left
                        // for drawFrontObjects. stage and hud count them and are reset at the top
                        // of every call.
                        backIndices[stage] = (byte) objIndex;
                        ++stage;
                    }
                }
                else
                {
					// Store tile for deferred drawing.
                    objectData[hud] = (byte)objIndex;
                    ++hud;
                }
            }
        }
    }

    public void drawFrontObjects()
    {
        // This reads hud and objectData as drawVisibleObjects left them, so it must run after that
        // method in the same frame.
        for (objIndex = 0; objIndex < hud; ++objIndex)
        {
            if ((tileFlags[(objectData[objIndex] << 3) + 3] & 0x2) != 0)
            {
                objDrawX = objX[objectData[objIndex]];
                objDrawY = objY[objectData[objIndex]];

				// Add entity draw offsets.
                objDrawX += bossTypes[objectData[objIndex]];
                objDrawY += objDY[objectData[objIndex]];
                drawFrameRegion(objDrawX - cameraX2, objDrawY - cameraY, tileTypes[objectData[objIndex]] + tileFlags[(objectData[objIndex] << 3) + 0], screenGraphics, backGraphics);
            }
        }
    }

    public void releaseResources()
    {
        playerPos = null;
        contacts = null;
        backIndices = null;
        objectData = null;
        dialogData = null;
        doorTypes = null;
        tileFlags = null;
        tileTypes = null;
        objX = null;
        objY = null;
        bossTypes = null;
        objDY = null;
        hitBoxes = null;
        distanceTable = null;
        enemyYs = null;
        enemyHealth = null;
        enemySpeeds = null;
        enemyXs = null;
        bossIndices = null;
        bossTails = null;
        exitXs = null;
        exitYs = null;
        tileData = null;
        hitOffsetY = null;
        unloadSlot(0);
        unloadSlot(1);
        unloadSlot(2);
        unloadSlot(3);
        unloadSlot(5);
        unloadSfx(2);
        unloadSfx(3);
        resetTileSet();
        releaseSprites();
        // The collector runs only after all array references are dropped. Any draw or update
        // method called before they are reassigned will throw NullPointerException.
        System.gc();
    }

    public void updatePlayer()
    {
        bonusTimer = 0;
        // inputFlags bit 0x4 with 0x2 latches rightward movement (hitCount2 = 3), and with 0x1
        // latches leftward movement (hitCount2 = 1). stateFlags bit 8 is set for leftward facing
        // and cleared for rightward facing.
        if ((inputFlags & 0x4) == 0 && (stateFlags & 1) != 0)
        {
            if (bonusType == 1)
            {
                if (dirInput == 2)
                {
                    bonusType = 2;
                }
                else
                {
                    bonusType = 1;
                }
            }
            if (bonusType == 3 && dirInput == 2)
            {
                bonusType = 4;
            }
            ++idleCounter;
        }
        if ((inputFlags & 0x4) != 0 && (inputFlags & 0x2) != 0)
        {
            stateFlags &= 0xFFFFFFF7;
            hitCount2 = 3;
            idleCounter = 0;
        }
        else if ((inputFlags & 0x4) != 0 && (inputFlags & 0x1) != 0)
        {
            stateFlags |= 8;
            hitCount2 = 1;
            idleCounter = 0;
        }
        // idleCounter only grows in the branch above. After four calls there without a new latch,
        // the latch and input bit 0x4 are dropped.
        if (idleCounter == 4)
        {
            hitCount2 = 0;
            inputFlags &= 0xFFFFFFFB;
        }
        if ((inputFlags & 0x1) == 0 && hitCount2 != 1)
        {
            if ((inputFlags & 0x2) != 0 || hitCount2 == 3)
            {
                bonusTimer = 1;
                stateFlags &= 0xFFFFFFF7;
                if (hitCount2 == 1)
                {
                    hitCount2 = 0;
                }
                // Steps are 6 pixels. For example, with boundRight = 240 an x of 227 steps to 233,
                // but 228 is clamped to 234, so x never passes boundRight - 6.
                if (playerPos[0] + 6 < boundRight - 6)
                {
                    if (animState == 1 || animState == 0 || animState == 12 || animState == 13)
                    {
                        animState = 1;
                        // The walk frame cycles from 0 through enemyFlag inclusive. For example,
                        // enemyFlag = 3 gives 0, 1, 2, 3, 0.
                        if (animCounter < enemyFlag)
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
                        hitCount2 = 0;
                        // Walking right is blocked by contacts[2] == 8 or contacts[3] or
                        // contacts[4] == 9, unless contacts[0] == 8.
                        if ((contacts[2] != 8 && contacts[3] != 9 && contacts[4] != 9) || contacts[0] == 8)
                        {
                            playerPos[0] += 6;
                        }
                    }
                    if (animState == 2 || animState == 3)
                    {
                        if (animCounter == 1 && (stateFlags & 1) == 0)
                        {
                            if (dialogState == 2)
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
            bonusTimer = 1;
            stateFlags |= 8;
            if (hitCount2 == 3)
            {
                hitCount2 = 0;
            }
            // x never goes below 6. An x of 12 steps to 6, and 6 stays at 6 through the else
            // branch.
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
                    hitCount2 = 0;
                    if (animCounter < enemyFlag)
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
                        if (dialogState == 2)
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
                        if (dialogState == 2)
                        {
                            animState = 0;
                            animCounter = 0;
                        }
                    }
                }
            }
        }
        // With ability 2 the attack mode cycles 0, 1, 2, 0. With ability 1 it toggles between 0
        // and 2. Other ability values leave it unchanged.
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
        if ((inputFlags & 0x4) != 0)
        {
            // A jump needs the player not airborne (stateFlags bit 1) and at least one of
            // contacts[0..3] non-zero. Its sign, taken from directionX into groundY, chooses the
            // airborne frame in drawPlayerSprite.
            if ((stateFlags & 1) == 0 && (contacts[0] != 0 || contacts[1] != 0 || contacts[2] != 0 || contacts[3] != 0))
            {
                if (dialogState == 2 && (animState == 1 || animState == 0 || animState == 12 || animState == 13))
                {
                    stateFlags |= 1;
                    climbStep = 0;
                    bonusType = 1;
                    contacts[0] = 0;
                    groundY = directionX;
                    setRunState();
                }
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
                // While climbing, the attack key instead flips sideFlag and starts the circle
                // transition that ends in setupStage.
                if (climbing == 1)
                {
                    if (sideFlag == 0)
                    {
                        sideFlag = 1;
                    }
                    else
                    {
                        sideFlag = 0;
                    }
                    setupStage2();
                    dying = 1;
                    effectState = 0;
                    bgSpeed = 2;
                }
                else
                {
                    if ((stateFlags & 0x400) == 0)
                    {
                    }
                    // Finished or resting states drop the attack-in-progress bit 0x400, so a new
                    // attack can start in the same call.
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
                            colState = 0;
                        }
                        else if (attackMode == 0)
                        {
                            if (dialogState == 1 || dialogState == 2)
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
                                colState = 0;
                            }
                        }
                        else
                        {
                            // A mode-2 attack starts with a negative counter, -23 when facing left
                            // and -27 when facing right. drawPlayerSprite counts it up to 0 before
                            // the projectile frame is drawn.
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
                            enemySpeeds[0] = 0;
                            enemySpeeds[1] = 0;
                            animCounter = (byte)( -((int)animCounter));
                            stateFlags |= 0x400;
                            colState = 0;
                        }
                    }
                }
            }
        }
        groundContact = contacts[0];
        // Walking states 0 and 1 fall to standing states 12 and 13. This happens when there is no
        // input on ground contacts 1 or 8, or when no horizontal move was made this call
        // (bonusTimer is 0) with dialogState 2.
        if ((inputFlags == 0
                && ((contacts[3] == 1 || groundContact == 1 || groundContact == 8) && (stateFlags & 1) == 0 && (stateFlags & 4) == 0 && (stateFlags & 0x400) == 0)) || (bonusTimer == 0 && dialogState == 2 && (stateFlags & 1) == 0 && (stateFlags & 4) == 0))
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

    /**
     * State 2 or 3 is used while airborne and 0 or 1 on the ground. The lower number of each pair
     * is used when stateFlags bit 8 is set.
     */
    public void resolvePlayerState()
    {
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

    public void drawGroundRow()
    {
        // Search downwards below the player's centre until a solid tile is found.
        byte tileCenter = 0;
        int centerYPos = playerPos[1] + groundY + baseOffset;
        while (tileCenter == 0)
        {
            tileCenter = sampleTile(playerPos[0], centerYPos);
            centerYPos += 16;
        }

        // modeBefore, modeLeft and modeRight take gameMode right after each search. The
        // comparisons below depend on the value sampleTile leaves there for the column it last
        // sampled.
        int modeBefore = gameMode;
        byte tileLeft = 0;
        int floorYPos = playerPos[1] + groundY + baseOffset;
        int floorXPos = playerPos[0] - 14;
        int pixels0 = 16 - playerPos[0];
        // A left edge at x below 0 is not sampled, so modeLeft then equals modeBefore.
        if (floorXPos >= 0)
        {
            while (tileLeft == 0)
            {
                tileLeft = sampleTile(floorXPos, floorYPos);
                floorYPos += 16;
            }
        }
        int modeLeft = gameMode;

        // Same search below the right edge.
        byte tileRight = 0;
        int rightYPos = playerPos[1] + groundY + baseOffset;
        int rightXPos = playerPos[0] + 14;
        int pixels1 = 16 - playerPos[0];
        while (tileRight == 0)
        {
            tileRight = sampleTile(rightXPos, rightYPos);
            rightYPos += 16;
        }

        int modeRight = gameMode;

        // When the two edges agree, one whole draw is made at gameMode, which equals modeRight
        // here. When they differ but modeBefore matches neither, nothing is drawn.
        if (modeRight != modeLeft)
        {
            // The ground differs below the two edges: draw the sprite in two clipped pieces.
            if (modeBefore == modeLeft)
            {
                // The split column comes from the right edge and checkpointX. For example, x = 100
                // gives rightXPos = 114, and with checkpointX = 100 the split is at 28 - 14 - 4 =
                // 10. Both pieces are skipped unless the split lies in 0..28.
                int clipWidth = 28 - (rightXPos - checkpointX) - 4;
                if (clipWidth <= 28 && clipWidth >= 0)
                {
                    drawFrameRegionClipped(playerPos[0] - cameraX2, modeLeft - 0 - cameraY, 24, screenGraphics, backGraphics, 0, 0, clipWidth, 5);
                }

                if (clipWidth <= 28 && clipWidth >= 0)
                {
                    drawFrameRegionClipped(checkpointX + 16 - cameraX2, modeRight - 0 - cameraY, 24, screenGraphics, backGraphics, clipWidth, 0, 28, 5);
                }
            }

            if (modeBefore == modeRight)
            {
                // Here checkpointX is shifted back by 16 before the split. For example, x = 100
                // and checkpointX = 110 give 28 - (114 - 94) = 8, while checkpointX = 100 gives -2
                // and nothing is drawn.
                int clipWidth = 28 - (rightXPos - (checkpointX - 16));
                if (clipWidth <= 28 && clipWidth >= 0)
                {
                    drawFrameRegionClipped(playerPos[0] - cameraX2, modeLeft - 0 - cameraY, 24, screenGraphics, backGraphics, 0, 0, clipWidth, 5);
                }

                if (clipWidth <= 28 && clipWidth >= 0)
                {
                    drawFrameRegionClipped(checkpointX - cameraX2, modeRight - 0 - cameraY, 24, screenGraphics, backGraphics, clipWidth, 0, 28, 5);
                }
            }
        }
        else
        {
            drawFrameRegion(playerPos[0] - cameraX2, gameMode - 0 - cameraY, 24, screenGraphics, backGraphics);
        }
    }

    public void drawPlayerSprite()
    {
//      ZONE: Drawing player.
        if (animState != -1)
        {
            if (animState == 1)
            {
                drawFrameRegion(playerPos[0] - cameraX2, playerPos[1] - 0 - cameraY, dashTimer2 + (int)animCounter, screenGraphics, backGraphics);
            }
            else
            {
                if (animState == 0)
                {
                    drawFrameRegion(playerPos[0] - cameraX2, playerPos[1] - 0 - cameraY, hitBottom + (int)animCounter, screenGraphics, backGraphics);
                }
                else if (animState == 2 || animState == 3)
                {
                    if ((stateFlags & 0x1) != 0)
                    {
                        // A negative groundY shows frame 0. A positive one shows frame 1, then
                        // cycles 3, 4, 5 on later calls while activeTab is 0.
                        if (groundY < 0)
                        {
                            animCounter = 0;
                        }
                        if (groundY > 0)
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
                    else if (dialogState == 1 || dialogState == 2)
                    {
                        animCounter = 1;
                    }
                    if (animState == 2)
                    {
                        drawFrameRegion(playerPos[0] - cameraX2, playerPos[1] - 0 - cameraY, attackLeft + (int)animCounter, screenGraphics, backGraphics);
                    }
                    if (animState == 3)
                    {
                        drawFrameRegion(playerPos[0] - cameraX2, playerPos[1] - 0 - cameraY, attackTop + (int)animCounter, screenGraphics, backGraphics);
                    }
                }
                else 
                if (animState == 12)
                {
                    drawFrameRegion(playerPos[0] - cameraX2, playerPos[1] - 0 - cameraY, hitLeft, screenGraphics, backGraphics);
                }
                else 
                if (animState == 13)
                {
                    drawFrameRegion(playerPos[0] - cameraX2, playerPos[1] - 0 - cameraY, hitTop, screenGraphics, backGraphics);
                }
                else 
                if (animState == 14)
                {
                    drawFrameRegion(playerPos[0] - cameraX2, playerPos[1] - 0 - cameraY, 25 + (int)animCounter, screenGraphics, backGraphics);
                }
            }
        }
        if (animState == 15)
        {
            drawFrameRegion(playerPos[0] - cameraX2, playerPos[1] - 0 - cameraY, 28 + (int)animCounter, screenGraphics, backGraphics);
        }
        else if (animState == 16)
        {
            drawFrameRegion(playerPos[0] - cameraX2, playerPos[1] - 0 - cameraY, 31 + (int)animCounter, screenGraphics, backGraphics);
        }
        else if (animState == 17)
        {
            drawFrameRegion(playerPos[0] - cameraX2, playerPos[1] - 0 - cameraY, 35 + (int)animCounter, screenGraphics, backGraphics);
        }
        else if (animState == 18)
        {
            drawFrameRegion(playerPos[0] - cameraX2, playerPos[1] - 0 - cameraY, 43 + (int)animCounter, screenGraphics, backGraphics);
        }
        else if (animState == 19)
        {
            drawFrameRegion(playerPos[0] - cameraX2, playerPos[1] - 0 - cameraY, 45 + (int)animCounter, screenGraphics, backGraphics);
        }
        else if (animState == 8 || animState == 7)
        {
            // These states cycle 0 through frameLimit and always clear the attack bit.
            if (animCounter < frameLimit)
            {
                ++animCounter;
            }
            else
            {
                animCounter = 0;
            }
            if (animState == 8)
            {
                drawFrameRegion(playerPos[0] - cameraX2, playerPos[1] - 0 - cameraY, attackRight + (int)animCounter, screenGraphics, backGraphics);
            }
            if (animState == 7)
            {
                drawFrameRegion(playerPos[0] - cameraX2, playerPos[1] - 0 - cameraY, attackBottom + (int)animCounter, screenGraphics, backGraphics);
            }
            stateFlags &= 0xFFFFFBFF;
            colState = 0;
        }
        // Attack in progress: advance it and place its hit area.
        if ((stateFlags & 0x400) != 0 && activeTab == 0)
        {
            if (animState == 14 || animState == 15)
            {
                // Counter 0 to 1 to 2, then colState 1 to 3, so this attack lasts five calls. The
                // hit area is set once, at counter 1: 24 pixels left or 32 pixels right of x, from
                // y - 23 to y - 12.
                if (animCounter < 2)
                {
                    ++animCounter;
                    if (animCounter == 1)
                    {
                        if ((stateFlags & 8) != 0)
                        {
                            enemyYs[0] = playerPos[0] - 24;
                        }
                        else
                        {
                            enemyYs[0] = playerPos[0] + 32;
                        }
                        enemyHealth[0] = playerPos[1] - 23;
                        enemyYs[1] = enemyYs[0];
                        enemyHealth[1] = enemyHealth[0] + 11;
                    }
                }
                else
                {
                    ++colState;
                    if (colState == 3)
                    {
                        colState = 0;
                        stateFlags &= 0xFFFFFBFF;
                        resolvePlayerState();
                    }
                }
            }
            // This attack lunges 4 pixels every call for six calls (three counter steps plus three
            // colState steps), 24 pixels in all. The hit area follows at 18 pixels in front.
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
                    enemyYs[0] = playerPos[0] - 18;
                }
                else
                {
                    enemyYs[0] = playerPos[0] + 18;
                }
                enemyHealth[0] = playerPos[1] - 22;
                enemyYs[1] = enemyYs[0];
                enemyHealth[1] = enemyHealth[0] + 11;
                if (animCounter < 3)
                {
                    ++animCounter;
                }
                else
                {
                    ++colState;
                    if (colState == 3)
                    {
                        colState = 0;
                        stateFlags &= 0xFFFFFBFF;
                        resolvePlayerState();
                    }
                }
            }
            if (animState == 19 || animState == 18)
            {
                // While the counter is still negative, the projectile is put back at 26 pixels in
                // front of the player every frame. It only travels once the counter reaches 0.
                if (animCounter < 0)
                {
                    if ((stateFlags & 8) != 0)
                    {
                        enemyYs[0] = playerPos[0] - 26;
                        enemySpeeds[0] = -1;
                    }
                    else
                    {
                        enemyYs[0] = playerPos[0] + 26;
                        enemySpeeds[0] = 1;
                    }
                    enemyHealth[0] = playerPos[1] - 44;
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
                    ++colState;
                    if (colState == 3)
                    {
                        colState = 0;
                        stateFlags &= 0xFFFFFBFF;
                        resolvePlayerState();
                    }
                }
                // Only the sign of enemySpeeds[0] is kept. The projectile moves 6 pixels per
                // frame, and enemyYs[0..1] hold its x, enemyHealth[0..1] its top and bottom y, 21
                // pixels apart.
                if (enemySpeeds[0] < 0)
                {
                    enemySpeeds[0] = -6;
                }
                else
                {
                    enemySpeeds[0] = 6;
                }
                enemyYs[0] += enemySpeeds[0];
                enemyYs[1] = enemyYs[0];
                enemyHealth[1] = enemyHealth[0] + 23 - 2;
                if (animCounter >= 0)
                {
                    if (animCounter < 0)
                    {
                        animCounter = 0;
                    }
                    if (enemySpeeds[0] < 0)
                    {
                        drawFrameRegion(enemyYs[0] - cameraX2, enemyHealth[0] - 0 - cameraY, 49 + (int)animCounter, screenGraphics, backGraphics);
                    }
                    else
                    {
                        drawFrameRegion(enemyYs[0] - cameraX2, enemyHealth[0] - 0 - cameraY, 47 + (int)animCounter, screenGraphics, backGraphics);
                    }
                }
            }
        }
    }

    public void drawEffectGrow()
    {
        if (bgOffsetY == 0 && effectState == 0)
        {
            paintScreen();
        }
        // The colour is set before colorLevel moves, so each circle uses the previous level. When
        // fading down, levels 0 and 1 both become 0. For example, from 255 in steps of 32 it goes
        // 223, ..., 31, then 0.
        screenGraphics.setColor(colorLevel, colorLevel, colorLevel);
        if (sideFlag == 1)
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
        bgSpeed += bgSpeed;
        screenGraphics.fillArc(playerPos[0] - cameraX2 - bgSpeed, playerPos[1] - cameraY - bgSpeed, bgSpeed << 1, bgSpeed << 1, 0, 360);
        // bgSpeed doubles every call from the 2 set when the transition starts: 4, 8, ..., 1024.
        // The stage is switched on the ninth call, since 512 itself does not pass the test.
        if (bgSpeed > 512)
        {
            setupStage();
            effectState = 0;
        }
    }

    public void drawEffectShrink()
    {
        paintScreen();
        if (sideFlag == 1)
        {
            screenGraphics.setColor(0);
        }
        else
        {
            screenGraphics.setColor(16777215);
        }
        // Halving with rounding up: from 1024 it takes ten calls to reach 1. Then the transition
        // ends, clearing the object flags at anchorY and setting stateFlags bit 32.
        bgSpeed -= bgSpeed >> 1;
        screenGraphics.fillArc(playerPos[0] - cameraX2 - bgSpeed, playerPos[1] - cameraY - bgSpeed, bgSpeed << 1, bgSpeed << 1, 0, 360);
        if (bgSpeed < 2)
        {
            autoScroll = 0;
            climbing = 0;
            bgSpeed = 0;
            tileFlags[anchorY] = 0;
            stateFlags |= 32;
        }
    }

    public void setupStage()
    {
        // The tile set and sprites are reloaded only when their offset differs from the one last
        // loaded (noteIndex and resumeCounter).
        if (levelOffsetX != noteIndex)
        {
            if (gameState == 1 || gameState == 2 || gameState == 3)
            {
                loadTileSet(new StringBuffer("D4"), 13592, levelOffsetX);
            }
            else
            {
                loadTileSet(new StringBuffer("D6"), 13563, levelOffsetX);
            }
            noteIndex = levelOffsetX;
        }
        if (introOffset != resumeCounter)
        {
            if (gameState == 1 || gameState == 2 || gameState == 3)
            {
                loadSprite(new StringBuffer("D1"), 12595, introOffset, 0);
            }
            else
            {
                loadSprite(new StringBuffer("D2"), 8438, introOffset, 0);
                loadSprite(new StringBuffer("D3"), 1690, introOffset, 1);
            }
            resumeCounter = introOffset;
        }
        // enemyXs holds six entries per gameState and three per side, and this takes the third.
        // For example, gameState 2 with sideFlag 1 reads index 3 + 6 + 2 = 11, so gameState must
        // be at least 1.
        menuSizes[0] = enemyXs[sideFlag * 3 + (gameState - 1) * 6 + 2];
        // Side 0 uses objects 0 up to leftBound and slot 2. Side 1 uses the next decorCount
        // objects and slot 3. The other side's slot is unloaded first.
        if (sideFlag == 0)
        {
            firstObject = 0;
            bonusPoints = leftBound;
            backBase = 0;
            frontBase = fgOffsetX;
            if (gameState < 4)
            {
                drawLayer = 0;
            }
            unloadSlot(3);
            getSlot(2);
        }
        else
        {
            firstObject = leftBound;
            bonusPoints = leftBound + decorCount;
            backBase = fgOffsetX;
            frontBase = fgOffsetX + extraCount;
            if (gameState < 4)
            {
                drawLayer = 1;
            }
            else
            {
                drawLayer = 0;
            }
            unloadSlot(2);
            getSlot(3);
        }
        autoScroll = 1;
        dying = 0;
    }
}
