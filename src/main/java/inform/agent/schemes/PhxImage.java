/*
 * Describes a picture placed in a SideX by SideY rectangle, with the source file bytes, decoded
 * pixels and edge cropping. initClipPoints turns the crop fractions into the visible corners, and
 * writeTaggedData stores all of this after the nested rectangle record.
 */
package inform.agent.schemes;

import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * Изображение в прямоугольнике SideX x SideY: исходный файл (Content, хранится при StoreImage),
 * пиксели 24-битного DIB (Bmp, BmpWidth x BmpHeight) и обрезка краев в долях стороны.
 */
public class PhxImage extends Rectangle {
    private static final int TAG_CONTENT = 90;
    private static final int TAG_BMP = 91;
    private static final int TAG_BMP_SIZE = 92;
    private static final int TAG_CLIP_POINTS = 93;

    protected byte[] Content = null;
    protected boolean StoreImage = false;
    protected byte[] Bmp = null;
    protected int BmpWidth = 0;
    protected int BmpHeight = 0;
    protected int ImageSize = 0;
    protected double LeftCropPercentage = 0;
    protected double TopCropPercentage = 0;
    protected double RightCropPercentage = 0;
    protected double BottomCropPercentage = 0;
    /** Видимая (не обрезанная) часть изображения - углы в координатах объекта. */
    protected double[] ClipPoints = null;

    @Override
    public int shapeType() {
        return 216;
    }

    /** Строит углы видимой части по сторонам и процентам обрезки. */
    public void initClipPoints() {
        // Crops are fractions of a side, not percents. With SideX 100, a left crop of 0.1 and a
        // right crop of 0.2, left is -50 + 10 = -40 and right is 50 - 20 = 30.
        double left = -SideX / 2 + LeftCropPercentage * SideX;
        double right = SideX / 2 - RightCropPercentage * SideX;
        double top = -SideY / 2 + TopCropPercentage * SideY;
        double bottom = SideY / 2 - BottomCropPercentage * SideY;
        // The corners run (left,top), (right,top), (right,bottom), (left,bottom) as eight doubles,
        // taken from the sides and crops as they stand at call time.
        ClipPoints = new double[]{left, top, right, top, right, bottom, left, bottom};
    }

    @Override
    public synchronized void writeTaggedData(TaggedWriter writer, boolean clipboard, boolean simult) throws IOException {
        if (writer == null) {
            return;
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        TaggedWriter subWriter = new TaggedWriter(os);
        super.writeTaggedData(subWriter, clipboard, simult);
        subWriter.flush();
        writer.putRaw(3, os);
        // The source bytes are saved only when StoreImage is set; otherwise only the pixel data is
        // written.
        if (StoreImage && Content != null) {
            writer.putRaw(TAG_CONTENT, Content);
        }
        // The pixel array is passed together with ImageSize as its length. Width and height go
        // into a separate record as two ints.
        if (Bmp != null) {
            writer.putRaw(TAG_BMP, Bmp, ImageSize);
            writer.putRaw(TAG_BMP_SIZE, LittleEndian.intArrayToBinary(new int[]{BmpWidth, BmpHeight}, 2));
        }
        // The clip points are written only once they have been built.
        if (ClipPoints != null) {
            writer.putRaw(TAG_CLIP_POINTS, LittleEndian.doubleArrayToBinary(ClipPoints));
        }
    }
}
