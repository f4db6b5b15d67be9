/*
 * Contract for loading a document's datasets as parsed CSV, either one dataset by id or several in
 * order, with I/O, credential and URI errors passed to the caller.
 */
package com.ixretia.reporting.rest.client;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;

import org.hp.ixretia.http.CredentialsException;
import org.ixretia.reporting.model.type.ReportDataSet;

public interface CsvRestStore {

    ReportDataSet getCsvDataSet(String documentId, String definitionId, String datasetId) throws IOException, CredentialsException, URISyntaxException;

    List<ReportDataSet> getCsvDataSets(String documentId, String definitionId, List<String> datasetIds) throws IOException, CredentialsException, URISyntaxException;

}
