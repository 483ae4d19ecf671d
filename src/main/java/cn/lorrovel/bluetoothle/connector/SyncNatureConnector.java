package cn.lorrovel.bluetoothle.connector;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import cn.lorrovel.bluetoothle.GattReflection;
import cn.lorrovel.bluetoothle.connector.listener.OnOperationListener;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Wrap a BluetoothGatt instance.
 * Make each BluetoothGatt synchronous commands (read,write and descriptor) complete in order.
 */
abstract class SyncNatureConnector extends GattConnector {

    //the operation is done,it is normal complete.
    public final static int GATT_SUCCESS = 0;

    //the operation has not been performed,a null argument is passed as the property in operation.
    public final static int GATT_NULL = 65535;

    //the operation has been performed,but it is return a failed result.
    public final static int GATT_OPERATION_FAILED = 65534;

    /**
     * After each timeout the wait loop only logs and waits again, so a caller stays blocked until
     * waiting is cleared. The timeout never ends an operation.
     */
    private static final int OPERATION_TIMEOUT_SECONDS=30;

    /**
     * Shared with the task classes and the GATT callbacks: whoever finishes an operation stores
     * status and clears waiting under this lock, then signals.
     */
    ReentrantLock lock = new ReentrantLock();
    Condition condition = lock.newCondition();
    /**
     * Set true before a request is posted. The while loop on it also absorbs spurious wakeups.
     */
    boolean waiting =false;
    /**
     * Holds the result of the last completed operation; GATT_NULL until the first one.
     */
    int status=GATT_NULL;

    // 用于执行回调的线程池
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Read by the notifier classes on the executor thread at the moment each notification runs.
     */
    OnOperationListener operationListener;
    private HandlerThread handlerThread;
    private Handler syncHandler;

    public SyncNatureConnector(Context context, BluetoothDevice device) {
        super(context, device);
        // One looper thread per connector; all four GATT requests are issued from it, never from
        // the blocked caller.
        handlerThread = new HandlerThread("SyncThread-" + device.getName());
        handlerThread.start();
        syncHandler = new Handler(handlerThread.getLooper());
    }

