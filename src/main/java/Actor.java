import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/* ------------------------------------------------------------------------
 * Actor.java
 * ------------------------------------------------------------------------
 * An entity on the map: the player or one of the enemies. One class covers
 * AI, movement, tile and actor collision, firing, damage and the multi-part
 * sprite animation.
 */
public final class Actor
{
	/* Counter handing out serial numbers. */
	public static int nextSerial = 0;
	public static GameCanvas world;
	public static TileMap tiles;

	/* Serial number stamped at init. */
	public int serial;
	/* Group index passed to the world; 0 marks the player. */
	public int group;
	/* True for the player actor. */
	public boolean isPlayer;
	/* Cleared once the actor has been removed from the world. update()
	 * returns early for removed actors. */
	public boolean alive = true;
	/* Spawner told when this actor is released; may be null. */
	public Spawner spawner;
	/* Definition this actor was built from. */
	public Layer def;
	public int phase;
	/* Position in game pixels; posY is the bottom edge of the sprite. */
	public int posX;
	public int posY;
	/* Collision box size, derived from the definition. */
	public int spriteWidth;
	public int spriteHeight;
	public int reach;
	/* Projectile kind used by tryFire. -1 = the actor does not fire. */
	public byte attackKind = -1;
	/* Earliest time of the next shot. */
	public long nextFireTime;
	/* When set, update() tries to fire every frame. */
	public boolean autoFire;
	/* Set while an attack waits for its animation frame. */
	public boolean attacking;
	/* Invulnerability countdown; the sprite blinks while it runs. */
	public int stunTicks;
	/* True while the death animation plays. */
	public boolean dying;
	/* Remembers the 0x20 action flag so its toggle fires once per press. */
	public boolean holding;
	/* Cooldown for damage from hazard tiles. */
	public long nextHitTime;
	/* Shared cooldown for collision damage on the last map of levels 1 and 4. */
	public static long nextAlertTime;
	public short health;
	public short maxHealth;
	/* 1 faces right, 0 faces left. */
	public int facing;
	/* Velocity in pixels per second: posX += velX * delta / 1000. */
	public int velX;
	public int velY;
	/* Destination computed by updateAi. */
	public int aimX;
	public int aimY;
	/* Current state; see setState. */
	public int mode;
	/* Mode seen on the previous updateAi call. */
	public int lastMode;
	/* Set once updateAi reports the destination reached. */
	public boolean moveDone;
	/* Next time updateAi runs. */
	public long nextMoveTime;
	/* Waypoint the actor is steering towards. */
	public int anchorX;
	public int anchorY;
	/* Collision results of the last move along each axis. */
	public boolean blockedVertically;
	public boolean blockedHorizontally;
	/* Actor being tracked; null when seeking a fixed point. */
	public Actor target;
	/* Offsets passed to setState together with the target. */
	public int targetOffsetX;
	public int targetOffsetY;
	/* Target position at the last updateAi call. */
	public int lastTargetX;
	public int lastTargetY;
	/* The player actor. */
	public static Actor player;
	/* Player input bits: 1 fire, 2 and 4 move along Y, 8 left, 0x10 right,
	 * 0x20 toggles mode 11, 0x40 cycles the colour. */
	public byte actionFlags;
	/* Sampling step along the sprite width when testing tiles. */
	private static int stepSize = -1;
	/* Proposed next position used by move(). */
	private int probeX;
	private int probeY;
	/* Staggers the first behaviour tick of consecutive actors. */
	public static int limbPhaseOffset;
	/* Optional behaviours ticked by update(); null on most actors. */
	public Behavior[] limbs;
	public long limbsNextTime;
	/* Per-part animation state; each array is def.count long. */
	public byte[] frameSetCurrent;
	public byte[] frameCurrent;
	/* Frame to switch to next; -1 = none pending. */
	public byte[] frameQueued;
	public long[] frameDeadline;
	public byte[] frameTicks;

	public void init(int phase, int x, int y, int group)
	{
		attacking = moveDone = autoFire = holding = dying = false;
		actionFlags = 0;
		stunTicks = lastTargetY = lastTargetX = targetOffsetY = targetOffsetX = anchorY = anchorX = 0;
		nextHitTime = nextAlertTime = nextFireTime = nextMoveTime = 0;
		target = null;
		serial = nextSerial++;
		this.group = group;
		this.phase = phase;
		isPlayer = group == 0;
		posX = x;
		posY = y;
		mode = 4;
		// the player faces right; enemies face towards the player
		facing = isPlayer ? 1 : (posX < Actor.player.posX ? 1 : 0);
		health = maxHealth = 10;
		if (stepSize < 0)
			stepSize = GameCanvas.columnToWorld(1);
	}

	// binds this actor to its definition, sets health and, for enemies, the attack kind,
	// allocates the animation arrays and puts the actor in mode 4
	public void applyDefinition(Layer cfg)
	{
		def = cfg;
		spriteWidth = GameCanvas.toWorldUnits(def.flags);
		// The collision box is a flat footprint one third as tall as it is wide.
		spriteHeight = spriteWidth / 3;
		reach = GameCanvas.toWorldUnits(def.height);
		maxHealth = health = def.health;
		if (!isPlayer)
			attackKind = def.attackKind;
		allocateArrays();
		setState(4, null, 0, 0);
	}

	/* One frame: behaviours, animation, death handling, player input or
	 * enemy AI, then firing. */
	public final void update()
	{
		if (!alive)
			return;
		if (limbs != null)
			tickLimbs();
		boolean isDeath = advanceAnimation(0);
		if (world.levelReady)
			return;
		if (health <= 0)
		{
			// Without a death animation, isDeath is forced, so the actor is removed on the first
			// update after dying is set.
			if (!def.hasDeathAnimation)
				isDeath = true;
			if (dying && isDeath)
			{
				dying = false;
				if (isPlayer)
				{
					if (!world.inMenu)
					{
						// In state 17, losing a life while another actor holds the player slot
						// scores 500 for the player. Otherwise a token is lost.
						if (world.state == 17 && world.actors[world.playerSlot] != this)
						{
							if (world.actors[world.playerSlot] != this)
								world.score += 500;
						}
						else
							world.tokens--;
					}
					world.hudDirty = true;
					// Fewer than zero tokens ends the game on screen 6. Otherwise the player
					// respawns with full health and 60 painted frames of invulnerability.
					if (world.tokens < 0)
					{
						world.screen = 6;
						int indexPos = -1;
						if (world.state != 17)
						{
							indexPos = world.insertHighScore();
						}
						if (indexPos != -1)
						{
							String name = world.strings[3] + "           " + GameCanvas.replaceParam(world.strings[48], Integer.toString(indexPos));
							GameCanvas.playerName = name;
						}
						else if (world.state == 17)
						{
							world.screen = -1;
							world.finishBt();
						}
						else
							GameCanvas.playerName = world.strings[3];
						world.saveRecords();
					}
					else
						stunTicks = 60;
					health = 10;
					setState(4, null, 0, 0);
				}
				else
				{
					alive = false;
					world.removeActor(group);
					if (spawner != null)
						spawner.releaseUnit(this);
				}
			}
		}
		if (isPlayer)
		{
			if ((actionFlags & 0x40) == 0x40 && !world.isToastNew())
			{
				actionFlags &= ~0x40;
				// Skips colours with no ammo. At least one entry of colorStates must be non-zero,
				// or this loop never ends.
				do
				{
					world.colorIndex++;
					if (world.colorIndex == GameCanvas.COLOR_SPRITES.length)
						world.colorIndex = 0;
				}
				while (world.colorStates[world.colorIndex] == 0);
				attackKind = world.colorIndex;
				world.hudDirty = true;
				world.showToast(world.strings[GameCanvas.COLOR_SPRITES[world.colorIndex]], false);
			}
			int result = moveAndCollide();
			world.exitByColumn = result == 1;
			// A tile exit or a position within 25 pixels of either map edge leaves the map through
			// pendingState 7.
			if (result != 0 || (posX <= 25 || posX + spriteWidth + 25 > world.tileMapWidth))
			{
				world.levelIndex = -1;
				world.pendingState = 7;
			}
		}
		else
		{
			updateMovement();															// enemy AI for non-player actors
		}
		if (this.autoFire)
			tryFire();
	}

