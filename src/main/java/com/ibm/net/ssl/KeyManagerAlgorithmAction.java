package com.ibm.net.ssl;

import java.security.PrivilegedAction;
import java.security.Security;

/**
* KeyManagerAlgorithmAction
* This action returns the default algorithm for the KeyManagerFactory
*
*
*/
class KeyManagerAlgorithmAction implements PrivilegedAction {

	public Object run() {
		return Security.getProperty(decodeString(""));
	}

        /**
         *  decodeString
         *  Static method that decodes encoded ascii strings.
         *
         */
    private static String decodeString(String encoded)
    {
      int     index=0;
      char    feyes[];

      feyes = encoded.toCharArray();
      int feyesLength = feyes.length;
      char xorstr=0;

      // the first character is always decoded
      do
      {
        switch (index%5){
          case 0:
            xorstr = 0x45;
            break;
          case 1:
            xorstr = 0x3f;
            break;
          case 2:
            xorstr = 0x08;
            break;
          case 3:
            xorstr = 0x45;
            break;
          default:
            xorstr = 0x47;
            break;
        }
        feyes[index] = (char)(feyes[index] ^ xorstr);
        
        index++;
      }
      while ( index < feyesLength );
      encoded = new String( feyes );
      return encoded;
    }
}
