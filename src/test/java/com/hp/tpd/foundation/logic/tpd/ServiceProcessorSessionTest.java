/*
 * The static block sets tpd.platform to sp when the class loads, so every session call here takes
 * the service-processor path. The @BeforeAll method stores an SP admin account, maps it to an
 * array user, and stores that user's array credentials under a lockbox key made of the mapped user
 * and an address. The tests log in as the SP admin, then check the stored password's rehash,
 * session clones, and the systems, domains and permissions each array gives through its mapped
 * array user. Wrong passwords, unknown accounts and a system login from a non-local address all
 * fail with the same 401 code.
 */
package com.hp.tpd.foundation.logic.tpd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.tpd.foundation.FoundationTestSupport;
import com.hp.tpd.foundation.intercomm.SessionCommunicator;
import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.converters.JsonActionParameters;
import com.hp.tpd.share.lockbox.LockBoxFactory;
import com.hp.tpd.share.sp.SPLockboxUtils;
import com.hp.tpd.share.sp.SPTPDTrustedCredentials;
import com.tpd.inform.data.base.TPDBaseObject;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.codec.digest.Crypt;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Service-processor logins (tpd.platform=sp, set for this JVM): SP accounts checked against their
 * crypt(3) password in the lockbox (an MD5 one stored again after a good login), sessions that get the arrays of the mapped array user.
 */
class ServiceProcessorSessionTest extends FoundationTestSupport {

    /**
     * Password of the SP admin account; it is used both for setup and for every login that should
     * succeed.
     */
    private static final String SP_PASSWORD = "Sp-admin-pw1";

    static {
        // A static initializer runs before the @BeforeAll method and before any test, so the
        // platform setting is in place from the first session call.
        System.setProperty("tpd.platform", "sp");
    }

    @BeforeAll
    static void setUpServiceProcessorAccount() throws Exception {
        // Stores the SP account first, then the mapping from its name to the array user, then that
        // user's credentials for the first array.
        SPLockboxUtils.saveSPCredentialsInLockBox("admin", SP_PASSWORD);
        LockBoxFactory.getInstance("lockbox").put("sp.mappeduser.admin", "alice");
        mapOn("127.0.0.2", "alice", "Alice-pw1");
    }

    /** Maps the array user on the array at the address for the SP admin's mapped user, alice. */
    private static void mapOn(String address, String userName, String password) throws Exception {
        // The lockbox key always uses the fixed mapped-user segment plus the address, so userName
        // chooses only which array user is stored for that address.
        SPTPDTrustedCredentials credentials = new SPTPDTrustedCredentials();
        credentials.setUserName(userName);
        credentials.setPassword(password);
        LockBoxFactory.getInstance("lockbox").put("sp.arraycredentials.alice." + address, credentials);
    }

    private static String create(String json, String clientIp) throws BaseException {
        // Creates a session with a US locale and the given client IP, which decides whether the
        // system login below is accepted.
        return sessionLogic.create(BASE_URI, new JsonActionParameters<>(json), List.of(Locale.US), clientIp);
    }

    @Test
    void spAccountLogsInWithItsCryptPasswordAndGetsTheMappedUsersArrays() throws Exception {
        // Replaces the stored password with an MD5 crypt value ($1$ prefix). After a good login
        // the stored value starts with $6$, the SHA-512 crypt form, and a second login against the
        // new value must still pass.
        LockBoxFactory.getInstance("lockbox").put("sp.password.admin", Crypt.crypt(SP_PASSWORD, "$1$md5salt"));
        String wwn = connect("127.0.0.2");
        String token = login("admin", SP_PASSWORD, true);
        assertTrue(SPLockboxUtils.getSPCredentialsFromLockBox("admin").startsWith("$6$"));
        sessionLogic.checkIfValid(login("admin", SP_PASSWORD, true));
        sessionLogic.checkIfValid(token);
        assertTrue(sessionLogic.isLocalAdmin(token));
        // The session reaches both the mapped array and the service processor's own UID.
        assertTrue(sessionLogic.getAccessibleSystems(token, true)
                .containsAll(Set.of(wwn, TPDBaseObject.getServiceProcessorUid())));
        // Domains and rights come from the mapped array user: CREATE_VOLUME is granted on the
        // array, but CREATE_USER is not.
        assertEquals(Set.of("finance", "hr"), sessionLogic.getAccessibleDomains(token, wwn));
        assertTrue(sessionLogic.getAuthorizedSystems(token, "CREATE_VOLUME").contains(wwn));
        assertFalse(sessionLogic.getAuthorizedSystems(token, "CREATE_USER").contains(wwn));

        // A session created from sourceToken gets a new token but keeps the same user name and the
        // same accessible arrays.
        String clone = create("{\"sourceToken\":\"" + token + "\"}", "127.0.0.1");
        assertNotEquals(token, clone);
        assertEquals("admin", sessionLogic.getCredentials(clone).getUserName());
        assertTrue(sessionLogic.getAccessibleSystems(clone, false).contains(wwn));

        // A wrong password and an unknown account fail with the same 401 code.
        assertFails(401, "ServiceSupport.2024", () -> login("admin", "Wrong-pw1", true));
        assertFails(401, "ServiceSupport.2024", () -> login("mallory", SP_PASSWORD, true));
        String system = "{\"userName\":\"system\",\"adminLogin\":true,\"password\":\""
                + SessionCommunicator.getInternalLocalAmdinPwd() + "\"}";
        sessionLogic.checkIfValid(create(system, "127.0.0.1"));
        assertFails(401, "ServiceSupport.2024", () -> create(system, "0.0.0.0"));
    }

    @Test
    void arraysReachSpSessionsThroughTheMappedUser() throws Exception {
        String token = login("admin", SP_PASSWORD, true);
        // An array connected at an address with no stored mapping is not accessible to the
        // session.
        String unmapped = connect("127.0.0.3");
        assertFalse(sessionLogic.getAccessibleSystems(token, false).contains(unmapped));
        mapOn("127.0.0.3", "alice", "Alice-pw1");
        // After the mapping is stored, refreshPermissions for that system adds it both to the
        // session's selected systems and to its accessible ones.
        sessionLogic.refreshPermissions(BASE_URI, token, unmapped);
        assertTrue(sessionLogic.getSessionContext(token).getSelectedSystems().contains(unmapped));
        assertTrue(sessionLogic.getAccessibleSystems(token, true).contains(unmapped));

        // Mapping before the connect makes the array accessible with no refresh call; it is
        // awaited because the connect finishes asynchronously.
        mapOn("127.0.0.4", "alice", "Alice-pw1");
        String mapped = connect("127.0.0.4");
        await(() -> sessionLogic.getAccessibleSystems(token, true).contains(mapped));
        assertEquals(Set.of("finance", "hr"), sessionLogic.getAccessibleDomains(token, mapped));

        // each array gets the permission of the user mapped on it
        mapOn("127.0.0.5", "bob", "Bob-pw1!");
        // This address is mapped to a different array user, so after both refreshes CREATE_VOLUME
        // covers the first array but not this one. The assertion message prints the whole set.
        String browsed = connect("127.0.0.5");
        await(() -> sessionLogic.getAccessibleSystems(token, true).contains(browsed));
        sessionLogic.refreshPermissions(BASE_URI, token, mapped);
        sessionLogic.refreshPermissions(BASE_URI, token, browsed);
        Set<String> editable = sessionLogic.getAuthorizedSystems(token, "CREATE_VOLUME");
        assertTrue(editable.contains(mapped) && !editable.contains(browsed), editable.toString());
    }
}
