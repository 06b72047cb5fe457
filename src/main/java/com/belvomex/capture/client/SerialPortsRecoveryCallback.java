/*
 * Second step of the -47 recovery started in CaptureClient.onError. It receives the SerialPorts
 * configuration that was read and writes it back as "SerialPorts=" plus the value, chaining
 * SerialPortsResetCallback. If the read returns an error instead, the client is put in CONNECTED
 * with the original error.
 */
package com.belvomex.capture.client;

import com.belvomex.capture.CaptureError;
import com.belvomex.capture.Property;
import com.belvomex.capture.client.callbacks.PropertyCallback;

class SerialPortsRecoveryCallback implements PropertyCallback {

  final CaptureClient client;
  final CaptureError error;

  SerialPortsRecoveryCallback( CaptureClient client, CaptureError error) {
    this.client = client;
    this.error = error;
  }

  @Override
  public void onComplete(CaptureError error, Property property) {
    // When both property and error are null, nothing happens.
    if ( property != null ) {
      client.setProperty(
          Property.create(
              Property.CONFIGURATION,
              "SerialPorts=" + property.string),
              new SerialPortsResetCallback( this ) );
    } else if ( error != null ) {
      CaptureClient.updateConnectionStateOf(
          this.client, ConnectionState.CONNECTED, this.error );
    }
  }
}
