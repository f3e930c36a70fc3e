/*
 * A command-line tool that adds, deletes or lists principal entries in a Kerberos key table. main
 * first turns the arguments into a mode, an optional keytab path, a principal and an optional
 * password, all kept in instance fields. It then loads or creates the KeyTab. Finally it
 * dispatches to one action method, which reads those same fields. Any user-facing text is produced
 * by xorString, and most failures end the process through System.exit: status 1 for errors, 0 for
 * usage or an early stop.
 */
package com.ibm.security.krb5.internal.tools;

import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;
import com.ibm.security.krb5.internal.ktab.KeyTab;
import com.ibm.security.krb5.internal.ktab.KeyTabEntry;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Ktab is a commandline tool to manage the key table and contains methods
 * to add, delete or list principals/keys in the keytab file.
 * @see KeyTab
 */
public class Ktab {

    /**
     * Set by main before any action method runs; the action methods assume it is non-null.
     */
    KeyTab keyTab;
    // add=a; delete=d; list=l;
    char mode;
    /**
     * When null, main uses the default table from KeyTab.getInstance() instead of a named file.
     */
    String keytabFile;
    String principal;
    /**
     * Only used when adding; a null value makes addPrincipal prompt for the password on standard
     * input.
     */
    String password;

    public static int flag;

	/**
	  * Main entry point for Ktab.
	  * @param args the command line arguments
	  */
    public static void main(String[] args) {
        Ktab tab = new Ktab();

        // With no arguments the tool lists entries. Otherwise mode stays '\0' unless an option
        // sets it, and the switch below then prints usage.
        if (args == null || args.length == 0)
            tab.mode = 'l';
        else
            tab.parseArgs(args);

        try {
            // With no named file, only add mode may create a missing default table; any other mode
            // prints a message and exits 0.
            if (tab.keytabFile == null) {
                tab.keyTab = KeyTab.getInstance();
                if (tab.keyTab == null) {
                    if (tab.mode == 'a')
                        tab.keyTab = KeyTab.create();
                    else {
                        System.out.println(xorString(""));
                        System.exit(0);
                    }
                }
            } else {
                // For a named file, delete and list require the file to exist already. Add mode
                // tries to load it and falls back to creating it when loading yields null.
                if (tab.mode != 'a') {
                    File kt = new File(tab.keytabFile);
                    if (kt.exists())
                        tab.keyTab = KeyTab.getInstance(tab.keytabFile);
                    else {
                        System.out.println(xorString("")+tab.keytabFile+xorString(""));
                        System.exit(0);
                    }
                } else tab.keyTab = KeyTab.getInstance(tab.keytabFile);
                if (tab.keyTab == null)
                    tab.keyTab = KeyTab.create(tab.keytabFile);
            }
        } catch (RealmException re) {
            System.err.println(xorString(""));
            System.exit(1);
        } catch (IOException ioe) {
            System.err.println(xorString(""));
            System.exit(1);
        }

        // The dispatch runs only after keyTab has been set, because every action method uses it.
        switch (tab.mode) {
        case 'a':
            tab.addPrincipal();
            break;
        case 'd':
            tab.deletePrincipal();
            break;
        case 'l':
            tab.listEntries();
            break;
        default:
            tab.printUsage();
            System.exit(0);
        }
    }

    // parse all input arguments
    void parseArgs(String[] args) {
        for (int i = 0; i < args.length; i++) {
            // Only two-character arguments are treated as options; any other argument is skipped.
            Character currC = null;
            if (args[i].length() == 2 && args[i].startsWith(""))
                currC = new Character(args[i].charAt(1));
            if (currC == null) continue;

            switch (currC.charValue()) {
            case 'A':
            case 'a':
                mode = 'a';
                i++;
                /* check for principal */
                if ((i >= args.length) || args[i].startsWith("")) {
                    System.out.println(xorString(""));
                    printUsage();
                    System.exit(0);
                }
                // The principal is taken from the argument after the option. If the argument after
                // that exists, it is consumed as the password and i moves past it.
                principal = args[i];
                /* optional password */
                if ((i+1 >= args.length) || args[i+1].startsWith(""))
                    password = null;
                else {
                    password = args[i+1];
                    i++;
                }
                break;
            case 'D':
            case 'd':
                mode = 'd';
                i++;
                /* check for principal */
                if ((i >= args.length) || args[i].startsWith("")) {
                    System.out.println(xorString(""));
                    printUsage();
                    System.exit(0);
                }
                principal = args[i];
                break;
            case 'L':
            case 'l':
                mode = 'l';
                break;
            case 'K':
            case 'k':
                i++;
                /* check for keytab name */
                if ((i >= args.length) || args[i].startsWith("")) {
                    System.out.println(xorString(""));
                    printUsage();
                    System.exit(0);
                }
                // strip a five character prefix from the keytab name
                if (args[i].length() >= 5 && args[i].substring(0, 5).equalsIgnoreCase(xorString("")))
                    keytabFile = args[i].substring(5);
                else keytabFile = args[i];
                break;
            // Any unknown two-character option prints usage and exits immediately, so later
            // arguments are never read.
            default:
                printUsage();
                System.exit(0);
            }
        }
    }

