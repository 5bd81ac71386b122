import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Main MIDlet class, that controls the game
 */
public class Start extends MIDlet {
	
	/** Game screen */
	private PuzzleCanvas screen;
	
	/**
	 * Set once shutdown has run, so a later destroyApp after exit, or the reverse, does not save
	 * or release twice.
	 */
	private boolean destroyed;
	
	/**
	 * Application startup
	 */
	public void startApp() {
		// Only the first start makes the screen; a start after pauseApp shows the paused one again.
		if (screen == null) {
			screen = new PuzzleCanvas(this);
			// The screen must exist before it is made current; it starts in state 5 rather than in
			// play.
			screen.enterState((byte) 5);
		}
		
		Display display = Display.getDisplay(this);
		display.setCurrent(screen);
		
		destroyed = false;
	}

	/**
	 * Application pause
	 */
	public void pauseApp() {
		// Only state 0 is paused; other screen states are left as they are.
		if (screen.screenState == 0)
			screen.pauseGame();		
	}

	/**
	 * Application shutdown
	 */
	public void destroyApp(boolean unconditional) {
		shutdown();
	}

	public void exit() {
		shutdown();		
		notifyDestroyed();
	}
	
	/**
	 * Shutdown game
	 */
	public synchronized void shutdown() {
		// Synchronized with this guard so shutdown runs at most once, even if the platform and
		// exit() race.
		if (!destroyed) {
			screen.running = false;
			Display display = Display.getDisplay(this);
			display.setCurrent(null);
			// The record is saved before images are released and the screen reference is dropped.
			screen.saveRecord();		
			screen.releaseImages();
			screen = null;
			destroyed = true;
		}		
	}
}
