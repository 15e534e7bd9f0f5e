/*
 * Runs the sign-up form: it checks that every field is filled and that both passwords match, then
 * posts the data with Retrofit. On a success code it signs in at once with the same username and
 * password, stores the session through User, and swaps itself for CommentFragment. Skip opens
 * CommentFragment directly, and the register link goes back through the activity. The progress bar
 * and the root view are shared between the form code and the asynchronous callbacks, which check
 * isAdded before they touch the screen.
 */
package th.go.evnotor.sbt.android;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import th.go.evnotor.sbt.android.models.User;

public class RegisterFragment extends Fragment {

    /**
     * Root view from onCreateView; the callbacks attach their Snackbars to it.
     */
    View mView;
    /**
     * Spinner shown while the sign-up call runs; both sign-up callbacks hide it again.
     */
    ProgressBar pg;

    public static RegisterFragment newInstance() {
            return new RegisterFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A sign-in that finished while the app was in the background moves on now.
        if (new User(getActivity()).isSignIn()) {
            openCommentFragment();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView =  inflater.inflate(R.layout.fragment_register, container, false);

        init();
        setCurDate();
        return mView;
    }

    private void init() {
        // The two password layouts get the font by hand; the typeface set on a TextInputLayout
        // styles its floating hint.
        TextInputLayout passLO = (TextInputLayout) mView.findViewById(R.id.inputLayoutPass);
        TextInputLayout repassLO = (TextInputLayout) mView.findViewById(R.id.inputLayoutRePass);

        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Kanit-Light.ttf");
        passLO.setTypeface(font);
        repassLO.setTypeface(font);

        pg = (ProgressBar) mView.findViewById(R.id.progress);
        final EditText user = (EditText) mView.findViewById(R.id.username);
        final EditText pass = (EditText) mView.findViewById(R.id.password);
        final EditText repass = (EditText) mView.findViewById(R.id.re_password);
        final EditText firstname = (EditText) mView.findViewById(R.id.firstname);
        final EditText lastname = (EditText) mView.findViewById(R.id.lastname);
        final EditText phone_no = (EditText) mView.findViewById(R.id.phone);
        final EditText email = (EditText) mView.findViewById(R.id.email);

        TextView submit = (TextView) mView.findViewById(R.id.submit);
        TextView register = (TextView) mView.findViewById(R.id.register);
        TextView skip = (TextView) mView.findViewById(R.id.skip);

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard(getActivity());
                signup(user, pass, repass, firstname, lastname, phone_no, email);
            }
        });

        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts as a back press, so the screen underneath this one is shown again.
                getActivity().onBackPressed();
            }
        });

        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCommentFragment();
            }
        });
    }

    /**
     * The pop removes the top back-stack entry. The replace then puts CommentFragment in
     * main_container without adding a back-stack entry, so back does not return to this form.
     */
    private void openCommentFragment() {
        getActivity().getSupportFragmentManager().popBackStack();
        CommentFragment fragment = CommentFragment.newInstance();
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.main_container, fragment)
                .commit();
    }

    /**
     * Every rule is checked, so all the fields that fail get an error at once. focusView keeps
     * only the last field that failed, in the order checked. For example, with an empty username
     * and an empty email, the focus goes to the email field.
     */
    private void signup(final EditText user, EditText pass, EditText repass, EditText first, EditText last, EditText phone, EditText email) {
        final String userstr =  user.getText().toString();
        final String passstr =  pass.getText().toString();
        String repassstr =   repass.getText().toString();
        String firststr =   first.getText().toString();
        String laststr =   last.getText().toString();
        String phonestr =   phone.getText().toString();
        final String emailstr =  email.getText().toString();

        boolean cancel = false;
        View  focusView = null;

        if (userstr.equals("")) {
            cancel = true;
            focusView = user;
            user.setError("กรุณากรอกชื่อผู้ใช้");
        }

        if (passstr.equals("")) {
            cancel = true;
            focusView = pass;
            pass.setError("กรุณากรอกรหัสผ่าน");
        }

        if (repassstr.equals("")) {
            cancel = true;
            focusView = repass;
            repass.setError("กรุณากรอกยืนยันรหัสผ่าน");
        }

        // This check runs after the empty check and can overwrite its error. If the password is
        // "ab" and the confirmation is empty, the field shows the mismatch message. If both are
        // empty they are equal, and only the empty-field error stays.
        if (!repassstr.equals(passstr)) {
            cancel = true;
            focusView = repass;
            repass.setError("รหัสผ่านไม่ตรงกัน");
        }

        if (firststr.equals("")) {
            cancel = true;
            focusView = first;
            first.setError("กรุณากรอกชื่อ");
        }

        if (laststr.equals("")) {
            cancel = true;
            focusView = last;
            last.setError("กรุณากรอกชื่อสกุล");
        }

        if (phonestr.equals("")) {
            cancel = true;
            focusView = phone;
            phone.setError("กรุณากรอกหมายเลขโทรศัพท์");
        }

        if (emailstr.equals("")) {
            cancel = true;
            focusView = email;
            email.setError("กรุณากรอกอีเมลแอดเดรส");
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            pg.setVisibility(View.VISIBLE);
            // A new Retrofit client is built on each submit, using the host string resource as its
            // base URL and Gson to turn the JSON body into User.Response.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(getString(R.string.host))
                    .addConverterFactory(GsonConverterFactory.create(new Gson()))
                    .build();

            User.Service service  = retrofit.create(User.Service.class);
            Call<User.Response> res_in = service.signup(new User.RegisterReq(userstr, passstr, emailstr, phonestr, firststr, laststr));

            res_in.enqueue(new Callback<User.Response>() {
                @Override
                public void onResponse(Call<User.Response> call, Response<User.Response> response) {
                    // The spinner is hidden before the isAdded check, so it stops even when the
                    // answer comes after the user has left.
                    pg.setVisibility(View.GONE);
                    // Once the user has left this screen, the answer is dropped.
                    if (!isAdded()) {
                        return;
                    }
                    if (response.body() == null) {
                        Snackbar.make(mView, "ไม่สามารถเชื่อมต่อเซิร์ฟเวอร์ได้", Snackbar.LENGTH_SHORT).show();
                        return;
                    }
                    // Code 1 means the account was made and leads straight into login. Code 303
                    // marks the username as taken on its own field. Any other code shows the
                    // server's message as it is.
                    if(response.body().code == 1) {
                        Snackbar.make(mView, "ลงทะเบียนสำเร็จ", Snackbar.LENGTH_SHORT).show();
                        login(userstr, passstr);
                    } else if (response.body().code == 303) {
                        user.setError("มีชื่อผู้ใช้นี้อยู่แล้ว");
                        user.requestFocus();
                    } else {
                        Snackbar.make(mView, response.body().message, Snackbar.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<User.Response> call, Throwable t) {
                    pg.setVisibility(View.GONE);
                    Snackbar.make(mView, "ไม่สามารถเชื่อมต่อเซิร์ฟเวอร์ได้", Snackbar.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Signs in with the credentials that were just registered, so the user does not type them
     * again; a failed sign-in leaves them on this form.
     */
    private void login(String userstr, String passstr) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getString(R.string.host))
                .addConverterFactory(GsonConverterFactory.create(new Gson()))
                .build();

        User.Service service  = retrofit.create(User.Service.class);
        Call<User.SignInRes> res_in = service.signin(new User.SignInReq(userstr, passstr));

        res_in.enqueue(new Callback<User.SignInRes>() {
            @Override
            public void onResponse(Call<User.SignInRes> call, Response<User.SignInRes> response) {
                // Any other result, including a null body, shows nothing. Only a success stores
                // the session and leaves this screen, and only while the user is on it. While the
                // app's state is saved no screen can be changed, so onResume leaves instead.
                if(response.body() != null && response.body().code == 1 && isAdded()) {
                   User session = new User(getActivity());
                   session.create(response.body());
                   if (!isStateSaved()) {
                       openCommentFragment();
                   }
                }
            }

            @Override
            public void onFailure(Call<User.SignInRes> call, Throwable t) {
                Snackbar.make(mView, "ไม่สามารถเชื่อมต่อเซิร์ฟเวอร์ได้", Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The pattern ends with the era label and a space, and the number is appended after
     * formatting. For a Gregorian year of 2024 the text ends in 2567.
     */
    private void setCurDate() {
        TextView date = (TextView) mView.findViewById(R.id.date);
        SimpleDateFormat sdf = new SimpleDateFormat("EEEEที่ dd MMMM พ.ศ. ", new Locale("th","TH"));
        Calendar c =  new GregorianCalendar(new Locale("th","TH"));
        int year = c.get(Calendar.YEAR) + 543;

        date.setText(sdf.format(c.getTime())+year);
    }

    /**
     * Runs before sign-up so the keyboard does not cover the spinner or the Snackbar. If nothing
     * has focus, the exception is swallowed and nothing happens.
     */
    public static void hideSoftKeyboard(Activity activity) {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
        }
    }
}
