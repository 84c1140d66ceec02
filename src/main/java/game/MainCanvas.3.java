package game;

import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Player;

public class MainCanvas extends GameCanvas implements Runnable
{
	public long startTime;
	public StringBuffer labelText = null;
	public StringBuffer hintText = null;
	public int cursor2 = 0;
	public Graphics screenGraphics;
	public Graphics backGraphics;
	public byte screenMode;
	public byte[] frameData;
	public StringBuffer itemLabels[];
	public short[] itemCoords;
	public Player[] players;
	public int coins = 0;
	public int pendingAction = 0;
	public static int maxTextWidth;
	public int cursorX;
	public int[] glyphIds;
	public int inputFlags;
	public int keyPressed;
	public int lastKey;
	public int rowCount;
	public int[] columnIndices;
	public int cameraX2;
	public int bestScore;
	public int mapBlocksHigh;
	public byte[] fontData;

	// TiledLayer
	public Image tileImage;
	public TiledLayer tileLayer;
	public StringBuffer blockPath = null;
	public int[] frameHeights;
	public int[] menuSizes;
	public byte dialogIndex;
	public int checkpointX;
	public int gameMode;
	public int attackTop;
	public int levelIndex;
	public byte dashTimer2;
	public byte[] tileData;
	public byte freezeState;
	public byte cursorMode;
	public short animFrame;
	public short stateFlags;
	public int enemyIndex;
	public short[] bossTypes;
	public int[] playerPos;
	public int respawnX = 64;
	public int respawnY = 150;
	public int[] defaultLayout;
	public byte alertState = 0;
	public int activeTab = 1;
	public byte eventState = 0;
	public byte eventIndex = 0;
	public int animStep = 0;
	public int gridSize = 1;
	public int gridCount = 0;
	public int drawnCount = 0;
	public int gridOffset = 0;
	public int[] gridWeights;
	public int[] gridCosts;
	public int[] gridHeights;
	public int[] effects;
	public Image[] iconImages;
	public int fontSize;
	public int paletteB;
	public int animVariant = 2;
	public int[] durations;
	public int scrollOffsetY;
	public int scrollDelta;
	public boolean scrollHint;
	public int optionFlags = 0;
	public int caretPos;
	public StringBuffer editBuffer;
	public int lastAnim;
	public int lastDigit;
	public int[] savedLayout;
	public byte[] keyHeld;
	public short[][] collisionGrid;
	public short[][] frameOffY;
	public short[][] frameSizes;
	public short[][] frameData2;
	public short[][] frameLayers;
	public short[][] doorGrid;
	public Image[] bossImages;
	public int bossWidth;
	public int bossHeight;
	public int bossState;
	public int bossTimer;
	public int bossStep = 0;
	public byte bossFlag;
	public byte[] bossData;
	public StringBuffer[][] dialogTexts;
	public int dialogStep = 0;

	/**
	 * Draw order sets what overlaps what: background, then layers, then objects, then player, then
	 * front objects, then the HUD.
	 */
	public void paintScreen()
	{
		// Restores the clip once: full height 220 on tab 0, 203 otherwise.
		if (this.freezeState == 1)
		{
			if (this.activeTab == 0)
			{
				this.screenGraphics.setClip(0, 0, 176, 220);
				setClipRect(0, 0, 176, 220);
				this.freezeState = 0;
			}
			else
			{
				this.screenGraphics.setClip(0, 0, 176, 203);
				setClipRect(0, 0, 176, 203);
				this.freezeState = 0;
			}
		}
		updateParallax(this.cameraX2, 0, 0);
		paintBackground();
		if (this.dashTimer2 == 1)
		{
			drawFrameRegion(122, -15, 0x30002, this.screenGraphics, this.backGraphics);
		}
		scrollToPointer(this.respawnX, this.respawnY);
		paintLayers();
		drawGroundRow();
		drawVisibleObjects();
		// The camera target for the next frame sits 50 px beside the player, on the side chosen by
		// flag 0x8, and 20 px above.
		if ((this.stateFlags & 0x8) != 0)
			this.respawnX = this.playerPos[0] - 50;
		else
			this.respawnX = this.playerPos[0] + 50;
		this.respawnY = this.playerPos[1] - 20;
		if (this.activeTab == 0)
		{
			updateSprites();
		}
		// While flag 0x80 is set without 0x800, the player is drawn only on odd values of cursor2,
		// so it flickers.
		if ((this.stateFlags & 0x80) == 0)
			drawPlayerSprite();
		else if ((this.stateFlags & 0x800) != 0)
			drawPlayerSprite();
		else if ((this.cursor2 & 1) != 0)
			drawPlayerSprite();
		drawFrontObjects();
		paintHud();
	}

