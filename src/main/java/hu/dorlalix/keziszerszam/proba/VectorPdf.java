/*
 * Builds a PDF 1.4 file in memory. Drawing calls append content-stream operators to the current
 * page's buffer, converting coordinates measured down from the top into PDF's bottom-up space.
 * finish then turns those buffers, both embedded fonts, the logo and the deduplicated JPEG images
 * into numbered objects with a cross-reference table. Text is written as two-byte codes equal to
 * the Java char values, so each font becomes a Type0 font with Identity-H encoding, and its glyph
 * map and ToUnicode CMap are built from the chars recorded while drawing. page must come before
 * any drawing, and all drawing must come before finish, because the font maps cover only chars
 * already encoded.
 */
package hu.dorlalix.keziszerszam.proba;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.zip.DeflaterOutputStream;

/** Natív PDF-író beágyazott TrueType betűkkel, GID- és Unicode-CMap-pel. */
final class VectorPdf {
    /**
     * A4 size in points; drawing calls take y downward from the top and subtract it from HEIGHT.
     */
    static final float WIDTH = 595.28f, HEIGHT = 841.89f;
    /**
     * Serialized object bodies; an object's number is its index plus one, and a null entry marks a
     * reserved number whose body is not yet set.
     */
    private final List<byte[]> objects=new ArrayList<>();
    private final List<StringBuilder> pages=new ArrayList<>();
    /**
     * cur is null until page is called. images is keyed by the SHA-256 of each JPEG, and its
     * insertion order fixes the /ImgN resource names.
     */
    private StringBuilder cur; private final LinkedHashMap<String,byte[]> images=new LinkedHashMap<>();
    String author="";
    final Font regular, bold; private final byte[] logo; private final int logoW,logoH;

    /**
     * The logo's size is parsed here, so a malformed or non-RGB logo fails at construction rather
     * than in finish.
     */
    VectorPdf(byte[] r,byte[] b,byte[] j) throws IOException{ regular=new Font(r,"Lato-Regular"); bold=new Font(b,"Lato-Bold"); logo=j.clone(); int[] s=jpegSize(j); logoW=s[0]; logoH=s[1];}
    void page(){ if(pages.size()>=1000) throw new IllegalArgumentException("A PDF túlépné az 1000 oldalas korlátot."); cur=new StringBuilder(); pages.add(cur); }
    int pageCount(){return pages.size();}
    /**
     * Later drawing calls append to page i, which may be any page already created.
     */
    void select(int i){cur=pages.get(i);}

