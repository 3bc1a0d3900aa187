/*
 * Keeps the app's in-memory copy of reference data and of the signed-in user's data, and passes
 * every change on to registered listeners. A single instance, built on the first getInstance call,
 * starts loading statuses, countries, currencies and exchange rates at once, and reports
 * completion only when all four have arrived. Once a user is found by email, auth UID or id, it is
 * stored as the local user and per-user feeds for deals, remittances, six request groups, chats
 * and ratings are opened, each reading that user. Every feed callback keeps an ArrayList (order)
 * and a HashMap by id (lookup) in step, then calls the listeners. Helper queries answer duplicate,
 * limit and chat lookups from the cached lists, and resetData swaps the per-user collections for
 * empty ones.
 */
package com.zenmelor.app.controllers;

import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.zenmelor.app.model.Chat;
import com.zenmelor.app.model.Country;
import com.zenmelor.app.model.Currency;
import com.zenmelor.app.model.ExchangeRate;
import com.zenmelor.app.model.Message;
import com.zenmelor.app.model.PayUPlan;
import com.zenmelor.app.model.Rating;
import com.zenmelor.app.model.Remittance;
import com.zenmelor.app.model.Request;
import com.zenmelor.app.model.Status;
import com.zenmelor.app.model.Transaction;
import com.zenmelor.app.model.User;
import com.zenmelor.app.model.UserAuth;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Getters return the live fields themselves, not copies, so a caller that edits a returned list or
 * map changes the shared cache and can leave a list and its id map out of step.
 */
public class ApplicationDataController {

    private static final String TAG = ApplicationDataController.class.getSimpleName();
    /**
     * Stays null until the first getInstance call, which builds the instance and starts the
     * reference-data loads.
     */
    private static ApplicationDataController INSTANCE = null;

    /**
     * Starts true and is recomputed only inside validateInitDataLoaded, where it becomes true
     * while any of the four reference-data flags below is still false.
     */
    public boolean LOADING_INITIAL_DATA = true;
    /**
     * These four flags are set to true by their reference-data callbacks and never set back to
     * false here; validateInitDataLoaded needs all four true before the init listeners are told
     * that loading finished.
     */
    public boolean LOADSTATUS = false;
    public boolean LOADCOUNTRIES = false;
    public boolean LOADCURRENCIES = false;
    public boolean LOADEXCHANGERATES = false;
    /**
     * Set to true on the first item added by the deals or remittances feed, including
     * replacements, so for a user with no deals or remittances they stay false.
     */
    public boolean LOADDEALS = false;
    public boolean LOADREMITTANCES = false;
    /**
     * Each loadLocalUser variant sets LOADINGUSER true and LOADUSER false before its fetch; a
     * successful load flips both, and most error paths clear LOADINGUSER.
     */
    public boolean LOADUSER = false;
    public boolean LOADINGUSER = false;
    /**
     * Raised before an offer or remittance search starts and lowered in both the success and the
     * error callback of that search.
     */
    public boolean LOADINGOFFERS = false;
    public boolean LOADINGREMITTANCES = false;
    public boolean LOADZEEPSENT = false;
    public boolean LOADZEEPRECEIVED = false;
    public boolean LOADZEEPACCEPTED = false;
    public boolean LOADZEEPACCEPTEDFROM = false;
    public boolean LOADZEEPACCEPTEDTO = false;
    public boolean WRITE_EXTERNAL_STORAGE_ALLOWED = false;

    /**
     * Each list below pairs with a map of the same data keyed by id further down; the list keeps
     * arrival order for display and the map serves id lookups, and the feed callbacks update both
     * together.
     */
    private ArrayList<Status> mStatues = new ArrayList<>();
    private ArrayList<Country> mCountries = new ArrayList<>();
    private ArrayList<Currency> mCurrencies = new ArrayList<>();
    private ArrayList<Transaction> mDeals = new ArrayList<>();
    private ArrayList<Remittance> mRemittances = new ArrayList<>();
    private ArrayList<ExchangeRate> mExchangeRates = new ArrayList<>();
    private ArrayList<Request> mZeepSent = new ArrayList<>();
    private ArrayList<Request> mZeepReceived = new ArrayList<>();
    private ArrayList<Request> mZeepAccepted = new ArrayList<>();
    private ArrayList<Chat> mChats = new ArrayList<>();
    private ArrayList<Request> mZeepRemittancesSent = new ArrayList<>();
    private ArrayList<Request> mZeepRemittancesReceived = new ArrayList<>();
    private ArrayList<Request> mZeepRemittancesAccepted = new ArrayList<>();
    private ArrayList<Chat> mRemittancesChats = new ArrayList<>();
    private ArrayList<Transaction> mSearch = new ArrayList<>();
    private ArrayList<Remittance> mSearchRemittance = new ArrayList<>();
    /**
     * Message lists keyed by request id and by chat id; an entry and its matching id map in the
     * Hash fields are created when a message load for that id starts.
     */
    private Map<String, ArrayList<Message>> mRequestMessages = new HashMap<>();
    private Map<String, ArrayList<Message>> mChatMessages = new HashMap<>();
    private ArrayList<Rating> mRatings = new ArrayList<>();
    private ArrayList<Rating> mRatingsToQualify = new ArrayList<>();

    /**
     * Both status maps are filled from the same delivered list, one keyed by short name and one by
     * id, so a status can be found either way.
     */
    private Map<String, Status> mStatusHash = new HashMap<>();
    private Map<String, Status> mStatusIdHash = new HashMap<>();
    private Map<String, Country> mCountryHash = new HashMap<>();
    private Map<String, Currency> mCurrencyHash = new HashMap<>();
    private Map<String, ExchangeRate> mExchangeRateHash = new HashMap<>();
    private Map<String, Transaction> mDealsHash = new HashMap<>();
    private Map<String, Remittance> mRemittancesHash = new HashMap<>();
    private Map<String, Request> mZeepSentHash = new HashMap<>();
    private Map<String, Request> mZeepReceivedHash = new HashMap<>();
    private Map<String, Request> mZeepAcceptedHash = new HashMap<>();
    private Map<String, Request> mRemittancesSentHash = new HashMap<>();
    private Map<String, Request> mRemittancesReceivedHash = new HashMap<>();
    private Map<String, Request> mRemittancesAcceptedHash = new HashMap<>();
    private Map<String, Chat> mChatHash = new HashMap<>();
    private Map<String, Chat> mChatRemittancesHash = new HashMap<>();
    /**
     * Shared by all six request feeds and keyed by request id; each stored request carries the
     * type tag ("SENT", "RECEIVED" or "ACCEPTED") set by the feed that wrote it last, and the
     * delete handlers check that tag before removing the entry.
     */
    private Map<String, Request> mRequestHash = new HashMap<>();
    private Map<String, Transaction> mSearchHash = new HashMap<>();
    private Map<String, Remittance> mSearchRemittanceHash = new HashMap<>();
    private Map<String, Map<String, Message>> mRequestMessagesHash = new HashMap<>();
    private Map<String, Map<String, Message>> mChatMessagesHash = new HashMap<>();
    private Map<String, Rating> mRatingHash = new HashMap<>();
    private Map<String, Rating> mRatingToQualifyHash = new HashMap<>();

    /**
     * Null until a loadLocalUser path or updateLocalUser stores a user; the per-user load methods
     * and deleteAccount read its id, so they need it set first.
     */
    private User localUser = null;

    /**
     * Listeners in each list are called in the order they were added; adding the same listener
     * twice makes it fire twice, and ArrayList.remove drops only the first occurrence.
     */
    private ArrayList<onUserDataListener> onUserDataListenerList = new ArrayList<>();
    private onLoadInitDataListener listener = null;
    private ArrayList<onLoadInitDataListener> onLoadInitDataListenerList = new ArrayList<>();
    private ArrayList<onDealsDataListener> onDealsDataListenerList = new ArrayList<>();
    private ArrayList<onRemittancesDataListener> onRemittancesDataListenerList = new ArrayList<>();
    private ArrayList<onZeepSentDataListener> onZeepSentDataListenerList = new ArrayList<>();
    private ArrayList<onZeepReceivedDataListener> onZeepReceivedDataListenerList = new ArrayList<>();
    private ArrayList<onZeepAcceptedDataListener> onZeepAcceptedDataListenerList = new ArrayList<>();
    private ArrayList<onRemittancesSentDataListener> onRemittancesSentDataListenerList = new ArrayList<>();
    private ArrayList<onRemittancesReceivedDataListener> onRemittancesReceivedDataListenerList = new ArrayList<>();
    private ArrayList<onRemittancesAcceptedDataListener> onRemittancesAcceptedDataListenerList = new ArrayList<>();
    private ArrayList<onChatDataListener> onChatDataListenerList = new ArrayList<>();
    private ArrayList<onRatingsDataListener> onRatingsDataListenerList = new ArrayList<>();
    private ArrayList<onRatingsToQualifyDataListener> onRatingsToQualifyDataListenerList = new ArrayList<>();

    private PayUPlan payUPlan = null;

    /**
     * Holds one message listener per chat id; a later loadChatMessagesData call for the same chat
     * replaces it, and callbacks from earlier loads of that chat then report to the newer
     * listener, because they look it up at event time.
     */
    private HashMap<String, onMessagedDataListener> hashMessageDataListener = new HashMap<>();

    private ApplicationDataController() {

    }

    /**
     * The first call builds the instance and runs init, which issues the four reference-data
     * loads; later calls return the same instance without reloading anything.
     */
    public static ApplicationDataController getInstance() {

        if (INSTANCE == null) {
            INSTANCE = new ApplicationDataController();
            INSTANCE.init();
        }

        return INSTANCE;
    }

    public void setOnLoadInitDataListener(onLoadInitDataListener l) {
        this.listener = l;
    }

    /**
     * Listeners in this list are called only from inside the reference-data callbacks, so one
     * added after all four loads have arrived is not called for that earlier completion.
     */
    public void addOnLoadInitDataListener(onLoadInitDataListener l) {
        onLoadInitDataListenerList.add(l);
    }

    public void removeOnLoadInitDataListener(onLoadInitDataListener l) {
        onLoadInitDataListenerList.remove(l);
    }

    public void addOnDealsDataListener(onDealsDataListener l) {
        onDealsDataListenerList.add(l);
    }

    public void addOnRemittanceDataListener(onRemittancesDataListener l) {
        onRemittancesDataListenerList.add(l);
    }

    public void removeOnDealsDataListener(onDealsDataListener l) {
        onDealsDataListenerList.remove(l);
    }

    public void removeOnRemittancesDataListener(onRemittancesDataListener l) {
        onRemittancesDataListenerList.remove(l);
    }

