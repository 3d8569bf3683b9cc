import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs projectiles in 64 slots and particle effects in 20 slots that share a 200-particle ring
 * buffer. Both keep an order list sorted by descending y, which the draw methods walk once per
 * frame between reset() calls.
 */
public final class EffectManager {

    // Strength per projectile type 0..6; used instead of the given strength when set
    public static byte[] projectileStrengths;
    public Image[] sprites;
    public Image[] animFrames;
    public Image[] idleFrames;

    // projectile slots sorted by descending y for drawing; -1 ends the list
    private byte[] order;
    private byte[] types;
    private int[] xPositions;
    private int[] yPositions;
    /**
     * Per-projectile bit fields: bits 0..8 hold the height above ground, 0x200 means facing right,
     * and 0x800 makes the projectile test all actors instead of only the player. 0x1000 marks a
     * type 3 projectile overlapping an actor. Bits 16..22 hold a 7-bit value: the target for type
     * 4, the last actor hit for type 3, or the spawn tick for types 9 and 12. Bits 23..31 hold the
     * signed vertical speed of types 9 and 12.
     */
    private int[] flags;
    private byte[] strengths;
    private int probeX;
    private int probeY;
    private int nextSlot;
    private int capacity;
    private int drawCursor;
    private static GameCanvas game;
    private int hitRow;
    private int hitCol;
    public boolean ready = false;
    /**
     * True while no effect slot is active.
     */
    public static boolean idle;

    private byte[] particleKinds;
    private short[] particleX;
    private short[] particleY;
    private byte[] particleDx;
    private byte[] particleDy;
    private byte[] particleLife;

    private short[] slotKinds;
    private short[] slotSpeeds;
    private int[] slotStarts;

    private Image[][] slotImages;

    // spawn x
    private int[] slotXs;

    // spawn y
    private int[] slotYs;

    // first particle index of the slot
    private int[] slotFirst;
    // particle count of the slot
    private int[] slotCounts;
    // sorted order for rendering
    private byte[] slotOrder;

    // current spawn cursor (round-robin index)
    private int spawnCursor;

    // RNG
    public static Random random = new Random();

    private int particleCursor;

    /**
     * Creates the projectile and particle buffers. All 64 projectile slots start free.
     *
     * @param canvas the owning GameCanvas
     */
    public EffectManager(GameCanvas canvas) {
        order = new byte[64];
        for (int i = order.length - 1; i >= 0; i--) {
            order[i] = -1;
        }
        types = new byte[order.length];
        xPositions = new int[order.length];
        yPositions = new int[order.length];
        flags = new int[order.length];
        strengths = new byte[order.length];

        game = canvas;
        capacity = 64;

        this.allocate();

        idle = true;
    }

    /**
     * Loads the projectile and effect images from the /res/aC resource.
     */
    public void load() {

        // The entry order in the resource is fixed: 14 images for GameCanvas.images 17..30, then 4
        // arrow frames, then 6 animation frames.
        ResourceReader reader = new ResourceReader("/res/aC");

        for (int i = 17; i <= 30; i++) {
            GameCanvas.images[i] = Image.createImage(reader.readNext(), 0, reader.buffer.length);
            System.gc();
        }

        idleFrames = new Image[1];
        this.idleFrames[0] = GameCanvas.images[30];
        sprites = new Image[8];

        Image[] arrowFrames = new Image[4];

        for (int i = 0; i < 4; i++) {
            arrowFrames[i] = Image.createImage(reader.readNext(), 0, reader.buffer.length);
        }

        // even entries repeat image 28, odd entries take the loaded frames
        int flip = 0;
        for (int i = 0; i < 4; i++) {
            // sprites alternates image 28 with the four arrow frames, and convertTile uses all
            // eight as particle images.
            sprites[i << 1] = GameCanvas.images[28];
            sprites[(i << 1) + 1] = arrowFrames[flip++];
            flip %= 4;
        }

        this.animFrames = new Image[6];
        for (int i = 0; i < 6; i++) {
            animFrames[i] = Image.createImage(reader.readNext(), 0, reader.buffer.length);
        }

        reader.close();

        ready = true;
    }

    /**
     * Advances all active projectiles for the current tick, then the particle effects.
     * Type 4 homes in on a target, types 9 and 12 bounce, type 8 stays put and all other
     * types fly straight via {@link #moveTowards}.
     *
     * @param speedMultiplier shared movement speed multiplier
     * @param map the active tile map
     */
    public void update(int speedMultiplier, TileMap map) {
        for (int i = types.length - 1; i >= 0; i--) {
            byte type = types[i];
            if (type == -1) {
                continue;
            }
            switch (type) {
                case 4:
                    this.chaseTarget(i, speedMultiplier, map);
                    break;
                case 8:
                    break;
                case 9:
                case 12:
                    probeX = xPositions[i];
                    probeY = yPositions[i];

                    // Height before this tick. applyDamping writes the new height and, while
                    // airborne, the next x into probeX.
                    int carry = getBits(flags[i], 0, 9, false);

                    applyDamping(i, speedMultiplier);

                    int bits = flags[i];
                    // Ground height under the new position, in the same units as the height field.
                    int mult = GameCanvas.columnToWorld(Actor.solidRunLength(GameCanvas.rowOf(probeY), GameCanvas.columnOf(probeX)));
                    int mask = getBits(bits, 0, 9, false);
                    if (mult > 0) {

                        if (mult >= mask) {

                            // Already at or below that ground before the tick, so this is a wall:
                            // the projectile turns around without moving.
                            if (mult >= carry) {
                                this.flags[i] = this.flags[i] ^ 512;
                            } else {
                                // Came down from above, so it lands on top at ground + 1 and
                                // bounces with half the reversed speed; -40 becomes 20. The
                                // position is not advanced this tick.
                                int bits1 = -getBits(bits, 23, 9, true) >> 1;
                                bits = setBits(bits, mult + 1, 0, 9, true);
                                flags[i] = setBits(bits, bits1, 23, 9, true);
                            }

                        } else {
                            xPositions[i] = probeX;
                            yPositions[i] = probeY;
                        }
                    } else {
                        // On open ground a tile of type 12 turns the projectile round, with the
                        // row clamped to the last map row; any other tile lets it move.
                        int tileX = GameCanvas.columnOf(probeX);
                        int tileY = GameCanvas.rowOf(probeY);
                        if (tileY >= map.mapRows) {
                            tileY = map.mapRows - 1;
                        }

                        if ((map.tileGrid[tileY][tileX] & map.tileMask) == 12) {
                            flags[i] = flags[i] ^ 512;
                        } else {
                            xPositions[i] = probeX;
                            yPositions[i] = probeY;
                        }
                    }
                    break;
                default:
                    this.moveTowards(map, i, type, speedMultiplier);
            }
        }
        updateParticles(map);
    }

    /**
     * Handles a projectile that hit a tile ({@code delete} true) or an actor, spawning the
     * matching effect and freeing the slot where needed.
     */
    public void handleEvent(TileMap map, int index, int type, boolean delete, int result) {
        // Only an actor contact by type 1 checks the focus actor set by tryTarget. If its
        // definition has flag 1 and its health is below 1, it dies and one idle-frame particle is
        // spawned centered over its sprite.
        if (delete == false && type == 1 && game.focusActor != null && (game.focusActor.def.flags & 1) == 1) {
            if (game.focusActor.health < 1) {
                int x = game.focusActor.posX + (game.focusActor.spriteWidth >> 1)
                        - GameCanvas.toWorldUnits(idleFrames[0].getWidth() >> 1);
                int y = game.focusActor.posY + GameCanvas.toWorldUnits(idleFrames[0].getHeight()) + game.focusActor.reach;
                // Kind 256 gives the particle dy -8 and life 35, so it rises half a pixel per
                // tick, 17.5 pixels in all.
                spawnAnimated((short) 256, 1, x, y, idleFrames, 0);
                game.focusActor.die();
            }
        } else if (type == 2)
            showHit(index);
        else if (type == 6)
            showHeal(index);
        else if (type == 5)
            showFlash(index);
        // Result 2 means checkTile stored a breakable tile in hitRow/hitCol. It must be converted
        // before another checkTile call overwrites them.
        if (delete == true && result == 2) {
            this.convertTile(hitRow, hitCol, map);
        }
        // The effects above read the slot's type and position, so the slot is freed last. An actor
        // contact by type 3 leaves it flying.
        if (delete == true || type != 3) {
            this.removeSlot(index);
        }
    }

