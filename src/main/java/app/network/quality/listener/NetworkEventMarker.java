/*
 * Declares no methods; implementing it only tags a type.
 */
package app.network.quality.listener;

public interface NetworkEventMarker {
}
