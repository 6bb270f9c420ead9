/*
 * Text-entry preference that adds only a Context-only constructor to EditTextPreference.
 */
package com.gallarix;

import android.content.Context;
import android.preference.EditTextPreference;

public class PatternPickerPreference extends EditTextPreference {
    public PatternPickerPreference(Context context) {
        super(context);
    }
}
