/*
 * Mutable holders for ScanAPI values: single-value wrappers, a char array with its own count, and
 * records for decoded data, symbologies, versions, devices, events, messages and properties.
 * Records with nested holders create them along with themselves, so protocol code can fill a fresh
 * record field by field without allocating. Getters read straight from the public fields, and
 * getEvent, getDataDecodedData, getArray, getString, getVersion and getSymbology hand back the
 * nested objects themselves, so what one side writes the other sees on its next call. An event's
 * Data.Type code says which of its members carries the value.
 */
package com.belvomex.scanapicore;

import com.belvomex.scanapi.ISktScanArray;
import com.belvomex.scanapi.ISktScanDecodedData;
import com.belvomex.scanapi.ISktScanDevice;
import com.belvomex.scanapi.ISktScanEvent;
import com.belvomex.scanapi.ISktScanMsg;
import com.belvomex.scanapi.ISktScanProperty;
import com.belvomex.scanapi.ISktScanSymbology;
import com.belvomex.scanapi.ISktScanVersion;

/**
 * The ScanAPI structures. Fields are public, as the protocol and conversion code fill them
 * directly; the getters serve the scanapi interfaces.
 */
public final class SktScanTypes
{
    private SktScanTypes() {}

    public static class TSktScanBoolean
    {
        private boolean m_Value;

        public TSktScanBoolean( boolean value) { m_Value = value; }

        public boolean getValue() { return m_Value; }

        public void setValue( boolean value) { m_Value = value; }
    }

    public static class TSktScanInteger
    {
        private int m_Value;

        public TSktScanInteger( int value) { m_Value = value; }

        public int getValue() { return m_Value; }

        public void setValue( int value) { m_Value = value; }
    }

    public static class TSktScanLong
    {
        /**
         * Starts at 0: unlike the boolean and integer holders it has no constructor taking a
         * value.
         */
        private long m_Value;

        public long getValue() { return m_Value; }

        public void setValue( long value) { m_Value = value; }
    }

    public static class TSktScanString
    {
        public String m_Value = "";
        /**
         * Kept equal to m_Value's length only by setValue; code that assigns m_Value directly must
         * update it as well.
         */
        public int nLength;

        public String getValue() { return m_Value; }

        /**
         * A null value is kept as an empty string.
         */
        public void setValue( String value)
        {
            m_Value = value == null ? "" : value;
            // Counts UTF-16 chars, so "1234" gives 4 and a null argument gives 0.
            nLength = m_Value.length();
        }
    }

    public static class TSktScanArray implements ISktScanArray
    {
        public char[] pData = new char[0];
        /**
         * Number of chars of pData that are valid; when the fields are filled directly it may
         * differ from pData.length.
         */
        public int Size;

        /**
         * Only the first Size chars count.
         */
        @Override
        public char[] getValue()
        {
            // When the counts match, the internal array itself is returned, so later changes to it
            // show through; otherwise a copy of the first Size chars is made. For example, 8 chars
            // with Size 5 give a new 5-char array, and a Size above the length pads with zero
            // chars.
            return pData.length == Size ? pData : java.util.Arrays.copyOf( pData, Size);
        }

        @Override
        public void setValue( char[] value, int size)
        {
            // The caller's array is copied, so it may be reused. A size below its length
            // truncates, a larger one pads with zero chars, and a negative size throws.
            pData = java.util.Arrays.copyOf( value, size);
            Size = size;
        }
    }

    public static class TSktScanDecodedData implements ISktScanDecodedData
    {
        public TSktScanLong Result = new TSktScanLong();
        public TSktScanString String = new TSktScanString();
        public int SymbologyID;
        public TSktScanString SymbologyName = new TSktScanString();

        @Override public long getResult() { return Result.getValue(); }

        /**
         * Counted from m_Value rather than nLength, so it holds even when the text was assigned
         * directly.
         */
        @Override public int getDataSize() { return String.m_Value.length(); }

        /**
         * toCharArray gives a new array on each call; changing it leaves the record's text as it
         * is.
         */
        @Override public char[] getData() { return String.m_Value.toCharArray(); }

        @Override public java.lang.String getSymbologyName() { return SymbologyName.m_Value; }

        @Override public int getSymbologyID() { return SymbologyID; }
    }

    public static class TSktScanSymbology implements ISktScanSymbology
    {
        public int ID;
        public int Status;
        public TSktScanString Name = new TSktScanString();

        @Override public int getID() { return ID; }

        @Override public int getStatus() { return Status; }

        @Override public String getName() { return Name.getValue(); }
    }

