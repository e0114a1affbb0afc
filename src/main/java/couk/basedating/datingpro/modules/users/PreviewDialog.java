/*
 * Builds, without showing, a dialog holding a single ImageView and a close button. It passes the
 * image view, the given url and the screen width in pixels to FileUpload.setImageView.
 */
package couk.basedating.datingpro.modules.users;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;

import couk.basedating.application.models.LanguagePages;

class PreviewDialog extends AlertDialog.Builder {

    /**
     * Callers must call show() on the builder to display the preview.
     */
    protected PreviewDialog(Context context, String url) {
        super(context);

        LanguagePages langPages = LanguagePages.getInstance();

        LinearLayout l = new LinearLayout(context);
        l.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        ImageView image = new ImageView(context);
        l.addView(image);

        setView(l).setNegativeButton(langPages.get("btn_close", context.getString(R.string.action_close)), null);

        // The width is taken from the system display metrics, not from the dialog or the given
        // context.
        int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;

        Log.d("alert_dialog", "width = " + screenWidth);

        FileUpload fileUpload = new FileUpload();
        fileUpload.setImageView(image, url, screenWidth );
    }
}
