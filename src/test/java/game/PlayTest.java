package game;

import static org.junit.Assert.*;

import org.junit.Test;

/** Play in the worlds of D9, driven with the keys from world select on. */
public class PlayTest extends GameDriver {

    /** Walks right until x passes the given point, answering hint messages on the way. */
    static void walkTo(int x) {
        canvas.keyPressed(RIGHT);
        // Walking is capped at 600 frames. Screen 28 is a hint message: RIGHT is let go, FIRE
        // answers it, and walking resumes.
        for (int i = 0; i < 600 && canvas.playerPos[0] < x; i++) {
            frame();
            if (canvas.activeTab == 28) {
                canvas.keyReleased(RIGHT);
                reach(28);
                press(FIRE);
                reach(0);
                frame();
                canvas.keyPressed(RIGHT);
            }
        }
        canvas.keyReleased(RIGHT);
        frames(2);
    }

    @Test
    public void worldSelectLoadsTheLevel() {
        play(2);
        assertEquals(2, canvas.currentWorld);
        assertEquals(100, canvas.levelLoadProgress);
        assertEquals(1, canvas.levelLoaded);
        // the player stands 22 below the spawn object of world 2, on the ground at y 192
        assertEquals(-1, canvas.objTypes[canvas.spawnObject]);
        assertEquals(canvas.objX[canvas.spawnObject], canvas.playerPos[0]);
        assertEquals(192, canvas.playerPos[1]);
        assertEquals(60 * 64, canvas.boundRight);
        assertEquals(0, canvas.activeTab);
    }

    @Test
    public void walkingJumpingAndTheCamera() {
        play(1);
        int x = canvas.playerPos[0];
        hold(RIGHT, 5);
        assertTrue(canvas.playerPos[0] > x + 20);
        assertTrue(canvas.cameraX > 0);
        // the wall at the left end stops the player
        hold(LEFT, 40);
        // The player ends at x 64 to 79, just right of the wall.
        assertTrue(canvas.playerPos[0] >= 64);
        assertTrue(canvas.playerPos[0] < 80);
        // a jump rises and gravity brings the player back to the ground
        press(UP);
        int top = canvas.playerPos[1];
        for (int i = 0; i < 6; i++) {
            frame();
            top = Math.min(top, canvas.playerPos[1]);
        }
        // 192 is the ground line; the jump must peak more than 40 above it.
        assertTrue("rose to " + top, top < 192 - 40);
        frames(30);
        assertEquals(192, canvas.playerPos[1]);
        assertEquals(0, canvas.stateFlags & 1);
    }

    @Test
    public void fallingOntoASpringSinksIt() {
        play(1);
        useDoor(canvas.objX[find(0x1000F, 0)]);
        // Searching from side0ObjectCount finds the spring among the second side's objects.
        int spring = find(0x30000, canvas.side0ObjectCount);
        hold(RIGHT, 5);
        teleport(canvas.objX[spring]);
        // dropped from above, the player falls until the spring's top holds it
        canvas.playerPos[1] = 120;
        frames(12);
        // Held at y 176, 16 above the ground at 192, with the spring sunk 4.
        assertEquals(176, canvas.playerPos[1]);
        assertEquals(4, canvas.objDY[spring]);
        // stepping off, the spring comes back up and the player falls to the ground
        hold(RIGHT, 6);
        frames(10);
        assertEquals(0, canvas.objDY[spring]);
        assertEquals(192, canvas.playerPos[1]);
    }

