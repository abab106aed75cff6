/*
 * Registers a security provider whose setup runs as a privileged action from its constructor.
 */
package app.files;

import java.security.AccessController;
import java.security.Provider;

public final class JsseProvider extends Provider {

    public JsseProvider() {
        super("HarmonyJSSE", 1.0, "Harmony JSSE Provider");
        AccessController.doPrivileged(new JsseProviderAction(this));
    }
}
