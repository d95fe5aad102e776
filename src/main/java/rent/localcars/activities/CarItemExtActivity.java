/*
 * Shows one vehicle's detail screen: an image pager, owner and vehicle facts, a calendar of taken
 * days, date pickers with a live price, and buttons that book, confirm or cancel a booking
 * request. onCreate reads the car, an optional booking request, dates, source and position from
 * the launching intent, then decides which buttons show from the source, the signed-in Firebase
 * user and the request's state and dates. A book, confirm or cancel click goes showConfirmDialog →
 * saveAfterConfirm → UniAuth → onGetToken, which posts JSON through UniversalHttpRequest;
 * onGetJsonResponse or onGetResponseError then dismiss the progress dialog and clear mSaving, and
 * a success dialog leads to doAfterInfoDialog, which sets the result and finishes.
 */
package rent.localcars.activities;

import android.animation.ValueAnimator;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.style.ForegroundColorSpan;
import android.transition.Transition;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rent.localcars.R;
import rent.localcars.dialogs.FeedbackDialog;
import rent.localcars.model.Car;
import rent.localcars.model.CarBookRequest;
import rent.localcars.model.UnavailableDates;
import rent.localcars.model.User;
import rent.localcars.utils.Const;
import rent.localcars.utils.Helper;
import rent.localcars.utils.UniAuth;
import rent.localcars.utils.UniversalHttpRequest;
import rent.localcars.utils.adapters.CarPageAdapter;

