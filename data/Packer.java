import java.io.*;
import java.nio.file.*;
import java.util.*;

/**
 * Build tool (JDK 17, not game code), run by Maven: java data/Packer.java <dataDir> <outDir>.
 * Each source <dataDir>/N.txt becomes the jar resource <outDir>/N, which the game opens as "/N".
 *
 * Sources are words separated by blanks; "#" starts a comment and "..." is one word (\n in it is a
 * line break). A directive starts an entry (its first byte, the tag, is the number after it):
 *   table              the file is a string table (loadStringTable): a count byte, then each "string"
 *                      as a length byte and its UTF-8 bytes; no archive header
 *   entry T values     values: 7 (a byte), 7*3 (three bytes 7), 0..9 (the bytes 0 to 9), 300s (u16),
 *                      70000i (s32), "text" (its Latin-1 bytes), and the tagged values of readObject:
 *                      b{ } s{ } i{ } arrays of numbers (with * and .. as above) or of such arrays;
 *                      s*3{ .. } inside an array is three copies
 *   texts T N id "text" ...   a text group: a data entry and its index entry (u16 count N, then the
 *                      u16 end offset of each text); ids not listed get "T<id>"
 *   wav T              a short silent 8-bit mono PCM WAV (T is the format byte: a "/1" index)
 *   sprite T           a Sprite (layout at the top of Sprite.java), built from the lines
 *                        flags N | mod w h colour | pal colours.. | f refs.. (index dx dy flags each)
 *                        | a frames.. (frame delay dx dy each) | lh lineHeight
 *                      f*K and a*K add K copies of the frame or animation
 *   times K            repeats the entries the directive before it made until the archive has K;
 *                      "times K from E" repeats the entries from entry E on
 * Inside i{ }, sine(N,S) is N values S * sin(k * 90 / (N - 1) degrees), k = 0..N-1 (rounded), and
 * root(N,S) is N values S * sqrt(k), rounded down.
 * Any other file is an archive: u16 entry count, u16 chunk count 1, u16 first entry 0, then the
 * entries' absolute u32 offsets (one more than the entries), then the entries.
 */
public class Packer {
   static List<String> tok;
   static int p;
   static List<byte[]> entries = new ArrayList<>();
   static ByteArrayOutputStream cur;
   static final List<String> DIRECTIVES = List.of("table", "entry", "texts", "wav", "sprite", "times");

   public static void main(String[] args) throws Exception {
      Path out = Paths.get(args[1]);
      Files.createDirectories(out);
      try (DirectoryStream<Path> ds = Files.newDirectoryStream(Paths.get(args[0]), "[0-9]*.txt")) {
         for (Path f : ds) {
            Files.write(out.resolve(f.getFileName().toString().replace(".txt", "")), pack(Files.readString(f)));
         }
      }
   }

   static byte[] pack(String src) throws IOException {
      tok = tokens(src);
      p = 0;
      entries.clear();
      cur = null;
      if (tok.get(0).equals("table")) {
         ByteArrayOutputStream o = new ByteArrayOutputStream();
         o.write(tok.size() - 1);
         for (String t : tok.subList(1, tok.size())) {
            byte[] b = t.substring(1).getBytes("UTF-8");
            o.write(b.length);
            o.write(b);
         }
         return o.toByteArray();
      }
      int last = 0;
      while (p < tok.size()) {
         String t = tok.get(p++);
         if (DIRECTIVES.contains(t)) close();
         if (DIRECTIVES.contains(t) && !t.equals("times")) last = entries.size();
         switch (t) {
            case "entry": start(); break;
            case "texts": texts(); break;
            case "wav": start(); wav(); break;
            case "sprite": start(); sprite(); break;
            case "times":
               close();
               int k = num(tok.get(p++));
               if (p < tok.size() && tok.get(p).equals("from")) { p++; last = num(tok.get(p++)); }
               for (int n = entries.size() - last; entries.size() < k; ) entries.add(entries.get(entries.size() - n));
               break;
            default: p--; value(cur);
         }
      }
      close();
      ByteArrayOutputStream o = new ByteArrayOutputStream();
      int n = entries.size();
      le(o, n, 2); le(o, 1, 2); le(o, 0, 2);
      int off = 6 + 4 * (n + 1);
      le(o, off, 4);
      for (byte[] e : entries) le(o, off += e.length, 4);
      for (byte[] e : entries) o.write(e);
      return o.toByteArray();
   }

