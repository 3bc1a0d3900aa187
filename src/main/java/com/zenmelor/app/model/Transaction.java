/*
 * Transaction component that adds only a constructor setting the inherited id.
 */
package com.zenmelor.app.model;

public class Transaction extends ITransactionComponent {

    public static final String ID = "TransactionId";

    public Transaction() {
    }

    public Transaction(String id) {
        this.id = id;
    }

}
