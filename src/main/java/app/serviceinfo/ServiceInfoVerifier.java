/*
 * One method: verify reports whether stored data matches an expected value.
 */
package app.serviceinfo;

public interface ServiceInfoVerifier {
    boolean verify();
}
