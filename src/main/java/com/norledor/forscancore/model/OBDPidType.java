/*
 * Holds one PID type's numeric type, selection flag, unit and name, all public and set by the
 * constructor.
 */
package com.norledor.forscancore.model;

public class OBDPidType {
  
  public int mType;
  public boolean mSelected;
  public String mUnit;
  public String mName;
  
  public OBDPidType(int type, boolean select, String unit, String name)
  {
    mType = type;
    mSelected = select;
    mUnit = unit;
    mName = name;
  }
  
  
  
};
