/*
 * Shows a dated feedback form. A guest fills in name, phone, email and comment; for a signed-in
 * user the stored profile fills and locks the first three, so only the comment is typed. Submit
 * picks one of two sentComment overloads by sign-in state at click time. Each overload validates
 * its fields, builds a Retrofit client for the host string resource, posts asynchronously and
 * reports the result in a Snackbar, with the progress bar shown while the request runs. After a
 * signed-in success the form is left through the activity's back handling, either at once or,
 * through the leave flag, in the next onResume; logout clears the session and swaps in the member
 * login screen.
 */
package th.go.evnotor.sbt.android;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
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

public class CommentFragment extends Fragment {

    /**
     * Root view inflated in onCreateView. Every findViewById lookup and every Snackbar in this
     * class uses it, so init and setCurDate must run after it is set.
     */
    View mView;
    ProgressBar pg;
    /**
     * Session created in init. The submit listener checks isSignIn on it at click time, and the
     * signed-in overload sends its token.
     */
    User user;
    // Set when a signed-in comment was sent while the app was in the background; onResume then
    // leaves the form.
    boolean leave;

    public static CommentFragment newInstance() {
        CommentFragment fragment = new CommentFragment();
        return fragment;
    }

    public CommentFragment() {
        // Required empty public constructor
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before leaving, so one success saved while in the background causes
        // only one back step.
        if (leave) {
            leave = false;
            getActivity().onBackPressed();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_comment, container, false);

        // init and setCurDate read views from mView, so both must follow the inflate.
        init();
        setCurDate();

        return mView;
    }

