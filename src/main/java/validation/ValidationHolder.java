package validation;

/**
 * Keeps the code validation task in a static so it is reachable across activity instances.
 */
public final class ValidationHolder {

	/**
	 * No methods; the task casts its listener to EnterActivationCodeActivity.
	 */
	public interface ValidateCodeListener {
	}

	public static ValidationHolder instance = null;

	public ValidateActivationCodeTask task = null;

	public static ValidationHolder getInstance() {
		if (instance == null) {
			instance = new ValidationHolder();
		}
		return instance;
	}
}