    public void addOnZeepSentDataListener(onZeepSentDataListener l) {
        onZeepSentDataListenerList.add(l);
    }

    public void addOnRemittancesSentDataListener(onRemittancesSentDataListener l) {
        onRemittancesSentDataListenerList.add(l);
    }

    public void removeOnZeepSentDataListener(onZeepSentDataListener l) {
        onZeepSentDataListenerList.remove(l);
    }

    public void removeOnRemittancesSentDataListener(onRemittancesSentDataListener l) {
        onRemittancesSentDataListenerList.remove(l);
    }

    public void addOnZeepReceivedDataListener(onZeepReceivedDataListener l) {
        onZeepReceivedDataListenerList.add(l);
    }

    public void addOnRemittancesReceivedDataListener(onRemittancesReceivedDataListener l) {
        onRemittancesReceivedDataListenerList.add(l);
    }

    public void removeOnZeepReceivedDataListener(onZeepReceivedDataListener l) {
        onZeepReceivedDataListenerList.remove(l);
    }

    public void removeOnRemittancesReceivedDataListener(onRemittancesReceivedDataListener l) {
        onRemittancesReceivedDataListenerList.remove(l);
    }

    public void addOnZeepAcceptedDataListener(onZeepAcceptedDataListener l) {
        onZeepAcceptedDataListenerList.add(l);
    }

    public void addOnRemittancesAcceptedDataListener(onRemittancesAcceptedDataListener l) {
        onRemittancesAcceptedDataListenerList.add(l);
    }

    public void removeOnZeepAcceptedDataListener(onZeepAcceptedDataListener l) {
        onZeepAcceptedDataListenerList.remove(l);
    }

    public void removeOnRemittancesAcceptedDataListener(onRemittancesAcceptedDataListener l) {
        onRemittancesAcceptedDataListenerList.remove(l);
    }

    public void addOnChatDataListener(onChatDataListener l) {
        onChatDataListenerList.add(l);
    }

    public void removeOnChatDataListener(onChatDataListener l) {
        onChatDataListenerList.remove(l);
    }

    public void addOnUserDataListener(onUserDataListener l) {
        onUserDataListenerList.add(l);
    }

    public void removeOnUserDataListener(onUserDataListener l) {
        onUserDataListenerList.remove(l);
    }

    public void addOnRatingsDataListener(onRatingsDataListener l) {
        onRatingsDataListenerList.add(l);
    }

    public void removeOnRatingsDataListener(onRatingsDataListener l) {
        onRatingsDataListenerList.remove(l);
    }

    public void addOnRatingsToQualifyDataListener(onRatingsToQualifyDataListener l) {
        onRatingsToQualifyDataListenerList.add(l);
    }

    public void removeOnRatingsToQualifyDataListener(onRatingsToQualifyDataListener l) {
        onRatingsToQualifyDataListenerList.remove(l);
    }

    public PayUPlan getPayUPlan() {
        return payUPlan;
    }

    public void setPayUPlan(PayUPlan payUPlan) {
        this.payUPlan = payUPlan;
    }

    /**
     * Calling init again re-issues all four reference loads; their callbacks replace the lists and
     * write over the map entries with matching keys.
     */
    public void init() {
        initData();
    }

    /**
     * Issues the four reference loads together; they may arrive in any order. Each success stores
     * its data, sets its flag and calls validateInitDataLoaded, so only the last to arrive fires
     * onInitDataLoadedEvent. For example, with currencies, countries and statuses in, three flags
     * are true and nothing fires; when exchange rates arrive the check passes and every init
     * listener is called once. A failing load reports its error to every init listener and leaves
     * its flag false.
     */
    public void initData() {

        StatusController.getStatues(new StatusController.onGetStatuesListListener() {
            @Override
            public void onGetStatuesListEvent(ArrayList<Status> statues) {
                // The list is replaced by the delivered one, but the maps are only added to, so a
                // status missing from a newer list keeps its old map entries.
                mStatues = statues;
                for (Status status : statues) {
                    // If two statuses share a short name or an id, the one later in the list wins
                    // that map key.
                    getStatusHash().put(status.getShortName(), status);
                    getStatusIdHash().put(status.getId(), status);
                }
                LOADSTATUS = true;
                // Only the callback that completes the set of four passes this check, so the
                // loaded event fires once per full set of arrivals.
                if (validateInitDataLoaded()) {
                    for (onLoadInitDataListener listener : onLoadInitDataListenerList) {
                        listener.onInitDataLoadedEvent();
                    }
                }
            }

            @Override
            public void onGetStatuesListError(String error) {
                // Each of the four loads can fail on its own, so an init listener may receive
                // several error calls, one per failing load.
                for (onLoadInitDataListener listener : onLoadInitDataListenerList) listener.onInitDataLoadError(error);
            }
        });
        CountryController.getCountries(new CountryController.onGetCountryListListener() {
            @Override
            public void onGetCountryListEvent(ArrayList<Country> countries) {
                mCountries = countries;
                for (Country country : countries) {
                    // Countries are indexed by id; an id seen twice keeps the later country.
                    getCountryHash().put(country.getId(), country);
                }
                LOADCOUNTRIES = true;
                if (validateInitDataLoaded()) {
                    for (onLoadInitDataListener listener : onLoadInitDataListenerList) listener.onInitDataLoadedEvent();
                }
            }

            @Override
            public void onGetCountryListError(String error) {
                for (onLoadInitDataListener listener : onLoadInitDataListenerList) listener.onInitDataLoadError(error);
            }
        });
        CurrencyController.getCurrencies(new CurrencyController.onGetCurrencyListListener() {
            @Override
            public void onGetCurrencyListEvent(ArrayList<Currency> currencies) {
                mCurrencies = currencies;
                for (Currency currency : currencies) {
                    // Currencies are indexed by id in the same way as countries.
                    getCurrencyHash().put(currency.getId(), currency);
                }
                LOADCURRENCIES = true;
                if (validateInitDataLoaded()) {
                    for (onLoadInitDataListener listener : onLoadInitDataListenerList) listener.onInitDataLoadedEvent();
                }
            }

            @Override
            public void onGetCurrencyListError(String error) {
                for (onLoadInitDataListener listener : onLoadInitDataListenerList) listener.onInitDataLoadError(error);
            }
        });
        ExchangeRateController.getExchangeRates(new ExchangeRateController.onGetExchangeRateListListener() {
            @Override
            public void onGetExchangeRateListEvent(ArrayList<ExchangeRate> exchangeRates) {
                mExchangeRates = exchangeRates;
                for (ExchangeRate er : exchangeRates) {
                    // Before indexing, the USD entry of each rate's target map is copied under the
                    // "PYP" key, so a lookup for "PYP" on this rate yields the same value as
                    // "USD".
                    er.getTargetHash().put("PYP", er.getTarget("USD"));
                    // Rates are keyed by their source, so each source holds one ExchangeRate; a
                    // repeated source keeps the later rate.
                    getExchangeRateHash().put(er.getSource(), er);
                }
                LOADEXCHANGERATES = true;
                if (validateInitDataLoaded()) {
                    for (onLoadInitDataListener listener : onLoadInitDataListenerList) listener.onInitDataLoadedEvent();
                }
            }

            @Override
            public void onGetExchangeRateListError(String error) {
                for (onLoadInitDataListener listener : onLoadInitDataListenerList) listener.onInitDataLoadError(error);
            }
        });
    }

    /**
     * Needs the local user set, since its id is read at once to open the deals feed. Added events
     * insert or replace a deal in both the list and the map and then call every deals listener;
     * delete events remove it. Changed and error events are ignored.
     */
    public void loadDealsData() {

        TransactionController.getDeals(
                getLocalUser().getId(), new TransactionController.onGetTransactionEventListener() {
            @Override
            public void onItemAdded(Transaction transaction) {

                LOADDEALS = true;

                // New id: mapped and appended at the end. Known id: the held object is found with
                // indexOf and the new one takes its place, so order is kept; e.g. "d7" held at
                // index 1 is replaced at index 1. If the held object is not in the list, only the
                // map is updated.
                if (!getDealsHash().containsKey(transaction.getId())) {
                    getDealsHash().put(transaction.getId(), transaction);
                    getDeals().add(transaction);
                } else {
                    Transaction temp = getDealsHash().get(transaction.getId());
                    int index = getDeals().indexOf(temp);
                    if (index >= 0) {
                        getDeals().remove(index);
                        getDeals().add(index, transaction);
                    }
                    getDealsHash().remove(transaction.getId());
                    getDealsHash().put(transaction.getId(), transaction);
                }

                // Listeners get onDealsAdded for both a new deal and a replacement, so they have
                // to handle an id they have seen before.
                for (onDealsDataListener listener : onDealsDataListenerList) {
                    listener.onDealsAdded(transaction);
                }
            }

            @Override
            public void onItemDeleted(String transactionId) {
                // Known ids are removed from the list by position and from the map; listeners are
                // told of the deletion even when the id was not held.
                if (getDealsHash().containsKey(transactionId)) {
                    Transaction transaction = getDealsHash().get(transactionId);
                    int index = getDeals().indexOf(transaction);
                    if (index >= 0) {
                        getDeals().remove(index);
                    }
                    getDealsHash().remove(transactionId);
                }
                for (onDealsDataListener listener : onDealsDataListenerList) {
                    listener.onDealsDeleted(transactionId);
                }
            }

            @Override
            public void onItemChanged(Transaction transaction) {

            }

            @Override
            public void onItemError(String error) {

            }
        });
    }

    /**
     * Works like loadDealsData over the remittance list and map: needs the local user set, upserts
     * on add while keeping position, removes on delete, sets LOADREMITTANCES on any add and calls
     * every remittance listener.
     */
    public void loadRemittancesData() {

        RemittanceController.getRemittances(
                getLocalUser().getId(), new RemittanceController.onGetRemittanceEventListener() {
                    @Override
                    public void onItemAdded(Remittance remittance) {

                        LOADREMITTANCES = true;
                        if (!getRemittancesHash().containsKey(remittance.getId())) {
                            getRemittancesHash().put(remittance.getId(), remittance);
                            getRemittances().add(remittance);
                        } else {
                            Remittance temp = getRemittancesHash().get(remittance.getId());
                            int index = getRemittances().indexOf(temp);
                            if (index >= 0) {
                                getRemittances().remove(index);
                                getRemittances().add(index, remittance);
                            }
                            getRemittancesHash().remove(remittance.getId());
                            getRemittancesHash().put(remittance.getId(), remittance);
                        }

                        for (onRemittancesDataListener listener : onRemittancesDataListenerList) {
                            listener.onRemittancesAdded(remittance);
                        }
                    }

                    @Override
                    public void onItemDeleted(String remittanceId) {
                        if (getRemittancesHash().containsKey(remittanceId)) {
                            Remittance remittance = getRemittancesHash().get(remittanceId);
                            int index = getRemittances().indexOf(remittance);
                            if (index >= 0) {
                                getRemittances().remove(index);
                            }
                            getRemittancesHash().remove(remittanceId);
                        }
                        for (onRemittancesDataListener listener : onRemittancesDataListenerList) {
                            listener.onRemittancesDeleted(remittanceId);
                        }
                    }

                    @Override
                    public void onItemChanged(Remittance remittance) {

                    }

                    @Override
                    public void onItemError(String error) {

                    }
                });
    }

