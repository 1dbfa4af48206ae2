package com.ixrovik.presencepro.views.rules;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView that does not scroll itself: it is as tall as all its rows and leaves scrolling to
 * the view around it.
 */
public class PPRuleNoScrollListView extends ListView {

    public PPRuleNoScrollListView(Context context) {
        super(context);
    }

    public PPRuleNoScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PPRuleNoScrollListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
