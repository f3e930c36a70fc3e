package com.ibm.security.smime.jmail;

import com.ibm.misc.BASE64Decoder;
import com.ibm.misc.Debug;
import com.ibm.security.pkcs10.CertificationRequest;
import com.ibm.security.util.DerOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * Identical in behaviour to PKCS10MimeDataSource, except that it reports the content type
 * application/pkcs10. While certRequest is null, getContentType, getName and getInputStream return
 * null.
 */
public class PKCS10NewMimeDataSource implements DataSource, java.lang.Cloneable {
	private CertificationRequest certRequest;
	public static final String CONTENT_TYPE_PKCS10 = "application/pkcs10";
	private static final String CERTIFICATION_REQUEST_NAME = "CertificationRequest";
	private String provider = null;
	private static Debug debug;
	private static String className;
	
	static {
		// debug stays null unless tracing is enabled for "ibmpkcs"; every trace call checks for
		// null first.
		debug = Debug.getInstance("ibmpkcs");
		className = "com.ibm.security.smime.jmail.PKCS10NewMimeDataSource";
	}
	/**
	 * Constructs a PKCS10NewMimeDataSource object that is characterized
	 * by the <i>content-type</i> application/pkcs10.
	 * The PCKS10NewMimeDataSource object is initialized with a
	 * certification request. 
	 * 
	 * @param certRequest   the CertificationRequest object
	 * with which to initialize the data source.
	 */
	public PKCS10NewMimeDataSource (CertificationRequest certRequest) {
		if (debug != null)
			debug.entry(16384L, className, "PKCS10NewMimeDataSource", certRequest);
		if (certRequest == null) {
			if (debug != null) {
				debug.text(16384L, className, "PKCS10NewMimeDataSource", "CertificationRequest is null.");
			}
			throw new IllegalArgumentException("CertificationRequest is null.");
		}

		this.certRequest = certRequest;
		if (debug != null) 
			debug.exit(16384L, className, "PKCS10NewMimeDataSource");
	}

	/**
	 * Constructs a PKCS10NewMimeDataSource object that is characterized
	 * by the <i>content-type</i> application/pkcs10.
	 * The PCKS10NewMimeDataSource object is initialized with a
	 * certification request. 
	 * 
	 * @param certRequest   the CertificationRequest object
	 * with which to initialize the data source.
	 * @param providerName		a String representing the provider
	 * for signing, verification, key generation, etc.  
	 */
	public PKCS10NewMimeDataSource (CertificationRequest certRequest, String providerName) {
		if (debug != null) 
			debug.entry(16384L, className, "PKCS10NewMimeDataSource", certRequest, providerName);
		if (providerName != null) {
			// The provider name is stored before the null check, but if the check throws, the
			// partly built object is discarded.
			provider = new String(providerName);
		}
			
		if (certRequest == null) {
			if (debug != null) {
				debug.text(16384L, className, "PKCS10NewMimeDataSource", "CertificationRequest is null.");
			}
			throw new IllegalArgumentException("CertificationRequest is null.");
		}

		this.certRequest = certRequest;
		if (debug != null) 
			debug.exit(16384L, className, "PKCS10NewMimeDataSource");
	}

	/**
	 * Constructs a PKCS10NewMimeDataSource object that is
	 * characterized by the <i>content-type</i> application/pkcs10.
	 * This method creates a PKCS10NewMimeDataSource object with an
	 * empty content (that is, "no data").  A CerteificationRequest
	 * object can then be added to the datasource using the 
	 * setCertificationRequest method.
	 *
	 * Note: Because no CertificationRequest object exists,
	 * the DataSource object is not fully enabled.  A CertificationRequest
	 * object must be added to this DataSource object via the
	 * setCertificationRequest method before the data can be retrieved.
	 *
	 */
	private PKCS10NewMimeDataSource (String providerName) {
		if (debug != null)
			debug.entry(8192L, className, "PKCS10NewMimeDataSource", providerName);
		if (providerName != null) {
			provider = new String(providerName);
		}

		if (debug != null)
			debug.exit(8192L, className, "PKCS10NewMimeDataSource");
	}


