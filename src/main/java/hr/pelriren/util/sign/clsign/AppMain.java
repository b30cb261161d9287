/*
 * Lists certificates from the Windows personal key store and signs Base64 data with a chosen
 * certificate, exchanging JSON messages that are framed by a 4-byte little-endian length prefix.
 * main picks a mode from the first argument and parses that mode's flags into static fields and
 * locals. In stdin mode it instead reads a framed JSON request, optionally wrapped in a
 * MessageEnvelope whose Content is Base64, and takes the real action and its parameters from that
 * request. The action then runs: listCerts filters store entries through approveCert, and signStr
 * selects one certificate via selectCert, signs and verifies. Results are serialized with Gson,
 * optionally enveloped and written by sendResponse, while throwin builds such a framed request
 * from flags. The static filter fields are set during parsing and read later by approveCert and
 * logEvent, so parsing must finish before any listing or signing, and runs end through exitApp.
 */
package hr.pelriren.util.sign.clsign;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import hr.pelriren.devlab.native_messaging.protocol.NativeRequest;
import hr.pelriren.devlab.native_messaging.protocol.NativeResponse;
import hr.pelriren.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * All state lives in static fields, so one process handles one request; the fields below are
 * shared between main's parsing and the helper methods that list, filter and sign.
 */
public class AppMain {

    private static final boolean noVerifSign = false;

    /**
     * Only store entries whose getType() equals this string pass approveCert, and the check comes
     * before the cast to X509Certificate, so entries of any other certificate type are skipped
     * instead of failing the cast.
     */
    private static final String X_509_CERTIFICATE_TYPE = "X.509";
    // character code page for card
    private static final String CP_CARD = "Windows-1252";
    // character code page for screen display
    private static final String CP_DISPLAY = "Windows-1250";

    // domena (issuers) za prihvat certifikata
    private static final String DOM_ISSUER_CEZIH = "O=cezih, C=hr";
    /**
     * Issuer DN strings that approveCert compares case-insensitively with a certificate's issuer
     * to choose how its title and UID are built, and that resolveHashAlg compares exactly to
     * choose the signature algorithm; a value must equal the text produced by
     * getIssuerDN().toString(), spacing included, or the certificate falls into the generic
     * branch.
     */
    private static final String DOM_ISSUER_RDC = "OU=RDC, O=FINA, C=HR";
    private static final String DOM_ISSUER_RDCTDU = "OU=RDC-TDU, O=FINA, C=HR";
    private static final String DOM_ISSUER_FINA_2014_DEMO="CN=Fina Demo CA 2014, O=Financijska agencija, C=HR";
    private static final String DOM_ISSUER_FINA_2020_DEMO="CN=Fina Demo CA 2020, O=Financijska agencija, C=HR";
    private static final String DOM_ISSUER_FINA_2015="CN=Fina RDC 2015, O=Financijska agencija, C=HR";
    private static final String DOM_ISSUER_FINA_TDU_2015="CN=Fina RDC-TDU 2015, O=Financijska agencija, C=HR";
    private static final String DOM_ISSUER_FINA_2020="CN=Fina RDC 2020, O=Financijska agencija, C=HR";

    /**
     * These six issuer names form the group whose titles approveCert assembles from comma-split
     * subject tokens rather than by substring search, and all of them get SHA256withRSA in
     * resolveHashAlg.
     */
    private static final String DOM_ISSUER_AKD_HRID="CN=HRIDCA, OID.2.5.4.97=VATHR-58843087891, O=AKD d.o.o., C=HR";
    private static final String DOM_ISSUER_AKD_HRID_TEST="CN=TESTHRIDCA, OID.2.5.4.97=VATHR-58843087891, O=AKD d.o.o., C=HR";
    private static final String DOM_ISSUER_AKD_KID="CN=KIDCA, OID.2.5.4.97=VATHR-58843087891, O=AKD d.o.o., C=HR";
    private static final String DOM_ISSUER_AKD_CERTILIA="CN=CERTILIA, OID.2.5.4.97=VATHR-58843087891, O=AKD d.o.o., C=HR";
    private static final String DOM_ISSUER_AKD_KID_TEST="CN=TESTKIDCA, OID.2.5.4.97=VATHR-58843087891, O=AKD d.o.o., C=HR";
    private static final String DOM_ISSUER_AKD_CERTILIA_TEST="CN=TESTCERTILIA, OID.2.5.4.97=VATHR-58843087891, O=AKD d.o.o., C=HR";

    /**
     * Wildcard entry for the issuer filter: if any element of listIss trims to this value,
     * approveCert stops comparing and accepts the certificate whatever its issuer.
     */
    private static final String S_ISSUER_ANY = "%";

    /**
     * Labels appended to the end of a display title to show which issuer group an entry came from;
     * they are only written into titles and never compared with any input.
     */
    private static final String S_ISSUER_CEZIH = "CEZIH";
    private static final String S_ISSUER_RDC = "FINA";
    private static final String S_ISSUER_RDC_DEMO = "FINA-DEMO";
    private static final String S_ISSUER_RDCTDU = "FINA-TDU";

    /**
     * Test and production issuers get separate labels, so two entries for the same holder from
     * both kinds of issuer end with different text in a listing.
     */
    private static final String S_ISSUER_AKDHRID = "AKD-HRID";
    private static final String S_ISSUER_AKDKID = "AKD-KID";
    private static final String S_ISSUER_AKDCERTILIA = "CERTILIA";
    private static final String S_ISSUER_AKDHRID_T = "AKD-HRID-TEST";
    private static final String S_ISSUER_AKDKID_T = "AKD-KID-TEST";
    private static final String S_ISSUER_AKDCERTILIA_T = "CERTILIA-TEST";

    private static Boolean useAnyCert = false;
    // prikaži puni subject certifikata kao naslov
    private static Boolean certRawTitle = false;
    // zadano sredstvo raspršivanja
    private static final String HashAlgDef = "SHA1withRSA";

    /**
     * Loaded with Class.getResourceAsStream, so the leading slash makes this a classpath-root path
     * instead of one relative to this class's package; main reads app.version and app.displayName
     * from it.
     */
    private static final String appPropertiesFile = "/app.properties";

    /**
     * args[0] always names the mode, and flag parsing for every mode starts at the index after it.
     */
    private static final int modParamIndex = 0;

    /**
     * na marks a name resolveMode does not know and stops a command-line run with
     * ErrorInvalidMode; tnmp is reached only by the literal first argument tnmp, because
     * resolveMode never returns it.
     */
    private enum ActMod {na, stdin, throwin, list, hashsig, sig, hello, tnmp};

    // mod verbose
    private static boolean verbose = false;
    // use enveloped parameters and results
    private static boolean useEnvelope = true;
    // keyUsages
    private static int keyUsages = 0;
    // statusProc
    private static boolean statusProc = false;
    /**
     * Empty means logging is off; logEvent checks this on each call, so events logged before a -l
     * flag is parsed are not written anywhere.
     */
    private static String logfile = "";

    /**
     * Null when main gets no frame; signStr then skips the status label update and signs without
     * it.
     */
    private static WndMain wndmain;

    /**
     * Set only for hello, so main leaves the window hidden; it is read once in main before the
     * action runs.
     */
    private static Boolean wndmainhidden = false;

    /**
     * Issuer filter read by approveCert, where an empty list means no issuer filtering; it is
     * replaced from a colon-separated -i value or from the request's Issuers array, and the list
     * from Arrays.asList is fixed-size.
     */
    private static List<String> listIss = new ArrayList<>();

