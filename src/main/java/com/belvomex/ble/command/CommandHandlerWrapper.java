/*
 * Runs BLE commands one at a time on a single background thread. addCommand posts a command
 * straight to the handler, or queues it while another command is running. The handler calls
 * execute, and the command later calls onCommandExecuted, which marks the queue idle and posts the
 * next one, so a command that never reports back holds the queue. startHandler must run before the
 * first command is added, because posting uses the handler it creates, and a discovery task
 * re-adds one command on a fixed interval until it is stopped.
 */
package com.belvomex.ble.command;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanRecord;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.belvomex.ble.BleConstants;
import com.belvomex.scanapicore.SktScanTypes;

import java.util.LinkedList;
import java.util.Queue;

public class CommandHandlerWrapper extends HandlerThread implements CommandHandlerCallBack {
    private static CommandHandlerWrapper mCommandHandlerWrapper;
    private static final String TAG = CommandHandlerWrapper.class.getSimpleName();
    private static final int MSG_AUTO_CONNECT = 0;
    /**
     * Handler on this thread's looper, created by startHandler; it is null until then.
     */
    private static Handler mHandler;
    /**
     * First-in first-out commands waiting while one runs; touched only inside synchronized
     * methods.
     */
    private Queue<Command> mCommandQ;
    /**
     * RUNNING from the moment a command is posted until it calls onCommandExecuted; changed only
     * under this object's lock.
     */
    private QueueState mQueueState;
    /**
     * STARTED between startDiscoverTask and stopDiscoverTask; while STARTED, each run of the
     * current runnable schedules the next.
     */
    private volatile DiscoveryTaskState mDiscoveryTaskState;
    /**
     * Kept so stopDiscoverTask can remove its pending post, and so a replaced runnable knows not
     * to repost.
     */
    private DiscoverRunnable mDiscoverRunnable;
    /**
     * Delay between discovery runs in milliseconds, as postDelayed takes it: 12000 is 12 seconds.
     */
    private int SCAN_FOR_BLE_INTERVAL = 12000;

    enum QueueState {
        IDLE,
        RUNNING
    }

    enum DiscoveryTaskState {
        IDLE,
        STARTED
    }

    /**
     * Each run adds the same command object to the queue again.
     */
    class DiscoverRunnable implements Runnable {
        private Command command;

        DiscoverRunnable(Command command) {
            this.command = command;
        }

        @Override
        public void run() {
            try {
                discoverDevices(command);
            } finally {
                // Reposting in finally keeps the cycle going even if queuing throws, until the
                // task is stopped (a device found may stop it while this run queues). Under the
                // lock stopDiscoverTask holds, and only by the current task's runnable, so a stop
                // (or a stop and a new start) made meanwhile is never undone by this repost.
                synchronized (CommandHandlerWrapper.this) {
                    if(mDiscoveryTaskState == DiscoveryTaskState.STARTED && mDiscoverRunnable == this) {
                        mHandler.postDelayed(this, SCAN_FOR_BLE_INTERVAL);
                    }
                }
            }
        }
    }

    private CommandHandlerWrapper() {
        super(CommandHandlerWrapper.class.getName());
    }

    private void discoverDevices(Command command) {
        addCommand(command);
    }

    /**
     * The name is used only when the instance is first created; later calls return the same
     * instance whatever name they pass.
     */
    public static CommandHandlerWrapper getInstance(String name) {
        if(mCommandHandlerWrapper == null) {
            mCommandHandlerWrapper = new CommandHandlerWrapper(name);
        }
        return mCommandHandlerWrapper;
    }

    private CommandHandlerWrapper(String name) {
        super(name);
        mDiscoveryTaskState = DiscoveryTaskState.IDLE;
        mQueueState = QueueState.IDLE;
        mCommandQ = new LinkedList<>();
    }

    /**
     * Called only with the lock held, by addCommand or onCommandExecuted; every command is sent
     * under the same message code, with the command as its payload.
     */
    private void startProcessing(Command command) {
        mQueueState = QueueState.RUNNING;
        Message message = mHandler.obtainMessage(MSG_AUTO_CONNECT, command);
        mHandler.sendMessage(message);
    }

    /**
     * Synchronized with onCommandExecuted, which the handler thread calls, so a command is either
     * started or queued, never both started at once or lost.
     */
    public synchronized void addCommand(Command command) {
        Log.d(TAG, "addCommand : command = " + command.getType() + " queue QueueState = " +  mQueueState);
        // For example, adding A and then B while idle posts A and sets RUNNING, and B waits in the
        // queue until A reports done.
        if(QueueState.IDLE == mQueueState) {
            startProcessing(command);
        } else {
            mCommandQ.add(command);
        }
    }

