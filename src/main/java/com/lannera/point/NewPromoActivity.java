/*
 * Shows a full-screen subscription offer and returns the user's choice to the calling activity as
 * a result code, with the "where" extra echoed back each time. It has three plan tiles (three, six
 * and twelve months), a buy button, a cancel link, an optional video button and an auto-scrolling
 * feature carousel. Callers open it through start, which stores the starting carousel page and a
 * visibility flag in static fields; onCreate reads them and onDestroy clears the flag. onCreate
 * fills in prices through setUpSubInfo and then attaches the tile, button and pager listeners. The
 * field selected records the highlighted tile, and loopPage is the next-page cursor shared by the
 * two scroll runnables and the page-change listener.
 */
package com.lannera.point;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.percentlayout.widget.PercentRelativeLayout;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.Purchase;
import com.lannera.point.util.LocaleHelper;
import com.lannera.point.util.Logging;
import com.lannera.point.util.Price;
import com.lannera.point.util.ScreenUtils;
import com.lannera.point.util.StyleHelper;
import com.lannera.point.util.SubscriptionHelper;
import com.lannera.point.view.SyncPromoFeatureFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.relex.circleindicator.CircleIndicator;

/**
 * The three groups hold the four text views of each tile in display order (count, period, total
 * price, monthly price), so index 0 to 3 is the style slot passed to stylePromoTextView.
 */
public class NewPromoActivity extends FragmentActivity {

    private Button buy, video;
    private TextView header, info, cancel, trial;
    private TextView sub1_1, sub1_2, sub1_3, sub1_4, percent1;
    private TextView sub2_1, sub2_2, sub2_3, sub2_4, percent2;
    private TextView sub3_1, sub3_2, sub3_3, sub3_4, percent3;
    private LinearLayout sub1, sub2, sub3;

    private ViewPager features;
    private FeatureAdapter adapter;
    private String sku;
    private List<Purchase> proSubInventory;
    private boolean isActive;
    private String where;
    /**
     * Index of the highlighted tile: 0 is three months, 1 is six months, 2 is twelve months.
     * registerButtonClick maps it to a result code.
     */
    private int selected;
    SimpleDateFormat syncDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    private ArrayList<TextView> group1 = new ArrayList<>();
    private ArrayList<TextView> group2 = new ArrayList<>();
    private ArrayList<TextView> group3 = new ArrayList<>();
    StyleHelper mStyleHelper;
    /**
     * Carries both carousel runnables; onDestroy and the settling listener clear it by passing a
     * null token, which removes everything queued on it.
     */
    private final Handler handle = new Handler();
    private final Handler startHandler = new Handler();
    int setPosition = 0;
    /**
     * Static, so other screens can ask through isVisible without holding an instance. It is set in
     * start, not in onCreate, so an activity opened any other way leaves it false.
     */
    private static boolean visible;
    /**
     * Handed from start to onCreate through a static field because only the "where" string is put
     * in the intent.
     */
    private static int pagerPosition;
    /**
     * Next carousel page to show. Values past the last page (12 or more, since getCount is 12)
     * make the runnables wrap back to 0.
     */
    private static int loopPage;

    /**
     * startActivityForResult only queues the launch, and onCreate runs later on the main thread,
     * so pagerPosition is already stored when onCreate reads it, even though it is assigned after
     * the call.
     */
    public static void start(Activity fragment, String where, int code, int pos) {
        Intent intent = new Intent(fragment, NewPromoActivity.class);
        intent.putExtra("where", where);
        fragment.startActivityForResult(intent, code);
        visible = true;
        Logging.debug("TEST", "Passed position " + pos);
        pagerPosition = pos;
    }