	/* Fires the current attack kind once the cooldown has passed. Kinds 8,
	 * 9, 11 and 12 are only marked as pending and resolved by the animation.
	 * The player spends ammo of the selected colour. Returns the result of
	 * spawning the projectile. */
	public boolean tryFire()
	{
		if (health <= 0 || attackKind == -1 || world.now <= nextFireTime)
			return false;
		int fireDelay = 500;
		if (attackKind == 8)
			fireDelay = 1000;
		else if (attackKind == 9)
			fireDelay = 2000;
		else if (attackKind == 1)
			fireDelay = 1000;
		if (world.levelNumber == 2 && world.currentLevel == world.pointCount - 1 && !isPlayer)
			fireDelay = 150;
		// The cooldown is set before the ammo check, so an empty colour still costs a shot's
		// delay.
		nextFireTime = world.now + fireDelay;
		if (!isPlayer)
			facing = posX < Actor.player.posX ? 1 : 0;
		else if (world.colorStates[world.colorIndex] == 0)
			return false;
		else if (world.colorStates[world.colorIndex] > 0)
		{
			world.colorStates[world.colorIndex]--;
			world.hudDirty = true;
		}
		int partsSet = 4;
		if (mode == 11)
			partsSet = 7;
		setPartStates(partsSet, true, true);
		// These kinds only mark the attack as pending. advanceAnimation resolves it when the
		// attack pose finishes.
		if (attackKind == 8 || attackKind == 11 || attackKind == 12 || attackKind == 9)
		{
			attacking = true;
			return false;
		}
		int value = GameCanvas.toWorldUnits(mode == 11 ? def.stanceShotHeight : def.shotHeight);
		int y = posY - (spriteHeight >> 1);
		// Projectiles start at the front edge on the facing side, half the box height above the
		// bottom edge.
		boolean result = world.renderer.spawn(attackKind, posX + (facing == 1 ? spriteWidth : 0), y, facing == 1, value, def.damage, isPlayer);
		// Emptying the selected colour falls back to colour 0.
		if (isPlayer && world.colorStates[world.colorIndex] == 0)
		{
			world.colorIndex = 0;
			world.showToast(world.strings[GameCanvas.COLOR_SPRITES[world.colorIndex]], false);
			attackKind = world.colorIndex;
		}
		return result;
	}

	/* Applies a pending melee attack to the camera target when it is close
	 * enough, then clears the pending state. */
	public void resolveAttack()
	{
		// 48400 is 220 squared, so melee reaches 220 pixels from the sprite centre.
		if (attacking && health > 0 && distanceSquared(world.cameraTarget.posX + (world.cameraTarget.spriteWidth >> 1), world.cameraTarget.posY + (world.cameraTarget.spriteHeight >> 1)) <= 48400)
			world.cameraTarget.takeDamage(def.damage, false);
		attacking = false;
	}

	// spawns the pending projectile, then clears the pending state
	public void flushAttack()
	{
		if (attacking && health > 0)
		{
			int offset = GameCanvas.toWorldUnits(mode == 11 ? def.stanceShotHeight : def.shotHeight);
			world.renderer.spawn(attackKind, posX + (facing == 1 ? spriteWidth : 0), posY - (spriteHeight >> 1), facing == 1, offset, def.damage, isPlayer);
			attacking = false;
		}
		else
			attacking = false;
	}

	// level-specific special attack for levels 4, 5 and 6;
	// on level 5 kinds outside 2..6 are picked at random
	public boolean trySpecial(byte patternHint)
	{
		if (health <= 0 || world.now <= nextFireTime)
			return false;
		facing = posX < Actor.player.posX ? 1 : 0;
		int specialParts = 4;
		if (mode == 11)
			specialParts = 7;
		setPartStates(specialParts, true, true);
		int offset = GameCanvas.toWorldUnits(mode == 11 ? def.stanceShotHeight : def.shotHeight);
		if (world.levelNumber == 5)
		{
			nextFireTime = world.now + 500;
			byte kind = patternHint;
			if (patternHint < 2 || patternHint > 6)
				kind = (byte) ((EffectManager.random.nextInt() & 0xff) % 5 + 2);
			if (kind == 4)
				kind++;
			return world.renderer.spawn(kind, posX + (facing == 1 ? spriteWidth : 0), posY - (spriteHeight >> 1), facing == 1, offset, 0, false);
		}
		else if (world.levelNumber == 6)
		{
			nextFireTime = world.now + 500;
			facing = posX < Actor.player.posX ? 1 : 0;
			setPartStates(specialParts, true, true);
			return world.renderer.spawn((byte) 9, posX + (facing == 1 ? spriteWidth : 0), posY - (spriteHeight >> 1), facing == 1, offset, 16, false);
		}
		else if (world.levelNumber == 4)
		{
			nextFireTime = world.now + 1000;
			facing = posX < Actor.player.posX ? 1 : 0;
			setPartStates(specialParts, true, true);
			return world.renderer.spawn((byte) 12, posX + (facing == 1 ? spriteWidth : 0), posY - (spriteHeight >> 1), facing == 1, offset, 16, false);
		}
		return false;
	}

	// applies animation state `mask` to every part whose shape supports it
	public void setPartStates(int mask, boolean immediate, boolean preserveQueue)
	{
		for (int partId = def.count - 1; partId >= 0; --partId)
		{
			Shape shape = world.tileBanks[def.shapeIds[partId]];
			if ((shape.mask & (1 << mask)) != 0)
			{
				byte frameBit = shape.bitIndex[mask];
				if (immediate)
					setFrame(partId, frameBit, preserveQueue);
				else
					queueFrame(partId, frameBit);
			}
		}
	}

