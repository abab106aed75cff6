package app.files;

import java.security.PrivilegedAction;
import java.security.Provider;

/**
 * Registers the Harmony JSSE classes of older Android versions in the provider. The provider is
 * added last, so the platform's own TLS implementation is still the one used.
 */
public final class JsseProviderAction implements PrivilegedAction<Void> {

    public final Provider provider;

    public JsseProviderAction(Provider provider) {
        this.provider = provider;
    }

    @Override
    public Void run() {
        // put replaces an existing entry with the same key, so running this twice leaves one
        // mapping per name.
        provider.put("SSLContext.TLS", "org.apache.harmony.xnet.provider.jsse.SSLContextImpl");
        // Requests for TLSv1 resolve to the TLS entry above.
        provider.put("Alg.Alias.SSLContext.TLSv1", "TLS");
        provider.put("KeyManagerFactory.X509", "org.apache.harmony.xnet.provider.jsse.KeyManagerFactoryImpl");
        provider.put("TrustManagerFactory.X509", "org.apache.harmony.xnet.provider.jsse.TrustManagerFactoryImpl");
        return null;
    }
}
