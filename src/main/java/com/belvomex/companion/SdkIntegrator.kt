/*
 * Wraps a DeviceClient in asynchronous helpers that read or write scanner properties and report
 * each outcome once through a ResultCallback, as a Boolean success flag, a String, an Int or a
 * Byte, or null on failure. Most methods issue a single getProperty or setProperty call, while
 * setKeyboardMode, setDecodeAction and the contactless-reader methods chain a second request from
 * inside the first reply. Failures are logged to Logcat, and keyboard-mode failures also go to
 * Crashlytics. detectScannerMode is the only synchronous member and works on advertised service
 * UUIDs rather than on a device.
 */
package com.belvomex.companion

import android.util.Log
import callbacks.ResultCallback
import com.belvomex.capture.CaptureError
import com.belvomex.capture.Property
import com.belvomex.capture.client.DeviceClient
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import java.util.UUID

/**
 * Holds no state, so each call depends only on its arguments and the device's replies.
 */
class SdkIntegrator() : ISdkIntegrator {
  override fun setKeyboardMode(
    device: DeviceClient,
    callback: ResultCallback
  ) {
    // set sdk data to activate keyboard mode.
    device.setProperty(Property.create(Property.DEVICE_PROFILE_CONFIG, byteArrayOf())) { error: CaptureError?, result: Property? ->
      Log.d("App", "ISdkIntegrator.setKeyboardMode (1): Profile config result: ${error?.message}")
      Firebase.crashlytics.log("CaptureSDK.setProfileConfig: result = ${error?.code}")

      // set device specific to disconnect
      when (error?.code) {
        null -> {
          // The disconnect reply is only logged; the caller is told of success below without
          // waiting for it.
          device.setProperty(Property.create(Property.DEVICE_DISCONNECT, 0.toByte())) { error2, result2 ->
            if (error2 != null) {
              Log.d("App", "ISdkIntegrator.setKeyboardMode (2): Disconnect result: ${error2.message}")
            }
          }
          callback(error == null)
        }
        -15 -> {
          device.setProperty(Property.create(Property.DEVICE_SPECIFIC, byteArrayOf())) { error3, result3 ->
            val success = error3?.code == -91 || error3?.code == -42

            // Only the error codes -91 and -42 count as success here, so a reply with no error is
            // treated as a failure and recorded in Crashlytics along with the device type.
            if (!success) {
              Firebase.crashlytics.log("CaptureSDK.setDeviceSpecific: result = ${error3?.code}")
              Firebase.crashlytics.log("device_type = ${device.deviceType}")
              Firebase.crashlytics.recordException(RuntimeException())
            }

            callback(success) }
        }
        else -> {
          callback(false)
        }
      }
    }
  }

  override fun getBluetoothAddress(
    device: DeviceClient,
    callback: ResultCallback
  ) {
    Log.d("App", "ISdkIntegrator.getBluetoothAddress: calling")

    // As in the other getters, success needs both a null error and a non-null property; anything
    // else gives the caller null.
    device.getProperty(Property.create(Property.DEVICE_BLUETOOTH_ADDRESS)) { error, property ->
      when {
        error == null && property != null -> {
          property.array.joinToString("") { String.format("", it) }.let { result ->
            Log.d("App", "ISdkIntegrator.getBluetoothAddress: result: $result")
            callback(result)
          }
        }
        else -> {
          Log.d("App", "ISdkIntegrator.getBluetoothAddress: called return null, err: ${error?.message}")
          callback(null)
        }
      }
    }
  }

  override fun getUdid(
    manager: DeviceClient,
    guid: String,
    callback: ResultCallback
  ) {
    Log.d("App", "ISdkIntegrator.getUdid: calling")

    // The caller's guid travels inside the request property, and the reply's string value is
    // passed on unchanged.
    manager.getProperty(
      Property.create(
        Property.UNIQUE_DEVICE_IDENTIFIER,
        guid
      )) { error, property ->
      when {
        error == null && property != null -> {
          property.getString().let { result ->
            Log.d("App", "ISdkIntegrator.getUdid: result: $result")
            callback(result)
          }
        }
        else -> {
          Log.d("App", "ISdkIntegrator.getUdid: called return null, err: ${error?.message}")
          callback(null)
        }
      }
    }
  }

