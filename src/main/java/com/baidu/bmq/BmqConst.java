/*
 * Protocol constants shared by the client and frame code: command codes, header key names, role
 * and ack-type codes, size limits, and a code-to-name table used to report unexpected frames.
 */
package com.baidu.bmq;

import java.util.HashMap;

public class BmqConst {

	/**
	 * Command codes carried in the first two bytes of each frame body, which readFrame reads
	 * little-endian; the values run from 1 to 0x11 with no gaps.
	 */
	final public class FrameType {
		final public static int BMQ_CONNECT 		= 0x0001;
		final public static int BMQ_CONNECTED 		= 0x0002;
		final public static int BMQ_SEND 			= 0x0003;
		final public static int BMQ_CMDSEND 		= 0x0004;
		final public static int BMQ_SUBSCRIBE 		= 0x0005;
		final public static int BMQ_UNSUBSCRIBE 	= 0x0006;
		final public static int BMQ_BEGIN 			= 0x0007;//not supported
		final public static int BMQ_COMMIT 			= 0x0008;//not supported
		final public static int BMQ_ABORT 			= 0x0009;//not supported
		final public static int BMQ_ACK 			= 0x000A;
		final public static int BMQ_DISCONNECT 		= 0x000B;
		final public static int BMQ_SUBSCRIBEALL 	= 0x000C;
		final public static int BMQ_MESSAGE 		= 0x000D;
		final public static int BMQ_CMDMESSAGE 		= 0x000E;
		final public static int BMQ_RECEIPT 		= 0x000F;
		final public static int BMQ_ERROR 			= 0x0010;
		final public static int BMQ_MESSAGEPACK 	= 0x0011;
	};

	/**
	 * Keys of the frame header maps. The client stores the session message id under SESSION_MID as
	 * a Long and the role and ack type as shorts.
	 */
	final public class FrameHeaderString
	{
		final public static String COMMAND = "command";
		final public static String EXTFLAG = "extflag";
		final public static String USERNAME = "username";
		final public static String PASSWORD = "password";
		final public static String ROLE = "role";
		final public static String SESSION_ID = "session_id";
		final public static String DESTINATION = "destination";
		final public static String TIMEOUT = "timeout";
		final public static String PRIORITY = "priority";
		final public static String PERSISTENT = "persistent";
		final public static String SESSION_MID = "session_message_id";
		final public static String TOPIC_MID = "topic_message_id";
		final public static String GLOBAL_MID = "global_message_id";
		final public static String MESSAGEID = "message_id";
		final public static String SUBSCRIBE_ID = "subscribe_id";
		final public static String TRANSACTION_ID = "transaction_id";
		final public static String RECEIPT_ID = "receipt_id";
		final public static String MESSAGE_BODY = "message_body";
		final public static String ACK_TYPE = "ack_type";
		final public static String START_POINT = "start_point";
		final public static String SELECTOR = "selector";
		final public static String DELAY_TIME = "delay_time";
		final public static String ERROR_NO = "err_no";
		final public static String ERROR_MSG = "err_msg";
	};

	/**
	 * connect identifies itself with BMQ_ROLE_CLIENT, sent as a short.
	 */
	final public class BmqRoleType
	{
		final public static int BMQ_ROLE_CLIENT = 0x0003;
		final public static int BMQ_ROLE_PRODUCER = 0x0004;
		final public static int BMQ_ROLE_CONSUMER = 0x0005;
	};

	/**
	 * Chooses which id an ACK refers to; subscribe and ack both use ACK_TOPIC_MESSAGE_ID.
	 */
	final public class BmqAckType
	{
		final public static int ACK_TOPIC_MESSAGE_ID = 1;
		final public static int ACK_GLOBAL_MESSAGE_ID = 2;
		final public static int ACK_SESSION_MESSAGE_ID = 3;
	};

	/**
	 * BmqFrame checks header strings and the message body against these limits when it packs a
	 * frame. BMQ_TOPIC_NAME_MAX_LEN is not checked.
	 */
	final public class BmqFrameLimit
	{
	   final public static int BMQ_MESSAGE_ID_MAX_LEN = 128;
	   final public static int BMQ_DESTINATION_MAX_LEN = 1024;
	   final public static int BMQ_TRANSACTION_ID_MAX_LEN = 128;
	   final public static int BMQ_RECEIPT_ID_MAX_LEN = 128;
	   final public static int BMQ_SUBSCRIBE_ID_MAX_LEN = 128;
	   final public static int BMQ_SESSION_ID_MAX_LEN = 128;
	   final public static int BMQ_ERROR_MESSAGE_MAX_LEN = 1024;
	   final public static int BMQ_SELECTOR_MAX_LEN = 1024;
	   /**
	    * 2*1024*1024 = 2097152 bytes.
	    */
	   final public static int BMQ_MESSAGE_BODY_MAX_LEN = (2*1024*1024);
	   final public static int BMQ_USER_NAME_MAX_LEN = 256;
	   final public static int BMQ_USER_PASSWORD_MAX_LEN = 256;
	   final public static int BMQ_TOPIC_NAME_MAX_LEN = 64;
	}

	/**
	 * The client casts the short command to int before lookup, because a boxed Short never equals
	 * an Integer key. A code missing from the table maps to null, which appears as "{null}" in the
	 * exception message.
	 */
	final static public HashMap<Integer, String> FrameTypeString = new HashMap<Integer, String> ();
	static
	{
		FrameTypeString.put(FrameType.BMQ_CONNECT, "BMQ_CONNECT");
		FrameTypeString.put(FrameType.BMQ_CONNECTED, "BMQ_CONNECTED");
		FrameTypeString.put(FrameType.BMQ_SEND, "BMQ_SEND");
		FrameTypeString.put(FrameType.BMQ_CMDSEND, "BMQ_CMDSEND");
		FrameTypeString.put(FrameType.BMQ_SUBSCRIBE, "BMQ_SUBSCRIBE");
		FrameTypeString.put(FrameType.BMQ_UNSUBSCRIBE, "BMQ_UNSUBSCRIBE");
		FrameTypeString.put(FrameType.BMQ_BEGIN, "BMQ_BEGIN");
		FrameTypeString.put(FrameType.BMQ_COMMIT, "BMQ_COMMIT");
		FrameTypeString.put(FrameType.BMQ_ABORT, "BMQ_ABORT");
		FrameTypeString.put(FrameType.BMQ_ACK, "BMQ_ACK");
		FrameTypeString.put(FrameType.BMQ_DISCONNECT, "BMQ_DISCONNECT");
		FrameTypeString.put(FrameType.BMQ_SUBSCRIBEALL, "BMQ_SUBSCRIBEALL");
		FrameTypeString.put(FrameType.BMQ_MESSAGE, "BMQ_MESSAGE");
		FrameTypeString.put(FrameType.BMQ_CMDMESSAGE, "BMQ_CMDMESSAGE");
		FrameTypeString.put(FrameType.BMQ_RECEIPT, "BMQ_RECEIPT");
		FrameTypeString.put(FrameType.BMQ_ERROR, "BMQ_ERROR");
		FrameTypeString.put(FrameType.BMQ_MESSAGEPACK, "BMQ_MESSAGEPACK");
	}
}
