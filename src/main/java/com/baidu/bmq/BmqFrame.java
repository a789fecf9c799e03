/*
 * Encodes and decodes binary frames of a message-queue protocol, with every integer in
 * little-endian order. A frame built from a byte array and no header map is parsed when it is
 * constructed. The parse reads a fixed head (command, extension flag, length-prefixed extension),
 * then a body whose field order depends on the command, and stores each field in the shared
 * _headers map. A frame built from a command and an optional header map is serialized by toBuffer.
 * That method writes the same head, then the command's fields, taken from _headers in a fixed
 * order, into a reusable output stream. Strings carry a 16-bit length that counts a trailing zero
 * byte, and blobs carry a 32-bit length.
 */
package com.baidu.bmq;

import java.util.HashMap;

import org.apache.commons.io.EndianUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;

/**
 * One instance either decodes or encodes, and both paths share _buffer and its cursor _curr_buf.
 */
public class BmqFrame {
    public short get_command() {
        return this._command;
    }

    /**
     * Picks which decoder runs in _initFromBuffer and which encoder runs in toBuffer. When a
     * buffer is parsed, the value from the head overwrites the one passed to the constructor.
     */
    private short _command;

    /**
     * Stays 0 unless a parsed head supplies a value, and is written back unchanged as the second
     * head field.
     */
    private short _ext_flag = 0;

    public short getExt_flag() {
        return _ext_flag;
    }

    public int get_ext_size() {
        return _ext_size;
    }

    public ByteArrayOutputStream get_extension() {
        return _extension;
    }

    public HashMap<String, Object> get_headers() {
        return _headers;
    }

    public byte[] get_message() {
        return _message;
    }


    public int get_message_size() { 
        return _msg_size;
    }
    /**
     * Casts the stored header to Long. A null or non-Long value fails the cast or the unboxing,
     * and that failure is rethrown as BmqException.
     */
    public long get_topic_messageid() throws BmqException {
        try {
            return (Long)this._headers.get("topic_message_id");
        }catch(Exception e){
            throw new BmqException(e.getMessage());
        }
    }

    /**
     * Raw extension bytes copied from a parsed head. It is empty for frames built for sending, and
     * _headToBuffer packs it as a length-prefixed blob.
     */
    private ByteArrayOutputStream _extension;
    private int _ext_size = 0;
    private HashMap<String, Object> _headers;
    /**
     * Holds the whole received frame when decoding, or the outgoing message body when sending,
     * depending on which constructor path was taken.
     */
    private byte[] _buffer = null;
    private byte[]	_message;
    private int		_msg_size;
    /**
     * Read cursor into _buffer. _end_buf is its exclusive limit, and every unpack helper advances
     * the cursor by the bytes it consumed.
     */
    private int _curr_buf; 
    private int _end_buf;
    /**
     * Collects packed output. toBuffer resets it first, so repeated calls do not append to earlier
     * output.
     */
    private ByteArrayOutputStream _write_stream;
    /**
     * Sending-side frame that has only the default header values.
     */
    public BmqFrame(short command) throws BmqException
    {
        _init(command);
    }
    /**
     * Sending-side frame whose given header values override the defaults.
     */
    public BmqFrame(short command, HashMap<String, Object> headers) throws BmqException
    {
        _init(command, headers, null);
    }
    /**
     * With null headers and a non-null buffer, the buffer is decoded as a received frame. If
     * headers are present, the buffer is kept as the message body for BMQ_SEND.
     */
    public BmqFrame(short command,HashMap<String, Object> headers, byte[] buffer) throws BmqException
    {
        _init(command, headers, buffer);
    }
    /**
     * Reads a little-endian 16-bit value and advances the cursor by 2. Unlike the other readers,
     * it reports a short buffer as BmqException rather than IndexOutOfBoundsException.
     */
    private short _unpackint16(short max) throws BmqException {
        if (2 > _end_buf - _curr_buf){
            throw new BmqException("not enough byte for int16");
        } 
        short ret =  EndianUtils.readSwappedShort(this._buffer, _curr_buf);
        _curr_buf += 2;
        return ret;
    }

