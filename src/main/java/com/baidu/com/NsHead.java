package com.baidu.com;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.EndianUtils;
import org.apache.commons.io.IOUtils;

/**
 * The 36-byte header every frame travels in, followed by its content. All fields are
 * little-endian: id u16, version u16, log_id u32, provider 16 bytes, magic_num u32, reserved u32,
 * body_len u32. An outgoing header has only magic_num and body_len set.
 */
public class NsHead implements IByteArray {
    /**
     * All fields are little-endian u32 or u16, so every int in this class is written and read
     * byte-swapped.
     */
    private static final int HEAD_SIZE = 36;
    private static final int MAGIC_NUM = 0xfb709394;
    private static final int MAGIC_NUM_OFFSET = 24;
    private static final int BODY_LEN_OFFSET = 32;

    private final byte[] _head = new byte[HEAD_SIZE];
    private byte[] _content = new byte[0];

    public NsHead() {
        // Only magic_num is set here; id, version, log_id, provider and reserved stay zero.
        EndianUtils.writeSwappedInteger(_head, MAGIC_NUM_OFFSET, MAGIC_NUM);
    }

    /**
     * Reads exactly one whole header and none of the body that follows it. A stream that ends
     * before the header is complete gives an EOFException.
     */
    public NsHead(InputStream in) throws IOException {
        IOUtils.readFully(in, _head);
    }

    /**
     * Keeps the caller's array itself, so body_len is fixed now while later changes to the array
     * still reach toByteArray.
     */
    public void addContent(byte[] content) {
        _content = content;
        EndianUtils.writeSwappedInteger(_head, BODY_LEN_OFFSET, content.length);
    }

    public int getBodylen() {
        return EndianUtils.readSwappedInteger(_head, BODY_LEN_OFFSET);
    }

    public byte[] toByteArray() {
        // Header, then content: 5 bytes of content give a 41-byte frame.
        byte[] ret = new byte[HEAD_SIZE + _content.length];
        System.arraycopy(_head, 0, ret, 0, HEAD_SIZE);
        System.arraycopy(_content, 0, ret, HEAD_SIZE, _content.length);
        return ret;
    }
}
