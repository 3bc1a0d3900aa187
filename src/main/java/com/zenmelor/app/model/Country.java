package com.zenmelor.app.model;

import java.util.Date;

/**
 * A country of the catalog. isoCode3 names the flag drawable and isoCode2 is part of the
 * remittance keys.
 */
public class Country {

    private String id;
    private String isoCode2;
    private String isoCode3;
    private String name;
    private String phoneCode;
    private Date createdAt;

    public Country() {
    }

    /**
     * A country known only by its database key, the other fields stay unset.
     */
    public Country(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIsoCode2() {
        return isoCode2;
    }

    public void setIsoCode2(String isoCode2) {
        this.isoCode2 = isoCode2;
    }

    public String getIsoCode3() {
        return isoCode3;
    }

    public void setIsoCode3(String isoCode3) {
        this.isoCode3 = isoCode3;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoneCode() {
        return phoneCode;
    }

    public void setPhoneCode(String phoneCode) {
        this.phoneCode = phoneCode;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }
}
