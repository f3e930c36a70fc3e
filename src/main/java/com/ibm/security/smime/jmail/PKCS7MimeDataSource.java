package com.ibm.security.smime.jmail;

import com.ibm.misc.BASE64Decoder;
import com.ibm.misc.Debug;
import com.ibm.security.pkcs7.ContentInfo;
import com.ibm.security.pkcs7.SignedData;
import com.ibm.security.util.DerOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * DataSource for PKCS7 objects based on old MIME type.
 *
 **/
public class PKCS7MimeDataSource implements DataSource, Cloneable
{
    //class variables
    /**
     * content type for this DataSource object.
     */
    public static final String CONTENT_TYPE_PKCS7 = "application/x-pkcs7-mime";
    /**
     * content type for this DataSource object.
     */
    public static final String CONTENT_TYPE_PKCS7_SIGNATURE = "application/x-pkcs7-signature";

    //instance variables
    private ContentInfo contentInfo;
    private String provider = null;

    //debug stuff
    private static Debug debug = Debug.getInstance("ibmpkcs");
    private static String className = "com.ibm.security.smime.jmail.PKCS7MimeDataSource";

    /**
     * Constructs a <tt>PKCS7MimeDataSource</tt> object from a <tt>ContentInfo</tt> object.
     *
     * @param contentInfo a <tt>ContentInfo</tt> object.
     */

    public PKCS7MimeDataSource(ContentInfo contentInfo)
    {
	if (debug != null)
	    debug.entry(16384L,className,"PKCS7MimeDataSource",contentInfo);

	if (contentInfo == null) {
	    if (debug != null) debug.text(16384L,className,"PKCS7MimeDataSource","ContentInfo is null.");
	    throw new IllegalArgumentException("ContentInfo is null.");
	}

	// The ContentInfo is stored by reference, so later changes made by the caller show through
	// this data source.
	this.contentInfo = contentInfo;

	if (debug != null)
	    debug.exit(16384L,className,"PKCS7MimeDataSource");

    }// constructor


    /**
     * Constructs a <tt>PKCS7MimeDataSource</tt> object from a <tt>ContentInfo</tt> object
     * using the named provider.
     *
     * @param contentInfo a <tt>ContentInfo</tt> object.
     * @param providerName the name of the security provider.
     */

    public PKCS7MimeDataSource(ContentInfo contentInfo, String providerName)
    {
	if (debug != null)
	    debug.entry(16384L,className,"PKCS7MimeDataSource",contentInfo, providerName);

	if (contentInfo == null) {
	    if (debug != null) debug.text(16384L,className,"PKCS7MimeDataSource","ContentInfo is null.");
	    throw new IllegalArgumentException("ContentInfo is null.");
	}

	// A null provider name leaves provider null.
	if (providerName != null)
	    provider = new String(providerName);

	// Stored by reference, as in the single-argument constructor.
	this.contentInfo = contentInfo;

	if (debug != null)
	    debug.exit(16384L,className,"PKCS7MimeDataSource");
    }// constructor

    private PKCS7MimeDataSource(String providerName)
    {
	if (debug != null)
	    debug.entry(8192L,className,"PKCS7MimeDataSource",providerName);

	if (providerName != null)
	    provider = new String(providerName);

	if (debug != null)
	    debug.exit(8192L,className,"PKCS7MimeDataSource");

    }// constructor

    /**
     * Constructs a <tt>PKCS7MimeDataSource</tt> object from an ASN.1 DER encoding.
     *
     * @param encoding the ASN.1 encoding.
     * @param isBase64Encoded boolean value - true indicates that the DER encoding is base64 encoded,
     *        false indicates that it is not base64 encoded.
     * @exception IOException if an error occurs during the encoding.
     * @exception IllegalArgumentException if <tt>encoding</tt> is null or empty.
     */

