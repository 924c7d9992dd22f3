/*
 * Static helpers shared across the app. They cover alert dialogs and toasts built from strings or
 * resource ids, a long-lived custom toast, and a table separator view. They also share files
 * through the app's FileProvider, normalize line endings, check program-file extensions and format
 * stack traces. Two one-shot layout listeners square a view or match two views' widths. None of
 * the helpers keeps state between calls.
 */
package com.calrivik.loggerlink;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.MimeTypeMap;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Utility {

  /**
   * The id is passed in the message slot with -1 for icon and title, so the dialog shows it as
   * message text and has no title.
   */
  public static void showMessage(Context context, int titleResId) {
    showMessage(context, -1, -1, titleResId);
  }
  
  public static void showMessage(Context context, int iconResId, int titleResId) {
    showMessage(context, -1, -1, titleResId);
  }

  public static void showMessage(Context context, Drawable icon, String title, String message) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setIcon(icon);
    builder.setTitle(title);
    builder.setMessage(message);
    // A neutral OK button with a null listener just dismisses the dialog.
    builder.setNeutralButton(R.string.ok, null);
    builder.show();
  }
  
  public static void showMessage(Context context, String message) {
    showMessage(context, null, "", message);
  }
  
  public static void showMessage(Context context, String title, String message) {
    showMessage(context, null, title, message);
  }
  
  public static void showMessage(Context context, int iconResId, int titleResId, int messageResId) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    // An id of zero or below, such as the -1 sent by the shorter overloads, leaves that part of
    // the dialog unset.
    if (iconResId > 0) {
      builder.setIcon(iconResId);
    }
    if (titleResId > 0) {
      builder.setTitle(titleResId);
    }
    if (messageResId > 0) {
      builder.setMessage(messageResId);
    }
    builder.setNeutralButton(R.string.ok, null);
    builder.show();
  }

  public static void showToast(Context context, int messageResId) {
    Utility.showToastShort(context, messageResId);
  }
  
  public static void showCustomToast(Context context, String title, String description) {
    /*
     * Not using Toast Length Long and Short; the toast is re-shown by a timer to extend its duration
     */
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View layout = inflater.inflate(R.layout.toast_layout, null);
    
    TextView text = (TextView) layout.findViewById(R.id.text);
    text.setText(title);
    
    TextView desc = (TextView) layout.findViewById(R.id.description);
    desc.setText("Reason: "+ description);
    
    final Toast toast = new Toast(context.getApplicationContext());
    toast.setDuration(Toast.LENGTH_SHORT);
    toast.setView(layout);
    toast.show();
    
    // Shows the toast again roughly every second for five seconds and once more at the end; any
    // exception from show is swallowed inside each tick.
    new CountDownTimer(5000, 1000)
    {
        public void onTick(long millisUntilFinished) {try{toast.show();}catch (Exception e) {}}
        public void onFinish() {try{toast.show();}catch (Exception e) {}}
    }.start();
    
  }
  
  public static void showToast(Context context, String message) {
    Utility.showToastShort(context, message);
  }

  public static void showToastShort(Context context, String message) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
  }

  public static void showToastLong(Context context, String message) {
    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
  }

  public static void showToastShort(Context context, int messageResId) {
    Toast.makeText(context, messageResId, Toast.LENGTH_SHORT).show();
  }

  public static void showToastLong(Context context, int messageResId) {
    Toast.makeText(context, messageResId, Toast.LENGTH_LONG).show();
  }
  
  public static View createSeparator(Context context) {
    TableRow.LayoutParams params = new TableRow.LayoutParams();
    params.height = 1;
    params.leftMargin = 1;
    params.rightMargin = 1;

    View separator = new View(context);
    separator.setBackgroundColor(Color.LTGRAY);
    separator.setLayoutParams(params);
    
    return separator;
  }

  /**
   * Shares one file as text/csv through a chooser. The path must lie in a directory exposed by the
   * provider authority, or getUriForFile throws.
   */
  public static void emailFile(Context context, String subject, String pathname) {
    Intent email = new Intent(android.content.Intent.ACTION_SEND);
    email.setType("text/csv");
    email.putExtra(Intent.EXTRA_SUBJECT, subject);
    email.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "com.calrivik.loggerlink.provider", new File(pathname)));
    context.startActivity(Intent.createChooser(email, "Send email..."));
  }
  
  public static void shareFiles(Context context, String subject, List<File> files) {
    Intent intent;
    // The list must not be empty, since the single-file branch reads files.get(0). Several files
    // are sent as text/plain; a single file takes its type from its extension, with text/plain
    // when the type is unknown.
    if (files.size() > 1) {
      intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
      intent.setType("text/plain");
    }
    else {
      intent = new Intent(android.content.Intent.ACTION_SEND);
      // A name with no dot gives lastIndexOf -1, so the whole lowercased name is used as the
      // extension; Data.TXT gives txt.
      String extension = files.get(0).getName().substring(files.get(0).getName().lastIndexOf(".") + 1).toLowerCase();
      MimeTypeMap mime = MimeTypeMap.getSingleton();
      String type = mime.getMimeTypeFromExtension(extension);
      if (type != null) {
        intent.setType(type);
      }
      else {      
        intent.setType("text/plain");
      }
    }
    
    
    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
    
    ArrayList<Uri> uris = new ArrayList<Uri>();
    for (File file : files) {
      // Files that do not exist are dropped; if none remain, a toast is shown and nothing is
      // shared.
      if (file.exists()) {
        Uri uri = FileProvider.getUriForFile(context, "com.calrivik.loggerlink.provider", file);
        uris.add(uri);
      }
    }
    if (uris.isEmpty()) {
      showToast(context, R.string.no_file);
      return;
    }
    // The form of the extra follows the original file count, matching the action chosen above: a
    // list for SEND_MULTIPLE, a single Uri for SEND.
    if (files.size() > 1) {
      intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
    }
    else {
      intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
    }
    context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_via)));
  }
  
  /**
   * Turns each bare LF into CR LF and leaves existing CR LF pairs and lone CRs alone. Example: a
   * LF b CR LF c becomes a CR LF b CR LF c.
   */
  public static String replaceLFsWithCRLFs(String input) {
    StringBuilder normalized = new StringBuilder();
    char lastNormalizedChar = 0;
    int i;
    for (i = 0; i < input.length(); i++) {
      if (input.charAt(i) == '\n' && lastNormalizedChar != '\r') {
        normalized.append("\r\n");  
      }
      else {
        normalized.append(input.charAt(i));
      }
      // Tracks the original input character, not what was appended, so only a CR directly before
      // an LF prevents the insertion.
      lastNormalizedChar = input.charAt(i);
    }
    return normalized.toString();
  }
  
  public static boolean isProgramFile(String filename) {
    int extensionIdx = filename.lastIndexOf(".");
    // A dot at index 0, as in .cr1, is not treated as a separator, so the whole name is compared
    // and fails. A name with no dot, like CR6, is also compared whole and matches. Case is
    // ignored, so Prog.CR1 qualifies.
    String extension = extensionIdx > 0 ? filename.substring(extensionIdx + 1, filename.length()) : filename;
    boolean isProgramFile = extension.equalsIgnoreCase("cr1") || extension.equalsIgnoreCase("cr2") || 
                            extension.equalsIgnoreCase("cr3") || extension.equalsIgnoreCase("cr300") ||
                            extension.equalsIgnoreCase("cr8") || extension.equalsIgnoreCase("dld") ||
                            extension.equalsIgnoreCase("cr1x") || extension.equalsIgnoreCase("cr6") ||
                            extension.equalsIgnoreCase("crb");
    return isProgramFile;
  }
  
  public static String buildStackTraceString(StackTraceElement[] stackTraces) {
    String msg = "";
    int i, length = stackTraces.length;
    for (i = 0; i < length; i++) {
      // Each frame is followed by a newline, including the last; an empty array gives an empty
      // string.
      msg += stackTraces[i].toString() + "\n";
    }
    return msg;
  }
  
  /**
   * Registers a listener that, on the next global layout, shrinks the longer side to the shorter
   * so the view becomes square. It then optionally shows the view and removes itself so it runs
   * only once. Example: a 200 by 120 view gets width 120.
   */
  public static void makeSquareOnGlobalLayout(final View view, final boolean makeVisible) {
    final ViewTreeObserver observer = view.getViewTreeObserver();
    observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @SuppressWarnings("deprecation")
      public void onGlobalLayout() {
        int  viewWidth = view.getWidth();
        int  viewHeight = view.getHeight();
        if(viewWidth != viewHeight) {
          ViewGroup.LayoutParams params = view.getLayoutParams();
          if(viewWidth > viewHeight) {
            params.width = view.getHeight();
          }
          else if(viewHeight > viewWidth) {
            params.height = view.getWidth();
          }
          view.setLayoutParams(params);
        }
        if (makeVisible) view.setVisibility(View.VISIBLE);
        // removeGlobalOnLayoutListener is the deprecated name, hence the suppression. Removing
        // through the view's current observer avoids the one captured at registration, which may
        // no longer be alive.
        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      }
    });
  }
  
  /**
   * Once both views have a nonzero width after layout, raises the narrower view's minimum width to
   * the wider one's and unregisters. If either width is still zero, nothing changes and the
   * listener is removed anyway. Example: widths 80 and 100 set view1's minimum to 100; equal
   * widths set view2's minimum to its own width.
   */
  public static void makeSameSizeOnGlobalLayout(final View view1, final View view2) {
    final ViewTreeObserver observer = view1.getViewTreeObserver();
    observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @SuppressWarnings("deprecation")
      public void onGlobalLayout() {
        int  width1 = view1.getWidth();
        int  width2 = view2.getWidth();
        if(width1 > 0 && width2 > 0) {
          if(width1 < width2) {
            view1.setMinimumWidth(width2);
          }
          else {
            view2.setMinimumWidth(width1);
          }
        }
        view1.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      }
    });
  }

}
