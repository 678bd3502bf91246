package com.callelin.feeds;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.text.TextUtils;
import android.view.WindowManager;

import com.callelin.widget.G;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ExceptionHandler {

	private static String[] stackTraceFileList = null;

	/**
	 * There are three constants for the logging level, that depend on the
	 * severity of the exception. Look at {@link #PostTrace(Throwable, int, G)} 
	 * 	and {@link #HandleExpectedErrors(Throwable, Activity)}
	 */
	public static final int LOG_UNHANDLED = 0;
	public static final int LOG_HANDLED = 1;
	public static final int LOG_INFO = 2;

	/**
	 * Submits the stored stack traces in the background and installs the
	 * default UncaughtExceptionHandler if it is not installed yet.
	 * Returns whether stored stack traces were found.
	 */
	public static boolean register(final Activity activity) {
		final G globals = G.get(activity);

		boolean value = false;
		// searchForStackTraces caches its result statically, so the second call only returns the
		// same array. The cache is dropped once the listed files were submitted, so the next
		// register lists the folder again.
		if (ExceptionHandler.searchForStackTraces(globals) != null && ExceptionHandler.searchForStackTraces(globals).length > 0) {
			value = true;
		}

		// Submitting traces does network I/O, so it runs off the calling thread. The handler is
		// installed first, and only if it is not already one of ours, so repeated register calls
		// don't chain handlers.
		Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
		if (currentHandler instanceof DefaultExceptionHandler == false) {
			Thread.setDefaultUncaughtExceptionHandler(
					new DefaultExceptionHandler(activity));
		}
		new Thread() {
			@Override
			public void run() {
				ExceptionHandler.submitStackTraces(globals);
			};
		}.start();

		return value;
	}

	private static String[] searchForStackTraces(G globals) {
		if (ExceptionHandler.stackTraceFileList != null) {
			return ExceptionHandler.stackTraceFileList;
		} else {
			if (globals.FILES_PATH == null) {
				return null;
			}
			// The trailing "/" makes no difference to File. mkdir is attempted on each first scan,
			// and its failure is ignored. In that case list returns null, which callers treat as
			// no traces.
			File dir = new File(globals.FILES_PATH + "/");
			// Try to create the files folder if it doesn't exist
			dir.mkdir();
			// Filter for ".stacktrace" files
			FilenameFilter filter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.endsWith(".stacktrace");
				}
			};
			ExceptionHandler.stackTraceFileList = dir.list(filter);
			return ExceptionHandler.stackTraceFileList;
		}
	}

	/**
	 * Sends all the stored stack traces.
	 */
	public static void submitStackTraces(G globals) {
		try {
			if (globals.FILES_PATH != null) {
				String[] list = ExceptionHandler.searchForStackTraces(globals);
				if ((list != null) && (list.length > 0)) {
					for (int i = 0; i < list.length; i++) {
						String filePath = globals.FILES_PATH + "/" + list[i];
						PostTrace(filePath, globals);
					}
				}
				ExceptionHandler.stackTraceFileList = null;
			}
		} catch (Exception e) {
			// Nothing to do
		}
	}

	/**
	 * Handles anticipated errors, shows a dialog for them and reports
	 * the unexpected ones.
	 */
	public static void HandleExpectedErrors(Throwable e, final Activity activity) {
		int msg = R.string.exception_handler_unhandled;
		boolean ignore = false;
		boolean showRebuild = false;
		boolean showRestart = true;
		boolean showOK = false;

		// Start searching for the "root cause" of the exception
		Throwable whatHappened = e;
		while (whatHappened.getCause() != null) {
			whatHappened = whatHappened.getCause();
		}
        
        // getMessage is dereferenced without a null check in these SQLite branches. Database-file
        // errors reset the store through SO.resetDb before the dialog appears.
        if (whatHappened instanceof SQLiteDatabaseCorruptException
        		|| whatHappened instanceof SQLiteDiskIOException 
        		|| (whatHappened instanceof SQLiteException 
        			&& (whatHappened.getMessage().contains("unable to open database file")
        					|| whatHappened.getMessage().contains("database disk image is malformed")
        					|| whatHappened.getMessage().contains("no such table:")
        					|| whatHappened.getMessage().contains("file is encrypted or is not a database")
        					|| whatHappened.getMessage().contains("attempt to write a readonly database")))) {
            
            SO.resetDb(activity);
            
            msg = R.string.exception_handler_internal_db_io_error;
        } else if (whatHappened instanceof SQLiteFullException || 
        		(whatHappened instanceof SQLiteException && whatHappened.getMessage().contains("out of memory"))) {
			msg = R.string.exception_handler_sqlitefull;
			showOK = true;
		} else if (whatHappened instanceof OutOfMemoryError) {
			msg = R.string.exception_handler_oom;
		} else if (whatHappened instanceof RejectedExecutionException) {
			ignore = true;
		} else if (whatHappened instanceof RuntimeException
				&& whatHappened.getMessage() != null
				&& whatHappened.getMessage().startsWith("Canvas: trying to use a recycled bitmap android.graphics.Bitmap")) {
			ignore = true;

			PostTrace(e, LOG_HANDLED, G.get(activity));
		} else {
            // The full trace of the outer exception is searched by package name. This catches
            // WebView crashes that never pass through app code.
            Writer writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            e.printStackTrace(printWriter);
            String stackTrace = writer.toString();

			if (stackTrace.contains("android.webkit.")
					&& !stackTrace.contains("com.callelin.")) {
				showOK = true;
				showRestart = false;
				msg = R.string.exception_handler_webkit_error;
			} else if (stackTrace.contains("com.millennialmedia")) {
				ignore = true;
			} else if (
					whatHappened instanceof WindowManager.BadTokenException
					&& whatHappened.getMessage().contains("is your activity running?")) {
				ignore = true;
			} else if (
					whatHappened instanceof IllegalArgumentException
					&& whatHappened.getMessage() != null
					&& whatHappened.getMessage().contains("View not attached to window manager")) {
				ignore = true;
			}
			
			// Errors not listed above are reported
			if (!ignore && showRestart) {
				PostTrace(e, LOG_UNHANDLED, G.get(activity));
			}
		}

		if (!ignore) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(msg);

			if (showRestart) {
				builder.setPositiveButton(activity.getString(R.string.btn_restart),
						new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						final Intent intent = activity.getIntent();
						activity.finish();
						activity.startActivity(intent);
					}
				});
			}

			if (showRebuild) {
				builder.setNegativeButton(activity.getString(R.string.btn_rebuild),
						new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						SO.resetDb(activity);
						final Intent intent = activity.getIntent();
						activity.finish();
						activity.startActivity(intent);
					}
				});
			}

			if (showOK) {
				builder.setNeutralButton(activity.getString(R.string.btn_ok), null);
			}

			// uncaughtException can run on any thread, so building the dialog and showing it is
			// moved to the UI thread.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						AlertDialog alert = builder.create();
						alert.setTitle(activity.getString(R.string.btn_restart));
						alert.show();
					} catch (Exception e) {
						// The dialog could not be shown, so restart directly
						final Intent intent = activity.getIntent();
						activity.finish();
						activity.startActivity(intent);
					}
				};
			});
		}
	}

	/**
	 * Default exception handler for all the threads in our application. It passes
	 * uncaught exceptions to HandleExpectedErrors while the activity is still alive.
	 */
	private static class DefaultExceptionHandler
	implements Thread.UncaughtExceptionHandler {

		/**
		 * The activity is held weakly so the process-wide handler does not keep it alive. Once it
		 * is collected, uncaught exceptions go to the handler that was installed before this one.
		 */
		private WeakReference<Activity> weakActivity;
		private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

		public DefaultExceptionHandler(Activity activity) {
			this.weakActivity = new WeakReference<Activity>(activity);
		}

		public void uncaughtException(Thread t, Throwable e) {
			Activity activity = this.weakActivity.get();
			if (activity != null) {
				ExceptionHandler.HandleExpectedErrors(e, activity);
			} else if (previous != null) {
				previous.uncaughtException(t, e);
			}
		}
	}

	/**
	 * Send a stacktrace
	 * @param e
	 * @param type one of LOG_UNHANDLED, LOG_HANDLED and LOG_INFO
	 */
	public static void PostTrace(Throwable e, int type, G globals) {
		Writer writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		e.printStackTrace(printWriter);
		String stackTrace = writer.toString();

		ExceptionHandler.PostMessage(stackTrace, type, globals);
	}

	/**
	 * On any failure, including no network, the report is saved to a file for the next register
	 * call. The network call runs on the caller's thread.
	 */
	public static void PostMessage(String msg, int type, G globals) {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(
				"http://reports.example/celeb/stack_trace.php");
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("package_name", globals.APP_PACKAGE));
		nameValuePairs.add(new BasicNameValuePair("package_version", globals.APP_VERSION));
		nameValuePairs.add(new BasicNameValuePair("phone_model", globals.PHONE_MODEL));
		nameValuePairs.add(new BasicNameValuePair("android_version", globals.ANDROID_VERSION));
		nameValuePairs.add(new BasicNameValuePair("stacktrace", msg));
		nameValuePairs.add(new BasicNameValuePair("type", Integer.toString(type)));

		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			// Execute the request to the server
			client.execute(httpPost);
		} catch (Exception e1) {
			saveTrace(msg, type, globals);
		}
	}

	/**
	 * Saves the trace in the files folder.
	 * The file name consists of the app's version, the logging level of the error
	 * and a random number.
	 */
	private static void saveTrace(String report, int type, G globals) {
		if (globals.FILES_PATH != null) {
			final String appVersion = globals.APP_VERSION;
			final String separator = "-";
			// The postfix range is 0..99998. The resulting name looks like
			// "1.2-0-4711.stacktrace", and getTrace splits it on "-" to read it back.
			final int postfix = new Random().nextInt(99999);
			String filePath = appVersion + separator + type + separator + Integer.toString(postfix);

			try {
				BufferedWriter reportFile = 
					new BufferedWriter(new FileWriter(globals.FILES_PATH 
							+ "/" + filePath + ".stacktrace"));
				reportFile.write(report);
				reportFile.flush();
				reportFile.close();
			} catch (IOException e) {
				// Nothing
			}
		}
	}

	private static SavedTrace getTrace(String fileName) {
		SavedTrace result = new SavedTrace();
		// "1.2-0-4711.stacktrace" splits into ["1.2","0","4711.stacktrace"]. Type is 0 there; the
		// version is all before it, dashes included. With fewer than three parts, the type
		// defaults to LOG_UNHANDLED.
		String[] arr = new File(fileName).getName().split("-");
		result.appVersion = arr[0];
		
		if (arr.length > 2) {
			result.type = Integer.parseInt(arr[arr.length - 2]);
			result.appVersion = TextUtils.join("-", Arrays.copyOf(arr, arr.length - 2));
		} else {
			result.type = LOG_UNHANDLED;
		}

		StringBuilder contents = new StringBuilder();
		BufferedReader input;
		// If the file can't be read, stackTrace stays "", and an empty trace is still posted.
		try {
			input = new BufferedReader(new FileReader(fileName));
			String line = null;
			while (( line = input.readLine()) != null) {
				contents.append(line);
				contents.append(System.getProperty("line.separator"));
			}
			input.close();
			result.stackTrace = contents.toString();
		} catch (FileNotFoundException e) {
			// Nothing to do
		} catch (IOException e) {
			// Nothing to do
		}

		return result;
	}

	private static void PostTrace(String fileName, G globals) {
		SavedTrace trace = getTrace(fileName);

		DefaultHttpClient client = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(
				"http://reports.example/celeb/stack_trace.php");

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("package_name", globals.APP_PACKAGE));
		nameValuePairs.add(new BasicNameValuePair("package_version", trace.appVersion));
		nameValuePairs.add(new BasicNameValuePair("phone_model", globals.PHONE_MODEL));
		nameValuePairs.add(new BasicNameValuePair("android_version", globals.ANDROID_VERSION));
		nameValuePairs.add(new BasicNameValuePair("stacktrace", trace.stackTrace));
		nameValuePairs.add(new BasicNameValuePair("type", Integer.toString(trace.type)));

		// The file is deleted only after execute returns without throwing, so a failed send leaves
		// it for a later attempt.
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
			// Execute the request to the server
			client.execute(httpPost);
			// If the execution has come this far, everything has been executed 
			// well, so we can remove the current stack trace
			new File(fileName).delete();

		} catch (Exception e) {
			// Nothing
		}
	}

	private static class SavedTrace {
		String appVersion;
		int type;
		String stackTrace = "";
	}

}
