/*
 * Completes sign-up for a user whose social service credentials arrive in the intent extras. It
 * collects user type, looking-for type, nickname, email, birthday and location, then sends them
 * with the service token to the register API. onCreate sends an already logged-in user straight to
 * the main screen; otherwise it builds two radio groups fed by the shared UserTypes observable,
 * wires the birthday picker and the country fragment, and copies the extras into the service. On
 * success the social auth settings are stored and Base is reinitialised before moving on; on
 * failure the stored auth is reset to email with blank credentials.
 */
package couk.basedating.datingpro.modules.users_connections;

import android.app.DatePickerDialog;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.android.gms.auth.api.Auth;

import couk.basedating.application.Base;
import couk.basedating.application.BaseActivity;
import couk.basedating.application.database.SettingsDatabaseAdapter;
import couk.basedating.application.dialog.DatePickerFragment;
import couk.basedating.application.handlers.MobileResponseHandler;
import couk.basedating.application.models.LanguagePages;
import couk.basedating.application.models.Settings;
import couk.basedating.application.models.UserTypes;
import couk.basedating.backend.models.BackendManager;
import couk.basedating.datingpro.R;
import couk.basedating.datingpro.modules.countries.SelectCountryFragment;
import couk.basedating.datingpro.modules.users.models.AuthUser;
import couk.basedating.datingpro.modules.users_connections.api.UsersConnectionsApiClient;
import couk.basedating.datingpro.modules.users_connections.handlers.UsersConnectionsResponseHandler;
import couk.basedating.datingpro.modules.users_connections.models.Service;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class AuthActivity extends BaseActivity {

    /**
     * Tag used both to add the country fragment in onCreate and to look it up again in
     * attemptRegister, so the two uses must stay identical.
     */
    private static final String SELECT_COUNTRY_BOX = "select_country_box";

    private final boolean isBackNavigation = true;

    /**
     * Sent to the register call; onCreate gives it a default expiry of now and overwrites its
     * fields from the intent extras when present.
     */
    private Service service = new Service();

    // UI references.
    private RadioGroup mUserTypeView;
    private RadioGroup mLookingForView;
    private EditText mUsernameView;
    private AutoCompleteTextView mEmailView;
    private ImageView mCalendarButton;
    private EditText mBirthDayView;

    private String userType = "";
    private String lookingUserType = "";
    /**
     * Location defaults passed to the country fragment as its starting selection; attemptRegister
     * overwrites them with the fragment's values at submit time.
     */
    private String countryCode = "";
    private int regionId = 0;
    private int cityId = 0;
    /**
     * Holds the birthday as yyyy-MM-dd and is set only by the date picker, so an empty value means
     * no date was chosen and validation rejects it.
     */
    private String birthday = "";
    private String firstName = "";
    private String secondName = "";
	/**
	 * Age limits handed to the date picker; they stay 0 when the settings carry no "age" property.
	 */
	private int minAge = 0, maxAge = 0;

    private Button mSignUpButton;

    /**
     * Kept as fields so onDestroy can unregister them from the UserTypes singleton.
     */
    private RegisterUserTypes mUserTypeObserver;
    private RegisterUserTypes mLookingForObserver;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // A logged-in user is forwarded to the main screen, and the return skips all view wiring
        // below.
        if (checkUserLogin(false)) {
            Base.getInstance().startApplicationActivity("MainActivity");
            return;
        }

        mUserTypeView = (RadioGroup) findViewById(R.id.user_type);
        // Index 0 preselects the first user type here, while the looking-for group asks for index
        // 1, which falls back to 0 when only one type exists.
        mUserTypeObserver = new RegisterUserTypes(mUserTypeView, 0);
        mLookingForView = (RadioGroup) findViewById(R.id.looking_for);
        mLookingForObserver = new RegisterUserTypes(mLookingForView, 1);
        mUsernameView = (EditText) findViewById(R.id.username);
        mEmailView = (AutoCompleteTextView) findViewById(R.id.email);

		Map<String, Object> properties = Settings.getInstance().getProperties();
		if (properties != null) {
			if (properties.containsKey("age")) {
				Map<String, Object> ages = (Map<String, Object>) properties.get("age");
				// String.valueOf followed by parseInt accepts either a number or a numeric string
				// such as "18".
				minAge = Integer.parseInt(String.valueOf(ages.get("min")));
				maxAge = Integer.parseInt(String.valueOf(ages.get("max")));
			}
		}

        mCalendarButton = (ImageView) findViewById(R.id.ibBirthDay);
        mCalendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerFragment.newInstance(minAge, maxAge, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        // The DatePicker month is zero-based like Calendar.MONTH; for example year
                        // 1990, month 4, day 7 gives birthday "1990-05-07" for the server, while
                        // the field shows "May 07,1990" formatted in the device locale.
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, month);
                        calendar.set(Calendar.DATE, day);
                        SimpleDateFormat simpleDateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                        birthday = simpleDateFormatter.format(calendar.getTime());
                        simpleDateFormatter = new SimpleDateFormat("MMM dd,yyyy");
                        mBirthDayView.setText(simpleDateFormatter.format(calendar.getTime()));
                    }
                }).show(getFragmentManager(), "datePicker");
            }
        });
        // Assigned after the picker listener is created, which is fine because that listener reads
        // the field only when a date is set.
        mBirthDayView = (EditText) findViewById(R.id.birth_day);
        // A null key listener makes the field read-only, so its text can only come from the
        // picker; clicks and gaining focus both route to the calendar button.
        mBirthDayView.setKeyListener(null);
        mBirthDayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCalendarButton.performClick();
            }
        });
        mBirthDayView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mCalendarButton.performClick();
                }
            }
        });

        Bundle bundleSelectCountry = new Bundle();
        bundleSelectCountry.putString(SelectCountryFragment.COUNTRY_CODE_KEY, countryCode);
        bundleSelectCountry.putInt(SelectCountryFragment.REGION_ID_KEY, regionId);
        bundleSelectCountry.putInt(SelectCountryFragment.CITY_ID_KEY, cityId);
        SelectCountryFragment selectCountryFragment = new SelectCountryFragment();
        selectCountryFragment.setArguments(bundleSelectCountry);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // When the activity is recreated the fragment manager may already hold the fragment, and
        // adding it again would put a second copy in the same container.
        if (getSupportFragmentManager().findFragmentByTag(SELECT_COUNTRY_BOX) == null) {
            transaction.add(R.id.select_country_box, selectCountryFragment, SELECT_COUNTRY_BOX);
        }
        transaction.addToBackStack(null);
        transaction.commit();

        mSignUpButton = (Button) findViewById(R.id.sign_up_button);
        mSignUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptRegister();
            }
        });

        // Gives the service an expiry even when the activity is started without extras.
        service.setDateExpired(new Date());

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            Date dateExpired = new Date();
            // A missing expiry key yields -1 milliseconds, one millisecond before the epoch.
            dateExpired.setTime(extras.getLong("service_token_expires", -1));
            service.setGID(extras.getString("service_gid"));
            service.setToken(extras.getString("service_token"));
            service.setTokenSecret(extras.getString("service_token_secret"));
            service.setDateExpired(dateExpired);
            service.setUserId(extras.getString("service_user_id"));
            mEmailView.setText(extras.getString("email"));
            firstName = extras.getString("first_name");
            secondName = extras.getString("second_name");
        }
    }

    @Override
    public int getActivityLayout() {
        // API 21 and later use the main layout, and older devices use the KitKat variant.
        if (Build.VERSION.SDK_INT >= 21) {
            return R.layout.content_auth;
        } else {
            return R.layout.content_auth_kitkat;
        }
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages langPages = super.setLangs();
        // Each label falls back to the activity title or the string resource when the language
        // pages have no entry for its key.
        getSupportActionBar().setTitle(langPages.get("sign_up_now", getTitle().toString()));
        mSignUpButton.setText(langPages.get("btn_register", getString(R.string.action_sign_up)));
        return langPages;
    }

    /**
     * Validates the form, reads the location from the country fragment, and on success sends
     * everything with the service to the register API.
     */
    private void attemptRegister() {
        // Reset errors.
        mUsernameView.setError(null);
        mEmailView.setError(null);
        mBirthDayView.setError(null);
        hideInput();

        // Store values at the time of the registration attempt.
        String username = mUsernameView.getText().toString();
        String email = mEmailView.getText().toString();
        RadioButton radioButtonUserType = (RadioButton) mUserTypeView.findViewById(mUserTypeView.getCheckedRadioButtonId());
        // The tag holds the user type key set in addUserTypeButtons; with no checked button the
        // value sent is an empty string.
        String selectedUserType = radioButtonUserType != null ? String.valueOf(radioButtonUserType.getTag()) : "";
        RadioButton radioButtonLookingUserType = (RadioButton) mLookingForView.findViewById(mLookingForView.getCheckedRadioButtonId());
        String selectedLookingUserType = radioButtonLookingUserType != null ? String.valueOf(radioButtonLookingUserType.getTag()) : "";
        SelectCountryFragment selectCountryFragment = (SelectCountryFragment) getSupportFragmentManager().findFragmentByTag(SELECT_COUNTRY_BOX);
        if (selectCountryFragment != null) {
            countryCode = selectCountryFragment.getCountryCode();
            regionId = selectCountryFragment.getRegionId();
            cityId = selectCountryFragment.getCityId();
        }

        boolean cancel = false;
        View focusView = null;

        // Check for a non-empty username.
        if (TextUtils.isEmpty(username)) {
            mUsernameView.setError(LanguagePages.getInstance().get("error_field_required", getString(R.string.error_field_required)));
            focusView = mUsernameView;
            cancel = true;
        }

        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(LanguagePages.getInstance().get("error_field_required", getString(R.string.error_field_required)));
            focusView = mEmailView;
            cancel = true;
        } else if (!isEmailValid(email)) {
            mEmailView.setError(LanguagePages.getInstance().get("error_invalid_email", getString(R.string.error_invalid_email)));
            focusView = mEmailView;
            cancel = true;
        }

        if (TextUtils.isEmpty(birthday)) {
            mBirthDayView.setError(LanguagePages.getInstance().get("error_field_required", getString(R.string.error_field_required)));
            focusView = mBirthDayView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt registration and focus the last
            // form field with an error.
            focusView.requestFocus();
        } else {
            mUserTypeView.clearFocus();
            mLookingForView.clearFocus();
            mUsernameView.clearFocus();
            mEmailView.clearFocus();
            mCalendarButton.clearFocus();
            mBirthDayView.clearFocus();
            mSignUpButton.clearFocus();
            showProgress(true);

            HashMap<String, String> params = new HashMap<>();
            params.put("user_type", selectedUserType);
            params.put("looking_user_type", selectedLookingUserType);
            params.put("nickname", username);
            params.put("email", email);
            params.put("birth_date", birthday);
            params.put("country_code", countryCode);
            params.put("region_id", String.valueOf(regionId));
            params.put("city_id", String.valueOf(cityId));
            params.put("confirmation", "true");
			// These come from the Settings getters, not from the minAge and maxAge values read out
			// of the "age" property in onCreate.
			params.put("age_min", String.valueOf(Settings.getInstance().getAgeMin()));
			params.put("age_max", String.valueOf(Settings.getInstance().getAgeMax()));
            params.put("fname", firstName);
            params.put("sname", secondName);

            UsersConnectionsApiClient.getInstance().register(service, params, new UsersConnectionsResponseHandler() {
                @Override
                public void onSuccess() {
                    // Social auth is stored before Base.init, and the progress indicator is hidden
                    // on both init outcomes: success opens profile editing, failure opens the
                    // login screen.
                    saveAuth(service);
                    Base.getInstance().init(new MobileResponseHandler() {
                        @Override
                        public void onSuccess() {
                            showProgress(false);
                            Base.getInstance().startModuleActivity("users", "EditActivity");
                        }

                        @Override
                        public void onFailure(String[] messages) {
                            showProgress(false);
                            Base.getInstance().startModuleActivity("users", "LoginActivity");
                        }
                    });
                }

                @Override
                public void onFailure(String[] messages) {
                    // Stored auth falls back to email with blank credentials before the server
                    // messages are shown.
                    resetAuth();
                    showProgress(false);
                    showMessages(messages);
                }
            });

        }
    }

    /**
     * Fills one radio group with a button per user type and rebuilds it whenever the UserTypes
     * observable notifies, keeping the checked position where possible.
     */
    private class RegisterUserTypes implements Observer {

        private RadioGroup mRadioGroupView;

        public RegisterUserTypes(RadioGroup radioGroupView, int selectedIndex) {
            mRadioGroupView = radioGroupView;
            addUserTypeButtons(selectedIndex);
            UserTypes.getInstance().addObserver(this);
        }

        @Override
        public void update(Observable observable, Object object) {
            // Records the checked position before the buttons are removed; with nothing checked
            // the lookup finds no child, indexOfChild gives -1, and addUserTypeButtons falls back
            // to the first button.
            int checkedIndex = mRadioGroupView.indexOfChild(mRadioGroupView.findViewById(mRadioGroupView.getCheckedRadioButtonId()));
            mRadioGroupView.removeAllViews();
            addUserTypeButtons(checkedIndex);
        }

        private void addUserTypeButtons(int selectedIndex) {
            Map<String, String> userTypes = UserTypes.getInstance().get();

            // One params object is shared by every button; zero width with equal weights splits
            // the row evenly between them.
            LinearLayout.LayoutParams params = new RadioGroup.LayoutParams(0, RadioGroup.LayoutParams.MATCH_PARENT);
            params.leftMargin = 3;
            params.rightMargin = 3;
            params.topMargin = 3;
            params.bottomMargin = 3;
            params.weight = 3;

            int activeTextColor = ContextCompat.getColor(AuthActivity.this, R.color.main_color_red);

            // Button order follows the map's iteration order, and each button's tag is the map key
            // that attemptRegister later sends.
            for (Map.Entry<String, String> entry : userTypes.entrySet()) {
                RadioButton radioButton = new RadioButton(AuthActivity.this);
                radioButton.setBackground(ContextCompat.getDrawable(AuthActivity.this, R.drawable.imate_button));
                radioButton.setLayoutParams(params);
                radioButton.setGravity(Gravity.CENTER);
                radioButton.setTextColor(activeTextColor);
                radioButton.setTag(entry.getKey());
                radioButton.setText(String.valueOf(entry.getValue()));
                // An empty StateListDrawable hides the radio circle, so the checked state is shown
                // only by the background and text colour swap below.
                radioButton.setButtonDrawable(new StateListDrawable());
                radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                        compoundButton.setTextColor(ContextCompat.getColor(AuthActivity.this, checked ? R.color.background : R.color.main_color_red));
                        compoundButton.setBackground(ContextCompat.getDrawable(AuthActivity.this, checked ? R.drawable.imate_button2 : R.drawable.imate_button));
                    }
                });
                mRadioGroupView.addView(radioButton);
            }
            // Out-of-range indexes are clamped to 0; for example, with two types index 1 checks
            // the second button, but with one type it checks the first. With no types nothing is
            // checked and an empty type is sent.
            int number = mRadioGroupView.getChildCount();
            if (number > 0) {
                if (selectedIndex >= number || selectedIndex < 0) {
                    selectedIndex = 0;
                }
                RadioButton defaultRadioButton = (RadioButton) mRadioGroupView.getChildAt(selectedIndex);
                // Checking happens after the listener is attached, so the default button
                // immediately gets the checked colours.
                defaultRadioButton.setChecked(true);
            }
        }

    }

    /**
     * Each key is updated if a row already exists and inserted otherwise, marking the login as
     * social and recording the service GID and user id.
     */
    private void saveAuth(Service service) {
        SettingsDatabaseAdapter dbAdapter = new SettingsDatabaseAdapter();
        if (!dbAdapter.getByGid("auth_type").isEmpty()) {
            dbAdapter.update("auth_type", "social");
        } else {
            dbAdapter.insert("auth_type", "social");
        }
        if (!dbAdapter.getByGid("social_service_gid").isEmpty()) {
            dbAdapter.update("social_service_gid", service.getGID());
        } else {
            dbAdapter.insert("social_service_gid", service.getGID());
        }
        if (!dbAdapter.getByGid("social_user_id").isEmpty()) {
            dbAdapter.update("social_user_id", service.getUserId());
        } else {
            dbAdapter.insert("social_user_id", service.getUserId());
        }
    }

    /**
     * Uses the same update-or-insert pattern to switch auth to email and blank the stored email
     * and password.
     */
    private void resetAuth() {
        SettingsDatabaseAdapter dbAdapter = new SettingsDatabaseAdapter();
        if (!dbAdapter.getByGid("auth_type").isEmpty()) {
            dbAdapter.update("auth_type", "email");
        } else {
            dbAdapter.insert("auth_type", "email");
        }
        if (!dbAdapter.getByGid("email").isEmpty()) {
            dbAdapter.update("email", "");
        } else {
            dbAdapter.insert("email", "");
        }
        if (!dbAdapter.getByGid("password").isEmpty()) {
            dbAdapter.update("password", "");
        } else {
            dbAdapter.insert("password", "");
        }
    }

    private boolean isEmailValid(String email) {
        // The whole address must match Android's built-in email pattern, not just a substring of
        // it.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    @Override
    protected void onDestroy() {
        // Without this the UserTypes singleton would keep notifying observers that hold this
        // destroyed activity's radio groups.
        UserTypes.getInstance().deleteObserver(mUserTypeObserver);
        UserTypes.getInstance().deleteObserver(mLookingForObserver);
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    public void onBackPressed() {
        try {
            // Signs out of Google when the client is connected; any exception is reported so
            // leaving the screen is never blocked.
            if (client.isConnected()) {
                Auth.GoogleSignInApi.signOut(client);
                Log.d("Logout", "social logout");
            }
        } catch (Exception e) {
            Base.reportCrash(e);
        }
        // The backend is stopped and settings user data and AuthUser are cleared before the
        // default back behaviour runs.
        BackendManager.getInstance().stop();
        Settings.getInstance().clearUserData();
        AuthUser.getInstance().clear();
        super.onBackPressed();
    }

    @Override
    public boolean isBackNavigation() {
        return true;
    }
}
