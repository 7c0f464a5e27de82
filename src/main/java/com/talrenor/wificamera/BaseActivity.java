/*
 * Base activity that owns the app's popup dialogs: one tracked confirm dialog, two untracked
 * two-button choice dialogs and one tracked waiting dialog with a message. Dialog buttons report
 * the user's choice through ConfirmCallback. The alertDialog and waitingDialog fields let
 * subclasses close those dialogs later, for example in onDestroy. It also drops the window title
 * before any subclass sets its content, and it empties the thumbnail cache's memory when the
 * system runs low.
 */
package com.talrenor.wificamera;

import androidx.fragment.app.FragmentActivity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.media.cache.ThumbnailCache;

import com.talrenor.camarama.R;

/**
 * The base activity class.
 * It manages popup dialogs.
 */
public class BaseActivity extends FragmentActivity  {
  

  /**
   * Carries a dialog choice: true for the confirm button, and false for the cancel button in the
   * two-button dialogs.
   */
  public interface ConfirmCallback {
    void onResult(boolean yes);
  }

  
  /**
   * Kept so that a later showConfirmDialog or dismissAlertDialog can close this dialog.
   */
  private AlertDialog alertDialog;
  private Dialog waitingDialog;
  private TextView waitingText;

  
  /**
   * Does nothing unless a dialog is held and still showing, and the field is cleared only in that
   * case.
   */
  public void dismissAlertDialog() {
    if ((this.alertDialog != null) && (this.alertDialog.isShowing())) {
      this.alertDialog.dismiss();
      this.alertDialog = null;
    }
  }

  
  public void dismissWaitingDialog() {
    if ((this.waitingDialog != null) && (this.waitingDialog.isShowing())) {
      this.waitingDialog.dismiss();
      this.waitingDialog = null;
    }
  }


  public void showConfirmDialog(String title, String msg,
      final ConfirmCallback callback, boolean cancelable) {
    // No dialog is shown once the activity is finishing, and the callback is then never called.
    if (isFinishing()) {
      return;
    }

    try {
      // Only one confirm dialog shows at a time, so a showing one is closed before the new dialog
      // replaces the field.
      if ((this.alertDialog != null) && (this.alertDialog.isShowing())) {
        this.alertDialog.dismiss();
      }


      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(title);
      builder.setMessage(msg);
      
      builder.setPositiveButton(getString(R.string.confirm), 
              new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int id) {
                    // This button is the only path to the callback, and it always passes true; a
                    // cancel by back or an outside touch, when cancelable, calls nothing.
                    BaseActivity.this.alertDialog.dismiss();
                    BaseActivity.this.alertDialog = null;

                    if (callback != null)
                      callback.onResult(true);
                  }
                });

      builder.setCancelable(cancelable);
      this.alertDialog = builder.create();      
      this.alertDialog.show();
    } catch (Exception e) {
      // Any failure while building or showing is printed and swallowed, so callers get no signal.
      e.printStackTrace();
    }
  }

 
  public void showCancelableDialog(String title, String msg,
      final ConfirmCallback callback ) {
    // The dialog is not stored in a field, so dismissAlertDialog cannot close it.
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(title);
    builder.setMessage(msg);
    
    // The positive slot shows the cancel text and reports false, and the negative slot shows the
    // confirm text and reports true.
    builder.setPositiveButton(getString(R.string.cancel_string), 
            new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
              dialog.dismiss();
              if (callback != null) {
                callback.onResult(false);
              }
            }
       });

    builder.setNegativeButton(getString(R.string.confirm),
          new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();

            if (callback != null)
              callback.onResult(true);
          }
       });
    
    builder.create().show();
  }

  
  /**
   * Uses the same buttons as showCancelableDialog; cancelable decides whether back or an outside
   * touch may close the dialog without any callback.
   */
  public void showOptionDialog(String title, String msg,
      final ConfirmCallback callback, boolean cancelable) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(title);
    builder.setMessage(msg);
    
    builder.setPositiveButton(getString(R.string.cancel_string),
        new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id)
          {
          dialog.dismiss();
          if (callback != null) {
            callback.onResult(false);
          }
        }});

    builder.setNegativeButton(getString(R.string.confirm),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                dialog.dismiss();

                if (callback != null)
                  callback.onResult(true);
                }});

    builder.setCancelable(cancelable);
    builder.create().show();
  }

  
  public void showWaitingDialog(String msg) {
    // Each call builds a new dialog and overwrites waitingDialog, so dismissWaitingDialog closes
    // only the latest one.
    this.waitingDialog = new Dialog(this, R.style.dialog);

    LayoutInflater inflater = LayoutInflater.from(this);

    View waitingView = inflater.inflate(R.layout.waiting_dialog_no_button, null);

    this.waitingText = waitingView.findViewById(R.id.waiting_dialog_no_button_content);    
    this.waitingDialog.setContentView(waitingView);

    this.waitingText.setText(msg);
    
    this.waitingDialog.show();
  }
  
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // This must run before setContentView, which subclasses call after super.onCreate.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
    // Frees the thumbnail cache's in-memory entries when the system reports low memory.
    ThumbnailCache.getInstance().clearMemory();
  }
}