  override fun getFirmwareVersion(device: DeviceClient, callback: ResultCallback) {
    Log.d("App", "ISdkIntegrator.getFirmwareVersion: calling")

    device.getFirmwareVersion { error, property ->
      when {
        error == null && property != null -> {
          // The version object is serialized to JSON so the callback receives a plain String.
          property.version.toJsonObject().toString().let { result ->
            Log.d("App", "ISdkIntegrator.getFirmwareVersion: result: $result")
            callback(result)
          }
        }
        else -> {
          Log.d("App", "ISdkIntegrator.getFirmwareVersion: called return null, err: ${error?.message}")
          callback(null)
        }
      }
    }
  }

  override fun findMyDevice(device: DeviceClient, callback: ResultCallback) {
    // Only the error status matters; the reply property is ignored and the value 21 is sent as
    // given.
    device.setProperty(Property.create(Property.DEVICE_DATA_CONFIRMATION, 21)) { error, property ->
      if (error != null) {
        Log.d("App", "ISdkIntegrator.findMyDevice: result: ${error.message}")
      }

      callback(error == null)
    }
  }

  override fun getBatteryLevel(device: DeviceClient, callback: ResultCallback) {
    Log.d("App", "ISdkIntegrator.getBatteryLevel: calling")

    device.getBatteryLevel { error, property ->
      when {
        error == null && property != null -> {
          // The raw Int packs three byte fields: bits 8 to 15 hold the current level, 16 to 23 the
          // minimum and 24 to 31 the maximum, and the low byte is not read.
          val current = (property.int ushr 8).and(0xff)
          val min: Int = (property.int ushr 16).and(0xff)
          val max: Int = (property.int ushr 24).and(0xff)

          Log.d("App", "getBatteryLevel: rawValue = ${property.int}, current = $current, max = $max, min = $min")

          // A zero maximum means no range is packed, so the raw value passes through; otherwise,
          // for example, current 60, min 0 and max 100 give 60 * 100.0 / 100 = 60.0, which toInt
          // truncates to 60, and failures report -1 instead of null.
          val percentage = when (max) {
            0 -> property.int
            else -> (current * 100.0) / (max - min)
          }
          Log.d("App", "ISdkIntegrator.getBatteryLevel: percentage = $percentage")

          callback(percentage.toInt())
        }
        else -> {
          Log.d("App", "ISdkIntegrator.getBatteryLevel: called err: ${error?.message}")
          callback(-1)
        }
      }
    }
  }

  override fun getDecodeAction(device: DeviceClient, callback: ResultCallback) {
    device.getProperty(Property.create(Property.DEVICE_LOCAL_DECODE_ACTION)) { error, property ->
      when {
        error == null && property != null -> {
          // The decode-action setting is a single byte of flags, handed back as a Byte.
          val actions = property.byte
          Log.d("App", "ISdkIntegrator.getDecodeAction: actions: $actions")
          callback(actions)
        }
        else -> {
          Log.d("App", "ISdkIntegrator.getDecodeAction: error: ${error?.message}")
          callback(null)
        }
      }
    }
  }

  override fun setDecodeAction(device: DeviceClient, actions: Byte, enable: Boolean, callback: ResultCallback) {
    // Read-modify-write: the current flag byte is fetched first so that only the requested bits
    // change.
    device.getProperty(Property.create(Property.DEVICE_LOCAL_DECODE_ACTION)) { error, property ->
      when {
        error == null && property != null -> {
          val currentSetting = property.byte.toInt()
          val requiredSetting = actions.toInt()
          // With single-bit flags, current 0b0101 and actions 0b0010 with enable give 0b0111, and
          // current 0b0111 with disable clears the bit via xor to 0b0101; when the bit is already
          // in the requested state, true is reported and no write is made.
          val actual = when {
            enable && currentSetting.and(requiredSetting) == 0 -> {
              // activate feature required
              currentSetting.or(requiredSetting)
            }
            else -> {
              if (enable || currentSetting.and(requiredSetting) == 0) {
                // deactivate feature not required
                callback(true)
                return@getProperty
              }

              // deactivate feature required
              currentSetting.xor(requiredSetting)
            }
          }

          device.setProperty(Property.create(Property.DEVICE_LOCAL_DECODE_ACTION, actual.toByte())) { error2, result2 ->
            if (error2 != null) {
              Log.d("App", "ISdkIntegrator.setDecodeAction (2): result: " + error2.message)
            }

            callback(error2 == null)
          }
        }
        else -> {
          Log.d("App", "ISdkIntegrator.setDecodeAction (1): result: " + error?.message)
          callback(false)
        }
      }
    }
  }

