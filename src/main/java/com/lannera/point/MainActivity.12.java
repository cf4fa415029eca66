package com.lannera.point;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import com.lannera.point.util.GeneratorMath;
import com.lannera.point.util.Logging;
import com.lannera.point.util.Preferences;
import com.lannera.point.util.SubscriptionHelper;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.MessageClient;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
        implements DataClient.OnDataChangedListener,
        MessageClient.OnMessageReceivedListener,
        CapabilityClient.OnCapabilityChangedListener {
    private SharedPreferences prefs;
    SimpleDateFormat syncDateFormat;
    private SubscriptionHelper mSubHelper;

    private boolean manageSubscription(JSONObject subObject, SimpleDateFormat simpleDateFormat) {
        try {
            String valid_until = subObject.getString("valid_until");
            String purchased_at = subObject.getString("purchased_at");
            Date validUntilDate = simpleDateFormat.parse(valid_until);
            Date purchasedDate = simpleDateFormat.parse(simpleDateFormat.format(new Date()));
            if (purchasedDate.compareTo(validUntilDate) >= 0) {
                // sub invalid
                Logging.debug("FP_SUB_SYNC", "Sub object valid_until is less than today");
                return false;
            }
            else {
                if (Preferences.getString("ORIGINAL_JSON").equals("")) {
                    Logging.debug("FP_SUB_SYNC", "Local Original JSON is: " + prefs.getString("ORIGINAL_JSON", ""));
                    Logging.debug("FP_SUB_SYNC", "For sub: " + subObject.toString());

                    String phoneType = "";
                    try {
                        JSONObject appObject = new JSONObject(Preferences.getString("CHECK_APPLICATION_INFO", ""));
                        phoneType = appObject.getJSONObject("object").getJSONObject("device_info").getString("name");
                    } catch (JSONException e) {
                        Logging.debug("FP_SYNC", "Unable to parse app object in subscription handling");
                    }

                    if (subObject.getString("type").equals("premium_trial")) {
                        if (phoneType.contains("iPhone") ||
                                phoneType.contains("iPad") ||
                                phoneType.equals("Simulator")) {
                            Logging.debug("TEST", "Premium trial originating from iOS or web or Simulator found. Preventing sync.");
                            Preferences.putBoolean("SHOW_SUB_PROMO", false);
                            return false;
                        }
                    }
                    Logging.debug("FP_SUB_SYNC", "No active Sub detected. Creating sub from server active sub object");
                    Preferences.putString("SUBSCRIPTION_VALID_UNTIL", encodePassword(valid_until));
                    Preferences.putString("SUBSCRIPTION_PURCHASED_AT", encodePassword(purchased_at));
                    Preferences.putString("SUB_ORIGIN", subObject.getString("platform_source"));
                    Preferences.putString("ORIGINAL_JSON", encodePassword("abc"));
                    if (subObject.getString("type").equals("premium_trial")) {
                        Preferences.putString("SUBSCRIPTION_TYPE", encodePassword("Premium Trial"));
                    }
                    else {
                        Preferences.putString("SUBSCRIPTION_TYPE", encodePassword("Premium"));
                    }

                    if (!subObject.getString("type").equals("premium_trial")) {
                        GeneratorMath math = new GeneratorMath(this);
                        math.calculateStateAndNextDate();
                    }
                    return true;
                }
                else {
                    if (subObject.getString("type").equals("premium_trial") &&
                            (decodePassword(Preferences.getString("SUBSCRIPTION_TYPE")).equals("Premium"))) {
                        Logging.debug("FP_SUB_SYNC", "Received a trial object, but already have a normal premium.");
                        // we already have a subscription locally. The new subscription is a trial.
                        removeServerSubscription(subObject);
                        return true;
                    }
                    else if (subObject.getString("type").equals("premium") &&
                            (decodePassword(Preferences.getString("SUBSCRIPTION_TYPE")).equals("Premium Trial"))) {
                        Logging.debug("FP_SUB_SYNC", "Received a premium object, but already have a trial premium.");
                        // we already have a trial sub locally. The new subscription is a full premium. replace the trial
                        replaceLocalSubscription(valid_until, "Premium", purchased_at, subObject.getString("platform_source"));
                        return true;
                    }
                    else if (subObject.getString("type").equals("premium") &&
                            (decodePassword(Preferences.getString("SUBSCRIPTION_TYPE")).equals("Premium"))) {
                        Logging.debug("FP_SUB_SYNC", "Received a premium object, but already have premium.");
                        // we already have a full sub locally. The new subscription is also a full. Check the validity date
                        String localSubValidUntilEncoded = Preferences.getString("SUBSCRIPTION_VALID_UNTIL");
                        String localSubValidUntil1 = decodePassword(localSubValidUntilEncoded);
                        Date localValidDate1 = simpleDateFormat.parse(localSubValidUntil1);
                        if (localValidDate1.compareTo(validUntilDate) > 0) {
                            // local sub has a better date. Keep local. Remove server sub
                            removeServerSubscription(subObject);
                        }
                        else if (localValidDate1.compareTo(validUntilDate) < 0) {
                            // local sub has a worst date. Keep server. Remove local
                            replaceLocalSubscription(valid_until, "Premium", purchased_at, subObject.getString("platform_source"));
                        }
                        return true;
                    }
                    else if (subObject.getString("type").equals("premium_trial") &&
                            (decodePassword(Preferences.getString("SUBSCRIPTION_TYPE")).equals("Premium Trial"))) {
                        Logging.debug("FP_SUB_SYNC", "Received a trial object, but already have a trial premium.");
                        // we already have a trial sub locally. The new subscription is also a trial. Check the validity date
                        String localSubValidUntilEncoded = Preferences.getString("SUBSCRIPTION_VALID_UNTIL");
                        String localSubValidUntil1 = decodePassword(localSubValidUntilEncoded);
                        Date localValidDate1 = simpleDateFormat.parse(localSubValidUntil1);
                        if (localValidDate1.compareTo(validUntilDate) > 0) {
                            // local sub has a better date. Keep local. Remove server sub
                            removeServerSubscription(subObject);
                            return true;
                        }
                        else if (localValidDate1.compareTo(validUntilDate) < 0) {
                            // local sub has a worst date. Keep server. Remove local
                            replaceLocalSubscription(valid_until, "Premium Trial", purchased_at, subObject.getString("platform_source"));
                            return true;
                        }

                    }

                    return true;
                }
            }
        } catch (JSONException e) {
            Logging.debug("FP_SUB_SYNC", "Json error managing the subscription object");
            e.printStackTrace();
        } catch (ParseException e) {
            Logging.debug("FP_SUB_SYNC", "Error parsing the sub date");
        }
        return false;
    }

    private void removeServerSubscription(JSONObject subObject) {

        syncTrialRemoval(subObject);

        String orderId = "";
        try {
            JSONObject origJSONDecoded = new JSONObject((decodePassword((Preferences.getString("ORIGINAL_JSON")))));
            orderId = origJSONDecoded.getString("orderId");
        } catch (JSONException ignored) {
        }
        String today = syncDateFormat.format(new Date());


        String purchaseDate = today;
        if (!decodePassword(Preferences.getString("SUBSCRIPTION_PURCHASED_AT"))
                .equals(""))
            purchaseDate = decodePassword(Preferences.getString("SUBSCRIPTION_PURCHASED_AT"));

        String subId = orderId;
        if (orderId.equals("")) {
            subId = UUID.randomUUID().toString().replaceAll("-", "");
        }

        mSubHelper.syncSubscriptionObject(subId, decodePassword(Preferences.getString("SUBSCRIPTION_VALID_UNTIL")), purchaseDate);
    }

    private void replaceLocalSubscription(String valid_until, String type, String purchased_at, String platform_source) {
        Preferences.putString("SUBSCRIPTION_VALID_UNTIL", encodePassword(valid_until));
        Preferences.putString("SUBSCRIPTION_PURCHASED_AT", encodePassword(purchased_at));
        Preferences.putString("ORIGINAL_JSON", encodePassword("abcd"));
        Preferences.putString("SUBSCRIPTION_TYPE", encodePassword(type));
        Preferences.putString("SUB_ORIGIN", platform_source);

        // recalculate the stats
        GeneratorMath algorithm = new GeneratorMath(this);
        algorithm.calculateStateAndNextDate();
    }
    private void manageSocial(JSONObject content, String type) {

        String pending_requests = Preferences.getString("USER_LOGIN") +
                "_" + "PENDING_FRIENDS_REQUESTS";
        String pending_messages = Preferences.getString("USER_LOGIN") +
                "_" + "PENDING_FRIENDS_MESSAGES";
        String friends_list = Preferences.getString("USER_LOGIN") +
                "_" + "FRIENDS_LIST";

        String deleted = "";
        try {
            deleted = content.getString("deleted_at");
        }
        catch (JSONException ignored) { }

        try {
            if (!deleted.equals("")) {
                // message has been deleted, so remove it from our local cache.
                JSONArray pending_messages_array = new JSONArray(Preferences.getString(pending_messages, new JSONArray().toString()));
                JSONArray new_pending_messages = new JSONArray();
                // re-create the array list without getting this item
                for (int k = 0; k < pending_messages_array.length(); k++) {
                    JSONObject current = ((JSONObject) pending_messages_array.get(k));
                    if (current.getString("id").equals(content.getString("id"))) {
                        continue;
                    }
                    else {
                        new_pending_messages.put(current);
                    }
                }
                Preferences.putString(pending_messages, new_pending_messages.toString());

                JSONArray friends_array = new JSONArray(Preferences.getString(friends_list, new JSONArray().toString()));
                JSONArray new_friends_array = new JSONArray();
                 // re-create the array list without getting this item

                for (int k = 0; k < friends_array.length(); k++) {
                    JSONObject current = ((JSONObject) friends_array.get(k));
                    if (current.getString("id").equals(content.getString("id"))) {
                        continue;
                    }
                    else {
                        new_friends_array.put(current);
                    }
                }

                Preferences.putString(friends_list, new_friends_array.toString());
            }
            else  {
                if (content.getString("type").equals("workout_share")) {
                    Preferences.putBoolean(Preferences.getString("USER_LOGIN") + "_HAS_SHARED_WORKOUT", true);
                }
                else {
                    if (type.equals("message")) {
                        Logging.debug("FP_SYNC", "Message in manage social");
                        String hasFriendRequestKey = Preferences.getString("USER_LOGIN") + "_HAS_FRIEND_REQUEST";
                        JSONArray friends_requests = new JSONArray(Preferences.getString(pending_requests, new JSONArray().toString()));
                        JSONArray new_friends_requests = new JSONArray();
                        String currentMessageToken = content.getString("token");

                        if (content.getString("type").equals("request_rejected")) {
                            for (int j = 0; j < friends_requests.length(); j++) {
                                // keep every request except the rejected one
                                String requestToken = ((JSONObject) friends_requests.get(j)).getString("token");
                                Log.e("TEST", requestToken);
                                Log.e("TEST", currentMessageToken);
                                if (!currentMessageToken.equals(requestToken)) {
                                    // if message doesn't match, it should be kept.
                                    Log.e("TEST", "Adding with token " + requestToken);
                                    new_friends_requests.put(friends_requests.get(j));
                                }
                            }
                            Preferences.putString(pending_requests, new_friends_requests.toString());
                        } else {
                            Preferences.putBoolean(hasFriendRequestKey, true);
                            String individualType = (content.getString("type").equals("trainer_request")) ? "trainer" : ((content.getString("type").equals("customer_request")) ? "customer" : "friend");

                            String name = "";
                            try {
                                name = content.getString("firstname");
                            } catch (JSONException ignored) {
                            }
                            try {
                                name += " " + content.getString("lastname");
                            } catch (JSONException ignored) {
                            }

                            String avatar = "";
                            try {
                                avatar = ((JSONObject) (content.get("from"))).getString("avatar");
                            } catch (JSONException ignored) {
                            }


                            JSONObject individualMessageJson = new JSONObject();
                            individualMessageJson.put("email", ((JSONObject) (content.get("from")))
                                    .getString("email"));
                            individualMessageJson.put("type", individualType);
                            individualMessageJson.put("status", "received");
                            individualMessageJson.put("id", content.getString("id"));
                            individualMessageJson.put("token", content.getString("token"));
                            if (!name.equals("")) {
                                individualMessageJson.put("name", name);
                            }
                            if (!avatar.equals("")) {
                                individualMessageJson.put("avatar", avatar);
                            }



                            friends_requests.put(individualMessageJson);
                            Preferences.putString(pending_messages, friends_requests.toString());
                        }
                    } else if (type.equals("relation")) {

                        // the request needs to be removed from pending requests
                        JSONArray requests = new JSONArray(Preferences.getString(pending_requests, new JSONArray().toString()));
                        JSONArray new_requests = new JSONArray();
                        for (int j = 0; j < requests.length(); j++) {
                            // keep every request that is not from this sender
                            JSONObject request = (JSONObject) requests.get(j);
                            if (!request.getString("email").equals(((JSONObject) (content.get("from")))
                                    .getString("email"))) {
                                // if message doesn't match, it should be kept.
                                new_requests.put(requests.get(j));
                            }
                        }
                        Preferences.putString(pending_requests, new_requests.toString());

                        JSONArray friends = new JSONArray(Preferences.getString(friends_list, new JSONArray().toString()));

                        String individualType = (content.getString("type").equals("trainer")) ?
                                "trainer" : (
                                (content.getString("type").equals("customer")) ?
                                        "customer" : "friend"
                        );

                        String name = "";
                        try {
                            name = ((JSONObject) (content.get("from"))).getString("first-name");
                        } catch (JSONException ignored) {
                        }
                        try {
                            name += " " + ((JSONObject) (content.get("from")))
                                    .getString("last-name");
                        } catch (JSONException ignored) {
                        }
                        String avatar = "";
                        try {
                            avatar = ((JSONObject) (content.get("from"))).getString("avatar");
                        } catch (JSONException ignored) {
                        }

                        JSONObject individualMessageJson = new JSONObject();
                        individualMessageJson.put("email", ((JSONObject) (content.get("from")))
                                .getString("email"));
                        individualMessageJson.put("type", individualType);
                        individualMessageJson.put("status", "complete");
                        individualMessageJson.put("id", content.getString("id"));
                        if (!name.equals("")) {
                            individualMessageJson.put("name", name);
                        }
                        if (!avatar.equals("")) {
                            individualMessageJson.put("avatar", avatar);
                        }

                        // replace the entry if we are already friends with this person,
                        // avoiding duplicated friends.
                        boolean notExist = true;
                        for (int i = 0; i < friends.length(); i++) {
                            if (((JSONObject) (friends.get(i)))
                                    .getString("email")
                                    .equals(((JSONObject) (content.get("from")))
                                            .getString("email"))) {
                                friends.put(i, individualMessageJson);
                                Preferences.putString(friends_list, friends.toString());
                                notExist = false;
                                break;
                            }
                        }
                        if (notExist) {
                            friends.put(individualMessageJson);
                            Preferences.putString(friends_list, friends.toString());
                        }
                    }
                }
            }
        }
        catch (JSONException err) {
            err.printStackTrace();
        }
    }

}
