/*
 * Carries a signing result's state, message, certificate, algorithm, signature, UID and reference
 * as strings.
 */
package hr.pelriren.util.sign.clsign;

public class Signed {
	public String	State			=	"";
	public String	Msg				=	"";
	public String	Certificate		=	"";
	public String	HashAlgorithm	=	"";
	public String	Sign			=	"";
	public String	UID				=	"";
	public String	Ref				=	"";
}
