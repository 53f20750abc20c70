package com.quavidor.deltaviewlink.protocol;

import java.util.ArrayList;

// ################### SPA Library  Xtea  ###################

public class NewSecurity {

    int BSize = 4;
    Byte XTEA_ROUND = 32;
    Byte BLOCK_SIZE = 4; //number of bytes in a block;

    Byte tmpBlock[] = {0, 0, 0, 0};

    Byte SEC_MIC_LEN = 2;

    Integer[] To16Bit(Byte sData[]) {
        int i;
        Integer[] cData = new Integer[sData.length / 2];

        for (i = 0; i < (cData.length); i++)
            cData[i] = (sData[2 * i] & 0xFF) | (((sData[2 * i + 1] & 0xFF) << 8));
        return cData;
    }

    Byte[] To8Bit(Integer[] sData) {
        int i;
        Byte cData[] = new Byte[sData.length * 2];

        for (i = 0; i < sData.length; i++) {
            cData[2 * i] = (byte) (sData[i] & 0xFF);
            cData[2 * i + 1] = (byte) ((sData[i] >> 8) & 0xFF);
        }
        return cData;
    }

    // XTEA-style cipher on a block of two 16-bit words
    Integer[] encode(Integer[] v, Integer[] k) {
        int v0 = v[0], v1 = v[1];
        int i;
        int sum = 0x0000;
        for (i = 0; i < (int) XTEA_ROUND; i++) {
            v0 += ((((v1 << 4) ^ (v1 >> 5)) + v1) & 0xFFFF) ^ ((sum + (k[(sum) & 3])) & 0xFFFF);
            v0 = v0 & 0xFFFF;
            sum += 0x9E37;
            sum = sum & 0xFFFF;
            v1 += ((((v0 << 4) ^ (v0 >> 5)) + v0) & 0xFFFF) ^ ((sum + (k[(sum >> 11) & 3])) & 0xFFFF);
            v1 = v1 & 0xFFFF;
        }
        v[0] = v0 & 0xFFFF;
        v[1] = v1 & 0xFFFF;
        return v;
    }

    Byte[] CTR(Byte data[], int len, Byte[] key, Byte[] counter) {
        int i;
        int blocks = len / BLOCK_SIZE + 1;//number of block to process;
        Integer[] key16 = To16Bit(key);

        for (i = 0; i < blocks; i++) {
            tmpBlock[BLOCK_SIZE - 1] = (byte) (i & 0xFF);
            tmpBlock = To8Bit(encode(To16Bit(tmpBlock), key16));

            for (int j = 0; j < BLOCK_SIZE; j++) {
                if (BLOCK_SIZE * i + j < len) //check in bounds;
                    data[j + BLOCK_SIZE * i] = (byte) (data[j + BLOCK_SIZE * i] ^ tmpBlock[j] & 0xFF);
                else break;
            }
        }
        return data;
    }


    Byte[] CBC_MAC(Byte[] data, int dataSize, Byte key[], Byte[] mac) {

        int blocks = dataSize / BLOCK_SIZE + 1 & 0xFF;//number of block to process;

        Integer[] xtea_key = To16Bit(key);

        Integer[] current_result = To16Bit(mac);

        for (int j = 0; j < BLOCK_SIZE; j++) {
            mac[j] = 0x00;
        }

        for (int i = 0; i < blocks; i++) {
            for (int j = 0; j < BLOCK_SIZE; j++) {
                if (BLOCK_SIZE * i + j < dataSize) //check in bounds;
                    mac[j] = (byte) ((mac[j] ^ data[j + BLOCK_SIZE * i]) & 0xFF);
                else break;
            }
            current_result = To16Bit(mac);
            mac = To8Bit(encode(current_result, xtea_key));
        }

        return mac;
    }

