/*
 * Holds one profile photo as plain fields: its id, the owner's id, the stored file name and URL,
 * the caption and two timestamps. Each field is read and written through a getter and setter
 * without checks.
 */
package com.zenmelor.app.model;

import java.util.Date;

/**
 * A photo of a user's profile: the stored file name, its download URL and the caption (copy).
 */
public class ImageUser {

    private String id;
    private String copy;
    /**
     * imageName and imageUrl are set separately, and nothing here keeps the URL in step with the
     * name.
     */
    private String imageName;
    private String imageUrl;
    /**
     * The owner is linked by id only, unlike the models that hold a whole User object.
     */
    private String userId;
    private Date createdAt;
    private Date updatedAt;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCopy() {
        return copy;
    }

    public void setCopy(String copy) {
        this.copy = copy;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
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
}
