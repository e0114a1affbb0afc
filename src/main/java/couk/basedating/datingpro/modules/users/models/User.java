package couk.basedating.datingpro.modules.users.models;

import android.util.Log;

import couk.basedating.application.Base;
import couk.basedating.application.models.Settings;
import couk.basedating.application.models.Upload;
import couk.basedating.datingpro.modules.users.api.UsersApiClient;
import couk.basedating.datingpro.modules.users.handlers.UsersResponseHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * User info wrapper
 */
public class User extends Observable implements Observer {

    /**
     * User's icon
     */
    private Upload icon;

    /**
     * User Id in database
     */
    private int id = 0;

    /**
     * User's nickname
     */
    private String nickname = "";

    /**
     * User's email
     */
    private String email = "";

    /**
     * User's first name
     */
    private String firstName = "";

    /**
     * User's surname
     */
    private String surname = "";

    /**
     * User's name
     */
    private String name = "";

    /**
     * User's age
     */
    private String age = "";

    /**
     * Age range minimum
     */
    private int ageMin = 0;

    /**
     * Age range maximum
     */
    private int ageMax = 0;

    /**
     * User's location country code
     */
    private String countryCode = "";

    /**
     * User's location region
     */
    private int regionId = 0;

    /**
     * User's location city
     */
    private int cityId = 0;

    /**
     * User's location name
     */
    private String location = "";


    /**
     * User's type
     */
    private UserType userType = new UserType();

    /**
     * User's looking type
     */
    private UserType lookingUserType = new UserType();

    /**
     * User's birthdate
     */
    private Date birthDate = null;

    /**
     * User's latitude
     */
    private Double latitude;

    /**
     * User's longitude
     */
    private Double longitude;

    private Boolean iconDelete = false;

    /**
     * True when user_logo or user_logo_moderation holds non-empty text. It is set only in load().
     */
    private Boolean isLogo = false;
    private String userLogoUrl;

    // if your logo on moderation now
    private boolean isLogoOnModeration;

    private Boolean you_blocked = false;
    private Boolean isBlocked = false;

    public Boolean needSaveUserLogo = true;

    /**
     * User online status code
     */
    private String onlineStatusCode = "";

    /**
     * User online status name
     */
    private String onlineStatusName = "";

    /**
     * Started for filter in "Activity"
     */
    private boolean activity = false;

    /**
     * Is user highlighted in search
     */
    private boolean highlightInSearch = false;

    /**
     * Current user's account amount
     */
    private static double account;

    /**
     * Original data
     */
    private Map<String, Object> data = null;

    /**
     * Section personal payed user data
     * @const
     */
    final static public String SECTION_PERSONAL = "personal";

    /**
     * Section for view user
     * @const
     */
    final static public String SECTION_VIEW = "view";

    /**
     * Section for managing subscription
     * @const
     */
    final static public String SECTION_SUBSCRIPTIONS = "subscriptions";

    /**
     * Section for managing user's wall
     * @const
     */
    final static public String SECTION_WALL = "wall";

    /**
     * Constructor
     */
    public User() {
        // Every user starts with an icon, so getIcon() and setIcon() never see null.
        this.icon = new Upload();
    }

    /**
     * Get user's latitude
     * @return Double
     */
    public Double getLatitude() {
        return this.latitude;
    }

    /**
     * Set user's latitude
     * @param latitude
     * @return User
     */
    public User setLatitude(Double latitude) {
        this.latitude = latitude;
        return this;
    }

    /**
     * Get user's longitude
     * @return Double
     */
    public Double getLongitude() {
        return this.longitude;
    }

    /**
     * Set user's longitude
     * @param longitude
     * @return User
     */
    public User setLongitude(Double longitude) {
        this.longitude = longitude;
        return this;
    }


    /**
     * Get user id
     * @return Integer
     */
    public int getId() {
        return id;
    }

    /**
     * Set user id
     * @param id
     * @return User
     */
    public User setId(int id) {
        this.id = id;
        return this;
    }

    /**
     * Clear user data
     */
    public void clear() {
        // Resets fields to the same defaults as the field initialisers. isLogo, isLogoOnModeration
        // and needSaveUserLogo keep their values, and observers are not notified.
        this.id = 0;
        this.nickname = "";
        this.email = "";
        this.firstName = "";
        this.surname = "";
        this.name = "";
        this.age = "";
        this.ageMin = 0;
        this.ageMax = 0;
        this.countryCode = "";
        this.regionId = 0;
        this.cityId = 0;
        this.location = "";
        this.userType = new UserType();
        this.lookingUserType = new UserType();
        this.birthDate = null;
        this.latitude = null;
        this.longitude = null;
        this.onlineStatusCode = "";
        this.onlineStatusName = "";
        this.activity = false;
        this.highlightInSearch = false;
        // account is static, so this zeroes the balance every User reports, not only this one.
        this.account = 0;
        this.you_blocked = false;
        this.isBlocked = false;
        this.data = null;
        // A fresh icon drops the observer link that setIcon() added to the old one.
        this.icon = new Upload();
        this.iconDelete = false;
        this.userLogoUrl = null;

    }

