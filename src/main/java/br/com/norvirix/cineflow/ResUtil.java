/*
 * Holds process-wide helpers behind a static instance: the application context for resources, one
 * private SharedPreferences file and an in-memory log capped at 50 entries. init must run before
 * getInstance, which otherwise returns null; calling init again replaces the instance and starts
 * an empty log. Preference writes use commit, so they finish before the call returns.
 */
package br.com.norvirix.cineflow;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class ResUtil {

    private static ResUtil mInstance;
    public Context mContext;
    private static SharedPreferences mSharedPreferences;
    public ArrayList<LogItem> log = new ArrayList<>();
    public final int logLimit = 50;

    private ResUtil(Context context) {
        mContext = context;
    }

    public static void init(Context context) {
        // The application context is kept instead of the caller's, so the singleton does not hold
        // an Activity.
        mInstance = new ResUtil(context.getApplicationContext());
        mSharedPreferences = context.getSharedPreferences(
                context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    public void log(String cFragment, String type, String message) {
        LogItem li = new LogItem();
        li.cFragment = cFragment;
        li.message = message;
        li.moment = new Date();
        li.type = type;
        this.log.add(li);
        // On the 51st add, the oldest entry at index 0 is removed, keeping the list at 50.
        if (this.log.size() > this.logLimit) {
            this.log.remove(0);
        }
    }

    public static ResUtil getInstance() {
        return mInstance;
    }

    public String getString(int id) {
        return mContext.getString(id);
    }

    public Drawable getDrawable(int id) {
        return ContextCompat.getDrawable(mContext, id);
    }

    public SharedPreferences getSharedPreferences() {
        return mSharedPreferences;
    }

    public String getPref(String key, String defValue) {
        return mSharedPreferences.getString(key, defValue);
    }

    public void writePref(String key, String value) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public Set<String> getMultiPref(String key) {
        // A missing key yields a new empty set.
        return mSharedPreferences.getStringSet(key, new HashSet<String>());
    }

    public String getMultiPrefConcat(String key) {
        Set<String> set = getMultiPref(key);
        String concat = TextUtils.join("; ", set);
        // An empty or missing set gives the placeholder text; values a and b give "a; b".
        if (concat.length() > 0) {
            return concat;
        }
        return "Não configurado.";
    }

    public void writeMultiPref(String key, Set<String> value) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putStringSet(key, value);
        editor.commit();
    }

}