    // convenient method
    public void connectToDevice(BluetoothDevice bluetoothDevice, ScanRecord scanRecord) {
        // The cast holds because ConnectCommand.Builder overrides build to return a
        // ConnectCommand.
        ConnectCommand connectCommand = (ConnectCommand) new ConnectCommand.Builder()
                .setBluetoothDevice(bluetoothDevice)
                .setSktBluetoothGattCallback(SktBluetoothGattCallback.getSktBluetoothGattCallback())
                .setScanRecord(scanRecord)
                .setType(Command.Type.CONNECT)
                .setCommandCallBack(this)
                .build();
        addCommand(connectCommand);
    }

    // convenient method
    public void disconnectDevice(BluetoothGatt bluetoothGatt) {
        DisconnectCommand disconnectCommand = (DisconnectCommand) new DisconnectCommand.Builder()
                .setBluetoothGatt(bluetoothGatt)
                .setSktBluetoothGattCallback(SktBluetoothGattCallback.getSktBluetoothGattCallback())
                .setType(Command.Type.DISCONNECT)
                .setCommandCallBack(this)
                .build();
        addCommand(disconnectCommand);
    }

    public DiscoverCommand discoverCommand(String favorite) {
        // Builds the command without adding it to the queue. Its handler runs on this thread's
        // looper, and its completion callback is the singleton.
        return (DiscoverCommand) new DiscoverCommand.Builder()
                .setType(Command.Type.DISCOVER)
                .setCommandCallBack(mCommandHandlerWrapper)
                .setHandler(new Handler(CommandHandlerWrapper.getInstance("HANDLER_BLE_COMMANDS").getLooper()))
                .setFavorite(favorite)
                .build();
    }

    // convenient method
    public void discoverServices(BluetoothGatt bluetoothGatt, ScanRecord scanRecord) {
        GattServiceCommand gattServiceCommand = (GattServiceCommand) new GattServiceCommand.Builder()
                .setSktBluetoothGattCallback(SktBluetoothGattCallback.getSktBluetoothGattCallback())
                .setScanRecord(scanRecord)
                .setType(Command.Type.GATT_SERVICE)
                .setCommandCallBack(this)
                .setBluetoothGatt(bluetoothGatt)
                .build();
        addCommand(gattServiceCommand);
    }

    public boolean isAutoDiscoveryInProgress() {
        // True while any command message is posted but not yet handled, since every command uses
        // this code; a command already executing and waiting for its reply no longer counts.
        return mHandler.hasMessages(MSG_AUTO_CONNECT);
    }

    public void manualDiscoveryCommand(long timeOut) {
        // Unlike discoverCommand, this command is queued at once; the timeout is only handed to
        // the command.
        ManualDiscoveryCommand manualDiscoveryCommand = (ManualDiscoveryCommand) new ManualDiscoveryCommand.Builder()
                .setType(Command.Type.MANUAL_DISCOVERY)
                .setCommandCallBack(mCommandHandlerWrapper)
                .setHandler(new Handler(CommandHandlerWrapper.getInstance("HANDLER_BLE_COMMANDS").getLooper()))
                .setTimeout(timeOut)
                .build();
        addCommand(manualDiscoveryCommand);
    }

    @Override
    public synchronized void onCommandExecuted() {
        Log.d(TAG, "onCommandExecuted");
        // Sets IDLE first, then posts the next queued command, which sets RUNNING again; with an
        // empty queue the state stays IDLE, so the next addCommand posts directly.
        mQueueState = QueueState.IDLE;
        if(!mCommandQ.isEmpty()) {
            Command command = mCommandQ.poll();
            startProcessing(command);
        }
    }

    // convenient method
    public void readCharacteristic(BluetoothGatt bluetoothGatt, String service, String characteristic, SktScanTypes.TSktScanProperty sktScanProperty, BleConstants.PropertyUpdateType propertyUpdateType, long type) {
        ReadCharacteristicCommand readCharacteristicCommand = (ReadCharacteristicCommand) new ReadCharacteristicCommand.Builder()
                .setSktBluetoothGattCallback(SktBluetoothGattCallback.getSktBluetoothGattCallback())
                .setType(Command.Type.READ_CHARACTERISTIC)
                .setCommandCallBack(this)
                .setBluetoothGatt(bluetoothGatt)
                .setService(service)
                .setCharacteristic(characteristic)
                .setSktScanProperty(sktScanProperty)
                .setPropertyUpdateType(propertyUpdateType)
                .setDeviceType(type)
                .build();
        addCommand(readCharacteristicCommand);
    }

    // convenient method
    public void setGattNotification(BluetoothGatt bluetoothGatt, ScanRecord scanRecord, BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        GattNotificationCommand gattNotificationCommand = (GattNotificationCommand) new GattNotificationCommand.Builder()
                .setSktBluetoothGattCallback(SktBluetoothGattCallback.getSktBluetoothGattCallback())
                .setType(Command.Type.GATT_NOTIFICATION)
                .setCommandCallBack(this)
                .setBluetoothGatt(bluetoothGatt)
                .setScanRecord(scanRecord)
                .setBluetoothGattCharacteristic(bluetoothGattCharacteristic)
                .build();
        addCommand(gattNotificationCommand);
    }

