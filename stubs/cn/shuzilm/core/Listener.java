/* Stand-in for the device-id SDK's result callback (cn.shuzilm.core, a vendor AAR that no registry serves); see Main. */
package cn.shuzilm.core;

public interface Listener {
    void handler(String id);
}
