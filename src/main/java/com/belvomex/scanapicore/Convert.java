/*
 * Translates between the Capture object model (Event, Property, Device, DecodedData, DataSource,
 * Version, Notification, RpcError) and the legacy ScanAPI structures in SktScanTypes, in both
 * directions. Outgoing Capture events first get a ScanAPI message id from one table and, where an
 * event is carried, an event id from a second table. Incoming messages go through
 * toCaptureEventFromSktScan, which returns an ErrorOrResponse holding either a numeric error or a
 * Capture Event. Payloads are picked by a numeric type code whose values differ between events and
 * properties. Byte arrays are masked to 8 bits both ways, and version fields use
 * MathUtils.hexFromDec going out and decFromHex coming back.
 */
package com.belvomex.scanapicore;

import com.belvomex.capture.Event;
import com.belvomex.capture.Notification;
import com.belvomex.capture.Property;
import com.belvomex.capture.jrpc.RpcError;
import com.belvomex.capture.types.DataSource;
import com.belvomex.capture.types.DecodedData;
import com.belvomex.capture.types.Device;
import com.belvomex.capture.types.Version;
import com.belvomex.scanapi.ISktScanArray;
import com.belvomex.scanapi.ISktScanDecodedData;
import com.belvomex.scanapi.ISktScanEvent;
import com.belvomex.scanapi.ISktScanMsg;
import com.belvomex.scanapi.ISktScanObject;
import com.belvomex.scanapi.ISktScanProperty;
import com.belvomex.scanapi.ISktScanSymbology;
import com.belvomex.scanapi.ISktScanVersion;
import com.belvomex.utils.CastUtils;
import com.belvomex.utils.ErrorOrResponse;
import com.belvomex.utils.MathUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Convert {

    /**
     * Traces event and message ids only at FINEST, so it logs nothing at the default logging
     * level.
     */
    private final static Logger LOGGER = Logger.getLogger(Convert.class.getName());


    /**
     * Throws even when reached through reflection, so the class only ever serves as a holder of
     * static converters.
     */
    private Convert() {
        throw new UnsupportedOperationException("Util class. Do not instantiate!");
    }

    /**
     * Narrows each char of legacy decoded data with CastUtils.toByte. The output has the same
     * length as the input, so an empty input gives an empty array.
     */
    private static byte[] bytesFromChars(char[] data) {
        byte[] output = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            output[i] = CastUtils.toByte(data[i]);
        }
        return output;
    }

    /**
     * Writes a Capture event into an existing scan object in place and returns the same instance.
     * The object must be a TSktScanObject whose message event is a TSktScanEvent, or the casts
     * throw ClassCastException. MsgID is set before the event id is mapped. A Capture id with no
     * event mapping, such as 1 or 11, therefore throws IllegalArgumentException after MsgID has
     * already been changed.
     */
    public static ISktScanObject setEventToScanObject(
            ISktScanObject object, Event event) {
        ISktScanMsg msg = object.getMessage();
        SktScanTypes.TSktScanEvent eventStruct =
                (SktScanTypes.TSktScanEvent)msg.getEvent();

        TSktScanObject scanObject = (TSktScanObject)object;
        scanObject.Msg.MsgID = sktScanMsgIdFromCaptureEventId(event.id);
        eventStruct.ID = sktScanEventIdFromCaptureEventId(event.id);

        SktScanTypes.TSktEventData data = eventStruct.Data;
        // Event type codes are 4 string, 1 byte, 2 int, 3 array, 5 decoded data and 6 device. Any
        // other code, 0 included, keeps the type but leaves every payload field as it was.
        data.Type = event.type;
        switch (data.Type) {
            case 4:
                data.String = toSktScanFromCapture(event.getString());
                break;

            case 1:
                data.Byte = (char) event.getByte();
                break;

            case 2:
                data.Ulong = event.getInt();
                break;

            case 3:
                data.Array = toSktScanFromCapture(event.getArray());
                break;

            case 5:
                data.DecodedData = toSktScanFromCapture(event.getDecodedData());
                break;

            case 6:
                data.Device = toSktScanFromCapture(event.getDevice());
                break;

            default:
                break;
        }
        return object;
    }

    /**
     * Fills the property struct of an existing scan object in place, copying id and type unchanged
     * with no id mapping, unlike events. Property type codes differ from event codes: 5 string, 2
     * byte, 3 int, 4 array, 7 data source and 6 version. Any other type sets no payload.
     */
    public static ISktScanObject setPropertyToScanObject(
            ISktScanObject object, Property property) {
        SktScanTypes.TSktScanProperty propertyStruct =
                (SktScanTypes.TSktScanProperty)object.getProperty();

        propertyStruct.ID = property.id;
        propertyStruct.Type = property.type;

        switch (propertyStruct.Type) {
            case 5:
                propertyStruct.String = toSktScanFromCapture(property.getString());
                break;

            case 2:
                propertyStruct.Byte = (char) property.getByte();
                break;

            case 3:
                propertyStruct.Ulong = property.getInt();
                break;

            case 4:
                propertyStruct.Array = toSktScanFromCapture(property.getArray());
                break;

            case 7:
                propertyStruct.Symbology =
                        toSktScanFromCapture(property.getDataSource());
                break;

            case 6:
                propertyStruct.Version = toSktScanFromCapture(property.getVersion());
                break;

            default:
                break;
        }
        return object;
    }

    // Maps a Capture event id to the legacy ScanAPI event id.
    private static int sktScanEventIdFromCaptureEventId(int id) {
        // Capture ids 4 to 10 map to 0 to 6, and 13 and 14 map to 7 and 8. Ids 11 and 12 are
        // handled by the message table instead and, like every other unlisted id, throw here. The
        // two-argument toCaptureEventFromSktScan reverses this for every legacy id except 6.
        switch (id) {
            case 4:
                return 0;

            case 5:
                return 1;

            case 6:
                return 2;

            case 7:
                return 3;

            case 8:
                return 4;

            case 9:
                return 5;

            case 10:
                return 6;

            case 13:
                return 7;

            case 14:
                return 8;

            default:
                throw new IllegalArgumentException(
                        String.format("Unknown event id (%d)", id));
        }
    }

    // Maps a Capture event id to the legacy ScanAPI message id.
    private static int sktScanMsgIdFromCaptureEventId(int id) {
        LOGGER.log(Level.FINEST,
                "Convert : sktScanMsgIdFromCaptureEventId : id = " + id);

        // Ids 1, 2 and 3 pass through unchanged, and 11 and 12 become 7 and 8. Every other id,
        // including all event ids, becomes 6, the message that carries an event. The
        // single-argument toCaptureEventFromSktScan reverses 1, 2, 6, 7 and 8 but has no case for
        // 3.
        switch (id) {
            case 1:
                return 1;

            case 2:
                return 2;

            case 3:
                return 3;

            case 11:
                return 7;

            case 12:
                return 8;

            default:
                return 6;
        }
    }

    /**
     * The device type is narrowed through CastUtils.to32Bits, and guid and name are passed as the
     * message returns them.
     */
    private static Device toCaptureDeviceFromSktScan(ISktScanMsg msg) {
        return new Device(CastUtils.to32Bits(msg.getDeviceType()),
                msg.getDeviceGuid(),
                msg.getDeviceName());
    }

    /**
     * Null input throws rather than returning an Error, and message ids other than 1, 2, 6, 7 and
     * 8 throw UnsupportedOperationException. Only message 6 can yield an Error value, through the
     * two-argument overload. For example, message 7 becomes Capture event 11 carrying the
     * message's device.
     */
    public static ErrorOrResponse<Long, Event> toCaptureEventFromSktScan(
            ISktScanObject object) {
        if (object == null) {
            throw new IllegalArgumentException("ScanObject cannot be null");
        }

        LOGGER.log(Level.FINEST,
                "Convert : toCaptureEventFromSktScan : id = " + object.getMessage().getID());

        ISktScanMsg msg = object.getMessage();
        switch (msg.getID()) {
            case 1:
                return new ErrorOrResponse.Response<>(
                        Event.create(1,
                                toCaptureDeviceFromSktScan(msg)));

            case 2:
                return new ErrorOrResponse.Response<>(
                        Event.create(2,
                                toCaptureDeviceFromSktScan(msg)));

            case 6:
                return toCaptureEventFromSktScan(msg, msg.getEvent());

            case 7:
                return new ErrorOrResponse.Response<>(
                        Event.create(11,
                                toCaptureDeviceFromSktScan(msg)));

            case 8:
                return new ErrorOrResponse.Response<>(
                        Event.create(12,
                                toCaptureDeviceFromSktScan(msg)));

            default:
                throw new UnsupportedOperationException(
                        "The event type has not been implemented yet!");
        }
    }

    /**
     * Builds a Capture property from a legacy one by type code, and types 0 and 1 carry no value.
     * Type 3 is cast to int, which keeps the low 32 bits of a wider value. Type 4 has each array
     * element masked to 0..255, type 5 is unwrapped to a plain String, and types 6 and 7 convert
     * the version and the symbology. Enum type 8 and unknown types throw RuntimeException.
     */
    public static Property toCaptureFromSktScan(ISktScanProperty property) {
        switch (property.getType()) {
            case 0:
            case 1:
                return Property.create(property.getID());

            case 2:
                return Property.create(property.getID(),
                        (byte) property.getByte());

            case 3:
                return Property.create(
                        property.getID(),
                        (int) property.getUlong());

            case 4:
                return Property.create(property.getID(),
                        toListFromSktScanArray(property.getArray()));

            case 5:
                return Property.create(property.getID(),
                        property.getString().getValue());

            case 6:
                return Property.create(property.getID(),
                        toCaptureFromSktScan(property.getVersion()));

            case 7:
                return Property.create(property.getID(),
                        toCaptureFromSktScan(property.getSymbology()));

            case 8:
                throw new RuntimeException("Not supported. " +
                        "Properties of type Enum are not used in the public API " +
                        "and are therefore not supported by the legacy client");

            case 9:
                // Only the SoftScan property is accepted as an object property
                if (property.getID() != 590105) {
                    throw new RuntimeException("Not supported." +
                            " The legacy client does not support SoftScan.");
                }
                return Property.create(property.getID(), new Object());

            default:
                throw new RuntimeException(
                        "Property must be of a known type");
        }
    }


    /**
     * Sets message id 5 on the object in place, while toSetComplete uses 4. Both cast to
     * TSktScanObject, so any other implementation throws ClassCastException.
     */
    public static void toGetComplete(ISktScanObject scanObject) {
        TSktScanObject object = (TSktScanObject)scanObject;
        object.Msg.MsgID = 5;

    }

    /**
     * Masks each char to its low 8 bits, so {0x41, 0x1FF} gives [65, 255]. Adding at index i
     * appends, because i always equals the current list size, and an empty array gives an empty
     * list.
     */
    private static List<Integer> toListFromSktScanArray(ISktScanArray array) {
        List<Integer> output = new ArrayList<>();
        char[] value = array.getValue();
        for (int i = 0; i < value.length; i++) {
            output.add(i, value[i] & 0xff);
        }
        return output;
    }

    public static void toSetComplete(ISktScanObject scanObject) {
        TSktScanObject object = (TSktScanObject)scanObject;
        object.Msg.MsgID = 4;
    }

    /**
     * Converts a Capture event to a legacy ScanAPI event.
     *
     * @param event the capture event
     * @return the legacy event
     */
    public static SktScanTypes.TSktScanEvent toSktScanEventFromCapture(Event event) {
        SktScanTypes.TSktScanEvent eventStruct = new SktScanTypes.TSktScanEvent();
        // This lookup throws IllegalArgumentException for any Capture id without an event mapping,
        // before any field is set.
        int id = Convert.sktScanEventIdFromCaptureEventId(event.getId());
        if (id >= 0) {
            eventStruct.ID = id;
            // Types 1, 2, 4 and 5 replace Data through the SktScanUtils.createEventData overloads,
            // and type 0 only marks the existing Data as carrying no value. Array (3) and device
            // (6) throw here, although setEventToScanObject accepts them.
            switch (event.getType()) {
                case 0:
                    eventStruct.Data.Type = 0;
                    break;

                case 1:
                    eventStruct.Data = SktScanUtils.createEventData(
                            event.getByte());
                    break;

                case 2:
                    eventStruct.Data = SktScanUtils.createEventData(
                            event.getInt());
                    break;

                case 4:
                    eventStruct.Data = SktScanUtils.createEventData(
                            event.getString());
                    break;

                case 5:
                    eventStruct.Data = SktScanUtils.createEventData(
                            event.getDecodedData());
                    break;

                default:
                    String message = String.format("Event data type (%d) is not supported yet",
                            event.getType());
                    throw new UnsupportedOperationException(message);
            }
        }

        return eventStruct;
    }

    public static ISktScanObject toSktScanFromCapture(Notification notification) {
        // Only the notification's event is used; the message id and its payload come from
        // toSktScanMsgFromCapture.
        TSktScanObject object = new TSktScanObject();
        object.Msg = toSktScanMsgFromCapture(notification.event);
        return object;
    }

    /**
     * Wraps an RPC error as message 6 with event id 0 and a string payload, for example "Error:
     * code = -5 message = timeout". The two-argument toCaptureEventFromSktScan turns event id 0
     * back into an Error using the message's result, not this text.
     */
    public static ISktScanObject toSktScanFromCaptureError(RpcError rpcError) {
        TSktScanObject sktScanObject = new TSktScanObject();

        SktScanTypes.TSktScanMsg sktScanMsg = new SktScanTypes.TSktScanMsg();
        sktScanMsg.MsgID = 6;

        SktScanTypes.TSktScanEvent sktScanEvent = new SktScanTypes.TSktScanEvent();
        sktScanEvent.ID = 0;
        sktScanEvent.Data = SktScanUtils.
                createEventData("Error: code = " +
                        rpcError.getCode() +
                        " message = " +
                        rpcError.getMessage());

        sktScanMsg.Event = sktScanEvent;

        sktScanObject.Msg = sktScanMsg;
        return sktScanObject;
    }

    /**
     * Attaches a device for messages 1, 2, 7 and 8 and an event for message 6. Message 3 gets
     * neither, so Device and Event are both left unset.
     */
    public static SktScanTypes.TSktScanMsg
    toSktScanMsgFromCapture(Event captureEvent) {

        SktScanTypes.TSktScanMsg msg = new SktScanTypes.TSktScanMsg();
        msg.MsgID = sktScanMsgIdFromCaptureEventId(captureEvent.getId());

        switch (msg.MsgID) {
            case 1:
            case 2:
            case 7:
            case 8:
                msg.Device =
                        toSktScanFromCapture(captureEvent.getDevice());
                break;

            case 6:
                msg.Event = toSktScanEventFromCapture(captureEvent);
                break;
        }

        return msg;
    }

    /**
     * Copies type, guid and name field by field into a new struct, mirroring
     * toCaptureDeviceFromSktScan except for that method's to32Bits narrowing.
     */
    public static SktScanTypes.TSktScanDevice
    toSktScanFromCapture(Device captureDevice) {

        SktScanTypes.TSktScanDevice device =
                new SktScanTypes.TSktScanDevice();

        device.DeviceType = captureDevice.type;
        device.Guid = captureDevice.guid;
        device.szDeviceName = captureDevice.name;

        return device;
    }

    /**
     * Uses the same type dispatch as setPropertyToScanObject, but on a fresh struct. Types without
     * a case leave only ID and Type set.
     */
    public static SktScanTypes.TSktScanProperty
    toSktScanFromCapture(Property captureProperty) {

        SktScanTypes.TSktScanProperty property =
                new SktScanTypes.TSktScanProperty();
        property.ID = captureProperty.id;
        property.Type = captureProperty.type;

        switch (property.Type) {
            case 5:
                property.String =
                        toSktScanFromCapture(captureProperty.getString());
                break;
            case 2:
                property.Byte = (char) captureProperty.getByte();
                break;
            case 3:
                property.Ulong = captureProperty.getInt();
                break;
            case 4:
                property.Array = toSktScanFromCapture(captureProperty.getArray());
                break;
            case 7:
                property.Symbology =
                        toSktScanFromCapture(captureProperty.getDataSource());
                break;
            case 6:
                property.Version =
                        toSktScanFromCapture(captureProperty.getVersion());
                break;
        }

        return property;

    }

    /**
     * Legacy event ids map back as 1 to 5, 2 to 6, 3 to 7, 4 to 8, 5 to 9, 7 to 13 and 8 to 14,
     * each wrapped in a Response. Id 0 becomes an Error carrying the message's result code. Id 6
     * and any unknown id become an Error of -999, so this overload never throws for an unexpected
     * id.
     */
    public static ErrorOrResponse<Long, Event>
    toCaptureEventFromSktScan(ISktScanMsg msg,
                              ISktScanEvent sktScanEvent) {

        Event captureEvent;
        LOGGER.log(Level.FINEST,
                "toCaptureEventFromSktScan : id " + sktScanEvent.getID());

        switch (sktScanEvent.getID()) {
            case 0:
                return new ErrorOrResponse.Error<>(msg.getResult());
            case 1:

                ISktScanDecodedData sktScanDecodedData =
                        sktScanEvent.getDataDecodedData();
                // A zero result keeps the symbology id, name and data bytes. Any other result
                // builds DecodedData from the result alone, matching how
                // toSktScanFromCapture(DecodedData) blanks those fields.
                if (sktScanDecodedData.getResult() == 0L) {
                    captureEvent = Event.create(5,
                            DecodedData.create(
                                    sktScanDecodedData.getSymbologyID(),
                                    sktScanDecodedData.getSymbologyName(),
                                    bytesFromChars(sktScanDecodedData.getData())));
                } else {
                    captureEvent = Event.create(5,
                            DecodedData.create(
                                    sktScanDecodedData.getResult()));
                }

                break;
            case 2:
                captureEvent = Event.create(6,
                        CastUtils.to32Bits(sktScanEvent.getDataLong()));
                break;
            case 3:
                captureEvent = Event.create(7, CastUtils.toByte(sktScanEvent.getDataByte()));
                break;
            case 4:
                captureEvent = Event.create(8,
                        CastUtils.to32Bits(sktScanEvent.getDataLong()));
                break;
            case 5:
                captureEvent = Event.create(9);
                break;
            case 7:
                captureEvent = Event.create(13,
                        sktScanEvent.getDataString());
                break;
            case 8:
                captureEvent = Event.create(14);
                break;

            default:
                // Unknown ids are reported through the Error side rather than by an exception.
                return new ErrorOrResponse.Error<>((long)-999);

        }

        return new ErrorOrResponse.Response<>(captureEvent);
    }

    /**
     * Every field except build passes through MathUtils.decFromHex, and build is copied unchanged.
     * toSktScanFromCapture(Version) applies hexFromDec to the same eight fields.
     */
    private static Version
    toCaptureFromSktScan(ISktScanVersion sktScanVersion) {
        return Version.create(MathUtils.decFromHex(
                sktScanVersion.getMajor()),
                MathUtils.decFromHex(sktScanVersion.getMiddle()),
                MathUtils.decFromHex(sktScanVersion.getMinor()),
                sktScanVersion.getBuild(),
                MathUtils.decFromHex(sktScanVersion.getYear()),
                MathUtils.decFromHex(sktScanVersion.getMonth()),
                MathUtils.decFromHex(sktScanVersion.getDay()),
                MathUtils.decFromHex(sktScanVersion.getHour()),
                MathUtils.decFromHex(sktScanVersion.getMinute()));
    }

    /**
     * Keeps only the low 8 bits of each element's intValue, so [300, -1] becomes {44, 255}. The
     * length given to setValue equals the list size, and an empty list gives a zero-length array.
     */
    public static <T extends Number> SktScanTypes.TSktScanArray
    toSktScanFromCapture(List<T> list) {

        SktScanTypes.TSktScanArray array = new SktScanTypes.TSktScanArray();
        int length = list.size();

        char[] value = new char[length];
        for (int i = 0; i < length; i++) {
            value[i] = (char)(list.get(i).intValue() & 0xff);
        }
        array.setValue(value, length);
        return array;
    }

    /**
     * Takes id, name and status straight from the legacy symbology.
     */
    public static DataSource
    toCaptureFromSktScan(ISktScanSymbology symbology) {
        return DataSource.create(symbology.getID(), symbology.getName(),
                symbology.getStatus());
    }

    /**
     * Wraps a plain String in a new legacy string struct through setValue.
     */
    public static SktScanTypes.TSktScanString toSktScanFromCapture(String str) {
        SktScanTypes.TSktScanString scanString = new SktScanTypes.TSktScanString();
        scanString.setValue(str);
        return scanString;

    }

    /**
     * Copies id and status, and wraps the name through the String overload.
     */
    public static SktScanTypes.TSktScanSymbology
    toSktScanFromCapture(DataSource dataSource) {
        SktScanTypes.TSktScanSymbology scanSymbology = new SktScanTypes.TSktScanSymbology();
        scanSymbology.ID = dataSource.getId();
        scanSymbology.Status = dataSource.getStatus();
        scanSymbology.Name = toSktScanFromCapture(dataSource.getName());
        return scanSymbology;
    }

    /**
     * The result is always copied. With result 0, the text, symbology id and name come from the
     * decoded data and its data source. With any other result they become empty strings and 0, and
     * the data source is never read.
     */
    public static SktScanTypes.TSktScanDecodedData
    toSktScanFromCapture(DecodedData decodedData) {
        SktScanTypes.TSktScanDecodedData scanDecodedData = new SktScanTypes.TSktScanDecodedData();
        long result = decodedData.getResult();
        scanDecodedData.Result.setValue(result);
        if (result == 0L) {
            scanDecodedData.String.setValue(decodedData.getString());
            scanDecodedData.SymbologyID = decodedData.getDataSource().getId();
            scanDecodedData.SymbologyName.setValue(decodedData.getDataSource().
                    getName());
        } else {
            scanDecodedData.String.setValue("");
            scanDecodedData.SymbologyID = 0;
            scanDecodedData.SymbologyName.setValue("");
        }
        return scanDecodedData;
    }

    /**
     * Applies hexFromDec to every field except build, which is copied as is; this reverses the
     * ISktScanVersion conversion above.
     */
    public static SktScanTypes.TSktScanVersion toSktScanFromCapture(Version version) {
        SktScanTypes.TSktScanVersion scanVersion = new SktScanTypes.TSktScanVersion();
        scanVersion.wMajor = MathUtils.hexFromDec(version.major);
        scanVersion.wMiddle = MathUtils.hexFromDec(version.middle);
        scanVersion.wMinor = MathUtils.hexFromDec(version.minor);
        scanVersion.dwBuild = version.build;
        scanVersion.wYear = MathUtils.hexFromDec(version.year);
        scanVersion.wMonth = MathUtils.hexFromDec(version.month);
        scanVersion.wDay = MathUtils.hexFromDec(version.day);
        scanVersion.wHour = MathUtils.hexFromDec(version.hour);
        scanVersion.wMinute = MathUtils.hexFromDec(version.minute);
        return scanVersion;
    }


}
