/*
 * Runs a two-page sign-up screen that is left at once for the main activity when a user is already
 * logged in. Page one collects nickname, email, password, birthday, both user types and a location
 * from an embedded country fragment; page two shows extra fields whose definitions are fetched
 * from the server into a RecyclerView adapter. setStep(2) validates page one before switching, and
 * the back key returns from page two to page one. attemptRegister receives the extra fields as an
 * array, checks page one again and posts everything. A successful post then either logs in and
 * opens the profile, or opens confirmation. Two observer wrappers keep the user-type radio groups
 * in sync with the shared UserTypes singleton and are removed in onDestroy.
 */
package couk.basedating.datingpro.modules.users;

import android.app.DatePickerDialog;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.auth.api.Auth;
import com.loopj.android.http.RequestParams;

import couk.basedating.api.ApiClient;
import couk.basedating.api.handlers.ApiResponseHandler;
import couk.basedating.api.models.ApiMessage;
import couk.basedating.application.Base;
import couk.basedating.application.BaseActivity;
import couk.basedating.application.dialog.DatePickerFragment;
import couk.basedating.application.fieldeditor.BaseField;
import couk.basedating.application.fieldeditor.FieldFabric;
import couk.basedating.application.handlers.MobileResponseHandler;
import couk.basedating.application.models.LanguagePages;
import couk.basedating.application.models.Messages;
import couk.basedating.application.models.Settings;
import couk.basedating.application.models.UserTypes;
import couk.basedating.application.util.Utils;
import couk.basedating.application.widgets.GroupButton;
import couk.basedating.datingpro.modules.countries.SelectCountryFragment;
import couk.basedating.datingpro.modules.users.adapters.RegisterAdapter;
import couk.basedating.datingpro.modules.users.api.UsersApiClient;
import couk.basedating.datingpro.modules.users.handlers.UsersResponseHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class RegisterActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    // UI references.
    private AutoCompleteTextView mEmailView;
    private EditText mPasswordView;
    private EditText mUsernameView;
    private LinearLayout mStep1;
    private RelativeLayout mStep2;
    private Button mNextButton;
    private Button mSignUpButton;
    private RadioGroup mUserTypeView;
    private RadioGroup mLookingUserTypeView;
    private EditText mBirthDayView;
    private ImageView mCalendarButton;

    private RecyclerView mFields;

    /**
     * Both wrap one radio group and register themselves with the UserTypes singleton, so onDestroy
     * must remove them again.
     */
    private RegisterUserTypes mUserTypes;
    private RegisterUserTypes mLookingUserTypes;

    private String userType = "";
    private String lookingUserType = "";
    /**
     * The location starts as an empty code and zero ids, which are the values handed to the
     * country fragment. setStep(2) and attemptRegister later overwrite them from the fragment.
     */
    private String countryCode = "";
    private int regionId = 0;
    private int cityId = 0;
    /**
     * Holds the picked date as yyyy-MM-dd. Only the date picker sets it, and while it is empty the
     * birthday check fails.
     */
    private String birthday = "";

    /**
     * Bounds handed to the date picker. onCreate fills them from settings or falls back to 18 and
     * 80.
     */
    private int minAge = 0;
    private int maxAge = 0;

    /**
     * Created with the activity itself. populateData fills it asynchronously, so page two stays
     * empty until the server answers.
     */
    private RegisterAdapter adapter = new RegisterAdapter(RegisterActivity.this);

    /**
     * The page currently shown. onBackPressed reads it to decide between going back a page and
     * leaving.
     */
    private int cStep = 1;

    /**
     * The same tag keeps a second country fragment from being added and lets later code look the
     * fragment up.
     */
    private static final String SELECT_COUNTRY_BOX = "select_country_box";

    /**
     * Both column counts are 1, so the extra fields form a single column in either orientation.
     */
    private static final int COLUMN_OF_PORTRATE = 1;
    private static final int COLUMN_OF_LANDSCAPE = 1;
    /**
     * Minimum password length: "abcd" (4 characters) fails and "abcde" (5) passes.
     */
    private static final int PASSWORD_MIN_LENGTH = 5;
    private static final boolean isBackNavigation = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When already logged in, the main activity is started and onCreate returns before any
        // view lookup. The wrappers therefore stay null, which onDestroy allows for.
        if (checkUserLogin(false)) {
            Base.getInstance().startApplicationActivity("MainActivity");
            return;
        }

        mStep1 = (LinearLayout) findViewById(R.id.step1);
        mStep2 = (RelativeLayout) findViewById(R.id.step2);

        mUserTypeView = (RadioGroup) findViewById(R.id.user_type);
        mUserTypes = new RegisterUserTypes(mUserTypeView, 0);

        mLookingUserTypeView = (RadioGroup) findViewById(R.id.looking_user_type);
        mLookingUserTypes = new RegisterUserTypes(mLookingUserTypeView, 1);

        mUsernameView = (EditText) findViewById(R.id.username);
        mEmailView = (AutoCompleteTextView) findViewById(R.id.email);
        mPasswordView = (EditText) findViewById(R.id.password);

        // Settings may carry an "age" map with "min" and "max" entries. Each value is turned into
        // text before parsing, so an Integer 18 and the string "18" both give 18.
        Map<String, Object> properties = Settings.getInstance().getProperties();
        if (properties != null && properties.containsKey("age")) {
            Map ageLimits = (Map) properties.get("age");
            minAge = Integer.parseInt(String.valueOf(ageLimits.get("min")));
            maxAge = Integer.parseInt(String.valueOf(ageLimits.get("max")));
        } else {
            minAge = 18;
            maxAge = 80;
        }

        mCalendarButton = (ImageView) findViewById(R.id.ibBirthDay);
        mCalendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Passes the age limits to the picker. The listener fills both the stored birthday
                // and the visible text.
                DatePickerFragment.newInstance(minAge, maxAge, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // Starts from the current date and replaces year, month and day; the month
                        // is zero-based. For example 1990, 4, 7 becomes birthday "1990-05-07",
                        // shown as "May 07,1990" in the device's default locale.
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, monthOfYear);
                        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                        // The stored value uses a fixed US locale because it is what validation
                        // and the request use. The display text is only for the user.
                        birthday = format.format(calendar.getTime());
                        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd,yyyy");
                        mBirthDayView.setText(dateFormat.format(calendar.getTime()));
                    }
                }).show(getFragmentManager(), "datePicker");
            }
        });

        // The calendar listener is set above this line but reads this view only once a date is
        // picked, and by then the view has been assigned.
        mBirthDayView = (EditText) findViewById(R.id.birth_day);
        // With no key listener the field can't be typed into. Clicking or focusing it opens the
        // date picker instead.
        mBirthDayView.setKeyListener(null);
        mBirthDayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCalendarButton.performClick();
            }
        });
        // Opening the picker on focus covers reaching the field without a click, for example
        // through focus moving from another field.
        mBirthDayView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean inFocus) {
                if (inFocus) {
                    mCalendarButton.performClick();
                }
            }
        });

        // Add country fields
        Bundle bundle = new Bundle();
        // The arguments carry the initial empty country code and zero region and city ids.
        bundle.putString(SelectCountryFragment.COUNTRY_CODE_KEY, countryCode);
        bundle.putInt(SelectCountryFragment.REGION_ID_KEY, regionId);
        bundle.putInt(SelectCountryFragment.CITY_ID_KEY, cityId);
        SelectCountryFragment fragment = new SelectCountryFragment();
        fragment.setArguments(bundle);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The add is skipped when a fragment with this tag already exists, such as one the
        // fragment manager restored. The transaction is still added to the back stack and
        // committed.
        if (fragmentManager.findFragmentByTag(SELECT_COUNTRY_BOX) == null) {
            transaction.add(R.id.select_country_box, fragment, SELECT_COUNTRY_BOX);
        }
        transaction.addToBackStack(null);
        transaction.commit();

        mFields = (RecyclerView) findViewById(R.id.fields);
        mFields.setAdapter(adapter);

        mNextButton = (Button) findViewById(R.id.next_button);
        // Next only asks for page two; setStep decides through validation whether the page really
        // changes.
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setStep(2);
            }
        });

        // The layout manager is set before step 1 is shown and before the field data arrives.
        setFieldsLayout();
        setStep(1);

        populateData();
    }

    /**
     * Step 0 changes no view, step 1 shows the first page, and step 2 validates step 1 and
     * switches pages only when every check passes. cStep stays 1 when validation keeps step 1
     * visible.
     */
    public void setStep(int step) {
        switch (step) {
            case 0:
                break;
            case 1:
                mStep1.setVisibility(View.VISIBLE);
                mStep2.setVisibility(View.GONE);
                mNextButton.setVisibility(View.VISIBLE);
                break;
            case 2:
                // Reset errors.
                mUsernameView.setError(null);
                mEmailView.setError(null);
                mPasswordView.setError(null);
                mBirthDayView.setError(null);

                hideInput();

                // Location values are read from the fragment at this moment so they match what the
                // user picked.
                SelectCountryFragment fragment = (SelectCountryFragment) getSupportFragmentManager().findFragmentByTag(SELECT_COUNTRY_BOX);
                if (fragment != null) {
                    countryCode = fragment.getCountryCode();
                    regionId = fragment.getRegionId();
                    cityId = fragment.getCityId();
                }
                String username = mUsernameView.getText().toString();
                String email = mEmailView.getText().toString();
                String password = mPasswordView.getText().toString();
                try {
                    View radioButton = mUserTypeView.findViewById(mUserTypeView.getCheckedRadioButtonId());
                    String.valueOf(radioButton.getTag());
                } catch (Exception e) {
                }
                try {
                    View radioButton = mLookingUserTypeView.findViewById(mLookingUserTypeView.getCheckedRadioButtonId());
                    String.valueOf(radioButton.getTag());
                } catch (Exception e) {
                }

                // The checks run birthday, password, email, username, and each failure overwrites
                // focusView. The last failing field in that order gets focus: with an empty
                // username and an invalid email, the username field is focused.
                boolean cancel = false;
                View focusView = null;
                // Check for a valid birthday.
                if (TextUtils.isEmpty(birthday)) {
                    mBirthDayView.setError(LanguagePages.getInstance().get("error_field_required", getString(R.string.error_field_required)));
                    focusView = mBirthDayView;
                    cancel = true;
                }
                // Check for a valid password, if the user entered one.
                if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
                    mPasswordView.setError(getString(R.string.error_invalid_password));
                    focusView = mPasswordView;
                    cancel = true;
                }
                // Check for a valid email address.
                if (TextUtils.isEmpty(email)) {
                    mEmailView.setError(LanguagePages.getInstance().get("error_field_required", getString(R.string.error_field_required)));
                    focusView = mEmailView;
                    cancel = true;
                } else if (!isEmailValid(email)) {
                    mEmailView.setError(LanguagePages.getInstance().get("error_invalid_email", getString(R.string.error_invalid_email)));
                    focusView = mEmailView;
                    cancel = true;
                }
                // Check for a valid username.
                if (TextUtils.isEmpty(username)) {
                    mUsernameView.setError(LanguagePages.getInstance().get("error_field_required", getString(R.string.error_field_required)));
                    focusView = mUsernameView;
                    cancel = true;
                }
                if (cancel) {
                    // There was an error; stay on this step and focus the first
                    // form field with an error.
                    focusView.requestFocus();
                    // Rewriting step makes cStep record page one, so the back key leaves the
                    // screen instead of trying to go back a page.
                    step = 1;
                } else {
                    mStep1.setVisibility(View.GONE);
                    mStep2.setVisibility(View.VISIBLE);
                    mNextButton.setVisibility(View.GONE);
                }
                break;
        }
        // cStep is assigned after the switch, so a call with 0 records 0 without changing any
        // view.
        cStep = step;
    }

    public void populateData() {
        // Asks the server for the extra registration fields, sending no parameters. The views are
        // only updated from the callbacks.
        ApiClient.getInstance().post("users/registration_form_fields", new RequestParams(), new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                // A non-empty error list shows each error's text instead of building fields.
                if (errors.isEmpty()) {
                    // form_fields_data must be a list. Each item is a map whose values are single
                    // field definitions.
                    if (response.containsKey("form_fields_data") && response.get("form_fields_data") instanceof ArrayList) {
                        ArrayList<Map<String, Map<String, Map<String, String>>>> fieldsData = null;
                        // A failed cast is reported, and the loop then runs over an empty list.
                        try {
                            fieldsData = (ArrayList<Map<String, Map<String, Map<String, String>>>>) response.get("form_fields_data");
                        } catch (Exception ex) {
                            Base.reportCrash(ex);
                        }
                        if (fieldsData == null) {
                            fieldsData = new ArrayList<>();
                        }
                        ArrayList<BaseField> fields = new ArrayList<>();
                        for (Map<String, Map<String, Map<String, String>>> _fieldsData : fieldsData) {
                            for (Map.Entry<String, Map<String, Map<String, String>>> entryFieldsData : _fieldsData.entrySet()) {
                                // Each definition is loaded on its own, so one definition that
                                // throws is logged and skipped while the rest are still shown.
                                try {
                                    fields.add(FieldFabric.loadField((Map) entryFieldsData.getValue()));
                                } catch (Exception e) {
                                    Log.d("DATINGAPP", e.getMessage());
                                }
                            }
                        }
                        // The adapter gets the loaded fields as an array in the order the server
                        // sent them.
                        adapter.setData(fields.toArray(new BaseField[fields.size()]));
                        fieldsData.clear();
                    } else {
                        // A missing or non-list form_fields_data shows the generic API error.
                        showMessages(Base.getApiError());
                    }
                } else {
                    ArrayList<String> errorTexts = new ArrayList<>();
                    for (ApiMessage message : errors) {
                        errorTexts.add(message.getText());
                    }
                    showMessages(errorTexts.toArray(new String[errorTexts.size()]));
                    errorTexts.clear();
                }
                // The parent handler runs after this handling on both success branches.
                super.onSuccess(response, errors, messages);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                // A failed request only shows the generic API error, and page two stays empty.
                showMessages(Base.getApiError());
                super.onFailure(response, errors, messages);
            }
        });
    }

    private void setFieldsLayout() {
        // Chooses the column count by orientation, and the grid always scrolls vertically.
        int orientation = getResources().getConfiguration().orientation;
        GridLayoutManager layoutManager;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutManager = new GridLayoutManager(RegisterActivity.this, COLUMN_OF_PORTRATE, GridLayoutManager.VERTICAL, false);
        } else {
            layoutManager = new GridLayoutManager(RegisterActivity.this, COLUMN_OF_LANDSCAPE, GridLayoutManager.VERTICAL, false);
        }
        mFields.setLayoutManager(layoutManager);
    }

    @Override
    public int getActivityLayout() {
        // Lollipop and later use one layout and older releases another. Both must contain every id
        // looked up in onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return R.layout.content_register;
        } else {
            return R.layout.content_register_kitkat;
        }

    }

    @Override
    protected void onDestroy() {
        // Removing the observers stops the UserTypes singleton from holding these wrappers after
        // the activity ends. The null checks cover the early return in onCreate.
        if (mUserTypes != null) {
            UserTypes.getInstance().deleteObserver(mUserTypes);
        }
        if (mLookingUserTypes != null) {
            UserTypes.getInstance().deleteObserver(mLookingUserTypes);
        }
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Signs out of the Google client when it is connected. Any exception is reported and the
        // back handling still goes on.
        try {
            if (client.isConnected()) {
                Auth.GoogleSignInApi.signOut(client);
            }
        } catch (Exception ex) {
            Base.reportCrash(ex);
        }
        // On page two the back key shows page one again; only on another page does it leave.
        if (cStep == 2) {
            setStep(1);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean isBackNavigation() {
        return isBackNavigation;
    }

    @Override
    protected LanguagePages setLangs() {
        // Starts from the parent's language pages and then replaces visible labels. Each lookup
        // falls back to the given string resource, and views missing from the layout are skipped.
        LanguagePages langs = super.setLangs();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(langs.get("sign_up_now", getTitle().toString()));
        }

        TextView tvUserType = (TextView) findViewById(R.id.tvUserType);
        if (tvUserType != null) {
            tvUserType.setText(langs.get("field_im", getString(R.string.field_user_type)));
        }

        TextView tvLookingUserType = (TextView) findViewById(R.id.tvLookingUserType);
        if (tvLookingUserType != null) {
            tvLookingUserType.setText(langs.get("field_looking_for", getString(R.string.field_looking_for)));
        }

        TextView tvLocation = (TextView) findViewById(R.id.tvLocation);
        if (tvLocation != null) {
            tvLocation.setText(langs.get("field_location_register", getString(R.string.field_location_register)));
        }

        if (mSignUpButton != null) {
            mSignUpButton.setText(langs.get("btn_register", getString(R.string.action_sign_up)));
        }

        return langs;
    }

    /**
     * Runs the same page-one checks in the same order, with the same focus rule, before any
     * request is sent.
     */
    public void attemptRegister(final BaseField[] fields) {
        // Reset errors.
        mUsernameView.setError(null);
        mEmailView.setError(null);
        mPasswordView.setError(null);
        mBirthDayView.setError(null);

        hideInput();

        SelectCountryFragment fragment = (SelectCountryFragment) getSupportFragmentManager().findFragmentByTag(SELECT_COUNTRY_BOX);
        if (fragment != null) {
            countryCode = fragment.getCountryCode();
            regionId = fragment.getRegionId();
            cityId = fragment.getCityId();
        }
        String username = mUsernameView.getText().toString();
        final String email = mEmailView.getText().toString();
        final String password = mPasswordView.getText().toString();
        // Defaults to "male" when no button is checked or the lookup throws. The radio button's
        // tag is used as the type, so a checked button tagged "female" gives "female".
        String tmpUserType = "male";
        try {
            View radioButton = mUserTypeView.findViewById(mUserTypeView.getCheckedRadioButtonId());
            tmpUserType = String.valueOf(radioButton.getTag());
        } catch (Exception e) {
        }
        String tmpLookingUserType = "male";
        try {
            View radioButton = mLookingUserTypeView.findViewById(mLookingUserTypeView.getCheckedRadioButtonId());
            tmpLookingUserType = String.valueOf(radioButton.getTag());
        } catch (Exception e) {
        }
        final String userType = tmpUserType;
        final String lookingUserType = tmpLookingUserType;

        boolean cancel = false;
        View focusView = null;
        // Check for a valid birthday.
        if (TextUtils.isEmpty(birthday)) {
            mBirthDayView.setError(LanguagePages.getInstance().get("error_field_required", getString(R.string.error_field_required)));
            focusView = mBirthDayView;
            cancel = true;
        }
        // Check for a valid password, if the user entered one.
        if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
            mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        }
        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(LanguagePages.getInstance().get("error_field_required", getString(R.string.error_field_required)));
            focusView = mEmailView;
            cancel = true;
        } else if (!isEmailValid(email)) {
            mEmailView.setError(LanguagePages.getInstance().get("error_invalid_email", getString(R.string.error_invalid_email)));
            focusView = mEmailView;
            cancel = true;
        }
        // Check for a valid username.
        if (TextUtils.isEmpty(username)) {
            mUsernameView.setError(LanguagePages.getInstance().get("error_field_required", getString(R.string.error_field_required)));
            focusView = mUsernameView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt registration and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner and send the registration request.
            mUserTypeView.clearFocus();
            mLookingUserTypeView.clearFocus();
            mUsernameView.clearFocus();
            mEmailView.clearFocus();
            mPasswordView.clearFocus();
            mBirthDayView.clearFocus();
            showProgress(true);

            // The request is built from fixed keys and then the extra fields. Numeric ids are sent
            // as text, so a region id of 0 is sent as "0".
            HashMap<String, String> data = new HashMap<>();
            data.put("user_type", userType);
            data.put("looking_user_type", lookingUserType);
            data.put("nickname", username);
            data.put("email", email);
            data.put("password", password);
            data.put("birth_date", birthday);
            data.put("id_country", countryCode);
            data.put("id_region", String.valueOf(regionId));
            data.put("id_city", String.valueOf(cityId));
            data.put("confirmation", "true");
            // The age range sent comes from the Settings getters, not from the minAge and maxAge
            // used by the date picker.
            data.put("age_min", String.valueOf(Settings.getInstance().getAgeMin()));
            data.put("age_max", String.valueOf(Settings.getInstance().getAgeMax()));

            // Each extra field adds its own key and code value. A field key equal to a fixed key
            // replaces the fixed value, because HashMap.put overwrites.
            for (BaseField field : fields) {
                String value =  Utils.toString(field.getCodeValue());
                data.put(field.getField(), value);
            }

            UsersApiClient.getInstance().register(data, new UsersResponseHandler() {
                @Override
                public void onSuccess(String confirmCode, String[] messages) {
                    // Server messages are stored in the Messages singleton before any navigation,
                    // on both the confirmation path and the login path.
                    Messages.getInstance().set(messages);
                    // An empty confirmCode means no confirmation is needed. The user is logged in with
                    // the same email and password, the app is initialised, and then the profile
                    // opens. Any failure in that chain leads to LoginActivity.
                    if (confirmCode.isEmpty()) {
                        UsersApiClient.getInstance().login(email, password, new UsersResponseHandler() {
                            @Override
                            public void onSuccess() {
                                Base.getInstance().init(new MobileResponseHandler() {
                                    @Override
                                    public void onSuccess() {
                                        // The email-registration event is tracked only when
                                        // registration, login and initialisation have all
                                        // succeeded.
                                        Base.getInstance().trackEvent("Event", "Email registration");
                                        showProgress(false);
                                        Base.getInstance().startModuleActivity("users", "MyProfileActivity");
                                    }

                                    @Override
                                    public void onFailure(String[] messages) {
                                        Base.getInstance().trackEvent("Event", "Failure init during login after registration");
                                        showProgress(false);
                                        Base.getInstance().startModuleActivity("users", "LoginActivity");
                                    }
                                });
                            }

                            @Override
                            public void onFailure(String[] messages) {
                                Base.getInstance().trackEvent("Event", "Failure login after registration");
                                showProgress(false);
                                Base.getInstance().startModuleActivity("users", "LoginActivity");
                            }
                        });
                    } else {
                        // A non-empty confirmCode means the account needs confirmation first.
                        showProgress(false);
                        Base.getInstance().startModuleActivity("users", "ConfirmActivity");
                    }
                }

                @Override
                public void onFailure(String[] messages) {
                    // On failure the user stays on this screen with the spinner hidden and the
                    // server messages shown.
                    Base.getInstance().trackEvent("Event", "Failure registration");
                    showProgress(false);
                    showMessages(messages);
                }
            });
        }
    }

    private boolean isEmailValid(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private boolean isPasswordValid(String password) {
        return password.length() >= PASSWORD_MIN_LENGTH;
    }

    /**
     * Binds one radio group to the shared user-type list and refreshes the options whenever the
     * UserTypes observable notifies.
     */
    private class RegisterUserTypes implements Observer {
        private GroupButton mGroupButton;

        /**
         * The default index is 0 for the user's own type and 1 for the wanted type. The wrapper
         * registers itself as an observer as soon as it is built.
         */
        public RegisterUserTypes(RadioGroup radioGroup, int defaultIndex) {
            LinkedHashMap<String, String> data = getUserTypes();
            mGroupButton = new GroupButton(radioGroup);
            if (data != null) {
                mGroupButton.setOptions(data);
            }
            mGroupButton.setSelectedIndex(defaultIndex);
            UserTypes.getInstance().addObserver(this);
        }

        @Override
        public void update(Observable observable, Object data) {
            // A change replaces the options from the singleton; the selection is not set again
            // here.
            mGroupButton.setOptions(getUserTypes());
        }

        /**
         * Copies the singleton's map in its own iteration order, converting each value with
         * String.valueOf.
         */
        private LinkedHashMap<String, String> getUserTypes() {
            LinkedHashMap<String, String> userTypes = new LinkedHashMap<>();
            Map<String, String> data = UserTypes.getInstance().get();
            for (Map.Entry<String, String> entry : data.entrySet()) {
                userTypes.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
            return userTypes;
        }
    }
}
