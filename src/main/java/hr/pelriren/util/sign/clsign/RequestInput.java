/*
 * Holds request parameters; Issuers starts null while every other field defaults to empty, zero or
 * false.
 */
package hr.pelriren.util.sign.clsign;

public class RequestInput {
	public String	Mode			=	"";
	public int		Purpose			=	0;
	public boolean	ExtMode			=	false;
	public String[]	Issuers;
	public String	Subject			=	"";
	public String	HashAlgorithm	=	"";
	public String	HashSha1rsa		=	"";
	public String	HashSha256rsa	=	"";
	public String	Content			=	"";
	public String	Ref				=	"";
}