    /**
     * Sets the fill colour, selects F1 or F2, places the baseline origin at (x, HEIGHT−y) with a
     * translation-only matrix and shows the hex codes. encode throws on chars the font lacks and
     * records the ones used.
     */
    void text(String s,float x,float y,float size,boolean bd,int c){
        Font f=bd?bold:regular; String h=f.encode(clean(s));
        cur.append(rgb(c)).append(" rg BT /").append(bd?"F2":"F1").append(' ').append(num(size))
           .append(" Tf 1 0 0 1 ").append(num(x)).append(' ').append(num(HEIGHT-y)).append(" Tm <").append(h).append("> Tj ET\n");
    }
    /**
     * y is the top edge measured from the page top, so the PDF lower-left corner is HEIGHT−y−h;
     * e.g. y 100, h 20 gives 721.890.
     */
    void rect(float x,float y,float w,float h,int c){cur.append(rgb(c)).append(" rg ").append(num(x)).append(' ').append(num(HEIGHT-y-h)).append(' ').append(num(w)).append(' ').append(num(h)).append(" re f\n");}
    void line(float x,float y,float w,int c){rect(x,y,w,0.5f,c);}
    /**
     * Image space is the unit square, so the cm matrix alone scales the logo to w×h with its
     * lower-left corner at HEIGHT−y−h.
     */
    void logo(float x,float y,float w,float h){cur.append("q ").append(num(w)).append(" 0 0 ").append(num(h)).append(' ').append(num(x)).append(' ').append(num(HEIGHT-y-h)).append(" cm /Logo Do Q\n");}
    /** Deduplikált RGB JPEG kép elhelyezése. */
    void image(byte[] jpg,float x,float y,float w,float h)throws IOException{jpegSize(jpg); String k=ProjectArchive.sha256(jpg); if(!images.containsKey(k)) images.put(k,jpg.clone()); int i=0; for(String key:images.keySet()){if(key.equals(k))break;i++;} cur.append("q ").append(num(w)).append(" 0 0 ").append(num(h)).append(' ').append(num(x)).append(' ').append(num(HEIGHT-y-h)).append(" cm /Img").append(i).append(" Do Q\n");}
    /**
     * The top and left strips lie inside the box, while the bottom and right ones start at y+h and
     * x+w, just outside it.
     */
    void border(float x,float y,float w,float h,int c){rect(x,y,w,0.4f,c);rect(x,y+h,w,0.4f,c);rect(x,y,0.4f,h,c);rect(x+w,y,0.4f,h,c);}
    float width(String s,float size,boolean bold){return (bold?this.bold:regular).width(clean(s),size);}
    /** Szóhatáron tördeli a szöveget a megadott oszlopszélességre. */
    List<String> wrap(String text,float size,boolean bold,float cap){
        // Widths are summed per char, and after a break at a space the tail's width is recomputed
        // with Font.width. Rejecting any char wider than cap guarantees the while loop ends,
        // because a single char always fits on an empty line.
        if(cap<=0)throw new IllegalArgumentException("Hibás oszlopszélesség."); Font f=bold?this.bold:regular; List<String> out=new ArrayList<>();
        // On overflow the line breaks at the last space, and the tail moves to the next line. With
        // no space, or when the tail still overflows, it breaks hard before the character. Leading
        // spaces on a new line are dropped, and empty paragraphs stay as empty lines.
        for(String p:clean(text).split("\n",-1)){ if(p.isEmpty()){out.add("");continue;} StringBuilder line=new StringBuilder(); float w=0; int sp=-1; for(int i=0;i<p.length();i++){char ch=p.charAt(i);float cw=f.charWidth(ch)*size/1000f;if(cw>cap)throw new IllegalArgumentException("A karakter szélesebb a PDF oszlopánál."); while(w+cw>cap&&line.length()>0){ if(sp>=0){String t=line.substring(sp+1);out.add(line.substring(0,sp));line.setLength(0);line.append(t);w=f.width(t,size);sp=-1;}else{out.add(line.toString());line.setLength(0);w=0;}}if(ch==' '&&line.length()==0)continue;line.append(ch);w+=cw;if(ch==' ')sp=line.length()-1;}if(line.length()>0)out.add(line.toString());}
        return out;
    }
    /**
     * Only tabs and CRs are replaced; a remaining LF reaching text or width is rejected by
     * charWidth as a control char.
     */
    static String clean(String s){return s==null?"":s.replace("\r\n","\n").replace('\r','\n').replace('\t',' ');}

