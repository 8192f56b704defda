/*
 * Parcelable result callback that can be handed to another process. The side that creates it is
 * local and delivers to onReceiveResult, on the given Handler's thread when one was supplied.
 * Writing it to a parcel lazily creates a ResultReceiverStub and sends its binder. The copy read
 * back holds an IResultReceiver for that binder and forwards send() to it, so the result reaches
 * the original object. Subclasses override onReceiveResult to act on results.
 */
package resultreceiver;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

public class ResultReceiver implements Parcelable {
    final boolean local;
    final Handler handler;

    /**
     * Null on a local receiver until it is first parceled; on a copy it is the interface read from
     * the parcel.
     */
    IResultReceiver receiver;

    public final static Parcelable.Creator<ResultReceiver> CREATOR = new Parcelable.Creator<ResultReceiver>() {
        @Override
        public ResultReceiver createFromParcel(Parcel in) {
            return new ResultReceiver(in);
        }

        @Override
        public ResultReceiver[] newArray(int size) {
            return new ResultReceiver[size];
        }
    };

    public ResultReceiver(Handler handler) {
        local = true;
        this.handler = handler;
    }

    /**
     * A copy never gets a Handler; the delivery thread is decided by the Handler of the original
     * object.
     */
    ResultReceiver(Parcel in) {
        local = false;
        handler = null;
        receiver = IResultReceiver.Stub.asInterface(in.readStrongBinder());
    }

    class ResultRunnable implements Runnable {
        final int resultCode;
        final Bundle resultData;

        ResultRunnable(int resultCode, Bundle resultData) {
            this.resultCode = resultCode;
            this.resultData = resultData;
        }

        @Override
        public void run() {
            onReceiveResult(resultCode, resultData);
        }
    }

    class ResultReceiverStub extends IResultReceiver.Stub {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            if (handler != null) {
                handler.post(new ResultRunnable(resultCode, resultData));
            } else {
                ResultReceiver.this.onReceiveResult(resultCode, resultData);
            }
        }
    }

    public void send(int resultCode, Bundle resultData) {
        // A local receiver delivers as the stub does. A copy forwards through the remote
        // interface, whose proxy drops a RemoteException.
        if (local) {
            if (handler != null) {
                handler.post(new ResultRunnable(resultCode, resultData));
            } else {
                onReceiveResult(resultCode, resultData);
            }
            return;
        }
        if (receiver != null) {
            receiver.onReceiveResult(resultCode, resultData);
        }
    }

    protected void onReceiveResult(int resultCode, Bundle resultData) {
    }

    @Override
    public int describeContents() {
        return 0;
    } // Contents are always 0

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Synchronized so two threads parceling at once share one stub rather than each creating
        // its own binder.
        synchronized (this) {
            if (receiver == null) {
                receiver = new ResultReceiverStub();
            }
            dest.writeStrongBinder(receiver.asBinder());
        }
    }
}
