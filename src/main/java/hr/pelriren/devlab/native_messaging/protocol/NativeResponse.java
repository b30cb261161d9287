/*
 * Holds one outgoing message string, set through setMessage, which starts as an empty string.
 */
package hr.pelriren.devlab.native_messaging.protocol;

public class NativeResponse {
	private String	message			=	"";

	public void setMessage(String message) {
		this.message = message;
	}
}