    @Test
    public void attacksOpenContainersInEachMode() {
        play(1);
        int box = find(0x1000C, 0);
        // Stopping 40 short of the box leaves it in reach of the attack.
        walkTo(canvas.objX[box] - 40);
        int progress = canvas.gemProgress[0];
        press(FIRE);
        frames(8);
        // the lunge (mode 0) opened the box: its potion (item kind 7) rises and counts 5
        assertEquals(0x10019, canvas.objTypes[box]);
        assertEquals(progress + 5, canvas.gemProgress[0]);
        // the mode key cycles the modes the abilities unlock: with both, 0 -> 1 -> 2 -> 0
        canvas.ability = 2;
        // '0' is the mode key, given as its character code.
        press('0');
        assertEquals(1, canvas.attackMode);
        press(FIRE);
        assertEquals(14, canvas.animState);
        frames(6);
        press('0');
        assertEquals(2, canvas.attackMode);
        press(FIRE);
        frames(2);
        // the projectile of mode 2 flies ahead 6 pixels a frame
        int shot = canvas.shotXs[0];
        frame();
        assertEquals(shot + 6, canvas.shotXs[0]);
        frames(6);
        press('0');
        assertEquals(0, canvas.attackMode);
    }

    /** Attacks in mode 0 the closed container ahead, which blocks the way until it opens. */
    static void openContainerAhead(int box) {
        walkTo(canvas.objX[box] - 40);
        // Mode 0 is set because another mode may be left over from earlier.
        canvas.attackMode = 0;
        press(FIRE);
        frames(8);
    }

    @Test
    public void itemsCountUp() {
        play(1);
        // gems of the three kinds, walked through
        walkTo(340);
        assertEquals(2, canvas.gemProgress[0]);
        assertEquals(1, canvas.gemProgress[1]);
        assertEquals(1, canvas.gemProgress[2]);
        assertEquals("the pickup effect", 1, canvas.channelSounds[0]);
        // health refills one point, only when not full
        openContainerAhead(find(0x1000C, 0));
        // Health is emptied so that the refill, which only acts below full, applies.
        canvas.health = 0;
        walkTo(canvas.objX[find(0x10017, 0)] + 6);
        assertEquals(1, canvas.health);
    }

    @Test
    public void barrierPotionAndAbility() {
        play(2);
        // the first container holds a bomb, which opens the barrier left of the start
        openContainerAhead(find(0x1000C, 0));
        assertEquals(1, canvas.bombCount);
        int barrier = find(0x20000, 0);
        hold(LEFT, 60);
        assertEquals(0, canvas.bombCount);
        // Each object has 8 record entries; bit 0 of entry 3 is set once it is opened, taken or
        // knocked out.
        assertTrue((canvas.objRecords[barrier * 8 + 3] & 1) != 0);
        // a placed potion of kind 7 counts 5, once, and is taken
        openContainerAhead(find(0x1000C, 0));
        int progress = canvas.gemProgress[0];
        int potion = find(0x10019, 0);
        // Entry 1 holds the item kind; kind 7 counts 5.
        canvas.objRecords[potion * 8 + 1] = 7;
        walkTo(canvas.objX[potion] + 6);
        frames(3);
        assertEquals(progress + 5, canvas.gemProgress[0]);
        // The set bit keeps the potion from counting a second time.
        assertEquals(1, canvas.objRecords[potion * 8 + 3] & 1);
        // the ability pickup unlocks attack mode 2
        walkTo(canvas.objX[find(0x50002, 0)] + 6);
        assertEquals(1, canvas.ability);
        assertEquals(2, canvas.attackMode);
    }

    /** Puts the player at x on the ground and lets the camera follow. */
    static void teleport(int x) {
        canvas.playerPos[0] = x;
        // setScroll moves the camera with the player, so the view does not lag behind the jump.
        canvas.setScroll(x, 192);
        frames(2);
    }

    /** Walks into the door at x and uses it (the attack key), then waits out the transition. */
    static void useDoor(int x) {
        // Starting 20 left of the door, three frames of walking reach it. The 25 frames after FIRE
        // cover the whole circle transition.
        teleport(x - 20);
        hold(RIGHT, 3);
        assertEquals(1, canvas.atDoor);
        press(FIRE);
        frames(25);
        assertEquals(0, canvas.circleShrinking);
        assertEquals(0, canvas.circleGrowing);
    }