    private void _checkRemain(int n) {
        // Rejects both a negative count (a corrupt length field read as a negative int) and a
        // count larger than the bytes left. IndexOutOfBoundsException is unchecked, so it passes
        // through methods that declare only BmqException.
        if (n < 0 || n > _end_buf - _curr_buf) {
            throw new IndexOutOfBoundsException("not enough byte in frame buffer. [need:" + n + "] [remain:" + (_end_buf - _curr_buf) + "]");
        }
    }

    /**
     * Reads 4 little-endian bytes after the bounds check and advances the cursor by 4.
     * _unpackint64 below does the same with 8 bytes.
     */
    private int _unpackint32(int max) {
        _checkRemain(4);
        int ret =  EndianUtils.readSwappedInteger(this._buffer, _curr_buf);
        _curr_buf += 4;
        return ret;
    }
    private long _unpackint64(long max) {
        _checkRemain(8);
        long ret =  EndianUtils.readSwappedLong(this._buffer, _curr_buf);
        _curr_buf += 8;
        return ret;
    }
    /**
     * Result of _unpackString. Its len is the byte count without the trailing zero.
     */
    private class __bmq_pack_string {
        public short len;
        public String str;
        __bmq_pack_string() {
            this.len = 0;
            this.str = "";
        }
    }
    // length prefix includes the trailing zero byte
    private __bmq_pack_string _unpackString(short maxlen) {
        _checkRemain(2);
        short len =  EndianUtils.readSwappedShort(this._buffer, _curr_buf);
        _curr_buf += 2;
        // A length of 0 or less cannot even hold the terminator, so it is rejected. For example,
        // prefix 4 over the bytes 'a' 'b' 'c' 0 gives len 3 and str "abc", and the cursor moves 2
        // + 4 = 6 bytes.
        if (len < 1) {
            throw new IndexOutOfBoundsException("invalid string length in frame buffer. [len:" + len + "]");
        }
        _checkRemain(len);
        __bmq_pack_string ret = this.new __bmq_pack_string();
        ret.len = len;
        ret.len-=1;
        // Decodes with the platform default charset, matching getBytes in _packString. The zero
        // byte is skipped by advancing the cursor by the full len, not by the decode.
        ret.str = new String(_buffer , _curr_buf, ret.len);
        _curr_buf += len;
        return ret;
    }
    private class __bmq_pack_blob {
        public int len;
        public ByteArrayOutputStream blob;
        __bmq_pack_blob() {
            this.len = 0;
            blob = new ByteArrayOutputStream();
        }
    }
    /**
     * Reads a 32-bit little-endian length, then that many raw bytes. They are copied into a fresh
     * stream, so the result does not share storage with _buffer.
     */
    private __bmq_pack_blob _unpackBlob(int maxlen)  {
        _checkRemain(4);
        int len =  EndianUtils.readSwappedInteger(this._buffer, _curr_buf);
        _curr_buf += 4;
        _checkRemain(len);
        __bmq_pack_blob ret = this.new __bmq_pack_blob();
        ret.len = len;
        ret.blob.write(this._buffer, _curr_buf, ret.len);
        _curr_buf += len;
        return ret;
    }

    /**
     * Parses the head: command (2 bytes), extension flag (2), extension size (4), then the
     * extension bytes. With ext_size 0 the cursor ends at 8, where the command-specific body
     * starts. It returns true on success; failures surface only as exceptions.
     */
    protected boolean _initHead() {
        _checkRemain(8);
        this._command =  EndianUtils.readSwappedShort(this._buffer, _curr_buf);
        _curr_buf += 2;
        this._ext_flag =  EndianUtils.readSwappedShort(this._buffer, _curr_buf);
        _curr_buf += 2;
        this._ext_size =  EndianUtils.readSwappedInteger(this._buffer, _curr_buf);
        _curr_buf += 4;
        _checkRemain(this._ext_size);
        this._extension = new ByteArrayOutputStream();
        _extension.write(this._buffer, _curr_buf, this._ext_size);
        _curr_buf += this._ext_size;
        return true;
    }


