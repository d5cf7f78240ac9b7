/*
 * Loads drawio stencil libraries once per process and builds painted DrawioStencil objects for
 * cells. The single instance is created on the first getInstance call. It evaluates a bundled
 * script with Rhino and stores each returned entry under a key derived from its file path.
 * getStencil takes the cell's shape style and finds the longest stored key that is a proper prefix
 * of it. It then decodes and parses that library's XML and returns a stencil for the shape element
 * whose name matches, or null at any step that finds nothing.
 */
package inform.agent.schemes.converters.drawio;

import inform.adt.InformException;
import inform.agent.schemes.SchemeUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DrawioStencilParser {
  /**
   * volatile, so the double-checked locking in getInstance sees a fully built instance.
   */
  private static volatile DrawioStencilParser instance = null;
  /**
   * Maps a library key to its encoded XML text; it is filled only in the constructor and read
   * afterwards.
   */
  private final HashMap<String, String> libs = new HashMap<>();

  private DrawioStencilParser() {
    initStencils();
  }

  /**
   * Returns the lazily created shared instance.
   *
   * @return instance
   */
  public static DrawioStencilParser getInstance() {
    if (instance == null) {
      synchronized (DrawioStencilParser.class) {
        if (instance == null) {
          instance = new DrawioStencilParser();
        }
      }
    }
    return instance;
  }

  private Element findShapeElement(String shape) throws Exception {
    String libName = findLongestPrefixKey(shape);
    if (libName == null) {
      return null;
    }
    String shapeName = extractShapeName(shape, libName);
    if (shapeName == null) {
      return null;
    }

    // The library is decoded and parsed again on every lookup; nothing is cached.
    String encodedXml = this.libs.get(libName);
    if (encodedXml == null) {
      return null;
    }
    String decodedXml = MxFileDecoder.decode(encodedXml);
    if (decodedXml == null) {
      return null;
    }
    byte[] content = decodedXml.getBytes(StandardCharsets.UTF_8);
    Document doc = DrawioContentParser.generateDoc(content);
    Element firstElement = SchemeUtils.getFirstElement((NodeList) doc);
    NodeList shapeNodes = firstElement.getElementsByTagName("shape");
    for (int i = 0; i < shapeNodes.getLength(); ++i) {
      Element element = (Element) shapeNodes.item(i);
      String attrName = element.getAttribute("name");
      // Names compare ignoring case, and the first match wins.
      if (shapeName.equalsIgnoreCase(attrName)) {
        return element;
      }
    }

    return null;
  }

  public DrawioStencil getStencil(DrawioCell cell) throws Exception {
    String shapeName = cell.getStyle("shape");
    Element element = findShapeElement(shapeName);
    if (element == null) {
      return null;
    }
    DrawioStencil stencil = new DrawioStencil(cell, element);
    // Painting happens here, so the returned stencil's canvas is already filled.
    stencil.paintShape();
    return stencil;
  }

  private void initStencils() {
    // Context.enter is paired with Context.exit in finally, so the context is released on any
    // outcome.
    Context cx = Context.enter();
    try {
      String path = "/resources/drawio/libs/stencils.min.js";
      InputStream is = this.getClass().getResourceAsStream(path);
      if (is == null) {
        throw new IOException("Файл не найден: " + path);
      }
      String result = new String(is.readAllBytes(), StandardCharsets.UTF_8);
      Scriptable scope = cx.initStandardObjects();

      // The script's value is read as an object whose properties map library file paths to encoded
      // contents. Any other result leaves libs empty, and every lookup then returns null.
      Object fObj = cx.evaluateString(scope, result, "inlineScript", 1, null);
      if (fObj instanceof Scriptable) {
        Scriptable f = (Scriptable) fObj;
        Object[] ids = f.getIds();
        for (Object o : ids) {
          String filePath = Context.toString(o);
          Object content = f.get(filePath, f);
          this.libs.put(toResourceKey(filePath), Context.toString(content));
        }
      }
    } catch (IOException e) {
      throw new InformException("Ошибка при чтении JavaScript файла", e);
    } finally {
      Context.exit();
    }
  }

  private String extractShapeName(String shape, String libName) {
    if (shape == null || shape.isEmpty()) {
      return null;
    }
    // Drops the library key and its dot and turns underscores into spaces: shape
    // "mxgraph.a.b.my_shape" with library "mxgraph.a.b" gives "my shape".
    return shape.substring(libName.length() + 1).replace('_', ' ');
  }

  private String toResourceKey(String xmlPath) {
    final String PREFIX = "mxgraph.";
    final String XML_SUFFIX = ".xml";
    // The last four characters are cut without checking, so the path must end in ".xml"; a shorter
    // string throws.
    String path = xmlPath.substring(0, xmlPath.length() - XML_SUFFIX.length());
    String normalized = path.replace('/', '.');
    String[] parts = normalized.split("\\.");
    String prev = null;
    StringBuilder deduped = new StringBuilder();
    // Consecutive repeated segments collapse: "a/b/b.xml" becomes "a.b.b" and then "mxgraph.a.b".
    for (String part : parts) {
      if (!part.equals(prev)) {
        if (deduped.length() > 0) {
          deduped.append('.');
        }
        deduped.append(part);
        prev = part;
      }
    }
    return PREFIX + deduped.toString();
  }

  private String findLongestPrefixKey(String shapeName) {
    if (shapeName == null) {
      return null;
    }
    int index;
    // Trailing segments are removed one at a time and the first hit is returned, so the longest
    // proper prefix wins. "mxgraph.a.b.c" tries "mxgraph.a.b", then "mxgraph.a", then "mxgraph";
    // the full name itself is never tried.
    while ((index = shapeName.lastIndexOf('.')) != -1) {
      shapeName = shapeName.substring(0, index);
      if (this.libs.containsKey(shapeName)) {
        return shapeName;
      }
    }
    return null;
  }
}