	// changes the AI mode, stores the target or seek point and starts the
	// matching part animations
	public void setState(int newMode, Actor newTarget, int x, int y)
	{
		// Mode 13 (dying) is final for enemies. Later calls change neither target nor mode.
		if (!isPlayer && mode == 13)
			return;
		target = newTarget;
		if (newTarget != null)
		{
			targetOffsetX = x;
			targetOffsetY = y;
			// -1 makes updateAi treat the target as moved and recompute the aim point right away.
			lastTargetY = lastTargetX = -1;
			updateAi();
		}
		else
		{
			anchorX = aimX = x;
			anchorY = aimY = y;
		}
		// Re-entering the current mode only updates the target or point. Animations are not
		// restarted.
		if (mode == newMode)
			return;
		mode = newMode;
		moveDone = false;
		int partsAuto = 1;
		boolean rigidShow = false;
		switch (newMode)
		{
		case 4:
			partsAuto = 0;
			for (int dieIdx = def.count - 1; dieIdx >= 0; --dieIdx)
			{
				Shape shape = world.tileBanks[def.shapeIds[dieIdx]];
				frameSetCurrent[dieIdx] = shape.bitIndex[0];
			}
			break;
		case 11:
			partsAuto = 2;
			rigidShow = true;
			for (int autoIdx = def.count - 1; autoIdx >= 0; --autoIdx)
			{
				Shape shape = world.tileBanks[def.shapeIds[autoIdx]];
				frameSetCurrent[autoIdx] = shape.bitIndex[2];
			}
			if (!isPlayer)
				facing = this.posX < player.posX ? 1 : 0;
			break;
		case 13:
			if (!def.hasDeathAnimation)
			{
				int fxCode = 1058;
				if (def.kind == 31)
				{
					Shape shape = world.tileBanks[def.shapeIds[0]];
					Image fxImage = GameCanvas.sheetImages[def.offsets[0] + shape.images[0][0]];
					Image[] frames = new Image[10];
					for (int frameIdx = 0; frameIdx < frames.length; ++frameIdx)
						frames[frameIdx] = fxImage;
					int halfHeight = GameCanvas.pixelToWorldY(tiles.mapPixelHeight - (def.height >> 1));
					world.renderer.spawnEffectFull((short) fxCode, 10, this.posX + GameCanvas.toWorldUnits(def.flags >> 1), posY + halfHeight, (short) halfHeight, frames, 0x10000);
				}
				else
				{
					int halfHeight = GameCanvas.pixelToWorldY(tiles.mapPixelHeight - (def.height >> 1));
					world.renderer.spawnEffectWithValue((short) fxCode, 10, this.posX + GameCanvas.toWorldUnits(def.flags >> 1), posY + halfHeight, (short) halfHeight);
				}
			}
			partsAuto = 5;
			rigidShow = true;
			dying = true;
			velY = 0;
			velX = 0;
			// falls through
		default:
			for (int dieIdx = def.count - 1; dieIdx >= 0; --dieIdx)
			{
				Shape shape = world.tileBanks[def.shapeIds[dieIdx]];
				frameSetCurrent[dieIdx] = shape.bitIndex[0];
			}
			break;
		}
		// An enemy boxed in on both axes shows idle (0) instead of walking (1).
		if (!isPlayer && partsAuto == 1 && blockedHorizontally && blockedVertically)
			partsAuto = 0;
		setPartStates(partsAuto, rigidShow, false);
	}

	// moves an AI actor one frame toward its target
	public void updateMovement()
	{
		if (world.now > nextMoveTime)
		{
			boolean inRange = updateAi();
			// The AI is re-evaluated at most every 250 ms, while movement is applied every frame.
			nextMoveTime = world.now + 250;
			if (inRange)
			{
				moveDone = true;
				if (mode != 11)
					setPartStates(0, false, false);
				velX = velY = 0;
			}
			else
				aimAt(anchorX, anchorY, def.speed);
		}
		if (velX != 0 || velY != 0)
			move(true);
		if (velX != 0)
		{
			// Modes 2 and 9 and auto-firing actors keep facing the player while moving.
			if (mode == 2 || mode == 9 || autoFire)
				facing = player.posX < posX ? 0 : 1;
			else
				facing = velX < 0 ? 0 : 1;
		}
	}

	public void move(boolean collidePlayer)
	{
		// Velocity is in pixels per second and frameDelta in milliseconds. The division truncates,
		// so slow speeds can give no motion. Example: velX 30 at a 20 ms frame gives 600 / 1000 =
		// 0.
		probeX = posX + (velX * world.frameDelta) / 1000;
		probeY = posY + (velY * world.frameDelta) / 1000;
		blockedHorizontally = blockedVertically = false;
		if (velX < 0)
			blockedHorizontally = tiles.isTileBlocked(GameCanvas.rowOf(posY), GameCanvas.columnOf(probeX)) || tiles.isTileBlocked(GameCanvas.rowOf(posY - spriteHeight), GameCanvas.columnOf(probeX));
		if (velX > 0)
			blockedHorizontally = tiles.isTileBlocked(GameCanvas.rowOf(posY), GameCanvas.columnOf(probeX + spriteWidth)) || tiles.isTileBlocked(GameCanvas.rowOf(posY - spriteHeight), GameCanvas.columnOf(probeX + spriteWidth));
		if (velY < 0)
		{
			// Sample the leading edge one tile apart and then at the right edge itself, so no tile
			// column under the sprite is skipped.
			for (int horizontalPos = 0; horizontalPos < spriteWidth; horizontalPos += stepSize)
				blockedVertically = blockedVertically || tiles.isTileBlocked(GameCanvas.rowOf(probeY - spriteHeight), GameCanvas.columnOf(posX + horizontalPos));
			blockedVertically = blockedVertically || tiles.isTileBlocked(GameCanvas.rowOf(probeY - spriteHeight), GameCanvas.columnOf(posX + spriteWidth));
		}
		if (velY > 0)
		{
			for (int horizontalPos = 0; horizontalPos < spriteWidth; horizontalPos += stepSize)
				blockedVertically = blockedVertically || tiles.isTileBlocked(GameCanvas.rowOf(probeY), GameCanvas.columnOf(posX + horizontalPos));
			blockedVertically = blockedVertically || tiles.isTileBlocked(GameCanvas.rowOf(probeY), GameCanvas.columnOf(posX + spriteWidth));
		}
		// collidePlayer is true only on the first pass. Player damage is dealt there, while the
		// second pass, move(false), is the one that commits the position.
		int noPlayer = collidePlayer ? 0 : 1;
		if (posX != probeX && posY != probeY)
		{ // moving along both axes
			if (probeX < 0 || probeY < 0 || blockedAt(probeX, probeY))
			{
				// When both axes are blocked by another actor, both are marked blocked. On the
				// last map of level 1 the actors pass through each other instead, and on level 1
				// and level 4 the player still takes 1 damage.
				blockedHorizontally = blockedVertically = true;
				// on the last map of levels 1 and 4 bumping into an actor hurts the player
				if (world.currentLevel == world.pointCount - 1)
				{
					if (world.levelNumber == 1)
					{
						if (noPlayer == 0 && world.now > nextAlertTime)
						{
							// nextAlertTime is static, so every actor shares this 250 ms cooldown
							// for contact damage.
							nextAlertTime = world.now + 250;
							GameCanvas.player.takeDamage(1, false);
						}
						blockedHorizontally = blockedVertically = false;
					}
					else if (world.levelNumber == 4)
					{
						if (noPlayer == 0 && world.now > nextAlertTime)
						{
							nextAlertTime = world.now + 250;
							GameCanvas.player.takeDamage(1, false);
						}
					}
				}
			}
		}
		else if (posX != probeX)
		{ // moving along X only
			if (probeX < 0 || blockedAt(probeX, posY))
			{
				blockedHorizontally = true;
				if (world.currentLevel == world.pointCount - 1)
				{
					if (world.levelNumber == 1)
					{
						if (noPlayer == 0 && world.now > nextAlertTime)
						{
							nextAlertTime = world.now + 250;
							GameCanvas.player.takeDamage(1, false);
						}
						blockedHorizontally = false;
					}
					else if (world.levelNumber == 4)
					{
						if (noPlayer == 0 && world.now > nextAlertTime)
						{
							nextAlertTime = world.now + 250;
							GameCanvas.player.takeDamage(1, false);
						}
					}
				}
			}
		}
		else if (posY != probeY)
		{ // moving along Y only
			if (probeY < 0 || blockedAt(posX, probeY))
			{
				blockedVertically = true;
				if (world.currentLevel == world.pointCount - 1)
				{
					if (world.levelNumber == 1)
						blockedVertically = false;
					else if (world.levelNumber == 4)
					{
						if (noPlayer == 0 && world.now > nextAlertTime)
						{
							nextAlertTime = world.now + 250;
							GameCanvas.player.takeDamage(1, false);
						}
					}
				}
			}
		}
		// The first pass never writes the position. It turns a blocked axis into movement toward
		// the anchor along the other axis, then recurses once with collidePlayer false to apply
		// it.
		if (collidePlayer)
		{ // slide along the blocked axis toward the anchor, then move again
			if (blockedVertically)
			{
				velY = 0;
				velX = posX - anchorX < 0 ? def.speed : -def.speed;
				if (posX == anchorX)
					velX = 0;
			}
			if (blockedHorizontally)
			{
				velX = 0;
				if (!blockedVertically)
					velY = posY - anchorY < 0 ? def.speed : -def.speed;
				if (posY == anchorY)
					velY = 0;
			}
			move(false);
		}
		else
		{ // apply the free axes
			if (!blockedHorizontally)
				posX = probeX;
			// Actors are kept sorted by Y for drawing, so every Y change must be followed by a
			// resort.
			if (!blockedVertically && probeY != posY)
			{ // draw order depends on Y
				posY = probeY;
				world.resortActor(group);
			}
		}
		// Runs on both passes, but nextHitTime limits hazard damage to once per 500 ms.
		if (world.levelNumber != 4 || world.currentLevel != world.pointCount - 1)
		{ // hazard-tile damage, except on the last map of level 4
			int tileCol = GameCanvas.columnOf(posX + (spriteWidth >> 1)), tileRow = GameCanvas.rowOf(posY - (spriteHeight >> 1));
			if ((tiles.tileColor[tiles.tileGrid[tileRow][tileCol] & 0xFF] & 8) == 8)
			{ // definitions with traits bit 4 ignore hazard tiles
				if ((def.traits & 4) != 4 && world.now > nextHitTime)
				{
					takeDamage(1, true);
					nextHitTime = world.now + 500;
				}
			}
		}
	}

