package com.ibm.security.pkcs7;

import com.ibm.misc.BASE64Decoder;
import com.ibm.misc.Debug;
import com.ibm.security.pkcsutil.PKCSDerObject;
import com.ibm.security.pkcsutil.PKCSException;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;

/**
 * Class for a PKCS#7 ContentInfo object.
 *
 * <p>The definition of the ContentInfo class is based on the definition from the PKCS#7 document:
 *
 * <p><code>ContentInfo ::= SEQUENCE {<br>
 * &nbsp;&nbsp;&nbsp;contentType ContentType, <br>
 * &nbsp;&nbsp;&nbsp;content <br>
 *     [0] EXPLICIT ANY DEFINED BY contentType OPTIONAL }
 * <br>
 * <br>
 * ContentType ::= OBJECT IDENTIFIER</code>
 *
 * <p>In addition to the above definition, ContentInfo also accepts the following content types:
 * <ul><li>PKCS#7 EncryptedData content type
 * <li>DigestedData content type
 * </ul>
 *
 * <p>This code uses the Debug class to do tracing while the application is running.
 *
 * @see com.ibm.security.pkcs7.DigestedData
 * @see Data
 * @see EncryptedData
 * @see EnvelopedData
 * @see SignedAndEnvelopedData
 * @see SignedData
 * @see com.ibm.security.pkcs7.PKCS7
 * @see com.ibm.misc.Debug
 * @see java.security.cert.Certificate
 * @see java.security.PrivateKey
 *
 */
