/*
 * Implements the GSS-API context interface by wrapping a mechanism-specific GSSContextSpi that
 * GSSManagerImpl creates. An initiator resolves its credential element, lifetime and target name
 * at construction and builds the mechanism context at once. An acceptor only checks its credential
 * and waits for the first token it receives to choose the mechanism and build the context. The
 * token-exchange calls add or read the mechanism token header around the SPI's own token; the
 * wrap, MIC, flag and query calls are passed to the SPI once checkState has rejected disposed,
 * unbuilt or expired contexts. Negotiation mechanism lists are built from credentials and the
 * manager with SPNEGO left out, and are handed to the SPI before the first token.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * Each instance keeps the role fixed in initialize. Most public methods call checkState first, and
 * role-specific calls throw UNAVAILABLE when made from the wrong side.
 */
public class GSSContextImpl
  implements GSSContext
{
  /**
   * Credential the context works under; initialize acquires a default one when the caller passes
   * none.
   */
  private GSSCredentialImpl ownCredential = null;
  /**
   * Element of ownCredential for the chosen mechanism. It is set in initialize for an initiator
   * and on the first token for an acceptor.
   */
  private GSSCredentialSpi credentialSpi = null;
  /**
   * Target name converted to the mechanism; it is only set on the initiator path.
   */
  private GSSNameSpi mechName = null;

  private GSSManagerImpl manager = null;
  /**
   * Stays null for an acceptor until the first acceptSecContext, and again after dispose;
   * checkState reports a null value as UNAVAILABLE.
   */
  private GSSContextSpi contextSpi = null;
  /**
   * Seconds granted to the context by chooseLifetime; an acceptor keeps -1 here until it processes
   * its first token.
   */
  private int lifetime = -1;
  /**
   * Construction time in whole seconds since the epoch; getRemainingLifetime counts the lifetime
   * from this point.
   */
  private long startTime = 0L;
  /**
   * For an acceptor this stays null until the first token supplies the mechanism.
   */
  private Oid mechanism = null;
  private final Oid defaultMechanism = GSSManagerImpl.getKrb5MechType();
  private boolean initiator = true;
  private boolean disposed = false;

  private final int initiatorRole = 0;
  private final int acceptorRole = 1;
  /**
   * Becomes 1 once contextSpi has been created; acceptSecContext reads 0 as "this is the first
   * token".
   */
  private int established = 0;

  private static Debug debug = new Debug();
  /**
   * Set together with negMechs by setNegMechs and pushed into contextSpi before the first token,
   * in place of the list built from ownCredential.
   */
  private GSSCredential negCredential;
  private Oid[] negMechs;
  /**
   * Read and incremented under synchronized(this), so exactly one initSecContext call is treated
   * as the first.
   */
  private int initStarted = 0;

  /**
   * Initiator constructor; a null mech falls back to defaultMechanism. When Debug.controlFlag is
   * set, the body is skipped and no context state is set up.
   */
  GSSContextImpl(GSSManagerImpl gssManager, GSSName targetName, Oid mech, GSSCredential credential, int requestedLifetime)
    throws GSSException
  {
    if (!Debug.controlFlag)
    {
      if (mech == null)
        mech = this.defaultMechanism;
      initialize(gssManager, true, targetName, mech, credential, requestedLifetime);
    }
  }

  /**
   * Acceptor constructor: no target or mechanism is known yet, and the lifetime argument of 0 is
   * not used on the acceptor path.
   */
  GSSContextImpl(GSSManagerImpl gssManager, GSSCredential credential)
    throws GSSException
  {
    initialize(gssManager, false, null, null, credential, 0);
  }

  /**
   * Importing a context from an inter-process token is not supported; this constructor always
   * throws UNAVAILABLE.
   */
  GSSContextImpl(GSSManagerImpl gssManager, byte[] interProcessToken)
    throws GSSException
  {
    throw new GSSException(GSSException.UNAVAILABLE, 0, decryptString(""));
  }

  /**
   * Checks or acquires the credential, then builds the mechanism context at once for an initiator.
   * Throws DEFECTIVE_CREDENTIAL for a credential of another class, a credential without a name, or
   * one whose usage excludes the role.
   */
  private void initialize(GSSManagerImpl gssManager, boolean isInitiator, GSSName targetName, Oid mech, GSSCredential credential, int requestedLifetime)
    throws GSSException
  {
    this.manager = gssManager;
    debug.out(Debug.OPTS_CAT_CONTEXT, decryptString("") + (isInitiator ? decryptString("") : decryptString("")) + decryptString("") + (credential != null ? decryptString("") : decryptString("")));
    if (credential == null)
    {
      // No credential supplied: acquire a default one for the role
      if (isInitiator)
      {
        debug.out(Debug.OPTS_CAT_CONTEXT, decryptString(""));
        // Default initiator credential: no name, with the requested lifetime and mechanism.
        credential = gssManager.createCredential(null, requestedLifetime, mech, GSSCredential.INITIATE_ONLY);
      }
      else
      {
        debug.out(Debug.OPTS_CAT_CONTEXT, decryptString(""));
        credential = gssManager.createCredential(GSSCredential.ACCEPT_ONLY);
      }
      this.ownCredential = ((GSSCredentialImpl)credential);
    }
    else
    {
      // Only this package's credential class offers getCred, which the later steps rely on.
      if (!(credential instanceof GSSCredentialImpl))
        throw new GSSException(GSSException.DEFECTIVE_CREDENTIAL, 0, decryptString(""));
      this.ownCredential = ((GSSCredentialImpl)credential);
      if (this.ownCredential.getName() == null)
        throw new GSSException(GSSException.DEFECTIVE_CREDENTIAL, 0, decryptString(""));
      // INITIATE_AND_ACCEPT passes both checks; only the usage limited to the opposite role is
      // refused.
      int usage = this.ownCredential.getUsage();
      if (isInitiator)
      {
        if (usage == GSSCredential.ACCEPT_ONLY)
          throw new GSSException(GSSException.DEFECTIVE_CREDENTIAL, 0, decryptString(""));
      }
      else if (usage == GSSCredential.INITIATE_ONLY)
        throw new GSSException(GSSException.DEFECTIVE_CREDENTIAL, 0, decryptString(""));
    }
    debug.out(Debug.OPTS_CAT_CONTEXT, decryptString("") + this.ownCredential.getUsage());
    if (isInitiator)
    {
      // Prefers an initiate-only element and falls back to a dual-use one. Throws NO_CRED if the
      // credential has neither for mech.
      this.credentialSpi = this.ownCredential.getCred(mech, GSSCredential.INITIATE_ONLY);
      if (this.credentialSpi == null)
        this.credentialSpi = this.ownCredential.getCred(mech, GSSCredential.INITIATE_AND_ACCEPT);
      if (this.credentialSpi == null)
        throw new GSSException(GSSException.NO_CRED, 0, decryptString("") + mech);
      int initLifetime = this.credentialSpi.getInitLifetime();
      // An initiator credential with no lifetime left is rejected here, before any mechanism
      // context exists.
      if (initLifetime <= 0)
        throw new GSSException(GSSException.CREDENTIALS_EXPIRED, 0, decryptString(""));
      // For example, requesting 0 against a credential lifetime of 28800 gives 28800, and
      // requesting 3600 gives 3600.
      this.lifetime = chooseLifetime(requestedLifetime, initLifetime);
      if (targetName == null)
        throw new GSSException(GSSException.BAD_NAME, 0, decryptString(""));
      // Reuses the cached mechanism name when the caller's name is this package's type. Otherwise,
      // or when that name has none for mech, the name is rebuilt through the manager.
      if ((targetName instanceof GSSNameImpl))
        this.mechName = ((GSSNameImpl)targetName).getMechName(mech);
      if (this.mechName == null)
      {
        String nameString = targetName.toString();
        Oid nameType = targetName.getStringNameType();
        debug.out(Debug.OPTS_CAT_CONTEXT, decryptString("") + nameString + decryptString("") + nameType + decryptString("") + mech);
        GSSNameImpl gssName;
        // Exported names are imported again from their export bytes; other names are rebuilt from
        // their string form and name type.
        if (nameType.equals(GSSName.NT_EXPORT_NAME))
          gssName = (GSSNameImpl)gssManager.createName(targetName.export(), nameType, mech);
        else
          gssName = (GSSNameImpl)gssManager.createName(nameString, nameType, mech);
        this.mechName = gssName.getMechName(mech);
      }
      this.contextSpi = gssManager.createMechContext(this.mechName, this.credentialSpi, this.lifetime, mech);
      if (this.contextSpi == null)
        throw new GSSException(GSSException.NO_CONTEXT, 0, decryptString("") + mech);
      // A failure to set the negotiation list is swallowed, so building the context does not
      // depend on it.
      try
      {
        this.contextSpi.setNegMechs(buildNegMechs(this.ownCredential), this.ownCredential);
      }
      catch (GSSException ignored)
      {
      }
      // Acceptors leave established at 0, so that acceptSecContext creates the SPI on the first
      // token.
      this.established = 1;
    }
    this.mechanism = mech;
    // This is taken for both roles at construction, so an acceptor's lifetime is also counted from
    // here and not from its first token.
    this.startTime = (System.currentTimeMillis() / 1000L);
    this.initiator = isInitiator;
  }

  /**
   * Byte-array form: returns the header-wrapped output token, or null when the mechanism has
   * nothing to send.
   */
  public byte[] initSecContext(byte[] inputBuf, int offset, int len)
    throws GSSException
  {
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    ByteArrayInputStream inputStream = null;
    // Null or empty input leaves inputStream null. The stream form ignores the input only on its
    // first call.
    if ((inputBuf != null) && (len > 0))
    {
      // For example, length 10, offset 4 and len 7 leave 6 usable bytes, fewer than 7, so the call
      // fails with DEFECTIVE_TOKEN.
      if (inputBuf.length - offset < len)
        throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, decryptString("") + inputBuf.length + decryptString("") + offset + decryptString("") + len);
      debug.out(Debug.OPTS_CAT_CONTEXT, decryptString("") + len + decryptString("") + offset + "");
      debug.out(Debug.OPTS_CAT_CONTEXT, inputBuf);
      inputStream = new ByteArrayInputStream(inputBuf, offset, len);
    }
    initSecContext(inputStream, outputStream);
    if (outputStream.size() > 0)
    {
      byte[] token = outputStream.toByteArray();
      debug.out(Debug.OPTS_CAT_CONTEXT, decryptString("") + token.length);
      return token;
    }
    debug.out(Debug.OPTS_CAT_CONTEXT, decryptString(""));
    return null;
  }

  /**
   * Stream form: returns the number of bytes written to outStream, or 0 when no token was
   * produced.
   */
  public int initSecContext(InputStream inStream, OutputStream outStream)
    throws GSSException
  {
    // Expiry is checked as well, so an initiator past its lifetime cannot continue the exchange.
    checkState(false);
    if (!this.initiator)
      throw new GSSException(GSSException.UNAVAILABLE, 0, decryptString(""));
    boolean firstCall = false;
    // Only the caller that finds initStarted at 0 takes the first-call path; every later call,
    // concurrent ones included, parses peer input.
    synchronized (this)
    {
      if (this.initStarted == 0)
      {
        this.initStarted += 1;
        firstCall = true;
      }
    }
    debug.out(Debug.OPTS_CAT_CONTEXT, decryptString("") + firstCall);
    byte[] token;
    if (firstCall)
    {
      // The list is applied here rather than in setNegMechs, so a list set after construction
      // still reaches the SPI before the first token.
      if (this.negMechs != null)
      {
        try
        {
          this.contextSpi.setNegMechs(this.negMechs, this.negCredential);
        }
        catch (GSSException ignored)
        {
        }
      }
      // The first token is produced without peer input.
      token = this.contextSpi.initSecContext(null, 0);
    }
    else
    {
      // Later calls read the peer token's header to learn its mechanism and inner length; a
      // mechanism other than the context's fails with BAD_MECH.
      TokenHeader header = new TokenHeader(inStream);
      Oid tokenMech = header.getMechanism();
      if (!tokenMech.equals(this.mechanism))
        throw new GSSException(GSSException.BAD_MECH, 0, decryptString("") + tokenMech + decryptString("") + this.mechanism);
      token = this.contextSpi.initSecContext(inStream, header.getMechTokenLen());
    }
    if (token != null)
    {
      debug.out(Debug.OPTS_CAT_CONTEXT, decryptString("") + token.length);
      // The SPI's raw token is wrapped in a header that names this context's mechanism before it
      // is written out.
      TokenHeader header = new TokenHeader(this.mechanism, token);
      header.asn1Encode(outStream);
      return header.getEncodedLength();
    }
    debug.out(Debug.OPTS_CAT_CONTEXT, decryptString(""));
    return 0;
  }

  /**
   * Acceptor byte-array form: null input throws DEFECTIVE_TOKEN, and the method returns null when
   * there is no reply token.
   */
  public byte[] acceptSecContext(byte[] inToken, int offset, int len)
    throws GSSException
  {
    if (inToken == null)
      throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, decryptString(""));
    if (inToken.length - offset < len)
      throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, decryptString("") + inToken.length + decryptString("") + offset + decryptString("") + len);
    debug.out(Debug.OPTS_CAT_CONTEXT, decryptString("") + len + decryptString("") + offset);
    debug.out(Debug.OPTS_CAT_CONTEXT, inToken);
    ByteArrayInputStream inputStream = new ByteArrayInputStream(inToken, offset, len);
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    acceptSecContext(inputStream, outputStream);
    if (outputStream.size() <= 0)
      return null;
    return outputStream.toByteArray();
  }

  /**
   * Acceptor stream form. On the first token the mechanism comes from the header and the
   * credential element, lifetime and SPI are built; each later token must name the same mechanism.
   */
  public void acceptSecContext(InputStream inStream, OutputStream outStream)
    throws GSSException
  {
    if (this.initiator)
      throw new GSSException(GSSException.UNAVAILABLE, 0, decryptString(""));
    TokenHeader header = new TokenHeader(inStream);
    Oid tokenMech = header.getMechanism();
    if (this.established == 0)
    {
      // First token: the mechanism is taken from the token itself
      this.mechanism = tokenMech;
      // Prefers an accept-only element, falls back to a dual-use one, and throws NO_CRED when
      // neither exists.
      this.credentialSpi = this.ownCredential.getCred(this.mechanism, GSSCredential.ACCEPT_ONLY);
      if (this.credentialSpi == null)
        this.credentialSpi = this.ownCredential.getCred(this.mechanism, GSSCredential.INITIATE_AND_ACCEPT);
      if (this.credentialSpi == null)
        throw new GSSException(GSSException.NO_CRED, 0, decryptString("") + this.mechanism);
      int acceptLifetime = this.credentialSpi.getAcceptLifetime();
      if (acceptLifetime <= 0)
        throw new GSSException(GSSException.CREDENTIALS_EXPIRED, 0, decryptString(""));
      // Passing 0 as the requested lifetime makes chooseLifetime return the credential's accept
      // lifetime unchanged.
      this.lifetime = chooseLifetime(0, acceptLifetime);
      this.contextSpi = this.manager.createMechContext(this.credentialSpi, this.mechanism);
      if (this.contextSpi == null)
        throw new GSSException(GSSException.NO_CONTEXT, 0, decryptString("") + this.mechanism);
      try
      {
        // A list given through setNegMechs takes precedence over one built from ownCredential;
        // failures are swallowed as on the initiator side.
        if (this.negMechs != null)
          this.contextSpi.setNegMechs(this.negMechs, this.negCredential);
        else
          this.contextSpi.setNegMechs(buildNegMechs(this.ownCredential), this.ownCredential);
      }
      catch (GSSException ignored)
      {
      }
      this.established = 1;
    }
    else
    {
      // The state check runs only for later tokens, because on the first one contextSpi is null
      // until the branch above creates it.
      checkState(false);
      if (!tokenMech.equals(this.mechanism))
        throw new GSSException(GSSException.BAD_MECH, 0, decryptString("") + tokenMech + decryptString("") + this.mechanism);
    }
    byte[] token = this.contextSpi.acceptSecContext(inStream, header.getMechTokenLen());
    if (token == null)
      return;
    // The reply is wrapped with the mechanism named by the incoming token.
    header = new TokenHeader(tokenMech, token);
    header.asn1Encode(outStream);
  }

  /**
   * Returns false instead of throwing when the context is disposed, not yet built or expired;
   * otherwise it gives the SPI's answer.
   */
  public boolean isEstablished()
  {
    try
    {
      checkState(false);
    }
    catch (Exception e)
    {
      return false;
    }
    return this.contextSpi.isEstablished();
  }

  /**
   * disposed is set first, so every later checkState and isInitiator call fails. With
   * Debug.controlFlag set, only disposed and negMechs change.
   */
  public void dispose()
    throws GSSException
  {
    this.disposed = true;
    if (!Debug.controlFlag)
    {
      if (this.contextSpi != null)
      {
        this.contextSpi.dispose();
        this.contextSpi = null;
      }
      this.manager = null;
      this.mechanism = null;
      this.ownCredential = null;
      this.credentialSpi = null;
      this.mechName = null;
      this.negCredential = null;
    }
    this.negMechs = null;
  }

  public int getWrapSizeLimit(int qop, boolean confReq, int maxTokenSize)
    throws GSSException
  {
    checkState(false);
    // headerLength is the overhead TokenHeader adds around a token of maxTokenSize. If it reports
    // 1015 for 1000, the SPI is asked for its limit within 985 bytes.
    int headerLength = TokenHeader.mechHeaderLength(this.mechanism, maxTokenSize) - maxTokenSize;
    // A maximum smaller than the header alone cannot hold any token, so the call fails with
    // FAILURE.
    if (maxTokenSize < headerLength)
      throw new GSSException(GSSException.FAILURE, 0, decryptString("") + maxTokenSize + decryptString("") + headerLength);
    return this.contextSpi.getWrapSizeLimit(qop, confReq, maxTokenSize - headerLength);
  }

  /**
   * The per-message calls pass data straight to the SPI; unlike the context-establishment tokens,
   * this class adds no header here.
   */
  public byte[] wrap(byte[] inBuf, int offset, int len, MessageProp msgProp)
    throws GSSException
  {
    checkState(false);
    return this.contextSpi.wrap(inBuf, offset, len, msgProp);
  }

  public void wrap(InputStream inStream, OutputStream outStream, MessageProp msgProp)
    throws GSSException
  {
    checkState(false);
    this.contextSpi.wrap(inStream, outStream, msgProp);
  }

  public byte[] unwrap(byte[] inBuf, int offset, int len, MessageProp msgProp)
    throws GSSException
  {
    checkState(false);
    debug.out(Debug.OPTS_CAT_WRAP, decryptString("") + len + decryptString("") + offset + decryptString(""));
    debug.out(Debug.OPTS_CAT_WRAP, inBuf);
    return this.contextSpi.unwrap(inBuf, offset, len, msgProp);
  }

  public void unwrap(InputStream inStream, OutputStream outStream, MessageProp msgProp)
    throws GSSException
  {
    checkState(false);
    this.contextSpi.unwrap(inStream, outStream, msgProp);
  }

  public byte[] getMIC(byte[] inMsg, int offset, int len, MessageProp msgProp)
    throws GSSException
  {
    checkState(false);
    return this.contextSpi.getMIC(inMsg, offset, len, msgProp);
  }

  public void getMIC(InputStream inStream, OutputStream outStream, MessageProp msgProp)
    throws GSSException
  {
    checkState(false);
    this.contextSpi.getMIC(inStream, outStream, msgProp);
  }

  public void verifyMIC(byte[] inToken, int tokOffset, int tokLen, byte[] inMsg, int msgOffset, int msgLen, MessageProp msgProp)
    throws GSSException
  {
    checkState(false);
    this.contextSpi.verifyMIC(inToken, tokOffset, tokLen, inMsg, msgOffset, msgLen, msgProp);
  }

  public void verifyMIC(InputStream tokStream, InputStream msgStream, MessageProp msgProp)
    throws GSSException
  {
    checkState(false);
    this.contextSpi.verifyMIC(tokStream, msgStream, msgProp);
  }

  /**
   * Context export is not supported and always throws UNAVAILABLE.
   */
  public byte[] export()
    throws GSSException
  {
    throw new GSSException(GSSException.UNAVAILABLE, 0, decryptString(""));
  }

  /**
   * The request methods down to setChannelBinding work only for initiators and forward the value
   * to the SPI; acceptors get UNAVAILABLE.
   */
  public void requestMutualAuth(boolean state)
    throws GSSException
  {
    checkState(false);
    if (this.initiator)
    {
      this.contextSpi.requestMutualAuth(state);
      return;
    }
    throw new GSSException(GSSException.UNAVAILABLE, 0, decryptString(""));
  }

  public void requestReplayDet(boolean state)
    throws GSSException
  {
    checkState(false);
    if (this.initiator)
    {
      this.contextSpi.requestReplayDet(state);
      return;
    }
    throw new GSSException(GSSException.UNAVAILABLE, 0, decryptString(""));
  }

  public void requestSequenceDet(boolean state)
    throws GSSException
  {
    checkState(false);
    if (this.initiator)
    {
      this.contextSpi.requestSequenceDet(state);
      return;
    }
    throw new GSSException(GSSException.UNAVAILABLE, 0, decryptString(""));
  }

  public void requestCredDeleg(boolean state)
    throws GSSException
  {
    checkState(false);
    if (this.initiator)
    {
      this.contextSpi.requestCredDeleg(state);
      return;
    }
    throw new GSSException(GSSException.UNAVAILABLE, 0, decryptString(""));
  }

  public void requestAnonymity(boolean state)
    throws GSSException
  {
    checkState(false);
    if (this.initiator)
    {
      this.contextSpi.requestAnonymity(state);
      return;
    }
    throw new GSSException(GSSException.UNAVAILABLE, 0, decryptString(""));
  }

  public void requestConf(boolean state)
    throws GSSException
  {
    checkState(false);
    if (this.initiator)
    {
      this.contextSpi.requestConf(state);
      return;
    }
    throw new GSSException(GSSException.UNAVAILABLE, 0, decryptString(""));
  }

  public void requestInteg(boolean state)
    throws GSSException
  {
    checkState(false);
    if (this.initiator)
    {
      this.contextSpi.requestInteg(state);
      return;
    }
    throw new GSSException(GSSException.UNAVAILABLE, 0, decryptString(""));
  }

  public void requestLifetime(int requestedLifetime)
    throws GSSException
  {
    checkState(false);
    if (this.initiator)
    {
      this.contextSpi.requestLifetime(requestedLifetime);
      return;
    }
    throw new GSSException(GSSException.UNAVAILABLE, 0, decryptString(""));
  }

  public void setChannelBinding(ChannelBinding channelBinding)
    throws GSSException
  {
    checkState(false);
    if (this.initiator)
    {
      this.contextSpi.setChannelBinding(channelBinding);
      return;
    }
    throw new GSSException(GSSException.UNAVAILABLE, 0, decryptString(""));
  }

  /**
   * Checks and stores the mechanisms to negotiate; they reach the SPI on the first initSecContext
   * or the first acceptSecContext.
   */
  public void setNegMechs(Oid[] mechs, GSSCredential credential)
    throws GSSException
  {
    if ((mechs == null) || (mechs.length == 0))
      throw new GSSException(GSSException.FAILURE, 0, decryptString(""));
    // A lone SPNEGO entry leaves the current settings unchanged
    if ((mechs.length == 1) && (mechs[0].equals(GSSManagerImpl.MECH_TYPE_SPNEGO)))
      return;
    // Keeps first-seen order and drops SPNEGO and duplicates, so [krb5, SPNEGO, krb5] gives
    // [krb5]. Every entry, SPNEGO included, must be among the credential's mechanisms or FAILURE
    // is thrown.
    LinkedList mechList = new LinkedList();
    Oid[] availableMechs;
    if (credential == null)
      availableMechs = this.ownCredential.getMechs();
    else
      availableMechs = credential.getMechs();
    List availableList = Arrays.asList(availableMechs);
    for (int i = 0; i < mechs.length; i++)
    {
      if (!availableList.contains(mechs[i]))
        throw new GSSException(GSSException.FAILURE, 0, decryptString(""));
      if ((!mechs[i].equals(GSSManagerImpl.MECH_TYPE_SPNEGO)) && (!mechList.contains(mechs[i])))
        mechList.addLast(mechs[i]);
    }
    this.negMechs = new Oid[mechList.size()];
    mechList.toArray(this.negMechs);
    // The credential whose mechanisms were checked is stored alongside the list.
    if (credential != null)
      this.negCredential = credential;
    else
      this.negCredential = this.ownCredential;
  }

  /**
   * The state getters pass true to checkState, so they still answer after expiry. Any exception,
   * including from a disposed context or an acceptor before its first token, gives false.
   */
  public boolean getCredDelegState()
  {
    try
    {
      checkState(true);
      return this.contextSpi.getCredDelegState();
    }
    catch (Exception e)
    {
    }
    return false;
  }

  public boolean getMutualAuthState()
  {
    try
    {
      checkState(true);
      return this.contextSpi.getMutualAuthState();
    }
    catch (Exception e)
    {
    }
    return false;
  }

  public boolean getReplayDetState()
  {
    try
    {
      checkState(true);
      return this.contextSpi.getReplayDetState();
    }
    catch (Exception e)
    {
    }
    return false;
  }

  public boolean getSequenceDetState()
  {
    try
    {
      checkState(true);
      return this.contextSpi.getSequenceDetState();
    }
    catch (Exception e)
    {
    }
    return false;
  }

  public boolean getAnonymityState()
  {
    try
    {
      checkState(true);
      return this.contextSpi.getAnonymityState();
    }
    catch (Exception e)
    {
    }
    return false;
  }

  /**
   * Unlike the other state queries, this one lets the state-check exception propagate.
   */
  public boolean isTransferable()
    throws GSSException
  {
    checkState(true);
    return this.contextSpi.isTransferable();
  }

  public boolean isProtReady()
  {
    try
    {
      checkState(true);
      return this.contextSpi.isProtReady();
    }
    catch (Exception e)
    {
    }
    return false;
  }

  public boolean getConfState()
  {
    try
    {
      checkState(true);
      return this.contextSpi.getConfState();
    }
    catch (Exception e)
    {
    }
    return false;
  }

  public boolean getIntegState()
  {
    try
    {
      checkState(true);
      return this.contextSpi.getIntegState();
    }
    catch (Exception e)
    {
    }
    return false;
  }

  /**
   * Returns 0 when the state check or the SPI throws.
   */
  public int getLifetime()
  {
    try
    {
      checkState(true);
      return this.contextSpi.getLifetime();
    }
    catch (Exception e)
    {
    }
    return 0;
  }

  /**
   * Throws BAD_NAME when the SPI has no source name; otherwise the manager wraps the SPI name.
   */
  public GSSName getSrcName()
    throws GSSException
  {
    checkState(true);
    GSSNameSpi srcName = this.contextSpi.getSrcName();
    if (srcName == null)
      throw new GSSException(GSSException.BAD_NAME, 0, decryptString(""));
    return this.manager.createName(srcName);
  }

  public GSSName getTargName()
    throws GSSException
  {
    checkState(true);
    GSSNameSpi targName = this.contextSpi.getTargName();
    if (targName == null)
      throw new GSSException(GSSException.BAD_NAME, 0, decryptString(""));
    return this.manager.createName(targName);
  }

  public Oid getMech()
    throws GSSException
  {
    checkState(true);
    return this.contextSpi.getMech();
  }

  /**
   * Does not call checkState and ignores any list stored by setNegMechs; returns the credential's
   * non-SPNEGO mechanisms in its own order.
   */
  public Oid[] getNegMechs(GSSCredential credential)
    throws GSSException
  {
    LinkedList mechList;
    if (credential == null)
      mechList = getNonSpnegoMechs(this.ownCredential);
    else
      mechList = getNonSpnegoMechs(credential);
    Oid[] mechs = new Oid[mechList.size()];
    mechList.toArray(mechs);
    return mechs;
  }

  /**
   * Acceptor-only; returns null when the SPI holds no delegated credential.
   */
  public GSSCredential getDelegCred()
    throws GSSException
  {
    if (this.initiator)
      throw new GSSException(GSSException.UNAVAILABLE, 0, decryptString(""));
    checkState(true);
    GSSCredentialSpi delegCred = this.contextSpi.getDelegCred();
    if (delegCred == null)
      return null;
    return this.manager.wrapCredential(delegCred);
  }

  /**
   * With Debug.controlFlag set, returns false without checking disposal.
   */
  public boolean isInitiator()
    throws GSSException
  {
    if (!Debug.controlFlag)
    {
      if (this.disposed)
        throw new GSSException(GSSException.UNAVAILABLE, 0, decryptString(""));
      return this.initiator;
    }
    return false;
  }

  private boolean isExpired()
  {
    return getRemainingLifetime() <= 0;
  }

  /**
   * Checks disposal first, then a missing SPI, both reported as UNAVAILABLE; the expiry check
   * comes last and can be skipped. With Debug.controlFlag set, nothing is checked.
   */
  private void checkState(boolean skipExpiryCheck)
    throws GSSException
  {
    if (!Debug.controlFlag)
    {
      if (this.disposed)
        throw new GSSException(GSSException.UNAVAILABLE, 0, decryptString(""));
      if (this.contextSpi == null)
        throw new GSSException(GSSException.UNAVAILABLE, 0, decryptString(""));
      if (skipExpiryCheck)
        return;
      if (isExpired())
        throw new GSSException(GSSException.CONTEXT_EXPIRED, 0, decryptString(""));
    }
  }

  /**
   * Collects the stream's bytes into one exact-length array, reading in 2048-byte chunks.
   */
  private byte[] readAll(InputStream inStream)
    throws GSSException
  {
    try
    {
      int chunks = 0;
      byte[] buffer = new byte[2048];
      int read;
      // Grow the buffer by one chunk while full chunks keep arriving
      while ((read = inStream.read(buffer, chunks * 2048, 2048)) == 2048)
      {
        byte[] previous = buffer;
        chunks++;
        buffer = new byte[chunks * 2048 + 2048];
        System.arraycopy(previous, 0, buffer, 0, chunks * 2048);
      }
      // For example, reads of 2048, 2048 and then 500 leave chunks at 2 and total at 4596.
      int total = chunks * 2048 + (read > 0 ? read : 0);
      byte[] result = new byte[total];
      System.arraycopy(buffer, 0, result, 0, total);
      return result;
    }
    catch (Exception e)
    {
      // Any read failure is rethrown as FAILURE carrying the exception's text.
      throw new GSSException(GSSException.FAILURE, 0, decryptString("") + e.toString());
    }
  }

  /**
   * A request of 0 takes the credential lifetime, a negative one throws BAD_STATUS, and otherwise
   * the smaller value wins, so 7200 against 3600 gives 3600. With Debug.controlFlag set, the
   * request is returned unchanged.
   */
  private int chooseLifetime(int requestedLifetime, int credentialLifetime)
    throws GSSException
  {
    int result = requestedLifetime;
    if (!Debug.controlFlag)
    {
      result = requestedLifetime;
      if (result == 0) {
        return credentialLifetime;
      }
    }
    if (!Debug.controlFlag)
    {
      if (result < 0)
        throw new GSSException(GSSException.BAD_STATUS, 0, decryptString(""));
      result = Math.min(requestedLifetime, credentialLifetime);
    }
    return result;
  }

  /**
   * Integer.MAX_VALUE, the GSS-API indefinite lifetime, is returned as is and never counts down.
   * Otherwise the result is the seconds left since startTime, floored at 0; startTime 1000,
   * lifetime 600 and now 1500 give 100.
   */
  private int getRemainingLifetime()
  {
    if (this.lifetime == Integer.MAX_VALUE)
      return Integer.MAX_VALUE;
    long remaining = this.startTime + this.lifetime - System.currentTimeMillis() / 1000L;
    if (remaining < 0L)
      remaining = 0L;
    return (int)remaining;
  }

  /**
   * Returns the credential's mechanisms in order without SPNEGO; a null array gives an empty list,
   * and getMechs failures propagate.
   */
  private LinkedList getNonSpnegoMechs(GSSCredential credential)
    throws GSSException
  {
    LinkedList mechList = new LinkedList();
    Oid[] mechs = null;
    try
    {
      mechs = credential.getMechs();
    }
    catch (GSSException e)
    {
      throw e;
    }
    if (mechs != null)
    {
      for (int i = 0; i < mechs.length; i++)
      {
        if (!mechs[i].equals(GSSManagerImpl.MECH_TYPE_SPNEGO))
          mechList.addLast(mechs[i]);
      }
    }
    return mechList;
  }

  /**
   * Lists the credential's mechanisms first, then the manager's mechanisms not already present,
   * always without SPNEGO. A credential with [krb5] and a manager with [krb5, SPNEGO, X] give
   * [krb5, X].
   */
  private Oid[] buildNegMechs(GSSCredential credential)
    throws GSSException
  {
    LinkedList mechList = getNonSpnegoMechs(credential);
    Oid[] mechs = this.manager.getMechs();
    if (mechs != null)
    {
      for (int i = 0; i < mechs.length; i++)
      {
        if ((!mechList.contains(mechs[i])) && (!mechs[i].equals(GSSManagerImpl.MECH_TYPE_SPNEGO)))
          mechList.addLast(mechs[i]);
      }
    }
    mechs = new Oid[mechList.size()];
    if (mechs.length > 0)
      mechList.toArray(mechs);
    // The mechanism listing is assembled only when the context debug category is on.
    if (debug.on(Debug.OPTS_CAT_CONTEXT))
    {
      StringBuffer buffer = new StringBuffer();
      buffer.append(decryptString(""));
      for (int i = 0; i < mechs.length; i++)
        buffer.append(decryptString("") + mechs[i].toString() + "\n");
      debug.out(Debug.OPTS_CAT_CONTEXT, buffer.toString());
    }
    return mechs;
  }

  // XORs each character with a repeating five-value key
  private static String decryptString(String value)
  {
    char[] chars = value.toCharArray();
    int length = chars.length;
    int i = 0;
    do
    {
      int key;
      switch (i % 5)
      {
      case 0:
        key = 57;
        break;
      case 1:
        key = 1;
        break;
      case 2:
        key = 33;
        break;
      case 3:
        key = 125;
        break;
      default:
        key = 24;
      }
      chars[i] = (char)(chars[i] ^ key);
      i++;
    }
    while (i < length);
    return new String(chars);
  }
}
