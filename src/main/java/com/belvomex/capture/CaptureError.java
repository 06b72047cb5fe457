/*
 * Holds the numeric status codes and message texts used across Capture, and a small immutable
 * error value pairing a code with a message. SKTSUCCESS and SKTNOERROR classify raw long status
 * codes, and the constructors build error values either directly or from an RpcError. Equality and
 * hashing look only at the code.
 */
package com.belvomex.capture;

import com.belvomex.capture.jrpc.RpcError;

public class CaptureError {
  /**
   * Zero means no error, positive values are non-failure outcomes and negative values are
   * failures. SKTSUCCESS depends on this sign split.
   */
  public static final long ESKT_NOERROR = 0L;
  public static final long ESKT_WAITTIMEOUT = 1L;
  public static final long ESKT_ALREADYDONE = 2L;
  public static final long ESKT_PENDING = 3L;
  public static final long ESKT_STILLPENDING = 4L;
  public static final long ESKT_CREATED = 5L;
  public static final long ESKT_TESTFAILED = -1L;
  public static final long ESKT_NOTENOUGHMEMORY = -2L;
  public static final long ESKT_UNABLECREATELOCK = -3L;
  public static final long ESKT_UNABLELOCK = -4L;
  public static final long ESKT_UNABLEUNLOCK = -5L;
  public static final long ESKT_LISTEMPTY = -6L;
  public static final long ESKT_UNABLECREATEEVENT = -7L;
  public static final long ESKT_UNABLESETEVENT = -8L;
  public static final long ESKT_UNABLERESETEVENT = -9L;
  public static final long ESKT_EVENTNOTCREATED = -10L;
  public static final long ESKT_INVALIDHANDLE = -11L;
  public static final long ESKT_UNABLECREATETHREAD = -12L;
  public static final long ESKT_THREADALREADYCREATED = -13L;
  public static final long ESKT_THREADSTILLRUNNING = -14L;
  public static final long ESKT_NOTSUPPORTED = -15L;
  public static final long ESKT_PENDINGOPERATIONNOTCOMPLETED = -16L;
  public static final long ESKT_NOTFOUND = -17L;
  public static final long ESKT_INVALIDPARAMETER = -18L;
  public static final long ESKT_NOTINITIALIZED = -19L;
  public static final long ESKT_TIMEOUTOUTOFRANGE = -20L;
  public static final long ESKT_UNABLEINITIALIZE = -21L;
  public static final long ESKT_UNABLEDEINITIALIZE = -22L;
  public static final long ESKT_UNKNOWNCONFIGURATION = -23L;
  public static final long ESKT_INVALIDCONFIGURATION = -24L;
  public static final long ESKT_ALREADYEXISTING = -25L;
  public static final long ESKT_BUFFERTOOSMALL = -26L;
  public static final long ESKT_UNABLEOPENDEVICE = -27L;
  public static final long ESKT_UNABLECONFIGUREDEVICE = -28L;
  public static final long ESKT_UNABLECONVERTSTRING = -29L;
  public static final long ESKT_UNABLECOPYSTRING = -30L;
  public static final long ESKT_DEVICENOTOPEN = -31L;
  public static final long ESKT_NOTAVAILABLE = -32L;
  public static final long ESKT_UNABLEWRITEFILE = -33L;
  public static final long ESKT_UNABLEREADFILE = -34L;
  public static final long ESKT_WAITFAILED = -35L;
  public static final long ESKT_INVALIDCHECKSUM = -36L;
  public static final long ESKT_COMMANDDENIED = -37L;
  public static final long ESKT_COMMUNICATIONERROR = -38L;
  public static final long ESKT_RECEIVEUNEXPECTEDCOMMAND = -39L;
  public static final long ESKT_UNABLECREATEGUID = -40L;
  public static final long ESKT_INVALIDVALUE = -41L;
  public static final long ESKT_REQUESTTIMEDOUT = -42L;
  public static final long ESKT_INVALIDOPERATION = -43L;
  public static final long ESKT_WRONGPROTOCOL = -44L;
  public static final long ESKT_QUEUERESETED = -45L;
  public static final long ESKT_EXCEEDINGMTUSIZE = -46L;
  public static final long ESKT_NOTHINGTOLISTEN = -47L;
  public static final long ESKT_OUTDATEDVERSION = -48L;
  public static final long ESKT_INVALIDXMLTAG = -49L;
  public static final long ESKT_UNABLEREGISTERFORHIDCHANGES = -50L;
  public static final long ESKT_UNABLERETRIEVEMESSAGE = -51L;
  public static final long ESKT_SYNTAXERROR = -52L;
  public static final long ESKT_UNABLEOPENFILE = -53L;
  public static final long ESKT_UNABLERETRIEVEPATH = -54L;
  public static final long ESKT_UNABLECREATEDIRECTORY = -55L;
  public static final long ESKT_UNABLEDELETEFILE = -56L;
  public static final long ESKT_UNABLEDELETEDIRECTORY = -57L;
  /**
   * The numbering has gaps, for example -58 and -59 are not defined here, so code values cannot be
   * assumed to run without gaps.
   */
  public static final long ESKT_UNABLEREADMODEMSTATUS = -60L;
  public static final long ESKT_UNABLEGETCLASSDEVICES = -61L;
  public static final long ESKT_UNABLEGETDEVICEINTERFACE = -62L;
  public static final long ESKT_FILENOTFOUND = -63L;
  public static final long ESKT_FILEACCESSDENIED = -64L;
  public static final long ESKT_UNABLEREADHIDINFO = -70L;
  public static final long ESKT_CONFLICTPROFILE = -80L;
  public static final long ESKT_DELETECURRENTPROFILE = -81L;
  public static final long ESKT_UNABLEINITIALIZEDATAEDITING = -82L;
  public static final long ESKT_UNKNOWNDATAEDITINGOPERATION = -83L;
  public static final long ESKT_INCORRECTNUMBEROFPARAMETERS = -84L;
  public static final long ESKT_INVALIDFORMAT = -85L;
  public static final long ESKT_INVALIDVERSION = -86L;
  public static final long ESKT_SERVICENOTCOMMUNICATING = -87L;
  /**
   * These two are positive even though they are listed among the negative codes, so SKTSUCCESS
   * treats them as success.
   */
  public static final long ESKT_NODATA = 6L;
  public static final long ESKT_DEPRECATED = 7L;
  public static final long ESKT_OVERLAYVIEWNOTSET = -90L;
  public static final long ESKT_CANCEL = -91L;
  public static final long ESKT_EXPIRED = -92L;
  public static final long ESKT_INVALIDAPPINFO = -93L;
  public static final long ESKT_BLEGATT = -94L;
  public static final long ESKT_FAVORITENOTEMPTY= -95L;
  public static final long ESKT_LOCATIONPERMISSIONMISSING = -96L;
  public static final long ESKT_UNABLETOCOMPLETEOPERATION = -97L;
  public static final long ESKT_LOCATIONSERVICEDISABLED = -98L;
  public static final long ESKT_BLUETOOTHPERMISSIONMISSING = -99L;

