/*
 * Carries state, message, reference and a certificate array that starts as null.
 */
package hr.pelriren.util.sign.clsign;

public class CertsList {
	public String		State		=	"";
	public String		Msg			=	"";
	public CertItem[]	Certificates;
	public String		Ref			=	"";
}
