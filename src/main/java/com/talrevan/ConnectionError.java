package com.talrevan;

/**
 * Connection error codes. Each code is stored explicitly, so reordering constants does not change
 * what getCode returns, and codes run from 0 to 19.
 */
public enum ConnectionError {
    CONNNOERROR(0),							    // No error
    CONNSTREAMERROR(1),							// Error during login
    CONNSTREAMVERSIONERROR(2),					// Incompatible stream version
    CONNSTREAMCLOSED(3),						// Stream closed by server
    CONNPROXYAUTHREQUIRED(4),					// Proxy authentication required
    CONNPROXYAUTHFAILED(5),						// Proxy authentication failed
    CONNPROXYNOSUPPORTEDAUTH(6),				// Proxy authentication not supported
    CONNIOERROR(7),								// I/O error: most likely, can not connect to the server
    CONNPARSEERROR(8),							// Error parsing XML
    CONNCONNECTIONREFUSED(9),					// Server refused our connection or disconnected us
    CONNCONNECTIONTIMEOUT(10),					// Connection timed out
    CONNDNSERROR(11),							// Can not resolve hostname
    CONNOUTOFMEMORY(12),						// Out of memory
    CONNNOSUPPORTEDAUTH(13),                    // Server does not support any compatible authentication method
    CONNTLSFAILED(14),                          // TLS negotiation has failed
    CONNTLSNOTAVAILABLE(15),                    // Can't establish a secure connection with the server
    CONNCOMPRESSIONFAILED(16),                  // Could not establish compression through ZLIB
    CONNAUTHENTICATIONFAILED(17),               // Authentication failed
    CONNUSERDISCONNECTED(18),                   // Disconnected by user
    CONNNOTCONNECTED(19);                       // Not connected
    
    private int error;

    private ConnectionError(int error) {
        this.error = error;
    }
    
    /**
     * Returns the explicit numeric code, not ordinal().
     */
    public int getCode() { return error; }
}
