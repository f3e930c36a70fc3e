package com.ibm.security.krb5.internal.tools;

import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.ccache.CCacheReader;
import com.ibm.security.krb5.internal.ccache.CacheVersions;
import com.ibm.security.krb5.internal.ccache.FileCredentialsCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.AccessController;

class KinitOptions
{
  private PrincipalName principal;
  public String realmName;

  public KerberosTime endTime;
  public KerberosTime startTime;
  public String ccachePath;
  public boolean verbose;

  public String configPath;

  /*
   * The second non-option argument, taken as the password.
   */
  String password;

  public boolean forwardable;
  public short forwardState;

  public short proxyState;

  public String configFile;
  public boolean debugOutput;

  private boolean debug;
  private boolean includeAddresses;
  private boolean autoKeytab;

  // value given with the keytab option
  private String keytabName;

  public KinitOptions()
    throws RuntimeException, RealmException
  {
    forwardable = false;
    forwardState = 0;
    proxyState = 0;

    verbose = false;

    debug = Boolean.getBoolean(decodeString(""));
    includeAddresses = true;
    autoKeytab = false;

    ccachePath = FileCredentialsCache.getDefaultPath();
    if (Ktab.flag != 0 || ccachePath != null) {
      // Try to get the default principal name.
      principal = resolveDefaultPrincipal();
    } else {
      // Raise an error.
      throw new RuntimeException(decodeString(""));
    }
  }

  public void setRealmName(String realm) throws RealmException {
    realmName = realm;
  }

  public KinitOptions(String[] args)
    throws KrbException, RuntimeException, IOException
  {
    forwardable = false;
    forwardState = 0;
    proxyState = 0;

    verbose = false;

    debug = Boolean.getBoolean(decodeString(""));
    includeAddresses = true;
    autoKeytab = false;

    //////////////////////
    // Parse arguments //
    //////////////////////
    boolean nextArgReady = false;

    for( int i=0; i < args.length; i++ )
    {
      // Parse arguments

      if( args[i].equals( decodeString("") ) ) // forwardable
      {
        forwardState = 1;
        if (true) {
          continue;
        }
      }
      if (args[i].equals(decodeString("")))
      {
        forwardState = -1;
        if (true) {
          continue;
        }
      }
      if( args[i].equals( decodeString("") ) ) // proxiable
      {
        proxyState = 1;
        if (true) {
          continue;
        }
      }

      if( args[i].equals( decodeString("") ) ) // proxiable
      {
        proxyState = -1;
        if (true) {
          continue;
        }
      }

      if( args[i].equals( decodeString("") ) ) // cache
      {
        // check if the specified ccache name is in the form of <name>
        // if so, set the cache path.
        if (i+1 < args.length) {
        nextArgReady = args[i+1].startsWith("");
          if (nextArgReady == true)
          {
          throw new IllegalArgumentException( decodeString("") );
        }
        } else {
        throw new IllegalArgumentException( decodeString("") );
      }

        nextArgReady = args[i+1].regionMatches(true, 0, decodeString(""), 0, 5);
        if (nextArgReady == true) {
          ccachePath = args[i+1].substring(5);
        } else {
          throw new IllegalArgumentException( decodeString("") );
        }
        i++;
        if (true) {
          continue;
        }
      }

      if( args[i].equals( decodeString("") ) ) // no addresses
      {
        includeAddresses = false;
        if (true) {
          continue;
        }
      }

      if( args[i].equals( decodeString("") ) ) // autokey
      {
        autoKeytab = true;
        if (true) {
          continue;
        }
      }

      if( args[i].equals( decodeString("") ) ) // keytab
      {
        if (keytabName != null)
          throw new IllegalArgumentException
            (decodeString(""));
        if (i+1 < args.length)
        // A valid keytab name is found.
          keytabName = args[++i];
        else
        // No valid keytab name is found.
        {
          throw new IllegalArgumentException
            (decodeString(""));
        }
        autoKeytab = true;
        if (true) {
          continue;
        }
      }

      if( args[i].equalsIgnoreCase( decodeString("") ) ) // print usage
      {
        printUsage();
        System.exit( 0 );
        if (true) {
          continue;
        }
      }

      ////////////////////
      // Default arguments
      ////////////////////

      // Whatever left is the name of the principal
      if( principal == null )
      {
        String name = args[i];

        try {
          principal = new PrincipalName( name );
        } catch (Exception e) {
          throw new IllegalArgumentException( decodeString("") );
        }

        String realm;
        if (principal.getRealm() == null) {
          // only if principal name does not contain realm name should
          // the configured default realm be used
          Config config = Config.getInstance();
          realm = config.getDefault(decodeString(""), decodeString(""));

          if (realm != null)
            principal.setRealm(realm);
          else
            throw new IllegalArgumentException( decodeString("") );
        }
      }
      // The next word should be the password.
      else if (password == null) {
        password = args[i];
      }
      else
      // More than two non-default arguments are found.
        throw new IllegalArgumentException( decodeString("") );
    }

    if (principal == null && Ktab.flag == 0)
    {
      // only if the principal name is not specified and the keytab
      // option is not used should the default principal name be used.
      if (!autoKeytab)
        principal = resolveDefaultPrincipal();
    }

    if (ccachePath == null && Ktab.flag == 0) {
      //
      // No cache name was specified.
      //
      ccachePath = FileCredentialsCache.getDefaultPath();
    }
    if (ccachePath == null) {
      // Raise an error.
      throw new RuntimeException(decodeString(""));
    }
  }

