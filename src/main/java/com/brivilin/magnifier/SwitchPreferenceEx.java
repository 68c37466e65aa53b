/*
 * A SwitchPreference subclass whose three constructors only pass their context, attributes and
 * default style attribute to the superclass, adding no behavior of its own.
 */
package com.brivilin.magnifier;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;

public class SwitchPreferenceEx extends SwitchPreference {

    public SwitchPreferenceEx(Context context) {
        super(context);
    }

    public SwitchPreferenceEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwitchPreferenceEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
