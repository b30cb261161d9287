/*
 * Wraps message content with a version string, both empty by default.
 */
package hr.pelriren.util.sign.clsign;

public class MessageEnvelope {
	public String	Version			=	"";
	public String	Content			=	"";
}
