/*
 * Adapts a SocketReceiver to the MsgObserver interface by holding the receiver given to its
 * constructor.
 */
package app.brilador;

import com.galleza.common.brilador.SocketReceiver;
import com.wellara.conn.core.msgcenter.MsgObserver;

public final class SocketReceiverObserver implements MsgObserver {
    public final SocketReceiver receiver;

    public SocketReceiverObserver(SocketReceiver receiver) {
        this.receiver = receiver;
    }

}