	/* Moves the player according to actionFlags. Returns 1 when the player
	 * walks into tile 92, 19 or 27, 2 near the left or right map edge, else 0. */
	public int moveAndCollide()
	{
		if (mode == 13)
			return 0;
		// Diagonal input takes a quarter off each axis. Example: a 40 pixel step becomes 40 - 10 =
		// 30.
		int stepDelta = (def.speed * world.frameDelta) / 1000;															// diagonal input moves a quarter slower on each axis
		if (((actionFlags & 2) == 2 || (actionFlags & 4) == 4) && ((actionFlags & 8) == 8 || (actionFlags & 0x10) == 0x10))
			stepDelta -= stepDelta >> 2;
		blockedHorizontally = blockedVertically = false;
		int result = 0;
		int targetX = posX;
		int targetY = posY;
		int targetMode = mode;
		if ((actionFlags & 2) == 2)
		{
			targetMode = 10;
			targetY += stepDelta;
			// Sampling every 96 pixels along the width, plus the right edge after the loop.
			for (int i = 0; i < spriteWidth; i += 96)
			{
				int row = GameCanvas.rowOf(targetY);
				int column = GameCanvas.columnOf(posX + i);
				blockedHorizontally |= blockedHorizontally || tiles.isTileBlocked(GameCanvas.rowOf(posY), GameCanvas.columnOf(targetX + i));
				blockedVertically |= blockedVertically || tiles.isTileBlocked(row, column);
				// Only downward movement (flag 2) can return 1, and only when the tile that blocks
				// it is 92, 19 or 27.
				if (blockedVertically)
				{
					int tile = tiles.tileGrid[row][column] & 0xFF;
					if (tile == 92 || tile == 19 || tile == 27)
						result = 1;
				}
			}
			blockedVertically |= blockedVertically || tiles.isTileBlocked(GameCanvas.rowOf(targetY), GameCanvas.columnOf(posX + spriteWidth));
		}
		else if ((actionFlags & 4) == 4)
		{
			targetMode = 10;
			targetY -= stepDelta;
			for (int i = 0; i < spriteWidth; i += 96)
			{
				blockedHorizontally |= blockedHorizontally || tiles.isTileBlocked(GameCanvas.rowOf(posY - spriteHeight), GameCanvas.columnOf(targetX + i));
				blockedVertically |= blockedVertically || tiles.isTileBlocked(GameCanvas.rowOf(targetY - spriteHeight), GameCanvas.columnOf(posX + i));
			}
			blockedHorizontally |= blockedHorizontally || tiles.isTileBlocked(GameCanvas.rowOf(posY - spriteHeight), GameCanvas.columnOf(targetX + spriteWidth));
			blockedVertically |= blockedVertically || tiles.isTileBlocked(GameCanvas.rowOf(targetY - spriteHeight), GameCanvas.columnOf(posX + spriteWidth));
		}
		if ((actionFlags & 8) == 8)
		{
			facing = 0;
			targetMode = 10;
			targetX -= stepDelta;
			blockedHorizontally |= tiles.isTileBlocked(GameCanvas.rowOf(posY), GameCanvas.columnOf(targetX)) || tiles.isTileBlocked(GameCanvas.rowOf(posY - spriteHeight), GameCanvas.columnOf(targetX)) || targetX < 0;
			blockedVertically |= tiles.isTileBlocked(GameCanvas.rowOf(targetY), GameCanvas.columnOf(posX)) || tiles.isTileBlocked(GameCanvas.rowOf(targetY - spriteHeight), GameCanvas.columnOf(posX)) || posX < 0;
			if (targetX < 25)
				result = 2;
		}
		else if ((actionFlags & 0x10) == 0x10)
		{
			facing = 1;
			targetMode = 10;
			targetX += stepDelta;
			blockedHorizontally |= tiles.isTileBlocked(GameCanvas.rowOf(posY), GameCanvas.columnOf(targetX + spriteWidth)) || tiles.isTileBlocked(GameCanvas.rowOf(posY - spriteHeight), GameCanvas.columnOf(targetX + spriteWidth));
			blockedVertically |= tiles.isTileBlocked(GameCanvas.rowOf(targetY), GameCanvas.columnOf(posX + spriteWidth)) || tiles.isTileBlocked(GameCanvas.rowOf(targetY - spriteHeight), GameCanvas.columnOf(posX + spriteWidth));
			if (targetX + spriteWidth + 25 > world.tileMapWidth)
				result = 2;
		}
		// standing still falls back to mode 4, except in mode 11
		if (mode != 11 && targetX == posX && targetY == posY)
			targetMode = 4;
		if ((actionFlags & 1) == 1)
			tryFire();
		// flag 0x20 toggles mode 11 once per press
		if ((actionFlags & 0x20) == 0x20)
		{
			if (!holding)
			{
				holding = true;
				targetMode = mode == 11 ? 4 : 11;
			}
		}
		else if (holding)
			holding = false;
		if (targetMode != mode)
			setState(targetMode, null, 0, 0);
		if (world.actors[world.playerSlot] == this)
			updateBubble();
		// test the other actors along the axes that are still free
		if (!blockedHorizontally || !blockedVertically)
		{
			if (targetX == posX || targetY == posY)
			{
				if (targetX == posX)
					blockedVertically |= blockedAt(posX, targetY);
				else
					blockedHorizontally |= blockedAt(targetX, posY);
			}
			else
			{
				boolean blocked = blockedAt(targetX, targetY);
				blockedHorizontally |= blocked;
				blockedVertically |= blocked;
			}
		}
		if (!blockedHorizontally)
			posX = targetX;
		if (!blockedVertically && targetY != posY)
		{
			posY = targetY;
			world.resortActor(0);
		}
		if (!blockedHorizontally || !blockedVertically)
			checkTileEvent();
		return result;
	}

