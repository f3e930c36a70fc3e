/*
 * Supplies URL stream handlers by joining a decoded package prefix, the protocol and a decoded
 * suffix into a class name, then loading and instantiating that class reflectively. Each call
 * creates a new handler instance. The three caught failures are printed and end in an
 * InternalError, so the method never returns null.
 */
package com.ibm.jsse;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

class StreamHandlerFactory implements URLStreamHandlerFactory
{
    /**
     * Decoded once, when the class is initialised, and shared by every call.
     */
    private static String handlerPackage = decode("");

    private StreamHandlerFactory()
    {
    }

    public URLStreamHandler createURLStreamHandler(String protocol)
    {
        String className = (new StringBuffer()).append(handlerPackage).append("").append(protocol).append(decode("")).toString();
        try
        {
            // The class needs an accessible no-argument constructor; a loaded class that is not a
            // URLStreamHandler fails the cast with a ClassCastException, which is not caught here.
            return (URLStreamHandler)Class.forName(className).newInstance();
        }
        catch(ClassNotFoundException e)
        {
            e.printStackTrace();
        }
        catch(InstantiationException e)
        {
            e.printStackTrace();
        }
        catch(IllegalAccessException e)
        {
            e.printStackTrace();
        }
        // Reached only after one of the three caught exceptions has been printed; the message
        // names the requested protocol.
        throw new InternalError((new StringBuffer()).append(decode("")).append(protocol).append(decode("")).toString());
    }

    /**
     * Ignores its argument and only delegates to the private constructor.
     */
    StreamHandlerFactory(DirLoaderAction dirloaderaction)
    {
        this();
    }

    // XORs each character with a key that repeats every five positions
    private static String decode(String input)
    {
        char chars[] = input.toCharArray();
        int length = chars.length;
        int pos = 0;
        // Here the flag is set back to 1 after the inner loop rather than inside it, giving the
        // same alternation of one bounds check and one transformed character.
        int checkEnd = length > 1 ? 1 : 0;
        do
        {
            if(checkEnd == 0)
            {
                char target[] = chars;
                int index = pos;
                do
                {
                    char current = target[index];
                    char key;
                    switch(pos % 5)
                    {
                    case 0:
                        key = '\037';
                        break;

                    case 1:
                        key = 't';
                        break;

                    case 2:
                        key = '\003';
                        break;

                    case 3:
                        key = '\025';
                        break;

                    default:
                        key = '}';
                        break;
                    }
                    target[index] = (char)(current ^ key);
                    pos++;
                    if(length != 0)
                        break;
                    target = chars;
                    index = length;
                } while(true);
                checkEnd = 1;
            } else
            {
                if(pos >= length)
                    return new String(chars);
                checkEnd = 0;
            }
        } while(true);
    }
}
