import java.util.Random;

/*
 * One behaviour of an actor (or the trigger of a spawner): a condition of
 * four bytes and the chain of events it starts.
 */
public final class Behavior {

	/* The actor that the events aim at: the player. */
	public static Actor player;
	public static Random random = new Random();

	/* First event of the chain, and the one running now. */
	public Event firstEvent;
	public Event event;
	public Actor host;
	/* 0 any distance, 1 the player nearer than range, 2 farther than range. */
	public byte distanceTest;
	public int range;
	/* Chance in percent of passing a check, 0 = always. */
	public byte chance;
	/* Passes only while the host's health is below this, 0 = any health. */
	public byte healthBelow;

	public Behavior() {
	}

	public Behavior(byte[] data, int pos) {
		distanceTest = data[pos++];
		// Range is stored in tens of pixels: a byte of 5 gives 50 pixels. The byte is signed.
		range = data[pos++] * 10;
		chance = data[pos++];
		healthBelow = data[pos];
	}

	/* Tests the condition at map pixel (x, y); (-1, -1) is the host actor. */
	public boolean check(int x, int y) {
		// Only the host form checks health; a spawner's trigger passes its own map point and skips
		// it.
		if (x == -1 && y == -1) {
			if (healthBelow != 0 && host.health >= healthBelow)
				return false;
			x = GameCanvas.toPixelX(host.posX);
			y = GameCanvas.toPixelY(host.posY);
		}
		if (distanceTest != 0) {
			int dx = GameCanvas.toPixelX(player.posX) - x;
			int dy = GameCanvas.toPixelY(player.posY) - y;
			// Squared distances avoid a root: range 50 with dx 30 and dy 30 gives 1800 < 2500, so
			// near.
			boolean near = dx * dx + dy * dy < range * range;
			if (near != (distanceTest == 1))
				return false;
		}
		// With chance 30, the check passes when the draw modulo 100 is 0 to 29.
		return chance == 0 || Math.abs(random.nextInt()) % 100 < chance;
	}

	/* A copy for the actor, with its own copy of the events. */
	public Behavior attach(Actor actor) {
		Behavior copy = new Behavior();
		copy.host = actor;
		copy.distanceTest = distanceTest;
		copy.range = range;
		copy.chance = chance;
		copy.healthBelow = healthBelow;
		// firstEvent must not be null. Each actor gets its own event copies, so running state is
		// never shared.
		copy.firstEvent = firstEvent.copyFor(actor);
		return copy;
	}
}
