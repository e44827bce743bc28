/*
 * Exercises scanning from the signed-in main screen. scan() feeds a barcode straight into
 * ScanditScannerFragment.onBarcodeScanned in a one-code session, then waits for the result
 * fragment the code should lead to in main_cont. The tests cover a cleared code, check-only mode,
 * refusals, the caller screen ResponceWarningFragment, undoing a clearing through a confirm
 * dialog, the charge screen, the reports list with its windows and pickers, and the full-screen
 * ScanditActivity. Failures are forced with a stale message token, a cookie the server does not
 * know, or a client rebuilt with an interceptor that answers 500; each rebuild is undone in a
 * finally block with API.rebuild. Dialogs are found through ShadowDialog, and the main looper is
 * idled so that their callbacks run.
 */
package com.synotra.synotra;

import static com.synotra.synotra.AppTestSupport.app;
import static com.synotra.synotra.AppTestSupport.waitFor;
import static com.synotra.synotra.AppTestSupport.waitForFragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.scandit.datacapture.barcode.capture.BarcodeCapture;
import com.scandit.datacapture.barcode.capture.BarcodeCaptureSession;
import com.scandit.datacapture.barcode.capture.BarcodeCaptureSettings;
import com.scandit.datacapture.barcode.data.Barcode;
import com.scandit.datacapture.barcode.data.Symbology;
import com.scandit.datacapture.core.capture.DataCaptureContext;
import com.synotra.synotra.Utils.APICache;
import com.synotra.synotra.Utils.TimeUtil;
import com.synotra.synotra.api.API;
import com.synotra.synotra.fragments.ChargeFragment;
import com.synotra.synotra.fragments.ReportFragment;
import com.synotra.synotra.fragments.ResponceFragment;
import com.synotra.synotra.fragments.ResponceWarningFragment;
import com.synotra.synotra.fragments.ScanditScannerFragment;
import com.synotra.synotra.objects.Report;

