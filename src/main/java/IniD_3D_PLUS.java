import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class IniD_3D_PLUS extends MIDlet {

	private GameScreen gameView;
	private Display display;
	private Thread thread;

	public IniD_3D_PLUS() {
		display = Display.getDisplay(this);
		gameView = new GameScreen(this, false);

		display.setCurrent(gameView);
	}

	/**
	 * The canvas thread starts at the first startApp, once the platform knows the MIDlet, so the
	 * splash can load its images.
	 */
	protected synchronized void startApp() {
		if (thread == null) {
			(thread = new Thread(gameView)).start();
		}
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
	public void exit() {
		notifyDestroyed();
		destroyApp(false);
	}

}
