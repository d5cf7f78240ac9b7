/*
 * Converts a serialized diagram into a binary scheme document. importDrawio creates a fresh Scheme
 * and engine, places a fixed set of property objects, and parses the content into models. For each
 * model it writes a page object, then layer objects, then shapes, and clears the per-model maps
 * before the next one. Shape conversion runs in passes over the root's cells: build graphics by
 * cell type, link parents and attach text and glue points, nest children into blocks, containers
 * or merged blocks, recompute tables and rotated blocks, join connectors, and finally emit each
 * collected top-level shape as a SchemeObject. The scheme is then saved to bytes and returned.
 */
package inform.agent.schemes;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.ServerSideHost;
import inform.agent.schemes.BaseGraphic.GluePoint;
import inform.agent.schemes.BaseGraphic.RealPoint;
import inform.agent.schemes.BaseGraphic.RealPoints;
import inform.agent.schemes.BaseGraphic.RealRect;
import inform.agent.schemes.converters.drawio.DrawioCanvas;
import inform.agent.schemes.converters.drawio.DrawioCell;
import inform.agent.schemes.converters.drawio.DrawioCellState;
import inform.agent.schemes.converters.drawio.DrawioContentParser;
import inform.agent.schemes.converters.drawio.DrawioGeometry;
import inform.agent.schemes.converters.drawio.DrawioLabel;
import inform.agent.schemes.converters.drawio.DrawioLayer;
import inform.agent.schemes.converters.drawio.DrawioModel;
import inform.agent.schemes.converters.drawio.DrawioPage;
import inform.agent.schemes.converters.drawio.DrawioParagraph;
import inform.agent.schemes.converters.drawio.DrawioPath;
import inform.agent.schemes.converters.drawio.DrawioPoint;
import inform.agent.schemes.converters.drawio.DrawioRectangle;
import inform.agent.schemes.converters.drawio.DrawioRoot;
import inform.agent.schemes.converters.drawio.DrawioShapeParser;
import inform.agent.schemes.converters.drawio.DrawioStencil;
import inform.agent.schemes.converters.drawio.DrawioStencilParser;
import inform.agent.schemes.converters.drawio.DrawioUtils;
import inform.agent.schemes.converters.odg.content.SchemeObjType;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.jena.atlas.lib.Pair;

/**
 * Holds the mutable state of one conversion; the maps below are shared by the passes in
 * writeShapes and are cleared by reset between models, while scheme and engine are replaced on
 * each importDrawio call.
 */
public class DrawioReader {
    /**
     * Running order for objects emitted through initSchemeObject; it is post-incremented per
     * object and is not reset between models, so shapes on later pages continue the sequence.
     */
    private int order;
    /**
     * Author id and time stamped on every object built by initSchemeObject; both stay 0 unless
     * setUserId was called first.
     */
    private double userId;
    private double modifiedTime;

    /**
     * Optional receiver of progress text and log lines; when null, both putState methods return
     * without doing anything.
     */
    private ServerSideHost stateHost;
    /**
     * Target document; created anew in importDrawio, so methods that place objects must run after
     * it.
     */
    private Scheme scheme;
    /**
     * Engine bound to the current scheme; handed to new blocks and rectangles so they can compute
     * their geometry.
     */
    private SchemeEngine engine;
    /**
     * Caption of the extra cosmetic layer, which writeLayers creates only for the page whose order
     * is 0.
     */
    private static final String COSMETIC_LAYER_NAME = "Косметический слой";
    /**
     * Compared with strict less-than in glueShapes, in scheme coordinates after both glue points
     * are transformed.
     */
    private static final double GLUE_TOLERANCE = 0.5; // Определяет расстояние, при котором
                                                      // можно соединить точки
    private static final double RECT_TOLERANCE = 0.1;

    /**
     * Diagram lengths are divided by this constant to get scheme lengths; for example 100 becomes
     * about 25.4, and a font size of 12 becomes about 3.05.
     */
    public static final double PT_TO_MM = 3.937007874015748;

    /**
     * Root of the model being written; writeModel sets it before writeLayers and writeShapes,
     * which both read from it.
     */
    private DrawioRoot root;
    /**
     * Maps layer name to generated id for the current model; getLayerId looks layers up by name,
     * so a later layer with the same name overwrites the earlier id.
     */
    private final LinkedHashMap<String, Double> layersId = new LinkedHashMap<>();
    /**
     * Maps cell id to the converted graphic; merge replaces entries with wrapping blocks,
     * readAttributeText removes labels, and calcTable searches it in reverse to find a graphic's
     * cell id.
     */
    private final LinkedHashMap<String, BaseGraphic> shapeHash = new LinkedHashMap<>();
    /**
     * Maps cell id to its source cell; filled in step with shapeHash in the first pass, so
     * collapsed-parent and inheritance lookups only see cells that were already processed.
     */
    private final LinkedHashMap<String, DrawioCell> cellHash = new LinkedHashMap<>();
    /**
     * Top-level shapes in insertion order; only these become scheme objects in the last pass, and
     * the set keeps a merged or replacement block from being added twice.
     */
    private final LinkedHashSet<BaseGraphic> shapes = new LinkedHashSet<>();
    /**
     * Connector polyline to the ids of its source and target cells, source first; filled by
     * initConnection and resolved against shapeHash after all shapes exist.
     */
    private final LinkedHashMap<BaseGraphic, ArrayList<String>> connections = new LinkedHashMap<>();
    /**
     * Polyline that received a text label to the block that wraps it and its labels; built in
     * readAttributeText and substituted for the polyline when shapes are placed.
     */
    private final LinkedHashMap<Polyline, GraphicBlock> replacementMap = new LinkedHashMap<>();

    /**
     * Optional; without a host, importDrawio still runs but reports no progress.
     */
    public void setStateHost(ServerSideHost host) {
        stateHost = host;
    }

    /** Установить идентификатор автора изменения. */
    public void setUserId(double userId) {
        this.userId = userId;
        // The time is captured here rather than at import, so every object of later imports
        // carries this same moment until setUserId is called again.
        modifiedTime = DateTime.currentDateTime();
    }


    /**
     * Unlike putStateLog, failures from the host propagate to the caller, which can abort
     * importDrawio.
     */
    private void putStateText(String value) throws Exception {
        if (stateHost == null)
            return;
        stateHost.putRequestStateText(value);
    }


    /**
     * Errors from the host are logged and swallowed, so a failing log channel never interrupts
     * image processing.
     */
    private void putStateLog(String value) {
        if (stateHost == null)
            return;
        try {
            stateHost.putRequestStateLog(value);
        } catch (Exception ex) {
            Core.logger.error("", ex);
        }
    }


    /**
     * Places a fixed list of property objects at the end of the scheme in exactly this order,
     * before any page or layer is written; the order of the calls sets their position in the saved
     * document.
     */
    private void initBasicTags() throws IOException {
        scheme.placeLast(scheme.createPropObject(-6));
        scheme.placeLast(scheme.createPropObject(-30));
        scheme.placeLast(scheme.createPropObject(-34));
        scheme.placeLast(scheme.createPropObject(-7));
        scheme.placeLast(scheme.createPropObject(-26));
        scheme.placeLast(scheme.createPropObject(-4));
        scheme.placeLast(scheme.createPropObject(-22));
        scheme.placeLast(scheme.createPropObject(-5));
        scheme.placeLast(scheme.createPropObject(-18));
        scheme.placeLast(scheme.createPropObject(-3));
        scheme.placeLast(scheme.createPropObject(-15));
        scheme.placeLast(scheme.createPropObject(-31));
        scheme.placeLast(scheme.createPropObject(-32));
        scheme.placeLast(scheme.createPropObject(-13));
        scheme.placeLast(scheme.createPropObject(-27));
        scheme.placeLast(scheme.createPropObject(-2));
        scheme.placeLast(scheme.createPropObject(-11));
        scheme.placeLast(scheme.createPropObject(-1));
        scheme.placeLast(scheme.createPropObject(-23));
        scheme.placeLast(scheme.createPropObject(-9));
        scheme.placeLast(scheme.createPropObject(-33));
        scheme.placeLast(scheme.createPropObject(-19));
        scheme.placeLast(scheme.createPropObject(-28));
        scheme.placeLast(scheme.createPropObject(-24));
        scheme.placeLast(scheme.createPropObject(-20));
        scheme.placeLast(scheme.createPropObject(-16));
        scheme.placeLast(scheme.createPropObject(-29));
        scheme.placeLast(scheme.createPropObject(-14));
        scheme.placeLast(scheme.createPropObject(-25));
        scheme.placeLast(scheme.createPropObject(-12));
        scheme.placeLast(scheme.createPropObject(-21));
        scheme.placeLast(scheme.createPropObject(-10));
        scheme.placeLast(scheme.createPropObject(-8));
    }

    /**
     * Создаёт SchemeObject с базовыми параметрами.
     *
     * @param objectType тип объекта Informatics
     * @param shape      элемент Informatics
     */
    private SchemeObject initSchemeObject(int objectType, BaseGraphic shape) throws IOException {
        // The scheme object reuses the graphic's ID, so joins and container references that store
        // graphic ids keep pointing at the emitted objects.
        SchemeObject object = new SchemeObject(shape.ID, objectType);
        object.setParams(shape.asBinary());
        object.setLastModUser(userId);
        object.setOrder(order++);
        object.setLastModTime(modifiedTime);
        // Every imported object starts at revision 1.
        object.setRevision(1);
        return object;
    }

    /**
     * Entry point: returns the saved scheme bytes for the whole content; parse, state-host and
     * save errors propagate as exceptions, and an input with no models yields a scheme holding
     * only the property objects.
     */
    public byte[] importDrawio(byte[] content) throws Exception {
        scheme = new Scheme();
        engine = new SchemeEngine(scheme);
        engine.InitTmpProps();
        scheme.primInsFlags = 0;
        putStateText("Статус: создание объектов");
        Core.logger.info("Выполняется создание объектов схемы");
        // Property objects must precede all pages, so they are placed before any model is written.
        initBasicTags();
        DrawioContentParser parser = new DrawioContentParser(content);
        List<DrawioModel> models = parser.getModels();
        for(DrawioModel model : models) {
            writeModel(model);
            // Clears per-model maps so cell ids of one page never resolve to shapes of another.
            reset();
        }
        putStateText("Статус: выполнено");
        Core.logger.info("Импорт документа выполнен");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        scheme.saveAll(out, null, true, false, false);
        return out.toByteArray();
    }

    /**
     * The order matters: the page id is needed by the layers, root must be set before writeLayers
     * reads its layers, and layersId must be filled before writeShapes asks getLayerId.
     */
    private void writeModel(DrawioModel model) throws Exception {
        DrawioPage page = model.getPage();
        double pageId = writePage(page);
        int order = page.getOrder();
        root = model.getRoot();
        writeLayers(order, pageId);
        writeShapes();
    }

    /**
     * Leaves order and replacementMap untouched; only the maps keyed by cell id or tied to the
     * current model's shapes are cleared.
     */
    private void reset() {
        layersId.clear();
        shapeHash.clear();
        cellHash.clear();
        shapes.clear();
        connections.clear();
    }

    /**
     * The page with order 0 always gets id 1.0 and others a fresh id; layers compare the id with
     * 1.0 to decide whether to store a page reference, so the first page's layers carry none.
     */
    private double writePage(DrawioPage page) throws IOException {
        int order = page.getOrder();
        double pageId = (order == 0) ? 1.0 : Core.generateId();
        SchemeObject pageObject = new SchemeObject(pageId, 116);
        pageObject.setOrder(order);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        TaggedWriter writer = new TaggedWriter(os);
        // Tag 1 holds the page name and tag 4 its background colour; the layout goes under tag 2
        // only when it serialized to some bytes.
        writer.putString(1, page.getName());
        SchemeUtils.writeColor(writer, 4, page.getBackground());
        SchemePageLayout pageLayout = convertPageLayout(page);
        ByteArrayOutputStream os2 = new ByteArrayOutputStream();
        TaggedWriter writer2 = new TaggedWriter(os2);
        pageLayout.store(writer2);
        writer2.flush();
        if (os2.size() > 0)
            writer.putRaw(2, os2);
        writer.flush();
        // Params are set only when something was written, so an empty page keeps the object's
        // default params.
        if (os.size() > 0)
            pageObject.setParams(os.toByteArray());
        scheme.placeLast(pageObject);
        return pageId;
    }

    /**
     * Leaves the layout inactive when either side is zero or negative; margins are set to zero in
     * every case.
     */
    private SchemePageLayout convertPageLayout(DrawioPage page) {
        SchemePageLayout layout = new SchemePageLayout();
        int pageHeight = page.getHeight();
        int pageWidth = page.getWidth();
        if (pageWidth > 0 && pageHeight > 0) {
            layout.setActive(true);
            // A square page counts as landscape because the test is strictly greater.
            boolean portrait = pageHeight > pageWidth;
            layout.setPortrait(portrait);
            int format = getFormat(portrait, pageWidth, pageHeight);
            layout.setFormat(format);
            // Format 0 means no listed size matched, so explicit dimensions are stored, truncated
            // after division; an 800 by 600 page gives 203 by 152.
            if (format == 0) {
                layout.setWidth((int) (pageWidth / PT_TO_MM));
                layout.setHeight((int) (pageHeight / PT_TO_MM));
            }
        }
        layout.setLeftField(0);
        layout.setRightField(0);
        layout.setTopField(0);
        layout.setBottomField(0);
        return layout;
    }

