/*
 * Shows a full-screen promotion screen, started for a result through start(), whose single button
 * acts as log in/registration, refresh or buy depending on the intent extras and the subscription
 * state read from SubscriptionHelper. onCreate reads the extras, builds a bulleted feature list
 * whose items depend on where, and styles every view through StyleHelper. The button and the back
 * key end the screen, each returning an Intent that carries where back to the caller. While
 * resumed, the activity also listens on the Wearable data layer and starts FileSender.syncData
 * when a /commands item changes. A static visible flag is raised by start() and lowered in
 * onDestroy.
 */
package com.lannera.point;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.Purchase;
import com.lannera.point.util.FileSender;
import com.lannera.point.util.LocaleHelper;
import com.lannera.point.util.Logging;
import com.lannera.point.util.Price;
import com.lannera.point.util.StyleHelper;
import com.lannera.point.util.SubscriptionHelper;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class SyncPromoActivity extends FragmentActivity implements DataClient.OnDataChangedListener {

    /**
     * Subscription data is loaded only when showLoginRegister is false; otherwise these keep their
     * defaults (null, false, null), and the button never reaches the branches that read them.
     */
    private List<Purchase> proSubInventory;
    private boolean isActive;
    private String price;
    private boolean showLoginRegister, showCreateAccount;
    private String where;

    /**
     * Custom result codes returned to the caller alongside the standard Activity results;
     * RESULT_LAUNCH_LOGIN is set when the login button is pressed from Settings.
     */
    public static final int RESULT_REFRESH = 3;
    public static final int RESULT_LAUNCH_LOGIN = 4;
    private String sku;
    private final String STD_PRO_SUBSCRIPTION = "std_pro_subscription";
    private final String PRO_SYNC_SUBSCRIPTION = "pro_sync_subscription3";
    private final String PRO_SYNC_OLD_SUBSCRIPTION = "pro_sync_subscription";

    /**
     * Shared by every instance: true from the moment start() fires the intent until an instance is
     * destroyed, so it also covers the gap before the activity is actually created.
     */
    private static boolean visible;

    public static boolean isVisible() {
        return visible;
    }

    SimpleDateFormat syncDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    /**
     * Launches the screen for a result. where must not be null, because onCreate and the click
     * handler call where.equals on it, and the screen opened any other way leaves visible
     * untouched.
     */
    public static void start(Activity activity, String where, int requestCode, boolean showLoginRegister, boolean showCreateAccount) {
        Intent starter = new Intent(activity, SyncPromoActivity.class);
        starter.putExtra("where", where);
        starter.putExtra("showLoginRegister", showLoginRegister);
        starter.putExtra("showCreateAccount", showCreateAccount);
        activity.startActivityForResult(starter, requestCode);
        visible = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate and setContentView, because window features can only be
        // requested before content is added; otherwise the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        LocaleHelper.onCreate(this, Locale.getDefault().getLanguage());
        setContentView(R.layout.activity_sync_promo);

        Window window = this.getWindow();
        // Stretches the window to fill the screen in both directions.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        showLoginRegister = getIntent().getBooleanExtra("showLoginRegister", false);
        showCreateAccount = getIntent().getBooleanExtra("showCreateAccount", false);
        where = getIntent().getStringExtra("where");

        sku = STD_PRO_SUBSCRIPTION;

        final StyleHelper styleHelper = new StyleHelper(this);

        LinearLayout llPromoActivityMain = findViewById(R.id.llPromoActivityMain);
        llPromoActivityMain.setBackgroundColor(styleHelper.getMainBackgroundColor());

        TextView createAccount = findViewById(R.id.textView2);
        // The account-creation text stays in the layout but takes no space unless
        // showCreateAccount was passed as true.
        if (!showCreateAccount) {
            createAccount.setVisibility(View.GONE);
        }

        if (!showLoginRegister) {
            price = SubscriptionHelper.getInstance(this).getPrice();
            proSubInventory = SubscriptionHelper.getInstance(this).getProInventory();
            isActive = SubscriptionHelper.getInstance(this).isActive();
        }

        ImageView ivPromoImage = findViewById(R.id.ivPromoImage);
        ivPromoImage.setBackgroundColor(styleHelper.getMainBackgroundColor());

        TextView featureList = findViewById(R.id.feature_list);
        SpannableStringBuilder ssb = new SpannableStringBuilder();

        // A one-character square used as the bullet for every item. It is coloured orange over its
        // single character, and appending it copies that span into the builder, so each item
        // starts with an orange square followed by uncoloured text.
        SpannableString str1 = new SpannableString("\u25A0");
        str1.setSpan(new ForegroundColorSpan(styleHelper.getOrangeColor()), 0, 1, 0);
        ssb.append(str1);

        // Expiration entry points list six items, led by GetProVersionAlert14 and including
        // subscriptionPromoString6; every other value of where lists five, with
        // subscriptionPromoString5 instead. Both lists end with subscriptionPromoString7, which
        // gets no trailing newline, so the list ends without a blank line.
        if (where.equals("Expiration") || where.equals("Expiration_Exercises")) {
            ssb.append(" " + getString(R.string.GetProVersionAlert14) + "\n");
            str1.setSpan(new ForegroundColorSpan(styleHelper.getOrangeColor()), 0, 1, 0);
            ssb.append(str1);
            ssb.append(" " + getString(R.string.subscriptionPromoString2) + "\n");
            str1.setSpan(new ForegroundColorSpan(styleHelper.getOrangeColor()), 0, 1, 0);
            ssb.append(str1);
            ssb.append(" " + getString(R.string.subscriptionPromoString3) + "\n");
            str1.setSpan(new ForegroundColorSpan(styleHelper.getOrangeColor()), 0, 1, 0);
            ssb.append(str1);
            ssb.append(" " + getString(R.string.subscriptionPromoString6) + "\n");
            str1.setSpan(new ForegroundColorSpan(styleHelper.getOrangeColor()), 0, 1, 0);
            ssb.append(str1);
            ssb.append(" " + getString(R.string.subscriptionPromoString4) + "\n");
        } else {
            ssb.append(" " + getString(R.string.subscriptionPromoString2) + "\n");
            str1.setSpan(new ForegroundColorSpan(styleHelper.getOrangeColor()), 0, 1, 0);
            ssb.append(str1);
            ssb.append(" " + getString(R.string.subscriptionPromoString3) + "\n");
            str1.setSpan(new ForegroundColorSpan(styleHelper.getOrangeColor()), 0, 1, 0);
            ssb.append(str1);
            ssb.append(" " + getString(R.string.subscriptionPromoString4) + "\n");
            str1.setSpan(new ForegroundColorSpan(styleHelper.getOrangeColor()), 0, 1, 0);
            ssb.append(str1);
            ssb.append(" " + getString(R.string.subscriptionPromoString5) + "\n");
        }

        str1.setSpan(new ForegroundColorSpan(styleHelper.getOrangeColor()), 0, 1, 0);
        ssb.append(str1);
        ssb.append(" " + getString(R.string.subscriptionPromoString7));


        // SPANNABLE keeps the spans so the bullet colour survives, while the plain text colour set
        // below applies to the rest.
        featureList.setText(ssb, TextView.BufferType.SPANNABLE);
        featureList.setTextColor(styleHelper.getPrimaryTextColor());
        featureList.setBackgroundColor(styleHelper.getMainBackgroundColor());

        final Button button = findViewById(R.id.google_play_badge);
        styleHelper.setTextViewStyle(featureList, 16, 0);
        styleHelper.setButtonStyle(button, 21, 0);
        // Multiplies the button background by the grey colour, darkening the existing drawable
        // rather than replacing it.
        button.getBackground().setColorFilter(styleHelper.getGreyColor(), PorterDuff.Mode.MULTIPLY);

        LinearLayout llPromoFearures = findViewById(R.id.llPromoFearures);
        llPromoFearures.setBackgroundColor(styleHelper.getMainBackgroundColor());

        // Button state: login/registration takes priority over everything; otherwise an active
        // subscription shows Refresh, and only a non-subscriber gets the taller buy button with a
        // price.
        if (showLoginRegister) {
            button.setText(getString(R.string.log_in) + "/" + getString(R.string.Registration));
        } else
        if (isActive) {
            button.setText(getString(R.string.Refresh));
        } else {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
            params.height = styleHelper.calculatePixels(65);
            button.setLayoutParams(params);

            // Fallbacks used when Price.parsePrice throws, for instance on a null or unparsable
            // price string; the log line then reads 3.0;$. The raw price string is still passed to
            // setUpBuyButton unchanged.
            double price_amount = 3.0d;
            String currency = "$";
            try {
                price_amount = Price.parsePrice(price).getValue();
                currency = Price.parsePrice(price).getCurrency();
            } catch (Exception exp) {
                // keep the default price and currency
            }

            Logging.debug("TEST", price_amount + ";" + currency);

            styleHelper.setUpBuyButton(button, price, price_amount, currency, true);
        }

        // Runs after all three branches, so the orange text colour holds in every state and
        // replaces any text colour the style calls above may have set.
        button.setTextColor(new StyleHelper(this).getOrangeColor());

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("where", where);

                // Only the login/registration state returns a result: from Settings the caller
                // gets RESULT_LAUNCH_LOGIN, and from anywhere else RESULT_OK. In the refresh and
                // buy states the activity just finishes without calling setResult, so the caller
                // receives RESULT_CANCELED with no data.
                if (showLoginRegister) {
                    if (where.equals("Settings")) {
                        setResult(RESULT_LAUNCH_LOGIN, returnIntent);
                    } else {
                        setResult(Activity.RESULT_OK, returnIntent);
                    }
                    finish();
                } else {
                    finish();
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        // The listener is added in onResume and removed in onPause; removing it here again is
        // harmless.
        Wearable.getDataClient(this).removeListener(this);
        super.onDestroy();
        // Cleared after the superclass teardown; any instance being destroyed lowers the shared
        // flag.
        visible = false;
    }

    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("where", where);
        // The result must be set before super.onBackPressed finishes the activity; otherwise the
        // caller would get the default RESULT_CANCELED without the where extra.
        setResult(Activity.RESULT_CANCELED, returnIntent);
        super.onBackPressed();
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        Logging.debug("WEAR_TEST", "onDataChanged: " + dataEvents);

        Logging.debug("WEAR_TEST", "got events");

        Logging.debug("WEAR_TEST", "start going through events");

        // Only the path is checked, not the event type, so either a change or a deletion of the
        // /commands item starts a sync; the DataMap is logged, but none of its keys are read.
        for (DataEvent dataEvent : dataEvents) {
            // Check the data path
            String path = dataEvent.getDataItem().getUri().getPath();

            Logging.debug("WEAR_TEST", "Event path: " + path);

            if ("/commands".equals(path)) {
                DataItem item = dataEvent.getDataItem();

                DataMapItem dataMapItem = DataMapItem.fromDataItem(item);
                DataMap dataMap = dataMapItem.getDataMap();

                Logging.debug("WEAR_TEST", "Event DataMap: " + dataMap.toString());

                Logging.debug("WEAR_TEST", "Got database send command, initiating transfer");

                // Called once per matching event, so a buffer holding several /commands events
                // starts several syncs.
                FileSender.syncData(this);

            }

        }
    }


    @Override
    protected void onResume() {

        // Registered on each resume. Removal happens in onPause.
        Wearable.getDataClient(this).addListener(this);

        super.onResume();
    }

    @Override
    protected void onPause() {
        // Pairs with onResume so the listener is active only while the screen is in the foreground
        // and is never registered twice.
        Wearable.getDataClient(this).removeListener(this);
        super.onPause();
    }
}
