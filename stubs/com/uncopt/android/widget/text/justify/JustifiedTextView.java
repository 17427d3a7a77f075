// Stand-in for the uncopt JustifiedTextView: a TextView whose text is justified by the platform (inter-word).
package com.uncopt.android.widget.text.justify;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Each constructor turns on the platform's inter-word justification; this stub does no justifying
 * layout of its own.
 */
public class JustifiedTextView extends TextView {

    public JustifiedTextView(Context context) {
        super(context);
        setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
    }

    public JustifiedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
    }

    public JustifiedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
    }
}
