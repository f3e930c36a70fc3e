package com.ibm.security.pkcsutil;

import com.ibm.misc.CharacterEncoder;
import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.pkcs9.PKCS9;
import com.ibm.security.pkcs9.PKCS9DerObject;
import com.ibm.security.util.DerEncoder;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * <p>
 * <b><code>PKCSAttribute</code></b> represents a PKCS attribute, made of an
 * object identifier for the attribute and a value for the attribute.
 *
 * <p>When the object identifier is a known PKCS #9 attribute, the value is the
 * value of the matching <code>com.ibm.security.pkcs9</code> attribute class.
 * For any other object identifier the attribute value is opaque; in this
 * case it must be a <code>byte[]</code> array holding a DER encoded SET OF value.
 */
public final class PKCSAttribute extends PKCSDerObject implements DerEncoder, Cloneable {
  // traceID - used as output trace marker
  private static Debug debug = Debug.getInstance("ibmpkcs");
  private static String className = "com.ibm.security.pkcsutil.PKCSAttribute";

  //**********************************************************
  // Instance data items.
  //**********************************************************

  /**
   * Attribute object identifier
   **/
  private ObjectIdentifier attributeId;

  /**
   * Attribute value
   **/
  private Object attributeValue;


  //**********************************************************
  // Constructors.
  //**********************************************************

  /**
   * Constructs a <code>PKCSAttribute</code> object from a
   * <code>PKCS9DerObject</code> object.
   *
   * @param attribute  A <code>PKCS9DerObject</code> object representing the
   *                     attribute.
   */
  public PKCSAttribute(PKCS9DerObject attribute) {
    // This constructor and the UnresolvedAttribute ones copy the OID and value without the class
    // or SET OF checks that the ObjectIdentifier constructor applies. They rely on the source
    // object already holding a consistent pair.
    if (debug != null) {
      debug.entry(16384L, className, "PKCSAttribute", attribute);
    }
    this.attributeId = attribute.getObjectIdentifier();
    this.attributeValue = attribute.getValue();
    if (debug != null) {
      debug.exit(16384L, className, "PKCSAttribute");
    }
  }

  /**
   * Constructs a <code>PKCSAttribute</code> object from a
   * <code>PKCS9DerObject</code> object.
   *
   * @param attribute  A <code>PKCS9DerObject</code> object representing the
   *                     attribute.
   * @param provider   A string identifying the default provider to use when decrypting a
   *                     private key that has been encrypted.
   */
  public PKCSAttribute(PKCS9DerObject attribute, String provider) {
    super(provider);
    if (debug != null) {
      debug.entry(16384L, className, "PKCSAttribute", attribute, provider);
    }
    this.attributeId = attribute.getObjectIdentifier();
    this.attributeValue = attribute.getValue();
    if (debug != null) {
      debug.exit(16384L, className, "PKCSAttribute");
    }
  }

  /**
   * Constructs a <code>PKCSAttribute</code> object from an
   * <code>UnresolvedAttribute</code> object.
   *
   * @param unresolvedAttribute  An <code>UnresolvedAttribute</code> object representing the
   *                               attribute.
   * @exception IOException  An error has occured.
   */
  public PKCSAttribute(UnresolvedAttribute unresolvedAttribute) throws IOException {
    if (debug != null) {
      debug.entry(16384L, className, "PKCSAttribute", unresolvedAttribute);
    }
    this.attributeId = unresolvedAttribute.getObjectIdentifier();
    this.attributeValue = unresolvedAttribute.getValue();
    if (debug != null) {
      debug.exit(16384L, className, "PKCSAttribute");
    }
  }

  /**
   * Constructs a <code>PKCSAttribute</code> object from an
   * <code>UnresolvedAttribute</code> object.
   *
   * @param unresolvedAttribute  An <code>UnresolvedAttribute</code> object representing the
   *                               attribute.
   * @param provider  A string identifying the default provider to use when decrypting a
   *                     private key that has been encrypted.
   * @exception IOException  An error has occured.
   */
  public PKCSAttribute(UnresolvedAttribute unresolvedAttribute, String provider) throws IOException {
    super(provider);
    if (debug != null) {
      debug.entry(16384L, className, "PKCSAttribute", unresolvedAttribute, provider);
    }
    this.attributeId = unresolvedAttribute.getObjectIdentifier();
    this.attributeValue = unresolvedAttribute.getValue();
    if (debug != null) {
      debug.exit(16384L, className, "PKCSAttribute");
    }
  }

