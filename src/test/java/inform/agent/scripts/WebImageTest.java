/*
 * Draws a blank 30x20 PNG in memory and stores it as the content of a new node. A script then
 * constructs WebImage for that node through Packages. The width and height it reports must match
 * the drawn image.
 */
package inform.agent.scripts;

import static org.junit.jupiter.api.Assertions.*;

import inform.agent.TestAgent;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** The image of a picture node, as a script creates it (new WebImage(scope, nodeId)) */
class WebImageTest {
    @Test
    void readsThePictureNodeImage() throws Throwable {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        TestAgent.start();
        double picture = TestAgent.addNode(18, 0.0, "picture " + System.nanoTime());
        TestAgent.setContent(picture, png.toByteArray(), null);
        // The node id is cast to long so the script receives an integer literal.
        assertEquals("30x20", TestAgent.runScript("var img = new Packages.inform.agent.scripts.WebImage(this, " + (long) picture + ");"
                + "return img.width + 'x' + img.height;"));
    }
}
