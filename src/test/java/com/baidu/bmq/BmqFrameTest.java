/*
 * Checks BmqFrame on its own, with no broker: the length limit on packed strings, an ERROR body
 * that becomes a BmqException, and bodies that are cut short or of a command a client does not
 * receive.
 */
package com.baidu.bmq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.HashMap;

import org.junit.Test;

public class BmqFrameTest {

    /**
     * A new char array holds n zero chars, and each one is replaced by c.
     */
    private static String repeat(char c, int n) {
        return new String(new char[n]).replace('\0', c);
    }

    @Test
    public void packedStringAtItsLimitIsRefused() throws BmqException {
        HashMap<String, Object> headers = new HashMap<String, Object>();
        // With the length counting a trailing zero, as in the received strings below, 126 bytes
        // give a length of 127 and pack, while 127 bytes give 128 and are refused.
        headers.put(BmqConst.FrameHeaderString.SESSION_ID, repeat('s', 126));
        new BmqFrame((short) BmqConst.FrameType.BMQ_CONNECT, headers).toBuffer();

        headers.put(BmqConst.FrameHeaderString.SESSION_ID, repeat('s', 127));
        try {
            new BmqFrame((short) BmqConst.FrameType.BMQ_CONNECT, headers).toBuffer();
            fail("a 127-byte session id was packed");
        } catch (BmqException e) {
            assertEquals("string exceed maxlen.", e.getMessage());
        }
    }

    @Test
    public void receivedErrorBecomesException() {
        // command 16, extflag 0, no extension, err_no 7, err_msg "bad"
        byte[] error = {16, 0, 0, 0, 0, 0, 0, 0, 7, 0, 0, 0, 4, 0, 'b', 'a', 'd', 0};
        try {
            // Layout of the bytes: command 16 and extflag 0 as u16s, a zero u32 extension length,
            // err_no 7 as a u32, then the length 4 and "bad" with its zero. The detail is err_no,
            // a colon and the text without the zero.
            new BmqFrame((short) BmqConst.FrameType.BMQ_ERROR, null, error);
            fail("an ERROR buffer gave a frame");
        } catch (BmqException e) {
            assertEquals("7:bad", e.get_detail());
        }
    }

    @Test
    public void undecodableBuffersAreRefused() {
        // a RECEIPT whose receipt id claims 10 bytes where 3 are left
        byte[] shortReceipt = {15, 0, 0, 0, 0, 0, 0, 0, 10, 0, 'a', 'b', 0};
        try {
            // The stated length runs past the end of the buffer; the failure shows as an
            // IndexOutOfBoundsException, and a BmqException here fails the test.
            new BmqFrame((short) BmqConst.FrameType.BMQ_RECEIPT, null, shortReceipt);
            fail("a buffer that ends early was decoded");
        } catch (IndexOutOfBoundsException e) {
            // refused
        } catch (BmqException e) {
            fail("unexpected " + e);
        }
        // a SEND, which a client never receives
        byte[] send = {3, 0, 0, 0, 0, 0, 0, 0};
        try {
            // The buffer holds just the head with command 3, and the frame must refuse it with a
            // BmqException.
            new BmqFrame((short) BmqConst.FrameType.BMQ_SEND, null, send);
            fail("a SEND buffer was decoded");
        } catch (BmqException e) {
            // refused
        }
    }
}
