/*
 * Represents a Kerberos quality-of-protection choice as a pair of integer codes, one for
 * encryption and one for checksum. Both share a single numbering, so one name table serves both.
 * The constructor checks both codes with the static support methods before storing them, and the
 * name methods run the same checks before indexing the table. The encode and decode methods
 * convert each code to and from a two-byte field, throwing GSSException.BAD_QOP for anything
 * outside their mappings. Every check reads Krb5MechFactory.checkMode, and the supported sets
 * described here apply when it is 0.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;

import org.ietf.jgss.GSSException;

class KerberosCipherSuite
{
   public static final int CODE_1 = 1;
   public static final int CODE_2 = 2;
   public static final int CODE_3 = 3;
   public static final int CODE_4 = 4;
   public static final int CODE_5 = 5;
   public static final int CODE_6 = 6;
   public static final int CODE_7 = 7;
   public static final int CODE_8 = 8;
   public static final int CODE_9 = 9;
   /**
    * These aliases share values with CODE_5, CODE_8 and CODE_2, so they select the same table
    * entries and encodings as those codes.
    */
   public static final int CODE_5_EXTRA = 5;
   public static final int CODE_8_EXTRA = 8;
   static final int CODE_2_EXTRA = 2;
   static final int CODE_2_EXTRA_B = 2;
   /**
    * With checkMode 0 this is one of 2, 4 or 5 after construction, and it is used directly as a
    * typeNames index.
    */
   private int encryptionType;
   private int checksumType;
   private static final Debug debug = new Debug();
   // display names indexed by type code
   private static final String[] typeNames = new String[]{decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString("")};

   /**
    * The encryption code is checked first, so with checkMode 0 the checksum is only checked once
    * the encryption code passes, and a pair with two bad codes reports the encryption one; for
    * example (4, 7) is accepted while (3, 7) fails on the 3.
    */
   public KerberosCipherSuite(int encryptionType, int checksumType) throws GSSException {
      boolean supported = isSupportedEncryption(encryptionType);
      if(Krb5MechFactory.checkMode == 0) {
         if(!supported) {
            throw new GSSException(GSSException.BAD_QOP, 0, decodeString("") + encryptionType);
         }

         supported = isSupportedChecksum(checksumType);
      }

      if(!supported) {
         throw new GSSException(GSSException.BAD_QOP, 0, decodeString("") + checksumType);
      } else {
         this.encryptionType = encryptionType;
         this.checksumType = checksumType;
         // With checkMode 0 both codes lie in 2..9 here, so indexing the ten-entry typeNames
         // cannot go out of range.
         debug.out(Debug.OPTS_CAT_QOP, decodeString("") + typeNames[encryptionType] + decodeString("") + typeNames[checksumType]);
      }
   }

   public int getEncryptionType() {
      return this.encryptionType;
   }

   public int getChecksumType() {
      return this.checksumType;
   }

   public String toString() {
      return decodeString("") + typeNames[this.encryptionType] + decodeString("") + typeNames[this.checksumType];
   }

   /**
    * Tries the code as a checksum first and then as an encryption type, so a code from either
    * supported set gets its table name; with checkMode 0, 6 yields a checksum name, 5 an
    * encryption name, and 3 falls through to the fixed fallback string.
    */
   public static String describeType(int type) {
      boolean supported = isSupportedChecksum(type);
      if(Krb5MechFactory.checkMode == 0) {
         if(supported) {
            return typeNames[type];
         }

         supported = isSupportedEncryption(type);
      }

      if(!supported) {
         return decodeString("");
      }

      return typeNames[type];
   }

   /**
    * These bounds are constants and do not depend on this object's codes.
    */
   public int getMinTypeCode() {
      return 5;
   }

   public int getMaxTypeCode() {
      return 8;
   }

   /**
    * With checkMode 0 the nested tests reduce to membership of 5, 2 or 4: each of these sets
    * result to 1 so the low-bit test yields true, and anything else returns false early; with
    * another checkMode the answer is the low bit of type itself.
    */
   public static boolean isSupportedEncryption(int type) {
      int mode = Krb5MechFactory.checkMode;
      int result = type;
      if(mode == 0) {
         if(result != 5) {
            result = type;
            if(mode != 0) {
               return (result & 1) != 0;
            }

            if(result != 2) {
               result = type;
               if(mode != 0) {
                  return (result & 1) != 0;
               }

               if(result != 4) {
                  return false;
               }
            }
         }

         result = 1;
      }

      return (result & 1) != 0;
   }

   /**
    * Follows the same pattern as isSupportedEncryption, with 8, 6, 7 and 9 as the checkMode 0 set;
    * for example 7 passes the third test, sets result to 1 and returns true, while 5 returns
    * false.
    */
   public static boolean isSupportedChecksum(int type) {
      int mode = Krb5MechFactory.checkMode;
      int result = type;
      if(mode == 0) {
         if(result != 8) {
            result = type;
            if(mode != 0) {
               return (result & 1) != 0;
            }

            if(result != 6) {
               result = type;
               if(mode != 0) {
                  return (result & 1) != 0;
               }

               if(result != 7) {
                  result = type;
                  if(mode != 0) {
                     return (result & 1) != 0;
                  }

                  if(result != 9) {
                     return false;
                  }
               }
            }
         }

         result = 1;
      }

      return (result & 1) != 0;
   }

   /**
    * Unsupported codes never index the table; they give a fallback prefix followed by the number,
    * so with checkMode 0 encryptionTypeName(8) returns that prefix plus 8 because 8 is a checksum
    * code.
    */
   public static String encryptionTypeName(int type) {
      return isSupportedEncryption(type)?typeNames[type]:decodeString("") + type;
   }

   public String getEncryptionTypeName() {
      return encryptionTypeName(this.encryptionType);
   }

   public static String checksumTypeName(int type) {
      return isSupportedChecksum(type)?typeNames[type]:decodeString("") + type;
   }

   public String getChecksumTypeName() {
      return checksumTypeName(this.checksumType);
   }

   /**
    * Puts the code-specific value in the first byte and zero in the second; for example code 4
    * gives {17, 0} and code 5 gives {4, 0}. Any other code, or a checkMode other than 0, raises
    * BAD_QOP before anything is logged.
    */
   byte[] encodeEncryptionType() throws GSSException {
      int mode = Krb5MechFactory.checkMode;
      byte[] encoded = new byte[2];
      encoded[1] = 0;
      if(mode == 0) {
         switch(this.encryptionType) {
         case 1:
            encoded[0] = 1;
            break;
         case 2:
            encoded[0] = 0;
            break;
         case 3:
            encoded[0] = 2;
            break;
         case 4:
            encoded[0] = 17;
            break;
         case 5:
            encoded[0] = 4;
            break;
         default:
            throw new GSSException(GSSException.BAD_QOP, 0, decodeString("") + this.encryptionType);
         }
      } else {
         throw new GSSException(GSSException.BAD_QOP, 0, decodeString("") + this.encryptionType);
      }

      debug.out(Debug.OPTS_CAT_QOP, decodeString("") + this.encryptionType + decodeString(""));
      debug.out(Debug.OPTS_CAT_QOP, encoded);
      return encoded;
   }

   /**
    * Reverses encodeEncryptionType: it requires at least two bytes but picks the code from the
    * first byte alone, so {17, 0} and {17, 5} both decode to 4. An unknown first byte raises
    * BAD_QOP carrying that byte.
    */
   static int decodeEncryptionType(byte[] encoded) throws GSSException {
      int mode = Krb5MechFactory.checkMode;
      if(mode == 0 && encoded == null) {
         throw new GSSException(GSSException.BAD_QOP, 0, decodeString(""));
      }

      int length = encoded.length;
      if(mode == 0 && length < 2) {
         throw new GSSException(GSSException.BAD_QOP, 0, decodeString(""));
      }

      int type;
      if(mode == 0) {
         switch(encoded[0]) {
         case 0:
            type = 2;
            break;
         case 1:
            type = 1;
            break;
         case 2:
            type = 3;
            break;
         case 4:
            type = 5;
            break;
         case 17:
            type = 4;
            break;
         default:
            throw new GSSException(GSSException.BAD_QOP, 0, decodeString("") + encoded[0]);
         }
      } else {
         throw new GSSException(GSSException.BAD_QOP, 0, decodeString("") + encoded[0]);
      }

      debug.out(Debug.OPTS_CAT_QOP, decodeString("") + type + decodeString(""));
      debug.out(Debug.OPTS_CAT_QOP, encoded);
      return type;
   }

   /**
    * Both bytes carry the checksum code: 8 gives {2, 0}, 6 gives {0, 0}, 7 gives {16, 0}, and 9
    * sets both bytes to -1. The checkMode test runs first, so with a nonzero mode every code
    * fails.
    */
   byte[] encodeChecksumType() throws GSSException {
      int mode = Krb5MechFactory.checkMode;
      byte[] encoded = new byte[2];
      if(mode != 0) {
         throw new GSSException(GSSException.BAD_QOP, 0, decodeString("") + this.checksumType);
      }

      if(this.checksumType == 8) {
         encoded[0] = 2;
         encoded[1] = 0;
      } else if(this.checksumType == 6) {
         encoded[0] = 0;
         encoded[1] = 0;
      } else if(this.checksumType == 7) {
         encoded[0] = 16;
         encoded[1] = 0;
      } else if(this.checksumType == 9) {
         encoded[0] = -1;
         encoded[1] = -1;
      } else {
         throw new GSSException(GSSException.BAD_QOP, 0, decodeString("") + this.checksumType);
      }

      debug.out(Debug.OPTS_CAT_QOP, decodeString("") + this.checksumType + decodeString(""));
      debug.out(Debug.OPTS_CAT_QOP, encoded);
      return encoded;
   }

   /**
    * Unlike decodeEncryptionType, both bytes must match a known pair, so {2, 0} decodes to 8 but
    * {2, 1} raises BAD_QOP listing both bytes.
    */
   static int decodeChecksumType(byte[] encoded) throws GSSException {
      int mode = Krb5MechFactory.checkMode;
      if(mode == 0 && encoded == null) {
         throw new GSSException(GSSException.BAD_QOP, 0, decodeString(""));
      }

      int length = encoded.length;
      if(mode == 0 && length < 2) {
         throw new GSSException(GSSException.BAD_QOP, 0, decodeString(""));
      }

      int type;
      if(mode != 0) {
         throw new GSSException(GSSException.BAD_QOP, 0, decodeString("") + encoded[0] + "" + encoded[1]);
      }

      if(encoded[0] == 2 && encoded[1] == 0) {
         type = 8;
      } else if(encoded[0] == 0 && encoded[1] == 0) {
         type = 6;
      } else if(encoded[0] == 16 && encoded[1] == 0) {
         type = 7;
      } else if(encoded[0] == -1 && encoded[1] == -1) {
         type = 9;
      } else {
         throw new GSSException(GSSException.BAD_QOP, 0, decodeString("") + encoded[0] + "" + encoded[1]);
      }

      debug.out(Debug.OPTS_CAT_QOP, decodeString("") + type + decodeString(""));
      debug.out(Debug.OPTS_CAT_QOP, encoded);
      return type;
   }

   // XOR-decodes an obfuscated constant with a repeating five-value key
   private static String decodeString(String encoded) {
      // toCharArray returns a fresh array, so the caller's String is not changed. The loop
      // alternates on checkEnd: one pass tests whether index has reached the end, and the next
      // XORs chars[index] with the key for index % 5 and advances. Characters 0 and 5 therefore
      // use the same key, and applying the same keys again restores the input.
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      int index = 0;
      boolean checkEnd = length > 1;

      while(true) {
         if(checkEnd) {
            if(index >= length) {
               return new String(chars);
            }

            checkEnd = false;
         } else {
            int key;
            switch(index % 5) {
            case 0:
               key = 79;
               break;
            case 1:
               key = 46;
               break;
            case 2:
               key = 70;
               break;
            case 3:
               key = 108;
               break;
            default:
               key = 106;
               break;
            }

            chars[index] = (char)(chars[index] ^ key);
            ++index;
            checkEnd = true;
         }
      }
   }
}
