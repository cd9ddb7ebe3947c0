/*
 * Runs the game as a full-screen canvas whose own thread drives a fixed-rate loop. Each tick polls
 * KeyInput, updates the splash intro, the ending or the active scene, then repaints and waits for
 * paint to finish. Most shared state lives in static fields of GameScreen2, which both the loop
 * and paint read: nextMode selects what is updated and drawn, and mode tracks which scene object
 * is built. A new nextMode value makes the next tick tear down the current scene and create the
 * matching one. hideNotify pauses the loop, and a key press in the loop lifts the pause.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

final class GameScreen extends GameCanvas implements Runnable {

	private IniD_3D_PLUS midlet = null;
	private SaveStore store = null;
	private Screen scene = null;
	public static byte paused = 0;
	private boolean frameDone = false;
	private SplashScreen splash;

	/**
	 * Counts ticks spent paused; reset to zero each time the canvas is hidden.
	 */
	private static int pauseFrames = 0;

	/**
	 * Records how far paint got, so an exception can be shown on screen with its stage.
	 */
	private static String debugStage = "";

	/**
	 * Order matters here. KeyInput and SaveStore keep this canvas in static fields that later
	 * input and resource calls use, and ensureRecordStore runs before any save loading so that
	 * record 1 exists.
	 */
	public GameScreen(IniD_3D_PLUS midlet, boolean startInServer) {
		super(false);
		this.midlet = midlet;
		setFullScreenMode(true);
		sizeChanged(getWidth(), getHeight());

		new SoundManager();
		new KeyInput(this);
		store = new SaveStore(this);

		SaveStore.ensureRecordStore("save.dat", 860);

		int screenWidth = -1;
		int screenHeight = -1;

		String screenProp = midlet.getAppProperty("SCREEN");

		// "SCREEN" holds "width,height"
		if (screenProp != null) {
			// Scans for the first comma byte. For example, "240,320" stops at index 3, giving
			// width 240 and height 320; with no comma or no property, both values stay -1.
			byte[] screenBytes = screenProp.getBytes();

			int i = 0;
			while (i < screenBytes.length && screenBytes[i] != 44) {
				i++;
			}

			if (i < screenBytes.length) {
				screenWidth = Integer.parseInt(screenProp.substring(0, i));
				screenHeight = Integer.parseInt(screenProp.substring(i + 1, screenProp.length()));
			}
		}

		GameScreen2.attachCanvas(this, screenWidth, screenHeight);
		getGraphics();
		GameScreen2.loadSaveData();
		SoundManager.volumeIndex = GameScreen2.saveData[10];
		GameScreen2.clearCaches();
		GameScreen2.loadGameData();
		// Start in the intro splash (119).
		GameScreen2.nextMode = 119;
		GameScreen2.menuPadding = GameScreen2.saveData[50];

		// Characters per text line after a 6 pixel margin; e.g. viewWidth 240 and charHalfWidth 6
		// give (240 - 6) / 6 = 39.
		GameScreen2.textColumns = (GameScreen2.viewWidth - 6) / GameScreen2.charHalfWidth;
		GameScreen2.charWidth = GameScreen2.charHalfWidth;
		GameScreen2.lineSpacing = GameScreen2.lineHeight;
		GameScreen2.drawState = 0;
		paused = 0;
		splash = new SplashScreen(GameScreen2.viewWidth, GameScreen2.viewHeight);
	}

	/**
	 * On return to the foreground, clears latched key bits so a key held while hidden does not
	 * act; in mode 2 with endState 0 it also sets textStyle and loadStep to 1.
	 */
	protected final void showNotify() {
		if (GameScreen2.mode == 2 && GameScreen2.endState == 0) {
			GameScreen2.textStyle = 1;
			GameScreen2.loadStep = 1;
		}
		repaint();
		KeyInput.softKeyBits = 0;
		KeyInput.gameKeys = 0;
	}

	/**
	 * Enters the pause state; the run loop then shows the pause screen until a resume key is
	 * pressed.
	 */
	protected final void hideNotify() {
		pauseFrames = 0;
		paused = 1;
		SoundManager.pauseSound();
		KeyInput.softKeyBits = 0;
		KeyInput.gameKeys = 0;
	}

	private static boolean inRect(int x, int y, int x2, int y2, int width, int height) {
		return x >= x2 && x <= x2 + width && y >= y2 && y <= y2 + height;
	}

	/**
	 * The bottom 80 pixels act as two soft keys: the left half sends -21 and the right half -22.
	 * With viewWidth 240 and viewHeight 320, (50, 300) presses -21 and (200, 300) presses -22;
	 * inRect is inclusive, so x = 120 presses both.
	 */
	protected final void pointerPressed(int mx, int my) {
		if (inRect(mx, my, 0, GameScreen2.viewHeight - 80, GameScreen2.viewWidth >> 1, 80)) {
			KeyInput.setKeyState(-21, true);
		}
		if (inRect(mx, my, GameScreen2.viewWidth - (GameScreen2.viewWidth >> 1), GameScreen2.viewHeight - 80,
				GameScreen2.viewWidth >> 1, 80)) {
			KeyInput.setKeyState(-22, true);
		}
	}

	/**
	 * Any release inside the view lifts both soft keys, whichever zone was pressed.
	 */
	protected final void pointerReleased(int mx, int my) {
		if (inRect(mx, my, 0, 0, GameScreen2.viewWidth, GameScreen2.viewHeight)) {
			KeyInput.setKeyState(-21, false);
			KeyInput.setKeyState(-22, false);
		}
	}

	protected final void keyPressed(int keyCode) {
		KeyInput.setKeyState(keyCode, true);
	}

	protected final void keyReleased(int keyCode) {
		KeyInput.setKeyState(keyCode, false);
	}

	/**
	 * The loop ends when GameScreen2.running turns false, which in this class happens only when
	 * the ending splash returns 0 or 1; then the link is opened and the MIDlet exits.
	 */
	public final synchronized void run() {
		GameScreen2.setFrameRate(GameScreen2.frameRate);
		while (GameScreen2.running) {
			if (GameScreen2.tickFrame()) {
				KeyInput.poll();
				if (paused != 0) {
					pauseFrames++;
					SoundManager.stopIfStarted();
					// 131072 is the bit setKeyState sets for key -21, and 65536 is the fire bit;
					// either one resumes. KeyInput.reset makes input wait until all keys are
					// released, so the resume key does not also act in the game.
					if (KeyInput.isPressed(131072) || KeyInput.isPressed(65536)) {
						paused = 0;
						KeyInput.softKeyBits = 0;
						KeyInput.gameKeys = 0;
						SoundManager.replayBgm();
						KeyInput.reset();
					}
					repaint();
					serviceRepaints();
				} else {
					int keyMask;
					// keyMask first carries splash input bits, then is reused after the switch as
					// a flag: nonzero means a scene was built this tick, and drawing is skipped.
					stateSwitch: switch (GameScreen2.nextMode & 0xff) {
					case 119:
						keyMask = 0;
						int introResult = 0;
						if (KeyInput.isPressed(131072)) {
							keyMask = 32;
						} else if (KeyInput.isPressed(262144)) {
							keyMask = 64;
						} else if (KeyInput.isPressed(65536)) {
							keyMask = 16;
						}
						if (splash != null)
							introResult = splash.updateIntro(keyMask);

						// Intro results: 1 turns sound on, using level 2 when the saved volume is
						// 0; 2 mutes; 3 moves to mode 0, the main menu.
						if (introResult == 1) {

							if (GameScreen2.saveData[10] == 0)
								GameScreen2.saveData[10] = 2;
							SoundManager.setVolume(GameScreen2.saveData[10]);
						} else if (introResult == 2) {

							GameScreen2.saveData[10] = 0;
							SoundManager.setVolume(GameScreen2.saveData[10]);
						} else if (introResult == 3) {
							GameScreen2.nextMode = 0;
						}
						break;
					case 120:
						keyMask = 0;
						if (KeyInput.isPressed(131072)
								|| KeyInput.isPressed(65536)) {
							keyMask = 32;
						}
						if (KeyInput.isPressed(262144)) {
							keyMask = 64;
						}
						// Results 0 and 1 fall through to stop the loop, 1 after enabling the
						// link; any other result leaves the ending running.
						switch (splash.updateEnding(keyMask)) {
						case 0:
							break;
						case 1:
							SplashScreen.enableLink();
							break;
						default:
							break stateSwitch;
						}
						GameScreen2.running = false;
						break;
					case 121:

						break;
					default:
						if (scene != null) {
							try {
								// While a menu is open, it takes the update instead of the scene.
								// Exceptions are printed and the loop goes on.
								if (GameScreen2.menuOpen != 0) {
									GameScreen2.updateMenu();
								} else
									scene.update();

							} catch (Exception e3) {
								System.out.println("proc " + e3);
							}
						}
						break;
					}
					// When nextMode names a different mode than the active one, the old scene is
					// released and the new one built; the frame that does this skips drawing.
					if (GameScreen2.mode == (GameScreen2.nextMode & 0xff)) {
						keyMask = 0;
					} else {

						GameScreen2.mode = GameScreen2.nextMode & 0xff;
						GameScreen2.startFade(3, 0, 0);

						GameScreen2.setHudIcons(-1, -1);
						GameScreen2.clearCaches();

						SoundManager.clearSounds(0);
						GameScreen2.pendingScreen = -1;
						if (scene != null) {
							scene.reset();
							scene = null;
						}
						System.gc();
						GameScreen2.sleepMillis(100);
						// Four text lines plus margins: with textColumns 39, charWidth 6 and
						// lineSpacing 12 this makes 240 by 56 pixels.
						GameScreen2.buffers[4] = Image
								.createImage(GameScreen2.textColumns
										* GameScreen2.charWidth + 6,
										4 * GameScreen2.lineSpacing + 6 + 2);
						// Modes 1, 3 and 5 share StageScreen; any other value leaves scene null,
						// so this tick still draws as usual.
						switch (GameScreen2.nextMode & 0xff) {
						case 0:
							scene = new MainMenuScreen();
							break;
						case 1:
						case 3:
						case 5:
							scene = new StageScreen();
							break;
						case 2:
							scene = new RaceScreen();
							break;
						}
						if (scene == null) {
							keyMask = 0;
						} else {
							scene.init();
							keyMask = 1;
						}
					}
					// The loop busy-waits in 1 ms sleeps until paint sets frameDone, so the next
					// update never starts while the previous frame is still drawing.
					if (keyMask == 0) {
						GameScreen2.updateTextBox();
						GameScreen2.updateFade();
						frameDone = false;
						repaint();
						serviceRepaints();
						while (!frameDone) {
							try {
								Thread.sleep(1L);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						SoundManager.tickBgm();
					}

				}
			}

		}

		SplashScreen.openLink(midlet);
		midlet.exit();
	}

	/**
	 * Loading and setup show only the progress bar; otherwise nextMode picks the splash or the
	 * scene view.
	 */
	public final void paint(Graphics gr) {
		if (GameScreen2.loading) {
			GameScreen2.drawLoadingBar(gr, GameScreen2.loadProgress, 100);
		} else if (GameScreen2.settingUp) {

			GameScreen2.drawLoadingBar(gr, GameScreen2.loadProgress, 100);

		} else {

			switch (GameScreen2.nextMode & 0xff) {
			case 119:
				splash.renderIntro(gr);
				break;
			case 120:
				splash.renderEnding(gr);
				break;
			case 121:
				break;
			default:
				gr.setFont(GameScreen2.font);
				// Mode 2 skips the fillScreen clear; every other mode starts from it.
				if (GameScreen2.mode != 2) {
					GameScreen2.fillScreen(gr, 0);
				}
				// The scene and overlays draw in view coordinates. The offset and clip are undone
				// afterwards, so the pause overlay and the next frame start from the full screen.
				gr.translate(GameScreen2.offsetX, GameScreen2.offsetY);
				gr.setClip(0, 0, GameScreen2.viewWidth, GameScreen2.viewHeight);
				try {
					debugStage = "000";
					if (paused == 0 && scene != null) {
						scene.render(gr);
					}
					debugStage = "111";
					// Text box, menu and fade bars are drawn after the scene, so they appear above
					// it.
					GameScreen2.drawTextBox(gr);
					GameScreen2.drawMenu(gr);
					GameScreen2.drawFadeBars(gr);
				} catch (Exception e) {
					// Shows "DebugNum = 000" when the scene render failed, or "111" when an
					// overlay failed, at the top right.
					gr.setColor(16777215);
					gr.drawString("DebugNum = " + debugStage,
							GameScreen2.screenWidth, 0, Graphics.TOP | Graphics.RIGHT);
					System.out.println(debugStage + "draw " + e);
				}

				gr.translate(-GameScreen2.offsetX, -GameScreen2.offsetY);
				gr.setClip(0, 0, GameScreen2.screenWidth,
						GameScreen2.screenHeight);

				break;
			}
		}
		// The pause overlay resets the translation to the origin and covers the screen with black
		// before drawing the pause and back labels.
		if (paused != 0) {
			gr.translate(-gr.getTranslateX(), -gr.getTranslateY());
			gr.setColor(0);
			gr.fillRect(-100, -100, 500, 500);

			gr.setColor(0xFFFFFF);
			gr.drawString("暂停", GameScreen2.centerX, GameScreen2.centerY - 2,
					Graphics.BOTTOM | Graphics.HCENTER);
			gr.setColor(0xFF0000);
			gr.drawString("返回游戏", GameScreen2.centerX,
					GameScreen2.centerY + 2, Graphics.HCENTER | Graphics.TOP);
			gr.setColor(0xFFFFFF);
			gr.drawString("返回", 0, GameScreen2.viewHeight - 1,
					Graphics.LEFT | Graphics.BOTTOM);

		}
		// Set last, even while paused, so the wait loop in run always ends.
		frameDone = true;
	}
}
