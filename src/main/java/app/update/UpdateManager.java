package app.update;

public final class UpdateManager {

    // Shared instance
    public static UpdateManager instance;

    public UpdateTask updateTask;

    public interface UpdateListener {
    }
}
