/*
 * Keeps a lazily created shared instance whose field holds the current activation-code send task,
 * reachable through getInstance.
 */
package app.activation;

public final class ActivationHolder {

	public interface SendCodeListener {
	}
	
	public static ActivationHolder instance = null;
	
	public SendActivationCodeTask sendCodeTask = null;
	
	public ActivationHolder() {
	}

	public static ActivationHolder getInstance() {
		if (instance == null) {
			instance = new ActivationHolder();
		}
		return instance;
	}
}
