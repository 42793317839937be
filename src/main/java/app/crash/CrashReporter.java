/*
 * Turns uncaught or hand-reported exceptions into escaped text reports, saved in a private
 * directory as URL-encoded form bodies. A background thread posts each .dat file, deletes it on
 * success, and otherwise waits five minutes or until a new report wakes it. install must run
 * first, because it fills the static device fields, reserves memory and starts that thread. The
 * previous uncaught-exception handler still runs after each report.
 */
package app.crash;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.util.CampaignUtils;

import app.common.net.HttpRequest;
import app.common.net.ServiceHost;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;

@SuppressWarnings("all")
public final class CrashReporter {
  // Memory held in reserve and released before a report is built, so that
  // a report can still be written after an OutOfMemoryError.
  private static byte[] buffer;

  /**
   * Reserves 16*1024*2 = 32768 bytes. If even that cannot be allocated, the field stays null and a
   * later call tries again.
   */
  private static void reserveBuffer() {
    if (buffer == null) {
      try {
        buffer = new byte[16 * 1024 * 2];
      } catch (OutOfMemoryError e) {

      }
    }
  }

  private static void releaseBuffer() {
    if (buffer != null) {
      buffer = null;
      System.gc();
    }
  }

  /**
   * These are parallel arrays: a character found at an index in the first array is written as a
   * backslash plus the character at the same index in the second, e.g. a newline becomes \n.
   */
  private static char[] jsonEscapeChars = new char[] { '\"', '\\', '/', '\b', '\f', '\n', '\r', '\t' };
  private static char[] jsonEscapeNames = new char[] { '\"', '\\', '/', 'b', 'f', 'n', 'r', 't' };

  private static long projectId;
  private static File reportDir;
  private static String osVersion;
  private static String deviceModel;
  private static String packageName;
  private static String packageVersion;

  private static Thread reporterThread;

  /**
   * The class lock makes concurrent reports write one at a time. Keys are written unquoted, and
   * only string values are quoted and escaped. Any failure while building or saving is swallowed,
   * and the reserve is taken again at the end.
   */
  private static synchronized void writeReport(boolean forceClose, Throwable e, String extra) {
    releaseBuffer();
    try {
      StringBuffer sb = new StringBuffer(4096);

      sb.append("{");

      sb.append("protocol_version:1");
      sb.append(",");

      sb.append("date:").append(System.currentTimeMillis());
      sb.append(",");

      appendJsonField(sb, "version", osVersion);
      sb.append(",");

      appendJsonField(sb, "model", deviceModel);
      sb.append(",");

      appendJsonField(sb, "package_name", packageName);
      sb.append(",");

      appendJsonField(sb, "package_version", packageVersion);
      sb.append(",");

      sb.append("force_close:").append(forceClose ? 1 : 0);
      sb.append(",");

      sb.append("exceptions:[");

      boolean firstException = true;
      Throwable cause = e;
      // A do-while loop, so e is always written; its causes then follow through getCause, one
      // object per throwable.
      do {
        if (!firstException) {
          sb.append(",");
        }
        else {
          firstException = false;
        }

        sb.append("{");

        appendJsonField(sb, "name", cause.getClass().getName());
        sb.append(",");

        appendJsonField(sb, "message", cause.getMessage());
        sb.append(",");

        sb.append("stacktrace:[");

        StackTraceElement[] trace = cause.getStackTrace();

        for (int i = 0; i < trace.length; i++) {
          if (i > 0) {
            sb.append(",");
          }

          sb.append("{");

          appendJsonField(sb, "class_name", trace[i].getClassName());
          sb.append(",");

          appendJsonField(sb, "method_name", trace[i].getMethodName());
          sb.append(",");

          appendJsonField(sb, "file_name", trace[i].getFileName());
          sb.append(",");

          sb.append("line_number:").append(trace[i].getLineNumber());

          sb.append("}");
        }

        sb.append("]");

        sb.append("}");

        cause = cause.getCause();
      } while (cause != null);

      sb.append("]");

      if (extra != null) {
        sb.append(",");
        appendJsonField(sb, "info", extra);
      }

      sb.append("}");

      saveReport(sb.toString());

      // Wakes the sender from its wait so the new file goes out promptly. The monitor must be held
      // to call notifyAll.
      synchronized (CrashReporter.reporterThread) {
        CrashReporter.reporterThread.notifyAll();
      }
    }
    catch (Throwable t) {
      if (!CampaignUtils.isLoggingDisabled()) {
        t.printStackTrace();
      }
    }
    reserveBuffer();
  }

