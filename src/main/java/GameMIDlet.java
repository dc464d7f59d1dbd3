/*
 * MIDlet entry point that keeps itself and its Display in statics for the other classes. The first
 * startApp builds GameScreen and hands it to LicenseManager.start, and later calls only call
 * showNotify. shutdown sets the exit flag, cleans up, stops LicenseManager and calls
 * notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
	public boolean interrupted;
	public static Display display = null;
	public static GameMIDlet instance = null;
	private GameScreen gameScreen;

	public GameMIDlet() {
		interrupted = false;
	}

	public void startApp() {
		// A null gameScreen marks the first start; later calls are resumes.
		if (gameScreen == null) {
			display = Display.getDisplay(this);
			instance = this;
			gameScreen = new GameScreen(this);
			LicenseManager.start(instance, gameScreen, gameScreen);
		} else {
			gameScreen.showNotify();
		}
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		LicenseManager.stop();
	}

	public static void shutdown() {
		GameCanvasBase.exitRequested = true;
		GameCanvasBase.cleanup();
		LicenseManager.stop();
		instance.notifyDestroyed();
	}

	public static String getVersion() {
		// A missing property gives an empty string.
		String str = instance.getAppProperty("MIDlet-Version");
		if (str == null) {
			return "";
		}
		return str;
	}

	public static GameMIDlet getInstance() {
		return instance;
	}

	public static boolean openUrl(String url) {
		try {
			instance.platformRequest(url);
			return true;
		} catch (Exception e) {
		}
		// Reached only when platformRequest throws.
		return false;
	}
}