	private void checkTileEvent()
	{
		int tileX = GameCanvas.columnOf(posX + (spriteWidth >> 1));
		int tileY = GameCanvas.rowOf(posY - (spriteHeight >> 1));
		int idx = tiles.tileGrid[tileY][tileX] & 0xFF;
		if ((tiles.tileColor[idx] & 8) == 8)
		{
			if (world.now > nextHitTime)
			{
				takeDamage(1, true);
				nextHitTime = world.now + 500;
			}
		}
		int colorIndex = -1;
		switch (idx)
		{
		// 80 refills health to 10, 81 adds a token (capped at 9), and 82 to 86 grant 6 shots of a
		// colour.
		case 80:
			health = 10;
			world.score += 2;
			clearTile(tileY, tileX);
			break;
		case 81:
			if (world.tokens < 9)
				world.tokens++;
			world.score += 10;
			clearTile(tileY, tileX);
			break;
		case 82:
			colorIndex = 3;
			break;
		case 83:
			colorIndex = 6;
			break;
		case 84:
			colorIndex = 2;
			break;
		case 85:
			colorIndex = 5;
			break;
		case 86:
			colorIndex = 4;
			break;
		default:
			break;
		}
		if (colorIndex != -1)
		{
			world.colorStates[colorIndex] = 6;
			world.showToast(world.strings[GameCanvas.COLOR_SPRITES[colorIndex]], true);
			world.score += 5;
			clearTile(tileY, tileX);
		}
	}

	// replaces a picked-up tile with its left neighbour
	public void clearTile(int targetRow, int targetColumn)
	{
		// The picked-up tile takes its left neighbour's value, so targetColumn must be at least 1.
		tiles.tileGrid[targetRow][targetColumn] = tiles.tileGrid[targetRow][targetColumn - 1];
		tiles.markDirty(targetRow, targetColumn);
		world.hudDirty = true;
	}

	/*
	 * returns true if the actor has reached its goal
	 */
	public boolean updateAi()
	{
		// Idle, stance and dying never move, so they always count as reached.
		if (mode == 4 || mode == 11 || mode == 13)
			return true;
		boolean moved = false;
		if (target != null && (lastTargetX != target.posX || lastTargetY != target.posY))								// the target moved since the last call
			moved = true;
		if (lastMode != mode)
			moved = true;
		// The aim point is recomputed only when the target moved or the mode changed since the
		// last call.
		lastMode = mode;
		boolean satisfied = false;
		if (target != null)
		{
			lastTargetX = target.posX;
			lastTargetY = target.posY;
		}
		// calculate the target destination
		switch (mode)
		{
		// keep 1000 pixels away horizontally
		case 1:
		case 2:
			if (moved)
			{
				aimX = target.posX + (this.posX < target.posX ? -1000 : 1000);
				aimY = posY;
			}
			// 64 pixels horizontally counts as arrived. Elsewhere 4096 is the same 64 squared.
			satisfied = Math.abs(aimX - this.posX) < 64;
			break;
		case 5:
			if (moved)
			{
				aimY = target.posY;
				snapToTarget();
			}
			satisfied = distanceSquared(aimX, aimY) < 4096;
			break;
		// stop when close, or when the last step did not bring the actor closer
		case 6:
			int distanceChange = distanceSquared(aimX, aimY);
			if (distanceChange < 4096)
				satisfied = true;
			else
			{
				int velXDelta = velX * world.frameDelta / 1000;
				int velYDelta = velY * world.frameDelta / 1000;
				int oldX = this.posX;
				int oldY = posY;
				// Undo one frame of movement to compare distances. If the actor was closer a frame
				// ago, it has stopped approaching and counts as arrived.
				this.posX -= velXDelta;
				posY -= velYDelta;
				int newDistanceChange = distanceSquared(aimX, aimY);
				this.posX = oldX;
				posY = oldY;
				if (distanceChange > newDistanceChange)
					satisfied = true;
			}
			break;
		// line up vertically with the target
		case 7:
			if (moved)
			{
				if (!overlapsHorizontally(this.posX, target))
					this.aimX = this.posX;
				else
					snapToTarget();
				this.aimY = target.posY;
				avoidObstacle();
			}
			int heightDiffCompare = Math.abs(posY - (spriteHeight >> 1) - (target.posY - (target.spriteHeight >> 1)));
			if (blockedVertically || heightDiffCompare < target.spriteHeight >> 1)
				satisfied = true;
			break;
		// move away vertically when the target is on the same height
		case 8:
			if (moved)
			{
				aimX = this.posX;
				int shootDiffCompare = Math.abs(posY - target.posY);
				if (shootDiffCompare < (spriteHeight << 1))
				{
					// Bit 6 of the clock changes every 64 ms and picks whether to dodge four box
					// heights down or up.
					int testTime = (int) ((world.now >> 6) & 1);
					aimY = posY + (testTime == 1 ? (spriteHeight << 2) : -(spriteHeight << 2));
					avoidObstacle();
				}
				else
					this.aimY = posY;
			}
			int jumpDiffCompare = Math.abs(posY - target.posY);
			if (blockedVertically || jumpDiffCompare > (spriteHeight << 1))
				satisfied = true;
			break;
		// keep targetOffsetX away horizontally
		case 9:
			if (moved)
			{
				aimX = target.posX + (this.posX < target.posX ? -this.targetOffsetX : this.targetOffsetX);
				aimY = posY;
			}
			satisfied = Math.abs(aimX - this.posX) < 64;
			break;
		default:
			break;
		}
		if (blockedHorizontally && blockedVertically)
			satisfied = true;
		if (satisfied)
		{
			velX = velY = 0;
		}
		else if (moved || anchorX == 0 || distanceSquared(anchorX, anchorY) < 4096)
			updateAnchor(aimX, aimY);
		return satisfied;
	}

	public final boolean overlapsVertically(int y, Actor other)
	{
		// Edges are inclusive, so touching boxes count as overlapping.
		return y - spriteHeight <= other.posY && y >= other.posY - other.spriteHeight;
	}

	public final boolean overlapsHorizontally(int x, Actor other)
	{
		return x + spriteWidth >= other.posX && x <= other.posX + other.spriteWidth;
	}

	/*
	 * distance from the sprite centre to a point
	 */
	public int distanceTo(int centerX, int centerY)
	{
		int deltaX = posX - centerX + (spriteWidth >> 1);
		int deltaY = posY - centerY - (spriteHeight >> 1);
		return sqrt(deltaX * deltaX + deltaY * deltaY);
	}

	public final int distanceSquared(int centerX, int centerY)
	{
		// Offset from the box centre, (posX + w/2, posY - h/2). Squares overflow int when a delta
		// exceeds about 46340.
		int deltaX = posX - centerX + (spriteWidth >> 1);
		int deltaY = posY - centerY - (spriteHeight >> 1);
		return deltaX * deltaX + deltaY * deltaY;
	}

