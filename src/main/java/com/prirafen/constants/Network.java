package com.prirafen.constants;

/**
 * Error codes are negative; the hundreds digit groups them into network, session or scene, and
 * lookup errors.
 */
public interface Network {
    short ERRTIMEOUT        = -140;
    short ERRNETWORK        = -141;
    short ERRSERVERLOST     = -142;
    
    short ERRLOGIN          = -202;		// login failed
    short ERROUTOFRES       = -203;		// out of resources
    short ERRBADSCENE       = -204;		// illegal scene file
    short ERROUTOFLIC       = -205;		// no license
    short ERRAUTHORIZ       = -206;		// not authorized
    short ERRBADURL         = -207;		// URL does not exist
    short ERRBADNAME        = -208;		// Invalid world name
    
    short ERRUNKNOWNID      = -401;
    
    /**
     * flag for checking support of new CS capabilities
     */
    boolean USE_NEW_CS = true;
    
    /**
     * HTTP Connection type.
     */
    byte HTTPCONNECTION = 1;
}