  /**
   * Constructs a <code>PKCSAttribute</code> object from the given Object
   * Identifier and value.
   *
   * @param attributeId     An <code>ObjectIdentifier</code> holding the object
   *                          identifier to be used for the attribute.
   * @param attributeValue  An <code>Object</code> holding the value to be used for
   *                          the attribute.
   * @exception IOException  An error has occured.
   */
  public PKCSAttribute(ObjectIdentifier attributeId, Object attributeValue) throws IOException {
    // The checks in the three-argument constructor run first. The entry and exit trace is written
    // only after construction succeeds, so a failed validation leaves just the text trace.
    this(attributeId, attributeValue, null);
    if (debug != null) {
      Object[] args = {attributeId, attributeValue};
      debug.entry(16384L, className, "PKCSAttribute", args);
      debug.exit(16384L, className, "PKCSAttribute");
    }
  }

  /**
   * Constructs a <code>PKCSAttribute</code> object from the given Object
   * Identifier, value, and provider.
   *
   * @param attributeId     An <code>ObjectIdentifier</code> holding the object
   *                          identifier to be used for this attribute value.
   * @param attributeValue  An <code>Object</code> holding the value to be used for
   *                          this attribute.
   * @param provider   A string identifying the default provider to use when decrypting a
   *                     private key that has been encrypted.
   * @exception IOException  An error has occured.
   */
  public PKCSAttribute(ObjectIdentifier attributeId, Object attributeValue, String provider) throws IOException {
    super(provider);
    if (debug != null) {
      Object[] args = {attributeId, attributeValue};
      debug.entry(16384L, className, "PKCSAttribute", args);
    }
    // A known PKCS #9 OID needs a value of the class that PKCS9 maps to that OID.
    // getPKCS9Attribute returns null on a mismatch, and that null is turned into an
    // IllegalArgumentException rather than an IOException.
    if (PKCS9.getName(attributeId) != null) {
      if (PKCS9.getPKCS9Attribute(attributeId, attributeValue) == null) {
        if (debug != null) {
          // If attributeValue is null, getClass() here throws a NullPointerException before the
          // intended exception is built.
          debug.text(16384L, className, "PKCSAttribute", "Class " + attributeValue.getClass().getName() + " does not match the class required for Object Identifier " + attributeId);
        }
        throw new IllegalArgumentException("Class " + attributeValue.getClass().getName() + " does not match the class required for Object Identifier " + attributeId);
      }
    }
    else if (!(attributeValue instanceof byte[])) {
      if (debug != null) {
        debug.text(16384L, className, "PKCSAttribute", "Non-standard Attribute value must be a byte array");
      }
      throw new IOException("Non-standard Attribute value must be a byte array");
    }
    else {
      byte[] byteValue = (byte[]) attributeValue;
      // Only the outer tag is checked. The bytes inside the SET are not validated here, but
      // parsing the DerValue does fail on input that is not well-formed DER.
      DerValue derValue = new DerValue(byteValue);
      if (derValue.getTag() != DerValue.tag_Set) {
        if (debug != null) {
          debug.text(16384L, className, "PKCSAttribute", "Non-standard Attribute value must be a SET OF DER value");
        }
        throw new IOException("Non-standard Attribute value must be a SET OF DER value");
      }
    }

    // The fields are assigned only after every check has passed, so a rejected value leaves no
    // partly built attribute.
    this.attributeId = attributeId;
    this.attributeValue = attributeValue;
    if (debug != null) {
      debug.exit(16384L, className, "PKCSAttribute");
    }
  }

  /**
   * Constructs a PKCS attribute, passing the given arguments on to the
   * superclass, which reads the attribute from a file.
   *
   * @param filename  The name of the file to read.
   * @param binary    true if the file holds the DER encoding, false if it holds Base64 text.
   * @exception IOException  An error has occured.
   */
  public PKCSAttribute(String filename, boolean binary) throws IOException {
    super(filename, binary);
    if (debug != null) {
      Object[] args = {filename, new Boolean(binary)};
      debug.entry(16384L, className, "PKCSAttribute", args);
      debug.exit(16384L, className, "PKCSAttribute");
    }
  }

