/*
 * Holds one chat as plain mutable fields: two participants, the latest message text, a status, and
 * creation and update times. Each field is read and written through a getter and setter with no
 * checks or defaults.
 */
package com.zenmelor.app.model;

import java.util.Date;

/**
 * A chat between two users, opened by an accepted request. lastMessage may hold a location
 * message in the form "[LOCATION]lat:lng[/LOCATION]".
 */
public class Chat {

    private String id;
    /**
     * userOne and userTwo carry no role of their own, and the class keeps no field telling which
     * of them is the local user.
     */
    private User userOne;
    private User userTwo;
    private String lastMessage;
    private Status status;
    /**
     * Both dates stay null until set, because the class gives them no default.
     */
    private Date createdAt;
    private Date updatedAt;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public User getUserOne() {
        return userOne;
    }

    public void setUserOne(User userOne) {
        this.userOne = userOne;
    }

    public User getUserTwo() {
        return userTwo;
    }

    public void setUserTwo(User userTwo) {
        this.userTwo = userTwo;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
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
