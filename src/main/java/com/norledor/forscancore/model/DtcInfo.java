/*
 * Plain holders that the DTC screens fill: one DtcInfo per reported code, and Group, which
 * collects a module's codes under that module's name and description.
 */
package com.norledor.forscancore.model;

import java.util.ArrayList;

/**
 * One DTC as the engine reports it for a module. link is the code the row's link opens and is
 * never null ("" shows no link).
 */
public class DtcInfo {
    public String code;
    public String description;
    public String module;
    /**
     * Starts as "", so a row without a link needs no null check.
     */
    public String link = "";
    public String text;

    /** One module's DTCs, as the engine reports them from startDTCFromCore to endDTCFromCore; it may hold none. */
    public static class Group extends ArrayList<DtcInfo> {
        public final String module;
        public final String description;

        public Group(String module, String description) {
            this.module = module;
            this.description = description;
        }
    }
}
