/*
 * Wraps an image stored as node content in a Rhino script object. The constructor loads the bytes,
 * decodes them into img and opens a Graphics2D on it. Scripts read width and height through the
 * getters, and rotate, scale and translate change that Graphics2D's transform. Java serialization
 * of the object is refused.
 */
package inform.agent.scripts;

import inform.agent.scripts.metadata.MetadataLibrary;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class WebImage extends ScriptableObject
{
    private static final String[] availJSPropertiesNames = { "width", "height"};
    /**
     * Decoded image, set once in loadGraphics and read by the width and height getters.
     */
    transient BufferedImage img;
    transient Graphics2D g2d;

    public WebImage(Scriptable scope, double nodeid)
    {
        setParentScope(scope);

        // Rhino binds each name to its matching getter, so width reads getWidth and height reads
        // getHeight; attribute 0 adds no flags.
        for (String s : availJSPropertiesNames) {defineProperty(s, WebImage.class, 0);}
        loadGraphics(nodeid);
    }

    @Override
    public String getClassName()
    {
        return "WebImage";
    }

    public void loadGraphics(double nodeid)
    {
        try
        {
            BinaryObject data = MetadataLibrary._getNodeContent(nodeid);
            File f = File.createTempFile("img", null);
            String filename = f.getPath();

            try (FileOutputStream fileOutputStream = new FileOutputStream(filename);
                 OutputStream output = new BufferedOutputStream(fileOutputStream))
            {
                // Only the first getSize bytes are written, because the internal buffer can be
                // longer than the content.
                output.write(data.getInternalBuffer(), 0, data.getSize());
            }

            File ff = new File(filename);
            this.img = ImageIO.read(ff);

            Files.delete(f.toPath());
            Files.deleteIfExists(ff.toPath());
            // ImageIO.read returns null when no installed reader recognises the bytes, so that
            // case is turned into an error as well.
            if (this.img == null)
            {
                throw new IOException("Unsupported image format");
            }
        }
        catch (IOException ie)
        {
            ie.printStackTrace();
            throw new UncheckedIOException(ie);
        }
        g2d = img.createGraphics();
    }

    public int getWidth()
    {
        return img.getWidth();
    }

    public int getHeight()
    {
        return img.getHeight();
    }

    public void rotate(double rot,int x, int y)
    {
        double PI = Math.PI;
        // Degrees are converted to radians and the turn is about point (x, y); for example rot 90
        // gives PI/2. Like scale and translate, it composes with the current transform.
        g2d.rotate(PI * rot / 180, x, y);
    }

    public void scale(double sx, double sy)
    {
        g2d.scale(sx, sy);
    }

    public void translate(int sx, int sy)
    {
        g2d.translate(sx, sy);
    }

    //запрещаем
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        // Throwing here makes any attempt to serialize the object fail, even though
        // ScriptableObject is Serializable.
        throw new NotSerializableException(String.format("Сериализация объекта %s запрещена", getClass().getName()));
    }

    private void readObject(ObjectInputStream in) throws IOException
    {
        throw new NotSerializableException(String.format("Сериализация объекта %s запрещена", getClass().getName()));
    }
}