public class CarItemExtActivity extends AppCompatActivity implements
        UniAuth.TokenListener,
        View.OnClickListener,
        UniversalHttpRequest.JsonListener {
    /**
     * Tag passed to every Log call in this activity.
     */
    static final String LOG_TAG = "CarItemExtActivity";

    /**
     * Pages over mCar's image list; its count is the denominator of the "n/total" label under the
     * pager.
     */
    CarPageAdapter mCarPageAdapter;
    ViewPager mCarViewPager;
    FloatingActionButton mFab;
    TextView mImagePosTextView;
    AppBarLayout mAppBarLayout;
    /**
     * Holds only the most recent HTTP request: bookRequest, updateBooking, saveAfterConfirm and
     * the onResume view counter each overwrite it.
     */
    UniversalHttpRequest mUniRequest;
    ActionBar mAb;
    /**
     * Read from the required "car" extra; every displayed fact, the unavailable-day calendar and
     * the price list come from it, and setTotalPrice writes the computed total back into it.
     */
    Car mCar;
    /**
     * Read from the optional "carBookRequest" extra. Null means the screen is opened to make a new
     * booking; otherwise it shows that request, and updateBooking changes its state before sending
     * it and returning it to the caller.
     */
    CarBookRequest mCarBookRequest;
    /**
     * Blocking dialog shown while a booking call runs; the user can't dismiss it, so only the two
     * response handlers close it.
     */
    ProgressDialog mProgressDialog;


    /**
     * Picker state for the start and end dates; setCalendarDates copies both into mDateFrom and
     * mDateTo.
     */
    Calendar calendarFrom = Calendar.getInstance();
    Calendar calendarTo = Calendar.getInstance();
    /**
     * Days that are fully unavailable, filled by initializeCalendar; the book button rejects any
     * chosen range that contains one of them.
     */
    List<Calendar> mSelectedDaysList;
    private Button btnDateFrom, btnDateTo;
    /**
     * Epoch milliseconds of the chosen range; sent in a new booking and used by setTotalPrice to
     * count days.
     */
    private long mDateFrom, mDateTo;
    /**
     * Set from the "source" extra, default 0. Values 0, 1 and 2 change which panels show, and 2
     * also makes a cancel send state -2 instead of -1.
     */
    private int mSource;
    /**
     * Overwritten in onCreate from the "position" extra (default 0) and returned unchanged in the
     * confirm and cancel results.
     */
    int mPosition = -1;
    /**
     * True from saveAfterConfirm until a booking response or error arrives; while true, the book,
     * confirm and cancel buttons open no confirm dialog.
     */
    boolean mSaving = false;

    public long getDateFrom() {
        return mDateFrom;
    }

    public void setDateFrom(long dateFrom) {
        this.mDateFrom = dateFrom;
    }

    public long getDateTo() {
        return mDateTo;
    }

    public void setDateTo(long dateTo) {
        this.mDateTo = dateTo;
    }

    public boolean isSaving() {
        return mSaving;
    }

    public void setSaving(boolean saving) {
        this.mSaving = saving;
    }

    public int getSource() {
        return mSource;
    }

    public void setSource(int source) {
        this.mSource = source;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fixes the screen to portrait, which the square image area below relies on for its
        // height.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_car_item_ext);

        Toolbar toolbar = findViewById(R.id.toolbar_car_item_ext);
        setSupportActionBar(toolbar);
        mAb = getSupportActionBar();
        if (mAb != null)
            mAb.setDisplayShowTitleEnabled(false);


        mFab = findViewById(R.id.fab_car_item_ext_wish);
        // The wish button only shows a "Coming soon" snackbar; it stores nothing.
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Snackbar.make(view, "Coming soon", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });

        // Not cancelable by back or outside touch, so a running booking call can't be hidden
        // mid-flight.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setMessage(getString(R.string.loading));

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        // "car" must be present; the other extras have defaults: both dates fall back to the
        // current time, and source and position fall back to 0.
        mCar = (Car) bundle.getSerializable("car");
        mCarBookRequest = (CarBookRequest) bundle.getSerializable("carBookRequest");
        setDateFrom(intent.getLongExtra("dateFrom", new Date().getTime()));
        setDateTo(intent.getLongExtra("dateTo", new Date().getTime()));
        setSource(intent.getIntExtra("source", 0));
        mPosition = intent.getIntExtra("position", 0);

        // When this is 1 on API 21 and up, the pager label, wish button and up arrow stay hidden
        // until the shared-element enter transition ends.
        int sharedTransition = intent.getIntExtra("transition", 0);

        mCarPageAdapter = new CarPageAdapter(mCar.getImages(), this);
        mCarViewPager = findViewById(R.id.ci_vp_car_images);
        mCarViewPager.setAdapter(mCarPageAdapter);
        mImagePosTextView = findViewById(R.id.ci_tv_image_pos);

        Log.d(LOG_TAG, String.valueOf(mCarPageAdapter.getCount()));

        // The label is updated from onPageScrolled, so it changes while the user drags; with five
        // images, the second page shows "2/5".
        mCarViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                mImagePosTextView.setText(String.valueOf(position + 1) + "/" + String.valueOf(mCarPageAdapter.getCount()));
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        mAppBarLayout = findViewById(R.id.app_bar_car_item_ext);
        // The app bar height is set to the display width, making the image area square: on a 1080
        // px wide portrait screen the bar becomes 1080 px tall.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) mAppBarLayout.getLayoutParams();

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        params.height = size.x;
        mAppBarLayout.setLayoutParams(params);


        // Vehicle type 2 shows the owner's city and second city joined by "->" instead of make,
        // model and engine; a null type counts as 0.
        if (Helper.getValueOrDefault(mCar.getVehicleType(), 0) == 2) {
            ((TextView) findViewById(R.id.cc_tv_model)).setText(mCar.getUser().getCity().getName() + "->" + mCar.getUser().getCity2().getName());
        } else {
            ((TextView) findViewById(R.id.cc_tv_model)).setText(mCar.getMake() + " " + mCar.getModel() + " " + mCar.getEngine());
        }

        // The pickers start from the intent dates; this must run before setCalendarDates reads the
        // calendars at the end of onCreate.
        calendarFrom.setTimeInMillis(getDateFrom());
        calendarTo.setTimeInMillis(getDateTo());

        findViewById(R.id.btn_datefrom_1).setOnClickListener(this);
        findViewById(R.id.btn_dateto_1).setOnClickListener(this);
        btnDateFrom = findViewById(R.id.btn_datefrom_1);
        btnDateTo = findViewById(R.id.btn_dateto_1);

        // The owner panel, address button and avatar are only filled when the car carries a user;
        // otherwise those views keep their layout defaults.
        if (mCar.getUser() != null) {

            Button btnMaps = findViewById(R.id.btn_maps);
            btnMaps.setText(mCar.getUser().getAddress());
            btnMaps.setOnClickListener(this);

            ((TextView) findViewById(R.id.cc_tv_owner_val)).setText(mCar.getUser().getName());
            ((TextView) findViewById(R.id.cc_tv_rating_val)).setText("" + Helper.getValueOrDefault(mCar.getUser().getRating(), 0));
            ((TextView) findViewById(R.id.cc_tv_orders_val)).setText("" + Helper.getValueOrDefault(mCar.getUser().getOrders(), 0));
            ((RatingBar) findViewById(R.id.cc_ratingBar)).setRating(Helper.getValueOrDefault(mCar.getUser().getRating(), 0).floatValue());

            Button btnFeedbacks = findViewById(R.id.btn_feedbacks);
            btnFeedbacks.setText(getString(R.string.tv_feedbacks) + " " + String.valueOf(Helper.getValueOrDefault(mCar.getUser().getFeedbacks(), 0)));

            // The owner avatar is circle-cropped, uses the grey account icon while loading and on
            // failure, and is cached on disk in both original and resized form.
            Glide.with(this).load(mCar.getUser().getPhotoUrl())
                    .apply(new RequestOptions()
                            .circleCrop()
                            .placeholder(R.mipmap.ic_account_grey)
                            .error(R.mipmap.ic_account_grey)
                            .diskCacheStrategy(DiskCacheStrategy.ALL))
                    .into((ImageView) findViewById(R.id.cc_iv_logo));
        }

        // Transmission 1 shows the automatic label; any other value shows manual.
        String transParam = mCar.getTransmission() == 1 ? getString(R.string.transmission_auto) : getString(R.string.transmission_manual);
        ((TextView) findViewById(R.id.cc_tv_transmission_val)).setText(transParam);

        // The fuel value is used as an index into the fuel_list string array, so its order must
        // match the stored fuel codes.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.fuel_list, android.R.layout.simple_spinner_item);

        ((TextView) findViewById(R.id.cc_tv_fuel_val)).setText(adapter.getItem(mCar.getFuel()));
        ((TextView) findViewById(R.id.cc_tv_seats_val)).setText(mCar.getSeats());
        ((TextView) findViewById(R.id.cc_tv_doors_val)).setText(mCar.getDoors());
        ((CheckBox) findViewById(R.id.cc_cb_air_conditioning)).setChecked(mCar.getAirCondition() == 1);
        ((TextView) findViewById(R.id.cc_tv_additional_info_val)).setText(mCar.getAdditionalInfo());

        // Types 1 and 2 hide the car data rows but keep their space (INVISIBLE); type 2 also
        // removes the end date, address, calendar and data sections entirely (GONE).
        if (mCar.getVehicleType() == 1 || mCar.getVehicleType() == 2) {
            findViewById(R.id.ll_car_data).setVisibility(View.INVISIBLE);
            findViewById(R.id.ll_car_data_val).setVisibility(View.INVISIBLE);
        }
        if (mCar.getVehicleType() == 2) {

            findViewById(R.id.cc_tv_to).setVisibility(View.GONE);
            findViewById(R.id.btn_dateto_1).setVisibility(View.GONE);

            findViewById(R.id.ll_ciext_address).setVisibility(View.GONE);
            findViewById(R.id.ll_calendar).setVisibility(View.GONE);
            findViewById(R.id.ll_data).setVisibility(View.GONE);
        }

        Button btnBookNow = findViewById(R.id.btn_book_now);
        btnBookNow.setOnClickListener(this);

        Button btnBookingConfirm = findViewById(R.id.btn_booking_confirm);
        btnBookingConfirm.setOnClickListener(this);

        Button btnBookingCancel = findViewById(R.id.btn_booking_cancel);
        btnBookingCancel.setOnClickListener(this);

        Button btnSendMessage = findViewById(R.id.btn_send_message);
        btnSendMessage.setOnClickListener(this);
        // Gaining focus performs a click, so the chat action runs on focus as well as on a tap;
        // the same pattern is used for the two feedback buttons below.
        btnSendMessage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    view.performClick();
                }
            }
        });

        Button btnFeedbacks = findViewById(R.id.btn_feedbacks);
        btnFeedbacks.setOnClickListener(this);
        btnFeedbacks.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    view.performClick();
                }
            }
        });

        Button btnLeaveFeedback = findViewById(R.id.btn_leave_feedback);
        btnLeaveFeedback.setOnClickListener(this);
        btnLeaveFeedback.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    view.performClick();
                }
            }
        });

        LinearLayout llOwner = findViewById(R.id.cc_ll_owner);
        LinearLayout llBuyer = findViewById(R.id.cc_ll_buyer);

        // Source 1 hides the book button, wish button and owner panel and locks the date buttons;
        // sources 0 and 2 hide the buyer panel instead.
        if (getSource() == 1) {
            btnBookNow.setVisibility(View.INVISIBLE);
            btnDateFrom.setClickable(false);
            btnDateTo.setClickable(false);
            llOwner.setVisibility(View.GONE);
            mFab.setVisibility(View.INVISIBLE);
        }
        if (getSource() == 0) {
            llBuyer.setVisibility(View.GONE);
        }
        if (getSource() == 2) {
            llBuyer.setVisibility(View.GONE);
        }

        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        // A car without an owner object, as the block above allows, counts as not the user's own.
        if (firebaseUser == null || mCar.getUser() == null || !firebaseUser.getUid().equals(mCar.getUser().getFirebase_id())) {
            //кнопку подтверждения видит только владелец машины
            btnBookingConfirm.setVisibility(View.GONE);
        } else {
            // The signed-in user is this car's owner: the owner can't book their own car or change
            // its dates.
            btnBookNow.setVisibility(View.INVISIBLE);
            btnDateFrom.setClickable(false);
            btnDateTo.setClickable(false);

        }

        // Every step in this branch only hides or locks views and never shows one, so each check
        // can only remove buttons and their order does not change the result.
        if (mCarBookRequest != null) {
            btnBookNow.setVisibility(View.GONE);
            btnDateFrom.setClickable(false);
            btnDateTo.setClickable(false);

            // The buyer panel comes from the request's user; without one it keeps its layout
            // defaults.
            User buyer = mCarBookRequest.getUser();
            if (buyer != null) {
                ((TextView) findViewById(R.id.cc_tv_buyer_val)).setText(buyer.getName());
                Glide.with(this).load(buyer.getPhotoUrl())
                        .apply(new RequestOptions()
                                .circleCrop()
                                .placeholder(R.mipmap.ic_account_grey)
                                .error(R.mipmap.ic_account_grey))
                        .into((ImageView) findViewById(R.id.cc_iv_buyer_logo));
            }

            if (mCarBookRequest.getState() == 0) {
                //для новой заявки отзыв оставить нельзя
                btnLeaveFeedback.setVisibility(View.GONE);
            }

            if (mCarBookRequest.getState() == 1) {
                //заявка уже подтверждена
                btnBookingConfirm.setVisibility(View.GONE);
                //добавлять отзыв можно только после окончания поездки
                if (Long.valueOf(mCarBookRequest.getDateTo().get$numberLong()) > Calendar.getInstance().getTimeInMillis()) {
                    btnLeaveFeedback.setVisibility(View.GONE);
                }

                if (firebaseUser != null) {
                    //после старта поездки отменить её может только владелец
                    if (Long.valueOf(mCarBookRequest.getDateFrom().get$numberLong()) >= Calendar.getInstance().getTimeInMillis() ||
                            firebaseUser.getUid().equals(mCarBookRequest.getCar().getUser().getFirebase_id())) {
                    } else {
                        // Example: the trip started yesterday and the viewer is the buyer, so the
                        // first condition is false, the viewer is not the owner, and cancel is
                        // hidden.
                        btnBookingCancel.setVisibility(View.GONE);
                    }

                }
            }
            if (mCarBookRequest.getState() == -1
                    || mCarBookRequest.getState() == -2) {
                //кнопка подтверждения не выводится в любом случае
                btnBookingConfirm.setVisibility(View.GONE);
                btnLeaveFeedback.setVisibility(View.GONE);
                btnBookingCancel.setVisibility(View.GONE);
            }
            //подтвердить заявку можно только до даты старта
            if (Long.valueOf(mCarBookRequest.getDateFrom().get$numberLong()) < Calendar.getInstance().getTimeInMillis()) {
                btnBookingConfirm.setVisibility(View.GONE);
            }
            //владелец отзыв не оставляет
            if (firebaseUser != null && firebaseUser.getUid().equals(mCarBookRequest.getCar().getUser().getFirebase_id()))
                btnLeaveFeedback.setVisibility(View.GONE);
            // Once the end date is reached or passed, cancel is hidden whatever the state.
            if (Long.valueOf(mCarBookRequest.getDateTo().get$numberLong()) <= Calendar.getInstance().getTimeInMillis()) {
                btnBookingCancel.setVisibility(View.GONE);
            }
        } else {
            // Without a request only booking applies: feedback, cancel, chat and confirm are all
            // removed.
            btnLeaveFeedback.setVisibility(View.GONE);
            btnBookingCancel.setVisibility(View.GONE);
            btnSendMessage.setVisibility(View.GONE);
            btnBookingConfirm.setVisibility(View.GONE);

        }
        // The list must exist before initializeCalendar fills it and before any book click reads
        // it.
        mSelectedDaysList = new ArrayList<>();
        MaterialCalendarView calendarView = findViewById(R.id.cc_calendar_view);

        initializeCalendar(calendarView);

        // Writes both date button labels and starts the first price animation; btnDateFrom and
        // btnDateTo must already be assigned.
        setCalendarDates();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && sharedTransition == 1) {
            getWindow().getSharedElementEnterTransition().addListener(new Transition.TransitionListener() {
                @Override
                public void onTransitionStart(Transition transition) {

                }

                @Override
                public void onTransitionEnd(Transition transition) {
                    mFab.setVisibility(View.VISIBLE);
                    mImagePosTextView.setVisibility(View.VISIBLE);
                    if (mAb != null) {
                        mAb.setDisplayHomeAsUpEnabled(true);
                        mAb.setDisplayShowHomeEnabled(true);
                    }
                }

                @Override
                public void onTransitionCancel(Transition transition) {

                }

                @Override
                public void onTransitionPause(Transition transition) {

                }

                @Override
                public void onTransitionResume(Transition transition) {

                }
            });
        } else {
            // Without a shared transition the hidden views are shown at once, with the same steps
            // as onTransitionEnd.
            mFab.setVisibility(View.VISIBLE);
            mImagePosTextView.setVisibility(View.VISIBLE);
            if (mAb != null) {
                mAb.setDisplayHomeAsUpEnabled(true);
                mAb.setDisplayShowHomeEnabled(true);
            }
        }
    }

    /**
     * Sorts each unavailable range into three groups. Days strictly inside a range, and days that
     * are both a start and an end, go to mSelectedDaysList and get a full mark; start-only days
     * get the right-half drawable and end-only days the left-half one. Example: ranges 3–6 and 6–8
     * give full days 4, 5, 6 and 7, start-only 3 and end-only 8. With no unavailable dates nothing
     * is decorated and the list stays empty, so no range is rejected.
     */
    private void initializeCalendar(MaterialCalendarView calendarView) {

        // Days can't be selected by the user
        calendarView.setSelectionMode(MaterialCalendarView.SELECTION_MODE_NONE);
        if (mCar.getUnavailableDates() != null) {
            List<Calendar> startDates = new ArrayList<>();
            List<Calendar> endDates = new ArrayList<>();

            List<Calendar> datesBoth = new ArrayList<>();
            List<Calendar> datesStart = new ArrayList<>();
            List<Calendar> datesEnd = new ArrayList<>();

            for (UnavailableDates unavailableDates : mCar.getUnavailableDates()) {
                Calendar cal1 = Calendar.getInstance();
                // The stored millisecond string is parsed and cut to the day by
                // Helper.truncateDate, so starts and ends can be compared with equals below.
                cal1.setTimeInMillis(Long.valueOf(unavailableDates.getDateFrom().get$numberLong()));
                Helper.truncateDate(cal1);
                startDates.add(cal1);

                Calendar cal2 = Calendar.getInstance();
                cal2.setTimeInMillis(Long.valueOf(unavailableDates.getDateTo().get$numberLong()));
                Helper.truncateDate(cal2);
                endDates.add(cal2);

                DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);

                Log.d(LOG_TAG, "start date = " + dateFormat.format(cal1.getTime()));
                Log.d(LOG_TAG, "end date = " + dateFormat.format(cal2.getTime()));

                Calendar c1 = Calendar.getInstance();
                Calendar c2 = Calendar.getInstance();

                c1.setTime(cal1.getTime());
                c2.setTime(cal2.getTime());

                // Starting one day after the start and looping while the end is strictly later
                // leaves out both endpoints: for 3–6 it adds 4 and 5, and a 3–4 range adds
                // nothing.
                c1.add(Calendar.DAY_OF_MONTH, 1);
                while (c2.getTimeInMillis() > c1.getTimeInMillis()) {

                    Calendar cc = Calendar.getInstance();
                    cc.setTime(c1.getTime());
                    mSelectedDaysList.add(cc);
                    c1.add(Calendar.DAY_OF_MONTH, 1);
                }

            }

            // A start that also ends some range, including a one-day range such as 3–3, is treated
            // as fully taken rather than half.
            for (Calendar cal : startDates) {
                if (endDates.contains(cal)) {
                    datesBoth.add(cal);
                } else {
                    datesStart.add(cal);
                }
            }

            for (Calendar cal : endDates) {
                if (!startDates.contains(cal)) {
                    datesEnd.add(cal);
                }
            }

            // Both-ended days join the full list so the book check rejects them as well as marking
            // them.
            mSelectedDaysList.addAll(datesBoth);

            /**
             * Decorate a set of dates for the Calendar and disable them
             */
            class DateDecorator implements DayViewDecorator {

                /**
                 * Decorates a fixed set of days with one drawable, disables them and draws their
                 * numbers in black.
                 */
                private Context context;
                private Drawable drawable;
                private final HashSet<CalendarDay> days;

                public DateDecorator(List<Calendar> listDates, Context context, int drawableId) {
                    this.context = context;

                    // The days are stored as CalendarDay in a HashSet, so shouldDecorate is a set
                    // lookup per visible day.
                    days = new HashSet<CalendarDay>();

                    for (Calendar cal : listDates) {
                        days.add(CalendarDay.from(cal));
                    }

                    // The drawable is loaded once per decorator and shared by every day it marks.
                    drawable = this.context.getResources().getDrawable(drawableId);

                }

                @Override
                public boolean shouldDecorate(CalendarDay day) {
                    return days.contains(day);
                }

                @Override
                public void decorate(DayViewFacade view) {
                    view.setBackgroundDrawable(drawable);
                    view.setDaysDisabled(true);
                    view.addSpan(new ForegroundColorSpan(Color.BLACK));
                }
            }

            // The three decorators use the start-only, end-only and full-day groups in turn, each
            // with its own drawable.
            calendarView.addDecorator(new DateDecorator(datesStart, CarItemExtActivity.this, R.drawable.right_half_day));
            calendarView.addDecorator(new DateDecorator(datesEnd, CarItemExtActivity.this, R.drawable.left_half_day));
            calendarView.addDecorator(new DateDecorator(mSelectedDaysList, CarItemExtActivity.this, R.drawable.day_select));
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow hides the overlay views and resets the pager before finishing with the
        // reverse transition; the item is still passed to the base class.
        if (item.getItemId() == android.R.id.home) {
            setGoneBeforeClose();
            supportFinishAfterTransition();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a new request from the signed-in user, the chosen dates, state 0, comments "?" and an
     * empty cancel reason, and posts it as method carBookRequestAdd. The body is
     * {"data":{"token":…,"car_book_request":…}}, sent as the form field "data". If a JSONException
     * is thrown it is only printed, and the request still goes out with jsonObject as built so
     * far.
     */
    void bookRequest(FirebaseUser firebaseUser, String token) {
        mProgressDialog.show();
        Log.d(LOG_TAG, "вход в bookRequest");

        CarBookRequest carBookRequest = new CarBookRequest();
        User user = new User();
        user.setFirebase_id(firebaseUser.getUid());
        user.setName(firebaseUser.getDisplayName());
        if (firebaseUser.getPhotoUrl() != null) {
            user.setPhotoUrl(firebaseUser.getPhotoUrl().toString());
        }
        carBookRequest.setDateFrom(getDateFrom());
        carBookRequest.setDateTo(getDateTo());
        carBookRequest.setState(0);
        carBookRequest.setComments("?");
        carBookRequest.setCancelReason("");
        carBookRequest.setUser(user);
        carBookRequest.setCar(mCar);

        // The request is serialised with Gson and re-parsed so fields can be edited as JSON; the
        // nested car's unavailable dates are removed before sending.
        String car_book_requestJson = new Gson().toJson(carBookRequest);
        JSONObject jsonObject = new JSONObject();

        try {
            JSONObject data = new JSONObject().put("token", token)
                    .put("car_book_request", new JSONObject(car_book_requestJson));
            data.getJSONObject("car_book_request").getJSONObject("car").remove("unavailable_dates");
            jsonObject.put("data", data);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        Log.d(LOG_TAG, car_book_requestJson);

        mUniRequest = new UniversalHttpRequest(this, Const.UN_REQ_BOOK_REQUEST, this);
        Map<String, String> params = new HashMap<>();
        params.put("method", "carBookRequestAdd");
        params.put("data", jsonObject.toString());

        mUniRequest.makeRequest(Const.HTTP_URL_DO, Request.Method.POST, params);

    }

    /**
     * Sends the stored request with its new state as method carBookingRequestUpdate. The state is
     * set on mCarBookRequest before the call, so the local object keeps the new state even if the
     * server then reports a failure.
     */
    void updateBooking(FirebaseUser firebaseUser, String token, int requestState) {
        mProgressDialog.show();
        Log.d(LOG_TAG, "вход в updateBooking");

        mCarBookRequest.setState(requestState);
        mCarBookRequest.setCancelReason("");

        String car_book_requestJson = new Gson().toJson(mCarBookRequest);
        JSONObject jsonObject = new JSONObject();

        try {
            JSONObject data = new JSONObject().put("token", token)
                    .put("car_book_request", new JSONObject(car_book_requestJson));
            jsonObject.put("data", data);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        Log.d(LOG_TAG, car_book_requestJson);

        // The request code tells the response handler which success message and return path to
        // use. UN_REQ_CONFIRM_BOOKING means confirm, and every other state, meaning a cancel, uses UN_REQ_CANCEL_BOOKING.
        int request_code = requestState == 1 ?
                Const.UN_REQ_CONFIRM_BOOKING :
                Const.UN_REQ_CANCEL_BOOKING;

        mUniRequest = new UniversalHttpRequest(this, request_code, this);
        Map<String, String> params = new HashMap<>();
        params.put("method", "carBookingRequestUpdate");
        params.put("data", jsonObject.toString());

        mUniRequest.makeRequest(Const.HTTP_URL_DO, Request.Method.POST, params);

    }

    /**
     * Called after the silent login started in saveAfterConfirm. The request code it receives is
     * the one passed to showConfirmDialog: UNI_AUTH_BOOK_REQUEST_LISTENER_ID books, UNI_AUTH_CONFIRM_BOOKING_LISTENER_ID confirms and UNI_AUTH_CANCEL_BOOKING_LISTENER_ID cancels.
     */
    @Override
    public void onGetToken(String token, int requestCode) {
        // The current user is read again here because the silent login has just run; the token
        // comes from UniAuth.
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        switch (requestCode) {
            case Const.UNI_AUTH_BOOK_REQUEST_LISTENER_ID:
                bookRequest(firebaseUser, token);
                break;
            case Const.UNI_AUTH_CONFIRM_BOOKING_LISTENER_ID:
                updateBooking(firebaseUser, token, 1);
                break;
            case Const.UNI_AUTH_CANCEL_BOOKING_LISTENER_ID:
                // Cancel sends state -2 when the screen was opened with source 2 and -1 for any
                // other source.
                updateBooking(firebaseUser, token, getSource() == 2 ?
                        -2 :
                        -1);
                break;
        }
    }


    /**
     * Only the positive button continues, into saveAfterConfirm with the same request code; the
     * negative button just closes and leaves mSaving false.
     */
    void showConfirmDialog(final int request, String text) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.confirmation))
                .setMessage(text)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        saveAfterConfirm(request);
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    /**
     * mSaving is set before the login starts, so repeat taps are ignored until a response or error
     * handler clears it. The request code comes back unchanged in onGetToken.
     */
    void saveAfterConfirm(int requestCode) {
        setSaving(true);
        mUniRequest = new UniAuth(this, this, this, requestCode).uniLoginSilent(true);

    }

    /**
     * Opens chat for the current request, passed as the "carBookRequest" extra; the chat button is
     * visible only when a request exists.
     */
    void openChat() {
        Intent chatIntent = new Intent(this, ChatActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("carBookRequest", mCarBookRequest);
        chatIntent.putExtras(bundle);
        startActivity(chatIntent);
    }

    @Override
    public void onClick(View view) {
        Log.d(LOG_TAG, "CLICK");
        int id = view.getId();
        switch (id) {
            // The start picker opens on the current start date, and its earliest selectable day is
            // one day after now: on day 10 the first allowed day is 11.
            case R.id.btn_datefrom_1: {
                DatePickerDialog dialog = new DatePickerDialog(this, new DateSetListener(id),
                        calendarFrom.get(Calendar.YEAR),
                        calendarFrom.get(Calendar.MONTH),
                        calendarFrom.get(Calendar.DAY_OF_MONTH));
                Calendar c = Calendar.getInstance();
                c.add(Calendar.DAY_OF_MONTH, 1);
                dialog.getDatePicker().setMinDate(c.getTimeInMillis());
                dialog.setTitle("Select start date");
                dialog.show();
                break;
            }
            case R.id.btn_dateto_1: {
                DatePickerDialog dialog = new DatePickerDialog(this, new DateSetListener(id),
                        calendarTo.get(Calendar.YEAR),
                        calendarTo.get(Calendar.MONTH),
                        calendarTo.get(Calendar.DAY_OF_MONTH));
                // The end picker's earliest day is one day after the chosen start, so a start of
                // day 15 allows an end from day 16.
                Calendar c = Calendar.getInstance();
                c.setTime(calendarFrom.getTime());
                c.add(Calendar.DAY_OF_MONTH, 1);
                dialog.getDatePicker().setMinDate(c.getTimeInMillis());
                dialog.setTitle("Select end date");
                dialog.show();
                break;
            }
            case R.id.btn_book_now:
                // Booking needs a signed-in user; without one a toast is shown and nothing else
                // happens.
                if (FirebaseAuth.getInstance().getCurrentUser() == null) {
                    Toast.makeText(this, getString(R.string.please_sign_in),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Both chosen dates are truncated the same way as the calendar lists, so the
                // comparison below counts whole days.
                Calendar calendar1 = Calendar.getInstance();
                Calendar calendar2 = Calendar.getInstance();
                calendar1.setTimeInMillis(getDateFrom());
                calendar2.setTimeInMillis(getDateTo());

                Helper.truncateDate(calendar1);
                Helper.truncateDate(calendar2);

                // Every day from the chosen start to the chosen end is checked against fully
                // blocked days. Half-blocked edge days pass here.
                boolean unavailable = false;
                for (Calendar day : mSelectedDaysList)
                    unavailable |= !day.before(calendar1) && !day.after(calendar2);
                if (unavailable) {
                    Toast.makeText(this, getString(R.string.sorry_unavailable_dates),
                            Toast.LENGTH_LONG).show();
                    break;
                }
                // mSaving stops a second confirm dialog while a request is running. It is set in
                // saveAfterConfirm and cleared only by the UN_REQ_BOOK_REQUEST/UN_REQ_CONFIRM_BOOKING/UN_REQ_CANCEL_BOOKING response and error
                // handlers.
                if (!isSaving()) {
                    showConfirmDialog(Const.UNI_AUTH_BOOK_REQUEST_LISTENER_ID, getString(R.string.send_booking_request));
                }
                break;
            case R.id.btn_booking_confirm:
                if (!isSaving()) {
                    showConfirmDialog(Const.UNI_AUTH_CONFIRM_BOOKING_LISTENER_ID, getString(R.string.confirm_booking_request));
                }
                break;
            case R.id.btn_booking_cancel:
                if (!isSaving()) {
                    showConfirmDialog(Const.UNI_AUTH_CANCEL_BOOKING_LISTENER_ID, getString(R.string.cancel_booking_request));
                }
                break;
            case R.id.btn_maps:
                // The map gets the owner's city and country as text plus the car's coordinates,
                // and is opened read-only.
                Intent mapsIntent = new Intent(this, MapsActivity.class);
                mapsIntent.putExtra("address", mCar.getUser().getCity().getName() + ", " + mCar.getUser().getCountry().getName());
                mapsIntent.putExtra("latitude", mCar.getLatitude());
                mapsIntent.putExtra("longitude", mCar.getLongitude());
                mapsIntent.putExtra("readOnly", true);
                startActivity(mapsIntent);
                break;
            case R.id.btn_send_message:
                openChat();

                break;
            case R.id.btn_feedbacks:
                // Lists feedback for the car owner, found by the owner's Firebase id.
                Intent feedbacksIntent = new Intent(this, UserFeedbacksActivity.class);
                feedbacksIntent.putExtra("userId", mCar.getUser().getFirebase_id());
                startActivity(feedbacksIntent);
                break;
            case R.id.btn_leave_feedback:
                // The feedback dialog gets the current request.
                FeedbackDialog.newInstance(mCarBookRequest).show(getSupportFragmentManager(), "feedbackDialog");

                break;
        }
    }

    /**
     * Copies both picker calendars into the epoch fields, shows them as medium dates on the
     * buttons and recalculates the price. It runs once from onCreate and after every date the
     * pickers set.
     */
    void setCalendarDates() {
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
        mDateFrom = calendarFrom.getTime().getTime();
        btnDateFrom.setText(dateFormat.format(mDateFrom));
        mDateTo = calendarTo.getTime().getTime();
        btnDateTo.setText(dateFormat.format(mDateTo));
        setTotalPrice();
    }

    /**
     * Handles a picked date; the stored button id says whether the start or the end was being
     * changed.
     */
    class DateSetListener implements DatePickerDialog.OnDateSetListener {
        int id;

        DateSetListener(int id) {
            this.id = id;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            switch (id) {
                case R.id.btn_datefrom_1:
                    // set(year, month, day) changes only the date fields, so the time of day from
                    // the intent value is kept.
                    calendarFrom.set(year, monthOfYear, dayOfMonth);
                    // A start on or after the end pushes the end to one day after the new start:
                    // with an end of day 12, picking start 15 moves the end to 16.
                    if (calendarFrom.getTimeInMillis() >= calendarTo.getTimeInMillis()) {
                        calendarTo.setTime(calendarFrom.getTime());
                        calendarTo.add(Calendar.DAY_OF_MONTH, 1);
                    }
                    setCalendarDates();
                    break;
                case R.id.btn_dateto_1:
                    // The end is taken as picked; the picker's minimum already keeps it at least
                    // one day after the start.
                    calendarTo.set(year, monthOfYear, dayOfMonth);
                    setCalendarDates();
                    break;
            }
        }
    }


    /**
     * Sets the activity result after a success dialog and closes with the reverse transition. A
     * new booking returns an empty OK intent; confirm and cancel return the request, its position
     * and its new state so the caller can update its entry.
     */
    void doAfterInfoDialog(int request) {
        switch (request) {
            case Const.UN_REQ_BOOK_REQUEST:
                setResult(RESULT_OK, new Intent());
                supportFinishAfterTransition();
                break;
            case Const.UN_REQ_CONFIRM_BOOKING: {
                Intent returnIntent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("carBookRequest", mCarBookRequest);
                bundle.putInt("position", mPosition);
                bundle.putInt("state", mCarBookRequest.getState());
                returnIntent.putExtras(bundle);
                this.setResult(RESULT_OK, returnIntent);
                supportFinishAfterTransition();
                break;
            }
            case Const.UN_REQ_CANCEL_BOOKING: {
                Intent returnIntent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("carBookRequest", mCarBookRequest);
                bundle.putInt("position", mPosition);
                bundle.putInt("state", mCarBookRequest.getState());
                returnIntent.putExtras(bundle);
                this.setResult(RESULT_OK, returnIntent);
                supportFinishAfterTransition();
                break;
            }
        }
    }

    /**
     * The dialog can't be dismissed by back or an outside touch, so the only way out is its
     * button, which always closes the screen through doAfterInfoDialog.
     */
    void showInfoDialog(final int request, String text) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.success))
                .setMessage(text)
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        doAfterInfoDialog(request);
                    }
                })
                .show();
    }

    @Override
    public void onGetJsonResponse(String response, int requestCode) {
        // The progress dialog is dismissed before the switch, so this runs for every request code,
        // including the view counter sent from onResume.
        mProgressDialog.dismiss();
        int resultCodeID;
        switch (requestCode) {
            case Const.UN_REQ_BOOK_REQUEST:
                try {

                    Log.d(LOG_TAG, response);
                    // The reply must be a JSON array whose first element has result.code and
                    // result.message; code 0 is success. Example:
                    // [{"result":{"code":0,"message":"ok"}}] opens the success dialog, and any
                    // other code shows the message in a toast.
                    JSONArray jArray = new JSONArray(response);
                    JSONObject jo = jArray.getJSONObject(0);
                    resultCodeID = jo.getJSONObject("result").getInt("code");
                    String resultCodeMsg = jo.getJSONObject("result").getString("message");
                    Log.d(LOG_TAG, " resultCode = " + resultCodeID);
                    if (resultCodeID == 0) {
                        showInfoDialog(Const.UN_REQ_BOOK_REQUEST, getString(R.string.success_booking));
                    } else
                        Toast.makeText(this, "Fail: " + resultCodeMsg, Toast.LENGTH_LONG).show();
                } catch (JSONException e) {
                    Toast.makeText(this, "Fail: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
                // mSaving is cleared on success, on a server failure code and on a parse error
                // alike, so the user can try again.
                setSaving(false);
                break;
            case Const.UN_REQ_CONFIRM_BOOKING:
                try {

                    Log.d(LOG_TAG, response);
                    JSONArray jArray = new JSONArray(response);
                    JSONObject jo = jArray.getJSONObject(0);
                    resultCodeID = jo.getJSONObject("result").getInt("code");
                    String resultCodeMsg = jo.getJSONObject("result").getString("message");
                    Log.d(LOG_TAG, " resultCode = " + resultCodeID);
                    if (resultCodeID == 0) {
                        showInfoDialog(Const.UN_REQ_CONFIRM_BOOKING, getString(R.string.success_confirm_booking));
                    } else
                        Toast.makeText(this, "Fail: " + resultCodeMsg, Toast.LENGTH_LONG).show();
                } catch (JSONException e) {
                    Toast.makeText(this, "Fail: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
                setSaving(false);
                break;
            case Const.UN_REQ_CANCEL_BOOKING:
                try {

                    Log.d(LOG_TAG, response);
                    JSONArray jArray = new JSONArray(response);
                    JSONObject jo = jArray.getJSONObject(0);
                    resultCodeID = jo.getJSONObject("result").getInt("code");
                    String resultCodeMsg = jo.getJSONObject("result").getString("message");
                    Log.d(LOG_TAG, " resultCode = " + resultCodeID);
                    if (resultCodeID == 0) {
                        showInfoDialog(Const.UN_REQ_CANCEL_BOOKING, getString(R.string.success_cancel_booking));
                    } else
                        Toast.makeText(this, "Fail: " + resultCodeMsg, Toast.LENGTH_LONG).show();
                } catch (JSONException e) {
                    Toast.makeText(this, "Fail: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
                setSaving(false);
                break;
        }
    }

    @Override
    public void onGetResponseError(VolleyError error, int requestCode) {
        mProgressDialog.dismiss();
        switch (requestCode) {
            case Const.UN_REQ_BOOK_REQUEST:
            case Const.UN_REQ_CONFIRM_BOOKING:
            case Const.UN_REQ_CANCEL_BOOKING:

                // A null networkResponse means no HTTP reply arrived; otherwise the HTTP status
                // and Volley message are shown. mSaving is cleared in both cases.
                if (error.networkResponse == null)
                    Toast.makeText(this, "No server connection", Toast.LENGTH_LONG).show();
                else {
                    Toast.makeText(this, "ErrorCode: " + error.networkResponse.statusCode + " " + error.getMessage(), Toast.LENGTH_LONG).show();
                }
                setSaving(false);
                break;
        }

    }

    /**
     * Counts days between the chosen dates and picks a price tier: 0–3 days use index 0, 4–7 index
     * 1, more index 2, each capped at the last price. The total is days times the tier price,
     * truncated to an integer price first. Example: 5 days with prices 50 and 45 gives index 1 and
     * 225. With no prices the total is unchanged and the currency is empty.
     */
    private void setTotalPrice() {
        long daysInterval = Helper.daysBetween(getDateFrom(), getDateTo());

        // The previous total is read before it is overwritten, so the animation runs from the old
        // figure to the new one.
        Double start = mCar.getTotalPrice();

        String currency = "";

        if (mCar.getPrices().size() > 0) {

            int k = 0;
            if (daysInterval <= 3) {
                k = 0;
            } else if (daysInterval > 3 && daysInterval <= 7) {
                k = Math.min(1, mCar.getPrices().size() - 1);
            } else {
                k = Math.min(2, mCar.getPrices().size() - 1);
            }
            mCar.setTotalPrice(0.0 + daysInterval * mCar.getPrices().get(k).getPrice().intValue());
            // The currency always comes from the first price, whichever tier was used.
            currency = mCar.getPrices().get(0).getCurrency();
        }
        // No decimals and grouped thousands: 1234.6 shows as "1,235" in an English locale.
        final DecimalFormat formatter = new DecimalFormat("###,###,##0");

        final String finalCurrency = currency;
        // With no previous total the animation starts and ends at the new total, so the label just
        // shows it.
        ValueAnimator priceAnim = ValueAnimator.ofFloat(Helper.getValueOrDefault(start, mCar.getTotalPrice()).floatValue(), mCar.getTotalPrice().floatValue());
        priceAnim.setDuration(250);
        priceAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ((TextView) findViewById(R.id.cc_tv_price_val)).setText(formatter.format(animation.getAnimatedValue()) + " " + finalCurrency);
            }
        });
        priceAnim.start();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onBackPressed() {
        // Back first runs the base handling, which finishes the activity, then hides the overlay
        // views.
        super.onBackPressed();
        setGoneBeforeClose();
    }

    /**
     * Hides the wish button and image label and returns the pager to its first image before the
     * screen closes.
     */
    private void setGoneBeforeClose() {
        mFab.setVisibility(View.GONE);
        mImagePosTextView.setVisibility(View.GONE);
        mCarViewPager.setCurrentItem(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume, including a return from another screen, sends one incCarView call with
        // this install's instance id. The response arrives with code UN_REQ_INC_VIEW, which the handlers
        // ignore.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        // The install's instance id token and the car's object id are the only
                        // data sent with the view count.
                        String instance_token = instanceIdResult.getToken();

                        mUniRequest = new UniversalHttpRequest(CarItemExtActivity.this, Const.UN_REQ_INC_VIEW, CarItemExtActivity.this);
                        Map<String, String> params = new HashMap<>();
                        params.put("method", "incCarView");
                        params.put("instance_id", instance_token);
                        params.put("car_id", mCar.getId().get$oid());

                        mUniRequest.makeRequest(Const.HTTP_URL_DO, Request.Method.POST, params);
                    }
                });
    }
}
