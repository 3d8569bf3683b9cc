/*
 * One entity of a screen: makes its enemies, keeps count of them and, for
 * the boss, ends the level when the boss is beaten.
 */
public final class Spawner {

	public static GameCanvas canvas;

	/* Started; inactive spawners wait for their trigger. */
	public boolean active;
	/* Keeps making units without end (the title demo). */
	public boolean looping;
	/* Arms the trigger again once the last unit is gone. */
	public boolean respawn;
	public boolean isBoss;
	/* Map pixels. */
	public short x;
	public short y;
	public byte spawnCount;
	public byte maxAlive;
	/* Milliseconds between two units. */
	public short delay;
	public byte spriteId;
	public Behavior trigger;
	public Behavior[] scripts;

	private int spawned;
	private int alive;
	private long nextSpawn;

	/* Starts every screen with the same behaviour stagger, as on the other phone. */
	public static void reset() {
		Actor.limbPhaseOffset = 0;
	}

	public void update(long now) {
		if (!active) {
			if (trigger == null || !trigger.check(x, y))
				return;
			active = true;
			spawned = 0;
			// The first unit comes at once after the trigger fires.
			nextSpawn = now;
		}
		// Looping ignores spawnCount but still keeps to maxAlive.
		if (now < nextSpawn || alive >= maxAlive || (!looping && spawned >= spawnCount))
			return;
		// Slot 0 is never given to a unit.
		for (int slot = 1; slot < canvas.actors.length; slot++) {
			Actor other = canvas.actors[slot];
			if (other == null || !other.alive) {
				Actor actor = canvas.actors[slot] = new Actor();
				actor.init(0, GameCanvas.pixelToWorldX(x), GameCanvas.pixelToWorldY(y), slot);
				actor.applyDefinition(canvas.spriteBanks[spriteId]);
				actor.spawner = this;
				actor.attachLimbs(scripts);
				canvas.insertActor(slot);
				if (isBoss)
					canvas.secondFocus = actor;
				spawned++;
				alive++;
				nextSpawn = now + delay;
				// At most one unit is made per update.
				return;
			}
		}
	}

	public void releaseUnit(Actor actor) {
		alive--;
		// Acts only when no unit is alive and none is left to make.
		if (alive > 0 || (!looping && spawned < spawnCount))
			return;
		if (isBoss) {
			canvas.screen = 3;
			canvas.dialogLine = 0;
			canvas.nextDialog(true);
		} else if (respawn) {
			// The trigger is checked again on the next update, starting a new wave.
			active = false;
		}
	}
}