	/*
	 * points the velocity at a position with the given speed, unless the
	 * position is already close (except in mode 7)
	 */
	public void aimAt(int x, int y, int speed)
	{
		int distanceX = x - posX;
		int distanceY = y - posY;
		int distanceSquared = distanceX * distanceX + distanceY * distanceY;
		if (distanceSquared >= 4096 || mode == 7)
		{
			// distance is at least 1, so the division below never divides by zero.
			int distance = sqrt(distanceSquared);
			if (distance == 0)
				distance = 1;
			// split the speed along the direction to the point
			velX = distanceX * speed / distance;
			velY = distanceY * speed / distance;
			// limit the velocity to twice the remaining distance
			if (Math.abs(velX) > Math.abs(distanceX << 1))
				velX = distanceX << 1;
			if (Math.abs(velY) > Math.abs(distanceY << 1))
				velY = distanceY << 1;
		}
	}

	/*
	 * Draws the actor; it blinks while stunned.
	 */
	public final void paint(Graphics g)
	{
		// Drawn only on even counts, so the actor blinks while stunTicks runs. Counting happens
		// per paint and is paused in menus.
		if ((stunTicks & 1) == 0)
		{
			int x = tiles.toScreenX(GameCanvas.toPixelX(posX));
			int y = tiles.toScreenY(GameCanvas.toPixelY(posY - (spriteHeight >> 1) - (spriteHeight >> 2)));
			if (!isPlayer && world.levelNumber == 3 && world.currentLevel == world.pointCount - 1)
				facing = 0;
			drawParts(g, x, y, facing);
		}
		if (stunTicks > 0 && !world.inMenu)
			stunTicks--;
	}

	/*
	 * check whether another live actor is in the way at the given position
	 */
	public boolean blockedAt(int x, int y)
	{
		for (int slot = 0; slot < 8; ++slot)
		{
			Actor other = world.actors[slot];
			if ((other != null) && (other.alive) && (other != this))
			{
				if (touches(x, y, other))
					return true;
			}
		}
		return false;
	}

	/*
	 * returns whether this actor at the given position overlaps the other one,
	 * which counts only if it is the player or still has health
	 */
	public boolean touches(int x, int y, Actor other)
	{
		// Dying enemies (health 0) stop blocking, but the player always blocks.
		return overlapsHorizontally(x, other) && overlapsVertically(y, other) && (other.isPlayer || (other.alive && other.health > 0));
	}

	/*
	 * update the actor's next waypoint
	 */
	public final boolean updateAnchor(int x, int y)
	{
		boolean status = false;
		int col = GameCanvas.columnOf(x);
		int row = GameCanvas.rowOf(y);
		status = findPath(row, col, false);
		// findPath may just have moved anchorX into this column. In that case shift the anchor
		// against a solid run in the next or previous row so the sprite fits beside it.
		if (col == GameCanvas.columnOf(anchorX))
		{
			if (solidRunLength(row + 1, col) > 0)
				anchorX = x + GameCanvas.columnToWorld(1) - spriteWidth;
			else if (solidRunLength(row - 1, col) > 0)
				anchorX = x - spriteWidth;
			else
				anchorX = x;
		}
		if (row == GameCanvas.rowOf(anchorY))
		{
			anchorY = y;
		}
		return status;
	}

	/* *
	 * whether a point lies in the wider zone around the sprite's middle
	 */
	public boolean inStrikeZone(int x, int y)
	{
		// The middle half of the width, reaching half the box height beyond both the top and the
		// bottom edge. Example: width 120 gives posX + 30 < x < posX + 90.
		return x > (posX + (spriteWidth >> 2)) && x < (posX + (spriteWidth >> 1) + (spriteWidth >> 2)) && y < (posY + (spriteHeight >> 1)) && y > (posY - (spriteHeight + (spriteHeight >> 1)));
	}

	/* *
	 * whether a point lies in the middle of the sprite
	 */
	public boolean inHitZone(int x, int y)
	{
		return x > (posX + (spriteWidth >> 2)) && x < (posX + (spriteWidth >> 1) + (spriteWidth >> 2)) && y < posY && y > (posY - spriteHeight);
	}

	/*
	 * Walks a line toward the tile; returns true and sets the anchor when
	 * the way is clear, otherwise retries once from a detour point.
	 */
	public final boolean findPath(int targetRow, int targetColumn, boolean preventCycle)
	{
		int startColumn = GameCanvas.columnOf(posX);
		int startRow = GameCanvas.rowOf(posY);
		// Start tile equals target tile: report no path and leave the anchor as it is.
		if (startColumn == targetColumn && startRow == targetRow)
			return false;
		int intRise = targetColumn - startColumn;
		int intDecline = targetRow - startRow;
		int signValueY = 1;
		int signValueX = 1;
		if (intDecline < 0)
		{
			intDecline = -intDecline;
			signValueY = -1;
		}
		if (intRise < 0)
		{
			intRise = -intRise;
			signValueX = -1;
		}
		// Line walk over tiles using doubled deltas, so the error term stays an integer. accum
		// decides when the minor axis steps.
		int fY = intDecline << 1;
		int fX = intRise << 1;
		if (fX >= fY)
		{
			int accum = fY - (fX >> 1);
			while (startColumn != targetColumn)
			{
				if (accum >= 0)
				{
					startRow += signValueY;
					accum -= fX;
				}
				startColumn += signValueX;
				accum += fY;
				if (solidRunLength(startRow, startColumn) != 0)
				{
					// Drop down past the solid run (or to the last row) and back off one column
					// toward the start, unless that would land back on the actor's own tile.
					while (startRow < tiles.tileGrid.length && solidRunLength(startRow, startColumn) != 0)
						startRow++;
					if (startColumn - signValueX != GameCanvas.columnOf(posX) || startRow != GameCanvas.rowOf(posY))
						startColumn -= signValueX;
					// preventCycle limits the search to the original call plus one detour attempt,
					// so recursion is at most two levels deep.
					if (preventCycle)
						return false;
					else
						return findPath(startRow, startColumn, true);
				}
			}
		}
		else
		{
			int accum = fX - (fY >> 1);
			while (startRow != targetRow)
			{
				if (accum > 0)
				{
					startColumn += signValueX;
					accum -= fY;
				}
				startRow += signValueY;
				accum += fX;
				if (solidRunLength(startRow, startColumn) != 0)
				{
					// accum - fX < 0 means this row step had no column step, so the actor is
					// stacked straight against the obstacle. Retry from the neighbouring column of
					// the actor's own tile instead.
					if (accum - fX < 0)
					{
						// prevent recursive cycle
						if (preventCycle)
							return false;
						else
							return findPath(GameCanvas.rowOf(posY), GameCanvas.columnOf(posX) + signValueX, true);
					}
					else
					{
						while (startRow < tiles.tileGrid.length && solidRunLength(startRow, startColumn) != 0)
							startRow++;
						if (startColumn - signValueX != GameCanvas.columnOf(posX) || startRow != GameCanvas.rowOf(posY))
							startColumn += signValueX;
						if (preventCycle)
							return false;
						else
							return findPath(startRow, startColumn, true);
					}
				}
			}
		}
		// The anchor only changes on success. It is placed 50 pixels inside the target tile from
		// its left edge and 50 above its row line.
		anchorX = (GameCanvas.columnToWorld(targetColumn) + 50);
		anchorY = (GameCanvas.rowToWorld(targetRow) - 50);
		return true;
	}

