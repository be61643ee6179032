/*
 * Clears the previously exploded archives and generated R sources, then takes the AARs under
 * target/aars in sorted order. Each AAR is extracted into its own directory and its class jars are
 * merged into target/classes. An AAR with resources and a non-empty R.txt adds its res directory
 * as another -S input and its manifest package to a sorted set. A single aapt run then builds
 * R.java for the app and those packages plus the resource package file. Only after aapt succeeds
 * does main write the properties file pointing at the manifest and that file.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step run by exec-maven-plugin (java PrepareAndroid.java BASEDIR) in generate-sources.
 * Unpacks every AAR copied to target/aars (classes.jar + libs/*.jar into target/classes), runs aapt 1
 * (R.java for the app and every library package + target/resources.ap_) and writes
 * com/android/tools/test_config.properties for Robolectric (binary resources mode).
 */
public class PrepareAndroid {
  public static void main(String[] args) throws Exception {
    // args[0] is required; making it absolute and normalized keeps the paths given to aapt and
    // written to the properties independent of the working directory.
    Path base = Paths.get(args[0]).toAbsolutePath().normalize(), target = base.resolve("target");
    Path exploded = target.resolve("aar-exploded"), classes = target.resolve("classes");
    Path gen = target.resolve("generated-sources/r"), apk = target.resolve("resources.ap_");
    // Stale output from an AAR that was removed or renamed is deleted first, while target/classes
    // is kept and only overwritten entry by entry.
    deleteTree(exploded); deleteTree(gen);
    Files.createDirectories(classes); Files.createDirectories(gen);
    List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
        "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
        "-I", "/usr/share/android-framework-res/framework-res.apk",
        "-J", gen.toString(), "-F", apk.toString(), "-S", base.resolve("src/main/res").toString()));
    // A TreeSet keeps the --extra-packages list sorted and drops a package that two AARs share.
    Set<String> packages = new TreeSet<>();
    List<Path> aars;
    // Sorting keeps the -S order, and so the aapt command, the same on every run; Files.list
    // throws if target/aars does not exist.
    try (Stream<Path> s = Files.list(target.resolve("aars"))) { aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().toList(); }
    for (Path aar : aars) {
      // For example, lib-1.0.aar is extracted to aar-exploded/lib-1.0.
      Path dir = exploded.resolve(aar.getFileName().toString().replaceFirst("\\.aar$", ""));
      unzip(aar, dir, null);
      // Skipping META-INF/ keeps one jar's manifest and signature files from overwriting
      // another's; a class present in two jars ends up as the later one.
      if (Files.exists(dir.resolve("classes.jar"))) unzip(dir.resolve("classes.jar"), classes, "META-INF/");
      Path libs = dir.resolve("libs");
      if (Files.isDirectory(libs)) try (Stream<Path> s = Files.list(libs)) {
        for (Path j : s.filter(p -> p.toString().endsWith(".jar")).toList()) unzip(j, classes, "META-INF/");
      }
      Path res = dir.resolve("res"), rtxt = dir.resolve("R.txt");
      // An AAR without res, or with an absent or empty R.txt, passes no -S and gets no R class.
      if (Files.isDirectory(res) && Files.exists(rtxt) && Files.size(rtxt) > 0) {
        cmd.add("-S"); cmd.add(res.toString());
        // AndroidManifest.xml must exist when res and R.txt do, or readString throws; if no
        // package attribute matches, res is still added.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
        if (m.find()) packages.add(m.group(1));
      }
    }
    // With no library packages, an empty string is passed.
    cmd.add("--extra-packages"); cmd.add(String.join(":", packages));
    Process p = new ProcessBuilder(cmd).inheritIO().start();
    // A nonzero exit stops the build and shows the full command.
    if (p.waitFor() != 0) throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));

    Path cfg = target.resolve("test-classes/com/android/tools/test_config.properties");
    Files.createDirectories(cfg.getParent());
    Files.writeString(cfg, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
        + "android_resource_apk=" + apk + "\nandroid_custom_package=com.galnofen.hohodelhi\n");
  }

  static void unzip(Path zip, Path dest, String skipPrefix) throws IOException {
    try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
        if (skipPrefix != null && e.getName().startsWith(skipPrefix)) continue;
        Path out = dest.resolve(e.getName()).normalize();
        // An entry whose normalized path leaves dest, such as ../x, aborts extraction with an
        // IOException.
        if (!out.startsWith(dest)) throw new IOException("bad zip entry " + e.getName());
        if (e.isDirectory()) { Files.createDirectories(out); continue; }
        // Parents are created because an archive may list a file without its directory entry.
        Files.createDirectories(out.getParent());
        // Copying from the ZipInputStream reads only the current entry, which ends at that entry's
        // boundary.
        Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) {
      // Reverse order puts a/b/c before a/b, so every directory is already empty when it is
      // deleted.
      for (Path q : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(q);
    }
  }
}