    /**
     * The per-call listener may be null and is called before the registered ones. Every delivered
     * request is tagged "SENT" and written to the shared request map; only requests with a
     * non-null status are kept in the sent list and map.
     */
    public void loadZeepSentData(final onZeepSentDataListener listener) {

        RequestController.getSentRequests(getLocalUser(), new RequestController.onGetRequestEventListener() {
            @Override
            public void onItemAdded(Request request) {

                // The tag is set on the delivered object before storing it, so it travels with the
                // request into the shared map, where the delete handler checks it.
                request.setType("SENT");

                // The newest copy always takes the shared-map slot for its id, whichever feed
                // wrote the old one.
                if (!getRequestHash().containsKey(request.getId())) {
                    getRequestHash().put(request.getId(), request);
                } else {
                    getRequestHash().remove(request.getId());
                    getRequestHash().put(request.getId(), request);
                }

                // A request with a null status is kept out of the sent list and map. If a known
                // request arrives again with a null status, it is removed from its index and not
                // put back, and its map entry is removed; e.g. id "r3" at index 2 arriving with no
                // status leaves both structures without "r3".
                if (!getZeepSentHash().containsKey(request.getId())) {
                    if (request.getStatus() != null) {
                        getZeepSentHash().put(request.getId(), request);
                        getZeepSent().add(request);
                    }
                } else {
                    Request temp = getZeepSentHash().get(request.getId());
                    int index = getZeepSent().indexOf(temp);
                    if (index >= 0) {
                        getZeepSent().remove(index);
                        if (request.getStatus() != null) {
                            getZeepSent().add(index, request);
                        }
                    }
                    getZeepSentHash().remove(request.getId());
                    if (request.getStatus() != null) {
                        getZeepSentHash().put(request.getId(), request);
                    }
                }

                // Listeners are called for every delivered request, including one just dropped for
                // having a null status.
                if (listener != null) listener.onZeepSentAdded(request);
                for (onZeepSentDataListener l : onZeepSentDataListenerList) {
                    l.onZeepSentAdded(request);
                }



            }

            @Override
            public void onItemDeleted(String requestId) {
                // The list entry is removed by object equality rather than by index, and only when
                // the sent map holds the id.
                if (getZeepSentHash().containsKey(requestId)) {
                    Request request = getZeepSentHash().get(requestId);
                    getZeepSent().remove(request);
                    getZeepSentHash().remove(requestId);
                }
                if (getRequestHash().containsKey(requestId)) {
                    // The shared entry goes only if it is still tagged "SENT": if "r1" was last
                    // written by the accepted feed, a sent-feed delete of "r1" leaves it. Every
                    // entry written by the six feeds has a type set, which this equals call relies
                    // on.
                    if (getRequestHash().get(requestId).getType().equals("SENT")) {
                        getRequestHash().remove(requestId);
                    }
                }

                if (listener != null) listener.onZeepSentDeleted(requestId);
                for (onZeepSentDataListener l : onZeepSentDataListenerList) {
                    l.onZeepSentDeleted(requestId);
                }
            }

            @Override
            public void onItemChanged(Request request) {

            }

            @Override
            public void onItemError(String error) {

            }
        });
    }

    /**
     * Same handling as loadZeepSentData for the sent-remittance list and map, including the
     * null-status filter. Both sent feeds use the "SENT" tag, so a delete from either one removes
     * a shared entry with that id if it is tagged "SENT".
     */
    public void loadRemittancesSentData(final onRemittancesSentDataListener listener) {

        RequestController.getRemittancesSentRequests(getLocalUser(), new RequestController.onGetRequestEventListener() {
            @Override
            public void onItemAdded(Request request) {

                request.setType("SENT");

                if (!getRequestHash().containsKey(request.getId())) {
                    getRequestHash().put(request.getId(), request);
                } else {
                    getRequestHash().remove(request.getId());
                    getRequestHash().put(request.getId(), request);
                }

                if (!getRemittancesSentHash().containsKey(request.getId())) {
                    if (request.getStatus() != null) {
                        getRemittancesSentHash().put(request.getId(), request);
                        getRemittancesSent().add(request);
                    }
                } else {
                    Request temp = getRemittancesSentHash().get(request.getId());
                    int index = getRemittancesSent().indexOf(temp);
                    if (index >= 0) {
                        getRemittancesSent().remove(index);
                        if (request.getStatus() != null) {
                            getRemittancesSent().add(index, request);
                        }
                    }
                    getRemittancesSentHash().remove(request.getId());
                    if (request.getStatus() != null) {
                        getRemittancesSentHash().put(request.getId(), request);
                    }
                }

                if (listener != null) listener.onRemittancesSentAdded(request);
                for (onRemittancesSentDataListener l : onRemittancesSentDataListenerList) {
                    l.onRemittancesSentAdded(request);
                }
            }

            @Override
            public void onItemDeleted(String requestId) {
                if (getRemittancesSentHash().containsKey(requestId)) {
                    Request request = getRemittancesSentHash().get(requestId);
                    getRemittancesSent().remove(request);
                    getRemittancesSentHash().remove(requestId);
                }
                if (getRequestHash().containsKey(requestId)) {
                    if (getRequestHash().get(requestId).getType().equals("SENT")) {
                        getRequestHash().remove(requestId);
                    }
                }

                if (listener != null) listener.onRemittancesSentDeleted(requestId);
                for (onRemittancesSentDataListener l : onRemittancesSentDataListenerList) {
                    l.onRemittancesSentDeleted(requestId);
                }
            }

            @Override
            public void onItemChanged(Request request) {

            }

            @Override
            public void onItemError(String error) {

            }
        });
    }

    /**
     * Like the sent feed but tagged "RECEIVED" and with no status filter: every delivered request
     * is stored in the received list and map.
     */
    public void loadZeepReceivedData(final onZeepReceivedDataListener listener) {

        RequestController.getReceivedRequests(getLocalUser(), new RequestController.onGetRequestEventListener() {
            @Override
            public void onItemAdded(Request request) {

                request.setType("RECEIVED");

                if (!getRequestHash().containsKey(request.getId())) {
                    getRequestHash().put(request.getId(), request);
                } else {
                    getRequestHash().remove(request.getId());
                    getRequestHash().put(request.getId(), request);
                }

                // A known id is replaced at its current position; if the old object is not found
                // in the list, only the map gets the new one.
                if (!getZeepReceivedHash().containsKey(request.getId())) {
                    getZeepReceivedHash().put(request.getId(), request);
                    getZeepReceived().add(request);
                } else {
                    Request temp = getZeepReceivedHash().get(request.getId());
                    int index = getZeepReceived().indexOf(temp);
                    if (index >= 0) {
                        getZeepReceived().remove(index);
                        getZeepReceived().add(index, request);
                    }
                    getZeepReceivedHash().remove(request.getId());
                    getZeepReceivedHash().put(request.getId(), request);
                }

                if (listener != null) listener.onZeepReceivedAdded(request);
                for (onZeepReceivedDataListener l : onZeepReceivedDataListenerList) {
                    l.onZeepReceivedAdded(request);
                }
            }

            // The shared entry is removed only while it is still tagged "RECEIVED", leaving alone
            // a copy written by another feed.
            @Override
            public void onItemDeleted(String requestId) {
                if (getZeepReceivedHash().containsKey(requestId)) {
                    Request request = getZeepReceivedHash().get(requestId);
                    getZeepReceived().remove(request);
                    getZeepReceivedHash().remove(requestId);
                }

                if (getRequestHash().containsKey(requestId)) {
                    if (getRequestHash().get(requestId).getType().equals("RECEIVED")) {
                        getRequestHash().remove(requestId);
                    }
                }

                if (listener != null) listener.onZeepReceivedDeleted(requestId);
                for (onZeepReceivedDataListener l : onZeepReceivedDataListenerList) {
                    l.onZeepReceivedDeleted(requestId);
                }
            }

            @Override
            public void onItemChanged(Request request) {

            }

            @Override
            public void onItemError(String error) {

            }
        });
    }

    /**
     * Same handling as loadZeepReceivedData for the received-remittance list and map, also tagged
     * "RECEIVED" in the shared request map.
     */
    public void loadRemittancesReceivedData(final onRemittancesReceivedDataListener listener) {

        RequestController.getRemittancesReceivedRequests(getLocalUser(), new RequestController.onGetRequestEventListener() {
            @Override
            public void onItemAdded(Request request) {

                request.setType("RECEIVED");

                if (!getRequestHash().containsKey(request.getId())) {
                    getRequestHash().put(request.getId(), request);
                } else {
                    getRequestHash().remove(request.getId());
                    getRequestHash().put(request.getId(), request);
                }

                if (!getRemittancesReceivedHash().containsKey(request.getId())) {
                    getRemittancesReceivedHash().put(request.getId(), request);
                    getRemittancesReceived().add(request);
                } else {
                    Request temp = getRemittancesReceivedHash().get(request.getId());
                    int index = getRemittancesReceived().indexOf(temp);
                    if (index >= 0) {
                        getRemittancesReceived().remove(index);
                        getRemittancesReceived().add(index, request);
                    }
                    getRemittancesReceivedHash().remove(request.getId());
                    getRemittancesReceivedHash().put(request.getId(), request);
                }

                if (listener != null) listener.onRemittancesReceivedAdded(request);
                for (onRemittancesReceivedDataListener l : onRemittancesReceivedDataListenerList) {
                    l.onRemittancesReceivedAdded(request);
                }
            }

            @Override
            public void onItemDeleted(String requestId) {
                if (getRemittancesReceivedHash().containsKey(requestId)) {
                    Request request = getRemittancesReceivedHash().get(requestId);
                    getRemittancesReceived().remove(request);
                    getRemittancesReceivedHash().remove(requestId);
                }

                if (getRequestHash().containsKey(requestId)) {
                    if (getRequestHash().get(requestId).getType().equals("RECEIVED")) {
                        getRequestHash().remove(requestId);
                    }
                }

                if (listener != null) listener.onRemittancesReceivedDeleted(requestId);
                for (onRemittancesReceivedDataListener l : onRemittancesReceivedDataListenerList) {
                    l.onRemittancesReceivedDeleted(requestId);
                }
            }

            @Override
            public void onItemChanged(Request request) {

            }

            @Override
            public void onItemError(String error) {

            }
        });
    }

