/*
 * Shows the adapter's rows side by side, each one list-width wide, and moves them all through a
 * single content offset. Dragging, flinging and smooth scrolls started from code all change that
 * offset through setOffset, which clamps it and re-places the children. onLayout does the same
 * work after a size or data change, recycling row views through a queue that is handed back to the
 * adapter's getView. Calls from code made before the first layout are kept in pendingSelection and
 * take effect at the next layout.
 */
package com.ixrovik.presencepro.widget.timline;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;

/**
 * The timeline: a horizontally scrolling list of the adapter's day rows, each as wide as the list.
 * The current position is the day and slot under the list's horizontal centre.
 */
public class PPHorizontalListView extends AdapterView<ListAdapter> {

    /**
     * Scroll events. States are AbsListView.OnScrollListener's (0 idle, 1 touch, 2 fling); the
     * direction is 1 toward earlier days and 0 toward later ones. onScrollFinished follows a scroll
     * the user made once it has come to rest.
     */
    public interface OnScrollListener {
        void onScrollStateChanged(AdapterView<?> view, int scrollState);

        void onScroll(AdapterView<?> view, int firstVisibleItem, int visibleItemCount, int totalItemCount);

        void onScrollDirectionChanged(int direction);

        void onScrollFinished(AdapterView<?> view);
    }

    private ListAdapter adapter = null;
    private OnScrollListener scrollListener = null;
    private final Scroller scroller;
    private VelocityTracker velocityTracker = null;
    /**
     * Row views removed from the list, offered back to the adapter as the view to reuse, oldest
     * first.
     */
    private final LinkedList<View> recycled = new LinkedList<View>();
    /**
     * How far a finger must move from where it went down before the gesture counts as a drag.
     */
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    /** Adapter position of the first child. */
    private int firstPosition = 0;
    /** Content x at the list's left edge. */
    private int offset = 0;
    /**
     * Every row's width: the list's width inside its padding, or 0 until a layout with an adapter
     * has run, which defers selections and smooth scrolls.
     */
    private int itemWidth = 0;
    /**
     * The day to put at the left edge at the next layout, or -1 for none.
     */
    private int pendingSelection = -1;
    private int scrollState = 0;
    /**
     * The last reported direction; starting at -1 makes the first move with a distance always
     * report.
     */
    private int direction = -1;
    private boolean userScroll = false;
    /**
     * True while a finger moves the list; it also keeps the scroll step from reporting idle.
     */
    private boolean dragging = false;
    private boolean dataChanged = false;
    private float downX = 0;
    private float lastX = 0;

