/*
 * Holds a certificate's alias, subject, issuer, UID and title, all defaulting to empty strings.
 */
package hr.pelriren.util.sign.clsign;

public class CertItemInt {
	public String	Alias			=	"";
	public String	Subject			=	"";
	public String	Issuer			=	"";
	public String	UID				=	"";
	public String	Title			=	"";
}
