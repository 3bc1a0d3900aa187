package com.zenmelor.app.model;

import java.util.Date;

/**
 * A zeep between two deals or two remittances. The dates start at the moment the object is made,
 * so a request read without them still sorts. The type is "SENT", "RECEIVED" or "ACCEPTED" as seen
 * by the local user.
 */
public class Request {

    private String id;
    private User userFrom;
    private User userTo;
    private ITransactionComponent transactionFrom;
    private ITransactionComponent transactionTo;
    private String keyRoom;
    private String chatId;
    private String lastMessage;
    private String startMessage;
    private Status status;
    private String type;
    private Date createdAt = new Date();
    private Date updatedAt = new Date();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public User getUserFrom() {
        return userFrom;
    }

    public void setUserFrom(User userFrom) {
        this.userFrom = userFrom;
    }

    public User getUserTo() {
        return userTo;
    }

    public void setUserTo(User userTo) {
        this.userTo = userTo;
    }

    /**
     * Gives the sender's deal or remittance as the type the caller expects.
     */
    @SuppressWarnings("unchecked")
    public <T extends ITransactionComponent> T getTransactionFrom() {
        return (T) transactionFrom;
    }

    public void setTransactionFrom(ITransactionComponent transactionFrom) {
        this.transactionFrom = transactionFrom;
    }

    /**
     * Gives the receiver's deal or remittance as the type the caller expects.
     */
    @SuppressWarnings("unchecked")
    public <T extends ITransactionComponent> T getTransactionTo() {
        return (T) transactionTo;
    }

    public void setTransactionTo(ITransactionComponent transactionTo) {
        this.transactionTo = transactionTo;
    }

    public String getKeyRoom() {
        return keyRoom;
    }

    public void setKeyRoom(String keyRoom) {
        this.keyRoom = keyRoom;
    }

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public String getStartMessage() {
        return startMessage;
    }

    public void setStartMessage(String startMessage) {
        this.startMessage = startMessage;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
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
