/*
 * Turns a UTF-8 CSV stream into a ReportDataSet whose data is a list of maps, one per row, keyed
 * by the cells of the header row. parse drains the stream through getContentDataSet, which splits
 * each line with parseLine and pairs the cells with the headers in createDataSetMap. The cell
 * separator comes from the shared CsvOptions, which setCsvOptions can replace before parse is
 * called.
 */
package org.ixretia.reporting.model.csv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ixretia.reporting.model.type.ReportDataSet;

public class CsvParser {

    /**
     * Only the cell separator is read by this class, because readLine already splits the stream
     * into lines.
     */
    private CsvOptions csvOptions = new CsvOptions();

    public ReportDataSet parse(InputStream inputStream, String documentId, String dataSetId) throws IOException {
        List<Map<String,String>> contentDataSet = getContentDataSet(inputStream);
        ReportDataSet dataSet = new ReportDataSet();
        dataSet.setDataSetId(dataSetId);
        dataSet.setDocumentId(documentId);
        dataSet.setData(contentDataSet);
        return dataSet;
    }

    /**
     * The first line is the header, and a missing or zero-length first line ends reading with an
     * empty list. Each later line, up to the end of the stream, becomes one map, and the maps are
     * added in file order.
     */
    private List<Map<String,String>> getContentDataSet(InputStream inputStreamCsv) throws IOException {
        InputStreamReader dataReader = new InputStreamReader(inputStreamCsv, "UTF-8");
        BufferedReader in = new BufferedReader(dataReader);

        //first row in csv is header of ResultSet
        String line = in.readLine();
        List<String> headerDataSet = null;
        List<Map<String,String>> dataSet = new ArrayList<Map<String,String>>();

        /*
        If csv not have header return empty List with <Map<String,String>>
        */
        if (!isLineEmpty(line)){
            headerDataSet = parseLine(line);
            line = in.readLine();
        } else {
            return dataSet;
        }

        while( line != null ){
            List<String> cells = parseLine(line);
            Map rowDataSetMap = createDataSetMap(headerDataSet, cells);
            dataSet.add(rowDataSetMap);
            line = in.readLine();
        }
        return dataSet;
    }

    /**
     * Expects every cell to be wrapped in double quotes: for "a","b" the outer quotes are cut to
     * give a","b, and splitting on quote, separator, quote gives [a, b]. A line that starts with
     * the separator, such as ,"b", instead gets a quote put in front and its last character
     * dropped, which gives ["", "b"].
     */
    private List<String> parseLine(String line){
        if (line.startsWith(",")){
            line = "\"" + line.substring(0,line.length()-1);
        }else{
            // A line shorter than two characters, including an empty line after the header, makes
            // substring throw StringIndexOutOfBoundsException.
            line = line.substring(1,line.length()-1);
        }
        // The limit of -1 keeps trailing empty cells, so a row whose last cell is empty still has
        // as many cells as the header.
        String[] cellData = line.split("\"" + csvOptions.getCellSeparator() + "\"", -1);
        return Arrays.asList(cellData);
    }

    /**
     * Pairs cells with headers by position, for as many columns as the header has. Extra cells are
     * dropped, a shorter row throws IndexOutOfBoundsException, and a repeated header keeps the
     * value of the later column.
     */
    private Map createDataSetMap(List<String> headerDataSet, List<String> rowDataSet){
        Map dataSetMap = new HashMap();
        int countColumn = headerDataSet.size();
        for (int i=0; i<countColumn;i++){
            dataSetMap.put(headerDataSet.get(i), rowDataSet.get(i));
        }
        return dataSetMap;
    }

    private boolean isLineEmpty(String line) {
        if (  line == null || line.length() < 1 ){
            return true;
        }
        return false;
    }

    public CsvOptions getCsvOptions() {
        return csvOptions;
    }

    public void setCsvOptions(CsvOptions csvOptions) {
        this.csvOptions = csvOptions;
    }
}
