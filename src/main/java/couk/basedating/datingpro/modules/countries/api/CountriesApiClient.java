/*
 * Fetches countries, the regions of a country and the cities of a region from the server through
 * the shared ApiClient, and turns the nested response maps into model arrays for a
 * CountriesResponseHandler. Each request method posts to its endpoint path with an anonymous
 * ApiResponseHandler that walks data, then the list object, then count and items. Any cast or
 * parse exception along the way goes to Base.reportCrash, and an empty container takes the failed
 * value's place. Server error texts, a missing required key and transport failures end in
 * handler.onFailure; otherwise onSuccess gets the reported count and the items that loaded. The
 * paging getCities overloads chain page requests, collecting cities until the count is reached or
 * a page comes back empty.
 */
package couk.basedating.datingpro.modules.countries.api;

import com.google.gson.internal.LinkedTreeMap;
import com.loopj.android.http.RequestParams;

import couk.basedating.api.ApiClient;
import couk.basedating.api.handlers.ApiResponseHandler;
import couk.basedating.api.models.ApiMessage;
import couk.basedating.application.Base;
import couk.basedating.datingpro.modules.countries.handlers.CountriesResponseHandler;
import couk.basedating.datingpro.modules.countries.models.City;
import couk.basedating.datingpro.modules.countries.models.Country;
import couk.basedating.datingpro.modules.countries.models.Region;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class CountriesApiClient {
    /**
     * Endpoint paths handed to ApiClient.post, one per request method.
     */
    private static final String getCountriesMethod = "countries/get_countries";
    private static final String getRegionsMethod = "countries/get_regions";
    private static final String getCitiesMethod = "countries/get_cities";
    /**
     * Lazily created by getInstance; the class keeps no other state, so every caller shares this
     * one client.
     */
    private static CountriesApiClient instance;
    /**
     * Synchronized, so two threads calling at once cannot both see null and create two instances.
     */
    public static synchronized CountriesApiClient getInstance() {
        if (CountriesApiClient.instance == null) {
            CountriesApiClient.instance = new CountriesApiClient();
        }
        return CountriesApiClient.instance;
    }

    /**
     * Sends no parameters. The handler receives onSuccess(count, Country[]) or onFailure, but
     * neither arrives when the permission check below rejects the response.
     */
    public void getCountries(final CountriesResponseHandler handler) {
        RequestParams requestParams = new RequestParams();
        ApiClient.getInstance().post(this.getCountriesMethod, requestParams, new ApiResponseHandler() {
            @Override
            public void onSuccess(final Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
                // When checkPermissions returns false, this returns before any handler callback
                // and before super.onSuccess, so the caller hears nothing back.
                if (!Base.getInstance().checkPermissions(response)) {
                    return;
                }
                // Server-reported errors take priority over any data in the response: the text of
                // each ApiMessage is passed on in order as one String array, and warnings are not
                // looked at here.
                if (!errors.isEmpty()) {
                    ArrayList<String> errorTexts = new ArrayList<>();
                    for (ApiMessage item : errors) {
                        errorTexts.add(item.getText());
                    }
                    handler.onFailure(errorTexts.toArray(new String[errorTexts.size()]));
                    errorTexts.clear();
                } else if (response.containsKey("data")) {
                    Map<String, Object> responseData = null;
                    try {
                        // If data is not a map, the ClassCastException is reported and the null
                        // check below swaps in an empty map, which then fails the countries key
                        // test.
                        responseData = (Map<String, Object>) response.get("data");
                    } catch (Exception e) {
                        Base.reportCrash(e);
                    }
                    if (responseData == null) {
                        responseData = new LinkedTreeMap<>();
                    }
                    // The expected shape is data.countries.count plus data.countries.items, and
                    // each missing level ends in the generic API error.
                    if (!responseData.containsKey("countries")) {
                        handler.onFailure(Base.getApiError());
                    } else {
                        Map<String, Object> countriesData = null;
                        try {
                            countriesData = (Map<String, Object>) responseData.get("countries");
                        } catch (Exception e) {
                            Base.reportCrash(e);
                        }
                        if (countriesData == null) {
                            countriesData = new LinkedTreeMap<>();
                        }
                        if (!countriesData.containsKey("count")) {
                            handler.onFailure(Base.getApiError());
                        } else {
                            int count = 0;
                            boolean itemsFailed = false;
                            ArrayList<Country> countries = new ArrayList<>();
                            try {
                                // The count goes through its string form and a float, so a numeric
                                // 12.0 or a string "12" both become 12. If parsing fails, the
                                // crash is reported and count stays 0, so the call still succeeds
                                // with an empty array.
                                count = (int)Float.parseFloat(String.valueOf(countriesData.get("count")));
                            } catch (Exception e) {
                                Base.reportCrash(e);
                            }
                            // With a count of zero or less the items key is never read, and
                            // success is reported with an empty array even when items is absent.
                            if (count > 0) {
                                // This check also requires items to be an ArrayList, so a JSON
                                // array of another list type, or any other value, is treated as a
                                // malformed response.
                                if (!countriesData.containsKey("items") || !(countriesData.get("items") instanceof ArrayList)) {
                                    handler.onFailure(Base.getApiError());
                                    itemsFailed = true;
                                } else {
                                    ArrayList<Map<String, Object>> countriesItems = null;
                                    try {
                                        countriesItems = (ArrayList<Map<String, Object>>) countriesData.get("items");
                                    } catch (Exception e) {
                                        Base.reportCrash(e);
                                    }
                                    if (countriesItems == null) {
                                        countriesItems = new ArrayList<>();
                                    }
                                    // An item whose load throws is reported and skipped, so the
                                    // array handed on can be shorter than count. For example, if
                                    // count is 3 and one item fails, onSuccess gets 3 and two
                                    // countries.
                                    for (Map<String, Object> item : countriesItems) {
                                        try {
                                            countries.add(new Country().load(item));
                                        } catch (Exception e) {
                                            Base.reportCrash(e);
                                        }
                                    }
                                    // The working lists are cleared only after toArray has copied
                                    // them, so the arrays already given to the handler keep their
                                    // elements.
                                    countriesItems.clear();
                                }
                            }
                            // itemsFailed stops a second callback: onFailure has already been
                            // called for a missing items list, so onSuccess must not follow it.
                            if (!itemsFailed) {
                                handler.onSuccess(count, countries.toArray(new Country[countries.size()]));
                            }
                            countries.clear();
                        }
                        countriesData.clear();
                    }
                    responseData.clear();
                } else {
                    handler.onFailure(Base.getApiError());
                }
                // By this point the nested maps read above have been cleared, so the base handler
                // sees an emptied data object.
                super.onSuccess(response, errors, warnings);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                handler.onFailure(Base.getApiError());
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    /**
     * Works like getCountries but posts country_code and reads data.regions. Here items only has
     * to be present, not checked to be an ArrayList, before the cast.
     */
    public void getRegions(String countryCode, final CountriesResponseHandler handler) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("country_code", countryCode);
        ApiClient.getInstance().post(this.getRegionsMethod, requestParams, new ApiResponseHandler() {
            @Override
            public void onSuccess(final Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
                if (!Base.getInstance().checkPermissions(response)) {
                    return;
                }
                if (!errors.isEmpty()) {
                    ArrayList<String> errorTexts = new ArrayList<>();
                    for (ApiMessage item : errors) {
                        errorTexts.add(item.getText());
                    }
                    handler.onFailure(errorTexts.toArray(new String[errorTexts.size()]));
                    errorTexts.clear();
                } else if (!response.containsKey("data")) {
                    handler.onFailure(Base.getApiError());
                } else {
                    Map<String, Object> responseData = null;
                    try {
                        responseData = (Map<String, Object>) response.get("data");
                    } catch (Exception e) {
                        Base.reportCrash(e);
                    }
                    if (responseData == null) {
                        responseData = new LinkedTreeMap<>();
                    }
                    if (!responseData.containsKey("regions")) {
                        handler.onFailure(Base.getApiError());
                    } else {
                        Map<String, Object> regionsData = null;
                        try {
                            regionsData = (Map<String, Object>) responseData.get("regions");
                        } catch (Exception e) {
                            Base.reportCrash(e);
                        }
                        if (regionsData == null) {
                            regionsData = new LinkedTreeMap<>();
                        }
                        if (!regionsData.containsKey("count")) {
                            handler.onFailure(Base.getApiError());
                        } else {
                            int count = 0;
                            boolean itemsFailed = false;
                            ArrayList<Region> regions = new ArrayList<>();
                            try {
                                count = (int)Float.parseFloat(String.valueOf(regionsData.get("count")));
                            } catch (Exception e) {
                                Base.reportCrash(e);
                            }
                            if (count > 0) {
                                // A non-list items value fails in the cast below; the crash is
                                // reported, and success then follows with no regions.
                                if (!regionsData.containsKey("items")) {
                                    handler.onFailure(Base.getApiError());
                                    itemsFailed = true;
                                } else {
                                    ArrayList<Map<String, Object>> regionsItems = null;
                                    try {
                                        regionsItems = (ArrayList<Map<String, Object>>) regionsData.get("items");
                                    } catch (Exception e) {
                                        Base.reportCrash(e);
                                    }
                                    if (regionsItems == null) {
                                        regionsItems = new ArrayList<>();
                                    }
                                    for (Map<String, Object> item : regionsItems) {
                                        try {
                                            regions.add(new Region().load(item));
                                        } catch (Exception e) {
                                            Base.reportCrash(e);
                                        }
                                    }
                                    regionsItems.clear();
                                }
                            }
                            if (!itemsFailed) {
                                handler.onSuccess(count, regions.toArray(new Region[regions.size()]));
                            }
                            regions.clear();
                        }
                        regionsData.clear();
                    }
                    responseData.clear();
                }
                super.onSuccess(response, errors, warnings);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                handler.onFailure(Base.getApiError());
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    /**
     * Fetches one page of cities. Unlike regions, count is read from data itself beside cities,
     * not from inside the cities object, and both keys must be present.
     */
    public void getCities(final int regionId, final int page, final CountriesResponseHandler handler) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("region_id", regionId);
        requestParams.put("page", page);
        ApiClient.getInstance().post(this.getCitiesMethod, requestParams, new ApiResponseHandler() {
            @Override
            public void onSuccess(final Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
                if (!Base.getInstance().checkPermissions(response)) {
                    return;
                }
                if (!errors.isEmpty()) {
                    ArrayList<String> errorTexts = new ArrayList<>();
                    for (ApiMessage item : errors) {
                        errorTexts.add(item.getText());
                    }
                    handler.onFailure(errorTexts.toArray(new String[errorTexts.size()]));
                    errorTexts.clear();
                } else if (!response.containsKey("data")) {
                    handler.onFailure(Base.getApiError());
                } else {
                    Map<String, Object> responseData = null;
                    try {
                        responseData = (Map<String, Object>) response.get("data");
                    } catch (Exception e) {
                        Base.reportCrash(e);
                    }
                    if (responseData == null) {
                        responseData = new LinkedTreeMap<>();
                    }
                    if (!responseData.containsKey("cities") || !responseData.containsKey("count")) {
                        handler.onFailure(Base.getApiError());
                    } else {
                        int count = 0;
                        boolean itemsFailed = false;
                        ArrayList<City> cities = new ArrayList<>();
                        Map<String, Object> citiesData = null;
                        try {
                            citiesData = (Map<String, Object>) responseData.get("cities");
                        } catch (Exception e) {
                            Base.reportCrash(e);
                        }
                        if (citiesData == null) {
                            citiesData = new LinkedTreeMap<>();
                        }
                        try {
                            // Same float route as above: "45.0" gives 45, and a failed parse
                            // leaves 0, which skips reading items altogether.
                            count = (int)Float.parseFloat(String.valueOf(responseData.get("count")));
                        } catch (Exception e) {
                            Base.reportCrash(e);
                        }
                        if (count > 0) {
                            if (!citiesData.containsKey("items")) {
                                handler.onFailure(Base.getApiError());
                                itemsFailed = true;
                            } else {
                                ArrayList<Map<String, Object>> citiesItems = null;
                                try {
                                    citiesItems = (ArrayList<Map<String, Object>>) citiesData.get("items");
                                } catch (Exception e) {
                                    Base.reportCrash(e);
                                }
                                if (citiesItems == null) {
                                    citiesItems = new ArrayList<>();
                                }
                                for (Map<String, Object> item : citiesItems) {
                                    try {
                                        cities.add(new City().load(item));
                                    } catch (Exception e) {
                                        Base.reportCrash(e);
                                    }
                                }
                                citiesItems.clear();
                            }
                        }
                        // citiesData is cleared before the callback, which is harmless because the
                        // City objects were already built from its items.
                        citiesData.clear();
                        if (!itemsFailed) {
                            handler.onSuccess(count, cities.toArray(new City[cities.size()]));
                        }
                        cities.clear();
                    }
                    responseData.clear();
                }
                super.onSuccess(response, errors, warnings);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                handler.onFailure(Base.getApiError());
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    /**
     * Starts the paging chain at page 1 with nothing collected yet, and delivers every page's
     * cities in one onSuccess call.
     */
    public void getCities(final int regionId, final CountriesResponseHandler handler) {
        this.getCities(regionId, 1, new City[0], handler);
    }

    /**
     * records holds the cities from earlier pages. Each step fetches one page, appends its items
     * to records, and either asks for the next page or calls the caller's handler once.
     */
    public void getCities(final int regionId, final int page, final City[] records, final CountriesResponseHandler handler) {
        this.getCities(regionId, page, new CountriesResponseHandler() {
            @Override
            public void onSuccess(int count, City[] items) {
                ArrayList<City> cities = new ArrayList<>();
                for (City item : records) {
                    cities.add(item);
                }
                for (City item : items) {
                    cities.add(item);
                }
                // Paging continues only while the last page was non-empty and fewer cities are
                // held than the server's count. With count 45 and pages of 20: 20, then 40, then
                // page 3 adds 5 to reach 45, and onSuccess(45, 45 cities) fires. An empty page
                // ends the chain even if the count is never reached.
                if (items.length > 0 && count > cities.size()) {
                    getCities(regionId, (page + 1), cities.toArray(new City[cities.size()]), handler);
                } else {
                    handler.onSuccess(count, cities.toArray(new City[cities.size()]));
                }
                cities.clear();
            }
            @Override
            public void onFailure(String[] errors) {
                // A failure on any page goes straight to the caller, and the cities gathered from
                // earlier pages are dropped.
                handler.onFailure(errors);
            }
        });
    }
}
