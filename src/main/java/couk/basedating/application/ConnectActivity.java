/*
 * Shows the no-connection screen without a toolbar. Its button opens MainActivity only when Utils
 * reports an internet connection; otherwise the press does nothing. Lollipop and later get a
 * separate layout.
 */
package couk.basedating.application;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import couk.basedating.application.models.LanguagePages;
import couk.basedating.application.util.Utils;

public class ConnectActivity extends BaseActivity {

    /**
     * Field initializers run before onCreate, so this is already false when BaseActivity.onCreate
     * calls isActionBar and hides the toolbar.
     */
    private boolean actionBarEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Button btConnect = (Button) findViewById(R.id.btConnect);
        btConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Utils.isConnectedToInternet()) {
                    Base.getInstance().startApplicationActivity("MainActivity");
                }
            }
        });
    }

    @Override
    public int getActivityLayout() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return R.layout.content_connect;
        }else{
            return R.layout.content_connect_kitkat;
        }
    }

    @Override
    public boolean isActionBar(){
        return actionBarEnabled;
    }

    /**
     * Only calls the base version, which invalidates the menu.
     */
    @Override
    protected LanguagePages setLangs(){
        return super.setLangs();
    }
}
