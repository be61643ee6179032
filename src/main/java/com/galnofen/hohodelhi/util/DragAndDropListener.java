package com.galnofen.hohodelhi.util;

/**
 * Made by the main screen; the app uses nothing more of it.
 */
public class DragAndDropListener {
}
