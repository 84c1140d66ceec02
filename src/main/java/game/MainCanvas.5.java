package game;

import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * Canvas that runs the whole game one paint at a time: staged resource loading, then the menu
 * screens chosen by activeTab, then play when activeTab is 0.
 */
public class MainCanvas extends GameCanvas implements Runnable
{
	public long frameDelay;
	public StringBuffer labelText = null;
	public StringBuffer hintText = null;
	public int cursor2 = 0;
	public Graphics screenGraphics;
	public Graphics backGraphics;
	public int currentState = 0;
	public int loadProgress = 0;
	public int scrollTime = 1;
	public byte inputMode;
	public byte[] resourceData;
	public byte difficulty;
	public StringBuffer[] textLines;
	public short[] tileFlags;
	public long startTime;
	public static Font font;
	public static StringBuffer[] messages;
	public int[] enemyData;
	public int[] itemData;
	public int keyPressed;
	public int cameraY;
	public int cameraX;
	public int[] keyMap;
	public Random random;
	public int scrollX;
	public int scrollY;
	public byte[] mapData;
	public Image tileImage;
	public TiledLayer tileLayer;
	public StringBuffer blockPath = null;
	public int[] layerHeights;
	public int[] layerScroll;
	public int[] playerValues;
	public int[] layerOffsets;
	public byte layerCount;
	public byte lives;
	public byte health;
	public int score;
	public byte collected;
	public byte failureCount;
	public byte cutsceneMode;
	public byte mapMode;
	public byte[] levelFlags;
	public byte startPoint;
	public byte endVariant;
	public byte pauseLocked;
	public byte endCause;
	public byte eventCode;
	public byte effectId;
	public byte levelComplete;
	public byte pausedFlag;
	public int tickCount;
	public short energy;
	public short statusFlags;
	public int[] levelStartData;
	public short endTextIndex;
	public short[] animFrames;
	public int[] endTextIds;
	public byte gameFinished;
	public SaveStore saveStore;
	public int levelLoaded = 0;
	public int[] menuKeyMap;
	public int[] gameKeyMap;
	public byte gameState = 2;
	public byte gameFrozen;
	public byte resourcesReady = 0;
	public int levelLoadProgress = 0;
	public int spriteFlags = 0;
	public boolean pauseRequested = false;
	public int bgScroll;
	public byte chordState = 0;
	public char[] charBuffer;
	public char[] edTextResource;
	public int saveSlot;
	public byte letterState;
	public byte letterIndex;
	public byte introPage;
	public byte aboutPage;
	public byte confirmAction;
	public byte choiceState;
	public byte drawnCursor;
	public byte[] saveData;
	public long lastTickMillis;
	public byte blinkFrame = 0;
	public byte blinkTimer = 0;
	public int activeTab = 1;
	public int fadeStep = 0;
	public int nextScreen = 1;
	public int returnScreen;
	public int titleMusic;
	public byte eventState = 0;
	public byte eventIndex = 0;
	public byte languageIndex = 0;
	public int animStep = 0;
	public int lastWorld = 1;
	public int gridSize = 1;
	public int lastCursor = 1;
	public int gridCount = 0;
	public int screenTimer = 0;
	public int[] gridWeights;
	public int[] gridHeights;
	public int[] boxId;
	public Image[] iconImages;
	public int paletteA;
	public int paletteB;
	public int pendingScreen = 0;
	public int animVariant = 2;
	public int scrollOffsetY;
	public int optionFlags = 0;
	public int[] cursorTable;
	public int caretPos;
	public StringBuffer editBuffer;
	public StringBuffer[][] dialogTexts;
	private GameMidlet auxState;
	public boolean gameOver = false;
	public int frameMarker = 0;

