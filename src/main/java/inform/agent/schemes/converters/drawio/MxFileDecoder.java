/*
 * Reverses drawio's compressed text encoding in three steps: Base64, then raw DEFLATE, then URL
 * decoding. A failure at any step is rethrown as an InformException.
 */
package inform.agent.schemes.converters.drawio;

import inform.adt.InformException;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class MxFileDecoder {
  public static String decode(String data) {

    byte[] b = data.getBytes();
    try {
      b = Base64.getDecoder().decode(b);
    } catch (Exception e) {
      throw new InformException("Base64 decode failed: " + e.getMessage());
    }

    try {
      // nowrap set to true reads raw DEFLATE data without a zlib header or checksum.
      Inflater inflater = new Inflater(true);
      inflater.setInput(b);
      // The buffer is reused; each inflate call appends the bytes it produced until the stream
      // reports finished.
      byte[] decompressed = new byte[b.length * 2];
      StringBuilder output = new StringBuilder();

      do {
        int resultLength = inflater.inflate(decompressed);
        output.append(new String(decompressed, 0, resultLength, StandardCharsets.UTF_8));
      } while (!inflater.finished());
      data = output.toString();
      inflater.end();
    } catch (DataFormatException e) {
      throw new InformException("Inflate decode failed: " + e.getMessage());
    }

    try {
      // URLDecoder also turns '+' into a space.
      return URLDecoder.decode(data, StandardCharsets.UTF_8);
    } catch (Exception e) {
      throw new InformException("URL decode failed: " + e.getMessage());
    }
  }
}
