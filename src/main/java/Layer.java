/*
 * Layer/tile correspondance
*/
public final class Layer {
	
	public static GameCanvas level;
	
	public byte kind;
	public byte flags;
	public byte mode;
	public int delay;
	public byte speed;
	public short duration;
	public byte tempo;
	public boolean blocking;
	public byte volume;
	public byte layer;
	public byte tileX;
	public byte tileY;
	public byte count;
	public byte[] tileIds;
	public byte[] offsets;
	public byte[] marks;
	
	public Layer(ResourceReader reader, int entryId) {
		int pos = 0;
		byte b[] = reader.loadEntry(entryId);

		kind = b[pos++];
		flags = b[pos++];
		mode = b[pos++];
		delay = b[pos++] << 2;
		speed = b[pos++];
		duration = (short)(b[pos++] & 0xFF);
		tempo = b[pos++];
		volume = b[pos++];
		layer = b[pos++];
		tileX = b[pos++];
		tileY = b[pos++];
		count = b[pos++];
		tileIds = new byte[count];
		offsets = new byte[count];
		marks = new byte[count];
		for (int i = 0; i < count; i++) {
			tileIds[i] = b[pos++];
			offsets[i] = b[pos++];
			marks[i] = b[pos++];
		}
	}

	public void markTiles() {
		for (int p = count - 1; p >= 0; p--) {
			Shape Shape = level.tileBanks[tileIds[p]];
			for (int k = Shape.rows - 1; k >= 0; k--) {
				for (int i = Shape.lengths[k] - 1; i >= 0; i--) {
					int id;
					byte tile = Shape.xs[k][i];

					if (tile < 0)
						id = -tile;
					else {
						id = (offsets[p] & 0xFF) + tile;
						if ((marks[p] != -1) && (level.sheetFlags[id] == 0))
							level.sheetFlags[id] = (byte) -(marks[p] + 1);
					}
					level.sheetLoaded[id] = true;
				}
			}
			if (p == 0)
				blocking = (Shape.mask & 0x20) != 0;
		}

	}

}