    /**
     * BMQ_CONNECTED body: a session id string, then a 64-bit session message id.
     */
    protected boolean _initConnected() {
        __bmq_pack_string str = this._unpackString((short) BmqConst.BmqFrameLimit.BMQ_SESSION_ID_MAX_LEN);
        long mid = this._unpackint64(0);
        this._headers.put("session_id", str.str);
        this._headers.put("session_message_id", mid);
        return true;
    }
    
    /**
     * Reads fields in the same order _ackToBuffer writes them: ack type, three 64-bit ids, delay
     * time, then the message id, destination, transaction id and receipt id strings.
     */
    protected boolean _initAck() throws BmqException {
            short s;
            long l;
            __bmq_pack_string str;
            s = this._unpackint16((short)0);
            this._headers.put("ack_type", s);
            l = this._unpackint64(0);
            this._headers.put("session_message_id", l);
            l = this._unpackint64(0);
            this._headers.put("topic_message_id", l);
            l = this._unpackint64(0);
            this._headers.put("global_message_id", l);
            l = this._unpackint64(0);
            this._headers.put("delay_time", l);
            str = this._unpackString((short) BmqConst.BmqFrameLimit.BMQ_MESSAGE_ID_MAX_LEN);
            this._headers.put("message_id", str.str);
            str = this._unpackString((short) BmqConst.BmqFrameLimit.BMQ_DESTINATION_MAX_LEN);
            this._headers.put("destination", str.str);
            str = this._unpackString((short) BmqConst.BmqFrameLimit.BMQ_TRANSACTION_ID_MAX_LEN);
            this._headers.put("transaction_id", str.str);
            str = this._unpackString((short) BmqConst.BmqFrameLimit.BMQ_RECEIPT_ID_MAX_LEN);
            this._headers.put("receipt_id", str.str);
            return true;
    }

    /**
     * The header fields follow _sendToBuffer's order exactly. The trailing blob becomes _message,
     * and _msg_size is set to the blob's declared length.
     */
    protected boolean _initMessage() throws BmqException {
        long l;
        short s;
        __bmq_pack_string str;
        str = this._unpackString((short) BmqConst.BmqFrameLimit.BMQ_DESTINATION_MAX_LEN);
        this._headers.put("destination", str.str);
        l = this._unpackint64(0);
        this._headers.put("timeout", l);
        s = this._unpackint16((short)0);
        this._headers.put("priority", s);
        s = this._unpackint16((short)0);
        this._headers.put("persistent", s);
        str = this._unpackString((short) BmqConst.BmqFrameLimit.BMQ_SESSION_ID_MAX_LEN);
        this._headers.put("session_id", str.str);
        l = this._unpackint64(0);
        this._headers.put("session_message_id", l);
        l = this._unpackint64(0);
        this._headers.put("topic_message_id", l);
        l = this._unpackint64(0);
        this._headers.put("global_message_id", l);
        str = this._unpackString((short) BmqConst.BmqFrameLimit.BMQ_MESSAGE_ID_MAX_LEN);
        this._headers.put("message_id", str.str);
        str = this._unpackString((short) BmqConst.BmqFrameLimit.BMQ_SUBSCRIBE_ID_MAX_LEN);
        this._headers.put("subscribe_id", str.str);
        str = this._unpackString((short) BmqConst.BmqFrameLimit.BMQ_TRANSACTION_ID_MAX_LEN);
        this._headers.put("transaction_id", str.str);
        str = this._unpackString((short) BmqConst.BmqFrameLimit.BMQ_RECEIPT_ID_MAX_LEN);
        this._headers.put("receipt_id", str.str);
        __bmq_pack_blob blob = this._unpackBlob(0);
        _message = blob.blob.toByteArray();
        this._msg_size = blob.len;
    return true;
}

