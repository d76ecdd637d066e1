package de.tormetra.tafdroid.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;

import de.tormetra.tafdroid.LogUtil;

import java.util.ArrayList;

/**
 * Ein Dialog mit einem vereinfachten Interface und spezifischen Verbesserungen für Android.
 */
public class CustomDialogBuilder extends AlertDialog.Builder {

    private Context mContext;
    private AlertDialog alertDialog;
    ArrayList<String> mMessages = new ArrayList<String>();
    /**
     * The constructors set 0 for OK calling buttonDismissed, 1 for finishing with mResult, and 2
     * for starting mIntentOnOk. Type 4 behaves like 2 and adds a Cancel button that starts
     * mIntentOnCancel.
     */
    private int mDialogType = 0;
    private int mResult = Activity.RESULT_OK;
    private Intent mIntentOnOk = null;
    private Intent mIntentOnCancel = null;
    private String mTitle = "Hinweis";

    /**
     * Konstruktor für einen überschaubaren Dialog, der bei Druck auf 'OK'
     * die Method buttonDismissed() ausführt.
     * 
     * @param context der Anwendungskontext
     * @param message die Nachricht, die angezeigt wird
     */
    public CustomDialogBuilder(Context context, String message) {
        // Each constructor stores exactly one message, so showDialog takes the single-message
        // branch unless mMessages is filled further.
        super(context);
        mContext = context;
        mMessages.add(message);
        mDialogType = 0;
    }

    /**
     * Konstruktor für einen überschaubaren Dialog, der bei Druck auf 'OK'
     * die Activity mit dem übergebenen Result schließt.
     * 
     * @param context der Anwendungskontext
     * @param message die Nachricht, die angezeigt wird
     * @param result das Ergebnis, das die Activity für ihren Aufrufer hat
     */
    public CustomDialogBuilder(Context context, String message, int result) {
        super(context);
        mContext = context;
        mMessages.add(message);
        mResult = result;
        mDialogType = 1;
    }

    /**
     * Konstruktor für einen überschaubaren Dialog, der bei Druck auf 'OK'
     * den angegebenen Intent startet.
     * 
     * @param context der Anwendungskontext
     * @param message die Nachricht, die angezeigt wird
     * @param onOk    der Intent, der nach OK gestartet wird
     */
    public CustomDialogBuilder(Context context, String message, Intent onOk) {
        super(context);
        mContext = context;
        mMessages.add(message);
        mIntentOnOk = onOk;
        mDialogType = 2;
    }

    /**
     * Konstruktor für einen überschaubaren Dialog, der bei Druck auf ein Button
     * verschiende Intents starten kann.
     * 
     * @param context der Anwendungskontext
     * @param message die Nachricht, die angezeigt wird
     * @param onOk    der Intent, der nach OK gestartet wird
     * @param onCancel    der Intent, der nach Abbruch gestartet wird
     */
    public CustomDialogBuilder(Context context, String message, Intent onOk, Intent onCancel) {
        super(context);
        mContext = context;
        mMessages.add(message);
        mIntentOnOk = onOk;
        mIntentOnCancel = onCancel;
        mDialogType = 4;
    }

    /**
     * Called when 'OK' is pressed on a plain dialog; subclasses may override it.
     */
    protected void buttonDismissed() {
    }

    private void initNegativeButton() {
        // mContext must be an Activity. The cast happens while the buttons are set up, before
        // show() and outside its try block, not in the click handler.
        final Activity dialogActivity = (Activity)mContext;
        
        // has a positive button text and listener so set negative button as well
        setNegativeButton(mContext.getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                            int which) {

                        if (mIntentOnCancel != null) {
                            // finish() is called before startActivity. Without a cancel intent,
                            // the button only closes the dialog.
                            dialogActivity.finish();
                            dialogActivity
                                    .startActivity(mIntentOnCancel);
                        }
                    }
                });
    }

    private void initPositiveButton() {
        final Activity dialogActivity = (Activity)mContext;
        
        // has a positive button text and listener
        setPositiveButton(mContext.getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Types 3 and 5 behave like 2 and 4. With a null mIntentOnOk, OK only
                        // dismisses the dialog.
                        switch (mDialogType) {
                            case 0:
                                buttonDismissed();
                                break;
                            case 1:
                                dialogActivity.setResult(mResult);
                                dialogActivity.finish();
                                break;
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                                if (mIntentOnOk != null) {
                                    dialogActivity.finish();
                                    dialogActivity.startActivity(mIntentOnOk);
                                }
                                break;
                        }
                    }
                });
    }

    /**
     * Zeigt den Dialog an. Bei genau einer Nachricht wird diese direkt angezeigt;
     * bei mehreren Nachrichten wird für jede ein eigener Dialog erzeugt und
     * angezeigt, beginnend mit der letzten. Ist die Liste leer, passiert nichts.
     */
    public void showDialog() {
        // An empty list shows nothing.
        if (mMessages != null && mMessages.size() > 0) {

            // anzahl der in der liste stehenden Nachrichten
            int msgNumber = mMessages.size();

            if (msgNumber == 1) {
                // set title
                setTitle(mTitle);

                // set message
                String msg = mMessages.get(0);
                // Messages are parsed as HTML, so a literal '<' or '&' must be escaped, and line
                // breaks need <br>.
                setMessage(Html.fromHtml(msg));

                initPositiveButton();

                // Only types 4 and 5 get a Cancel button.
                if ((mDialogType == 4) || (mDialogType == 5)) {
                    initNegativeButton();
                }

                // Any failure in show() is logged and not rethrown, and no dialog appears.
                try {
                    // create and show the alert dialog
                    alertDialog = show();
                    
                    // For type 1, cancelling with back or a touch outside also sets mResult and
                    // finishes, the same as OK.
                    if (mDialogType == 1) {
                        final Activity dialogActivity = (Activity)mContext;
                        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialogActivity.setResult(mResult);
                                dialogActivity.finish();
                            }
                        });
                    }
                } catch (Exception e) {
                    LogUtil.log(mContext, "Dialog konnte nicht angezeigt werden");
                }
            } else {
                // more messages in the array list
                // get last message to add it to the new dialog
                int cnt = msgNumber - 1;
                // With several messages, only the last one gets a dialog carrying mIntentOnOk.
                // This builder's title, type, result and cancel intent are not used.
                String current_message = mMessages.get(cnt);

                CustomDialogBuilder tmpDialog = new CustomDialogBuilder(mContext,
                        current_message, mIntentOnOk);

                tmpDialog.showDialog();

                // The remaining messages become plain OK dialogs, created from the end backwards,
                // so the dialog for index 0 is shown last.
                for (--cnt; cnt >= 0; --cnt) {
                    current_message = mMessages.get(cnt);
                    tmpDialog = new CustomDialogBuilder(mContext, current_message);

                    tmpDialog.showDialog();
                }
            }
        }
    }
}
