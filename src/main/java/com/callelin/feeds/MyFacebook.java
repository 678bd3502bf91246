/*
 * Wraps one shared Facebook session for the app: it restores a stored login, caches the user's
 * profile and the permissions granted, and posts, fetches or logs out through the Graph API. `get`
 * builds the single instance, and its constructor starts background fetches of the profile and
 * permission list when a valid session exists and `Con` reports `canDl`. `post`, `login` and
 * `logout` drive dialogs on an Activity and report through the listener classes at the end. Every
 * path that sees a Facebook error passes it to `isAuthError`, which drops the token and the stored
 * session on an OAuth failure. `isSessionValid(perm)` relies on the permission list having
 * arrived.
 */
package com.callelin.feeds;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.widget.EditText;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.AsyncFacebookRunner.RequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.Facebook.ServiceListener;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFacebook {

    private static final String APP_ID = "YOUR_FACEBOOK_APP_ID";

    public static final String PERM_PUBLISH_STREAM = "publish_stream";
    private static final String SP_KEY_FB_ME_JSON_STR = "SP_KEY_FB_ME_ID";
    private static final String SP_KEY_FB_ME_ICON = "SP_KEY_FB_ME_ICON";

    private static final String SP_KEY_FB_FEED_REMOVED = "SP_KEY_FB_FEED_REMOVED";

    /**
     * Single shared instance, created on the first call to `get` and kept for the life of the
     * process.
     */
    private static MyFacebook ref;

    /**
     * Synchronized so two threads calling at once cannot build two instances. The context is used
     * only by the constructor on that first call; later contexts are ignored.
     */
    public static final synchronized MyFacebook get(Context context) {
        if (ref == null) ref = new MyFacebook(context);

        return ref;
    }

    public FbProfile me;
    public boolean feedRemoved;

    /**
     * Holds the first object of the "data" array from "me/permissions", whose keys are permission
     * names. It stays empty until that request completes, so until then `isSessionValid` with a
     * non-empty permission array returns false.
     */
    private JSONObject permHave = new JSONObject();

    private Facebook facebook = new Facebook(APP_ID);

    private MyFacebook(final Context context) {
        // Restores the saved token before the `isSessionValid` checks below, which depend on it.
        SessionStore.restore(facebook, context);

        final SharedPreferences sp = context.getSharedPreferences("CelebPref", Context.MODE_PRIVATE);
        feedRemoved = sp.getBoolean(SP_KEY_FB_FEED_REMOVED, false);

        // A cached profile is rebuilt from the stored JSON text. If the text fails to parse, `me`
        // stays null and the fetch below is tried again.
        String meJsonStr = sp.getString(SP_KEY_FB_ME_JSON_STR, null);
        if (meJsonStr != null) {
            try {
                me = new FbProfile(meJsonStr);
                me.imgUrl = sp.getString(SP_KEY_FB_ME_ICON, null);
            } catch (JSONException e) {
            } catch (FacebookError e) {
            }
        }

        // The profile is fetched again when it is missing or has no image URL, but only with a
        // valid session and when `Con` allows downloads.
        if ((me == null || me.imgUrl == null) && facebook.isSessionValid() && Con.getInstance(context).canDl(context)) {
            updateMe(context, sp);
        }
        if (facebook.isSessionValid() && Con.getInstance(context).canDl(context))
            updatePermissions(context);
    }

    /**
     * Asynchronous: it returns at once, and `permHave` is replaced later on the runner's thread.
     * Network failures are ignored, leaving the previous permission object in place.
     */
    private void updatePermissions(final Context context) {
        AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(facebook);
        asyncRunner.request("me/permissions", new RequestListener() {
            @Override
            public void onMalformedURLException(MalformedURLException e, Object state) {
            }

            @Override
            public void onIOException(IOException e, Object state) {
            }

            @Override
            public void onFileNotFoundException(FileNotFoundException e, Object state) {
            }

            @Override
            public void onFacebookError(FacebookError e, Object state) {
                isAuthError(e, context);
            }

            @Override
            public void onComplete(String response, Object state) {
                try {
                    permHave = Util.parseJson(response).getJSONArray("data").getJSONObject(0);
                } catch (JSONException e) {
                } catch (FacebookError e) {
                }
            }
        });
    }

    /**
     * A null `perm` checks only the token. Otherwise every name must be a key of `permHave`. For
     * example, a request for {"publish_stream"} against a stored {"read_stream":1} returns false.
     */
    public boolean isSessionValid(String[] perm) {
        boolean rv = false;
        if (facebook.isSessionValid()) {
            rv = true;
            if (perm != null) {
                for (int i = 0; i < perm.length; i++) {
                    if (!permHave.has(perm[i])) {
                        rv = false;
                        break;
                    }
                }
            }
        }
        return rv;
    }

    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        facebook.authorizeCallback(requestCode, resultCode, data);
    }

    /**
     * Synchronous Graph request on the calling thread. A Facebook error first goes through
     * `isAuthError`, which may clear the session, and is then rethrown to the caller.
     */
    public JSONObject request(String graphPath, Bundle parameters, Context context) throws MalformedURLException, IOException, JSONException, FacebookError {
        try {
            return Util.parseJson(facebook.request(graphPath, parameters));
        } catch (FacebookError e) {
            isAuthError(e, context);
            throw e;
        }
    }

    public String getAccessToken() {
        return facebook.getAccessToken();
    }

    /**
     * Skipped entirely when downloads are not allowed. A successful refresh saves the new token at
     * once so a restart restores it.
     */
    public void extendAccessTokenIfNeeded(final Context context) {
        if (Con.getInstance(context).canDl(context))
            facebook.extendAccessTokenIfNeeded(context, new ServiceListener() {

                @Override
                public void onFacebookError(FacebookError e) {
                    isAuthError(e, context);
                }

                @Override
                public void onError(Error e) {
                }

                @Override
                public void onComplete(Bundle values) {
                    SessionStore.save(facebook, context);
                }
            });
    }

    /**
     * Passes a null state object, so the listener receives null as its `state` argument.
     */
    public void runAsync(String graphPath, Bundle parameters, String httpMethod, RequestListener listener) {
        AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(facebook);
        asyncRunner.request(graphPath, parameters, httpMethod, listener, null);
    }

    /**
     * Treats as an auth failure only an error with code 0 whose type equals "OAuthException" in
     * any letter case. In that case the in-memory token and the stored session are both cleared.
     * The "error" branch of `validateResponse` always builds code 0, so a response
     * {"error":{"type":"OAuthException",...}} qualifies, while the "error_code" branches never do
     * because they set the type to "".
     */
    public boolean isAuthError(FacebookError e, Context context) {
        boolean rv = false;
        if (e.getErrorCode() == 0 && "OAuthException".equalsIgnoreCase(e.getErrorType())) {
            if (facebook != null) {
                facebook.setAccessToken(null);
            }
            SessionStore.clear(context);
            rv = true;
        }

        return rv;
    }

    /**
     * Stores the raw response text together with the image URL found for the profile's "id". If
     * reading "id" fails, `me` is already the new profile without an image URL and nothing is
     * written to preferences.
     */
    private void updateMe(final Context context, final SharedPreferences sp) {
        AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(facebook);
        asyncRunner.request("me", new RequestListener() {

            @Override
            public void onMalformedURLException(MalformedURLException e, Object state) {
            }

            @Override
            public void onIOException(IOException e, Object state) {
            }

            @Override
            public void onFileNotFoundException(FileNotFoundException e, Object state) {
            }

            @Override
            public void onFacebookError(FacebookError e, Object state) {
                isAuthError(e, context);
            }

            @Override
            public void onComplete(String response, Object state) {
                try {
                    me = new FbProfile(response);
                    me.imgUrl = FacebookFriends.getImgUrl(context, me.jo.getLong("id"));
                    Editor e = sp.edit();
                    e.putString(SP_KEY_FB_ME_JSON_STR, response);
                    e.putString(SP_KEY_FB_ME_ICON, me.imgUrl);
                    e.commit();
                } catch (JSONException e) {
                } catch (FacebookError e) {
                }
            }
        });
    }

    /**
     * Updates the field and persists it under the key the constructor reads back on the next
     * start.
     */
    public void FeedRemoved(boolean feedRemoved, Context context) {
        this.feedRemoved = feedRemoved;
        final SharedPreferences sp = context.getSharedPreferences("CelebPref", Context.MODE_PRIVATE);
        Editor e = sp.edit();
        e.putBoolean(SP_KEY_FB_FEED_REMOVED, feedRemoved);
        e.commit();
    }

    /**
     * The spinner is not cancelable; only the `LogoutListener` callbacks dismiss it.
     */
    public void logout(final Activity activity, final CheckBoxPreference saveFacebookPassword) {
        final ProgressDialog pd = new ProgressDialog(activity);
        pd.setCancelable(false);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setMessage(activity.getString(R.string.dlg_loading));
        pd.show();

        AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(facebook);
        asyncRunner.logout(activity, new LogoutListener(activity, saveFacebookPassword, pd));
    }

    /**
     * A null permission array is replaced by an empty one, so the login asks for no extra
     * permissions.
     */
    public void login(String[] perms, final Activity activity, final Runnable runnable) {
        if (perms != null) {
            facebook.authorize(activity, perms, new LoginDialogListener(activity, runnable));
        } else {
            facebook.authorize(activity, new String[]{}, new LoginDialogListener(activity, runnable));
        }
    }

    /**
     * Builds the post from the activity's intent extras and the text field, then either posts at
     * once or logs in first. The runnable is run directly when "publish_stream" is already
     * granted. Otherwise it is passed to `login` and runs after a successful authorization.
     */
    public void post(final Activity activity) {
        final Runnable runnable = new Runnable() {
            public void run() {
                final Bundle bundle = new Bundle();
                final Intent intent = activity.getIntent();

                EditText et = (EditText) activity.findViewById(R.id.etFacebookPostUserText);

                // Without the text field the post carries no "message" parameter.
                if (et != null) {
                    bundle.putString("message", et.getText().toString());
                }
                // A missing "type" extra counts as a plain status post; any other unknown value
                // posts nothing and shows no dialog.
                switch (intent.getIntExtra("type", FacebookPost.TYPE_STATUS_POST)) {
                    case FacebookPost.TYPE_SHARE_STORY:
                        // The "picture" parameter is added only when an image extra exists, while
                        // link, name and description are always put, even when their extras are
                        // null.
                        if (intent.getStringExtra("image") != null)
                            bundle.putString("picture", intent.getStringExtra("image"));
                        bundle.putString("link", intent.getStringExtra("link"));
                        bundle.putString("name", intent.getStringExtra("headline"));
                        bundle.putString("description", intent.getStringExtra("synopsis"));
                        // falls through: a link post is published like a status update
                    case FacebookPost.TYPE_STATUS_POST: {
                        ProgressDialog pd = new ProgressDialog(activity);
                        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        pd.setMessage(activity.getString(R.string.dlg_loading));
                        pd.show();

                        AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(facebook);
                        // The listener keeps the bundle so the same post can be resent after a
                        // re-login.
                        asyncRunner.request("me/feed", bundle, "POST", new FacebookPostListener(activity, pd, bundle), null);
                        break;
                    }
                    default:
                        break;
                }
            }


        };

        // Publishing needs this permission, so an older session lacking it goes through login
        // again.
        String[] perm = new String[]{PERM_PUBLISH_STREAM};
        if (isSessionValid(perm)) {
            runnable.run();
        } else {
            login(perm, activity, runnable);
        }
    }

    /**
     * Refuses to send any request without a valid token, signalling this as an `IOException`. The
     * response must be a JSON array, and an error object in any element aborts the whole result.
     */
    public JSONArray getData(String graphPath, Bundle params, String httpMethod, Context context) throws FileNotFoundException, MalformedURLException, JSONException, IOException, FacebookError {
        if (isSessionValid(null)) {
            try {
                return parseJsonArray(facebook.request(graphPath, params, httpMethod));
            } catch (FacebookError e) {
                isAuthError(e, context);
                throw e;
            }
        } else {
            throw new IOException("Session is not valid!");
        }
    }

    /**
     * Parses a server response into a JSONArray and checks every element
     * for error fields, throwing a FacebookError if one is reported.
     */
    private static JSONArray parseJsonArray(String response) throws JSONException, FacebookError {
        // Validates elements in order, so the first element that carries an error decides which
        // `FacebookError` is thrown.
        JSONArray rv = new JSONArray(response);
        for (int i = 0; i < rv.length(); i++) {
            validateResponse(rv.getJSONObject(i));
        }

        return rv;
    }

    /**
     * Parses a server response and throws a FacebookError if it reports an error.
     */
    public static void validateResponse(String response) throws JSONException, FacebookError {
        JSONObject o = Util.parseJson(response);
        validateResponse(o);
    }

    /**
     * Checks are tried in order and the first match throws. For example,
     * {"error_code":"190","error_msg":"bad"} becomes FacebookError("bad", "", 190), since the
     * combined check comes before the one for "error_code" alone. A non-numeric "error_code" makes
     * `Integer.parseInt` throw `NumberFormatException` instead.
     */
    private static void validateResponse(JSONObject o) throws JSONException, FacebookError {
        if (o.has("error")) {
            JSONObject error = o.getJSONObject("error");
            throw new FacebookError(error.getString("message"), error.getString("type"), 0);
        }
        if (o.has("error_code") && o.has("error_msg")) {
            throw new FacebookError(o.getString("error_msg"), "", Integer.parseInt(o.getString("error_code")));
        }
        if (o.has("error_code")) {
            throw new FacebookError("request failed", "", Integer.parseInt(o.getString("error_code")));
        }
        if (o.has("error_msg")) {
            throw new FacebookError(o.getString("error_msg"));
        }
        if (o.has("error_reason")) {
            throw new FacebookError(o.getString("error_reason"));
        }
    }

    /**
     * Receives the result of the authorization dialog and, on success, runs the waiting action.
     * The `ProgressDialog` is present only when this listener is created by the re-login in
     * `FacebookPostListener`, so `onCancel` has nothing to dismiss after a plain `login`.
     */
    private final class LoginDialogListener implements DialogListener {
        private Activity activity;
        private Runnable runnable;
        private ProgressDialog pd;

        public LoginDialogListener(Activity activity, Runnable runnable, ProgressDialog pd) {
            this.activity = activity;
            this.runnable = runnable;
            this.pd = pd;
        }

        public LoginDialogListener(Activity activity, Runnable runnable) {
            this.activity = activity;
            this.runnable = runnable;
        }

        public void onComplete(Bundle values) {
            // Saving the session and starting the profile fetch happen on a separate thread.
            new Thread() {
                public void run() {
                    SessionStore.save(facebook, activity);

                    SharedPreferences sp = activity.getSharedPreferences("CelebPref", Context.MODE_PRIVATE);
                    updateMe(activity, sp);
                }
            }.start();
            // The permission fetch is only started here, and `runnable` runs right away without
            // waiting for it, so `permHave` may still be old when the action executes.
            updatePermissions(activity);

            runnable.run();
        }

        public void onFacebookError(FacebookError error) {
            activity.runOnUiThread(new ErrorAlert(activity, error));
        }

        public void onError(DialogError e) {
            activity.runOnUiThread(new ErrorAlert(activity, e));
        }

        public void onCancel() {
            if (pd != null) {
                pd.dismiss();
            }
        }
    }

    /**
     * Handles the reply to a "me/feed" POST. On success it dismisses the spinner and finishes the
     * activity; otherwise it shows an `ErrorAlert`, except in the OAuth case handled inside
     * `onComplete`.
     */
    private class FacebookPostListener implements RequestListener {

        private Activity activity;
        private ProgressDialog pd;
        private Bundle bundle;

        public FacebookPostListener(Activity activity, ProgressDialog pd, Bundle bundle) {
            this.activity = activity;
            this.pd = pd;
            this.bundle = bundle;
        }

        @Override
        public void onComplete(String response, Object state) {
            try {
                // A reply can arrive as success and still contain an error object, so it is
                // checked before the activity is closed.
                validateResponse(response);
                this.pd.dismiss();
                activity.finish();
            } catch (JSONException e) {
                pd.dismiss();
                activity.runOnUiThread(new ErrorAlert(activity, e));
            } catch (FacebookError e) {
                // On an OAuth failure the session has just been cleared, so the user is asked to
                // authorize again with "publish_stream". The retry sends the same bundle with this
                // same listener, so a repeated failure follows the same path again.
                if (isAuthError(e, activity)) {
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(facebook);
                            asyncRunner.request("me/feed", bundle, "POST", FacebookPostListener.this, null);
                        }
                    };
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            facebook.authorize(activity, new String[]{PERM_PUBLISH_STREAM}, new LoginDialogListener(activity, r, pd));
                        }
                    });
                    // Returns without dismissing, so the spinner stays up through the re-login.
                    // The `LoginDialogListener` gets it so that cancelling the dialog dismisses
                    // it.
                    return;
                }
                pd.dismiss();
                activity.runOnUiThread(new ErrorAlert(activity, e));
            }
        }

        @Override
        public void onFacebookError(FacebookError e, Object state) {
            pd.dismiss();
            activity.runOnUiThread(new ErrorAlert(activity, e));
        }

        @Override
        public void onFileNotFoundException(FileNotFoundException e, Object state) {
            pd.dismiss();
            activity.runOnUiThread(new ErrorAlert(activity, e));
        }

        @Override
        public void onIOException(IOException e, Object state) {
            pd.dismiss();
            activity.runOnUiThread(new ErrorAlert(activity, e));
        }

        @Override
        public void onMalformedURLException(MalformedURLException e, Object state) {
            pd.dismiss();
            activity.runOnUiThread(new ErrorAlert(activity, e));
        }
    }

    /**
     * Handles the logout request. On completion it clears the stored session, unchecks the given
     * preference and dismisses the spinner; on error it dismisses the spinner and shows the error.
     */
    private class LogoutListener implements RequestListener {
        private Activity activity;
        private ProgressDialog pd;
        private CheckBoxPreference saveFacebookPassword;

        public LogoutListener(Activity activity, CheckBoxPreference saveFacebookPassword, ProgressDialog pd) {
            this.activity = activity;
            this.pd = pd;
            this.saveFacebookPassword = saveFacebookPassword;
        }

        @Override
        public void onComplete(String response, Object state) {
            // Only the stored session is cleared here; the error paths below dismiss the progress
            // dialog and show the error.
            SessionStore.clear(activity);
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    saveFacebookPassword.setChecked(false);
                    pd.dismiss();
                }
            });
        }

        public void onIOException(IOException e, Object state) {
            pd.dismiss();
            activity.runOnUiThread(new ErrorAlert(activity, e));
        }

        public void onFileNotFoundException(FileNotFoundException e, Object state) {
            pd.dismiss();
            activity.runOnUiThread(new ErrorAlert(activity, e));
        }

        public void onMalformedURLException(MalformedURLException e, Object state) {
            pd.dismiss();
            activity.runOnUiThread(new ErrorAlert(activity, e));
        }

        public void onFacebookError(FacebookError e, Object state) {
            pd.dismiss();
            activity.runOnUiThread(new ErrorAlert(activity, e));
        }
    }

    /**
     * Holds the parsed "me" response. `imgUrl` is not part of that JSON; the code that creates the
     * profile fills it in separately.
     */
    public static class FbProfile {
        public JSONObject jo;
        public String imgUrl;

        public FbProfile(String str) throws JSONException, FacebookError {
            // `Util.parseJson` can throw `FacebookError` when the text describes an error, so a
            // profile is never built from an error reply.
            jo = Util.parseJson(str);
        }
    }

    /**
     * Builds and shows a one-button alert for a failure. It is posted with `runOnUiThread` because
     * listener callbacks arrive off the UI thread.
     */
    static class ErrorAlert implements Runnable {
        private Activity activity;
        private Throwable e;

        public ErrorAlert(Activity activity, Throwable e) {
            this.activity = activity;
            this.e = e;
        }

        public void run() {
            AlertDialog.Builder ad = new AlertDialog.Builder(activity);
            ad.setTitle(R.string.facebookpost_error);
            ad.setIcon(R.drawable.facebook_icon);
            if (e == null) {
                ad.setMessage("Unknown Facebook Error!");
            } else {
                if (e instanceof FacebookError) {
                    // Shows the error type, not its message text. For example, code 0 with type
                    // "OAuthException" reads "Error Code: 0, Error Message: OAuthException".
                    ad.setMessage("Error Code: " + ((FacebookError) e).getErrorCode() + ", Error Message: " + ((FacebookError) e).getErrorType());
                } else if (e instanceof IOException) {
                    ad.setMessage("Network Error -- " + e.getMessage());
                } else {
                    ad.setMessage(e.getMessage());
                }
            }
            ad.setNegativeButton(R.string.btn_ok, null);
            ad.show();
        }
    }
}
