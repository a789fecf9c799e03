/*
 * Client for a message broker over TCP that writes and reads frames, each wrapped in an NsHead
 * packet, on a single socket. The constructor parses one tcp URI or a failover list into _hosts.
 * connect walks those hosts, sends CONNECT and takes the session id and next session message id
 * from the CONNECTED reply. send, subscribe, unsubscribe and ack write through _writeFrame; in
 * sync mode send waits in _waitForAck and subscribe/unsubscribe in _waitForReceipt, reading
 * replies with readFrame. Each request takes the next frame on the socket as its reply, so connect
 * must come first and requests go one at a time.
 */
package com.baidu.bmq;

import com.baidu.bmq.BmqConst.BmqAckType;
import com.baidu.bmq.BmqConst.BmqRoleType;
import com.baidu.bmq.BmqConst.FrameHeaderString;
import com.baidu.com.NsHead;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.EndianUtils;

public class BmqClient
{
	/**
	 * Parsed form of one broker address: _retryConnection connects to host and port, and uses url
	 * only in its failure message.
	 */
	class BmqHostType
	{
		public String protocol;
		public String host;
		public int port;
		public URI url;
		
		BmqHostType(String pro, String h, int p, URI u)
		{
			protocol = pro;
			host = h;
			port = p;
			url = u;
		}
	}

	/**
	 * When true, send waits for a matching ACK, and subscribe/unsubscribe attach a receipt id and
	 * wait for the matching RECEIPT; when false, those calls return true right after writing.
	 */
	private boolean _sync = true;
	/**
	 * Empty means no session. _disconnect(false) keeps the id so that the next connect sends it
	 * back.
	 */
	public String sessionId = "";
	/**
	 * Next session message id to send; it is set from the CONNECTED reply and advanced by
	 * _prepareSessionMid.
	 */
	public long session_message_id = 1;
	public int connect_timeout_seconds = 60;
	public int _attempts = 5;

	protected String _brokerUri = "";
	protected Socket _socket = null;
	protected List<BmqHostType> _hosts;
	protected String[] _params;
	
	protected List<String> _subscriptions;
	protected int _defaultPort = 8021;
	/**
	 * Index into _hosts of the host in use, or -1 before one is chosen.
	 */
	protected int _currentHost = -1;
	
	protected String _username;
	protected String _password;
	protected int _read_timeout_seconds = 60;
	protected int _read_timeout_milliseconds = 0;

	/**
	 * Only parses the URI; no socket is opened until connect.
	 */
	public BmqClient(String brokerUri) throws BmqException
	{
		_brokerUri = brokerUri;
		_hosts = new ArrayList<BmqHostType>();
		_subscriptions = new ArrayList<String>();
		_socket = null;
		_init();
	}

	protected void _init() throws BmqException
	{
		String pattern = "^(([a-zA-Z]+)://)+\\(*([a-zA-Z0-9\\.:/i,-]+)\\)*\\??([a-zA-Z0-9=]*)$";
		Pattern r = Pattern.compile(pattern);
		Matcher m = r.matcher(_brokerUri);
		
		if(m.find())
		{
			String scheme = m.group(2);
			String hosts = m.group(3);
			
			if (scheme.equals( "failover"))
			{
			    String[] urls = hosts.split( ",");
			    for(int i=0; i < urls.length; i++)
			    {
			    	_processUrl(urls[i]);
			    }
			}
			else
			{
				// Any other scheme passes the whole URI on, so _processUrl rejects it unless it is
				// tcp.
				_processUrl(_brokerUri);
			}
		}
		else
		{
			throw new BmqException("Bad Broker URI {" + _brokerUri + "}");
		}
	}

