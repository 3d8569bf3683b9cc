import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/*
 * Base of the game canvas: full screen, soft keys, sound, vibration and
 * mirrored drawing.
 */
public abstract class BaseCanvas extends Canvas implements CommandListener {

	/* True where the JSR-82 Bluetooth API is present. */
	public static final boolean btEnabled = hasClass("javax.bluetooth.LocalDevice");

	/**
	 * Must be set before vibrate() is called, which looks up the Display of this MIDlet.
	 */
	public Joe midlet;
	public boolean musicOn = true;
	public boolean vibrationOn = true;

	private Player sound;
	private Command leftCommand;
	private Command rightCommand;

	public BaseCanvas() {
		setFullScreenMode(true);
		setCommandListener(this);
	}

	/**
	 * Catches Throwable because a missing API can surface as a linkage error rather than a
	 * ClassNotFoundException.
	 */
	private static boolean hasClass(String name) {
		try {
			Class.forName(name);
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	/* Plays sound n (/res/n.mid) while music is on. */
	public void playSound(int n) {
		if (!musicOn)
			return;
		// Closes the playing sound first, so only one Player is open at a time.
		stopSound();
		try {
			InputStream in = getClass().getResourceAsStream("/res/" + n + ".mid");
			sound = Manager.createPlayer(in, "audio/midi");
			sound.start();
		} catch (Exception e) {
			// no sound output: the game goes on silently
		}
	}

	public void stopSound() {
		if (sound != null) {
			sound.close();
			sound = null;
		}
	}

	/* Vibrates for duration ms while vibration is on. */
	public void vibrate(int strength, int duration) {
		if (vibrationOn)
			Display.getDisplay(midlet).vibrate(duration);
	}

	/* Labels the right soft key only. */
	public void setCommandLabel(String label) {
		setCommandLabels(null, label);
	}

	/* Labels the soft keys; a null label removes the key's command. */
	public void setCommandLabels(String left, String right) {
		// Old commands come off first, so relabelling never leaves two commands on one soft key.
		if (leftCommand != null)
			removeCommand(leftCommand);
		if (rightCommand != null)
			removeCommand(rightCommand);
		leftCommand = left == null ? null : new Command(left, Command.OK, 1);
		rightCommand = right == null ? null : new Command(right, Command.BACK, 1);
		if (leftCommand != null)
			addCommand(leftCommand);
		if (rightCommand != null)
			addCommand(rightCommand);
	}

	/* The left soft key sends keyPressed(-6), the right one keyPressed(-7). */
	public void commandAction(Command command, Displayable displayable) {
		// Every command that is not the left one, including any when no left command is set,
		// becomes the right soft key's code.
		keyPressed(command == leftCommand ? -6 : -7);
	}

	/* Draws an image; manipulation 8192 mirrors it left to right. */
	public static void drawTransformed(Graphics g, Image image, int x, int y, int anchor, int manipulation) {
		// Only this bit is tested; other bits of manipulation draw the image unchanged.
		if ((manipulation & 8192) != 0)
			g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
		else
			g.drawImage(image, x, y, anchor);
	}
}