    @Test
    public void doorsLeadToTheSecondSideAndBack() {
        play(1);
        int door = find(0x1000F, 0);
        useDoor(canvas.objX[door]);
        assertEquals(1, canvas.sideIndex);
        // The second side's objects follow the first side's in the same arrays.
        assertEquals(canvas.side0ObjectCount, canvas.objectStart);
        assertEquals(canvas.side0ObjectCount + canvas.side1ObjectCount, canvas.objectEnd);
        useDoor(canvas.objX[door]);
        assertEquals(0, canvas.sideIndex);
        assertEquals(0, canvas.objectStart);
    }

    @Test
    public void enemiesPatrolHurtAndAreDefeated() {
        play(1);
        int walker = find(0x20001, 0);
        int left = canvas.patrolRanges[2], right = canvas.patrolRanges[4];
        teleport(left - 20);
        for (int i = 0; i < 120; i++) {
            frame();
            // An object's position is objX plus objDX; the range gets 4 pixels of slack at each
            // end.
            int x = canvas.objX[walker] + canvas.objDX[walker];
            assertTrue("patrol at " + x, x >= left - 4 && x <= right + 4);
        }
        // touching it costs health; with health gone, a life, and health comes back full
        canvas.health = 1;
        byte livesBefore = canvas.lives;
        teleport(canvas.objX[walker] + canvas.objDX[walker]);
        frames(20);
        assertEquals(0, canvas.health);
        // With health at 0, a second touch costs a life and refills health.
        teleport(canvas.objX[walker] + canvas.objDX[walker]);
        frames(20);
        assertEquals(livesBefore - 1, canvas.lives);
        assertEquals(canvas.maxHealth, canvas.health);
        // on the second side, the shot of mode 2 knocks out the enemy it flies into
        useDoor(canvas.objX[find(0x1000F, 0)]);
        int enemy = find(0x30003, canvas.side0ObjectCount);
        hold(RIGHT, 5);
        teleport(canvas.objX[enemy] + canvas.objDX[enemy] + 30);
        canvas.stateFlags |= 8;
        canvas.attackMode = 2;
        press(FIRE);
        frames(10);
        assertTrue((canvas.objRecords[enemy * 8 + 3] & 1) != 0);
    }

    @Test
    public void pauseResumesOrQuits() {
        play(1);
        // Pause (26): FIRE resumes. DOWN and FIRE ask the quit question (27), and DOWN and FIRE
        // there return to the main menu.
        press(SOFT_RIGHT);
        reach(26);
        press(FIRE);
        reach(0);
        press(SOFT_RIGHT);
        reach(26);
        press(DOWN);
        press(FIRE);
        reach(27);
        press(DOWN);
        press(FIRE);
        reach(3);
        // Leaving for the main menu drops the player state.
        assertNull(canvas.playerPos);
    }

    @Test
    public void pauseExitsTheGame() {
        play(1);
        press(SOFT_RIGHT);
        reach(26);
        // Two rows down is the exit row; confirming it leads to screen 16.
        press(DOWN);
        press(DOWN);
        press(FIRE);
        reach(27);
        press(DOWN);
        press(FIRE);
        reach(16);
    }

    @Test
    public void gameOverOffersOnlyTheReturn() {
        play(1);
        // No lives and no health, so the next touch ends the game.
        canvas.lives = 0;
        canvas.health = 0;
        int walker = find(0x20001, 0);
        teleport(canvas.objX[walker] + canvas.objDX[walker]);
        frames(10);
        assertEquals(1, canvas.outOfLives);
        reach(26);
        // Only the entries of page 14 are drawn, which is the return alone.
        assertEquals(canvas.getPageIndices(14).length, canvas.drawnCount);
        press(FIRE);
        reach(23);
        // the save was read again: the slot's lives and health are back
        assertEquals(2, canvas.lives);
        assertEquals(2, canvas.health);
    }

