/*
 * Checks the GAFA message classes directly: the I/O bit fields in a SetIOStateMessage payload, the
 * fields parsed from a raw GetSysInfoMessage, header fields of a built message, and how
 * MessageMatcher compares fields.
 */
package uk.co.ralverel.gaffa.protocol.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The rules of the GAFA messages that the jobs rest on.
 */
public class GafaMessagesTest {

    @Test
    public void setIOStateBitFields() {
        SetIOStateMessage message = new SetIOStateMessage();
        // A new message changes no diagnostic LED and sets the solenoid to 0.
        assertEquals(0x1000, message.get32BitPayloadValue(24));
        assertEquals(0, message.get32BitPayloadValue(28));

        // Each field is two bits wide. Diagnostic LED 2 sets mask 0x30 and value 3 << 4 = 0x30.
        // Cosmetic bit 9 sets mask 0x600 and value 0x200, and bit 26 sets mask 0xC000000 and value
        // 0x4000000.
        message.setDiagnosticLEDBitField(2, 3);
        message.setCosmeticLEDBitField(9, 1);
        message.setCosmeticLEDBitField(26, 1);
        assertEquals(0x1000 | 0x30 | 0x600 | 0xC000000, message.get32BitPayloadValue(24));
        assertEquals(0x30 | 0x200 | 0x4000000, message.get32BitPayloadValue(28));

        // 0x64 leaves the lines unchanged: their flags are cleared, their values kept.
        message.setDiagnosticLEDBitField(2, 0x64);
        message.setSolenoidBitField(0x64);
        // Only the change flags 0x30 and 0x1000 are dropped, while word 28 is left as it was.
        assertEquals(0x600 | 0xC000000, message.get32BitPayloadValue(24));
        assertEquals(0x30 | 0x200 | 0x4000000, message.get32BitPayloadValue(28));
        assertTrue(message.isWellFormed());
    }

    @Test
    public void sysInfoFields() {
        byte[] raw = new byte[76];
        raw[2] = GAFAMessage.GETSYSINFO;
        raw[3] = (byte) 0x80;
        // The serial's number is read as two bytes, low byte first: 0xE8 + 0x03 × 256 = 1000. Byte
        // 43 supplies the 7 before the dash.
        raw[11] = (byte) 0xE8;
        raw[12] = 0x03;
        // The 18 bytes from index 19 split as 4, 7 and 7 characters into document number, article
        // code and revision.
        System.arraycopy("DOC1ARTICLEREV0002".getBytes(StandardCharsets.US_ASCII), 0, raw, 19, 18);
        raw[43] = 7;
        GetSysInfoMessage reply = new GetSysInfoMessage(raw);

        assertTrue(reply.isWellFormed());
        assertEquals("7-1000", reply.getSerialNumber());
        assertEquals("DOC1", reply.getFwDocNumber());
        assertEquals("ARTICLE", reply.getFwArticleCode());
        assertEquals("REV0002", reply.getFwRevision());
        // A message built without raw bytes is a command, and its serial getter returns this text
        // instead of throwing.
        assertEquals("No product code (message is a command)", new GetSysInfoMessage().getSerialNumber());
    }

    @Test
    public void headerFieldsOfABuiltMessage() {
        GAFAMessage message = new GAFAMessage((byte) 8, GAFAMessage.PING, (byte) 3, true, 0);
        // With no payload, the message's length is just the header size.
        assertEquals(GAFAMessage.MESSHEADERSIZE, message.getActualLength());
        assertEquals(3, message.getTag());
        assertEquals(8, message.getDestChannel());
    }

    @Test
    public void matcherTestsOnlyTheFieldsItIsGiven() {
        PingMessage ping = new PingMessage();
        ping.setDestNode((byte) 1);
        ping.setDestChannel((byte) 8);
        byte any = MessageMatcher.ANY;
        assertTrue(new MessageMatcher(any, any, any, any, any, any, any).matches(ping));
        // A ping with node 1 and channel 8 matches when the first two fields are those values and
        // the fifth is PING.
        assertTrue(new MessageMatcher((byte) 1, (byte) 8, (byte) 0, (byte) 2, GAFAMessage.PING, (byte) 0, (byte) 0).matches(ping));
        assertFalse(new MessageMatcher(any, (byte) 9, any, any, any, any, any).matches(ping));
        assertFalse(new MessageMatcher(any, any, any, any, GAFAMessage.SWITCHDATA, any, any).matches(ping));
        // The last field is 0 for a ping that is a command and 1 once setCommand(false) is called.
        assertFalse(new MessageMatcher(any, any, any, any, any, any, (byte) 1).matches(ping));
        ping.setCommand(false);
        assertTrue(new MessageMatcher(any, any, any, any, any, any, (byte) 1).matches(ping));
    }
}