	public void paint(Graphics graphicsObj)
	{
		// cursor2 counts paints since the current screen began. Code that wants a fresh first
		// frame sets it to -1, so the increment here makes it 0 and the cursor2 == 0 branches run.
		cursor2++;
		screenGraphics = graphicsObj;
		backGraphics = graphicsObj;
		screenGraphics.setClip(0, 0, 176, 220);

		// Resources are loaded in three stages before the menus start
		if (currentState != 7)
		{
			if (cursor2 == 0)
			{
				screenGraphics.setColor(-1);
				screenGraphics.fillRect(0, 0, 176, 220);
			}

			long savedDelay = frameDelay;
			// frameDelay stays 0 while resources load, so the next loading step is not held back
			// by the frame pause.
			frameDelay = 0L;

			int totalSteps = stageTwoSteps() + stageThreeSteps() + stageOneSteps();

			// Loading is split into stages tracked by bits 1, 2 and 4 of currentState, and 7 means
			// all done. Each stage method is called once per paint until it returns true, so the
			// bar is redrawn between steps.
			if ((currentState & 1) == 0)
			{
				if (loadStageOne())
				{
					// The stage end minus one is stored because the shared increment below adds
					// one. With stageOneSteps() = 4, progress reads 4 after this frame, which is
					// where stage two starts.
					loadProgress = stageOneSteps() - 1;
					currentState |= 1;
				}
			}
			else if ((currentState & 2) == 0)
			{
				if (loadProgress < stageOneSteps())
					loadProgress = stageOneSteps();

				if (loadStageTwo())
				{
					loadProgress = stageTwoSteps() - 1;
					loadProgress += stageOneSteps();
					currentState |= 2;
				}
			}
			else if ((currentState & 4) == 0)
			{
				if (loadProgress < stageOneSteps() + stageTwoSteps())
					loadProgress = stageOneSteps() + stageTwoSteps();

				if (loadStageThree())
					currentState |= 4;
			}

			if (currentState == 7)
			{
				// Reaching 7 pins the bar at the total. cursor2 = -1 makes the first menu paint
				// start with cursor2 == 0.
				loadProgress = totalSteps - 1;
				cursor2 = -1;
				frameDelay = savedDelay;
			}

			loadProgress++;

			drawProgressBar(0, 200, 176, 20, loadProgress, totalSteps, 0, 0, screenGraphics);
		}

		else
		{
			int mark = frameMarker;

			if (gameOver)
			{
				screenGraphics.setColor(-1);
				screenGraphics.fillRect(0, 0, 176, 220);

				resetKeys();

				pauseRequested = true;
				cursor2 = 0;
			}

			// A change of activeTab since the last paint clears input and sets cursor2 to 0. The
			// screen's first-frame setup below then runs in this same paint.
			if (fadeStep != activeTab)
			{
				resetKeys();
				fadeStep = activeTab;

				cursor2 = 0;
			}

			frameDelay = 100L;

			// Menu screens
			if (activeTab != 0)
			{
				advanceKeys();
				frameDelay = 55L;

				if (cursor2 == 0)
				{
					setMode(languageIndex);
					animStep = 0;
					eventIndex = 0;
					eventState = 0;
				}

				// eventState 0 is the screen entering, 1 accepting input, and 2 leaving. The move
				// to 1 needs eventIndex == 1, then waits for 10 frames, a key, or option bit 0x80.
				if (eventState == 0)
				{
					optionFlags = cursorTable[activeTab];

					if (eventIndex == 1 && (animStep > 10 || keyPressed != 0 || (optionFlags & 0x80) != 0))
					{
						resetKeys();
						eventState = 1;
						keyPressed = 0;
					}
				}

				else if (eventState == 2 && (animStep == 5 || keyPressed != 0 || (optionFlags & 0x100) != 0))
				{
					animStep = 5;
					keyPressed = 0;
				}

				int h = 220;

				// Unless option bit 0x200 or 0x800 is set, the bottom 17 pixels are left out of
				// the clip for the soft-key bar drawn at y 203.
				if ((optionFlags & 0xA00) == 0)
					h = 203;

				setClipRect(0, 0, 176, h);
				screenGraphics.setClip(0, 0, 176, h);

				if ((optionFlags & 0x02) != 0)
				{
					setClipRect(0, 0, 176, 203);
					screenGraphics.setClip(0, 0, 176, 203);

					if (bgScroll < 45)
						bgScroll++;
					else
						bgScroll = 0;

					// The 45-pixel background tiles shift right and up by bgScroll (0 to 45).
					// Starting at -45 and running to 265 (220 + 45) keeps the edges covered while
					// tiles move.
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
					drawFrameRegion(88, 25, 458752, screenGraphics, backGraphics);
					drawFrameRegion(0, 0, 458753, screenGraphics, backGraphics);
					drawFrameRegion(176, 0, 458754, screenGraphics, backGraphics);
				}

				blinkTimer++;

				// After 30 frames, blinkFrame steps on frames where cursor2 & 5 is non-zero. Once
				// it passes 3, both counters restart.
				if (blinkTimer > 30)
				{
					if ((cursor2 & 0x05) != 0)
						blinkFrame++;

					if (blinkFrame > 3)
					{
						blinkFrame = 0;
						blinkTimer = 0;
					}
				}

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
					int hy = 220 - gridCount;

					if ((optionFlags & 0x200) == 0)
						hy -= 17;

					screenGraphics.setClip(0, gridCount, 176, hy);
					setClipRect(0, gridCount, 176, hy);
				}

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

				if (activeTab == 18)
				{
					nextScreen = 24;
					activeTab = 24;
				}

				if (activeTab == 1)
				{
					if (animStep == 0)
					{
						getSlot(6);
						getSlot(7);
						getSlot(8);

						paletteA = 524288;
						paletteB = 524288;
					}

					// The splash shows frames 393216 + chordState, each for 2 seconds. After the
					// third it moves to screen 15.
					if (chordState == 3)
					{
						chordState = 0;
						nextScreen = 15;
						activeTab = 15;
					}
					else if (animStep == 1 && eventState == 0)
					{
						setTexts(null, null);

						screenGraphics.setColor(16777215);
						screenGraphics.fillRect(0, 0, 176, 220);

						drawFrameRegion(88, 110, 393216 + chordState, screenGraphics, backGraphics);

						lastTickMillis = System.currentTimeMillis();
					}
					else if (animStep > 0 && System.currentTimeMillis() - lastTickMillis >= 2000L)
					{
						chordState++;
						animStep = 0;
					}
				}

				else if (activeTab == 2)
				{
					if (animStep == 0 && eventState == 0)
					{
						// Title music is skipped when this screen follows a game over. Otherwise
						// it starts at frame 10 of the input phase.
						titleMusic = (gameOver) ? 0 : 1;

						getSlot(9);

						setTexts(getString(1), null);

						eventIndex = 1;
					}

					if (titleMusic == 1 && animStep == 10 && eventState == 1)
					{
						prepareSound(0);
						playSound(0, 0, scrollTime, 1);
					}

					if (animStep == 1 && eventState == 1)
					{
						screenGraphics.setColor(0);
						screenGraphics.fillRect(0, 0, 176, 220);
						drawFrameRegion(88, 101, 589824, screenGraphics, backGraphics);
					}

					if ((keyPressed & 0x10) != 0 && animStep > 5)
					{
						stopSound(0);
						titleMusic = 1;

						if (returnScreen == 3)
						{
							nextScreen = 3;
						}
						else
						{
							unloadSlot(9);
							nextScreen = 3;
							activeTab = 3;
						}
					}
				}

				else if (activeTab == 16)
				{
					if (animStep == 0 && eventState == 0)
					{
						getSlot(9);

						chordState = 0;
					}

					screenGraphics.setColor(0);

					screenGraphics.fillRect(0, 0, 176, 220);

					drawFrameRegion(88, 101, 589824, screenGraphics, backGraphics);

					drawWrappedText(getString(65555), screenGraphics, 88, 0, 17, 0, 0,
						0, 17, 176, 0, -1,
						0, 0, 16755200);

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
							auxState.state = 0;
					}
				}
				else if (activeTab == 17)
				{
					if (animStep == 0 && eventState == 0)
					{
						setTexts(getString(3), null);
						boxId[activeTab] = 0;
					}

					int selected = layoutItems(screenGraphics, getPageIndices(6), 0, getPageIndices(6).length, 1);

					if (selected == 2)
					{
						choiceState = 1;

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
							if (animStep == 0 && eventState == 0)
								setTexts(getString(3), getString(4));

							int selected = layoutItems(screenGraphics,
							getPageIndices(0), 0, getPageIndices(0).length, 1);

							// In every menu here, key bit 0x80 acts as back and bit 0x10 as
							// confirm.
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
								pendingScreen = 4; nextScreen = 21;
							}
						}

						else if (activeTab == 4)
						{
							if (animStep == 0 && eventState == 0)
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
							if (animStep == 0 && eventState == 0)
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
							if (animStep == 0 && eventState == 0)
							{
								setTexts(getString(3), getString(4));

								messages[0] = getString(65548 + letterState);
							}

							layoutItems(screenGraphics, getPageIndices(15), 0, 1, 1);

							if ((keyPressed & 0x10) != 0)
							{
								letterState++;

								if (letterState == 2)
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
							if (animStep == 0 && eventState == 0)
							{
								setTexts(getString(3), getString(4));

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
												messages[i].append(edTextResource[(i - 1) * 3 + j]);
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
								// edTextResource holds 3 characters per slot.
								saveSlot = selected - 1;

								saveStore.load(saveSlot);

								for (int i = 0; i < 3; i++)
								charBuffer[i] = edTextResource[saveSlot * 3 + i];

								if (choiceState == 0)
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
								boxId[activeTab] = 0;
							}

							int selected = layoutItems(screenGraphics, getPageIndices(
									pendingScreen), 0, getPageIndices(pendingScreen).length, 1);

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
							if (animStep == 0 && eventState == 0)
							{
								setTexts(getString(3), null);

								getSlot(10);
							}

							drawFrameRegion(88, 101, 655360,
									screenGraphics, backGraphics);

							if ((keyPressed & 0x10) != 0)
							{
								nextScreen = 2;

								unloadSlot(10);
							}
						}

						else if (activeTab == 22)
						{
							if (animStep == 0 && eventState == 0)
							{
								setTexts(getString(3), getString(4));

								messages[0] = getString(65545);
							}

							layoutItems(screenGraphics, getPageIndices(15), 0, 1, 1);

							// handleTextInput returns 1 when the 3-character entry is accepted and
							// -1 when it is cancelled. A value with bit 0x80 clear redraws the
							// edited text.
							int input = handleTextInput(charBuffer, 3);

							if (input == 1)
							{
								for (int i = 0; i < 3; i++)
								{
									charBuffer[i] = editBuffer.charAt(i);
									edTextResource[i + saveSlot * 3] = editBuffer.charAt(i);
								}

								// choiceState 1 marks the new-game path. The store is cleared and
								// the intro pages follow; otherwise the flow goes to world select.
								if (choiceState == 1)
								{
									saveStore.clear();
									nextScreen = 24;
									introPage = 0;
								}
								else
									nextScreen = 23;

								// save(1) is used after progress or names change, and save(0)
								// after settings such as scrollTime and language.
								saveStore.save(1);
							} else if (input == -1) nextScreen = 20;
							else if ((input & 0x80) == 0)
							{
								messages[0] = editBuffer;

								drawItem(screenGraphics, 65581, 1,
										101 + (iconImages[0].getHeight() >> 1), 1, 166, 176);

								eventIndex = 1;
							}

							drawItemAt(1);

							// Blinking caret around the edited character
							if (eventState == 1 && (animStep & 0x02) == 0x02)
							{
								font = Font.getFont(Font.FACE_SYSTEM,
								Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

								int textWidth = font.stringWidth(editBuffer.toString());

								// Subtracting binds tighter than >>, so this is (boxWidth -
								// textWidth) / 2 + boxX - 1, which centres the text, plus the
								// width of the characters before the caret. For a box at x 8, 160
								// wide, text 30 wide and a 10-pixel prefix: 10 + 65 + 7 = 82.
								int startx = font.stringWidth(editBuffer.toString().substring(0, caretPos))
										+ ((gridHeights[0] - textWidth >> 1) + gridWeights[0] - 1);

								screenGraphics.setColor(-1);
								// The box is drawn 2 pixels left of the character and 2 wider than
								// it. caretPos must be less than the buffer length, or substring
								// throws.
								screenGraphics.drawRect(startx - 2, 101 +
								(iconImages[0].getHeight() >> 1), font.stringWidth(
								editBuffer.toString().substring(caretPos, caretPos + 1)) + 2, gridHeights[1] - 2);
							}
						}

						else if (activeTab == 24)
						{
							if (animStep == 0)
							{
								setTexts(getString(3), null);
								boxId[activeTab] = 0;

								messages[0] = new StringBuffer().append((Object) getString(65548 + introPage));
							}

							layoutItems(screenGraphics, getPageIndices(15), 0, 1, 1);

							if ((keyPressed & 0x10) != 0)
							{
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
							if (animStep == 0 && eventState == 0)
							{
								setTexts(getString(3), null);

								boxId[activeTab] = 0;

								keyMap = menuKeyMap;

								if (levelComplete == 1)
								{
									if (gameFinished == 1)
									{
										messages[0] = new StringBuffer().append((Object) getString(65554));
									} else
									{
										// A completed level that does not finish the game advances
										// gameState to the next world before the progress is
										// saved.
										gameState++;
										messages[0] = new StringBuffer().append((Object) getString(65553));
									}
								} else if (failureCount > 0)
									messages[0] = new StringBuffer().append((Object) getString(65552));

								saveStore.save(1);
							}

							layoutItems(screenGraphics, getPageIndices(15), 0, 1, 1);

							if ((keyPressed & 0x10) != 0)
							{
								if (gameFinished == 1)
								{
									nextScreen = 12;
								} else
									nextScreen = 23;
							}
						}

						else if (activeTab == 26)
						{
							if (animStep == 0 && eventState == 0)
							{
								setTexts(getString(3), null);

								scrollOffsetY = 0;
								gridSize = 0;

								keyMap = menuKeyMap;

								drawnCursor = (byte) gridSize;

								confirmAction = 0;

								boxId[activeTab] = 0;

								drawGame();

								pausedFlag = 1;
							}

							// When pauseLocked is 1, the pause screen only offers a return. The
							// save is reloaded from saveSlot before going back to world select.
							if (pauseLocked == 1)
							{
								// The game frame is redrawn under the menu only when the cursor
								// row changes, so the menu overlays a still picture.
								if (drawnCursor != gridSize)
								{
									drawnCursor = (byte) gridSize;

									drawGame();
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
								if (drawnCursor != gridSize)
								{
									drawnCursor = (byte) gridSize;

									drawGame();

									setTexts(getString(3), null);
								}

								int selected = layoutItems(screenGraphics, getPageIndices(13), 0, getPageIndices(13).length, 1);

								if (selected == 0)
								{
									labelText = null;
									hintText = null;

									resetKeys();

									keyMap = gameKeyMap;

									nextScreen = 0;

									activeTab = 0;
								}	else
								if (selected == 1)
								{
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
							if (animStep == 0 && eventState == 0)
							{
								setTexts(getString(3), null);

								keyMap = menuKeyMap;

								boxId[activeTab] = 0;

								gridSize = 0;
								drawnCursor = (byte) gridSize;

								drawGame();

								if (hintText != null)
								{
									screenGraphics.setClip(0, 0, 176, 220);

									screenGraphics.setColor(0);

									font = Font.getFont(Font.FACE_SYSTEM,
											Font.STYLE_PLAIN, Font.SIZE_SMALL);

									screenGraphics.setFont(font);

									screenGraphics.drawString(hintText.toString(), 2, 205, 20);
								}

								if (endCause == 2)
								{
									// endTextIds is indexed from 1. endCause 2 appends a suffix
									// chosen by world and endVariant, and endCause 18 indexes by
									// endCause itself.
									if (gameState == 1 && endVariant == 0)
										messages[0] = new StringBuffer().append((Object) getString(endTextIds[endTextIndex - 1])).append(" ")
												.append((Object) getString(131078));

									if (gameState == 1 && endVariant == 1)
										messages[0] = new StringBuffer().append((Object) getString(endTextIds[endTextIndex - 1])).append(" ")
												.append((Object) getString(131080));

									if (gameState == 2)
										messages[0] = new StringBuffer().append((Object) getString(endTextIds[endTextIndex - 1])).append(" ")
												.append((Object) getString(131079));
								}

								else
								if (endCause == 18)
								{
									messages[0] = getString(endTextIds[endCause - 1]);
								}

								else
								messages[0] = getString(endTextIds[endTextIndex - 1]);
							}

							if (drawnCursor != gridSize)
							{
								drawnCursor = (byte) gridSize;

								drawGame();
							}

							layoutItems(screenGraphics, getPageIndices(15), 0, 1, 1);

							if ((keyPressed & 0x10) != 0)
							{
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
							if (animStep == 0 && eventState == 0)
							{
								setTexts(getString(3), null);

								drawnCursor = (byte) gridSize;

								pausedFlag = 1;

								drawGame();
							}

							if (drawnCursor != gridSize)
							{
								drawnCursor = (byte) gridSize;

								drawGame();
							}

							int selected = layoutItems(screenGraphics,
									getPageIndices(4), 0, getPageIndices(4).length, 1);

							// Row 1 confirms in both cases. Action 1 returns to the main menu and
							// action 2 goes to screen 16; row 0 returns to the pause menu.
							if (confirmAction == 1)
							{
								if (selected == 1)
								{
									levelLoaded = 0;

									resetGame();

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

									resetGame();

									nextScreen = 16;
								}
							}
						}

						else if (activeTab == 8)
						{
							if (animStep == 0 && eventState == 0)
								setTexts(getString(3), getString(4));

							int selected = layoutItems(screenGraphics,
							getPageIndices(3), 0, getPageIndices(3).length, 1);

							if ((keyPressed & 0x80) != 0) nextScreen = 3;
								else
							if (selected == 0) nextScreen = 14;
								else
							if (selected == 1) nextScreen = 11;
						}

						else if (activeTab == 5)
						{
							if (animStep == 0 && eventState == 0)
								setTexts(getString(3), getString(4));

							int selected = layoutItems(screenGraphics,
							getPageIndices(2), 0, getPageIndices(2).length, 1);

							if (selected == -1) nextScreen = 3;
								else
							if (selected == 0)
							{
								letterState = 0; nextScreen = 7;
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
							// The world label is rebuilt whenever gameState differs from
							// lastWorld, as well as on entry. Left and right keep gameState
							// between 1 and effectId.
							if ((animStep == 0 && eventState == 0) || lastWorld != gameState)
							{
								if (animStep == 0 && eventState == 0)
								{
									setTexts(getString(3), getString(4));

									keyMap = menuKeyMap;

									if (gameState == 0)
										gameState++;
								}

								messages[0] = null;
								messages[0] = new StringBuffer().append(gameState);

								eventIndex = 0;
								animStep = 0;
								lastWorld = gameState;

								saveStore.save(1);
							}

							if ((keyPressed & 0x02) != 0 && gameState < effectId)
							{
								gameState++;
								gridSize++;
							}

							if ((keyPressed & 0x01) != 0 && gameState > 1)
							{
								gameState--;
							}

							layoutItems(screenGraphics, getPageIndices(12), 0, 1, 1);

							if (gameState > 3)
								drawFrameRegion(88, 101 + (iconImages[0].getHeight() >> 1),
								458757, screenGraphics, backGraphics);
							else
								drawFrameRegion(88, 101 + (iconImages[0].getHeight() >> 1),
									458756, screenGraphics, backGraphics);

							if (gameState > 1)
							{
								drawFrameRegion(36, 101 + (iconImages[0].getHeight() >> 1),
									458758, screenGraphics, backGraphics);
							}

							if (gameState < effectId)
							{
								drawFrameRegion(140, 101 + (iconImages[0].getHeight() >> 1),
									458759, screenGraphics, backGraphics);
							}

							// Clearing resourcesReady, levelLoaded and levelLoadProgress makes the
							// in-game branch reload everything for the chosen world, starting at
							// step 0.
							if ((keyPressed & 0x10) != 0)
							{
								resetKeys();

								keyMap = gameKeyMap;

								resourcesReady = 0;
								levelLoaded = 0;
								levelLoadProgress = 0;
								pauseRequested = false;

								nextScreen = 0;

								activeTab = 0;

								unloadSlot(7);
							}

							if ((keyPressed & 0x80) != 0) nextScreen = 20;
						}
					}

					else
					{
						if (animStep == 0 && eventState == 0)
						{
							setTexts(getString(3), null);

							// The settings rows are offset by one for screen 10, so row =
							// scrollTime + 1 there and scrollTime = row - 1 on return. Screen 11
							// uses the row as the value.
							if (activeTab == 10)
								boxId[10] = scrollTime + 1;
							else
								boxId[11] = scrollTime;
						}

						int selected;

						if (activeTab == 11)
							selected = layoutItems(screenGraphics, getPageIndices(9), 0, getPageIndices(9).length, 1);
						else
							selected = layoutItems(screenGraphics, getPageIndices(8), 0, getPageIndices(8).length, 1);

						// The choice is taken only when layoutItems returns a value with bit 0x80
						// clear; -1 also has that bit set.
						if ((selected & 0x80) == 0)
						{
							if (activeTab == 11)
								scrollTime = gridSize;
							else
								scrollTime = gridSize - 1;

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
					if (animStep == 0 && eventState == 0)
					{
						unloadSlot(6);

						boxId[activeTab] = languageIndex;

						loadLanguageNames();

						for (int i = 0; i < 5; i++)
							messages[i] = new StringBuffer().append((Object) dialogTexts[0][i]);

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
						// Bit 0x80 is masked off to get the plain row index.
						languageIndex = (byte) (selected & 0x7f);

						storeSettings(1);

						setMode(languageIndex);

						if (returnScreen == 8)
							nextScreen = 8;
						else
							nextScreen = 10;

						saveStore.save(0);
					}
				}

				// Screen transition
				if (eventState == 2)
				{
					// scrollOffsetY halves every frame of the leaving transition and is zeroed
					// when the new screen takes over.
					scrollOffsetY >>= 1;

					if (animStep == 5)
					{
						scrollOffsetY = 0;
						eventIndex = 0;
						// returnScreen records the screen being left, which later screens use to
						// decide where back or confirm leads.
						returnScreen = activeTab;
						activeTab = nextScreen;
						animStep = 0;
						eventState = 0;
						screenTimer = 0;

						// nextInt() % 4 can be negative (-3 to 3), so the sign is dropped to keep
						// animVariant in 0 to 3.
						animVariant = random.nextInt() % 4;

						if (animVariant < 0)
							animVariant = -animVariant;
					}
				}

				if ((optionFlags & 0x200) == 0) {}

				animStep++;

				if (activeTab == 0)
				{
					optionFlags = 1024;

					screenGraphics.setClip(0, 0, 176, 220);
					setClipRect(0, 0, 176, 220);

					// When returning from the pause screen (26), soft-key texts are kept and
					// cursor2 is not reset, so play resumes without a fresh first frame.
					if (returnScreen != 26)
						setTexts(null, null);

					stopSound(0);
					startGame();
					unloadSlot(7);
					resetCamera();

					if (returnScreen != 26)
					{
						fadeStep = 0;
						cursor2 = -1;
					}
				}
				else if (nextScreen != activeTab)
				{
					// The cursor row is stored per screen in boxId before leaving. The transition
					// is started only once.
					boxId[activeTab] = gridSize;

					if (eventState != 2)
					{
						eventState = 2;
						animStep = 0;
					}
				}
				else if (gridSize != lastCursor)
				{
					lastCursor = gridSize;
				}
			}

			// In game
			else
			{
				beginFrame();

				if (levelLoaded == 0)
				{
					keyMap = gameKeyMap;

					if (resourcesReady == 0)
					{
						if (levelLoadProgress <= 15)
						{
							if (levelLoadProgress == 0)
							{
								getSlot(0);
								levelLoadProgress += 5;
							}
							else if (levelLoadProgress == 5)
							{
								getSlot(1);
								levelLoadProgress += 5;
							}
							else if (levelLoadProgress == 10)
							{
								getSlot(5);
								levelLoadProgress += 5;
							}
							else if (levelLoadProgress == 15)
							{
								getSlot(2);
								getSlot(3);
								levelLoadProgress++;
							}
						}

						setClipRect(0, 0, 176, 220);

						if (levelLoadProgress == 18)
						{
							resourcesReady = 1;
							levelLoadProgress++;
						}

						// Steps 18 and 17 are tested before 16 so that each of steps 16, 17 and 18
						// runs on its own frame. Step 15 increments to 16 above, so step 16 runs
						// in that same frame; reordering these blocks would collapse more loading
						// work into one paint.
						if (levelLoadProgress == 17)
						{
							loadSprites(2);

							if (gameState == 1 || gameState == 2)
								loadSprites(3);

							initSprites();
							levelLoadProgress++;
						}

						if (levelLoadProgress == 16)
						{
							// Worlds 1 to 3 use tile set 1 and the D4/D5 map files, while later
							// worlds use tile set 2 and D6/D8. The world-select icon below
							// switches at the same boundary (gameState > 3).
							if (gameState != 1 && gameState != 2 && gameState != 3)
								loadTiles(2);
							else
								loadTiles(1);

							levelStartData = new int[42];

							InputStream stream = openResource("D7");

							readInts(stream, levelStartData, 0, 42);
							closeStream(stream);

							startPoint = 0;
							// levelStartData holds 6 ints per world and 3 per start point, for 7
							// worlds (42 ints). For gameState 3 and startPoint 0 the index is 0*3
							// + 2*6 + 2 = 14.
							playerValues[0] = levelStartData[startPoint * 3 + (gameState - 1) * 6 + 2];

							levelLoadProgress++;
						}
					}

					// loadMapChunk returns the new progress value and is called once per paint
					// until it reaches 80. Only worlds 1 to 7 have an entry here; any other
					// gameState leaves progress unchanged.
					if (levelLoadProgress >= 19 && levelLoadProgress < 80)
					{
						if (gameState == 1)
						{
							levelLoadProgress = loadMapChunk(new StringBuffer("D4"), new StringBuffer("D9"), 6638,
								new StringBuffer("D5"), 0, 13592);
						}
						else if (gameState == 2)
						{
							levelLoadProgress = loadMapChunk(new StringBuffer("D4"), new StringBuffer("D9"), 6888,
								new StringBuffer("D5"), 0, 13592);
						}
						else if (gameState == 3)
						{
							levelLoadProgress = loadMapChunk(new StringBuffer("D4"), new StringBuffer("D9"), 7230,
								new StringBuffer("D5"), 0, 13592);
						}
						else if (gameState == 4)
						{
							levelLoadProgress = loadMapChunk(new StringBuffer("D6"), new StringBuffer("D9"), 7642,
								new StringBuffer("D8"), 0, 13563);
						}
						else if (gameState == 5)
						{
							levelLoadProgress = loadMapChunk(new StringBuffer("D6"), new StringBuffer("D9"), 8120,
								new StringBuffer("D8"), 0, 13563);
						}
						else if (gameState == 6)
						{
							levelLoadProgress = loadMapChunk(new StringBuffer("D6"), new StringBuffer("D9"), 8598,
								new StringBuffer("D8"), 0, 13563);
						}
						else if (gameState == 7)
						{
							levelLoadProgress = loadMapChunk(new StringBuffer("D6"), new StringBuffer("D9"), 9080,
								new StringBuffer("D8"), 0, 13563);
						}
					}

					// The check for 100 comes before the check for 80, so levelLoaded becomes 1
					// only on the paint after the layers are built. That leaves one frame in which
					// the bar shows full.
					if (levelLoadProgress == 100)
						levelLoaded = 1;

					if (levelLoadProgress == 80)
					{
						levelLoadProgress = 100;
						cursor2 = -1;

						if (gameState != 1 && gameState != 2 && gameState != 3)
						{
							loadSprite(new StringBuffer("D2"), 8438, spriteFlags, 0);
							layerScroll[0] = 0;

							loadSprite(new StringBuffer("D3"), 1690, spriteFlags, 1);
							layerScroll[0] = 0;
							layerScroll[1] = 0;
						}
						else
						{
							loadSprite(new StringBuffer("D1"), 12595, spriteFlags, 0);
						}

						// Layers are bottom-aligned to the 220-pixel screen, with layer 0 stacked
						// above layer 1. For heights 60 and 40, layer 1 starts at 180 and layer 0
						// at 220 - 60 - 40 = 120.
						if (layerCount > 1)
						{
							layerOffsets[0] = 220 - layerHeights[0];
							layerOffsets[1] = 220 - layerHeights[1];
							layerOffsets[0] -= layerHeights[1];
						}
						else
						{
							layerOffsets[0] = 220 - layerHeights[0];
						}

						initLayers();
						initLevel();
					}

					gameFrozen = 0;

					drawProgressBar(0, 200, 176, 20, levelLoadProgress, 100, 0, -16776961, screenGraphics);
				}

				else
				{
					if (cursor2 == 0) {}

					if (gameFrozen == 0)
					{
						if ((keyPressed & 0x80) != 0)
						{
							activeTab = 26;
							nextScreen = 26;
						}

						if ((statusFlags & 0x20) != 0)
							processStatusEvent();

						if (gameOver || pauseRequested)
						{
							activeTab = 26;
							nextScreen = 26;
							pauseRequested = false;
						}

						updatePlayer();
						updateWorld();

						if (cutsceneMode == 1)
							drawCutscene();
						else if (mapMode == 1)
							drawMap();
						else
							drawGame();

						// eventCode is set to -1 so the reset and its sound happen once for each
						// event 10.
						if (eventCode == 10)
						{
							eventCode = -1;
							playSound(2, 0, scrollTime, 1);
							resetGame();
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

			// gameOver lasts a single paint unless frameMarker changes during this frame. Anything
			// that needs the flag kept set must bump frameMarker.
			if (mark == frameMarker) gameOver = false;
		}

		flushScreen();

		// Soft key labels
		if (cursor2 == 0 || (cursor2 == 1 && activeTab != 28))
		{
			if (labelText != null || hintText != null)
			{
				screenGraphics.setColor(-1);
				screenGraphics.setClip(0, 203, 176, 17);
				screenGraphics.fillRect(0, 203, 176, 17);

				screenGraphics.setColor(0);

				font = Font.getFont(Font.FACE_SYSTEM,
						Font.STYLE_PLAIN, Font.SIZE_SMALL);

				screenGraphics.setFont(font);
			}

			// Anchor 24 is TOP|RIGHT and 20 is TOP|LEFT, placing the label at the right edge and
			// the hint at the left.
			if (labelText != null) screenGraphics.drawString(labelText.toString(), 174, 205, 24);

			if (hintText != null) screenGraphics.drawString(hintText.toString(), 2, 205, 20);
		}

		// The Graphics passed to paint is only valid during the call, so the references are
		// dropped here.
		screenGraphics = null;
		backGraphics = null;
	}

}
