/*
 * Drives the comment tab through the real app against the stub server. The sign-in, register and
 * feedback forms are filled by setting text, and submit is tapped. The test then waits on a sign
 * of the server's answer: a new fragment, a field error, a snackbar or the progress view going
 * GONE. The session each test checks is read back through a new User on the activity. The last two
 * tests follow a request out of the screen that sent it, or out of the app, to see where its
 * answer lands.
 */
package th.go.evnotor.sbt.android;

import android.graphics.Typeface;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;

import th.go.evnotor.sbt.android.models.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 12 to 15: sign-in, sign-up, guest and signed-in feedback, logout. */
public class CommentTabTest extends AppHarness {

    void openCommentTab() throws Exception {
        // Launches only once per test, so calling it again (as after feedback is sent) reuses the
        // running activity and its stored session.
        if (activity == null) {
            launch();
        }
        click(R.id.navigation_comment);
    }

    EditText field(int id) {
        return view(id);
    }

    void type(int id, String text) {
        // Text is set directly with no key events. The checks read field errors, so input events
        // are not needed.
        field(id).setText(text);
    }

    void signIn(String username, String password) throws Exception {
        type(R.id.username, username);
        type(R.id.password, password);
        // click idles a single frame, which is too short for the server's answer. Callers wait for
        // its effect afterwards.
        click(R.id.submit);
    }

    void fillRegisterForm(String username, String rePassword) {
        type(R.id.username, username);
        type(R.id.password, "secret");
        type(R.id.re_password, rePassword);
        type(R.id.firstname, "มาลี");
        type(R.id.lastname, "สุขใจ");
        type(R.id.phone, "0899999999");
        type(R.id.email, "malee@example.com");
    }

    void waitForTheAnswer() throws Exception {
        // Used when no change of screen marks the answer: the progress view turns GONE once the
        // reply, or the failure, has been handled.
        waitFor(() -> view(R.id.progress).getVisibility() == View.GONE);
    }

    /** Sends the form and puts the app in the background; the server (whose handler is synchronized) answers after. */
    void submitAndLeaveTheApp() {
        synchronized (server) {
            view(R.id.submit).performClick();
            // The request waits on the server's lock until the activity is paused and stopped.
            // Only then, once the block ends, is it answered, so the answer arrives while the app
            // is in the background.
            controller.pause().stop();
        }
    }

    void returnToTheApp() {
        // Restart and then resume bring the activity back to the front. idle lets any work queued
        // while it was away run.
        controller.restart().resume();
        idle();
    }

    @Test
    public void signInStoresTheSessionAndOpensTheCommentForm() throws Exception {
        openCommentTab();
        assertTrue(shown() instanceof MemberFragment);
        Typeface font = ((TextInputLayout) view(R.id.inputLayoutPass)).getTypeface();
        // The password layout's typeface differs from the default, so the app's own font has
        // reached this view.
        assertNotEquals(Typeface.DEFAULT, font);

        signIn("demo", "demo1234");
        waitFor(() -> shown() instanceof CommentFragment);
        User session = new User(activity);
        assertTrue(session.isSignIn());
        assertEquals("สมชาย ใจดี", session.getName());
        assertEquals("somchai@example.com", session.getEmail());
        assertEquals("0812345678", session.getPhone());
    }

    @Test
    public void signInRefusesEmptyFieldsWrongDetailsAnErrorStatusAndAMissingServer() throws Exception {
        openCommentTab();
        // Both fields are empty, so both get errors. Focus goes to the password field even though
        // the username field is also in error.
        click(R.id.submit);
        assertEquals("กรุณากรอกชื่อผู้ใช้", field(R.id.username).getError().toString());
        assertEquals("กรุณากรอกรหัสผ่าน", field(R.id.password).getError().toString());
        assertTrue(field(R.id.password).isFocused());

        signIn("demo", "wrong");
        waitFor(() -> field(R.id.password).getError() != null
                && field(R.id.password).getError().toString().equals("ชื่อผู้ใช้หรือรหัสผ่านไม่ถูกต้อง"));
        assertTrue(shown() instanceof MemberFragment);

        // A 500 status gives the connection message and hides the progress view, leaving the login
        // on screen.
        serveErrors();
        signIn("demo", "demo1234");
        waitForSnackbar(NO_SERVER);
        assertEquals(View.GONE, view(R.id.progress).getVisibility());

        // With the failing server stopped nothing listens on the port. The connection fails and
        // gives the same message, and no session is stored.
        failing.stop(0);
        signIn("demo", "demo1234");
        waitForTheAnswer();
        assertEquals(NO_SERVER, snackbar());
        assertFalse(new User(activity).isSignIn());
    }

