package synthesis;

/**
 * Holds the one SynthesisTask, so that a recreated synthesis screen can listen to it again.
 */
public final class SynthesisTaskManager {

    public static SynthesisTaskManager instance;

    public SynthesisTask task;

    /**
     * Has no methods; it only marks the screen that SynthesisTask casts its listener to.
     */
    public interface SynthesisListener {
    }

    public static SynthesisTaskManager getInstance() {
        if (instance == null) {
            instance = new SynthesisTaskManager();
        }
        return instance;
    }
}
