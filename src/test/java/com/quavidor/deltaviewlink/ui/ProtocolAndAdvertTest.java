/*
 * Checks the Protocol packet codec and how SelectedDevice parses adverts built by DeviceStandIn.
 * The codec test encodes a packet, decodes it in place and recomputes its CRC. It also shows that
 * a wrong key or a flipped CRC bit makes DecodeData return false. The advert test reads back the
 * flags, type, record count, version and product id of a charger, an LED and an LED_18080 device.
 */
package com.quavidor.deltaviewlink.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quavidor.deltaviewlink.protocol.Protocol;
import com.quavidor.deltaviewlink.stubs.DeviceStandIn;

import org.junit.Test;

import java.util.ArrayList;

/** The packet protocol and the advert parsing of SelectedDevice per device family. */
public class ProtocolAndAdvertTest extends AppHarness {

    @Test
    public void encodedPacketDecodesBackOnlyWithItsKeyAndItsCrc() {
        Protocol protocol = new Protocol();
        // A first packet is encoded and decoded so that its counter byte can be compared with the
        // next packet's.
        ArrayList<Byte> first = new ArrayList<>();
        first.add((byte) 0);
        assertTrue(protocol.EncodeData(first, "12345678"));
        assertTrue(protocol.DecodeData(first, "12345678"));

        ArrayList<Byte> p = new ArrayList<>();
        byte[] plain = {0, (byte) Protocol.Packett.pGetKey.ordinal(), 7, (byte) 0xA5};
        for (byte b : plain) {
            p.add(b);
        }
        assertTrue(protocol.EncodeData(p, "12345678"));
        // EncodeData pads the list in place to 20 bytes: 16 of counter, payload and zeros, then 4
        // of CRC.
        assertEquals(20, p.size());
        ArrayList<Byte> wire = new ArrayList<>(p);
        assertTrue(protocol.DecodeData(p, "12345678"));

        // Counter one past the previous packet's, the payload, zeros, then CRC-32 (reflected, no pre/post xor) little-endian.
        assertEquals((byte) (first.get(0) + 1), (byte) p.get(0));
        int crc = 0;
        for (int i = 0; i < 20; i++) {
            // Byte 0 is left out of the payload check because it holds the counter, not plain[0].
            if (i > 0 && i < plain.length) {
                assertEquals(plain[i], (byte) p.get(i));
            } else if (i >= plain.length && i < 16) {
                assertEquals(0, (byte) p.get(i));
            }
            if (i < 16) {
                // Each byte enters the low bits and is shifted out bit by bit, eight steps per
                // byte.
                crc ^= p.get(i) & 0xFF;
                for (int k = 0; k < 8; k++) {
                    crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xEDB88320 : crc >>> 1;
                }
            }
        }
        // The CRC matches the decoded bytes 0 to 15, so decoding leaves the CRC bytes in place.
        assertEquals(crc, (p.get(16) & 0xFF) | (p.get(17) & 0xFF) << 8 | (p.get(18) & 0xFF) << 16 | (p.get(19) & 0xFF) << 24);

        ArrayList<Byte> otherKey = new ArrayList<>(wire);
        // With the wrong key, decoding fails and leaves the list exactly as received.
        assertFalse(protocol.DecodeData(otherKey, "87654321"));
        assertEquals(wire, otherKey);
        ArrayList<Byte> badCrc = new ArrayList<>(wire);
        // Flipping one CRC bit makes decoding fail even with the right key.
        badCrc.set(17, (byte) (badCrc.get(17) ^ 0x10));
        assertFalse(protocol.DecodeData(badCrc, "12345678"));
    }

    private static SelectedDevice parsed(DeviceStandIn d) {
        // Boxes the advert bytes into the Byte[] that the SelectedDevice constructor takes.
        byte[] advert = d.advert();
        Byte[] record = new Byte[advert.length];
        for (int i = 0; i < advert.length; i++) {
            record[i] = advert[i];
        }
        return new SelectedDevice(d.device, record);
    }

    @Test
    public void advertGivesFamilyFlagsTypeRecordCountVersionAndProductId() {
        DeviceStandIn charger = new DeviceStandIn(DeviceStandIn.CHARGER, "00:11:22:33:44:31", "Charger");
        charger.serialized = charger.calibrated = true;
        charger.voltType = 24;
        charger.version = 400;          // low byte 0x90
        charger.productId = 0x8123;
        // 300 records are more than one byte can count, so the count must survive past 255.
        for (int i = 0; i < 300; i++) {
            charger.records.add(new byte[8]);
        }
        SelectedDevice c = parsed(charger);
        assertFalse(c.isLED() || c.isLED18080() || c.isStreamed());
        assertTrue(c.isSerialized() && c.isCalibrated());
        assertEquals(24, c.getType());
        assertEquals(300, c.getRecordNo());
        assertEquals(400, c.getVersionNo());
        assertEquals(0x8123, c.getProductID());

        DeviceStandIn led = new DeviceStandIn(DeviceStandIn.LED, "00:11:22:33:44:32", "Gauge");
        led.streamed = true;
        led.voltType = 36;
        SelectedDevice l = parsed(led);
        assertTrue(l.isLED() && l.isStreamed() && !l.isLED18080() && !l.isSerialized() && !l.isCalibrated());
        assertEquals(36, l.getType());

        DeviceStandIn gauge = new DeviceStandIn(DeviceStandIn.LED_18080, "00:11:22:33:44:33", "Gauge");
        // Two 16-byte records give a count of 2. No voltType is set for this gauge, and 12 comes
        // back as its type.
        gauge.records.add(new byte[16]);
        gauge.records.add(new byte[16]);
        SelectedDevice g = parsed(gauge);
        assertTrue(g.isLED18080() && !g.isLED());
        assertEquals(2, g.getRecordNo());
        assertEquals(12, g.getType());
    }
}