   static void start() {
      cur = new ByteArrayOutputStream();
      cur.write(num(tok.get(p++)));
   }

   static void close() {
      if (cur != null) entries.add(cur.toByteArray());
      cur = null;
   }

   static void value(ByteArrayOutputStream o) throws IOException {
      String t = tok.get(p);
      if (t.startsWith("\"")) {
         p++;
         o.write(t.substring(1).getBytes("ISO-8859-1"));
      } else if (t.endsWith("{")) {
         p++;
         o.write(array(t.charAt(0)));
      } else if (t.endsWith("s") || t.endsWith("i")) {
         p++;
         le(o, num(t.substring(0, t.length() - 1)), t.endsWith("s") ? 2 : 4);
      } else {
         for (int v : nums()) o.write(v);
      }
   }

   /** Numbers up to the next other word; 7*3 is three 7s and 0..9 counts up. */
   static List<Integer> nums() {
      List<Integer> r = new ArrayList<>();
      while (p < tok.size() && tok.get(p).matches("-?(0x[0-9a-fA-F]+|\\d+)(\\*\\d+|\\.\\.-?\\d+)?")) {
         String[] t = tok.get(p++).split("\\*|\\.\\.");
         int v = num(t[0]);
         if (t.length == 1) r.add(v);
         else if (tok.get(p - 1).contains("*")) for (int k = num(t[1]); k > 0; k--) r.add(v);
         else for (int e = num(t[1]); v <= e; v++) r.add(v);
      }
      return r;
   }

   /** readObject's tagged value: header (width << 4 | 8 for a u16 count | kind), count, elements. */
   static byte[] array(char type) throws IOException {
      int kind = "bsi".indexOf(type);
      List<byte[]> subs = new ArrayList<>();
      List<Integer> vals = new ArrayList<>();
      while (!tok.get(p).equals("}")) {
         String t = tok.get(p);
         if (t.endsWith("{")) {
            p++;
            int elementStart = p;
            for (int k = t.length() > 2 ? num(t.substring(2, t.length() - 1)) : 1; k > 0; k--) { p = elementStart; subs.add(array(t.charAt(0))); }
         }
         else if (t.startsWith("sine(") || t.startsWith("root(")) {
            p++;
            String[] args = t.substring(5, t.length() - 1).split(",");
            int n = num(args[0]), scale = num(args[1]);
            for (int k = 0; k < n; k++) vals.add(t.startsWith("sine") ? (int) Math.round(scale * Math.sin(k * Math.PI / 2 / (n - 1))) : (int) (scale * Math.sqrt(k)));
         }
         else vals.addAll(nums());
      }
      p++;
      int width = 0, n;
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      if (!subs.isEmpty()) {
         n = subs.size();
         width = 2;
         for (byte[] b : subs) { width = (b[0] & 4) != 0 ? 0 : width; body.write(b); }
         kind |= 4;
      } else {
         n = vals.size();
         for (int v : vals) {
            if (kind > 0 && (v < -128 || v > 127)) width = Math.max(width, 1);
            if (kind == 2 && (v < -32768 || v > 65535)) width = 2;
         }
         for (int v : vals) le(body, v, kind == 0 ? 1 : 1 << width);
      }
      ByteArrayOutputStream o = new ByteArrayOutputStream();
      o.write(width << 4 | (n > 255 ? 8 : 0) | kind);
      le(o, n, n > 255 ? 2 : 1);
      body.writeTo(o);
      return o.toByteArray();
   }

