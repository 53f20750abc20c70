/*
 * Wraps a Bluetooth device and the bytes of its advertisement, and derives device properties from
 * those bytes when it is built. The constructor unboxes the given Byte[] into scanRecord and then
 * scans it for marker patterns. A 12-byte block that begins 0x03, 0x04 or 0x05 followed by 0x37
 * 0x73 is decoded in place, giving type, flag bits and, for 0x03 and 0x05, a record number. Blocks
 * whose second byte is 0xFF give a version number and sometimes a product ID. The setters can
 * later overwrite any parsed value without touching scanRecord.
 */
package com.quavidor.deltaviewlink.ui;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.util.ArrayList;

public class SelectedDevice
{
    private BluetoothDevice bluetoothDevice;
    private byte[] scanRecord;

    /**
     * Bit masks applied to the first decoded payload byte. Type keeps bits 2 to 6 unshifted, so it
     * is always a multiple of 4 from 0 to 124; for example 0x8B gives Type 8 with streamed,
     * serialized and calibrated all true.
     */
    private final int STREAM_MASK = 0b00000001;
    private final int SERIAL_MASK = 0b00000010;
    private final int CALIBR_MASK = 0b10000000;
    private final int VOLTAG_MASK = 0b01111100;

    private int Type = 0;
    private int RecordNo = 0;
    private int VersionNo = 0;
    private int ProductID = 0;

    private boolean Serialized = false;
    private boolean Streamed = false;
    private boolean Calibrated = false;
    private boolean isLED = false;
    private  boolean isLED18080=false;
    private String serialNumber;

    private boolean fakeActivityRevM;

    /**
     * Receives arrays through addRecord in call order; duplicates and repeated references are kept
     * as given.
     */
    private ArrayList<byte[]> recordList = new ArrayList<byte[]>();

    ArrayList<Integer> FakeActivityValues = new ArrayList<>();
    ArrayList<Integer> LedDispActivityValues = new ArrayList<>();

    private Byte[] scanRecordByte;

    /**
     * The order matters: parseScanRecord reads scanRecord, which exists only after
     * ByteTobyteScanRecord has copied it.
     */
    SelectedDevice(BluetoothDevice _bluetoothDevice, Byte[] _scanRecord)
    {
        bluetoothDevice = _bluetoothDevice;
        scanRecordByte = _scanRecord;
        initializeValueArrayLists();
        ByteTobyteScanRecord();
        parseScanRecord();
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }

    /**
     * Replaces the array without parsing it again, so the parsed fields still describe the earlier
     * record.
     */
    public void setScanRecord(byte[] scanRecord) {
        this.scanRecord = scanRecord;
    }

    private void initializeValueArrayLists()
    {
        // Both lists start with twelve slots, indexes 0 to 11, each holding 0.
        for(int i = 0; i < 12; i++)
        {
            FakeActivityValues.add(0);
            LedDispActivityValues.add(0);
        }
    }

    private void ByteTobyteScanRecord()
    {
        byte[] scanRecordBytes = new byte[scanRecordByte.length];
        int i = 0;
        // Each Byte is unboxed here, so a null element throws a NullPointerException and stops
        // construction.
        for(byte b: scanRecordByte)
        {
            scanRecordBytes[i++] = b;
        }
        scanRecord = scanRecordBytes;
    }

