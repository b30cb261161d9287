/*
 * Runs WndMain in a separate JVM for each call, feeds it bytes on standard input and checks its
 * exit status and standard output. The replies are length-prefixed frames, often holding a JSON
 * envelope whose Content is Base64-encoded JSON. frame, envelope, unframe, content and signed
 * build those layers or peel them off. makeStore runs once before any test and sets the shared
 * static store path and expected version string, so every run depends on it. Signing tests check
 * the returned signature against the returned certificate with the named JCA algorithm.
 */
package hr.pelriren.util.sign.clsign;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the program as its users do: WndMain in a java process of its own, on the stand-in store that stubs/make-store.sh writes. */
public class AppMainTest {

    /**
     * One folder lives for the whole class, so the store written in makeStore lasts across all
     * tests and is deleted after the last one.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static final Gson GSON = new Gson();
    static final String CEZIH = "CN=Ivo Ivic, UID=11111111119, O=cezih, C=hr";
    static final String FINA = "CN=ANA HORVAT + SERIALNUMBER=HR22222222228.7.21, O=FIRMA D.O.O., OID.2.5.4.97=HR33333333337, L=ZAGREB, C=HR";
    static final String AKD = "CN=MARKO MARIC, SERIALNUMBER=PNOHR-44444444446, OU=Signature, O=TVRTKA D.O.O., OID.2.5.4.97=VATHR-55555555554, C=HR";
    static final String OTHER = "CN=Petra Petric, O=Neki, C=HR";
    /**
     * Used where a subject is listed but signing with it must come back as state CCNP.
     */
    static final String NOKEY = "O=cezih, C=hr";
    /**
     * Passed as -e to hashsign, and decoded again as the bytes the signature must verify over.
     */
    static final String VALUE = Base64.getEncoder().encodeToString("podaci za potpis".getBytes(StandardCharsets.UTF_8));

    /**
     * Both are set only by makeStore; shortver is the Version every reply envelope must carry.
     */
    static String store;
    static String shortver;

    @BeforeClass
    public static void makeStore() throws Exception {
        store = tmp.getRoot().toPath().resolve("store.p12").toString();
        // The password given here must match the -Dwindows-my.password that runOn passes to the
        // child. Merging stderr lets the script's whole log become the assertion message below.
        Process p = new ProcessBuilder("bash", "stubs/make-store.sh", store, "lozinka").redirectErrorStream(true).start();
        String log = new String(p.getInputStream().readAllBytes());
        // Fails if the script exits with anything but 0, and shows the log as the message.
        assertEquals(log, 0, p.waitFor());
        Properties props = new Properties();
        props.load(AppMain.class.getResourceAsStream("/app.properties"));
        shortver = "hzzopa " + props.getProperty("app.version");
    }

    static class Run {
        int status;
        byte[] out;
        String text() { return new String(out, StandardCharsets.UTF_8); }
    }

    /**
     * Uses the shared store, with no pause in the input.
     */
    static Run run(byte[] in, String... args) throws Exception {
        return runOn(store, in, 0, args);
    }

