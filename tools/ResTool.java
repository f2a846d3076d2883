// Build tool (JDK only), run by the pom. Debian's aapt 1 insists on attr being resource type 0x01,
// while the committed R classes (an aapt2 build) have anim at 0x01 and attr at 0x04.
//   public <out public.xml> <R.java...> -- <res dir...>
//       pins every committed id; attr and anim are declared with their type ids swapped
//   aars <folder> <properties out>
//       unzips each AAR in its own folder, patches its values for aapt 1, lists its res folder and package
//   swap <in.ap_> <out.ap_> <R source dir>
//       swaps types 0x01 and 0x04 back in resources.arsc, in every compiled XML and in the R sources
import java.io.*;
import java.nio.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Rewrites Android resource type ids so that attr and anim change places between ids 0x01 and
 * 0x04. It does this in public.xml generation, in the linked resource table and compiled XML, and
 * in the generated R sources.
 */
public class ResTool {
    /**
     * Only ids whose top byte is 0x7f change, and only type bytes 1 and 4: 0x7f010003 becomes
     * 0x7f040003 and 0x7f040010 becomes 0x7f010010, while 0x7f020005 and 0x01010000 stay. Applying
     * it twice gives back the original id.
     */
    static int swap(int id) {
        if ((id >>> 24) != 0x7f) return id;
        int type = (id >> 16) & 0xff;
        if (type == 1) return (id & 0xff00ffff) | 0x40000;
        if (type == 4) return (id & 0xff00ffff) | 0x10000;
        return id;
    }

    public static void main(String[] args) throws Exception {
        // Any first argument other than public or aars falls through to the swap command.
        if (args[0].equals("public")) writePublic(args);
        else if (args[0].equals("aars")) unpackAars(Paths.get(args[1]), Paths.get(args[2]));
        else swapApk(args[1], args[2], Paths.get(args[3]));
    }

    // ---- AARs: one folder each, as dependency:copy-dependencies lays them out
    static void unpackAars(Path root, Path props) throws IOException {
        // res collects " -S <dir>" arguments for every AAR with a res folder; packages joins
        // manifest package names with colons.
        StringBuilder res = new StringBuilder(), packages = new StringBuilder();
        Pattern pkg = Pattern.compile("package=\"([^\"]+)\"");
        List<Path> dirs;
        try (Stream<Path> s = Files.list(root)) {
            dirs = s.filter(Files::isDirectory).sorted().collect(Collectors.toList());
        }
        for (Path dir : dirs) {
            try (Stream<Path> s = Files.list(dir)) {
                // Each AAR is unpacked into the folder that holds it, beside the AAR file.
                for (Path aar : s.filter(p -> p.toString().endsWith(".aar")).collect(Collectors.toList()))
                    unzip(aar, dir);
            }
            Path values = dir.resolve("res");
            if (Files.isDirectory(values)) {
                res.append(" -S ").append(values);
                try (Stream<Path> s = Files.walk(values)) {
                    for (Path p : s.filter(p -> p.getParent().getFileName().toString().startsWith("values")
                            && p.toString().endsWith(".xml")).collect(Collectors.toList())) {
                        String x = new String(Files.readAllBytes(p), "UTF-8");
                        // The edits are plain text replacements; a file is written back only when
                        // one of them changed it.
                        String y = x.replaceAll("<id name=", "<item type=\"id\" name=")
                                .replace("android:lStar", "android_lStar")
                                .replace("<attr name=\"android_lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>");
                        if (!x.equals(y)) Files.write(p, y.getBytes("UTF-8"));
                    }
                }
            }
            Path rtxt = dir.resolve("R.txt");
            // Only AARs with a non-empty R.txt contribute a package name, read from the first
            // package attribute in the manifest.
            if (Files.exists(rtxt) && Files.size(rtxt) > 0) {
                Matcher m = pkg.matcher(new String(Files.readAllBytes(dir.resolve("AndroidManifest.xml")), "UTF-8"));
                if (m.find()) packages.append(packages.length() > 0 ? ":" : "").append(m.group(1));
            }
        }
        Properties p = new Properties();
        // trim drops the leading space of the first " -S".
        p.setProperty("aar.res", res.toString().trim());
        p.setProperty("aar.packages", packages.toString());
        try (OutputStream o = Files.newOutputStream(props)) {
            p.store(o, null);
        }
    }

