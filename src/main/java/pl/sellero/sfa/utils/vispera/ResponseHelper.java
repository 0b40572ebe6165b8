/*
 * Result codes passed between the polling task and the response handler, plus a callback that
 * receives a result code.
 */
package pl.sellero.sfa.utils.vispera;

public interface ResponseHelper {

  int RESULT_DATA_SAVED = 100;
  int RESULT_DATA_NOT_SAVED = 101;
  int RESULT_NO_INTERNET_CONNECTION = 110;
  int RESULT_NO_INTERNET_CONNECTION_SILENT = 115;
  int RESULT_CONTEXT_GONE = 120;
  int RESULT_GENERAL_ERROR = 130;
  int RESULT_HOST_ERROR = 140;
  int MODE_FOREGROUND = 1;
  int MODE_BACKGROUND = 2;

  void handleResult(Integer result);
}