    public synchronized void startDiscoverTask(Command command) {
        Log.d(TAG, "startDiscoverTask");
        if(DiscoveryTaskState.IDLE == mDiscoveryTaskState) {
            // A call while STARTED does nothing: the command given then is dropped, and the
            // running task keeps its own command.
            mDiscoverRunnable = new DiscoverRunnable(command);
            // started before the first run: the run's command may find a device and stop the task
            mDiscoveryTaskState = DiscoveryTaskState.STARTED;
            // The first run happens on the caller's thread while this lock is held. Its finally
            // block re-enters the same lock, which Java monitors allow, and schedules the next run
            // after the interval.
            mDiscoverRunnable.run();
        }
    }

    public void startHandler() {
        // A thread can start only once, so a second call skips start and only makes a new handler
        // on the same looper; getLooper waits until the started thread has its looper ready.
        if(getState() == Thread.State.NEW) {
            start();
        }
        mHandler = new Handler(getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Command command = (Command) msg.obj;
                Log.d(TAG, "handleMessage : type = " + command.getType());
                // execute only starts the operation; the queue stays RUNNING until the command's
                // reply calls onCommandExecuted.
                command.execute();
                return true;
            }
        });
    }

    public synchronized void stopDiscoverTask() {
        Log.d(TAG, "stopDiscoverTask");
        // Removes the next scheduled run; a run already in progress sees IDLE in its finally block
        // and does not repost.
        mHandler.removeCallbacks(mDiscoverRunnable);
        mDiscoveryTaskState = DiscoveryTaskState.IDLE;
    }

    /**
     * Property write: carries the property, update type and device type; the overload taking a
     * scan record serves the connect chain.
     */
    public void writeCharacteristic(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, SktScanTypes.TSktScanProperty sktScanProperty, BleConstants.PropertyUpdateType propertyUpdateType, long deviceType) {
        WriteCharacteristicCommand writeCharacteristicCommand = (WriteCharacteristicCommand) new WriteCharacteristicCommand.Builder()
                .setSktBluetoothGattCallback(SktBluetoothGattCallback.getSktBluetoothGattCallback())
                .setType(Command.Type.WRITE_CHARACTERISTIC)
                .setCommandCallBack(this)
                .setBluetoothGatt(bluetoothGatt)
                .setBluetoothGattCharacteristic(characteristic)
                .setSktScanProperty(sktScanProperty)
                .setPropertyUpdateType(propertyUpdateType)
                .setDeviceType(deviceType)
                .build();
        addCommand(writeCharacteristicCommand);
    }

    // convenient method
    public void disconnectDevice(BluetoothGatt bluetoothGatt, SktScanTypes.TSktScanProperty sktScanProperty, BleConstants.PropertyUpdateType propertyUpdateType, long deviceType) {
        DisconnectCommand disconnectCommand = (DisconnectCommand)new DisconnectCommand.Builder()
                .setBluetoothGatt(bluetoothGatt)
                .setSktBluetoothGattCallback(SktBluetoothGattCallback.getSktBluetoothGattCallback())
                .setType(Command.Type.DISCONNECT)
                .setCommandCallBack(this)
                .setSktScanProperty(sktScanProperty)
                .setPropertyUpdateType(propertyUpdateType)
                .setDeviceType(deviceType)
                .build();
        addCommand(disconnectCommand);
    }

    // convenient method
    public void writeCharacteristic(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, ScanRecord scanRecord) {
        WriteCharacteristicCommand writeCharacteristicCommand = (WriteCharacteristicCommand) new WriteCharacteristicCommand.Builder()
                .setSktBluetoothGattCallback(SktBluetoothGattCallback.getSktBluetoothGattCallback())
                .setType(Command.Type.WRITE_CHARACTERISTIC)
                .setCommandCallBack(this)
                .setBluetoothGatt(bluetoothGatt)
                .setBluetoothGattCharacteristic(characteristic)
                .setScanRecord(scanRecord)
                .build();
        addCommand(writeCharacteristicCommand);
    }

    // convenient method
    public void readCharacteristic(BluetoothGatt bluetoothGatt, String service, String uuidPnp) {
        ReadCharacteristicCommand readCharacteristicCommand = (ReadCharacteristicCommand) new ReadCharacteristicCommand.Builder()
                .setSktBluetoothGattCallback(SktBluetoothGattCallback.getSktBluetoothGattCallback())
                .setType(Command.Type.READ_CHARACTERISTIC)
                .setCommandCallBack(this)
                .setBluetoothGatt(bluetoothGatt)
                .setService(service)
                .setCharacteristic(uuidPnp)
                .build();
        addCommand(readCharacteristicCommand);
    }
}