	public final boolean takeDamage(int base, boolean criticalHit)
	{
		// Ignored while stunned, dead, or outside play (screen -1). A zero hit still counts when
		// it is critical.
		if (health > 0 && stunTicks == 0 && (base != 0 || criticalHit) && world.screen == -1)
		{
			health -= base;
			if (isPlayer)
			{
				world.hudDirty = true;
				if (health > 0)
				{
					if (world.state == 17 && world.actors[world.playerSlot] != this)
						world.score += 50;
					world.vibrate(300, 200);
				}
				else
				{
					world.playSound(2);
					world.vibrate(75, 500);
				}
				velY = velX = 0;
			}
			if (health > 0)
			{
				if (!criticalHit)
				{
					int flinchId = 3;
					if (mode == 11)
						flinchId = 6;
					// Hazard (critical) hits skip the flinch pose.
					setPartStates(flinchId, true, true);
				}
				return false;
			}
			else
			{
				// start the death animation
				health = 0;
				setState(13, null, 0, 0);
				// Only spawned actors give def.points. Returns true on the killing hit only.
				if (spawner != null)
				{
					world.score += def.points;
					world.hudDirty = true;
				}
				return true;
			}
		}
		return false;
	}

	public final void die()
	{
		alive = false;
		world.removeActor(group);
		// Assumes the actor came from a spawner. Unlike update, this call has no null check.
		spawner.releaseUnit(this);
		world.bonusCount++;
		world.hudDirty = true;
		dying = false;
	}

	/*
	 * Returns 7 outside the map, 0 for a free tile, otherwise half the
	 * number of solid steps counted in the column.
	 */
	public final static int solidRunLength(int top, int column)
	{
		if (top >= 0 && column >= 0 && top < tiles.mapRows && column < tiles.mapCols)
		{
			// A column counts as free only when its tile has none of the 0x60 colour bits and is
			// not of type 2; otherwise the column is scanned upward from the bottom row.
			if ((tiles.tileColor[tiles.tileGrid[top][column] & tiles.tileMask] & 0x60) == 0 && tiles.tileTypes[tiles.tileGrid[top][column] & tiles.tileMask] != 2)
				return 0;
			int bottom = tiles.mapRows - 1;
			int spaces = 0;
			while (spaces <= bottom && bottom >= top)
			{
				int index = tiles.tileGrid[bottom - spaces][column] & tiles.tileMask;
				int water = tiles.tileColor[index] & 0x60;
				// Tile 12 and tiles with the 32 water bit are never counted. Each counted tile
				// adds 2 to spaces, which also moves the next probe two rows up, so the result
				// after the final halving is the number of tiles counted.
				if (index != 12 && tiles.tileTypes[index] == 2 && water != 32)
				{
					spaces += 2;
					continue;
				}
				bottom--;
			}
			return spaces >> 1;
		}
		// 7 for off-map positions means pathfinding and anchor placement treat the map edge as
		// solid.
		return 7;
	}

	/*
	 * integer square root
	 */
	public static int sqrt(long k)
	{
		// Integer square root, one result bit per pass. While k is 65536 or more it is divided by
		// 4 and the result is later multiplied by 2 per division, so large inputs lose low bits.
		// Example: 262144 becomes 16384 after two divisions, whose root 128 times 4 gives 512.
		int shift = 0;
		while (k >= 65536L)
		{
			k >>= 2;
			shift++;
		}
		int root = 0;
		int bit = 32768;
		int bitShift = 15;
		do
		{
			// bit always equals 1 << bitShift, so trial is (2 * root + bit) * bit, the amount by
			// which adding bit to root grows root squared.
			int trial = ((root << 1) + bit) << bitShift;
			bitShift--;
			if (k >= trial)
			{
				root += bit;
				k -= (long) trial;
			}
		}
		while ((bit >>= 1) != 0);
		return (1 << shift) * root;
	}

	// sets the camera offset from the player's facing
	public void updateBubble()
	{
		// Keeps the camera 70 pixels ahead of the player on the facing side.
		world.cameraX = (facing == 1 ? -70 : (70 - GameCanvas.toPixelX(spriteWidth)));
		world.cameraY = 0;
	}

	/* *
	 * Attaches a copy of each behaviour to this actor.
	 */
	public void attachLimbs(Behavior[] limbLevel)
	{
		limbsNextTime = world.now + limbPhaseOffset;
		// Consecutive actors start their behaviour ticks 17 ms apart, wrapping at 125. Example: 0,
		// 17, ..., 119, then 136 - 125 = 11.
		limbPhaseOffset += 17;
		if (limbPhaseOffset > 125)
			limbPhaseOffset -= 125;
		limbs = new Behavior[limbLevel.length];
		for (int i = limbLevel.length - 1; i >= 0; --i)
		{
			limbs[i] = limbLevel[i].attach(this);
		}
	}

	/**
	 * updates running behaviours every frame and, every 125 ms, starts the
	 * first behaviour whose check passes while none is running
	 */
	public void tickLimbs()
	{
		long curTime = world.now;
		int limbsCount = limbs.length;
		int rn;
		for (rn = 0; rn < limbsCount; ++rn)
		{
			Behavior behavior = limbs[rn];
			if (behavior.event != null)
			{
				behavior.event.update(behavior, curTime);
			}
		}
		if (limbsNextTime <= curTime)
		{
			limbsNextTime = curTime + 125;
			for (rn = 0; rn < limbsCount; ++rn)
			{
				Behavior behavior = limbs[rn];
				// Only one behaviour runs at a time, and earlier entries take priority when
				// several checks pass.
				if (behavior.event != null)
					break;
				if (behavior.check(-1, -1))
				{
					behavior.firstEvent.activate(behavior, curTime);
					break;
				}
			}
		}
	}

	/* *
	 * allocates the per-part animation arrays
	 */
	public void allocateArrays()
	{
		frameDeadline = new long[def.count];
		frameTicks = new byte[def.count];
		frameSetCurrent = new byte[def.count];
		frameCurrent = new byte[def.count];
		frameQueued = new byte[def.count];
		for (int frameIdx = def.count - 1; frameIdx >= 0; --frameIdx)
		{
			frameSetCurrent[frameIdx] = frameCurrent[frameIdx] = 0;
			frameQueued[frameIdx] = -1;
		}
	}

