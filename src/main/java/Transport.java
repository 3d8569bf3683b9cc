import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/*
 * The Bluetooth link of a two-player game over JSR-82 (RFCOMM). Packets keep
 * their boundaries: a length byte, then the bytes. Frames of the lock-step
 * exchange (first byte 0, 7 or 8) wait for read(); every other packet goes
 * to the listener's onMessage.
 */
public final class Transport extends ListenerHolder {

	private StreamConnectionNotifier notifier;
	private StreamConnection connection;
	private DataInputStream in;
	private DataOutputStream out;
	/**
	 * Guarded by its own monitor, so a waiting read() does not hold up write() or stop().
	 */
	private final Vector frames = new Vector();
	/* Milliseconds read() waits for a frame; 0 waits without end. */
	private int timeout;
	/* Counts the links; a thread of an earlier link reports nothing. */
	private int link;

	/* Ends the previous link and gets ready for a new one. */
	public synchronized void prepare() {
		stop();
		link++;
		// read() waits up to 10 s for a frame after a fresh prepare.
		timeout = 10000;
	}

	/* Host: serves the uuid and waits for the other phone of a game of `players`. */
	public void open(int players, final String uuid, final int security) {
		// Taken before the thread starts, so a stop() made in between is noticed.
		final int mine = link;
		new Thread() {
			public void run() {
				try {
					LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
					StreamConnectionNotifier serving = (StreamConnectionNotifier) Connector.open("btspp://localhost:"
							+ uuid + ";name=Joe;authenticate=" + (security != 0) + ";encrypt=false");
					// Testing and storing under the lock means stop() either closes this notifier
					// or makes the thread close it here.
					synchronized (Transport.this) {
						if (mine != link) {
							serving.close();
							return;
						}
						notifier = serving;
					}
					// Blocks until the other phone connects. A stop() closes the notifier, which
					// ends the wait with an exception that is not reported.
					attach(serving.acceptAndOpen(), mine);
				} catch (Exception e) {
					fail(mine, 1, true);
				}
			}
		}.start();
	}

	/* Join: finds a device serving the uuid (three searches at most) and hands its URL to the listener. */
	public void open(final String uuid, final int security) {
		final int mine = link;
		new Thread() {
			public void run() {
				try {
					String url = null;
					// Searches at most three times, and gives up early once the link changes.
					for (int tries = 0; url == null && tries < 3 && mine == link; tries++)
						url = LocalDevice.getLocalDevice().getDiscoveryAgent()
								.selectService(new UUID(uuid, false), security, false);
					if (mine != link)
						return;
					if (url == null) {
						fail(mine, 2, true);
						return;
					}
					listener.onNotice(0, url);
					listener.connect(url);
				} catch (Exception e) {
					fail(mine, 2, true);
				}
			}
		}.start();
	}

	public void connect(final String url) {
		final int mine = link;
		new Thread() {
			public void run() {
				try {
					attach((StreamConnection) Connector.open(url), mine);
				} catch (IOException e) {
					fail(mine, 3, true);
				}
			}
		}.start();
	}

	/* Starts the session on a new connection, then hands on what arrives. */
	private void attach(StreamConnection made, int mine) throws IOException {
		// Streams are set under the lock, so write() sees them all or none. A connection that
		// arrives for an old link is closed.
		synchronized (this) {
			if (mine != link) {
				made.close();
				return;
			}
			connection = made;
			in = made.openDataInputStream();
			out = made.openDataOutputStream();
		}
		listener.onConnected();
		listener.beginSession();
		// The local copy keeps the loop reading this connection even after stop() clears the
		// fields.
		DataInputStream input = in;
		try {
			while (mine == link) {
				// The length byte is unsigned, so a packet holds at most 255 bytes.
				byte[] packet = new byte[input.readUnsignedByte()];
				input.readFully(packet);
				// Lock-step frames wait in the queue for read(). Other packets are handed to the
				// listener at once, on this reader thread.
				if (packet[0] == 0 || packet[0] == 7 || packet[0] == 8) {
					synchronized (frames) {
						frames.addElement(packet);
						frames.notifyAll();
					}
				} else if (mine == link) {
					listener.onMessage(0, packet, packet.length);
				}
			}
		} catch (IOException e) {
			// stop() advances link, so this link reports its end only once.
			if (mine == link) {
				listener.onDisconnected();
				listener.handleClosed(true);
				stop();
			}
		}
	}

	private void fail(int mine, int code, boolean connecting) {
		if (mine == link)
			listener.onFailure(code, connecting);
	}

	public void write(byte[] data, int length) {
		try {
			// The length and bytes are written under one lock, so packets from two writers never
			// interleave. write(int) sends only the low 8 bits, so length must be 0–255.
			synchronized (this) {
				out.write(length);
				out.write(data, 0, length);
				out.flush();
			}
		} catch (Exception e) {
			fail(link, 4, false);
		}
	}

	/* Takes the next frame into buffer; returns its length, or -1 when none came. */
	public int read(byte[] buffer) {
		byte[] packet;
		synchronized (frames) {
			// The deadline is fixed once, so repeated wakeups never stretch the total wait.
			long end = System.currentTimeMillis() + timeout;
			int mine = link;
			// stop() changes link and notifies the queue, which ends this wait.
			while (frames.isEmpty() && mine == link) {
				long wait = timeout == 0 ? 0 : end - System.currentTimeMillis();
				if (timeout != 0 && wait <= 0)
					break;
				try {
					frames.wait(wait);
				} catch (InterruptedException e) {
				}
			}
			if (frames.isEmpty()) {
				fail(mine, 5, false);
				return -1;
			}
			packet = (byte[]) frames.elementAt(0);
			frames.removeElementAt(0);
		}
		// A packet longer than the buffer is cut to the buffer's length.
		int length = Math.min(packet.length, buffer.length);
		System.arraycopy(packet, 0, buffer, 0, length);
		return length;
	}

	/* Drops frames that are left over. */
	public void flush() {
		synchronized (frames) {
			frames.removeAllElements();
		}
	}

	public void setTimeout(int milliseconds) {
		timeout = milliseconds;
	}

	/* Closes the link, its streams too, so the same URL opens again; its threads report nothing more. */
	public synchronized void stop() {
		// link advances first, so the IOException the reader thread gets from the closing is not
		// reported.
		link++;
		try {
			if (in != null) {
				in.close();
				out.close();
			}
		} catch (IOException e) {
		}
		close(connection);
		close(notifier);
		connection = null;
		notifier = null;
		synchronized (frames) {
			frames.removeAllElements();
			// Wakes a waiting read(), so it returns -1.
			frames.notifyAll();
		}
	}

	private static void close(Connection connection) {
		try {
			if (connection != null)
				connection.close();
		} catch (IOException e) {
		}
	}
}
