package com.belvomex.scanapicore;

import com.belvomex.capture.CaptureError;

import java.util.Iterator;
import java.util.List;

/**
 * Enumerator that polls serial transports and reports, one per call, a transport becoming
 * connected or disconnected.
 */
final class SerialEnumerator extends SktEnumerator
{
	/**
	 * This one object is reused for every notification, so a reference the caller holds is
	 * overwritten by the next reported change.
	 */
	private SktHardwareNotificationTypes$TSktHardware hardwareNotification = new SktHardwareNotificationTypes$TSktHardware();

	public SerialEnumerator()
	{
		super();
	}
	private long addSerialInstance( SktEnumDevice theDevice, SktEnumDeviceInstance theInstance )
	{
		long resultCode = 0L;
		// Adding an instance the device already has does nothing and returns success.
		boolean notAlreadyInList = !theDevice.HasThisInstance(theInstance);
		if( notAlreadyInList )
		{
			SktTransport newTransport = new SktSerialTransport();
			if( CaptureError.SKTSUCCESS(resultCode) )
			{
				resultCode = newTransport.Initialize();
			}
			if( CaptureError.SKTSUCCESS(resultCode) )
			{
				resultCode = newTransport.Open(theInstance.GetInstanceName(), false);
			}
			if( CaptureError.SKTSUCCESS(resultCode) )
			{
				// A transport joins the polled list only after it opened, and the instance is
				// recorded only after that.
				transports.add(newTransport);
			}
			if( CaptureError.SKTSUCCESS(resultCode) )
			{
				resultCode = theDevice.AddNewInstance(theInstance);
			}
		}
		return resultCode;
	}
	
	// Looks for a known device with the manufacturer name of the searched device
	// and adds a serial instance of that name to it.
	@Override
	public long recognizeDevice( SktEnumDevice theSearchedDevice )
	{
		long resultCode = super.recognizeDevice( theSearchedDevice );
		if( CaptureError.SKTSUCCESS(resultCode) )
		{
			// Only the first device whose manufacturer name matches, ignoring case, gets the
			// instance.
			for( SktEnumDevice theDevice: (List<SktEnumDevice>) devices )
			{
				if( theDevice.GetManufacturerName().equalsIgnoreCase(theSearchedDevice.GetManufacturerName()) )
				{
					SktEnumDeviceInstance theSearchedInstance = new SktEnumDeviceInstance();
					// The manufacturer name doubles as the instance name that addSerialInstance
					// passes to the transport's Open.
					theSearchedInstance.SetInstanceName(theSearchedDevice.GetManufacturerName());
					resultCode = addSerialInstance( theDevice, theSearchedInstance );
					break;
				}
			}
		}
		return resultCode;
	}
	
	/*  
	waitForHardwareNotification - checks the serial transports for a connection change
	timeOutInMilliseconds - how long to wait on the notification event when no change was found
	pNotification - filled in with the hardware notification, if any, or null
	ppTransport - filled in with the instigating transport, if any, or null
	*/

	public long waitForHardwareNotification( long timeOutInMilliseconds, SktHardwareNotificationTypes$TSktHardware[] pNotification, SktTransport[] ppTransport )
	{
		long resultCode = 0L;
		boolean movingToCheckTransports = false;
		pNotification[0] = null;
		ppTransport[0] = null;
	
		if( instancesPending ) // add any enabled instances to the hardware list but do not fire any notifications
		{
			for( SktEnumDevice theDevice: (List<SktEnumDevice>) devices )
			{
				// After a failure the remaining devices are skipped and the error is returned
				// without checking transports.
				if( CaptureError.SKTSUCCESS(resultCode) )
				{
					SktEnumDeviceInstance thisInstance = new SktEnumDeviceInstance();
					thisInstance.SetInstanceName(theDevice.GetManufacturerName());
					resultCode = addSerialInstance( theDevice, thisInstance );
				}
				instancesPending = false;
			}
		}
	
		if( CaptureError.SKTSUCCESS(resultCode) )
		{
			movingToCheckTransports = true;
			Iterator<SktTransport> iterator = transports.iterator();
			// With no transports the call fails with -47 and never waits on the event.
			if( !iterator.hasNext() )
			{
				SktDebug.DBGSKT_MSG(2,"There is no transport for the serial enumerator to check on");
				resultCode = -47L;
			}
			long[] controlOutput = new long[1];
			int[] controlOutputLength = new int[1];
			// The status is read into a 4-byte output.
			controlOutputLength[0] = 4;
		
			while( iterator.hasNext() )
			{
				SktSerialTransport t = (SktSerialTransport)iterator.next();
			
				if( CaptureError.SKTSUCCESS(resultCode) )
				{
					resultCode = t.IoControl( 1, null, 0, controlOutput, controlOutputLength );
					if( !CaptureError.SKTSUCCESS(resultCode) )
					{
						// A transport whose status can no longer be read is dropped from the list
						// for good.
						iterator.remove();
						if( t.GetConnected() )
						{
							t.SetConnected( false );
							// In this method Notification is 2 for every drop and 1 for every new
							// connection.
							hardwareNotification.TransportType = 2;
							hardwareNotification.Notification = 2;
							hardwareNotification.pszDeviceName = t.GetDeviceName();
							pNotification[0] = hardwareNotification;
							ppTransport[0] = t; 
							// the lost transport is reported without an error
							resultCode = 0L;
							movingToCheckTransports = false;
							break;
						}
						// A transport that was not connected is closed, and its failure cleared so
						// the remaining transports are still checked.
						t.Close();
						resultCode = 0L;
						continue;
					}
				}
				if( !CaptureError.SKTSUCCESS(resultCode) )
				{
					continue;
				}

				// bit 0x80 of the status tells whether the device is present
				if( (controlOutput[0] & 0x80L) == 0x80L )
				{
					if ( !t.GetConnected() )
					{
						t.SetConnected(true);
						hardwareNotification.TransportType = 2;
						hardwareNotification.Notification = 1;
						hardwareNotification.pszDeviceName =  t.GetDeviceName();
						pNotification[0] = hardwareNotification;
						ppTransport[0] = t; 
						movingToCheckTransports = false;
						// Only the first change is reported per call; later transports are checked
						// on the next call.
						break;
					}
				}
				else
				{
					if ( t.GetConnected() )
					{
						t.SetConnected(false);
						hardwareNotification.TransportType = 2;
						hardwareNotification.Notification = 2;
						hardwareNotification.pszDeviceName =  t.GetDeviceName();
						pNotification[0] = hardwareNotification;
						ppTransport[0] = t; 
						movingToCheckTransports = false;
						break;
					}
				}
			}
		}
		
		// no change found: wait on the notification event
	
		if( movingToCheckTransports )
		{
			if( CaptureError.SKTSUCCESS(resultCode) )
			{
				resultCode = notificationEvent.Create(false, false);
			}
			if( CaptureError.SKTSUCCESS(resultCode) )
			{
				resultCode = notificationEvent.Wait(timeOutInMilliseconds);
			}
		}
		return resultCode;
	}
}