    /**
     * Receipt body is a single receipt id string.
     */
    protected boolean _initReceipt() {
        __bmq_pack_string str;
        str = this._unpackString((short) BmqConst.BmqFrameLimit.BMQ_RECEIPT_ID_MAX_LEN);
        this._headers.put("receipt_id", str.str);
        return true;
    }
    /**
     * Error body: a 32-bit error number, then a message string. _init converts both into a thrown
     * exception.
     */
    protected boolean _initError() {
        int i;
        __bmq_pack_string str;
        i = this._unpackint32(0);
        this._headers.put("err_no", i);
        str = this._unpackString((short) BmqConst.BmqFrameLimit.BMQ_ERROR_MESSAGE_MAX_LEN);
        this._headers.put("err_msg", str.str);
        return true;
    }

    /**
     * Points the cursor at the start of _buffer and the limit at its length, then decodes the
     * head. It dispatches on the command the head just supplied, not the one given to the
     * constructor. Only the five received-frame commands are decodable, and any other command
     * throws. Bytes left after the body are not examined.
     */
    protected boolean _initFromBuffer() throws BmqException {
        this._curr_buf = 0;
        this._end_buf = this._buffer.length;

        this._initHead();
        boolean ret = false;
        switch (this._command) {
            case BmqConst.FrameType.BMQ_CONNECTED:
                ret = this._initConnected();
                break;
            case BmqConst.FrameType.BMQ_ACK:
                ret = this._initAck();
                break;
            case BmqConst.FrameType.BMQ_MESSAGE:
                ret = this._initMessage();
                break;
            case BmqConst.FrameType.BMQ_RECEIPT:
                ret = this._initReceipt();
                break;
            case BmqConst.FrameType.BMQ_ERROR:
                ret = this._initError();
                break;
            default:
                throw new BmqException("unsupported command  buffer.[command:this.command]");
        }
        return ret;

    }


    /**
     * Seeds each known header with a typed default so encoders find a value, and the types (Short,
     * Long, Integer, String) must match the casts in _packHeader. persistent defaults to 1.
     * session_message_id is not seeded, so a BMQ_SEND or BMQ_ACK frame must get it from the
     * caller's map, or _packHeader throws on the null value.
     */
    protected boolean _init_headers() {
        this._headers =new HashMap<String, Object>();
        this._headers.put("command", "");
        this._headers.put("extflag", (short)0);
        this._headers.put("username", "");
        this._headers.put("password", "");
        this._headers.put("role", (short)0);
        this._headers.put("session_id", "");
        this._headers.put("destination", "");
        this._headers.put("timeout", (long)0);
        this._headers.put("priority", (short)0);
        this._headers.put("persistent", (short)1);
        this._headers.put("topic_message_id", (long)0);
        this._headers.put("global_message_id", (long)0);
        this._headers.put("message_id", "");
        this._headers.put("subscribe_id", "");
        this._headers.put("transaction_id", "");
        this._headers.put("receipt_id", "");
        this._headers.put("message_body", "");
        this._headers.put("ack_type", (short)0);
        this._headers.put("start_point", (long)0);
        this._headers.put("selector", "");
        this._headers.put("delay_time", (long)0);
        this._headers.put("err_no", 0);
        this._headers.put("err_msg", "");
        return true;
    }

    protected void _init(short command) throws BmqException {
        this._init(command, null, null);
    }

    protected void _init(short command, HashMap<String, Object> headers) throws BmqException {
        this._init(command, headers, null);
    }

    /**
     * Defaults are installed before the caller's headers, so on a duplicate key the caller's value
     * wins.
     */
    protected void _init(short command, HashMap<String, Object> headers, byte[] buffer) throws BmqException {
        this._write_stream = new ByteArrayOutputStream();
        _extension = new ByteArrayOutputStream();
        this._command = command;
        _init_headers();
        if ( null != headers) {
            this._headers.putAll(headers);
        }
        this._buffer = buffer;
        // Decoding runs only for a buffer given without headers. When both are given, the buffer
        // is treated as an outgoing body.
        if (null == headers &&  null != buffer) {
            this._initFromBuffer();
        }
        // Error frames (BMQ_ERROR) never produce an object. Their decoded err_no and err_msg are
        // thrown as a BmqException, formatted like "7:some text".
        if (BmqConst.FrameType.BMQ_ERROR == _command ) {
            throw new BmqException("Error message.", this._headers.get("err_no") + ":" +  this._headers.get("err_msg") );
        }
    }

