/*
 * Runs a two-player link session over a Transport shared by all instances. A server opens and
 * waits; a client connects to a given url, falling back to opening the transport when that fails.
 * In play (state 5), each exchange swaps a 14-byte buffer with the peer, whose byte 0 carries end
 * or pause flags. Both sides resolve those flags by the same rules. One-byte messages carry the
 * seed sync, resume, resume acknowledgement and stop handshakes, each checked against state before
 * acting.
 */
import java.util.Random;

public class Session implements SessionCallback {

	/**
	 * Ends in state 1 for a server and 13 for a client given a url. A client with no url, or whose
	 * url attempt throws at once, ends in state 2.
	 */
	public Session(final Listener listener, boolean server, String url) {
		this.listener = listener;
		this.server = server;
		buffer = new byte[14];
		state = 0;
		// Created by the first session and reused by later ones.
		if (transport == null)
			transport = new Transport();
		transport.prepare();
		transport.setListener(this);
		if (server) {
			transport.open(2, "F1EA5DF6A6A642aaBA152D3232551983", 0);
			state = 1;
		} else {
			if (url != null) {
				state = 13;
				if (!tryOpen(url)) {
					transport.open("F1EA5DF6A6A642aaBA152D3232551983", 0);
					state = 2;
				}
			} else {
				transport.open("F1EA5DF6A6A642aaBA152D3232551983", 0);
				state = 2;
			}
		}
	}

	/**
	 * Acts only while setting up. Moving to 12 first stops handleClosed from reporting a second
	 * failure after the -2 report.
	 */
	public final synchronized void close() {
		if (state == 1 || state == 13 || state == 2) {
			state = 12;
			transport.stop();
			if (listener != null)
				listener.onFail(-2);
		}
	}

	/**
	 * Writes this side's flag (7 ends, 8 asks to pause, else 0), reads the peer's buffer and
	 * returns the peer's byte 1. Outside state 5 it returns 0.
	 */
	public final synchronized byte exchange() {
		if (state == 5) {
			buffer[0] = 0;
			if (pendingEnd)
				buffer[0] = 7;
			else if (awaitingAck)
				buffer[0] = 8;
			transport.write(buffer, buffer.length);
			transport.read(buffer);
			boolean peerEnded = buffer[0] == 7;
			boolean peerAsked = buffer[0] == 8;
			byte peerKeys = buffer[1];
			// If both ended, the server loses. Otherwise the side that ended loses. Example: the
			// client ends and the server sends 0, so the client gets complete(true) and sees a
			// loss, while the server sees peerEnded and wins.
			if (pendingEnd)
				if (peerEnded) {
					complete(server);
				} else {
					complete(true);
				}
			else if (peerEnded)
				complete(false);
			else if (awaitingAck)
				if (peerAsked)
					respond(server);
				else
					respond(true);
			else if (peerAsked) {
				respond(false);
			}
			// Flags are cleared after each exchange, so every request is sent exactly once.
			awaitingAck = false;
			pendingEnd = false;
			return peerKeys;
		} else {
			return 0;
		}
	}

	public final synchronized void requestPause() {
		if (state == 5)
			awaitingAck = true;
	}

	public final synchronized void finish() {
		if (state == 5)
			pendingEnd = true;
	}

	/**
	 * Message 2 makes a peer in state 7 reply 3, returning both sides to state 5.
	 */
	public final synchronized void resume() {
		if (state == 6)
			transport.write(new byte[] { 2 }, 1);
	}

	public final synchronized void cancel() {
		if (state == 6 || state == 7)
			sendStop();
	}

	public final synchronized void sendStop() {
		if (state == 8 || state == 10 || state == 6 || state == 7)
			transport.write(new byte[] { 4 }, 1);
	}

	/**
	 * Passes won = !lost to the listener. State 8 is set first because sendStop only sends from
	 * states such as 8.
	 */
	public void complete(boolean lost) {
		state = 8;
		transport.setTimeout(0);
		listener.showResult(!lost);
		sendStop();
	}

	public void connect(String url) {
		if (state == 2) {
			state = 3;
			if (!tryOpen(url)) {
				transport.stop();
				state = 12;
			}
		}
	}

	private boolean tryOpen(String url) {
		boolean opened = false;
		if (url == null) {
			if (listener != null)
				listener.onFail(-1);
			return opened;
		}
		try {
			address = url;
			transport.connect(url);
			opened = true;
		} catch (Exception exception) {
			if (listener != null)
				listener.onFail(-1);
		}
		return opened;
	}

	/**
	 * The client takes a seed from the clock, sends code 1 with the seed's four bytes high first,
	 * enters play and reports the seed. The server waits in state 4 for that message.
	 */
	public void beginSession() {
		if (server) {
			state = 4;
			transport.flush();
		} else {
			int seed = (int) System.currentTimeMillis();
			transport.write(new byte[] { 1, (byte) (seed >> 24), (byte) (seed >> 16), (byte) (seed >> 8), (byte) seed }, 5);
			state = 5;
			if (listener != null)
				listener.onSync(seed);
		}
	}

	public void handleClosed(boolean remote) {
		if (state != 12) {
			if (listener != null)
				listener.onFail(-1);
		}
	}

	public void onConnected() {
	}

	public void onDisconnected() {
	}

	public void onMessage(int peer, byte data[], int length) {
		switch (data[0]) {
		case 1:
			state = 5;
			if (listener != null)
				listener.onSync(data[1] << 24 | (data[2] & 255) << 16 | (data[3] & 255) << 8 | data[4] & 255);
			break;

		case 2:
			if (state == 7) {
				transport.write(new byte[] { 3 }, 1);
				state = 5;
				if (listener != null)
					listener.onDone();
			}
			break;

		case 3:
			if (state == 6) {
				state = 5;
				if (listener != null)
					listener.onDone();
			}
			break;

		// A stop (4) is answered with 5. Either code ends the session, reporting -4 for a peer
		// stop and -3 for an acknowledged one.
		case 4:
		case 5:
			boolean answered = data[0] == 5;
			if (!answered)
				transport.write(new byte[] { 5 }, 1);
			state = 12;
			transport.stop();
			if (listener != null)
				listener.onFail(answered ? -3 : -4);
			break;

		case 6:
			if (state == 9) {
				state = 5;
				advanceSeed();
				if (listener != null)
					listener.onSync(seed);
			} else if (state == 8)
				state = 10;
			break;
		}
	}

	/**
	 * In state 13 the failed direct connect falls back to opening like a client without a url. Any
	 * other failure is final.
	 */
	public void onFailure(int code, boolean connecting) {
		if (state == 13) {
			transport.open("F1EA5DF6A6A642aaBA152D3232551983", 0);
			state = 2;
		} else {
			state = 12;
			transport.stop();
			if (listener != null)
				listener.onFail(-1);
		}
	}

	public void onNotice(int code, String text) {
	}

	/**
	 * The asker goes to state 6 and later sends resume; the other side goes to state 7 and waits
	 * for it.
	 */
	private void respond(boolean asked) {
		if (state == 5) {
			state = asked ? 6 : 7;
			transport.setTimeout(0);
			transport.flush();
			if (listener != null)
				listener.onReply(asked);
		}
	}

	private void advanceSeed() {
		// The new seed depends only on the old one: the complement of the first nextInt of a
		// Random seeded with it.
		seed = ~(new Random(seed)).nextInt();
	}

	public String address;
	public byte buffer[];
	private final boolean server;
	private final Listener listener;
	private int state;
	private static Transport transport;
	private int seed;
	private boolean awaitingAck;
	private boolean pendingEnd;
}
