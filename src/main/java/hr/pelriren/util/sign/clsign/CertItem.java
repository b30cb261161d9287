/*
 * Holds one certificate's subject, issuer and title as strings, empty by default.
 */
package hr.pelriren.util.sign.clsign;

public class CertItem {
	public String	Subject			=	"";
	public String	Issuer			=	"";
	public String	Title			=	"";
}
