/*
 * Stand-in for com.ibm.misc.Debug, outside code that this project calls but does not hold: trace
 * output for the components named in the java.security.debug property ("all" for every one),
 * written to System.err. getInstance returns null for a component that is not named, and the
 * callers then trace nothing.
 */
package com.ibm.misc;

public class Debug
{
    private final String name;

    private Debug(String name)
    {
        this.name = name;
    }

    public static Debug getInstance(String name)
    {
        String option = System.getProperty("java.security.debug");
        if (option == null)
            return null;
        option = option.toLowerCase();
        return option.indexOf("all") >= 0 || option.indexOf(name.toLowerCase()) >= 0 ? new Debug(name) : null;
    }

    private void out(String className, String method, String what)
    {
        System.err.println(name + ": " + className + "." + method + " " + what);
    }

    public void entry(long type, String className, String method, Object... args)
    {
        StringBuffer sb = new StringBuffer("entry");
        for (int i = 0; i < args.length; i++)
            sb.append(i == 0 ? " " : ", ").append(args[i]);
        out(className, method, sb.toString());
    }

    public void exit(long type, String className, String method)
    {
        out(className, method, "exit");
    }

    public void exit(long type, String className, String method, Object result)
    {
        out(className, method, "exit " + result);
    }

    public void text(long type, String className, String method, String text)
    {
        out(className, method, text);
    }

    public void exception(long type, String className, String method, Throwable t)
    {
        out(className, method, "exception " + t);
    }
}