	/**
	 * Builds the menu one item per call while eventIndex is 0, returning 128 until max items
	 * exist. After that it handles keys. It returns -1 on cancel, the index on select, or index |
	 * 0x80 while the cursor moves. A bit in gridOffset marks an item that can be selected, which
	 * is one whose id is not negative.
	 */
	public int layoutItems(final Graphics graphics, final int[] array, final int min, final int max, final int n7)
	{
		if (this.eventIndex == 0)
		{
			if (this.animStep == 0)
			{
				for (int i = 0; i < 12; ++i)
				{
					this.iconImages[i] = null;
				}
				this.drawnCount = 0;
				this.gridOffset = 0;
				this.scrollHint = false;
				System.gc();
				if (this.activeTab == 28 || this.activeTab == 26 || this.activeTab == 27)
				{
				}
				else if ((this.optionFlags & 0x01) != 0x0)
					this.gridCount = 55;
				else
					this.gridCount = 6;
			}
			int n2 = this.gridCount;
			if (this.drawnCount != 0)
			{
				// The next item goes 4 px below the bottom of the previous one; pairs in
				// gridWeights are (x, y) and pairs in gridHeights are (w, h).
				n2 = this.gridWeights[1 + (this.drawnCount - 1 << 1)] + this.gridHeights[1 + (this.drawnCount - 1 << 1)] + 4;
			}
			if (array[this.drawnCount + min] >= 0)
			{
				this.gridOffset |= 1 << this.drawnCount;
			}
			this.drawItem(graphics, array[this.drawnCount + min], this.drawnCount, n2, n7, 166, 176);
			if (++this.drawnCount != max)
				return 128;
			this.eventIndex = 1;
			if ((this.optionFlags & 0x10) != 0x0)
			{
				// The first item is a title and cannot be selected.
				this.gridOffset &= 0xFFFFFFFE;
				if (this.effects[this.activeTab] == 0)
				{
					this.effects[this.activeTab] = 1;
				}
			}
			if (n7 == 4)
			{
				this.gridOffset &= 0xFFFFFFFE;
				if (this.effects[this.activeTab] == 0)
				{
					this.effects[this.activeTab] = 1;
				}
			}
			if ((this.optionFlags & 0x20) != 0x0)
			{
				int n3 = 198;// 203-5;
				// Centers the list in 198 px by moving every selectable item down by half of the
				// space left over. A last bottom of 150 leaves 48, so each item moves 24.
				if (this.gridWeights[1 + (this.drawnCount - 1 << 1)] + this.gridHeights[1 + (this.drawnCount - 1 << 1)] < n3)
				{
					int selectedRow = 0;
					if ((this.optionFlags & 0x10) != 0x0)
					{
						++selectedRow;
					}
					if (n7 == 4)
					{
						++selectedRow;
					}
					n3 -= this.gridWeights[1 + (this.drawnCount - 1 << 1)] + this.gridHeights[1 + (this.drawnCount - 1 << 1)];
					while (selectedRow < this.drawnCount)
					{
						final int[] gridWeights = this.gridWeights;
						final int n5 = 1 + (selectedRow << 1);
						gridWeights[n5] += n3 >> 1;
						if (this.animVariant == 2 || this.animVariant == 3)
						{
							final int[] durations = this.durations;
							final int n6 = 1 + (selectedRow << 1);
							durations[n6] += n3 >> 1;
						}
						++selectedRow;
					}
				}
				if (n7 == 3)
				{
					this.gridWeights[3] += n3 >> 1;
					this.durations[3] += n3 >> 1;
				}
			}
			this.animStep = 0;
			this.gridSize = this.effects[this.activeTab];
			this.scrollOffsetY = 0;
			this.scrollDelta = 0;
		}
		if (this.eventState == 1)
		{
			if ((this.optionFlags & 0x40) == 0x0)
			{
				this.scrollDelta = 0;
				if (this.gridWeights[(this.gridSize << 1) + 1] + this.gridHeights[(this.gridSize << 1) + 1] > 198)
					this.scrollDelta = 198 - (this.gridWeights[(this.gridSize << 1) + 1] + this.gridHeights[(this.gridSize << 1) + 1]);
			}
			// Moves halfway to the target each frame. Because 1 >> 1 is 0, it stops within one
			// pixel of the target.
			final int n7_ = this.scrollOffsetY - this.scrollDelta;
			if (n7_ != 0)
				this.scrollOffsetY -= n7_ >> 1;
		}
		for (int j = 0; j < this.drawnCount; ++j)
			this.drawItemAt(j);
		if (this.scrollHint)
		{
			drawFrameRegion(159, this.gridCount, 0x80005, graphics, this.backGraphics);
			drawFrameRegion(159, 189, 0x80004, graphics, this.backGraphics);
		}
		if ((this.optionFlags & 0x40) == 0x0)
		{
			int n8 = 0;
			if ((this.keyPressed & 0x80) != 0x0)
				return -1;
			if ((this.keyPressed & 0x8) != 0x0)
				n8 = 1;
			else if ((this.keyPressed & 0x4) != 0x0)
				n8 = -1;
			else if ((this.keyPressed & 0x10) != 0x0)
				return this.gridSize;
			// Steps in the chosen direction with wrap-around, skipping items that cannot be
			// selected. It gives up after max tries.
			for (int k = 0; k < max; ++k)
			{
				this.gridSize += n8;
				if (this.gridSize < 0)
					this.gridSize = max - 1;
				else if (this.gridSize == max)
					this.gridSize = 0;
				if ((this.gridOffset & 1 << this.gridSize) != 0x0)
					break;
			}
			return this.gridSize | 0x80;
		}
		if ((this.keyPressed & 0x4) != 0x0)
			this.scrollDelta += 8;
		else if ((this.keyPressed & 0x8) != 0x0)
			this.scrollDelta -= 8;
		else if ((this.inputFlags & 0x4) != 0x0)
			this.scrollDelta += 2;
		else if ((this.inputFlags & 0x8) != 0x0)
			this.scrollDelta -= 2;
		else if (this.keyPressed != 0)
			return -1;
		// Scroll mode for a single long item: the scroll is clamped so the bottom stays on screen
		// and the top never moves below its rest position.
		if (this.gridHeights[1] > 203 - this.gridCount)
		{
			if (this.scrollDelta + this.gridWeights[1] + this.gridHeights[1] + 5 < 203)
				this.scrollDelta = 198 - this.gridWeights[1] - this.gridHeights[1];
			if (this.scrollDelta > 0)
				this.scrollDelta = 0;
		}
		else
		{
			this.scrollDelta = 0;
		}
		return 128;
	}

