package com.hp.tpd.foundation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.fail;

import com.hp.tpd.foundation.logic.tpd.DeviceSessionLogicV1;
import com.hp.tpd.foundation.logic.tpd.DeviceTrustedConnectionsLogicV1;
import com.hp.tpd.foundation.web.v1.model.trusted.TrustedCredentialsGetV1;
import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.converters.JsonActionParameters;
import com.hp.tpd.share.lockbox.LockBox;
import com.hp.tpd.share.lockbox.LockBoxFactory;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.function.Executable;

/**
 * Sets up what the host server sets up before the logic modules run: a fresh data directory, the
 * stand-in arrays' accounts, the local admin and the local audit challenge in the lockbox. Each test
 * class runs in its own JVM (Surefire reuseForks=false), so the modules' static state starts empty.
 */
public abstract class FoundationTestSupport {

    protected static final String ADMIN = "admin";
    protected static final String ADMIN_PASSWORD = "Admin-pw1!";
    protected static final String CHALLENGE = "test-challenge";
    protected static final URI BASE_URI = URI.create("http://localhost:8080/");

    protected static File dataDirectory;
    protected static DeviceSessionLogicV1 sessionLogic;
    protected static DeviceTrustedConnectionsLogicV1 trustedLogic;

    @BeforeAll
    static void setUpDataDirectory() throws Exception {
        // A new temp directory for every test class, so files from one class never reach another.
        dataDirectory = Files.createTempDirectory("foundation-test").toFile();
        // Set before the lockbox and the logic modules are created below. Anything they read from
        // tpd.data.dir then sees the temp directory.
        System.setProperty("tpd.data.dir", dataDirectory.getPath());
        File etc = new File(dataDirectory, "etc");
        etc.mkdirs();
        // One account per line. addArray logs in with the admin password, and the certificate test
        // logs in bob with his.
        Files.writeString(new File(etc, "arrays.properties").toPath(),
                "user.admin=Secret-pw1,super\nuser.alice=Alice-pw1,edit,finance,hr\nuser.bob=Bob-pw1!,browse\n");
        LockBox<String> lockBox = LockBoxFactory.getInstance("lockbox");
        // loginAdmin logs in with these two values.
        lockBox.put("localadmin.name", ADMIN);
        lockBox.put("localadmin.password", ADMIN_PASSWORD);
        // addEntry only accepts an entry that carries this exact value.
        lockBox.put("local_audit_challenge", CHALLENGE);
        sessionLogic = new DeviceSessionLogicV1();
        trustedLogic = new DeviceTrustedConnectionsLogicV1();
    }

    /** Logs in through the session logic as the REST resource does and returns the token. */
    protected static String login(String user, String password, boolean adminLogin) throws BaseException {
        // The JSON is built by concatenation, so user and password must not contain a quote or a
        // backslash.
        return sessionLogic.create(BASE_URI, new JsonActionParameters<>("{\"userName\":\"" + user
                + "\",\"password\":\"" + password + "\",\"adminLogin\":" + adminLogin + "}"),
                List.of(Locale.US), "127.0.0.1");
    }

    protected static String loginAdmin() throws BaseException {
        return login(ADMIN, ADMIN_PASSWORD, true);
    }

    /** Adds the stand-in array at the address as a trusted connection with its super user. */
    protected static TrustedCredentialsGetV1 addArray(String address) throws BaseException {
        // Same concatenation rule for the address. The credentials are the admin line of
        // arrays.properties.
        return trustedLogic.create(new JsonActionParameters<>("{\"systemAddress\":\"" + address
                + "\",\"userName\":\"admin\",\"password\":\"Secret-pw1\"}"), sessionLogic);
    }

    /** Adds the array as {@link #addArray} does, waits until it is connected and returns its system UID. */
    protected static String connect(String address) throws Exception {
        String uid = addArray(address).getUID();
        // Looks up by the trusted-credential UID and waits for the string built by
        // getConnectionState.
        await(() -> "CONNECTION_CONNECTED".equals(trustedLogic.getTrustedCredential(uid).getConnectionState()));
        // Returns the array's own UID, not the UID used for the lookup above.
        return trustedLogic.getTrustedCredential(uid).getArrayUID();
    }

    /** Waits up to 20 s for the condition, which background threads make true. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // 200 tries with 100 ms pauses, so at most about 20 s plus the time the condition takes.
        for (int i = 0; i < 200; i++) {
            if (condition.call()) {
                return;
            }
            Thread.sleep(100);
        }
        fail("condition not met within 20 s");
    }

    /** Asserts the call fails with the status and, when given, the first extended message id. */
    protected static BaseException assertFails(int status, String messageId, Executable call) {
        BaseException e = assertThrows(BaseException.class, call);
        assertEquals(status, e.getHttpStatusCode(), e.getMessage());
        // A null messageId checks the status only.
        if (messageId != null) {
            assertEquals(messageId, e.getExtendedErrorMessage().getMessageId());
        }
        return e;
    }
}