  /**
   * Constructs a PKCS attribute, passing the given arguments on to the
   * superclass, which reads the attribute from a file.
   *
   * @param filename  The name of the file to read.
   * @param binary    true if the file holds the DER encoding, false if it holds Base64 text.
   * @param provider  A string identifying the default provider to use.
   * @exception IOException  An error has occured.
   */
  public PKCSAttribute(String filename, boolean binary, String provider) throws IOException {
    super(filename, binary, provider);
    if (debug != null) {
      Object[] args = {filename, new Boolean(binary), provider};
      debug.entry(16384L, className, "PKCSAttribute", args);
      debug.exit(16384L, className, "PKCSAttribute");
    }
  }

  /**
   * Constructs a <code>PKCSAttribute</code> object from a byte array.
   *
   * @param derValue  A byte array representing the attribute.
   * @exception IOException  An error has occured.
   */
  public PKCSAttribute(byte[] derValue) throws IOException {
    super(derValue);
    if (debug != null) {
      debug.entry(16384L, className, "PKCSAttribute", derValue);
      debug.exit(16384L, className, "PKCSAttribute");
    }
  }

  /**
   * Constructs a <code>PKCSAttribute</code> object from a byte array,
   * using a specified default provider for decrypting private keys.
   *
   * @param derValue  A byte array representing the attribute.
   * @param provider     A string identifying the default provider to use when decrypting a
   *                       private key that has been encrypted.
   * @exception IOException  An error has occured.
   */
  public PKCSAttribute(byte[] derValue, String provider) throws IOException {
    super(derValue, provider);
    if (debug != null) {
      debug.entry(16384L, className, "PKCSAttribute", derValue, provider);
      debug.exit(16384L, className, "PKCSAttribute");
    }
  }

  /**
   * Return a clone of this attribute.
   *
   * @return  A copy of this attribute.
   */
  public Object clone() {
    // Cloning goes through the validating constructor, so the copy shares the same value object
    // rather than a deep copy. Any failure is swallowed and the clone returns null, so callers
    // must allow for null.
    try {
      if (debug != null) {
        debug.entry(16384L, className, "clone");
        // When tracing is on, a second attribute is built only for the trace. The validation
        // therefore runs twice, and a failure there also takes the catch path.
        debug.exit(16384L, className, "clone", new PKCSAttribute(this.attributeId, this.attributeValue, this.provider));
      }
      return new PKCSAttribute(this.attributeId, this.attributeValue, this.provider);
    }
    catch (Exception exception) {
      if (debug != null) {
        debug.exit(16384L, className, "clone", null);
      }
      return null;
    }
  }

  // ---------------------------------------------------------
  // decode
  // ---------------------------------------------------------
  /**
   * Decodes a PKCS attribute, parsing it from a DER value.
   *
   * @param derValue  A DER value containing the attribute.
   * @exception IOException  An error has occured.
   */
  @Override
  protected void decode(DerValue derValue) throws IOException {
    if (debug != null) {
      debug.entry(16384L, className, "decode", derValue);
    }
    // Only a SEQUENCE is accepted; the attribute is read as SEQUENCE { type OBJECT IDENTIFIER,
    // values SET OF }, and any other outer tag is rejected before the contents are parsed.
    if (derValue.getTag() != DerValue.tag_Sequence) {
      if (debug != null) {
        debug.text(16384L, className, "decode", "PKCS Attribute encoding error");
      }
      throw new IOException("PKCS Attribute encoding error");
    }

    // The sequence is re-read from the full encoding of derValue, so the stream holds exactly one
    // SEQUENCE; any bytes left over after it count as excess data.
    DerInputStream derInput = new DerInputStream(derValue.toByteArray());
    // The argument 2 is only a starting size for the element count. A sequence with one or three
    // elements still parses, which is why its length is checked below.
    DerValue[] typeAndValue = derInput.getSequence(2);
    // check for excess data in the sequence
    if (derInput.available() != 0) {
      if (debug != null) {
        debug.text(16384L, className, "decode", "Excess data parsing PKCS Attribute");
      }
      throw new IOException("Excess data parsing PKCS Attribute");
    }
    // check for correct number of elements in the sequence
    if (typeAndValue.length != 2) {
      if (debug != null) {
        debug.text(16384L, className, "decode", "PKCS Attribute doesn't have two components");
      }
      throw new IOException("PKCS Attribute doesn't have two components");
    }

    // find the object identifier for the attribute
    ObjectIdentifier attributeId = typeAndValue[0].getOID();
    Object attributeValue;
    // The full attribute encoding, not just the value element, is handed to the PKCS #9 or
    // unresolved parser, so that parser sees the OID again and builds the value type that matches
    // it. Known OIDs get a typed value object and all others get the raw byte[] SET OF.
    if (PKCS9.getName(attributeId) != null) {
      attributeValue = PKCS9.getPKCS9Attribute(derValue.toByteArray()).getValue();
    }
    else {
      attributeValue = new UnresolvedAttribute(derValue.toByteArray()).getValue();
    }

    // now populate the attribute
    this.attributeId = attributeId;
    this.attributeValue = attributeValue;
    if (debug != null) {
      debug.exit(16384L, className, "decode");
    }
  }

