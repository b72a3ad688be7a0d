/*
 * Draws an interactive crop rectangle over another component and turns mouse drags and arrow keys
 * into new crop masks. A mask is stored as fractions of the component's size, so each gesture
 * converts pixels to fractions and back. A mouse press picks a mode (resize by handle or edge,
 * move, or draw a new rectangle), each drag rebuilds the rectangle from the press-time mask, and
 * the release records one undo edit and fires one "cropMask" property change for the whole
 * gesture. While the overlay is inactive it paints nothing and ignores mouse hits; the space-key
 * listener turns it off while space is held.
 */
package com.drasatia.studio.core.image;

import com.drasatia.swing.ConfiguredAction;
import com.drasatia.swing.Platform;
import com.drasatia.swing.SwingHelper;

import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.RectangularShape;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

import org.apache.commons.lang.Validate;

/**
 * Overlay that shares the preferred size of the wrapped component; painting and hit testing happen
 * only while it is active.
 */
public class CropComponent extends JComponent {

   /**
    * Property name used for every crop mask change event, both per-call in setCropMask and once
    * per finished drag.
    */
   public static final String CROP_MASK = "cropMask";

   /**
    * One-pixel stroke with dashes 3 on and 3 off.
    */
   static final Stroke DASHED_STROKE =
         new BasicStroke(1f, BasicStroke.CAP_BUTT,
               BasicStroke.JOIN_MITER, 1f, new float[] { 3, 3 }, 0);
   static final Stroke LINE_STROKE = new BasicStroke();
   /**
    * Black drawn through this at 60% opacity darkens the area outside the crop; the grid and
    * centre mark also use it.
    */
   static final AlphaComposite SEMI_TRANS =
         AlphaComposite.SrcOver.derive(0.6f);

   private final JComponent mCroppedComponent;
   private final UndoManager mUndoManager;
   private final Action mApplyAction;

   private ImageEdit.CropMask mCropMask;
   /**
    * True only between a mouse press and its release; while set, setCropMask stores the mask
    * without firing events so a drag produces a single change.
    */
   private boolean mValueAdjusting;
   /**
    * When false, paintComponent draws nothing and contains() rejects every point.
    */
   private boolean mActive;
   private boolean mPaintGrid = true;
   /**
    * Fixed width/height ratio for the mask; 0 means free, and a drag can then lock the current
    * ratio with Shift.
    */
   private double mCropMaskAspect;

   /**
    * Starts with ImageEdit.CropMask.NULL (treated as "not cropped") and a do-nothing apply action;
    * the undo manager may be null here and in the other constructor.
    */
   public CropComponent(JComponent pComponent, UndoManager pUndoManager) {
      this(pComponent, null, null, pUndoManager);
   }

