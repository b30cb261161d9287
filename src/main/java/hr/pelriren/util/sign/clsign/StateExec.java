package hr.pelriren.util.sign.clsign;

//Used to return execution state 
public class StateExec {
	public StateExec() {
	}
	/**
	 * Starts at 0, the same value as ExitCode.Success.
	 */
	public int ExitCode				=	0;
	public String State				=	"";
	public String Message			=	"";
}
