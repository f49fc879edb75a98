package hu.dorlalix.keziszerszam.proba;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

final class ProjectArchive {
    static final String VERSION = "0.1.28";
    private static final int MAX_FILE = 8 * 1024 * 1024;
    private static final int MAX_TOTAL = 16 * 1024 * 1024;

    static Map<String, byte[]> readNative(File f) throws IOException {
        Map<String, byte[]> out = new LinkedHashMap<>();
        Set<String> names = new HashSet<>();
        Set<String> allowed = new HashSet<>(Arrays.asList(ProjectProbe.FILES));
        allowed.add("GE_download_manifest.json");
        allowed.add("OLVASS_EL.txt");
        try (ZipFile z = new ZipFile(f)) {
            for (Enumeration<? extends ZipEntry> it = z.entries(); it.hasMoreElements(); ) {
                ZipEntry e = it.nextElement();
                if (!names.add(e.getName()) || !allowed.contains(e.getName()) || e.isDirectory())
                    throw new IOException("Ismeretlen vagy ismételt ZIP-bejegyzés.");
            }
            if (!names.equals(allowed)) throw new IOException("Hiányos natív ZIP-csomag.");
            long total = 0;
            for (String name : ProjectProbe.FILES) {
                ZipEntry e = z.getEntry(name);
                if (e.getSize() < 0 || e.getSize() > MAX_FILE) throw new IOException("Túl nagy projektfájl.");
                ByteArrayOutputStream b = new ByteArrayOutputStream(); CRC32 crc = new CRC32();
                try (InputStream in = z.getInputStream(e)) {
                    byte[] buf = new byte[8192]; int r;
                    while ((r = in.read(buf)) >= 0) {
                        if (r == 0) continue;
                        if (b.size() + r > MAX_FILE) throw new IOException("Túl hosszú tömörített adat.");
                        b.write(buf, 0, r); crc.update(buf, 0, r);
                    }
                }
                byte[] bytes = b.toByteArray();
                if (bytes.length != e.getSize() || crc.getValue() != e.getCrc())
                    throw new IOException("A ZIP adatellenőrzése sikertelen.");
                total += bytes.length;
                if (total > MAX_TOTAL) throw new IOException("Túl nagy projektcsomag.");
                out.put(name, bytes);
            }
        }
        return out;
    }

    static class Summary {
        long bytes; int measurements = -1, structures = -1; String warning = "";
        String display() { return measurements >= 0 ? measurements + " mérési indexbejegyzés • " + structures + " struktúraelem" : "A mérési index előnézete nem értelmezhető; a nyers fájlok megmaradtak."; }
    }

    static Summary write(File out, Map<String, byte[]> data, String project, String serial, int remoteCrcFrames, int externalPictures, BooleanSupplier alive) throws IOException {
        Set<String> got = new LinkedHashSet<>(data.keySet());
        if (!got.equals(new LinkedHashSet<>(Arrays.asList(ProjectProbe.FILES)))) throw new IOException("Hiányos projektcsomag; nem menthető.");
        ProjectProbe.projectName(project);
        Summary s = new Summary(); for (byte[] b : data.values()) s.bytes += b.length;
        try { s.measurements = index(data, "Me"); s.structures = index(data, "Tr") - 1; if (s.structures < 0) throw new IOException("Hiányzó struktúragyökér."); }
        catch (IOException indexFailure) { s.measurements = s.structures = -1; s.warning = "A nyers projekt teljes, de az indexszerkezet eltér a támogatott mintától. Értelmezés külön ellenőrzendő."; }
        File parent = out.getCanonicalFile().getParentFile(); if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("A helyi mentési mappa nem hozható létre.");
        File tmp = new File(parent, "metrel-" + UUID.randomUUID() + ".partial");
        try {
            try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(tmp))) {
                for (String n : ProjectProbe.FILES) { ensure(alive); put(z, n, data.get(n)); }
                ensure(alive); put(z, "GE_download_manifest.json", manifest(data, project, serial, remoteCrcFrames, externalPictures, s).getBytes(StandardCharsets.UTF_8));
                put(z, "OLVASS_EL.txt", ("GE Kéziszerszám 0.1.28 – natív mérési adatcsomag\n\nEz a ZIP a műszer natív mérési törzsállományait tartalmazza. Nem PADFX és nem kész jegyzőkönyv.\nA kommunikációs CRC, a jelzett fájlméretek és a fájlbezárások ellenőrizve.\nA mérési értékek és minősítések tartalmi értelmezése külön ellenőrzést igényel.\nA külső a_picts képmappa nem része ennek a csomagnak.\nA manifestben fájlonként SHA-256 szerepel; ez a fogadott bájtokat azonosítja, nem gyártói fájlhash.\nA mérési PDF külön készíthető el az alkalmazásban.\n").getBytes(StandardCharsets.UTF_8));
            }
            ensure(alive);
            try { Files.move(tmp.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
            catch (AtomicMoveNotSupportedException atomicFailure) { Files.move(tmp.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING); }
        } finally { Files.deleteIfExists(tmp.toPath()); }
        return s;
    }