    //pack

    private void _packint16(short ui, short maxi) throws BmqException {
        // A positive maxi caps the value (role at 5, ack_type at 3), while zero or a negative maxi
        // disables the check. The value is written little-endian.
        if (maxi > 0 && ui > maxi  ) {
            throw new BmqException("int(" + ui + ") exceed maxlen(" + maxi + ").");
        }
        try{
            EndianUtils.writeSwappedShort(this._write_stream  ,ui);
        }catch (java.io.IOException e ) {
            throw new BmqException("_pack ioexception. " + e.getMessage());
        }
    }
    private void _packint64(long ui, long maxi) throws BmqException {
        // Uses the same cap rule as _packint16, but every caller passes 0, so no cap applies.
        if ( 0 < maxi && ui > maxi  ) {
            throw new BmqException("int(" + ui + ") exceed maxlen(" + maxi + ").");
        }
        try{
            EndianUtils.writeSwappedLong(this._write_stream  ,ui);
        }catch (java.io.IOException e ) {
            throw new BmqException("_pack ioexception. " + e.getMessage());
        }
    }

    /**
     * A null string is packed as an empty string, which has length 1 (just the terminator).
     */
    private void _packString(String str, int maxlen) throws BmqException {
        if( null == str ) {
            str = "";
        }
        // The limit applies to the encoded byte count, not the character count. The check uses >=,
        // so with maxlen 32 at most 30 bytes fit. For example, "abc" gives len 4 and is written as
        // 04 00 'a' 'b' 'c' 00.
        byte[] bytes = str.getBytes();
        int len = bytes.length;
        len += 1;
        if ( len >= maxlen) {
            throw new BmqException("string exceed maxlen.");
        }
        try {
            EndianUtils.writeSwappedShort(this._write_stream  ,(short)len);
            this._write_stream.write(bytes);
            this._write_stream.write(0);
        } catch (java.io.IOException e ) {
            throw new BmqException("_pack ioexception. " + e.getMessage());
        }
    }

    /**
     * A null source packs as a zero-length blob. The size check and the length prefix use
     * blob.length - cp, while blen bytes are copied, so both callers pass blen equal to that
     * difference. A maxlen of 0 disables the check.
     */
    private void _packBlob(byte[] blobsrc, int curr_pos, int blob_len, int maxlen)  throws BmqException {
        byte[] blob = blobsrc;
        int cp = curr_pos;
        int blen = blob_len;
        if (null == blob) {
            blob = new byte[0];
            cp = 0;
            blen = 0;
        }
        int len = blob.length - cp;
        if ( maxlen != 0 && len >= maxlen) {

            throw new BmqException("blob exceed maxlen[max:" + maxlen + "] [blob:" + len + "].");
        }
        try {
            EndianUtils.writeSwappedInteger(this._write_stream  ,len);
            this._write_stream.write(blob, cp, blen);
        }catch (java.io.IOException e ) {
            throw new BmqException("_pack ioexception. " + e.getMessage());
        }
    }

