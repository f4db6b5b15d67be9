package org.ixretia.reporting.persistency;

import java.io.ByteArrayInputStream;

/**
 * The TypedByteArrayInputStream class represents an abstraction from <code>ByteArrayInputStream</code>
 * class that also holds the mime-type of the input stream.
 *  
 */
public class TypedByteArrayInputStream {
    
    /** Input stream object. */
    private ByteArrayInputStream stream;

    /** Mime-type of the content present in the input stream. */
    private String mime;

    public TypedByteArrayInputStream() {}
    
    /**
     * Creates typed input stream.
     * 
     * @param stream input stream
     * @param mime MIME Type of stream
     */
    public TypedByteArrayInputStream(ByteArrayInputStream stream, String mime) {
        super();
        this.mime = mime;
        this.stream = stream;
    }

    /** 
     * @return MIME Type of the input stream
     */
    public String getMime() {
        return mime;
    }

    /** 
     * sets the mime type of the input stream
     * @param mime the mime type of the input stream 
     */
    public void setMime(String mime) {
        this.mime = mime;
    }

    /** @return <code>ByteArrayInputStream</code> object */
    public ByteArrayInputStream getStream() {
        return stream;
    }

    /** 
     * Sets the <code>ByteArrayInputStream</code> object
     * @param stream the stream object
     */
    public void setStream(ByteArrayInputStream stream) {
        this.stream = stream;
    }

}//end class
