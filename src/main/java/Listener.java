/**
 * Callbacks through which Session reports seeds, failures, pause replies, results and resumes.
 */
public interface Listener {

	public abstract void onSync(int seed);

	public abstract void onFail(int reason);

	public abstract void onReply(boolean canResume);

	public abstract void showResult(boolean won);

	public abstract void onDone();

}