    /** pauseAt > 0: the input stops there for a while, as a pipe may deliver a large message. */
    static Run runOn(String storeFile, byte[] in, int pauseAt, String... args) throws Exception {
        // Uses the running JDK and class path, so the child sees the same classes. The security
        // properties file registers the provider that serves the Windows-MY key store from the
        // file.
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "-Djava.security.properties=stubs/windows-my.security",
                "-Dwindows-my.password=lozinka", "-Dfile.encoding=UTF-8"));
        // With null, windows-my.file stays unset and the provider's load throws IOException;
        // listcertsWithoutStoreEndsWith202 relies on this.
        if (storeFile != null)
            cmd.add("-Dwindows-my.file=" + storeFile);
        cmd.add(WndMain.class.getName());
        cmd.addAll(Arrays.asList(args));
        // stderr is discarded so that only stdout is compared, and so that an unread stderr pipe
        // cannot block the child.
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // null input becomes empty; with pauseAt 0 both writes then write nothing. pauseAt must
        // not exceed the input length.
        byte[] b = in == null ? new byte[0] : in;
        // The first pauseAt bytes are flushed, the test sleeps one second, and then the rest is
        // written. The child therefore sees the message arrive in two parts.
        p.getOutputStream().write(b, 0, pauseAt);
        p.getOutputStream().flush();
        Thread.sleep(pauseAt > 0 ? 1000 : 0);
        p.getOutputStream().write(b, pauseAt, b.length - pauseAt);
        // Closing stdin gives the child end of input.
        p.getOutputStream().close();
        Run r = new Run();
        // stdout is read to the end before waitFor, so a full output pipe cannot stall the child.
        r.out = p.getInputStream().readAllBytes();
        r.status = p.waitFor();
        return r;
    }

    /**
     * The prefix is the UTF-8 byte count in little-endian order. For example, "Čž" is 4 bytes,
     * giving 04 00 00 00 followed by the 4 bytes.
     */
    static byte[] frame(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(4 + b.length).order(ByteOrder.LITTLE_ENDIAN).putInt(b.length).put(b).array();
    }

    /**
     * Version is "test", and Content is the Base64 of the JSON's UTF-8 bytes.
     */
    static String envelope(String json) {
        return GSON.toJson(Map.of("Version", "test", "Content",
                Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8))));
    }

    /** The length-prefixed reply: checks the prefix, returns the JSON after it. */
    static String unframe(byte[] out) {
        // The prefix must equal all remaining bytes, so the output must be exactly one frame with
        // nothing after it.
        int size = ByteBuffer.wrap(out, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        assertEquals(out.length - 4, size);
        return new String(out, 4, size, StandardCharsets.UTF_8);
    }

    /** The envelope's Content, decoded. */
    static String content(String envJson) {
        // Each reply passed through here is also checked for the expected Version.
        MessageEnvelope env = GSON.fromJson(envJson, MessageEnvelope.class);
        assertEquals(shortver, env.Version);
        return new String(Base64.getDecoder().decode(env.Content), StandardCharsets.UTF_8);
    }

    static Signed signed(byte[] out) {
        return GSON.fromJson(content(unframe(out)), Signed.class);
    }

    /** listcerts on the command line: Subject -> "Title | Issuer". */
    static Map<String, String> list(String... args) throws Exception {
        Run r = run(null, args);
        assertEquals(0, r.status);
        // Adding 19 skips the 18 characters of the marker plus the one character after it; the
        // rest is the envelope JSON.
        String env = r.text().substring(r.text().indexOf("JSON for transfer:") + 19);
        return titles(GSON.fromJson(content(env), CertsList.class));
    }

    /**
     * LinkedHashMap keeps the reply's order. A repeated Subject would keep only its last entry.
     */
    static Map<String, String> titles(CertsList cl) {
        Map<String, String> m = new LinkedHashMap<>();
        for (CertItem c : cl.Certificates)
            m.put(c.Subject, c.Title + " | " + c.Issuer);
        return m;
    }

    static X509Certificate certificate(Signed s) throws Exception {
        InputStream in = new ByteArrayInputStream(Base64.getDecoder().decode(s.Certificate));
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
    }

    /**
     * HashAlgorithm is used as the JCA signature name. SHA256withRSA hashes the data itself, while
     * NONEwithRSA takes the bytes as given, which is why signSignsGivenHash passes the digest.
     */
    static boolean verifies(Signed s, byte[] data) throws Exception {
        Signature v = Signature.getInstance(s.HashAlgorithm);
        v.initVerify(certificate(s));
        v.update(data);
        return v.verify(Base64.getDecoder().decode(s.Sign));
    }

    // modes without the store

    @Test
    public void noArgumentsPrintsVersion() throws Exception {
        Run r = run(null);
        assertEquals(0, r.status);
        assertTrue(r.text(), r.text().contains(" verzija 1.0.0"));
        assertTrue(r.text(), r.text().contains(shortver + System.lineSeparator()));
    }

    @Test
    public void helloRepliesShortVersion() throws Exception {
        Run r = run(null, "hello");
        assertEquals(0, r.status);
        String[] lines = r.text().split("\\R");
        assertEquals(shortver, lines[1]);
        assertEquals(shortver, content(lines[3]));
    }

    @Test
    public void stdinAnswersThrowinThroughPipe() throws Exception {
        // 40 copies of "ref-" make 160 characters, so the message is longer than 127 bytes and the
        // prefix's low byte is at least 0x80.
        String ref = "ref-".repeat(40); // size byte over 127
        Run t = run(null, "throwin", "-m", "hello", "-p", ref);
        // The throwin output is used unchanged as stdin input. The extra arguments must be
        // accepted without changing the reply.
        Run r = run(t.out, "stdin", "chrome-extension://x/", "--parent-window=0");
        assertEquals(0, r.status);
        assertEquals(ref, content(unframe(r.out)));
        // plain messages: the prefix counts the bytes of Croatian letters
        t = run(null, "throwin", "-r", "-m", "hello", "-p", "Čakovec žuti");
        r = run(t.out, "stdin", "-r");
        assertEquals(0, r.status);
        assertEquals("Čakovec žuti", content(unframe(r.out)));
        // a large message that stops for a while after more bytes than a pipe holds
        String big = "x".repeat(100000);
        // The pause falls after 100000 bytes, inside the message: the envelope holds more than
        // 133000 Base64 characters for the 100000 x characters.
        r = runOn(store, run(null, "throwin", "-m", "hello", "-p", big).out, 100000, "stdin");
        assertEquals(0, r.status);
        assertEquals(big, content(unframe(r.out)));
    }

    @Test
    public void stdinReadsThrowinFile() throws Exception {
        // throwin -f writes the message into the file, and stdin -f reads it back from there.
        String f = tmp.newFile().toString();
        assertEquals(0, run(null, "throwin", "-m", "hello", "-p", "REF", "-f", f).status);
        Run r = run(null, "stdin", "-f", f);
        assertEquals(0, r.status);
        assertEquals("REF", content(unframe(r.out)));
        // a plain request with Croatian letters, read by its prefix
        assertEquals(0, run(null, "throwin", "-r", "-m", "hello", "-p", "Čakovec žuti", "-f", f).status);
        // The same file's bytes are sent through stdin instead, in the plain -r form.
        r = run(Files.readAllBytes(Path.of(f)), "stdin", "-r");
        assertEquals(0, r.status);
        assertEquals("Čakovec žuti", content(unframe(r.out)));
    }

    @Test
    public void tnmpEchoesMessage() throws Exception {
        Run r = run(frame(envelope("{\"message\":\"pozdrav\"}")), "tnmp");
        assertEquals(0, r.status);
        assertEquals("{\"message\":\"Tekst primljene poruke: pozdrav\"}", content(unframe(r.out)));
        // With -r, both request and reply are bare JSON frames without an envelope, so the reply
        // is only unframed.
        r = run(frame("{\"message\":\"Čakovec žuti\"}"), "tnmp", "-r");
        assertEquals(0, r.status);
        assertEquals("{\"message\":\"Tekst primljene poruke: Čakovec žuti\"}", unframe(r.out));
    }

    @Test
    public void wrongModeOrParameterEndsWithItsStatus() throws Exception {
        // Status 20 is for an unknown mode; status 19 is for an unknown parameter and prints the
        // parameter in its message.
        assertEquals(20, run(null, "nepoznato").status);
        Run r = run(null, "listcerts", "-x");
        assertEquals(19, r.status);
        assertTrue(r.text().contains("'-x': Pogrešan ulazni parametar."));
    }

    @Test
    public void stdinRejectsBadMessages() throws Exception {
        // Statuses, in order: 15 for JSON that is not an object, 16 for Content that is not
        // Base64, and 17 for an envelope whose JSON has no operation mode.
        assertEquals(15, run(frame("[1,2]"), "stdin").status);
        assertEquals(16, run(frame("{\"Version\":\"v\",\"Content\":\"#?\"}"), "stdin").status);
        Run r = run(frame(envelope("{\"Ref\":\"x\"}")), "stdin");
        assertEquals(17, r.status);
        assertTrue(r.text().contains("[ErrorCommUnexpectedValues] (operation mode;)"));
    }

    // modes on the stand-in certificate store

    @Test
    public void listcertsTitlesByIssuer() throws Exception {
        // The store holds five certificates; each title depends on the issuer.
        Map<String, String> m = list("listcerts");
        assertEquals(5, m.size());
        assertEquals("ivo ivic, CEZIH | O=cezih, C=hr", m.get(CEZIH));
        assertEquals("ANA HORVAT, HR22222222228.7.21, FIRMA D.O.O. HR33333333337, FINA-DEMO"
                + " | CN=Fina Demo CA 2020, O=Financijska agencija, C=HR", m.get(FINA));
        assertEquals("MARKO MARIC, 44444444446, Signature, TVRTKA D.O.O., VATHR-55555555554, CERTILIA"
                + " | CN=CERTILIA, OID.2.5.4.97=VATHR-58843087891, O=AKD d.o.o., C=HR", m.get(AKD));
        assertEquals(OTHER + " | CN=Neki CA, C=HR", m.get(OTHER));
        assertEquals("cezih ca, CEZIH | O=cezih, C=hr", m.get(NOKEY));
    }

    @Test
    public void listcertsFilters() throws Exception {
        // -i takes issuer DNs separated by ':'. "o=CEZIH,c=hr" still matches "O=cezih, C=hr"
        // despite the different case and spacing. "%" matches all five.
        assertEquals(Set.of(CEZIH, NOKEY, OTHER), list("listcerts", "-i", "o=CEZIH,c=hr:CN=Neki CA, C=HR").keySet());
        assertEquals(5, list("listcerts", "-i", "%").size());
        assertEquals(Set.of(FINA), list("listcerts", "-u", "2").keySet());
        assertEquals(Set.of(CEZIH, AKD), list("listcerts", "-u", "5").keySet());
        // With -fr, each title starts with the raw subject DN instead.
        Map<String, String> raw = list("listcerts", "-fr");
        for (String s : Arrays.asList(CEZIH, FINA, AKD))
            assertTrue(raw.get(s), raw.get(s).startsWith(s + " | "));
    }

    @Test
    public void hashsignByIssuerAlgorithm() throws Exception {
        // Each row gives a subject, the algorithm expected for its issuer, and the UID expected in
        // the reply.
        String[][] cases = {{CEZIH, "SHA1withRSA", "11111111119"}, {FINA, "SHA256withRSA", "22222222228"},
                {AKD, "SHA256withRSA", "44444444446"}, {OTHER, "SHA1withRSA", "Petra Petric"}};
        for (String[] c : cases) {
            Run r = run(null, "hashsign", "-c", c[0], "-e", VALUE, "-p", "R1");
            assertEquals(0, r.status);
            Signed s = signed(r.out);
            // An empty State marks success.
            assertEquals("", s.State);
            assertEquals(c[1], s.HashAlgorithm);
            assertEquals(c[2], s.UID);
            assertEquals("R1", s.Ref);
            assertEquals(c[0], certificate(s).getSubjectDN().toString());
            assertTrue(verifies(s, Base64.getDecoder().decode(VALUE)));
        }
    }

    @Test
    public void signSignsGivenHash() throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-1").digest("podaci".getBytes(StandardCharsets.UTF_8));
        // base64url without padding is accepted as well
        String b64url = Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
        Signed s = signed(run(null, "sign", "-c", AKD, "-e", b64url).out);
        assertEquals("NONEwithRSA", s.HashAlgorithm);
        assertTrue(verifies(s, hash));
    }

    @Test
    public void stdinListsAndSignsForThrowin() throws Exception {
        // throwin builds a listcerts request with ref L1 and an issuer filter; stdin answers it
        // with the same ref.
        Run t = run(null, "throwin", "-m", "listcerts", "-p", "L1", "-i", "O=cezih, C=hr");
        CertsList cl = GSON.fromJson(content(unframe(run(t.out, "stdin").out)), CertsList.class);
        assertEquals("L1", cl.Ref);
        assertEquals(Set.of(CEZIH, NOKEY), titles(cl).keySet());

        t = run(null, "throwin", "-m", "hashsign", "-c", FINA, "-e", VALUE, "-p", "H1");
        Signed s = signed(run(t.out, "stdin").out);
        assertEquals("H1", s.Ref);
        assertEquals(FINA, certificate(s).getSubjectDN().toString());
        assertTrue(verifies(s, Base64.getDecoder().decode(VALUE)));
    }

    @Test
    public void signingErrorsComeBackAsState() throws Exception {
        // An unknown subject gives CNA, a subject whose signing fails gives CCNP, and -e text that
        // is not Base64 gives SVDE with an empty Sign.
        assertEquals("CNA", signed(run(null, "hashsign", "-c", "CN=Nitko", "-e", VALUE).out).State);
        assertEquals("CCNP", signed(run(null, "hashsign", "-c", NOKEY, "-e", VALUE).out).State);
        Signed s = signed(run(null, "sign", "-c", CEZIH, "-e", "a$b").out);
        assertEquals("SVDE", s.State);
        assertEquals("", s.Sign);
    }

    @Test
    public void listcertsWithoutStoreEndsWith202() throws Exception {
        // Without a store file, listcerts exits with 202 and writes nothing to stdout.
        Run r = runOn(null, null, 0, "listcerts");
        assertEquals(202, r.status);
        assertArrayEquals(new byte[0], r.out);
    }
}
