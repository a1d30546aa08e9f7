/*
 * Lets a checkbox preference's title wrap onto several lines by turning off single-line mode on
 * the bound title view. The constructors pass their arguments straight to the base class.
 */
package com.miletia.cricketssounds;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/** Customized checkbox preference. */
public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs,
            int defStyle, int defStyleSecondary) {
        super(context, attrs, defStyle, defStyleSecondary);
    }

    @Override public final void onBindViewHolder(PreferenceViewHolder holder) {
        // The base binding runs first, so it cannot undo the change; a layout with no title view
        // is left as it is.
        super.onBindViewHolder(holder);
        TextView textView = (TextView) holder.findViewById(android.R.id.title);
        if (textView != null) {
            // Allow multiple lines in the title.
            textView.setSingleLine(false);
        }
    }
}
