/*
 * Tests the loaders that copy Parse rows (countries, currencies, statuses, users, transactions,
 * requests) into database nodes. Each test first writes Parse rows through row and user, which
 * record them in written; it then runs a loader. Afterwards migrated locates each copied record
 * through relationId/<objectId>/idFirebase. Loaders whose rows point at other rows need those
 * targets copied first, which load does by running a loader and waiting for one row's record.
 * Several tests create a target only after its loader ran, and check that rows pointing at it are
 * left out while the rest are copied.
 */
package com.zenmelor.app.loaders;

import com.parse.ParseACL;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.zenmelor.app.AppTestCase;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

/**
 * The loaders against the real Parse server of stubs/parse-server (started by .ci/run, or by hand with
 * stubs/parse-server/parse-server.sh start). The rows are written into Parse through its own API and deleted after.
 */
public class LoadDataControllersTest extends AppTestCase {

    /**
     * Kept newest first, so teardown deletes rows that point at others before the rows they point
     * at.
     */
    private final List<ParseObject> written = new ArrayList<>();

    @After
    public void deleteWhatWasWritten() throws Exception {
        for (ParseObject row : written) {
            // A user is deleted while logged in as that user, using the password "secret" that
            // user() gives every account.
            if (row instanceof ParseUser) ParseUser.logIn(((ParseUser) row).getUsername(), "secret").delete();
            else row.delete();
        }
        // Logging out keeps the last login from carrying into the next test.
        ParseUser.logOut();
    }

    @Test
    public void countriesAreCopiedWithTheirRelationAndWithoutTheFieldsTheyLack() throws Exception {
        ParseObject col = row("Country", "isoCode2", "CO", "isoCode3", "COL", "name", "Colombia", "phoneCode", "+57");
        ParseObject arg = row("Country", "isoCode2", "AR", "isoCode3", "ARG", "name", "Argentina");

        LoadDataCountryController.loadCoutriesFromParseToFirebase();
        Map<String, Object> colombia = migrated("country", col);
        assertEquals("COL", colombia.get("isoCode3"));
        assertEquals("+57", colombia.get("phoneCode"));
        // Parse dates are stored as epoch milliseconds.
        assertEquals(col.getCreatedAt().getTime(), colombia.get("createdAt"));
        // A field missing in Parse is absent from the record, not stored as null.
        assertFalse(migrated("country", arg).containsKey("phoneCode"));
    }

    @Test
    public void currenciesReplaceTheCatalogWithTheirRelation() throws Exception {
        ParseObject cop = row("Currency", "iso", "COP", "symbol", "$", "name", "Peso colombiano");
        ParseObject usd = row("Currency", "iso", "USD", "symbol", "US$", "name", "Dolar");

        LoadDataCurrencyController.loadCurrenciesFromParseToFirebase();
        assertEquals("Peso colombiano", migrated("currencies", cop).get("name"));
        assertEquals("US$", migrated("currencies", usd).get("symbol"));
        assertEquals(usd.getUpdatedAt().getTime(), migrated("currencies", usd).get("updatedAt"));
        // The node holds exactly the two copied currencies and nothing else.
        assertEquals(2, ((Map<?, ?>) stored("currencies")).size());
    }

    @Test
    public void statusesAreCopiedWithTheirRelation() throws Exception {
        ParseObject pending = row("Status", "shortName", "PE", "name", "Pendiente");
        ParseObject sent = row("Status", "shortName", "SE", "name", "Enviado");

        LoadDataStatusController.loadStatusFromParseToFirebase();
        assertEquals("PE", migrated("status", pending).get("shortName"));
        assertEquals("Enviado", migrated("status", sent).get("name"));
    }

    @Test
    public void aSingleStatusIsCopiedToo() throws Exception {
        ParseObject pending = row("Status", "shortName", "PE", "name", "Pendiente");

        LoadDataStatusController.loadStatusFromParseToFirebase();
        assertEquals("PE", migrated("status", pending).get("shortName"));
    }

