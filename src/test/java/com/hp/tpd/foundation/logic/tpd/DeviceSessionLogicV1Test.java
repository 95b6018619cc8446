/*
 * Drives DeviceSessionLogicV1 through the shared sessionLogic and FoundationTestSupport helpers:
 * login returns a token, and every later check takes that token. The local admin sees only the
 * GLOBAL-ALL marker and is refused domain and license queries. Array users get systems from
 * connected arrays, domains per WWN and rights per operation name. Further tests fire array events
 * and check how each session's systems, selection and credentials change. The one ordered test
 * runs first, while no array is connected yet.
 */
package com.hp.tpd.foundation.logic.tpd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.tpd.foundation.FoundationTestSupport;
import com.hp.tpd.foundation.web.v1.model.session.SessionContextV1;
import com.hp.tpd.foundation.web.v1.model.session.SessionInfoV1;
import com.hp.tpd.foundation.web.v1.model.trusted.TrustedCredentialsGetV1;
import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.converters.JsonActionParameters;
import com.tpd.inform.api.TPDApi;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Log in and out, the session list, session checks, access to systems and domains, and the array
 * events that change sessions, through DeviceSessionLogicV1 over the stand-in arrays. Each test
 * connects its own 127.0.0.x arrays; array users get every connected array.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DeviceSessionLogicV1Test extends FoundationTestSupport {

    /**
     * Domains alice is expected to get on each array, both from the per-array map and from the
     * single-array query.
     */
    private static final Set<String> ALICE_DOMAINS = Set.of("finance", "hr");

    /** Adds the array, waits until it is connected and returns its WWN. */
    private static String create(String json) throws BaseException {
        // Creates a session from raw JSON with the US locale and client IP 127.0.0.1. The result
        // is used as a session token, for example for clones and short timeouts.
        return sessionLogic.create(BASE_URI, new JsonActionParameters<>(json), List.of(Locale.US), "127.0.0.1");
    }

    private static void select(String token, String json) throws BaseException {
        // Applies a JSON context change such as selectedSystems to the token's session; refusals
        // come back as BaseException.
        sessionLogic.updateSessionContext(token, new JsonActionParameters<>(json));
    }

    @Test
    @Order(1)
    void arrayUserNeedsAConnectedArray() {
        // With no array connected, an array user's login is refused with 503 Foundation.0043.
        assertFails(503, "Foundation.0043", () -> login("alice", "Alice-pw1", false));
    }

    @Test
    void localAdminLogsInAndAWrongPasswordIsRefused() throws Exception {
        String token = loginAdmin();
        sessionLogic.checkIfValid(token);
        assertTrue(sessionLogic.isLocalAdmin(token));
        assertEquals(ADMIN, sessionLogic.getCredentials(token).getUserName());
        // The first requested locale wins (GERMANY), and an empty list falls back to US.
        assertEquals(Locale.GERMANY, sessionLogic.getAppLocale(List.of(Locale.GERMANY, Locale.US)).getLocale());
        assertEquals(Locale.US, sessionLogic.getAppLocale(List.of()).getLocale());
        assertTrue(sessionLogic.getSessionContext(token).isLocalAdmin());
        // The admin's systems are just "GLOBAL-ALL", which is also authorized for MODIFY_SYSTEM.
        // Yet asking whether it is accessible, or for domains or licensed systems, gives 403
        // Foundation.0019.
        assertEquals(List.of("GLOBAL-ALL"), sessionLogic.getAccessibleSystems(token, true));
        assertEquals(Set.of("GLOBAL-ALL"), sessionLogic.getAuthorizedSystems(token, "MODIFY_SYSTEM"));
        assertFails(403, "Foundation.0019", () -> sessionLogic.isSystemAccessible(token, "GLOBAL-ALL", false));
        assertFails(403, "Foundation.0019", () -> sessionLogic.getAccessibleDomains(token));
        assertFails(403, "Foundation.0019", () -> sessionLogic.getLicensedSelectedSystems(token, "REPLICATION"));
        // A wrong password with adminLogin true gives 401 Foundation.0001.
        assertFails(401, "Foundation.0001", () -> login(ADMIN, "Wrong-pw1!", true));
    }

    @Test
    void arrayUserGetsTheSystemsAndDomainsTheArrayGrants() throws Exception {
        String wwn = connect("127.0.0.2");
        String alice = login("alice", "Alice-pw1", false);
        assertFalse(sessionLogic.isLocalAdmin(alice));
        // The connected array's WWN joins alice's systems, and the count equals the list length.
        assertTrue(sessionLogic.getAccessibleSystems(alice, true).contains(wwn));
        assertEquals(sessionLogic.getAccessibleSystems(alice, true).size(),
                sessionLogic.getAccessibleSystemsCount(alice));
        sessionLogic.isSystemAccessible(alice, wwn, true);
        // A WWN of no connected array is refused with 403.
        assertFails(403, null, () -> sessionLogic.isSystemAccessible(alice, "3000000000000000", false));
        assertEquals(ALICE_DOMAINS, sessionLogic.getAccessibleDomains(alice).get(wwn));
        assertEquals(ALICE_DOMAINS, sessionLogic.getAccessibleDomains(alice, wwn));
        sessionLogic.isDomainAccessible(alice, wwn, "hr");
        // A null domain is refused for alice, who holds named domains.
        assertFails(403, null, () -> sessionLogic.isDomainAccessible(alice, wwn, null));
        // Rights depend on the operation: CREATE_VOLUME is granted and CREATE_USER is not;
        // DELETE_VOLUME covers both domains and MODIFY_SYSTEM covers none.
        assertTrue(sessionLogic.getAuthorizedSystems(alice, "CREATE_VOLUME").contains(wwn));
        assertFalse(sessionLogic.getAuthorizedSystems(alice, "CREATE_USER").contains(wwn));
        assertEquals(ALICE_DOMAINS, sessionLogic.getAuthorizedDomains(alice, wwn, "DELETE_VOLUME"));
        assertEquals(Set.of(), sessionLogic.getAuthorizedDomains(alice, wwn, "MODIFY_SYSTEM"));
        // An unknown operation name is 404, not an empty set.
        assertFails(404, null, () -> sessionLogic.getAuthorizedSystems(alice, "NO_SUCH_OPERATION"));
        assertEquals(Set.of(), sessionLogic.getLicensedSelectedSystems(alice, "REPLICATION"));

        String bob = login("bob", "Bob-pw1!", false);
        // bob has no named domains, so his set is the single "DOMAIN_###_NONE" marker, and a null
        // domain is accepted for him.
        assertEquals(Set.of("DOMAIN_###_NONE"), sessionLogic.getAccessibleDomains(bob, wwn));
        sessionLogic.isDomainAccessible(bob, wwn, null);
        assertEquals(Set.of("DOMAIN_###_NONE"), sessionLogic.getAuthorizedDomains(bob, wwn, "GET_SYSTEM"));
        assertFalse(sessionLogic.getAuthorizedSystems(bob, "CREATE_VOLUME").contains(wwn));
    }

    @Test
    void userNoArrayAcceptsIsRefused() throws Exception {
        connect("127.0.0.3");
        // The array refuses the password, giving 401 Foundation.0048 with Foundation.0001 as the
        // second extended message.
        BaseException e = assertFails(401, "Foundation.0048", () -> login("alice", "Wrong-pw1", false));
        assertEquals("Foundation.0001", e.getExtendedErrorMessages().getMessages().get(1).getMessageId());
    }

    @Test
    void cloneTakesUserAndContextFromTheSourceToken() throws Exception {
        String wwn = connect("127.0.0.4");
        String alice = login("alice", "Alice-pw1", false);
        // A clone through sourceToken copies the user name and password, takes its own
        // sessionTimeout of 5 and gets a new context id.
        String clone = create("{\"sourceToken\":\"" + alice + "\",\"sessionTimeout\":5}");
        assertNotEquals(alice, clone);
        assertEquals("alice", sessionLogic.getCredentials(clone).getUserName());
        assertEquals("Alice-pw1", sessionLogic.getCredentials(clone).getPassword());
        assertEquals(5, sessionLogic.getSessionContext(clone).getSessionTimeout());
        assertNotEquals(sessionLogic.getSessionContext(alice).getId(), sessionLogic.getSessionContext(clone).getId());
        sessionLogic.isDomainAccessible(clone, wwn, "finance");
        // Removing the source session leaves the clone valid.
        sessionLogic.remove(BASE_URI, alice);
        sessionLogic.checkIfValid(clone);

        String admin = loginAdmin();
        // For an admin source, the given password is ignored and the clone is the local admin too.
        String adminClone = create("{\"sourceToken\":\"" + admin + "\",\"password\":\"ignored\"}");
        // The list holds at least the admin session and its clone.
        assertTrue(sessionLogic.getSessionInfo(BASE_URI, admin).size() >= 2);
        sessionLogic.checkIfValid(adminClone);
        assertTrue(sessionLogic.isLocalAdmin(adminClone));
        // An unknown source token is refused with 401 Foundation.0004.
        assertFails(401, "Foundation.0004", () -> create("{\"sourceToken\":\"no-such-token\"}"));
    }

    @Test
    void selectionMustBeAccessibleAndNotEmpty() throws Exception {
        String first = connect("127.0.0.5");
        String second = connect("127.0.0.6");
        String alice = login("alice", "Alice-pw1", false);
        // The US locale passed by create gives the locale string "en-US".
        assertEquals("en-US", sessionLogic.getSessionContext(alice).getLocale());
        assertTrue(sessionLogic.getSessionContext(alice).getAvailableSystems().containsAll(Set.of(first, second)));
        // An empty list or a missing key gives 400 Foundation.0003. A list holding one unknown WWN
        // is refused with 403 as a whole.
        assertFails(400, "Foundation.0003", () -> select(alice, "{\"selectedSystems\":[]}"));
        assertFails(400, "Foundation.0003", () -> select(alice, "{}"));
        assertFails(403, null, () -> select(alice, "{\"selectedSystems\":[\"" + first + "\",\"3000000000000000\"]}"));

        select(alice, "{\"selectedSystems\":[\"" + first + "\"]}");
        // Once only the first system is selected, queries that need selection return just it, with
        // domains only for it. second stays accessible without selection (false) but is refused
        // with 403 when selection is required (true).
        assertEquals(List.of(first), sessionLogic.getAccessibleSystems(alice, true));
        assertEquals(Set.of(first), sessionLogic.getAccessibleDomains(alice).keySet());
        assertEquals(Set.of(), sessionLogic.getAccessibleDomains(alice, second));
        sessionLogic.isSystemAccessible(alice, second, false);
        assertFails(403, null, () -> sessionLogic.isSystemAccessible(alice, second, true));
        assertFails(403, null, () -> sessionLogic.isDomainAccessible(alice, second, "hr"));
        assertFalse(sessionLogic.getAuthorizedSystems(alice, "GET_SYSTEM").contains(second));
    }

    @Test
    void sessionListIsForTheLocalAdminOnly() throws Exception {
        connect("127.0.0.7");
        String admin = loginAdmin();
        String bob = login("bob", "Bob-pw1!", false);
        String bobId = sessionLogic.getSessionContext(bob).getId();
        List<SessionInfoV1> sessions = sessionLogic.getSessionInfo(BASE_URI, admin);
        assertTrue(sessions.stream().anyMatch(s -> bobId.equals(s.getId()) && "bob".equals(s.getUserName())));
        SessionInfoV1 info = sessionLogic.getSessionInfo(BASE_URI, admin, bobId);
        assertEquals("bob", info.getUserName());
        assertEquals("127.0.0.1", info.getClientIP());
        assertFalse(info.isLocalAdmin());
        assertFails(403, "Foundation.0020", () -> sessionLogic.getSessionInfo(BASE_URI, bob));
        assertFails(403, "Foundation.0020", () -> sessionLogic.getSessionInfo(BASE_URI, bob, bobId));
        assertFails(403, null, () -> sessionLogic.getSessionInfo(BASE_URI, admin, "no-such-id"));
        // The creation date is never later than now.
        assertFalse(sessionLogic.getCreationDate(bob).after(Calendar.getInstance()));
    }

    @Test
    void logoutMakesTheTokenInvalid() throws Exception {
        String admin = loginAdmin();
        SessionContextV1 context = sessionLogic.getSessionContext(admin);
        sessionLogic.remove(BASE_URI, admin);
        assertFails(401, null, () -> sessionLogic.checkIfValid(admin));
        // Once the session is removed, setting its context gives 401 Foundation.0004, and every
        // later call, including a second remove, gives 401.
        assertFails(401, "Foundation.0004", () -> DeviceSessionLogicV1.getLogicData().setSessionContext(admin, context));
        assertFails(401, null, () -> sessionLogic.getSessionContext(admin));
        assertFails(401, null, () -> sessionLogic.getCredentials(admin));
        assertFails(401, null, () -> sessionLogic.remove(BASE_URI, admin));
    }

    @Test
    void timeoutWatcherRemovesExpiredSessionsOnly() throws Exception {
        // This session's timeout is 1. Once both start dates are moved two minutes back, it
        // expires, while the session from loginAdmin keeps its default timeout and does not.
        String expiring = create("{\"userName\":\"admin\",\"password\":\"Admin-pw1!\",\"adminLogin\":true,"
                + "\"sessionTimeout\":1}");
        String lasting = loginAdmin();
        DeviceSessionLogicData data = (DeviceSessionLogicData) DeviceSessionLogicV1.getLogicData();
        Calendar twoMinutesAgo = Calendar.getInstance();
        twoMinutesAgo.add(Calendar.MINUTE, -2);
        data.setStartDate(expiring, twoMinutesAgo);
        data.setStartDate(lasting, twoMinutesAgo);
        // Runs the timeout job directly on this thread, so the expiry check follows at once.
        data.new SessionTimeoutJob().run();
        assertFails(401, "Foundation.0004", () -> sessionLogic.checkIfValid(expiring));
        sessionLogic.checkIfValid(lasting);
    }

    @Test
    void arrayEventsChangeTheSessions() throws Exception {
        String first = connect("127.0.0.8");
        String alice = login("alice", "Alice-pw1", false);
        String bob = login("bob", "Bob-pw1!", false);
        String second = connect("127.0.0.9");
        // Sessions take up the new array asynchronously, so the test waits until both users see
        // it.
        await(() -> sessionLogic.getAccessibleSystems(alice, true).contains(second)
                && sessionLogic.getAccessibleSystems(bob, true).contains(second));

        // With false, removal only drops the array from the selection: it stays accessible without
        // selection, and selectArrayInAllSessionContexts selects it again.
        sessionLogic.removeArrayFromSessionContexts(second, "127.0.0.9", false, "test");
        assertFalse(sessionLogic.getAccessibleSystems(alice, true).contains(second));
        assertTrue(sessionLogic.getAccessibleSystems(alice, false).contains(second));
        sessionLogic.selectArrayInAllSessionContexts(second, "127.0.0.9");
        assertTrue(sessionLogic.getAccessibleSystems(alice, true).contains(second));

        // A password change event updates only alice's stored password, leaving bob's as it was.
        TPDApi.getInstance().notifyListeners(listener -> listener.userPasswordChanged("alice", "Alice-pw2"));
        assertEquals("Alice-pw2", sessionLogic.getCredentials(alice).getPassword());
        assertEquals("Bob-pw1!", sessionLogic.getCredentials(bob).getPassword());

        // A failed login for alice on the second array drops it from her systems and her
        // selection, while bob keeps it.
        TPDApi.getInstance().notifyListeners(listener -> listener.userLoginFailed("127.0.0.9", second, "alice"));
        assertFalse(sessionLogic.getAccessibleSystems(alice, false).contains(second));
        assertFalse(sessionLogic.getSessionContext(alice).getSelectedSystems().contains(second));
        assertTrue(sessionLogic.getAccessibleSystems(bob, true).contains(second));

        // Disconnecting the trusted credential drops the first array from every user session and
        // selection; reconnecting gives it back, as bob's check shows.
        sessionLogic.trustedCredentialDisconnected(first, "127.0.0.8", true, "test");
        assertFalse(sessionLogic.getAccessibleSystems(alice, false).contains(first));
        assertFalse(sessionLogic.getAccessibleSystems(bob, false).contains(first));
        assertFalse(sessionLogic.getSessionContext(bob).getSelectedSystems().contains(first));
        sessionLogic.trustedCredentialConnected(first);
        assertTrue(sessionLogic.getAccessibleSystems(bob, false).contains(first));
    }
}