    /**
     * Draws the particle effects and projectiles whose y is at least {@code gameY},
     * walking the y-sorted order list. Type 3 projectiles are hidden while flag 0x1000 is set;
     * type 8 ones are not drawn.
     *
     * @param g graphics context
     * @param map the active tile map (used for coordinate-to-screen mapping)
     * @param gameY lowest y still drawn in this pass
     */
    public void drawLayers(Graphics g, TileMap map, int gameY) {
        this.drawParticles(g, map, gameY);
        // drawCursor carries over between calls and is reset by reset(). With passes made for
        // falling gameY, each call continues where the last stopped, so each projectile is drawn
        // once.
        byte i = this.order[this.drawCursor];

        // The list is ordered by descending y, so the first entry below gameY ends this pass.
        while (this.drawCursor < 63 && i >= 0 && this.yPositions[i] >= gameY) {
            int imageIndex = -1;
            boolean skip = false;
            // Shadow height in pixels; the shadow width is the sprite width.
            int spriteHeight = 2;

            switch (types[i]) {
                case 0:
                case 7:
                    imageIndex = 17;
                    spriteHeight = 1;
                    break;
                case 1:
                    imageIndex = 25;
                    break;
                case 2:
                    imageIndex = 21;
                    break;
                case 3:
                    boolean hidden = (flags[i] & 4096) == 4096;

                    skip = hidden;
                    imageIndex = 24;
                    break;
                case 4:
                    imageIndex = 20;
                    break;
                case 5:
                    imageIndex = 22;
                    break;
                case 6:
                    imageIndex = 23;
                    break;
                case 8:
                    skip = true;
                    break;
                case 9:
                    imageIndex = 18;
                    spriteHeight = 3;
                    break;
                case 10:
                    imageIndex = 27;
                    break;
                case 11:
                case 12:
                    imageIndex = 19;
                    spriteHeight = 3;
                    break;
                case 13:
                    imageIndex = 26;
                    break;
            }

            if (skip == false) {
                int spriteW = GameCanvas.images[imageIndex].getWidth();
                int anchorY = spriteHeight;
                boolean facingLeft = (flags[i] & 512) != 512;
                this.drawShadow(GameCanvas.images[imageIndex], spriteW, anchorY, i, g, map, facingLeft);
            }

            this.drawCursor++;

            if (this.drawCursor < 63) {
                i = this.order[this.drawCursor];
            }

        }

    }

    /**
     * Draws a filled shadow bar under a projectile, then the projectile sprite raised by
     * its height (mirrored when facing left).
     *
     * @param img the projectile sprite image
     * @param length shadow width in pixels
     * @param height shadow height in pixels
     * @param index projectile slot index
     * @param g graphics context
     * @param map the active tile map
     * @param facingLeft true when the projectile is traveling leftward
     */
    public void drawShadow(Image img, int length, int height, int index,
            Graphics g, TileMap map, boolean facingLeft) {
        int tileX = GameCanvas.columnOf(this.xPositions[index]);
        int solidRun = Actor.solidRunLength(GameCanvas.rowOf(this.yPositions[index]), tileX);

        // The shadow sits on the solid run under the projectile, two row heights per unit of run.
        int groundHeight = solidRun * (GameCanvas.tileMap.rowHeight << 1);
        int screenX = map.toScreenX(GameCanvas.toPixelX(this.xPositions[index]));

        int y = map.toScreenY(GameCanvas.toPixelY(this.yPositions[index]));
        g.setColor(209715);
        g.fillRect(screenX, y - groundHeight, length, height);

        int transform = facingLeft ? 8192 : 0;
        // The sprite is lifted by the height field in pixels; anchor 20 is TOP | LEFT.
        BaseCanvas.drawTransformed(g, img, screenX, y - GameCanvas.toPixels(getBits(this.flags[index], 0, 9, false)), 20, transform);
    }

    /**
     * Computes the next sub-step of a straight-flying projectile into {@code probeX}/{@code probeY}.
     * Types up to 6 move at most 50 units per sub-step; other types take one full step.
     *
     * @param index projectile slot index
     * @param type projectile type
     * @param speedMult shared speed multiplier
     * @param dx distance already travelled in this update
     * @return true if this is the last sub-step of the update
     */
    public boolean moveStep(int index, int type, int speedMult, int dx) {
        boolean completeStep = true;
        // Straight flyers never change y, so their place in the y-sorted order list stays valid.
        probeY = yPositions[index];
        if (type <= 6) {
            // Types up to 6 cover 1.25 * speedMult per update in sub-steps of at most 50. With
            // speedMult 100 the limit is 125, and calls with dx 0, 50 and 100 return 50, 50 and
            // 25; the last one completes.
            int limit = (2560 * speedMult) >> 11;
            dx = -dx + limit;
            if (dx > 50) {
                dx = 50;
                completeStep = false;
            }
        } else {
            // Other types move speedMult / 2 in one step.
            dx = (1024 * speedMult) >> 11;
        }

        boolean facingLeft = (flags[index] & 512) != 512;
        if (facingLeft == true) {
            dx = -dx;
        }

        probeX = xPositions[index] + (dx);
        return completeStep;
    }

    /**
     * Moves a projectile in sub-steps, checking tiles, the screen edge and actors after each.
     * Type 3 keeps flying through actors and only marks itself with flag 0x1000 while
     * overlapping one; all other types call {@link #handleEvent} on contact.
     *
     * @param map the active tile map
     * @param index projectile slot index
     * @param type projectile type
     * @param speedMult shared speed multiplier
     */
    public void moveTowards(TileMap map, int index, int type, int speedMult) {
        int offset = 0;
        boolean done = false;

        while (done == false) {
            done = this.moveStep(index, type, speedMult, offset);
            // Must grow by the 50-unit cap of moveStep so the remaining distance it computes stays
            // right.
            offset += 50;

            // The tile test comes first, so a blocked sub-step never writes the probe position
            // into the slot.
            int status = this.checkTile(probeX, probeY, getBits(this.flags[index], 0, 9, false),
                    map);

            // The slot is freed here; leaving the loop keeps later sub-steps from touching it.
            if (status == 1 || status == 2) {
                this.handleEvent(map, index, type, true, status);
                break;
            }

            int xd = map.toScreenX(GameCanvas.toPixelX(probeX));
            // Culls a projectile more than 44 pixels outside the 176-pixel-wide view, but only
            // while game.state is 0.
            int skip = xd >= (0 - 44) && xd <= (176 + 44) ? 0 : 1;

            if (game.state != 0) {
                skip = 0;
            }

            if (skip != 0) {
                removeSlot(index);
                break;
            }

            boolean checkMonster = (flags[index] & 2048) != 0;
            boolean collided = this.tryTarget(index, checkMonster);

            // Committed only after the tile and screen checks. tryTarget above still tests the
            // previous position, since it reads the slot's arrays.
            this.xPositions[index] = this.probeX;
            this.yPositions[index] = this.probeY;

            // Type 3 passes through actors. tryTarget keeps it from hitting the same actor twice
            // in a row, and this flag hides it in drawLayers while it overlaps one.
            if (type == 3) {
                if (collided == true) {
                    flags[index] |= 4096;
                } else {
                    flags[index] &= -4097;
                }
            } else {
                if (collided == true) {
                    handleEvent(map, index, type, false, -1);
                    break;
                }
            }
        }
    }