    @Test
    public void usersPointAtTheirCountrysRecordAndGoWithoutWhatTheyLack() throws Exception {
        ParseObject col = row("Country", "isoCode2", "CO", "isoCode3", "COL", "name", "Colombia", "phoneCode", "+57");
        row("Country", "isoCode2", "AR", "isoCode3", "ARG", "name", "Argentina", "phoneCode", "+54");
        // Countries must be copied before users, so a user's country pointer can be turned into
        // the country record's key; Argentina is copied as well but goes unused.
        load(LoadDataCountryController::loadCoutriesFromParseToFirebase, "country", col);
        // dateBirth is expected back as the same millisecond value, 315532800000.
        ParseUser ana = user("Ana Gomez", "country", col, "gender", "F", "dateBirth", new Date(315532800000L), "userName", "anag",
                "phoneVerified", false);
        ParseUser bea = user("Bea Ruiz");

        LoadDataUserController.loadUsersFromParseToFirebase();
        Map<String, Object> anaRecord = migrated("users", ana);
        assertEquals("Ana Gomez", anaRecord.get("name"));
        assertEquals(key(col), anaRecord.get("country"));
        assertEquals(315532800000L, anaRecord.get("dateBirth"));
        assertEquals("anag", anaRecord.get("userName"));
        assertEquals(false, anaRecord.get("phoneVerified"));
        Map<String, Object> beaRecord = migrated("users", bea);
        assertEquals("Bea Ruiz", beaRecord.get("name"));
        assertFalse(beaRecord.containsKey("country"));
        assertFalse(beaRecord.containsKey("dateBirth"));
    }

    @Test
    public void aUserWhoseCountryWasNotCopiedIsLeftOutAndTheOthersAreCopied() throws Exception {
        ParseObject col = row("Country", "isoCode2", "CO", "isoCode3", "COL", "name", "Colombia");
        load(LoadDataCountryController::loadCoutriesFromParseToFirebase, "country", col);
        // Argentina is created after the country loader ran, so it has no relationId entry; Bea,
        // who points at it, is skipped.
        ParseObject later = row("Country", "isoCode2", "AR", "isoCode3", "ARG", "name", "Argentina");
        ParseUser ana = user("Ana Gomez", "country", col);
        user("Bea Ruiz", "country", later);

        LoadDataUserController.loadUsersFromParseToFirebase();
        migrated("users", ana);
        // Only Ana's record exists, so the node's size is 1.
        assertEquals(1, ((Map<?, ?>) stored("users")).size());
    }

    @Test
    public void transactionsPointAtTheCurrencyUserAndStatusRecordsAndMayLackADueDate() throws Exception {
        ParseObject[] deals = deals();
        LoadDataTransactionController.loadTransactionsFromParseToFirebase();
        Map<String, Object> anaDeal = migrated("transactions", deals[0]);
        assertEquals(key(cop), anaDeal.get("currencyOffered"));
        assertEquals(key(usd), anaDeal.get("currencyNedeed"));
        assertEquals(key(ana), anaDeal.get("createdBy"));
        assertEquals(key(pending), anaDeal.get("status"));
        // specificKey joins the status shortName, the offered iso and the needed iso with
        // underscores. Pending, COP and USD give PE_COP_USD; Bea's USD-for-COP deal gives
        // PE_USD_COP.
        assertEquals("PE_COP_USD", anaDeal.get("specificKey"));
        assertEquals(1893456000000L, anaDeal.get("dueDate"));
        Map<String, Object> beaDeal = migrated("transactions", deals[1]);
        assertEquals("PE_USD_COP", beaDeal.get("specificKey"));
        assertFalse(beaDeal.containsKey("dueDate"));
    }

