/*
 * Loads images from resources resolved relative to this class's package and keeps each one by name
 * in a shared concurrent map. setFrameIcon applies frame_icon.png to a JFrame.
 */
package com.lanvenor.icons;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.swing.JFrame;

public class IconManager {
    private static Map<String, BufferedImage> cache = new ConcurrentHashMap<>();  // doesn't cache loading errors

    public static BufferedImage getIcon(final String name) throws IOException {
        try {
            // If ImageIO.read returns null for an unrecognised format, computeIfAbsent stores
            // nothing and the null goes back to the caller.
            return cache.computeIfAbsent(name, _name -> {
                try {
                    return ImageIO.read(IconManager.class.getResource(_name));
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            });
        } catch (RuntimeException e) {
            // Unwraps the IOException the lambda had to wrap. Anything else, such as a missing
            // resource, propagates as a RuntimeException.
            if (e.getCause() instanceof IOException) {
                throw (IOException) e.getCause();
            }
            throw e;
        }
    }

    public static void setFrameIcon(final JFrame frame) {
        try {
            frame.setIconImage(getIcon("frame_icon.png"));
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }
}
