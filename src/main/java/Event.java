/*
 * Actor's event
 */
public final class Event {
	
	/**
	 * Selects what apply and release do. update ends open-ended events of types above 18 without
	 * waiting for host.moveDone.
	 */
	public byte type;
	public int delay;
	/**
	 * Milliseconds once constructed: 0 applies and chains at once, and -1 lasts until update sees
	 * the end condition.
	 */
	public int lifetime;
	public long deadline;
	public Event next;
	public Actor host;
	public int param;
	public byte value;
	
	public Event() {
	}

	/**
	 * Reads five consecutive bytes from p: type, lifetime, delay, param and value. Lifetime and
	 * delay bytes count quarter-seconds, so lifetime 4 becomes 1000 ms and delay 2 becomes 500 ms.
	 * A lifetime byte of -1 stays -1.
	 */
	public Event(Actor actor, byte[] b, int p) {
		host = actor;
		type = b[p++];
		lifetime = b[p++];
		delay = b[p++] * 250;
		param = b[p++];
		value = b[p];
		if (lifetime != -1)
			lifetime *= 250;
		if (type == 9)
			param *= 100;
	}

	/**
	 * Pushes host.limbsNextTime forward to now + delay if that is later, and applies the action at
	 * once. A zero-lifetime event recurses straight into next, so a run of them applies in one
	 * call. Any other event becomes behavior.event, with deadline set to the end of its lifetime
	 * or to Long.MAX_VALUE when open-ended.
	 */
	public void activate(Behavior behavior, long now) {
		if (now + delay > host.limbsNextTime)
			host.limbsNextTime = now + delay;
		apply(Behavior.player);
		if (lifetime == 0) {
			deadline = 0L;
			if (next != null)
				next.activate(behavior, now);
		} else {
			behavior.event = this;
			if (lifetime == -1)
				deadline = Long.MAX_VALUE;
			else
				deadline = now + lifetime;
		}
	}

	public void update(Behavior behavior, long now) {
		// && binds tighter than ||, so the deadline test applies to every event. For lifetime -1
		// the deadline is Long.MAX_VALUE, so only the first clause can end it.
		if (lifetime == -1 && (type > 18 || host.moveDone) || now > deadline) {
			// Cleared before chaining so that next.activate can install itself as behavior.event.
			behavior.event = null;
			release();
			if (next != null)
				next.activate(behavior, now);
		}
	}

	public void apply(Actor actor) {
		switch (type) {
		case 0:
		case 4:
		case 10:
		case 11:
			host.setState(type, null, 0, 0);
			break;

		case 1:
		case 2:
		case 5:
		case 7:
		case 8:
			host.setState(type, actor, param, value);
			break;

		case 3:
			spawnRandom();
			break;

		case 6:
			host.setState(6, null, GameCanvas.columnToWorld(param), GameCanvas.rowToWorld(value));
			break;

		case 9:
			// The target distance is the horizontal gap to the player at the moment of applying.
			host.setState(type, actor, Math.abs(Actor.player.posX - host.posX), value);
			break;

		case 14:
			// A zero-lifetime event fires once. Otherwise autoFire stays on until release or a
			// type 16 event clears it.
			if (lifetime == 0)
				host.tryFire();
			else
				host.autoFire = true;
			break;

		case 15:
			host.trySpecial((byte) param);
			break;

		case 16:
			host.autoFire = false;
			break;
		}
	}

	/**
	 * Picks a column 10 to the left through 9 to the right of the player's column, clamped to the
	 * grid. It finds the lowest empty row from the bottom and the first solid row above it, then
	 * picks a random row in between. Example: row 9 and low 5 give 5 + r % 4, that is 5 to 8. If
	 * the picked cell is not empty (such as solid row 5), it retries with a new column.
	 */
	private void spawnRandom() {
		int pixelX, pixelY, col;

		do {
			col = GameCanvas.columnOf(Actor.player.posX) + (Math.abs(Behavior.random.nextInt()) % 20 - 10);
			if (col < 0)
				col = 0;
			if (col > GameCanvas.tileMap.tileGrid[0].length - 1)
				col = GameCanvas.tileMap.tileGrid[0].length - 1;
			int row;
			for (row = GameCanvas.tileMap.mapRows - 1; GameCanvas.tileMap.tileTypes[GameCanvas.tileMap.tileGrid[row][col] & 0xff] != 0 && row > 0; row--)
				;
			int low;
			for (low = row; GameCanvas.tileMap.tileTypes[GameCanvas.tileMap.tileGrid[low][col] & 0xff] == 0 && low > 0; low--)
				;
			if (row > low)
				pixelY = low + Math.abs(Behavior.random.nextInt()) % (row - low);
			else
				pixelY = row;
		} while (GameCanvas.tileMap.tileTypes[GameCanvas.tileMap.tileGrid[pixelY][col] & 0xff] != 0);

		pixelX = GameCanvas.columnToWorld(col);
		pixelY = GameCanvas.rowToWorld(pixelY);
		host.setState(6, null, pixelX, pixelY);
	}

	/**
	 * Types 1 to 10 return the host to state 4. Types 14 to 16 turn off autoFire.
	 */
	public void release() {
		if (type >= 1 && type < 11)
			host.setState(4, null, 0, 0);
		else if (type >= 14 && type <= 16)
			host.autoFire = false;
	}

	/**
	 * Copies the whole chain recursively, with every node bound to actor. deadline is not copied
	 * because activate sets it.
	 */
	public Event copyFor(Actor actor) {
		Event copy = new Event();
		copy.host = actor;
		copy.type = type;
		copy.lifetime = lifetime;
		copy.delay = delay;
		copy.param = param;
		copy.value = value;
		copy.next = next != null ? next.copyFor(actor) : null;
		return copy;
	}
}
