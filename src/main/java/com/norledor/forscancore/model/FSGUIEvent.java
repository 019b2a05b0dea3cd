package com.norledor.forscancore.model;

/**
 * Data holder filled by the core and the GUI. mType takes the F_TYPE values, mButtons an OR of
 * F_BUTTON bits, and mEventType the F_EVENT_TYPE values.
 */
public class FSGUIEvent {
    public static final int F_EVENT_TYPE_CREATE_FB = 0;  // create a new FB
    public static final int F_EVENT_TYPE_KILL_FB = 1;    // delete the current one
    public static final int F_EVENT_TYPE_UPDATE_FB = 2;  // last item must be updated
    public static final int F_TYPE_LABEL = 0;
    public static final int F_TYPE_LIST = 1;
    public static final int F_TYPE_TEXT = 2;
    public static final int F_TYPE_INPUT = 3;
    public static final int F_TYPE_TEXT_FORMATTED = 4;
    /**
     * This bit lies above the low type values, so test it with (mType & F_TYPE_FB_REQUIRED) != 0.
     */
    public static final int F_TYPE_FB_REQUIRED = 0x100; // requires FB - use it as a mask to detect if FB is required
    public static final int F_FLAG_EDIT_ACTIVATION_CODE = 1; // this message requires to edit activation code

    public static final int F_BUTTON_OK = 1;
    public static final int F_BUTTON_CANCEL = 2;
    public static final int F_BUTTON_YES = 4;
    public static final int F_BUTTON_NO = 8;
    public static final int F_BUTTON_DONT_KNOW = 0x10;
    public static final int F_BUTTON_FORGET = 0x20;
    public static final int F_BUTTON_CLOSE = 0x40;
    public static final int F_BUTTON_ACK_RISK = 0x80;
    public static final int F_BUTTON_REFUSE_RISK = 0x100;

    public static final int FBRESULT_NO = 0;
    public static final int FBRESULT_OK = 1;

    public int mEventType = F_EVENT_TYPE_CREATE_FB;
    public int mType = 0;
    public int mFlags = 0;
    public int mButtons = 0;
    public int mStartDelay = 0;
    public boolean mIsNotOwned = false;
    public String mLabel;
    public String mText;
    public String[] mnItems;
    public String mInfo;
};
