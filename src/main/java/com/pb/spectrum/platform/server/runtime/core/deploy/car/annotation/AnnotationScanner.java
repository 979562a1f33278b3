/*
 * Finds the classes in directories and .jar or .car archives that carry a given annotation. Each
 * .class file's bytecode is read with Javassist without loading the class, and its runtime-visible
 * annotations are checked by the annotation's name. Only matching classes get a dotted class name
 * and are loaded through the supplied class loader. findAnnotatedClasses walks the URLs in order,
 * scanURL sends each one to directory or archive scanning, and IOException or
 * ClassNotFoundException comes back wrapped in ScannerException.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car.annotation;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javassist.bytecode.AnnotationsAttribute;
import javassist.bytecode.ClassFile;

/**
 * Scans the contents of a .car or .jar file or a class directory and identifies all classes that have been annotated
 * with a given annotation.
 *
 */
public class AnnotationScanner {
    private static final String CLASS_EXTENSION = ".class";

    private List<URL> urls;
    private ClassLoader classLoader;

    public AnnotationScanner(List<URL> urls, ClassLoader classLoader) {
        this.urls = urls;
        this.classLoader = classLoader;
    }

    /**
     * Results merge into one HashSet, so a class found under two URLs appears once, and an empty
     * URL list gives an empty set. The first failure stops the whole scan and discards the classes
     * found so far.
     */
    public Set<Class<?>> findAnnotatedClasses(Class<? extends Annotation> annotation) throws ScannerException {
        try {
            Set<Class<?>> annotatedClasses = new HashSet<Class<?>>();

            for (URL url : urls) {
                Set<Class<?>> foundClasses = scanURL(url, annotation);
                annotatedClasses.addAll(foundClasses);
            }

            return annotatedClasses;
        } catch (IOException ioe) {
            throw new ScannerException(ioe);
        } catch (ClassNotFoundException cnfe) {
            throw new ScannerException(cnfe);
        }
    }

    private Set<Class<?>> scanURL(URL url, Class<? extends Annotation> annotation)
            throws IOException, ClassNotFoundException {
        File file;
        try {
            // toURI decodes escapes such as %20 in the path. If the URL is not a valid file URI,
            // the raw path from getFile is used instead.
            file = new File(url.toURI());
        } catch (URISyntaxException | IllegalArgumentException e) {
            file = new File(url.getFile());
        }

        if (file.isDirectory()) {
            return scanDirectory(file, file, annotation);
        } else if (file.getName().endsWith(".jar") ||
                file.getName().endsWith(".car")) {
            return scanJarFile(file, annotation);
        }

        // A URL that is neither a directory nor a name ending in .jar or .car, including a missing
        // path, ends up here, and findAnnotatedClasses does not wrap this exception.
        throw new IllegalArgumentException("Unable to scan url: " + url);
    }

    /**
     * originalDir stays the scan root through the recursion, so class names are always computed
     * relative to it.
     */
    private Set<Class<?>> scanDirectory(File dir, File originalDir, Class<? extends Annotation> annotation)
            throws IOException, ClassNotFoundException {
        Set<Class<?>> classes = new HashSet<Class<?>>();
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                classes.addAll(scanDirectory(file, originalDir, annotation));
            } else if (!file.isFile() ||
                    file.getName().endsWith(CLASS_EXTENSION)) {
                boolean annotated;
                try (InputStream inputStream = new FileInputStream(file)) {
                    annotated = isAnnotated(inputStream, annotation);
                }
                if (annotated) {
                    String className = convertPathToClassName(file.getPath(), originalDir.getPath());
                    Class annotatedClass = loadClass(className);
                    classes.add(annotatedClass);
                }
            }
        }

        return classes;
    }

    /**
     * Cuts off baseDir plus one separator character. For example, path /out/com/x/A.class with
     * base /out gives com/x/A.class, which becomes com.x.A. This expects path to start with
     * baseDir.
     */
    private String convertPathToClassName(String path, String baseDir) {
        String fileName = path.substring(baseDir.length() + 1, path.length());
        return convertToClassName(fileName);
    }

    private Set<Class<?>> scanJarFile(File jarFile, Class<? extends Annotation> annotation)
            throws IOException, ClassNotFoundException {
        Set<Class<?>> classes = new HashSet<Class<?>>();

        ZipFile jar = null;
        try {
            // The finally block closes the archive even when parsing or class loading throws.
            jar = new ZipFile(jarFile);
            for (Enumeration entries = jar.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                String name = entry.getName();

                if (!entry.isDirectory() &&
                        name.endsWith(CLASS_EXTENSION)) {
                    InputStream inputStream = jar.getInputStream(entry);
                    if (isAnnotated(inputStream, annotation)) {
                        // Zip entry names use '/', so com/x/A.class becomes com.x.A.
                        String className = convertToClassName(entry.getName());
                        Class annotatedClass = loadClass(className);
                        classes.add(annotatedClass);
                    }
                }
            }
        } finally {
            if (jar != null) {
                jar.close();
            }
        }

        return classes;
    }

    /**
     * Drops the six-character .class suffix and turns both '/' and '\' into dots, so directory
     * paths from either separator style work. The input must end with .class.
     */
    private String convertToClassName(String entry) {
        entry = entry.substring(0, entry.length() - CLASS_EXTENSION.length());
        entry = entry.replace('/', '.');
        entry = entry.replace('\\', '.');
        return entry;
    }

    private boolean isAnnotated(InputStream inputStream, Class<? extends Annotation> annotation) throws IOException {
        // Parsing the bytes does not define the class, so classes without the annotation are never
        // loaded or initialized.
        ClassFile classFile = new ClassFile(new DataInputStream(inputStream));
        // Only the class-level RuntimeVisibleAnnotations attribute is read, so annotations with
        // CLASS retention or on members are not seen. The match compares fully qualified names.
        AnnotationsAttribute annotationsAttribute = (AnnotationsAttribute) classFile.getAttribute
                (AnnotationsAttribute.visibleTag);

        if (annotationsAttribute != null) {
            return annotationsAttribute.getAnnotation(annotation.getName()) != null;
        }

        return false;
    }

    /**
     * The constructor's class loader must be able to reach every scanned location, or a
     * ClassNotFoundException is thrown.
     */
    private Class loadClass(String className) throws ClassNotFoundException {
        return classLoader.loadClass(className);
    }
}
