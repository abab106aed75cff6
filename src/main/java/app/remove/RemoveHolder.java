/*
 * Holds one lazily created shared instance whose task field lets the running removal task read
 * back its own object name.
 */
package app.remove;

public final class RemoveHolder {

    public static RemoveHolder instance;

    public static RemoveHolder getInstance() {
        if (instance == null) {
            instance = new RemoveHolder();
        }
        return instance;
    }

    public RemoveObjectTask task;

    public interface RemoveListener {
    }

}
