// Stand-in for Google Places AutocompleteFilter (play-services-places, not served): the app asks for no type
// restriction, which is all the stand-in autocomplete does.
package com.google.android.gms.location.places;

public final class AutocompleteFilter {

    public static final int TYPE_FILTER_NONE = 0;

    private AutocompleteFilter() {
    }

    public static final class Builder {

        public Builder setTypeFilter(int typeFilter) {
            return this;
        }

        public AutocompleteFilter build() {
            return new AutocompleteFilter();
        }
    }
}