    @Test
    public void signUpSignsTheNewUserInAndOpensTheCommentForm() throws Exception {
        openCommentTab();
        click(R.id.register);
        assertTrue(shown() instanceof RegisterFragment);
        fillRegisterForm("malee", "secret");
        click(R.id.submit);
        waitFor(() -> shown() instanceof CommentFragment);
        assertTrue(new User(activity).isSignIn());
        // The comment form's name comes from the new user's first and last names and cannot be
        // edited.
        assertEquals("มาลี สุขใจ", field(R.id.name).getText().toString());
        assertFalse(field(R.id.name).isEnabled());
    }

    @Test
    public void signUpChecksEveryFieldThePasswordsAndATakenName() throws Exception {
        openCommentTab();
        click(R.id.register);
        click(R.id.submit);
        for (int id : new int[]{R.id.username, R.id.password, R.id.firstname, R.id.lastname, R.id.phone, R.id.email}) {
            assertTrue(field(id).getError() != null);
        }
        // Every required field of the empty form gets an error, and focus ends on the email field.
        assertTrue(field(R.id.email).isFocused());

        // The passwords are compared before anything is sent, so the taken name "demo" is not yet
        // reported.
        fillRegisterForm("demo", "other");
        click(R.id.submit);
        assertEquals("รหัสผ่านไม่ตรงกัน", field(R.id.re_password).getError().toString());
        assertTrue(field(R.id.re_password).isFocused());

        type(R.id.re_password, "secret");
        // The old username error is cleared so that the wait below sees the server's refusal, not
        // an error left from the empty form.
        field(R.id.username).setError(null);
        click(R.id.submit);
        waitFor(() -> field(R.id.username).getError() != null);
        assertEquals("มีชื่อผู้ใช้นี้อยู่แล้ว", field(R.id.username).getError().toString());
        assertTrue(shown() instanceof RegisterFragment);
    }

    @Test
    public void guestFeedbackNeedsEveryFieldAndIsSent() throws Exception {
        openCommentTab();
        // Skipping sign-in opens the form as a guest, without the logout button.
        click(R.id.skip);
        assertTrue(shown() instanceof CommentFragment);
        assertEquals(View.GONE, view(R.id.logout).getVisibility());
        click(R.id.submit);
        for (int id : new int[]{R.id.name, R.id.tel, R.id.email, R.id.comment}) {
            assertTrue(field(id).getError() != null);
        }
        assertTrue(field(R.id.comment).isFocused());

        type(R.id.name, "x");
        // The clear button shows only while the name has text. Tapping it empties the field and
        // hides the button again.
        assertEquals(View.VISIBLE, view(R.id.clear_name).getVisibility());
        click(R.id.clear_name);
        assertEquals("", field(R.id.name).getText().toString());
        assertEquals(View.GONE, view(R.id.clear_name).getVisibility());

        type(R.id.name, "สมหญิง");
        type(R.id.tel, "0811111111");
        type(R.id.email, "somying@example.com");
        type(R.id.comment, "ห้องน้ำสะอาดดี");
        click(R.id.submit);
        waitForSnackbar("ขอบคุณสำหรับความคิดเห็น");
    }

    @Test
    public void signedInFeedbackIsSentWithTheTokenThenLogoutShowsTheLogin() throws Exception {
        openCommentTab();
        signIn("demo", "demo1234");
        waitFor(() -> shown() instanceof CommentFragment);
        // Signing in fills the phone from the session and locks the email field.
        assertEquals("0812345678", field(R.id.tel).getText().toString());
        assertFalse(field(R.id.email).isEnabled());
        assertEquals(View.VISIBLE, view(R.id.logout).getVisibility());

        click(R.id.submit);
        assertEquals("กรุณากรอกความคิดเห็น", field(R.id.comment).getError().toString());
        type(R.id.comment, "รถออกตรงเวลา");
        click(R.id.submit);
        // A sent comment leaves the tab for news and shows the thanks in a snackbar.
        waitFor(() -> shown() instanceof NewsFragment);
        assertEquals("ขอบคุณสำหรับความคิดเห็น", snackbar());

        openCommentTab();
        assertTrue(shown() instanceof CommentFragment);
        click(R.id.logout);
        assertTrue(shown() instanceof MemberFragment);
        assertFalse(new User(activity).isSignIn());
    }

    @Test
    public void feedbackWithATokenTheServerDoesNotKnowShowsItsRefusal() throws Exception {
        launch();
        // The stored token "expired" is one the stub server does not know. Because a session
        // exists, the tab opens straight on the comment form.
        new User(activity).create("expired");
        openCommentTab();
        type(R.id.comment, "ทดสอบ");
        click(R.id.submit);
        waitForSnackbar("กรุณาเข้าสู่ระบบใหม่");
        assertTrue(shown() instanceof CommentFragment);
    }