   static void texts() throws IOException {
      int tag = num(tok.get(p++)), n = num(tok.get(p++));
      String[] s = new String[n];
      while (p < tok.size() && tok.get(p).matches("\\d+")) s[num(tok.get(p++))] = tok.get(p++).substring(1);
      ByteArrayOutputStream data = new ByteArrayOutputStream(), index = new ByteArrayOutputStream();
      data.write(tag);
      index.write(tag);
      le(index, n, 2);
      for (int i = 0; i < n; i++) {
         data.write((s[i] != null ? s[i] : "T" + i).getBytes("ISO-8859-1"));
         le(index, data.size() - 1, 2);
      }
      entries.add(data.toByteArray());
      entries.add(index.toByteArray());
   }

   static void wav() throws IOException {
      int n = 400;
      cur.write("RIFF".getBytes());
      le(cur, 36 + n, 4);
      cur.write("WAVEfmt ".getBytes());
      le(cur, 16, 4); le(cur, 1, 2); le(cur, 1, 2); le(cur, 8000, 4); le(cur, 8000, 4); le(cur, 1, 2); le(cur, 8, 2);
      cur.write("data".getBytes());
      le(cur, n, 4);
      for (int i = 0; i < n; i++) cur.write(128);
   }

   static void sprite() throws IOException {
      int flags = 0, lh = 0, colours = 0;
      List<Integer> mods = new ArrayList<>(), pals = new ArrayList<>();
      List<List<Integer>> frames = new ArrayList<>(), anims = new ArrayList<>();
      while (p < tok.size() && !DIRECTIVES.contains(tok.get(p))) {
         String[] k = tok.get(p++).split("\\*");
         List<Integer> v = nums();
         switch (k[0]) {
            case "flags": flags = v.get(0); break;
            case "lh": lh = v.get(0); break;
            case "mod": mods.addAll(v); break;
            case "pal": pals.addAll(v); colours = v.size(); break;
            case "f": case "a":
               for (int c = k.length > 1 ? num(k[1]) : 1; c > 0; c--) (k[0].equals("f") ? frames : anims).add(v);
               break;
            default: throw new IOException("sprite: " + k[0]);
         }
      }
      le(cur, flags, 4);
      le(cur, mods.size() / 3, 2);
      for (int v : mods) le(cur, v, 2);
      le(cur, colours == 0 ? 0 : pals.size() / colours, 2);
      le(cur, colours, 2);
      for (int v : pals) le(cur, v, 4);
      for (List<List<Integer>> l : List.of(frames, anims)) {
         le(cur, l.size(), 2);
         for (List<Integer> r : l) le(cur, r.size() / 4, 2);
         for (List<Integer> r : l) for (int v : r) le(cur, v, 2);
      }
      le(cur, lh, 2);
   }

   static int num(String t) {
      return t.startsWith("0x") ? (int) Long.parseLong(t.substring(2), 16) : Integer.parseInt(t);
   }

   static void le(OutputStream o, int v, int n) throws IOException {
      for (int i = 0; i < n; i++) o.write(v >> 8 * i);
   }

   /** Words end at blanks and after "{"; "}" is a word; "..." is one word, kept with its opening quote. */
   static List<String> tokens(String s) {
      List<String> r = new ArrayList<>();
      int i = 0;
      while (i < s.length()) {
         char c = s.charAt(i);
         if (c == '#') {
            while (i < s.length() && s.charAt(i) != '\n') i++;
         } else if (Character.isWhitespace(c)) {
            i++;
         } else if (c == '"') {
            int j = s.indexOf('"', i + 1);
            r.add(s.substring(i, j).replace("\\n", "\n"));
            i = j + 1;
         } else {
            int j = i;
            while (j < s.length() && !Character.isWhitespace(s.charAt(j)) && "{}".indexOf(s.charAt(j)) < 0) j++;
            if (j < s.length() && s.charAt(j) == '{' || j == i) j++;
            r.add(s.substring(i, j));
            i = j;
         }
      }
      return r;
   }
}
