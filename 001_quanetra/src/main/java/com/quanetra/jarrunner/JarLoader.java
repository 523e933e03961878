/*
 * Loads a jar from one URL, checks its signature and runs its entry point. getMainClassName comes
 * first: it opens the jar, records whether JarVerifier accepts it and returns the manifest
 * Main-Class. It leaves the caller to check isVerified. invokeClass then loads that class through
 * this loader and calls a public static run(String[]) if it finds one, otherwise main(String[]).
 */
package com.quanetra.jarrunner;

import com.quanetra.commons.Logger;
import com.quanetra.commons.LoggerFactory;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.Attributes;

public class JarLoader extends URLClassLoader
{
    private final Logger logger = LoggerFactory.getLogger(JarLoader.class);
    private URL url;
    /**
     * Stays false until getMainClassName has run a verification that succeeds.
     */
    private boolean verified = false;

    public JarLoader(URL url)
    {
        super(new URL[] {url});
        this.url = url;
    }

    public boolean isVerified()
    {
        return verified;
    }

    public String getMainClassName() throws IOException
    {
        logger.debug("Loading in the jar and verifying it");

        // A jar: URL of the form jar:<url>!/ gives access to the archive itself and its manifest.
        URL u = new URL("jar", "",  url + "!/");
        JarURLConnection uc = (JarURLConnection)u.openConnection();

        // verify the jar
        JarVerifier jv = new JarVerifier(uc.getJarFile());
        // The verdict is only stored; the main class name is returned either way.
        verified = jv.verify();

        if (verified == false)
        {
            logger.warn("Jar is invalid");
        }

        Attributes attr = uc.getMainAttributes();
        // Null when the jar has no manifest, or when the manifest names no Main-Class.
        return attr != null ? attr.getValue(Attributes.Name.MAIN_CLASS) : null;
    }

    public void invokeClass(String name, String[] args)
            throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException
    {
        // main is tried only when invokeRun returns false: run is missing, not public and static,
        // or not accessible.
        if (!invokeRun(name, args))
        {
            invokeMain(name, args);
        }
    }

    private boolean invokeRun(String name, String[] args) throws ClassNotFoundException, InvocationTargetException
    {
        logger.debug("Invoking the run class for the jar");

        Class c = loadClass(name);
        Method method = null;

        try
        {
            // getMethod finds only public methods, here one taking a single String[] parameter.
            method = c.getMethod("run", new Class[] {args.getClass()});
        }
        catch (NoSuchMethodException ex)
        {
            return false;
        }

        method.setAccessible(true);
        int m = method.getModifiers();

        if (!Modifier.isStatic(m) || !Modifier.isPublic(m))
        {
            return false;
        }

        try
        {
            logger.debug("Calling the Jars run class");
            // The target is null because the method is static; an exception thrown inside run
            // reaches the caller as InvocationTargetException.
            Object ret = method.invoke(null, new Object[] {args});

            // a non-zero Integer result from run means the jar failed
            if (ret != null && ret instanceof Integer && ((Integer)ret).intValue() != 0)
            {
                // IllegalStateException is unchecked, so it passes out of invokeClass beyond the
                // declared exceptions, and main is not tried after it.
                throw new IllegalStateException();
            }
            logger.info("Completed execution of jar " + url);

            return true;
        }
        catch (IllegalAccessException e)
        {
            // do nothing yet
        }

        return false;
    }

    private void invokeMain(String name, String[] args)
            throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException
    {
        logger.debug("Invoking the main class for the jar");

        Class c = loadClass(name);
        // Unlike a missing run, a missing main is not a fallback case and is thrown to the caller.
        Method method = c.getMethod("main", new Class[] {args.getClass()}); // can raise NoSuchMethodException

        method.setAccessible(true);
        int m = method.getModifiers();

        if (!Modifier.isStatic(m) || !Modifier.isPublic(m))
        {
            throw new NoSuchMethodException("method in class " + name + " does not exist");
        }

        try
        {
            logger.debug("Calling the Jars main class");
            method.invoke(null, new Object[] {args});
            logger.info("Completed execution of jar " + url);
        }
        catch (IllegalAccessException e)
        {
            // do nothing
        }
    }
}
