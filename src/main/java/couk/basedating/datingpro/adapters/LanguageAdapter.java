/*
 * A RecyclerView adapter that lists the available languages and marks the current one. When a row
 * is tapped, it asks the server to switch language, then reinitialises Base and changes the
 * default locale and the application's resource configuration. It watches the Languages singleton
 * and redraws everything on any notification. The owner supplies the rows through setData as maps
 * read by the keys "name", "code" and "id".
 */
package couk.basedating.datingpro.adapters;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import couk.basedating.application.Base;
import couk.basedating.application.handlers.MobileResponseHandler;
import couk.basedating.application.models.Language;
import couk.basedating.application.models.Languages;
import couk.basedating.datingpro.LanguageActivity;
import couk.basedating.datingpro.R;
import couk.basedating.datingpro.api.MobileApiClient;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.ViewHolder>
        implements Observer {

    /**
     * One map per row; setData replaces the list as a whole.
     */
    private ArrayList<Map<String, String>> mLanguages = new ArrayList<>();

    /**
     * Registers with the Languages singleton so that each notification leads to update and a full
     * redraw.
     */
    public LanguageAdapter() {
        Languages languages = Languages.getInstance();

        languages.addObserver(this);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;

        // Devices below Lollipop get the kitkat row layout.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.language_row_kitkat, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.language_row, parent, false);
        }

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final Map<String, String> language = mLanguages.get(position);

        holder.mName.setText(language.get("name"));
        // String.valueOf turns a missing code into "null", so the comparison never throws; only
        // the row whose code matches the current language shows the marker.
        if (String.valueOf(language.get("code")).equals(Language.getInstance().get().get("code"))) {
            holder.mStatus.setVisibility(View.VISIBLE);
        } else {
            holder.mStatus.setVisibility(View.INVISIBLE);
        }
        holder.mItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                // The view's context is either the activity itself or a ContextWrapper one level
                // around it; in both cases it has to be a LanguageActivity, or the cast throws.
                final LanguageActivity activity = context instanceof LanguageActivity ?
                        (LanguageActivity) context : (LanguageActivity) ((ContextWrapper) context)
                        .getBaseContext();

                // Progress stays visible until the server call fails or Base.init finishes.
                activity.showProgress(true);
                // The row's "id" is parsed with Integer.parseInt, so it must hold a decimal
                // integer.
                new MobileApiClient().changeLanguage(Integer.parseInt(language.get("id")),
                        new MobileResponseHandler() {
                            @Override
                            public void onSuccess() {
                                // Once the server accepts the change, Base is reinitialised; both
                                // of its outcomes hide the progress.
                                Base.getInstance().init(new MobileResponseHandler() {
                                    @Override
                                    public void onSuccess() {
                                        activity.showProgress(false);
                                    }

                                    @Override
                                    public void onFailure(String[] messages) {
                                        activity.showProgress(false);
                                    }
                                });

                                // getLocale returns only "ru_RU" or "en_EN", so splitting on "_"
                                // always gives two parts: "ru" becomes ru/RU, and any other code
                                // becomes en/EN.
                                String[] localeParts = getLocale(language.get("code")).split("_");
                                Locale myLocale = new Locale(localeParts[0], localeParts[1]);

                                // The locale is applied at once, without waiting for Base.init;
                                // both the JVM default and the application's resources switch to
                                // it.
                                Locale.setDefault(myLocale);

                                Configuration config = new Configuration();

                                config.locale = myLocale;
                                Base.getInstance().getApplicationContext().getResources()
                                        .updateConfiguration(config, null);
                            }

                            @Override
                            public void onFailure(String[] messages) {
                                activity.showProgress(false);
                            }
                        });
            }
        });
    }

    @Override
    public int getItemCount() {
        return mLanguages.size();
    }

    @Override
    public void update(Observable object, Object data) {
        // Called by Languages; the notification's arguments are ignored and every row is rebound.
        notifyDataSetChanged();
    }

    /**
     * Keeps the caller's list itself, so clearData later empties that same list.
     */
    public void setData(ArrayList<Map<String, String>> languages) {
        mLanguages = languages;
        notifyDataSetChanged();
    }

    /**
     * Maps a two-letter code to a language_COUNTRY string; null and every code except "ru" fall
     * back to "en_EN".
     */
    private String getLocale(String shortCode) {
        String language;

        if (shortCode != null && shortCode.equals("ru")) {
            language = "ru_RU";
        } else {
            language = "en_EN";
        }

        return language;
    }

    /**
     * Does not notify the adapter, so the rows on screen stay until the next notification.
     */
    public void clearData() {
        mLanguages.clear();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView mName;
        ImageView mStatus;
        LinearLayout mItem;

        ViewHolder(View view) {
            super(view);
            mName = (TextView) view.findViewById(R.id.language_name);
            mStatus = (ImageView) view.findViewById(R.id.language_active);
            mItem = (LinearLayout) view.findViewById(R.id.language_item);
        }

        @Override
        protected void finalize() throws Throwable {
            mStatus.setImageDrawable(null);

            super.finalize();
        }
    }
}
