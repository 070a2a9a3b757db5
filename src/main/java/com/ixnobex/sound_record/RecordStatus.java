/*
 * Event type codes sent in the "type" field of event maps: negative values for failures, 0 for
 * settings, 1 for ready and 2 for complete.
 */
package com.ixnobex.sound_record;

public enum RecordStatus {
    ERROR(-1),


    PERMISSION_DENIED(-2),
    // 设置权限
    SETTING_PERMISSION(0),
    READY_RECORD(1),
    // 录音完
    COMPLETE(2);

    private final int type;

    RecordStatus(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