  override fun startBleDiscovery(manager: DeviceClient, durationInSeconds: Int) {
    // There is no callback, so the outcome of the discovery request is only logged and callers
    // cannot learn whether it started.
    manager.setProperty(Property.create(Property.START_DISCOVERY, durationInSeconds)) { error, property ->
      Log.d("App", "ISdkIntegrator.startBleDiscovery: $property result: ${error?.code}")
    }
  }

  override fun connectContactlessReader(manager: DeviceClient, readerUid: String) {
    manager.getProperty(Property.create(Property.FAVORITE)) { error, property ->
      if (error != null) return@getProperty
      // FAVORITE holds reader UIDs separated by semicolons; the new UID is appended, or becomes
      // the whole list when it is empty, so a plus b gives a;b. A UID already present is appended
      // again, and a failed read ends silently.
      val currentFavorites = property?.string

      val newFavorites = when {
        currentFavorites.isNullOrEmpty() -> readerUid
        else -> "$currentFavorites;$readerUid"
      }

      val newProperty = Property.create(
        Property.FAVORITE,
        newFavorites
      )
      manager.setProperty(newProperty) { _, result ->
        Log.d("App", "ISdkIntegrator.connectContactlessReader: result: ${result?.id}")
      }
    }
  }

  override fun disconnectContactlessReader(manager: DeviceClient, readerUid: String, callback: ResultCallback) {
    manager.getProperty(Property.create(Property.FAVORITE)) { error, property ->
      Log.d("App", "GET Favorites result ${error?.code}")
      if (error != null) {
        callback(false)
        return@getProperty
      }

      // Remove the readerUid from the property (semicolon separated list)
      val favoritesString = property?.string

      // Early return if the string value is null or empty
      if (favoritesString.isNullOrEmpty()) {
        Log.d("App", "Favorites is empty. Nothing to remove.")
        callback(true)
        return@getProperty
      }

      // Every entry equal to readerUid is dropped, so a;b;c without b gives a;c, while an empty
      // segment from a doubled separator survives the filter.
      val favoritesList = favoritesString.split(";").filter { it != readerUid }
      val favorites = favoritesList.joinToString(";")

      // The write happens only when the list changed, so removing an absent UID makes no second
      // request and still reports true.
      if (favorites != favoritesString) {
        Log.d("App", "Changing favorites from $favoritesString$favorites")

        manager.setProperty(Property.create(Property.FAVORITE, favorites)) { error, result ->
          Log.d("App", "SET Favorites result ${error?.code}")
          callback(error == null)
        }
      } else {
        Log.d("App", "Reader UID not in favorites. Nothing to remove.")
        callback(true)
      }
    }
  }

  override fun disconnect(device: DeviceClient, callback: ResultCallback) {
    // Uses the same disconnect property as setKeyboardMode, but here the caller waits for the
    // reply.
    device.setProperty(Property.create(Property.DEVICE_DISCONNECT, 0.toByte())) { error, result ->
      if (error != null) {
        Log.d("App", "ISdkIntegrator.disconnect: result: ${error.message}")
      }

      callback(error == null)
    }
  }

  override fun detectScannerMode(uuids: List<UUID>): ScannerMode? {
    for (mi in uuids) {
      Log.d("App", "detectScannerMode - ${mi}")
    }

    val appModeUUID= UUID.fromString("")
    val keyboardModeUUID = UUID.fromString("")
    val mfiModeUUID = UUID.fromString("")

    // Checks run in a fixed priority, App then Keyboard then MFI, so a list advertising several
    // mode UUIDs resolves to the first match, and with none of them null is returned.
    if (uuids.any { it.compareTo(appModeUUID) == 0 }) {
      Log.d("App", "detectScannerMode -> App")
      return ScannerMode.App
    }

    if (uuids.any { it.compareTo(keyboardModeUUID) == 0 }) {
      Log.d("App", "detectScannerMode -> Keyboard")
      return ScannerMode.Keyboard
    }

    if (uuids.any { it.compareTo(mfiModeUUID) == 0 }) {
      Log.d("App", "detectScannerMode -> MFI")
      return ScannerMode.MFI
    }

    Log.d("App", "detectScannerMode -> Unknown")
    return null
  }
}
