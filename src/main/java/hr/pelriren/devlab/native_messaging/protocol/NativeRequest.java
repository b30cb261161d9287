/*
 * Holds one incoming message string, read through getMessage, which starts as an empty string.
 */
package hr.pelriren.devlab.native_messaging.protocol;

public class NativeRequest {
	private String	message			=	"";

	public String getMessage() {
		return message;
	}
}
