// Stand-in for com.ihsanbal.logging.Level (ihsanbal LoggingInterceptor, served on JitPack only):
// how much LoggingInterceptor logs.
package com.ihsanbal.logging;

public enum Level {
    /** Nothing. */
    NONE,
    /** The request line and the response line. */
    BASIC,
    /** BASIC plus the headers. */
    HEADERS
}
