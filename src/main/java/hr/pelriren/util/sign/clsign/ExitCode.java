/*
 * Defines integer status codes as constants: 0 for success, 1 for a generic error, 10 to 20 for
 * message, parameter and mode failures, and 201 to 219 for certificate, signing and verification
 * failures. The values are not contiguous: 2 to 9, 18 and 21 to 200 are unassigned, so a new code
 * should take an unused value to keep every code distinct.
 */
package hr.pelriren.util.sign.clsign;

public class ExitCode {
	public static final int	Success							=	0;
	public static final int	Error							=	1;
	
	/**
	 * Codes 10 to 14 cover reading, converting, checking and sending a message.
	 */
	public static final int	ErrorCommReadMessage			=	10;
	public static final int	ErrorCommEmptyMessage			=	11;
	public static final int	ErrorCommConvertMessage			=	12;
	public static final int	ErrorCommMessageFormat			=	13;
	public static final int	ErrorCommSendMessage			=	14;
	
	/**
	 * Codes 15 to 17 continue the message range for envelope and content checks.
	 */
	public static final int	ErrorCommEnvelopeFormat			=	15;
	public static final int	ErrorCommUnexpectedContent		=	16;
	public static final int	ErrorCommUnexpectedValues		=	17;
	
	public static final int	ErrorParam						=	19;
	
	public static final int	ErrorInvalidMode				=	20;
	
	/**
	 * Values jump to the 200 range here; 201 to 209 concern the certificate store and individual
	 * certificates.
	 */
	public static final int	ErrorAccessCertStore			=	201;
	public static final int	ErrorReadCertStore				=	202;
	public static final int	ErrorNonUniqueCertificates		=	203;
	public static final int	ErrorUnsupportedCertificate		=	204;
	public static final int	ErrorReadCert					=	205;
	public static final int	ErrorUnsupportedCertType		=	206;
	public static final int	ErrorCertificateUnavailable		=	207;
	public static final int	ErrorCertificatePVKna			=	208;
	public static final int	ErrorCertificateCCNP			=	209;
	
	/**
	 * Codes 210 to 214 cover setting up and performing a signature.
	 */
	public static final int	ErrorSignNoAlgorithm			=	210;
	public static final int	ErrorSignInvalidKey				=	211;
	public static final int	ErrorDecodeSignContent			=	212;
	public static final int	ErrorSignInit					=	213;
	public static final int	ErrorSigning					=	214;
	
	public static final int ErrorEncodingCertificate		=	215;
	
	/**
	 * Codes 216 to 219 cover reading the public key and verifying a signature.
	 */
	public static final int ErrorReadPublicKey				=	216;
	public static final int ErrorInitVerif					=	217;
	public static final int ErrorVerif						=	218;
	public static final int ErrorSignInvalid				=	219;
}