    /**
     * Get activity status
     * @return Boolean
     */
    public boolean getActivity() {
        return activity;
    }

    /**
     * Set activity status
     * @param activity
     * @return User
     */
    public User setActivity(boolean activity) {
        // AuthUser overrides this pair to go through stored user data, so for that class this
        // field is neither read nor written.
        this.activity = activity;
        return this;
    }

    public boolean getIsLogo() { return isLogo; }

    public User setIsLogo(boolean isLogo) {
        this.isLogo = isLogo;
        return this;
    }

    public String getUserLogoUrl() {
        return userLogoUrl;
    }

    public User setUserLogoUrl(String userLogoUrl) {
        this.userLogoUrl = userLogoUrl;
        return this;
    }

    public boolean getIsLogoOnModeration() { return isLogoOnModeration; }

    public User setIsLogoOnModeration(boolean isLogoOnModeration) {
        this.isLogoOnModeration = isLogoOnModeration;
        return this;
    }

    public boolean getIconDelete() {
        return iconDelete;
    }

    public User setIconDelete(Boolean iconDelete) {
        this.iconDelete = iconDelete;
        return this;
    }

    /**
     * Sets user's highlight in search status
     * @param isHighlighted - Highlighted in search or not
     */
    public User setHighlightInSearch(boolean isHighlighted) {
        this.highlightInSearch = isHighlighted;
        return this;
    }

    /**
     * Get highlight in search status
     * @return Boolean
     */
    public boolean getHighlightInSearch() {
        return highlightInSearch;
    }

    /**
     * Get user nickname
     * @return String
     */
    public String getNickname() {
        return nickname;
    }

    /**
     * Set user nickname
     * @param nickname
     * @return User
     */
    public User setNickname(String nickname) {
        this.nickname = nickname;
        return this;
    }

    /**
     * Get user first name
     * @return String
     */
    public String getFirstName() {
        return firstName;
    }

    /**
     * Set user first name
     * @param firstName
     * @return User
     */
    public User setFirstName(String firstName) {
        this.firstName = firstName;
        return this;
    }

    /**
     * Get user surname name
     * @return String
     */
    public String getSurname() {
        return surname;
    }

    /**
     * Set user surname
     * @param surname
     * @return User
     */
    public User setSurname(String surname) {
        this.surname = surname;
        return this;
    }

    /**
     * Get user name
     * @return String
     */
    public String getName() {
        return name;
    }

    /**
     * Set user name
     * @param name
     * @return User
     */
    public User setName(String name) {
        this.name = name;
        return this;
    }

    /**
     * Get user age
     * @return String
     */
    public String getAge() {
        return age;
    }

    /**
     * Set user age
     * @param age
     * @return User
     */
    public User setAge(String age) {
        this.age = age;
        return this;
    }

    /**
     * Get age range minimum
     * @return Integer
     */
    public Integer getAgeMin() {
        return ageMin;
    }

    /**
     * Set age range minumum
     * @param ageMin
     * @return User
     */
    public User setAgeMin(int ageMin) {
        this.ageMin = ageMin;
        return this;
    }

    /**
     * Get age range maximum
     * @return Integer
     */
    public Integer getAgeMax() {
        return ageMax;
    }

    /**
     * Set age range maximum
     * @param ageMax
     * @return User
     */
    public User setAgeMax(int ageMax) {
        this.ageMax = ageMax;
        return this;
    }


    /**
     * Get user location country code
     * @return String
     */
    public String getCountryCode() {
        return countryCode;
    }

    /**
     * Set user location country code
     * @param countryCode
     * @return User
     */
    public User setCountryCode(String countryCode) {
        this.countryCode = countryCode;
        return this;
    }

    /**
     * Get user location region
     * @return Integer
     */
    public Integer getRegionId() {
        return regionId;
    }

    /**
     * Set user location region
     * @param regionId
     * @return User
     */
    public User setRegionId(int regionId) {
        this.regionId = regionId;
        return this;
    }

    /**
     * Get user location city id
     * @return Integer
     */
    public Integer getCityId() {
        return cityId;
    }