	protected void _processUrl(String url) throws BmqException
	{
		URI u;
		try {
			u = new URI(url);
		} catch (URISyntaxException e) {
			throw new BmqException("Bad Broker URI " + url + ", " + e.getMessage());
		}
		if (!u.getScheme().equals("tcp"))
		{
			throw new BmqException("Bad URI Protocol, only support tcp");
		}
		// The port must be written in the URI; URI.getPort returns -1 when it is absent.
		if (-1 == u.getPort())
		{
			throw new BmqException("Bad URI Port(" + url + ")");
		}
		
		BmqHostType host = new BmqHostType(u.getScheme(), u.getHost(), u.getPort(), u);
		_hosts.add( host);
	}

	/**
	 * Tries up to _attempts connects to one host. With ifretry it first advances _currentHost and
	 * returns false once the index wraps to 0: with three hosts, index 2 becomes (2+1)%3 = 0. It
	 * throws only after the last attempt on the last host; on earlier hosts it returns false and
	 * leaves the next step to the caller.
	 */
	protected boolean _retryConnection(boolean ifretry) throws BmqException
	{
		if(ifretry)
		{ //需要过滤掉第一台
			_currentHost = (_currentHost + 1) % _hosts.size();
			if (_currentHost <= 0)
			{
				return false;
			}
		}

		int i = _currentHost;
		if ( i < 0 )
		{
			i = 0;
			_currentHost = 0;
		}

		int att = 0;
		boolean connected = false;
		// att is incremented in the test, so with _attempts 5 it reads 5 after the fifth failed
		// try, and the loop ends.
		while (connected == false && att++ < _attempts)
		{
			URI url = _hosts.get(i).url;
			BmqHostType host = _hosts.get(i);
			if (_socket != null)
			{
				try {
					_socket.close();
				} catch (IOException e) {
					;
				}
				_socket = null;
			}

			boolean iofail = false;
			try
			{
				InetSocketAddress adr = new InetSocketAddress(host.host, host.port);
				_socket = new Socket();
				_socket.connect(adr, 1000 * connect_timeout_seconds);
				_socket.setTcpNoDelay(true);
			}
			catch (IOException e)
			{
				iofail = true;
				_socket = null;
			}
			
			// Example with two hosts and _attempts 5: host 0 fails five times and returns false;
			// on host 1 the fifth failure throws with "(5/{5})".
			if ( iofail && att >= _attempts && i + 1 >= _hosts.size())
			{
				throw new BmqException("Could not connect to " + url.toString() + " (" + att + "/{" + _attempts + "})");
			}

			if (_socket != null)
			{
			    connected = true;
			    _currentHost = i;
			    break;
			}
		}
		return connected;
	}

	/**
	 * _disconnect(false) sends DISCONNECT if a socket is open and resets _currentHost,
	 * subscriptions and credentials, but keeps the session id. Host 0 is tried first, then each
	 * later host in order.
	 */
	protected void _makeConnection() throws BmqException
	{
		if (_hosts.size() == 0)
		{
			throw new BmqException("No broker defined");
		}
		_disconnect(false);
		boolean connected = _retryConnection(false);
		while (!connected && _currentHost + 1 < _hosts.size())
		{
			// Runs while the current host has used up its attempts without throwing; it steps
			// to the next host in the failover list, until the last host has had its turn.
			connected = _retryConnection(true);
		}
		if (!connected)
		{
			throw new BmqException("Could not connect to a broker");
		}

	}

