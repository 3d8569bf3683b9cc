/*
 * Reads entries from a packed resource: a big-endian 16-bit count, a 16-bit size per entry, then
 * the entry data back to back. The first access opens it lazily and builds an offset table. One
 * forward-only stream is shared, with position counting bytes consumed and index naming the entry
 * at the stream head. Forward seeks skip bytes; backward seeks reopen the stream and skip from its
 * start. An IOException yields null, 0 or false.
 */
import java.io.IOException;
import java.io.InputStream;

public class ResourceReader {

	public ResourceReader(String path) {
		this.path = path;
	}
	
	private void open() {
		try {
			this.stream = this.getClass().getResourceAsStream(this.path);
			count = (this.stream.read() << 8) + this.stream.read();
			offsets = new int[count];
			sizes = new short[count];
			// Data follows the 2-byte count and 2 bytes per size, so 3 entries start data at byte
			// 8.
			int sIndex = (count + 1) * 2;
			dataStart = sIndex;
			for (int i = 0; i < count; i++) {
				offsets[i] = sIndex;
				sizes[i] = (short) ((this.stream.read() << 8) + this.stream.read());
				sIndex += sizes[i];
			}
			// After the header the stream sits at dataStart, which position mirrors.
			position = dataStart;
			index = 0;
			cursor = 0;
			opened = true;
			loaded = true;
		} catch (Exception e) {
		}
	}

	public void close() {
		if (!opened) {
			return;
		}
		try {
			this.stream.close();
			this.stream = null;
			this.buffer = null;
			opened = false;
		} catch (IOException e) {
		}
	}

	/**
	 * Reads the entry at index into a fresh array, looping because a read may return fewer bytes,
	 * then advances index to the next entry.
	 */
	public byte[] readNext() {
		if (!opened) {
			open();
		}
		try {
			short size = sizes[index];
			buffer = new byte[size];
			for (int read = 0; read < size;) {
				read += stream.read(buffer, read, size - read);
			}
			position += size;
			index++;
			return buffer;
		} catch (IOException ex) {
			return null;
		}
	}
	
	/**
	 * Like readNext, but buf must hold at least sizes[index] bytes.
	 */
	public int readInto(byte[] buf) {
		if (!opened) {
			open();
		}
		try {
			short size = sizes[index];
			int read = 0;
			for (; read < size;) {
				read += stream.read(buf, read, size - read);
			}
			position += size;
			index++;
			return read;
		} catch (IOException ex) {
			return 0;
		}
	}

	public final byte[] loadEntry(int entryId) {
		if (!opened) {
			open();
		}
		seek(entryId);
		return readNext();
	}
	
	public final int readEntryInto(int entryId, byte[] buf) {
		if (!opened) {
			open();
		}
		seek(entryId);
		return readInto(buf);
	}

	/**
	 * An equal index does nothing. Going backward resets position to 0 and skips to the absolute
	 * offset, which includes the header.
	 */
	public void seek(int idx) {
		if (!opened) {
			open();
		}
		try {
			if (idx > index) {
				int toSkip = offsets[idx] - position;
				skipBytes(toSkip);
				index = idx;
				return;
			}
			if (idx < index) {
				stream.close();
				stream = this.getClass().getResourceAsStream(path);
				int skipTo = offsets[idx];
				position = 0;
				skipBytes(skipTo);
				index = idx;
				return;
			}
		} catch (IOException e) {
		}
	}

	public boolean skip() {
		if (!opened) {
			open();
		}
		try {
			if (index < count) {
				int toSkip = sizes[index];
				skipBytes(toSkip);
				index++;
				return true;
			}
			return false;
		}
		catch (IOException e) {
		}
		return false;
	}

	/**
	 * Loops because skip may skip fewer bytes than asked.
	 */
	private final void skipBytes(int toSkip) throws IOException {
		for (long skipped = stream.skip(toSkip); skipped < toSkip;)
			skipped += stream.skip(toSkip - skipped);
		position += toSkip;
	}
	
	public String path;

	public int count;
	public int[] offsets;
	public short[] sizes;
	public int index;
	public int position;
	public int dataStart;
	public int cursor;

	public InputStream stream;
	public boolean opened;
	public byte[] buffer;
	public boolean loaded;
}
