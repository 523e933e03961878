/*
 * Gathers version information into one FluidObject: the root release version, the kernel version
 * from /proc/version, UI package versions from release files under the HTTP directory, the core
 * version property, and versions reported back for an "_about.get" request. getPackagesNode
 * creates a fresh MessageSender, runs the steps in a fixed order and stops the sender at the end.
 * getReleaseInfo uses that sender, so it only works while getPackagesNode is running.
 */
package com.quanetra.core;

import com.quanetra.commons.ClientId;
import com.quanetra.commons.Fcml;
import com.quanetra.commons.FluidObject;
import com.quanetra.commons.IOUtils;
import com.quanetra.commons.MethodId;
import com.quanetra.commons.ObjectId;
import com.quanetra.commons.Pipe;
import com.quanetra.commons.XmlNode;
import com.quanetra.config.MessageSender;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Random;

/**
 * Mechanism for obtaining the set of installed packages and their versions.
 */
public class InstalledPackagesFetcher {

    // - Members ---------------------------------------------------------------------------------

    /**
     * Communications pipe.
     */
    private Pipe pipe;

    /**
     * Set at the start of each getPackagesNode call and stopped at its end.
     */
    private MessageSender sender;

    /**
     * Supplies the random tracer that pairs "_about.get" replies with the request that caused
     * them.
     */
    private java.util.Random rand;

    // - Public instance methods -----------------------------------------------------------------

    public FluidObject getPackagesNode() {
        // The node's ID pairs this pipe's ID with a fixed name, so every call builds a node with
        // the same ID.
        FluidObject packagesNode =
            new FluidObject(new ObjectId(pipe.getId(), "_installed_packages"));

        sender = new MessageSender("pkfetch");
        
        // Get the root version.
        getRootVersion(packagesNode);

        // Get the kernel version.
        getKernelVersion(packagesNode);

        // Get the versions of the UI HTML packages.
        getVersionsOfInstalledPackages(packagesNode);

        // Reached only after getReleaseInfo has finished its polling window, so no replies are
        // still expected.
        sender.stop();
        
        return packagesNode;
    }

