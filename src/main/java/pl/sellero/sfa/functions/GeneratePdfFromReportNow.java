/*
 * Runs a report for the current visit and turns its HTML into a PDF through two chained background
 * tasks, then hands the PDF to the form's data access to be saved. executeFunction reads nine
 * comma-separated arguments from the dependency's argString and stores them in fields. It then
 * starts the report task and throws ReportNotGeneratedException, because no result is ready yet.
 * SqlListener passes successful HTML to createPdf and sends any other outcome to
 * handlePdfGenerationError. createPdf's task converts the prepared HTML with a footer read from
 * the system registry, then either saves the PDF or falls back to the same error path. The
 * progress dialog shown at the start is dismissed on every outcome.
 */
package pl.sellero.sfa.functions;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.FileNotFoundException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import pl.sellero.sfa.R;
import pl.sellero.sfa.data.PdfReportPojo;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.ReportNotGeneratedException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;
import pl.sellero.sfa.htmltopdf.parsers.HtmlToPdfConverter;
import pl.sellero.sfa.screens.ReportScreen;
import pl.sellero.sfa.system.DialogFactory;
import pl.sellero.sfa.system.ReportsGeneratorTask;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class GeneratePdfFromReportNow extends SfiFunction {

    /**
     * Shown when the report task starts and dismissed by either the PDF task's completion or the
     * error path.
     */
    ProgressDialog progressDialog;
    /**
     * Built in executeFunction; its file path is replaced by the converter's output path before
     * saving.
     */
    PdfReportPojo pdfReportPojo;
    /**
     * Base name for the converter's output, taken from argument 5; the background step may append
     * ".pdf" to this field itself.
     */
    String tempFileName;
    /**
     * Taken from argument 0; it is passed first to the report task and also appended to every
     * footer registry key.
     */
    String reportId;
    private static final int FOOTER_LINES_COUNT = 4;

    public GeneratePdfFromReportNow(SimpleFormItem currentItem, SfiDependency dependency) {
        super(currentItem, dependency);
    }

    /**
     * Arguments are read by position from argString, and params is not read. Position 0 is the
     * report id, 1 the must-accept flag, 2 the category id, 5 the temp file name, 7 the name and 8
     * the file path. Positions 3, 4 and 6 go to PdfReportPojo unchanged. Only 2, 7 and 8 pass
     * through variable substitution.
     */
    public BigDecimal executeFunction(String params) throws SfiFunctionParsingException, DependancyException {
        Bpower2Logs.Companion.i("GeneratePdfFromReport", "GeneratePdfFromReport start");
        // The split is on plain commas with no escaping, so a comma inside any argument changes
        // the count and triggers the exception below.
        String[] paramsFromSfs = getDependency().argString.split(",");

        if (paramsFromSfs.length != 9)
            throw new IllegalArgumentException("GeneratePdfFromReport expexts 9 params instead got " + paramsFromSfs.length);

        // Only an exact "1" after trimming sets the flag; values such as "true" or "2" leave it
        // false.
        boolean mustAccept = paramsFromSfs[1].trim().equals("1");
        //paramsFromSfs[2] can contain variable and must be inserted instead of it's value
        String categoryId = CreateRepoNow.insertVariable(paramsFromSfs[2].trim(), getDependency(), getCurrentItem());
        String name = CreateRepoNow.insertVariable(paramsFromSfs[7].trim(), getDependency(), getCurrentItem());
        String filePath = CreateRepoNow.insertVariable(paramsFromSfs[8].trim(), getDependency(), getCurrentItem());

        // Constructor order: argument 3, category id, argument 4, flag, argument 6, name, file
        // path.
        pdfReportPojo = new PdfReportPojo(paramsFromSfs[3].trim(), categoryId, paramsFromSfs[4].trim(), mustAccept, paramsFromSfs[6].trim(), name, filePath);
        tempFileName = paramsFromSfs[5].trim();
        reportId = paramsFromSfs[0].trim();
        // Returns as soon as the task is started; results arrive later through SqlListener.
        executeReportSql();


        //the pdf is generated asynchronously, so no result is available yet
        throw new ReportNotGeneratedException();

    }

    private void executeReportSql(){
        Bpower2Logs.Companion.i("GeneratePdfFromReport", "execute report for pdf start");
        String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        ReportsGeneratorTask task = new ReportsGeneratorTask(new SqlListener());
        Activity activity = getCurrentItem().getEnClosingActivity();
        // The dialog is shown before execute, so it already exists when any callback tries to
        // dismiss it.
        progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.message_please_wait));
        // Today's date fills both the second and third positions; the visit id is turned into a
        // string by concatenation.
        task.execute(reportId, date, date, getDependency().customerId, "", "", getCurrentItem().getVisitId() + "", "");
    }

    /**
     * Treats report status 0 as success; any other status, or a cancellation, goes to the shared
     * error path.
     */
    private class SqlListener implements ReportsGeneratorTask.ReportsGeneratorTaskListener {


        @Override
        public void reportGenerated(String reportName, String html, int reportStatus, String errorText) {
            if (reportStatus == 0) {
               createPdf(html);
            } else {
                Bpower2Logs.Companion.e("GeneratePdfFromReport", "error while executing report for pdf creation");
                handlePdfGenerationError();
            }
        }

        @Override
        public void reportGenerationCancelled() {
            Bpower2Logs.Companion.e("GeneratePdfFromReport", "report for pdf creation was cancelled");
            handlePdfGenerationError();
        }
    }

    private void createPdf(String html){
        Bpower2Logs.Companion.i("GeneratePdfFromReport", "start task for html to pdf parser");
        // The conversion runs in doInBackground, while onPostExecute runs on the UI thread, so the
        // dialog is dismissed and the PDF saved there.
        AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>(){

            @Override
            protected String doInBackground(String... strings) {

                String resultFilePath = null;
                try{
                    // For example, "visit12" becomes "visit12.pdf", while "visit12.pdf" stays as
                    // it is.
                    if(!tempFileName.endsWith(".pdf"))
                        tempFileName = tempFileName + ".pdf";
                    HtmlToPdfConverter htmlToPdfConverter = new HtmlToPdfConverter(strings[0], tempFileName, getFooter());
                    // Any exception from the converter leaves resultFilePath null, which
                    // onPostExecute treats as a failure.
                    resultFilePath = htmlToPdfConverter.printPdf();
                }catch (Exception e){
                    Bpower2Logs.Companion.e("GeneratePdfFromReport", "Create pdf from report ex " + e.getMessage());
                    e.printStackTrace();
                }
                return resultFilePath;
            }

            @Override
            protected void onPostExecute(String fullFilePath) {
                if(progressDialog != null){
                    progressDialog.dismiss();
                }
                Bpower2Logs.Companion.i("GeneratePdfFromReport", "task generating pdf finished");
                if(fullFilePath != null) {
                    // Replaces the path given in argument 8 with the path returned by the
                    // converter.
                    pdfReportPojo.setFilePath(fullFilePath);
                    savePdf(pdfReportPojo);
                } else{
                    Bpower2Logs.Companion.e("GeneratePdfFromReport", "pdf file not generated");
                    handlePdfGenerationError();
                }
            }
        };

        Activity activity = getCurrentItem().getEnClosingActivity();
        try {
            // prepareHtml runs on the calling thread before the task starts; if it throws
            // FileNotFoundException, the task never runs.
            task.execute(ReportScreen.prepareHtml(html, activity));
        } catch (FileNotFoundException e) {
            handlePdfGenerationError();
            e.printStackTrace();
            Bpower2Logs.Companion.i("GeneratePdfFromReport", "prepare html for pdf error " + e.getMessage());
        }
    }

    private void savePdf(PdfReportPojo pdfReportPojo) {
        getCurrentItem().getNewFormAccesss().savePdf(pdfReportPojo);
    }

    /**
     * Shared failure path: it dismisses the dialog if it is still showing, shows an error alert
     * and asks form access to delete the temporary form data.
     */
    private void handlePdfGenerationError(){
        if(progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        Context activity = getCurrentItem().getEnClosingActivity();
        DialogFactory.getAlertDialog(activity, activity.getString(R.string.generate_pdf_error)).show();
        //we have to remove forms data from it's tables
        getCurrentItem().getNewFormAccesss().deleteTempFormData();
    }

    /**
     * With reportId "12", the keys read are "pdf_printout_footer_line1_uirid12" through
     * "pdf_printout_footer_line4_uirid12", and a missing key gives an empty line.
     */
    private String[] getFooter(){
        String footerLineKeyFormat = "pdf_printout_footer_line%d_uirid" + reportId;
        String[] footer = new String[FOOTER_LINES_COUNT];
        for(int i = 0; i < footer.length; i++){
            footer[i] = SysRegistryUtils.getInstance().getStringRegistryValue(String.format(footerLineKeyFormat, i + 1), "");
        }

        return footer;
    }
}