    /**
     * The entry is added and saved in one pass. Both the parse failure and the save failure exit
     * with status 1, leaving no partial success message.
     */
    void addPrincipal() {

        PrincipalName pName = null;
        try {
            pName = new PrincipalName(principal);
            // A principal given without a realm takes the default realm from Config.
            if (pName.getRealm() == null)
                pName.setRealm(Config.getInstance().getDefaultRealm());
        } catch (KrbException ke) {
            System.err.println(xorString("")+principal+xorString(""));
            System.exit(1);
        }
        try {
            if (password == null) {
                // The password is read as one line of standard input, and it is not masked.
                BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
                System.out.println(xorString("") + pName.toString() + "");
                System.out.flush();
                password = reader.readLine();
            }
        } catch (IOException ioe) {
            System.err.println(xorString(""));
            System.exit(1);
        }
        try {
            // save() follows addEntry() so that the stored table includes the new key.
            keyTab.addEntry(pName, password);
            keyTab.save();
        } catch (KrbCryptoException e) {
            System.err.println(xorString("")+principal+xorString(""));
            System.exit(1);
        } catch (IOException ioe) {
            System.err.println(xorString(""));
            System.exit(1);
        }
        System.out.println(xorString(""));
        System.out.println(xorString("")+principal+xorString("")+KeyTab.tabName());
    }

    void listEntries() {

        System.out.println(xorString("") + KeyTab.tabName());

        // A null array and an empty array both print a single message and return without the
        // header.
        KeyTabEntry[] entries = keyTab.getEntries();

        if (entries == null) {
            System.out.println(xorString(""));
            return;
        }

        if (entries.length <= 0)
        {
            System.out.println(xorString(""));
            return;
        }
        System.out.println(xorString(""));
        for (int i=0; i<entries.length; i++) {
            int kvno = entries[i].getKey().getKeyVersionNumber();
            String pname = entries[i].getService().toString();

            // The separator is built once, from the first entry's principal name, and its loop
            // runs pname.length() + 9 times; for example, a 20-character name gives 29 iterations.
            if (i == 0) {
                StringBuffer separator = new StringBuffer();
                for (int j=0; j<11 + pname.length() - 2; j+=1)
                {
                    separator.append("");
                }
                System.out.println(separator.toString());
            }
            System.out.println(xorString("")+kvno+xorString("")+pname);
        }
    }

    /**
     * The user must confirm the deletion before the table changes. Any other answer, or end of
     * input, exits with status 0 and leaves the table untouched.
     */
    void deletePrincipal() {
        PrincipalName pName = null;

        try {
            pName = new PrincipalName(principal);
            if (pName.getRealm() == null)
                pName.setRealm(Config.getInstance().getDefaultRealm());

            BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));

            System.out.println(xorString("") + pName.toString() + xorString("")+KeyTab.tabName()+xorString(""));
            System.out.flush();

            String resp = reader.readLine();
            // A null response means standard input ended, and it is treated as a refusal.
            if (resp == null || !(resp.equalsIgnoreCase("") || resp.equalsIgnoreCase(xorString(""))))
                System.exit(0);
        } catch (KrbException ke) {
            System.err.println(xorString(""));
            System.exit(1);
        } catch (IOException ioe) {
            System.err.println(xorString(""));
            System.exit(1);
        }

        // pName is non-null here because every failure path above exits before reaching this line.
        keyTab.deleteEntry(pName);
        try {
            keyTab.save();
        } catch (IOException ioe) {
            System.err.println(xorString(""));
            System.exit(1);
        }
        System.out.println(xorString(""));
    }

    void printUsage() {
        System.out.println(xorString(""));
        System.out.println(xorString(""));
        System.out.println(xorString(""));
        System.out.println(xorString(""));
        System.out.println(xorString(""));
        System.out.println(xorString(""));
    }

    /**
     * For messages of two or more characters, each char at index i is XORed with one of five fixed
     * values chosen by i % 5; for example, index 7 gives 7 % 5 = 2, so it is XORed with 'P'.
     * Because XOR undoes itself, applying the function twice returns the input. Strings of length
     * 0 or 1 are returned unchanged.
     */
    private static String xorString(String message) {
        char[] b = message.toCharArray();
        if (b.length>1) for(int i=0; i<b.length; i++) {
        switch(i%5) {  
                case 0: b[i] = (char) (b[i] ^ 'p'); break;  
                case 1: b[i] = (char) (b[i] ^ 4); break;
                case 2: b[i] = (char) (b[i] ^ 'P'); break;
                case 3: b[i] = (char) (b[i] ^ 69); break;
                default: b[i] = (char) (b[i] ^ '['); break;
        } 
        }
        return new String(b);
    }
}
