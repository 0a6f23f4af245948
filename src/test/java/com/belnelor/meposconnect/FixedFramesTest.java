/*
 * Checks the GAFA link layer against frames taken from the LED and configuration controllers
 * through a port that records each write. The encoder must rebuild each LED frame from a
 * SetIOStateMessage. The decoder must find all 14 messages in a noisy stream and re-encode them
 * unchanged. Any damaged or cut frame must decode to nothing.
 */
package com.belnelor.meposconnect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.belnelor.meposconnect.connection.AbstractConnectionManager;
import com.belnelor.meposconnect.log.MePOSLogger;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import uk.co.ralverel.bytelumpFramework.ByteLump;
import uk.co.ralverel.gaffa.protocol.linklayer.LinkDecoder16;
import uk.co.ralverel.gaffa.protocol.linklayer.LinkEncoder;
import uk.co.ralverel.gaffa.protocol.messages.SetIOStateMessage;

/**
 * The link layer against the 14 complete frames that the LED and configuration controllers write
 * as they stand.
 */
public class FixedFramesTest {

    /** A port that keeps what is written to it. */
    private static class RecordingPort extends AbstractConnectionManager {
        final List<byte[]> written = new ArrayList<>();

        RecordingPort() {
            // Starts in the connected USB state, since openConnection does nothing.
            connectionState = STATUS_CONNECTED_USB;
            type = MePOSConnectionType.USB;
        }

        @Override
        protected void openConnection() {
        }

        @Override
        protected void closeConnection() {
        }

        @Override
        protected int writeToMePOS(byte[] bufferOut) {
            // The buffer itself is kept, not a copy, and the list holds the writes in call order.
            written.add(bufferOut);
            // Reports every byte as written.
            return bufferOut.length;
        }

        @Override
        protected int readFromMePOS(byte[] bufferIn) {
            // Nothing is ever received.
            return 0;
        }

        @Override
        protected int readFromMePOSRaw(byte[] bufferIn) {
            return 0;
        }

        @Override
        public void disconnect() {
        }
    }

    /** The 12 LED frames, LED by LED and colour by colour, then the two WiFi frames. */
    private static List<byte[]> fixedFrames() {
        // The call order fixes the indexes: LED n colour c lands at n*4+c, so LED 1 colour 2 is
        // frame 6, and the two WiFi frames are 12 and 13.
        RecordingPort port = new RecordingPort();
        MePOSLedController leds = new MePOSLedController(port, new MePOSLogger());
        for (int colour = 0; colour < 4; colour++) {
            leds.setLedOneCol(colour);
        }
        for (int colour = 0; colour < 4; colour++) {
            leds.setLedTwoCol(colour);
        }
        for (int colour = 0; colour < 4; colour++) {
            leds.setLedThreeCol(colour);
        }
        MePOSConfigurationController configuration = new MePOSConfigurationController(port, new MePOSLogger());
        configuration.enableWifi();
        configuration.disableWifi();
        return port.written;
    }

    private static byte[] encode(SetIOStateMessage message) {
        return new LinkEncoder().processByteLump(message, 0)[0].payload;
    }

    @Test
    public void encoderGivesTheLedFramesByteForByte() {
        List<byte[]> frames = fixedFrames();
        for (int led = 0; led < 3; led++) {
            for (int colour = 0; colour < 4; colour++) {
                SetIOStateMessage message = new SetIOStateMessage();
                // Only the destination and the LED field are set; everything else comes from the
                // message's defaults.
                message.setDestChannel((byte) 11);
                message.setDestNode((byte) 1);
                message.setDiagnosticLEDBitField(led, colour);
                assertArrayEquals("LED " + led + " colour " + colour, frames.get(led * 4 + colour), encode(message));
            }
        }
    }

    @Test
    public void decoderGivesEveryFrameItsMessageInOrder() throws Exception {
        List<byte[]> frames = fixedFrames();
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // Bytes before the first STX, a DLE and a zero among them, must be skipped.
        received.write(new byte[]{0x41, 0x10, 0x00});
        for (byte[] frame : frames) {
            received.write(frame);
        }
        // A zero tail holds no STX, so it adds nothing. An STX just before such a tail reads as
        // length 0 with CRC 0 over one zero byte, which matches, and is dropped only because 0 is
        // shorter than a message header.
        received.write(new byte[100]);

        ByteLump[] messages = new LinkDecoder16().processByteLump(new ByteLump(received.toByteArray()), 0);

        assertEquals(14, messages.length);
        for (int ix = 0; ix < 14; ix++) {
            // Re-encoding with the default CRC and one-byte length must give the frame back, which
            // checks that the length field and byte stuffing survive the round trip.
            assertArrayEquals(frames.get(ix), new LinkEncoder().processByteLump(messages[ix], 0)[0].payload);
        }
        // These check single bytes of the two WiFi messages; byte 31 of message 12 is 0x02, which
        // its frame carries stuffed as 0x10 0x42.
        assertEquals(0x49, messages[13].payload[2]);
        assertEquals(0x02, messages[12].payload[31]);
    }

    @Test
    public void damagedOrCutFramesGiveNothing() {
        LinkDecoder16 decoder = new LinkDecoder16();
        for (byte[] frame : fixedFrames()) {
            // Starts at 1 so the STX stays; every flipped bit must then give a wrong length, a cut
            // frame or a CRC mismatch.
            for (int ix = 1; ix < frame.length; ix++) {
                byte[] damaged = frame.clone();
                damaged[ix] ^= 0x01;
                assertEquals(0, decoder.processByteLump(new ByteLump(damaged), 0).length);
            }
            // Each shorter prefix ends before count reaches needed.
            for (int length = 1; length < frame.length; length++) {
                assertEquals(0, decoder.processByteLump(new ByteLump(Arrays.copyOf(frame, length)), 0).length);
            }
        }
        // An STX cut off before the zero tail of a read buffer.
        assertEquals(0, decoder.processByteLump(new ByteLump(Arrays.copyOf(new byte[]{2}, 16384)), 0).length);
    }
}