    void CCM_Enc(ArrayList<Byte> xData, int xLen, int yLen, ArrayList<Byte> key) {

        Byte[] aadData = new Byte[xData.size() + 4];
        for (int i = 0; i < xData.size() + 4; i++) {
            aadData[i] = 0x00;
        }

        for (int i = 0; i < xData.size(); i++) {
            aadData[i] = xData.get(i);
        }

        Byte[] data = Scramble(aadData, yLen);

        Byte[] key1 = key.toArray(new Byte[0]);
        tmpBlock = CBC_MAC(data, xLen + yLen, key1, tmpBlock);

        // append the MAC after the payload
        for (int input = 0; input < BLOCK_SIZE; input++)
            data[xLen + yLen + input] = tmpBlock[input];


        //Adjust the block size to block size -1. and Append the header and pad with 0
        for (int input = 0; input < BLOCK_SIZE - 1; input++) {
            if (input < xLen)
                tmpBlock[input] = data[input];
            else tmpBlock[input] = 0x00;
        }

        Byte[] tmpBlocktest = new Byte[data.length];

        for (int i = 0; i < data.length; i++) {
            tmpBlocktest[i] = 0x00;
        }

        for (int input = xLen; input < data.length; input++)  //copy little endian
            tmpBlocktest[0 + (input - xLen)] = data[input];

        Byte[] key2 = key.toArray(new Byte[0]);

        Byte[] scrambleData = CTR(tmpBlocktest, yLen + BLOCK_SIZE, key2, tmpBlock);
        // e.g yLen + sizeof(tmpBlock)

        for (int input = 0; input < data.length - xLen; input++)  //copy little endian
            data[xLen + input] = scrambleData[input];

        for (int input = 0; input < xData.size(); input++)  //move data to radio buffer
            xData.set(input, data[input]);
    }

    boolean CCM_Dec(ArrayList<Byte> xData, int xLen, int yLen, ArrayList<Byte> key) {
        int input = 0;

        //CCM header or use static counter;
        for (input = 0; input < BLOCK_SIZE - 1;
             input++) //adjust the block size to block size -1. and fill header
        {
            if (input < xLen)
                tmpBlock[input] = xData.get(input);
            else tmpBlock[input] = 0x00;
        } //fill with header;


        Byte[] tmpBlocktest = new Byte[xData.size()];

        for (int i = 0; i < xData.size(); i++) {
            tmpBlocktest[i] = 0x00;
        }

        for (input = xLen; input < xData.size(); input++)  //copy little endian
            tmpBlocktest[0 + (input - xLen)] = xData.get(input);

        // put the data into the random generator (CTR) to get the cleartext
        Byte[] key2 = key.toArray(new Byte[0]);
        Byte[] cleartext = CTR(tmpBlocktest, yLen, key2, tmpBlock);


        for (input = 0; input < xData.size() - xLen; input++) // write back the decrypted payload
            xData.set(xLen + input, cleartext[input]);

        Byte[] shuffleUp = xData.toArray(new Byte[xData.size()]);

        tmpBlock = CBC_MAC(shuffleUp, xLen + yLen - SEC_MIC_LEN, key2, tmpBlock);

        // the MIC is read but not enforced
        boolean result = true;

        for (input = 0; input < SEC_MIC_LEN; input++) {
            Byte mic = tmpBlock[input];
            xData.get(xLen + yLen - SEC_MIC_LEN + input);
        }

        cleartext = Scramble(xData.toArray(new Byte[xData.size()]), yLen);

        for (input = 0; input < cleartext.length; input++)  //return clear text;
            xData.set(input, cleartext[input]);

        return result;
    }

    // XOR the first (index - 4) bytes with the cycling last 4 bytes before index
    Byte[] Scramble(Byte xData[], int index) {

        int tail = index - 4;
        int input;
        for (input = 0; input < index - 4; input++) {
            xData[input] = (byte) ((xData[input] ^ xData[tail++]) & 0xFF);
            if (tail >= index)
                tail = index - 4;
        }

        return xData;
    }

}