    /**
     * Moves a bouncing projectile horizontally into {@code probeX}, updates its height and
     * vertical speed, and explodes it when type 12 lands or when its timer has run out.
     *
     * @param index projectile slot index
     * @param speedMult shared speed multiplier
     */
    public void applyDamping(int index, int speedMult) {
        int bits = flags[index];
        int carry = getBits(bits, 0, 9, false);
        byte type = types[index];
        // Only an airborne projectile (height above 0) moves and changes height. A resting one
        // leaves probeX at the x set in update, and only its timer runs.
        if (carry != 0) {
            int multi = 512;
            // The horizontal step is speedMult / 4: 512 * 400 >> 11 = 100.
            multi = (multi * speedMult) >> 11;
            if ((flags[index] & 512) != 512) {
                multi = -multi;
            }
            probeX = xPositions[index] + (multi);

            int mult = getBits(bits, 23, 9, true);
            // Height rises by a tenth of the vertical speed each tick: height 50 at speed 150
            // becomes 65.
            int shift = carry + mult / 10;

            if (shift <= 0) {
                if (type == 12) {
                    this.explode(index);
                    return;
                }
                // bounce with a quarter of the speed, stop when too slow
                shift = 1;
                mult = -mult >> 2;
                // A speed of -100 at landing bounces back at 25. Below 15 the height stays 0 and
                // the projectile rests.
                if (mult < 15) {
                    shift = 0;
                }
            }
            // Gravity lowers the speed by 28 per 100 of speedMult each tick. -255 is the lowest
            // value the signed 9-bit field holds.
            mult = mult - 28 * speedMult / 100;
            if (mult < -255) {
                mult = -255;
            }
            bits = setBits(setBits(bits, mult, 23, 9, true), shift, 0, 9, false);
            flags[index] = bits;
        }

        // bits 16..22 hold the spawn tick; explode 30 ticks later (wrapping at 128)
        int rng = getBits(bits, 16, 7, false);
        int bd = rng + 30;
        int f = currentTick();
        boolean explode = false;
        // A deadline past 127 falls in the next cycle. Spawn tick 110 gives 140, and the
        // projectile explodes once the tick has wrapped past 140 - 127 = 13 while still below 110.
        if (bd > 127) {
            explode = f < rng && f > bd - 127;
        } else {
            // Spawn tick 20 explodes from tick 51 on.
            explode = f > bd;
        }

        if (explode == true) {
            this.explode(index);
        }
    }

    /**
     * Spawns an explosion effect at the projectile's position and damages nearby actors.
     * Type 12 uses 10 particles and a 150 radius, other types 20 particles and a 300 radius.
     * Tiles with bit 0x10 in the 3x3 area around the projectile are converted via
     * {@link #convertTile}. Finally removes the projectile slot.
     *
     * @param index projectile slot index
     */
    public void explode(int index) {
        byte type = types[index];
        // Kind 1058 = 1024 + 32 + 2: bounce, kind-32 velocities and gravity.
        int dId = 1058;
        if (type == 12) {
            Image[] frames;
            // Type 12 draws its 10 particles with image 19 and scales their velocities by 50000 /
            // 65536, about 0.76.
            frames = new Image[10];
            for (int i = 0; i < frames.length; i++) {
                frames[i] = GameCanvas.images[19];
            }
            this.spawnEffectFull((short) dId,
                    10, xPositions[index], yPositions[index], (short) 0, frames, 50000);
            // Damage is strength * (150 - distance) / 128 for type 12 and strength * (300 -
            // distance) / 256 otherwise, both peaking near strength * 1.17.
            notifyNearby(index, 150, strengths[index], 128, type);
        } else {
            this.spawnEffectWithValue((short) dId,
                    20, xPositions[index], yPositions[index], (short) 0);
            notifyNearby(index, 300, strengths[index], 256, type);
        }

        int centerRow = GameCanvas.rowOf(yPositions[index]);
        int centerCol = GameCanvas.columnOf(xPositions[index]);
        byte[] tc = GameCanvas.tileMap.tileColor;
        TileMap map = GameCanvas.tileMap;
        int mapRows = map.mapRows;
        int mapCols = map.mapCols;
        byte[][] map1 = map.tileGrid;
        // The 3x3 area around the center, skipping cells outside the map.
        for (int r = centerRow - 1; r < centerRow + 2; r++) {
            for (int c = centerCol - 1; c < centerCol + 2; c++) {
                if (r < 0 || r >= mapRows || c < 0 || c >= mapCols) {
                    continue;
                }

                int tile = map1[r][c] & 0xFF;
                byte tileBits = tc[tile];
                int breakable = (tileBits & 16);

                if (breakable == 16) {
                    this.convertTile(r, c, GameCanvas.tileMap);
                }

            }
        }
        this.removeSlot(index);
    }

    /**
     * Damages actors around the projectile via {@link #applyAreaEffect}.
     *
     * @param index projectile slot index
     * @param radius effect radius
     * @param dmg damage factor
     * @param damp damage divisor
     * @param type projectile type
     */
    public void notifyNearby(int index, int radius, int dmg, int damp, int type) {

        this.applyAreaEffect(xPositions[index], yPositions[index], radius, dmg, damp, type);

    }

    /**
     * Damages every living actor closer than {@code radius}; damage is
     * {@code scale * (radius - distance) / damp}. Type 6 only hits actors with definition
     * flag 2; type 9 only hits the player on the last point of level 6.
     *
     * @param startX effect center x
     * @param startY effect center y
     * @param radius maximum effect radius
     * @param scale damage factor
     * @param damp damage divisor
     * @param type projectile or effect type
     */
    public void applyAreaEffect(int startX, int startY, int radius, int scale, int damp, int type) {
        // Type -1 from convertTile, and any type other than 6 and 9, hits every living actor in
        // range.
        for (int i = game.actors.length - 1; i >= 0; i--) {
            Actor actor = game.actors[i];
            if (actor == null || !actor.alive)
                continue;
            if (type == 6 && (actor.def.flags & 2) != 2)
                continue;
            // On the last point of level 6 a type 9 blast hurts only the player.
            if (type == 9 && game.levelNumber == 6
                    && game.currentLevel == game.pointCount - 1 && actor != GameCanvas.player)
                continue;

            boolean hurt = false;
            int distance = actor.distanceTo(startX, startY);
            if (distance < radius) {
                hurt = true;
            }
            if (hurt) {
                // Integer damage falls off linearly. Radius 200, scale 1 and damp 25 at distance
                // 50 give 150 / 25 = 6; near the edge it can be 0.
                int damage = scale * (radius - distance) / damp;
                actor.takeDamage(damage, false);
            }
        }
    }

    /**
     * Moves a homing projectile toward the actor stored in flag bits 16..22. Without a
     * living target it drifts away from the player. Hitting a tile removes the projectile,
     * converting breakable tiles; reaching the target damages it.
     *
     * @param index projectile slot index
     * @param speedMultiplier shared speed multiplier
     * @param map the active tile map
     */
    public void chaseTarget(int index, int speedMultiplier, TileMap map) {

        int sx = map.toScreenX(GameCanvas.toPixelX(xPositions[index]));

        // Removed once its screen x is below -176 or above 352.
        boolean cull = sx < -88 * 2 || sx > 88 * 4;

        if (cull == true) {
            this.removeSlot(index);
            return;
        }
        Actor actor = null;
        // Signed 7-bit field where -1 means no target. Actor indexes must stay below 64 to read
        // back unchanged.
        int anIndex = getBits(flags[index], 16, 7, true);

        if (anIndex >= 0) {
            actor = game.actors[anIndex];
        }

        if (actor != null && actor.alive == true) {

            int dx = actor.posX - xPositions[index];
            int dy = actor.posY - yPositions[index];

            int dist = Actor.sqrt((long) (dx * dx + dy * dy));

            // Closer than 64 counts as a hit.
            if (dist >= 8 * 8) {
                // Normalizes the direction to length 512, then scales it by speedMultiplier /
                // 1000. Offset (300, 400) has length 500 and gives (307, 409) at speedMultiplier
                // 1000.
                dx = (dx << 9) / dist;
                dy = (dy << 9) / dist;

                dx = (dx * speedMultiplier) / 1000;
                dy = (dy * speedMultiplier) / 1000;

                xPositions[index] += dx;
                yPositions[index] += dy;

                int status = this.checkTile(xPositions[index], yPositions[index],
                        getBits(flags[index], 0, 9, false), map);
                if (status == 1) {
                    this.removeSlot(index);
                } else if (status == 2) {
                    this.removeSlot(index);
                    this.convertTile(hitRow, hitCol, map);
                } else {
                    // Clears bits 0x300 (0x100 belongs to the height field) and sets 0x200 only
                    // when moving right, so the sprite faces along dx.
                    flags[index] &= -769;
                    if (dx > 0) {
                        flags[index] = flags[index] | 512;
                    }
                    this.steerToward(index, xPositions[index], yPositions[index], actor, dx, dy);
                }
            } else {
                actor.takeDamage(strengths[index], false);
                game.focusActor = actor;
                this.removeSlot(index);
            }
            // Returning keeps a chasing projectile from also taking the drift step below.
            return;
        }

        // Without a living target it moves 512 * speedMultiplier / 1000 per tick, away from the
        // player's center.
        int step = 512 * speedMultiplier / 1000;

        xPositions[index] += (GameCanvas.player.posX + (GameCanvas.player.spriteWidth >> 1) < this.xPositions[index]) ? step : -step;
        int status = this.checkTile(xPositions[index], yPositions[index],
                getBits(flags[index], 0, 9, false), map);

        if (status == 1) {
            this.removeSlot(index);
        } else if (status == 2) {
            this.removeSlot(index);
            this.convertTile(hitRow, hitCol, map);
        }
    }

