/*
 * Binder interface for sending a result code and an optional Bundle to a receiver in this or
 * another process. Stub is the receiving side: asInterface returns the local object when the
 * binder lives in this process and otherwise wraps it in Proxy, and onTransact decodes the single
 * call. Proxy writes the interface token, the int and the Bundle in the order onTransact reads
 * them, and sends them one-way.
 */
package resultreceiver;

public interface IResultReceiver extends android.os.IInterface {
    /**
     * The identifier for this class descriptor.
     */
    public static final java.lang.String DESCRIPTOR = "android$support$v4$os$IResultReceiver".replace('$', '.');

    void onReceiveResult(int resultCode, android.os.Bundle resultData);

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends android.os.Binder implements resultreceiver.IResultReceiver {

        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an {@link resultreceiver.IResultReceiver} interface,
         * generating a proxy if needed.
         */
        public static resultreceiver.IResultReceiver asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // queryLocalInterface is non-null only for a binder in this process that attached the
            // same descriptor, as the Stub constructor does, so same-process calls skip parceling.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof resultreceiver.IResultReceiver))) {
                return ((resultreceiver.IResultReceiver) iin);
            }
            return new Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        /**
         * Performs the IPC handling, dispatching incoming transactions to the interface methods
         */
        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
                throws android.os.RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            // Only codes in the user call range carry an interface token; system codes such as
            // INTERFACE_TRANSACTION fall outside it and are not checked.
            if (((code >= android.os.IBinder.FIRST_CALL_TRANSACTION) && (code <= android.os.IBinder.LAST_CALL_TRANSACTION))) {
                data.enforceInterface(descriptor);
            }
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                // The one interface method uses FIRST_CALL_TRANSACTION. Proxy sends it one-way, so
                // nothing is written to reply.
                case android.os.IBinder.FIRST_CALL_TRANSACTION: {
                    int resultCode = data.readInt();
                    android.os.Bundle resultData = (android.os.Bundle) ParcelHelper.readParcelable(data, android.os.Bundle.CREATOR);
                    this.onReceiveResult(resultCode, resultData);
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements resultreceiver.IResultReceiver {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onReceiveResult(int resultCode, android.os.Bundle resultData) {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(resultCode);
                    _data.writeTypedObject(resultData, 0);
                    // FLAG_ONEWAY makes transact return without waiting, so no reply parcel is
                    // passed and a slow receiver cannot block the sender.
                    mRemote.transact(android.os.IBinder.FIRST_CALL_TRANSACTION, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } catch (android.os.RemoteException ignored) {
                    // The remote side is gone; there is no one left to deliver to.
                } finally {
                    // Recycled in finally so the pooled parcel is returned even when transact
                    // throws.
                    _data.recycle();
                }
            }
        }
    }

    public abstract class ParcelHelper {

        static private java.lang.Object readParcelable(android.os.Parcel p, android.os.Parcelable.Creator c) {
            // A leading int marks presence: zero means a null Bundle, matching the flag that
            // writeTypedObject puts on the sending side.
            if (p.readInt() != 0) {
                return c.createFromParcel(p);
            } else {
                return null;
            }
        }
    }
    ;
}