  // Capture specific errors
  public static final int COMPANION_NOT_UPGRADED = -586;
  /**
   * These are int rather than long, and they lie far below the ESKT_ range, so they do not overlap
   * it.
   */
  public static final int COMPANION_NOT_INSTALLED = -587;
  public static final int CAPTURE_CLIENT_CLOSED = -588;
  public static final int CAPTURE_MISSING_CONTEXT = -589;
  public static final int CAPTURE_INVALID_CLIENT_HANDLE = -590;

  // Capture client errors
  public static final int SERVICE_NOT_RUNNING = -32500;

  /**
   * UNABLE_TO_PARSE_RESPONSE is positive. BLUETOOTH_NOT_ENABLED has the same value as
   * ESKT_NOTHINGTOLISTEN, and because equality uses only the code, errors built with either value
   * compare equal.
   */
  public static final int UNABLE_TO_PARSE_RESPONSE = 123;
  public static final int BLUETOOTH_NOT_ENABLED = -47;

  public static final String MSG_COMAPNION_NOT_UPGRADED =
      "Unable to start Companion Service. Upgrade Companion from Play Store";
  public static final String MSG_BLUETOOTH_PERMISSION_MISSING =
      "Bluetooth permission is not granted";
  public static final String MSG_CLEARTEXT_NOT_ENABLED =
      "Cleartext traffic to localhost is not enabled";
  public static final String MSG_MISSING_CONTEXT = "Context is required while building CaptureExtension";
  public static final String MSG_MISSING_APP_KEY = "Missing appkey";
  public static final String MSG_INVALID_CLIENT_HANDLE = "Invalid client handle. Client handle is available as a result of opening Capture";
  public static final String MSG_CAPTURE_CLIENT_CLOSED = "Capture client is closed";
  public static final String MSG_SOCKET_CAM_STATUS_INVALID_PARAM = "Invalid parameter. SocketCamStatus should be from 1 to 4";
  public static final String MSG_NOT_SUPPORTED = "Property not supported";

  /**
   * Both fields are fixed at construction. Two errors with the same code but different messages
   * are equal and hash alike.
   */
  private final int code;
  private final String message;

  public CaptureError(final int code, final String message) {
    this.code = code;
    this.message = message;
  }

  public int getCode() {
    return code;
  }

  public String getMessage() {
    return message;
  }

  /**
   * Returns true for ESKT_NOERROR and every positive code. For example, ESKT_PENDING (3) passes
   * and ESKT_TESTFAILED (-1) fails. It takes a long, so the ESKT_ constants can be passed
   * directly.
   */
  public static boolean SKTSUCCESS(final long errorCode) {
    return errorCode >= ESKT_NOERROR;
  }

  /**
   * This is stricter than SKTSUCCESS: only exactly 0 passes, so ESKT_PENDING (3) returns false
   * here although SKTSUCCESS returns true.
   */
  public static boolean SKTNOERROR(final long errorCode) {
    return errorCode == ESKT_NOERROR;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    // Comparing with getClass rather than instanceof means an instance of a subclass never equals
    // a plain CaptureError.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final CaptureError that = (CaptureError) o;

    return code == that.code;
  }

  @Override
  public int hashCode() {
    // Using the code itself as the hash stays consistent with equals, which compares only the
    // code.
    return code;
  }

  /**
   * Copies the code and message of the RPC error, so equality with another CaptureError depends
   * only on the RPC code.
   */
  public CaptureError(final RpcError error) {
    this(error.getCode(), error.getMessage());
  }
}
