/*
 * Manages subscriptions through the Play Billing client. Construction connects the client. A
 * successful connection queries owned subscriptions, and that callback queries product details to
 * fill prices and plan lengths. checkActiveSubscriptions then derives validity dates, stores them
 * encoded in Preferences and writes a "subscription" journal row through DBAdapter. Purchase and
 * trial flows start from a result code, launch the billing flow on MainActivity, and once a
 * purchase is acknowledged they record dates and start workout generation or restart from the
 * splash screen. The billing client, inventory, trial days and eligibility are static and shared,
 * and the context is cast to MainActivity and Activity throughout.
 */
package com.lannera.point.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.lannera.point.DBAdapter;
import com.lannera.point.MainActivity;
import com.lannera.point.SplashActivity;
import com.lannera.point.body.BodyGenTask;
import com.google.common.collect.ImmutableList;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.onepf.oms.appstore.googleUtils.Security;

/**
 * The helper class used for the purchase flow implementation.
 */
public class SubscriptionHelper
{
    //The singleton instance
    public static SubscriptionHelper sHelper;

    //The app context
    private Context ctx;

    //The months the subscription was bought for
    private int months;

    //Update status of the setup
    boolean setupFinished;

    //Sub info
    private String price = "N/A";
    private String expirationDate;
    private boolean isAutoRenewing;
    /**
     * Set to true by setIsActive, getActiveSubscription and checkActiveSubscriptions; only
     * setIsActive can set it back to false. validateSubscription reads it as the billing-side
     * verdict.
     */
    private boolean isActive;

    //How many months to offer user with each sub option in the add-ons section
    private int sub3Months = 3;
    /**
     * These defaults stand until querySkuDetails replaces them with parseSubDuration of the first
     * non-free pricing phase of each trial product; getSub3Months, getSub6Months and
     * getSub12Months return the current values.
     */
    private int sub6Months = 6;
    private int sub12Months = 12;

    /**
     * Set to true only by getTrialData, when all three trial products carry a matching limited
     * offer; nothing in this class sets it back to false.
     */
    public static boolean eligableForTrial;

    /**
     * Filled by getTrialData only while still zero, so the first parsed value is kept for the rest
     * of the process; createTrialStatus adds these day counts to the purchase time.
     */
    public static int trialDays3;
    public static int trialDays6;
    public static int trialDays12;

    //Main subscription parameter list
    private List<String> skuList;

    /**
     * Static and shared by every instance. getPurchases replaces it with the matched purchases
     * (possibly an empty list), and checkActiveSubscriptions replaces it with the list it was
     * given. It stays null until the first purchase query answers.
     */
    public static List<Purchase> proSubInventory;

    //Billing client
    private static BillingClient billingClient;

    //Premium subscription prices
    private ArrayList<String> prices;

    //Subscription keys
    private String encKey;
    private String refreshKey;
    private String secret;
    private String client;

    /**
     * Set to true by setIsNewProSub when a matched sku is one of the three pro_trial ids; no code
     * here resets it to false.
     */
    public static boolean isNewProSub;