    /**
     * Set user location city id
     * @param cityId
     * @return User
     */
    public User setCityId(int cityId) {
        this.cityId = cityId;
        return this;
    }

    /**
     * Get user location
     * @return String
     */
    public String getLocation() {
        return location;
    }

    /**
     * Get user online status code
     * @return String
     */
    public String getOnlineStatusCode() {
        return onlineStatusCode;
    }

    /**
     * Set user online status code
     * @param onlineStatusCode
     * @return User
     */
    public User setOnlineStatusCode(String onlineStatusCode) {
        this.onlineStatusCode = onlineStatusCode;
        return this;
    }

    /**
     * Get user online status name
     * @return String
     */
    public String getOnlineStatusName() {
        return onlineStatusName;
    }

    /**
     * Set user online status name
     * @param name
     * @return User
     */
    public User setOnlineStatusName(String name) {
        this.onlineStatusName = name;
        return this;
    }

    /**
     * Set user location
     * @param location
     * @return User
     */
    public User setLocation(String location) {
        this.location = location;
        return this;
    }

    /**
     * Get user email
     * @return String
     */
    public String getEmail() {
        return email;
    }

    /**
     * Set user email
     * @param email
     * @return User
     */
    public User setEmail(String email) {
        this.email = email;
        return this;
    }

    /**
     * Set user birthdate
     * @param date
     * @param format
     * @return User
     */
    public User setBirthDate(String date, String format) {
        // An invalid pattern throws IllegalArgumentException here, outside the try block.
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        Date parsed = null;

        try {
            // If the text cannot be parsed, the error is reported and null is stored, replacing
            // any earlier birth date.
            parsed = formatter.parse(date);
        } catch (ParseException e) {
            Base.reportCrash(e);
        }

        return this.setBirthDate(parsed);
    }

    /**
     * Get user's birthdate
     * @return Date
     */
    public Date getBirthDate() {
        return birthDate;
    }

    /**
     * Set user's birthdate
     * @param birthDate
     * @return User
     */
    public User setBirthDate(Date birthDate) {
        this.birthDate = birthDate;
        return this;
    }

    /**
     * Get user type object
     * @return UserType
     */
    public UserType getUserType() {
        return userType;
    }

    /**
     * Set user type
     * @param guid
     * @return User
     */
    public User setUserType(String guid) {
        // The code is used as the name too, e.g. "male" gives guid and name "male".
        this.setUserType(new UserType(guid, guid));
        return this;
    }

    /**
     * Set user type
     * @param userType
     * @return User
     */
    public User setUserType(UserType userType) {
        this.userType = userType;
        return this;
    }

    /**
     * Get looking for object
     * @return UserType
     */
    public UserType getLookingFor() {
        return lookingUserType;
    }

    /**
     * Set user we are looking for by code
     * @param guid
     * @return User
     */
    public User setLookingFor(String guid) {
        // Same rule as setUserType(String): the code doubles as the name.
        this.setLookingFor(new UserType(guid, guid));
        return this;
    }

    /**
     * set user were we are looking for by object
     * @param lookingUserType
     * @return User
     */
    public User setLookingFor(UserType lookingUserType) {
        this.lookingUserType = lookingUserType;
        return this;
    }

    public User setYouBlocked(Boolean you_blocked) {
        Log.d("You blocked!", "You blocked! = " + you_blocked);
        this.you_blocked = you_blocked;
        return this;
    }

    public Boolean getYouBlocked() {
        return you_blocked;
    }

    public User setBlocked(Boolean is_blocked) {
        Log.d("Is blocked!", "You blocked! = " + is_blocked);
        this.isBlocked = is_blocked;
        return this;
    }

    public Boolean getBlocked() {
        return isBlocked;
    }

    /**
     * Save user
     */
    public void save() {
        this.save(new UsersResponseHandler());
    }


    /**
     * Save user
     * @param handler
     */
    public void save(final UsersResponseHandler handler) {

        // Callbacks are passed on to the given handler, which must not be null or the callback
        // throws NullPointerException.
        UsersApiClient.getInstance().save(this, new UsersResponseHandler() {

            @Override
            public void onSuccess() {
                handler.onSuccess();
            }

            @Override
            public void onFailure(String[] errors) {
                handler.onFailure(errors);
            }
        });
    }

    /**
     * Get user's icon
     * @return Upload
     */
    public Upload getIcon() {
        return this.icon;
    }