	/**
	 * Constructs a PKCS10NewMimeDataSource object that is characterized
	 * by the <i>content-type</i> application/pkcs10
	 * when given its encoding.  The default provider is used.
	 * 
	 * @param encoding   the CertificationRequest encoding.
	 * @param encoded    whether the encoding is BASE64 encoded.
	 * 
	 * @throws IOException 	the content type does not encapsulate a Certification Request
	 * or there is an error in the encoding.
	 */
	public PKCS10NewMimeDataSource (byte[] encoding, boolean encoded) throws IOException {
		if (debug != null)
			debug.entry(16384L, className, "PKCS10NewMimeDataSource", encoding, new Boolean(encoded));
		// Both null and a zero-length array are rejected before any decoding or parsing is
		// attempted.
		if (encoding == null || encoding.length == 0) {
			if (debug != null) {
				debug.text(16384L, className, "PKCS10NewMimeDataSource", "encoding is null or empty");
			}
			throw new IllegalArgumentException ("encoding is null or empty");
		}

		byte[] theData = encoding;
		// When encoded is true the input is BASE64 text that is decoded to DER first; otherwise it
		// is parsed as DER as given.
		if (encoded) {
			BASE64Decoder decoder = new BASE64Decoder();
			ByteArrayInputStream bIS = new ByteArrayInputStream (encoding);
			theData = decoder.decodeBuffer (bIS);
		}

		// provider is always null here, so CertificationRequest falls back to its default
		// provider.
		certRequest = new CertificationRequest (theData, provider);
		if (debug != null)
			debug.exit(16384L, className, "PKCS10NewMimeDataSource");
		return;
	}

	/**
	 * Constructs a PKCS10NewMimeDataSource object that is characterized
	 * by the <i>content-type</i> application/pkcs10
	 * when given its encoding and the name of the provider.
	 * 
	 * @param encoding   the CertificationRequest encoding.
	 * @param encoded    whether the encoding is BASE64 encoded.
	 * @param providerName	a String representing the provider
	 * 
	 * @throws IOException 	the content type does not encapsulate a Certification Request
	 * or there is an error in the encoding.
	 */
	public PKCS10NewMimeDataSource (byte[] encoding, boolean encoded, String providerName) throws IOException {
		if (debug != null) {
			Object[] params = {encoding, new Boolean(encoded), providerName};
			debug.entry(16384L, className, "PKCS10NewMimeDataSource", params);
		}
		if (encoding == null || encoding.length == 0) {
			if (debug != null) {
				debug.text(16384L, className, "PKCS10NewMimeDataSource", "encoding is null or empty");
			}
			throw new IllegalArgumentException ("encoding is null or empty");
		}

		// theData points at the caller's array unless BASE64 decoding replaces it with a new one.
		byte[] theData = encoding;
		if (providerName != null) {
			provider = new String(providerName);
		}

		if (encoded) {
			BASE64Decoder decoder = new BASE64Decoder();
			ByteArrayInputStream bIS = new ByteArrayInputStream (encoding);
			theData = decoder.decodeBuffer (bIS);
		}

		certRequest = new CertificationRequest (theData, provider);
		if (debug != null)
			debug.exit(16384L, className, "PKCS10NewMimeDataSource");
		return;
	}

	/**
	 * This method returns a copy of this MimeDataSource
	 * object.    
	 *
	 * @return Object	copy of this MimeDataSource object
	 * or null if there is a problem.
	 */
	public Object clone() {
		try {
			if (debug != null) {
				debug.entry(16384L, className, "clone");
			}
        
			// The copy shares the CertificationRequest instance with this object. A null
			// certRequest makes the constructor throw, and that surfaces as a null return from
			// clone.
			PKCS10NewMimeDataSource copy = new PKCS10NewMimeDataSource 
				(certRequest, provider);
        	            	
			if (debug != null) {
				debug.exit(16384L, className, "clone_1", copy);
			}        	
			return copy;
		} catch (Exception e) {
			if (debug != null) {
				debug.exception(16384L, className, "clone", e);
				debug.exit(16384L, className, "clone", null);
			} 
			// Failures are logged and swallowed, so callers receive null instead of an exception.
			return null;
		}
	}

