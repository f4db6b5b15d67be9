/*
 * Fetches report datasets as CSV over plain HTTP and parses them into ReportDataSet objects, one
 * GET per dataset. The target URL is built from two configured base parts plus the definition,
 * document and dataset ids. Both setters must be called first: string concatenation would
 * otherwise put the text "null" into the URL.
 */
package com.ixretia.reporting.rest.client;

import com.ixretia.reporting.rest.RestProxy;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.HttpMethod;
import org.hp.ixretia.http.CredentialsException;
import org.hp.ixretia.http.HTTPClient;
import org.ixretia.reporting.model.csv.CsvParser;
import org.ixretia.reporting.model.type.ReportDataSet;

public class CsvDatasetRestStore implements CsvRestStore {

    private String reportingRestURI;
    private String httpBaseUri;

    public ReportDataSet getCsvDataSet(String documentId, String definitionId, String datasetId) throws IOException, CredentialsException, URISyntaxException {
        // Example: httpBaseUri "base", reportingRestURI "rest", definition "d", document "x",
        // dataset "s" gives "base/rest/d/documents/x/content?alt=text/csv&dataset=s". None of the
        // ids are URL-encoded.
        String requestUri = httpBaseUri + "/" + reportingRestURI + "/" + definitionId + "/documents/" + documentId + "/content?alt=text/csv&dataset=" + datasetId;

        // Called with null for every argument except the URL and the proxy from
        // RestProxy.getProxy().
        HttpMethod method = HTTPClient.doGet(requestUri, null, null, null, null, RestProxy.getProxy());
        InputStream inputStreamCsv = null;
        ReportDataSet dataSet = null;
        try {
            inputStreamCsv = method.getResponseBodyAsStream();
            CsvParser csvParser = new CsvParser();
            dataSet = csvParser.parse(inputStreamCsv, documentId, datasetId);
        } finally {
            // The body stream is closed even if parsing fails. The parse exception then propagates
            // to the caller.
            if (inputStreamCsv != null) {
                inputStreamCsv.close();
            }
        }
        return dataSet;
    }

    public List<ReportDataSet> getCsvDataSets(String documentId, String definitionId, List<String> tableNames) throws IOException, CredentialsException, URISyntaxException {
        List<ReportDataSet> dataSets = new ArrayList<ReportDataSet>();
        // Datasets are fetched one at a time, in list order. The first failure aborts the loop and
        // discards the results gathered so far. An empty list returns an empty list without any
        // requests.
        for (String tableName : tableNames) {
            dataSets.add(getCsvDataSet(documentId, definitionId, tableName));
        }
        return dataSets;

    }

    public String getHttpBaseUri() {
        return httpBaseUri;
    }

    public void setHttpBaseUri(String httpBaseUri) {
        this.httpBaseUri = httpBaseUri;
    }

    public String getReportingRestURI() {
        return reportingRestURI;
    }

    public void setReportingRestURI(String reportingRestURI) {
        this.reportingRestURI = reportingRestURI;
    }
}
