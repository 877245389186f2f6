/*
 * Build step that Maven runs before compiling (see pom.xml), in the place of Android's Gradle
 * plugin: it unpacks the AARs that maven-dependency-plugin copied to target/aars, puts their
 * classes into target/classes, compiles the app's and the libraries' resources with Debian's aapt
 * against framework-res.apk, gives every resource of the committed R.java files its committed id,
 * writes each library's R class from its R.txt with the final ids, and tells Robolectric where
 * the manifest and the compiled resources are.
 *
 * java build/AndroidResources.java <project dir> <target dir> <framework-res.apk>
 */

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Every member is static, and main is the only entry point. main runs the steps in order: unpack,
 * rewrite, two aapt passes, id check, library R classes, then the Robolectric config.
 */
public class AndroidResources {

    /**
     * The app's R class is committed, so writeR skips this package. The same name is handed to
     * Robolectric as the custom package.
     */
    private static final String APP_PACKAGE = "br.com.brabedor.a25b";
    /** The committed R classes: compiled as they are, so their ids are pinned here. */
    private static final String[] COMMITTED_R = {"br/com/brabedor/a25b/R.java", "androidx/recyclerview/R.java"};
    /** aapt takes the first definition of a resource: these libraries come first, in this order. */
    private static final String[] FIRST_LIBRARIES = {"material", "Pdf-Viewer", "preference", "media3-ui", "appcompat"};
    /**
     * rewrite drops any resource directory whose trailing -vN qualifier is above this. For
     * example, values-v31 is dropped and values-v21 is kept.
     */
    private static final int MAX_SDK = 29;

    /**
     * The $ anchor means only a version qualifier at the end of a directory name counts, so
     * values-night-v31 gives 31.
     */
    private static final Pattern VERSION_QUALIFIER = Pattern.compile("-v(\\d+)$");
    /**
     * The body cannot contain '<'. The trailing whitespace is matched so that removing a
     * definition leaves no blank line behind.
     */
    private static final Pattern MACRO = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>\\s*");
    private static final Pattern ID_TAG = Pattern.compile("<id name=\"([^\"]+)\"\\s*/>");
    /**
     * Matches the whole opening tag of an attr declared under an android: name, so that rewrite
     * can strip its format attribute.
     */
    private static final Pattern ANDROID_ATTR = Pattern.compile("<attr[^>]*name=\"android:[^>]*>");
    /**
     * Only a dimen whose text ends in % is matched, for example 50%. It becomes a dimen item with
     * fraction format.
     */
    private static final Pattern FRACTION_DIMEN = Pattern.compile("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>");
    private static final Pattern R_TYPE = Pattern.compile("class (\\w+) \\{");
    /**
     * Only decimal literals match. A field written as 0x7f080001 is not matched and so is neither
     * pinned nor counted among the used types.
     */
    private static final Pattern R_FIELD = Pattern.compile("int (\\w+) = (\\d+);");

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath();
        Path target = Paths.get(args[1]).toAbsolutePath();
        String framework = args[2];
        Path work = target.resolve("android");
        Path classes = target.resolve("classes");
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path appRes = base.resolve("src/main/res");

        List<Path> aars;
        try (Stream<Path> s = Files.list(target.resolve("aars"))) {
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }

        // The stamp lists each input's path, size and modification time. When it equals the stored
        // one and target/classes exists, the whole step is skipped.
        String stamp = stamp(aars, base, appRes, manifest);
        Path stampFile = work.resolve("stamp");
        if (Files.exists(stampFile) && Files.readString(stampFile).equals(stamp) && Files.exists(classes)) {
            return;
        }
        // Clears earlier pass outputs and rewritten res. target/classes is not cleared; extracted
        // classes overwrite same-named files.
        deleteTree(work);
        Files.createDirectories(classes);

