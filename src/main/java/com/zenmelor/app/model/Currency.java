package com.zenmelor.app.model;

import java.util.Date;

/**
 * A currency of the catalog. The reference fields are optional: when a currency has an
 * idCurrencyReference, that code stands in for the iso as the exchange-rate key. Two currencies with
 * the same id are equal, so a saved filter selection still matches a freshly built list.
 */
public class Currency {

    private String id;
    private String iso;
    private String name;
    private String symbol;
    private boolean longSymbol;
    private String idCurrencyReference;
    private String nameReference;
    private Date createdAt;
    private Date updatedAt;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIso() {
        return iso;
    }

    public void setIso(String iso) {
        this.iso = iso;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public boolean isLongSymbol() {
        return longSymbol;
    }

    public void setLongSymbol(boolean longSymbol) {
        this.longSymbol = longSymbol;
    }

    public String getIdCurrencyReference() {
        return idCurrencyReference;
    }

    public void setIdCurrencyReference(String idCurrencyReference) {
        this.idCurrencyReference = idCurrencyReference;
    }

    public String getNameReference() {
        return nameReference;
    }

    public void setNameReference(String nameReference) {
        this.nameReference = nameReference;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Currency)) return false;
        Currency other = (Currency) o;
        return id != null ? id.equals(other.id) : other.id == null;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
