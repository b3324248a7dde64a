/*
 * Holds per-button sizes, normalized center positions and a global opacity for the touch controls,
 * and converts them to and from a small XML document. NaN coordinates mean the button keeps its
 * default position, written as default="true". read builds a fresh layout through the validating
 * setters, so bad values in a file fail the same way as bad values from code, and write emits
 * every button in a form read accepts.
 */
package org.lanmelia.android;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class TouchLayout {
   /**
    * An id's index is the integer id used by every array and accessor below.
    */
   static final String[] IDS = {
         "menu", "gas", "brake", "handbrake", "shift-up", "shift-down",
         "nitro", "left", "right", "camera", "reset"
   };
   static final float MIN_SIZE = 0.5f;
   static final float MAX_SIZE = 2.0f;

   private final float[] sizes = new float[IDS.length];
   private final float[] x = new float[IDS.length];
   private final float[] y = new float[IDS.length];
   private float opacity = 1.0f;

   TouchLayout() {
      for (int id = 0; id < IDS.length; ++id) {
         // NaN marks a position as unset until setPosition is called.
         x[id] = y[id] = Float.NaN;
         sizes[id] = 1.0f;
      }
   }

   TouchLayout copy() {
      TouchLayout result = new TouchLayout();
      // Copies the arrays element by element, so later edits to either layout leave the other
      // unchanged.
      System.arraycopy(sizes, 0, result.sizes, 0, sizes.length);
      System.arraycopy(x, 0, result.x, 0, x.length);
      System.arraycopy(y, 0, result.y, 0, y.length);
      result.opacity = opacity;
      return result;
   }

   float getOpacity() {
      return opacity;
   }

   void setOpacity(float value) {
      if (!Float.isFinite(value) || value < 0.0f || value > 1.0f)
         throw new IllegalArgumentException("Invalid button opacity");
      opacity = value;
   }

   float getSize(int id) {
      return sizes[id];
   }

   void setSize(int id, float value) {
      if (!Float.isFinite(value) || value < MIN_SIZE || value > MAX_SIZE)
         throw new IllegalArgumentException("Invalid button size");
      sizes[id] = value;
   }

   boolean hasPosition(int id) {
      return !Float.isNaN(x[id]);
   }

   float getX(int id) {
      return x[id];
   }

   float getY(int id) {
      return y[id];
   }

   void setPosition(int id, float centerX, float centerY) {
      // Positions are fractions of the screen, from 0 to 1 inclusive on both axes.
      if (!Float.isFinite(centerX) || !Float.isFinite(centerY) || centerX < 0.0f ||
            centerX > 1.0f || centerY < 0.0f || centerY > 1.0f)
         throw new IllegalArgumentException("Button position outside screen");
      x[id] = centerX;
      y[id] = centerY;
   }

   static TouchLayout read(InputStream stream) throws IOException {
      try {
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         byte[] buffer = new byte[1024];
         for (int read; (read = stream.read(buffer)) != -1;) {
            // The check runs before each write, so the buffered input never exceeds 16 KiB.
            if (bytes.size() + read > 16 * 1024)
               throw new IOException("Layout too large");
            bytes.write(buffer, 0, read);
         }
         String document = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
         // A NUL character also appears when UTF-16 or UTF-32 text is decoded as UTF-8, so those
         // encodings are caught here.
         if (document.indexOf("<!DOCTYPE") >= 0 || document.indexOf(0) >= 0)
            throw new IOException("DTDs and non-UTF-8 layouts are unsupported");
         factory.setExpandEntityReferences(false);
         Document source = factory.newDocumentBuilder().parse(new ByteArrayInputStream(
               document.getBytes(StandardCharsets.UTF_8)));
         Element root = source.getDocumentElement();
         if (!"touch-controls".equals(root.getTagName()) || !"1".equals(root.getAttribute("version")))
            throw new IOException("Unsupported touch layout");
         TouchLayout result = new TouchLayout();
         if (root.hasAttribute("opacity"))
            result.setOpacity(Float.parseFloat(root.getAttribute("opacity")));
         boolean[] seen = new boolean[IDS.length];
         NodeList buttons = root.getElementsByTagName("button");
         // With duplicates refused below, between 9 and 11 button elements are allowed;
         // getElementsByTagName also matches nested elements.
         if (buttons.getLength() < 9 || buttons.getLength() > IDS.length)
            throw new IOException("Missing buttons");
         for (int index = 0; index < buttons.getLength(); ++index) {
            Element button = (Element)buttons.item(index);
            int id = -1;
            for (int candidate = 0; candidate < IDS.length; ++candidate)
               if (IDS[candidate].equals(button.getAttribute("id")))
                  id = candidate;
            // An unknown id, a missing id or a repeated id fails.
            if (id < 0 || seen[id])
               throw new IOException("Invalid button id");
            seen[id] = true;
            if (button.hasAttribute("size"))
               result.setSize(id, Float.parseFloat(button.getAttribute("size")));
            // Without default="true", an absent x or y fails to parse and ends up as an invalid
            // layout.
            if (!"true".equals(button.getAttribute("default")))
               result.setPosition(id, Float.parseFloat(button.getAttribute("x")),
                     Float.parseFloat(button.getAttribute("y")));
         }
         // The first nine buttons are required; the rest are optional.
         for (int id = 0; id < 9; ++id)
            if (!seen[id])
               throw new IOException("Missing button: " + IDS[id]);
         return result;
      } catch (IOException e) {
         throw e;
      } catch (Exception e) {
         throw new IOException("Invalid touch layout", e);
      }
   }

   void write(OutputStream stream) throws IOException {
      StringBuilder xml = new StringBuilder();
      xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
      // Float.toString output parses back exactly with Float.parseFloat in read.
      xml.append("<touch-controls version=\"1\" opacity=\"").append(opacity).append("\">\n");
      for (int id = 0; id < IDS.length; ++id) {
         xml.append("  <button id=\"").append(IDS[id]).append("\" size=\"")
               .append(sizes[id]);
         // Unset positions are written as default="true", which read maps back to NaN.
         if (hasPosition(id))
            xml.append("\" x=\"").append(x[id]).append("\" y=\"").append(y[id]);
         else
            xml.append("\" default=\"true");
         xml.append("\"/>\n");
      }
      xml.append("</touch-controls>\n");
      stream.write(xml.toString().getBytes(StandardCharsets.UTF_8));
   }
}
