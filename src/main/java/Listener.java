public interface Listener {

	public abstract void onSync(int i);

	public abstract void onFail(int i);

	public abstract void onReply(boolean flag);

	public abstract void setEnabled(boolean flag);

	public abstract void onDone();

}
