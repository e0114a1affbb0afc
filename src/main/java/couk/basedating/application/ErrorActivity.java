/*
 * Shows an error screen without a toolbar; its button always opens MainActivity. The layout is
 * fixed for every API level.
 */
package couk.basedating.application;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import couk.basedating.application.models.LanguagePages;

public class ErrorActivity extends BaseActivity {

    /**
     * Read through the isActionBar override during BaseActivity.onCreate, so the toolbar is
     * hidden.
     */
    private boolean actionBarEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Button btBack = (Button) findViewById(R.id.btBack);
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Base.getInstance().startApplicationActivity("MainActivity");
            }
        });
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_error;
    }

    @Override
    public boolean isActionBar(){
        return actionBarEnabled;
    }

    @Override
    protected LanguagePages setLangs(){
        return super.setLangs();
    }
}