	/**
	 * _makeConnection has already cleared _username and _password, so an empty argument is sent as
	 * an empty string. Any reply other than CONNECTED throws.
	 */
	public boolean connect(String username, String password) throws BmqException
	{
		boolean res = false;
		_makeConnection();
		if(!username.equals(""))
			_username = username;
		if(!password.equals(""))
			_password = password;
		HashMap<String, Object> headers = new HashMap<String, Object>();
		headers.put(FrameHeaderString.USERNAME, _username);
		headers.put(FrameHeaderString.PASSWORD, _password);
		headers.put(FrameHeaderString.ROLE, (short) BmqRoleType.BMQ_ROLE_CLIENT);
		
		if( !this.sessionId.equals("") )
		{
			headers.put(FrameHeaderString.SESSION_ID, this.sessionId);
		}
		
		if ( headers.get(FrameHeaderString.SESSION_ID) == null )
		{
			headers.put(FrameHeaderString.SESSION_ID, "");
		}
		BmqFrame frame  = new BmqFrame((short) BmqConst.FrameType.BMQ_CONNECT, headers);
		_writeFrame(frame);
		BmqFrame rdframe = this.readFrame();
		
		if (rdframe instanceof BmqFrame && rdframe.get_command() == BmqConst.FrameType.BMQ_CONNECTED)
		{
			res = true;
			HashMap<String, Object> hd = rdframe.get_headers();
			this.sessionId = (String)hd.get(FrameHeaderString.SESSION_ID);
			// Sending resumes after the id the broker reports: 41 gives a next id of 42, and zero
			// or a negative value restarts at 1. A value that is not a Long makes the cast throw
			// ClassCastException.
			this.session_message_id = (Long)hd.get(FrameHeaderString.SESSION_MID);
			if(0 >= this.session_message_id )
				this.session_message_id = 1;
			else
				this.session_message_id++;
		}
		else if (rdframe instanceof BmqFrame)
		{
			String cmdstr = BmqConst.FrameTypeString.get((int) rdframe.get_command());
			throw new BmqException("Unexpected command {" + cmdstr + "}", "", rdframe);
		}
		else
		{
			throw new BmqException("Connection not acknowledged");
			
		}

		return res;
	}

	/**
	 * Needs both a session id and a socket object; it does not probe the connection.
	 */
	public boolean isConnected()
	{
		if( !this.sessionId.equals("") && _socket != null )
			return true;

		return false;
	}

	public String getSessionId()
	{
		return this.sessionId;
	}

	/**
	 * properties are copied first, so destination and session id override those keys in them. A
	 * SESSION_MID given in properties is kept by _prepareSessionMid.
	 */
	public boolean send(String destination, byte[] msg, HashMap<String, Object> properties) throws BmqException
	{
		HashMap<String, Object> headers = new HashMap<String, Object>();
		headers.putAll(properties);
		headers.put(FrameHeaderString.DESTINATION, destination);
		BmqFrame frame = new BmqFrame((short) BmqConst.FrameType.BMQ_SEND, headers, msg);
		frame.get_headers().put(FrameHeaderString.SESSION_ID, this.sessionId);

		_prepareSessionMid(frame);
		_writeFrame(frame);
		
		return _waitForAck(frame);
	}

	/**
	 * The caller picks the session message id; afterwards the counter stands at ssmid + 1.
	 */
	public boolean send(String destination, byte[] msg, long ssmid) throws BmqException
	{
		HashMap<String, Object> headers = new HashMap<String, Object>();
		headers.put(FrameHeaderString.SESSION_MID, ssmid);
		headers.put(FrameHeaderString.DESTINATION, destination);
		BmqFrame frame = new BmqFrame((short) BmqConst.FrameType.BMQ_SEND, headers, msg);
		frame.get_headers().put(FrameHeaderString.SESSION_ID, this.sessionId);

		_prepareSessionMid(frame);
		_writeFrame(frame);
		
		return _waitForAck(frame);
	}

	/**
	 * The id is the 32-character hex MD5 of the millisecond time followed by System.nanoTime;
	 * _waitForReceipt matches the reply against it.
	 */
	protected void _prepareReceipt(BmqFrame frame)
	{
		if( _sync )
		{
			Date dt = new Date();
			frame.get_headers().put(FrameHeaderString.RECEIPT_ID, _get_MD5(String.valueOf(dt.getTime()) + System.nanoTime()));
		}
	}

	/**
	 * Example: counter 7 and no header sends 7 and leaves 8, while a header of 100 is kept and
	 * sets the counter to 101.
	 */
	protected void _prepareSessionMid(BmqFrame frame)
	{
		Object omid = frame.get_headers().get(FrameHeaderString.SESSION_MID);
		if(null == omid)
		{
			long mid = this.session_message_id;
			frame.get_headers().put(FrameHeaderString.SESSION_MID, mid);
			this.session_message_id++;
		}
		else
		{
			this.session_message_id = (Long)omid; 
			this.session_message_id++;
		}
	}

