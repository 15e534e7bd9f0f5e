/*
 * Serves both as the user record returned by sign-in and as a session store over the private
 * LoginData SharedPreferences file. Only the Context constructor sets up pref and editor, so every
 * storage method needs an instance built with it. Writers call commit, which writes synchronously.
 * Readers treat a missing value as an empty string and then return empty collections or report
 * signed-out. Nested classes give the request and response bodies for the sign-in, registration
 * and feedback endpoints.
 */
package th.go.evnotor.sbt.android.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class User {
    public int id = 0;
    public String username = "";
    public String email = "";
    public String name = "";
    public String phone_no = "";
    public boolean admin = false;

    Context mContext;


    private static int PRIVATE_MODE = Context.MODE_PRIVATE;
    private static String PREF_NAME = "LoginData";
    private static String TOKEN_NAME = "token";
    private static String USER_NAME = "username";
    private static String NAME_NAME = "name";
    private static String ID_NAME = "id";
    private static String EMAIL_NAME = "email";
    private static String PHONE_NAME = "phone";
    SharedPreferences pref;
    SharedPreferences.Editor editor;

    public User() {
    }

    public User(Context context) {
        mContext = context;
        // Every User built from a context opens the same LoginData file, so all of them read and
        // write the same stored values.
        pref = mContext.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }

    public void clear() {
        // Removes every key in the file, including subscribeData and favStation, not only the
        // sign-in fields.
        editor.clear();
        editor.commit();
    }

    /**
     * Replaces only the token and leaves the other stored user fields as they were.
     */
    public void create(String bearer) {
        editor.putString(TOKEN_NAME, bearer);
        editor.commit();
    }

    public void create(SignInRes data) {
        // Stores the token and five user fields; admin is not stored. data.user must be non-null
        // or these lines throw before anything is committed.
        editor.putString(TOKEN_NAME, data.access_token);
        editor.putInt(ID_NAME, data.user.id);
        editor.putString(USER_NAME, data.user.username);
        editor.putString(NAME_NAME, data.user.name);
        editor.putString(EMAIL_NAME, data.user.email);
        editor.putString(PHONE_NAME, data.user.phone_no);

        editor.commit();
    }

    public void setSubscribe(Subscribe obj) {
        // The whole Subscribe list is serialised into one JSON string, replacing any previous
        // value.
        editor.putString("subscribeData", new Gson().toJson(obj));
        editor.commit();
    }

    public void setFavStation(List<Integer> obj) {
        editor.putString("favStation", new Gson().toJson(obj));
        editor.commit();
    }

    public Subscribe getSubscribe() {
        String sobj = pref.getString("subscribeData", "");
        // An empty string means nothing was stored, so a fresh empty Subscribe is returned instead
        // of parsing.
        return sobj.equals("") ? new Subscribe() : new Gson().fromJson(sobj, Subscribe.class);
    }

    public List getFavStation() {
        String sobj = pref.getString("favStation", "");
        // The TypeToken keeps the element type, so Gson builds Integer elements. The raw List
        // return type leaves callers to cast.
        Type listType = new TypeToken<ArrayList<Integer>>() {
        }.getType();
        return sobj.equals("") ? new ArrayList() : new Gson().fromJson(sobj, listType);
    }

    public String getToken() {
        return pref.getString(TOKEN_NAME, "");
    }

    public String getName() {
        return pref.getString(NAME_NAME, "");
    }

    public String getEmail() {
        return pref.getString(EMAIL_NAME, "");
    }
    public String getPhone() {
        return pref.getString(PHONE_NAME, "");
    }


    /**
     * Signed in only means a non-empty token is stored; the token is not checked against the
     * server here.
     */
    public boolean isSignIn() {
        String token = pref.getString(TOKEN_NAME, "");
        return !token.equals("");
    }

    /**
     * Body for sign-in. Like every request body here, it sends is_mobile as 1.
     */
    public static class SignInReq {
        int is_mobile = 1;
        String username;
        String password;

        public SignInReq(String username, String password) {
            this.username = username;
            this.password = password;
        }
    }

    public static class FeedbackReq {
        int is_mobile = 1;
        public String comment;
        public String firstname;
        public String phone_no;
        public String email;

        public FeedbackReq(String comment, String firstname, String phone_no, String email) {
            this.comment = comment;
            this.firstname = firstname;
            this.phone_no = phone_no;
            this.email = email;
        }
    }

    /**
     * Feedback body for a signed-in user that sends the token instead of name and contact fields;
     * it posts to the same endpoint as FeedbackReq.
     */
    public static class FeedbackReq2 {
        int is_mobile = 1;
        public String comment;
        public String token;

        public FeedbackReq2(String comment, String token) {
            this.comment = comment;
            this.token = token;
        }
    }

    public static class RegisterReq {
        int is_mobile = 1;
        public String username;
        public String password;
        public String email;
        public String phone_no;
        public String firstname;
        public String lastname;

        public RegisterReq(String username, String password, String email, String phone_no, String firstname, String lastname) {
            this.username = username;
            this.password = password;
            this.email = email;
            this.phone_no = phone_no;
            this.firstname = firstname;
            this.lastname = lastname;
        }
    }

    /**
     * Sign-in response; create(SignInRes) copies its access_token and the nested user's fields
     * into storage.
     */
    public class SignInRes {
        public String access_token;
        public int code;
        public int expires_in;
        public String message;
        public String refresh_token;
        public String token_type;
        public String token_version;
        public User user;
    }

    public class Response {
        public int code;
        public int id;
        public String message;
    }

    /**
     * The two comment overloads share one path and differ only in body type.
     */
    public interface Service {
        @POST("/user/signin")
        Call<SignInRes> signin(@Body SignInReq signIn);

        @POST("/user/guest/add")
        Call<Response> signup(@Body RegisterReq data);

        @POST("/feedback/insert")
        Call<Response> comment(@Body FeedbackReq data);

        @POST("/feedback/insert")
        Call<Response> comment(@Body FeedbackReq2 data);
    }
}
