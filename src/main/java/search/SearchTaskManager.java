package search;

/**
 * Holds the one SearchTask, so that a recreated results screen can listen to it again.
 */
public final class SearchTaskManager {

    /**
     * Static, so a recreated results screen finds the running task here.
     */
    public static SearchTaskManager instance;

    public SearchTask task;

    public interface SearchTaskListener {
        /** Called on the main thread once Session.searchResults holds the results. */
        void onSearchFinished();
    }
}
