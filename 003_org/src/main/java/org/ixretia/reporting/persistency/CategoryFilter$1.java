package org.ixretia.reporting.persistency;

class CategoryFilter$1 {}