    public PKCS7MimeDataSource(byte[] encoding, boolean isBase64Encoded) throws IOException
    {
	if (debug != null)
	    debug.entry(16384L,className,"PKCS7MimeDataSource",encoding,new Boolean(isBase64Encoded));

	// An empty array is rejected before decoding, so ContentInfo never parses zero bytes from this
	// constructor.
	if (encoding == null || encoding.length == 0) {
	    if (debug != null)
		debug.text(16384L,className,"PKCS7MimeDataSource","encoding is null or empty");
	    throw new IllegalArgumentException("encoding is null or empty");
	}

	byte[] theData = encoding;
	if ( isBase64Encoded )
	{
	    BASE64Decoder base64Decoder = new BASE64Decoder();
	    // Base64 text is decoded to raw DER first, because ContentInfo parses only the binary
	    // encoding.
	    theData = base64Decoder.decodeBuffer(new ByteArrayInputStream(encoding));
	}
	// With no provider argument this constructor always passes null here, since provider is only
	// set by the other constructors.
	this.contentInfo = new ContentInfo(theData, provider);

	if (debug != null)
	    debug.exit(16384L,className,"PKCS7MimeDataSource");

    }// constructor

    /**
     * Constructs a <tt>PKCS7MimeDataSource</tt> object from an ASN.1 DER encoding using
     * the named provider.
     *
     * @param encoding the ASN.1 encoding.
     * @param isBase64Encoded boolean value - true indicates that the DER encoding is base64 encoded,
     *        false indicates that it is not base64 encoded.
     * @param providerName the name of the security provider.
     * @exception IOException error occurs during the encoding.
     * @exception IllegalArgumentException if <tt>encoding</tt> is null or empty.
     */

    public PKCS7MimeDataSource(byte[] encoding, boolean isBase64Encoded, String providerName) throws IOException
    {
	if (debug != null)
	    {
		Object[] args = { encoding, new Boolean(isBase64Encoded), providerName };
		debug.entry(16384L,className,"PKCS7MimeDataSource",args);
	    }

	if (encoding == null || encoding.length == 0) {
	    if (debug != null) debug.text(16384L,className,"PKCS7MimeDataSource","encoding is null or empty");
	    throw new IllegalArgumentException("encoding is null or empty");
	}


	// The provider must be set before ContentInfo is built below, because the parse uses it.
	if (providerName != null)
	    provider = new String(providerName);

	byte[] theData = encoding;
	if ( isBase64Encoded )
	{
	    BASE64Decoder base64Decoder = new BASE64Decoder();
	    theData = base64Decoder.decodeBuffer(new ByteArrayInputStream(encoding));
	}
	this.contentInfo = new ContentInfo(theData, provider);

	if (debug != null)
	    debug.exit(16384L,className,"PKCS7MimeDataSource");
    }

    /**
     * Produces a deep copy of this <tt>PKCS7MimeDataSource</tt> object.
     *
     * @return a copy of the object.
     */

    public Object clone()
    {
	try{
	    if (debug != null) debug.entry(16384L,className,"clone");

	    // The private constructor copies only the provider, so contentInfo stays null until set
	    // below and a source with no ContentInfo clones to one with none.
	    PKCS7MimeDataSource ds = new PKCS7MimeDataSource(provider);

	    if ( contentInfo != null)
		ds.setContentInfo((ContentInfo)contentInfo.clone());

	    if (debug != null) debug.exit(16384L,className,"clone_1",ds);

	    return ds;

	} catch (Exception e){
	    if (debug != null)
		{
		    debug.exception(16384L,className,"clone",e);
		    debug.exit(16384L,className,"clone_2",null);
		}

	}
	return null;

    }


    /**
     * Returns a copy of the <tt>ContentInfo</tt> object of this
     * object.
     *
     * @return a copy of the <tt>ContentInfo</tt> object.
     *
     */

    public ContentInfo getContentInfo()
    {
	if (debug != null) debug.entry(16384L,className,"getContentInfo");

	// Callers get a clone, so changes they make to the returned object do not reach this data
	// source.
	if (contentInfo == null)
	    {
		if (debug != null)
		    debug.exit(16384L,className,"getContentInfo_1",null);
		return null;
	    }
	else {

	    if (debug != null)
		debug.exit(16384L,className,"getContentInfo_2",contentInfo.clone());

	    return (ContentInfo) contentInfo.clone();
	}
    }

    /**
     * Returns the content type of this object's <tt>ContentInfo</tt> object as
     * a <tt>String</tt>.
     *
     * @return a string corresponding to the content type of the
     * <tt>ContentInfo</tt> object, or null if this object does not
     * contain a <tt>ContentInfo</tt> object.
     */

