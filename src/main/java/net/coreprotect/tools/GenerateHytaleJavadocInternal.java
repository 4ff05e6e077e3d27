/*
 * Builds a Markdown API reference from the server JAR by loading its classes and reading their
 * members through reflection. main opens the JAR twice: once as a URLClassLoader to load classes,
 * and once as a JarFile to list their entries. loadRelevantClasses filters those entries down to a
 * sorted list of classes, groupByCategory buckets them with categorize, and
 * generateConsolidatedDoc writes each bucket in a fixed order through generateClassDoc, which uses
 * formatType for every type name. All reflection runs inside both try blocks, so the loader is
 * still open when member lookups resolve the types those members refer to.
 */
package net.coreprotect.tools;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

/**
 * Generates documentation from the Hytale HytaleServer.jar.
 * Extracts the public and protected fields, constructors and methods of classes
 * relevant to plugin development, grouped by category, into a Markdown file.
 * 
 * Usage: Run the main method; the JAR is read from the local Hytale install path.
 */
public final class GenerateHytaleJavadocInternal {

    /**
     * A fixed location under the user's home directory; main ignores args, so reading a JAR
     * elsewhere means editing this constant.
     */
    private static final String HYTALE_JAR = 
        System.getProperty("user.home") + "/Library/Application Support/Hytale/install/release/package/game/latest/Server/HytaleServer.jar";
    
    /**
     * Relative, so it resolves against the working directory, and main creates its parent
     * directory before writing.
     */
    private static final String OUTPUT_FILE = "target/hytale-api-internal.md";
    /**
     * Dotted form, which loadRelevantClasses turns into slash form to match JAR entry names and
     * also checks against the loaded class's package.
     */
    private static final String PACKAGE_PREFIX = "com.hypixel.hytale";
    
    // Packages/classes that are relevant for plugin development
    private static final Set<String> RELEVANT_PACKAGES = Set.of(
        "com.hypixel.hytale.server.core.plugin",
        "com.hypixel.hytale.server.core.command",
        "com.hypixel.hytale.server.core.event",
        "com.hypixel.hytale.server.core.entity",
        "com.hypixel.hytale.server.core.block",
        "com.hypixel.hytale.server.core.receiver",
        "com.hypixel.hytale.server.core.permissions",
        "com.hypixel.hytale.server.core.task",
        "com.hypixel.hytale.event",
        "com.hypixel.hytale.protocol",
        "com.hypixel.hytale.math.vector"
    );
    
    // Specific class names that are important
    private static final Set<String> RELEVANT_CLASS_NAMES = Set.of(
        "JavaPlugin", "PluginBase", "EventRegistry", "CommandRegistry", "TaskRegistry",
        "CommandSender", "AbstractCommand", "CommandContext", "CommandManager",
        "Player", "PlayerEvent", "PlayerInteractEvent",
        "BreakBlockEvent", "UseBlockEvent", "DamageBlockEvent",
        "Message", "FormattedMessage", "ServerMessage", "ChatMessage",
        "Vector3i", "InteractionType", "InteractionContext",
        "HytaleLogger", "IMessageReceiver", "PermissionHolder"
    );

    /**
     * Exits with status 1 when the JAR is missing, before any directory or file is created.
     */
    public static void main(String[] args) throws Exception {
        File jarFile = new File(HYTALE_JAR);
        if (!jarFile.exists()) {
            System.err.println("Error: HytaleServer.jar not found at: " + HYTALE_JAR);
            System.exit(1);
        }

        Path outputPath = Paths.get(OUTPUT_FILE);
        // getParent is non-null only because OUTPUT_FILE contains a directory part; a bare file
        // name would make it null and this call would fail.
        Files.createDirectories(outputPath.getParent());

        System.out.println("Loading classes from: " + jarFile.getAbsolutePath());
        System.out.println("Output file: " + outputPath.toAbsolutePath());

        try (URLClassLoader classLoader = new URLClassLoader(
                new java.net.URL[]{jarFile.toURI().toURL()})) {
            
            // The class loader cannot enumerate its contents, so the same file is opened as a
            // JarFile just to list entry names.
            try (JarFile jar = new JarFile(jarFile)) {
                List<Class<?>> classes = loadRelevantClasses(jar, classLoader);
                System.out.println("Found " + classes.size() + " relevant classes");
                
                Map<String, List<Class<?>>> grouped = groupByCategory(classes);
                generateConsolidatedDoc(grouped, outputPath);
                
                System.out.println("Documentation generated at: " + outputPath.toAbsolutePath());
            }
        }
    }