    /**
     * Set user's icon
     * @param size
     * @param url
     * @return User
     */
    public User setIcon(String size, String url) {
        // addObserver skips an observer that is already registered, so calling this once per size
        // still links this user only once. Icon changes then reach this user's observers through
        // update().
        this.icon.set(size, url);
        this.icon.addObserver(this);
        return this;
    }

    /**
     * Get original user data
     * @return Map<String,Object>
     */
    public Map<String, Object> getData() {
        return this.data;
    }

    /**
     * Set original user data
     * @param data
     * @return User
     */
    public User setData(Map<String, Object> data) {
        this.data = data;
        return this;
    }

    /**
     * Get user account data
     * @return double
     */
    public double getAccount() {
        return this.account;
    }

    /**
     * Set User account data
     * @param account
     * @return User
     */
    public User setAccount(double account) {
        // The field is static, so the balance is shared by all User instances. Only this
        // instance's observers are notified.
        this.account = account;
        this.setChanged();
        this.notifyObservers();
        return this;
    }

    /**
     * Write off selected amount of credits
     * @param amount
     * @return User
     */
    public User writeOff(double amount) {
        // Example: a balance of 10 and an amount of 3 leave 7. The stored copy is updated only
        // when it already holds an account key. Observers are notified either way.
        this.account -= amount;

        Map<String, Object> userData = Settings.getInstance().getUserData();

        if (userData != null && userData.containsKey("account")) {
            userData.put("account", this.account);
            Settings.getInstance().saveUserData(userData);
        }

        this.setChanged();
        this.notifyObservers();
        return this;
    }

    /**
     * Load user
     * @return User
     */
    public User load() {
        // With no stored data, a new empty User is returned and this object is left unchanged.
        Map<String, Object> userData = Settings.getInstance().getUserData();

        return userData != null ? this.load(userData) : new User();
    }

