/*
 * MIDlet entry point: the constructor records the single instance, startApp creates one GameScreen
 * on first start and shows it, and exitApp terminates the game before telling the platform it is
 * destroyed.
 */
package Tang;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CatMID extends MIDlet {
	static CatMID instance;

	static GameScreen game = null;

	public CatMID() {
		instance = this;
	}

	public void startApp() {
		// Keeps the existing GameScreen when startApp runs again after a pause.
		if (game == null) {
			game = new GameScreen(instance);
		}

		game.switchScreen(game);
	}

	static Display getDisplay() {
		return Display.getDisplay(instance);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	public static void exitApp() {
		game.terminate();
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

}