    /**
     * Matches exact side lengths independent of orientation by comparing the short and long side;
     * for example 1169 by 827 in landscape gives short 827 and long 1169, hence format 5. Any size
     * not listed, even off by one unit, returns 0.
     */
    private int getFormat(boolean portrait, int pageWidth, int pageHeight) {
        int shortSide = portrait ? pageWidth : pageHeight;
        int longSide = portrait ? pageHeight : pageWidth;
        int format = 0;
        if (shortSide == 291 && longSide == 413) {
            format = 8;
        } else if (shortSide == 413 && longSide == 583) {
            format = 7;
        } else if (shortSide == 583 && longSide == 827) {
            format = 6;
        } else if (shortSide == 827 && longSide == 1169) {
            format = 5;
        } else if (shortSide == 1169 && longSide == 1654) {
            format = 4;
        } else if (shortSide == 1654 && longSide == 2336) {
            format = 3;
        } else if (shortSide == 2339 && longSide == 3300) {
            format = 2;
        } else if (shortSide == 3300 && longSide == 4681) {
            format = 1;
        }
        return format;
    }

    /**
     * The page with order 0 first gets a cosmetic layer; then one scheme layer is created per
     * diagram layer, copying lock state into Selectable and visibility into Visible, and its id is
     * recorded by name for getLayerId.
     */
    private void writeLayers(int order, double pageId) throws IOException {
        int num = 1;
        boolean existVisibleLayer = false;
        if(order == 0) {
            double layerId = Core.generateId();
            PhxLayer layer = new PhxLayer();
            layer.ID = layerId;
            layer.Cosmetic = true;
            layer.setCaption(COSMETIC_LAYER_NAME);
            if (pageId > 1.0)
                layer.PageId = pageId;
            SchemeObject layerObj = new SchemeObject(layerId, 204);
            layerObj.setOrder(num++);
            layerObj.setParams(layer.asBinary());
            scheme.placeLast(layerObj);
        }
        for (DrawioLayer drawioLayer : root.getLayers()) {
            double layerId = Core.generateId();
            layersId.put(drawioLayer.getName(), layerId);
            PhxLayer layer = new PhxLayer();
            layer.ID = layerId;
            layer.Selectable = !drawioLayer.isLocked();
            layer.Visible = drawioLayer.isVisible();
            if(layer.Visible) existVisibleLayer = true;
            layer.setCaption(drawioLayer.getName());
            if (pageId > 1.0)
                layer.PageId = pageId;
            SchemeObject phxLayerObject = new SchemeObject(layer.ID, 204);
            phxLayerObject.setOrder(num);
            phxLayerObject.setParams(layer.asBinary());
            scheme.placeLast(phxLayerObject);
        }
        // When no diagram layer is visible on a page other than the first, a default auxiliary
        // layer is added after the others.
        if(!existVisibleLayer && order != 0) {
            writeExtraLayer(num, pageId);
        }
    }

    /**
     * Creates a layer with PhxLayer defaults and the given order, linked to the page unless it is
     * the first page.
     */
    private void writeExtraLayer(int num, double pageId) throws IOException {
        String caption = "Вспомогательный слой";
        PhxLayer layer = new PhxLayer();
        layer.ID = Core.generateId();
        layer.setCaption(caption);
        if (pageId > 1.0)
            layer.PageId = pageId;
        SchemeObject phxLayerObject = new SchemeObject(layer.ID, 204);
        phxLayerObject.setOrder(num);
        phxLayerObject.setParams(layer.asBinary());
        scheme.placeLast(phxLayerObject);
    }



    /**
     * Shape names containing "mxgraph" are first tried as stencils; if that yields nothing, or for
     * any other name, the built-in shape parser is used. Returns null when neither produces a
     * canvas, and applies direction and flips only to a built block.
     */
    private BaseGraphic readExternalShape(DrawioCell cell) throws Exception {
        String shapeName = cell.getStyle("shape");
        boolean isMxGraphShape = shapeName != null && shapeName.contains("mxgraph");
        GraphicBlock shape = null;
        if(isMxGraphShape) {
            shape = readStencil(cell);
        }
        if(shape == null) {
            shape = readShape(cell);
        }
        if(shape == null) return null;
        turnDirection(shape, cell);

        // The shape name, possibly null, becomes the block caption.
        shape.setCaption(shapeName);
        return shape;
    }

    /**
     * Runs six passes over the root's cells in order: convert each cell, link parents with glue
     * points and text, place shapes into parents or the top-level set, recompute tables and
     * blocks, join connectors, and emit scheme objects. Each pass relies on maps filled by the
     * earlier ones, and parent lookups assume parents are listed before their children.
     */
    private void writeShapes() throws Exception {
        List<DrawioCell> cells = root.getShapes();

        for (DrawioCell cell : cells) {
            BaseGraphic shape;

            // Checks run from most specific to most general; a table cell is never tried as a
            // container, and any type not matched falls to the external shape readers.
            if (instanceTable(cell)) {
                shape = readTable(cell);
            } else if (instanceContainer(cell)) {
                shape = readContainer(cell);
            } else if (instanceGraphicBlock(cell)) {
                shape = readGraphicBlock(cell);
            } else if(instancePolyline(cell)) {
                shape = readPolyline(cell);
            } else if (instanceRectangle(cell)) {
                shape = readRectangle(cell);
            } else {
                shape = readExternalShape(cell);
            }
            // Children of a collapsed parent are dropped entirely, so they are never placed or
            // emitted.
            if (shape != null && !parentCollapsed(cell)) {
                // May wrap the shape and a companion image into a new block, so the maps store
                // that wrapper rather than the original shape.
                shape = readEmbeddedImage(shape, cell);
                String id = cell.getId();
                shapeHash.put(id, shape);
                cellHash.put(id, cell);
            }
        }

        for (DrawioCell cell : cells) {
            BaseGraphic shape = shapeHash.get(cell.getId());
            if (shape == null) continue;
            // Null for top-level cells or when the parent was dropped, leaving ParentGB null.
            BaseGraphic parentShape = shapeHash.get(cell.getParentId());
            shape.ParentGB = parentShape;
            // Glue points are computed while shapes are still in their converted positions, before
            // nesting and calcGB move them.
            setGluePoints(cell);
            SchemeObjType type = cell.getType();
            // Containers skip text handling because readContainer already built their heading from
            // the paragraph.
            if (type == SchemeObjType.CONTAINER) continue;
            boolean isText = type == SchemeObjType.PARAGRAPH || type == SchemeObjType.ATTRIBUTEDEF || type == SchemeObjType.TABLE;
            if (!isText && cell.getParagraph() != null) readEmbeddedText(shape, cell);
            // Label-like cells are passed to readAttributeText, which acts only when the parent is
            // a polyline and then removes the label from shapeHash so later passes skip it.
            if (isText && parentShape != null) readAttributeText(parentShape, shape, cell);
        }

        for (DrawioCell cell : cells) {
            BaseGraphic shape = shapeHash.get(cell.getId());

            if (shape == null) continue;

            BaseGraphic parentShape = shapeHash.get(cell.getParentId());
            // Cells without a block parent are top-level; a polyline that received labels is
            // replaced by its wrapping block here.
            if (!(parentShape instanceof GraphicBlock)) {
                if (shape instanceof Polyline) {
                    Polyline polyline = (Polyline) shape;
                    GraphicBlock replacement = replacementMap.get(polyline);
                    if (replacement != null) {
                        shape = replacement;
                    }
                }
                this.shapes.add(shape);
                continue;
            }

            GraphicBlock parentBlock = (GraphicBlock) parentShape;
            if (shape instanceof Polyline) {
                GraphicBlock replacement = replacementMap.get((Polyline) shape);
                if (replacement != null) {
                    // The wrapping block takes the polyline's place inside the parent block.
                    replacement.ParentGB = parentBlock;
                    shape = replacement;
                }
            }
            // Nested shapes inherit the parent block's layer regardless of their own.
            shape.LayerID = parentBlock.LayerID;

            if (parentBlock instanceof Container) {
                Container container = (Container) parentBlock;
                // Stack-layout containers record child ids in visit order, which fixes the list
                // order of their children.
                if(container.AsList) {
                    container.OrderRelationshipIds.add(shape.ID);
                }
                shape.ContainerID = container.ID;
                this.shapes.add(shape);
                continue;
            }

            DrawioCell parentCell = cellHash.get(cell.getParentId());
            // A child reaching outside its parent's bounds is not nested; merge wraps both into a
            // new block instead.
            if(!inside(cell, parentCell)) {
                merge(cell, parentBlock, shape);
                continue;
            }

            parentBlock.Objects.add(shape);
        }

        for (BaseGraphic g : this.shapes) {
            // Shapes of type 233 are cast to Table and laid out by calcTable; type 202 blocks get
            // their children's angles and origins recomputed by calcGB.
            if (g.shapeType() == 233) {
                calcTable(g);
            }
            if (g.shapeType() == 202) {
                calcGB(g, g.TransProps.Angle);
                // Only blocks that are not nested lift their inner glue points to the block level.
                if (g.ParentGB == null)  SchemeUtils.liftGluePoints((GraphicBlock) g);
            }
        }

        // Joins are made after calcGB so glue points are compared at their final positions; target
        // ids that were dropped resolve to null and are skipped by connectShapes.
        for (Map.Entry<BaseGraphic, ArrayList<String>> connection : this.connections.entrySet()) {
            BaseGraphic source = connection.getKey();
            for (String targetId : connection.getValue()) {
                BaseGraphic target = shapeHash.get(targetId);
                connectShapes(source, target);
            }
        }

        // Emission order follows the insertion order of the shapes set, which also fixes each
        // object's order value.
        for (BaseGraphic g : this.shapes) {
            SchemeObject schemeObject = initSchemeObject(g.shapeType(), g);
            scheme.placeLast(schemeObject);
        }
    }

    /**
     * Only the direct parent is checked, and only if it was already stored in cellHash.
     */
    private boolean parentCollapsed(DrawioCell cell) {
        String parentId = cell.getParentId();
        if(parentId == null) return false;
        DrawioCell parentCell = cellHash.get(parentId);
        if(parentCell == null) return false;
        return parentCell.isCollapsed();
    }

    /**
     * проверка нахождения фигуры в пределах ГБ-родительской для избежания слияний фигур,
     * когда часть фигуры находится за пределами ГБ-родительской
     * */
    private boolean inside(DrawioCell cell, DrawioCell parentCell) {
        // Table rows count as containing their cells, and a missing bounding box on either side is
        // also treated as inside.
        String shapeName = parentCell.getStyle("shape");
        if(shapeName != null && shapeName.equals("tableRow")) return true;
        DrawioCellState state = cell.getCellState();
        DrawioCellState parentState = parentCell.getCellState();
        DrawioRectangle childRect = state.getBoundingBox();
        DrawioRectangle parentRect =  parentState.getBoundingBox();
        if(childRect == null || parentRect == null) return true;
        return parentRect.contains(childRect);
    }

    /**
     * Builds a new block from the parent cell's geometry holding both the old parent block and the
     * child, then puts that block everywhere the parent was: inside the grandparent, in the
     * top-level set, and under the parent id in shapeHash, so later children of the same parent
     * land in the merged block.
     */
    private void merge(DrawioCell cell, GraphicBlock parentBlock, BaseGraphic shape) {
        DrawioCell parentCell = cellHash.get(cell.getParentId());
        GraphicBlock mergedBlock = readGraphicBlock(parentCell);
        mergedBlock.addObject(parentBlock);
        mergedBlock.addObject(shape);

        // The merged block takes over the parent's caption so the text stays visible at the outer
        // level.
        if(parentBlock.getStringProps() != null) {
            TextProps tp = parentBlock.getStringProps();
            mergedBlock.setCaption(tp.Caption);
        }

        if(parentBlock.ParentGB instanceof GraphicBlock) {
            GraphicBlock block = (GraphicBlock) parentBlock.ParentGB;
            block.Objects.remove(parentBlock);
            block.Objects.add(mergedBlock);
        }

        shape.ParentGB = mergedBlock;
        parentBlock.ParentGB = mergedBlock;

        // The merged block enters the top-level set only if the parent block was already there.
        if(this.shapes.remove(parentBlock)) {
            this.shapes.add(mergedBlock);
        }

        shapeHash.replace(cell.getParentId(), mergedBlock);
    }


    /**
     * Maps a direction to a clockwise rotation in degrees; "east" and any unknown value give 0.
     */
    private double getRotationByDirection(String direction) {
        return switch (direction) {
            case "north" -> 270;
            case "west" -> 180;
            case "south" -> 90;
            default -> 0.0;
        };
    }

