/*
 * Pairs an output format name and MIME type with the RenderingContextHandler that prepares
 * rendering for it. All three values can be replaced through setters, so a shared instance changed
 * by one caller is seen by every holder of it.
 */
package org.ixretia.reporting.rendering;

public class RendererInfo
{
    private String format;
    private String mimeType;
    private RenderingContextHandler contextHandler;

    public RendererInfo(String format, String mimeType, RenderingContextHandler contextHandler)
    {
        this.format = format;
        this.mimeType = mimeType;
        this.contextHandler = contextHandler;
    }

    public String getFormat()
    {
        return format;
    }

    public void setFormat(String format)
    {
        this.format = format;
    }

    public String getMIMEType()
    {
        return mimeType;
    }

    public void setMIMEType(String mimeType)
    {
        this.mimeType = mimeType;
    }

    public RenderingContextHandler getContextHandler()
    {
        return contextHandler;
    }

    public void setContextHandler(RenderingContextHandler contextHandler)
    {
        this.contextHandler = contextHandler;
    }
}