    /**
     * Tagged "ACCEPTED" and stored without a status filter. Unlike the sent and received feeds, a
     * known id whose old object is missing from the list is appended, so the list regains it.
     */
    public void loadZeepAcceptedData(final onZeepAcceptedDataListener listener) {

        RequestController.getAcceptedRequests(getLocalUser(), new RequestController.onGetRequestEventListener() {
            @Override
            public void onItemAdded(Request request) {

                request.setType("ACCEPTED");

                if (!getRequestHash().containsKey(request.getId())) {
                    getRequestHash().put(request.getId(), request);
                } else {
                    getRequestHash().remove(request.getId());
                    getRequestHash().put(request.getId(), request);
                }

                if (!getZeepAcceptedHash().containsKey(request.getId())) {
                    getZeepAcceptedHash().put(request.getId(), request);
                    getZeepAccepted().add(request);
                } else {
                    Request temp = getZeepAcceptedHash().get(request.getId());
                    int index = getZeepAccepted().indexOf(temp);
                    if (index >= 0) {
                        getZeepAccepted().remove(index);
                        getZeepAccepted().add(index, request);
                    } else {
                        // The map held the id but the list did not, so the new request goes at the
                        // end to bring the two back in step.
                        getZeepAccepted().add(request);
                    }
                    getZeepAcceptedHash().remove(request.getId());
                    getZeepAcceptedHash().put(request.getId(), request);
                }

                if (listener != null) listener.onZeepAcceptedAdded(request);
                for (onZeepAcceptedDataListener l : onZeepAcceptedDataListenerList) {
                    l.onZeepAcceptedAdded(request);
                }
            }

            @Override
            public void onItemDeleted(String requestId) {
                if (getZeepAcceptedHash().containsKey(requestId)) {
                    Request request = getZeepAcceptedHash().get(requestId);
                    getZeepAccepted().remove(request);
                    getZeepAcceptedHash().remove(requestId);
                }

                // Removes the shared entry only when it is tagged "ACCEPTED".
                if (getRequestHash().containsKey(requestId)) {
                    if (getRequestHash().get(requestId).getType().equals("ACCEPTED")) {
                        getRequestHash().remove(requestId);
                    }
                }

                if (listener != null) listener.onZeepAcceptedDeleted(requestId);
                for (onZeepAcceptedDataListener l : onZeepAcceptedDataListenerList) {
                    l.onZeepAcceptedDeleted(requestId);
                }
            }

            @Override
            public void onItemChanged(Request request) {

            }

            @Override
            public void onItemError(String error) {

            }
        });
    }

    /**
     * Same handling as loadZeepAcceptedData for the accepted-remittance list and map, including
     * appending when the held object is missing from the list.
     */
    public void loadRemittancesAcceptedData(final onRemittancesAcceptedDataListener listener) {

        RequestController.getRemittancesAcceptedRequests(getLocalUser(), new RequestController.onGetRequestEventListener() {
            @Override
            public void onItemAdded(Request request) {

                request.setType("ACCEPTED");

                if (!getRequestHash().containsKey(request.getId())) {
                    getRequestHash().put(request.getId(), request);
                } else {
                    getRequestHash().remove(request.getId());
                    getRequestHash().put(request.getId(), request);
                }

                if (!getRemittancesAcceptedHash().containsKey(request.getId())) {
                    getRemittancesAcceptedHash().put(request.getId(), request);
                    getRemittancesAccepted().add(request);
                } else {
                    Request temp = getRemittancesAcceptedHash().get(request.getId());
                    int index = getRemittancesAccepted().indexOf(temp);
                    if (index >= 0) {
                        getRemittancesAccepted().remove(index);
                        getRemittancesAccepted().add(index, request);
                    } else {
                        getRemittancesAccepted().add(request);
                    }
                    getRemittancesAcceptedHash().remove(request.getId());
                    getRemittancesAcceptedHash().put(request.getId(), request);
                }

                if (listener != null) listener.onRemittancesAcceptedAdded(request);
                for (onRemittancesAcceptedDataListener l : onRemittancesAcceptedDataListenerList) {
                    l.onRemittancesAcceptedAdded(request);
                }
            }

            @Override
            public void onItemDeleted(String requestId) {
                if (getRemittancesAcceptedHash().containsKey(requestId)) {
                    Request request = getRemittancesAcceptedHash().get(requestId);
                    getRemittancesAccepted().remove(request);
                    getRemittancesAcceptedHash().remove(requestId);
                }

                if (getRequestHash().containsKey(requestId)) {
                    if (getRequestHash().get(requestId).getType().equals("ACCEPTED")) {
                        getRequestHash().remove(requestId);
                    }
                }

                if (listener != null) listener.onRemittancesAcceptedDeleted(requestId);
                for (onRemittancesAcceptedDataListener l : onRemittancesAcceptedDataListenerList) {
                    l.onRemittancesAcceptedDeleted(requestId);
                }
            }

            @Override
            public void onItemChanged(Request request) {

            }

            @Override
            public void onItemError(String error) {

            }
        });
    }

    /**
     * Opens two chat feeds, one for regular chats and one for remittance chats, each with its own
     * list and map. Both report to the same onChatAdded and onChatDeleted callbacks, so a listener
     * can tell the source only by checking which map holds the id.
     */
    public void loadChatData(final onChatDataListener listener) {

        for (onChatDataListener listener2: onChatDataListenerList) {
        }

        ChatController.getUserChats(getLocalUser(), new ChatController.onGetChatEventListener() {
            @Override
            public void onItemAdded(Chat chat) {

                // Insert or replace in place; if the map knew the id but the list did not, the
                // chat is appended.
                if (!getChatHash().containsKey(chat.getId())) {
                    getChatHash().put(chat.getId(), chat);
                    getChats().add(chat);
                } else {
                    Chat temp = getChatHash().get(chat.getId());
                    int index = getChats().indexOf(temp);
                    if (index >= 0) {
                        getChats().remove(index);
                        getChats().add(index, chat);
                    } else {
                        getChats().add(chat);
                    }
                    getChatHash().remove(chat.getId());
                    getChatHash().put(chat.getId(), chat);
                }

                if (listener != null) listener.onChatAdded(chat);
                for (onChatDataListener l : onChatDataListenerList) {
                    l.onChatAdded(chat);
                }
            }

            @Override
            public void onItemDeleted(String chatId) {
                if (getChatHash().containsKey(chatId)) {
                    Chat chat = getChatHash().get(chatId);
                    getChats().remove(chat);
                    getChatHash().remove(chatId);
                }

                // Listeners hear the delete even when the id was not held.
                if (listener != null) listener.onChatDeleted(chatId);
                for (onChatDataListener l : onChatDataListenerList) {
                    l.onChatDeleted(chatId);
                }
            }

            @Override
            public void onItemChanged(Chat chat) {

            }

            @Override
            public void onItemError(String error) {

            }
        });

        ChatController.getUserChatsRemittances(getLocalUser(), new ChatController.onGetChatEventListener() {
            @Override
            public void onItemAdded(Chat chat) {

                // The remittance-chat upsert follows the same rules as regular chats, into the
                // remittance-chat list and map.
                if (!getChatRemittancesHash().containsKey(chat.getId())) {
                    getChatRemittancesHash().put(chat.getId(), chat);
                    getRemittancesChats().add(chat);
                } else {
                    Chat temp = getChatRemittancesHash().get(chat.getId());
                    int index = getRemittancesChats().indexOf(temp);
                    if (index >= 0) {
                        getRemittancesChats().remove(index);
                        getRemittancesChats().add(index, chat);
                    } else {
                        getRemittancesChats().add(chat);
                    }
                    getChatRemittancesHash().remove(chat.getId());
                    getChatRemittancesHash().put(chat.getId(), chat);
                }

                if (listener != null) listener.onChatAdded(chat);
                for (onChatDataListener l : onChatDataListenerList) {
                    l.onChatAdded(chat);
                }
            }

            @Override
            public void onItemDeleted(String chatId) {
                if (getChatRemittancesHash().containsKey(chatId)) {
                    Chat chat = getChatRemittancesHash().get(chatId);
                    getRemittancesChats().remove(chat);
                    getChatRemittancesHash().remove(chatId);
                }

                if (listener != null) listener.onChatDeleted(chatId);
                for (onChatDataListener l : onChatDataListenerList) {
                    l.onChatDeleted(chatId);
                }
            }

            @Override
            public void onItemChanged(Chat chat) {

            }

            @Override
            public void onItemError(String error) {

            }
        });
    }

    /**
     * Message containers for a request are created on the first call and kept on later ones, so
     * reloading the same request adds only unseen messages. The listener must be non-null: it is
     * called for every added event, duplicates included. Deletes, changes and paged loads are
     * ignored.
     */
    public void loadRequestMessagesData(final Request request, final onMessagedDataListener listener) {

        // getRequestMessageHash returns null for an id with no containers yet, which is the signal
        // to create the empty list and map.
        if (getRequestMessageHash(request.getId()) == null) {
            Map<String, Message> hash = new HashMap<>();
            ArrayList<Message> list = new ArrayList<>();
            mRequestMessages.put(request.getId(), list);
            mRequestMessagesHash.put(request.getId(), hash);
        }

        MessageController.getRequestMessages(request, new MessageController.onGetMessageEventListener() {
            @Override
            public void onItemAdded(Message message) {
                // Messages are deduplicated by id through the per-request map, so a repeated add
                // leaves the list unchanged.
                if (!getRequestMessageHash(request.getId()).containsKey(message.getId())) {
                    getRequestMessageHash(request.getId()).put(message.getId(), message);
                    getRequestMessages(request.getId()).add(message);
                }

                listener.onMessageAdded(message);
            }

            @Override
            public void onItemDeleted(String messageId) {

            }

            @Override
            public void onItemChanged(Request message) {

            }

            @Override
            public void onItemError(String error) {

            }

            @Override
            public void onAllPageLoaded(List<Message> messageList) {

            }
        });
    }

