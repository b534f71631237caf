/*
 * Holds a label and text and, when run, replaces the system clipboard's primary clip with a single
 * plain-text clip built from them. A caller builds one and passes it to whatever thread or handler
 * runs it.
 */
package jp.co.cyvitec.plugin;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

//------------------------------------------------------------------------------
// Puts a plain-text clip on the clipboard; run it on the UI thread.
public class Clipboard implements Runnable {

    private Context mContext;
    private String mLabel;
    private String mText;

    public Clipboard(Context context, String label, String text) {
        mContext = context;
        mLabel = label;
        mText = text;
    }

    @Override
    public void run() {
        ClipboardManager cm = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        // The label travels with the clip, while readers such as GameActivityTest take the text
        // from item 0.
        cm.setPrimaryClip(ClipData.newPlainText(mLabel, mText));
    }
}
//------------------------------------------------------------------------------
