/*
 * Expands a list of class path URLs into the full class path. Each URL is kept, and each local jar
 * among them also pulls in, depth first, the jars that its manifest Class-Path names. The set
 * keeps the order in which URLs were first seen and drops repeats.
 */
package no.dravivio.common;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Resolves the full class path: the given URLs and, for each jar among them, the jars that its
 * manifest's Class-Path names, relative to that jar.
 */
public class ClasspathResolver {

    public static URL[] getClasspath(URL[] loaderUrls) throws IOException {
        Set<URL> result = new LinkedHashSet<URL>();
        for (URL url : loaderUrls) {
            add(url, result);
        }
        return result.toArray(new URL[result.size()]);
    }

    private static void add(URL url, Set<URL> result) throws IOException {
        // Because result.add returns false for a URL already seen, repeats and manifest cycles
        // stop here. Only existing local .jar files are opened.
        if (!result.add(url) || !"file".equals(url.getProtocol()) || !url.getPath().endsWith(".jar")) {
            return;
        }
        File file = new File(url.getPath());
        if (!file.isFile()) {
            return;
        }
        try (JarFile jar = new JarFile(file)) {
            Manifest manifest = jar.getManifest();
            String classPath = manifest == null ? null : manifest.getMainAttributes().getValue("Class-Path");
            if (classPath != null) {
                for (StringTokenizer st = new StringTokenizer(classPath); st.hasMoreTokens();) {
                    // Each space-separated entry is resolved against the jar's URL, so
                    // file:/app/lib/a.jar with the entry b.jar gives file:/app/lib/b.jar.
                    add(new URL(url, st.nextToken()), result);
                }
            }
        }
    }
}
