// Stand-in for material-calendarview 2.x's MaterialCalendarView (not served here): a month of days in seven columns by six weeks under a top bar and a weekday row; arrows or a swipe change the month; it reports the selected day and month changes and draws each day with its decorators' spans and selection drawable.
package com.prolificinteractive.materialcalendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.threeten.bp.DayOfWeek;
import org.threeten.bp.LocalDate;
import org.threeten.bp.format.TextStyle;
import org.threeten.bp.temporal.WeekFields;

import java.util.ArrayList;
import java.util.Locale;

public class MaterialCalendarView extends ViewGroup {

    private static final int WEEKS = 6;

    private final TextView previous;
    private final TextView title;
    private final TextView next;
    private final TextView[] weekDays = new TextView[7];
    private final DayView[] days = new DayView[7 * WEEKS];
    private final ArrayList<DayViewDecorator> decorators = new ArrayList<>();
    private final GestureDetector swipeDetector;

    private State state = new State(WeekFields.of(Locale.getDefault()).getFirstDayOfWeek());
    /** The first day of the month shown. */
    private LocalDate month = LocalDate.now().withDayOfMonth(1);
    private CalendarDay selectedDate;
    private boolean topbarVisible = true;
    private int tileWidth;
    private int tileHeight;
    private OnDateSelectedListener dateListener;
    private OnMonthChangedListener monthListener;