   public CropComponent(JComponent pComponent, ImageEdit pImageEdit, Action pApplyAction, UndoManager pUndoManager) {
      // Validate.notNull throws IllegalArgumentException, so a null component fails at
      // construction rather than in the first paint.
      Validate.notNull(pComponent, "Component may not be null");
      mUndoManager = pUndoManager;
      mCroppedComponent = pComponent;
      mCropMask = pImageEdit != null ? pImageEdit.getCropMask() : ImageEdit.CropMask.NULL;
      mApplyAction = pApplyAction != null ? pApplyAction : new ConfiguredAction.NoAction("NoApplyction");

      // Arrow keys nudge the mask by 1 pixel and Shift+arrow by 10. They fire only while this
      // component has focus, which mousePressed requests.
      SwingHelper.bindAction(new NudgeAction(-1, 0), this,
            KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), JComponent.WHEN_FOCUSED);
      SwingHelper.bindAction(new NudgeAction(1, 0), this,
            KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), JComponent.WHEN_FOCUSED);
      SwingHelper.bindAction(new NudgeAction(0, -1), this,
            KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), JComponent.WHEN_FOCUSED);
      SwingHelper.bindAction(new NudgeAction(0, 1), this,
            KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), JComponent.WHEN_FOCUSED);
      SwingHelper.bindAction(new NudgeAction(-10, 0), this,
            KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, MouseEvent.SHIFT_DOWN_MASK), JComponent.WHEN_FOCUSED);
      SwingHelper.bindAction(new NudgeAction(10, 0), this,
            KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, MouseEvent.SHIFT_DOWN_MASK), JComponent.WHEN_FOCUSED);
      SwingHelper.bindAction(new NudgeAction(0, -10), this,
            KeyStroke.getKeyStroke(KeyEvent.VK_UP, MouseEvent.SHIFT_DOWN_MASK), JComponent.WHEN_FOCUSED);
      SwingHelper.bindAction(new NudgeAction(0, 10), this,
            KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, MouseEvent.SHIFT_DOWN_MASK), JComponent.WHEN_FOCUSED);

      final MouseAdapter mouseHandler = new MouseHandler();
      addMouseListener(mouseHandler);
      addMouseMotionListener(mouseHandler);

      // Focus changes repaint because the handle colour depends on focus.
      addFocusListener(new FocusHandler());
   }

   public boolean isActive() {
      return mActive;
   }

   /**
    * Deactivating also clears the undo history, so edits made before a space-key toggle can't be
    * undone afterwards. The guard means repeated calls with the same value do nothing.
    */
   public void setActive(boolean pActive) {
      if (mActive != pActive) {
         mActive = pActive;
         if (!mActive && mUndoManager != null) {
            mUndoManager.discardAllEdits();
         }
         repaint();
      }
   }

   /**
    * Repaints on each real change to the flag.
    */
   private void setValueAdjusting(boolean pIsAdjusting) {
      if (mValueAdjusting != pIsAdjusting) {
         mValueAdjusting = pIsAdjusting;
         repaint();
      }
   }

   /**
    * While inactive no point counts as inside, so Swing's mouse dispatch skips this component.
    */
   @Override
   public boolean contains(int x, int y) {
      return isActive() && super.contains(x, y);
   }

   /**
    * Hit test in this component's own pixel space; always false while the mask is NULL.
    */
   private boolean isInsideCropRect(Point pPoint) {
      return isCropped() && mCropMask.getBounds(getWidth(), getHeight()).contains(pPoint);
   }

   private boolean isInRotateDistance(Point pPoint) {
      Rectangle cropBounds = mCropMask.getBounds(getWidth(), getHeight());
      return isCropped() && !isInsideCropRect(pPoint) && (
            new Rectangle(cropBounds.x - 100, cropBounds.y - 100, 200, 200).contains(pPoint) ||
                  new Rectangle(cropBounds.x + cropBounds.width - 100, cropBounds.y - 100, 200, 200).contains(pPoint) ||
                  new Rectangle(cropBounds.x + cropBounds.width - 100, cropBounds.y + cropBounds.height - 100, 200, 200).contains(pPoint) ||
                  new Rectangle(cropBounds.x - 100, cropBounds.y + cropBounds.height - 100, 200, 200).contains(pPoint));
   }

   /**
    * The NULL mask marks "no crop"; the comparison uses equals, not identity.
    */
   private boolean isCropped() {
      return !mCropMask.equals(ImageEdit.CropMask.NULL);
   }

   @Override
   public Dimension getPreferredSize() {
      return mCroppedComponent.getPreferredSize();
   }

   @Override
   protected void paintComponent(Graphics pGraphics) {
      super.paintComponent(pGraphics);
      if (isActive()) {
         // Bounds come from the wrapped component's size, the same size getMode uses for handle
         // hit areas.
         final Rectangle cropBounds = mCropMask.getBounds(mCroppedComponent.getSize());

         final Graphics2D g = (Graphics2D) pGraphics;
         g.setComposite(SEMI_TRANS);
         g.setPaint(Color.BLACK);

         // Shades four strips: full-height strips left and right of the crop, then the top and
         // bottom pieces between them, so no area is darkened twice.
         g.fillRect(0, 0, cropBounds.x, getHeight());
         g.fillRect(cropBounds.x + cropBounds.width, 0, getWidth() - cropBounds.x - cropBounds.width, getHeight());
         g.fillRect(cropBounds.x, 0, cropBounds.width, cropBounds.y);
         g.fillRect(cropBounds.x, cropBounds.y + cropBounds.height,
               cropBounds.width, getHeight() - cropBounds.y - cropBounds.height);

         // Handles are drawn fully opaque with a 2-pixel antialiased outline, then the composite
         // is set back to 60% for the marks below.
         g.setComposite(AlphaComposite.SrcOver);
         // paint corner handles
         g.setStroke(new BasicStroke(2f));
         SwingHelper.enableAA(g);
         RectangularShape r = new Ellipse2D.Double();
         // Each handle is a 10-pixel circle centred on a corner. Right and bottom corners subtract
         // 1 so the circle sits on the last pixel inside the crop.
         r.setFrame(cropBounds.x - 5, cropBounds.y - 5, 10, 10);
         g.setColor(getEarColor());
         g.fill(r);
         g.setColor(Color.BLACK);
         g.draw(r);
         r.setFrame(cropBounds.x + cropBounds.width - 1 - 5,
               cropBounds.y - 5, 10, 10);
         g.setColor(getEarColor());
         g.fill(r);
         g.setColor(Color.BLACK);
         g.draw(r);
         r.setFrame(cropBounds.x - 5,
               cropBounds.y + cropBounds.height - 1 - 5, 10, 10);
         g.setColor(getEarColor());
         g.fill(r);
         g.setColor(Color.BLACK);
         g.draw(r);
         r.setFrame(cropBounds.x + cropBounds.width - 1 - 5,
               cropBounds.y + cropBounds.height - 1 - 5, 10, 10);
         g.setColor(getEarColor());
         g.fill(r);
         g.setColor(Color.BLACK);
         g.draw(r);

         // The centre mark is a 6-pixel circle with a one-pixel dot and four 3-pixel ticks. For a
         // 100×80 crop at (0,0) the dot is at (50,40), and the ticks run from y 34–36 and 44–46
         // and from x 44–46 and 54–56.
         g.setStroke(LINE_STROKE);
         g.setPaint(Color.GRAY);
         g.setComposite(SEMI_TRANS);

         // paint center
         g.drawOval(
               cropBounds.x + cropBounds.width / 2 - 3,
               cropBounds.y + cropBounds.height / 2 - 3,
               6, 6);
         g.fillRect(
               cropBounds.x + cropBounds.width / 2,
               cropBounds.y + cropBounds.height / 2,
               1, 1);
         g.fillRect(
               cropBounds.x + cropBounds.width / 2,
               cropBounds.y + cropBounds.height / 2 - 6,
               1, 3);
         g.fillRect(
               cropBounds.x + cropBounds.width / 2,
               cropBounds.y + cropBounds.height / 2 + 4,
               1, 3);
         g.fillRect(
               cropBounds.x + cropBounds.width / 2 - 6,
               cropBounds.y + cropBounds.height / 2,
               3, 1);
         g.fillRect(
               cropBounds.x + cropBounds.width / 2 + 4,
               cropBounds.y + cropBounds.height / 2,
               3, 1);

         // Draws rule-of-thirds lines. Integer division puts the lines of a 100-pixel crop at
         // offsets 33 and 66.
         if (mPaintGrid) {
            // paint 3x3 subdivision grid

            final int thirdX = cropBounds.width / 3;
            final int twoThirdX = 2 * cropBounds.width / 3;
            g.fillRect(cropBounds.x + thirdX,
                  cropBounds.y, 1, cropBounds.height);
            g.fillRect(cropBounds.x + twoThirdX,
                  cropBounds.y, 1, cropBounds.height);

            final int thirdY = cropBounds.height / 3;
            final int twoThirdY = 2 * cropBounds.height / 3;
            g.fillRect(cropBounds.x,
                  cropBounds.y + thirdY,
                  cropBounds.width, 1);
            g.fillRect(cropBounds.x,
                  cropBounds.y + twoThirdY,
                  cropBounds.width, 1);
         }
      }
   }

   /**
    * Orange handles show that the arrow-key bindings are live.
    */
   private Color getEarColor() {
      return isFocusOwner() ? Color.ORANGE : Color.DARK_GRAY;
   }

   public ImageEdit.CropMask getCropMask() {
      return mCropMask;
   }

   /**
    * Outside a drag, the event carries the old and new masks. During a drag only the field
    * changes, and mouseReleased fires the gesture's event later.
    */
   public void setCropMask(ImageEdit.CropMask pCropMask) {
      if (!mValueAdjusting) {
         final ImageEdit.CropMask mCropMask = this.mCropMask;
         this.mCropMask = pCropMask;
         firePropertyChange(CROP_MASK, mCropMask, pCropMask);
      } else {
         this.mCropMask = pCropMask;
      }
      repaint();
   }

   /**
    * Replaces the mask with the largest centred rectangle of the requested ratio, in fractions of
    * the image. Example: image aspect 1.5 and mask aspect 1 give w = 1/1.5 ≈ 0.667, h = 1, x ≈
    * 0.167, y = 0, which is square on a 3:2 image.
    */
   public void setCropMaskAspect(double pCropMaskAspect, double pImageAspect) {
      mCropMaskAspect = pCropMaskAspect;
      if (mCropMaskAspect != 0) {
         double x = 0, y = 0, w = 1, h = 1;
         if (pImageAspect != mCropMaskAspect) {
            // A mask wider than the image keeps full width and shortens the height; otherwise it
            // keeps full height and narrows the width.
            if (mCropMaskAspect > pImageAspect) {
               h = (pImageAspect) / mCropMaskAspect;
            } else {
               w = mCropMaskAspect / (pImageAspect);
            }
            x = 1 / 2. * (1 - w);
            y = 1 / 2. * (1 - h);
         }
         setCropMask(new ImageEdit.CropMask(x, y, w, h));
      } else {
         // Aspect 0 unlocks the ratio and keeps the current mask.
         repaint();
      }
   }

   /**
    * Drives press, drag and release gestures. State set in mousePressed (start point, press-time
    * mask, mode) is read by every drag and cleared on release.
    */
   private class MouseHandler extends MouseAdapter {

      /**
       * Mode codes; each is a distinct value and is used only in the switch statements below.
       */
      private static final int NONE = 0;
      private static final int SET_SIZE = 32;
      private static final int MOVE = SET_SIZE * 2;
      private static final int RESIZE_N = 12;
      private static final int RESIZE_E = 3;
      private static final int RESIZE_S = 6;
      private static final int RESIZE_W = 9;
      private static final int RESIZE_NW = 11;
      private static final int RESIZE_NE = 1;
      private static final int RESIZE_SE = 5;
      private static final int RESIZE_SW = 7;

      /**
       * Mask at press time. Each drag recomputes from it rather than from the last drag, so errors
       * don't build up.
       */
      private ImageEdit.CropMask mInitialCropMask;
      /**
       * mMouseA is the press point and mMouseB the latest drag point. Both are null outside a
       * gesture, which is how release and drag tell whether a gesture started.
       */
      private Point mMouseA, mMouseB;
      private int mMode;

      @Override
      public void mouseClicked(MouseEvent e) {
         if (SwingHelper.isLeftDoubleClick(e)) {
            mApplyAction.actionPerformed(new ActionEvent(e.getSource(), -1, "crop"));
         }
      }

      /**
       * Handles take priority over the crop interior. A press anywhere else starts drawing a new
       * rectangle from the press point.
       */
      @Override
      public void mousePressed(MouseEvent pEvent) {
         if (!isFocusOwner()) {
            requestFocusInWindow();
         }

         // Later presses of a double-click start no gesture, which leaves the double-click to
         // mouseClicked and the apply action.
         if (pEvent.getClickCount() > 1) {
            return;
         }

         setValueAdjusting(true);

         mMouseA = pEvent.getPoint();
         mInitialCropMask = getCropMask();

         int resizeMode = getMode(pEvent.getPoint());
         if (resizeMode != NONE) {
            mMode = resizeMode;
         } else {
            if (isInsideCropRect(pEvent.getPoint())) {
               mMode = MOVE;
            } else {
               mMode = SET_SIZE;
            }
         }
      }

      @Override
      public void mouseDragged(MouseEvent pEvent) {
         // A drag that began with a multi-click press, or with no press on this component, is
         // ignored.
         if (mMouseA == null) {
            return;
         }

         final Rectangle initialRect = mInitialCropMask.getBounds(getSize());

         final boolean resizeFromCenter = pEvent.isAltDown();
         // The locked aspect wins. Otherwise Shift keeps the press-time width/height ratio, and 0
         // means unconstrained.
         final double aspect = mCropMaskAspect != 0 ? mCropMaskAspect :
               (pEvent.isShiftDown() ? initialRect.getWidth() / initialRect.getHeight() : 0);
         mMouseB = pEvent.getPoint();

         // Snapping truncates toward zero to a multiple of 10, so x = 47 becomes 40 and x = -13
         // becomes -10.
         if (isSnapToGrid(pEvent)) {
            mMouseB.x -= (mMouseB.x % 10);
            mMouseB.y -= (mMouseB.y % 10);
         }

         Rectangle newRect = new Rectangle(initialRect);
         // The centre for Alt resizing is the press point when drawing a new rectangle and the
         // existing rectangle's centre otherwise.
         final double cx = (mMode == SET_SIZE ? mMouseA.x : initialRect.getCenterX());
         final double cy = (mMode == SET_SIZE ? mMouseA.y : initialRect.getCenterY());
         final int dx = mMouseB.x - mMouseA.x;
         final int dy = mMouseB.y - mMouseA.y;

         Rectangle confinement =
               new Rectangle(getWidth(), getHeight());
         // For resizing from the centre, the confinement becomes a box symmetric about the centre.
         // Each intersection with a frame centred there keeps the smaller half-extent. Example
         // without aspect: in a 400×300 component with centre (100,150) the box runs from x 0 to
         // 200 and y 0 to 300.
         if (resizeFromCenter) {
            // With an aspect, each limit is the farthest a half-width can reach before the
            // matching half-height hits the top or bottom, or the reverse.
            final double x1 = (aspect == 0 ? 0 : Math.max(0, cx - cy * aspect));
            final double y1 = (aspect == 0 ? 0 : Math.max(0, cy - (cx - x1) / aspect));
            final double x2 = (aspect == 0 ? getWidth() : Math.min(getWidth(), cx + (getHeight() - cy) * aspect));
            final double y2 = (aspect == 0 ? getHeight() : Math.min(getHeight(), cy + (getWidth() - cx) / aspect));

            // intersect bounds
            Rectangle temp = new Rectangle();
            temp.setFrameFromCenter(cx, cy, x1, y1);
            confinement = confinement.intersection(temp);
            temp.setFrameFromCenter(cx, cy, x1, y2);
            confinement = confinement.intersection(temp);
            temp.setFrameFromCenter(cx, cy, x2, y1);
            confinement = confinement.intersection(temp);
            temp.setFrameFromCenter(cx, cy, x2, y2);
            confinement = confinement.intersection(temp);
         }

         // Each resize mode pairs the opposite corner (or the centre with Alt) as anchor with a
         // moving corner. Edge modes pin the moving corner's other coordinate to the far edge, so
         // only one dimension follows the mouse.
         final Point2D anchor, corner;
         switch (mMode) {
            case RESIZE_NE:
               anchor = (resizeFromCenter ? new Point2D.Double(cx, cy) :
                     new Point2D.Double(initialRect.x,
                           initialRect.y + initialRect.height));
               corner = mMouseB;
               resizeBounds(resizeFromCenter, newRect, anchor, corner, aspect, confinement);
               break;
            case RESIZE_W:
               anchor = (resizeFromCenter ? new Point2D.Double(cx, cy) :
                     new Point2D.Double(initialRect.x + initialRect.width,
                           initialRect.y));
               corner = new Point2D.Double(mMouseB.x, initialRect.y + initialRect.height);
               resizeBounds(resizeFromCenter, newRect, anchor, corner, aspect, confinement);
               break;
            case RESIZE_SW:
               anchor = (resizeFromCenter ? new Point2D.Double(cx, cy) :
                     new Point2D.Double(initialRect.x + initialRect.width,
                           initialRect.y));
               corner = mMouseB;
               resizeBounds(resizeFromCenter, newRect, anchor, corner, aspect, confinement);
               break;
            case RESIZE_S:
               anchor = (resizeFromCenter ? new Point2D.Double(cx, cy) :
                     new Point2D.Double(initialRect.x + initialRect.width, initialRect.y));
               corner = new Point2D.Double(initialRect.x, mMouseB.y);
               resizeBounds(resizeFromCenter, newRect, anchor, corner, aspect, confinement);
               break;
            case RESIZE_SE:
               anchor = (resizeFromCenter ? new Point2D.Double(cx, cy) :
                     new Point2D.Double(initialRect.x, initialRect.y));
               corner = mMouseB;
               resizeBounds(resizeFromCenter, newRect, anchor, corner, aspect, confinement);
               break;
            case RESIZE_E:
               anchor = (resizeFromCenter ? new Point2D.Double(cx, cy) :
                     new Point2D.Double(initialRect.x, initialRect.y));
               corner = new Point2D.Double(mMouseB.x, initialRect.y + initialRect.height);
               resizeBounds(resizeFromCenter, newRect, anchor, corner, aspect, confinement);
               break;
            case RESIZE_N:
               anchor = (resizeFromCenter ? new Point2D.Double(cx, cy) :
                     new Point2D.Double(initialRect.x + initialRect.width,
                           initialRect.y + initialRect.height));
               corner = new Point2D.Double(initialRect.x, mMouseB.y);
               resizeBounds(resizeFromCenter, newRect, anchor, corner, aspect, confinement);
               break;
            case RESIZE_NW:
               anchor = (resizeFromCenter ? new Point2D.Double(cx, cy) :
                     new Point2D.Double(initialRect.x + initialRect.width,
                           initialRect.y + initialRect.height));
               corner = mMouseB;
               resizeBounds(resizeFromCenter, newRect, anchor, corner, aspect, confinement);
               break;
            case SET_SIZE:
               anchor = mMouseA;
               corner = mMouseB;
               resizeBounds(resizeFromCenter, newRect, anchor, corner, aspect, confinement);
               break;

            // Moving keeps the size and shifts by the unsnapped drag offset, then pushes the
            // rectangle back inside the component.
            case MOVE:
               newRect.translate(dx, dy);
               confineToBounds(newRect);
               break;

            default:
               break;
         }

         // Zero or negative sizes become 1 pixel, so the mask never has zero width or height.
         newRect.setSize(newRect.width <= 0 ? 1 : newRect.width, newRect.height <= 0 ? 1 : newRect.height);

         // Converts back to fractions of this component's size. A zero-sized component would
         // divide by zero here.
         ImageEdit.CropMask newCropMask = new ImageEdit.CropMask(
               newRect.x / (double) getWidth(), newRect.y / (double) getHeight(),
               newRect.width / (double) getWidth(), newRect.height / (double) getHeight());
         // Equal masks are skipped, so drags that clamp to the same place don't repaint.
         if (!getCropMask().equals(newCropMask)) {
            setCropMask(newCropMask);
         }
      }

      /**
       * Snapping uses Command on Mac and Control elsewhere.
       */
      private boolean isSnapToGrid(MouseEvent pEvent) {
         return Platform.get() == Platform.Mac ? pEvent.isMetaDown() : pEvent.isControlDown();
      }

      /**
       * Like signum, but 0 counts as positive, so an axis with no movement still extends down or
       * right when the aspect is applied.
       */
      public double toSign(double pValue) {
         double result = Math.signum(pValue);
         return result == 0 ? 1 : result;
      }

      /**
       * Sets pRectangle from the anchor and a clamped corner, and moves pCorner in place (mMouseB
       * included, when passed). With pResizeFromCenter the anchor is the centre; otherwise it is
       * the fixed opposite corner.
       */
      private void resizeBounds(boolean pResizeFromCenter, Rectangle pRectangle, Point2D pAnchor, Point2D pCorner,
                                double pAspect, Rectangle pConfinement) {

         // Works on a copy because the caller's confinement is shared by every resize mode.
         Rectangle confinement = new Rectangle(pConfinement);
         if (pAspect != 0) {
            double dx = pCorner.getX() - pAnchor.getX();
            double dy = pCorner.getY() - pAnchor.getY();
            // The larger of the two drag extents, measured in width units, decides the size.
            // Example: aspect 2, anchor (0,0), corner (50,40) gives delta = max(50, 80) = 80, so
            // the corner becomes (80,40).
            final double delta = Math.max(Math.abs(dx), Math.abs(dy) * pAspect);
            pCorner.setLocation(pAnchor.getX() + delta * toSign(dx), pAnchor.getY() + delta * toSign(dy) / pAspect);

            // shrink the confinement so the aspect-locked rectangle stays within bounds
            if (!pResizeFromCenter) {
               // Distances from the anchor to each side of the confinement. Each direction the
               // corner points intersects the confinement with an anchor-centred box whose other
               // axis is scaled by the aspect.
               final double remainingLeft = pAnchor.getX() - confinement.getX();
               final double remainingRight = confinement.getX() + confinement.getWidth() - pAnchor.getX();
               final double remainingTop = pAnchor.getY() - confinement.getY();
               final double remainingBottom = confinement.getY() + confinement.getHeight() - pAnchor.getY();

               Rectangle temp = new Rectangle();
               if (pCorner.getY() > pAnchor.getY()) {
                  temp.setFrameFromCenter(pAnchor.getX(), pAnchor.getY(), pAnchor.getX() + remainingBottom * pAspect,
                        pAnchor.getY() + remainingBottom);
                  confinement = confinement.intersection(temp);
               }
               if (pCorner.getY() < pAnchor.getY()) {
                  temp.setFrameFromCenter(pAnchor.getX(), pAnchor.getY(), pAnchor.getX() + remainingTop * pAspect,
                        pAnchor.getY() + remainingTop);
                  confinement = confinement.intersection(temp);
               }
               if (pCorner.getX() > pAnchor.getX()) {
                  temp.setFrameFromCenter(pAnchor.getX(), pAnchor.getY(), pAnchor.getX() + remainingRight,
                        pAnchor.getY() + remainingRight / pAspect);
                  confinement = confinement.intersection(temp);
               }
               if (pCorner.getX() < pAnchor.getX()) {
                  temp.setFrameFromCenter(pAnchor.getX(), pAnchor.getY(), pAnchor.getX() + remainingLeft,
                        pAnchor.getY() + remainingLeft / pAspect);
                  confinement = confinement.intersection(temp);
               }
            }
         }

         // Clamps each coordinate of the corner into the confinement separately.
         final double x1 = confinement.getX();
         final double y1 = confinement.getY();
         final double x2 = x1 + confinement.getWidth();
         final double y2 = y1 + confinement.getHeight();
         pCorner.setLocation(Math.min(x2, Math.max(x1, pCorner.getX())),
               Math.min(y2, Math.max(y1, pCorner.getY())));

         if (pResizeFromCenter) {
            pRectangle.setFrameFromCenter(pAnchor, pCorner);
         } else {
            pRectangle.setFrameFromDiagonal(pAnchor, pCorner);
         }
      }

      /**
       * Pushes the rectangle inside without resizing it. Right and bottom checks run last, so they
       * win when the rectangle is larger than the component.
       */
      private void confineToBounds(Rectangle pRectangle) {
         if (pRectangle.x < 0) {
            pRectangle.x = 0;
         }

         if (pRectangle.y < 0) {
            pRectangle.y = 0;
         }
         if (pRectangle.x + pRectangle.width > getWidth()) {
            pRectangle.x = getWidth() - pRectangle.width;
         }
         if (pRectangle.y + pRectangle.height > getHeight()) {
            pRectangle.y = getHeight() - pRectangle.height;
         }
      }

      /**
       * Fires one event from the press-time mask to the final mask. Component.firePropertyChange
       * skips equal non-null values, so a drag that ends where it began notifies nobody, and no
       * undo edit is added either.
       */
      @Override
      public void mouseReleased(MouseEvent pEvent) {
         setValueAdjusting(false);

         if (mMouseA != null && mMouseB != null) {
            if (!mInitialCropMask.equals(getCropMask()) && mUndoManager != null) {
               mUndoManager.addEdit(new CropMaskEdit(CropComponent.this, mInitialCropMask, getCropMask()));
            }
            firePropertyChange(CROP_MASK, mInitialCropMask, getCropMask());
         }
         // Clearing the points makes later drags without a new press no-ops.
         mMouseA = null;
         mMouseB = null;
      }

      @Override
      public void mouseMoved(MouseEvent pEvent) {
         setCursorAtPoint(pEvent.getPoint());
      }

      private void setCursorAtPoint(Point pPoint) {
         final int mode = getMode(pPoint);
         if (mode != NONE) {
            switch (mode) {
               case RESIZE_NW:
                  setCursor(Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR));
                  break;
               case RESIZE_W:
                  setCursor(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
                  break;
               case RESIZE_SW:
                  setCursor(Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR));
                  break;
               case RESIZE_S:
                  setCursor(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
                  break;
               case RESIZE_SE:
                  setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
                  break;
               case RESIZE_E:
                  setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
                  break;
               case RESIZE_N:
                  setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
                  break;
               case RESIZE_NE:
                  setCursor(Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR));
                  break;
               // getMode returns only the eight resize codes or NONE, so this branch is not
               // reached.
               default:
                  throw new Error("Illegal mode: " + mode);
            }
         } else {
            if (isInsideCropRect(pPoint)) {
               setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
            } else {
               setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
            }
         }
      }

      /**
       * Returns the handle or edge under the point, or NONE.
       */
      private int getMode(final Point pPoint) {
         final Rectangle crop = mCropMask.getBounds(mCroppedComponent.getSize());

         // Corner hot spots are 8×8 squares centred on each corner and are tested first, so a
         // corner wins over the edges next to it.
         if (new Rectangle(crop.x - 4, crop.y - 4, 8, 8).contains(pPoint)) {
            return RESIZE_NW;
         }
         if (new Rectangle(crop.x + crop.width - 4, crop.y - 4, 8, 8).contains(pPoint)) {
            return RESIZE_NE;
         }
         if (new Rectangle(crop.x + crop.width - 4, crop.y + crop.height - 4, 8, 8).contains(pPoint)) {
            return RESIZE_SE;
         }
         if (new Rectangle(crop.x - 4, crop.y + crop.height - 4, 8, 8).contains(pPoint)) {
            return RESIZE_SW;
         }
         // Edge strips are 9 pixels thick around the edge line and leave 4 pixels free at each end
         // for the corner squares.
         if (new Rectangle(crop.x + 4, crop.y - 4, crop.width - 8, 9).contains(pPoint)) {
            return RESIZE_N;
         }
         if (new Rectangle(crop.x + crop.width - 4, crop.y + 4, 9, crop.height - 8).contains(pPoint)) {
            return RESIZE_E;
         }
         if (new Rectangle(crop.x + 4, crop.y + crop.height - 4, crop.width - 8, 9).contains(pPoint)) {
            return RESIZE_S;
         }
         if (new Rectangle(crop.x - 4, crop.y + 4, 9, crop.height - 8).contains(pPoint)) {
            return RESIZE_W;
         }

         if (isInRotateDistance(pPoint)) return NONE;

         return NONE;
      }
   }

   /**
    * Moves the mask by a fixed pixel offset of the wrapped component and keeps its size.
    */
   private class NudgeAction extends AbstractAction {

      private final int mX;
      private final int mY;

      private NudgeAction(int pX, int pY) {
         mX = pX;
         mY = pY;
      }

      @Override
      public void actionPerformed(ActionEvent pEvent) {
         // Converts the mask to pixels. Example: a 400-pixel-wide component with x = 0.1 and w =
         // 0.5 gives cropX = 40 and cropWidth = 200; a +10 nudge gives 50, which is converted back
         // to 0.125.
         double cropWidth = mCropMask.getWidth() * mCroppedComponent.getWidth();
         double cropHeight = mCropMask.getHeight() * mCroppedComponent.getHeight();
         double cropX = mCropMask.getX() * mCroppedComponent.getWidth();
         double cropY = mCropMask.getY() * mCroppedComponent.getHeight();

         // Clamps the moved origin to [0, size − crop size] so the mask stays fully inside.
         double x = Math.min(mCroppedComponent.getWidth() - cropWidth, Math.max(0, cropX + mX));
         double y = Math.min(mCroppedComponent.getHeight() - cropHeight, Math.max(0, cropY + mY));

         // A second clamp in fraction space keeps x + width ≤ 1 after rounding.
         x = Math.min(1 - mCropMask.getWidth(), x / mCroppedComponent.getWidth());
         y = Math.min(1 - mCropMask.getHeight(), y / mCroppedComponent.getHeight());

         ImageEdit.CropMask newCropMask = new ImageEdit.CropMask(
               x, y,
               mCropMask.getWidth(),
               mCropMask.getHeight());
         // The edit records the current mask before setCropMask replaces it. Reversing these two
         // calls would store the new mask as the undo value.
         if (mUndoManager != null) {
            mUndoManager.addEdit(new CropMaskEdit(CropComponent.this, getCropMask(), newCropMask));
         }
         setCropMask(newCropMask);
      }
   }

   /**
    * Undo and redo go through setCropMask, so listeners get the usual "cropMask" event.
    * super.undo/redo throws first if the edit is not in an undoable or redoable state.
    */
   private static class CropMaskEdit extends AbstractUndoableEdit {

      private final CropComponent mCropComponent;
      private final ImageEdit.CropMask mUndoCropMask;
      private final ImageEdit.CropMask mRedoCropMask;

      public CropMaskEdit(CropComponent pCropComponent, ImageEdit.CropMask pUndoCropMask, ImageEdit.CropMask pRedoCropMask) {
         mCropComponent = pCropComponent;
         mUndoCropMask = pUndoCropMask;
         mRedoCropMask = pRedoCropMask;
      }

      @Override
      public void undo() throws CannotUndoException {
         super.undo();
         mCropComponent.setCropMask(mUndoCropMask);
      }

      @Override
      public void redo() throws CannotRedoException {
         super.redo();
         mCropComponent.setCropMask(mRedoCropMask);
      }
   }


   /**
    * Repaints on focus changes so the handle colour switches between orange and dark grey.
    */
   private class FocusHandler extends FocusAdapter {
      @Override
      public void focusGained(FocusEvent e) {
         repaint();
      }

      @Override
      public void focusLost(FocusEvent e) {
         repaint();
      }
   }

   /**
    * Global AWT key listener that hides the overlay while space is held and shows it again on
    * release. It must be registered for the events to reach it.
    */
   public static class SpaceDownHandler implements AWTEventListener {

      private final CropComponent mComponent;

      public SpaceDownHandler(CropComponent pComponent) {
         mComponent = pComponent;
      }

      @Override
      public void eventDispatched(AWTEvent pEvent) {
         // Consumed events are skipped, and only space press and release are acted on.
         // Auto-repeated presses reach setActive(false) again, which changes nothing.
         if (pEvent instanceof KeyEvent) {
            final KeyEvent event = (KeyEvent) pEvent;
            if (!event.isConsumed()) {
               if (event.getID() == KeyEvent.KEY_PRESSED && event.getKeyCode() == KeyEvent.VK_SPACE) {
                  // Deactivating also discards the undo history, and the event is consumed so
                  // other handlers don't see the space key.
                  mComponent.setActive(false);
                  event.consume();
               } else if (event.getID() == KeyEvent.KEY_RELEASED && event.getKeyCode() == KeyEvent.VK_SPACE) {
                  mComponent.setActive(true);
                  event.consume();
               }
            }

         }

      }
   }

}