    /**
     * A null chat makes the call do nothing and registers no listener. lastMessagesCount and
     * isRemittance go straight to MessageController. Single adds and whole pages both feed the
     * same per-chat list and map, deduplicated by message id.
     */
    public void loadChatMessagesData(final Chat chat,
                                     final onMessagedDataListener listener,
                                     int lastMessagesCount,
                                     final boolean restart, final boolean isRemittance) {

        if (chat != null) {
            // Registered before any messages arrive, so the callbacks below can find it; a later
            // call for this chat replaces it.
            hashMessageDataListener.put(chat.getId(), listener);

            // Starting fresh discards the cached messages for this chat; e.g. restart true with 40
            // cached messages leaves an empty list before the reload, while restart false keeps
            // them and adds only unseen ids.
            if (!mChatMessages.containsKey(chat.getId()) || restart) {
                Map<String, Message> hash = new HashMap<>();
                ArrayList<Message> list = new ArrayList<>();
                mChatMessages.put(chat.getId(), list);
                mChatMessagesHash.put(chat.getId(), hash);
            }
            MessageController.getChatMessages(chat, new MessageController.onGetMessageEventListener() {
                @Override
                public void onItemAdded(Message message) {
                    if (!getChatMessageHash(chat.getId()).containsKey(message.getId())) {
                        getChatMessageHash(chat.getId()).put(message.getId(), message);
                        getChatMessages(chat.getId()).add(message);
                    }

                    // The listener is looked up at event time rather than taken from the
                    // parameter, so the newest registration for this chat gets the message.
                    if (hashMessageDataListener.containsKey(chat.getId())) {
                        onMessagedDataListener listener = hashMessageDataListener.get(chat.getId());
                        listener.onMessageAdded(message);
                    }
                }

                @Override
                public void onItemDeleted(String messageId) {

                }

                @Override
                public void onItemChanged(Request message) {

                }

                @Override
                public void onItemError(String error) {

                }

                @Override
                public void onAllPageLoaded(List<Message> messageList) {

                    // Unseen messages from the page are appended after those already held, in page
                    // order.
                    for (Message message : messageList) {
                        if (!getChatMessageHash(chat.getId()).containsKey(message.getId())) {
                            getChatMessageHash(chat.getId()).put(message.getId(), message);
                            getChatMessages(chat.getId()).add(message);
                        }
                    }

                    if (hashMessageDataListener.containsKey(chat.getId())) {
                        onMessagedDataListener listener = hashMessageDataListener.get(chat.getId());
                        // The listener receives the whole page as delivered, cached messages
                        // included, along with the restart flag this load was started with.
                        listener.onAllPageLoaded(messageList, restart);
                    }
                }
            }, lastMessagesCount, isRemittance);
        }

    }

    public void removeChatMessagesData(
            Chat chat, final onMessagedDataListener messagedDataListener) {

    }

    /**
     * One getRatings call opens two feeds: ratings and ratings to qualify, each with its own list,
     * map and listener list. An add notifies listeners only for an id not yet held; a replacement
     * updates storage silently. Deletes always notify.
     */
    public void loadRatingsData() {

        RatingsController.getRatings(getLocalUser(), new RatingsController.onGetRatingEventListener() {
            @Override
            public void onItemAdded(Rating rating) {

                if (!getRatingsHash().containsKey(rating.getId())) {
                    getRatingsHash().put(rating.getId(), rating);
                    getRatings().add(rating);
                    for(onRatingsDataListener listener: onRatingsDataListenerList) {
                        listener.onRatingsAdded(rating);
                    }
                } else {
                    // A known id is replaced at its position without telling any rating listener.
                    Rating temp = getRatingsHash().get(rating.getId());
                    int index = getRatings().indexOf(temp);
                    if (index >= 0) {
                        getRatings().remove(index);
                        getRatings().add(index, rating);
                    }

                    getRatingsHash().remove(rating.getId());
                    getRatingsHash().put(rating.getId(), rating);
                }
            }

            @Override
            public void onItemDeleted(String ratingId) {
                if(getRatingsHash().containsKey(ratingId)) {
                    Rating rating = getRatingsHash().get(ratingId);
                    int index = getRatings().indexOf(rating);
                    if (index >= 0) {
                        getRatings().remove(index);
                    }
                    getRatingsHash().remove(ratingId);
                }
                // Listeners hear the delete even when the rating was not held.
                for(onRatingsDataListener listener: onRatingsDataListenerList) {
                    listener.onRatingsDeleted(ratingId);
                }
            }

            @Override
            public void onItemChanged(Rating rating) {

            }

            @Override
            public void onItemError(String error) {

            }
        }, new RatingsController.onGetRatingToQualifyEventListener() {
            @Override
            public void onItemAdded(Rating rating) {

                // The to-qualify feed follows the same rules, with notification only for new ids.
                if (!getRatingsToQualifyHash().containsKey(rating.getId())) {
                    getRatingsToQualifyHash().put(rating.getId(), rating);
                    getRatingsToQualify().add(rating);
                    for(onRatingsToQualifyDataListener listener: onRatingsToQualifyDataListenerList) {
                        listener.onRatingsAdded(rating);
                    }
                } else {
                    Rating temp = getRatingsToQualifyHash().get(rating.getId());
                    int index = getRatingsToQualify().indexOf(temp);
                    if (index >= 0) {
                        getRatingsToQualify().remove(index);
                        getRatingsToQualify().add(index, rating);
                    }

                    getRatingsToQualifyHash().remove(rating.getId());
                    getRatingsToQualifyHash().put(rating.getId(), rating);
                }
            }

            @Override
            public void onItemDeleted(String ratingId) {
                if(getRatingsToQualifyHash().containsKey(ratingId)) {
                    Rating rating = getRatingsToQualifyHash().get(ratingId);
                    int index = getRatingsToQualify().indexOf(rating);
                    if (index >= 0) {
                        getRatingsToQualify().remove(index);
                    }
                    getRatingsToQualifyHash().remove(ratingId);
                }

                // To-qualify listeners are told of every delete, held or not.
                for(onRatingsToQualifyDataListener listener: onRatingsToQualifyDataListenerList) {
                    listener.onRatingsDeleted(ratingId);
                }
            }

            @Override
            public void onItemChanged(Rating rating) {

            }

            @Override
            public void onItemError(String error) {

            }
        });

    }

    public Rating getRating(String ratingId) {
        if(getRatingsHash().containsKey(ratingId)) {
        }
        return null;
    }

    /**
     * Besides returning whether all four reference loads are in, it updates LOADING_INITIAL_DATA
     * as the opposite; e.g. with exchange rates still missing it returns false and sets
     * LOADING_INITIAL_DATA true.
     */
    private boolean validateInitDataLoaded() {
        LOADING_INITIAL_DATA = !LOADSTATUS || !LOADCOUNTRIES || !LOADCURRENCIES || !LOADEXCHANGERATES;
        return LOADSTATUS && LOADCOUNTRIES && LOADCURRENCIES && LOADEXCHANGERATES;
    }

    /**
     * Searches offers for the local user with the given location and range. On success mSearch
     * becomes the delivered list and the search map is only added to, so ids from earlier searches
     * stay mapped. The listener must be non-null and receives the same list object now held in
     * mSearch.
     */
    public void loadSearchData(boolean isApi, Location location, String range, final onSearchDataListener listener) {
        LOADINGOFFERS = true;
        TransactionController.searchOffers(getLocalUser(), location, range, new TransactionController.onGetTransactionListListener() {
            @Override
            public void onGetTransactionListEvent(ArrayList<Transaction> transactions) {
                LOADINGOFFERS = false;
                mSearch = transactions;
                for (Transaction transaction : transactions) {
                    getSearchHash().put(transaction.getId(), transaction);
                }
                listener.onSearchLoadedEvent(mSearch);
            }

            @Override
            public void onGetTransactionListError(String error) {
                LOADINGOFFERS = false;
                listener.onSearchLoadError(error);
            }
        });
    }

    /**
     * Same pattern as loadSearchData for remittances, searched by the local user's id; results
     * replace mSearchRemittance while the remittance search map is only added to.
     */
    public void loadSearchRemittanceData(final onSearchRemittanceDataListener listener) {
        LOADINGREMITTANCES = true;
        RemittanceController.searchRemittances(getLocalUser().getId(), new RemittanceController.onGetRemittanceListListener() {
            @Override
            public void onGetRemittanceListEvent(ArrayList<Remittance> remittances) {

                LOADINGREMITTANCES = false;

                mSearchRemittance = remittances;
                for (Remittance remittance : remittances) {
                    getSearchRemittanceHash().put(remittance.getId(), remittance);
                }

                listener.onSearchLoadedEvent(mSearchRemittance);
            }

            @Override
            public void onGetRemittanceListError(String error) {
                LOADINGREMITTANCES = false;
                listener.onSearchLoadError(error);
            }
        });
    }

    /**
     * Fetches the user by email and, on success, stores it and opens every per-user feed before
     * telling the registered user listeners. On error only those listeners are told.
     */
    public void loadLocalUser(String email) {
        LOADINGUSER = true;
        LOADUSER = false;
        UserController.getByEmail(email, new UserController.onGetUserListener() {
            @Override
            public void onGetUserEvent(final User user) {
                LOADUSER = true;
                LOADINGUSER = false;
                // The user has to be stored before the loads that follow, since each of them reads
                // the local user's id or object.
                updateLocalUser(user);
                loadDealsData();
                loadRemittancesData();
                loadZeepsData();
                loadChatData(null);
                loadRatingsData();

                for (onUserDataListener listener : onUserDataListenerList) {
                    listener.onUserLoadedEvent(user);
                }
            }

            @Override
            public void onGetUserError(String error) {

                for (onUserDataListener listener : onUserDataListenerList) {
                    listener.onUserLoadError(error);
                }
            }
        });
    }

    /**
     * Answers with the found user, or with null on any error, the error text being dropped; unlike
     * loadLocalUser it stores nothing.
     */
    public void existUser(String email, final onExistUserListener listener) {
        UserController.getByEmail(email, new UserController.onGetUserListener() {
            @Override
            public void onGetUserEvent(User user) {
                listener.onExistUserEvent(user);
            }

            @Override
            public void onGetUserError(String error) {
                listener.onExistUserEvent(null);
            }
        });
    }

    /**
     * Opens all six request feeds with no per-call listener, so only the registered listener lists
     * hear their events.
     */
    private void loadZeepsData() {
        loadZeepSentData(null);
        loadZeepReceivedData(null);
        loadZeepAcceptedData(null);

        loadRemittancesSentData(null);
        loadRemittancesReceivedData(null);
        loadRemittancesAcceptedData(null);
    }