    /**
     * An entry such as com/hypixel/hytale/server/core/command/CommandManager.class becomes
     * com.hypixel.hytale.server.core.command.CommandManager. Nested classes keep their $ form. Any
     * class that fails to load with an Exception or a LinkageError (a superclass missing from the
     * jar, say) is skipped, so the result can be smaller than the matching entry count. The list
     * comes back sorted by fully qualified name.
     */
    private static List<Class<?>> loadRelevantClasses(JarFile jar, ClassLoader classLoader) {
        List<Class<?>> classes = new ArrayList<>();
        
        jar.stream()
            .filter(entry -> entry.getName().endsWith(".class"))
            .filter(entry -> entry.getName().startsWith(PACKAGE_PREFIX.replace('.', '/')))
            .forEach(entry -> {
                try {
                    String className = entry.getName()
                        .replace('/', '.')
                        .replace(".class", "");
                    
                    // ClassLoader.loadClass loads without initializing, so static initializers of
                    // the scanned classes do not run here.
                    Class<?> clazz = classLoader.loadClass(className);
                    
                    // Filter to keep only relevant classes
                    if (clazz.getPackage() != null && 
                        clazz.getPackage().getName().startsWith(PACKAGE_PREFIX) &&
                        isRelevant(clazz)) {
                        classes.add(clazz);
                    }
                } catch (Exception | LinkageError ignored) {
                    // Skip classes that can't be loaded
                }
            });
        
        // Sort by name
        classes.sort(Comparator.comparing(Class::getName));
        return classes;
    }

    /**
     * A class passes either by its simple name appearing in RELEVANT_CLASS_NAMES, in any package,
     * or by sitting under one of RELEVANT_PACKAGES and containing one of the listed keywords. For
     * example, a class named ChunkListener in a subpackage of com.hypixel.hytale.event passes
     * through the package prefix plus the Listener keyword. Anonymous classes have an empty simple
     * name, so they never pass either test.
     */
    private static boolean isRelevant(Class<?> clazz) {
        // An absent package becomes an empty string, which matches no prefix in the loop below.
        String packageName = clazz.getPackage() != null ? clazz.getPackage().getName() : "";
        String simpleName = clazz.getSimpleName();
        
        // Check if it's a specific relevant class
        if (RELEVANT_CLASS_NAMES.contains(simpleName)) {
            return true;
        }
        
        // Check if it's in a relevant package and contains relevant keywords
        for (String relevantPackage : RELEVANT_PACKAGES) {
            // startsWith also admits subpackages, and any package whose name merely begins with
            // the same characters.
            if (packageName.startsWith(relevantPackage)) {
                if (simpleName.contains("Event") || 
                    simpleName.contains("Command") ||
                    simpleName.contains("Plugin") ||
                    simpleName.contains("Player") ||
                    simpleName.contains("Block") ||
                    simpleName.contains("Message") ||
                    simpleName.contains("Registry") ||
                    simpleName.contains("Manager") ||
                    simpleName.contains("Sender") ||
                    simpleName.contains("Listener")) {
                    return true;
                }
            }
        }
        
        return false;
    }

    /**
     * The HashMap's iteration order does not matter, because generateConsolidatedDoc reads the
     * categories by name in its own fixed order.
     */
    private static Map<String, List<Class<?>>> groupByCategory(List<Class<?>> classes) {
        Map<String, List<Class<?>>> grouped = new HashMap<>();
        
        for (Class<?> clazz : classes) {
            String category = categorize(clazz);
            grouped.computeIfAbsent(category, k -> new ArrayList<>()).add(clazz);
        }
        
        // Sort each category
        for (List<Class<?>> list : grouped.values()) {
            list.sort(Comparator.comparing(Class::getName));
        }
        
        return grouped;
    }