    @Test
    public void aDealWhoseUserWasNotCopiedIsLeftOutAndTheOthersAreCopied() throws Exception {
        ParseObject[] deals = deals();
        // Cy signs up after deals() ran the user loader, so the deal he created is left out and
        // two records remain.
        ParseUser cy = user("Cy Diaz");
        row("Transaction", "offeredCurrencyType", usd, "neededCurrencyType", cop, "createdBy", cy, "status", pending);

        LoadDataTransactionController.loadTransactionsFromParseToFirebase();
        migrated("transactions", deals[0]);
        migrated("transactions", deals[1]);
        assertEquals(2, ((Map<?, ?>) stored("transactions")).size());
    }

    @Test
    public void requestsPointAtTheirTransactionUserAndStatusRecords() throws Exception {
        ParseObject[] deals = deals();
        // Transactions are copied before requests are written; load waits only until deals[1] has
        // its relation entry.
        load(LoadDataTransactionController::loadTransactionsFromParseToFirebase, "transactions", deals[1]);
        ParseObject fromAna = row("Request", "transactionFrom", deals[0], "transactionTo", deals[1],
                "userFrom", ana, "userTo", bea, "status", sent, "keyRoom", "room-1");
        ParseObject fromBea = row("Request", "transactionFrom", deals[1], "transactionTo", deals[0],
                "userFrom", bea, "userTo", ana, "status", sent);

        LoadDataRequestController.loadRequestsFromParseToFirebase();
        Map<String, Object> request = migrated("request", fromAna);
        assertEquals(key(deals[0]), request.get("transactionFrom"));
        assertEquals(key(deals[1]), request.get("transactionTo"));
        assertEquals(key(ana), request.get("userFrom"));
        assertEquals(key(bea), request.get("userTo"));
        assertEquals(key(sent), request.get("status"));
        assertEquals("room-1", request.get("keyRoom"));
        assertEquals(key(bea), migrated("request", fromBea).get("userFrom"));
        // A request without keyRoom in Parse gets no keyRoom key.
        assertFalse(migrated("request", fromBea).containsKey("keyRoom"));
    }

    @Test
    public void aRequestWhoseDealWasNotCopiedIsLeftOutAndTheOthersAreCopied() throws Exception {
        ParseObject[] deals = deals();
        load(LoadDataTransactionController::loadTransactionsFromParseToFirebase, "transactions", deals[1]);
        // This transaction is created after the transaction loader ran, so the request coming from
        // it is skipped.
        ParseObject later = row("Transaction", "offeredCurrencyType", usd, "neededCurrencyType", cop, "createdBy", bea, "status", pending);
        ParseObject fromAna = row("Request", "transactionFrom", deals[0], "transactionTo", deals[1],
                "userFrom", ana, "userTo", bea, "status", sent);
        row("Request", "transactionFrom", later, "transactionTo", deals[0], "userFrom", bea, "userTo", ana, "status", sent);

        LoadDataRequestController.loadRequestsFromParseToFirebase();
        migrated("request", fromAna);
        assertEquals(1, ((Map<?, ?>) stored("request")).size());
    }

    @Test
    public void moreRequestsThanTheServerGivesByDefaultAreAllCopied() throws Exception {
        ParseObject[] deals = deals();
        load(LoadDataTransactionController::loadTransactionsFromParseToFirebase, "transactions", deals[1]);
        // 101 rows is one more than Parse's default query limit of 100, so every row is copied
        // only if the loader fetches past the first page.
        for (int i = 0; i < 101; i++) {
            row("Request", "transactionFrom", deals[0], "transactionTo", deals[1], "userFrom", ana, "userTo", bea, "status", sent);
        }

        LoadDataRequestController.loadRequestsFromParseToFirebase();
        // The whole node's size is polled, because migrated checks a single row.
        waitFor(() -> stored("request") != null && ((Map<?, ?>) stored("request")).size() == 101);
    }

