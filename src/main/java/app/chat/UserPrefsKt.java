/*
 * Stores four user values, the avatar, id, name and score, in one private preferences file. It
 * reads them back with fixed fallbacks: "." for the strings and 0 for the numbers. Each getter
 * checks contains first, so a missing key yields its fallback. addScore builds on getScore and
 * saveScore.
 */
package app.chat;

import android.content.Context;
import android.content.SharedPreferences;

public final class UserPrefsKt {

    public static final String getUserAvatar(Context context) {
        SharedPreferences appPref = context.getSharedPreferences("user_name", Context.MODE_PRIVATE);
        return appPref.contains("user_name_user_avatar") ? appPref.getString("user_name_user_avatar", ".") : ".";
    }

    public static final int getUserId(Context context) {
        SharedPreferences appPref = context.getSharedPreferences("user_name", Context.MODE_PRIVATE);
        return appPref.contains("user_name_user_id") ? appPref.getInt("user_name_user_id", 0) : 0;
    }

    public static final String getUserName(Context context) {
        SharedPreferences appPref = context.getSharedPreferences("user_name", Context.MODE_PRIVATE);
        return appPref.contains("user_name_user_name") ? appPref.getString("user_name_user_name", ".") : ".";
    }

    public static final int getScore(Context context) {
        SharedPreferences appPref = context.getSharedPreferences("user_name", Context.MODE_PRIVATE);
        return appPref.contains("user_name_score") ? appPref.getInt("user_name_score", 0) : 0;
    }

    public static final void saveUserAvatar(Context context, String userAvatar) {
        SharedPreferences.Editor editor = context.getSharedPreferences("user_name", Context.MODE_PRIVATE).edit();
        editor.putString("user_name_user_avatar", userAvatar);
        // commit writes synchronously on the calling thread and returns whether it succeeded; that
        // result is ignored here, as in the other save methods.
        editor.commit();
    }

    public static final void saveUserId(Context context, int userId) {
        SharedPreferences.Editor editor = context.getSharedPreferences("user_name", Context.MODE_PRIVATE).edit();
        editor.putInt("user_name_user_id", userId);
        editor.commit();
    }

    public static final void saveUserName(Context context, String userName) {
        SharedPreferences.Editor editor = context.getSharedPreferences("user_name", Context.MODE_PRIVATE).edit();
        editor.putString("user_name_user_name", userName);
        editor.commit();
    }

    public static final void saveScore(Context context, int score) {
        SharedPreferences.Editor editor = context.getSharedPreferences("user_name", Context.MODE_PRIVATE).edit();
        editor.putInt("user_name_score", score);
        editor.commit();
    }

    public static final void addScore(Context context, int score) {
        // Adds to the stored total. For example, with 10 saved, addScore(context, 5) stores 15,
        // and a negative argument subtracts. A missing score counts as 0, so the first call stores
        // the argument itself. A sum past Integer.MAX_VALUE wraps to a negative value.
        saveScore(context, getScore(context) + score);
    }
}