    public MaterialCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        previous = addLabel("<");
        title = addLabel("");
        next = addLabel(">");
        previous.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrentDate(new CalendarDay(month.minusMonths(1)));
            }
        });
        next.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrentDate(new CalendarDay(month.plusMonths(1)));
            }
        });
        for (int i = 0; i < weekDays.length; i++) {
            weekDays[i] = addLabel("");
        }
        for (int i = 0; i < days.length; i++) {
            days[i] = new DayView(context);
            days[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    CalendarDay day = ((DayView) v).day;
                    setSelectedDate(day);
                    if (dateListener != null) {
                        dateListener.onDateSelected(MaterialCalendarView.this, day, true);
                    }
                }
            });
            addView(days[i]);
        }
        swipeDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (Math.abs(velocityX) <= Math.abs(velocityY)) {
                    return false;
                }
                // The month jumps at once in this stub, unlike the library, which slides between
                // months in a ViewPager.
                setCurrentDate(new CalendarDay(velocityX < 0 ? month.plusMonths(1) : month.minusMonths(1)));
                return true;
            }
        });
        showMonth();
    }

    private TextView addLabel(String text) {
        TextView label = new TextView(getContext());
        label.setGravity(Gravity.CENTER);
        label.setText(text);
        addView(label);
        return label;
    }

    public State state() {
        return state;
    }

    public void setTopbarVisible(boolean visible) {
        topbarVisible = visible;
        previous.setVisibility(visible ? VISIBLE : GONE);
        title.setVisibility(visible ? VISIBLE : GONE);
        next.setVisibility(visible ? VISIBLE : GONE);
        requestLayout();
    }

    public void setSelectedDate(CalendarDay date) {
        selectedDate = date;
        invalidateDecorators();
    }

    public CalendarDay getSelectedDate() {
        return selectedDate;
    }

    /** Shows the month of this day, telling the month listener if it is another month. */
    public void setCurrentDate(CalendarDay day) {
        LocalDate first = day.getDate().withDayOfMonth(1);
        if (first.equals(month)) {
            return;
        }
        month = first;
        showMonth();
        if (monthListener != null) {
            monthListener.onMonthChanged(this, new CalendarDay(month));
        }
    }

    public void setOnDateChangedListener(OnDateSelectedListener listener) {
        dateListener = listener;
    }

    public void setOnMonthChangedListener(OnMonthChangedListener listener) {
        monthListener = listener;
    }

    public void addDecorator(DayViewDecorator decorator) {
        decorators.add(decorator);
        invalidateDecorators();
    }

    public void removeDecorators() {
        decorators.clear();
        invalidateDecorators();
    }

    public void setDateTextAppearance(int resId) {
        for (DayView day : days) {
            day.setTextAppearance(resId);
        }
    }

    public void setWeekDayTextAppearance(int resId) {
        for (TextView weekDay : weekDays) {
            weekDay.setTextAppearance(resId);
        }
    }

    /** Lays the month out from the first day of the week: the weekday names, then its days. */
    private void showMonth() {
        DayOfWeek firstDayOfWeek = state.firstDayOfWeek;
        for (int i = 0; i < weekDays.length; i++) {
            weekDays[i].setText(firstDayOfWeek.plus(i).getDisplayName(TextStyle.SHORT, Locale.getDefault()));
        }
        title.setText(month.getMonth().getDisplayName(TextStyle.FULL, Locale.getDefault()) + " " + month.getYear());
        int offset = (month.getDayOfWeek().getValue() - firstDayOfWeek.getValue() + 7) % 7;
        for (int i = 0; i < days.length; i++) {
            LocalDate date = month.plusDays(i - offset);
            boolean inMonth = date.getMonth() == month.getMonth();
            days[i].day = inMonth ? new CalendarDay(date) : null;
            days[i].setVisibility(inMonth ? VISIBLE : INVISIBLE);
        }
        invalidateDecorators();
    }

    /**
     * Asks every decorator about every day shown and draws the day with the spans they added,
     * and, if it is the selected day, the last selection drawable they set.
     */
    public void invalidateDecorators() {
        for (DayView view : days) {
            if (view.day == null) {
                continue;
            }
            DayViewFacade facade = new DayViewFacade();
            for (DayViewDecorator decorator : decorators) {
                if (decorator.shouldDecorate(view.day)) {
                    decorator.decorate(facade);
                }
            }
            SpannableString label = new SpannableString(String.valueOf(view.day.getDate().getDayOfMonth()));
            for (Object span : facade.spans) {
                label.setSpan(span, 0, label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            view.setText(label);
            // Without a decorator's selection drawable, the selected day here looks like any other
            // day, unlike the library, which draws its own selection highlight in its selection
            // colour.
            view.selection = view.day.equals(selectedDate) ? facade.selectionDrawable : null;
            view.invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int rows = topbarVisible ? WEEKS + 2 : WEEKS + 1;
        tileWidth = width / 7;
        tileHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? tileWidth
                : Math.min(tileWidth, MeasureSpec.getSize(heightMeasureSpec) / rows);
        int exactWidth = MeasureSpec.makeMeasureSpec(tileWidth, MeasureSpec.EXACTLY);
        int exactHeight = MeasureSpec.makeMeasureSpec(tileHeight, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(exactWidth, exactHeight);
        }
        title.measure(MeasureSpec.makeMeasureSpec(tileWidth * 5, MeasureSpec.EXACTLY), exactHeight);
        setMeasuredDimension(width, resolveSize(tileHeight * rows, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int top = 0;
        if (topbarVisible) {
            previous.layout(0, 0, tileWidth, tileHeight);
            title.layout(tileWidth, 0, tileWidth * 6, tileHeight);
            next.layout(tileWidth * 6, 0, tileWidth * 7, tileHeight);
            top = tileHeight;
        }
        for (int i = 0; i < weekDays.length; i++) {
            weekDays[i].layout(i * tileWidth, top, (i + 1) * tileWidth, top + tileHeight);
        }
        for (int i = 0; i < days.length; i++) {
            int x = (i % 7) * tileWidth;
            int y = top + (i / 7 + 1) * tileHeight;
            days[i].layout(x, y, x + tileWidth, y + tileHeight);
        }
    }

    /** A horizontal swipe over the days changes the month instead of selecting one. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return swipeDetector.onTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        swipeDetector.onTouchEvent(event);
        return true;
    }

    public class State {

        private final DayOfWeek firstDayOfWeek;

        State(DayOfWeek firstDayOfWeek) {
            this.firstDayOfWeek = firstDayOfWeek;
        }

        public StateBuilder edit() {
            return new StateBuilder(firstDayOfWeek);
        }
    }

    public class StateBuilder {

        private DayOfWeek firstDayOfWeek;

        StateBuilder(DayOfWeek firstDayOfWeek) {
            this.firstDayOfWeek = firstDayOfWeek;
        }

        public StateBuilder setFirstDayOfWeek(DayOfWeek day) {
            firstDayOfWeek = day;
            return this;
        }

        public void commit() {
            state = new State(firstDayOfWeek);
            showMonth();
        }
    }

    /** A day's label, drawn over the selection drawable while it is the selected day. */
    private static class DayView extends TextView {

        CalendarDay day;
        Drawable selection;

        DayView(Context context) {
            super(context);
            setGravity(Gravity.CENTER);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (selection != null) {
                selection.setBounds(0, 0, getWidth(), getHeight());
                selection.draw(canvas);
            }
            super.onDraw(canvas);
        }
    }
}
