/*
 * Plain data holder that ties a text message to its sender, chat, request and creation time. Every
 * field starts null and is filled only through the setters, which check nothing.
 */
package com.zenmelor.app.model;

import java.util.Date;

public class Message {

    private String mId;
    /**
     * Links the message to a request in addition to the chat it belongs to.
     */
    private Request mRequest;
    private User mUser;
    private Date mCreatedAt;
    private String mMessage;
    private Chat mChat;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public Request getRequest() {
        return mRequest;
    }

    public void setRequest(Request request) {
        this.mRequest = request;
    }

    public User getUser() {
        return mUser;
    }

    public void setUser(User user) {
        this.mUser = user;
    }

    public Date getCreatedAt() {
        return mCreatedAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.mCreatedAt = createdAt;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        this.mMessage = message;
    }

    public Chat getChat() {
        return mChat;
    }

    public void setChat(Chat chat) {
        this.mChat = chat;
    }
}
