/*
 * Holds one message's header, body text, issue timestamp, read and critical flags and a stored CRC
 * value, with a setter and getter for each.
 */
package com.quavidor.deltaviewlink.ui;

public class MessageObject {
	private long DateofIssue = 0;
	private String Header = null;
	private String Content = null;
	private boolean isRead = false;
	private boolean isCritical = false;
	
	private int CRC = 0;
	
	/**
	 * Starts with placeholder header and body text, timestamp 0, and both flags false.
	 */
	public MessageObject(){
		Header		=		"Empty Header";
		Content		=		"Empty Content";
	}

	public void SetHeader(String Input){
		Header = Input;
	}
	
	public void SetContent(String Input){
		Content = Input;
	}
	
	public void SetRead(){
		isRead = true;
	}
	
	public void SetCritical(){
		isCritical = true;
	}
	
	public void ClearRead(){
		isRead = false;
	}
	
	public void ClearCritical(){
		isCritical = false;
	}
	
	/**
	 * Milliseconds since the epoch, which the message list formats as a date.
	 */
	public void SetTimeStamp(long input){
		DateofIssue = input;
	}
	
	public void SetCRC(int input){
		CRC = input;
	}
	
	public long GetTimeStamp(){
		return DateofIssue;
	}
	
	public String GetHeader(){
		return Header;
	}
	
	public String GetContent(){
		return Content;
	}
	
	public boolean isRead(){
		return isRead;
	}
	
	public boolean isCritical(){
		return isCritical;
	}
	
	public int GetCRC(){
		return CRC;
	}
	
	public int CalculateCRC(){
		
		return 0;
	}
}
