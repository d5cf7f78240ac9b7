/*
 * Renders one diagram cell through a JavaScript shapes library that is bundled as a classpath
 * resource and evaluated in a Rhino scope. The cell's "shape" style picks a constructor from
 * mxCellRenderer.defaultShapes. That constructor is instantiated with bounds, colours and stroke
 * width taken from the cell's styles. getCanvas then finds a paint function on the constructor's
 * prototype chain and calls it with a DrawioCanvas. getLabel instead calls a label-geometry
 * function and copies the returned object into a DrawioRectangle. The Context entered by the
 * constructor is kept in cx and reused by every later call, and the chosen paint or label method
 * is left in a field for the getters.
 */
package inform.agent.schemes.converters.drawio;

import com.mxgraph.util.mxConstants;
import com.mxgraph.util.mxPoint;
import com.mxgraph.util.mxRectangle;

import inform.agent.schemes.SchemeUtils;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class DrawioShapeParser {
	/**
	 * Constructor name that receives the line argument list (bounds, stroke, width, vertical flag)
	 * instead of the fill-based one.
	 */
	private static final String MX_LINE = "mxLine";
	/**
	 * Entered once by initShapes and reused for every object creation and function call made by
	 * this parser.
	 */
	Context cx;
	/**
	 * Global scope holding the shapes.js definitions; getCanvas also registers the DrawioCanvas
	 * host classes here.
	 */
	ScriptableObject scope;
	DrawioCell cell;
	/**
	 * Set by findLabelMethod; stays null until getLabel finds a label function.
	 */
	LabelMethod labelMethod;
	/**
	 * Set by findPaintMethod; invokeForegroundNeeded reads it to decide whether a second paint
	 * pass is needed.
	 */
	ShapeMethod shapeMethod;

	/**
	 * Declaration order is lookup priority: findLabelMethod tries getLabelMargins before
	 * getLabelBounds.
	 */
	public enum LabelMethod {
		LABEL_MARGINS("getLabelMargins"), LABEL_BOUNDS("getLabelBounds");

		private final String labelName;

		LabelMethod(String labelName) {
			this.labelName = labelName;
		}

		public String getLabelName() {
			return labelName;
		}
	}

	/**
	 * Declaration order is lookup priority within one prototype level of findPaintMethod, vertex
	 * painting first and redrawPath last.
	 */
	public enum ShapeMethod {
		PAINT_VERTEX_SHAPE("paintVertexShape"), PAINT_EDGESHAPE("paintEdgeShape"), PAINT_BACKGROUND("paintBackground"),
		PAINT_FOREGROUND("paintForeground"), REDRAW_PATH("redrawPath");

		private final String methodName;

		ShapeMethod(String methodName) {
			this.methodName = methodName;
		}

		public String getMethodName() {
			return methodName;
		}
	}

	/**
	 * The script is evaluated right away, so each parser instance holds its own freshly populated
	 * scope.
	 */
	public DrawioShapeParser(DrawioCell cell) {
		this.cell = cell;
		initShapes();
	}

	/**
	 * Each call replaces scope with new standard objects plus the evaluated script; a missing
	 * resource surfaces as a RuntimeException wrapping the IOException.
	 */
	public void initShapes() {
		cx = Context.enter();
		try {
			scope = cx.initStandardObjects();
			var path = "/resources/drawio/libs/shapes.js";
			InputStream is = getClass().getResourceAsStream("/resources/drawio/libs/shapes.js");
			if (is == null)
				throw new IOException("File not found:"+path);
			String jsCode = new String(is.readAllBytes(), StandardCharsets.UTF_8); 
			cx.evaluateString(scope, jsCode, "shapes.js", 1, null);
		} catch (IOException e) {
			throw new RuntimeException("Failed to read JavaScript file", e);
		}
	}

	/**
	 * Returns null when the style names no registered shape or when any painting step throws.
	 * invokeConstruct runs before the try, so its exceptions reach the caller.
	 */
	public DrawioCanvas getCanvas() {
		var shape = findShape();
		if (shape == Scriptable.NOT_FOUND || !(shape instanceof Scriptable))
			return null;
		var stepShapeScript = (Scriptable) shape;
		var constructResult = invokeConstruct(shape);
		try {
			var canvas = new DrawioCanvas();
			canvas.setParentScope(scope);
			// The canvas state is filled from the cell before any script sees the canvas.
			canvas.state.initState(cell);
			ScriptableObject.defineClass(scope, DrawioCanvas.class);
			ScriptableObject.defineClass(scope, DrawioCanvas.State.class);
			var updatePrototype = getPrototype(stepShapeScript, shape);
			var targetMethod = findPaintMethod(updatePrototype);
			canvas.setPaintMethod(shapeMethod);
			invokeShapeMethod(targetMethod, constructResult, canvas);
			// Runs a foreground pass only when the background painter was picked, so shapes split
			// into both passes are drawn completely on one canvas.
			invokeForegroundNeeded(updatePrototype, constructResult, canvas);
			return canvas;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns null if the shape is unknown, has no label function, the function yields null, or a
	 * step throws.
	 */
	public DrawioLabel getLabel() {
		var shape = findShape();
		if (shape == Scriptable.NOT_FOUND || !(shape instanceof Scriptable))
			return null;
		var scriptableShape = (Scriptable) shape;
		var constructResult = invokeConstruct(shape);
		try {
			var updatePrototype = getPrototype(scriptableShape, shape);
			var targetMethod = findLabelMethod(updatePrototype);
			if(targetMethod == null)
				return null;
			DrawioRectangle rect = invokeLabel(targetMethod, constructResult);
			if(rect == null)
				return null;
			var name = LabelMethod.LABEL_MARGINS.getLabelName();
			// has checks only the prototype's own properties, so isMargin is true only when
			// getLabelMargins sits directly on the shape's prototype, not on a parent.
			var isMargin = updatePrototype.has(name, updatePrototype);
			return new DrawioLabel(rect, isMargin);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Passes the cell's raw geometry as a plain {x, y, width, height} object and reads the same
	 * four fields back, converting each with Context.toNumber.
	 */
	private DrawioRectangle invokeLabel(Function targetMethod, Scriptable stepShapeScript) {
		var geometry = cell.getGeometry();
		var jsRect = cx.newObject(scope);
		jsRect.put("x", jsRect, geometry.getX());
		jsRect.put("y", jsRect, geometry.getY());
		jsRect.put("width", jsRect, geometry.getWidth());
		jsRect.put("height", jsRect, geometry.getHeight());
		Object rectangle = targetMethod.call(cx, scope, stepShapeScript, new Object[] { jsRect });
		if (rectangle == null)
			return null;
		var rect = (Scriptable) rectangle;
		double x = Context.toNumber(rect.get("x", rect));
		double y = Context.toNumber(rect.get("y", rect));
		double width = Context.toNumber(rect.get("width", rect));
		double height = Context.toNumber(rect.get("height", rect));
		return new DrawioRectangle(x, y, width, height);
	}

	/**
	 * The shape name is looked up as a key of defaultShapes; a missing registry or map is treated
	 * as a broken script and throws rather than returning null.
	 */
	private Object findShape() {
		var shapeName = cell.getStyle("shape");
		var mxCellRendererObj = scope.get("mxCellRenderer", scope);
		if (mxCellRendererObj == Scriptable.NOT_FOUND || !(mxCellRendererObj instanceof Scriptable))
			throw new RuntimeException("mxCellRenderer not found or not an object");
		var mxCellRenderer = (Scriptable) mxCellRendererObj;
		var defaultShapesObj = mxCellRenderer.get("defaultShapes", mxCellRenderer);
		if (defaultShapesObj == Scriptable.NOT_FOUND || !(defaultShapesObj instanceof Scriptable))
			throw new RuntimeException("defaultShapes not found");
		var defaultShapes = (Scriptable) defaultShapesObj;
		return defaultShapes.get(shapeName, defaultShapes);
	}

	/**
	 * Only the given prototype's own properties are checked. The first match in enum order is
	 * remembered in labelMethod.
	 */
	private Function findLabelMethod(Scriptable prototype) {
		for (LabelMethod method : LabelMethod.values()) {
			var methodObj = prototype.get(method.getLabelName(), prototype);
			if (methodObj instanceof Function) {
				labelMethod = method;
				return (Function) methodObj;
			}
		}
		return null;
	}

	/**
	 * Rhino's get sees only own properties, so every name is tried on one prototype level before
	 * moving to the parent, and the nearest level defining any painter wins. Example: a prototype
	 * with only paintForeground whose parent has paintBackground returns the parent's
	 * paintBackground with shapeMethod set to PAINT_BACKGROUND.
	 */
	private Function findPaintMethod(Scriptable prototype) {
		for (ShapeMethod method : ShapeMethod.values()) {
			var methodObj = prototype.get(method.getMethodName(), prototype);
			if (methodObj instanceof Function) {
				// a foreground painter is preceded by its background painter when one exists
				if(method == ShapeMethod.PAINT_FOREGROUND) {
					var bg = findPaintMethodInHierarchy(prototype, ShapeMethod.PAINT_BACKGROUND);
					if(bg != null) {
						shapeMethod = ShapeMethod.PAINT_BACKGROUND;
						return bg;
					}
				}
				shapeMethod = method;
				return (Function) methodObj;
			}
		}
		Scriptable parentPrototype = prototype.getPrototype();
		return findPaintMethod(parentPrototype);
	}

	/**
	 * Walks the prototype chain until getPrototype returns null and returns the nearest function
	 * with the requested name.
	 */
	private Function findPaintMethodInHierarchy(Scriptable prototype, ShapeMethod targetMethod) {
		Scriptable current = prototype;

		while (current != null) {
			Object obj = current.get(targetMethod.getMethodName(), current);
			if (obj instanceof Function) {
				return (Function) obj;
			}
			current = current.getPrototype();
		}
		return null;
	}

	/**
	 * Style values are cast to String, and numeric text is turned into numbers. For example "2"
	 * becomes the integer 2, while "dashed" stays text. The resulting map is attached as both
	 * style and state.style.
	 */
	public Scriptable invokeConstruct(Object stepShapeObj) {
		var stepShapeScript = (Scriptable) stepShapeObj;
		var function = (BaseFunction) stepShapeScript;
		String fName = function.getFunctionName();
		Map<String, Object> styles = cell.getStyles();
		var styleObj = cx.newObject(scope);
		var stateObj = cx.newObject(scope);
		for (var style : styles.entrySet()) {
			var key = style.getKey();
			var value = (String) style.getValue();
			Object valueObj = NumberUtils.isCreatable(value) ? NumberUtils.createNumber(value) : value;
			styleObj.put(key, styleObj, valueObj);
		}
		// cx.newObject resolves the constructor by its function name in the global scope, so the
		// shape function must also be reachable as a global under that name.
		var construct = invokeConstructMethod(fName);
		prepareContext(construct, styleObj, stateObj);
		return construct;
	}

	private void invokeForegroundNeeded(Scriptable prototype, Scriptable construct, DrawioCanvas canvas) {
		if(!shapeMethod.equals(ShapeMethod.PAINT_BACKGROUND))
			return;
		var fg = findPaintMethodInHierarchy(prototype, ShapeMethod.PAINT_FOREGROUND);
		if(fg != null) {
			invokeShapeMethod(fg, construct, canvas);
		}
	}

	/**
	 * style and state.style point to the same object, so a script reading styles either way sees
	 * the same values.
	 */
	private void prepareContext(Scriptable construct, Scriptable styleObj, Scriptable stateObj) {
		construct.put("style", construct, styleObj);
		construct.put("state", construct, stateObj);
		stateObj.put("style", stateObj, styleObj);
	}

	/**
	 * The same bounds, colours and width passed as constructor arguments are also set as
	 * properties afterwards. Missing or "default" colours fall back to black stroke and white
	 * fill, and stroke width falls back to 1.0. Directions north and south make a line vertical.
	 */
	private Scriptable invokeConstructMethod(String fName) {
		var mxRect = getMxRectangle();
		Map<String, Object> styles = cell.getStyles();
		var isLine = MX_LINE.equals(fName);
		var whiteColor = SchemeUtils.getColorCode(Color.WHITE);
		var blackColor = SchemeUtils.getColorCode(Color.BLACK);
		var strokeColor = replaceDefaultColor(styles, mxConstants.STYLE_STROKECOLOR, blackColor);
		var fillColor = replaceDefaultColor(styles, mxConstants.STYLE_FILLCOLOR, whiteColor);
		double strokeWidth = DrawioUtils.getDouble(styles, mxConstants.STYLE_STROKEWIDTH, 1.0);
		Object strokewidth = Context.javaToJS(strokeWidth, scope);
		Object stroke = Context.javaToJS(strokeColor, scope);
		Object fill = Context.javaToJS(fillColor, scope);
		var direction = cell.getStyleOrDefault(mxConstants.STYLE_DIRECTION, "east");
		boolean vertical = direction.equals("north") || direction.equals("south");
		Object[] args = isLine ? new Object[] { mxRect, stroke, strokewidth, vertical }
				: new Object[] { mxRect, fill, stroke, strokewidth };
		var construct = cx.newObject(scope, fName, args);
		construct.put("bounds", construct, mxRect);
		construct.put("stroke", construct, stroke);
		construct.put("strokewidth", construct, strokewidth);
		if (isLine)
			construct.put("vertical", construct, vertical);
		else
			construct.put("fill", construct, fill);
		return construct;
	}

	/**
	 * Beyond the fallback for the key, the literal value "default" is also mapped to defaultValue,
	 * e.g. strokeColor=default becomes the black code.
	 */
	private String replaceDefaultColor(Map<String, Object> styles, String key, String defaultValue) {
		String value = DrawioUtils.getString(styles, key, defaultValue);
		return "default".equals(value) ? defaultValue : value;
	}

	/**
	 * Alternate bounds take precedence over the geometry. Its position comes from getX/getY, but
	 * its size comes from the editor width and height.
	 */
	private mxRectangle getMxRectangle() {
		var geometry = cell.getGeometry();
		var rect = geometry.getAlternateBounds();
		double x = rect == null ? geometry.getEditorOriginX() : rect.getX();
		double y = rect == null ? geometry.getEditorOriginY() : rect.getY();
		double width = rect == null ? geometry.getEditorWidth() : rect.getEditorWidth();
		double height = rect == null ? geometry.getEditorHeight() : rect.getEditorHeight();
		return new mxRectangle(x, y, width, height);
	}

	/**
	 * For north or south the width and height are swapped, so a 100 by 40 cell pointing south is
	 * painted as 40 wide and 100 high. The function's declared parameter count (its length) picks
	 * the calling form.
	 */
	private void invokeShapeMethod(Function targetMethod, Scriptable stepShapeScript, DrawioCanvas canvas) {
		var geometry = cell.getGeometry();
		double x = geometry.getOriginX();
		double y = geometry.getOriginY();
		var direction = cell.getStyleOrDefault("direction", "east");
		var dirNorth = direction.equals("north") || direction.equals("south");
		double width = dirNorth ? geometry.getHeight() : geometry.getWidth();
		double height = dirNorth ? geometry.getWidth() : geometry.getHeight();
		var paramCount = ((Number) targetMethod.get("length", scope)).intValue();
		// six-parameter painters take a foreground flag and are run once for each pass
		var isNewFlag = paramCount == 6;
		var isForegroundFlags = isNewFlag ? new boolean[] { false, true } : new boolean[] {};
		if (isNewFlag) {
			for (boolean isForeground : isForegroundFlags) {
				Object[] args = { canvas, x, y, width, height, isForeground };
				targetMethod.call(cx, scope, stepShapeScript, args);
				// Each pass ends by closing the current path and starting a new one on the canvas,
				// so the foreground pass does not extend the background path.
				canvas.pathAndBegin();
			}
		} else {
			Object[] args = { canvas, x, y, width, height };
			// two-parameter painters draw edges from a list of points
			if (paramCount == 2) {
				var sp = geometry.getRealSourcePoint();
				var tp = geometry.getRealTargetPoint();
				var p = new mxPoint[] { sp, tp };
				// The edge receives only the canvas and a two-element array of the real source and
				// target points.
				args = new Object[] { canvas, p };
			}
			targetMethod.call(cx, scope, stepShapeScript, args);
		}
	}

	/**
	 * Reads the constructor function's "prototype" property, which holds the painter and label
	 * functions.
	 */
	private Scriptable getPrototype(Scriptable stepShapeScript, Object stepShapeObj) {
		var protoObj = stepShapeScript.get("prototype", (Scriptable) stepShapeObj);
		return (Scriptable) protoObj;
	}

	/**
	 * Null until getCanvas has found a paint method.
	 */
	public ShapeMethod getShapeMethod() {
		return shapeMethod;
	}

	/**
	 * Null until getLabel has found a label method.
	 */
	public LabelMethod getLabelMethod() {
		return labelMethod;
	}

}