    /**
     * The first matching branch wins, so the order of these tests decides the category. A class
     * named PlayerCommand in an entity package lands in Commands, not Entities, because the
     * Command test comes first. A class InteractionType in package com.hypixel.hytale.protocol
     * fails every test before the Type check and lands in Blocks. Package checks use contains, so
     * com.hypixel.hytale.event matches the .event test.
     */
    private static String categorize(Class<?> clazz) {
        String name = clazz.getSimpleName();
        String packageName = clazz.getPackage() != null ? clazz.getPackage().getName() : "";
        
        if (packageName.contains(".plugin") || name.contains("Plugin")) {
            return "Plugin";
        } else if (packageName.contains(".command") || name.contains("Command")) {
            return "Commands";
        } else if (packageName.contains(".event") || name.contains("Event")) {
            return "Events";
        } else if (packageName.contains(".entity") && name.contains("Player")) {
            return "Entities";
        } else if (name.contains("Message") || name.contains("Receiver")) {
            return "Messaging";
        } else if (name.contains("Registry") || name.contains("Manager")) {
            return "Core Systems";
        } else if (packageName.contains(".math") || name.contains("Vector")) {
            return "Math/Geometry";
        } else if (name.contains("Block") || name.contains("Type")) {
            return "Blocks";
        } else {
            return "Other";
        }
    }

    /**
     * FileWriter replaces any existing file. Every string categorize can return must appear in
     * categoryOrder, otherwise classes in that category would be grouped but never written.
     */
    private static void generateConsolidatedDoc(Map<String, List<Class<?>>> grouped, Path outputPath) throws IOException {
        try (PrintWriter out = new PrintWriter(new FileWriter(outputPath.toFile()))) {
            out.println("# Hytale Server API - Internal Reference");
            out.println();
            out.println("> Generated from compiled HytaleServer.jar for AI/LLM reference");
            out.println("> Only includes classes relevant to plugin development");
            out.println();
            
            // Define order of categories
            String[] categoryOrder = {
                "Plugin", "Commands", "Events", "Entities", "Messaging", 
                "Core Systems", "Blocks", "Math/Geometry", "Other"
            };
            
            for (String category : categoryOrder) {
                List<Class<?>> classes = grouped.get(category);
                // Categories with no classes are skipped, so no empty heading is printed.
                if (classes == null || classes.isEmpty()) continue;
                
                out.println("## " + category);
                out.println();
                
                for (Class<?> clazz : classes) {
                    generateClassDoc(clazz, out);
                    out.println();
                }
            }
        }
    }

