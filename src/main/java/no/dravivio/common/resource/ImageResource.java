/*
 * Loads Swing icons by name, caches them per name, and derives gray and semi-transparent variants
 * with pixel filters. Lookups search the class path, then the file system, under the directory
 * configured as resources.images. flush empties the cache and reloads both that directory and the
 * fallback icon, ImageNotFound.gif, which unresolved names map to.
 */
package no.dravivio.common.resource;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;
import java.io.File;
import java.net.URL;

import javax.swing.ImageIcon;

import no.dravivio.common.Env;

public class ImageResource extends Resource {
   public static ImageIcon NONE = null;
   public static String ID = "Image";

   private String path = null;

   private static class BWFilter extends RGBImageFilter {
      public BWFilter() {
         canFilterIndexColorModel = true;
      }

      @Override
      public int filterRGB(int x, int y, int rgb) {
         // Takes a weighted sum of red, green and blue. The weights add up to 1.21, so bright
         // pixels overshoot and are clamped to 0..255. For 0xFF808080 the sum is 69.12 + 60.16 +
         // 25.6 = 154.88, stored as 154 in all three channels with alpha unchanged.
         int gray = (int) ((0.54 * ((rgb >> 16) & 0xff)) + (0.47 * ((rgb >> 8) & 0xff)) + (0.2 * (rgb & 0xff)));
         if (gray < 0) {
            gray = 0;
         }
         if (gray > 255) {
            gray = 255;
         }
         return (rgb & 0xff000000) | (gray << 16) | (gray << 8) | (gray << 0);
      }

   }

   private static BWFilter bwFilter = new BWFilter();

   private static class WhiteFilter extends RGBImageFilter {
      private int val1, val2;

      public WhiteFilter(int val1, int val2) {
         this.val1 = val1;
         this.val2 = val2;
         canFilterIndexColorModel = true;
      }

      @Override
      public int filterRGB(int x, int y, int rgb) {
         // Keeps the colour and scales alpha by val1/val2 in integer math. With 120 and 255, alpha
         // 255 becomes 120 and alpha 200 becomes 94. val2 must not be zero.
         return (rgb & 0xffffff | (((rgb >>> 24) * val1 / val2) << 24));
      }

   }

   private static WhiteFilter whiteFilter = new WhiteFilter(120, 255);

   public ImageResource() {
      flush();
   }

   @Override
   public Object getResource(Object id, boolean returnDefault) {
      ImageIcon image = (ImageIcon) resources.get(id);
      if (image != null) {
         return image;
      }

      // returnDefault is not used. Whatever read returns, the fallback icon included, is cached
      // under the id; a null result is read again on the next call.
      resources.put(id, image = read((String) id));
      return image;
   }

   @Override
   public void flush() {
      super.flush();
      path = Env.getInstance().getString("resources.images");
      // On the first flush NONE is still null, so if ImageNotFound.gif is also missing, unresolved
      // names yield null.
      NONE = (ImageIcon) getResource("ImageNotFound.gif", false);
   }

   public String getPluginId() {
      return ID;
   }

   private ImageIcon read(String name) {
      ImageIcon image = NONE;
      URL url;
      File file;

      // Locate in various forms

      String filename = "icons/" + name;

      String os = "icons_" + System.getProperty("os.name");
      // Spaces become underscores, so an os.name of "A B" gives the folder name icons_A_B.
      os = os.replaceAll(" ", "_");

      // Locate on the class path
      String classPathFileName = path.substring(3);
      // Search order, where the first hit wins. On the class path: the configured path minus its
      // first three characters, then its OS folder, then its icons folder. Then on the file
      // system: the bare name, the configured path, its OS folder and its icons folder.
      url = this.getClass().getClassLoader().getResource(classPathFileName + "/" + name);
      if (url == null) {
         String tmp = classPathFileName + "/" + os + "/" + name;
         url = ClassLoader.getSystemResource(tmp);
      }

      if (url == null) {
         url = this.getClass().getClassLoader().getResource(classPathFileName + "/icons/" + name);
      }

      if (url != null) {
         image = new ImageIcon(url);
      }
      else {

         file = new File(name);
         if (file.exists()) {
            filename = name;
            image = new ImageIcon(name);
         }
         else {
            filename = path + "/" + name;

            file = new File(filename);
            if (file.exists()) {
               image = new ImageIcon(filename);
            }
            else {
               filename = path + "/" + os + "/" + name;
               file = new File(filename);
               if (file.exists()) {
                  image = new ImageIcon(filename);
               }
               else {
                  filename = path + "/icons/" + name;

                  file = new File(filename);
                  if (file.exists()) {
                     image = new ImageIcon(filename);
                  }
               }
            }
         }
      }

      return image;
   }

   public ImageIcon getGrayImage(Object id) {
      String newId = id + "_gray";
      // look up the cache directly; getResource would fall back to NONE
      ImageIcon image = (ImageIcon) resources.get(newId);
      if (image == null) {
         // The plain image is read afresh, not taken from the cache. A missing name still gets a
         // gray copy of the fallback icon, cached under the id plus "_gray".
         if ((image = read((String) id)) != null) {
            resources.put(newId, image = getGrayImage(image));
         }
      }
      return image;
   }

   public static ImageIcon getGrayImage(ImageIcon image) {
      ImageProducer prod = new FilteredImageSource(image.getImage().getSource(), bwFilter);
      Image grayImage = Toolkit.getDefaultToolkit().createImage(prod);
      return new ImageIcon(grayImage);
   }

   public static ImageIcon getDisabledImage(ImageIcon image) {
      // The shared filter uses 120/255, which leaves about 47% of each pixel's alpha.
      ImageProducer prod = new FilteredImageSource(image.getImage().getSource(), whiteFilter);
      Image grayImage = Toolkit.getDefaultToolkit().createImage(prod);
      return new ImageIcon(grayImage);
   }

   public static ImageIcon getDisabledImage(ImageIcon image, int value1, int value2) {
      ImageProducer prod = new FilteredImageSource(image.getImage().getSource(), new WhiteFilter(value1, value2));
      Image grayImage = Toolkit.getDefaultToolkit().createImage(prod);
      return new ImageIcon(grayImage);
   }

}
