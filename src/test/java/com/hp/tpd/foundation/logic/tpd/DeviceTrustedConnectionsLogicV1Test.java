/*
 * These tests drive the shared trustedLogic through create, update, remove and bulk calls on
 * trusted array credentials, and read the results back through getTrustedCredentials,
 * getTrustedCredential and getSystemWWN. Connects finish asynchronously, so awaitState polls the
 * credential list until the "state/detail" string built by state() matches. Periodic jobs are run
 * on demand by reading the logic's static Runnable fields through reflection. Alerts are found the
 * same way in AlertCommunicator's static map. Only the disconnect-all test has an order number, so
 * JUnit runs it before all the unannotated tests.
 */
package com.hp.tpd.foundation.logic.tpd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.tpd.foundation.FoundationTestSupport;
import com.hp.tpd.foundation.logic.util.dialogdata.v1.model.FedSystemViewV1;
import com.hp.tpd.foundation.web.v1.model.trusted.TrustedCredentialsGetV1;
import com.hp.tpd.foundation.web.v1.wrappers.trusted.TrustedCredentialsSetWrapperV1;
import com.hp.tpd.notification.intercomm.AlertCommunicator;
import com.hp.tpd.notification.web.v1.model.alerts.AlertV1;
import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.CredentialUtils;
import com.hp.tpd.share.OIUCredentialUtils;
import com.hp.tpd.share.converters.JsonActionParameters;
import com.hp.tpd.share.security.CertificateValidationException;
import com.tpd.inform.api.TPDApi;
import com.tpd.inform.api.TPDAuthenticationMethod;
import com.tpd.inform.api.direct.TPDApiAdapter;
import com.tpd.inform.data.comm.TPDConnectionDetailState;
import com.tpd.inform.data.comm.TPDConnectionState;
import com.tpd.inform.data.comm.TPDTrustedCredentials;
import com.tpd.inform.data.event.TPDAlertState;
import com.tpd.inform.oiu.objects.OIUArrayType;
import com.tpd.inform.oiu.objects.OIUTrustedCredentials;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.jboss.resteasy.specimpl.ResteasyUriInfo;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Trusted connections to the stand-in arrays and array certificate approval.
 * Each test uses its own addresses; connects and bulk calls run on the logic's threads, so states are awaited.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DeviceTrustedConnectionsLogicV1Test extends FoundationTestSupport {

    /**
     * Combined state of a finished connect, in the "state/detail" form that state() builds and
     * awaitState compares against.
     */
    private static final String CONNECTED = "CONNECTION_CONNECTED/CONNECTION_ESTABLISHED";
    /**
     * Password for requests that are expected to authenticate; the tests use "Wrong-pw1" wherever
     * a rejection is wanted.
     */
    private static final String PASSWORD = "Secret-pw1";

    /**
     * Order 1 runs this test before every unannotated one, so removing all credentials and
     * connections here cannot pull state out from under another test that is still waiting on it.
     */
    @Test
    @Order(1)
    void disconnectAndRemoveDropsEveryConnection() throws Exception {
        // One array is connected and one credential is created with connect and save off, so the
        // removal must clear both a live connection and an unsaved entry that never connected.
        awaitState(addArray("127.0.0.19").getUID(), CONNECTED);
        create(request("127.0.0.20", PASSWORD, ",\"connect\":false,\"save\":false"));
        trustedLogic.disconnectAndRemove();
        assertTrue(trustedLogic.getTrustedCredentials().isEmpty());
        // The library's own set of connected IPs must be empty too, not only the logic's
        // credential list.
        assertTrue(TPDApi.getInstance().getConnectedIPs().isEmpty());
    }

    @Test
    void createConnectsAndTheArrayIsListed() throws Exception {
        // Appending a federation entry for this address before the array is added lets
        // getFederatedSystems list it; the second array has no such entry and must stay out of
        // that list.
        Files.writeString(new File(dataDirectory, "etc/arrays.properties").toPath(),
                "array.127.0.0.2.federation=fed-a\n", StandardOpenOption.APPEND);
        String plain = addArray("127.0.0.23").getUID();
        TrustedCredentialsGetV1 created = addArray("127.0.0.2");
        // The port and the connect and save flags are checked on the create result itself, before
        // the connect has finished.
        assertEquals(5782, created.getPort());
        assertTrue(created.isConnect() && created.isSave());
        TrustedCredentialsGetV1 connected = awaitState(created.getUID(), CONNECTED);
        assertNotNull(connected.getArrayUID());
        // getSystemWWN maps an address to the array UID of its connected credential, and returns
        // null for an address that has no credential.
        assertEquals(connected.getArrayUID(), trustedLogic.getSystemWWN("127.0.0.2"));
        assertNull(trustedLogic.getSystemWWN("127.0.0.39"));
        awaitState(plain, CONNECTED);
        assertTrue(trustedLogic.getTrustedCredentials().stream()
                .anyMatch(c -> c.getUID().equals(created.getUID()) && c.isInitialLoadComplete()));
        assertEquals(List.of("127.0.0.2"),
                trustedLogic.getFederatedSystems().stream().map(FedSystemViewV1::getIpAddress).toList());
        // An unknown UID fails with 404 and Foundation.0010.
        assertFails(404, "Foundation.0010", () -> trustedLogic.getTrustedCredential("no-such-uid"));
    }

    @Test
    void createRejectsMissingFieldsAndDuplicates() throws Exception {
        // Each required field is left out once: no userName gives Foundation.0033, no password
        // gives 0034, and no systemAddress gives 0035, all with status 400.
        assertFails(400, "Foundation.0033", () -> create("{\"systemAddress\":\"127.0.0.3\",\"password\":\"x\"}"));
        assertFails(400, "Foundation.0034", () -> create("{\"systemAddress\":\"127.0.0.3\",\"userName\":\"admin\"}"));
        assertFails(400, "Foundation.0035", () -> create("{\"userName\":\"admin\",\"password\":\"x\"}"));
        // With connect false no attempt is made, so the state can be read straight from the create
        // result without waiting.
        TrustedCredentialsGetV1 created = create(request("127.0.0.3", PASSWORD, ",\"connect\":false"));
        assertEquals("CONNECTION_NEW/NO_CONNECTION_ATTEMPT", state(created));
        // A second credential for the same address is refused with 409 even though the first one
        // never connected; that unconnected credential also maps to no WWN.
        assertFails(409, "Foundation.0005", () -> addArray("127.0.0.3"));
        assertNull(trustedLogic.getSystemWWN("127.0.0.3"));
    }

    @Test
    void wrongPasswordIsRejectedAndPasswordChangesOnlyWhileDisconnected() throws Exception {
        // A wrong password ends the connect in INVALID_CREDENTIALS, and no WWN is mapped for the
        // address.
        String uid = create(request("127.0.0.4", "Wrong-pw1", "")).getUID();
        awaitState(uid, "CONNECTION_NOT_CONNECTED/INVALID_CREDENTIALS");
        assertNull(trustedLogic.getSystemWWN("127.0.0.4"));
        // Sending a new password together with connect true retries the connect with that
        // password.
        update(uid, "{\"password\":\"" + PASSWORD + "\",\"connect\":true}");
        awaitState(uid, CONNECTED);
        // Once the credential is connected, a password change is refused with 400 Foundation.0017.
        assertFails(400, "Foundation.0017", () -> update(uid, "{\"password\":\"Other-pw1\"}"));
    }

    @Test
    void approvedArrayCertificateLetsASecureConnectSucceed() throws Exception {
        // The certificate handler is set up before the secure create that relies on it.
        trustedLogic.initializeCertificateHandler();
        // The create may throw a 400 CertificateValidationException when the connect ends before
        // create returns. The credential exists either way, so its UID is then looked up by
        // address in the list.
        try {
            create(request("127.0.0.5", PASSWORD, ",\"secure\":true"));
        } catch (CertificateValidationException connectEndedBeforeCreate) {
            assertEquals(400, connectEndedBeforeCreate.getHttpStatusCode());
        }
        String uid = trustedLogic.getTrustedCredentials().stream().filter(c -> "127.0.0.5".equals(c.getIpAddress()))
                .findFirst().orElseThrow().getUID();
        // An unapproved certificate leaves the credential in CERT_VALIDATION_NEEDED, reported with
        // the secure port. Its fingerprint is the key for every certificate call below.
        TrustedCredentialsGetV1 pending = awaitState(uid, "CONNECTION_NOT_CONNECTED/CERT_VALIDATION_NEEDED");
        assertEquals(5783, pending.getPort());
        String fingerprint = pending.getApiObject().getCertFingerprint();
        assertNotNull(trustedLogic.getCertificateToValidate(fingerprint));
        assertNull(trustedLogic.getCertificateToValidate("unknown"));
        // The list look-up returns one certificate per fingerprint, but returns null as a whole
        // when any fingerprint in the list is unknown.
        assertEquals(1, trustedLogic.getCertificatesToValidate(List.of(fingerprint)).size());
        assertNull(trustedLogic.getCertificatesToValidate(List.of(fingerprint, "unknown")));
        trustedLogic.storeValidatedCertificate(fingerprint);
        // Storing the same validated certificate twice gives 409 Foundation.0040; removing it
        // twice gives 409 Foundation.0041.
        assertFails(409, "Foundation.0040", () -> trustedLogic.storeValidatedCertificate(fingerprint));
        // The reconnect passes certValidated and the fingerprint along with connect, and only then
        // is CONNECTED awaited.
        update(uid, "{\"connect\":true,\"certValidated\":true,\"certFingerprint\":\"" + fingerprint + "\"}");
        awaitState(uid, CONNECTED);
        trustedLogic.removeCertificate(fingerprint);
        assertFails(409, "Foundation.0041", () -> trustedLogic.removeCertificate(fingerprint));
    }

    @Test
    void disconnectRaisesAnAlertThatTheReconnectFixes() throws Exception {
        String uid = addArray("127.0.0.6").getUID();
        // The host name of the connected array is what the disconnect alert is later matched on.
        String host = awaitState(uid, CONNECTED).getHostName();
        // With updateConnect set, connect false disconnects the array and clears its connect flag.
        // The update result already reports USER_DISCONNECTED.
        TrustedCredentialsGetV1 off = update(uid, "{\"connect\":false,\"updateConnect\":true}");
        assertEquals("CONNECTION_NOT_CONNECTED/USER_DISCONNECTED", state(off));
        assertFalse(trustedLogic.getTrustedCredential(uid).isConnect());
        assertNull(trustedLogic.getSystemWWN("127.0.0.6"));
        // The alert's state is null while it is open. The same AlertV1 object taken from the alert
        // map is checked again after the reconnect, so the change to AUTOFIXED is seen on it.
        AlertV1 alert = findAlert("SYSTEM_DISCONNECTED", host);
        assertNull(alert.getState());
        update(uid, "{\"connect\":true,\"updateConnect\":true}");
        assertTrue(awaitState(uid, CONNECTED).isConnect());
        assertEquals(TPDAlertState.AUTOFIXED, alert.getState());
    }

    @Test
    void saveFlagMovesTheCredentialAndRemoveDisconnects() throws Exception {
        String uid = addArray("127.0.0.7").getUID();
        awaitState(uid, CONNECTED);
        // save false takes the credential out of the lockbox but keeps it in the logic, and the
        // duplicate-address check still counts it.
        update(uid, "{\"save\":false}");
        assertNull(CredentialUtils.getFromLockBox(uid));
        assertFalse(trustedLogic.getTrustedCredential(uid).isSave());
        assertFails(409, "Foundation.0005", () -> addArray("127.0.0.7"));
        // save true puts the credential back in the lockbox, and the list still holds exactly one
        // entry for its UID rather than one saved and one unsaved.
        update(uid, "{\"save\":true}");
        assertNotNull(CredentialUtils.getFromLockBox(uid));
        assertEquals(1, trustedLogic.getTrustedCredentials().stream().filter(c -> c.getUID().equals(uid)).count());
        // After remove, the UID gives 404 and its address maps to no WWN.
        trustedLogic.remove(uid);
        assertFails(404, "Foundation.0010", () -> trustedLogic.getTrustedCredential(uid));
        assertNull(trustedLogic.getSystemWWN("127.0.0.7"));
    }

    @Test
    void maxConnectionsRefusesAndTheHeartbeatReconnectsLater() throws Exception {
        // Waits until no credential is still connecting, so the count below does not change while
        // the limit is being written.
        await(() -> trustedLogic.getTrustedCredentials().stream()
                .noneMatch(c -> "CONNECTION_CONNECTING".equals(c.getConnectionState())));
        // Counts the credentials that hold or are taking a connection. A limit of count + 1 leaves
        // room for exactly one more: with 3 counted, maxNumber=4 lets the first new array connect
        // and refuses the second with MAX_ARRAYS_CONNECTED.
        long connected = trustedLogic.getTrustedCredentials().stream().filter(c -> c.isConnect()
                && c.getConnectionState().matches("CONNECTION_CONNECT(ED|ING)")).count();
        File settings = new File(dataDirectory, "etc/server.properties");
        // writeString without APPEND replaces the settings file. The finally block deletes it, so
        // the limit ends with this block even when an assertion fails.
        Files.writeString(settings.toPath(), "connections.maxNumber=" + (connected + 1) + "\n");
        String refused;
        try {
            awaitState(addArray("127.0.0.8").getUID(), CONNECTED);
            TrustedCredentialsGetV1 over = addArray("127.0.0.9");
            assertEquals("CONNECTION_NOT_CONNECTED/MAX_ARRAYS_CONNECTED", state(over));
            refused = over.getUID();
        } finally {
            Files.delete(settings.toPath());
        }
        // A credential rejected for a wrong password, used below to show that the heartbeat does
        // not try it again.
        String rejected = create(request("127.0.0.10", "Wrong-pw1", "")).getUID();
        awaitState(rejected, "CONNECTION_NOT_CONNECTED/INVALID_CREDENTIALS");
        DeviceAuditLogLogicV1 auditLogic = new DeviceAuditLogLogicV1();
        String admin = loginAdmin();
        // Counts getTclApiEntries for the rejected address before the heartbeat. An equal count
        // afterwards shows that the heartbeat reconnected the refused array without a new attempt
        // on the rejected one.
        int attempts = auditLogic.getTclApiEntries(BASE_URI, admin, "127.0.0.10").size();
        runJob("heartbeat");
        awaitState(refused, CONNECTED);
        assertEquals(attempts, auditLogic.getTclApiEntries(BASE_URI, admin, "127.0.0.10").size());
    }

    @Test
    void connectSavedReconnectsAfterARestart() throws Exception {
        String kept = addArray("127.0.0.11").getUID();
        awaitState(kept, CONNECTED);
        String idle = create(request("127.0.0.12", PASSWORD, ",\"connect\":false")).getUID();
        // Iterates over a copy, because each disconnect changes the library's set of connected
        // IPs.
        for (String ip : new ArrayList<>(TPDApi.getInstance().getConnectedIPs())) {
            TPDApiAdapter.getInstance().disconnect(ip, false, true, "Server stopped");
        }
        // A new logic instance runs connectSaved. Only the credential with connect set is
        // reconnected; the idle one is reported as NO_CONNECTION_ATTEMPT.
        new DeviceTrustedConnectionsLogicV1().connectSaved(sessionLogic);
        awaitState(kept, CONNECTED);
        assertNotNull(trustedLogic.getSystemWWN("127.0.0.11"));
        assertEquals("CONNECTION_NOT_CONNECTED/NO_CONNECTION_ATTEMPT", state(trustedLogic.getTrustedCredential(idle)));
    }

    @Test
    void connectSavedOiuConnectsAndRefreshesTheSources() throws Exception {
        // Both sources are saved straight into the OIU lockbox, one with a wrong password.
        // connectSavedOIU works from there, and oiuState reads the results back from the same
        // place.
        OIUTrustedCredentials source = oiuSource("127.0.0.21", PASSWORD);
        OIUTrustedCredentials refused = oiuSource("127.0.0.22", "Wrong-pw1");
        trustedLogic.connectSavedOIU(sessionLogic);
        // The good source must reach CONNECTED with CACHE_REFRESH_COMPLETED; the other must end
        // NOT_CONNECTED with INVALID_CREDENTIALS.
        await(() -> oiuState(source).equals("CONNECTED/CACHE_REFRESH_COMPLETED"));
        await(() -> oiuState(refused).equals("NOT_CONNECTED/INVALID_CREDENTIALS"));
    }

    @Test
    void bulkUpdateConnectsAndBulkRemoveDeletes() throws Exception {
        String token = loginAdmin();
        List<String> uids = List.of(create(request("127.0.0.13", PASSWORD, ",\"connect\":false")).getUID(),
                create(request("127.0.0.14", PASSWORD, ",\"connect\":false")).getUID());
        // updateConnect makes the wrapper's connect flag apply to every UID in the list. The test
        // expects an empty result from both bulk calls.
        TrustedCredentialsSetWrapperV1 wrapper = new TrustedCredentialsSetWrapperV1();
        wrapper.setUidList(uids);
        wrapper.setConnect(true);
        wrapper.setUpdateConnect(true);
        assertTrue(
                trustedLogic.updateConnections(token, BASE_URI, ADMIN, wrapper, sessionLogic, true, "bulk").isEmpty());
        // Bulk work runs on the logic's threads, so each credential is awaited separately: first
        // until it is connected, then until it is gone.
        for (String uid : uids) {
            await(() -> trustedLogic.getTrustedCredentials().stream()
                    .anyMatch(c -> c.getUID().equals(uid) && c.isConnect() && state(c).equals(CONNECTED)));
        }
        // removeConnections takes a UriInfo built on the credentials path under the base URI.
        assertTrue(trustedLogic.removeConnections(uids, token,
                new ResteasyUriInfo(BASE_URI.resolve("api/v1/credentials")), "bulk").isEmpty());
        for (String uid : uids) {
            await(() -> trustedLogic.getTrustedCredentials().stream().noneMatch(c -> c.getUID().equals(uid)));
        }
        assertNull(trustedLogic.getSystemWWN("127.0.0.13"));
        assertNull(trustedLogic.getSystemWWN("127.0.0.14"));
    }

    @Test
    void connectionMonitorDisconnectsAnArrayWithoutCredential() throws Exception {
        awaitState(addArray("127.0.0.15").getUID(), CONNECTED);
        // This connection goes directly through the adapter for an address that no credential
        // holds. One connectionMonitor beat must drop it and keep the connection that has a
        // credential.
        TPDTrustedCredentials stray = new TPDTrustedCredentials();
        stray.setSystemAddress("127.0.0.16");
        stray.setUserName(ADMIN);
        stray.setPassword(PASSWORD);
        TPDApiAdapter.getInstance().connect(stray, "other", "1", TPDAuthenticationMethod.CLEAR, 0L, null);
        runJob("connectionMonitor");
        assertFalse(TPDApi.getInstance().getConnectedIPs().contains("127.0.0.16"));
        assertTrue(TPDApi.getInstance().getConnectedIPs().contains("127.0.0.15"));
    }

    @Test
    void connectionListenerFollowsLinkEventsAndCredentialFailure() throws Exception {
        String uid = addArray("127.0.0.17").getUID();
        String arrayUID = awaitState(uid, CONNECTED).getArrayUID();
        // The state is checked right after notifyListeners with no wait, so the listener is
        // expected to update the credential during that call.
        TPDApi.getInstance().notifyListeners(l -> l.linkLost("127.0.0.17", arrayUID, "cable pulled"));
        assertEquals("CONNECTION_NOT_CONNECTED/LOST_CONNECTION", state(trustedLogic.getTrustedCredential(uid)));
        // The link-lost alert is matched on its type and on the reason text passed to linkLost.
        AlertV1 alert = findAlert("SYSTEM_LINK_LOST", "cable pulled");
        // A re-established link brings the credential back to CONNECTED and marks the link-lost
        // alert AUTOFIXED.
        TPDApi.getInstance().notifyListeners(l -> l.linkEstablished("127.0.0.17", arrayUID));
        assertEquals(CONNECTED, state(trustedLogic.getTrustedCredential(uid)));
        assertEquals(TPDAlertState.AUTOFIXED, alert.getState());
        // A credential failure sets INVALID_CREDENTIALS and unmaps the WWN, but leaves the connect
        // flag set.
        TPDApi.getInstance()
                .notifyListeners(l -> l.trustedCredentialFailed("127.0.0.17", arrayUID, "password changed"));
        TrustedCredentialsGetV1 failed = trustedLogic.getTrustedCredential(uid);
        assertEquals("CONNECTION_NOT_CONNECTED/INVALID_CREDENTIALS", state(failed));
        assertTrue(failed.isConnect());
        assertNull(trustedLogic.getSystemWWN("127.0.0.17"));
    }

    private static TrustedCredentialsGetV1 create(String json) throws BaseException {
        // Wraps the JSON in JsonActionParameters and creates the credential with the shared
        // session logic.
        return trustedLogic.create(new JsonActionParameters<>(json), sessionLogic);
    }

    private static String request(String address, String password, String more) {
        // Builds a request for the admin user. more is placed before the closing brace, so it must
        // be empty or start with a comma. For example, ",\"connect\":false" gives
        // {"systemAddress":…,"userName":"admin","password":…,"connect":false}.
        return "{\"systemAddress\":\"" + address + "\",\"userName\":\"admin\",\"password\":\"" + password + "\"" + more
                + "}";
    }

    private static TrustedCredentialsGetV1 update(String uid, String json) throws BaseException {
        // Every update goes through the same fixed arguments: the base URI, ADMIN as the user, the
        // shared session logic and "test" as the last argument.
        return trustedLogic.update(BASE_URI, null, ADMIN, uid, new JsonActionParameters<>(json), sessionLogic, true,
                true, "test");
    }

    private static String state(TrustedCredentialsGetV1 credential) {
        // Joins the two states with a slash, for example
        // CONNECTION_NOT_CONNECTED/INVALID_CREDENTIALS, the form in which every expected state is
        // written.
        return credential.getConnectionState() + "/" + credential.getConnectionDetailState();
    }

    /** Awaits the state through the list: a connect briefly takes a saved credential out of the lockbox. */
    private static TrustedCredentialsGetV1 awaitState(String uid, String expected) throws Exception {
        // The one-element array lets the lambda keep the credential it last examined. Because &&
        // skips the assignment for other UIDs and anyMatch stops at the first match, found[0]
        // holds the matching credential once await returns.
        TrustedCredentialsGetV1[] found = new TrustedCredentialsGetV1[1];
        await(() -> trustedLogic.getTrustedCredentials().stream()
                .anyMatch(c -> c.getUID().equals(uid) && state(found[0] = c).equals(expected)));
        return found[0];
    }

    private static OIUTrustedCredentials oiuSource(String address, String password) throws BaseException {
        // Builds an external OIU source with connect set and NOT_CONNECTED/NO_CONNECTION_ATTEMPT,
        // then saves it to the lockbox where connectSavedOIU looks for sources.
        OIUTrustedCredentials source = new OIUTrustedCredentials();
        source.setSystemAddress(address);
        source.setUserName(ADMIN);
        source.setPassword(password);
        source.setOiuArrayType(OIUArrayType.EXTERNAL);
        source.setOiuArrayId("source-" + address);
        source.setConnect(true);
        source.setConnectionState(TPDConnectionState.NOT_CONNECTED);
        source.setConnectionDetailState(TPDConnectionDetailState.NO_CONNECTION_ATTEMPT);
        OIUCredentialUtils.saveInLockBox(source);
        return source;
    }

    private static String oiuState(OIUTrustedCredentials source) throws BaseException {
        // The state is read from the saved copy in the lockbox by UID, not from the source object
        // the test built.
        OIUTrustedCredentials saved = OIUCredentialUtils.getFromLockBox(source.getUID());
        return saved.getConnectionState() + "/" + saved.getConnectionDetailState();
    }

    /** Runs one beat of the logic's periodic job (heartbeat or connection monitor) now. */
    private static void runJob(String fieldName) throws Exception {
        // field.get(null) works only on a static field; the value is cast to Runnable, and one run
        // is one beat of the job.
        Field field = DeviceTrustedConnectionsLogicV1.class.getDeclaredField(fieldName);
        field.setAccessible(true);
        ((Runnable) field.get(null)).run();
    }

    @SuppressWarnings("unchecked")
    private static AlertV1 findAlert(String... parts) throws Exception {
        // Reads the static ALERTS map through reflection and returns the first alert whose
        // toString contains every part. It throws AssertionError naming the parts when none does.
        Field field = AlertCommunicator.class.getDeclaredField("ALERTS");
        field.setAccessible(true);
        return ((Map<String, AlertV1>) field.get(null)).values().stream()
                .filter(a -> Arrays.stream(parts).allMatch(a.toString()::contains)).findFirst()
                .orElseThrow(() -> new AssertionError("no alert with " + Arrays.toString(parts)));
    }
}
