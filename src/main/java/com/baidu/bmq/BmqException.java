/*
 * Checked exception for the client that carries, besides the message, a detail string and the
 * frame involved; the client attaches the frame for unexpected commands and failed writes.
 */
package com.baidu.bmq;

public class BmqException extends Exception {
	
	private static final long serialVersionUID = 1L;
	protected String _detail;
	protected BmqFrame  _frame;
	
	public BmqException () {
		super("bmq exception.");
		_detail = "";
		_frame = null;
	}
	
	public BmqException (String message) {
		super(message);   
		_detail = "";
		_frame = null;
	}
	
	public BmqException( String e, String detail)  {
		super( e);
		_detail = detail;
		_frame = null;
	}
	
	public BmqException( String e, String detail, BmqFrame frame)  {
		super( e);
		_detail = detail;
		_frame = frame;
	}

	public String get_detail() {
		return _detail;
	}

	public BmqFrame get_frame() {
		return _frame;
	}
	
}