    /**
     * Read the "<i>http-dir</i>/release" files to obtain the versions of the installed packages.
     */
    private void getVersionsOfInstalledPackages(XmlNode packagesNode) {
        // Release files are scanned only on Linux; the core version and the "_about.get" results
        // are added on every platform.
        if (IOUtils.isLinux()) {
            File httpDir = new File(System.getProperty("core.http.dir"));
            File releaseFile;

            // listFiles returns null when the directory is missing or unreadable, and then no UI
            // versions are added.
            File[] files = httpDir.listFiles();

            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        // Only direct subdirectories that hold a file named "release" count, e.g.
                        // <http-dir>/ui/release; nested or top-level files are ignored.
                        releaseFile = new File(files[i].getPath() + "/release");
                        if (releaseFile.exists()) {
                            readUIVersion(releaseFile, packagesNode);
                        }
                    }
                }
            }
        }

        // Add the core version to the output.
        String coreVersion = System.getProperty("fluid.core.version");
        // If the property is unset, coreVersion is null and every "_about.get" reply with a
        // version is recorded.
        packagesNode.putAttribute("core", coreVersion);

        getReleaseInfo(packagesNode, coreVersion);
    }

    private void getReleaseInfo(XmlNode packagesNode, String coreVersion) {
        MethodId getReleaseMethod = new MethodId("_about.get");
        ClientId senderId = sender.getId();
        // A new tracer per call keeps replies to an earlier request from being counted for this
        // one.
        String tracer = String.valueOf(rand.nextInt());
        Fcml out = new Fcml(senderId);
        out.putAttribute("_tracer", tracer);
        // The friendly name goes on the result node, not on the outgoing request.
        packagesNode.putAttribute("friendly_name", "About");
        FluidObject methodObj = new FluidObject(getReleaseMethod);
        out.addChild(methodObj);
        sender.doSendMessage(out);
        
        // Poll for responses for half a second.
        long until = System.currentTimeMillis() + 500;
        // Keeps polling for the full 500 ms even after a reply arrives, so replies from several
        // responders can be collected; each call is given 10 as its wait.
        while (System.currentTimeMillis() < until) {
            XmlNode resp = sender.getResponseWithTracer("_tracer", tracer, 10);
            if (resp != null) {
                Collection fos = resp.getChildren();
                FluidObject fluidObj = null;
                if (fos.size() > 0) {
                    fluidObj = (FluidObject) fos.iterator().next();
                    String aboutVer = fluidObj.getAttributeValue("version");
                    // A reply reporting the same version as the core is skipped; otherwise it is
                    // stored under the replier's client name, e.g. client "media" reporting "2.1"
                    // gives attribute media="2.1".
                    if (aboutVer != null && !aboutVer.equals(coreVersion)) {
                        packagesNode.putAttribute(fluidObj.getId().getClient(), aboutVer);
                    }
                }
            }
        }
    }

    /**
     * Reads a release file made of lines such as VERSION="1.4" and PACKAGE="ui" and records one
     * attribute mapping the package name to its version.
     */
    protected void readUIVersion(File file, XmlNode rootNode) {
        String line;
        String packageVersion = null;
        String packageName = null;

        BufferedReader reader;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
        }
        catch (FileNotFoundException ex) {
            // A file that cannot be opened is skipped without any attribute or log entry.
            return;
        }

        try {
            while ((line = reader.readLine()) != null) {
                // substring(9, length-1) drops the 8-character key with '=' and the opening quote,
                // then the closing quote: for VERSION="1.4" (length 13) it gives indices 9 to 11,
                // "1.4". The line is assumed to be at least 10 characters long.
                if (line.startsWith("VERSION")) {
                    // remove "VERSION"
                    packageVersion = line.substring(9, line.length() - 1);
                }
                else if (line.startsWith("PACKAGE")) {
                    // remove "PACKAGE"
                    packageName = line.substring(9, line.length() - 1);
                }
            }
        }
        catch (IOException ex) {
            /* empty */
        }
        finally {
            try {
                reader.close();
            }
            catch (IOException ex) {
                /* empty */
            }
        }

        // Both keys must appear; if a key occurs more than once, its last value wins.
        if (packageName != null && packageVersion != null) {
            rootNode.putAttribute(packageName, packageVersion);
        }
    }

    /**
     * Takes the third space-separated word of the first line, e.g. "Linux version 5.15.0 ..."
     * gives kernel="5.15.0"; on any failure it prints a message and adds no attribute.
     */
    private void getKernelVersion(XmlNode packagesNode) {
        FileReader fileReader = null;

        try {
            fileReader = new FileReader("/proc/version");
            BufferedReader bufferedReader;

            bufferedReader = new BufferedReader(fileReader);
            String firstLine = bufferedReader.readLine();

            if (firstLine != null) {
                String split[] = firstLine.split(" ");
                if (split.length >= 3) {
                    String version = split[2].trim();
                    packagesNode.putAttribute("kernel", version);
                }
                else {
                    System.out.println("getKernelVersion - Unable to parse version file!!");
                }
            }
            else {
                System.out.println("getKernelVersion - Unable to read version file!!");
            }
        }
        catch (FileNotFoundException ex) {
            System.out.println("getKernelVersion - fileNotFoundException " + ex);
        }
        catch (IOException ex) {
            System.out.println("getKernelVersion - IOException " + ex);
        }
        finally {
            // Closing the FileReader is enough, since the BufferedReader only wraps it.
            try {
                if (fileReader != null) {
                    fileReader.close();
                }
            }
            catch (IOException ex) {
                /* empty */
            }
        }
    }

    private void getRootVersion(XmlNode packagesNode) {
        // When no release node is returned, the "root" attribute is left out.
        FluidObject releaseNode = FcmlCore.getReleaseNode(pipe.getId());
        if (releaseNode != null) {
            packagesNode.putAttribute("root",
                                      releaseNode.getAttributeValue("version"));
        }
    }

    // - Constructors ----------------------------------------------------------------------------

    public InstalledPackagesFetcher(Pipe pipe) {
        this.pipe = pipe;
        rand = new Random();
    }
}
