/*
 * A singleton holding the current MoveTask so that a recreated screen can find it again.
 * MoveListener carries the task's state changes, updates and final result.
 */
package move;

/**
 * Holds the one MoveTask that moves the picture folder to another storage folder.
 */
public final class DownloadTaskManager {

    public static DownloadTaskManager instance;

    public MoveTask task;

    public enum MoveState { PENDING, COPYING, REMOVING, CANCELING, FINISHED }

    public interface MoveListener {
        void onMoveStateChanged();

        void onMoveUpdate();

        void onMoveFinished(boolean result);
    }

    public static DownloadTaskManager getInstance() {
        if (instance == null) {
            instance = new DownloadTaskManager();
        }
        return instance;
    }

    /**
     * PENDING (not yet started) and FINISHED both count as idle, so only COPYING, REMOVING and
     * CANCELING report a move as running.
     */
    public boolean isRunning() {
        return task != null && task.state != MoveState.PENDING && task.state != MoveState.FINISHED;
    }
}
