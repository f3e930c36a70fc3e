/*
 * Stand-in for com.ibm.crypto.tools.KeyTool, the outside key and certificate management tool
 * that com.ibm.security.tools.keytool hands its arguments to: it runs the JDK's own keytool with
 * the same arguments, and exits with its status when that is not 0.
 */
package com.ibm.crypto.tools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class KeyTool
{
    public static void main(String[] args)
    {
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool");
        command.addAll(Arrays.asList(args));
        int status;
        try
        {
            status = new ProcessBuilder(command).inheritIO().start().waitFor();
        }
        catch (IOException | InterruptedException e)
        {
            System.err.println("keytool: " + e);
            status = 1;
        }
        if (status != 0)
            System.exit(status);
    }
}