    /**
     * Being synchronized on this lets only one operation be pending at a time, since waiting and
     * status are single slots. A null gatt or characteristic returns GATT_NULL without waiting.
     */
    private synchronized int synchronizedReadCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
    {
        if (gatt == null || characteristic == null) {
            return GATT_NULL;
        } else {
            ReadCharacteristicTask task= new ReadCharacteristicTask(this,gatt,characteristic);
            lock.lock();
            try {
                // waiting is set and the task posted while the lock is held, so a completion
                // cannot signal before await releases the lock, and the signal is not missed.
                waiting = true;
                syncHandler.post(task);
                while (waiting){
                    Log.d("BLE Connector", "WAIT: synchronizedReadCharacteristic(): "+characteristic.getUuid().toString());
                    //等待gatt回调完成(目标动作采用了handler执行，直接结束当前线程并不影响动作执行)
                    condition.await(OPERATION_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                    // Still waiting after the timeout: no completion arrived, so log and loop.
                    if(waiting){
                        Log.d("BLE Connector", "GATT OPERATION TIMEOUT");
                        Log.d("BLE Connector", "CONTINUE: synchronizedReadCharacteristic(): "+characteristic.getUuid().toString());
                    }
                }
            } catch (InterruptedException e) {
                // The wait ends as a disconnect ends it: a failure, and the caller keeps its interrupt.
                Thread.currentThread().interrupt();
                waiting = false;
                return GATT_OPERATION_FAILED;
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                lock.unlock();
            }
        }
        return status;
    }
    /**
     * Same protocol as synchronizedReadCharacteristic. The value is applied on the handler thread
     * by the task, not here.
     */
    private synchronized int synchronizedWriteCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value){
        if (gatt == null || characteristic == null) {
            return GATT_NULL;
        } else {
            WriteCharacteristicTask task= new WriteCharacteristicTask(this,characteristic,value,gatt);
            lock.lock();
            try {
                waiting = true;
                syncHandler.post(task);
                while (waiting){
                    Log.d("BLE Connector", "WAIT: synchronizedWriteCharacteristic(): "+characteristic.getUuid().toString());
                    //等待gatt回调完成(目标动作采用了handler执行，直接结束当前线程并不影响动作执行)
                    condition.await(OPERATION_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                    if(waiting){
                        Log.d("BLE Connector", "GATT OPERATION TIMEOUT");
                        Log.d("BLE Connector", "CONTINUE: synchronizedWriteCharacteristic(): " + characteristic.getUuid().toString());
                    }
                }
            } catch (InterruptedException e) {
                // The wait ends as a disconnect ends it: a failure, and the caller keeps its interrupt.
                Thread.currentThread().interrupt();
                waiting = false;
                return GATT_OPERATION_FAILED;
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                lock.unlock();
            }
        }
        return status;
    }
    /**
     * Same protocol as synchronizedReadCharacteristic, completed by onDescriptorRead.
     */
    private synchronized int synchronizedReadDescriptor(BluetoothGatt gatt, BluetoothGattDescriptor descriptor){
        if (gatt == null || descriptor == null) {
            return GATT_NULL;
        } else {
            ReadDescriptorTask task= new ReadDescriptorTask(this,gatt,descriptor);
            lock.lock();
            try {
                waiting = true;
                syncHandler.post(task);
                while (waiting){
                    Log.d("BLE Connector", "WAIT: synchronizedReadDescriptor(): "+descriptor.getUuid().toString());
                    //等待gatt回调完成(目标动作采用了handler执行，直接结束当前线程并不影响动作执行)
                    condition.await(OPERATION_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                    if(waiting){
                        Log.d("BLE Connector", "GATT OPERATION TIMEOUT");
                        Log.d("BLE Connector", "CONTINUE: synchronizedReadDescriptor(): " + descriptor.getUuid().toString());
                    }
                }
            } catch (InterruptedException e) {
                // The wait ends as a disconnect ends it: a failure, and the caller keeps its interrupt.
                Thread.currentThread().interrupt();
                waiting = false;
                return GATT_OPERATION_FAILED;
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                lock.unlock();
            }
        }
        return status;
    }
    /**
     * Same protocol as synchronizedReadCharacteristic, completed by onDescriptorWrite. The
     * notification helpers below go through it.
     */
    private synchronized int synchronizedWriteDescriptor(BluetoothGatt gatt,BluetoothGattDescriptor descriptor,byte[] value){

        if (gatt == null || descriptor == null) {
            return GATT_NULL;
        } else {
            WriteDescriptorTask task= new WriteDescriptorTask(this,descriptor,value,gatt);
            lock.lock();
            try {
                waiting = true;
                syncHandler.post(task);
                while (waiting){
                    Log.d("BLE Connector", "WAIT: synchronizedWriteDescriptor(): "+descriptor.getUuid().toString());
                    //等待gatt回调完成(目标动作采用了handler执行，直接结束当前线程并不影响动作执行)
                    condition.await(OPERATION_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                    if(waiting){
                        Log.d("BLE Connector", "GATT OPERATION TIMEOUT");
                        Log.d("BLE Connector", "CONTINUE: synchronizedWriteDescriptor(): " + descriptor.getUuid().toString());
                    }
                }
            } catch (InterruptedException e) {
                // The wait ends as a disconnect ends it: a failure, and the caller keeps its interrupt.
                Thread.currentThread().interrupt();
                waiting = false;
                return GATT_OPERATION_FAILED;
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                lock.unlock();
            }
        }
        return status;
    }

    /**
     * 禁用特征值更改通知，禁用通知后，本地将无法及时收到远程设备发送的通知消息
     *
     * @param characteristic Characteristic to act on.
     * @return true if the operation was successful.
     */
    public final boolean disableCharacteristicNotification(BluetoothGattCharacteristic characteristic) {
        boolean successful=false;
        // Local notification is switched off first. The result is false if there is no gatt, the
        // local call fails, or the characteristic has no CCC descriptor.
        if (mBluetoothGatt != null && mBluetoothGatt.setCharacteristicNotification(characteristic, false)) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(GattReflection.CCC_DESCRIPTOR_UUID);
            if (descriptor != null) {
                int statusCode=synchronizedWriteDescriptor(mBluetoothGatt, descriptor, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                successful=statusCode==GATT_SUCCESS;
            }
        }
        return successful;
    }

    /**
     * 启用特征值更改通知
     *
     * @param characteristic Characteristic to act on.
     * @return true if the operation was successful.
     */
    public final boolean enableCharacteristicNotification(BluetoothGattCharacteristic characteristic) {
        boolean successful=false;
        if (mBluetoothGatt != null && mBluetoothGatt.setCharacteristicNotification(characteristic, true)) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(GattReflection.CCC_DESCRIPTOR_UUID);
            // No CCC descriptor: the result stays false although local notification is already on.
            if (descriptor == null) {
            } else {
                // Notify takes precedence when both properties are set. With neither, nothing is
                // written and the result is false.
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    int statusCode = synchronizedWriteDescriptor(mBluetoothGatt, descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    successful = statusCode == GATT_SUCCESS;
                } else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
                    int statusCode = synchronizedWriteDescriptor(mBluetoothGatt, descriptor, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                    successful = statusCode == GATT_SUCCESS;
                }
            }
        }
        return successful;
    }

    /**
     * 获取蓝牙特征值
     *
     * @param gattServiceUuid uuid of GattService
     * @param gattCharUuid uuid of GattCharacteristic
     * @return if the device disconnect or null parameters or uuid error returns null.
     */
    public final BluetoothGattCharacteristic getGattCharacteristic(UUID gattServiceUuid, UUID gattCharUuid) {
        BluetoothGattService gattService = getGattService(gattServiceUuid);
        return gattService != null ? gattService.getCharacteristic(gattCharUuid) : null;
    }

    /**
     * 获取蓝牙服务
     *
     * @param uuid gattService uuid
     * @return if the device disconnect or null parameters or uuid error returns null.
     */
    public final BluetoothGattService getGattService(UUID uuid) {
        // Services are only returned once discovery has finished; in any other state this yields
        // null.
        return mBluetoothGatt != null && this.getConnectState()==ConnectState.SERVICES_DISCOVERED ? mBluetoothGatt.getService(uuid) : null;
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // A different gatt is only logged; the event is still handled as this connector's.
        if (mBluetoothGatt != gatt){
            Log.e("BLE Connector", "Characteristic Changed DIFF gatt");
        }
        // Changes do not touch waiting or status, so a notification never completes a pending
        // operation.
        executor.execute(new CharacteristicChangedNotifier(this,characteristic));
        Log.e("BLE Connector", "onCharacteristicChanged end");
    }

    @Override
    public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (mBluetoothGatt != gatt){
            Log.e("BLE Connector", "Characteristic Read DIFF gatt");
        }
        lock.lock();
        try{
            this.status=status;
            Log.d("BLE Connector", "NOTIFY: onCharacteristicRead(): "+this.status);
            // The blocked caller is released before the listener notification is queued; the
            // listener runs later on the executor.
            waiting=false;
            condition.signal();
            // Failed statuses still reach the caller through status, but the listener only hears
            // about successes.
            if(status==BluetoothGatt.GATT_SUCCESS){
                executor.execute(new CharacteristicReadNotifier(this,characteristic));
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (mBluetoothGatt != gatt){
            Log.e("BLE Connector", "Characteristic Write DIFF gatt");
        }
        lock.lock();
        try{
            this.status=status;
            Log.d("BLE Connector", "NOTIFY: onCharacteristicWrite(): "+this.status);
            waiting=false;
            condition.signal();
            if(status==BluetoothGatt.GATT_SUCCESS){
                executor.execute(new CharacteristicWriteNotifier(this,characteristic));
            }
        } finally {
            lock.unlock();
        }
    }

    // 断开连接时，通知异常阻塞状态
    @Override
    protected void onConnectStateChanged(ConnectState connectState) {
        // Only DISCONNECTED is handled: any blocked caller returns GATT_OPERATION_FAILED. With
        // nothing pending, status is simply overwritten.
        if(connectState==ConnectState.DISCONNECTED){
            lock.lock();
            try{
                status=GATT_OPERATION_FAILED;
                Log.e("BLE Connector", "SyncNatureConnector.GATT_OPERATION_FAILED");
                waiting=false;
                condition.signal();
            } finally {
                lock.unlock();
            }
            // A close asked for by the caller ends the connector: its looper thread ends too,
            // after the requests already posted.
            if(isCloseActive()){
                handlerThread.quitSafely();
            }
            Log.e("BLE Connector", "onConnectStateChanged DISCONNECTED END");
        }
    }

    @Override
    public final void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (mBluetoothGatt!= gatt){
            Log.e("BLE Connector", "Descriptor Read DIFF gatt");
        }
        lock.lock();
        try{
            this.status=status;
            Log.d("BLE Connector", "NOTIFY: onDescriptorRead(): "+this.status);
            waiting=false;
            condition.signal();
            if(status==BluetoothGatt.GATT_SUCCESS){
                executor.execute(new DescriptorReadNotifier(this,descriptor));
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,int status) {
        if (mBluetoothGatt!= gatt){
            Log.e("BLE Connector", "Descriptor Write DIFF gatt");
        }
        lock.lock();
        try{
            this.status=status;
            Log.d("BLE Connector", "NOTIFY: onDescriptorWrite(): "+this.status);
            waiting=false;
            condition.signal();
            if(status==BluetoothGatt.GATT_SUCCESS){
                executor.execute(new DescriptorWriteNotifier(this,descriptor));
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * RSSI results are ignored.
     */
    @Override
    public final void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
    }

    @Override
    public final void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        if (mBluetoothGatt!= gatt){
            Log.e("BLE Connector", "ReliableWriteCompleted  DIFF gatt");
        }
    }

    /**
     * Read the contents of the specified feature value of a GATT.
     *
     * @param characteristic The characteristic to read from.
     * @return the status code of the operation
     * @see #GATT_SUCCESS
     */
    public final int readCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Blocks until completion. Called on the connector's handler thread it would wait until a
        // disconnect, since the posted task cannot run while that thread waits.
        return synchronizedReadCharacteristic(mBluetoothGatt, characteristic);
    }

    /**
     *Read the contents of the specified descriptor of a GATT
     * @param descriptor The descriptor to read from.
     * @return the status code of the operation
     * @see #GATT_SUCCESS
     */
    public final int readDescriptor(BluetoothGattDescriptor descriptor) {
        return synchronizedReadDescriptor(mBluetoothGatt,descriptor);
    }

    /**
     * May be changed at any time. Queued notifications use whichever listener is set when they
     * run.
     */
    public void setOnOperationListener(OnOperationListener operationListener) {
        this.operationListener = operationListener;
    }

    /**
     * Write the contents of the specified feature value of a GATT.
     * @param characteristic The characteristic to write to.
     * @return the status code of the operation
     * @see #GATT_SUCCESS
     */
    public final int writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value) {
        return synchronizedWriteCharacteristic(mBluetoothGatt, characteristic, value);
    }

    /**
     * Write the contents of the specified descriptor of a GATT.
     * @param descriptor The descriptor to write to.
     * @return the status code of the operation
     * @see #GATT_SUCCESS
     */
    public final int writeDescriptor(BluetoothGattDescriptor descriptor, byte[] value) {
        return synchronizedWriteDescriptor(mBluetoothGatt, descriptor, value);
    }
}
