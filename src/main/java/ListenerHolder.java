/**
 * Base class holding one SessionCallback, which setListener replaces.
 */
public abstract class ListenerHolder {
	protected SessionCallback listener;

	public void setListener(SessionCallback listener) {
		this.listener = listener;
	}
}