	/**
	 * Measures the text first (a null Graphics is passed), then draws the item box into its own
	 * image. It returns the box height, 2 px of shadow included.
	 */
	public int drawItem(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6)
	{
		final int wrappedText = this.drawWrappedText(this.getString(n), null, 88, 0, 0x11, 0, 0, 0, 0x11, n5, 0, -1, 0, 0, 0xFFAA00);
		final int n7 = wrappedText + 1;
		final int n8 = n7 + 4;
		final int n9 = n8 - n7 >> 1;
		// The width is rounded up to a multiple of 8: text 50 px wide gives 63, which rounds to
		// 56.
		int n10 = maxTextWidth + 6 + 7 >> 3 << 3;
		if (n10 < 176 - 2 * this.getFrameWidth(this.fontSize))
			n10 = 176 - 2 * this.getFrameWidth(this.fontSize);
		if (n4 == 0)
			this.gridWeights[n2 << 1] = 15;
		else if (n4 == 2)
			this.gridWeights[n2 << 1] = 166 - n10 - 5;
		else
			this.gridWeights[n2 << 1] = n6 - n10 >> 1;
		this.gridWeights[(n2 << 1) + 1] = n3;
		final int n11 = n10 + 2;
		final int n12 = n8 + 2;
		this.iconImages[n2] = Image.createImage(n11, n12);
		final Graphics graphics2 = this.iconImages[n2].getGraphics();
		graphics2.setColor(0);
		graphics2.fillRect(0, 0, this.iconImages[n2].getWidth(), this.iconImages[n2].getHeight());
		graphics2.setColor(0xFFAA00);
		// The orange fill leaves a 2 px black strip on the right and bottom that shows as a
		// shadow.
		graphics2.fillRect(0, 0, this.iconImages[n2].getWidth() - 2, this.iconImages[n2].getHeight() - 2);
		graphics2.setColor(0);
		graphics2.setColor(0xFFFFFF);
		graphics2.drawRect(0, 0, this.iconImages[n2].getWidth() - 1 - 2, this.iconImages[n2].getHeight() - 1 - 2);
		final int n13 = 0x11;
		this.drawWrappedText(this.getString(n), graphics2, (this.iconImages[n2].getWidth() >> 1) - 2, n9 + 1, n13, 0, 0, 0, n13, n5, 0, -1, 0, -1, 0xFFAA00);
		this.durations[n2 << 1] = this.gridWeights[n2 << 1];
		this.durations[(n2 << 1) + 1] = this.gridWeights[(n2 << 1) + 1];
		// Start position for the slide-in: off the right edge, off the left edge, above the top,
		// or below 203, depending on animVariant.
		if (this.animVariant == 3)
		{
			this.durations[n2 << 1] = 10 + n6;
		}
		else if (this.animVariant == 2)
		{
			this.durations[n2 << 1] = -n11;
		}
		else if (this.animVariant == 0)
		{
			this.durations[(n2 << 1) + 1] = -n12;
		}
		else if (this.animVariant == 1)
		{
			this.durations[(n2 << 1) + 1] = 203;
		}
		this.gridHeights[n2 << 1] = n11;
		this.gridHeights[(n2 << 1) + 1] = n12;
		return n12;
	}