    /**
     * Looks up the stored user by the auth's UID and reconciles it with the locally supplied
     * profile. Found: either accept the stored user or first write the local image URL and email
     * onto it. Not found: create the user and its auth record, then load. Every success path
     * stores the user and opens the per-user feeds.
     */
    public void loadLocalUser(final User user, final UserAuth auth, final onUserDataListener listener) {

        LOADINGUSER = true;
        LOADUSER = false;

        UserController.getByUID(auth.getUID(), new UserController.onGetUserListener() {
            @Override
            public void onGetUserEvent(final User remoteUser) {

                // Taken when the local profile has no image URL and either has no email or the
                // stored user has one; the stored user is then used unchanged.
                if (user.getDefaultImageUrl() == null && (user.getEmail() == null || remoteUser.getEmail() != null)) {
                    LOADUSER = true;
                    LOADINGUSER = false;

                    updateLocalUser(remoteUser);
                    loadDealsData();
                    loadRemittancesData();
                    loadZeepsData();
                    loadChatData(null);
                    loadRatingsData();

                    // On the first two paths only the passed listener is told; the update path
                    // below also tells the registered user listeners.
                    listener.onUserLoadedEvent(remoteUser);

                } else if (TextUtils.equals(user.getDefaultImageUrl(), remoteUser.getDefaultImageUrl())
                        && TextUtils.equals(user.getEmail(), remoteUser.getEmail())) {

                    // Reached when image URLs and emails both match, TextUtils.equals counting two
                    // nulls as equal; the stored user is again used as is.
                    LOADUSER = true;
                    LOADINGUSER = false;

                    updateLocalUser(remoteUser);
                    loadDealsData();
                    loadRemittancesData();
                    loadZeepsData();
                    loadChatData(null);
                    loadRatingsData();

                    listener.onUserLoadedEvent(remoteUser);
                } else {
                    // Otherwise the local image URL and email, nulls included, overwrite the
                    // stored ones, and the user is saved before it is loaded.
                    remoteUser.setDefaultImageUrl(user.getDefaultImageUrl());
                    remoteUser.setEmail(user.getEmail());

                    UserController.update(remoteUser, false, new UserController.onGetUserListener() {
                        @Override
                        public void onGetUserEvent(final User updatedUser) {
                            LOADUSER = true;
                            LOADINGUSER = false;

                            updateLocalUser(updatedUser);
                            loadDealsData();
                            loadRemittancesData();
                            loadZeepsData();
                            loadChatData(null);
                            loadRatingsData();

                            listener.onUserLoadedEvent(updatedUser);

                            for (onUserDataListener listener1 : onUserDataListenerList) {
                                listener1.onUserLoadedEvent(updatedUser);
                            }
                        }

                        @Override
                        public void onGetUserError(String error) {
                            LOADINGUSER = false;
                            listener.onUserLoadError(error);
                        }
                    });
                }
            }

            @Override
            public void onGetUserError(String error) {
                // Only the two not-found messages start account creation; any other error is
                // passed to the listener.
                switch (error) {
                    case "No existing user":
                    case "No existing auth":
                        int i;
                        // Maps the provider name to a code: "facebook.com" to 0, "google.com" to
                        // 1, "twitter.com" to 2, anything else to -1.
                        switch (auth.getProvider()) {
                            case "facebook.com":
                                i = 0;
                                break;
                            case "google.com":
                                i = 1;
                                break;
                            case "twitter.com":
                                i = 2;
                                break;
                            default:
                                i = -1;
                                break;
                        }

                        // Code -1 matches no case, so a user from another provider is created with
                        // no verified flag set.
                        switch (i) {
                            case 0:
                                user.setFbVerified(true);
                                break;
                            case 1:
                                user.setGoogleVerified(true);
                                break;
                            case 2:
                                user.setTwitterVerified(true);
                                break;
                        }

                        // The user is created first because the auth record needs the new user's
                        // id; if auth creation then fails, the listener gets the error and no user
                        // is stored.
                        UserController.create(user, new UserController.onGetUserListener() {
                            @Override
                            public void onGetUserEvent(final User createdUser) {
                                auth.setUserId(createdUser.getId());

                                UserAuthController.create(auth, new UserAuthController.onGetUserAuthListener() {
                                    @Override
                                    public void onGetUserAuthEvent(UserAuth createdAuth) {
                                        LOADUSER = true;
                                        LOADINGUSER = false;

                                        updateLocalUser(createdUser);
                                        loadDealsData();
                                        loadRemittancesData();
                                        loadZeepsData();
                                        loadChatData(null);
                                        loadRatingsData();

                                        listener.onUserLoadedEvent(createdUser);
                                        for (onUserDataListener listener1 : onUserDataListenerList) {
                                            listener1.onUserLoadedEvent(createdUser);
                                        }
                                    }

                                    @Override
                                    public void onGetUserAuthError(String error) {

                                        LOADINGUSER = false;

                                        listener.onUserLoadError(error);
                                    }
                                });
                            }

                            @Override
                            public void onGetUserError(String error) {
                                LOADINGUSER = false;
                                listener.onUserLoadError(error);
                            }
                        });
                        break;
                    default:
                        LOADINGUSER = false;
                        listener.onUserLoadError(error);
                        break;
                }
            }
        });
    }

    /**
     * Fetches the user by id, but waits for the reference data first: if it is not all in, the
     * fetch runs from an init listener added to the list. The same success steps follow either
     * way: store the user, open the feeds, tell the passed and the registered listeners.
     */
    public void loadLocalUser(final String userId, final onUserDataListener listener) {
        LOADINGUSER = true;
        LOADUSER = false;

        // This check also recomputes LOADING_INITIAL_DATA as a side effect.
        if (!validateInitDataLoaded()) {

            // The fetch runs only when a reference callback completes the set of four; its error
            // callback does nothing, and the listener stays in the list after it runs.
            onLoadInitDataListenerList.add(new onLoadInitDataListener() {
                @Override
                public void onInitDataLoadedEvent() {
                    UserController.getUser(userId, new UserController.onGetUserListener() {
                        @Override
                        public void onGetUserEvent(final User user) {
                            LOADUSER = true;
                            LOADINGUSER = false;

                            updateLocalUser(user);
                            loadDealsData();
                            loadRemittancesData();
                            loadZeepsData();
                            loadChatData(null);
                            loadRatingsData();

                            listener.onUserLoadedEvent(user);

                            for (onUserDataListener listener1 : onUserDataListenerList) {
                                listener1.onUserLoadedEvent(user);
                            }
                        }

                        @Override
                        public void onGetUserError(String error) {
                            LOADINGUSER = false;
                            listener.onUserLoadError(error);
                        }
                    });
                }

                @Override
                public void onInitDataLoadError(String error) {

                }
            });

        } else {
            // Reference data is already loaded, so the user is fetched at once.
            UserController.getUser(userId, new UserController.onGetUserListener() {
                @Override
                public void onGetUserEvent(final User user) {
                    LOADUSER = true;
                    LOADINGUSER = false;

                    updateLocalUser(user);
                    loadDealsData();
                    loadRemittancesData();
                    loadZeepsData();
                    loadChatData(null);
                    loadRatingsData();

                    listener.onUserLoadedEvent(user);

                    for (onUserDataListener listener1 : onUserDataListenerList) {
                        listener1.onUserLoadedEvent(user);
                    }
                }

                @Override
                public void onGetUserError(String error) {
                    LOADINGUSER = false;
                    listener.onUserLoadError(error);
                }
            });
        }
    }

    /**
     * Links a new sign-in provider to the current user. If the auth UID already belongs to a user,
     * the listener gets "Already existing auth"; if no user or auth is found, updateUserAuth links
     * it; other errors are passed on.
     */
    public void linkLocalUser(final User user, final UserAuth auth, final onUserDataListener listener) {

        UserController.getByUID(auth.getUID(), new UserController.onGetUserListener() {
            @Override
            public void onGetUserEvent(User remoteUser) {
                listener.onUserLoadError("Already existing auth");
            }

            @Override
            public void onGetUserError(String error) {
                switch (error) {
                    case "No existing user":
                    case "No existing auth":
                        updateUserAuth(user, auth, listener);
                        break;
                    default:
                        listener.onUserLoadError(error);
                        break;
                }
            }
        });
    }

    /**
     * Needs localUser set: the provider's verified flag is set on localUser, not on the user
     * argument, and the auth record gets localUser's id. Once the auth is created, a differing
     * image URL from the argument is copied over and localUser is saved, stored again and reported
     * to both the passed and the registered listeners.
     */
    public void updateUserAuth(final User user, final UserAuth auth, final onUserDataListener listener) {

        // A provider outside these three sets no flag but is still linked.
        switch (auth.getProvider()) {
            case "facebook.com":
                localUser.setFbVerified(true);
                break;
            case "google.com":
                localUser.setGoogleVerified(true);
                break;
            case "twitter.com":
                localUser.setTwitterVerified(true);
                break;
        }
        auth.setUserId(localUser.getId());

        UserAuthController.create(auth, new UserAuthController.onGetUserAuthListener() {
            @Override
            public void onGetUserAuthEvent(UserAuth createdAuth) {

                // Only a non-null image URL that differs from the current one replaces it; a null
                // one keeps the current image.
                if (user.getDefaultImageUrl() != null
                        && !user.getDefaultImageUrl().equals(localUser.getDefaultImageUrl())) {
                    localUser.setDefaultImageUrl(user.getDefaultImageUrl());
                }

                UserController.update(localUser, new UserController.onGetUserListener() {
                    @Override
                    public void onGetUserEvent(User updatedUser) {
                        updateLocalUser(updatedUser);
                        listener.onUserLoadedEvent(updatedUser);

                        for (onUserDataListener listener1 : onUserDataListenerList) {
                            listener1.onUserLoadedEvent(updatedUser);
                        }
                    }

                    @Override
                    public void onGetUserError(String error) {
                        LOADINGUSER = false;
                        listener.onUserLoadError(error);
                    }
                });
            }

            // A failed auth creation is reported to both the passed listener and every registered
            // user listener.
            @Override
            public void onGetUserAuthError(String error) {
                LOADINGUSER = false;
                listener.onUserLoadError(error);

                for (onUserDataListener listener1 : onUserDataListenerList) {
                    listener1.onUserLoadError(error);
                }
            }
        });
    }


    public User getLocalUser() {
        return localUser;
    }

    /**
     * Only replaces the stored reference; it neither tells listeners nor reopens any feed.
     */
    public void updateLocalUser(User user) {
        localUser = user;
    }