    @Test
    public void hintItemsShowTheirMessage() {
        play(1);
        walkToHint();
        // The first hint on the way shows hintStringIds[0].
        assertEquals(canvas.getString(canvas.hintStringIds[0]).toString(), canvas.messages[0].toString());
        press(FIRE);
        reach(0);
    }

    static void walkToHint() {
        canvas.keyPressed(RIGHT);
        for (int i = 0; i < 100 && canvas.activeTab == 0; i++) {
            frame();
        }
        canvas.keyReleased(RIGHT);
        reach(28);
    }

    static void walkIntoTheExit() {
        // From 12 left of the exit, three frames of walking enter it.
        teleport(canvas.objX[find(0x1001C, 0)] - 12);
        hold(RIGHT, 3);
        reach(25);
    }

    @Test
    public void theExitEndsTheLevel() {
        play(1);
        // with coins left the level is not complete
        walkIntoTheExit();
        assertEquals(canvas.getString(65552).toString(), canvas.messages[0].toString());
        assertEquals("the level-end effect", 2, canvas.channelSounds[0]);
        press(FIRE);
        reach(23);
        assertEquals(1, canvas.currentWorld);
    }

    @Test
    public void theLastCoinOpensTheNextWorld() {
        play(1);
        useDoor(canvas.objX[find(0x1000F, 0)]);
        int coins = canvas.coinsLeft;
        // The second side holds three coins.
        assertEquals(3, coins);
        for (int i = canvas.objectStart; i < canvas.objectEnd; i++) {
            if (canvas.objTypes[i] == 0x30001) {
                teleport(canvas.objX[i] - 4);
                hold(RIGHT, 2);
            }
        }
        assertEquals(0, canvas.coinsLeft);
        // hintId runs one ahead of its string: hintId 18 shows hintStringIds[17].
        assertEquals(18, canvas.hintId);
        reach(28);
        assertEquals(canvas.getString(canvas.hintStringIds[17]).toString(), canvas.messages[0].toString());
        // The next world opens at the last coin, before the exit is reached.
        assertEquals(2, canvas.highestWorld);
        press(FIRE);
        reach(0);
        // the exit now completes the level: the next world is saved and offered
        useDoor(canvas.objX[find(0x1000F, 0)]);
        walkIntoTheExit();
        assertEquals(canvas.getString(65553).toString(), canvas.messages[0].toString());
        assertEquals(2, canvas.currentWorld);
        press(FIRE);
        reach(23);
        // Slot 0 starts at byte 7. Byte 10, after its three name bytes, holds the world.
        assertEquals(2, canvas.saveData[10]);
    }

    static int bossX(int boss) {
        return canvas.objX[boss] + canvas.objDX[boss];
    }

    /**
     * Hits the boss four times from behind it with attack mode 1, the side 0 attack, trying again
     * when the boss's own attack got in the way.
     */
    static void hitBossFourTimes(int boss) {
        canvas.ability = 2;
        canvas.attackMode = 1;
        // Entry 1 of the boss's record is the hits it has left; the hits get up to 12 tries.
        for (int tries = 0; tries < 12 && canvas.objRecords[boss * 8 + 1] > 0; tries++) {
            // a hit player cannot attack for 15 frames
            frames(16);
            // 34 to the right of the boss is behind it.
            teleport(bossX(boss) + 34);
            canvas.stateFlags |= 8;
            press(FIRE);
            frame();
        }
        assertEquals(0, canvas.objRecords[boss * 8 + 1]);
    }

    @Test
    public void theBossWalksToItsMarkerAfterFourHits() {
        play(7);
        int boss = canvas.bossObjects[0];
        assertEquals(0x40000, canvas.objTypes[boss]);
        int x = bossX(boss);
        teleport(x + 100);
        frames(10);
        assertTrue("the boss walks", bossX(boss) != x);
        hitBossFourTimes(boss);
        // beaten, it walks to its stage marker, then the next stage's boss and marker appear
        for (int i = 0; i < 200 && canvas.bossStage == 0; i++) {
            canvas.playerPos[0] = bossX(boss) + 100;
            frame();
        }
        assertEquals(1, canvas.bossStage);
        // Stage 1 begins only once the boss is within 29 of its marker.
        assertTrue(bossX(boss) >= canvas.objX[canvas.bossMarkers[0]] - 29);
        assertTrue((canvas.objRecords[boss * 8 + 3] & 1) != 0);
        assertEquals(0, canvas.objRecords[canvas.bossObjects[1] * 8 + 3] & 1);
        assertEquals(0, canvas.objRecords[canvas.bossMarkers[1] * 8 + 3] & 1);
    }

