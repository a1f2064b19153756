/*
 * Serialises Bluetooth work onto one background HandlerThread: request posts an Operation as a
 * message, and handleMessage blocks on the one-permit semaphore, records the operation as current
 * and asks the service's device object to perform it. Because acquire blocks the handler thread,
 * later messages wait in the queue until operationComplete clears the current operation and
 * releases the permit. setService must run before the first message is handled, since
 * handleMessage dereferences mService.
 */
package com.welnemex.therma.controllers;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.concurrent.Semaphore;

// Runs Bluetooth operations one at a time: each operation holds the semaphore
// until operationComplete() releases it, then the next queued operation starts.
class OperationManager extends Handler {

    /**
     * Built once in the static block, so every request shares the same thread, message queue and
     * semaphore.
     */
    static final OperationManager mHandler;
    static BluetoothLeService mService;
    private final Semaphore querySemaphore = new Semaphore(1);

    static {
        HandlerThread thread = new HandlerThread("Bluetooth Operation Manager");
        thread.start();

        mHandler = new OperationManager(thread.getLooper());
    }

    static Operation mCurrentOp;

    public static void setService(BluetoothLeService mService) {
        OperationManager.mService = mService;
    }

    OperationManager(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        try {
            // If perform returns true, nothing in this method releases the permit, so the next
            // message stays blocked until operationComplete is called.
            querySemaphore.acquire();
            mCurrentOp = (Operation) msg.obj;
            boolean started = mService.getBleDevice(mCurrentOp.getBluetoothDevice()).perform(mCurrentOp);
            if (!started) {
                // failed to initiate GATT operation, release semaphore
                Log.wtf("com.welnemex.therma", "failed to start op: " + mCurrentOp + "  addr: " + mCurrentOp.getBluetoothDevice().getAddress());

                operationComplete();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // an operation that held the semaphore and failed to start frees it for the next one
            if (mCurrentOp == msg.obj) {
                operationComplete();
            }
        }
    }

    static void request(Operation operation) {
        Log.d("com.welnemex.therma", "request: op: " + operation.getClass().getName() + " addr: " + operation.getBluetoothDevice().getAddress());
        // The message's what field is the hash code of the device address, and the operation
        // itself travels as obj.
        Message.obtain(mHandler, operation.getBluetoothDevice().getAddress().hashCode(), operation).sendToTarget();
    }

    static Semaphore getQuerySemaphore() {
        return mHandler.querySemaphore;
    }

    static Operation getCurrentOperation() {
        return mCurrentOp;
    }

    static void operationComplete() {
        Log.d("com.welnemex.therma", "[op completed] " + mCurrentOp);
        mCurrentOp = null;
        mHandler.querySemaphore.release();
    }

}
