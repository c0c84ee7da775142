/*
 * Binder interface for a custom tabs service with three calls. Proxy2 is the caller side: each
 * method writes the interface token and its arguments into a pooled Parcel and sends it with
 * remote.transact under code 2 (warmup), 3 (newSession) or 4 (mayLaunchUrl). It then lets
 * reply.readException rethrow any exception the service reported and reads an int in which nonzero
 * means true. Both parcels are recycled after every call, whether it succeeds or throws.
 */
package customtabs;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface ICustomTabsService extends IInterface {
    boolean mayLaunchUrl(ICustomTabsCallback iCustomTabsCallback, Uri uri, Bundle bundle, List<Bundle> list) throws RemoteException;

    boolean newSession(ICustomTabsCallback iCustomTabsCallback) throws RemoteException;

    boolean warmup(long flags) throws RemoteException;

    /**
     * Abstract Binder base, holding the flag constant and the proxy.
     */
    public static abstract class Stub extends Binder implements ICustomTabsService {
        public static final int NO_FLAGS = 0;

        public static class Proxy2 implements ICustomTabsService {
            public IBinder remote;

            /**
             * remote is the binder of the service, and asBinder returns it.
             */
            public Proxy2(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public boolean newSession(ICustomTabsCallback iCustomTabsCallback) throws RemoteException {
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token must match the descriptor the service enforces, or the service
                    // rejects the call.
                    data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    // Sent as a binder so the service can call back across processes.
                    data.writeStrongBinder((ICustomTabsCallback.Stub) iCustomTabsCallback);
                    // Flag 0 makes the call synchronous, and the reply is read after transact
                    // returns.
                    if (!remote.transact(3, data, reply, 0)) {
                        int noFlags = Stub.NO_FLAGS;
                    }
                    // Must come before readInt: it throws if the service wrote an exception in
                    // place of a result.
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean warmup(long flags) throws RemoteException {
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    // The flags are written as a 64-bit long.
                    data.writeLong(flags);
                    if (!remote.transact(2, data, reply, 0)) {
                        int noFlags = Stub.NO_FLAGS;
                    }
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public boolean mayLaunchUrl(ICustomTabsCallback iCustomTabsCallback, Uri uri, Bundle bundle, List<Bundle> list) throws RemoteException {
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    data.writeStrongBinder(iCustomTabsCallback != null ? (ICustomTabsCallback.Stub) iCustomTabsCallback : null);
                    // A 1 or 0 marker tells the receiver whether a Uri follows. A null uri writes
                    // only 0.
                    if (uri != null) {
                        data.writeInt(1);
                        uri.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // The bundle is always marked present and written, so callers must pass a
                    // non-null bundle.
                    data.writeInt(1);
                    bundle.writeToParcel(data, 0);
                    // writeTypedList writes a count and then each Bundle, or -1 for a null list.
                    data.writeTypedList(list);
                    if (!remote.transact(4, data, reply, 0)) {
                        int noFlags = Stub.NO_FLAGS;
                    }
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                    // Recycling here on success and in the catch on failure releases each parcel
                    // exactly once.
                    reply.recycle();
                    data.recycle();
                    return result;
                } catch (Throwable throwable) {
                    reply.recycle();
                    data.recycle();
                    throw throwable;
                }
            }
        }
    }
}
