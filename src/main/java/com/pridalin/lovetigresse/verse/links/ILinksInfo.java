/*
 * Describes one message to Unity: its target, method, optional parameters, and how it is sent.
 */
package com.pridalin.lovetigresse.verse.links;

import java.io.Serializable;

public interface ILinksInfo extends Serializable {

    boolean isNeedMethodParams();

    String getModelName();

    String getMethodName();

    String getMethodParams();

    void send();
}