    /**
     * Matches the header name by reference equality, which works because each caller passes a
     * string literal and identical literals are interned. Each branch casts to the type seeded in
     * _init_headers, so a caller-supplied value of another type, such as an Integer for timeout,
     * fails with ClassCastException.
     */
    private void _packHeader(String name, Object value) throws BmqException {
        if (null == value ) {
            throw new BmqException("pack null Frame header "+name );
        }
        if ("command" == name) {
            short v =  (short)value;
            this._packint16(v, (short)0);
            return;
        }
        if ("extflag" == name) {
            short v =  (short)value;
            this._packint16(v, (short)0);
            return;
        }
        if ("username" == name) {
            String s = (String)value;
            this._packString(s, BmqConst.BmqFrameLimit.BMQ_USER_NAME_MAX_LEN);
            return;
        }
        if ("password" == name) {
            String s = (String)value;
            this._packString(s, BmqConst.BmqFrameLimit.BMQ_USER_PASSWORD_MAX_LEN);
            return;
        }
        if ("role" == name) {
            short v =  (short)value;
            this._packint16(v, (short)5);
            return;
        }
        if ("session_id" == name) {
            String s = (String)value;
            this._packString(s, BmqConst.BmqFrameLimit.BMQ_SESSION_ID_MAX_LEN);
            return;
        }
        if ("destination" == name) {
            String s = (String)value;
            this._packString(s, BmqConst.BmqFrameLimit.BMQ_DESTINATION_MAX_LEN);
            return;
        }
        if ("timeout" == name) {
            Long l = (Long)value;
            this._packint64(l, 0);
            return;
        }
        if ("priority" == name) {
            short v =  (short)value;
            this._packint16(v, (short)0);
            return;
        }
        if ("persistent" == name) {
            short v =  (short)value;
            this._packint16(v, (short)0);
            return;
        }
        if ("session_message_id" == name) {
            Long l = (Long)value;
            this._packint64(l, 0);
            return;
        }
        if ("topic_message_id" == name) {
            Long l = (Long)value;
            this._packint64(l, 0);
            return;
        }
        if ("global_message_id" == name) {
            Long l = (Long)value;
            this._packint64(l, 0);
            return;
        }
        if ("message_id" == name) {
            String s = (String)value;
            this._packString(s, BmqConst.BmqFrameLimit.BMQ_MESSAGE_ID_MAX_LEN);
            return;
        }

        if ("subscribe_id" == name) {
            String s = (String)value;
            this._packString(s, BmqConst.BmqFrameLimit.BMQ_SUBSCRIBE_ID_MAX_LEN);
            return;
        }

        if ("transaction_id" == name) {
            String s = (String)value;
            this._packString(s, BmqConst.BmqFrameLimit.BMQ_TRANSACTION_ID_MAX_LEN);
            return;
        }
        if ("receipt_id" == name) {
            String s = (String)value;
            this._packString(s, BmqConst.BmqFrameLimit.BMQ_RECEIPT_ID_MAX_LEN);
            return;
        }

        if ("message_body" == name) {
            // The body is the part of _buffer from the current cursor onward and must stay under
            // BMQ_MESSAGE_BODY_MAX_LEN (2 MiB). The cursor then moves to the end of the buffer, so a
            // later toBuffer call on this frame packs an empty body.
            this._packBlob(this._buffer, this._curr_buf , this._buffer.length - this._curr_buf, BmqConst.BmqFrameLimit.BMQ_MESSAGE_BODY_MAX_LEN);
            this._curr_buf = this._buffer.length;
            return;
        }

        if ("ack_type" == name) {
            short v =  (short)value;
            this._packint16(v, (short)3);
            return;
        }
        if ("start_point" == name) {
            Long l = (Long)value;
            this._packint64(l, 0);
            return;
        }
        if ("selector" == name) {
            String s = (String)value;
            this._packString(s, BmqConst.BmqFrameLimit.BMQ_SELECTOR_MAX_LEN);
            return;
        }
        if ("delay_time" == name) {
            Long l = (Long)value;
            this._packint64(l, 0);
            return;
        }
        throw new BmqException("unsupported Frame header.");
    }

    /**
     * Mirrors _initHead: command, flag, then the extension as a 4-byte length plus its bytes. An
     * empty extension therefore yields exactly 8 bytes.
     */
    private void _headToBuffer() throws BmqException {
        this._packHeader("command", this._command);
        this._packHeader("extflag", this._ext_flag);
        byte[] ext =this._extension.toByteArray();
        this._packBlob(ext, 0, ext.length, 0); 
    }

    /**
     * CONNECT body: username, password, role (capped at 5) and session id, each string bounded by
     * its own limit.
     */
    private void _connectToBuffer() throws BmqException {
        this._packHeader("username", this._headers.get("username") );
        this._packHeader("password", this._headers.get("password") );
        this._packHeader("role", this._headers.get("role") );
        this._packHeader("session_id", this._headers.get("session_id") );
        return;
    }

