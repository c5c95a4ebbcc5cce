package dev.peanuts.mods;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** An MSBT file with TXT2 and LBL1 sections being edited, length-changing text swaps and label additions included. */
public final class Msbt
{
   /**
    * magic and body are parallel lists in file order. txt, lbl and atr index them, and stay -1
    * when that section is absent.
    */
   private final List<String> magic = new ArrayList<>();
   private final List<byte[]> body = new ArrayList<>();
   private final Map<String, Integer> labels = new HashMap<>();
   private final List<List<String>> buckets = new ArrayList<>();
   private final List<byte[]> texts = new ArrayList<>();   //  The raw text bytes, in index order.
   private int txt = -1;
   private int lbl = -1;
   private int atr = -1;

   private final ByteOrder order;
   private final byte[] head;

   private Msbt(ByteOrder order, byte[] head)
   {
      this.order = order;
      this.head = head;
   }

   /** Read a whole MSBT file with all its sections. */
   public static Msbt read(byte[] in) throws IOException
   {
      if (in.length < 32 || !new String(in, 0, 8, StandardCharsets.US_ASCII).equals("MsgStdBn"))
         throw new IOException("not an MSBT file");
      // A first byte of 0xff here means little endian. Every later multi-byte read and write
      // follows this order.
      ByteOrder order = (in[8] & 0xff) == 0xff ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
      if (in[12] != 1)
         throw new IOException("MSBT: not UTF-16 text");
      ByteBuffer all = ByteBuffer.wrap(in).order(order);

      // The 32 byte header is written back as read, except for the total size field.
      Msbt f = new Msbt(order, Arrays.copyOf(in, 32));
      int sections = all.getShort(14) & 0xffff;
      int pos = 32;
      for (int s = 0; s < sections; s++)
      {
         String name = new String(in, pos, 4, StandardCharsets.US_ASCII);
         int size = all.getInt(pos + 4);
         // A section header is 16 bytes, and its size field counts neither that header nor the
         // padding.
         int end = pos + 16 + size;
         if (size < 0 || end > in.length)
            throw new IOException("MSBT: a section outside the file");
         byte[] data = Arrays.copyOfRange(in, pos + 16, end);
         f.magic.add(name);
         f.body.add(data);
         ByteBuffer b = ByteBuffer.wrap(data).order(order);
         if (name.equals("LBL1"))
         {
            f.lbl = s;
            int n = b.getInt(0);
            for (int g = 0; g < n; g++)
            {
               int count = b.getInt(4 + 8 * g);
               int at = b.getInt(8 + 8 * g);
               List<String> bucket = new ArrayList<>();
               for (int i = 0; i < count; i++)
               {
                  int len = data[at] & 0xff;
                  String label = new String(data, ++at, len, StandardCharsets.UTF_8);
                  at += len;
                  // A label seen twice keeps the index read last.
                  f.labels.put(label, b.getInt(at));
                  bucket.add(label);
                  at += 4;
               }
               f.buckets.add(bucket);
            }
         }
         else if (name.equals("ATR1"))
         {
            f.atr = s;
         }
         else if (name.equals("TXT2"))
         {
            f.txt = s;
            //  The offset table says where each text starts; each text ends where the next one starts,
            //  the last one at the end of the section.
            int n = b.getInt(0);
            for (int i = 0; i < n; i++)
            {
               int start = b.getInt(4 + 4 * i);
               int stop = i + 1 < n ? b.getInt(4 + 4 * (i + 1)) : size;
               // The stored two byte terminator is dropped here and write adds it back, so "Hi"
               // stored as 6 bytes is kept as 4.
               if (stop - start >= 2 && data[stop - 1] == 0 && data[stop - 2] == 0)
                  stop -= 2;
               f.texts.add(Arrays.copyOfRange(data, start, stop));
            }
         }
         // Sections start on 16 byte boundaries, so an end at 0x53 moves on to 0x60.
         pos = (end + 15) & ~15;
      }
      // With no buckets, the remainder taken in add would divide by zero.
      if (f.txt < 0 || f.lbl < 0 || f.buckets.isEmpty())
         throw new IOException("MSBT: no TXT2 or LBL1 section");
      return f;
   }

   /** The raw text for a label. */
   public byte[] get(String label)
   {
      Integer i = labels.get(label);
      return i == null || i >= texts.size() ? null : texts.get(i);
   }

   /** The control sequence with the given index among those in the label's text, empty if there are fewer. */
   public byte[] tag(String label, int at)
   {
      byte[] raw = get(label);
      if (raw == null)
         return null;
      int p = 0;
      int i = at;
      // An odd trailing byte is never read.
      while (p + 1 < raw.length)
      {
         int n = tagAt(raw, p);
         if (n == 0)
            n = 2;
         else if (i-- == 0)
            return Arrays.copyOfRange(raw, p, Math.min(n + p, raw.length));
         p += n;
      }
      return new byte[0];
   }

   /** The text for a label with the control sequences left out. */
   public byte[] plain(String label)
   {
      byte[] raw = get(label);
      if (raw == null)
         return null;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for (int p = 0; p + 1 < raw.length; )
      {
         int n = tagAt(raw, p);
         if (n == 0)
         {
            out.write(raw, p, 2);
            p += 2;
         }
         else
            p += n;
      }
      return out.toByteArray();
   }

   /** The length of the control sequence starting at byte offset p, or zero if that is a character. */
   private int tagAt(byte[] raw, int p)
   {
      ByteBuffer b = ByteBuffer.wrap(raw).order(order);
      int type = b.getShort(p) & 0xffff;
      // A parameter size of 4 gives a 12 byte sequence. If too few bytes remain for the fixed
      // part, the value counts as a character.
      if (type == 0x0e && p + 8 <= raw.length)  //  A sequence carrying its parameter size at offset 6.
         return 8 + (b.getShort(p + 6) & 0xffff);
      if (type == 0x0f && p + 6 <= raw.length)  //  A fixed six byte sequence.
         return 6;
      return 0;
   }

