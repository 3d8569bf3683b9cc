/*
 * Shape of an object
 */
public final class Shape {

	public byte rows;
	public byte mask;
	public byte[] bitIndex;
	public byte lengths[];
	public byte ids[];
	public byte presence;
	public byte offsetsA[];
	public byte xs[][];
	public byte ys[][];
	public byte ws[][];
	public byte hs[][];
	public byte ts[][];

	public Shape(ResourceReader reader, int entryId) {
		int i, k;
		// row data follows a four-byte header
		int l = 4;
		byte b[] = reader.loadEntry(entryId);

		rows = b[1];
		mask = b[2];

		lengths = new byte[rows];
		ids = new byte[rows];
		offsetsA = new byte[rows];
		xs = new byte[rows][];
		ys = new byte[rows][];
		ws = new byte[rows][];
		hs = new byte[rows][];
		ts = new byte[rows][];

		bitIndex = new byte[8];
		for (i = 0, k = 0; i < 8; i++)
			if ((mask & 1 << i) != 0)
				bitIndex[i] = (byte) k++;
		for (i = 0; i < rows; i++) {
			lengths[i] = b[l++];
			xs[i] = new byte[lengths[i]];
			ys[i] = new byte[lengths[i]];
			ws[i] = new byte[lengths[i]];
			hs[i] = new byte[lengths[i]];
			ts[i] = new byte[lengths[i]];
			presence = (byte) (presence | b[l++] << i);

			ids[i] = b[l++];
			offsetsA[i] = b[l++];
			for (k = 0; k < lengths[i]; k++) {
				xs[i][k] = b[l++];
				ys[i][k] = b[l++];
				ws[i][k] = b[l++];
				hs[i][k] = b[l++];
				ts[i][k] = b[l++];
			}
		}

	}

}
