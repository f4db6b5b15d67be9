/*
 * Stores images met while rendering HTML through a RenderingServiceStore and returns the ID under
 * which each was stored, for use as the image reference. The IReportContext overloads route
 * custom, design, file and relative URL images to onImage. Absolute URL images keep their own ID,
 * document images give null, and the Object-context overloads throw. For design, file and URL
 * images, onImage keeps a map in the app context from image ID to stored ID, so an image seen
 * again in the same context is not stored twice. No image cache is kept.
 */
package com.ixretia.reporting.rendering;

import com.ixretia.reporting.localization.L10nRendering;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.birt.report.engine.api.CachedImage;
import org.eclipse.birt.report.engine.api.IHTMLImageHandler;
import org.eclipse.birt.report.engine.api.IImage;
import org.eclipse.birt.report.engine.api.script.IReportContext;
import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.rendering.RenderingServiceStore;

public class HTMLImageHandler implements IHTMLImageHandler {
    private static final Log logger = LogFactory.getLog(HTMLImageHandler.class);

    /**
     * App-context key of the map from image ID to stored ID; onImage creates the map on first use.
     */
    private static final String CONTEXT_IMAGE_MAP = "custom.imageMap";

    private RenderingServiceStore store;


	/**
	 * Shares the handler's lock with onImage, so swapping the store waits for an image being
	 * stored to finish.
	 */
	public synchronized RenderingServiceStore getStore() {
        return store;
    }

    public synchronized void setStore(RenderingServiceStore store) {
        this.store = store;
    }

    /**
     * Only calls with an IReportContext are handled; this Object-context form always throws.
     */
    public String onCustomImage(IImage image, Object context) {
        throw new UnsupportedOperationException();
    }

    /**
     * Custom images bypass the map, so every call stores the image again.
     */
    public String onCustomImage(IImage image, IReportContext context) {
        return onImage(image, context, false);
    }

    public String onDesignImage(IImage image, Object context) {
        throw new UnsupportedOperationException();
    }

    public String onDesignImage(IImage image, IReportContext context) {
        return onImage(image, context, true);
    }

    public String onDocImage(IImage image, Object context) {
        throw new UnsupportedOperationException();
    }

    /**
     * Document images are not stored and get no URI.
     */
    public String onDocImage(IImage image, IReportContext context) {
        return null;
    }

    public String onFileImage(IImage image, Object context) {
        throw new UnsupportedOperationException();
    }

    public String onFileImage(IImage image, IReportContext context) {
        return onImage(image, context, true);
    }

    public String onURLImage(IImage image, Object context) {
        throw new UnsupportedOperationException();
    }

    public String onURLImage(IImage image, IReportContext context) {
        URI uri = URI.create(image.getID());
        if (uri.isAbsolute()) {
            return image.getID();
        } else {
            return onImage(image, context, true);
        }
    }

    public CachedImage getCachedImage(String id, int type, IReportContext context) {
        return null;
    }

    /**
     * No cache exists, so nothing is kept and this always returns null.
     */
    public CachedImage addCachedImage(String id, int type, IImage image, IReportContext context) {
        return null;
    }

    /**
     * Synchronised on the handler so that map lookup, storing and map update run as one step for
     * each handler instance. With needMap false the map is neither read nor updated.
     */
    protected synchronized String onImage(IImage image, IReportContext context, boolean needMap) {
        if (needMap) {
            Map imageMap = (Map) context.getAppContext().get(CONTEXT_IMAGE_MAP);
            if (imageMap == null) {
                imageMap = new HashMap();

                context.getAppContext().put(CONTEXT_IMAGE_MAP, imageMap);
            }

            String imageID = image.getID();
            String imageURI = (String) imageMap.get(imageID);
            if (imageURI != null) {
                logger.debug("Found out in map: " + imageURI);

                return imageURI;
            }
        }

        // The definition and document names are read from the app context and passed straight to
        // the store, which builds the stored ID from them.
        String reportDefinitionName = (String) context.getAppContext().get("custom.reportDefinitionName");
        String reportDocumentName = (String) context.getAppContext().get("custom.reportDocumentName");

        String imageURI = store.getImageID(reportDefinitionName, reportDocumentName, image);

        try {
            // An image without content still gets an ID, which is recorded in the map and
            // returned; only a warning is logged.
            if (image.getImageStream() != null) {
                // The MIME type is worked out before the store stream is opened, because the store
                // receives it when opening.
                String imageMIMEType = getMIMEType(image, imageURI);

                logger.debug("Storing: " + imageURI + " (MIME = " + imageMIMEType + ')');

                OutputStream imageStream = store.getImageStream(reportDefinitionName, reportDocumentName, imageURI, imageMIMEType);

                try {
                    storeImage(image, imageStream);
                } finally {
                    store.closeImageStream(reportDefinitionName, reportDocumentName, imageURI, imageStream);
                }
            } else {
                logger.warn(new L10nRendering("HTMLImageHandler.image-with-no-content").arg(image.getID()).arg(reportDocumentName));
            }

            if (needMap) {
                // The map is read again here because the earlier reference exists only inside the
                // first needMap block.
                Map imageMap = (Map) context.getAppContext().get(CONTEXT_IMAGE_MAP);
                imageMap.put(image.getID(), imageURI);
            }

            return imageURI;
        } catch (IOException e) {
            throw new ReportingException(new L10nRendering("HTMLImageHandler.store-image-error").arg(imageURI), e);
        }
    }

    /**
     * Copies in 2048-byte chunks until read returns -1, which marks the end of the image stream.
     */
    private static void storeImage(IImage image, OutputStream output) throws IOException {
        InputStream input = image.getImageStream();

        byte buffer[] = new byte[2048];

        int n;
        while ((n = input.read(buffer)) >= 0) {
            output.write(buffer, 0, n);
        }
    }

    /**
     * Prefers the image's own MIME type, then a guess from the stream's first bytes, then a guess
     * from the stored name. For example, doc1.c1.png gives image/png. A read failure while
     * guessing is ignored, and the result can still be null.
     */
    private static String getMIMEType(IImage image, String imageURI) {
        String mimeType = image.getMimeType();

        if (mimeType == null) {
            try {
                InputStream imageStream = image.getImageStream();
                mimeType = URLConnection.guessContentTypeFromStream(imageStream);
                imageStream.close();
            } catch (IOException e) {
            }

            if (mimeType == null) {
                mimeType = URLConnection.guessContentTypeFromName(imageURI);
            }
        }

        return mimeType;
    }
}
