/*
 * What Transport reports to its session.
 */
public interface SessionCallback {

	public abstract void connect(String url);

	public abstract void beginSession();

	public abstract void handleClosed(boolean remote);

	public abstract void onConnected();

	public abstract void onDisconnected();

	public abstract void onMessage(int peer, byte[] data, int length);

	/**
	 * From Transport: 1 to 3 while a link is being made (connecting true), 4 a failed write and 5
	 * a frame that never arrived (connecting false).
	 */
	public abstract void onFailure(int code, boolean connecting);

	public abstract void onNotice(int code, String text);

}