    /**
     * Glavni ulazni mod.
     * @param args Parametri naredbenog retka.
     * @param frame Glavni prozor.
     */
    public static void main(String[] args, WndMain frame) {

        // Kept in a static field so signStr can set the status label while the selected
        // certificate is used.
        wndmain = frame;

        // get application properties
        Properties props = new Properties();
        InputStream propstr = null;
	    try {
            // A missing resource yields a null stream and Properties.load then throws, so both a
            // missing and an unreadable properties file end with ErrorGlobalPropsRead.
            propstr = AppMain.class.getResourceAsStream(appPropertiesFile);
            props.load(propstr);
		} catch (Exception ex) {
            System.out.println(Message.ErrorGlobalPropsRead);
            exitApp(ExitCode.Error);
            return;
		}

        // Short version text sent as Version in every envelope and returned by hello when no
        // reference is given; if app.version is missing, the concatenation puts the text null
        // after the prefix.
        String shortver = "hzzopa " + props.getProperty("app.version");

        // With no arguments only the display name and version are printed and the process exits
        // with Success, without touching the key store.
        if (args.length == 0) {
            System.out.printf(Message.AppVerDesc, props.getProperty("app.displayName"), props.getProperty("app.version"));
            System.out.println();
            System.out.println(shortver);
            exitApp(ExitCode.Success);
            return;
        }

        ActMod actin;
        ActMod act = ActMod.na;
        // resolveMode maps both long and one-letter names; the literal tnmp is checked separately
        // right after because resolveMode has no case for it.
        actin = resolveMode(args[modParamIndex]);

        // Chrome add-on testing modes
        if (actin == ActMod.na) {
            if (args[modParamIndex].equals("tnmp"))
                actin = ActMod.tnmp;
        }

        // parameters

        String certsubj = "";
        // Parameters shared by all modes start empty, so command-line flags and stdin requests
        // fill the same variables and the dispatch below does not depend on where they came from.
        String hashalg = "";
        String hash1 = "";
        String hash256 = "";
        String eVal = "";
        String callref = "";

        // window handle
        int winHandle = 0;

        // process parameters
        int p = modParamIndex + 1;
        // breakploop stops flag parsing at a shell redirection or pipe token; abortploop records
        // that at least one token was rejected, which turns into a single ErrorParam exit.
        boolean breakploop = false, abortploop = false;

        // hello takes no flags; any arguments after the mode name are not examined.
        if (actin == ActMod.hello) {
            // hello
            wndmainhidden = true;
            act = actin;
        }

        else if (actin == ActMod.list) {
            // listcerts
            while (p < args.length & !breakploop) {
                // Each flag consumes itself and, when it takes a value, the next argument too;
                // parsing goes on past an invalid token, so every bad token is printed and logged
                // before the one ErrorParam exit.
                if (args[p].equals("-v")) {
                    verbose = true;
                    p++;
                } else if (args[p].equals("-r")) {
                    useEnvelope = false;
                    p++;
                }
                else if (args[p].equals("-fr")) {
                    certRawTitle = true;
                    p++;
                }
                else if (args[p].equals("-p")) {
                    // -p gives the caller's reference, echoed back as Ref in the certificate list
                    // reply.
                    callref = args[p + 1];
                    p += 2;
                } else if (args[p].equals("-l")) {
                    logfile = args[p+1];
                    p += 2;
                }
                else if (args[p].equals("-u")) {
                    // -u takes a decimal bit mask of X.509 key usages that approveCert tests
                    // against each certificate; text that fails to parse sets 0, which turns
                    // key-usage filtering off instead of aborting.
                    try {
                        keyUsages = Integer.parseInt(args[p+1]);
                    }
                    catch (Exception ex) {
                        // ignore errors, no key usage filter
                        keyUsages = 0;
                    }
                    p += 2;
                }
                else if (args[p].equals("-i")) {
                    String[] iss = null;
                    if (args[p+1].length() > 0) {
                        // The value is split at colons into issuer names, e.g. "CN=A, C=HR:CN=B,
                        // C=HR" gives two entries; an empty value leaves listIss as it was.
                        iss = args[p+1].split("\\:");
                        listIss = Arrays.asList(iss);
                    }
                    p += 2;
                }
                else if (args[p].equals("<") | args[p].equals("<<") | args[p].equals(">") | args[p].equals(">>") | args[p].equals("|")) {
                    breakploop = true;
                }
                else if (args[p].startsWith("--parent-window=")) {
                    // Example: --parent-window=1234 splits into two parts and gives 1234; a
                    // missing or non-numeric part leaves 0 and logs a warning instead of rejecting
                    // the argument.
                    try {
                        String[] pw = args[p].split("=");
                        winHandle = Integer.parseInt(pw[1]);
                    }
                    catch (Exception ex) {
                       logEvent("Error parsing window handle", 'W');
                       winHandle = 0;
                    }
                    logEvent(String.format("Received window handle: %d", winHandle), 'I');
                    p++;
                }
                else if (args[p].startsWith("chrome-extension://")) {
                    // ishodište poziva iz preglednika, ne koristi se
                    p++;
                }
                else {
                    // An unknown token prints and logs its error, and the index still moves by one
                    // so the remaining tokens are checked as well.
                    abortploop = true;
                    String errmsg = String.format("'%s': %s", args[p], Message.ErrorInvalidParam);
                    logEvent(errmsg, 'E');
                    System.out.println(errmsg);
                    p++;
                }
            }

            if (abortploop) {
                exitApp(ExitCode.ErrorParam);
                return;
            }

            act = actin;
        }

        else if (actin == ActMod.throwin) {
            // throwin
            String fout = "";
            // throwin fills a RequestInput from flags to produce the same framed message that
            // stdin mode reads; giving the literal word null as a value stores a JSON null instead
            // of that text.
            RequestInput sri = new RequestInput();
            // -nc keeps the envelope but makes its Content null, producing a request with an empty
            // payload.
            boolean nullcontent = false;
            while (p < args.length & !breakploop) {
                if (args[p].equals("-c")) {
                    if (args[p+1].equals("null"))
                        sri.Subject = null;
                    else
                        sri.Subject = args[p+1];
                    p+=2;
                }
                else if (args[p].equals("-p")) {
                    if (args[p+1].equals("null"))
                        sri.Ref = null;
                    else
                        sri.Ref = args[p+1];
                    p+=2;
                }
                else if (args[p].equals("-m")) {
                    if (args[p+1].equals("null"))
                        sri.Mode = null;
                    else
                        sri.Mode = args[p+1];
                    p+=2;
                }
                else if (args[p].equals("-a")) {
                    if (args[p+1].equals("null"))
                        sri.HashAlgorithm = null;
                    else
                        sri.HashAlgorithm = args[p+1];
                    p+=2;
                }
                else if (args[p].equals("-h1")) {
                    if (args[p+1].equals("null"))
                        sri.HashSha1rsa = null;
                    else
                        sri.HashSha1rsa = args[p+1];
                    p+=2;
                }
                else if (args[p].equals("-e")) {
                    if (args[p+1].equals("null"))
                        sri.Content = null;
                    else
                        sri.Content = args[p+1];
                    p+=2;
                }
                else if (args[p].equals("-f")) {
                    fout = args[p+1];
                    p+=2;
                }
                else if (args[p].equals("-r")) {
                    useEnvelope = false;
                    p++;
                }
                else if (args[p].equals("-nc")) {
                    nullcontent = true;
                    p++;
                }
                else if (args[p].equals("-l")) {
                    logfile = args[p+1];
                    p+=2;
                }
                else if (args[p].equals("-u")) {
                    try {
                        sri.Purpose = Integer.parseInt(args[p+1]);
                    }
                    catch (Exception ex) {
                        // ignore errors, use entire lists
                        sri.Purpose = 0;
                    }
                    p += 2;
                }
                else if (args[p].equals("-ps")) {
                    // -ps sets ExtMode, which stdin mode later copies into statusProc.
                    sri.ExtMode = true;
                    p++;
                }
                else if (args[p].equals("-i")) {
                    if (args[p+1].equals("null"))
                        sri.Issuers = null;
                    else {
                        String[] iss = null;
                        if (args[p+1].length() > 0) {
                            iss = args[p+1].split("\\:");
                        }
                        sri.Issuers = iss;
                    }
                    p += 2;
                }
                else if (args[p].equals("-v")) {
                    verbose = true;
                    p++;
                }
                else if (args[p].equals("<") | args[p].equals("<<") | args[p].equals(">") | args[p].equals(">>") | args[p].equals("|")) {
                    breakploop = true;
                }
                else {
                    abortploop = true;
                    String errmsg = String.format("'%s': %s", args[p], Message.ErrorInvalidParam);
                    logEvent(errmsg, 'E');
                    System.out.println(errmsg);
                    p++;
                }
                // Unlike the other modes, throwin checks abortploop inside the loop, so it exits
                // at the first invalid token instead of reporting all of them.
                if (abortploop) {
                    exitApp(ExitCode.ErrorParam);
                    return;
                }
            }

            Gson gson = null;
            // serializeNulls writes null fields as explicit nulls, so a field set with the null
            // keyword stays visible in the produced JSON instead of being dropped.
            if (verbose)
                gson = new GsonBuilder().setPrettyPrinting().
                        serializeNulls().
                        create();
            else
                gson = new GsonBuilder().
                        serializeNulls().
                        create();
            gson.serializeNulls();
            // json is the request body; transp is what gets framed, either json itself or an
            // envelope whose Content holds json's UTF-8 bytes in Base64.
            String json = gson.toJson(sri);
            String transp = "";

            if (useEnvelope) {
                logEvent("Wrapping content...", 'I');
                MessageEnvelope env = new MessageEnvelope();
                env.Version = shortver;
                if(nullcontent)
                    env.Content = null;
                else
                    env.Content = Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8),false);
                transp = gson.toJson(env);
            }
            else {
                logEvent("Plain message.", 'I');
                transp = json;
            }

            // with size prefix
            int isz = transp.getBytes(StandardCharsets.UTF_8).length;
            // The prefix counts UTF-8 bytes, not characters: a body of ten ASCII characters plus
            // one č is 12 bytes, giving the prefix {12, 0, 0, 0}.
            byte[] jsz = setSize(isz);

            // When -f named a path, the framed request is written to that file instead of stdout.
            if (fout != "") {
                // throws in file
                Path file = Paths.get(fout);
                try {
                    // Writing the prefix first creates or truncates the file; the body is then
                    // appended, so the file holds the four prefix bytes followed by the text.
                    Files.write(file, jsz);
                } catch (Exception ex) {
                    logEvent("Neuspjelo upisivanje u datoteku.", 'E');
                    System.out.println("Neuspjelo upisivanje u datoteku.");
                    exitApp(ExitCode.Error);
                    return;
                }
                try {
                    // Each line written this way is followed by the platform line separator, so
                    // the file ends with a separator after the last line of transp.
                    List<String> flines = Arrays.asList(transp.split("\n"));
                    Files.write(file, flines, StandardCharsets.UTF_8, StandardOpenOption.APPEND);
                } catch (Exception ex) {
                    logEvent("Neuspjelo upisivanje u datoteku.", 'E');
                    System.out.println("Neuspjelo upisivanje u datoteku.");
                    exitApp(ExitCode.Error);
                    return;
                }
            }
            else {
                // Verbose output shows the request for reading instead of writing the binary
                // frame; only the non-verbose path emits the framed message itself.
                if (verbose) {
                    if (useEnvelope) {
                        System.out.println("JSON request:");
                        System.out.println(json);
                        logEvent("JSON request:" + System.lineSeparator() + json, 'I');
                    }
                    System.out.println("Request:");
                    // The four prefix bytes are decoded with the platform default charset, so they
                    // appear as raw control or odd characters.
                    System.out.println(new String(jsz));
                    System.out.println(transp);
                    logEvent("Request:" + System.lineSeparator() + new String(jsz) + System.lineSeparator() + transp, 'I');
                }
                else {
                    sendResponse(transp);
                }
            }

