/*
 * Acts as the host for a command-line start: on first start it stores the admin name, the admin
 * password and a random audit challenge in the lockbox, then builds the session,
 * trusted-connection and audit logic by reflection. It reconnects the saved connections, logs in
 * as local admin, and adds one trusted credential per array triple, polling each until it stops
 * connecting. If an array was given, it logs in as the first array's user and prints that user's
 * systems and domains. It then prints the audit and per-array TCL API entries with the admin token
 * and removes every session it opened.
 */
import com.hp.tpd.foundation.audit.AuditEntry;
import com.hp.tpd.foundation.logic.LogicUtil;
import com.hp.tpd.foundation.logic.interfaces.AuditLogLogic;
import com.hp.tpd.foundation.logic.interfaces.SessionLogic;
import com.hp.tpd.foundation.logic.interfaces.TrustedConnectionsLogic;
import com.hp.tpd.foundation.web.v1.model.tclapi.TclApiEntryV1;
import com.hp.tpd.foundation.web.v1.model.trusted.TrustedCredentialsGetV1;
import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.converters.JsonActionParameters;
import com.hp.tpd.share.lockbox.LockBox;
import com.hp.tpd.share.lockbox.LockBoxFactory;

import java.net.URI;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

/**
 * Does the host server's part for a start from the command line: prepares the lockbox on first
 * start, creates the logic modules by name as the server's module loader does, reconnects the saved
 * arrays, then adds the given arrays, logs in as the first array user and shows what it may see.
 *
 * Usage: FoundationHost data-dir admin admin-password [array-address array-user array-password]...
 */
public class FoundationHost {

    private static final String LOGIC_PACKAGE = "com.hp.tpd.foundation.logic.tpd.";

    public static void main(String[] args) throws Exception {
        // Arguments are three fixed values plus whole triples: 6 arguments mean one array and 9
        // mean two, while 5 or 7 are rejected with exit code 2.
        if (args.length < 3 || (args.length - 3) % 3 != 0) {
            System.err.println("Usage: FoundationHost <data-dir> <admin> <admin-password>"
                    + " [<array-address> <array-user> <array-password>]...");
            System.exit(2);
        }
        // The data directory is set as a system property before run, so it is in place before the
        // lockbox is opened or any module is created.
        System.setProperty("tpd.data.dir", args[0]);
        try {
            run(args);
        } catch (BaseException e) {
            System.err.println("Failed: " + e.getMessage());
            System.exit(1);
        }
        System.exit(0);
    }

    private static void run(String[] args) throws Exception {
        LockBox<String> lockBox = LockBoxFactory.getInstance("lockbox");
        // A missing audit challenge marks a first start; the admin name and password are checked
        // before anything is put into the lockbox.
        if (lockBox.get("local_audit_challenge") == null) {
            LogicUtil.validateAdminUsername(args[1]);
            LogicUtil.validateCredential(args[2]);
            byte[] challenge = new byte[32];
            new SecureRandom().nextBytes(challenge);
            lockBox.put("localadmin.name", args[1]);
            lockBox.put("localadmin.password", args[2]);
            lockBox.put("local_audit_challenge", Base64.getEncoder().encodeToString(challenge));
        }

        // Module classes are found by name as LOGIC_PACKAGE + prepend + name, so a prepend of
        // "Device" turns "SessionLogicV1" into
        // com.hp.tpd.foundation.logic.tpd.DeviceSessionLogicV1.
        String prepend = LogicUtil.getLogicPrependers().get("Prepend");
        SessionLogic sessionLogic = (SessionLogic) create(prepend, "SessionLogicV1");
        TrustedConnectionsLogic trustedLogic = (TrustedConnectionsLogic) create(prepend, "TrustedConnectionsLogicV1");
        AuditLogLogic auditLogic = (AuditLogLogic) create(prepend, "AuditLogLogicV1");
        // The certificate handler is initialized before the saved and saved-OIU connections are
        // reconnected, and both reconnect calls get the session logic.
        trustedLogic.initializeCertificateHandler();
        trustedLogic.connectSaved(sessionLogic);
        trustedLogic.connectSavedOIU(sessionLogic);

        URI baseURI = new URI("http://localhost:8080/");
        List<Locale> locales = List.of(Locale.US);
        String adminToken = sessionLogic.create(baseURI, new JsonActionParameters<>(
                login(args[1], args[2], true)), locales, "127.0.0.1");
        System.out.println("Local admin logged in");

        for (int i = 3; i < args.length; i += 3) {
            TrustedCredentialsGetV1 credential = trustedLogic.create(new JsonActionParameters<>(
                    "{\"systemAddress\":\"" + args[i] + "\",\"userName\":\"" + args[i + 1]
                            + "\",\"password\":\"" + args[i + 2] + "\"}"), sessionLogic);
            String state = credential.getConnectionState();
            // Polls once a second for at most 30 tries while the state is CONNECTION_CONNECTING;
            // the first other state ends the wait, and after 30 tries the state printed may still
            // be connecting.
            for (int wait = 0; wait < 30 && "CONNECTION_CONNECTING".equals(state); wait++) {
                Thread.sleep(1000);
                state = trustedLogic.getTrustedCredential(credential.getApiObject().getUID()).getConnectionState();
            }
            System.out.println("Array " + args[i] + ": " + state);
        }

        // Every session opened here is collected so the loop at the end can remove each of them.
        List<String> tokens = new ArrayList<>();
        tokens.add(adminToken);
        // More than three arguments means at least one triple, so args[4] and args[5] are the
        // first array's user and password, sent with adminLogin false.
        if (args.length > 3) {
            String userToken = sessionLogic.create(baseURI, new JsonActionParameters<>(
                    login(args[4], args[5], false)), locales, "127.0.0.1");
            tokens.add(userToken);
            System.out.println("Array user " + args[4] + " logged in");
            System.out.println("Systems: " + sessionLogic.getAccessibleSystems(userToken, false));
            System.out.println("Domains: " + sessionLogic.getAccessibleDomains(userToken));
        }

        System.out.println("Audit entries:");
        for (AuditEntry entry : auditLogic.getEntries(baseURI, adminToken)) {
            System.out.println("  " + entry.getOperation() + " " + entry.getObjectType() + " "
                    + entry.getUser() + " " + entry.getResult() + " " + entry.getMsg());
        }
        // TCL API entries are read separately for each array address given, always with the admin
        // token.
        for (int i = 3; i < args.length; i += 3) {
            for (TclApiEntryV1 entry : auditLogic.getTclApiEntries(baseURI, adminToken, args[i])) {
                System.out.println("  " + entry.getSystemIpAddress() + " " + entry.getUserName() + " "
                        + entry.getMessage());
            }
        }
        for (String token : tokens) {
            sessionLogic.remove(baseURI, token);
        }
        System.out.println("Logged out");
    }

    /**
     * The class needs a no-argument constructor; otherwise a ReflectiveOperationException ends the
     * run.
     */
    private static Object create(String prepend, String name) throws ReflectiveOperationException {
        return Class.forName(LOGIC_PACKAGE + prepend + name).getDeclaredConstructor().newInstance();
    }

    /**
     * With ("admin", "pw", true) this builds
     * {"userName":"admin","password":"pw","adminLogin":true}; adminLogin is written as a bare JSON
     * boolean.
     */
    private static String login(String user, String password, boolean adminLogin) {
        return "{\"userName\":\"" + user + "\",\"password\":\"" + password + "\",\"adminLogin\":"
                + adminLogin + "}";
    }
}