  /**
   * Tries to resolve the default principal's name, first from a credentials
   * cache file and then from a system property.
   * @return the PrincipalName.
   */
  PrincipalName resolveDefaultPrincipal() {
    PrincipalName username;
    String principalName;
    String cachePath;

    Config config;
    String defaultRealm;
    try {
      config = Config.getInstance();
      defaultRealm = config.getDefaultRealm();
    } catch (KrbException e) {
      return null;
    }

    cachePath = (String) AccessController.doPrivileged(
      new PrincipalPropertyAction(this));
    if (cachePath != null) {
      // Drop a recognized prefix before resolving the path.
      if (cachePath.length() >= 5
          && cachePath.substring(0, 5).equalsIgnoreCase(decodeString(""))) {
        cachePath = cachePath.substring(5);
      }
      cachePath = resolveExistingPath(cachePath);
    }

    // Read the principal from the credentials cache, if there is one.
    if (cachePath != null) {
      try {
        CCacheReader reader = new CCacheReader(new FileInputStream(cachePath));
        if (reader.readVersion() == CacheVersions.FILE_VERSION_1284) {
          reader.readHeader();
        }
        PrincipalName name = reader.readPrincipal();
        String realm = name.getRealmString();
        if (realm == null) {
          name.setRealm(defaultRealm);
          return name;
        }
        if (!realm.equals(defaultRealm)) {
          try {
            Config.getInstance().resetDefaultRealm(realm);
          } catch (KrbException e) {
            // keep the current default realm
          }
        }
        return name;
      } catch (IOException | RealmException e) {
        // fall back to the property below
      }
    }
    principalName = (String) AccessController.doPrivileged(
                new ConfigPropertyAction(this));

    if (debug) {
      System.out.println(decodeString("") + principalName);
    }

    if (defaultRealm != null) {
      try {
        username = new PrincipalName(principalName);
        if (username.getRealm() == null) {
          username.setRealm(defaultRealm);
        }
        return username;
      } catch (RealmException e) {
        // ignore
      }
    }
    return null;
  }

  /**
   * Tries to ensure that the specified path represents some kind of
   * location which exists. Exactly which kind of location it is determined
   * by the caller. This routine then checks to ensure that the given location
   * is somehow valid and if it is (i.e. exists) the canonical version is returned.
   * If the file was <b>not</b> found the parent will be checked and if the parent
   * is a directory the canonical path is still returned. Otherwise this routine
   * returns null.
   *
   * @param      path the path that is to be resolved.
   * @return     the string corresponding to the location that was resolved
   */
  String resolveExistingPath(String path) {
    File file;
    String theFile = null;

    if (path != null) {
      try {
        theFile = new File(path).getCanonicalPath();
      } catch (IOException ioe) {
        theFile = null;
      }

      if (theFile != null) {
        file = new File(theFile);
        if (file.exists()) {
          return theFile;
        } else {
          String dirPath = new File(theFile).getParent();
          file = new File(dirPath);
          if (file.isDirectory()) {
            return theFile;
          }
        }
      }
    }
    return null;
  }

  void printUsage()
  {
    System.out.println( decodeString( "" ) );
    System.out.println( decodeString( "" ) );
    System.out.println( decodeString( "" ) );
    System.out.println( decodeString( "" ) );
    System.out.println( decodeString( "" ) );
    System.out.println( decodeString( "" ) );
    System.out.println( decodeString( "" ) );
    System.out.println( decodeString( "" ) );
    System.out.println( decodeString( "" ) );
    System.out.println( decodeString( "" ) );
    System.out.println( decodeString( "" ) );
    System.out.println( decodeString( "" ) );
  }

  public String getRealm() {
    if (Ktab.flag != 0 || realmName == null)
      return principal == null? null : principal.getRealmString();
    else
      return null;
  }

  public boolean getIncludeAddresses() {
    return includeAddresses;
  }

  public boolean getAutoKeytab() {
    return autoKeytab;
  }

  public String getKeytabName() {
    return keytabName;
  }

  public PrincipalName getPrincipal() {
    return principal;
  }

  // XORs each character with a repeating five-character key.
  private static String decodeString(String str) {
    char[] string = str.toCharArray();
    int length = string.length;
    int i = 0;
    do {
      String key;
      switch (i % 5) {
        case 0:
          key = "*";
          break;
        case 1:
          key = "$";
          break;
        case 2:
          key = ">";
          break;
        case 3:
          key = "'";
          break;
        default:
          key = "b";
          break;
      }
      string[i] = (char) (string[i] ^ key.charAt(0));
      i++;
    } while (i < length);
    return new String(string);
  }

}