    /**
     * Appends a placeholder and returns its 1-based number, so an object can be referenced before
     * its body exists.
     */
    private int reserve(){objects.add(null);return objects.size();}
    private int obj(String s){int id=reserve();set(id,s);return id;}
    private void set(int id,String s){objects.set(id-1,ascii(s));}
    /**
     * DeflaterOutputStream writes zlib-framed data as FlateDecode expects. /Length is the stored,
     * possibly compressed, size, and the number is reserved only after compression succeeds.
     */
    private int stream(String dict,byte[] data,boolean flate)throws IOException{
        if(flate){ByteArrayOutputStream z=new ByteArrayOutputStream();try(DeflaterOutputStream d=new DeflaterOutputStream(z)){d.write(data);} data=z.toByteArray(); dict+=" /Filter /FlateDecode";}
        int id=reserve(); ByteArrayOutputStream b=new ByteArrayOutputStream(); b.write(ascii("<< "+dict+" /Length "+data.length+" >>\nstream\n")); b.write(data); b.write(ascii("\nendstream")); objects.set(id-1,b.toByteArray()); return id;
    }
    byte[] finish(String title)throws IOException{
        // Catalog and Pages numbers are reserved first so each page can name its parent, and their
        // bodies are set once all kids exist. Image XObjects are emitted in the images map's
        // iteration order, so the k-th entry becomes /Imgk, matching the index image computed
        // while drawing. Every page shares one resource dictionary holding both fonts, the logo
        // and all images.
        if(pages.isEmpty())throw new IOException("Nincs exportálható PDF-oldal."); int catalog=reserve(), pagesId=reserve(); int f1=font(regular), f2=font(bold); int le=stream("/Type /XObject /Subtype /Image /Width "+logoW+" /Height "+logoH+" /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode",logo,false); StringBuilder xobj=new StringBuilder("/Logo "+le+" 0 R "); int ii=0; for(byte[] jpg:images.values()){int[] s=jpegSize(jpg); int id=stream("/Type /XObject /Subtype /Image /Width "+s[0]+" /Height "+s[1]+" /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode",jpg,false); xobj.append("/Img").append(ii++).append(' ').append(id).append(" 0 R ");}
        StringBuilder kids=new StringBuilder();
        // Each page's operators are deflated into their own content stream.
        for(StringBuilder p:pages){int c=stream("",ascii(p.toString()),true); kids.append(obj("<< /Type /Page /Parent "+pagesId+" 0 R /MediaBox [0 0 "+num(WIDTH)+" "+num(HEIGHT)+"] /Resources << /Font << /F1 "+f1+" 0 R /F2 "+f2+" 0 R >> /XObject << "+xobj+" >> >> /Contents "+c+" 0 R >>")).append(" 0 R ");}
        set(pagesId,"<< /Type /Pages /Count "+pages.size()+" /Kids ["+kids+"] >>"); set(catalog,"<< /Type /Catalog /Pages "+pagesId+" 0 R /Lang (hu-HU) >>");
        // Az Info szótár szövegei UTF-16BE hexa formában.
        int info=obj("<< /Title <FEFF"+unicode(title)+"> /Author <FEFF"+unicode(author)+"> /Creator (GE Keziszerszam Proba 0.1.28) >>");
        // The comment line of four bytes above 127 after the header is the usual marker that the
        // file holds binary data.
        ByteArrayOutputStream out=new ByteArrayOutputStream(); out.write(ascii("%PDF-1.4\n%")); out.write(new byte[]{(byte)0xe2,(byte)0xe3,(byte)0xcf,(byte)0xd3});out.write('\n');
        // off[n] is the byte offset of object n, taken just before its "n 0 obj" line; a
        // still-null slot means a reserved number was never filled.
        long[] off=new long[objects.size()+1]; for(int i=0;i<objects.size();i++){if(objects.get(i)==null)throw new IOException("Hiányzó PDF-objektum.");off[i+1]=out.size();out.write(ascii((i+1)+" 0 obj\n"));out.write(objects.get(i));out.write(ascii("\nendobj\n"));}
        // Entry 0 heads the free list. Each in-use entry is exactly 20 bytes, e.g. offset 15 gives
        // "0000000015 00000 n " plus a newline.
        long x=out.size();out.write(ascii("xref\n0 "+(objects.size()+1)+"\n0000000000 65535 f \n"));for(int i=1;i<=objects.size();i++)out.write(ascii(String.format(Locale.ROOT,"%010d 00000 n \n",off[i])));
        // startxref points at the offset where the xref keyword was written.
        out.write(ascii("trailer\n<< /Size "+(objects.size()+1)+" /Root "+catalog+" 0 R /Info "+info+" 0 R >>\nstartxref\n"+x+"\n%%EOF\n")); return out.toByteArray();
    }
    /**
     * Emits one Type0 font as five objects: the deflated TrueType program with Length1 holding its
     * uncompressed size, the descriptor, the CIDToGIDMap, the CIDFont with widths, and the
     * ToUnicode CMap. CapHeight reuses the ascent.
     */
    private int font(Font f)throws IOException{
        int ff=stream("/Length1 "+f.bytes.length,f.bytes,true); int fd=obj("<< /Type /FontDescriptor /FontName /"+f.name+" /Flags 32 /FontBBox ["+f.bbox+"] /ItalicAngle 0 /Ascent "+f.ascent+" /Descent "+f.descent+" /CapHeight "+f.ascent+" /StemV 80 /FontFile2 "+ff+" 0 R >>");
        // map holds two bytes for each of the 65536 possible codes; codes left at zero map to
        // glyph 0.
        byte[] map=new byte[0x20000];StringBuilder widths=new StringBuilder();StringBuilder cmap=new StringBuilder();
        // The code equals the char value, so bytes 2·ch and 2·ch+1 get the big-endian GID; e.g.
        // 'A' (0x41) with GID 36 sets bytes 130 and 131 to 0 and 36.
        List<Character> used=new ArrayList<>(f.used); for(char ch:used){int gid=f.glyph(ch);map[ch*2]=(byte)(gid>>>8);map[ch*2+1]=(byte)gid;widths.append((int)ch).append(" [").append(f.charWidth(ch)).append("] ");}
        // Each bfchar block holds at most 100 entries, the CMap format's limit; 250 used chars
        // give blocks of 100, 100 and 50. Each code maps to itself because codes are UTF-16 units.
        for(int off=0;off<used.size();off+=100){int end=Math.min(used.size(),off+100);cmap.append(end-off).append(" beginbfchar\n");for(int j=off;j<end;j++){String hex=hex(used.get(j));cmap.append('<').append(hex).append("> <").append(hex).append(">\n");}cmap.append("endbfchar\n");}
        int mapStream=stream("",map,true);int df=obj("<< /Type /Font /Subtype /CIDFontType2 /BaseFont /"+f.name+" /CIDSystemInfo << /Registry (Adobe) /Ordering (Identity) /Supplement 0 >> /FontDescriptor "+fd+" 0 R /DW 1000 /W ["+widths+"] /CIDToGIDMap "+mapStream+" 0 R >>");
        int toUni=stream("",ascii("/CIDInit /ProcSet findresource begin\n12 dict begin\nbegincmap\n/CIDSystemInfo << /Registry (Adobe) /Ordering (UCS) /Supplement 0 >> def\n/CMapName /GEUnicode def\n/CMapType 2 def\n1 begincodespacerange\n<0000> <FFFF>\nendcodespacerange\n"+cmap+"endcmap\nCMapName currentdict /CMap defineresource pop\nend end\n"),true); return obj("<< /Type /Font /Subtype /Type0 /BaseFont /"+f.name+" /Encoding /Identity-H /DescendantFonts ["+df+" 0 R] /ToUnicode "+toUni+" 0 R >>");
    }
    /** Kis TrueType-értelmező: táblák, metrikák és a (3,1) formátum-4 Unicode cmap. */
    static final class Font{
        final byte[] bytes; final String name; final String bbox; final int ascent,descent;
        /**
         * glyphs caches lookups per char, with −1 meaning not looked up yet. used is sorted, so W
         * and bfchar entries come out in ascending order. cmap and hmtx are byte offsets into
         * bytes, units is unitsPerEm and metrics the number of long horizontal metrics.
         */
        final SortedSet<Character> used=new TreeSet<>(); private final int cmap,segments,units,metrics,hmtx; private final int[] glyphs=new int[65536];
        /**
         * Scales ascent, descent and the bounding box to 1000 units, then scans the cmap encoding
         * records for platform 3, encoding 1 with a format-4 subtable. Any read past the array end
         * becomes an IOException.
         */
        Font(byte[] data,String name)throws IOException{bytes=data.clone();this.name=name;Arrays.fill(glyphs,-1);try{int head=table("head"),hhea=table("hhea"),mapTable=table("cmap");hmtx=table("hmtx");units=u16(head+18);metrics=u16(hhea+34);if(units==0||metrics==0)throw new IOException("Hibás betűméret.");ascent=scale(s16(hhea+4));descent=scale(s16(hhea+6));int minX=scale(s16(head+36)),minY=scale(s16(head+38)),maxX=scale(s16(head+40)),maxY=scale(s16(head+42));bbox=minX+" "+minY+" "+maxX+" "+maxY;int chosen=-1;for(int i=0;i<u16(mapTable+2);i++){int r=mapTable+4+i*8;if(u16(r)==3&&u16(r+2)==1){int c=(int)u32(r+4)+mapTable;if(u16(c)==4){chosen=c;break;}}}if(chosen<0)throw new IOException("Nincs támogatott Unicode betűkészlet.");cmap=chosen;segments=u16(cmap+6)/2;if(segments<=0)throw new IOException("Hibás Unicode-tábla.");}catch(IndexOutOfBoundsException e){throw new IOException("Sérült betűkészlet.",e);}}
        /**
         * Directory records are 16 bytes from offset 12 (tag, checksum, offset, length), and the
         * table count is at offset 4. A table whose offset plus length exceeds the file is
         * rejected.
         */
        private int table(String t)throws IOException{for(int i=0;i<u16(4);i++){int r=12+i*16;if(new String(bytes,r,4,StandardCharsets.US_ASCII).equals(t)){long o=u32(r+8); if(o+u32(r+12)>bytes.length)throw new IOException("Csonka betűtábla.");return(int)o;}}throw new IOException("Hiányzó betűtábla: "+t);}
        /**
         * scale rounds font units to 1000 per em, e.g. 1024 with units 2048 gives 500.
         */
        private int u16(int p){return((bytes[p]&255)<<8)|(bytes[p+1]&255);}private int s16(int p){return(short)u16(p);}private long u32(int p){return((long)u16(p)<<16)|u16(p+2);}private int scale(int v){return Math.round(v*1000f/units);}
        /**
         * Takes the first segment whose end code is at least ch; below its start code the char has
         * no glyph. With a zero range offset the GID is ch plus delta modulo 65536, e.g. 0x41 with
         * delta −29 gives 36. Otherwise the offset counts from the range-offset entry itself, and
         * a zero glyph stays 0. Result 0 means missing and is cached too.
         */
        int glyph(char ch){if(glyphs[ch]>=0)return glyphs[ch];int result=0;int endCodes=cmap+14,start=endCodes+segments*2+2,delta=start+segments*2,rangeOffsets=delta+segments*2;for(int i=0;i<segments;i++){int p=i*2;if(ch<=u16(endCodes+p)){int startCode=u16(start+p);if(ch<startCode)break;int rangeOffset=u16(rangeOffsets+p);if(rangeOffset==0)result=(ch+s16(delta+p))&65535;else{int g=u16(rangeOffsets+p+rangeOffset+(ch-startCode)*2);result=g==0?0:(g+s16(delta+p))&65535;}break;}}glyphs[ch]=result;return result;}
        /**
         * Rejects surrogate halves, control chars and chars without a glyph. GIDs at or past
         * numberOfHMetrics reuse the last advance width, as the hmtx layout prescribes.
         */
        int charWidth(char ch){if(Character.isSurrogate(ch)||ch<32||glyph(ch)==0)throw new IllegalArgumentException("A PDF-betűkészlet nem tartalmazza ezt a karaktert: U+"+hex(ch));int gid=glyph(ch);return scale(u16(hmtx+Math.min(gid,metrics-1)*4));}
        float width(String s,float size){float w=0;for(char ch:s.toCharArray())w+=charWidth(ch)*size/1000f;return w;}
        /**
         * charWidth runs only as validation, so unsupported text throws before anything is
         * appended to a page.
         */
        String encode(String s){StringBuilder h=new StringBuilder();for(char ch:s.toCharArray()){charWidth(ch);used.add(ch);h.append(VectorPdf.hex(ch));}return h.toString();}
    }
    private static String unicode(String s){StringBuilder h=new StringBuilder();for(char ch:s.toCharArray())h.append(hex(ch));return h.toString();}
    /**
     * Always four uppercase digits, e.g. 'é' (U+00E9) gives 00E9.
     */
    private static String hex(char ch){char[] t="0123456789ABCDEF".toCharArray();return new String(new char[]{t[(ch>>>12)&15],t[(ch>>>8)&15],t[(ch>>>4)&15],t[ch&15]});}
    /**
     * Locale.ROOT keeps the decimal separator a dot. rgb splits 0xRRGGBB into 0–1 components, e.g.
     * 0xFF8000 gives 1.000 0.502 0.000.
     */
    private static String num(float v){return String.format(Locale.ROOT,"%.3f",v);} private static String rgb(int c){return num(((c>>16)&255)/255f)+" "+num(((c>>8)&255)/255f)+" "+num((c&255)/255f);}
    private static byte[] ascii(String s){return s.getBytes(StandardCharsets.US_ASCII);} 
    /**
     * After the SOI marker it walks marker segments; fill bytes 0xFF are skipped, and p then sits
     * on a length that counts its own two bytes, so p+l is the next marker. At SOF0, SOF1 or SOF2
     * it requires three components and returns width from p+5 and height from p+3. A segment
     * running past the end stops the walk and raises the error.
     */
    static int[] jpegSize(byte[] j)throws IOException{if(j.length<4||(j[0]&255)!=0xff||(j[1]&255)!=0xd8)throw new IOException("Hibás GE-logó.");int p=2;while(p+4<=j.length){if((j[p++]&255)!=0xff)throw new IOException("Hibás JPEG-jelölő.");int m=j[p++]&255;while(m==0xff&&p<j.length)m=j[p++]&255;int l=((j[p]&255)<<8)|(j[p+1]&255);if(l<2||p+l>j.length)break;if(m==0xc0||m==0xc1||m==0xc2){if(l<8||j[p+7]!=3)throw new IOException("A logó csak RGB JPEG lehet.");return new int[]{((j[p+5]&255)<<8)|(j[p+6]&255),((j[p+3]&255)<<8)|(j[p+4]&255)};}p+=l;}throw new IOException("Nem olvasható a GE-logó mérete.");}
}