    /**
     * Adjusts a homing projectile's height so it clears the ground between it and the actor.
     * Walks the tile line toward the actor (Bresenham); at the first tile higher than the
     * projectile it climbs by at most 10, or drops its target if the obstacle is too high.
     * Without obstacles the height moves toward 100 by at most 10 per call.
     *
     * @param index projectile slot index
     * @param sx projectile x
     * @param sy projectile y
     * @param actor actor to steer toward
     * @param cos horizontal step of this tick, used as divisor for the climb
     * @param land vertical step of this tick
     */
    public void steerToward(int index, int sx, int sy, Actor actor, int cos, int land) {
        // cos divides the distances below, so 0 is lifted to 1.
        if (cos == 0) {
            cos = 1;
        }

        int startTileX = GameCanvas.columnOf(sx);
        int startTileY = GameCanvas.rowOf(sy);
        int endTileX = GameCanvas.columnOf(actor.posX);
        int endTileY = GameCanvas.rowOf(actor.posY);

        int dx = endTileX - startTileX;
        int dy = endTileY - startTileY;

        int sign = (dx >= 0) ? 1 : -1;

        int sign2 = (dy >= 0) ? 1 : -1;

        int length;
        int steps;
        int incY_;
        int xInc;
        int yInc;
        // Bresenham over tiles with the longer axis as the major one. Its sign stays in sign or
        // sign2 for the per-step move and the other is zeroed. xInc/yInc carry the minor-axis step
        // taken when the doubled error exceeds length.
        if ((sign * dx) > (sign2 * dy)) {
            length = dx * sign;
            // length + 1 steps visit both end tiles.
            steps = length + 1;
            incY_ = dy * sign2 << 1;
            xInc = 0;
            yInc = sign2;
            sign2 = 0;
        } else {
            length = dy * sign2;
            steps = length + 1;
            incY_ = dx * sign << 1;
            yInc = 0;
            xInc = sign;
            sign = 0;
        }

        int col = startTileX;
        int row = startTileY;
        int error = 0;

        int value = getBits(this.flags[index], 0, 9, false);

        while (steps-- > 0) {
            int rawPixel = Actor.solidRunLength(row, col);
            int referencePixel = GameCanvas.columnToWorld(rawPixel);

            // First tile on the line whose ground is higher than the projectile.
            if (referencePixel > value) {
                int minPixel = GameCanvas.columnToWorld(col - startTileX);
                if (minPixel == 0) {
                    minPixel = 1;
                }
                // The climb is the height gap divided by the ticks needed to reach the tile, at
                // least 1 tick. A gap of 60 over 300 units at cos 100 gives 60 / 3 = 20, capped to
                // 10.
                int result = minPixel / cos;
                if (result == 0) {
                    result = 1;
                }
                result = (referencePixel - value) / result;
                int f = referencePixel + value;

                // When obstacle plus current height exceeds 500 the climb is given up: the target
                // becomes -1 and the walk goes on.
                if (f <= 500) {
                    if (result > 10) {
                        result = 10;
                    }
                    flags[index] = setBits(flags[index], value + result, 0, 9, false);
                    return;
                }
                flags[index] = setBits(flags[index], -1, 16, 7, true);
            }

            col += sign;
            row += sign2;
            error += incY_;
            if (error > length) {
                col += xInc;
                row += yInc;
                error -= length << 1;
            }
        }

        int minPixel = GameCanvas.columnToWorld(endTileX - startTileX);
        if (minPixel == 0) {
            minPixel = 1;
        }
        int result = minPixel / cos;
        if (result == 0) {
            result = 1;
        }
        // Without an obstacle the height moves toward 100 by at most 10 per call, and only while
        // it stays above the ground at the last tile visited.
        result = (100 - value) / result;

        if (result > 10) {
            result = 10;
        }
        if (result < -10) {
            result = -10;
        }

        int f = GameCanvas.columnToWorld(Actor.solidRunLength(row, col));
        if (value + result > f) {
            value = value + result;
        }
        flags[index] = setBits(flags[index], value, 0, 9, false);
    }

    /** Spawns the small hit effect and damages actors close by. */
    public void showHit(int index) {
        int height = getBits(flags[index], 0, 9, false);
        int y = yPositions[index] + height;
        spawnEffectWithValue((short) 1058, 10, xPositions[index], y, (short) height);
        notifyNearby(index, 200, 1, 25, types[index]);
    }

    /** Spawns the heal effect at the projectile. */
    public void showHeal(int index) {
        int height = getBits(flags[index], 0, 9, false);
        int y = yPositions[index] + height;
        spawnEffectWithValue((short) 64, 10, xPositions[index], y, (short) height);
    }

    /** Spawns the flash effect at the projectile. */
    public void showFlash(int index) {
        spawnEffectWithValue((short) 128, 10, xPositions[index], yPositions[index], (short) 0);
    }

    /**
     * Checks a position at the given height against the tile map.
     *
     * @return 0 if free, 1 if blocked, 2 if blocked by a breakable tile (stored in hitRow/hitCol)
     */
    public int checkTile(int x, int y, int height, TileMap map) {
        int col = GameCanvas.columnOf(x);
        int row = GameCanvas.rowOf(y);
        // A column left of the map blocks.
        if (col < 0) {
            return 1;
        }
        // Below this column's ground height the position is blocked. Breakable tiles (tileColor
        // bit 0x10) return 2, with their cell kept in hitRow/hitCol.
        if (height < GameCanvas.columnToWorld(Actor.solidRunLength(row, col))) {
            if (row >= 0 && col >= 0 && row < map.mapRows && col < map.mapCols) {
                if ((map.tileColor[map.tileGrid[row][col] & map.tileMask] & 0x10) == 16) {
                    hitRow = row;
                    hitCol = col;
                    return 2;
                }
                return 1;
            }
            return 1;
        }
        // Above the ground only tile type 12 blocks; the row is clamped to the last map row.
        int clampedRow = GameCanvas.rowOf(y);
        if (clampedRow >= map.mapRows) {
            clampedRow = map.mapRows - 1;
        }
        if ((map.tileGrid[clampedRow][col] & map.tileMask) == 12) {
            return 1;
        }
        return 0;
    }

    /**
     * Finds the nearest living actor other than the player on the side the player is facing.
     * Loops from the last actor slot down to index 1.
     *
     * @param x x coordinate used as the distance reference point
     * @param y y coordinate used as the distance reference point
     * @return index into the actor list of the nearest qualifying actor, or -1
     */
    public int findNearestActor(int x, int y) {
        int nearest = Integer.MAX_VALUE;
        int index = -1;

        // Stops before index 0, so actor 0 is never chosen.
        for (int i = game.actors.length - 1; i > 0; i--) {
            Actor actor = game.actors[i];
            if (actor == null || !actor.alive || actor == GameCanvas.player
                    || actor.health < 1)
                continue;

            // Facing 0 picks actors left of the player, facing 1 actors right of it.
            if ((actor.posX < GameCanvas.player.posX && GameCanvas.player.facing == 0)
                    || (actor.posX > GameCanvas.player.posX && GameCanvas.player.facing == 1)) {

                int distance = actor.distanceSquared(x, y);
                if (distance < nearest) {
                    nearest = distance;
                    index = i;
                }
            }
        }

        return index;
    }

