/*
 * Collects the user-facing texts, in Croatian, as string constants. It holds a version format
 * template, a success note, three progress texts, and error texts grouped by topic: settings,
 * mode, parameters and communication, then the certificate store and keys, then signing and
 * verification. Two of the texts carry placeholders that must be filled before display, each in a
 * different way.
 */
package hr.pelriren.util.sign.clsign;

public class Message {
	/**
	 * Format template with two %s slots around the word for version, so String.format needs two
	 * arguments; for example "App" and "1.0" give "App verzija 1.0".
	 */
	public static final String	AppVerDesc								=	"%s verzija %s";
	
	public static final String	MessageSignSuccess						=	"Elektroničko potpisivanje je uspješno provedeno.";
	
	/**
	 * Short progress texts for initialising, processing and signing.
	 */
	public static final String	MessageDoingInit						=	"Inicijalizacija...";
	public static final String	MessageDoingProcessing					=	"Obrada...";
	public static final String	MessageDoingSigning						=	"Potpisivanje...";
	
	public static final String	ErrorGlobalPropsRead					=	"Neuspjelo učitavanje postavki.";
	public static final String	ErrorInvalidMode						=	"Nepodržani način rada.";
	public static final String	ErrorInvalidParam						=	"Pogrešan ulazni parametar.";
	public static final String	ErrorCommunication						=	"Pogreška u komunikaciji.";
	/**
	 * Holds the literal token #v# where the offending values go; String.format leaves it
	 * untouched, so it has to be replaced by text substitution.
	 */
	public static final String	ErrorInvalidValues						=	"Pogrešne vrijednosti: #v#";
	
	/**
	 * Certificate and key errors; these constant names are abbreviations that do not follow the
	 * status code names.
	 */
	public static final String	ErrorSNA								=	"Spremište certifikata nije dostupno.";
	public static final String	ErrorSLD								=	"Učitavanje cetifikata iz spremi\ufffdta nije uspjelo.";
	public static final String	ErrorMC									=	"Certifikati u spremišti nisu jedinstveni.";
	public static final String	ErrorUSC								=	"Nepodržani certifikat.";
	public static final String	ErrorSRD								=	"Neuspjelo učitavanje certifikata.";
	public static final String	ErrorPBK								=	"Javni ključ nije dostupan.";
	public static final String	ErrorCNA								=	"Certifikat nije dostupan.";
	public static final String	ErrorPVA								=	"Ključ nije dostupan.";
	
	public static final String	ErrorSGNIA								=	"Nepodrčani algoritam raspršivanja.";
	public static final String	ErrorSGKE								=	"Pogrešan ključ.";
	public static final String	ErrorSVDE								=	"Neuspjelo dekodiranje vrijednosti za potpis.";
	public static final String	ErrorSGSU								=	"Neuspjela inicijalizacija potpisa.";
	/**
	 * One text covers both a wrong PIN and an expired certificate.
	 */
	public static final String	ErrorPINE								=	"Pogrešan PIN ili istekla valjanost certifikata.";
	public static final String	ErrorSGVI								=	"Neuspjelo pokretanje verifikacije.";
	public static final String	ErrorSGV								=	"Neuspjelo verificiranje elektroničkog potpisa.";
	public static final String	ErrorSGVV								=	"Potpis nije autentičan.";
}