    //Used for calculating validity periods for subscription
    SimpleDateFormat syncDateFormat = new SimpleDateFormat ( "yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    //Database adapter is used while getting the sub status
    private DBAdapter dbAdapter;

    private boolean subStartedWithTrial;

    /**
     * The default class constructor that gets the application context so the helper
     * can be used in the Main Activity and billing flow related dialogs.
     * @param ctx the application context
     */
    public SubscriptionHelper(Context ctx)
    {
        //Starting the class
        Logging.debug("SUB_TEST", "Starting sub helper");

        //Getting the context
        this.ctx = ctx;

        //Initializing the prices holder
        prices = new ArrayList<String>();

        //Initializing all the private keys for subscription
        encKey = "YOUR_BASE64_PUBLIC_KEY";
        refreshKey = "YOUR_REFRESH_TOKEN";
        secret = "YOUR_CLIENT_SECRET";
        client = "YOUR_CLIENT_ID";

        //Setting up the billing cleint
        billingClient = BillingClient.newBuilder(ctx)
                .setListener(((MainActivity)ctx).getPurchasesUpdatedListener())
                .enablePendingPurchases()
                .build();

        //Initializing the skuList
        skuList = new ArrayList<>();

        //Setting the time zone of the date format
        syncDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Each helper gets its own adapter. getSubStatusUpdate and syncSubscriptionObject open it,
        // insert one journal row and close it again, rather than holding it open.
        dbAdapter = new DBAdapter(ctx);

        //Connecting the client to google play
        doConnect();

        setUpListener();
    }

    /**
     * The static method to initialize the singleton (SubHelper) object
     * @param context the application's context
     * @return the sub helper object
     */
    public static SubscriptionHelper getInstance(Context context) {
        // Only the context of the first call is used; later contexts are ignored until destroy
        // clears the field. The constructor it calls casts the context to MainActivity, so the
        // first caller must pass one.
        if (sHelper == null) {
            sHelper = new SubscriptionHelper(context);
        }

        return sHelper;
    }

    /**
     * On instance destruction clear the singleton object
     */
    public static void destroy()
    {
        // Only the reference is dropped. The static billingClient, inventory and trial fields keep
        // their values, and the next getInstance builds a new client and connects again.
        sHelper = null;
    }

    /**
     * Find out whether the Sub helper was setup or not
     * @return true if it was, false otherwise
     */
    public boolean isSetUp()
    {
        // Turns true once the connection reports OK and the purchase and trial queries have been
        // issued; their asynchronous answers may still be pending at that point.
        return setupFinished;
    }

    /**
     * Get the months for the chosen product
     * @return the months the subscription is for
     */
    public int getMonths()
    {
        return months;
    }

    /**
     * Set the months in the subscription
     * @param months months to be set
     */
    public void setMonths(int months)
    {
        // Also written by checkActiveSubscriptions from the sku of each purchased entry, so the
        // last purchased entry it handles decides the value.
        this.months = months;
    }

    /**
     * Gets the price string for the subscription.
     * @return the subscription price string (with currency symbol)
     */
    public String getPrice()
    {
        return price;
    }

    /**
     * Gets the price for a specific subscription index
     * @param index the index to get the price for
     * @return the price as a string
     */
    public String getPriceForSub(int index)
    {
        String price;

        // After querySkuDetails, index 2 holds the 3-month price, 3 the 6-month price and 4 the
        // 12-month price, with the markers "11" and "12" inserted at 0 and 1.
        try
        {
            Logging.debug("SUB_TEST", "Getting price for index " + index);

            price = prices.get(index);
        }
        catch(IndexOutOfBoundsException e)
        {
            // An index past the end gives "1" instead of an exception, so a caller asking before
            // prices are loaded, e.g. index 4 on an empty list, gets "1".
            price = "1";
        }

        return price;
    }

    public void setPrices(ArrayList<String> prices)
    {
        // The given list itself is kept, so later querySkuDetails calls insert into and remove
        // from the caller's list.
        this.prices = prices;
    }

    /**
     * Set the active state of the subscription to either true or false
     * @param isActive boolean value. True if the sub is active (inactive otherwise)
     */
    public void setIsActive(boolean isActive)
    {
        this.isActive = isActive;
    }

    /**
     * Get the active state of the subscription
     * @return boolean. True if the subscription is active, false otherwise
     */
    public boolean isActive()
    {
        return isActive;
    }

    /**
     * Gets the subscription purchases received from google play.
     * @return list of the subscription purchases
     */
    public List<Purchase> getProInventory()
    {
        // Returns the shared static list, which is null until the first purchase query answers.
        return proSubInventory;
    }

    /**
     * Called when a user confirms a purchase in the confirmation dialog. Starts the purchase
     * flow for the subscription matching the given result code.
     */
    public void launchPurchaseFlowForResult(int months)
    {
        // Clearing FIRST_START here means checkActiveSubscriptions later takes its
        // not-first-launch branch, provided DB_INIT is set.
        Preferences.putBoolean("FIRST_START", false);

        // Set before the flow starts. createSubscriptionStatus clears it again once a purchase has
        // been recorded and journaled.
        Preferences.putBoolean("PREVENT_SYNC", true);

        Logging.debug("SUB_GEN_TEST", "User confirmed purhcase, starting purchase process");

        Logging.debug("SUB_TEST", "Launching purchase flow with result: " + months);

        // Only the three codes are accepted. For example, 33333 buys the 6-month trial product
        // through initiatePurchase, while a plain month count such as 6 falls to the default and
        // only shows a toast.
        switch (months)
        {
            case 11111:
                initiatePurchase("std_trial_expert_subscription_new_3");
                break;
            case 33333:
                initiatePurchase("std_trial_expert_subscription_new_6");
                break;
            case 66666:
                initiatePurchase("std_trial_expert_subscription_new_12");
                break;
            default:
                Toast.makeText(ctx, "Error on processing the purchase", Toast.LENGTH_LONG).show();
                break;
        }
    }

    public void launchTrialFlowForResult(int months)
    {
        Preferences.putBoolean("PREVENT_SYNC", true);
        // TRIAL_OK is read by handlePurchases after acknowledgement to send the purchase to
        // createTrialStatus instead of createSubscriptionStatus.
        Preferences.putBoolean("TRIAL_OK", true);

        Logging.debug("SUB_TEST", "User confirmed trail purhcase, starting purchase process");

        Logging.debug("SUB_TEST", "Launching trial purchase flow with result: " + months);

        // Same code table as the purchase flow, but initiateTrial goes through product details and
        // passes an offer token, so the billing flow is started for a specific offer.
        switch (months)
        {
            case 11111:
                initiateTrial("std_trial_expert_subscription_new_3");
                break;
            case 33333:
                initiateTrial("std_trial_expert_subscription_new_6");
                break;
            case 66666:
                initiateTrial("std_trial_expert_subscription_new_12");
                break;
            default:
                Toast.makeText(ctx, "Error on processing the free trial", Toast.LENGTH_LONG).show();
                break;
        }
    }

    public void doConnect()
    {
        // The connection is asynchronous, so the constructor returns before any of this runs, and
        // isSetUp reports false until the callback succeeds.
        billingClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult)
            {
                // On any non-OK result the method returns early: setupFinished stays false,
                // skuList is not rebuilt and no queries are sent.
                if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
                {
                    Logging.debug("SUB_TEST", "Sub Helper in-app billing failed:" + billingResult);
                    return;
                }

                ((MainActivity) ctx).setBillingClient(billingClient);

                Logging.debug("SUB_TEST", "Sub Helper in-app billing setup OK");

                // The list is rebuilt from scratch on each successful connection, so reconnecting
                // does not add duplicate entries.
                if(!skuList.isEmpty())
                {
                    skuList.clear();
                }

                skuList.add("std_pro_subscription");
                skuList.add("std_pro_subscription3");
                skuList.add("std_expert_subscription_new_3");
                skuList.add("std_expert_subscription_new_6");
                skuList.add("std_expert_subscription_new_12");
                skuList.add("std_trial_expert_subscription_new_3");
                skuList.add("std_trial_expert_subscription_new_6");
                skuList.add("std_trial_expert_subscription_new_12");

                try
                {
                    // getPurchases reads skuList inside its own asynchronous callback and then
                    // calls querySkuDetails, which clears the list down to the three trial ids.
                    // The eight entries therefore only last until that chain runs.
                    getPurchases(skuList, BillingClient.ProductType.SUBS);

                    // Runs in parallel with the purchase query; its results land in the static
                    // trial fields on a background thread, with no ordering against
                    // querySkuDetails.
                    getTrialData();

                    setupFinished = true;

                    Logging.debug("SUB_TEST", "Helper connection finished");
                }
                catch (NullPointerException e)
                {
                    // A NullPointerException thrown while issuing the queries skips setupFinished,
                    // so isSetUp keeps reporting false.
                    e.printStackTrace();
                }

            }

            // Disconnection is ignored here: no reconnect is attempted and setupFinished keeps its
            // value.
            @Override
            public void onBillingServiceDisconnected() {}
        });
    }

    /**
     * Refreshes the active state of the subscription from the current purchase inventory.
     */
    public void refreshSubscriptionDetails()
    {
        // The returned sku is discarded. The only effects are the rebuilt skuList and isActive
        // possibly turning true; this path does not set it to false.
        getActiveSubscription();
    }

    private void getPurchaseHistory()
    {
        billingClient.queryPurchaseHistoryAsync(BillingClient.ProductType.SUBS, new PurchaseHistoryResponseListener()
        {
            @Override
            public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList)
            {
                // A failed query and a null list are treated the same way: logged and nothing
                // else.
                if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchaseHistoryRecordList == null)
                {
                    Logging.debug("SUB_TEST_HISTORY", "Purchase history query result is null");
                    return;
                }

                Logging.debug("SUB_TEST_HISTORY", "Purchase history query result contains: " + purchaseHistoryRecordList.size());

                // Each record is only logged; no field or preference changes.
                for(PurchaseHistoryRecord record : purchaseHistoryRecordList)
                {
                    Logging.debug("SUB_TEST_HISTORY", "Purchase jSON: " + record.getOriginalJson());
                    Logging.debug("SUB_TEST_HISTORY", "Purchase date: " + new Date(record.getPurchaseTime()));
                    Logging.debug("SUB_TEST_HISTORY", "Purchase product list: " + String.valueOf(record.getProducts()));
                }
            }
        });
    }

    private void getPurchases(List<String> subList, String type)
    {
        Logging.debug("SUB_TEST", "Query sub purchases");

        // The answer arrives asynchronously on the listener; everything after it, including the
        // product details query, is chained from there.
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(type)
                        .build(),
                new PurchasesResponseListener()
                {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list)
                    {
                        // Starts empty so that a failed query still replaces proSubInventory with
                        // an empty list and still goes on to querySkuDetails.
                        List<Purchase> purchases = new ArrayList<>();

                        if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
                        {
                            Logging.debug("SUB_TEST", "Problem getting purchases: " + billingResult.getDebugMessage());
                        }
                        else
                        {
                            Logging.debug("SUB_TEST", "Sub purchases query success with count:" + list.size());

                            if(list != null)
                            {
                                for (Purchase purchase : list)
                                {
                                    // A purchase is added once for each listed sku it contains,
                                    // and setIsNewProSub sees every matched sku.
                                    for (String sku : subList) {
                                        if (purchase.getSkus().contains(sku))
                                        {
                                            setIsNewProSub(sku);
                                            Logging.debug("SUB_TEST", "Getting purchase " + sku + "with order id " + purchase.getOrderId());
                                            purchases.add(purchase);
                                        }
                                    }
                                }
                            }
                        }

                        // Must be assigned before querySkuDetails, because that query's callback
                        // passes proSubInventory on to checkActiveSubscriptions.
                        proSubInventory = purchases;

                        querySkuDetails();
                    }
                });
    }

    /**
     * Checks the stored subscription purchases for a purchased subscription. If no subscription
     * was bought or activated, returns none.
     * @return the sku of the active subscription or "none"
     */
    public String getActiveSubscription()
    {
        // Stays "none" unless some position matches below, so callers can compare against that
        // literal.
        String subscription = "none";

        // skuList is shared with doConnect and querySkuDetails, so it is rebuilt here in a fixed
        // order of eight ids before being indexed.
        if(!skuList.isEmpty())
        {
            skuList.clear();
        }

            skuList.add("std_pro_subscription");
            skuList.add("std_pro_subscription3");
            skuList.add("std_expert_subscription_new_3");
            skuList.add("std_expert_subscription_new_6");
            skuList.add("std_expert_subscription_new_12");
            skuList.add("std_trial_expert_subscription_new_3");
            skuList.add("std_trial_expert_subscription_new_6");
            skuList.add("std_trial_expert_subscription_new_12");

        try
        {
            if(proSubInventory != null)
            {
                if(proSubInventory.size() != 0)
                {
                    // Inventory entries are read by position alongside skuList. The result is the
                    // skuList entry at the highest position whose inventory entry at that same
                    // position is PURCHASED. For example, two purchased entries give
                    // "std_pro_subscription3".
                    for(int i = 0; i < skuList.size(); i++)
                    {
                        try
                        {
                            if(proSubInventory.get(i).getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                            {
                                subscription = skuList.get(i);
                                isActive = true;
                            }
                        }
                        catch(Exception ignored) {}
                    }
                }
            }
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
        }

        return subscription;
    }

    /**
     * Gets the value of months corresponding to the subscription type
     * @param sku sku of the subscription
     * @return months in the sub period as an int
     */
    public int getMonthsForSku(String sku)
    {
        // Each sku group maps to its plan length in months, e.g.
        // "std_trial_expert_subscription_new_6" gives 6. An unknown sku gives 1, the same as the
        // 1-month group, and a null sku throws.
        if(sku.equals("pro_sync_subscription3") || sku.equals("std_pro_subscription3") || sku.equals("pro_expert_subscription_new_3") || sku.equals("std_expert_subscription_new_3") || sku.equals("std_trial_expert_subscription_new_3") || sku.equals("std_expert_subscription_new_31") || sku.equals("pro_trial_expert_subscription_new_3"))
        {
            return 3;
        }
        else if (sku.equals("pro_sync_subscription") || sku.equals("std_pro_subscription") || sku.equals("pro_expert_subscription_new_1"))
        {
            return 1;
        }
        else if (sku.equals("pro_expert_subscription_new_6") || sku.equals("std_trial_expert_subscription_new_6") || sku.equals("std_expert_subscription_new_6") || sku.equals("pro_trial_expert_subscription_new_6"))
        {
            return 6;
        }
        else if (sku.equals("std_expert_subscription_new_12") || sku.equals("std_trial_expert_subscription_new_12") || sku.equals("std_expert_subscription_new_121") || sku.equals("pro_trial_expert_subscription_new_12"))
        {
            return 12;
        }

        return 1;
    }

    public int getMinutesForSku(String sku)
    {
        // Same sku groups as getMonthsForSku, mapped to extra minutes: 3-month gives 10, 1-month
        // gives 5, 6-month gives 15, 12-month gives 60, and anything else gives 1.
        // "test_subscription2" appears only here, so its month count comes from the default of 1.
        if(sku.equals("pro_sync_subscription3") || sku.equals("std_pro_subscription3") || sku.equals("pro_expert_subscription_new_3") || sku.equals("std_expert_subscription_new_3") || sku.equals("std_trial_expert_subscription_new_3") || sku.equals("std_expert_subscription_new_31") || sku.equals("test_subscription2") || sku.equals("pro_trial_expert_subscription_new_3"))
        {
            return 10;
        }
        else if (sku.equals("pro_sync_subscription") || sku.equals("std_pro_subscription") || sku.equals("pro_expert_subscription_new_1"))
        {
            return 5;
        }
        else if (sku.equals("pro_expert_subscription_new_6") || sku.equals("std_trial_expert_subscription_new_6") || sku.equals("std_expert_subscription_new_6") || sku.equals("pro_trial_expert_subscription_new_6"))
        {
            return 15;
        }
        else if (sku.equals("std_expert_subscription_new_12") || sku.equals("std_trial_expert_subscription_new_12") || sku.equals("std_expert_subscription_new_121") || sku.equals("pro_trial_expert_subscription_new_12"))
        {
            return 60;
        }

        return 1;
    }

    private static void setIsNewProSub(String sku)
    {
        // Only the three pro_trial ids set the flag; any other sku leaves it as it was.
        if(sku.equals("pro_trial_expert_subscription_new_3") || sku.equals("pro_trial_expert_subscription_new_6") || sku.equals("pro_trial_expert_subscription_new_12"))
        {
            isNewProSub = true;
        }
    }

    public static boolean getIsNewProSub()
    {
        return isNewProSub;
    }

    /**
     * Called when the product details query is finished. For every purchased subscription in the
     * inventory the sub is set active, its validity dates are calculated and saved, the ads are
     * hidden and the subscription object is synced.
     * @param inventory the generated purchase inventory
     */
    public void checkActiveSubscriptions(List<Purchase> inventory)
    {
        // An empty list is only logged, and the loop below then does nothing. A null list throws
        // here; getPurchases sets the inventory to a non-null list before querySkuDetails can pass
        // it in.
        if(inventory.isEmpty())
        {
            Logging.debug("SUB_TEST", "checkActiveSub inventory is empty");
        }

        Logging.debug("SUB_TEST", " ___________________________________\n" +
                "SUBSCRIPTION CALCULATIONS");

        //Looking for each of the inventory items to figure out which one is active
        for(int i = 0; i < inventory.size(); i++)
        {
            // Each PURCHASED entry is processed in full on its own, so with several purchased
            // entries the last one decides months, the stored dates and ORIGINAL_JSON.
            if(inventory.get(i).getPurchaseState() == Purchase.PurchaseState.PURCHASED)
            {
                if(ctx instanceof MainActivity)
                {
                    MainActivity mainActivity = (MainActivity)ctx;

                    MainActivity.setVersionId(1);
                }

                // Only the first sku of a purchase is used for the month and minute lookups.
                String sku = inventory.get(i).getSkus().get(0);

                // The mapping mirrors getMonthsForSku, but an unknown sku leaves months unchanged
                // here instead of setting 1.
                if(sku.equals("pro_sync_subscription3") || sku.equals("std_pro_subscription3") || sku.equals("pro_expert_subscription_new_3") || sku.equals("std_expert_subscription_new_3") || sku.equals("std_trial_expert_subscription_new_3") || sku.equals("std_expert_subscription_new_31") || sku.equals("pro_trial_expert_subscription_new_3"))
                {
                    setMonths(3);
                }
                else if (sku.equals("pro_sync_subscription") || sku.equals("std_pro_subscription") || sku.equals("pro_expert_subscription_new_1"))
                {
                    setMonths(1);
                }
                else if (sku.equals("pro_expert_subscription_new_6") || sku.equals("std_expert_subscription_new_6") || sku.equals("std_trial_expert_subscription_new_6") || sku.equals("pro_trial_expert_subscription_new_6"))
                {
                    setMonths(6);
                }
                else if (sku.equals("std_expert_subscription_new_12") || sku.equals("std_expert_subscription_new_121") || sku.equals("std_trial_expert_subscription_new_12") || sku.equals("pro_trial_expert_subscription_new_12"))
                {
                    setMonths(12);
                }

                Logging.debug("SUB_TEST", "Set months to " + getMonths());

                Logging.debug("SUB_TEST", "Subscription active");
                Logging.debug("SUB_TEST", "Sub info: " + inventory.get(i).getOriginalJson());
                Logging.debug("SUB_TEST", "Sub purchase date: " + syncDateFormat.format(new Date(inventory.get(i).getPurchaseTime())));
                isActive = true;

                // The whole list is stored, including entries that are pending or unspecified.
                proSubInventory = inventory;

                // Stored through MainActivity.encodePassword; every reader in this class decodes
                // with decodePassword, so the two calls must stay paired.
                Preferences.putString("ORIGINAL_JSON", MainActivity.encodePassword(inventory.get(i).getOriginalJson()));

                Date date = new Date();
                Date dateValidFrom = null;

                try
                {
                    // Formatting and then parsing with the same UTC pattern drops the
                    // milliseconds, so every later comparison works at whole-second precision.
                    dateValidFrom = syncDateFormat.parse(syncDateFormat.format(new Date(inventory.get(i).getPurchaseTime())));
                }
                catch (ParseException e)
                {
                    e.printStackTrace();
                }

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(dateValidFrom);

                Calendar calendar2 = Calendar.getInstance();
                calendar2.setTime(dateValidFrom);

                //Moving the validity period forward until it reaches past today
                while(date.compareTo(calendar2.getTime()) >= 0)
                {
                    calendar.add(Calendar.MONTH, getMonthsForSku(sku));
                    calendar2.add(Calendar.MONTH, getMonthsForSku(sku));
                }

                // This block runs before SUBSCRIPTION_VALID_UNTIL is overwritten below, so date1
                // is the end of the previously stored period.
                if(Preferences.getBoolean("DB_INIT"))
                {
                    try
                    {
                        // An empty or malformed stored value throws a ParseException, which is
                        // caught, and generation is skipped for this pass.
                        Date date1 = syncDateFormat.parse(MainActivity.decodePassword(Preferences.getString("SUBSCRIPTION_VALID_UNTIL")));
                        Date date2 = syncDateFormat.parse(syncDateFormat.format(date));

                        // Once now has reached or passed the stored end, the workout date state is
                        // reset to 0 and the next generation date is computed from the old end
                        // date.
                        if(date2.compareTo(date1) >= 0)
                        {
                            Logging.debug("GEN_TEST", "Today: " + date2);
                            Logging.debug("GEN_TEST", "Valid until: " + date1);
                            Logging.debug("SUB_TEST", "Gen approved");
                            GeneratorMath gen = new GeneratorMath(ctx);
                            Preferences.putLong("PW_DATE_STATE", 0);
                            gen.createNextGenDate(syncDateFormat.format(date1));
                        }
                    }
                    catch (ParseException e)
                    {
                        e.printStackTrace();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                // The minute count is only logged on this path; getSubStatusUpdate is where
                // minutes are added to a date.
                Logging.debug("SUB_TEST", "Debug version, minutes set to " + getMinutesForSku(sku));
                Logging.debug("SUB_TEST", "valid_until set to " + syncDateFormat.format(calendar.getTime()));
                Logging.debug("SUB_TEST", "purchase_at set to " + syncDateFormat.format(dateValidFrom));

                Preferences.putString("SUB_ORIGIN", "android");
                // The period start stored here is the original purchase time, not the start of the
                // current period, while valid_until is the rolled-forward end.
                Preferences.putString("SUBSCRIPTION_PURCHASED_AT", MainActivity.encodePassword(syncDateFormat.format(dateValidFrom)));
                Preferences.putString("SUBSCRIPTION_VALID_UNTIL", MainActivity.encodePassword(syncDateFormat.format(calendar.getTime())));
                Preferences.putString("SUBSCRIPTION_TYPE", MainActivity.encodePassword("Premium"));

                Logging.debug("SUB_TEST", "Checking if first launch.");

                //Subscription is valid. Workout and data generation have to be run
                if(Preferences.getBoolean("DB_INIT") && !Preferences.getBoolean("FIRST_START"))
                {
                    Logging.debug("SUB_TEST", "Not first launch.");
                }
                else
                {
                    Preferences.putBoolean("FIRST_START", false);

                    Logging.debug("SUB_TEST", "It is the first launch. Calculating");

                    GeneratorMath gen = new GeneratorMath(ctx);
                    gen.calculateStateAndNextDate();
                }

                ((MainActivity)ctx).setAdViewVisibility(View.GONE);

                if(ctx instanceof MainActivity)
                {
                    MainActivity mainActivity = (MainActivity)ctx;

                    MainActivity.setVersionId(1);
                }

                // The journal row is built from the values just written to Preferences, so the row
                // and the stored dates agree. The order id serves as both id and purchase_id.
                syncSubscriptionObject(inventory.get(i).getOrderId(), MainActivity.decodePassword(Preferences.getString("SUBSCRIPTION_VALID_UNTIL")), MainActivity.decodePassword(Preferences.getString("SUBSCRIPTION_PURCHASED_AT")));
            }
        }

        Logging.debug("SUB_TEST", "SUBSCRIPTION CALCULATIONS END\n ___________________________________");
    }

    public boolean validateSubscription(String from, Date date1, Date date2)
    {
        // The origin is only logged; it does not affect the result.
        boolean isAndroid = Preferences.getString("SUB_ORIGIN").equals("android");
        // The comparison works at millisecond precision on the two Date arguments as given.
        boolean isValid = date2.compareTo(date1) >= 0;

        Logging.debug("SUB_TEST", "Validating subscription in " + from + ". " + "Origin is android: " + isAndroid + ", valid_until is greater than today: " + isValid + ", Google sub is acitve: " + isActive());

        //isValid is true if the valid_until (date2) is not before date1. IsActive is true if
        //Google's sub date validation thinks that the sub is active
        if(isValid && isActive())  // VALID, ACTIVE --> OK
        {
            Logging.debug("SUB_TEST", "Sub valid and active on google");
            return true;
        }
        else if(isActive())  // INVALID, ACTIVE --> OK
        {
            Logging.debug("SUB_TEST", "Sub active on google");
            return true;
        }
        else if(isValid && !isActive()) // VALID, INACTIVE --> TEMPORARY OK
        {
            Logging.debug("SUB_TEST", "Sub valid but inactive on google");

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

            try
            {
                Date date_from = syncDateFormat.parse(MainActivity.decodePassword(Preferences.getString("SUBSCRIPTION_PURCHASED_AT")));

                // With valid dates but an inactive billing state, access is allowed only when
                // date1 is at most 60000 ms after the stored purchase time. For example, 45 s
                // after gives true and 90 s after gives false; a date1 before the purchase also
                // gives true.
                if((date1.getTime() - date_from.getTime()) <= 60000)
                {
                    return true;
                }
            }
            catch (ParseException e)
            {
                // A stored purchase time that cannot be parsed falls through to the false return
                // below.
                e.printStackTrace();
            }

            return false;
        }
        else if(!isValid && !isActive()) // INVALID, INACTIVE --> NOT OK
        {
            Logging.debug("SUB_TEST", "Sub invalid and inactive on google");
            return false;
        }

        // The four branches above cover every combination, so this return only satisfies the
        // compiler.
        return false;
    }

    public void checkSubscriptionStatus()
    {
        String originalJson = Preferences.getString("ORIGINAL_JSON");

        // The stored value is compared while still encoded, so only a missing or empty preference
        // counts as absent.
        if(originalJson.equals(""))
        {
            Logging.debug("SUB_TEST", "JSON is not there");
        }
    }

    public List<Purchase> getSubStatus()
    {
        // This also rebuilds skuList and may set isActive to true as a side effect.
        String sub = getActiveSubscription();

        List<Purchase> items = null;

        if(!sub.equals("none"))
        {
            Logging.debug("SUB_TEST", "Active sub found");
            // Returns the whole inventory, not only the active entry, or null when nothing
            // matched, so callers must check for null.
            items = proSubInventory;
        }

        return items;
    }

    /**
     * Updates the subscription JSON with the current sub status and saves it into the journal.
     * @param data the subscription data JSON
     */
    public void getSubStatusUpdate(JSONObject data)
    {
        try
        {
            //Getting the subscription status from the currently logged in google play
            String subStat = getActiveSubscription();

            // getActiveSubscription returns "none" rather than null, so only the "none" test
            // decides the branch.
            if(subStat != null)
            {
                if (!subStat.equals("none"))
                {
                    // The incoming valid_until is taken as the base and moved forward by the
                    // plan's months and then its minutes. For example, a 3-month sku turns
                    // valid_until T into T plus 3 months plus 10 minutes.
                    Date dateValidFrom = syncDateFormat.parse(data.getString("valid_until"));

                    Calendar extendValidUntil = Calendar.getInstance();

                    extendValidUntil.setTime(dateValidFrom);
                    extendValidUntil.add(Calendar.MONTH, getMonthsForSku(subStat));
                    extendValidUntil.add(Calendar.MINUTE, getMinutesForSku(subStat));

                    Date extendValidUntilDate = extendValidUntil.getTime();

                    // The extension is written only when no purchase JSON or no stored end date
                    // exists. Otherwise the stored dates are copied into data unchanged.
                    if (Preferences.getString("ORIGINAL_JSON").equals("") || Preferences.getString("SUBSCRIPTION_VALID_UNTIL").equals(""))
                    {
                        data.put("valid_until", syncDateFormat.format(extendValidUntilDate));
                        Logging.debug("SUB_TEST", "Sync runtime sub check shows an active sub. Extending the sub to " + syncDateFormat.format(extendValidUntilDate));
                        // The last inventory purchase containing the sku supplies purchase_id; if
                        // none matches, data keeps whatever purchase_id it already had.
                        for(Purchase p: proSubInventory)
                        {
                            if(p.getSkus().contains(subStat))
                            {
                                data.put("purchase_id", p.getOrderId());
                            }
                        }

                        Preferences.putString("SUBSCRIPTION_VALID_UNTIL", MainActivity.encodePassword(syncDateFormat.format(extendValidUntilDate)));
                        Preferences.putString("SUBSCRIPTION_TYPE", MainActivity.encodePassword("Premium"));

                        // Stepping back only the months leaves the minutes in place. With the
                        // 3-month example, valid_from becomes T plus 10 minutes rather than T.
                        extendValidUntil.add(Calendar.MONTH, -getMonthsForSku(subStat));
                        Date validFrom = extendValidUntil.getTime();

                        Preferences.putString("SUBSCRIPTION_PURCHASED_AT", MainActivity.encodePassword(syncDateFormat.format(validFrom)));

                        data.put("valid_from", syncDateFormat.format(validFrom));
                    }
                    else
                    {
                        // Formatting after parsing normalises the stored value to the sync pattern
                        // before it goes into data.
                        data.put("valid_until", syncDateFormat.format(syncDateFormat.parse(MainActivity.decodePassword(Preferences.getString("SUBSCRIPTION_VALID_UNTIL")))));
                        for(Purchase p: proSubInventory)
                        {
                            if(p.getSkus().contains(subStat))
                            {
                                data.put("purchase_id", p.getOrderId());
                            }
                        }

                        // data must already hold a parseable valid_from. A missing key throws
                        // JSONException and a bad value throws ParseException, and either one
                        // skips the journal insert below.
                        Date dateValidFrom1 = syncDateFormat.parse(data.getString("valid_from"));
                        data.put("valid_from", MainActivity.decodePassword(Preferences.getString("SUBSCRIPTION_PURCHASED_AT")));
                    }
                }
            }

            // Handling setting the sub status of the account in the DB
            JSONObject intermediate = new JSONObject();
            // The journal row wraps data as the "object" of a "subscription" entry, the same shape
            // syncSubscriptionObject writes.
            intermediate.put("type", "subscription");
            intermediate.put("object", data);

            // This fixed value becomes the row's id argument whenever data has no purchase_id.
            String purchaseId = "abcd";
            try
            {
                purchaseId = data.getString("purchase_id");
            }
            catch(JSONException ignored)
            {
            }

            // Only JSONException and ParseException are caught, so any other exception from the
            // insert leaves the adapter open.
            dbAdapter.open();
            dbAdapter.insertJournalRow(intermediate.toString(), purchaseId);
            dbAdapter.close();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
    }

    public void syncSubscriptionObject(String purchaseId, String validUntil, String purchasedAt)
    {
        JSONObject intermediate = new JSONObject();
        JSONObject data = new JSONObject();

        try
        {
            // The order id fills both id and purchase_id, and it is also passed to
            // insertJournalRow.
            data.put("id", purchaseId);
            data.put("purchase_id", purchaseId);
            data.put("type", "premium");
            data.put("purchased_at", purchasedAt);
            data.put("platform_source", "android");
            data.put("valid_from", purchasedAt);
            data.put("valid_until", validUntil);
            // The period is written as "month" whatever the plan length.
            data.put("period", "month");
            data.put("enabled", true);
            data.put("updated_at", purchasedAt);
            // This second put replaces the purchase time written on the line above, so updated_at
            // is the current UTC time.
            data.put("updated_at", syncDateFormat.format(new Date()));

            intermediate.put("type", "subscription");
            intermediate.put("object", data);

            dbAdapter.open();
            dbAdapter.insertJournalRow(intermediate.toString(), purchaseId);
            dbAdapter.close();
        } catch (JSONException e)
        {
            Logging.debug("FP_SUB_SYNC", "Error compiling the sub object");
        }
    }

    public void createSubscriptionStatus(String sku, String orderId, String purchasedAt, boolean trialComplete, String jSON)
    {
        Logging.debug("SUB_GEN_TEST", "Creating the sub status");

        try
        {
            // purchasedAt must match yyyy-MM-dd HH:mm:ss and is read as UTC. Otherwise the catch
            // below logs the error and nothing is saved or started.
            Date dateValidFrom = syncDateFormat.parse(purchasedAt);
            Calendar calendarValidUntil = Calendar.getInstance();
            calendarValidUntil.setTime(dateValidFrom);

            // The end date is the purchase time plus one plan length, with no rolling forward past
            // today as checkActiveSubscriptions does. For example, a 6-month sku bought at P ends
            // at P plus 6 months.
            calendarValidUntil.add(Calendar.MONTH, getMonthsForSku(sku));

            Date dateValidUntil = calendarValidUntil.getTime();

            String validUntil = syncDateFormat.format(dateValidUntil);

            Logging.debug("SUB_GEN_TEST", "Saving valid_from: " + purchasedAt);
            Logging.debug("SUB_GEN_TEST", "Saving valid_until:" + validUntil);

            Preferences.putString("SUBSCRIPTION_VALID_UNTIL", MainActivity.encodePassword(validUntil));
            Preferences.putString("SUBSCRIPTION_PURCHASED_AT", MainActivity.encodePassword(purchasedAt));
            Preferences.putString("ORIGINAL_JSON", MainActivity.encodePassword(jSON));
            Preferences.putString("SUBSCRIPTION_TYPE", MainActivity.encodePassword("Premium"));
            Preferences.putString("SUB_ORIGIN", "android");
            Preferences.putBoolean("REMOVE_TRIAL", true);

            // The journal row is written before sync is re-enabled, so the next sync finds the row
            // already in place.
            syncSubscriptionObject(orderId, validUntil, purchasedAt);

            // Clears the flag that launchPurchaseFlowForResult set when the flow began.
            Preferences.putBoolean("PREVENT_SYNC", false);

            WearCommunicationHelper.getInstance(ctx).sendSettings();

            //Running the app generation process. First getting the generator math instance and updating
            //the state
            GeneratorMath gen = new GeneratorMath(ctx);
            // The state is reset to 0 before createNextGenDate so the next date is computed from a
            // fresh state.
            Preferences.putLong("PW_DATE_STATE", 0);

            Logging.debug("SUB_GEN_TEST", "Setting personal workout state to 0");

            gen.createNextGenDate("");

            ((MainActivity)ctx).setAdViewVisibility(View.GONE);

            //Actually running the code
            if(Preferences.getBoolean("PW_SUB_PURCHASED", false))
            {
                // The thread only posts work to the UI thread, so the generation steps run there
                // in order: upState, then createNextGenDate, then the task.
                Thread thread1 = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ((Activity)ctx).runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                gen.upState();
                                gen.createNextGenDate("");   //Next workout date is created
                                new GenTask(ctx, false, false).execute();   //Next workout is generated
                            }
                        });
                    }
                });
                thread1.start();
            }
            else if(Preferences.getBoolean("BW_SUB_PURCHASED", false))
            {
                Thread thread1 = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ((Activity)ctx).runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                gen.upState();
                                gen.createNextGenDate("");   //Next workout date is created
                                new BodyGenTask(ctx, false, false).execute();   //Next workout is generated
                            }
                        });
                    }
                });
                thread1.start();
            }
            else
            {
                //Restarting the app from the splash screen
                try
                {
                    // ctx must be an Activity for finish; the activity is finished before the
                    // splash screen is started.
                    Intent i = new Intent(ctx.getApplicationContext(), SplashActivity.class);
                    i.setPackage(ctx.getPackageName());
                    ((Activity) ctx).finish();
                    ctx.startActivity(i);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        catch (ParseException e)
        {
            Logging.debug("FB_SUB_SYNC", "Error parsing purchase date");
        }
    }

    public void handleSubPurchaseResult(BillingResult billingResult, List<Purchase> purchases)
    {
        Logging.debug("SUB_TEST","subs onPurchasesUpdated fired with result code " + billingResult.getResponseCode() + " and message: " + billingResult.getDebugMessage());

        // Every other result, including a user cancel, and a null list are only logged.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null)
        {
            handlePurchases(purchases);
        }
    }

    void handlePurchases(List<Purchase>  purchases)
    {
        for (Purchase purchase : purchases)
        {
            // Only PURCHASED entries that are not yet acknowledged go on to be recorded; already
            // acknowledged purchases are skipped, so replayed updates do not record a purchase
            // again.
            if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
            {
                if (!purchase.isAcknowledged())
                {
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener()
                    {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult)
                        {
                            // Recording happens only after a successful acknowledgement; a failed
                            // acknowledgement leaves nothing stored.
                            if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                            {
                                Thread thread1 = new Thread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // TRIAL_OK is read on the background thread, and the
                                        // recording itself is posted to the UI thread because it
                                        // touches views and may finish the activity.
                                        if(Preferences.getBoolean("TRIAL_OK"))
                                        {
                                            ((Activity)ctx).runOnUiThread(new Runnable()
                                            {
                                                public void run()
                                                {
                                                    Logging.debug("SUB_TEST", "Finishing trial purchase with sku: " + purchase.getSkus().get(0));
                                                    Logging.debug("SUB_TEST", "Original Json from google play: " + purchase.getOriginalJson().toString());

                                                    Date date = new Date(purchase.getPurchaseTime());
                                                    // The purchase time is formatted in UTC at
                                                    // whole-second precision, which is the form
                                                    // createTrialStatus and createSubscriptionStatus
                                                    // parse back.
                                                    String purchasedAt = syncDateFormat.format(date);
                                                    String orderId = purchase.getOrderId();

                                                    Logging.debug("SUB_GEN_TEST", "Got trial purchase confirmation from google. Included purchased_at date is: " + syncDateFormat.format(date));
                                                    createTrialStatus(purchase.getSkus().get(0), orderId, purchasedAt, purchase.getOriginalJson().toString());
                                                }
                                            });
                                        }
                                        else
                                        {
                                            ((Activity) ctx).runOnUiThread(new Runnable()
                                            {
                                                public void run()
                                                {
                                                    Logging.debug("SUB_TEST", "Finishing sub purchase with sku: " + purchase.getSkus().get(0));
                                                    Logging.debug("SUB_TEST", "Original Json from google play: " + purchase.getOriginalJson().toString());

                                                    Date date = new Date(purchase.getPurchaseTime());
                                                    String purchasedAt = syncDateFormat.format(date);
                                                    String orderId = purchase.getOrderId();

                                                    Logging.debug("SUB_GEN_TEST", "Got sub purchase confirmation from google. Included purchased_at date is: " + syncDateFormat.format(date));
                                                    // Always passes false for trialComplete, and only
                                                    // the purchase's first sku is used.
                                                    createSubscriptionStatus(purchase.getSkus().get(0), orderId, purchasedAt, false, purchase.getOriginalJson().toString());
                                                }
                                            });
                                        }
                                    }
                                });
                                thread1.start();
                            }
                        }
                    });
                }
            }
            else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING)
            {
                Logging.debug("SUB_TEST", "Finishing sub purchase with pending result with sku: " + purchase.getSkus().get(0));
            }
            else if (purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE)
            {
                Logging.debug("SUB_TEST", "Finishing sub purchase with unspecified state result with sku: " + purchase.getSkus().get(0));
            }
        }
    }

    private boolean verifyValidSignature(String signedData, String signature)
    {

            try {
                // To get key go to Developer Console > Select your app > Development Tools > Services & APIs.
                String base64Key = encKey;
                // Any exception, for example from a malformed key or signature, gives false
                // instead of propagating.
                return Security.verifyPurchase(base64Key, signedData, signature);
            } catch (Exception e) {
                return false;
            }
    }

    public void initiateTrial(String sku)
    {
        // This local list shadows the skuList field, so the shared list is left untouched.
        List<QueryProductDetailsParams.Product> skuList = new ArrayList<>();

        skuList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(sku).setProductType(BillingClient.ProductType.SUBS).build());

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(skuList).build();

        ProductDetailsResponseListener productDetailsResponseListener = new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                if (billingResult == null) {
                    Logging.debug("SUB_TEST","TRIAL onSkuDetailsResponse: null BillingResult");
                    return;
                }
                int responseCode = billingResult.getResponseCode();
                String debugMessage = billingResult.getDebugMessage();
                // Only OK starts a billing flow; every other code, including a cancel, is logged
                // and nothing else happens.
                switch (responseCode) {
                    case BillingClient.BillingResponseCode.OK:
                        // The background thread only posts to the UI thread, where
                        // launchBillingFlow is called.
                        Thread thread1 = new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                ((Activity)ctx).runOnUiThread(new Runnable()
                                {
                                    public void run()
                                    {
                                        Logging.debug("SUB_TEST", "TRIAL Query sub product details success with count: " + list.size());
                                        Logging.debug("SUB_TEST","And onSkuDetailsResponse: " + responseCode + " " + debugMessage);

                                        Logging.debug("SUB_TEST", "Name of the trial: " + list.get(0).getSubscriptionOfferDetails().get(0).getOfferId());
                                        Logging.debug("SUB_TEST", "Name of the base plan: " + list.get(0).getSubscriptionOfferDetails().get(0).getBasePlanId());

                                        List<ProductDetails.SubscriptionOfferDetails> details = list.get(0).getSubscriptionOfferDetails();

                                        Logging.debug("SUB_TEST", "Details size: " + details.size());

                                        // These loops only log the tags and the trial length of
                                        // each offer; their results are not stored.
                                        for(ProductDetails.SubscriptionOfferDetails dets: details)
                                        {
                                            List<String> tags = dets.getOfferTags();

                                            for(String s: tags)
                                            {
                                                Logging.debug("SUB_TEST", "Tags: " + s);
                                            }

                                            List<ProductDetails.PricingPhase> phases = dets.getPricingPhases().getPricingPhaseList();
                                            for(ProductDetails.PricingPhase phase: phases)
                                            {
                                                Logging.debug("SUB_TEST", "Parsing phases, phase period:" + phase.getBillingPeriod());
                                                Logging.debug("SUB_TEST", "Parsed ISO date to days: " + parseDuration(phase.getBillingPeriod()));
                                            }
                                        }

                                        if(list.size() > 0)
                                        {
                                            // The first offer entry of the first product supplies
                                            // the offer token, so the library's offer order
                                            // decides which offer is bought.
                                            String offerToken = list.get(0).getSubscriptionOfferDetails().get(0).getOfferToken();
                                            ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = ImmutableList.of(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(list.get(0)).setOfferToken(offerToken).build()                                        );
                                            // Launch the billing flow
                                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();
                                            // The outcome returns through the purchases-updated
                                            // listener given to the client in the constructor, not
                                            // through this callback.
                                            billingClient.launchBillingFlow((MainActivity)ctx, billingFlowParams);
                                        }
                                    }
                                });
                            }
                        });
                        thread1.start();
                        break;
                    case BillingClient.BillingResponseCode.USER_CANCELED:
                        Logging.debug("SUB_TEST", "TRIAL onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                        break;
                    // These response codes are not expected.
                    case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                    case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                    case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                    case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                    case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                    case BillingClient.BillingResponseCode.ERROR:
                    default:
                        Logging.debug("SUB_TEST","TRIAL onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                }
            }

        };

        billingClient.queryProductDetailsAsync(queryProductDetailsParams, productDetailsResponseListener);
    }

    /**
     * Only the single character before "M" or "Y" is read, and "Y" takes precedence. For example,
     * "P3M" gives 3, "P1Y" gives 1, and a period with neither letter gives 0.
     */
    private static int parseSubDuration(String durationString)
    {
        int daysInt = 0;
        int monthsInt = 0;
        int daysIndex = durationString.indexOf("M");
        int monthsIndex = durationString.indexOf("Y");

        try
        {
            // If the letter is absent, indexOf is -1 and substring throws; the empty catch keeps
            // the count at 0.
            String days = durationString.substring(daysIndex - 1, daysIndex);
            daysInt = Integer.valueOf(days);


        } catch (Exception e)
        {
        }

        try
        {
            String months = durationString.substring(monthsIndex - 1, monthsIndex);
            monthsInt = Integer.valueOf(months);
        } catch (Exception e)
        {
        }

        // A year count, when present, is returned even if a month count was also found.
        if(monthsIndex == -1)
        {
            if (daysIndex == -1)
            {
                return 0;
            }
            else
            {
                return daysInt;
            }
        }
        else
        {
            return monthsInt;
        }
    }

    /**
     * Reads the single digit before "D" as days and the one before "W" as weeks, then returns days
     * plus seven times weeks. For example, "P7D" gives 7 and "P1W" gives 7.
     */
    private static int parseDuration(String durationString)
    {
        int daysInt = 0;
        int weeksInt = 0;
        int daysIndex = durationString.indexOf("W");
        int weeksIndex = durationString.indexOf("D");


        try
        {
            // A missing letter makes substring throw, and the empty catch keeps that part at 0.
            String days = durationString.substring(weeksIndex - 1, weeksIndex);
            daysInt = Integer.valueOf(days);


        } catch (Exception e)
        {
        }

        try
        {
            String weeks = durationString.substring(daysIndex - 1, daysIndex);
            weeksInt = Integer.valueOf(weeks);
        } catch (Exception e)
        {
        }

        return daysInt + weeksInt*7;
    }

    private void initiatePurchase(String sku)
    {
        List<String> skuList = new ArrayList<> ();
        skuList.add(sku);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
        // Uses the SkuDetails query rather than product details, so no offer token is set and the
        // flow is for the product as a whole.
        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList)
                    {
                        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                            // Only the first details entry is used. An empty or null list does
                            // nothing, with no log.
                            if (skuDetailsList != null && skuDetailsList.size() > 0)
                            {
                                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                        .setSkuDetails(skuDetailsList.get(0))
                                        .build();
                                billingClient.launchBillingFlow((MainActivity)ctx, flowParams);
                            }


                        } else {
                            // Only failures of the details query reach this log; a successful
                            // query with an empty list does not.
                            Logging.debug("SUB_TEST", " Error " + billingResult.getDebugMessage());
                        }
                    }
                });
    }

    public int getSub3Months()
    {
        // Holds the parsed 3-month billing period once querySkuDetails has run; until then it is
        // the default 3.
        return sub3Months;
    }

    public int getSub6Months()
    {
        return sub6Months;
    }

    public int getSub12Months()
    {
        return sub12Months;
    }

    public String getSkuForResult(int result)
    {
        // Maps only 0 and 1; every other result, including the codes 11111, 33333 and 66666, gives
        // "none".
        switch (result)
        {
            case 0:
                return "std_pro_subscription";
            case 1:
                return "std_pro_subscription3";
            default:
                return "none";

        }
    }

    public void querySkuDetails()
    {
        Logging.debug("SUB_TEST", "querySkuDetails");

        // Clears the shared list down to the three trial ids, which is what it holds until
        // doConnect or getActiveSubscription rebuilds it.
        skuList.clear();
        skuList.add("std_trial_expert_subscription_new_3");
        skuList.add("std_trial_expert_subscription_new_6");
        skuList.add("std_trial_expert_subscription_new_12");

        List<QueryProductDetailsParams.Product> prodList = new ArrayList<>();

        for(String s: skuList)
        {
            prodList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(s).setProductType(BillingClient.ProductType.SUBS).build());
        }

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(prodList).build();

        ProductDetailsResponseListener productDetailsResponseListener = new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                if (billingResult == null) {
                    Logging.debug("SUB_TEST","onSkuDetailsResponse: null BillingResult");
                    return;
                }
                // Only OK fills prices and goes on to checkActiveSubscriptions; on any other code
                // the purchase-to-activation chain stops here.
                int responseCode = billingResult.getResponseCode();
                String debugMessage = billingResult.getDebugMessage();
                switch (responseCode) {
                    case BillingClient.BillingResponseCode.OK:
                        Thread thread1 = new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                ((Activity)ctx).runOnUiThread(new Runnable()
                                {
                                    public void run()
                                    {
                                        Logging.debug("SUB_TEST", "Query sub product details success with count: " + list.size());
                                        Logging.debug("SUB_TEST","And onSkuDetailsResponse: " + responseCode + " " + debugMessage);

                                        // Runs on the UI thread, so prices is changed on the same
                                        // thread that reads it for display.
                                        MainActivity.ensureListSize(prices, 5);

                                        // add with an index inserts and shifts later entries right
                                        // rather than overwriting, so the positions depend on what
                                        // the list already holds.
                                        prices.add(0, "11");
                                        prices.add(1, "12");

                                        for (ProductDetails details: list)
                                        {
                                            Logging.debug("SUB_TEST", "Handling sub detail: " + details.getProductId());

                                            for(ProductDetails.SubscriptionOfferDetails item: details.getSubscriptionOfferDetails())
                                            {
                                                // Only each offer's first pricing phase is read, and
                                                // offers whose first phase shows the literal "Free"
                                                // are skipped. The price kept is therefore the first
                                                // paid phase of each offer.
                                                String price = item.getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
                                                if(!price.equals("Free"))
                                                {
                                                    if(details.getProductId().equals("std_trial_expert_subscription_new_3") || details.getProductId().equals("pro_trial_expert_subscription_new_3"))
                                                    {
                                                        // Each product has a fixed slot: 3-month at 2,
                                                        // 6-month at 3, 12-month at 4. A product with
                                                        // several paid offers inserts at the same slot once
                                                        // per offer.
                                                        prices.add(2, price);

                                                        String sMonths = item.getPricingPhases().getPricingPhaseList().get(0).getBillingPeriod();
                                                        // The plan length comes from the billing period,
                                                        // e.g. "P3M" gives 3.
                                                        sub3Months = parseSubDuration(sMonths);

                                                        Logging.debug("SUB_TEST", "Adding price " + details.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice() + " for sku " + details.getProductId() + " to index 2");
                                                    }
                                                    else if (details.getProductId().equals("std_trial_expert_subscription_new_6") || details.getProductId().equals("pro_trial_expert_subscription_new_6"))
                                                    {
                                                        prices.add(3, price);

                                                        String sMonths = item.getPricingPhases().getPricingPhaseList().get(0).getBillingPeriod();
                                                        sub6Months = parseSubDuration(sMonths);

                                                        Logging.debug("SUB_TEST", "Adding price " + details.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice() + " for sku " + details.getProductId() + " to index 3");
                                                    }
                                                    else if (details.getProductId().equals("std_trial_expert_subscription_new_12") || details.getProductId().equals("pro_trial_expert_subscription_new_12"))
                                                    {
                                                        prices.add(4, price);

                                                        String sMonths = item.getPricingPhases().getPricingPhaseList().get(0).getBillingPeriod();
                                                        sub12Months = parseSubDuration(sMonths);

                                                        Logging.debug("SUB_TEST", "Adding price " + details.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice() + " for sku " + details.getProductId() + " to index 4");
                                                    }
                                                }
                                            }
                                        }

                                        // Removing at i moves the next entry into i, which this
                                        // loop then steps past; the second pass picks up nulls
                                        // left behind that way.
                                        for(int i = 0; i < prices.size(); i++)
                                        {
                                            if(prices.get(i) == null)
                                            {
                                                prices.remove(i);
                                            }
                                        }

                                        for(int i = 0; i < prices.size(); i++)
                                        {
                                            if(prices.get(i) == null)
                                            {
                                                prices.remove(i);
                                            }
                                        }

                                        for(String s: prices)
                                        {
                                            Logging.debug("SUB_TEST", "Price: " + s);
                                        }

                                        // This is where the chain begun in doConnect ends: prices
                                        // are in place and the inventory set by getPurchases is
                                        // evaluated.
                                        checkActiveSubscriptions(proSubInventory);

                                        checkSubscriptionStatus();
                                    }
                                });
                            }
                        });
                        thread1.start();
                        break;
                    case BillingClient.BillingResponseCode.USER_CANCELED:
                        Logging.debug("SUB_TEST","onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                        break;
                    // These response codes are not expected.
                    case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                    case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                    case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                    case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                    case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                    case BillingClient.BillingResponseCode.ERROR:
                    default:
                        Logging.debug("SUB_TEST","onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                }
            }

        };

        billingClient.queryProductDetailsAsync(queryProductDetailsParams, productDetailsResponseListener);
    }

    private void calculateDaysDifference(String sku, Date validFrom, Date validTo)
    {
        long diffInMillisec = validTo.getTime() - validFrom.getTime();
        // toDays truncates, so a gap of 2.9 days gives 2.
        int days = (int) TimeUnit.MILLISECONDS.toDays(diffInMillisec);

        // Only the three std_trial ids are stored; any other sku is ignored.
        if(sku.equals("std_trial_expert_subscription_new_3"))
        {
            trialDays3 = days;
        }
        else if(sku.equals("std_trial_expert_subscription_new_6"))
        {
            trialDays6 = days;
        }
        else if(sku.equals("std_trial_expert_subscription_new_12"))
        {
            trialDays12 = days;
        }
    }

    /**
     * Static, but it uses the static billingClient, so it only works after the constructor has
     * built and connected a client.
     */
    public static void getTrialData()
    {
        List<QueryProductDetailsParams.Product> prodList = new ArrayList<>();

        prodList.add(QueryProductDetailsParams.Product.newBuilder().setProductId("std_trial_expert_subscription_new_3").setProductType(BillingClient.ProductType.SUBS).build());
        prodList.add(QueryProductDetailsParams.Product.newBuilder().setProductId("std_trial_expert_subscription_new_6").setProductType(BillingClient.ProductType.SUBS).build());
        prodList.add(QueryProductDetailsParams.Product.newBuilder().setProductId("std_trial_expert_subscription_new_12").setProductType(BillingClient.ProductType.SUBS).build());

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(prodList).build();

        ProductDetailsResponseListener productDetailsResponseListener = new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                if (billingResult == null) {
                    Logging.debug("SUB_TEST","TRIAL onSkuDetailsResponse: null BillingResult");
                    return;
                }
                int responseCode = billingResult.getResponseCode();
                String debugMessage = billingResult.getDebugMessage();
                switch (responseCode) {
                    case BillingClient.BillingResponseCode.OK:
                        // This callback does not post to the UI thread; the static trial fields
                        // are written from the background thread.
                        Thread thread1 = new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Logging.debug("SUB_TEST", "TRIAL INFO Query sub product details success with count: " + list.size());
                                Logging.debug("SUB_TEST", "And onSkuDetailsResponse: " + responseCode + " " + debugMessage);

                                int eligabilityCounter = 0;
                                int trialDays = 0;

                                for (ProductDetails details: list)
                                {
                                    Logging.debug("SUB_TEST", "Name of the trial: " + details.getSubscriptionOfferDetails().get(0).getOfferId());
                                    Logging.debug("SUB_TEST", "Name of the base plan: " + details.getSubscriptionOfferDetails().get(0).getBasePlanId());


                                    List<ProductDetails.SubscriptionOfferDetails> detailsList = details.getSubscriptionOfferDetails();

                                    Logging.debug("SUB_TEST", "Details size: " + detailsList.size());

                                    for(ProductDetails.SubscriptionOfferDetails item: detailsList)
                                    {
                                        boolean limited = false;

                                        List<String> tags = item.getOfferTags();
                                        for(String s: tags)
                                        {
                                            Logging.debug("SUB_TEST", "Tags: " + s);
                                            // Only an offer tagged "limited" is examined; the
                                            // search stops at the first such tag.
                                            if(s.equals("limited"))
                                            {
                                                Logging.debug("SUB_TEST", "limited found");
                                                limited = true;
                                                break;
                                            }
                                        }

                                        if(limited)
                                        {
                                            Logging.debug("SUB_TEST", "Going through the phases for " + details.getSubscriptionOfferDetails().get(0).getOfferId());

                                            // The offer id compared is that of the product's first
                                            // offer, while the phases read below come from the
                                            // current limited offer.
                                            if("livetrial3".equals(details.getSubscriptionOfferDetails().get(0).getOfferId()))
                                            {
                                                eligabilityCounter++;

                                                List<ProductDetails.PricingPhase> phases = item.getPricingPhases().getPricingPhaseList();
                                                for (ProductDetails.PricingPhase phase : phases)
                                                {
                                                    Logging.debug("SUB_TEST", "Parsing phases, phase period:" + phase.getBillingPeriod());
                                                    // Each phase overwrites trialDays, but trialDays3
                                                    // takes a value only while it is still 0. For
                                                    // example, a first phase of "P7D" fixes it at 7 for
                                                    // the rest of the process.
                                                    trialDays = parseDuration(phase.getBillingPeriod());
                                                    Logging.debug("SUB_TEST", "Parsed ISO date to days for new_3: " + trialDays);
                                                    if(trialDays3 == 0)
                                                    {
                                                        trialDays3 = trialDays;
                                                    }
                                                }
                                                // Leaves the offer loop for this product, so each
                                                // product adds at most one to the counter.
                                                break;
                                            }
                                            else if("livetrial6".equals(details.getSubscriptionOfferDetails().get(0).getOfferId()))
                                            {
                                                eligabilityCounter++;

                                                List<ProductDetails.PricingPhase> phases = item.getPricingPhases().getPricingPhaseList();
                                                for (ProductDetails.PricingPhase phase : phases)
                                                {
                                                    Logging.debug("SUB_TEST", "Parsing phases, phase period:" + phase.getBillingPeriod());
                                                    trialDays = parseDuration(phase.getBillingPeriod());
                                                    Logging.debug("SUB_TEST", "Parsed ISO date to daysfor new_6: " + trialDays);
                                                    if(trialDays6 == 0)
                                                    {
                                                        trialDays6 = trialDays;
                                                    }
                                                }
                                                break;
                                            }
                                            else if("livetrial12".equals(details.getSubscriptionOfferDetails().get(0).getOfferId()))
                                            {
                                                eligabilityCounter++;

                                                List<ProductDetails.PricingPhase> phases = item.getPricingPhases().getPricingPhaseList();
                                                for(ProductDetails.PricingPhase phase : phases)
                                                {
                                                    Logging.debug("SUB_TEST", "Parsing phases, phase period:" + phase.getBillingPeriod());
                                                    trialDays = parseDuration(phase.getBillingPeriod());
                                                    Logging.debug("SUB_TEST", "Parsed ISO date to days for new_12: " + trialDays);
                                                    if(trialDays12 == 0)
                                                    {
                                                        trialDays12 = trialDays;
                                                    }
                                                }
                                                break;
                                            }

                                            //Only the first limited offer of the product is checked
                                            break;
                                        }
                                    }

                                    Logging.debug("SUB_TEST", "End of product");
                                    Logging.debug("SUB_TEST", "------------------------");
                                }

                                // With at most one increment per product and three products
                                // queried, eligibility needs a matching limited offer on all
                                // three.
                                if(eligabilityCounter >= 3)
                                {
                                    eligableForTrial = true;
                                }

                                Logging.debug("SUB_TEST", "Eligable for trail: " + eligableForTrial);
                            }
                        });
                        thread1.start();
                        break;
                    case BillingClient.BillingResponseCode.USER_CANCELED:
                        Logging.debug("SUB_TEST", "TRIAL onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                        break;
                    // These response codes are not expected.
                    case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                    case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                    case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                    case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                    case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                    case BillingClient.BillingResponseCode.ERROR:
                    default:
                        Logging.debug("SUB_TEST", "TRIAL onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                }
            }

        };

        billingClient.queryProductDetailsAsync(queryProductDetailsParams, productDetailsResponseListener);
    }

    public static boolean isEligableForTrial()
    {
        return eligableForTrial;
    }

    public static int getTrial3Days() {
        return trialDays3;
    }

    public static int getTrial6Days() {
        return trialDays6;
    }

    public static int getTrial12Days() {
        return trialDays12;
    }

    private int getCurrentTrialDays(String sku)
    {
        // Only the std_trial ids map to a day count; any other sku gives 0.
        switch (sku)
        {
            case "std_trial_expert_subscription_new_3":
            {
                return getTrial3Days();
            }

            case "std_trial_expert_subscription_new_6":
            {
                return getTrial6Days();
            }

            case "std_trial_expert_subscription_new_12":
            {
                return getTrial12Days();
            }
        }
        return 0;
    }

    public void createTrialStatus(String sku, String orderId, String purchasedAt, String jSON)
    {
        Logging.debug("SUB_GEN_TEST", "Creating the trial sub status");

        try
        {
            // Stored without encoding, unlike the date and JSON values below.
            Preferences.putString("TRIAL_SKU", sku);

            Date dateValidFrom = syncDateFormat.parse(purchasedAt);

            Calendar calendarValidUntil = Calendar.getInstance();
            calendarValidUntil.setTime(dateValidFrom);

            // The std and pro ids of each plan share one day counter. An unknown sku, or a counter
            // still at 0, leaves valid_until equal to the purchase time.
            switch (sku)
            {
                case "std_trial_expert_subscription_new_3":
                case "pro_trial_expert_subscription_new_3":
                {
                    calendarValidUntil.add(Calendar.DAY_OF_MONTH, getTrial3Days());
                    break;
                }

                case "std_trial_expert_subscription_new_6":
                case "pro_trial_expert_subscription_new_6":
                {
                    calendarValidUntil.add(Calendar.DAY_OF_MONTH, getTrial6Days());
                    break;
                }

                case "std_trial_expert_subscription_new_12":
                case "pro_trial_expert_subscription_new_12":
                {
                    calendarValidUntil.add(Calendar.DAY_OF_MONTH, getTrial12Days());
                    break;
                }
            }

            // For example, with trialDays3 at 7, a 3-month trial bought at P ends at P plus 7
            // days.
            Date dateValidUntil = calendarValidUntil.getTime();

            String validUntil = syncDateFormat.format(dateValidUntil);

            Logging.debug("SUB_GEN_TEST", "Saving trial valid_from: " + purchasedAt);
            Logging.debug("SUB_GEN_TEST", "Saving trial valid_until:" + validUntil);

            SimpleDateFormat date = new SimpleDateFormat();

            Preferences.putString("SUBSCRIPTION_VALID_UNTIL", MainActivity.encodePassword(validUntil));
            // TRIAL_VALID gets the same end date as the subscription, so both keys hold the
            // trial's end.
            Preferences.putString("TRIAL_VALID", MainActivity.encodePassword(validUntil));
            Preferences.putString("SUBSCRIPTION_PURCHASED_AT", MainActivity.encodePassword(purchasedAt));
            Preferences.putString("ORIGINAL_JSON", MainActivity.encodePassword(jSON));
            Preferences.putString("SUBSCRIPTION_TYPE", MainActivity.encodePassword("Premium"));
            Preferences.putString("SUB_ORIGIN", "android");
            // Unlike createSubscriptionStatus, no journal row is written here and PREVENT_SYNC is
            // left as launchTrialFlowForResult set it.
            Preferences.putBoolean("REMOVE_TRIAL", true);

            WearCommunicationHelper.getInstance(ctx).sendSettings();

            //Running the app generation process. First getting the generator math instance and updating
            //the state
            GeneratorMath gen = new GeneratorMath(ctx);
            Preferences.putLong("PW_DATE_STATE", 0);

            Logging.debug("SUB_GEN_TEST", "Setting personal workout state to 0");

            gen.createNextGenDate("");

            ((MainActivity)ctx).setAdViewVisibility(View.GONE);

            // Set before any generation starts. The two generation branches clear it on the UI
            // thread just before running, while the restart branch leaves it set.
            Preferences.putBoolean("TRIAL_WORKOUT", true);

            //Actually running the code
            if(Preferences.getBoolean("PW_SUB_PURCHASED", false))
            {
                Thread thread1 = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ((Activity)ctx).runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                // Cleared first, so the generation that follows no longer sees the
                                // trial flag.
                                Preferences.putBoolean("TRIAL_WORKOUT", false);
                                gen.upState();
                                gen.createNextGenDate("");   //Next workout date is created
                                new GenTask(ctx, false, false).execute();   //Next workout is generated
                            }
                        });
                    }
                });
                thread1.start();
            }
            else if(Preferences.getBoolean("BW_SUB_PURCHASED", false))
            {
                Thread thread1 = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ((Activity)ctx).runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                Preferences.putBoolean("TRIAL_WORKOUT", false);
                                gen.upState();
                                gen.createNextGenDate("");   //Next workout date is created
                                new BodyGenTask(ctx, false, false).execute();   //Next workout is generated
                            }
                        });
                    }
                });
                thread1.start();
            }
            else
            {
                //Restarting the app from the splash screen
                try
                {
                    Intent i = new Intent(ctx.getApplicationContext(), SplashActivity.class);
                    i.setPackage(ctx.getPackageName());
                    ((Activity) ctx).finish();
                    ctx.startActivity(i);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        catch (ParseException e)
        {
            Logging.debug("FB_SUB_SYNC", "Error parsing purchase date");
        }
    }

    private void setUpListener()
    {

    }


}
