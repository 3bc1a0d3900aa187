/*
 * Holds two currency lists, one for what is offered and one for what is needed. The constructor or
 * setters store them as given, and the getters return the stored references.
 */
package com.zenmelor.app.adapters.filter;

import com.zenmelor.app.model.Currency;

import java.util.List;

public class FilterEntityCurrencyAdapter {

    private List<Currency> need;

    private List<Currency> offer;

    public FilterEntityCurrencyAdapter(List<Currency> offer, List<Currency> need) {
        this.setOffer(offer);
        this.setNeed(need);
    }

    public List<Currency> getNeed() {
        return need;
    }

    public void setNeed(List<Currency> need) {
        this.need = need;
    }

    public List<Currency> getOffer() {
        return offer;
    }

    public void setOffer(List<Currency> offer) {
        this.offer = offer;
    }
}