    /**
     * Turns direction and flip styles into the block's transform: flipping both ways becomes an
     * extra 180 degrees with no mirroring, e.g. north plus both flips gives 450 reduced to 90. The
     * result is added to the block's existing angle and normalized, and each remaining flip
     * negates one scale.
     */
    private void turnDirection(BaseGraphic g, DrawioCell cell) {
        String shapeName = cell.getStyle("shape");
        if(shapeName.equals("line")) return; // данная фигура не поддаётся вращению
        // The assertion only runs with assertions enabled; the cast below still requires a
        // GraphicBlock.
        assert g instanceof GraphicBlock;
        Map<String, Object> style = cell.getStyles();
        String direction = DrawioUtils.getString(style, "direction", "east");
        double rotation = getRotationByDirection(direction);
        boolean flipH = DrawioUtils.isTrue(style, "flipH", false);
        boolean flipV = DrawioUtils.isTrue(style, "flipV", false);
        if(flipH && flipV) {
            rotation += 180;
            flipV = false;
            flipH = false;
        }
        rotation %= 360;
        //инициализация трансформаций ДГБ
        GraphicBlock block = (GraphicBlock) g;
        block.TransProps.Angle  = SchemeEngine.NormAngle(rotation + block.TransProps.Angle);
        block.TransProps.ScaleX *= getMirror(flipH);
        block.TransProps.ScaleY *= getMirror(flipV);
        
        if(direction.equals("south") || direction.equals("north")) {
            DrawioGeometry geom = cell.getGeometry();
            //ширина высота заранее перепутаны местами
            double height = geom.getEditorHeight();
            double width = geom.getEditorWidth();
            // For north and south the scales are corrected by the aspect ratio; a 40 wide, 20 high
            // cell multiplies ScaleX by 0.5 and ScaleY by 2.
            block.TransProps.ScaleX *= height / width;
            block.TransProps.ScaleY *= width / height;
        }
    }

    /**
     * A table without rows becomes one cell sized to the whole table, in one row and one column,
     * on the table's layer.
     */
    private void calcEmptyTable(Table table) {
        table.widths.add(table.SideX);
        table.heights.add(table.SideY);
        ArrayList<TableCell> tableCells = new ArrayList<>();
        TableCell cell = new TableCell();
        cell.ID = Core.generateId();
        cell.LayerID = table.LayerID;
        table.rows.add(tableCells);
        tableCells.add(cell);
        table.Objects = new ArrayList<>();
        table.Objects.add(cell);
    }

    /**
     * Rebuilds a table from its nested row blocks: heights come from each row, widths from the
     * cells of the first row, and Objects is replaced by a flat list of TableCell objects while
     * rows keeps them grouped per row. Alternate bounds take precedence over the editor geometry
     * whenever present.
     */
    private void calcTable(BaseGraphic graphic) throws IOException {
        Table table = (Table) graphic;

        ArrayList<BaseGraphic> rows = table.Objects;
        if(rows == null || rows.isEmpty()) {
            calcEmptyTable(table);
            return;
        };

        //инициализация высот
        for (BaseGraphic row : rows) {
            // Reverse lookup in shapeHash to get the row's cell id; rows with no entry are skipped
            // and add no height.
            String keyRow = (String) getKeyByValue(shapeHash, row);
            if (keyRow == null) continue;
            DrawioCell tableRowCell = cellHash.get(keyRow);
            DrawioGeometry tableRowGeometry = tableRowCell.getGeometry();
            DrawioRectangle rect = tableRowGeometry.getAlternateBounds();
            double height = rect == null ? tableRowGeometry.getEditorHeight() : rect.getEditorHeight();
            table.heights.add(height);
        }

        //если таблица пустая, то у неё не должно быть ячеек
        if(!(rows.get(0) instanceof GraphicBlock)) return;
        //ширины берём с первой строки таблицы
        GraphicBlock firstGB = (GraphicBlock) rows.get(0);
        ArrayList<BaseGraphic> columns = firstGB.Objects;

        //инициализируем ширины
        for (BaseGraphic column : columns) {
            String keyColumn = (String) getKeyByValue(shapeHash, column);
            if (keyColumn == null) continue;
            DrawioCell tableColumnCell = cellHash.get(keyColumn);
            DrawioGeometry tableColumnGeometry = tableColumnCell.getGeometry();
            DrawioRectangle rect = tableColumnGeometry.getAlternateBounds();
            double width = rect == null ? tableColumnGeometry.getEditorWidth() : rect.getEditorWidth();
            table.widths.add(width);
        }

        // A snapshot is taken because Objects is cleared and refilled with cells while the old row
        // blocks are still iterated.
        ArrayList<?> gbs = (ArrayList<?>) table.Objects.clone();
        table.Objects.clear();
        BaseGraphic columnObj;

        //если таблица образована с помощью Tables plugin
        //учитываем "Table(4)
        String keyTable = (String) getKeyByValue(shapeHash, table);
        DrawioCell drawIOTable = cellHash.get(keyTable);
        double startSize = asDouble(drawIOTable.getStyle("startSize"));
        // A positive startSize adds a header row: its height is inserted at index 0 so heights
        // stay aligned with rows, and it gets one cell per column, the first spanning all of them,
        // e.g. colSpan 3 for three columns.
        if (startSize > 0) {
            table.heights.add(0, startSize / PT_TO_MM);
            int columnsCount = table.widths.size();
            table.row = new ArrayList<>();
            for (int i = 0; i < columnsCount; i++) {
                // The type change makes readRectangle build a TableCell from the table cell's
                // style; it changes the cell's type for any later reader.
                drawIOTable.setType(SchemeObjType.TABLECELL);
                TableCell tableCell = (TableCell) readRectangle(drawIOTable);
                tableCell.SideX = table.widths.get(i);
                tableCell.SideY = table.heights.get(0);
                if (i == 0) tableCell.colSpan = columnsCount;
                table.Objects.add(tableCell);
                table.row.add(tableCell);
            }
            table.rows.add(table.row);
        }

        for (Object gb : gbs) {
            table.row = new ArrayList<>();
            // Non-block entries still reset table.row, but add no row to rows.
            if(!(gb instanceof GraphicBlock)) continue;
            GraphicBlock rowObj = (GraphicBlock) gb;

            for (Object o : rowObj.Objects) {
                columnObj = (BaseGraphic) o;
                String keyColumn = (String) getKeyByValue(shapeHash, columnObj);
                if (keyColumn == null) continue;
                DrawioCell tableColumnCell = cellHash.get(keyColumn);
                tableColumnCell.setType(SchemeObjType.TABLECELL);
                DrawioGeometry tableColumnGeometry = tableColumnCell.getGeometry();
                DrawioRectangle rect = tableColumnGeometry.getAlternateBounds();
                TableCell tableCell = (TableCell) readRectangle(tableColumnCell);
                tableCell.SideX = rect == null ? tableColumnGeometry.getEditorWidth() : rect.getEditorWidth();
                tableCell.SideY = rect == null ? tableColumnGeometry.getEditorHeight() : rect.getEditorHeight();
                // Missing spans default to 1 before conversion.
                tableCell.rowSpan = asInteger(tableColumnCell.getStyleOrDefault("rowspan", "1"));
                tableCell.colSpan = asInteger(tableColumnCell.getStyleOrDefault("colspan", "1"));
                //для настройки отдельных свойств ячеек по swimlaneStyle
                checkSwimlaneAttr(tableCell, drawIOTable);
                // Cells that were read as containers are marked with cell type 1.
                if(columnObj instanceof Container) tableCell.cellType = 1;
                table.Objects.add(tableCell);
                table.row.add(tableCell);
            }
            table.rows.add(table.row);
        }
        // The temporary row reference is cleared once all rows are stored.
        table.row = null;
    }

    /**
     * Gives a cell the table's swimlaneFillColor only when the cell has no fill colour of its own
     * and brush pattern 1; any other cell keeps its fill.
     */
    private void checkSwimlaneAttr(TableCell cell, DrawioCell table) {
        if(cell.bColor != null || cell.BrushPattern != 1) return;
        String swimlaneFillColor = table.getStyle("swimlaneFillColor");
        if(swimlaneFillColor != null) {
            cell.bColor = asColor(swimlaneFillColor);
            cell.BrushPattern = 0;
        }

    }

    /**
     * Follows "inherit" up the parent chain through cellHash; e.g. a child with fillColor=inherit
     * under a parent with #ff0000 gets #ff0000. When the parent is not in cellHash, the literal
     * "inherit" is returned.
     */
    private String inheritStyle(DrawioCell cell, String styleName) {
        String value = cell.getStyle(styleName);
        if(Objects.equals(value, "inherit")) {
            String parentId = cell.getParentId();
            DrawioCell parentCell = cellHash.get(parentId);
            if(parentCell != null) {
                value = inheritStyle(parentCell, styleName);
            }
        }
        return value;
    }

    /**
     * Linear scan by equals, returning the first matching key in insertion order or null; each
     * call costs one pass over the map.
     */
    private Object getKeyByValue(Map<?, ?> map, Object obj) {
        return map.entrySet()
                .stream()
                .filter(entry -> obj.equals(entry.getValue()))
                .map(Map.Entry::getKey)
                .findFirst()
                .orElse(null);
    }

    /**
     * Recursively cancels a block's rotation out of its children: each non-block child's origin is
     * rotated about the block origin by 360 minus the angle, and every child's own angle has the
     * block angle subtracted; e.g. block 90 and child 90 give child 0. Polylines are skipped, and
     * empty blocks are left as they are.
     */
    private void calcGB(BaseGraphic graphic, double angle) {
        if(graphic.shapeType() != 202) return;
        GraphicBlock block = (GraphicBlock) graphic;
        if(block.Objects.isEmpty()) return;
        final double baseAngle = angle;

        RealPoint p;
        RealPoint centerRotation;
        RealPoint pointRotation;
        double tmpAngle;
        for(BaseGraphic bg : block.Objects) {
            //Пересчёт для полилинии не требуется
            if (bg instanceof Polyline) continue;

            if(!SchemeUtils.isEqual(angle, 0) && !(bg instanceof GraphicBlock)) {
                centerRotation = new RealPoint(block.OrgX, block.OrgY);
                pointRotation = new RealPoint(bg.OrgX, bg.OrgY);
                double angleDegrees = 360 - angle;
                p = SchemeUtils.rotatePoint(pointRotation, centerRotation, angleDegrees);
                bg.OrgX = p.X;
                bg.OrgY = p.Y;
            }
            if(block.TransProps != null) {
                TransformProps transform = bg.TransProps;
                if(!SchemeUtils.isEqual(transform.Angle, 0) || angle != 0) {
                    tmpAngle = bg.TransProps.Angle;
                    bg.TransProps.Angle = SchemeEngine.NormAngle(transform.Angle  - angle);
                    // For a nested block, the recursion uses the child's angle from before the
                    // subtraction; for other children it keeps the current angle.
                    angle = bg instanceof GraphicBlock ? tmpAngle : angle;
                }
            }
            calcGB(bg, angle);
            // The angle is restored so each sibling starts from the same base.
            angle = baseAngle;
        }
        // Recomputes the block origin and bounds after its children moved.
        block.calcOrgAndAjust(Integer.MAX_VALUE, true);
    }

    /**
     * Adds glue points at the first and last vertex; the last one's index is the vertex count
     * minus one, e.g. 2 for six coordinates. The polyline must have at least one vertex.
     */
    private void setDefaultGluePoints(Polyline polyline) {
        int len = polyline.Points.length;
        double[] points = polyline.Points;
        polyline.addGluePointToVertex(points[0], points[1], 0);
        int glueType = points.length / 2 - 1;
        polyline.addGluePointToVertex(points[len - 2], points[len - 1], glueType);
    }

    /**
     * Only polylines and splines take entry and exit anchors; entry refers to the target cell and
     * exit to the source, and an anchor needs both its X and Y styles.
     */
    private void setGluePoints(DrawioCell cell) throws Exception {
        if (!isPolylineOrSpline(cell)) return;
        Polyline polyline = (Polyline) shapeHash.get(cell.getId());
        String entryXStr = cell.getStyle("entryX");
        String entryYStr = cell.getStyle("entryY");
        String exitXStr = cell.getStyle("exitX");
        String exitYStr = cell.getStyle("exitY");
        boolean hasEntry = entryXStr != null && entryYStr != null;
        boolean hasExit = exitXStr != null && exitYStr != null;
        if (hasEntry) {
            double entryDx = asDouble(cell.getStyle("entryDx"));
            double entryDy = asDouble(cell.getStyle("entryDy"));
            double entryX = asDouble(entryXStr);
            double entryY = asDouble(entryYStr);
            String id = cell.getTargetId();
            processConnectPoints(polyline, id,  entryX, entryY, entryDx, entryDy, false);
        }
        if (hasExit) {
            double exitDx = asDouble(cell.getStyle("exitDx"));
            double exitDy = asDouble(cell.getStyle("exitDy"));
            double exitX = asDouble(exitXStr);
            double exitY = asDouble(exitYStr);
            String id = cell.getSourceId();
            processConnectPoints(polyline, id, exitX, exitY, exitDx, exitDy, true);
        }
    }

    /**
     * Non-block shapes never count as empty.
     */
    public boolean isEmptyGB(BaseGraphic bg) {
        if(bg instanceof GraphicBlock) {
            GraphicBlock block = (GraphicBlock) bg;
            return block.Objects.isEmpty();
        }
        return false;
    }


    /**
     * Turns a relative anchor into a glue point on the shape: relX and relY are fractions of its
     * bounds around OrgX and OrgY, and the offsets are divided by PT_TO_MM. For a 40 by 20 shape
     * at (100,50), relX 1 and relY 0.5 give (120,50). The point is stored in shape-local
     * coordinates.
     */
    private void processConnectPoints(Polyline polyline, String shapeId, double relX, double relY,
                                      double relDx, double relDy, boolean isExit
            )
            throws Exception {

        BaseGraphic shape = shapeHash.get(shapeId);
        // Unknown ids and empty blocks get no glue point, and the polyline gets no default glue
        // points either.
        if (shape == null || isEmptyGB(shape))  return;
        // Bounds are refreshed before reading them so the anchor uses current geometry.
        shape.minMaxPt(true, true);
        RealRect rect = shape.getMinMaxRect();

        double shapeWidth = Math.abs(rect.getLeft() - rect.getRight());
        double shapeHeight = Math.abs(rect.getBottom() - rect.getTop());

        double shapeLeft = shape.OrgX - (shapeWidth / 2);
        double shapeTop = shape.OrgY - (shapeHeight / 2);

        double absX = shapeLeft + (relX * shapeWidth) + (relDx / PT_TO_MM);
        double absY = shapeTop + (relY * shapeHeight) + (relDy / PT_TO_MM);

        setDefaultGluePoints(polyline);

        AffineTransform tm = SchemeEngine.GenTransform(shape);
        // A singular shape transform makes invert throw, and the exception leaves the whole
        // import.
        tm.invert();
        double[] localPoint = SchemeEngine.MulPointsTM(tm, new double[]{absX, absY});
        shape.addGluePoint(localPoint[0], localPoint[1]);
    }