    /**
     * Checks whether a projectile touches an actor at its height and damages it.
     * With {@code checkMonster} all actors are tested, otherwise only the player.
     * A type 3 projectile does not damage the actor it hit last.
     *
     * @return true if an actor was touched
     */
    public boolean tryTarget(int index, boolean checkMonster) {
        boolean canHitPlayer = true;
        if (checkMonster) {
            for (int i = game.actors.length - 1; i >= 0; i--) {
                boolean canHit = true;
                // Type 3 keeps the index of the last actor hit in bits 16..22 and skips that
                // actor. The 127 set at spawn matches no index.
                if (types[index] == 3 && getBits(flags[index], 16, 7, false) == i) {
                    canHit = false;
                }
                Actor actor = game.actors[i];
                // Mode 13 actors are never hit, and mode 11 halves the reach.
                if (actor != null && actor.alive && actor.mode != 13
                        && actor.inHitZone(xPositions[index], yPositions[index])) {
                    int height = getBits(flags[index], 0, 9, false);
                    int reach = actor.mode == 11 ? actor.reach >> 1 : actor.reach;
                    // Actors with definition flag 4 are hit only between half their reach and
                    // their full reach.
                    if ((actor.def.flags & 4) == 4) {
                        if (height >= reach >> 1 && height <= reach) {
                            if (canHit) {
                                actor.takeDamage(strengths[index], false);
                                if (types[index] == 3) {
                                    flags[index] = setBits(flags[index], i, 16, 7, false);
                                    getBits(flags[index], 16, 7, false);
                                }
                                game.focusActor = actor;
                            }
                            // Contact counts even when the damage is skipped, so a type 3
                            // projectile stays flagged while it overlaps.
                            return true;
                        }
                    } else if (height <= reach) {
                        if (canHit) {
                            actor.takeDamage(strengths[index], false);
                            if (types[index] == 3) {
                                flags[index] = setBits(flags[index], i, 16, 7, false);
                            }
                            if (actor != game.cameraTarget) {
                                game.focusActor = actor;
                            }
                        }
                        return true;
                    }
                }
            }
        } else {
            // Against the player the last-hit marker is 0. Spawning sets 127, so the first contact
            // hurts.
            if (types[index] == 3 && getBits(flags[index], 16, 7, false) == 0) {
                canHitPlayer = false;
            }
            if (GameCanvas.player.inStrikeZone(xPositions[index], yPositions[index])) {
                int height = getBits(flags[index], 0, 9, false);
                int reach;
                if (GameCanvas.player.mode == 11) {
                    reach = GameCanvas.player.reach >> 1;
                } else {
                    reach = GameCanvas.player.reach;
                }
                if (height <= reach) {
                    if (canHitPlayer) {
                        GameCanvas.player.takeDamage(strengths[index], false);
                        if (types[index] == 3) {
                            flags[index] = setBits(flags[index], 0, 16, 7, false);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Looks for a breakable tile with layer bits 32 around the given tile position and
     * converts it via {@link #convertTile}. Stops after the first column with a match.
     *
     * @param row tile row
     * @param col tile column
     * @param map the active tile map
     */
    public void scanNeighbors(int row, int col, TileMap map) {
        boolean found = false;
        // Looks at rows row - 1 to row - 3 in columns col - 1 to col + 1. A breakable tile whose
        // layer bits (0x60) equal 0x20 converts the tile two rows below it.
        int top = row - 2;

        for (int c = col - 1; c <= col + 1; c++) {

            for (int r = top + 1; r >= top - 1; r--) {

                if (r >= 0 && c >= 0 && r < map.mapRows && c < map.mapCols) {
                    byte tileBits = map.tileColor[map.tileGrid[r][c] & map.tileMask];
                    int breakable = (tileBits & 16);

                    if (breakable == 16 && (tileBits & 96) == 32) {
                        this.convertTile(r + 2, c, map);
                        found = true;
                    }

                }
            }
            // All matches in the first matching column are converted before stopping.
            if (found == true) {
                break;
            }

        }
    }

    /**
     * Replaces a destroyed tile and the two tiles above it with replacement tiles, marks
     * them dirty, then spawns the explosion effect and splash damage.
     *
     * @param row tile row of the destroyed tile
     * @param col tile column of the destroyed tile
     * @param map the active tile map
     */
    public void convertTile(int row, int col, TileMap map) {

        // Rows row - 1 to row - 3 are read, so row must be at least 3. sprites must already be
        // loaded, as its length sets the effect's particle count.
        game.killCount++;

        map.findFreeTile(row, col);
        // The replacement floor is read from freeRow[0]/freeColumn[0] after map.findFreeTile(row,
        // col).
        byte floor = map.tileGrid[map.freeRow[0]][map.freeColumn[0]];

        // The tiles two and three rows up are read before any write, so every choice below uses
        // the column as it was.
        int tile2 = map.tileGrid[row - 2][col] & map.tileMask;
        int tile3 = map.tileGrid[row - 3][col] & map.tileMask;
        int layerBits = map.tileColor[(tile3)] & 96;

        int tile = map.tileGrid[row][col] & map.tileMask;
        if (tile == 4 || tile == 10) {
            map.tileGrid[row][col] = floor;
        }
        int tile1 = map.tileGrid[row - 1][col] & map.tileMask;
        if (tile1 == 2 || tile1 == 8 || tile1 == 3 || tile1 == 9) {
            byte newTile;
            if (layerBits == 32) {
                if (tile3 == 13) {
                    newTile = 15;
                } else {
                    newTile = 4;
                }
            } else if (tile3 == 15 && (tile2 == 0 || tile2 == 6)) {
                newTile = 15;
            } else {
                newTile = floor;
            }
            map.tileGrid[row - 1][col] = newTile;
        }
        if (tile2 >= 0 && tile2 <= 5 || tile2 >= 6 && tile2 <= 11) {
            byte newTile;
            if (layerBits == 32) {
                if (tile3 == 13) {
                    newTile = 14;
                } else {
                    newTile = 3;
                }
            } else if (layerBits == 64) {
                if (tile3 == 14) {
                    newTile = 15;
                } else if (tile3 == 15 && (tile2 == 0 || tile2 == 6)) {
                    newTile = 14;
                } else if (tile3 != 2 && tile3 != 8 && tile3 != 3 && tile3 != 9) {
                    newTile = floor;
                } else {
                    newTile = 4;
                }
            } else {
                newTile = floor;
            }

            // spreadTile inspects the old tile at row - 2, so it runs before that cell is
            // replaced. Its target cell is (row, col + 1), right of the destroyed tile.
            spreadTile(row - 2, col, floor, map);
            map.tileGrid[row - 2][col] = newTile;
        }
        map.markDirty(row, col);
        map.markDirty((row - 1), col);
        map.markDirty((row - 2), col);
        // Kind 1538 = 1024 + 512 + 2: bounce, kind-512 particles and gravity. Its nine particles
        // take the eight sprites. The ninth, highest-index one has no image and starts at rest
        // with life 2. When it ends, updateParticles calls scanNeighbors, so breakable tiles above
        // break in a chain.
        int count = sprites.length + 1;
        this.spawnAnimated((short) 1538, count,
                GameCanvas.columnToWorld(col) + 50, GameCanvas.rowToWorld(row) - 25,
                sprites, (1 << 16));

        // Splash of radius 300 doing (300 - distance) / 12 damage, at most 25, to every actor.
        applyAreaEffect(GameCanvas.columnToWorld(col) + 50, GameCanvas.rowToWorld(row) - 25, 300, 1, 12,
                -1);
    }

    /**
     * If the given tile is one of the types 0, 1, 5, 6, 7 or 11, writes {@code newTile} to the
     * cell two rows down and one column right when that cell's tile flags are 0.
     *
     * @param row tile row
     * @param col tile column
     * @param newTile replacement tile
     * @param map the active tile map
     */
    public void spreadTile(int row, int col, byte newTile, TileMap map) {
        int tile = (map.tileGrid[row][col] & map.tileMask);
        if (tile == 0 || tile == 6 || tile == 1 || tile == 7 || tile == 5
                || tile == 11) {
            int belowRow = row + 2;
            int nextCol = col + 1;
            if (nextCol < map.mapCols && belowRow < map.mapRows) {
                int target = (map.tileGrid[belowRow][nextCol] & map.tileMask);
                if (map.tileTypes[target] == 0) {
                    map.tileGrid[belowRow][nextCol] = newTile;
                    map.markDirty(belowRow, nextCol);
                }
            }
        }
    }

    /**
     * Adds a projectile in the next free slot and inserts it into the y-sorted order list.
     *
     * @param type projectile type
     * @param x start x
     * @param y start y
     * @param facingRight sets flag 0x200
     * @param initialFlags initial flag bits
     * @param strength damage, unless a strength table entry exists for the type
     * @param hitsActors sets flag 0x800 so the projectile tests all actors instead of the player
     * @return false if no slot was free
     */
    public boolean spawn(byte type, int x, int y, boolean facingRight, int initialFlags,
            int strength, boolean hitsActors) {
        if (nextFreeSlot()) {
            // A loaded strength table overrides the given strength for types 0 to 6.
            if (type >= 0 && type <= 6 && projectileStrengths != null) {
                strengths[nextSlot] = projectileStrengths[type];
            } else {
                strengths[nextSlot] = (byte) strength;
            }
            xPositions[nextSlot] = x;
            yPositions[nextSlot] = y;
            boolean shifting = false;
            byte carried = -1;
            // The new slot takes the place of the first entry with a smaller y. Each later entry
            // moves one place right until the -1 end marker has moved. An equal y goes after
            // existing entries.
            for (int i = 0; i < 64; i++) {
                byte current = order[i];
                if (shifting) {
                    byte displaced = carried;
                    carried = current;
                    order[i] = displaced;
                    if (carried == -1) {
                        break;
                    }
                } else {
                    if (current == -1) {
                        order[i] = (byte) nextSlot;
                        break;
                    }
                    if (yPositions[current] < y) {
                        carried = current;
                        shifting = true;
                        order[i] = (byte) nextSlot;
                    }
                }
            }
            types[nextSlot] = type;
            // The low 9 bits of initialFlags are the starting height. The upper fields are
            // replaced below for types 3, 4, 9 and 12.
            int bits = initialFlags;
            if (facingRight) {
                bits |= 0x200;
            }
            // Type 4 stores its target (-1 for none) and type 3 stores 127 for no actor hit yet.
            // Types 9 and 12 store the spawn tick and start with vertical speed 150.
            if (type != 9 && type != 12) {
                if (type == 4) {
                    bits = setBits(bits, findNearestActor(x, y), 16, 7, true);
                } else if (type == 3) {
                    bits = setBits(bits, 127, 16, 7, false);
                    getBits(bits, 16, 7, false);
                }
            } else {
                bits = setBits(setBits(bits, 150, 23, 9, true), currentTick(), 16, 7, false);
            }
            // Type 4 never gets 0x800, since chaseTarget does its own hit test.
            if (type != 4) {
                bits |= hitsActors ? 2048 : 0;
            }
            flags[nextSlot] = bits;
            return true;
        }
        return false;
    }

    /**
     * Frees the slot (type -1) and closes the gap in the order list by shifting later entries left
     * up to the -1 marker. When the shift reaches the last entry without meeting -1, that entry is
     * cleared.
     */
    private void removeSlot(int index) {
        types[index] = -1;
        boolean shifting = false;
        byte pos;
        for (pos = 0; pos < 63; pos++) {
            if (shifting || order[pos] == index) {
                order[pos] = order[pos + 1];
                shifting = true;
                if (order[pos] == -1) {
                    break;
                }
            }
        }
        if (pos == order.length - 1) {
            order[order.length - 1] = -1;
        }
    }

    /** Removes all active projectiles. */
    public void clear() {
        for (int i = 0; i < types.length; i++) {
            if (types[i] != -1) {
                removeSlot(i);
            }
        }
    }

    /** Advances nextSlot round-robin to a free projectile slot; false if none was found. */
    private boolean nextFreeSlot() {
        // The search starts after the last slot used, spreading spawns round-robin. The start slot
        // is never returned in this call, so false also comes when only that slot is free.
        int start = this.nextSlot;
        this.nextSlot++;
        if (this.nextSlot == capacity) {
            this.nextSlot = 0;
        }
        while (types[this.nextSlot] != -1 && this.nextSlot != start) {
            this.nextSlot++;
            if (this.nextSlot == capacity) {
                this.nextSlot = 0;
            }
        }
        return this.nextSlot != start;
    }

    /**
     * Writes valueBits into the valueSize-bit field at startIndex. An unsigned field stores the
     * magnitude of a negative value. A signed field uses sign-magnitude with the sign in the top
     * bit, so -10 in a 9-bit field is stored as 10 + 256 = 266. Values at or above the range are
     * clamped to range - 1, so a signed field only reads back unchanged below half the range: 300
     * in a 9-bit signed field reads back as -44.
     */
    private static final int setBits(int bits, int valueBits, int startIndex,
            int valueSize, boolean signed) {

        if (signed == false && valueBits < 0) {
            valueBits = -valueBits;
        }
        int range = 1 << valueSize;
        int maskMinusOne = (range - 1) << startIndex;

        bits &= ~maskMinusOne;

        // negative values are stored as magnitude plus half the range
        if (signed == true && valueBits < 0) {
            valueBits = -valueBits + (range >> 1);
        }

        if (valueBits >= range) {
            valueBits = range - 1;
        }

        bits |= ((valueBits) << startIndex);
        return bits;
    }

    /**
     * Reads back a field written by setBits; 266 in a signed 9-bit field gives -(266 - 256) = -10.
     * The unsigned shift keeps a field ending at bit 31 non-negative before the sign step.
     */
    public static final int getBits(int valueBits, int startIndex, int valueSize,
            boolean signed) {
        int range = 1 << (valueSize);
        int maskMinusOne = (range - 1) << startIndex;
        valueBits &= maskMinusOne;
        valueBits = valueBits >>> startIndex;

        valueBits &= (range - 1);
        if (signed == true && valueBits >= (range >> 1)) {
            valueBits = -(valueBits - (range >> 1));
        }

        return valueBits;
    }

    /**
     * Seven-bit tick of game.now / 100, so it fits flag bits 16..22 and wraps from 127 to 0.
     */
    public static final int currentTick() {
        return ((int) (game.now / 100)) & 0x7F;
    }

    /**
     * Spawns an effect with default velocity scale and no images.
     *
     * @param kind particle behavior bits
     * @param count number of particles
     * @param x spawn x
     * @param y spawn y
     * @return true if the effect was added; false if no slot or particle range was available
     */
    public boolean spawn(short kind, int count, int x, int y) {
        return spawnEffectFull(kind, count, x, y, (short) 0, null, 1 << 16);
    }

    public boolean spawnEffectWithValue(short kind, int count, int x, int y, short speed) {
        return spawnEffectFull(kind, count, x, y, speed, null, 1 << 16);
    }

    public boolean spawnAnimated(short kind, int count, int x, int y, Image[] images, int factor) {
        return spawnEffectFull(kind, count, x, y, (short) 0, images, factor);
    }

    /**
     * Allocates and initializes a new effect slot. Finds a free slot, copies the spawn
     * parameters into the slot arrays, initializes its particles via {@link #initParticles},
     * and inserts the slot into the draw-order list sorted by descending y.
     *
     * @param kind particle behavior and display kind bits
     * @param count number of particles to allocate
     * @param initialX spawn x
     * @param initialY spawn y
     * @param speed bounce limit for particles of kind 0x400
     * @param imgs images drawn for the first particles; null for plain particles
     * @param randomScale 16.16 scale applied to the velocities of kind 32
     * @return true if the effect was added; false if no slot was available or the buffer is full
     */
    public boolean spawnEffectFull(short kind, int count,
            int initialX, int initialY,
            short speed, Image[] imgs, int randomScale) {

        // Slot kind 0 means free, so a spawned kind must be nonzero.
        byte slot = findFreeSlot();
        if (slot < 0) {
            return false;
        }

        // A rejected range leaves the found slot unused and the cursor unchanged.
        int start = reserveSlot(count);
        if (start < 0) {
            return false;
        }

        slotFirst[slot] = start;
        slotCounts[slot] = (count);
        slotKinds[slot] = (kind);

        slotXs[slot] = (initialX);
        slotYs[slot] = (initialY);

        slotImages[slot] = (imgs);
        slotSpeeds[slot] = (speed);

        // initial fill of particles
        int seedX = 0;
        int seedY = 0;
        initParticles(kind, start, count, slot, seedX, seedY, randomScale);

        boolean next = false;
        byte displaced = -1;
        byte carried = -1;

        // Same insertion as for projectiles: descending slotYs, with an equal y placed after
        // existing entries.
        for (int i = 0; i < slotOrder.length; i++) {
            byte current = slotOrder[i];
            if (next == true) {
                displaced = current;
                slotOrder[i] = carried;
                carried = displaced;

                if (carried == -1) {
                    break;
                }
            } else {
                if (current == -1) {
                    slotOrder[i] = slot;
                    break;
                } else if (next == false && slotYs[current] < initialY) {
                    carried = current;
                    next = true;
                    slotOrder[i] = slot;
                }
            }
        }

        idle = false;
        return true;
    }

    /**
     * Initializes the particles of a new slot at the spawn offset with random,
     * kind-specific velocities and lifetimes.
     *
     * @param kind particle behavior bits
     * @param start index into the particle buffer where this slot's particles begin
     * @param count number of particles to initialize
     * @param owner slot that owns the particles
     * @param offsetX x offset of the particles
     * @param offsetY y offset of the particles
     * @param velocityScale 16.16 velocity scale for kind 32
     */
    private void initParticles(short kind, int start, int count,
            byte owner, int offsetX, int offsetY, int velocityScale) {

        // Positions are kept in 1/16 pixels relative to the slot's spawn point, hence the shift by
        // 4.
        int startIndex = start + count - 1;

        int ty;
        for (int i = startIndex; i >= start; i--) {
            int index = i;
            if (i > particleLife.length - 1) {
                index = i - particleLife.length;
            }
            particleX[index] = (short) (offsetX << 4);
            particleY[index] = (short) (offsetY << 4);
            int rnd = Math.abs(random.nextInt());
            particleKinds[index] = owner;

            // Bits 0x3F0 pick the velocity pattern; gravity (low four bits) and bounce (0x400) act
            // in updateParticles. Kind 16 gives dx and dy in -32..31 and life 0..63. Kind 32 gives
            // the same dx and an upward dy of -84..-21, both scaled. Kind 64 gives dx -8..7, dy
            // -4..3 and life 0..127.
            switch (kind & 1008) {
                case 16:
                    particleDx[index] = (byte) (((rnd & 0x00000000003f) >> 0) - 32);
                    particleDy[index] = (byte) (((rnd & 0x000000000fc0) >> 6) - 32);
                    particleLife[index] = (byte) ((rnd & 0x0000003f000) >> 12);
                    break;
                case 32:
                    // The byte value is multiplied by the 16.16 scale and shifted back, so 65536
                    // keeps it and 50000 gives about three quarters.
                    particleDx[index] = (byte) ((byte) (((rnd & 0x00000000003f) >> 0) - 32) * velocityScale >> 16);
                    particleDy[index] = (byte) ((byte) (((rnd & 0x000000000fc0) >> 6) - 84) * velocityScale >> 16);
                    particleLife[index] = (byte) ((rnd & 0x0000003f000) >> 12);
                    break;

                case 64:
                    particleDx[index] = (byte) (((rnd & 0x0000000000f) >> 0) - 8);
                    particleDy[index] = (byte) (((rnd & 0x000000000070) >> 4) - 4);
                    particleLife[index] = (byte) ((rnd & 0x00000007f00) >> 8);
                    break;

                case 128:
                    // random offset; dy holds the animation frame
                    particleX[index] += (short) (((byte) (((rnd & 0x00000000003f) >> 0) - 32)) << 4);
                    particleY[index] += (short) (((byte) (((rnd & 0x000000000380) >> 7) - 4)) << 4);

                    particleDx[index] = (byte) (0);

                    rnd = Math.abs(random.nextInt());
                    // Starting frame 0..5, matching the six animFrames.
                    ty = (((byte) (rnd % 6)));
                    particleDy[index] = (byte) (ty);

                    particleLife[index] = (byte) ((rnd & 0x00007f000) >> 12);

                    break;

                case 256:
                    particleDx[index] = (byte) (0);
                    particleDy[index] = (byte) (-4 << 1);
                    particleLife[index] = (byte) (35);
                    break;

                case 512:
                    // The highest-index particle, which updateParticles treats as the slot's last,
                    // starts at rest with life 2. The rest scatter like kind 32, unscaled.
                    if (i != startIndex) {
                        particleDx[index] = (byte) ((((rnd & 0x00000000003f) >> 0) - 32));
                        particleDy[index] = (byte) ((((rnd & 0x000000000fc0) >> 6) - 84));
                        particleLife[index] = (byte) ((rnd & 0x0000003f000) >> 12);
                    } else {
                        particleDx[index] = (byte) ((0));
                        particleDy[index] = (byte) ((0));
                        particleLife[index] = (byte) ((2));
                    }
                    break;
            }
        }
    }

    /**
     * Advances all active effect slots by one tick: moves particles, applies gravity and
     * bounces, and applies area damage for damaging kinds. Particles leaving the area die.
     * Kind 0x200 scans for breakable tiles when its last particle ends. A slot without
     * living particles is released.
     *
     * @param map the active tile map (passed to {@link #scanNeighbors})
     */
    public void updateParticles(TileMap map) {
        for (int i = slotKinds.length - 1; i >= 0; i--) {
            short kind = slotKinds[i];
            int living = 0;

            // Exactly 128 takes the stationary branch below; every other kind moves.
            if (kind != 128) {

                // first particle index of this slot
                int start = slotFirst[i];
                // total particles in this slot
                int total = slotCounts[i];
                int end = start + total - 1;

                // iterate particles in this slot
                for (int j = end; j >= start && kind != 0; j--) {
                    int startIndex = j;
                    if (j >= 200) {
                        startIndex -= 200;
                    }

                    int f = particleLife[startIndex];
                    if (f > 0) {
                        living++;
                    }

                    int bounceLimit = slotSpeeds[i];
                    if (f > 0) {
                        int dx = particleDx[startIndex];
                        int dy = particleDy[startIndex];
                        int posX = particleX[startIndex] + dx;
                        int posY = particleY[startIndex] + dy;

                        // Particles beyond ±1408 horizontally (88 pixels in 1/16 units) or outside
                        // -1408..1664 vertically die at once.
                        if (posX <= 88 * (16) && posX >= -88 * 16 && posY <= 1664 && posY >= -88 * 16) {
                            particleX[startIndex] = (short) posX;
                            particleY[startIndex] = (short) posY;

                            // Gravity applies when the low four bits are 2, adding 3 to dy each
                            // tick.
                            boolean gravity = (kind & 15) == 2;

                            if (gravity == true) {
                                particleDy[startIndex] += 3;
                            }

                            // Bounce applies when 0x400 is set without 0x800: dy flips once y
                            // passes the slot's speed value, compared in 1/16 pixels.
                            boolean clapY = (kind & 3072) == 1024;

                            if (clapY == true && posY > bounceLimit) {
                                particleDy[startIndex] = (byte) -particleDy[startIndex];
                            }

                            particleLife[startIndex]--;

                            // Kind 0x200 converts breakable tiles around the spawn point when its
                            // last particle's life runs out.
                            if ((kind & 512) == 512 && particleLife[startIndex] == 0 && j == end) {
                                this.scanNeighbors(GameCanvas.rowOf(slotYs[i]), GameCanvas.columnOf(slotXs[i]), map);
                            }

                            // Kind bit 64 applies area type 6 every 16 ticks of life: radius 200,
                            // at most 3 * 200 / 150 = 4.
                            if ((kind & 64) == 64 && (particleLife[startIndex] & 15) == 15) {
                                int damageX = slotXs[i] + GameCanvas.toWorldUnits(((posX) >> 4)) + 75;
                                int damageY = slotYs[i] + GameCanvas.pixelToWorldY((GameCanvas.tileMap.mapPixelHeight - ((posY) >> 4))) + 50;
                                applyAreaEffect(damageX, damageY, 200, 3, 150, 6);
                            }

                        } else {
                            particleLife[startIndex] = 0;

                            if ((kind & 512) == 512 && j == end) {
                                this.scanNeighbors(GameCanvas.rowOf(slotYs[i]), GameCanvas.columnOf(slotXs[i]), map);
                            }
                        }
                    }
                }
            } else {
                int start = slotFirst[i];
                for (int j = start + slotCounts[i] - 1; j >= start && kind != 0; j--) {
                    int startIndex = j;
                    if (j >= 200) {
                        startIndex -= 200;
                    }
                    if (particleLife[startIndex] > 0) {
                        particleLife[startIndex]--;

                        living++;
                    }
                    // Kind 128 particles do not move. Every 16 ticks each applies area type 5 with
                    // radius 100, at most 3 * 100 / 150 = 2.
                    if ((particleLife[startIndex] & 15) == 15) {
                        int sx = slotXs[i] + GameCanvas.toWorldUnits((particleX[startIndex]) >> 4);
                        int sy = slotYs[i] + GameCanvas.pixelToWorldY((GameCanvas.tileMap.mapPixelHeight - ((particleY[startIndex]) >> 4)));

                        applyAreaEffect(sx, sy, 100, 3, 150, 5);
                    }
                }
            }

            // release slot if all particles dead
            if (living == 0 && kind != 0) {
                this.releaseSlot(i);
            }
        }
    }

    /**
     * Draws the effect slots whose y is at least {@code gameY}, walking the y-sorted slot
     * order list. Each living particle is drawn at its offset from the slot's screen position.
     *
     * @param g graphics context
     * @param map the active tile map
     * @param gameY lowest y still drawn in this pass
     */
    public void drawParticles(Graphics g, TileMap map, int gameY) {

        // particleCursor works like drawCursor in drawLayers and is reset with it.
        while (this.particleCursor < slotOrder.length && this.slotOrder[this.particleCursor] >= 0
                && this.slotYs[this.slotOrder[this.particleCursor]] >= gameY) {
            byte i = this.slotOrder[this.particleCursor];
            if (this.slotKinds[i] != 0) {
                // first particle index of this slot
                int start = this.slotFirst[i];

                int sx = map.toScreenX(GameCanvas.toPixelX(this.slotXs[i]));
                int sy = map.toScreenY(GameCanvas.toPixelY(this.slotYs[i]));

                int z = start + slotCounts[i] - 1;
                int j;
                for (j = z; j >= start; j--) {
                    int index = j;
                    if (j > 199) {
                        index -= 200;
                    }

                    if (particleLife[index] > 0) {
                        // particle coordinates are stored in 1/16 pixels
                        int px = (particleX[index] >> 4) + sx;
                        int py = (particleY[index] >> 4) + sy;

                        // The first slotImages.length particles of a slot draw their own image,
                        // anchored TOP|LEFT. The rest draw image 29 (kind bit 64), image 28, or
                        // the animation frame, anchored BOTTOM|LEFT.
                        if (slotImages[i] != null && j - slotFirst[i] < slotImages[i].length) {
                            g.drawImage(slotImages[i][j - slotFirst[i]], px, py, Graphics.TOP | Graphics.LEFT);
                        } else if ((slotKinds[i] & 64) == 64)
                            g.drawImage(GameCanvas.images[29], px, py, Graphics.BOTTOM | Graphics.LEFT);
                        else if (slotKinds[i] != 128)
                            g.drawImage(GameCanvas.images[28], px, py, Graphics.BOTTOM | Graphics.LEFT);
                        else {
                            // kind 128 cycles its animation frame kept in dy
                            if (((particleLife[index]) & (1)) == 1) {
                                // The frame advances on odd life values, only while drawing, so
                                // animFrames must be loaded before a kind 128 effect is drawn.
                                particleDy[index] = (byte) (particleDy[index] + 1);
                                if (particleDy[index] >= 6) {
                                    particleDy[index] = (byte) 0;
                                }
                            }
                            g.drawImage(animFrames[particleDy[index]], px, py, Graphics.BOTTOM | Graphics.LEFT);
                        }
                    }
                }
            }
            this.particleCursor++;
        }
    }

    /**
     * Scans the slot kind array from the top for an unused slot.
     *
     * @return the free slot index (0-19), or -1 if all slots are occupied
     */
    private byte findFreeSlot() {
        for (int i = slotKinds.length - 1; i >= 0; i--) {
            if (slotKinds[i] == 0) {
                return (byte) i;
            }
        }
        return -1;
    }

    /**
     * Reserves a {@code count}-particle range starting from the current spawn cursor.
     * Rejects the spawn if the range end falls inside a currently active slot's range.
     *
     * @param count number of particles to allocate
     * @return the starting index into the particle buffer, or -1 if the range would overlap an active slot
     */
    private int reserveSlot(int count) {
        // The 200-particle buffer is a ring; a range may run past 199, and its users subtract 200
        // from the index. Cursor 190 with 20 particles uses 190..199 and 0..9 and moves the cursor
        // to 10. count must not exceed 200.
        int start = spawnCursor;
        int end = start + count;

        for (int i = slotKinds.length - 1; i >= 0; i--) {
            if (slotKinds[i] != 0) {
                int slotStart = slotFirst[i];
                int slotEnd = slotStart + slotCounts[i];
                if (end >= slotStart && end < slotEnd) {
                    return -1;
                }

            }
        }
        end = end >= 200 ? end - 200 : end;
        spawnCursor = end;
        return start;
    }

    /**
     * Marks the given slot as free by resetting its kind to 0 and removing it from the
     * slot order list, then updates the idle flag.
     *
     * @param index slot index to release
     */
    private void releaseSlot(int index) {

        slotKinds[index] = 0;

        boolean shifting = false;
        byte pos;

        // Shifts later entries left over the released one; the entry after the last position
        // checked becomes -1.
        for (pos = 0; pos < slotOrder.length - 2; pos++) {
            if (shifting == true || slotOrder[pos] == index) {
                slotOrder[pos] = slotOrder[pos + 1];

                shifting = true;
                if (slotOrder[pos] == -1) {
                    idle = (pos == 0);
                    break;
                }
            }
        }

        slotOrder[(pos) + 1] = -1;

        // idle is recomputed from all slot kinds and is true when none is active.
        boolean good = false;
        for (byte u = 0; u < slotKinds.length; u++) {
            if (slotKinds[u] != 0) {
                good = true;
                break;
            }
        }
        idle = !good;
    }

    public void reset() {
        drawCursor = 0;
        particleCursor = 0;
    }

    /**
     * Effects share 200 particles among 20 slots; slotOrder lists slot indexes ending with -1.
     */
    public void allocate() {
        particleKinds = new byte[200];
        particleX = new short[200];
        particleY = new short[200];
        particleDx = new byte[200];
        particleDy = new byte[200];
        particleLife = new byte[200];

        slotKinds = new short[20];
        slotSpeeds = new short[20];
        slotStarts = new int[20];
        slotImages = new Image[20][];
        slotXs = new int[20];
        slotYs = new int[20];
        slotFirst = new int[20];
        slotCounts = new int[20];
        slotOrder = new byte[20];

        // initialize slot order
        for (int i = slotOrder.length - 1; i >= 0; i--) {
            slotOrder[i] = -1;
        }
    }
}
