/*
 * Forwards static print, println and flag calls to one lazily created MessageWriter shared by the
 * whole program. The first call that needs it builds the writer from the stored log PrintWriter
 * and TextArea, opening messages.log in the working directory if no log writer was set. Calling
 * setLogFile or setTextArea before printing makes the writer use them from the start.
 */
package san.util;

import java.awt.TextArea;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

/**
 *********************************************************************
 * This is a utility class. It basically forwards the calls to the MessageWriter object.
 * The MessageWriter object can write messages to a log file. If requested, the MessageWriter object will also echo the messages to stdout.
 *
 *********************************************************************
 */
public class Messages {
	private static final String COPYRIGHT =
		      " Licensed Materials - Property of Examplesoft (c) Copyright Examplesoft 1997, 2001. "
		    + " All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or "
		    + " disclosure restricted by GSA ADP Schedule Contract with Examplesoft.";
	
	/**
	 * Created at most once, by getMessageWriter; each forwarding method creates it on first use.
	 */
	private static MessageWriter mw = null;
	private static PrintWriter pw = null;
	private static TextArea ta = null;
	
	public void finalize() {
		if (pw != null) {
			pw.close();
		}
	}
	public static MessageWriter getMessageWriter() {
		if (mw == null) {
			if (pw == null) {
				try {
					// The file is written to only after setLog(true), since a new MessageWriter
					// starts with logging off.
					pw = new PrintWriter(new FileOutputStream("messages.log"));
				} catch (IOException e) {
					// On failure the writer is still built, just without a log file.
					pw = null;
					System.err.println("MessageWriter: Error creating messages log file");
					System.err.println(e.getMessage());
				}
			}
			mw = new MessageWriter(pw,ta);
		}
		return mw;

	}
	public static void print(String str) {
		if (mw == null) {
			mw = getMessageWriter();
		}
		mw.print(str);
	}
	public static void println(String str) {
		if (mw == null) {
			mw = getMessageWriter();
		}
		mw.println(str);
		
	}
	public static void setLogFile(PrintWriter file) {
	    pw =file;
	    if (mw != null) {
	    	// The writer closes its previous log PrintWriter before switching to this one.
	    	mw.setLogFile(pw);
	    } else {
	    	// Because pw is already set here, no default messages.log is opened.
	    	mw = getMessageWriter();
	    }
	}
	public static void setTextArea(TextArea ta) {
	    Messages.ta = ta;
	    if (mw != null) {
	    	// If the writer does not exist yet, the stored area is passed to it when it is
	    	// created.
	    	mw.setTextArea(Messages.ta);
	    } 
	}
	public static PrintWriter getLogFile() {
	    return pw;
	}
	public static void print(String str,boolean noEcho) {
		if (mw == null) {
			mw = getMessageWriter();
		}
		mw.print(str,noEcho);
	}
	public static void println(String str,boolean noEcho) {
		if (mw == null) {
			mw = getMessageWriter();
		}
		mw.println(str,noEcho);
		
	}
	public static void setEcho(boolean b) {
		if (mw == null) {
			mw = getMessageWriter();
		}
		mw.setEcho(b);
	}

	public static void setLog(boolean b) {
		if (mw == null) {
			mw = getMessageWriter();
		}
		mw.setLog(b);
	}


}