            act = actin;

        }

        else if (actin == ActMod.hashsig) {
            // hashsign
            while (p < args.length & !breakploop) {
                // -c picks the certificate by its exact subject string, -a gives an algorithm name
                // that signStr replaces by one chosen from the issuer, and -e holds the Base64 or
                // Base64url data to sign.
                if (args[p].equals("-c")) {
                    certsubj = args[p+1];
                    p+=2;
                }
                else if (args[p].equals("-a")) {
                    hashalg = args[p+1];
                    p+=2;
                }
                else if (args[p].equals("-p")) {
                    callref = args[p+1];
                    p+=2;
                }
                else if (args[p].equals("-e")) {
                    eVal = args[p+1];
                    p+=2;
                }
                else if (args[p].equals("-v")) {
                    verbose = true;
                    p++;
                }
                else if (args[p].equals("-p")) {
                    callref = args[p+1];
                    p+=2;
                }
                else if (args[p].equals("-u")) {
                    try {
                        keyUsages = Integer.parseInt(args[p+1]);
                    }
                    catch (Exception ex) {
                        // ignore errors, no key usage filter
                        keyUsages = 0;
                    }
                    p += 2;
                }
                else if (args[p].equals("-i")) {
                    String[] iss = null;
                    if (args[p+1].length() > 0) {
                        iss = args[p+1].split("\\:");
                        listIss = Arrays.asList(iss);
                    }
                    p += 2;
                }
                else if (args[p].equals("-ps")) {
                    // -ps only changes which status text the window shows while signing; the
                    // signing steps themselves do not depend on it.
                    statusProc = true;
                    p++;
                }
                else if (args[p].equals("<") | args[p].equals("<<") | args[p].equals(">") | args[p].equals(">>") | args[p].equals("|")) {
                    breakploop = true;
                }
                else if (args[p].startsWith("--parent-window=")) {
                    try {
                        String[] pw = args[p].split("=");
                        winHandle = Integer.parseInt(pw[1]);
                    }
                    catch (Exception ex) {
                       logEvent("Error parsing window handle", 'W');
                       winHandle = 0;
                    }
                    logEvent(String.format("Received window handle: %d", winHandle), 'I');
                    p++;
                }
                else if (args[p].startsWith("chrome-extension://")) {
                    // ishodište poziva iz preglednika, ne koristi se
                    p++;
                }
                else {
                    abortploop = true;
                    String errmsg = String.format("'%s': %s", args[p], Message.ErrorInvalidParam);
                    logEvent(errmsg, 'E');
                    System.out.println(errmsg);
                    p++;
                }
            }

            if (abortploop) {
                exitApp(ExitCode.ErrorParam);
                return;
            }

            act = actin;
        }

        else if (actin == ActMod.sig) {
            // sign
            while (p < args.length & !breakploop) {
                // sign mode has no -a flag; signStr is told the data is already hashed and signs
                // with NONEwithRSA.
                if (args[p].equals("-c")) {
                    certsubj = args[p+1];
                    p+=2;
                }
                else if (args[p].equals("-e")) {
                    eVal = args[p+1];
                    p+=2;
                }
                else if (args[p].equals("-v")) {
                    verbose = true;
                    p++;
                }
                else if (args[p].equals("-p")) {
                    callref = args[p+1];
                    p+=2;
                }
                else if (args[p].equals("-ps")) {
                    statusProc = true;
                    p++;
                }
                else if (args[p].equals("<") | args[p].equals("<<") | args[p].equals(">") | args[p].equals(">>") | args[p].equals("|")) {
                    breakploop = true;
                }
                else {
                    abortploop = true;
                    String errmsg = String.format("'%s': %s", args[p], Message.ErrorInvalidParam);
                    logEvent(errmsg, 'E');
                    System.out.println(errmsg);
                    p++;
                }
            }

            if (abortploop) {
                exitApp(ExitCode.ErrorParam);
                return;
            }

            act = actin;
        }

        else if (actin == ActMod.stdin) {
            // stdin
            String fin = "";
            // stdin mode parses only transport flags here; the action and its parameters come from
            // the JSON request read afterwards.
            while (p < args.length & !breakploop) {
                if (args[p].equals("-f")) {
                    fin = args[p+1];
                    p+=2;
                }
                else if (args[p].equals("-l")) {
                    logfile = args[p+1];
                    p+=2;
                }
                else if (args[p].equals("-r")) {
                    useEnvelope = false;
                    p++;
                }
                else if (args[p].equals("<") | args[p].equals("<<") | args[p].equals(">") | args[p].equals(">>") | args[p].equals("|")) {
                    breakploop = true;
                }
                else if (args[p].startsWith("--parent-window=")) {
                    try {
                        String[] pw = args[p].split("=");
                        winHandle = Integer.parseInt(pw[1]);
                    }
                    catch (Exception ex) {
                        logEvent("Error parsing window handle", 'W');
                        winHandle = 0;
                    }
                    logEvent(String.format("Received window handle: %d", winHandle), 'I');
                    p++;
                }
                else if (args[p].startsWith("chrome-extension://")) {
                    // ishodište poziva iz preglednika, ne koristi se
                    p++;
                }
                else {
                    abortploop = true;
                    String errmsg = String.format("'%s': %s @ ActMod.stdin", args[p], Message.ErrorInvalidParam);
                    logEvent(errmsg, 'E');
                    System.out.println(errmsg);
                    p++;
                }
            }

            if (abortploop) {
                exitApp(ExitCode.ErrorParam);
                return;
            }

            logEvent("ActMod.stdin processing init...", 'I');

            // se gathers the error state while reading and decoding; each failure below exits with
            // its own ExitCode and prints a bracketed state name.
            StateExec se = new StateExec();

            String transp = "";
            String jsreq = "";
            // Without -f the framed request is read from System.in, which is how a host process
            // sends it over a pipe.
            if (fin == "") {
                logEvent("Reading input...", 'I');
                transp = readInput(se, System.in);
            }
            else {
                logEvent(String.format("Reading input file '%s'...", fin), 'I');
                byte[] bin = null;
                Path file = Paths.get(fin);
                try {
                    bin = Files.readAllBytes(file);
                } catch (Exception ex) {
                    System.out.println("Neuspjelo čitanje datoteke.");
                    exitApp(ExitCode.Error);
                    return;
                }
                getSize(bin);
                // The first four bytes are the length prefix and are skipped; the range ends at
                // bin.length-1, so the file's final byte is left out too, which in a file written
                // by throwin is the end of the trailing line separator.
                byte[] jin = Arrays.copyOfRange(bin, 4, bin.length-1);
                transp = new String(jin, StandardCharsets.UTF_8);
			}
            // One Gson instance decodes both the envelope and the request; malformed JSON throws,
            // and each step below turns that into its own exit code.
            Gson gson = new Gson();

            if (useEnvelope) {
                logEvent("Enveloped input expected.", 'I');
                MessageEnvelope env = new MessageEnvelope();
                try {
                    env = gson.fromJson(transp, MessageEnvelope.class);
                }
                catch (Exception ex) {
                    // unmarshal greška
                    logEvent("ActMod.stdin: Communication error, invalid envelope format.", 'E');
                    se.ExitCode = ExitCode.ErrorCommEnvelopeFormat;
                    se.Message = Message.ErrorCommunication;
                    se.State = "ErrorCommEnvelopeFormat";
                    System.out.println("Pogreška u komunikaciji. [ErrorCommEnvelopeFormat]");
                    exitApp(se.ExitCode);
                    return;
                }

                // omotnica u očekivanom obliku
                try {
                    // Content is Base64 of the UTF-8 request JSON; a decoding failure here is
                    // reported as ErrorCommUnexpectedContent rather than as a format error.
                    jsreq = new String(Base64.decode(env.Content),StandardCharsets.UTF_8);
                }
                catch (Exception ex) {
                    // base64 greška
                    logEvent("ActMod.stdin: Communication error, unexpected content.", 'E');
                    se.ExitCode = ExitCode.ErrorCommUnexpectedContent;
                    se.Message = Message.ErrorCommunication;
                    se.State = "ErrorCommUnexpectedContent";
                    System.out.println("Pogreška u komunikaciji. [ErrorCommUnexpectedContent]");
                    exitApp(se.ExitCode);
                    return;
                }
            }
            else {
                logEvent("Plain input.", 'I');
                jsreq = transp;
            }

            RequestInput ri = new RequestInput();

            try {
                ri = gson.fromJson(jsreq, RequestInput.class);
            }
            catch (Exception ex) {
                // unmarshal greška
                logEvent("ActMod.stdin: ErrorCommMessageFormat", 'E');
                se.ExitCode = ExitCode.ErrorCommMessageFormat;
                se.Message = Message.ErrorCommunication;
                se.State = "ErrorCommMessageFormat";
                System.out.println("Pogreška u komunikaciji. [ErrorCommMessageFormat]");
                exitApp(se.ExitCode);
                return;
            }

            // Gson returns null for empty input instead of throwing, so an empty body is caught
            // here and reported with its own state name.
            if (ri == null) {
                // unmarshal greška (prazna poruka)
                logEvent("ActMod.stdin: ErrorCommMessageFormat", 'E');
                se.ExitCode = ExitCode.ErrorCommMessageFormat;
                se.Message = Message.ErrorCommunication;
                se.State = "ErrorCommMessageFormatMNA";
                System.out.println("Pogreška u komunikaciji. [ErrorCommMessageFormatMNA]");
                exitApp(se.ExitCode);
                return;
            }

            // Mode is the only required field; null or blank gives ErrorCommUnexpectedValues, and
            // the #v# placeholder in the message is replaced by the name of the missing item.
            String missitem = "";
            if (ri.Mode == null)
                missitem = "operation mode; ";
            else if (ri.Mode.trim().equals(""))
                missitem = "operation mode; ";
            if (! missitem.equals("")) {
                logEvent("ActMod.stdin: ErrorCommUnexpectedValues", 'E');
                se.ExitCode = ExitCode.ErrorCommUnexpectedValues;
                se.Message = Message.ErrorInvalidValues.replace("#v#", missitem);
                se.State = "ErrorCommUnexpectedValues";
                System.out.println("Pogreška u komunikaciji. [ErrorCommUnexpectedValues] (" + missitem.trim() + ")");
                exitApp(se.ExitCode);
                return;
            }

            // The request's Mode uses the same names as the command line, e.g. l or listcerts
            // gives the list action; the other fields fill the same variables the command-line
            // flags fill.
            act = resolveMode(ri.Mode);
            certsubj = ri.Subject;
            hashalg = ri.HashAlgorithm;
            hash1 = ri.HashSha1rsa;
            hash256 = ri.HashSha256rsa;
            eVal = ri.Content;
            // Purpose and ExtMode map onto the key-usage mask and the status-text switch used
            // later by listing and signing.
            keyUsages = ri.Purpose;
            statusProc = ri.ExtMode;
            // Only a non-empty Issuers array replaces listIss, so an empty or null array leaves
            // issuer filtering off.
            if(ri.Issuers != null)
                if (ri.Issuers.length > 0)
                    listIss = Arrays.asList(ri.Issuers);

             callref = ri.Ref;

             // null health check

            if (certsubj == null)
                certsubj = "";
            if (hashalg == null)
                hashalg = "";
            if (hash1 == null)
                hash1 = "";
            if (hash256 == null)
                hash256 = "";
            if (eVal == null)
                eVal = "";
            if (callref == null)
                callref = "";

            // A hello request keeps the window hidden, as hello on the command line does.
            if (act == ActMod.hello)
                wndmainhidden = true;

            logEvent("ActMod.stdin: Forwarding processing.", 'I');

        }

        else if (actin == ActMod.na) {
            // An unrecognised first argument prints ErrorInvalidMode and exits with that code
            // before any input is read.
            System.out.println(Message.ErrorInvalidMode);
            exitApp(ExitCode.ErrorInvalidMode);
            return;
        }

        else if (actin == ActMod.tnmp) {
            // tnmp
            while (p < args.length & !breakploop) {
                // tnmp is an echo exchange: it reads one framed request, answers with a
                // NativeResponse quoting the received message, and then ends.
                if (args[p].equals("-l")) {
                    logfile = args[p+1];
                    p+=2;
                }
                else if (args[p].equals("-r")) {
                    useEnvelope = false;
                    p++;
                }
                else if (args[p].equals("<") | args[p].equals("<<") | args[p].equals(">") | args[p].equals(">>") | args[p].equals("|")) {
                    breakploop = true;
                }
                else if (args[p].startsWith("--parent-window=")) {

                    try {
                        String[] pw = args[p].split("=");
                        winHandle = Integer.parseInt(pw[1]);
                    }
                    catch (Exception ex) {
                        logEvent("Error parsing window handle", 'W');
                        winHandle = 0;
                    }
                    logEvent(String.format("Received window handle: %d", winHandle), 'I');

                    p++;
                }
                else if (args[p].startsWith("chrome-extension://")) {
                    // ishodište poziva iz preglednika, ne koristi se
                    p++;
                }
                else {
                    abortploop = true;
                    String errmsg = String.format("'%s': %s @ ActMod.tnmp", args[p], Message.ErrorInvalidParam);
                    logEvent(errmsg, 'E');
                    System.out.println(errmsg);
                    p++;
                }
            }

            if (abortploop) {
                exitApp(ExitCode.ErrorParam);
                return;
            }

            logEvent("ActMod.tnmp: processing init.", 'I');

            StateExec se = new StateExec();

            String transp = "";
            String jsreq = "";

            // The framed request is read from System.in; tnmp has no file option.
            transp = readInput(se, System.in);

            logEvent(String.format("Input stream: %s", transp), 'I');

            Gson gson = new Gson();

            if (useEnvelope) {
                logEvent("Enveloped input expected.", 'I');
                MessageEnvelope env = new MessageEnvelope();
                try {
                    env = gson.fromJson(transp, MessageEnvelope.class);
                }
                catch (Exception ex) {
                    // unmarshal greška
                    logEvent("ActMod.tnmp: Communication error, invalid envelope format.", 'E');
                    se.ExitCode = ExitCode.ErrorCommEnvelopeFormat;
                    se.Message = Message.ErrorCommunication;
                    se.State = "ErrorCommEnvelopeFormat";
                    System.out.println("Pogreška u komunikaciji. [ErrorCommEnvelopeFormat]");
                    exitApp(se.ExitCode);
                    return;
                }

                // omotnica u očekivanom obliku
                try {
                    jsreq = new String(Base64.decode(env.Content),StandardCharsets.UTF_8);
                }
                catch (Exception ex) {
                    // base64 greška
                    logEvent("ActMod.tnmp: Communication error, unexpected content.", 'E');
                    se.ExitCode = ExitCode.ErrorCommUnexpectedContent;
                    se.Message = Message.ErrorCommunication;
                    se.State = "ErrorCommUnexpectedContent";
                    System.out.println("Pogreška u komunikaciji. [ErrorCommUnexpectedContent]");
                    exitApp(se.ExitCode);
                    return;
                }
            }
            else {
                logEvent("Plain input.", 'I');
                jsreq = transp;
            }

            NativeRequest req = new NativeRequest();

            try {
                req = gson.fromJson(jsreq, NativeRequest.class);
            }
            catch (Exception ex) {
                // unmarshal greška
                logEvent("ActMod.tnmp: Communication error, invalid message format.", 'E');
                se.ExitCode = ExitCode.ErrorCommMessageFormat;
                se.Message = Message.ErrorCommunication;
                se.State = "ErrorCommMessageFormat";
                System.out.println("Pogreška u komunikaciji. [ErrorCommMessageFormat]");
                exitApp(se.ExitCode);
                return;
            }

            // generate example response
            NativeResponse res = new NativeResponse();
            // The reply embeds the received text, e.g. a request message of ping gives a response
            // message ending in ping.
            res.setMessage(String.format("Tekst primljene poruke: %s", req.getMessage()));

            String json = gson.toJson(res);

            // The reply is enveloped the same way as the request unless -r was given, so both
            // directions use one format.
            if (useEnvelope) {
                logEvent("Wrapping content...", 'I');
                MessageEnvelope env = new MessageEnvelope();
                env.Version = shortver;
                env.Content = Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8),false);
                transp = gson.toJson(env);
            }
            else {
                transp = json;
            }

            if (useEnvelope) {
                logEvent("ActMod.tnmp: JSON response:" + System.lineSeparator() + json, 'I');
            }

            logEvent("ActMod.tnmp: output:" + System.lineSeparator() + transp, 'I');
            // sendResponse writes the reply with its length prefix, and its state decides whether
            // the run ends with an error code.
            se = sendResponse(transp);
            logEvent("ActMod.tnmp: Response sent.", 'I');

            if (se.ExitCode != ExitCode.Success) {
                exitApp(se.ExitCode);
                return;
            }

            act = actin;

            logEvent("ActMod.tnmp: Forwarding processing.", 'I');

        }

        /* GUI */
        if (frame != null)
            if (!wndmainhidden )
                frame.setVisible(true);

        // Verbose mode echoes the chosen action and its inputs to stdout before running it.
        if (verbose) {
            if (act == ActMod.hashsig) {
                System.out.println("Način rada: raspršivanje i potpis");
                System.out.printf("Certifikat: %s", certsubj);
                System.out.println();
                System.out.printf("Algoritam raspšivanja: %s", hashalg);
                System.out.println();
                System.out.println("Vrijednost za potpis:");
                System.out.println(eVal);
            }
            else if (act == ActMod.sig) {
                System.out.println("Način rada: potpis raspršene vrijednosti");
                System.out.printf("Certifikat: %s", certsubj);
                System.out.println();
                System.out.println("Vrijednost za potpis:");
                System.out.println(eVal);
            }
            else if (!(act == ActMod.stdin | act == ActMod.throwin))
                System.out.println("Način rada: popis certifikata");
        }

        logEvent(String.format("Short version: '%s'", shortver), 'I');

        // hello answers with callref when one is set and otherwise with the short version, inside
        // an envelope whether or not -r was given.
        if (act == ActMod.hello) {

            Gson gson = new Gson();
            MessageEnvelope env = new MessageEnvelope();
            String hcont = shortver;
            if (!callref.equals(""))
                hcont = callref;
            env.Version = shortver;
            // Content is Base64 of the UTF-8 text, e.g. a reference of abc becomes YWJj.
            env.Content = Base64.encodeToString(hcont.getBytes(StandardCharsets.UTF_8), false);
            String transp = gson.toJson(env);

            // Only a request that came through stdin gets a framed reply; from the command line
            // the content and JSON are printed as plain text for reading.
            if (actin == ActMod.stdin) {
                sendResponse(transp);
            }
            else {
                System.out.println("Response content:");
                System.out.println(hcont);
                System.out.println("JSON for transfer:");
                System.out.println(transp);
            }

        }
        else if (act == ActMod.list) {

            logEvent("ActMod.list main processing...", 'I');

            // Listing loads the personal store, filters it through approveCert, and returns only
            // Subject, Issuer and Title of each entry, not its alias or UID.
            StateExec se = new StateExec();
            List<CertItemInt> cl = new ArrayList<>();
            List<CertItem> clp = new ArrayList<>();

            KeyStore ks = getKeyStore(se);
            logEvent("Keystore loaded.", 'I');

            // getKeyStore reports failure through se rather than by throwing, so its state is
            // checked here before the store is used.
            if (se.ExitCode != ExitCode.Success) {
                exitApp(se.ExitCode);
                return;
            }

            se = listCerts(cl, ks);
            logEvent("Certificates loaded.", 'I');

            if (se.ExitCode != ExitCode.Success) {
                exitApp(se.ExitCode);
                return;
            }

            // State and Msg carry the listing result into the reply, and Ref echoes the caller's
            // reference unchanged.
            CertsList certs = new CertsList();
            certs.State = se.State;
            certs.Msg = se.Message;
            certs.Ref = callref;
            for (CertItemInt iti : cl) {
                CertItem it = new CertItem();
                it.Subject = iti.Subject;
                it.Issuer = iti.Issuer;
                it.Title = iti.Title;
                clp.add(it);
            }
            certs.Certificates = clp.toArray(new CertItem[clp.size()]);

            logEvent(String.format("Found %d certificate(s).", certs.Certificates.length), 'I');

            if (verbose)
                if (se.ExitCode != ExitCode.Success) {
                    System.out.printf("Error state %s (%d): %s", se.State, se.ExitCode, se.Message);
                    System.out.println();
                }

            logEvent("Preparing response message.", 'I');

            if (certs != null) {
                Gson gson = null;
                // Pretty printing in verbose mode changes only the whitespace of the JSON, not its
                // content.
                if(verbose)
                    gson = new GsonBuilder().setPrettyPrinting().create();
                else
                    gson = new Gson();
                String json = gson.toJson(certs);
                logEvent("JSON response:" + System.lineSeparator() + json, 'I');
                String transp = "";
                if (useEnvelope) {
                    logEvent("Wrapping content...", 'I');
                    MessageEnvelope env = new MessageEnvelope();
                    env.Version = shortver;
                    env.Content = Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8),false);
                    transp = gson.toJson(env);
                }
                else {
                    logEvent("Plain output.", 'I');
                    transp = json;
                }
                // A stdin request gets a framed reply; a command-line run prints the JSON after a
                // heading and without a length prefix.
                if (actin == ActMod.stdin) {
                    se = sendResponse(transp);
                }
                else {
                    if (verbose) {
                        if (useEnvelope) {
                            System.out.println("JSON result:");
                            System.out.println(json);
                            logEvent("JSON for transfer:" + System.lineSeparator() + transp, 'I');
                        }
                    }
                    System.out.println("JSON for transfer:");
                    System.out.print(transp);
                    if (verbose)
                        System.out.println();
                }
            }

            logEvent("Completed.", 'I');

            if (se.ExitCode != ExitCode.Success) {
                exitApp(se.ExitCode);
                return;
            }
        }

        else if (act == ActMod.hashsig) {
            // hash and sign
            logEvent("ActMod.hashsig main processing...", 'I');

            Signed sig = new Signed();
            // false means the decoded data is hashed by the algorithm signStr chooses from the
            // certificate's issuer.
            StateExec se = signStr(sig, certsubj, eVal, hashalg, false);
            // On success State is empty and Msg holds the success text; on failure both come from
            // signStr's state, and the reply is still sent so the caller learns which step failed.
            if (se.ExitCode == ExitCode.Success) {
                sig.State = "";
                sig.Msg = Message.MessageSignSuccess;
            }
            else {
                sig.State = se.State;
                sig.Msg = se.Message;
            }
            sig.Ref = callref;

            Gson gson = new Gson();
            String json = gson.toJson(sig);
            String transp = "";

            if (useEnvelope) {
                logEvent("Result content:" + System.lineSeparator() + json, 'I');
                logEvent("Wrapping content...", 'I');
                MessageEnvelope env = new MessageEnvelope();
                env.Version = shortver;
                env.Content = Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8),false);
                transp = gson.toJson(env);
            }
            else
                transp = json;

            // hashsign and sign replies are written with a length prefix whether the action came
            // from the command line or from stdin.
            se = sendResponse(transp);

            if (se.ExitCode != ExitCode.Success) {
                exitApp(se.ExitCode);
                return;
            }
        }

        else if (act == ActMod.sig) {
            // just sign
            logEvent("ActMod.sig main processing...", 'I');

            Signed sig = new Signed();
            // last parameter -> hashed
            StateExec se = signStr(sig, certsubj, eVal, hashalg, true);
            if (se.ExitCode == ExitCode.Success) {
                sig.State = "";
                sig.Msg = Message.MessageSignSuccess;
            }
            else {
                sig.State = se.State;
                sig.Msg = se.Message;
            }
            sig.Ref = callref;

            Gson gson = new Gson();
            String json = gson.toJson(sig);
            String transp = "";

            if (useEnvelope) {
                logEvent("Result content:" + System.lineSeparator() + json, 'I');
                logEvent("Wrapping content...", 'I');
                MessageEnvelope env = new MessageEnvelope();
                env.Version = shortver;
                env.Content = Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8),false);
                transp = gson.toJson(env);
            }
            else
                transp = json;

            se = sendResponse(transp);

            if (se.ExitCode != ExitCode.Success) {
                exitApp(se.ExitCode);
                return;
            }
        }

        else if (act == ActMod.tnmp) {
            logEvent("Completed.", 'I');
        }

        else if (act == ActMod.throwin) {
            logEvent("Completed.", 'I');
        }

        // Reaching this line means the selected action finished without an error exit, so the
        // process ends with Success.
        exitApp(ExitCode.Success);
    }

    /**
     * Reads one framed message: four bytes of little-endian length, then exactly that many bytes
     * of UTF-8 text; readFully blocks until all bytes arrive, and a stream that ends early throws
     * into the catch. DataInputStream adds no buffering, so the second wrapper on the same stream
     * starts right after the prefix.
     */
    private static String readInput(StateExec se, InputStream in) {
        byte[] bs = new byte[4];
        try {
            new DataInputStream(in).readFully(bs);
        } catch (Exception ex) {
            // stream read
            logEvent("readInput: ErrorCommReadMessage", 'E');
            se.ExitCode = ExitCode.ErrorCommReadMessage;
            se.Message = Message.ErrorCommunication;
            se.State = "ErrorCommReadMessageS";
        }
        // Example: prefix bytes {0x2A, 0x01, 0, 0} give 0x012A = 298, so 298 body bytes are read
        // next.
        int size = getSize(bs);
        if (size == 0) {
            // wrong size
            logEvent("readInput: ErrorCommEmptyMessage", 'E');
            se.ExitCode = ExitCode.ErrorCommEmptyMessage;
            se.Message = Message.ErrorCommunication;
            se.State = "ErrorCommEmptyMessage";
        }
        // The body buffer is sized from the declared length; a size of zero gives an empty array
        // and so an empty string.
        byte[] bc = new byte[size];
        try {
            new DataInputStream(in).readFully(bc);
        } catch (Exception ex) {
            // stream read
            logEvent("readInput: ErrorCommReadMessage", 'E');
            se.ExitCode = ExitCode.ErrorCommReadMessage;
            se.Message = Message.ErrorCommunication;
            se.State = "ErrorCommReadMessage";
        }
        String rstr = "";
        try {
            rstr = new String(bc, StandardCharsets.UTF_8);
        }
        catch (Exception ex) {
            // conversion
            logEvent("readInput: ErrorCommConvertMessage", 'E');
            se.ExitCode = ExitCode.ErrorCommConvertMessage;
            se.Message = Message.ErrorCommunication;
            se.State = "ErrorCommConvertMessage";
        }
        logEvent("readInput: parse input success", 'I');
        // The raw prefix is logged next to the decoded size so a frame can be compared against its
        // declared length.
        logEvent("Request prefix:" + System.lineSeparator() + new String(bs), 'I');
        logEvent(String.format("JSON declared size: %d", size), 'I');
        logEvent("Request JSON:" + System.lineSeparator() + rstr, 'I');

        // health

        se.ExitCode = ExitCode.Success;
        se.State = "";
        se.Message = "";

        return rstr;
    }

    /**
     * Writes one framed message to stdout: the four-byte little-endian UTF-8 byte count, then the
     * UTF-8 bytes, then a flush so the reader gets the whole frame.
     */
    private static StateExec sendResponse(String response) {

        StateExec se = new StateExec();
        // The length is taken from the UTF-8 bytes, the same bytes written below; String.length
        // would count fewer units than bytes for non-ASCII text.
        int rsz = response.getBytes(StandardCharsets.UTF_8).length;

        logEvent(String.format("Response size: %d.", rsz), 'I');
        logEvent("Response prefix:" + System.lineSeparator() + new String(setSize(rsz)), 'I');
        logEvent("Response content:" + System.lineSeparator() + response, 'I');

        try {
            // Prefix and body go out in this order with nothing between them; any other text
            // printed to stdout before or between them would be read as part of the frame.
            System.out.write(setSize(rsz));
            System.out.write(response.getBytes(StandardCharsets.UTF_8));
        }
        catch (Exception ex) {
            se.ExitCode = ExitCode.ErrorCommSendMessage;
            se.State = "ErrorCommSendMessage";
            se.Message = Message.ErrorCommunication;
        }

        // health

        System.out.flush();
        se.ExitCode = ExitCode.Success;
        se.State = "";
        se.Message = "";

        return se;
    }

    // little-endian 4-byte message length prefix
    private static int getSize(byte[] bytes) {
        // Each byte is shifted into place and masked, because Java bytes are signed: 0xC8 is -56,
        // and without the mask it would fill the upper bits with ones. Example: {0xC8, 0x01, 0, 0}
        // gives 200 + 256 = 456. A top byte of 0x80 or more makes the result negative.
        int in = bytes[3] << 24 & 0b11111111_00000000_00000000_00000000 |
                bytes[2] << 16 & 0b00000000_11111111_00000000_00000000 |
                bytes[1] << 8  & 0b00000000_00000000_11111111_00000000 |
                bytes[0] << 0  & 0b00000000_00000000_00000000_11111111;
        return in;
    }

    /**
     * Inverse of getSize, low byte first: 456 gives {0xC8, 0x01, 0x00, 0x00}.
     */
    private static byte[] setSize(int length) {

        byte[] bytes = new byte[4];

        bytes[0] = (byte) (length & 0xFF);
        bytes[1] = (byte) (length >> 8 & 0xFF);
        bytes[2] = (byte) (length >> 16 & 0xFF);
        bytes[3] = (byte) (length >> 24 & 0xFF);

        return bytes;
    }

    /**
     * Walks each alias in the store, runs approveCert on every non-blank one, and appends approved
     * entries to cll in enumeration order. A repeated alias sets ErrorNonUniqueCertificates and
     * stops the walk; entries added before that stay in cll, so callers go by ExitCode, not by the
     * list.
     */
    private static StateExec listCerts(List<CertItemInt> cll, KeyStore ks) {
        StateExec se = new StateExec();
        Enumeration<String> en = null;
        try {
            en = ks.aliases();
        }
        catch (Exception ex) {
            se.ExitCode = ExitCode.ErrorReadCertStore;
            se.State = "SLD2";
            se.Message = Message.ErrorSLD;
        }

        boolean abort = false;

        // sca holds each alias seen and scs each approved one; Set.add returns false for an alias
        // already present, which is how duplicates are detected.
        Set sca = new LinkedHashSet();
        Set scs = new LinkedHashSet();

        while (en.hasMoreElements() & !abort) {
            String aliasKey = en.nextElement();
            if (aliasKey == null)
                aliasKey = "";

            if (! aliasKey.trim().equals("")) {
                // duplikati?
                if(!abort)
                    if (! sca.add(aliasKey)) {
                        // Alias duplikati!
                        se.ExitCode = ExitCode.ErrorNonUniqueCertificates;
                        se.State = "MCA";
                        se.Message = Message.ErrorMC;
                        abort = true;
                    }

                // A fresh item per alias, since approveCert fills it in place and it is kept only
                // if approved.
                CertItemInt ci = new CertItemInt();
                if(! abort) {
                    boolean apprcert = approveCert(ks, aliasKey, ci);
                    if (verbose) {
                        System.out.printf("Cert approved: %s", apprcert ? "yes" : "no");
                        System.out.println();
                    }
                    if (apprcert) {
                        // duplikati?
                        if (! scs.add(aliasKey)) {
                            se.ExitCode = ExitCode.ErrorNonUniqueCertificates;
                            se.State = "MCS";
                            se.Message = Message.ErrorMC;
                            abort = true;
                        }
                    }
                    if (!abort)
                        if (apprcert)
                            cll.add(ci);
                }
            }
        }

        return se;
    }

    /**
     * Opens the current user's personal certificate store through the Windows-MY key store type of
     * the SunMSCAPI provider; load(null, null) is used because this store has no file stream or
     * password to supply.
     */
    private static KeyStore getKeyStore(StateExec se) {

        logEvent("getKeyStore: Init keystore...", 'I');

        KeyStore ks = null;
        try {
            ks = KeyStore.getInstance("Windows-MY");
        }
        catch (Exception ex) {
            // getInstance
            logEvent("getKeyStore: getInstance", 'E');
            se.ExitCode = ExitCode.ErrorAccessCertStore; // SNA
            se.State = "SNA";
            se.Message = Message.ErrorSNA;
        }

        if (ks == null) {
            // keystore init
            logEvent("getKeyStore: keystore not initialized.", 'E');
            se.ExitCode = ExitCode.ErrorAccessCertStore; // SNA
            se.State = "SNA2";
            se.Message = Message.ErrorSNA;
        }

        logEvent("getKeyStore: Load keystore...", 'I');

        try {
            ks.load(null, null);
        }
        catch (Exception ex) {
            logEvent("getKeyStore: Loading error.", 'E');
            se.ExitCode = ExitCode.ErrorReadCertStore; // SLD
            se.State = "SLD";
            se.Message = Message.ErrorSLD;
        }

        return ks;
    }

    /**
     * Potpisuje vrijednost odabranim certifikatom i provjerava dobiveni potpis.
     * @param sig Rezultat potpisivanja.
     * @param certsubj Naziv certifikata.
     * @param strb64 Base64 vrijednost za potpis.
     * @param hashalg Naziv algoritma raspršivanja.
     * @param nohash Vrijednost je već raspršena (NONEwithRSA).
     * @return Greška.
     */
    private static StateExec signStr(Signed sig, String certsubj, String strb64, String hashalg, Boolean nohash) {

        // Loads the store, selects the certificate by subject, encodes it, fetches both keys,
        // signs the decoded input, and verifies the signature with the certificate's public key.
        // Each failing step returns a StateExec with its own ExitCode and state name; sig is
        // filled only after verification succeeds.
        StateExec se = new StateExec();
        KeyStore ks = getKeyStore(se);
        if (se.ExitCode != ExitCode.Success)
            return se;

        // select certificate
        VContainer<CertItemInt> cc = new VContainer<CertItemInt>(new CertItemInt());
        // selectCert goes through listCerts, so the issuer and key-usage filters from the request
        // also limit which certificate may sign.
        se = selectCert(cc, certsubj, ks);
        if (se.ExitCode != ExitCode.Success)
            return se;

        CertItemInt cit = cc.Get();
        String certAlias = cit.Alias;
        Certificate c = null;

        try {
            c = ks.getCertificate(certAlias);
        }
        catch (Exception ex) {
            se.ExitCode = ExitCode.ErrorReadCert;
            se.State = "SRDSS";
            se.Message = Message.ErrorSRD;
            return se;
        }

        // statusProc switches the status line between a processing text and a signing text;
        // nothing else in signing depends on it.
        if (AppMain.wndmain != null) {
            if (statusProc) AppMain.wndmain.setLblStatusText(Message.MessageDoingProcessing);
            else AppMain.wndmain.setLblStatusText(Message.MessageDoingSigning);
        }

        String cencoded = "";
        try {
            // The DER encoding is copied byte by byte through a stream and Base64-encoded into
            // cencoded, so the reply carries the signer's certificate with the signature.
            InputStream cis = new ByteArrayInputStream(c.getEncoded());
            try {
                ByteArrayOutputStream bo = new ByteArrayOutputStream ();
                for (int b = cis.read (); b != -1; b = cis.read ()) {
                    bo.write (b);
                }
                cencoded = Base64.encodeToString(bo.toByteArray(),false);
            }
            catch (Exception ex) {
                se.ExitCode = ExitCode.ErrorEncodingCertificate;
                se.State = "SRDEN";
                se.Message = Message.ErrorSRD;
                return se;
            }
            finally {
                // The inner finally closes the stream on both paths; an exception from getEncoded
                // or close reaches the outer catch and is reported as SRDE.
                cis.close ();
            }
        }
        catch (Exception ex) {
            se.ExitCode = ExitCode.ErrorEncodingCertificate;
            se.State = "SRDE";
            se.Message = Message.ErrorSRD;
            return se;
        }

        String cissuer = cit.Issuer;

        PublicKey pbk = null;
        try {
            pbk = c.getPublicKey();
        } catch (Exception ex) {
            se.ExitCode = ExitCode.ErrorReadPublicKey; //  PVA PUB
            se.State = "PBK";
            se.Message = Message.ErrorPBK;
            return se;
        }

        char[] p = null;
        PrivateKey prk = null;
        try {
            prk = (PrivateKey)ks.getKey(certAlias, p);
        } catch (Exception ex) {
            se.ExitCode = ExitCode.ErrorCertificatePVKna; //  PVA
            se.State = "PVA";
            se.Message = Message.ErrorPVA;
            return se;
        }

        // A null key, not only an exception, means no private key is bound to the alias, reported
        // as CCNP.
        if (prk == null) {
            se.ExitCode = ExitCode.ErrorCertificateCCNP; //  CCNP
            se.State = "CCNP";
            se.Message = Message.ErrorPVA;
            return se;
        }

        Signature sign = null;

        String ihashalg = "";
        // nohash selects NONEwithRSA: no digest is computed and the decoded bytes go straight into
        // RSA padding, so the caller must send a value already hashed in the form the verifier
        // expects. Otherwise resolveHashAlg picks the algorithm from the issuer DN.
        if (nohash) {
            ihashalg = "NONEwithRSA";
        }
        else {
            // sredstvo raspršivanja za potpisivanje ovisno o izdavatelju
            ihashalg = resolveHashAlg(cissuer);
        }

        // resolveHashAlg returns a non-empty name for each issuer, so ihashalg is non-empty here
        // and replaces the caller's hashalg; that name is what getInstance uses and what
        // sig.HashAlgorithm reports.
        if (ihashalg.equals("")) {
            // fallback
            if(hashalg.equals(""))
                ihashalg = HashAlgDef;
        }
        else
            hashalg = ihashalg;

        try {
            try {
                sign = Signature.getInstance(hashalg);
            } catch (Exception ex) {
                se.ExitCode = ExitCode.ErrorSignNoAlgorithm; // SGNIA
                se.State = "SGNIA";
                se.Message = Message.ErrorSGNIA;
                return se;
            }

            // initSign failures, and any other exception thrown in this block, are reported as
            // SGKE.
            sign.initSign(prk);
        }
        catch (Exception ex) {
            se.ExitCode = ExitCode.ErrorSignInvalidKey; // SGKE
            se.State = "SGKE";
            se.Message = Message.ErrorSGKE;
            return se;
        }

        // check string padding (base64url -> base64)

        strb64 = strb64.replace('_', '/');
        // Base64url input becomes standard Base64 by mapping its two differing characters, so
        // either form is accepted.
        strb64 = strb64.replace('-', '+');

        // Padding is restored from the length: a remainder of 2 needs ==, a remainder of 3 needs
        // =. Example: YWI (3 chars) becomes YWI= and decodes to the bytes of ab; YQ becomes YQ==
        // and decodes to a. A remainder of 0 or 1 adds nothing.
        switch (strb64.length() % 4) {
            case 2:
                strb64 += "==";
                break;
            case 3:
                strb64 += "=";
                break;
            default:
                break;
        }

        byte[] buf = Base64.decode(strb64);

        // Invalid chars in base64 string
        if (buf == null) {
            se.ExitCode = ExitCode.ErrorDecodeSignContent; // SVDE
            se.State = "SVDE";
            se.Message = Message.ErrorSVDE;
            return se;
        }

        byte[] raw;

        try {
            // The same buffer is fed to signing and later to verification, so both work over
            // identical bytes.
            sign.update(buf);
        } catch (Exception ex) {
            se.ExitCode = ExitCode.ErrorSignInit; // SGSU
            se.State = "SGSU";
            se.Message = Message.ErrorSGSU;
            return se;
        }

        try {
            // Any failure while the signature is produced is reported as PINE; in verbose mode the
            // exception text is printed as well.
            raw = sign.sign();
        } catch (Exception ex) {
            if (verbose) {
                System.out.printf("Signing error: %s", ex.getMessage());
                System.out.println();
            }
            se.ExitCode = ExitCode.ErrorSigning; // PINE
            se.State = "PINE";
            se.Message = Message.ErrorPINE;
            return se;
        }

        // verification
        try {
            // The same Signature object is reinitialised for verification, which resets it, and
            // the data is fed again; checking with the certificate's public key confirms that the
            // private key matches the certificate returned.
            sign.initVerify(pbk);
            sign.update(buf);
        }
        catch (Exception ex) {
            se.ExitCode = ExitCode.ErrorInitVerif; // SGVI
            se.State = "SGVI";
            se.Message = Message.ErrorSGVI;
            return se;
        }

        Boolean sigvalid;

        try {
            sigvalid = sign.verify(raw);
        }
        catch (Exception ex) {
            se.ExitCode = ExitCode.ErrorVerif; // SGV
            se.State = "SGV";
            se.Message = Message.ErrorSGV;
            return se;
        }

        // A signature that does not verify is not returned; the caller gets SGVV and an unfilled
        // sig instead.
        if(!sigvalid){
            se.ExitCode = ExitCode.ErrorSignInvalid; // SGVV
            se.State = "SGVV";
            se.Message = Message.ErrorSGVV;
            return se;
        }

        // sig receives the signature and certificate in Base64, the algorithm name actually used,
        // and the UID that approveCert derived.
        sig.Sign = Base64.encodeToString(raw,false);
        sig.HashAlgorithm = hashalg;
        sig.Certificate = cencoded;
        sig.UID = cit.UID;

        return se;

    }

    /**
     * Lists approved certificates and takes the first whose subject DN string equals certsubj
     * exactly, case and spacing included, storing it in ci; the caller must therefore send the
     * Subject text a listing returned. No match gives ErrorCertificateUnavailable.
     */
    private static StateExec selectCert(VContainer<CertItemInt> ci, String certsubj, KeyStore ks) {

        List<CertItemInt> cl = new ArrayList<>();
        StateExec se = new StateExec();

        // get certificate list
        se = listCerts(cl, ks);
        if (se.ExitCode != ExitCode.Success) {
            return se;
        }

        for (CertItemInt cs : cl) {
            if (verbose) {
                System.out.println(certsubj);
                System.out.println(cs.Subject);
                System.out.println();
            }
            if (certsubj.equals(cs.Subject)) {
                se.ExitCode = ExitCode.Success;
                se.State = "";
                se.Message = "";
                ci.Set(cs);
                return se;
            }
        }

        // certifikat nije pronađen
        se.ExitCode = ExitCode.ErrorCertificateUnavailable; // CNA ; no certificate
        se.Message = Message.ErrorCNA;
        se.State = "CNA";

        return se;
    }

    /**
     * Potvrđuje dozvolu korištenja certifikata prema izdavatelju i svrsi ključa te mu određuje naslov i UID.
     * @param ks Keystore.
     * @param alias Alias certifikata.
     * @param cert Podaci o certifikatu.
     * @return Da-ne.
     */
    private static boolean approveCert(KeyStore ks, String alias, CertItemInt cert) {

        // Rejects entries that cannot be read or are not X.509, then applies the issuer filter and
        // the key-usage filter; a passing entry falls into one of four issuer groups that sets
        // Title and UID. Read failures mean rejection, not an error, and the second group can
        // still reject when no UID is found.
        Certificate c = null;
        X509Certificate xc = null;

        try {
            c = ks.getCertificate(alias);
        }
        catch (Exception ex) {
            return false;
        }

        if (c == null)
        {
            return false;
        }

        if(!X_509_CERTIFICATE_TYPE.equals(c.getType())) {
            return false;
        }

        xc = (X509Certificate)c;

        // Alias, Subject and Issuer are set before the filters run, so a rejected item may be
        // partly filled; listCerts drops it.
        cert.Alias = alias;
        cert.Subject = xc.getSubjectDN().toString();

        cert.Issuer = xc.getIssuerDN().toString();

        if (verbose) {
            System.out.printf("Approve cert: %s; %s", cert.Alias, cert.Subject);
            System.out.println();
        }

        // izdavatelj
        if (!listIss.isEmpty()) {
            // Matching ignores spaces and case: a filter entry cn=test ca,c=hr and an issuer
            // CN=Test CA, C=HR both reduce to the same text apart from case, so they match.
            boolean wasMatch = false;
            for (String s : listIss) {
                if (s.trim().equalsIgnoreCase(S_ISSUER_ANY)) {
                    // bilo koji izdavatelj
                    wasMatch = true;
                    break;
                }
                if (cert.Issuer.replace(" ", "").equalsIgnoreCase(s.replace(" ", ""))) {
                    wasMatch = true;
                    break;
                }
            }
            if (!wasMatch)
                return false;
        }

        // ključevi
        if (keyUsages > 0) {
            // Bit i of keyUsages tests index i of the X.509 KeyUsage array (0 digitalSignature, 1
            // nonRepudiation, up to 8 decipherOnly), and one matching bit is enough. Example: 3
            // asks for bits 0 and 1, so a certificate with only nonRepudiation passes. Without the
            // extension getKeyUsage returns null; the exception ends the loop and the certificate
            // is rejected.
            boolean wasMatch = false;
            for (int i = 0; i < 9; i++) {
                int maskv = (int) (Math.pow(2, i));
                if ((maskv & keyUsages) == maskv) {
                    try {
                        if(xc.getKeyUsage()[i])
                            wasMatch = true;
                    }
                    catch (Exception ex) {
                        // NULL return if extension is not present
                        break;
                    }
                }
                if (wasMatch)
                    break;
            }
            if (!wasMatch)
                return false;
        }

        // CEZIH

        if(cert.Issuer.equalsIgnoreCase(DOM_ISSUER_CEZIH)) {
            // This group takes UID from the UID= attribute and, unless the raw title is wanted,
            // titles the entry with the alias up to a -- separator. Example: alias Name--123 gives
            // Name plus the group label; an alias that starts with -- or has none is used whole.
            cert.UID = extractCezihUid(cert.Subject);

            String tit="";
            Integer p1 = 0;

            if (!certRawTitle) {
                // prikaz samo jednog naslova
                p1 = cert.Alias.indexOf("--");
                if (p1 > 0)
                    tit = cert.Alias.substring(0,p1);
                else
                    tit = cert.Alias;

                // The alias text is encoded with CP_CARD and decoded with CP_DISPLAY, so a
                // character stored as è (0xE8 in Windows-1252) is shown as č (0xE8 in
                // Windows-1250).
                cert.Title = StringConv(tit, CP_CARD, CP_DISPLAY).concat(", ").concat(S_ISSUER_CEZIH);
            }
            else {
                // prikaži puni subject
                cert.Title = cert.Subject;
            }
        }

        // FINA: RDC, RDC-TDU, demo

        else if(
                cert.Issuer.equalsIgnoreCase(DOM_ISSUER_FINA_2015) |
                cert.Issuer.equalsIgnoreCase(DOM_ISSUER_FINA_TDU_2015) |
                cert.Issuer.equalsIgnoreCase(DOM_ISSUER_FINA_2020)|
                cert.Issuer.equalsIgnoreCase(DOM_ISSUER_FINA_2014_DEMO) |
                cert.Issuer.equalsIgnoreCase(DOM_ISSUER_FINA_2020_DEMO) |
                cert.Issuer.equalsIgnoreCase(DOM_ISSUER_RDC) |
                cert.Issuer.equalsIgnoreCase(DOM_ISSUER_RDCTDU)
                ) {
            // UID comes from the serial number attribute; an empty UID rejects the certificate,
            // but only when a built title is wanted, since the raw-title path skips that check.
            cert.UID = extractRdcUid(cert.Subject);

            if (certRawTitle)
                // prikaži puni subject
                cert.Title = cert.Subject;
            else {
                // prikaz samo jednog naslova

                String[] s = cert.Subject.split(",");

                // Parts of a multi-valued name, joined by " +" in the DN string, are rewritten as
                // comma-separated so extractRdcUDesc can end the CN value at a comma.
                String udesc = extractRdcUDesc(xc.getSubjectDN().toString().replace(" +", ", "));

                // tvrtka
                String cdesc = extractRdcDesc(xc.getSubjectDN().toString());

                if (cert.UID.equals(""))
                    return false;

                // The built title is used only when SERIALNUMBER= appears in the first
                // comma-separated part of the subject, otherwise the title is just the UID; the
                // closing label is S_ISSUER_RDCTDU, S_ISSUER_RDC_DEMO or S_ISSUER_RDC depending on
                // which subset of the group the issuer belongs to.
                Integer p1 = s[0].indexOf("SERIALNUMBER=");
                if (p1 >= 0) {
                    if (
                            cert.Issuer.equalsIgnoreCase(DOM_ISSUER_RDCTDU) |
                            cert.Issuer.equalsIgnoreCase(DOM_ISSUER_FINA_TDU_2015)
                            ) {
                        // provjerava issuer FINA-TDU
                        cert.Title = udesc.concat(", ").concat(cdesc).concat(", ").concat(S_ISSUER_RDCTDU);
                    } else if(
                            cert.Issuer.equalsIgnoreCase(DOM_ISSUER_FINA_2014_DEMO) |
                            cert.Issuer.equalsIgnoreCase(DOM_ISSUER_FINA_2020_DEMO)
                            ) {
                        cert.Title = udesc.concat(", ")
                                .concat(cdesc).concat(", ").concat(S_ISSUER_RDC_DEMO);
                    }
                    else {
                        cert.Title = udesc.concat(", ")
                                .concat(cdesc).concat(", ").concat(S_ISSUER_RDC);
                    }
                } else {
                    // SERIALNUMBER nije u prvom elementu
                    cert.Title = cert.UID;
                }
            }
        }
        else if (
                cert.Issuer.equalsIgnoreCase(DOM_ISSUER_AKD_HRID) |
                cert.Issuer.equalsIgnoreCase(DOM_ISSUER_AKD_KID) |
                cert.Issuer.equalsIgnoreCase(DOM_ISSUER_AKD_CERTILIA) |
                cert.Issuer.equalsIgnoreCase(DOM_ISSUER_AKD_HRID_TEST) |
                cert.Issuer.equalsIgnoreCase(DOM_ISSUER_AKD_KID_TEST) |
                cert.Issuer.equalsIgnoreCase(DOM_ISSUER_AKD_CERTILIA_TEST)
                ) {
            // izdavatelj AKD: CERTILIA, HRIDCA, KIDCA

            if (certRawTitle)
                // prikaži puni subject
                cert.Title = cert.Subject;
            else {
                // prikaz samo jednog naslova

                String[] s = cert.Subject.split(",");

                int t = 0;

                String stok = "CN=";
                // Tokens are found by a case-insensitive prefix after trimming. Example: subject
                // CN=User, SERIALNUMBER=PNOHR-123, C=HR with issuer DOM_ISSUER_AKD_HRID gives UID
                // 123 and the title User, 123 followed by S_ISSUER_AKDHRID; OU, O and OID.2.5.4.97
                // values are inserted before the label when present and, for the last two, when
                // the issuer is one of the four listed below.
                t = SelectTokenStarting(s, stok);
                cert.Title = s[t].replace(stok, "").trim();
                String stok1 = "SERIALNUMBER=PNOHR-";
                int t1 = SelectTokenStarting(s, stok1);
                if (t1 >= 0) {
                    // In this group UID is set only when that serial token exists; with a raw
                    // title UID is not set here at all.
                    cert.UID = s[t1].replace(stok1, "").trim();
                    cert.Title = cert.Title.concat(", ").concat(cert.UID);
                }

                String stok2="OU=";
                int t2 = SelectTokenStarting(s, stok2);
                if (t2 >= 0)
                    cert.Title = cert.Title.concat(", ").concat(s[t2].replace(stok2, "").trim());

                if (
                        cert.Issuer.equalsIgnoreCase(DOM_ISSUER_AKD_KID) |
                        cert.Issuer.equalsIgnoreCase(DOM_ISSUER_AKD_CERTILIA) |
                        cert.Issuer.equalsIgnoreCase(DOM_ISSUER_AKD_KID_TEST) |
                        cert.Issuer.equalsIgnoreCase(DOM_ISSUER_AKD_CERTILIA_TEST)
                ){
                    // provjerava issuer AKD-KID, CERTILIA

                    String stok3="O=";
                    int t3 = SelectTokenStarting(s, stok3);
                    if (t3 >= 0)
                        cert.Title = cert.Title.concat(", ").concat(s[t3].replace(stok3, "").trim());

                    String stok4="OID.2.5.4.97=";
                    int t4 = SelectTokenStarting(s, stok4);
                    if (t4 >= 0)
                        cert.Title = cert.Title.concat(", ").concat(s[t4].replace(stok4, "").trim());

                }

                cert.Title.concat(", ");

                if(cert.Issuer.equalsIgnoreCase(DOM_ISSUER_AKD_HRID))
                    cert.Title = cert.Title.concat(", ").concat(S_ISSUER_AKDHRID);
                else if(cert.Issuer.equalsIgnoreCase(DOM_ISSUER_AKD_KID))
                    cert.Title = cert.Title.concat(", ").concat(S_ISSUER_AKDKID);
                else if(cert.Issuer.equalsIgnoreCase(DOM_ISSUER_AKD_CERTILIA))
                    cert.Title = cert.Title.concat(", ").concat(S_ISSUER_AKDCERTILIA);
                else if(cert.Issuer.equalsIgnoreCase(DOM_ISSUER_AKD_HRID_TEST))
                    cert.Title = cert.Title.concat(", ").concat(S_ISSUER_AKDHRID_T);
                else if(cert.Issuer.equalsIgnoreCase(DOM_ISSUER_AKD_KID_TEST))
                    cert.Title = cert.Title.concat(", ").concat(S_ISSUER_AKDKID_T);
                else if(cert.Issuer.equalsIgnoreCase(DOM_ISSUER_AKD_CERTILIA_TEST))
                    cert.Title = cert.Title.concat(", ").concat(S_ISSUER_AKDCERTILIA_T);
            }
        }

        // ostali izdavatelji
        else {
            // Any other issuer is accepted with the full subject as title; UID is the CN value if
            // present, else the OID.0.9.2342.19200300.100.1.1 value, and when both are missing and
            // UID is still empty, the whole subject. Example: CN=User, C=HR gives UID User.
            cert.Title = xc.getSubjectDN().toString();
            String subf = xc.getSubjectDN().toString();
            String[] s = subf.split(",");
            int t = 0;

            String stok = "OID.0.9.2342.19200300.100.1.1=";
            t = SelectTokenStarting(s, stok);
            if (t >=0)
                cert.UID = s[t].replace(stok, "").trim();

            String stok1 = "CN=";
            t = SelectTokenStarting(s, stok1);
            if (t >=0)
                cert.UID = s[t].replace(stok1, "").trim();

            if(cert.UID.equals(""))
                cert.UID = subf;

        }

        return true;
    }


    /**
     * Each action has a long and a one-letter name, compared case-sensitively: l and listcerts
     * both give list, while List gives na.
     */
    private static ActMod resolveMode(String modename) {
        if ((modename.equals("stdin")) | (modename.equals("i")))
            return ActMod.stdin;
        else if ((modename.equals("throwin")) | (modename.equals("t")))
            return ActMod.throwin;
        else if ((modename.equals("hashsign")) | (modename.equals("h")))
            return ActMod.hashsig;
        else if ((modename.equals("sign")) | (modename.equals("s")))
            return ActMod.sig;
        else if ((modename.equals("listcerts")) | (modename.equals("l")))
            return ActMod.list;
        else if ((modename.equals("hello")) | (modename.equals("e")))
            return ActMod.hello;
        else
            return ActMod.na;
    }


    /**
     * Picks SHA1withRSA or SHA256withRSA by exact, case-sensitive comparison with the issuer DN,
     * unlike approveCert's case-insensitive group matching; an issuer not listed, or one differing
     * only in letter case, gets SHA1withRSA. It never returns an empty string.
     */
    private static String resolveHashAlg(String issuer) {
        if (issuer.equals(DOM_ISSUER_CEZIH))
            // CEZIH
            return "SHA1withRSA";
        else if (issuer.equals(DOM_ISSUER_RDC))
            // RDC
            return "SHA1withRSA";
        else if (issuer.equals(DOM_ISSUER_RDCTDU))
            // RDC
            return "SHA1withRSA";
        else if (issuer.equals(DOM_ISSUER_FINA_2014_DEMO))
            // demo
            return "SHA256withRSA";
        else if (issuer.equals(DOM_ISSUER_FINA_2020_DEMO))
            // demo
            return "SHA256withRSA";
        else if (issuer.equals(DOM_ISSUER_FINA_2015))
            // RDS
            return "SHA256withRSA";
        else if (issuer.equals(DOM_ISSUER_FINA_2020))
            // RDS
            return "SHA256withRSA";
        else if (issuer.equals(DOM_ISSUER_FINA_TDU_2015))
            // RDS TDU
            return "SHA256withRSA";
        else if (issuer.equals(DOM_ISSUER_AKD_HRID))
            // RDS AKD HRIDCA
            return "SHA256withRSA";
        else if (issuer.equals(DOM_ISSUER_AKD_KID))
            // RDS AKD KIDCA
            return "SHA256withRSA";
        else if (issuer.equals(DOM_ISSUER_AKD_CERTILIA))
            // RDS AKD CERTILIA
            return "SHA256withRSA";
        else if (issuer.equals(DOM_ISSUER_AKD_HRID_TEST))
            return "SHA256withRSA";
        else if (issuer.equals(DOM_ISSUER_AKD_KID_TEST))
            return "SHA256withRSA";
        else if (issuer.equals(DOM_ISSUER_AKD_CERTILIA_TEST))
            return "SHA256withRSA";
        else
            // ostali
            return "SHA1withRSA";
    }


    /**
     * Appends one line per call, made of a timestamp, two spaces, the type letter, a colon and the
     * message, creating the file on first use; the type letters used in this class are I, W and E.
     */
    private static void logEvent(String msg, char typ) {

        if (logfile.equals(""))
            return;

        List<String> lstr = new ArrayList<>();
        lstr.add(String.format("%s  %s: %s",
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()),
                typ, msg));
        Path lfile = Paths.get(logfile);
        try {
            Files.write(lfile, lstr, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND, StandardOpenOption.WRITE);
        } catch (Exception ex) {
            System.out.println("Upisivanje u log datoteku nije uspjelo.");
        }
    }

    /**
     * Završava rad programa zatvaranjem glavnog prozora.
     */
    private static void exitApp(int code) {
        // System.exit ends the JVM with this value as its exit status, which is how the calling
        // process learns the ExitCode.
        System.exit(code);
    }

    /**
     * Izdvaja vrijednost UID= iz subjecta certifikata.
     * @param subj Subj string.
     * @return Uid.
     */
    private static String extractCezihUid(String subj) {
        // Returns the text between the first UID= and the next comma, or up to the end when no
        // comma follows. Example: CN=User, UID=123, C=HR gives 123, and a subject ending in
        // UID=123 also gives 123.
        if (subj.contains("UID=")) {
            int p1 = 0;
            int p2 = 0;
            p1 = subj.indexOf("UID=");
            p2 = subj.indexOf(",", p1 + 1);
            if (p2 > p1)
                return subj.substring(p1 + 4, p2);
            else if (subj.length() > p1 + 4 - 1)
                return subj.substring(p1 + 4);
            else
                return "";
        }
        else
            return "";
    }

    /**
     * Takes the text after SERIALNUMBER= up to the first dot after it and drops a leading HR in
     * any case. Example: SERIALNUMBER=HR123.4, CN=User gives 123. With no dot after the token the
     * result is empty, which approveCert treats as rejection when it builds a title.
     */
    private static String extractRdcUid(String subj) {

        String tok1 = "SERIALNUMBER=";
        Integer p1 = 0;
        Integer p2 = 0;
        String uid = "";
        p1 = subj.indexOf("SERIALNUMBER=");
        if (p1 == -1)
            return "";
        p2 = subj.indexOf(".", p1);
        if (p2 == -1)
            return "";
        uid = subj.substring(p1 + tok1.length(), p2);
        // preface HR not to be used
        if(uid.toUpperCase().startsWith("HR"))
            uid = uid.substring(2, uid.length());
        return uid;
    }

    /**
     * Re-reads text: bytes encoded with inName are decoded as outName, and characters inName
     * cannot represent become ? first; an unknown charset name gives an empty string.
     */
    private static String StringConv(String s, String inName, String outName) {
        String sr="";
        try {
            sr = new String(s.getBytes(inName), outName);
        }
        catch (UnsupportedEncodingException ex) {
            sr = "";
        }
        return sr;
    }

    // vrijednost O= uz vrijednost 2.5.4.97= ako postoji
    private static String extractRdcDesc(String subj) {

        String tok1 = "O=";
        String tok2 = "2.5.4.97=";
        Integer p1 = 0;
        Integer p2 = 0;
        String uid = "";

        p1 = subj.indexOf(tok1);
        if (p1 == -1)
            return "";

        p2 = subj.indexOf(",", p1);
        if (p2 == -1)
            return "";

        uid = subj.substring(p1 + tok1.length(), p2);

        p1 = subj.indexOf(tok2);
        if (p1 >= 0) {
            p2 = subj.indexOf(",", p1);
            if (p2 >= 0) {
                uid = uid.concat(" ").concat(subj.substring(p1 + tok2.length(), p2));
            }
        }

        return uid;
    }

    // vrijednost CN= uz vrijednost SERIALNUMBER= ako postoji
    private static String extractRdcUDesc(String subj) {

        // Returns the CN value up to the next comma or the end, then, if a SERIALNUMBER= value
        // closed by a comma exists, a comma and that value. Example: CN=User,
        // SERIALNUMBER=HR123.4, C=HR gives User, HR123.4; a serial number at the very end is left
        // out because no comma closes it.
        String tok1 = "CN=";
        String tok2 = "SERIALNUMBER=";
        Integer p1 = 0;
        Integer p2 = 0;
        String uid = "";

        if (subj.length() == 0)
            return "";

        p1 = subj.indexOf(tok1);
        if (p1 == -1)
            return "";

        p2 = subj.indexOf(",", p1);
        if (p2 < 0)
            p2 = subj.length();

        if (p2 < p1)
            return "";

        uid = subj.substring(p1 + tok1.length(), p2);

        p1 = subj.indexOf(tok2);
        if (p1 >= 0) {
            p2 = subj.indexOf(",", p1);
            if (p2 >= 0) {
                uid = uid.concat(", ").concat(subj.substring(p1 + tok2.length(), p2));
            }
        }
        return uid;
    }

    /**
     * find index of first element starting with the token (case insensitive)
     * @param s string array
     * @param t token
     * @return index, or -1
     */
    private static int SelectTokenStarting(String[] s, String t) {
        // Each element is trimmed and both sides upper-cased, so {"CN=A", " o=B"} searched for O=
        // gives 1, while OU= entries never match O= because the prefix differs.
        for (int ii = 0; ii < s.length; ii++)
            if (s[ii].trim().toUpperCase().startsWith(t.toUpperCase()))
                return ii;
        return -1;
    }
}