public final class ContentInfo extends PKCSDerObject 
    implements Cloneable {

    private ObjectIdentifier contentType;
    private Content content;

    //trace
    private static Debug debug = Debug.getInstance ("ibmpkcs");
    private static String className = "com.ibm.security.pkcs7.ContentInfo";

    //constructors

    /**
     * Create a ContentInfo from content.
     *
     * @param content the content such as Data, SignedData, EnvelopedData, EncryptedData, etc....
     *
     * @see com.ibm.security.pkcsutil.PKCSProvider
     */
    public ContentInfo (Content content) {
        super();
        if (debug != null) {
            debug.entry (16384L, className, "ContentInfo", content);
        }
        this.contentType = content.getObjectIdentifier();
        this.content = content;
        if (debug != null) {
            debug.exit (16384L, className, "ContentInfo");
        }
    }

    /**
     * Create a ContentInfo from content using the providerName passed in.
     *
     * @param content the content such as Data, SignedData, EnvelopedData, EncryptedData, etc....
     * @param providerName the name of the provider to use.  You must have previously installed
     *        the providerName using the Security class or in the java.security properties file.
     *
     * @see com.ibm.security.pkcsutil.PKCSProvider
     */
    public ContentInfo (Content content, String providerName) {
        super (providerName);
        if (debug != null) {
            debug.entry (16384L, className, "ContentInfo", content, providerName);
        }
        this.contentType = content.getObjectIdentifier();
        this.content = content;
        if (debug != null) {
            debug.exit (16384L, className, "ContentInfo");
        }

    }

    /**
     * Constructs a ContentInfo from a byte array.
     *
     * <p>See the decrypt method to decrypt a ContentInfo if you are using the
     * ContentInfo (objectIdentifier, byte[] encodedData) constructor.
     *
     * @param oid the object identifier of the content.  This constructor only accepts data types with
     *                             an associated object identifier.
     * @param data Binary encoded data to use when constructing the content.
     *
     * @exception IOException If the byte[] does not contain valid DER encoded data.
     *
     * @see #decrypt(java.security.PrivateKey, java.security.cert.Certificate)
     */
    public ContentInfo (ObjectIdentifier oid, byte data[]) throws IOException {
        // The tracing runs after the delegated constructor has finished. If that constructor
        // throws, no entry is logged.
        this (oid, data, null);
        if (debug != null) {
            debug.entry (16384L, className, "ContentInfo", oid, data);
            debug.exit (16384L, className, "ContentInfo");
        }
    }

    /**
     * Constructs a ContentInfo from a byte array valid for the provider name passed in.
     *
     * <p>See the decrypt method to decrypt a ContentInfo if you are using the
     * ContentInfo (objectIdentifier, byte[] encodedData) constructor.
     *
     * @param cType the object identifier of the content.  This constructor only accepts data types with
     *                             an associated object identifier.
     * @param encodedData Binary encoded data to use when constructing the content.
     * @param providerName the name of the provider to use.  You must have previously installed
     *        the providerName using the Security class or in the java.security properties file.
     *
     * @exception IOException If the byte[] does not contain valid DER encoded data.
     *
     * @see #decrypt(java.security.PrivateKey, java.security.cert.Certificate)
     */
    public ContentInfo (ObjectIdentifier cType, byte encodedData[], String providerName) throws IOException {
        super (providerName);
        if (debug != null) {
            debug.entry (16384L, className, "ContentInfo", cType, encodedData);
        }

        this.contentType = cType;
        // A null payload gives a ContentInfo with a type and no content, the same state decode
        // produces for a SEQUENCE without [0]. The type is not checked in this case, so an unknown
        // OID is accepted here.
        if (encodedData == null) {
            content = null;
            if (debug != null) {
                debug.exit (16384L, className, "ContentInfo_1");
            }
            return;
        }

        if (PKCS7.isData (contentType)) {
            content = new Data (provider);
            Data data = (Data) content;
            try {
                data.setData (encodedData);
            } catch (PKCSException pe) {
                if (debug != null) {
                    debug.exception (16384L, className, "ContentInfo", pe);
                }
                // The PKCSException is replaced, and its cause is not attached, so only this
                // message reaches the caller.
                throw new IOException ("Error setting data bytes for Data content type.");
            }
            if (debug != null) {
                debug.exit (16384L, className, "ContentInfo_2");
            }
            return;
        }

        if (PKCS7.isSignedData (contentType)) {
            content = new SignedData (encodedData, provider);
            if (debug != null) {
                debug.exit (16384L, className, "ContentInfo_3");
            }
            return;
        }

        if (PKCS7.isEnvelopedData (contentType)) {
            // These content classes are loaded by name and built through their byte[] constructor.
            // Any reflection failure, or a missing byte[] constructor, surfaces as IOException.
            content = createDynamicObject ("com.ibm.security.pkcs7.EnvelopedData", encodedData);
            if (debug != null) {
                debug.exit (16384L, className, "ContentInfo_4");
            }
            return;
        }

        if (PKCS7.isSignedAndEnvelopedData (contentType)) {
            content = createDynamicObject ("com.ibm.security.pkcs7.SignedAndEnvelopedData", encodedData);
            if (debug != null) {
                debug.exit (16384L, className, "ContentInfo_5");
            }
            return;
        }

        if (PKCS7.isDigestedData (contentType)) {
            content = createDynamicObject ("com.ibm.security.pkcs7.DigestedData", encodedData);
            if (debug != null) {
                debug.exit (16384L, className, "ContentInfo_6");
            }
            return;
        }

        if (PKCS7.isEncryptedData (contentType)) {
            content = createDynamicObject ("com.ibm.security.pkcs7.EncryptedData", encodedData);
            if (debug != null) {
                debug.exit (16384L, className, "ContentInfo_7");
            }
            return;
        }
        if (debug != null) {
            debug.text (16384L, className, "ContentInfo", "Unknown content type "+contentType);
        }
        // An OID outside the six supported types is an argument error rather than an IOException,
        // even though the data itself may be well formed.
        throw new IllegalArgumentException ("Unknown content type "+contentType);
    }


    //internal version that accepts a dynamically created content object
    private ContentInfo (Object objcontent) {
        if (debug != null) {
            debug.entry (8192L, className, "ContentInfo", objcontent);
        }
        // Content built by reflection arrives as Object, so its type is checked here before any
        // cast. A null argument also fails this instanceof check.
        if (!(objcontent instanceof Content)) {
            if (debug != null) {
                debug.text (8192L, className, "ContentInfo", "objcontent not of Content type");
            }
            throw new IllegalArgumentException ("objcontent not of Content type");
        }
        Content toContent = (Content) objcontent;
        this.contentType = toContent.getObjectIdentifier();
        this.content = toContent;
        if (debug != null) {
            debug.exit (8192L, className, "ContentInfo");
        }
    }

    //internal version that accepts a dynamically created content object
    private ContentInfo (Object objcontent, String providerName) {
        super (providerName);
        if (debug != null) {
            debug.entry (8192L, className, "ContentInfo", objcontent, providerName);
        }
        if (!(objcontent instanceof Content)) {
            if (debug != null) {
                debug.text (8192L, className, "ContentInfo", "objcontent not of Content type");
            }
            throw new IllegalArgumentException ("objcontent not of Content type");
        }
        Content toContent = (Content) objcontent;
        this.contentType = toContent.getObjectIdentifier();
        this.content = toContent;
        if (debug != null) {
            debug.exit (8192L, className, "ContentInfo");
        }
    }

    /**
     * Constructs a content info from a file or a BASE64 file.
     *
     * @param filename Name of the file to read.
     * @param binary Specifies whether or not this file is binary.
     */
    public ContentInfo (String filename, boolean binary) throws IOException{
        // The superclass reads the file and calls decode or readBASE64 itself. Read and parse
        // errors therefore reach the caller unchanged.
        super (filename, binary);         //Notice we do not catch the error here.
        if (debug != null) {
            debug.entry (16384L, className, "ContentInfo", filename, (binary ? Boolean.TRUE : Boolean.FALSE));
            debug.exit (16384L, className, "ContentInfo");
        }
    }

    /**
     * Constructs a content info from a file or a BASE64 file.
     *
     * @param filename Name of the file to read.
     * @param binary Specifies whether or not this file is binary.
     * @param providerName the name of the provider to use.  You must have previously installed
     *        the providerName using the Security class or in the java.security properties file.
     */
    public ContentInfo (String filename, boolean binary, String providerName) throws IOException {
        super (filename, binary, providerName); //Notice we do not catch the error here.
        if (debug != null) {
            Object[] parms = new Object[3];
            parms[0] = filename;
            parms[1] = (binary ? Boolean.TRUE : Boolean.FALSE);
            parms[2] = providerName;
            debug.entry (16384L, className, "ContentInfo", parms);
            debug.exit (16384L, className, "ContentInfo");
        }
    }

    /**
     * Constructs a content info from a DER encoded byte array.
     *
     * @param encodedData Binary encoded data to use when constructing the content.
     *
     * @exception IOException If the byte[] does not contain valid DER encoded data.
     *
     * @see #decrypt(java.security.PrivateKey, java.security.cert.Certificate)
     */
    public ContentInfo (byte encodedData[]) throws IOException {
        super (encodedData);
        if (debug != null) {
            debug.entry (16384L, className, "ContentInfo", encodedData);
            debug.exit (16384L, className, "ContentInfo");
        }
    }

    /**
     * Constructs a content info from a byte array valid for the provider passed in.
     *
     * @param encodedData Binary encoded data to use when constructing the content.
     * @param providerName the name of the provider to use.  You must have previously installed
     *        the providerName using the Security class or in the java.security properties file.
     *
     * @exception IOException If the byte[] does not contain valid DER encoded data.
     *
     * @see #decrypt(java.security.PrivateKey, java.security.cert.Certificate)
     */
    public ContentInfo (byte encodedData[], String providerName) throws IOException {
        super (encodedData, providerName);
        if (debug != null) {
            debug.entry (16384L, className, "ContentInfo", encodedData, providerName);
            debug.exit (16384L, className, "ContentInfo");
        }
    }


    //methods

    /**
     * Clones the ContentInfo.
     *
     * @return A byte for byte copy of the current ContentInfo object.
     */
    public Object clone() {
        if (debug != null) {
            debug.entry (16384L, className, "clone");
        }
        try {
            //encode the item
            DerOutputStream dos = new DerOutputStream();
            this.encode(dos);
            // The copy is made by encoding this object and decoding it again, so it shares no
            // objects with the original and keeps the same provider.
            ContentInfo newinfo = new ContentInfo (dos.toByteArray(), provider);
            if (debug != null) {
                debug.exit (16384L, className, "clone", newinfo);
            }
            return newinfo;
        } catch (Exception e) {
            if (debug != null) {
                debug.exception (16384L, className, "clone", e);
                debug.exit (16384L, className, "clone", null);
            }
            // Any encode or decode failure makes clone return null, not throw. Callers such as
            // encrypt, seal and sign pass that null on without checking it.
            return null;
        }
    }

    /**
     * Identify the object identifier, create the object and read the data.
     *
     * @param oid the object identifier for the content type
     * @param derval DerValue to use when constructing the content.
     *
     * @return the content object for this content type
     */
    private Content createContent (ObjectIdentifier oid, DerValue derval) throws IOException {
        if (debug != null) {
            debug.entry (8192L, className, "createContent", oid, derval);
        }
        //figure out which object to make
        if (PKCS7.isData (oid)) { //it is data
            // Data content is carried as an OCTET STRING, so only its payload bytes are kept.
            // Every other type is rebuilt from its full DER encoding.
            byte data[] = derval.getOctetString ();
            Data contentdata = new Data (provider);

            try {
                contentdata.setData (data);
            } catch (PKCSException pe) {
                if (debug != null) {
                    debug.exception (8192L, className, "createContent", pe);
                    debug.text (8192L, className, "createContent", "Error setting data bytes for Data content type.");
                }

                throw new IOException ("Error setting data bytes for Data content type.");
            }
            if (debug != null) {
                debug.exit (8192L, className, "createContent", contentdata);
            }
            return contentdata;
        }

        if (PKCS7.isSignedData (oid)){ //it is signed data
            Content signeddata = new SignedData (derval.toByteArray(), provider);
            if (debug != null) {
                debug.exit (8192L, className, "createContent", signeddata);
            }
            return signeddata;
        }

        if (PKCS7.isEnvelopedData (oid)) {
            Content objenveloped = createDynamicObject ("com.ibm.security.pkcs7.EnvelopedData", derval.toByteArray());
            if (debug != null) {
                debug.exit (8192L, className, "createContent", objenveloped);
            }
            return objenveloped;
        }

        if (PKCS7.isSignedAndEnvelopedData (oid)) {
            Content objsignenv = createDynamicObject ("com.ibm.security.pkcs7.SignedAndEnvelopedData", derval.toByteArray());
            if (debug != null) {
                debug.exit (8192L, className, "createContent", objsignenv);
            }
            return objsignenv;
        }

        if (PKCS7.isDigestedData (oid)) {
            Content objdigest = createDynamicObject ("com.ibm.security.pkcs7.DigestedData", derval.toByteArray());
            if (debug != null) {
                debug.exit (8192L, className, "createContent", objdigest);
            }
            return objdigest;
        }

        if (PKCS7.isEncryptedData (oid)) {
            Content objencryption = createDynamicObject ("com.ibm.security.pkcs7.EncryptedData", derval.toByteArray());
            if (debug != null) {
                debug.exit (8192L, className, "createContent", objencryption);
            }
            return objencryption;
        }

        //we have an unknown type
        if (debug != null) {
            debug.text (8192L, className, "createContent", "Unknown object identifier "+oid);
        }

        throw new IllegalArgumentException ("Unknown object identifier "+oid);
    }

    //Creates a content object by loading the named class and calling its byte[] constructor.
    private Content createDynamicObject (String fullname, byte data[]) throws IOException {
        if (debug != null) {
            // The class being loaded is passed as the trace class name in place of className.
            debug.entry (8192L, fullname, "createDynamicObject", fullname, data);
        }
        Class returnclass;
        Constructor constructor;
        Object newobject = null;

        try {
            returnclass = Class.forName (fullname);
            // Class.forName never returns null; a missing class arrives as ClassNotFoundException.
            if (returnclass == null) {
                if (debug != null) {
                    debug.text (8192L, fullname, "createDynamicObject", "Could not find class "+fullname);
                }
                throw new IOException ("Could not find class "+fullname);
            }

            constructor = returnclass.getConstructor (new Class[] {byte[].class});
            // When the content constructor throws, the exception is wrapped in
            // InvocationTargetException, and only its toString text is kept in the IOException.
            newobject = constructor.newInstance (new Object[] {data});
        } catch (ClassNotFoundException cne) {
            if (debug != null) {
                debug.exception (8192L, fullname, "createDynamicObject", cne);
            }
            throw new IOException (cne.toString());
        } catch (NoSuchMethodException nsme) {
            if (debug != null) {
                debug.exception (8192L, fullname, "createDynamicObject", nsme);
            }
            throw new IOException (nsme.toString());
        }
        catch (InstantiationException ie) {
            if (debug != null) {
                debug.exception (8192L, fullname, "createDynamicObject", ie);
            }
            throw new IOException (ie.toString());
        }
        catch (IllegalAccessException iae) {
            if (debug != null) {
                debug.exception (8192L, fullname, "createDynamicObject", iae);
            }
            throw new IOException (iae.toString());
        }
        catch (InvocationTargetException ite) {
            if (debug != null) {
                debug.exception (8192L, fullname, "createDynamicObject", ite);
            }
            throw new IOException (ite.toString());
        }
        if (debug != null) {
            debug.exit (8192L, fullname, "createDynamicObject", newobject);
        }
        // The cast fails with ClassCastException if the loaded class does not implement Content.
        return (Content) newobject;
    }

    /**
     * Decode a contentInfo object.
     *
     * This will decode a ContentInfo object when creating from a byte array.
     *
     * @param derval DerValue containing the decoded ContentInfo.
     *
     * @exception IOException If the DerValue does not contain valid ContentInfo object.
     *
     * @see com.ibm.security.pkcsutil.PKCSDerObject
     * @see com.ibm.security.util.DerValue
     */
    protected void decode (DerValue derval) throws IOException {
        if (debug != null) {
            debug.entry (16384L, className, "decode", derval);
        }
        //check the tag
        if (derval.getTag() != DerValue.tag_Sequence) {
            if (debug != null) {
                debug.text (16384L, className, "decode", "ContentInfo parsing error.  Expecting the sequence tag.");
            }
            throw new IOException ("ContentInfo parsing error.  Expecting the sequence tag.");
        }

        //get the contentType
        ObjectIdentifier oid;
        // The OID is stored before the optional content is read. A SEQUENCE that holds only the
        // OID leaves content null, and encode then writes the OID alone.
        oid = derval.getData().getOID();
        contentType = oid;

        //check if the content is there.
        if (derval.getData().available() == 0) {
            if (debug != null) {
                debug.exit (16384L, className, "decode");
            }
            return; //not available
        }

        //get the content tag
        DerValue contenttag;
        contenttag = derval.getData().getDerValue();
        // Only a constructed [0] tag is unwrapped. Any other trailing element is read but ignored,
        // so content stays null without an error.
        if (contenttag.isContextSpecific((byte) 0) &&
            contenttag.isConstructed()) {

            DerValue localval;
            localval = contenttag.getData().getDerValue();

            // createContent receives the inner value, not the [0] wrapper. An unknown OID throws
            // IllegalArgumentException here rather than IOException.
            content = createContent (oid, localval);
        }

        if (debug != null) {
            debug.exit (16384L, className, "decode");
        }
        return;
    }

    /**
     * This decrypts the encrypted data contained in the envelopedData.
     *
     * @param recipientkey The private key used to decrypt the content.
     * @param recipientcert The certificate used to decrypt the content.
     * @exception IOException If the content could not be decrypted.
     * @exception PKCSException If the EnvelopedData decrypt call could not be made or failed.
     *
     * @see PKCS7
     * @see java.security.PrivateKey
     */
    public ContentInfo decrypt (PrivateKey recipientkey, java.security.cert.Certificate recipientcert) throws IOException, PKCSException {
        if (debug != null) {
            Object[] parms = new Object[2];
            parms[0] = recipientkey;
            parms[1] = recipientcert;
            debug.entry (16384L, className, "decrypt", parms);
        }

        //we can only decrypt EnvelopedData, this is a precondition
        if (!PKCS7.isEnvelopedData (contentType)) {
            String errorStr = "ContentType must be EnvelopedData.  ContentType has oid = "+contentType;
            if (debug != null) {
                debug.text (16384L, className, "decrypt", errorStr);
            }
            throw new IllegalArgumentException (errorStr);
        }

        //the EnvelopedData class is loaded and called dynamically
        try {
            String fullname = "com.ibm.security.pkcs7.EnvelopedData";
            Class returnclass = Class.forName (fullname);
            if (returnclass == null) {
                if (debug != null) {
                    debug.text (16384L, className, "decrypt", "Could not find class "+fullname);
                }
                throw new PKCSException ("Could not find class "+fullname);
            }

            // decrypt is resolved as decrypt(PrivateKey, Certificate) on EnvelopedData and invoked
            // on the stored content. The result must be a ContentInfo, or the cast fails.
            Method method = returnclass.getMethod ("decrypt", new Class[] {Class.forName ("java.security.PrivateKey"),
                                                                           Class.forName ("java.security.cert.Certificate")});
            Object[] args = new Object[2];
            args[0] = recipientkey;
            args[1] = recipientcert;
            // If content is null, as after decoding a ContentInfo that has only a type, invoke
            // throws NullPointerException, and none of the catches below handle it.
            ContentInfo newcontent = (ContentInfo) method.invoke (content, args);

            if (debug != null) {
                debug.exit (16384L, className, "decrypt", newcontent);
            }
            return newcontent;
        } catch (ClassNotFoundException cne) {
            if (debug != null) {
                debug.exception (16384L, className, "decrypt", cne);
            }
            throw new PKCSException (cne, cne.toString());
        } catch (NoSuchMethodException nsme) {
            if (debug != null) {
                debug.exception (16384L, className, "decrypt", nsme);
            }
            throw new PKCSException (nsme, nsme.toString());
        }
        catch (IllegalAccessException iae) {
            if (debug != null) {
                debug.exception (16384L, className, "decrypt", iae);
            }
            throw new PKCSException (iae, iae.toString());
        }
        catch (InvocationTargetException ite) {
            if (debug != null) {
                debug.exception (16384L, className, "decrypt", ite);
            }
            // Exceptions thrown inside EnvelopedData.decrypt arrive wrapped in
            // InvocationTargetException and are passed on as the cause of the PKCSException.
            throw new PKCSException (ite, ite.toString());
        }
    }

    /**
     * Encode the content into a DerOutputStream.
     *
     * This creates a new ContentInfo from the current contents stored in this object.
     * It will put the encoded data into the OutputStream passed in.
     *
     * @param out ByteArrayOutputStream.  The encoded bytes will put there.
     *
     * @exception IOException If the data was corrupt and could not be encoded.
     *
     * @see com.ibm.security.pkcsutil.PKCSDerObject
     * @see com.ibm.security.util.DerValue
     */
    public void encode (OutputStream out) throws IOException {
        if (debug != null) {
            debug.entry (16384L, className, "encode", out);
        }
        //get the total sequence
        DerOutputStream seq = new DerOutputStream();
        DerOutputStream tmp = new DerOutputStream();

        //encode the content type
        tmp.putOID (contentType);

        //if content is null then we are done.
        if (content != null) {
            DerOutputStream contentOut = new DerOutputStream();
            content.encode (contentOut);
            //encode the content as [0] EXPLICIT
            tmp.write (DerValue.createTag (DerValue.TAG_CONTEXT, true, (byte) 0), contentOut);
        }

        //write the sequence order
        seq.write (DerValue.tag_Sequence, tmp);
        out.write (seq.toByteArray());
        if (debug != null) {
            debug.exit (16384L, className, "encode");
        }
        return;
    }

    /**
     * Encrypts this ContentInfo into an EnvelopedData.
     *
     * @param certparms contains a list of all recipient certificates
     * @param oidString The String representation of the oid for this algorithm.
     * @param keySize The size of the key.
     * @exception IOException If the data could not be encrypted.
     * @exception PKCSException If the EnvelopedData could not be created.
     *
     * @see com.ibm.security.pkcs7.Content
     */
    public ContentInfo encrypt (java.security.cert.Certificate[] certparms, String oidString, int keySize) throws IOException, PKCSException {
        if (debug != null) {
            Object[] parms = new Object[3];
            parms[0] = certparms;
            parms[1] = oidString;
            parms[2] = new Integer (keySize);
            debug.entry (16384L, className, "encrypt", parms);
        }
        // The clone is embedded in the new EnvelopedData, so later changes to this object do not
        // affect the result.
        ContentInfo newcontent = (ContentInfo) this.clone();

        //call encrypt using the EnvelopedData
        try {
            String fullname = "com.ibm.security.pkcs7.EnvelopedData";
            Class returnclass = Class.forName (fullname);
            if (returnclass == null) {
                if (debug != null) {
                    debug.text (16384L, className, "encrypt", "Could not find class "+fullname);
                }
                throw new PKCSException ("Could not find class "+fullname);
            }
            // The constructor is matched exactly by (Certificate[], ContentInfo, String, int,
            // PKCSAttributes). The key size is passed as an Integer so that invoke can unbox it
            // into the int parameter.
            Constructor constructor = returnclass.getConstructor (new Class[] {java.security.cert.Certificate[].class,
                                                                           Class.forName ("com.ibm.security.pkcs7.ContentInfo"),
                                                                           Class.forName ("java.lang.String"),
                                                                           int.class,
                                                                           Class.forName ("com.ibm.security.pkcsutil.PKCSAttributes")});
            Object[] args = new Object[5];
            args[0] = certparms;
            args[1] = newcontent;
            args[2] = oidString;
            args[3] = new Integer (keySize);
            // No unprotected attributes are added. null is accepted by reflection for the
            // PKCSAttributes parameter.
            args[4] = null; //unsigned attributes
            //create a new EnvelopedData with encrypted data in instead
            Object newdataobj = constructor.newInstance (args);

            // The result keeps this object's provider name through the private constructor, which
            // also checks that the reflected object is Content.
            ContentInfo newcontentinfo = new ContentInfo (newdataobj, provider);
            if (debug != null) {
                debug.exit (16384L, className, "encrypt", newcontentinfo);
            }
            return newcontentinfo;
        } catch (ClassNotFoundException cne) {
            if (debug != null) {
                debug.exception (16384L, className, "encrypt", cne);
            }
            throw new PKCSException (cne, cne.toString());
        } catch (NoSuchMethodException nsme) {
            if (debug != null) {
                debug.exception (16384L, className, "encrypt", nsme);
            }
            throw new PKCSException (nsme, nsme.toString());
        }
        catch (InstantiationException ie) {
            if (debug != null) {
                debug.exception (16384L, className, "encrypt", ie);
            }
            throw new PKCSException (ie, ie.toString());
        }
        catch (IllegalAccessException iae) {
            if (debug != null) {
                debug.exception (16384L, className, "encrypt", iae);
            }
            throw new PKCSException (iae, iae.toString());
        }
        catch (InvocationTargetException ite) {
            if (debug != null) {
                debug.exception (16384L, className, "encrypt", ite);
            }
            throw new PKCSException (ite, ite.toString());
        }
    }

    /**
     * Compares another ContentInfo object to this one.
     *
     * @param obj The object to compare to this object.
     *
     * @see Object
     */
    public boolean equals (Object obj) {
        if (debug != null) {
            debug.entry (16384L, className, "equals", obj);
        }
        //first check if it is the right objects
        if (!(obj instanceof ContentInfo)) {
            if (debug != null) {
                debug.exit (16384L, className, "equals", (Boolean.valueOf (false)));
            }
            return false; //wrong object type
        }

        //check if they are the same object
        if (obj == this) {
            if (debug != null) {
                debug.exit (16384L, className, "equals", (Boolean.valueOf (true)));
            }
            return true;  //same object
        }

        DerValue thisval;
        DerValue thatval;

        try {
            //encode this item in a DerValue
            DerOutputStream dos = new DerOutputStream();
            DerOutputStream dos2 = new DerOutputStream();
            // Equality compares DER encodings: two objects are equal when they encode to the same
            // bytes, whatever their internal objects are.
            this.encode (dos);
            thisval = new DerValue (dos.toByteArray());

            //encode obj object in a DerValue
            ((ContentInfo) obj).encode (dos2);
            thatval = new DerValue (dos2.toByteArray());
        }catch (Exception e) {
            if (debug != null) {
                debug.exit (16384L, className, "equals", Boolean.valueOf (false));
            }
            // When either side cannot be encoded, the objects compare unequal rather than
            // throwing.
            return false;  //do not know about this object
        }

        //now compare the DerValue objects
        if (!thisval.equals(thatval)) {
            if (debug != null) {
                debug.exit (16384L, className, "equals", Boolean.valueOf (false));
            }
            return false;  //they differ
        }

        //they are the same
        if (debug != null) {
            debug.exit (16384L, className, "equals", Boolean.valueOf (true));
        }
        return true;
    }

    /**
     * Get the content in a chained interface.
     * @return Content The content object(SignedData, EnvelopedData, etc...)
     *
     * @see com.ibm.security.pkcs7.Content
     */
    public Content getContent () {
        if (debug != null) {
            debug.entry (16384L, className, "getContent");
        }
        //if content is null then we are done.
        if (content == null) {
            if (debug != null) {
                debug.exit (16384L, className, "getContent", null);
            }
            return null;
        }

        //return the new version of the content object
        if (isData()) {
            Data data;
            // Callers get a clone of the content, never the stored instance, so changes they make
            // do not reach this ContentInfo.
            data = (Data) ((Data) content).clone();
            if (debug != null) {
                debug.exit (16384L, className, "getContent", data);
            }
            return data;
        }
        if (isSignedData()) {
            SignedData signeddata;
            signeddata = (SignedData) ((SignedData) content).clone();
            if (debug != null) {
                debug.exit (16384L, className, "getContent", signeddata);
            }
            return signeddata;
        }
        if (isEnvelopedData()) {
            Content objenveloped = getDynamicClone ("com.ibm.security.pkcs7.EnvelopedData", content);
            if (debug != null) {
                debug.exit (16384L, className, "getContent", objenveloped);
            }
            return objenveloped;
        }
        if (isSignedAndEnvelopedData()) {
            Content objsignenv = getDynamicClone ("com.ibm.security.pkcs7.SignedAndEnvelopedData", content);
            if (debug != null) {
                debug.exit (16384L, className, "getContent", objsignenv);
            }
            return objsignenv;
        }
        if (isDigestedData()) {
            Content objdigest = getDynamicClone ("com.ibm.security.pkcs7.DigestedData", content);
            if (debug != null) {
                debug.exit (16384L, className, "getContent", objdigest);
            }
            return objdigest;
        }
        if (isEncryptedData()) {
            Content objencryption = getDynamicClone ("com.ibm.security.pkcs7.EncryptedData", content);
            if (debug != null) {
                debug.exit (16384L, className, "getContent", objencryption);
            }
            return objencryption;
        }
        if (debug != null) {
            debug.exit (16384L, className, "getContent_1", null);
        }
        // This is reachable only with an unknown type and a non-null content, which the shown
        // constructors never create.
        return null; //not supported
    }

    /**
     * Get the contentType stored in the ContentInfo object.
     *
     * @return ObjectIdentifier for the content type.
     *
     * @see com.ibm.security.pkcsutil.PKCSObjectIdentifiers
     */
    public ObjectIdentifier getContentType () {
        if (debug != null) {
            debug.entry (16384L, className, "getContentType");
            debug.exit (16384L, className, "getContentType", contentType);
        }
        return contentType;
    }

    /**
     * Convert the oid of this content type to a String representation.
     *
     * @return String representation for the contentType.
     */
    public String getContentTypeString() {
        if (debug != null) {
            debug.entry (16384L, className, "getContentTypeString");
        }
        if (isData()) {
            if (debug != null) {
                debug.exit (16384L, className, "getContentTypeString", "Data");
            }
            return "Data";
        }
        if (isSignedData()) {
            if (debug != null) {
                debug.exit (16384L, className, "getContentTypeString", "Signed Data");
            }
            return "Signed Data";
        }
        if (isEnvelopedData()) {
            if (debug != null) {
                debug.exit (16384L, className, "getContentTypeString", "Enveloped Data");
            }
            return "Enveloped Data";
        }
        if (isSignedAndEnvelopedData()) {
            if (debug != null) {
                debug.exit (16384L, className, "getContentTypeString", "Signed and Enveloped Data");
            }
            return "Signed and Enveloped Data";
        }
        if (isDigestedData()) {
            if (debug != null) {
                debug.exit (16384L, className, "getContentTypeString", "Digested Data");
            }
            return "Digested Data";
        }
        if (isEncryptedData()) {
            if (debug != null) {
                debug.exit (16384L, className, "getContentTypeString", "Encrypted Data");
            }
            return "Encrypted Data";
        }
        if (debug != null) {
            debug.exit (16384L, className, "getContentTypeString", null);
        }
        // For an unknown OID the name is null, and toString then prints the text "null".
        return null;
    }


    //clones a content object by calling the clone method of the named class dynamically
    private Content getDynamicClone (String fullname, Content objcontent) {
        if (debug != null) {
            debug.entry (8192L, className, "getDynamicClone", fullname, objcontent);
        }
        Class returnclass;
        Method method;

        try {
            returnclass = Class.forName (fullname);
            if (returnclass == null) {
                if (debug != null) {
                    debug.text (8192L, className, "getDynamicClone", "Could not find class "+fullname);
                }
                // Failures here become IllegalArgumentException, unchecked, because getContent
                // declares no checked exceptions.
                throw new IllegalArgumentException ("Could not find class "+fullname);
            }

            //call the copy method
            method = returnclass.getMethod ("clone", new Class[] {});
            // This invokes the class's public clone() on objcontent. Object.clone is protected, so
            // getMethod fails with NoSuchMethodException unless the named class declares a public
            // clone.
            Object returnobject = method.invoke (objcontent, new Object[] {});
            if (debug != null) {
                debug.exit (16384L, className, "getDynamicClone", returnobject);
            }
            return (Content) returnobject;
        } catch (ClassNotFoundException cne) {
            if (debug != null) {
                debug.exception (8192L, className, "getDynamicClone", cne);
            }
            throw new IllegalArgumentException (cne.toString());
        } catch (NoSuchMethodException nsme) {
            if (debug != null) {
                debug.exception (8192L, className, "getDynamicClone", nsme);
            }
            throw new IllegalArgumentException (nsme.toString());
        }
        catch (IllegalAccessException iae) {
            if (debug != null) {
                debug.exception (8192L, className, "getDynamicClone", iae);
            }
            throw new IllegalArgumentException (iae.toString());
        }
        catch (InvocationTargetException ite) {
            if (debug != null) {
                debug.exception (8192L, className, "getDynamicClone", ite);
            }
            throw new IllegalArgumentException (ite.toString());
        }
    }

    /**
     * Returns true if the content type is data.
     * @return True if the content type is data, else it returns false.
     *
     * @see com.ibm.security.pkcs7.Data
     */
    public boolean isData () {
        if (debug != null) {
            debug.entry (16384L, className, "isData");
            debug.exit (16384L, className, "isData", (Boolean.valueOf (PKCS7.isData (contentType))));
        }
        return PKCS7.isData (contentType);
    }

    /**
     * Returns true if the content type is DigestedData.
     *
     * @return True if the content type is DigestedData, else it returns false.
     *
     * @see com.ibm.security.pkcs7.DigestedData
     */
    public boolean isDigestedData() {
        if (debug != null) {
            debug.entry (16384L, className, "isDigestedData");
            debug.exit (16384L, className, "isDigestedData", (Boolean.valueOf (PKCS7.isDigestedData (contentType))));
        }
        return PKCS7.isDigestedData (contentType);
    }

    /**
     * Returns true if the content type is EncryptedData.
     *
     * @return True if the content type is EncryptedData, else it returns false.
     *
     * @see com.ibm.security.pkcs7.EncryptedData
     */
    public boolean isEncryptedData() {
        if (debug != null) {
            debug.entry (16384L, className, "isEncryptedData");
            debug.exit (16384L, className, "isEncryptedData", (Boolean.valueOf (PKCS7.isEncryptedData (contentType))));
        }
        return PKCS7.isEncryptedData (contentType);
    }

    /**
     * Returns true if the content type is EnvelopedData.
     *
     * @return True if the content type is EnvelopedData, else it returns false.
     *
     * @see com.ibm.security.pkcs7.EnvelopedData
     */
    public boolean isEnvelopedData () {
        if (debug != null) {
            debug.entry (16384L, className, "isEnvelopedData");
            debug.exit (16384L, className, "isEnvelopedData", (Boolean.valueOf (PKCS7.isEnvelopedData (contentType))));
        }
        return PKCS7.isEnvelopedData (contentType);
    }

    /**
     * Returns true if the content type is SignedAndEnvelopedData.
     *
     * @return True if the content type is SignedAndEnvelopedData, else it returns false.
     *
     * @see com.ibm.security.pkcs7.SignedAndEnvelopedData
     */
    public boolean isSignedAndEnvelopedData () {
        if (debug != null) {
            debug.entry (16384L, className, "isSignedAndEnvelopedData");
            debug.exit (16384L, className, "isSignedAnd EnvelopedData", (Boolean.valueOf (PKCS7.isSignedAndEnvelopedData (contentType))));
        }
        return PKCS7.isSignedAndEnvelopedData (contentType);
    }

    /**
     * Returns true if the content type is SignedData.
     *
     * @return True if the content type is SignedData, else it returns false.
     *
     * @see com.ibm.security.pkcs7.SignedData
     */
    public boolean isSignedData () {
        if (debug != null) {
            debug.entry (16384L, className, "isSignedData");
            debug.exit (16384L, className, "isSignedData", (Boolean.valueOf (PKCS7.isSignedData (contentType))));
        }
        return PKCS7.isSignedData (contentType);
    }

    /**
     * Parse a BASE64 formated file.
     *
     * @param filename Name of the file to read.
     * @exception IOException If the decoding of the file was not decoded properly
     *                        due to format.
     *
     * @see com.ibm.misc.BASE64Decoder
     */
    protected void readBASE64 (String filename) throws IOException {
        if (debug != null) {
            debug.entry (16384L, className, "readBASE64", filename);
        }
        FileInputStream filestream;
        //read the file into memory
        try {
            filestream = new FileInputStream (filename);
        } catch (FileNotFoundException fnfe) {
            if (debug != null) {
                debug.exception (16384L, className, "readBASE64", fnfe);
                debug.text (16384L, className, "readBASE64", "File "+filename+" not found.");
            }
            throw new IOException ("File "+filename+" not found.");
        }
        // available() is taken as the whole file size and a single read() is assumed to fill the
        // buffer. A shorter read leaves trailing zero bytes in the buffer.
        byte buffer[] = new byte[filestream.available()];
        filestream.read (buffer);
        filestream.close();

        //get the bytes
        byte lineendbytes[];
        String linesep = new String ("\r\n");
        StringReader stringreader = null;
        BufferedReader bufferedreader = null;
        String bufferstring;
        try {
            // ISO-8859-1 maps each byte to one char and back again, so the base64 text passes
            // through the String and StringReader unchanged. The platform default charset is used
            // only if that encoding is missing.
            lineendbytes = linesep.getBytes ("8859_1");
            bufferstring = new String (buffer, "8859_1");
        } catch (UnsupportedEncodingException uee) {
            if (debug != null) {
                debug.exception (16384L, className, "readBASE64", uee);
            }
            lineendbytes = linesep.getBytes ();
            bufferstring = new String (buffer);
        }

        //now open the file
        stringreader = new StringReader (bufferstring);
        bufferedreader = new BufferedReader (stringreader);

        //read the file
        String line = null;
        boolean begin = false;
        boolean end = false;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ByteArrayOutputStream alloutput = new ByteArrayOutputStream();
        while ((line = bufferedreader.readLine()) != null) {
            //get all the lines
            try {
                alloutput.write (line.getBytes ("8859_1"));
            } catch (UnsupportedEncodingException uee) {
                if (debug != null) {
                    debug.exception (16384L, className, "readBASE64", uee);
                }
                alloutput.write (line.getBytes ());
            }

            // The markers must match a whole line exactly; a marker with trailing spaces or other
            // text is treated as an ordinary line. Only lines strictly between the markers go into
            // bos, and the marker lines themselves are skipped.
            if (line.equals ("-----BEGIN CERTIFICATE-----")) {
                begin = true;
                continue;
            }

            // Reading stops at the first footer, so anything after it, including a second armored
            // block, is ignored.
            if (line.equals ("-----END CERTIFICATE-----")) {
                end = true;
                break;
            }

            if (begin == true) {
                try {
                    bos.write (line.getBytes ("8859_1"));
                } catch (UnsupportedEncodingException uee) {
                    bos.write (line.getBytes ());
                }
                bos.write (lineendbytes);
            }
        }

        ByteArrayInputStream input = null;
        //if no header or footer found pass in all the bytes
        if (begin == false && end == false){
            input = new ByteArrayInputStream (alloutput.toByteArray());
        } else {
            //one of the flags false.  One true.
            if (begin == false) {
                if (debug != null) {
                    debug.text (16384L, className, "readBASE64", "File found the following footer, but did not find the header: -----END CERTIFICATE-----");
                }
                throw new IOException ("File found the following footer, but did not find the header: -----END CERTIFICATE-----");
            }
            if (end == false) {
                if (debug != null) {
                    debug.text (16384L, className, "readBASE64", "File found the following header, but did not find the footer: -----BEGIN CERTIFICATE-----");
                }
                throw new IOException ("File found the following header, but did not find the footer: -----BEGIN CERTIFICATE-----");
            }
            //now both are true
            input = new ByteArrayInputStream (bos.toByteArray());
        }

        //decode the data
        BASE64Decoder base64 = new BASE64Decoder();
        byte data[] = base64.decodeBuffer (input);

        if (debug != null) {
            debug.exit (16384L, className, "readBASE64");
        }
        //done
        this.decode (data);
        return;
    }

    /**
     * This method seals the data.
     *
     * It signs the data and then encrypts the signed data for one or more recipient certificates.
     * <p>Encrypt (SignedData (Data)).</p>
     *
     * @param recipients Array of recipient certificates to use when sealing the data.
     * @param oid The encryptionAlgorithm ObjectIentifier for this algorithm.
     * @param keySize The size of the key.
     * @param signercert X.509 Certificate containing the signer in the envelope.
     * @param digestAlgorithm The digest algorithm to use when signing.
     * @param signerkey The private key for the signer granted it in the envelope.
     * @param detachedSignature Indicates whether or not to add the digest of the
     *                          message only.  If the signature is detached, only
     *                          the digest of the message is included in the envelope
     *                          with an empty content field.
     *
     * @return The new ContentInfo containing SignedData enclosed in EnvelopedData.
     *
     * @see com.ibm.security.pkcs7.ContentInfo#content
     * @see com.ibm.security.pkcs7.SignedData
     * @see com.ibm.security.pkcs7.EnvelopedData
     * @see java.security.cert.Certificate
     * @see java.security.PrivateKey
     */
    public ContentInfo seal (java.security.cert.Certificate[] recipients,
                             String oid, int keySize,
                             java.security.cert.Certificate signercert,
                             String digestAlgorithm, PrivateKey signerkey, boolean detachedSignature)
        throws PKCSException, IOException, NoSuchAlgorithmException {

        if (debug != null) {
            Object[] params = new Object[7];
            params[0] = recipients;
            params[1] = oid;
            params[2] = new Integer (keySize);
            params[3] = signercert;
            params[4] = digestAlgorithm;
            params[5] = signerkey;
            params[6] = (detachedSignature ? Boolean.TRUE : Boolean.FALSE);
            debug.entry (16384L, className, "seal", params);
        }

        // The cloned data becomes the signed content; it is signed first and the SignedData is
        // then enveloped, giving EnvelopedData(SignedData(Data)). seal wraps a clone of this
        // object, whatever its type.
        ContentInfo sealedcontent = (ContentInfo) this.clone();
        SignedData signeddata = new SignedData (signercert, sealedcontent, digestAlgorithm, signerkey, detachedSignature, provider);

        ContentInfo contentinfo = new ContentInfo (signeddata, provider);
        // The key size is forwarded to encrypt unchanged, so its range is checked only by
        // EnvelopedData.
        ContentInfo returnvalue = contentinfo.encrypt (recipients, oid, keySize);
        if (debug != null) {
            debug.exit (16384L, className, "seal", returnvalue);
        }

        return returnvalue;
    }

    /**
     * This method signs the data.
     *
     * It signs the data using a signer's private key.
     * <br><p>SignedData(Data)</p>
     *
     * @param signercert X.509 Certificate containing the signer in the envelope.
     * @param digestAlgorithm The digest algorithm to use when signing.
     * @param signerkey The private key for the signer granted it in the envelope.
     * @param detachedSignature Indicates whether or not to add the digest of the
     *                          message only.  If the signature is detached, only
     *                          the digest of the message is included in the envelope
     *                          with an empty content field.
     *
     * @return The new ContentInfo containing SignedData.
     *
     * @see com.ibm.security.pkcs7.ContentInfo#content
     * @see com.ibm.security.pkcs7.SignedData
     * @see com.ibm.security.pkcs7.EnvelopedData
     * @see java.security.cert.Certificate
     * @see java.security.PrivateKey
     */
    public ContentInfo sign (java.security.cert.Certificate signercert,
                             String digestAlgorithm, PrivateKey signerkey, boolean detachedSignature)
        throws PKCSException, IOException, NoSuchAlgorithmException {

        if (debug != null) {
            Object[] params = new Object[4];
            params[0] = signercert;
            params[1] = digestAlgorithm;
            params[2] = signerkey;
            params[3] = (detachedSignature ? Boolean.TRUE : Boolean.FALSE);
            debug.entry (16384L, className, "sign", params);
        }

        // The clone is embedded as the signed content, so this object stays unchanged and can be
        // signed again.
        ContentInfo cinfo = (ContentInfo) this.clone();
        SignedData signeddata = new SignedData (signercert, cinfo, digestAlgorithm, signerkey, detachedSignature, provider);

        ContentInfo returnvalue = new ContentInfo (signeddata, provider);
        if (debug != null) {
            debug.exit (16384L, className, "sign", returnvalue);
        }
        return returnvalue;
    }

    /**
     * toString method of ContentInfo.
     *
     * Return the string representation for ContentInfo.
     *
     * @return String containing the printable format of the ContentInfo object.
     *
     * @see java.lang.Object
     */
    public String toString()
    {
        String retval = "";
        //PKCS7 ContentInfo:  name
        //  OID = ___
        //  content = ____

        //Now for the information.
        retval += "PKCS7 ContentInfo:  "+this.getContentTypeString()+"\r\n";
        retval += "\tOID = "+contentType.toString()+"\r\n";
        retval += "\tContent = "+"\r\n";
        // A ContentInfo that has only a type, as after decoding one, prints no content.
        if (content != null) {
            retval += content.toString();
        }

        return retval;
    }

    /**
     * This method unseals the data.
     *
     * It decrypts the data using the receiver's private key if it is enveloped
     * and then verifies it with the signer's certificate.
     * <p>Will work for signedData (Data) and envelopedData (SignedData (Data))</p>
     *
     * @param recipientcert X.509 Receiver certifcate containing a public/private key pair.
     * @param signercert X.509 Sender/signer's certificate used to verify the data once
     *                   the message is decrypted.
     * @param recipientkey The private key for the recipient granted in the envelope.
     * @return The new ContentInfo.
     * @exception IOException If the data could not be decrypted or verified.
     * @exception PKCSException if the verification failed, or when
     *                          trying to decrypt the envelopedData.
     * @exception NoSuchAlgorithmException If the digest algorithm is not available.
     *
     * @see com.ibm.security.pkcs7.ContentInfo#content
     * @see com.ibm.security.pkcs7.SignedData
     * @see com.ibm.security.pkcs7.EnvelopedData
     * @see java.security.cert.Certificate
     * @see java.security.PrivateKey
     */
    public ContentInfo unseal (java.security.cert.Certificate recipientcert, java.security.cert.Certificate signercert, PrivateKey recipientkey)
        throws PKCSException, IOException, NoSuchAlgorithmException {
        if (debug != null) {
            Object[] params = new Object[3];
            params[0] = recipientcert;
            params[1] = signercert;
            params[2] = recipientkey;
            debug.entry (16384L, className, "unseal", params);
        }
        //we can only unseal signed or enveloped data.
        if (!PKCS7.isSignedData (contentType) && !PKCS7.isEnvelopedData (contentType)) {
            String errorStr = "ContentType must be SignedData or EnvelopedData.  ContentType has oid = "+contentType;
            if (debug != null) {
                debug.text (16384L, className, "unseal", errorStr);
            }
            throw new IllegalArgumentException (errorStr);
        }

        ContentInfo cinfo = this;
        //unseal the envelopedData information first.
        if (PKCS7.isEnvelopedData (contentType)) {
            // The inner ContentInfo that is decrypted must itself be SignedData, or verify below
            // throws IllegalArgumentException.
            cinfo = decrypt (recipientkey, recipientcert);
        }

        //Now verify the data and return if the verification is ok
        boolean trusted = cinfo.verify (signercert);
        if (trusted) {
            if (debug != null) {
                debug.exit (16384L, className, "unseal", cinfo);
            }
            return cinfo;
        }

        if (debug != null) {
            debug.text (16384L, className, "unseal", "ContentInfo verify failed.");
        }
        throw new PKCSException ("ContentInfo verify failed.");
    }

    /**
     * This method verifies the sender and data.
     *
     * It verifies the content and decides if the sender can be trusted.
     *
     * @param signercert X.509 Certificate containing the public key needed to verify
     *                   the message.
     * @return True if the data could be trusted.
     * @exception IOException If the data could not be verified.
     * @exception PKCSException If the verification could not be performed.
     * @exception NoSuchAlgorithmException If the digest algorithm is not available.
     *
     * @see com.ibm.security.pkcs7.AuthenticatedAttributes
     * @see java.security.cert.Certificate
     */
    public boolean verify (java.security.cert.Certificate signercert)
        throws PKCSException, IOException, NoSuchAlgorithmException {
        if (debug != null) {
            debug.entry (16384L, className, "verify", signercert);
        }
        if (!PKCS7.isSignedData (contentType)) {
            String errorStr = "ContentType must be SignedData.  ContentType has oid = "+contentType;
            if (debug != null) {
                debug.text (16384L, className, "verify", errorStr);
            }
            throw new IllegalArgumentException (errorStr);
        }

        // The type was checked as SignedData just above, so this cast holds for any content built
        // here. A ContentInfo with only a type would fail with NullPointerException.
        SignedData signeddata = (SignedData) content;
        boolean returnvalue = signeddata.verify (signercert);
        if (debug != null) {
            debug.exit (16384L, className, "verify", Boolean.valueOf (returnvalue));
        }
        return returnvalue;
    }
}