  public static synchronized void install(Context context, long projectId) {
    // A second call returns here, so the handler and thread are installed once.
    if (CrashReporter.reporterThread != null) return;

    CrashReporter.projectId = projectId;

    CrashReporter.reportDir = context.getDir("crash_reports", Context.MODE_PRIVATE);

    CrashReporter.packageName = context.getPackageName();
    try {
      CrashReporter.packageVersion = context.getPackageManager().getPackageInfo(CrashReporter.packageName, 0).versionName;
    }
    catch (PackageManager.NameNotFoundException e1) {
      e1.printStackTrace();
    }

    CrashReporter.deviceModel = android.os.Build.MODEL;

    CrashReporter.osVersion = android.os.Build.VERSION.RELEASE;
    // A non-empty CPU ABI is appended, e.g. release 9 becomes "9 arm64-v8a".
    if (android.os.Build.CPU_ABI != null && android.os.Build.CPU_ABI.length() > 0) {
      CrashReporter.osVersion += " " + android.os.Build.CPU_ABI;
    }

    CrashReporter.reserveBuffer();

    Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

      private Thread.UncaughtExceptionHandler defaultHandler;
      {
        // This runs while the argument is constructed, before setDefaultUncaughtExceptionHandler
        // replaces the handler, so it captures the previous one.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
      }

      @Override
      public void uncaughtException(Thread thread, Throwable ex) {
        try {
          CrashReporter.writeReport(true, ex, null);
        }
        finally {
          if (this.defaultHandler != null) {
            this.defaultHandler.uncaughtException(thread, ex);
          }
        }
      }
    });

    CrashReporter.reporterThread = new Thread() {
      @Override
      public void run() {
        while (true) {

          if (CrashReporter.reportDir.exists()) {
            File[] list = CrashReporter.reportDir.listFiles();
            if (list != null) {
              boolean done = false;
              for (int i = 0; i < list.length; i++) {
                if (list[i].getName().endsWith(".dat")) {
                  if (CrashReporter.sendReport(list[i])) {
                    done = true;
                  }
                }
              }
              // Rescans right after any success so that reports saved meanwhile also go out. When
              // every send fails, it waits instead of retrying at once.
              if (done) continue;
            }
          }

          synchronized (CrashReporter.reporterThread) {
            try {
              CrashReporter.reporterThread.wait(5 * 60 * 1000);
            }
            catch (InterruptedException e) {
              // An interrupt ends the sender thread for good.
              return;
            }
          }
        }
      }
    };

    CrashReporter.reporterThread.start();
  }

  public static void reportException(Throwable e) {
    writeReport(false, e, null);
  }

  public static void report(Throwable e) {
    reportException(e);
  }

  public static void reportExceptionWithInfo(Throwable e, String info) {
    writeReport(false, e, info);
  }

  private static void saveReport(String report) {
    try {
      if (!reportDir.exists()) {
        reportDir.mkdirs();
      }

      // The name is the hex of the report's hashCode, so an identical report reuses the same name.
      String hash = Integer.toHexString(report.hashCode());
      File sourceFile = new File(reportDir, hash + ".tmp");
      File destFile = new File(reportDir, hash + ".dat");

      OutputStream o = new BufferedOutputStream(new FileOutputStream(sourceFile), 4096);
      o.write("project_id=".getBytes());
      o.write(String.valueOf(projectId).getBytes());
      o.write("&data=".getBytes());
      o.write(URLEncoder.encode(report).getBytes());
      o.close();

      // Writing to .tmp and then renaming means the sender, which only picks .dat names, never
      // reads a half-written file.
      sourceFile.renameTo(destFile);
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Copies each unescaped run since start, then the backslash pair for a matched character. For
   * example, the value a"b is written as message:"a\"b". A null value gives an empty quoted
   * string.
   */
  private static void appendJsonField(StringBuffer sb, String fieldName, String value) {
    sb.append(fieldName).append(":\"");
    if (value != null) {
      char[] data = new char[value.length()];
      value.getChars(0, value.length(), data, 0);
      int start = 0;
      int i = 0;
      while (i < data.length) {

        int j = 0;
        while (j < jsonEscapeChars.length && data[i] != jsonEscapeChars[j]) {
          j++;
        }
        if (j == jsonEscapeChars.length) j = -1;

        if (j != -1) {
          sb.append(data, start, i - start);
          sb.append('\\');
          sb.append(jsonEscapeNames[j]);
          start = i + 1;
        }
        i++;
      }
      sb.append(data, start, i - start);
    }
    sb.append("\"");
  }

  /**
   * Uses a five-second timeout. The file is deleted only when the request succeeds, so failed
   * files stay for the next pass.
   */
  private static boolean sendReport(File src) {
    HttpRequest request = null;

    try {
      request = new HttpRequest(PrintHand.getContext());
      request.setTimeout(1000 * 5);
      request.setDoOutput(true);
      request.addHeader("Connection", "close");
      request.addHeader("Content-Type", "application/x-www-form-urlencoded");
      request.setBodyFile(src);

      request.post(ServiceHost.resolve("http://crashreports.example/errors/report.ashx"));
      request.fetchResponse();
      if (request.isSuccess()) {
        src.delete();
        return true;
      }
      return false;
    }
    catch (Exception e) {
      if (CampaignUtils.isLoggingDisabled()) return false;
      e.printStackTrace();
      return false;
    }
    finally {
      if (request != null) request.disconnect();
    }
  }
}