        // Unpack each AAR: classes into target/classes, res/ rewritten for aapt v1, R.txt kept.
        Map<String, String> macros = new LinkedHashMap<>();
        // Keys are library names in the sorted AAR order, and that order decides where a library's
        // res falls after FIRST_LIBRARIES.
        Map<String, Path> libraryRes = new LinkedHashMap<>();
        // Several AARs can declare the same package, so each package keeps a list of R.txt files.
        // The TreeMap writes the packages in name order.
        Map<String, List<Path>> packageSymbols = new TreeMap<>();
        for (Path aar : aars) {
            // Strips the version from the file name: appcompat-1.6.1.aar gives appcompat, and
            // media3-ui-1.1.0.aar gives media3-ui, because "-ui" does not start with a digit.
            String name = aar.getFileName().toString().replaceFirst("-[0-9][^-]*(-[a-z]+)?\\.aar$", "");
            Path dir = work.resolve("aar").resolve(name);
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry e = entries.nextElement();
                    String n = e.getName();
                    if (e.isDirectory()) {
                        continue;
                    }
                    // Both classes.jar and every jar under libs/ are saved and unpacked into
                    // target/classes.
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        Path jar = dir.resolve(n);
                        copy(zip.getInputStream(e), jar);
                        extractClasses(jar, classes);
                    } else if (n.startsWith("res/") || n.equals("R.txt") || n.equals("AndroidManifest.xml")) {
                        copy(zip.getInputStream(e), dir.resolve(n));
                    }
                }
            }
            // Macros from every library go into one shared map before any rewrite runs, so a
            // reference is replaced whichever library defines it. A later definition of the same
            // name wins.
            if (Files.isDirectory(dir.resolve("res"))) {
                libraryRes.put(name, dir.resolve("res"));
                collectMacros(dir.resolve("res"), macros);
            }
            Path symbols = dir.resolve("R.txt");
            // An empty or absent R.txt gives no R class. The package is the first package="..." in
            // that AAR's manifest.
            if (Files.exists(symbols) && Files.size(symbols) > 0) {
                String pkg = attribute(Files.readString(dir.resolve("AndroidManifest.xml")), "package");
                packageSymbols.computeIfAbsent(pkg, k -> new ArrayList<>()).add(symbols);
            }
        }
        // The app's res is the first -S directory. In pass 2 the pinned directory is put in front
        // of it.
        List<Path> resDirs = new ArrayList<>();
        resDirs.add(appRes);
        List<String> order = new ArrayList<>(List.of(FIRST_LIBRARIES));
        // After FIRST_LIBRARIES, the remaining libraries follow in AAR order. Listed names without
        // res are skipped below.
        libraryRes.keySet().stream().filter(n -> !order.contains(n)).forEach(order::add);
        for (String name : order) {
            Path res = libraryRes.get(name);
            if (res != null) {
                Path rewritten = work.resolve("res").resolve(name);
                rewrite(res, rewritten, macros);
                resDirs.add(rewritten);
            }
        }

        // Pass 1 lists the resources that exist; pass 2 pins the committed ids among them.
        Map<String, String> existing = symbols(aapt(framework, manifest, resDirs, work.resolve("pass1"), false));
        Path pinned = work.resolve("pinned");
        Map<String, Integer> committed = writePublic(base, existing, pinned.resolve("values"));
        // Puts the directory holding public.xml first among the -S directories of pass 2.
        resDirs.add(0, pinned);
        Path apk = aapt(framework, manifest, resDirs, work, true);
        // The R.txt beside pass 2's resources.ap_ holds the ids of the final table, which every
        // library R class then uses.
        Map<String, String> finalIds = symbols(apk.resolveSibling("R.txt"));
        for (Map.Entry<String, Integer> c : committed.entrySet()) {
            // Integer.decode reads the 0x-prefixed text of R.txt. A committed id that aapt moved
            // stops the build here, not at run time.
            if (Integer.decode(finalIds.get(c.getKey()).trim()).intValue() != c.getValue()) {
                throw new IllegalStateException("Resource " + c.getKey() + " did not get its committed id");
            }
        }

        Path rSources = target.resolve("generated-sources/r");
        // Regenerated in full each run, so a package no longer present leaves no stale R.java.
        deleteTree(rSources);
        for (Map.Entry<String, List<Path>> e : packageSymbols.entrySet()) {
            if (!e.getKey().equals(APP_PACKAGE) && !e.getKey().equals("androidx.recyclerview")) {
                writeR(e.getKey(), e.getValue(), finalIds, rSources);
            }
        }

        Path config = classes.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest + "\n"
                + "android_resource_apk=" + apk + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n");
        // Written last, so a run that throws leaves no matching stamp and the next build repeats
        // all the work.
        Files.writeString(stampFile, stamp);
    }

    /**
     * Runs aapt package with every res directory in the given order, writing gen/, R.txt and
     * resources.ap_ under out. It returns the APK path when withApk is set, else the R.txt path.
     */
    private static Path aapt(String framework, Path manifest, List<Path> resDirs, Path out, boolean withApk)
            throws IOException, InterruptedException {
        Path gen = out.resolve("gen");
        Files.createDirectories(gen);
        Path apk = out.resolve("resources.ap_");
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "-M", manifest.toString(),
                "-I", framework, "--auto-add-overlay", "--non-constant-id", "-J", gen.toString(),
                "--output-text-symbols", out.toString()));
        for (Path res : resDirs) {
            cmd.add("-S");
            cmd.add(res.toString());
        }
        // That is, src/main/assets, packed into the APK only when the directory exists.
        Path assets = manifest.resolveSibling("assets");
        if (Files.isDirectory(assets)) {
            cmd.add("-A");
            cmd.add(assets.toString());
        }
        cmd.add("-F");
        cmd.add(apk.toString());
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // All merged output is read before waitFor, so a full pipe cannot block aapt. On a nonzero
        // exit the log goes into the exception.
        String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IllegalStateException("aapt failed:\n" + log);
        }
        return withApk ? apk : out.resolve("R.txt");
    }

    /** "type/name" to the id text (or the array text of a styleable) of an R.txt file. */
    private static Map<String, String> symbols(Path rTxt) throws IOException {
        // Each line splits into at most four fields. "int drawable foo 0x7f080001" gives the key
        // drawable/foo with the value 0x7f080001, and a styleable line keeps its whole array text.
        // Lines with fewer fields are skipped, and a repeated key keeps the last value.
        Map<String, String> map = new LinkedHashMap<>();
        for (String line : Files.readAllLines(rTxt)) {
            String[] f = line.split(" ", 4);
            if (f.length == 4) {
                map.put(f[1] + "/" + f[2], f[3]);
            }
        }
        return map;
    }

    /**
     * Writes public.xml with the committed ids of the resources that exist, and gives each other
     * resource type a free type id, since aapt would otherwise put one of them at 0x01, which
     * must be attr.
     */
    private static Map<String, Integer> writePublic(Path base, Map<String, String> existing, Path values)
            throws IOException {
        Map<String, Integer> committed = new LinkedHashMap<>();
        // Collects the type byte of every committed field, including fields whose resource is
        // gone, so no free type id reuses any of them.
        TreeSet<Integer> usedTypes = new TreeSet<>();
        for (String source : COMMITTED_R) {
            String type = null;
            for (String line : Files.readAllLines(base.resolve("src/main/java").resolve(source))) {
                Matcher t = R_TYPE.matcher(line);
                if (t.find()) {
                    type = t.group(1);
                }
                Matcher f = R_FIELD.matcher(line);
                if (f.find() && !"styleable".equals(type)) {
                    // For example, 2131230721 (0x7f080001) shifted right by 16 and masked gives
                    // type 0x08.
                    usedTypes.add((Integer.parseInt(f.group(2)) >> 16) & 0xff);
                    // Only resources that pass 1 still found are pinned. A committed field without
                    // a resource gets no public entry.
                    if (existing.containsKey(type + "/" + f.group(1))) {
                        committed.put(type + "/" + f.group(1), Integer.parseInt(f.group(2)));
                    }
                }
            }
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        TreeSet<String> types = new TreeSet<>();
        for (Map.Entry<String, Integer> c : committed.entrySet()) {
            String[] tn = c.getKey().split("/");
            // Style fields carry '_' where the resource name has '.', so Theme_AppCompat is
            // written back as Theme.AppCompat.
            String name = tn[0].equals("style") ? tn[1].replace('_', '.') : tn[1];
            // An id gets an item declaration as well as its public entry.
            if (tn[0].equals("id")) {
                xml.append(String.format("  <item type=\"id\" name=\"%s\"/>%n", name));
            }
            xml.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", tn[0], name, c.getValue()));
            types.add(tn[0]);
        }
        // Type 1 stays free for attr. The search starts at 2 and skips every used type byte.
        int free = 2;
        // For each existing type that has no pinned entry, one public entry fixes the whole type.
        // It uses the type's first name in pass 1 order at entry 0000. For example, with used
        // types {1, 2, 8}, the first such type gets 0x7f030000 and the next gets 0x7f040000.
        for (String key : existing.keySet()) {
            String[] tn = key.split("/");
            if (!tn[0].equals("styleable") && types.add(tn[0])) {
                while (usedTypes.contains(free)) {
                    free++;
                }
                usedTypes.add(free);
                String name = tn[0].equals("style") ? tn[1].replace('_', '.') : tn[1];
                xml.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x7f%02x0000\"/>%n", tn[0], name, free));
            }
        }
        xml.append("</resources>\n");
        Files.createDirectories(values);
        Files.writeString(values.resolve("public.xml"), xml.toString());
        return committed;
    }

    /** One library package's R class, with the ids that the app's resource table gave its names. */
    private static void writeR(String pkg, List<Path> rTxts, Map<String, String> finalIds, Path out) throws IOException {
        // Sorted by type, then by name, so the generated source has the same order on every run.
        Map<String, TreeMap<String, String>> byType = new TreeMap<>();
        for (Path rTxt : rTxts) {
            for (String line : Files.readAllLines(rTxt)) {
                String[] f = line.split(" ", 4);
                if (f.length < 4) {
                    continue;
                }
                // The library's own id is dropped in favour of the final id. Names that the final
                // table lacks get no field, and the declared type (int or int[]) is kept.
                String value = finalIds.get(f[1] + "/" + f[2]);
                if (value != null) {
                    byType.computeIfAbsent(f[1], k -> new TreeMap<>()).put(f[2], f[0] + " " + value);
                }
            }
        }
        StringBuilder java = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, TreeMap<String, String>> type : byType.entrySet()) {
            java.append("  public static final class ").append(type.getKey()).append(" {\n");
            for (Map.Entry<String, String> field : type.getValue().entrySet()) {
                String[] kv = field.getValue().split(" ", 2);
                // Array text gets a space inside each brace, and the value is trimmed at both
                // ends.
                String value = kv[0].equals("int[]") ? kv[1].replace("{", "{ ").replace("}", " }") : kv[1];
                // Fields are static but not final, so their values are not compile-time constants.
                java.append("    public static ").append(kv[0]).append(' ').append(field.getKey())
                        .append(" = ").append(value.trim()).append(";\n");
            }
            java.append("  }\n");
        }
        java.append("}\n");
        Path file = out.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, java.toString());
    }

    /**
     * Reads every values*.xml under res and records each macro as its name mapped to its trimmed
     * body.
     */
    private static void collectMacros(Path res, Map<String, String> macros) throws IOException {
        for (Path values : valueFiles(res)) {
            Matcher m = MACRO.matcher(Files.readString(values));
            while (m.find()) {
                macros.put(m.group(1), m.group(2).trim());
            }
        }
    }

    /** Copies a library's res/ with the changes aapt v1 needs to read today's AAR resources. */
    private static void rewrite(Path res, Path out, Map<String, String> macros) throws IOException {
        try (Stream<Path> dirs = Files.list(res)) {
            // Directories are handled in sorted order. Only top-level directories are read, and
            // their files are copied one level deep.
            for (Path dir : dirs.sorted().collect(Collectors.toList())) {
                Matcher v = VERSION_QUALIFIER.matcher(dir.getFileName().toString());
                if (v.find() && Integer.parseInt(v.group(1)) > MAX_SDK) {
                    continue;
                }
                boolean isValues = dir.getFileName().toString().startsWith("values");
                try (Stream<Path> files = Files.list(dir)) {
                    for (Path file : files.collect(Collectors.toList())) {
                        Path dest = out.resolve(dir.getFileName().toString()).resolve(file.getFileName().toString());
                        Files.createDirectories(dest.getParent());
                        // Files other than XML are copied byte for byte.
                        if (!file.toString().endsWith(".xml")) {
                            Files.copy(file, dest, StandardCopyOption.REPLACE_EXISTING);
                            continue;
                        }
                        String text = Files.readString(file);
                        // A macro reference is replaced only where it is followed by '<' (element
                        // text) or forms a whole quoted attribute value.
                        for (Map.Entry<String, String> macro : macros.entrySet()) {
                            text = text.replace("@macro/" + macro.getKey() + "<", macro.getValue() + "<")
                                    .replace("\"@macro/" + macro.getKey() + "\"", "\"" + macro.getValue() + "\"");
                        }
                        if (isValues) {
                            // Macro definitions are removed once their references have been
                            // inlined.
                            text = MACRO.matcher(text).replaceAll("");
                            text = ID_TAG.matcher(text).replaceAll("<item type=\"id\" name=\"$1\"/>");
                            text = FRACTION_DIMEN.matcher(text)
                                    .replaceAll("<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
                            Matcher a = ANDROID_ATTR.matcher(text);
                            StringBuilder sb = new StringBuilder();
                            while (a.find()) {
                                // quoteReplacement keeps any '$' or '\' in the tag literal. For
                                // example, attr name="android:textColor" format="color" loses the
                                // format.
                                a.appendReplacement(sb, Matcher.quoteReplacement(a.group().replaceAll("\\s*format=\"[^\"]*\"", "")));
                            }
                            a.appendTail(sb);
                            text = sb.toString();
                            // API 29 has no android:lStar; core's bytecode reads the styleable's
                            // index under the name ColorStateListItem_android_lStar.
                            if (text.contains("<attr name=\"android:lStar\"/>")) {
                                text = text.replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\"/>")
                                        .replace("</resources>", "<attr name=\"android_lStar\" format=\"float\"/>\n</resources>");
                            }
                        } else {
                            // Outside values, every @id/ reference becomes @+id/, so the file that
                            // uses an id also defines it.
                            text = text.replace("\"@id/", "\"@+id/");
                        }
                        Files.writeString(dest, text);
                    }
                }
            }
        }
    }

    private static List<Path> valueFiles(Path res) throws IOException {
        try (Stream<Path> s = Files.walk(res)) {
            // Keeps only XML files whose parent directory name starts with values, at any depth
            // under res.
            return s.filter(p -> p.getParent().getFileName().toString().startsWith("values")
                    && p.toString().endsWith(".xml")).collect(Collectors.toList());
        }
    }

    private static void extractClasses(Path jar, Path classes) throws IOException {
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry e = entries.nextElement();
                String n = e.getName();
                // META-INF entries and module-info.class are skipped. A class found in more than
                // one jar keeps the copy extracted last.
                if (!e.isDirectory() && !n.startsWith("META-INF/") && !n.endsWith("module-info.class")) {
                    copy(zip.getInputStream(e), classes.resolve(n));
                }
            }
        }
    }

    /**
     * The name is used in the regex as given. Returns the first match's value, or "" when the
     * attribute is absent.
     */
    private static String attribute(String xml, String name) {
        Matcher m = Pattern.compile(name + "=\"([^\"]+)\"").matcher(xml);
        return m.find() ? m.group(1) : "";
    }

    private static String stamp(List<Path> aars, Path base, Path appRes, Path manifest) throws IOException {
        StringBuilder sb = new StringBuilder();
        List<Path> inputs = new ArrayList<>(aars);
        inputs.add(manifest);
        // The build script itself is an input, so a change to this step also forces a rebuild.
        inputs.add(base.resolve("build/AndroidResources.java"));
        for (String r : COMMITTED_R) {
            inputs.add(base.resolve("src/main/java").resolve(r));
        }
        try (Stream<Path> s = Files.walk(appRes)) {
            s.filter(Files::isRegularFile).sorted().forEach(inputs::add);
        }
        for (Path p : inputs) {
            // One line per input. A missing input makes Files.size throw, which stops the build.
            sb.append(p).append(' ').append(Files.size(p)).append(' ').append(Files.getLastModifiedTime(p)).append('\n');
        }
        return sb.toString();
    }

    private static void copy(InputStream in, Path dest) throws IOException {
        Files.createDirectories(dest.getParent());
        // The entry's stream is closed even when the copy fails.
        try (in) {
            Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void deleteTree(Path dir) throws IOException {
        if (Files.exists(dir)) {
            try (Stream<Path> s = Files.walk(dir)) {
                // Reverse path order puts children before their parents, so each directory is
                // empty when it is deleted.
                for (Path p : s.sorted((a, b) -> b.compareTo(a)).collect(Collectors.toList())) {
                    Files.delete(p);
                }
            }
        }
    }
}
