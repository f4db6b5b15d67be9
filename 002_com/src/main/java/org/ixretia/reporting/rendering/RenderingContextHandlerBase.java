package org.ixretia.reporting.rendering;

/**
 * Base of context handlers: holds the handler's name and the MIME type it is registered for, both
 * set by the configuration.
 */
public abstract class RenderingContextHandlerBase implements RenderingContextHandler
{
    private String name;
    private String mimeType;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * A null MIME type means the handler is used only when asked for by name.
     */
    public String getMIMEType()
    {
        return mimeType;
    }

    public void setMIMEType(String mimeType)
    {
        this.mimeType = mimeType;
    }
}
