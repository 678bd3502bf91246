/*
 * Robolectric tests for crash handling in Mth, driven through Harness and checked against recorded
 * backend calls and ShadowAlertDialog. They cover an uncaught worker exception that is posted to
 * stack_trace.php and followed by a restart dialog, and the dialog each known failure gets from
 * ExceptionHandler.HandleExpectedErrors. They also cover trace files on disk being posted and
 * deleted at startup, and a crash after the activity is gone reaching the handler installed
 * before.
 */
package com.callelin.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.view.WindowManager;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.RejectedExecutionException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Crash reports: posted, saved and posted again, and the dialogs of known failures. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
	@Test
	public void anUnhandledExceptionIsReportedAndTheUserMayRestart() throws Exception {
		Mth mth = Harness.startMth();
		// Crashing before the app's handler is the default would skip the report, so the test
		// waits for a handler whose class name contains ExceptionHandler.
		Harness.waitFor("the handler", () -> Thread.getDefaultUncaughtExceptionHandler() != null
				&& Thread.getDefaultUncaughtExceptionHandler().getClass().getName().contains("ExceptionHandler"));
		ShadowAlertDialog.reset();
		Thread crash = new Thread(() -> {
			// The activity's hash code makes the message unique to this run, so the check on
			// posted calls cannot match an older report.
			throw new IllegalStateException("crash in a worker " + mth.hashCode());
		});
		crash.start();
		crash.join();

		// The posted body is form-encoded, so the spaces in the message are searched for as +.
		Harness.waitFor("the report", () -> Harness.calls("/celeb/stack_trace.php").contains("crash+in+a+worker+" + mth.hashCode()));
		Harness.waitFor("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mth.getString(R.string.exception_handler_unhandled), shadowOf(dialog).getMessage());
		// The positive button restarts the app: the activity finishes and the next activity it
		// started is Mth again.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Harness.waitFor("the restart", () -> mth.isFinishing());
		assertEquals(Mth.class.getName(), shadowOf(mth).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void eachKnownFailureGetsItsDialogAndADatabaseErrorRebuildsTheCatalogue() {
		Mth mth = Harness.startMth();
		// Each case pairs a throwable with the message its dialog must show, or with null when no
		// dialog may appear. The first case checks that a disk error wrapped as a cause is still
		// recognised.
		Object[][] cases = { { new RuntimeException(new SQLiteDiskIOException("disk I/O error")), R.string.exception_handler_internal_db_io_error },
				{ new SQLiteFullException("database or disk is full"), R.string.exception_handler_sqlitefull },
				{ new OutOfMemoryError(), R.string.exception_handler_oom }, { new RejectedExecutionException(), null },
				{ new WindowManager.BadTokenException("Unable to add window -- is your activity running?"), null } };
		for (Object[] c : cases) {
			ShadowAlertDialog.reset();
			ExceptionHandler.HandleExpectedErrors((Throwable) c[0], mth);
			Harness.waitFor("the handling", () -> true);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (c[1] == null)
				assertNull(dialog);
			else
				assertEquals(mth.getString((Integer) c[1]), shadowOf(dialog).getMessage());
			// Only the full-disk dialog is checked for a neutral OK button; the cases that expect
			// no dialog never reach this check.
			if (c[0] instanceof SQLiteFullException) // a full disk also offers OK
				assertEquals(mth.getString(R.string.btn_ok), dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		}

		// A WebView crash outside the app's code offers OK without a restart.
		ShadowAlertDialog.reset();
		Throwable web = new IllegalStateException("renderer");
		// A stack whose only frame is in android.webkit makes the failure look as if it came from
		// outside the app's code.
		web.setStackTrace(new StackTraceElement[] { new StackTraceElement("android.webkit.WebViewCore", "run", "WebViewCore.java", 1) });
		ExceptionHandler.HandleExpectedErrors(web, mth);
		Harness.waitFor("the handling", () -> true);
		assertEquals(mth.getString(R.string.exception_handler_webkit_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// The database error reset the catalogue: the restarted app downloads it again.
		assertFalse(SO.getStatus(mth) == SO.DB_V2_EXISTS);
		// The disk-error case above changed the status, so a fresh start of Mth must bring it back
		// to DB_V2_EXISTS.
		Mth restarted = Harness.startMth();
		assertEquals(SO.DB_V2_EXISTS, SO.getStatus(restarted));
	}

	@Test
	public void savedTracesArePostedAtTheNextStartAndThenDeleted() throws Exception {
		Harness.freshProcess();
		File files = org.robolectric.RuntimeEnvironment.getApplication().getFilesDir();
		files.mkdirs();
		// For 1.0-1-4711 the posted package_version is 1.0, which is everything before the last
		// two dash-separated parts.
		File saved = new File(files, "1.0-1-4711.stacktrace");
		// nanoTime ties the posted text to this test run.
		long mark = System.nanoTime();
		try (FileWriter out = new FileWriter(saved)) {
			out.write("java.lang.Exception: saved while offline " + mark);
		}
		String text = "saved+while+offline+" + mark;
		Harness.startMth();
		Harness.waitFor("the saved trace posted", () -> Harness.calls("/celeb/stack_trace.php").contains(text));
		assertTrue(Harness.calls("/celeb/stack_trace.php").contains("package_version=1.0&phone_model="));
		Harness.waitFor("the saved trace deleted", () -> !saved.exists());

		// A trace saved later, by a version whose name has a dash, goes at the next register in the same process.
		File later = new File(files, "1.1-beta-0-4712.stacktrace");
		try (FileWriter out = new FileWriter(later)) {
			out.write("java.lang.Exception: saved later " + mark);
		}
		Harness.openMth(new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), Mth.class));
		// For 1.1-beta-0-4712 the version is 1.1-beta: only the last two dash-separated parts are
		// dropped, so a dash inside the version name survives.
		Harness.waitFor("the later trace posted", () -> Harness.calls("/celeb/stack_trace.php").contains("package_version=1.1-beta&"));
		assertTrue(Harness.calls("/celeb/stack_trace.php").contains("saved+later+" + mark));
		Harness.waitFor("the later trace deleted", () -> !later.exists());
	}

	@Test
	public void aCrashAfterTheActivityIsGoneGoesToTheHandlerInstalledBefore() throws Exception {
		Harness.freshProcess();
		Throwable[] passed = new Throwable[1];
		// Installed before Mth opens, so the app's handler has this one to pass crashes on to.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> passed[0] = e);
		Harness.openMth(new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), Mth.class));
		Object handler = Thread.getDefaultUncaughtExceptionHandler();
		// Reflection reaches the handler's reference to the activity so the test can empty it.
		java.lang.reflect.Field activity = handler.getClass().getDeclaredField("weakActivity");
		activity.setAccessible(true);
		((java.lang.ref.Reference<?>) activity.get(handler)).clear(); // as if collected
		IllegalStateException crash = new IllegalStateException("late crash");
		Thread worker = new Thread(() -> {
			throw crash;
		});
		worker.start();
		worker.join();
		// With no activity left, the very same throwable must reach the earlier handler.
		assertEquals(crash, passed[0]);
	}
}