    @Test
    public void theBossShootsInStageTwo() {
        play(7);
        int boss = canvas.bossObjects[0];
        canvas.bossStage = 2;
        canvas.playerPos[0] = bossX(boss) - 50;
        int healthBefore = canvas.health;
        boolean shot = false;
        for (int i = 0; i < 60; i++) {
            frame();
            shot |= canvas.bossShotXs[0] != -1;
        }
        assertTrue(shot);
        // Either health was lost, or health was already gone and a life went.
        assertTrue(canvas.health < healthBefore || canvas.lives < 2);
    }

    @Test
    public void theBossDefeatedInTheLastStageFinishesTheGame() {
        play(7);
        int boss = canvas.bossObjects[0];
        // the last stage (3) is fought as the first, on the other side; its shots cost lives
        canvas.bossStage = 3;
        // Nine lives leave room for the boss's shots while the four hits land.
        canvas.lives = 9;
        hitBossFourTimes(boss);
        teleport(100);
        reach(25);
        assertEquals(canvas.getString(65554).toString(), canvas.messages[0].toString());
        press(FIRE);
        reach(12);
        press(FIRE);
        reach(2);
    }

    @Test
    public void tileCollisionCodes() {
        play(1);
        // Codes: 0 open space, 1 ground, 8 wall, 2 the hurting tile used at x 660.
        assertEquals(0, canvas.sampleTile(200, 100));
        assertEquals(1, canvas.sampleTile(200, 200));
        assertEquals(8, canvas.sampleTile(30, 100));
        assertEquals(2, canvas.sampleTile(650, 195));
        // the tile's top left corner is left in tileLeftX and tileTopY
        assertEquals(640, canvas.tileLeftX);
        assertEquals(192, canvas.tileTopY);
    }

    @Test
    public void hurtingTilesTakeHealthThenALife() {
        play(1);
        canvas.health = 1;
        // teleport runs two frames, enough for the hurt; the life is taken within 16 more.
        teleport(660);
        assertEquals(0, canvas.health);
        assertEquals(2, canvas.lives);
        frames(16);
        assertEquals(1, canvas.lives);
        assertEquals(canvas.maxHealth, canvas.health);
    }

    @Test
    public void twentyFivePointsRaiseTheLevel() {
        play(1);
        // 24 plus the first gem on the way makes 25. Progress wraps to 0 and attackPower[0] goes
        // from 1 to 2.
        canvas.gemProgress[0] = 24;
        walkTo(220);
        assertEquals(0, canvas.gemProgress[0]);
        assertEquals(2, canvas.attackPower[0]);
    }

    @Test
    public void collectedItemsStayCollectedPerWorld() {
        play(1);
        walkTo(220);
        int gem = find(0x10000, 0);
        assertTrue((canvas.objRecords[gem * 8 + 3] & 1) != 0);
        // world 1's gems use the words from 0, so the bit is in word 2 of world 1's block
        assertEquals(1 << canvas.objRecords[gem * 8 + 4], canvas.collectedMask[2]);
        // the level end saves it: loading world 1 again, the gem is already taken
        walkIntoTheExit();
        press(FIRE);
        reach(23);
        startWorld();
        assertTrue((canvas.objRecords[find(0x10000, 0) * 8 + 3] & 1) != 0);
        // world 2 keeps its own words
        assertEquals(0, canvas.collectedMask[16 + 2]);
    }
}
