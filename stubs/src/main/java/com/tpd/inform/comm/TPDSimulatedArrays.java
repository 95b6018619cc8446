/* Stand-in for the missing array client library (com.tpd.inform): the simulated arrays served at loopback addresses. */
package com.tpd.inform.comm;

import com.tpd.inform.api.TPDAuthenticationMethod;
import com.tpd.inform.data.array.TPDStorageArray;
import com.tpd.inform.data.comm.TPDCertificate;
import com.tpd.inform.data.exception.TPDException;
import com.tpd.inform.data.user.TPDDomain;
import com.tpd.inform.data.user.TPDStaticRole;
import com.tpd.inform.util.TPDDirUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * The simulated storage arrays: one answers, in process, at every IPv4 loopback address
 * (127.x.y.z, "localhost"). Identity (WWN, serial, name, model, version) is computed from the
 * address; each array has a self-signed certificate made once and kept in
 * &lt;data&gt;/etc/simulated-arrays.p12; the accounts of all arrays come from
 * &lt;data&gt;/etc/arrays.properties:
 * <pre>
 * user.&lt;name&gt;=&lt;password&gt;,&lt;browse|edit|super&gt;[,&lt;domain&gt;...]   (no domain: domain id 0)
 * array.&lt;ip&gt;.federation=&lt;name&gt;                                   (optional)
 * </pre>
 * Logins and disconnects are recorded in the TCL API audit file as "[date] [ip (serial)] [user] message".
 */
public final class TPDSimulatedArrays {

    /** An account of the simulated arrays. */
    public record Account(String password, TPDStaticRole role, List<String> domains) {
    }

    private static final Logger logger = Logger.getLogger(TPDSimulatedArrays.class.getName());

    private static final String ACCOUNTS_FILE = "etc/arrays.properties";
    private static final String KEYSTORE_FILE = "etc/simulated-arrays.p12";
    /** The TCL API audit file, under the data directory: the path DeviceAuditLogLogicV1 reads. */
    private static final String AUDIT_FILE = "InFormMC/log/tclapi.audit";
    /** The simulated arrays' own keys; protects nothing outside this process. */
    private static final char[] KEYSTORE_PASSWORD = "simulated-arrays".toCharArray();
    private static final DateTimeFormatter AUDIT_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private static final Map<String, TPDCertificate[]> CHAINS = new ConcurrentHashMap<>();

    private TPDSimulatedArrays() {
    }

    /**
     * Returns the IPv4 loopback address the given address resolves to, or null when it is not a
     * loopback address (no simulated array answers there).
     */
    public static String loopbackIp(String address) {
        if (address == null || address.isEmpty()) {
            return null;
        }
        try {
            InetAddress inet = InetAddress.getByName(address);
            return inet instanceof Inet4Address && inet.isLoopbackAddress() ? inet.getHostAddress() : null;
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /**
     * Returns a new description of the array at the loopback IP, not connected.
     */
    public static TPDStorageArray describe(String ip) {
        long number = addressNumber(ip);
        String serial = serial(ip);
        String federation = readProperties(ACCOUNTS_FILE).getProperty("array." + ip + ".federation");
        return new TPDStorageArray(number, String.format("3000000000%06X", number), ip, "simarray-" + serial,
                serial, "Simulated array", "1.0", federation);
    }

    /**
     * Returns the domains of an array: every domain named in the accounts, numbered from 1 in
     * name order.
     */
    public static List<TPDDomain> domains(String arrayUID) {
        TreeSet<String> names = new TreeSet<>();
        for (Account account : readAccounts().values()) {
            names.addAll(account.domains());
        }
        List<TPDDomain> domains = new ArrayList<>();
        for (String name : names) {
            domains.add(new TPDDomain(domains.size() + 1, name, arrayUID));
        }
        return domains;
    }

    /**
     * Returns the account of the user. CLEAR checks the password; CERTIFICATE only that the
     * account exists. Fails with a message containing "Invalid user".
     */
    public static Account authenticate(String userName, String password, TPDAuthenticationMethod method)
            throws TPDException {
        Account account = userName == null ? null : readAccounts().get(userName);
        boolean valid = account != null && (method == TPDAuthenticationMethod.CERTIFICATE
                || (password != null && MessageDigest.isEqual(account.password().getBytes(StandardCharsets.UTF_8),
                        password.getBytes(StandardCharsets.UTF_8))));
        if (!valid) {
            throw new TPDException("Invalid user (" + userName + ") or password");
        }
        return account;
    }

    /**
     * Returns the certificate chain of the array at the loopback IP, making and storing its
     * self-signed certificate the first time.
     */
    public static synchronized TPDCertificate[] getCertificateChain(String ip) throws TPDException {
        File file = new File(TPDDirUtil.getDataDirectory(), KEYSTORE_FILE);
        String cacheKey = file.getAbsolutePath() + "|" + ip;
        TPDCertificate[] chain = CHAINS.get(cacheKey);
        if (chain != null) {
            return chain;
        }
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            if (file.exists()) {
                try (InputStream in = new FileInputStream(file)) {
                    keyStore.load(in, KEYSTORE_PASSWORD);
                }
            } else {
                keyStore.load(null, KEYSTORE_PASSWORD);
            }
            Certificate certificate = keyStore.getCertificate(ip);
            if (certificate == null) {
                certificate = createCertificate(keyStore, ip);
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    keyStore.store(out, KEYSTORE_PASSWORD);
                }
            }
            chain = new TPDCertificate[] {new TPDCertificate((X509Certificate) certificate)};
        } catch (IOException | GeneralSecurityException | OperatorCreationException e) {
            throw new TPDException("Failed to load the certificate of array " + ip + ": " + e.getMessage(), e);
        }
        CHAINS.put(cacheKey, chain);
        return chain;
    }