    /**
     * Writes the fields in the same order _initMessage reads them, so a sent message and a
     * delivered one share one body layout.
     */
    private void _sendToBuffer() throws BmqException {
        this._packHeader("destination", this._headers.get("destination") );
        this._packHeader("timeout",this. _headers.get("timeout") );
        this._packHeader("priority", this._headers.get("priority") );
        this._packHeader("persistent", this._headers.get("persistent") );
        this._packHeader("session_id", this._headers.get("session_id") );
        this._packHeader("session_message_id", this._headers.get("session_message_id") );
        this._packHeader("topic_message_id", this._headers.get("topic_message_id") );
        this._packHeader("global_message_id", this._headers.get("global_message_id") );
        this._packHeader("message_id", this._headers.get("message_id") );
        this._packHeader("subscribe_id", this._headers.get("subscribe_id") );
        this._packHeader("transaction_id", this._headers.get("transaction_id") );
        this._packHeader("receipt_id", this._headers.get("receipt_id") );
        // _packHeader throws on a null value, so a frame with no body gets an empty array and is
        // packed as a blob of length 0.
        if (null == this._buffer) {
            this._buffer = new byte[0];
        }
        this._packHeader("message_body", this._buffer );
    }
    /**
     * SUBSCRIBE body. The ack type is capped at 3, and start_point is a raw 64-bit value.
     */
    private void _subscribeToBuffer() throws BmqException {
            this._packHeader("destination", this._headers.get("destination"));
            this._packHeader("ack_type", this._headers.get("ack_type"));
            this._packHeader("start_point", this._headers.get("start_point"));
            this._packHeader("subscribe_id", this._headers.get("subscribe_id"));
            this._packHeader("selector", this._headers.get("selector"));
            this._packHeader("receipt_id", this._headers.get("receipt_id"));
            return;
    }

    /**
     * UNSUBSCRIBE body: destination, subscribe id and receipt id.
     */
    private void _unsubscribeToBuffer() throws BmqException {
            this._packHeader("destination", this._headers.get("destination"));
            this._packHeader("subscribe_id", this._headers.get("subscribe_id"));
            this._packHeader("receipt_id", this._headers.get("receipt_id"));
            return;
    }

    /**
     * Field order must stay identical to _initAck so the two sides read each other's acks.
     */
    private void _ackToBuffer() throws BmqException {
        this._packHeader("ack_type", this._headers.get("ack_type"));
        this._packHeader("session_message_id", this._headers.get("session_message_id"));
        this._packHeader("topic_message_id", this._headers.get("topic_message_id"));
        this._packHeader("global_message_id", this._headers.get("global_message_id"));
        this._packHeader("delay_time", this._headers.get("delay_time"));
        this._packHeader("message_id", this._headers.get("message_id"));
        this._packHeader("destination", this._headers.get("destination"));
        this._packHeader("transaction_id", this._headers.get("transaction_id"));
        this._packHeader("receipt_id", this._headers.get("receipt_id"));
    }

       /**
        * DISCONNECT body is only the receipt id.
        */
       private void _disconnectToBuffer() throws BmqException {
            this._packHeader("receipt_id", this._headers.get("receipt_id"));
    }

    /**
     * Serializes from scratch on every call: resets the stream, writes the head, then the body for
     * one of the six client-sent commands. Any other command, including the received-only types,
     * throws before any output is returned.
     */
    public byte[] toBuffer() throws BmqException {
        this._write_stream.reset();

        this._headToBuffer();
        switch (this._command) {
            case BmqConst.FrameType.BMQ_CONNECT:
                this._connectToBuffer();
                break;
            case BmqConst.FrameType.BMQ_SEND:
                this._sendToBuffer();
                break;
            case BmqConst.FrameType.BMQ_SUBSCRIBE:
                this._subscribeToBuffer();
                break;
            case BmqConst.FrameType.BMQ_UNSUBSCRIBE:
                this._unsubscribeToBuffer();
                break;
            case BmqConst.FrameType.BMQ_ACK:
                this._ackToBuffer();
                break;
            case BmqConst.FrameType.BMQ_DISCONNECT:
                this._disconnectToBuffer();
                break;
            default:
                throw new BmqException("unsupported Frame header.");
        }
        // Returns a new array, so later resets of the stream do not change what the caller holds.
        return this._write_stream.toByteArray();
    }

}
