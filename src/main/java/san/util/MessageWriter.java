package san.util;

import java.awt.TextArea;
import java.io.PrintWriter;

/**
 *********************************************************************
 * MessageWriter can send message to the user.  It can be set up to
 * echo the message to standard output as well as to an optional
 * log file. In addition, it can send messages to a text area. <br>
 *
 *********************************************************************
 */
public class MessageWriter {
	private static final String COPYRIGHT =
		      " Licensed Materials - Property of Examplesoft (c) Copyright Examplesoft 1997, 2001. "
		    + " All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or "
		    + " disclosure restricted by GSA ADP Schedule Contract with Examplesoft.";
	private TextArea textarea = null;
	/**
	 * Echo and log both start off, so a new writer only shows messages in the text area until they
	 * are set.
	 */
	private boolean echo = false;
	private boolean log = false;
	private PrintWriter fos = null;	
	/**
	 * Creates a MessageWriter with a printwriter and a textarea. Both can be null.
	 * 
	 * @param	fos	PrintWriter for log file.
	 * @param	textarea	TextArea for messages.
	 */
	public MessageWriter(PrintWriter fos,TextArea textarea) {
		this.fos=fos;
		this.textarea=textarea;
	}
	
	/**
	 * Returns the value of echo.
	 * 
	 * @return	boolean
	 */
	public boolean isEcho() {
		return echo;
	}

	/**
	 * Returns the value of log.
	 * 
	 * @return	boolean
	 */
	public boolean isLog() {
		return log;
	}
	/**
	 * Print a message.
	 * 
	 * @param	str	String to print
	 */
	public void print(String str) {
		print(str,false);
	}
	/**
	 * Print a message.
	 * 
	 * @param	str	String to print
	 * @param	noEcho	boolean. If true, the message will not echo to stdout.
	 */
	public void print(String str,boolean noEcho) {
		// The text area gets every message; noEcho only suppresses stdout, and the file needs both
		// log set and a non-null writer.
		if (textarea != null) {
			textarea.append(str);
		}
		if (echo && (!noEcho)) {
			System.out.print(str);
		}
		if (log && (fos!= null)) {
			fos.print(str);
			// Flushed on each message so the log file stays current even if the writer is never
			// closed.
			fos.flush();
		}
	}


	/**
	 * Print a message and end with a new line.
	 * @param	str	String to print
	 */
	public void println(String str) {
		println(str,false);
	}

	/**
	 * Print a message and end with a new line.
	 * @param	str	String to print
	 * @param	noEcho	boolean. If true, the message will not echo to stdout.
	 */
	public void println(String str,boolean noEcho) {
		// Always ends with "\n", whatever the platform line separator.
		print(str+"\n",noEcho);
	}
	/**
	 * Set echo.
	 * 
	 * @param	b	boolean
	 */
	public void setEcho(boolean b) {
		echo = b;
	}
	/**
	 * Set log.
	 * 
	 * @param	b  boolean
	 */
	public void setLog(boolean b) {
		log = b;
	}
	/**
	 * Reset log file.
	 * 
	 * @param	f PrintWriter
	 */
	public void setLogFile(PrintWriter f) {
		// The previous writer is closed before it is replaced; passing null turns file output off.
		if (fos != null) {
			fos.close();
		}
		fos = f;
	}
	/**
	 * Set Textarea.
	 * 
	 * @param	ta TextArea
	 */
	public void setTextArea(TextArea ta) {
		textarea = ta;
	}

}