	/**
	 * With no receipt id, or an empty one, it returns true without reading. Otherwise the first
	 * RECEIPT must carry the same id or it throws. With dropmsg, BMQ_MESSAGE frames ahead of the
	 * receipt are skipped; any other frame ends the loop and throws as an unexpected command.
	 */
	protected boolean _waitForReceipt(BmqFrame frame, boolean dropmsg) throws BmqException
	{
		if ( _sync )
		{
			String id = (String)frame.get_headers().get(FrameHeaderString.RECEIPT_ID);
			if(null == id)
			{
				return true;
			}

			if(id.equals(""))
			{
				return true;
			}

			BmqFrame rdframe = null;
			do{
				rdframe = this.readFrame();
		
				if(rdframe instanceof BmqFrame && rdframe.get_command() == BmqConst.FrameType.BMQ_RECEIPT)
				{
					String rdid = (String)rdframe.get_headers().get(FrameHeaderString.RECEIPT_ID);
					if(id.equals(rdid))
					{
						return true;
					}
					throw new BmqException("Unexpected receipt id {" + rdid + "}    expected:" + id);
				}
				else if(rdframe instanceof BmqFrame && BmqConst.FrameType.BMQ_MESSAGE != rdframe.get_command())
				{
					dropmsg = false;
				}
				//read again when dropmsg
			}while(dropmsg);

			if (rdframe instanceof BmqFrame)
			{
				String cmdstr = BmqConst.FrameTypeString.get((int) rdframe.get_command());
				throw new BmqException("Unexpected command {" + cmdstr + "}", "", rdframe);
			}
			else
			{
				throw new BmqException("Receipt not received");
			}
		}
		return true;
	}

	/**
	 * Reads exactly one frame, which must be an ACK carrying the session message id that was sent;
	 * any other frame, a BMQ_MESSAGE included, throws.
	 */
	protected boolean _waitForAck(BmqFrame frame) throws BmqException
	{
		if (_sync)
		{
			Object oid = frame.get_headers().get(FrameHeaderString.SESSION_MID);
			if(null == oid)
			{
				throw new BmqException("wait ack for message with no \"session message id\". [destination:" + frame.get_headers().get(FrameHeaderString.DESTINATION) + "]");
			}

			long id = (Long)oid;

			BmqFrame rdframe = this.readFrame();
			
			if (rdframe instanceof BmqFrame && rdframe.get_command() == BmqConst.FrameType.BMQ_ACK)
			{
				
				Object rdoid = rdframe.get_headers().get(FrameHeaderString.SESSION_MID);
				if(null == rdoid)
				{
					throw new BmqException("NULL session message id");
				}

				long rdid = (Long)rdoid;
				if(rdid == id)
				{
					return true;
				}
				throw new BmqException("Unexpected session message id {" + rdid + "}   expected:" + id);
			}
			else if (rdframe instanceof BmqFrame)
			{
				String cmdstr = BmqConst.FrameTypeString.get((int) rdframe.get_command());
				throw new BmqException("Unexpected command {"+cmdstr+"}", "", rdframe);
			}
			else
			{
				throw new BmqException("Ack not received");
			}
		}

		return true;
	}

	/**
	 * One subscription at a time. properties may override the ACK_TYPE and START_POINT defaults
	 * (-1), but destination is set last. dropmsg is false, so a frame arriving before the receipt
	 * throws, and the destination is recorded only once the receipt matches.
	 */
	public boolean subscribe(String destination, HashMap<String, Object> properties) throws BmqException
	{
		int subnum = this._subscriptions.size();
		if( subnum > 0 )
			throw new BmqException("Do not support multi subscription. current subscription num:" + subnum);
		HashMap<String, Object> headers = new HashMap<String, Object>();
		headers.put(FrameHeaderString.ACK_TYPE, (short) BmqConst.BmqAckType.ACK_TOPIC_MESSAGE_ID);
		headers.put(FrameHeaderString.START_POINT, -1L);
		headers.putAll(properties);
		headers.put(FrameHeaderString.DESTINATION, destination);
		
		BmqFrame frame = new BmqFrame((short) BmqConst.FrameType.BMQ_SUBSCRIBE, headers);

		_prepareReceipt(frame);
		_writeFrame(frame);

		if(true == _waitForReceipt(frame, false))
		{
			this._subscriptions.add( destination);
			return true;
		}
		
		return false;
	}