	/**
	 * Returns the CertificationRequest object held by this DataSource
	 * object.
	 * 
	 * @return CertificationRequest   the CertificationRequest object
	 * held by this DataSource object, or null if no CertificationRequest
	 * object exists.
	 */
	public CertificationRequest getCertificationRequest() {
		if (debug != null) {
			debug.entry(16384L, className, "getCertificationRequest");
			debug.exit(16384L, className, "getCertificationRequest", certRequest);
		}
		return certRequest;
	}

	/**
	 * This method returns the content type of the data represented
	 * by the DataSource object. 
	 * 
	 * @return String	the string "application/pkcs10" or null if there is no CertificationRequest object.
	 */
	public String getContentType() {
		String theContentType = null;
	
		if (debug != null)
			debug.entry(16384L, className, "getContentType");
		if (certRequest != null) {
			theContentType = CONTENT_TYPE_PKCS10;
		}
		if (debug != null)
			debug.exit(16384L, className, "getContentType", theContentType);
		return theContentType;
	}

    
	/**
	 * This method returns the CertificationRequest as
	 * an input stream. A new InputStream object must 
	 * be returned each time the getInputStream method
	 * is called.
	 * 
	 * @return InputStream	an input stream of the content bytes in the CertificationRequest object.
	 * 
	 * @throws IOException 	an I/O operation fails.
	 */
	public InputStream getInputStream() throws IOException {	
		if (debug != null) {
			debug.entry(16384L, className, "getInputStream");
		}

		if (certRequest == null) {
			if (debug != null)
				debug.exit(16384L, className, "getInputStream_1", null);
			return null;
		}

		else {
			// A fresh encoding on every call gives each caller an independent stream positioned at
			// the start.
			ByteArrayOutputStream theOutputStream = 
				new DerOutputStream ();
        
			certRequest.encode (theOutputStream);

			ByteArrayInputStream theInputStream = new 
				ByteArrayInputStream (theOutputStream.toByteArray());
        	
			if (debug != null)
				debug.exit(16384L, className, "getInputStream_2", theInputStream);
			return theInputStream;
		}    
	}

	/**
	 * Returns the name of this data source.
	 *
	 * @return the String CertificationRequest or null if there is no CertificationRequest object.
	 */
	public String getName() {
		String dataSourceName = null;

		if (debug != null)
			debug.entry(16384L, className, "getName");
		if (certRequest != null) {
			dataSourceName = CERTIFICATION_REQUEST_NAME;
		}

		if (debug != null)
			debug.exit(16384L, className, "getName", dataSourceName);
		return dataSourceName;
	}

    
	/**
	 * This method returns an empty output stream so that
	 * this DataSource object can be populated by
	 * DataContentHandler or DataContentHandlerFactory objects. 
	 * 
	 * Note: This PKCS10NewMimeDataSource object must contain a
	 * CertificationRequest object before the getOutputStream method
	 * is called.
	 * 
	 * @return OutputStream	an arbitrary output stream.
	 */
	public OutputStream getOutputStream() throws IOException {
	
		if (debug != null) { 
			debug.entry(16384L, className, "getOutputStream");
			// The stream that is logged is not the one returned, and data written to the returned
			// stream never updates this object.
			debug.exit(16384L, className, "getOutputStream", new ByteArrayOutputStream());
		}

		return new ByteArrayOutputStream();
	}

	/**
	 * Sets the CertificationRequest object for this DataSource object.
	 *
	 * @param certRequest   the CertificationRequest object to load into
	 *                          this DataSource object.
	 */
	private void setCertificationRequest (CertificationRequest certRequest) {
		if (debug != null) {
			debug.entry(8192L, className, "setCertificationRequest", certRequest);
			debug.exit(8192L, className, "setCertificationRequest");    
		}
           
		// Null is accepted and leaves the data source empty.
		this.certRequest = certRequest;
	}

	/**
	 * This method returns a text representation of this 
	 * MimeDataSource object.
	 *
	 * @return String		the text representation of this
	 * MimeDataSource object.
	 */
	public String toString() {
		final String dataSourceToString = "PKCS10NewMimeDataSource:  ";

		if (debug != null)
			debug.entry(16384L, className, "toString");
		String returnString = null;
		if (certRequest != null) {
			returnString = dataSourceToString + certRequest.toString();
		}
		else {
			returnString = dataSourceToString + "Does not contain a CertificationRequest object.";

		}
		if (debug != null)
			debug.exit(16384L, className, "toString", returnString);
		return returnString;
	}

}
