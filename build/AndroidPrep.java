// Build step run by Maven (antrun) before compiling; no Gradle and no Android SDK here.
//   sources <basedir>                 copies src/main/java into target/generated-sources/project,
//                                     leaving out each file that README's out-of-build list names
//   aars <basedir> <aars> <test-aars> unpacks the AARs: classes into target/classes (test-only ones into
//                                     target/test-classes), res/ rewritten for Debian's aapt (v1), then one
//                                     aapt run that writes the R classes and target/resources.ap_
//   strip <basedir>                   removes the AAR classes from target/classes before packaging
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Steps share state only through files under target: aars writes target/aars/extracted.txt and
 * strip later reads it, so strip removes nothing unless aars ran first on the same base directory.
 */
public class AndroidPrep {
    /**
     * A line holding either marker only toggles the in-list state and is never parsed as a path; a
     * start marker without an end keeps every later line of README in the list.
     */
    static final String START = "<!-- out-of-build:start -->", END = "<!-- out-of-build:end -->";

    public static void main(String[] args) throws Exception {
        // args[1] is read before the command is looked at, so every command needs the base
        // directory as its second argument, and relative paths are resolved against the working
        // directory.
        Path base = Paths.get(args[1]).toAbsolutePath();
        switch (args[0]) {
            case "sources" -> sources(base);
            // Both AAR lists are optional; a missing argument becomes the empty string, which
            // split turns into an empty list.
            case "aars" -> aars(base, split(args.length > 2 ? args[2] : ""), split(args.length > 3 ? args[3] : ""));
            case "strip" -> strip(base);
            default -> throw new IllegalArgumentException(args[0]);
        }
    }

    static List<String> split(String s) {
        // Splits on the platform path separator, trims each part and drops blanks, so "a.aar:
        // :b.aar" on Unix gives [a.aar, b.aar] and "" gives an empty list.
        return Arrays.stream(s.split(File.pathSeparator)).map(String::trim).filter(x -> !x.isEmpty()).toList();
    }

    // ---- sources -------------------------------------------------------------------------------

    /** The paths (relative to src/main/java) between the out-of-build markers of README.md. */
    static Set<String> outOfBuild(Path base) throws IOException {
        Set<String> out = new HashSet<>();
        boolean in = false;
        for (String line : Files.readAllLines(base.resolve("README.md"))) {
            if (line.contains(START)) in = true;
            else if (line.contains(END)) in = false;
            else if (in) {
                // Takes an optional dash and backticks, then a path of word characters, slashes,
                // dollar signs, dots or dashes ending in .java or .kt; "- `co/x/Foo.java` reason"
                // yields co/x/Foo.java, and a line without such a path is ignored.
                Matcher m = Pattern.compile("^\\s*-?\\s*`?([\\w/$.-]+\\.(?:java|kt))`?").matcher(line);
                if (m.find()) out.add(m.group(1));
            }
        }
        return out;
    }

