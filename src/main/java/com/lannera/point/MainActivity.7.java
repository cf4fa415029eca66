package com.lannera.point;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import com.lannera.point.util.Logging;
import com.lannera.point.util.Preferences;
import com.lannera.point.util.ScreenUtils;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.MessageClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements
        DataClient.OnDataChangedListener,
        MessageClient.OnMessageReceivedListener,
        CapabilityClient.OnCapabilityChangedListener {

    private static int shopId = 0; // 0 == google play, 1 == amazon, 2 == samsung store

    private static ArrayList<ListViewItem> extrasItems;

    private static SmoothViewPager viewPager;
    /**
     * Static, so it outlives this activity; onDestroy resets it to 0. It is also the key into
     * mStacks, mTags and mTitles.
     */
    public static int pageNum = 0;
    private static CountDownTimer timer = null;

    private CountDownTimer workoutTimer;

    private String passedPackage;

    private Button currentLogButton;
    private ImageButton currentLogPauseButton;

    private ImageButton currentLogsForWorkoutPauseButton;

    public static boolean isInLogExerciseDetailActivity = false;

    private Button currentExerciseLogButton;
    private ImageButton currentExercisePauseButton;

    SharedPreferences.Editor editor;
    private SharedPreferences prefs;
    private LogViewViewPager mLogPager;
    /**
     * Back stacks per tab, keyed by String.valueOf(page index) for pages 0 to 4. mTags and mTitles
     * are parallel to these and must be pushed and popped together, or titles and tags drift from
     * their fragments.
     */
    private HashMap<String, Stack<Fragment>> mStacks;
    private HashMap<String, Stack<String>> mTags;
    private HashMap<String, Stack<String>> mTitles;

    @Override
    public void onBackPressed() {
        Logging.debug("TEST", "on back pressed");
        // The stack size at which the top fragment is the tab's root: 1 on a phone, 2 on a tablet
        // where the root and its detail pane sit together. At that size back is passed to the
        // fragment but nothing is popped.
        int elements = 1;

        if (ScreenUtils.isTablet(this)) {
            elements = 2;

            // On a tablet, page 4 uses 0, so a non-empty stack never counts as at-root and the
            // else branch always runs. A stack of 3 loses one fragment here, before the else
            // branch may pop another.
            if (pageNum == 4)
            {
                elements = 0;
                if (mStacks.get(String.valueOf(pageNum)).size() == 3)
                    popFragments(1);
            }
        }

        Logging.debug("TEST_BACK", "onBack, elements: " + elements);
        // Every page index in use must have a non-empty stack in mStacks, since lastElement throws
        // on an empty Stack.
        Logging.debug("TEST_BACK", "stack size: " + mStacks.get(String.valueOf(pageNum)).size());

        // Have the top-most fragment handle 'onBackPressed' first
        if (mStacks.get(String.valueOf(pageNum)).size() == elements) {
            ((BaseFragment) mStacks.get(String.valueOf(pageNum)).lastElement()).onBackPressed();
            ((BaseFragment) mStacks.get(String.valueOf(pageNum)).lastElement()).getIsEditing();
            ((BaseFragment) mStacks.get(String.valueOf(pageNum)).lastElement()).setIsEditing(false);
        } else {
            ((BaseFragment) mStacks.get(String.valueOf(pageNum)).lastElement()).onBackPressed();
            // A fragment still editing after its own onBackPressed keeps its place, so this back
            // press only ends the edit. The flag is then cleared on whatever fragment is now on
            // top.
            if (!((BaseFragment) mStacks.get(String.valueOf(pageNum)).lastElement()).getIsEditing()) popFragments(1);
            ((BaseFragment) mStacks.get(String.valueOf(pageNum)).lastElement()).setIsEditing(false);
        }

    }

    public static int getPageNum() {
        return pageNum;
    }

    public static void setCountDownTimer(CountDownTimer timer) {
        MainActivity.timer = timer;
    }

    public CountDownTimer getTimer() {
        return timer;
    }

    /**
     * Only ExerciseDetailView, LogView and LogViewViewPager get onPause and onResume here. The old
     * page's top fragment is paused before the new one is resumed, and both happen before the
     * pager moves. A stack that is present must not be empty, since lastElement throws on an empty
     * Stack.
     */
    public void setPage(int page)
    {
        Stack<Fragment> fragmentStackOld = mStacks.get(String.valueOf(pageNum));

        if (fragmentStackOld != null && fragmentStackOld.lastElement() != null) {
            Fragment old_fragment = fragmentStackOld.lastElement();
            if (old_fragment instanceof ExerciseDetailView ||
                    old_fragment instanceof LogView ||
                    old_fragment instanceof LogViewViewPager) {
                old_fragment.onPause();
            }
        }

        Stack<Fragment> fragmentStack = mStacks.get(String.valueOf(page));
        if (fragmentStack != null && fragmentStack.lastElement() != null) {
            Fragment new_fragment = fragmentStack.lastElement();
            if (new_fragment instanceof ExerciseDetailView ||
                    new_fragment instanceof LogView ||
                    new_fragment instanceof LogViewViewPager) {
                new_fragment.onResume();
            }
        }

        // false jumps straight to the page without the scroll animation.
        viewPager.setCurrentItem(page, false);
    }

    /**
     * Static and bound to the main looper, so it outlives any one activity instance; onDestroy
     * clears its queue.
     */
    private static final Handler freePWHandler = new Handler(Looper.getMainLooper());

    private AdView adView;
    private static final Handler videoHandler = new Handler(Looper.getMainLooper());

    static PowerManager.WakeLock wakeLock;
    private Timer tick;

    private static boolean workoutTimerRunning = false;
    private static boolean sqBrackets = false;

    /**
     * Static fields and handlers outlive the activity, so they are reset here: the page index and
     * the persisted timer offset and muscle. Posted runnables are removed so none runs against a
     * destroyed activity.
     */
    @Override
    protected void onDestroy() {
        pageNum = 0;
        Logging.debug("TEST", "Destroy");
        Preferences.putLong("CURRENT_LOG_TIMER_OFFSET", 0L);
        Preferences.putString("CURRENT_MUSCLE", "");

        freePWHandler.removeCallbacksAndMessages(null);
        videoHandler.removeCallbacksAndMessages(null);
        if (workoutTimer != null) workoutTimer.cancel();

        if (Timer.isRunning() && tick != null) Timer.stop();
        if (WorkoutTimer.isRunning()) WorkoutTimer.stop();

        if (adView != null) adView.destroy();

        // wakeLock is static and must already be set, or this throws before super.onDestroy.
        if (wakeLock.isHeld()) wakeLock.release();

        super.onDestroy();
    }

    /**
     * Treats the argument as pixels and returns dp using the horizontal dpi. With xdpi 480, 100
     * becomes 100 / 3 = 33.3, rounded to 33.
     */
    public int calculateDp(int dp){

        float dpi = getResources().getDisplayMetrics().xdpi;

        dp = Math.round(dp / (dpi / 160.0F)); // dpi 480 is xxhdpi

        return dp;
    }

    /**
     * Converts dp to pixels by the display density, truncating. At density 3.0, 10 gives 30 and
     * 7.5 would give 22.
     */
    public int calculatePixels(int pixels){
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float density = getResources().getDisplayMetrics().density;
        int dp = (int) (pixels * density);
        return dp;
    }

    public static Handler getFreePWHandler() {
        return freePWHandler;
    }

    public static boolean isWorkoutTimerRunning() {
        return workoutTimerRunning;
    }

    public ArrayList<ListViewItem> getExtrasItems() {
        return extrasItems;
    }

    public static void setExtraItems(ArrayList<ListViewItem> arr) {
        extrasItems = arr;
    }

    public void setWorkoutTimerRunning(boolean newValue) {
        workoutTimerRunning = newValue;
    }

    public Button getCurrentLogButton() {
        return currentLogButton;
    }

    public void setCurrentLogButton(Button currentLogButton) {
        this.currentLogButton = currentLogButton;
    }

    public ImageButton getCurrentLogPauseButton() {
        return currentLogPauseButton;
    }

    public void setCurrentLogPauseButton(ImageButton currentLogPauseButton) {
        this.currentLogPauseButton = currentLogPauseButton;
    }

    public ImageButton getCurrentLogsForWorkoutPauseButton() {
        return currentLogsForWorkoutPauseButton;
    }

    public void setCurrentLogsForWorkoutPauseButton(ImageButton currentLogsForWorkoutPauseButton) {
        this.currentLogsForWorkoutPauseButton = currentLogsForWorkoutPauseButton;
    }

    public Button getCurrentExerciseLogButton() {
        return currentExerciseLogButton;
    }

    public void setCurrentExerciseLogButton(Button currentExerciseLogButton) {
        this.currentExerciseLogButton = currentExerciseLogButton;
    }

    public ImageButton getCurrentExercisePauseButton() {
        return currentExercisePauseButton;
    }

    public void setCurrentExercisePauseButton(ImageButton currentExercisePauseButton) {
        this.currentExercisePauseButton = currentExercisePauseButton;
    }

    public static boolean isInLogExerciseDetailActivity() {
        return isInLogExerciseDetailActivity;
    }

    public static void setInLogExerciseDetailActivity(boolean inLogExerciseDetailActivity) {
        isInLogExerciseDetailActivity = inLogExerciseDetailActivity;
    }

    public static int getShopId() {
        return shopId;
    }

    /**
     * Returns an empty string for any version and shop pair not listed. The standard version links
     * to the pro listing here, and shop 2 is only handled for pro.
     */
    public static String getShopUri() {
        String uri = "";
        if(getVersionId() == 0){ //standard
            if(getShopId() == 0) uri = "market://details?id=com.pro.fitness.point";
            else if(getShopId() == 1) uri = "amzn://apps/android?p=com.pro.fitness.point.amazon";
        }
        else if(getVersionId() == 1){ //pro
            if(getShopId() == 0) uri = "market://details?id=com.pro.fitness.point";
            else if(getShopId() == 1) uri = "amzn://apps/android?p=com.pro.fitness.point.amazon";
            else if(getShopId() == 2) uri = "samsungapps://ProductDetail/com.pro.fitness.point.samsung";
        }
        return uri;
    }

    /**
     * Unlike getShopUri, this links to the listing of the version actually running, so ratings
     * land on that listing.
     */
    public static String getShopUriRate() {
        String uri = "";
        if(getVersionId() == 0){ //standard
            if(getShopId() == 0) uri = "market://details?id=com.std.fitness.point";
            else if(getShopId() == 1) uri = "amzn://apps/android?p=com.std.fitness.point.amazon";
        }
        else if(getVersionId() == 1){ //pro
            if(getShopId() == 0) uri = "market://details?id=com.pro.fitness.point";
            else if(getShopId() == 1) uri = "amzn://apps/android?p=com.pro.fitness.point.amazon";
            else if(getShopId() == 2) uri = "samsungapps://ProductDetail/com.pro.fitness.point.samsung";
        }
        return uri;
    }

    public String getPassedPackageName() {
        return passedPackage;
    }

    public static boolean isSqBrackets() {
        return sqBrackets;
    }

    public static void setSqBrackets(boolean sqBrackets) {
        MainActivity.sqBrackets = sqBrackets;
    }

    public void refreshWorkoutsLeftPane() {
        // if the device is only a phone, don't do anything
        if (!ScreenUtils.isTablet(this)) return;

        ((Workouts)mStacks.get(String.valueOf(1)).firstElement()).refreshList();
    }

    public void refreshWorkoutsRightPane() {
        // if the device is only a phone, don't do anything
        if (!ScreenUtils.isTablet(this)) return;

        if (mStacks.get(String.valueOf(1)).lastElement() instanceof WorkoutsExercises)
            ((WorkoutsExercises)mStacks.get(String.valueOf(1)).lastElement()).refreshList();
    }

    public void refreshLogsPanes() {
        // if the device is only a phone, don't do anything
        if (!ScreenUtils.isTablet(this)) return;

        // When tab 2 shows LogsForWorkout, its bottom fragment must be a Logs for the cast to
        // hold.
        if (mStacks.get(String.valueOf(2)).lastElement() instanceof LogsForWorkout) {
            LogsForWorkout logsForWorkout = (LogsForWorkout) mStacks.get(String.valueOf(2)).lastElement();
            Logs logs = (Logs) mStacks.get(String.valueOf(2)).firstElement();

            logsForWorkout.refreshList();
            logs.refreshLogsLeftPane();
        }
    }

    public void startLogsDialogHandler() {
        // Posting to the main looper lets callers on any thread use this. Exceptions are only
        // printed, because one thrown from a posted runnable would crash the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Change UI elements here
                try {
                    refreshWorkoutsRightPane();
                    refreshLogsPanes();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void refreshTrackerLeftPane() {
        // if the device is only a phone, don't do anything
        if (!ScreenUtils.isTablet(this)) return;

        ((BodyTracker)mStacks.get(String.valueOf(3)).firstElement()).refreshList();
    }

    public void refreshLogVewForWearInput() {
        BaseFragment tab0Fragment = (BaseFragment)mStacks.get(String.valueOf(0)).lastElement();
        BaseFragment tab1Fragment = (BaseFragment)mStacks.get(String.valueOf(1)).lastElement();
        BaseFragment tab2Fragment = (BaseFragment)mStacks.get(String.valueOf(2)).lastElement();

        if (tab1Fragment instanceof LogViewViewPager) {
            try {
                Logging.debug("wo refreshed: ", "" + prefs.getBoolean("WORKOUT_UPDATED", false));
                // When the workout changed, the top of tab 1 is dropped from all three parallel
                // stacks so the fragment below it is shown. The title comes from the current page,
                // which need not be tab 1.
                if (prefs.getBoolean("WORKOUT_UPDATED", false)) {
                    // if workout updated, refresh the entire fragment. this is done momentarily by popping the current fragment and then re-adding it
                    mStacks.get(String.valueOf(1)).pop();
                    mTags.get(String.valueOf(1)).pop();
                    mTitles.get(String.valueOf(1)).pop();
                    setTitle(mTitles.get(String.valueOf(pageNum)).lastElement());

                    try {
                        // Set animations to all fragment transactions
                        getSupportFragmentManager().beginTransaction()
                                .setCustomAnimations(R.anim.back_enter, R.anim.back_exit);

                        getSupportFragmentManager().beginTransaction()
                                .replace(
                                        R.id.flWorkoutContainer,
                                        mStacks.get(String.valueOf(1)).lastElement(),
                                        mTags.get(String.valueOf(1)).lastElement()
                                );
                    } catch (IllegalStateException e) {

                    }

                    finishActionMode();
                    // Cleared with a synchronous commit so a later refresh in the same pass reads
                    // false and takes the light mLogPager.refresh path.
                    editor.putBoolean("WORKOUT_UPDATED", false);
                    editor.commit();
                } else {
                    Logging.debug("REFRESH", "Refreshing all visible logview fragments");
                    mLogPager.refresh();
                }
            } catch (IllegalArgumentException e) {
                // do nothing
            }
        }
    }

    /**
     * Each tab's top fragment is detached and then attached in separate transactions, which
     * rebuilds its view from the newly synced data. commitAllowingStateLoss lets this run after
     * state has been saved. Each tab has its own catch, so one failing tab does not stop the rest.
     */
    public void refreshUIAfterSync() {
        BaseFragment tab0Fragment = (BaseFragment)mStacks.get(String.valueOf(0)).lastElement();
        BaseFragment tab1Fragment = (BaseFragment)mStacks.get(String.valueOf(1)).lastElement();
        BaseFragment tab2Fragment = (BaseFragment)mStacks.get(String.valueOf(2)).lastElement();
        BaseFragment tab3Fragment = (BaseFragment)mStacks.get(String.valueOf(3)).lastElement();
        BaseFragment tab4Fragment = (BaseFragment)mStacks.get(String.valueOf(4)).lastElement();

        try {
            getSupportFragmentManager().beginTransaction().detach(tab0Fragment).commitAllowingStateLoss();
            getSupportFragmentManager().beginTransaction().attach(tab0Fragment).commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            // do nothing
        }

        if (tab1Fragment instanceof LogViewViewPager) {
            try {
                Logging.debug("wo refreshed: ", "" + prefs.getBoolean("WORKOUT_UPDATED", false));
                if (prefs.getBoolean("WORKOUT_UPDATED", false)) {
                    // if workout updated, refresh the entire fragment. this is done momentarily by popping the current fragment and then re-adding it
                    mStacks.get(String.valueOf(1)).pop();
                    mTags.get(String.valueOf(1)).pop();
                    mTitles.get(String.valueOf(1)).pop();
                    setTitle(mTitles.get(String.valueOf(pageNum)).lastElement());

                    try {
                        // Set animations to all fragment transactions
                        getSupportFragmentManager().beginTransaction()
                                .setCustomAnimations(R.anim.back_enter, R.anim.back_exit);

                        getSupportFragmentManager().beginTransaction()
                                .replace(
                                        R.id.flWorkoutContainer,
                                        mStacks.get(String.valueOf(1)).lastElement(),
                                        mTags.get(String.valueOf(1)).lastElement()
                                );
                    } catch (IllegalStateException e) {

                    }

                    finishActionMode();
                    editor.putBoolean("WORKOUT_UPDATED", false);
                    editor.commit();
                } else {
                    Logging.debug("REFRESH", "Refreshing all visible logview fragments");
                    mLogPager.refresh();
                }
            } catch (IllegalArgumentException e) {
                // do nothing
            }

        } else {
            // The flag is reset here as well, so a workout change recorded while tab 1 showed
            // another fragment does not trigger a pop later.
            getSupportFragmentManager().beginTransaction().detach(tab1Fragment).commitAllowingStateLoss();
            getSupportFragmentManager().beginTransaction().attach(tab1Fragment).commitAllowingStateLoss();

            editor.putBoolean("WORKOUT_UPDATED", false);
            editor.commit();
        }

        try {
            getSupportFragmentManager().beginTransaction().detach(tab2Fragment).commitAllowingStateLoss();
            getSupportFragmentManager().beginTransaction().attach(tab2Fragment).commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            // do nothing
        }

        try {
            getSupportFragmentManager().beginTransaction().detach(tab3Fragment).commitAllowingStateLoss();
            getSupportFragmentManager().beginTransaction().attach(tab3Fragment).commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            // do nothing
        }

        try {
            getSupportFragmentManager().beginTransaction().detach(tab4Fragment).commitAllowingStateLoss();
            getSupportFragmentManager().beginTransaction().attach(tab4Fragment).commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            // do nothing
        }
    }

    /**
     * Only a 200 response has its body parsed. Any other status, or any exception, returns null.
     * Connect and read each time out after 30 s. Android forbids this on the main thread.
     */
    public static JSONObject typedGET(String _url){

        InputStream is = null;

        try {
            URL url = new URL(_url);

            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setConnectTimeout(30000);
            c.setReadTimeout(30000);
            c.connect();

            int status = c.getResponseCode();

            switch (status) {
                case 200:
                    is = c.getInputStream();
                    break;
                default:
                    Logging.debug("HTTP_TEST", "Get response code is not ok. Response code is:" + status);
                    break;
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch(Exception error) {
            error.printStackTrace();
        }

        try {
            if(is != null){
                return convertInputStreamToString(is);
            }
            else{
                Logging.debug("SYNC_API_GET", "InputStream in GET is null");
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        return null;
    }

    public static JSONObject GET(String url) {
        InputStream inputStream = null;
        JSONObject result = null;

        try {
            // HTTP/1.1 with Nagle's algorithm off and 30 s connect and socket timeouts. The body
            // is parsed whatever the status code, and any failure yields null.
            HttpParams httpParameters = new BasicHttpParams();
            httpParameters.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            HttpConnectionParams.setTcpNoDelay(httpParameters, true);
            HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
            HttpConnectionParams.setSoTimeout(httpParameters, 30000);

            // create HttpClient
            HttpClient httpclient = new DefaultHttpClient(httpParameters);

            // make GET request to the given URL
            HttpResponse httpResponse = httpclient.execute(new HttpGet(url));

            // receive response as inputStream
            inputStream = httpResponse.getEntity().getContent();

            // convert inputstream to JSON
            if(inputStream != null){
                result = convertInputStreamToString(inputStream);
            }
            else{
                Logging.debug("SYNC_API_GET", "InputStream in GET is null");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Despite the name, this returns a parsed JSONObject, or null when the text is not a JSON
     * object; a top-level array also gives null. Bytes are decoded with the platform default
     * charset, UTF-8 on Android.
     */
    private static JSONObject convertInputStreamToString(InputStream inputStream) throws IOException{
        BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
        String line = "";
        StringBuilder s = new StringBuilder();

        // readLine drops line breaks. That loses nothing in JSON, whose strings cannot hold raw
        // newlines.
        while(((line = bufferedReader.readLine()) != null)) {
            s.append(line);
        }
        inputStream.close();

        // Log JSON response is split into 4000 character chunks w/tag SYNC_PRINT
        if(s.length() > 4000){
            Logging.debug("FP_SYNC", "s.length = " + s.length());
            // For length 9000, chunkCount is 2 and chunks cover [0,4000), [4000,8000) and
            // [8000,9000). For exactly 8000, the last chunk is empty.
            int chunkCount = s.length() / 4000;     // integer division
            for (int i = 0; i <= chunkCount; i++) {
                int max = 4000 * (i + 1);
                if (max >= s.length()) {
                    Logging.debug("SYNC_PRINT", "chunk " + i + " of " + chunkCount + ":" + s.substring(4000 * i));
                } else {
                    Logging.debug("SYNC_PRINT", "chunk " + i + " of " + chunkCount + ":" + s.substring(4000 * i, max));
                }
            }
        } else {
            Logging.debug("SYNC_PRINT", s.toString());
        }

        JSONObject jsonObject = null;
        try{
            jsonObject = new JSONObject(s.toString());

            // A rough in-memory size (2 bytes per char plus 32) that is only logged.
            int totalSize = s.length() * 2; // Each char is 2 bytes
            totalSize += 32; // Add overhead
            Logging.debug("FP_SYNC", "GET string size" + totalSize);
        } catch(JSONException e) {
            Logging.debug("FP_SYNC", e.getLocalizedMessage());
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * jsonData must not be null, since toString runs outside the try. The body is sent as UTF-8
     * JSON. Only protocol and I/O errors are caught. The response body is parsed whatever the
     * status, and null comes back on failure.
     */
    public static JSONObject POST(String url, JSONArray jsonData){
        InputStream inputStream = null;
        JSONObject result = null;

        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
        HttpConnectionParams.setSoTimeout(httpParameters, 30000);

        // create new httpclient
        HttpClient httpclient = new DefaultHttpClient(httpParameters);

        // get reference to url
        String urlStr = url.toString();
        String dataStr = jsonData.toString();
        StringEntity se = null;

        try {
            HttpPost httpPost = new HttpPost(urlStr);
            httpPost.setHeader("Content-type", "application/json");
            Logging.debug("FP_SYNC_POST", dataStr);
            se = new StringEntity(dataStr, HTTP.UTF_8);
            Logging.debug("FP_SYNC_POST", "POST length: " + se.getContentLength());
            se.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));

            // attach the data to the POST request
            httpPost.setEntity(se);

            // make POST request to the given URL
            HttpResponse httpResponse = httpclient.execute(httpPost);

            // receive response as inputStream
            inputStream = httpResponse.getEntity().getContent();

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            if (inputStream != null) {
                result = convertInputStreamToString(inputStream);
            } else {
                Logging.debug("SYNC_API", "InputStream in GET is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Same as POST but sends a single JSON object. jsonData must not be null.
     */
    public static JSONObject POST_SINGLE_OBJECT(String url, JSONObject jsonData){
        InputStream inputStream = null;
        JSONObject result = null;

        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
        HttpConnectionParams.setSoTimeout(httpParameters, 30000);

        // create new http client
        HttpClient httpClient = new DefaultHttpClient(httpParameters);

        // get reference to url
        String urlStr = url.toString();
        String dataStr = jsonData.toString();
        StringEntity se = null;

        try {
            HttpPost httpPost = new HttpPost(urlStr);
            httpPost.setHeader("Content-type", "application/json");
            Logging.debug("FP_SYNC_POST", dataStr);
            se = new StringEntity(dataStr, HTTP.UTF_8);
            Logging.debug("FP_SYNC_POST", "POST length: " + se.getContentLength());
            se.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));

            // attach the data to the POST request
            httpPost.setEntity(se);

            // make POST request to the given URL
            HttpResponse httpResponse = httpClient.execute(httpPost);

            // receive response as inputStream
            inputStream = httpResponse.getEntity().getContent();

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            if (inputStream != null) {
                result = convertInputStreamToString(inputStream);
            } else {
                Logging.debug("SYNC_API", "InputStream in GET is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
