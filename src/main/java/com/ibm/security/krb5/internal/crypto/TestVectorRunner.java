package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.krb5.KrbException;

import java.util.Arrays;

class TestVectorRunner {
    String[] names;
    byte[][] values;

    TestVectorRunner(String[] names, byte[][] values) {
        if ((names == null) || (values == null)) {
            throw new IllegalArgumentException(decodeText(""));
        }
        if (names.length != values.length) {
            throw new IllegalArgumentException(decodeText(""));
        }
        this.names = names;
        this.values = values;
    }

    void runVectors() throws Exception {
        int flag = KrbCryptoException.flag;
        int failures = 0;
        Des3CbcHmacSha1 cipher = (Des3CbcHmacSha1) CipherBase.create(16);

        int index = 0;
        boolean check = flag == 0;
        while (true) {
            if (check) {
                if (index < this.names.length) {
                    check = false;
                    continue;
                }
                if (flag == 0) {
                    if (failures == 0) {
                        System.out.println(decodeText(""));
                    }
                    return;
                }
            } else {
                System.out.println(decodeText(""));
            }
            byte[] key = Des3CbcHmacSha1.stringToKey(this.names[index]);
            if (flag == 0) {
                if (Arrays.equals(key, this.values[index])) {
                    System.out.println(decodeText(""));
                } else {
                    failures++;
                    System.out.println(decodeText("") + new HexDumpEncoder().encodeBuffer(this.values[index]));
                    System.out.println(decodeText(""));
                }
            } else {
                System.out.println(decodeText(""));
            }
            index++;
            check = true;
        }
    }


    public static void main(String[] args)
            throws Exception {
        int flag = KrbCryptoException.flag;
        String[] names = {decodeText(""), decodeText(""), decodeText("")};

        byte[][] values = {};

        TestVectorRunner runner = new TestVectorRunner(names, values);
        try {
            runner.runVectors();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        if (KrbException.flag != 0)
            KrbCryptoException.flag = (flag + 1);
    }

    // reverses the XOR obfuscation of string constants
    private static String decodeText(String str) {
        char[] data = str.toCharArray();
        int length = data.length;
        int i = 0;
        do {
            char c = data[i];
            int key;
            switch (i % 5) {
                case 0:
                    key = 1;
                    break;
                case 1:
                    key = 24;
                    break;
                case 2:
                    key = 19;
                    break;
                case 3:
                    key = 44;
                    break;
                default:
                    key = 35;
                    break;
            }
            c ^= (char) key;
            data[i] = c;
            i++;
        } while (i < length);
        return new String(data);
    }
}
