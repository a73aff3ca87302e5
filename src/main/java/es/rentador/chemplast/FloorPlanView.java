/*
 * Draws the floor plan: modules as rectangles or cut polygons scaled by planScale, then lines,
 * texts, rectangles and ovals from the drawing elements, all under a zoom about a focus point and
 * a pan offset. Touch events feed a scale detector for pinch zoom and a gesture detector for drag,
 * single tap and double tap. A single tap only stores its position and sets tapPending. The next
 * onDraw turns that position into plan coordinates, selects the first module whose box holds it
 * and calls the listener. The owning fragment sets the stand lists and calls invalidate to change
 * fills, icons and ovals.
 */
package es.rentador.chemplast;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import es.rentador.chemplast.model.ElementoDibujo;
import es.rentador.chemplast.model.Modulo;

import java.util.ArrayList;
import java.util.List;

public class FloorPlanView extends View {

    private Context context;
    /**
     * Screen position of the last single tap, -1 before any tap.
     */
    float tapX = -1;
    float tapY = -1;
    /**
     * Screen point that canvas scaling pivots on, moved by pinch and double tap.
     */
    float focusX = 0;
    float focusY = 0;
    /**
     * planScale turns plan units into unzoomed pixels; fontScale multiplies drawing element font
     * sizes.
     */
    private int planScale = Config.FACTOR_ESCALA_PLANO;
    private int fontScale = Config.FACTOR_FUENTE_PLANO;

    List<Modulo> modules = new ArrayList<>();
    List<ElementoDibujo> drawElements = new ArrayList<>();
    /**
     * Compared only by the part before the first hyphen.
     */
    String selectedStand = "";
    /**
     * Set by the fragment; null means nothing is drawn for that list. exhibitorStands and
     * highlightedStands are compared with the upper-cased module name, and favourites and visited
     * with the name as stored.
     */
    List<String> favoriteStands, visitedStands, exhibitorStands, highlightedStands;

    /**
     * Offsets are in unzoomed pixels because they are applied after the canvas scale.
     */
    private float lastTouchX, offsetX = 0;
    private float lastTouchY, offsetY = 0;
    /**
     * Plan coordinates of the filter module, used once to centre the first draw.
     */
    private double initialX = 0, initialY = 0;
    /**
     * Pointer followed by scrolling; reset on up or cancel.
     */
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;

    /**
     * Pinch zoom is clamped to [minZoom, maxZoom].
     */
    private float zoom = 1f, maxZoom = 8, minZoom = .2f;

    int selectedColor = Color.BLUE;
    int highlightColor = Color.RED;
    int exhibitorColor = Color.GREEN;

    private OnStandSelectedListener standListener;

    private ScaleGestureDetector scaleDetector;
    private GestureDetectorCompat gestureDetector;

    /**
     * Set by a single tap and consumed by the next onDraw, which does the hit test.
     */
    private boolean tapPending = false;
    /**
     * 0 means no module is selected; otherwise it holds the _id of the module filled with
     * selectedColor.
     */
    private int selectedModuleId = 0;
    /**
     * Cleared after the first centering so later pans are not undone.
     */
    private boolean needsCentering = true;
    Bitmap favoriteIcon, checkIcon;

