package org.ixretia.reporting.model;

public class RenderingBean {
}