    /**
     * A null location is ignored. Otherwise the local user's geopoint is set, the user is saved
     * remotely, and the same geopoint is pushed to every cached deal and remittance straight away,
     * without waiting for the save.
     */
    public void updateLocation(Location location, final onLocationUpdateListener listener) {
        if (location != null) {
            User user = ApplicationDataController.getInstance().getLocalUser();
            if (user.getGeopoint() == null) {
                // A user with no geopoint map gets an empty one so the coordinates can be written.
                user.setGeopoint(new HashMap<String, Double>());
            }
            user.getGeopoint().remove("longitude");
            user.getGeopoint().remove("latitude");
            user.getGeopoint().put("longitude", location.getLongitude());
            user.getGeopoint().put("latitude", location.getLatitude());

            // The local copy shows the new coordinates before the remote save answers, and keeps
            // them if that save fails.
            ApplicationDataController.getInstance().updateLocalUser(user);

            UserController.update(user, new UserController.onGetUserListener() {
                @Override
                public void onGetUserEvent(User user) {
                    // On success the saved user returned by the controller replaces the local one.
                    ApplicationDataController.getInstance().updateLocalUser(user);
                    listener.onLocationUpdatedEvent();
                }

                @Override
                public void onGetUserError(String error) {
                    listener.onLocationUpdateError(error);
                }
            });

            // Runs right after the save is issued, not in its callback, so deals and remittances
            // move even if the user save fails.
            ApplicationDataController.getInstance().updateDealsLocation(user.getGeopoint());
            ApplicationDataController.getInstance().updateRemittancesLocation(user.getGeopoint());
        }
    }

    /**
     * Each cached deal gets the geopoint and a fresh update time; its initial geopoint is set only
     * when it has none, so the first position is kept. Each deal is saved with a null listener, so
     * results go unreported.
     */
    public void updateDealsLocation(Map<String, Double> geopoint) {
        for (Transaction deal : mDeals) {
            deal.setGeopoint(geopoint);
            deal.setUpdatedAt(new Date());
            if (deal.getInitialGeopoint() == null) {
                deal.setInitialGeopoint(geopoint);
            }
            TransactionController.update(deal, null);
        }
    }

    /**
     * Same as updateDealsLocation for the cached remittances.
     */
    public void updateRemittancesLocation(Map<String, Double> geopoint) {
        for (Remittance remittance : mRemittances) {
            remittance.setGeopoint(geopoint);
            remittance.setUpdatedAt(new Date());
            if (remittance.getInitialGeopoint() == null) {
                remittance.setInitialGeopoint(geopoint);
            }
            RemittanceController.update(remittance, null);
        }
    }

    /**
     * The token is saved only while a user is stored; otherwise the call only logs.
     */
    public void saveTokenForUser(String token) {
        if (localUser != null) {
            DevicesController.saveToken(localUser, token);
            Log.d(TAG, "User token being saved");
        } else {
            Log.d(TAG, "User is not logged, token can't be saved");
        }
    }

    //GETTERS

    public Map<String, Status> getStatusHash() {
        return mStatusHash;
    }

    public Map<String, Status> getStatusIdHash() {
        return mStatusIdHash;
    }

    public Map<String, Request> getRequestHash() { return mRequestHash; }

    public Map<String, Request> getZeepSentHash() { return mZeepSentHash; }

    public Map<String, Request> getZeepReceivedHash() { return mZeepReceivedHash; }

    public Map<String, Request> getZeepAcceptedHash() { return mZeepAcceptedHash; }

    public Map<String, Request> getRemittancesSentHash() { return mRemittancesSentHash; }

    public Map<String, Request> getRemittancesReceivedHash() { return mRemittancesReceivedHash; }

    public Map<String, Request> getRemittancesAcceptedHash() { return mRemittancesAcceptedHash; }

    public Map<String, Chat> getChatHash() { return mChatHash; }

    public Map<String, Chat> getChatRemittancesHash() { return mChatRemittancesHash; }

    public Map<String, Country> getCountryHash() {
        return mCountryHash;
    }

    public ArrayList<Country> getCountries() {
        return mCountries;
    }

    public ArrayList<Currency> getCurrencies() {
        return mCurrencies;
    }

    public Map<String, Currency> getCurrencyHash() {
        return mCurrencyHash;
    }

    public Map<String, ExchangeRate> getExchangeRateHash() { return mExchangeRateHash; }

    public Map<String, Transaction> getDealsHash() { return mDealsHash; }

    public Map<String, Remittance> getRemittancesHash() { return mRemittancesHash; }

    public Map<String, Transaction> getSearchHash() { return mSearchHash; }

    public Map<String, Remittance> getSearchRemittanceHash() { return mSearchRemittanceHash; }

    /**
     * Returns null for an id whose message containers were never created; loadRequestMessagesData
     * uses that null to know it must create them.
     */
    public Map<String, Message> getRequestMessageHash(String requestId) { return mRequestMessagesHash.get(requestId); }

    public Map<String, Message> getChatMessageHash(String requestId) { return mChatMessagesHash.get(requestId); }

    public Map<String, Rating> getRatingsHash() { return  mRatingHash; }

    public Map<String, Rating> getRatingsToQualifyHash() { return  mRatingToQualifyHash; }

    public ArrayList<Transaction> getDeals() {
        return mDeals;
    }

    public ArrayList<Remittance> getRemittances() {
        return mRemittances;
    }

    public ArrayList<Request> getRemittancesSent() { return mZeepRemittancesSent; }

    public ArrayList<Request> getRemittancesReceived() { return mZeepRemittancesReceived; }

    public ArrayList<Request> getRemittancesAccepted() { return mZeepRemittancesAccepted; }

    public ArrayList<Request> getZeepSent() { return mZeepSent; }

    public ArrayList<Request> getZeepReceived() { return mZeepReceived; }

    public ArrayList<Request> getZeepAccepted() { return mZeepAccepted; }

    public ArrayList<Chat> getChats() { return mChats; }

    public ArrayList<Chat> getRemittancesChats() { return mRemittancesChats; }

    public ArrayList<Transaction> getSearchList() { return mSearch; }

    public ArrayList<Remittance> getSearchRemittanceList() { return mSearchRemittance; }

    public ArrayList<Rating> getRatings() { return  mRatings; }

    public ArrayList<Rating> getRatingsToQualify() { return mRatingsToQualify; }

    public ArrayList<onRatingsToQualifyDataListener> getOnRatingsToQualifyDataListenerList() {
        return onRatingsToQualifyDataListenerList;
    }

    /**
     * For an unknown id a new empty list is returned and not stored, so adding to it does not
     * reach the cache.
     */
    public ArrayList<Message> getRequestMessages(String requestId) {

        return mRequestMessages.get(requestId) == null ? new ArrayList<Message>() : mRequestMessages.get(requestId);
    }

    public ArrayList<Message> getChatMessages(String chatId) {

        return mChatMessages.get(chatId) == null ? new ArrayList<Message>() : mChatMessages.get(chatId);
    }

    /**
     * An id missing from the regular chat map gives an empty list; otherwise the accepted requests
     * whose chat id matches are collected in list order.
     */
    public ArrayList<Request> getChatRequests(String chatId) {
        Chat chat = mChatHash.get(chatId);
        if (chat == null) {
            return new ArrayList<>();
        } else {
            ArrayList<Request> list = new ArrayList<>();
            for (Request request : getZeepAccepted()) {
                if (request.getChatId() != null && request.getChatId().equals(chatId)) {
                    list.add(request);
                }
            }
            return list;
        }
    }

    /**
     * Same as getChatRequests, but checks the remittance-chat map and filters the accepted
     * remittance requests.
     */
    public ArrayList<Request> getChatRemittancesRequests(String chatId) {
        Chat chat = mChatRemittancesHash.get(chatId);
        if (chat == null) {
            return new ArrayList<>();
        } else {
            ArrayList<Request> list = new ArrayList<>();
            for (Request request : getRemittancesAccepted()) {
                if (request.getChatId() != null && request.getChatId().equals(chatId)) {
                    list.add(request);
                }
            }
            return list;
        }
    }

