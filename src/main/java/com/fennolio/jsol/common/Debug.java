package com.fennolio.jsol.common;

public class Debug {
	// Debug mechanism of JSOL.
	
	public static Debug out = new Debug();
	/**
	 * The constructor runs once, for the static instance, so MODE starts as RELEASE. After that,
	 * only setMode changes it.
	 */
	private Debug(){
		MODE = RELEASE;
	}
	public static int MODE;
	public static final int DEBUG =  0x01;
	public static final int RELEASE =  0x02;
	
	/**
	 * Prints the message in release mode.
	 * 
	 * @param message
	 */
	public void print(Object message) {
		if(MODE == RELEASE ) {
			System.out.print(message);
		}
	}
	
	/**
	 * Sets the debug mode.
	 * 
	 * @param mode
	 */
	public void setMode(int mode) {
		MODE = mode;
	}
	
	/**
	 * Returns the debug mode.
	 * 
	 * @return
	 */
	public int getMode() {
		return MODE;
	}
	
	public void println(Object o) {
		if(MODE == DEBUG ) {
			System.out.println(o);
		}
	}

}
