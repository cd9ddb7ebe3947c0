import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class IniD_3D_PLUS extends MIDlet {

	private GameScreen gameView;
	private Display display;

	/**
	 * The canvas thread starts here, before startApp, so the game loop may already be running when
	 * the platform first calls startApp.
	 */
	public IniD_3D_PLUS() {
		display = Display.getDisplay(this);
		gameView = new GameScreen(this, false);

		display.setCurrent(gameView);
		Thread thread;
		(thread = new Thread(gameView)).start();
	}

	protected synchronized void startApp() {
		gameView.showNotify();
	}

	public void pauseApp() {
		gameView.hideNotify();
	}

	public void destroyApp(boolean forced) {
		GameScreen2.setHudIcons(-1, -1);
		GameScreen2.clearCaches();
		SoundManager.clearSounds(0);
	}

	/**
	 * The platform is told the MIDlet is gone before cleanup runs; destroyApp still releases HUD
	 * icons, caches and sounds.
	 */
	public void Exit() {
		notifyDestroyed();
		destroyApp(false);
	}

}
