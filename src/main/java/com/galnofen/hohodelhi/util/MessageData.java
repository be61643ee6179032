package com.galnofen.hohodelhi.util;

/**
 * The text a map marker carries as its tag: reach status, location, schedule and actual time.
 */
public class MessageData {
    public String timestamp;
    public String message;
    public String title;
    public String busInfo;
}