    @Test
    public void feedbackAnsweredWithAnErrorStatusOrNotAtAllShowsTheConnectionMessage() throws Exception {
        openCommentTab();
        signIn("demo", "demo1234");
        waitFor(() -> shown() instanceof CommentFragment);
        type(R.id.comment, "รถออกตรงเวลา");
        // The failing server replaces the stub only after sign-in, so just the feedback request
        // gets the 500.
        serveErrors();
        click(R.id.submit);
        waitForSnackbar(NO_SERVER);
        assertEquals(View.GONE, view(R.id.progress).getVisibility());
        assertTrue(shown() instanceof CommentFragment);

        failing.stop(0);
        click(R.id.submit);
        waitForTheAnswer();

        // Logout returns to the login and skip opens the guest form. A guest comment that meets
        // the 500 also shows the connection message.
        click(R.id.logout);
        click(R.id.skip);
        type(R.id.name, "สมหญิง");
        type(R.id.tel, "0811111111");
        type(R.id.email, "somying@example.com");
        type(R.id.comment, "ห้องน้ำสะอาดดี");
        serveErrors();
        click(R.id.submit);
        waitForTheAnswer();
        assertEquals(NO_SERVER, snackbar());
    }

    @Test
    public void theCommentTabLeadsBackToTheLoginFromTheScreensTheLoginOpened() throws Exception {
        openCommentTab();
        // The register screen is opened from the login. After a trip to news, the comment tab
        // shows the login again rather than register.
        click(R.id.register);
        click(R.id.navigation_news);
        click(R.id.navigation_comment);
        assertTrue(shown() instanceof MemberFragment);
        // The news fragment is detached, and the comment item stays selected in the bottom bar.
        assertFalse(activity.newsFragment.isAdded());
        assertEquals(R.id.navigation_comment, ((BottomNavigationView) view(R.id.navigation)).getSelectedItemId());

        click(R.id.skip);
        click(R.id.navigation_comment);
        assertTrue(shown() instanceof MemberFragment);
    }

    @Test
    public void answersThatComeAfterTheUserLeftTheScreenAreDropped() throws Exception {
        openCommentTab();
        MemberFragment login = (MemberFragment) shown();
        type(R.id.username, "demo");
        type(R.id.password, "demo1234");
        // The submit gets no idle frame before the tab changes, so the sign-in answer arrives
        // after the login screen has gone. The wait below watches that fragment's own progress
        // bar.
        view(R.id.submit).performClick();
        click(R.id.navigation_news);
        waitFor(() -> login.progressBar.getVisibility() == View.GONE);
        assertTrue(shown() instanceof NewsFragment);
        // The late answer is dropped: news stays shown and no session is stored.
        assertFalse(new User(activity).isSignIn());

        click(R.id.navigation_comment);
        click(R.id.register);
        RegisterFragment register = (RegisterFragment) shown();
        fillRegisterForm("malee", "secret");
        view(R.id.submit).performClick();
        // A register answer that comes after leaving likewise opens nothing, and the login stays.
        click(R.id.navigation_comment);
        waitFor(() -> register.pg.getVisibility() == View.GONE);
        assertTrue(shown() instanceof MemberFragment);
    }

    @Test
    public void answersThatComeWhileTheAppIsAwayAreShownOnReturn() throws Exception {
        openCommentTab();
        click(R.id.register);
        fillRegisterForm("malee", "secret");
        submitAndLeaveTheApp();
        // The sign-up answer was handled while the app was stopped, since a session exists before
        // the return. On return, the comment form is shown.
        waitFor(() -> new User(activity).isSignIn());
        returnToTheApp();
        assertTrue(shown() instanceof CommentFragment);

        type(R.id.comment, "รถออกตรงเวลา");
        CommentFragment form = (CommentFragment) shown();
        submitAndLeaveTheApp();
        // A comment sent just before leaving is answered while away, and news is shown on return.
        waitFor(() -> form.pg.getVisibility() == View.GONE);
        returnToTheApp();
        assertTrue(shown() instanceof NewsFragment);

        click(R.id.navigation_comment);
        click(R.id.logout);
        type(R.id.username, "demo");
        type(R.id.password, "demo1234");
        submitAndLeaveTheApp();
        // The same holds for signing in from the login screen.
        waitFor(() -> new User(activity).isSignIn());
        returnToTheApp();
        assertTrue(shown() instanceof CommentFragment);
    }
}