    /**
     * Appends "[date] [ip (serial)] [user] message" to the TCL API audit file.
     */
    public static synchronized void audit(String ip, String userName, String message) {
        String line = "[" + LocalDateTime.now().format(AUDIT_DATE) + "] [" + ip + " ("
                + serial(ip) + ")] [" + clean(userName) + "] " + clean(message) + "\n";
        File file = new File(TPDDirUtil.getDataDirectory(), AUDIT_FILE);
        try {
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            logger.log(Level.WARNING, "Failed to write the TCL API audit file " + file, e);
        }
    }

    private static String clean(String text) {
        String cleaned = text == null ? "-" : text.replace('[', '(').replace(']', ')').replaceAll("[\\r\\n]", " ");
        return cleaned.isBlank() ? "-" : cleaned;
    }

    private static String serial(String ip) {
        return String.format("%07d", addressNumber(ip));
    }

    private static long addressNumber(String ip) {
        String[] parts = ip.split("\\.");
        return (Long.parseLong(parts[1]) << 16) | (Long.parseLong(parts[2]) << 8) | Long.parseLong(parts[3]);
    }

    private static Certificate createCertificate(KeyStore keyStore, String ip)
            throws GeneralSecurityException, IOException, OperatorCreationException {
        TPDStorageArray array = describe(ip);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        X500Name subject = new X500Name("CN=" + array.getName() + ",O=Simulated Storage Array,SERIALNUMBER="
                + array.getSerial());
        Date notBefore = new Date();
        Date notAfter = new Date(notBefore.getTime() + TimeUnit.DAYS.toMillis(3650));
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject,
                new BigInteger(64, new SecureRandom()), notBefore, notAfter, subject, pair.getPublic());
        builder.addExtension(Extension.subjectAlternativeName, false,
                new GeneralNames(new GeneralName(GeneralName.iPAddress, ip)));
        X509Certificate certificate = new JcaX509CertificateConverter()
                .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        keyStore.setKeyEntry(ip, pair.getPrivate(), KEYSTORE_PASSWORD, new Certificate[] {certificate});
        return certificate;
    }

    private static Map<String, Account> readAccounts() {
        Map<String, Account> accounts = new HashMap<>();
        Properties properties = readProperties(ACCOUNTS_FILE);
        for (String key : properties.stringPropertyNames()) {
            String[] fields = properties.getProperty(key).split(",");
            if (!key.startsWith("user.") || fields.length < 2) {
                continue;
            }
            try {
                List<String> domains = new ArrayList<>();
                Arrays.stream(fields).skip(2).map(String::trim).filter(name -> !name.isEmpty()).forEach(domains::add);
                accounts.put(key.substring(5),
                        new Account(fields[0], TPDStaticRole.valueOf(fields[1].trim().toUpperCase()), domains));
            } catch (IllegalArgumentException e) {
                logger.warning("Ignoring account " + key + " with unknown role " + fields[1]);
            }
        }
        return accounts;
    }

    private static Properties readProperties(String path) {
        Properties properties = new Properties();
        File file = new File(TPDDirUtil.getDataDirectory(), path);
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                logger.log(Level.WARNING, "Failed to read " + file, e);
            }
        }
        return properties;
    }
}
