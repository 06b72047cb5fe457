package com.belvomex.capturecore;

import android.util.Log;

import com.belvomex.capture.CaptureError;
import com.belvomex.utils.LogExceptionRunnable;
import com.belvomex.scanapi.ISktScanApi;
import com.belvomex.scanapicore.TSktScanObject;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class CommandQueue implements CommandQueueInterface {

    private static final String TAG = "CommandQueue";

    private final ISktScanApi scanApi;

    private final ScheduledExecutorService executor;

    private final Listener listener;

    private final TSktScanObject[] outScanObject;

    private ConcurrentLinkedQueue<Command> commands;

    public interface Listener {
        /**
         * Notifies on errors
         * @param error the ScanAPI error
         * @return true if notification was consumed
         */
        boolean onError(long error);

        /**
         * Notifies a notification received from ScanAPI
         * @param sktScanObject the ScanNotification, never null
         * @return true if notification was consumed
         */
        boolean onNotification(TSktScanObject sktScanObject);

        /**
         * Notifies that no result was received in a timely fashion
         */
        void onTimeout();
    }

    public CommandQueue(ISktScanApi scanApi, final Listener listener) {
        this.scanApi = scanApi;
        this.listener = listener;
        executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "ScanAPI Consumer");
            }
        });
        outScanObject = new TSktScanObject[1];

        commands = new ConcurrentLinkedQueue<>();
    }

    @Override
    public void receivePropertyResponse(TSktScanObject sktScanObject) {
        Command command = commands.peek();

        if (command != null && command.doesPropertyOperationMatch(sktScanObject)) {
            if (command.complete(sktScanObject)) {
                //command executed remove it from the dispatcher queue
                if (commands.remove(command)) {
                    Log.d(TAG, "Command removed from queue");
                } else {
                    Log.e(TAG, "Completed command was not removed from the queue");
                }
            } else {
                Log.i(TAG, "Retrying...");
            }
        } else {
            // the answer does not match the waiting command then discard it; a sent command
            // that got another answer fails and is dropped, one not sent yet stays queued
            Log.i(TAG, "No matching command for this answer, then discard it.");
            if (command != null && !command.notInFlight()) {
                command.fail(CaptureError.ESKT_RECEIVEUNEXPECTEDCOMMAND);
                commands.remove(command);
            }
        }
    }

    public ClientCommand removeCommand(ClientCommand clientCommand) {
        if (commands.remove(clientCommand)) {
            return clientCommand;
        }
        return null;
    }

    public void startProcessing() {
        Runnable consumer = new LogExceptionRunnable(new QueueProcessor());
        executor.scheduleWithFixedDelay(consumer, 0, 10, TimeUnit.MILLISECONDS);
    }

    public void stopProcessing() {
        executor.shutdown();
    }

    public void submit(Command command) {
        commands.offer(command);
    }

    /**
     * private runnable that will process the command queue
     */
    private class QueueProcessor implements Runnable {

        @Override
        public void run() {
            // wait 300ms for an answer from ScanAPI
            long result = scanApi.WaitForScanObject(outScanObject, 300);

            boolean finished;

            if (CaptureError.SKTSUCCESS(result) && result != 1) {

                // clone the outScanObject for later usage as we are going to release it from the ScanAPI layer
                TSktScanObject sktScanObject = ScanObjectUtils.deepCopy(outScanObject[0]);

                Log.d(TAG, "command queue : msg id " + sktScanObject);

                // dispatch the response or message (5: get property complete, 4: set property complete)
                int msgId = sktScanObject.getMessage().getID();
                if (msgId == 5 || msgId == 4) {
                    // hand the property response to the waiting command
                    receivePropertyResponse(sktScanObject);
                    finished = false;

                } else {
                    // that seems to be a notification, then we dispatch it to the upper layer
                    finished = listener.onNotification(sktScanObject);
                }

                // release the ScanAPI ScanObject
                scanApi.ReleaseScanObject(outScanObject[0]);
            } else if (!CaptureError.SKTSUCCESS(result)) {
                // notify that an error occurred from ScanAPI
                finished = listener.onError(result);

            } else {
                // notify a timeout from ScanAPI
                listener.onTimeout();
                finished = false;
            }

            // lets finish by sending the next command in the queue if necessary
            if (!finished) {
                sendNextCommand();
            }
        }

        /**
         * check if there is a command waiting to be send and send it
         */
        private void sendNextCommand() {

            Command command = commands.peek();
            if (command != null && command.notInFlight()) {

                // send it and check the positive response
                long result = command.send();

                Log.w(TAG, "sendNextCommand : result " + result);
                if (!CaptureError.SKTSUCCESS(result)) {
                    command.fail(result);
                    commands.remove(command);
                    Log.d(TAG, "Command removed from queue");
                }
            }
        }
    }
}