import java.util.Calendar;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScanningTest {

    @Test
    public void aScannedCodeIsClearedShownAndKeptAsAReport() throws Exception {
        MainActivity main = AppTestSupport.signIn();
        Fragment result = scan(main, "4000000000017", ResponceFragment.class);
        // The success text has three lines: the outcome, the code's value name and a trailing
        // number from the server.
        assertEquals("Code cleared\nDay pass\n2", text(result, R.id.message_success));
        assertEquals(View.VISIBLE, result.getView().findViewById(R.id.responce_success_cont).getVisibility());
        // Only the timestamp's length of 19 characters is checked, since its content depends on
        // the clock.
        assertEquals(19, text(result, R.id.timestamp).length());

        // The clearing is kept as the first stored report, and that report's id becomes the
        // current report.
        Report report = APICache.getReports(app()).getReports().get(0);
        assertEquals("4000000000017", report.getCode());
        assertEquals("Day pass", report.getValue());
        assertEquals(25.0, report.getPrice(), 0);
        assertEquals(report.getId(), APICache.getCurrentReport(app()));

        // Back leaves the result, and the scanner has to return to main_cont.
        result.getView().findViewById(R.id.responce_back_btn).performClick();
        waitForFragment(main, R.id.main_cont, ScanditScannerFragment.class);
    }

    @Test
    public void checkModeSpendsNoClearingAndARefusalShowsTheServersText() throws Exception {
        MainActivity main = AppTestSupport.signIn();
        // With check-clear off the scan only checks the code: the third line is empty and no
        // report is stored, so getReports stays null.
        APICache.setCheckClear(app(), false);
        Fragment checked = scan(main, "4000000000024", ResponceFragment.class);
        assertEquals("Ticket valid\nEvening ticket\n", text(checked, R.id.message_success));
        assertNull(APICache.getReports(app()));
        checked.getView().findViewById(R.id.responce_back_btn).performClick();

        APICache.setCheckClear(app(), true);
        // Confirming this first clearing spends it. The same code scanned again is refused, with
        // the server's text in the shown error container and a back button labelled back_to_scan.
        scan(main, "4000000000024", ResponceFragment.class).getView().findViewById(R.id.responce_confirm_btn).performClick();
        Fragment refused = scan(main, "4000000000024", ResponceFragment.class);
        assertEquals("No clearings left", text(refused, R.id.message_error));
        assertEquals(View.VISIBLE, refused.getView().findViewById(R.id.responce_error_cont).getVisibility());
        assertEquals(main.getString(R.string.back_to_scan), text(refused, R.id.responce_back_btn));

        // The refusal brought the next message token: the session goes on.
        refused.getView().findViewById(R.id.responce_back_btn).performClick();
        // The next scan needs a token the server accepts; an unknown code then gives its own
        // refusal text rather than a token error.
        assertEquals("Unknown code", text(scan(main, "0000", ResponceFragment.class), R.id.message_error));
    }

    @Test
    public void aVoucherWithACallerShowsTheCallerScreen() throws Exception {
        MainActivity main = AppTestSupport.signIn();
        // This code leads to the caller screen instead of ResponceFragment. The caller's name,
        // initials, city, e-mail, age and comment are filled from the server's answer.
        Fragment caller = scan(main, "VIP-0001", ResponceWarningFragment.class);
        assertEquals("Code cleared\nVIP weekend\n1", text(caller, R.id.message));
        assertEquals("Anna Smith", text(caller, R.id.caller_name));
        assertEquals("AS", text(caller, R.id.caller_name_letter));
        assertEquals("DE Berlin", text(caller, R.id.caller_city));
        assertEquals("anna.smith@example.com", text(caller, R.id.caller_email));
        assertEquals("34", text(caller, R.id.caller_age));
        assertEquals("Table 4", text(caller, R.id.comment));
        // Charge is not turned on in this test, and the charge button is invisible rather than
        // gone.
        assertEquals(View.INVISIBLE, caller.getView().findViewById(R.id.go_charge_btn).getVisibility());

        caller.getView().findViewById(R.id.confirm_btn).performClick();
        waitForFragment(main, R.id.main_cont, ScanditScannerFragment.class);
    }

    @Test
    public void unclearOnTheResultScreenGivesTheClearingBackAndSaysSo() throws Exception {
        MainActivity main = AppTestSupport.signIn();
        APICache.setShowUnclear(app(), true);
        Fragment result = scan(main, "4000000000017", ResponceFragment.class);

        // A refusal, a lost session and an HTTP error keep the report and the screen.
        String cookie = APICache.getCookie(app());
        // With a stale token the server refuses. Each unclear click opens a confirm dialog, which
        // answerYes accepts.
        APICache.saveMessageToken(app(), "stale");
        result.getView().findViewById(R.id.responce_unclear_btn).performClick();
        answerYes();
        waitFor(() -> "Message token expired".equals(ShadowToast.getTextOfLatestToast()));
        // A cookie the server does not know loses the session, and the No session toast follows.
        APICache.saveCookie(app(), "SESSIONID=gone");
        result.getView().findViewById(R.id.responce_unclear_btn).performClick();
        answerYes();
        waitFor(() -> "No session".equals(ShadowToast.getTextOfLatestToast()));
        // The real cookie is restored before the 500 case so that only the HTTP error is in play.
        APICache.saveCookie(app(), cookie);
        answersServerError(main, result, R.id.responce_unclear_btn);
        // After all three failures the single report is still stored and the result screen is
        // still shown.
        assertEquals(1, APICache.getReports(app()).getReports().size());
        assertEquals(result, AppTestSupport.shown(main, R.id.main_cont));

        // With token, cookie and client all restored, the unclear goes through: the scanner
        // returns and the report list is emptied.
        result.getView().findViewById(R.id.responce_unclear_btn).performClick();
        answerYes();
        waitForFragment(main, R.id.main_cont, ScanditScannerFragment.class);
        assertTrue(APICache.getReports(app()).getReports().isEmpty());
        // The dialog can show up only after the switch to the scanner, so the test waits for a
        // showing dialog before reading its title.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(main.getString(R.string.code_cleared), title((AlertDialog) ShadowDialog.getLatestDialog()));
    }

    @Test
    public void unclearOnTheCallerScreenShowsARefusalThenLeaves() throws Exception {
        MainActivity main = AppTestSupport.signIn();
        Fragment caller = scan(main, "VIP-0002", ResponceWarningFragment.class);

        APICache.saveMessageToken(app(), "stale");
        caller.getView().findViewById(R.id.unclear_btn).performClick();
        answerYes();
        waitFor(() -> "Message token expired".equals(ShadowToast.getTextOfLatestToast()));
        // A refused unclear leaves the caller screen in place.
        assertEquals(caller, AppTestSupport.shown(main, R.id.main_cont));
        answersServerError(main, caller, R.id.unclear_btn);
        assertEquals(1, APICache.getReports(app()).getReports().size());

        APICache.setShowUnclear(app(), true);
        caller.getView().findViewById(R.id.unclear_btn).performClick();
        answerYes();
        waitForFragment(main, R.id.main_cont, ScanditScannerFragment.class);
        // The successful unclear removes the one report and shows the code_cleared dialog.
        assertTrue(APICache.getReports(app()).getReports().isEmpty());
        assertEquals(main.getString(R.string.code_cleared), title((AlertDialog) ShadowDialog.getLatestDialog()));

        // A refusal that comes after the user left the screen still brings the next token.
        Fragment left = scan(main, "VIP-0002", ResponceWarningFragment.class);
        APICache.saveMessageToken(app(), "stale");
        left.getView().findViewById(R.id.unclear_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The back press is posted, so it runs after the click has sent the unclear; the screen is
        // left while the answer is still pending.
        new Handler(Looper.getMainLooper()).post(main::onBackPressed);
        // The wait ends once the stale token has been replaced, which the refusal's answer does;
        // its toast is checked afterwards.
        waitFor(() -> !"stale".equals(APICache.getMessageToken(app())));
        assertEquals("Message token expired", ShadowToast.getTextOfLatestToast());
    }

    /**
     * An HTTP error to the unclear behind buttonId stops the loading and says so.
     */
    private static void answersServerError(MainActivity main, Fragment screen, int buttonId) throws Exception {
        // This rebuild makes the client's calls come back as HTTP 500. The counter passed in is
        // not read here.
        API.retrofitBuildWithInterceptor(AppTestSupport.answering(500, new AtomicInteger()), app());
        try {
            screen.getView().findViewById(buttonId).performClick();
            answerYes();
            waitFor(() -> main.getString(R.string.server_error).equals(ShadowToast.getTextOfLatestToast()));
            // After the error the loading indicator has to be gone, not left showing.
            assertEquals(View.GONE, screen.getView().findViewById(R.id.loading_indicator).getVisibility());
        } finally {
            // Restoring the normal client in finally keeps a failed assertion from leaving 500
            // answers in place for later steps.
            API.rebuild(true, app());
        }
    }

    @Test
    public void aChargeUpdatesTheTotalsShown() throws Exception {
        MainActivity main = AppTestSupport.signIn();
        // Charge on gives the caller screen a usable charge button, and check-clear off makes this
        // scan a check only.
        APICache.setCharge(app(), true);
        APICache.setCheckClear(app(), false);
        Fragment caller = scan(main, "VIP-0002", ResponceWarningFragment.class);
        caller.getView().findViewById(R.id.go_charge_btn).performClick();

        Fragment charge = waitForFragment(main, R.id.main_cont, ChargeFragment.class);
        // The charge screen opens with the total from the server and no charges yet.
        assertEquals("60.0", text(charge, R.id.total_value));
        assertEquals("0.0", text(charge, R.id.charges_value));
        ((EditText) charge.getView().findViewById(R.id.edit_charge)).setText("7.5");
        ((EditText) charge.getView().findViewById(R.id.commect_edit)).setText("Late arrival");
        charge.getView().findViewById(R.id.charge_btn).performClick();

        // The charge is done once charges_value reads 7.5. The total stays 60.0, the comment stays
        // in its field and getVstid returns the id from the answer.
        waitFor(() -> text(charge, R.id.charges_value).equals("7.5"));
        assertEquals("60.0", text(charge, R.id.total_value));
        assertEquals("Late arrival", text(charge, R.id.commect_edit));
        assertEquals("V-2002", APICache.getVstid(app()));

        // An HTTP error and a lost session are told, and nothing is charged.
        String cookie = APICache.getCookie(app());
        ((EditText) charge.getView().findViewById(R.id.edit_charge)).setText("1");
        // A 500 answer to the charge gives the server_error toast.
        API.retrofitBuildWithInterceptor(AppTestSupport.answering(500, new AtomicInteger()), app());
        try {
            charge.getView().findViewById(R.id.charge_btn).performClick();
            waitFor(() -> main.getString(R.string.server_error).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            API.rebuild(true, app());
        }
        // A lost session gives No session. After both failures charges_value still reads 7.5, so
        // nothing was added.
        APICache.saveCookie(app(), "SESSIONID=gone");
        charge.getView().findViewById(R.id.charge_btn).performClick();
        waitFor(() -> "No session".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("7.5", text(charge, R.id.charges_value));

        // A refusal that comes after the user left the screen is told too.
        APICache.saveCookie(app(), cookie);
        APICache.saveMessageToken(app(), "stale");
        charge.getView().findViewById(R.id.charge_btn).performClick();
        // The posted back press leaves the charge screen while the stale-token call is pending,
        // and the refusal toast is still expected.
        new Handler(Looper.getMainLooper()).post(main::onBackPressed);
        waitFor(() -> "Message token expired".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void reportsListTheCodesOfTheirWindowWithCountsAndSums() throws Exception {
        MainActivity main = AppTestSupport.signIn();
        // With nothing cleared yet, deleting the current report leaves the reports as they are.
        APICache.deleteReport(app(), APICache.getCurrentReport(app()));
        // Deleting with no reports keeps getReports null rather than creating an empty list.
        assertNull(APICache.getReports(app()));
        // Three reports are stored at one, ten and twenty hours before now. Which window each
        // falls into drives the counts below.
        long now = System.currentTimeMillis();
        APICache.addReport(app(), new Report(now - TimeUnit.HOURS.toMillis(1), "Day pass", 25.0, "A"));
        APICache.addReport(app(), new Report(now - TimeUnit.HOURS.toMillis(10), "Evening ticket", 12.5, "B"));
        APICache.addReport(app(), new Report(now - TimeUnit.HOURS.toMillis(20), "Day pass", 25.0, "C"));

        waitForFragment(main, R.id.main_cont, ScanditScannerFragment.class).getView().findViewById(R.id.reports_btn).performClick();
        Fragment reports = waitForFragment(main, R.id.main_cont, ReportFragment.class);
        // The default window holds two of them, the 1 h and 10 h ones. count_txt gives the summed
        // price per value name, and total_txt has two lines, each with a count of 1.
        assertEquals(2, listed(reports));
        assertTrue(text(reports, R.id.count_txt).contains("Day pass: 25.00\n"));
        assertTrue(text(reports, R.id.count_txt).contains("Evening ticket: 12.50\n"));
        assertEquals("Codes cleared: 1\nCodes cleared: 1\n", text(reports, R.id.total_txt));

        // six_btn keeps only the 1 h report. twent_btn takes all three, so Day pass sums to 25.00
        // + 25.00 = 50.00. twelw_btn goes back to two.
        reports.getView().findViewById(R.id.six_btn).performClick();
        assertEquals(1, listed(reports));
        reports.getView().findViewById(R.id.twent_btn).performClick();
        assertEquals(3, listed(reports));
        assertTrue(text(reports, R.id.count_txt).contains("Day pass: 50.00\n"));
        reports.getView().findViewById(R.id.twelw_btn).performClick();
        assertEquals(2, listed(reports));

        // The pickers move the lower bound to 00:30 on the day before yesterday: all three are in.
        Calendar to = Calendar.getInstance();
        // The date picker is set two days back, and the time picker that opens after it is set to
        // 00:30.
        to.add(Calendar.DAY_OF_MONTH, -2);
        reports.getView().findViewById(R.id.to_edit).performClick();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        datePicker.updateDate(to.get(Calendar.YEAR), to.get(Calendar.MONTH), to.get(Calendar.DAY_OF_MONTH));
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the date dialog's callback open the time picker before it is fetched as the
        // latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(0, 30);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The expected text comes from the same calendar set to 00:30 and is formatted by
        // TimeUtil.getDateString, the same as the field.
        to.set(Calendar.HOUR_OF_DAY, 0);
        to.set(Calendar.MINUTE, 30);
        assertEquals(TimeUtil.getDateString(to.getTime()), text(reports, R.id.to_edit));
        assertEquals(3, listed(reports));
    }

    @Test
    public void theFullScreenScannerAsksForTheCameraAndShowsWhatItRecognized() {
        ScanditActivity scanner = Robolectric.buildActivity(ScanditActivity.class).setup().get();
        // Building the activity requests the camera permission. The grant is then delivered by
        // hand with the request code it used.
        assertEquals(Manifest.permission.CAMERA, shadowOf(scanner).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        scanner.onRequestPermissionsResult(shadowOf(scanner).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});

        // A QR code goes straight to the listener. Idling runs the posted work that shows a dialog
        // titled with the data and symbology.
        scanner.onBarcodeScanned(capture(), session(Symbology.QR, "HELLO"), null);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Scanned: HELLO (QR)", title(dialog));
        // The positive button dismisses the dialog once the looper has run.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!dialog.isShowing());
    }

    /**
     * Feeds the code as an EAN-13/UPC-A barcode to the fragment's listener without a camera, and
     * returns the resultScreen fragment once main_cont shows it.
     */
    private static Fragment scan(MainActivity main, String code, Class<?> resultScreen) throws Exception {
        ScanditScannerFragment scanner = (ScanditScannerFragment) waitForFragment(main, R.id.main_cont, ScanditScannerFragment.class);
        scanner.onBarcodeScanned(capture(), session(Symbology.EAN13_UPCA, code), null);
        return waitForFragment(main, R.id.main_cont, resultScreen);
    }

    private static BarcodeCapture capture() {
        // The listener takes a BarcodeCapture. This one is built from ScanditActivity's license
        // key with default settings.
        return BarcodeCapture.forDataCaptureContext(DataCaptureContext.forLicenseKey(ScanditActivity.SCANDIT_LICENSE_KEY),
                new BarcodeCaptureSettings());
    }

    private static BarcodeCaptureSession session(Symbology symbology, String data) {
        // A session that holds exactly one barcode with the given symbology and data.
        return new BarcodeCaptureSession(Collections.singletonList(new Barcode(symbology, data)));
    }

    private static void answerYes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling makes the click handler's posted work run before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String title(AlertDialog dialog) {
        // The title is read from appcompat's alertTitle view inside the dialog.
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    private static String text(Fragment screen, int id) {
        return ((TextView) screen.getView().findViewById(id)).getText().toString();
    }

    private static int listed(Fragment reports) {
        // The number of rows in the reports list adapter, that is, the reports inside the selected
        // window.
        return ((RecyclerView) reports.getView().findViewById(R.id.reports_list)).getAdapter().getItemCount();
    }
}
