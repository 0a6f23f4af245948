package com.belnelor.meposconnect;

/**
	 * Types of connection to create by MePOSConnectionManager
	 * <ul>
     * <li><b>USB</b>: MePOS device over USB,</li> 
     * <li><b>WIFI</b>: MePOS device over WiFi,</li> 
     * <li><b>GENERIC_USB</b>: generic USB connection, not a MePOS device,</li>
     * <li><b>GENERIC_WIFI</b>: generic WiFi connection, not a MePOS device.</li> 
     * </ul> 
     */
public enum MePOSConnectionType {
	    USB,
	    WIFI,
	    /**
	     * MePOS blocks device-only calls by testing exactly these two values.
	     */
	    GENERIC_USB,
	    GENERIC_WIFI
	}