    /**
     * True when another deal has the same needed and offered currency ids; the deal with dealId is
     * skipped so editing a deal does not count as its own duplicate. Passing null for a new deal
     * skips nothing, since equals(null) is false.
     */
    public boolean existDeal(Currency needed, Currency offered, String dealId) {
        for (Transaction transaction : mDeals) {
            if (transaction.getCurrencyNeeded().getId().equals(needed.getId())
                    && transaction.getCurrencyOffered().getId().equals(offered.getId())
                    && !transaction.getId().equals(dealId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same duplicate check as existDeal, matching both countries and both currencies and skipping
     * the remittance with the given id.
     */
    public boolean existRemittance(Country countryNeeded, Currency currencyNeeded,
                                   Country countryOffered, Currency currencyOffered, String remittanceId) {
        for (Remittance remittance : mRemittances) {
            if (remittance.getCountryNeeded().getId().equals(countryNeeded.getId())
                    && remittance.getCurrencyNeeded().getId().equals(currencyNeeded.getId())
                    && remittance.getCountryOffered().getId().equals(countryOffered.getId())
                    && remittance.getCurrencyOffered().getId().equals(currencyOffered.getId())
                    && !remittance.getId().equals(remittanceId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the index of the first deal whose needed and offered currency ids match, or -1 when
     * none does.
     */
    public int indexOfDeal(Currency needed, Currency offered) {
        for (int i = 0; i < mDeals.size(); i++) {
            if (mDeals.get(i).getCurrencyNeeded().getId().equals(needed.getId())
                    && mDeals.get(i).getCurrencyOffered().getId().equals(offered.getId())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the index of the first remittance matching all four country and currency ids, or -1.
     */
    public int indexOfRemittance(
            Country needed, Currency neededCurrency, Country offered, Currency offeredCurrency) {

        for (int i = 0; i < mRemittances.size(); i++) {
            if (mRemittances.get(i).getCurrencyNeeded().getId().equals(neededCurrency.getId())
                    && mRemittances.get(i).getCountryNeeded().getId().equals(needed.getId())
                    && mRemittances.get(i).getCurrencyOffered().getId().equals(offeredCurrency.getId())
                    && mRemittances.get(i).getCountryOffered().getId().equals(offered.getId())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True if a sent or accepted request has a source transaction with the given currency pair and
     * is addressed to userId; sent requests are checked first.
     */
    public boolean existRequest(Currency needed, Currency offered, String userId) {
        boolean exist = true;

        for (Request request: mZeepSent) {
            if (request.getTransactionFrom().getCurrencyNeeded().getId().equals(needed.getId()) &&
                    request.getTransactionFrom().getCurrencyOffered().getId().equals(offered.getId()) &&
                    request.getUserTo().getId().equals(userId)) {
                return exist;
            }
        }

        for (Request request: mZeepAccepted) {
            if (request.getTransactionFrom().getCurrencyNeeded().getId().equals(needed.getId()) &&
                    request.getTransactionFrom().getCurrencyOffered().getId().equals(offered.getId()) &&
                    request.getUserTo().getId().equals(userId)) {
                return exist;
            }
        }

        return false;
    }

    /**
     * Like the currency-only existRequest over the remittance request lists; each request's source
     * transaction is cast to Remittance to read its countries, so it has to be a Remittance.
     */
    public boolean existRequest(
            Country countryNeeded, Currency currencyNeeded, Country countryOffered,
            Currency currencyOffered, String userId) {


        for (Request request: mZeepRemittancesSent) {
            if (request.getTransactionFrom().getCurrencyNeeded().getId().equals(currencyNeeded.getId()) &&
                    ((Remittance)request.getTransactionFrom()).getCountryNeeded().getId().equals(countryNeeded.getId()) &&
                    request.getTransactionFrom().getCurrencyOffered().getId().equals(currencyOffered.getId()) &&
                    ((Remittance)request.getTransactionFrom()).getCountryOffered().getId().equals(countryOffered.getId()) &&
                    request.getUserTo().getId().equals(userId)) {
                return true;
            }
        }

        for (Request request: mZeepRemittancesAccepted) {
            if (request.getTransactionFrom().getCurrencyNeeded().getId().equals(currencyNeeded.getId()) &&
                    ((Remittance)request.getTransactionFrom()).getCountryNeeded().getId().equals(countryNeeded.getId()) &&
                    request.getTransactionFrom().getCurrencyOffered().getId().equals(currencyOffered.getId()) &&
                    ((Remittance)request.getTransactionFrom()).getCountryOffered().getId().equals(countryOffered.getId()) &&
                    request.getUserTo().getId().equals(userId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * True if the given user is either participant of any regular chat.
     */
    public boolean existChatWithUser(String userId) {
        for (Chat chat : mChats) {
            if (chat.getUserOne().getId().equals(userId) || chat.getUserTwo().getId().equals(userId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the id of the first regular chat that includes the user, or an empty string when
     * none does.
     */
    public String getChatId(String userId) {
        for (Chat chat : mChats) {
            if (chat.getUserOne().getId().equals(userId) || chat.getUserTwo().getId().equals(userId)) {
                return chat.getId();
            }
        }
        return "";
    }

    /**
     * Same as existChatWithUser, over the remittance chats.
     */
    public boolean existRemittanceChatWithUser(String userId) {
        for (Chat chat : mRemittancesChats) {
            if (chat.getUserOne().getId().equals(userId) || chat.getUserTwo().getId().equals(userId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same as getChatId over the remittance chats, also returning an empty string when nothing
     * matches.
     */
    public String getChatRemittanceId(String userId) {
        for (Chat chat : mRemittancesChats) {
            if (chat.getUserOne().getId().equals(userId) || chat.getUserTwo().getId().equals(userId)) {
                return chat.getId();
            }
        }
        return "";
    }

    /**
     * True once three or more deals are cached.
     */
    public boolean hasMaxDeals() {
        return mDeals.size() >= 3;
    }

    /**
     * True as soon as one remittance is cached.
     */
    public boolean hasMaxRemittances() {
        return mRemittances.size() >= 1;
    }

    /**
     * Needs localUser set. Deletes the user's auth records first and only then the user itself; a
     * failure at either step, or an unsuccessful auth delete, is reported as
     * onUserDeleteEvent(false).
     */
    public void deleteAccount(final onUserDeleteAccountListener onUserDeleteAccountListener) {
        UserAuthController.deleteUserAuths(localUser.getId(), new UserAuthController.onDeleteUserAuthListListener() {
            @Override
            public void onDeleteUserAuthListEvent(boolean success) {
                if (success) {
                    setUserDeleted(onUserDeleteAccountListener);
                } else {
                    onUserDeleteAccountListener.onUserDeleteEvent(false);
                }
            }

            @Override
            public void onDeleteUserAuthListError(String error) {
                onUserDeleteAccountListener.onUserDeleteEvent(false);
            }
        });
    }

    /**
     * Success is reported as true whatever user object the controller returns.
     */
    private void setUserDeleted(final onUserDeleteAccountListener onUserDeleteAccountListener) {
        UserController.deleteUser(localUser, new UserController.onGetUserListener() {
            @Override
            public void onGetUserEvent(User user) {
                onUserDeleteAccountListener.onUserDeleteEvent(true);
            }

            @Override
            public void onGetUserError(String error) {
                onUserDeleteAccountListener.onUserDeleteEvent(false);
            }
        });
    }

    /**
     * Replaces the per-user collections, the local user and most listener lists with new empty
     * ones. Reference data and the collections not named here keep their contents. Callers holding
     * collections from earlier getter calls keep the old objects. Feed callbacks reach storage
     * through the getters, so any events they still deliver go into the new collections.
     */
    public void resetData() {
        mDeals = new ArrayList<>();
        mRemittances = new ArrayList<>();
        mZeepSent = new ArrayList<>();
        mZeepReceived = new ArrayList<>();
        mZeepAccepted = new ArrayList<>();
        mZeepRemittancesSent = new ArrayList<>();
        mZeepRemittancesReceived = new ArrayList<>();
        mZeepRemittancesAccepted = new ArrayList<>();
        mSearch = new ArrayList<>();
        mSearchRemittance = new ArrayList<>();
        mRequestMessages = new HashMap<>();

        mDealsHash = new HashMap<>();
        mRemittancesHash = new HashMap<>();
        mChats = new ArrayList<>();
        mRemittancesChats = new ArrayList<>();
        mZeepSentHash = new HashMap<>();
        mZeepReceivedHash = new HashMap<>();
        mZeepAcceptedHash = new HashMap<>();
        mRemittancesSentHash = new HashMap<>();
        mRemittancesReceivedHash = new HashMap<>();
        mRemittancesAcceptedHash = new HashMap<>();
        mRequestHash = new HashMap<>();
        mSearchHash = new HashMap<>();
        mSearchRemittanceHash = new HashMap<>();
        mRequestMessagesHash = new HashMap<>();


        localUser = null;

        onUserDataListenerList = new ArrayList<>();
        onLoadInitDataListenerList = new ArrayList<>();
        onDealsDataListenerList = new ArrayList<>();
        onZeepSentDataListenerList = new ArrayList<>();
        onZeepReceivedDataListenerList = new ArrayList<>();
        onZeepAcceptedDataListenerList = new ArrayList<>();
        onRemittancesDataListenerList = new ArrayList<>();
        onRemittancesSentDataListenerList = new ArrayList<>();
        onRemittancesReceivedDataListenerList = new ArrayList<>();
        onRemittancesAcceptedDataListenerList = new ArrayList<>();
    }

    public interface onLocationUpdateListener {
        void onLocationUpdatedEvent();
        void onLocationUpdateError(String error);
    }

    /**
     * deleted is false whenever any step of deleteAccount fails.
     */
    public interface onUserDeleteAccountListener {
        void onUserDeleteEvent(boolean deleted);
        void onUserDeleteError(String error);
    }

    /**
     * onInitDataLoadError may be called once for each of the four reference loads that fails.
     */
    public interface onLoadInitDataListener {
        void onInitDataLoadedEvent();
        void onInitDataLoadError(String error);
    }

    public interface onExistUserListener {
        void onExistUserEvent(User user);
    }

    public interface onSearchDataListener {
        void onSearchLoadedEvent(ArrayList<Transaction> transactions);
        void onSearchLoadError(String error);
    }

    public interface onDealsDataListener {
        void onDealsLoadedEvent(ArrayList<Transaction> transactions);
        void onDealsLoadError(String error);
        void onDealsAdded(Transaction transaction);
        void onDealsDeleted(String transactionId);
    }

    public interface onRemittancesDataListener {
        void onRemittancesLoadedEvent(ArrayList<Remittance> remittances);
        void onRemittancesLoadError(String error);
        void onRemittancesAdded(Remittance remittance);
        void onRemittancesDeleted(String requestId);
    }

    public interface onSearchRemittanceDataListener {
        void onSearchLoadedEvent(ArrayList<Remittance> remittances);
        void onSearchLoadError(String error);
    }

    public interface onZeepSentDataListener {
        void onZeepSentLoadedEvent(ArrayList<Request> transactions);
        void onZeepSentLoadError(String error);
        void onZeepSentAdded(Request transaction);
        void onZeepSentDeleted(String requestId);
    }

    public interface onRemittancesSentDataListener {
        void onRemittancesSentLoadedEvent(ArrayList<Request> transactions);
        void onRemittancesSentLoadError(String error);
        void onRemittancesSentAdded(Request transaction);
        void onRemittancesSentDeleted(String requestId);
    }

    public interface onZeepReceivedDataListener {
        void onZeepReceivedLoadedEvent(ArrayList<Request> transactions);
        void onZeepReceivedLoadError(String error);
        void onZeepReceivedAdded(Request transaction);
        void onZeepReceivedDeleted(String requestId);
    }

    public interface onRemittancesReceivedDataListener {
        void onRemittancesReceivedLoadedEvent(ArrayList<Request> transactions);
        void onRemittancesReceivedLoadError(String error);
        void onRemittancesReceivedAdded(Request transaction);
        void onRemittancesReceivedDeleted(String requestId);
    }

    public interface onZeepAcceptedDataListener {
        void onZeepAcceptedLoadedEvent(ArrayList<Request> transactions);
        void onZeepAcceptedLoadError(String error);
        void onZeepAcceptedAdded(Request transaction);
        void onZeepAcceptedDeleted(String requestId);
    }

    public interface onRemittancesAcceptedDataListener {
        void onRemittancesAcceptedLoadedEvent(ArrayList<Request> transactions);
        void onRemittancesAcceptedLoadError(String error);
        void onRemittancesAcceptedAdded(Request transaction);
        void onRemittancesAcceptedDeleted(String requestId);
    }

    public interface onChatDataListener {
        void onChatLoadedEvent(ArrayList<Chat> chats);
        void onChatFinished();
        void onChatLoading();
        void onChatLoadError(String error);
        void onChatAdded(Chat chat);
        void onChatDeleted(String chatId);
    }

    public interface onUserDataListener {
        void onUserLoadedEvent(User user);
        void onUserLoadError(String error);
    }

    /**
     * onAllPageLoaded receives the page as delivered together with the restart flag given to
     * loadChatMessagesData.
     */
    public interface onMessagedDataListener {
        void onMessageLoadedEvent(ArrayList<Message> messages);
        void onMessageLoadError(String error);
        void onMessageAdded(Message message);
        void onMessageDeleted(String messageId);
        void onAllPageLoaded(List<Message> messageList, boolean restart);
    }

    public interface onRatingsDataListener {
        void onRatingsLoadedEvent(ArrayList<Rating> ratings);
        void onRatingsLoadError(String error);
        void onRatingsAdded(Rating rating);
        void onRatingsDeleted(String ratingId);
    }

    public interface onRatingsToQualifyDataListener {
        void onRatingsLoadedEvent(ArrayList<Rating> ratings);
        void onRatingsLoadError(String error);
        void onRatingsAdded(Rating rating);
        void onRatingsDeleted(String ratingId);
    }
}