    private void init(){
        pg = (ProgressBar)mView.findViewById(R.id.progress);

        final EditText name = (EditText)mView.findViewById(R.id.name);
        final EditText tel = (EditText)mView.findViewById(R.id.tel);
        final EditText email = (EditText)mView.findViewById(R.id.email);
        final EditText comment = (EditText)mView.findViewById(R.id.comment);
        final Button clr_name = (Button)mView.findViewById(R.id.clear_name);
        final Button clr_tel = (Button)mView.findViewById(R.id.clear_tel);
        final Button clr_email = (Button)mView.findViewById(R.id.clear_email);
        final Button clr_comment = (Button)mView.findViewById(R.id.clear_comment);
        TextView submit = (TextView)mView.findViewById(R.id.submit);
        TextView logout = (TextView)mView.findViewById(R.id.logout);

        user = new User(getActivity());
        // When signed in, profile values are copied in and the three fields are disabled, and
        // their clear buttons get no listener. A guest gets listeners on all three. The comment
        // field gets one in both cases.
        if(user != null && user.isSignIn()){
            name.setText(user.getName());
            tel.setText(user.getPhone());
            email.setText(user.getEmail());
            name.setEnabled(false);
            tel.setEnabled(false);
            email.setEnabled(false);

            logout.setVisibility(View.VISIBLE);

        }else{
            setTextListener(name,clr_name);
            setTextListener(tel,clr_tel);
            setTextListener(email,clr_email);
        }

        setTextListener(comment,clr_comment);

        // Clears the session, then reuses the MemberFragment that MainActivity tagged. Its
        // currentFragment is reset so it shows the login rather than a sub-screen, and the swap is
        // pushed onto the back stack.
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                user.clear();
                MemberFragment fragment = null;
                try{
                    fragment = (MemberFragment)getActivity().getSupportFragmentManager().findFragmentByTag("MemberFragment");
                    fragment.currentFragment = null;
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.main_container, fragment)
                            .addToBackStack(null)
                            .commit();
                }catch (Exception e){

                    // Reached when the tag lookup found nothing and the field write on null threw,
                    // or when the swap itself failed. A fresh instance is added under the tag
                    // MainActivity looks for, with no back-stack entry.
                    fragment = MemberFragment.newInstance();
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.main_container, fragment,"MemberFragment")
                            .commit();
                }
            }
        });

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sign-in state is read on each click, not once in init.
                if(user.isSignIn()){
                    //login
                    sentComment(comment);
                }else{
                    sentComment(comment,name,tel,email);
                }



            }
        });
    }


    /**
     * All four fields are required. The checks run name, email, phone, comment, and each failure
     * overwrites focusView, so the last failing check gets focus: with name and phone empty, both
     * show errors and focus lands on phone.
     */
    private void sentComment(EditText comment,EditText name,EditText tel,EditText email){

        String commentstr = comment.getText().toString();
        String namestr = name.getText().toString();
        String phonestr = tel.getText().toString();
        String emailstr = email.getText().toString();

        boolean cancel = false;
        View focusView = null;
        if(namestr.equals("")) {
            cancel = true;
            focusView = name;
            name.setError("กรุณากรอกชื่อ - สกุล");
        }

        if (emailstr.equals("")) {
            cancel = true;
            focusView = email;
            email.setError("กรุณากรอกอีเมลแอดเดรส");
        }

        if (phonestr.equals("")) {
            cancel = true;
            focusView = tel;
            tel.setError("กรุณากรอกเบอร์โทรศัพท์");
        }

        if (commentstr.equals("")) {
            cancel = true;
            focusView = comment;
            comment.setError("กรุณากรอกความคิดเห็น");
        }

        if (cancel) {
            // There was an error; don't send and focus a form field
            // with an error.
            focusView.requestFocus();
        }else {

            // The progress bar stays visible until one of the two callbacks hides it.
            pg.setVisibility(View.VISIBLE);


            // A new Retrofit client is built on every send, with the base URL from the host string
            // resource and Gson for the request body and reply.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(getString(R.string.host))
                    .addConverterFactory(GsonConverterFactory.create(new Gson()))
                    .build();

            User.Service service = retrofit.create(User.Service.class);
            // The guest request carries all four values; the signed-in overload sends the comment
            // with the session token instead.
            Call<User.Response> res_in = service.comment(new User.FeedbackReq(commentstr,namestr,phonestr,emailstr));
            res_in.enqueue(new Callback<User.Response>() {
                @Override
                public void onResponse(Call<User.Response> call, Response<User.Response> response) {
                    pg.setVisibility(View.GONE);
                    // An error status leaves the body null, which is reported as a connection
                    // error.
                    if (response.body() == null) {
                        Snackbar.make(mView, "ไม่สามารถเชื่อมต่อเซิร์ฟเวอร์ได้", Snackbar.LENGTH_SHORT).show();
                        return;
                    }
                    // Code 1 means the comment was accepted; any other code shows the server's own
                    // message. Nothing is cleared, so a guest's text stays in the form after
                    // success.
                    if (response.body().code == 1) {
                        Snackbar.make(mView, "ขอบคุณสำหรับความคิดเห็น", Snackbar.LENGTH_SHORT).show();
                    }else{
                        Snackbar.make(mView, response.body().message, Snackbar.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<User.Response> call, Throwable t) {
                    // A network or conversion failure only shows a Snackbar and leaves the form as
                    // it is for another try.
                    pg.setVisibility(View.GONE);
                    Snackbar.make(mView, "ไม่สามารถเชื่อมต่อเซิร์ฟเวอร์ได้", Snackbar.LENGTH_SHORT).show();
                }
            });
        }
    }


    /**
     * Only the comment is checked here, since the other fields are prefilled and locked. An empty
     * comment gets focus and an error, and nothing is sent.
     */
    private void sentComment(EditText comment){

        String commentstr = comment.getText().toString();

        if (commentstr.equals("")) {
            comment.requestFocus();
            comment.setError("กรุณากรอกความคิดเห็น");
        }else {

            pg.setVisibility(View.VISIBLE);


            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(getString(R.string.host))
                    .addConverterFactory(GsonConverterFactory.create(new Gson()))
                    .build();

            User.Service service = retrofit.create(User.Service.class);
            Call<User.Response> res_in = service.comment(new User.FeedbackReq2(commentstr,user.getToken()));
            res_in.enqueue(new Callback<User.Response>() {
                @Override
                public void onResponse(Call<User.Response> call, Response<User.Response> response) {
                    pg.setVisibility(View.GONE);
                    // Once the user has left this form, the answer is dropped.
                    if (!isAdded()) {
                        return;
                    }
                    if (response.body() == null) {
                        Snackbar.make(mView, "ไม่สามารถเชื่อมต่อเซิร์ฟเวอร์ได้", Snackbar.LENGTH_SHORT).show();
                        return;
                    }
                    if (response.body().code == 1) {
                        Snackbar.make(mView, "ขอบคุณสำหรับความคิดเห็น", Snackbar.LENGTH_SHORT).show();
                        // After a successful signed-in submit, this leaves through MainActivity's
                        // back handling, which selects the station or news tab. A guest stays on
                        // the form after success. While the app's state is saved no tab can be
                        // switched, so onResume leaves instead.
                        if (isStateSaved()) {
                            leave = true;
                        } else {
                            getActivity().onBackPressed();
                        }

                    }else{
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
     * Formats today with Thai day and month names. The pattern has no year field, so a year
     * computed separately is appended after the pattern's trailing text.
     */
    private void setCurDate(){
        TextView date = (TextView) mView.findViewById(R.id.date);
        SimpleDateFormat sdf = new SimpleDateFormat("EEEEที่ dd MMMM พ.ศ. ", new Locale("th", "TH"));
        Calendar calendar = new GregorianCalendar(new Locale("th", "TH"));
        // Adds 543 to the Gregorian YEAR field, e.g. 2017 becomes 2560.
        int year = calendar.get(Calendar.YEAR) + 543;
        date.setText(sdf.format(calendar.getTime()) + year);
    }

    /**
     * Hides the keyboard for the view that has focus. When nothing has focus, getCurrentFocus
     * returns null; that and any other exception are swallowed, so the call then does nothing.
     */
    public static void hideSoftKeyboard(Activity activity) {
        try {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) activity.getSystemService(
                            Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(
                    activity.getCurrentFocus().getWindowToken(), 0);
        }catch (Exception e){

        }
    }

    /**
     * Ties a clear button to a field. Only afterTextChanged is used: it shows the button while the
     * text is non-empty and hides it at length zero.
     */
    void setTextListener(final EditText editText,final Button clear){
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(editable.length() > 0){
                    clear.setVisibility(View.VISIBLE);
                }else{
                    clear.setVisibility(View.GONE);
                }
            }
        });

        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting empty text fires afterTextChanged with length 0, which hides this
                // button.
                editText.setText("");
            }
        });
    }


}
