/*
 * Plain holder for one log line's severity and text, as ACLogModelController fills it.
 */
package com.norledor.forscancore.model;

/**
 * One log line. type is FSModelController.LOG_TYPE_OK (1), LOG_TYPE_WARNING (2) or
 * LOG_TYPE_ERROR (3).
 */
public class ListItem {
    public int type;
    public String text;
}