    /**
     * Load user
     * @param data
     * @return User
     */
    @SuppressWarnings("unchecked")
    public User load(Map<String, Object> data) {

        // Only keys present in data are applied; absent keys keep current values. Numbers pass
        // through Double.parseDouble and an int cast, so "12" and "12.0" both give 12 and "3.9"
        // gives 3. A null value becomes "null" and throws NumberFormatException.
        if(data.containsKey("id")) {
            this.setId((int) Double.parseDouble(String.valueOf(data.get("id"))));
        }

        if (data.containsKey("user_type")) {
            String user_type = String.valueOf(data.get("user_type"));

            // Without a readable name, the code serves as the name.
            if (data.containsKey("user_type_str")) {
                this.setUserType(new UserType(user_type, String.valueOf(data.get("user_type_str"))));
            } else {
                this.setUserType(new UserType(user_type, user_type));
            }

        }

        if (data.containsKey("looking_user_type")) {
            String looking_for = String.valueOf(data.get("looking_user_type"));

            if (data.containsKey("looking_user_type_str")) {
                this.setLookingFor(new UserType(looking_for, String.valueOf(data.get("looking_user_type_str"))));
            } else {
                this.setLookingFor(new UserType(looking_for, looking_for));
            }

        }

        // Logo flags are computed only when both user_logo_moderation and user_logo exist. A null
        // value turns into the text "null", which counts as non-empty.
        if (data.containsKey("user_logo_moderation")) {

            if (data.containsKey("user_logo")) {

                String userLogo = String.valueOf(data.get("user_logo"));
                String userLogoModeration = String.valueOf(data.get("user_logo_moderation"));

                // Example: user_logo "" with user_logo_moderation "x" still sets isLogo to true.
                if (userLogo.equals("") &&
                        userLogoModeration.equals("")) {
                    this.setIsLogo(false);
                } else {
                    this.setIsLogo(true);
                }

                if (userLogoModeration.equals("") && userLogoModeration.isEmpty()) {
                    this.setIsLogoOnModeration(false);
                } else {
                    this.setIsLogoOnModeration(true);
                }

            }

        }

        if (data.containsKey("activity")) {
            // 1, "1" and "1.0" mean active; 0 or 2 do not. On AuthUser this call writes to stored
            // user data instead of the field.
            this.setActivity((int) Double.parseDouble(String.valueOf(data.get("activity"))) == 1);
            Log.d("Activity", "Activity value = " + String.valueOf(this.getActivity()));
        }

        if (data.containsKey("is_highlight_in_search")) {
            this.setHighlightInSearch((int) Double.parseDouble(String.valueOf(data.get("is_highlight_in_search"))) == 1);
        }

        if (data.containsKey("account")) {
            // Goes through setAccount, so observers are notified and every User sees the new
            // balance.
            this.setAccount(Double.parseDouble(String.valueOf(data.get("account"))));
        }

        if (data.containsKey("nickname")) {
            this.setNickname(String.valueOf(data.get("nickname")));
        }

        if (data.containsKey("email")) {
            this.setEmail(String.valueOf(data.get("email")));
        }

        if (data.containsKey("fname")) {
            this.setFirstName(String.valueOf(data.get("fname")));
        }

        if (data.containsKey("sname")) {
            this.setSurname(String.valueOf(data.get("sname")));
        }

        if (data.containsKey("output_name")) {
            this.setName(String.valueOf(data.get("output_name")));
        }

        if (data.containsKey("age")) {
            this.setAge(String.valueOf(data.get("age")));
        }

        if (data.containsKey("age_min")) {
            this.setAgeMin((int) Double.parseDouble(String.valueOf(data.get("age_min"))));
        }

        if (data.containsKey("age_max")) {
            this.setAgeMax((int) Double.parseDouble(String.valueOf(data.get("age_max"))));
        }

        if (data.containsKey("location")) {
            this.setLocation(String.valueOf(data.get("location")));
        }

        if (data.containsKey("id_country")) {
            this.setCountryCode(String.valueOf(data.get("id_country")));
        }

        if (data.containsKey("id_region")) {
            this.setRegionId((int) Double.parseDouble(String.valueOf(data.get("id_region"))));
        }

        if (data.containsKey("id_city")) {
            this.setCityId((int) Double.parseDouble(String.valueOf(data.get("id_city"))));
        }

        if (data.containsKey("online-status-code")) {
            this.setOnlineStatusCode(String.valueOf(data.get("online-status-code")));
        }

        if (data.containsKey("online-status-name")) {
            this.setOnlineStatusName(String.valueOf(data.get("online-status-name")));
        }

        if (data.containsKey("you_in_blacklist")) {
            // Only a value whose text is exactly "1.0" counts as true; "1" reads as false.
            this.setYouBlocked((String.valueOf(data.get("you_in_blacklist")).equals("1.0")));
        }

        if (data.containsKey("is_blocked")) {
            // Same "1.0" rule as you_in_blacklist.
            this.setBlocked((String.valueOf(data.get("is_blocked")).equals("1.0")));
        }

        if (data.containsKey("media")) {

            // media and its logo entries must be maps; any other type throws ClassCastException.
            Map<String, Object> media = (Map<String, Object>) data.get("media");
            Map<String, Object> thumbs = null;

            // A logo past moderation wins over one still under moderation. Only the former
            // supplies the full-size URL.
            if (media.containsKey("user_logo")) {
                thumbs = (Map<String, Object>) ((Map<String, Object>) media.get("user_logo")).get("thumbs");
                setUserLogoUrl((String) ((Map<String, Object>) media.get("user_logo")).get("file_url"));
            } else if (media.containsKey("user_logo_moderation")) {
                thumbs = (Map<String, Object>) ((Map<String, Object>) media.get("user_logo_moderation")).get("thumbs");
            }

            if (thumbs != null) {

                // A missing size is stored as the text "null", not as an absent entry.
                this.setIcon("small", String.valueOf(thumbs.get("small")));
                this.setIcon("middle", String.valueOf(thumbs.get("middle")));
                this.setIcon("big", String.valueOf(thumbs.get("big")));
                this.setIcon("great", String.valueOf(thumbs.get("great")));
                this.setIcon("grand", String.valueOf(thumbs.get("grand")));

            }

        }

        // Runs after the media block, so top-level thumbs replace any icon URLs taken from media.
        if ((data.containsKey("thumbs"))) {

            Map<String, Object> thumbs = (Map<String, Object>) data.get("thumbs");

            this.setIcon("small", String.valueOf(thumbs.get("small")));
            this.setIcon("middle", String.valueOf(thumbs.get("middle")));
            this.setIcon("big", String.valueOf(thumbs.get("big")));
            this.setIcon("great", String.valueOf(thumbs.get("great")));
            this.setIcon("grand", String.valueOf(thumbs.get("grand")));

        }

        // if this is current user set it's value to preferences
        if(AuthUser.getInstance().getId() == this.getId()) {
            // While AuthUser itself is loading, it compares with itself, so its own data is
            // written back. Two ids of 0 also match.
            Settings.getInstance().saveUserData(data);
        }

        // Stored last, after all fields are applied; getData() returns this same map.
        this.setData(data);

        return this;
    }

    /**
     * Update method
     * @param observable
     * @param data
     */
    @Override
    public void update(Observable observable, Object data) {
        // Called by the icon, and passes its change on to whoever observes this user.
        this.setChanged();
        this.notifyObservers();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

}
