/*
 * Holds a country and language pair for a service request, both final and set in the constructor.
 */
package com.draratro.pmo.pmoa.pmolib.api.context;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestContext;

public class PmoServiceContext extends WebRequestContext {
    private final String mCountry;
    private final String mLanguage;

    public PmoServiceContext(Object userData, String country, String language) {
        super(userData);
        mCountry = country;
        mLanguage = language;
    }

    public String getCountry() {
        return mCountry;
    }

    /**
     * Returns mLanguage, the language argument given to the constructor.
     */
    public String getLangage() {
        return mLanguage;
    }
}