	public boolean subscribe(String destination, long startpoint) throws BmqException
	{
		HashMap<String, Object> hm = new HashMap<String, Object> ();
		hm.put(FrameHeaderString.START_POINT, startpoint);
		return this.subscribe(destination, hm);
	}

	/**
	 * dropmsg is true, so messages that still arrive for the subscription before the receipt are
	 * discarded.
	 */
	public boolean unsubscribe(String destination, HashMap<String, Object> properties) throws BmqException
	{
		HashMap<String, Object> headers = new HashMap<String, Object>();
		headers.putAll(properties);
		headers.put(FrameHeaderString.DESTINATION, destination);
		
		BmqFrame frame = new BmqFrame((short) BmqConst.FrameType.BMQ_UNSUBSCRIBE, headers);
		
		_prepareReceipt(frame);
		_writeFrame(frame);
		
		if(_waitForReceipt(frame, true) == true)
		{
			this._subscriptions.remove( destination);
			return true;
		}

		return false;
	}
	

	public boolean begin(String transactionId) throws BmqException {
		throw new BmqException("Do not support BEGIN");
	}
	

	public boolean commit(String transactionId) throws BmqException {
		throw new BmqException("Do not support COMMIT");
	}
	

	public boolean abort(String transactionId) throws BmqException {
		throw new BmqException("Do not support ABORT");
	}

	/**
	 * Builds the ACK from the received message's headers with ACK_TYPE set to topic message id; it
	 * waits for no reply.
	 */
	public boolean ack(BmqFrame message) throws BmqException
	{
		if( message != null )
		{
			HashMap<String, Object> headers = message.get_headers();
				
			BmqFrame frame = new BmqFrame((short) BmqConst.FrameType.BMQ_ACK, headers);
		
			frame.get_headers().put(FrameHeaderString.ACK_TYPE, (short) BmqAckType.ACK_TOPIC_MESSAGE_ID);
			this._writeFrame(frame);
		}else {
			throw new BmqException( "ack data which is not BmqFrame.");
		}
		
		return true;
	}
	
	/**
	 * Resets client state without writing to the socket; used when a disconnect fails.
	 */
	protected boolean _disclear(boolean clearid)
	{
		this._socket = null;
		if(clearid)
			this.sessionId = "";
		this._currentHost = -1;
		this._subscriptions.clear();
		this._username = "";
		this._password = "";
		return true;
	}

	/**
	 * clearid also drops the session id. If the DISCONNECT write or the close fails, the socket is
	 * closed, state is reset through _disclear and a BmqException is thrown.
	 */
	protected boolean _disconnect(boolean clearid) throws BmqException
	{
		HashMap<String, Object> headers = new HashMap<String, Object>();

		if( this._socket != null )
		{
			try
			{
				this._writeFrame(new BmqFrame((short) BmqConst.FrameType.BMQ_DISCONNECT, headers));
				this._socket.close();
			}catch( BmqException e)
			{
				try{
					_socket.close();
				}catch( IOException e1)
				{
					;
				}
				_disclear( clearid);
				throw e;
			}catch( IOException e)
			{
				try{
					_socket.close();
				}catch( IOException e1)
				{
					;
				}
				_disclear( clearid);
				throw new BmqException( "close socket exception.");
			}
		}
		
		this._socket = null;
		if(clearid)
			this.sessionId = "";
		this._currentHost = -1;
		this._subscriptions.clear();
		this._username = "";
		this._password = "";
		
		return true;
	}

