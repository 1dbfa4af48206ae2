/*
 * Gives GATT clients a write queue. Each characteristic or descriptor write is wrapped as a task,
 * and the task at the head of the queue is the one in flight. Each write-done callback drops that
 * task and starts the next. A write the stack refuses at once also moves the queue on, so one
 * failure doesn't stall it. Reads are not queued; their callback only hands the value to
 * logReadValue.
 */
package com.ixrovik.presencepro.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.LinkedList;

/**
 * A GATT client that sends its writes one at a time: Android runs one GATT operation at once, so
 * each write waits until the one before it is reported done.
 */
public abstract class BaseGattClient extends BluetoothGattCallback {

    /**
     * Set by the subclass. While it is null, every queued write is skipped and the queue moves on.
     */
    protected BluetoothGatt bluetoothGatt;

    private final LinkedList<Runnable> pending = new LinkedList<Runnable>();
    /**
     * True while the head of the queue has been started and its callback is still awaited.
     */
    private boolean busy = false;

    protected void writeCharacteristic(final BluetoothGattCharacteristic characteristic, final byte[] value) {
        if (characteristic == null) {
            return;
        }
        enqueue(new Runnable() {
            @Override
            public void run() {
                characteristic.setValue(value);
                if (bluetoothGatt == null || !bluetoothGatt.writeCharacteristic(characteristic)) {
                    next();
                }
            }
        });
    }

    protected void writeDescriptor(final BluetoothGattDescriptor descriptor, final byte[] value) {
        if (descriptor == null) {
            return;
        }
        enqueue(new Runnable() {
            @Override
            public void run() {
                descriptor.setValue(value);
                if (bluetoothGatt == null || !bluetoothGatt.writeDescriptor(descriptor)) {
                    next();
                }
            }
        });
    }

    /**
     * Called with each characteristic read back from the peripheral.
     */
    protected void logReadValue(BluetoothGattCharacteristic characteristic) {
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Called whatever the status, so a failed write also frees the queue.
        next();
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        next();
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        logReadValue(characteristic);
    }

    private void enqueue(Runnable operation) {
        synchronized (pending) {
            pending.add(operation);
            if (busy) {
                return;
            }
            busy = true;
        }
        // Example with writes A then B: A is added and run at once. B is added while busy and
        // waits. A's callback polls A off, peeks B and runs it. B's callback finds the queue empty
        // and clears busy.
        pending.peek().run();
    }

    private void next() {
        Runnable operation;
        synchronized (pending) {
            // The head is the operation that just finished, so it is dropped before the next one
            // is looked at.
            pending.poll();
            operation = pending.peek();
            busy = operation != null;
        }
        if (operation != null) {
            operation.run();
        }
    }
}
