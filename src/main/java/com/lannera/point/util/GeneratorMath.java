/*
 * Schedules free personal-workout dates across a subscription using a state kept in PW_DATE_STATE.
 * State 0 puts the next date at purchase time, 1 steps it forward by a fixed 28-day interval, and
 * 2 pins it to the subscription end. upState advances the state, then createNextGenDate writes
 * NEXT_PW_DATE for it. calculateStateAndNextDate rebuilds both from the current time, while
 * isNextDatePast and getHandlerDelay read the stored date to decide whether a workout is due and
 * how long to wait. All dates are UTC strings in one format; subscription bounds are stored
 * encoded through MainActivity.
 */
package com.lannera.point.util;

import android.content.Context;

import com.lannera.point.MainActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class GeneratorMath {

    Context ctx;

    /**
     * The constructor sets this to UTC, so every date string read or written here is interpreted
     * as UTC whatever the device zone; each instance has its own formatter.
     */
    SimpleDateFormat syncDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    public GeneratorMath(Context context) {
        syncDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.ctx = context;
    }

    /**
     * A non-empty purchaseDate is normalised by a parse-and-format round trip and becomes the
     * start; if it does not parse, the start is empty. An empty purchaseDate falls back to the
     * stored SUBSCRIPTION_PURCHASED_AT.
     */
    public void createNextGenDate(String purchaseDate) {

        String validFrom = "";
        Logging.debug("SUB_GEN_TEST", "Starting personal workout next date generation");
        Logging.debug("SUB_GEN_TEST", "Current personal workout stat is: " + getState());

        if (!purchaseDate.equals("")){
            try {
                purchaseDate = syncDateFormat.format(syncDateFormat.parse(purchaseDate));
            } catch (ParseException e) {
                e.printStackTrace();
                purchaseDate = "";
            }
            validFrom = purchaseDate;
        } else {
            validFrom = MainActivity.decodePassword(Preferences.getString("SUBSCRIPTION_PURCHASED_AT"));
        }



        String validUntil = MainActivity.decodePassword(Preferences.getString("SUBSCRIPTION_VALID_UNTIL"));

        //calculate next PW date

        Logging.debug("TEST_NEW_SUB", "Generating next PW date with state " + getState());

        // Example for state 1: with NEXT_PW_DATE at purchase time and no trial pending, the new
        // date is exactly 28 days later. A parse failure on any of the three dates leaves
        // NEXT_PW_DATE untouched.
        switch ((int) getState()) {
            case 0:

                Logging.debug("SUB_GEN_TEST","Based in state 0, setting the next date to valid_from, which is " + validFrom.toString());
                Preferences.putString("NEXT_PW_DATE", validFrom);
                break;
            case 1:
                try {
                    Logging.debug("SUB_GEN_TEST","Based on state 1, need to add the free workout interval to the current next date");
                    Date from = syncDateFormat.parse(validUntil);
                    // calculateDaysToAdd ignores its arguments, so the order of from and to has no
                    // effect on the interval.
                    Date to = syncDateFormat.parse(validFrom);
                    Date currentNextDate = syncDateFormat.parse(Preferences.getString("NEXT_PW_DATE"));

                    Logging.debug("SUB_GEN_TEST","Current next date is: " + syncDateFormat.format(currentNextDate));
                    Logging.debug("SUB_GEN_TEST","Free workout interval is " + calculateDaysToAdd(to, from));

                    long trialBonus = 0;
                    // The trial bonus is consumed here: clearing TRIAL_OK and TRIAL_SKU means only
                    // the first state-1 step after a trial adds it. An unrecognised SKU adds
                    // nothing but still clears both.
                    if (Preferences.getBoolean("TRIAL_OK"))
                    {
                        String trialSku  = Preferences.getString("TRIAL_SKU");
                        switch (trialSku)
                        {
                            case "std_trial_expert_subscription_new_3":
                                trialBonus = TimeUnit.DAYS.toMillis(SubscriptionHelper.getTrial3Days());
                                break;
                            case "std_trial_expert_subscription_new_6":
                                trialBonus = TimeUnit.DAYS.toMillis(SubscriptionHelper.getTrial6Days());
                                break;
                            case "std_trial_expert_subscription_new_12":
                                trialBonus = TimeUnit.DAYS.toMillis(SubscriptionHelper.getTrial12Days());
                                break;
                        }

                        Logging.debug("SUB_GEN_TEST", "The one-time trial modifier is: " + trialBonus);
                        Preferences.putBoolean("TRIAL_OK", false);
                        Preferences.putString("TRIAL_SKU", "");
                    }

                    // Example: if getTrial3Days returns n, a pending 3-day-trial SKU gives
                    // NEXT_PW_DATE + 28 days + n days.
                    Date newDate = new Date(currentNextDate.getTime() + calculateDaysToAdd(to, from) + trialBonus);
                    Preferences.putString("NEXT_PW_DATE", syncDateFormat.format(newDate));
                    Logging.debug("SUB_GEN_TEST", "Calculated next date is: " + syncDateFormat.format(newDate));

                } catch (ParseException e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                try {
                    // The parse only feeds the log; a failure is ignored and validUntil is stored
                    // either way.
                    Logging.debug("SUB_GEN_TEST","Current next date is: " + syncDateFormat.parse(Preferences.getString("NEXT_PW_DATE")));
                } catch (ParseException e) {
                }
                Preferences.putString("NEXT_PW_DATE", validUntil);
                Logging.debug("SUB_GEN_TEST","Next date is set to valid_until: " + validUntil);
                break;
            // Any state outside 0 to 2 clears the scheduled date.
            default:
                Preferences.putString("NEXT_PW_DATE", "");
        }

        Logging.debug("SUB_GEN_TEST","Finished calculating the next free workout date.");
        // Reset on every call, whichever branch ran.
        Preferences.putBoolean("PW_OK_CLICKED", false);

    }

    /**
     * Simulates a 30-minute subscription starting now and logs the dates it would produce. It
     * overwrites NEXT_PW_DATE with the start time and empties the subscription bounds on exit.
     */
    public void testMinutes() {

        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        String from = syncDateFormat.format(c.getTime());
        c.add(Calendar.MINUTE, 30);
        Preferences.putString("SUBSCRIPTION_VALID_UNTIL", MainActivity.encodePassword(syncDateFormat.format(c.getTime())));
        Preferences.putString("SUBSCRIPTION_PURCHASED_AT", MainActivity.encodePassword(from));

        Logging.debug("TEST_NEW_SUB", "Testing minutes");

        try {

            Date valid_from = syncDateFormat.parse(MainActivity.decodePassword(Preferences.getString("SUBSCRIPTION_PURCHASED_AT")));
            Date valid_until = syncDateFormat.parse(MainActivity.decodePassword(Preferences.getString("SUBSCRIPTION_VALID_UNTIL")));

            Logging.debug("TEST_NEW_SUB","Valid from is " + valid_from.toString());
            Logging.debug("TEST_NEW_SUB","Valid until is " + valid_until.toString());

            Logging.debug("TEST_NEW_SUB","Calculate minutes to add: " + calculateDaysToAdd(valid_from, valid_until));

            // Both ends come from formatted strings exactly 30 minutes apart, so the span is 30
            // and 30 / 3.75 gives 8 iterations.
            int timesToGenerate = (int) Math.floor(((valid_until.getTime() - valid_from.getTime())/1000/60)/getTestSubFactor(valid_from, valid_until));

            Logging.debug("TEST_NEW_SUB","Calculate times to generate PW: " + timesToGenerate);

            Calendar nextDate = Calendar.getInstance();
            nextDate = Calendar.getInstance();
            nextDate.setTime(valid_from);
            Preferences.putString("NEXT_PW_DATE", syncDateFormat.format(nextDate.getTime()));

            for (int i = 0; i<timesToGenerate;i++){
                nextDate.add(Calendar.MINUTE, (int)calculateDaysToAdd(valid_from, valid_until));
                Logging.debug("TEST_NEW_SUB","Generation #"+i+" is in " + calculateDaysToAdd(valid_from, valid_until) + " minutes" );
                Logging.debug("TEST_NEW_SUB","Next pw date is " + syncDateFormat.format(nextDate.getTime()));
                nextDate.add(Calendar.DATE, (int)calculateDaysToAdd(valid_from, valid_until));
                if (valid_until.compareTo(nextDate.getTime()) <= 0) Logging.debug("TEST_NEW_SUB","Next calculated date '" + syncDateFormat.format(nextDate.getTime()) + "'would not be set as next date, but the valid_until date would instead");
                nextDate.add(Calendar.DATE, -(int)calculateDaysToAdd(valid_from, valid_until));
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Only the subscription bounds are emptied; NEXT_PW_DATE keeps the test start time.
        Preferences.putString("SUBSCRIPTION_VALID_UNTIL", "");
        Preferences.putString("SUBSCRIPTION_PURCHASED_AT", "");
        return;
    }

    /**
     * Runs the real state machine over a three-month subscription starting now. It seeds state 0
     * with NEXT_PW_DATE at the start, then each iteration calls upState and createNextGenDate. The
     * first step moves the state to 1 and the date to start + 28 days; the second moves the date
     * to start + 56 days. Any pending trial bonus is consumed along the way.
     */
    public void testDays() {

        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        String from = syncDateFormat.format(c.getTime());
        c.add(Calendar.MONTH, 3);
        Preferences.putString("SUBSCRIPTION_VALID_UNTIL", MainActivity.encodePassword(syncDateFormat.format(c.getTime())));
        Preferences.putString("SUBSCRIPTION_PURCHASED_AT", MainActivity.encodePassword(from));
        Preferences.putLong("PW_DATE_STATE", 0);
        Preferences.putString("NEXT_PW_DATE", from);

        Logging.debug("SUB_GEN_TEST","Testing days");

        try {

            Date valid_from = syncDateFormat.parse(MainActivity.decodePassword(Preferences.getString("SUBSCRIPTION_PURCHASED_AT")));
            Date valid_until = syncDateFormat.parse(MainActivity.decodePassword(Preferences.getString("SUBSCRIPTION_VALID_UNTIL")));

            Logging.debug("TEST_NEW_SUB", "Valid from is " + valid_from.toString() + ", is also the first generation date");
            Logging.debug("TEST_NEW_SUB","Valid until is " + valid_until.toString());

            Logging.debug("TEST_NEW_SUB","Calculate days to add(aka the free workout interval in millis): " + calculateDaysToAdd(valid_from, valid_until));

            // Whole days divided by 7, then by 6, with integer division. For example, 92 days
            // gives 13 weeks and then 2 iterations; 365 days gives 8, and the next line adds 1 for
            // 9.
            int timesToGenerate = (int) Math.floor(((TimeUnit.DAYS.convert(valid_until.getTime() - valid_from.getTime(), TimeUnit.MILLISECONDS)/7)/6));
            timesToGenerate = TimeUnit.DAYS.convert(valid_until.getTime() - valid_from.getTime(), TimeUnit.MILLISECONDS) == 365 ? timesToGenerate+=1 : timesToGenerate;

            Date nextDate;

            for (int i = 0; i<timesToGenerate;i++){

                Logging.debug("SUB_GEN_TEST","ENTERING THE DATE GENERATION BLOCK");
                //up the state
                upState();

                //create next date if necessary
                createNextGenDate("");


                Logging.debug("SUB_GEN_TEST","ENTERING THE TEST RESULT OUTPUT BLOCK");
                nextDate = syncDateFormat.parse(Preferences.getString("NEXT_PW_DATE"));
                Logging.debug("SUB_GEN_TEST","Generation #"+i+" is in " + calculateDaysToAdd(valid_from, valid_until) + " millis" );
                Logging.debug("SUB_GEN_TEST","Next pw date is " + syncDateFormat.format(nextDate));

            }

        } catch (ParseException e) {
            // A parse failure ends the loop early, but the cleanup below still runs.
            Logging.debug("TEST", e.getLocalizedMessage());
        }

        Preferences.putString("SUBSCRIPTION_VALID_UNTIL", "");
        Preferences.putString("SUBSCRIPTION_PURCHASED_AT", "");
        Preferences.putString("NEXT_PW_DATE", "");
        Logging.debug("TEST_NEW_SUB", "THE DAYS TEST HAS FINISHED");
        return;
    }

    /**
     * Minutes between the dates pick the divisor: 15 gives 3.5 (4 iterations after flooring), 30
     * gives 3.75, and anything else gives 5.
     */
    private double getTestSubFactor(Date from, Date to) {

        long timeDifference = (to.getTime() - from.getTime())/1000/60;
        double toReturn = 5;

        switch ((int)timeDifference){
            case 15:
                toReturn = 3.5;
                break;
            case 30:
                toReturn = 3.75;
                break;
        }

        return toReturn;
    }

    /**
     * Same integer division as testDays, minus one: 365 days gives 52 weeks, then 8, then 7
     * candidate dates. The floor has no effect because the operand is already whole.
     */
    private int calculateNumberOfActivations(Date valid_from, Date valid_until) {
        int toReturn = (int) Math.floor(((TimeUnit.DAYS.convert(valid_until.getTime() - valid_from.getTime(), TimeUnit.MILLISECONDS)/7)/6)-1);
        return toReturn;
    }

    private long calculateDaysToAdd(Date valid_from, Date valid_until) {
        return 2419200000L; // 28 days in milliseconds
    }

    /**
     * True when valid_until is at most 42 days (one 28-day interval plus half of it) after
     * nextDate; the 28-day test is covered by the 42-day one. When false, a state-1 step lands 28
     * days later and leaves more than 14 days before valid_until. A parse failure returns false.
     */
    public boolean isNextDateLastActivation(Date nextDate){

        try {
            Date valid_until = syncDateFormat.parse(MainActivity.decodePassword(Preferences.getString("SUBSCRIPTION_VALID_UNTIL")));
            Date valid_from = syncDateFormat.parse(MainActivity.decodePassword(Preferences.getString("SUBSCRIPTION_PURCHASED_AT")));
            Calendar c = Calendar.getInstance();
            c = Calendar.getInstance();
            c.setTime(nextDate);
            c.add(Calendar.DATE, (int)TimeUnit.DAYS.convert(calculateDaysToAdd(valid_from, valid_until), TimeUnit.MILLISECONDS));

            if (c.getTime().getTime() >= valid_until.getTime()) return true;
            c.setTime(nextDate);
            c.add(Calendar.DATE, ((int) TimeUnit.DAYS.convert(calculateDaysToAdd(valid_from, valid_until), TimeUnit.MILLISECONDS))+(((int) TimeUnit.DAYS.convert(calculateDaysToAdd(valid_from, valid_until), TimeUnit.MILLISECONDS))/2));
            if (c.getTime().getTime() >= valid_until.getTime()) return true;
            return false;

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return false;
    }

    public long getState(){
        return Preferences.getLong("PW_DATE_STATE");
    }

    /**
     * Cycles 0 to 1, 1 to 2 once isNextDateLastActivation holds for the stored NEXT_PW_DATE, and 2
     * back to 0. Other values, or a failed parse in state 1, leave the state unchanged.
     */
    public void upState(){

        Logging.debug("SUB_GEN_TEST","Upping state. Current state is " + getState());

        switch ((int)getState()){
            case 0:
                Logging.debug("SUB_GEN_TEST","Setting state to 1");
                Preferences.putLong("PW_DATE_STATE", 1);
                break;
            case 1:

                try {

                    if (isNextDateLastActivation(syncDateFormat.parse(Preferences.getString("NEXT_PW_DATE")))) {
                        Logging.debug("SUB_GEN_TEST","Next free workout date is set to valid until");
                        Preferences.putLong("PW_DATE_STATE", 2);
                    }
                    else {
                        Logging.debug("SUB_GEN_TEST","Next free workout date is not valid_until, keeping the middle state 1");
                    }

                } catch (ParseException e) {}
                break;

            case 2:
                Preferences.putLong("PW_DATE_STATE", 0);
                break;
        }

        Logging.debug("TEST","Upped state is " + getState());

        return;

    }


    /**
     * True only when the NEXT_PW_DATE preference is non-empty, the current time has reached
     * sNextDate, and the decoded SUBSCRIPTION_TYPE is "Premium". The emptiness test reads the
     * preference while the comparison uses the argument. An unparseable sNextDate gives false.
     */
    public boolean isNextDatePast(String sNextDate){

        boolean bToReturn = false;

        try {

            // The format-and-parse round trip drops milliseconds, so the current time compares at
            // the stored one-second precision.
            Date date = syncDateFormat.parse(syncDateFormat.format(new Date()));
            Date nextDate = syncDateFormat.parse(sNextDate);

            Logging.debug("TEST", "Current state is " + getState());
            Logging.debug("TEST", "Next date is " + sNextDate);
            Logging.debug("TEST","Today date is " + syncDateFormat.format(date));

            boolean isPremium = MainActivity.decodePassword(Preferences.getString("SUBSCRIPTION_TYPE")).equals("Premium");

            if (!Preferences.getString("NEXT_PW_DATE").equals("") && (date.compareTo(nextDate) >= 0 && isPremium)) {
                bToReturn = true;
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }

         return bToReturn;
    }


    /**
     * Rebuilds state and NEXT_PW_DATE from the current time. first_middle is purchase + 28 days
     * and last_middle is valid_until − 28 days; these two bound the first and last intervals.
     */
    public void calculateStateAndNextDate(){

        String valid_from = MainActivity.decodePassword(Preferences.getString("SUBSCRIPTION_PURCHASED_AT"));
        String valid_until = MainActivity.decodePassword(Preferences.getString("SUBSCRIPTION_VALID_UNTIL"));

        try {

            Date dFrom = syncDateFormat.parse(valid_from);
            Date dUntil = syncDateFormat.parse(valid_until);

            Calendar c = Calendar.getInstance();
            c.setTime(dFrom);
            c.add(Calendar.DATE, (int)TimeUnit.DAYS.convert(calculateDaysToAdd(dFrom, dUntil), TimeUnit.MILLISECONDS));
            Date first_middle = c.getTime();

            String sCurrentDate = syncDateFormat.format(new Date());
            Date currentDate = syncDateFormat.parse(sCurrentDate);
            long iIntervals = calculateDaysToAdd(dFrom, dUntil);
            // The interval in whole days (28) for the Calendar.DATE arithmetic below.
            iIntervals = TimeUnit.DAYS.convert(iIntervals, TimeUnit.MILLISECONDS);

            Logging.debug("TEST","Calculating the next date and state.");
            Logging.debug("TEST","Valid from is " + valid_from);
            Logging.debug("TEST","Valid until is " + valid_until);
            Logging.debug("TEST","First middle is" + syncDateFormat.format(first_middle));
            Logging.debug("TEST","Current date is" + sCurrentDate);

            c.setTime(dUntil);
            c.add(Calendar.DATE, -(int)iIntervals);
            Date last_middle = c.getTime();

            // Up to and including first_middle: state 0, and createNextGenDate places the next
            // date at purchase time.
            if (first_middle.compareTo(currentDate) >= 0){
                Logging.debug("TEST","Sub is between purchase and mid, setting state to 0");
                Preferences.putLong("PW_DATE_STATE", 0);
                createNextGenDate(valid_from);

            } else if (currentDate.compareTo(last_middle) >= 0 && currentDate.compareTo(dUntil) < 0) {
                Logging.debug("TEST","Sub is between mid and end, setting state to 1");
                //second middle
                Preferences.putString("NEXT_PW_DATE", valid_until);
                Preferences.putLong("PW_DATE_STATE", 1);
            } else {

                // Otherwise, candidates start at purchase + 56 days and advance in 28-day steps
                // for calculateNumberOfActivations tries; the first one not before now is stored
                // with state 1. Example: a 365-day subscription with now at purchase + 60 days
                // skips day 56 and stores day 84. If no candidate qualifies, nothing is written.
                int iActivations = calculateNumberOfActivations(dFrom, dUntil);
                c.setTime(dFrom);
                c.add(Calendar.DATE, (int)iIntervals+(int)iIntervals);

                Date middle = c.getTime();

                for (int i=0; i<iActivations; i++){

                    if (currentDate.compareTo(middle) <= 0){
                        Preferences.putString("NEXT_PW_DATE", syncDateFormat.format(middle));
                        Preferences.putLong("PW_DATE_STATE", 1);
                        break;
                    } else {
                        c.add(Calendar.DATE, (int)iIntervals);
                        middle = c.getTime();
                    }
                }
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return;
    }

    /**
     * Milliseconds from now, cut to whole seconds, until NEXT_PW_DATE. A date one hour ahead gives
     * 3600000, a past date gives a negative value, and an empty or unparseable date gives 0.
     */
    public long getHandlerDelay() {

        if (!Preferences.getString("NEXT_PW_DATE").equals("")) {

            long delay = 0;
            Date date;

            date = new Date();
            String tempDate = syncDateFormat.format(date);

            try {
                date = syncDateFormat.parse(tempDate);
            } catch (ParseException e) {
            }

            try {
                delay = syncDateFormat.parse(Preferences.getString("NEXT_PW_DATE")).getTime() - date.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }


            return delay;
        } else return 0;
    }
}