    static void sources(Path base) throws IOException {
        Path src = base.resolve("src/main/java"), dst = base.resolve("target/generated-sources/project");
        Set<String> out = outOfBuild(base);
        // The whole output tree is wiped first, so files deleted from src/main/java or newly
        // listed in README do not survive from an earlier run.
        deleteTree(dst);
        Set<String> seen = new HashSet<>();
        int copied = 0;
        try (Stream<Path> files = Files.walk(src)) {
            for (Path f : files.filter(Files::isRegularFile).toList()) {
                // Separators are turned into '/' so the relative path compares equal to README
                // entries on Windows as well.
                String rel = src.relativize(f).toString().replace(File.separatorChar, '/');
                // A listed file is recorded in seen and skipped; only unlisted regular files are
                // copied.
                if (out.contains(rel)) { seen.add(rel); continue; }
                Path t = dst.resolve(rel);
                Files.createDirectories(t.getParent());
                Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING);
                copied++;
            }
        }
        out.removeAll(seen);
        // Whatever README lists but the walk never met is left in out, so a stale entry such as a
        // renamed file stops the build here instead of being silently ignored.
        if (!out.isEmpty()) throw new IllegalStateException("README names files that are not in src/main/java: " + out);
        System.out.println("AndroidPrep: " + copied + " source files in the build, " + seen.size() + " left out");
    }

    // ---- AARs ----------------------------------------------------------------------------------

    record Aar(String name, Path dir, String pkg) {}

    /**
     * Unpacks every AAR, collects macros across all of them, rewrites each res folder, runs aapt
     * once over the app's and the AARs' resources, adds the navigation class to the generated R
     * files, writes an R class for each further AAR package, and finally writes the test config;
     * each step uses what the previous one left in target.
     */
    static void aars(Path base, List<String> aars, List<String> testAars) throws Exception {
        Path target = base.resolve("target"), work = target.resolve("aars");
        // Clearing the work folder keeps AARs unpacked by an earlier run with other inputs out of
        // the aapt run.
        deleteTree(work);
        List<String> extracted = new ArrayList<>();
        List<Aar> unpacked = new ArrayList<>();
        for (String a : aars) unpacked.add(unpack(Paths.get(a), work, target.resolve("classes"), extracted));
        // Test AARs pass null, so their classes are never listed in extracted.txt and strip leaves
        // target/test-classes alone.
        for (String a : testAars) unpacked.add(unpack(Paths.get(a), work, target.resolve("test-classes"), null));
        Files.write(work.resolve("extracted.txt"), extracted);

        Map<String, String> macros = new HashMap<>();
        // Macros are gathered from all AARs before any rewrite because one AAR's resources may use
        // a macro another defines; a name defined twice keeps whichever definition was read last.
        for (Aar a : unpacked) collectMacros(a.dir.resolve("res"), macros);
        List<Path> resDirs = new ArrayList<>();
        for (Aar a : unpacked) {
            Path res = a.dir.resolve("res");
            // An AAR without a res folder adds no -S directory.
            if (!Files.isDirectory(res)) continue;
            Path fixed = a.dir.resolve("res-v1");
            rewriteRes(res, fixed, macros);
            resDirs.add(fixed);
        }

        Path gen = target.resolve("generated-sources/r"), symbols = target.resolve("r-symbols");
        deleteTree(gen);
        Files.createDirectories(gen);
        Files.createDirectories(symbols);
        Path supplement = supplement(work);
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        // -m puts R.java under package folders in the -J directory, and --auto-add-overlay lets
        // later -S folders add resources, not just override them; the app's res comes first, and
        // with aapt v1 the leftmost -S folder wins on a clash. The framework apk can be changed
        // through the android.framework.res system property.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(),
                "-I", System.getProperty("android.framework.res", "/usr/share/android-framework-res/framework-res.apk"),
                "-I", supplement.toString(), "-S", appRes(base, work).toString()));
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        if (Files.isDirectory(base.resolve("src/main/assets"))) { cmd.add("-A"); cmd.add(base.resolve("src/main/assets").toString()); }
        // --extra-packages makes aapt write the same R class again in each listed package, and
        // --output-text-symbols writes R.txt into the symbols folder, which the library R step
        // below reads.
        cmd.addAll(List.of("-J", gen.toString(), "--output-text-symbols", symbols.toString(),
                "-F", target.resolve("resources.ap_").toString(), "--extra-packages",
                String.join(":", appRPackages())));
        run(cmd, work.toFile());
        // This must follow the aapt run, since it edits the R.java files that run just generated.
        addNavigationClass(base, gen);

        // Each AAR's own R class: the symbols of its R.txt, valued from the app's R.txt.
        Map<String, String> values = readSymbols(symbols.resolve("R.txt"));
        Set<String> done = new HashSet<>(appRPackages());
        // Packages that aapt already wrote an R class for are marked done, and done.add returning
        // false also skips a second AAR with the same package.
        done.add(manifestPackage(manifest));
        for (Aar a : unpacked) {
            // An AAR whose manifest has no package attribute, or has none, gets no R class.
            if (a.pkg == null || !done.add(a.pkg)) continue;
            Path rtxt = a.dir.resolve("R.txt");
            if (Files.exists(rtxt)) writeLibraryR(gen, a.pkg, rtxt, values);
        }

        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // Backslashes become '/' because java.util.Properties reads a backslash as an escape,
        // which would mangle Windows paths.
        Files.writeString(config, "android_merged_manifest=" + manifest.toString().replace('\\', '/') + "\n"
                + "android_resource_apk=" + target.resolve("resources.ap_").toString().replace('\\', '/') + "\n");
        System.out.println("AndroidPrep: " + unpacked.size() + " AARs unpacked, resources linked");
    }

    /**
     * The app's res folder as aapt v1 takes it: that aapt has no navigation type, so the navigation
     * graphs go in as xml resources (NavInflater reads any XML resource); addNavigationClass then
     * gives each R class a navigation class naming them.
     */
    static Path appRes(Path base, Path work) throws IOException {
        Path res = base.resolve("src/main/res"), navigation = res.resolve("navigation");
        // Without a navigation folder aapt reads src/main/res directly and nothing is copied.
        if (!Files.isDirectory(navigation)) return res;
        Path staged = work.resolve("app-res");
        deleteTree(staged);
        try (Stream<Path> files = Files.walk(res)) {
            for (Path f : files.filter(Files::isRegularFile).toList()) {
                Path rel = res.relativize(f);
                // Path.startsWith compares whole name elements, so only the plain navigation
                // folder moves: navigation/main.xml is staged as xml/main.xml, while a folder such
                // as navigation-v21 is copied unchanged.
                if (rel.startsWith("navigation")) rel = Paths.get("xml").resolve(rel.getFileName());
                Files.createDirectories(staged.resolve(rel).getParent());
                // No replace option is given, so a navigation file with the same name as one
                // already staged in xml makes the copy throw FileAlreadyExistsException.
                Files.copy(f, staged.resolve(rel));
            }
        }
        return staged;
    }

    /**
     * Takes the navigation file names without .xml, then in every generated R.java copies the
     * matching entries of the xml class into a new navigation class; navigation/main.xml with xml
     * entry main=0x7f120003 gives navigation.main=0x7f120003.
     */
    static void addNavigationClass(Path base, Path gen) throws IOException {
        Path navigation = base.resolve("src/main/res/navigation");
        if (!Files.isDirectory(navigation)) return;
        Set<String> names = new HashSet<>();
        try (Stream<Path> files = Files.list(navigation)) {
            files.forEach(f -> names.add(f.getFileName().toString().replaceAll("\\.xml$", "")));
        }
        // Matches only the compact form "public static final int name=0x...;" with no spaces
        // around '=' and lower-case hex.
        Pattern entry = Pattern.compile("public static final int (\\w+)=(0x[0-9a-f]+);");
        try (Stream<Path> files = Files.walk(gen)) {
            for (Path r : files.filter(f -> f.getFileName().toString().equals("R.java")).toList()) {
                String java = Files.readString(r);
                int xml = java.indexOf("public static final class xml {");
                // An R.java without an xml class, such as one with no xml resources, is left as it
                // is.
                if (xml < 0) continue;
                StringBuilder cls = new StringBuilder("    public static final class navigation {\n");
                // The search stops at the first '}' after the xml class opens, which is that
                // class's own closing brace since its entries hold no braces.
                Matcher m = entry.matcher(java.substring(xml, java.indexOf('}', xml)));
                while (m.find()) {
                    if (names.contains(m.group(1))) cls.append("        public static final int ").append(m.group(1)).append('=').append(m.group(2)).append(";\n");
                }
                cls.append("    }\n");
                // The last brace closes the top-level R class, so the navigation class is inserted
                // as a nested class of R.
                int end = java.lastIndexOf('}');
                Files.writeString(r, java.substring(0, end) + cls + java.substring(end));
            }
        }
    }

    /** R packages that the project's code imports, besides the manifest's own. */
    static List<String> appRPackages() {
        // Each of these packages also gets its R class from --extra-packages, and aars marks them
        // done so no second R is written for them.
        return List.of("co.lorbemex.android", "com.dranebex.ui", "com.jalvibex.library");
    }

    static Aar unpack(Path aar, Path work, Path classesOut, List<String> extracted) throws IOException {
        // The folder under work is named after the AAR file without .aar, so two AARs with the
        // same file name unpack into the same folder.
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = work.resolve(name);
        unzip(aar, dir);
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        if (Files.isDirectory(dir.resolve("libs")))
            try (Stream<Path> s = Files.list(dir.resolve("libs"))) { s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add); }
        for (Path jar : jars) {
            try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
                for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                    // && binds tighter than ||, so directories are skipped, and META-INF entries
                    // are skipped unless they end in .kotlin_module, which are kept.
                    if (e.isDirectory() || e.getName().startsWith("META-INF/") && !e.getName().endsWith(".kotlin_module")) continue;
                    Path t = classesOut.resolve(e.getName()).normalize();
                    Files.createDirectories(t.getParent());
                    // A later jar's entry with the same name overwrites an earlier one.
                    Files.copy(in, t, StandardCopyOption.REPLACE_EXISTING);
                    // Entry names are recorded as they appear in the jar, which is how strip later
                    // finds them under target/classes.
                    if (extracted != null) extracted.add(e.getName());
                }
            }
        }
        String pkg = null;
        Path m = dir.resolve("AndroidManifest.xml");
        if (Files.exists(m)) pkg = manifestPackage(m);
        return new Aar(name, dir, pkg);
    }

    static String manifestPackage(Path manifest) throws IOException {
        Matcher m = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"").matcher(Files.readString(manifest));
        // The first package="..." anywhere in the file wins, with spaces allowed around '='; no
        // match gives null.
        return m.find() ? m.group(1) : null;
    }

    static void strip(Path base) throws IOException {
        Path list = base.resolve("target/aars/extracted.txt"), classes = base.resolve("target/classes");
        // Without extracted.txt, because aars has not run, nothing is removed; deleteIfExists
        // tolerates entries already gone, and emptied directories stay.
        if (!Files.exists(list)) return;
        for (String e : Files.readAllLines(list)) Files.deleteIfExists(classes.resolve(e));
    }

    // ---- resources for aapt v1 -----------------------------------------------------------------

    static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>([^<]*)</macro>");

    static void collectMacros(Path res, Map<String, String> macros) throws IOException {
        if (!Files.isDirectory(res)) return;
        try (Stream<Path> s = Files.walk(res)) {
            for (Path f : s.filter(p -> p.toString().endsWith(".xml")).toList()) {
                Matcher m = MACRO.matcher(Files.readString(f));
                while (m.find()) macros.put(m.group(1), m.group(2).trim());
            }
        }
    }

    /**
     * Matches a trailing API-level qualifier such as -v21 at the end of a folder name.
     */
    static final Pattern API_QUALIFIER = Pattern.compile("-v(\\d+)$");

    static void rewriteRes(Path res, Path out, Map<String, String> macros) throws IOException {
        try (Stream<Path> dirs = Files.list(res)) {
            for (Path d : dirs.filter(Files::isDirectory).toList()) {
                String folder = d.getFileName().toString();
                Matcher api = API_QUALIFIER.matcher(folder);
                // Folders for API levels above 29 are dropped, so values-v31 is left out while
                // values-v21 and plain values are kept.
                if (api.find() && Integer.parseInt(api.group(1)) > 29) continue;
                try (Stream<Path> files = Files.list(d)) {
                    for (Path f : files.toList()) {
                        Path t = out.resolve(folder).resolve(f.getFileName().toString());
                        Files.createDirectories(t.getParent());
                        // Only XML is rewritten; other files such as images are copied byte for
                        // byte.
                        if (!f.toString().endsWith(".xml")) { Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING); continue; }
                        String x = Files.readString(f);
                        // Each "@macro/name" reference is replaced by the macro's body text from
                        // the shared map.
                        for (Map.Entry<String, String> m : macros.entrySet()) x = x.replace("@macro/" + m.getKey(), m.getValue());
                        if (folder.startsWith("values")) x = rewriteValues(x);
                        else x = x.replaceAll("\"@id/", "\"@+id/");
                        Files.writeString(t, x);
                    }
                }
            }
        }
    }

    static String rewriteValues(String x) {
        // Macro definitions are removed because their references were already replaced by
        // rewriteRes; id elements and percentage dimens such as 50% are then rewritten into the
        // generic item form.
        x = MACRO.matcher(x).replaceAll("");
        x = x.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        x = x.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
        x = x.replaceAll("<dimen\\s+name=\"([^\"]+)\"\\s*>([^<]*%)</dimen>", "<item type=\"dimen\" name=\"$1\">$2</item>");
        Matcher m = Pattern.compile("(?s)<declare-styleable[^>]*>(.*?)</declare-styleable>").matcher(x);
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(rewriteStyleable(m.group())));
        m.appendTail(sb);
        return sb.toString();
    }

    static String rewriteStyleable(String block) {
        // Each attr is either self-closing or runs to its first </attr>; group 1 holds its
        // attributes, from which the name is taken.
        Matcher a = Pattern.compile("(?s)<attr\\b([^>]*?)(?:/>|>.*?</attr>)").matcher(block);
        Set<String> names = new HashSet<>();
        StringBuilder sb = new StringBuilder();
        while (a.find()) {
            String attr = a.group();
            Matcher n = Pattern.compile("name=\"([^\"]+)\"").matcher(a.group(1));
            String name = n.find() ? n.group(1) : "";
            // A second attr with a name already seen in the block is dropped; an attr without a
            // name counts as the name "", so only the first nameless one stays.
            if (!names.add(name)) attr = "";
            else if (name.startsWith("android:")) attr = attr.replaceAll("\\s+format=\"[^\"]*\"", "");
            a.appendReplacement(sb, Matcher.quoteReplacement(attr));
        }
        a.appendTail(sb);
        return sb.toString();
    }

    /** A tiny package named android with the framework attrs newer than framework-res.apk (API 29). */
    static Path supplement(Path work) throws Exception {
        Path dir = work.resolve("android-supplement"), values = dir.resolve("res/values");
        Files.createDirectories(values);
        Files.writeString(dir.resolve("AndroidManifest.xml"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        Files.writeString(values.resolve("public.xml"), "<resources>\n  <attr name=\"lStar\" format=\"float\"/>\n"
                + "  <public type=\"attr\" name=\"lStar\" id=\"0x01010647\"/>\n</resources>\n");
        Path apk = dir.resolve("supplement.apk");
        // The apk is built once per aars run and is passed to the main aapt run with -I, so a
        // reference to android:lStar resolves there; -x gives it non-application resource ids,
        // which the fixed id in public.xml needs.
        run(List.of("aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
                "-S", dir.resolve("res").toString(), "-F", apk.toString()), dir.toFile());
        return apk;
    }

    // ---- R classes -----------------------------------------------------------------------------

    static Map<String, String> readSymbols(Path rtxt) throws IOException {
        Map<String, String> v = new HashMap<>();
        for (String line : Files.readAllLines(rtxt)) {
            // A limit of 4 keeps the value whole, so "int[] styleable Foo { 0x1, 0x2 }" maps key
            // "styleable Foo" to "int[] { 0x1, 0x2 }", and "int color primary 0x7f050001" maps
            // "color primary" to "int 0x7f050001"; lines with fewer fields are skipped.
            String[] p = line.split(" ", 4);
            if (p.length == 4) v.put(p[1] + " " + p[2], p[0] + " " + p[3]);
        }
        return v;
    }

    static void writeLibraryR(Path gen, String pkg, Path rtxt, Map<String, String> values) throws IOException {
        Map<String, List<String>> byType = new TreeMap<>();
        for (String line : Files.readAllLines(rtxt)) {
            String[] p = line.split(" ", 4);
            if (p.length < 3) continue;
            String v = values.get(p[1] + " " + p[2]);
            // A symbol the app's R.txt lacks is left out of the library R class.
            if (v == null) continue;
            // kind is the text before the first space of the stored value and val is everything
            // after it.
            String kind = v.substring(0, v.indexOf(' ')), val = v.substring(v.indexOf(' ') + 1);
            String decl = kind.equals("int[]")
                    ? "public static final int[] " + p[2] + " = " + val + ";"
                    : "public static final int " + p[2] + " = " + val + ";";
            // The TreeMap orders the nested classes by resource type name, and within a type the
            // order of the library's R.txt is kept.
            byType.computeIfAbsent(p[1], k -> new ArrayList<>()).add(decl);
        }
        StringBuilder sb = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, List<String>> t : byType.entrySet()) {
            sb.append("  public static final class ").append(t.getKey()).append(" {\n");
            for (String d : t.getValue()) sb.append("    ").append(d).append('\n');
            sb.append("  }\n");
        }
        sb.append("}\n");
        // The file goes under the package's folders in the generated R source folder, next to the
        // R classes aapt wrote.
        Path f = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(f.getParent());
        Files.writeString(f, sb);
    }

    // ---- helpers -------------------------------------------------------------------------------

    static void run(List<String> cmd, File dir) throws Exception {
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        // stderr is merged into stdout and read to the end before waitFor, so the process cannot
        // stall on a full output pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A non-zero exit throws with the first two words of the command, such as "aapt package",
        // and everything the tool printed.
        if (p.waitFor() != 0) throw new IllegalStateException(String.join(" ", cmd.subList(0, 2)) + " failed:\n" + out);
    }

    static void unzip(Path zip, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Directories and the jni/ and prefab/ trees are not extracted.
                if (e.isDirectory() || e.getName().startsWith("jni/") || e.getName().startsWith("prefab/")) continue;
                Path t = dir.resolve(e.getName()).normalize();
                Files.createDirectories(t.getParent());
                Files.copy(in, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order lists children before their parents, so each directory is already
            // empty when it is deleted.
            for (Path f : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(f);
        }
    }
}
