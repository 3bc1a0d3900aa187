/*
 * Transaction component that also records a pair of countries, one offered and one needed. Its id
 * lives in the parent ITransactionComponent, and the id constructor writes that inherited field
 * directly.
 */
package com.zenmelor.app.model;

public class Remittance extends ITransactionComponent {

    public static final String ID = "RemittanceId";

    private Country countryOffered;
    private Country countryNeeded;

    public Remittance() {
    }

    public Remittance(String id) {
        this.id = id;
    }

    public Country getCountryOffered() {
        return countryOffered;
    }

    public void setCountryOffered(Country countryOffered) {
        this.countryOffered = countryOffered;
    }

    public Country getCountryNeeded() {
        return countryNeeded;
    }

    public void setCountryNeeded(Country countryNeeded) {
        this.countryNeeded = countryNeeded;
    }

}