    public String getContentType()
    {
	String returnVal = null;

	if (debug != null)
	    debug.entry(16384L,className,"getContentType");

	// Every public constructor sets contentInfo or throws, so this null branch is reached only if
	// a clone was built without content.
	if (contentInfo == null)
	    {
		returnVal = null;
	    }
	else
	    {
		returnVal = CONTENT_TYPE_PKCS7;
		// A SignedData with no encapsulated content is a detached signature, so it is labelled
		// with the signature type rather than the mime type.
		if ( contentInfo.isSignedData() )
		    {
			// The cast relies on isSignedData being true, which means getContent returns a
			// SignedData.
			SignedData sData = (SignedData)contentInfo.getContent();
			if ( !sData.hasContent() )
			    {
				returnVal = CONTENT_TYPE_PKCS7_SIGNATURE;
			    }
		    }
	    }

	if (debug != null)
	    debug.exit(16384L,className,"getContentType",returnVal);

	return returnVal;
    }

    /**
     * Returns an input stream representation of the <tt>ContentInfo</tt>
     * object.
     *
     * @return an input stream for the <tt>ContentInfo</tt> object (containing
     *   its ASN.1 DER encoding), or null if this object does not
     *   contain a <tt>ContentInfo</tt> object.
     * @exception IOException if an error occurs while writing the ASN.1 DER encoding.
     */

    public InputStream getInputStream() throws IOException
    {
	if (debug != null)
	    debug.entry(16384L,className,"getInputStream");


	if (contentInfo == null)
	    {
		if (debug != null)
		    debug.exit(16384L,className,"getInputStream_1",null);

		return null;
	    }
	// DerOutputStream is used as a ByteArrayOutputStream so that toByteArray can return the
	// encoded bytes afterwards.
	ByteArrayOutputStream out = new DerOutputStream();

	contentInfo.encode(out);

	// Each call encodes again and returns a new stream that starts at offset zero.
	ByteArrayInputStream bais = new ByteArrayInputStream (out.toByteArray());

	if (debug != null)
	    debug.exit(16384L,className,"getInputStream",bais);

	return bais;
    }

    /**
     * Returns the object identifier representation of this object's <tt>ContentInfo</tt>
     * object.
     *
     * @return a <tt>String</tt> corresponding to the object identifier of the <tt>ContentInfo</tt>
     * object, or null if this object does not contain a <tt>ContentInfo</tt> object.
     */

    public String getName()
    {
	String returnName = null;
	if (debug != null)
	    debug.entry(16384L,className,"getName");

	if (contentInfo != null)
	    returnName = contentInfo.getContentTypeString();

	if (debug != null)
	    debug.exit(16384L,className,"getName",returnName);

	return returnName;
    }

    /**
     * Overrides <tt>getOutputStream</tt> method of the <tt>DataSource</tt> interface.
     *
     * @return a new <tt>ByteArrayOutputStream</tt> object.
     * @exception IOException declared by the <tt>DataSource</tt> interface.
     */

    public OutputStream getOutputStream() throws IOException
    {
	// The stream passed to the debug exit is a separate instance from the one returned.
	if (debug != null)
	    {
		debug.entry(16384L,className,"getOutputStream");
		debug.exit(16384L,className,"getOutputStream",new ByteArrayOutputStream());
	    }

	// Data written to this stream is discarded, since nothing reads it back into contentInfo.
	return ( new ByteArrayOutputStream() );
    }


    private void setContentInfo (ContentInfo contentInfo)
    {
	if (debug != null)
	    debug.entry(8192L,className,"setContentInfo",contentInfo);
	// Callers must pass a non-null ContentInfo, because it is cloned without a null check.
	this.contentInfo = (ContentInfo) contentInfo.clone();
	if (debug != null)
	    debug.exit(8192L,className,"setContentInfo");

    }


  /**
    * Produces a string representation of the <tt>ContentInfo</tt> object contained in this
    * object (if it exists).
    *
    * @return the contents of the <tt>ContentInfo</tt> object as a formatted string.
    */

  public String toString()
    {
	String returnStr = "PKCS7MimeDataSource:  ";

	if (debug != null)
	    debug.entry(16384L,className,"toString");


	if (contentInfo != null )
	    returnStr = returnStr + this.contentInfo.toString();
	else
	    returnStr = returnStr + "Does not contain a ContentInfo object.";


	if (debug != null)
	    debug.exit(16384L,className,"toString",returnStr);

	return returnStr;
    }

}
