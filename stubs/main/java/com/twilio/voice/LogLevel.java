/* Stand-in for the voice-call client library (see Voice): its log levels. */
package com.twilio.voice;

public enum LogLevel {
    ALL, TRACE, DEBUG, INFO, WARNING, ERROR, OFF
}
