/*
 * Mutable record of a two-way rating on a request. Each side, userFrom and userTo, has its own
 * comment, score and date, kept in separate fields so either side can be filled without the other.
 * No method links or validates the two sides.
 */
package com.zenmelor.app.model;

import java.util.Date;

public class Rating {

    public static final String ID = "RatingId";

    private String id;
    private Request request;
    private User userTo;
    private User userFrom;
    /**
     * Pairs with userToScore and dateUserTo; the from side has a matching set of three.
     */
    private String userToComment;
    /**
     * A primitive int, so a score not yet given reads as 0 and cannot be told apart from a real 0.
     */
    private int userToScore;
    private String userFromComment;
    private int userFromScore;
    /**
     * Null until that side's date is set through its setter.
     */
    private Date dateUserFrom;
    private Date dateUserTo;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Request getRequest() {
        return request;
    }

    public void setRequest(Request request) {
        this.request = request;
    }

    public User getUserTo() {
        return userTo;
    }

    public void setUserTo(User userTo) {
        this.userTo = userTo;
    }

    public User getUserFrom() {
        return userFrom;
    }

    public void setUserFrom(User userFrom) {
        this.userFrom = userFrom;
    }

    public String getUserToComment() {
        return userToComment;
    }

    public void setUserToComment(String userToComment) {
        this.userToComment = userToComment;
    }

    public int getUserToScore() {
        return userToScore;
    }

    public void setUserToScore(int userToScore) {
        this.userToScore = userToScore;
    }

    public String getUserFromComment() {
        return userFromComment;
    }

    public void setUserFromComment(String userFromComment) {
        this.userFromComment = userFromComment;
    }

    public int getUserFromScore() {
        return userFromScore;
    }

    public void setUserFromScore(int userFromScore) {
        this.userFromScore = userFromScore;
    }

    public Date getDateUserFrom() {
        return dateUserFrom;
    }

    public void setDateUserFrom(Date dateUserFrom) {
        this.dateUserFrom = dateUserFrom;
    }

    public Date getDateUserTo() {
        return dateUserTo;
    }

    public void setDateUserTo(Date dateUserTo) {
        this.dateUserTo = dateUserTo;
    }
}
