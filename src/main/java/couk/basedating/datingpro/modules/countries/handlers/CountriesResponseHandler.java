/*
 * Callback base with empty methods, so callers override only what they need; CountriesApiClient
 * picks the onSuccess overload by the model array type it delivers.
 */
package couk.basedating.datingpro.modules.countries.handlers;

import couk.basedating.datingpro.modules.countries.models.City;
import couk.basedating.datingpro.modules.countries.models.Country;
import couk.basedating.datingpro.modules.countries.models.Region;

public class CountriesResponseHandler {

    public void onSuccess() {
    }

    public void onSuccess(int count, Country[] countries) {
    }

    public void onSuccess(int count, Region[] regions){
    }

    public void onSuccess(int count, City[] cities){
    }

    public void onFailure(String[] errors) {
    }

}
