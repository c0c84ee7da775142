/*
 * Declares empty marker interfaces for refresh listeners and callbacks.
 */
package app.serviceinfo.refresh;

public interface Refreshable {

  interface Listener2 {
  }

}