	/**
	 * advances every part's animation; returns whether all parts finished
	 * (idx -1) or whether part idx finished
	 */
	public boolean advanceAnimation(int idx)
	{
		boolean flag = true;
		boolean extra = false;
		for (int frameIdx = def.count - 1; frameIdx >= 0; --frameIdx)
		{
			Shape shape = world.tileBanks[def.shapeIds[frameIdx]];
			byte frameBit = frameCurrent[frameIdx];
			boolean jump = shape.durations[frameBit] <= 0;
			boolean cycled = false;
			// Durations are stored in quarter milliseconds. Example: a duration of 25 gives a 100
			// ms tick. Non-looping frames stop counting once their length is reached.
			if (shape.durations[frameBit] > 0 && world.now > frameDeadline[frameIdx] && (((shape.looping & (1 << frameBit)) != 0) || frameTicks[frameIdx] < shape.lengths[frameBit]))
			{
				frameTicks[frameIdx]++;
				cycled = frameTicks[frameIdx] == shape.lengths[frameBit];
				frameDeadline[frameIdx] = world.now + (shape.durations[frameBit] << 2);
				jump = ((shape.looping & (1 << frameBit)) == 0 && cycled);
			}
			// With nothing queued, a finished non-looping frame returns to the part's base frame
			// set by setState.
			if (frameQueued[frameIdx] == -1)
			{
				if (jump && frameBit != frameSetCurrent[frameIdx])
				{
					frameCurrent[frameIdx] = frameSetCurrent[frameIdx];
					frameTicks[frameIdx] = 0;
					cycled = false;
				}
			}
			else if (shape.durations[frameBit] <= 0 || cycled || frameTicks[frameIdx] == shape.offsetsA[frameBit])
			{
				frameCurrent[frameIdx] = frameQueued[frameIdx];
				frameQueued[frameIdx] = -1;
				frameTicks[frameIdx] = 0;
				frameDeadline[frameIdx] = world.now + (shape.durations[frameCurrent[frameIdx]] << 2);
				cycled = false;
				extra = false;
			}
			if (cycled == true)
			{
				frameTicks[frameIdx] = 0;
			}
			if (idx == frameIdx)
			{
				extra = jump;
			}
			flag = flag && jump;
			// flag holds only while every part processed so far has finished, so a deferred attack
			// fires once the attack pose (state 4 or 7) has played out. Kind 8 is melee and the
			// others spawn a projectile.
			if (flag && (attackKind == 12 || attackKind == 11 || attackKind == 9 || attackKind == 8) && (frameBit == shape.bitIndex[4] || frameBit == shape.bitIndex[7]))
			{
				// the attack pose finished: resolve the pending attack
				if (attackKind == 8)
					resolveAttack();
				else
					flushAttack();
			}
		}
		// With -1 the result covers all parts; otherwise it covers only part idx. update passes 0
		// to learn when the death pose of part 0 is done.
		return idx == -1 ? flag : extra;
	}

	/*
	 * draws the parts one after another, mirrored when facing left
	 */
	public void drawParts(Graphics g, int x, int y, int direction)
	{
		// bottom-left anchor, bottom-right when mirrored
		int anchor = 36;
		byte shift = 0;
		if (direction == 0)
		{
			anchor = 40;
			shift = def.flags;
		}
		for (int partIdx = 0; partIdx < def.count; partIdx++)
		{
			byte frameSet = frameCurrent[partIdx];
			byte tick = frameTicks[partIdx];
			Shape shape = world.tileBanks[def.shapeIds[partIdx]];
			byte offset = shape.offsetX[frameSet][tick];
			// Offsets accumulate across parts, so each part is placed relative to the one drawn
			// before it.
			x += direction == 1 ? (int) offset : -offset;
			y -= shape.offsetY[frameSet][tick];
			byte imageOffset = shape.images[frameSet][tick];
			int imageIdx;
			// A negative image offset is an absolute sheet index rather than one relative to the
			// part's base.
			if (imageOffset < 0)
				imageIdx = -imageOffset;
			else
				imageIdx = (def.offsets[partIdx] & 0xff) + imageOffset;
			Image image = GameCanvas.sheetImages[imageIdx];
			if (def.marks[partIdx] != -1 && world.sheetFlags[imageIdx] != 0)
				image = GameCanvas.extraImages[world.sheetFlags[imageIdx] - 1];
			BaseCanvas.drawTransformed(g, image, x + shift, y, anchor, direction == 0 ? 8192 : 0);
			if (shape.advanceX[frameSet] != null)
			{
				if (direction == 1)
					x += shape.advanceX[frameSet][tick];
				else
					x -= shape.advanceX[frameSet][tick];
				y -= shape.advanceY[frameSet][tick];
			}
		}
	}

	/**
	 * queues a frame for a part, taken once the current one ends
	 */
	public void queueFrame(int frameIdx, byte i)
	{
		frameQueued[frameIdx] = i;
	}

	/**
	 * switches a part to a frame immediately; when queued is set the
	 * previous frame is kept as the next one
	 */
	public void setFrame(int idx, byte bitIndex, boolean queued)
	{
		byte next = -1;
		if (queued)
		{
			// Keeping the previous frame (or the one already queued) makes the new frame a
			// one-shot that returns to it afterwards, as used for firing and flinch poses.
			next = frameQueued[idx];
			if (next == -1)
				next = frameCurrent[idx];
		}
		frameQueued[idx] = next;
		frameCurrent[idx] = bitIndex;
		frameTicks[idx] = 0;
		// Uses << 3 where advanceAnimation uses << 2, so the first tick of a frame set here lasts
		// twice as long as later ticks.
		frameDeadline[idx] = world.now + (world.tileBanks[def.shapeIds[idx]].durations[frameCurrent[idx]] << 3);
	}

	/**
	 * picks a horizontal spot beside the target that can be reached
	 * without crossing a blocked tile
	 */
	public void snapToTarget()
	{
		int cardColumn = GameCanvas.columnOf(target.posX);
		int cardRow = GameCanvas.rowOf(target.posY);
		int dir;
		int lim;
		int step;
		if (posX < target.posX)
		{
			dir = -1;
			lim = spriteWidth;
			step = target.spriteWidth;
		}
		else
		{
			dir = 1;
			lim = target.spriteWidth;
			step = spriteWidth;
		}
		// Prefer a spot on the actor's own side of the target, then the far side, and fall back to
		// the target's X when both rows are blocked.
		if (clearLine(cardRow, posX, spriteWidth, dir))
		{
			aimX = GameCanvas.columnToWorld(cardColumn + (dir == 1 ? 1 : 0)) + dir * lim;
		}
		else if (clearLine(cardRow, posX, spriteWidth, -dir))
		{
			aimX = GameCanvas.columnToWorld(cardColumn + (dir == -1 ? 1 : 0)) - dir * step;
		}
		else
			aimX = target.posX;
	}

	/**
	 * whether the tiles of a row are free over len pixels from startX in
	 * direction diff
	 */
	public boolean clearLine(int row, int startX, int len, int diff)
	{
		int col = GameCanvas.columnOf(startX) + diff;
		int end = GameCanvas.columnOf(GameCanvas.columnToWorld(col) + len * diff);
		for (int i = col; diff > 0 ? i <= end : i >= end; i += diff)
		{
			if (tiles.isTileBlocked(row, i))
				return false;
		}
		return true;
	}

	/**
	 * when the aim point lies in a blocked tile, moves it to the nearest
	 * free tile above or below in the same column
	 */
	public void avoidObstacle()
	{
		int bestHink = -1;
		int step = GameCanvas.columnToWorld(1);
		if (!tiles.isTileBlocked(GameCanvas.rowOf(aimY), GameCanvas.columnOf(aimX)))
			return;
		int hink = aimY - step;
		int row = GameCanvas.rowOf(hink);
		int col = GameCanvas.columnOf(aimX);
		// Candidate rows above and below the aim point in the same column. The one nearer posY
		// wins, and -1 means none was found.
		while (row < tiles.mapRows)
		{
			if (!tiles.isTileBlocked(row, col))
			{
				bestHink = hink;
				break;
			}
			hink -= step;
			row++;
		}
		hink = aimY + step;
		row = GameCanvas.rowOf(hink);
		while (row >= 0)
		{
			if (!tiles.isTileBlocked(row, col))
			{
				if (Math.abs(posY - bestHink) > Math.abs(posY - hink))
					bestHink = hink;
				break;
			}
			hink += step;
			row--;
		}
		if (bestHink != -1)
			aimY = bestHink;
	}
}