    /**
     * Joins a connector to a target: first by any pair of glue points within GLUE_TOLERANCE,
     * otherwise by attaching the connector end nearer the target origin to the target's dynamic
     * glue point, provided an end lies inside the target's bounds grown by RECT_TOLERANCE. Keys of
     * connections are polylines, which makes the cast hold.
     */
    private void connectShapes(BaseGraphic from, BaseGraphic to) {
        if (from == null || to == null) return;
        Polyline polyline = (Polyline) from;

        double[] pt = new double[2];
        double[] pt1 = new double[2];
        double[] pt2 = new double[2];

        List<GluePoint> fromGlues = from.GluePoints;
        List<GluePoint> toGlues = to.GluePoints;

        if (fromGlues != null && toGlues != null) {
            int fromCount = fromGlues.size();
            int toCount = toGlues.size();
            for (int i = 0; i < fromCount; i++) {
                for (int j = 0; j < toCount; j++) {
                    if (glueShapes(from, to)) return;
                }
            }
        }

        pt[0] = 0;
        pt[1] = 0;
        // The target's local origin in scheme coordinates, used to decide which end is closer.
        pt = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(to), pt);

        int verticesCount = polyline.GluePoints == null ? 0 : polyline.GluePoints.size();
        // The connector needs at least two glue points; the first and last are treated as its two
        // ends.
        assert verticesCount > 1;

