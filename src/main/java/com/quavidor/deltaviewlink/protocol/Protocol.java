/*
 * Packs commands into fixed 20-byte frames and unpacks them. EncodeData pads or cuts the input to
 * 20 bytes, and EncodePacket stamps a rolling counter into byte 0 and writes a CRC-32 of bytes 0
 * to 15 into bytes 16 to 19. When encryption is on, EncodePacket then runs NewSecurity's CCM
 * encryption with the key set by SetKey. DecodeData and DecodePacket undo this and accept a frame
 * only when the CRC matches. The counter, the encryption switch and the NewSecurity instance are
 * static, so all Protocol objects share them.
 */
package com.quavidor.deltaviewlink.protocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class Protocol {
    /**
     * Each ordinal is the command code placed in byte 1 of a frame, for example pAvailableVersion
     * is 52, so inserting or reordering constants changes the codes sent.
     */
    public enum Packett {
        pNone,
        pFeatureWr,
        pCommandWr,
        pTimeSyncWr,
        pTimerWr,
        pScheduleWr,
        pSetReadRoomIndex,
        pFeatureRd,
        pTimerRd,
        pScheduleRd,
        pFeatureReadRoom0,
        pFeatureReadRoom1,
        pFeatureReadRoom2,
        pFeatureReadRoom3,
        pScheduleRead0,
        pScheduleRead1,
        pScheduleRead2,
        pScheduleRead3,
        pScheduleRead4,
        pScheduleRead5,
        pScheduleRead6,
        pScheduleRead7,
        pScheduleRead8,
        pFan0,
        pFan1,
        pFan2,
        pFan3,
        pFan4,
        pFanToggle,
        pLight0,
        pLight1,
        pLight2,
        pLight3,
        pLight4,
        pLight5,
        pLight6,
        pLight7,
        pLight8,
        pLight9,
        pLight10,
        pLightToggle,
        pSetRoomName,
        pPair,
        pUnPair,
        pTimersRead,
        pTimersWrite,
        pSetDeviceName,
        pFactoryReset,
        pRawCmd,
        pVersion,
        pSetDimming,
        pGetSettings,
        pAvailableVersion,
        pNVMWrReq,
        pNVMRdReq,
        pBootloadDevice,
        pGetKey,
        pSetKey,
        pSoftAvailableVersion,
        pSoftNVMWrReq,
        pSoftNVMRdReq,
        pSoftBootloadDevice,
        pStartCali,
        pReadCali,
        pConfirmCali,
        pBlinkLED,
        pFacTest,
        pReadRecord,
        pGetStatus,
        pInitStream,
        pGetStatusAux,
        pSetConfig,
        pLockUnlockDev,
        pGetLEDIllum,
        pSetLEDIllum,
        pSetControlDev,
        pGetControlDev,
        pSetDeviceMiscConfig,
        pGetDeviceMiscConfig,
        pResetMeter,
        pCalibrateCurrent
    };
    private static int PACKET_LEN_BYTES = 20; // Always 20 bytes
    private static int ECRYPTION_KEY_LENGTH = 8;
    private static int CRC32_POLYNOMIAL = 0xEDB88320;
    /**
     * Static, so setEncryption on any instance switches SetKey, encoding and decoding for every
     * instance.
     */
    private static boolean ENABLE_ENCRYPTION = true;
    private static NewSecurity SPA = new NewSecurity();
    /**
     * Stamped into byte 0 of each encoded frame and incremented afterwards; as a byte it wraps
     * from 127 to -128.
     */
    static byte pCounter = 23;
    static boolean pInitialized;
    /**
     * SetKey leaves 9 entries here; NewSecurity's To16Bit pairs them into 9 / 2 = 4 little-endian
     * 16-bit words, the four that encode indexes, so the ninth byte is not used.
     */
    private ArrayList<Byte> encKey = new ArrayList<Byte>(ECRYPTION_KEY_LENGTH + 1);

    public void setEncryption(boolean encryption){
        ENABLE_ENCRYPTION = encryption;
    }
    /**
     * Works on a zero-filled 20-byte copy, so shorter input is padded and bytes past index 19 are
     * dropped; inBuff is replaced by the 20 encoded bytes only on success, which EncodePacket
     * always reports.
     */
    public boolean EncodeData(ArrayList<Byte> inBuff, String key){
        boolean ret = false;
        ArrayList<Byte> tmpBuff = new ArrayList<>();
        memset1(tmpBuff, (byte) 0, PACKET_LEN_BYTES);
        for(int i = 0; i < PACKET_LEN_BYTES; i++ ){
            if (i < inBuff.size()){
                tmpBuff.set(i, (byte)(inBuff.get(i) & 0xff));
            }else{
                tmpBuff.set(i, (byte) 0);
            }
        }
        SetKey(key);
        ret = EncodePacket(tmpBuff, PACKET_LEN_BYTES);
        if(ret){
            inBuff.clear();
            for(int i = 0; i < PACKET_LEN_BYTES; i++){
                inBuff.add(tmpBuff.get(i));
            }
        }
        return ret;

    }
    public boolean DecodeData(ArrayList<Byte> inBuff, String key){
        boolean ret = false;
        ArrayList<Byte> tmpBuff = new ArrayList<>();
        memset1(tmpBuff, (byte) 0, PACKET_LEN_BYTES);
        for(int i = 0; i < PACKET_LEN_BYTES; i++ ){
            if (i < inBuff.size()){
                tmpBuff.set(i, (byte) (inBuff.get(i) & 0xff));
            }else{
                tmpBuff.set(i, (byte) 0);
            }
        }
        SetKey(key);
        // On failure inBuff keeps its old contents, so callers must check the returned value
        // before using the buffer.
        ret = DecodePacket(tmpBuff, PACKET_LEN_BYTES);
        if(ret){
            inBuff.clear();
            for(int i = 0; i < PACKET_LEN_BYTES; i++){
                inBuff.add(tmpBuff.get(i));
            }
        }
        return ret;
    }

    public static void ProtocolInit(){
        if (!pInitialized){
            pInitialized = true;
        }

    }
    /**
     * Decrypts a copy, then compares the CRC stored in bytes 16 to 19, lowest byte first, with the
     * CRC recomputed over bytes 0 to 15; inBuff is overwritten only when the decrypt result and
     * that match both hold.
     */
    boolean DecodePacket(ArrayList<Byte> inBuff, int len){
        boolean ret = false;
        ArrayList<Byte> enBuff = new ArrayList<>();
        memcpy(enBuff, inBuff, PACKET_LEN_BYTES);
        ProtocolInit();
        if (ENABLE_ENCRYPTION){
            ret = SPA.CCM_Dec(enBuff, 0, PACKET_LEN_BYTES, encKey);
        }else {
            ret = true;
        }
        int crcCalc = 0;
        int crcIn = 0;
        crcIn = ((enBuff.get(PACKET_LEN_BYTES - 4) & 0xff)<<0) |
                ((enBuff.get(PACKET_LEN_BYTES - 3) & 0xff)<<8) |
                ((enBuff.get(PACKET_LEN_BYTES - 2) & 0xff)<<16) |
                ((enBuff.get(PACKET_LEN_BYTES - 1) & 0xff)<<24);
        crcCalc = CalculateBlockCRC32(enBuff, PACKET_LEN_BYTES - 4);
        if( ret && (crcIn == crcCalc)) {
            ret = true;
            memcpy(inBuff, enBuff, PACKET_LEN_BYTES);
        }else {
            ret = false;
        }
        return ret;
    }

    /**
     * The counter goes in before the CRC so the CRC covers it, and encryption runs last over all
     * 20 bytes, CRC included, mirroring DecodePacket, which decrypts before checking.
     */
    boolean EncodePacket(ArrayList<Byte> inBuff, int len){
        boolean ret = false;
        ArrayList<Byte> enBuff = new ArrayList<>();
        memcpy(enBuff, inBuff, PACKET_LEN_BYTES);
        ProtocolInit();
        // Add a counter
        enBuff.set(0,pCounter++);
        int crcCalc = 0;

        crcCalc = CalculateBlockCRC32(enBuff, PACKET_LEN_BYTES - 4);
        enBuff.set(PACKET_LEN_BYTES - 4, (byte) ((crcCalc & 0xff 	) >> 0));
        enBuff.set(PACKET_LEN_BYTES - 3, (byte) ((crcCalc & 0xff00	) >> 8));
        enBuff.set(PACKET_LEN_BYTES - 2, (byte) ((crcCalc & 0xff0000	) >> 16));
        enBuff.set(PACKET_LEN_BYTES - 1, (byte) ((crcCalc & 0xff000000	) >> 24));
        System.out.println(enBuff.toString());
        ret = true;
        if (ENABLE_ENCRYPTION){
            SPA.CCM_Enc(enBuff, 0, PACKET_LEN_BYTES, encKey);
        }else {
            ret = true;
        }
        memcpy(inBuff, enBuff, PACKET_LEN_BYTES);
        return ret;

    }
    //calculate the CRC for CRC32

    static int CRC32Value(int i)
    {
        // Builds the table entry for one byte: eight right shifts, XORing in the reflected
        // polynomial whenever the dropped bit is 1; the 0x7fffffff mask makes each shift logical
        // so the sign bit never comes back in.
        int kk;
        int ch = i;
        for (kk = 8 ; kk > 0 ; kk--)
        {
            if((ch & 1) != 0) {
                ch =  (((ch>>1) & 0x7fffffff) ^ CRC32_POLYNOMIAL ) ;}
            else {
                ch =  (( ch>>1 ) & 0x7fffffff);};
        }
        return ch;
    }
    //CalculateBlockCRC32
    static int CalculateBlockCRC32(ArrayList<Byte> Data, int Size)
    {
        // Size is cut to a signed byte, so only sizes up to 127 are summed: 128 gives count -128,
        // the loop never runs and 0 is returned. Callers here pass 16.
        byte count  = (byte) (Size& 0xff) ;
        // Starts from 0 and applies no final inversion, unlike the common CRC-32 variant that
        // starts and ends with 0xFFFFFFFF.
        int crcValue = 0;

        for (int ix = 0; ix < count; ix++){
            // The low byte of the running CRC XOR the next data byte picks the table entry, which
            // is XORed with the CRC shifted right by 8; the & 0xFF discards the sign extension of
            // negative bytes.
            crcValue = (int) (crcValue >> 8 & 0x00FFFFFF) ^ CRC32Value((crcValue ^ Data.get(ix)) & 0xFF);}

        return (crcValue);

    }



    static byte[] add(byte[] bytes, byte a) {
        byte[] result = Arrays.copyOf(bytes, bytes.length + 1);
        result[result.length - 1] = a;
        return result;
    }



    /**
     * Does nothing while encryption is off, leaving encKey as it was. Each character keeps only
     * its low 8 bits; "12345678" fills entries 0 to 7 and leaves entry 8 at 0, while a key over 9
     * characters makes set throw IndexOutOfBoundsException.
     */
    public void SetKey(String key){

        if (ENABLE_ENCRYPTION) {
            encKey.clear();
            memset(encKey, (byte) 0, ECRYPTION_KEY_LENGTH+1);
            for (int i = 0; i < key.length(); i++) {
                encKey.set(i, (byte) key.charAt(i));
            }
        }
    }

    /**
     * Appends ECRYPTION_KEY_LENGTH + 1 entries whatever len is and does not clear the list first,
     * so the caller must clear it beforehand, as SetKey does.
     */
    public static void memset(ArrayList<Byte> buff, byte data, int len){
        for(int i = 0; i < ECRYPTION_KEY_LENGTH+1; i++){
            if(i<len){
                buff.add(data);
            }else{
                buff.add((byte) 0x00);
            }
        }

    }

    static void memset1(ArrayList<Byte> buff, byte data, int len){
        buff.clear();
        for(int i = 0; i < len; i++){
            if(i<len){
                buff.add(data);
            }else{
                buff.add((byte) 0x00);
            }
        }

    }

    /**
     * Leaves outBuff with exactly len entries, padded with zeros when inBuff is shorter.
     */
    static void memcpy(ArrayList<Byte> outBuff, ArrayList<Byte> inBuff, int len){
        outBuff.clear();
        for(int i = 0; i < len; i++){
            if(i<inBuff.size()){
                outBuff.add(inBuff.get(i));
            }else{
                outBuff.add((byte) 0x00);
            }
        }
    }

    /**
     * Appends 8 bytes: the raw UTC offset in whole hours plus one, a zero, then month
     * (Calendar.MONTH counts from 0, hence the +1), day, two-digit year, hour, minute and second.
     * The raw offset ignores daylight saving and the division truncates, so UTC+5:30 sends 6 and
     * UTC-5 sends -4.
     */
    public void AppendTimeSync(ArrayList<Byte> pBuff){
        Calendar calendar = new GregorianCalendar();
        Calendar now = Calendar.getInstance();
        int rawOffset = calendar.getTimeZone().getRawOffset();
        byte tmp_byte;
        tmp_byte = (byte) (rawOffset/3600/1000);
        tmp_byte++;
        pBuff.add(tmp_byte);
        tmp_byte = 0;
        pBuff.add(tmp_byte);
        tmp_byte = (byte) (now.get(Calendar.MONTH)+1);
        pBuff.add(tmp_byte);
        tmp_byte = (byte) (now.get(Calendar.DAY_OF_MONTH));
        pBuff.add(tmp_byte);
        tmp_byte = (byte) (now.get(Calendar.YEAR)%100);
        pBuff.add(tmp_byte);
        tmp_byte = (byte) (now.get(Calendar.HOUR_OF_DAY));
        pBuff.add(tmp_byte);
        tmp_byte = (byte) (now.get(Calendar.MINUTE));
        pBuff.add(tmp_byte);
        tmp_byte = (byte) (now.get(Calendar.SECOND));
        pBuff.add(tmp_byte);
    }
    /**
     * Byte 0 is a placeholder the counter overwrites, byte 1 the command code, and bytes 2 and 3
     * hold version % 1000 and version / 1000, each keeping only its low 8 bits (2015 gives 15 and
     * 2). The 8 time bytes follow, 12 bytes in all before EncodeData pads the frame to 20.
     */
    public void bleSendAvailableVersion(int version){
        ArrayList<Byte> tmpBuff = new ArrayList<>();
        byte tmpByte;
        tmpByte = (byte) 0;
        tmpBuff.add(tmpByte);
        tmpByte = (byte) Protocol.Packett.pAvailableVersion.ordinal();
        tmpBuff.add(tmpByte);
        tmpByte = (byte) ((version%1000) & 0xff);
        tmpBuff.add(tmpByte);
        tmpByte = (byte) ((version/1000) & 0xff);
        tmpBuff.add(tmpByte);
        AppendTimeSync(tmpBuff);

        byte[] someByteArray = new byte[tmpBuff.size()];
        for(int i = 0; i < someByteArray.length; i++){
            someByteArray[i] = tmpBuff.get(i);
        }

        System.out.println(tmpBuff);
        System.out.println(tmpBuff.size());
        EncodeData(tmpBuff, "12345678");
        byte[] someByteArrayEnc = new byte[tmpBuff.size()];
        for(int i = 0; i < someByteArrayEnc.length; i++){
            someByteArrayEnc[i] = tmpBuff.get(i);
        }

        System.out.println("Encoded = " + tmpBuff);

        DecodeData(tmpBuff, "12345678");
        byte[] someByteArrayDec = new byte[tmpBuff.size()];
        for(int i = 0; i < someByteArrayDec.length; i++){
            someByteArrayDec[i] = tmpBuff.get(i);
        }

        System.out.println("Decoded = " + tmpBuff);
    }
    /**
     * The address goes low byte first and the payload starts at byte 4, but only bytes 4 to 15
     * survive, because EncodeData drops bytes past index 19 and the CRC overwrites bytes 16 to 19,
     * so at most 12 data bytes are carried.
     */
    void bleSendNVMWriteData(ArrayList<Byte> data, int Adr){
        ArrayList<Byte> tmpBuff = new ArrayList<>();
        byte tmpByte;
        tmpByte = (byte) 0;
        tmpBuff.add(tmpByte);
        tmpByte = (byte) Protocol.Packett.pNVMWrReq.ordinal();
        tmpBuff.add(tmpByte);
        tmpByte = (byte) ((Adr >> 0) & 0xff);
        tmpBuff.add(tmpByte);
        tmpByte = (byte) ((Adr >> 8) & 0xff);
        tmpBuff.add(tmpByte);
        for(int i = 0; i < data.size(); i++){
            tmpBuff.add(data.get(i));
        }
        EncodeData(tmpBuff, "12345678");
        byte[] someByteArrayEnc = new byte[tmpBuff.size()];
        for(int i = 0; i < someByteArrayEnc.length; i++){
            someByteArrayEnc[i] = tmpBuff.get(i);
        }

        System.out.println("Encoded = " + tmpBuff);

        DecodeData(tmpBuff, "12345678");
        byte[] someByteArrayDec = new byte[tmpBuff.size()];
        for(int i = 0; i < someByteArrayDec.length; i++){
            someByteArrayDec[i] = tmpBuff.get(i);
        }

        System.out.println("Decoded = " + tmpBuff);
    }
}
