package com.lanveria.customer.service.inform;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.activity.BaseActivity;

/**
 * Report categories with wire codes 1 to 5; OTHER (0) stands for an unknown or unpicked type and
 * is shown as the hint. Labels are read from BaseActivity.current, like the comment types.
 */
public enum InformType {
    CHEAT(1, R.string.lanveria_kefu_picker_dialog_inform_type1),
    ABUSE(2, R.string.lanveria_kefu_picker_dialog_inform_type2),
    FRAUD(3, R.string.lanveria_kefu_picker_dialog_inform_type3),
    NAME(4, R.string.lanveria_kefu_picker_dialog_inform_type4),
    MISC(5, R.string.lanveria_kefu_picker_dialog_inform_type5),
    OTHER(0, R.string.lanveria_kefu_picker_dialog_inform_hint);

    private final int code;
    private final int labelId;

    InformType(int code, int labelId) {
        this.code = code;
        this.labelId = labelId;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return BaseActivity.current.getString(labelId);
    }

    public static InformType fromCode(int code) {
        for (InformType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return OTHER;
    }

    public static InformType fromName(String label) {
        for (InformType type : values()) {
            if (type.toString().equals(label.trim())) {
                return type;
            }
        }
        return OTHER;
    }
}