	public boolean disconnect()  throws BmqException
	{
		return this._disconnect(true);
	}

	protected void _writeFrame(BmqFrame frame) throws BmqException
	{
		
		if (this._socket == null)
		{
			throw new BmqException("Socket connection hasn't been established");
		}
		
		NsHead nswt = new NsHead();
		
		nswt.addContent( frame.toBuffer());
		
		OutputStream os;
		try {
			os = _socket.getOutputStream();
			os.write( nswt.toByteArray());
			os.flush();
		}catch( IOException e)
		{
			throw new BmqException( "nshead_write failed. " + e.getMessage(), "", frame);
		}
	}

	public void setReadTimeout(int seconds, int milliseconds)
	{
		this._read_timeout_seconds = seconds;
		this._read_timeout_milliseconds = milliseconds;
	}

	/**
	 * The first two body bytes hold the command, read little-endian, so 0x0D 0x00 is 13,
	 * BMQ_MESSAGE; this is why a body under two bytes is rejected. The timeout is seconds*1000 +
	 * milliseconds, and a timeout surfaces as a BmqException.
	 */
	public BmqFrame readFrame() throws BmqException
	{
		byte[] body = null;

		try {

			_socket.setSoTimeout( _read_timeout_seconds * 1000 + _read_timeout_milliseconds );
			
			InputStream ins = _socket.getInputStream();
			NsHead nsr = new NsHead( ins);

			int bodylen = nsr.getBodylen();
			if (bodylen < 2)
			{
				throw new BmqException( "nshead_read failed. invalid body length " + bodylen);
			}

			body = _readBody( ins, bodylen);
			
		} catch (IOException e) {
			throw new BmqException( "nshead_read failed. " + e.getMessage());
		}

		short cmd = EndianUtils.readSwappedShort( body, 0);
		
		return new BmqFrame( cmd, null, body);
	}

	/**
	 * read may return fewer bytes than asked for, so it loops in chunks of at most 8192 until len
	 * bytes arrive; end of stream before then throws.
	 */
	private static byte[] _readBody(InputStream ins, int len) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(len, 8192));
		byte[] buf = new byte[8192];
		int remaining = len;
		while (remaining > 0)
		{
			int n = ins.read(buf, 0, Math.min(buf.length, remaining));
			if (n < 0)
			{
				throw new IOException("unexpected end of stream");
			}
			bos.write(buf, 0, n);
			remaining -= n;
		}
		return bos.toByteArray();
	}

	/**
	 * Looks only at bytes already buffered, without blocking; a full frame need not be there yet.
	 */
	public boolean hasFrameToRead() throws BmqException
	{
		if( _socket == null )
		{
			return false;
		}
		
		boolean ret = false;
		try {
			ret = (0 < _socket.getInputStream().available());
		} catch (IOException e) {
			throw new BmqException( "Check failed to determine if the socket is readable");
		}
		
		return ret;
	}

	protected void _reconnect()
	{
		;
	}

	public void __destruct() throws BmqException
	{
		this.disconnect();
	}
	
	/**
	 * Returns 32 lowercase hex characters, or the input itself if MD5 is unavailable.
	 */
	private static String _get_MD5(String content)
	{
		byte[] source = content.getBytes();
		String s = null;  
        char hexDigits[]={'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};
	    try{  
	         MessageDigest md = MessageDigest.getInstance("MD5");  
	         md.update( source);  
	         byte tmp[] = md.digest();		         
	         char str[] = new char[32];  
	         int k = 0;  
	         for (int i = 0; i < 16; i++) { 
	             byte byte0 = tmp[i];  
	             // The mask after the shift drops sign-extended bits, so byte 0xAB (-85) gives 'a'
	             // then 'b'.
	             str[k++] = hexDigits[byte0 >>> 4 & 0xf];  
	             str[k++] = hexDigits[byte0 & 0xf];  
	         }  
	         
	         s = new String(str); 
	              
	      }catch(NoSuchAlgorithmException e){  
	    	  s = content;
	     }

	    return s;
	}

}
