/*
 * Shape of an object
 */
public final class Shape {

	public byte rows;
	public byte mask;
	public byte[] bitIndex;
	public byte lengths[];
	public byte durations[];
	public byte looping;
	public byte offsetsA[];
	public byte images[][];
	public byte offsetX[][];
	public byte offsetY[][];
	public byte advanceX[][];
	public byte advanceY[][];

	/**
	 * After a four-byte header (byte 1 rows, byte 2 mask), each row holds length, a flag byte,
	 * duration and offsetsA, then length five-byte frames of image, offsetX, offsetY, advanceX and
	 * advanceY.
	 */
	public Shape(ResourceReader reader, int entryId) {
		int i, k;
		// row data follows a four-byte header
		int l = 4;
		byte b[] = reader.loadEntry(entryId);

		rows = b[1];
		mask = b[2];

		lengths = new byte[rows];
		durations = new byte[rows];
		offsetsA = new byte[rows];
		images = new byte[rows][];
		offsetX = new byte[rows][];
		offsetY = new byte[rows][];
		advanceX = new byte[rows][];
		advanceY = new byte[rows][];

		bitIndex = new byte[8];
		// Maps each set bit of mask to its rank among the set bits: mask 0x0A gives bitIndex[1] =
		// 0 and bitIndex[3] = 1. Unset bits stay 0.
		for (i = 0, k = 0; i < 8; i++)
			if ((mask & 1 << i) != 0)
				bitIndex[i] = (byte) k++;
		for (i = 0; i < rows; i++) {
			lengths[i] = b[l++];
			images[i] = new byte[lengths[i]];
			offsetX[i] = new byte[lengths[i]];
			offsetY[i] = new byte[lengths[i]];
			advanceX[i] = new byte[lengths[i]];
			advanceY[i] = new byte[lengths[i]];
			// ORs row i's flag byte shifted left by i, so with 0/1 flags and at most eight rows,
			// bit i holds row i's flag.
			looping = (byte) (looping | b[l++] << i);

			durations[i] = b[l++];
			offsetsA[i] = b[l++];
			for (k = 0; k < lengths[i]; k++) {
				images[i][k] = b[l++];
				offsetX[i][k] = b[l++];
				offsetY[i][k] = b[l++];
				advanceX[i][k] = b[l++];
				advanceY[i][k] = b[l++];
			}
		}

	}

}
