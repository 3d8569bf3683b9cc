import java.util.Random;

public class Session implements SessionCallback {

	public Session(final Listener listener, boolean n, String s) {
		address = null;
		buffer = null;
		this.listener = listener;
		server = n;
		buffer = new byte[14];
		state = 0;
		if (transport == null)
			transport = new Transport();
		transport.prepare();
		transport.setListener(this);
		if (server) {
			transport.open(2, "F1EA5DF6A6A642aaBA152D3232551983", 0);
			state = 1;
			return;
		} else {
			if (s != null) {
				state = 13;
				if (!tryOpen(s)) {
					transport.open("F1EA5DF6A6A642aaBA152D3232551983", 0);
					state = 2;
				}
			} else {
				transport.open("F1EA5DF6A6A642aaBA152D3232551983", 0);
				state = 2;
			}
			return;
		}
	}

	public final synchronized void close() {
		if (state == 1 || state == 13 || state == 2) {
			state = 12;
			transport.stop();
			if (listener != null)
				listener.onFail(-2);
		}
	}

	public final synchronized byte exchange() {
		byte byte0 = 0;
		if (state == 5) {
			buffer[0] = 0;
			if (pendingEnd)
				buffer[0] = 7;
			else if (awaitingAck)
				buffer[0] = 8;
			transport.write(buffer, buffer.length);
			byte0 = (byte) transport.read(buffer);
			boolean flag2 = buffer[0] == 7;
			boolean flag3 = buffer[0] == 8;
			byte byte1 = 0;
			byte1 = buffer[1];
			if (pendingEnd)
				if (flag2) {
					complete(server);
				} else {
					complete(true);
				}
			else if (flag2)
				complete(false);
			else if (awaitingAck)
				if (flag3)
					respond(server);
				else
					respond(true);
			else if (flag3) {
				respond(false);
			}
			awaitingAck = false;
			pendingEnd = false;
			return byte1;
		} else {
			return byte0;
		}
	}

	public final synchronized void quit() {
		if (state == 5)
			awaitingAck = true;
	}

	public final synchronized void finish() {
		if (state == 5)
			pendingEnd = true;
	}

	public final synchronized void retry() {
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

	public void complete(boolean flag) {
		state = 8;
		transport.setTimeout(0);
		listener.setEnabled(!flag);
		sendStop();
	}

	public void connect(String s) {
		if (state == 2) {
			state = 3;
			if (!tryOpen(s)) {
				transport.stop();
				state = 12;
			}
		}
	}

	private boolean tryOpen(String s) {
		boolean flag = false;
		if (s == null) {
			if (listener != null)
				listener.onFail(-1);
			return flag;
		}
		try {
			if (s != null)
				address = s;
			transport.connect(s);
			flag = true;
		} catch (Exception exception) {
			if (listener != null)
				listener.onFail(-1);
		}
		return flag;
	}

	public void beginSession() {
		if (server) {
			state = 4;
			transport.flush();
		} else {
			int i = (int) System.currentTimeMillis();
			transport.write(new byte[] { 1, (byte) (i >> 24), (byte) (i >> 16), (byte) (i >> 8), (byte) i }, 5);
			state = 5;
			if (listener != null)
				listener.onSync(i);
		}
	}

	public void handleClosed(boolean flag) {
		if (state != 12) {
			if (listener != null)
				listener.onFail(-1);
		}
	}

	public void onConnected() {
	}

	public void onDisconnected() {
	}

	public void onMessage(int i, byte abyte0[], int j) {
		switch (abyte0[0]) {
		case 1:
			state = 5;
			if (listener != null)
				listener.onSync((abyte0[1] << 24 | (abyte0[2] & 255) << 16 | (abyte0[3] & 255) << 8 | abyte0[4] & 255));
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

		case 4:
		case 5:
			boolean flag = abyte0[0] == 5;
			if (!flag)
				transport.write(new byte[] { 5 }, 1);
			state = 12;
			transport.stop();
			if (listener != null)
				listener.onFail(flag ? -3 : -4);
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

	public void onFailure(int i, boolean flag) {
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

	public void onNotice(int i, String s) {
	}

	private void respond(boolean flag) {
		if (state == 5) {
			state = flag ? 6 : 7;
			transport.setTimeout(0);
			transport.flush();
			if (listener != null)
				listener.onReply(flag);
		}
	}

	private final void advanceSeed() {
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
