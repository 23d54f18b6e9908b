package reportengine;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

/**
 * Stand-in for the Crystal Reports runtime, the report renderer the program hands its reports to
 * (not served by any package registry). It does not read or lay out the report design: it writes
 * a one-page PDF naming the design it was given and the parameter values set on it.
 */
public class ReportDocument {

    private final String reportFile;
    private final Map<String, Object> parameters = new LinkedHashMap<String, Object>();

    /**
     * @param reportFile path of the report design (.rpt)
     */
    public ReportDocument(String reportFile) {
        this.reportFile = reportFile;
    }

    public void setParameterValue(String name, Object value) {
        parameters.put(name, value);
    }

    /**
     * Writes the report to a PDF file, replacing any file of that name.
     */
    public void exportToPDF(File file) throws IOException {
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage(PDRectangle.A4);
            document.addPage(page);
            document.getDocumentInformation().setTitle(new File(reportFile).getName());

            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.beginText();
                content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 11);
                content.setLeading(16);
                content.newLineAtOffset(50, page.getMediaBox().getHeight() - 60);
                content.showText("Report: " + reportFile);
                for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
                    content.newLine();
                    Object value = parameter.getValue();
                    if (value instanceof Date) {
                        value = new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
                    }
                    content.showText(parameter.getKey() + " = " + value);
                }
                content.endText();
            }
            document.save(file);
        }
    }
}