    /**
     * Set by deals() and read by the tests that call it.
     */
    private ParseObject cop, usd, pending, sent;
    private ParseUser ana, bea;

    /**
     * Ana's deal (COP for USD, with a due date) and Bea's (USD for COP, without), with what they point at loaded: the
     * currencies, the statuses PE and SE, and the two users.
     */
    private ParseObject[] deals() throws Exception {
        cop = row("Currency", "iso", "COP", "symbol", "$", "name", "Peso colombiano");
        usd = row("Currency", "iso", "USD", "symbol", "US$", "name", "Dolar");
        pending = row("Status", "shortName", "PE", "name", "Pendiente");
        sent = row("Status", "shortName", "SE", "name", "Enviado");
        ana = user("Ana Gomez");
        bea = user("Bea Ruiz");
        // Currencies, statuses and users are copied before the transaction rows exist. Each load
        // waits for just one row's record, cop, pending and ana, before going on.
        load(LoadDataCurrencyController::loadCurrenciesFromParseToFirebase, "currencies", cop);
        load(LoadDataStatusController::loadStatusFromParseToFirebase, "status", pending);
        load(LoadDataUserController::loadUsersFromParseToFirebase, "users", ana);
        // Ana's deal has a due date and Bea's has none, giving the present and absent dueDate
        // cases.
        return new ParseObject[]{
                row("Transaction", "offeredCurrencyType", cop, "neededCurrencyType", usd, "createdBy", ana,
                        "status", pending, "dueDate", new Date(1893456000000L)),
                row("Transaction", "offeredCurrencyType", usd, "neededCurrencyType", cop, "createdBy", bea, "status", pending)};
    }

    /**
     * Runs the loader, then blocks until the given row's record can be found, so later rows can
     * point at copied targets.
     */
    private static void load(Runnable loader, String node, ParseObject row) throws Exception {
        loader.run();
        migrated(node, row);
    }

    private ParseObject row(String className, Object... fields) throws Exception {
        ParseObject row = new ParseObject(className);
        // fields alternate name and value. An odd count fails at fields[i + 1], and a name that
        // isn't a String fails the cast.
        for (int i = 0; i < fields.length; i += 2) row.put((String) fields[i], fields[i + 1]);
        row.save();
        // Inserted at the front, so the list stays newest first.
        written.add(0, row);
        return row;
    }

    /** A user of the old app: readable by everyone, as Parse made them. */
    private ParseUser user(String name, Object... fields) throws Exception {
        ParseUser user = new ParseUser();
        // The username is the name lowercased with spaces turned into dots: "Ana Gomez" gives
        // "ana.gomez".
        user.setUsername(name.toLowerCase().replace(' ', '.'));
        user.setPassword("secret");
        // Written under "Name"; the tests expect the copied record to hold it under "name".
        user.put("Name", name);
        for (int i = 0; i < fields.length; i += 2) user.put((String) fields[i], fields[i + 1]);
        ParseACL acl = new ParseACL();
        acl.setPublicReadAccess(true);
        user.setACL(acl);
        // signUp also makes the new user the current user, which is why teardown logs in per user
        // and logs out at the end.
        user.signUp();
        written.add(0, user);
        return user;
    }

    /** The database record a Parse row was copied to, found through relationId once the loader has written it. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> migrated(String node, ParseObject row) throws Exception {
        // The relationId entry is polled first, since the record's key is only known through it.
        waitFor(() -> key(row) != null);
        Map<String, Object> record = (Map<String, Object>) stored(node + "/" + key(row));
        assertNotNull(node + " has no record for " + row.getObjectId(), record);
        // Each copied record keeps the Parse objectId in its id field.
        assertEquals(row.getObjectId(), record.get("id"));
        return record;
    }

    private static Object key(ParseObject row) {
        // Stays null until the loader has written the relation for this row.
        return stored("relationId/" + row.getObjectId() + "/idFirebase");
    }
}