    static void unzip(Path zip, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path out = dir.resolve(e.getName()).normalize();
                // Skips directories, entries that would land outside the folder, and files already
                // present, so a second run keeps earlier patches instead of unpacking over them.
                if (e.isDirectory() || !out.startsWith(dir) || Files.exists(out)) continue;
                Files.createDirectories(out.getParent());
                Files.copy(in, out);
            }
        }
    }

    // ---- public.xml from the committed R classes
    static void writePublic(String[] args) throws IOException {
        // Arguments from 2 up to "--" are R sources; those after it are res folders, where any
        // "-S" flag is skipped.
        int sep = Arrays.asList(args).indexOf("--");
        Set<String> styles = new HashSet<>();
        Pattern styleName = Pattern.compile("<style\\s+name=\"([^\"]+)\"");
        for (int i = sep + 1; i < args.length; i++) {
            if (args[i].equals("-S")) continue;
            try (Stream<Path> s = Files.walk(Paths.get(args[i]))) {
                for (Path p : s.filter(p -> p.toString().endsWith(".xml")
                        && p.getParent().getFileName().toString().startsWith("values")).collect(Collectors.toList())) {
                    Matcher m = styleName.matcher(new String(Files.readAllBytes(p), "UTF-8"));
                    while (m.find()) styles.add(m.group(1));
                }
            }
        }
        Map<String, String> styleByField = new HashMap<>();
        // R fields use underscores where style names have dots, so this maps each field name back
        // to the real style name found in the values files.
        for (String s : styles) styleByField.put(s.replace('.', '_'), s);
        Pattern cls = Pattern.compile("class (\\w+) \\{");
        Pattern field = Pattern.compile("public static int (\\w+) = (0x[0-9a-fA-F]+|\\d+);");
        Map<String, String> entries = new TreeMap<>();
        StringBuilder ids = new StringBuilder();
        for (int i = 2; i < sep; i++) {
            String type = null;
            for (String line : Files.readAllLines(Paths.get(args[i]))) {
                Matcher c = cls.matcher(line);
                if (c.find()) type = c.group(1);
                Matcher f = field.matcher(line);
                // Styleable arrays are not single ids and are skipped, as are fields seen before
                // any class line.
                if (type == null || type.equals("styleable") || !f.find()) continue;
                String v = f.group(2);
                // Parsed as a long and cast so hex ids with the high bit set still give the same
                // 32-bit value.
                int id = v.startsWith("0x") ? (int) Long.parseLong(v.substring(2), 16) : Integer.parseInt(v);
                String name = f.group(1);
                // Without a matching style the name falls back to dots: Theme_App becomes
                // Theme.App.
                if (type.equals("style")) name = styleByField.getOrDefault(name, name.replace('_', '.'));
                String key = type + "/" + name;
                // Each id name is declared once, even when several R classes list it; its public
                // entry is simply overwritten by later files.
                if (type.equals("id") && !entries.containsKey(key))
                    ids.append("  <item type=\"id\" name=\"").append(name).append("\"/>\n");
                // The public id is the swapped one, so attr and anim are declared with their type
                // ids exchanged.
                entries.put(key, String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n",
                        type, name, swap(id)));
            }
        }
        try (Writer w = Files.newBufferedWriter(Paths.get(args[1]))) {
            w.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
            // entries is a TreeMap, so public lines come out sorted by type/name.
            for (String e : entries.values()) w.write(e);
            w.write(ids.toString());
            w.write("</resources>\n");
        }
    }

    // ---- the type swap after linking
    static void swapApk(String in, String out, Path rDir) throws IOException {
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(in));
             ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(out))) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                // Each entry is read whole and patched in place in data before it is written out.
                byte[] data = zin.readAllBytes();
                ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                if (e.getName().equals("resources.arsc")) swapTable(b);
                else if (data.length > 8 && b.getShort(0) == 0x0003) swapXml(b);
                ZipEntry o = new ZipEntry(e.getName());
                // A stored entry needs its size, compressed size and CRC set before putNextEntry,
                // or ZipOutputStream rejects it; other entries are compressed again.
                if (e.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    o.setMethod(ZipEntry.STORED);
                    o.setSize(data.length);
                    o.setCompressedSize(data.length);
                    o.setCrc(crc.getValue());
                }
                zout.putNextEntry(o);
                zout.write(data);
                zout.closeEntry();
            }
        }
        // Matches hex literals with type byte 01 or 04, such as 0x7f040012, which is rewritten to
        // 0x7f010012.
        Pattern hex = Pattern.compile("0x7f0[14][0-9a-fA-F]{4}");
        try (Stream<Path> s = Files.walk(rDir)) {
            for (Path p : s.filter(p -> p.toString().endsWith(".java")).collect(Collectors.toList())) {
                Matcher m = hex.matcher(new String(Files.readAllBytes(p), "UTF-8"));
                StringBuffer sb = new StringBuffer();
                while (m.find())
                    m.appendReplacement(sb, String.format("0x%08x", swap((int) Long.parseLong(m.group().substring(2), 16))));
                m.appendTail(sb);
                Files.write(p, sb.toString().getBytes("UTF-8"));
            }
        }
    }

    /**
     * Only these four data types have their data word passed through swap; values of other types
     * are left as they are.
     */
    static void swapValue(ByteBuffer b, int pos) { // Res_value: size(2) res0(1) dataType(1) data(4)
        int dataType = b.get(pos + 3) & 0xff;
        if (dataType == 0x01 || dataType == 0x02 || dataType == 0x07 || dataType == 0x08)
            b.putInt(pos + 4, swap(b.getInt(pos + 4)));
    }

    static void swapTable(ByteBuffer b) {
        int headerSize = b.getShort(2) & 0xffff;
        // Walks the top-level chunks by their size field and patches each package chunk.
        for (int pos = headerSize; pos < b.limit(); pos += b.getInt(pos + 4)) {
            if (b.getShort(pos) != 0x0200) continue; // package
            int end = pos + b.getInt(pos + 4);
            // After the 8-byte chunk header, a 4-byte id and a 256-byte name field, the next int
            // gives the offset of the type-name string pool.
            int typeStrings = pos + b.getInt(pos + 8 + 4 + 256);
            int offsets = typeStrings + (b.getShort(typeStrings + 2) & 0xffff);
            // Type ids start at 1, so offsets 0 and 12 are the name slots of types 1 and 4.
            int first = b.getInt(offsets);   // the names of types 1 and 4 trade places
            b.putInt(offsets, b.getInt(offsets + 12));
            b.putInt(offsets + 12, first);
            for (int c = pos + (b.getShort(pos + 2) & 0xffff); c < end; c += b.getInt(c + 4)) {
                int type = b.getShort(c) & 0xffff;
                // Only these two chunk kinds carry a type id, at byte 8; for both, 5 - id turns 1
                // into 4 and 4 into 1.
                if (type != 0x0201 && type != 0x0202) continue;
                int id = b.get(c + 8) & 0xff;
                if (id == 1 || id == 4) b.put(c + 8, (byte) (5 - id));
                // 0x0202 chunks need only the id change; 0x0201 chunks also have entries whose
                // values are patched.
                if (type == 0x0202) continue;
                int count = b.getInt(c + 12), entriesStart = c + b.getInt(c + 16);
                int offsetsAt = c + (b.getShort(c + 2) & 0xffff);
                for (int i = 0; i < count; i++) {
                    int off = b.getInt(offsetsAt + 4 * i);
                    // An offset of -1 means there is no entry at that index.
                    if (off == -1) continue;
                    int entry = entriesStart + off;
                    int size = b.getShort(entry) & 0xffff, flags = b.getShort(entry + 2) & 0xffff;
                    // With flag bit 1 clear, one value follows the entry header.
                    if ((flags & 1) == 0) {
                        swapValue(b, entry + size);
                        continue;
                    }
                    // With flag bit 1 set, a parent id and a count n follow, then n items of 12
                    // bytes: a name id and a value.
                    b.putInt(entry + 8, swap(b.getInt(entry + 8)));   // parent
                    int n = b.getInt(entry + 12);
                    for (int k = 0, map = entry + size; k < n; k++, map += 12) {
                        b.putInt(map, swap(b.getInt(map)));
                        swapValue(b, map + 4);
                    }
                }
            }
        }
    }

    static void swapXml(ByteBuffer b) {
        // Chunk walking starts after the file header, whose size is at byte 2.
        for (int c = b.getShort(2) & 0xffff; c < b.limit(); c += b.getInt(c + 4)) {
            int type = b.getShort(c) & 0xffff, header = b.getShort(c + 2) & 0xffff, size = b.getInt(c + 4);
            if (type == 0x0180) {         // resource map
                // The resource map is a plain array of ids, one per 4 bytes.
                for (int p = c + header; p < c + size; p += 4) b.putInt(p, swap(b.getInt(p)));
            } else if (type == 0x0102) {  // start element
                int ext = c + header;
                int attrStart = b.getShort(ext + 8) & 0xffff, attrSize = b.getShort(ext + 10) & 0xffff;
                int attrCount = b.getShort(ext + 12) & 0xffff;
                // The attribute table starts attrStart bytes after the element header, with
                // attrSize bytes per attribute; each typed value begins 12 bytes into its
                // attribute.
                for (int k = 0; k < attrCount; k++) swapValue(b, ext + attrStart + k * attrSize + 12);
            } else if (type == 0x0104) {  // CDATA
                // The typed value of a CDATA chunk follows a 4-byte field after its header.
                swapValue(b, c + header + 4);
            }
        }
    }
}
