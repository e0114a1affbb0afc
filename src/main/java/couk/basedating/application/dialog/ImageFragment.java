/*
 * Dialog fragment that lists two or three image-source choices and passes the tapped position to a
 * listener. The texts come from the language pages, with the app's string resources as the
 * fallback.
 */
package couk.basedating.application.dialog;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import couk.basedating.application.R;
import couk.basedating.application.models.LanguagePages;

import java.util.ArrayList;

/**
 * Asks where an image comes from: 0 = gallery, 1 = camera, and 2 = the photo editor, offered only
 * for an existing user logo.
 */
public class ImageFragment extends DialogFragment {

    public interface OnSelectListener {
        void onSelect(Integer type);
    }

    /**
     * Both fields are set only by newInstance and are not saved in the arguments, so a fragment
     * the system recreates has a null listener and shows only two choices.
     */
    private OnSelectListener mListener;
    private boolean mIsUserLogo = false;

    public static ImageFragment newInstance(OnSelectListener listener) {
        return newInstance(false, listener);
    }

    public static ImageFragment newInstance(Boolean isUserLogo, OnSelectListener listener) {
        ImageFragment fragment = new ImageFragment();
        // Unboxed here, so a null isUserLogo throws NullPointerException.
        fragment.mIsUserLogo = isUserLogo;
        fragment.mListener = listener;
        return fragment;
    }

    @Override
    public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
        LanguagePages pages = LanguagePages.getInstance();
        ArrayList<String> options = new ArrayList<>();
        options.add(pages.get("text_choose_photo", getString(R.string.text_choose_photo)));
        options.add(pages.get("text_take_photo", getString(R.string.text_take_photo)));
        // The edit entry is added last, so its position, 2, matches the type the listener expects.
        if (mIsUserLogo) {
            options.add(pages.get("text_edit_photo", getString(R.string.text_edit_photo)));
        }

        return new AlertDialog.Builder(getActivity())
                .setItems(options.toArray(new String[options.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A recreated fragment has no listener; the tap then only closes the
                        // dialog.
                        if (mListener != null) {
                            mListener.onSelect(which);
                        }
                    }
                })
                .create();
    }
}
