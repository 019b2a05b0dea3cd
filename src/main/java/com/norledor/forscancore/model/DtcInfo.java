package com.norledor.forscancore.model;

/**
 * One DTC as the engine reports it for a module. link is the code the row's link opens and is
 * never null ("" shows no link).
 */
public class DtcInfo {
    public String code;
    public String description;
    public String module;
    public String link = "";
    public String text;
}