   /** Replace the text behind a label. */
   public boolean set(String label, byte[] text)
   {
      Integer i = labels.get(label);
      if (i != null && i < texts.size())
      {
         // The array is kept as given, and it should not include a terminator.
         texts.set(i, text);
         return true;
      }
      return false;
   }

   /** Add a text for a label, at the end of the text data, so nothing else has to be moved. */
   public boolean add(String label, byte[] text)
   {
      if (set(label, text))
         return true;
      byte[] id = label.getBytes(StandardCharsets.UTF_8);
      byte[] attr = atr < 0 ? null : body.get(atr);
      ByteBuffer a = attr == null ? null : ByteBuffer.wrap(attr).order(order);
      if (id.length == 0 || id.length > 255)
         return false;
      // The ATR1 count must equal the text count, and the section must be exactly 8 bytes plus
      // count times entry size; 3 texts with 4 byte entries give 20 bytes.
      if (a != null && (a.getInt(0) != texts.size() || attr.length != 8 + a.getInt(0) * a.getInt(4)))
         return false;                    //  Not a simple table, so not one this editor wants to extend.
      if (a != null)                      //  The attribute table, one entry for the text about to be added.
      {
         // The entry added for the new text is all zero bytes.
         attr = Arrays.copyOf(attr, attr.length + a.getInt(4));
         ByteBuffer.wrap(attr).order(order).putInt(0, texts.size() + 1);
         body.set(atr, attr);
      }
      int hash = 0;                       //  The label table, one entry for the label about to be added.
      for (byte c : id)
         hash = hash * 1170 + (c & 0xff);
      // The hash can wrap to negative, so the unsigned remainder keeps the bucket index between
      // zero and the bucket count.
      buckets.get(Integer.remainderUnsigned(hash, buckets.size())).add(label);
      // The new label points at the index the next line fills.
      labels.put(label, texts.size());
      texts.add(text);
      return true;
   }

   /** The text decoded as the UTF-16 the file stores. */
   public String decode(byte[] raw)
   {
      return new String(raw, order == ByteOrder.LITTLE_ENDIAN ? StandardCharsets.UTF_16LE : StandardCharsets.UTF_16BE);
   }

   /** Text back into the encoding the file stores. */
   public byte[] encode(String s)
   {
      return s.getBytes(order == ByteOrder.LITTLE_ENDIAN ? StandardCharsets.UTF_16LE : StandardCharsets.UTF_16BE);
   }

   /** The file with the edited sections in place, the header's total size field fixed up, and the sections realigned. */
   public byte[] write()
   {
      //  TXT2, the offset table followed by the text data, null terminated.
      ByteArrayOutputStream t = new ByteArrayOutputStream();
      int tablesize = 4 + 4 * texts.size();
      ByteBuffer table = ByteBuffer.allocate(tablesize).order(order);
      table.putInt(texts.size());
      int p = tablesize;
      for (byte[] text : texts)
      {
         table.putInt(p);
         // Each text takes its length plus a two byte terminator, so texts of 4 and 6 bytes after
         // a 12 byte table start at 12 and 18.
         p += text.length + 2;
      }
      t.write(table.array(), 0, table.capacity());
      for (byte[] text : texts)
      {
         t.write(text, 0, text.length);
         t.write(0);
         t.write(0);
      }
      body.set(txt, t.toByteArray());
      //  LBL1, the hash lookup the label table carries, rebuilt in the bucket order it reads in.
      ByteArrayOutputStream l = new ByteArrayOutputStream();
      ByteArrayOutputStream strings = new ByteArrayOutputStream();
      int headsize = 4 + 8 * buckets.size();
      l.write(ByteBuffer.allocate(4).order(order).putInt(buckets.size()).array(), 0, 4);
      for (List<String> bucket : buckets)
      {
         // Bucket offsets count from the section start, past the bucket header. With 2 buckets
         // that header is 20 bytes; a first bucket holding "ab" takes 1 + 2 + 4 = 7 bytes, so the
         // second bucket starts at 27.
         l.write(ByteBuffer.allocate(8).order(order).putInt(bucket.size()).putInt(headsize + strings.size()).array(), 0, 8);
         for (String label : bucket)
         {
            byte[] name = label.getBytes(StandardCharsets.UTF_8);
            // Only the low byte of the length is written, and add limits new labels to 1 to 255
            // bytes.
            strings.write(name.length);
            strings.write(name, 0, name.length);
            strings.write(ByteBuffer.allocate(4).order(order).putInt(labels.get(label)).array(), 0, 4);
         }
      }
      l.write(strings.toByteArray(), 0, strings.size());
      body.set(lbl, l.toByteArray());

      ByteArrayOutputStream file = new ByteArrayOutputStream();
      file.write(head, 0, head.length);
      for (int i = 0; i < body.size(); i++)
      {
         byte[] b = body.get(i);
         ByteBuffer section = ByteBuffer.allocate(16).order(order);
         section.put(magic.get(i).getBytes(StandardCharsets.US_ASCII)).putInt(b.length);
         file.write(section.array(), 0, section.capacity());
         file.write(b, 0, b.length);
         while (file.size() % 16 != 0)
            file.write(0xab);
      }
      byte[] out = file.toByteArray();
      // This is written after the padding, so the total size includes the last section's padding.
      ByteBuffer.wrap(out).order(order).putInt(0x12, out.length);
      return out;
   }
}