  // ---------------------------------------------------------
  // derEncode
  // ---------------------------------------------------------
  /**
   * DER encoder for the PKCS attribute.
   *
   * @param derOut   The output stream on which to write the DER encoding
   */
  public void derEncode(OutputStream derOut) throws IOException {
    if (debug != null) {
      debug.entry(16384L, className, "derEncode", derOut);
    }
    // The encoding path is chosen by OID, just as in decode. The value must match that path, or
    // getPKCS9Attribute returns null and the call that follows throws a NullPointerException.
    if (PKCS9.getName(this.attributeId) != null) {
      PKCS9.getPKCS9Attribute(this.attributeId, this.attributeValue).encode(derOut);
    }
    else {
      new UnresolvedAttribute(this.attributeId, this.attributeValue, this.provider).encode(derOut);
    }
    if (debug != null) {
      debug.exit(16384L, className, "derEncode");
    }
  }

  /**
   * This is the public entry point to the DER encoding, and equals depends on it.
   */
  public void encode(OutputStream out) throws IOException {
    if (debug != null) {
      debug.entry(16384L, className, "encode", out);
    }
    this.derEncode(out);
    if (debug != null) {
      debug.exit(16384L, className, "encode");
    }
  }


  // ----------------------------------------------------------
  // equals - private
  // ----------------------------------------------------------
  // Compares this PKCS Attribute for equality with a class other than "Object"

  private boolean equals(PKCSAttribute attr) {
    if (debug != null) {
      debug.entry(8192L, className, "equals", attr);
    }

    if (attr == this) {
      if (debug != null) {
        debug.exit(8192L, className, "equals_1", true);
      }
      return true;
    }

    // Equality compares the DER encodings of the two attributes. Two attributes holding equal
    // values of different object types are therefore equal when they encode the same way.
    try {
      DerOutputStream out1 = new DerOutputStream();
      DerOutputStream out2 = new DerOutputStream();
      DerValue der1;
      DerValue der2;

      // get the DER encoding of each component and compare
      this.encode(out1);
      der1 = new DerValue(out1.toByteArray());
      attr.encode(out2);
      der2 = new DerValue(out2.toByteArray());
      if (!der1.equals(der2)) {
        if (debug != null) {
          debug.exit(8192L, className, "equals_3", false);
        }
        return false;
      }
    }
    catch (Exception e) {
      if (debug != null) {
        debug.exception(8192L, className, "equals", e);
        debug.exit(8192L, className, "equals_2", false);
      }
      return false;
    }

    if (debug != null) {
      debug.exit(8192L, className, "equals_4", true);
    }
    return true;
  }

  // ----------------------------------------------------------
  // equals - public
  // ----------------------------------------------------------

  /**
   * Is this PKCS attribute equal to another object?
   *
   * <p>Two PKCS attributes are equal if their DER encodings are equal.
   *
   * @param attr  A <code>PKCSAttribute</code> object.
   * @return  A boolean value indicating whether this object and the given
   *            <code>PKCSAttribute</code> object are equal.
   */
  @Override
  public boolean equals(Object attr) {
    if (debug != null) {
      debug.entry(16384L, className, "equals", attr);
    }
    // Non-PKCSAttribute arguments, including null, are unequal because instanceof is false.
    if (attr instanceof PKCSAttribute) {
      if (debug != null) {
        debug.exit(16384L, className, "equals", equals((PKCSAttribute)attr));
      }
      return this.equals((PKCSAttribute)attr);
    }
    else {
      if (debug != null) {
        debug.exit(16384L, className, "equals", false);
      }
      return false;
    }
  }

