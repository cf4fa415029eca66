/*
 * Runs a full-screen countdown for either a rest period between sets or a timed exercise, and
 * keeps that countdown in step with a paired wear device. onCreate reads the intent extras, builds
 * the views in setUpInterface, wires the buttons in setUpListeners and holds a screen wake lock.
 * The static Timer and ExerciseTimer do the counting and call back into onTimerUpdate/onTimerStop
 * and onExerciseTimerUpdate/onExerciseTimerStop; onStart re-registers this activity as their
 * delegate. Start and stop actions go out through WearCommunicationHelper, and matching data items
 * coming back in onDataChanged start or stop the local timers. The `time` field is the shared
 * length in milliseconds that buttons, display and progress bar all read and change.
 */
package com.lannera.point;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.lannera.point.util.ExerciseTimer;
import com.lannera.point.util.Logging;
import com.lannera.point.util.Preferences;
import com.lannera.point.util.StyleHelper;
import com.lannera.point.util.TimeBasedHelper;
import com.lannera.point.util.WearCommunicationHelper;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the delegate for both timers and as a wear data listener; the listener is added in
 * onResume and removed in onPause, so wear events only arrive while the screen is in the
 * foreground.
 */
public class FullScreenBreakTimer extends FragmentActivity implements
        Timer.TimerDelegate, ExerciseTimer.TimerDelegate, DataClient.OnDataChangedListener {

    private StyleHelper mStyleHelper;
    /**
     * Shows the remaining time while a timer runs, and the full length when it is stopped.
     */
    private TextView updatedTime;         
    /**
     * Always shows the full length, formatted by formatTime, which takes one second off before
     * display.
     */
    private TextView wholeTime;
    private TextView name;
    private ImageView animation1;
    private Button start;
    private Button plus;
    private Button minus;


    /**
     * Static, so other code can check whether this screen exists; set true at the end of onCreate
     * and false in onDestroy.
     */
    public static boolean isOpen = false;
    /**
     * Formats the sync timestamp used when journaling a changed break time; onCreate sets its zone
     * to UTC, so stamps do not depend on the device zone.
     */
    SimpleDateFormat syncDateFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss", Locale.US);

    /**
     * Frame animation built from drawable resources in setUpInterface; it stays null unless
     * imagePath is the empty string, and onResume/onPostResume only touch it in that case.
     */
    private AnimationDrawable animation;
    /**
     * Length of the countdown in milliseconds, shared by the buttons, the display and the progress
     * bar. It starts at 61000, which formatTime shows as 01:00, and getStartTime, setUpInterface,
     * the plus/minus buttons and wear events all overwrite it.
     */
    private long time = 61000;
    private CircularProgressBar progress;

    private long workoutId;
    private String workoutName;
    private String exerciseName;
    private boolean isTimeExercise = false;
    /**
     * Static flag checked by both stop callbacks: true means the stop came from the Stop button or
     * from the wear device, so the screen stays open; false means the countdown ran out, so the
     * screen finishes.
     */
    public static boolean stopManually = false;

    /**
     * Bound to the main looper so that delayed posts can touch views; onDestroy clears every
     * pending post.
     */
    private final Handler timerHandler = new Handler(Looper.getMainLooper());
    /**
     * Read from the intent; when true, onPostCreate starts the exercise timer without waiting for
     * a button press.
     */
    private boolean launchExerciseTimer = false;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // The 500 ms delay lets onCreate and onStart finish first, so `start` is set and
        // ExerciseTimer already has this activity as its delegate before it is launched. It does
        // nothing for break timers.
        timerHandler.postDelayed(new Runnable() {
            public void run() {
                if (!isTimeExercise)
                    return;

                Logging.debug("TEST_FULLSCREEN", "Starting timer");
                start.setText(getString(R.string.Stop));
                if(launchExerciseTimer) {
                    ExerciseTimer.launch(0, FullScreenBreakTimer.this);
                }
            }
        }, 500);
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        Logging.debug("WEAR_TEST_FULLSCREEN", "Fullscreen, onDataChanged: " + dataEvents);
 
        Logging.debug("WEAR_TEST_FULLSCREEN", "Fullscreen, got events");
 
        Logging.debug("WEAR_TEST_FULLSCREEN", "Fullscreen, start going through events");
        // Events are handled in buffer order, so a start and a stop in the same batch are applied
        // one after the other.
        for (DataEvent event : dataEvents) {
 
            String path = event.getDataItem().getUri().getPath();
            Logging.debug("WEAR_TEST_FULLSCREEN", "Fullscreen, Event path: " + path);
 
            if ("/pause_timer".equals(path)) {
                // Get the Data map
                DataMapItem dataItem = DataMapItem.fromDataItem(event.getDataItem());
                long startTime = dataItem.getDataMap().getLong("pause_timer_start");
                long value = dataItem.getDataMap().getLong("pause_timer_selected");
 
                Logging.debug("WEAR_TEST_FULLSCREEN", "Fullscreen, got pause timer event with value: " + value);
                
                // The -11111 marker matches what the Stop button sends in setUpListeners, so both
                // devices use the same stop signal.
                if(startTime == -11111) {
                    if(Timer.isRunning()) {
                        // Set before Timer.stop() so that onTimerStop sees a manual stop and keeps
                        // the screen open instead of finishing.
                        stopManually = true;
                        Logging.debug("WEAR_TEST_FULLSCREEN", "Fullscreen, Stopping pause timer with value" + startTime);
 
                        Timer.stop();
                        start.setText(getString(R.string.Start));                        
                    }
                } else {
                    if(!Timer.isRunning()) {
                        stopManually = false;
 
                        // Stores the wear-chosen length as this workout's last break time, so
                        // getStartTime returns it next time.
                        saveLastBreakTimerForFullScreen(value);
 
                        Calendar c = Calendar.getInstance();
                        long timeStarting = c.getTimeInMillis();
                        // Corrects for transfer lag: the wear side sends its start moment in epoch
                        // milliseconds. For example, value 61000 sent 2000 ms ago gives timeLeft
                        // 59000, while the labels and progress max still show the full 61000.
                        long delay = timeStarting - startTime;
 
                        long timeLeft = value - delay;
                        updatedTime.setText(formatTime(value));
                        wholeTime.setText(formatTime(value));
                        progress.setProgress(value);
                        progress.setProgressMax(value);
                        time = value;
 
                        // Timer gets the lag-corrected remainder, but `time` keeps the full value
                        // so that the plus/minus buttons and a later restart use the chosen
                        // length.
                        Timer.launch(timeLeft, this);
                        start.setText(getString(R.string.Stop));
                        Logging.debug("WEAR_TEST_FULLSCREEN", "Fullscreen, Got pause start time: " + startTime + "; " + new Date(startTime));
                        c = Calendar.getInstance();
                        Logging.debug("WEAR_TEST_FULLSCREEN", "Fullscreen, Current date: " + new Date(c.getTimeInMillis()));
                        Logging.debug("WEAR_TEST_FULLSCREEN", "Fullscreen, Time difference due to delay: " + delay);
                        Logging.debug("WEAR_TEST_FULLSCREEN", "Fullscreen, Time left: " + timeLeft);
                    }
                }
            } else if ("/exercise_timer".equals(path)) {
                // Get the Data map
                DataMapItem dataItem = DataMapItem.fromDataItem(event.getDataItem());
                long timeStarted = dataItem.getDataMap().getLong("exercise_timer_start");
                long value = dataItem.getDataMap().getLong("exercise_timer_selected");
                String uuid = dataItem.getDataMap().getString("exercise_timer_uuid");
                long workoutId = dataItem.getDataMap().getLong("exercise_timer_id");
                
                // Applied for every exercise event, stop or start, before the start value is
                // checked.
                ExerciseTimer.setWorkoutId(workoutId);
                                
                if(timeStarted == -11111) {
                    Logging.debug("WEAR_TEST_FULLSCREEN", "Fullscreen, Got exercise stop value: " + timeStarted);
 
                    if(ExerciseTimer.isRunning()) {
                        Logging.debug("WEAR_TEST_FULLSCREEN", "Fullscreen, Stopping exercise timer with value" + timeStarted);
                        stopManually = true;
                        ExerciseTimer.stop();
                        start.setText(getString(R.string.Start));                        
                    }
                } else {
                    long valueMs;
                    // This start branch is guarded by Timer, the break timer, and not by
                    // ExerciseTimer, so it does not check whether an exercise countdown is already
                    // running.
                    if(!Timer.isRunning()) {
                        stopManually = false;
 
                        Calendar c = Calendar.getInstance();
                        long timeStarting = c.getTimeInMillis();
                        long delay = timeStarting - timeStarted;
 
                        // values coming from the wear device are in seconds
                        valueMs = value * 1000;
                        // Unlike the pause branch, the lag in `delay` is only logged and never
                        // subtracted. The labels and progress use valueMs + 1000 because
                        // formatTime takes a second off. For example, 30 s gives valueMs 30000, a
                        // display value of 31000 shown as 00:30, and an ExerciseTimer start time
                        // of 29000.
                        time = valueMs;
                        ExerciseTimer.setStartedFromWear(true);
                        ExerciseTimer.setStartTime(valueMs - 1000);
                        wholeTime.setText(formatTime(valueMs + 1000));
                        updatedTime.setText(formatTime(valueMs + 1000));
                        progress.setProgress(valueMs + 1000);
                        progress.setProgressMax(valueMs + 1000);
                        ExerciseTimer.launch(valueMs, this);
                        start.setText(getString(R.string.Stop));
                        Logging.debug("WEAR_TEST_FULLSCREEN", "Fullscreen, Got exercise start time: " + timeStarted + "; " + new Date(timeStarted));
                        c = Calendar.getInstance();
                        Logging.debug("WEAR_TEST_FULLSCREEN", "Fullscreen, Current date: " + new Date(c.getTimeInMillis()));
                        Logging.debug("WEAR_TEST_FULLSCREEN", "Fullscreen, Time difference due to delay: " + delay);
                        Logging.debug("WEAR_TEST_BT", "Fullscreen, Time left: " + valueMs);
                        Logging.debug("WEAR_TEST_BT", "Fullscreen, Time selected: " + value);
                    }
                }
            } 
        }
    }
    
    /**
     * Chooses what setUpInterface and the resume hooks show: the empty string means a frame
     * animation from drawables, "camera" means a fixed camera image or a hidden view, and anything
     * else is Base64 image data from the exercise row. It is set in every branch of
     * setUpInterface, so the resume hooks can call equals on it.
     */
    private String imagePath;
    
    /**
     * One adapter per activity; each method opens and closes it around its own queries.
     */
    private DBAdapter myDBAdapter;
    
    @Override
    protected void onDestroy() {
        
        if(animation != null)
        {
            animation.stop();
            for (int i = 0; i > animation.getNumberOfFrames(); i++)
            {
                Drawable d=animation.getFrame(i);
                if(d instanceof BitmapDrawable)
                {
                    BitmapDrawable bd=(BitmapDrawable)d;
                    bd.getBitmap().recycle();
                }
                d.setCallback(null);
            }
            animation.setCallback(null);
        }
        isOpen = false;
        animation1 = null;
        
        // Removes the delayed runnable from onPostCreate if it has not run yet, so it cannot
        // launch a timer or touch views after the screen is gone.
        timerHandler.removeCallbacksAndMessages(null);
        
        System.gc();
        super.onDestroy();
    }
    /**
     * Created in onCreate, acquired at the end of onCreate and in onResume, released in onPause;
     * the isHeld checks in the helpers stop these calls from stacking.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Starts the screen as a break timer: isTimeExercise and launchExerciseTimer are left out of
     * the intent, so onCreate reads them as false.
     */
    public static void start(Activity activity, long workoutId, int requestCode, String workoutName, String exerciseName) {
        Intent fullScreen = new Intent(activity, FullScreenBreakTimer.class);
        fullScreen.putExtra("workoutId", workoutId);
        fullScreen.putExtra("workoutName", workoutName);
        fullScreen.putExtra("exerciseName", exerciseName);
        activity.startActivityForResult(fullScreen, requestCode);
    }

    /**
     * Starts the screen for a timed exercise; with launchExerciseTimer true the countdown begins
     * by itself about half a second after creation.
     */
    public static void start(Activity activity, long workoutId, int requestCode, String workoutName, String exerciseName, boolean isTimeExercise, boolean launchExerciseTimer) {
        Intent fullScreen = new Intent(activity, FullScreenBreakTimer.class);
        fullScreen.putExtra("workoutId", workoutId);
        fullScreen.putExtra("workoutName", workoutName);
        fullScreen.putExtra("exerciseName", exerciseName);
        fullScreen.putExtra("isTimeExercise", isTimeExercise);
        fullScreen.putExtra("launchExerciseTimer", launchExerciseTimer);

        activity.startActivityForResult(fullScreen, requestCode);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView, or the dark theme does
        // not apply to the inflated layout.
        mStyleHelper = new StyleHelper(this);
        if (mStyleHelper.isDarkTheme()) {
            setTheme(R.style.AppThemeDark);
        }

        super.onCreate(savedInstanceState);
        
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Acquired at the end of onCreate and again in onResume, and released in onPause.
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                | PowerManager.ON_AFTER_RELEASE, "FP_WAKELOCK");
        
        syncDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        setContentView(R.layout.fullscreen_breaktimer);
        
        if (Preferences.getBoolean("DARK_THEME", false)) {
            getWindow().getDecorView().setBackgroundColor(Color.parseColor("#333333"));
        } else {
            getWindow().getDecorView().setBackgroundColor(Color.parseColor("#e8e8e8"));
        }
        
        LinearLayout ll = findViewById(R.id.llFSMainLayout);
        ll.setBackgroundColor(mStyleHelper.getMainBackgroundColor());
                
        // getExtras() is read without a null check, so callers must use one of the start methods,
        // which always put extras.
        workoutId = getIntent().getExtras().getLong("workoutId");
        workoutName = getIntent().getExtras().getString("workoutName");
        exerciseName = getIntent().getExtras().getString("exerciseName");
        isTimeExercise = getIntent().getExtras().getBoolean("isTimeExercise");
        launchExerciseTimer = getIntent().getExtras().getBoolean("launchExerciseTimer");
                
        myDBAdapter = new DBAdapter(this);
         
        // setUpInterface must run before setUpListeners, because it looks up the buttons that the
        // listeners are attached to.
        setUpInterface();
        setUpListeners();
        
        isOpen = true;
        // Clears any manual-stop flag left over from a previous screen, since the field is static.
        stopManually = false;
        
        aquireWakeLock();
    }
    
    private void aquireWakeLock() {
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }
    
    private void releaseWakeLock() {
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
    
    /**
     * Works out the break length and stores it in `time`. It starts from the LAST_COUNTDOWN_TIME
     * preference (61000 if unset). When BREAK_TIME is on, this workout's stored value from the
     * database replaces it unless that value is -1. If Timer is already running, it also writes
     * the full length to wholeTime and returns Timer's remaining time instead. It needs wholeTime
     * to be found first.
     */
    private long getStartTime() {
        long startTime;
        boolean settingsBT = Preferences.getBoolean("BREAK_TIME");
        long lastCountdownManually = Preferences.getLong("LAST_COUNTDOWN_TIME", 61000);
        startTime = lastCountdownManually;
        Logging.debug("TEST_FULLSCREEN", "Last CD time is " + lastCountdownManually);
        if (settingsBT) {
            // If we are getting BT for this training from DB
            Logging.debug("TEST_FULLSCREEN", "Individual break time is activated");
            // The value is read before open() is called on the adapter; the adapter is not closed
            // here.
            long lastBreakTimer = myDBAdapter.getLastBreakTimer(workoutId);
            myDBAdapter.open();
            String individualBT = String.valueOf(lastBreakTimer);
            String lastBt;
            // A stored value whose decimal digits contain 4444 holds several break times together;
            // TimeBasedHelper pulls the last one out before it is used.
            if (individualBT.contains("4444")) {
                lastBt = TimeBasedHelper.getLastBreakTimer(individualBT);
                Logging.debug("TEST_FULLSCREEN", "Last BT value is " + lastBt);
                lastBreakTimer = Long.parseLong(lastBt);
            }
            if (lastBreakTimer != -1) {
                startTime = lastBreakTimer;
            }
        }
        if (Timer.isRunning()) {
            wholeTime.setText(formatTime(startTime));
            time = startTime;
            return Timer.getTimeLeft();
        }
        else {
            time = startTime;
            return startTime;
        }
    }
    
    @Override
    protected void onPostResume() {
        super.onPostResume();
        
        // Runs after onResume, so the animation is attached and restarted each time the screen
        // comes back; onResume's stop/start pair runs on the same drawable first.
        if(imagePath.equals("")) {
            animation1.setImageDrawable(animation);
            animation.start();
        } else if(imagePath.equals("camera")) {
            animation1.setImageResource(R.drawable.image_camera);            
        }
    }
    @Override
    protected void onResume()
    {
        if(imagePath.equals(""))
        {
            animation.stop();
            animation.start();
        }
        // The listener only gets events while the activity is resumed; onPause removes it, so
        // events sent while the screen is away are not handled here.
        Wearable.getDataClient(this).addListener(this);
        aquireWakeLock();

        super.onResume();
    }
    
    /**
     * Finds the largest power of two that keeps both halved sides above the requested size. For
     * example, a 2000x1000 image requested at 500x250 halves to 1000x500; 1000/1 > 500 and 500/1 >
     * 250 give 2, then 1000/2 = 500 is not above 500, so the result is 2. Images already within
     * the request return 1.
     */
    private int calculateInSampleSize(
        BitmapFactory.Options options, int reqWidth, int reqHeight) {
    // Raw height and width of image
    final int height = options.outHeight;
    final int width = options.outWidth;
    int inSampleSize = 1;

    if (height > reqHeight || width > reqWidth) {

        // Calculate ratios of height and width to requested height and width
        final int halfHeight = height / 2;
        final int halfWidth = width / 2;

        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
        // height and width larger than the requested height and width.
        while ((halfHeight / inSampleSize) > reqHeight
                && (halfWidth / inSampleSize) > reqWidth) {
            inSampleSize *= 2;
        }
    }
    return inSampleSize;
}
    
    /**
     * Decodes twice: the first pass with inJustDecodeBounds only fills outWidth/outHeight, which
     * the sample size needs, and the second pass decodes the pixels at that size.
     */
    private Bitmap decodeByteArray(byte[] data, int width, int height) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = calculateInSampleSize(
            options, width, height);
        
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
    
    /**
     * Builds every view from the exercise row found by name, then picks the timer values. Column 7
     * of the row holds either "camera" or image data, and column 10 decides whether drawable
     * frames are used. The cursor is moved to the first row without a check, so a row with this
     * exercise name must exist.
     */
    private void setUpInterface() 
    {
        
        animation1 = (ImageView)findViewById(R.id.ivTimerAnimation);
        myDBAdapter.open();
                Cursor exerciseRow = null;

        exerciseRow = myDBAdapter.getExerciseRowsWithName(exerciseName);
        ArrayList <Integer> imageResources = new ArrayList<Integer>();
        exerciseRow.moveToFirst();
        // Break timers always take this branch, so the image view is hidden and no exercise image
        // is loaded for them.
        if (!isTimeExercise || exerciseRow.getString(7).equals("camera")) {
            animation1.setVisibility(View.GONE);
            imagePath = "camera";
        } else {
            if (exerciseRow.getInt(10) > 0 || exerciseRow.getString(7).equals("camera")) {
                // Getting path to images
                int imageId;
                String imageIdString = "";
    
                // Looks up drawables named image_<name>, image2_<name>, image3_<name> and so on,
                // up to 99, stopping at the first name that is not found. The result is the
                // ordered frame list, which may be empty.
                for (int i = 1; i < 100; i++) {
                    if (i > 1) {
                        imageIdString = "" + i;
                    }
                    imageId = getResources().getIdentifier(
                            "image" + imageIdString + "_"
                                    + exerciseRow.getString(7).toLowerCase(Locale.ENGLISH),
                            "drawable",
                            "com.std.fitness.point");
                    if (imageId != 0) {
                        imageResources.add(imageId);
                    } else {
                        break;
                    }
                }
                imagePath = "";
    
            } else {                
                imagePath = exerciseRow.getString(7);
            }
            
            if(!imagePath.equals("camera"))
            {
                if(imagePath.equals(""))
                {
                    animation = new AnimationDrawable();
                    // Each frame is shown for 800 ms. If a frame runs out of memory, it is decoded
                    // again at a quarter of the width and height in RGB_565; a missing resource
                    // puts the camera image in the view instead.
                    for (int i = 0; i < imageResources.size(); i++) {
                        try {
                            animation.addFrame(getResources().getDrawable(imageResources.get(i)), 800);
                        } catch (OutOfMemoryError e) {
                             
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = false;
                            options.inPreferredConfig = Bitmap.Config.RGB_565;
                            options.inDither = true;
                            options.inScaled = true; 
                            options.inSampleSize=4;
                            
                            BitmapDrawable bdrawable = new BitmapDrawable(getResources(), 
                                BitmapFactory.decodeResource(getResources(), imageResources.get(i), options));
                            
                            animation.addFrame(bdrawable, 800);
                        } catch (Resources.NotFoundException e) {
                            animation1.setImageResource(R.drawable.image_camera);                            
                        }
                    }
                    // Loops forever until onDestroy stops it.
                    animation.setOneShot(false);
                    animation1.setImageDrawable(animation);
                }
                else
                {
                    // Decodes the stored Base64 text with default flags. If full-size decoding
                    // runs out of memory, it falls back to decodeByteArray, sized to the view;
                    // that size may be zero before layout. Any other failure leaves the bitmap
                    // null.
                    byte[] imageBytes = Base64.decode(imagePath, 0);
                    Bitmap decodedByte = null;
                    try {
                        decodedByte = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);  
                    } catch (OutOfMemoryError e) {
                         
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = false;
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        options.inDither = true;
                        options.inScaled = true; 
                        options.inSampleSize=4;
                         
                        decodedByte = decodeByteArray(imageBytes, animation1.getWidth(), animation1.getHeight());
                        e.printStackTrace();
                    } catch (Exception e) {
                        decodedByte = null;
                        
                        e.printStackTrace();
                    }
                    try {
                        // If setting the bitmap runs out of memory, the bytes are decoded again at
                        // quarter size in RGB_565 and set once more.
                        animation1.setImageBitmap(decodedByte);
                    } catch (OutOfMemoryError e)
                    {
                         
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = false;
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        options.inDither = true;
                        options.inScaled = true; 
                        options.inSampleSize=4;
                         
                        decodedByte = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
                        animation1.setImageBitmap(decodedByte);
                    }
                }
                
            }
        }
        
        // set up timers         
        exerciseRow.close();
        myDBAdapter.close();
        wholeTime = (TextView)findViewById(R.id.tvFSTimerWholeTime);
        wholeTime.setTextColor(mStyleHelper.getSecondaryTextColor());
        mStyleHelper.setTextViewStyle(wholeTime, 30, Typeface.BOLD_ITALIC);
        updatedTime = (TextView)findViewById(R.id.tvFSTimerUpdatedTime);
        updatedTime.setTextColor(mStyleHelper.getPrimaryTextColor());
        mStyleHelper.setTextViewStyle(updatedTime, 70, Typeface.BOLD_ITALIC);
        
        // set name and title
        name = (TextView)findViewById(R.id.tvFSTimerName);
        name.setText(exerciseName);
        mStyleHelper.setTextViewStyle(name, 20, Typeface.NORMAL);
        name.setTextColor(mStyleHelper.getPrimaryTextColor());
    
        TextView title = (TextView)findViewById(R.id.tvFSTimerTitle);
        title.setText(getString(R.string.BreakTimer));
        mStyleHelper.setTextViewStyle(title, 24, Typeface.NORMAL);
        title.setTextColor(mStyleHelper.getPrimaryTextColor());
        
        // set up buttons 
        minus = (Button)findViewById(R.id.bFSTimerMinus);
        minus.setTextColor(mStyleHelper.getOrangeColor());
        minus.getBackground().setColorFilter(mStyleHelper.getGreyColor(), PorterDuff.Mode.MULTIPLY);
        mStyleHelper.setButtonStyle(minus, 20, Typeface.NORMAL);
        plus = (Button)findViewById(R.id.bFSTimerPlus);
        plus.setTextColor(mStyleHelper.getOrangeColor());
        plus.getBackground().setColorFilter(mStyleHelper.getGreyColor(), PorterDuff.Mode.MULTIPLY);
        mStyleHelper.setButtonStyle(plus, 20, Typeface.NORMAL);
        start = (Button)findViewById(R.id.bFSTimerStart);
        mStyleHelper.setButtonStyle(start, 20, Typeface.NORMAL);
        start.setTextColor(mStyleHelper.getOrangeColor());
        start.getBackground().setColorFilter(mStyleHelper.getGreyColor(), PorterDuff.Mode.MULTIPLY);
    
        // When Timer is already running, only the remaining time is shown and the button offers
        // Stop; wholeTime was set inside getStartTime.
        if (!Timer.isRunning()) {
            updatedTime.setText(formatTime(getStartTime()));
            wholeTime.setText(formatTime(getStartTime()));
        } else {
            updatedTime.setText(formatTime(getStartTime()));            
            start.setText(getString(R.string.Stop));
        }
        
        // The labels say 15 seconds to match the 15000 ms steps of the plus/minus listeners.
        minus.setText("-15 " + getString(R.string.SecondsShort));
        plus.setText("+15 " + getString(R.string.SecondsShort));
       
        // setup progress bar in the background

        progress = (CircularProgressBar) findViewById(R.id.pbFSprogress);
        if(mStyleHelper.isDarkTheme())
        {
            progress.setBackgroundProgressBarColor(mStyleHelper.getGreyColor());
        }
        
        
        // Time exercises hide the plus/minus row and give the time area weight 4. Their length
        // comes from ExerciseTimer.getStartTime() plus 1000, so formatTime shows the exact start
        // value.
        if (isTimeExercise) { 
            name.setTextColor(mStyleHelper.getOrangeColor());
            title.setText(getString(R.string.ExerciseTimer));
            start.setText(getString(R.string.Stop));
            wholeTime.setText(formatTime(ExerciseTimer.getStartTime() + 1000));
            updatedTime.setText(formatTime(ExerciseTimer.getStartTime() + 1000));
            
            
            LinearLayout llFullScreenPlusMinusContainer = findViewById(R.id.llFullScreenPlusMinusContainer);
            llFullScreenPlusMinusContainer.setVisibility(View.GONE);

            RelativeLayout rlExerciseContainer = findViewById(R.id.rlFullScreenTimeContainer);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rlExerciseContainer.getLayoutParams();
            params.weight = 4.0f;
            rlExerciseContainer.setLayoutParams(params);
            rlExerciseContainer.setPadding(0, 10, 0, 10);
            
            LinearLayout llFullScreenButtonContainer = findViewById(R.id.llFullScreenButtonContainer);
            LinearLayout.LayoutParams paramsButton = (LinearLayout.LayoutParams) llFullScreenButtonContainer.getLayoutParams();
            paramsButton.weight = 0.6f;
            paramsButton.height = calculatePixels(50);
            llFullScreenButtonContainer.setLayoutParams(paramsButton);
            llFullScreenButtonContainer.setPadding(0, 0, 0, calculatePixels(20));

            // The progress bar starts full: progress and max are both the padded exercise length.
            time = ExerciseTimer.getStartTime() + 1000;
            progress.setProgress(time);
            progress.setProgressMax(time);

        } else {
            
            name.setVisibility(View.GONE);
            animation1.setVisibility(View.GONE);
           
            
            // For break timers the max is Timer's remaining time, while the progress is
            // getStartTime's result. getStartTime overwrites `time` again, so `time` ends up as
            // the configured break length and not the remaining time.
            time = Timer.getTimeLeft();
            long startTime = getStartTime();
            progress.setProgress(startTime);
            progress.setProgressMax(time);
            
            
        }
        
        Logging.debug("TEST_FULLSCREEN", "Start Time is: " + time);
        Logging.debug("TEST_FULLSCREEN", "Progress is : " + progress.getProgress());
        Logging.debug("TEST_FULLSCREEN", "Progress max  is: " + progress.getProgressMax());
    }
    
    /**
     * Turns dp into pixels using the display density, truncating. For example, 50 dp at density
     * 2.75 gives 137 px.
     */
    public int calculatePixels(int dp) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dp * scale);
    }

    /**
     * Returns column 14 of the first row with this exercise name, or null when there is no such
     * row. Both the adapter and the cursor are closed on every path.
     */
    public String getExerciseUUID() {
        myDBAdapter.open();
        Cursor exerciseRow = myDBAdapter.getExerciseRowsWithName(exerciseName);

        if(exerciseRow.getCount() == 0) {
            myDBAdapter.close();
            if (exerciseRow != null) {
                exerciseRow.close();
            }
            return null;
        }

        if(!exerciseRow.moveToFirst()) {
            myDBAdapter.close();
            if (exerciseRow != null) {
                exerciseRow.close();
            }
            return null;
        }

        String uuid = exerciseRow.getString(14);

        myDBAdapter.close();
        if (exerciseRow != null) {
            exerciseRow.close();
        }

        return uuid;
    }

    /**
     * Asks for POST_NOTIFICATIONS at most once per install, tracked by the
     * NOTIFICATIONS_PERMS_ASKED preference. It returns false only on the call that makes the
     * request, so that press does nothing; every later call returns true, whether or not the
     * permission was granted.
     */
    private boolean checkNotificationsPermissions() {

        boolean permsAsked = Preferences.getBoolean("NOTIFICATIONS_PERMS_ASKED");
        boolean result = true;
        if(!permsAsked) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        4360);

                Preferences.putBoolean("NOTIFICATIONS_PERMS_ASKED", true);

                result = false;
            }
        }

        return result;
    }

    /**
     * Start toggles whichever timer fits the mode and tells the wear device; plus and minus change
     * the break length only while Timer is stopped, and save each change.
     */
    private void setUpListeners() 
    {
        start.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {

                if(!checkNotificationsPermissions())
                    return;

                if(isTimeExercise)
                {
                    if (!ExerciseTimer.isRunning()) {
                        stopManually = false;
                        // The local countdown gets time - 50, while the wear device is sent whole
                        // seconds (time - 1000) / 1000. For example, time 31000 sends 30, which
                        // the wear side's reply in onDataChanged turns back into 31000.
                        ExerciseTimer.launch(time - 50, FullScreenBreakTimer.this);
                        start.setText(getString(R.string.Stop));

                        // Start the exercise timer on the wear device too
                        WearCommunicationHelper.getInstance(FullScreenBreakTimer.this)
                                .sendExerciseTimer(Calendar.getInstance().getTimeInMillis(),
                                        (time - 1000) / 1000, getExerciseUUID(), workoutId);
                    } else {
                        // Set before stopping so that onExerciseTimerStop keeps the screen open.
                        stopManually = true;
                        ExerciseTimer.stop();
                        start.setText(getString(R.string.Start));
                        WearCommunicationHelper.getInstance(FullScreenBreakTimer.this).sendExerciseTimer(-11111, -11111, getExerciseUUID(), workoutId);
                    }
                } else {
                    // if timer is not running
                    if(!Timer.isRunning()) {
                        stopManually = false;
                        
                        // The wear device gets the start moment and the full length in
                        // milliseconds, which onDataChanged on the other side uses to subtract
                        // lag.
                        WearCommunicationHelper.getInstance(FullScreenBreakTimer.this).sendPauseTimer(Calendar.getInstance().getTimeInMillis(), time);
                        Logging.debug("WEAR_TEST_TIMER", "Starting pause timer manually: " + time);
                        Timer.launch(time, FullScreenBreakTimer.this);
                        start.setText(getString(R.string.Stop));
                    } else {
                        // Stop entered by user
                        stopManually = true;
                        // Sends -11111 for both fields, the stop marker that onDataChanged checks
                        // for.
                        WearCommunicationHelper.getInstance(FullScreenBreakTimer.this).sendPauseTimer(-11111, -11111);
                        Timer.stop();          
                        // Resets both labels and the progress bar to the full configured length,
                        // so a later Start begins from the top.
                        wholeTime.setText(formatTime((getStartTime())));
                        updatedTime.setText(formatTime((getStartTime())));
                        progress.setProgress(progress.getProgressMax());
                        start.setText(getString(R.string.Start));                        
                    }
                }
            }
        });
        
        plus.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if(!Timer.isRunning())
                {
                    // Adds 15 s with no upper bound and stores the result as the new default for
                    // this workout.
                    time = time + 15000;
                    wholeTime.setText(formatTime(time));
                    updatedTime.setText(formatTime(time));
                    progress.setProgressMax(time);
                    progress.setProgress(progress.getProgressMax());
                    saveLastBreaktimer(time);
                }
                
            }
        });
        
        minus.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if(!Timer.isRunning())
                {
                    // Only shortens when more than 16 s are left, so the length never drops below
                    // about 1 s. For example, 31000 becomes 16000, 17000 becomes 2000, and 16000
                    // stays unchanged.
                    if((time - 16000)>0)
                    {
                        time = time - 15000;
                        wholeTime.setText(formatTime(time));
                        updatedTime.setText(formatTime(time));
                        progress.setProgressMax(time);
                        progress.setProgress(progress.getProgressMax());
                        saveLastBreaktimer(time);
                    }
                }
            }
        });
    }

    @Override
    public void onTimerUpdate(String updateTime) {
        String sec = getString(R.string.SecondsShort);

        long timeInMill = Timer.getTimeLeft();
        // The bar only starts moving once more than a second has passed, and it is drawn 200 ms
        // ahead of the actual remainder.
        if (progress.getProgressMax() - timeInMill > 1000) {
            progress.setProgress(200 + timeInMill);
        }
        Logging.debug("WEAR_TEST_TIMER", "Updating pause timer updateTime view: " + timeInMill + "\n and formatted: " + formatTimeRunning(timeInMill));

        // Skips the text update while the remainder is still at or above the max, so the label
        // does not jump past the full length shown at the start.
        if (timeInMill >= progress.getProgressMax())
        {
            return;
        }
        updatedTime.setText(formatTimeRunning(timeInMill));
    }

    @Override
    public void onTimerStop() {
        updatedTime.setText(wholeTime.getText());                 
        start.setText(getString(R.string.Start));                
        progress.setProgress(progress.getProgressMax());
        Logging.debug("WEAR_TEST_TIMER", "=========================================");
        if(stopManually)
        {
            Logging.debug("WEAR_TEST_FULLSCREEN", "Stopped manually or from other device");            
        }
        else 
        {
            finish();    
        }
                     
    }    

    @Override
    public void onStart() {
        super.onStart();

        Timer.setDelegate(this);
        if (Timer.isRunning()) {
            onTimerUpdate(Timer.getFormattedTime());
        }

        ExerciseTimer.setDelegate(this, null);
        if (ExerciseTimer.isRunning()) {
            onExerciseTimerUpdate(ExerciseTimer.getFormattedTime());
        }
    }

    

    /**
     * Takes one second off before formatting as mm:ss, with minutes taken modulo 60. For example,
     * 61000 shows 01:00 and 16000 shows 00:15.
     */
    private String formatTime(long time) {
        return String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(time - 1000) % TimeUnit.HOURS.toMinutes(1),
                TimeUnit.MILLISECONDS.toSeconds(time - 1000) % TimeUnit.MINUTES.toSeconds(1));
    }

    /**
     * Formats the value as it is, with no offset. For example, 61000 shows 01:01 and 59999 shows
     * 00:59.
     */
    private String formatTimeRunning(long time) {
        return String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(time) % TimeUnit.HOURS.toMinutes(1),
                TimeUnit.MILLISECONDS.toSeconds(time) % TimeUnit.MINUTES.toSeconds(1));
    }

    /**
     * Keeps only the seconds within the minute and scales them back to milliseconds. For example,
     * 65000 gives 65 seconds, 5 after modulo 60, so 5000.0.
     */
    private float formatTimeForCountDown(long time) {
        return (float) ((TimeUnit.MILLISECONDS.toSeconds(time + 1) % TimeUnit.MINUTES.toSeconds(1)) * 1000);
    }
    
    /**
     * Saves a break length chosen with plus/minus in the LAST_COUNTDOWN_TIME preference and in
     * this workout's database row, merging it into a combined value when the stored one contains
     * 4444. It then builds the workout's sync JSON, stamped with the UTC time from syncDateFormat,
     * and adds it to the journal under the object's id. Any failure is printed and swallowed, so a
     * database error never blocks the buttons.
     */
    private void saveLastBreaktimer(long time) {
        Preferences.putLong("LAST_COUNTDOWN_TIME", time);
        try {
            long lastBreakTimer = myDBAdapter.getLastBreakTimer(workoutId);
            Logging.debug("TEST_FULLSCREEN", "LB from DB is " + lastBreakTimer);

            myDBAdapter.open();
            String timeWithIdentifier = String.valueOf(lastBreakTimer);
            long newBTime = time;
            String firstSet = time + "";
            String breaktimersString = "";
            if (timeWithIdentifier.contains("4444")) {
                breaktimersString = TimeBasedHelper.getCombinedBreakTimer(timeWithIdentifier, time, firstSet, true);
                newBTime = Long.parseLong(breaktimersString);
            }
            
            myDBAdapter.saveLastBreakTimer(workoutId, newBTime, workoutName, true);
            JSONObject object = myDBAdapter.getAllWorkoutDataForSync(workoutName,
                    syncDateFormat.format(new Date()), null);
            try {
                myDBAdapter.insertJournalRow(object.toString(),
                        object.getJSONObject("object").getString("id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
            myDBAdapter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Same preference and database save as saveLastBreaktimer, but it adds no journal entry; it is
     * used for lengths that arrive from the wear device.
     */
    private void saveLastBreakTimerForFullScreen(long bTime) {
        Preferences.putLong("LAST_COUNTDOWN_TIME", bTime);
        try {
            long lastBreakTimer = myDBAdapter.getLastBreakTimer(workoutId);

            myDBAdapter.open();
            String timeWithIdentifier = String.valueOf(lastBreakTimer);
            long newBTime = bTime;
            String firstSet = bTime + "";
            String breaktimersString = "";
            if (timeWithIdentifier.contains("4444")) {
                breaktimersString = TimeBasedHelper.getCombinedBreakTimer(timeWithIdentifier, bTime, firstSet, true);
                newBTime = Long.parseLong(breaktimersString);
            }
            
            myDBAdapter.saveLastBreakTimer(workoutId, newBTime, workoutName, true);
            
            myDBAdapter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    protected void onPause() {
        Logging.debug("TEST_FULLSCREEN", "Time when pausing is " + time);
        // Stops receiving wear events and lets the screen turn off while the activity is not in
        // the foreground.
        Wearable.getDataClient(this).removeListener(this);
        releaseWakeLock();
        super.onPause();
    }

    @Override
    public void onExerciseTimerUpdate(String updateTime) {
        long timeInSec = ExerciseTimer.getTimeLeft();
        Logging.debug("TEST_FULLSCREEN", "Timer tick sec: " + timeInSec);
        if (progress.getProgressMax() - timeInSec > 1000) {
            progress.setProgress(200 + timeInSec);
        }
        if(timeInSec > 1000) {
            updatedTime.setText(formatTimeRunning(timeInSec));
        }
    }
    
    @Override
    public void onExerciseTimerStop() {
        Logging.debug("WEAR_TEST_FULLSCREEN", "Ex timer running:" + ExerciseTimer.isRunning());
 
        // Returns without touching the UI when ExerciseTimer does not report itself running when
        // this callback fires.
        if(!ExerciseTimer.isRunning()) {
            return;
        }

        updatedTime.setText(wholeTime.getText());
        start.setText(getString(R.string.Start));
        progress.setProgress(progress.getProgressMax());
        Logging.debug("WEAR_TEST_FULLSCREEN", "Stopped manually value:" + stopManually);
        // A manual or wear stop keeps the screen open; a natural finish closes it.
        if (stopManually) {
            Logging.debug("WEAR_TEST_FULLSCREEN", "Stopped manually or from other device");
        } else {
            finish();
        }
        
    }
}
