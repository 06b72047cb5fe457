/*
 * Last step of the SerialPorts recovery. After the configuration write, an error puts the client
 * in CONNECTED carrying the original -47 error held by the recovery callback; success is only
 * logged.
 */
package com.belvomex.capture.client;

import com.belvomex.capture.CaptureError;
import com.belvomex.capture.Property;
import com.belvomex.capture.client.callbacks.PropertyCallback;

class SerialPortsResetCallback implements PropertyCallback {

  final SerialPortsRecoveryCallback recoveryCallback;

  SerialPortsResetCallback( SerialPortsRecoveryCallback callback ) {
    this.recoveryCallback = callback;
  }

  @Override
  public void onComplete(CaptureError error, Property property) {
    if ( error != null ) {
      CaptureClient.updateConnectionStateOf(
          recoveryCallback.client,
          ConnectionState.CONNECTED,
          recoveryCallback.error);
    } else {
      CaptureClient.getLog().fine(
          "onError: SerialPorts configuration has been reset successfully" );
    }
  }
}