    /**
     * Only marks the rows stale, because they may have changed in place; onLayout then recycles
     * and rebuilds every child.
     */
    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataChanged = true;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            dataChanged = true;
            requestLayout();
        }
    };

    public PPHorizontalListView(Context context) {
        this(context, null);
    }

    public PPHorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter newAdapter) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(dataObserver);
        }
        adapter = newAdapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
        }
        // Drops views made by the old adapter; with itemWidth back at 0 the next layout takes the
        // width afresh and keeps the offset at 0.
        removeAllViewsInLayout();
        recycled.clear();
        scroller.forceFinished(true);
        firstPosition = 0;
        offset = 0;
        itemWidth = 0;
        dataChanged = false;
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    /** Brings the day at position to the list's left edge. */
    @Override
    public void setSelection(int position) {
        userScroll = false;
        // A scroll step still posted then finds the scroller done and reports idle, without
        // onScrollFinished since userScroll is now false.
        scroller.forceFinished(true);
        if (itemWidth == 0) {
            pendingSelection = position;
            requestLayout();
        } else {
            setOffset(position * itemWidth);
        }
    }

    public void setOnScrollListener(OnScrollListener listener) {
        scrollListener = listener;
    }

    @Override
    public int getFirstVisiblePosition() {
        return firstPosition;
    }

    @Override
    public int getLastVisiblePosition() {
        // With no children this is firstPosition - 1.
        return firstPosition + getChildCount() - 1;
    }

    /** True when the last scroll was the user's doing, false after one the code asked for. */
    public boolean isUserScroll() {
        return userScroll;
    }

    /** The day and the slot in it under the list's centre. */
    public int[] getCurrentPosition() {
        int[] position = new int[2];
        if (itemWidth == 0 || adapter == null || adapter.getCount() == 0) {
            return position;
        }
        // E.g. itemWidth 1000 and offset 2300 give centre 2800, so day 2; with a slot width of 125
        // the slot is (2800 - 2000) / 125 = 6.
        int centre = offset + itemWidth / 2;
        position[0] = Math.max(0, Math.min(adapter.getCount() - 1, centre / itemWidth));
        int slot = (centre - position[0] * itemWidth) / TimeSlotLayout.getSlotWidth(getContext());
        position[1] = Math.max(0, Math.min(TimeSlotLayout.slotCount - 1, slot));
        return position;
    }

    /** Scrolls smoothly until the given slot of the given day is under the list's centre. */
    public void scrollToPosition(int day, int slot) {
        userScroll = false;
        // Before the first layout only the day is kept, and it goes to the left edge rather than
        // the centre.
        if (itemWidth == 0) {
            pendingSelection = day;
            requestLayout();
            return;
        }
        int slotWidth = TimeSlotLayout.getSlotWidth(getContext());
        // Puts the slot's middle at the centre: day 2, slot 6, slot width 125, itemWidth 1000 give
        // 2000 + 750 + 62 - 500 = 2312, whose centre 2812 lies in slot 6.
        int target = day * itemWidth + slot * slotWidth + slotWidth / 2 - itemWidth / 2;
        smoothScrollBy(target - offset);
    }

    /** Scrolls smoothly until the screen x coordinate cords is under the list's centre. */
    public void scrollToCoordinate(int cords) {
        userScroll = false;
        int[] location = new int[2];
        getLocationOnScreen(location);
        // Turns the screen x into a distance from the list's centre: list at screen x 0, no
        // padding, itemWidth 1000 and cords 800 give dx 300, moving that point to x 500.
        smoothScrollBy(cords - location[0] - getPaddingLeft() - itemWidth / 2);
    }

    private void smoothScrollBy(int dx) {
        scroller.forceFinished(true);
        int target = clamp(offset + dx);
        // A target equal to the offset, as at either end, starts nothing and leaves the scroll
        // state as it is.
        if (target != offset) {
            setScrollState(2);
            scroller.startScroll(offset, 0, target - offset, 0);
            postScrollStep();
        }
    }

    private int maxOffset() {
        if (adapter == null) {
            return 0;
        }
        // Puts the last day at the left edge; an empty adapter gives 0.
        return Math.max(0, (adapter.getCount() - 1) * itemWidth);
    }

    private int clamp(int value) {
        return Math.max(0, Math.min(maxOffset(), value));
    }

    private void setOffset(int value) {
        offset = clamp(value);
        // Before the first layout only the offset is stored; onLayout places the rows.
        if (getWidth() > 0) {
            fillChildren(getHeight());
        }
        invalidate();
    }

    private void setScrollState(int state) {
        // Each move sets state 1 again, but the listener hears only changes.
        if (scrollState != state) {
            scrollState = state;
            if (scrollListener != null) {
                scrollListener.onScrollStateChanged(this, state);
            }
        }
    }

    private void finishScroll() {
        setScrollState(0);
        if (userScroll && scrollListener != null) {
            scrollListener.onScrollFinished(this);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // When the height is not fixed, the first row measured without limits decides it, plus the
        // padding.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && adapter != null && adapter.getCount() > 0) {
            View child = getChildCount() > 0 ? getChildAt(0) : obtainView(0);
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int childHeight = child.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
            // A view made only for measuring goes to the recycled queue, so the next obtainView
            // reuses it.
            if (child.getParent() == null) {
                recycled.add(child);
            }
            // AT_MOST caps the row's height at the given size; UNSPECIFIED takes it whole.
            height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST ? Math.min(height, childHeight) : childHeight;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (adapter == null) {
            return;
        }
        if (dataChanged) {
            dataChanged = false;
            recycleAll();
        }
        int width = Math.max(1, right - left - getPaddingLeft() - getPaddingRight());
        // E.g. a width change from 800 to 1000 turns offset 1600 into 2000, keeping day 2 at the
        // left edge.
        if (itemWidth != width) {
            // the same day stays in view when the width changes
            offset = itemWidth == 0 ? 0 : (int) ((long) offset * width / itemWidth);
            itemWidth = width;
            recycleAll();
        }
        // Applied after the rescale, so a pending selection overrides the kept offset.
        if (pendingSelection >= 0 && itemWidth > 0) {
            offset = pendingSelection * itemWidth;
            pendingSelection = -1;
        }
        // The adapter may have shrunk since the offset was set.
        offset = clamp(offset);
        fillChildren(bottom - top);
    }

    private View obtainView(int position) {
        // poll gives null when the queue is empty, so the adapter then makes a new view.
        View child = adapter.getView(position, recycled.poll(), this);
        if (child.getLayoutParams() == null) {
            child.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return child;
    }

    private void measureChild(View child, int height) {
        child.measure(MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(0, height - getPaddingTop() - getPaddingBottom()), MeasureSpec.EXACTLY));
    }

    private void recycleAll() {
        while (getChildCount() > 0) {
            View child = getChildAt(0);
            removeViewInLayout(child);
            recycled.add(child);
        }
    }

    /** Keeps exactly the rows that cross the visible span as children, each placed at its x. */
    private void fillChildren(int height) {
        int count = adapter == null ? 0 : adapter.getCount();
        if (count == 0 || itemWidth == 0) {
            recycleAll();
            return;
        }
        // E.g. itemWidth 1000 and offset 2300 give rows 2 and 3; offset 2000 gives only row 2, so
        // at most two rows are children.
        int newFirst = Math.min(count - 1, offset / itemWidth);
        int newLast = Math.min(count - 1, (offset + itemWidth - 1) / itemWidth);
        // drop the rows that left the visible span
        while (getChildCount() > 0 && firstPosition < newFirst) {
            View child = getChildAt(0);
            removeViewInLayout(child);
            recycled.add(child);
            firstPosition++;
        }
        while (getChildCount() > 0 && firstPosition + getChildCount() - 1 > newLast) {
            View child = getChildAt(getChildCount() - 1);
            removeViewInLayout(child);
            recycled.add(child);
        }
        // After a jump past every current row nothing is left, so filling restarts at newFirst.
        if (getChildCount() == 0) {
            firstPosition = newFirst;
            View child = obtainView(newFirst);
            addViewInLayout(child, 0, child.getLayoutParams(), true);
        }
        // add the rows that came into it
        while (firstPosition > newFirst) {
            firstPosition--;
            View child = obtainView(firstPosition);
            addViewInLayout(child, 0, child.getLayoutParams(), true);
        }
        while (firstPosition + getChildCount() - 1 < newLast) {
            View child = obtainView(firstPosition + getChildCount());
            addViewInLayout(child, -1, child.getLayoutParams(), true);
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureChild(child, height);
            // Continuing the example, row 3 starts at 3000 - 2300 = 700 plus the left padding.
            int childLeft = getPaddingLeft() + (firstPosition + i) * itemWidth - offset;
            child.layout(childLeft, getPaddingTop(), childLeft + child.getMeasuredWidth(),
                    getPaddingTop() + child.getMeasuredHeight());
        }
        // Fires on each fill, layouts included, not just on scrolling.
        if (scrollListener != null) {
            scrollListener.onScroll(this, firstPosition, getChildCount(), count);
        }
    }

    /** Moves the list on by the scroller once a frame until it stops. */
    private final Runnable scrollStep = new Runnable() {
        @Override
        public void run() {
            // False once the scroller ends or is force-finished, which ends the chain of frames.
            if (scroller.computeScrollOffset()) {
                setOffset(scroller.getCurrX());
                postOnAnimation(this);
            } else if (scrollState == 2 && !dragging) {
                finishScroll();
            }
        }
    };

    private void postScrollStep() {
        // Keeps a single chain of frames running when scrolls start back to back.
        removeCallbacks(scrollStep);
        postOnAnimation(scrollStep);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                // A touch landing on a moving list takes the gesture at once, without waiting for
                // the slop.
                dragging = !scroller.isFinished();
                scroller.forceFinished(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getX() - downX) > touchSlop) {
                    dragging = true;
                    lastX = ev.getX();
                }
                break;
            default:
                dragging = false;
                break;
        }
        // Returning true takes the rest of the gesture from the children.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // One tracker per gesture, recycled at UP or CANCEL.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                scroller.forceFinished(true);
                break;
            case MotionEvent.ACTION_MOVE: {
                float x = ev.getX();
                if (!dragging && Math.abs(x - downX) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    // A finger moving left by 30 gives dx 30, so the offset grows toward later
                    // days and the direction is 0.
                    int dx = (int) (lastX - x);
                    lastX = x;
                    userScroll = true;
                    setScrollState(1);
                    int newDirection = dx > 0 ? 0 : 1;
                    if (dx != 0 && newDirection != direction) {
                        direction = newDirection;
                        if (scrollListener != null) {
                            scrollListener.onScrollDirectionChanged(direction);
                        }
                    }
                    setOffset(offset + dx);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (dragging) {
                    // Pixels per second, capped at the system's maximum fling speed.
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    int velocity = (int) velocityTracker.getXVelocity();
                    // Only a lifted finger flings; a cancelled or slow gesture ends the scroll
                    // where it is.
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(velocity) > minFlingVelocity) {
                        setScrollState(2);
                        // Negated because a leftward fling has a negative velocity but must raise
                        // the offset; the fling stays between the first and last day.
                        scroller.fling(offset, 0, -velocity, 0, 0, maxOffset(), 0, 0);
                        postScrollStep();
                    } else {
                        finishScroll();
                    }
                }
                dragging = false;
                velocityTracker.recycle();
                velocityTracker = null;
                break;
            }
            default:
                break;
        }
        // Every event is consumed, so the list keeps getting the rest of each gesture.
        return true;
    }
}