    public static boolean isVisible() {
        return visible;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme has to be applied before super.onCreate and setContentView, or the dark style
        // would not reach the inflated views.
        ScreenUtils.checkIfTabletAndSetOrientation(this);
        //Check the current settings
        mStyleHelper = new StyleHelper(this);
        if (mStyleHelper.isDarkTheme()) setTheme(R.style.AppThemeDark);
        super.onCreate(savedInstanceState);
        //Set the locale
        LocaleHelper.onCreate(this, Locale.getDefault().getLanguage());
        // With the transparent window background and the full-size layout, the screen draws as an
        // overlay; the layout's own background supplies what is visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.new_sync_promo);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        adapter = new FeatureAdapter(getSupportFragmentManager());

        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.llPromoMainLayout);
        mainLayout.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        // A tap that no child consumes lands on the outer layout and behaves like Back, so it
        // returns result 0.
        mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });


        PercentRelativeLayout app = (PercentRelativeLayout) findViewById(R.id.prlPromoMain);
        app.setBackgroundColor(mStyleHelper.getPromoMainBackgroundColor());
        // On tablets the offer panel takes half the screen width, for example 1600 px wide gives
        // an 800 px panel; its parent must be a LinearLayout for the cast to hold.
        if (ScreenUtils.isTablet(this)) {
            float percent = (float) 0.5;
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int width = dm.widthPixels;
            float tabletSize = width * percent;
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) app.getLayoutParams();
            layoutParams.width = (int) tabletSize;
            app.setLayoutParams(layoutParams);
        }

        // Set all the purchases
        proSubInventory = SubscriptionHelper.getInstance(this).getProInventory();
        isActive = SubscriptionHelper.getInstance(this).isActive();
        where = getIntent().getStringExtra("where");

        //Find all the button
        header = (TextView) findViewById(R.id.tvPromoHeader);
        header.setTextColor(mStyleHelper.getPrimaryTextColor());
        sub1 = (LinearLayout) findViewById(R.id.llPromoSub1);
        sub2 = (LinearLayout) findViewById(R.id.llPromoSub2);
        sub3 = (LinearLayout) findViewById(R.id.llPromoSub3);
        sub1_1 = (TextView) findViewById(R.id.tvPromoSub1_1);
        sub1_2 = (TextView) findViewById(R.id.tvPromoSub1_2);
        sub1_3 = (TextView) findViewById(R.id.tvPromoSub1_3);
        sub1_4 = (TextView) findViewById(R.id.tvPromoSub1_4);
        sub2_1 = (TextView) findViewById(R.id.tvPromoSub2_1);
        sub2_2 = (TextView) findViewById(R.id.tvPromoSub2_2);
        sub2_3 = (TextView) findViewById(R.id.tvPromoSub2_3);
        sub2_4 = (TextView) findViewById(R.id.tvPromoSub2_4);
        sub3_1 = (TextView) findViewById(R.id.tvPromoSub3_1);
        sub3_2 = (TextView) findViewById(R.id.tvPromoSub3_2);
        sub3_3 = (TextView) findViewById(R.id.tvPromoSub3_3);
        sub3_4 = (TextView) findViewById(R.id.tvPromoSub3_4);
        // Set up the list
        group1.add(sub1_1);
        group1.add(sub1_2);
        group1.add(sub1_3);
        group1.add(sub1_4);
        group2.add(sub2_1);
        group2.add(sub2_2);
        group2.add(sub2_3);
        group2.add(sub2_4);
        group3.add(sub3_1);
        group3.add(sub3_2);
        group3.add(sub3_3);
        group3.add(sub3_4);
        // Change color based on current theme
        for (TextView view : group1)
            view.setTextColor(mStyleHelper.getPrimaryTextColor());
        for (TextView view : group2)
            view.setTextColor(mStyleHelper.getPrimaryTextColor());
        for (TextView view : group3)
            view.setTextColor(mStyleHelper.getPrimaryTextColor());
        percent1 = (TextView) findViewById(R.id.tvPromoPercent1);
        percent2 = (TextView) findViewById(R.id.tvPromoPercent2);
        percent3 = (TextView) findViewById(R.id.tvPromoPercent3);
        features = (ViewPager) findViewById(R.id.vpPromo);

        buy = (Button) findViewById(R.id.bPromoBuy);
        buy.setTextColor(getResources().getColorStateList(R.color.selector_buy_promo));
        trial = (TextView) findViewById(R.id.tvPromoTrial);
        mStyleHelper.setTextViewStyle(trial, 18, Typeface.BOLD_ITALIC);
        info = (TextView) findViewById(R.id.bPromoInfo);
        // Starts with the three-month wording; each tile's click handler replaces it with its own
        // period.
        info.setText(String.format(getString(R.string.SubInfo), SubscriptionHelper.getInstance(this).getSub3Months()));
        mStyleHelper.setTextViewStyle(info, 10, Typeface.NORMAL);
        cancel = (TextView) findViewById(R.id.bPromoCancel);
        video = (Button) findViewById(R.id.bPromoVideo);
        mStyleHelper.setButtonStyle(video, 12, Typeface.BOLD_ITALIC);

        // The video button is hidden on that platform check, for version id 1, and when opened
        // from "WORKOUT"; in every other case it opens the confirmation dialog.
        if (MainActivity.checkIfHuawei() || MainActivity.getVersionId() == 1 || where.equals("WORKOUT")) {
            video.setVisibility(View.GONE);
        }

        if (mStyleHelper.isDarkTheme()) {
            cancel.setTextColor(mStyleHelper.getPrimaryTextColor());
        }
        //Set the description of the button
        setUpSubInfo();
        // Register the click events
        registerSubClick();
        registerButtonClick();
        features.setAdapter(adapter);

        CircleIndicator indicator = (CircleIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(features);
        // The dark and light branches swap the two background colours between the panel and the
        // header, pager and indicator, so the carousel always contrasts with the panel.
        if (mStyleHelper.isDarkTheme()) {
            header.setBackgroundColor(mStyleHelper.getPromoMainBackgroundColor());
            features.setBackgroundColor(mStyleHelper.getPromoMainBackgroundColor());
            indicator.setBackgroundColor(mStyleHelper.getPromoMainBackgroundColor());
            app.setBackgroundColor(mStyleHelper.getMainBackgroundColor());
        } else {
            header.setBackgroundColor(mStyleHelper.getMainBackgroundColor());
            features.setBackgroundColor(mStyleHelper.getMainBackgroundColor());
            indicator.setBackgroundColor(mStyleHelper.getMainBackgroundColor());
            app.setBackgroundColor(mStyleHelper.getPromoMainBackgroundColor());
        }

        //Scroll automatically to Pro Feature or the clicked position
        loopPage = pagerPosition;
        setUpManualSwipe();
        features.setCurrentItem(pagerPosition);
        handle.postDelayed(ViewPagerVisibleScrollOnStart, 100);

    }

    /**
     * Shows a cancelable dialog whose positive button finishes with result 1212; the negative
     * button only dismisses it.
     */
    public void showMessageDialog(String message) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onPurchase(1212);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .create();
        dialog.show();
        // The buttons of an AlertDialog exist only after show, so theming and button colours must
        // come after dialog.show() or getButton would return null.
        mStyleHelper.updateDialogUiTheme(dialog);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getColor(R.color.custom_orange_fp));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getColor(R.color.custom_orange_fp));
    }

    /**
     * Highlights the six-month tile and fills all three tiles from store prices, measuring every
     * discount against the three-month monthly price.
     */
    private void setUpSubInfo() {
        selected = 1;
        sub2.setBackground(getResources().getDrawable(R.drawable.promo_button_frame));
        for (TextView view : group2)
            view.setTextColor(mStyleHelper.getOrangeColor());
        sub1.setBackground(null);
        for (TextView view : group1)
            view.setTextColor(mStyleHelper.getPrimaryTextColor());
        sub3.setBackground(null);
        for (TextView view : group3)
            view.setTextColor(mStyleHelper.getPrimaryTextColor());
        percent1.setVisibility(View.GONE);
        percent2.setVisibility(View.VISIBLE);
        percent3.setVisibility(View.GONE);
        // Monthly price
        double monthlyPriceSub1 = 3;
        double monthlyPriceSub2 = 3;
        double baseMonthlyPrice = 3;
        String currencySymbol = "$";
        try {
            // Plan index 2 is the three-month price. Dividing by 3 gives the monthly base, for
            // example 9.99 gives 3.33, which every later discount percentage is measured against.
            monthlyPriceSub1 = Price.parsePrice(SubscriptionHelper.getInstance(this).getPriceForSub(2)).getValue() / 3;
            baseMonthlyPrice = monthlyPriceSub1;
            monthlyPriceSub2 = Price.parsePrice(SubscriptionHelper.getInstance(this).getPriceForSub(2)).getValue();
            currencySymbol = Price.parsePrice(SubscriptionHelper.getInstance(this).getPriceForSub(2)).getCurrency();
        } catch (Exception e) {
            Logging.debug("FP_SUB_TEST", "Error on parsing the price");
        }
        String priceMonthlySub1 = formatToDoubleDecimal((float) monthlyPriceSub1)
                + currencySymbol;
        String priceTotalSub1 = formatDouble((float) monthlyPriceSub2) + " " + currencySymbol;
        mStyleHelper.stylePromoTextView(group1.get(0), SubscriptionHelper.getInstance(this).getSub3Months() + " ",
                0);
        mStyleHelper.stylePromoTextView(group1.get(1),
                getString(R.string.threeMonth).substring(1).trim(), 1);
        mStyleHelper.stylePromoTextView(group1.get(2), priceTotalSub1,
                2);
        mStyleHelper.stylePromoTextView(group1.get(3), priceMonthlySub1 + "/" +
                getString(R.string.Month), 3);
        //Sub 6
        percent1.setVisibility(View.GONE);
        // Each plan starts from the previous plan's values, so a failed parse in a later block
        // shows the previous plan's figures instead of zeros.
        double monthlyPriceSub3 = monthlyPriceSub1;
        double monthlyPriceSub4 = monthlyPriceSub2;
        String currencySymbol1 = currencySymbol;
        try {
            monthlyPriceSub3 = Price.parsePrice(SubscriptionHelper.getInstance(this).getPriceForSub(3)).getValue() / 6;
            currencySymbol1 = Price.parsePrice(SubscriptionHelper.getInstance(this).getPriceForSub(3)).getCurrency();
            monthlyPriceSub4 = Price.parsePrice(SubscriptionHelper.getInstance(this).getPriceForSub(3)).getValue();
        } catch (Exception e) {
            Logging.debug("FP_SUB_TEST", "Error on parsing the price");
        }
        String priceMonthlySub2 = formatToDoubleDecimal((float) monthlyPriceSub3)
                + currencySymbol1;
        String priceTotal2 = formatDouble((float) monthlyPriceSub4) + " " + currencySymbol1;
        mStyleHelper.stylePromoTextView(group2.get(0), SubscriptionHelper.getInstance(this).getSub6Months() + " ",
                0);
        mStyleHelper.stylePromoTextView(group2.get(1),
                getString(R.string.sixMonth).substring(1).trim(), 1);
        mStyleHelper.stylePromoTextView(group2.get(2), priceTotal2,
                2);
        mStyleHelper.stylePromoTextView(group2.get(3), priceMonthlySub2 + "/" +
                getString(R.string.Month), 3);
        // The discount is truncated, not rounded. For example, a six-month total of 14.99 gives
        // 2.498 a month; 2.498 / 3.33 = 0.750, and 100 - 75.02 = 24.98 becomes "- 24%".
        percent2.setText("- " + (int) (100 - (monthlyPriceSub3 / baseMonthlyPrice) * 100) + "%");

        //Sub 12
        double monthlyPriceSub5 = monthlyPriceSub3;
        double monthlyPriceSub6 = monthlyPriceSub4;
        String currencySymbol2 = currencySymbol1;
        try {
            // Plan index 4 is the yearly price, divided by 12 for the monthly figure.
            monthlyPriceSub5 = Price.parsePrice(SubscriptionHelper.getInstance(this).getPriceForSub(4)).getValue() / 12;
            currencySymbol2 = Price.parsePrice(SubscriptionHelper.getInstance(this).getPriceForSub(4)).getCurrency();
            monthlyPriceSub6 = Price.parsePrice(SubscriptionHelper.getInstance(this).getPriceForSub(4)).getValue();
        } catch (Exception e) {
            Logging.debug("FP_SUB_TEST", "Error on parsing the price");
        }
        String priceMonthlySub3 = formatToDoubleDecimal((float) monthlyPriceSub5)
                + currencySymbol2;
        String priceTotal3 = formatDouble((float) monthlyPriceSub6) + " " + currencySymbol2;
        // Compares the total text already shown on the six-month tile with the yearly total
        // string. This matches when both plans report the same total, including when the yearly
        // parse failed and the six-month values carried over.
        if (group2.get(2).getText().equals(priceTotal3)) {
            // Show 2x the 6x price
            Logging.debug("HUAWEI_SUB_TEST", "3rd PRICE");
            // When they match, the yearly monthly figure and total are doubled, and percent2 is
            // recomputed from that doubled monthly value. The percent3 line below uses the same
            // doubled value.
            monthlyPriceSub5 = monthlyPriceSub5 * 2;
            percent2.setText("- " + (int) (100 - (monthlyPriceSub5 / baseMonthlyPrice) * 100) + "%");
            priceMonthlySub3 = formatToDoubleDecimal((float) monthlyPriceSub5)
                    + currencySymbol2;
            priceTotal3 = formatDouble((float) (monthlyPriceSub6 * 2)) + " " + currencySymbol2;
        }
        mStyleHelper.stylePromoTextView(group3.get(0), SubscriptionHelper.getInstance(this).getSub12Months() + " ",
                0);
        mStyleHelper.stylePromoTextView(group3.get(1), getString(R.string.Year), 1);
        mStyleHelper.stylePromoTextView(group3.get(2), priceTotal3,
                2);
        mStyleHelper.stylePromoTextView(group3.get(3), priceMonthlySub3 + "/" +
                getString(R.string.Month), 3);
        percent3.setText("- " + (int) (100 - (monthlyPriceSub5 / baseMonthlyPrice) * 100) + "%");


    }

    /**
     * Prints whole values without decimals and all others with exactly two, using an English
     * locale so the separator is always a dot: 3.0 becomes "3", 3.333 becomes "3.33".
     */
    private String formatToDoubleDecimal(float value) {
        int i = (int) value;
        if (value == i) {
            return String.valueOf(i);
        }
        return String.format(Locale.ENGLISH, "%.02f", value);
    }

    private void registerSubClick() {
        sub1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Each tile handler writes the same state: selected, the info period, the frame
                // and orange text on its own tile, plain colours on the other two, the percent
                // badge and the trial-days text. A new tile must update every one of these so that
                // no earlier highlight remains.
                selected = 0;
                info.setText(String.format(getString(R.string.SubInfo), SubscriptionHelper.getInstance(NewPromoActivity.this).getSub3Months()));
                sub1.setBackground(getResources().getDrawable(R.drawable.promo_button_frame));
                for (TextView view : group1)
                    view.setTextColor(mStyleHelper.getOrangeColor());
                sub2.setBackground(null);
                for (TextView view : group2)
                    view.setTextColor(mStyleHelper.getPrimaryTextColor());
                sub3.setBackground(null);
                for (TextView view : group3)
                    view.setTextColor(mStyleHelper.getPrimaryTextColor());
                percent1.setVisibility(View.GONE);
                percent2.setVisibility(View.GONE);
                percent3.setVisibility(View.GONE);
                // The trial text is a format pattern built from two resources joined by a space;
                // the day count fills its placeholder as a string.
                trial.setText(String.format(getString(R.string.TrialText) + " " + getString(R
                        .string.Day), SubscriptionHelper.getTrial3Days() + ""));
            }
        });

        sub2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                info.setText(String.format(getString(R.string.SubInfo), SubscriptionHelper.getInstance(NewPromoActivity.this).getSub6Months()));
                selected = 1;
                sub2.setBackground(getResources().getDrawable(R.drawable.promo_button_frame));
                for (TextView view : group2)
                    view.setTextColor(mStyleHelper.getOrangeColor());
                sub1.setBackground(null);
                for (TextView view : group1)
                    view.setTextColor(mStyleHelper.getPrimaryTextColor());
                sub3.setBackground(null);
                for (TextView view : group3)
                    view.setTextColor(mStyleHelper.getPrimaryTextColor());
                percent1.setVisibility(View.GONE);
                percent2.setVisibility(View.VISIBLE);
                percent3.setVisibility(View.GONE);
                trial.setText(
                        String.format(getString(R.string.TrialText) + " " + getString
                                (R.string.Day), SubscriptionHelper.getTrial6Days() + ""));
            }
        });

        sub3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                info.setText(String.format(getString(R.string.SubInfo), SubscriptionHelper.getInstance(NewPromoActivity.this).getSub12Months()));
                selected = 2;
                sub3.setBackground(getResources().getDrawable(R.drawable.promo_button_frame));
                for (TextView view : group3)
                    view.setTextColor(mStyleHelper.getOrangeColor());
                for (TextView view : group2)
                    view.setTextColor(mStyleHelper.getPrimaryTextColor());
                sub2.setBackground(null);
                sub1.setBackground(null);
                for (TextView view : group1)
                    view.setTextColor(mStyleHelper.getPrimaryTextColor());
                percent1.setVisibility(View.GONE);
                percent2.setVisibility(View.GONE);
                percent3.setVisibility(View.VISIBLE);
                trial.setText(
                        String.format(getString(R.string.TrialText) + " " + getString
                                (R.string.Day), SubscriptionHelper.getTrial12Days() + ""));
            }
        });
    }

    private void registerButtonClick() {

        buy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Each tile maps to its own result code for the caller. A selected value outside 0
                // to 2 does nothing, which the tile handlers never produce.
                switch (selected) {
                    case 0:
                        onPurchase(11111);
                        break;
                    case 1:
                        onPurchase(33333);
                        break;
                    case 2:
                        onPurchase(66666);
                        break;
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Cancel and Back both return result 0 together with "where", so the caller cannot
                // tell them apart.
                onPurchase(0);
            }
        });

        video.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showMessageDialog(getString(R.string.ProVersionFreeMessage));
            }
        });
    }

    private void setUpManualSwipe() {
        features.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // Only records the page being scrolled; the carousel logic does not read it.
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                setPosition = position;
            }

            public void onPageScrollStateChanged(int state) {
                // A smooth scroll started by the auto-scroll runnables also passes through the
                // settling state, so this code runs after a manual swipe and after each automatic
                // step. It drops every queued runnable, sets the cursor one past the page being
                // settled on, and restarts the five-second timer.
                if (state == ViewPager.SCROLL_STATE_SETTLING) {
                    //Page is settling, restart the auto scroll from the next page
                    handle.removeCallbacksAndMessages(null);
                    Logging.debug("TEST", "Incrementing looperPos in scroll setting");
                    loopPage = features.getCurrentItem() + 1;
                    handle.postDelayed(ViewPagerVisibleScroll, 5000);
                }
            }

            public void onPageSelected(int position) {
            }
        });
    }

    /**
     * Prints whole values without decimals and others with up to three decimals, stripping
     * trailing zeros and then any dangling dot.
     */
    private String formatDouble(float value) {
        int i = (int) value;
        if (value == i) {
            return String.valueOf(i);
        }
        // Format with up to 3 decimals and strip trailing zeros
        String numberStored = String.format(Locale.ENGLISH, "%.03f", value);
        // Stripping works on the formatted string, so rounding can empty the decimals. For
        // example, 9.9996 formats as "10.000", loses its zeros down to "10.", and the dot check
        // then gives "10". Likewise 14.99 formats as "14.990" and becomes "14.99".
        while (numberStored.endsWith("0")) {
            numberStored = numberStored.substring(0, numberStored.lastIndexOf("0"));
        }
        if (numberStored.endsWith(".")) {
            numberStored = numberStored.substring(0, numberStored.indexOf("."));
        }
        return numberStored;
    }

    /**
     * Every exit except Back passes through here: the result code and "where" go to the caller
     * before the activity finishes.
     */
    private void onPurchase(int resultCode) {
        Intent data = new Intent();
        data.putExtra("where", where);
        setResult(resultCode, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        Intent data = new Intent();
        data.putExtra("where", where);
        setResult(0, data);
        // The result is set before super.onBackPressed, which finishes the activity, so the caller
        // still receives result 0 together with "where".
        super.onBackPressed();

    }

    /**
     * Supplies the twelve carousel pages. Because it is a state adapter, off-screen page fragments
     * can be destroyed and rebuilt through getItem, so each page must be fully described by its
     * position.
     */
    public class FeatureAdapter extends FragmentStatePagerAdapter {

        public FeatureAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // This count has to match cases 0 to 11 below and the wrap-around bound in both
            // runnables; the fallback "Error" page is returned only for positions outside that
            // range.
            return 12;
        }

        @Override
        public Fragment getItem(int pos) {
            return setUpPromoFragment(pos);
        }

        private SyncPromoFeatureFragment setUpPromoFragment(int position) {
            switch (position) {
                case 0:
                    return new SyncPromoFeatureFragment(R.drawable.tab_workout,
                            R.string.premium1ExtraDescription2);
                case 1:
                    return new SyncPromoFeatureFragment(R.drawable.icon_dumbbell_promo,
                            R.string.ProVersionFeatureExercises);
                case 2:
                    return new SyncPromoFeatureFragment(R.drawable.tab_workout,
                            getString(R.string.GetProVersionAlert06) + "\n" + getString(R.string
                                    .GetProVersionAlert12) + "\n" + getString(R
                                    .string.GetProVersionAlert13));
                case 3:
                    return new SyncPromoFeatureFragment(R.drawable.icon_timer_settings,
                            getString(R.string.GetProVersionAlert03) + "\n" + getString(R.string
                                    .GetProVersionAlert04)
                                    + "\n" + getString(R.string.FullScreenBreakTimer));
                case 4:
                    return new SyncPromoFeatureFragment(R.drawable.icon_stopwatch,
                            R.string.GetProVersionAlert05);
                case 5:
                    return new SyncPromoFeatureFragment(R.drawable.icon_superset_promo,
                            R.string.Superset);
                case 6:
                    return new SyncPromoFeatureFragment(R.drawable.icon_no_ads,
                            R.string.GetProVersionAlert10);
                case 7:
                    return new SyncPromoFeatureFragment(R.drawable.icon_graph,
                            R.string.GetProVersionAlert02);
                case 8:
                    return new SyncPromoFeatureFragment(R.drawable.icon_weight,
                            R.string.GetProVersionAlert08);
                case 9:
                    return new SyncPromoFeatureFragment(R.drawable.icon_dark_theme,
                            R.string.GetProVersionAlert09);
                case 10:
                    return new SyncPromoFeatureFragment(R.drawable.icon_share_rpomo,
                            R.string.mail_landing_workout_share_title);
                case 11:
                    return new SyncPromoFeatureFragment(R.drawable.icon_add_log,
                            R.string.HelpShareLogs);
            }
            return new SyncPromoFeatureFragment(R.drawable.icon_refresh,
                    R.string.Error);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the queued runnables stops them from moving the pager of a destroyed activity
        // and lets it be released. The visible flag is reset here for isVisible callers.
        handle.removeCallbacksAndMessages(null);
        visible = false;
    }

    //Handlers
    Runnable ViewPagerVisibleScroll = new Runnable() {
        @Override
        public void run() {

            // Shows loopPage with an animation and schedules itself again in five seconds. It does
            // not advance the cursor itself: the settling callback triggered by this scroll moves
            // loopPage forward. Once the cursor passes page 11, it shows page 0.
            if (loopPage <= adapter.getCount() - 1) {
                features.setCurrentItem(loopPage, true);
                handle.postDelayed(ViewPagerVisibleScroll, 5000);
            } else {
                loopPage = 0;
                features.setCurrentItem(loopPage, true);
                handle.postDelayed(ViewPagerVisibleScroll, 5000);
            }

        }
    };
    Runnable ViewPagerVisibleScrollOnStart = new Runnable() {
        @Override
        public void run() {

            // Runs once, 100 ms after onCreate. It animates to the starting page, hands the cycle
            // over to ViewPagerVisibleScroll and moves the cursor forward by one. For example, pos
            // 3 shows page 3 and leaves loopPage at 4, unless a settling callback has already
            // reset it.
            if (loopPage <= adapter.getCount() - 1) {
                features.setCurrentItem(loopPage, true);
                handle.postDelayed(ViewPagerVisibleScroll, 5000);

                // Assigning the pre-increment result back to the same field simply adds one.
                loopPage = ++loopPage;
            } else {
                loopPage = 0;
                features.setCurrentItem(loopPage, true);
                handle.postDelayed(ViewPagerVisibleScroll, 5000);
                loopPage = ++loopPage;
            }

        }
    };


}
