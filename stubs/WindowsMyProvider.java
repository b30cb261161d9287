// Stand-in for the Windows certificate store: on Windows the JDK's SunMSCAPI provider serves
// KeyStore type "Windows-MY" from the user's certificate store and smart cards. This provider
// serves that type from a PKCS#12 file instead (system properties windows-my.file and
// windows-my.password; make-store.sh writes a sample), so that AppMain's own code runs unchanged.
// Registered by windows-my.security; on the test class path only, never in the product's jar.
// Only what AppMain calls works: load, aliases, getCertificate, getKey; the rest refuses.

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

public class WindowsMyProvider extends Provider {

	public WindowsMyProvider() {
		super("WindowsMyStub", 1.0, "Stand-in for the Windows certificate store (Windows-MY)");
		put("KeyStore.Windows-MY", Store.class.getName());
	}

	public static class Store extends KeyStoreSpi {
		private final Map<String, Certificate>	certs	=	new LinkedHashMap<>();
		private final Map<String, Key>			keys	=	new LinkedHashMap<>();

		@Override
		public void engineLoad(InputStream stream, char[] password) throws IOException {
			String file = System.getProperty("windows-my.file");
			if (file == null)
				throw new IOException("windows-my.file is not set");
			char[] pass = System.getProperty("windows-my.password", "").toCharArray();
			try (InputStream in = new FileInputStream(file)) {
				KeyStore p12 = KeyStore.getInstance("PKCS12");
				p12.load(in, pass);
				for (String alias : Collections.list(p12.aliases())) {
					certs.put(alias, p12.getCertificate(alias));
					if (p12.isKeyEntry(alias))
						keys.put(alias, p12.getKey(alias, pass));
				}
			} catch (IOException ex) {
				throw ex;
			} catch (Exception ex) {
				throw new IOException(ex);
			}
		}

		@Override
		public Enumeration<String> engineAliases() {
			return Collections.enumeration(certs.keySet());
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			return certs.get(alias);
		}

		// the card asks for its PIN itself; here the file's password opens the key
		@Override
		public Key engineGetKey(String alias, char[] password) {
			return keys.get(alias);
		}

		@Override public Certificate[] engineGetCertificateChain(String alias) { throw new UnsupportedOperationException(); }
		@Override public Date engineGetCreationDate(String alias) { throw new UnsupportedOperationException(); }
		@Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
		@Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
		@Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
		@Override public void engineDeleteEntry(String alias) { throw new UnsupportedOperationException(); }
		@Override public boolean engineContainsAlias(String alias) { throw new UnsupportedOperationException(); }
		@Override public int engineSize() { throw new UnsupportedOperationException(); }
		@Override public boolean engineIsKeyEntry(String alias) { throw new UnsupportedOperationException(); }
		@Override public boolean engineIsCertificateEntry(String alias) { throw new UnsupportedOperationException(); }
		@Override public String engineGetCertificateAlias(Certificate cert) { throw new UnsupportedOperationException(); }
		@Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
	}
}
