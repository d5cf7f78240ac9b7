package inform.agent.web;

import inform.adt.InformException;
import inform.adt.collections.IntegerHash;
import inform.agent.AgentJARVersion;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.image4j.codec.ico.ICODecoder;

/** Servlet for serving the application icons.  Loads/interprets ICO format files into PNG images via
 *  ImageIO.
 */
public class IconServlet extends AsmoServlet
{
   /**
    * Shared by every CacheEntry, so anything polled from it is a CacheEntry whose image array has
    * been reclaimed.
    */
   static final ReferenceQueue<Object> queue = new ReferenceQueue<>();

   /** Entry in the soft reference cache with a storage ID -- anticipates when soft references are
    *  no longer valid, so it can delete the instance from the IntegerHash.
    */
   public static class CacheEntry
      extends SoftReference<CacheEntry.Bytes[]>
      implements IntegerHash.Entry
   {
      /** Image byte array plus its size.
       */
      public static class Bytes
      {
         /** Resolution of the image.
          */
         public final int size;
         /** Raw image data (PNG format)
          */
         public final byte[] data;

         Bytes(int size, byte[] data)
         {
            this.size = size;
            this.data = data;
         }
      }

      /**
       * Kept outside the soft referent so a cleared entry can still be removed from CACHE by its
       * key.
       */
      final int id;

      CacheEntry(int id, Bytes[] bytes)
      {
         super(bytes, queue);
         this.id = id;
      }


//-- IntegerHash.Entry Interface ---------------------------------------------

      /** Return the integer ID (used as the key).
       */
      @Override
      public int key()
      {
         return id;
      }

   }

   /**
    * Maps icon id to its entry; every access below is synchronized on the table itself.
    */
   private static final IntegerHash<CacheEntry> CACHE = new IntegerHash<>();


//-- Java Servlet Interface --------------------------------------------------

   @Override
   protected void execute(HttpServletRequest request, HttpServletResponse response)
      throws Throwable
   {
      /* If the build date/time is not later than the If-Modified-Since time stamp, then return
       * a 304.
       */
      response.setDateHeader("Last-Modified", AgentJARVersion.BUILD_DATE);
      // HTTP dates carry whole seconds, so one second of slack lets a build time with milliseconds
      // still count as unmodified. An absent header reads as -1.
      if (AgentJARVersion.BUILD_DATE <= request.getDateHeader("If-Modified-Since")+1000)
      {
         response.setStatus(304); // Not Modified
         return;
      }

      int id = 0, size = 0;
      try
      {
         // Path info is /size/id, so /32/5 gives size 32 and id 5; a missing path or segment, or a
         // non-number, yields 404.
         String[] spath = request.getPathInfo().substring(1).split("/");
         size = Integer.parseInt(spath[0]);
         id = Integer.parseInt(spath[1]);
      }
      catch(NullPointerException|IndexOutOfBoundsException|NumberFormatException e)
      {
         response.setStatus(404);
         return;
      }

      //-- (1) Establish Caching Control --------------------------------------

      /* REST resources: force browser caching.  24 hours (86,400 seconds). This will instruct the
       * browser to continue using any previously downloaded resources without checking whether
       * they have been updated.
       */
      response.setHeader("Cache-Control", "public, max-age=86400");

      //-- (2) Generate Content -----------------------------------------------

      try
      {
         CacheEntry.Bytes[] imgs = IconServlet.image(id);
         // imgs is largest first: step on while the next image still reaches the requested size,
         // which picks the smallest image at least that big, or the largest if none is. With 64,
         // 32, 16 and size 20 this serves 32.
         int i = 1;
         while (i < imgs.length && imgs[i].size >= size) i++;
         response.setStatus(200);
         response.getOutputStream().write(imgs[i-1].data);
      }
      catch (FileNotFoundException e)
      {
         // Only a missing resource maps to 404; decoding and format errors propagate out of
         // execute.
         response.setStatus(404);
      }
   }

   /** Loads the bytes from the icon image (or returns previously cache'd image bytes).
    */
   public static CacheEntry.Bytes[] image(int id) throws IOException
   {
      //-- (1) Look for Previously Cached Entry -------------------------------

      CacheEntry entry;
      synchronized(CACHE)
      {
         entry =  CACHE.get(id);
      }
      // An entry whose referent was reclaimed falls through to a reload.
      if (entry != null)
      {
         CacheEntry.Bytes result[] = entry.get();
         if (result != null)
         {
            return result;
         }
      }

      /* Remove any dead (where the soft reference has been cleared) entries from the hash table.
       */
      if ((entry = (CacheEntry) queue.poll()) != null)
      {
         synchronized(CACHE)
         {
            do
            {
               CACHE.remove(entry.id);
            }
            while ((entry = (CacheEntry) queue.poll()) != null);
         }
      }

      //-- (2) Load, Interpret and Convert Icon -------------------------------

      /* Load the ICO image from the class path resources and convert each contained image
       * to PNG.
       */
      String fname = "/images/icons/img" + id + ".ico";
      CacheEntry.Bytes[] result;
      try (InputStream in = IconServlet.class.getResourceAsStream("/WEB-ROOT" + fname))
      {
         if (in == null)
            throw new FileNotFoundException(fname);

         List<BufferedImage> images = ICODecoder.read(in);
         result = new CacheEntry.Bytes[images.size()];
         int idx = 0;
         for (BufferedImage img : images)
         {
            // Each image must be square with a side divisible by 8; that side becomes Bytes.size.
            if (img.getWidth() != img.getHeight())
               throw new InformException("width != height");
            if (img.getWidth()%8 != 0)
               throw new InformException("width%8 != 0");

            ByteArrayOutputStream tmp = new ByteArrayOutputStream();
            ImageIO.write(img, "png", tmp);
            result[idx++] = new CacheEntry.Bytes(img.getWidth(), tmp.toByteArray());
         }

         // Sort in decreasing order (largest first).
         Arrays.sort(result, new Comparator<CacheEntry.Bytes>()
         {
            @Override
            public int compare(CacheEntry.Bytes a, CacheEntry.Bytes b)
            {
               // Descending by size; the selection loop in execute depends on this order.
               return (
                  b.size < a.size? -1 :
                  b.size == a.size? 0 : 1
               );
            }
         });
      }

      //-- (3) Update Cache and Return ----------------------------------------

      synchronized(CACHE)
      {
         // Cached only after the whole file loaded and converted, so a failure leaves no entry.
         CACHE.add(new CacheEntry(id, result));
      }
      return result;
   }
}
