/*
 * MIDlet entry point. The first startApp creates the GameCanvas, shows it and starts its thread,
 * and later calls do nothing. destroyApp saves records before it clears the screen and exits.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Joe extends MIDlet {

	public Display display;
	public GameCanvas canvas;

	public final void startApp() {
		if (canvas == null) {
			display = Display.getDisplay(this);
			canvas = new GameCanvas(this);
			display.setCurrent(canvas);
			canvas.startThread();
		}
	}

	public final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) {
		canvas.saveRecords();
		display.setCurrent(null);
		notifyDestroyed();
	}
}