    public static class TSktScanVersion implements ISktScanVersion
    {
        public int wMajor;
        public int wMiddle;
        public int wMinor;
        public int dwBuild;
        public int wYear;
        public int wMonth;
        public int wDay;
        public int wHour;
        public int wMinute;

        @Override public int getMajor() { return wMajor; }

        @Override public int getMiddle() { return wMiddle; }

        @Override public int getMinor() { return wMinor; }

        @Override public int getBuild() { return dwBuild; }

        @Override public int getYear() { return wYear; }

        @Override public int getMonth() { return wMonth; }

        @Override public int getDay() { return wDay; }

        @Override public int getHour() { return wHour; }

        @Override public int getMinute() { return wMinute; }
    }

    /**
     * hDevice is the device handle that opened the device, or null before it is opened.
     */
    public static class TSktScanDevice
    {
        public ISktScanDevice hDevice;
        public long DeviceType;
        public String Guid;
        public String szDeviceName;
    }

    /**
     * Type codes: 0 none, 1 byte, 2 ulong, 3 array, 4 string, 5 decoded data, 6 device.
     */
    public static class TSktEventData
    {
        public int Type;
        public char Byte;
        public long Ulong;
        /**
         * All members exist whatever Type says; readers must pick by Type, as the unused ones just
         * hold their empty defaults.
         */
        public TSktScanString String = new TSktScanString();
        public TSktScanArray Array = new TSktScanArray();
        public TSktScanDecodedData DecodedData = new TSktScanDecodedData();
        public TSktScanDevice Device = new TSktScanDevice();
    }

    public static class TSktScanEvent implements ISktScanEvent
    {
        public int ID;
        public TSktEventData Data = new TSktEventData();

        @Override public int getID() { return ID; }

        /**
         * Returns the live record, so a change made through it changes this event.
         */
        @Override public ISktScanDecodedData getDataDecodedData() { return Data.DecodedData; }

        @Override public long getDataLong() { return Data.Ulong; }

        @Override public char getDataByte() { return Data.Byte; }

        @Override public String getDataString() { return Data.String.m_Value; }
    }

    public static class TSktScanMsg implements ISktScanMsg
    {
        public int MsgID;
        public long Result;
        public TSktScanDevice Device = new TSktScanDevice();
        public TSktScanEvent Event = new TSktScanEvent();

        /**
         * Narrows MsgID to a byte: 200 comes back as -56, so ids above 127 read as negative.
         */
        @Override public byte getID() { return (byte) MsgID; }

        public void setMsgID( int id) { MsgID = id; }

        @Override public long getResult() { return Result; }

        public void setResult( long result) { Result = result; }

        @Override public String getDeviceName() { return Device.szDeviceName; }

        /**
         * The device setters write into the nested Device record, which getDeviceInterface also
         * reads from; assigning a new Device drops what they set.
         */
        public void setDeviceName( String name) { Device.szDeviceName = name; }

        @Override public String getDeviceGuid() { return Device.Guid; }

        public void setDeviceGuid( String guid) { Device.Guid = guid; }

        @Override public long getDeviceType() { return Device.DeviceType; }

        public void setDeviceType( long type) { Device.DeviceType = type; }

        @Override public ISktScanDevice getDeviceInterface() { return Device.hDevice; }

        @Override public TSktScanEvent getEvent() { return Event; }
    }

    public static class TSktScanProperty implements ISktScanProperty
    {
        public int ID;
        public int Type;
        /**
         * Given by the requester and copied into the answer.
         */
        public Object Context;
        public char Byte;
        public long Ulong;
        public TSktScanArray Array = new TSktScanArray();
        public TSktScanString String = new TSktScanString();
        public TSktScanVersion Version = new TSktScanVersion();
        public TSktScanSymbology Symbology = new TSktScanSymbology();

        @Override public int getID() { return ID; }

        public Object getContext() { return Context; }

        @Override public void setID( int id) { ID = id; }

        @Override public int getType() { return Type; }

        @Override public void setType( int type) { Type = type; }

        /**
         * Narrows the stored char to a byte, e.g. 200 gives -56. setByte masks with 0xff, so -56
         * is stored as 200 and the round trip keeps all eight bits.
         */
        @Override public byte getByte() { return (byte) Byte; }

        @Override public void setByte( byte value) { Byte = (char) (value & 0xff); }

        /**
         * Ulong has no setter here and is assigned directly.
         */
        @Override public long getUlong() { return Ulong; }

        /**
         * The array, string, version and symbology getters return the nested holders themselves,
         * for filling in place.
         */
        @Override public TSktScanArray getArray() { return Array; }

        @Override public TSktScanString getString() { return String; }

        @Override public TSktScanVersion getVersion() { return Version; }

        @Override public TSktScanSymbology getSymbology() { return Symbology; }
    }
}