        GluePoint linePoint1 = polyline.GluePoints.get(0);
        pt1[0] = linePoint1.ptX;
        pt1[1] = linePoint1.ptY;
        pt1 = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(polyline), pt1);
        GluePoint linePoint2 = polyline.GluePoints.get(verticesCount - 1);
        pt2[0] = linePoint2.ptX;
        pt2[1] = linePoint2.ptY;
        pt2 = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(polyline), pt2);
        //получаем прямоугольник границ фигуры-ГБ
        RealRect rect = to.getMinMaxRect();
        double rectSize = Math.abs(rect.Right - rect.Left);
        double rectSize2 = Math.abs(rect.Bottom - rect.Top);
        if(rectSize < rectSize2) rectSize = rectSize2;
        //для поиска соединения вычисляем самую большую сторону для увеличения границ прямоугольника
        rect.Left -= rectSize * RECT_TOLERANCE;
        rect.Right += rectSize * RECT_TOLERANCE;
        rect.Top -= rectSize * RECT_TOLERANCE;
        rect.Bottom += rectSize * RECT_TOLERANCE;

        if (SchemeEngine.IsPointInRect(rect.Left, rect.Top, rect.Right, rect.Bottom, pt1[0], pt1[1])
                || SchemeEngine.IsPointInRect(rect.Left, rect.Top, rect.Right, rect.Bottom, pt2[0], pt2[1])) {

            // Keeps the nearer end; if the first end is 5 away and the last 30, the first end is
            // linked.
            if (SchemeUtils.distance(pt[0], pt[1], pt1[0], pt1[1]) < SchemeUtils.distance(pt[0], pt[1], pt2[0], pt2[1])) {
                pt2 = pt1;
                linePoint2 = linePoint1;
            }
            try {
                AffineTransform tm = SchemeEngine.GenTransform(to);
                tm.invert();
                pt2 = SchemeEngine.MulPointsTM(tm, pt2);
            } catch (NoninvertibleTransformException ex) {
                Core.logger.error("", ex);
            }
            to.addDynamicGluePoint();
            // An existing join id on the target's dynamic glue point is reused, so several
            // connectors share one id.
            double linkId = to.DynamicGluePoint.joinId != 0 ? to.DynamicGluePoint.joinId : Core.generateId();
            // Both linked points get flag value 4 and the same join id, the same marking
            // glueShapes uses.
            to.DynamicGluePoint.flags = 4;
            to.DynamicGluePoint.joinId = linkId;
            linePoint2.flags = 4;
            linePoint2.joinId = linkId;
        }
    }

    /**
     * Compares every glue point of the source with every glue point of the target in scheme
     * coordinates and joins the first pair closer than GLUE_TOLERANCE. An existing join id from
     * the source point is preferred, then the target's, else a new one. Returns true after the
     * first join, false if none or either side has no glue points.
     */
    private boolean glueShapes(BaseGraphic from, BaseGraphic to) {
        if (from == null || from.GluePoints == null || from.GluePoints.isEmpty()) return false;
        if (to == null || to.GluePoints == null || to.GluePoints.isEmpty()) return false;
        GluePoint gp1;
        GluePoint gp2;
        double[] p1 = new double[2];
        double[] p2 = new double[2];
        for (int i = 0; i < from.GluePoints.size(); i++) {
            gp1 = from.GluePoints.get(i);
            if (gp1 == null) continue;
            p1[0] = gp1.ptX;
            p1[1] = gp1.ptY;
            p1 = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(from), p1);
            for (int j = 0; j < to.GluePoints.size(); j++) {
                gp2 = to.GluePoints.get(j);
                if (gp2 == null) continue;
                p2[0] = gp2.ptX;
                p2[1] = gp2.ptY;
                p2 = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(to), p2);
                double distance = SchemeUtils.distance(p1[0],  p1[1], p2[0], p2[1]);
                if (distance < GLUE_TOLERANCE) {
                    double linkId;
                    if(gp1.joinId != 0) {
                        linkId = gp1.joinId;
                    } else if (gp2.joinId != 0) {
                        linkId = gp2.joinId;
                    }else {
                        linkId = Core.generateId();
                    }
                    gp1.flags = 4;
                    gp1.joinId = linkId;
                    gp2.flags = 4;
                    gp2.joinId = linkId;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Cell types are assigned by the content parser; these checks choose the reader in
     * writeShapes.
     */
    private boolean instanceTable(DrawioCell cell) {
        return cell.getType() == SchemeObjType.TABLE;
    }

    private boolean instanceContainer(DrawioCell cell) {
        return cell.getType() == SchemeObjType.CONTAINER;
    }

    private boolean instanceGraphicBlock(DrawioCell cell) {
        return cell.getType() == SchemeObjType.GRAPHICBLOCK;
    }

    /**
     * Unlike instancePolyline, polygons are excluded here, so they never get entry and exit glue
     * points.
     */
    private boolean isPolylineOrSpline(DrawioCell cell) {
        SchemeObjType type = cell.getType();
        return (type == SchemeObjType.POLYLINE || type == SchemeObjType.SPLINE);
    }

    /**
     * Polygons are read through the polyline path as well.
     */
    private boolean instancePolyline(DrawioCell cell) {
        SchemeObjType type = cell.getType();
        return (type == SchemeObjType.POLYLINE || type == SchemeObjType.SPLINE || type == SchemeObjType.POLYGON);
    }

    private boolean instanceRectangle(DrawioCell cell) {
        SchemeObjType type = cell.getType();
        return (type == SchemeObjType.RECTANGLE || type == SchemeObjType.ELLIPSE
                || type == SchemeObjType.IMAGE || type == SchemeObjType.PARAGRAPH ||
                type == SchemeObjType.ATTRIBUTEDEF);
    }

    /**
     * Table and container types get their own block classes so readTable and readContainer can
     * cast the result.
     */
    private GraphicBlock typeofGB(DrawioCell cell) {
        return switch (cell.getType()) {
            case CONTAINER  -> new Container();
            case DIMENSION -> new Dimension();
            case TABLE -> new Table();
            default -> new GraphicBlock();
        };
    }

    /**
     * The TABLECELL case is reached when calcTable retypes a cell before calling readRectangle.
     */
    private Rectangle typeofRectangle(DrawioCell cell) {
        return switch (cell.getType()) {
            case ELLIPSE -> new Ellipse();
            case IMAGE -> new PhxImage();
            case PARAGRAPH -> new Paragraph();
            case ATTRIBUTEDEF -> new AttributeDef();
            case TABLECELL -> new TableCell();
            default -> new Rectangle();
        };
    }

    /**
     * Regions come only from canvas paths of stencils and built-in shapes, which set that type on
     * the cell.
     */
    private Polyline typeofPolyline(DrawioCell cell) {
        return switch (cell.getType()) {
            case POLYGON -> new Polygon();
            case SPLINE -> new Spline();
            case REGION -> new Region();
            default -> new Polyline();
        };
    }

    /**
     * Reads shared style into a new rectangle-like shape; the origin is the geometry centre, e.g.
     * origin x 10 and width 40 give OrgX 30. Without geometry, size and origin keep their
     * defaults.
     */
    private BaseShape readRectangle(DrawioCell cell) throws IOException {
        Rectangle rect = typeofRectangle(cell);
        rect.ID = Core.generateId();
        rect.LineCap = asInteger(cell.getStyle("rounded"));
        rect.TransparentBorder = rect.Transparent = asTransparent(cell.getStyle("opacity"));
        rect.PenPattern = asPenPattern(cell.getStyle("dashed"), cell.getStyle("dashPattern"));
        rect.BrushPattern = asBrushPattern(cell.getStyle("gradientDirection"));
        rect.lWidth = asDouble(cell.getStyleOrDefault("strokeWidth", "1")) / PT_TO_MM;
        rect.bColor = asColor(cell, "fillColor");
        rect.pColor = asColor(cell, "strokeColor");
        rect.BkColor = asColor(cell, "gradientColor");
        rect.LayerID = getLayerId(cell);
        boolean isRounded = asInteger(cell.getStyleOrDefault("rounded", "0")) == 1;
        // Rounded corners take an arc size derived from the cell geometry, so geometry must be
        // present for rounded shapes.
        if (isRounded) rect.setAngleRoundSize(getArcSize(cell));
        // Patterns still undecided after the style reads are resolved from the fill and stroke
        // colour words.
        readBSBrushPatterns(rect, cell);
        readBSPenPattern(rect, cell);
        double rotation = asDouble(cell.getStyle("rotation"));
        rect.TransProps = new TransformProps();
        rect.TransProps.Angle = SchemeEngine.NormAngle(rotation);

        DrawioGeometry geom = cell.getGeometry();
        if (geom != null) {
            rect.SideX = geom.getEditorWidth();
            rect.SideY = geom.getEditorHeight();
            rect.OrgX = geom.getEditorOriginX() + geom.getEditorWidth() / 2;
            rect.OrgY = geom.getEditorOriginY() + geom.getEditorHeight() / 2;
        }

        SchemeObjType type = cell.getType();
        if (type == SchemeObjType.IMAGE) readImage((PhxImage) rect, cell);

        // Text shapes start with both patterns undecided so readParagraph alone decides border and
        // fill.
        if (type == SchemeObjType.PARAGRAPH || type == SchemeObjType.TABLECELL) {
            rect.BrushPattern = -1;
            rect.PenPattern = -1;
            readParagraph((Paragraph) rect, cell);
        }
        return rect;
    }

    /**
     * Resolves only an undecided pen: a missing or "default" stroke gives 0, "none" gives 5, and
     * an explicit colour leaves it at -1.
     */
    private void readBSPenPattern(BaseShape shape, DrawioCell cell) {
        String strokeColor = cell.getStyleOrDefault("strokeColor", "default");
        if (shape.PenPattern == -1 ) {
            if ((strokeColor.equals("default"))) {
                shape.PenPattern = 0;
            } else if (strokeColor.equals("none")) {
                shape.PenPattern = 5;
            }
        }
    }

    /**
     * Resolves only an undecided brush: a missing or "default" fill gives 0, "none" gives 1, and
     * an explicit colour leaves it at -1.
     */
    private void readBSBrushPatterns(BaseShape shape, DrawioCell cell) {
        String fillColor = cell.getStyleOrDefault("fillColor", "default");
        if (shape.BrushPattern == -1) {
            if (fillColor.equals("default")) {
                shape.BrushPattern = 0;
            } else if (fillColor.equals("none")) {
                shape.BrushPattern = 1;
            }
        }
    }

    /**
     * Same as readBSBrushPatterns but reads swimlaneFillColor, and a missing value counts as
     * "none", giving brush 1.
     */
    private void readCntrBrushPatterns(Rectangle rect, DrawioCell cell) {
        String fillColor = cell.getStyleOrDefault("swimlaneFillColor", "none");
        if (rect.BrushPattern == -1) {
            if (fillColor.equals("none")) {
                rect.BrushPattern = 1;
            } else if (fillColor.equals("default")) {
                rect.BrushPattern = 0;
            }
        }
    }

    /**
     * Positions a label along its parent polyline and groups both in one block; the position is
     * computed in the polyline's point space and then shifted by the polyline origin. One block is
     * made per polyline and reused for further labels.
     */
    private void readAttributeText(BaseGraphic parentShape, BaseGraphic shape, DrawioCell cell) {
        if (!(parentShape instanceof Polyline)) return;

        Polyline polyline = (Polyline) parentShape;
        RealPoint[] points = convertToRealPoints(polyline.Points);
        adjustPositionForLabel(shape, points, cell.getGeometry());
        Paragraph par = (Paragraph) shape;
        if (cell.getType() == SchemeObjType.ATTRIBUTEDEF) {
            readParagraph(par, cell);
        }
        par.OrgX += parentShape.OrgX;
        par.OrgY += parentShape.OrgY;
        par.LayerID = parentShape.LayerID;

        GraphicBlock block = replacementMap.get(polyline);
        if (block == null) {
            block = new GraphicBlock();
            block.setEngine(engine);
            block.ID = Core.generateId();
            block.SourceID = Core.generateId();
            block.LayerID = parentShape.LayerID;
            block.OrgX = parentShape.OrgX;
            block.OrgY = parentShape.OrgY;
            block.TransProps = new TransformProps();
            block.Objects = new ArrayList<>();
            block.Objects.add(polyline);
            replacementMap.put(polyline, block);
        }
        block.Objects.add(par);

        // Removing the label from shapeHash stops the later passes from placing or emitting it on
        // its own.
        this.shapeHash.remove(cell.getId());
    }

    /**
     * Converts a built-in shape into a block of polylines, one per canvas path with a defined
     * type. Path coordinates are divided by PT_TO_MM and, for redraw-path shapes, offset by the
     * cell origin; e.g. 393.7 becomes 100, plus origin 20 gives 120. Returns null when the parser
     * gives no canvas.
     */
    private GraphicBlock readShape(DrawioCell cell) {
        DrawioShapeParser parser = new DrawioShapeParser(cell);
        DrawioCanvas canvas = parser.getCanvas();
        DrawioLabel label = parser.getLabel();
        if(canvas == null) return null;

        List<Polyline> polylines = new ArrayList<>();
        boolean isRedrawPath = parser.getShapeMethod() == DrawioShapeParser.ShapeMethod.REDRAW_PATH;
        DrawioGeometry geometry = isRedrawPath ? cell.getGeometry() : null;
        for (DrawioPath path : canvas.getPaths()) {
            SchemeObjType type = path.getType();
            if (type == SchemeObjType.UNDEFINED) {
                continue;
            }
            // The cell's type is changed per path so readPolyline builds the matching class; it is
            // set back to a block type afterwards.
            cell.setType(type);

            Polyline polyline = readPolyline(cell, true);
            if (polyline == null) {
                continue;
            }
            readState(path, polyline, false);
            double[] points = path.getPoints();
            for(int i = 0; i < points.length; i += 2) {
                points[i] /= PT_TO_MM;
                points[i + 1] /= PT_TO_MM;
                if (!isRedrawPath || geometry == null) {
                    continue;
                }
                points[i] += geometry.getEditorOriginX();
                points[i + 1] += geometry.getEditorOriginY();
            }
            polyline.Points = points;
            if (type == SchemeObjType.POLYGON && polyline instanceof Polygon) {
                ((Polygon) polyline).Counts = path.getPointCount();
            } else if (type == SchemeObjType.REGION && polyline instanceof Region) {
                ((Region) polyline).Counts = path.getPointCount();
            }
            polylines.add(polyline);
            // After a path that is both filled and stroked, the whole list is rebuilt so each
            // polygon-type or region-type entry gets a fill-only copy in front of it.
            if (path.isFilledAndStroked()) insertFilledShapesWithOutlines(polylines);
        }
        // The parsed label is kept on the cell for readEmPosition to use when the block's text is
        // positioned.
        cell.setLabel(label);
        cell.setType(SchemeObjType.GRAPHICBLOCK);
        GraphicBlock block = readGraphicBlock(cell);
        block.Objects.addAll(polylines);
        // The block takes the first polyline's layer; with no polylines it keeps the cell's own
        // layer.
        if (!polylines.isEmpty()) block.LayerID = polylines.get(0).LayerID;
        return block;
    }

    /**
     * Converts a stencil into a block of polylines like readShape, but path points are used as
     * given and stroke widths are not scaled. Returns null when no stencil is found for the cell.
     */
    private GraphicBlock readStencil(DrawioCell cell) throws Exception {
        DrawioStencilParser parser = DrawioStencilParser.getInstance();
        DrawioStencil stencil = parser.getStencil(cell);
        if(stencil == null) return null;
        List<Polyline> polylines = new ArrayList<>();
        DrawioCanvas canvas = stencil.getCanvas();
        for (DrawioPath path : canvas.getPaths()) {
            SchemeObjType type = path.getType();
            if (type == SchemeObjType.UNDEFINED) continue;
            cell.setType(type);
            Polyline polyline = readPolyline(cell, true);
            if (polyline == null) continue;
            readState(path, polyline, true);
            polyline.Points = path.getPoints();
            if (type == SchemeObjType.POLYGON && polyline instanceof Polygon) {
                ((Polygon) polyline).Counts = path.getPointCount();
            } else if (type == SchemeObjType.REGION && polyline instanceof Region) {
                ((Region) polyline).Counts = path.getPointCount();
            }
            polylines.add(polyline);
        }
        cell.setType(SchemeObjType.GRAPHICBLOCK);
        GraphicBlock block = readGraphicBlock(cell);
        block.Objects.addAll(polylines);
        if (!polylines.isEmpty()) block.LayerID = polylines.get(0).LayerID;
        return block;
    }

    /**
     * Rebuilds the list from a snapshot: each entry of type 210 or 212 is preceded by a Polygon or
     * Region copy with pen pattern 5, and other entries are kept as they are. For [A of type 210,
     * B] the result is [copy of A, A, B].
     */
    private void insertFilledShapesWithOutlines(List<Polyline> polylines) {
        List<Polyline> snapshot = new ArrayList<>(polylines);
        polylines.clear();
        Polyline filledShape;
        for(Polyline poly : snapshot) {
            filledShape = null;
            switch (poly.shapeType()) {
                case 210:
                    Polygon polygon = new Polygon();
                    polygon.convertFrom(poly);
                    polygon.PenPattern = 5;
                    filledShape = polygon;
                    break;
                case 212:
                    Region region = new Region();
                    region.convertFrom(poly);
                    region.PenPattern = 5;
                    filledShape = region;
                    break;
            }
            if(filledShape != null) polylines.add(filledShape);
            polylines.add(poly);
        }
    }

    /**
     * Applies the path's drawing state on top of the cell style: a stroke width of exactly 1.0
     * keeps the style width, other widths are divided by PT_TO_MM unless from a stencil, e.g.
     * 3.937 becomes 1.0. A gradient sets both colours and a direction code.
     */
    private void readState(DrawioPath path, Polyline polyline, boolean isStencil) {
        DrawioCanvas.State state = path.getState();

        double unitScale = isStencil ? 1.0 : PT_TO_MM;
        polyline.lWidth = state.strokeWidth == 1.0 ? polyline.lWidth : state.strokeWidth / unitScale;
        polyline.bColor = state.fillColor == null ? polyline.bColor : state.fillColor;
        polyline.pColor = state.strokeColor == null ? polyline.pColor : state.strokeColor;
        polyline.PenPattern = state.dashed ? 1 : polyline.PenPattern;
        if(state.gradientPaint instanceof GradientPaint) {
            GradientPaint gradient = (GradientPaint) state.gradientPaint;
            polyline.bColor = gradient.getColor2();
            polyline.BkColor = gradient.getColor1();
            polyline.BrushPattern = getGradientDirectionNum(gradient);
        }
        boolean isFillColorNone = state.fillColorValue != null && state.fillColorValue.equals("none");
        boolean filledOnly = path.isFilledPaint() && !path.isStrokedPaint();
        boolean strokedOnly = !path.isFilledPaint() && path.isStrokedPaint();
        // Fill-only paths lose their pen and get brush 0 unless the fill value is "none";
        // stroke-only paths get brush 1.
        if (filledOnly) {
            polyline.PenPattern = 5;
            if (!isFillColorNone) polyline.BrushPattern = 0;
        }
        if (strokedOnly) polyline.BrushPattern = 1;
    }

    /**
     * Returns the same direction codes as asBrushPattern for axis-aligned gradients, comparing the
     * two end points; diagonal or degenerate gradients give 0.
     */
    private int getGradientDirectionNum(GradientPaint gradient) {
        Point2D point1 = gradient.getPoint1();
        Point2D point2 = gradient.getPoint2();
        boolean equalX = SchemeUtils.isEqual(point1.getX(), point2.getX());
        boolean equalY = SchemeUtils.isEqual(point1.getY(), point2.getY());
        if (point1.getX() < point2.getX() && equalY) {
            return 10001;
        } else if (point1.getX() > point2.getX() && equalY) {
            return 10002;
        } else if (point1.getY() > point2.getY() && equalX) {
            return 10003;
        } else if (point1.getY() < point2.getY() && equalX) {
            return 10004;
        }
        return 0;
    }


    /**
     * For a non-image shape whose style names an image other than an http link, adds an image
     * sized by imageWidth and imageHeight (default 24) and aligned inside the cell by imageAlign
     * and imageVerticalAlign, then wraps image and shape in a new block. Without such an image the
     * shape is returned unchanged.
     */
    private BaseGraphic readEmbeddedImage(BaseGraphic shape, DrawioCell cell) throws IOException {
        if (shape instanceof PhxImage) return shape;
        String pathImage = cell.getStyle("image");

        if(pathImage != null && !pathImage.isEmpty() && !pathImage.startsWith("http")) {
            PhxImage image = new PhxImage();
            image.ID = Core.generateId();
            image.LayerID = getLayerId(cell);
            image.TransProps = new TransformProps();

            if (pathImage.startsWith("data")) {
                processBase64Image(image, pathImage);
            } else if (pathImage.startsWith("img")) {
                processResourceImage(image, pathImage);
            }

            String defaultImageSize = String.valueOf(24);
            String imageWidth = cell.getStyleOrDefault("imageWidth", defaultImageSize);
            String imageHeight = cell.getStyleOrDefault("imageHeight", defaultImageSize);
            String imageAlign = cell.getStyleOrDefault("imageAlign", "left");
            String imageVertialAlign = cell.getStyleOrDefault("imageVerticalAlign", "middle");
            String imageSpacing = cell.getStyleOrDefault("spacing", "2");
            // The gap adds 5 to the spacing style; the default 2 gives 7 divided by PT_TO_MM,
            // about 1.78. A default 24-unit image is about 6.1 wide.
            double spacing = (asInteger(imageSpacing) + 5) / PT_TO_MM;
            DrawioGeometry geom = cell.getGeometry();
            image.SideX = asInteger(imageWidth) / PT_TO_MM;
            image.SideY = asInteger(imageHeight) / PT_TO_MM;

            image.OrgX = geom.getEditorOriginX() + image.SideX / 2;
            image.OrgY = geom.getEditorOriginY() + image.SideY / 2;

            // Left alignment, the default, places the image one gap in from the left edge; centre
            // places it in the middle, right one gap in from the right edge.
            switch (imageAlign) {
                case "center" -> {
                    image.OrgX += (geom.getEditorWidth() - image.SideX) / 2;
                }
                case "right" -> {
                    image.OrgX += geom.getEditorWidth() - image.SideX - spacing;
                }
                default -> {
                    image.OrgX += spacing;
                }
            }
            switch (imageVertialAlign) {
                case "top" -> {
                    image.OrgY += spacing;
                }
                case "bottom" -> {
                    image.OrgY += geom.getEditorHeight() - image.SideY - spacing;
                }
                default -> {
                    image.OrgY += (geom.getEditorHeight() - image.SideY) / 2;
                }
            }

            GraphicBlock mergedBlock = readGraphicBlock(cell);
            mergedBlock.addObject(image);
            mergedBlock.addObject(shape);
            shape.ParentGB = mergedBlock;
            image.ParentGB = mergedBlock;

            // The image and block take the shape's angle, and the image origin is rotated about
            // the shape's origin to stay in place relative to the rotated shape.
            if (shape.TransProps != null) {
                double angle = shape.TransProps.Angle;
                image.TransProps.Angle = angle;
                mergedBlock.TransProps.Angle = angle;
                RealPoint centerRotation = new RealPoint(shape.OrgX, shape.OrgY);
                RealPoint pointRotation = new RealPoint(image.OrgX, image.OrgY);
                RealPoint p = SchemeUtils.rotatePoint(pointRotation, centerRotation, angle);
                image.OrgX = p.X;
                image.OrgY = p.Y;
            }
            image.initClipPoints();
            return mergedBlock;
        }
        return shape;
    }

    /**
     * Gives the shape its own text, parented to it; for polylines the text is then moved along the
     * path by the label position.
     */
    private void readEmbeddedText(BaseGraphic shape, DrawioCell cell) {
        shape.EmbeddedText = new EmbeddedText();
        shape.EmbeddedText.ParentGB = shape;
        readParagraph(shape.EmbeddedText, cell);
        readEmPosition(shape.EmbeddedText, cell);
        if (!(shape instanceof Polyline)) return;
        Polyline polyline = (Polyline) shape;
        RealPoint[] points = convertToRealPoints(polyline.Points);
        adjustPositionForLabel(shape.EmbeddedText, points, cell.getGeometry());
    }

    /**
     * Pairs consecutive values into points; an odd trailing value is ignored.
     */
    private RealPoint[] convertToRealPoints(double[] pts) {
        int len = pts.length / 2;
        RealPoint[] rps = new RealPoint[len];
        RealPoint rp;
        for (int i = 0; i < len; i++) {
            rp = new RealPoint();
            rp.X = pts[i * 2];
            rp.Y = pts[i * 2 + 1];
            rps[i] = rp;
        }
        return rps;
    }

    /**
     * Maps the geometry x from the range -1..1 to a fraction of the path length, so -1 is the
     * start, 0 the middle and 1 the end, then moves the point off the path by the geometry y using
     * the angle of the segment there. For (0,0)-(10,0) and x 0 the base point is (5,0).
     */
    private void adjustPositionForLabel(BaseGraphic target, RealPoint[] points, DrawioGeometry geom) {
        double x = geom.getX();
        double labelPos = (x*0.5)+0.5;

        Pair<RealPoint,Segment> position = getLabelPosition(points, labelPos);
        RealPoint midPoint = position.getLeft();
        Segment segment = position.getRight();
        double angle = SchemeUtils.calculateAngle(segment.p1.X,segment.p1.Y,segment.p2.X,segment.p2.Y);

        double y = geom.getEditorY();
        double dx = y*Math.sin(angle);
        double dy = y*Math.cos(angle);

        target.OrgX = midPoint.X+dx;
        target.OrgY = midPoint.Y-dy;

        DrawioPoint offsetPoint = geom.getOffsetPoint();

        // The stored offset point is added only for labels at either end of the path.
        if(Math.abs(x) == 1 && offsetPoint != null) {
            target.OrgX += offsetPoint.getX();
            target.OrgY += offsetPoint.getY();
        }
    }

    /**
     * Right puts the text one full width to the right, left one width to the left, anything else
     * leaves it centred.
     */
    private double getXPosition(String position, double width) {
        return switch (position) {
            case "right" -> width;
            case "left" -> -width;
            default -> 0;
        };
    }

    private double getYPosition(String verticalPosition, double height) {
        return switch (verticalPosition) {
            case "top" -> -height;
            case "bottom" -> height;
            default -> 0;
        };
    }

    /**
     * Positions embedded text. A direction rotation r sets the text angle to 360 minus r, e.g.
     * south gives 270. For shapes without explicit label positions, the parsed label rectangle
     * sets size and offset; with no label and no rotation the text is inscribed. Polylines and
     * shapes with labelPosition or verticalLabelPosition use the parent's bounds instead.
     */
    private void readEmPosition(EmbeddedText em, DrawioCell cell) {
        Map<String, Object> style = cell.getStyles();
        String direction = DrawioUtils.getString(style, "direction", "east");
        double rotation = getRotationByDirection(direction);
        if(rotation != 0) {
            if(em.TransProps == null) em.TransProps = new TransformProps();
            em.TransProps.Angle = 360 - rotation;
        }
        String labelPosition = cell.getStyle("labelPosition");
        String verticalLabelPosition = cell.getStyle("verticalLabelPosition");
        boolean isLabel = labelPosition != null || verticalLabelPosition != null;
        if(!(em.ParentGB instanceof Polyline) && !isLabel) {
            DrawioLabel label = cell.getLabel();
            if(label != null) {
                DrawioRectangle rect = label.getRect();
                boolean isLabelMargin = label.isLabelMargin();
                DrawioGeometry geom = cell.getGeometry();
                // With a label margin, the margin is taken out of the geometry size; a zero margin
                // width or height falls back to the rectangle's x or y.
                if(isLabelMargin) {
                    double w = rect.getEditorWidth() == 0 ? rect.getEditorX() : rect.getEditorWidth();
                    double h = rect.getEditorHeight() == 0 ? rect.getEditorY() : rect.getEditorHeight();
                    em.SideX = geom.getEditorWidth() - w;
                    em.SideY = geom.getEditorHeight() - h;

                    em.OrgX = (em.SideX - geom.getEditorWidth()) / 2 + rect.getEditorX();
                    em.OrgY = (em.SideY - geom.getEditorHeight()) / 2 + rect.getEditorY();

                }else {

                    em.SideX = rect.getEditorWidth();
                    em.SideY = rect.getEditorHeight();
                    em.ParentGB.minMaxPt(true, true);

                    // The offset is half the size difference plus the position difference; a 60 by
                    // 20 label at (5,5) over a 40 by 20 shape at (10,5) gives OrgX 5 and OrgY 0.
                    double deltaEditorWidth = rect.getEditorWidth() -  geom.getEditorWidth();
                    double deltaEditorHeight = rect.getEditorHeight() - geom.getEditorHeight();
                    double deltaEditorX = rect.getEditorX() -  geom.getEditorX();
                    double deltaEditorY = rect.getEditorY() - geom.getEditorY();
                    em.OrgX = (double) (deltaEditorWidth / 2) +  deltaEditorX;
                    em.OrgY = (double) (deltaEditorHeight / 2) +  deltaEditorY;
                }

            }else if(em.TransProps == null || em.TransProps.Angle == 0) {
                em.Inscribe = true;
            }
        }else {

            BaseGraphic gp = em.ParentGB;
            RealRect rect;

            rect = gp.getMinMaxRect();
            double width = Math.abs(rect.Right - rect.Left);
            double height = Math.abs(rect.Bottom - rect.Top);
            //для полилинии не задаём, тк по умолчанию X,Y стоит начало координат
            if(!(gp instanceof Polyline)) {
                em.SideX = width;
                em.SideY = height;
            }
            if(labelPosition != null) em.OrgX += getXPosition(labelPosition, width);
            if(verticalLabelPosition != null) em.OrgY += getYPosition(verticalLabelPosition, height);
        }
    }

    /**
     * Fills paragraph settings from the cell style and then its lines. Attributes and table cells
     * default to centred text both ways, other paragraphs to left and top; initSpacing must run
     * after both alignments are set. The font size defaults to 12, about 3.05 after division.
     */
    private void readParagraph(Paragraph paragraph, DrawioCell cell) {
        paragraph.Lines = new Paragraph.Lines();
        paragraph.AutoSize = false;
        paragraph.ShowBackground = true;
        paragraph.Lines.FontName = "Helvetica";

        paragraph.PenPattern = asPenPattern(cell.getStyle("dashed"), cell.getStyle("dashPattern"));
        paragraph.BrushPattern = asBrushPattern(cell.getStyle("gradientDirection"));
        paragraph.TopMargin = asDouble(cell.getStyle("spacingTop")) / PT_TO_MM;
        paragraph.BottomMargin = asDouble(cell.getStyle("spacingBottom")) / PT_TO_MM;
        paragraph.RightMargin = asDouble(cell.getStyle("spacingRight")) / PT_TO_MM;
        paragraph.LeftMargin = asDouble(cell.getStyle("spacingLeft")) / PT_TO_MM;

        boolean isAttrOrTableCell = paragraph instanceof Attribute || paragraph instanceof TableCell;
        String align =  isAttrOrTableCell ? "middle" : "left";
        String vertAlign = isAttrOrTableCell ? "middle" : "top";
        paragraph.Align = asAlign(cell.getStyleOrDefault("align", align));
        paragraph.VertAlign = asVertAlign(cell.getStyleOrDefault("verticalAlign", vertAlign));
        paragraph.lfHeight = asDouble(cell.getStyleOrDefault("fontSize", "12")) / PT_TO_MM;

        initSpacing(paragraph, cell);
        initHorizontal(paragraph, cell);

        String strokeColor = cell.getStyleOrDefault("strokeColor", "none");
        // Text has no border unless the style gives a stroke colour.
        if (strokeColor.equals("none")) paragraph.PenPattern = 5;

        // Table cells default to a filled background, other paragraphs to none; a table cell with
        // an explicit fill colour also gets brush 0.
        String defaultStyle = paragraph instanceof TableCell ? "default" : "none";
        String fillColor = cell.getStyleOrDefault("fillColor", defaultStyle);
        if (paragraph.BrushPattern == -1) {
            if (fillColor.equals("none")) {
                paragraph.BrushPattern = 1;
            } else if (fillColor.equals("default")) {
                paragraph.BrushPattern = 0;
            }else if(paragraph instanceof TableCell) {
                paragraph.BrushPattern = 0;
            }
        }
        // Labels of polylines get a background colour, white unless labelBackgroundColor names
        // one.
        if(paragraph.ParentGB instanceof Polyline) {
            String bgColor = cell.getStyleOrDefault("labelBackgroundColor", "default");
            paragraph.fontBgColor = bgColor.equals("default") ?  Color.WHITE : asColor(bgColor);
        }
        readParagraphLines(paragraph, cell);
    }

    /**
     * Converts each parsed line into a text line of parts; the line text is the concatenation of
     * its parts. Nothing is read when the cell has no parsed paragraph.
     */
    private void readParagraphLines(Paragraph paragraph, DrawioCell cell) {
        DrawioParagraph par = cell.getParagraph();
        if(par == null) return;
        paragraph.LineSpacing = par.getLineSpacing();
        DrawioParagraph.DrawioParagraphLine paragraphLine;

        String SHAPE_SWIMLANE = "swimlane";
        String shapeName = cell.getStyle("shape");
        RectTextLine rtl;
        RectTextLine.PartTextLine rtp;
        StringBuilder curLine;
        for(DrawioParagraph.DrawioLine line: par.getLines()) {
            rtl = new RectTextLine();
            curLine = new StringBuilder();
            for(DrawioParagraph.DrawioPart part : line.getParts()) {
                rtp = new RectTextLine.PartTextLine();
                rtp.text = part.text;
                rtp.ssScript = part.ssScript;
                // Swimlane shapes default to font style "1", others to "0".
                String defFontStyle = shapeName != null && shapeName.equals(SHAPE_SWIMLANE) ? "1" : "0";
                String fontStyle = cell.getStyleOrDefault("fontStyle", defFontStyle);
                // A non-zero cell-level font style overrides the part's style; with zero the
                // part's own style is kept.
                rtp.fontStyle = asByte(fontStyle) != 0 ? asByte(fontStyle) : part.fontStyle;
                String fontName = cell.getStyleOrDefault("fontFamily", "Helvetica");
                // Part-level font name, height and colours take precedence over the cell-level
                // values, which only fill gaps.
                rtp.fontName = part.fontName != null ? part.fontName : fontName;
                rtp.fontHeight = part.fontHeight != 0 ? part.fontHeight : paragraph.lfHeight;
                String fontColor = cell.getStyleOrDefault("fontColor", "#000000");
                rtp.fontColor = part.fontColor != null ? part.fontColor : asColor(fontColor);
                String fontBgColorStyle = cell.getStyle("labelBackgroundColor");
                rtp.fontBgColor = part.fontBgColor != null ? part.fontBgColor : asColor(fontBgColorStyle);
                if(paragraph.ParentGB instanceof Polyline && rtp.fontBgColor == null) {
                    rtp.fontBgColor = paragraph.fontBgColor;
                }
                rtl.Parts.add(rtp);
                curLine.append(rtp.text);
            }
            rtl.Text = curLine.toString();
            paragraphLine = line.getParagraphLine();
            rtl.paragraphLine = new RectTextLine.ParagraphLine();
            rtl.paragraphLine.lineSpacing = paragraphLine.lineSpacing;
            rtl.paragraphLine.spaceBefore = paragraphLine.spaceBefore;
            rtl.paragraphLine.spaceAfter = paragraphLine.spaceAfter;
            rtl.paragraphLine.firstIndent = paragraphLine.firstIndent;
            rtl.paragraphLine.rightIndent = paragraphLine.rightIndent;
            // A line alignment of -1 inherits the paragraph's alignment.
            rtl.paragraphLine.align = paragraphLine.align == -1 ? paragraph.Align : paragraphLine.align;
            paragraph.Lines.add(rtl);
        }
    }

    /**
     * Loads image content from an inline data value or a bundled resource; http links and empty
     * values are ignored. A clipPath applies crop fractions before the clip points are
     * initialised.
     */
    private void readImage(PhxImage image, DrawioCell cell) throws IOException {
        String pathImage = cell.getStyle("image");
        if(pathImage == null || pathImage.isEmpty() || pathImage.startsWith("http")) return;
        if(pathImage.startsWith("data")) {
            processBase64Image(image, pathImage);
        } else if(pathImage.startsWith("img")) {
            processResourceImage(image, pathImage);
        }

        String clipPath = cell.getStyle("clipPath");
        if (clipPath != null) {
            crop(image, clipPath);
        }
        image.initClipPoints();
    }

    /**
     * Formats not in the supported list are skipped silently, leaving the image without content.
     */
    private void processBase64Image(PhxImage image, String style) throws IOException {
        String fileFormat = getBase64FileFormat(style);
        if (!isSupportedImageFormat(fileFormat)) return;
        byte[] decodedBytes = getBinaryData(style);
        processImageBuffer(image, decodedBytes);
    }

    /**
     * Paths are resolved under "/resources/drawio/"; a missing resource throws IOException, and
     * only the exact extension "png" is decoded while other files are ignored.
     */
    private void processResourceImage(PhxImage image, String style) throws IOException {
        String filePath = "/resources/drawio/" + style;
        try (InputStream is = getClass().getResourceAsStream(filePath)) {
            if (is == null) {
                throw new IOException("Resource not found: " + filePath);
            }
            byte[] imageData = is.readAllBytes();
            String fileFormat = getFileFormat(style);
            if (fileFormat.equals("png")) {
                processImageBuffer(image, imageData);
            }
        }
    }

    /**
     * When no image reader recognises the bytes, the raw bytes are stored as content; otherwise
     * the image is converted to ABGR, its pixels and size are stored, and a PNG copy is encoded
     * unless content is already set. Encoding failure is logged and reported, not thrown.
     */
    private void processImageBuffer(PhxImage image, byte[] imageData) throws IOException {
        BufferedImage bmp = ImageIO.read(new ByteArrayInputStream(imageData));
        if (bmp == null) {
            try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                outputStream.write(imageData);
                outputStream.flush();
                image.Content = outputStream.toByteArray();
                image.StoreImage = image.Content.length > 0;
            }
        }else {
            bmp = SchemeUtils.transformImageToABGR(bmp);
            image.Bmp = SchemeUtils.getImagePixels24(bmp);
            image.BmpHeight = bmp.getHeight();
            image.BmpWidth = bmp.getWidth();
            if (image.Bmp != null) {
                image.ImageSize = image.Bmp.length;
            }
            if (image.Content == null) {
                try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                    ImageIO.write(bmp, "png", outputStream);
                    outputStream.flush();
                    image.Content = outputStream.toByteArray();
                    image.StoreImage = image.Content.length > 0;
                } catch (IOException ex) {
                    String message = "Ошибка при сохранении контента картинки";
                    Core.logger.error(message, ex);
                    putStateLog(message + ": " + ex.getMessage());
                }
            }
        }
    }

    /**
     * Возвращает true, если формат картинки поддерживается.
     */
    private boolean isSupportedImageFormat(String fileFormat) {
        return List.of("bmp", "jpeg", "jpg", "png")
                .contains(fileFormat.toLowerCase());
    }

    /**
     * Takes the first four unsigned numbers in the clip path as top, right, bottom and left
     * percentages; "inset(10% 20% 0% 5%)" gives 0.1, 0.2, 0 and 0.05. Missing numbers stay 0.
     */
    private void crop(PhxImage image, String clipPath) {
        Pattern pattern = Pattern.compile("\\d+\\.?\\d*");
        Matcher matcher = pattern.matcher(clipPath);
        double[] values = new double[4];
        int i = 0;
        while (matcher.find() && i < 4) {
            values[i++] = Double.parseDouble(matcher.group());
        }
        // Установка процентов отступов в сторону левого верхнего угла абсолютных координат
        int per100 = 100;
        image.TopCropPercentage    = values[0] / per100;
        image.RightCropPercentage  = values[1] / per100;
        image.BottomCropPercentage = values[2] / per100;
        image.LeftCropPercentage = values[3] / per100;
    }

    /**
     * Decodes everything after the first comma; with no comma the whole string is decoded. Invalid
     * Base64 becomes an InformException.
     */
    private byte[] getBinaryData(String imageString) {
        int formatStart = imageString.indexOf(",") + 1;
        String base64 = imageString.substring(formatStart);
        try {
            byte[] bytes = Base64.getDecoder().decode(base64);
            return bytes;
        } catch (Exception e) {
            throw new InformException("Не удалось декодировать Base64: " + e.getMessage());
        }
    }

    /**
     * Returns the text between "image/" and the next comma; with no comma after it, substring
     * throws.
     */
    private String getBase64FileFormat(String imageString) {
        int formatStart = imageString.indexOf("image/") + "image/".length();
        int formatEnd = imageString.indexOf(",", formatStart);
        return imageString.substring(formatStart, formatEnd);
    }

    /**
     * Returns the text after the last dot, e.g. "png" for "img/lib/icon.png"; a dot in first or
     * last position gives an empty string.
     */
    private String getFileFormat(String imageString) {
        int lastDotIndex = imageString.lastIndexOf('.');
        String extension = "";
        if (lastDotIndex > 0 && lastDotIndex < imageString.length() - 1) {
            extension = imageString.substring(lastDotIndex + 1);
        }
        return extension;
    }


    /**
     * Builds the table block with border style from the cell; tables never get a fill (brush 1),
     * and an undecided pen is resolved from the stroke colour word as for other shapes.
     */
    private Table readTable(DrawioCell cell) {
        Table table = (Table) readGraphicBlock(cell);
        assert cell.getGeometry() != null;
        DrawioGeometry geometry = cell.getGeometry();
        table.SideX = geometry.getEditorWidth();
        table.SideY = geometry.getEditorHeight();
        table.LineCap = asInteger(cell.getStyle("rounded"));
        table.TransparentBorder = table.Transparent = asTransparent(cell.getStyle("opacity"));
        table.PenPattern = asPenPattern(cell.getStyle("dashed"), cell.getStyle("dashPattern"));
        table.lWidth = asDouble(cell.getStyleOrDefault("strokeWidth", "1")) / PT_TO_MM;
        table.pColor = asColor(cell, "strokeColor");
        table.BrushPattern = 1;
        String strokeColor = cell.getStyleOrDefault("strokeColor", "default");
        if (table.PenPattern == -1 ) {
            if ((strokeColor.equals("default"))) {
                table.PenPattern = 0;
            } else if (strokeColor.equals("none")) {
                table.PenPattern = 5;
            }
        }
        return table;
    }

    /**
     * A container holds a full-size background rectangle filled from swimlaneFillColor, plus a
     * heading block when the cell has text; childLayout "stackLayout" marks the container as an
     * ordered list.
     */
    private Container readContainer(DrawioCell cell) {
        Container container = (Container) readGraphicBlock(cell);
        Rectangle rect = new Rectangle();
        assert cell.getGeometry() != null;
        DrawioGeometry geometry = cell.getGeometry();
        rect.SideX = geometry.getEditorWidth();
        rect.SideY = geometry.getEditorHeight();
        rect.setEngine(engine);
        rect.ID = Core.generateId();
        rect.LayerID = container.LayerID;
        rect.LineCap = asInteger(cell.getStyle("rounded"));
        rect.TransparentBorder = rect.Transparent = asTransparent(cell.getStyle("opacity"));
        rect.PenPattern = asPenPattern(cell.getStyle("dashed"), cell.getStyle("dashPattern"));
        rect.lWidth = asDouble(cell.getStyleOrDefault("strokeWidth", "1")) / PT_TO_MM;
        rect.bColor = asColor(cell, "swimlaneFillColor");
        rect.pColor = asColor(cell, "strokeColor");
        readCntrBrushPatterns(rect, cell);
        readBSPenPattern(rect, cell);
        container.Objects.add(rect);

        String childLayout = cell.getStyle("childLayout");
        if(childLayout != null && childLayout.equals("stackLayout")) container.AsList = true;

        if (cell.getParagraph() != null) {
            readHeadingContainer(container, cell);
        }
        return container;
    }

    /**
     * Builds a heading band of height startSize (default 23, about 5.84) from a rectangle and an
     * attribute text. Horizontal headings sit at the top edge, e.g. a 100-high container moves the
     * band's block up by 50 minus 2.92; vertical ones are rotated 270 and shifted to the left
     * edge.
     */
    private void readHeadingContainer(Container container, DrawioCell cell) {
        container.Headings = new ArrayList<>();
        DrawioGeometry geometry = cell.getGeometry();
        String horizontal = cell.getStyle("horizontal");
        boolean isHorizontal = horizontal == null || asInteger(horizontal) == 1;
        double width = geometry.getEditorWidth();
        double height = geometry.getEditorHeight();
        double startSize = asDouble(cell.getStyleOrDefault("startSize", "23")) / PT_TO_MM;

        AttributeDef heading = new AttributeDef();
        readParagraph(heading, cell);
        //произошла инверсия !!!
        heading.SideX = isHorizontal ? width : height;
        heading.SideY = startSize;
        heading.PenPattern = 5;
        heading.BrushPattern = 1;

        heading.ID = Core.generateId();
        heading.LayerID = container.LayerID;
        heading.TransProps = new TransformProps();

        Rectangle rect = new Rectangle();
        rect.ID = Core.generateId();
        rect.LayerID = container.LayerID;
        rect.SideX = heading.SideX;
        rect.SideY = heading.SideY;
        rect.LineCap = asInteger(cell.getStyle("rounded"));
        rect.TransparentBorder = rect.Transparent = asTransparent(cell.getStyle("opacity"));
        rect.PenPattern = asPenPattern(cell.getStyle("dashed"), cell.getStyle("dashPattern"));
        rect.lWidth = asDouble(cell.getStyleOrDefault("strokeWidth", "1")) / PT_TO_MM;
        rect.bColor = asColor(cell, "fillColor");
        rect.pColor = asColor(cell, "strokeColor");
        readBSBrushPatterns(rect, cell);
        readBSPenPattern(rect, cell);

        GraphicBlock gb = new GraphicBlock();
        gb.ID = Core.generateId();
        gb.SourceID = Core.generateId();
        gb.LayerID = container.LayerID;
        if(isHorizontal) {
            gb.OrgY -= height / 2 - rect.SideY / 2;
        }else {
            gb.TransProps = new TransformProps();
            gb.TransProps.Angle = 270;
            gb.OrgX += -width / 2 + rect.SideY/ 2;
        }
        gb.Objects = new ArrayList<>();
        gb.Objects.add(rect);
        gb.Objects.add(heading);

        Container.HeadingContainer hc = new Container.HeadingContainer();
        hc.id = gb.ID;
        // Edge 3 is set only for horizontal headings; vertical ones keep the default edge.
        if (isHorizontal) hc.edge = 3;
        container.Headings.add(hc);
        container.Objects.add(gb);
    }

    /**
     * Creates the block class matching the cell type, centred on the cell geometry and rotated by
     * the rotation style; the cell must have geometry. Children are added by the callers.
     */
    private GraphicBlock readGraphicBlock(DrawioCell cell) {
        GraphicBlock gb = typeofGB(cell);
        gb.setEngine(engine);
        gb.ID = Core.generateId();
        gb.SourceID = Core.generateId();
        gb.LayerID = getLayerId(cell);
        gb.Objects = new ArrayList<>();
        double rotation = asDouble(cell.getStyle("rotation"));
        gb.TransProps = new TransformProps();
        gb.TransProps.Angle = SchemeEngine.NormAngle(rotation);

        DrawioGeometry geom = cell.getGeometry();
        gb.OrgX = geom.getEditorOriginX() + (geom.getEditorWidth() / 2);
        gb.OrgY = geom.getEditorOriginY() + (geom.getEditorHeight() / 2);

        return gb;
    }


    /**
     * Reading from a cell directly returns null when the cell has no absolute points.
     */
    private Polyline readPolyline(DrawioCell cell) {
        return readPolyline(cell, false);
    }

    /**
     * Reads line style, arrows and points into the polyline class matching the cell type. Outside
     * stencils, a polyline without points is dropped and its origin and bounds are recomputed;
     * polylines with points are resampled if they are splines and registered for connection.
     */
    private Polyline readPolyline(DrawioCell cell, boolean isFromStencil) {
        Polyline polyline;
        polyline = typeofPolyline(cell);
        polyline.ID = Core.generateId();
        polyline.TransProps = new TransformProps();
        polyline.LayerID = getLayerId(cell);
        polyline.bColor = asColor(cell, "fillColor");
        polyline.pColor = asColor(cell, "strokeColor");
        polyline.LineCap = asInteger(cell.getStyle("rounded"));
        polyline.TransparentBorder = polyline.Transparent = asTransparent(cell.getStyle("opacity"));
        polyline.PenPattern = asPenPattern(cell.getStyle("dashed"), cell.getStyle("dashPattern"));
        polyline.lWidth = asDouble(cell.getStyleOrDefault("strokeWidth", "1")) / PT_TO_MM;
        polyline.StartVisArrowType = asArrow(cell.getStyle("startArrow"), cell.getStyleOrDefault("startFill", "1"));
        polyline.EndVisArrowType = asArrow(cell.getStyle("endArrow"), cell.getStyleOrDefault("endFill", "1"));

        final double POINTS_TO_MM_RATIO = 50.0;
        boolean isRounded = asInteger(cell.getStyleOrDefault("rounded", "0")) == 1;
        // Only polygons get rounded corners here, using arcSize divided by 50; the default 20
        // gives 0.4.
        double cornerRadius = asDouble(cell.getStyleOrDefault("arcSize", "20")) / POINTS_TO_MM_RATIO;

        if (isRounded && polyline.shapeType() == 210) {
            polyline.setAngleRoundSize(cornerRadius);
        }
        //размер маркера: 6 пиксель или 2,1167 миллиметров
        String defaultMarkerSize = String.valueOf(6); 
        String startSize = cell.getStyleOrDefault("startSize", defaultMarkerSize);
        // Marker size adds the line width to the converted size; the default 6 with width 1 gives
        // about 1.52 plus 0.25.
        polyline.StartVisArrowSize = asDouble(startSize) / PT_TO_MM + polyline.lWidth;

        String endSize = cell.getStyleOrDefault("endSize", defaultMarkerSize);
        polyline.EndVisArrowSize = asDouble(endSize) / PT_TO_MM + polyline.lWidth;

        boolean isEdgeStyle = cell.getStyle("edgeStyle") != null;
        boolean isEndArrow = cell.getStyle("endArrow") == null;

        // Styled edges with no endArrow style get end arrow 17, the code asArrow returns for a
        // filled block or classic arrow.
        if (isEdgeStyle && isEndArrow) polyline.EndVisArrowType = 17;

        readBSPenPattern(polyline, cell);
        readBSBrushPatterns(polyline, cell);

        addPoints(polyline, cell);
        if (!isFromStencil) {
            if (polyline.Points == null) return null;
            polyline.calcOrgAndAjust(Integer.MAX_VALUE, true);
        }

        //необходимо убедится, что фигура точно полилиния-сплайн, тк нет дифференцированной модели
        if (polyline.Points != null) {

            if (polyline instanceof Spline) readSpline(polyline);

            initConnection(polyline, cell);
        }
        return polyline;
    }

    /**
     * Two-point splines get each point doubled; longer ones are resampled by addSplPoints.
     */
    private void readSpline(Polyline polyline) {
        int pointCount = polyline.Points.length / 2;
        RealPoints newPoints = new RealPoints();
        if (pointCount == 2) {
            add2SplPoints(polyline, newPoints);
        } else {
            addSplPoints(polyline, newPoints);
        }
        polyline.Points = newPoints.getPoints();
    }

    /**
     * Adds default glue points and picks a connector view: 4 for splines, 1 for polylines with at
     * most two points and 2 otherwise; other types keep their default. Only polylines with a
     * source or target are queued for connectShapes.
     */
    private void initConnection(Polyline polyline, DrawioCell cell) {
        String targetId = cell.getTargetId();
        String sourceId = cell.getSourceId();
        ArrayList<String> endpointIds = new ArrayList<>();
        if (sourceId != null) endpointIds.add(sourceId);
        if (targetId != null) endpointIds.add(targetId);

        setDefaultGluePoints(polyline);

        switch (cell.getType()) {
        case SPLINE:
            polyline.ConnectorView = 4;
            break;
        case POLYLINE:
            int pointCount = polyline.Points.length / 2;
            polyline.ConnectorView = pointCount <= 2 ? 1 : 2;
            break;
        default:
            break;
        }

        if (!endpointIds.isEmpty()) connections.put(polyline, endpointIds);

    }

    /**
     * Produces four points, the first twice and then the second twice.
     */
    private void add2SplPoints(Polyline polyline, RealPoints newPoints) {
        RealPoints points = new RealPoints(polyline.Points);
        for(int i = 0; i < 2; i++) {
            newPoints.add(points.get(0));
        }
        for(int i = 0; i < 2; i++) {
            newPoints.add(points.get(1));
        }
    }

    /**
     * Resamples each segment: the first yields its start and a point at 0.8, the last a midpoint
     * and its end, and inner ones points at 0.25, 0.5 and 0.9. For (0,0),(10,0),(10,10) the result
     * is (0,0),(8,0),(10,5),(10,10).
     */
    private void addSplPoints(Polyline polyline, RealPoints newPoints) {
        RealPoints points = new RealPoints(polyline.Points);
        int pointCount = points.size();
        for (int i = 0; i < pointCount - 1; i++) {
            RealPoint current = points.get(i);
            RealPoint next = points.get(i + 1);
            if (i == 0) {
                newPoints.add(current);
                newPoints.add(interpolatePoints(current, next, 0.8));
            } else if (i == pointCount - 2) {
                newPoints.add(interpolatePoints(current, next, 0.5));
                newPoints.add(next);
            } else {
                RealPoint midPoint = interpolatePoints(current, next, 0.5);
                newPoints.add(interpolatePoints(current, midPoint, 0.5));
                newPoints.add(midPoint);
                newPoints.add(interpolatePoints(next, midPoint, 0.2));
            }
        }
    }

    /**
     * Ratio 0 returns p1's position and 1 returns p2's; values between blend linearly.
     */
    private RealPoint interpolatePoints(RealPoint p1, RealPoint p2, double ratio) {
        double x = (1 - ratio) * p1.X + ratio * p2.X;
        double y = (1 - ratio) * p1.Y + ratio * p2.Y;
        return new RealPoint(x, y);
    }

    /**
     * Uses absolute points from the cell state; with none, Points keeps its current value.
     */
    private void addPoints(Polyline polyline, DrawioCell cell) {
        DrawioCellState cellState = cell.getCellState();
        List<DrawioPoint> points = cellState.getAbsolutePoints();
        if(points.isEmpty()) return;
        polyline.Points = new double[points.size() * 2];
        int i = 0;
        for (DrawioPoint point : points) {
            polyline.Points[i++] = point.getX();
            polyline.Points[i++] = point.getY();
        }
    }


    /**
     * Looks the layer up by the cell's layer name; when unknown, falls back to the parent shape's
     * layer, which requires the parent to be in shapeHash already. Cells with neither get 0.0.
     */
    public double getLayerId(DrawioCell cell) {
        String layerName = cell.getLayer();
        double layerId = layersId.getOrDefault(layerName, 0.0);
        if(layerId == 0.0) {
            String parentId = cell.getParentId();
            if(parentId != null) {
                BaseGraphic bg = shapeHash.get(parentId);
                layerId = bg.LayerID;
            }
        }
        return layerId;
    }

    /**
     * Gradient directions map to fixed brush codes; null or unknown values give -1, which the
     * later pattern resolvers fill in.
     */
    private int asBrushPattern(String gradientDirection) {
        if (gradientDirection == null) {
            return -1;
        }

        return switch (gradientDirection) {
            case "east" -> 10001;
            case "west" -> 10002;
            case "south" -> 10003;
            case "north" -> 10004;
            case "radial" -> 10019;
            default -> -1;
        };
    }

    /**
     * Undashed cells give -1; dashed ones give 2 unless the dash pattern is one of the listed
     * ones.
     */
    private int asPenPattern(String dashed, String dashPattern) {
        if (dashed == null || asInteger(dashed) == 0) {
            return -1;
        }
        if (dashPattern == null) {
            return 2;
        }
        return switch (dashPattern) {
            case "1 1", "1 2", "1 4" -> 10;
            case "8 8" -> 9;
            case "12 12" -> 16;
            default -> 2;
        };
    }

    /**
     * The fill style picks between filled and open variants where both exist; a missing or unknown
     * arrow type gives 0.
     */
    private int asArrow(String arrowType, String fill) {
        if (arrowType == null) {
            return 0;
        }
        return switch (arrowType) {
            case "blockThin" -> fill.equals("1") ? 3 : 1;
            case "oval" -> fill.equals("1") ? 7 : 8;
            case "box" -> 11;
            case "open" -> 16;
            case "block", "classic" -> fill.equals("1") ? 17 : 18;

            case "ERzeroToOne" -> 26;
            case "ERzeroToMany" -> 27;

            case "ERoneToMany" -> 28;
            case "ERmandOne" -> 25;
            case "ERone" -> 19;
            case "ERmany" -> 20;

            case "halfCircle" -> 32;
            case "diamondThin" -> fill.equals("1") ? 21 : 22;
            case "doubleBlock" -> fill.equals("1") ? 30 : 31;
            default -> 0;
        };
    }

    /**
     * The literal value "strokeColor" resolves to black; other values go through inheritance
     * first.
     */
    private Color asColor(DrawioCell cell, String drawColor) {
        String style = inheritStyle(cell, drawColor);
        if(style != null && style.equals("strokeColor")) return Color.BLACK;
        return asColor(style);
    }

    /**
     * Null and the words none, default, inherit and strokeColor give null; otherwise the first
     * #rrggbb or #rgb found anywhere in the value is used, and text without one gives white.
     */
    public static Color asColor(String drawColor) {
        Set<String> value = Set.of("none", "default", "inherit", "strokeColor");
        if(drawColor != null && !value.contains(drawColor)) {
            Pattern pattern = Pattern.compile("#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})");
            Matcher matcher = pattern.matcher(drawColor);

            if (matcher.find()) {
                return SchemeUtils.asColor(matcher.group());
            } else {
                return Color.WHITE;
            }
        }
        return null;
    }

    /**
     * Converts opacity percent to an inverse 0..255 value with integer arithmetic: 100 gives 0, 40
     * gives 153, 0 gives 255; a missing value gives 0.
     */
    private int asTransparent(String transparent) {
        if(transparent == null) return 0;
        return (100 - asInteger(transparent)) * 255 / 100;
    }

    public static byte asByte(String value) {
        return SchemeUtils.asByte(value);
    }

    public static int asInteger(String value) {
        return SchemeUtils.asInteger(value);
    }

    public static double asDouble(String value) {
        return SchemeUtils.asDouble(value);
    }


    /**
     * Anything other than left or right, including center, maps to 2.
     */
    private byte asAlign(String value) {
        return switch (value) {
            case "left" -> 0;
            case "right" -> 1;
            default -> 2;
        };
    }
    /**
     * Anything other than top or bottom, including middle, maps to 2.
     */
    private byte asVertAlign(String value) {
        return switch (value) {
            case "top" -> 0;
            case "bottom" -> 1;
            default -> 2;
        };
    }

    // Выравнивание надписи по вертикали
    private void initHorizontal(Paragraph paragraph, DrawioCell cell) {
        // A horizontal value of 0 turns the text 90 degrees counter-clockwise relative to its
        // current angle.
        int horizontal = asInteger(cell.getStyleOrDefault("horizontal", "1"));
        if(horizontal == 0) {
            if(paragraph.TransProps == null) paragraph.TransProps = new TransformProps();
            paragraph.TransProps.Angle = SchemeEngine.NormAngle(paragraph.TransProps.Angle - 90);
        }
    }


    private void initSpacing(Paragraph paragraph, DrawioCell cell) {
        // Centred text in both directions takes no spacing; otherwise the spacing is added to the
        // margin on each aligned side, e.g. left alignment with the default 2 adds about 0.51 to
        // the left margin.
        if(paragraph.Align == 2 && paragraph.VertAlign == 2) return;

        double spacing = asDouble(cell.getStyleOrDefault("spacing", "2")) / PT_TO_MM;

        switch (paragraph.Align) {
            case 0:
                paragraph.LeftMargin += spacing;
                break;
            case 1:
                paragraph.RightMargin += spacing;
                break;
        }
        switch (paragraph.VertAlign) {
            case 0:
                paragraph.TopMargin += spacing;
                break;
            case 1:
                paragraph.BottomMargin += spacing;
                break;
        }
    }

    /**
     * A straight piece of a path, used to find where a label sits and which way the path runs
     * there.
     */
    public static class Segment {
        RealPoint p1;
        RealPoint p2;
        public Segment(RealPoint p1, RealPoint p2) {
            this.p1 = p1;
            this.p2 = p2;
        }

        public double length() {
            return Math.sqrt(Math.pow(p2.X - p1.X, 2) + Math.pow(p2.Y - p1.Y, 2));
        }
    }

    /**
     * Walks the segments by cumulative length to the point at the given fraction and returns it
     * with its segment; for (0,0),(10,0),(10,10) and 0.75 the target is 15 of 20, giving (10,5). A
     * zero-length path returns the first point. At least two points are required.
     */
    private Pair<RealPoint,Segment> getLabelPosition(RealPoint[] points, double labelPosition) {
        double totalLength = 0.0;
        Segment[] segments = new Segment[points.length - 1];

        // Вычисляем длину каждого отрезка и общую длину всей кривой
        for (int i = 0; i< points.length - 1; i++) {
            segments[i] = new Segment(points[i],points[i + 1]);
            totalLength += segments[i].length();
        }
        if(totalLength == 0) return new Pair<>(points[0], segments[0]);

        double targetLength = totalLength * labelPosition; // Доля от общей длины кривой

        double currentLength = 0.0;

        // Ищем отрезок, на котором находится заданная точка
        for (Segment segment : segments) {
            double segmentLength = segment.length(); // Вычисляем длину текущего отрезка

            if (currentLength + segmentLength >= targetLength) {
                double remainingLength = targetLength - currentLength; // Оставшаяся длина до целевой точки
                // A zero-length segment gives t 0, so its start point is used.
                double t = segmentLength > 0 ? remainingLength / segmentLength : 0. ; // Доля пути на текущем отрезке

                // Линейная интерполяция для нахождения координат целевой точки
                double x = segment.p1.X + t * (segment.p2.X - segment.p1.X);
                double y = segment.p1.Y + t * (segment.p2.Y - segment.p1.Y);
                RealPoint point = new RealPoint(x, y);
                return new Pair<>(point, segment);
            }

            currentLength += segmentLength; // Обновляем текущую длину
        }

        // Если точка не найдена, возвращаем конечную точку равную точке
        int len = points.length / 2 - 1;
        // Reached when the target lies past the summed length, such as a fraction above 1.
        return new Pair<>(points[len], segments[len]);
    }

    /**
     * With absoluteArcSize 1, arcSize (default 20) is halved and converted, about 2.54, and capped
     * at half of each side; otherwise arcSize is a percentage (default 15) of the smaller side, so
     * 40 by 20 gives 3.
     */
    private double getArcSize(DrawioCell cell) {
        String absArcSize = cell.getStyleOrDefault("absoluteArcSize", "0");
        DrawioGeometry geometry = cell.getGeometry();
        double width = geometry.getEditorWidth();
        double height = geometry.getEditorHeight();
        if(absArcSize.equals("1")) {
            String lineArcSize = String.valueOf(20);
            double arcSize = asDouble(cell.getStyleOrDefault("arcSize", lineArcSize)) / (PT_TO_MM * 2);
            return Math.min(width / 2, Math.min(height / 2, arcSize));
        }
        String roundingFactor = String.valueOf(15.0);
        double arcSize = asDouble(cell.getStyleOrDefault("arcSize", roundingFactor)) / 100;
        return Math.min(width * arcSize, height * arcSize);
    }

    /**
     * Returns the scale factor for one axis: -1 mirrors, 1 leaves it unchanged.
     */
    private int getMirror(boolean mirror) {
        return mirror ? -1 : 1;
    }
}