    /**
     * Only the scale detector is created here; the list constructor below chains to this one and
     * adds the gesture detector and icons.
     */
    public FloorPlanView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        scaleDetector = new ScaleGestureDetector(context, new PlanScaleListener());
    }

    public FloorPlanView(Context context, List<Modulo> modules, List<ElementoDibujo> drawElements, String filterCode) {
        this(context, null, 0);
        this.context = context;
        this.modules = modules;
        this.selectedStand = filterCode;
        this.drawElements = drawElements;

        // Initial zoom is proportional to screen height; for example, a 1920-pixel-tall screen
        // starts at 1.5.
        zoom = AppUtils.getScreenHeight(context) / 1280f;

        // Obtener recursos de imagenes
        Resources res = getResources();
        favoriteIcon = BitmapFactory.decodeResource(res, R.drawable.favorito_plano);
        checkIcon = BitmapFactory.decodeResource(res, R.drawable.check_plano);

        //Detector de eventos Tap y Scroll
        gestureDetector = new GestureDetectorCompat(context, new PlanGestureListener());

        // When several modules share the filter prefix, the last one in the list sets the centre.
        for (Modulo module : modules) {

            // Obtener posicion de la imagen para centrar con filtro inicial
            if (module.Nombre
                    .split("-")[0].equals(filterCode.split("-")[0])) {
                initialX = module.posx;
                initialY = module.posy;
            }
        }
    }


    /**
     * Inverse of the canvas scale about the focus followed by the translate, divided by planScale.
     * For example, zoom 2, focus 0, offset 0, planScale 10 and screen x 100 give (100 - 100 * 1 /
     * 2) / 10 = 5.
     */
    float toWorldX(float screenX) {
        return (screenX - (screenX - focusX) * (zoom - 1) / zoom - offsetX) / planScale;
    }

    float toWorldY(float screenY) {
        return (screenY - (screenY - focusY) * (zoom - 1) / zoom - offsetY) / planScale;
    }


    /**
     * @param type tipo de forma del modulo
     * @param x  coordenada x del elemento
     * @param y  coordenada y del elemento
     * @param w  anchura del rectangulo
     * @param h  altura del rectangulo
     * @param lx anchura hueco
     * @param ly altura hueco
     * @return puntos del contorno de la forma (vacio si el tipo no es conocido)
     */
    List<PointF> buildShapePoints(int type, float x, float y, float w, float h, float lx, float ly) {
        // Type 0 is a rectangle. Types 1 to 4 cut a rectangular notch of lx by ly from the
        // upper-left, upper-right, lower-right or lower-left corner, and 11 to 14 cut the same
        // corners diagonally. For example, type 1 with x 0, y 0, w 10, h 8, lx 3 and ly 2 gives
        // (0,2), (3,2), (3,0), (10,0), (10,8), (0,8). Points are in plan units, and the caller
        // scales them.
        List<PointF> points = new ArrayList();

        switch (type) {
            case 0:
                points.add(new PointF(x, y));         // upper-left point

                points.add(new PointF(x + w, y));     // upper-right point
                points.add(new PointF(x + w, y + h)); // lower-right point
                points.add(new PointF(x, y + h));     // lower-left point
                break;
            case 1:
                points.add(new PointF(x, y + ly));
                points.add(new PointF(x + lx, y + ly));

                points.add(new PointF(x + lx, y));
                points.add(new PointF(x + w, y));     // upper-right point
                points.add(new PointF(x + w, y + h)); // lower-right point
                points.add(new PointF(x, y + h));     // lower-left point
                break;
            case 2:
                points.add(new PointF(x, y));         // upper-left point

                points.add(new PointF(x + w - lx, y));
                points.add(new PointF(x + w - lx, y + ly));
                points.add(new PointF(x + w, y + ly));

                points.add(new PointF(x + w, y + h)); // lower-right point
                points.add(new PointF(x, y + h));     // lower-left point
                break;
            case 3:
                points.add(new PointF(x, y));         // upper-left point

                points.add(new PointF(x + w, y));         // upper-right point
                points.add(new PointF(x + w, y + h - ly));
                points.add(new PointF(x + w - lx, y + h - ly));

                points.add(new PointF(x + w - lx, y + h));
                points.add(new PointF(x, y + h));     // lower-left point
                break;
            case 4:
                points.add(new PointF(x, y));         // upper-left point

                points.add(new PointF(x + w, y));         // upper-right point

                points.add(new PointF(x + w, y + h));         // lower-right point
                points.add(new PointF(x + lx, y + h));
                points.add(new PointF(x + lx, y + h - ly));

                points.add(new PointF(x, y + h - ly));
                break;
            case 11:
                points.add(new PointF(x, y + ly));
                points.add(new PointF(x + lx, y));

                points.add(new PointF(x + w, y));         // upper-right point

                points.add(new PointF(x + w, y + h));     // lower-right point
                points.add(new PointF(x, y + h));         // lower-left point
                break;
            case 12:
                points.add(new PointF(x, y));         // upper-left point

                points.add(new PointF(x + w - lx, y));
                points.add(new PointF(x + w, y + ly));
                points.add(new PointF(x + w, y + h));     // lower-right point

                points.add(new PointF(x, y + h)); // lower-left point
                break;
            case 13:
                points.add(new PointF(x, y));         // upper-left point

                points.add(new PointF(x + w, y));         // upper-right point
                points.add(new PointF(x + w, y + h - ly));
                points.add(new PointF(x + w - lx, y + h));

                points.add(new PointF(x, y + h)); // lower-left point
                break;
            case 14:
                points.add(new PointF(x, y));         // upper-left point

                points.add(new PointF(x + w, y));         // upper-right point

                points.add(new PointF(x + w, y + h));         // lower-right point
                points.add(new PointF(x + lx, y + h));

                points.add(new PointF(x, y + h - ly));
                break;
            // An unknown type returns an empty list.
            default:
                break;
        }
        return points;
    }




    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.save(); // Save the unscaled and untranslated canvas

        // Runs once and must precede the translate. The offset is in unzoomed pixels (see below)
        // and the focus is still 0,0, so half the view is divided by zoom. For example, initialY
        // 40, planScale 10, height 1000 and zoom 2 give offsetY = -(400 - 250) = -150. The cast
        // truncates the position to a whole number.
        if (needsCentering && !selectedStand.equals("")) {

            offsetY = -((int) initialY * planScale - this.getHeight() / 2 / zoom);
            offsetX = -((int) initialX * planScale - this.getWidth() / 2 / zoom);

            needsCentering = false;
        }

        // The scale comes before the translate, so the offset is in unzoomed pixels and scrolling
        // divides drags by zoom.
        canvas.scale(zoom, zoom, focusX, focusY); // Scale zoom

        canvas.translate(offsetX, offsetY); // Apply translate
        Paint linePaint = new Paint();
        linePaint.setColor(Color.BLACK);
        linePaint.setStrokeWidth(2);
        linePaint.setStyle(Paint.Style.STROKE);
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);

        // Text size 5 is in plan pixels, so it grows with zoom.
        textPaint.setTextSize(5);
        textPaint.setColor(Color.BLACK);



        for (Modulo module : modules) {
            float lineStartX = (float) (module.posx * planScale);
            float lineStartY = (float) (module.posy * planScale);
            float lineStopX = (float) ((module.posx + module.x) * planScale);
            float lineStopY = (float) ((module.posy + module.y) * planScale);

            // The tap is turned into unzoomed plan pixels to compare with the module box.
            float clickX = toWorldX(tapX) * planScale;
            float clickY = toWorldY(tapY) * planScale;

            // The hit test uses the unrotated box and strict bounds, so edges miss. The first
            // module in list order wins because selectedModuleId then becomes non-zero.
            // standListener must be set before any tap reaches here.
            if (tapPending && selectedModuleId == 0 && clickX > lineStartX && clickX < lineStopX && clickY > lineStartY && clickY < lineStopY) {
                selectedModuleId = module._id;
                standListener.onStandSelected(module);
                tapPending = false;
            }

            // Anyadir iconos favoritos y visitados
            if (favoriteStands != null && favoriteStands.contains(module.Nombre)) {
                canvas.drawBitmap(favoriteIcon, lineStartX, lineStartY, textPaint);
            }
            if (visitedStands != null && visitedStands.contains(module.Nombre)) {
                canvas.drawBitmap(checkIcon, lineStartX, lineStartY, textPaint);
            }


            // Indicar si hay expositores destacados (filtro por sector)
            if (highlightedStands != null && highlightedStands.contains(module.Nombre.toUpperCase())) {
                linePaint.setColor(highlightColor);
                linePaint.setStyle(Paint.Style.STROKE);
                canvas.drawOval(new RectF(lineStartX - 5, lineStartY - 5, lineStopX + 5, lineStopY + 5), linePaint);

            }

            // Reset for each module, since the paint keeps the previous module's colour and style.
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setColor(Color.BLACK);

            // Rellenar el stand del filtro o los stands de los expositores filtrados
            if (!selectedStand.equals("") && module.Nombre.split("-")[0].equals(selectedStand.split("-")[0])) {
                linePaint.setColor(highlightColor);
                linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
            } else {
                if (exhibitorStands != null && exhibitorStands.contains(module.Nombre.toUpperCase())) {
                    linePaint.setColor(exhibitorColor);
                    linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
                }
            }

            // En el caso de que haya un stand seleccionado, hay que cambiar el color
            if (selectedModuleId != 0 && module._id == selectedModuleId) {

                linePaint.setColor(selectedColor);
                linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
            }

            // Rotar segun el angulo del modulo
            if (module.angulo != 0) {

                canvas.save();
                canvas.rotate((float) module.angulo, lineStartX, lineStartY);
            }

            // lp 0 draws a plain rectangle; any other value is a shape type for buildShapePoints,
            // turned into a closed path.
            if (module.lp == 0) {
                canvas.drawRect(lineStartX, lineStartY, lineStopX, lineStopY, linePaint);
            } else {
                int shapeType = module.lp;

                List<PointF> points = this.buildShapePoints(shapeType, (float)module.posx, (float)module.posy, (float)module.x, (float)module.y, (float)module.lx, (float)module.ly);

                Path path = new Path();

                path.moveTo(points.get(0).x * planScale, points.get(0).y * planScale);

                for (int point = 1; point < points.size(); point++) {
                    PointF runningPoint = points.get(point);
                    path.lineTo(runningPoint.x * planScale, runningPoint.y * planScale);

                }

                path.close();

                canvas.drawPath(path, linePaint);
            }
            // The name is drawn slightly inside the top-left corner, rotated with the module.
            canvas.drawText(module.Nombre, lineStartX + 1, lineStartY + 6, textPaint);

            // restaurar posicion de la vista
            if (module.angulo != 0) {
                canvas.restore();
            }

        }
        // Cleared even when no module was hit. Since onSingleTapUp reset selectedModuleId, a tap
        // on empty space clears the selection without calling the listener.
        tapPending = false;

        // Dibujar elementos adicionales del plano
        linePaint.setColor(Color.BLUE);
        linePaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(Color.MAGENTA);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        // Tipo 1 is a line between the two points, and 3 is text at x1, y1 with size TamanyoFuente
        // * fontScale. Types 2 and 4 treat x2, y2 as width and height: x1 2 and x2 3 with
        // planScale 10 span 20 to 50.
        for (ElementoDibujo drawElement : drawElements) {
            float lineStartX = (float) (drawElement.x1 * planScale);
            float lineStartY = (float) (drawElement.y1 * planScale);
            float lineStopX = (float) (drawElement.x2 * planScale);
            float lineStopY = (float) (drawElement.y2 * planScale);

            // Pintar linea
            if (drawElement.Tipo == 1) {
                canvas.drawLine(lineStartX, lineStartY, lineStopX, lineStopY, linePaint);
            }

            // Texto
            if (drawElement.Tipo == 3) {
                textPaint.setTextSize((float) (drawElement.TamanyoFuente * fontScale));

                canvas.drawText(drawElement.Texto, lineStartX, lineStartY + 7, textPaint);

            }

            // Rectangulo
            if (drawElement.Tipo == 2) {
                canvas.drawRect(lineStartX, lineStartY, lineStartX + lineStopX, lineStartY + lineStopY, linePaint);
            }
            // Elipse
            if (drawElement.Tipo == 4) {
                canvas.drawOval(new RectF(lineStartX, lineStartY, lineStopX + lineStartX, lineStartY + lineStopY), linePaint);
            }
        }

        canvas.restore();

    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Both detectors see every event; returning true keeps the view receiving the rest of the
        // gesture.
        scaleDetector.onTouchEvent(ev);
        gestureDetector.onTouchEvent(ev);
        final int action = ev.getAction();
        int pointerIndex;
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE: {

            }

            break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Lifting the last finger or cancelling ends tracking.
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                // If the followed pointer lifts, tracking moves to the other of the first two
                // pointers so a drag can go on with the remaining finger.
                pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointerId = ev.getPointerId(pointerIndex);
                if (pointerId == activePointerId) {
                    final int nextPointerIndex = pointerIndex == 0 ? 1 : 0;
                    lastTouchX = ev.getX(nextPointerIndex);
                    lastTouchY = ev.getY(nextPointerIndex);
                    activePointerId = ev.getPointerId(nextPointerIndex);
                }
                break;
            }
        }

        return true;
    }


    public void setOnStandSeleccionadoListener(OnStandSelectedListener standListener) {
        this.standListener = standListener;
    }

    /**
     * Recibe el modulo (stand) pulsado en el plano
     */
    public interface OnStandSelectedListener {
        public void onStandSelected(Modulo stand);

    }

    class PlanGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent ev) {
            // Save the position and ID of this pointer
            lastTouchX = ev.getX();
            lastTouchY = ev.getY();
            // Returning true lets the detector go on to report scrolls and taps for this gesture.
            activePointerId = ev.getPointerId(0);


            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent ev,
                                float distanceX, float distanceY) {
            // Movement is measured from the stored last position of the followed pointer, not from
            // the detector's distance values.
            int pointerIndex = ev.findPointerIndex(activePointerId);
            final float x = ev.getX(pointerIndex);
            final float y = ev.getY(pointerIndex);

            // Only move if the ScaleGestureDetector isn't processing a gesture.
            if (!scaleDetector.isInProgress()) {
                final float dx = x - lastTouchX;
                final float dy = y - lastTouchY;

                // Dividing by zoom makes the plan follow the finger: a 40-pixel drag at zoom 2
                // adds 20, which the scale shows as 40.
                offsetX += dx / zoom;
                offsetY += dy / zoom;
                invalidate();
            }
            // Remember this touch position for the next move event
            lastTouchX = x;
            lastTouchY = y;

            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent ev) {
            // Stores the tap for the hit test in onDraw.
            tapX = ev.getX();
            tapY = ev.getY();
            tapPending = true;
            // Reset so the next onDraw can select a module again.
            selectedModuleId = 0;

            invalidate();
            return true;
        }

        //Double tap
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Zoom
            focusX = e.getX() + (focusX - e.getX()) * (zoom - 1) / zoom;
            // The new focus is the tap point moved toward the old focus by (zoom - 1) / zoom. For
            // example, zoom 2, focus 0 and a tap at 100 give focus 50.
            focusY = e.getY() + (focusY - e.getY()) * (zoom - 1) / zoom;
            // Doubles the zoom up to maxZoom; the lower bound here is 0.1, not minZoom.
            zoom = Math.max(0.1f, Math.min(zoom * 2.0f, maxZoom));

            invalidate();

            return true;
        }
    }

    private class PlanScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The zoom is multiplied by the pinch factor, and the focus follows the pinch centre.
            // For example, zoom 7 with factor 1.5 gives 10.5, clamped to 8.
            zoom *= detector.getScaleFactor();

            focusX = detector.getFocusX();
            focusY = detector.getFocusY();

            zoom = Math.max(minZoom, Math.min(zoom, maxZoom));

            invalidate();

            return true;
        }
    }


}
