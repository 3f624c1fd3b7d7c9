/*
 * Drives LoginRegisterActivity's login, registration and password-reset forms under Robolectric
 * against a stub server shared by the whole class. The checks cover field errors, the answer
 * dialogs, the stored session and credentials, and the next started activity. Each test starts
 * from a freshly set-up activity whose server URL setting points at the stub. Helpers type into
 * fields, click and idle the main looper, and submit() returns the text of the dialog that
 * replaces the progress dialog. Some tests repoint the URL at a closed port or a one-shot local
 * socket to get connection failures or answers that arrive after the activity was recreated.
 */
package com.tv.activity;

import static com.tv.TestSupport.pointAtClosedPort;
import static com.tv.TestSupport.setting;
import static com.tv.TestSupport.stored;
import static com.tv.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.appsource.bukedde.R;
import com.tv.StubServer;
import com.tv.util.TvUtils;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginRegisterActivityTest {
    /**
     * One server runs for all tests of the class, and openLoginForm stores its baseUrl as the
     * server URL before each test.
     */
    @ClassRule
    public static final StubServer server = new StubServer();
    /**
     * The controller is kept so submitAndTurn can recreate the activity, and the activity field is
     * then replaced with the new instance so the helpers act on the form now shown.
     */
    private ActivityController<LoginRegisterActivity> controller;
    private Activity activity;

    /** The app points at the stub server; no account is stored yet. */
    @Before
    public void openLoginForm() {
        setting(TvUtils.SETTING_KEY_SERVER_URL, server.baseUrl);
        // setup() takes the activity through create, start, resume and visible, so its views can
        // be found at once.
        controller = Robolectric.buildActivity(LoginRegisterActivity.class).setup();
        activity = controller.get();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private CharSequence error(int id) {
        // A field without an error returns null here, which the wrong-password check polls on
        // until the answer sets one.
        return ((EditText) activity.findViewById(id)).getError();
    }

    /** Clicks a button of the form shown and lets the form switch. */
    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling runs what the click posted to the main looper, such as the form switch, before
        // the test looks up the new form's views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Submits the form, waits for the answer's dialog after the progress dialog and returns its text. */
    private String submit() throws InterruptedException {
        // Every form is submitted through btn_login, and no idle follows the click, so the
        // progress dialog is still the latest dialog on the next line.
        activity.findViewById(R.id.btn_login).performClick();
        // The progress dialog is the reference: the answer counts as arrived once a different
        // dialog is the latest one.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> ShadowDialog.getLatestDialog() != progress);
        // A form that leaves its progress dialog showing beside the answer fails here.
        assertFalse(progress.isShowing());
        return ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString();
    }

    @Test
    public void loggingInStoresTheSessionAndCredentialsAndOpensTheMainScreen() throws Exception {
        type(R.id.email, "demo@example.com");
        type(R.id.password, "password123");
        click(R.id.btn_login);
        // The activity finishes only after the server answers, so the test waits for that before
        // reading the started activity and the stored values.
        waitFor(activity::isFinishing);

        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The saved session must be exactly 32 lowercase hex characters, such as
        // "0123456789abcdef0123456789abcdef".
        assertTrue(stored("PHPSESSID").matches("[0-9a-f]{32}"));
        assertEquals("demo@example.com", stored("SETTING_KEY_LOGIN_EMAIL"));
        assertEquals("password123", stored("SETTING_KEY_LOGIN_PASSWORD"));
    }

    @Test
    public void emptyFieldsSendNothingAndAWrongPasswordIsRefused() throws Exception {
        type(R.id.password, "password123");
        click(R.id.btn_login);
        // With the email empty, the click only sets the required-field error on the email field.
        assertEquals(activity.getString(R.string.error_email_field_required), error(R.id.email));
        type(R.id.email, "demo@example.com");
        type(R.id.password, "");
        click(R.id.btn_login);
        assertEquals(activity.getString(R.string.error_pw_field_required), error(R.id.password));
        // No dialog at all shows that neither empty-field click sent a request.
        assertNull(ShadowDialog.getLatestDialog());

        type(R.id.password, "wrongpass1");
        click(R.id.btn_login);
        // With both fields filled the request goes out, and the progress dialog is the sign of it.
        assertNotNull(ShadowDialog.getLatestDialog());
        // The password error comes only with the server's answer, so it is polled for.
        waitFor(() -> error(R.id.password) != null);
        assertEquals(activity.getString(R.string.error_invalid_password), error(R.id.password));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A refused login leaves the stored session empty.
        assertEquals("", stored("PHPSESSID"));
    }

    @Test
    public void registeringANewAddressAsksToConfirmItAndTheSameAddressAgainIsInUse() throws Exception {
        // create_new_account switches to the registration form, which adds the name, code and
        // confirm fields.
        click(R.id.create_new_account);
        type(R.id.fname, "Nakato");
        type(R.id.code, "Mirembe");
        type(R.id.email, "nakato@example.com");
        type(R.id.password, "secret77");
        type(R.id.password_confirm, "secret77");
        assertEquals(activity.getString(R.string.sent_email_with_link), submit());

        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        // Dismissing the answer with the negative button leaves the filled form in place, so the
        // same address sent again gets the in-use answer.
        assertEquals(activity.getString(R.string.email_in_use), submit());

        // On the registration form the same link leads back to the login form: fname is gone and
        // btn_sign_in is there again.
        click(R.id.create_new_account);
        assertNull(activity.findViewById(R.id.fname));
        assertNotNull(activity.findViewById(R.id.btn_sign_in));
    }

    @Test
    public void passwordResetMailsAKnownAddressOnlyAndLeadsToRegistration() throws Exception {
        // btn_sign_in opens the reset form, which asks for the email only.
        click(R.id.btn_sign_in);
        assertNull(activity.findViewById(R.id.password));
        type(R.id.email, "demo@example.com");
        assertEquals(activity.getString(R.string.sent_email_with_pass_reset_link), submit());
        type(R.id.email, "nobody@example.com");
        assertEquals(activity.getString(R.string.not_found_account_with_email), submit());

        click(R.id.create_new_account);
        assertNotNull(activity.findViewById(R.id.fname));
    }

    @Test
    public void everyFormShowsTheNoConnectionErrorWhileTheServerIsDown() throws Exception {
        // Each submit below, from the login, reset and registration forms in turn, is expected to
        // end in the no_conn dialog.
        pointAtClosedPort();
        String noConnection = activity.getString(R.string.no_conn);
        type(R.id.email, "demo@example.com");
        type(R.id.password, "password123");
        assertEquals(noConnection, submit());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Switching forms keeps the closed-port URL, so the reset and registration forms fail in
        // the same way.
        click(R.id.btn_sign_in);
        type(R.id.email, "demo@example.com");
        assertEquals(noConnection, submit());

        click(R.id.create_new_account);
        type(R.id.fname, "Nakato");
        type(R.id.email, "down@example.com");
        type(R.id.password, "secret77");
        type(R.id.password_confirm, "secret77");
        assertEquals(noConnection, submit());
    }

    /**
     * Submits the form to a server that answers only once the phone has turned (the activity made
     * anew), with this body.
     */
    private void submitAndTurn(String body) throws Exception {
        // Port 0 picks a free port. The socket is bound to loopback with a backlog of 1, for the
        // single request this helper answers.
        try (ServerSocket late = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            setting(TvUtils.SETTING_KEY_SERVER_URL, "http://127.0.0.1:" + late.getLocalPort());
            activity.findViewById(R.id.btn_login).performClick();
            // accept blocks until the activity's request arrives, so the recreate happens while
            // that request is still waiting for its answer.
            try (Socket request = late.accept()) {
                // recreate() destroys the old activity and builds a new one, so the answer reaches
                // a form that is no longer shown.
                activity = controller.recreate().get();
                // Content-Length uses the character count, which equals the byte count only for
                // ASCII bodies like the ones passed here.
                request.getOutputStream().write(("HTTP/1.1 200 OK\r\nConnection: close\r\nContent-Length: "
                        + body.length() + "\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
                request.shutdownOutput();
                // After the output is shut down, reading to end of stream waits until the client
                // closes its side, so the answer has been taken before the URL changes back.
                request.getInputStream().readAllBytes();
            }
        }
        // Later submits in the same test reach the stub server again.
        setting(TvUtils.SETTING_KEY_SERVER_URL, server.baseUrl);
    }

    /** Answers that come after a turn of the phone find their form gone, and the new form works. */
    @Test
    public void aLoginOrResetAnsweredAfterThePhoneTurnedCrashesNothing() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions from any thread are collected instead of ending the run, then
        // compared with an empty list.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        type(R.id.email, "demo@example.com");
        type(R.id.password, "password123");
        // A successful login answer: status "1" and a 32-hex session id.
        submitAndTurn("{\"status\":\"1\",\"PHPSESSID\":\"0123456789abcdef0123456789abcdef\"}");
        // Threads that did not exist before the submit are joined for up to 10 seconds each, so a
        // crash while handling the late answer is recorded before the handler is restored.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) {
                thread.join(10000);
            }
        }
        Thread.setDefaultUncaughtExceptionHandler(previous);
        assertEquals(List.of(), crashes);

        // After the turn the new activity shows the login form, so btn_sign_in leads to the reset
        // form.
        click(R.id.btn_sign_in);
        type(R.id.email, "demo@example.com");
        submitAndTurn("We have sent you an email");
        // The reset form of the recreated activity is then used against the stub and must give the
        // normal answer.
        type(R.id.email, "demo@example.com");
        assertEquals(activity.getString(R.string.sent_email_with_pass_reset_link), submit());
    }

    /** The set-up's failure dialog: Retry asks the server again, Close leaves. */
    @Test
    public void setUpOffersRetryAndCloseWhileTheServerIsDown() throws Exception {
        pointAtClosedPort();
        // The set-up activity, pointed at the closed port, shows its own no_conn dialog.
        Activity setUp = Robolectric.setupActivity(SettingUpActivity.class);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        MaterialDialog first = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(setUp.getString(R.string.no_conn), first.getContentView().getText().toString());

        // Retry asks the server again, and it fails again, so a second dialog replaces the first,
        // still offering retry.
        first.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != first);
        MaterialDialog second = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(setUp.getString(R.string.retry), second.getActionButton(DialogAction.POSITIVE).getText().toString());
        // Close finishes the set-up without starting any activity.
        second.getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(setUp.isFinishing());
        assertNull(shadowOf(setUp).getNextStartedActivity());
    }
}
