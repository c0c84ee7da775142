/*
 * A shared MsgObserver instance whose class adds no members of its own.
 */
package app.monitor.socket;

import com.wellara.conn.core.msgcenter.MsgObserver;

public final class DiagnosisMsgObserver implements MsgObserver {
    public static final DiagnosisMsgObserver INSTANCE = new DiagnosisMsgObserver();
}