    private static void ensure(BooleanSupplier a) throws IOException { if (!a.getAsBoolean()) throw new IOException("A mentés megszakadt."); }
    private static void put(ZipOutputStream z, String n, byte[] b) throws IOException { z.putNextEntry(new ZipEntry(n)); z.write(b); z.closeEntry(); }
    static String sha256(byte[] b) throws IOException { try { StringBuilder s = new StringBuilder(); for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) s.append(String.format(Locale.ROOT, "%02x", x & 0xff)); return s.toString(); } catch (NoSuchAlgorithmException e) { throw new IOException("SHA-256 nem érhető el."); } }
    private static String manifest(Map<String, byte[]> r, String p, String serial, int crcFrames, int pictures, Summary s) throws IOException {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT); f.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder j = new StringBuilder("{\n  \"format\":\"GE_METREL_NATIVE_PROJECT_CORE_V1\",\n  \"app_version\":\"").append(VERSION).append("\",\n  \"transport\":\"Bluetooth Classic SPP\",\n  \"created_utc\":").append(json(f.format(new Date()))).append(",\n  \"project\":").append(json(p)).append(",\n  \"instrument_serial\":").append(json(serial)).append(",\n  \"crc_checked_frames\":").append(crcFrames).append(",\n  \"sizes_and_closes_verified\":true,\n  \"raw_bytes\":").append(s.bytes).append(",\n  \"measurement_index_entries\":").append(s.measurements).append(",\n  \"structure_entries_without_internal_root\":").append(s.structures).append(",\n  \"external_picture_entries_not_downloaded\":").append(pictures).append(",\n  \"measurement_values_interpreted\":false,\n  \"warning\":").append(json(s.warning)).append(",\n  \"files\":[\n");
        boolean first = true; for (String n : ProjectProbe.FILES) { if (!first) j.append(",\n"); byte[] b = r.get(n); j.append("    {\"name\":").append(json(n)).append(",\"bytes\":").append(b.length).append(",\"sha256\":").append(json(sha256(b))).append('}'); first = false; }
        return j.append("\n  ]\n}\n").toString();
    }
    static String json(String x) { StringBuilder o = new StringBuilder("\""); for (int i=0;i<x.length();i++) { char c=x.charAt(i); if (c=='"'||c=='\\') o.append('\\').append(c); else if (c<32) o.append(String.format(Locale.ROOT,"\\u%04x",(int)c)); else o.append(c); } return o.append('"').toString(); }
    // Little-endian 32-bit integer at offset o.
    private static int i32(byte[] b,int o) throws IOException { if (o<0||o+4>b.length) throw new IOException("Csonka index."); return (b[o]&255)|((b[o+1]&255)<<8)|((b[o+2]&255)<<16)|(b[o+3]<<24); }
    // Walks each active index entry's page chain in the data file, checking allocation bits and page headers.
    private static int index(Map<String,byte[]> fs,String p) throws IOException {
        byte[] id=fs.get(p+"IdDat.bin"),idf=fs.get(p+"IdFat.bin"),d=fs.get(p+"Dat.bin"),fa=fs.get(p+"Fat.bin");
        if (id.length%41!=0||d.length%256!=0) throw new IOException("Eltérő natív indexhossz.");
        Set<Integer>pages=new HashSet<>();Set<String>ids=new HashSet<>();int base=0;for(int ix:NativeMeasurements.activeIndexOffsets(id,idf)){int start=i32(id,ix);ByteArrayOutputStream b=new ByteArrayOutputStream();String idv=new String(id,ix+4,37,StandardCharsets.UTF_8).split("\u0000",2)[0];if(!ids.add(idv))throw new IOException("Ismételt indexazonosító.");if(idv.equals("-1"))base++;int prev=-2,cur=start;while(cur!=-2){if(cur<0||cur%256!=0||cur+256>d.length||!pages.add(cur))throw new IOException("Hibás vagy körkörös natív oldallánc.");int pg=cur/256,by=pg/8;if(by>=fa.length||(fa[by]&(128>>(pg%8)))==0)throw new IOException("Nem foglalt memóriaoldal.");if(d[cur+4]!=-126||i32(d,cur+5)!=prev)throw new IOException("Hibás oldalfejléc.");b.write(d,cur+10,246);prev=cur;cur=i32(d,cur);}byte[]x=b.toByteArray();int offset=p.equals("Me")?14:21;if(x.length==0||x[0]!=11||i32(x,offset)!=ix)throw new IOException("Eltérő memóriarekord vagy index.");}
        if(p.equals("Tr")&&base!=1)throw new IOException("Eltérő belső gyökér.");return ids.size();
    }
}