	public void drawItemAt(int index)
	{
		int x = this.gridWeights[index << 1], y = this.gridWeights[(index << 1) + 1];
		if (this.activeTab != 26)
		{
			if (this.eventState == 0)
			{
				// Slide-in: animStep from 0 to 10 moves the item from its start position to its
				// place. Starting at -56 with a target of 20, step 5 gives -18.
				x = this.durations[index << 1] + this.animStep * (x - this.durations[index << 1]) / 10;
				y = this.durations[(index << 1) + 1] + this.animStep * (y - this.durations[(index << 1) + 1]) / 10;
			}
			else if (this.eventState == 2)
			{
				// Slide-out reaches the start position at animStep 5.
				x += this.animStep * (this.durations[index << 1] - x) / 5;
				y += this.animStep * (this.durations[(index << 1) + 1] - y) / 5;
			}
		}
		this.screenGraphics.drawImage(this.iconImages[index], x, y + this.scrollOffsetY, 0);
		this.gridCosts[index << 1] = x;
		this.gridCosts[(index << 1) + 1] = y;
		if (this.eventState == 1)
		{
			int n2 = 220;
			if ((this.optionFlags & 0xA00) == 0x0)
				n2 = 203;
			if (y + this.scrollOffsetY + this.gridHeights[(index << 1) + 1] > n2)
				this.scrollHint = true;
		}
		else
		{
			this.scrollHint = false;
		}
		// Draws the cursor frames on the left and right of the selected item, moved along with its
		// slide.
		if (index == this.gridSize && (this.optionFlags & 0x8) == 0x0)
		{
			if ((this.eventState != 2 || this.gridCosts[index << 1] < 172) && ((this.optionFlags & 0x80) == 0x0 || this.eventState != 0))
			{
				drawFrameRegion(this.getFrameWidth(this.fontSize) / 2 + (this.gridCosts[index << 1] - this.gridWeights[index << 1]), y + ((this.iconImages[index].getHeight() >> 1) - this.getFrameWidth(this.fontSize) / 2) + this.scrollOffsetY, this.fontSize + this.alertState, this.screenGraphics, this.backGraphics);
			}
			if ((this.eventState != 2 || this.gridCosts[index << 1] + this.gridHeights[index << 1] > 4) && ((this.optionFlags & 0x80) == 0x0 || this.eventState != 0))
			{
				drawFrameRegion(this.iconImages[index].getWidth() - 1 + this.getFrameWidth(this.paletteB) / 2 + (this.gridCosts[index << 1] - this.gridWeights[index << 1]), y + ((this.iconImages[index].getHeight() >> 1) - this.getFrameWidth(this.fontSize) / 2) + this.scrollOffsetY, this.paletteB + this.alertState, this.screenGraphics, this.backGraphics);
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
	 * Multi-tap text editing. The first call copies array and swaps in the default key layout; the
	 * saved layout comes back on confirm or cancel. It returns 0 when a character changed, 128
	 * when nothing changed, 1 on confirm and -1 on cancel.
	 */
	public int handleTextInput(final char[] array, final int n)
	{
		StringBuffer buffer = null;
		if (this.animStep != 0 || this.eventState != 0)
		{
			if (this.keyPressed == 0)
			{
				// After 15 steps without a key press, the caret moves past a character entered
				// with multi-tap.
				if (this.animStep - this.lastAnim > 15)
				{
					if (this.caretPos < n - 1)
					{
						if (this.lastDigit != 0)
						{
							this.lastDigit = 0;
							this.rowCount = 0;
							++this.caretPos;
						}
					}
				}
				return 128;
			}
			this.lastAnim = this.animStep;
			// Keys '0' to '9' choose a character group; the group ids start at 65562.
			if (this.lastKey >= 48 && this.lastKey <= 57)
			{
				buffer = this.getString(this.lastKey - 48 + 65562);
				// Pressing a different digit confirms the current character and moves the caret
				// on. The caret stays within 0 to n-1.
				if (this.lastDigit != this.lastKey)
				{
					if (this.lastDigit != 0)
					{
						if (this.caretPos < n - 1)
							++this.caretPos;
					}
					this.rowCount = 0;
					this.lastDigit = this.lastKey;
				}
				this.editBuffer.setCharAt(this.caretPos, buffer.charAt(this.rowCount % buffer.length()));
				return 0;
			}
			this.lastDigit = 0;
			if ((this.keyPressed & 0x80) != 0x0)
			{
				this.resetKeys();
				this.columnIndices = this.savedLayout;
				return -1;
			}
			if ((this.keyPressed & 0x10) != 0x0)
			{
				this.resetKeys();
				this.columnIndices = this.savedLayout;
				return 1;
			}
			if (this.caretPos > 0 && (this.keyPressed & 0x1) != 0x0)
			{
				--this.caretPos;
			}
			if (this.caretPos < n - 1 && (this.keyPressed & 0x2) != 0x0)
			{
				++this.caretPos;
			}
			if ((this.keyPressed & 0xC) == 0x0)
			{
				return 128;
			}
			// Up and down cycle through character set 65561, wrapping at both ends.
			final String string = this.getString(65561).toString();
			int n2 = string.indexOf(this.editBuffer.charAt(this.caretPos));
			++n2;
			if (this.keyPressed == 4)
			{
				n2 -= 2;
			}
			if (n2 >= string.length())
			{
				n2 = 0;
			}
			if (n2 < 0)
			{
				n2 = string.length() - 1;
			}
			this.editBuffer.setCharAt(this.caretPos, string.charAt(n2));
			return 0;
		}
		else
		{
			this.lastAnim = 0;
			this.caretPos = 0;
			this.editBuffer = new StringBuffer().append(array);
			if (this.columnIndices != this.defaultLayout)
			{
				this.resetKeys();
				this.savedLayout = this.columnIndices;
				this.columnIndices = this.defaultLayout;
			}
			return 0;
		}
	}

	public void clearImages()
	{
		for (int i = 0; i < 12; ++i)
		{
			this.iconImages[i] = null;
		}
		System.gc();
	}

	public int getSlotCount()
	{
		return 11;
	}

	/**
	 * Loads one sheet per call so a loading screen can advance between calls. bossStep must be 0
	 * at the start, and true comes back after the 11th sheet. Only sheets that already have a pool
	 * are loaded again.
	 */
	public boolean loadNextSlot()
	{
		if (this.keyHeld[this.bossStep] >= 0)
			loadSlot(this.bossStep, this.keyHeld[this.bossStep]);
		++this.bossStep;
		return this.bossStep == 11;
	}

	public void unloadSlot(final int slot)
	{
		// keyHeld maps a sheet to its pool; -1 means the sheet is not loaded.
		final byte imageIndex = this.keyHeld[slot];
		if (imageIndex >= 0)
		{
			this.bossImages[imageIndex] = null;
			final short[][] defaultFramesY = this.collisionGrid;
			final short[][] frameWidths = this.frameOffY;
			final short[][] collision = this.frameSizes;
			final short[][] frameHeights = this.frameData2;
			final short[][] offsetsX = this.frameLayers;
			this.doorGrid[imageIndex] = null;
			offsetsX[imageIndex] = null;
			frameHeights[imageIndex] = null;
			collision[imageIndex] = null;
			frameWidths[imageIndex] = null;
			defaultFramesY[imageIndex] = null;
			this.keyHeld[slot] = -1;
			System.gc();
		}
	}

	/**
	 * Pools 1 to 10 are tried first. When all are in use, pool 0 is reused, and whatever sheet it
	 * held is unmapped.
	 */
	public int getSlot(final int slot)
	{
		if (this.keyHeld[slot] > 0)
			return this.keyHeld[slot];
		for (int i = 1; i < 11; ++i)
		{
			if (this.bossImages[i] == null)
				return loadSlot(slot, i);
		}
		return loadSlot(slot, 0);
	}

	/**
	 * Loads sheet n into pool n2 unless it is already there. Any other sheet mapped to n2 is
	 * unmapped first, so each pool holds only one sheet. Resource D0 starts with 11 shorts of
	 * frame counts, one per sheet, followed by 12-byte records of six shorts per frame.
	 */
	public int loadSlot(final int n, final int n2)
	{
		if (this.keyHeld[n] == (byte) n2 && this.bossImages[n2] != null)
			return n2;
		for (int i = 0; i < 11; ++i)
		{
			if (this.keyHeld[i] == n2)
				this.keyHeld[i] = -1;
		}
		this.bossImages[n2] = null;
		final short[][] defaultFramesY = this.collisionGrid;
		final short[][] frameWidths = this.frameOffY;
		final short[][] collision = this.frameSizes;
		final short[][] frameHeights = this.frameData2;
		final short[][] offsetsX = this.frameLayers;
		this.doorGrid[n2] = null;
		offsetsX[n2] = null;
		frameHeights[n2] = null;
		collision[n2] = null;
		frameWidths[n2] = null;
		defaultFramesY[n2] = null;
		System.gc();
		final InputStream resourceAsStream = this.getClass().getResourceAsStream("D0");
		skipBytes(resourceAsStream, 0);
		int n3 = 0;
		// The counts of the earlier sheets are added up so their records can be skipped. With
		// counts 5 and 7 before sheet 2, 12 records or 144 bytes are skipped.
		for (int j = 0; j < n; ++j)
		{
			n3 += readShort(resourceAsStream);
		}
		final short short1 = readShort(resourceAsStream);
		// Reads past the counts of the later sheets, which are 2 bytes each, to reach the first
		// frame record.
		for (int k = 0; k < (11 - n - 1) * 2; ++k)
		{
			readByte(resourceAsStream);
		}
		skipBytes(resourceAsStream, n3 * 12);
		this.collisionGrid[n2] = new short[short1];
		this.frameOffY[n2] = new short[short1];
		this.frameSizes[n2] = new short[short1];
		this.frameData2[n2] = new short[short1];
		this.frameLayers[n2] = new short[short1];
		this.doorGrid[n2] = new short[short1];
		for (int l = 0; l < short1; ++l)
		{
			this.collisionGrid[n2][l] = readShort(resourceAsStream);
			this.frameOffY[n2][l] = readShort(resourceAsStream);
			this.frameSizes[n2][l] = readShort(resourceAsStream);
			this.frameData2[n2][l] = readShort(resourceAsStream);
			this.frameLayers[n2][l] = readShort(resourceAsStream);
			this.doorGrid[n2][l] = readShort(resourceAsStream);
		}
		closeStream(resourceAsStream);
		this.bossImages[n2] = loadImage("BS" + n + ".png");
		this.keyHeld[n] = (byte) n2;
		return n2;
	}

	public int getFrameWidth(final int n)
	{
		final int n2 = n >> 16;
		final int n3 = n & 0xFFFF;
		int n4 = this.keyHeld[n2];
		if (n4 < 0)
			n4 = this.loadSlot(n2, 0);
		// The mask drops the mirror bit, leaving a width in pixels.
		return this.frameSizes[n4][n3] & 0x7FFF;
	}

	public void setClipRect(final int n, final int n2, final int n3, final int n4)
	{
		this.bossWidth = n;
		this.bossHeight = n2;
		this.bossState = n3;
		this.bossTimer = n4;
	}

	/**
	 * Draws only part of a frame: the source origin is moved right and down by offsetX and offsetY
	 * (negatives count as 0), and the size is cut to at most clipWidth by clipHeight. The frame
	 * tables are changed in place for the single inner draw, then put back. For example, width 40
	 * with offsetX 10 and clipWidth 20 becomes 30 and is then cut to 20.
	 */
	public void drawFrameRegion(final int n, final int n2, final int n3, final Graphics graphics, final Graphics graphics2, int offsetX, int offsetY, final int clipWidth, final int clipHeight)
	{
		final int n4 = n3 >> 16;
		final int n5 = n3 & 0xFFFF;
		int n6 = this.keyHeld[n4];
		if (n6 < 0)
			n6 = loadSlot(n4, 0);
		if (offsetX < 0)
			offsetX = 0;
		if (offsetY < 0)
			offsetY = 0;
		// The packed sizes are saved before the change because clipping loses the old width and
		// height, so they cannot be restored by subtracting.
		final short n11 = this.frameSizes[n6][n5];
		final short n12 = this.frameData2[n6][n5];
		final short[] array = this.collisionGrid[n6];
		final int n13 = n5;
		array[n13] += offsetX;
		final short[] array2 = this.frameOffY[n6];
		final int n14 = n5;
		array2[n14] += offsetY;
		// Bit 0x8000 is the mirror flag and must be kept while the low 15 bits are shrunk.
		this.frameSizes[n6][n5] = (short) (this.frameSizes[n6][n5] & 0x8000 | (this.frameSizes[n6][n5] & 0x7FFF) - offsetX);
		this.frameData2[n6][n5] = (short) (this.frameData2[n6][n5] & 0x8000 | (this.frameData2[n6][n5] & 0x7FFF) - offsetY);
		if ((this.frameSizes[n6][n5] & 0x7FFF) > clipWidth)
		{
			this.frameSizes[n6][n5] = (short) (this.frameSizes[n6][n5] & 0x8000 | clipWidth);
		}
		if ((this.frameData2[n6][n5] & 0x7FFF) > clipHeight)
		{
			this.frameData2[n6][n5] = (short) (this.frameData2[n6][n5] & 0x8000 | clipHeight);
		}
		this.drawFrameRegion(n, n2, n3, graphics, graphics2);
		final short[] array3 = this.collisionGrid[n6];
		final int n15 = n5;
		array3[n15] -= offsetX;
		final short[] array4 = this.frameOffY[n6];
		final int n16 = n5;
		array4[n16] -= offsetY;
		this.frameSizes[n6][n5] = n11;
		this.frameData2[n6][n5] = n12;
	}

	/**
	 * n3 packs the sheet in its high 16 bits and the frame in its low 16, so 0x30002 is sheet 3,
	 * frame 2. A sheet that is not loaded is loaded into pool 0 first. The frame is drawn with its
	 * anchor (frameLayers, doorGrid) at (n, n2) and cut to the rectangle stored by setClipRect.
	 */
	public void drawFrameRegion(final int n, final int n2, final int n3, final Graphics graphics, final Graphics graphics2)
	{
		final int n4 = n3 >> 16;
		final int n5 = n3 & 0xFFFF;
		int n6 = this.keyHeld[n4];
		if (n6 < 0)
			n6 = loadSlot(n4, 0);
		// the high bit of the frame width marks a mirrored frame
		int transform = 0;
		if ((this.frameSizes[n6][n5] & 0x8000) != 0)
			transform = 2;
		final int originX = n - this.frameLayers[n6][n5];
		final int originY = n2 - this.doorGrid[n6][n5];
		int x = originX;
		int y = originY;
		int width = this.frameSizes[n6][n5] & 0x7FFF;
		int height = this.frameData2[n6][n5] & 0x7FFF;
		if (x + width > this.bossWidth + this.bossState)
			width = this.bossWidth + this.bossState - x;
		if (y + height > this.bossHeight + this.bossTimer)
			height = this.bossHeight + this.bossTimer - y;
		if (x < this.bossWidth)
		{
			width -= this.bossWidth - x;
			x = this.bossWidth;
		}
		if (y < this.bossHeight)
		{
			height -= this.bossHeight - y;
			y = this.bossHeight;
		}
		if (width > 0 && height > 0)
		{
			// In a mirrored frame the visible left columns come from the right end of the source.
			// With full width 40, 10 columns cut on the left and 30 left to show, the source x is
			// srcX + 40 - 10 - 30, which is srcX.
			if (transform != 0)
				graphics.drawRegion(this.bossImages[n6], this.collisionGrid[n6][n5] + ((this.frameSizes[n6][n5] & 0x7FFF) - x + originX) - width, this.frameOffY[n6][n5] + y - originY, width, height, transform, x, y, 0);
			else
				graphics.drawRegion(this.bossImages[n6], this.collisionGrid[n6][n5] + x - originX, this.frameOffY[n6][n5] + y - originY, width, height, transform, x, y, 0);
		}
	}

	/**
	 * Sound data is rebuilt only when the mode really changes.
	 */
	public void setMode(final int sfxMode)
	{
		if (this.bossFlag != sfxMode)
		{
			this.clearSfxCache();
			this.bossFlag = (byte) sfxMode;
			this.reloadSfx();
		}
	}

	public int getSfxCount()
	{
		return 4;
	}

	/**
	 * Loads one page per call and returns true after 4 calls. A value of -2 in the first entry
	 * also triggers loadPages.
	 */
	public boolean loadNextSound()
	{
		if (this.bossData[this.dialogStep] != -1)
			this.loadPageData(this.dialogStep, this.bossData[this.dialogStep]);
		if (this.dialogStep == 0 && this.bossData[0] == -2)
			this.loadPages();
		++this.dialogStep;
		return this.dialogStep == 4;
	}

	public void clearSfxCache()
	{
		if (this.dialogTexts == null)
			return;
		for (int i = 0; i < 4; ++i)
		{
			if (this.dialogTexts[i] != null)
			{
				for (int j = 0; j < this.dialogTexts[i].length; ++j)
				{
					this.dialogTexts[i][j] = null;
				}
				this.dialogTexts[i] = null;
			}
		}
		this.dialogTexts = null;
		System.gc();
	}

	public void reloadSfx()
	{
		for (int i = 0; i < 4; ++i)
		{
			if (this.bossData[i] != -1)
				this.loadPageData(i, this.bossData[i]);
		}
		if (this.bossData[0] == -2)
			this.loadPages();
	}

	public void resetSfx()
	{
		for (int i = 0; i < 4; ++i)
		{
			this.bossData[i] = -1;
			if (this.dialogTexts[i] != null)
			{
				for (int j = 0; j < this.dialogTexts[i].length; ++j)
				{
					this.dialogTexts[i][j] = null;
				}
				this.dialogTexts[i] = null;
			}
		}
		this.dialogTexts = null;
		System.gc();
	}

	public void unloadSfx(final int n)
	{
		final byte b = this.bossData[n];
		if (b != -1)
		{
			for (int i = 0; i < this.dialogTexts[b].length; ++i)
			{
				this.dialogTexts[b][i] = null;
			}
			this.dialogTexts[b] = null;
			this.bossData[n] = -1;
		}
		System.gc();
	}
}
