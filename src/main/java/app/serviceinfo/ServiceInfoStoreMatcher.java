/*
 * Checks a write to infoStore by comparing the raw stored string with the expected content
 * exactly, without parsing it.
 */
package app.serviceinfo;

/** for store */
public final class ServiceInfoStoreMatcher implements ServiceInfoVerifier {
    public final ServiceInfoStore store;
    public final String expectedContent;

    public ServiceInfoStoreMatcher(ServiceInfoStore store, String expectedContent) {
        this.store = store;
        this.expectedContent = expectedContent;
    }

    @Override
    public final boolean verify() {
        ServiceInfoStore store = this.store;
        final String expectedContent = this.expectedContent;
        // expectedContent must not be null, as it is the receiver of equals.
        return expectedContent.equals(store.infoStore.get());
    }
}