    /**
     * Each section after the header is printed only when it has content. Members come from the
     * getDeclared calls, so inherited fields and methods are not listed.
     */
    private static void generateClassDoc(Class<?> clazz, PrintWriter out) {
        String packageName = clazz.getPackage() != null ? clazz.getPackage().getName() : "";
        String simpleName = clazz.getSimpleName();
        String fullName = clazz.getName();
        
        out.println("### " + simpleName);
        out.println();
        out.println("**Package:** `" + packageName + "`");
        out.println();
        out.println("**Full Name:** `" + fullName + "`");
        out.println();
        
        // Interface modifiers include ABSTRACT, so an interface prints as Interface, Abstract,
        // Public. Annotation types also count as interfaces, and records fall through to Class.
        int modifiers = clazz.getModifiers();
        List<String> traits = new ArrayList<>();
        if (clazz.isInterface()) {
            traits.add("Interface");
        } else if (clazz.isEnum()) {
            traits.add("Enum");
        } else {
            traits.add("Class");
        }
        
        if (Modifier.isAbstract(modifiers)) {
            traits.add("Abstract");
        }
        if (Modifier.isPublic(modifiers)) {
            traits.add("Public");
        }
        
        out.println("**Type:** " + String.join(", ", traits));
        out.println();
        
        // Superclass
        if (clazz.getSuperclass() != null && clazz.getSuperclass() != Object.class) {
            // Interfaces and primitives have a null superclass, and Object is left out as implied,
            // so this line appears only for a real parent class.
            out.println("**Extends:** `" + clazz.getSuperclass().getName() + "`");
            out.println();
        }
        
        // Interfaces
        if (clazz.getInterfaces().length > 0) {
            // Only directly declared interfaces are listed, not the ones a superclass brings in.
            out.println("**Implements:** " + Arrays.stream(clazz.getInterfaces())
                .map(c -> "`" + c.getName() + "`")
                .collect(Collectors.joining(", ")));
            out.println();
        }
        
        // Fields (public or protected; static ones only if named like constants)
        Field[] fields = clazz.getDeclaredFields();
        // Public and protected instance fields are always kept, but a static field is kept only if
        // its name is already all upper case. For example, MAX_SIZE is kept and a static field
        // named logger is dropped.
        List<Field> publicFields = Arrays.stream(fields)
            .filter(f -> Modifier.isPublic(f.getModifiers()) || Modifier.isProtected(f.getModifiers()))
            .filter(f -> !Modifier.isStatic(f.getModifiers()) || f.getName().equals(f.getName().toUpperCase()))
            .collect(Collectors.toList());
        
        if (!publicFields.isEmpty()) {
            out.println("#### Fields");
            out.println();
            
            for (Field field : publicFields) {
                // Modifier.toString produces the canonical order, e.g. public static final.
                String mods = Modifier.toString(field.getModifiers());
                out.println("- `" + mods + " " + formatType(field.getType()) + " " + field.getName() + "`");
            }
            out.println();
        }
        
        // Constructors
        Constructor<?>[] constructors = clazz.getDeclaredConstructors();
        List<Constructor<?>> publicConstructors = Arrays.stream(constructors)
            .filter(c -> Modifier.isPublic(c.getModifiers()) || Modifier.isProtected(c.getModifiers()))
            .collect(Collectors.toList());
        
        if (!publicConstructors.isEmpty()) {
            out.println("#### Constructors");
            out.println();
            
            for (Constructor<?> constructor : publicConstructors) {
                String mods = Modifier.toString(constructor.getModifiers());
                // Parameter.getName returns arg0, arg1 and so on unless the JAR was compiled with
                // parameter names kept.
                String params = Arrays.stream(constructor.getParameters())
                    .map(p -> formatType(p.getType()) + " " + p.getName())
                    .collect(Collectors.joining(", "));
                // The simple name stands in for the constructor name, so a nested class shows its
                // inner name only.
                out.println("- `" + mods + " " + simpleName + "(" + params + ")`");
            }
            out.println();
        }
        
        // Methods - public and protected, excluding equals/hashCode/toString
        Method[] methods = clazz.getDeclaredMethods();
        // The name filter drops every overload named equals, hashCode or toString, not just the
        // Object overrides. The sort is by name only, and overloads keep the relative order
        // getDeclaredMethods returned.
        List<Method> publicMethods = Arrays.stream(methods)
            .filter(m -> Modifier.isPublic(m.getModifiers()) || Modifier.isProtected(m.getModifiers()))
            .filter(m -> !m.getName().equals("equals") && 
                        !m.getName().equals("hashCode") && 
                        !m.getName().equals("toString"))
            .sorted(Comparator.comparing(Method::getName))
            .collect(Collectors.toList());
        
        if (!publicMethods.isEmpty()) {
            out.println("#### Methods");
            out.println();
            
            for (Method method : publicMethods) {
                String mods = Modifier.toString(method.getModifiers());
                String params = Arrays.stream(method.getParameters())
                    .map(p -> formatType(p.getType()) + " " + p.getName())
                    .collect(Collectors.joining(", "));
                out.println("- `" + mods + " " + formatType(method.getReturnType()) + " " + 
                          method.getName() + "(" + params + ")`");
            }
            out.println();
        }
    }

    /**
     * Arrays recurse on their component type, so String[][] becomes formatType(String[]) + "[]",
     * and then "String[][]". Primitives use names like int. Every other type loses its package and
     * generic arguments, so a List<String> parameter prints as List.
     */
    private static String formatType(Class<?> type) {
        if (type.isArray()) {
            return formatType(type.getComponentType()) + "[]";
        }
        if (type.isPrimitive()) {
            return type.getName();
        }
        return type.getSimpleName();
    }
}
