/*
 * Calls Security.getProviders(), then passes every argument unchanged to KeyTool.main.
 */
package com.ibm.security.tools;

import com.ibm.crypto.tools.KeyTool;

import java.security.Security;

public class keytool
{
    public static void main(
    String args[])
    {
        Security.getProviders();
        KeyTool.main(args);
    }
}
