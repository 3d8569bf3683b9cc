/*
 * A sprite definition: size, speed, health, points, attack and the shapes of its parts
*/
public final class Layer {
	
	public static GameCanvas canvas;
	
	public byte kind;
	public byte flags;
	public byte height;
	public int speed;
	public byte health;
	public short points;
	public byte traits;
	public boolean hasDeathAnimation;
	public byte damage;
	public byte attackKind;
	public byte shotHeight;
	public byte stanceShotHeight;
	public byte count;
	public byte[] shapeIds;
	public byte[] offsets;
	public byte[] marks;
	
	/**
	 * Reads a twelve-byte header, then count triples of shape id, tile offset and mark. points is
	 * read unsigned (0 to 255), and speed is the byte shifted left by two, so 3 becomes 12.
	 */
	public Layer(ResourceReader reader, int entryId) {
		int pos = 0;
		byte b[] = reader.loadEntry(entryId);

		kind = b[pos++];
		flags = b[pos++];
		height = b[pos++];
		speed = b[pos++] << 2;
		health = b[pos++];
		points = (short)(b[pos++] & 0xFF);
		traits = b[pos++];
		damage = b[pos++];
		attackKind = b[pos++];
		shotHeight = b[pos++];
		stanceShotHeight = b[pos++];
		count = b[pos++];
		shapeIds = new byte[count];
		offsets = new byte[count];
		marks = new byte[count];
		for (int i = 0; i < count; i++) {
			shapeIds[i] = b[pos++];
			offsets[i] = b[pos++];
			marks[i] = b[pos++];
		}
	}

	/**
	 * Requires the static canvas to be set. For each part it resolves every image byte of its
	 * shape to a sheet index: a negative byte -t means index t, and otherwise the index is the
	 * unsigned part offset plus the byte. Each resolved index is marked loaded. A part whose mark
	 * is not -1 also writes -(mark + 1) into sheetFlags where the entry is still 0, so offset 200,
	 * byte 5 and mark 2 give index 205 and flag -3.
	 */
	public void markTiles() {
		for (int p = count - 1; p >= 0; p--) {
			Shape shape = canvas.tileBanks[shapeIds[p]];
			for (int k = shape.rows - 1; k >= 0; k--) {
				for (int i = shape.lengths[k] - 1; i >= 0; i--) {
					int id;
					byte tile = shape.images[k][i];

					if (tile < 0)
						id = -tile;
					else {
						id = (offsets[p] & 0xFF) + tile;
						if ((marks[p] != -1) && (canvas.sheetFlags[id] == 0))
							canvas.sheetFlags[id] = (byte) -(marks[p] + 1);
					}
					canvas.sheetLoaded[id] = true;
				}
			}
			// Parts are walked downward, so part 0 is last and its shape's 0x20 bit decides
			// hasDeathAnimation.
			if (p == 0)
				hasDeathAnimation = (shape.mask & 0x20) != 0;
		}

	}

}
