/*
 * A ResultReceiver that forwards each result to a replaceable Receiver callback. Results that
 * arrive while no Receiver is set are dropped.
 */
package Extras;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Recibe el resultado de SyncService y lo entrega al Receiver asignado.
 */
public class SyncResultReceiver extends ResultReceiver {
    private Receiver receiver;

    /**
     * With a null Handler, ResultReceiver calls onReceiveResult directly on the sending thread.
     */
    public SyncResultReceiver(Handler handler) {
        super(handler);
    }

    public void setReceiver(Receiver receiver) {
        this.receiver = receiver;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (receiver != null) {
            receiver.onReceiveResult(resultCode, resultData);
        }
    }

    public interface Receiver {
        void onReceiveResult(int resultCode, Bundle resultData);
    }
}