    /**
     * The bytes are changed in place, so getScanRecord returns decoded payload bytes, not what was
     * received. An empty record skips the loop and leaves every field at 0 or false.
     */
    private void parseScanRecord()
    {
        for (int i = 0; i < scanRecord.length; i++)
        {
            // This branch has no break, so the scan goes on and a later version block in the same
            // record is still read.
            if (hasBytes(i, 12) && (scanRecord[i] == 0x03) && (scanRecord[i + 1] == 0x37) && (scanRecord[i + 2] == 0x73))
            {
                //Decode the five payload bytes with the XOR key that follows them
                for (int j = i + 0x03; j < i + 0x08; ++j)
                    scanRecord[j] ^= scanRecord[i + 0x08 + (j % 0x04)];

                // The XOR key index is i + 8 + (j % 4), using the absolute position j, so key
                // bytes depend on where the block sits. With i = 5, bytes 8 to 12 use key bytes
                // 13, 14, 15, 16 and then 13 again, all within the 12 bytes that hasBytes checked.
                Type = scanRecord[i + 0x03] & VOLTAG_MASK;
                Log.i("TypeDeclaration", "Type: " + Type);
                Serialized = (scanRecord[i + 0x03] & SERIAL_MASK) > 0;
                Streamed = (scanRecord[i + 0x03] & STREAM_MASK) > 0;
                Calibrated = (scanRecord[i + 0x03] & CALIBR_MASK) > 0;

                // Little-endian and unsigned: bytes 0x34 then 0x12 give 0x1234, that is 4660.
                // Without the 0x00FF mask a byte such as 0xF0 would widen to -16 and spoil the
                // result.
                RecordNo = (scanRecord[i+6]&0x00FF) | ( (scanRecord[i+7]&0x00FF)<<8);
                Log.i("RecordNo", "RecordNo: " + RecordNo);
            }
            else if (hasBytes(i, 12) && (scanRecord[i] == 0x04) && (scanRecord[i + 1] == 0x37) && (scanRecord[i + 2] == 0x73)) //LED
            {
                for (int j = i + 0x03; j < i + 0x08; ++j)
                    scanRecord[j] ^= scanRecord[i + 0x08 + (j % 0x04)];

                Type = scanRecord[i + 0x03] & VOLTAG_MASK;
                Log.i("TypeDeclaration", "Type: " + Type);

                Serialized = (scanRecord[i + 0x03] & SERIAL_MASK) > 0;
                Streamed = (scanRecord[i + 0x03] & STREAM_MASK) > 0;
                Calibrated = (scanRecord[i + 0x03] & CALIBR_MASK) > 0;

                // This block carries no record number, so RecordNo keeps any value set earlier in
                // the scan.
                isLED = true;
                break;
            }
            else if (hasBytes(i, 12) && (scanRecord[i] == 0x05) && (scanRecord[i + 1] == 0x37) && (scanRecord[i + 2] == 0x73)) //18080
            {
                for (int j = i + 0x03; j < i + 0x08; ++j)
                    scanRecord[j] ^= scanRecord[i + 0x08 + (j % 0x04)];

                Type =  scanRecord[i + 0x03] & VOLTAG_MASK;
                Log.i("TypeDeclaration", "Type: " + Type);

                Serialized =  (scanRecord[i + 0x03] & SERIAL_MASK) > 0;
                Streamed =  (scanRecord[i + 0x03] & STREAM_MASK) > 0;
                Calibrated =  (scanRecord[i + 0x03] & CALIBR_MASK) > 0;

                RecordNo = (scanRecord[i+6]&0x00FF) | ( (scanRecord[i+7]&0x00FF)<<8);

                isLED18080=true;
                break;
            }
            else if (hasBytes(i, 6) && (scanRecord[i] == 0x05) && (scanRecord[i + 1] == (byte) 0xFF) && (scanRecord[i + 2] == 0x03) && (scanRecord[i + 3] == 0x37))
            {
                // These version blocks are checked for only six bytes, so they hold no product ID
                // and ProductID stays as it was.
                VersionNo = (scanRecord[i+4]&0x00FF) | ( (scanRecord[i+5]&0x00FF)<<8);
                break;
            }
            else if (hasBytes(i, 6) && (scanRecord[i] == 0x07) && (scanRecord[i + 1] == (byte) 0xFF) && (scanRecord[i + 2] == 0x05) && (scanRecord[i + 3] == 0x37))
            {
                VersionNo = (scanRecord[i+4]&0x00FF) | ( (scanRecord[i+5]&0x00FF)<<8);
                break;
            }
            else if (hasBytes(i, 6) && (scanRecord[i] == 0x07) && (scanRecord[i + 1] == (byte) 0xFF) && (scanRecord[i + 2] == 0x04) && (scanRecord[i + 3] == 0x37))
            {
                VersionNo = (scanRecord[i+4]&0x00FF) | ( (scanRecord[i+5]&0x00FF)<<8);
                break;
            }
            else if (hasBytes(i, 8) && (scanRecord[i] == 0x07) && (scanRecord[i + 1] == (byte) 0xFF) && (scanRecord[i + 2] == 0x03) && (scanRecord[i + 3] == 0x37))
            {
                // These blocks need eight bytes because the product ID follows the version number
                // at offsets 6 and 7.
                VersionNo = (scanRecord[i+4]&0x00FF) | ( (scanRecord[i+5]&0x00FF)<<8);
                // Like VersionNo, ProductID is unsigned little-endian, so it stays between 0 and
                // 65535.
                ProductID = (scanRecord[i+6]&0x00FF) | ( (scanRecord[i+7]&0x00FF)<<8);
                break;
            }
            else if (hasBytes(i, 8) && (scanRecord[i] == 0x08) && (scanRecord[i + 1] == (byte) 0xFF) && (scanRecord[i + 2] == 0x03) && (scanRecord[i + 3] == 0x37))
            {
                VersionNo = (scanRecord[i+4]&0x00FF) | ( (scanRecord[i+5]&0x00FF)<<8);
                ProductID = (scanRecord[i+6]&0x00FF) | ( (scanRecord[i+7]&0x00FF)<<8);
                break;
            }
        }
    }

    private boolean hasBytes(int from, int count)
    {
        // Written as a subtraction so that from + count cannot overflow. It is true when positions
        // from to from + count - 1 all lie inside the record.
        return from >= 0 && count <= scanRecord.length - from;
    }

    public boolean isCalibrated()
    {
        return Calibrated;
    }

    public int getRecordNo()
    {
        return RecordNo;
    }

    public int getProductID(){ return  ProductID;}

    public boolean isLED()
    {
        return isLED;
    }
    public boolean isLED18080(){
        return isLED18080;
    }

    public boolean isSerialized()
    {
        return Serialized;
    }

    public boolean isStreamed()
    {
        return Streamed;
    }

    public int getType(){
        return Type;
    }

    public int getVersionNo() {
        return VersionNo;
    }

    public boolean isFakeActivityRevM() {
        return fakeActivityRevM;
    }

    public void setType(int type) {
        Type = type;
    }

    public void setRecordNo(int recordNo) {
        RecordNo = recordNo;
    }

    public void setVersionNo(int versionNo) {
        VersionNo = versionNo;
    }

    public void setProductID(int productID) {
        ProductID = productID;
    }

    public void setSerialized(boolean serialized) {
        Serialized = serialized;
    }

    public void setStreamed(boolean streamed) {
        Streamed = streamed;
    }

    public void setCalibrated(boolean calibrated) {
        Calibrated = calibrated;
    }

    public void setLED(boolean LED) {
        isLED = LED;
    }

    public void setLED18080(boolean LED18080) {
        isLED18080 = LED18080;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setFakeActivityRevM(boolean fakeActivityRevM) {
        this.fakeActivityRevM = fakeActivityRevM;
    }

    /**
     * Stores the caller's array itself, so later changes the caller makes to it show up in the
     * list.
     */
    public void addRecord(byte[] recordBytes)
    {
        recordList.add(recordBytes);
    }


}
