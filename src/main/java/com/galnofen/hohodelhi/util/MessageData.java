package com.galnofen.hohodelhi.util;

/**
 * The text a map marker carries as its tag: reach status, location, schedule and actual time.
 */
public class MessageData {
    public String reachStatus;
    public String location;
    public String scheduleTime;
    public String actualTime;
}