  /**
   * Returns a hash code for this PKCS attribute, the hash of its DER encoding, so that equal
   * attributes have equal hash codes.
   *
   * @return  The hash code.
   */
  @Override
  public int hashCode() {
    DerOutputStream out = new DerOutputStream();
    try {
      this.encode(out);
    }
    catch (Exception e) {
      return 0;
    }
    return Arrays.hashCode(out.toByteArray());
  }

  /**
   * Returns the identifier for this attribute.
   *
   * @return  An <code>ObjectIdentifier</code> object representing the attribute
   *            object identifier.
   */
  public ObjectIdentifier getAttributeId() {
    if (debug != null) {
      debug.entry(16384L, className, "getAttributeId");
      debug.exit(16384L, className, "getAttributeId", this.attributeId);
    }
    return this.attributeId;
  }

  /**
   * Returns the value for this attribute, after checking it again against
   * the attribute identifier.
   *
   * @return  An <code>Object</code> object holding the attribute value.
   * @exception IOException  An error has occured.
   */
  public Object getAttributeValue() throws IOException {
    if (debug != null) {
      debug.entry(16384L, className, "getAttributeValue");
    }

    // The stored pair is checked again by building a throwaway attribute, so a mismatched value
    // shows up here as an exception. The value returned is the same object that is stored, not a
    // copy.
    PKCSAttribute myClone = new PKCSAttribute(this.attributeId, this.attributeValue, this.provider);
    if (debug != null) {
      debug.exit(16384L, className, "getAttributeValue", myClone.attributeValue);
    }
    return myClone.attributeValue;
  }

  public PKCS9DerObject getPKCS9DerObject() {
    if (debug != null) {
      debug.entry(16384L, className, "getPKCS9DerObject");
      // This returns null for an OID that is not in the PKCS #9 table, or for a value of the wrong
      // class.
      debug.exit(16384L, className, "getPKCS9DerObject", PKCS9.getPKCS9Attribute(this.attributeId, this.attributeValue));
    }
    return PKCS9.getPKCS9Attribute(this.attributeId, this.attributeValue);
  }

  // ----------------------------------------------------------
  // toString - public
  // ----------------------------------------------------------

  /**
   * Returns a printable text for this attribute.
   *
   * @return  A <code>String</code> object representing this attribute, immediately
   *            suitable for printing.
   */
  @Override
  public String toString() {
    if (debug != null) {
      debug.entry(16384L, className, "toString");
    }
    String attributeString = "";
    attributeString += "Object Identifier: ";
    attributeString += this.attributeId.toString();
    // The readable name is added only for OIDs that PKCS9 knows; other OIDs print in numeric form
    // only.
    String name = PKCS9.getName(this.attributeId);
    if (name != null) {
      attributeString += " (";
      attributeString += name;
      attributeString += ")";
    }
    attributeString += "\r\n";
    attributeString += "Value:\r\n";
    String value;
    // Opaque attributes hold byte[] values, which are shown as a hex dump. Multi-valued String[]
    // values are joined with a trailing space after each element, so {"a","b"} prints as "a b ".
    if (this.attributeValue instanceof byte[]) {
      // hex dump for unrecognized attributes.
      CharacterEncoder encoder = new HexDumpEncoder();
      value = encoder.encodeBuffer((byte[])this.attributeValue);
    }
    else if (this.attributeValue instanceof String[]) {
      // print array of strings with separators
      value = "";
      String[] valueArray = (String[])this.attributeValue;
      for (int i = 0; i < valueArray.length; ++i) {
        value += valueArray[i];
        value += " ";
      }
    }
    else {
      // A null value would throw a NullPointerException here.
      value = this.attributeValue.toString();
    }
    attributeString += value;
    attributeString += "\r\n";
    if (debug != null) {
      debug.exit(16384L, className, "toString", attributeString);
    }
    return attributeString;
  }
}
