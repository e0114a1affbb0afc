/*
 * Hosts a MapFragment for the nearest-users search, with a toolbar whose back icon closes the
 * screen. onCreate copies the lat, lon and range extras into a Bundle with the same keys for the
 * fragment. It adds the fragment only on a fresh start, since on a restore the fragment manager
 * brings back the earlier one. Finally it records itself in History.
 */
package couk.basedating.datingpro.modules.users;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import couk.basedating.application.Base;
import couk.basedating.application.models.History;
import couk.basedating.application.models.LanguagePages;
import couk.basedating.application.models.Messages;

public class NearestUsersMapActivity extends AppCompatActivity
{
    private String latitude = "0.0";
    private String longitude = "0.0";
    /**
     * Starts at 20, but it is replaced by the range extra, which falls back to 0 when absent.
     */
    private Integer range = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_map);

        Toolbar toolbar = (Toolbar) findViewById(R.id.map_toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.background));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(couk.basedating.application.R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final LanguagePages langPages = LanguagePages.getInstance();
        // The title comes from title_nearest_users in the language pages, falling back to the
        // activity title.
        getSupportActionBar().setTitle(langPages.get("title_nearest_users", getTitle().toString()));

        try {
            latitude = getIntent().getStringExtra("lat");
            longitude = getIntent().getStringExtra("lon");
            range = getIntent().getIntExtra("range", 0);
        } catch (Exception e) {
            Base.reportCrash(e);
            Messages.getInstance().add("Parameters not defined!");
            finish();
        }


        MapFragment mapFragment = new MapFragment();

        Bundle params = new Bundle();
        params.putString("lat", latitude);
        params.putString("lon", longitude);
        params.putInt("range", range);
        mapFragment.setArguments(params);

        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.mapContainer, mapFragment);
            ft.commit();
        }

        setHistoryNoFinish();
    }


    /**
     * Sets no_finish on the intent before recording the class name and its extras in History, so
     * the flag is part of the stored entry.
     */
    public void setHistoryNoFinish() {
        getIntent().putExtra("no_finish", true);
        History.getInstance().add(this.getClass().getCanonicalName(), getIntent().getExtras());
    }

}
