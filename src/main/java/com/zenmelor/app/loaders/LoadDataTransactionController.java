/*
 * Copies Transaction rows from Parse into the Firebase Realtime Database.
 * loadTransactionsFromParseToFirebase starts loadTransactionFromParse, which queries Parse with
 * the pointer columns included. For each row it then resolves the offered currency, needed
 * currency, creator and status one after another, using relationId lookups and the Currency, User
 * and Status controllers. Rows that resolve join a shared list and rows that fail are counted by
 * skipTransaction; once the two together equal the number of fetched rows, the list goes to the
 * listener. A non-empty list is then written by loadTransactionToFirebase, which replaces the
 * transactions node and records a relationId entry per row.
 */
package com.zenmelor.app.loaders;

import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.zenmelor.app.controllers.CurrencyController;
import com.zenmelor.app.controllers.StatusController;
import com.zenmelor.app.controllers.UserController;
import com.zenmelor.app.model.Currency;
import com.zenmelor.app.model.Status;
import com.zenmelor.app.model.Transaction;
import com.zenmelor.app.model.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LoadDataTransactionController {

    /**
     * Root of the default Firebase database; every path read or written below is a child of this
     * one reference.
     */
    private static final DatabaseReference ref = FirebaseDatabase.getInstance().getReference();

    /**
     * Returns nothing: the listener below writes only when at least one row resolved, and every
     * error it receives is just logged.
     */
    public static void loadTransactionsFromParseToFirebase() {
        loadTransactionFromParse(new onGetTransactionListListener() {

            @Override
            public void onGetTransactionListEvent(ArrayList<Transaction> transactions) {
                // The list is empty when every fetched row was skipped; the existing transactions
                // node is then left as it is.
                if (!transactions.isEmpty()) {
                    Log.d("TransactionParse", "onGetTransactionListEvent: size list transactions" + transactions.size());
                    loadTransactionToFirebase(transactions);
                }
            }

            @Override
            public void onGetTransactionListError(String error) {
                // Per-row failures arrive here too, one log line each, while the other rows of the
                // batch carry on, so several errors can be logged before the list event.
                Log.d("TransactionParse", "onGetTransactionListEvent: error" + error);

            }
        });
    }

    /**
     * Expects every transaction to already hold both currencies and its status, which
     * loadTransactionFromParse sets before adding a row to the list; the getters below are called
     * without null checks.
     */
    private static void loadTransactionToFirebase(ArrayList<Transaction> transactions) {

        DatabaseReference transactionRef = ref.child("transactions");
        DatabaseReference relationRef = ref.child("relationId");
        // Clears the old node so a rerun does not duplicate rows. Writes from one client are
        // applied in the order issued, so the pushes below land after this removal. relationId is
        // not cleared, but each entry is overwritten by setValue on the same Parse id.
        transactionRef.removeValue();
        for (Transaction trans : transactions) {
            Map<String, Object> transData = new HashMap<String, Object>();
            transData.put("id", trans.getId());
            // Dates are stored as epoch milliseconds through getTime(), since the database has no
            // date type.
            transData.put("createdAt", trans.getCreatedAt().getTime());
            transData.put("updatedAt", trans.getUpdatedAt().getTime());
            // Wrapped so a transaction whose creator can't be read is still written, just without
            // the createdBy key; the log shows the fields gathered up to that point.
            try {
                transData.put("createdBy", trans.getCreatedBy().getId());
            } catch (Exception e) {
                Log.d("TransactionParse", "transaction null createdby " + transData.toString() + "error: " + e.toString());
            }
            transData.put("currencyOffered", trans.getCurrencyOffered().getId());
            transData.put("currencyNedeed", trans.getCurrencyNeeded().getId());
            transData.put("status", trans.getStatus().getId());
            transData.put("geopoint", trans.getGeopoint());
            // dueDate is optional, so the key is left out rather than written as null.
            if (trans.getDueDate() != null) {
                transData.put("dueDate", trans.getDueDate().getTime());
            }
            // Joins the status short name and the two ISO codes with underscores: status S,
            // offered currency A and needed currency B give "S_A_B".
            transData.put("specificKey", trans.getStatus().getShortName() + "_" + trans.getCurrencyOffered().getIso() + "_" + trans.getCurrencyNeeded().getIso());

            Log.d("TransactionParse", "transaction " + transData.toString());

            //Creo nuevo trans
            DatabaseReference newTrans = transactionRef.push();
            // push() creates its unique key on the client, so getKey below is available at once,
            // before this write has reached the server.
            newTrans.setValue(transData);

            //Creo relacion entre id y ide firebase
            Map<String, String> firebase = new HashMap<String, String>();
            firebase.put("idFirebase", newTrans.getKey());
            // Keyed by the Parse objectId, so the node looks like relationId/<parseId>/idFirebase;
            // the lookups in loadTransactionFromParse read such nodes to turn a Parse id into a
            // Firebase key.
            DatabaseReference newRelation = relationRef.child(trans.getId());
            newRelation.setValue(firebase);
        }
    }

    /**
     * Runs asynchronously and reports through the listener. Rows appear in the list in the order
     * their callback chains finish, not in query order. The list event can follow any number of
     * error calls, and a query failure produces only an error.
     */
    private static void loadTransactionFromParse(final onGetTransactionListListener listener) {
        // Shared by all the callback chains; a row is added only after all four of its pointers
        // have been resolved and set.
        final ArrayList<Transaction> transactions = new ArrayList<Transaction>();
        // Rows whose pointers could not all be resolved.
        final int[] skipped = {0};

        final ParseQuery<ParseObject> query = ParseQuery.getQuery("Transaction");

        // Including the pointers makes get() return ParseObjects, whose getObjectId is used below
        // as the relationId key.
        query.include("offeredCurrencyType");
        query.include("neededCurrencyType");
        query.include("status");
        query.include("createdBy");
        // As in the other loaders, up to 500 rows, above the server's default row cap.
        query.setLimit(500);

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(final List<ParseObject> matchList, ParseException e) {
                // A null exception means the query succeeded; otherwise its message is passed on
                // at the else branch.
                if (e == null) {
                    if (matchList.size() > 0) {
                        // The loop only starts one lookup chain per row and returns at once; the
                        // chains then finish in any order, each normally ending in
                        // transactions.add or a skipTransaction call.
                        for (final ParseObject trasnParse : matchList) {
                            // Holds only the id, timestamps and due date at this point; the
                            // callbacks fill in the currencies, creator and status.
                            final Transaction transaction = getTransaction(trasnParse);

                            //buscar por ref el currency firebase correspondiente al parse
                            if (trasnParse.get("offeredCurrencyType") == null) {
                                // A missing pointer is reported and also counted as skipped, so
                                // the batch can still complete; continue moves on without a
                                // lookup.
                                listener.onGetTransactionListError("Error cargando currencyOfferedType en Transaccion de parse");
                                skipTransaction(transactions, skipped, matchList.size(), listener);
                                continue;
                            }
                            // Reads relationId/<Parse id of the offered currency> once;
                            // single-value listeners detach after the first result.
                            DatabaseReference curencyOfferedRef = ref.child("relationId").child(((ParseObject) trasnParse.get("offeredCurrencyType")).getObjectId());
                            curencyOfferedRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(final DataSnapshot dataSnapshotCurrencyOffered) {
                                    // A node with no children means the id has no Firebase
                                    // mapping; the row is skipped without an error message.
                                    if (dataSnapshotCurrencyOffered.getChildrenCount() > 0) {
                                        final Iterator<DataSnapshot> itemsCurrencyOffered = dataSnapshotCurrencyOffered.getChildren().iterator();
                                        // The relation nodes written by loadTransactionToFirebase
                                        // and loadUserToFirebase hold only an idFirebase child, so
                                        // the first child's value is taken as the Firebase key.
                                        DataSnapshot dataCurrencyOffered = itemsCurrencyOffered.next();
                                        final String keyFirebaseCurrencyO = dataCurrencyOffered.getValue().toString();

                                        if (trasnParse.get("offeredCurrencyType") != null) {
                                            // Fetches the currency by its Firebase key; the
                                            // needed-currency step begins only inside this
                                            // callback.
                                            CurrencyController.getCurrency(keyFirebaseCurrencyO, new CurrencyController.onGetCurrencyListener() {
                                                @Override
                                                public void onGetCurrencyEvent(final Currency currency) {
                                                    transaction.setCurrencyOffered(currency);

                                                    // Each step starts inside the previous step's
                                                    // success callback, so the order is always offered
                                                    // currency, needed currency, creator, status.
                                                    if (trasnParse.get("neededCurrencyType") == null) {
                                                        listener.onGetTransactionListError("Error cargando currencyNeededType en Transaccion de parse");
                                                        skipTransaction(transactions, skipped, matchList.size(), listener);
                                                        return;
                                                    }
                                                    // Same relationId lookup as for the offered
                                                    // currency, keyed by the needed currency's Parse id.
                                                    DatabaseReference currencyNeededRef = ref.child("relationId").child(((ParseObject) trasnParse.get("neededCurrencyType")).getObjectId());
                                                    currencyNeededRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                                        @Override
                                                        public void onDataChange(final DataSnapshot dataSnapshotCurrencyNeeded) {
                                                            if (dataSnapshotCurrencyNeeded.getChildrenCount() > 0) {
                                                                final Iterator<DataSnapshot> itemsCurrencyNeeded = dataSnapshotCurrencyNeeded.getChildren().iterator();
                                                                DataSnapshot dataCurrencyNeeded = itemsCurrencyNeeded.next();
                                                                final String keyFirebaseCurrencyN = dataCurrencyNeeded.getValue().toString();
                                                                if (trasnParse.get("neededCurrencyType") != null) {
                                                                    CurrencyController.getCurrency(keyFirebaseCurrencyN, new CurrencyController.onGetCurrencyListener() {
                                                                        @Override
                                                                        public void onGetCurrencyEvent(Currency currency) {
                                                                            transaction.setCurrencyNeeded(currency);

                                                                            //buscar por ref el user firebase correspondiente al parse
                                                                            if (trasnParse.get("createdBy") == null) {
                                                                                listener.onGetTransactionListError("Error cargando createdBy en Transaccion de parse");
                                                                                skipTransaction(transactions, skipped, matchList.size(), listener);
                                                                                return;
                                                                            }
                                                                            // Looks up the creator's Firebase key; users get
                                                                            // their relationId entries from loadUserToFirebase.
                                                                            DatabaseReference useRef = ref.child("relationId").child(((ParseObject) trasnParse.get("createdBy")).getObjectId());
                                                                            useRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                                                                @Override
                                                                                public void onDataChange(DataSnapshot dataSnapshotUser) {
                                                                                    if (dataSnapshotUser.getChildrenCount() > 0) {
                                                                                        final Iterator<DataSnapshot> itemsUser = dataSnapshotUser.getChildren().iterator();
                                                                                        DataSnapshot dataUser = itemsUser.next();
                                                                                        final String keyFirebaseUser = dataUser.getValue().toString();
                                                                                        if (trasnParse.get("createdBy") != null) {
                                                                                            UserController.getUser(keyFirebaseUser, new UserController.onGetUserListener() {
                                                                                                @Override
                                                                                                public void onGetUserEvent(User user) {
                                                                                                    transaction.setCreatedBy(user);

                                                                                                    //buscar por ref el status firebase correspondiente al parse
                                                                                                    if (trasnParse.get("status") == null) {
                                                                                                        listener.onGetTransactionListError("Error cargando status en Transaccion de parse");
                                                                                                        skipTransaction(transactions, skipped, matchList.size(), listener);
                                                                                                        return;
                                                                                                    }
                                                                                                    // Last lookup in the chain; the row is added to the
                                                                                                    // list only when the status also resolves.
                                                                                                    DatabaseReference statusRef = ref.child("relationId").child(((ParseObject) trasnParse.get("status")).getObjectId());
                                                                                                    statusRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                                                                                        @Override
                                                                                                        public void onDataChange(DataSnapshot dataSnapshotStatus) {
                                                                                                            if (dataSnapshotStatus.getChildrenCount() > 0) {
                                                                                                                final Iterator<DataSnapshot> itemsStatus = dataSnapshotStatus.getChildren().iterator();
                                                                                                                DataSnapshot dataStatus = itemsStatus.next();
                                                                                                                final String keyFirebaseStatus = dataStatus.getValue().toString();

                                                                                                                if (trasnParse.get("status") != null) {
                                                                                                                    StatusController.getStatus(keyFirebaseStatus, new StatusController.onGetStatusListener() {
                                                                                                                        @Override
                                                                                                                        public void onGetStatusEvent(Status status) {
                                                                                                                            transaction.setStatus(status);

                                                                                                                            //Agregar la transaction a la lista:
                                                                                                                            transactions.add(transaction);
                                                                                                                            // Completion test shared with skipTransaction. With
                                                                                                                            // three fetched rows: row A resolves (1+0), row B is
                                                                                                                            // skipped (1+1), row C resolves (2+1=3), so the list
                                                                                                                            // is delivered by the callback that finishes last.
                                                                                                                            if (transactions.size() + skipped[0] == matchList.size()) {
                                                                                                                                listener.onGetTransactionListEvent(transactions);
                                                                                                                            }
                                                                                                                        }

                                                                                                                        @Override
                                                                                                                        public void onGetStatusError(String error) {
                                                                                                                            // A failed status fetch is reported and counted, so
                                                                                                                            // it does not hold back the batch.
                                                                                                                            listener.onGetTransactionListError("Error cargando status en Transaccion de firebase");
                                                                                                                            skipTransaction(transactions, skipped, matchList.size(), listener);


                                                                                                                        }
                                                                                                                    });
                                                                                                                }
                                                                                                            } else {
                                                                                                                // No relationId mapping for the status: the row is
                                                                                                                // counted as skipped without an error message.
                                                                                                                skipTransaction(transactions, skipped, matchList.size(), listener);
                                                                                                            }
                                                                                                        }

                                                                                                        @Override
                                                                                                        public void onCancelled(DatabaseError firebaseError) {
                                                                                                            // Called when the read fails or is denied; the row
                                                                                                            // is reported and counted as skipped.
                                                                                                            listener.onGetTransactionListError("Error cargando status en Transaccion en firebase");
                                                                                                            skipTransaction(transactions, skipped, matchList.size(), listener);

                                                                                                        }
                                                                                                    });
                                                                                                }

                                                                                                @Override
                                                                                                public void onGetUserError(String error) {
                                                                                                    listener.onGetTransactionListError("Error cargando user en Transaccion de firebase");
                                                                                                    skipTransaction(transactions, skipped, matchList.size(), listener);

                                                                                                }
                                                                                            });
                                                                                        }
                                                                                    } else {
                                                                                        skipTransaction(transactions, skipped, matchList.size(), listener);
                                                                                    }
                                                                                }

                                                                                @Override
                                                                                public void onCancelled(DatabaseError firebaseError) {
                                                                                    listener.onGetTransactionListError("Error cargando createdBy en Transaccion en firebase");
                                                                                    skipTransaction(transactions, skipped, matchList.size(), listener);

                                                                                }
                                                                            });
                                                                        }

                                                                        @Override
                                                                        public void onGetCurrencyError(String error) {
                                                                            // Both currency fetch failures use the same message,
                                                                            // so the log does not show which of the two
                                                                            // currencies failed.
                                                                            listener.onGetTransactionListError("Error cargando currency en Transaccion de firebase");
                                                                            skipTransaction(transactions, skipped, matchList.size(), listener);

                                                                        }
                                                                    });
                                                                }
                                                            } else {
                                                                skipTransaction(transactions, skipped, matchList.size(), listener);
                                                            }
                                                        }

                                                        @Override
                                                        public void onCancelled(DatabaseError firebaseError) {
                                                            listener.onGetTransactionListError("Error cargando currencyNeededType en Transaccion en firebase");
                                                            skipTransaction(transactions, skipped, matchList.size(), listener);

                                                        }
                                                    });
                                                }

                                                @Override
                                                public void onGetCurrencyError(String error) {
                                                    // Failure of the offered-currency fetch; the row is
                                                    // counted as skipped, so the later steps never run
                                                    // for it.
                                                    listener.onGetTransactionListError("Error cargando currency en Transaccion de firebase");
                                                    skipTransaction(transactions, skipped, matchList.size(), listener);
                                                }
                                            });
                                        }

                                    } else {
                                        skipTransaction(transactions, skipped, matchList.size(), listener);
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError firebaseError) {
                                    listener.onGetTransactionListError("Error cargando currencyOfferedType en Transaccion en firebase");
                                    skipTransaction(transactions, skipped, matchList.size(), listener);
                                }
                            });

                        }

                    } else {
                        //Fallo al cargar transacciones
                        listener.onGetTransactionListError("Error cargando datos de Transaction de parse");
                    }
                } else {
                    // On a query failure no rows are counted, so the listener gets this error and
                    // never the list event.
                    listener.onGetTransactionListError(e.getMessage());
                }
            }
        });
    }

    /**
     * Counts a row that can't be copied. The list is handed on once every fetched row is either in
     * it or counted here, so one such row does not hold back the others.
     */
    private static void skipTransaction(ArrayList<Transaction> transactions, int[] skipped, int rows, onGetTransactionListListener listener) {
        skipped[0]++;
        // Uses the same sum as the success path. With two rows where the first resolved (1+0) and
        // the second fails, this makes 1+1=2 and delivers the list.
        if (transactions.size() + skipped[0] == rows) {
            listener.onGetTransactionListEvent(transactions);
        }
    }

    /**
     * Copies only the row's own fields; the pointer fields are filled later by the lookup chain.
     */
    private static Transaction getTransaction(ParseObject transParse) {
        Transaction trans = new Transaction();
        trans.setId(transParse.getObjectId());
        trans.setCreatedAt(transParse.getCreatedAt());
        trans.setUpdatedAt(transParse.getUpdatedAt());
        // dueDate is optional; when present it is cast to Date, as the Parse SDK returns for date
        // columns.
        if (transParse.get("dueDate") != null) {
            trans.setDueDate((Date) transParse.get("dueDate"));
        }

        return trans;
    }

    /**
     * Callback pair for one load: errors may be reported several times, once per failed row,
     * before the single list event.
     */
    public interface onGetTransactionListListener {
        void onGetTransactionListEvent(ArrayList<Transaction> transactions);

        void onGetTransactionListError(String error);
    }


}
